/*
 * Runs a two-player online strategy game client on one MIDP canvas: menu screens, numbered server
 * requests, reply records parsed into GameState tables, and the battle map with its orders and
 * ticks. The run() loop takes the last key, opens the native text prompt when asked, lets
 * processFrame read a received reply, lets updateMovement and sendUpdate queue polls, ticks the
 * battle and repaints. Screens change only through applyAction, and target 14 makes
 * applyCommandState pick a request that buildRequest encodes. State is shared through static
 * GameState fields and GameState.game, which is this instance. startGame must run first, because
 * it loads the data table and allocates the arrays that everything indexes.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;
import java.util.Hashtable;
import javax.microedition.midlet.MIDlet;

public class CommandHandler extends KeyCanvas implements CommandListener, Runnable {
    /**
     * Three strings that setOptions fills from args[1..3]. getOptions hands out this same array,
     * not a copy, while an account is logged in.
     */
    protected final String[] labels = {null, null, null};
    /**
     * True keeps typed text in the game's own buffer. startGame sets it false, so the text screens
     * set promptPending and run() opens the native TextField form instead.
     */
    public boolean inlineTextEntry = true;
    /**
     * Set the first time screens 7 or 0 find no saved account. applyAction shows the explaining
     * dialog only on that pass, and on later passes goes to screen 8 directly.
     */
    private boolean active = false;
    /**
     * Chooses the way back after a reply: 0 makes runScript return to curCode/curMode, and any
     * other value to replyScreen/replyFocus. It is also the yes/no answer that request 15 sends,
     * and initState and handleAction overwrite it.
     */
    int initialized;
    /**
     * The link that a code-2 reply carries. handleAction appends '&p2=' and the token unless the
     * last send was complete, and handleKey opens it on screen 89.
     */
    String label;
    boolean active3;
    private boolean ready;
    /**
     * Reply codes 62 and 101 set mode and state to 1. processFrame turns a nonzero value into 2
     * when the next reply has records and into 0 when it has none. runScript drops it to 0 once
     * every record is read, unless it is 1.
     */
    byte mode = 0;
    private byte state = 0;
    /**
     * loadPhase and token come from the server's question (code 12) and go back unchanged in the
     * answer, request 15, as fields 45 and 8.
     */
    int loadPhase;
    private int token;
    protected int volume = 0;
    protected String[] items = null;
    long frameTime = 0L;
    private int pendingClass;
    String name;
    int seed;
    /**
     * Sent as field 15 in every request header. loadBattleState sets it to 1; loadState,
     * startSession and updateMovement reset it to 0.
     */
    int loaded = 0;
    /**
     * While true, sendUpdate and updateMovement send nothing. applyAction sets it on entering the
     * timed screens 31, 55, 56, 39, 40, 42 and 92, and clears it when they are left.
     */
    boolean changed;
    /**
     * Frame time of the last poll. A new poll waits until connectTimeout (sendUpdate), or
     * turnDelay or pollDelay (updateMovement), has passed since it.
     */
    long lastMoveTime;
    long lastTime;
    /**
     * Milliseconds between background polls, taken from parseHeader as seconds times 1000.
     * clampTimeouts replaces any value outside 2000..60000 with 15000.
     */
    private int connectTimeout;
    /**
     * Kept in the save record and sent as field 120 with the login fields when not empty. The
     * header of a reply to requests 1 to 4 clears it.
     */
    String extraData = "";
    /**
     * Raised by text-entry screens and chat. The next run() pass lowers it and opens
     * showTextPrompt on the loop thread.
     */
    protected boolean promptPending = false;
    /**
     * Poll gap during a battle turn (phase 2), in milliseconds, from parseHeader. It is also the
     * length of a turn's 8 ticks; clampTimeouts keeps it within 1000..40000, else 5000.
     */
    private int turnDelay;
    /**
     * Poll gap outside phase 2, in milliseconds. clampTimeouts keeps it within 2000..60000, else
     * 14000.
     */
    private int pollDelay;
    /**
     * When true, readBlock scrolls to the newest log line and does not pull scrollIndex back as
     * old lines are dropped. applyAction derives it on entering chat.
     */
    boolean followNewest;
    boolean firstPass = true;
    /**
     * When positive, it is counted into the sum field of the turn request and sent as
     * '&g=frame2_groupIndex_height'. processPacket resets it to 0 after each applied turn.
     */
    int frame2;
    int groupIndex;
    int height;
    /**
     * Score report slot: -1 means none. initSlot sets 6, 7 or 8 when the gold checksum disagrees,
     * and processPacket turns a pending report into -2 at the next turn. With flags3 bit 1,
     * request 38 becomes 66 while it is -2 or above.
     */
    int index;
    /**
     * The report fields below are a snapshot taken by initSlot and sent as '&a=' in the turn
     * request while index is 0 or more.
     */
    private int reportTurn;
    private int scoreDelta;
    private int reportGold0;
    private int reportGold1;
    private int reportScore0;
    private int reportScore1;
    /**
     * Number of set bits among the low three bits of count, from parseHeader; for example count 5
     * gives 2. It picks the next level (request 80), the ad rules, a text line in showItem and the
     * server list.
     */
    int kind2;
    int count;
    /**
     * Account option bits. Bit 3 enables several player and clan menu items, and bits 1 and 2 add
     * '&core=1' or '&core=2' to every request. Reply codes 3 and 4 set it, and the save record
     * keeps it.
     */
    private int mode2;
    int level2;
    /**
     * Bit 1 turns on score checksum reports and their request 66. parseHeader opens one menu item
     * each for bits 2 and 3.
     */
    int flags3;
    /**
     * String from reply code 5, sent back with the login fields as field 24. While it is null or
     * empty, screens 7 and 0 ask for it with request 4.
     */
    String text;
    /**
     * Makes sure DialogHelper.init runs only once, on the first entry to screen 1 while an ad id
     * is set.
     */
    protected boolean paused = false;
    boolean enabled;
    int columns;
    int rows;
    int depth;
    int cursorX;
    boolean ready2;
    int cursorY;
    /**
     * Set to 4 wherever the screen, a dialog or the visible map changes.
     */
    byte hint;
    /**
     * Battle cursor cell. handleBattleKey keeps it inside the map, and clampCursor scrolls the
     * view to it.
     */
    byte cursorCol;
    byte cursorRow;
    /**
     * Building type chosen with '#', or -1 for none. It indexes the footprint rows of
     * spriteCommands and the price section 6.
     */
    byte cursor;
    byte tileCode;
    short scrollX;
    short data2;
    /**
     * Zeroed with step after each applied turn.
     */
    byte margin;
    byte step;
    /**
     * Highlighted item or list row of the current screen.
     */
    int focus;
    /**
     * Item count of the current screen from itemCount; findNextCell returns only indexes below it.
     */
    int cellCount;
    int rowSpan;
    int counter3;
    /**
     * Scroll or page position, saved and restored together with focus.
     */
    int savedPos;
    int xPos;
    int yPos;
    /**
     * One-level back position. A forward step in applyAction saves the screen being left, unless
     * section 101 flags it; a back step restores it. -1 means none.
     */
    int backScreen;
    int backFocus;
    int backPos;
    int lastValue;
    /**
     * Cursor of the games screen 29, kept when leaving it forward and restored when coming back.
     */
    private int gamesFocus;
    private int gamesPos;
    /**
     * Where runScript returns when no reader switched screens: curCode/curMode while initialized
     * is 0, otherwise replyScreen/replyFocus. applyCommandState sets them for each request code.
     */
    int curCode;
    int curMode;
    int replyScreen;
    int replyFocus;
    /**
     * Set on a forward step to 94 or 96: the screen left, its focus, and crossPos, which derives
     * from that focus.
     */
    int counter;
    int extent;
    private int crossPos;
    private int bumpPos;
    int mapWidth;
    int itemTotal;
    int base;
    /**
     * Makes the next paint recount the items and clear the wrapped text, unless an info screen put
     * up new text.
     */
    boolean needsRedraw;
    /**
     * Line step from allocateArrays: the font line height, plus 2 when it is above 12 pixels; for
     * example 14 gives 16.
     */
    protected static byte kind = 0;
    short rowMin;
    short rowMax;
    /**
     * When true, list requests send the member list as field 24 and band value 7.
     */
    boolean visible;
    private String resultText = null;
    boolean canScroll;
    /**
     * Frame time when a timed screen was entered, or -1 when none is shown.
     */
    long timer;
    /**
     * Set by item 7 of screen 17. A request 41 then sends band 5, unless an earlier rule of the
     * band choice matches.
     */
    boolean wantsRestart;
    /**
     * Nonzero makes request 41 send band 8 and switches the player menu's items (bits 18 and 19 of
     * menuFlags[5]).
     */
    byte stepType;
    private boolean inDialog;
    private boolean dialogOpen;
    /**
     * 27 plus the focus on screen 17. It is sent as the id of request 91, and the news reply turns
     * it back into the focus (digitLimit - 27).
     */
    private int digitLimit;
    /**
     * Which list a player or clan screen came from: news (102) or rankings (115). Together with
     * alternate they redirect 43, 44 and 102 and choose the band of request 41; entering screen 1
     * clears them.
     */
    boolean fromNews;
    private boolean wasBusy;
    /**
     * 0 for item 10 of screen 102, otherwise 1. News items open on screen 110 - delay, and request
     * 109 sends it.
     */
    private int delay;
    boolean fromRankings;
    private boolean pendingFlag;
    /**
     * (focus - 1) & 3 on screen 115; band values use 20 + level.
     */
    int level;
    boolean alternate;
    /**
     * Which kind of text entry screens 9 and 11 serve. Value 2 turns a step to 11 into 9, and on
     * screen 9 it asks for request 3.
     */
    int inputType;
    int scratch;
    /**
     * Row chosen on a list; showInfo reads the game at this index.
     */
    int page;
    /**
     * Row of the chosen player or headline. It is -1 when the player was picked from a game page
     * and still has to be fetched with request 42.
     */
    int lastIndex;
    /**
     * Clan id whose members the player list shows; 0 or less means the general player list.
     */
    int savedBase;
    /**
     * What the last list reply was: 0 none, 1 the clans (loadAreas), 2 a clan page (loadScene), 3
     * the players (loadMonsters). Steps to 45, 20 or 107 ask the server first when their data is
     * missing.
     */
    private byte phaseType = 0;
    int cacheA;
    int cacheB;
    /**
     * Makes the next paint lay out the text for actionCode again.
     */
    boolean dirty;
    int sideA;
    int sideB;
    int sideC;
    int sideD;
    /**
     * Label index of the current screen's text, derived from section 98. It also titles the native
     * prompt.
     */
    int actionCode;
    /**
     * Column of the first corner of a rectangle selection, -1 when none; areaRow holds its row.
     */
    byte areaCol;
    byte nameLen;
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
    /**
     * The reply being read, copied from GameState.responseBytes. startBattle swaps in battleState
     * while it reads the battle stream.
     */
    byte[] data;
    int sizeHint;
    /**
     * The own account's numbers from parseHeader; showItem prints them for item -1.
     */
    private int defaultName;
    private int defaultRate;
    private int defaultLevel;
    private int defaultAmount;
    /**
     * Own clan id from parseHeader; 0 or less means no clan. Screens 1 and 17 and the clan menu
     * switch their items by it.
     */
    private int baseOffset;
    int savedCount;
    private int fightCount;
    /**
     * Threshold of classifyValue: a selected-unit value below it gives class 1.
     */
    byte minDigit;
    int ammo;
    int rate;
    /**
     * Kept equal to computeScore(). startBattle sets it, and every gold change also changes it by
     * twice the amount, which matches the doubled gold sum in computeScore.
     */
    int score;
    int combo;
    /**
     * Records in the current reply and records already run. While maxValue is below codeLength,
     * sendUpdate and updateMovement send no poll.
     */
    byte codeLength;
    byte maxValue;
    /**
     * Start of the current record's payload in data, and the payload's length (the record length
     * minus its code byte).
     */
    int offset;
    int opArg;
    /**
     * Cleared by readers that have already switched screens. runScript then leaves its loop and
     * skips its own return step.
     */
    boolean scriptRunning;
    String owner;
    /**
     * Number of game types from reply code 20; listCount returns it on screens 22 and 120.
     */
    int tableCount;
    byte jumpState;
    /**
     * Set to 0 when readString reads section 162, and lowered by one per character read from
     * section 161.
     */
    byte minByte = -16;
    protected static int totalCount;
    /**
     * Next row a list reader fills. After a list it holds the row count that listCount returns.
     */
    int entryIndex;
    /**
     * Paging offset sent as field 10. Entering 44 from 20, or 112 from 107, keeps the old value in
     * prevExtra and starts again at 0.
     */
    int extraCount;
    int prevExtra;
    int bandA;
    /**
     * First word of the list replies. A value of 0 or less redirects targets 65 and 60 to 68 and
     * 67.
     */
    int checksum;
    int bandB;
    int bandC;
    private boolean lockedFlag;
    /**
     * State of writeBits: bytes waiting for their group of three, the position in the section 161
     * key bytes, and the 16-bit XOR checksum that is written last.
     */
    private int pendingBytes;
    private int keyIndex;
    private int accum;
    /**
     * Set by OK on the chat prompt. The next sendUpdate sends the typed line (buildRequest type 2)
     * and clears it.
     */
    protected boolean clipped = false;
    long id;
    /**
     * Two anchor cells per side, indexed [side][k][x or y], from the battle stream; the cursor
     * starts on the own first one.
     */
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
    /**
     * showTextPrompt sets waiting and then spins until commandAction, running on the UI thread,
     * clears it. answerFlag tells whether OK closed the prompt.
     */
    private boolean waiting = false;
    private boolean answerFlag = false;
    // State the other classes read on the canvas instance (GameState.game); the startup code
    // fills most of it.
    static int loadingStep;
    /**
     * Map view rows, screen height / 16 - 2. The orders and slots grids have two more rows than
     * this.
     */
    static byte rowCount;
    static int appCode;
    static int musicVariant;
    aow2ol midlet;
    /**
     * Socket link; stopWithError disconnects it, and checkReady connects it.
     */
    NotificationQueue notificationQueue;
    Registration registration = new Registration();
    Profile profile = new Profile();
    int layoutUnit;
    int gameMode;
    int playerId;
    int region;
    /**
     * True from startBattle until a battle end (handleAction 2 or 8) or a step to screens 0 or 1.
     * While true, run() ticks the battle and skips sendUpdate.
     */
    boolean battleActive;
    boolean started;
    boolean finishing;
    boolean moving;
    boolean scrolling;
    boolean aiEnabled;
    boolean hudVisible;
    boolean mapVisible;
    boolean statusVisible;
    boolean menuVisible;
    boolean cursorVisible;
    boolean singleTextMode;
    boolean autoScroll;
    boolean overlayShown;
    int overlayMode;
    byte selectedTab;
    byte sessionState;
    byte productionLevel;
    /**
     * Answer of the native prompt: 12 for OK and 13 for Back on the text screens, 16 for OK on
     * chat, -1 for none.
     */
    byte pendingAction = -1;
    /**
     * Saved and zeroed while a dialog shows, and restored by popDialog.
     */
    int restartState;
    int turnState;
    int syncState;
    int speedMultiplier;
    int selection;
    int team;
    byte sideFlag;
    byte activePlayer;
    byte animationStep;
    int spawnCounter;
    int remoteValue;
    int animSpeed;
    int shakeAmount;
    long frameStartTime;
    long scheduledEventTime;
    long deadline;
    long lastAiTime;
    long lastTurnTime;
    /**
     * Battle ticks run so far; tickLimit is the highest number allowed.
     */
    int turnTicks;
    /**
     * The data table from loadTable: section n is scriptBytes[scriptOffsets[n] .. scriptOffsets[n
     * + 1]). The short sections sit in frameOffsets, bounded by frameLengths in the same way.
     */
    byte[] scriptBytes;
    short[] scriptOffsets;
    short[] frameOffsets;
    short[] frameLengths;
    /**
     * Rows 18 and 19 hold building footprint widths and heights by type, copied from sections 164
     * and 165.
     */
    byte[][] spriteCommands;
    byte[][] levels;
    /**
     * [side][4] is a side's gold, and [side][1] a count that each placed building raises.
     */
    short[][] stats;
    /**
     * Unit table of 72 rows of 101 bytes, one byte per unit slot 0..100 in each row, so an offset
     * such as 1717 means row 17. Slots 1..50 belong to side 0 and 51..100 to side 1; rows 0 and 1
     * hold a unit's x and y.
     */
    byte[] saveBuffer;
    /**
     * Five selection groups of up to 50 unit ids; entry 50 of each row is the group's count.
     */
    byte[][] unitStats;
    /**
     * Map cells [row][col]: 0 free, 1..100 a unit, minus a slot number for a building's cells.
     * loadLevel fills 124..126 and object codes, and decodeOp writes larger codes.
     */
    short[][] cells;
    byte[][] terrain;
    /**
     * View-sized grid of rowCount + 2 rows by 14 columns, which shiftMap moves along with the
     * view.
     */
    byte[][] orders;
    byte[][] unitSlots;
    byte[][] mapTypes;
    int[][] tileIds;
    // Tables and state PlayerUnit reads on the canvas.
    short[][] slots;
    byte[][] formations;
    byte[][] tactics;
    byte[][] visibility;
    byte[] palette;
    byte[][] effects;
    short[][] spriteTables;
    int[][][][] paletteCache;
    byte[][] mapTerrain;
    short[][] playerScores;
    int[] saveSlot;
    int[] sideStates;
    int lastUnitX;
    int lastUnitY;
    byte phaseCounter;
    Object pendingTarget;
    int pendingState;
    int cursorIndex;
    int previousFocus;
    int targetX;
    int targetCode;
    int targetSide;
    int waitTicks;
    int redraw;
    int animPhase;
    /**
     * Handles OK/Cancel from the shared text box: copies the typed text into GameState.textBuf after
     * GameState.textLen, then records the answer and clears waiting so a blocked caller can resume.
     */
    public void commandAction(Command command, Displayable displayable) {
        // Only OK and Cancel copy text; any other command goes just through the flag steps below.
        if (command == GameState.okCommand || command == GameState.cancelCommand) {
            String typed = GameState.inputField.getString();
            // On screens 9 and 10 an empty OK is ignored, so the form stays up and waiting stays
            // set.
            if (command == GameState.okCommand && (base == 9 || base == 10) && (typed == null || typed.length() <= 0)) return;
            if (base == 16 || GameState.game.battleActive) {
                // In mode 16 or during battle the text is filtered first; when inlineTextEntry is false
                // and filtering changed it, the box is refilled with the filtered text and nothing
                // is copied, letting the user see and confirm it.
                String filtered = filterText(typed, (byte) 2);
                // Refilling the box returns before waiting is cleared, so the prompt stays open
                // for a second OK.
                if (!inlineTextEntry && !filtered.equals(typed)) { GameState.inputField.setString(filtered); return; }
                typed = filtered;
            }
            int i;
            // The copy stops at the end of the text or of the buffer; in battle it stops 25 bytes
            // after textLen. Example: textLen 8 and a 30-character line in battle copy 17
            // characters.
            for (i = 0; i < typed.length() && i < (GameState.game.battleActive ? 25 : GameState.textBuf.length) - GameState.textLen; i++) {
                int code;
                // Backslash, braces, '|' and chars 144..146 become 'A'. readRecord writes braces
                // as markers and showItem uses 144+ as bonus signs, so typed text cannot produce
                // them.
                if (((code = typed.charAt(i) & 0xffff) == 92) || typed.charAt(i) == '{' || typed.charAt(i) == '|' || typed.charAt(i) == '}' || typed.charAt(i) == 144 || typed.charAt(i) == 145 || typed.charAt(i) == 146) code = 65;
                else if (typed.charAt(i) > 127) {
                    // Cyrillic letters go to the single-byte range 192..255, anything else becomes 'A'
                    if (typed.charAt(i) >= 1040 && typed.charAt(i) < 1104) code -= (1040 - 192);
                    else code = 65;
                }
                // Example: U+0410 (1040) is stored as 192, and U+044F (1103) as 255.
                GameState.textBuf[i + GameState.textLen] = (byte)code;
            }
            // Caret and selection end at the end of the copied text; inputLength tells checkInput
            // how many bytes to validate.
            GameState.selStart = GameState.selEnd = GameState.textLen + i;
            GameState.inputBytes = GameState.textBuf;
            GameState.inputLength = GameState.selEnd;
            // With the native prompt, OK on the name or key screens validates the text now; a
            // failure puts an error dialog over the screen.
            if (!inlineTextEntry && command == GameState.okCommand && (base == 9 || base == 10) && (inputType == 0 || inputType == 1 || inputType == 2)) checkInput();
        }
        // On the chat screen or in battle, OK marks the line for sending: clipped makes sendUpdate
        // use buildRequest type 2.
        if (base == 16 || GameState.game.battleActive) {
            // clipped is set only when inlineTextEntry is false; pendingAction 16 is set either way.
            if (command == GameState.okCommand) { if (!inlineTextEntry) clipped = true; GameState.game.pendingAction = 16; }
            else if (command == GameState.cancelCommand && !inlineTextEntry && GameState.game.battleActive) GameState.menuOpen = false;
        }
        // Releases the wait loop of showTextPrompt last, after the text and flags are all in
        // place.
        if (command == GameState.okCommand || command == GameState.cancelCommand) { answerFlag = command == GameState.okCommand; waiting = false; }
    }

    /**
     * Moves the menu from the current screen (base) to the given screen. forward is
     * true on a forward/confirm step and false on back. Returns false only when handleSoftKey
     * reports -10000, in which case nothing is changed; otherwise the target r may be redirected
     * by the rules below before it becomes the new base.
     */
    final boolean  applyAction(int screen, boolean forward) {
        int r;
        // handleSoftKey turns key 34 into 35 or 125; any other value passes through unchanged, so
        // -10000 comes back only when a caller passes it.
        if ((r = handleSoftKey(screen)) == -10000)
            return false;
        // Bytes 32 to 34 are absolute table positions, not section offsets, read again on every
        // step. loadState's check compares volume and seed with another table byte.
        GameState.game.volume = GameState.game.scriptBytes[32];
        GameState.game.seed = GameState.game.scriptBytes[33];
        GameState.game.animationStep = GameState.game.scriptBytes[34];
        // Leaving the games screen 29 forward keeps its cursor, which the step back to 29 near the
        // end restores.
        if (base == 29 && forward) {
            gamesFocus = focus;
            gamesPos = savedPos;
        }
        // Example: a step from 43 with focus 7 gives crossPos 1, and from 111 with focus 7 gives
        // 2.
        if ((r == 94 || r == 96) && forward) {
            counter = base;
            extent = focus;
            crossPos = focus - 5 - (base != 111 ? 1 : 0);
        }
        // Leaving 94 forward with crossPos 3 sends the request for 94 (target 14) instead.
        if (base == 94 && forward) {
            bumpPos = focus;
            if (crossPos == 3)
                r = 14;
        }
        if (r == 118 && GameState.game.battleActive)
            r = 119;
        int held = r;
        // While a timed notice runs (scheduledEventTime at or after the frame time, set 5 s ahead
        // by scheduleTimeout), every target except the listed screens and dialog 125 is held back
        // and 86 is shown.
        if (GameState.game.scheduledEventTime >= GameState.game.frameStartTime && r != 1 && r != 15 && r != 0 && r != 16 && r != 17 && r != 18 && r != 13 && r != 21 && r != 125)
            r = 86;
        if (r == 86 && base != 86)
            heldScreen = held; // updateTimers goes on to it when the time is up
        if (r == 44 && (fromNews || fromRankings))
            r = 112;
        if (r == 43 && (alternate || fromRankings && canDown || fromNews && canUp))
            r = 111; // the menu of a player listed on 106, as loadMonsters picks that list
        if (r == 102 && fromRankings)
            r = 115;
        if (r == 102 && alternate)
            r = 120;
        // Leaving a timed screen stops its timer and lets polling resume; entering one sets both
        // again further down.
        if (base == 31 || base == 55 || base == 56 || base == 39 || base == 40 || base == 42 || base == 92) {
            timer = -1L;
            changed = false;
        }
        // Leaving screen 17 forward from items 0..5 reports the item to onSelect, with 3, 4 and 5
        // mapped to 6, 5 and 10.
        if (base == 17 && focus <= 5 && forward) onSelect(focus == 5 ? 10 : focus == 4 ? 5 : focus == 3 ? 6 : focus);
        if (r == 57 && forward) {
            // Screen 57 starts with an empty wrap and hint position.
            GameState.wrapStart = 0;
            GameState.hintIndex = 0;
        }
        if (r == 16 && forward) {
            // onSelect(0) runs for game stages above 2 except 6, and in stages 5 and 10 only when
            // mode2 bit 3 is clear.
            if (GameState.gameStage > 2 && GameState.gameStage != 6 && (GameState.gameStage != 10 && GameState.gameStage != 5 || (mode2 & 8) == 0))
                onSelect(0);
            // The chat line starts over in the template buffer with the caret at 0; lastMoveTime 0
            // lets the next sendUpdate go out at once.
            GameState.textBuf = GameState.textTemplate;
            lastMoveTime = 0L;
            GameState.textLen = 0;
            GameState.wrapStart = 0;
            GameState.selStart = 0;
            GameState.selEnd = 0;
            GameState.currentTarget = 0; // a line to all, unless the screen it is written from names the addressee
            if (base == 30)
                firstPass = true; // the profile's text took the place of the message list
            if (base != 18 && base != 43 && base != 111 && base != 30)
                firstPass = true;
            else if (base == 18 && focus == 0 && (GameState.gameStage < 2 || GameState.gameStage == 5 || GameState.gameStage == 6)) {
                // Replying from the game page (18, item 0) in stages below 2, 5 or 6 addresses
                // everyone but puts the player's name and ", " into the text.
                GameState.currentTarget = 0;
                GameState.textLen = 0;
                // Name length is the gap between two consecutive offsets, so fieldOffsets needs one
                // entry past curIndex.
                GameState.selEnd = GameState.fieldOffsets[GameState.curSet][GameState.curIndex + 1] - GameState.fieldOffsets[GameState.curSet][GameState.curIndex];
                for (int j = 0; j < GameState.selEnd; j++)
                    GameState.textBuf[j] = GameState.fieldBytes[GameState.curSet][GameState.fieldOffsets[GameState.curSet][GameState.curIndex] + j];
                GameState.textBuf[GameState.selEnd++] = 44;
                GameState.textBuf[GameState.selEnd++] = 32;
                GameState.selStart = GameState.wrapStart = GameState.selEnd;
                if (!inlineTextEntry) promptPending = true;
            } else {
                // A private line names the player's id and puts "Name: " in front. textLen marks
                // where the typed text begins, and sendUpdate sends only the bytes from there.
                GameState.currentTarget = base == 18 ? GameState.slotStats[GameState.curSet][GameState.curIndex] : GameState.itemIds[lastIndex];
                GameState.textLen = base == 18 ? GameState.fieldOffsets[GameState.curSet][GameState.curIndex + 1] - GameState.fieldOffsets[GameState.curSet][GameState.curIndex] : GameState.itemStarts[lastIndex + 1] - GameState.itemStarts[lastIndex];
                for (int j = 0; j < GameState.textLen; j++)
                    GameState.textBuf[j] = base == 18 ? GameState.fieldBytes[GameState.curSet][GameState.fieldOffsets[GameState.curSet][GameState.curIndex] + j] : GameState.itemNames[GameState.itemStarts[lastIndex] + j];
                GameState.textBuf[GameState.textLen++] = 58;
                GameState.textBuf[GameState.textLen++] = 32;
                int len = GameState.textLen;
                GameState.selEnd = len;
                GameState.wrapStart = GameState.selStart = len;
                // Screens 43 and 111 return straight to the screen saved in backScreen when that was
                // 19, 46 or 106.
                if (base == 43 || base == 111) {
                    // onSelect(2) runs before the back position is moved to the list the player
                    // came from.
                    onSelect(2);
                    if (this.backScreen == 19 || this.backScreen == 46 || this.backScreen == 106) {
                        base = this.backScreen;
                        focus = backFocus;
                        savedPos = backPos;
                    }
                }
                if (!inlineTextEntry) promptPending = true;
            }
            // Chat opened from a game page goes back to screen 17 at its top instead of to the
            // page.
            if (base == 18 || base == 19) {
                base = 17;
                focus = 0;
                savedPos = 0;
            }
            // Chat follows the newest line in every stage except 10; in stage 2 only when an
            // addressee is named.
            followNewest = (GameState.gameStage != 2 || GameState.currentTarget > 0) && GameState.gameStage != 10;
        }
        // Leaving screen 54 logs out: the account id is zeroed, which also drops the options, and
        // the record is saved.
        if (base == 54) {
            setCounter(0);
            saveState();
            // Logged out: the kept account is forgotten too.
            GameUtil.saveRecord(GameUtil.nameRecord, "");
            // Both account records become empty, so the next loadStrings finds no saved login.
            GameUtil.saveRecord(GameUtil.keyRecord, "");
            GameState.rowCount = GameState.textLength = GameState.textLen = 0; // no message's addressee before the next name
        }
        // Without a positive list checksum, 65 goes to 68 and 60 to 67.
        if ((r == 65 || r == 60) && checksum <= 0)
            r = (r == 65) ? 68 : 67;
        // Target 65 becomes 114 when owner flag 0 is set and classifyValue(-1) finds class 0 or 1;
        // otherwise it becomes 71 while a turn state is pending.
        if (r == 65) {
            if (GameState.ownerFlags[0] == 1 && (pendingClass = classifyValue(-1)) >= 0)
                r = 114;
            else if (GameState.game.turnState != 0)
                r = 71;
        }
        // Target 66 becomes 70 when the focused count is 0 or less, then 71 while a turn state is
        // pending, then 69 when classifyValue gives a class for the focused type.
        if (r == 66) {
            if (GameState.counts[focus] <= 0)
                r = 70;
            else if (GameState.game.turnState != 0)
                r = 71;
            else if (GameState.ownerFlags[0] == 1 && (pendingClass = classifyValue(focus)) >= 0)
                r = 69;
        }
        // Screens 0 and 7 are the start screens, chosen by soundEnabled.
        if (r == 7 || r == 0) {
            // With no server text yet, the start screen itself becomes base and target 14 sends
            // its request, which applyCommandState makes request 4.
            if (text == null || text == "") {
                base = GameState.soundEnabled ? 7 : 0;
                r = 14;
            } else if ((GameState.pendingMode == 0 || GameState.altMode == 0) && !loadStrings()) {
                // Only the first pass without a saved login shows the dialog; it returns to screen
                // 8 when closed.
                if (!active) {
                    active = true;
                    pushDialog(null, TextPanel.fontAt(4), 8, true, false, 0, false, true);
                    return true;
                }
                // Later passes go to screen 8 directly.
                r = 8;
            }
            // Without a logged-in account the start screen sends its request (14): request 2 when
            // text is known, else request 4.
            if (r != 8 && getCounter() == 0) {
                GameState.pendingOptions = null;
                GameState.optionsBackup = null;
                base = GameState.soundEnabled ? 7 : 0;
                r = 14;
            }
            // fontCount becomes the table length when any key entry is positive; otherwise it
            // keeps its value.
            for (int g = 0; g < TextFont.keyTable.length; g++) {
                if (TextFont.keyTable[g] > 0) {
                    GameState.fontCount = TextFont.keyTable.length;
                    break;
                }
            }
        }
        // A clan page (45) that is not loaded is asked for first: base 45 makes applyCommandState
        // send request 44, whose reply, code 50, opens the page.
        if (r == 45 && phaseType != 2 && phaseType != 1) {
            base = 45;
            r = 14;
        }
        // The clan list (20 or 107) is asked for with request 43 unless the clans are already
        // loaded; its reply, code 51, opens the list.
        if ((r == 20 || r == 107) && phaseType != 1) {
            base = r;
            r = 14;
        }
        if (r == 30 && base == 46 && GameState.extendedMode)
            r = 73; // a member in the list that the clan's Manage members asked for: the leader removes him
        if (r == 18 && base == 32) {
            // A player of the game shown, by the item's side; no list entry holds him, so his
            // profile is asked for (request 42).
            GameState.curSet = focus - 1;
            // The side chosen on the game page is focus - 1, and the game is the row in page;
            // applyCommandState sends request 42 for base 18.
            GameState.curIndex = page;
            lastIndex = -1;
        }
        // lastIndex was set to -1 just above for a player picked from a game page, so this fetches
        // his profile with request 42; readMonster then opens 30.
        if (r == 30 && base == 18 && lastIndex < 0) {
            lastIndex = 0;
            r = 14;
        }
        // Leaving 78 for the main menu sets request code 36, returning to screen 1 at focus 0.
        if (base == 78 && r == 1) {
            GameState.request.requestCode = 36;
            replyScreen = 1;
            curCode = 1;
            replyFocus = 0;
            curMode = 0;
            refresh();
            GameState.request.reset();
        }
        // With an ad id set and kind2 at most 1: the first entry to screen 1 initializes the ad
        // helper once, and entering 41 outside a battle pauses 2 s when an ad was shown.
        if (GameState.splash != null && kind2 <= 1) {
            if (r == 1 && !paused) {
                DialogHelper.init(GameState.game.midlet, GameState.splash, 519, GameState.game.getWidth(), GameState.game.getHeight());
                paused = true;
            } else if (r == 41 && !GameState.game.battleActive && DialogHelper.showAd(null, TextPanel.fontAt(11), TextPanel.fontAt(12), false))
                GameUtil.sleep(2000L);
        }
        // The intro comes back on entering screen 1 when more than 48 hours (172800000 ms) have
        // passed since startTime, except in trial and for kind2 3.
        if (r == 41)
            GameState.introSeen = true;
        if (kind2 < 3 && !GameState.isTrial && r == 1 && GameState.introSeen && Math.abs(System.currentTimeMillis() - GameState.startTime) > 172800000L)
            GameState.showIntro = true;
        if (r == 11 && inputType == 2)
            r = 9;
        if (r == 14)
            applyCommandState();
        // Steps to the option screens 50 and 51 record where to return; applyCommandState reuses
        // this for requests 62, 63, 67, 81 and 82.
        if ((r == 50 || r == 51) && base >= 0 && forward) {
            returnBase = base;
            returnFocus = focus;
            returnPos = savedPos;
        }
        // Screen 50 needs options from the server: cursorY takes kind2 and the options are
        // installed, else screen 52 is shown.
        if (r == 50) {
            if (GameState.pendingOptions != null) {
                cursorY = kind2;
                setOptions(GameState.pendingOptions);
            } else
                r = 52;
        }
        // When the low three bits of count are all set, the option screens are replaced by 52.
        if ((r == 50 || r == 51) && (count & 7) == 7)
            r = 52;
        // Screen 49 for counts 0, 1 or 3 installs the pending options; on failure an error dialog
        // returns to the saved back screen.
        if (r == 49 && (count == 3 || count == 1 || count == 0)) {
            if (!setOptions(GameState.pendingOptions)) {
                base = this.backScreen;
                pushDialog(null, TextPanel.fontAt(2), base, false, true, 0, false, false);
                return true;
            }
            r = 35;
            cursorY = kind2;
        }
        if (r == 35 && 0L > 1L && 300000L >= GameState.game.frameStartTime)
            r = 101;
        // Opening a clan from a list starts its member paging at 0 and keeps the list's page in
        // prevExtra.
        if (r == 44 && base == 20 || r == 112 && base == 107) {
            prevExtra = extraCount;
            extraCount = 0;
        }
        // Going to a start screen or the main menu ends any battle state and normal speed returns.
        if (r == 0 || r == 1) {
            GameState.game.battleActive = false;
            changed = false;
            GameState.game.speedMultiplier = 1;
        }
        // With sound on, the start screen is 0 with focus 0, so the back position saved below
        // points there.
        if (GameState.soundEnabled && r == 7) {
            base = 0;
            focus = 0;
        }
        if (forward) {
            // Screens below 13 are always saved for going back. From 13 up, section 101 is a
            // bitmask that marks screens which are never returned to (bit base & 7 of byte base >>
            // 3), and 55 is always skipped. Example: screen 40 reads bit 0 of byte 5.
            if (base >= 13 && ((GameState.game.scriptBytes[GameState.game.scriptOffsets[101] + (base >> 3)] & (1 << (base & 7))) != 0 || base == 55)) {
                this.backScreen = -1;
                backPos = 0;
            } else {
                this.backScreen = base;
                backFocus = focus;
                backPos = savedPos;
            }
            savedPos = 0;
            focus = 0;
            // Screens 24, 25, 26 and 27 start on a preset item instead of the first.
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
            // saved (backFocus < 0).
            focus = backFocus >= 0 ? backFocus : (int) GameState.game.scriptBytes[GameState.game.scriptOffsets[100] + base];
            // The saved position is used only once: backFocus -1 and backScreen -1 leave nothing
            // for a second step back.
            savedPos = backPos;
            backFocus = -1;
            this.backScreen = -1;
            backPos = 0;
        }
        // From here on base is the new screen, and everything below sets it up.
        hint = (byte) 4;
        base = r;
        // A step back to chat keeps its drawn state; every other arrival redraws.
        if (base != 16 || forward)
            needsRedraw = true;
        // Section 98 gives the screen's text label: 127 stands for 213, any other value gets 19
        // added except on screen 3. Example: 10 on screen 5 gives 29.
        if (GameState.game.scriptBytes[GameState.game.scriptOffsets[98] + base] >= 0) {
            actionCode = (GameState.game.scriptBytes[GameState.game.scriptOffsets[98] + base] == 127) ? 213 : GameState.game.scriptBytes[GameState.game.scriptOffsets[98] + base] + (base != 3 ? 19 : 0);
            dirty = true;
        }
        // Screen 90 takes its label from section 163 at defValue plus the random index.
        if (base == 90) {
            actionCode = (GameState.game.scriptBytes[GameState.game.scriptOffsets[163] + defValue + GameState.random.index] & 0xff);
            dirty = true;
        }
        // Screen 63 moves 20 labels on while the send state is -1, and 69 and 114 add the class
        // from classifyValue.
        if (base == 63 && GameState.request.sendState == -1)
            actionCode += 20;
        if (base == 69 || base == 114)
            actionCode += pendingClass;
        // Info screens build their text now: 28 the new game summary, 30 a player, 72 the own
        // account, 45 a clan, 32 and 85 a game.
        if (base == 28)
            buildSummary();
        if (base == 30)
            showItem(lastIndex);
        if (base == 72)
            showItem(-1);
        if (base == 45)
            showUnit(GameState.selectedIdx);
        if (base == 32)
            showInfo(true);
        if (base == 85)
            showInfo(false);
        // Bit b of menuFlags[w] enables menu item id w * 32 + b; findNextCell hides disabled ids
        // below 200. Example: 1048576 is bit 20 of word 0, so item 20 is shown only when the own
        // clan id is positive.
        if (base == 17) {
            if (baseOffset <= 0)
                GameState.menuFlags[0] &= -1048577;
            else
                GameState.menuFlags[0] |= 1048576;
            if ((mode2 & 8) == 0) {
                // mode2 bit 3 switches a group of items on words 3 and 5 together.
                GameState.menuFlags[3] &= -805314561;
                GameState.menuFlags[5] &= -513;
            } else {
                GameState.menuFlags[3] |= 805314560;
                GameState.menuFlags[5] |= 512;
            }
        }
        // Entering a start screen hides items 4 and 164.
        if (base == 0) {
            GameState.menuFlags[5] &= -17;
            GameState.menuFlags[0] &= -17;
        }
        if (base == 1) {
            if (baseOffset <= 0) {
                // Item 13 is shown without a clan and item 14 with one; level below 20 shows item
                // 163.
                GameState.menuFlags[0] |= 8192;
                GameState.menuFlags[0] &= -16385;
            } else {
                GameState.menuFlags[0] |= 16384;
                GameState.menuFlags[0] &= -8193;
            }
            if (GameState.levelStats[0] < 20)
                GameState.menuFlags[5] |= 8;
            else
                GameState.menuFlags[5] &= -9;
        }
        if (base == 18 || base == 43 || base == 111) {
            // Player menus: account option bit 3 enables items on words 0 and 3. A player with a
            // nonzero count (a game's first count for 18) opens item 76 and closes 115.
            objectId = base == 18 ? GameState.slotStats[GameState.curSet][GameState.curIndex] : GameState.itemIds[lastIndex]; // the player whom the menu's requests name
            if ((mode2 & 8) == 0) {
                GameState.menuFlags[0] &= -50331649;
                GameState.menuFlags[2] &= -4097;
                GameState.menuFlags[3] &= -524289;
            } else {
                GameState.menuFlags[0] |= 50331648;
                GameState.menuFlags[3] |= 524288;
            }
            if ((base == 43 || base == 111) && GameState.itemSlotCounts[lastIndex] != 0 || base == 18 && GameState.targetCounts[GameState.curIndex] != 0) {
                if ((mode2 & 8) != 0) {
                    GameState.menuFlags[2] |= 4096;
                    GameState.menuFlags[3] &= -524289;
                }
            } else
                GameState.menuFlags[2] &= -4097;
            if (base == 43) {
                if (savedBase == 0)
                    GameState.menuFlags[5] |= 1;
                else
                    GameState.menuFlags[5] &= -2;
            }
            if (base == 18) {
                // On the game page item 168 is shown only in game stage 2.
                if (GameState.gameStage == 2)
                    GameState.menuFlags[5] |= 256;
                else
                    GameState.menuFlags[5] &= -257;
            }
            // stepType picks which of items 178 and 179 the player menu shows.
            if (stepType != 0) {
                GameState.menuFlags[5] |= 524288;
                GameState.menuFlags[5] &= -262145;
            } else {
                GameState.menuFlags[5] |= 262144;
                GameState.menuFlags[5] &= -524289;
            }
        }
        if (base == 44 || base == 112) {
            // Clan menu: keyCodes, which is entryOwner, holds each clan's leader id. The leader, a
            // member of the shown clan (own clan id equal to savedBase) and anyone else each get
            // another set of word-1 items; keyReady must be set by loadAreas first.
            if (GameState.keyCodes[GameState.selectedIdx] == getCounter() && GameState.keyReady) {
                GameState.menuFlags[1] &= -134248449;
                GameState.menuFlags[1] |= 98304;
            } else if (baseOffset == savedBase && GameState.keyReady) {
                GameState.menuFlags[1] &= -134342657;
                GameState.menuFlags[1] |= 4096;
            } else {
                if (baseOffset <= 0) {
                    GameState.menuFlags[1] &= -126977;
                    GameState.menuFlags[1] |= 2048;
                } else
                    GameState.menuFlags[1] &= -129025;
                GameState.menuFlags[1] |= 134217728;
            }
        }
        // Entering 48 hides the items that parseHeader opened from the account flags, along with
        // four others.
        if (base == 48) {
            GameState.menuFlags[5] &= -1048577;
            GameState.menuFlags[3] &= -16385;
            GameState.menuFlags[5] &= -2097153;
            GameState.menuFlags[5] &= -4194305;
            GameState.menuFlags[5] &= -33;
            GameState.menuFlags[3] &= -32769;
        }
        // While a bonus pack state is positive, screen 21 hides items 24 and 25.
        if (GameState.bonusPackState > 0 && base == 21)
            GameState.menuFlags[2] &= -50331649;
        // Screen 82 shows item 118 only with account option bit 3.
        if (base == 82) {
            if ((mode2 & 8) == 0)
                GameState.menuFlags[3] &= -4194305;
            else
                GameState.menuFlags[3] |= 4194304;
        }
        if (base == 102) {
            // News menu items depend on fightCount and state.
            if (fightCount > 0) {
                GameState.menuFlags[4] |= 12288;
                GameState.menuFlags[4] &= -2049;
                if (state == 0) {
                    GameState.menuFlags[4] |= 512;
                    GameState.menuFlags[4] &= -1048577;
                } else {
                    GameState.menuFlags[4] |= 1048576;
                    GameState.menuFlags[4] &= -513;
                }
            } else {
                GameState.menuFlags[4] &= -1061377;
                GameState.menuFlags[4] |= 2048;
            }
            GameState.menuFlags[4] &= -4097;
        }
        if (base == 38)
            GameState.menuFlags[5] |= 256;
        if (base == 1) {
            // Entering the main menu resets all list navigation, so the next list starts at its
            // top with no clan named.
            GameState.needsReload = true;
            savedBase = 0;
            extraCount = 0;
            GameState.wrapStart = 0;
            GameState.lastSelected = 0;
            wantsRestart = false;
            stepType = (byte) 0;
            targetId = 0; // no clan is named: the players are all players, and the clans are asked again
            phaseType = 0;
            fromNews = false;
            fromRankings = false;
            alternate = false;
            visible = false;
        }
        // Entering the news menu marks the lists as opened from news, starting at page 0.
        if (base == 102) {
            fromNews = true;
            extraCount = 0;
            savedBase = 0;
        }
        if (base == 115) {
            extraCount = 0;
            savedBase = 0;
        }
        if (base == 115)
            fromRankings = true;
        // A forward step into chat tries a poll at once; sendUpdate still checks its own
        // conditions.
        if (base == 16 && forward)
            sendUpdate();
        if (base == 29 && !forward) {
            focus = gamesFocus;
            savedPos = gamesPos;
        }
        // Entering a timed screen stamps its start time and holds polling (changed).
        if (base == 31 || base == 55 || base == 56 || base == 39 || base == 40 || base == 42 || base == 92) {
            timer = GameState.game.frameStartTime;
            changed = true;
        }
        // finishing is kept only on the battle end and notice screens.
        if (GameState.game.finishing && base != 39 && base != 40 && base != 14 && base != 41 && base != 42 && base != 92 && base != 15)
            GameState.game.finishing = false;
        // A pending prompt answer never carries over to the new screen.
        GameState.game.pendingAction = -1;
        // With inlineTextEntry false, these text-entry screens set promptPending so the caller opens the input
        // box.
        if (!inlineTextEntry && (r == 9 || r == 10 || r == 11 || r == 57 || r == 58 || r == 116 || r == 121 || r == 122))
            promptPending = true;
        // A menu opens on its first item that the flag rules leave.
        cellCount = itemCount(base);
        // When the start item is hidden, the focus moves to the next item shown. List screens have
        // no table items, so findNextCell returns -1 there and the focus stays.
        if (forward && findNextCell(focus, 0) >= 0)
            focus = findNextCell(focus, 0);
        return true;
    }

    private static Object fontProbe = null;
    String statusText;
    boolean requestPending;
    int selected;
    int scrollY;
    private int stepCount;
    int returnBase;
    int returnFocus;
    int returnPos;

    // Maps the current command and focus to the next requestCode.
    private void applyCommandState() {
        // Runs only for target 14; it picks the request code from the screen being left and its
        // focus, then sends it.
        this.subType = this.focus; // the item that asks: request 83 picks its page by it
        if (this.base == 11) {
            // Screen 11 sends request 1 for input type 0 and 3 otherwise.
            GameState.request.requestCode = this.inputType == 0 ? 1 : 3;
        } else if (this.base == 9 && this.inputType == 2) {
            GameState.request.requestCode = 3;
        } else if (this.base == 10) {
            GameState.request.requestCode = 2;
        } else if (this.base == 0 && this.focus == 3) {
            // Item 3 of the silent start screen sends request 90.
            GameState.request.requestCode = 90;
        } else if (this.base == 88) {
            // Both text-kind flags are cleared so request 91 sends the headline's own id
            // (unitCodes[unitIndex]).
            GameState.request.requestCode = 91;
            this.inAlpha = false;
            this.inDigits = false;
        } else if (this.base == 7 || (this.base == 0 && this.focus == 0)) {
            if (this.text == null || this.text == "") {
                // The first contact (request 4) happens while no server text is known; after that
                // the start item logs in with request 2.
                GameState.request.requestCode = 4;
            } else {
                GameState.request.requestCode = 2;
            }
        } else if (this.base == 1) {
            // focus must be a valid index into the table read here, or this throws.
            GameState.request.requestCode = GameState.opcodeTableA[this.focus];
            GameState.listMode = GameState.request.requestCode == 44;
            GameState.editMode = GameState.request.requestCode == 20;
            this.canUp = false;
            this.canDown = false;
            if (GameState.listMode) {
                this.savedBase = this.baseOffset;
                this.targetId = this.baseOffset; // the own clan, which request 44 names
                GameState.listOffset = 0;
                this.phaseType = (byte) 0;
            }
            if (GameState.request.requestCode == 114) {
                this.alternate = true;
            }
            if (this.focus == 7) {
                this.stepType = (byte) 1;
            }
        } else if (this.base == 31) { // the answer to the server's question: Yes (the first item) or No
            GameState.request.requestCode = 15;
            // Request 15 writes this yes/no value as field 46 in initState's buildRequest, before
            // initState sets initialized to 1.
            this.initialized = this.focus == 0 ? 1 : 0;
        } else if (this.base == 28) {
            GameState.request.requestCode = 11;
        } else if (this.base == 32) {
            GameState.request.requestCode = 21;
        } else if (this.base == 29) {
            GameState.request.requestCode = 20;
        } else if (this.base == 79) {
            GameState.request.requestCode = 40;
        } else if (this.base == 33) {
            GameState.request.requestCode = 14;
        } else if (this.base == 39 || this.base == 40 || this.base == 42) {
            GameState.request.requestCode = 38;
        } else if (!(((this.base == 44 || this.base == 112) && this.focus == 0) || this.base == 45)) {
            // Reached only for screens other than 44 and 112 item 0 and other than 45, which send
            // 44 at the bottom. Screens 20, 107 and 121 send 43, and 44/112 items 2 and 7 and 19,
            // 46, 106, 116 send 41.
            if (!(this.base == 20 || this.base == 107 || this.base == 121)) {
                if (!(((this.base == 44 || this.base == 112) && (this.focus == 2 || this.focus == 7))
                        || this.base == 19 || this.base == 46 || this.base == 106 || this.base == 116)) {
                    if (this.base == 96) {
                        GameState.request.requestCode = 63;
                    } else if (!((this.base != 18 || this.focus != 5) && ((this.base != 43 || this.focus != 5) && (this.base != 111 || this.focus != 4)))) {
                        // Request 65 for player item 5 on 18 and 43, and item 4 on 111.
                        GameState.request.requestCode = 65;
                    } else if (!((this.base != 18 || this.focus != 3) && ((this.base != 43 || this.focus != 2) && ((this.base != 111 || this.focus != 2) && ((this.base != 44 || this.focus != 1) && (this.base != 112 || this.focus != 1)))))) {
                        // Request 113 for items 3 on 18, 2 on 43 and 111, and 1 on 44 and 112.
                        GameState.request.requestCode = 113;
                    } else if (!((this.base != 18 || this.focus != 4) && ((this.base != 43 || this.focus != 3) && (this.base != 111 || this.focus != 3)))) {
                        // Request 51 for item 4 on 18, and item 3 on 43 and 111.
                        GameState.request.requestCode = 51;
                    } else if (this.base == 43 && this.focus == 4) {
                        GameState.request.requestCode = 52;
                    } else if (this.base == 118) {
                        GameState.request.requestCode = 68;
                    } else if (this.base == 119) {
                        GameState.request.requestCode = 69;
                    } else if (this.base == 18) {
                        GameState.request.requestCode = 42;
                    } else if (this.base == 51) {
                        GameState.request.requestCode = 80;
                    } else if (this.base == 55) {
                        GameState.request.requestCode = 70;
                    } else if (this.base == 59) {
                        GameState.request.requestCode = 47;
                    } else if (this.base == 47) {
                        // focus must be a valid index into the table read here.
                        GameState.request.requestCode = GameState.opcodeTableD[this.focus];
                        // The request for screen 47 is also told not to mark itself busy.
                        this.busy = false;
                    } else if (this.base == 61) {
                        GameState.request.requestCode = 81;
                    } else if (this.base == 62) {
                        GameState.request.requestCode = 82;
                    } else if (this.base == 73) {
                        GameState.request.requestCode = 49;
                        // Request 49 sends request 91's id: the member's, once no text page's flag
                        // is left from a help or events page read before.
                        this.inAlpha = false;
                        // Both flags are cleared before request 49 goes out.
                        this.inDigits = false;
                    } else if (this.base == 74) {
                        GameState.request.requestCode = 48;
                    } else if (this.base == 75) {
                        GameState.request.requestCode = 45;
                    } else if (this.base == 76) {
                        GameState.request.requestCode = 46;
                    } else if (this.base == 77) {
                        GameState.request.requestCode = 35;
                    } else if (this.base == 93) {
                        GameState.request.requestCode = 50;
                    } else if (this.base == 95) {
                        GameState.request.requestCode = 62;
                    } else if (this.base == 94) {
                        GameState.request.requestCode = 67;
                    } else if (this.base == 99) {
                        GameState.request.requestCode = 72;
                    } else if (this.base == 17) {
                        if (this.focus == 7) {
                            // Items 7 and 6 of screen 17 ask for a player list (request 41) with
                            // stepType 0 or 2; the other items ask for news with request 91.
                            GameState.request.requestCode = 41;
                            this.wantsRestart = true;
                            this.stepType = (byte) 0;
                            this.canUp = false;
                            this.canDown = false;
                        } else if (this.focus == 6) {
                            GameState.request.requestCode = 41;
                            this.stepType = (byte) 2;
                            this.canUp = false;
                            this.canDown = false;
                            this.wantsRestart = false;
                        } else {
                            GameState.request.requestCode = 91;
                            this.inDigits = true;
                            this.inAlpha = false;
                            // Example: item 2 gives digitLimit 29, which the news reply turns back
                            // into focus 2.
                            this.digitLimit = (35 + this.focus) - 8;
                        }
                    } else if (this.base == 102) {
                        // focus must be a valid index into the table read here; focus 10 alone gets no
                        // delay.
                        GameState.request.requestCode = GameState.opcodeTableB[this.focus];
                        // Request code from opcodeTableB. canUp makes the lists opened from news
                        // send their news band.
                        this.delay = this.focus == 10 ? 0 : 1;
                        this.canUp = true;
                        GameState.editMode = false;
                        this.lastIndex = 0;
                    } else if (this.base == 103) {
                        GameState.request.requestCode = 107;
                    } else if (this.base == 113) {
                        GameState.request.requestCode = 111;
                    } else if (this.base == 104) {
                        GameState.request.requestCode = 105;
                    } else if (this.base == 105) {
                        GameState.request.requestCode = 106;
                    } else if (this.base == 109 || this.base == 110) {
                        GameState.request.requestCode = 108;
                    } else if (this.base == 115) {
                        // Requires focus to index within the table read here; the low two bits of focus-1
                        // give level 0..3, so focus 0 yields 3.
                        GameState.request.requestCode = GameState.opcodeTableC[this.focus];
                        // Example: focus 2 gives level 1 and band 21; focus 0 gives level 3.
                        this.level = (this.focus - 1) & 3;
                        this.canDown = true;
                    } else if (this.base == 117) {
                        GameState.request.requestCode = 17;
                    } else if (this.base == 13) {
                        GameState.request.requestCode = 55;
                    } else {
                        // Unreachable: the same test above already takes base 13.
                        if (this.base == 13) {
                            GameState.request.requestCode = 55;
                        } else if (this.base == 120) {
                            GameState.request.requestCode = 41;
                        } else if ((this.base != 48 || (this.focus != 3 && this.focus != 4 && this.focus != 5)) && this.base != 123) {
                            // Screen 48: item 6 asks for news with request 91 (its id is 40), item
                            // 8 sends 84, and the other items of 48 and of 53 ask for events with
                            // request 71.
                            if (this.base == 48 && this.focus == 6) {
                                GameState.request.requestCode = 91;
                                this.inAlpha = true;
                                this.inDigits = false;
                            } else if (this.base == 48 && this.focus == 8) {
                                GameState.request.requestCode = 84;
                            } else if (this.base == 48 || this.base == 53) {
                                GameState.request.requestCode = 71;
                                if (this.base == 48) {
                                    this.returnFocus = 0;
                                    this.extraCount = 0;
                                }
                                this.busy = true;
                            }
                        } else {
                            // Items 3, 4 and 5 of 48 and screen 123 send request 83, whose id
                            // buildRequest picks by base and subType.
                            GameState.request.requestCode = 83;
                        }
                    }
                } else {
                    GameState.request.requestCode = 41;
                    if (this.base != 106) {
                        this.canUp = false;
                        this.canDown = false;
                    }
                    if (this.base == 44 || this.base == 112) {
                        // Item 7 of the clan menu turns on extendedMode, in which a picked member
                        // leads to screen 73.
                        GameState.extendedMode = this.focus == 7;
                    }
                }
            } else {
                GameState.request.requestCode = 43;
            }
        } else {
            GameState.request.requestCode = 44;
        }
        // States 0..4 reset replyScreen to 7 when sound is enabled and 0 otherwise, so these entry
        // screens restore the sound-dependent code.
        if (GameState.request.requestCode <= 4) {
            // The start screen is 7 with sound and 0 without.
            this.replyScreen = GameState.soundEnabled ? 7 : 0;
            this.curCode = this.replyScreen;
        } else if (GameState.request.requestCode == 11 || GameState.request.requestCode == 21 || GameState.request.requestCode == 47 || GameState.request.requestCode == 48 || GameState.request.requestCode == 46) {
            // Request codes 11, 21, 46, 47 and 48 return to the main menu.
            this.curCode = 1;
            this.replyScreen = 1;
        } else if (GameState.request.requestCode == 107 || GameState.request.requestCode == 111 || GameState.request.requestCode == 105 || GameState.request.requestCode == 106) {
            // News requests return to the news menu 102; 38 to the battle screen 41; 45 to the
            // clan menu; 49 to the member list; 68 to the game page; 69 to screen 38.
            this.replyScreen = 102;
            this.curCode = this.replyScreen;
        } else if (GameState.request.requestCode == 38) {
            this.replyScreen = 41;
            this.curCode = this.replyScreen;
        } else if (GameState.request.requestCode == 45) {
            this.replyScreen = 44;
            this.curCode = this.replyScreen;
        } else if (GameState.request.requestCode == 49) {
            this.replyScreen = 46;
            this.curCode = this.replyScreen;
        } else if (GameState.request.requestCode == 68) {
            this.replyScreen = 18;
            this.curCode = this.replyScreen;
        } else if (GameState.request.requestCode == 69) {
            this.replyScreen = 38;
            this.curCode = this.replyScreen;
        } else if (GameState.request.requestCode == 14) {
            this.replyScreen = 1;
            // Request 14 returns to the main menu or, with initialized 0, to screen 29.
            this.curCode = 29;
        } else if (GameState.request.requestCode == 71 && this.base == 53 || GameState.request.requestCode == 72 || this.base == 123) {
            // Event requests from 53, 72 and screen 123 return to 48. Request 70 keeps the
            // previous return screens, and every other request returns to its own screen.
            this.replyScreen = 48;
            this.curCode = this.replyScreen;
        } else if (GameState.request.requestCode != 70) {
            this.replyScreen = this.base;
            this.curCode = this.replyScreen;
        }
        // These states reuse the position saved by handleSoftKey as replyScreen and replyFocus;
        // every other state zeroes replyFocus and curMode.
        if (GameState.request.requestCode == 81 || GameState.request.requestCode == 82 || GameState.request.requestCode == 67 || GameState.request.requestCode == 62 || GameState.request.requestCode == 63) {
            // These requests come from an option screen, so they return to the screen and focus
            // saved when 50 or 51 was entered.
            this.replyScreen = this.returnBase;
            this.curCode = this.replyScreen;
            this.replyFocus = this.returnFocus;
            this.curMode = this.replyFocus;
        } else {
            this.replyFocus = 0;
            this.curMode = 0;
        }
        // currentState remembers the request, initState encodes it with a new seed, and enqueue
        // hands it to the request thread.
        GameState.currentState = GameState.request.requestCode;
        GameState.pendingState = -1;
        initState();
        GameState.request.enqueue();
    }
    

    /**
     * Validates the bytes copied by commandAction; on failure an error dialog returns to the same
     * screen. Types 1 and 2 add a second line, and dotsAllowed is passed to pushDialog as
     * isChoice.
     */
    protected final boolean checkInput() {
        boolean dotsAllowed = false;
        if (validateBytes(GameState.inputBytes, 0, GameState.inputLength, this.base == 9)) {
            return true;
        }
        String mode = TextPanel.fontAt(9);
        if (this.inputType == 1 || this.inputType == 2) {
            mode = new StringBuffer().append(mode).append("&&").append(TextPanel.fontAt(10)).toString();
            dotsAllowed = true;
        }
        pushDialog(null, mode, this.base, dotsAllowed, true, 4, false, true);
        return false;
    }

    /**
     * Keeps only the accepted characters and returns them; resultText holds the same string. Mode
     * 0 takes letters, digits, '.' and '_'; mode 1 also '@' and '#'; mode 2 single-byte chars and
     * Cyrillic 1040..1103; any other mode returns "". Example: filterText("a b!", 0) gives "ab".
     */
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
                accept = ch == (ch & 255) || ch >= 1040 && ch < 1104;
            } else {
                accept = false;
            }
            if (accept) {
                this.resultText = new StringBuffer().append(this.resultText).append(text.charAt(i)).toString();
            }
        }
        return this.resultText;
    }

    private boolean inDigits;
    private boolean inAlpha;
    private boolean canUp;
    private boolean canDown;
    int lives;
    int slotB;
    int gold;
    int bonus;
    int rowIndex;
    int colIndex;

    /**
     * Screen 9 allows 4..25 characters from mode 0 with no dot marker at either end; other screens
     * allow 4..50 from mode 1. The text passes only when filtering leaves it unchanged, and any
     * exception counts as a failure.
     */
    private boolean validateBytes(byte[] data, int offset, int length, boolean allowDots) {
        try {
            int maxLen = allowDots ? 25 : 50;
            int mode = allowDots ? 0 : 1;
            String text = TextPanel.bytesToString(data, 0, length);
            if (text == null || text.length() < 4 || text.length() > maxLen) {
                return false;
            }
            if (allowDots && (text.startsWith(TextPanel.dotMarker) || text.endsWith(TextPanel.dotMarker))) {
                return false;
            }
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

    /**
     * Shows a native Form with one TextField and OK/Cancel and blocks the calling thread until one
     * is pressed. run() calls it from the loop thread, so the game loop pauses meanwhile;
     * commandAction, on the UI thread, clears waiting.
     */
    protected final void showTextPrompt(String title, String hint) {
        GameState.inputForm = new Form(title);
        GameState.okCommand = new Command(TextPanel.fontAt(6), 4, 1);
        GameState.cancelCommand = new Command(TextPanel.fontAt(7), 2, 0);
        // Command type 4 is OK and 2 is BACK. The field holds up to 120 characters, and 65536 is
        // the PASSWORD modifier, used when the title is label 75.
        GameState.inputField = new TextField(new StringBuffer().append(TextPanel.fontAt(5)).append(":").toString(), hint, 120, (title != null && title.equals(TextPanel.labelAt(75))) ? 65536 : 0);
        GameState.inputForm.append(GameState.inputField);
        GameState.inputForm.addCommand(GameState.okCommand);
        GameState.inputForm.addCommand(GameState.cancelCommand);
        GameState.inputForm.setCommandListener(this);
        this.waiting = true;
        GameState.game.pendingAction = -1;
        // The loop waits in 50 ms steps, then switches back and waits until the canvas is current
        // again before the prompt objects are dropped.
        GameState.game.midlet.display.setCurrent(GameState.inputForm);
        while (this.waiting) {
            GameUtil.sleep(50L);
        }
        GameState.game.midlet.display.setCurrent(GameState.game);
        Thread.yield();
        do {
            GameUtil.sleep(15L);
        } while (GameState.game.midlet.display.getCurrent() != GameState.game);
        GameState.inputForm = null;
        GameState.okCommand = null;
        GameState.cancelCommand = null;
        GameState.inputField = null;
        // When inlineTextEntry is false, listed bases turn the user's answer into action 12 (yes) or 13
        // (no); otherwise no action is pending.
        if (!this.inlineTextEntry) {
            // On every listed text screen the answer becomes action 12 for OK or 13 for Back,
            // which run() then acts on.
            if (this.base == 9 || this.base == 10) {
                GameState.game.pendingAction = this.answerFlag ? (byte) 12 : (byte) 13;
                return;
            }
            if (this.base == 11 || this.base == 57 || this.base == 58) {
                GameState.game.pendingAction = this.answerFlag ? (byte) 12 : (byte) 13;
                return;
            } else if (this.base == 116 || this.base == 121) {
                GameState.game.pendingAction = this.answerFlag ? (byte) 12 : (byte) 13;
                return;
            } else if (this.base == 122) {
                GameState.game.pendingAction = this.answerFlag ? (byte) 12 : (byte) 13;
                return;
            }
        }
        GameState.game.pendingAction = -1;
    }

    /**
     * Puts a message over the screen by storing it in GameState and stepping forward to 125, which
     * saves the current screen for going back. A dialog already shown is closed first. The saved
     * restartState is restored by popDialog; type 3 cancels any timed notice, and type 1 pauses
     * music while sound is on.
     */
    public final void pushDialog(String title, String message, int returnState, boolean isChoice, boolean hasButtons, int type, boolean forceCommandArea, boolean singleChoice) {
        if (GameState.game.restartState == 0 && this.base == 125) {
            popDialog();
        }
        GameState.dialogMessage = message;
        GameState.dialogTitle = title;
        GameState.dialogReturnState = returnState;
        GameState.dialogChoice = isChoice;
        GameState.dialogButtons = hasButtons;
        GameState.dialogType = type;
        GameState.dialogSingle = singleChoice;
        GameState.savedWantsRestart = GameState.game.restartState;
        if (GameState.dialogType == 3) {
            GameState.game.scheduledEventTime = -1L;
            GameUtil.clock = GameUtil.clockStart;
        }
        this.dirty = true;
        this.hint = (byte) 4;
        if (GameState.dialogType == 1 && GameState.isSoundOn) {
            GameState.game.pauseMusic();
            Thread.yield();
        }
        GameState.game.restartState = 0;
        applyAction(125, true);
        if (forceCommandArea) {
            onDialogOpen();
            GameState.game.refresh();
        }
    }

    /**
     * Called by pushDialog with forceCommandArea before it refreshes.
     */
    void onDialogOpen() {
    }
    
    /**
     * Acts only while a dialog is shown and restartState is 0: it clears the dialog fields,
     * restores restartState and steps back to dialogReturnState when that is 0 or more, restoring
     * the saved focus.
     */
    public final void popDialog() {
        if (GameState.game.restartState == 0 && this.base == 125) {
            if (GameState.dialogType == 1 && GameState.isSoundOn) {
                GameState.game.playMusic();
            }
            GameState.dialogMessage = null;
            GameState.dialogTitle = null;
            GameState.dialogChoice = false;
            GameState.dialogButtons = false;
            GameState.dialogType = -1;
            this.hint = (byte) 4;
            GameState.game.restartState = GameState.savedWantsRestart;
            if (GameState.dialogReturnState >= 0) {
                applyAction(GameState.dialogReturnState, false);
            }
        }
    }

    private int handleSoftKey(int key) {
        // Key 34 stores the current position in the return fields, then becomes 35 if the reply is
        // accepted or 125 (an error dialog returning to this base) otherwise.
        if (key == 34) {
            this.returnBase = this.base;
            this.returnFocus = this.focus;
            this.returnPos = this.savedPos;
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

    /**
     * Reads the selected unit's bytes in sections 147, 148 and 149. A value below 13 gives 0 and
     * below minDigit gives 1; type -1 stops there with -1. Otherwise a section 148 value below 127
     * and below firstLimits[type] gives 2, and the same test on 149 with secondLimits gives 3;
     * anything else gives -1.
     */
    private int classifyValue(int type) {
        if (GameState.game.scriptBytes[GameState.game.scriptOffsets[147] + GameState.selectedUnit[0]] < 13) {
            return 0;
        }
        if (GameState.game.scriptBytes[GameState.game.scriptOffsets[147] + GameState.selectedUnit[0]] < this.minDigit) {
            return 1;
        }
        if (type < 0) {
            return -1;
        }
        if (GameState.game.scriptBytes[GameState.game.scriptOffsets[148] + GameState.selectedUnit[0]] < Byte.MAX_VALUE && GameState.game.scriptBytes[GameState.game.scriptOffsets[148] + GameState.selectedUnit[0]] < GameState.firstLimits[type]) {
            return 2;
        }
        if (GameState.game.scriptBytes[GameState.game.scriptOffsets[149] + GameState.selectedUnit[0]] < Byte.MAX_VALUE && GameState.game.scriptBytes[GameState.game.scriptOffsets[149] + GameState.selectedUnit[0]] < GameState.secondLimits[type]) {
            return 3;
        }
        return -1;
    }

    void onSelect(int index) {
    }

    /**
     * Fails when args is null or no account is logged in. Otherwise the three strings are stored
     * and labels[0] is saved as a record holding args[3].
     */
    protected final boolean setOptions(String[] args) {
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

    /**
     * Returns the shared labels array while logged in, else null.
     */
    public final String[] getOptions() {
            String[] result;
        if (getCounter() == 0) {
            result = null;
        } else {
            result = this.labels;
        }
        return result;
    }

    /**
     * Returns one table section as a string, one char per unsigned byte: section 161 when altText
     * is set, else 162.
     */
    final String readString() {
        String result = "";
        int i;
        if (GameState.request.altText) {
            i = GameState.game.scriptOffsets[161];
            while (true) {
                if (i >= GameState.game.scriptOffsets[162]) {
                    break;
                } else {
                    result = new StringBuffer().append(result).append((char)(GameState.game.scriptBytes[i] & 255)).toString();
                    this.minByte = (byte) (this.minByte - 1);
                    i++;
                }
            }
        } else {
            this.minByte = (byte) 0;
            for (i = GameState.game.scriptOffsets[162]; i < GameState.game.scriptOffsets[163]; i++) {
                result = new StringBuffer().append(result).append((char)(GameState.game.scriptBytes[i] & 255)).toString();
            }
        }
        return result;
    }

    /**
     * True for cursorX 0, for 1 when the request token is 0, and for 2 when it is not; any other
     * value gives false.
     */
    final boolean isCompleted() {
        boolean isDone;
        if (this.cursorX == 0 || (this.cursorX == 1 && GameState.request.token == 0) || (this.cursorX == 2 && GameState.request.token != 0)) {
            isDone = true;
        } else {
            isDone = false;
        }
        return isDone;
    }

    private boolean busy;

    /**
     * Loads the saved name and key into rowValues and textBytes. Only when both records are
     * non-empty are the buffers replaced; a failure is ignored, so the counts already in GameState
     * then decide the result.
     */
    private static boolean loadStrings() {
        try {
            String d = GameUtil.loadRecord(GameUtil.nameRecord);
            String e = GameUtil.loadRecord(GameUtil.keyRecord);
            if (!(d == null || d.length() <= 0 || e == null || e.length() <= 0)) {
                for (int i = 0; i < d.length(); i++) {
                    GameState.rowValues[i] = (byte) d.charAt(i);
                }
                GameState.rowCount = d.length();
                for (int i2 = 0; i2 < e.length(); i2++) {
                    GameState.textBytes[i2] = (byte) e.charAt(i2);
                }
                GameState.textLength = e.length();
            }
        } catch (Exception e2) {
        }
        if (GameState.rowCount > 0 && GameState.textLength > 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws a fresh non-negative seed, encodes the current request code into
     * GameState.request.pendingText, and marks the reply as one that returns to replyScreen.
     */
    final void initState() {
        this.seed = GameState.random.nextRandom(-1) & Integer.MAX_VALUE;
        buildRequest(-1);
        this.initialized = 1;
    }

    /**
     * Builds the new game summary of rows 22..27. Each row is a title from section 96 and ':',
     * then its value: the game type name, both counts of section 91/92, the time limit or the
     * no-limit word, or for rows 23..25 an item name via sections 95 and 94.
     */
    private void buildSummary() {
        String output = "";
        for (int idx = 22; idx <= 27; idx++) {
            if (idx > 22) {
                output = new StringBuffer().append(new StringBuffer().append(output).append('&').toString()).append('&').toString();
            }
            output = new StringBuffer().append(output).append(TextPanel.textTable[0][0 + (GameState.game.scriptBytes[GameState.game.scriptOffsets[96] + idx] & 255)]).toString();
            output = new StringBuffer().append(new StringBuffer().append(output).append(':').toString()).append('&').toString();
            String value = "";
            switch (idx) {
                case 22:
                    value = new StringBuffer().append(value).append(GameState.labelTable[0][this.optionIndex]).toString();
                    break;
                case 26:
                    value = new StringBuffer().append(value).append((int) GameState.game.scriptBytes[GameState.game.scriptOffsets[91] + this.colorOption]).append(" - ").append((int) GameState.game.scriptBytes[GameState.game.scriptOffsets[92] + this.colorOption]).toString();
                    break;
                case 27:
                    value = new StringBuffer().append(value).append(GameState.game.scriptBytes[GameState.game.scriptOffsets[93] + this.extraOption] < 127 ? new StringBuffer().append((int) GameState.game.scriptBytes[GameState.game.scriptOffsets[93] + this.extraOption]).append(" ").append(TextPanel.fontAt(0)).toString() : TextPanel.fontAt(1)).toString();
                    break;
            }
            if (value != "") {
                output = new StringBuffer().append(output).append(value).toString();
            } else {
                // Rows 23, 24 and 25 index their entries with sideOption, firstOption and secondOption.
                output = new StringBuffer().append(output).append(TextPanel.textTable[0][0 + (GameState.game.scriptBytes[GameState.game.scriptOffsets[94] + GameState.game.scriptBytes[GameState.game.scriptOffsets[95] + idx] + (idx == 23 ? this.sideOption : idx == 24 ? this.firstOption : this.secondOption)] & 255)]).toString();
            }
        }
        // '&' separates the lines of the built text, so a doubled '&' leaves an empty line between
        // rows.
        TextPanel.show(output, 1);
    }

    /**
     * Показать сведения о стороне page.
     *
     * @param extended true - без заголовка, чисел и времени, с итоговой строкой в конце
     */
    private void showInfo(boolean extended) {
        String info = "";

        // Only the short form shows the headline and the game's name.
        if (!extended) {
            info = new StringBuffer().append(info).append(TextPanel.textTable[0][278]).toString();
            info = new StringBuffer().append(info).append('&').toString();
            // A side name spans sideNameIndex[page] to sideNameIndex[page + 1], so the index table
            // needs one entry past the last game.
            info = new StringBuffer().append(info)
                    .append(TextPanel.bytesToString(GameState.sideNames, GameState.sideNameIndex[this.page],
                    GameState.sideNameIndex[(this.page + 1)] - GameState.sideNameIndex[this.page]))
                    .toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append('&').toString();
        }

        for (int i = 22; i <= 27; i++) {
            String value = "";

            // Row 23 lists both players: the name, the race chosen by bit 0 (side 0) or bit 1
            // (side 1) of sideStats[0], and, in the short form, the player's count.
            if (i == 23) {
                info = new StringBuffer().append(info).append(TextPanel.textTable[0][276]).toString();
                info = new StringBuffer().append(info).append('&').toString();
                info = new StringBuffer()
                        .append(info)
                        .append(TextPanel.bytesToString(GameState.sideUnitNames[0], GameState.sideUnitIndex[0][this.page],
                        GameState.sideUnitIndex[0][(this.page + 1)] - GameState.sideUnitIndex[0][this.page]))
                        .toString();
                info = new StringBuffer().append(info).append('&').toString();
                info = new StringBuffer()
                        .append(info)
                        .append(TextPanel.textTable[0][(0 + (GameState.game.scriptBytes[(GameState.game.scriptOffsets[94] + GameState.game.scriptBytes[(GameState.game.scriptOffsets[95] + 23)] + (GameState.sideStats[0][this.page] & 0x1))] & 0xFF))])
                        .toString();
                if (!extended) {
                    info = new StringBuffer().append(info).append('&').toString();
                    info = new StringBuffer().append(info).append(GameState.sideCounts[0][this.page])
                            .toString();
                }
                info = new StringBuffer().append(info).append('&').toString();
                info = new StringBuffer().append(info).append('&').toString();

                info = new StringBuffer().append(info).append(TextPanel.textTable[0][277]).toString();
                // Side 1's name is printed only when the game has one.
                if (GameState.sideUnitIndex[1][(this.page + 1)] > GameState.sideUnitIndex[1][this.page]) {
                    info = new StringBuffer().append(info).append('&').toString();
                    info = new StringBuffer()
                            .append(info)
                            .append(TextPanel.bytesToString(GameState.sideUnitNames[1], GameState.sideUnitIndex[1][this.page],
                            GameState.sideUnitIndex[1][(this.page + 1)] - GameState.sideUnitIndex[1][this.page]))
                            .toString();
                }
                info = new StringBuffer().append(info).append('&').toString();
                info = new StringBuffer()
                        .append(info)
                        .append(TextPanel.textTable[0][(0 + (GameState.game.scriptBytes[(GameState.game.scriptOffsets[94] + GameState.game.scriptBytes[(GameState.game.scriptOffsets[95] + 23)] + (GameState.sideStats[0][this.page] >> 1 & 0x1))] & 0xFF))])
                        .toString();
                if (!extended) {
                    info = new StringBuffer().append(info).append('&').toString();
                    info = new StringBuffer().append(info).append(GameState.sideCounts[1][this.page])
                            .toString();
                    info = new StringBuffer().append(info).append('&').toString();
                    info = new StringBuffer().append(info).append('&').toString();

                    info = new StringBuffer().append(info)
                            .append(TextPanel.textTable[0][279]).toString();
                    info = new StringBuffer().append(info).append('&').toString();
                    // минуты переводятся в вид ЧЧ:ММ
                    int totalMinutes = GameState.sideTurnLength[this.page] * GameState.sideStats[5][this.page];
                    int hours = totalMinutes / 60;
                    int minutes = totalMinutes % 60;
                    info = new StringBuffer().append(info).append(hours < 10 ? "0" : "")
                            .append(hours).append(":").append(minutes < 10 ? "0" : "").append(minutes).toString();
                }

            } else {
                info = new StringBuffer().append(info)
                        .append(TextPanel.textTable[0][(0 + (GameState.game.scriptBytes[(GameState.game.scriptOffsets[96] + i)] & 0xFF))])
                        .toString();
                info = new StringBuffer().append(info).append(':').toString();
                info = new StringBuffer().append(info).append('&').toString();

                switch (i) {
                    // Row 26 shows the range sideStats[4] - sideStats[5]; row 27 shows the limit
                    // with its unit word, or the no-limit text when it is 127 or more.
                    case 26:
                        value = new StringBuffer().append(GameState.sideStats[4][this.page]).append(" - ")
                                .append(GameState.sideStats[5][this.page]).toString();
                        break;

                    case 27:
                        if (GameState.sideStats[6][this.page] < 127) {
                            value = new StringBuffer().append(GameState.sideStats[6][this.page]).append(" ")
                                    .append(TextPanel.fontAt(0)).toString();
                        } else {
                            value = TextPanel.fontAt(1);
                        }
                        break;

                    default:
                        break;
                }

                if (value == "") {
                    // Row 22 is the race name, the other rows an item name picked by sideStats 2
                    // (row 24) or 3 (row 25).
                    if (i == 22) {
                        value = TextPanel.bytesToString(GameState.raceNames, GameState.raceIndex[this.page],
                                GameState.raceIndex[(this.page + 1)] - GameState.raceIndex[this.page]);
                    } else {
                        int j = i == 23 ? GameState.sideStats[0][this.page] >> 1 & 1
                                : (i == 24 ? (int) GameState.sideStats[2][this.page] : (int) GameState.sideStats[3][this.page]);
                        value = TextPanel.textTable[0][(0 + (GameState.game.scriptBytes[(GameState.game.scriptOffsets[94] + GameState.game.scriptBytes[(GameState.game.scriptOffsets[95] + i)] + j)] & 0xFF))];
                    }
                }
            }

            info = new StringBuffer().append(info).append(value).toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append('&').toString();
        }

        // The join screen ends with an extra closing line.
        if (extended) {
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append(TextPanel.textTable[0][296]).toString();
        }

        TextPanel.show(info, 1);
    }

    /**
     * Показать сведения о предмете.
     *
     * @param item индекс в таблицах предметов; меньше нуля - переносимый предмет
     */
    private void showItem(int item) {
        // item >= 0 reads a listed player from the list tables; item < 0 reads the own account
        // that parseHeader stored in the carried* fields and default* numbers.
        String info = "";

        info = new StringBuffer().append(info).append(TextPanel.textTable[0][255]).toString();
        info = new StringBuffer().append(info).append('&').toString();
        // First the rating, then the score.
        info = new StringBuffer().append(info).append(item >= 0 ? (int) GameState.itemStats[0][item] : (int) GameState.carriedStats[0]).toString();
        info = new StringBuffer().append(info).append('&').toString();

        info = new StringBuffer().append(info).append(TextPanel.textTable[0][256]).toString();
        info = new StringBuffer().append(info).append(' ').toString();
        info = new StringBuffer().append(info).append(item >= 0 ? GameState.itemValues[item] : this.defaultName).toString();

        // The own account also shows its amount.
        if (item < 0) {
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append(TextPanel.textTable[0][268]).toString();
            info = new StringBuffer().append(info).append(' ').toString();
            info = new StringBuffer().append(info).append(this.defaultAmount).toString();
        }

        // Bonuses are printed only when at least one of the three is positive, each as sign char
        // 144 + i followed by its value; commandAction keeps those chars out of typed text.
        if (((item >= 0) && (
                (GameState.itemBonuses[0][item] > 0) || (GameState.itemBonuses[1][item] > 0) || (GameState.itemBonuses[2][item] > 0))) ||
                ((item < 0) && ((GameState.carriedBonuses[0] > 0) || (GameState.carriedBonuses[1] > 0) || (GameState.carriedBonuses[2] > 0)))) {
            info = new StringBuffer().append(info).append('&').toString();
            boolean first = true;
            for (int i = 0; i < 3; i++) {
                if (((item >= 0) && (GameState.itemBonuses[i][item] > 0)) || (
                        (item < 0) && (GameState.carriedBonuses[i] > 0))) {
                    if (!first) {
                        info = new StringBuffer().append(info).append(' ').toString();
                    }

                    info = new StringBuffer().append(info).append((char) (144 + i)).toString();
                    info = new StringBuffer()
                            .append(info)
                            .append(item >= 0 ? (int) GameState.itemBonuses[i][item] : (int) GameState.carriedBonuses[i]).toString();
                    first = false;
                }
            }
        }
        info = new StringBuffer().append(info).append('&').toString();

        // The clan line shows the clan name, or a no-clan text; for the own account a positive
        // clan id decides.
        if (((item >= 0) && (GameState.itemFlags[item] > 0)) || (
                (item < 0) && (this.baseOffset > 0))) {
            info = new StringBuffer().append(info).append(TextPanel.textTable[0][257]).toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer()
                    .append(info)
                    .append(TextPanel.bytesToString(item >= 0 ? GameState.nameTexts : GameState.carriedName,
                    item >= 0 ? (int) GameState.nameIndex[item] : 0,
                    (item >= 0 ? (int) GameState.nameIndex[(item + 1)] : GameState.carriedNameLength) - (item >= 0 ? GameState.nameIndex[item] :
                    (short) 0))).toString();
        } else {
            info = new StringBuffer().append(info).append(TextPanel.textTable[0][258]).toString();
        }

        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append(TextPanel.textTable[0][259]).toString();
        info = new StringBuffer().append(info).append(' ').toString();
        // The second of these lines is itemPoints[0] minus itemPoints[1]; for example 30 and 12
        // show 18.
        info = new StringBuffer().append(info).append(item >= 0 ? GameState.itemPoints[1][item] : (int) GameState.carriedPoints[1]).toString();

        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append(TextPanel.textTable[0][260]).toString();
        info = new StringBuffer().append(info).append(' ').toString();
        info = new StringBuffer().append(info).append(item >= 0 ? GameState.itemPoints[0][item] - GameState.itemPoints[1][item] : GameState.carriedPoints[0] - GameState.carriedPoints[1]).toString();

        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append(TextPanel.textTable[0][261]).toString();
        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append(item >= 0 ? GameState.itemRates[item] : this.defaultRate).toString();
        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append(TextPanel.textTable[0][262]).toString();

        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append(item >= 0 ? GameState.itemLevels[item] : this.defaultLevel).toString();
        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer().append(info).append('&').toString();

        // Five attribute lines with labels 299..303, taken from itemStats rows 1..5.
        for (int i = 0; i <= 4; i++) {
            info = new StringBuffer().append(info).append(TextPanel.textTable[0][(i + 299)]).toString();
            info = new StringBuffer().append(info).append(' ').toString();
            info = new StringBuffer().append(info).append(item >= 0 ? (int) GameState.itemStats[(i + 1)][item] : (int) GameState.carriedStats[(i + 1)]).toString();
            info = new StringBuffer().append(info).append('&').toString();
        }

        info = new StringBuffer().append(info).append('&').toString();

        // The own account adds its level text (246 + kind2) and owner string.
        if (item < 0) {
            info = new StringBuffer().append(info).append(TextPanel.textTable[0][263]).toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append(TextPanel.textTable[0][(246 + this.kind2)]).toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append('&').toString();

            info = new StringBuffer().append(info).append(TextPanel.textTable[0][264]).toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append(this.owner).toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append('&').toString();
        }

        info = new StringBuffer().append(info).append(TextPanel.textTable[0][265]).toString();
        info = new StringBuffer().append(info).append('&').toString();
        info = new StringBuffer()
                .append(info)
                .append(TextPanel.bytesToString(item >= 0 ? GameState.itemTexts : GameState.carriedText,
                item >= 0 ? (int) GameState.itemTextIndex[item] : 0,
                (item >= 0 ? (int) GameState.itemTextIndex[(item + 1)] : GameState.carriedTextLength) - (item >= 0 ? GameState.itemTextIndex[item] :
                (short) 0))).toString();

        // A positive ban kind adds label 265 + kind (kind 1 gives 266) and the ban text.
        if (((item >= 0) && (GameState.itemCurses[item] > 0)) || (
                (item < 0) && (GameState.carriedCurse > 0))) {
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer().append(info).append(TextPanel.textTable[0][(265 + (item >= 0 ? GameState.itemCurses[item] : GameState.carriedCurse))]).toString();
            info = new StringBuffer().append(info).append('&').toString();
            info = new StringBuffer()
                    .append(info)
                    .append(TextPanel.bytesToString(item >= 0 ? GameState.itemCurseTexts : GameState.carriedCurseText,
                    item >= 0 ? (int) GameState.itemCurseIndex[item] : 0,
                    (item >= 0 ? (int) GameState.itemCurseIndex[(item + 1)] : GameState.carriedCurseLength) - (item >= 0 ? GameState.itemCurseIndex[item] :
                    (short) 0))).toString();
        }

        TextPanel.show(info, 1);
    }

    /**
     * Builds a clan page from the tables loadScene filled: the name, the bonuses one per line, the
     * leader text (the members bytes), three counts from itemPoints and itemValues, and the extra
     * text.
     */
    private static void showUnit(int unit) {
        String information = "";
        information = new StringBuffer().append(information).append(TextPanel.bytesToString(GameState.nameTexts, GameState.nameIndex[unit], GameState.nameIndex[(unit + 1)] - GameState.nameIndex[unit])).toString();
        if ((GameState.itemBonuses[0][unit] > 0) || (GameState.itemBonuses[1][unit] > 0) || (GameState.itemBonuses[2][unit] > 0)) {
            information = new StringBuffer().append(information).append('&').toString();
            information = new StringBuffer().append(information).append('&').toString();
            boolean first = true;
            for (int i = 0; i < 3; i++) {
                if (GameState.itemBonuses[i][unit] > 0) {
                    if (!first)
                        information = new StringBuffer().append(information).append('&').toString();
                    information = new StringBuffer().append(information).append((char) (144 + i)).toString();
                    information = new StringBuffer().append(information).append(GameState.itemBonuses[i][unit]).toString();
                    first = false;
                }
            }
        }
        information = new StringBuffer().append(information).append('&').toString();
        information = new StringBuffer().append(information).append('&').toString();

        information = new StringBuffer().append(information).append(TextPanel.textTable[0][269]).toString();
        information = new StringBuffer().append(information).append(' ').toString();
        information = new StringBuffer().append(information).append(TextPanel.bytesToString(GameState.unitTypeText, 0, GameState.unitTypeLength)).toString();
        information = new StringBuffer().append(information).append('&').toString();

        information = new StringBuffer().append(information).append('&').toString();
        information = new StringBuffer().append(information).append(TextPanel.textTable[0][270]).toString();
        information = new StringBuffer().append(information).append(' ').toString();
        information = new StringBuffer().append(information).append(GameState.itemPoints[2][unit]).toString();

        information = new StringBuffer().append(information).append('&').toString();
        information = new StringBuffer().append(information).append(TextPanel.textTable[0][271]).toString();
        information = new StringBuffer().append(information).append(' ').toString();
        information = new StringBuffer().append(information).append(GameState.itemValues[unit]).toString();

        information = new StringBuffer().append(information).append('&').toString();
        information = new StringBuffer().append(information).append(TextPanel.textTable[0][272]).toString();
        information = new StringBuffer().append(information).append(' ').toString();
        information = new StringBuffer().append(information).append(GameState.itemPoints[1][unit]).toString();

        information = new StringBuffer().append(information).append('&').toString();
        information = new StringBuffer().append(information).append(TextPanel.textTable[0][273]).toString();
        information = new StringBuffer().append(information).append(' ').toString();
        information = new StringBuffer().append(information).append(GameState.itemPoints[0][unit] - GameState.itemPoints[1][unit]).toString();

        information = new StringBuffer().append(information).append('&').toString();
        information = new StringBuffer().append(information).append('&').toString();
        information = new StringBuffer().append(information).append(TextPanel.textTable[0][275]).toString();
        information = new StringBuffer().append(information).append(' ').toString();
        information = new StringBuffer().append(information).append(TextPanel.bytesToString(GameState.unitNoteText, 0, GameState.unitNoteLength)).toString();

        TextPanel.show(information, 1);
    }

    final void processFrame() {
        this.items = null;
        if (!GameState.request.received) {
            return;
        }
        // The link left a reply of records (u32 length, then the code and payload): copy it and
        // count the records for runScript.
        this.data = new byte[GameState.responseLength];
        copyBuffer();
        this.offset = 0;
        this.maxValue = 0;
        this.codeLength = 0;
        // Example: a 17-byte reply with records of length 6 and 3 counts 2, since each record
        // takes 4 + length bytes; a trailing part shorter than 5 bytes is not counted.
        for (int at = 0; at + 5 <= GameState.responseLength; this.codeLength++) {
            at += 4 + ((data[at] & 0xFF) << 24 | (data[at + 1] & 0xFF) << 16 | (data[at + 2] & 0xFF) << 8 | data[at + 3] & 0xFF);
        }

        try {
            // A mode or state left set by an earlier reply becomes 2 when records arrived and 0
            // when none did.
            if (this.mode > 0) {
                this.mode = (byte)(this.codeLength > 0 ? 2 : 0);
            }
            if (this.state > 0) {
                this.state = (byte)(this.codeLength > 0 ? 2 : 0);
            }

            runScript();
            // The reply to the first turn request (30) moves the battle from phase 1 to polling
            // phase 2.
            if (GameState.request.requestCode == 30 && GameState.game.phase == 1) {
                GameState.game.phase = 2;
                GameState.selectedIndex = -1;
                GameState.step = 0;
            }
            if (GameState.request.requestCode == 55) {
                GameState.game.showStatusText(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // A reply that fails to parse counts as fully read, so polling goes on. On the waiting
            // screen outside a battle, most request codes show screen 63.
            this.codeLength = 0;
            GameState.pageCount = 7;
            if (this.base == 14 &&
                    !GameState.game.battleActive &&
                    GameState.request.requestCode != 60 &&
                    GameState.request.requestCode != 0 &&
                    GameState.request.requestCode != 39 &&
                    GameState.request.requestCode != 31 &&
                    GameState.request.requestCode != 30) {
                applyAction(63, true);
            }
        }

        // Cleared last, so a reply is read only once.
        GameState.request.received = false;
    }

    /**
     * Выполнить команды из буфера data: у каждой 4 байта длины и байт кода.
     */
    final void runScript() {
        // Each record is a 4-byte big-endian length, a code byte, then length - 1 payload bytes;
        // offset stays at the payload while a reader runs.
        this.scriptRunning = true;

        // Nothing to do when all records have been run.
        if (maxValue >= codeLength) return;
        // ready is cleared only at the start of a reply; code 5 or a reader that switched screens
        // sets it.
        if (maxValue == 0)
            this.ready = false;
        // The loop stops early once a reader clears scriptRunning. The remaining records are left,
        // and while maxValue is below codeLength no poll goes out.
        while ((maxValue < codeLength) && (scriptRunning)) {
            opArg = (data[(offset++)] & 0xFF) << 24 | (data[(offset++)] & 0xFF) << 16 | (data[(offset++)] & 0xFF) << 8 | data[(offset++)] & 0xFF;
            byte code = data[(offset++)];
            // opArg becomes the payload length, which is added to offset after the reader so the
            // next record is found no matter how far the reader looked.
            opArg -= 1;
            switch (code) {

                case 100:
                    readExtendedHeader();
                    break;

                case 71:
                    readEntry(0);
                    break;

                case 70:
                    readStatus();
                    break;

                case 40:
                    this.entryIndex = 0;
                    // A single player (code 40) is read into row 0, and afterwards the list holds
                    // one row.
                    readMonster(0);
                    this.entryIndex = 1;
                    break;

                case 60:
                    readRecord(0);
                    break;

                case 102:
                case 20:
                    loadTables();
                    break;

                case 72:
                    loadEvents();
                    break;

                case 21:
                    loadBattleState();
                    break;

                case 61:
                    readBlock();
                    break;

                case 41:
                    loadMonsters();
                    break;

                case 22:
                    this.entryIndex = 0;
                    readLevel(0);
                    this.entryIndex = 1;
                    break;

                case 23:
                    loadLevelList();
                    break;

                case 50:
                    loadScene();
                    if (entryIndex == 0)
                        this.entryIndex = 1;
                    break;

                case 51:
                    loadAreas();
                    break;

                case 42:
                    loadBlocks();
                    break;

                case 25:
                    readShorts();
                    break;

                case 26:
                    loadTiles();
                    break;

                case 30:
                    processPacket();
                    break;

                case 101:
                    state = 1;
                    break;

                case 33:
                    loadHeader();
                    break;

                case 90:
                    readHeader();
                    break;

                case 62:
                    this.mode = 1;
                    break;

                case 4:
                    parseHeader();
                    break;

                case 13:
                    handleAction(3);
                    break;

                case 2:
                    handleAction(6);
                    break;

                case 11:
                    handleAction(0);
                    break;

                case 14:
                    handleAction(4);
                    break;

                case 15:
                    handleAction(7);
                    break;

                case 10:
                    handleAction(1);
                    break;

                case 12:
                    parseSession();
                    break;

                case 32:
                    handleAction(2);
                    break;

                case 91:
                    handleAction(5);
                    break;

                case 34:
                    handleAction(8);
                    break;

                case 3: {
                    // Code 3 payload: a count byte, then mode2 when the count is positive.
                    int count = data[offset] & 0xFF;
                    if (count > 0)
                        this.mode2 = data[(offset + 1)];
                    break;
                }

                case 5: {
                    // строка: 2 байта длины, затем символы по байту
                    int length = (data[offset] & 0xFF) << 8 | data[(offset + 1)] & 0xFF;
                    text = "";
                    for (int i = 0; i < length; i++)
                        text = new StringBuffer().append(text).append((char) (data[(offset + 2 + i)] & 0xFF)).toString();
                    // A received text makes the reply ready, so the return step below runs.
                    ready = true;
                    break;
                }

                default:
                    break;
            }

            if (!scriptRunning) {
                this.ready = true;
            }

            // код 1 один раз перечитывается заново
            if ((code == 1) && ((jumpState & 0x1) == 0)) {
                jumpState = (byte)((jumpState & 0x1) + 1);
                maxValue = (byte)(maxValue - 1);
                offset -= 5;
            } else {
                // Moves from the current payload start to the next record.
                offset += opArg;
            }
            maxValue = (byte)(maxValue + 1);
        }
        // Reaching the last record clears mode and state unless a record of this reply set them to
        // 1.
        if ((maxValue >= codeLength) && (this.mode != 1)) {
            this.mode = 0;
        }

        if ((maxValue >= codeLength) && (this.state != 1)) {
            this.state = 0;
        }

        // Outside a battle, a finished reply that no reader handled returns to replyScreen (or
        // curCode when initialized is 0) unless that screen is already shown. Example: request 11
        // set replyScreen 1, so a reply holding only a text returns to the main menu at focus 0.
        if ((!GameState.game.battleActive) && (ready) && (scriptRunning) && (base != (initialized == 0 ? curCode : replyScreen))) {
            applyAction(initialized == 0 ? curCode : replyScreen, false);
            focus = (initialized == 0 ? curMode : replyFocus);
            GameState.game.selection = -1;
        }
    }

    /**
     * Code 20/102: a count byte, then per game type a 2-byte id, three length-prefixed names into
     * labelTable rows 0..2, and one byte that is skipped. The list opens on 22, or 120 when the
     * alternate lists are used.
     */
    private void loadTables() {
        int t = 0;

        t++;
        this.tableCount = this.data[(this.offset + 0)];

        for (int i = 0; i < tableCount; i++) {
            GameState.tableIds[i] = (short)((this.data[(this.offset + t)] & 0xFF) << 8 | this.data[(this.offset + t + 1)] & 0xFF);
            t += 2;
            for (int j = 0; j < 3; j++) {
                byte size =
                        this.data[(this.offset + (t++))];
                GameState.labelTable[j][i] = TextPanel.bytesToString(this.data, this.offset + t, size);
                t += size;
            }
            t++;
        }

        applyAction(this.alternate ? 120 : 22, true);
        this.scriptRunning = false;
    }

    /**
     * Code 21: a u32 length and the battle stream, kept in battleState for startBattle, which
     * loadHeader runs on code 33.
     */
    private void loadBattleState() {
        GameState.stateLength = ((this.data[this.offset] & 0xFF) << 24 | (this.data[(this.offset + 1)] & 0xFF) << 16 | (this.data[(this.offset + 2)] & 0xFF) << 8 | this.data[(this.offset + 3)] & 0xFF);

        GameState.battleState = new byte[GameState.stateLength];
        for (int t = 0; t < GameState.stateLength; t++) {
            GameState.battleState[t] = this.data[(this.offset + 4 + t)];
        }

        // The battle must start within 30 s of this reply.
        GameState.game.deadline = (System.currentTimeMillis() + 30000L);

        this.loaded = 1;
        GameState.activeSide = GameState.sideOrder[0];
        // The own side is 0 when side 0's first player id is the logged-in account, else 1.
        GameState.game.activePlayer = (byte) (GameState.playerIds[0][0] == getCounter() ? 0 : 1);

        GameState.game.sideFlag = (byte) (GameState.sideStats[0][0] >> GameState.game.activePlayer & 0x1);

        // Screens that cannot be returned to during a battle are replaced by the main menu at
        // focus 0.
        if ((curCode != 1) && (curCode != 0) && (curCode != 16) && (curCode != 17)
                && (curCode != 18) && (curCode != 30) && (curCode != 13)) {
            this.curCode = 1;
            this.curMode = 0;
        }
        if ((replyScreen != 1) && (replyScreen != 0) && (replyScreen != 16) && (replyScreen != 17)
                && (replyScreen != 18) && (replyScreen != 30) && (replyScreen != 13)) {
            this.replyScreen = 1;
            this.replyFocus = 0;
        }
        GameState.request.notifyReady();
    }

    byte turn;
    short angle;
    int pageIndex;

    private boolean inMenu;

    int dataLen;

    int cellType;

    private int bonusValue;

    /**
     * Code 4 is the account header after login: id, count bits, a byte read into cellType, the
     * profile name (inventory), the own account's numbers, clan id, texts, poll timings in seconds
     * and flags. Positions are counted in i, and the bytes it skips without reading belong to this
     * layout.
     */
    private void parseHeader() {
        setCounter((data[offset] & 0xFF) << 24
                | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8
                | (data[offset + 3] & 0xFF));
        // Id 0 means logged out, and then nothing is passed to HintBox.
        if (getCounter() != 0) {
            HintBox.setAccountId(getCounter());
        }

        count = data[offset + 4];
        // Example: count 6 gives kind2 2, and count 1 gives 1.
        kind2 = (count & 0x01) + (count >> 1 & 0x01) + (count >> 2 & 0x01);

        cellType = data[offset + 5];

        int i = 7;
        GameState.inventoryCount = data[offset + 6];
        for (int j = 0; j < GameState.inventoryCount; j++) {
            GameState.inventory[j] = data[offset + i++];
        }

        defaultName = (data[offset + i] & 0xFF) << 24
                | (data[offset + i + 1] & 0xFF) << 16
                | (data[offset + i + 2] & 0xFF) << 8
                | (data[offset + i + 3] & 0xFF);
        i += 4;

        defaultRate = (data[offset + i] & 0xFF) << 24
                | (data[offset + i + 1] & 0xFF) << 16
                | (data[offset + i + 2] & 0xFF) << 8
                | (data[offset + i + 3] & 0xFF);
        i += 4;

        defaultLevel = (data[offset + i] & 0xFF) << 24
                | (data[offset + i + 1] & 0xFF) << 16
                | (data[offset + i + 2] & 0xFF) << 8
                | (data[offset + i + 3] & 0xFF);
        i += 4;

        for (int j = 0; j < 6; j++) {
            GameState.carriedStats[j] = data[offset + i++];
        }
        for (int j = 0; j < 3; j++) {
            GameState.carriedPoints[j] = (short) (((data[offset + i] & 0xFF) << 8) + (data[offset + i + 1] & 0xFF));
            i += 2;
        }

        baseOffset = (data[offset + i] & 0xFF) << 24
                | (data[offset + i + 1] & 0xFF) << 16
                | (data[offset + i + 2] & 0xFF) << 8
                | (data[offset + i + 3] & 0xFF);
        i += 4;

        GameState.carriedNameLength = data[offset + i];
        i++;
        for (int j = 0; j < GameState.carriedNameLength; j++) {
            GameState.carriedName[j] = data[offset + i];
            i++;
        }

        GameState.carriedTextLength = data[offset + i];
        i++;
        for (int j = 0; j < GameState.carriedTextLength; j++) {
            GameState.carriedText[j] = data[offset + i];
            i++;
        }

        // The owner text is the 2-byte number followed by '<'.
        owner = "" + (((data[offset + i] & 0xFF) << 8) + (data[offset + i + 1] & 0xFF)) + "<";
        i += 2;

        mode2 = data[offset + i];
        i++;

        level2 = data[offset + i];
        i++;

        GameState.carriedCurse = data[offset + i];
        i++;

        GameState.carriedCurseLength = data[offset + i];
        i++;

        for (int j = 0; j < GameState.carriedCurseLength; j++) {
            GameState.carriedCurseText[j] = data[offset + i];
            i++;
        }

        defaultAmount = (data[offset + i] & 0xFF) << 24 | (data[offset + i + 1] & 0xFF) << 16
                | (data[offset + i + 2] & 0xFF) << 8 | (data[offset + i + 3] & 0xFF);
        i += 4;

        // The three poll timings arrive as whole seconds; clampTimeouts corrects values out of
        // range before use.
        connectTimeout = data[offset + i] * 1000;
        i++;

        pollDelay = data[offset + i] * 1000;
        i++;

        turnDelay = data[offset + i] * 1000;
        i++;

        int rankRecord;
        rankRecord = data[offset + i];
        i++;

        flags3 = rankRecord;
        // Bits 2 and 3 open items 110 and 165; entering screen 48 closes them again.
        if ((rankRecord & 0x04) != 0) {
            GameState.menuFlags[3] |= 0x4000;
        }
        if ((rankRecord & 0x08) != 0) {
            GameState.menuFlags[5] |= 0x0020;
        }

        bonusValue = (short) (((data[offset + i++] & 0xFF) << 8) + (data[offset + i++] & 0xFF));

        i++;

        i++;

        i += 4;

        for (int j = 0; j < 3; j++) {
            GameState.carriedBonuses[j] = (short) data[offset + i++];
        }

        int stringLen;
        if ((stringLen = data[offset + i++]) > 0) {
            name = "";
            for (int j = 0; j < stringLen; j++) {
                name += (char) (data[offset + i++] & 0xFF);
            }
        }

        if (GameState.request.requestCode > 0 && GameState.request.requestCode <= 4) {
            extraData = "";
        }
        // The header is saved at once, together with the name and key that the login used.
        saveState();
        // The account is kept for the next start, where loadStrings reads it back to log in.
        GameUtil.saveRecord(GameUtil.nameRecord, TextPanel.bytesToString(GameState.rowValues, 0, GameState.rowCount));
        GameUtil.saveRecord(GameUtil.keyRecord, TextPanel.bytesToString(GameState.textBytes, 0, GameState.textLength));

    }

    /**
     * Code 70: the status values start at 0, the 2-byte status code is kept, and the settings
     * screen 55 opens.
     */
    private void readStatus() {
        for (int i = 0; i < GameState.statusValues.length; i++) {
            GameState.statusValues[i] = 0;
        }
        GameState.statusCode = (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);

        applyAction(55, true);
        scriptRunning = false;
    }

    /**
     * Shared reader of the server message codes: a length-prefixed title and a 2-byte length text
     * shown at once, then the action. runScript maps codes 11, 10, 32, 13, 14, 91, 2, 15 and 34 to
     * actions 0..8.
     */
    private void handleAction(int action) {

        initialized = action;
        GameState.titleText = "";

        int pos = data[offset];
        GameState.titleText = TextPanel.bytesToString(data, offset + 1, pos);
        pos++;

        int bufferIndex = ((data[offset + pos] & 0xFF) << 8) + (data[offset + pos + 1] & 0xFF);
        pos += 2;

        TextPanel.show(TextPanel.bytesToString(data, offset + pos, bufferIndex), 1);

        switch (action) {
            case 2:
            case 8:
                if (GameState.game.overlayMode != 0 && GameState.game.overlayShown) {
                    angle = 270;
                    turn = 0;
                }

                GameState.random.selection = -1;
                GameState.random.outcome = (action == 2 ? (byte) 1 : (byte) 2);
                // The battle is over: no more ticks, turn polls or end reports.
                GameState.game.battleActive = false;
                // Phase 0 stops updateMovement's turn requests, and pendingCount 0 keeps the end
                // report (38) from being sent again.
                GameState.game.phase = 0;
                GameState.random.pendingCount = 0;
                GameState.game.overlayMode = 0;
                hint = 4;

                // base -1 makes applyAction save no back screen, so the right soft key uses
                // replyScreen or section 99 instead.
                base = -1;
                applyAction((action == 2 ? 42 : 92), true);
                dirty = true;

                break;
            case 3:
                base = -1; // logged out by the server: leaving the screen goes to the start menu
                applyAction(54, true);
                break;
            case 4:
                // The level offer: its payment numbers {null, number, text, price} come from the
                // payment service, whose addresses the code keeps hidden (SMPE: 0 leaves it unasked).
                GameUtil.loadServerList(kind2);
                // The level offer's options are installed from the server list for kind2, and the
                // screen after it is 50.
                GameState.pendingOptions = GameUtil.primaryServer;
                GameState.optionsBackup = GameUtil.secondaryServer;
                applyAction(87, true);
                replyScreen = 50;
                replyFocus = 0;
                this.initialized = 1;

                break;
            case 5:
                // The news reply returns to where the news was asked for: item 11 of 102, the item
                // of screen 17 kept in digitLimit, item 6 of 48, or the headline on 88. It then
                // shows screen 2 with savedPos from pageIndex.
                if (fromNews) {
                    base = 102;
                    focus = 11;
                } else {
                    if (inDigits) {
                        base = 17;
                        focus = digitLimit - 27;
                    } else {
                        if (inAlpha) {
                            base = 48;
                            focus = 6;
                        } else {
                            base = 88;
                            focus = lastIndex;
                        }
                    }
                }

                savedPos = pageIndex;

                applyAction(2, true);
                break;
            case 6:

                int labelPos = pos + bufferIndex;

                label = "";
                // The link text follows the message text: a length byte, then one char per byte.
                byte cur = data[offset + labelPos++];

                for (int n = 0; n < cur; n++) {
                    label += (char) (data[offset + labelPos++] & 0xFF);
                }
                // A link gets the token unless the request's last send found it complete (isCompleted).
                if (!GameState.request.currentCompleted) {
                    // The token goes with the link unless the last send found the request
                    // complete.
                    label += "&p2=" + GameState.request.token;
                }

                active3 = data[offset + labelPos] > 0;

                applyAction(89, true);
                break;
            case 7:
                // A timed notice keeps scriptRunning set, so the records after it in this reply
                // are read too.
                scheduleTimeout(127);
                break;
            default:
                // A plain server message in answer to a login (requests 1 or 2) that returns to
                // curCode logs out and saves that state.
                if (initialized == 0 && (GameState.request.requestCode == 1 || GameState.request.requestCode == 2)) {
                    setCounter(0);
                    GameState.listCursor = 0;
                    GameState.inventoryCount = 0;
                    saveState();
                }

                // Request 66 (the score report) returns to the main menu and stops battle
                // movement.
                if (GameState.request.requestCode == 0x42) {
                    base = 1;
                    focus = 0;
                    savedPos = 0;
                    GameState.game.overlayMode = 0;
                    hint = 4;
                    loaded = 0;
                    GameState.game.moving = false;
                    GameState.game.scrolling = false;

                }

                applyAction(15, true);

                break;
        }
        if (action != 7) {
            scriptRunning = false;
        }
    }

    /**
     * Starts a 5 s notice: applyAction keeps most screens on 86 meanwhile, and updateTimers clears
     * the event afterwards.
     */
    static void scheduleTimeout(int value) {
        GameState.pendingEvent = value;
        GameState.eventPending = true;
        GameState.game.scheduledEventTime = GameState.game.frameStartTime + 5000;
    }

    /**
     * Code 12, a question from the server: phase byte, token, length-prefixed title, then a 2-byte
     * length text. The answer screen 31 opens before the text is shown, and request 15 returns the
     * phase, the token and the choice.
     */
    private void parseSession() {
        loadPhase = data[offset];

        token = ((data[offset + 1] & 0xFF) << 24) | ((data[offset + 2] & 0xFF) << 16)
                | ((data[offset + 3] & 0xFF) << 8) | (data[offset + 4] & 0xFF);

        GameState.titleText = "";
        int nameLen = data[offset + 5];

        for (int n = 0; n < nameLen; n++) {
            GameState.titleText += (char) (data[offset + 6 + n] & 0xFF);
        }

        int len = ((data[offset + 6 + nameLen] & 0xFF) << 8)
                | (data[offset + 7 + nameLen] & 0xFF);

        applyAction(31, true);
        TextPanel.show(TextPanel.bytesToString(data, offset + nameLen + 8, len), 1); // below the answers
        scriptRunning = false;

    }

    void reset() {
    }

    // Applies the next update in sequence: both length-prefixed blocks are copied into the
    // shared packet buffer, then decoded in two passes.
    private void processPacket() {
        // A turn is taken only when its 2-byte number is the one expected next and newer than the
        // last applied one, and both blocks fit. buildRequest reports expectedSeq[0] as field 50,
        // so the server learns which number is awaited.
        if ((((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF)) == GameState.expectedSeq[0] && (((data[offset] & 0xFF) << 8) + (data[offset + 1] & 0xFF)) > GameState.lastSeq
                && blocksFit(offset + 3)) {
            GameState.lastSeq++;

            // Both games apply turn N at the same tick: the ticks of turn N - 1 are run first.
            while (this.turnTicks < this.tickLimit) {
                // The ticks still allowed for the previous turn are run at once, so every turn
                // starts at the same tick count.
                GameState.random.update();
            }
            // Each turn allows 8 more ticks, which run() spreads over turnDelay.
            this.tickLimit += 8;
            GameState.expectedSeq[0]++;

            reset();

            // A report snapshot still pending when a turn arrives is marked -2.
            if (index >= 0) {
                index = -2;
            }

            // The byte after the 2-byte turn number is skipped; the two blocks follow it.
            int pos = offset + 3;
            int len = 0;
            int cnt;

            // Each block is copied whole, its 2-byte length included: the count is that length
            // plus 2.
            for (cnt = ((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF) + 2; cnt > 0; cnt--) {
                GameState.packet[len++] = data[pos++];
            }

            for (cnt = ((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF) + 2; cnt > 0; cnt--) {
                GameState.packet[len++] = data[pos++];
            }

            dataLen = len;

            // Pass 0 applies every block's ops 0..2, and pass 1 applies the rest, so both sides'
            // moves land before any building or research of the turn.
            for (int type = 0; type < 2; type++) {
                GameState.readPos = 0;
                for (int n = 0; n < 2; n++) {
                    // end is the block's start plus its length plus the 2 length bytes.
                    int end = GameState.readPos + (((GameState.packet[GameState.readPos] & 0xff) << 8) + (GameState.packet[GameState.readPos + 1] & 0xff)) + 2;

                    // The first byte after the length names the side whose ops follow, the same
                    // byte that resetQueue writes into the own queue.
                    byte kind = GameState.packet[GameState.readPos + 2];
                    GameState.readPos += 3;

                    loop:
                    while (GameState.readPos < end) {
                        // An op that decodeOp does not apply in this pass ends the block for the
                        // pass.
                        if (!decodeOp(kind, type)) {
                            GameState.readPos = end;
                            break loop;
                        }
                    }
                }

            }

            dataLen = 0;
            step = 0;
            margin = 0;
            // After a turn the link state becomes 3 and the selection is dropped.
            GameState.game.syncState = 3;
            GameState.selected = -1;

            if (depth == 1 && GameState.expectedSeq[0] < 2) {
                scheduleTimeout(2);
            }
            frame2 = 0;
        }
    }

    /**
     * Checks that both blocks, each a 2-byte length plus 2, lie inside data and that together they
     * fit into GameState.packet. Example: lengths 10 and 4 need 18 bytes on both counts.
     */
    private boolean blocksFit(int pos) {
        int len = 0;
        for (int n = 0; n < 2; n++) {
            if (pos < 0 || pos + 2 > data.length) {
                return false;
            }
            int cnt = ((data[pos] & 0xFF) << 8) + (data[pos + 1] & 0xFF) + 2;
            if (pos + cnt > data.length || len + cnt > GameState.packet.length) {
                return false;
            }
            pos += cnt;
            len += cnt;
        }
        return true;
    }

    // Decodes one operation at the read position; in phase 0 only operations below 3 are applied,
    // in phase 1 the unit lists of operations 0 to 2 are skipped.
    private boolean decodeOp(int unit, int phase) {
        // In pass 0 an op of 3 or more returns false, so those ops must follow ops 0..2 in a
        // block.
        if (phase == 0 && GameState.packet[GameState.readPos] >= 3) {
            return false;
        }

        int pos = GameState.readPos + 1;
        // Every op writes rows of the unit table; the byte after each op code selects the unit or
        // building slot.
        byte[] units = GameState.game.saveBuffer;

        switch (GameState.packet[GameState.readPos]) {
            // Op 0, moves: a count, then 6 bytes per unit: slot, x, y, a target byte (127 has its
            // own path), a tag and a mode. Pass 1 only skips them.
            case 0:
                pos++;
                if (phase == 1) {
                    pos += GameState.packet[GameState.readPos + 1] * 6;
                } else {
                    for (int n = 0; n < GameState.packet[GameState.readPos + 1]; n++) {

                        // Target 127 is applied only to a unit whose row 29 has bits 5 and 6 clear
                        // and whose type has a section 69 value of 2 or more.
                        if (GameState.packet[pos + 3] == 127) {
                            if ((units[2929 + GameState.packet[pos]] & 0x60) == 0
                                    && GameState.game.scriptBytes[GameState.game.scriptOffsets[69] + units[2323 + GameState.packet[pos]]] >= 2) {
                                units[1717 + GameState.packet[pos]] = GameState.packet[pos + 1];
                                units[1818 + GameState.packet[pos]] = GameState.packet[pos + 2];
                                units[1919 + GameState.packet[pos]] = 127;
                                units[1111 + GameState.packet[pos]] = 0;
                                units[4545 + GameState.packet[pos]] = 0;
                                units[707 + GameState.packet[pos]] = units[404 + GameState.packet[pos]];
                                units[1515 + GameState.packet[pos]] = 1;
                            }
                        } else {
                            // A plain unit with mode 1 gets -1 in row 35; otherwise rows 35 and 36
                            // take the order's x and y.
                            if ((units[2929 + GameState.packet[pos]] & 0x60) == 0 && GameState.packet[pos + 5] == 1) {
                                units[3535 + GameState.packet[pos]] = -1;
                            } else {
                                units[3535 + GameState.packet[pos]] = GameState.packet[pos + 1];
                                units[3636 + GameState.packet[pos]] = GameState.packet[pos + 2];
                            }
                            // Row 45 becomes 0 only for a plain unit with mode 0 or 1, else 1;
                            // modes above 1 also run updateTile.
                            if ((units[2929 + GameState.packet[pos]] & 0x60) == 0
                                    && (GameState.packet[pos + 5] == 1 || GameState.packet[pos + 5] == 0)) {
                                units[4545 + GameState.packet[pos]] = 0;
                            } else {
                                units[4545 + GameState.packet[pos]] = 1;
                            }
                            if (GameState.packet[pos + 5] != 1 && GameState.packet[pos + 5] != 0) {
                                updateTile(GameState.packet[pos]);
                            }
                            units[1717 + GameState.packet[pos]] = GameState.packet[pos + 1];
                            units[1818 + GameState.packet[pos]] = GameState.packet[pos + 2];
                            units[1111 + GameState.packet[pos]] = 0;
                            units[1919 + GameState.packet[pos]] = GameState.packet[pos + 3];
                            units[3131 + GameState.packet[pos]] = GameState.packet[pos + 4];
                            units[1515 + GameState.packet[pos]] = (byte) (GameState.packet[pos + 5] > 0 ? 1 : 0);
                            // Bit 6 of row 28 is cleared, and a unit with bit 7 set gets no moving
                            // flag in row 15.
                            units[2828 + GameState.packet[pos]] &= 0xbf;
                            if ((units[2828 + GameState.packet[pos]] & 0x80) != 0) {
                                units[1515 + GameState.packet[pos]] = 0;
                            }
                        }

                        // Every moved unit has its low three row-28 bits and rows 20 to 22 and 25
                        // to 27 cleared.
                        units[2828 + GameState.packet[pos]] &= 0xf8;
                        units[2727 + GameState.packet[pos]] = units[2525 + GameState.packet[pos]] = units[2626 + GameState.packet[pos]] = 0;
                        units[2222 + GameState.packet[pos]] = units[2020 + GameState.packet[pos]] = units[2121 + GameState.packet[pos]] = 0;
                        pos += 6;
                    }
                }
                break;

            // Op 1: a count and slots; each slot gets bit 6 of row 28.
            case 1:
                pos++;
                if (phase == 1) {
                    pos += GameState.packet[GameState.readPos + 1];
                } else {
                    for (int n = 0; n < GameState.packet[GameState.readPos + 1]; n++) {
                        units[2828 + GameState.packet[pos]] |= 0x40;
                        pos++;
                    }
                }
                break;

            // Op 2: a count and slots; each runs updateTile and is cleared like a move.
            case 2:
                pos++;
                if (phase == 1) {
                    pos += GameState.packet[GameState.readPos + 1];
                } else {
                    for (int n = 0; n < GameState.packet[GameState.readPos + 1]; n++) {
                        updateTile(GameState.packet[pos]);

                        // A unit with target 127 has it dropped, and its order position becomes
                        // its own position (rows 0 and 1).
                        if (units[1919 + GameState.packet[pos]] == 127) {
                            units[1919 + GameState.packet[pos]] = 0;

                            units[1717 + GameState.packet[pos]] = units[0 + GameState.packet[pos]];
                            units[1818 + GameState.packet[pos]] = units[101 + GameState.packet[pos]];
                        }

                        units[2828 + GameState.packet[pos]] &= 0xf8;
                        units[2727 + GameState.packet[pos]] = units[2525 + GameState.packet[pos]] = units[2626 + GameState.packet[pos]] = 0;
                        units[2222 + GameState.packet[pos]] = units[2020 + GameState.packet[pos]] = units[2121 + GameState.packet[pos]] = 0;

                        pos++;
                    }
                }
                break;

            // Op 3, training: building slot, count n, then n x/y pairs. The building's old run in
            // queueFlags, which starts at row 67, is erased first.
            case 3:
                pos += 2;

                if (units[6767 + GameState.packet[GameState.readPos + 1]] >= 0) {
                    for (int n = units[6767 + GameState.packet[GameState.readPos + 1]];
                            n < 60 && GameState.random.queueFlags[n] == GameState.packet[GameState.readPos + 1];
                            n++) {
                        GameState.random.queueFlags[n] = 0;
                    }
                    units[6767 + GameState.packet[GameState.readPos + 1]] = -1;
                }

                // A free run of n queue entries is filled with the building's slot and the pairs,
                // and its start is kept in row 67; without room the pairs are only skipped.
                if (GameState.packet[GameState.readPos + 2] > 0) {
                    byte slot;

                    if ((slot = GameState.random.findFreeRun(GameState.packet[GameState.readPos + 2])) >= 0) {
                        for (byte k = 0; k < GameState.packet[GameState.readPos + 2]; k++) {
                            GameState.random.queueFlags[slot + k] = GameState.packet[GameState.readPos + 1];
                            GameState.random.queueX[slot + k] = GameState.packet[pos];
                            GameState.random.queueY[slot + k] = GameState.packet[pos + 1];
                            pos += 2;
                        }
                        units[6767 + GameState.packet[GameState.readPos + 1]] = slot;
                    }
                    else pos += GameState.packet[GameState.readPos + 2] << 1;
                } else if (units[6868 + GameState.packet[GameState.readPos + 1]] >= 0) {
                    byte slot;
                    // With n 0, a research set in row 68 takes one queue entry holding its id.
                    if ((slot = GameState.random.findFreeRun(1)) >= 0) {
                        GameState.random.queueFlags[slot] = GameState.packet[GameState.readPos + 1];
                        GameState.random.queueX[slot] = units[6868 + GameState.packet[GameState.readPos + 1]];
                        GameState.random.queueY[slot] = 0;
                        units[6767 + GameState.packet[GameState.readPos + 1]] = slot;
                    }
                }
                break;

            // Op 4, a building: type, price index, x, y. fail stays true while every footprint
            // cell is 0 and turns false at the first occupied cell; types from 121 up have a 1x1
            // footprint.
            case 4:
                pos += 4;
                boolean fail;
                fail = true;
                for (int y = GameState.packet[GameState.readPos + 4];
                        fail && y < GameState.packet[GameState.readPos + 4]
                        + (GameState.packet[GameState.readPos + 1] >= 0x79
                        ? (byte) 1 : GameState.game.spriteCommands[19][GameState.packet[GameState.readPos + 1]]);
                        y++) {

                    for (int x = GameState.packet[GameState.readPos + 3];
                            fail && x < GameState.packet[GameState.readPos + 3]
                            + (GameState.packet[GameState.readPos + 1] >= 0x79
                            ? (byte) 1 : GameState.game.spriteCommands[18][GameState.packet[GameState.readPos + 1]]);
                            x++) {
                        if (GameState.game.cells[y][x] != 0) {
                            fail = false;

                            // An occupied site refunds the own side, which paid in addBuildOrder:
                            // the gold comes back, score rises by twice the price, and the
                            // building count added there is taken off again for types below 15.
                            if (unit == GameState.game.activePlayer) {
                                GameState.game.stats[unit][4] += GameState.game.frameOffsets[GameState.game.frameLengths[6] + GameState.packet[GameState.readPos + 2]];
                                score += GameState.game.frameOffsets[GameState.game.frameLengths[6] + GameState.packet[GameState.readPos + 2]] << 1;
                                // With checksum reports on and none pending, a disagreement with
                                // computeScore records report 6.
                                if ((flags3 & 0x02) != 0 && index == -1 && score != computeScore()) {
                                    initSlot(6);
                                }
                                if (GameState.packet[GameState.readPos + 1] < 0xf) {
                                    GameState.game.stats[GameState.game.activePlayer][1]--;

                                }
                            }
                        }
                    }

                }

                // A free site is paid now by the other side, the own side having paid when
                // ordering, and is then built.
                if (fail) {
                    if (unit != GameState.game.activePlayer) {
                        GameState.game.stats[unit][4] -= GameState.game.frameOffsets[GameState.game.frameLengths[6] + GameState.packet[GameState.readPos + 2]];
                        score -= GameState.game.frameOffsets[GameState.game.frameLengths[6] + GameState.packet[GameState.readPos + 2]] << 1;
                        if ((flags3 & 0x02) != 0 && index == -1 && score != computeScore()) {
                            initSlot(7);
                        }
                    }
                    if (GameState.packet[GameState.readPos + 1] < 0xf) {
                        placeSprite(GameState.packet[GameState.readPos + 1], GameState.packet[GameState.readPos + 3], GameState.packet[GameState.readPos + 4], unit, 0, false);
                    } else {
                        // Types 15 and up mark one cell: types from 121 keep their own value,
                        // others get 1001 + side * 100.
                        GameState.game.cells[GameState.packet[GameState.readPos + 4]][GameState.packet[GameState.readPos + 3]]
                                = (short) (GameState.packet[GameState.readPos + 1] >= 0x79 ? GameState.packet[GameState.readPos + 1] : 1001 + (unit * 100));
                        hint = 4;
                    }
                }

                break;

            // Op 5, research: building and research id. The research is marked in researchMask,
            // and the building's row 68 and timer rows are set.
            case 5:
                pos += 2;
                units[6868 + GameState.packet[GameState.readPos + 1]] = GameState.packet[GameState.readPos + 2];
                // Example: dateBuffers 50 and playerStats[4] 20 give 10000 / 110 = 90.
                units[6767 + GameState.packet[GameState.readPos + 1]] = (byte) (10000 / (100 + (GameState.dateBuffers[unit][4] * GameState.playerStats[4]) / 100));
                units[6565 + GameState.packet[GameState.readPos + 1]] = 0;
                GameState.random.researchMask |= 1L << GameState.packet[GameState.readPos + 2];

                if (unit != GameState.game.activePlayer) {
                    // The other side pays the price scaled down by its bonus. Example: price 200,
                    // dateBuffers 50 and playerStats[5] 20 give 20000 / 110 = 181.
                    GameState.game.stats[unit][4] -= (GameState.game.frameOffsets[GameState.game.frameLengths[7] + GameState.packet[GameState.readPos + 2]] * 100) / (100 + (GameState.dateBuffers[unit][4] * GameState.playerStats[5]) / 100);
                    score -= ((GameState.game.frameOffsets[GameState.game.frameLengths[7] + GameState.packet[GameState.readPos + 2]] * 100) / (100 + (GameState.dateBuffers[unit][4] * GameState.playerStats[5]) / 100)) << 1;
                    if ((flags3 & 0x02) != 0 && index == -1 && score != computeScore()) {
                        initSlot(8);
                    }
                }
                break;

            // Op 6: two bytes for the building's rows 61 and 62, the rows placeSprite fills with
            // its far corner.
            case 6:
                pos += 3;
                units[6161 + GameState.packet[GameState.readPos + 1]] = GameState.packet[GameState.readPos + 2];
                units[6262 + GameState.packet[GameState.readPos + 1]] = GameState.packet[GameState.readPos + 3];
                break;

            // Op 7: the building's counter is ticked with its row 54 value.
            case 7:
                pos++;
                GameState.random.tickCounter(GameState.packet[GameState.readPos + 1], units[5454 + GameState.packet[GameState.readPos + 1]] & 0xff);
                break;

            case 8:
                GameState.random.applyPending(unit);
                // Op 8 sets the side's base tick to now plus the 2-byte value times 480; for
                // example 2 gives 960 ticks.
                GameState.teamBases[unit] = GameState.game.turnTicks + (((((GameState.packet[pos] & 0xff) << 8) + (GameState.packet[pos + 1] & 0xff)) * 60) << 3);
                pos += 2;

                // Then 17 roster bytes; entries 6 and 7 adjust the units of one group each.
                for (int n = 0; n < 17; n++) {
                    GameState.teamRoster[unit][n] = GameState.packet[pos++];
                }

                for (int n = 0; n < 2; n++) {
                    if (GameState.teamRoster[unit][n + 6] > 0) {
                        for (int k = 1 + (unit * 50); k <= 50 + (unit * 50); k++) {
                            // Bit t of 16447 tells which of the two groups unit type t belongs to;
                            // each matching unit's row 12 is replaced by a table entry picked by
                            // its facing bit, the roster value and its type.
                            if (((16447 >> units[k + 2323]) & 1) == (n ^ 1)) {
                                int facing = units[k + 404] & 1;

                                byte kindByte = GameState.game.levels[0][units[k + 2323]];
                                units[k + 1212] = GameState.game.scriptBytes[GameState.game.scriptOffsets[facing + 25 + ((GameState.teamRoster[unit][n + 6] - 1) << 1)]
                                        + GameState.game.scriptBytes[GameState.game.scriptOffsets[20 + (facing << 1)] + kindByte] + units[k + 1212]];
                            }
                        }

                        // The roster value is then taken off the levels[0] entries listed in
                        // section 33 + 2 * side + n.
                        int entry = GameState.game.scriptOffsets[33 + (unit << 1) + n];

                        while (entry < GameState.game.scriptOffsets[33 + (unit << 1) + n + 1]) {
                            GameState.game.levels[0][GameState.game.scriptBytes[entry]] -= GameState.teamRoster[unit][n + 6];
                            entry++;
                        }
                    }
                }
                GameState.random.pendingBonus[unit] = true;
                break;

        }
        // The read position moves past the op, whether it was applied or skipped.
        GameState.readPos = pos;
        return true;
    }
//Decoders for packed big-endian byte records into the
//GameState tables, sprite placement and the score checksum.
	String caption;
	int progress=0;
	int cellX;
	int rangeStart;
	int rangeEnd;
	long timeMark;
	int lastScore;
	int pageStart;
	int pageEnd;
	int pageCount;
	byte opCode;
	byte subCode;
	byte statusCode;
	byte errorCode;
	byte retryCount;
	byte attemptCount;
	short lowWord;
	short highWord;

	/**
	 * Takes the side's first free slot (row 54 is 0), writes the building's position, center, far
	 * corner and counters, marks its footprint cells with -slot and updates PlayerUnit. full
	 * starts it at the section 70 value, otherwise at a tenth with row 60 set to 1. Returns false
	 * when all 50 slots are used.
	 */
	final boolean placeSprite(byte type, int x, int y, int side, int owner, boolean full) {
		byte[] units=GameState.game.saveBuffer;
		// each side owns 50 slots; the first free one is taken
		for(byte slot=(byte)(side*50+1); slot<=(side+1)*50; slot++) {
			// The footprint must lie inside cells; callers check the map bounds or a free site
			// first.
			if(units[slot+5454]==(byte)0) {
				units[slot+6363]=(byte)x;
				units[slot+6464]=(byte)y;
				units[slot+5252]=(byte)(x+GameState.game.spriteCommands[18][type]/2);
				units[slot+5353]=(byte)(y+GameState.game.spriteCommands[19][type]/2);
				units[slot+6161]=(byte)(units[slot+6363]+GameState.game.spriteCommands[18][type]-1);
				units[slot+6262]=(byte)(units[slot+6464]+GameState.game.spriteCommands[19][type]);
				units[slot+5656]=type;
				if(full) {
					units[slot+5454]=GameState.game.scriptBytes[GameState.game.scriptOffsets[70]+type];
					units[slot+6060]=(byte)0;
				} else {
					units[slot+5454]=(byte)((GameState.game.scriptBytes[GameState.game.scriptOffsets[70]+type]&255)/10);
					units[slot+6060]=(byte)1;
				}
				units[slot+6565]=(byte)0;
				units[slot+5959]=(byte)0;
				units[slot+5757]=(byte)0;
				units[slot+7070]=(byte)0;
				units[slot+6868]=(byte)-1;
				units[slot+6767]=(byte)-1;
				units[slot+6666]=(byte)owner;
				units[slot+5858]=(byte)GameState.game.spawnCounter;
				units[slot+6969]=(byte)-1;
				units[slot+5555]=(byte)0;
				GameState.game.spawnCounter=(byte)(GameState.game.spawnCounter+1);
				for(int row=y; row<y+GameState.game.spriteCommands[19][type]; row++) {
					for(int col=x; col<x+GameState.game.spriteCommands[18][type]; col++) {
						GameState.game.cells[row][col]=(byte)(-slot);
					}
				}
				// The own side's count was raised when the order was queued, so only full
				// buildings or the other side's count here.
				if(full||(side!=GameState.game.activePlayer)) {
					GameState.game.stats[side][1]++;
				}
				if(side==GameState.game.activePlayer) {
					cursor=(byte)-1;
				}
				if(type==12) {
					units[slot+6565]=(byte)24;
				}
				GameState.random.insertCell(-slot);
				GameState.random.recalcRow(side);
				// The view only needs a redraw when the footprint overlaps the 11 visible columns
				// and viewRows rows.
				if((x+GameState.game.spriteCommands[18][type]>GameState.random.viewCol)&&(y+GameState.game.spriteCommands[19][type]>GameState.random.viewRow)&&(x<GameState.random.viewCol+11)&&(y<GameState.random.viewRow+GameState.random.viewRows)) {
					hint=(byte)4;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The gold checksum: a fixed base, twice both sides' gold and twice the team scores and
	 * counts, plus each side's six dateBuffers weighted 1..6. Example: gold 100 and 50 with
	 * everything else 0 gives 184667 + 300 = 184967.
	 */
	static int computeScore() {
		int first;
		int total=(first=184667+(GameState.game.stats[0][4]+GameState.game.stats[1][4]<<1))+(GameState.teamScores[0]+GameState.teamScores[1]+GameState.teamCounts[0]+GameState.teamCounts[1]<<1);
		for(int i=0; i<2; i++) {
			for(int j=0; j<6; j++) {
				total+=GameState.dateBuffers[i][j]*(j+1);
			}
		}
		return total;
	}

	/**
	 * Takes a report snapshot for reason idx: turn, score difference from lastScore, both golds
	 * with a fixed offset, and team scores. A zero difference cancels the report (index -1).
	 */
	final void initSlot(int idx) {
		index=idx;
		reportTurn=GameState.game.turn;
		scoreDelta=computeScore()-lastScore;
		reportGold0=GameState.game.stats[0][4]+734;
		reportGold1=GameState.game.stats[1][4]+734;
		reportScore0=GameState.teamScores[0];
		reportScore1=GameState.teamScores[1];
		if(scoreDelta==0) {
			index=-1;
		}
	}

	/**
	 * Changes a unit's state when ops 0 and 2 reach it. Row 29 bits 5 and 6 clear: bit 5 is set.
	 * Row 14 equal to 3: clearUnitState runs, then bit 5 is set. In both cases types outside the
	 * 114688 mask get bit 7 of row 28. Otherwise the state is reset, row 8 and row 7 copy row 4, a
	 * held position comes back, and types in the mask get bit 7.
	 */
	private static void updateTile(int idx) {
		byte[] units=GameState.game.saveBuffer;
		if((units[idx+2929]&96)==0) {
			units[idx+2929]=(byte)(units[idx+2929]|32);
			if(((114688>>units[idx+2323])&1)==0) {
				units[idx+2828]=(byte)(units[idx+2828]|128);
				return;
			}
		} else if(units[idx+1414]==(byte)3) {
			GameState.random.clearUnitState(idx);
			units[idx+2929]=(byte)(units[idx+2929]|32);
			if(((114688>>units[idx+2323])&1)==0) {
				units[idx+2828]=(byte)(units[idx+2828]|128);
				return;
			}
		} else {
			units[idx+1414]=0;
			units[idx+2929]=(byte)(units[idx+2929]&159);
			byte fill=units[idx+404];
			units[idx+808]=fill;
			units[idx+707]=fill;
			if(units[idx+4545]>(byte)0) {
				units[idx+1717]=units[idx+3535];
				units[idx+1818]=units[idx+3636];
				units[idx+4545]=0;
			}
			if(((114688>>units[idx+2323])&1)!=0) {
				units[idx+2828]=(byte)(units[idx+2828]|128);
			}
		}
	}

	/**
	 * Code 33 starts the battle: both team scores as u32, the battle screen 41 with the main menu
	 * as reply screen, then startBattle reads the stream stored by code 21.
	 */
	private void loadHeader() {
		for(int i=0; i<2; i++) {
			GameState.teamScores[i]=(data[offset+(i<<2)]&255)<<24|(data[offset+(i<<2)+1]&255)<<16|(data[offset+(i<<2)+2]&255)<<8|data[offset+(i<<2)+3]&255;
		}
		progress=0;
		GameState.game.started=true;
		GameState.game.paused=false;
		applyAction(41,true);
		replyScreen=1;
		replyFocus=0;
		scriptRunning=false;
		GameState.request.reset();
		startBattle();
	}

	/**
	 * Code 23, the game list: checksum, a 2-byte count, then records for readLevel. Lists that do
	 * not fit the offset tables are dropped, since each needs count + 1 entries. It opens 29 for
	 * the games menu (editMode) or 79.
	 */
	private void loadLevelList() {
		checksum=(data[offset]&255)<<24|(data[offset+1]&255)<<16|(data[offset+2]&255)<<8|data[offset+3]&255;
		int count=((data[offset+4]&255)<<8)+(data[offset+5]&255);
		if(count>=GameState.titleStarts.length||count>=GameState.nameStarts.length||count>=GameState.descStarts.length||count>GameState.entryIds.length) {
			return;
		}
		int pos=6;
		entryIndex=0;
		for(int n=0; n<count; n++) {
			pos+=readLevel(pos);
			entryIndex++;
		}
		applyAction(GameState.editMode?29:79,true);
		scriptRunning=false;
	}

	/**
	 * Reads one game at row entryIndex and returns its byte length. Each text is appended behind
	 * the previous row's end. Example: titleStarts[0] 0 and a 5-byte title give titleStarts[1] 5.
	 */
	private int readLevel(int at) {
		int start=offset+at;
		GameState.entryIds[entryIndex]=(data[start]&255)<<24| (data[start+1]&255)<<16| (data[start+2]&255)<<8| data[start+3]&255;
		start+=4;
		GameState.entryPrimary[entryIndex]=data[start++]&255;
		int titleLength=data[start++]&255;
		GameState.titleStarts[entryIndex+1]=GameState.titleStarts[entryIndex];
		for(int i=0; i<titleLength; i++) {
			GameState.titleBytes[GameState.titleStarts[entryIndex+1]++]=data[start++];
		}
		int nameLength=data[start++]&255;
		GameState.nameStarts[entryIndex+1]=GameState.nameStarts[entryIndex];
		for(int i=0; i<nameLength; i++) {
			GameState.nameBytes[GameState.nameStarts[entryIndex+1]++]=data[start++];
		}
		for(int i=0; i<7; i++) {
			GameState.entryFlags[i][entryIndex]=data[start++];
		}
		for(int i=0; i<4; i++) {
			GameState.entryTotals[i][entryIndex]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
			start+=4;
			int optionLength=data[start++]&255;
			GameState.optionStarts[i][entryIndex+1]=GameState.optionStarts[i][entryIndex];
			for(int j=0; j<optionLength; j++) {
				GameState.optionBytes[i][GameState.optionStarts[i][entryIndex+1]++]=data[start++];
			}
		}
		for(int i=0; i<4; i++) {
			GameState.entryCounts[i][entryIndex]=(short)((data[start]&255)<<8| data[start+1]&255);
			start+=2;
		}
		GameState.entryLevel[entryIndex]=(short)((data[start]&255)<<8| data[start+1]&255);
		start+=2;
		GameState.entryType[entryIndex]=data[start++];
		int descLength=data[start++]&255;
		GameState.descStarts[entryIndex+1]=GameState.descStarts[entryIndex];
		for(int i=0; i<descLength; i++) {
			GameState.descBytes[GameState.descStarts[entryIndex+1]++]=data[start++];
		}
		GameState.entryRank[entryIndex]=data[start++];
		GameState.entryTier[entryIndex]=data[start++];
		GameState.entryState[entryIndex]=data[start++];
		return start-(offset+at);
	}

	/**
	 * Code 25: seven 2-byte settings.
	 */
	private void readShorts() {
		for(int i=0; i<7; i++) {
			GameState.settings[i]=(short)(((data[offset+(i<<1)]&255)<<8)+(data[offset+(i<<1)+1]&255));
		}
	}

	/**
	 * Code 26 replaces sections 37..73 of the table and the short sections 5 and 6. The size must
	 * equal those bytes plus 2 per short, or nothing is read.
	 */
	private void loadTiles() {
		int size=((data[offset]&255)<<8)+(data[offset+1]&255);
		if(size!=((GameState.game.scriptOffsets[74]-GameState.game.scriptOffsets[37])+((GameState.game.frameLengths[7]-GameState.game.frameLengths[5])<<1))) {
			return;
		}
		int pos=offset+2;
		for(int i=GameState.game.scriptOffsets[37]; i<GameState.game.scriptOffsets[74]; i++) {
			GameState.game.scriptBytes[i]=data[pos++];
		}
		// the short values are stored low byte first
		for(int i=GameState.game.frameLengths[5]; i<GameState.game.frameLengths[7]; i++) {
			GameState.game.frameOffsets[i]=(short)(((data[pos+1]&255)<<8)+(data[pos]&255));
			pos+=2;
		}
	}

	/**
	 * Code 41, a player list laid out like readMonster. It opens 19 (players) or 46 (a clan's
	 * members, savedBase > 0), or 106 when opened from the alternate list, rankings or news.
	 */
	private void loadMonsters() {
		checksum=(data[offset]&255)<<24|(data[offset+1]&255)<<16|(data[offset+2]&255)<<8|data[offset+3]&255;
		int count=((data[offset+4]&255)<<8)+(data[offset+5]&255);
		if(count>=GameState.titleStarts.length||count>=GameState.nameStarts.length||count>=GameState.infoStarts.length||count>=GameState.noteStarts.length||count>=GameState.tagStarts.length||count>GameState.entryIds.length) {
			return;
		}
		int pos=6;
		entryIndex=0;
		for(int n=0; n<count; n++) {
			pos+=readMonster(pos);
			entryIndex++;
		}
		phaseType=(byte)3;
		applyAction(((!alternate&&(!fromRankings||!canDown))&&(!fromNews||!canUp))?(savedBase<=0?19:46):106,true);
		scriptRunning=false;
	}

	/**
	 * Reads one player at row entryIndex and returns its byte length; texts grow the start tables
	 * as in readLevel.
	 */
	private int readMonster(int at) {
		int start=offset+at;
		GameState.entryIds[entryIndex]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
		start+=4;
		GameState.entryType[entryIndex]=data[start++];
		GameState.entryKind[entryIndex]=data[start++];
		int titleLength=data[start++]&255;
		GameState.titleStarts[entryIndex+1]=GameState.titleStarts[entryIndex];
		for(int i=0; i<titleLength; i++) {
			GameState.titleBytes[GameState.titleStarts[entryIndex+1]++]=data[start++];
		}
		GameState.entryPrimary[entryIndex]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
		start+=4;
		GameState.entrySecondary[entryIndex]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
		start+=4;
		GameState.entryTertiary[entryIndex]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
		start+=4;
		for(int i=0; i<6; i++) {
			GameState.entryAttributes[i][entryIndex]=data[start++];
		}
		// Two bytes between the attributes and the counts are skipped.
		start+=2;
		for(int i=0; i<3; i++) {
			GameState.entryRanges[i][entryIndex]=(short)(((data[start++]&255)<<8)+(data[start++]&255));
		}
		GameState.entryLimits[entryIndex]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
		start+=4;
		int nameLength=data[start++]&255;
		GameState.nameStarts[entryIndex+1]=GameState.nameStarts[entryIndex];
		for(int i=0; i<nameLength; i++) {
			GameState.nameBytes[GameState.nameStarts[entryIndex+1]++]=data[start++];
		}
		int infoLength=data[start++]&255;
		GameState.infoStarts[entryIndex+1]=GameState.infoStarts[entryIndex];
		for(int i=0; i<infoLength; i++) {
			GameState.infoBytes[GameState.infoStarts[entryIndex+1]++]=data[start++];
		}
		GameState.entryState[entryIndex]=data[start++];
		GameState.entryMode[entryIndex]=data[start++];
		int noteLength=data[start++]&255;
		GameState.noteStarts[entryIndex+1]=GameState.noteStarts[entryIndex];
		for(int i=0; i<noteLength; i++) {
			GameState.noteBytes[GameState.noteStarts[entryIndex+1]++]=data[start++];
		}
		GameState.entryCost[entryIndex]=(short)(((data[start++]&255)<<8)+(data[start++]&255));
		GameState.entryMin[entryIndex]=(short)(data[start++]&255);
		GameState.entryMax[entryIndex]=(short)(data[start++]&255);
		GameState.entryStamp[entryIndex]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
		start+=4;
		for(int i=0; i<3; i++) {
			GameState.entryCoords[i][entryIndex]=(short)data[start++];
		}
		int tagLength=data[start++]&255;
		GameState.tagStarts[entryIndex+1]=GameState.tagStarts[entryIndex];
		for(int i=0; i<tagLength; i++) {
			GameState.tagBytes[GameState.tagStarts[entryIndex+1]++]=data[start++];
		}
		// Only the single player (code 40, read at 0) opens his screen; a list picks its own.
		if(GameState.request.requestCode==42&&at==0) {
			applyAction(30,true);
			scriptRunning=false;
		}
		return start-(offset+at);
	}

	/**
	 * Code 42: a 4-byte account id picks the side, 2 bytes and a length byte plus 12 bytes are
	 * skipped, then 6 dateBuffers values; for the other side a 2-byte remoteValue follows.
	 */
	private void loadBlocks() {
		int off=offset;
		int key=(data[off]&255)<<24|(data[off+1]&255)<<16|(data[off+2]&255)<<8|data[off+3]&255;
		int which=((key==getCounter())?GameState.game.activePlayer:GameState.game.activePlayer^1);
		off+=6;
		int len=12+(data[off++]&255);
		int pos=off+len;
		for(int i=0; i<6; i++) {
			GameState.dateBuffers[which][i]=data[pos++];
		}
		if(key!=getCounter()) {
			GameState.game.remoteValue=((data[pos++]&255)<<8)+(data[pos]&255);
		}
	}

	/**
	 * Code 51, the clans: checksum, count, then per clan id, name, primary, leader id, three
	 * numbers, two counts, stamp, three coords and tag. It opens 20, or 107 from rankings or news,
	 * with the focus on the clan in savedBase.
	 */
	private void loadAreas() {
		checksum=(data[offset]&255)<<24|(data[offset+1]&255)<<16|(data[offset+2]&255)<<8|data[offset+3]&255;
		int areaCount=((data[offset+4]&255)<<8)+(data[offset+5]&255);
		if(areaCount>=GameState.nameStarts.length||areaCount>=GameState.tagStarts.length||areaCount>GameState.entryIds.length) {
			return;
		}
		entryIndex=areaCount;
		int start=offset+6;
		for(int k=0; k<entryIndex; k++) {
			GameState.entryIds[k]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
			start+=4;
			int nameLength=data[start++]&255;
			GameState.nameStarts[k+1]=GameState.nameStarts[k];
			for(int j=0; j<nameLength; j++) {
				GameState.nameBytes[GameState.nameStarts[k+1]++]=data[start++];
			}
			GameState.entryPrimary[k]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
			start+=4;
			GameState.entryOwner[k]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
			start+=4;
			// the first two values are four bytes wide, the last one two
			for(int j=0; j<3; j++) {
				// Example: j = 0 and 1 read 4 bytes each, j = 2 reads 2.
				GameState.entryRanges[j][k]=j<2?(((data[start++]&255)<<24)|((data[start++]&255)<<16)|((data[start++]&255)<<8)|(data[start++]&255)):(((data[start++]&255)<<8)+(data[start++]&255));
			}
			GameState.entryMin[k]=(short)((data[start]&255)<<8| data[start+1]&255);
			start+=2;
			GameState.entryMax[k]=(short)((data[start]&255)<<8| data[start+1]&255);
			start+=2;
			GameState.entryStamp[k]=(data[start]&255)<<24|(data[start+1]&255)<<16|(data[start+2]&255)<<8|data[start+3]&255;
			start+=4;
			for(int j=0; j<3; j++) {
				GameState.entryCoords[j][k]=(short)((data[start]&255)<<8| data[start+1]&255);
				start+=2;
			}
			int tagLength=data[start++]&255;
			GameState.tagStarts[k+1]=GameState.tagStarts[k];
			for(int j=0; j<tagLength; j++) {
				GameState.tagBytes[GameState.tagStarts[k+1]++]=data[start++];
			}
		}
		phaseType=(byte)1;
		GameState.keyReady=true; // the clans' leaders are known: the clan menu can tell leader and member
		applyAction((fromRankings||fromNews)?107:20,true);
		if(savedBase>0) {
			for(int k=0; k<entryIndex; k++) {
				if(savedBase==GameState.entryIds[k]) {
					focus=k;
					break;
				}
			}
		}
		scriptRunning=false;
	}

	/**
	 * Code 50, one clan page at currentEntry: id, name, primary, leader id, three numbers, the
	 * leader text (members) and the extra text, then counts, stamp and coords. Texts too long for
	 * their buffers stop the reader.
	 */
	private void loadScene() {
		int off=offset;
		GameState.entryIds[GameState.currentEntry]=(data[off]&255)<<24|(data[off+1]&255)<<16|(data[off+2]&255)<<8|data[off+3]&255;
		off+=4;
		int count=data[off++]&255;
		GameState.nameStarts[GameState.currentEntry+1]=GameState.nameStarts[GameState.currentEntry];
		for(int j=0; j<count; j++) {
			GameState.nameBytes[GameState.nameStarts[GameState.currentEntry+1]++]=data[off++];
		}
		GameState.entryPrimary[GameState.currentEntry]=(data[off]&255)<<24|(data[off+1]&255)<<16|(data[off+2]&255)<<8|data[off+3]&255;
		off+=4;
		GameState.entryOwner[GameState.currentEntry]=(data[off]&255)<<24|(data[off+1]&255)<<16|(data[off+2]&255)<<8|data[off+3]&255;
		off+=4;
		for(int j=0; j<3; j++) {
			GameState.entryRanges[j][GameState.currentEntry]=j< 2?(((data[off++]&255)<<24)|((data[off++]&255)<<16)|((data[off++]&255)<<8)|(data[off++]&255)):(((data[off++]&255)<<8)+(data[off++]&255));
		}
		int memberLen=data[off++]&255;
		if(memberLen>GameState.members.length) {
			return;
		}
		GameState.memberCount=memberLen;
		for(int j=0; j<GameState.memberCount; j++) {
			GameState.members[j]=data[off++];
		}
		int itemLen=((data[off++]&255)<<8)+(data[off++]&255);
		if(itemLen>GameState.extraItemIds.length) {
			return;
		}
		GameState.extraItemCount=itemLen;
		for(int j=0; j<GameState.extraItemCount; j++) {
			GameState.extraItemIds[j]=data[off++];
		}
		GameState.entryMin[GameState.currentEntry]=(short)((data[off]&255)<<8| data[off+1]&255);
		off+=2;
		GameState.entryMax[GameState.currentEntry]=(short)((data[off]&255)<<8| data[off+1]&255);
		off+=2;
		GameState.entryStamp[GameState.currentEntry]=(data[off]&255)<<24|(data[off+1]&255)<<16|(data[off+2]&255)<<8|data[off+3]&255;
		off+=4;
		for(int j=0; j<3; j++) {
			GameState.entryCoords[j][GameState.currentEntry]=(short)((data[off]&255)<<8| data[off+1]&255);
			off+=2;
		}
		// A page read without the clan list marks phaseType 2; with the list loaded it stays 1.
		if(phaseType!=(byte)1) {
			phaseType=(byte)2;
		}
		GameState.unitTypeLength=GameState.memberCount; // the page's texts, as showUnit reads them
		GameState.unitNoteLength=GameState.extraItemCount;
		// From the main menu's own clan item the clan menu 44 opens; otherwise the page 45.
		applyAction(((GameState.listMode&&(backScreen==1))?44:45),true);
		scriptRunning=false;
	}

	/**
	 * Code 72, the events: checksum, count, records for readEntry. It opens 60 (asked from 47) or
	 * 53 only while the waiting screen 14 has a back screen of 47, 48 or 53.
	 */
	private void loadEvents() {
		checksum=(data[offset]&255)<<24|(data[offset+1]&255)<<16|(data[offset+2]&255)<<8|data[offset+3]&255;
		int count=((data[offset+4]&255)<<8)+(data[offset+5]&255);
		if(count>GameState.entryIds.length) {
			return;
		}
		int pos=6;
		entryIndex=0;
		for(int n=0; n<count; n++) {
			pos+=readEntry(pos);
			entryIndex++;
		}
		if(!(base==14&&(backScreen==48||backScreen==53||backScreen==47))) {
			return;
		}
		if(backScreen==47) {
			applyAction(60,true);
		} else {
			applyAction(53,true);
			focus=returnFocus;
		}
		scriptRunning=false;
	}
    int phase;
    String message;
    boolean confirmed;
    String title;
    int total;
    int value;
    private Counter counter2 = new Counter(0);
    int limit;
    int firstOption;
    int secondOption;
    int optionToggle;
    int connectionType;
    int result;
    byte status;
    short marker;
    int homeY;
    int spacing;
    int lastX;
    int lastY;
    int scale;
    int homeX;
    int commandType;
    int storedOption;
    int storedChoice;
    int storedLevel;
    private int seedShift;
    private int checksumByte;

    /**
     * Reads one event at row entryIndex and returns its byte length: id, title, a 2-byte length
     * text, three numbers, two flags, 17 attributes and a 2-byte length description.
     */
    private int readEntry(int rel) {
        int pos = offset + rel, nameLen, strLen, descLen;

        GameState.entityIds[entryIndex] = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
        pos += 4;
        nameLen = (data[pos++] & 0xff);

        GameState.titleStarts[entryIndex + 1] = GameState.titleStarts[entryIndex];
        for (int j = 0; j < nameLen; j++)
            GameState.titleBytes[GameState.titleStarts[entryIndex + 1]++] = data[pos++];

        strLen = (data[pos++] & 0xff) << 8 |
                (data[pos++] & 0xff);

        GameState.stringOffsets[entryIndex + 1] = GameState.stringOffsets[entryIndex];
        for (int j = 0; j < strLen; j++)
            GameState.stringBytes[GameState.stringOffsets[entryIndex + 1]++] = data[pos++];
        GameState.wordA[entryIndex] = (short)(((data[pos++] & 0xff) << 8) | (data[pos++] & 0xff));
        GameState.byteA[entryIndex] = data[pos++];
        GameState.byteB[entryIndex] = data[pos++];
        GameState.wordB[entryIndex] = (short)(((data[pos++] & 0xff) << 8) |
                (data[pos++] & 0xff));

        for (int j = 0; j < 17; j++)
            GameState.attrs[j][entryIndex] = data[pos++];
        descLen = (data[pos++] & 0xff) << 8 |
                (data[pos++] & 0xff);

        GameState.descStarts[entryIndex + 1] = GameState.descStarts[entryIndex];
        for (int j = 0; j < descLen; j++)
            GameState.descBytes[GameState.descStarts[entryIndex + 1]++] = data[pos++];

        return pos - (offset + rel);
    }

    /**
     * Code 61: a block of log lines (count at payload byte 4) appended to the message log; the
     * oldest lines are dropped when the log would overflow.
     */
    private void readBlock() {
        boolean firstBlock = false;

        int count = ((data[offset + 4] & 0xff) << 8) |
                (data[offset + 5] & 0xff);

        firstBlock = firstPass;
        int pos = 6;
        firstPass = false;
        // Drop the oldest units when the new ones would not fit
        if (GameState.logCount + count > GameState.maxLogLines) {
            // Example: maxLogLines 50, 48 lines and 5 new ones drop 3.
            int dropCount = GameState.logCount + count - GameState.maxLogLines;
            if (!firstBlock) {
                GameState.unitController.trimLines(dropCount);
            }

            // The kept bytes of the text and both tile buffers move to the front, and their start
            // tables are rebased by the first kept offset.
            for (int i = GameState.logStarts[dropCount]; i < GameState.logStarts[GameState.logCount]; i++) {
                GameState.logBytes[i - GameState.logStarts[dropCount]] = GameState.logBytes[i];
            }

            for (int i = 0; i < 2; i++) {
                for (int j = GameState.tileOffsets[i][dropCount]; j < GameState.tileOffsets[i][GameState.logCount]; j++) {
                    GameState.tileBytes[i][j - GameState.tileOffsets[i][dropCount]] = GameState.tileBytes[i][j];
                }
            }

            int stateBase = GameState.logStarts[dropCount];
            int firstTileBase = GameState.tileOffsets[0][dropCount];
            int secondTileBase = GameState.tileOffsets[1][dropCount];

            for (int k = dropCount; k <= GameState.logCount; k++) {
                GameState.logStarts[k - dropCount] = (short)(GameState.logStarts[k] - stateBase);

                for (int i = 0; i < 2; i++) {
                    GameState.tileOffsets[i][k - dropCount] = (short)(GameState.tileOffsets[i][k] - (i == 0 ? firstTileBase : secondTileBase));
                }
            }

            for (int k = dropCount; k < GameState.logCount; k++) {
                GameState.recordKinds[k - dropCount] = GameState.recordKinds[k];
                for (int i = 0; i < 2; i++) {
                    GameState.intValues[i][k - dropCount] = GameState.intValues[i][k];
                }

                GameState.levels[k - dropCount] = GameState.levels[k];
                GameState.flagsB[k - dropCount] = GameState.flagsB[k];
            }

            GameState.logCount -= dropCount;
            // When not following the newest line, the view scrolls back by the dropped lines but
            // not below 0.
            if (!followNewest) {
                if ((GameState.scrollIndex -= dropCount) < 0) {
                    GameState.scrollIndex = 0;
                }
            }
        }

        int size;
        for (int i = 0; i < count; i++) {
            size = readRecord(pos);
            pos += size;
            GameState.logCount++;
        }

        // New lines are laid out from the first new one, or all of them for the first block, and
        // the view goes to the last line when following, after trimming, or on the first block.
        if (count > 0 || firstBlock) {
            GameState.unitController.layoutLines(GameState.logTop, GameState.logWidth, GameState.logHeight, firstBlock ? 0 : GameState.logCount - count);
            if (followNewest || GameState.logCount - count > 0 || firstBlock) {
                GameState.scrollIndex = GameState.logCount - 1;
            }
        }
    }

    /**
     * Reads one log record and returns its byte length. In battle only the id and the message
     * bytes are kept. Otherwise it builds a line: sender name, '{' for kinds 2 and 3, two parts
     * opened with ' ' and '}', level and flags, '&' and the 2-byte length message; the part bytes
     * also go to the two tile buffers.
     */
    private int readRecord(int rel) {
        int pos = offset + rel, length, partLength;
        int i, j, textStart;
        if (GameState.game.battleActive) {
            GameState.fieldA = (data[pos] & 0xff) << 24 |
                    (data[pos + 1] & 0xff) << 16 |
                    (data[pos + 2] & 0xff) << 8 |
                    (data[pos + 3] & 0xff);
            // In battle the record's fixed fields after the id and its three texts are skipped.
            pos += 13;
            for (int j1 = 0; j1 < 3; j1++) {
                length = (data[pos++] & 0xff);
                pos += length;
            }
            pos += 2;

            GameState.recordLength = ((data[pos++] & 0xff) << 8) |
                    (data[pos++] & 0xff);

            for (int j1 = 0; j1 < GameState.recordLength; j1++)
                GameState.recordBytes[j1] = data[pos++];

            GameState.unitStats = GameState.game.frameStartTime;
        }
        else {
            GameState.goldBase = (data[pos] & 0xff) << 24 |
                    (data[pos + 1] & 0xff) << 16 |
                    (data[pos + 2] & 0xff) << 8 |
                    (data[pos + 3] & 0xff);
            pos += 4;

            GameState.recordKinds[GameState.logCount] = data[pos++];

            for (j = 0; j < 2; j++) {
                GameState.intValues[j][GameState.logCount] = (data[pos] & 0xff) << 24 |
                        (data[pos + 1] & 0xff) << 16 |
                        (data[pos + 2] & 0xff) << 8 |
                        (data[pos + 3] & 0xff);
                pos += 4;
            }

            length = (data[pos++] & 0xff);
            GameState.logStarts[GameState.logCount + 1] = GameState.logStarts[GameState.logCount];

            for (i = 0; i < length; i++) {
                GameState.logBytes[GameState.logStarts[GameState.logCount + 1]++] = data[pos++];
            }

            for (int j1 = 0; j1 < 2; j1++) {
                if (j1 == 0 && (GameState.recordKinds[GameState.logCount] == 2 || GameState.recordKinds[GameState.logCount] == 3)) {
                    GameState.logBytes[GameState.logStarts[GameState.logCount + 1]++] = (byte)123;
                }

                if ((partLength = (data[pos++] & 0xff)) > 0) {
                    GameState.logBytes[GameState.logStarts[GameState.logCount + 1]++] = (byte)(j1 == 0 ? 32 : 125);
                }

                GameState.tileOffsets[j1][GameState.logCount + 1] = GameState.tileOffsets[j1][GameState.logCount];

                // Bytes before this index belong to an escape sequence and are kept out of the tile text
                textStart = 0;
                // A byte -70 starts a 5-byte sequence and -69 a 1-byte one; those bytes go into
                // the line but not into the tile text.
                for (int at = 0; at < partLength; at++) {
                    if (data[pos] == (byte)-70) {
                        textStart = at + 5;
                    }
                    else if (data[pos] == (byte)-69) {
                        textStart = at + 1;
                    }

                    GameState.logBytes[GameState.logStarts[GameState.logCount + 1]++] = data[pos];
                    if (at >= textStart) {
                        GameState.tileBytes[j1][GameState.tileOffsets[j1][GameState.logCount + 1]++] = data[pos++];
                    }
                    else {
                        pos++;
                    }
                }
            }

            GameState.levels[GameState.logCount] = data[pos++];
            GameState.flagsB[GameState.logCount] = data[pos++];

            // 38 is '&', which ends the header part of the line.
            GameState.logBytes[GameState.logStarts[GameState.logCount + 1]++] = (byte)38;

            length = (data[pos++] & 0xff) << 8 |
                    (data[pos++] & 0xff);

            for (int j1 = 0; j1 < length; j1++) {
                GameState.logBytes[GameState.logStarts[GameState.logCount + 1]++] = data[pos++];
            }
        }

        return pos - (offset + rel);
    }

    /**
     * Code 90, news headlines: a count byte, then per headline an id byte and a length-prefixed
     * title; screen 88 lists them.
     */
    private void readHeader() {
        entryIndex = data[offset];
        int pos = offset + 1;

        for (int j = 0; j < entryIndex; j++) {
            GameState.entityIds[j] = data[pos++];

            int length = (data[pos++] & 0xff);
            GameState.actionOffsets[j + 1] = GameState.actionOffsets[j];
            for (int n = 0; n < length; n++) {
                GameState.actionBytes[GameState.actionOffsets[j + 1]++] = data[pos++];
            }
        }
        applyAction(88, true);
        scriptRunning = false;
    }

    /**
     * Code 100, news items: bandA, a 2-byte count, then per item id, title and text. They open on
     * 110 - delay: 110 for item 10 of 102, else 109.
     */
    private void readExtendedHeader() {
        bandA = ((data[offset] & 0xff) << 24) |
                ((data[offset + 1] & 0xff) << 16) |
                ((data[offset + 2] & 0xff) << 8) |
                (data[offset + 3] & 0xff);

        entryIndex = ((data[offset + 4] & 0xff) << 8) |
                (data[offset + 5] & 0xff);
        int pos = offset + 6, i;

        for (i = 0; i < entryIndex; i++) {
            GameState.entityIds[i] = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8) | (data[pos + 3] & 0xff);
            pos += 4;
            int length = (data[pos++] & 0xff);
            GameState.titleStarts[i + 1] = GameState.titleStarts[i];
            for (int j2 = 0; j2 < length; j2++)
                GameState.titleBytes[GameState.titleStarts[i + 1]++] = data[pos++];
            length = (data[pos++] & 0xff);
            GameState.actionOffsets[i + 1] = GameState.actionOffsets[i];
            for (int k2 = 0; k2 < length; k2++)
                GameState.actionBytes[GameState.actionOffsets[i + 1]++] = data[pos++];
        }

        applyAction(110 - delay, true);
        scriptRunning = false;
    }

    // The counter is stored with a fixed offset
    final void setCounter(int i) {
        // Logging out (id 0) also drops the options.
        if (i == 0) {
            GameState.pendingOptions = null;
            GameState.optionsBackup = null;
        }
        // Example: id 5 is stored as 12326, and getCounter gives 5 back.
        counter2.set(i + 12321);
    }

    final int getCounter() {
        return counter2.get() - 12321;
    }

    /**
     * Copies the reply; an array too short stops the copy silently.
     */
    final void copyBuffer() {
        try {
            for (int i = 0; i < GameState.responseLength; i++) {
                data[i] = GameState.responseBytes[i];
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Rewrites the settings record: account, options, choices, connection type, extraData and
     * codes, masked by encodeBytes. Any failure is printed and the store is closed.
     */
    final void saveState() {
        RecordStore store = null;
        try {
            try {
                // Deleting the store first leaves one record, so loadState reads record id 1.
                RecordStore.deleteRecordStore("aow2olhc");
            } catch (Exception _ex) {
            }
            store = RecordStore.openRecordStore("aow2olhc", true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(GameState.game.registration.code);
            out.writeByte(GameState.game.sessionState);
            out.writeByte(GameState.game.productionLevel);
            // Format version of the saved record
            out.writeByte(3);
            // The buffers keyBuf and saveBuf are written whole, so loadState needs arrays of the
            // same sizes.
            out.writeByte(GameState.savedFlag);
            out.write(GameState.keyBuf);
            out.writeByte(GameState.muted);
            out.write(GameState.saveBuf);
            out.writeInt(GameState.seedValue);
            out.writeByte(mode2);
            out.writeByte(firstOption);
            out.writeByte(secondOption);
            out.writeByte(optionToggle);
            out.writeByte(storedOption);
            out.writeByte(storedChoice);
            out.writeByte(storedLevel);
            out.writeByte(connectionType);
            // extraData and codes are written as a length byte and one byte per entry, so they
            // must stay under 128 entries.
            out.writeByte(extraData.length());
            for (int i = 0; i < extraData.length(); i++) {
                out.writeByte(extraData.charAt(i));
            }

            out.writeByte(GameState.codeLength);
            for (int i = 0; i < GameState.codeLength; i++) {
                out.writeByte(GameState.codes[i]);
            }

            // The masked record is 4 bytes longer than the plain one.
            byte[] record = encodeBytes(buffer.toByteArray());
            out.close();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
            try {
                store.closeRecordStore();
            } catch (Exception _ex) {
            }
        }
    }

    // Masks the bytes with a random key that is appended at the end
    private static byte[] encodeBytes(byte[] plain) {
        // Each byte is XORed with byte (j & 3) of the seed, low byte first, and the 4 key bytes
        // follow in the same order. Example: seed 0x11223344 masks bytes 0 and 1 with 0x44 and
        // 0x33.
        byte[] masked = new byte[plain.length + 4];

        int seed = GameState.random.nextRandom(-1) & 0x7fffffff;

        for (int j = 0; j < plain.length; j++) {
            masked[j] = (byte)(plain[j] ^ seed >> ((j & 3) << 3));
        }

        for (int i = 0; i < 4; i++) {
            masked[plain.length + i] = (byte)(seed >> ((i & 3) << 3));
        }

        return masked;
    }

    /**
     * Reverses encodeBytes by reading the key from the last 4 bytes. A record shorter than 4 bytes
     * makes it return null, and loadState then falls back to the defaults.
     */
    private static byte[] decodeBytes(byte[] masked) {
        try {
            byte[] plain = new byte[masked.length - 4];
            int key = 0;

            for (int k = 0; k < 4; k++) {
                key |= (masked[plain.length + k] & 0xff) << ((k & 3) << 3);
            }

            for (int j = 0; j < plain.length; j++) {
                plain[j] = (byte)(masked[j] ^ key >> ((j & 3) << 3));
            }

            return plain;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Restores the settings record; version 3 or more and a passing check keep its values,
     * otherwise defaults are set. Sizes fixed by sizeClass override both. It then opens the start
     * screen, applies productionLevel and saves again.
     */
    final void loadState() {
        DataInputStream datainputstream = null;
        try {
            // volume and seed are read from table bytes 32 and 33 and loaded is 0; they are the
            // inputs of the check below.
            GameState.game.volume = GameState.game.scriptBytes[32];
            GameState.game.seed = GameState.game.scriptBytes[33];
            GameState.game.loaded = 0;
            boolean flag = false;
            RecordStore recordstore;
            recordstore = RecordStore.openRecordStore("aow2olhc", true);
            byte version = 0;

            if (recordstore.getNumRecords() > 0) {
                byte[] abyte0 = recordstore.getRecord(1);
                abyte0 = decodeBytes(abyte0);
                try {
                    ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
                    datainputstream = new DataInputStream(bytearrayinputstream);
                    GameState.game.registration.code = datainputstream.readInt();
                    GameState.game.sessionState = datainputstream.readByte();
                    GameState.game.productionLevel = datainputstream.readByte();

                    try {
                        version = datainputstream.readByte();
                        GameState.savedFlag = datainputstream.readByte();
                        datainputstream.read(GameState.keyBuf);
                        GameState.muted = datainputstream.readByte();
                        datainputstream.read(GameState.saveBuf);
                        // The saved seed value is read past but not used.
                        datainputstream.readInt();
                        mode2 = datainputstream.readByte();
                        firstOption = datainputstream.readByte();
                        secondOption = datainputstream.readByte();
                        optionToggle = datainputstream.readByte();
                        storedOption = datainputstream.readByte();
                        storedChoice = datainputstream.readByte();
                        storedLevel = datainputstream.readByte();
                        connectionType = datainputstream.readByte();
                        byte byte0 = datainputstream.readByte();
                        extraData = "";
                        for (int i = 0; i < byte0; i++) {
                            extraData = (new StringBuffer()).append(extraData).append((char)(datainputstream.readByte() & 0xff)).toString();
                        }

                        // A read that fails part way keeps what was read before; version then
                        // decides whether anything is trusted.
                        GameState.codeLength = datainputstream.readByte();
                        for (int k = 0; k < GameState.codeLength; k++) {
                            GameState.codes[k] = datainputstream.readByte();
                        }
                    } catch (Exception exception1) {
                        exception1.printStackTrace();
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                if (datainputstream != null) {
                    datainputstream.close();
                }
            }

            // Records older than format 3, or ones that failed to read, keep flag false and get
            // the defaults.
            if (version >= 3) {
                flag = GameState.game.registration.checkCode(GameState.game.registration.code);

                // Integrity check over the game's stored values
                int i = (GameState.game.volume ^ GameState.game.scriptBytes[GameState.game.scriptOffsets[0] + 38]) ^ GameState.game.seed ^ GameState.game.loaded;
                // i ends at 0 only if it started at 0, so the check holds only when volume ^ seed
                // ^ loaded equals the table byte.
                for (int j = 0; j < 8; j++) {
                    i = i & 1 | i >> 1;
                }

                if (flag) {
                    flag = i == 0;
                }
            }

            recordstore.closeRecordStore();

            if (!flag) {
                // Defaults: no registration, no session, options by sizeClass, the connection type
                // setting (default 1) and the two default codes.
                GameState.game.registration.checkCode(0);
                GameState.game.sessionState = -1;
                firstOption = GameState.sizeClass == 0 ? GameState.firstOptions.length - 1 : GameState.sizeClass == 1 ? 2 : 0;
                secondOption = GameState.sizeClass == 0 ? GameState.secondOptions.length - 1 : GameState.sizeClass == 1 ? 1 : 0;
                optionToggle = 1;
                connectionType = GameUtil.getIntSetting("DCNTYPE", 1);
                GameState.codes[0] = 43;
                GameState.codes[1] = 55;
                GameState.codeLength = 2;
            }

            // Any connection type other than 0 connects the socket now.
            if (connectionType != 0) {
                checkReady();
            }

            if (GameState.sizeClass == 2) {
                secondOption = 0;
                firstOption = 0;
            }
            if (GameState.sizeClass == 1) {
                firstOption = 2;
                secondOption = 1;
            }

            // The start screen is opened forward, so it saves no back position.
            if (GameState.soundEnabled) {
                applyAction(7, true);
            } else {
                applyAction(0, true);
            }

            byte production = GameState.game.productionLevel;
            GameState.game.productionLevel = production;

            // Production level 0 hides the HUD, map, status, menu and cursor and selects tab 1; 2
            // or more also enables AI.
            GameState.game.aiEnabled = production >= 2;
            GameState.game.hudVisible = production > 0;
            GameState.game.mapVisible = production > 0;
            GameState.game.statusVisible = production > 0;
            GameState.game.menuVisible = production > 0;
            GameState.game.cursorVisible = production > 0;
            GameState.game.selectedTab = production > 0 ? (byte) 0 : (byte) 1;

            // Without the HUD the map view loses defaultStep rows; with it, in battle, the view's
            // top row is moved up so the view still fits the map.
            if (production == 0) {
                GameState.random.viewRows = (byte) (CommandHandler.rowCount - GameState.defaultStep);
            }
            if (production > 0) {
                GameState.random.viewRows = CommandHandler.rowCount;
                if (GameState.game.battleActive) {
                    GameState.random.viewRow = (byte) Math.min(GameState.random.viewRow, GameState.random.height - CommandHandler.rowCount);
                }
            }
            commandType = -100;
            // The record is written back at once, so defaults are saved too, under a fresh key.
            saveState();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    /**
     * Connects the notification socket and returns its result.
     */
    static boolean checkReady() {
        return GameState.game.notificationQueue.connectToServer();
    }

    /**
     * Appends byteCount bytes of value, high byte first, to requestBytes. Masked bytes are XORed
     * with the next section 161 byte and the next seed byte, high byte first. Every written byte
     * also goes into the checksum, and each full group of three is turned into four characters in
     * place.
     */
    private void writeBits(int value, int byteCount, boolean masked) {
        for (int k = 0; k < byteCount; k++) {
            int part = value >> ((byteCount - 1 - k) << 3);
            if (masked) {
                // The key position cycles through 15 table bytes and the seed shift through 4,
                // both starting at 0 for each request.
                part = part ^ GameState.game.scriptBytes[GameState.game.scriptOffsets[161] + keyIndex] ^ seed >> (24 - 8 * seedShift);
                seedShift = seedShift + 1 & 3;
                keyIndex = (keyIndex + 1) % 15;
            }
            int octet = part & 0xff;
            // The checksum XORs bytes alternately into its low and high byte.
            accum ^= octet << (8 * checksumByte);
            checksumByte ^= 1;
            GameState.requestBytes[GameState.byteCount++] = (byte) octet;
            pendingBytes++;
            // Every three bytes are turned into four base64 characters in place
            if (pendingBytes == 3) {
                // The group's three bytes become four characters at the same place, so byteCount
                // moves one further. Example: bytes at 9..11 become characters 9..12 and byteCount
                // goes from 12 to 13.
                encodeBase64Group(GameState.requestBytes, GameState.byteCount - 3, 3);
                pendingBytes = 0;
                GameState.byteCount++;
            }
        }
    }

    /**
     * Packs count bytes into 24 bits and writes count + 1 six-bit characters from charMap over
     * them; a short group of 1 or 2 bytes gives 2 or 3 characters with no padding.
     */
    private static void encodeBase64Group(byte[] bytes, int start, int count) {
        int bits = 0;
        for (int l = 0; l < count; l++) {
            bits += (bytes[start + l] & 0xff) << 16 - l * 8;
        }
        for (int i1 = 0; i1 <= count; i1++) {
            bytes[start + i1] = GameState.charMap[(bits >> 18 - i1 * 6) & 0x3f];
        }
    }

    /**
     * Returns the device's video encodings or "" and, as a side effect, adds table byte 36 of
     * section 0 to seed.
     */
    static String getVideoEncodings() {
        GameState.game.seed += GameState.game.scriptBytes[GameState.game.scriptOffsets[0] + 36];
        String s = System.getProperty("video.encodings");
        return s != null ? s : "";
    }

    protected static void allocateArrays() {
        // Sizes by sizeClass: class 0 keeps 100 log lines and 100 list rows, class 1 50 of each,
        // class 2 25 lines and 10 rows, with smaller title and news tables.
        kind = (byte) ((TextPanel.fonts[0].getLineHeight() + (TextPanel.fonts[0].getLineHeight() > 12 ? 2 : 0)));
        GameState.maxLogLines = GameState.sizeClass == 0 ? 100 : GameState.sizeClass == 1 ? 50 : 25;
        GameState.logBytes = new byte[GameState.sizeClass == 0 ? 10000 : GameState.sizeClass == 1 ? 5000 : 2500];
        GameState.logStarts = new short[GameState.maxLogLines + 1];
        GameState.tileBytes = new byte[2][GameState.maxLogLines * 25];
        GameState.tileOffsets = new short[2][GameState.maxLogLines + 1];
        GameState.intValues = new int[2][GameState.maxLogLines];
        GameState.recordKinds = new byte[GameState.maxLogLines];
        GameState.levels = new byte[GameState.maxLogLines];
        GameState.flagsB = new byte[GameState.maxLogLines];
        GameState.slotCount = GameState.sizeClass == 0 ? 100 : GameState.sizeClass == 1 ? 50 : 10;
        // Each list text table holds 25 bytes per row on average, and each start table one entry
        // more than rows.
        GameState.titleBytes = new byte[(GameState.sizeClass == 0 ? GameState.slotCount : 80) * 25 + 500];
        GameState.titleStarts = new short[(GameState.sizeClass < 2 ? GameState.slotCount : 20) + 1];
        GameState.entityIds = new int[(GameState.sizeClass < 2 ? GameState.slotCount : 40)];
        GameState.entryMode = new byte[GameState.slotCount];
        GameState.entryKind = new byte[GameState.slotCount];
        GameState.unitHpArr = new int[GameState.slotCount];
        GameState.entrySecondary = new int[GameState.slotCount];
        GameState.entryTertiary = new int[GameState.slotCount];
        GameState.entryAttributes = new byte[6][GameState.slotCount];
        GameState.entryRanges = new int[3][GameState.slotCount];
        GameState.entryLimits = new int[GameState.slotCount];
        GameState.actionBytes = new byte[GameState.slotCount * 30];
        GameState.actionOffsets = new short[(GameState.sizeClass < 2 ? GameState.slotCount : 40) + 1];
        GameState.nameBytes = new byte[GameState.slotCount * 25];
        GameState.nameStarts = new short[GameState.slotCount + 1];
        GameState.entryRank = new byte[GameState.slotCount];
        GameState.entryTier = new byte[GameState.slotCount];
        GameState.infoBytes = new byte[GameState.slotCount * 25];
        GameState.infoStarts = new short[GameState.slotCount + 1];
        GameState.entryCost = new short[GameState.slotCount];
        GameState.entryMin = new short[GameState.slotCount];
        GameState.entryMax = new short[GameState.slotCount];
        GameState.entryPrimary = new int[GameState.slotCount];
        GameState.entryCoords = new short[3][GameState.slotCount];
        GameState.tagBytes = new byte[GameState.slotCount * 25];
        GameState.tagStarts = new short[GameState.slotCount + 1];
        GameState.entryStamp = new int[GameState.slotCount];
        GameState.entryFlags = new byte[7][GameState.slotCount];
        GameState.slotStats = new int[4][GameState.slotCount];
        GameState.fieldBytes = new byte[4][GameState.slotCount * 25];
        GameState.fieldOffsets = new short[4][GameState.slotCount + 1];
        GameState.entryCounts = new short[4][GameState.slotCount];
        GameState.entryLevel = new short[GameState.slotCount];
        GameState.noteBytes = new byte[GameState.slotCount * 25];
        GameState.noteStarts = new short[GameState.slotCount + 1];
        GameState.entryType = new byte[GameState.slotCount];
        GameState.entryState = new byte[GameState.slotCount];
        // The game list (code 23) as readLevel fills it and showInfo reads it: id, type, title and
        // type name, 7 flags (races, options, range, limit), the two sides' numbers and players,
        // 4 counts, turn length, type, description, rank, tier and state.
        GameState.entryIds = GameState.entityIds;
        GameState.sideNames = GameState.titleBytes;
        GameState.sideNameIndex = GameState.titleStarts;
        GameState.raceNames = GameState.nameBytes;
        GameState.raceIndex = GameState.nameStarts;
        GameState.sideStats = GameState.entryFlags;
        GameState.entryTotals = GameState.sideCounts = GameState.slotStats;
        GameState.optionBytes = GameState.sideUnitNames = GameState.fieldBytes;
        GameState.optionStarts = GameState.sideUnitIndex = GameState.fieldOffsets;
        GameState.sideTurnLength = GameState.entryLevel;
        GameState.descBytes = GameState.noteBytes;
        GameState.descStarts = GameState.noteStarts;
        // The player list (code 41) as readMonster fills it and showItem reads it: id, type,
        // kind, name; score, rating and level; 6 attributes; games, wins and a third count; clan
        // id and name; about text; state, ban kind and text; cost, min, max, stamp; 3 bonuses; tag.
        GameState.itemCurses = GameState.entryMode;
        GameState.itemValues = GameState.entryPrimary;
        GameState.itemRates = GameState.entrySecondary;
        GameState.itemLevels = GameState.entryTertiary;
        GameState.itemStats = GameState.entryAttributes;
        GameState.itemPoints = GameState.entryRanges;
        GameState.itemFlags = GameState.entryLimits;
        GameState.nameTexts = GameState.nameBytes;
        GameState.nameIndex = GameState.nameStarts;
        GameState.itemTexts = GameState.infoBytes;
        GameState.itemTextIndex = GameState.infoStarts;
        GameState.itemCurseTexts = GameState.noteBytes;
        GameState.itemCurseIndex = GameState.noteStarts;
        GameState.itemBonuses = GameState.entryCoords;
        // A game's first two numbers are its players' account ids, side 0 then side 1.
        GameState.playerIds = GameState.slotStats;
        // Request 21 joins the chosen game by its id, on the side its flags leave free.
        GameState.unitCodes = GameState.entityIds;
        GameState.unitRanks = GameState.entryFlags;
        // A private line goes to the player whose profile it is written from: id and name as listed.
        GameState.itemIds = GameState.entityIds;
        // A listed player's third count and a game's first count, which the menus of a player
        // (43 and 111, 18) read.
        GameState.itemSlotCounts = GameState.entryRanges[2];
        GameState.targetCounts = GameState.entryCounts[0];
        GameState.itemStarts = GameState.titleStarts;
        GameState.itemNames = GameState.titleBytes;
        // An event (code 72) as readEntry fills it: id and title as listed, a text, three numbers, two
        // flags, 17 attributes, and a description under the game list's description offsets.
        GameState.stringBytes = new byte[GameState.slotCount * 25];
        GameState.stringOffsets = new short[GameState.slotCount + 1];
        GameState.wordA = new short[GameState.slotCount];
        GameState.wordB = new short[GameState.slotCount];
        GameState.byteA = new byte[GameState.slotCount];
        GameState.byteB = new byte[GameState.slotCount];
        GameState.attrs = new byte[17][GameState.slotCount];
        // A clan (codes 51 and 50) as loadAreas and loadScene fill it and showUnit and the clan menu
        // read it: the leader's id, and the page's two texts (the leader, the members).
        GameState.entryOwner = GameState.keyCodes = new int[GameState.slotCount];
        GameState.members = GameState.unitTypeText = new byte[255];
        GameState.extraItemIds = GameState.unitNoteText = new byte[1024];
        // The account's settings as code 25 sends them (request 70 sends back the first five, the
        // fields of screen 55), and the status values that code 70 clears when it opens 55.
        GameState.settings = new short[7];
        GameState.statusValues = new short[7];
    }

    // Falls back to defaults when a timeout is out of range
    private void clampTimeouts() {
        // Example: a connect timeout of 0 becomes 15000.
        if (connectTimeout < 2000 || connectTimeout > 60000) {
            connectTimeout = 15000;
        }
        if (turnDelay < 1000 || turnDelay > 40000) {
            turnDelay = 5000;
        }
        if (pollDelay < 2000 || pollDelay > 60000) {
            pollDelay = 14000;
        }
    }

    /**
     * Starts the battle's polling phase 2 with a fresh seed and sends request 64 in battle or 61
     * otherwise; no buildRequest runs here.
     */
    final void begin() {
        lastMoveTime = System.currentTimeMillis();
        seed = GameState.random.nextRandom(-1) & 0x7fffffff;
        GameState.request.requestCode = GameState.game.battleActive ? 64 : 61;
        enterState(2);
        phase = 2;
        // The report gold fields and the last position take the home coordinates.
        reportGold0 = lastX = homeX;
        reportGold1 = lastY = homeY;
        GameState.request.enqueue();
    }
    private static Object cachedFont = null;
    int stage;
    byte flags4;
    short mark;
    short auxValue;
    /**
     * Focus of the item that sent the last request; request 83 picks its id by it.
     */
    int subType;
    int lastBase;
    /**
     * Screen and item of the last request not sent from a transient screen, kept by sendUpdate;
     * request 82 sends unitCodes[lastSubType % 20].
     */
    int lastSubType;
    private int placeX;
    private int placeY;
    int itemIndex;
    /**
     * Id of the player or object that menu requests name; applyAction sets it on the player menus.
     */
    int objectId;
    boolean keyUp;
    private boolean overrideCode;
    private boolean abortFlag;
    private int overrideValue;
    private int targetBand;
    boolean flagTwo;
    /**
     * The new game's choices: game type row, side, two sizes, player counts row and time limit
     * row. Request 11 sends them, and buildSummary shows them.
     */
    int optionIndex;
    int sideOption;
    int colorOption;
    int extraOption;
    /**
     * Row of the chosen game, news or item; requests 14, 21, 50, 91 and 108 use it.
     */
    int unitIndex;
    /**
     * Clan named by list requests, 0 for all players; entering screen 1 resets it.
     */
    int targetId;
    byte hintState;
    /**
     * Highest group number touched by the last selection change; clearing sets 0.
     */
    int spanMax;
    int playerSlot;
    /**
     * Raised by 4 when a turn request names a unit for a new awaited turn number.
     */
    byte timeOffset;
    int lastRowFlags;
    /**
     * With bandLimited set, request 71 sends bandLimit as field 11 instead of 20.
     */
    int bandLimit;
    private boolean bandLimited;
    Image image;
    protected String pendingText = null;

    /**
     * Encodes a request of the given type into the request URL as tagged values.
     */
    final void buildRequest(int type) {
        // Builds GameState.request.pendingText: a header, tagged fields (a tag byte then the
        // value) chosen by type or by request code, a 2-byte checksum, all turned into characters,
        // then plain '&name=value' parts. type -1 is a menu request, 0 a poll, 1 a battle poll, 2
        // a chat line, 3 a turn and 4 the short form of request 100.
        GameState.request.pendingText = "";
        if (type == 4) {
            GameState.request.requestCode = 100;
        }
        // With checksum reports on, a battle end report (38) becomes 66 while a report is pending
        // or marked.
        if ((flags3 & 2) != 0 && (this.index == -2 || this.index >= 0) && type == -1
                && GameState.request.requestCode == 38) {
            GameState.request.requestCode = 66;
        }
        // Each request restarts the checksum, the key and seed positions and the character
        // grouping.
        checksumByte = 0;
        accum = 0;
        seedShift = 0;
        keyIndex = 0;
        pendingBytes = 0;
        GameState.byteCount = 0;
        // The seed goes first and unmasked, since the masking of all later bytes depends on it.
        writeBits(seed, 4, false);
        writeBits(0, 1, true);
        writeBits(GameState.request.requestCode, 1, true);
        writeBits(1, 1, true);
        writeBits(getCounter(), 4, true);
        if (type != 4) {
            // Tags 16, 15 and 19 carry level2, loaded and a 3-byte sequence number that grows with
            // each request.
            writeBits(16, 1, true);
            writeBits(level2, 1, true);
            writeBits(15, 1, true);
            writeBits(loaded, 1, true);
            writeBits(19, 1, true);
            writeBits(GameState.request.sequence++, 3, true);
            switch (type) {
                case 0:
                    // A plain poll carries the chat fields only while the chat screen is shown.
                    if (base == 16) {
                        writeBits(23, 1, true);
                        writeBits(GameState.goldBase, 4, true);
                        writeBits(12, 1, true);
                        writeBits(GameState.healthBase, 1, true);
                        writeBits(13, 1, true);
                        writeBits(GameState.rowKinds[rows], 1, true);
                    }
                    break;
                case 1:
                    writeBits(8, 1, true);
                    writeBits(GameState.score, 4, true);
                    writeBits(50, 1, true);
                    writeBits(GameState.expectedSeq[0], 2, true);
                    writeBits(23, 1, true);
                    // The pending id is sent only once the deadline is more than 10 s past, else
                    // -1.
                    writeBits(GameState.deadline + 10000L < GameState.game.frameStartTime ? GameState.pendingId : -1, 4,
                            true);
                    break;
                case 2:
                    writeBits(23, 1, true);
                    // A chat line in battle names the pending id and the score; outside a battle
                    // the log position and the addressee.
                    writeBits(GameState.game.battleActive
                            ? GameState.deadline + 10000L < GameState.game.frameStartTime ? GameState.pendingId : -1
                            : GameState.goldBase, 4, true);
                    if (!GameState.game.battleActive) {
                        writeBits(12, 1, true);
                        writeBits(GameState.healthBase, 1, true);
                    }
                    writeBits(13, 1, true);
                    writeBits(GameState.rowKinds[rows], 1, true);
                    writeBits(20, 1, true);
                    writeBits(GameState.game.battleActive ? 4 : GameState.extraValue <= 0 ? GameState.healthBase : 2, 1,
                            true);
                    writeBits(21, 1, true);
                    writeBits(getCounter(), 4, true);
                    writeBits(22, 1, true);
                    writeBits(GameState.game.battleActive ? GameState.score : GameState.extraValue, 4, true);
                    writeBits(24, 1, true);
                    // The chat text is sent as a two-byte count followed by one byte per value, so
                    // chatEnd must not be less than chatStart.
                    writeBits(GameState.chatEnd - GameState.chatStart, 2, true);
                    // The bytes from chatStart to chatEnd are the typed text after the "Name: "
                    // prefix.
                    for (int zi = GameState.chatStart; zi < GameState.chatEnd; zi++) {
                        writeBits(GameState.chatText[zi], 1, true);
                    }
                    break;
                case 3:
                    {
                        writeBits(23, 1, true);
                        writeBits(GameState.deadline + 10000L < GameState.game.frameStartTime ? GameState.pendingId : -1,
                                4, true);
                        writeBits(50, 1, true);
                        writeBits(GameState.expectedSeq[0], 2, true);
                        writeBits(51, 1, true);
                        // the queue starts with a two-byte big-endian length
                        for (int i = 0; i < ((GameState.queue[0] & 0xff) << 8) + (GameState.queue[1] & 0xff) + 2; i++) {
                            // The whole own order queue, its 2 length bytes included.
                            writeBits(GameState.queue[i], 1, true);
                        }
                        // The sum field is a byte that wraps: the x + y of every live unit (row 16
                        // > 0), plus 1 or -1 by side when a group or a report is sent.
                        byte sum = 0;
                        for (int i = 1; i <= 100; i++) {
                            if (GameState.game.saveBuffer[i + 1616] > 0) {
                                sum += GameState.game.saveBuffer[i + 0] + GameState.game.saveBuffer[i + 101];
                            }
                        }
                        if (frame2 > 0) {
                            sum += (GameState.game.activePlayer << 1) - 1;
                        }
                        if (this.index >= 0) {
                            sum += (GameState.game.activePlayer << 1) - 1;
                        }
                        writeBits(52, 1, true);
                        writeBits(sum, 1, true);
                        writeBits(53, 1, true);
                        // Seconds between the last AI step and the last turn.
                        writeBits((int) (GameState.game.lastAiTime - GameState.game.lastTurnTime) / 1000, 1, true);
                        writeBits(54, 1, true);
                        writeBits(GameState.selectedCode >= 0 ? 1 : 0, 1, true);
                        if (GameState.selectedCode >= 0) {
                            // timeOffset goes up by 4 only when the turn the game waits for differs
                            // from the last one seen, and is then brought up to date.
                            if (lastRowFlags != GameState.expectedSeq[0]) {
                                // Example: awaited turn 5 after turn 4 raises timeOffset by 4 and
                                // remembers 5.
                                timeOffset += 4;
                                lastRowFlags = GameState.expectedSeq[0];
                            }
                            writeBits(GameState.unitCodes[GameState.selectedCode], 4, true);
                        }
                        break;
                    }
                default:
                    // Request codes by label: 'break writeId' writes the chosen value as a 4-byte
                    // field; 'break credentials' writes the login fields below; 'break extras'
                    // skips both; plain 'break' (41 and 43) goes on to the list fields after the
                    // switch.
                    extras: {
                        credentials: {
                            CommandHandler target;
                            int value;
                            writeId: {
                                switch (GameState.request.requestCode) {
                                    // Request 1 sends rank, slot, player id and the member text,
                                    // then the login fields.
                                    case 1:
                                        writeBits(8, 1, true);
                                        writeBits(0, 4, true);
                                        writeBits(7, 1, true);
                                        writeBits(GameState.game.profile.rank, 1, true);
                                        writeBits(9, 1, true);
                                        writeBits(playerSlot, 1, true);
                                        writeBits(18, 1, true);
                                        writeBits(GameState.game.playerId, 4, true);
                                        writeBits(4, 1, true);
                                        writeBits(GameState.memberCount, 1, true);
                                        for (int k = 0; k < GameState.memberCount; k++) {
                                            writeBits(GameState.members[k], 1, true);
                                        }
                                        break credentials;
                                    case 2:
                                        break credentials;
                                    // Request 3 sends only the name.
                                    case 3:
                                        writeBits(2, 1, true);
                                        writeBits(GameState.rowCount, 1, true);
                                        for (int k = 0; k < GameState.rowCount; k++) {
                                            writeBits(GameState.rowValues[k], 1, true);
                                        }
                                        break extras;
                                    // Request 4 sends the version and region.
                                    case 4:
                                        writeBits(100, 1, true);
                                        writeBits(GameUtil.versionCode, 2, true);
                                        writeBits(6, 1, true);
                                        writeBits(GameState.game.region, 1, true);
                                        break extras;
                                    // Request 11 creates a game from the choices: the type's table
                                    // id, side as 2 - sideOption, both sizes and the values of
                                    // sections 91, 92 and 93.
                                    case 11:
                                        writeBits(100, 1, true);
                                        writeBits(GameUtil.versionCode, 2, true);
                                        writeBits(30, 1, true);
                                        writeBits(GameState.tableIds[optionIndex], 1, true);
                                        writeBits(31, 1, true);
                                        writeBits(2 - sideOption, 1, true);
                                        writeBits(32, 1, true);
                                        writeBits(0, 1, true);
                                        writeBits(33, 1, true);
                                        writeBits(firstOption, 1, true);
                                        writeBits(34, 1, true);
                                        writeBits(secondOption, 1, true);
                                        writeBits(35, 1, true);
                                        writeBits(GameState.game.scriptBytes[GameState.game.scriptOffsets[91] + colorOption], 1,
                                                true);
                                        writeBits(36, 1, true);
                                        writeBits(GameState.game.scriptBytes[GameState.game.scriptOffsets[92] + colorOption], 1,
                                                true);
                                        writeBits(37, 1, true);
                                        writeBits(GameState.game.scriptBytes[GameState.game.scriptOffsets[93] + extraOption], 1,
                                                true);
                                        break extras;
                                    case 14:
                                        writeBits(8, 1, true);
                                        target = this;
                                        value = GameState.unitCodes[unitIndex];
                                        break writeId;
                                    // Request 15 answers the server's question with its token,
                                    // phase and choice.
                                    case 15:
                                        writeBits(8, 1, true);
                                        writeBits(token, 4, true);
                                        writeBits(45, 1, true);
                                        writeBits(loadPhase, 1, true);
                                        writeBits(46, 1, true);
                                        writeBits(initialized, 1, true);
                                        break extras;
                                    // List requests 20, 40 and 112 send the page offset and the
                                    // kind of the return screen.
                                    case 20:
                                    case 40:
                                    case 112:
                                        writeBits(10, 1, true);
                                        writeBits(extraCount, 2, true);
                                        writeBits(13, 1, true);
                                        writeBits(GameState.kinds[curCode], 1, true);
                                        break extras;
                                    case 21:
                                        writeBits(100, 1, true);
                                        writeBits(GameUtil.versionCode, 2, true);
                                        writeBits(8, 1, true);
                                        writeBits(GameState.unitCodes[unitIndex], 4, true);
                                        writeBits(41, 1, true);
                                        writeBits(1, 1, true);
                                        writeBits(42, 1, true);
                                        writeBits(GameState.unitRanks[0][unitIndex] >> 1, 1, true);
                                        break extras;
                                    // Request 38 reports a battle end: score, outcome as team ^
                                    // (outcome - 1) (team 0 with outcome 1 gives 0), then both
                                    // sides' score plus count, the other side's as the last field.
                                    case 38:
                                        writeBits(8, 1, true);
                                        writeBits(GameState.score, 4, true);
                                        writeBits(70, 1, true);
                                        writeBits(GameState.game.team ^ GameState.random.outcome - 1, 1, true);
                                        writeBits(71, 1, true);
                                        writeBits(GameState.teamScores[GameState.game.team ^ GameState.game.activePlayer]
                                                + Math.max(GameState.teamCounts[GameState.game.team ^ GameState.game.activePlayer], 0),
                                                4, true);
                                        writeBits(72, 1, true);
                                        target = this;
                                        value = GameState.teamScores[GameState.game.team ^ GameState.game.activePlayer ^ 1]
                                                + Math.max(GameState.teamCounts[GameState.game.team ^ GameState.game.activePlayer ^ 1], 0);
                                        break writeId;
                                    case 41:
                                        writeBits(14, 1, true);
                                        writeBits(targetId, 4, true);
                                        break;
                                    // Request 52 adds the kind field and then falls through to the
                                    // object id of 42 and 51.
                                    case 52:
                                        writeBits(13, 1, true);
                                        writeBits(GameState.kinds[curCode], 1, true);
                                    case 42:
                                    case 51:
                                        writeBits(8, 1, true);
                                        target = this;
                                        value = objectId;
                                        break writeId;
                                    case 43:
                                        break;
                                    case 44:
                                    case 45:
                                        writeBits(8, 1, true);
                                        target = this;
                                        value = targetId;
                                        break writeId;
                                    // Request 47 sends the member and extra texts.
                                    case 47:
                                        writeBits(60, 1, true);
                                        writeBits(GameState.memberCount, 1, true);
                                        for (int k = 0; k < GameState.memberCount; k++) {
                                            writeBits(GameState.members[k], 1, true);
                                        }
                                        writeBits(61, 1, true);
                                        writeBits(GameState.extraItemCount, 2, true);
                                        for (int k = 0; k < GameState.extraItemCount; k++) {
                                            writeBits(GameState.extraItemIds[k], 1, true);
                                        }
                                        break extras;
                                    // Request 49 adds paging, bandA and kind, then falls through
                                    // to 91's id.
                                    case 49:
                                        writeBits(10, 1, true);
                                        writeBits(extraCount, 2, true);
                                        writeBits(11, 1, true);
                                        writeBits(bandA, 1, true);
                                        writeBits(13, 1, true);
                                        writeBits(GameState.kinds[curCode], 1, true);
                                    case 91:
                                        writeBits(8, 1, true);
                                        // The news id is 40 from screen 48, 31 from the news menu,
                                        // digitLimit from screen 17, else the chosen headline's
                                        // id.
                                        writeBits(inAlpha ? 40 : fromNews ? 31 : inDigits ? digitLimit
                                                : GameState.unitCodes[unitIndex], 4, true);
                                        break extras;
                                    case 50:
                                        writeBits(8, 1, true);
                                        target = this;
                                        value = GameState.unitValues[0][unitIndex];
                                        break writeId;
                                    // Requests 62, 67, 63 and 65 fall through in that order: 62
                                    // adds a price, 67 adds a place and build count, and all end
                                    // with the object id.
                                    case 62:
                                        writeBits(26, 1, true);
                                        writeBits(GameState.itemPrices[itemIndex], 4, true);
                                    case 67:
                                        writeBits(25, 1, true);
                                        writeBits(placeX, 1, true);
                                        writeBits(27, 1, true);
                                        writeBits(placeY, 1, true);
                                        writeBits(12, 1, true);
                                        writeBits(GameState.buildCount, 1, true);
                                    case 63:
                                    case 65:
                                        writeBits(8, 1, true);
                                        target = this;
                                        value = objectId;
                                        break writeId;
                                    case 68:
                                        writeBits(8, 1, true);
                                        target = this;
                                        value = GameState.grid[GameState.gridRow][GameState.gridCol];
                                        break writeId;
                                    case 69:
                                        writeBits(8, 1, true);
                                        target = this;
                                        value = GameState.score;
                                        break writeId;
                                    // Request 70 sends the first five settings, one byte each.
                                    case 70:
                                        writeBits(90, 1, true);
                                        writeBits(GameState.settings[0], 1, true);
                                        writeBits(91, 1, true);
                                        writeBits(GameState.settings[1], 1, true);
                                        writeBits(92, 1, true);
                                        writeBits(GameState.settings[2], 1, true);
                                        writeBits(93, 1, true);
                                        writeBits(GameState.settings[3], 1, true);
                                        writeBits(94, 1, true);
                                        writeBits(GameState.settings[4], 1, true);
                                        break extras;
                                    // Requests 81, 82 and 71 fall through: 81 adds the object id,
                                    // 82 adds the last item's id, and all end with paging and
                                    // version fields.
                                    case 81:
                                        writeBits(8, 1, true);
                                        writeBits(objectId, 4, true);
                                    case 82:
                                        writeBits(81, 1, true);
                                        writeBits(GameState.unitCodes[lastSubType % 20], 4, true);
                                    case 71:
                                        writeBits(10, 1, true);
                                        writeBits(extraCount, 2, true);
                                        writeBits(11, 1, true);
                                        writeBits(bandLimited ? bandLimit : 20, 1, true);
                                        writeBits(13, 1, true);
                                        writeBits(20, 1, true);
                                        writeBits(100, 1, true);
                                        writeBits(GameUtil.versionCode, 2, true);
                                        writeBits(17, 1, true);
                                        writeBits(CommandHandler.musicVariant, 1, true);
                                        break extras;
                                    case 80:
                                        writeBits(80, 1, true);
                                        // The level asked for is one above kind2.
                                        writeBits(kind2 + 1, 1, true); // the next level
                                        break extras;
                                    case 83:
                                        writeBits(8, 1, true);
                                        // The id depends on base first, then fromRankings, then
                                        // subType; for example base 48 with subType 4 gives 7.
                                        writeBits(base == 47 ? 4
                                                : fromRankings ? 3
                                                : base == 48 ? subType == 3 ? 1 : subType == 4 ? 7 : 8
                                                : base == 123 ? 6 : subType == 11 ? 5 : 2, 4, true);
                                        break extras;
                                    case 84:
                                        writeBits(8, 1, true);
                                        target = this;
                                        value = 1;
                                        break writeId;
                                    // Request 108 sends the chosen row number itself, not an id.
                                    case 108:
                                        writeBits(8, 1, true);
                                        target = this;
                                        value = unitIndex;
                                        break writeId;
                                    case 109:
                                        writeBits(10, 1, true);
                                        writeBits(extraCount, 2, true);
                                        writeBits(11, 1, true);
                                        writeBits(delay, 1, true);
                                        writeBits(13, 1, true);
                                        writeBits(GameState.kinds[curCode], 1, true);
                                        break extras;
                                    case 113:
                                        writeBits(8, 1, true);
                                        target = this;
                                        // Request 113 names the own account from 47, the clan from
                                        // 44 and 112, and the object elsewhere.
                                        if (base == 47) {
                                            value = getCounter();
                                            break writeId;
                                        }
                                        if (base != 44 && base != 112) {
                                            value = objectId;
                                            break writeId;
                                        }
                                        value = targetId;
                                        break writeId;
                                    default:
                                        break extras;
                                }
                                if (visible) {
                                    writeBits(24, 1, true);
                                    writeBits(GameState.memberCount, 2, true);
                                    for (int k = 0; k < GameState.memberCount; k++) {
                                        writeBits(GameState.members[k], 1, true);
                                    }
                                }
                                // Every list request sends its page offset, band and return screen
                                // kind; a game type list also sends the chosen type's id when the
                                // alternate lists are used.
                                writeBits(10, 1, true);
                                writeBits(extraCount, 2, true);
                                writeBits(11, 1, true);
                                // The band field is 7 when visible. For type 41 it takes the first
                                // match of alternate, fromRankings with canDown, fromNews with canUp,
                                // wantsRestart, stepType, then bandA. For other types it is
                                // 20+level, 3, or bandB.
                                writeBits(visible ? 7
                                        : GameState.request.requestCode == 41
                                        ? alternate ? 30 : fromRankings && canDown ? 20 + level : fromNews && canUp ? 6
                                        : wantsRestart ? 5 : stepType != 0 ? 8 : bandA
                                        : fromRankings ? 20 + level : fromNews ? 3 : bandB, 1, true);
                                writeBits(13, 1, true);
                                writeBits(GameState.kinds[curCode], 1, true);
                                if (!alternate) {
                                    break extras;
                                }
                                writeBits(8, 1, true);
                                target = this;
                                value = GameState.tableIds[optionIndex];
                            }
                            target.writeBits(value, 4, true);
                            break extras;
                        }
                        // Login fields: version, music variant, region, the key (field 3), the
                        // server text (field 24), the name (field 2) and extraData when present.
                        writeBits(100, 1, true);
                        writeBits(GameUtil.versionCode, 2, true);
                        writeBits(17, 1, true);
                        writeBits(CommandHandler.musicVariant, 1, true);
                        writeBits(6, 1, true);
                        writeBits(GameState.game.region, 1, true);
                        // Request 2 sends the server text followed by the key, passed through
                        // Encoder.encodeText; other logins send the key bytes themselves.
                        if (GameState.request.requestCode == 2) {
                            String combined = this.text;
                            for (int i = 0; i < GameState.textLength; i++) {
                                combined = new StringBuffer().append(combined).append((char) (GameState.textBytes[i] & 0xff))
                                        .toString();
                            }
                            String encoded = Encoder.encodeText(combined);
                            writeBits(3, 1, true);
                            writeBits(encoded.length(), 1, true);
                            for (int i = 0; i < encoded.length(); i++) {
                                writeBits(encoded.charAt(i), 1, true);
                            }
                        } else {
                            writeBits(3, 1, true);
                            writeBits(GameState.textLength, 1, true);
                            for (int i = 0; i < GameState.textLength; i++) {
                                writeBits(GameState.textBytes[i], 1, true);
                            }
                        }
                        writeBits(24, 1, true);
                        writeBits(this.text.length(), 2, true);
                        for (int i = 0; i < this.text.length(); i++) {
                            writeBits(this.text.charAt(i), 1, true);
                        }
                        writeBits(2, 1, true);
                        writeBits(GameState.rowCount, 1, true);
                        for (int i = 0; i < GameState.rowCount; i++) {
                            writeBits(GameState.rowValues[i], 1, true);
                        }
                        if (!"".equals(extraData)) {
                            writeBits(120, 1, true);
                            writeBits(extraData.length(), 2, true);
                            for (int i = 0; i < extraData.length(); i++) {
                                writeBits(extraData.charAt(i), 1, true);
                            }
                        }
                    }
                    // These requests also carry the server text.
                    if (GameState.request.requestCode == 47 || GameState.request.requestCode == 81
                            || GameState.request.requestCode == 82 || GameState.request.requestCode == 80
                            || GameState.request.requestCode == 72 || GameState.request.requestCode == 105) {
                        writeBits(24, 1, true);
                        writeBits(this.text.length(), 2, true);
                        for (int i = 0; i < this.text.length(); i++) {
                            writeBits(this.text.charAt(i), 1, true);
                        }
                    }
                    if (GameState.request.requestCode != 81 && GameState.request.requestCode != 82
                            && GameState.request.requestCode != 80 && GameState.request.requestCode != 72) {
                        break;
                    }
                    CommandHandler.refreshState();
                    break;
            }
        }
        // The checksum is written last, after every tagged field, so it covers all of them; it
        // goes in unmasked, and its value is taken before its own bytes add to accum.
        writeBits(accum, 2, false);
        // flush a partly filled last byte
        if (pendingBytes > 0) {
            // A final group of one or two bytes becomes two or three characters.
            encodeBase64Group(GameState.requestBytes, GameState.byteCount - pendingBytes, pendingBytes);
            pendingBytes = 0;
            GameState.byteCount++;
        }
        for (int i = 0; i < GameState.byteCount; i++) {
            GameState.request.pendingText = new StringBuffer().append(GameState.request.pendingText).append((char) (GameState.requestBytes[i] & 0xff)).toString();
        }
        // Account option bits 1 and 2 add a core part; bit 2 gives 2.
        if ((mode2 & 6) != 0) {
            GameState.request.pendingText = new StringBuffer().append(GameState.request.pendingText).append("&core=").append((mode2 & 4) != 0 ? 2 : 1).toString();
        }
        if (type == 3 && frame2 > 0) {
            GameState.request.pendingText = new StringBuffer().append(GameState.request.pendingText).append("&g=").append(frame2).append("_").append(groupIndex)
                    .append("_").append(height).toString();
        }
        if (type == 3 && this.index >= 0) {
            GameState.request.pendingText = new StringBuffer().append(GameState.request.pendingText).append("&a=").append(this.index).append("_").append(reportTurn)
                    .append("_").append(scoreDelta).append("_").append(reportGold0).append("_").append(reportGold1).append("_")
                    .append(reportScore0).append("_").append(reportScore1).toString();
        }
        // Menu requests 0..4 add the application code and '&t=0'.
        if (type == -1 && GameState.request.requestCode <= 4) {
            GameState.request.pendingText = new StringBuffer().append(GameState.request.pendingText).append("&p=").append(CommandHandler.appCode).toString();
            GameState.request.pendingText = new StringBuffer().append(GameState.request.pendingText).append("&t=0").toString();
        }
    }

    /**
     * Sends the battle turn (request 30) with the queued orders and empties the queue. When the
     * gold checksum fails without reports on, or a report is marked -2 with them on, it sends the
     * score report 66 instead. Either way the reply returns to replyScreen.
     */
    final void startSession() {
        loaded = 0;
        seed = GameState.random.nextRandom(-1) & 0x7fffffff;
        GameState.request.requestCode = 30;
        if (score == computeScore() && (flags3 & 2) == 0 || (flags3 & 2) != 0 && index >= -1) {
            buildRequest(3);
            resetQueue();
        } else {
            GameState.request.requestCode = 66;
            buildRequest(-1);
        }
        initialized = 1;
    }

    /**
     * Puts the active player's units inside the given rectangle into selection group 0.
     */
    final void selectInArea(int x1, int y1, int x2, int y2) {
        // Group 0 is rebuilt from nothing, and each unit added gets bit 0 of row 29.
        clearSelection(0);
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                // Only own units (ids activePlayer * 50 + 1 .. + 50) with a positive row 16 count.
                // Example: side 1 takes ids 51..100.
                if (GameState.game.cells[y][x] > GameState.game.activePlayer * 50
                        && GameState.game.cells[y][x] <= (GameState.game.activePlayer + 1) * 50
                        && GameState.game.saveBuffer[1616 + GameState.game.cells[y][x]] > 0) {
                    GameState.game.unitStats[0][GameState.game.unitStats[0][50]] = (byte) GameState.game.cells[y][x];
                    GameState.game.saveBuffer[2929 + GameState.game.cells[y][x]] |= 1;
                    GameState.game.unitStats[0][50]++;
                }
            }
        }
    }

    /**
     * Copies selection group {@code from} into group {@code to}, removing the units from other numbered groups.
     */
    final void moveSelection(int from, int to) {
        // An empty source group leaves everything as it was.
        if (GameState.game.unitStats[from][50] <= 0) {
            return;
        }
        clearSelection(to);
        for (int member = 0; member < GameState.game.unitStats[from][50]; member++) {
            // Keeping a selection as group 1..4 takes each unit out of every other numbered group,
            // closing the gap in that group's list; selecting a group again (to 0) leaves them in
            // place.
            if (to > 0) {
                for (int group = 1; group <= 4; group++) {
                    if ((GameState.game.saveBuffer[2929 + GameState.game.unitStats[from][member]] & 1 << group) != 0) {
                        GameState.game.saveBuffer[2929 + GameState.game.unitStats[from][member]] &= ~(1 << group);
                        for (int slot = 0; slot < GameState.game.unitStats[group][50]; slot++) {
                            if (GameState.game.unitStats[group][slot] == GameState.game.unitStats[from][member]) {
                                for (; slot < GameState.game.unitStats[group][50] - 1; slot++) {
                                    GameState.game.unitStats[group][slot] = GameState.game.unitStats[group][slot + 1];
                                }
                                GameState.game.unitStats[group][50]--;
                                break;
                            }
                        }
                    }
                }
            }
            GameState.game.unitStats[to][member] = GameState.game.unitStats[from][member];
            // Bit n of row 29 marks membership of group n.
            GameState.game.saveBuffer[2929 + GameState.game.unitStats[to][member]] |= 1 << to;
        }
        GameState.game.unitStats[to][50] = GameState.game.unitStats[from][50];
        spanMax = Math.max(from, to);
    }

    /**
     * Clears the group's bit in each member's row 29 and its count.
     */
    final void clearSelection(int group) {
        for (int member = 0; member < GameState.game.unitStats[group][50]; member++) {
            GameState.game.saveBuffer[2929 + GameState.game.unitStats[group][member]] &= ~(1 << group);
        }
        GameState.game.unitStats[group][50] = 0;
        spanMax = 0;
    }

    /**
     * Sends a background poll (request 0, or 60 on the chat screen) when nothing holds polling,
     * all reply records are run, connectTimeout has passed and someone is logged in. A marked chat
     * line goes out as type 2.
     */
    final void sendUpdate() {
        // A timed notice that has run out is cleared before the checks.
        updateTimers();
        if (!changed && GameState.request.sendState <= 0 && maxValue >= codeLength
                && lastMoveTime + connectTimeout <= GameState.game.frameStartTime && getCounter() != 0) {
            seed = GameState.random.nextRandom(-1) & 0x7fffffff;
            GameState.request.requestCode = base == 16 ? 60 : 0;
            // A line typed on the chat screen goes with this request: the text after a fixed
            // "Name: " prefix, to the player that the prefix names (0: to everyone).
            GameState.chatText = GameState.textBuf;
            GameState.chatStart = GameState.textLen;
            GameState.chatEnd = GameState.selEnd;
            GameState.extraValue = GameState.currentTarget;
            buildRequest(clipped ? 2 : 0);
            clipped = false;
            initialized = 2;
            // The return position is not updated from transient screens such as the waiting screen
            // 14 or a message.
            if (base != 63 && base != 14 && base != 15 && base != 87 && base != 31 && base != 89) {
                lastBase = base;
                lastSubType = subType;
            }
            GameState.request.enqueue();
            lastMoveTime = GameState.game.frameStartTime;
            return;
        }
    }

    int pendingTargets;
    int arg0;

    byte areaRow;
    int readPos;
    byte targetCount;
    private int bufferSize;
    
    

    

    final void updateMovement() {
        // The timings are corrected on each call before use.
        this.clampTimeouts();
        CommandHandler game = GameState.game;
        // Moves only when nothing is pending and the delay has passed. Phase 2 uses turnDelay. Other
        // phases use pollDelay and move only in the first 5 seconds of each 10-second window.
        if (!this.changed && GameState.request.sendState <= 0 && this.maxValue >= this.codeLength && this.lastMoveTime + (game.phase == 2 ? this.turnDelay : this.pollDelay) <= game.frameStartTime && (game.phase == 2 || game.frameStartTime % 10000L < 5000L)) {
            this.loaded = 0;
            // Phase 1 sends the first turn every time; phase 2 sends a turn when an order was
            // queued (addOrder sets the low four mode bits) or after 15 plain polls. Example: mode
            // 15 sends the turn and resets mode to 0.
            if (game.phase == 1 || game.phase == 2 && (GameState.mode & 0xf) == 0xf) {
                GameState.mode = 0;
                this.startSession();
            } else {
                this.seed = GameState.random.nextRandom(-1) & 0x7FFFFFFF;
                GameState.request.requestCode = game.phase == 2 ? 31 : 39;
                // While an end report is pending without a target, request 38 goes out instead of
                // the poll.
                if (GameState.random.pendingCount <= 0 || GameState.random.pendingTarget >= 0) {
                    // A marked report (-2) with checksum reports on sends request 66.
                    if ((this.flags3 & 2) == 0 || this.index != -2) {
                        this.buildRequest(1);
                        GameState.mode = GameState.mode + 1;
                    } else {
                        GameState.request.requestCode = 66;
                        this.buildRequest(-1);
                    }
                } else {
                    GameState.request.requestCode = 38;
                    this.buildRequest(-1);
                }
            }
            GameState.request.enqueue();
            this.lastMoveTime = GameState.game.frameStartTime;
        }
    }

    /**
     * With dy 0, returns dx when that item is shown, else searches forward from the start. With dy
     * ±1, returns the next shown item from dx in that direction, or -1. An item is shown when its
     * id is 200 or more or its menuFlags bit is set. Example: ids 201, 5, 203 with bit 5 clear:
     * down from 0 gives 2.
     */
    final int findNextCell(int dx, int dy) {
        CommandHandler game = GameState.game;
        if (dy == 0) {
            if (dx >= 0 && dx < this.cellCount && ((game.scriptBytes[game.scriptOffsets[95] + this.base + 1] & 0xFF) <= (game.scriptBytes[game.scriptOffsets[95] + this.base] & 0xFF) || this.base == 95 || (game.scriptBytes[game.scriptOffsets[94] + (game.scriptBytes[game.scriptOffsets[95] + this.base] & 0xFF) + dx] & 0xFF) >= 200 || (GameState.menuFlags[(game.scriptBytes[game.scriptOffsets[94] + (game.scriptBytes[game.scriptOffsets[95] + this.base] & 0xFF) + dx] & 0xFF) >> 5] >> (game.scriptBytes[game.scriptOffsets[94] + (game.scriptBytes[game.scriptOffsets[95] + this.base] & 0xFF) + dx] & 0x1F) & 1) != 0)) {
                return dx;
            }
            dx = -1;
            dy = 1;
        }
        // Screens with no table items (and 95) just step within cellCount.
        if ((game.scriptBytes[game.scriptOffsets[95] + this.base + 1] & 0xFF) <= (game.scriptBytes[game.scriptOffsets[95] + this.base] & 0xFF) || this.base == 95) {
            int cell = dx + dy;
            if (cell >= 0 && cell < this.cellCount) {
                return cell;
            }
            return -1;
        } else {
            int cell = (game.scriptBytes[game.scriptOffsets[95] + this.base] & 0xFF) + dx;
            // The walk stays inside the screen's id range, so it stops at the first or last item.
            while (cell + dy >= (game.scriptBytes[game.scriptOffsets[95] + this.base] & 0xFF) && cell + dy < (game.scriptBytes[game.scriptOffsets[95] + this.base + 1] & 0xFF)) {
                dx += dy;
                cell += dy;
                if ((game.scriptBytes[game.scriptOffsets[94] + cell] & 0xFF) >= 200 || (GameState.menuFlags[(game.scriptBytes[game.scriptOffsets[94] + cell] & 0xFF) >> 5] >> (game.scriptBytes[game.scriptOffsets[94] + cell] & 0x1F) & 1) != 0) {
                    return dx;
                }
            }
            return -1;
        }
    }

    /**
     * Counts the squares in the inclusive rectangle between the cursor and (areaCol, areaRow)
     * that hold a living unit of the current turn. A negative areaCol means there is no selection.
     */
    final void countTargets() {
        // Counts the squares, in the inclusive rectangle between the cursor and (areaCol,
        // areaRow), that hold a live unit of the side whose turn it is; a negative areaCol leaves
        // targetCount as it was.
        CommandHandler game = GameState.game;
        if (this.areaCol < 0) {
            return;
        }
        this.targetCount = 0;
        for (int col = Math.min(this.cursorCol, this.areaCol); col <= Math.max(this.cursorCol, this.areaCol); ++col) {
            for (int row = Math.min(this.cursorRow, this.areaRow); row <= Math.max(this.cursorRow, this.areaRow); ++row) {
                if (game.cells[row][col] > game.turn * 50 && game.cells[row][col] <= (game.turn + 1) * 50 && game.saveBuffer[1616 + game.cells[row][col]] > 0) {
                    ++this.targetCount;
                }
            }
        }
    }

    /**
     * Moves the cursor to the unit of group 0 closest to the group's mean position (sum of x and y
     * distances), then scrolls the view to it. An empty group leaves the cursor where it is.
     */
    final void centerOnUnits() {
        if (GameState.game.unitStats[0][50] <= 0) {
            return;
        }
        int sumX = 0;
        int sumY = 0;
        int bestDistance = 1000;
        byte closest = 0;
        for (int i = 0; i < GameState.game.unitStats[0][50]; ++i) {
            sumX += GameState.game.saveBuffer[0 + GameState.game.unitStats[0][i]];
            sumY += GameState.game.saveBuffer[101 + GameState.game.unitStats[0][i]];
        }
        // Integer means. Example: units at (2,3) and (6,8) give (4,5), and both are 4 away, so the
        // first one is kept.
        int meanX = sumX / GameState.game.unitStats[0][50];
        int meanY = sumY / GameState.game.unitStats[0][50];
        for (int i = 0; i < GameState.game.unitStats[0][50]; ++i) {
            int distance = Math.abs(meanX - GameState.game.saveBuffer[0 + GameState.game.unitStats[0][i]]) + Math.abs(meanY - GameState.game.saveBuffer[101 + GameState.game.unitStats[0][i]]);
            if (distance < bestDistance) {
                bestDistance = distance;
                closest = GameState.game.unitStats[0][i];
            }
        }
        this.cursorCol = GameState.game.saveBuffer[closest + 0];
        this.cursorRow = GameState.game.saveBuffer[closest + 101];
        this.clampCursor();
    }

    final void clampCursor() {
        byte oldLeft = GameState.random.viewCol;
        byte oldTop = GameState.random.viewRow;
        // The view is 11 columns wide with the cursor 5 from its left, clamped to the map.
        // Example: width 40 and column 38 give view column 29.
        GameState.random.viewCol = (byte)PlayerUnit.clamp(this.cursorCol - 5, 0, GameState.random.width - 11);
        GameState.random.viewRow = (byte)PlayerUnit.clamp(this.cursorRow - GameState.random.viewRows / 2, 0, GameState.random.height - GameState.random.viewRows);
        // The cached grids move by the view's change.
        CommandHandler.shiftMap(GameState.random.viewCol - oldLeft, GameState.random.viewRow - oldTop);
        this.hint = 4;
    }

    /**
     * Moves the orders grid by (dx, dy) and marks cells brought into view with -1. It walks in the
     * direction of the move, so each cell is read before it is overwritten. Slot positions in
     * unitSlots move the other way, and slots that leave the 14 by rowCount + 2 area are freed.
     */
    static void shiftMap(int dx, int dy) {
        int i = dx >= 0 ? 0 : 13;
        while ((dx < 0 || i < 14) && (dx >= 0 || i >= 0)) {
            int j = dy >= 0 ? 0 : CommandHandler.rowCount + 2 - 1;
            while ((dy < 0 || j < CommandHandler.rowCount + 2) && (dy >= 0 || j >= 0)) {
                if (i + dx >= 0 && j + dy >= 0 && i + dx < 14 && j + dy < CommandHandler.rowCount + 2) {
                    GameState.game.orders[j][i] = GameState.game.orders[j + dy][i + dx];
                } else {
                    GameState.game.orders[j][i] = -1;
                }
                j += dy >= 0 ? 1 : -1;
            }
            i += dx >= 0 ? 1 : -1;
        }
        for (int slot = 0; slot < 50; ++slot) {
            if (GameState.game.unitSlots[1][slot] == -1) continue;
            GameState.game.unitSlots[2][slot] = (byte)(GameState.game.unitSlots[2][slot] - dx);
            GameState.game.unitSlots[3][slot] = (byte)(GameState.game.unitSlots[3][slot] - dy);
            if (GameState.game.unitSlots[2][slot] < 0 || GameState.game.unitSlots[3][slot] < 0 || GameState.game.unitSlots[2][slot] >= 14 || GameState.game.unitSlots[3][slot] >= CommandHandler.rowCount + 2) {
                GameState.game.unitSlots[6][slot] = -1;
                GameState.game.unitSlots[1][slot] = -1;
            }
        }
    }

    /**
     * Reads the map from data at readPos: width, height, tile set, run-length terrain, objects
     * with footprints, then a bitmask per row. Every cell starts as 124 with terrain 0.
     */
    final void loadLevel() {
        int runIndex;
        GameState.random.width = (byte)this.readBits(1);
        GameState.random.height = (byte)this.readBits(1);
        for (int tileRow = 0; tileRow < GameState.random.height; ++tileRow) {
            for (int tileCol = 0; tileCol < GameState.random.width; ++tileCol) {
                GameState.game.cells[tileRow][tileCol] = 124;
                GameState.game.terrain[tileRow][tileCol] = 0;
            }
        }
        int tileSet = this.readBits(1);
        GameState.mapType = GameState.game.mapTypes[tileSet];
        GameState.tileRanges = GameState.game.tileIds[tileSet];
        // Runs fill the map row by row; each run is a length byte and a terrain byte.
        int runCount = this.readBits(2);
        int runRow = 0;
        int runCol = 0;
        for (int i = 0; i < runCount; i = runIndex + 1) {
            int runLength = this.readBits(1);
            int runValue = this.readBits(1);
            for (int l = 0; l < runLength; ++l) {
                GameState.game.terrain[runRow][runCol] = (byte) runValue;
                // Replaces the value with a random tile from the same range between tileRanges[range]
                // and tileRanges[range + 1], so equal tiles are varied. The & 65535 keeps the operand
                // of % non-negative.
                for (int range = 0; range < 5; range++) {
                    if (GameState.game.terrain[runRow][runCol] >= GameState.tileRanges[range] && GameState.game.terrain[runRow][runCol] < GameState.tileRanges[range + 1]) {
                        GameState.game.terrain[runRow][runCol] = (byte) (GameState.tileRanges[range] + (GameState.random.random.nextInt() & 65535) % (GameState.tileRanges[range + 1] - GameState.tileRanges[range]));
                        break;
                    }
                }
                // Terrain from tileRanges[13] up is blocked (126).
                if (GameState.game.terrain[runRow][runCol] >= GameState.tileRanges[13]) {
                    GameState.game.cells[runRow][runCol] = 126;
                }
                if (++runCol >= GameState.random.width) {
                    runCol -= GameState.random.width;
                    runRow++;
                }
            }
            runIndex = i;
        }
        int objectCount = this.readBits(2);
        for (int m = 0; m < objectCount; ++m) {
            int relativeId = this.readBits(1);
            int objectX = this.readBits(1);
            int objectY = this.readBits(1);
            // Object ids are relative to tileRanges[14]. Footprint cells become 125, or 126 for
            // ids in tileRanges[13] up to tileRanges[15], and the top-left cell holds id + 128.
            int tileId = relativeId + GameState.tileRanges[14];
            if (objectX >= 0 && objectY >= 0 && objectX < GameState.random.width && objectY < GameState.random.height) {
                for (int x = objectX; x < objectX + GameState.game.spriteCommands[18][GameState.mapType[tileId]]; ++x) {
                    for (int y = objectY; y < objectY + GameState.game.spriteCommands[19][GameState.mapType[tileId]]; ++y) {
                        GameState.game.cells[y][x] = (short) (tileId < GameState.tileRanges[13] || tileId >= GameState.tileRanges[15] ? 125 : 126);
                    }
                }
                GameState.game.cells[objectY][objectX] = (short) (tileId + 128);
            }
        }
        for (int row = 0; row < GameState.random.height; ++row) {
            // Each row has one 32-bit word per 32 columns; width 40 gives 2 words. Bits run from
            // the most significant one, column word*32 first. A clear bit resets cells with a value
            // in 101..1000 to 0.
            for (int word = 0; word < (GameState.random.width - 1) / 32 + 1; ++word) {
                // Each word's 32 bits are read as 4 bytes, high byte first.
                int bits = this.readBits(4);
                for (int col = word << 5; col < word + 1 << 5 && col < GameState.random.width; ++col) {
                    if ((bits & 1 << (word + 1 << 5) - 1 - col) != 0 || GameState.game.cells[row][col] <= 100 || GameState.game.cells[row][col] >= 1001) continue;
                    GameState.game.cells[row][col] = 0;
                }
            }
        }
    }

    /**
     * Reads n bytes (not bits) as a big-endian number and moves readPos past them. Example: n = 2
     * with bytes 1 and 2 gives 258.
     */
    final int readBits(int n) {
        int value = 0;
        for (int i = 0; i < n; ++i) {
            value += (this.data[this.readPos + i] & 0xFF) << (n - 1 - i << 3);
        }
        this.readPos += n;
        return value;
    }
    
    public static final String getSecretKey() {
        return GameUtil.decode(GameUtil.decode((String) CommandHandler.fontProbe));
    }
    
    static int checkLicense(MIDlet midlet, Hashtable hashtable, String key, int n) {
        int n2 = PlayerUnit.getSeed();
        try {
            String string = System.getProperty(new String(PlayerUnit.propName));
            String s2 = midlet.getAppProperty(new String(PlayerUnit.appPropName));
            String string2 = string == null ? s2 : string;
            int n3;
            if ((string = (String) GameUtil.settings.get(key)) == null) {
                hashtable.put(new String(PlayerUnit.propName), new StringBuffer().append("").append(n2 = -n2).toString());
                return n2;
            } else if (string != null) {
                return n2;
            } else {
                final String[] substring = GameUtil.splitOn(new String(GameUtil.hexToBytes(string, n, false)), '@');
                boolean b = false;
                for (n3 = 0; n3 < substring.length - 1; ++n3) {
                    if (string2.startsWith(substring[n3])) {
                        b = true;
                        break;
                    }
                }
                if (!b) {
                    for (n3 = 0; n3 < substring.length; ++n3) {
                        if (substring[n3].equals(string2)) {
                            b = true;
                            break;
                        }
                    }
                }
                if (b) {
                    hashtable.put(new String(PlayerUnit.propName), new StringBuffer().append("").append(n2 = (b ? (-n2) : n2)).toString());
                }
                if (string2.equals(midlet.getAppProperty(new String(PlayerUnit.licenseKey)))) {
                    n2 = PlayerUnit.getSeed();
                } else {
                    hashtable.put(s2, new StringBuffer().append("").append(n2).toString());
                }
            }
        }
        catch (Exception ex) {}
        return n2;
    }

    private volatile boolean running;
    private volatile boolean shown;
    // Set when an info screen's text was put up since the last frame.
    volatile boolean textShown;

    /**
     * The one game canvas. It keeps the MIDlet, whose display shows it, and is reached as
     * GameState.game from everywhere else.
     */
    CommandHandler(aow2ol midlet) {
        // Registers itself as GameState.game before anything else runs, and starts with no timed
        // notice.
        this.midlet = midlet;
        GameState.game = this;
        this.scheduledEventTime = -1L;
        this.frameStartTime = System.currentTimeMillis();
    }

    /**
     * Loads settings, texts, fonts and the game data table, creates the parts that the other
     * classes reach through GameState, picks the first screen and starts the loop.
     */
    final void startGame() {
        // Settings, version and fonts are loaded before any screen size or text is used.
        GameUtil.loadConfig();
        GameUtil.applyVersion();
        GameUtil.loadSettings();
        TextPanel.loadFonts();
        GameUtil.persistPages(this);
        // Names, keys and messages are typed at the native prompt, which the text screens open.
        this.inlineTextEntry = false;
        // TextPanel needs this canvas, and the layout below needs its size.
        GameState.unitController = new TextPanel(this);
        GameState.screenHeight = getHeight();
        // Example: a 320-pixel screen gives 18 rows.
        rowCount = (byte) (getHeight() / 16 - 2);
        // The message list: under the title, over the status line.
        GameState.logTop = TextPanel.fonts[0].getLineHeight() + 4;
        GameState.logWidth = getWidth() - 20;
        GameState.logHeight = getHeight() - GameState.logTop - 2 * TextPanel.fonts[0].getLineHeight();
        // List arrays are allocated before the table; battle arrays need the table's footprint
        // sections, and PlayerUnit must be created after both.
        allocateArrays();
        loadTable(GameUtil.getResourceStream("/gamedata.txt"));
        allocateBattleArrays();
        GameState.random = new PlayerUnit(this);
        String host = GameUtil.getSetting("HOST");
        if (host != null) {
            GameState.serverHost = host;
        }
        // The ad id: without it no ad is loaded or shown.
        GameState.splash = GameUtil.getSetting("AD_ID");
        this.notificationQueue = new NotificationQueue();
        // The request object runs on its own thread and sends through the socket link; it is
        // started before loadState, which may connect.
        GameState.request = new AudioController();
        GameState.request.engine = this;
        GameState.request.link = new AnimationState(GameState.request, this.notificationQueue);
        new Thread(GameState.request).start();
        loadState();
        // The loop thread starts only after the canvas is shown and running is set.
        this.midlet.display.setCurrent(this);
        this.shown = true;
        this.running = true;
        new Thread(this).start();
    }

    /**
     * Reads the game data table, a text with one line a section: "<n>: v v v", each value a byte
     * (-128..255). Sections not listed are empty; section n is
     * scriptBytes[scriptOffsets[n]..scriptOffsets[n + 1]).
     */
    final void loadTable(java.io.InputStream stream) {
        // Lines starting with '#' or with no label before ':' are skipped.
        String[] lines = GameUtil.splitOn(new String(GameUtil.readAllBytes(stream)), '\n');
        byte[][] sections = new byte[256][];
        String[][] shorts = new String[8][];
        int count = 0;
        int total = 0;
        for (int i = 0; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // A label 's<n>' marks a short section, which is kept as text until all lines are
            // read.
            if (colon <= 0 || lines[i].charAt(0) == '#') {
                continue;
            }
            if (lines[i].charAt(0) == 's') {
                shorts[Integer.parseInt(lines[i].substring(1, colon).trim())] = GameUtil.splitOn(lines[i].substring(colon + 1).trim(), ' ');
                continue;
            }
            // A section whose first value is empty gets no bytes. Example: "5: 1 2 -3" makes
            // section 5 the bytes 1, 2, -3.
            int section = Integer.parseInt(lines[i].substring(0, colon).trim());
            String[] values = GameUtil.splitOn(lines[i].substring(colon + 1).trim(), ' ');
            sections[section] = new byte[values[0].length() == 0 ? 0 : values.length];
            for (int k = 0; k < sections[section].length; k++) {
                sections[section][k] = (byte) Integer.parseInt(values[k]);
            }
            // Missing sections below the highest number stay empty; their offsets equal the next
            // one.
            count = Math.max(count, section + 1);
            total += sections[section].length;
        }
        // The short sections: frameOffsets[frameLengths[n] .. frameLengths[n + 1]).
        this.frameLengths = new short[shorts.length + 1];
        java.util.Vector values = new java.util.Vector();
        // frameLengths holds running totals. Example: 3 values in s0, none in s1 and 2 in s2 give
        // 0, 3, 3, 5, 5 and so on.
        for (int section = 0; section < shorts.length; section++) {
            for (int k = 0; shorts[section] != null && k < shorts[section].length && shorts[section][k].length() > 0; k++) {
                values.addElement(shorts[section][k]);
            }
            this.frameLengths[section + 1] = (short) values.size();
        }
        this.frameOffsets = new short[values.size()];
        for (int k = 0; k < values.size(); k++) {
            this.frameOffsets[k] = Short.parseShort((String) values.elementAt(k));
        }
        this.scriptOffsets = new short[count + 1];
        this.scriptBytes = new byte[total];
        // scriptOffsets has one more entry than sections, so scriptOffsets[n + 1] exists for the
        // last one.
        for (int section = 0, at = 0; section <= count; section++) {
            this.scriptOffsets[section] = (short) at;
            if (section < count && sections[section] != null) {
                System.arraycopy(sections[section], 0, this.scriptBytes, at, sections[section].length);
                at += sections[section].length;
            }
        }
    }

    /**
     * Repaints run again from the next frame.
     */
    final void markShown() {
        this.shown = true;
        this.hint = 4;
    }

    final void markHidden() {
        this.shown = false;
    }

    /**
     * Stops the loop and the request sender, closes the socket and ends the MIDlet.
     */
    final void stopWithError(String message) {
        // running false ends the loop after its current frame, and looping false does the same for
        // the request thread.
        this.running = false;
        if (message != null) {
            showStatusText(message);
        }
        if (GameState.request != null) {
            GameState.request.looping = false;
        }
        if (this.notificationQueue != null) {
            this.notificationQueue.disconnect();
        }
        this.midlet.notifyDestroyed();
    }

    /**
     * The game loop: server replies, polling, the battle tick while one runs, then a frame.
     */
    public void run() {
        // One frame per 50 ms at most.
        while (this.running) {
            long start = System.currentTimeMillis();
            this.frameStartTime = start;
            try {
                // Only the last key pressed since the previous frame is handled; an earlier one is
                // overwritten in onKeyDown.
                int key = this.pendingKey;
                if (key != 0) {
                    this.pendingKey = 0;
                    handleKey(key);
                }
                // The prompt blocks this thread, so nothing below runs until it closes.
                if (this.promptPending) {
                    this.promptPending = false;
                    showTextPrompt(TextPanel.labelAt(this.actionCode), null);
                    // OK keeps a typed name (screens 9, 57) or key (10, 11) for requests 1 and 2
                    // and takes the screen's item; Back leaves the screen.
                    if (this.pendingAction == 12) {
                        boolean isKey = this.base == 10 || this.base == 11;
                        // The typed bytes replace the stored key (screens 10, 11) or name
                        // (others), then the left soft key acts as if pressed.
                        System.arraycopy(GameState.textBuf, 0, isKey ? GameState.textBytes : GameState.rowValues, 0, GameState.selEnd);
                        if (isKey) {
                            GameState.textLength = GameState.selEnd;
                        } else {
                            GameState.rowCount = GameState.selEnd;
                        }
                        handleKey(-6);
                    } else if (this.pendingAction == 13) {
                        handleKey(-7);
                    }
                }
                // The reply is read before polling, so a finished reply lets the next poll out in
                // the same frame.
                processFrame();
                updateMovement();
                if (!this.battleActive) {
                    sendUpdate(); // in battle the turn polls of updateMovement go instead
                }
                // The battle ticks 8 times a turn, spread over the turn's delay (the battle's pace), up
                // to the end of the last turn received.
                if (this.battleActive && this.turnTicks < this.tickLimit && start >= this.nextTick) {
                    // At most one tick per frame, at turnDelay / 8 intervals. Example: 5000 ms
                    // gives a tick every 625 ms.
                    GameState.random.update();
                    this.nextTick = start + this.turnDelay / 8;
                }
                if (this.shown) {
                    refresh();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sleeps what is left of the 50 ms frame.
            GameUtil.sleep(50L - (System.currentTimeMillis() - start));
        }
    }

    private volatile int pendingKey;

    // A key goes to the loop thread, which alone changes the screen.
    protected void onKeyDown(int keyCode) {
        // Runs on the UI thread; it only records the key for the loop thread.
        this.pendingKey = keyCode;
    }

    /**
     * Menu keys: up and down move the focus, fire or the left soft key takes the focused item's
     * target, the right soft key goes back. A dialog closes on fire or a soft key.
     */
    private void handleKey(int keyCode) {
        // Keys that are not game actions leave action 0.
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        // On a dialog only fire and the soft keys act, and they all close it.
        if (this.base == 125) {
            if (action == FIRE || keyCode == -6 || keyCode == -7) {
                popDialog();
            }
        } else if (listCount() > 0 && (action == UP || action == DOWN)) {
            // Lists wrap: up from the first row goes to the last. Example: 5 rows and focus 0 up
            // gives 4.
            this.focus = (this.focus + (action == UP ? listCount() - 1 : 1)) % listCount();
        } else if (listCount() > 0 && (action == FIRE || keyCode == -6) && this.base != 60) { // the events of 60 are only read
            // A game type leads to the new game's options; an open game to its details and
            // joining; a player to the player's profile; a headline asks for its news (request 91),
            // a news item too (request 108); an event asks for the events again (request 71); a
            // clan leads to its menu, and a member to the member's profile. An open game of the
            // Games menu's list (29) leads to joining it at once (33).
            if (this.base == 22 || this.base == 120) {
                // A game type is remembered for request 11, and a clan becomes the named clan of
                // later requests.
                this.optionIndex = this.focus;
            } else if (this.base == 20 || this.base == 107) { // a clan: its menu, and the requests about it name it
                GameState.selectedIdx = GameState.currentEntry = this.focus;
                this.savedBase = this.targetId = GameState.entryIds[this.focus];
            } else {
                // Any other row is kept as page, unitIndex and lastIndex, which the info screens
                // and requests read.
                this.page = this.unitIndex = this.lastIndex = this.focus;
            }
            // Example: a row picked on the clans list 20 opens the clan menu 44, and on the games
            // menu 29 sends the join request 14 through screen 33.
            applyAction(this.base == 22 ? 23 : this.base == 19 || this.base == 46 || this.base == 106 ? 30 : this.base == 88 || this.base == 53 || this.base == 109 || this.base == 110 || this.base == 120 ? 14 : this.base == 20 || this.base == 107 ? 44 : this.base == 29 ? 33 : 32, true);
        } else if (this.base != 14 && (!this.battleActive || this.base != 41)) { // in battle, the battle's menu (38) and the screens after it
            // The waiting screen 14 and, in battle, the battle screen 41 ignore the menu keys.
            this.cellCount = itemCount(this.base);
            if (action == UP || action == DOWN) {
                int next = findNextCell(this.focus, action == UP ? -1 : 1);
                if (next >= 0) {
                    this.focus = next;
                } else if (action == UP ? !GameState.unitController.atTop : !GameState.unitController.atBottom) {
                    // Past the first or last shown item the arrows scroll the text under the
                    // items.
                    GameState.unitController.scrollTop += action == UP ? -1 : 1; // the text under the items: one line
                }
            } else if ((action == FIRE || keyCode == -6) && this.base == 89) {
                // A link (code 2): the device opens it, and the MIDlet ends first when MIDP asks so.
                if (GameUtil.openUrl(this.label)) {
                    stopWithError(null);
                }
            } else if ((action == FIRE || keyCode == -6) && this.base != 16) {
                // Only a shown item can be taken; section 97 gives its target screen, -1 for none.
                if (this.cellCount > 0 && findNextCell(this.focus, 0) == this.focus) {
                    int target = this.scriptBytes[this.scriptOffsets[97] + itemStart(this.base) + this.focus];
                    // The new game's side, map size and speed; saveState keeps the last two.
                    if (this.base == 23) {
                        this.sideOption = this.focus;
                    } else if (this.base == 24) {
                        this.firstOption = this.focus;
                    } else if (this.base == 25) {
                        this.secondOption = this.focus;
                        // The map speed is saved at once.
                        saveState();
                    } else if (this.base == 26) { // the players and the time limit: entries of sections 91/92 and 93
                        this.colorOption = this.focus;
                    } else if (this.base == 27) {
                        this.extraOption = this.focus;
                    } else if (this.base == 55 && this.focus < 5) { // a setting that request 70 sends: on or off
                        // Each setting toggles between 0 and 1.
                        GameState.settings[this.focus] = (short) (GameState.settings[this.focus] == 0 ? 1 : 0);
                    }
                    if (target >= 0) {
                        applyAction(target, true);
                    }
                }
            } else if (action == FIRE || keyCode == -6) {
                // Fire on the chat screen opens the prompt for a new line.
                this.promptPending = true; // the chat screen writes a line at the prompt
            } else if (keyCode == -7) {
                // A server message or link that answered a request (so no screen was saved) goes
                // back, when logged in or for a link, to the screen that the request's reply leads to.
                int target = this.backScreen >= 0 ? this.backScreen : this.base == 15 && getCounter() != 0 || this.base == 89 ? this.replyScreen : this.scriptBytes[this.scriptOffsets[99] + this.base];
                // A target of -1 from section 99 means the screen has no way back.
                if (target >= 0) {
                    applyAction(target, false);
                }
            }
        } else if (this.battleActive && this.base == 41 && keyCode == -6) {
            // The left soft key on the battle screen opens the battle menu 38.
            applyAction(38, true); // the left soft key: the battle's menu (give up, leave, complain)
        } else if (this.battleActive && this.base == 41) {
            handleBattleKey(keyCode, action);
        }
    }

    /**
     * Battle keys: the arrows move the cursor; fire on an own unit marks a corner, and the next
     * fire selects the own units in the rectangle into group 0; fire on any other cell orders the
     * selected units there, with an enemy unit in the cell as their target. '*' and a digit 1..4
     * keep the selection as a group, the digit alone selects it again. The right soft key drops
     * the selection.
     */
    private void handleBattleKey(int keyCode, int action) {
        // Digits and arrows are tested first, so '#' and fire only act when no digit key was
        // pressed.
        PlayerUnit view = GameState.random;
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM4) {
            // '*' then 1..4 keeps the selection as that group; 1..4 alone selects the group again
            // and brings the view to it.
            if (this.lastBattleKey == KEY_STAR) {
                // '*' followed by a digit keeps group 0 as that group.
                moveSelection(0, keyCode - KEY_NUM0);
            } else {
                // A digit alone makes that group the selection and centers the view on it.
                moveSelection(keyCode - KEY_NUM0, 0);
                centerOnUnits();
            }
        } else if (action == LEFT || action == RIGHT || action == UP || action == DOWN) {
            // Arrows move one cell and stop at the map edges.
            this.cursorCol = (byte) Math.max(0, Math.min(view.width - 1, this.cursorCol + (action == LEFT ? -1 : action == RIGHT ? 1 : 0)));
            this.cursorRow = (byte) Math.max(0, Math.min(view.height - 1, this.cursorRow + (action == UP ? -1 : action == DOWN ? 1 : 0)));
            clampCursor();
        } else if (keyCode == KEY_POUND) {
            // '#' picks the next building type to place (section 70 holds one entry a type), then none.
            this.cursor = (byte) (this.cursor + 1 < this.scriptOffsets[71] - this.scriptOffsets[70] ? this.cursor + 1 : -1);
        } else if (action == FIRE && this.cursor >= 0) {
            // With a building type picked, fire places it at the cursor.
            addBuildOrder();
        } else if (action == FIRE && -this.cells[this.cursorRow][this.cursorCol] > this.activePlayer * 50 && -this.cells[this.cursorRow][this.cursorCol] <= this.activePlayer * 50 + 50) {
            // Fire on a cell of an own building gives that building an order.
            addBuildingOrder(-this.cells[this.cursorRow][this.cursorCol]);
        } else if (action == FIRE) {
            int cell = this.cells[this.cursorRow][this.cursorCol];
            boolean own = cell > this.activePlayer * 50 && cell <= this.activePlayer * 50 + 50;
            // A second fire after a marked corner selects the rectangle and clears the mark.
            if (this.areaCol >= 0) {
                selectInArea(this.areaCol, this.areaRow, this.cursorCol, this.cursorRow);
                this.areaCol = -1;
            } else if (own || this.unitStats[0][50] == 0) {
                // Fire on an own unit, or anywhere with nothing selected, marks the first corner.
                this.areaCol = this.cursorCol;
                this.areaRow = this.cursorRow;
            } else {
                // Otherwise group 0 is ordered to the cursor, with an enemy unit in that cell as
                // the target (other cells give 0).
                addMoveOrder(cell > 0 && cell <= 100 ? cell : 0);
            }
        } else if (keyCode == -7) {
            // The right soft key drops the selection and any marked corner.
            clearSelection(0);
            this.areaCol = -1;
        }
        // Remembered so that a following digit can tell whether '*' came just before it.
        this.lastBattleKey = keyCode;
    }

    private int lastBattleKey;

    // Puts op 0 (move) for the units of group 0 first in this side's orders (a block's ops 0..2
    // must come before the others); the next poll sends them with request 30.
    private void addMoveOrder(int enemy) {
        // One op 0 with 6 bytes per unit: slot, x, y, target and the target's row 30 tag; the last
        // byte stays 0, the mode that decodeOp treats as a plain move.
        int count = this.unitStats[0][50];
        byte[] op = new byte[2 + 6 * count];
        op[1] = (byte) count;
        for (int i = 0; i < count; i++) {
            op[2 + 6 * i] = this.unitStats[0][i];
            op[3 + 6 * i] = this.cursorCol;
            op[4 + 6 * i] = this.cursorRow;
            op[5 + 6 * i] = (byte) enemy;
            op[6 + 6 * i] = enemy > 0 ? this.saveBuffer[3030 + enemy] : 0;
        }
        addOrder(op, true);
    }

    // Op 4: the building chosen with '#', placed at the cursor when its footprint is free and the
    // gold covers its price. The price is taken now; decodeOp gives it back if the place is taken.
    private void addBuildOrder() {
        // The price comes from short section 6 and the footprint from rows 18 and 19, both by
        // type.
        int cost = this.frameOffsets[this.frameLengths[6] + this.cursor];
        int width = this.spriteCommands[18][this.cursor];
        int height = this.spriteCommands[19][this.cursor];
        // The site must fit on the map, be all free cells and be affordable.
        boolean free = this.stats[this.activePlayer][4] >= cost && this.cursorCol + width <= GameState.random.width && this.cursorRow + height <= GameState.random.height;
        for (int y = this.cursorRow; free && y < this.cursorRow + height; y++) {
            for (int x = this.cursorCol; free && x < this.cursorCol + width; x++) {
                free = this.cells[y][x] == 0;
            }
        }
        // The type goes in both type bytes, followed by x and y. Gold and score are taken only
        // when the queue had room.
        if (free && addOrder(new byte[] {4, this.cursor, this.cursor, this.cursorCol, this.cursorRow}, false)) {
            this.stats[this.activePlayer][4] -= cost;
            this.score -= cost << 1;
            this.stats[this.activePlayer][1]++;
        }
    }

    // Fire on an own building: a lab (type 4 or 12) starts the first research not yet taken (op 5,
    // paid now as decodeOp pays it for the other side); a building that trains (category 1 or 2)
    // trains one of its first item (op 3, paid by the simulation).
    private void addBuildingOrder(int building) {
        // Row 56 holds the building's type, written by placeSprite.
        int type = this.saveBuffer[5656 + building];
        if (type == 4 || type == 12) {
            int research = 0;
            // The first research whose researchMask bit is clear is taken.
            while (research < this.frameLengths[8] - this.frameLengths[7] && (GameState.random.researchMask >> research & 1) != 0) {
                research++;
            }
            // With every research taken, the price 30001 is more than the gold can be, so nothing
            // is ordered.
            int cost = research < this.frameLengths[8] - this.frameLengths[7] ? this.frameOffsets[this.frameLengths[7] + research] * 100 / (100 + GameState.dateBuffers[this.activePlayer][4] * GameState.playerStats[5] / 100) : 30001;
            // A building already researching (row 68 at 0 or more) takes no new order.
            if (this.saveBuffer[6868 + building] < 0 && this.stats[this.activePlayer][4] >= cost && addOrder(new byte[] {5, (byte) building, (byte) research}, false)) {
                this.stats[this.activePlayer][4] -= cost;
                this.score -= cost << 1;
            }
        } else if (this.scriptBytes[this.scriptOffsets[106] + type] % 3 > 0) {
            // Buildings whose section 106 value is not a multiple of 3 train one unit of their
            // first item.
            addOrder(new byte[] {3, (byte) building, 1, 0, 1}, false);
        }
    }

    /**
     * Adds an op to the own queue: at the end, or with first just after the side byte, moving the
     * queued ops back. The 2-byte length counts the side byte and the ops. Returns false when the
     * queue array is full.
     */
    private boolean addOrder(byte[] op, boolean first) {
        // Example: the empty queue (length 1) gives at 3, and a 5-byte op then makes the length 6.
        int at = 2 + ((GameState.queue[0] & 0xFF) << 8 | GameState.queue[1] & 0xFF);
        if (at + op.length > GameState.queue.length) {
            return false;
        }
        System.arraycopy(GameState.queue, first ? 3 : at, GameState.queue, (first ? 3 : at) + op.length, first ? at - 3 : 0);
        System.arraycopy(op, 0, GameState.queue, first ? 3 : at, op.length);
        GameState.queue[0] = (byte) (at + op.length - 2 >> 8);
        GameState.queue[1] = (byte) (at + op.length - 2);
        // Setting the low four mode bits makes updateMovement send the turn at the next poll.
        GameState.mode |= 0xf;
        return true;
    }

    // Screens whose rows come from the server: 22 the game types (code 20), 79 and 29 the open games
    // (code 23), 19 the players (code 41), 88 the news (code 90), 53 the events (code 72) and
    // 109/110 the news items (code 100), 20 the clans (code 51) and 46 a clan's members (code 41),
    // 60 the events asked for from screen 47 (code 72); the list readers leave the count in entryIndex.
    private int listCount() {
        // Only server-filled screens have rows; every other screen returns 0 and uses its table
        // items.
        return this.base == 22 || this.base == 120 ? this.tableCount : this.base == 79 || this.base == 29 || this.base == 19 || this.base == 88 || this.base == 53 || this.base == 109 || this.base == 110 || this.base == 20 || this.base == 46 || this.base == 60 || this.base == 106 || this.base == 107 ? this.entryIndex : 0;
    }

    private String listLabel(int i) {
        // Clan screens read the name tables, the news screen the action texts, the game type
        // screens labelTable, and all others the title texts.
        if (this.base == 20 || this.base == 44 || this.base == 45 || this.base == 107 || this.base == 112) {
            return TextPanel.bytesToString(GameState.nameBytes, GameState.nameStarts[i], GameState.nameStarts[i + 1] - GameState.nameStarts[i]);
        }
        if (this.base == 88) {
            return TextPanel.bytesToString(GameState.actionBytes, GameState.actionOffsets[i], GameState.actionOffsets[i + 1] - GameState.actionOffsets[i]);
        }
        return this.base == 22 || this.base == 120 ? GameState.labelTable[0][i] : TextPanel.bytesToString(GameState.titleBytes, GameState.titleStarts[i], GameState.titleStarts[i + 1] - GameState.titleStarts[i]);
    }

    // The items of screen s are the ids 94[95[s] .. 95[s + 1]); 97 holds each item's target.
    private int itemStart(int screen) {
        // Table sections 94, 95 and 97 must exist, and section 95 needs an entry for screen + 1.
        return this.scriptBytes[this.scriptOffsets[95] + screen] & 0xFF;
    }

    int itemCount(int screen) {
        int items = (this.scriptBytes[this.scriptOffsets[95] + screen + 1] & 0xFF) - itemStart(screen);
        // A negative range and screen 95 count as no items.
        return items < 0 || screen == 95 ? 0 : items;
    }

    /**
     * Draws the current screen: its title and items, its text, the message list, the draw queue,
     * a dialog over it and the status line; in battle the map instead of the menu.
     */
    protected void paintGame(Graphics g) {
        // Fills the screen with colour 0, then draws the menu or the map, the queue, a dialog and
        // the status line in that order.
        int w = getWidth();
        int h = getHeight();
        int line = TextPanel.fonts[0].getLineHeight();
        g.setColor(Palette.colors[0]);
        g.fillRect(0, 0, w, h);
        // The first paint after a screen change recounts the items.
        if (this.needsRedraw) {
            this.needsRedraw = false;
            this.cellCount = itemCount(this.base);
            if (!this.textShown && this.singleTextMode) {
                TextPanel.clearWrap(false);
            }
        }
        this.textShown = false;
        // Text starts under the title and the item rows.
        int top = line + 4 + this.cellCount * line + 4;
        if (this.dirty) {
            this.dirty = false;
            // The chat screen shows its message list; its label only titles the prompt.
            if (this.base != 16) {
                // The text area uses the full width less 30 pixels and stops two lines above the
                // bottom.
                GameState.unitController.setFormattedText(0, top, w - 30, h - top - 2 * line, 1, this.actionCode, 1);
            }
        }
        // In battle the battle screen shows the map instead of the menu.
        if (this.battleActive && this.base == 41) {
            paintMap(g, w);
        } else {
            // Screens 0 and 72 are the own profile, titled with the name from the profile record; 15
            // (a server message), 31 (its question), 89 (a link), 2 (news), 42/92 (the end of a battle), 86 (a timed notice) and 87 (a level offer) are titled as the record
            // says.
            String title = this.base == 0 || this.base == 72 ? TextPanel.bytesToString(GameState.inventory, 0, GameState.inventoryCount)
                    : this.base == 30 ? listLabel(this.lastIndex) : this.base == 44 || this.base == 112 || this.base == 45 ? listLabel(GameState.selectedIdx)
                    : this.base == 2 || this.base == 15 || this.base == 31 || this.base == 89 || this.base == 42 || this.base == 92 || this.base == 86 || this.base == 87 ? GameState.titleText : TextPanel.textAt(this.scriptBytes[this.scriptOffsets[96] + this.base] & 0xFF);
            // The title is centred at the top in the bold font (anchor 17 is top and horizontal
            // centre).
            TextPanel.fonts[1].drawText(g, title, w / 2, 2, 17);
            // The items that the flag rules leave are drawn, as many rows as fit under the title, so
            // that the focused one is in sight.
            int rows = (h - line - 4) / line;
            // first is chosen so that the focused row is the last visible one when it lies below
            // the visible rows. Example: 6 rows and focus on shown row 8 give first 3, so rows
            // 3..8 are drawn.
            int first = 0;
            for (int i = 0, row = 0; i < Math.max(this.cellCount, listCount()); i++) {
                if (listCount() > 0 || findNextCell(i, 0) == i) {
                    first = i == this.focus ? Math.max(0, row - rows + 1) : first;
                    row++;
                }
            }
            for (int i = 0, row = -first; i < Math.max(this.cellCount, listCount()); i++) {
                // Hidden items and rows outside the visible range are skipped; row counts from
                // -first.
                if (listCount() == 0 && findNextCell(i, 0) != i || row++ < 0 || row > rows) {
                    continue;
                }
                // Screen 55 shows each setting's value after its label.
                String label = listCount() > 0 ? listLabel(i) : TextPanel.textAt(this.scriptBytes[this.scriptOffsets[94] + itemStart(this.base) + i] & 0xFF) + (this.base == 55 && i < 5 ? ": " + GameState.settings[i] : "");
                TextPanel.fonts[i == this.focus ? 1 : 0].drawText(g, label, w / 2, line + 4 + (row - 1) * line, 17);
            }
            if (this.singleTextMode && this.base != 16) {
                // Screens with a single text show it wrapped; chat shows the message list.
                GameState.unitController.paintWrapped(g);
            } else if (this.base == 16) { // the message list is the chat screen's
                GameState.unitController.drawLines(g, 0);
            }
        }
        GameState.unitController.paintQueue(g);
        // A dialog is a box in the middle, sized to its wrapped lines plus the title line.
        if (this.base == 125) {
            java.util.Vector lines = GameUtil.wrapText(w - 20, GameState.dialogMessage == null ? "" : GameState.dialogMessage, TextPanel.fonts[0]);
            int y = (h - (lines.size() + 1) * line) / 2;
            g.setColor(Palette.colors[2]);
            g.fillRect(5, y - 4, w - 10, (lines.size() + 1) * line + 8);
            if (GameState.dialogTitle != null) {
                TextPanel.fonts[1].drawText(g, GameState.dialogTitle, w / 2, y, 17);
            }
            for (int i = 0; i < lines.size(); i++) {
                TextPanel.fonts[0].drawText(g, (String) lines.elementAt(i), w / 2, y + (i + 1) * line, 17);
            }
        }
        // A status text stays at the bottom until showStatusText replaces or clears it.
        if (this.statusText != null) {
            TextPanel.fonts[0].drawText(g, this.statusText, 2, h - 2 * line, 20);
        }
    }

    // The battle map as plain squares: free, own side, other side, blocked; the cursor on top.
    private void paintMap(Graphics g, int w) {
        // The square size is the width divided by the 11 visible columns.
        PlayerUnit view = GameState.random;
        int size = w / 11;
        for (int row = 0; row < rowCount && view.viewRow + row < view.height; row++) {
            for (int col = 0; col < 11 && view.viewCol + col < view.width; col++) {
                int v = this.cells[view.viewRow + row][view.viewCol + col];
                // Colour 0 for free and 124, 1 for side 0's units and buildings, 2 for side 1's, 4
                // for 125 and 126, and 3 for anything else.
                g.setColor(Palette.colors[v == 0 || v == 124 ? 0 : v > 0 && v <= 50 || v < 0 && v >= -50 ? 1 : v > 50 && v <= 100 || v < -50 ? 2 : v == 125 || v == 126 ? 4 : 3]);
                g.fillRect(col * size, row * size, size, size);
                if (v < 0) { // a building's cells are framed
                    g.setColor(Palette.colors[3]);
                    g.drawRect(col * size, row * size, size - 1, size - 1);
                }
            }
        }
        g.setColor(Palette.colors[5]);
        // The cursor is framed relative to the view's corner.
        g.drawRect((this.cursorCol - view.viewCol) * size, (this.cursorRow - view.viewRow) * size, size - 1, size - 1);
        // The own gold, and the building type that '#' picked.
        TextPanel.fonts[0].drawText(g, this.stats[this.activePlayer][4] + (this.cursor >= 0 ? " #" + this.cursor : ""), 2, rowCount * size, 20);
    }

    /**
     * Highest tick number allowed; each applied turn raises it by 8.
     */
    private int tickLimit;
    /**
     * Frame time when the next battle tick is due.
     */
    private long nextTick;

    // The battle's tables, allocated once before PlayerUnit takes their references: a map of up to
    // 128 x 128 cells, 100 units and buildings, 5 selection groups.
    void allocateBattleArrays() {
        // 72 rows of 101 bytes; see saveBuffer.
        this.saveBuffer = new byte[7272];
        this.stats = new short[2][10];
        this.unitStats = new byte[5][51];
        this.unitSlots = new byte[7][50];
        // The view grids follow rowCount, so they are made after startGame has set it.
        this.orders = new byte[rowCount + 2][14];
        this.slots = new short[rowCount + 2][13];
        this.formations = new byte[5][19];
        this.tactics = new byte[3][25];
        this.cells = new short[128][128];
        this.terrain = new byte[128][128];
        this.mapTerrain = new byte[128][128];
        this.visibility = new byte[128][128];
        this.palette = new byte[90];
        this.effects = new byte[7][90];
        this.paletteCache = new int[2][2][4][128];
        this.spriteTables = new short[13][300];
        this.spriteCommands = new byte[20][16];
        this.playerScores = new short[2][4];
        this.sideStates = new int[2];
        this.saveSlot = new int[] {4, 4};
        this.mapTypes = new byte[1][20];
        this.tileIds = new int[1][16];
        // Building footprints by type: the widths in section 164 and the heights in 165 (ours).
        System.arraycopy(this.scriptBytes, this.scriptOffsets[164], this.spriteCommands[18], 0, this.scriptOffsets[165] - this.scriptOffsets[164]);
        // Footprints are copied from the table; sections 164 and 165 may hold up to 16 entries
        // each.
        System.arraycopy(this.scriptBytes, this.scriptOffsets[165], this.spriteCommands[19], 0, this.scriptOffsets[166] - this.scriptOffsets[165]);
    }

    /**
     * Starts the battle that codes 22, 21 and 33 describe. The code-21 stream holds the map as
     * loadLevel reads it, then each side's two anchor cells, each side's gold (u16) and the units
     * (u8 count, then side, type, x, y each).
     */
    private void startBattle() {
        // The reply's records are set aside while the stream is read, and put back afterwards.
        byte[] records = this.data;
        this.data = GameState.battleState;
        this.readPos = 0;
        // The map comes first, then PlayerUnit sets up the level.
        loadLevel();
        GameState.random.initLevel();
        for (int side = 0; side < 2; side++) {
            for (int k = 0; k < 2; k++) {
                this.table[side][k][0] = (byte) readBits(1);
                this.table[side][k][1] = (byte) readBits(1);
            }
        }
        for (int side = 0; side < 2; side++) {
            // Each side's starting gold is a 2-byte number.
            this.stats[side][4] = (short) readBits(2);
        }
        for (int n = readBits(1); n > 0; n--) {
            int side = readBits(1);
            // Each unit is a count byte, then side, type, x and y, one byte each.
            GameState.random.spawnUnit((byte) readBits(1), readBits(1), readBits(1), side, 0, 0);
        }
        // Then an event count and 6 bytes per event.
        GameState.random.eventCount = readBits(1);
        for (int i = 0; i < GameState.random.eventCount; i++) {
            for (int k = 0; k < 6; k++) {
                GameState.random.cellData[k][i] = (byte) readBits(1);
            }
        }
        this.data = records;
        // Ticks, turn numbers and the queue start fresh, with turn 1 awaited first.
        this.turnTicks = 0;
        this.tickLimit = 0;
        GameState.lastSeq = 0;
        GameState.expectedSeq[0] = 1;
        resetQueue();
        GameState.selectedCode = -1;
        // No corner, building type or report is pending at the start.
        this.areaCol = -1;
        this.cursor = -1;
        this.index = -1;
        // The gold checksum is taken from the starting gold.
        this.score = computeScore();
        // Phase 1 makes the next poll send the first turn.
        this.phase = 1;
        // The cursor starts on the own first anchor cell, and the view follows it.
        this.cursorCol = this.table[this.activePlayer][0][0];
        this.cursorRow = this.table[this.activePlayer][0][1];
        this.battleActive = true;
        clampCursor();
    }

    // An empty order list of this side: length 1 (the side byte), no ops.
    static void resetQueue() {
        // Length 1 covers only the side byte written at index 2.
        GameState.queue[0] = 0;
        GameState.queue[1] = 1;
        GameState.queue[2] = GameState.game.activePlayer;
    }

    // Hooks that the game code, PlayerUnit and TextPanel call; on this canvas the empty ones have
    // nothing to do.
    static void refreshState() {
    }

    /**
     * Called by begin with phase 2.
     */
    void enterState(int state) {
    }

    // The screen that the redirect to 86 held back while a timed notice (code 15) shows.
    int heldScreen;

    // Once the notice's 5 s are up the pending event is cleared, and 86 goes on to the held screen.
    void updateTimers() {
        // Runs once per expired notice: afterwards eventPending and the time are cleared.
        if (GameState.eventPending && this.frameStartTime > this.scheduledEventTime) {
            GameState.eventPending = false;
            this.scheduledEventTime = -1L;
            if (this.base == 86) {
                applyAction(this.heldScreen, true);
            }
        }
    }

    void pauseMusic() {
    }

    void playMusic() {
    }

    /**
     * Shown at the bottom of each frame until replaced; null clears it.
     */
    void showStatusText(String text) {
        this.statusText = text;
    }

    void placeCursor(int x, int y, int height) {
    }

    void placeSprite(int type, int x, int y, int side, int frame) {
    }

    void placeEffect(int type, int x, int y) {
    }
}
