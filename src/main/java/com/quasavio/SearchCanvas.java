/*
 * Scans a bundled data file for records whose text starts with the search word, then shows the
 * matches as a paged, selectable list. The constructor copies screen metrics from the GuideCanvas
 * and prepares its shared buffers. run() fills browser.pageIndex with matching record numbers,
 * counts them in browser.searchRequested and stores the page count in browser.pendingMode, while
 * browser.columns holds the current page. paint() draws a progress box during the scan and one
 * page of results afterwards, re-reading each line through readLine. Keys, pointer and commands
 * move the selection across pages or open the chosen record in a ChapterData screen.
 */
package com.quasavio;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class SearchCanvas extends Canvas implements Runnable, CommandListener
{
	public boolean repaintPending = false;
	public boolean cancelled = false;
	
	int prefixWidth = 0;

	private GuideCanvas browser;
	private int frameCounter = 0;
	private int recordNumber = 0;
	private boolean pointerHeld = false;
	private int statusIndex = 0;
	static boolean lookupDone = false;
	private int lastStatusIndex = -1;
	static boolean noResultsFlag = false;
	static boolean searchRunning = false;
	

	boolean restart = false;
	/**
	 * runSearch folds the A to Z letters of this array to lower case in place, so the caller's
	 * array is changed too.
	 */
	byte[] searchBytes = null;
	short[] keyBuffer = new short[16];
	int pageCount = 0;
	int progress = 0;
	/**
	 * Top y of the highlight bar; the first row's bar sits at listTop + lineHeight / 2 - 6, and
	 * each later row is one lineHeight lower.
	 */
	int cursorY = 0;
	/**
	 * scanning and scanDone choose which of paint's two views is drawn.
	 */
	boolean scanning = true;
	boolean scanDone = false;
	boolean dirty = false;
	private InputStream dataStream = null;
	int lastIndex = 0;

	int canvasWidth = 0;
	int canvasHeight = 0;
	int itemIndex = 0;
	int pageOffset = 0;
	int scrollOffset = 0;
	int matchCount = 0;

	int lineHeight = 0;
	int listBottom = 0;

	int boxX;
	int boxY;
	int boxWidth;
	int boxHeight;
	String statusText = "Searching ";

	final String searchPrefix = "Search: ";
	int prefixWidthUnused = 0;
	final String foundPrefix = "Found: ";

	String cachedText = null;

	int rowsPerPage = 0;
	int selectedIndex = 1;
	String searchWord = null;
	
	int wordWidth = 0;
	int textX = 0;
	int listTop = 0;

	private final Command cancelCommand = new Command("Cancel", Command.BACK, 1);
	private final Command stopCommand = new Command("Stop", Command.STOP, 2);
	private final Command detailsCommand = new Command("Show Details", Command.SCREEN, 2);

	private final Command gotoStartCommand = new Command("Goto Start", Command.SCREEN, 6);
	private final Command gotoEndCommand = new Command("Goto End", Command.SCREEN, 7);

	Class ownerClass = null;
	boolean isEcode = false;
		
	public SearchCanvas(GuideCanvas browser, byte[] search, int scanType, int limit, boolean isEcode)
	{
		try
		{
			this.isEcode = isEcode;
			this.pageCount = 0;
			this.browser = browser;
			this.restart = restart;
			this.searchBytes = search;

			StringBuffer sb = new StringBuffer(searchPrefix);

			if (this.isEcode)
				searchWord = "E" + (new String(search));
			else
				searchWord = (new String(search));

			
			sb.append(searchWord);
			ownerClass = this.getClass();

			canvasHeight = browser.canvasHeight;
			canvasWidth = browser.canvasWidth;
			lineHeight = browser.fontHeight;

			// listTop is one line below the header; a line height of 20 gives listTop 21 and a
			// first cursor position of 21 + 10 - 6 = 25.
			cursorY = (listTop = lineHeight + 1) + (lineHeight >> 1) - 6;

			// The progress box is inset by an eighth of the width on each side and drawn at half
			// the height: a 240-pixel-wide canvas gives boxX 30 and boxWidth 180.
			boxX = canvasWidth >> 3;
			boxY = canvasHeight >> 1;
			boxWidth = canvasWidth - (boxX << 1);

			// Height of box.
			boxHeight = 10;

			// When not restarting, the browser's previous result arrays are released before new
			// ones are allocated: a byte buffer of readLimit bytes and a match table of limit
			// entries, which caps how many record numbers can be stored.
			if (!restart)
			{
				browser.offsetBuffer = null;
				browser.pageIndex = null;
				
				browser.cachedBytes = null;
				browser.cachedText = null;

				browser.cachedBytes = new byte[browser.readLimit];
				browser.pageIndex = new int[limit];
				browser.anchorOffset = 0;
			}
			else
			{
				browser.columns = 1;
			}

			wordWidth = browser.regularFont.stringWidth(searchWord);
			prefixWidth = browser.regularFont.stringWidth(searchPrefix);
			
			// Centres "Search: " plus the search word horizontally.
			textX = (canvasWidth - prefixWidth - wordWidth) >> 1;

			// Counts the rows that fit below listTop, adding one when the leftover is within a
			// pixel of a full line: height 320 and line height 20 leave 299, giving 14 rows with
			// remainder 19, and 19 >= 19 makes it 15.
			int remainder = ((canvasHeight - listTop) % lineHeight);
			rowsPerPage = (canvasHeight - listTop) / lineHeight;
			rowsPerPage += (remainder >= lineHeight - 1) ? 1 : 0;

			// The result-navigation commands are offered only when the browser already holds
			// matches.
			if (browser.searchRequested > 0)
			{
				this.addCommand(detailsCommand);
				this.addCommand(gotoStartCommand);
				this.addCommand(gotoEndCommand);
			}
			this.addCommand(cancelCommand);
			this.setCommandListener(this);
		} 
		catch(OutOfMemoryError e)
		{
			// If allocating the buffers fails, an alert is shown and construction ends with the
			// layout only partly set up.
			e.printStackTrace();
			browser.showAlert("Not enough memory to perform action", "Not enough memory", 2);
		}
	}
	
	protected void paint(final Graphics g)
	{
		try
		{
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, canvasWidth, canvasHeight);

			// If this is a scan, handle drawing the progress.
			if (scanning)
			{
				// The navigation commands are withdrawn during the scan; showDetails also refuses
				// to act while scanning is true.
				this.removeCommand(detailsCommand);
				this.removeCommand(gotoStartCommand);
				this.removeCommand(gotoEndCommand);

				g.setColor(0x000000);
				g.drawRect(boxX, boxY, boxWidth, boxHeight);

				g.setFont(browser.regularFont);

				try
				{
					if (statusIndex != lastStatusIndex)
					{
						statusText = "Searching " + browser.categoryNames[(lastStatusIndex = statusIndex) - 1] + "...";
					}
				}
				catch (Exception e)
				{
				}
					
				g.drawString(statusText, boxX, boxY - lineHeight, 0);

				// Draw the progress.
				g.setColor(0x0000CC);
				int progressValue = 0;
				try
				{
					
					// Scales the scan position to the inner box width. A 240-pixel width with boxX
					// 30 gives 177 pixels, so position 500 in a 1000-byte buffer draws 88. If the
					// buffer has been released, the fallback draws boxX + 2.
					progressValue = (progress * (canvasWidth - (boxX << 1) - 3)) / browser.cachedBytes.length;
				}
				catch (Exception e)
				{
					progressValue = boxX + 2;
				}
				g.fillRect(boxX + 2, boxY + 2, progressValue, 7);
				
				g.setColor(0x009910);
				
				// searchRequested is the running match count, so this line changes each time
				// runSearch repaints after a match.
				g.drawString(foundPrefix + browser.searchRequested, boxX + 1, boxY + lineHeight, 0);

			}
			else if (scanDone)
			{
				// The scan is over, so the stop command is taken away.
				cancelled = true;
				this.removeCommand(this.stopCommand);

				if (browser.searchRequested != 0)
				{
					this.addCommand(detailsCommand);
					this.addCommand(gotoStartCommand);
					this.addCommand(gotoEndCommand);
					
					// Draw the search word.
					g.setFont(browser.regularFont);

					g.setColor(0x000000);
					g.drawString(this.searchPrefix, textX, 0, 0);

					g.setColor(0x009910);
					g.drawString(searchWord, textX + prefixWidth, 0, 0);

					// Draw the cursor.
					g.setColor(0xFFCC33);
					g.fillRect(1, cursorY, canvasWidth - 2 - browser.rightMargin, lineHeight);

					// Draw the results.
					g.setColor(0x000000);
					this.drawResults(g);

					// Draw the pager.
					g.setColor(0x009910);
					// The pager shows pendingMode pages, with columns as the current one.
					browser.pager.setPageCount(browser.pendingMode);
					browser.pager.setCurrentPage(browser.columns);
					browser.pager.paint(g);
				}
				else
				{
					this.removeCommand(detailsCommand);
					this.removeCommand(gotoStartCommand);
					this.removeCommand(gotoEndCommand);
					
					noResultsFlag = false;
					searchRunning = false;
				
					g.setColor(0x000000);
					int y = canvasHeight >> 1;
					
					if (this.isEcode)
						g.drawString("No results found", canvasWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
					else
						g.drawString("Not found. Please browse the list.", canvasWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
				}
			}
			
			// Return to the main screen once requested.
			if (repaintPending)
			{
				// Once requestRepaint has been called, the next paint releases the data buffer and
				// gives the display back to the GuideCanvas with its menu active.
				browser.cachedBytes = null;

				GuideCanvas.menuActive = true;
				browser.display.setCurrent(browser);
			}
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
			browser.cachedBytes = null;
			browser.showAlert("Not enough memory to perform action", "Not enough memory", 2);
		}
	}

	public void run()
	{
		runSearch();
	}
	
	private void runSearch()
	{
		try
		{
			this.addCommand(stopCommand);
			// Resets the shared match count, which also serves as the next free slot in pageIndex.
			browser.searchRequested = 0;

			int resultCount = 0;

			boolean foundMatch = false;
			matchCount = 0;
			int matchCount2 = 0;
			int recordsParsed = 0;

			// Second character of the current record; only refreshed when enough data follows.
			byte ch2 = 1;
			

			// An E-code search reads /dat/11.bin and an ingredient search reads /dat/22.bin.
			int fileNum = 1;
			
			if (!isEcode)
			{
				fileNum = 2;
			}
			// Clear out an old buffer.
			browser.cachedBytes = null;
			browser.cachedBytes = new byte[browser.readLimit];
			pageCount = 0;

			
		
			for (short i = 0; i < searchBytes.length; i++)
			{

				// The data bytes are folded the same way below, so the comparison ignores case for
				// A to Z.
				if (searchBytes[i] >= 'A' && searchBytes[i] <= 'Z')
				{
					searchBytes[i] += 32;
				}

			}

			scanning = true;

			recordNumber = 1;

			dataStream = this.ownerClass.getResourceAsStream("/dat/" + fileNum + "" + fileNum + ".bin");

			// Create a new buffer to hold the new file.
			browser.cachedBytes = new byte[browser.readLimit];

			// resultCount is the number of bytes actually read, so the scan ignores the unused
			// tail of the readLimit buffer.
			browser.resultCount = browser.readFully(browser.cachedBytes, dataStream);

			int firstByteIndex = 0;
			
			// In E-code data the first byte of every record is skipped: the scan starts at index
			// 1, and the end-of-record loop steps one extra byte past each newline.
			if (isEcode)
			{
				firstByteIndex = 1;
			}
			try
			{
				for (int i = firstByteIndex; i < browser.resultCount && !cancelled; i++)
				{
					progress = i;
					foundMatch = true;
					// Each data byte is stored one higher than the character it encodes, so it is
					// decremented before comparing.
					byte firstChar = (byte)(browser.cachedBytes[i] - 1);
					if (firstChar >= 'A' && firstChar <= 'Z')
						firstChar += 32;

					if (browser.resultCount >= i + 3)
					{
						ch2 = (byte)(browser.cachedBytes[i + 1] - 1);
						if (ch2 >= 'A' && ch2 <= 'Z')
							ch2 += 32;
					}	

					// Match the first two characters of the record, then check the
					// following bytes against the rest of the search string.
					if (firstChar == searchBytes[0] && browser.resultCount >= i + 1 && ch2 == searchBytes[1])
					{
						// The search word must have at least two bytes, since indices 0 and 1 are
						// read above. This loop compares the remaining search bytes with the
						// record bytes that follow, so a match means the record starts with the
						// whole word.
						for (int searchIndex = 2, searchIndex2 = 2 + i; searchIndex < searchBytes.length; searchIndex++, searchIndex2++)
						{
							byte ch = (byte)(browser.cachedBytes[searchIndex2] - 1);
							if (ch >= 'A' && ch <= 'Z')
								ch += 32;
				
							if (ch != searchBytes[searchIndex])
							{
								foundMatch = false;
								break;
							}							
						}
						
						// Stores the 1-based record number, not a byte offset; readLine later
						// counts newlines to find the record again.
						if (foundMatch)
						{
							if (cancelled)
							{
								break;
							}

							// Found a match so add the record to the search
							// results.
							browser.pageIndex[browser.searchRequested++] = recordNumber;
							scanning = true;

							// Update the screen for each found.
							this.repaint();

						}
						
						
					}

					// Skip to the end of the current record.
					while (i < browser.resultCount)
					{
						// Stops with i on the newline, so the for loop's increment lands on the
						// next record's first byte.
						if (browser.cachedBytes[i] == '\n')
						{
							// Move to next record.
							recordNumber++;

							if (isEcode)
								i++;
							
							break;
						}
						i++;
					}
				}
			}
			catch(NullPointerException e)
			{
				// The buffer was released by a stop request.
			}

			into:
			{
				// Paint the complete results.
				this.repaint();
			}
			// The scanning is done.
			if (!cancelled)
			{
				// A completed scan frees the buffer; readLine reloads the file the first time a
				// result line is drawn.
				browser.cachedBytes = null;
			}
			scanning = false;
			scanDone = true;
			
			// The page count is the match count divided by rows per page, rounded up: 31 matches
			// at 15 rows give 2, and 2 × 15 < 31 raises it to 3.
			if (browser.searchRequested == 0)
				browser.pendingMode = 1;
			else
			{
				// Calculate the number of pages to show.
				browser.pendingMode = browser.searchRequested / rowsPerPage;

				if ((browser.pendingMode * rowsPerPage) < browser.searchRequested)
				{
					browser.pendingMode++;
				}
			}
			
			// Reset the page position.
			if (browser.pendingMode == 0)
			{
				browser.pendingMode = 1;
			}
			else
			{
				// Any non-empty result list opens on page 1 with its first entry selected.
				browser.columns = 1;
				selectedIndex = 1;
				cursorY = listTop + (lineHeight >> 1) - 6;
				browser.pager.setCurrentPage(browser.columns);
			}

			textX = (canvasWidth - prefixWidth - wordWidth) >> 1;
			
			this.repaint();
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
			browser.cachedBytes = null;
			browser.showAlert("Not enough memory to perform action", "Not enough memory", 2);
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void drawResults(final Graphics g)
	{
		try
		{
			String next = null;
			int y = listTop;
			int bottomY = 0;
			int x = 5;

			int end = 0;

			// Account for page offset.
			int start = (browser.columns - 1) * rowsPerPage;
 
			end = start + rowsPerPage;
			
			for (int i = start; i < end; i++)
			{
				if (i >= browser.searchRequested)
				{
					break;
				}
				int offset = browser.pageIndex[i];
				
				String lineStr = readLine(offset);
				
				// Prefixes the overall 1-based position, so the numbering continues across pages.
				lineStr = (i + 1) + ". " + lineStr;
			
				g.drawString(lineStr, x, y, 0);
				y += lineHeight;
			}

			// Bottom of list.
			listBottom = y;
		}
		catch(OutOfMemoryError e)
		{
			browser.cachedBytes = null;
			browser.showAlert("Not enough memory to perform action", "Not enough memory", 2);
		}
	}

	private String readLine(int lineNumber)
	{
		int length = 0;
		int lineNum = 1;
		
		int fileNum = 1;
		if (!isEcode)
		{
			fileNum = 2;
		}
		// The buffer may have been released by the completed scan or by a stop, so it is reloaded
		// from the same file the scan used.
		if (browser.cachedBytes == null)
		{
			try
			{
				dataStream = this.getClass().getResourceAsStream("/dat/" + fileNum + "" + fileNum + ".bin");
				if (dataStream != null)
				{
					browser.cachedBytes = new byte[browser.readLimit];
					browser.resultCount = browser.readFully(browser.cachedBytes, dataStream);
				}
			}
			catch(Exception ez)
			{
				ez.printStackTrace();

				// Make sure that we redraw the menu so that the
				// screen does not remain blank.
				GuideCanvas.menuActive = true;
				browser.display.setCurrent(browser);
			}
		}
		int fileIndex = 0;
		// Counts newlines until the wanted record is reached, so record 1 starts at byte 0 and
		// record n starts just after the (n-1)th newline. A number past the last record leaves
		// fileIndex at the end and yields an empty string.
		while(true)
		{
			if (fileIndex >= browser.resultCount || lineNum == lineNumber)
			{
				break;
			}
			if (browser.cachedBytes[fileIndex] == '\n')
			{
				lineNum++;
			}
			fileIndex++;
		}
		// Copies the decoded characters into a 128-character array, stopping at the '$' byte or at
		// the end of the data.
		char[] charArray = new char[128];
		
		// Read up to the '$' terminator.
		while(true)
		{
			if (fileIndex < browser.resultCount && browser.cachedBytes[fileIndex] != 36)
			{
				charArray[length] = (char)(browser.cachedBytes[fileIndex] - 1);
				length++;
				fileIndex++;
				continue;
			}
			break;
		
		}
		return (new String(charArray, 0, length));
	
	}
	
	/**
	 * Releasing the buffer makes the scanning loop hit a NullPointerException and end, even in
	 * mid-record; cancelled also stops it at its next check.
	 */
	public void stopSearch()
	{
		browser.cachedBytes = null;
		cancelled = true;
	}
	
	
	/**
	 * Only sets the flag; paint acts on it the next time the canvas is drawn.
	 */
	public void requestRepaint()
	{
		// Mark for repaint.
		repaintPending = true;
	}

	public void commandAction(final Command command, final Displayable display)
	{
		if (command == cancelCommand)
		{
			// Cancel abandons the search completely: results and buffers are cleared, the
			// browser's Back command is replaced by Index, and its menu mode is shown again.
			stopSearch();
			scanning = false;
			browser.offsetBuffer = null;
			browser.searchActive = false;

			browser.removeCommand(browser.guide.backCommand);
			browser.addCommand(browser.guide.indexCommand);

			scanDone = true;
			noResultsFlag = false;
			searchRunning = false;
			browser.cachedBytes = null;
			browser.cachedText = null;
			browser.searchActive = false;
			browser.pendingSearch = false;

			// Restore browse state.
			browser.enterMenuMode();
			browser.repaint();
			browser.display.setCurrent(browser);
		}
		else if (command == stopCommand)
		{
			// Stop keeps the matches found so far and shows them from page 1; runSearch then
			// leaves its loop and still computes the page count.
			stopSearch();
			browser.columns = 1;
			selectedIndex = 1;
			cursorY = listTop + (lineHeight >> 1) - 6;
			scanning = false;
			scanDone = true;

			this.repaint();
		}
		else if (command == detailsCommand)
		{
			showDetails();
			browser.columns = 1;
		}
		else if (command == gotoStartCommand)
		{
			browser.columns = 1;
			selectedIndex = 1;
			cursorY = listTop + (lineHeight >> 1) - 6;
			browser.pager.setCurrentPage(browser.columns);
			this.repaint();
		}
		else if (command == gotoEndCommand)
		{
			// Jumps to the last match: 31 matches at 15 rows put it on page 3, whose first index
			// is 30, so the cursor sits on that page's first row.
			browser.columns = browser.pendingMode;
			selectedIndex = browser.searchRequested;

			int start = (browser.columns - 1) * rowsPerPage;
			cursorY = listTop + (lineHeight >> 1) - 6 + (lineHeight * (browser.searchRequested - 1 - start));
			browser.pager.setCurrentPage(browser.columns);

			this.repaint();
		}
	}


	private final void showDetails()
	{
		// There is nothing to open until the scan has finished with at least one match.
		if (scanning || browser.searchRequested == 0)
		{
			return;
		}

		try
		{
			// selectedIndex is 1-based across all pages, so pageIndex is read one lower to get the
			// record number.
			int offset = browser.pageIndex[selectedIndex - 1];
			
			browser.pendingSearch = false;
			browser.cachedBytes = null;
			GuideCanvas.menuActive = false;
			// The value equals the data file number the search used: 1 for E-codes and 2 for
			// ingredients.
			if (isEcode)
				browser.selectedIndex = 1;
			else
				browser.selectedIndex = 2;
			browser.resultsScreen = new ChapterData(browser);
			browser.resultsScreen.needsReload = false;
			browser.resultsScreen.listPage = 1;
			browser.resultsScreen.selectedIndex = offset;
			browser.resultsScreen.loadData();
			// Places the details screen on the page its rowPage table gives for the record, plus
			// one, and then scrolls to the selection.
			browser.resultsScreen.currentPage = browser.resultsScreen.rowPage[offset] + 1;
			browser.resultsScreen.scrollToSelection();

			browser.display.setCurrent(browser.resultsScreen);
			browser.resultsScreen.repaint();
			browser.resultsScreen.toggleView();

		}
		catch (OutOfMemoryError e)
		{
			browser.cachedBytes = null;
			browser.cachedText = null;
		}
	}


	
	public final void keyPressed(final int key)
	{
		// Translate the key to a game action.
		int gameAction = this.getGameAction(key);
		
		// Key codes 10 and 13 (line feed and carriage return) and the pound and star keys open the
		// details, as the fire action does.
		if (key == 10 || key == 13 ||
			gameAction == Canvas.FIRE || key == Canvas.KEY_POUND || key == Canvas.KEY_STAR)
		{
			showDetails();
		}
		else
		{
			switch (gameAction)
			{
				case Canvas.UP:
					// Within a page, UP moves the bar up one row. At a page's top it moves to the
					// previous page's last row, and on page 1 it wraps to the last match on the
					// last page.
					if (cursorY - lineHeight >= listTop + (lineHeight >> 1) - 6 && selectedIndex - 1 >= 1)
					{
						cursorY -= lineHeight;
						selectedIndex--;
					}
					else
					{
						if (browser.columns - 1 >= 1)
						{
							cursorY = listTop + (lineHeight >> 1) - 6 + (lineHeight * (rowsPerPage - 1));
							browser.columns--;
							selectedIndex--;
							browser.pager.previousPage();
						}
						else
						{
							browser.columns = browser.pendingMode;
							selectedIndex = browser.searchRequested;

							int start = (browser.columns - 1) * rowsPerPage;
							cursorY = listTop + (lineHeight >> 1) - 6 + (lineHeight * (browser.searchRequested - 1 - start));
							browser.pager.setCurrentPage(browser.columns);
						}
					}

					if (frameCounter++ >= 3)
						frameCounter = 0;

					this.repaint();
					break;

				case Canvas.DOWN:
					// DOWN stops at the page's last row or the last match. Going past moves to the
					// top of the next page (entry 15 to 16 at 15 rows), and going past the very
					// last match wraps to entry 1.
					int end = browser.columns * rowsPerPage;
					if (end > browser.searchRequested)
						end = browser.searchRequested;
					
					if (selectedIndex + 1 <= end)
					{
						cursorY += lineHeight;
						selectedIndex++;
					}
					else
					{
						if (browser.columns + 1 <= browser.pendingMode)
						{
							cursorY = listTop + (lineHeight >> 1) - 6;
							browser.columns++;
							selectedIndex++;
							browser.pager.nextPage();
						}
						else
						{
							browser.columns = 1;
							selectedIndex = 1;
							cursorY = listTop + (lineHeight >> 1) - 6;
							browser.pager.setCurrentPage(browser.columns);
						}
					}

					if (frameCounter++ >= 3)
						frameCounter = 0;

					this.repaint();		// Make sure to re-paint the screen with the new selection.
					break;
			}
		}
	}



	public final void keyRepeated(final int keyCode)
	{
		// Only up and down repeat while held, each repeat acting as a fresh press.
		int gameAction = this.getGameAction(keyCode);
		switch(gameAction)
		{
			case Canvas.DOWN:
			case Canvas.UP:
				this.keyPressed(keyCode);
				break;
		}
	}


	private int rowToY(final int row)
	{
		// Turns an overall row number into the bar's y on the current page: with listTop 21, line
		// height 20 and 15 rows per page, row 17 on page 2 is one row down, at 25 + 20 = 45.
		int y = listTop + (lineHeight >> 1) - 6;
		int rows = row - 1 - ((browser.columns - 1) * rowsPerPage);
		return y + (lineHeight * rows);
	}

	private int yToRow(final int x, final int y2)
	{
		// Iterate over the lines until the y coordinate lines up
		// with a row, then add the rows of the previous pages.
		int y = listTop;
		// y2 = 50 misses the first row (21 to 41) and falls in the second, so on page 2 the result
		// is 15 + 2 = 17.
		int row = 1;
		
		while (y <= canvasHeight && (y2 < y || y2 > y + lineHeight))
		{
			y += lineHeight;
			row++;
		}

		return ((browser.columns - 1) * rowsPerPage) + row;
	}

	public void pointerPressed(int x, int y)
	{
		// A press on the pager thumb enables dragging only when there is more than one page.
		if (browser.pager.isInThumb(x, y) && browser.pendingMode > 1)
		{
			pointerHeld = true;
		}

		if (!scanDone)
		{
			return;
		}
		
		// The listTop position marks the start of the row listings.
		if (!browser.pager.isPastLeftEdge(x, y) && y > listTop && y < listBottom)
		{
			selectedIndex = yToRow(x, y);
			cursorY = rowToY(selectedIndex);
			this.repaint();
		}
	}

	public void pointerReleased(int x, int y)
	{
		pointerHeld = false;
		
		if (!scanDone)
		{
			return;
		}
		
		if (browser.pager.isPastLeftEdge(x, y))
		{
			// Releasing over the pager jumps to the page at that height and keeps the position
			// within the page, capped at the last match: row 3 of page 1 becomes entry 33 on page
			// 3 at 15 rows, or 31 if only 31 matches exist.
			int relativeSelect = selectedIndex - ((browser.columns - 1) * rowsPerPage);
			browser.columns = browser.pager.getPageAt(y);
			browser.pager.setCurrentPage(browser.columns);

			this.selectedIndex = ((browser.columns - 1) * rowsPerPage) + relativeSelect;

			if (this.selectedIndex > browser.searchRequested)
				this.selectedIndex = browser.searchRequested;

			cursorY = rowToY(this.selectedIndex);			

			this.repaint();
		}
	}

	public void pointerDragged(int x, int y)
	{
		if (!pointerHeld)
		{
			return;
		}

		if (y < canvasHeight && y > 0)
		{
			// Dragging follows the same page-jump rule as a release, and acts only when the page
			// under the pointer changes.
			int relativeSelect = this.selectedIndex - ((browser.columns - 1) * rowsPerPage);

			int newPage = browser.pager.getPageAt(y);
			if (browser.columns == newPage)
				return;		// False clicks ignored.

			browser.columns = newPage;
			browser.pager.setCurrentPage(browser.columns);

			this.selectedIndex = ((browser.columns - 1) * rowsPerPage) + relativeSelect;

			if (this.selectedIndex > browser.searchRequested)
				this.selectedIndex = browser.searchRequested;

			cursorY = rowToY(this.selectedIndex);		

			this.repaint();

		}
	}
}
