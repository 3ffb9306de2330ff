/*
 * Static text layer for the game screens, with three ways to draw. addText and queueDraw put
 * positioned strings on a queue that paintQueue draws once and then empties. setFormattedText and
 * setWrappedText wrap one text into a block that paintWrapped draws from scrollTop. layoutLines
 * wraps each GameState log item into lines plus one blank slot, and drawLines draws them with
 * markers and cursor places. Every draw is shifted by 15 + animSpeed and 10 + shakeAmount from the
 * owner. If a bitmap font throws, the string is drawn in white with the system font instead.
 * loadFonts must fill fonts before any paint.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class TextPanel {
    /**
     * Four rows of strings; in the draw queue, entry types 0 to 3 index a row, and type 4 points
     * into drawTexts instead.
     */
    public static final String[][] textTable;
	public static final TextFont[] fonts;
    /**
     * Each row holds x, y, anchor, font, entry type and entry index, in that order.
     */
    private static int[][] drawQueue;
    public static int drawCount;
    private static String[] drawTexts;
    private static int drawTextCount;
    private static String[] wrapLines;
    /**
     * Each row holds x, an unused 0, the anchor and the font index of one wrapped line.
     */
    private static int[][] wrapInfo;
    private static int wrapCount;
    public static String openMarker;
    public static String dotMarker;
    public static String starMarker;
    private static String ampMarker;
    public static char openChar;
    public static char closeChar;
    // maps each laid-out line slot to the index of the item it belongs to
    private byte[] slotItems = new byte[500];
    private CommandHandler owner;
    /**
     * All three are counted in lines; in list mode they count slots, where each item takes its
     * lines plus one blank slot.
     */
    int visibleLines, totalLines, scrollTop;
    boolean atTop, atBottom;
    /**
     * Starts at 11 and becomes the default font height in the constructor when
     * TextFont.usingDefaultFont is set.
     */
    static byte lineHeight;
    private static String lastText;
    private int currentLine, entryType, entryIndex, x, y, align, fontIndex; private String currentText;
    private String labelText;
    private String[][] placeholders;
    private String[] playerInfo;
    /**
     * MIDP Graphics anchors: 20 is TOP|LEFT, 17 is TOP|HCENTER and 24 is TOP|RIGHT; alignIndex 0
     * to 2 picks one of them.
     */
    private static int[] ALIGNMENTS;
    private int firstLineY, centerPadding;
	private String[][] lines;
	public int focusIndex;
	public int lastLine;
	private int itemIndex, slotInItem, lastSlot;
    public TextPanel(CommandHandler owner) {
        this.labelText = null;
        this.lines = null;
        this.focusIndex = -1;
        this.lastLine = -1;
        this.placeholders = null;
        this.playerInfo = null;
        this.owner = owner;
        if (TextFont.usingDefaultFont) {
            lineHeight = (byte)Font.getDefaultFont().getHeight();
        }

    }

    /**
     * A fontIndex below 0 gives stored font 0; any other index n is stored as n + 1, so fontIndex
     * 0 draws with fonts[1]. A null text queues nothing.
     */
    static void addText(int x, int y, int alignIndex, String text, int fontIndex) {
        int font = 0;
        if (fontIndex >= 0) {
            font = fontIndex + 1;
        }

        int align = ALIGNMENTS[alignIndex];
        if (text != null) {
            pushDraw(4, drawTextCount, x, y, align, font);
            if (drawTextCount >= drawTexts.length) {
                growArray((byte)1);
            }

            drawTexts[drawTextCount++] = text;
        }
    }

    /**
     * Queues entry of textTable row 0 (type 0) with font 0.
     */
    static void queueDraw(int x, int y, int alignIndex, int entry) {
        pushDraw(0, entry, x, y, ALIGNMENTS[alignIndex], 0);
    }

    /**
     * Draws every queued entry and then empties the queue and the text slots, so callers must
     * queue their text again for each frame.
     */
    final void paintQueue(Graphics graphics) {
        if (drawCount > 0) {
            for(int idx = 0; idx < drawCount; ++idx) {
                this.entryType = drawQueue[idx][4];
                this.entryIndex = drawQueue[idx][5];
                this.x = drawQueue[idx][0];
                this.y = drawQueue[idx][1];
                this.align = drawQueue[idx][2];
                this.fontIndex = drawQueue[idx][3];
                // Type 4 reads drawTexts, and any other type reads that row of textTable.
                this.currentText = this.entryType == 4 ? drawTexts[this.entryIndex] : textTable[this.entryType][this.entryIndex];
                this.x += 15 + this.owner.animSpeed;
                this.y += 10 + this.owner.shakeAmount;

                try {
                    fonts[this.fontIndex].drawText(graphics, this.currentText, this.x, this.y, this.align);
                } catch (Throwable ex) {
                    graphics.setColor(16777215);
                    graphics.drawString(this.currentText, this.x, this.y, this.align);
                }
            }

            if (drawCount > 0) {
                drawCount = 0;
                if (drawTextCount > 0) {
                    for(int idx = 0; idx < drawTextCount; ++idx) {
                        drawTexts[idx] = null;
                    }

                    drawTextCount = 0;
                }
            }
        }
    }

    /**
     * Takes entry of textTable row table and, for some entries of row 1, fills its placeholders
     * with live values before wrapping it through setWrappedText.
     */
    final void setFormattedText(int left, int top, int width, int height, int table, int entry, int alignIndex) {
        this.labelText = textTable[table][entry];
        this.placeholders = null;
        if (table == 1) {
            switch(entry) {
                case 0:
                    this.placeholders = new String[][]{{"[V]", GameUtil.displayVersion}};
                    this.labelText = this.labelText + TextFont.getSeparator(GameUtil.displayVersion);
                    break;
                case 28:
                case 30:
                case 41:
                    this.playerInfo = this.owner.getOptions();
                    if (this.playerInfo != null) {
                        this.placeholders = new String[][]{{"[N]", this.playerInfo[0]}, {"[T]", this.playerInfo[1]}, {"[P]", this.playerInfo[2]}};
                    }

                    this.playerInfo = null;
                    break;
                case 33:
                case 34:
                case 35:
                    this.placeholders = new String[][]{{"[R]", textTable[0][246 + this.owner.kind2] + ampMarker}, {"[H]", "" + GameUtil.maxRequestSize}};
                    break;
                case 40:
                    this.placeholders = new String[][]{{"[E]", "" + GameState.pageCount}};
                    break;
                case 59:
                    this.placeholders = new String[][]{{"[H]", "" + GameUtil.minRequestSize}};
                    break;
                case 62:
                    // Seconds left of a five-minute limit; for example frameStartTime 65000 gives
                    // (300000 - 65000) / 1000 = 235, shown as "03:55", and anything past the limit
                    // is clamped to "00:00".
                    int seconds = Math.max((int)(300000L - this.owner.frameStartTime) / 1000, 0);
                    String time = "" + (seconds / 60 < 10 ? "0" : "") + seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
                    this.placeholders = new String[][]{{"[T]", time}};
            }
        }

        // Placeholders are replaced in array order, each over the whole text.
        if (this.placeholders != null) {
            for(int idx = 0; idx < this.placeholders.length; ++idx) {
                this.labelText = GameUtil.replaceAll(this.labelText, this.placeholders[idx][0], this.placeholders[idx][1]);
            }
        }

        setWrappedText(left, top, width, height, this.labelText, alignIndex);
    }

    /**
     * Single-text mode: wraps text to width with font 0 and stores the lines for paintWrapped,
     * starting at the top of the scroll.
     */
    final void setWrappedText(int left, int top, int width, int height, String text, int alignIndex) {
        this.owner.singleTextMode = true;
        // lines is set only by list mode, which nulls the wrap buffers in resetWrap, so fresh
        // buffers must be made before wrapping again.
        if (this.lines != null) {
            this.lines = null;
            GameUtil.gcAndPause();
            clearWrap(true);
            this.totalLines = 0;
        }

        clearWrap(false);
        lastText = text;
        if (text == null) {
            return;
        }

        Vector wrapped;
        if ((wrapped = GameUtil.wrapText(width, lastText, fonts[0])) != null && wrapped.size() > 0) {
            int alignment = 17;
            // alignIndex 3 has no anchor of its own; it keeps centred anchor 17 and centres the
            // block vertically below.
            if (alignIndex < 3) {
                alignment = ALIGNMENTS[alignIndex];
            }

            // The anchor x moves to the middle or the right edge of the box; for example left 0
            // and width 200 centred gives x = 100.
            if (alignment == 17) {
                left += width >> 1;
            } else if (alignment == 24) {
                left += width;
            }

            int count;
            if ((count = wrapped.size()) > 0) {
                for(int index = 0; index < count; ++index) {
                    String line = (String)wrapped.elementAt(index);
                    if (wrapCount >= wrapLines.length) {
                        growArray((byte)2);
                    }

                    wrapInfo[wrapCount][0] = left;
                    wrapInfo[wrapCount][1] = 0;
                    wrapInfo[wrapCount][2] = alignment;
                    wrapInfo[wrapCount][3] = 0;
                    wrapLines[wrapCount] = line;
                    ++wrapCount;
                }

                this.totalLines = count;
                // Vertical centring for alignIndex 3: with 4 lines of 11 px in height 100, 44 <
                // 100, so the block starts (100 - 44) / 2 = 28 px lower.
                this.firstLineY = top + (alignIndex == 3 && this.totalLines * lineHeight < height ? (height - this.totalLines * lineHeight) / 2 : 0);
                // Integer division, so a partial line at the bottom is not counted as visible.
                this.visibleLines = height / lineHeight;
                this.scrollTop = 0;
            }
        }
    }

    /**
     * Draws the visible window of the wrapped block and updates atTop and atBottom from the
     * current scrollTop.
     */
    final void paintWrapped(Graphics graphics) {
        if (wrapCount > 0) {
            for(this.currentLine = this.scrollTop; this.currentLine < this.scrollTop + this.visibleLines && this.currentLine < this.totalLines; ++this.currentLine) {
                this.x = wrapInfo[this.currentLine][0];
                this.y = this.firstLineY + (this.currentLine - this.scrollTop) * lineHeight;
                this.align = wrapInfo[this.currentLine][2];
                this.fontIndex = wrapInfo[this.currentLine][3];
                this.currentText = wrapLines[this.currentLine];
                this.x += 15 + this.owner.animSpeed;
                this.y += 10 + this.owner.shakeAmount;

                try {
                    fonts[this.fontIndex].drawText(graphics, this.currentText, this.x, this.y, this.align);
                } catch (Throwable ex) {
                    graphics.setColor(16777215);
                    graphics.drawString(this.currentText, this.x, this.y, this.align);
                }
            }

            this.atTop = this.scrollTop == 0;
            this.atBottom = this.scrollTop + this.visibleLines >= this.totalLines;
        }
    }

    /**
     * Reads length bytes from offset, one char per byte, and queues them as free text with
     * fonts[0].
     */
    final void setTextFromBytes(int x, int y, int alignIndex, byte[] data, int offset, int length, int reserved) {
        addText(x, y, alignIndex, bytesToString(data, offset, length), -1);
    }

    // Puts '&'-separated text into the wrapped block of the panel instance, under the title and the
    // items of the screen it is shown on. The
    // next screen change keeps it (a screen that shows no text of its own clears the old one).
    static void show(String text, int alignIndex) {
        // Starts the text one line below the title and the screen's items, plus 8 px; for example
        // 3 items and 12 px lines give top = 4 * 12 + 8 = 56.
        int top = (GameState.game.itemCount(GameState.game.base) + 1) * fonts[0].getLineHeight() + 8;
        // The panel draws its lines 15 px in (paintWrapped): a line takes the width less both margins.
        GameState.unitController.setWrappedText(0, top, GameState.game.getWidth() - 30, GameState.game.getHeight() - top, text, alignIndex);
        GameState.game.textShown = true;
    }

    /**
     * Width of the first len bytes in font 0, less 2 px.
     */
    static int measureText(byte[] bytes, int len) {
        return fonts[0].measureWidth(bytesToString(bytes, 0, len)) - 2;
    }

    /**
     * Drops the first n list items and moves the rest down by n; if n reaches the item count,
     * everything is cleared through resetWrap.
     */
    final void trimLines(int n) {
		
        if (n >= wrapCount) {
            resetWrap();
            return;
        }

        if (n > 0) {
            wrapCount -= n;
            // Removed items past the new count are not reached by the shift below.
            for(int i = wrapCount; i < n; ++i) {
                this.totalLines -= this.lines[i].length + 1;
            }

            for(int i = 0; i < wrapCount; ++i) {
                if (i < n) {
                    this.totalLines -= this.lines[i].length + 1;
                }

                this.lines[i] = this.lines[i + n];
            }
        }

    }

    /**
     * Enters list mode: frees the single-text buffers and sizes lines and slotItems for the
     * largest log GameState allows.
     */
    private void resetWrap() {
        wrapLines = null;
        wrapInfo = null;
        wrapCount = 0;
        GameUtil.gcAndPause();
        this.lines = new String[GameState.maxLogLines][];
        // Each item takes its lines plus one slot: at most one per text byte and two more.
        this.slotItems = new byte[GameState.logBytes.length + 2 * GameState.maxLogLines];
        this.totalLines = 0;
    }

    /**
     * List mode. It wraps items startIndex to mapWidth-1, each being the soundData slice from
     * frameDelays[item] to frameDelays[item+1], so frameDelays needs mapWidth+1 entries. Each item
     * takes its line count plus one slot, and each slot is recorded in slotItems.
     */
    final void layoutLines(int top, int width, int height, int startIndex) {
		
		try {
		
        this.owner.singleTextMode = false;
        if (this.lines == null) {
            resetWrap();
        }

        // Nothing to add when startIndex is past the last log item; the totals stay as they were.
        if (startIndex >= GameState.logCount) {
            return;
        }

        boolean fromStart;
        // A start of 0 rebuilds from scratch, and a later start appends after the slots already
        // counted.
        if (fromStart = startIndex == 0) {
            this.totalLines = 0;
        }

        int slot = this.totalLines;

        for(int item = startIndex; item < GameState.logCount; ++item) {
            String message = bytesToString(GameState.logBytes, GameState.logStarts[item], GameState.logStarts[item + 1] - GameState.logStarts[item]);
            this.lines[item] = GameUtil.vectorToArray(GameUtil.wrapText(width, message, fonts[0]));
            this.totalLines += this.lines[item].length + 1;

            for(int k = 0; k < this.lines[item].length + 1; ++k) {
                // Slot numbers keep running across items, so a slot number leads straight to its
                // item.
                this.slotItems[slot] = (byte)item;
                ++slot;
            }
        }

        wrapCount = GameState.logCount;
        this.visibleLines = height / lineHeight;
        // Scrolls so the last slot is at the bottom; for example 30 slots with 8 visible gives
        // scrollTop 22.
        if (fromStart || this.owner.autoScroll) {
            this.scrollTop = Math.max(this.totalLines - this.visibleLines, 0);
        }

        // When the content is shorter than the view, it is pushed down by the lines left over; for
        // example 8 visible, 5 slots and 11 px lines give 33 px.
        this.centerPadding = this.visibleLines > this.totalLines ? (this.visibleLines - this.totalLines) * lineHeight : 0;
        this.firstLineY = top + this.centerPadding;
		
		} catch (Throwable t) {
			t.printStackTrace();
			this.owner.showStatusText("BICH " + t);
			GameUtil.sleep(5000L);
		}
    }

    /**
     * Draws the list from scrollTop, placing the cursor row marker and per-item level markers, and
     * updates focusIndex, lastLine, atTop and atBottom; a null graphics only recomputes these
     * values.
     */
    final void drawLines(Graphics graphics, int left) {
		
		try {
		
        if (wrapCount > 0) {
            // Clamps scrollTop into 0 to totalLines - visibleLines, and to 0 when everything fits.
            if (scrollTop >= 0 && visibleLines < totalLines) {
                if (scrollTop + visibleLines > totalLines) {
                    scrollTop = totalLines - visibleLines;
                }
            } else {
                scrollTop = 0;
            }

            // -1 means the cursor row was not among the drawn items.
            GameState.flashTimer = -1;
            this.itemIndex = -1;
            this.lastSlot = -1;

            // Finds the item holding slot scrollTop, with lastSlot as that item's last slot. If
            // items of 2 and 3 lines take slots 0-2 and 3-6, scrollTop 4 stops at item 1 with
            // lastSlot 6, and slotInItem = 4-(6-4)-1 = 1.
            do {
                this.lastSlot += this.lines[++this.itemIndex].length + 1;
            } while(this.itemIndex < wrapCount && this.lastSlot < this.scrollTop);

            this.slotInItem = this.lines[this.itemIndex].length + 1 - (this.lastSlot - this.scrollTop) - 1;
            // focusIndex is the first item whose first slot is at or below the top of the view.
            this.focusIndex = this.slotInItem == 0 ? this.itemIndex : this.itemIndex + 1;
            this.currentLine = this.scrollTop;

            while(this.currentLine < this.scrollTop + this.visibleLines && this.currentLine < this.totalLines) {
                // slotInItem 0 is an item's first slot, where its marker or cursor is placed.
                if (this.slotInItem == 0) {
                    if (this.itemIndex == GameState.cursorRow) {
                        // The cursor row's position in the view, and the index of its last text
                        // line.
                        GameState.flashTimer = this.currentLine - this.scrollTop;
                        GameState.flashColor = this.lines[this.itemIndex].length - 1;
                        if (!this.owner.autoScroll && GameState.flashTimer >= 0) {
                            this.owner.placeCursor(GameState.viewOffset + GameState.flashColor, GameState.cursorX, GameState.cursorCol + this.centerPadding + GameState.flashTimer * lineHeight);
                        }
                    }

                    if (graphics != null) {
                        if (GameState.levels[this.itemIndex] == 2) {
                            // Items of level 2 get the star marker drawn with fonts[1]; all other
                            // levels get placeCursor, offset by their level.
                            fonts[1].drawText(graphics, starMarker, GameState.selectedRow + (15 + this.owner.animSpeed), GameState.selectedCol + (15 + this.owner.animSpeed) + this.centerPadding + (this.currentLine - this.scrollTop - 1) * lineHeight, 17);
                        } else {
                            this.owner.placeCursor(GameState.hoverRow + GameState.levels[this.itemIndex], GameState.selectedRow, GameState.selectedCol + this.centerPadding + (this.currentLine - this.scrollTop - 1) * lineHeight);
                        }
                    }
                }

                // Draws the item's remaining slots while they fit in the view; the slot equal to
                // the line count is the blank slot after the text.
                while(this.slotInItem <= this.lines[this.itemIndex].length && this.currentLine < this.scrollTop + this.visibleLines && this.currentLine < this.totalLines) {
                    this.x = left;
                    this.y = this.firstLineY + (this.currentLine - this.scrollTop) * lineHeight;
                    this.x += 15 + this.owner.animSpeed;
                    this.y += 10 + this.owner.shakeAmount;
                    if (graphics != null) {
                        if (this.slotInItem < this.lines[this.itemIndex].length) {
                            fonts[0].drawText(graphics, this.lines[this.itemIndex][this.slotInItem], this.x, this.y, 20);
                        } else {
                            this.owner.placeCursor(GameState.maxScroll, GameState.viewHeight, GameState.scrollStep + this.centerPadding + (this.currentLine - this.scrollTop) * lineHeight);
                        }
                    }

                    if (this.slotInItem == this.lines[this.itemIndex].length - 1) {
                        // lastLine ends as the last item whose final text line was reached.
                        this.lastLine = this.itemIndex;
                    }

                    ++this.slotInItem;
                    ++this.currentLine;
                }

                ++this.itemIndex;
                this.slotInItem = 0;
            }

            this.atTop = this.scrollTop == 0;
            this.atBottom = this.scrollTop + this.visibleLines >= this.totalLines;
        }
		
		} catch (Throwable t) {
			t.printStackTrace();
		}
    }

    /**
     * Indexes past the end of row 2 are ignored.
     */
    public static void setTextEntry(int index, String text) {
        if (index >= textTable[2].length) {
            return;
        }

        textTable[2][index] = text;
    }

    private static final void pushDraw(int type, int entry, int x, int y, int align, int font) {
        if (drawCount >= drawQueue.length) {
            growArray((byte)0);
        }

        drawQueue[drawCount][4] = type;
        drawQueue[drawCount][5] = entry;
        drawQueue[drawCount][0] = x;
        drawQueue[drawCount][1] = y;
        drawQueue[drawCount][2] = align;
        drawQueue[drawCount][3] = font;
        ++drawCount;
    }

    /**
     * topX, setTopX and peekText act on the last queued entry; with an empty queue they give 0, do
     * nothing and give null.
     */
    public static final int topX() {
        return drawCount <= 0 ? 0 : drawQueue[drawCount - 1][0];
    }

    public static final void setTopX(int value) {
        if (drawCount > 0) {
            drawQueue[drawCount - 1][0] = value;
        }

    }

    public static final String peekText() {
        return drawCount <= 0 ? null : (drawQueue[drawCount - 1][4] == 4 ? drawTexts[drawQueue[drawCount - 1][5]] : textTable[drawQueue[drawCount - 1][4]][drawQueue[drawCount - 1][5]]);
    }

    /**
     * true allocates new 120-line buffers; false clears only the strings in use and keeps the
     * arrays.
     */
    public static final void clearWrap(boolean reallocate) {
        if (reallocate) {
            wrapLines = new String[120];
            wrapInfo = new int[120][4];
        } else if (wrapCount > 0) {
            for(int idx = 0; idx < wrapCount; ++idx) {
                wrapLines[idx] = null;
            }
        }

        wrapCount = 0;
    }

    public static String bytesToString(byte[] data, int offset, int length) {
        // A null or empty array, or a length of 0 or less, gives "".
        if (data != null && data.length > 0 && length > 0) {
            String result = "";

            for(int idx = offset; idx < offset + length; ++idx) {
                try {
                    // Each byte becomes the char with code 0 to 255, so bytes are read as Latin-1;
                    // indexes out of range are skipped by the catch.
                    result = result + (char)(data[idx] & 255);
                } catch (Exception e) {
                }
            }

            return result;
        } else {
            return "";
        }
    }

    /**
     * Grows one buffer by 10 slots: 0 is the draw queue, 1 the free texts, 2 both wrap arrays;
     * other values do nothing.
     */
    private static void growArray(byte which) {
        switch(which) {
            case 0:
                int[][] grownQueue = new int[drawQueue.length + 10][];
                System.arraycopy(drawQueue, 0, grownQueue, 0, drawQueue.length);
                drawQueue = grownQueue;

                // The copy gives only the old rows, so the 10 new rows of the queue need arrays of
                // their own before pushDraw writes into them.
                for(int idx = 0; idx < 10; ++idx) {
                    drawQueue[drawQueue.length - 1 - idx] = new int[6];
                }

                return;
            case 1:
                String[] grownTexts = new String[drawTexts.length + 10];
                System.arraycopy(drawTexts, 0, grownTexts, 0, drawTexts.length);
                drawTexts = grownTexts;
                return;
            case 2:
                String[] grownLines = new String[wrapLines.length + 10];
                System.arraycopy(wrapLines, 0, grownLines, 0, wrapLines.length);
                wrapLines = grownLines;
                int[][] grownInfo = new int[wrapInfo.length + 10][];
                System.arraycopy(wrapInfo, 0, grownInfo, 0, wrapInfo.length);
                wrapInfo = grownInfo;

                for(int idx = 0; idx < 10; ++idx) {
                    wrapInfo[wrapInfo.length - 1 - idx] = new int[4];
                }

                return;
            default:
        }
    }

    /**
     * Loads fonts[i] from resource "/f" + i, then sets vertical offsets from the line height of
     * font 0; for example a height above 20 moves system fonts up 7 px and bitmap fonts 0 and 1 up
     * 2 px.
     */
    public static final void loadFonts() {
        int largeOffset;
        int smallOffset;
        for(largeOffset = 0; largeOffset < fonts.length; ++largeOffset) {
            fonts[largeOffset] = TextFont.loadFont("/f" + largeOffset, 0, false);
        }

        if (fonts[0].getLineHeight() > 20) {
            largeOffset = 7;
            smallOffset = 2;
        } else if (fonts[0].getLineHeight() > 16) {
            largeOffset = 7;
            smallOffset = 1;
        } else {
            largeOffset = 5;
            smallOffset = 3;
        }

        for(int idx = 0; idx < fonts.length; ++idx) {
            // Fonts 2 and 3 are always moved down 1 px, whether or not they are system fonts.
            if (idx == 2 || idx == 3) {
                fonts[idx].yOffset = 1;
            } else if (fonts[idx].useSystemFont) {
                fonts[idx].yOffset = -largeOffset;
            } else if (idx == 0 || idx == 1) {
                fonts[idx].yOffset = -smallOffset;
            }
        }

        if (TextFont.usingDefaultFont) {
            fonts[0].textColor = 12845055;
            fonts[1].textColor = 16766251;
            fonts[2].textColor = 51677;
            fonts[3].textColor = 16766251;
        }

    }

    public static final void setFooterText(String text, int index) {
        // Always writes the last entry of row 1.
        textTable[1][textTable[1].length - 1] = text;
    }

    public static final String textAt(int index) {
        return textTable[0][index];
    }

    public static final String labelAt(int index) {
        return textTable[1][index];
    }

    public static final String fontAt(int index) {
        return textTable[3][index];
    }

    /**
     * Looks up propertyName in the app descriptor, then in system properties, then in a bundled
     * resource. When the value is found, it returns the seed unchanged. When the value is not
     * found or any exception occurs, it returns the negated seed and also stores it in results
     * under headerKey.
     */
    static int verifyLicense(MIDlet midlet, Hashtable results, String propertyName, int headerEnd) {
		
        int expectedSum = PlayerUnit.getSeed();

        String headerKey = new String(PlayerUnit.headerKeyG);

        boolean inner = false;
        try {
            String nokia = midlet.getAppProperty(headerKey);
            String propertyValue;
            if ((propertyValue = midlet.getAppProperty(propertyName)) == null) {
                propertyValue = System.getProperty(propertyName);
            }

            if (propertyValue == null) {
				
				// fall back to a bundled resource with "key: value" lines
				InputStream assets = GameUtil.getResourceStream(new String(PlayerUnit.headerKeyJ));
                DataInputStream reader = new DataInputStream(assets);

                try {
                    while(true) {
                        String readLine = GameUtil.readLine(reader, false);
                        if (readLine == null) {
                            break;
                        }
						
                        String key;
						int colonIdx = readLine.indexOf(58);
						
						if (colonIdx < 0) {
							continue;
						}
						
						key = readLine.substring(0, colonIdx);
						
                        if (key.equals(propertyName)) {
                            // colonIdx + 2 skips the colon and the one space after it.
                            propertyValue = readLine.substring(colonIdx + 2, readLine.length());
                            break;
                        }
                    }
                } catch (EOFException e) {
                }

                reader.close();
				
            }

            if (propertyValue == null) {
                expectedSum = -expectedSum;
                results.put(headerKey, new StringBuffer().append("").append(expectedSum).toString());
                return expectedSum;
            } else if (propertyValue != null) {
                return expectedSum;
            } else {
				
                byte[] headerDecoded = GameUtil.hexToBytes(propertyValue, headerEnd, inner);
                
                int headerDecodedValue = headerDecoded[0] << 24 | (headerDecoded[1] & 255) << 16 | (headerDecoded[2] & 255) << 8 | headerDecoded[3] & 255;

                int headerValue = nokia == null ? -1 : Integer.parseInt(nokia);

                String prop = new String();
                if (Math.abs(headerValue - headerDecodedValue) < 3 && Math.abs((headerValue >> 2) - (headerDecodedValue >> 2)) < 2) {
                    expectedSum = -PlayerUnit.getSeed();
                    results.put(headerKey, new StringBuffer().append("").append(expectedSum).toString());
                }

                headerKey = new String(PlayerUnit.headerKeyI);

                String codeValue;
                if ((codeValue = midlet.getAppProperty(headerKey)).equals(prop)) {
                    results.put(headerKey, prop);
                } else {
                    headerKey = "";

                    for(int i = codeValue.length() - 1; i >= 0; --i) {
                        headerKey = headerKey + codeValue.charAt(i);
                    }

                    if (codeValue.equals(headerKey)) {
                        expectedSum -= expectedSum - 35335 - (Integer.parseInt(codeValue) >> 8);
                        results.put(headerKey, new StringBuffer().append("").append(expectedSum).toString());
                    }
                }

                return expectedSum;
            }
        } catch (Exception e) {
            int expectedSum2 = -expectedSum;
            results.put(headerKey, new StringBuffer().append("").append(expectedSum2).toString());
            return expectedSum2;
        }
    }

    static {
        textTable = new String[4][];
        fonts = new TextFont[4];
        // Starting sizes; pushDraw, addText and setWrappedText grow them 10 at a time through
        // growArray.
        drawQueue = new int[120][6];
        drawCount = 0;
        drawTexts = new String[60];
        drawTextCount = 0;
        wrapLines = new String[120];
        wrapInfo = new int[120][4];
        wrapCount = 0;
        openMarker = "<";
        dotMarker = ".";
        starMarker = "*";
        ampMarker = "&";
        openChar = 'º';
        closeChar = '»';
        
        lineHeight = 11;
        lastText = null;
        ALIGNMENTS = new int[]{20, 17, 24};
        byte[] bytes = new byte[]{-128, -127, -126, -125, -124, -123, -122, -121, -120, -112, -111, -110, -70, -69};
    }
}
