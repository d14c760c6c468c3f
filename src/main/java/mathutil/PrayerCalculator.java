/*
 * Computes one day's prayer times, the matching Hijri date and, from the stored location, the
 * qibla bearing and great-circle distance to Makkah, all in FixedMath fixed-point longs. The
 * constructor turns its arguments into the static inputs array, writes the Hijri date to the
 * canvas, calls computeSunTimes to fill the static results array with hour values, and passes
 * results[1] to results[6] through storeTime into the canvas text and number slots. Hijri
 * conversion starts from an arithmetic lunar estimate (hijriDayNumber, julianToCivil) and corrects
 * it against the per-year month table through toJulianDay, which covers years 1420 to 1450.
 * Because output, inputs and results are static, each construction overwrites the previous one,
 * and qiblaBearing and kaabaDistance read the canvas stored by the last constructor call.
 */
package mathutil;

import lib.math.fixed.FixedMath;
import com.quasavio.PrayerTimesCanvas;

/**
 * All working state lives in static fields; instances carry no fields of their own.
 */
public class PrayerCalculator
{
  /**
   * Set at the start of the argument constructor; storeTime, formatTimeString, qiblaBearing and
   * kaabaDistance dereference it, so they throw NullPointerException if no such constructor has
   * run.
   */
  private static PrayerTimesCanvas output;
  /**
   * Hour-of-day values filled by computeSunTimes at indices 1 to 9: 1 and 7 from the angle in
   * inputs[6] before the meridian, 2 sunrise, 3 meridian, 4 the shadow-based afternoon time, 5
   * sunset, 6 and 8 from inputs[7] or the fixed delay, 9 the 4.2 degree morning time. Only 1 to 6
   * reach the canvas.
   */
  public static long[] results = new long[14];
  /**
   * Slots read by computeSunTimes: 0 a constant added to several times, 1 longitude and 2 latitude
   * in radians, 3 and 4 observer heights for horizon dip, 5 time zone in hours, 6 and 7 the two
   * twilight angles (7 is zero when a fixed delay is used), 8 shadow factor, 9 substitute
   * latitude, 10 delay in hours after sunset, 11 the altitude for results[9].
   */
  private static long[] inputs = new long[12];
  /**
   * pi/180, used to turn fixed-point degrees into radians before FixedMath trigonometry.
   */
  private static final long RADIANS_PER_DEGREE = FixedMath.divide(FixedMath.PI, FixedMath.toFixed(180));
  /**
   * Hijri years covered by HIJRI_YEAR_CODES (31 entries); monthInfo and hijriMonthLength repeat
   * these bounds as literals, so keep them in step.
   */
  public static final int MIN_YEAR = 1420;
  public static final int MAX_YEAR = 1450;
  /**
   * 12/pi: pi radians of hour angle equal 12 hours, so multiplying an hour angle by this gives
   * hours.
   */
  private static final long HOURS_PER_RADIAN = FixedMath.divide(FixedMath.toFixed(12), FixedMath.PI);
  /**
   * Multiplied by 1000 in the horizon-dip step, so the heights in inputs[3] and inputs[4] are
   * taken in metres.
   */
  private static final long EARTH_RADIUS_KM = FixedMath.parse("6378.1");
  // Per year from 1420: value / 4096 is the day offset of the year, the low bits flag 30-day (1) or 29-day (0) months.
  private static final int[] HIJRI_YEAR_CODES = new int[]{19410, 19396, 19337, 19093, 13613, 13741, 15210, 18132, 19913, 19858, 19110, 18774, 12974, 13677, 13162, 
    15189, 19114, 14669, 13469, 14685, 12986, 13749, 17834, 15701, 19098, 14638, 12910, 13661, 15066, 18132, 18085};
  /**
   * Indexed directly by month number; index 0 repeats December and index 13 repeats January so
   * normalizeDate can look up month 0 or 13 before wrapping it. February is 28 here and isLeapYear
   * adds the extra day.
   */
  private static final short[] DAYS_IN_MONTH = new short[]{31, 31, 28, 31, 30, 31, 30, 31, 
    31, 30, 31, 30, 31, 31};
  /**
   * Degrees; qiblaBearing and kaabaDistance convert with degreesToRadians.
   */
  private static final long MAKKAH_LATITUDE = FixedMath.parse("21.4256");
  private static final long MAKKAH_LONGITUDE = FixedMath.parse("39.8378");
  private static final long MAKKAH_LAT_RAD = FixedMath.multiply(MAKKAH_LATITUDE, RADIANS_PER_DEGREE);
  private static final long MAKKAH_LON_RAD = FixedMath.multiply(MAKKAH_LONGITUDE, RADIANS_PER_DEGREE);
  /**
   * Hours added to sunset for the evening time under method 4, read back from inputs[10].
   */
  static long UMM_AL_QURA_ISHA_DELAY = FixedMath.parse("1.5");
  static long ECCENTRICITY_FACTOR = FixedMath.parse("0.016388");
  /**
   * Also serves as the plain factor 1/2: half of pi, half the obliquity and half the eccentric
   * anomaly all use it.
   */
  static long HALF_DAY = FixedMath.parse("0.5");
  /**
   * JULIAN_EPOCH_1900 and DAYS_PER_CENTURY give the Gregorian century correction in
   * julianToGregorian; DAYS_PER_YEAR, MONTH_CONVERSION_FACTOR and JD_OFFSET_1524 are the year,
   * month and offset terms shared by julianDayFromCivil and julianToGregorian.
   */
  static long JULIAN_EPOCH_1900 = FixedMath.parse("1867216.25");
  static long DAYS_PER_CENTURY = FixedMath.parse("36524.25");
  static long CENTURY_DAYS_OFFSET = FixedMath.parse("122.1");
  static long DAYS_PER_YEAR = FixedMath.parse("365.25");
  static long MONTH_CONVERSION_FACTOR = FixedMath.parse("30.6001");
  static long JD_OFFSET_1524 = FixedMath.parse("1524.5");
  /**
   * Mean lunar year here and synodic month next, in days; hijriDayNumber and julianToCivil use
   * them for the arithmetic Hijri estimate before the table correction.
   */
  static long LUNAR_YEAR_DAYS = FixedMath.parse("354.367068");
  static long SYNODIC_MONTH = FixedMath.parse("29.530589");
  /**
   * Fixed obliquity in degrees, read only by sunCoordinates; computeSolarEvents builds its own
   * time-varying obliquity for the equation of time.
   */
  static long OBLIQUITY_DEG = FixedMath.parse("23.441884");
  static long DEG_TO_RAD = FixedMath.parse("0.017453292");
  /**
   * Newton correction size at or below which solveKeplerEquation stops.
   */
  static long EPSILON = FixedMath.parse("0.00001");
  /**
   * Base and linear coefficients in Julian centuries for the mean longitude in computeSolarEvents;
   * NUTATION_COEFF is its square term.
   */
  static long MEAN_LONGITUDE_BASE = FixedMath.parse("279.6966778");
  static long MEAN_ANOMALY_RATE = FixedMath.parse("36000.76892");
  static long EQUATION_COEFF = FixedMath.parse("0.005");
  static long SMALL_ANGLE_COEFF = FixedMath.parse("0.2");
  static long SECOND_EQUATION_COEFF = FixedMath.parse("0.02");
  /**
   * Used as 5/4 via 5 × 0.25 in the equation of time and as a quarter hour added to sunrise in the
   * results[9] fallback.
   */
  static long QUARTER_DAY = FixedMath.parse("0.25");
  /**
   * Altitude in degrees passed to the hour-angle formula for sunrise and sunset; this one feeds
   * the horizon-dip step, the next one computeSolarEvents.
   */
  static long HORIZON_ALTITUDE = FixedMath.parse("-0.83333");
  static long HORIZON_ALTITUDE_ALT = FixedMath.parse("-0.833333");
  /**
   * With TWILIGHT_FACTOR, sets the high-latitude test |offset| > 0.45 + 1.3369 × angle, the angle
   * in radians; above it the twilight times come from night fractions instead of acos.
   */
  static long REFRACTION_LIMIT = FixedMath.parse("0.45");
  static long NUTATION_COEFF = FixedMath.parse("0.0003025");
  /**
   * Mean anomaly polynomial in centuries; ECCENTRICITY_TERM and ABERRATION_COEFF supply its square
   * and cube coefficients, both subtracted.
   */
  static long SUN_MEAN_ANOMALY_BASE = FixedMath.parse("358.47583");
  static long SUN_ANOMALY_RATE = FixedMath.parse("35999.04975");
  static long ECCENTRICITY_TERM = FixedMath.parse("0.00015");
  /**
   * Orbital eccentricity polynomial, with ECCENTRICITY_RATE and PRECESSION_COEFF as its subtracted
   * linear and square terms.
   */
  static long ORBIT_ECCENTRICITY = FixedMath.parse("0.01675104");
  static long ABERRATION_COEFF = FixedMath.parse("0.0000033");
  /**
   * Latitude limit in radians (about 48 degrees) compared with |inputs[2]|; at or above it the
   * night-fraction rules for the twilight times apply.
   */
  static long HIGH_LATITUDE_LIMIT = FixedMath.parse("0.83776");
  static long ECCENTRICITY_RATE = FixedMath.parse("0.0000418");
  static long PRECESSION_COEFF = FixedMath.parse("0.000000126");
  /**
   * Obliquity polynomial in centuries (base, linear, square, cube) feeding the equation of time.
   */
  static long OBLIQUITY_BASE = FixedMath.parse("23.452294");
  static long OBLIQUITY_TERM = FixedMath.parse("0.0130125");
  static long OBLIQUITY_SECOND_TERM = FixedMath.parse("0.00000164");
  static long OBLIQUITY_THIRD_TERM = FixedMath.parse("0.000000503");
  /**
   * Latitude limit in radians (about 45.3 degrees) below which the horizon-dip step may run.
   */
  static long SUNRISE_ANGLE = FixedMath.parse("0.79");
  static long TWILIGHT_FACTOR = FixedMath.parse("1.3369");

  public PrayerCalculator()
  {
  }

  /**
   * Coordinates and angles are FixedMath values passed to LongMath.toRadians, zone is in hours and
   * ishaMinutes in minutes; method 1 to 7 selects the twilight rules and any other value returns
   * before anything is written. With suppress set the Hijri text is still written but the prayer
   * slots are not. Any exception is printed and the constructor returns normally, so the canvas
   * may be only partly updated.
   */
  public PrayerCalculator(long lat, long lon, long zone, int asrMethod, int method, long fajrAngle, long ishaAngle,long ishaMinutes, int year, int month, int day, int dst, PrayerTimesCanvas canvas, boolean suppress)
  {
    try {
       output = canvas;
       int zeroArg = 0;
       long latitude = lat;
       long longitude = lon;
       long timezone = zone;
       int shadowFactor = asrMethod;
       int methodCode = method;
       long fajr = fajrAngle;
       long isha = ishaAngle;
       long ishaMin = ishaMinutes;
       // Only a dst value of exactly 1 adds one hour to the zone, before it is stored in
       // inputs[5].
       if (dst == 1) {
          timezone = FixedMath.add(timezone, FixedMath.toFixed(1));
       }
       // inputs[6] and inputs[7] hold the morning and evening angles in radians; a zero inputs[7]
       // tells computeSunTimes to use sunset plus inputs[10] instead, which methods 4 and 7 rely
       // on.
       switch(methodCode) {
          case 1:
             inputs[6] = LongMath.toRadians(18L);
             inputs[7] = LongMath.toRadians(17L);
             inputs[10] = 0L;
             break;
          case 2:
             inputs[6] = LongMath.toRadians("19.5");
             inputs[7] = LongMath.toRadians("17.5");
             inputs[10] = 0L;
             break;
          case 3:
             inputs[6] = LongMath.toRadians(18L);
             inputs[7] = LongMath.toRadians(18L);
             inputs[10] = 0L;
             break;
          case 4:
             inputs[6] = LongMath.toRadians(19L);
             inputs[7] = 0L;
             inputs[10] = UMM_AL_QURA_ISHA_DELAY;
             break;
          case 5:
             inputs[6] = LongMath.toRadians(15L);
             inputs[7] = LongMath.toRadians(15L);
             inputs[10] = 0L;
             break;
          case 6:
             // Custom angles go through FixedMath.ceil first, so a fractional entry such as 17.5
             // is converted as 18.
             inputs[6] = LongMath.toRadians(FixedMath.ceil(fajr));
             inputs[7] = LongMath.toRadians(FixedMath.ceil(isha));
             inputs[10] = 0L;
             break;
          case 7:
             // Minutes to hours: 90 minutes gives 1.5, the same delay method 4 uses.
             long ishaTime = FixedMath.divide(ishaMin, FixedMath.toFixed(60));
             inputs[6] = LongMath.toRadians(FixedMath.ceil(fajr));
             inputs[7] = 0L;
             inputs[10] = ishaTime;
             break;
          default:
             // Leaves the canvas and results untouched.
             return;
       }
       // Pulls out-of-range day values back, e.g. day 0 of March becomes the last day of February.
       NormalizedDate start = normalizeDate(year, month, day);
       int startYear = start.year;
       int startMonth = start.month;
       int startDay = start.day;
       // The Hijri month is clamped next (zero to 12, negatives to 1, above 12 to 12) so
       // islamicMonths[hijriMonth - 1] stays within indices 0 to 11.
       HijriDate hijri = hijriFromGregorian(startYear, startMonth, startDay, zeroArg);
       int hijriYear = hijri.year;
       int hijriMonth = hijri.month;
       int hijriDay = hijri.day;
       int hijriWeekday = hijri.weekday;
       if (hijriMonth < 0)
          hijriMonth = 1;
       if (hijriMonth == 0)
          hijriMonth = 12;
       if (hijriMonth > 12)
          hijriMonth = 12;
       // Zero-pads day and month: day 5 of month 9 in 1445 gives "05/09/1445 A.H".
       canvas.hijriDate = new StringBuffer()
               .append(hijriDay < 10 ? "0" : "")
               .append(hijriDay).append("/")
               .append(hijriMonth < 10 ? "0" : "")
               .append(hijriMonth).append("/")
               .append(hijriYear).append(" A.H").toString();
       canvas.hijriMonthName = PrayerTimesCanvas.islamicMonths[hijriMonth - 1];
       // Only slots 0 to 11 are cleared; computeSunTimes writes 1 to 9.
       for (int index = 0; index < 12; ++index) {
          results[index] = 0L;
       }
       // Constant added to several results; computeTimeRange subtracts it from its morning time.
       inputs[0] = ECCENTRICITY_FACTOR;
       inputs[1] = LongMath.toRadians(FixedMath.ceil(longitude));
       inputs[2] = LongMath.toRadians(FixedMath.ceil(latitude));
       // Heights of zero keep the horizon-dip offsets at zero, since that step needs one of them
       // non-zero.
       inputs[3] = FixedMath.toFixed(0);
       inputs[4] = FixedMath.toFixed(0);
       inputs[5] = timezone;
       inputs[8] = FixedMath.toFixed(shadowFactor);
       // 45 degrees is the substitute latitude, taken with the sign of the real latitude, when the
       // sun does not rise or set or the day lasts 1 hour or less or 23 hours or more.
       inputs[9] = LongMath.toRadians(45L);
       // Altitude used for results[9].
       inputs[11] = LongMath.toRadians("4.2");
       computeSunTimes(startYear, startMonth, startDay, inputs, results);
       // results[1] to results[6] go to canvas slots 0 to 5; the return value of computeSunTimes
       // is discarded.
       for (int index = 1; index <= 6; ++index) {
          storeTime(results[index], index - 1, suppress);
       }
    }
    catch (Exception ex)
    {
       ex.printStackTrace();
    }
  }

  private final void normalizeTime(long time) {
     int hours = (int)FixedMath.floor(floorFixed(time));
     long fractionHours = FixedMath.subtract(time, FixedMath.toFixed(hours));
     int minutes = (int)FixedMath.floor(floorFixed(FixedMath.multiply(FixedMath.toFixed(60), fractionHours)));
     if (minutes == 60) {
        ++hours;
        minutes = 0;
     }
     if (minutes < 0) {
        int absMinutes = -minutes;
     }
  }

  /**
   * Splits a fixed-point hour value into hours and minutes, rounding up when the leftover seconds
   * exceed 30, and in 12-hour mode maps 0 to 12am and 13 to 23 to 1pm to 11pm. Example: 13.9999
   * gives 13 h, 59 min and 59 s, so minutes round to 60, carry to 14:00, shown as "2:00pm". Text
   * goes to prayerTimes and the rounded hours plus minutes/60 to prayerMinutes, both at index,
   * unless suppress is set.
   */
  private final void storeTime(long time, int index, boolean suppress)
  {
    StringBuffer buffer = new StringBuffer();
    String suffix = "";
    int hours = (int)FixedMath.floor(floorFixed(time));
    long fractionHours = FixedMath.subtract(time, FixedMath.toFixed(hours));
    int minutes = (int)FixedMath.floor(floorFixed(FixedMath.multiply(FixedMath.toFixed(60), fractionHours)));
    long secondsPart = FixedMath.subtract(FixedMath.multiply(FixedMath.toFixed(60), fractionHours), FixedMath.toFixed(minutes));
    int secondsRound = (int)FixedMath.floor(floorFixed(FixedMath.multiply(FixedMath.toFixed(60), secondsPart)));
    // Half a minute rounds up: 27 leftover seconds keep the minute, 31 add one.
    if (secondsRound > 30) {
       ++minutes;
    }
    // Minutes come from flooring 60 × a fraction below 1, so they reach 60 only through the
    // rounding step and one subtraction is enough.
    if (minutes >= 60) {
       ++hours;
       minutes -= 60;
    }
    int displayHour = hours;
    if (!output.use24HourClock) {
       suffix = "am";
       if (displayHour == 0) {
          displayHour = 12;
       } else if (displayHour > 12) {
          suffix = "pm";
          displayHour -= 12;
       }
       else if (displayHour == 12) {
          suffix = "pm";
       }
    }
    buffer.append(displayHour);
    buffer.append(":");
    if (minutes < 0) {
       minutes = -minutes;
    }
    if (minutes < 10) {
       buffer.append("0");
    }
    buffer.append(minutes);
    if (!output.use24HourClock) {
       buffer.append(suffix);
    }
    if (!suppress) {
       // Stores the displayed, rounded time, e.g. 13:30 as 13.5, not the unrounded result.
       output.prayerMinutes[index] = FixedMath.add(FixedMath.toFixed(hours), FixedMath.divide(FixedMath.toFixed(minutes), (FixedMath.toFixed(60))));
       output.prayerTimes[index] = buffer.toString();
    }
  }

  /**
   * Same rounding and 12/24-hour formatting as storeTime but returns the text and writes nothing;
   * it still reads output, so a canvas must be set.
   */
  private static final String formatTimeString(long time) {
     StringBuffer buffer = new StringBuffer();
     String suffix = "";
     int hours = (int)FixedMath.floor(floorFixed(time));
     long fractionHours = FixedMath.subtract(time, FixedMath.toFixed(hours));
     int minutes = (int)FixedMath.floor(floorFixed(FixedMath.multiply(FixedMath.toFixed(60), fractionHours)));
     long secondsPart = FixedMath.subtract(FixedMath.multiply(FixedMath.toFixed(60), fractionHours), FixedMath.toFixed(minutes));
     int secondsRound = (int)FixedMath.floor(floorFixed(FixedMath.multiply(FixedMath.toFixed(60), secondsPart)));
     if (secondsRound > 30) {
        ++minutes;
     }
     if (minutes >= 60) {
        ++hours;
        minutes -= 60;
     }
     int displayHour = hours;
     if (!output.use24HourClock) {
        suffix = "am";
        if (displayHour == 0) {
           displayHour = 12;
        } else if (displayHour > 12) {
           suffix = "pm";
           displayHour -= 12;
        }
        else if (displayHour == 12) {
           suffix = "pm";
        }
     }
     buffer.append(displayHour);
     buffer.append(":");
     if (minutes < 0) {
        minutes = -minutes;
     }
     if (minutes < 10) {
        buffer.append("0");
     }
     buffer.append(minutes);
     if (!output.use24HourClock) {
        buffer.append(suffix);
     }
    return buffer.toString();
  }

  /**
   * Gives the Gregorian date and weekday of day 1 of a Hijri month. Month 0 or below becomes 12
   * and above 12 becomes 1 without touching the year, and the year is clamped to 1420..1450 so the
   * table index in toJulianDay stays valid. The offset field is always 1.
   */
  private static final MonthInfo monthInfo(int year, int month, int ignoredDay) {
    int zeroA = 0;
    int zeroB = 0;
    int zeroC = 0;

    if (month < 1)
      month = 12;
    if (month > 12)
      month = 1;
    if (year < 1420)
      year = 1420;
    if (year > 1450)
      year = 1450;
    long firstDay = toJulianDay(year, month, 1);
    GregorianDate greg = julianToGregorian(firstDay, zeroA, zeroB, zeroC);
    int gregYear = greg.year;
    int gregMonth = greg.month;
    int gregDay = greg.day;
    // Weekday counted the same way as weekday(): (whole day number + 1) mod 7.
    int weekday = (int) ((FixedMath.floor(firstDay) + 1L) % 7L);
    return new MonthInfo(gregYear, gregMonth, gregDay, weekday, 1);
  }

  /**
   * Day number for a Hijri date: the arithmetic estimate for month 1 day 1 from hijriDayNumber,
   * minus 3, plus the year's table offset, then each earlier month's 29 or 30 days from the low
   * bits, then day − 1. Example with a code of 8197 = 2 × 4096 + 5: offset 2, bits 101, so month 1
   * has 30 days and month 2 has 29, and month 3 starts 59 days after month 1. year must be 1420 to
   * 1450, else the array index throws.
   */
  private static final long toJulianDay(int year, int month, int day)
  {
    int startDayNumber = hijriDayNumber(year, 1, 1);
    int startOffset = HIJRI_YEAR_CODES[(year - 1420)] / 4096;
    long dayStart = FixedMath.toFixed(startDayNumber - 3 + startOffset);
    int monthBits = HIJRI_YEAR_CODES[(year - 1420)] - startOffset * 4096;
    for (int m = 1; m < month; ++m) {
      // Low bit first: the bit for month m is consumed, then the value is halved so the next bit
      // belongs to month m + 1.
      int bit = monthBits % 2;
      int monthLength;
      if (bit == 1) monthLength = 30;
      else
        monthLength = 29;
      dayStart = FixedMath.add(dayStart, FixedMath.toFixed(monthLength));
      monthBits = (monthBits - bit) / 2;
    }
    return FixedMath.add(dayStart, FixedMath.toFixed(day - 1));
  }

  /**
   * Length of a Hijri month from the same bit string as toJulianDay, consuming bits up to and
   * including month; years outside 1420..1450 give 0. With bits 101, month 2 gives 29.
   */
  private static final int hijriMonthLength(int year, int month)
  {
    int length;
    if ((year < 1420) || (year > 1450)) {
       length = 0;
       int bits = 0;
    } else {
      length = HIJRI_YEAR_CODES[(year - 1420)] / 4096;
      int bits = HIJRI_YEAR_CODES[(year - 1420)] - length * 4096;
      for (int k = 1; k <= month; ++k) {
        int bit = bits % 2;
        if (bit != 0) length = 30;
        else
          length = 29;
        bits = (bits - bit) / 2;
      }
    }
    return length;
  }

  /**
   * Converts a Gregorian date: takes the Julian day at noon, gets the arithmetic Hijri estimate,
   * shifts its day by the gap between that Julian day and the table-based day of the estimate,
   * rolls days past 30 into later months using real month lengths, and turns a day 30 into day 1
   * of the next month when the Gregorian day matches that month's first day. If toJulianDay
   * throws, the exception is swallowed and the estimate from julianToCivil is kept.
   */
  public static final HijriDate hijriFromGregorian(int year, int month, int day, int ignored)
  {
    int zeroA = 0;
    int zeroB = 0;
    int zeroC = 0;
    int zeroD = 0;
    int zeroE = 0;

    // day + 0.5 puts the Julian day at noon of that date, e.g. 2000-01-01 gives 2451545.
    long julianDay = julianDayFromCivil(year, month, FixedMath.add(FixedMath.toFixed(day), HALF_DAY));
    CivilDate civil = julianToCivil(julianDay, zeroA, zeroB, zeroC);
    int hijriYear = civil.year;
    int hijriMonth = civil.month;
    int hijriDay = civil.day;

    try
    {
      // If the table places the estimated date one day before julianDay, the gap is +1 and, for
      // example, day 10 becomes day 11.
      hijriDay += (int)FixedMath.floor(FixedMath.subtract(julianDay, toJulianDay(hijriYear, hijriMonth, hijriDay)));
      while (hijriDay > 30) {
        hijriDay -= hijriMonthLength(hijriYear, hijriMonth);
        if (++hijriMonth > 12) {
          ++hijriYear;
          hijriMonth = 1;
        }

      }

      if (hijriDay == 30)
      {
        int nextMonth = hijriMonth + 1;
        int nextYear = hijriYear;
        if (nextMonth > 12) {
          nextMonth = 1;
          ++nextYear;
        }
        MonthInfo next = monthInfo(nextYear, nextMonth, zeroD);
        int nextGregDay = next.gregDay;
        int nextWeekday = next.weekday;
        // Only the day-of-month numbers are compared, not month or year.
        if (day == nextGregDay) {
          hijriYear = nextYear;
          hijriMonth = nextMonth;
          hijriDay = 1;
        }
      }
    }
    catch (Exception ex)
    {
    }
    // Weekday with 0 for Sunday: 2000-01-01, a Saturday, gives floor(2451544.5 + 2) mod 7 = 6.
    int weekday = (int) (FixedMath.floor(FixedMath.add(julianDayFromCivil(year, month, FixedMath.toFixed(day)), FixedMath.toFixed(2))) % 7L);
    return new HijriDate(hijriYear, hijriMonth, hijriDay, weekday, zeroE);
  }

  /**
   * Converts a Hijri date to its Gregorian date and weekday. A day above 30 becomes day 1 of the
   * next month and a day below 1 becomes day 1 of the previous month, then the month wraps with
   * the year. The Gregorian date is month start plus day − 1 through normalizeDate, and the
   * weekday is the month's first weekday plus day − 1 mod 7, e.g. start 5 and day 10 give 0.
   */
  public static final DateDetails dateDetails(int year, int month, int day, int ignored)
  {
    int zero6 = 0;
    int zero7 = 0;
    int zero10 = 0;

    if (day > 30) {
      day = 1;
      ++month;
    }
    if (day < 1) {
      day = 1;
      --month;
    }
    if (month > 12) {
      month = 1;
      ++year;
    }
    if (month < 1) {
      month = 12;
      --year;
    }
    MonthInfo first = monthInfo(year, month, ignored);
    int offset = first.offset;
    int gregYear = first.gregYear;
    int gregMonth = first.gregMonth;
    int gregDay = first.gregDay;
    int startWeekday = first.weekday;
    NormalizedDate norm = normalizeDate(gregYear, gregMonth, gregDay + day - 1);
    int normYear = norm.year;
    int normMonth = norm.month;
    int normDay = norm.day;
    int dayOfWeek = (startWeekday + day - 1) % 7;
    // A 30th that falls on the next month's first Gregorian day means the month has only 29 days,
    // so the result becomes day 1 of the next month.
    if (day == 30)
    {
      int nextMonth = month + 1;
      int nextYear = year;
      if (nextMonth > 12) {
        nextMonth -= 12;
        ++nextYear;
      }
      MonthInfo next = monthInfo(nextYear, nextMonth, zero10);
      offset = next.offset;
      int nextGregYear = next.gregYear;
      int nextGregMonth = next.gregMonth;
      int nextGregDay = next.gregDay;
      int nextWeekday = next.weekday;
      if (normDay == nextGregDay) {
        year = nextYear;
        month = nextMonth;
        day = 1;
      }
    }
    return new DateDetails(year, month, day, normYear, normMonth, normDay, dayOfWeek, offset);
  }

  /**
   * Julian day to Gregorian date: whole days Z and fraction F from JD + 0.5, a century correction
   * from JULIAN_EPOCH_1900, then year index C and month index E from the 365.25 and 30.6001 steps,
   * and the day as the remainder plus F. E below 14 gives month E − 1, else E − 13 (13 is
   * December, 14 January); months 1 and 2 take C − 4715, the rest C − 4716. The dayFraction field
   * receives F × 24, i.e. hours.
   */
  private static final GregorianDate julianToGregorian(long julianDay, int unusedA, int unusedB, int unusedC)
  {
    long wholeDays = floorFixed(FixedMath.add(julianDay, HALF_DAY));
    long dayFraction = FixedMath.subtract(FixedMath.add(julianDay, HALF_DAY), wholeDays);

    int cycles = (int)FixedMath.floor(FixedMath.divide(FixedMath.subtract(wholeDays, JULIAN_EPOCH_1900), DAYS_PER_CENTURY));
    long shifted = FixedMath.add(FixedMath.subtract(FixedMath.add(FixedMath.add(wholeDays, FixedMath.toFixed(1)), FixedMath.toFixed(cycles)), FixedMath.divide(FixedMath.toFixed(cycles), FixedMath.toFixed(4))), FixedMath.toFixed(1524));

    int yearIndex = (int)FixedMath.floor(floorFixed(FixedMath.divide(FixedMath.subtract(shifted, CENTURY_DAYS_OFFSET), DAYS_PER_YEAR)));
    long yearDays = FixedMath.floor(floorFixed(FixedMath.multiply(DAYS_PER_YEAR, FixedMath.toFixed(yearIndex))));
    long monthNumber = FixedMath.floor(floorFixed(FixedMath.divide(FixedMath.subtract(shifted, FixedMath.toFixed(yearDays)), MONTH_CONVERSION_FACTOR)));
    int dayOfMonth = (int)FixedMath.floor(floorFixed(FixedMath.add(FixedMath.subtract(FixedMath.subtract(shifted, FixedMath.toFixed(yearDays)), floorFixed(FixedMath.multiply(MONTH_CONVERSION_FACTOR, FixedMath.toFixed(monthNumber)))), dayFraction)));

    int month = monthNumber < 14L ? (int)monthNumber - 1 : (int)monthNumber - 13;

    int year = month > 2 ? yearIndex - 4716 : yearIndex - 4715;

    long hours = FixedMath.multiply(dayFraction, FixedMath.toFixed(24));
    return new GregorianDate(year, month, dayOfMonth, hours);
  }

  /**
   * Pulls a Gregorian date back into range by at most one month each way, or two forward when the
   * first step lands in February. Examples: (2024, 3, 0) becomes 29 February 2024; (2023, 1, 0)
   * uses index 0 and becomes 31 December 2022; (2023, 1, 60) steps through February and becomes 1
   * March 2023.
   */
  private static final NormalizedDate normalizeDate(int year, int month, int day) {
    if (month < 1) {
      month = 12 + month;
      --year;
    }
    if (day < 1) {
      --month;
      day = DAYS_IN_MONTH[month] + day;
      if (month == 2) day += isLeapYear(year);
      if (month < 1) {
        month = 12 + month;
        --year;
      }
    }
    if (month > 12) {
      month -= 12;
      ++year;
    }
    int monthLength;
    if (month == 2) monthLength = DAYS_IN_MONTH[month] + isLeapYear(year);
    else {
      monthLength = DAYS_IN_MONTH[month];
    }
    if (day > monthLength) {
      day -= monthLength;
      ++month;
      if (month == 2) {
        int febLength = DAYS_IN_MONTH[month] + isLeapYear(year);
        if (day > febLength) {
          day -= febLength;
          ++month;
        }
      }
      if (month > 12) {
        month -= 12;
        ++year;
      }
    }
    return new NormalizedDate(year, month, day);
  }

  /**
   * Works on the raw long, so the argument must be a plain whole day count, not a FixedMath value.
   */
  int weekday(long julianDay) {
    return (int)((julianDay + 1L) % 7L);
  }

  /**
   * Returns 0 or 1 so it can be added to February's 28: 2024 and 2000 give 1, 1900 gives 0.
   */
  private static final int isLeapYear(int year) {
    int leap = 0;
    if (year % 4 == 0) leap = 1;
    if (year % 100 == 0) {
      leap = 0;
      if (year % 400 == 0) leap = 1;
    }
    return leap;
  }

  /**
   * Julian day of a Gregorian date, treating January and February as months 13 and 14 of the year
   * before and adding the Gregorian correction 2 − A + A/4 with integer division; day is
   * fixed-point and may carry a fraction. Example 2000-01-01, day 1: Y 1999, M 13, A 19,
   * correction −13, so 2452653 + 428 + 1 − 13 − 1524.5 = 2451544.5.
   */
  private static final long julianDayFromCivil(int year, int month, long day)
  {
    int adjYear;
    int adjMonth;
    if (month > 2) {
      adjYear = year;
      adjMonth = month;
    } else {
      adjYear = year - 1;
      adjMonth = month + 12;
    }
    int century = adjYear / 100;
    int correction = 2 - century + century / 4;
    return FixedMath.subtract(FixedMath.add(FixedMath.add(floorFixed(FixedMath.multiply(DAYS_PER_YEAR, FixedMath.toFixed(adjYear + 4716))), floorFixed(FixedMath.multiply(MONTH_CONVERSION_FACTOR, FixedMath.toFixed(adjMonth + 1)))), FixedMath.add(day, FixedMath.toFixed(correction))), JD_OFFSET_1524);
  }

  /**
   * Arithmetic estimate of a Hijri date's day number from mean year and month lengths: (year − 1)
   * × 354.367068 + (month − 1) × 29.530589 + day − 1, floored, plus 1948439, the same base
   * julianToCivil subtracts. Year 1, month 1, day 1 gives exactly 1948439.
   */
  private static final int hijriDayNumber(int year, int month, int day) {
    long monthDays = FixedMath.multiply(FixedMath.subtract(FixedMath.toFixed(month), FixedMath.toFixed(1)), SYNODIC_MONTH);
    return (int) (FixedMath.floor(FixedMath.subtract(FixedMath.add(FixedMath.add(FixedMath.multiply(FixedMath.subtract(FixedMath.toFixed(year),
        FixedMath.toFixed(1)), LUNAR_YEAR_DAYS), monthDays), FixedMath.toFixed(day)), FixedMath.toFixed(1))) + 1948439L);
  }

  /**
   * Inverse of that estimate: days into the lunar year are the floored remainder mod 354.367068,
   * the month is that count divided by 29.530589 plus 1, and the day is the remainder of count +
   * 0.5 mod the month length, plus 1. Example: 400 days past the base gives 45 days into year 2,
   * so month 2, day 16.
   */
  private static final CivilDate julianToCivil(long julianDay, int unusedA, int unusedB, int unusedC) {
    long shifted = FixedMath.subtract(julianDay, FixedMath.toFixed(1948439));
    long cycleDays = floorFixed(remainderOf(shifted, LUNAR_YEAR_DAYS));
    int day = (int)FixedMath.floor(FixedMath.add(floorFixed(remainderOf(FixedMath.add(cycleDays, HALF_DAY), SYNODIC_MONTH)), FixedMath.toFixed(1)));
    int month = (int)FixedMath.floor(FixedMath.add(floorFixed(FixedMath.divide(cycleDays, SYNODIC_MONTH)), FixedMath.toFixed(1)));
    int year = (int)FixedMath.floor(FixedMath.add(FixedMath.divide(FixedMath.subtract(shifted, cycleDays), LUNAR_YEAR_DAYS), FixedMath.toFixed(1)));
    if (day > 30) {
      day -= 30;
      ++month;
    }
    if (month > 12) {
      month -= 12;
      ++year;
    }
    return new CivilDate(year, month, day);
  }

  /**
   * For positive inputs, first minus second times the whole quotient: remainderOf(400, 354.367068)
   * gives about 45.63.
   */
  private static final long remainderOf(long first, long second)
  {
    int quotient = (int)FixedMath.floor(floorFixed(FixedMath.divide(first, second)));
    if (quotient < 0) {
      --quotient;
    }
    return FixedMath.subtract(first, FixedMath.multiply(second, FixedMath.toFixed(quotient)));
  }

  /**
   * Angle of the point (x = numerator, y = denominator) as atan(y/x), moved into 0 to 2 pi: x
   * below zero adds pi and x above zero with y below zero adds 2 pi; x of zero gives pi/2 whatever
   * y is. Example x = −1, y = 1 gives −pi/4 + pi = 3pi/4.
   */
  private static final long atan2(long numerator, long denominator)
  {
    long angle;
    if (numerator == 0L) {
      angle = FixedMath.multiply(HALF_DAY, FixedMath.PI);
    } else {
      angle = FixedMath.atan(FixedMath.divide(denominator, numerator));
    }
    if ((numerator > 0L) && (denominator < 0L)) {
      angle = FixedMath.add(FixedMath.multiply(FixedMath.toFixed(2), FixedMath.PI), angle);
    }
    if (numerator < 0L) {
      angle = FixedMath.add(FixedMath.PI, angle);
    }
    return angle;
  }

  /**
   * Ecliptic longitude and latitude in radians to right ascension and declination with the fixed
   * obliquity. computeSolarEvents passes latitude 0, which reduces declination to asin(sin eps ×
   * sin lambda).
   */
  private static final SunCoordinates sunCoordinates(long eclipticLongitude, long eclipticLatitude, long unusedA, long unusedB)
  {
    long obliquityRad = FixedMath.multiply(OBLIQUITY_DEG, DEG_TO_RAD);

    long declination = FixedMath.asin(FixedMath.add(FixedMath.multiply(FixedMath.sin(eclipticLatitude), FixedMath.cos(obliquityRad)), FixedMath.multiply(FixedMath.multiply(FixedMath.cos(eclipticLatitude), FixedMath.sin(obliquityRad)), FixedMath.sin(eclipticLongitude))));

    long xComponent = FixedMath.subtract(FixedMath.multiply(FixedMath.sin(eclipticLongitude), FixedMath.cos(obliquityRad)), FixedMath.multiply(FixedMath.tan(eclipticLatitude), FixedMath.sin(obliquityRad)));

    long rightAscension = atan2(FixedMath.cos(eclipticLongitude), xComponent);
    return new SunCoordinates(rightAscension, declination);
  }

  /**
   * Newton iteration on E − e sin E = M starting from E = M; correction starts at 1 so the loop
   * runs at least once. For M = 1 rad and e = 0.0167 the first step gives E ≈ 1.0142. Stops once
   * the last correction computed is at most EPSILON.
   */
  private static final long solveKeplerEquation(long meanAnomaly, long eccentricity) {
    long correction = FixedMath.toFixed(1);
    long estimate = meanAnomaly;
    long tolerance = EPSILON;

    while (FixedMath.abs(correction) > tolerance) {
      correction = FixedMath.subtract(FixedMath.subtract(estimate, FixedMath.multiply(eccentricity, FixedMath.sin(estimate))), meanAnomaly);
      estimate = FixedMath.subtract(estimate, FixedMath.divide(correction, FixedMath.subtract(FixedMath.toFixed(1), FixedMath.multiply(eccentricity, FixedMath.cos(estimate)))));
    }

    return estimate;
  }

  /**
   * Sun times for a date from a low-order solar theory in Julian centuries: mean longitude, mean
   * anomaly, eccentricity and obliquity polynomials give the equation of time, and Kepler's
   * equation gives the true longitude and so the declination. Noon is 12 − equation − zoneTerm +
   * longitudeTerm × 12/pi, with sunrise and sunset one hour angle either side. Callers pass
   * negated longitude and zone, so longitude 45 degrees east, zone 3 and a zero equation give noon
   * at 12.
   */
  private static final SolarEvents computeSolarEvents(int year, int month, int day, long longitudeTerm, long latitudeTerm, long zoneTerm)
  {
    long zero6 = 0L; long zero7 = 0L;
    int polarFlag = 0;

    // Julian day of the date at 0h, e.g. 2451544.5 for 2000-01-01.
    long julianDay = julianDayFromCivil(year, month, FixedMath.toFixed(day));

    // Adding zoneTerm/24 shifts the instant by zoneTerm hours before counting centuries from base
    // day 2415020.
    long centuries = FixedMath.divide(FixedMath.subtract(FixedMath.add(julianDay, FixedMath.divide(zoneTerm, FixedMath.toFixed(24))), FixedMath.toFixed(2415020)), FixedMath.toFixed(36525));

    long meanLongitude = FixedMath.add(FixedMath.add(MEAN_LONGITUDE_BASE, FixedMath.multiply(MEAN_ANOMALY_RATE, centuries)), FixedMath.multiply(FixedMath.multiply(NUTATION_COEFF, centuries), centuries));

    // Brings L into 0 to 360, e.g. 1000.5 becomes 280.5 after two subtractions.
    long fullCircle = FixedMath.toFixed(360);
    while (meanLongitude > fullCircle) meanLongitude = FixedMath.subtract(meanLongitude, fullCircle);
    while (meanLongitude < 0L) meanLongitude = FixedMath.add(meanLongitude, fullCircle);
    long meanLongRad = FixedMath.multiply(meanLongitude, FixedMath.divide(FixedMath.PI, FixedMath.toFixed(180)));

    long meanAnomaly = FixedMath.subtract(FixedMath.subtract(FixedMath.add(SUN_MEAN_ANOMALY_BASE, FixedMath.multiply(SUN_ANOMALY_RATE, centuries)), FixedMath.multiply(FixedMath.multiply(ECCENTRICITY_TERM, centuries), centuries)), FixedMath.multiply(FixedMath.multiply(FixedMath.multiply(ABERRATION_COEFF, centuries), centuries), centuries));

    while (meanAnomaly > fullCircle) meanAnomaly = FixedMath.subtract(meanAnomaly, fullCircle);
    while (meanAnomaly < 0L) meanAnomaly = FixedMath.add(meanAnomaly, fullCircle);
    long anomalyRad = FixedMath.multiply(meanAnomaly, FixedMath.divide(FixedMath.PI, FixedMath.toFixed(180)));

    long eccentricity = FixedMath.subtract(FixedMath.subtract(ORBIT_ECCENTRICITY, FixedMath.multiply(ECCENTRICITY_RATE, centuries)), FixedMath.multiply(FixedMath.multiply(PRECESSION_COEFF, centuries), centuries));

    long obliquityRad = FixedMath.multiply(FixedMath.add(FixedMath.subtract(FixedMath.subtract(OBLIQUITY_BASE, FixedMath.multiply(OBLIQUITY_TERM, centuries)), FixedMath.multiply(FixedMath.multiply(OBLIQUITY_SECOND_TERM, centuries), centuries)), FixedMath.multiply(FixedMath.multiply(FixedMath.multiply(OBLIQUITY_THIRD_TERM, centuries), centuries), centuries)), FixedMath.divide(FixedMath.PI, FixedMath.toFixed(180)));

    // tan²(eps/2) is y in the equation-of-time series y sin 2L − 2e sin M + 4ey sin M cos 2L −
    // y²/2 sin 4L − 5/4 e² sin 2M, which comes out in radians; the division by 15 pi/180 turns it
    // into hours at 15 degrees per hour.
    long tanHalf = FixedMath.tan(FixedMath.multiply(HALF_DAY, obliquityRad));

    long tanSquared = FixedMath.multiply(tanHalf, tanHalf);

    long eqTerm1 = FixedMath.multiply(tanSquared, FixedMath.sin(FixedMath.multiply(FixedMath.toFixed(2), meanLongRad)));

    long eqTerm2 = FixedMath.multiply(FixedMath.multiply(FixedMath.toFixed(2), eccentricity), FixedMath.sin(anomalyRad));

    long eqTerm3 = FixedMath.multiply(FixedMath.multiply(FixedMath.multiply(FixedMath.multiply(FixedMath.toFixed(4), eccentricity), tanSquared), FixedMath.sin(anomalyRad)), FixedMath.cos(FixedMath.multiply(FixedMath.toFixed(2), meanLongRad)));

    long eqTerm4 = FixedMath.multiply(FixedMath.multiply(FixedMath.multiply(HALF_DAY, tanSquared), tanSquared), FixedMath.sin(FixedMath.multiply(FixedMath.toFixed(4), meanLongRad)));

    long eqTerm5 = FixedMath.multiply(FixedMath.multiply(FixedMath.multiply(FixedMath.multiply(FixedMath.toFixed(5), QUARTER_DAY), eccentricity), eccentricity), FixedMath.sin(FixedMath.multiply(FixedMath.toFixed(2), anomalyRad)));

    // Equation of time in hours
    long equation = FixedMath.divide(FixedMath.multiply(FixedMath.subtract(FixedMath.subtract(FixedMath.add(FixedMath.subtract(eqTerm1, eqTerm2), eqTerm3), eqTerm4), eqTerm5), FixedMath.toFixed(180)), FixedMath.multiply(FixedMath.toFixed(15), FixedMath.PI));

    // Eccentric anomaly, turned into the true anomaly by 2 atan(sqrt((1+e)/(1−e)) tan(E/2)); the
    // true longitude is then L + true anomaly − M.
    long solvedAnomaly = solveKeplerEquation(anomalyRad, eccentricity);

    long ellipticFactor = FixedMath.multiply(FixedMath.sqrt(FixedMath.divide(FixedMath.add(FixedMath.toFixed(1), eccentricity), FixedMath.subtract(FixedMath.toFixed(1), eccentricity))), FixedMath.tan(FixedMath.multiply(HALF_DAY, solvedAnomaly)));

    SunCoordinates sun = sunCoordinates(FixedMath.subtract(FixedMath.add(meanLongRad, FixedMath.multiply(FixedMath.toFixed(2), FixedMath.atan(ellipticFactor))), anomalyRad), 0L, zero6, zero7);

    long rightAscension = sun.rightAscension;
    long solarDeclination = sun.declination;

    // Local noon; meridian and noon hold the same value.
    long noon = FixedMath.add(FixedMath.subtract(FixedMath.subtract(FixedMath.toFixed(12), equation), zoneTerm), FixedMath.divide(FixedMath.multiply(longitudeTerm, FixedMath.toFixed(12)), FixedMath.PI));
    long meridian = noon;

    // cos H = (sin h − sin dec sin lat)/(cos dec cos lat) with h the horizon altitude.
    long cosHourAngle = FixedMath.divide(FixedMath.subtract(FixedMath.sin(FixedMath.multiply(HORIZON_ALTITUDE_ALT, RADIANS_PER_DEGREE)), FixedMath.multiply(FixedMath.sin(solarDeclination), FixedMath.sin(latitudeTerm))), FixedMath.multiply(FixedMath.cos(solarDeclination), FixedMath.cos(latitudeTerm)));
    // The sun does not rise or does not set on this day: clamp and flag it
    if (cosHourAngle > FixedMath.toFixed(1)) {
      polarFlag = 16;
      cosHourAngle = FixedMath.toFixed(1);
    } else if (cosHourAngle < FixedMath.toFixed(-1)) {
      polarFlag = 16;
      cosHourAngle = FixedMath.toFixed(-1);
    }
    // After the clamp, cos H = 1 gives H = 0 so sunrise, noon and sunset coincide, and −1 gives H
    // = 12 hours. polarFlag 16 is compared only against zero by computeSunTimes.
    long hourAngle = FixedMath.divide(FixedMath.multiply(FixedMath.acos(cosHourAngle), FixedMath.toFixed(12)), FixedMath.PI);
    long sunrise = FixedMath.subtract(noon, hourAngle);
    long sunset = FixedMath.add(noon, hourAngle);

    return new SolarEvents(sunrise, meridian, sunset, rightAscension, solarDeclination, polarFlag, julianDay);
  }

  /**
   * Repeats the morning and evening twilight calculation for the given date at the substitute
   * latitude ±inputs[9], signed like the real latitude, and returns evening twilight minus sunset
   * and sunrise minus morning twilight as fractions of that night's length. Example: a 10-hour
   * night with the evening time 1.5 hours after sunset gives start 0.15; computeSunTimes
   * multiplies these fractions by the real night length.
   */
  private final TimeRange computeTimeRange(int year, int month, int day, long[] inputs, long unusedA, long unusedB)
  {
    long tiltAngle;
    if (inputs[2] < 0L)
      tiltAngle = -FixedMath.abs(inputs[9]);
    else {
      tiltAngle = FixedMath.abs(inputs[9]);
    }
    SolarEvents solar = computeSolarEvents(year, month, day, -inputs[1], tiltAngle, -inputs[5]);

    long sunrise = solar.sunrise;
    long meridian = solar.meridian;
    long sunset = solar.sunset;
    long rightAscension = solar.rightAscension;
    long declination = solar.declination;
    int polarFlag = solar.polarFlag;

    long declinationSum = FixedMath.multiply(FixedMath.sin(declination), FixedMath.sin(tiltAngle));
    long declinationDiff = FixedMath.multiply(FixedMath.cos(declination), FixedMath.cos(tiltAngle));
    // Night length: sunrise 6 and sunset 20 give 10 hours.
    long dayOffset = FixedMath.subtract(FixedMath.toFixed(24), FixedMath.subtract(sunset, sunrise));

    long fajrTime = FixedMath.subtract(FixedMath.subtract(meridian, FixedMath.multiply(FixedMath.acos(FixedMath.divide(FixedMath.subtract(FixedMath.sin(-inputs[6]), declinationSum), declinationDiff)), HOURS_PER_RADIAN)), inputs[0]);

    long ishaTime;
    // A zero inputs[7] means a fixed delay after sunset instead of an angle.
    if (inputs[7] != 0L) {
       ishaTime = FixedMath.add(FixedMath.add(meridian, FixedMath.multiply(FixedMath.acos(FixedMath.divide(FixedMath.subtract(FixedMath.sin(-inputs[7]), declinationSum), declinationDiff)), HOURS_PER_RADIAN)), inputs[0]);
    } else
    {
      ishaTime = FixedMath.add(sunset, inputs[10]);
    }

    // Both parts as fractions of the night length
    long startTime = FixedMath.divide(FixedMath.subtract(ishaTime, sunset), dayOffset);
    long endTime = FixedMath.divide(FixedMath.subtract(sunrise, fajrTime), dayOffset);

    return new TimeRange(startTime, endTime);
  }

  /**
   * Fills results for one date and returns 0 when the afternoon time had to fall back, else 1.
   * Order matters: sun events at the real latitude, optional horizon dip, a switch to the
   * substitute latitude for polar or near-polar days, then sunrise, meridian, sunset, afternoon,
   * morning and evening twilight, and results[9]. The evening step reads timeRangeA as the morning
   * step left it.
   */
  private final int computeSunTimes(int year, int month, int day, long[] inputs, long[] results)
  {
    int result = 1;

    int recalculated = 0;

    long tiltAngle = 0L; long seedA = 0L; long seedB = 0L;
    long timeRangeA = 0L; long timeRangeB = 0L;

    SolarEvents solar = computeSolarEvents(year, month, day, -inputs[1], inputs[2], -inputs[5]);

    long sunrise = solar.sunrise;
    long meridianTime = solar.meridian;
    long sunset = solar.sunset;
    long rightAscension = solar.rightAscension;
    long declination = solar.declination;
    int polarFlag = solar.polarFlag;

    // sin dec sin lat and cos dec cos lat, the shared parts of the hour-angle formula cos H = (sin
    // h − first)/second for any altitude h.
    long declinationSum = FixedMath.multiply(FixedMath.sin(declination), FixedMath.sin(inputs[2]));
    long declinationDiff = FixedMath.multiply(FixedMath.cos(declination), FixedMath.cos(inputs[2]));

    long offsetA = 0L;
    long offsetB = 0L;

    // Horizon dip for the heights in inputs[3] and inputs[4]
    if ((polarFlag == 0) && (FixedMath.abs(inputs[2]) < SUNRISE_ANGLE) && ((inputs[4] != 0L) || (inputs[3] != 0L)))
    {
      long unusedA = 0L;
      long unusedB = 0L;

      // Hour angle at the standard horizon altitude; each offset is this minus the hour angle at
      // that altitude plus the dip angle pi/2 − asin(R/(R+h)), in hours. At h = 100 m the dip
      // angle is about 0.0056 rad.
      long solvedAnomaly = FixedMath.acos(FixedMath.divide(FixedMath.subtract(FixedMath.sin(FixedMath.multiply(HORIZON_ALTITUDE, RADIANS_PER_DEGREE)), declinationSum), declinationDiff));

      long radiusThousands = FixedMath.multiply(EARTH_RADIUS_KM, FixedMath.toFixed(1000));
      // offsetA, from height inputs[3], is added to sunset and evening twilight; offsetB, from
      // inputs[4], is subtracted from sunrise, morning twilight and results[9].
      offsetA = FixedMath.multiply(FixedMath.subtract(solvedAnomaly, FixedMath.acos(FixedMath.divide(FixedMath.subtract(FixedMath.sin(FixedMath.add(FixedMath.multiply(HORIZON_ALTITUDE, RADIANS_PER_DEGREE), FixedMath.subtract(FixedMath.multiply(HALF_DAY, FixedMath.PI), FixedMath.asin(FixedMath.divide(radiusThousands, FixedMath.add(radiusThousands, inputs[3])))))), declinationSum), declinationDiff))), HOURS_PER_RADIAN);

      offsetB = FixedMath.multiply(FixedMath.subtract(solvedAnomaly, FixedMath.acos(FixedMath.divide(FixedMath.subtract(FixedMath.sin(FixedMath.add(FixedMath.multiply(HORIZON_ALTITUDE, RADIANS_PER_DEGREE), FixedMath.subtract(FixedMath.multiply(HALF_DAY, FixedMath.PI), FixedMath.asin(FixedMath.divide(radiusThousands, FixedMath.add(radiusThousands, inputs[4])))))), declinationSum), declinationDiff))), HOURS_PER_RADIAN);
    }

    long dayLength = FixedMath.subtract(sunset, sunrise);
    // A day of 0.5 hours, or a polar flag, switches sunrise, sunset, meridian and declination to
    // the substitute latitude, and the afternoon shadow then uses it too.
    if ((polarFlag != 0) || (FixedMath.abs(dayLength) <= FixedMath.toFixed(1)) || (FixedMath.abs(dayLength) >= FixedMath.toFixed(23)))
    {
      recalculated = 1;

      if (inputs[2] < 0L)
        tiltAngle = -FixedMath.abs(inputs[9]);
      else {
        tiltAngle = FixedMath.abs(inputs[9]);
      }
      SolarEvents solar2 = computeSolarEvents(year, month, day, -inputs[1], tiltAngle, -inputs[5]);

      sunrise = solar2.sunrise;
      long meridian1 = solar2.meridian;
      sunset = solar2.sunset;
      rightAscension = solar2.rightAscension;
      declination = solar2.declination;
      polarFlag = solar2.polarFlag;
      meridianTime = meridian1;

      declinationSum = FixedMath.multiply(FixedMath.sin(declination), FixedMath.sin(tiltAngle));
      declinationDiff = FixedMath.multiply(FixedMath.cos(declination), FixedMath.cos(tiltAngle));
    }

    // Only the meridian is wrapped, by adding 24 when negative.
    if (meridianTime < 0L)
      meridianTime = FixedMath.add(meridianTime, FixedMath.toFixed(24));
    results[2] = FixedMath.subtract(sunrise, offsetB);

    results[3] = FixedMath.add(meridianTime, inputs[0]);
    results[5] = FixedMath.add(FixedMath.add(sunset, offsetA), inputs[0]);

    // Shadow ratio = factor + tan|dec − lat|; the sun altitude is atan(1/ratio). With factor 1 and
    // dec equal to lat, ratio 1 gives 45 degrees.
    long asrShadowLength;
    if (recalculated != 0)
      asrShadowLength = FixedMath.add(inputs[8], FixedMath.tan(FixedMath.abs(FixedMath.subtract(declination, tiltAngle))));
    else {
      asrShadowLength = FixedMath.add(inputs[8], FixedMath.tan(FixedMath.abs(FixedMath.subtract(declination, inputs[2]))));
    }
    long cosAsrHourAngle = FixedMath.divide(FixedMath.subtract(FixedMath.sin(FixedMath.atan(FixedMath.divide(FixedMath.toFixed(1), asrShadowLength))), declinationSum), declinationDiff);

    long asrHourAngle;
    // If no hour angle exists, the time is fixed at 3.5 hours after the meridian and the method
    // returns 0.
    if (FixedMath.abs(cosAsrHourAngle) > FixedMath.toFixed(1)) {
  	    asrHourAngle = FixedMath.parse("3.5");
  	    result = 0;
    }
  	else {
  		asrHourAngle = FixedMath.multiply(FixedMath.acos(cosAsrHourAngle), HOURS_PER_RADIAN);
  	}

    results[4] = FixedMath.add(FixedMath.add(meridianTime, asrHourAngle), inputs[0]);

    long fajrOffset = FixedMath.divide(FixedMath.subtract(FixedMath.sin(-inputs[6]), declinationSum), declinationDiff);

    // Below the limit the morning time is meridian − acos hour angle − offsetB + inputs[0], and
    // results[7] copies it.
    if (FixedMath.abs(inputs[2]) < HIGH_LATITUDE_LIMIT) {
      results[1] = FixedMath.add(FixedMath.subtract(meridianTime, FixedMath.add(FixedMath.multiply(FixedMath.acos(fajrOffset), HOURS_PER_RADIAN), offsetB)), inputs[0]);
      results[7] = results[1];
    } else {
      // High latitude: results[1] takes its night fraction from 21 December (southern latitudes)
      // or 21 June at the substitute latitude and switches to it when |fajrOffset| exceeds 0.45 +
      // 1.3369 × angle; results[7] takes the fraction from the actual date when |fajrOffset|
      // exceeds 1. Example: 0.15 of a 6-hour night puts the time 0.9 hours before sunrise.
      TimeRange rangeFirst;
      if (inputs[2] < 0L)
        rangeFirst = computeTimeRange(year, 12, 21, inputs, timeRangeA, timeRangeB);
      else {
        rangeFirst = computeTimeRange(year, 6, 21, inputs, timeRangeA, timeRangeB);
      }
      timeRangeA = rangeFirst.start;
      long rangeFirstEnd = rangeFirst.end;
      // With 18 degrees (about 0.314 rad) the threshold is about 0.87.
      if (FixedMath.abs(fajrOffset) > FixedMath.add(REFRACTION_LIMIT, FixedMath.multiply(TWILIGHT_FACTOR, inputs[6])))
        results[1] = FixedMath.subtract(sunrise, FixedMath.multiply(FixedMath.subtract(FixedMath.toFixed(24), FixedMath.subtract(sunset, sunrise)), rangeFirstEnd));
      else {
        results[1] = FixedMath.add(FixedMath.subtract(meridianTime, FixedMath.add(FixedMath.multiply(FixedMath.acos(fajrOffset), HOURS_PER_RADIAN), offsetB)), inputs[0]);
      }

      results[7] = results[1];

      // Overwrites timeRangeA with the same-date fraction, which the evening branch below then
      // uses.
      if (FixedMath.abs(fajrOffset) > FixedMath.toFixed(1)) {
        TimeRange rangeSecond = computeTimeRange(year, month, day, inputs, seedA, seedB);
        timeRangeA = rangeSecond.start;
        long rangeSecondEnd = rangeSecond.end;
        results[7] = FixedMath.subtract(sunrise, FixedMath.multiply(FixedMath.subtract(FixedMath.toFixed(24), FixedMath.subtract(sunset, sunrise)), rangeSecondEnd));
      } else {
        results[7] = FixedMath.add(FixedMath.subtract(meridianTime, FixedMath.add(FixedMath.multiply(FixedMath.acos(fajrOffset), HOURS_PER_RADIAN), offsetB)), inputs[0]);
      }
    }

    // Same pattern for the evening: meridian + hour angle + offsetA + inputs[0] below the latitude
    // limit, night fractions above it.
    if (inputs[7] != 0L) {
      long ishaOffset = FixedMath.divide(FixedMath.subtract(FixedMath.sin(-inputs[7]), declinationSum), declinationDiff);

      if (FixedMath.abs(inputs[2]) < HIGH_LATITUDE_LIMIT) {
        results[6] = FixedMath.add(meridianTime, FixedMath.add(FixedMath.add(FixedMath.multiply(FixedMath.acos(ishaOffset), HOURS_PER_RADIAN), offsetA), inputs[0]));
        results[8] = results[6];
      }
      else {
        // timeRangeA here is the solstice fraction, or the same-date one if the morning step
        // replaced it.
        if (FixedMath.abs(ishaOffset) > FixedMath.add(REFRACTION_LIMIT, FixedMath.multiply(TWILIGHT_FACTOR, inputs[7])))
          results[6] = FixedMath.add(sunset, FixedMath.multiply(FixedMath.subtract(FixedMath.toFixed(24), FixedMath.subtract(sunset, sunrise)), timeRangeA));
        else {
          results[6] = FixedMath.add(meridianTime, FixedMath.add(FixedMath.add(FixedMath.multiply(FixedMath.acos(ishaOffset), HOURS_PER_RADIAN), offsetA), inputs[0]));
        }

        if (FixedMath.abs(ishaOffset) > FixedMath.toFixed(1)) {
          TimeRange ishaRange = computeTimeRange(year, month, day, inputs, seedA, seedB);
          long rangeStart = ishaRange.start;
          long rangeEnd = ishaRange.end;
          results[8] = FixedMath.add(sunset, FixedMath.multiply(FixedMath.subtract(FixedMath.toFixed(24), FixedMath.subtract(sunset, sunrise)), rangeStart));
        } else {
          results[8] = FixedMath.add(meridianTime, FixedMath.add(FixedMath.add(FixedMath.multiply(FixedMath.acos(ishaOffset), HOURS_PER_RADIAN), offsetA), inputs[0]));
        }
      }
    }
    else {
      // Fixed delay counted from results[5], which already includes offsetA and inputs[0].
      results[6] = FixedMath.add(results[5], inputs[10]);
      results[8] = results[6];
    }

    // cos H for the 4.2 degree altitude in inputs[11]; results[9] is that hour angle before the
    // meridian.
    long asrOffset = FixedMath.divide(FixedMath.subtract(FixedMath.sin(inputs[11]), declinationSum), declinationDiff);

    // Falls back to sunrise plus a quarter hour when no hour angle exists, or when the latitude is
    // 1.134 rad (about 65 degrees) or more on a polar-flagged day.
    if (((FixedMath.abs(inputs[2]) >= FixedMath.parse("1.134")) && (polarFlag != 0)) || (FixedMath.abs(asrOffset) > FixedMath.toFixed(1)))
      results[9] = FixedMath.add(results[2], QUARTER_DAY);
    else {
      results[9] = FixedMath.add(FixedMath.subtract(meridianTime, FixedMath.add(FixedMath.multiply(FixedMath.acos(asrOffset), HOURS_PER_RADIAN), offsetB)), inputs[0]);
    }

    return result;
  }

  /**
   * Initial great-circle bearing from the canvas location, read in degrees, to Makkah in whole
   * degrees 0 to 359: angleOfVector(sin dLon cos latM, cos lat sin latM − sin lat cos latM cos
   * dLon), converted to degrees and floored. A bearing of −30.4 floors to −31 and returns 329.
   */
  public static final int qiblaBearing() {
    long longDiff = FixedMath.subtract(MAKKAH_LONGITUDE, output.longitudeValue);
    long toMakkah = degreesToRadians(longDiff);
    int bearing = (int)FixedMath.floor(radiansToDegrees(angleOfVector(FixedMath.multiply(FixedMath.sin(toMakkah), FixedMath.cos(degreesToRadians(MAKKAH_LATITUDE))), FixedMath.subtract(FixedMath.multiply(FixedMath.cos(degreesToRadians(output.latitudeValue)), FixedMath.sin(degreesToRadians(MAKKAH_LATITUDE))), FixedMath.multiply(FixedMath.multiply(FixedMath.sin(degreesToRadians(output.latitudeValue)), FixedMath.cos(degreesToRadians(MAKKAH_LATITUDE))), FixedMath.cos(toMakkah))))));

    if (bearing < 0) {
      return 360 + bearing;
    }
    return bearing;
  }

  // Distance to Makkah: arc degrees times 60, times 1.1515 when the flag is set.
  public static final long kaabaDistance(boolean inMiles) {
    long longDiff = FixedMath.subtract(MAKKAH_LONGITUDE, output.longitudeValue);
    // Central angle in degrees by the spherical law of cosines on the same two points.
    long wrapped = radiansToDegrees(FixedMath.acos(FixedMath.add(FixedMath.multiply(FixedMath.sin(degreesToRadians(MAKKAH_LATITUDE)), FixedMath.sin(degreesToRadians(output.latitudeValue))), FixedMath.multiply(FixedMath.multiply(FixedMath.cos(degreesToRadians(MAKKAH_LATITUDE)), FixedMath.cos(degreesToRadians(output.latitudeValue))), FixedMath.cos(degreesToRadians(longDiff))))));
    // A 10 degree arc gives 600, or 690.9 with the flag.
    if (!inMiles)
    	return FixedMath.multiply(wrapped, FixedMath.toFixed(60));
    else {
    	return FixedMath.multiply(FixedMath.multiply(wrapped, FixedMath.toFixed(60)), FixedMath.parse("1.1515"));
    }
  }

  // Degrees to radians
  private static final long degreesToRadians(long l)
  {
    return FixedMath.divide(FixedMath.multiply(l, FixedMath.PI), FixedMath.toFixed(180));
  }

  // Radians to degrees
  private static final long radiansToDegrees(long l)
  {
    return FixedMath.divide(FixedMath.multiply(l, FixedMath.toFixed(180)), FixedMath.PI);
  }

  /**
   * Same quadrants as Math.atan2(first, second), result in −pi to pi: (1, −1) gives pi − pi/4 =
   * 3pi/4 and (−1, −1) gives −3pi/4; a second of zero gives ±pi/2 by the sign of first, and (0, 0)
   * gives 0.
   */
  public static final long angleOfVector(long first, long second)
  {
    if ((first == 0L) && (second == 0L))
      return 0L;
    if (second > 0L) {
      return FixedMath.atan(FixedMath.divide(first, second));
    }
    if (second < 0L) {
      if (first < 0L) {
        return FixedMath.multiply(FixedMath.subtract(FixedMath.PI, FixedMath.atan(FixedMath.divide(first, second))), FixedMath.toFixed(-1));
      }
      return FixedMath.subtract(FixedMath.PI, FixedMath.atan(FixedMath.multiply(FixedMath.divide(first, second), FixedMath.toFixed(-1))));
    }if (first < 0L) {
      return FixedMath.multiply(FixedMath.divide(FixedMath.PI, FixedMath.toFixed(2)), FixedMath.toFixed(-1));
    }
    return FixedMath.divide(FixedMath.PI, FixedMath.toFixed(2));
  }

  // Largest whole number not above the value.
  public static final long floorFixed(long l)
  {
    // Rounds, floors, then steps down one if that exceeds l: 2.7 rounds to 3 and gives 2, −2.3
    // rounds to −2 and gives −3.
    long floorValue = FixedMath.toFixed(FixedMath.floor(FixedMath.round(l, 0)));
    long whole = floorValue <=l ? floorValue :FixedMath.subtract(floorValue, FixedMath.toFixed(1));
    return FixedMath.subtract(l, FixedMath.subtract(l, whole));
  }

  /**
   * Right ascension and declination in radians from sunCoordinates.
   */
  static final class SunCoordinates
  {
    public long rightAscension;
    public long declination;

    public SunCoordinates(long rightAscension, long declination)
    {
      this.rightAscension = rightAscension;
      this.declination = declination;
    }
  }

  /**
   * Fractions of night length from computeTimeRange: start after sunset, end before sunrise.
   */
  static final class TimeRange
  {
    public long start;
    public long end;

    public TimeRange(long start, long end)
    {
      this.start = start;
      this.end = end;
    }
  }

  /**
   * Times in hours of the local day and angles in radians; polarFlag is 0 or 16; julianDay is the
   * fixed-point Julian day at 0h.
   */
  static final class SolarEvents
  {
    public long sunrise;
    public long meridian;
    public long sunset;
    public long rightAscension;
    public long declination;
    public long julianDay;
    public int polarFlag;

    public SolarEvents(long sunrise, long meridian, long sunset, long rightAscension, long declination, int polarFlag, long julianDay)
    {
      this.sunrise = sunrise;
      this.meridian = meridian;
      this.sunset = sunset;
      this.rightAscension = rightAscension;
      this.declination = declination;
      this.polarFlag = polarFlag;
      this.julianDay = julianDay;
    }
  }

  static final class DateParts
  {
    public int year;
    public int month;
    public int day;

    public DateParts(int year, int month, int day)
    {
      this.year = year;
      this.month = month;
      this.day = day;
    }
  }

  /**
   * Arithmetic Hijri estimate from julianToCivil, before the table correction.
   */
  static final class CivilDate
  {
    public int year;
    public int month;
    public int day;

    public CivilDate(int year, int month, int day)
    {
      this.year = year;
      this.month = month;
      this.day = day;
    }
  }

  /**
   * Gregorian date as pulled into range by normalizeDate.
   */
  static final class NormalizedDate
  {
    public int year;
    public int month;
    public int day;

    public NormalizedDate(int year, int month, int day)
    {
      this.year = year;
      this.month = month;
      this.day = day;
    }
  }

  /**
   * Result of julianToGregorian; dayFraction holds hours, not a fraction of a day.
   */
  static final class GregorianDate
  {
    public int year;
    public int month;
    public int day;
    public long dayFraction;

    public GregorianDate(int year, int month, int day, long dayFraction)
    {
      this.year = year;
      this.month = month;
      this.day = day;
      this.dayFraction = dayFraction;
    }
  }

  /**
   * Result of dateDetails, with the Hijri fields possibly rolled to day 1 of the next month;
   * offset comes from monthInfo.
   */
  public static final class DateDetails
  {
    public int hijriYear;
    public int hijriMonth;
    public int hijriDay;
    public int gregYear;
    public int gregMonth;
    public int gregDay;
    public int dayOfWeek;
    public int offset;

    public DateDetails(int hijriYear, int hijriMonth, int hijriDay, int gregYear, int gregMonth, int gregDay, int dayOfWeek, int offset)
    {
      this.hijriYear = hijriYear;
      this.hijriMonth = hijriMonth;
      this.hijriDay = hijriDay;
      this.gregYear = gregYear;
      this.gregMonth = gregMonth;
      this.gregDay = gregDay;
      this.dayOfWeek = dayOfWeek;
      this.offset = offset;
    }
  }

  /**
   * Result of hijriFromGregorian, weekday 0 for Sunday; that method always sets adjust to 0.
   */
  public static final class HijriDate
  {
    public int year;
    public int month;
    public int day;
    public int weekday;
    public int adjust;

    public HijriDate(int year, int month, int day, int weekday, int adjust)
    {
      this.year = year;
      this.month = month;
      this.day = day;
      this.weekday = weekday;
      this.adjust = adjust;
    }
  }

  /**
   * Gregorian date and weekday of a Hijri month's first day from monthInfo, which sets offset to
   * 1.
   */
  public static final class MonthInfo
  {
    public int gregYear;
    public int gregMonth;
    public int gregDay;
    public int weekday;
    public int offset;

    public MonthInfo(int gregYear, int gregMonth, int gregDay, int weekday, int offset)
    {
      this.gregYear = gregYear;
      this.gregMonth = gregMonth;
      this.gregDay = gregDay;
      this.weekday = weekday;
      this.offset = offset;
    }
  }
}
