/*
 * Shows a paged, numbered list of settings on a canvas and moves a selector image through it in
 * response to keys, pointer taps and scroll bar drags; choosing an entry opens a form, another
 * screen or an alert. Selection state lives in three fields that the handlers update together:
 * selectedItem (1-based across all pages), currentPage (1-based) and cursorY (pixel y of the
 * selector), with currentPage copied into owner.scrollBar. Forms built by activateSelected keep
 * their input items in fields, so commandAction can read them when that form's save command
 * arrives, write the values into owner, call owner.saveSettings and return to this canvas. Screen
 * size, font, images and the scroll bar all come from the owner given to the constructor.
 */
package com.quasavio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * This class handles the Settings screen, for example the asrMethod changing calculations method, alarm settings.
 */
public class SettingsCanvas extends Canvas implements CommandListener {
    /**
     * activateSelected switches on the 1-based position in this array, so inserting or reordering
     * an entry changes which action every later row runs.
     */
    private static final String[] menuItems = {
        "Change City",
	"Alarm Settings",
	"Auto Alerts",
	"Volume Setting",
        "Prayer Method",
        "Custom Prayer Method",
	"Asr Method",
        "Clock Settings",
	"Timezone Setting",
        "Prayer Time adjustments",
        "Hijri date correction"
    };
    /**
     * Incremented on each UP or DOWN press and reset to 0 once it reaches 3 before the increment,
     * so it cycles through 0 to 3; nothing else in this class reads it.
     */
    private int repeatCounter = 0;
    /**
     * Replaced each time activateSelected builds a form.
     */
    private Form form = null;
    /**
     * Row r of the current page puts the selector at topMargin + lineHeight/2 - 6 + (r - 1) *
     * lineHeight; every handler recomputes it with this formula.
     */
    int cursorY = 0;
    /**
     * Not assigned in this class, so it stays 0 and the menu area reaches the bottom of the
     * screen.
     */
    int bottomMargin = 0;
    int width = 0;
    int height = 0;
    int spacing = 0;
    int gap = 0;
    int extraSpace = 0;
    int lineHeight = 0;
    private String title = null;
    int titleWidth = 0;
    int itemsPerPage = 0;
    /**
     * Index into menuItems counted from 1 over the whole list, not within the page; page 2 with 5
     * rows per page starts at 6.
     */
    int selectedItem = 1;
    int topMargin = 0;
    private int currentPage = 1;
    int lastItemBottom = 0;     // Y coord of bottom of last menu row on page
    /**
     * Set only when a press lands on the scroll bar thumb and there is more than one page;
     * pointerDragged ignores movement while it is false.
     */
    private boolean dragging = false;
    private int pageCount = 0;
    ChoiceGroup methodGroup = null;
    ChoiceGroup clockFormatGroup = null;
    /**
     * Shared by the auto alert, Asr and daylight saving forms, so its meaning depends on which
     * form activateSelected built last.
     */
    ChoiceGroup toggleGroup = null;
    /**
     * Holds the six per-prayer groups while the alarm form is open; saving sets it back to null.
     */
    ChoiceGroup[] alarmGroups = null;
    ChoiceGroup beepGroup = null;
    TextField fixMinutesField = null;
    private PrayerTimesCanvas owner;
    
    /**
     * Each save form has its own Command even though the labels match, because commandAction tells
     * forms apart by Command identity.
     */
    private final Command selectCommand = new Command(AppConstants.SELECT_LABEL, Command.SCREEN, 1);
    private final Command saveAutoAlertsCommand = new Command(AppConstants.SAVE_LABEL, Command.SCREEN, 1);
    private final Command saveMethodCommand = new Command(AppConstants.SAVE_LABEL, Command.SCREEN, 1);
    private final Command saveAsrCommand = new Command(AppConstants.SAVE_LABEL, Command.SCREEN, 1);
    private final Command saveAlarmCommand = new Command(AppConstants.SAVE_LABEL, Command.SCREEN, 1);
    private final Command saveClockCommand = new Command(AppConstants.SAVE_LABEL, Command.SCREEN, 1);
    /**
     * Used only on the forms; it returns to this canvas without reading any form values.
     */
    private final Command cancelCommand = new Command(AppConstants.CANCEL_LABEL, Command.BACK, 2);

    private final Command backCommand = new Command(AppConstants.BACK_LABEL, Command.BACK, 2);
    private final Command gotoStartCommand = new Command("Goto Start", Command.SCREEN, 3);
    private final Command gotoEndCommand = new Command("Goto End", Command.SCREEN, 4);
        
    public SettingsCanvas(PrayerTimesCanvas owner) {
	try {
            this.owner = owner;
            height = owner.screenHeight;
            width = owner.screenWidth;

            // With lineHeight 16, topMargin becomes 17 (one row for the title plus a pixel) and
            // cursorY 17 + 8 - 6 = 19.
            lineHeight = owner.smallLineHeight;
            topMargin = lineHeight + 1;
            cursorY = topMargin + (lineHeight >> 1) - 6;
            // These hold width / 8 rather than half of it; a width of 176 gives halfWidth 22 and
            // remainder 176 - 44 = 132.
            halfWidth = width >> 3;
            halfHeight = height >> 1;
            remainder = width - (halfWidth << 1);
            step = 10;

            title = "Prayer Times Settings";
            titleWidth = owner.smallFont.stringWidth(title);
            // lineHeight must be non-zero, and the result must be at least 1, or this division or
            // the page count below throws ArithmeticException. Example: height 208, topMargin 17,
            // lineHeight 16 gives 191 / 16 = 11.
            itemsPerPage = (height - bottomMargin - topMargin) / lineHeight;

            // A leftover strip one pixel short of a full row still counts as a row; in the example
            // 191 % 16 = 15 >= 15, so itemsPerPage becomes 12.
            if (((height - bottomMargin - topMargin) % lineHeight) >= (lineHeight - 1)) {
        	itemsPerPage++;		// do we have a row that overflows the screen dimensions?
            }

            // Ceiling division: 11 items at 5 per page give 2, and 10 < 11 raises it to 3; at 12
            // per page 0 becomes 1.
            pageCount = menuItems.length / itemsPerPage;
            if ((pageCount * itemsPerPage) < menuItems.length) {
        	pageCount++;
            }

            // pageCount is at least 1 whenever menuItems is non-empty, so the else branch normally
            // runs and syncs scrollBar to page 1.
            if (pageCount == 0) {
        	pageCount = 1;
            } else {
        	currentPage = 1;
        	selectedItem = 1;
        	cursorY = topMargin + (lineHeight >> 1) - 6;
        	owner.scrollBar.setPage(currentPage);
            }

            addCommand(selectCommand);
            addCommand(backCommand);
            addCommand(gotoStartCommand);
            addCommand(gotoEndCommand);

            this.setCommandListener(this);
	}
	catch (OutOfMemoryError ome) {
            owner.showAlert("Not enough memory to perform action", "Not enough memory", 2);
	}
    }
    /**
     * Set only in the constructor.
     */
    int halfWidth, halfHeight, remainder, step;
    
    protected void paint(Graphics g) {
	try {
            g.setColor(0xffffff);
            g.fillRect(0, 0, width, height);

            g.setFont(owner.smallFont);
            g.setColor(0x009910);

            // Centres the title in the width left after subtracting owner.scrollBarWidth. For example,
            // width 176, scrollBarWidth 0 and titleWidth 120 give x = 28.
            g.drawString(title, (width - owner.scrollBarWidth - titleWidth) >> 1, 0, 0);

            // The selector is drawn before the items so the item text is painted over it.
            g.drawImage(owner.selectorImage, 0, cursorY, Graphics.TOP | Graphics.LEFT);
            g.setColor(0x000000);

            drawItems(g);
            // Page count and page are pushed to scrollBar on every paint, so key and pointer changes
            // show up without any further call.
            owner.scrollBar.setPageCount(pageCount);
            owner.scrollBar.setPage(currentPage);
            owner.scrollBar.paint(g);

	} catch (OutOfMemoryError ome) {
            ome.printStackTrace();
            owner.showAlert("Not enough memory to perform action", "Not enough memory", 2);
	}
    }

    /**
     * Draws only the current page's slice, e.g. page 2 at 5 per page draws indices 5 to 9 labelled
     * 6 to 10, and stops early on a short last page. lastItemBottom is then the y just below the
     * last row, which the pointer handlers use to ignore taps under the list.
     */
    private void drawItems(Graphics g) {
	try {
            int y = topMargin;
            int i = (currentPage-1)*itemsPerPage;
            int j = i+itemsPerPage;

            for (; i < j; i++) {
                if (i >= menuItems.length) {
                    break;
                }

                g.drawString((i + 1) + ". " + menuItems[i], 5, y, 0);
                y += (lineHeight);
            }

            lastItemBottom = y;
            
	} catch (OutOfMemoryError ome) {
            owner.showAlert("Not enough memory to perform action", "Not enough memory", 2);
	}
    }

    /**
     * Respond to commands, including asr toggle selection,
     * moving the Item selection, and setting the Item selection.
     */
    public void commandAction(Command c, Displayable s) {
        // Command objects are compared by identity; this branch leaves the settings canvas and
        // shows the owner screen.
        if (c == backCommand) { // done with options panel
            owner.repaint();
            owner.display.setCurrent(owner);
        } else if (c == selectCommand) { // view the Item
            activateSelected();
        } else if (c == cancelCommand) { //Cancel button 
            // Discards the form; its groups stay in the fields until the next form replaces them.
            owner.display.setCurrent(this);
            
            if (owner.needsRecalc) {
                owner.repaint(); //Only redraw if we changed something
            }
        } else if (c == saveAlarmCommand) {
            // The beep popup index (0 = once, 1 = one minute) is stored in owner.beepMode.
            // Alarm group i is stored in alertModes[i] as 0 none, 1 tone or 2 athan.
            owner.beepMode = beepGroup.getSelectedIndex();
            
            // Six matches the six alarm groups built in activateSelected.
            for (int i=0; i < 6; i++) {
                owner.alertModes[i] = (short) alarmGroups[i].getSelectedIndex();
            }
            
            alarmGroups = null;
            
            // The code passed to saveSettings differs by form: 10 here, 6 for the prayer and Asr
            // methods, 9 for clock settings and 17 for auto alerts.
            owner.saveSettings(10);
            owner.display.setCurrent(this);
            
            if (owner.needsRecalc) {
                owner.repaint(); //Only redraw if we changed something
            }
        } else if (c == saveMethodCommand) {
            // Index 5 is the last entry, Custom Method; choosing it shows an alert and returns
            // with the form still on screen and nothing saved.
            if (methodGroup.getSelectedIndex() == 5) {
                    owner.showAlert(AppConstants.PRO_ONLY_MESSAGE, "Prayer Times Pro only", 2);
                    return;
            }

            // calcMethod is 1-based while the group index is 0-based, so choosing Karachi at index
            // 2 stores 3; only a different value raises the recalculation flags.
            if ((methodGroup.getSelectedIndex()+1) != owner.calcMethod) {
                owner.needsRecalc = true;
                owner.pendingRefresh = true;
            }

            owner.calcMethod = methodGroup.getSelectedIndex() + 1;
            methodGroup = null;

            // Saves when pendingRefresh is set, which includes a flag left true by an earlier
            // change.
            if (owner.pendingRefresh == true) {
                owner.saveSettings(6);
            }
            
            owner.repaint();
            owner.display.setCurrent(this);
        } else if (c == saveAsrCommand) {
            // Index 0 (Standard) stores 1 and index 1 (Hanafi) stores 2.
            if (toggleGroup.getSelectedIndex()+1 != owner.asrMethod) {
                owner.needsRecalc = true;
                owner.pendingRefresh = true;
            }

            owner.asrMethod = toggleGroup.getSelectedIndex() + 1;
            methodGroup = null;
            toggleGroup = null;
            
            if (owner.pendingRefresh == true) {
                owner.saveSettings(6);
            }
            
            owner.repaint();
            owner.display.setCurrent(this);
        } else if (c == saveClockCommand) {
            // Unlike the other forms, saving the clock form raises both flags even when nothing
            // changed.
            owner.needsRecalc = true;
            owner.pendingRefresh = true;

            if (clockFormatGroup.getSelectedIndex() == 0) {
                owner.use24HourClock = false;
            } else {
                owner.use24HourClock = true;
            }

            // Index 0 is On and stores 1; Off stores 0.
            if (toggleGroup.getSelectedIndex() == 0) {
                owner.daylightSaving = 1;
            } else {
                    owner.daylightSaving = 0;
            }

            String minutesTxt = null;
            int minuteOffset=0;

            // Text such as "-30" gives -30 and is kept; "800" is outside the twelve-hour range of
            // plus or minus 720 minutes, so an alert shows and the form stays open with nothing
            // saved; empty or non-numeric text throws, and the catch below falls back to 0.
            try {
                minutesTxt = fixMinutesField.getString().trim();
                minuteOffset = Integer.parseInt(minutesTxt);
                
                if (minuteOffset > 720 || minuteOffset < -720) {
                    owner.showAlert("Minutes invalid", "Entered minutes are invalid", 1);
                    return;
                }
                
            } catch (Exception ex) {
                ex.printStackTrace();
                minutesTxt = "0";
                minuteOffset = 0;
            }

            // Keeps the trimmed text so the clock form reopens with what was saved.
            owner.offsetText = minutesTxt;
            owner.minuteOffset = minuteOffset;
            methodGroup = null;
            toggleGroup = null;

            owner.saveSettings(9);
            owner.repaint();
            owner.display.setCurrent(this);
        } else if (c == saveAutoAlertsCommand) {
            // Index 0 ("On") turns autoAlerts on.
            if (toggleGroup.getSelectedIndex() == 0) {
                owner.autoAlerts = true;
            } else {
                owner.autoAlerts = false;
            }

            toggleGroup = null;

            owner.saveSettings(17);
            owner.repaint();
            owner.display.setCurrent(this);
        } else if (c == gotoStartCommand) {
            // Jumps to the first row of page 1.
            currentPage = 1;
            selectedItem = 1;
            cursorY = topMargin + (lineHeight >> 1) - 6;
            owner.scrollBar.setPage(currentPage);
            repaint();
        } else if (c == gotoEndCommand) {
            // Example: 11 items at 5 per page gives page 3 and i = 10, so the cursor goes to row
            // (10 - 10) = 0, the top of that page; at 12 per page it goes to row 10 of page 1.
            currentPage = pageCount;
            selectedItem = menuItems.length;
            int i = (currentPage - 1) * itemsPerPage;
            cursorY = topMargin + (lineHeight >> 1) - 6 + (lineHeight * ((menuItems.length-1) - i));
            owner.scrollBar.setPage(currentPage);
            repaint();
        }
    }

    /**
     * Each form registers this canvas as its listener, so its save and cancel commands come back
     * to commandAction. Entries 6, 9, 10 and 11 only show an alert.
     */
    private final void activateSelected() {
        switch (selectedItem) {
        case 1: {
            // The picker is created and stored in owner; this method makes no display change for
            // it.
            owner.cityPicker = new LocationPicker(owner);
            break;
        }
        case 2: {
            form = new Form("Alarm Settings");
            beepGroup = new ChoiceGroup("Alarm Beep", Choice.POPUP);
            beepGroup.append("Beep Once", null);
            beepGroup.append("Beep 1 minute", null);
            // MIDP's setSelectedIndex throws IndexOutOfBoundsException when the index is out of
            // range. beepMode must therefore be 0 or 1, and each alertModes entry 0 to 2.
            beepGroup.setSelectedIndex(owner.beepMode, true);
            form.append(beepGroup);
            alarmGroups = new ChoiceGroup[6];
            
            for (int i=0; i < 6; i++) {
                // Each group is labelled from the first column of the matching row of
                // PrayerTimesCanvas.prayerTable.
                alarmGroups[i] = new ChoiceGroup(PrayerTimesCanvas.prayerTable[i][0], Choice.POPUP);
                alarmGroups[i].append("No Sound", null);
                alarmGroups[i].append("Alarm Tone", null);
                alarmGroups[i].append("Athan", null);
                alarmGroups[i].setSelectedIndex(owner.alertModes[i], true);
                form.append(alarmGroups[i]);
            }

            form.addCommand(saveAlarmCommand);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);
            owner.display.setCurrent(form);
            
            break;
        }
        case 3: {
            form = new Form("Auto Athan Alerts");
            toggleGroup = new ChoiceGroup("Auto Alerts", Choice.POPUP);
            toggleGroup.append("On", null);
            toggleGroup.append("Off", null);
            form.append(toggleGroup);

            form.addCommand(saveAutoAlertsCommand);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);

            // The preselected index uses the same order the save handler reads, 0 for On and 1 for
            // Off.
            if (owner.autoAlerts) {
                toggleGroup.setSelectedIndex(0, true);	
            } else {
                toggleGroup.setSelectedIndex(1, true);
            }

            owner.display.setCurrent(form);
            
            break;
        }
        case 4: {
            //Manage default volume
            owner.alertScreen = new AthanVolumeCanvas(owner, true, SettingsCanvas.this, 0);
            owner.display.setCurrent(owner.alertScreen);
            
            break;
        }
        case 5: {
            form = new Form("Select Prayer Method");
            methodGroup = new ChoiceGroup("", Choice.EXCLUSIVE);
            methodGroup.append("Muslim World League", null);
            methodGroup.append("Egyptian General Authority of Survey", null);
            methodGroup.append("University Of Islamic Sciences, Karachi", null);
            methodGroup.append("Umm Al-Qura", null);
            methodGroup.append("ISNA", null);
            methodGroup.append("Custom Method", null);
            form.append(methodGroup);
            form.addCommand(saveMethodCommand);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);
            // owner.calcMethod must be 1 to 6, or setSelectedIndex throws
            // IndexOutOfBoundsException.
            methodGroup.setSelectedIndex(owner.calcMethod - 1, true); //set default to current method
            
            owner.display.setCurrent(form);
            methodGroup.setSelectedIndex(owner.calcMethod - 1, true); //set default to current method
            break;
        }
        case 6: {
            owner.showAlert(AppConstants.PRO_ONLY_MESSAGE, "Prayer Times Pro only", 2);
            break;
        }
        case 7: {
            form = new Form("Asr Calc Method");
            toggleGroup = new ChoiceGroup("Asr Calc Method", Choice.EXCLUSIVE);
            toggleGroup.append("Standard (Imam Shafi, Hanbali, Maliki)", null);
            toggleGroup.append("Hanafi", null);
            
            form.append(toggleGroup);
            form.addCommand(saveAsrCommand);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);

            // owner.asrMethod must be 1 or 2 for the same reason.
            toggleGroup.setSelectedIndex(owner.asrMethod - 1, true);
            owner.display.setCurrent(form);
            break;
        }
        case 8: {
            form = new Form("Change Clock Format");
            clockFormatGroup = new ChoiceGroup("Clock Format", Choice.POPUP);
            clockFormatGroup.append("AM/PM", null);
            clockFormatGroup.append("24 Hour Clock", null);
            toggleGroup = new ChoiceGroup("Daylight Savings", Choice.POPUP);
            toggleGroup.append("On", null);
            toggleGroup.append("Off", null);
            // The field holds at most 4 characters, enough for "-720", and starts with
            // owner.offsetText; TextField.ANY lets letters in, which the save handler turns into
            // 0.
            fixMinutesField = new TextField("Fix clock time (e.g -30 to subtract 30 minutes from local time): ", owner.offsetText, 4, TextField.ANY);
            form.append(clockFormatGroup);
            form.append(toggleGroup);
            form.append(fixMinutesField);
            form.addCommand(saveClockCommand);
            form.addCommand(cancelCommand);
            form.setCommandListener(this);
            if (owner.use24HourClock) {
                clockFormatGroup.setSelectedIndex(1, true);
            } else {
                clockFormatGroup.setSelectedIndex(0, true);
            }
            
            // Only a value of 1 shows On; any other value shows Off.
            if (owner.daylightSaving == 1) {
                toggleGroup.setSelectedIndex(0, true);
            } else {
                toggleGroup.setSelectedIndex(1, true);
            }

            owner.display.setCurrent(form);
            break;
        }
        case 9: {
            owner.showAlert(AppConstants.PRO_ONLY_MESSAGE, "Prayer Times Pro only", 2);
            break;
        }
        case 10: {
            owner.showAlert(AppConstants.PRO_ONLY_MESSAGE, "Prayer Times Pro only", 2);
            break;
        }
        case 11: {
            owner.showAlert(AppConstants.PRO_ONLY_MESSAGE, "Prayer Times Pro only", 2);
            break;
        }
        }//End switch
    }

    /**
     * Respond to user input.  Move the Item selection cursor up and down.
     * Call activateSelected() for certain keypresses, for example ENTER is pressed
     */
    public final void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        
        // Codes 10 and 13 are ASCII line feed and carriage return, 35 and 42 the pound and star
        // keys. They are checked before the game action so these keys activate.
        if (keyCode == 10 || keyCode == 13 || keyCode == 35 || keyCode == 42) {
            activateSelected();
            return;
        }
        
        int itemsOnPage;

        switch (action)		// Check whether up or down we selected
        {
	case Canvas.UP: {
            // The cursor moves off the page when it would rise above the first row or the
            // selection is already item 1. From page 1 it wraps to the last item on the last page;
            // otherwise it goes to the bottom row of the previous page, e.g. item 6 at 5 per page
            // becomes item 5 on page 1.
            if ((cursorY - lineHeight) < (topMargin + (lineHeight >> 1) - 6) || ((selectedItem - 1) < 1)) {
                if ((currentPage - 1) < 1) {
                    currentPage = pageCount;
                    selectedItem = menuItems.length;
                    int i = (currentPage - 1) * itemsPerPage;
                    cursorY = topMargin + (lineHeight >> 1) - 6 + (lineHeight * ((menuItems.length - 1) - i));
                    owner.scrollBar.setPage(currentPage);
		} else {
                    // Every page before the last is full, so the previous page's bottom row is row
                    // itemsPerPage.
                    cursorY = topMargin + (lineHeight >> 1) - 6 + (lineHeight * (itemsPerPage - 1));
                    currentPage--;
                    selectedItem--;
                    owner.scrollBar.previousPage();
		}
            } else {
		cursorY -= lineHeight;
		selectedItem--;
            }

            if (repeatCounter++ >= 3) {
		repeatCounter = 0;
            }

            repaint();
            break;
	}
	case Canvas.DOWN: {
            // This is the global index of the last item on the current page, capped at the list
            // length: with 11 items at 5 per page, page 2 gives 10 and page 3 gives 11.
            itemsOnPage = itemsPerPage * (currentPage);
            if (itemsOnPage > menuItems.length) {
		itemsOnPage = menuItems.length;
            }

            // Pressing DOWN on item 10 moves to page 3 as item 11; on item 11 there is no next
            // page, so it wraps to item 1.
            if ((selectedItem + 1) > itemsOnPage) {
		if ((currentPage + 1) <= pageCount) {
                    cursorY = topMargin + (lineHeight >> 1) - 6;
                    currentPage++;
                    selectedItem++;
                    owner.scrollBar.nextPage();
		} else {
                    currentPage = 1;
                    selectedItem = 1;
                    cursorY = topMargin + (lineHeight >> 1) - 6;
                    owner.scrollBar.setPage(currentPage);
		}
            } else {
		cursorY += lineHeight;
		selectedItem++;
            }

            if (repeatCounter++ >= 3) {
		repeatCounter = 0;
            }

            repaint();
            break;
	}
	// FIRE and the cases that follow open the selected entry.
	case Canvas.FIRE:
	case 35:
	case 42:
            activateSelected();
        }
    }

    /**
     * Ignore some repeated keys.
     **/
    public final void keyRepeated(int keyCode) {
        int action = getGameAction(keyCode);
        if ((action == Canvas.UP) || (action == Canvas.DOWN)) {
	    keyPressed(keyCode);
	}
    }

    /**
     * Maps a global item index to the cursor y on the current page; e.g. item 7 on page 2 at 5 per
     * page, topMargin 17, lineHeight 16 gives 17 + 8 - 6 + 16 * 1 = 35. The item must be on the
     * current page.
     */
    private int rowY(int i) {
        return topMargin + (lineHeight >> 1) - 6 + (lineHeight * ((i - 1) - (currentPage - 1) * itemsPerPage));
    }

    /**
     * Walks rows down from topMargin until one spans y, ignoring x; a y on the border between two
     * rows matches the upper one. Example: y 40 misses 17..33 and matches 33..49, row 2, which
     * becomes 7 on page 2 at 5 per page.
     */
    private int rowAt(int x, int y) {
        int row = 1;
        int rowTop = topMargin;
        
        while (rowTop <= (height - bottomMargin)) {
            if (y >= rowTop && y <= (rowTop + lineHeight)) {
                break;
            }
            rowTop += lineHeight;
            row++;
        }
        
        return ((currentPage - 1) * itemsPerPage) + row;
    }

    /**
     * A press on a list row only moves the selection; pointerReleased opens the entry if the
     * release falls on the same row, so a single tap both selects and opens.
     */
    public void pointerPressed(int x, int y) {
        if (owner.scrollBar.isInThumb(x, y) && pageCount > 1) {
	    dragging = true;
	}

        if (!owner.scrollBar.isInBarColumn(x, y) && y > topMargin && y < lastItemBottom) {
            selectedItem = rowAt(x, y);
            cursorY = rowY(selectedItem);
	    repaint();
	}
    }

    public void pointerReleased(int x, int y)
    {
        dragging = false;
        
        // Releasing in the scroll bar column jumps to the page under y and keeps the row offset,
        // clamped to the last item: row 3 moved to page 3 of 11 items at 5 per page gives 13, cut
        // to 11.
        if (owner.scrollBar.isInBarColumn(x, y)) {
            int itemIdx = selectedItem - ((currentPage-1) * itemsPerPage);
            currentPage = owner.scrollBar.pageAt(y);
            owner.scrollBar.setPage(currentPage);
            selectedItem = ((currentPage - 1) * itemsPerPage) + itemIdx;
            if (selectedItem > menuItems.length) {
                selectedItem = menuItems.length;
            }
            cursorY = rowY(selectedItem);
            repaint();
        } else if (!owner.scrollBar.isInBarColumn(x, y) && y > topMargin && y < lastItemBottom) {
            int item = rowAt(x, y);
            
            if (item == selectedItem) {
                cursorY = rowY(selectedItem);
                activateSelected();
            }
        }
    }

    /**
     * Only drags that began on the thumb and stay within the screen height are handled, and only a
     * change of page moves the selection, using the same offset and clamp as a release.
     */
    public void pointerDragged(int x, int y) {
        if (dragging == false || y <= 0 || y >= height) {
	    return;
	}

        int itemIdx = selectedItem - ((currentPage - 1) * itemsPerPage);
        int tempPage = owner.scrollBar.pageAt(y);
        
        if (currentPage == tempPage) {
	    return;
	}
        
        currentPage = tempPage;
        owner.scrollBar.setPage(currentPage);
        selectedItem = ((currentPage - 1) * itemsPerPage) + itemIdx;

        if (selectedItem > menuItems.length) {
            selectedItem = menuItems.length;
        }

        cursorY = rowY(selectedItem);
        repaint();
    }

}
