/*
 * Runs the main prayer-times screen of a MIDP application. It loads saved settings from a record
 * store, reads the chosen city's coordinates and timezone from bundled data files, builds a
 * PrayerCalculator for today, and derives from the resulting times the current and next prayer, a
 * countdown, the qibla bearing and the text labels. Drawing goes through one of two layouts chosen
 * by screen width; the first layout pass runs with measuring set and only decides margins, offsets
 * and which rows to drop, and every later pass draws. A ClockTask on a one-second Timer acts once
 * per new minute: it refreshes the clock, advances the next prayer, raises or tears down the alert
 * screen, and recomputes everything on a new day. Settings edited elsewhere are flagged with
 * pendingRefresh and written back in one full save during the next recalculation, while a copy
 * past its expiry shows only a form whose command quits.
 */
package com.quasavio;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import lib.math.fixed.FixedMath;
import mathutil.LongMath;
import mathutil.PrayerCalculator;

/**
 * The canvas is also the CommandListener for the forms and alerts it creates, and commandAction
 * tells their commands apart by object identity. Many fields are public; they hold the state that
 * the layouts, the settings save and the clock task all read.
 */
public class PrayerTimesCanvas extends Canvas implements CommandListener
{
  public Display display;
  /**
   * Static copy of AppConstants.EXPIRY_DATE, used only as text in the reminder form; the expiry
   * test in the constructor compares against AppConstants.expiryCalendar instead.
   */
  public static String expiryDate = AppConstants.EXPIRY_DATE;
  /**
   * Fixed-point 0.1, the weight that turns the needle vector into the two arrowhead strokes: each
   * stroke starts at 0.9 of the needle plus or minus 0.1 of its perpendicular.
   */
  private long arrowHeadSpread;
  /**
   * Set by resetSettings when the store held no records. While true, paint leaves the screen blank
   * white and every key press or showMainScreen opens the home-city prompt; either answer in
   * commandAction clears it.
   */
  public boolean needsCitySetup;
  /**
   * Set by the narrow layout's measuring pass when it switches to the compact column;
   * updateNextPrayer then loads the "-txt2" text images instead of "-txt".
   */
  public boolean useLargeText;
  /**
   * Set while an alert for activePrayerIndex is being raised, and cleared when updateNextPrayer
   * tears that alert down.
   */
  public boolean promptShown;
  /**
   * When true, updateNextPrayer pushes the alert screen even if the main layout has not yet been
   * shown.
   */
  public boolean alarmPending;
  /**
   * Half the width of "N" in the small font, subtracted so that the compass's north letter is
   * centred on the top point of the circle.
   */
  public int compassLabelOffset;
  /**
   * Closes the expiry reminder and the summary form; commandAction answers it by returning to this
   * canvas.
   */
  private final Command okCommand;
  /**
   * Type tags written as the first byte of every record. loadSettings dispatches on data[0]
   * against these, and saveSettings looks for a record with the same first byte to overwrite
   * before it appends a new one.
   */
  public static final byte RECORD_VERSION = 1;
  public static final byte RECORD_CITY = 2;
  public static final byte RECORD_LOCATION = 3;
  public static final byte RECORD_TIMEZONE = 5;
  public static final byte RECORD_CALC_METHOD = 6;
  public static final byte RECORD_ASR_METHOD = 7;
  public static final byte RECORD_DST = 8;
  public static final byte RECORD_TWELVE_HOUR = 9;
  public static final byte RECORD_ALERT_FAJR = 10;
  public static final byte RECORD_ALERT_SHOROQ = 11;
  public static final byte RECORD_ALERT_DHUHOR = 12;
  public static final byte RECORD_ALERT_ASR = 13;
  public static final byte RECORD_ALERT_MAGHRIB = 14;
  public static final byte RECORD_ALERT_ISHA = 15;
  public static final byte RECORD_VOLUME = 16;
  public static final byte RECORD_AUTO_ALERTS = 17;
  public static final byte RECORD_BEEP_MODE = 18;
  public static final byte RECORD_MINUTE_OFFSET = 19;
  private static final byte RECORD_HEADER_FLAG = 2;
  /**
   * Splash picture, drawn as a 128 by 128 square centred on the screen while splashVisible is set.
   */
  public Image titleImage;
  /**
   * Small picture drawn over the centre of the compass.
   */
  public Image qiblaImage;
  /**
   * Picture for the next prayer, drawn at the top-left of the content; updateNextPrayer reloads it
   * when the next prayer changes.
   */
  public Image prayerPicture;
  /**
   * Width in pixels kept free on the left of the text for the picture and the compass; text
   * columns start at contentLeft + leftMargin.
   */
  public final int leftMargin;
  /**
   * Offset below scrollOffset where the compass area begins. The layouts raise it from 101 to 86
   * when the space above the footer is too small.
   */
  public int arcTop;
  /**
   * Selects the "-pic_small" picture set; either layout sets it when the compass does not fit at
   * the normal height.
   */
  public boolean compactLayout;
  /**
   * Text image for the next prayer, drawn at valueColumnX and savedScrollOffset.
   */
  public Image textImage;
  /**
   * Width of the right-hand value column where the prayer times are right-aligned. The narrow
   * layout reduces it to compactColumnWidth when its content is too tall.
   */
  public int columnWidth;
  /**
   * Vertical gap from the top offset to the first text row; it is replaced by compactRowGap
   * together with the column switch.
   */
  public int rowGap;
  public final int compactColumnWidth;
  public final int compactRowGap;
  public ScrollBar scrollBar;
  public int scrollBarWidth;
  public Image selectorImage;
  /**
   * Shared with ClockTask and formatDate, each of which replaces it with a fresh
   * Calendar.getInstance() before reading it.
   */
  private Calendar calendar;
  /**
   * Label beside the countdown; initFonts widens it to "Time left:" for screens at least 240
   * pixels wide.
   */
  private String leftLabel;
  private String pendingText;
  /**
   * Countdown text last produced by formatTimeLeft during a layout pass.
   */
  private String countdownText;
  /**
   * Time to the target prayer in milliseconds, set by each formatTimeLeft call; only whole minutes
   * are counted.
   */
  public long countdownMillis;
  /**
   * Text such as "GMT+5", "GMT-3.5" or "GMT 0", built by refreshPrayerTimes from timezoneOffset.
   */
  private String timezoneLabel;
  /**
   * Combined label with hemisphere letters, such as "[51.5N:0.1W]", built by
   * buildCoordinateLabels.
   */
  private String coordinatesLabel;
  private String longitudeLabel;
  private String latitudeLabel;
  private String dateText;
  /**
   * 1 asks formatDate for the form with weekday and month name, 0 for plain dd/mm/yyyy. The
   * measuring passes drop it to 0 when the long form does not fit.
   */
  private int dateFormatMode;
  /**
   * Hijri month name and date, drawn in the date block and the summary; the wide measuring pass
   * also uses the month width when sizing the numeric-date variant.
   */
  public String hijriMonthName;
  public String hijriDate;
  public boolean observesDst;
  /**
   * Minute offset as its raw text, kept even when it does not parse. saveSettings stores this
   * text, not minuteOffset.
   */
  public String offsetText;
  /**
   * Minutes added to the device clock by updateClock before anything compares times, so a nonzero
   * value shifts the clock, the highlight, the countdown and alert triggering together.
   */
  public int minuteOffset;
  /**
   * Saved as the auto-alerts record (type 17); a stored byte of 1 loads as true.
   */
  public boolean autoAlerts;
  /**
   * RGB drawing colours; several names carry the same value.
   */
  private static final int COLOR_RED = 0xff3300;
  private static final int COLOR_NAVY = 0x3300ff;
  private static final int COLOR_BLUE = 0x3300ff;
  private static final int COLOR_OLIVE = 0x336600;
  private static final int COLOR_DARK_BLUE = 0x3300cc;
  private static final int COLOR_GREEN = 0x33cc00;
  private static final int COLOR_CRIMSON = 0xcc0033;
  private static final int COLOR_GRAY = 0x999999;
  private static final int COLOR_DARK_GRAY = 0x666666;
  private static final int COLOR_BLACK = 0x000000;
  private static final int COLOR_BLUE_ALT = 0x3300ff;
  private static final int COLOR_RED_ALT = 0xff3300;
  private static final int COLOR_LIGHT_BLUE = 0x99ccff;
  /**
   * One row per prayer in day order: the display name and the file stem of its images. Index i
   * here matches index i in alertModes, prayerNotified, prayerTimes and prayerMinutes.
   */
  public static final String[][] prayerTable = {{"Fajr","fajr"},{"Sunrise","shoroq"},{"Dhuhor","dhuhor"},{"Asr", "asr"},{"Maghrib", "maghrib"},{"Isha","isha"}};
  /**
   * Alert mode per prayer, loaded from the alert records as signed bytes. Mode 0 raises no alert,
   * and the minute check does not tear down a mode 2 alert while its screen exists.
   */
  public final short[] alertModes;
  /**
   * Whether the alert for each prayer has already fired today; cleared by clearNotifications on a
   * day change and when an alert is torn down.
   */
  public final boolean[] prayerNotified;
  /**
   * Display strings for the six times, right-aligned in the value column and copied into
   * nextPrayerLabel.
   */
  public String[] prayerTimes;
  /**
   * Each entry is a fixed-point hour of the day, so 13:30 is 13.5. updateNextPrayer and
   * formatTimeLeft build the current time the same way before comparing.
   */
  public long[] prayerMinutes;
  /**
   * "@ " followed by the next prayer's time, drawn in red above the value column.
   */
  private String nextPrayerLabel;
  /**
   * Index whose images are currently loaded. Any other value, including -1, makes updateNextPrayer
   * reload the pictures, which is how size switches force a reload.
   */
  private int cachedPrayerIndex;
  /**
   * Alert screen currently shown, or null; dismissAlert stops its playback, closes its player and
   * drops it.
   */
  AthanVolumeCanvas alertScreen;
  /**
   * Fixed-point hour at which the current alert fired; dismissAlert and clearNotifications reset
   * it to 0.
   */
  public long alertTriggerTime;
  /**
   * Prayer whose alert is active, or -1 when none is.
   */
  public int activePrayerIndex;
  /**
   * With 1, updateNextPrayer runs a second teardown that also closes a showing alert screen for
   * non-mode-2 prayers once their minute has passed.
   */
  public int beepMode;
  public LocationPicker cityPicker;
  /**
   * Qibla bearing in whole degrees clockwise from north, reduced to 0..359 by refreshPrayerTimes.
   */
  public int qiblaAngle;
  /**
   * Fixed-point sine of (bearing - 90); the compass uses it as the needle's vertical step.
   */
  public long qiblaX;
  /**
   * Fixed-point cosine of (bearing - 90); the compass uses it as the needle's horizontal step.
   */
  public long qiblaY;
  /**
   * Fixed-point distance from PrayerCalculator.kaabaDistance(true), cut to at most two decimals in
   * the summary.
   */
  public long kaabaDistance;
  /**
   * Set during the narrow measuring pass when the highlighted prayer's time would not fit beside
   * its name in the normal font; that time is then drawn in the small font.
   */
  private boolean labelOverflow;
  /**
   * Fixed-point degrees, negative for south and west; their sign picks the hemisphere letters in
   * buildCoordinateLabels.
   */
  public long latitudeValue;
  public long longitudeValue;
  /**
   * Fixed-point hours from GMT, passed to PrayerCalculator and formatted into timezoneLabel.
   */
  public long timezoneOffset;
  /**
   * 1 for the standard Asr and 2 for Hanafi, the only values loadSettings accepts.
   */
  public int asrMethod;
  /**
   * Indexed by calcMethod - 1, so calcMethod must stay within 1..5.
   */
  private String[] calcMethodNames;
  int calcMethod;
  /**
   * Current time as "h:mm" plus "am" or "pm", or "H:mm" on the 24-hour clock, built by
   * updateClock.
   */
  String clockText;
  /**
   * Hour and minute after minuteOffset is applied, as used in every comparison with prayerMinutes.
   */
  int currentHour;
  int currentMinute;
  /**
   * Today's date from the device calendar without minuteOffset; passed to PrayerCalculator and
   * compared with lastDay by ClockTask.
   */
  int currentYear;
  int currentMonth;
  int currentDay;
  /**
   * 0 or 1, passed to PrayerCalculator; showSummary prints ON only for 1.
   */
  int daylightSaving;
  /**
   * "am", "pm", or empty on the 24-hour clock; set by updateClock.
   */
  String ampmSuffix;
  /**
   * Location indexes. The continent picks the /data/<continent>/ folder, the country picks the
   * line in index.bin and the file <country>.bin, and the city picks the line in that file. They
   * are stored as single bytes in the location record.
   */
  public int continentIndex;
  public int countryIndex;
  public int cityIndex;
  public String cityName;
  public String countryName;
  public int[] indexFileSizes;
  private static final String[] shortDays = {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"};
  private static final String[] shortMonths = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
  public static final String[] islamicMonths = {"Muharram","Safar","Rabi Al-Awwal","Rabi Al-Akhar","Jumada Al-Awwal","Jumada Al-Akhirah","Rajab","Shaban","Ramadan","Shawwal","Dhul-Qadah","Dhul-Hijjah"};
  /**
   * Index of the last prayer reached, drawn in bold. The row after it, wrapping to 0, is drawn in
   * red as the upcoming prayer.
   */
  public int prayerHighlightIndex;
  /**
   * Row-dropping level chosen by the measuring pass: 1 shows every row, and each step up to 5
   * hides one more block so the content fits the height.
   */
  private int layoutMode;
  /**
   * Width class set in initFonts: 1 up to 128 pixels, 2 up to 200, 3 up to 300, and 4 for anything
   * wider. Tier 4 uses drawWideLayout and the others drawNarrowLayout; the wide pass can drop to
   * 3.
   */
  private int layoutTier;
  /**
   * True until the first layout pass finishes; while true, a pass only computes sizes and draws
   * nothing.
   */
  private boolean measuring;
  /**
   * Right-hand extent used by the label-fit tests, so that a label is right-aligned or dropped
   * when it would run past the content.
   */
  private int contentRight;
  /**
   * Set to 1 or 2 by the wide measuring pass as it shrinks the row.
   */
  private int fontStep;
  /**
   * Gaps that the wide measuring pass reduces by 3 and 2 pixels when the row is still too wide.
   */
  private int paddingLarge;
  private int paddingSmall;
  /**
   * True selects the 24-hour clock in updateClock; stored as 1 in the type 9 record.
   */
  public boolean use24HourClock;
  /**
   * Set once initFonts has measured the layout. Until it is true, ClockTask does nothing, and
   * updateNextPrayer neither raises nor tears down an alert.
   */
  public static boolean layoutReady = false;
  /**
   * Becomes true once the main layout has been painted or the splash left; updateNextPrayer pushes
   * the alert screen only after that, unless alarmPending is set.
   */
  public static boolean repaintPending = false;
  /**
   * Static, and true from construction until the first key press or showMainScreen; while it is
   * true, paint shows only the splash.
   */
  public static boolean splashVisible = true;
  /**
   * Owning MIDlet; it supplies the menu commands added when the splash is left, and quit.
   */
  PrayerTimes midlet;
  public int screenWidth;
  public int screenHeight;
  /**
   * Left edge of the content in pixels, computed from the spare width by initFonts and the wide
   * measuring pass.
   */
  int contentLeft;
  /**
   * Top offset of the whole layout, set by the measuring pass: a quarter of the spare height when
   * mode 1 fits, otherwise 0.
   */
  int scrollOffset;
  /**
   * X of the value column, so the right edge of the content is valueColumnX + columnWidth.
   */
  int valueColumnX;
  /**
   * Top offset used for the text image; the measuring pass keeps it equal to scrollOffset.
   */
  int savedScrollOffset;
  /**
   * Saved as the volume record (type 16); 5 when none was stored.
   */
  public int athanVolume;
  /**
   * Size of the buffer that loadLocation reads each data file into, and the most that readFully
   * reads in total.
   */
  public int readLimit;
  /**
   * Font heights cached by initFonts. The layouts step y by these values, mostly minus one, so
   * rows overlap by a pixel.
   */
  public int titleLineHeight;
  public int smallLineHeight;
  public int normalLineHeight;
  public int plainLineHeight;
  public int boldSmallLineHeight;
  /**
   * Set by the constructor when the expiry time has passed; paint then draws nothing, and
   * commandAction ignores every command except expiredOkCommand.
   */
  boolean expired;
  public Form expiredForm;
  public Form expiryForm;
  private Form spareForm;
  private StringItem expiredText;
  /**
   * Timer that drives ClockTask once a second; it is replaced on each start because a cancelled
   * Timer cannot be reused.
   */
  public Timer clockTimer;
  private ClockTask clockTask;
  /**
   * Minute value ClockTask last acted on, so the task acts once per minute even though it runs
   * every second.
   */
  private int lastMinuteChecked;
  /**
   * Day of month last seen by ClockTask. It starts at 0, so the first handled minute takes the
   * new-day branch.
   */
  private int lastDay;
  /**
   * Font of the row being drawn, read when the row's time is right-aligned.
   */
  public Font currentFont;
  public Font titleFont;
  public Font smallFont;
  public Font boldSmallFont;
  public Font normalFont;
  public Font plainFont;
  private final Command expiredOkCommand;
  /**
   * Yes and No of the confirmation alert; commandAction returns to this canvas for both.
   */
  public final Command yesCommand;
  public final Command noCommand;
  /**
   * Yes and No of the home-city prompt: Yes opens LocationPicker, No returns to this canvas, and
   * both clear needsCitySetup.
   */
  public final Command cityYesCommand;
  public final Command cityNoCommand;
  public InfoMenuCanvas aboutScreen;
  public SettingsCanvas settingsCanvas;
  public List cityList;
  /**
   * Rebuilt by each refreshPrayerTimes call for the current date and settings.
   */
  private PrayerCalculator prayerCalculator;
  /**
   * Makes the next paint call refreshPrayerTimes first; refreshPrayerTimes clears it.
   */
  public boolean needsRecalc;
  /**
   * When set, the next refreshPrayerTimes saves every settings group; saveSettings clears it.
   */
  public boolean pendingRefresh;
  /**
   * Last alert built by showAlert.
   */
  public Alert alertDialog;
  public String statusMessage;
  /**
   * Time at which the canvas was created.
   */
  Date startDate;
  /**
   * Set when the copy is within ten days of expiring and the reminder form has been built.
   */
  public boolean expiryWarningShown;

  /**
   * A cancelled Timer cannot be rescheduled, so a fresh one is created each time.
   */
  public void startClockTask()
  {
    // Any previous timer is cancelled first, so only one ClockTask ticks at a time; failures are
    // ignored.
    try
      {
        if ( clockTimer != null ) {
          clockTimer.cancel();
        }
        clockTask = new ClockTask( this );
        clockTimer = new Timer();
        // The first tick comes at once and then every 1000 ms; ClockTask itself skips ticks that
        // fall in a minute already handled.
        clockTimer.scheduleAtFixedRate( clockTask, 0L, 1000L );
      }
    catch (Exception ex)
      {
      }
  }

  /**
   * Runs setup in a fixed order: field defaults, then clearNotifications, then loadSettings to
   * fill the location, methods and alert modes, then refreshPrayerTimes, which needs them. Next
   * come the fonts and the measuring layout pass on an offscreen image, and finally the expiry
   * check. loadSettings may reach resetSettings and saveSettings, which calls
   * display.setCurrent(this) during construction.
   */
  public PrayerTimesCanvas(Display display, PrayerTimes midlet)
  {
    this.arrowHeadSpread = FixedMath.parse( "0.1" );
    this.needsCitySetup = false;
    this.useLargeText = false;
    this.promptShown = false;
    this.alarmPending = false;
    this.compassLabelOffset = 0;
    this.okCommand = new Command( "OK", Command.SCREEN, 1 );
    this.leftMargin = 50;
    this.arcTop = 101;
    this.compactLayout = false;
    this.columnWidth = 78;
    this.rowGap = 30;
    this.compactColumnWidth = 52;
    this.compactRowGap = 20;
    this.leftLabel = "Left:";
    this.countdownMillis = 0L;
    this.dateFormatMode = 1;
    this.observesDst = false;
    this.offsetText = "0";
    this.minuteOffset = 0;
    this.autoAlerts = false;
    this.alertModes = new short[6];
    this.prayerNotified = new boolean[6];
    this.prayerTimes = new String[6];
    this.prayerMinutes = new long[6];
    this.nextPrayerLabel = "";
    this.cachedPrayerIndex = -1;
    this.alertTriggerTime = 0L;
    this.activePrayerIndex = -1;
    this.beepMode = 1;
    this.qiblaAngle = 0;
    this.qiblaX = 0L;
    this.qiblaY = 0L;
    this.kaabaDistance = 0L;
    this.labelOverflow = false;
    this.latitudeValue = 0L;
    this.longitudeValue = 0L;
    // Five hours in fixed point; loadSettings replaces it with the city's or the stored offset, or
    // with 0.
    this.timezoneOffset = FixedMath.toFixed( 5L );
    this.asrMethod = 1;
    this.calcMethodNames = new String[] { "Muslim World League", "Egyptian Genernal...", "University of Islamic...", "Umm Al-Qura", "ISNA" };
    // calcMethod 1 picks the first name; loadSettings resets anything outside 1..5 to 1.
    this.calcMethod = 1;
    this.currentHour = 0;
    this.currentMinute = 0;
    // Placeholder date until updateClock reads the device calendar inside refreshPrayerTimes.
    this.currentYear = 2006;
    this.currentMonth = 1;
    this.currentDay = 1;
    this.daylightSaving = 0;
    this.ampmSuffix = "";
    // Default city indexes; loadSettings and resetSettings fall back to the same three values.
    this.continentIndex = 3;
    this.countryIndex = 30;
    this.cityIndex = 1;
    this.indexFileSizes = new int[] { 0x132, 0x2a, 0x196, 0x120, 0x9e, 0x3f, 0x32, 0x7 };
    this.prayerHighlightIndex = 0;
    this.layoutMode = 1;
    this.layoutTier = 1;
    // The first initFonts call runs a layout pass while this is still true, so that pass only
    // measures.
    this.measuring = true;
    this.contentRight = 0;
    this.fontStep = 0;
    // Paddings that only the wide measuring pass reads and reduces.
    this.paddingLarge = 15;
    this.paddingSmall = 12;
    this.use24HourClock = false;
    this.midlet = null;
    this.screenWidth = 0;
    this.screenHeight = 0;
    this.contentLeft = 0;
    this.scrollOffset = 0;
    this.valueColumnX = 0;
    this.savedScrollOffset = 0;
    this.athanVolume = 5;
    // 50000 bytes: loadLocation allocates a buffer of this size for each location lookup.
    this.readLimit = 50000;
    this.titleLineHeight = 0;
    this.smallLineHeight = 0;
    this.normalLineHeight = 0;
    this.plainLineHeight = 0;
    this.boldSmallLineHeight = 0;
    this.expired = false;
    this.expiredForm = null;
    this.expiryForm = null;
    this.spareForm = null;
    this.expiredText = null;
    this.clockTimer = null;
    this.clockTask = null;
    this.lastMinuteChecked = 0;
    this.lastDay = 0;
    this.currentFont = null;
    this.titleFont = null;
    this.smallFont = null;
    this.boldSmallFont = null;
    this.normalFont = null;
    this.plainFont = null;
    this.expiredOkCommand = new Command( "Ok", Command.OK, 1 );
    this.yesCommand = new Command( "Yes", Command.OK, 1 );
    this.noCommand = new Command( "No", Command.BACK, 2 );
    this.cityYesCommand = new Command( "Yes", Command.OK, 1 );
    this.cityNoCommand = new Command( "No", Command.BACK, 2 );
    this.aboutScreen = null;
    this.settingsCanvas = null;
    this.cityList = null;
    this.prayerCalculator = null;
    this.needsRecalc = false;
    this.pendingRefresh = false;
    this.alertDialog = null;
    this.statusMessage = "";
    this.expiryWarningShown = false;
    this.display = display;
    this.midlet = midlet;
    this.startDate = new Date();
    // Alert flags are cleared before settings load, so no prayer counts as already alerted.
    clearNotifications();
    loadSettings();
    // Needs the location, timezone and methods that loadSettings just set. It also fixes the date
    // and the next prayer, which the measuring pass below reads.
    refreshPrayerTimes();
    try
      {
        // The canvas may not be on screen yet, so an offscreen image of its size supplies a
        // Graphics for initFonts and the first, measuring layout pass; a failure only prints.
        Image tmpImage = Image.createImage( getWidth(), getHeight() );
        Graphics tmpGraphics = tmpImage.getGraphics();
        initFonts( tmpGraphics );
      }
    catch (Exception ex)
      {
        ex.printStackTrace();
      }
    Date today = new Date();
    // Expiry moment from AppConstants, compared with today in milliseconds.
    Date expiryCheck = AppConstants.expiryCalendar.getTime();

    // 10 days in milliseconds (10 × 86,400,000).
    long reminderWindow = 864000000L;
    // An expired copy shows only the expiry form; paint draws nothing and the only command quits.
    if ( today.getTime() >= expiryCheck.getTime() )
      {
        this.expired = true;
        this.expiredForm = new Form( "Copy has expired" );
        this.expiredText = new StringItem( "", "This copy has now expired. You can either purchase Prayer Times Pro or get a FREE update from www.vendor.example" );
        this.expiredForm.append( this.expiredText );
        this.expiredForm.addCommand( this.expiredOkCommand );
        this.expiredForm.setCommandListener( this );
        this.display.setCurrent( this.expiredForm );
      }
    else if ( today.getTime() + reminderWindow >= expiryCheck.getTime() )
      {
        // Inside the ten-day window the reminder form is built and flagged, but this constructor
        // does not display it.
        this.expiryWarningShown = true;
        this.expiryForm = new Form( "Expiry Reminder" );
        this.expiryForm.append( "This copy will expire on " + expiryDate + ". Please make sure you obtain a FREE update from www.vendor.example. Simply download the program again and install over this version." );
        this.expiryForm.addCommand( this.okCommand );
        this.expiryForm.setCommandListener( this );
      }
    // The splash shows until the first key press or showMainScreen.
    splashVisible = true;
    repaintPending = false;
    // Built from the sizes initFonts stored, so it has to follow that call.
    this.scrollBar = new ScrollBar( this.screenWidth, this.screenHeight );
    this.scrollBarWidth = this.scrollBar.getBarWidth();
  }

  /**
   * Opens the record store, creating it if absent, and reads every record by id from 1 to the
   * count, dispatching on the type byte in data[0]. Each type sets its field and a local flag;
   * after the loop, each type whose flag is still 0 gets its default, so partial stores load. An
   * empty store is first reset by resetSettings, and the default block then runs as well because
   * no flag was set. A NullPointerException also ends in resetSettings, other exceptions only
   * print, and the store is closed in finally.
   */
  private final void loadSettings()
  {
    RecordStore store = null;
    try
      {
        // stdTimeSet marks that timezoneOffset came from a location or timezone record;
        // locationFlag marks that a location record was read.
        int stdTimeSet = 0;
        int locationFlag = 0;

        int beepModeFlag = 0;
        int calcMethodFlag = 0;
        int asrMethodFlag = 0;
        int dstFlag = 0;
        int timeFormatFlag = 0;
        int offsetFlag = 0;
        int alertFlag0 = 0;
        int alertFlag1 = 0;
        int alertFlag2 = 0;
        int alertFlag3 = 0;
        int alertFlag4 = 0;
        int alertFlag5 = 0;
        int volumeFlag = 0;
        int autoAlertsFlag = 0;

        // Starting values only: both location branches below replace them with the city file's
        // text before buildCoordinateLabels reads them.
        String latStr = "51.5167";
        String lonStr = "-0.1";
        // Passing true creates the store on first run, and that new store has no records.
        store = RecordStore.openRecordStore( AppConstants.RECORD_STORE_NAME, true );
        // On an empty store the loop is skipped, and every type takes its default in the block
        // after it.
        if ( store.getNumRecords() == 0 )
          resetSettings();
        else
          {
            // each record starts with its type byte, followed by the value
            for (short id = 1; id <= store.getNumRecords(); ++id )
              {
                // Records are read by id. Each holds at least a type byte, and single-value types
                // read their value from data[1].
                byte[] data = store.getRecord( id );
                if ( data[0] == RECORD_LOCATION )
                  {
                    // The three indexes are stored as single signed bytes, so values above 127
                    // come back negative.
                    this.continentIndex = data[1];
                    this.countryIndex = data[2];
                    this.cityIndex = data[3];
                    // A missing data file makes loadLocation return null. The field reads then
                    // throw NullPointerException, which the catch below answers with
                    // resetSettings.
                    LocationRecord loc = loadLocation( this.continentIndex, this.countryIndex, this.cityIndex );
                    this.cityName = loc.cityName;
                    this.countryName = loc.countryName;
                    lonStr = loc.longitudeText;
                    latStr = loc.latitudeText;
                    // The file text is parsed to fixed-point degrees; the text itself is kept for
                    // the labels built at the end.
                    this.latitudeValue = FixedMath.parse( latStr );
                    this.longitudeValue = FixedMath.parse( lonStr );
                    // The city's own offset replaces any timezone record read before it.
                    this.timezoneOffset = loc.timezoneOffset;
                    stdTimeSet = 1;
                    locationFlag = 1;
                  }
                // A stored timezone applies only if no location record was read earlier in the
                // loop. A location read later still overwrites it with the city's own offset.
                if ( data[0] == RECORD_TIMEZONE )
                  if ( stdTimeSet == 0 )
                    {
                      // The record is the type byte followed by the offset as decimal text, such
                      // as "5.5".
                      String r = new String( data, 1, data.length - 1 );
                      this.timezoneOffset = FixedMath.parse( r );
                      stdTimeSet = 1;
                    }
                if ( data[0] == RECORD_CALC_METHOD )
                  {
                    this.calcMethod = data[1];
                    // Valid calculation methods are 1 to 5, matching calcMethodNames; anything
                    // else falls back to 1.
                    if ( this.calcMethod > 0 && this.calcMethod < 6 ){}
                    else
                      this.calcMethod = 1;
                    calcMethodFlag = 1;
                  }
                if ( data[0] == RECORD_ASR_METHOD )
                  {
                    this.asrMethod = data[1];
                    // The Asr method is 1 (standard) or 2 (Hanafi); anything else falls back to 1.
                    if ( this.asrMethod > 0 && this.asrMethod <= 2 ){}
                    else
                      this.asrMethod = 1;
                    asrMethodFlag = 1;
                  }
                if ( data[0] == RECORD_DST )
                  {
                    // The stored byte is taken as is; the summary prints ON only for 1.
                    this.daylightSaving = data[1];
                    dstFlag = 1;
                  }
                if ( data[0] == RECORD_TWELVE_HOUR )
                  {
                    // A stored 1 selects the 24-hour clock; any other byte selects the 12-hour
                    // clock.
                    this.use24HourClock = data[1] == 1;
                    timeFormatFlag = 1;
                  }
                if ( data[0] == RECORD_MINUTE_OFFSET )
                  {
                    // A malformed offset leaves r at 0 but keeps the raw text in offsetText.
                    int r = 0;
                    String offset = "0";
                    try {
                        // The text follows the type byte. For digits and a sign, the modified
                        // UTF-8 bytes that saveSettings writes read back as the same text, so
                        // "-15" gives -15.
                        offset = new String(data, 1, data.length - 1);
                        r = Integer.parseInt(offset);
                    } catch (Exception ignored) {}
                    this.minuteOffset = r;
                    this.offsetText = offset;
                    offsetFlag = 1;
                  }
                if ( data[0] == RECORD_ALERT_FAJR )
                  {
                    // Each alert byte is the prayer's mode, copied sign-extended into the short
                    // array.
                    this.alertModes[0] = data[1];
                    alertFlag0 = 1;
                  }
                if ( data[0] == RECORD_ALERT_SHOROQ )
                  {
                    this.alertModes[1] = data[1];
                    alertFlag1 = 1;
                  }
                if ( data[0] == RECORD_ALERT_DHUHOR )
                  {
                    this.alertModes[2] = data[1];
                    alertFlag2 = 1;
                  }
                if ( data[0] == RECORD_ALERT_ASR )
                  {
                    this.alertModes[3] = data[1];
                    alertFlag3 = 1;
                  }
                if ( data[0] == RECORD_ALERT_MAGHRIB )
                  {
                    this.alertModes[4] = data[1];
                    alertFlag4 = 1;
                  }
                if ( data[0] == RECORD_ALERT_ISHA )
                  {
                    this.alertModes[5] = data[1];
                    alertFlag5 = 1;
                  }
                if ( data[0] == RECORD_VOLUME )
                  {
                    // The volume byte is copied as is, with no range check here.
                    this.athanVolume = data[1];
                    volumeFlag = 1;
                  }
                if ( data[0] == RECORD_AUTO_ALERTS )
                  {
                    this.autoAlerts = data[1] == 1;
                    autoAlertsFlag = 1;
                  }
                if ( data[0] == RECORD_BEEP_MODE )
                  {
                    // The beep mode byte is copied as is; only 1 enables the second alert teardown
                    // in updateNextPrayer.
                    this.beepMode = data[1];
                    beepModeFlag = 1;
                  }
              }
          }
        // Each missing record type falls back to its default below, so a store from an older
        // layout still loads.
        if ( locationFlag == 0 )
          {
            this.continentIndex = 3;
            this.countryIndex = 30;
            this.cityIndex = 1;
            // Same default city as resetSettings.
            LocationRecord loc = loadLocation( this.continentIndex, this.countryIndex, this.cityIndex );
            this.cityName = loc.cityName;
            this.countryName = loc.countryName;
            lonStr = loc.longitudeText;
            latStr = loc.latitudeText;
            this.latitudeValue = FixedMath.parse( latStr );
            this.longitudeValue = FixedMath.parse( lonStr );
            this.timezoneOffset = loc.timezoneOffset;
          }
        // Without a location or timezone record the offset ends at 0, even though the default city
        // above set one.
        if ( stdTimeSet == 0 )
          this.timezoneOffset = 0L;
        if ( calcMethodFlag == 0 )
          this.calcMethod = 1;
        if ( asrMethodFlag == 0 )
          this.asrMethod = 1;
        if ( dstFlag == 0 )
          this.daylightSaving = 0;
        if ( timeFormatFlag == 0 )
          this.use24HourClock = false;
        if ( offsetFlag == 0 )
          {
            this.minuteOffset = 0;
            this.offsetText = "0";
          }
        // Fajr alerts default to on.
        if ( alertFlag0 == 0 )
          this.alertModes[0] = 1;
        // Sunrise alerts default to off and every other prayer's to on; resetSettings uses the
        // same defaults.
        if ( alertFlag1 == 0 )
          this.alertModes[1] = 0;
        if ( alertFlag2 == 0 )
          this.alertModes[2] = 1;
        if ( alertFlag3 == 0 )
          this.alertModes[3] = 1;
        if ( alertFlag4 == 0 )
          this.alertModes[4] = 1;
        if ( alertFlag5 == 0 )
          this.alertModes[5] = 1;
        if ( volumeFlag == 0 )
          this.athanVolume = 5;
        if ( autoAlertsFlag == 0 )
          this.autoAlerts = false;
        if ( beepModeFlag == 0 )
          this.beepMode = 1;
        // Built from the text forms; the hemisphere letters come from the values parsed above.
        buildCoordinateLabels( latStr, lonStr );
      }
    catch (NullPointerException ex)
      {
        // Restores defaults and saves the location group, leaving needsCitySetup set so that the
        // user is asked for a city.
        resetSettings();
      }
    catch (Exception ex)
      {
        ex.printStackTrace();
      }
    finally
      {
        try
          {
            // The store is closed even when reading failed; errors on close are ignored.
            if ( store != null )
              {
                store.closeRecordStore();
              }
          }
        catch (Exception ex)
          {
          }
      }
  }

  /**
   * Restores defaults and writes only the location group (type 3). needsCitySetup then makes the
   * next key press or showMainScreen offer the city picker.
   */
  private final void resetSettings()
  {
    // Replaced by the default city's file text a few lines below.
    String latStr = "51.5167";
    String lonStr = "-0.1";

    this.continentIndex = 3;
    this.countryIndex = 30;
    this.cityIndex = 1;
    // Reads the default city (indexes 3, 30, 1) from the bundled data files.
    LocationRecord loc = loadLocation( this.continentIndex, this.countryIndex, this.cityIndex );
    this.cityName = loc.cityName;
    this.countryName = loc.countryName;
    latStr = loc.latitudeText;
    lonStr = loc.longitudeText;
    this.latitudeValue = FixedMath.parse( latStr );
    this.longitudeValue = FixedMath.parse( lonStr );
    // The labels use the file text, as in loadSettings.
    buildCoordinateLabels( latStr, lonStr );

    // DST defaults to on here, and observesDst is set with it.
    this.daylightSaving = 1;
    this.calcMethod = 1;
    this.asrMethod = 1;
    // The city's own offset from loc is not applied; the offset starts at 0.
    this.timezoneOffset = 0L;
    this.use24HourClock = false;
    this.athanVolume = 5;
    this.observesDst = true;
    this.offsetText = "0";
    this.minuteOffset = 0;

    // Mode 1 for all prayers, then sunrise off.
    for (int i = 0; i < this.alertModes.length; ++i )
      this.alertModes[i] = 1;
    this.alertModes[1] = 0;
    // Writes the location group. On an empty store that means the location and DST records only,
    // and saveSettings also makes this canvas the current display.
    saveSettings( 3 );
    // Set after the save, so the home-city prompt follows on the next key press or showMainScreen.
    this.needsCitySetup = true;
    // These assignments come after the save and belong to other groups, so they stay in memory
    // only until their own group is saved.
    this.autoAlerts = false;
    this.beepMode = 1;
    this.statusMessage = "";
  }

  /**
   * recordType selects a group: -1 saves all; 3 location (with DST, 12/24-hour and offset); 6
   * methods; 9 DST, time format and offset; 10 alerts plus beep mode; 16 volume; 17 auto
   * alerts. Records of the group are overwritten in place when found, otherwise appended.
   */
  public final void saveSettings(int recordType)
  {
    RecordStore store = null;
    try
      {
        // Each flag is set when an existing record of its type is overwritten in place; group
        // members whose flag is still 0 after the scan are appended.
        int locationSaved = 0;
        int calcMethodSaved = 0;
        int asrMethodSaved = 0;
        int dstSaved = 0;
        int offsetSaved = 0;

        int timeFormatSaved = 0;
        int alertSavedFajr = 0;
        int alertSavedShoroq = 0;
        int alertSavedDhuhor = 0;
        int alertSavedAsr = 0;
        int alertSavedMaghrib = 0;
        int alertSavedIsha = 0;
        int volumeSaved = 0;
        int autoAlertsSaved = 0;
        int beepModeSaved = 0;

        byte[] locationRecord = null;
        byte[] timeFormatRecord = null;
        byte[] calcMethodRecord = null;
        byte[] asrMethodRecord = null;
        byte[] dstRecord = null;
        byte[] offsetRecord = null;
        byte[] alertFajrRecord = null;
        byte[] alertShoroqRecord = null;
        byte[] alertDhuhorRecord = null;
        byte[] alertAsrRecord = null;
        byte[] alertMaghribRecord = null;
        byte[] alertIshaRecord = null;
        byte[] beepModeRecord = null;
        byte[] volumeRecord = null;
        byte[] autoAlertsRecord = null;
        // Each array is built only for the groups being saved. The adds below use the same
        // conditions, so no null array is written.
        if ( recordType == -1 || recordType == 3 )
          {
            // Four bytes: the type, then the continent, country and city indexes, each cast to a
            // signed byte.
            locationRecord = new byte[] { RECORD_LOCATION, (byte) this.continentIndex, (byte) this.countryIndex, (byte) this.cityIndex };
          }
        if ( recordType == -1 || recordType == 6 )
          {
            // The method bytes are written as chosen; loadSettings reads them back through its
            // range checks.
            calcMethodRecord = new byte[] { RECORD_CALC_METHOD, (byte) this.calcMethod };
            asrMethodRecord = new byte[] { RECORD_ASR_METHOD, (byte) this.asrMethod };
          }
        if ( recordType == -1 || recordType == 9 || recordType == 3 )
          {
            // Group 3 builds these too, so a location save also updates any existing DST,
            // clock-format and offset records.
            dstRecord = new byte[] { RECORD_DST, (byte) this.daylightSaving };
            // 1 when the 24-hour clock is on, matching what loadSettings expects.
            timeFormatRecord = new byte[] { RECORD_TWELVE_HOUR, (byte) ( use24HourClock ? 1 : 0 ) };
            // the second byte of the UTF length prefix is overwritten with the record type
            offsetRecord = encodeUtf( this.offsetText );
            // writeUTF emits a two-byte big-endian length before the text; index 1 is its low
            // byte, reused here as the record type.
            offsetRecord[1] = RECORD_MINUTE_OFFSET;
          }
        if ( recordType == -1 || recordType == 10 )
          {
            alertFajrRecord = new byte[] { RECORD_ALERT_FAJR, (byte) this.alertModes[0] };
            alertShoroqRecord = new byte[] { RECORD_ALERT_SHOROQ, (byte) this.alertModes[1] };
            alertDhuhorRecord = new byte[] { RECORD_ALERT_DHUHOR, (byte) this.alertModes[2] };
            alertAsrRecord = new byte[] { RECORD_ALERT_ASR, (byte) this.alertModes[3] };
            alertMaghribRecord = new byte[] { RECORD_ALERT_MAGHRIB, (byte) this.alertModes[4] };
            alertIshaRecord = new byte[] { RECORD_ALERT_ISHA, (byte) this.alertModes[5] };
            // Beep mode is saved with the alert group.
            beepModeRecord = new byte[] { RECORD_BEEP_MODE, (byte) this.beepMode };
          }
        if ( recordType == -1 || recordType == 16 )
          volumeRecord = new byte[] { RECORD_VOLUME, (byte) this.athanVolume };
        if ( recordType == -1 || recordType == 17 )
          autoAlertsRecord = new byte[] { RECORD_AUTO_ALERTS, (byte) ( this.autoAlerts ? 1 : 0 ) };
        // Creates the store if it is absent; a store with no records takes the append-only branch
        // below.
        store = RecordStore.openRecordStore( AppConstants.RECORD_STORE_NAME, true );
        if ( store.getNumRecords() == 0 )
          {
            // The location group also appends the DST record into an empty store.
            if ( recordType == -1 || recordType == 3 )
              {
                store.addRecord( locationRecord, 0, locationRecord.length );
                store.addRecord( dstRecord, 0, dstRecord.length );
              }
            if ( recordType == -1 || recordType == 6 )
              {
                store.addRecord( calcMethodRecord, 0, calcMethodRecord.length );
                store.addRecord( asrMethodRecord, 0, asrMethodRecord.length );
              }
            // Only groups 9 and -1 append the time format and offset here; a group 3 save into an
            // empty store writes just the location and DST records.
            if ( recordType == -1 || recordType == 9 )
              {
                store.addRecord( dstRecord, 0, dstRecord.length );
                store.addRecord( timeFormatRecord, 0, timeFormatRecord.length );
                // Stored from offset 1, so the record is the type byte 19 followed by the modified
                // UTF-8 bytes; the high length byte at index 0 is dropped.
                store.addRecord( offsetRecord, 1, offsetRecord.length - 1 );
              }
            if ( recordType == -1 || recordType == 10 )
              {
                store.addRecord( alertFajrRecord, 0, alertFajrRecord.length );
                store.addRecord( alertShoroqRecord, 0, alertShoroqRecord.length );
                store.addRecord( alertDhuhorRecord, 0, alertDhuhorRecord.length );
                store.addRecord( alertAsrRecord, 0, alertAsrRecord.length );
                store.addRecord( alertMaghribRecord, 0, alertMaghribRecord.length );
                store.addRecord( alertIshaRecord, 0, alertIshaRecord.length );
                store.addRecord( beepModeRecord, 0, beepModeRecord.length );
              }
            if ( recordType == -1 || recordType == 16 )
              store.addRecord( volumeRecord, 0, volumeRecord.length );
            if ( recordType == -1 || recordType == 17 )
              store.addRecord( autoAlertsRecord, 0, autoAlertsRecord.length );
          }
        else
          {
            // Updates records in place by their type byte and keeps ids stable; the *Saved flags
            // record which types were found so the rest are appended afterwards.
            for (short id = 1; id <= store.getNumRecords(); ++id )
              {
                byte[] data = store.getRecord( id );
                // Groups 3 and -1 overwrite the location record, found by its type byte.
                if ( recordType == -1 || recordType == 3 )
                  {
                    if ( data[0] == RECORD_LOCATION )
                      {
                        store.setRecord( id, locationRecord, 0, locationRecord.length );
                        locationSaved = 1;
                      }
                  }
                if ( recordType == -1 || recordType == 6 )
                  {
                    if ( data[0] == RECORD_CALC_METHOD )
                      {
                        store.setRecord( id, calcMethodRecord, 0, calcMethodRecord.length );
                        calcMethodSaved = 1;
                      }
                    if ( data[0] == RECORD_ASR_METHOD )
                      {
                        store.setRecord( id, asrMethodRecord, 0, asrMethodRecord.length );
                        asrMethodSaved = 1;
                      }
                  }
                // Groups 9, 3 and -1 overwrite these three in place, but in the append stage below
                // only 9 and -1 add any that were missing.
                if ( recordType == -1 || recordType == 9 || recordType == 3 )
                  {
                    if ( data[0] == RECORD_DST )
                      {
                        store.setRecord( id, dstRecord, 0, dstRecord.length );
                        dstSaved = 1;
                      }
                    if ( data[0] == RECORD_TWELVE_HOUR )
                      {
                        store.setRecord( id, timeFormatRecord, 0, timeFormatRecord.length );
                        timeFormatSaved = 1;
                      }
                    if ( data[0] == RECORD_MINUTE_OFFSET )
                      {
                        store.setRecord( id, offsetRecord, 1, offsetRecord.length - 1 );
                        offsetSaved = 1;
                      }
                  }
                if ( recordType == -1 || recordType == 10 )
                  {
                    if ( data[0] == RECORD_ALERT_FAJR )
                      {
                        store.setRecord( id, alertFajrRecord, 0, alertFajrRecord.length );
                        alertSavedFajr = 1;
                      }
                    if ( data[0] == RECORD_ALERT_SHOROQ )
                      {
                        store.setRecord( id, alertShoroqRecord, 0, alertShoroqRecord.length );
                        alertSavedShoroq = 1;
                      }
                    if ( data[0] == RECORD_ALERT_DHUHOR )
                      {
                        store.setRecord( id, alertDhuhorRecord, 0, alertDhuhorRecord.length );
                        alertSavedDhuhor = 1;
                      }
                    if ( data[0] == RECORD_ALERT_ASR )
                      {
                        store.setRecord( id, alertAsrRecord, 0, alertAsrRecord.length );
                        alertSavedAsr = 1;
                      }
                    if ( data[0] == RECORD_ALERT_MAGHRIB )
                      {
                        store.setRecord( id, alertMaghribRecord, 0, alertMaghribRecord.length );
                        alertSavedMaghrib = 1;
                      }
                    if ( data[0] == RECORD_ALERT_ISHA )
                      {
                        store.setRecord( id, alertIshaRecord, 0, alertIshaRecord.length );
                        alertSavedIsha = 1;
                      }
                    if ( data[0] == RECORD_BEEP_MODE )
                      {
                        store.setRecord( id, beepModeRecord, 0, beepModeRecord.length );
                        beepModeSaved = 1;
                      }
                  }
                if ( recordType == -1 || recordType == 16 )
                  {
                    if ( data[0] == RECORD_VOLUME )
                      {
                        store.setRecord( id, volumeRecord, 0, volumeRecord.length );
                        volumeSaved = 1;
                      }
                  }
                if ( recordType == -1 || recordType == 17 )
                  {
                    if ( data[0] == RECORD_AUTO_ALERTS )
                      {
                        store.setRecord( id, autoAlertsRecord, 0, autoAlertsRecord.length );
                        autoAlertsSaved = 1;
                      }
                  }
              }
            if ( recordType == -1 || recordType == 3 )
              {
                // A first location save also appends the DST record alongside it.
                if ( locationSaved == 0 )
                  {
                    store.addRecord( locationRecord, 0, locationRecord.length );
                    store.addRecord( dstRecord, 0, dstRecord.length );
                  }
              }
            // Missing method records are appended one by one.
            if ( recordType == -1 || recordType == 6 )
              {
                if ( calcMethodSaved == 0 )
                  store.addRecord( calcMethodRecord, 0, calcMethodRecord.length );
                if ( asrMethodSaved == 0 )
                  store.addRecord( asrMethodRecord, 0, asrMethodRecord.length );
              }
            // Group 3 is not listed here, so a location save never appends a missing time-format
            // or offset record.
            if ( recordType == -1 || recordType == 9 )
              {
                if ( dstSaved == 0 )
                  store.addRecord( dstRecord, 0, dstRecord.length );
                if ( timeFormatSaved == 0 )
                  store.addRecord( timeFormatRecord, 0, timeFormatRecord.length );
                // Same write from index 1 as the in-place update, so the stored bytes start with
                // type 19.
                if ( offsetSaved == 0 )
                  store.addRecord( offsetRecord, 1, offsetRecord.length - 1 );
              }
            if ( recordType == -1 || recordType == 10 )
              {
                if ( alertSavedFajr == 0 )
                  store.addRecord( alertFajrRecord, 0, alertFajrRecord.length );
                if ( alertSavedShoroq == 0 )
                  store.addRecord( alertShoroqRecord, 0, alertShoroqRecord.length );
                if ( alertSavedDhuhor == 0 )
                  store.addRecord( alertDhuhorRecord, 0, alertDhuhorRecord.length );
                if ( alertSavedAsr == 0 )
                  store.addRecord( alertAsrRecord, 0, alertAsrRecord.length );
                if ( alertSavedMaghrib == 0 )
                  store.addRecord( alertMaghribRecord, 0, alertMaghribRecord.length );
                if ( alertSavedIsha == 0 )
                  store.addRecord( alertIshaRecord, 0, alertIshaRecord.length );
                if ( beepModeSaved == 0 )
                  store.addRecord( beepModeRecord, 0, beepModeRecord.length );
              }
            if ( recordType == -1 || recordType == 17 )
              {
                if ( autoAlertsSaved == 0 )
                  store.addRecord( autoAlertsRecord, 0, autoAlertsRecord.length );
              }
            if ( recordType == -1 || recordType == 16 )
              {
                if ( volumeSaved == 0 )
                  store.addRecord( volumeRecord, 0, volumeRecord.length );
              }
          }
      }
    catch (Exception ex)
      {
        // Failures only print; records already written stay written.
        ex.printStackTrace();
      }
    finally
      {
        try
          {
            if ( store != null )
              {
                store.closeRecordStore();
              }
          }
        catch (Exception ex)
          {
          }
      }
    // Always returns to this canvas, even after a failed write.
    this.pendingRefresh = false;
    this.display.setCurrent( this );
  }

  /**
   * Returns whatever was written even on failure, which may be an empty array.
   */
  private final byte[] encodeUtf(String s)
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream( baos );
    try
      {
        // writeUTF writes a two-byte big-endian length and then the modified UTF-8 bytes, so a
        // successful write yields at least two bytes.
        dos.writeUTF( s );
      }
    catch (IOException ex)
      {
        ex.printStackTrace();
      }
    return baos.toByteArray();
  }

  /**
   * Builds "[lat N|S:lon E|W]" plus separate labels. The hemisphere comes from the parsed value,
   * and the sign character is stripped from the text.
   */
  private final void buildCoordinateLabels(String latStr, String lonStr)
  {
    // Three outputs: the combined label for the layouts, and separate latitude and longitude
    // labels for the summary.
    StringBuffer coordSb = new StringBuffer();
    StringBuffer lonSb = new StringBuffer();
    StringBuffer latSb = new StringBuffer();
    coordSb.append( "[" );
    // substring(0, dot + 2) keeps one digit after the point: "51.5167" becomes "51.5" and "-0.1"
    // becomes "0.1W".
    int decimals = 2;
    // The sign of the parsed value, not the text, picks the branch, and substring(1) drops the
    // leading minus. For "-33.8688" the dot is at 3, so substring(1, 5) gives "33.8" and the label
    // reads "33.8S".
    if ( this.latitudeValue < 0L )
      {
        int dot = latStr.indexOf( "." );
        if ( latStr.length() > latStr.indexOf( "." ) + decimals && dot != -1 )
          {
            coordSb.append( latStr.substring( 1, dot + decimals ) );
            latSb.append( latStr.substring( 1, dot + decimals ) );
          }
        else
          {
            coordSb.append( latStr.substring( 1 ) );
            latSb.append( latStr.substring( 1 ) );
          }
        coordSb.append( "S:" );
        latSb.append( "S" );
      }
    else
      {
        int dot = latStr.indexOf( "." );
        // Positive text keeps its first character, so "51.5167" becomes "51.5" and the combined
        // label continues with "N:".
        if ( latStr.length() > latStr.indexOf( "." ) + decimals && dot != -1 )
          {
            coordSb.append( latStr.substring( 0, dot + decimals ) );
            latSb.append( latStr.substring( 0, dot + decimals ) );
          }
        else
          {
            coordSb.append( latStr.substring( 0 ) );
            latSb.append( latStr.substring( 0 ) );
          }
        coordSb.append( "N:" );
        latSb.append( "N" );
      }
    // Longitude branches on its sign in the same way, closing the combined label with "W]" or
    // "E]".
    if ( this.longitudeValue < 0L )
      {
        int dot = lonStr.indexOf( "." );
        if ( lonStr.length() > lonStr.indexOf( "." ) + decimals )
          {
            coordSb.append( lonStr.substring( 1, dot + decimals ) );
            lonSb.append( lonStr.substring( 1, dot + decimals ) );
          }
        else
          {
            coordSb.append( lonStr.substring( 1 ) );
            lonSb.append( lonStr.substring( 1 ) );
          }
        coordSb.append( "W]" );
        lonSb.append( "W" );
      }
    else
      {
        int dot = lonStr.indexOf( "." );
        if ( lonStr.length() > lonStr.indexOf( "." ) + decimals )
          {
            coordSb.append( lonStr.substring( 0, dot + decimals ) );
            lonSb.append( lonStr.substring( 0, dot + decimals ) );
          }
        else
          {
            coordSb.append( lonStr.substring( 0 ) );
            lonSb.append( lonStr.substring( 0 ) );
          }
        coordSb.append( "E]" );
        lonSb.append( "E" );
      }
    // For the default city this gives "[51.5N:0.1W]", "0.1W" and "51.5N".
    this.coordinatesLabel = coordSb.toString();
    this.longitudeLabel = lonSb.toString();
    this.latitudeLabel = latSb.toString();
  }

  /**
   * Replaces the timer as startClockTask does, printing any failure instead of ignoring it, then
   * recomputes the day's times and repaints so the new state shows at once.
   */
  public final void restartClockTask()
  {
    try
      {
        if ( clockTimer != null )
          clockTimer.cancel();
        clockTask = new ClockTask( this );
        clockTimer = new Timer();
        clockTimer.scheduleAtFixedRate( clockTask, 0L, 1000L );
      }
    catch (Exception ex)
      {
        ex.printStackTrace();
      }
    refreshPrayerTimes();
    repaint();
  }

  /**
   * Loads the five system fonts and their line heights, the screen size and three images, then
   * sets the width tier with its margins and column positions and runs one layout pass into g.
   * While measuring is true that pass only decides layoutMode, offsets and sizes; once measuring
   * has been cleared, a later call draws through the same pass. layoutReady is set afterwards,
   * which lets ClockTask and the alert logic start. Called from the constructor with an offscreen
   * Graphics, and from paint when the layout or the title image is missing.
   */
  private final void initFonts(Graphics g)
  {
    try
      {
        // Title and normal fonts are bold; small is plain, with a bold small variant and a plain
        // medium one.
        this.titleFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );
        this.normalFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
        this.smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        this.boldSmallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
        this.plainFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
        this.titleLineHeight = this.titleFont.getHeight();
        this.smallLineHeight = this.smallFont.getHeight();
        this.normalLineHeight = this.normalFont.getHeight();
        this.plainLineHeight = this.plainFont.getHeight();
        this.boldSmallLineHeight = this.boldSmallFont.getHeight();
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        // Half the width of "N", used to centre the north label on the compass.
        this.compassLabelOffset = this.smallFont.charWidth( 'N' ) >> 1;
        try
          {
            // A missing image only prints, and its field stays null.
            this.selectorImage = Image.createImage( "/images/selector.png" );
            this.titleImage = Image.createImage( "/images/title.png" );
            this.qiblaImage = Image.createImage( "/images/qibla-small.png" );
          }
        catch (IOException ex)
          {
            ex.printStackTrace();
          }
        // Width tiers: up to 128 px, up to 200, up to 300, and wider (tier 4). Tier 4 gets the
        // wide two-column layout.
        if ( this.screenWidth <= 128 )
          {
            this.layoutTier = 1;
            this.contentLeft = 0;
            // Values start 50 pixels in, right after leftMargin, with no side margin.
            this.valueColumnX = this.contentLeft + leftMargin;
          }
        else if ( this.screenWidth <= 200 )
          {
            this.layoutTier = 2;
            this.contentLeft = 0;
            // The value column sits flush with the right edge; at width 176 it starts at 98.
            this.valueColumnX = this.screenWidth - this.columnWidth;

            this.contentRight = this.screenWidth;
          }
        else if ( this.screenWidth <= 300 )
          {
            this.layoutTier = 3;
            // Width of a sample clock-and-countdown line in the normal font, used to test whether
            // side margins can be afforded.
            int totalWidth = leftMargin + this.normalFont.stringWidth( "12:59pm  Left:  12:59" );

            // Subtraction binds before the shift: at width 240 with columnWidth 78, (240 - 128) >>
            // 3 = 14 px margin.
            this.contentLeft = this.screenWidth - ( leftMargin + this.columnWidth ) >> 3;
            // At width 240, valueColumnX is 240 - 14 - 78 = 148 and contentRight is 148 + 78 - 14
            // = 212.
            this.valueColumnX = this.screenWidth - this.contentLeft - this.columnWidth;

            this.contentRight = this.valueColumnX + this.columnWidth - this.contentLeft;
            // If the clock-and-countdown sample line would not fit inside the margins, the margins
            // are dropped.
            if ( totalWidth > this.contentRight )
              {
                this.contentLeft = 0;
                // Same positions as tier 2.
                this.valueColumnX = this.screenWidth - this.columnWidth;
                this.contentRight = this.screenWidth;
              }
            if ( this.screenWidth >= 240 )
              this.leftLabel = "Time left:";
          }
        else
          {
            this.layoutTier = 4;
            // For width 320: (320 - 128) >> 2 = 48, then plus half again gives 72 px.
            this.contentLeft = this.screenWidth - ( leftMargin + this.columnWidth ) >> 2;
            this.contentLeft += this.contentLeft >> 1;
            // At width 320, valueColumnX is 320 - 72 - 78 = 170.
            this.valueColumnX = this.screenWidth - this.contentLeft - this.columnWidth;
            this.leftLabel = "Time left:";
          }
        // This first draw runs with measuring set. It only sizes the layout and draws nothing.
        if ( this.layoutTier == 4 )
          this.drawWideLayout( g );
        else
          this.drawNarrowLayout( g );
        // Set only after the pass, so ClockTask does not act on a half-built layout.
        layoutReady = true;
      }
    catch (Exception ex)
      {
        ex.printStackTrace();
      }
  }

  /**
   * Draws nothing while expired. Otherwise it recalculates when needsRecalc is set, makes sure the
   * fonts and layout exist, and clears the screen to white. It then shows the splash, a blank
   * screen while the city question is pending, or the layout for the current tier. Exceptions only
   * print, leaving whatever was drawn so far.
   */
  public final void paint(Graphics g)
  {
    try
      {
        if ( !this.expired )
          {
            // Recalculates before drawing, so a day change flagged by ClockTask shows fresh times.
            if ( this.needsRecalc )
              refreshPrayerTimes();
            if ( !layoutReady )
              {
                // Runs only when an earlier initFonts did not finish, since the static layoutReady
                // is set at its end.
                initFonts( g );
                layoutReady = true;
              }
            g.setColor( 0xffffff );
            g.fillRect( 0, 0, this.screenWidth, this.screenHeight );
            if ( splashVisible )
              {
                if ( this.titleImage == null )
                  {
                    // A missing title image makes initFonts run again, which retries the image
                    // loads.
                    initFonts( g );
                    layoutReady = true;
                  }
                // The title image is centred as a 128x128 square.
                g.drawImage( this.titleImage, this.screenWidth - 128 >> 1, this.screenHeight - 128 >> 1, Graphics.TOP | Graphics.LEFT );
              }
            else if ( this.needsCitySetup ){}
            else
              {
                // Marks that the main layout has been shown, which updateNextPrayer requires
                // before it pushes an alert screen.
                repaintPending = true;
                if ( this.layoutTier == 4 )
                  this.drawWideLayout( g );
                else
                  this.drawNarrowLayout( g );
              }
          }
      }
    catch (Exception ex)
      {
        ex.printStackTrace();
      }
  }

  /**
   * Recomputes everything that depends on the date, the location or the settings: the clock, the
   * timezone label, a new PrayerCalculator, the current and next prayer, the qibla bearing, needle
   * vector and Kaaba distance, and the coordinate labels. It ends by saving all settings when
   * pendingRefresh is set, then clears needsRecalc.
   */
  public final void refreshPrayerTimes()
  {
    updateClock();
    String tz;
    // A zero offset shows as "GMT 0".
    if ( this.timezoneOffset == 0L )
      tz = "0";
    else
      {
        tz = FixedMath.format( this.timezoneOffset );
        // Keeps one decimal. "5.5" stays "5.5", while "5.0" is turned into "5" by the integer
        // branch below, giving "GMT+5". Negative values already carry their sign, as in "GMT-3.5".
        tz = tz.substring( 0, tz.indexOf( "." ) + 2 );
        if ( tz.substring( tz.indexOf( "." ) + 1, tz.length() ).compareTo( "0" ) == 0 )
          tz = String.valueOf( (int) FixedMath.toInt( this.timezoneOffset ) );
      }
    // Three forms: a space for zero, the text's own minus sign, or an added plus.
    if ( tz.compareTo( "0" ) == 0 )
      this.timezoneLabel = "GMT " + tz;
    else if ( tz.indexOf( "-" ) != -1 )
      this.timezoneLabel = "GMT" + tz;
    else
      this.timezoneLabel = "GMT+" + tz;
    // The calculator is rebuilt from the current date, so updateClock must run first to set the
    // year, month and day.
    this.prayerCalculator = new PrayerCalculator( this.latitudeValue, this.longitudeValue, this.timezoneOffset, this.asrMethod, this.calcMethod, 0L, 0L, 0L, this.currentYear, this.currentMonth, this.currentDay, this.daylightSaving, this, false );
    // Runs after the new calculator is built, and reads prayerMinutes and prayerTimes to find the
    // current and next prayer.
    updateNextPrayer();
    // Reduced to 0..359 for display and for the label placement tests below.
    this.qiblaAngle = PrayerCalculator.qiblaBearing() % 360;
    // Screen vector for the needle. The drawing code uses qiblaY as the x step and qiblaX as the y
    // step. Angle 0 gives sin(-90) = -1 (up), and 90 gives cos(0) = 1 (right), so angles run
    // clockwise from north.
    this.qiblaX = FixedMath.sin( LongMath.toRadians( this.qiblaAngle - 90 ) );
    this.qiblaY = FixedMath.cos( LongMath.toRadians( this.qiblaAngle - 90 ) );
    // Forces the exact zero component so the needle is drawn straight rather than off by a
    // fixed-point residue.
    if ( this.qiblaAngle == 180 ||
         this.qiblaAngle == 360 )
      this.qiblaY = 0L;
    // At 270 the needle points straight left, so its vertical step is cleared.
    if ( this.qiblaAngle == 270 )
      this.qiblaX = 0L;
    // In miles, as showSummary prints it.
    this.kaabaDistance = PrayerCalculator.kaabaDistance( true );
    // Rebuilt from the formatted fixed-point values, so the labels no longer depend on the text
    // read from the city file.
    buildCoordinateLabels( FixedMath.format( this.latitudeValue ), FixedMath.format( this.longitudeValue ) );
    // Settings changed elsewhere are flushed here, in one full save, after the recalculation.
    if ( this.pendingRefresh )
      saveSettings( -1 );
    // Cleared last, so a paint that triggered this call does not repeat it.
    this.needsRecalc = false;
  }

  /**
   * Wide layout: picture and text on the left, the prayer list in the right half. The first pass
   * measures and may downgrade to tier 3.
   */
  private void drawWideLayout(Graphics g)
  {
    try
      {
        // the first call only measures and chooses the layout
        if ( this.measuring )
          {
            // Sums the widths of one full row: date, label, countdown, "Maghrib" and a time. The
            // 51 covers leftMargin.
            int rowEnd = this.contentLeft + 51;
            // rowWidth sums only the date, the label and the countdown with their gaps, so that
            // part can be swapped for a single narrower date below.
            int rowWidth = 0;
            int dateWidth = this.smallFont.stringWidth( formatDate( 1 ) );
            rowEnd += dateWidth;
            rowWidth += dateWidth;

            // The 12 and 18 pixel steps are fixed gaps between the measured pieces.
            rowEnd += 12;
            rowWidth += 12;

            rowEnd += this.smallFont.stringWidth( this.leftLabel );
            rowWidth += this.smallFont.stringWidth( this.leftLabel );

            rowEnd += 12;
            rowWidth += 12;

            rowEnd += this.normalFont.stringWidth( formatTimeLeft( -1 ) );
            rowWidth += this.normalFont.stringWidth( formatTimeLeft( -1 ) );

            rowEnd += 18;
            rowWidth += 18;

            // The prayer name and time complete the row, with "Maghrib" and "12:59" as samples.
            rowEnd += this.normalFont.stringWidth( "Maghrib" );

            rowEnd += 18;

            rowEnd += this.normalFont.stringWidth( "12:59" );

            // Too wide: switch to the numeric date and shrink the padding. If that still does not
            // fit, fall back to the narrow layout.
            if ( rowEnd > this.screenWidth )
              {
                // This is the fixed part of the row without the date, label and countdown. The
                // date block is then counted as the wider of the Hijri month name and the numeric
                // date.
                int widthWithoutClock = rowEnd - rowWidth;
                int monthWidth = this.smallFont.stringWidth( this.hijriMonthName );
                int numericDateWidth = this.smallFont.stringWidth( formatDate( 0 ) );
                int neededWidth = widthWithoutClock + ( monthWidth > numericDateWidth ? monthWidth : numericDateWidth );
                this.dateFormatMode = 0;
                this.fontStep = 1;
                // If it is still too wide, the paddings shrink by 3 and 2 pixels, which
                // neededWidth mirrors by subtracting 5.
                if ( neededWidth > this.screenWidth )
                  {
                    this.paddingLarge -= 3;
                    this.paddingSmall -= 2;
                    neededWidth -= 5;
                    this.fontStep = 2;
                    if ( neededWidth > this.screenWidth )
                      {
                        // Falls back to tier 3 with the margin formula initFonts uses. Measuring
                        // is still true, so drawNarrowLayout does the measuring and clears the
                        // flag.
                        this.layoutTier = 3;
                        this.contentLeft = this.screenWidth - ( leftMargin + this.columnWidth ) >> 3;
                        this.valueColumnX = this.screenWidth - this.contentLeft - this.columnWidth;
                        drawNarrowLayout( g );
                        return;
                      }
                  }
              }
            // Centres the content with one eighth of the spare width as margin, or none when 20 px
            // or less is spare.
            this.contentLeft = this.screenWidth - rowEnd >> 3;
            // For example, width 320 and rowEnd 280 leave 40 pixels spare, so contentLeft is 5;
            // with 20 or fewer spare it is 0.
            if ( this.screenWidth - rowEnd <= 20 )
              this.contentLeft = 0;
            this.valueColumnX = this.screenWidth - this.contentLeft - this.columnWidth;
          }
        // Width of the content from contentLeft to the value column's right edge.
        this.contentRight = this.valueColumnX + this.columnWidth - this.contentLeft;
        if ( !this.measuring )
          {
            g.setColor( 0xffffff );
            g.fillRect( this.contentLeft, 0, this.valueColumnX + this.columnWidth - this.contentLeft, this.screenHeight );
          }
        if ( !this.measuring )
          {
            // Both images are drawn before the text, which is drawn over them.
            g.drawImage( this.prayerPicture, this.contentLeft, this.scrollOffset, Graphics.TOP | Graphics.LEFT );
            g.drawImage( this.textImage, this.valueColumnX, this.savedScrollOffset, Graphics.TOP | Graphics.LEFT );
          }
        // The first text row sits rowGap below the top offset, and a grey rule is drawn under it
        // across to the value column's right edge.
        int y = this.scrollOffset + this.rowGap;
        int leftBase = this.contentLeft + leftMargin;
        // midX is the middle of the content. The prayer names start a quarter of the way from midX
        // to valueColumnX, and the vertical divider sits an eighth of the way. With contentLeft
        // 72, contentRight 176 and valueColumnX 170, midX is 160, the names start at 162 and the
        // divider is at 161.
        int midX = this.contentLeft + ( this.contentRight >> 1 );
        if ( !this.measuring )
          {
            g.setColor( 0xcccccc );
            g.drawLine( this.contentLeft + leftMargin, y + this.smallLineHeight - 1, this.valueColumnX + this.columnWidth, this.scrollOffset + this.rowGap + this.smallLineHeight - 1 );
          }
        y += this.smallLineHeight - 1;
        if ( !this.measuring )
          {
            g.setColor( COLOR_RED );
            g.setFont( this.boldSmallFont );
            // The next-prayer label is right-aligned to the column edge when starting at
            // valueColumnX would overflow the content.
            g.drawString( this.nextPrayerLabel, this.boldSmallFont.stringWidth( this.nextPrayerLabel ) + this.valueColumnX > this.contentLeft + this.contentRight ? this.valueColumnX + this.columnWidth - this.boldSmallFont.stringWidth( this.nextPrayerLabel ) : this.valueColumnX + 1, y - this.boldSmallLineHeight, 0 );
          }
        y += 2;
        // Countdown to the prayer after the highlighted one; its width is used to right-align it.
        this.countdownText = formatTimeLeft( -1 );
        int leftStringBaseline = this.normalFont.stringWidth( this.countdownText );
        int bs2 = this.boldSmallFont.stringWidth( this.clockText );
        // In modes 1 and 2 the clock starts at the names column and the countdown ends at the
        // value column's right edge. In higher modes the row moves left and the countdown ends at
        // the divider.
        if ( this.layoutMode < 3 )
          {
            if ( !this.measuring )
              {
                g.setColor( COLOR_BLUE );
                g.setFont( this.boldSmallFont );
                g.drawString( this.clockText, midX + ( this.valueColumnX - midX >> 2 ), y + this.normalLineHeight - this.boldSmallLineHeight, 0 );
                g.setFont( this.smallFont );
                g.setColor( COLOR_OLIVE );
                // This is the countdown's x, and the label is centred between the end of the clock
                // and that x.
                int leftLabelBaseline = this.valueColumnX + this.columnWidth - 1 - leftStringBaseline;
                int leftStringStart = midX + ( this.valueColumnX - midX >> 2 ) + bs2;
                g.drawString( this.leftLabel, leftStringStart + ( leftLabelBaseline - leftStringStart >> 1 ) - ( this.smallFont.stringWidth( this.leftLabel ) >> 1 ), y + this.normalLineHeight - this.smallLineHeight, 0 );
                g.setColor( COLOR_DARK_BLUE );
                g.setFont( this.normalFont );
                g.drawString( this.countdownText, leftLabelBaseline, y, 0 );
              }
            y += this.normalLineHeight + ( this.smallLineHeight >> 1 );
          }
        else
          {
            if ( !this.measuring )
              {
                g.setColor( COLOR_BLUE );
                g.setFont( this.boldSmallFont );
                g.drawString( this.clockText, leftBase + 1, y + this.normalLineHeight - this.boldSmallLineHeight, 0 );
                g.setFont( this.smallFont );
                g.setColor( COLOR_OLIVE );
                // The countdown ends one pixel before the divider line.
                int leftLabelBaseline = midX + ( this.valueColumnX - midX >> 2 >> 1 ) - 1 - leftStringBaseline;
                int leftStringStart = leftBase + 1 + bs2;
                g.drawString( this.leftLabel, leftStringStart + ( leftLabelBaseline - leftStringStart >> 1 ) - ( this.smallFont.stringWidth( this.leftLabel ) >> 1 ), y + this.normalLineHeight - this.smallLineHeight, 0 );
                g.setColor( COLOR_DARK_BLUE );
                g.setFont( this.normalFont );
                g.drawString( this.countdownText, leftLabelBaseline, y, 0 );
              }
            y += this.normalLineHeight + ( this.smallLineHeight >> 1 );
          }
        if ( !this.measuring )
          {
            g.setColor( COLOR_GREEN );
            g.setFont( this.smallFont );
            this.dateText = formatDate( this.dateFormatMode );
            // The date, month and Hijri date are centred between leftBase and the divider, below
            // the clock row.
            g.drawString( this.dateText, leftBase + ( midX + ( this.valueColumnX - midX >> 2 >> 1 ) - leftBase >> 1 ) - ( this.smallFont.stringWidth( this.dateText ) >> 1 ), y, 0 );
          }
        y += this.smallLineHeight - 1;
        if ( !this.measuring )
          g.drawString( this.hijriMonthName, leftBase + ( midX + ( this.valueColumnX - midX >> 2 >> 1 ) - leftBase >> 1 ) - ( this.smallFont.stringWidth( this.hijriMonthName ) >> 1 ), y, 0 );
        y += this.smallLineHeight - 1;
        if ( !this.measuring )
          {
            int hijriWidth = this.smallFont.stringWidth( this.hijriDate );
            g.setColor( COLOR_CRIMSON );
            g.drawString( this.hijriDate, leftBase + ( midX + ( this.valueColumnX - midX >> 2 >> 1 ) - leftBase >> 1 ) - ( hijriWidth >> 1 ), y, 0 );
          }
        y += this.smallLineHeight - 1;
        // tableTop marks the end of the date block; in modes 2 and up, the footer starts from
        // here.
        int tableTop = y + 2;
        y += 2;
        // The entry after the highlighted (current) prayer is the upcoming one and is drawn in
        // red; it wraps to 0 after Isha.
        int highlightIdx = this.prayerHighlightIndex + 1;
        if ( highlightIdx >= prayerTable.length )
          highlightIdx = 0;
        // The list starts below the countdown row in modes 1 and 2, or right under the rule when
        // that row has moved left. The date block stays on the left, so the two share the same
        // height.
        if ( this.layoutMode < 3 )
          y = this.scrollOffset + this.rowGap + this.smallLineHeight + this.normalLineHeight + 2;
        else
          y = this.scrollOffset + this.rowGap + this.smallLineHeight + 1;
        for (int i = 0; i < prayerTable.length; ++i )
          {
            int lineHeight;
            if ( i == this.prayerHighlightIndex )
              {
                g.setColor( COLOR_BLACK );
                g.setFont( this.normalFont );
                this.currentFont = this.normalFont;
                lineHeight = this.normalLineHeight - 1;
                // The current prayer uses the larger font, so its row starts one pixel higher.
                y--;
              }
            else if ( i == highlightIdx )
              {
                g.setColor( COLOR_RED );
                g.setFont( this.smallFont );
                this.currentFont = this.smallFont;
                lineHeight = this.smallLineHeight;
              }
            else
              {
                g.setColor( COLOR_GRAY );
                g.setFont( this.smallFont );
                this.currentFont = this.smallFont;
                lineHeight = this.smallLineHeight;
              }
            if ( !this.measuring )
              {
                // Names start a quarter of the way from midX to the value column; times are
                // right-aligned one pixel inside its edge, using the row's font.
                g.drawString( prayerTable[i][0], midX + ( this.valueColumnX - midX >> 2 ), y, 0 );
                if ( i == highlightIdx )
                  g.setColor( COLOR_RED );
                else if ( i == this.prayerHighlightIndex )
                  g.setColor( COLOR_BLUE );
                else
                  g.setColor( COLOR_DARK_GRAY );

                g.drawString( this.prayerTimes[i], this.valueColumnX + this.columnWidth - this.currentFont.stringWidth( this.prayerTimes[i] ) - 1, y, 0 );
              }
            y += lineHeight;
          }
        y++;
        // Bottom of the prayer list, used for the compass room check and for placing the footer.
        int listEndY = y;
        if ( !this.measuring )
          {
            g.setColor( 0xcccccc );
            // Vertical divider from the rule down to the end of the list.
            g.drawLine( midX + ( this.valueColumnX - midX >> 2 >> 1 ), this.scrollOffset + this.rowGap + this.smallLineHeight - 1, midX + ( this.valueColumnX - midX >> 2 >> 1 ), y - 1 );
            if ( this.layoutMode <= 3 )
              {
                // Room left for the compass below arcTop. If under 35 px, arcTop moves up to 86;
                // if still short, the compact picture set is used.
                int available = y - this.smallLineHeight - ( this.scrollOffset + this.arcTop );
                int qiblaDiameter = 25;
                // 35 pixels of room keep the normal pictures; the compass itself is drawn once 30
                // are free.
                if ( available < qiblaDiameter + 10 )
                  {
                    this.arcTop = 86;
                    available = y - this.smallLineHeight - ( this.scrollOffset + this.arcTop );
                    if ( available < qiblaDiameter + 10 )
                      {
                        this.compactLayout = true;
                        this.cachedPrayerIndex = -1;
                        // Forces the picture reload in compact size.
                        updateNextPrayer();
                      }
                  }
                // A 25-pixel circle, 13 pixels in from contentLeft and 17 below arcTop, with its
                // centre 12 pixels further on in each direction.
                int qiblaLeft = this.contentLeft + ( 25 - ( qiblaDiameter >> 1 ) );
                int qiblaTop = this.scrollOffset + this.arcTop + ( qiblaDiameter >> 1 ) + 5;
                int qiblaCenterX = qiblaLeft + ( qiblaDiameter >> 1 );
                int qiblaCenterY = qiblaTop + ( qiblaDiameter >> 1 );
                String qiblaAngleStr = Integer.toString( this.qiblaAngle );
                int qiblaStringWidth = this.smallFont.stringWidth( qiblaAngleStr );
                if ( available >= qiblaDiameter + 5 && !this.measuring )
                  {
                    g.setColor( COLOR_BLUE );
                    g.drawArc( qiblaLeft, qiblaTop, qiblaDiameter, qiblaDiameter, 0, 360 );
                    // A radius of 11 pixels in fixed point, so the needle ends just inside the
                    // circle.
                    long qiblaRadius = FixedMath.toFixed( ( qiblaDiameter >> 1 ) - 1 );
                    g.setColor( COLOR_BLACK );
                    // Screen y grows downwards. For bearing 90, qiblaY is 1 and qiblaX is 0, so
                    // the needle ends 11 pixels right of the centre.
                    g.drawLine( qiblaCenterX, qiblaCenterY, qiblaCenterX + (int) FixedMath.toInt( FixedMath.multiply( this.qiblaY, qiblaRadius ) ), qiblaCenterY + (int) FixedMath.toInt( FixedMath.multiply( this.qiblaX, qiblaRadius ) ) );
                    int qiblaEndX = qiblaCenterX + (int) FixedMath.toInt( FixedMath.multiply( this.qiblaY, qiblaRadius ) );
                    int qiblaEndY = qiblaCenterY + (int) FixedMath.toInt( FixedMath.multiply( this.qiblaX, qiblaRadius ) );
                    int qiblaDeltaX = qiblaEndX - qiblaCenterX;
                    int qiblaDeltaY = qiblaEndY - qiblaCenterY;
                    // arrow head: the needle vector rotated by a small angle to each side
                    g.drawLine( qiblaCenterX + (int) FixedMath.toInt( FixedMath.add( FixedMath.multiply( FixedMath.subtract( FixedMath.toFixed( 1L ), this.arrowHeadSpread ), FixedMath.toFixed( qiblaDeltaX ) ), FixedMath.multiply( this.arrowHeadSpread, FixedMath.toFixed( qiblaDeltaY ) ) ) ), qiblaCenterY + (int) FixedMath.toInt( FixedMath.subtract( FixedMath.multiply( FixedMath.subtract( FixedMath.toFixed( 1L ), this.arrowHeadSpread ), FixedMath.toFixed( qiblaDeltaY ) ), FixedMath.multiply( this.arrowHeadSpread, FixedMath.toFixed( qiblaDeltaX ) ) ) ), qiblaEndX, qiblaEndY );
                    // The second stroke mirrors the first across the needle. For a needle of (11,
                    // 0), the strokes start near (9.9, -1.1) and (9.9, 1.1) from the centre, and
                    // both end at the tip.
                    g.drawLine( qiblaCenterX + (int) FixedMath.toInt( FixedMath.subtract( FixedMath.multiply( FixedMath.subtract( FixedMath.toFixed( 1L ), this.arrowHeadSpread ), FixedMath.toFixed( qiblaDeltaX ) ), FixedMath.multiply( this.arrowHeadSpread, FixedMath.toFixed( qiblaDeltaY ) ) ) ), qiblaCenterY + (int) FixedMath.toInt( FixedMath.add( FixedMath.multiply( FixedMath.subtract( FixedMath.toFixed( 1L ), this.arrowHeadSpread ), FixedMath.toFixed( qiblaDeltaY ) ), FixedMath.multiply( this.arrowHeadSpread, FixedMath.toFixed( qiblaDeltaX ) ) ) ), qiblaEndX, qiblaEndY );
                    // The image's top-left corner is placed 5 pixels up and left of the centre.
                    g.drawImage( this.qiblaImage, qiblaCenterX - 5, qiblaCenterY - 5, Graphics.TOP | Graphics.LEFT );
                    // contentLeft cancels out, so the degree label is drawn only when its digits
                    // are narrower than leftMargin.
                    if ( qiblaStringWidth < this.contentLeft + leftMargin - this.contentLeft )
                      {
                        // The degree label goes below the circle unless the needle points down
                        // past it, in which case it is drawn inside.
                        if ( qiblaTop + qiblaDiameter + 1 > qiblaCenterY + (int) FixedMath.toInt( FixedMath.multiply( this.qiblaX, qiblaRadius ) ) )
                          {
                            g.setFont( this.smallFont );
                            g.drawString( qiblaAngleStr + "\u00b0", qiblaLeft + ( qiblaDiameter >> 1 ) - ( qiblaStringWidth >> 1 ), qiblaTop + qiblaDiameter + 1, 0 );
                          }
                        else
                          {
                            g.setFont( this.smallFont );
                            g.drawString( qiblaAngleStr + "\u00b0", qiblaLeft + ( qiblaDiameter >> 1 ) - ( qiblaStringWidth >> 1 ), qiblaTop + ( qiblaDiameter >> 1 ) - ( this.smallLineHeight >> 1 ), 0 );
                          }
                      }
                    g.setColor( COLOR_BLACK );
                    // cos(-90) = 0 and sin(-90) = -1 put "N" at the top of the circle.
                    g.drawString( "N", qiblaCenterX + (int) FixedMath.toInt( FixedMath.multiply( FixedMath.cos( LongMath.toRadians( -90L ) ), qiblaRadius ) ) - this.compassLabelOffset, qiblaCenterY + (int) FixedMath.toInt( FixedMath.multiply( FixedMath.sin( LongMath.toRadians( -90L ) ), qiblaRadius ) ) - ( this.smallLineHeight >> 1 ), 0 );
                  }
              }
          }
        g.setColor( COLOR_LIGHT_BLUE );
        g.setFont( this.smallFont );
        boolean footerDrawn = false;
        // The method and timezone footer goes under the list only when it fits on screen and the
        // width is at least 180.
        if ( this.layoutMode < 4 && !this.measuring && this.screenWidth >= 180 && this.layoutMode < 4 && listEndY + this.smallLineHeight < this.screenHeight + this.scrollOffset && listEndY < this.screenHeight )
          {
            // Method name at the names column and timezone right-aligned, both on the line just
            // below the list.
            g.drawString( this.calcMethodNames[this.calcMethod - 1], midX + ( this.valueColumnX - midX >> 2 ), listEndY, 0 );
            g.drawString( this.timezoneLabel, this.valueColumnX + this.columnWidth - this.smallFont.stringWidth( this.timezoneLabel ) - 1, listEndY, 0 );
            footerDrawn = true;
          }

        if ( this.layoutMode < 5 && !this.measuring )
          {
            boolean footerCompact = false;
            // Modes 2 and up restart the footer at tableTop, on the left below the date block.
            if ( this.layoutMode >= 2 )
              y = tableTop;
            int preferredY = y;
            // Kept at least one small line above the bottom edge.
            if ( preferredY + this.smallLineHeight > this.screenHeight )
              preferredY = this.screenHeight - this.smallLineHeight;
            if ( preferredY >= tableTop )
              {
                // Method and timezone are drawn here only when the list footer was not drawn and
                // two lines still fit.
                if ( this.layoutMode < 4 && !footerDrawn && preferredY + ( this.smallLineHeight << 1 ) - 2 < this.screenHeight )
                  {
                    g.drawString( this.calcMethodNames[this.calcMethod - 1], this.contentLeft + 1 + leftMargin, preferredY, 0 );
                    g.drawString( this.timezoneLabel, midX - this.smallFont.stringWidth( this.coordinatesLabel ) - 1, preferredY, 0 );
                    preferredY += this.smallLineHeight - 1;
                  }
                // When the footer went under the list, the city line goes to the list's end too.
                if ( footerDrawn )
                  preferredY = listEndY;
                // The full "city, country" is drawn only if it and the coordinates both fit left
                // of midX. Otherwise only the city is drawn, and the coordinates are kept only if
                // they still fit beside it.
                if ( this.contentLeft + leftMargin + this.smallFont.stringWidth( this.cityName + ", " + this.countryName + "  " ) + this.smallFont.stringWidth( this.coordinatesLabel ) < midX )
                  g.drawString( this.cityName + ", " + this.countryName, this.contentLeft + 1 + leftMargin, preferredY, 0 );
                else
                  {
                    footerCompact = true;
                    g.drawString( this.cityName, this.contentLeft + 1 + leftMargin, preferredY, 0 );
                  }
                if ( footerCompact )
                  {
                    if ( this.contentLeft + leftMargin + this.smallFont.stringWidth( this.cityName + "  " ) + this.smallFont.stringWidth( this.coordinatesLabel ) < midX )
                      g.drawString( this.coordinatesLabel, midX - this.smallFont.stringWidth( this.coordinatesLabel ) - 1, preferredY, 0 );
                  }
                else
                  g.drawString( this.coordinatesLabel, midX - this.smallFont.stringWidth( this.coordinatesLabel ) - 1, preferredY, 0 );
              }
          }
        // Only while measuring. The first pass picks the highest layoutMode that fits: each step
        // drops one row, and at 5 the city line is hidden too.
        if ( y > this.screenHeight && this.measuring )
          {
            // Height without the top offset, reduced as each mode drops a row. Mode 2 drops a
            // small line when arcTop plus two small lines lies above the bottom, mode 3 drops the
            // countdown row, and modes 4 and 5 drop one small line each.
            int layoutY = y - this.scrollOffset;
            this.scrollOffset = 0;
            this.savedScrollOffset = 0;
            if ( layoutY > this.screenHeight )
              {
                this.layoutMode = 2;
                if ( this.scrollOffset + this.arcTop + this.smallLineHeight * 2 < this.screenHeight )
                  layoutY -= this.smallLineHeight - 1;
              }
            if ( layoutY > this.screenHeight )
              {
                this.layoutMode = 3;
                layoutY -= this.normalLineHeight - 1;
              }
            if ( layoutY > this.screenHeight )
              {
                this.layoutMode = 4;
                layoutY -= this.smallLineHeight - 1;
              }
            if ( layoutY > this.screenHeight )
              {
                this.layoutMode = 5;
                layoutY -= this.smallLineHeight - 1;
              }
          }
        // Layout 1 fits fully, so a quarter of the free height is used as the top offset.
        if ( this.layoutMode == 1 && this.measuring )
          {
            // For example, height 220 with the content ending at 180 gives an offset of 10.
            this.scrollOffset = ( this.screenHeight - y ) >> 2;
            this.savedScrollOffset = this.scrollOffset;
          }
        // Cleared after the first pass, so every later call draws.
        this.measuring = false;
      }
    catch (Exception ex)
      {
        ex.printStackTrace();
      }
  }

  /**
   * Single-column layout for narrow screens. The first pass measures and may switch to the 52/20
   * compact sizes.
   */
  private void drawNarrowLayout(Graphics g)
  {
    if ( !this.measuring )
      {
        g.setColor( 0xffffff );
        g.fillRect( this.contentLeft, 0, this.valueColumnX + this.columnWidth - this.contentLeft, this.screenHeight );
      }
    // The first row sits rowGap below the top offset, with the grey rule under it.
    int y = this.scrollOffset + this.rowGap;
    int leftBase = this.contentLeft + leftMargin;
    if ( !this.measuring )
      {
        g.setColor( 0xcccccc );
        g.drawLine( this.contentLeft + leftMargin, y + this.smallLineHeight - 1, this.valueColumnX + this.columnWidth, this.scrollOffset + this.rowGap + this.smallLineHeight - 1 );
      }
    y += this.smallLineHeight - 1;
    if ( !this.measuring )
      {
        g.setColor( COLOR_RED );
        g.setFont( this.boldSmallFont );
        // Right-aligned to the column edge when starting at valueColumnX would run past the
        // content.
        g.drawString( this.nextPrayerLabel, this.boldSmallFont.stringWidth( this.nextPrayerLabel ) + this.valueColumnX > this.contentLeft + this.contentRight ? this.valueColumnX + this.columnWidth - this.boldSmallFont.stringWidth( this.nextPrayerLabel ) : this.valueColumnX + 1, y - this.boldSmallLineHeight, 0 );
      }
    y += 2;
    int bs2 = this.boldSmallFont.stringWidth( this.clockText );
    this.countdownText = formatTimeLeft( -1 );
    int leftStringBaseline = this.normalFont.stringWidth( this.countdownText );

    boolean showInlineCountdown = true;
    // Without room for the "Left" label the countdown gets a "+" prefix and the label is skipped.
    if ( !this.measuring && leftBase + 1 + bs2 + 6 + leftStringBaseline + this.smallFont.stringWidth( this.leftLabel ) > this.valueColumnX + this.columnWidth - this.contentLeft )
      {
        this.countdownText = "+" + this.countdownText;
        leftStringBaseline = this.normalFont.stringWidth( this.countdownText );
        showInlineCountdown = false;
      }
    // Modes 1 to 3 draw the clock, label and countdown row. Modes 4 and 5 draw only the clock on
    // the rule line, and not at all on tier 1.
    if ( this.layoutMode < 4 )
      {
        if ( !this.measuring )
          {
            g.setColor( COLOR_BLUE );
            g.setFont( this.boldSmallFont );
            g.drawString( this.clockText, leftBase + 1, y + this.normalLineHeight - this.boldSmallLineHeight, 0 );
            g.setFont( this.smallFont );
            // Tier 1 never draws the label.
            if ( this.layoutTier != 1 )
              {
                if ( showInlineCountdown )
                  {
                    g.setColor( COLOR_OLIVE );
                    g.drawString( this.leftLabel, leftBase + 1 + bs2 + ( this.valueColumnX + this.columnWidth - leftStringBaseline - 1 - ( leftBase + 1 + bs2 ) >> 1 ) - ( this.smallFont.stringWidth( this.leftLabel ) >> 1 ), y + this.normalLineHeight - this.smallLineHeight, 0 );
                  }
              }
            g.setColor( COLOR_DARK_BLUE );
            g.setFont( this.normalFont );
            // The countdown is right-aligned one pixel inside the value column's edge.
            g.drawString( this.countdownText, this.valueColumnX + this.columnWidth - leftStringBaseline - 1, y, 0 );
          }
        y += this.normalLineHeight - 1;
      }
    else if ( !this.measuring )
      {
        if ( this.layoutTier != 1 )
          {
            g.setColor( COLOR_BLUE );
            g.setFont( this.boldSmallFont );
            g.drawString( this.clockText, leftBase + 1, this.scrollOffset + this.rowGap, 0 );
          }
      }
    if ( this.measuring )
      {
        // Use the numeric date if the long form plus the margin does not fit.
        if ( leftMargin + this.smallFont.stringWidth( formatDate( 1 ) ) + 2 >= this.screenWidth )
          this.dateFormatMode = 0;

        try
          {
            // A time too wide beside its name is drawn in the small font, pushed down to line up.
            if ( 52 + this.normalFont.stringWidth( this.prayerTimes[this.prayerHighlightIndex] ) + this.normalFont.stringWidth( prayerTable[this.prayerHighlightIndex][0] ) + 4 >= this.screenWidth )
              this.labelOverflow = true;
          }
        catch (Exception ex)
          {
            // An exception here, such as one from a null time string, also switches that time to
            // the small font.
            this.labelOverflow = true;
            ex.printStackTrace();
          }
      }
    g.setColor( COLOR_GREEN );
    g.setFont( this.smallFont );
    // Mode 1 draws the date, Hijri month and Hijri date. Mode 2 skips the Gregorian date, and
    // modes 3 and up skip the whole block.
    if ( this.layoutMode < 3 )
      {
        if ( this.layoutMode < 2 )
          {
            this.dateText = formatDate( this.dateFormatMode );
            if ( !this.measuring )
              g.drawString( this.dateText, leftBase + ( this.valueColumnX + this.columnWidth - ( leftBase + 1 ) >> 1 ) - ( this.smallFont.stringWidth( this.dateText ) >> 1 ), y, 0 );
            y += this.smallLineHeight - 1;
          }
        if ( this.layoutMode < 3 )
          {
            int monthWidth = this.smallFont.stringWidth( this.hijriMonthName );
            // When the month name is wider than the space right of leftBase, its line is skipped
            // and takes no height.
            if ( monthWidth < this.valueColumnX + this.columnWidth - ( leftBase + 1 ) )
              {
                if ( !this.measuring )
                  g.drawString( this.hijriMonthName, leftBase + ( this.valueColumnX + this.columnWidth - ( leftBase + 1 ) >> 1 ) - ( monthWidth >> 1 ), y, 0 );
                y += this.smallLineHeight - 1;
              }
            int hijriWidth = this.smallFont.stringWidth( this.hijriDate );
            if ( !this.measuring )
              {
                g.setColor( COLOR_CRIMSON );
                g.drawString( this.hijriDate, leftBase + ( this.valueColumnX + this.columnWidth - ( leftBase + 1 ) >> 1 ) - ( hijriWidth >> 1 ), y, 0 );
              }
            y += this.smallLineHeight - 1;
          }
        y += 2;
      }
    // The upcoming row after the highlighted one, wrapping after Isha.
    int highlightIdx = this.prayerHighlightIndex + 1;
    if ( highlightIdx >= prayerTable.length )
      highlightIdx = 0;
    for (int i = 0; i < prayerTable.length; ++i )
      {
        int lineHeight;
        if ( i == this.prayerHighlightIndex )
          {
            g.setColor( COLOR_BLACK );
            g.setFont( this.normalFont );
            this.currentFont = this.normalFont;
            lineHeight = this.normalLineHeight - 1;
            y--;
          }
        else if ( i == highlightIdx )
          {
            g.setColor( COLOR_RED );
            g.setFont( this.smallFont );
            this.currentFont = this.smallFont;
            lineHeight = this.smallLineHeight;
          }
        else
          {
            g.setColor( COLOR_GRAY );
            g.setFont( this.smallFont );
            this.currentFont = this.smallFont;
            lineHeight = this.smallLineHeight;
          }
        if ( !this.measuring )
          g.drawString( prayerTable[i][0], leftBase + 1, y, 0 );
        if ( i == highlightIdx )
          {
            g.setColor( COLOR_RED );
          }
        else if ( i == this.prayerHighlightIndex )
          {
            g.setColor( COLOR_BLUE );
            // The time moves down by the difference in line heights minus one, so the small digits
            // sit lower in the bold row. y keeps that shift for the rows that follow.
            if ( this.labelOverflow )
              {
                this.currentFont = this.smallFont;
                g.setFont( this.smallFont );
                y += this.normalLineHeight - this.smallLineHeight - 1;
              }
          }
        else
          g.setColor( COLOR_DARK_GRAY );
        if ( !this.measuring )
          g.drawString( this.prayerTimes[i], this.valueColumnX + this.columnWidth - this.currentFont.stringWidth( this.prayerTimes[i] ) - 1, y, 0 );
        // Rows overlap by two pixels.
        y += lineHeight - 2;
      }
    y += 2;
    g.setColor( COLOR_LIGHT_BLUE );
    g.setFont( this.smallFont );
    int footerSpacing = 0;
    // The method and timezone line appears in mode 1 only; footerSpacing records its y for the
    // compass room test.
    if ( this.layoutMode < 2 )
      {
        if ( !this.measuring )
          {
            footerSpacing = y;
            g.drawString( this.calcMethodNames[this.calcMethod - 1], this.contentLeft + 1, y, 0 );
            // The timezone is added only when both texts fit inside contentRight less 4.
            if ( this.contentLeft + 1 + this.smallFont.stringWidth( this.calcMethodNames[this.calcMethod - 1] ) + this.smallFont.stringWidth( this.timezoneLabel ) < this.contentRight - 4 )
              g.drawString( this.timezoneLabel, this.valueColumnX + this.columnWidth - this.smallFont.stringWidth( this.timezoneLabel ) - 1, y, 0 );
          }
        y += this.smallLineHeight - 1;
      }
    // City line in modes 1 to 4.
    if ( this.layoutMode < 5 )
      {
        if ( !this.measuring )
          {
            boolean preferMultiLine = false;
            int cityY = y;
            // Always true; the city line is always drawn at y.
            if ( cityY >= y )
              {
                // "-" marks a city without a country name.
                if ( !"-".equals( this.countryName ) )
                  {
                    // "city, country" and the coordinates share one line when they fit inside the
                    // value column's edge less 2. Otherwise only the city is drawn, and the
                    // coordinates only if they fit beside it.
                    if ( this.contentLeft + 1 + this.smallFont.stringWidth( this.cityName + ", " + this.countryName + " " ) + this.smallFont.stringWidth( this.coordinatesLabel ) < this.valueColumnX + this.columnWidth - 2 )
                      g.drawString( this.cityName + ", " + this.countryName, this.contentLeft + 1, cityY, 0 );
                    else
                      {
                        preferMultiLine = true;
                        g.drawString( this.cityName, this.contentLeft + 1, cityY, 0 );
                      }
                  }
                else
                  {
                    preferMultiLine = true;
                    g.drawString( this.cityName, this.contentLeft + 1, cityY, 0 );
                  }
                if ( !preferMultiLine )
                  g.drawString( this.coordinatesLabel, this.valueColumnX + this.columnWidth - this.smallFont.stringWidth( this.coordinatesLabel ) - 1, cityY, 0 );
                else if ( this.contentLeft + 1 + this.smallFont.stringWidth( this.cityName ) + this.smallFont.stringWidth( this.coordinatesLabel ) < this.valueColumnX + this.columnWidth - 2 )
                  g.drawString( this.coordinatesLabel, this.valueColumnX + this.columnWidth - this.smallFont.stringWidth( this.coordinatesLabel ) - 1, cityY, 0 );
              }
          }
        y += this.smallLineHeight - 1;
      }
    // layoutMode is only ever set to 1 through 5 here, so the compass block runs on every pass.
    if ( this.layoutMode <= 5 )
      {
        // With no method line drawn, the room is measured to the top of the last small line.
        if ( footerSpacing == 0 )
          footerSpacing = y - this.smallLineHeight;
        // Space between the compass top and the footer.
        int available = footerSpacing - ( this.scrollOffset + this.arcTop );
        int qiblaDiameter = 25;
        // Short of 35 pixels, arcTop rises to 86, and the compact pictures are chosen here when
        // that raised position does give enough room.
        if ( available < qiblaDiameter + 10 )
          {
            this.arcTop = 86;
            available = footerSpacing - ( this.scrollOffset + this.arcTop );
            if ( available >= qiblaDiameter + 10 )
              {
                this.compactLayout = true;
                this.cachedPrayerIndex = -1;
                updateNextPrayer();
              }
          }
        int qiblaLeft = this.contentLeft + ( 25 - ( qiblaDiameter >> 1 ) );

        // Here the circle starts one pixel below arcTop.
        int qiblaTop = this.scrollOffset + this.arcTop + 1;
        int qiblaCenterX = qiblaLeft + ( qiblaDiameter >> 1 );
        int qiblaCenterY = qiblaTop + ( qiblaDiameter >> 1 );
        String qiblaAngleStr = Integer.toString( this.qiblaAngle );
        int qiblaStringWidth = this.smallFont.stringWidth( qiblaAngleStr );
        // The compass is drawn only with 35 pixels of room.
        if ( available >= qiblaDiameter + 10 && !this.measuring )
          {
            g.setColor( COLOR_BLUE );
            g.drawArc( qiblaLeft, qiblaTop, qiblaDiameter, qiblaDiameter, 0, 360 );
            long qiblaRadius = FixedMath.toFixed( ( qiblaDiameter >> 1 ) - 1 );
            g.setColor( COLOR_BLACK );
            g.drawLine( qiblaCenterX, qiblaCenterY, qiblaCenterX + (int) FixedMath.toInt( FixedMath.multiply( this.qiblaY, qiblaRadius ) ), qiblaCenterY + (int) FixedMath.toInt( FixedMath.multiply( this.qiblaX, qiblaRadius ) ) );
            int qiblaEndX = qiblaCenterX + (int) FixedMath.toInt( FixedMath.multiply( this.qiblaY, qiblaRadius ) );
            int qiblaEndY = qiblaCenterY + (int) FixedMath.toInt( FixedMath.multiply( this.qiblaX, qiblaRadius ) );
            int qiblaDeltaX = qiblaEndX - qiblaCenterX;
            int qiblaDeltaY = qiblaEndY - qiblaCenterY;
            // arrow head: the needle vector rotated by a small angle to each side
            g.drawLine( qiblaCenterX + (int) FixedMath.toInt( FixedMath.add( FixedMath.multiply( FixedMath.subtract( FixedMath.toFixed( 1L ), this.arrowHeadSpread ), FixedMath.toFixed( qiblaDeltaX ) ), FixedMath.multiply( this.arrowHeadSpread, FixedMath.toFixed( qiblaDeltaY ) ) ) ), qiblaCenterY + (int) FixedMath.toInt( FixedMath.subtract( FixedMath.multiply( FixedMath.subtract( FixedMath.toFixed( 1L ), this.arrowHeadSpread ), FixedMath.toFixed( qiblaDeltaY ) ), FixedMath.multiply( this.arrowHeadSpread, FixedMath.toFixed( qiblaDeltaX ) ) ) ), qiblaEndX, qiblaEndY );
            g.drawLine( qiblaCenterX + (int) FixedMath.toInt( FixedMath.subtract( FixedMath.multiply( FixedMath.subtract( FixedMath.toFixed( 1L ), this.arrowHeadSpread ), FixedMath.toFixed( qiblaDeltaX ) ), FixedMath.multiply( this.arrowHeadSpread, FixedMath.toFixed( qiblaDeltaY ) ) ) ), qiblaCenterY + (int) FixedMath.toInt( FixedMath.add( FixedMath.multiply( FixedMath.subtract( FixedMath.toFixed( 1L ), this.arrowHeadSpread ), FixedMath.toFixed( qiblaDeltaY ) ), FixedMath.multiply( this.arrowHeadSpread, FixedMath.toFixed( qiblaDeltaX ) ) ) ), qiblaEndX, qiblaEndY );
            g.drawImage( this.qiblaImage, qiblaCenterX - 5, qiblaCenterY - 5, Graphics.TOP | Graphics.LEFT );
            // As in the wide layout, the degree label needs digits narrower than leftMargin, and
            // it goes inside the circle when the needle points below it.
            if ( qiblaStringWidth < this.contentLeft + leftMargin - this.contentLeft )
              {
                if ( qiblaTop + qiblaDiameter + 1 > qiblaCenterY + (int) FixedMath.toInt( FixedMath.multiply( this.qiblaX, qiblaRadius ) ) )
                  {
                    g.setFont( this.smallFont );
                    g.drawString( qiblaAngleStr + "\u00b0", qiblaLeft + ( qiblaDiameter >> 1 ) - ( qiblaStringWidth >> 1 ), qiblaTop + qiblaDiameter + 1, 0 );
                  }
                else
                  {
                    g.setFont( this.smallFont );
                    g.drawString( qiblaAngleStr + "\u00b0", qiblaLeft + ( qiblaDiameter >> 1 ) - ( qiblaStringWidth >> 1 ), qiblaTop + ( qiblaDiameter >> 1 ) - ( this.smallLineHeight >> 1 ), 0 );
                  }

              }
            g.setColor( COLOR_BLACK );
            g.drawString( "N", qiblaCenterX + (int) FixedMath.toInt( FixedMath.multiply( FixedMath.cos( LongMath.toRadians( -90L ) ), qiblaRadius ) ) - this.compassLabelOffset, qiblaCenterY + (int) FixedMath.toInt( FixedMath.multiply( FixedMath.sin( LongMath.toRadians( -90L ) ), qiblaRadius ) ) - ( this.smallLineHeight >> 1 ), 0 );
          }
      }
    // Only while measuring: each step below cuts the height that the next step would otherwise
    // need, until the content fits.
    if ( y > this.screenHeight && this.measuring )
      {
        y -= this.scrollOffset;
        this.scrollOffset = 0;
        this.savedScrollOffset = 0;
        if ( y > this.screenHeight )
          {
            // Switch to the compact column (52 wide, 20 gap) and the "-txt2" images. valueColumnX
            // moves right by the width saved.
            y -= this.rowGap - this.compactRowGap;
            // At width 176 on tier 2, valueColumnX moves from 98 to 124, so the 52-wide column
            // still ends at 176, and y shrinks by the 10 pixels of the smaller gap.
            this.valueColumnX += this.columnWidth - this.compactColumnWidth;
            this.rowGap = this.compactRowGap;
            this.columnWidth = this.compactColumnWidth;
            this.useLargeText = true;
            this.cachedPrayerIndex = -1;
            updateNextPrayer();
          }
        if ( y > this.screenHeight )
          {
            // Mode 2 drops two small lines: the Gregorian date and the method line.
            this.layoutMode = 2;
            y = y - ( this.smallLineHeight - 1 ) - ( this.smallLineHeight - 1 );
          }
        if ( y > this.screenHeight )
          {
            // Mode 3 also drops the Hijri month and date lines and the 2-pixel gap after them.
            this.layoutMode = 3;
            y = y - ( this.smallLineHeight - 1 ) - ( this.smallLineHeight - 1 );
            y -= 2;
          }
        if ( y > this.screenHeight )
          {
            // Mode 4 drops the countdown row.
            this.layoutMode = 4;
            y -= this.normalLineHeight - 1;
          }
        if ( y > this.screenHeight )
          {
            // Mode 5 drops the city line.
            this.layoutMode = 5;
            y -= this.smallLineHeight - 1;
          }
      }
    if ( this.layoutMode == 1 && this.measuring )
      {
        // Same quarter-of-spare-height offset as the wide layout.
        this.scrollOffset = ( this.screenHeight - y ) >> 2;
        this.savedScrollOffset = this.scrollOffset;
      }
    if ( !this.measuring )
      {
        // Here the pictures are drawn after the text, so where they overlap they cover it.
        g.drawImage( this.prayerPicture, this.contentLeft, this.scrollOffset, Graphics.TOP | Graphics.LEFT );
        g.drawImage( this.textImage, this.valueColumnX, this.savedScrollOffset, Graphics.TOP | Graphics.LEFT );
      }

    this.measuring = false;
  }

  /**
   * The first key leaves the splash and installs the menu. While the city question is pending,
   * every key, that first one included, opens the prompt and returns before the game-action
   * switch.
   */
  public final void keyPressed(int keyCode)
  {
    if ( splashVisible )
      {
        // The first key leaves the splash and installs the full menu. The same list is in
        // restoreCommands and showMainScreen.
        removeCommand( this.midlet.startCommand );
        addCommand( this.midlet.qiblaCommand );
        addCommand( this.midlet.infoCommand );
        addCommand( this.midlet.settingsCommand );
        addCommand( this.midlet.loadCityCommand );
        addCommand( this.midlet.saveCityCommand );
        addCommand( this.midlet.customCitiesCommand );
        addCommand( this.midlet.prayerCalendarCommand );
        addCommand( this.midlet.dateConverterCommand );
        addCommand( this.midlet.islamicEventsCommand );
        addCommand( this.midlet.aboutCommand );
        addCommand( this.midlet.minimizeCommand );
        // Cleared with repaintPending set, so paint draws the layout and alerts may be pushed.
        splashVisible = false;
        repaintPending = true;
        repaint();
      }
    // Until the city question is answered, every key reopens it.
    if ( this.needsCitySetup )
      {
        // A new form is built on each press, and commandAction answers its commands.
        Form cityPromptForm = new Form( "Set a home city" );
        cityPromptForm.append( "Would you like to select a city, as you're using Prayer Times for the first time?" );
        cityPromptForm.addCommand( this.cityYesCommand );
        cityPromptForm.addCommand( this.cityNoCommand );
        cityPromptForm.setCommandListener( this );
        this.display.setCurrent( cityPromptForm );
        return;
      }
    switch (getGameAction( keyCode ))
      {
        case Canvas.UP:
          break;
        case Canvas.LEFT:
          break;
        case Canvas.RIGHT:
          break;
        case Canvas.DOWN:
          break;
        case Canvas.FIRE:
        case Canvas.KEY_POUND:
        case Canvas.KEY_STAR:
          break;
        case Canvas.GAME_B:
          break;
      }
  }

  /**
   * Held UP and DOWN keys repeat as fresh presses through keyPressed; other repeats are ignored.
   */
  public final void keyRepeated(int keyCode)
  {
    int gameCode = getGameAction( keyCode );
    if ( gameCode == Canvas.UP )
      keyPressed( keyCode );
    else if ( gameCode == Canvas.DOWN )
      keyPressed( keyCode );
  }

  /**
   * Reads the device clock, adds minuteOffset with hour wrap-around, and builds clockText in 12-
   * or 24-hour form. It then stores today's year, month and day from the same calendar. The date
   * is not shifted, so an offset that crosses midnight wraps the hour while the date stays the
   * same.
   */
  private final void updateClock()
  {
    // Replaces the shared calendar, so formatDate and ClockTask see the latest instance.
    this.calendar = Calendar.getInstance();
    StringBuffer sb = new StringBuffer();
    this.currentHour = this.calendar.get( Calendar.HOUR_OF_DAY );
    this.currentMinute = this.calendar.get( Calendar.MINUTE );
    // The offset can be negative or larger than an hour. For example, minute 50 with offset 25
    // gives 75, which becomes hour + 1 and minute 15.
    this.currentMinute += this.minuteOffset;
    if ( this.currentMinute > 60 )
      {
        // Whole hours move out of the minute count, so 130 minutes adds 2 hours and leaves 10.
        this.currentHour += this.currentMinute / 60;
        this.currentMinute -=  ( this.currentMinute / 60 ) * 60;
      }
    // Wraps past midnight, so hour 24 becomes 0.
    if ( this.currentHour >= 24 )
      this.currentHour -= 24;
    // 60 itself is not caught by the "> 60" test above, so it rolls over here, and the hour is
    // wrapped again.
    if ( this.currentMinute == 60 )
      {
        this.currentHour++;
        this.currentMinute = 0;
        if ( this.currentHour >= 24 )
          this.currentHour -= 24;
      }
    // Recomputes from the raw minute. With raw 5 and offset -15: minute 5, hour + 0, minute -= 15
    // gives -10, then borrow gives hour - 1 and minute 50. With raw 10 and offset -70: hour - 1
    // (Java truncates -70/60 to -1), minute 10 - (70 - 60) = 0.
    if ( this.currentMinute < 0 )
      {
        // Undo the offset added above so the raw clock minute is back.
        this.currentMinute -= this.minuteOffset;
        this.currentHour += this.minuteOffset / 60;
        this.currentMinute -=  ( -1 * this.minuteOffset ) + ( this.minuteOffset / 60 ) * 60;
        if ( this.currentMinute < 0 )
          {
            this.currentHour--;
            this.currentMinute += 60;
          }
        if ( this.currentHour < 0 )
          this.currentHour += 24;
      }
    int displayHour = this.currentHour;
    if ( !this.use24HourClock )
      {
        this.ampmSuffix = "am";
        // 12-hour display: 13..23 become 1..11pm, 0 becomes 12am and 12 is 12pm.
        if ( displayHour > 12 )
          {
            displayHour -= 12;
            this.ampmSuffix = "pm";
          }
        else if ( displayHour <= 0 )
          displayHour += 12;
        else if ( displayHour == 12 )
          this.ampmSuffix = "pm";
      }
    else
      this.ampmSuffix = "";
    // For example, 21:05 shows as "9:05pm", or as "21:05" on the 24-hour clock.
    sb.append( displayHour );
    sb.append( ":" );
    if ( this.currentMinute < 10 )
      sb.append( "0" );
    sb.append( this.currentMinute );
    sb.append( this.ampmSuffix );
    // Calendar.MONTH is zero-based, hence the +1.
    this.currentYear = this.calendar.get( Calendar.YEAR );
    this.currentMonth = this.calendar.get( Calendar.MONTH ) + 1;
    this.currentDay = this.calendar.get( Calendar.DAY_OF_MONTH );
    this.clockText = sb.toString();
  }

  /**
   * Compares the current time in fixed-point hours with the six prayer times to find the last
   * prayer reached, which becomes prayerHighlightIndex, and the next one. It starts the alert for
   * a prayer whose minute has just arrived, tears down an alert once its minute has passed, and
   * reloads the next prayer's images when that prayer changes. It reads currentHour and
   * currentMinute, so updateClock must have run first; ClockTask calls it each new minute, and
   * refreshPrayerTimes and the layouts call it too.
   */
  public final void updateNextPrayer()
  {
    try
      {
        // For example, 13:30 becomes 13 + 30/60 = 13.5.
        long currentMinuteOfDay = FixedMath.add( FixedMath.toFixed( this.currentHour ), FixedMath.divide( FixedMath.toFixed( this.currentMinute ), FixedMath.toFixed( 60L ) ) );
        int previousIdx = -1;
        int nextIdx = -1;
        // prayerMinutes hold fixed-point hours of the day, so equality means the same hour and
        // minute. previousIdx ends as the last prayer already reached and nextIdx as the
        // highest-index prayer still ahead.
        for (int i = 0; i < 6; ++i )
          {
            // Only an exact minute match starts an alert, and only for a prayer with a nonzero
            // mode that has not yet alerted today.
            if ( this.prayerMinutes[i] == currentMinuteOfDay && !this.prayerNotified[i] && this.alertModes[i] != 0 )
              {
                this.activePrayerIndex = i;
                this.alertTriggerTime = currentMinuteOfDay;
              }
            if ( currentMinuteOfDay >= this.prayerMinutes[i] )
              previousIdx = i;
            if ( this.prayerMinutes[i] > currentMinuteOfDay )
              nextIdx = i;
          }
        // Before Fajr nothing has passed. nextIdx is then the last prayer (Isha), so the "next"
        // prayer computed below wraps to Fajr. With no times at all it falls back to 0.
        if ( previousIdx == -1 && nextIdx != -1 )
          previousIdx = nextIdx;
        else if ( previousIdx == -1 )
          previousIdx = 0;
        if ( this.activePrayerIndex != -1 && this.alertModes[this.activePrayerIndex] != 0 )
          this.promptShown = true;
        // The body does not depend on i; once a teardown clears activePrayerIndex, the remaining
        // passes find nothing to do.
        for (int i = 0; i < 6; ++i )
          {
            // Tears down an alert once the clock has moved past its minute. Mode 2 alerts stay up
            // while their screen still exists.
            if ( this.activePrayerIndex != -1 &&
                 currentMinuteOfDay > this.alertTriggerTime && layoutReady &&
                 ( this.alertModes[this.activePrayerIndex] != 2 || this.alertScreen == null ) )
              {
                dismissAlert();
                this.prayerNotified[this.activePrayerIndex] = false;
                this.activePrayerIndex = -1;
                this.promptShown = false;
                // Returns to this canvas only once the main layout has been shown.
                if ( repaintPending )
                  {
                    this.display.setCurrent( this );
                  }
              }
            // This second teardown runs only when beepMode is 1, and clears alerts whose mode
            // is not 2 even if their screen is showing.
            if ( this.beepMode == 1 &&
                 currentMinuteOfDay > this.alertTriggerTime && layoutReady && this.activePrayerIndex != -1 &&
                 this.alertModes[this.activePrayerIndex] != 2 && this.alertScreen != null )
              {
                dismissAlert();
                this.prayerNotified[this.activePrayerIndex] = false;
                this.promptShown = false;
                if ( repaintPending &&
                     this.alertModes[this.activePrayerIndex] != 0 )
                  {
                    this.activePrayerIndex = -1;
                    this.display.setCurrent( this );
                  }
                this.activePrayerIndex = -1;
              }
          }
        // nextIdx can still be -1 after the last prayer of the day. The resulting index error is
        // swallowed.
        if ( this.activePrayerIndex != -1 && layoutReady )
          try
            {
              this.prayerNotified[nextIdx] = false;
            }
          catch (Exception ex)
            {
            }
        // An alert fires only once per prayer per day; prayerNotified blocks repeats until
        // clearNotifications runs on a day change.
        if ( this.activePrayerIndex != -1 && layoutReady &&
             !this.prayerNotified[this.activePrayerIndex] && this.alertModes[this.activePrayerIndex] != 0 )
          {
            this.prayerNotified[this.activePrayerIndex] = true;
            this.promptShown = true;
            // The alert screen is only pushed once the main screen has been shown, or when
            // alarmPending forces it.
            if ( ( !splashVisible && repaintPending ) || this.alarmPending )
              {
                splashVisible = false;
                repaintPending = true;
                // The alert screen is built for the active prayer and shown in place of this
                // canvas; dismissAlert later closes it.
                this.alertScreen = new AthanVolumeCanvas( this, false, null, this.activePrayerIndex );
                this.display.setCurrent( this.alertScreen );
              }
          }
        // The prayer after the last one reached, wrapping from Isha (5) to Fajr (0).
        int nextPrayerIndex = previousIdx + 1;
        if ( nextPrayerIndex >= this.prayerTimes.length )
          nextPrayerIndex = 0;
        // The label is "@ " followed by the time string of the prayer after the last one reached.
        this.nextPrayerLabel = "@ " + this.prayerTimes[nextPrayerIndex];
        // Images are reloaded only when the next prayer changes. Setting cachedPrayerIndex to -1
        // elsewhere forces a reload after a size switch.
        if ( this.cachedPrayerIndex != nextPrayerIndex )
          {
            // The index is cached before loading, so a failing image load is not retried until the
            // next prayer changes or the cache is reset. With Asr next and compactLayout set, the
            // picture loaded is "/images/asr-pic_small.png".
            this.cachedPrayerIndex = nextPrayerIndex;
            try
              {
                // compactLayout picks the small picture set and useLargeText the "-txt2" set. Both
                // are named after the second column of prayerTable.
                if ( this.compactLayout )
                  this.prayerPicture = Image.createImage( "/images/" + prayerTable[nextPrayerIndex][1] + "-pic_small.png" );
                else
                  this.prayerPicture = Image.createImage( "/images/" + prayerTable[nextPrayerIndex][1] + "-pic.png" );
                if ( this.useLargeText )
                  this.textImage = Image.createImage( "/images/" + prayerTable[nextPrayerIndex][1] + "-txt2.png" );
                else
                  this.textImage = Image.createImage( "/images/" + prayerTable[nextPrayerIndex][1] + "-txt.png" );
              }
            catch (Exception ex)
              {
                ex.printStackTrace();
              }
          }
        // Set last, after the images, from the last prayer reached.
        this.prayerHighlightIndex = previousIdx;
      }
    catch (Exception ex)
      {
        ex.printStackTrace();
      }
  }

  /**
   * Installs the same menu that keyPressed and showMainScreen install. In MIDP, addCommand does
   * nothing for a command already on the canvas, so calling this again adds no duplicates.
   */
  public final void restoreCommands()
  {
    removeCommand( this.midlet.startCommand );
    addCommand( this.midlet.qiblaCommand );
    addCommand( this.midlet.infoCommand );
    addCommand( this.midlet.settingsCommand );
    addCommand( this.midlet.loadCityCommand );
    addCommand( this.midlet.saveCityCommand );
    addCommand( this.midlet.customCitiesCommand );
    addCommand( this.midlet.prayerCalendarCommand );
    addCommand( this.midlet.dateConverterCommand );
    addCommand( this.midlet.islamicEventsCommand );
    addCommand( this.midlet.aboutCommand );
    addCommand( this.midlet.minimizeCommand );
  }

  /**
   * Stops and closes any open alert screen. alertTriggerTime is reset even when no screen is open.
   */
  private void dismissAlert()
  {
    if ( this.alertScreen != null )
      {
        // Playback is stopped before the player is closed, and the display returns to this canvas
        // before the reference is dropped.
        this.alertScreen.stopPlayback();
        this.alertScreen.closePlayer();
        this.display.setCurrent( this );
        this.alertScreen = null;
      }
    this.alertTriggerTime = 0L;
  }

  /**
   * Besides returning the text, it resets currentMonth, currentDay and currentYear from a fresh
   * calendar, without minuteOffset. The long form is the weekday, the month abbreviation, then the
   * two-digit day and month and the year.
   */
  private final String formatDate(int mode)
  {
    this.calendar = Calendar.getInstance();
    StringBuffer dateSb;
    // Mode 0 and the smallest tier get "dd/mm/yyyy"; otherwise "Sun Jan, dd/mm/yyyy".
    if ( this.layoutTier != 1 && mode != 0 )
      {
        // DAY_OF_WEEK is 1 for Sunday, hence the -1 into shortDays.
        dateSb = new StringBuffer( shortDays[this.calendar.get( Calendar.DAY_OF_WEEK ) - 1] );
        dateSb.append( " " );
        this.currentMonth = this.calendar.get( Calendar.MONTH ) + 1;
        dateSb.append( shortMonths[this.currentMonth - 1] );
        dateSb.append( ", " );
        this.currentDay = this.calendar.get( Calendar.DAY_OF_MONTH );
        // Day and month are padded to two digits, so day 5 of month 3 prints as "05/03".
        if ( this.currentDay < 10 )
          dateSb.append( "0" );
        dateSb.append( this.currentDay );
        dateSb.append( "/" );
        if ( this.currentMonth < 10 )
          dateSb.append( "0" );
        dateSb.append( this.currentMonth );
        dateSb.append( "/" );
        this.currentYear = this.calendar.get( Calendar.YEAR );
        dateSb.append( this.currentYear );
      }
    else
      {
        dateSb = new StringBuffer();
        this.currentDay = this.calendar.get( Calendar.DAY_OF_MONTH );
        if ( this.currentDay < 10 )
          dateSb.append( "0" );
        dateSb.append( this.currentDay );
        dateSb.append( "/" );
        this.currentMonth = this.calendar.get( Calendar.MONTH ) + 1;
        if ( this.currentMonth < 10 )
          dateSb.append( "0" );
        dateSb.append( this.currentMonth );
        dateSb.append( "/" );
        this.currentYear = this.calendar.get( Calendar.YEAR );
        dateSb.append( this.currentYear );
      }
    return dateSb.toString();
  }

  /**
   * Builds the "h:mm" countdown from now to the prayer at targetIdx, with -1 meaning the prayer
   * after the highlighted one, and stores the same span in countdownMillis. Both layouts call it
   * with -1.
   */
  public final String formatTimeLeft( int targetIdx )
  {
    this.countdownMillis = 0L;
    if ( targetIdx == -1 )
      targetIdx = this.prayerHighlightIndex + 1;
    if ( targetIdx >= prayerTable.length )
      targetIdx = 0;
    // Now as fixed-point hours, with minuteOffset included through currentHour and currentMinute.
    long currentMinuteOfDay = FixedMath.add( FixedMath.toFixed( this.currentHour ), FixedMath.divide( FixedMath.toFixed( this.currentMinute ), FixedMath.toFixed( 60L ) ) );
    long timeDiff;
    // Times are fixed-point hours. A target earlier than now is taken as tomorrow: at 13:30 (13.5)
    // with the target at 5.0, the difference is 24 - 13.5 + 5 = 15.5, shown as "15:30".
    if ( this.prayerMinutes[targetIdx] < currentMinuteOfDay )
      timeDiff = FixedMath.add( FixedMath.subtract( FixedMath.toFixed( 24L ), currentMinuteOfDay ), this.prayerMinutes[targetIdx] );
    else
      timeDiff = FixedMath.subtract( this.prayerMinutes[targetIdx], currentMinuteOfDay );
    // Whole minutes only, derived from the fixed-point hour difference; seconds are dropped.
    this.countdownMillis = FixedMath.toInt( FixedMath.multiply( timeDiff, FixedMath.toFixed( 60L ) ) ) * 60L * 1000L;
    StringBuffer timeLeftSb = new StringBuffer();
    // Hours, minutes and seconds are peeled off the fixed-point hour value in turn by flooring
    // each remainder times 60.
    int hPart = (int) FixedMath.toInt( PrayerCalculator.floorFixed( timeDiff ) );
    // For 1.2425 hours, hPart is 1. Then 0.2425 × 60 = 14.55, so mPart is 14, and 0.55 × 60 = 33,
    // so sPart is 33, which rounds the minute up and gives "1:15".
    int mPart = (int) FixedMath.toInt( PrayerCalculator.floorFixed( FixedMath.multiply( FixedMath.toFixed( 60L ), FixedMath.subtract( timeDiff, FixedMath.toFixed( hPart ) ) ) ) );
    int sPart = (int) FixedMath.toInt( PrayerCalculator.floorFixed( FixedMath.multiply( FixedMath.toFixed( 60L ), FixedMath.subtract( FixedMath.multiply( FixedMath.toFixed( 60L ), FixedMath.subtract( timeDiff, FixedMath.toFixed( hPart ) ) ), FixedMath.toFixed( mPart ) ) ) ) );
    // Seconds above 30 round the minute up, so 0:14:40 shows as "0:15". This runs before the
    // 60-minute carry, so 0:59:40 carries into the hour.
    if ( sPart > 30 )
      mPart++;
    if ( mPart == 60 )
      {
        hPart++;
        mPart = 0;
      }
    timeLeftSb.append( hPart );
    timeLeftSb.append( ":" );
    // A negative minute part loses its sign.
    if ( mPart < 0 )
      mPart = -mPart;
    // While the prayer is still ahead the countdown never reads x:00; under a minute left shows as
    // 1.
    if ( mPart == 0 &&
         this.prayerMinutes[targetIdx] > currentMinuteOfDay )
      mPart = 1;
    if ( mPart < 10 )
      timeLeftSb.append( "0" );
    timeLeftSb.append( mPart );
    return timeLeftSb.toString();
  }

  /**
   * Tells commands apart by object identity. While expired, only expiredOkCommand acts. Otherwise
   * OK, Yes and No return to this canvas; the city prompt's Yes opens LocationPicker, and its No
   * just returns.
   */
  public void commandAction(Command c, Displayable d)
  {
    try
      {
        // While expired, only expiredOkCommand does anything, and it quits the application.
        if ( this.expired )
          if ( c == this.expiredOkCommand )
            {
              PrayerTimes.quit();
            }
          else{}
        else if ( c == this.okCommand )
          this.display.setCurrent( this );
        else if ( c == this.yesCommand )
          {
            this.display.setCurrent( this );
          }
        else if ( c == this.noCommand )
          this.display.setCurrent( this );
        else if ( c == cityYesCommand )
          {
            // Cleared first, so keys no longer reopen the prompt while the picker runs.
            this.needsCitySetup = false;
            // LocationPicker receives this canvas and takes over the display.
            this.cityPicker = new LocationPicker( this );
          }
        else if ( c == this.cityNoCommand )
          {
            this.needsCitySetup = false;
            this.display.setCurrent( this );
          }
      }
    catch (Exception ex)
      {
        ex.printStackTrace();
      }
  }

  /**
   * A new InfoMenuCanvas is built on every call, given this canvas, and made current.
   */
  public final void openAbout()
  {
    this.aboutScreen = new InfoMenuCanvas( this );
    this.display.setCurrent( this.aboutScreen );
  }

  /**
   * A new SettingsCanvas is built on every call, given this canvas, and made current.
   */
  public final void openSettings()
  {
    this.settingsCanvas = new SettingsCanvas( this );
    this.display.setCurrent( this.settingsCanvas );
  }

  /**
   * Installs the menu, leaves the splash, and shows either the home-city prompt or this canvas,
   * then requests a repaint.
   */
  public final void showMainScreen()
  {
    removeCommand( this.midlet.startCommand );
    addCommand( this.midlet.qiblaCommand );
    addCommand( this.midlet.infoCommand );
    addCommand( this.midlet.settingsCommand );
    addCommand( this.midlet.loadCityCommand );
    addCommand( this.midlet.saveCityCommand );
    addCommand( this.midlet.customCitiesCommand );
    addCommand( this.midlet.prayerCalendarCommand );
    addCommand( this.midlet.dateConverterCommand );
    addCommand( this.midlet.islamicEventsCommand );
    addCommand( this.midlet.aboutCommand );
    addCommand( this.midlet.minimizeCommand );
    if ( splashVisible )
      {
        splashVisible = false;
        repaintPending = true;
      }
    if ( this.needsCitySetup )
      {
        Form cityPromptForm = new Form( "Set a home city" );
        cityPromptForm.append( "Would you like to select a city, as you're using Prayer Times for the first time?" );
        cityPromptForm.addCommand( this.cityYesCommand );
        cityPromptForm.addCommand( this.cityNoCommand );
        cityPromptForm.setCommandListener( this );
        this.display.setCurrent( cityPromptForm );
      }
    else
      this.display.setCurrent( this );
    repaint();
  }

  /**
   * Clears all per-day alert state; called at start and on each day change.
   */
  public final void clearNotifications()
  {
    for (int i = 0; i < 6; ++i )
      this.prayerNotified[i] = false;
    this.activePrayerIndex = -1;
    this.alertTriggerTime = 0L;
  }

  /**
   * Types 1 error, 2 info, 3 confirmation with Yes/No. Any other type leaves alertDialog null and
   * fails at setTimeout.
   */
  public final void showAlert(String text, String title, int type)
  {
    this.alertDialog = null;
    if ( type == 1 )
      {
        this.alertDialog = new Alert( title, text, null, AlertType.ERROR );
      }
    else if ( type == 2 )
      {
        this.alertDialog = new Alert( title, text, null, AlertType.INFO );
      }
    else if ( type == 3 )
      {
        this.alertDialog = new Alert( title, text, null, AlertType.CONFIRMATION );
        // Yes and No come back to commandAction, which returns to this canvas.
        this.alertDialog.addCommand( this.yesCommand );
        this.alertDialog.addCommand( this.noCommand );
        this.alertDialog.setCommandListener( this );
      }
    // The alert stays until dismissed.
    this.alertDialog.setTimeout( Alert.FOREVER );
    this.display.setCurrent( this.alertDialog );
  }

  /**
   * Reads at most readLimit bytes. It stops at end of stream, or once something was read and
   * available() reports none. Returns 0 on any error other than EOF.
   */
  public int readFully(byte[] buffer, InputStream is)
  {
    int totalRead = 0;
    int bytesRead = 0;
    try
      {
        for (;;)
          {
            // Stops once readLimit bytes are in or the previous read hit end of stream.
            if ( totalRead == this.readLimit || bytesRead == -1 )
              break;
            // After the first chunk, an available() count of zero ends the loop; a 3000-byte
            // resource returned in one read ends with totalRead 3000.
            if ( totalRead > 0 && is.available() <= 0 )
              {
                bytesRead = -1;
              }
            else
              {
                // Asks only for the room left under readLimit.
                bytesRead = is.read( buffer, totalRead, this.readLimit - totalRead );
                if ( bytesRead != -1 )
                  {
                    totalRead += bytesRead;
                  }
              }
          }
      }
    catch (EOFException ex)
      {
        return totalRead;
      }
    catch (Exception ex)
      {
        // Other errors discard what was read and report 0.
        return 0;
      }
    return totalRead;
  }

  /**
   * Reads the country name from one line of /data/<continent>/index.bin, and the city's name,
   * coordinates, timezone and flag from one line of /data/<continent>/<country>.bin; both lines
   * are chosen by zero-based number. Returns null when either file is missing, and whatever has
   * been filled in when parsing throws.
   */
  private final LocationRecord loadLocation(int continentIdx, int countryIdx, int cityIdx)
  {
    LocationRecord out = new LocationRecord();
    try
      {
        InputStream is = null;
        // One buffer of readLimit bytes serves both files.
        byte[] data = new byte[this.readLimit];
        int count = 0;
        is = this.getClass().getResourceAsStream( "/data/" + continentIdx + "/index.bin" );
        if ( is == null )
          {
            return null;
          }
        count = readFully( data, is );
        // data files store characters shifted up by 127, one entry per line
        StringBuffer countryBuffer = new StringBuffer();
        int countryLine = -1;
        boolean inCountryLine = false;
        // Collects zero-based line countryIdx of index.bin. Lines end with byte 10.
        for (int i = 0; i < count; ++i )
          {
            // For index 0, capture starts at the first byte, since no newline comes before it.
            if ( i == 0 &&
                 countryLine + 1 == countryIdx )
              inCountryLine = true;
            if ( countryLine == countryIdx )
              break;
            if ( data[i] == 10 )
              {
                // For countryIdx 2, the second newline makes countryLine 1 and starts capture; the
                // third makes it 2 and ends the scan.
                countryLine++;
                if ( countryLine + 1 == countryIdx )
                  inCountryLine = true;
                else if ( countryLine == countryIdx )
                  break;
              }
            else if ( inCountryLine && ( data[i] & 0xff ) - 127 >= 0 )
              countryBuffer.append( (char) ( ( data[i] & 0xff ) - 127 ) );
          }
        // Only bytes of 127 and above are kept, each lowered by 127, and the name is trimmed.
        out.countryName = countryBuffer.toString().trim();
        // Marks the end of the read bytes; the buffer is reused for the country file.
        data[count] = -128;
        is = this.getClass().getResourceAsStream( "/data/" + continentIdx + "/" + countryIdx + ".bin" );
        if ( is == null )
          {
            return null;
          }
        count = readFully( data, is );
        // each line: name,latitude,longitude,timezone,flag
        boolean isName = true;
        boolean isLatitude = false;
        boolean isLongitude = false;
        boolean isTimeZone = false;
        boolean isCorrect = false;
        boolean capture = false;
        char flag = '\0';
        int lineCount = -1;
        StringBuffer latBuffer = new StringBuffer();
        StringBuffer lonBuffer = new StringBuffer();
        StringBuffer timezoneBuffer = new StringBuffer();
        StringBuffer nameBuffer = new StringBuffer();
        for (int i = 0; i < count; ++i )
          {
            if ( i == 0 &&
                 lineCount + 1 == cityIdx )
              capture = true;
            if ( lineCount == cityIdx )
              break;
            if ( data[i] == 10 )
              {
                isLatitude = false;
                isLongitude = false;
                isTimeZone = false;
                isCorrect = false;
                lineCount++;
                // The city line is chosen the same way as the country line.
                if ( lineCount + 1 == cityIdx )
                  capture = true;
                else if ( lineCount == cityIdx )
                  break;
              }
            else
              {
                // Name bytes are kept only on the chosen line and only before its first comma.
                if ( capture &&
                     isName &&
                     ( data[i] & 0xff ) - 127 >= 0 )
                  nameBuffer.append( (char) ( ( data[i] & 0xff ) - 127 ) );
                // Separators are stored as a raw byte 44, a comma, not shifted; each one moves to
                // the next field and is skipped by continue.
                if ( data[i] == 44 &&
                     capture )
                  {
                    if ( isName )
                      {
                        isName = false;
                        isLatitude = true;
                        continue;
                      }
                    if ( isLatitude )
                      {
                        isLatitude = false;
                        isLongitude = true;
                        continue;
                      }
                    if ( isLongitude )
                      {
                        isLongitude = false;
                        isTimeZone = true;
                        continue;
                      }
                    if ( isTimeZone )
                      {
                        isTimeZone = false;
                        isCorrect = true;
                        continue;
                      }
                  }
                if ( isLatitude )
                  latBuffer.append( (char) ( ( data[i] & 0xff ) - 127 ) );
                if ( isLongitude )
                  lonBuffer.append( (char) ( ( data[i] & 0xff ) - 127 ) );
                if ( isTimeZone )
                  timezoneBuffer.append( (char) ( ( data[i] & 0xff ) - 127 ) );
                // The first byte after the fourth comma is the flag, and reading stops there.
                if ( isCorrect )
                  {
                    flag = (char) ( ( data[i] & 0xff ) - 127 );
                    break;
                  }
              }
          }
        // For example, a line reading "City,51.5167,-0.1,0,1" yields latitude "51.5167", longitude
        // "-0.1", offset 0 and daylightSaving true.
        out.latitudeText = latBuffer.toString();
        out.longitudeText = lonBuffer.toString();
        out.flag = 0;
        // daylightSaving is true unless the flag character is '0'.
        out.daylightSaving = flag != '0';
        // "0" is taken as a zero offset without parsing.
        out.timezoneOffset = timezoneBuffer.toString().compareTo( "0" ) == 0 ? 0L : FixedMath.parse( timezoneBuffer.toString() );
        out.cityName = nameBuffer.toString().trim();
        return out;
      }
    catch (Exception ex)
      {
        ex.printStackTrace();
      }
    return out;
  }

  /**
   * Shows a form built from labels and values already computed. Nothing is recalculated, so
   * dateText is whatever the last layout pass stored, and its okCommand returns to this canvas.
   */
  public final void showSummary()
  {
    Form summaryForm = new Form( "Summary Info" );
    String asrStr;
    // asrMethod 1 is the standard method; any other value prints as Hanafi.
    if ( this.asrMethod == 1 )
      asrStr = "Standard (Imam Shafi, Hanbali, Maliki)";
    else
      asrStr = "Hanafi";
    String kaabaDist = FixedMath.format( this.kaabaDistance );
    // For example, "1234.5678" keeps "1234.56", while "1234.5" has only one decimal and gives
    // "1234".
    int distIdx = 3;
    // Keeps two decimals of the distance when there are at least two, otherwise only the whole
    // part.
    if ( kaabaDist.indexOf( "." ) + 3 > kaabaDist.length() )
      distIdx = 0;
    summaryForm.append( " Prayer Times Basic v1.9.9\n ----\n " + this.hijriMonthName + " " + this.hijriDate + "\n " + this.dateText + "\n " + "----" + "\n " + this.cityName + ", " + this.countryName + "\n Latitude: " + this.latitudeLabel + "\n Longitude: " + this.longitudeLabel + "\n ----\n Qibla: " + Integer.toString( this.qiblaAngle ) + "\u00b0" + " from TRUE North clockwise" + "\n Kaaba " + kaabaDist.substring( 0, kaabaDist.indexOf( "." ) + distIdx ) + " miles from " + this.cityName + "\n ----\n Timezone: " + this.timezoneLabel + "\n Daylight Savings: " + ( this.daylightSaving == 1 ? "ON" : "OFF" ) + "\n ----\n Calculation Method: " + this.calcMethodNames[this.calcMethod - 1] + "\n Asr Method: " + asrStr + "\n ----\n" + "Please choose settings from Menu to change anything" );
    summaryForm.addCommand( this.okCommand );
    summaryForm.setCommandListener( this );
    this.display.setCurrent( summaryForm );
  }

  /**
   * Runs every second but acts only when the minute changes and the layout is ready.
   */
  private static class ClockTask extends TimerTask
  {
    /**
     * Canvas whose clock, next prayer and alerts this task drives; the task reads and writes the
     * canvas's private fields directly.
     */
    private final PrayerTimesCanvas owner;
    private int minuteSeen;

    private ClockTask(PrayerTimesCanvas owner)
    {
      this.owner = owner;
      this.minuteSeen = -1;
    }

    public void run()
    {
      try
        {
          // Reuses the canvas's shared calendar field, which updateClock replaces again just
          // after.
          this.owner.calendar = Calendar.getInstance();
          this.minuteSeen = this.owner.calendar.get( Calendar.MINUTE );
          // Nothing happens before the layout is ready, or twice in one minute. Since
          // lastMinuteChecked starts at 0, a start during minute 0 waits until minute 1 for its
          // first update.
          if ( !PrayerTimesCanvas.layoutReady ||
               this.owner.lastMinuteChecked == this.minuteSeen )
            return;
          this.owner.lastMinuteChecked = this.minuteSeen;
          this.owner.updateClock();
          // On a new day the prayer times are recomputed and the day's alert flags are cleared.
          if ( this.owner.lastDay != this.owner.currentDay )
            {
              this.owner.lastDay = this.owner.currentDay;
              this.owner.needsRecalc = true;
              this.owner.clearNotifications();
              // Recomputes at once for the new date; this call also clears the needsRecalc flag
              // set just before.
              this.owner.refreshPrayerTimes();
            }
          else
            this.owner.updateNextPrayer();
          // Repaints on each handled minute, so the clock and countdown refresh once a minute.
          this.owner.repaint();
        }
      catch (Exception ex)
        {
        }
    }
  }
}
