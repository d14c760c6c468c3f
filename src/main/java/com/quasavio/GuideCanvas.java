/*
 * Drives the main canvas of the guide. It shows a title image until the first key press or pointer
 * release, then a menu of two category names with a highlight bar, a page pager and the guide
 * object's commands. Choosing an entry opens a ChapterData result screen, and the search commands
 * open a form whose text starts a SearchCanvas on its own thread. The constructor compares the
 * clock with a fixed expiry moment, and paint shows any pending expired or reminder form before
 * drawing. Layout metrics are built lazily by layoutScreen and rebuilt when the font size changes,
 * and that size is kept in a record store.
 */
package com.quasavio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * GuideCanvas is the main MIDlet screen. It shows the title screen and the
 * category menu, and opens the search and result screens.
 */
public class GuideCanvas extends Canvas implements CommandListener {

    /**
     * Used to switch between this canvas, the forms, the result screen and the search screen.
     */
    public Display display;

    // Expiry date shown in the reminder
    public static String expiryDate = "01-12-2007";

    public boolean backOn = false;
    // All images and bitmaps
    public Image bismImage;
    public int titleY;
    public int digitWidth;
    /**
     * One-based position of the highlighted menu entry. The key, pointer and scroll handlers wrap
     * or clamp it so it stays within 1..2, the number of category names.
     */
    public static int selectedIndex;
    /**
     * The entry opened last. It is compared with selectedIndex to decide whether currentPage
     * should be reset when an entry is opened.
     */
    public static int lastSelectedIndex;
    public static String cachedText = null;

    // The row count and the page count
    public static int rowCount, pageCount;

    /**
     * One-based page shown by the result view; the pager is kept in step with it.
     */
    public static int currentPage;

    public int headerBandHeight, listAreaHeight, linesPerScreen, textStartX, labelWidth;
    public static int searchState;

    public static int goingBack;
    /**
     * Cleared together with cachedText whenever the font size changes, since cached content
     * depends on the old metrics.
     */
    public static byte[] cachedBytes;

    public static int[] wordOffsets = new int[7700];
    /**
     * Indexed by page number. findPageFor treats pageStartIndexes[i] up to pageStartIndexes[i + 1]
     * - 1 as the positions that belong to page i.
     */
    public static short[] pageStartIndexes = new short[6000];
    /**
     * nextMatchIndex reads this array and treats a change of value between neighbouring slots as a
     * boundary.
     */
    public static short[] wordPageMap = new short[7700];

    /**
     * findPageFor adds one to the value stored for an entry and then looks up the page whose range
     * contains that position.
     */
    public static short[] entryToPage = new short[370];
    public static char[] entryChars = new char[370];

    public static int resultCount;
    public static int scratchCount;

    private boolean pointerHeld = false;
    private boolean dragging = false;
    private int pressedIndex = 0;

    public int fontHeight;
    public int highlightIndex = -1;
    /**
     * Upper bound on the bytes that readFully reads; the constructor sets it to 52000, so the
     * buffer passed in must hold at least that many.
     */
    public int readLimit = 0;
    public int[] pageIndex = null, offsetBuffer = null;
    public int columns = 1;
    /**
     * totalPages is the ceiling of categoryNames.length / itemsPerPage, and pageNumber is the
     * current menu page within it.
     */
    private int totalPages, leftMargin, pageNumber, titleHeight, bottomY, itemsPerPage;
    public int textX;
    private Image titleImage;

    /**
     * Set to zero by layoutScreen and resetScroll; itemY subtracts one extra row when it is
     * positive.
     */
    private int topOffset;
    /**
     * Top y of the highlight bar. The first row sits at headerY + 2 * boldFontHeight + fontHeight
     * / 2 - 6, and each later row is fontHeight lower.
     */
    private int scrollY;
    /**
     * Step between menu entries. With 1, every shift by rowSpan - 1 is a shift by zero, so the
     * page arithmetic reduces to plain multiplication.
     */
    private int rowSpan = 1;

    /**
     * y just below the last drawn menu row, recorded by paint; pointer presses at or below it are
     * ignored.
     */
    private int listBottom = 0;
    int lastHitIndex = -1;
    public int pendingMode = 0;
    public int offsetAdjust = 0, anchorOffset = 0, keyRepeatCount = 0;
    public static int lastErrorCode = 0, searchRequested = 0;
    public static String searchWord = null;

    /**
     * maxResults is handed to each SearchCanvas, and the constructor raises it to 300.
     */
    public static int maxResults = 250, sortMode = 1,
            orientation = 1,
            initialPage = 1,
            focusIndex = 1,
            gapSize = 1,
            gridLevel = 1, extraCount = 1;
    // status of menu
    public boolean menuOpen = false;
    public int cursorStep = 1;

    public Form reminderForm = null;
    public boolean expiryWarning = false;
    /**
     * Despite the name, false means the layout must still be built: paint calls layoutScreen while
     * it is false, and the font size handlers set it false to force a rebuild.
     */
    public boolean needsLayout = false;

    /**
     * paint draws only when searchActive is false, or when pendingSearch or menuActive is true;
     * otherwise another screen is expected to be current.
     */
    public static boolean searchActive = false;
    public static boolean pendingSearch = false;
    public static boolean menuActive = false;

    /**
     * While true, paint shows the title image, and the first key press or pointer release switches
     * to the menu instead of acting on the key.
     */
    public boolean firstRun;
    /**
     * When true, reopening a category does not send the result view back to page 1.
     */
    public boolean keepPage;
    // Are we in e-code mode?
    public boolean eCodeMode = false;
    public boolean pendingRedraw = false;
    public int scrollStep = 1;
    /**
     * Set by the font size handlers so that layoutScreen puts the bar back through resetScroll;
     * paint clears it after a full draw.
     */
    public boolean resizing = false;
    public int rowOffset = 0;
    public boolean disclaimerViewed = false;

    HalalGuide guide = null;
    public ListScroller pager;
    public int rightMargin;
    public int canvasWidth, canvasHeight, headerY, boldFontHeight;
    boolean expired = false;
    private Form expiredForm = null;
    private Form helpForm = null;

    /**
     * Passed straight to Font.getFont. The MIDP constants SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE
     * are 8, 0 and 16, which are the only values the zoom handlers cycle through.
     */
    public int fontSize = 8, lineHeight;
    public Font regularFont, boldFont;
    public int paintCount = 0;
    public boolean initialized = false;

    // Stores character widths
    public static short[] charWidths = new short[127];

    /**
     * On the expired form this command ends the program; cancelCommand closes the reminder, help
     * and search forms.
     */
    private final Command okCommand = new Command("Ok", Command.OK, 1);
    private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    // All form variables
    private TextField searchField = null;

    private Form searchForm = null;
    private final Command searchCommand = new Command("Ok", Command.OK, 1);
    /**
     * When chosen, asks the current search task to repaint and then shows this canvas again.
     */
    private final Command backCommand = new Command("Back", Command.CANCEL, 1);
    public SearchCanvas searchTask = null;
    public AboutCanvas aboutScreen = null;
    public ChapterData resultsScreen = null;
    public boolean waiting = false;

    /**
     * The menu entries; their count, two, is the bound that the selection clamps use.
     */
    public static final String categoryNames[] = {"E-Codes", "Ingredients/Foods"};

    public static short[] defaultLevels = {
            1, 1, 1};

    public short savedStep = 1;
    public static short[] spareShorts;
    public byte[] readBuffer, storeBytes;
    public int runCount = 0;
    private Graphics currentGraphics = null;

    /**
     * Everything set here is static or per instance and is rebuilt on first paint; the expiry
     * check comes first so that an expired copy shows its form at once.
     */
    public GuideCanvas(Display display, HalalGuide guide) {
        this.display = display;
        this.guide = guide;
        Date now = new Date();
        // Ten days in milliseconds: 10 * 24 * 60 * 60 * 1000 = 864,000,000.
        final long reminderPeriod = 10L * 24 * 60 * 60 * 1000;
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance starts from the current time, so every field down to the
        // millisecond is set to pin one exact expiry moment.
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.YEAR, 2007);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date expiry = cal.getTime();
        long nowMillis = now.getTime();
        long expiryMillis = expiry.getTime();
        // Three cases: at or past expiry the program is blocked, within ten days before it a
        // reminder is queued, and otherwise nothing is shown. For example, three days before
        // expiry, now + ten days passes the expiry moment, so the reminder is chosen.
        if (nowMillis >= expiryMillis) {
            expired = true;
            expiredForm = new Form("Copy has expired");
            expiredForm.append(
                    "Your copy has expired. Please get a FREE update from www.foodcheck.example using your login details");
            expiredForm.addCommand(okCommand);
            expiredForm.setCommandListener(this);
            display.setCurrent(expiredForm);
        } else if (nowMillis + reminderPeriod >= expiryMillis) { // a pre-notice will show up at most 10 days earlier than this date
            expiryWarning = true;
            reminderForm = new Form("Expiry Reminder");
            reminderForm.append("This copy will expire on " + expiryDate
                    + ". Please make sure you obtain a FREE update from the membership section at www.foodcheck.example. Simply download the program again and install over this version.");
            reminderForm.addCommand(cancelCommand);
            // The reminder is only built here; paint puts it on screen the first time it runs.
            reminderForm.setCommandListener(this);
        }
        keepPage = false;
        firstRun = true;
        cachedText = null;
        lastSelectedIndex = 0;
        searchState = 0;
        resultCount = 0;
        currentPage = 1;
        pendingSearch = false;
        selectedIndex = 1;
        searchActive = false;
        menuActive = false;
        linesPerScreen = 1;
        itemsPerPage = 1;
        lineHeight = 12;
        headerY = 25;
        titleY = 116;
        pageNumber = 1;
        // Restores the last saved size, or 8 when nothing is stored.
        fontSize = loadSetting();
        maxResults = 300;
        readLimit = 52000;
    }

    public final void refresh() {
        repaint();
    }

    /**
     * Computes all fonts, images and metrics from the current canvas size and font size. It
     * returns selection and paging to the first menu page, and on a resize it then repositions the
     * bar through resetScroll.
     */
    private final void layoutScreen(Graphics g) {
        bismImage = null;
        titleImage = null;
        regularFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);

        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // The pager is sized from the canvas, and its width is kept as a margin so the highlight
        // bar stops short of it.
        pager = new ListScroller(canvasWidth, canvasHeight);
        rightMargin = pager.getWidth();

        // If an image fails to load, the field stays null.
        try {
            bismImage = Image.createImage("/images/bism.png");
            titleImage = Image.createImage("/images/title.png");
        } catch (IOException ie) {
            // Ignore
        }
        for (short i = 0; i < charWidths.length; i++)
            charWidths[i] = (short) regularFont.charWidth((char) i);

        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        boldFontHeight = boldFont.getHeight();

        fontHeight = regularFont.getHeight();
        lineHeight = fontHeight + 3;
        digitWidth = regularFont.stringWidth("3");

        // Text starts one digit width plus half the width of 'A' from the edge.
        textStartX = digitWidth + (charWidths['A'] >> 1);
        listAreaHeight = canvasHeight - lineHeight - headerY;
        headerBandHeight = boldFontHeight + 4;
        bottomY = canvasHeight - (boldFontHeight + 2);
        titleHeight = boldFontHeight;
        // Rounds down, but counts a last row that is short by only one pixel. For example, 111 /
        // 14 gives 7 with a remainder of 13, and 13 >= 13, so 8 lines fit.
        linesPerScreen = listAreaHeight / fontHeight;
        if (listAreaHeight % fontHeight >= fontHeight - 1) ++linesPerScreen;
        itemsPerPage = (bottomY) / fontHeight;
        if ((bottomY) % fontHeight >= fontHeight - 1) ++itemsPerPage;
        labelWidth = digitWidth;
        leftMargin = 5;
        textX = leftMargin + labelWidth + 2;
        // Ceiling division: with itemsPerPage 10, 2 / 10 is 0, and 0 * 10 < 2 raises the result to
        // 1 page.
        totalPages = categoryNames.length / itemsPerPage;
        if (totalPages * itemsPerPage < categoryNames.length) ++totalPages;
        pageNumber = 1;
        currentPage = 1;
        selectedIndex = 1;
        columns = 1;

        // A first layout puts the bar on the first row; a resize recomputes it from selectedIndex,
        // which was just reset to 1.
        if (!resizing) {
            topOffset = 0;
            scrollY = headerY + boldFontHeight + boldFontHeight + (fontHeight >> 1) - 6;
        } else resetScroll();

        needsLayout = true;
    }

    public final void paint(Graphics g) {
        // Kept so that the font size handlers can pass a Graphics object to layoutScreen outside
        // of paint.
        currentGraphics = g;
        try {

            if ((!searchActive) || (pendingSearch) || (menuActive)) {
                // The reminder flag is cleared, so the reminder appears only once; the expired
                // form is set again on every paint.
                if ((expired) || (expiryWarning)) {
                    if (expiryWarning) {
                        expiryWarning = false;
                        display.setCurrent(reminderForm);
                    } else display.setCurrent(expiredForm);
                } else {
                    if (!needsLayout) {
                        layoutScreen(g);
                        needsLayout = true;
                    }

                    // Clear the screen
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);

                    // After the title screen, this draws the menu: a header image, a heading, a
                    // highlight bar, then one row per category name.
                    if (!firstRun) {
                        // Draw the title with the bismillah image

                        highlightIndex = -1;
                        g.drawImage(bismImage, canvasWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0x009910);
                        g.setFont(boldFont);
                        g.drawString("FoodCheck Halal Guide", canvasWidth >> 1, headerY,
                                Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0x664499);
                        g.drawString("Browse...", leftMargin, headerY + boldFontHeight, 0);
                        g.setColor(0xffcc33);
                        // The bar starts 6 pixels left of the text and spans the canvas width
                        // minus 4 and minus the pager width.
                        g.fillRect(textX - 6, scrollY, canvasWidth - (2 << 1) - rightMargin,
                                fontHeight);
                        // Index of the first name on the current page. Reading past the end of
                        // categoryNames throws, and the catch below breaks the loop, so drawing
                        // stops after the last name.
                        int first = (pageNumber - 1) * itemsPerPage,
                                count = 0;
                        int item = first;
                        // Baseline of the first row. Each drawn row moves it down by fontHeight,
                        // and it ends one row below the last name.
                        int amount = headerY + boldFontHeight + boldFontHeight;
                        g.setFont(regularFont);
                        for (int i = first; i < first + itemsPerPage &&
                                count <= itemsPerPage << 1; i++) {
                            try {
                                g.setColor(0);
                                g.drawString(categoryNames[item], textX, amount, 0);
                            } catch (Exception e) {
                                break;
                            }
                            item += rowSpan;
                            count += rowSpan;
                            amount += fontHeight;
                        }
                        listBottom = amount;

                        g.setColor(0);
                        g.setFont(regularFont);
                        // Pulls the bar back onto the last drawn row. With two names, amount ends
                        // at first row + 2 * fontHeight, and the bar moves to the second row's
                        // position.
                        if (scrollY > amount - fontHeight)
                            scrollY = amount - fontHeight + (fontHeight >> 1) - 6;
                        // The pager is drawn only when menuActive is false.
                        if (!menuActive) {
                            pager.setPageCount(totalPages);
                            pager.setCurrentPage(pageNumber);
                            pager.paint(g);
                        }
                    } else {
                        // Draw the title screen
                        if (titleImage == null) layoutScreen(g);
                        // Centres the title image on the assumption that it is 128 by 128 pixels.
                        g.drawImage(titleImage, (canvasWidth - 128) >> 1,
                                (canvasHeight - 128) >> 1, Graphics.TOP | Graphics.LEFT);
                    }
                    if (resizing) resizing = false;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The first key press only leaves the title screen: it adds the menu commands, selects entry 1
     * and is otherwise consumed.
     */
    public final void keyPressed(int key) {
        if (firstRun) {
            addCommand(guide.aboutCommand);
            addCommand(guide.helpCommand);
            addCommand(guide.browseCommand);
            addCommand(guide.findECodeCommand);
            addCommand(guide.findIngredientCommand);
            addCommand(guide.zoomInCommand);
            addCommand(guide.zoomOutCommand);
            firstRun = false;
            menuActive = true;
            titleImage = null;
            selectedIndex = 1;
            resetScroll();
            repaint();
            return;
        }

        int gameAction = getGameAction(key);
        // These codes are checked before the game action, so they always mean select. 10 and 13
        // are line feed and carriage return, 53 is Canvas.KEY_NUM5, 35 and 42 pound and star.
        if ((key == 10) || (key == 13) || (key == 53) || (key == 35) || (key == 42)) {
            if (!menuActive) {
                enterMenuMode();
                repaint();
                return;
            } else {
                // currentPage returns to 1 unless the same entry is reopened while pendingSearch
                // is set; keepPage can also keep the page.
                if (!pendingSearch || lastSelectedIndex != selectedIndex) {
                    pendingSearch = false;
                    if (!keepPage) {
                        currentPage = 1;
                    }
                }
                searchActive = true;
                showResults();
                lastSelectedIndex = selectedIndex;
                menuActive = false;
            }
            repaint();
            return;
        }
        switch (gameAction) {
            // Moving up from the first row wraps around. From entry 1, pageNumber drops to 0 and
            // wraps to totalPages, selectedIndex becomes 1 + 2 - 1 = 2, and the bar moves to the
            // second row.
            case Canvas.UP:
                if (scrollY - fontHeight < (headerY + boldFontHeight + boldFontHeight +
                        (fontHeight >> 1) - 6)) {
                    // Move to the last row of the previous page
                    scrollY = (headerY + boldFontHeight + boldFontHeight + (fontHeight >> 1) -
                            6) + fontHeight;

                    pageNumber--;
                    if (pageNumber < 1) {
                        selectedIndex += 2;
                        pageNumber = totalPages;
                    }
                } else scrollY -= fontHeight;
                selectedIndex -= rowSpan;
                pager.previousPage();

                repaint();
                break;
            case Canvas.DOWN:
                // Outside the menu, DOWN pages the result view forward and stops at pageCount.
                if (!menuActive) {
                    if (currentPage < pageCount) {
                        currentPage += 1;
                        pager.nextPage();
                        repaint();
                    }
                } else {
                    // Last entry reachable on this page, capped at 2. From entry 2 the bar returns
                    // to the first row, pageNumber passes totalPages and wraps to 1, and
                    // selectedIndex becomes 2 - 2 + 1 = 1.
                    int lastOnPage = (itemsPerPage << rowSpan - 1) * pageNumber;
                    if (lastOnPage > 2) lastOnPage = 2;

                    if (selectedIndex + rowSpan <= lastOnPage) scrollY += fontHeight;
                    else {
                        scrollY = (headerY + boldFontHeight + boldFontHeight +
                                (fontHeight >> 1) - 6);

                        pageNumber++;
                        if (pageNumber > totalPages) {
                            selectedIndex -= 2;
                            pageNumber = 1;
                        }
                    }
                    selectedIndex += rowSpan;
                    pager.nextPage();
                    repaint();
                }

                break;
            case Canvas.RIGHT:
                break;
            case Canvas.LEFT:
                break;
            // Acts like the select keys above, except that keepPage is not consulted before
            // resetting currentPage.
            case Canvas.FIRE:
            case 35:
            case 42:
                if (!menuActive) {
                    enterMenuMode();
                } else {
                    if (!pendingSearch || lastSelectedIndex != selectedIndex) {
                        pendingSearch = false;
                        currentPage = 1;
                    }

                    searchActive = true;
                    showResults();
                    lastSelectedIndex = selectedIndex;
                    menuActive = false;
                }
                repaint();
                break;
            // Returns from the result view to the menu.
            case Canvas.GAME_B:
                if (!menuActive) {
                    enterMenuMode();
                    repaint();
                }
                break;
        }
    }

    public final void keyRepeated(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // Only UP and DOWN repeat, by running the keyPressed handler again.
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) keyPressed(keyCode);
    }

    /**
     * Returns the bar y for an entry. With rowSpan 1, entry 2 on page 1 gives row 2, which the
     * decrement makes 1, so y is the first row plus fontHeight.
     */
    private int itemY(int idx) {
        int y = headerY + boldFontHeight + boldFontHeight + (fontHeight >> 1) - 6;
        int row = idx - (pageNumber - 1) * (itemsPerPage << rowSpan - 1) >> rowSpan - 1;
        if (topOffset > 0 || rowSpan == 1) row--;
        return y + row * fontHeight;
    }

    /**
     * Steps down from the first bar row in fontHeight bands until y falls inside one, then adds
     * the page offset. For example, y = first row + fontHeight + 3 gives row 2. A y above the
     * first band matches none, so the loop runs past canvasHeight.
     */
    private int itemAt(int x, int y) {
        int i = headerY + boldFontHeight + boldFontHeight + (fontHeight >> 1) - 6, row = 1;
        while (i <= canvasHeight) {
            if (y < i || y > (i) + fontHeight) {
                row++;
                i += fontHeight;
            } else break;
        }
        return row + (pageNumber - 1) * itemsPerPage;
    }

    /**
     * Opens the highlighted category with the same page rules as the select keys, then shows the
     * result screen.
     */
    public void openCategory() {
        if (!pendingSearch || lastSelectedIndex != selectedIndex) {
            pendingSearch = false;
            if (!keepPage) {
                currentPage = 1;
            }
        }

        searchActive = true;
        showResults();
        lastSelectedIndex = selectedIndex;
        menuActive = false;
        repaint();
    }

    public void pointerPressed(int x, int y) {
        // A press on the pager thumb starts a drag, which pointerDragged follows.
        if (pager.isInThumb(x, y)) pointerHeld = true;
        if (menuActive) {
            if (!pager.isPastLeftEdge(x, y) && y > titleHeight) {
                if (y < listBottom) {
                    // The press only highlights the entry; pointerReleased opens it if the release
                    // lands on the same entry.
                    pressedIndex = itemAt(x, y);
                    selectedIndex = pressedIndex;
                    scrollY = itemY(pressedIndex);
                    repaint();
                }
            }
        }
    }

    public void pointerReleased(int x, int y) {
        pointerHeld = false;
        // The first release leaves the title screen, mirroring the first key press.
        if (firstRun) {
            addCommand(guide.aboutCommand);
            addCommand(guide.helpCommand);
            addCommand(guide.browseCommand);
            addCommand(guide.findECodeCommand);
            addCommand(guide.findIngredientCommand);
            addCommand(guide.zoomInCommand);
            addCommand(guide.zoomOutCommand);
            firstRun = false;
            menuActive = true;
            titleImage = null;
            selectedIndex = 1;
            resetScroll();
            repaint();
            return;
        }
        // A tap on the pager jumps to the page under y. In the menu, the entry keeps its offset
        // within the page and is capped at 2.
        if (pager.isPastLeftEdge(x, y)) {
            if (searchActive && !menuActive) {
                currentPage = pager.getPageAt(y);
                pager.setCurrentPage(currentPage);
            } else if (menuActive) {
                int originalPos = selectedIndex;
                if (selectedIndex >= (pageNumber - 1) * (itemsPerPage << rowSpan - 1)) {
                    originalPos = selectedIndex - (pageNumber - 1) * (itemsPerPage << rowSpan - 1);
                }
                pageNumber = pager.getPageAt(y);
                pager.setCurrentPage(pageNumber);
                // Keep the selection within the list
                selectedIndex = (pageNumber - 1) * (itemsPerPage << rowSpan - 1) + originalPos;
                if (selectedIndex > 2) {
                    selectedIndex = 2;
                }
            }
            repaint();
        } else if (menuActive) {
            if (!pager.isPastLeftEdge(x, y) && y > titleHeight) {
                if (y < listBottom) {
                    // A release on a different entry than the one pressed only repaints, so
                    // sliding off an entry cancels the open.
                    if (itemAt(x, y) == pressedIndex) {
                        selectedIndex = pressedIndex;
                        scrollY = itemY(selectedIndex);
                        if (!pendingSearch || lastSelectedIndex != selectedIndex) {
                            pendingSearch = false;
                            if (!keepPage) {
                                currentPage = 1;
                            }
                        }

                        searchActive = true;
                        showResults();
                        lastSelectedIndex = selectedIndex;
                        menuActive = false;
                    }
                    repaint();
                }
            }
        } else if (searchActive && !menuActive) {
        }
        dragging = false;
    }

    /**
     * Moves pages only while the thumb is held. An unchanged page returns early and skips the
     * final repaint.
     */
    public void pointerDragged(int x, int y) {
        dragging = true;
        if (pointerHeld) {
            // Only react while the pointer is within the canvas
            if ((y > 0) && (y < canvasHeight)) {
                if (searchActive && !menuActive) {
                    int nextPage = pager.getPageAt(y);
                    if (currentPage == nextPage) {
                        return;
                    }
                    currentPage = nextPage;
                    pager.setCurrentPage(currentPage);
                } else {
                    if (menuActive) {
                        int originalPos = selectedIndex;
                        if (selectedIndex >= (pageNumber - 1) * (itemsPerPage << rowSpan - 1)) {
                            originalPos = selectedIndex - (pageNumber - 1) * (itemsPerPage <<
                                    rowSpan - 1);
                        }

                        int nextPage = pager.getPageAt(y);
                        if (pageNumber == nextPage) {
                            return;
                        }
                        pageNumber = nextPage;
                        pager.setCurrentPage(pageNumber);
                        // Keep the selection within the list
                        selectedIndex = (pageNumber - 1) * (itemsPerPage << rowSpan - 1) +
                                originalPos;
                        if (selectedIndex > 2) {
                            selectedIndex = 2;
                        }
                    }
                }
            }
        }
        repaint();
    }

    /**
     * Returns to the menu from the title or result view. Re-adding a command that is already
     * present has no effect in MIDP, so repeated calls do not duplicate browse.
     */
    public final void enterMenuMode() {
        if (firstRun) {
            addCommand(guide.aboutCommand);
            addCommand(guide.helpCommand);
            addCommand(guide.findECodeCommand);
            addCommand(guide.findIngredientCommand);
            addCommand(guide.zoomInCommand);
            addCommand(guide.zoomOutCommand);
            titleImage = null;
            selectedIndex = 1;
            resetScroll();
        }
        addCommand(guide.browseCommand);
        removeCommand(guide.backCommand);
        menuOpen = false;
        firstRun = false;
        menuActive = true;
        disclaimerViewed = false;
        repaint();
    }

    public final void scrollToTop() {
        if (menuActive) {
            scrollY = (headerY + boldFontHeight + boldFontHeight + (fontHeight >> 1) -
                    6);
            pageNumber = 1;
            // Maps an even index to 2 and an odd one to 1, and puts the bar on the first row of
            // page 1.
            selectedIndex = selectedIndex % 2 == 0 ? 2 : 1;
            repaint();
        } else if (!menuActive && !firstRun) {
            currentPage = 1;
            pager.setCurrentPage(currentPage);
            repaint();
        }
    }

    public final void scrollToBottom() {
        if (menuActive) {
            // The bar goes just below bottomY; paint then pulls it back onto the last drawn row.
            scrollY = bottomY + 6;
            pageNumber = totalPages;
            selectedIndex = selectedIndex % 2 == 0 ? 2 : 2;
            repaint();
        } else if (!menuActive && !firstRun) {
            // In the result view, jumps to the last page.
            currentPage = pageCount;
            pager.setCurrentPage(currentPage);
            repaint();
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        try {
            // Once the copy has expired, only the Ok command is handled, and it ends the program.
            if (expired) {
                if (command == okCommand) HalalGuide.exit();
            } else {
                if (command == cancelCommand) {
                    // Cancel returns to whichever screen the form came from: the menu canvas or
                    // the current result screen.
                    if (menuActive) display.setCurrent(this);
                    else display.setCurrent(resultsScreen);
                } else if (command == searchCommand) {
                    lastHitIndex = -1;
                    searchWord = searchField.getString();
                    // The field holds at most 4 characters, and a word must have at least 2 before
                    // a search starts. The search starts from index -1 and runs on its own thread,
                    // so the UI thread stays free while SearchCanvas is shown.
                    if (searchWord.length() >= 2) {
                        searchTask = new SearchCanvas(this, searchWord.getBytes(), lastHitIndex,
                                maxResults, eCodeMode);
                        //Start a new thread for this search
                        display.setCurrent(searchTask);
                        new Thread(searchTask).start();
                    } else
                        showAlert("A search word cannot contain less than 2 character",
                                "Invalid search", 1);
                } else if (command == backCommand) {
                    searchTask.requestRepaint();
                    display.setCurrent(this);
                }
            }
        } catch (Exception e) {
        }
    }

    public final void openAbout() {
        aboutScreen = new AboutCanvas(this);
        display.setCurrent(aboutScreen);
    }

    /**
     * Builds a new help form on every call.
     */
    public final void showHelp() {
        helpForm = new Form("Help");
        helpForm.append("Types of Food\n\n" +
                "An ingredient can be Halal, Haram, Depends or Mushbooh. " +
                "Depends are those which may be halal or haram. " +
                "Mushbooh are those which FoodCheck could gather little information about - more info is required from the producer.\n\n\n" +
                "How to Search\n\nSelect 'Find ECode' or 'Find Ingredient' from the menu and enter a word to perform a search.");
        helpForm.addCommand(cancelCommand);
        helpForm.setCommandListener(this);
        display.setCurrent(helpForm);
    }

    public final void showAlert(String message, String title, int submitType) {
        Alert info = null;
        // Only submitType 1 (error) and 2 (info) create an alert; this class passes 1. The alert
        // stays until the user dismisses it.
        if (submitType == 1) info = new Alert(title, message, null, AlertType.ERROR);
        else if (submitType == 2) info = new Alert(title, message, null, AlertType.INFO);

        info.setTimeout(Alert.FOREVER);
        display.setCurrent(info);
    }

    /**
     * Builds a fresh result screen each time, so no state is carried over from an earlier one.
     */
    public final void showResults() {
        if (expired == true) return;
        menuActive = false;
        resultsScreen = new ChapterData(this);
        display.setCurrent(resultsScreen);
    }

    /**
     * Sets currentPage to the page whose range holds entryToPage[idx] + 1. For example, with page
     * starts 1, 40 and 80, position 50 falls on page 2. If no range matches, the last page is
     * used, and any exception, such as an index past an array end, gives page 1.
     */
    public void findPageFor(int idx) {
        try {
            if (pageCount != 1) {
                int foundPos = entryToPage[idx] + 1;
                for (short i = 1; i <= pageCount; i++) {
                    if (foundPos >= pageStartIndexes[i] && foundPos <= (pageStartIndexes[i + 1] - 1)) {
                        currentPage = i;
                        break;
                    }
                    if (i == pageCount) //So it doesn't keep looping through each page
                    {
                        currentPage = i;
                        break;
                    }
                }
            } else currentPage = 1;
        } catch (Exception e) {
            currentPage = 1;
        }
    }

    /**
     * Derives pageNumber and the bar row from selectedIndex. With selectedIndex 2 and itemsPerPage
     * 10, pageNumber is 2 / 10 = 0, which is raised to 1 because 0 < 2, then j = 2 and i = 2, so
     * the bar sits one fontHeight below the first row.
     */
    public final void resetScroll() {
        try {
            topOffset = 0;
            scrollY = headerY + boldFontHeight + boldFontHeight + (fontHeight >> 1) - 6;
            topOffset = 0;
            pageNumber = (selectedIndex >> rowSpan - 1) / itemsPerPage;
            if (pageNumber * itemsPerPage < selectedIndex / (rowSpan + 1 - 1)) pageNumber++;
            // Only a selectedIndex of 0 leaves pageNumber at 0; page 1 is used instead.
            if (pageNumber == 0) pageNumber = 1;

            int j = 0, i = 0;
            j = (selectedIndex) - (pageNumber - 1) * (itemsPerPage << rowSpan - 1);
            i = 0;
            if (j != 0) {
                i = j >> rowSpan - 1;
                if (i << rowSpan - 1 < j) i++;
            }
            scrollY += fontHeight * (i - 1);
        } catch (Exception e) {
        }
    }

    /**
     * E-code searches accept digits only, and both fields are limited to 4 characters.
     */
    public final void showSearchForm(boolean eCodeSearch) {
        eCodeMode = eCodeSearch;
        String description = null;
        if (eCodeSearch) {
            searchForm = new Form("Find E-Code");
            searchField = new TextField("Find E", "", 4, TextField.NUMERIC);
            description = "Enter only the number part of the code (e.g. 417 or simply 41)";
        } else {
            searchForm = new Form("Find Ingredient");
            searchField = new TextField("Enter Ingredient", "", 4, TextField.ANY);
            description = "Enter the first few characters of the ingredient (e.g. gel)";
        }
        searchForm.append(searchField);
        searchForm.append(description);
        searchForm.addCommand(searchCommand);
        searchForm.addCommand(cancelCommand);
        searchForm.setCommandListener(this);

        display.setCurrent(searchForm);
    }

    /**
     * Re-runs the stored search word from lastHitIndex, with the e-code flag forced on, when
     * searchRequested is nonzero.
     */
    public final void startSearch() {
        if (expired == true) return;
        if (searchRequested != 0) {
            searchTask = new SearchCanvas(this, searchWord.getBytes(), lastHitIndex, maxResults, true);
            display.setCurrent(searchTask);
            new Thread(searchTask).start();
        }
    }

    /**
     * Returns the starting match number for the current result page; page 1 starts at 1.
     */
    public int nextMatchIndex() {
        int retIndex = 1;
        if (currentPage == 1) {
            return retIndex;
        }

        short startIndex = pageStartIndexes[currentPage];
        //Find the index in which to start
        if (wordPageMap[startIndex] != wordPageMap[startIndex - 1]) //Previous page was less than this page
            retIndex = wordPageMap[startIndex];
        else {
            int startAppend = startIndex + 1;
            int endAppend = startAppend;
            if (pageStartIndexes.length >= currentPage + 1)
                endAppend = pageStartIndexes[currentPage + 1] - 1;

            retIndex = wordPageMap[startIndex];
            for (int i = startAppend; i < endAppend; i++) {
                if (wordPageMap[i] != wordPageMap[i - 1]) {
                    retIndex = wordPageMap[i];
                    break;
                }
            }
        }

        return retIndex;
    }

    public void increaseFontSize() {

        // Steps 8, then 0, then 16 (small, medium, large) and does nothing at 16. On canvases 128
        // pixels wide or narrower, the step from medium to large is blocked.
        if (canvasWidth > 128 || fontSize != 0) {
            if (fontSize == 8) {
                fontSize = 0;
                needsLayout = false;
            } else if (fontSize == 0) {
                fontSize = 16;
                needsLayout = false;
            }

            // Only a real size change clears the caches, saves the size and rebuilds the layout
            // with resizing set, so the bar is put back through resetScroll.
            if (!needsLayout) {
                pendingSearch = false;
                cachedBytes = null;
                cachedText = null;
                saveSetting(fontSize);
                resizing = true;
                layoutScreen(currentGraphics);
                needsLayout = true;

                if (searchActive && pendingSearch) {
                    if (!menuActive) {
                        pendingSearch = false;
                        showResults();
                        lastSelectedIndex = selectedIndex;
                    }
                }
                repaint();
            }
        }
    }

    public void decreaseFontSize() {
        // Steps 16, then 0, then 8 and does nothing at 8; the same rebuild as for zooming in
        // follows.
        if (fontSize == 16) {
            fontSize = 0;
            needsLayout = false;
        } else if (fontSize == 0) {
            fontSize = 8;
            needsLayout = false;
        }

        if (!needsLayout) {
            pendingSearch = false;
            cachedBytes = null;
            cachedText = null;
            saveSetting(fontSize);
            resizing = true;
            layoutScreen(currentGraphics);
            needsLayout = true;

            if (searchActive && pendingSearch) {
                if (!menuActive) {
                    pendingSearch = false;
                    showResults();
                    lastSelectedIndex = selectedIndex;
                }
            }
            repaint();
        }
    }

    /**
     * Scans the records for one whose first byte is the tag 12 and returns its second byte as the
     * size. The store is closed in the finally block even on an early return, and any failure
     * falls through to the default.
     */
    private int loadSetting() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(UiText.DATA_RECORD_NAME, true);
            for (int i = 1; i <= store.getNumRecords(); i++) {
                byte[] data = store.getRecord(i);
                if (data[0] == 12) return data[1];
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }

        return 8; // default font size
    }

    /**
     * Writes a two-byte record of tag 12 plus size. It overwrites the first tagged record, or
     * appends one when none exists or the store is empty.
     */
    private void saveSetting(int fontSetting) {
        RecordStore store = null;
        try {
            boolean recordFound = false;
            byte[] data = new byte[2];
            data[0] = 12;
            data[1] = (byte) fontSetting;
            store = RecordStore.openRecordStore(UiText.DATA_RECORD_NAME, true);
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else {
                for (int i = 1; i <= store.getNumRecords(); i++) {
                    byte[] recData = store.getRecord(i);
                    if (recData[0] == 12) {
                        store.setRecord(i, data, 0, data.length);
                        recordFound = true;
                        break;
                    }
                }
                if (!recordFound) store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads up to readLimit bytes into buf. After the first chunk it stops once available()
     * reports nothing more. For example, 30000 bytes followed by an empty available() return
     * 30000. An EOFException returns the bytes read so far, and any other error returns 0.
     */
    public int readFully(byte[] buf, InputStream in) {
        int total = 0, nr = 0;

        try {
            while (total != readLimit && nr != -1) {
                if (total > 0) {
                    if (in.available() <= 0) {
                        nr = -1;
                        continue;
                    }
                }
                nr = in.read(buf, total, readLimit - total);
                if (nr == -1) continue;
                total += nr;
            }
        } catch (EOFException eofe) {
            return total;
        } catch (Exception ex) {
            return 0;
        }

        return total;
    }
}
