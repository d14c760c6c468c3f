/*
 * Draws a vertical scrollbar at the right edge of the screen and maps touch positions to pages.
 * The bar is 6, 8 or 12 pixels wide, chosen from the screen width. setPageCount must run before
 * paint so that pageCount is at least 1. paint recomputes the thumb's size and position from
 * pageCount and currentPage, and isInThumb and getPageAt then test against the thumb as last
 * drawn.
 */
package com.quasavio;

import javax.microedition.lcdui.Graphics;

public final class ListScroller {
    private int width;
    private int height;
    private int posY;
    private int posX;
    private int thumbHeight;
    private int thumbTop;
    private int pageCount;
    private int currentPage;
    private int screenWidth;
    private int screenHeight;
    private int trackHeight;

    public ListScroller(int screenWidth, int screenHeight) {
    	this.screenWidth = screenWidth;
    	this.screenHeight = screenHeight;
        // Screens up to 128 pixels wide get a 6-pixel bar and screens from 350 up get 12; for
        // example, a 240-pixel screen falls in between and gets 8.
        if (this.screenWidth <= 128) {
            this.width = 6;
        } else if (this.screenWidth >= 350) {
            this.width = 12;
        } else {
            this.width = 8;
        }
        this.height = this.screenHeight - 1;
        this.posX = this.screenWidth - this.width;
        this.posY = 0;
        // The track is 8 pixels shorter than the screen, which matches the 8 pixels always added
        // to the thumb height.
        this.trackHeight = this.screenHeight - 8;
    }

    public void setPageCount(int pages) {
        this.init(pages);
    }

    private void init(int pages) {
        try {
            this.pageCount = pages;
            // Zero or negative counts become 1, which keeps the later divisions by pageCount from
            // dividing by zero.
            if (this.pageCount <= 0) {
                this.pageCount = 1;
            }
            this.currentPage = 1;
            this.thumbTop = 0;
            // For example, a 320-pixel screen with 4 pages gives 312 / 4 + 8 = 86 pixels.
            this.thumbHeight = (this.screenHeight - 8) / this.pageCount + 8;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getWidth() {
        return this.width;
    }

    public final void paint(Graphics g) {
        this.drawBar(g);
    }

    public final void nextPage() {
        if (this.currentPage + 1 > this.pageCount) {
            return;
        }
        ++this.currentPage;
    }

    public final void setCurrentPage(int page) {
        // Only pages 1 to pageCount are accepted, because page + 1 > pageCount + 1 is the same
        // test as page > pageCount.
        if (page + 1 > this.pageCount + 1 || page < 1) {
            return;
        }
        this.currentPage = page;
    }

    public final void previousPage() {
        if (this.currentPage - 1 <= 0) {
            return;
        }
        --this.currentPage;
    }

    public boolean isInThumb(int x, int y) {
        // Only the bar's left edge bounds x, and the thumb tested is the one from the last paint.
        if (x >= this.posX && y >= this.thumbTop && y <= this.thumbTop + this.thumbHeight) {
            return true;
        }
        return false;
    }

    public boolean isPastLeftEdge(int x, int y) {
        if (x >= this.posX) {
            return true;
        }
        return false;
    }

    public int getPageAt(int y) {
        if (this.pageCount == 1) {
            return 1;
        }
        if (y >= this.screenHeight) {
            return this.pageCount;
        }
        if (y <= 0) {
            return 1;
        }
        // A tap on the thumb keeps the current page.
        if (y >= this.thumbTop && y <= this.thumbTop + this.thumbHeight || y >= this.screenHeight) {
            return this.currentPage;
        }
        // For example, y = 100 with 4 pages and a 312-pixel track gives 400 / 312 + 1 = 2.
        int result = y * this.pageCount / this.trackHeight + 1;
        if (result > this.pageCount) {
            result = this.pageCount;
        }
        return result;
    }

    private void drawBar(Graphics g) {
        try {
            g.setColor(16777215);
            g.fillRect(this.posX, this.posY, this.width - 1, this.height);
            g.setColor(0);
            g.drawRect(this.posX, this.posY, this.width - 1, this.height);
            this.thumbHeight = this.trackHeight / this.pageCount + 8;
            if (this.currentPage - 1 <= 0) {
                this.thumbTop = 0;
            } else {
                // For example, page 3 of 4 on a 312-pixel track puts the thumb top at 2 * 312 / 4
                // = 156.
                this.thumbTop = (this.currentPage - 1) * this.trackHeight / this.pageCount;
            }
            // Near the last page the thumb is cut short so it stays inside the bar.
            if (this.thumbTop + this.thumbHeight > this.height) {
                this.thumbHeight = this.height - this.thumbTop;
            }
            g.drawRect(this.posX, this.thumbTop, this.width, this.thumbHeight);
            g.setColor(13421772);
            g.fillRect(this.posX + 1, this.thumbTop + 1, this.width - 2, this.thumbHeight - 1);
            g.setColor(0);
            int ycenter = this.thumbTop + (this.thumbHeight >> 1);
            g.drawLine(this.posX + 2, ycenter, this.posX + this.width - 3, ycenter);
            // The two outer grip lines are drawn only if the thumb is tall enough to keep them
            // inside it.
            if (ycenter - 2 > this.thumbTop + 1) {
                g.drawLine(this.posX + 2, ycenter - 2, this.posX + this.width - 3, ycenter - 2);
                g.drawLine(this.posX + 2, ycenter + 2, this.posX + this.width - 3, ycenter + 2);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
