package com.quasavio;

import javax.microedition.lcdui.Graphics;

/**
 * Paints one page of a chapter's text from the shared byte cache held by the GuideCanvas passed
 * in.
 */
public class ChapterPainter 
{
	private ChapterData item      = null;
	private GuideCanvas app        = null;
	
	public ChapterPainter (ChapterData item, GuideCanvas app)
	{
		this.item = item;
		this.app = app;
	}

	public final void paint(Graphics g)
	{
		try
		{
			// Body text starts below the header band unless a later page resets this to the top
			// padding.
			int line, currentY = app.headerBandHeight;

			try
			{
				// A missing byte cache sends the user back to the menu with an alert instead of
				// painting.
				if (app.cachedBytes == null)
				{
					app.pendingSearch = false;
					app.searchActive = false;
					app.menuActive = true;
					app.selectedIndex = 0;
					app.showAlert ("Chapter not found! Installation seems to be corrupt", "Installation corrupt!", 1);
					app.repaint();
					return;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			int TOP_PADDING = 2;


			// Only the first page shows the chapter name and the headings
			if (item.listPage != 1) 
			{
				final int RIGHT_PADDING = (app.boldFontHeight / app.fontHeight);
				int lastLine = app.linesPerScreen + RIGHT_PADDING;

				currentY = TOP_PADDING;
			}
			else 
			{
				// Print Chapter Name/number
				g.setColor(0x339988);
				
				String str = "";

				g.setFont(app.regularFont);
				g.drawString (item.itemName, app.canvasWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);

				// Name or E-Code heading, depending on the selected index
				g.setFont(app.boldFont);
			
				// The headings use their own Y; the body text below still starts at the header band height
				int headingY = app.boldFontHeight;

				// Index 1 adds a name heading and index 2 an E-Code heading; any other index skips
				// straight to the status line.
				if (app.selectedIndex == 1)
				{			
					// Print the name heading
					if (item.itemSubtitle.length() != 0)
					{
						str = "Name: ";
						g.setColor (0x1111EE);
						g.drawString	(str, 1, headingY, 0);
						g.setColor(0x339988);
						g.drawString (item.itemSubtitle, app.boldFont.stringWidth(str), headingY, 0);
					}
					else
					{
						g.setColor (0x1111EE);
						str = "Name: --";
						g.drawString	(str, 1, headingY, 0);
					}
				
					// Each heading line advances by the bold font height, so the status line
					// always follows the last heading drawn.
					headingY += app.boldFontHeight;
				}
				else if (app.selectedIndex == 2)
				{
					if (item.itemExtra.length() != 0)
					{
						// Print the E-Code heading
						str = "E-Code: ";
						g.setColor (0x1111EE);
						g.drawString (str, 1, headingY, 0);
						g.setColor (0x339988);
						g.drawString (item.itemExtra, app.boldFont.stringWidth(str), headingY, 0);
					} 
					else 
					{
						// Print the empty E-Code heading
						g.setColor (0x1111EE);
						str = "E-Code: --";
						g.drawString (str, 1, headingY, 0);
					}
					headingY += app.boldFontHeight;
				}
				
				g.setColor (0x1111EE);
				str = "Status: ";
				g.drawString (str, 1, headingY, 0);


				if (item.verdict == "HALAL")
				{
					g.setColor(0x336600);
				}
				else if (item.verdict == "HARAM")
				{
					g.setColor(0xFF6600);
				}
				else if (item.verdict == "DEPENDS")
				{
					g.setColor(0x9933CC);
				}
				else if (item.verdict == "MUSHBOOH")
				{
					g.setColor(0);
				}
				
				g.drawString (item.verdict, app.boldFont.stringWidth(str), headingY, 0);
				headingY += app.boldFontHeight;
				
				// Print the description heading
				g.setColor (0x1111EE);
				str = "Description: ";
				g.drawString	(str, 1, headingY, 0);
			}

			// Clearing the search task here means a paint always ends any pending search hand-off.
			app.searchTask = null;

			boolean[] spl = new boolean[1];
			int beg=0, end=0, pos=0, cc=0, count=0, firstSearchIndex;
			int currentCursor;
			long l;

			// Page 1 always starts at line 0; later pages start one line before their recorded
			// start index.
			firstSearchIndex = app.pageStartIndexes[item.listPage];
			if (item.listPage == 1) 
				firstSearchIndex = 0;
			if (item.listPage > 1) 
				firstSearchIndex--;

			// A start line at or beyond app.rowCount means this page has no text, so nothing more is
			// drawn.
			if (firstSearchIndex >= app.rowCount)
				return;
			
			final int lastSearchIndex = app.pageStartIndexes[item.listPage + 1] - 1;

			int z = 0;
			char[] chars = new char[300];
				
			g.setColor (0);

			for (line = firstSearchIndex; line < lastSearchIndex; line++) 
			{
 				try
				{
					spl[0] = false;
							
					// The upper bits hold the start offset, the low 10 bits the length
					l = app.wordOffsets[line + 1]; 
					// The stored start is one higher than the real start. For example, l = 5123
					// gives 5123 >> 10 = 5, so beg = 4, and 5123 & 1023 = 3, so end = 3 + 4 + 1 =
					// 8.
					beg = ((int) (l >> 10)) - 1;
					
					end = (int) (l & 1023);
					end += beg + 1; 
					
					// A stored start of 0 decodes to -1 and marks an empty line, which is skipped.
					if (beg < 0) 
						continue;

					currentCursor = beg;
					
					count = end - beg;
					
					cc = 0;
					int totalCurlyCount = 0;
					
					// The post-increment reads bytes beg + 1 through end. With beg = 4 and end =
					// 8, that is bytes 5 to 8.
					while (beg++ < end) 
					{
						// Reading past the last valid byte marks the line as split and stops the
						// page after this line is drawn.
						if ((beg) > (app.resultCount - 1)) 
						{
							spl[0] = true;
							count = beg - currentCursor;
							break;
						}
						
						// Line breaks and null bytes leave their slot unfilled
						if (app.cachedBytes[beg] == (byte) 10) 
						{
							++cc;
							continue;
						}
						if (app.cachedBytes[beg] == 0) 
						{
							++cc;
							continue;
						}
						
						
						// Each byte is stored one higher than its character, so the character is
						// the byte value minus 1.
						chars[cc++] = (char)(app.cachedBytes[beg] - 1);
					}
					
					g.setColor (0);
					g.setFont(app.regularFont);

					g.drawChars(chars, 0, count - 1, app.textStartX, currentY, 0);
					currentY += app.fontHeight;
					
					// The loop continues only while more lines exist and the current line did not
					// run off the cache.
					if ((line < app.rowCount - 1) && !spl[0]) 
						continue;
					break;
				}				
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			return;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
