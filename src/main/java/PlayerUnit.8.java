import java.util.Hashtable;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public final class PlayerUnit {

    byte level;
    byte height;
    byte maxHP;
    private byte[][] counts = new byte[2][2];
    byte[] cachedCells = new byte[400];
    byte[] cachedRows = new byte[400];
    byte[] cachedFlags = new byte[400];
    byte[] lineBuffer = new byte[60];
    private byte[] baseCost = new byte[2];
    private byte[] dirY = new byte[2];
    byte[] moveCost = new byte[6];
    private byte[] ranges = new byte[2];
    private byte[] bonusB = new byte[2];
    byte[] weightTable = new byte[14];
    byte[] dataBuffer;
    byte[] costTable2;
    long bitsB;
    long bitsC;
    private int side;
    private int baseIndex;
    private int bestValue;
    private int currentCost;
    int eventCount;
    Random random;
    private byte lastRoll;
    // head slot per group and 8x8 grid cell; cellNext links the remaining slots of a cell
    private byte[][][] cellHead = new byte[5][8][8];
    /**
     * For each group, holds the next slot id in the same cell; -1 ends a list.
     */
    private byte[][] cellNext = new byte[5][50];
    private int score;
    private boolean active = true;
    private int cellCol;
    private int minRow;
    int aiRight;
    private int cursorIndex;
    private int index;
    private int bestDist;
    private int dist;
    private int px;
    private int pxK;
    private int dx;
    private int dy;
    private int loX;
    private int hiX;
    private int loY;
    private int hiY;
    private int bestX;
    private int bestY;
    private int bestIndex;
    private int directionIndex;
    private int step;
    private int pxW;
    private int mask;
    private int delta;
    private short[] chunkTab = {1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};
    private ArtOfWarCanvas board;
    BattleView cacheRef;
    short[][] shortTable;
    private byte[] lookupTable;
    private short[] offsets;
    /**
     * Flat per-slot tables with one 101-entry block per field. Slot i's x is state[i], its y is
     * state[i+101] and its type is state[i+2323].
     */
    private byte[] state;
    private byte[][] costTable;
    private byte[][] delayTable;
    static byte[] headerKeyA;
    private static byte[] headerKeyC;
    private static byte[] headerKeyF;
    static byte[] headerKeyI;

    /**
     * Applies the effect for eventMask 0 to 47; any other value does nothing. Some effects call
     * markBit to flag follow-up events, which bitsC can suppress.
     */
    final void applyEvent(int eventMask) {
        switch (eventMask) {
            case 0:
                costTable[2][1] += 2;
                costTable[2][3] += 2;
                costTable[2][5] += 2;
                markBit(1);
                return;
            case 1:
                // Integer division truncates, so 10 becomes 3.
                counts[0][1] /= 3;
                return;
            case 2:
                delayTable[2][1] -= 2;
                return;
            case 3:
                delayTable[0][1] += 2;
                costTable[4][1] += 2;
                return;
            case 4:
                delayTable[0][16] += 4;
                costTable[4][3] += 4;
                return;
            case 5:
                GameState.codeBuffer[1]++;
                markBit(6);
                return;
            case 6:
                weightTable[3] = 7;
                // Retypes slots 1-100 from 18 to 7, then does the same in the lookupTable range
                // offsets[130] to offsets[131], so both agree with weightTable[3].
                for (int i = 1; i <= 100; i++) {
                    if (state[i + 2323] == 18) {
                        state[i + 2323] = 7;
                    }
                }
                for (int i = offsets[130]; i < offsets[131]; i++) {
                    if (lookupTable[i] == 18) {
                        lookupTable[i] = 7;
                    }
                }
                return;
            case 7:
                delayTable[0][11] += 5;
                delayTable[0][13] += 8;
                costTable[4][11] += 8;
                costTable[4][17] += 8;
                costTable[4][9] += 5;
                return;
            case 8:
                // This loop must run before the costTable[0] decrements below, because each unit's
                // new 1212 value is looked up with its type's old costTable[0] entry. The mask
                // 16447 has bits 0-5 and 14 set, so this pass covers slot 1-50 units whose type is
                // outside that set. Case 27 covers slots 51-100 with types inside it, and case 32
                // covers them with types outside it.
                for (int i = 1; i <= 50; i++) {
                    if (((1 << state[i + 2323]) & 16447) == 0) {
                        int side = state[i + 404] & 1;
                        int index = costTable[0][state[i + 2323]];
                        int f = lookupTable[offsets[20 + (side << 1)] + index];
                        state[i + 1212] = lookupTable[offsets[25 + side] + f + state[i + 1212]];
                    }
                }
                costTable[0][7]--;
                costTable[0][18]--;
                costTable[0][9]--;
                costTable[0][11]--;
                costTable[0][17]--;
                costTable[0][13]--;
                costTable[0][16]--;
                markBit(9);
                markBit(10);
                markBit(11);
                markBit(12);
                markBit(13);
                GameState.codeBuffer[2]++;
                return;
            case 9:
                costTable[2][7] += 2;
                costTable[2][18] += 2;
                costTable[2][9] += 2;
                costTable[2][11] += 2;
                costTable[2][17] += 2;
                costTable[2][13] += 2;
                costTable[2][16] += 2;
                return;
            case 10:
                counts[0][0] /= 3;
                return;
            case 11:
                delayTable[2][11] -= 2;
                delayTable[2][13] -= 2;
                return;
            case 12:
                weightTable[5] = 11;
                for (int i = 1; i <= 100; i++) {
                    if (state[i + 2323] == 17) {
                        state[i + 2323] = 11;
                    }
                }
                GameState.profileBuffer[5]++;
                for (int i = offsets[130]; i < offsets[131]; i++) {
                    if (lookupTable[i] == 17) {
                        lookupTable[i] = 11;
                    }
                }
                return;
            case 13:
                GameState.codeBuffer[2]++;
                markBit(14);
                return;
            case 14:
                delayTable[0][21] += 10;
                delayTable[1][21] += 2;
                costTable[3][16] += 2;
                costTable[4][13] += 5;
                return;
            case 15:
                dirY[0] = 8;
                recalcRow(0);
                return;
            case 16:
                baseCost[0] = 9;
                return;
            case 17:
                board.saveSlot[0] += 2;
                GameState.authBuffer[15]++;
                GameState.flagsBuffer[0] = 20;
                dataBuffer[15] = 20;
                return;
            case 18:
                GameState.codeBuffer[0]++;
                return;
            case 19:
                moveCost[1] = 7;
                return;
            case 20:
                moveCost[2] = 7;
                return;
            case 21:
                ranges[0] = 120;
                return;
            case 22:
                bonusB[0] = 30;
                return;
            case 23:
                GameState.versionBuffer[0] = 25;
                return;
            case 24:
                costTable[2][0]++;
                costTable[2][2]++;
                costTable[2][4]++;
                costTable[2][14]++;
                return;
            case 25:
                counts[1][1] /= 3;
                return;
            case 26:
                delayTable[0][0]++;
                delayTable[0][2]++;
                delayTable[0][3]++;
                costTable[4][0]++;
                costTable[4][4]++;
                return;
            case 27:
                for (int i = 51; i <= 100; i++) {
                    if (((1 << state[i + 2323]) & 16447) != 0) {
                        int s = state[i + 404] & 1;
                        int t = costTable[0][state[i + 2323]];
                        int f = lookupTable[offsets[20 + (s << 1)] + t];
                        state[i + 1212] = lookupTable[offsets[25 + s] + f + state[i + 1212]];
                    }
                }
                costTable[0][0]--;
                costTable[0][2]--;
                costTable[0][4]--;
                costTable[0][14]--;
                return;
            case 28:
                delayTable[1][15]++;
                costTable[3][2]++;
                costTable[1][2]++;
                return;
            case 29:
                GameState.codeBuffer[4]++;
                markBit(30);
                return;
            case 30:
                delayTable[0][3] += 2;
                delayTable[1][3] += 2;
                costTable[1][14] += 2;
                costTable[3][14] += 2;
                costTable[1][4] += 2;
                costTable[4][4] += 2;
                return;
            case 31:
                delayTable[0][4]++;
                delayTable[0][5]++;
                costTable[4][6]++;
                costTable[4][8]++;
                return;
            case 32:
                for (int i = 51; i <= 100; i++) {
                    if (((1 << state[i + 2323]) & 16447) == 0) {
                        int side = state[i + 404] & 1;
                        int index = costTable[0][state[i + 2323]];
                        int f = lookupTable[offsets[20 + (side << 1)] + index];
                        state[i + 1212] = lookupTable[offsets[25 + side] + f + state[i + 1212]];
                    }
                }
                costTable[0][6]--;
                costTable[0][8]--;
                costTable[0][10]--;
                costTable[0][15]--;
                costTable[0][12]--;
                markBit(33);
                markBit(34);
                markBit(35);
                markBit(36);
                markBit(37);
                GameState.codeBuffer[5]++;
                return;
            case 33:
                costTable[2][6]++;
                costTable[2][8]++;
                costTable[2][10]++;
                costTable[2][15]++;
                costTable[2][12]++;
                return;
            case 34:
                counts[1][0] /= 3;
                return;
            case 35:
                delayTable[2][12] -= 2;
                delayTable[2][14] -= 2;
                return;
            case 36:
                lookupTable[offsets[63] + 10] = 15;
                return;
            case 37:
                GameState.codeBuffer[5]++;
                markBit(38);
                return;
            case 38:
                delayTable[0][20] += 2;
                delayTable[1][20] += 2;
                costTable[1][12] += 2;
                return;
            case 39:
                dirY[1] = 8;
                recalcRow(1);
                return;
            case 40:
                baseCost[1] = 9;
                return;
            case 41:
                GameState.codeBuffer[3]++;
                markBit(42);
                return;
            case 42:
                GameState.codeBuffer[3]++;
                return;
            case 43:
                moveCost[4] = 7;
                return;
            case 44:
                moveCost[5] = 7;
                return;
            case 45:
                ranges[1] = 120;
                return;
            case 46:
                bonusB[1] = 30;
                return;
            case 47:
                GameState.versionBuffer[1] = 25;
                return;
            default:
                return;
        }
    }

    // Sets the event's bit in bitsB unless bitsC already has it
    private void markBit(int eventMask) {
        // The event numbers passed here are below 64, so each one fits a bit of the long.
        if ((bitsC & (1L << eventMask)) == 0L) {
            bitsB |= 1L << eventMask;
        }
    }

    /**
     * Each call also advances board.animationStep, wrapping at 64. The shift is index % 24, so
     * index 25 shifts by 1. Bits pushed past bit 31 are lost.
     */
    final int decodeChar(String encoded, int index) {
        board.animationStep = (byte) ((board.animationStep + 1) & 63);
        return encoded.charAt(index) << (index % 24);
    }

    /**
     * If min exceeds max, values below min return min and all others return max.
     */
    static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        return value < max ? value : max;
    }

    /**
     * Stores this.bestIndex as unit i's target in priority slot prio. bestIndex, bestX and bestY
     * must come from a preceding findTarget.
     */
    private void refreshCell(int i, int prio, boolean b) {
        // A type with no positive costTable[3] entry records nothing. Only a prio-0 call with b
        // set starts a fresh search from the unit's position.
        if (costTable[3][state[i + 2323]] <= 0) {
            if (prio == 0 && b) {
                beginSearch(state[i + 0], state[i + 101], costTable[1][state[i + 2323]], (i - 1) / 50);
            }
            return;
        }
        // Giving a priority slot a different target clears bit prio-1 in the 2828 block.
        if (prio > 0 && state[1919 + prio * 101 + i] != this.bestIndex) {
            state[i + 2828] &= ~(1 << (prio - 1));
        }
        state[1919 + prio * 101 + i] = (byte) this.bestIndex;
        if (this.bestIndex <= 100) {
            // A negative bestIndex is a group 2 or 3 entry, so it is read from the 5858 block at
            // its id.
            state[3131 + prio * 101 + i] = this.bestIndex > 0 ? state[3030 + this.bestIndex] : state[5858 - this.bestIndex];
        }
        if (prio == 0) {
            state[i + 1717] = (byte) this.bestX;
            state[i + 1818] = (byte) this.bestY;
            state[i + 1111] = 0;
            state[i + 707] = state[i + 404];
            // For the base unit, bestValue is its type's costTable[3] entry while it holds a
            // prio-0 target, and 0 otherwise. currentCost is then recomputed.
            if (i == this.baseIndex) {
                this.bestValue = state[1919 + this.baseIndex] != 0 ? (int) costTable[3][state[2323 + this.baseIndex]] : 0;
                this.currentCost = computeCost(0);
            }
            if (b) {
                beginSearch(state[i + 0], state[i + 101], costTable[1][state[i + 2323]], (i - 1) / 50);
            }
        }
    }

    final void insertCell(int i) {
        try {
            int side;
            int cc;
            int cr;
            // A positive i is a unit of group 0 or 1, placed by state[i] and state[i+101]. A
            // negative i is entry -i of group 2 or 3, placed by the 5252 and 5353 blocks.
            // Coordinates are shifted right by 4, so each cell spans 16 units; x 37 falls in
            // column 2.
            if (i > 0) {
                side = (i - 1) / 50;
                cc = state[i + 0] >> 4;
                cr = state[i + 101] >> 4;
            } else {
                i = -i;
                side = ((i - 1) / 50) + 2;
                cc = state[i + 5252] >> 4;
                cr = state[i + 5353] >> 4;
            }
            // Ids are relative to the group's first index, so they run 0 to 49 in cellNext.
            int firstId = lookupTable[offsets[10] + side];
            int id = i - firstId;
            byte[] next = cellNext[side];
            byte[][] heads = cellHead[side];
            // The new id goes to the front of the cell's list. Both indices are used by a read
            // before anything is stored, so an out-of-range cell or id changes nothing, and the
            // catch hides the error.
            next[id] = heads[cr][cc];
            heads[cr][cc] = (byte) id;
        } catch (Exception e) {
        }
    }

    /**
     * The entry's coordinates must be the ones it was inserted with. If they have changed, the
     * wrong cell is searched and the final -1 cuts its real list short after it.
     */
    private void removeCell(int i) {
        int side;
        int cc;
        int cr;
        if (i > 0) {
            side = (i - 1) / 50;
            cc = state[i + 0] >> 4;
            cr = state[i + 101] >> 4;
        } else {
            i = -i;
            side = ((i - 1) / 50) + 2;
            cc = state[i + 5252] >> 4;
            cr = state[i + 5353] >> 4;
        }
        int firstId = lookupTable[offsets[10] + side];
        int id = i - firstId;
        byte[][] heads = cellHead[side];
        if (heads[cr][cc] != id) {
            for (byte node = heads[cr][cc]; node != -1; node = cellNext[side][node]) {
                if (cellNext[side][node] == id) {
                    cellNext[side][node] = cellNext[side][id];
                    break;
                }
            }
        } else {
            heads[cr][cc] = cellNext[side][id];
        }
        cellNext[side][id] = -1;
    }

    private void beginSearch(byte x, byte y, int range, int searchType) {
        setSearchArea(x, y, range);
        this.aiRight = searchType;
        findTarget(x, y, 1, range, 0);
    }

    /**
     * Converts the range into grid cells. For example, x 40 with r 20 spans columns 20>>4=1 to
     * 60>>4=3. bestDist 127 means nothing has been found yet.
     */
    final void setSearchArea(byte x, byte y, int r) {
        this.bestDist = 127;
        this.loX = clamp((x - r) >> 4, 0, 7);
        this.hiX = clamp((x + r) >> 4, 0, 7);
        this.loY = clamp((y - r) >> 4, 0, 7);
        this.hiY = clamp((y + r) >> 4, 0, 7);
    }

    /**
     * Walks cells loX..hiX by loY..hiY of group aiRight and counts only entries visible in layer 1
     * of the chosen side. With flag 1 it refreshes idle units in range. With flag above 1 it sums
     * their 1616 values and returns true once the sum reaches flag. With flag 0 or below it keeps
     * the best target by priority, then by rotated distance. It returns true for flag 1 or below
     * only if a candidate set bestDist.
     */
    final boolean findTarget(byte startX, byte startY, int flag, int maxRange, int search) {
        byte prio;
        int marker;
        int xArray = this.aiRight < 2 ? 0 : 5252;
        int yArray = this.aiRight < 2 ? 101 : 5353;
        int hArray = this.aiRight < 2 ? 1616 : 5454;
        byte bestPrio = -1;
        if (flag != 1) {
            this.bestIndex = 0;
        }
        this.cellCol = this.loX;
        while (cellCol <= this.hiX) {
            this.minRow = this.loY;
            while (minRow <= this.hiY) {
                this.cursorIndex = cellHead[this.aiRight][minRow][cellCol];
                while (cursorIndex >= 0) {
                    this.index = cursorIndex + lookupTable[offsets[10] + aiRight];
                    if (this.aiRight >= 2) {
                        byte kind = state[5656 + index];
                        // For groups 2 and 3, the start point is clamped into the entry's
                        // footprint, so distance is measured to the nearest point of that
                        // rectangle.
                        this.px = clamp(startX, state[6363 + index], state[6363 + index] + board.spriteCommands[18][kind] - 1);
                    } else {
                        this.px = state[xArray + index];
                    }
                    if (this.aiRight >= 2) {
                        byte kind = state[5656 + index];
                        this.pxK = clamp(startY, state[6464 + index], state[6464 + index] + board.spriteCommands[19][kind] - 1);
                    } else {
                        this.pxK = state[yArray + index];
                    }
                    if (flag == 1) {
                        marker = aiRight & 1;
                    } else {
                        marker = (aiRight & 1) ^ 1;
                    }
                    int visible = (board.paletteCache[marker][1][px >> 5][pxK] >> (px & 31)) & 1;
                    if (visible != 0) {
                        this.dx = px - startX;
                        this.dy = pxK - startY;
                        // The 31x31 table covers offsets of -15 to 15; a larger offset falls back
                        // to row or column 0. The top five bits give the distance, and the low
                        // three give the direction tested below.
                        this.dist = (lookupTable[offsets[4] + (((dy >= -15 && dy <= 15) ? dy + 15 : 0) * 31) + ((dx < -15 || dx > 15) ? 0 : dx + 15)] & 255) >> 3;
                        if (flag > 0) {
                            if (flag == 1) {
                                if (this.dist <= maxRange && state[1515 + index] <= 0 && state[1919 + index] == 0 && (state[2929 + index] & 96) == 0) {
                                    // flag 1 never resets bestIndex, bestX or bestY, so
                                    // refreshCell uses the values held when this search began. It
                                    // is passed false because true would start a nested search
                                    // that overwrites cellCol, minRow, cursorIndex and index
                                    // partway through the walk.
                                    refreshCell(index, 0, false);
                                }
                            } else if (this.dist <= maxRange) {
                                this.bestIndex += state[1616 + index];
                                if (bestIndex >= flag) {
                                    return true;
                                }
                            }
                        } else if ((state[hArray + index] + 1 & 255) > 1 && this.dist <= maxRange && (flag < 0 || directionIndex == 0 || state[baseIndex + 1414] == 0 || isWithinRange(lookupTable[offsets[4] + ((dy + 15) * 31) + dx + 15] & 7, directionIndex))) {
                            // Rotates the distance so 2 ranks best and 0 and 1 rank worst. With
                            // maxRange 5, distances 2, 3, 4, 5, 0 and 1 become 0 to 5 in that
                            // order.
                            this.dist = (this.dist + maxRange) - 1;
                            this.dist %= maxRange + 1;
                            if (this.aiRight < 2) {
                                prio = lookupTable[offsets[53] + state[2323 + index]];
                            } else {
                                prio = lookupTable[offsets[71] + state[5656 + index]] >= 0 ? (byte) 1 : (byte) 0;
                            }
                            if (prio > bestPrio || (this.dist < this.bestDist && prio == bestPrio)) {
                                this.bestDist = this.dist;
                                bestPrio = prio;
                                if (this.aiRight < 2 || search <= 1) {
                                    this.bestX = px;
                                } else {
                                    this.bestX = state[xArray + index];
                                }
                                if (this.aiRight < 2 || search <= 1) {
                                    this.bestY = pxK;
                                } else {
                                    this.bestY = state[index + yArray];
                                }
                                // aiRight & 254 is 2 for groups 2 and 3, so their entries come
                                // back negated, matching the negative ids insertCell and
                                // removeCell take.
                                this.bestIndex = index * (1 - (this.aiRight & 254));
                            }
                        }
                    }
                    cursorIndex = cellNext[this.aiRight][cursorIndex];
                }
                this.minRow++;
            }
            this.cellCol++;
        }
        if (flag <= 1 && bestDist < 127) {
            return true;
        }
        return false;
    }

    /**
     * For each side, rebuilds layer 1 of paletteCache (four 32-column words per row, 128 rows) and
     * ORs it into layer 0, which only ever gains bits here.
     */
    final void computeVisibility() {
        // The loop uses the side field because markBits reads it to choose which side to write.
        this.side = 0;
        while (side < 2) {
            for (int f = 0; f < 4; f++) {
                for (int col = 0; col < 128; col++) {
                    // While teamBases[side] is at least turnTicks and roster entry 16 is set, the
                    // layer is all ones and no marking is done.
                    board.paletteCache[side][1][f][col] = GameState.teamBases[side] >= board.turnTicks && GameState.teamRoster[side][16] != 0 ? -1 : 0;
                }
            }
            if (GameState.teamBases[side] < board.turnTicks || GameState.teamRoster[side][16] == 0) {
                for (int i = (side * 50) + 1; i <= (side + 1) * 50; i++) {
                    if (state[i + 1616] != 0) {
                        markSpan(state[i + 0], state[i + 101], costTable[1][state[i + 2323]]);
                    }
                }
                for (int i2 = (side ^ 1) * 50; i2 <= ((side ^ 1) + 1) * 50; i2++) {
                    if (state[i2 + 1616] != 0 && (state[i2 + 2828] & 7) != 0) {
                        markSpan(state[i2 + 0], state[i2 + 101], 0);
                    }
                }
                for (int i3 = (side * 50) + 1; i3 <= (side + 1) * 50; i3++) {
                    if (state[i3 + 5454] != 0) {
                        if ((state[i3 + 6060] & 1) == 0) {
                            markSpan(state[i3 + 5252], state[i3 + 5353], costTable2[state[i3 + 5656]]);
                        } else {
                            markColumn(state[i3 + 6363], state[i3 + 6464], board.spriteCommands[18][state[i3 + 5656]], board.spriteCommands[19][state[i3 + 5656]]);
                        }
                    }
                }
                for (int i4 = (side ^ 1) * 50; i4 <= ((side ^ 1) + 1) * 50; i4++) {
                    if (state[i4 + 5454] != 0 && state[i4 + 5757] != 0) {
                        markColumn(state[i4 + 6363], state[i4 + 6464], board.spriteCommands[18][state[i4 + 5656]], board.spriteCommands[19][state[i4 + 5656]]);
                    }
                }
            }
            for (int f2 = 0; f2 < 4; f2++) {
                for (int col2 = 0; col2 < 128; col2++) {
                    board.paletteCache[side][0][f2][col2] |= board.paletteCache[side][1][f2][col2];
                }
            }
            side++;
        }
    }

    /**
     * Marks rows y-radius to y+radius, skipping rows above 0 and stopping at the first row at or
     * past height. Each row's width comes from two table entries, is capped at 2*radius+1 and is
     * centred on x.
     */
    private void markSpan(int x, int y, int radius) {
        this.step = 0;
        while (step <= radius << 1) {
            if (y - radius + step >= 0) {
                if (y - radius + step >= height) {
                    return;
                }
                this.delta = Math.min(lookupTable[offsets[6] + 15 - radius + step] - lookupTable[offsets[7] + radius], (radius << 1) + 1);
                markBits(x - (delta >> 1), y - radius + step, delta);
            }
            step++;
        }
    }

    /**
     * Marks count rows of the given width starting at row y, with the same row limits as markSpan.
     */
    private void markColumn(int x, int y, int width, int count) {
        this.step = 0;
        while (step < count) {
            if (y + step >= 0) {
                if (y + step >= height) {
                    return;
                }
                markBits(x, y + step, width);
            }
            step++;
        }
    }

    // Sets `width` bits starting at column x in row y, split over four 32-bit words
    private void markBits(int x, int y, int width) {
        // Writes into layer lastRoll of this.side. A width of 32 wraps to 1 << 0, so m is 0 and
        // nothing is marked. For example, x 30 with width 5 gives word 0 the mask m << 30 (columns
        // 30-31) and word 1 the mask 31 >> 2 = 7 (columns 32-34). With a negative x, only the
        // columns at 0 or above are kept.
        int m = (1 << width) - 1;
        this.pxW = 0;
        while (pxW < 4) {
            this.mask = 0;
            if (x >= pxW << 5) {
                if (x < (pxW + 1) << 5) {
                    this.mask = m << (x - (pxW << 5));
                }
            } else if (x + width >= pxW << 5) {
                this.mask = m >> ((pxW << 5) - x);
            }
            if (mask != 0) {
                board.paletteCache[side][lastRoll][pxW][y] |= mask;
            }
            pxW++;
        }
    }

    final short getTable(int col, int row) {
        return offsetTab[col][row];
    }

    final short getPrime(int i) {
        return chunkTab[i];
    }

    public static final int getSeed() {
        return GameUtil.randomInRange(21693, 35335);
    }

    /**
     * Writes under the property name from headerKeyA and returns the seed. When the decoded
     * setting matches that property, three puts go to the same key and each replaces the one
     * before. A match only against headerKeyC's property stores the negated seed. If an exception
     * occurs while encKey is still null, the negated seed is stored and returned. Any later
     * exception ends the checks at that point and returns the positive seed.
     */
    static int verifyLicense(MIDlet midlet, Hashtable hashtable, String keyPrefix, int mode) {
        int seed = getSeed();
        String encKey = null;
        try {
            String version = new String(headerKeyA);
            String expected = midlet.getAppProperty(version);
            encKey = (String) GameUtil.settings.get(keyPrefix);
            String decoded = new String(GameUtil.hexToBytes(encKey, mode, false));
            if (expected.equals(decoded)) {
                hashtable.put(version, seed + "");
                String pro = new String(headerKeyF);
                expected = midlet.getAppProperty(pro);
                if (expected.equals("1.1")) {
                    hashtable.put(version, "1.1");
                } else {
                    hashtable.put(version, "1.0");
                }
                pro = new String(headerKeyI);
                expected = midlet.getAppProperty(pro);
                if (expected.equals("1.0")) {
                    hashtable.put(version, "1.0");
                } else {
                    hashtable.put(version, "2.0");
                }
            } else {
                String altKey = new String(headerKeyC);
                expected = midlet.getAppProperty(altKey);
                if (expected.equals(decoded)) {
                    hashtable.put(version, (-seed) + "");
                }
            }
        } catch (Exception e) {
            if (encKey == null) {
                int negated = -seed;
                hashtable.put(new String(headerKeyA), negated + "");
                return negated;
            }
        }
        return seed;
    }
}
