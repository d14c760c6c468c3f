package com.quasavio;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ChapterLoadCanvas extends Canvas
implements Runnable, CommandListener {
private final Command cancelCommand;
private int chapter;
private GuideCanvas app;
public Display display;
private ChapterData nextScreen;
public boolean cancelled;
String statusText;
int canvasWidth;
int canvasHeight;
int barX;
int barY;
int barWidth;
int barHeight;
int maxProgress;
int progressValue;
int progressStep;
InputStream dataStream;
boolean loadFailed;
Class ownerClass;

public ChapterLoadCanvas(ChapterData nextScreen, GuideCanvas app, Display display, int canvasWidth, int canvasHeight, int chapter) {
    this.cancelCommand = new Command("Cancel", Command.BACK, 1);
    this.cancelled = false;
    this.nextScreen = null;
    this.chapter = 1;
    this.statusText = null;
    this.canvasWidth = 0;
    this.canvasHeight = 0;
    this.maxProgress = 286;
    this.progressValue = 143;
    this.progressStep = 1;
    this.dataStream = null;
    this.loadFailed = false;
    this.ownerClass = null;
    this.app = app;
    this.nextScreen = nextScreen;
    this.chapter = chapter;
    this.ownerClass = this.getClass();
    this.display = display;
    this.canvasHeight = canvasHeight;
    this.canvasWidth = canvasWidth;
    this.barX = canvasWidth >> 3;
    this.barY = canvasHeight >> 1;
    this.barWidth = canvasWidth - (this.barX << 1);
    this.barHeight = 10;
    this.statusText = "Loading " + GuideCanvas.categoryNames[GuideCanvas.selectedIndex - 1];
    this.addCommand(this.cancelCommand);
    this.setCommandListener(this);
}

protected void paint(Graphics g) {
    try {
        g.setColor(16777215);
        g.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
        g.setColor(0);
        g.setClip(this.barX - 2, this.barY - this.app.fontHeight - 2, this.barWidth + 4, this.barHeight + this.app.fontHeight + 4);
        g.setFont(this.app.regularFont);
        g.drawString(this.statusText, this.barX, this.barY - this.app.fontHeight, 0);
        g.setColor(0);
        g.drawRect(this.barX, this.barY, this.barWidth, this.barHeight);
        g.setColor(204);
        int xPos = this.progressStep * (this.canvasWidth - (this.barX << 1) - 3) / this.maxProgress;
        g.fillRect(this.barX + 2, this.barY + 2, xPos, 7);
        if (this.cancelled || GuideCanvas.pendingSearch) {
            this.app.repaint();
            this.display.setCurrent(this.nextScreen);
        }
    }
    catch (Exception e) {
        e.printStackTrace();
    }
}

private void resetState() {
    this.app.savedStep = 1;
    this.loadChapter(this.chapter);
}

public void loadChapter(int chapterIndex) {
    this.dataStream = null;
    GuideCanvas.resultCount = 0;
    this.app.savedStep = (short)chapterIndex;
    this.dataStream = this.ownerClass.getResourceAsStream("/dat/" + GuideCanvas.selectedIndex + ".bin");
    try {
        GuideCanvas.cachedBytes = new byte[this.app.readLimit];
        GuideCanvas.resultCount = this.app.readFully(GuideCanvas.cachedBytes, this.dataStream);
    }
    catch (Exception e) {
        this.loadFailed = true;
        e.printStackTrace();
    }
}

public void run() {
    if (this.loadFailed) {
        this.app.showAlert("Could not load chapter! Not enough memory", "Could not load chapter", 1);
        this.app.display.setCurrent(this.nextScreen);
        return;
    }
    this.resetState();
    try {
        GuideCanvas.rowCount = 0;
        GuideCanvas.pageCount = 1;
        GuideCanvas.searchState = 0;
        GuideCanvas.scratchCount = 0;
        int lines = this.app.headerBandHeight;
        int drawY = 0;
        int wordStart = 0;
        int pageNo = 1;
        int remain = this.app.linesPerScreen;
        int maxPix = this.app.rightMargin;
        maxPix = this.canvasWidth - this.app.digitWidth - maxPix - GuideCanvas.charWidths['A'];
        char[] wordBuf;
        int bufLen;
        int wordLen;
        try {
            wordBuf = new char[maxPix + 1];
            bufLen = 0;
            wordLen = 0;
        }
        catch (Exception e) {
            this.app.showAlert("Could not load chapter! Not enough memory.", "Out of memory", 1);
            this.app.repaint();
            this.display.setCurrent(this.nextScreen);
            return;
        }
        for (int i = 0; i < 370; ++i) {
            GuideCanvas.entryToPage[i] = 0;
        }
        short spaceWidth = GuideCanvas.charWidths[' '];
        boolean headerRead = false;
        int npage = 1;
        while (npage <= GuideCanvas.defaultLevels[GuideCanvas.selectedIndex - 1]) {
            try {
                if (this.dataStream == null) {
                    GuideCanvas.rowCount = 0;
                    GuideCanvas.menuActive = true;
                    GuideCanvas.pendingSearch = false;
                    GuideCanvas.searchActive = false;
                    this.app.showAlert("Could not load chapter! Installation seems to be corrupt", "Could not load chapter", 1);
                    this.cancelled = true;
                    this.app.repaint();
                    this.display.setCurrent(this.nextScreen);
                    return;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                return;
            }
            finally {
                if (this.dataStream != null) {
                    try {
                        this.dataStream.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
            int curWidth = GuideCanvas.charWidths[' '];
            int pos = 0;
            while (pos < GuideCanvas.resultCount) {
                if (this.cancelled) {
                    GuideCanvas.menuActive = true;
                    GuideCanvas.pendingSearch = false;
                    GuideCanvas.rowCount = 0;
                    GuideCanvas.searchActive = false;
                    GuideCanvas.cachedBytes = null;
                    return;
                }
                if (GuideCanvas.cachedBytes == null) break;
                if (!headerRead) {
                    // skip to the line of the selected row
                    for (int i = 1; pos < GuideCanvas.resultCount && i != this.nextScreen.rowLineNo[this.nextScreen.selectedIndex]; ++pos) {
                        if (GuideCanvas.cachedBytes[pos] != 10) continue;
                        ++i;
                    }
                }
                if (!headerRead) {
                    headerRead = true;
                    // header fields are '$'-terminated and stored with every byte shifted up by one
                    char[] fileLabel = new char[128];
                    int labelLen = 0;
                    while (pos < GuideCanvas.resultCount) {
                        if (GuideCanvas.cachedBytes[pos] == 36) {
                            ++pos;
                            break;
                        }
                        fileLabel[labelLen] = (char)(GuideCanvas.cachedBytes[pos] - 1);
                        ++labelLen;
                        ++pos;
                    }
                    this.nextScreen.itemName = new String(fileLabel, 0, labelLen);
                    char[] nameBuf = new char[64];
                    int nameLen = 0;
                    while (pos < GuideCanvas.resultCount) {
                        if (GuideCanvas.cachedBytes[pos] == 36) {
                            ++pos;
                            break;
                        }
                        nameBuf[nameLen] = (char)(GuideCanvas.cachedBytes[pos] - 1);
                        ++nameLen;
                        ++pos;
                    }
                    if (nameLen > 0) {
                        if (GuideCanvas.selectedIndex == 1) {
                            this.nextScreen.itemSubtitle = new String(nameBuf, 0, nameLen);
                        } else {
                            this.nextScreen.itemExtra = new String(nameBuf, 0, nameLen);
                        }
                    }
                    char[] verdictBuf = new char[64];
                    int verdictLen = 0;
                    while (pos < GuideCanvas.resultCount) {
                        if (GuideCanvas.cachedBytes[pos] == 36) {
                            ++pos;
                            break;
                        }
                        verdictBuf[verdictLen] = (char)(GuideCanvas.cachedBytes[pos] - 1);
                        ++verdictLen;
                        ++pos;
                    }
                    if (verdictLen > 0) {
                        if (verdictBuf[0] == 'H') {
                            this.nextScreen.verdict = "HALAL";
                        } else if (verdictBuf[0] == 'R') {
                            this.nextScreen.verdict = "HARAM";
                        } else if (verdictBuf[0] == 'D') {
                            this.nextScreen.verdict = "DEPENDS";
                        } else if (verdictBuf[0] == 'M') {
                            this.nextScreen.verdict = "MUSHBOOH";
                        }
                    }
                    wordStart = pos;
                }
                short ch = (short)(GuideCanvas.cachedBytes[pos] - 1);
                if (GuideCanvas.cachedBytes[pos] == 10) {
                    ch = 10;
                }
                if ((ch == 32 || ch == 10 || ch == 40 || ch == 41 || ch == 45 || ch == 44 || ch == 33 || ch == 59 || ch == 34 || ch == 58 || ch == 46) && curWidth <= maxPix) {
                    drawY = pos + 1;
                    wordLen = bufLen;
                }
                // line is full: wrap at the last break position
                if (curWidth >= maxPix && wordLen != 0) {
                    if (drawY < wordStart) {
                        wordStart = drawY;
                    }
                    // each entry packs the start offset above the low 10 bits holding the length
                    GuideCanvas.wordOffsets[++GuideCanvas.rowCount] = wordStart << 10 | drawY - wordStart;
                    if ((lines += this.app.fontHeight) >= this.canvasHeight - this.app.lineHeight) {
                        ++pageNo;
                        GuideCanvas.pageStartIndexes[pageNo] = (short)GuideCanvas.rowCount;
                        lines = 2 + this.app.fontHeight;
                    }
                    int i = 0;
                    curWidth = GuideCanvas.charWidths[' '];
                    for (int lineEnd = wordLen; lineEnd < bufLen; ++lineEnd) {
                        char c = wordBuf[lineEnd];
                        wordBuf[i] = wordBuf[lineEnd];
                        if (c >= '\u0000' && c <= '~') {
                            curWidth += GuideCanvas.charWidths[c];
                        }
                        ++i;
                    }
                    bufLen = i;
                    if (drawY < wordStart) {
                        drawY = wordStart;
                    }
                    if (bufLen == 0) {
                        wordStart = drawY;
                        curWidth = GuideCanvas.charWidths[' '];
                    } else if (bufLen == 1 && wordBuf[0] == '\n') {
                        bufLen = 0;
                        wordStart = drawY + 1;
                        curWidth = GuideCanvas.charWidths[' '];
                    } else {
                        wordStart = drawY;
                    }
                    if (ch == 32 || ch == 40 || ch == 41 || ch == 45 || ch == 44 || ch == 33 || ch == 59 || ch == 34 || ch == 58 || ch == 46) {
                        drawY = pos + 1;
                    }
                }
                if (GuideCanvas.cachedBytes[pos] == 10) {
                    if (GuideCanvas.cachedBytes[wordStart] == 10) {
                        ++wordStart;
                    } else if (GuideCanvas.cachedBytes[wordStart] == 33) {
                        ++wordStart;
                    }
                    if (bufLen > 1) {
                        if (pos < wordStart) {
                            wordStart = pos;
                        }
                        GuideCanvas.wordOffsets[++GuideCanvas.rowCount] = wordStart << 10 | pos - wordStart;
                    }
                    bufLen = 0;
                    curWidth = GuideCanvas.charWidths[' '];
                    lines += this.app.fontHeight;
                    if (lines >= this.canvasHeight - this.app.lineHeight) {
                        ++pageNo;
                        GuideCanvas.pageStartIndexes[pageNo] = (short)GuideCanvas.rowCount;
                        lines = 2 + this.app.fontHeight;
                    }
                } else if (GuideCanvas.cachedBytes[pos] == 10) {
                    bufLen = 0;
                    curWidth = GuideCanvas.charWidths[' '];
                }
                if (ch >= 0 && ch <= 126) {
                    wordBuf[bufLen++] = (char)ch;
                    curWidth += GuideCanvas.charWidths[ch];
                }
                if (ch == 10) break;
                ++pos;
            }
            GuideCanvas.pageStartIndexes[pageNo + 1] = (short)(GuideCanvas.rowCount + 1);
            if (++this.chapter <= GuideCanvas.defaultLevels[GuideCanvas.selectedIndex - 1]) {
                ++GuideCanvas.rowCount;
                this.loadChapter(this.chapter);
            } else {
                break;
            }
            ++npage;
        }
        if (GuideCanvas.defaultLevels[GuideCanvas.selectedIndex - 1] != 1) {
            this.loadChapter(1);
            this.dataStream.close();
        }
        GuideCanvas.pageCount = pageNo;
        this.nextScreen.pageCount = pageNo;
        GuideCanvas.pendingSearch = true;
        this.app.resizing = false;
        if (this.cancelled) {
            GuideCanvas.menuActive = true;
            GuideCanvas.pendingSearch = false;
            GuideCanvas.rowCount = 0;
            GuideCanvas.searchActive = false;
            GuideCanvas.cachedBytes = null;
        }
        if (this.cancelled || GuideCanvas.pendingSearch) {
            if (GuideCanvas.pendingSearch) {
                this.app.addCommand((Command)this.app.guide.indexCommand);
                if (this.app.menuOpen) {
                    this.app.removeCommand((Command)this.app.guide.browseCommand);
                    this.app.addCommand((Command)this.app.guide.backCommand);
                } else {
                    this.app.removeCommand((Command)this.app.guide.backCommand);
                    this.app.addCommand((Command)this.app.guide.browseCommand);
                }
            }
            this.app.repaint();
            this.display.setCurrent(this.nextScreen);
            this.nextScreen.repaint();
        }
    }
    catch (OutOfMemoryError e) {
        this.app.showAlert("Could not load chapter! Out of memory?", "Could not load chapter", 1);
        GuideCanvas.cachedBytes = null;
        GuideCanvas.cachedText = null;
        GuideCanvas.menuActive = true;
        this.app.firstRun = false;
        GuideCanvas.pendingSearch = false;
        GuideCanvas.rowCount = 0;
        GuideCanvas.searchActive = false;
        this.app.repaint();
        this.display.setCurrent(this.nextScreen);
    }
    catch (Exception e) {
        e.printStackTrace();
        GuideCanvas.cachedBytes = null;
        GuideCanvas.cachedText = null;
        GuideCanvas.menuActive = true;
        this.app.firstRun = false;
        GuideCanvas.pendingSearch = false;
        GuideCanvas.rowCount = 0;
        GuideCanvas.searchActive = false;
        this.app.repaint();
        this.display.setCurrent(this.nextScreen);
    }
}

public void cancel() {
    this.cancelled = true;
}

public void commandAction(Command command, Displayable screen) {
    if (command == this.cancelCommand) {
        this.cancel();
        GuideCanvas.cachedBytes = null;
        GuideCanvas.searchActive = false;
        GuideCanvas.pendingSearch = false;
        GuideCanvas.rowCount = 0;
        GuideCanvas.cachedBytes = null;
        GuideCanvas.cachedText = null;
        GuideCanvas.menuActive = true;
        this.app.repaint();
        this.display.setCurrent(this.nextScreen);
    }
}
}
