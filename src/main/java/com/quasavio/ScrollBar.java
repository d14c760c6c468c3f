/*
 * Keeps a 1-based current page among pageCount pages and draws a vertical bar with a thumb along
 * the right edge of a w-by-h view. The constructor fixes the geometry from the view size,
 * setPageCount resets to page 1, and the page methods move only within 1..pageCount. paintBar
 * recomputes the thumb position and height from currentPage on each paint. pageAt and isInThumb
 * read the thumb fields last set by initScroll or paintBar, so hit tests follow the latest paint.
 */
package com.quasavio;

import javax.microedition.lcdui.Graphics;

public final class ScrollBar 
{
  /******************************************************************
  *                            Fields 
  ******************************************************************/

  // bar variables
  private int barX;
  private int barY;
  private int barWidth;
  private int barHeight;
  
  // thumb variables
  private int thumbY;
  private int thumbHeight;
  private int trackLength;
  
  // scroll variables
  private int pageCount;
  private int currentPage;
  private int viewHeight;
  private int viewWidth;
  
  /******************************************************************
  *                         Constructor 
  ******************************************************************/
  
  public ScrollBar(int w, int h)
  {
  	viewWidth = w;
  	viewHeight = h;
  	
  	
  	// determine bar size
    if (viewWidth <= 128)
      barWidth = 6;
    else if (viewWidth >= 350)
 	  barWidth = 15;
 	else  
 	  barWidth = 9;
 	barHeight = viewHeight - 1;
 	barX = viewWidth - barWidth;
    barY = 0;
    
    // track length
    trackLength = viewHeight - 8;
  }
  
  public void setPageCount(int count)
  {
  	initScroll(count);
  }

  private void initScroll(int pCount)
  {
  	try
  	{
      // save page variables
      pageCount = pCount;
      // Zero or negative counts become one page, which avoids division by zero below and makes
      // paintBar draw nothing.
      if (pageCount <= 0) pageCount = 1;
      currentPage = 1;
    
      // determine thumb size
      thumbY = 0;
      // For viewHeight 208 and 4 pages, the thumb is 200/4+8 = 58 pixels.
      thumbHeight = (viewHeight-8) / pageCount + 8;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public int getBarWidth() {
    return barWidth;
  }
  
  public final void paint(Graphics g) {
    paintBar(g);
  }
  
  public final void nextPage() {
    if (currentPage + 1 > pageCount) {
      return;
    }
    currentPage++;
  }
  
  public final void setPage(int page) {
    // The first test is the same as page > pageCount, so only pages 1..pageCount are accepted.
    if (page + 1 > pageCount+1 || page < 1) {
      return;
    }
    currentPage = page;
  }
  
  public final void previousPage() {
    if (currentPage - 1 <= 0) {
      return;
    }
    currentPage--;
  }
  
  public boolean isInThumb(int x, int y) 
  {
    if (x >= barX 
        && y >= thumbY
        && y <= thumbY + thumbHeight) 
    {
      return true;
    }
    return false;
  }
  
  public boolean isInBarColumn(int x, int y) 
  {
    if (x >= barX) return true;
    return false;
  }
  
  public int pageAt(int y) 
  {    
    if (pageCount == 1) return 1;
  	if (y >= viewHeight) return pageCount; // bottom
  	if (y <= 0) return 1;
  	// A y inside the current thumb keeps the current page, so starting a drag on the thumb does
  	// not jump.
  	if ((y >= thumbY && y <= thumbY + thumbHeight) || y >= viewHeight) return currentPage;
  	
  	// With trackLength 200 and 4 pages, y 120 gives 120*4/200+1 = 3. Values of y near viewHeight
  	// can pass pageCount, so the result is clamped.
  	int newPage = y*pageCount/trackLength+1;
  	if (newPage > pageCount) newPage = pageCount;
  
  	return newPage;
  }
  
  private void paintBar(Graphics g) 
  {   
    try
    {
      // skip if only one page
      if (pageCount == 1) return;

      // draw bar
      g.setColor(0xffffff);
      g.fillRect(barX, barY, barWidth-1, barHeight);
      g.setColor(0x000000);
      g.drawRect(barX, barY, barWidth-1, barHeight);
    
      // draw thumb
      thumbHeight = trackLength / pageCount + 8;
      
      // pre-calculate thumbY Position
      if (currentPage-1 <= 0) thumbY = 0;
  	  else thumbY = (currentPage-1)*trackLength/pageCount;
  	  // Trims the thumb so it ends at the bar's bottom edge.
  	  if ((thumbY + thumbHeight) > barHeight) thumbHeight = barHeight - thumbY; 	
  	   
  	  // show thumb
      g.drawRect(barX, thumbY, barWidth, thumbHeight);
      g.setColor(0xcccccc);
      g.fillRect(barX+1, thumbY+1, barWidth-2, thumbHeight-1);
      g.setColor(0x000000);
    
      // draw more lines on fat thumbs
      int thumbMiddleY = thumbY + (thumbHeight>>1);
      g.drawLine(barX + 2, thumbMiddleY, barX + barWidth-3, thumbMiddleY);
      // The two extra grip lines are drawn only when the thumb is tall enough to hold them inside
      // its border.
      if (thumbMiddleY-2 > thumbY+1) {
        g.drawLine(barX + 2, thumbMiddleY - 2, barX + barWidth-3, thumbMiddleY - 2);
        g.drawLine(barX + 2, thumbMiddleY + 2, barX + barWidth-3, thumbMiddleY + 2);
      }
    }
    
    catch(Exception e)
    {
      e.printStackTrace();    
    }          
  }
}
