import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public class CommandHandler implements CommandListener {
    protected final String[] labels = {null, null, null};
    public boolean active2 = true;
    private static Object cachedFont = null;
    int initialized;
    String title;
    byte mode = 0;
    private byte state = 0;
    int loadPhase;
    private int token;
    protected String[] items = null;
    String name;
    int seed;
    int loaded = 0;
    boolean busy;
    long lastMoveTime;
    private int connectTimeout;
    String extraData;
    protected boolean busy2 = false;
    boolean changed;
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
    private Bitfield counter = new Bitfield(0);
    int stage;
    private int mode2;
    int level2;
    int flags3;
    String text;
    int curCode;
    int rows;
    int page;
    int rowCount;
    byte cursorCol;
    byte flags4;
    byte subCode;
    byte hint;
    short mark;
    short auxValue;
    int subType;
    int lives;
    int gold;
    int bonus;
    int focus;
    int lastBase;
    int lastSubType;
    int savedBase;
    int savedSubType;
    private int placeX;
    private int placeY;
    int itemIndex;
    int objectId;
    int base;
    boolean keyUp;
    protected static byte kind = 0;
    boolean visible;
    long id;
    boolean wantsRestart;
    byte stepType;
    private boolean overrideCode;
    private boolean abortFlag;
    private int overrideValue;
    boolean hasTarget;
    private boolean canUp;
    private int targetBand;
    boolean flagTwo;
    private boolean canDown;
    int level;
    boolean alternate;
    int expected;
    int optionIndex;
    int sideOption;
    int firstOption;
    int secondOption;
    int colorOption;
    int extraOption;
    int unitIndex;
    int codeIndex;
    int targetId;
    byte hintState;
    int spanMax;
    int anchor;
    int rowIndex;
    int colIndex;
    boolean ready;
    int playerSlot;
    byte timeOffset;
    int lastRowFlags;
    byte codeLength;
    byte tries;
    byte stepCount;
    byte minByte = -16;
    int extraCount;
    int bandA;
    int bandB;
    int bandLimit;
    private boolean bandLimited;
    private int bitCount;
    private int byteAccum;
    private int bitValue;
    private int checksum;
    private int accum;
    long timer;
    byte[][][] table = new byte[2][2][2];
    byte cursor;
    Image image;
    protected String pendingText = null;

    /**
     * Encodes a request of the given type into the request URL as tagged values.
     */
    final void buildRequest(int type) {
        // The url is rebuilt from empty on every call, so a request is never appended onto the
        // previous one.
        GameState.request.url = "";
        // Type 4 forces request type 100 and skips the whole tagged body below, giving a
        // header-only request.
        if (type == 4) {
            GameState.request.requestType = 100;
        }
        // With flag bit 2 set and index at -2 or non-negative, a type-38 request sent through the
        // generic path becomes type 66.
        if ((flags3 & 2) != 0 && (this.index == -2 || this.index >= 0) && type == -1
                && GameState.request.requestType == 38) {
            GameState.request.requestType = 66;
        }
        // The bit writer state and the shared byte count must start at zero here, or bits from an
        // earlier request would leak into this one.
        accum = 0;
        checksum = 0;
        bitValue = 0;
        byteAccum = 0;
        bitCount = 0;
        GameState.byteCount = 0;
        // The seed goes first and outside the checksum; every later field passes true and so
        // counts toward it.
        writeBits(seed, 4, false);
        writeBits(0, 1, true);
        writeBits(GameState.request.requestType, 1, true);
        writeBits(1, 1, true);
        // The header is fixed: seed, a zero, the request type, a one, then the counter as four
        // bytes.
        writeBits(getCounter(), 4, true);
        // Each field below is a one-byte tag followed by its value; the second argument of
        // writeBits is the value's width in bytes, as with 1 for tags and 4 for ids.
        if (type != 4) {
            writeBits(16, 1, true);
            writeBits(level2, 1, true);
            writeBits(15, 1, true);
            writeBits(loaded, 1, true);
            writeBits(19, 1, true);
            // The sequence number is taken and then incremented, so every body request uses a new
            // one.
            writeBits(GameState.request.sequence++, 3, true);
            switch (type) {
                case 0:
                    if (base == 16) {
                        writeBits(23, 1, true);
                        writeBits(GameState.goldBase, 4, true);
                        writeBits(12, 1, true);
                        writeBits(GameState.healthBase, 1, true);
                        writeBits(13, 1, true);
                        writeBits(GameState.unitIds[rows], 1, true);
                    }
                    break;
                case 1:
                    writeBits(8, 1, true);
                    writeBits(GameState.score, 4, true);
                    writeBits(50, 1, true);
                    writeBits(GameState.roundState[0], 2, true);
                    writeBits(23, 1, true);
                    // The pending id is sent only once the deadline is more than 10000 ms behind
                    // the frame start time; otherwise -1 is sent.
                    writeBits(GameState.deadline + 10000L < GameState.game.frameStartTime ? GameState.pendingId : -1, 4,
                            true);
                    break;
                case 2:
                    writeBits(23, 1, true);
                    // In battle, tag 23 carries the pending id under the same deadline rule;
                    // outside battle it carries the gold base.
                    writeBits(GameState.game.battleActive
                            ? GameState.deadline + 10000L < GameState.game.frameStartTime ? GameState.pendingId : -1
                            : GameState.goldBase, 4, true);
                    if (!GameState.game.battleActive) {
                        writeBits(12, 1, true);
                        writeBits(GameState.healthBase, 1, true);
                    }
                    writeBits(13, 1, true);
                    writeBits(GameState.unitIds[rows], 1, true);
                    writeBits(20, 1, true);
                    // Tag 20 is 4 in battle, the health base when extraValue is zero or less, and
                    // 2 otherwise.
                    writeBits(GameState.game.battleActive ? 4 : GameState.extraValue <= 0 ? GameState.healthBase : 2, 1,
                            true);
                    writeBits(21, 1, true);
                    writeBits(getCounter(), 4, true);
                    writeBits(22, 1, true);
                    writeBits(GameState.game.battleActive ? GameState.score : GameState.extraValue, 4, true);
                    writeBits(24, 1, true);
                    // The z range is sent as a two-byte count followed by one byte per value, so
                    // zEnd must not be less than zStart.
                    writeBits(GameState.zEnd - GameState.zStart, 2, true);
                    for (int zi = GameState.zStart; zi < GameState.zEnd; zi++) {
                        writeBits(GameState.zValues[zi], 1, true);
                    }
                    break;
                case 3:
                    {
                        writeBits(23, 1, true);
                        writeBits(GameState.deadline + 10000L < GameState.game.frameStartTime ? GameState.pendingId : -1,
                                4, true);
                        writeBits(50, 1, true);
                        writeBits(GameState.roundState[0], 2, true);
                        writeBits(51, 1, true);
                        // the queue starts with a two-byte big-endian length
                        for (int i1 = 0; i1 < ((GameState.queue[0] & 0xff) << 8) + (GameState.queue[1] & 0xff) + 2; i1++) {
                            writeBits(GameState.queue[i1], 1, true);
                        }
                        // This byte sum wraps modulo 256; it adds two save-buffer entries for each
                        // slot 1..100 whose live marker at 1616+i is positive.
                        byte sum = 0;
                        for (int i1 = 1; i1 <= 100; i1++) {
                            if (GameState.game.saveBuffer[i1 + 1616] > 0) {
                                sum += GameState.game.saveBuffer[i1 + 0] + GameState.game.saveBuffer[i1 + 101];
                            }
                        }
                        if (frame2 > 0) {
                            // (activePlayer << 1) - 1 is -1 for player 0 and +1 for player 1.
                            sum += (GameState.game.activePlayer << 1) - 1;
                        }
                        if (this.index >= 0) {
                            sum += (GameState.game.activePlayer << 1) - 1;
                        }
                        writeBits(52, 1, true);
                        writeBits(sum, 1, true);
                        writeBits(53, 1, true);
                        // This is the gap between the last AI time and the last turn time in whole
                        // seconds, cut to one byte.
                        writeBits((int) (GameState.game.lastAiTime - GameState.game.lastTurnTime) / 1000, 1, true);
                        writeBits(54, 1, true);
                        writeBits(GameState.selectedUnit >= 0 ? 1 : 0, 1, true);
                        if (GameState.selectedUnit >= 0) {
                            // timeOffset goes up by 4 only when the first round state differs from
                            // the last one seen, and is then brought up to date.
                            if (lastRowFlags != GameState.roundState[0]) {
                                timeOffset += 4;
                                lastRowFlags = GameState.roundState[0];
                            }
                            writeBits(GameState.unitCodes[GameState.selectedUnit], 4, true);
                        }
                        break;
                    }
                default:
                    // The labels pick the tail. Breaking credentials appends version, region,
                    // text, rows and extra data. Breaking writeId writes the pending value as a
                    // four-byte id. Breaking extras skips both.
                    extras: {
                        credentials: {
                            CommandHandler target;
                            int value;
                            writeId: {
                                switch (GameState.request.requestType) {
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
                                        writeBits(GameState.itemCount, 1, true);
                                        for (int i2 = 0; i2 < GameState.itemCount; i2++) {
                                            writeBits(GameState.itemIds[i2], 1, true);
                                        }
                                        // Type 1 also ends with the credentials block, after its
                                        // rank, slot, player id and item list.
                                        break credentials;
                                    case 2:
                                        break credentials;
                                    case 3:
                                        writeBits(2, 1, true);
                                        writeBits(GameState.rowCount, 1, true);
                                        for (int i2 = 0; i2 < GameState.rowCount; i2++) {
                                            writeBits(GameState.rowValues[i2], 1, true);
                                        }
                                        break extras;
                                    case 4:
                                        writeBits(100, 1, true);
                                        writeBits(GameUtil.versionCode, 2, true);
                                        writeBits(6, 1, true);
                                        writeBits(GameState.game.region, 1, true);
                                        break extras;
                                    case 11:
                                        writeBits(100, 1, true);
                                        writeBits(GameUtil.versionCode, 2, true);
                                        writeBits(30, 1, true);
                                        writeBits(GameState.optionCodes[optionIndex], 1, true);
                                        writeBits(31, 1, true);
                                        writeBits(2 - sideOption, 1, true);
                                        writeBits(32, 1, true);
                                        writeBits(0, 1, true);
                                        writeBits(33, 1, true);
                                        writeBits(firstOption, 1, true);
                                        writeBits(34, 1, true);
                                        writeBits(secondOption, 1, true);
                                        writeBits(35, 1, true);
                                        writeBits(GameState.game.configValues[GameState.game.scriptOffsets[91] + colorOption], 1,
                                                true);
                                        writeBits(36, 1, true);
                                        writeBits(GameState.game.configValues[GameState.game.scriptOffsets[92] + colorOption], 1,
                                                true);
                                        writeBits(37, 1, true);
                                        writeBits(GameState.game.configValues[GameState.game.scriptOffsets[93] + extraOption], 1,
                                                true);
                                        break extras;
                                    case 14:
                                        writeBits(8, 1, true);
                                        target = this;
                                        value = GameState.unitCodes[unitIndex];
                                        break writeId;
                                    case 15:
                                        writeBits(8, 1, true);
                                        writeBits(token, 4, true);
                                        writeBits(45, 1, true);
                                        writeBits(loadPhase, 1, true);
                                        writeBits(46, 1, true);
                                        writeBits(initialized, 1, true);
                                        break extras;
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
                                    case 38:
                                        writeBits(8, 1, true);
                                        writeBits(GameState.score, 4, true);
                                        writeBits(70, 1, true);
                                        writeBits(GameState.game.team ^ GameState.random.side - 1, 1, true);
                                        writeBits(71, 1, true);
                                        writeBits(GameState.teamScores[GameState.game.team ^ GameState.game.activePlayer]
                                                + Math.max(GameState.teamBonus[GameState.game.team ^ GameState.game.activePlayer], 0),
                                                4, true);
                                        writeBits(72, 1, true);
                                        target = this;
                                        value = GameState.teamScores[GameState.game.team ^ GameState.game.activePlayer ^ 1]
                                                + Math.max(GameState.teamBonus[GameState.game.team ^ GameState.game.activePlayer ^ 1], 0);
                                        break writeId;
                                    case 41:
                                        writeBits(14, 1, true);
                                        writeBits(targetId, 4, true);
                                        // Types 41 and 43 use a plain break and go on to the
                                        // shared item, band and kind fields below the switch.
                                        break;
                                    case 52:
                                        writeBits(13, 1, true);
                                        writeBits(GameState.kinds[curCode], 1, true);
                                    // Type 52 falls through: its kind field comes before the
                                    // object id shared with 42 and 51.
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
                                    case 47:
                                        writeBits(60, 1, true);
                                        writeBits(GameState.itemCount, 1, true);
                                        for (int i2 = 0; i2 < GameState.itemCount; i2++) {
                                            writeBits(GameState.itemIds[i2], 1, true);
                                        }
                                        writeBits(61, 1, true);
                                        writeBits(GameState.extraItemCount, 2, true);
                                        for (int i2 = 0; i2 < GameState.extraItemCount; i2++) {
                                            writeBits(GameState.extraItemIds[i2], 1, true);
                                        }
                                        break extras;
                                    case 49:
                                        writeBits(10, 1, true);
                                        writeBits(extraCount, 2, true);
                                        writeBits(11, 1, true);
                                        writeBits(bandA, 1, true);
                                        writeBits(13, 1, true);
                                        writeBits(GameState.kinds[curCode], 1, true);
                                    // Type 49 falls through into 91 after its band and kind
                                    // fields.
                                    case 91:
                                        writeBits(8, 1, true);
                                        // The id for 91 is chosen in this order: abort gives 40, a
                                        // target gives 31, then the override value, then the unit
                                        // code.
                                        writeBits(abortFlag ? 40 : hasTarget ? 31 : overrideCode ? overrideValue
                                                : GameState.unitCodes[codeIndex], 4, true);
                                        break extras;
                                    case 50:
                                        writeBits(8, 1, true);
                                        target = this;
                                        value = GameState.unitValues[0][unitIndex];
                                        break writeId;
                                    case 62:
                                        writeBits(26, 1, true);
                                        writeBits(GameState.itemPrices[itemIndex], 4, true);
                                    // Types 62, 67, 63 and 65 cascade: 62 adds a price, 67 adds
                                    // position and build count, and all of them end with the
                                    // object id.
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
                                    // Types 81, 82 and 71 cascade the same way. 81 adds the object
                                    // id, 82 adds the last subtype's code modulo 20, and all three
                                    // share the band and version fields.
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
                                        // Without the band limit set, 20 is sent.
                                        writeBits(bandLimited ? bandLimit : 20, 1, true);
                                        writeBits(13, 1, true);
                                        writeBits(20, 1, true);
                                        writeBits(100, 1, true);
                                        writeBits(GameUtil.versionCode, 2, true);
                                        writeBits(17, 1, true);
                                        writeBits(ArtOfWarCanvas.musicVariant, 1, true);
                                        break extras;
                                    case 80:
                                        writeBits(80, 1, true);
                                        writeBits(stage + 1, 1, true);
                                        break extras;
                                    case 83:
                                        writeBits(8, 1, true);
                                        // The id depends on base first, then flagTwo, then
                                        // subType; for example base 48 with subType 4 gives 7.
                                        writeBits(base == 47 ? 4
                                                : flagTwo ? 3
                                                : base == 48 ? subType == 3 ? 1 : subType == 4 ? 7 : 8
                                                : base == 123 ? 6 : subType == 11 ? 5 : 2, 4, true);
                                        break extras;
                                    case 84:
                                        writeBits(8, 1, true);
                                        target = this;
                                        value = 1;
                                        break writeId;
                                    case 108:
                                        writeBits(8, 1, true);
                                        target = this;
                                        value = codeIndex;
                                        break writeId;
                                    case 109:
                                        writeBits(10, 1, true);
                                        writeBits(extraCount, 2, true);
                                        writeBits(11, 1, true);
                                        writeBits(targetBand, 1, true);
                                        writeBits(13, 1, true);
                                        writeBits(GameState.kinds[curCode], 1, true);
                                        break extras;
                                    case 113:
                                        writeBits(8, 1, true);
                                        target = this;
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
                                    writeBits(GameState.itemCount, 2, true);
                                    for (int i2 = 0; i2 < GameState.itemCount; i2++) {
                                        writeBits(GameState.itemIds[i2], 1, true);
                                    }
                                }
                                writeBits(10, 1, true);
                                writeBits(extraCount, 2, true);
                                writeBits(11, 1, true);
                                // The band field is 7 when visible. For type 41 it takes the first
                                // match of alternate, flagTwo with canDown, hasTarget with canUp,
                                // wantsRestart, stepType, then bandA. For other types it is
                                // 20+level, 3, or bandB.
                                writeBits(visible ? 7
                                        : GameState.request.requestType == 41
                                        ? alternate ? 30 : flagTwo && canDown ? 20 + level : hasTarget && canUp ? 6
                                        : wantsRestart ? 5 : stepType != 0 ? 8 : bandA
                                        : flagTwo ? 20 + level : hasTarget ? 3 : bandB, 1, true);
                                writeBits(13, 1, true);
                                writeBits(GameState.kinds[curCode], 1, true);
                                // Only an alternate request adds the option code as a trailing id.
                                if (!alternate) {
                                    break extras;
                                }
                                writeBits(8, 1, true);
                                target = this;
                                value = GameState.optionCodes[optionIndex];
                            }
                            // A value is always set before a break to writeId, so this line writes
                            // the id chosen by the case that jumped here.
                            target.writeBits(value, 4, true);
                            break extras;
                        }
                        writeBits(100, 1, true);
                        writeBits(GameUtil.versionCode, 2, true);
                        writeBits(17, 1, true);
                        writeBits(ArtOfWarCanvas.musicVariant, 1, true);
                        writeBits(6, 1, true);
                        writeBits(GameState.game.region, 1, true);
                        // Type 2 sends this.text followed by the text bytes, all run through
                        // Encoder; other types send the raw text bytes only.
                        if (GameState.request.requestType == 2) {
                            String combined = this.text;
                            for (int i1 = 0; i1 < GameState.textLength; i1++) {
                                combined = new StringBuffer().append(combined).append((char) (GameState.textBytes[i1] & 0xff))
                                        .toString();
                            }
                            String s = Encoder.encodeText(combined);
                            writeBits(3, 1, true);
                            writeBits(s.length(), 1, true);
                            for (int i1 = 0; i1 < s.length(); i1++) {
                                writeBits(s.charAt(i1), 1, true);
                            }
                        } else {
                            writeBits(3, 1, true);
                            writeBits(GameState.textLength, 1, true);
                            for (int i1 = 0; i1 < GameState.textLength; i1++) {
                                writeBits(GameState.textBytes[i1], 1, true);
                            }
                        }
                        writeBits(24, 1, true);
                        writeBits(this.text.length(), 2, true);
                        for (int i1 = 0; i1 < this.text.length(); i1++) {
                            writeBits(this.text.charAt(i1), 1, true);
                        }
                        writeBits(2, 1, true);
                        writeBits(GameState.rowCount, 1, true);
                        for (int i1 = 0; i1 < GameState.rowCount; i1++) {
                            writeBits(GameState.rowValues[i1], 1, true);
                        }
                        // This is skipped when extraData is empty; extraData must not be null
                        // here, or length() will throw.
                        if (!"".equals(extraData)) {
                            writeBits(120, 1, true);
                            writeBits(extraData.length(), 2, true);
                            for (int i1 = 0; i1 < extraData.length(); i1++) {
                                writeBits(extraData.charAt(i1), 1, true);
                            }
                        }
                    }
                    // These types also send this.text under tag 24 after the body.
                    if (GameState.request.requestType == 47 || GameState.request.requestType == 81
                            || GameState.request.requestType == 82 || GameState.request.requestType == 80
                            || GameState.request.requestType == 72 || GameState.request.requestType == 105) {
                        writeBits(24, 1, true);
                        writeBits(this.text.length(), 2, true);
                        for (int i1 = 0; i1 < this.text.length(); i1++) {
                            writeBits(this.text.charAt(i1), 1, true);
                        }
                    }
                    // Only types 81, 82, 80 and 72 refresh the canvas state after encoding.
                    if (GameState.request.requestType != 81 && GameState.request.requestType != 82
                            && GameState.request.requestType != 80 && GameState.request.requestType != 72) {
                        break;
                    }
                    ArtOfWarCanvas.refreshState();
                    break;
            }
        }
        // The checksum is written last, after every tagged field, so it covers all of them; it
        // goes in without the checksum flag, so it does not add to itself.
        writeBits(checksum, 2, false);
        // flush a partly filled last byte
        if (bitCount > 0) {
            flushBits(GameState.bytes, GameState.byteCount - bitCount, bitCount);
            bitCount = 0;
            GameState.byteCount++;
        }
        // Each output byte is mapped to one char (0-255), so the url string holds the raw encoded
        // bytes, not text.
        for (int i1 = 0; i1 < GameState.byteCount; i1++) {
            StringBuffer buffer = new StringBuffer();
            AudioController request = GameState.request;
            request.url = buffer.append(request.url).append((char) (GameState.bytes[i1] & 0xff)).toString();
        }
        // Mode bit 4 gives core=2; bit 2 on its own gives core=1.
        if ((mode2 & 6) != 0) {
            StringBuffer buffer = new StringBuffer();
            AudioController request = GameState.request;
            request.url = buffer.append(request.url).append("&core=").append((mode2 & 4) != 0 ? 2 : 1).toString();
        }
        if (type == 3 && frame2 > 0) {
            StringBuffer buffer = new StringBuffer();
            AudioController request = GameState.request;
            request.url = buffer.append(request.url).append("&g=").append(frame2).append("_").append(groupIndex)
                    .append("_").append(height).toString();
        }
        if (type == 3 && this.index >= 0) {
            StringBuffer buffer = new StringBuffer();
            AudioController request = GameState.request;
            request.url = buffer.append(request.url).append("&a=").append(this.index).append("_").append(tick)
                    .append("_").append(delta).append("_").append(posX).append("_").append(posY).append("_")
                    .append(offsetX).append("_").append(offsetY).toString();
        }
        // The app code and t=0 go only on generic requests whose type is 4 or lower.
        if (type == -1 && GameState.request.requestType <= 4) {
            StringBuffer buffer = new StringBuffer();
            AudioController request = GameState.request;
            request.url = buffer.append(request.url).append("&p=").append(ArtOfWarCanvas.appCode).toString();
            StringBuffer buffer1 = new StringBuffer();
            AudioController request1 = GameState.request;
            request1.url = buffer1.append(request1.url).append("&t=0").toString();
        }
    }

    /**
     * Starts a session with a fresh non-negative seed. When the score check passes (or flag bit 2
     * allows it) a type-3 state request is sent; otherwise a generic type-66 request is sent.
     */
    final void startSession2() {
        loaded = 0;
        seed = GameState.random.next(-1) & 0x7fffffff;
        GameState.request.requestType = 30;
        // Without flag bit 2 the expected score must match; with the bit set the score is ignored
        // and index must be at least -1.
        if (expected == computeScore() && (flags3 & 2) == 0 || (flags3 & 2) != 0 && index >= -1) {
            buildRequest(3);
        } else {
            GameState.request.requestType = 66;
            buildRequest(-1);
        }
        initialized = 1;
    }

    /**
     * Puts the active player's units inside the given rectangle into selection group 0.
     */
    final void selectInArea(int x1, int y1, int x2, int y2) {
        clearSelection(0);
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
            for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
                if (GameState.game.mapHeight[y][x] > GameState.game.activePlayer * 50
                        && GameState.game.mapHeight[y][x] <= (GameState.game.activePlayer + 1) * 50
                        && GameState.game.saveBuffer[1616 + GameState.game.mapHeight[y][x]] > 0) {
                    // Entry 50 of each group row is its count, so a group holds at most 50 units;
                    // the rectangle edges are inclusive.
                    GameState.game.unitStats[0][GameState.game.unitStats[0][50]] = (byte) GameState.game.mapHeight[y][x];
                    GameState.game.saveBuffer[2929 + GameState.game.mapHeight[y][x]] |= 1;
                    GameState.game.unitStats[0][50]++;
                }
            }
        }
    }

    /**
     * Copies selection group {@code from} into group {@code to}, removing the units from other numbered groups.
     */
    final void moveSelection(int from, int to) {
        // An empty source leaves the target group as it is.
        if (GameState.game.unitStats[from][50] <= 0) {
            return;
        }
        clearSelection(to);
        for (int i2 = 0; i2 < GameState.game.unitStats[from][50]; i2++) {
            if (to > 0) {
                for (int group = 1; group <= 4; group++) {
                    if ((GameState.game.saveBuffer[2929 + GameState.game.unitStats[from][i2]] & 1 << group) != 0) {
                        GameState.game.saveBuffer[2929 + GameState.game.unitStats[from][i2]] &= ~(1 << group);
                        for (int i4 = 0; i4 < GameState.game.unitStats[group][50]; i4++) {
                            if (GameState.game.unitStats[group][i4] == GameState.game.unitStats[from][i2]) {
                                for (; i4 < GameState.game.unitStats[group][50] - 1; i4++) {
                                    GameState.game.unitStats[group][i4] = GameState.game.unitStats[group][i4 + 1];
                                }
                                GameState.game.unitStats[group][50]--;
                                break;
                            }
                        }
                    }
                }
            }
            GameState.game.unitStats[to][i2] = GameState.game.unitStats[from][i2];
            GameState.game.saveBuffer[2929 + GameState.game.unitStats[to][i2]] |= 1 << to;
        }
        GameState.game.unitStats[to][50] = GameState.game.unitStats[from][50];
        spanMax = Math.max(from, to);
    }

    /**
     * Clears this group's bit on every member and then sets its count to zero.
     */
    final void clearSelection(int group) {
        for (int i1 = 0; i1 < GameState.game.unitStats[group][50]; i1++) {
            GameState.game.saveBuffer[2929 + GameState.game.unitStats[group][i1]] &= ~(1 << group);
        }
        GameState.game.unitStats[group][50] = 0;
        spanMax = 0;
    }

    /**
     * Sends a type-0 update (60 for base 16) only when idle, nothing is pending, enough tries have
     * passed, the connect timeout has run out and the counter is nonzero.
     */
    final void sendUpdate() {
        updateTimers();
        if (!busy && GameState.request.pendingCount <= 0 && tries >= codeLength
                && lastMoveTime + connectTimeout <= GameState.game.frameStartTime && getCounter() != 0) {
            seed = GameState.random.next(-1) & 0x7fffffff;
            GameState.request.requestType = base == 16 ? 60 : 0;
            buildRequest(0);
            initialized = 2;
            // These bases are not stored as the last or saved base and subtype.
            if (base != 63 && base != 14 && base != 15 && base != 87 && base != 31 && base != 89) {
                lastBase = savedBase = base;
                lastSubType = savedSubType = subType;
            }
            GameState.request.send();
            // Resetting the move time throttles the next update until connectTimeout has passed
            // again.
            lastMoveTime = GameState.game.frameStartTime;
            return;
        }
    }
}
