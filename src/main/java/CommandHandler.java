import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class CommandHandler implements CommandListener {
    protected final String[] labels = {null, null, null};
    public boolean active2 = true;
    private boolean active = false;
    private static Object cachedFont = null;
    int initialized;
    String label;
    boolean active3;
    private boolean ready;
    byte mode = 0;
    private byte state = 0;
    int loadPhase;
    private int token;
    protected int volume = 0;
    protected String[] items = null;
    long frameTime = 0L;
    private int pendingClass;
    String name;
    int seed;
    int loaded = 0;
    boolean changed;
    long lastMoveTime;
    long lastTime;
    private int connectTimeout;
    String extraData;
    protected boolean busy2 = false;
    private int delayB;
    private int delayC;
    boolean active4;
    boolean firstPass = true;
    int frame2;
    int groupIndex;
    int height;
    int index;
    private int tick;
    private int delta;
    private int posX;
    private int posY;
    private int offsetX;
    private int offsetY;
    private Bitfield bitfield = new Bitfield(0);
    int kind2;
    int count;
    private int mode2;
    int level2;
    int flags3;
    String text;
    protected boolean paused = false;
    boolean enabled;
    int columns;
    int rows;
    int depth;
    int cursorX;
    boolean ready2;
    int cursorY;
    byte hint;
    byte cursorCol;
    byte cursorRow;
    byte cursor;
    byte tileCode;
    short scrollX;
    short data2;
    byte margin;
    byte step;
    int focus;
    int cellCount;
    int rowSpan;
    int counter3;
    int savedPos;
    int xPos;
    int yPos;
    int position;
    int savedFocus;
    int savedW;
    int lastValue;
    private int savedLeft;
    private int savedTop;
    int pendingCode;
    int pendingFocus;
    int pendingW;
    int curCode;
    int curMode;
    int anchor;
    int frame;
    int counter;
    int extent;
    private int crossPos;
    private int bumpPos;
    int mapWidth;
    int itemTotal;
    int base;
    boolean needsRedraw;
    protected static byte kind = 0;
    short rowMin;
    short rowMax;
    boolean visible;
    private String resultText = null;
    boolean canScroll;
    long timer;
    boolean wantsRestart;
    byte stepType;
    private boolean inDialog;
    private boolean dialogOpen;
    private int digitLimit;
    boolean hasTarget;
    private boolean wasBusy;
    private int delay;
    boolean flagOne;
    private boolean pendingFlag;
    int level;
    boolean alternate;
    int inputType;
    int scratch;
    int lives;
    int slotB;
    int gold;
    int bonus;
    int rowIndex;
    int colIndex;
    int page;
    int lastIndex;
    int savedBase;
    private byte phaseType = 0;
    int cacheA;
    int cacheB;
    boolean dirty;
    int sideA;
    int sideB;
    int sideC;
    int sideD;
    int actionCode;
    byte flags2;
    byte nameLen;
    byte dataLen;
    int aiMode;
    byte rowLen;
    byte tagLen;
    int itemCode;
    int slotIndex;
    int levelCount;
    int lastPos;
    int spawnX;
    int spawnY;
    int argA;
    int argB;
    int argC;
    int argD;
    int argE;
    boolean muted;
    byte hpValue;
    byte atkValue;
    byte defValue;
    byte speedValue;
    int lastCommand;
    byte[] data;
    int sizeHint;
    private int defaultName;
    private int defaultRate;
    private int defaultLevel;
    private int defaultAmount;
    private int baseOffset;
    int savedCount;
    private int fightCount;
    byte minDigit;
    int ammo;
    int rate;
    int score;
    int combo;
    byte codeLength;
    byte maxValue;
    int offset;
    int opArg;
    boolean busy3;
    String owner;
    int tableCount;
    byte jumpState;
    byte minByte = -16;
    protected static int totalCount;
    int entryIndex;
    int extraCount;
    int prevExtra;
    int bandA;
    int checksum;
    int bandB;
    int bandC;
    private boolean lockedFlag;
    private int pendingBytes;
    private int keyIndex;
    private int keyPos;
    private int accum;
    private int accumShift;
    protected boolean clipped = false;
    long id;
    byte[][][] table = new byte[2][2][2];
    short[] defaults = {19,20,21,0,0,124,166,0,0,0,109};
    byte dirX;
    byte dirY;
    byte dirZ;
    short widthMin;
    short heightMin;
    short boxW;
    short flags;
    byte typeA;
    byte typeB;
    byte typeC;
    byte typeD;
    boolean wasLoaded;
    short mask;
    byte typeE;
    int innerX;
    boolean hovered;
    int colA;
    int colB;
    int colC;
    int colD;
    protected Image icon;
    Image iconAlt;
    int rowA;
    Image iconBig;
    int rowB;
    int rowC;
    boolean locked;
    protected int pageOffset = 0;
    protected String tagOne = null;
    protected int slotD = 0;
    protected int slotC = 0;
    protected String tagTwo = null;
    int innerY;
    byte typeF;
    long timeA;
    long timeB;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    protected boolean suspended = false;
    protected int sentinel = -1000;
    protected byte typeG = 0;
    protected boolean canPrev = false;
    int gapA;
    int gapB;
    protected boolean canSelect = true;
    private boolean waiting = false;
    private boolean answerFlag = false;
    /**
     * Handles OK/Cancel from the shared text box: copies the typed text into Main.textBuf after
     * Main.textLen, then records the answer and clears waiting so a blocked caller can resume.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == Main.okCommand || command == Main.cancelCommand) {
            String string = Main.textBox.getString();
            // OK with an empty string in modes 9 and 10 is ignored entirely, so the text box stays
            // open and waiting stays true.
            if (command == Main.okCommand && (base == 9 || base == 10) && (string == null || string.length() <= 0)) return;
            if (base == 16 || Main.game.battleActive) {
                // In mode 16 or during battle the text is filtered first; when active2 is false
                // and filtering changed it, the box is refilled with the filtered text and nothing
                // is copied, letting the user see and confirm it.
                String filtered = filterText(string, (byte) 2);
                if (!active2 && !filtered.equals(string)) { Main.textBox.setString(filtered); return; }
                string = filtered;
            }
            int i;
            // Copies at most the free space left in the buffer; in battle the cap is 25 bytes
            // total, e.g. with textLen 20 only 5 characters fit. Characters past the limit are
            // dropped silently.
            for (i = 0; i < string.length() && i < (Main.game.battleActive ? 25 : Main.textBuf.length) - Main.textLen; i++) {
                int code;
                // Backslash, braces, bar and 144..146 are replaced by 'A' (65), so none of them
                // can reach the byte buffer.
                if (((code = string.charAt(i) & 0xffff) == 92) || string.charAt(i) == '{' || string.charAt(i) == '|' || string.charAt(i) == '}' || string.charAt(i) == 144 || string.charAt(i) == 145 || string.charAt(i) == 146) code = 65;
                else if (string.charAt(i) > 127) {
                    // Cyrillic letters go to the single-byte range 192..255, anything else becomes 'A'
                    if (string.charAt(i) >= 1040 && string.charAt(i) < 1104) code -= (1040 - 192);
                    else code = 65;
                }
                // The cast keeps the low 8 bits, so the Cyrillic values 192..255 become negative
                // bytes; readers must mask with 0xff.
                Main.textBuf[i + Main.textLen] = (byte)code;
            }
            // Selection collapses to the end of the inserted text, i.e. a caret after the last
            // copied character.
            Main.selStart = Main.selEnd = Main.textLen + i;
            // Input is validated only on OK in modes 9/10 and only for input types 0..2.
            if (!active2 && command == Main.okCommand && (base == 9 || base == 10) && (inputType == 0 || inputType == 1 || inputType == 2)) checkInput();
        }
        if (base == 16 || Main.game.battleActive) {
            // clipped is set only when active2 is false; lastKeyAction 16 is set either way.
            if (command == Main.okCommand) { if (!active2) clipped = true; Main.game.lastKeyAction = 16; }
            else if (command == Main.cancelCommand && !active2 && Main.game.battleActive) Main.menuOpen = false;
        }
        // Must run last: answerFlag and waiting are what a waiting loop polls, so they change only
        // after the buffer and selection are final.
        if (command == Main.okCommand || command == Main.cancelCommand) { answerFlag = command == Main.okCommand; waiting = false; }
    }

    /**
     * Moves the menu from the current screen (base) to the screen chosen by soft key q. bOK is
     * true on a forward/confirm step and false on back. Returns false only when handleSoftKey
     * reports -10000, in which case nothing is changed; otherwise the target r may be redirected
     * by the rules below before it becomes the new base.
     */
    final boolean  applyAction(int q, boolean bOK) {
        int r;
        if ((r = handleSoftKey(q)) == -10000)
            return false;
        // These three values are reloaded from fixed script offsets 32..34 on every accepted
        // action.
        Main.game.idleTicks = Main.game.scriptBytes[32];
        Main.game.mapScroll = Main.game.scriptBytes[33];
        Main.game.animationStep = Main.game.scriptBytes[34];
        if (base == 29 && bOK) {
            // Remembers the screen-29 cursor so the back branch near the end can restore it.
            savedLeft = focus;
            savedTop = savedPos;
        }
        if ((r == 94 || r == 96) && bOK) {
            counter = base;
            extent = focus;
            // Example: focus 8 on a screen other than 111 gives crossPos 2; on 111 it gives 3.
            crossPos = focus - 5 - (base != 111 ? 1 : 0);
        }
        if (base == 94 && bOK) {
            bumpPos = focus;
            if (crossPos == 3)
                r = 14;
        }
        if (r == 118 && Main.game.battleActive)
            r = 119;
        // While a scheduled event is still pending, every target except the listed ones is
        // redirected to screen 86.
        if (Main.game.scheduledEventTime >= Main.game.currentTime && r != 1 && r != 15 && r != 0 && r != 16 && r != 17 && r != 18 && r != 13 && r != 21)
            r = 86;
        if (r == 44 && (hasTarget || flagOne))
            r = 112;
        if (r == 102 && flagOne)
            r = 115;
        if (r == 102 && alternate)
            r = 120;
        // The timer is cleared on leaving these screens and restarted further down if the new base
        // is one of them; both lists must match.
        if (base == 31 || base == 55 || base == 56 || base == 39 || base == 40 || base == 42 || base == 92) {
            timer = -1L;
            changed = false;
        }
        // Focus values 5, 4 and 3 map to selections 10, 5 and 6; 0..2 are passed through
        // unchanged.
        if (base == 17 && focus <= 5 && bOK) onSelect(focus == 5 ? 10 : focus == 4 ? 5 : focus == 3 ? 6 : focus);
        if (r == 57 && bOK) {
            Main.wrapStart = 0;
            Main.hintIndex = 0;
        }
        // Target 16 resets the text buffer to the template and then, depending on the source
        // screen, pre-fills it with a name followed by ", " or ": " so typing continues after the
        // prefix.
        if (r == 16 && bOK) {
            if (Main.gameStage > 2 && Main.gameStage != 6 && (Main.gameStage != 10 && Main.gameStage != 5 || (mode2 & 8) == 0))
                onSelect(0);
            // This assigns the template array itself, not a copy, so later writes into textBuf
            // also change textTemplate.
            Main.textBuf = Main.textTemplate;
            lastMoveTime = 0L;
            Main.textLen = 0;
            Main.wrapStart = 0;
            Main.selStart = 0;
            Main.selEnd = 0;
            if (base != 18 && base != 43 && base != 111)
                firstPass = true;
            else if (base == 18 && focus == 0 && (Main.gameStage < 2 || Main.gameStage == 5 || Main.gameStage == 6)) {
                Main.currentTarget = 0;
                Main.textLen = 0;
                // Name length is the gap between two consecutive offsets, so nameOffsets needs one
                // entry past curIndex.
                Main.selEnd = Main.nameOffsets[Main.curSet][Main.curIndex + 1] - Main.nameOffsets[Main.curSet][Main.curIndex];
                for (int j = 0; j < Main.selEnd; j++)
                    Main.textBuf[j] = Main.nameBytes[Main.curSet][Main.nameOffsets[Main.curSet][Main.curIndex] + j];
                // Appends ", " (44, 32) after the name; selEnd then points just past the space.
                Main.textBuf[Main.selEnd++] = 44;
                Main.textBuf[Main.selEnd++] = 32;
                Main.selStart = Main.wrapStart = Main.selEnd;
                if (!active2) busy2 = true;
            } else {
                Main.currentTarget = base == 18 ? Main.valueIdx[Main.curSet][Main.curIndex] : Main.itemIds[lastIndex];
                Main.textLen = base == 18 ? Main.nameOffsets[Main.curSet][Main.curIndex + 1] - Main.nameOffsets[Main.curSet][Main.curIndex] : Main.itemStarts[lastIndex + 1] - Main.itemStarts[lastIndex];
                for (int j = 0; j < Main.textLen; j++)
                    Main.textBuf[j] = base == 18 ? Main.nameBytes[Main.curSet][Main.nameOffsets[Main.curSet][Main.curIndex] + j] : Main.itemNames[Main.itemStarts[lastIndex] + j];
                // Appends ": " (58, 32) after the name.
                Main.textBuf[Main.textLen++] = 58;
                Main.textBuf[Main.textLen++] = 32;
                int len = Main.textLen;
                Main.selEnd = len;
                Main.wrapStart = Main.selStart = len;
                // Screens 43 and 111 return straight to the screen saved in position when that was
                // 19, 46 or 106.
                if (base == 43 || base == 111) {
                    onSelect(2);
                    if (this.position == 19 || this.position == 46 || this.position == 106) {
                        base = this.position;
                        focus = savedFocus;
                        savedPos = savedW;
                    }
                }
                if (!active2) busy2 = true;
            }
            // Any base still at 18 or 19 here is collapsed to screen 17 with its cursor at the
            // top.
            if (base == 18 || base == 19) {
                base = 17;
                focus = 0;
                savedPos = 0;
            }
            active4 = (Main.gameStage != 2 || Main.currentTarget > 0) && Main.gameStage != 10;
        }
        if (base == 54) {
            setCounter(0);
            saveState();
        }
        // Without a positive checksum, 65 becomes 68 and 60 becomes 67.
        if ((r == 65 || r == 60) && checksum <= 0)
            r = (r == 65) ? 68 : 67;
        if (r == 65) {
            // classifyValue may return a negative value; only a non-negative result takes the
            // 114/69 path and is later added to actionCode.
            if (Main.ownerFlags[0] == 1 && (pendingClass = classifyValue(-1)) >= 0)
                r = 114;
            else if (Main.game.turnState != 0)
                r = 71;
        }
        if (r == 66) {
            if (Main.counts[focus] <= 0)
                r = 70;
            else if (Main.game.turnState != 0)
                r = 71;
            else if (Main.ownerFlags[0] == 1 && (pendingClass = classifyValue(focus)) >= 0)
                r = 69;
        }
        if (r == 7 || r == 0) {
            // text == "" compares references, not contents, so an empty string built at run time
            // is not caught here.
            if (text == null || text == "") {
                base = Settings.soundEnabled ? 7 : 0;
                r = 14;
            } else if ((Main.pendingMode == 0 || Main.altMode == 0) && !loadStrings()) {
                // active guards one attempt: the first load failure shows dialog 4 and returns; a
                // second failure goes to screen 8 instead.
                if (!active) {
                    active = true;
                    pushDialog(null, Texts.fontAt(4), 8, true, false, 0, false, true);
                    return true;
                }
                r = 8;
            }
            if (r != 8 && getCounter() == 0) {
                Resources.pendingOptions = null;
                Resources.optionsBackup = null;
                base = Settings.soundEnabled ? 7 : 0;
                r = 14;
            }
            // fontCount is set only when at least one glyph has a positive width; otherwise it
            // keeps its old value.
            for (int g = 0; g < Glyphs.glyphWidths.length; g++) {
                if (Glyphs.glyphWidths[g] > 0) {
                    Resources.fontCount = Glyphs.glyphWidths.length;
                    break;
                }
            }
        }
        if (r == 45 && phaseType != 2 && phaseType != 1) {
            base = 45;
            r = 14;
        }
        if ((r == 20 || r == 107) && phaseType != 1) {
            base = r;
            r = 14;
        }
        if (r == 30 && base == 18 && lastIndex < 0) {
            lastIndex = 0;
            r = 14;
        }
        if (base == 78 && r == 1) {
            Main.request.scene = 36;
            anchor = 1;
            curCode = 1;
            frame = 0;
            curMode = 0;
            refresh();
            Main.request.reset();
        }
        if (Resources.splash != null && kind2 <= 1) {
            if (r == 1 && !paused) {
                Dialogs.showImage(Main.game.midlet, Resources.splash, 519, ((Displayable) Main.game).getWidth(), ((Displayable) Main.game).getHeight());
                paused = true;
            } else if (r == 41 && Dialogs.showConfirm(null, Texts.fontAt(11), Texts.fontAt(12), false))
                Resources.pause(2000L);
        }
        if (r == 41)
            Main.introSeen = true;
        // 172800000 ms is 48 hours; abs() also catches a clock moved backwards.
        if (kind2 < 3 && !Main.isTrial && r == 1 && Main.introSeen && Math.abs(System.currentTimeMillis() - Main.startTime) > 172800000L)
            Main.showIntro = true;
        if (r == 11 && inputType == 2)
            r = 9;
        if (r == 14)
            applyCommandState();
        if ((r == 50 || r == 51) && base >= 0 && bOK) {
            pendingCode = base;
            pendingFocus = focus;
            pendingW = savedPos;
        }
        if (r == 50) {
            if (Resources.pendingOptions != null) {
                cursorY = kind2;
                setOptions(Resources.pendingOptions);
            } else
                r = 52;
        }
        // When the low three bits of count are all set, options screens 50/51 fall back to 52.
        if ((r == 50 || r == 51) && (count & 7) == 7)
            r = 52;
        if (r == 49 && (count == 3 || count == 1 || count == 0)) {
            if (!setOptions(Resources.pendingOptions)) {
                base = this.position;
                pushDialog(null, Texts.fontAt(2), base, false, true, 0, false, false);
                return true;
            }
            r = 35;
            cursorY = kind2;
        }
        // 0L > 1L is always false, so this redirect to 101 never happens.
        if (r == 35 && 0L > 1L && 300000L >= Main.game.frameStartTime)
            r = 101;
        if (r == 44 && base == 20 || r == 112 && base == 107) {
            prevExtra = extraCount;
            extraCount = 0;
        }
        if (r == 0 || r == 1) {
            Main.game.battleActive = false;
            changed = false;
            Main.game.speedMultiplier = 1;
        }
        if (Settings.soundEnabled && r == 7) {
            base = 0;
            focus = 0;
        }
        if (bOK) {
            // Screens marked in the bit table at offset 101 (one bit per screen, base >> 3 bytes
            // in) and screen 55 are not saved as a return point.
            if (base >= 13 && ((Main.game.scriptBytes[Main.game.scriptOffsets[101] + (base >> 3)] & (1 << (base & 7))) != 0 || base == 55)) {
                this.position = -1;
                savedW = 0;
            } else {
                this.position = base;
                savedFocus = focus;
                savedW = savedPos;
            }
            savedPos = 0;
            focus = 0;
            switch (r) {
                case 24:
                case 25:
                    focus = 1;
                    break;
                case 26:
                    focus = 4;
                    break;
                case 27:
                    focus = 2;
                    break;
            }
        } else {
            // Going back restores the saved cursor, or the default from table 100 when none is
            // saved (savedFocus < 0).
            focus = savedFocus >= 0 ? savedFocus : (int) Main.game.scriptBytes[Main.game.scriptOffsets[100] + base];
            savedPos = savedW;
            savedFocus = -1;
            this.position = -1;
            savedW = 0;
        }
        hint = (byte) 4;
        // From here on base holds the new screen; the following checks all act on the destination.
        base = r;
        if (base != 16 || bOK)
            needsRedraw = true;
        if (Main.game.scriptBytes[Main.game.scriptOffsets[98] + base] >= 0) {
            // Table value 127 maps to 213; other non-negative values are shifted by 19 except on
            // screen 3.
            actionCode = (Main.game.scriptBytes[Main.game.scriptOffsets[98] + base] == 127) ? 213 : Main.game.scriptBytes[Main.game.scriptOffsets[98] + base] + (base != 3 ? 19 : 0);
            dirty = true;
        }
        if (base == 90) {
            // The action code is read as an unsigned byte from table 163, indexed by defValue plus
            // the random index.
            actionCode = (Main.game.scriptBytes[Main.game.scriptOffsets[163] + defValue + Main.random.index] & 0xff);
            dirty = true;
        }
        if (base == 63 && Main.request.pending == -1)
            actionCode += 20;
        if (base == 69 || base == 114)
            actionCode += pendingClass;
        if (base == 28)
            buildSummary();
        if (base == 30)
            showItem(lastIndex);
        if (base == 72)
            showItem(-1);
        if (base == 45)
            showUnit(Main.selectedIdx);
        if (base == 32)
            showInfo(true);
        if (base == 85)
            showInfo(false);
        if (base == 17) {
            // The negative constants are bit-clearing masks, e.g. -1048577 is ~(1 << 20) and pairs
            // with 1048576 in the other branch.
            if (baseOffset <= 0)
                Main.flagsArr[0] &= -1048577;
            else
                Main.flagsArr[0] |= 1048576;
            if ((mode2 & 8) == 0) {
                // -805314561 is ~805314560, so these two lines set or clear the same group of
                // bits.
                Main.flagsArr[3] &= -805314561;
                Main.flagsArr[5] &= -513;
            } else {
                Main.flagsArr[3] |= 805314560;
                Main.flagsArr[5] |= 512;
            }
        }
        if (base == 0) {
            Main.flagsArr[5] &= -17;
            Main.flagsArr[0] &= -17;
        }
        if (base == 1) {
            if (baseOffset <= 0) {
                Main.flagsArr[0] |= 8192;
                Main.flagsArr[0] &= -16385;
            } else {
                Main.flagsArr[0] |= 16384;
                Main.flagsArr[0] &= -8193;
            }
            if (Main.levelStats[0] < 20)
                Main.flagsArr[5] |= 8;
            else
                Main.flagsArr[5] &= -9;
        }
        if (base == 18 || base == 43 || base == 111) {
            if ((mode2 & 8) == 0) {
                Main.flagsArr[0] &= -50331649;
                Main.flagsArr[2] &= -4097;
                Main.flagsArr[3] &= -524289;
            } else {
                Main.flagsArr[0] |= 50331648;
                Main.flagsArr[3] |= 524288;
            }
            if ((base == 43 || base == 111) && Main.slotCounts[lastIndex] != 0 || base == 18 && Main.targetCounts[Main.curIndex] != 0) {
                if ((mode2 & 8) != 0) {
                    Main.flagsArr[2] |= 4096;
                    Main.flagsArr[3] &= -524289;
                }
            } else
                Main.flagsArr[2] &= -4097;
            if (base == 43) {
                if (savedBase == 0)
                    Main.flagsArr[5] |= 1;
                else
                    Main.flagsArr[5] &= -2;
            }
            if (base == 18) {
                if (Main.gameStage == 2)
                    Main.flagsArr[5] |= 256;
                else
                    Main.flagsArr[5] &= -257;
            }
            if (stepType != 0) {
                Main.flagsArr[5] |= 524288;
                Main.flagsArr[5] &= -262145;
            } else {
                Main.flagsArr[5] |= 262144;
                Main.flagsArr[5] &= -524289;
            }
        }
        if (base == 44 || base == 112) {
            // Exactly one of three flag layouts is applied: key match, baseOffset equal to
            // savedBase, or the default.
            if (Main.keyCodes[Main.selectedIdx] == getCounter() && Main.keyReady) {
                Main.flagsArr[1] &= -134248449;
                Main.flagsArr[1] |= 98304;
            } else if (baseOffset == savedBase && Main.keyReady) {
                Main.flagsArr[1] &= -134342657;
                Main.flagsArr[1] |= 4096;
            } else {
                if (baseOffset <= 0) {
                    Main.flagsArr[1] &= -126977;
                    Main.flagsArr[1] |= 2048;
                } else
                    Main.flagsArr[1] &= -129025;
                Main.flagsArr[1] |= 134217728;
            }
        }
        if (base == 48) {
            Main.flagsArr[5] &= -1048577;
            Main.flagsArr[3] &= -16385;
            Main.flagsArr[5] &= -2097153;
            Main.flagsArr[5] &= -4194305;
            Main.flagsArr[5] &= -33;
            Main.flagsArr[3] &= -32769;
        }
        if (Settings.bonusPackState > 0 && base == 21)
            Main.flagsArr[2] &= -50331649;
        if (base == 82) {
            if ((mode2 & 8) == 0)
                Main.flagsArr[3] &= -4194305;
            else
                Main.flagsArr[3] |= 4194304;
        }
        if (base == 102) {
            if (fightCount > 0) {
                Main.flagsArr[4] |= 12288;
                Main.flagsArr[4] &= -2049;
                if (state == 0) {
                    Main.flagsArr[4] |= 512;
                    Main.flagsArr[4] &= -1048577;
                } else {
                    Main.flagsArr[4] |= 1048576;
                    Main.flagsArr[4] &= -513;
                }
            } else {
                Main.flagsArr[4] &= -1061377;
                Main.flagsArr[4] |= 2048;
            }
            Main.flagsArr[4] &= -4097;
        }
        if (base == 38)
            Main.flagsArr[5] |= 256;
        if (base == 1) {
            Main.needsReload = true;
            savedBase = 0;
            extraCount = 0;
            Main.wrapStart = 0;
            Main.lastSelected = 0;
            wantsRestart = false;
            stepType = (byte) 0;
            hasTarget = false;
            flagOne = false;
            alternate = false;
            visible = false;
        }
        if (base == 102) {
            hasTarget = true;
            extraCount = 0;
            savedBase = 0;
        }
        if (base == 115) {
            extraCount = 0;
            savedBase = 0;
        }
        // A separate check from the block above, but both run for screen 115.
        if (base == 115)
            flagOne = true;
        if (base == 16 && bOK)
            sendTurn();
        // Undoes the generic restore above, putting back the cursor remembered when screen 29 was
        // left.
        if (base == 29 && !bOK) {
            focus = savedLeft;
            savedPos = savedTop;
        }
        if (base == 31 || base == 55 || base == 56 || base == 39 || base == 40 || base == 42 || base == 92) {
            timer = Main.game.frameStartTime;
            changed = true;
        }
        // Any destination outside this list cancels the finishing state.
        if (Main.game.finishing && base != 39 && base != 40 && base != 14 && base != 41 && base != 42 && base != 92 && base != 15)
            Main.game.finishing = false;
        Main.game.lastKeyAction = -1;
        // With active2 false, these text-entry screens set busy2 so the caller opens the input
        // box.
        if (!active2 && (r == 9 || r == 10 || r == 11 || r == 57 || r == 58 || r == 116 || r == 121 || r == 122))
            busy2 = true;
        return true;
    }

}
