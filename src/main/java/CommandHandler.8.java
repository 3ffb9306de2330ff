import java.util.Hashtable;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

public class CommandHandler implements CommandListener {

    protected final String[] labels = {null, null, null};
    private static Object cachedFont = null;
    long frameTime = 0;
    int seed;
    int loaded = 0;
    String text;

    int cursorX;
    int cursorY;
    byte cursorCol;
    byte cursorRow;
    int mapWidth;
    int flags3;

    int pendingTargets;
    int arg0;

    byte hint;
    byte patternLen;
    byte[] data;
    int readPos;
    byte patLenB;
    byte flags2;
    int index;
    int base;
    private int bufferSize;
    int cellCount;
    byte codeLength;
    byte maxValue;
    
    private int delayB;
    private int delayC;
    
    long lastMoveTime;
    boolean changed;
    boolean active4;

    private Bitfield counter2 = new Bitfield(0);
    

    final void updateMovement() {
        this.clampTimeouts();
        StateWrapper wrapper = GameState.game;
        // Moves only when nothing is pending and the delay has passed. Phase 2 uses delayB. Other
        // phases use delayC and move only in the first 5 seconds of each 10-second window.
        if (!this.changed && GameState.request.pending <= 0 && this.maxValue >= this.codeLength && this.lastMoveTime + (wrapper.phase == 2 ? this.delayB : this.delayC) <= wrapper.time && (wrapper.phase == 2 || wrapper.time % 10000L < 5000L)) {
            this.loaded = 0;
            // Phase 1, or phase 2 with all four low mode bits set, starts a new session instead of
            // sending a move.
            if (wrapper.phase == 1 || wrapper.phase == 2 && (GameState.mode & 0xf) == 0xf) {
                GameState.mode = 0;
                this.startSession2();
            } else {
                this.seed = GameState.random.next(-1) & 0x7FFFFFFF;
                GameState.request.type = wrapper.phase == 2 ? 31 : 39;
                if (GameState.random.pendingCount <= 0 || GameState.random.pendingTarget >= 0) {
                    if ((this.flags3 & 2) == 0 || this.index != -2) {
                        this.buildRequest(1);
                        int n = 1;
                        GameState.mode = GameState.mode + n;
                    } else {
                        GameState.request.type = 66;
                        this.buildRequest(-1);
                    }
                } else {
                    GameState.request.type = 38;
                    this.buildRequest(-1);
                }
            }
            GameState.request.send();
            // The timestamp is taken after sending, so the next delay counts from this request.
            this.lastMoveTime = GameState.game.time;
        }
    }

    /**
     * Returns the next selectable index, or -1. When dy is 0, dx is checked directly. Otherwise
     * the search steps by dy from dx within the group range from offsets[95] at base to base + 1.
     */
    final int findNextCell(int dx, int dy) {
        StateWrapper wrapper = GameState.game;
        if (dy == 0) {
            if (dx >= 0 && dx < this.cellCount && ((wrapper.bytes[wrapper.offsets[95] + this.base + 1] & 0xFF) <= (wrapper.bytes[wrapper.offsets[95] + this.base] & 0xFF) || this.base == 95 || (wrapper.bytes[wrapper.offsets[94] + (wrapper.bytes[wrapper.offsets[95] + this.base] & 0xFF) + dx] & 0xFF) >= 200 || (GameState.flags[(wrapper.bytes[wrapper.offsets[94] + (wrapper.bytes[wrapper.offsets[95] + this.base] & 0xFF) + dx] & 0xFF) >> 5] >> (wrapper.bytes[wrapper.offsets[94] + (wrapper.bytes[wrapper.offsets[95] + this.base] & 0xFF) + dx] & 0x1F) & 1) != 0)) {
                return dx;
            }
            dx = -1;
            dy = 1;
        }
        // An empty or reversed range, or base 95, means there is no group. Plain index arithmetic
        // within cellCount is then used.
        if ((wrapper.bytes[wrapper.offsets[95] + this.base + 1] & 0xFF) <= (wrapper.bytes[wrapper.offsets[95] + this.base] & 0xFF) || this.base == 95) {
            int n = dx + dy;
            if (n >= 0 && n < this.cellCount) {
                return n;
            }
            return -1;
        } else {
            int n = (wrapper.bytes[wrapper.offsets[95] + this.base] & 0xFF) + dx;
            while (n + dy >= (wrapper.bytes[wrapper.offsets[95] + this.base] & 0xFF) && n + dy < (wrapper.bytes[wrapper.offsets[95] + this.base + 1] & 0xFF)) {
                dx += dy;
                n += dy;
                // An entry is selectable if its id is 200 or more, or if its bit is set in flags.
                // The word is id >> 5 and the bit is id & 31.
                if ((wrapper.bytes[wrapper.offsets[94] + n] & 0xFF) >= 200 || (GameState.flags[(wrapper.bytes[wrapper.offsets[94] + n] & 0xFF) >> 5] >> (wrapper.bytes[wrapper.offsets[94] + n] & 0x1F) & 1) != 0) {
                    return dx;
                }
            }
            return -1;
        }
    }

    /**
     * Counts the squares in the inclusive rectangle between the cursor and (flags2, patternLen)
     * that hold a living unit of the current turn. A negative flags2 means there is no selection.
     */
    final void countTargets() {
        StateWrapper wrapper = GameState.game;
        if (this.flags2 < 0) {
            return;
        }
        this.patLenB = 0;
        for (int n = Math.min(this.cursorCol, this.flags2); n <= Math.max(this.cursorCol, this.flags2); ++n) {
            for (int n2 = Math.min(this.cursorRow, this.patternLen); n2 <= Math.max(this.cursorRow, this.patternLen); ++n2) {
                // Ids in (turn*50, (turn+1)*50] belong to the side whose turn it is. For example,
                // turn 1 covers 51..100.
                if (wrapper.cells[n2][n] > wrapper.turn * 50 && wrapper.cells[n2][n] <= (wrapper.turn + 1) * 50 && wrapper.values[1616 + wrapper.cells[n2][n]] > 0) {
                    ++this.patLenB;
                }
            }
        }
    }

    /**
     * Moves the cursor to the unit closest, by Manhattan distance, to the average position of
     * player 0's units. units[0][50] holds the count. With no units, nothing changes.
     */
    final void centerOnUnits() {
        if (GameState.game.units[0][50] <= 0) {
            return;
        }
        int n = 0;
        int n2 = 0;
        // Starting at 1000 assumes every distance is smaller than that. Otherwise unit id 0 is
        // chosen by default.
        int n3 = 1000;
        byte by = 0;
        for (int i = 0; i < GameState.game.units[0][50]; ++i) {
            n += GameState.game.values[0 + GameState.game.units[0][i]];
            n2 += GameState.game.values[101 + GameState.game.units[0][i]];
        }
        int n4 = n / GameState.game.units[0][50];
        int n5 = n2 / GameState.game.units[0][50];
        for (int i = 0; i < GameState.game.units[0][50]; ++i) {
            int n6 = Math.abs(n4 - GameState.game.values[0 + GameState.game.units[0][i]]) + Math.abs(n5 - GameState.game.values[101 + GameState.game.units[0][i]]);
            if (n6 < n3) {
                n3 = n6;
                by = GameState.game.units[0][i];
            }
        }
        this.cursorCol = GameState.game.values[by + 0];
        this.cursorRow = GameState.game.values[by + 101];
        this.clampCursor();
    }

    final void clampCursor() {
        byte by = GameState.random.scrollX;
        byte by2 = GameState.random.scrollY;
        // Keeps the cursor column 5 squares from the left edge of an 11-column view and the row
        // centred vertically. Both are clamped to the map, and the grid is then shifted by the
        // actual change.
        GameState.random.scrollX = (byte)PlayerUnit.clamp(this.cursorCol - 5, 0, GameState.random.width - 11);
        GameState.random.scrollY = (byte)PlayerUnit.clamp(this.cursorRow - GameState.random.viewSize / 2, 0, GameState.random.height - GameState.random.viewSize);
        CommandHandler.shiftMap(GameState.random.scrollX - by, GameState.random.scrollY - by2);
        this.hint = 4;
    }

    static void shiftMap(int dx, int dy) {
        // Copies in the direction of the shift so that no source cell is overwritten before it is
        // read, as in an overlapping move. Cells shifted in from outside the 14 by rowCount+2 grid
        // become -1.
        int i = dx >= 0 ? 0 : 13;
        while ((dx < 0 || i < 14) && (dx >= 0 || i >= 0)) {
            int j = dy >= 0 ? 0 : ArtOfWarCanvas.rowCount + 2 - 1;
            while ((dy < 0 || j < ArtOfWarCanvas.rowCount + 2) && (dy >= 0 || j >= 0)) {
                if (i + dx >= 0 && j + dy >= 0 && i + dx < 14 && j + dy < ArtOfWarCanvas.rowCount + 2) {
                    GameState.game.rowFlags[j][i] = GameState.game.rowFlags[j + dy][i + dx];
                } else {
                    GameState.game.rowFlags[j][i] = -1;
                }
                j += dy >= 0 ? 1 : -1;
            }
            i += dx >= 0 ? 1 : -1;
        }
        // Unit slots move opposite to the scroll. A slot that leaves the visible grid is freed by
        // setting rows 1 and 6 to -1.
        for (int slot = 0; slot < 50; ++slot) {
            if (GameState.game.unitSlots[1][slot] == -1) continue;
            byte[] byArray = GameState.game.unitSlots[2];
            int n = slot;
            byArray[n] = (byte)(byArray[n] - dx);
            byte[] byArray2 = GameState.game.unitSlots[3];
            int n2 = slot;
            byArray2[n2] = (byte)(byArray2[n2] - dy);
            if (GameState.game.unitSlots[2][slot] < 0 || GameState.game.unitSlots[3][slot] < 0 || GameState.game.unitSlots[2][slot] >= 14 || GameState.game.unitSlots[3][slot] >= ArtOfWarCanvas.rowCount + 2) {
                byte[] byArray3 = GameState.game.unitSlots[1];
                GameState.game.unitSlots[6][slot] = -1;
                byArray3[slot] = -1;
            }
        }
    }

    /**
     * The order of reads must match the level data stream: width, height, tile set, terrain runs,
     * objects, then one bitmask per row. Every read advances readPos.
     */
    final void loadLevel() {
        int num;
        GameState.random.width = (byte)this.readBits(1);
        GameState.random.height = (byte)this.readBits(1);
        // Resets the whole map before decoding. Cells start as 124 and terrain as 0, so squares
        // the runs never reach keep these defaults.
        for (int tileRow = 0; tileRow < GameState.random.height; ++tileRow) {
            for (int tileCol = 0; tileCol < GameState.random.width; ++tileCol) {
                GameState.game.cells[tileRow][tileCol] = 124;
                GameState.game.terrain[tileRow][tileCol] = 0;
            }
        }
        int num2 = this.readBits(1);
        GameState.mapType = GameState.game.mapTypes[num2];
        GameState.tileRanges = GameState.game.tileIds[num2];
        int num3 = this.readBits(2);
        int num4 = 0;
        int num6 = 0;
        // Terrain is run-length coded as (count, value) pairs. The pairs fill the map in row
        // order, and the column wraps to the next row once it reaches width.
        for (int i = 0; i < num3; i = num + 1) {
            int num7 = this.readBits(1);
            int num8 = this.readBits(1);
            for (int l = 0; l < num7; ++l) {
                GameState.game.terrain[num4][num6] = (byte) num8;
                // Replaces the value with a random tile from the same range between tileRanges[j3]
                // and tileRanges[j3 + 1], so equal tiles are varied. The & 65535 keeps the operand
                // of % non-negative.
                for (int j3 = 0; j3 < 5; j3++) {
                    if (GameState.game.terrain[num4][num6] >= GameState.tileRanges[j3] && GameState.game.terrain[num4][num6] < GameState.tileRanges[j3 + 1]) {
                        GameState.game.terrain[num4][num6] = (byte) (GameState.tileRanges[j3] + (GameState.random.rng.nextInt() & 65535) % (GameState.tileRanges[j3 + 1] - GameState.tileRanges[j3]));
                        break;
                    }
                }
                if (GameState.game.terrain[num4][num6] >= GameState.tileRanges[13]) {
                    GameState.game.cells[num4][num6] = 126;
                }
                if (++num6 >= GameState.random.width) {
                    num6 -= GameState.random.width;
                    num4++;
                }
            }
            num = i;
        }
        int num9 = this.readBits(2);
        for (int m = 0; m < num9; ++m) {
            int num11 = this.readBits(1);
            int num12 = this.readBits(1);
            int num13 = this.readBits(1);
            // Object ids are stored relative to tileRanges[14]. Objects whose anchor lies off the
            // map are skipped, but their three bytes have already been read.
            int num14 = num11 + GameState.tileRanges[14];
            if (num12 >= 0 && num13 >= 0 && num12 < GameState.random.width && num13 < GameState.random.height) {
                // Marks the footprint given by spriteCommands[18] and [19] as 125 or 126. The
                // anchor square is then overwritten with id + 128, so it can be told apart from
                // the rest of the footprint.
                for (int n = num12; n < num12 + GameState.game.spriteCommands[18][GameState.mapType[num14]]; ++n) {
                    for (int n2 = num13; n2 < num13 + GameState.game.spriteCommands[19][GameState.mapType[num14]]; ++n2) {
                        GameState.game.cells[n2][n] = (short) (num14 < GameState.tileRanges[13] || num14 >= GameState.tileRanges[15] ? 125 : 126);
                    }
                }
                GameState.game.cells[num13][num12] = (short) (num14 + 128);
            }
        }
        for (int num16 = 0; num16 < GameState.random.height; ++num16) {
            // Each row has one 32-bit word per 32 columns; width 40 gives 2 words. Bits run from
            // the most significant one, column n3*32 first. A clear bit resets cells with a value
            // in 101..1000 to 0.
            for (int n3 = 0; n3 < (GameState.random.width - 1) / 32 + 1; ++n3) {
                int num17 = this.readBits(4);
                for (int n4 = n3 << 5; n4 < n3 + 1 << 5 && n4 < GameState.random.width; ++n4) {
                    if ((num17 & 1 << (n3 + 1 << 5) - 1 - n4) != 0 || GameState.game.cells[num16][n4] <= 100 || GameState.game.cells[num16][n4] >= 1001) continue;
                    GameState.game.cells[num16][n4] = 0;
                }
            }
        }
    }

    /**
     * Reads n bytes from data as one big-endian unsigned value and moves readPos past them. For
     * example, bytes 0x01 0x02 with n = 2 give 258. With n = 4 a top byte of 0x80 or more makes
     * the result negative.
     */
    final int readBits(int n) {
        int n2 = 0;
        for (int i = 0; i < n; ++i) {
            n2 += (this.data[this.readPos + i] & 0xFF) << (n - 1 - i << 3);
        }
        this.readPos += n;
        return n2;
    }
    
    public static final String getSecretKey() {
        return GameUtil.decode(GameUtil.decode((String) CommandHandler.cachedFont));
    }
    
    /**
     * Any exception leaves the value computed so far as the result.
     */
    static int checkLicense(MIDlet midlet, Hashtable hashtable, String key, int n) {
        int n2 = PlayerUnit.checksum();
        try {
            String string = System.getProperty(new String(PlayerUnit.propName));
            String s2 = midlet.getAppProperty(new String(PlayerUnit.appPropName));
            String string2 = string == null ? s2 : string;
            int n3;
            if ((string = (String) GameUtil.entries.get(key)) == null) {
                hashtable.put(new String(PlayerUnit.propName), new StringBuffer().append("").append(n2 = -n2).toString());
                return n2;
            } else if (string != null) {
                return n2;
            } else {
                final String[] substring = GameUtil.split(new String(GameUtil.decodeValue(string, n, false)), '@');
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
                    n2 = PlayerUnit.checksum();
                } else {
                    hashtable.put(s2, new StringBuffer().append("").append(n2).toString());
                }
            }
        }
        catch (Exception ex) {}
        return n2;
    }
}
