import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class CommandHandler implements CommandListener {
    private static Object fontProbe = null;
    String statusText;
    int seed;
    boolean requestPending;
    int selected;
    String text;
    int cursorX;
    int cursorY;
    byte hint;
    int focus;
    int scrollX;
    int savedPos;
    int scrollY;
    private int stepCount;
    int cellY;
    int cellW;
    int cellH;
    int curCode;
    int curMode;
    int anchor;
    int frame;
    int base;
    private int baseOffset;

    // Maps the current command and focus to the next request state.
    private void applyCommandState() {
        if (this.base == 11) {
            Globals.request.state = this.inputType == 0 ? 1 : 3;
        } else if (this.base == 9 && this.inputType == 2) {
            Globals.request.state = 3;
        } else if (this.base == 10) {
            Globals.request.state = 2;
        } else if (this.base == 0 && this.focus == 3) {
            Globals.request.state = 90;
        } else if (this.base == 88) {
            Globals.request.state = 91;
            this.inAlpha = false;
            this.inDigits = false;
        } else if (this.base == 7 || (this.base == 0 && this.focus == 0)) {
            // The "" test compares references, so an empty string built at runtime is not caught
            // here and leads to state 2.
            if (this.text == null || this.text == "") {
                Globals.request.state = 4;
            } else {
                Globals.request.state = 2;
            }
        } else if (this.base == 1) {
            // focus must be a valid index into menuTargets or this throws.
            Globals.request.state = Globals.menuTargets[this.focus];
            Globals.listMode = Globals.request.state == 44;
            Globals.editMode = Globals.request.state == 20;
            this.canUp = false;
            this.canDown = false;
            if (Globals.listMode) {
                // Entering list mode remembers the offset and restarts the list at its top.
                this.savedBase = this.baseOffset;
                Globals.listOffset = 0;
                this.phaseType = (byte) 0;
            }
            if (Globals.request.state == 114) {
                this.alternate = true;
            }
            if (this.focus == 7) {
                this.stepType = (byte) 1;
            }
        } else if (this.base == 28) {
            Globals.request.state = 11;
        } else if (this.base == 32) {
            Globals.request.state = 21;
        } else if (this.base == 29) {
            Globals.request.state = 20;
        } else if (this.base == 79) {
            Globals.request.state = 40;
        } else if (this.base == 33) {
            Globals.request.state = 14;
        } else if (this.base == 39 || this.base == 40 || this.base == 42) {
            Globals.request.state = 38;
        } else if (!(((this.base == 44 || this.base == 112) && this.focus == 0) || this.base == 45)) {
            if (!(this.base == 20 || this.base == 107 || this.base == 121)) {
                if (!(((this.base == 44 || this.base == 112) && (this.focus == 2 || this.focus == 7))
                        || this.base == 19 || this.base == 46 || this.base == 106 || this.base == 116)) {
                    if (this.base == 96) {
                        Globals.request.state = 63;
                    } else if (!((this.base != 18 || this.focus != 5) && ((this.base != 43 || this.focus != 5) && (this.base != 111 || this.focus != 4)))) {
                        Globals.request.state = 65;
                    } else if (!((this.base != 18 || this.focus != 3) && ((this.base != 43 || this.focus != 2) && ((this.base != 111 || this.focus != 2) && ((this.base != 44 || this.focus != 1) && (this.base != 112 || this.focus != 1)))))) {
                        Globals.request.state = 113;
                    } else if (!((this.base != 18 || this.focus != 4) && ((this.base != 43 || this.focus != 3) && (this.base != 111 || this.focus != 3)))) {
                        Globals.request.state = 51;
                    } else if (this.base == 43 && this.focus == 4) {
                        Globals.request.state = 52;
                    } else if (this.base == 118) {
                        Globals.request.state = 68;
                    } else if (this.base == 119) {
                        Globals.request.state = 69;
                    } else if (this.base == 18) {
                        Globals.request.state = 42;
                    } else if (this.base == 51) {
                        Globals.request.state = 80;
                    } else if (this.base == 55) {
                        Globals.request.state = 70;
                    } else if (this.base == 59) {
                        Globals.request.state = 47;
                    } else if (this.base == 47) {
                        // focus must be a valid index into listTargets.
                        Globals.request.state = Globals.listTargets[this.focus];
                        this.busy = false;
                    } else if (this.base == 61) {
                        Globals.request.state = 81;
                    } else if (this.base == 62) {
                        Globals.request.state = 82;
                    } else if (this.base == 73) {
                        Globals.request.state = 49;
                    } else if (this.base == 74) {
                        Globals.request.state = 48;
                    } else if (this.base == 75) {
                        Globals.request.state = 45;
                    } else if (this.base == 76) {
                        Globals.request.state = 46;
                    } else if (this.base == 77) {
                        Globals.request.state = 35;
                    } else if (this.base == 93) {
                        Globals.request.state = 50;
                    } else if (this.base == 95) {
                        Globals.request.state = 62;
                    } else if (this.base == 94) {
                        Globals.request.state = 67;
                    } else if (this.base == 99) {
                        Globals.request.state = 72;
                    } else if (this.base == 17) {
                        if (this.focus == 7) {
                            Globals.request.state = 41;
                            this.wantsRestart = true;
                            this.stepType = (byte) 0;
                            this.canUp = false;
                            this.canDown = false;
                        } else if (this.focus == 6) {
                            Globals.request.state = 41;
                            this.stepType = (byte) 2;
                            this.canUp = false;
                            this.canDown = false;
                            this.wantsRestart = false;
                        } else {
                            Globals.request.state = 91;
                            this.inDigits = true;
                            this.inAlpha = false;
                            // With focus below 8 this limit is under 35; for example focus 2 gives
                            // 35+2-8 = 29.
                            this.digitLimit = (35 + this.focus) - 8;
                        }
                    } else if (this.base == 102) {
                        // focus must be a valid index into optionTargets; focus 10 alone gets no
                        // delay.
                        Globals.request.state = Globals.optionTargets[this.focus];
                        this.delay = this.focus == 10 ? 0 : 1;
                        this.canUp = true;
                        Globals.editMode = false;
                        this.lastIndex = 0;
                    } else if (this.base == 103) {
                        Globals.request.state = 107;
                    } else if (this.base == 113) {
                        Globals.request.state = 111;
                    } else if (this.base == 104) {
                        Globals.request.state = 105;
                    } else if (this.base == 105) {
                        Globals.request.state = 106;
                    } else if (this.base == 109 || this.base == 110) {
                        Globals.request.state = 108;
                    } else if (this.base == 115) {
                        // Requires focus to index within modeTargets; the low two bits of focus-1
                        // give level 0..3, so focus 0 yields 3.
                        Globals.request.state = Globals.modeTargets[this.focus];
                        this.level = (this.focus - 1) & 3;
                        this.canDown = true;
                    } else if (this.base == 117) {
                        Globals.request.state = 17;
                    } else if (this.base == 13) {
                        Globals.request.state = 55;
                    } else {
                        // Never true here, since base 13 is handled by the branch above.
                        if (this.base == 13) {
                            Globals.request.state = 55;
                        } else if (this.base == 120) {
                            Globals.request.state = 41;
                        } else if ((this.base != 48 || (this.focus != 3 && this.focus != 4 && this.focus != 5)) && this.base != 123) {
                            if (this.base == 48 && this.focus == 6) {
                                Globals.request.state = 91;
                                this.inAlpha = true;
                                this.inDigits = false;
                            } else if (this.base == 48 && this.focus == 8) {
                                Globals.request.state = 84;
                            } else if (this.base == 48 || this.base == 53) {
                                Globals.request.state = 71;
                                if (this.base == 48) {
                                    this.cellW = 0;
                                    this.extraCount = 0;
                                }
                                this.busy = true;
                            }
                        } else {
                            Globals.request.state = 83;
                        }
                    }
                } else {
                    Globals.request.state = 41;
                    if (this.base != 106) {
                        this.canUp = false;
                        this.canDown = false;
                    }
                    if (this.base == 44 || this.base == 112) {
                        Globals.extendedMode = this.focus == 7;
                    }
                }
            } else {
                Globals.request.state = 43;
            }
        } else {
            Globals.request.state = 44;
        }
        // States 0..4 reset the anchor to 7 when sound is enabled and 0 otherwise, so these entry
        // screens restore the sound-dependent code.
        if (Globals.request.state <= 4) {
            this.anchor = ArtOfWarCanvas.soundEnabled ? 7 : 0;
            this.curCode = this.anchor;
        } else if (Globals.request.state == 11 || Globals.request.state == 21 || Globals.request.state == 47 || Globals.request.state == 48 || Globals.request.state == 46) {
            this.curCode = 1;
            this.anchor = 1;
        } else if (Globals.request.state == 107 || Globals.request.state == 111 || Globals.request.state == 105 || Globals.request.state == 106) {
            this.anchor = 102;
            this.curCode = this.anchor;
        } else if (Globals.request.state == 38) {
            this.anchor = 41;
            this.curCode = this.anchor;
        } else if (Globals.request.state == 45) {
            this.anchor = 44;
            this.curCode = this.anchor;
        } else if (Globals.request.state == 49) {
            this.anchor = 46;
            this.curCode = this.anchor;
        } else if (Globals.request.state == 68) {
            this.anchor = 18;
            this.curCode = this.anchor;
        } else if (Globals.request.state == 69) {
            this.anchor = 38;
            this.curCode = this.anchor;
        } else if (Globals.request.state == 14) {
            this.anchor = 1;
            this.curCode = 29;
        } else if (Globals.request.state == 71 && this.base == 53 || Globals.request.state == 72 || this.base == 123) {
            this.anchor = 48;
            this.curCode = this.anchor;
        } else if (Globals.request.state != 70) {
            this.anchor = this.base;
            this.curCode = this.anchor;
        }
        // These states reuse the cell position saved by handleSoftKey as anchor and frame; every
        // other state zeroes frame and curMode.
        if (Globals.request.state == 81 || Globals.request.state == 82 || Globals.request.state == 67 || Globals.request.state == 62 || Globals.request.state == 63) {
            this.anchor = this.cellY;
            this.curCode = this.anchor;
            this.frame = this.cellW;
            this.curMode = this.frame;
        } else {
            this.frame = 0;
            this.curMode = 0;
        }
        // The new state becomes current and any pending state is cleared before initState reseeds
        // and the request is sent.
        Globals.currentState = Globals.request.state;
        Globals.pendingState = -1;
        initState();
        Globals.request.update();
    }
    
    public boolean active2 = true;

    protected final boolean checkInput() {
        boolean dotsAllowed = false;
        // Dots are allowed only when base is 9; that also limits the name to 25 chars instead of
        // 50.
        if (validateBytes(Globals.inputBytes, 0, Globals.inputLength, this.base == 9)) {
            return true;
        }
        String mode = TextPanel.fontAt(9);
        // Input types 1 and 2 add a second line to the error message joined by "&&".
        if (this.inputType == 1 || this.inputType == 2) {
            mode = new StringBuffer().append(mode).append("&&").append(TextPanel.fontAt(10)).toString();
            dotsAllowed = true;
        }
        pushDialog(null, mode, this.base, dotsAllowed, true, 4, false, true);
        return false;
    }

    private final String filterText(String text, byte mode) {
        if (text == null) {
            text = "";
        }
        this.resultText = "";
        for (int i = 0; i < text.length(); i++) {
            boolean accept;
            if (mode == 0) {
                char ch = text.charAt(i);
                accept = isDigit(ch) || isUpper(ch) || isLower(ch) || ch == '.' || ch == '_';
            } else if (mode == 1) {
                char ch = text.charAt(i);
                accept = isDigit(ch) || isUpper(ch) || isLower(ch) || ch == '.' || ch == '_' || ch == '@' || ch == '#';
            } else if (mode == 2) {
                char ch = text.charAt(i);
                // Mode 2 keeps only characters in the 0..255 range.
                accept = ch == (ch & 255);
            } else {
                // Any other mode rejects everything and returns an empty string.
                accept = false;
            }
            if (accept) {
                // Builds the result on the resultText field, so the last filtered string stays
                // readable after the call.
                this.resultText = new StringBuffer().append(this.resultText).append(text.charAt(i)).toString();
            }
        }
        return this.resultText;
    }

    private String resultText = null;
    boolean wantsRestart;
    byte stepType;
    private boolean inDigits;
    private boolean inAlpha;
    private int digitLimit;
    private boolean canUp;
    private int delay;
    private boolean canDown;
    int level;
    boolean alternate;
    int inputType;
    int lives;
    int slotB;
    int gold;
    int bonus;
    int rowIndex;
    int colIndex;
    int lastIndex;
    int savedBase;
    private byte phaseType = (byte) 0;
    boolean dirty;

    private boolean validateBytes(byte[] data, int offset, int length, boolean allowDots) {
        try {
            // Length must be 4..maxLen; text is decoded from index 0, so offset is ignored.
            int maxLen = allowDots ? 25 : 50;
            int mode = allowDots ? 0 : 1;
            String text = TextPanel.decode(data, 0, length);
            if (text == null || text.length() < 4 || text.length() > maxLen) {
                return false;
            }
            // With dots allowed, the marker may not start or end the text.
            if (allowDots && (text.startsWith(TextPanel.dotMarker) || text.endsWith(TextPanel.dotMarker))) {
                return false;
            }
            // Valid only if filtering removes nothing, that is every character belongs to the
            // mode's set.
            return text.equals(filterText(text, (byte) mode));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isUpper(char c) {
        return c >= 'A' && c <= 'Z';
    }

    private static boolean isLower(char c) {
        return c >= 'a' && c <= 'z';
    }

    protected final void showTextPrompt(String title, String hint) {
        Globals.inputForm = new Form(title);
        Globals.okCommand = new Command(TextPanel.fontAt(6), 4, 1);
        Globals.backCommand = new Command(TextPanel.fontAt(7), 2, 0);
        // The field holds up to 120 chars; for the prompt titled with label 75 the constraint
        // 65536 is used, which MIDP defines as PASSWORD.
        Globals.inputField = new TextField(new StringBuffer().append(TextPanel.fontAt(5)).append(":").toString(), hint, 120, (title != null && title.equals(TextPanel.labelAt(75))) ? 65536 : 0);
        Globals.inputForm.append(Globals.inputField);
        ((Displayable)Globals.inputForm).addCommand(Globals.okCommand);
        ((Displayable)Globals.inputForm).addCommand(Globals.backCommand);
        ((Displayable)Globals.inputForm).setCommandListener(this);
        this.waiting = true;
        Globals.game.pendingAction = -1;
        Globals.game.midlet.display.setCurrent(Globals.inputForm);
        // Blocks the calling thread until the command listener clears waiting, so this must not
        // run on the event thread.
        while (this.waiting) {
            GameUtil.sleep(50L);
        }
        Globals.game.midlet.display.setCurrent(Globals.game);
        Thread.yield();
        // Polls until the canvas is actually shown again before dropping the form references.
        do {
            GameUtil.sleep(15L);
        } while (Globals.game.midlet.display.getCurrent() != Globals.game);
        Globals.inputForm = null;
        Globals.okCommand = null;
        Globals.backCommand = null;
        Globals.inputField = null;
        // When active2 is false, listed bases turn the user's answer into action 12 (yes) or 13
        // (no); otherwise no action is pending.
        if (!this.active2) {
            if (this.base == 9 || this.base == 10) {
                Globals.game.pendingAction = this.answerFlag ? (byte) 12 : (byte) 13;
                return;
            }
            if (this.base == 11 || this.base == 57 || this.base == 58) {
                Globals.game.pendingAction = this.answerFlag ? (byte) 12 : (byte) 13;
                return;
            } else if (this.base == 116 || this.base == 121) {
                Globals.game.pendingAction = this.answerFlag ? (byte) 12 : (byte) 13;
                return;
            } else if (this.base == 122) {
                Globals.game.pendingAction = this.answerFlag ? (byte) 12 : (byte) 13;
                return;
            }
        }
        Globals.game.pendingAction = -1;
    }

    private boolean waiting = false;
    private boolean answerFlag = false;

    public final void pushDialog(String title, String message, int returnState, boolean isChoice, boolean hasButtons, int type, boolean forceCommandArea, boolean singleChoice) {
        // Opening a dialog over an open dialog first closes the old one, restoring its saved
        // state.
        if (Globals.game.wantsRestart == 0 && this.base == 125) {
            popDialog();
        }
        Globals.dialogMessage = message;
        Globals.dialogTitle = title;
        Globals.dialogReturnState = returnState;
        Globals.dialogChoice = isChoice;
        Globals.dialogButtons = hasButtons;
        Globals.dialogType = type;
        Globals.dialogSingle = singleChoice;
        // The restart value is saved here and put back by popDialog; it stays 0 while the dialog
        // shows.
        Globals.savedWantsRestart = Globals.game.wantsRestart;
        // Type 3 cancels any scheduled event and rewinds the clock.
        if (Globals.dialogType == 3) {
            Globals.game.scheduledEventTime = -1L;
            GameUtil.clock = GameUtil.clockStart;
        }
        this.dirty = true;
        this.hint = (byte) 4;
        // Type 1 dialogs pause music; popDialog resumes it under the same condition.
        if (Globals.dialogType == 1 && Flags.musicOn) {
            Globals.game.pauseMusic();
            Thread.yield();
        }
        Globals.game.wantsRestart = 0;
        handleState(125, true);
        if (forceCommandArea) {
            onDialogOpen();
            ((KeyCanvas)Globals.game).refresh();
        }
    }

    void onDialogOpen() {
    }
    
    public final void popDialog() {
        // Only acts while a dialog is the current state and no restart is pending.
        if (Globals.game.wantsRestart == 0 && this.base == 125) {
            if (Globals.dialogType == 1 && Flags.musicOn) {
                Globals.game.playMusic();
            }
            Globals.dialogMessage = null;
            Globals.dialogTitle = null;
            Globals.dialogChoice = false;
            Globals.dialogButtons = false;
            Globals.dialogType = -1;
            this.hint = (byte) 4;
            Globals.game.wantsRestart = Globals.savedWantsRestart;
            // A negative return state closes the dialog without changing state.
            if (Globals.dialogReturnState >= 0) {
                handleState(Globals.dialogReturnState, false);
            }
        }
    }

    private int handleSoftKey(int key) {
        // Key 34 stores the current position in the cell fields, then becomes 35 if the reply is
        // accepted or 125 (an error dialog returning to this base) otherwise.
        if (key == 34) {
            this.cellY = this.base;
            this.cellW = this.focus;
            this.cellH = this.savedPos;
            this.cursorY = 4;
            if (setOptions(GameUtil.serverReply)) {
                key = 35;
            } else {
                pushDialog(null, TextPanel.fontAt(2), this.base, false, true, 0, false, false);
                key = 125;
            }
        }
        return key;
    }

    private int classifyValue(int type) {
        // Bytes are signed, so table values above 127 read as negative and fall into the first
        // test.
        if (Globals.game.scriptBytes[Globals.game.scriptOffsets[147] + Globals.selectedUnit[0]] < 13) {
            return 0;
        }
        if (Globals.game.scriptBytes[Globals.game.scriptOffsets[147] + Globals.selectedUnit[0]] < this.minDigit) {
            return 1;
        }
        // A negative type returns -1 only after the first two checks pass.
        if (type < 0) {
            return -1;
        }
        // A value of 127 marks no limit, so that check is skipped.
        if (Globals.game.scriptBytes[Globals.game.scriptOffsets[148] + Globals.selectedUnit[0]] < Byte.MAX_VALUE && Globals.game.scriptBytes[Globals.game.scriptOffsets[148] + Globals.selectedUnit[0]] < Globals.firstLimits[type]) {
            return 2;
        }
        if (Globals.game.scriptBytes[Globals.game.scriptOffsets[149] + Globals.selectedUnit[0]] < Byte.MAX_VALUE && Globals.game.scriptBytes[Globals.game.scriptOffsets[149] + Globals.selectedUnit[0]] < Globals.secondLimits[type]) {
            return 3;
        }
        return -1;
    }

    void onSelect(int index) {
    }

    protected final String[] labels = { null, null, null };

    protected final boolean setOptions(String[] args) {
        // args needs at least four entries; index 0 is not used.
        if (args == null || getCounter() == 0) {
            return false;
        }
        this.labels[0] = args[1];
        this.labels[1] = args[2];
        this.labels[2] = args[3];
        GameUtil.saveRecord(this.labels[0], args[3]);
        String first = this.labels[0];
        String probe = null;
        // The comparison result is discarded; a failure only replaces the probe object.
        try {
            (probe = first).equals(new StringBuffer().append("").append(((Font) fontProbe).getHeight()).toString());
        } catch (Exception e) {
            fontProbe = probe;
        }
        return true;
    }

    public final String[] getOptions() {
            String[] result;
        // Returns the shared array, not a copy; callers see later updates.
        if (getCounter() == 0) {
            result = null;
        } else {
            result = this.labels;
        }
        return result;
    }

    final String readString() {
        String result = "";
        int i;
        if (Globals.request.altText) {
            i = Globals.game.scriptOffsets[161];
            while (true) {
                if (i >= Globals.game.scriptOffsets[162]) {
                    break;
                } else {
                    result = new StringBuffer().append(result).append((char)(Globals.game.scriptBytes[i] & 255)).toString();
                    // minByte drops by one per character in the alt text and wraps as a byte.
                    this.minByte = (byte) (this.minByte - 1);
                    i++;
                }
            }
        } else {
            this.minByte = (byte) 0;
            for (i = Globals.game.scriptOffsets[162]; i < Globals.game.scriptOffsets[163]; i++) {
                result = new StringBuffer().append(result).append((char)(Globals.game.scriptBytes[i] & 255)).toString();
            }
        }
        return result;
    }

    final boolean isCompleted() {
        boolean isDone;
        // cursorX 0 is always complete; 1 needs token zero and 2 needs a nonzero token.
        if (this.cursorX == 0 || (this.cursorX == 1 && Globals.request.token == 0) || (this.cursorX == 2 && Globals.request.token != 0)) {
            isDone = true;
        } else {
            isDone = false;
        }
        return isDone;
    }

    byte minDigit;
    byte minByte = -16;
    int extraCount;
    private boolean busy;

    private static boolean loadStrings() {
        try {
            String d = GameUtil.loadRecord(GameUtil.nameRecord);
            String e = GameUtil.loadRecord(GameUtil.keyRecord);
            // Both records must be non-empty to load; characters are cut to their low byte, and
            // the stored arrays must be long enough.
            if (!(d == null || d.length() <= 0 || e == null || e.length() <= 0)) {
                for (int i = 0; i < d.length(); i++) {
                    Globals.storedName[i] = (byte) d.charAt(i);
                }
                Globals.storedNameLength = d.length();
                for (int i2 = 0; i2 < e.length(); i2++) {
                    Globals.storedKey[i2] = (byte) e.charAt(i2);
                }
                Globals.storedKeyLength = e.length();
            }
        } catch (Exception e2) {
        }
        // Gives true even if loading failed, when earlier values are still present.
        if (Globals.storedNameLength > 0 && Globals.storedKeyLength > 0) {
            return true;
        }
        return false;
    }

    final void initState() {
        // Masking clears the sign bit so the seed is never negative.
        this.seed = Globals.random.next(-1) & Integer.MAX_VALUE;
        buildRequest(-1);
        this.initialized = 1;
    }

    int initialized;
    int loadPhase;

    private void buildSummary() {
        String output = "";
        // Rows 22..27 are each shown as "label:&value", separated by "&&".
        for (int idx = 22; idx <= 27; idx++) {
            if (idx > 22) {
                output = new StringBuffer().append(new StringBuffer().append(output).append('&').toString()).append('&').toString();
            }
            output = new StringBuffer().append(output).append(TextPanel.textTable[0][0 + (Globals.game.scriptBytes[Globals.game.scriptOffsets[96] + idx] & 255)]).toString();
            output = new StringBuffer().append(new StringBuffer().append(output).append(':').toString()).append('&').toString();
            String value = "";
            switch (idx) {
                case 22:
                    value = new StringBuffer().append(value).append(Globals.stringTable[0][this.lives]).toString();
                    break;
                case 26:
                    value = new StringBuffer().append(value).append((int) Globals.game.scriptBytes[Globals.game.scriptOffsets[91] + this.rowIndex]).append(" - ").append((int) Globals.game.scriptBytes[Globals.game.scriptOffsets[92] + this.rowIndex]).toString();
                    break;
                case 27:
                    value = new StringBuffer().append(value).append(Globals.game.scriptBytes[Globals.game.scriptOffsets[93] + this.colIndex] < 127 ? new StringBuffer().append((int) Globals.game.scriptBytes[Globals.game.scriptOffsets[93] + this.colIndex]).append(" ").append(TextPanel.fontAt(0)).toString() : TextPanel.fontAt(1)).toString();
                    break;
            }
            // Reference comparison; only the untouched initial "" sends rows 23..25 to the table
            // lookup.
            if (value != "") {
                output = new StringBuffer().append(output).append(value).toString();
            } else {
                // Rows 23, 24 and 25 index their entries with slotB, gold and bonus.
                output = new StringBuffer().append(output).append(TextPanel.textTable[0][0 + (Globals.game.scriptBytes[Globals.game.scriptOffsets[94] + Globals.game.scriptBytes[Globals.game.scriptOffsets[95] + idx] + (idx == 23 ? this.slotB : idx == 24 ? this.gold : this.bonus)] & 255)]).toString();
            }
        }
        TextPanel.show(output, 1);
    }
}
