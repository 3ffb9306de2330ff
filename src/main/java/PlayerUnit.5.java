import java.util.Random;

/**
 * Unit state arrays together with the per-unit movement, routing, targeting and projectile logic.
 */
public final class PlayerUnit {
    byte width;
    byte height;
    byte mapLayers;
    private byte mode;
    private byte[] cellX = new byte[400];
    private byte[] cellY = new byte[400];
    byte[] offsetX = new byte[400];
    byte[] offsetY = new byte[400];
    private byte[] flags = new byte[400];
    private byte[] entryFlags = new byte[400];
    private byte[] maskC = new byte[400];
    private byte[] maskD = new byte[400];
    private byte[] maskE = new byte[400];
    byte[] cachedCells = new byte[400];
    byte[] cachedRows = new byte[400];
    byte[] planeC = new byte[400];
    byte[] cachedFlags = new byte[400];
    byte[] gridState = new byte[400];
    byte[][][] blockBuf = new byte[2][4][400];
    private int headIndex;
    private int entryCount;
    byte[] lineBuffer = new byte[60];
    byte[] routeCost = new byte[60];
    byte[] freeSlots = new byte[60];
    byte[] pairBuffer = new byte[2];
    byte[] weightTable = new byte[14];
    private int difficulty;
    private int side;
    private int baseIndex;
    Random random;
    /**
     * The values ascend, so each adjacent pair bounds one effect range.
     */
    private byte[] quantTab = {11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59};
    private byte phase;
    private int branchIndex;
    private int currentSlot;
    private int lastResult;
    private int branch;
    private int deltaY;
    private int counter;
    private ArtOfWarCanvas canvas;
    BattleView cacheRef;
    private byte[] lookupTable;
    private short[] offsets;
    private short[] rangeBounds;
    private short[] curveOffsets;
    private short[][] cellGrid;
    private byte[][] unitTables;
    private byte[] state;
    private short[][] playerStats;
    private byte[][] costTable;
    private byte[][] delayTable;

    private void chooseRouteStep() {
        int value;
        byte pick = this.state[this.baseIndex + 6767];
        if (this.state[this.baseIndex + 6868] >= 0) {
            value = this.state[this.baseIndex + 6767];
            // A source's slots form one contiguous run in freeSlots, starting at 6767 and marked
            // with the source's baseIndex. The search moves to the entry after the current item
            // and wraps to the run start.
            while (value < 60 && this.freeSlots[value] == this.baseIndex) {
                if (this.lineBuffer[value] == this.state[this.baseIndex + 6868]) {
                    pick = (byte) value;
                    break;
                }
                value++;
            }
            if (value < 60 && this.freeSlots[value] == this.baseIndex) {
                pick = (byte) (pick + 1);
                if (pick >= 60 || this.freeSlots[pick] != this.baseIndex) {
                    pick = this.state[this.baseIndex + 6767];
                }
            }
        }
        // An exhausted pick scans forward through the run, wrapping to its start. The result is -1
        // if no entry with a positive count is found before returning to the pick.
        if (this.routeCost[pick] == 0) {
            value = pick + 1;
            while (true) {
                if (value == pick) {
                    break;
                } else if (value < 60 && this.freeSlots[value] == this.baseIndex) {
                    if (this.routeCost[value] > 0) {
                        break;
                    } else {
                        value++;
                    }
                } else {
                    value = this.state[this.baseIndex + 6767];
                    if (this.routeCost[value] > 0) {
                        break;
                    }
                }
            }
            if (value == pick) {
                value = -1;
            }
            pick = (byte) value;
        }
        // With nothing left, every slot of the run is released to 0 and both the run start and the
        // current item are reset to -1.
        if (pick == (byte) -1) {
            this.branchIndex = this.state[this.baseIndex + 6767];
            while (this.branchIndex < 60 && this.freeSlots[this.branchIndex] == this.baseIndex) {
                this.freeSlots[this.branchIndex] = (byte) 0;
                this.branchIndex++;
            }
            this.state[this.baseIndex + 6868] = (byte) -1;
            this.state[this.baseIndex + 6767] = (byte) -1;
            return;
        }
        this.state[this.baseIndex + 6868] = this.lineBuffer[pick];
        byte group = this.lookupTable[this.offsets[106] + this.state[this.baseIndex + 5656]];
        byte kind = this.lookupTable[this.offsets[107 + (group << 1)]
                + this.lookupTable[this.offsets[(group << 1) + 108] + GameState.codeBuffer[group]] + this.state[this.baseIndex + 6868]];
        // For example, pairBuffer 12 with a bound of 50 gives a cost of 60.
        value = (this.pairBuffer[this.side]
                * this.rangeBounds[this.curveOffsets[5] + this.weightTable[kind]]) / 10;
        // Nothing is spent or counted when stat 0 is at 50 or more or when stat 4 cannot cover the
        // cost. Only the current item is cleared.
        if (this.playerStats[this.side][0] >= 50 || this.playerStats[this.side][4] < value) {
            this.state[this.baseIndex + 6868] = (byte) -1;
        } else {
            short[] stats = this.playerStats[this.side];
            stats[4] = (short) (stats[4] - value);
            ((CommandHandler) this.cacheRef).resources -= value << 1;
            if ((((CommandHandler) this.cacheRef).flags3 & 2) != 0 && ((CommandHandler) this.cacheRef).index == -1
                    && ((CommandHandler) this.cacheRef).resources != CommandHandler.computeScore()) {
                ((CommandHandler) this.cacheRef).initSlot(3);
            }
            byte[] costs = this.routeCost;
            costs[pick] = (byte) (costs[pick] - 1);
            if (((CommandHandler) this.cacheRef).targetCode == 136
                    && (-((CommandHandler) this.cacheRef).targetSide) == this.baseIndex) {
                byte[] icons = GameState.iconBuffer;
                byte icon = this.lineBuffer[pick];
                // The icon count is floored at 0.
                icons[icon] = (byte) Math.max(GameState.iconBuffer[icon] - 1, 0);
            }
        }
        this.state[this.baseIndex + 6565] = (byte) 0;
    }

    final void clearUnitState(int i) {
        this.state[i + 2323] = this.lookupTable[this.offsets[63] + this.state[i + 2323]];
        // 159 clears bits 5 and 6.
        this.state[i + 2929] = (byte) (this.state[i + 2929] & 159);
        this.state[i + 1414] = (byte) 0;
        // The two masks share only bit 14, so this block runs only when the remapped kind is 14.
        if (((1 << this.state[i + 2323]) & 16447) != 0 && ((1 << this.state[i + 2323]) & 114688) != 0) {
            this.state[i + 505] = this.state[i + 808] = this.state[i + 404];
            this.state[i + 707] = (byte) 0;
            this.state[i + 404] = (byte) 0;
        }
    }

    private void stepUnitMovement() {
        CommandHandler handler;
        int dir = this.state[this.baseIndex + 404] & 1;
        byte b = this.costTable[0][this.state[this.baseIndex + 2323]];
        this.state[this.baseIndex + 1212] = (byte) ((this.state[this.baseIndex + 1212] + 1) % this.lookupTable[this.offsets[dir + 23] + b]);
        this.state[this.baseIndex + 202] = this.lookupTable[this.offsets[17 + dir]
                + this.lookupTable[this.offsets[(dir << 1) + 20] + b]
                + (this.lookupTable[this.offsets[dir + 23] + b] + this.state[this.baseIndex + 1212]
                * this.lookupTable[this.offsets[1] + this.state[this.baseIndex + 404]])
                % this.lookupTable[this.offsets[dir + 23] + b]];
        this.state[this.baseIndex + 303] = this.lookupTable[this.offsets[(dir << 1) + 19]
                + this.lookupTable[this.offsets[(dir << 1) + 20] + b]
                + (this.lookupTable[this.offsets[dir + 23] + b] + this.state[this.baseIndex + 1212]
                * this.lookupTable[this.offsets[1] + 8 + this.state[this.baseIndex + 404]])
                % this.lookupTable[this.offsets[dir + 23] + b]];
        if (this.state[this.baseIndex + 1212] == ((this.lookupTable[this.offsets[dir + 23] + b] + 1) / 2)) {
            if ((this.lookupTable[this.offsets[dir + 23] + b] & 1) == 0) {
                if (this.lookupTable[this.offsets[1] + this.state[this.baseIndex + 404]] < 0) {
                    // For an even frame count, a negative step adds one cell's width to the
                    // sub-offset (30 in X, 20 in Y). The coordinate below drops by one, so the
                    // absolute position cell*30+offset stays the same.
                    this.state[this.baseIndex + 202] = (byte) (this.state[this.baseIndex + 202] + 30);
                }
                if (this.lookupTable[this.offsets[1] + 8 + this.state[this.baseIndex + 404]] < 0) {
                    this.state[this.baseIndex + 303] = (byte) (this.state[this.baseIndex + 303] + 20);
                }
            }
            // True when the step stays inside the same 16x16 block of the map.
            boolean sameBlock = this.state[this.baseIndex + 0] >> 4 == (this.state[this.baseIndex + 0]
                    + this.lookupTable[this.offsets[1] + this.state[this.baseIndex + 404]]) >> 4
                    && this.state[this.baseIndex + 101] >> 4 == (this.state[this.baseIndex + 101]
                    + this.lookupTable[this.offsets[1] + 8 + this.state[this.baseIndex + 404]]) >> 4;
            // The vacated cell gets back what lay under the unit, or 127 when flag 8 of 2828 is
            // set.
            this.cellGrid[this.state[this.baseIndex + 101]][this.state[this.baseIndex + 0]] = (this.state[this.baseIndex
                    + 2828] & 8) == 0 ? this.state[this.baseIndex + 4949] : Byte.MAX_VALUE;
            this.state[this.baseIndex + 4949] = this.state[this.baseIndex + 5050];
            // The block index is updated only when the 16x16 block changes. Removal has to use the
            // old coordinates and insertion the new ones, which is why they bracket the coordinate
            // update.
            if (!sameBlock) {
                removeCell(this.baseIndex);
            }
            byte[] units = this.state;
            int at = this.baseIndex;
            units[at + 0] = (byte) (units[at + 0] + this.lookupTable[this.offsets[1] + this.state[this.baseIndex + 404]]);
            byte[] unitsY = this.state;
            int atY = this.baseIndex;
            unitsY[atY + 101] = (byte) (unitsY[atY + 101] + this.lookupTable[this.offsets[1] + 8 + this.state[this.baseIndex + 404]]);
            if (!sameBlock) {
                insertCell(this.baseIndex);
            }
            short s = this.cellGrid[this.state[this.baseIndex + 101]][this.state[this.baseIndex + 0]];
            // s falls in the other side's unit range: 51..100 when side is 0, 1..50 when side is
            // 1.
            if (s > (this.side ^ 1) * 50 && s <= ((this.side ^ 1) + 1) * 50
                    && (16447 & (1 << this.state[s + 2323])) != 0
                    && (this.state[s + 2828] & 8) != 0) {
                this.state[s + 2828] = (byte) (this.state[s + 2828] & 247);
                alertUnit((byte) s, (int) this.state[s + 1616], 4);
            } else if (!(s == 127 || ((CommandHandler) this.cacheRef).frame2 != 0)) {
                ((CommandHandler) this.cacheRef).frame2 = this.baseIndex;
                handler = (CommandHandler) this.cacheRef;
                handler.targetX = this.state[this.baseIndex + 0];
                handler = (CommandHandler) this.cacheRef;
                handler.height = this.state[this.baseIndex + 101];
            }
            this.cellGrid[this.state[this.baseIndex + 101]][this.state[this.baseIndex + 0]] = (byte) this.baseIndex;
            // 231 clears bits 3 and 4.
            this.state[this.baseIndex + 2828] = (byte) (this.state[this.baseIndex + 2828] & 231);
        }
        // Only side 0 triggers this, and only on step 0. Cell values 121..123 map to difficulty
        // 0..2. Value 123 counts only for kinds outside mask 16447.
        if (this.side == 0 && this.state[this.baseIndex + 1212] == 0
                && this.state[this.baseIndex + 4949] >= 121
                && this.state[this.baseIndex + 4949] <= 123 && (this.state[this.baseIndex + 4949] != 123
                || (16447 & (1 << this.state[this.baseIndex + 2323])) == 0)) {
            this.difficulty = this.state[this.baseIndex + 4949] - 121;
        }
    }

    private void updateTargetPosition() {
        int gx = this.state[this.baseIndex + 3535] - this.state[this.baseIndex + 0];
        int gy = this.state[this.baseIndex + 3636] - this.state[this.baseIndex + 101];
        // The goal must lie within ±15 cells so that it can be looked up in the 31x31 table; the
        // &255 reads the entry as unsigned. A goal outside the window, or with an entry above 47,
        // is routed to. Otherwise the goal is cleared.
        if (gx > 15 || gy > 15 || gx < -15 || gy < -15
                || ((this.lookupTable[this.offsets[4] + (((gy + 15) * 31) + (gx + 15))]) & 255) >> 3 > 5) {
            if (this.state[this.baseIndex + 1717] != this.state[this.baseIndex + 3535]
                    || this.state[this.baseIndex + 1818] != this.state[this.baseIndex + 3636]) {
                // Route targets are clamped onto the map even when the goal lies off it.
                this.state[this.baseIndex + 1717] = (byte) clamp(this.state[this.baseIndex + 3535], 0, this.width - 1);
                this.state[this.baseIndex + 1818] = (byte) clamp(this.state[this.baseIndex + 3636], 0, this.height - 1);
                this.state[this.baseIndex + 707] = this.state[this.baseIndex + 404];
                this.state[this.baseIndex + 1111] = (byte) 0;
            }
        } else {
            this.state[this.baseIndex + 3535] = (byte) -1;
        }
    }

    private void updateUnitDirection(int i) {
        if (this.lookupTable[this.offsets[42] + (this.state[this.baseIndex + 2323] * 3) + i] <= 0) {
            this.state[this.baseIndex + 404 + (i * 101)] = this.state[this.baseIndex + 707 + (i * 101)];
        } else if ((this.canvas.turnTicks + this.baseIndex)
                % this.lookupTable[this.offsets[42] + (this.state[this.baseIndex + 2323] * 3) + i] == 0) {
            // The difference lies in -7..7, so +7 gives a table index of 0..14. The &7 wraps the
            // result to one of eight directions.
            this.state[this.baseIndex + 404 + (i * 101)] = (byte) ((this.state[this.baseIndex + 404 + (i * 101)]
                    + this.lookupTable[this.offsets[43] + 7
                    + (this.state[this.baseIndex + 707 + (i * 101)] - this.state[this.baseIndex + 404 + (i * 101)])]) & 7);
        }
        // For layer i>0, kinds in mask 16447 below 14 with 1414 at zero also make layer 0 face the
        // same way.
        if (i > 0 && (16447 & (1 << this.state[this.baseIndex + 2323])) != 0 && this.state[this.baseIndex + 1414] == 0
                && this.state[this.baseIndex + 2323] < 14) {
            this.state[this.baseIndex + 707] = this.state[this.baseIndex + 404] = this.state[this.baseIndex + 404 + (i * 101)];
        }
    }

    private void resetUnitFlags(boolean flag) {
        this.state[this.baseIndex + 2222] = (byte) 0;
        this.state[this.baseIndex + 2121] = (byte) 0;
        this.state[this.baseIndex + 2020] = (byte) 0;
        this.state[this.baseIndex + 1111] = (byte) 0;
        this.state[this.baseIndex + 1414] = (byte) 0;
        // 248 clears bits 0..2, and 64 sets bit 6.
        this.state[this.baseIndex + 2828] = (byte) (this.state[this.baseIndex + 2828] & 248);
        this.state[this.baseIndex + 2929] = (byte) (this.state[this.baseIndex + 2929] | 64);
        if ((16447 & (1 << this.state[this.baseIndex + 2323])) == 0) {
            this.state[this.baseIndex + 707] = (byte) 0;
        }
    }

    private void addUnit(int x, int y, int subX, int subY, int target, int source, int type, byte targetTag,
            int extra, int spare) {
        // For targets up to 100, the tag given by the caller must match the one stored for the
        // target or nothing is queued. Positive targets read slot target+3030; zero and negative
        // ones read 5858-target.
        if (target <= 100 && targetTag != (target > 0 ? this.state[target + 3030] : this.state[5858 - target])) {
            return;
        }
        // New entries go just past the newest live one. The ring holds 400 entries, the size of
        // every per-slot array.
        int slot = (this.headIndex + this.entryCount) % 400;
        int dx = (target > 0
                ? (target > 100 ? this.state[source + 1717] : this.state[target + 0]) : this.state[5252 - target]) - x;
        int dy = (target > 0
                ? (target > 100 ? this.state[source + 1818] : this.state[target + 101]) : this.state[5353 - target]) - y;
        // For sources whose kind has bit 16 set, a target one cell away is treated as two cells
        // away. A zero offset becomes dx=2, so the trip never has zero length.
        if (((1 << this.state[source + 2323]) & 65536) != 0) {
            if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1) {
                dx <<= 1;
                dy <<= 1;
            }
            if (dx == 0 && dy == 0) {
                dx = 2;
            }
        }
        // The distance table is indexed by |dy|*21+|dx|, so both offsets must stay within 0..20.
        // The result, divided by the per-type rate, is the flight time in ticks.
        this.planeC[slot] = (byte) (this.lookupTable[this.offsets[5] + (Math.abs(dy) * 21) + Math.abs(dx)]
                / this.lookupTable[this.offsets[49] + type]);
        int moveX = (dx * 30) + (target > 0
                ? (target > 100 ? 0 : (int) this.state[target + 202])
                : this.lookupTable[this.offsets[75] + (this.state[5656 - target] << 2)]
                + (x * 7 + y * 5 + source * 10)
                % this.lookupTable[this.offsets[75] + (this.state[5656 - target] << 2) + 2])
                - subX;
        int moveY = (dy * 20) + (target > 0
                ? (target > 100 ? 0 : (int) this.state[target + 303])
                : this.lookupTable[this.offsets[75] + (this.state[5656 - target] << 2) + 1]
                + (x * 10 + y * 7 + source * 5)
                % this.lookupTable[this.offsets[75] + (this.state[5656 - target] << 2) + 3])
                - subY;
        // Pick the direction sector whose slope bound is not below the travel slope.
        byte shape = this.lookupTable[this.offsets[62] + this.lookupTable[this.offsets[59] + type]];
        // A vertical move has no defined slope, so moveY*10000 serves as a value beyond any bound.
        int slope = moveX != 0 ? moveY * 1000 / moveX : moveY * 10000;
        int sector = 0;
        int sectors = 16 >> shape;
        if (moveX >= 0) {
            for (; sector < sectors && slope > this.rangeBounds[this.curveOffsets[shape + 0] + sector]; sector++) {
            }
        } else {
            for (sector = sectors; sector < sectors << 1
                    && slope > this.rangeBounds[this.curveOffsets[shape + 0] + sector - sectors]; sector++) {
            }
        }
        // When the scan runs off the end it reaches 2*sectors, and the mask wraps that to sector
        // 0. For example, with shape 1 there are 8 sectors and the mask is 15.
        this.cachedCells[slot] = (byte) (sector & (sectors << 1) - 1);
        // This is the velocity per tick in sub-units (30 per cell in X, 20 in Y), spread over
        // planeC+1 ticks. For example, moveX 60 with planeC 5 gives 10 per tick.
        this.maskD[slot] = (byte) (moveX / (this.planeC[slot] + 1));
        this.maskE[slot] = (byte) (moveY / (this.planeC[slot] + 1));
        // Type 10 uses an even divisor clamped to 2..6 and a step clamped to ±15/±10. Its lifetime
        // comes from the sprite tables instead of the distance table.
        if (type == 10) {
            this.maskD[slot] = (byte) clamp(moveX / clamp((this.planeC[slot] + 1) & 254, 2, 6), -15, 15);
            this.maskE[slot] = (byte) clamp(moveY / clamp((this.planeC[slot] + 1) & 254, 2, 6), -10, 10);
            this.planeC[slot] = (byte) ((this.canvas.spriteTables[6][59] - this.canvas.spriteTables[5][59]) + 1);
        }
        this.entryFlags[slot] = (byte) target;
        this.maskC[slot] = targetTag;
        this.flags[slot] = (byte) source;
        if (this.lookupTable[this.offsets[50] + type] != 0) {
            // r is in 0..2s-1, so the velocity gains a random offset in -s..s-1. The &65535 keeps
            // the % operand non-negative.
            this.maskD[slot] -= this.lookupTable[this.offsets[50] + type]
                    - (nextRandom(20) & 65535) % (this.lookupTable[this.offsets[50] + type] << 1);
            this.maskE[slot] -= this.lookupTable[this.offsets[50] + type]
                    - (nextRandom(21) & 65535) % (this.lookupTable[this.offsets[50] + type] << 1);
        }
        this.cellX[slot] = (byte) x;
        this.cellY[slot] = (byte) y;
        this.offsetX[slot] = (byte) subX;
        this.offsetY[slot] = (byte) subY;
        this.gridState[slot] = (byte) type;
        this.cachedFlags[slot] = (byte) extra;
        this.cachedRows[slot] = (byte) 0;
        // Clears the four-step trail history that updateUnits shifts each tick for this shape.
        if (this.lookupTable[this.offsets[59] + type] == 2) {
            for (int row = 0; row < 4; row++) {
                this.blockBuf[0][row][slot] = this.blockBuf[1][row][slot] = (byte) 0;
            }
        }
        this.entryCount++;
        // When the ring is full the newest entry takes the oldest slot and the head moves past it,
        // so the oldest projectile is dropped even if it is still in flight.
        if (this.entryCount > 400) {
            this.entryCount = 400;
            this.headIndex = (this.headIndex + 1) % 400;
        }
    }

    private void updateUnits(boolean md) {
        boolean gluState = true;
        this.lastResult = 0;
        this.branchIndex = 0;
        // lastResult counts only the unbroken run of finished entries at the head, because
        // gluState turns false at the first entry still in flight. Finished entries behind it stay
        // in place with entryFlags 0 and are skipped until the head reaches them.
        while (this.branchIndex < this.entryCount) {
            this.currentSlot = (this.headIndex + this.branchIndex) % 400;
            if (this.entryFlags[this.currentSlot] == 0) {
                if (gluState) {
                    this.lastResult++;
                }
            } else {
                ArtOfWarCanvas.maxMusicTracks = 3;
                this.cachedRows[this.currentSlot]++;
                // Type 10 moves only during its first 6 ticks and then stays where it is until it
                // expires.
                if (this.gridState[this.currentSlot] != 10 || this.cachedRows[this.currentSlot] <= 6) {
                    this.offsetX[this.currentSlot] += this.maskD[this.currentSlot];
                    this.offsetY[this.currentSlot] += this.maskE[this.currentSlot];
                    if (this.lookupTable[this.offsets[59] + this.gridState[this.currentSlot]] == 2) {
                        for (int step = 3; step > 0; step--) {
                            this.blockBuf[0][step][this.currentSlot] = this.blockBuf[0][step - 1][this.currentSlot];
                            this.blockBuf[1][step][this.currentSlot] = this.blockBuf[1][step - 1][this.currentSlot];
                        }
                        this.blockBuf[0][0][this.currentSlot] = (byte) (-this.maskD[this.currentSlot]);
                        this.blockBuf[1][0][this.currentSlot] = (byte) (-this.maskE[this.currentSlot]);
                    }
                    if (this.lookupTable[this.offsets[50] + this.gridState[this.currentSlot]] != 0) {
                        this.offsetX[this.currentSlot] += nextRandom(50) & 1;
                        this.offsetY[this.currentSlot] += nextRandom(51) & 1;
                    }
                    // Adding 3000 keeps the numerator positive, so the division floors instead of
                    // truncating toward zero, and the +15 rounds to the nearest cell. For example,
                    // offsetX 20 gives 3035/30 = 101, so the step is 1 and offsetX becomes -10. An
                    // offsetX of -16 gives 2999/30 = 99, so the step is -1 and offsetX becomes 14.
                    // Y works the same way with 20 sub-units per cell.
                    this.branch = (this.offsetX[this.currentSlot] + 3000 + 15) / 30 - 100;
                    this.deltaY = (this.offsetY[this.currentSlot] + 2000 + 10) / 20 - 100;
                    this.cellX[this.currentSlot] += this.branch;
                    this.cellY[this.currentSlot] += this.deltaY;
                    this.offsetX[this.currentSlot] -= this.branch * 30;
                    this.offsetY[this.currentSlot] -= this.deltaY * 20;
                }
                if (this.cellX[this.currentSlot] >= 0 && this.cellY[this.currentSlot] >= 0
                        && this.cellX[this.currentSlot] < this.width && this.cellY[this.currentSlot] < this.height) {
                    // While moving, type 10 affects its cell on even ticks unless the cell holds
                    // unit 1..50.
                    if (this.gridState[this.currentSlot] == 10 && this.cachedRows[this.currentSlot] <= 6
                            && (this.cachedRows[this.currentSlot] & 1) == 0
                            && (this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] <= 0
                            || this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] > 100
                            || (this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] - 1) / 50 != 0)) {
                        if (this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] > 0
                                && this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] <= 100
                                && ((1 << this.state[this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] + 2323]) & 16447) != 0) {
                            applyModifiers(this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]],
                                    this.flags[this.currentSlot], this.gridState[this.currentSlot],
                                    this.state[1616 + this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]]],
                                    this.cellX[this.currentSlot], this.cellY[this.currentSlot]);
                        } else if ((this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] > 0
                                && this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] <= 100)
                                || ((-this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]]) > 0
                                && (-this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]]) <= 100)
                                || (this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] >= 1001
                                && this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] <= 1200)) {
                            // Damage is the smaller of base*(10-delay)/10 and base-delay, and at
                            // least 1. For example, base 20 and delay 3 give min(14,17) = 14; base
                            // 5 and delay 3 give min(3,2) = 2.
                            int delay = getTileDelay(
                                    this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]]);
                            applyModifiers(this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]],
                                    this.flags[this.currentSlot], this.gridState[this.currentSlot],
                                    Math.max(Math.min(
                                            (this.delayTable[0][this.gridState[this.currentSlot]] * (10 - delay)) / 10,
                                            this.delayTable[0][this.gridState[this.currentSlot]] - delay), 1),
                                    this.cellX[this.currentSlot], this.cellY[this.currentSlot]);
                        }
                    }
                    // An entry expires once it has lived more than planeC ticks.
                    if (this.cachedRows[this.currentSlot] > this.planeC[this.currentSlot]) {
                        if (gluState) {
                            this.lastResult++;
                        }
                        resolveUnitAction();
                    } else {
                        gluState = false;
                    }
                } else {
                    // An entry that leaves the map is dropped without resolving its action.
                    if (gluState) {
                        this.lastResult++;
                    }
                    this.entryFlags[this.currentSlot] = (byte) 0;
                }
            }
            this.branchIndex++;
        }
        // The head advances only past the leading finished run counted above.
        this.headIndex = (this.headIndex + this.lastResult) % 400;
        this.entryCount -= this.lastResult;
    }

    private void resolveUnitAction() {
        if (this.gridState[this.currentSlot] != 10) {
            int hitKind;
            // hitKind 1 applies to a non-area type aimed at unit 1..100 that is dead or outside
            // that unit's hit box. The half-sizes of the hit box come from table 67 per kind.
            if (!(this.lookupTable[this.offsets[58] + this.gridState[this.currentSlot]] != (byte) 0 || this.entryFlags[this.currentSlot] <= 0 || this.entryFlags[this.currentSlot] > 100 || (this.state[this.entryFlags[this.currentSlot] + 1616] > 0 && Math.abs(((this.state[this.entryFlags[this.currentSlot] + 0] - this.cellX[this.currentSlot])
            * 30) + this.state[this.entryFlags[this.currentSlot] + 202]
            - this.offsetX[this.currentSlot]) <= this.lookupTable[this.offsets[67] + (this.state[this.entryFlags[this.currentSlot]
            + 2323] << 1)] && Math.abs(((this.state[this.entryFlags[this.currentSlot]
            + 101]
            - this.cellY[this.currentSlot]) * 20) + this.state[this.entryFlags[this.currentSlot]
            + 303]
            - this.offsetY[this.currentSlot]) <= this.lookupTable[this.offsets[67] + (this.state[this.entryFlags[this.currentSlot]
            + 2323] << 1) + 1]))) {
                hitKind = 1;
            } else if (this.entryFlags[this.currentSlot] >= (byte) 0 && this.entryFlags[this.currentSlot] <= 100
                    && (this.entryFlags[this.currentSlot] <= (byte) 0 || (16447
                    & (1 << this.state[this.entryFlags[this.currentSlot] + 2323])) != 0)) {
                hitKind = 2;
            } else {
                hitKind = 0;
            }
            // The effect is drawn from [quantTab[z], quantTab[z+1]), so z must not exceed 14. For
            // example, z=0 gives 11..14.
            int effect = (this.quantTab[this.zigTab[(this.gridState[this.currentSlot] * 3) + hitKind]]
                    + ((nextRandom(60) & 65535)
                    % (this.quantTab[this.zigTab[(this.gridState[this.currentSlot] * 3) + hitKind] + 1]
                    - this.quantTab[this.zigTab[(this.gridState[this.currentSlot] * 3) + hitKind]])));
            if (this.lookupTable[this.offsets[58] + this.gridState[this.currentSlot]] == (byte) 0) {
                // Damage is applied only if the target's tag still equals the one stored at
                // launch. Targets above 100 skip this check.
                if (this.entryFlags[this.currentSlot] > 100 || this.maskC[this.currentSlot] == (this.entryFlags[this.currentSlot] > 0 ? this.state[this.entryFlags[this.currentSlot] + 3030] : this.state[5858 - this.entryFlags[this.currentSlot]])) {
                    // Effects 45..50 are drawn at the target unit; all others at the projectile.
                    if (effect < 45 || effect >= 51) {
                        decodeRun(this.cellX[this.currentSlot], this.cellY[this.currentSlot], this.offsetX[this.currentSlot], this.offsetY[this.currentSlot], effect);
                    } else {
                        decodeRun(this.state[this.entryFlags[this.currentSlot] + 0], this.state[this.entryFlags[this.currentSlot] + 101],
                                this.state[this.entryFlags[this.currentSlot] + 202], this.state[this.entryFlags[this.currentSlot] + 303], effect);
                    }
                    int delay = getTileDelay(this.entryFlags[this.currentSlot]);
                    applyModifiers((int) this.entryFlags[this.currentSlot], (int) this.flags[this.currentSlot], (int) this.gridState[this.currentSlot],
                            Math.max(Math.min((this.delayTable[0][this.gridState[this.currentSlot]] * (10 - delay)) / 10,
                                    this.delayTable[0][this.gridState[this.currentSlot]] - delay), 1),
                            (int) this.cellX[this.currentSlot], (int) this.cellY[this.currentSlot]);
                }
            } else {
                // Only cells holding 0..123 or 127 get this effect.
                if (this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] >= 0 && (this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] < 124 || this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] == 127)) {
                    decodePath(this.cellX[this.currentSlot], this.cellY[this.currentSlot], this.offsetX[this.currentSlot], this.offsetY[this.currentSlot]);
                }
                // An area hit covers the 3x3 cells around impact, clipped to the map.
                for (int row = Math.max(this.cellY[this.currentSlot] - 1, 0); row <= Math.min(this.cellY[this.currentSlot] + 1, this.height - 1); row++) {
                    for (int col = Math.max(this.cellX[this.currentSlot] - 1, 0); col <= Math.min(this.cellX[this.currentSlot] + 1, this.width - 1); col++) {
                        if ((this.cellGrid[row][col] > 0 && this.cellGrid[row][col] <= 100) || ((-this.cellGrid[row][col]) > 0 && (-this.cellGrid[row][col]) <= 100) || (this.cellGrid[row][col] >= 1001 && this.cellGrid[row][col] <= 1200)) {
                            int delay = getTileDelay(this.cellGrid[row][col]);
                            // The centre cell takes full damage (12/12) and neighbours take
                            // table58/12 of it, with a minimum of 1 after scaling.
                            applyModifiers(this.cellGrid[row][col], this.flags[this.currentSlot], this.gridState[this.currentSlot],
                                    Math.max(Math.min((this.delayTable[0][this.gridState[this.currentSlot]] * (10 - delay)) / 10,
                                            this.delayTable[0][this.gridState[this.currentSlot]] - delay)
                                            * ((col == this.cellX[this.currentSlot] && row == this.cellY[this.currentSlot]) ? (byte) 12 : this.lookupTable[this.offsets[58] + this.gridState[this.currentSlot]]) / 12, 1),
                                    col, row);
                        }
                    }
                }
                // Values 121..123 at the impact cell set the difficulty and are removed from the
                // map.
                if (this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] >= 121 && this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] <= 123) {
                    this.difficulty = this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] - 121;
                    removeItemAt(this.cellX[this.currentSlot], this.cellY[this.currentSlot]);
                    this.cellGrid[this.cellY[this.currentSlot]][this.cellX[this.currentSlot]] = (short) 0;
                }
                decodeRun(this.cellX[this.currentSlot], this.cellY[this.currentSlot], this.offsetX[this.currentSlot], this.offsetY[this.currentSlot], effect);
            }
        }
        // Clearing the target marks the slot finished so that updateUnits can move the head past
        // it.
        this.entryFlags[this.currentSlot] = (byte) 0;
    }

}
