/*
 * Shows one data set, E-codes or ingredients as chosen by GuideCanvas.selectedIndex, in two views.
 * One is a paged, wrapped list of entries with a highlight bar. The other paints an entry's detail
 * through ChapterPainter, with a footer for its name and verdict. loadData parses the data
 * resource into display rows stored in GuideCanvas's static tables (wordOffsets, wordPageMap,
 * entryToPage, entryChars), and drawEntries, the selection helpers and the key and pointer
 * handlers all read those tables. The first paint after construction or after a filter change runs
 * loadData instead of drawing, and loadData then repaints into the list view. detailMode true
 * means the list is showing; toggleView leaves it through a ChapterLoadCanvas on its own thread
 * and returns by reloading, while both views share midlet.pager.
 */
package com.quasavio;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

public class ChapterData extends Canvas implements CommandListener {
	// Main guide canvas
	private GuideCanvas midlet;

	// Painter for the detail view
	private ChapterPainter navBar;

	// Set while the pointer is held on the page navigation
	private boolean pointerHeld = false;

	public boolean busy = false;

	// List view mode (vs. detail view)
	public boolean detailMode = false;

	/**
	 * When true, the next paint runs loadData instead of drawing; the constructor and every filter
	 * command set it, and paint clears it after the load.
	 */
	public boolean needsReload = false;

	public boolean showHint = false;

	// Entry category filter label
	private String filterLabel = "All";

	// Active filter: 1 all, 2 halal, 3 haram, 4 depends, 5 mushbooh
	private int filterMode = 1;

	// Source line number of each entry
	public short[] rowLineNo = null;

	// Loaded text fields
	public String itemName = "";
	public String itemSubtitle = "";
	public String itemExtra = "";
	public String verdict = "";
	public String itemNumber = "";

	// Row Y-positions for scroll support
	private short[] rowY = null;

	// Page of each entry
	public short[] rowPage = null;

	/**
	 * Copied from the main canvas in the constructor; every layout and hit-test calculation here
	 * uses these rather than asking the canvas for its size.
	 */
	int canvasWidth = 0;
	int canvasHeight = 0;

	// Dimensions
	int rowHeight = 0;
	/**
	 * One text row plus 3 pixels; the detail view draws its name and verdict in this strip at the
	 * bottom.
	 */
	int footerHeight = 0;

	// List header
	private String headerTitle = "";
	/**
	 * Width of headerTitle in the bold font, used to center the title.
	 */
	int headerWidth = 0;

	// Pagination totals
	int rowsPerPage = 0;
	/**
	 * Page total for the detail view, counted in entry slots rather than rows: loadData adds one
	 * page each time its slot counter reaches a multiple of rowsPerPage, and an entry that wrapped
	 * takes two slots.
	 */
	int pageCount = 0;
	/**
	 * Recomputed at the end of loadData as ceil(rowCount / rowsPerPage); for example, 25 rows with 10
	 * rows per page gives 3.
	 */
	int lastPage = 0;

	// Current page in the list view
	int currentPage = 1;

	// Current page in the detail view
	int listPage = 1;

	// Number of entries
	int entryCount = 0;

	// Drawing positions
	int selectorY = 0;
	/**
	 * 1-based entry number (the recordId assigned in loadData) of the highlighted entry in the
	 * list view, not a row index; GuideCanvas.entryToPage turns it into the entry's first row.
	 */
	public int selectedIndex = 1;
	/**
	 * Y of the first list row: one text row and one bold row, each followed by a 1-pixel gap, sit
	 * above it for the title and the filter label.
	 */
	int listTop = 0;
	/**
	 * Counted like rowsPerPage, but over the height above the footer instead of the height below
	 * listTop.
	 */
	int visibleRows = 0;

	// Column positions
	int textX = 0;
	int gap = 2;
	/**
	 * Width of "388" in the regular font, which reserves a column wide enough for three-digit
	 * entry numbers at the left of each row.
	 */
	int numberWidth = 0;

	// Bottom of the last drawn row
	int listBottom = 0;

	// Data set: 1 E-codes, 2 ingredients/food
	int category = 1;

	// Content view screen
	ChapterLoadCanvas progressScreen = null;

	// Menu commands
	private final Command backCommand = new Command("Back", Command.BACK, 1);
	/**
	 * Has the same label and type as backCommand but is a separate object. commandAction sends
	 * this one to the main canvas, while backCommand only switches views, and toggleView and paint
	 * swap which of the two is attached.
	 */
	private final Command menuCommand = new Command("Back", Command.BACK, 1);
	private final Command detailsCommand = new Command("Show Details", Command.SCREEN, 2);
	private final Command showAllCommand = new Command("Show All", Command.SCREEN, 3);
	private final Command halalCommand = new Command("Show Halal", Command.SCREEN, 4);
	private final Command haramCommand = new Command("Show Haram", Command.SCREEN, 5);
	private final Command dependsCommand = new Command("Show Depends", Command.SCREEN, 6);
	private final Command mushboohCommand = new Command("Show Mushbooh", Command.SCREEN, 7);
	private final Command startCommand = new Command("Goto Start", Command.SCREEN, 10);
	private final Command endCommand = new Command("Goto End", Command.SCREEN, 11);

	/**
	 * Builds the layout from the main canvas's font and screen metrics and reads the data set from
	 * GuideCanvas.selectedIndex. It leaves needsReload set, so nothing is parsed until the first
	 * paint. The three 370-slot arrays are indexed by entry number from 1, so entryCount must stay
	 * below 370.
	 */
	public ChapterData(GuideCanvas midlet) {
		this.navBar = new ChapterPainter(this, midlet);
		this.category = GuideCanvas.selectedIndex;
		this.midlet = midlet;
		this.canvasHeight = midlet.canvasHeight;
		this.canvasWidth = midlet.canvasWidth;
		this.rowHeight = midlet.fontHeight;
		this.rowLineNo = new short[370];
		this.rowY = new short[370];
		this.rowPage = new short[370];

		if (this.category == 1) {
			this.headerTitle = "E-Codes";
		} else if (this.category == 2) {
			this.headerTitle = "Ingredients/Food";
		}
		// Resets the shared header band to four bold rows plus 4 pixels; with a 15-pixel bold font
		// that is 64.
		midlet.headerBandHeight = midlet.boldFontHeight;
		midlet.headerBandHeight += midlet.boldFontHeight;
		midlet.headerBandHeight += midlet.boldFontHeight;
		midlet.headerBandHeight += midlet.boldFontHeight;
		midlet.headerBandHeight += 4;
		this.headerWidth = midlet.boldFont.stringWidth(this.headerTitle);
		this.listTop = this.rowHeight + 1 + midlet.boldFontHeight + 1;
		// selectorY puts the highlight 6 pixels above the middle of the first row, and rowAt
		// callers add the 6 back to hit that middle, so the two formulas must change together.
		this.selectorY = this.listTop + (this.rowHeight >> 1) - 6;
		this.footerHeight = this.rowHeight + 3;

		// Discards any pending search and the previously cached resource bytes, since loadData
		// reads a fresh file for this data set.
		GuideCanvas.pendingSearch = false;
		GuideCanvas.cachedBytes = null;

		// Counts the rows that fit below listTop, adding one more when the leftover is at most a
		// pixel short of a full row. For example, 286 pixels with 16-pixel rows gives 17 rows with
		// 14 left over, so 17; 287 pixels leaves 15 and gives 18.
		this.rowsPerPage = (this.canvasHeight - this.listTop) / this.rowHeight;
		if ((this.canvasHeight - this.listTop) % this.rowHeight >= this.rowHeight - 1) {
			this.rowsPerPage++;
		}
		this.visibleRows = (this.canvasHeight - this.footerHeight) / this.rowHeight;
		if ((this.canvasHeight - this.footerHeight) % this.rowHeight >= this.rowHeight - 1) {
			this.visibleRows++;
		}

		this.needsReload = true;
		this.addCommand(this.menuCommand);
		this.addCommand(this.detailsCommand);
		this.addCommand(this.showAllCommand);
		this.addCommand(this.halalCommand);
		this.addCommand(this.haramCommand);
		this.addCommand(this.dependsCommand);
		this.addCommand(this.mushboohCommand);
		this.addCommand(midlet.guide.findECodeCommand);
		this.addCommand(midlet.guide.findIngredientCommand);
		this.addCommand(this.startCommand);
		this.addCommand(this.endCommand);
		this.addCommand(midlet.guide.helpCommand);
		this.addCommand(midlet.guide.aboutCommand);
		this.addCommand(midlet.guide.exitCommand);
		this.setCommandListener(this);
	}

	/**
	 * Draws whichever view detailMode selects, or performs a deferred load instead. Any exception
	 * while drawing is printed, and the frame is left partly drawn.
	 */
	protected void paint(Graphics g) {
		try {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);

			// The reload frame stays blank white; loadData ends by calling repaint with detailMode
			// set, so the list appears on the following paint.
			if (this.needsReload) {
				this.detailMode = false;
				this.busy = false;
				this.loadData();
				this.needsReload = false;
				return;
			}

			if (this.detailMode) {
				// In MIDP, adding a command that is already on the canvas has no effect, so
				// repeating this on every paint just restores the list-view set after toggleView
				// changed it.
				this.addCommand(this.detailsCommand);
				this.addCommand(this.menuCommand);
				this.addCommand(this.showAllCommand);
				this.addCommand(this.halalCommand);
				this.addCommand(this.haramCommand);
				this.addCommand(this.dependsCommand);
				this.addCommand(this.mushboohCommand);
				this.addCommand(this.startCommand);
				this.addCommand(this.endCommand);
				this.removeCommand(this.backCommand);

				// Header title
				g.setColor(0x3366);
				g.setFont(this.midlet.boldFont);
				g.drawString(this.headerTitle, (this.canvasWidth - this.headerWidth) >> 1, 0, 0);

				// Filter indicator
				g.setColor(0x883366);
				g.drawString("Showing " + this.filterLabel, this.canvasWidth >> 1, this.midlet.boldFontHeight - 1,
						Graphics.HCENTER | Graphics.TOP);

				// Selected row highlight
				g.setColor(0xFFCC33);
				// The bar spans one regular text row at selectorY, which the key and pointer
				// handlers keep aligned with the selected entry's first row.
				g.fillRect(1, this.selectorY, this.canvasWidth - 2 - this.midlet.rightMargin,
						this.midlet.fontHeight);
				g.setFont(this.midlet.regularFont);
				g.setColor(0);

				this.drawEntries(g);

				// The shared pager is set from this view's row-based page count every time,
				// because the detail view sets it from its own values.
				this.midlet.pager.setPageCount(this.lastPage);
				this.midlet.pager.setCurrentPage(this.currentPage);
				this.midlet.pager.paint(g);
			} else {
				this.removeCommand(this.showAllCommand);
				this.removeCommand(this.halalCommand);
				this.removeCommand(this.haramCommand);
				this.removeCommand(this.dependsCommand);
				this.removeCommand(this.mushboohCommand);
				this.removeCommand(this.startCommand);
				this.removeCommand(this.endCommand);

				this.navBar.paint(g);

				// Detail footer area
				g.setColor(0);
				// A zero-height rectangle draws the footer's top rule; the vertical line splits
				// the footer into a left half for the name and a right half for the verdict.
				g.drawRect(0, this.canvasHeight - this.footerHeight,
						this.canvasWidth - this.midlet.rightMargin - 1, 0);
				g.drawLine(this.canvasWidth >> 1, this.canvasHeight - this.footerHeight,
						this.canvasWidth >> 1, this.canvasHeight);
				g.setColor(0x666666);
				g.setFont(this.midlet.regularFont);

				// Names longer than 10 characters that reach half the width are cut to 10 characters
				// plus "...".
				if (this.itemName.length() > 10
						&& this.midlet.regularFont.stringWidth(this.itemName) >= (this.canvasWidth >> 1) - 8) {
					g.drawString(this.itemName.substring(0, 10) + "...", 4,
							this.canvasHeight - (this.footerHeight >> 1) - (this.rowHeight >> 1), 0);
				} else {
					g.drawString(this.itemName, 4,
							this.canvasHeight - (this.footerHeight >> 1) - (this.rowHeight >> 1), 0);
				}

				// Verdict color
				if (this.verdict == "HALAL") {
					g.setColor(0x336600);
				} else if (this.verdict == "HARAM") {
					g.setColor(0xFF6600);
				} else if (this.verdict == "DEPENDS") {
					g.setColor(0x9933CC);
				} else if (this.verdict == "MUSHBOOH") {
					g.setColor(0);
				}
				// Only the four verdict values listed pick a color; any other value is drawn in
				// the gray set earlier. The text is centered at three quarters of the width,
				// shifted left by the right margin.
				g.drawString(this.verdict,
						(this.canvasWidth >> 1) + (this.canvasWidth >> 2) - this.midlet.rightMargin,
						this.canvasHeight - (this.footerHeight >> 1) - (this.rowHeight >> 1),
						Graphics.HCENTER | Graphics.TOP);

				// Uses pageCount and listPage, the paging that the up and down keys and the pager
				// step through while this view shows.
				this.midlet.pager.setPageCount(this.pageCount);
				this.midlet.pager.setCurrentPage(this.listPage);
				this.midlet.pager.paint(g);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads "/dat/NN.bin", where NN is the selected index written twice, and splits it into
	 * display rows. Each row is packed into wordOffsets[1..rowCount] as (start << 10) | length, so a
	 * row must be shorter than 1024 bytes and start below 2^21 to survive the int packing. Each
	 * row is mapped to its entry number in wordPageMap, and the first row of each entry is kept in
	 * entryToPage.
	 */
	public void loadData() {
		try {
			// Clearing first means a missing resource leaves the cache null, rather than holding
			// the previous data set's bytes.
			GuideCanvas.cachedBytes = null;

			try {
				// For selectedIndex 2 the path is /dat/22.bin.
				InputStream is = getClass().getResourceAsStream(
						"/dat/" + GuideCanvas.selectedIndex + "" + GuideCanvas.selectedIndex + ".bin");
				if (is != null) {
					// The buffer has a fixed size of readLimit; resultCount, the count readFully
					// returns, bounds every later scan.
					GuideCanvas.cachedBytes = new byte[this.midlet.readLimit];
					GuideCanvas.resultCount = this.midlet.readFully(GuideCanvas.cachedBytes, is);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				this.midlet.display.setCurrent(this.midlet);
			}
			// All parse state starts over, so a reload after a filter change rebuilds every table
			// from the beginning and returns the list to page 1.
			this.entryCount = 0;
			int i = 0;
			this.lastPage = 0;
			this.pageCount = 0;
			this.currentPage = 1;

			GuideCanvas.rowCount = 0;
			int lastGoodCharPos = 0;
			this.lastPage = 0;
			int lineStartPos = 0;
			int recordId = 1;
			this.numberWidth = this.midlet.regularFont.stringWidth("388");
			this.textX = this.numberWidth + (GuideCanvas.charWidths['A'] >> 1);
			// Pixel width left for one row's text: the canvas less the number column, the right
			// margin and one 'A' width.
			int maxWidth = this.canvasWidth - this.numberWidth - this.midlet.rightMargin - GuideCanvas.charWidths['A'];
			char[] subn = new char[maxWidth + 1];
			int subnCount = 0;
			// mm is the index in subn of the last break character seen; 0 means no break yet, and
			// a row is only wrapped when mm is nonzero.
			int mm = 0;

			// The entry tables are cleared so that the test for a first row not yet recorded in
			// entryToPage works for every recordId.
			for (int m = 0; m < 370; ++m) {
				GuideCanvas.entryToPage[m] = 0;
				GuideCanvas.entryChars[m] = '\0';
			}

			// w is the running pixel width of the row being built, starting at one space width;
			// length holds the current line's verdict code, 1 to 4, and isMatch records whether
			// the current entry has wrapped.
			int w = GuideCanvas.charWidths[' '];
			int atLineStart = 1;
			int length = 1;
			int currentLine = 0;
			int isMatch = 0;
			int lineYPos = this.listTop + (this.rowHeight >> 1) - 6;

			for (int linePos = 0; linePos < GuideCanvas.resultCount; ++linePos) {
				// At the start of each source line, the row start moves to this byte and the wrap
				// flag is cleared.
				if (atLineStart == 1) {
					lineStartPos = linePos;
					++currentLine;
					isMatch = 0;
				}

				// Verdict marker of the line: $I halal, $S haram, $E depends, $N mushbooh
				for (int p = linePos; p < GuideCanvas.resultCount; ++p) {
					// This scan runs for every byte and takes the first marker at or after
					// linePos, so each line must carry its marker before the next line begins; the
					// code found is saved with the entry's first row.
					if (GuideCanvas.cachedBytes[p] == 36) {
						++p;
						if (GuideCanvas.cachedBytes[p] == 73) {
							length = 1;
							break;
						}
						if (GuideCanvas.cachedBytes[p] == 83) {
							length = 2;
							break;
						}
						if (GuideCanvas.cachedBytes[p] == 69) {
							length = 3;
							break;
						}
						if (GuideCanvas.cachedBytes[p] == 78) {
							length = 4;
							break;
						}
					}
				}

				// Skip lines whose verdict does not match the filter
				if (this.filterMode != 1 && atLineStart == 1) {
					// For a line whose marker is not the wanted one, linePos jumps to that line's
					// newline, and the loop's increment starts the next line after it; when no
					// newline follows, scanning goes on and the line is kept.
					int skipped = 0;
					if (this.filterMode == 2) {
						for (int p = linePos; p < GuideCanvas.resultCount; ++p) {
							if (GuideCanvas.cachedBytes[p] == 36) {
								++p;
								if (GuideCanvas.cachedBytes[p] == 73) {
									break;
								}
								int n = p;
								while (n < GuideCanvas.resultCount && GuideCanvas.cachedBytes[n] != 10) {
									++n;
								}
								if (n < GuideCanvas.resultCount) {
									linePos = n;
									atLineStart = 1;
									skipped = 1;
									break;
								}
							}
						}
					} else if (this.filterMode == 3) {
						for (int p = linePos; p < GuideCanvas.resultCount; ++p) {
							if (GuideCanvas.cachedBytes[p] == 36) {
								++p;
								if (GuideCanvas.cachedBytes[p] == 83) {
									break;
								}
								int n = p;
								while (n < GuideCanvas.resultCount && GuideCanvas.cachedBytes[n] != 10) {
									++n;
								}
								if (n < GuideCanvas.resultCount) {
									linePos = n;
									atLineStart = 1;
									skipped = 1;
									break;
								}
							}
						}
					} else if (this.filterMode == 4) {
						for (int p = linePos; p < GuideCanvas.resultCount; ++p) {
							if (GuideCanvas.cachedBytes[p] == 36) {
								++p;
								if (GuideCanvas.cachedBytes[p] == 69) {
									break;
								}
								int n = p;
								while (n < GuideCanvas.resultCount && GuideCanvas.cachedBytes[n] != 10) {
									++n;
								}
								if (n < GuideCanvas.resultCount) {
									linePos = n;
									atLineStart = 1;
									skipped = 1;
									break;
								}
							}
						}
					} else if (this.filterMode == 5) {
						for (int p = linePos; p < GuideCanvas.resultCount; ++p) {
							if (GuideCanvas.cachedBytes[p] == 36) {
								++p;
								if (GuideCanvas.cachedBytes[p] == 78) {
									break;
								}
								int n = p;
								while (n < GuideCanvas.resultCount && GuideCanvas.cachedBytes[n] != 10) {
									++n;
								}
								if (n < GuideCanvas.resultCount) {
									linePos = n;
									atLineStart = 1;
									skipped = 1;
									break;
								}
							}
						}
					}

					if (skipped != 0) {
						continue;
					}
				}

				atLineStart = 0;
				// Reaching a '$' ends the visible text: lastGoodCharPos is pinned at the marker so
				// the row stops before it, and linePos jumps to the newline, which the newline
				// branch below then handles.
				if (GuideCanvas.cachedBytes[linePos] == 36) {
					lastGoodCharPos = linePos;
					for (int p = linePos; p < GuideCanvas.resultCount; ++p) {
						if (GuideCanvas.cachedBytes[p] == 10) {
							linePos = p;
							atLineStart = 1;
							break;
						}
					}
				}

				// Text bytes are stored shifted up by one
				int ch = GuideCanvas.cachedBytes[linePos] - 1;
				// A newline is not shifted, so 10 stays the end-of-line code.
				if (GuideCanvas.cachedBytes[linePos] == 10) {
					ch = 10;
				}

				// A break candidate is only remembered while the row still fits, so the wrap point
				// is the last listed break character before the width limit.
				if ((ch == 32 || ch == 40 || ch == 41 || ch == 45 || ch == 44 || ch == 33 || ch == 59
						|| ch == 34 || ch == 58) && w <= maxWidth) {
					lastGoodCharPos = linePos;
					mm = subnCount;
				}
				// Wrapping needs both an overfull row and a remembered break; a row with no break
				// character keeps growing past maxWidth until one appears or the line ends.
				if (w >= maxWidth && mm != 0) {
					// Wrap the line at the last break character
					isMatch = 1;
					// This page count is provisional; the total is recomputed after the loop.
					if ((GuideCanvas.rowCount + 1) % this.rowsPerPage == 0) {
						++this.lastPage;
					}
					// A row must not begin with a newline or with stored byte 33, which decodes to
					// 32, the code of ' ', so the start moves past either one.
					if (GuideCanvas.cachedBytes[lineStartPos] != 10) {
						if (GuideCanvas.cachedBytes[lineStartPos] == 33) {
							++lineStartPos;
						}
					} else {
						++lineStartPos;
					}
					// Packed as start offset << 10 | length
					GuideCanvas.wordOffsets[++GuideCanvas.rowCount] = (lineStartPos << 10)
							| (lastGoodCharPos - lineStartPos);
					// Only the first row of each entry is recorded in entryToPage and entryChars.
					// drawEntries uses them to draw the number once, and the selection code uses
					// them to find where an entry begins.
					GuideCanvas.wordPageMap[GuideCanvas.rowCount] = (short) recordId;
					if (GuideCanvas.entryToPage[recordId] == 0) {
						GuideCanvas.entryToPage[recordId] = (short) GuideCanvas.rowCount;
						GuideCanvas.entryChars[recordId] = (char) length;
					}

					// The characters from the break onward are moved to the front of subn and
					// their widths summed, so the carried text starts the next row with its width
					// already counted.
					w = GuideCanvas.charWidths[' '];
					int k = 0;
					for (int col = mm; col < subnCount; ++col) {
						subn[k] = subn[col];
						if (subn[col] >= '\0' && subn[col] <= '~') {
							w += GuideCanvas.charWidths[subn[col]];
						}
						++k;
					}
					subnCount = k;
					if (lastGoodCharPos < lineStartPos) {
						lastGoodCharPos = lineStartPos;
					}
					// The next row starts at the break byte, or one past it when only a newline
					// was carried.
					if (subnCount == 0) {
						lineStartPos = lastGoodCharPos;
					} else if (subnCount == 1 && subn[0] == '\n') {
						subnCount = 0;
						lineStartPos = lastGoodCharPos + 1;
					} else {
						lineStartPos = lastGoodCharPos;
					}
				} else if (GuideCanvas.cachedBytes[linePos] == 10) {
					// A source line ends here; a line holding at most one character makes no row
					// and no entry, and only the partial-row buffer is reset.
					if (subnCount > 1) {
						if ((GuideCanvas.rowCount + 1) % this.rowsPerPage == 0) {
							++this.lastPage;
						}
						// The final row runs from lineStartPos to lastGoodCharPos, which for a
						// marked line is the '$' position, so the marker never appears in the
						// list.
						GuideCanvas.wordOffsets[++GuideCanvas.rowCount] = (lineStartPos << 10)
								| (lastGoodCharPos - lineStartPos);
						GuideCanvas.wordPageMap[GuideCanvas.rowCount] = (short) recordId;
						if (GuideCanvas.entryToPage[recordId] == 0) {
							GuideCanvas.entryToPage[recordId] = (short) GuideCanvas.rowCount;
							GuideCanvas.entryChars[recordId] = (char) length;
						}
						lineStartPos = linePos + 1;
						// recordId and entryCount advance together, so entry numbers match the
						// numbers drawn in the list.
						++recordId;
						++this.entryCount;
						++i;
						// rowPage, rowLineNo and rowY are indexed by the new entryCount. rowY
						// holds the Y the entry would have if each entry took one row, plus two
						// extra rows after any entry that wrapped.
						this.rowPage[this.entryCount] = (short) this.pageCount;
						lineYPos += this.rowHeight;
						this.rowLineNo[this.entryCount] = (short) currentLine;
						this.rowY[this.entryCount] = (short) lineYPos;
						if (isMatch != 0) {
							lineYPos += this.rowHeight + this.rowHeight;
							++i;
						}
						// i counts entry slots, two for a wrapped entry and one otherwise; when it
						// lands on a multiple of rowsPerPage, the detail view gains a page and the
						// Y position restarts.
						if (i % this.rowsPerPage == 0) {
							++this.pageCount;
							lineYPos = this.listTop + (this.rowHeight >> 1) - 6;
						}
					}
					subnCount = 0;
					w = GuideCanvas.charWidths[' '];
				}

				subn[subnCount++] = (char) ch;
				if (ch >= 0 && ch <= 126) {
					w += GuideCanvas.charWidths[ch];
				}
			}

			// Rows, not entries, set the list's page count; 34 rows at 17 per page gives exactly
			// 2, with no extra page.
			this.lastPage = GuideCanvas.rowCount / this.rowsPerPage;
			int k = this.lastPage * this.rowsPerPage;
			if (k < GuideCanvas.rowCount) {
				++this.lastPage;
			}
			this.busy = false;
			// Setting detailMode here is what makes the repaint below draw the list rather than
			// the detail view.
			this.detailMode = true;
			this.repaint();
		} catch (Exception ex2) {
			ex2.printStackTrace();
		}

	}

	/**
	 * Draws the rows of currentPage from the packed offsets. Each row's bytes are unshifted into a
	 * char buffer, and entries with an even number other than the selected one get a shaded band.
	 * The entry number is drawn only on an entry's first row, and the text color comes from the
	 * verdict code. Drawing stops at the last row and records listBottom for pointer hit tests;
	 * any exception ends drawing without a message.
	 */
	private final void drawEntries(Graphics g) {
		try {
			int rowPageKey = 0;
			int rowTopY = this.listTop;
			// Index of the page's first row, counted from 0; a page past the last row draws
			// nothing.
			int charOffset = (this.currentPage - 1) * this.rowsPerPage;
			if (charOffset >= GuideCanvas.rowCount) {
				return;
			}

			int rowsOnPage = charOffset + this.rowsPerPage;
			char[] charBuffer = new char[300];
			boolean rv = false;
			g.setColor(0);

			for (int i = charOffset; i < rowsOnPage; ++i) {
				long packed = GuideCanvas.wordOffsets[i + 1];
				// Unpacking mirrors loadData. A row packed as (2050 << 10) | 37 gives rowStartChar
				// 2049 and end 2087; since the loop increments k before reading, it reads bytes
				// 2050 to 2087, 38 in all, and draws len - 1 = 37 of them.
				final int rowStartChar = (int) (packed >> 10) - 1;
				final int end = (int) (packed & 1023L) + rowStartChar + 1;
				int len = end - rowStartChar;
				int charPos = 0;

				for (int k = rowStartChar; k++ < end; ++charPos) {
					// Reading past the loaded data shortens the row to what was read and marks it
					// as the last row to draw.
					if (k > GuideCanvas.resultCount - 1) {
						len = k - rowStartChar;
						rv = true;
						break;
					}
					if (GuideCanvas.cachedBytes[k] != 10) {
						charBuffer[charPos] = (char) (GuideCanvas.cachedBytes[k] - 1);
					}
				}

				rowPageKey = GuideCanvas.wordPageMap[i + 1];
				// Skipping the selected entry keeps the highlight bar drawn by paint from being
				// covered by shading.
				if (rowPageKey % 2 == 0 && rowPageKey != selectedIndex) {
					g.setColor(15794160);
					g.fillRect(1, rowTopY, 5 + this.textX - 1, this.rowHeight);
					g.fillRect(5 + this.textX - 1, rowTopY,
							this.canvasWidth - this.numberWidth - 4 - this.midlet.rightMargin, this.rowHeight);
					g.setColor(0);
				}

				if (GuideCanvas.entryToPage[rowPageKey] == i + 1) {
					g.setColor(39184);
					g.setFont(this.midlet.regularFont);
					g.drawString(String.valueOf(rowPageKey), 5, rowTopY, 0);
					g.setColor(0);
				}

				// These are the footer's verdict colors written in decimal; an entry with any
				// other code keeps the last color set.
				if (GuideCanvas.entryChars[rowPageKey] == 1) {
					g.setColor(3368448);
				} else if (GuideCanvas.entryChars[rowPageKey] == 2) {
					g.setColor(16737792);
				} else if (GuideCanvas.entryChars[rowPageKey] == 3) {
					g.setColor(10040268);
				} else if (GuideCanvas.entryChars[rowPageKey] == 4) {
					g.setColor(0);
				}

				g.setFont(this.midlet.regularFont);
				g.drawChars(charBuffer, 0, len - 1, 5 + this.textX, rowTopY, 0);
				rowTopY += this.rowHeight;
				this.listBottom = rowTopY;
				// i + 1 is the row number, so drawing stops at the final row even when the page is
				// not full.
				if (i >= GuideCanvas.rowCount - 1 || rv) {
					break;
				}
			}

		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Routes menu commands. View switches go through toggleView, and start and end move within
	 * whichever paging the current view uses. Each filter command sets its mode and label and then
	 * asks paint to reload, which rebuilds the rows from matching lines only.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == this.menuCommand) {
			GuideCanvas.pendingSearch = false;
			GuideCanvas.searchActive = false;
			GuideCanvas.menuActive = true;
			this.midlet.repaint();
			this.midlet.display.setCurrent(this.midlet);
		} else if (c == this.backCommand) {
			this.toggleView();
		} else if (c == this.detailsCommand) {
			this.toggleView();
		} else if (c == this.startCommand) {
			if (this.detailMode) {
				this.currentPage = 1;
				this.selectedIndex = 1;
				this.selectorY = this.listTop + (this.rowHeight >> 1) - 6;
				this.midlet.pager.setCurrentPage(this.currentPage);
			} else {
				this.listPage = 1;
				this.midlet.pager.setCurrentPage(this.listPage);
			}
			this.repaint();
		} else if (c == this.endCommand) {
			if (this.detailMode) {
				this.currentPage = this.lastPage;
				this.selectedIndex = this.entryCount;
				this.scrollToSelection();
				this.midlet.pager.setCurrentPage(this.currentPage);
			} else {
				this.listPage = this.pageCount;
				this.midlet.pager.setCurrentPage(this.listPage);
			}
			this.repaint();
		} else if (c == this.showAllCommand) {
			this.filterMode = 1;
			this.filterLabel = "All";
			this.needsReload = true;
			this.resetPaging();
			this.repaint();
		} else if (c == this.halalCommand) {
			this.filterMode = 2;
			this.filterLabel = "Halal Only";
			this.needsReload = true;
			this.resetPaging();
			this.repaint();
		} else if (c == this.haramCommand) {
			this.filterMode = 3;
			this.filterLabel = "Haram Only";
			this.needsReload = true;
			this.resetPaging();
			this.repaint();
		} else if (c == this.dependsCommand) {
			this.filterMode = 4;
			this.filterLabel = "Depends Only";
			this.needsReload = true;
			this.resetPaging();
			this.repaint();
		} else if (c == this.mushboohCommand) {
			this.filterMode = 5;
			this.filterLabel = "Mushbooh Only";
			this.needsReload = true;
			this.resetPaging();
			this.repaint();
		} else if (c == this.midlet.guide.findIngredientCommand) {
			this.midlet.showSearchForm(false);
		} else if (c == this.midlet.guide.findECodeCommand) {
			this.midlet.showSearchForm(true);
		} else if (c == this.midlet.guide.aboutCommand) {
			this.midlet.openAbout();
		} else if (c == this.midlet.guide.helpCommand) {
			this.midlet.showHelp();
		} else if (c == this.midlet.guide.exitCommand) {
			// A refused exit is ignored, and the guide stays open.
			try {
				this.midlet.guide.exit();
			} catch (MIDletStateChangeException ex) {
			}
		}
	}

	/**
	 * Puts the list back on page 1 with the first entry selected. loadData also resets currentPage
	 * but leaves the selection and selector untouched, so the filter commands call this before the
	 * reload.
	 */
	private final void resetPaging() {
		this.currentPage = 1;
		this.currentPage = 1;
		this.selectedIndex = 1;
		this.selectorY = this.listTop + (this.rowHeight >> 1) - 6;
		this.midlet.pager.setCurrentPage(this.currentPage);
	}

	/**
	 * Switches between the list and the detail view. Leaving the list hands the display to a new
	 * ChapterLoadCanvas running on its own thread. Coming back calls loadData, the method that
	 * rebuilds the tables and sets detailMode, then restores the page that loadData reset to 1 and
	 * clears the shown entry's fields.
	 */
	public final void toggleView() {
		if (this.detailMode) {
			this.removeCommand(this.detailsCommand);
			this.removeCommand(this.menuCommand);
			this.addCommand(this.startCommand);
			this.addCommand(this.endCommand);
			this.addCommand(this.backCommand);
			this.detailMode = false;
			this.progressScreen = new ChapterLoadCanvas(this, this.midlet, this.midlet.display,
					this.midlet.canvasWidth, this.midlet.canvasHeight, 1);
			this.midlet.display.setCurrent(this.progressScreen);
			new Thread(this.progressScreen).start();
		} else {
			this.progressScreen = null;
			GuideCanvas.cachedBytes = null;
			GuideCanvas.pendingSearch = false;
			this.listPage = 1;
			this.busy = false;
			int savedPage = this.currentPage;
			this.detailMode = false;
			this.busy = false;
			this.loadData();
			this.needsReload = false;
			this.currentPage = savedPage;
			this.itemName = "";
			this.itemSubtitle = "";
			this.itemExtra = "";
			this.verdict = "";
			this.itemNumber = "";
			this.repaint();
			this.midlet.pager.setCurrentPage(this.currentPage);
		}
	}

	/**
	 * Places the selector on the selected entry's first row. relRow is that row's offset from 0 on
	 * the current page: with 10 rows per page on page 3, an entry starting at row 24 gives 24 - 20
	 * - 1 = 3, the fourth row. A negative offset means the entry starts on the page before, so the
	 * page steps back once and the offset is recomputed.
	 */
	public void scrollToSelection() {
		int relRow = GuideCanvas.entryToPage[this.selectedIndex] - (this.currentPage - 1) * this.rowsPerPage - 1;
		if (relRow < 0) {
			--this.currentPage;
			relRow = GuideCanvas.entryToPage[this.selectedIndex] - (this.currentPage - 1) * this.rowsPerPage
					- 1;
		}
		this.selectorY = this.listTop + (this.rowHeight >> 1) - 6;
		this.selectorY += relRow * this.rowHeight;
	}

	public final void keyPressed(int key) {
		int action = this.getGameAction(key);
		// Keys 10 and 13, carriage return and line feed, and the pound and star keys switch views
		// before any game action is checked.
		if (key == 10 || key == 13 || key == 35 || key == 42) {
			this.toggleView();
			return;
		}

		// Game action 1 is Canvas.UP, 6 is DOWN and 8 is FIRE.
		switch (action) {
		case 1: {
			if (this.detailMode) {
				// Moving up from the first entry wraps to the last entry on the last page.
				if (this.selectedIndex == 1) {
					this.currentPage = this.lastPage;
					this.selectedIndex = this.entryCount;
					this.selectorY = this.rowY[this.selectedIndex];
					this.midlet.pager.setCurrentPage(this.currentPage);
					this.scrollToSelection();
					this.repaint();
					return;
				} else if (this.selectorY - this.rowHeight >= this.listTop + (this.rowHeight >> 1) - 6
						&& this.selectedIndex - 1 >= 1) {
					// selectorY + 6 is the middle of the selector's row, so rowAt returns the
					// entry drawn there. If that entry's first row lies on an earlier page, the
					// list goes back a page and selects the entry on its bottom row.
					int rowTop = this.rowAt(0, this.selectorY + 6);
					if (GuideCanvas.entryToPage[rowTop] <= (this.currentPage - 1) * this.rowsPerPage) {
						--this.currentPage;
						this.selectorY = this.listTop + (this.rowHeight >> 1) - 6
								+ this.rowHeight * (this.rowsPerPage - 1);
						this.selectedIndex = this.rowAt(0, this.selectorY + 6);
						this.selectorY = this.rowYFor(this.selectedIndex);
						this.midlet.pager.previousPage();
					} else {
						// Otherwise the selector moves up by the number of rows between the
						// previous entry's first row and this one's, so a wrapped entry is passed
						// over as a whole.
						this.selectorY -= (GuideCanvas.entryToPage[this.selectedIndex]
								- GuideCanvas.entryToPage[--this.selectedIndex]) * this.rowHeight;
					}
				} else if (this.currentPage - 1 >= 1) {
					// On the top row with an earlier page available, the previous entry becomes
					// selected on the previous page.
					this.selectorY = this.listTop + (this.rowHeight >> 1) - 6
							+ this.rowHeight * (this.rowsPerPage - 1);
					--this.currentPage;
					--this.selectedIndex;
					this.scrollToSelection();
					this.midlet.pager.previousPage();
				}
				// Every up move ends by deriving selectorY again from entryToPage, replacing any
				// position set above.
				this.scrollToSelection();
				this.repaint();
			} else if (this.listPage > 1) {
				--this.listPage;
				this.midlet.pager.previousPage();
				this.repaint();
			}
			break;
		}
		case 8:
		case 35:
		case 42: {
			this.toggleView();
			break;
		}
		case 6: {
			if (this.detailMode) {
				// Moving down from the last entry wraps to the first entry on page 1.
				if (this.selectedIndex + 1 > this.entryCount) {
					this.currentPage = 1;
					this.selectedIndex = 1;
					this.selectorY = this.listTop + (this.rowHeight >> 1) - 6;
					this.midlet.pager.setCurrentPage(this.currentPage);
					this.repaint();
					return;
				}
				// rowTop is the next entry's first row, numbered from 1 on the current page. With
				// 10 rows per page on page 1, an entry starting at row 6 followed by one at row 8
				// gives 8, so the selector moves down two rows; a value above 10 turns the page.
				int rowTop = GuideCanvas.entryToPage[this.selectedIndex + 1]
						- (this.currentPage - 1) * this.rowsPerPage;
				if (rowTop <= this.rowsPerPage && rowTop > 0) {
					this.selectorY += (GuideCanvas.entryToPage[++this.selectedIndex]
							- GuideCanvas.entryToPage[this.selectedIndex - 1]) * this.rowHeight;
				} else if (this.selectedIndex + 1 <= this.entryCount || this.currentPage + 1 <= this.lastPage) {
					++this.currentPage;
					++this.selectedIndex;
					this.scrollToSelection();
					this.midlet.pager.nextPage();
				}
				this.repaint();
			} else if (this.listPage < this.pageCount) {
				++this.listPage;
				this.midlet.pager.nextPage();
				this.repaint();
			}
			break;
		}
		}

	}

	/**
	 * Only up and down repeat while held; other keys act once.
	 */
	public final void keyRepeated(int key) {
		int action = this.getGameAction(key);
		if (action == 1 || action == 6) {
			this.keyPressed(key);
		}
	}

	/**
	 * Returns the selector Y for an entry's first row on the current page, using the same offset
	 * as scrollToSelection but without changing page; entry 1 always maps to the top row.
	 */
	private int rowYFor(int index) {
		int baseY = this.listTop + (this.rowHeight >> 1) - 6;
		if (index == 1) {
			return baseY;
		}
		int relRow = GuideCanvas.entryToPage[index] - (this.currentPage - 1) * this.rowsPerPage - 1;
		return baseY + this.rowHeight * relRow;
	}

	/**
	 * Maps a screen Y to the entry shown there by walking rows down from listTop. Each row's range
	 * includes both edges, so a Y on a boundary belongs to the upper row. With listTop 34 and
	 * 16-pixel rows, y = 60 falls in row 2 (50 to 66), and on page 2 with 17 rows per page the
	 * result is wordPageMap[19].
	 */
	private int rowAt(int x, int y) {
		int py = this.listTop;
		int row = 1;
		while (py <= this.canvasHeight) {
			if (y >= py && y <= py + this.rowHeight) {
				return GuideCanvas.wordPageMap[row + (this.currentPage - 1) * this.rowsPerPage];
			}
			py += this.rowHeight;
			++row;
		}
		// A Y below the canvas yields the entry of the row just past the last one checked.
		return GuideCanvas.wordPageMap[row + (this.currentPage - 1) * this.rowsPerPage];
	}

	/**
	 * A press on the pager's thumb starts a drag for pointerDragged. In the list view, a press on
	 * the list area selects the entry under it; when that entry began on the previous page, the
	 * list moves back a page the same way the up key does.
	 */
	public void pointerPressed(int x, int y) {
		if (this.midlet.pager.isInThumb(x, y)) {
			this.pointerHeld = true;
		}

		if (this.detailMode) {
			if (this.midlet.pager.isPastLeftEdge(x, y)) {
				return;
			}
			// Taps above the first row or below listBottom, the end of the last drawn row, are
			// ignored.
			if (y <= this.listTop || y >= this.listBottom) {
				return;
			}
			this.selectedIndex = this.rowAt(x, y);
			this.selectorY = this.rowYFor(this.selectedIndex);
			if (GuideCanvas.entryToPage[this.selectedIndex] <= (this.currentPage - 1) * this.rowsPerPage) {
				--this.currentPage;
				this.selectorY = this.listTop + (this.rowHeight >> 1) - 6
						+ this.rowHeight * (this.rowsPerPage - 1);
				this.selectedIndex = this.rowAt(0, this.selectorY + 6);
				this.selectorY = this.rowYFor(this.selectedIndex);
				this.midlet.pager.previousPage();
			}
			this.repaint();
		}
	}

	/**
	 * Releasing over the pager jumps to the page the pager reports for that Y. In the list view,
	 * the top row's entry is selected. If that entry began on an earlier page and another entry
	 * follows, the next entry is selected instead, so the selector sits on a first row of this
	 * page.
	 */
	public void pointerReleased(int x, int y) {
		this.pointerHeld = false;
		if (this.midlet.pager.isPastLeftEdge(x, y)) {
			if (this.detailMode) {
				this.currentPage = this.midlet.pager.getPageAt(y);
				this.midlet.pager.setCurrentPage(this.currentPage);
				this.selectorY = this.listTop + (this.rowHeight >> 1) - 6;
				this.selectedIndex = this.rowAt(x, this.selectorY);
				int rowAtTop = this.rowAt(0, this.selectorY + 6);
				if (GuideCanvas.entryToPage[rowAtTop] <= (this.currentPage - 1) * this.rowsPerPage
						&& rowAtTop + 1 <= this.entryCount) {
					this.selectorY = this.rowYFor(++rowAtTop);
					this.selectedIndex = rowAtTop;
				}
			} else {
				this.listPage = this.midlet.pager.getPageAt(y);
				this.midlet.pager.setCurrentPage(this.listPage);
			}
			this.repaint();
		}
	}

	/**
	 * While a thumb press is held, dragging follows the pager to the page under the pointer, and
	 * the same-page check avoids a repaint when the page has not changed. Selection after a page
	 * change works as in pointerReleased.
	 */
	public void pointerDragged(int x, int y) {
		if (this.pointerHeld && y > 0 && y < this.canvasHeight) {
			int targetPage = this.midlet.pager.getPageAt(y);
			if (this.detailMode) {
				if (this.currentPage == targetPage) {
					return;
				}
				this.currentPage = targetPage;
				this.midlet.pager.setCurrentPage(this.currentPage);
				this.selectorY = this.listTop + (this.rowHeight >> 1) - 6;
				this.selectedIndex = this.rowAt(x, this.selectorY);
				int rowAtTop = this.rowAt(0, this.selectorY + 6);
				if (GuideCanvas.entryToPage[rowAtTop] <= (this.currentPage - 1) * this.rowsPerPage
						&& rowAtTop + 1 <= this.entryCount) {
					this.selectorY = this.rowYFor(++rowAtTop);
					this.selectedIndex = rowAtTop;
				}
			} else {
				if (this.listPage == targetPage) {
					return;
				}
				this.listPage = targetPage;
				this.midlet.pager.setCurrentPage(this.listPage);
			}
			this.repaint();
		}
	}
}
