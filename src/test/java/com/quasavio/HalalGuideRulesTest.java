/*
 * Checks the counts, search hits and detail text that the job tests depend on, reusing
 * HalalGuideJobsTest's helpers to reach the menu, lists and searches. Its helpers turn MIDlet
 * state into values that can be compared: assertFilters counts each status filter, hits joins a
 * search's line numbers into a string, and description rebuilds the detail text from the static
 * GuideCanvas buffers.
 */
package com.quasavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Host;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The rules the Halal Guide jobs rest on, checked through the MIDlet's own classes. */
public class HalalGuideRulesTest {
	/** Applies each filter to the list and checks how many entries it keeps. */
	static void assertFilters(ChapterData list, int all, int halal, int haram, int depends, int mushbooh) {
		String[] filters = { "Show All", "Show Halal", "Show Haram", "Show Depends", "Show Mushbooh" };
		int[] counts = { all, halal, haram, depends, mushbooh };
		// Each filter press is followed by a paint before entryCount is read, and the filter name
		// is the assertion message, so a failure names the filter.
		for (int i = 0; i < filters.length; i++) {
			Host.press(list, filters[i]);
			Host.painted(list);
			assertEquals(filters[i], counts[i], list.entryCount);
		}
	}

	/** The file lines (1-based) of the search's results. */
	static String hits(HalalGuide midlet, String command, String title, String word) {
		HalalGuideJobsTest.search(midlet, command, title, word);
		StringBuffer lines = new StringBuffer();
		for (int i = 0; i < GuideCanvas.searchRequested; i++) {
			lines.append(i == 0 ? "" : ",").append(midlet.browser.pageIndex[i]);
		}
		Host.press(midlet.browser.searchTask, "Cancel");
		return lines.toString();
	}

	/** The description rows of the detail view, as the loader split them. */
	static String description() {
		StringBuffer text = new StringBuffer();
		for (int row = 1; row <= GuideCanvas.rowCount; row++) {
			// Each wordOffsets entry packs the start index above bit 10 and the length in the low
			// 10 bits. For example, 5125 is 5 * 1024 + 5, giving start 5 and length 5, and each
			// stored byte is one more than its character.
			int start = GuideCanvas.wordOffsets[row] >> 10;
			int length = GuideCanvas.wordOffsets[row] & 1023;
			for (int i = start; i < start + length; i++) {
				text.append((char) (GuideCanvas.cachedBytes[i] - 1));
			}
		}
		return text.toString();
	}

	@Test
	public void eachStatusFilterKeepsItsEntries() {
		HalalGuide midlet = HalalGuideJobsTest.menu();
		ChapterData codes = HalalGuideJobsTest.browse(midlet, 1);
		// The E-code counts add up, 5 + 1 + 5 + 4 = 15, as do the ingredient counts, 4 + 4 + 7 + 1
		// = 16.
		assertFilters(codes, 15, 5, 1, 5, 4);
		Host.press(codes, "Show Mushbooh");
		Host.painted(codes);
		assertEquals(5, codes.rowLineNo[1]);
		assertEquals(14, codes.rowLineNo[4]);
		Host.press(codes, "Back");
		Host.awaitScreen(midlet, midlet.browser);
		assertFilters(HalalGuideJobsTest.browse(midlet, 2), 16, 4, 4, 7, 1);
	}

	@Test
	public void searchesMatchRecordStartsInAnyCaseAndMiss() {
		HalalGuide midlet = HalalGuideJobsTest.menu();
		assertEquals("10", hits(midlet, "Find Ingredient", "Find Ingredient", "ms"));
		assertEquals("6", hits(midlet, "Find Ingredient", "Find Ingredient", "GE"));
		assertEquals("", hits(midlet, "Find Ingredient", "Find Ingredient", "ey"));
		assertEquals("4,5", hits(midlet, "Find ECode", "Find E-Code", "15"));
		assertEquals("9", hits(midlet, "Find ECode", "Find E-Code", "441"));
		assertEquals("", hits(midlet, "Find ECode", "Find E-Code", "99"));
	}

	@Test
	public void aSearchWordNeedsTwoCharacters() {
		HalalGuide midlet = HalalGuideJobsTest.menu();
		Host.press(midlet.browser, "Find Ingredient");
		Form form = (Form) Host.await(midlet, "Find Ingredient");
		// A single character is refused with an alert that mentions less than 2.
		Host.type(form, (TextField) form.get(0), "g");
		Host.press(form, "Ok");
		Alert alert = (Alert) Host.await(midlet, "Invalid search");
		assertTrue(alert.getString().indexOf("less than 2") > 0);
	}

	@Test
	public void detailsOfAnIngredientShowNameCodeStatusAndDescription() {
		HalalGuide midlet = HalalGuideJobsTest.menu();
		HalalGuideJobsTest.search(midlet, "Find Ingredient", "Find Ingredient", "gel");
		Host.painted(midlet.browser.searchTask);
		Host.press(midlet.browser.searchTask, "Show Details");
		ChapterData details = midlet.browser.resultsScreen;
		HalalGuideJobsTest.awaitDetails(midlet, details);
		assertEquals("Gelatine", details.itemName);
		assertEquals("E441", details.itemExtra);
		assertEquals("DEPENDS", details.verdict);
		String text = description();
		assertTrue(text, text.indexOf("halal only from fish or halal slaughtered animals") > 0);
	}
}
