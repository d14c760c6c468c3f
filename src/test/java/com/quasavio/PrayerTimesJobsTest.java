/*
 * Drives the PrayerTimes MIDlet end to end through the Host harness, one test per user job, and
 * reads fields of its main canvas, settings screen and forms after each step. A push-registry
 * delegate is registered once before the tests; it keeps the MIDlet name and time of each alarm in
 * two static fields, which p10 reads after Exit. Helpers chain the steps from the start through
 * the expiry form, the first-run city question and the numbered settings list. Stored values are
 * checked through Host.record by record id and byte position, and p11 deletes the emulator's
 * folder before using the "file" store, so the restart reads only its own records.
 */
package com.quasavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Host;
import javax.microedition.lcdui.TextField;

import lib.math.fixed.FixedMath;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.io.PushRegistryDelegate;

/**
 * The Prayer Times jobs P1-P11, each from the MIDlet's start in MicroEmulator's headless mode.
 * The copy has expired, so every job but P1 begins behind that check.
 */
public class PrayerTimesJobsTest {
	/**
	 * Set by AlarmRecorder on each registerAlarm call; p10 clears alarmMidlet before its second
	 * exit so a value left from the first cannot pass.
	 */
	static String alarmMidlet;
	static long alarmTime;

	@BeforeClass
	public static void recordAlarms() {
		// Runs once before any test, so every exit in the class hands its alarm to AlarmRecorder.
		ImplFactory.register(PushRegistryDelegate.class, new AlarmRecorder());
	}

	/** The host's push registry answers every alarm with an exception; this one keeps the alarm. */
	static class AlarmRecorder implements PushRegistryDelegate, Implementation {
		/**
		 * Keeps the alarm and returns 0; the other delegate methods do nothing and return false,
		 * an empty array or null.
		 */
		public long registerAlarm(String midlet, long time) {
			alarmMidlet = midlet;
			alarmTime = time;
			return 0;
		}

		public void registerConnection(String connection, String midlet, String filter) {
		}

		public boolean unregisterConnection(String connection) {
			return false;
		}

		public String[] listConnections(boolean available) {
			return new String[0];
		}

		public String getMIDlet(String connection) {
			return null;
		}

		public String getFilter(String connection) {
			return null;
		}
	}

	/** Starts the MIDlet, then steps behind its expiry check onto the splash. */
	static PrayerTimes startBehindExpiry(String rms) {
		PrayerTimes midlet = (PrayerTimes) Host.start("com.quasavio.PrayerTimes", rms);
		Host.await(midlet, "Copy has expired");
		// Only the flag is cleared here; callers then press Start, or in p2 call startApp and
		// press FIRE.
		midlet.mainScreen.expired = false;
		return midlet;
	}

	/** Picks the continent on the city picker's first form; returns the country form it loads. */
	static Form countries(PrayerTimes midlet, int continent) {
		Form continents = (Form) Host.await(midlet, "Select Continent");
		((ChoiceGroup) continents.get(0)).setSelectedIndex(continent, true);
		Host.press(continents, "Next");
		return (Form) Host.await(midlet, "Select Country");
	}

	/** From the splash through Start and the first-run city question (No) to the main screen. */
	static PrayerTimes mainScreen() {
		PrayerTimes midlet = startBehindExpiry("memory");
		Host.press(midlet.mainScreen, "Start");
		// Answering No keeps the default city, which p3 expects to be London.
		Host.press(Host.await(midlet, "Set a home city"), "No");
		Host.awaitScreen(midlet, midlet.mainScreen);
		return midlet;
	}

	static SettingsCanvas openSettings(PrayerTimes midlet) {
		Host.press(midlet.mainScreen, "Settings");
		Host.awaitScreen(midlet, midlet.mainScreen.settingsCanvas);
		return midlet.mainScreen.settingsCanvas;
	}

	/** Moves the settings cursor down to the numbered item and selects it. */
	static void selectSetting(SettingsCanvas settings, int item) {
		// Items are numbered from 1, so item 8 takes seven DOWN presses before Select.
		for (int i = 1; i < item; i++) {
			Host.key(settings, Canvas.DOWN);
		}
		Host.press(settings, "Select");
	}

	@Test
	public void p1StartShowsExpiredFormAndOkQuits() {
		PrayerTimes midlet = (PrayerTimes) Host.start("com.quasavio.PrayerTimes", "memory");
		Displayable expired = Host.await(midlet, "Copy has expired");
		assertTrue(Host.text((Form) expired).startsWith("This copy has now expired"));
		Host.press(expired, "Ok");
		assertNull(PrayerTimes.instance);
	}

	@Test
	public void p2MainScreenShowsTheDaysTimesAndTheClockRuns() {
		PrayerTimes midlet = startBehindExpiry("memory");
		PrayerTimesCanvas canvas = midlet.mainScreen;
		midlet.startApp();
		// After startApp, FIRE leaves the splash, the home city question appears, and
		// splashVisible is false once it is answered.
		Host.key(canvas, Canvas.FIRE);
		Host.press(Host.await(midlet, "Set a home city"), "No");
		Host.awaitScreen(midlet, canvas);
		assertFalse(PrayerTimesCanvas.splashVisible);
		assertTrue(Host.hasCommand(canvas, "Info"));
		for (int i = 0; i < 6; i++) {
			// Each of the six times must read like "5:42am": one or two hour digits, two minute
			// digits, then am or pm.
			assertTrue(canvas.prayerTimes[i], canvas.prayerTimes[i].matches("\\d{1,2}:\\d\\d[ap]m"));
		}
		assertTrue(canvas.hijriDate.endsWith(" A.H"));
		// formatTimeLeft(-1) must give hours and minutes below 60, such as "3:07".
		assertTrue(canvas.formatTimeLeft(-1).matches("\\d{1,2}:[0-5]\\d"));
		assertTrue(Host.painted(canvas) > 0);
		java.util.Calendar now = java.util.Calendar.getInstance();
		// Builds ":MM" with a leading zero, so minute 7 gives ":07", then waits until the running
		// clock text contains it after its first character.
		String minute = (now.get(java.util.Calendar.MINUTE) < 10 ? ":0" : ":") + now.get(java.util.Calendar.MINUTE);
		Host.waitUntil(new Host.Condition() {
			public boolean holds() {
				return canvas.clockText != null && canvas.clockText.indexOf(minute) > 0;
			}
		});
	}

	@Test
	public void p3InfoShowsTheSummary() {
		PrayerTimes midlet = mainScreen();
		Host.press(midlet.mainScreen, "Info");
		// With no city picked, the summary is for the default, London, using the Muslim World
		// League method.
		String summary = Host.text((Form) Host.await(midlet, "Summary Info"));
		assertTrue(summary, summary.indexOf("London, United Kingdom") > 0);
		assertTrue(summary, summary.indexOf("Latitude: 51.5N") > 0);
		assertTrue(summary, summary.indexOf("Longitude: 0.1W") > 0);
		assertTrue(summary, summary.indexOf("Qibla: 119") > 0);
		assertTrue(summary, summary.indexOf("Kaaba 29") > 0);
		assertTrue(summary, summary.indexOf("Timezone: GMT 0") > 0);
		assertTrue(summary, summary.indexOf("Calculation Method: Muslim World League") > 0);
	}

	@Test
	public void p4SettingsSaveTheirRecordsAndRecompute() {
		PrayerTimes midlet = mainScreen();
		PrayerTimesCanvas canvas = midlet.mainScreen;
		SettingsCanvas settings = openSettings(midlet);
		assertTrue(Host.painted(settings) > 0);
		selectSetting(settings, 8);
		Form clock = (Form) Host.await(midlet, "Change Clock Format");
		((ChoiceGroup) clock.get(0)).setSelectedIndex(1, true);
		Host.press(clock, "Save");
		Host.awaitScreen(midlet, settings);
		assertTrue(canvas.use24HourClock);
		assertTrue(canvas.needsRecalc);
		Host.press(settings, "Back");
		Host.awaitScreen(midlet, canvas);
		Host.painted(canvas);
		assertFalse(canvas.needsRecalc);
		// The sixth time then has no am or pm suffix, for example "21:05", and byte 1 of record 9
		// holds 1.
		assertTrue(canvas.prayerTimes[5], canvas.prayerTimes[5].matches("\\d{1,2}:\\d\\d"));
		assertEquals(1, Host.record("PRTB_record", 9)[1]);
	}

	@Test
	public void p5CityPickerSetsTheChosenCity() {
		PrayerTimes midlet = startBehindExpiry("memory");
		PrayerTimesCanvas canvas = midlet.mainScreen;
		Host.press(canvas, "Start");
		Host.press(Host.await(midlet, "Set a home city"), "Yes");
		Form countries = countries(midlet, 2);
		// Typing "sau" here and "Madi" on the city form is expected to end at Madinah, Saudi
		// Arabia.
		Host.type(countries, (TextField) countries.get(0), "sau");
		Host.press(countries, "Next");
		Form cities = (Form) Host.await(midlet, "Select City");
		Host.type(cities, (TextField) cities.get(0), "Madi");
		Host.press(cities, "Next");
		Host.awaitScreen(midlet, canvas);
		// cityPicker turns null once the pick is finished; the city fields are read only after
		// that.
		Host.waitUntil(new Host.Condition() {
			public boolean holds() {
				return midlet.mainScreen.cityPicker == null;
			}
		});
		assertEquals("Madinah", canvas.cityName);
		assertEquals("Saudi Arabia", canvas.countryName);
		assertEquals(4, canvas.calcMethod);
		// Madinah comes with method 4, a timezone of 3 hours in fixed point and latitude 24.5247,
		// and record 3 must hold the bytes 2, 19 and 1.
		assertEquals(FixedMath.toFixed(3), canvas.timezoneOffset);
		assertEquals(FixedMath.parse("24.5247"), canvas.latitudeValue);
		byte[] location = Host.record("PRTB_record", 3);
		assertEquals(2, location[1]);
		assertEquals(19, location[2]);
		assertEquals(1, location[3]);
		Host.painted(canvas);
		// The qibla angle is read after a paint and must lie strictly between 170 and 180.
		assertTrue(canvas.qiblaAngle > 170 && canvas.qiblaAngle < 180);
	}

	@Test
	public void p6PrayerAlertAtItsMinuteAndVolumeSetting() {
		PrayerTimes midlet = mainScreen();
		PrayerTimesCanvas canvas = midlet.mainScreen;
		Host.painted(canvas);
		// Sets prayer 3 to the current hour plus minutes / 60 in fixed point, so 14:30 gives 14.5.
		// With alert mode 1, updateNextPrayer finds prayer 3 due now and shows the alert screen.
		canvas.prayerMinutes[3] = FixedMath.add(FixedMath.toFixed(canvas.currentHour),
				FixedMath.divide(FixedMath.toFixed(canvas.currentMinute), FixedMath.toFixed(60)));
		canvas.alertModes[3] = 1;
		canvas.updateNextPrayer();
		Host.awaitScreen(midlet, canvas.alertScreen);
		assertEquals(3, canvas.activePrayerIndex);
		// The alert marks prayer 3 as both the active one and notified.
		assertTrue(canvas.prayerNotified[3]);
		Host.press(canvas.alertScreen, "Stop");
		Host.awaitScreen(midlet, canvas);

		SettingsCanvas settings = openSettings(midlet);
		selectSetting(settings, 4);
		// Settings item 4 shows the volume screen through the same alertScreen field that the
		// athan alert used.
		AthanVolumeCanvas volume = canvas.alertScreen;
		Host.awaitScreen(midlet, volume);
		Host.key(volume, Canvas.UP);
		Host.key(volume, Canvas.UP);
		// After two UP keys and Save, athanVolume is 7, and so is byte 1 of record 16.
		Host.press(volume, "Save");
		Host.awaitScreen(midlet, settings);
		assertEquals(7, canvas.athanVolume);
		assertEquals(7, Host.record("PRTB_record", 16)[1]);
	}

	@Test
	public void p7AboutShowsSevenPagesWithBack() {
		PrayerTimes midlet = mainScreen();
		Host.press(midlet.mainScreen, "About");
		InfoMenuCanvas about = midlet.mainScreen.aboutScreen;
		Host.awaitScreen(midlet, about);
		assertTrue(Host.painted(about) > 0);
		// There are seven pages; each is opened with View and closed with Back, and DOWN moves to
		// the next row.
		String[] titles = { "About Prayer Times", "Legal Rights", "Earn $$", "Other Softwares",
				"Promote vendor.example", "Support vendor.example", "Suggestions" };
		for (int i = 0; i < titles.length; i++) {
			Host.press(about, "View");
			Host.press(Host.await(midlet, titles[i]), "Back");
			Host.awaitScreen(midlet, about);
			Host.key(about, Canvas.DOWN);
		}
		Host.press(about, "Back");
		Host.awaitScreen(midlet, midlet.mainScreen);
	}

	@Test
	public void p8ProCommandsAnswerWithTheirAlert() {
		PrayerTimes midlet = mainScreen();
		String[] pro = { "Qibla Compass", "Load City", "Save City", "Custom Cities", "Prayer Calendar",
				"Date Converter", "Islamic Events" };
		for (int i = 0; i < pro.length; i++) {
			Host.press(midlet.mainScreen, pro[i]);
			Alert alert = (Alert) Host.await(midlet, "This is a pro feature");
			assertTrue(alert.getString().indexOf("Prayer Times Pro") >= 0);
			// The pro alert is replaced directly through the display, because the test presses no
			// command on it.
			midlet.display.setCurrent(midlet.mainScreen);
			Host.awaitScreen(midlet, midlet.mainScreen);
		}
		SettingsCanvas settings = openSettings(midlet);
		// Settings item 9 answers with its own pro-only screen rather than an alert.
		selectSetting(settings, 9);
		Host.await(midlet, "Prayer Times Pro only");
	}

	@Test
	public void p9MinimizeFormResumesOrGoesBack() {
		PrayerTimes midlet = mainScreen();
		Host.press(midlet.mainScreen, "Minimize");
		// Back on the background form returns to the main screen; Minimize on it sets
		// backgroundForm to null and also ends on the main screen.
		Host.press(Host.await(midlet, "Run in background"), "Back");
		Host.awaitScreen(midlet, midlet.mainScreen);
		Host.press(midlet.mainScreen, "Minimize");
		Form background = (Form) Host.await(midlet, "Run in background");
		Host.press(background, "Minimize");
		assertNull(midlet.backgroundForm);
		Host.awaitScreen(midlet, midlet.mainScreen);
	}

	@Test
	public void p10ExitWithAutoAlertsRegistersTheNextAlarm() {
		PrayerTimes midlet = mainScreen();
		SettingsCanvas settings = openSettings(midlet);
		selectSetting(settings, 3);
		Form alerts = (Form) Host.await(midlet, "Auto Athan Alerts");
		((ChoiceGroup) alerts.get(0)).setSelectedIndex(0, true);
		Host.press(alerts, "Save");
		Host.awaitScreen(midlet, settings);
		assertEquals(1, Host.record("PRTB_record", 17)[1]);
		long before = System.currentTimeMillis();
		Host.press(midlet.mainScreen, "Exit");
		assertNull(PrayerTimes.instance);
		assertEquals("com.quasavio.PrayerTimes", alarmMidlet);
		// The alarm must name this MIDlet class and fall within the next 24 hours.
		assertTrue(alarmTime > before && alarmTime <= before + 24L * 3600 * 1000);

		// Only Fajr has its alert, and it passed five minutes ago: the alarm is tomorrow's Fajr.
		PrayerTimesCanvas canvas = mainScreen().mainScreen;
		canvas.autoAlerts = true;
		long now = FixedMath.add(FixedMath.toFixed(canvas.currentHour),
				FixedMath.divide(FixedMath.toFixed(canvas.currentMinute), FixedMath.toFixed(60)));
		for (int i = 0; i < 6; i++) {
			canvas.alertModes[i] = (short) (i == 0 ? 1 : 0);
			// Prayer i is set 2i - 5 minutes from now, so i = 0 to 5 give -5, -3, -1, +1, +3 and
			// +5 minutes.
			canvas.prayerMinutes[i] = FixedMath.add(now, FixedMath.divide(FixedMath.toFixed(2 * i - 5), FixedMath.toFixed(60)));
		}
		alarmMidlet = null;
		before = System.currentTimeMillis();
		Host.press(canvas, "Exit");
		assertEquals("com.quasavio.PrayerTimes", alarmMidlet);
		// Tomorrow's time is 24 * 60 - 5 = 1435 minutes, or 86,100,000 ms, after before; the
		// 120,000 ms delta allows two minutes for the clock and the exit.
		assertEquals(before + (24 * 60 - 5) * 60000L, alarmTime, 120000);
	}

	@Test
	public void p11SettingsAndCitySurviveARestart() {
		File store = new File(System.getProperty("user.home"), ".microemulator");
		// Deleting the emulator's folder under user home empties the "file" store, so the restart
		// reads only records written in this test.
		Host.delete(store);
		PrayerTimes midlet = startBehindExpiry("file");
		PrayerTimesCanvas canvas = midlet.mainScreen;
		Host.press(canvas, "Start");
		Host.press(Host.await(midlet, "Set a home city"), "Yes");
		Form countries = countries(midlet, 2);
		((ChoiceGroup) countries.get(1)).setSelectedIndex(12, true);
		Host.press(countries, "Next");
		Form cities = (Form) Host.await(midlet, "Select City");
		Host.press(cities, "Next");
		Host.press(Host.await(midlet, "Enable Daylight Savings?"), "Yes");
		// Waits until record 6 exists before the settings are opened.
		Host.waitUntil(new Host.Condition() {
			public boolean holds() {
				return Host.hasRecord("PRTB_record", 6);
			}
		});
		Host.awaitScreen(midlet, canvas);
		SettingsCanvas settings = openSettings(midlet);
		selectSetting(settings, 7);
		Form asr = (Form) Host.await(midlet, "Asr Calc Method");
		((ChoiceGroup) asr.get(0)).setSelectedIndex(1, true);
		Host.press(asr, "Save");
		Host.awaitScreen(midlet, settings);
		Host.press(settings, "Back");
		Host.press(canvas, "Exit");

		// The new instance is checked before Start, so these values come from the records stored
		// by the first run: method 4, daylight saving 1 and a timezone of 2 hours.
		PrayerTimes again = startBehindExpiry("file");
		assertEquals("Beirut", again.mainScreen.cityName);
		assertEquals("Lebanon", again.mainScreen.countryName);
		assertEquals(2, again.mainScreen.asrMethod);
		assertEquals(4, again.mainScreen.calcMethod);
		assertEquals(1, again.mainScreen.daylightSaving);
		assertEquals(FixedMath.toFixed(2), again.mainScreen.timezoneOffset);
		// Start must then lead straight to the main screen, without the first-run city question,
		// because a city is stored.
		Host.press(again.mainScreen, "Start");
		Host.awaitScreen(again, again.mainScreen);
	}
}
