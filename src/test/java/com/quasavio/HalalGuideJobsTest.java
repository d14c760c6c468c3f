/*
 * Drives the HalalGuide MIDlet end to end through the Host harness, one test per user job, by
 * pressing commands, keys and taps and then reading the MIDlet's own fields. The helpers build on
 * each other: titleScreen starts the MIDlet and clears its expiry flag, menu adds the key that
 * opens the category menu, and browse, search and awaitDetails move from that menu into a list, a
 * search result or a detail view. The tests read the screens held in midlet.browser
 * (resultsScreen, searchTask, aboutScreen) after each step, along with static GuideCanvas flags
 * such as menuActive, pendingSearch and searchRequested. Most tests use the "memory" store; h6
 * uses "file" and clears the emulator's folder first, so the restart reads back only its own
 * records.
 */
package com.quasavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Host;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * The Halal Guide jobs H1-H9, each from the MIDlet's start in MicroEmulator's headless mode.
 * The copy has expired, so every job but H1 begins behind that check.
 */
public class HalalGuideJobsTest {
	/** Starts the MIDlet and steps behind its expiry check onto the title screen. */
	static HalalGuide titleScreen(String rms) {
		HalalGuide midlet = (HalalGuide) Host.start("com.quasavio.HalalGuide", rms);
		// The expiry form must be showing before the flag is cleared, so the second startApp call
		// then finds the flag false.
		Host.await(midlet, "Copy has expired");
		midlet.browser.expired = false;
		// Calling startApp again with expired false is what moves on from the expiry form to the
		// title screen.
		midlet.startApp();
		Host.awaitScreen(midlet, midlet.browser);
		return midlet;
	}

	/** The title screen, then the first key, which shows the category menu. */
	static HalalGuide menu() {
		HalalGuide midlet = titleScreen("memory");
		// FIRE on the title screen opens the category menu, the same step h2 makes with a tap.
		Host.key(midlet.browser, Canvas.FIRE);
		return midlet;
	}

	/** Opens the category's list (1 E-Codes, 2 Ingredients/Foods) and lets it load. */
	static ChapterData browse(HalalGuide midlet, int category) {
		// Category 1 is the menu's first row, so only category 2 needs one DOWN key before Browse
		// List acts on the selected row.
		if (category == 2) {
			Host.key(midlet.browser, Canvas.DOWN);
		}
		Host.press(midlet.browser, "Browse List");
		ChapterData list = midlet.browser.resultsScreen;
		Host.awaitScreen(midlet, list);
		// Callers read entryCount or category right after this; the filter checks likewise paint
		// after each filter press before reading entryCount.
		Host.painted(list);
		return list;
	}

	/** Waits until the loading screen has read the entry and handed back to the detail view. */
	static void awaitDetails(HalalGuide midlet, final ChapterData list) {
		Host.waitUntil(new Host.Condition() {
			public boolean holds() {
				// An empty verdict means the entry is not yet loaded, since h4 shows verdict goes
				// back to "" once the detail view is left, so both conditions must hold.
				return GuideCanvas.pendingSearch && list.verdict.length() > 0;
			}
		});
		Host.settle();
		Host.awaitScreen(midlet, list);
	}

	/** Runs a search from the menu's Find command and waits until the scan is done. */
	static SearchCanvas search(HalalGuide midlet, String command, String title, String word) {
		Host.press(midlet.browser, command);
		Form form = (Form) Host.await(midlet, title);
		// Types the word into the form's first item, which the cast expects to be the search
		// TextField.
		Host.type(form, (TextField) form.get(0), word);
		Host.press(form, "Ok");
		// The results screen is taken from searchTask only after Ok, and it must be current before
		// scanDone is polled.
		final SearchCanvas results = midlet.browser.searchTask;
		Host.awaitScreen(midlet, results);
		Host.waitUntil(new Host.Condition() {
			public boolean holds() {
				// Callers read searchRequested and pageIndex only after this wait has ended.
				return results.scanDone;
			}
		});
		Host.settle();
		return results;
	}

	@Test
	public void h1StartShowsExpiredFormAndOkQuits() {
		HalalGuide midlet = (HalalGuide) Host.start("com.quasavio.HalalGuide", "memory");
		Displayable expired = Host.await(midlet, "Copy has expired");
		assertTrue(Host.text((Form) expired).startsWith("Your copy has expired"));
		Host.press(expired, "Ok");
		// A null static instance shows that Ok ended the MIDlet rather than just closing the form.
		assertNull(HalalGuide.instance);
	}

	@Test
	public void h2FirstTapLeavesTheTitleForTheMenu() {
		HalalGuide midlet = titleScreen("memory");
		GuideCanvas canvas = midlet.browser;
		// Browse List is absent on the title screen; h9 shows it present once the menu is up.
		assertFalse(Host.hasCommand(canvas, "Browse List"));
		Host.tap(canvas, 10, 10);
		assertTrue(GuideCanvas.menuActive);
		assertTrue(Host.hasCommand(canvas, "Find ECode"));
		assertTrue(Host.hasCommand(canvas, "Zoom In"));
		assertTrue(Host.painted(canvas) > 0);
	}

	@Test
	public void h3BrowseListFiltersPagesAndKeys() {
		HalalGuide midlet = menu();
		GuideCanvas canvas = midlet.browser;
		int x = canvas.textX + 4;
		// The tap lands four pixels into the text column and two bold lines plus two pixels below
		// headerY, and the test expects that spot to open category 1, so it depends on the menu's
		// row layout and font.
		int y = canvas.headerY + 2 * canvas.boldFontHeight + 2;
		Host.tap(canvas, x, y);
		ChapterData list = canvas.resultsScreen;
		Host.awaitScreen(midlet, list);
		Host.painted(list);
		assertEquals(1, list.category);
		assertEquals(15, list.entryCount);
		assertTrue(Host.painted(list) > 0);
		// 15 entries fill two pages; Goto End selects entry 15 on page 2, so selectedIndex counts
		// from 1, and after Goto Start one DOWN gives 2.
		assertEquals(2, list.lastPage);
		Host.press(list, "Goto End");
		assertEquals(2, list.currentPage);
		assertEquals(15, list.selectedIndex);
		Host.press(list, "Goto Start");
		Host.key(list, Canvas.DOWN);
		assertEquals(2, list.selectedIndex);
		// Show Haram keeps one of the 15 E-codes and Show All restores them all, each read after a
		// paint.
		Host.press(list, "Show Haram");
		Host.painted(list);
		assertEquals(1, list.entryCount);
		Host.press(list, "Show All");
		Host.painted(list);
		assertEquals(15, list.entryCount);
	}

	@Test
	public void h4ShowDetailsThenBackToTheList() {
		HalalGuide midlet = menu();
		ChapterData list = browse(midlet, 1);
		// One DOWN from the first entry selects the second, which is expected to be E120,
		// Cochineal, HARAM.
		Host.key(list, Canvas.DOWN);
		Host.press(list, "Show Details");
		awaitDetails(midlet, list);
		assertEquals("E120", list.itemName);
		assertEquals("Cochineal", list.itemSubtitle);
		assertEquals("HARAM", list.verdict);
		assertTrue(Host.painted(list) > 0);
		Host.press(list, "Back");
		// After Back, detailMode is still true while verdict is cleared to "" and entryCount is
		// again the 15 list entries.
		assertTrue(list.detailMode);
		assertEquals("", list.verdict);
		assertEquals(15, list.entryCount);
	}

	@Test
	public void h5FindECodeShowsResultsAndDetails() {
		HalalGuide midlet = menu();
		SearchCanvas results = search(midlet, "Find ECode", "Find E-Code", "62");
		// "62" gives one hit; pageIndex[0] holds its 1-based file line, 12.
		assertEquals(1, GuideCanvas.searchRequested);
		assertEquals(12, midlet.browser.pageIndex[0]);
		assertTrue(Host.painted(results) > 0);
		Host.press(results, "Goto End");
		Host.press(results, "Show Details");
		awaitDetails(midlet, midlet.browser.resultsScreen);
		assertEquals("E621", midlet.browser.resultsScreen.itemName);
		assertEquals("HALAL", midlet.browser.resultsScreen.verdict);

		Host.press(midlet.browser.resultsScreen, "Find Ingredient");
		Form form = (Form) Host.await(midlet, "Find Ingredient");
		// "qq" matches nothing, so searchRequested falls to 0 and Cancel on the empty results goes
		// back to the menu.
		Host.type(form, (TextField) form.get(0), "qq");
		Host.press(form, "Ok");
		final SearchCanvas miss = midlet.browser.searchTask;
		Host.waitUntil(new Host.Condition() {
			public boolean holds() {
				return miss.scanDone;
			}
		});
		Host.settle();
		assertEquals(0, GuideCanvas.searchRequested);
		Host.press(miss, "Cancel");
		Host.awaitScreen(midlet, midlet.browser);
		assertTrue(GuideCanvas.menuActive);
	}

	@Test
	public void h6ZoomIsKeptAcrossARestart() {
		// Removing the emulator's folder under user home starts the "file" store empty, so the
		// zoom read after the restart can only come from this run.
		Host.delete(new File(System.getProperty("user.home"), ".microemulator"));
		HalalGuide midlet = titleScreen("file");
		Host.key(midlet.browser, Canvas.FIRE);
		Host.painted(midlet.browser);
		// The small font height is kept so the test can check that two Zoom In steps give fontSize
		// 16 and a taller line.
		int smallHeight = midlet.browser.fontHeight;
		Host.press(midlet.browser, "Zoom In");
		Host.press(midlet.browser, "Zoom In");
		assertEquals(16, midlet.browser.fontSize);
		assertTrue(midlet.browser.fontHeight > smallHeight);
		ChapterData list = browse(midlet, 1);
		assertEquals(15, list.entryCount);
		// Three DOWN keys from the first entry select the fourth, expected to be E150a.
		for (int i = 1; i < 4; i++) {
			Host.key(list, Canvas.DOWN);
		}
		Host.press(list, "Show Details");
		awaitDetails(midlet, list);
		assertEquals("E150a", list.itemName);
		// The first Back leaves the detail view for the list, and the second leaves the list for
		// the menu screen.
		Host.press(list, "Back");
		Host.press(list, "Back");
		Host.awaitScreen(midlet, midlet.browser);
		Host.press(midlet.browser, "Zoom Out");
		// One Zoom Out after two Zoom Ins gives fontSize 0, and byte 1 of record 12 in HGRS_record
		// must hold the same 0.
		assertEquals(0, midlet.browser.fontSize);
		assertEquals(0, Host.record("HGRS_record", 12)[1]);
		Host.press(midlet.browser, "Exit");
		assertNull(HalalGuide.instance);

		HalalGuide again = titleScreen("file");
		assertEquals(0, again.browser.fontSize);
	}

	@Test
	public void h7HelpFormAndBack() {
		HalalGuide midlet = menu();
		Host.press(midlet.browser, "Help");
		Form help = (Form) Host.await(midlet, "Help");
		assertTrue(Host.text(help).indexOf("How to Search") > 0);
		Host.press(help, "Cancel");
		Host.awaitScreen(midlet, midlet.browser);
	}

	@Test
	public void h8AboutSectionShowsSixPages() {
		HalalGuide midlet = menu();
		Host.press(midlet.browser, "About");
		AboutCanvas about = midlet.browser.aboutScreen;
		Host.awaitScreen(midlet, about);
		assertTrue(Host.painted(about) > 0);
		String[] titles = { "About Halal Guide", "Legal Rights", "Disclaimer", "Other Softwares",
				"Support ExampleSoft.example", "Suggestions" };
		// For each of the six rows in order, View opens the page with the matching title, Back
		// returns to the about list, and DOWN moves to the next row.
		for (int i = 0; i < titles.length; i++) {
			Host.press(about, "View");
			Host.press(Host.await(midlet, titles[i]), "Back");
			Host.awaitScreen(midlet, about);
			Host.key(about, Canvas.DOWN);
		}
		Host.press(about, "Back");
		Host.awaitScreen(midlet, midlet.browser);
	}

	@Test
	public void h9IndexReturnsToTheMenuAndExitQuits() {
		HalalGuide midlet = menu();
		ChapterData list = browse(midlet, 2);
		assertEquals(2, list.category);
		Host.press(list, "Back");
		Host.awaitScreen(midlet, midlet.browser);
		assertTrue(GuideCanvas.menuActive);
		// Index keeps the menu active with its Browse List command, and Exit then ends the MIDlet
		// from there.
		Host.press(midlet.browser, "Index");
		assertTrue(GuideCanvas.menuActive);
		assertTrue(Host.hasCommand(midlet.browser, "Browse List"));
		Host.press(midlet.browser, "Exit");
		assertNull(HalalGuide.instance);
	}
}
