/*
 * Checks the Prayer Times MIDlet's sums and screens through its own classes in a headless
 * emulator: the day's prayer times and Hijri date, the countdown, the Qibla bearing and distance,
 * saved settings, the city picker and the clock form. Each test takes its screens from
 * PrayerTimesJobsTest and works them through Host, which presses commands and waits for titles.
 * Saved settings are read back from the "PRTB_record" store, where a record's first byte is its
 * type.
 */
package com.quasavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Host;
import javax.microedition.lcdui.TextField;

import lib.math.fixed.FixedMath;
import mathutil.PrayerCalculator;

import org.junit.Test;

/** The rules the Prayer Times jobs rest on, checked through the MIDlet's own classes. */
public class PrayerTimesRulesTest {
	/** Minutes of the day of "h:mm". */
	static int minutes(String time) {
		// Splits at the first colon, so "7:05" gives 7 * 60 + 5 = 425; text with no colon makes
		// substring throw.
		int colon = time.indexOf(':');
		return Integer.parseInt(time.substring(0, colon)) * 60 + Integer.parseInt(time.substring(colon + 1));
	}

	/**
	 * Computes the day's times into the canvas, in 24-hour form, and checks each against the
	 * expected time within the error that rounding the position to whole degrees brings.
	 */
	static void assertTimes(PrayerTimesCanvas canvas, String lat, String lon, int zone, int method, int year,
			int month, int day, String[] expected) {
		canvas.use24HourClock = true;
		// The calculator writes its results into the canvas passed to it (prayerTimes and the
		// Hijri fields), which is where the loop below reads them; the zone is turned into a
		// fixed-point whole number, the position is parsed from decimal text.
		new PrayerCalculator(FixedMath.parse(lat), FixedMath.parse(lon), FixedMath.toFixed(zone), 1, method, 0L, 0L, 0L,
				year, month, day, 0, canvas, false);
		// Six times are compared, and prayerTable[i][0] names each one in the failure message.
		for (int i = 0; i < 6; i++) {
			// Up to three minutes apart passes: an expected "3:54" (234) against a computed "3:56"
			// (236) is off by 2.
			int off = Math.abs(minutes(canvas.prayerTimes[i]) - minutes(expected[i]));
			assertTrue(PrayerTimesCanvas.prayerTable[i][0] + " " + canvas.prayerTimes[i] + " for " + expected[i], off <= 3);
		}
	}

	@Test
	public void prayerTimesAndHijriDateOfTwoCities() {
		PrayerTimesCanvas canvas = PrayerTimesJobsTest.mainScreen().mainScreen;
		// Worked out with the standard solar formulas at the true positions: Muslim World League
		// (18/17 degrees) in London, Umm Al-Qura (19 degrees, Isha 90 minutes) in Makkah.
		assertTimes(canvas, "51.5167", "-0.1", 0, 1, 2024, 9, 22,
				new String[] { "3:54", "5:48", "11:53", "15:11", "17:58", "19:45" });
		// The Hijri fields hold the last assertTimes call, so each check must come right after its
		// own city's call.
		assertEquals("Rabi Al-Awwal", canvas.hijriMonthName);
		assertEquals("19/03/1446 A.H", canvas.hijriDate);
		assertTimes(canvas, "21.4225", "39.8262", 3, 4, 2024, 3, 11,
				new String[] { "5:14", "6:32", "12:31", "15:54", "18:29", "19:59" });
		assertEquals("Ramadan", canvas.hijriMonthName);
		assertEquals("01/09/1445 A.H", canvas.hijriDate);
	}

	@Test
	public void countdownToAWholeHourAhead() {
		PrayerTimesCanvas canvas = PrayerTimesJobsTest.mainScreen().mainScreen;
		// Puts prayer 2 at the current hour plus two, with the current minute as a fraction of an
		// hour: at 10:30 that is 12 + 30/60 = 12.5, exactly two hours ahead.
		canvas.prayerMinutes[2] = FixedMath.add(FixedMath.toFixed(canvas.currentHour + 2),
				FixedMath.divide(FixedMath.toFixed(canvas.currentMinute), FixedMath.toFixed(60)));
		String left = canvas.formatTimeLeft(2);
		// Two hours is 2 * 3600 * 1000 = 7,200,000 ms; the shown text must start "2:0", with no
		// whole minutes left over.
		assertEquals(2L * 3600 * 1000, canvas.countdownMillis);
		assertTrue(left, left.startsWith("2:0"));
	}

	@Test
	public void qiblaBearingAndKaabaDistance() {
		PrayerTimesCanvas canvas = PrayerTimesJobsTest.mainScreen().mainScreen;
		// The bearing and distance here come from the screen's starting position, before any
		// refresh.
		assertEquals(119, canvas.qiblaAngle);
		// Each distance is allowed about one percent: 30 of 2978, 64 of 6404, 82 of 8225.
		assertEquals(2978, FixedMath.toInt(canvas.kaabaDistance), 30);
		canvas.latitudeValue = FixedMath.parse("40.7128");
		canvas.longitudeValue = FixedMath.parse("-74.006");
		// refreshPrayerTimes recomputes the bearing and distance from the new latitudeValue and
		// longitudeValue.
		canvas.refreshPrayerTimes();
		assertEquals(58, canvas.qiblaAngle);
		assertEquals(6404, FixedMath.toInt(canvas.kaabaDistance), 64);
		canvas.latitudeValue = FixedMath.parse("-33.8688");
		canvas.longitudeValue = FixedMath.parse("151.2093");
		canvas.refreshPrayerTimes();
		assertEquals(277, canvas.qiblaAngle);
		assertEquals(8225, FixedMath.toInt(canvas.kaabaDistance), 82);
	}

	@Test
	public void settingsRecordsAreWrittenAndReadBack() {
		PrayerTimes midlet = PrayerTimesJobsTest.mainScreen();
		PrayerTimesCanvas canvas = midlet.mainScreen;
		canvas.calcMethod = 3;
		canvas.asrMethod = 2;
		canvas.daylightSaving = 1;
		canvas.use24HourClock = true;
		canvas.offsetText = "-30";
		canvas.alertModes[4] = 2;
		canvas.alertModes[0] = 0;
		canvas.beepMode = 0;
		canvas.athanVolume = 3;
		canvas.autoAlerts = true;
		// The offset is kept as text in the record of type 19, after its type byte, which is why
		// the read skips one byte.
		canvas.saveSettings(-1);
		byte[] offset = Host.record("PRTB_record", 19);
		assertEquals("-30", new String(offset, 1, offset.length - 1));

		// A new canvas reads the saved settings back, so every field below must survive the record
		// round trip.
		PrayerTimesCanvas reread = new PrayerTimesCanvas(midlet.display, midlet);
		assertEquals(3, reread.calcMethod);
		assertEquals(2, reread.asrMethod);
		assertEquals(1, reread.daylightSaving);
		assertTrue(reread.use24HourClock);
		assertEquals(-30, reread.minuteOffset);
		assertEquals(2, reread.alertModes[4]);
		assertEquals(0, reread.alertModes[0]);
		assertEquals(0, reread.beepMode);
		assertEquals(3, reread.athanVolume);
		assertTrue(reread.autoAlerts);
		assertEquals("London", reread.cityName);
		assertEquals(FixedMath.parse("-0.1"), reread.longitudeValue);
	}

	@Test
	public void cityPickerReadsItsFilesAndRejectsAWrongSizeIndex() {
		PrayerTimes midlet = PrayerTimesJobsTest.mainScreen();
		PrayerTimesCanvas canvas = midlet.mainScreen;
		SettingsCanvas settings = PrayerTimesJobsTest.openSettings(midlet);
		PrayerTimesJobsTest.selectSetting(settings, 1);
		Form countries = PrayerTimesJobsTest.countries(midlet, 3);
		ChoiceGroup countryList = (ChoiceGroup) countries.get(1);
		// Country index 30 is chosen, and in the city list index 1 is London.
		assertEquals(31, countryList.size());
		assertEquals("United Kingdom", countryList.getString(30));
		countryList.setSelectedIndex(30, true);
		Host.press(countries, "Next");
		Form cities = (Form) Host.await(midlet, "Select City");
		ChoiceGroup cityList = (ChoiceGroup) cities.get(1);
		assertEquals("London", cityList.getString(1));
		assertEquals("More cities...", cityList.getString(cityList.size() - 1));
		// The last entry leads to the buy screen; the test then shows the city form again itself
		// before Cancel takes it back to the main canvas.
		cityList.setSelectedIndex(cityList.size() - 1, true);
		Host.press(cities, "Next");
		Host.await(midlet, "Buy Prayer Times Pro");
		midlet.display.setCurrent(cities);
		Host.awaitScreen(midlet, cities);
		Host.press(cities, "Cancel");
		Host.awaitScreen(midlet, canvas);

		// A wrong size for continent 3's index file makes loading refuse that continent, which
		// must end in the "Cannot load data" alert.
		canvas.indexFileSizes[3] = 287;
		PrayerTimesJobsTest.selectSetting(PrayerTimesJobsTest.openSettings(midlet), 1);
		Form continents = (Form) Host.await(midlet, "Select Continent");
		((ChoiceGroup) continents.get(0)).setSelectedIndex(3, true);
		Host.press(continents, "Next");
		Alert error = (Alert) Host.await(midlet, "Error");
		assertEquals("Cannot load data", error.getString());
	}

	@Test
	public void clockSettingsRefuseInvalidMinutes() {
		PrayerTimes midlet = PrayerTimesJobsTest.mainScreen();
		PrayerTimesCanvas canvas = midlet.mainScreen;
		SettingsCanvas settings = PrayerTimesJobsTest.openSettings(midlet);
		// Setting 8 opens the clock form, whose item 2 holds the minute offset.
		PrayerTimesJobsTest.selectSetting(settings, 8);
		Form clock = (Form) Host.await(midlet, "Change Clock Format");
		((TextField) clock.get(2)).setString("999");
		Host.press(clock, "Save");
		Alert alert = (Alert) Host.await(midlet, "Entered minutes are invalid");
		assertEquals("Minutes invalid", alert.getString());
		// A refused entry leaves the offset at its old value.
		assertEquals(0, canvas.minuteOffset);
		((TextField) clock.get(2)).setString("-45");
		Host.press(clock, "Save");
		Host.awaitScreen(midlet, settings);
		assertEquals(-45, canvas.minuteOffset);
		// An accepted offset is both set on the canvas and written to record type 19 as text.
		byte[] offset = Host.record("PRTB_record", 19);
		assertEquals("-45", new String(offset, 1, offset.length - 1));
	}
}
