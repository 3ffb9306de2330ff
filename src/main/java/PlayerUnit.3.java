public final class PlayerUnit {
    // grid dimensions (columns, rows)
    byte width;
    byte height;
    byte depth;
    short[] unitShorts = new short[400];
    // per-team regeneration interval, indexed by [team][unit class]
    private byte[][] counts = new byte[2][2];
    private byte[][][] teamTables = new byte[3][2][96];
    private byte modeByte;
    private byte phaseByte;
    private byte markerByte;
    byte[] tileBytes = new byte[400];
    byte[] tileFlags = new byte[400];
    byte[] tileMarks = new byte[400];
    // set while a team still has a roster bonus to apply
    boolean[] pendingBonus = new boolean[2];
    byte[] statBytes = new byte[14];
    byte[] dataBuffer;
    long niceVersion;
    long niceLeft;
    private int selectedTarget;
    private int side;
    private int baseIndex;
    private int slotIndex;
    private int rangeLimit;
    private int cost;
    // planned path per unit: [0] = x, [1] = y, then [unit][step]
    private byte[][][] cellPositions;
    int stepCount;
    private byte[][][] patternTable = new byte[5][8][8];
    private int workIndex;
    private int workStart;
    private int workEnd;
    private boolean[] stateFlags = new boolean[3];
    private int teamCursor;
    int targetTeam;
    private int directionIndex;
    private short[] baseOffsets = {1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};
    private ArtOfWarCanvas board;
    BattleView cacheRef;
    short[][] shortTable;
    private byte[] dataBytes;
    private short[] dataOffsets;
    private short[] extraValues;
    private short[] extraOffsets;
    // unit id (or marker value) per grid cell, indexed by [row][column]
    private short[][] cellGrid;
    private byte[][] cellFlags;
    // per-unit records: state[offset + unit index], one block of 101 entries per attribute
    private byte[] state;
    private short[][] playerStats;
    private byte[][] unitStats;
    private byte[][] weaponStats;

    final void update() {
        // Sweeps every 100 ticks once the counter reaches 10016. Only cell values 1..100 are unit
        // ids. Marker values such as 121..123 and 127 are never touched here.
        if (this.board.counter >= 10016 && this.board.turnTicks % 100 == 99) {
            // drop grid references to units that are gone
            PlayerUnit unit = this;

            for (int row = 0; row < unit.height; ++row) {
                for (int col = 0; col < unit.width; ++col) {
                    if (unit.cellGrid[row][col] > 0 && unit.cellGrid[row][col] <= 100 && unit.state[1616 + unit.cellGrid[row][col]] == 0) {
                        unit.cellGrid[row][col] = 0;
                    }
                }
            }
        }

        if (this.board.turnTicks % 30 == 0) {
            ((CommandHandler) this.cacheRef).rowLen = 0;
        }

        if (this.board.turnTicks % 10 == 0) {
            this.processEvents();
        }

        // This equals turnTicks % 4 for non-negative ticks. It runs before the unit loop, so the
        // sighting checks below read this tick's masks.
        if ((this.board.turnTicks & 3) == 0) {
            this.computeVisibility();
        }

        // Side s owns unit indices s*50+1 .. (s+1)*50. Index 0 is never used, which is why each
        // state block is 101 entries long.
        for (this.side = 0; this.side < 2; ++this.side) {
            short alive = 0;
            this.baseIndex = this.side * 50 + 1;

            while (true) {
                if (this.baseIndex > (this.side + 1) * 50) {
                    this.playerStats[this.side][0] = alive;
                    // Runs after the last unit of the side has been counted, and only on the exact
                    // tick equal to teamBases[side].
                    if (GameState.teamBases[this.side] == this.board.turnTicks) {
                        this.applyPending(this.side);
                        if (this.side == this.board.activePlayer) {
                            ((CommandHandler) this.cacheRef).pendingTarget = null;
                            GameState.gold = -1;
                        }
                    }
                    break;
                }

                if (this.state[1616 + this.baseIndex] != 0) {
                    PlayerUnit unit = this;
                    // Values of 10 and above in 1414 map straight to frame 231 + (value - 10).
                    // Otherwise the frame is looked up by type and state. Types 0..3 (mask 0xf) in
                    // state 0 with any of bits 0..2 of 2828 set use the frame 8 further on.
                    int frame = unit.state[1414 + unit.baseIndex] >= 10 ? 231 + unit.state[1414 + unit.baseIndex] - 10 : unit.animationBase[unit.state[2323 + unit.baseIndex]][unit.state[1414 + unit.baseIndex]] + ((0xf & 1 << unit.state[2323 + unit.baseIndex]) != 0 && unit.state[1414 + unit.baseIndex] == 0 && (unit.state[2828 + unit.baseIndex] & 7) != 0 ? 8 : 0);
                    // The frame is finished once its counter reaches the frame length,
                    // effectSlots[12] - effectSlots[11].
                    if (unit.state[1313 + unit.baseIndex] >= unit.board.effectSlots[12][frame] - unit.board.effectSlots[11][frame]) {
                        unit.state[1313 + unit.baseIndex] = 0;
                        if (unit.state[1616 + unit.baseIndex] <= 0) {
                            unit.removeUnit(unit.baseIndex, true);
                        } else if (unit.state[1414 + unit.baseIndex] == 3) {
                            unit.clearUnitState(unit.baseIndex);
                            // Restores the destination saved in 3535/3636 and clears the flag so
                            // it is restored only once.
                            if (unit.state[4545 + unit.baseIndex] > 0) {
                                unit.state[1717 + unit.baseIndex] = unit.state[3535 + unit.baseIndex];
                                unit.state[1818 + unit.baseIndex] = unit.state[3636 + unit.baseIndex];
                                unit.state[4545 + unit.baseIndex] = 0;
                            }

                            // 114688 has bits 14..16 set, so types 14..16 keep bit 7 of 2828.
                            if ((114688 >> unit.state[2323 + unit.baseIndex] & 1) == 0) {
                                unit.state[2828 + unit.baseIndex] &= 127;
                            }
                        }
                    } else {
                        ++unit.state[1313 + unit.baseIndex];
                    }

                    // Any nonzero value counts as alive, including negatives. Regeneration and
                    // actions below need a positive value.
                    if (this.state[1616 + this.baseIndex] != 0) {
                        ++alive;
                    }

                    if (this.state[1616 + this.baseIndex] > 0) {
                        // Regeneration period in ticks. 16447 has bits 0..5 and 14 set, which
                        // picks the class. The roster bonus for that class shortens the period
                        // while teamBases[side] >= turnTicks. For example, count 10 with bonus 5
                        // gives 10*20/25 = 8.
                        int interval = this.counts[this.side][16447 >> this.state[2323 + this.baseIndex] & 1] * 20 / (20 + (GameState.teamBases[this.side] >= this.board.turnTicks ? GameState.teamRoster[this.side][8 + (16447 >> this.state[2323 + this.baseIndex] & 1 ^ 1)] : 0));
                        // Caps at the per-type maximum. Matching baseIndex % interval spreads a
                        // side's units over different ticks, so they do not all regenerate on the
                        // same tick.
                        if (this.state[1616 + this.baseIndex] < this.dataBytes[this.dataOffsets[53] + this.state[2323 + this.baseIndex]] && this.board.turnTicks % interval == this.baseIndex % interval) {
                            ++this.state[1616 + this.baseIndex];
                        }

                        this.selectedTarget = -1;
                        if (this.side != this.board.activePlayer) {
                            PlayerUnit self = this;
                            // A negative value keeps the enemy unit hidden until its cell is set
                            // in the active player's mask. The mask word is x >> 5, the bit is x &
                            // 31, and the row is y. The value is a byte, so counting past 127
                            // wraps negative and hides the unit again.
                            if (self.state[5151 + self.baseIndex] < 0) {
                                if ((self.board.visibilityMasks[self.board.activePlayer][1][self.state[0 + self.baseIndex] >> 5][self.state[101 + self.baseIndex]] >> (self.state[0 + self.baseIndex] & 31) & 1) != 0) {
                                    self.state[5151 + self.baseIndex] = 0;
                                }
                            } else if (self.state[5151 + self.baseIndex] <= self.board.effectSlots[6][289] - self.board.effectSlots[5][289]) {
                                ++self.state[5151 + self.baseIndex];
                            } else if ((self.board.visibilityMasks[self.board.activePlayer][1][self.state[0 + self.baseIndex] >> 5][self.state[101 + self.baseIndex]] >> (self.state[0 + self.baseIndex] & 31) & 1) == 0) {
                                ++self.state[5151 + self.baseIndex];
                            }
                        }

                        // advance the cycle counter of each weapon slot
                        for (this.slotIndex = 0; this.slotIndex < 3; ++this.slotIndex) {
                            // Weapon id for this slot comes from the type's three entries at
                            // offsets[44]; negative means an empty slot. The cycle advances while
                            // it is nonzero or while the slot's bit in 2828 is set, and wraps at
                            // weaponStats[2].
                            if (this.dataBytes[this.dataOffsets[44] + this.state[2323 + this.baseIndex] * 3 + this.slotIndex] >= 0 && (this.state[2525 + this.slotIndex * 101 + this.baseIndex] > 0 || (this.state[2828 + this.baseIndex] & 1 << this.slotIndex) != 0)) {
                                this.state[2525 + this.slotIndex * 101 + this.baseIndex] = (byte) ((this.state[2525 + this.slotIndex * 101 + this.baseIndex] + 1) % this.weaponStats[2][this.dataBytes[this.dataOffsets[44] + this.state[2323 + this.baseIndex] * 3 + this.slotIndex]]);
                                // Weapons in mask 1011 (bits 0,1,4,5,6,7,8,9) that reach their
                                // listed step restart the cycle with a one-in-two chance.
                                if ((1011 & 1 << this.dataBytes[this.dataOffsets[44] + this.state[2323 + this.baseIndex] * 3 + this.slotIndex]) != 0 && this.state[2525 + this.slotIndex * 101 + this.baseIndex] == this.dataBytes[this.dataOffsets[57] + this.dataBytes[this.dataOffsets[44] + this.state[2323 + this.baseIndex] * 3 + this.slotIndex]] && (nextRandom(40) & 1) == 0) {
                                    this.state[2525 + this.slotIndex * 101 + this.baseIndex] = 0;
                                }

                                // Weapon 10 rerolls bit 7 of 2929 at each cycle start.
                                if (this.state[2525 + this.slotIndex * 101 + this.baseIndex] == 0 && this.dataBytes[this.dataOffsets[44] + this.state[2323 + this.baseIndex] * 3 + this.slotIndex] == 10) {
                                    this.state[2929 + this.baseIndex] = (byte) (this.state[2929 + this.baseIndex] & 127);
                                    this.state[2929 + this.baseIndex] = (byte) (this.state[2929 + this.baseIndex] | (nextRandom(41) & 1) << 7);
                                }
                            }
                        }

                        if ((this.state[2929 + this.baseIndex] & 64) != 0) {
                            this.resolveSlot();
                        } else {
                            // Range limit and cost are recomputed only while 202 and 303 are both
                            // zero. Otherwise the previous values carry over.
                            if (this.state[202 + this.baseIndex] == 0 && this.state[303 + this.baseIndex] == 0) {
                                this.rangeLimit = this.state[1919 + this.baseIndex] != 0 ? (int) this.unitStats[3][this.state[2323 + this.baseIndex]] : 0;
                                this.cost = this.computeCost(0);
                            }

                            // A nonzero wait counter in 2424 skips the target logic. When
                            // advanceSlot returns true, resetUnitFlags has already run and no
                            // movement is done this tick.
                            if (this.state[2424 + this.baseIndex] != 0 || !this.advanceSlot()) {
                                // Precedence is a || b || (c && d): the unit moves when 202 or 303
                                // is set, or when path steps remain and cost exceeds rangeLimit.
                                if (this.state[202 + this.baseIndex] != 0 || this.state[303 + this.baseIndex] != 0 || this.state[1010 + this.baseIndex] < this.state[1111 + this.baseIndex] && this.cost > this.rangeLimit) {
                                    this.state[1414 + this.baseIndex] = 1;
                                    if (this.state[202 + this.baseIndex] == 0 && this.state[303 + this.baseIndex] == 0) {
                                        // tryPlaceCell returns true when the next cell is blocked.
                                        // In that case it has already handled the wait or replan.
                                        if (!this.tryPlaceCell()) {
                                            this.updateSlots();
                                        }
                                    } else {
                                        this.stepUnitMovement();
                                        this.updateSlots();
                                    }
                                } else {
                                    this.state[1414 + this.baseIndex] = 0;
                                    this.state[1111 + this.baseIndex] = 0;
                                    this.updateSlots();
                                }
                            }
                        }
                    }
                }

                ++this.baseIndex;
            }
        }

        this.tick();
    }

    final void applyPending(int team) {
        if (this.pendingBonus[team]) {
            for (int kind = 0; kind < 2; ++kind) {
                if (GameState.teamRoster[team][kind + 6] > 0) {
                    // Only units whose class bit equals kind ^ 1 are affected, matching roster
                    // index 8 + (class ^ 1) in update.
                    for (int unitIndex = 1 + team * 50; unitIndex <= 50 + team * 50; ++unitIndex) {
                        if ((16447 >> this.state[unitIndex + 2323] & 1) == (kind ^ 1)) {
                            int facing = this.state[unitIndex + 404] & 1;
                            byte baseType = this.unitStats[0][this.state[unitIndex + 2323]];
                            // Remaps 1212 through a table picked by facing bit and bonus level:
                            // level 1 uses entry 29 or 30, level 2 uses 31 or 32.
                            this.state[unitIndex + 1212] = this.dataBytes[this.dataOffsets[facing + 29 + (GameState.teamRoster[team][kind + 6] - 1 << 1)] + this.dataBytes[this.dataOffsets[20 + (facing << 1)] + baseType] + this.state[unitIndex + 1212]];
                        }
                    }

                    for (int entry = this.dataOffsets[33 + (team << 1) + kind]; entry < this.dataOffsets[33 + (team << 1) + kind + 1]; ++entry) {
                        // unitStats[0] is also the modulus of the wait counter in tryPlaceCell, so
                        // this bonus lengthens that cycle.
                        this.unitStats[0][this.dataBytes[entry]] += GameState.teamRoster[team][kind + 6];
                    }
                }
            }

            // Cleared so the bonus is applied at most once per team.
            this.pendingBonus[team] = false;
        }

    }

    private void resolveSlot() {
        if (this.state[1414 + this.baseIndex] == 0) {
            if (this.state[404 + this.baseIndex] != this.state[707 + this.baseIndex]) {
                this.updateUnitDirection(0);
            } else {
                this.state[1414 + this.baseIndex] = 3;
                this.state[1313 + this.baseIndex] = 0;
                // Class 0 resets facing to 0. Types 14..16 take the facing stored in 505.
                if ((16447 >> this.state[2323 + this.baseIndex] & 1) == 0) {
                    this.state[707 + this.baseIndex] = this.state[404 + this.baseIndex] = 0;
                } else if ((114688 >> this.state[2323 + this.baseIndex] & 1) != 0) {
                    this.state[404 + this.baseIndex] = this.state[707 + this.baseIndex] = this.state[505 + this.baseIndex];
                }
            }
        }

        // Only slots 1 and 2 are turned, and only to the hull facing. Slot 0 is the hull itself.
        for (this.slotIndex = 1; this.slotIndex < 3; ++this.slotIndex) {
            if (this.dataBytes[this.dataOffsets[42] + this.state[2323 + this.baseIndex] * 3 + this.slotIndex] >= 0 && this.state[404 + this.baseIndex] != this.state[404 + this.slotIndex * 101 + this.baseIndex]) {
                this.state[707 + this.slotIndex * 101 + this.baseIndex] = this.state[404 + this.baseIndex];
                this.updateUnitDirection(this.slotIndex);
            }
        }

    }

    private boolean advanceSlot() {
        boolean hit;
        int threshold;
        // Bit 32 of 2929 is checked here and again after the search below, because the search can
        // set it.
        if ((this.state[2929 + this.baseIndex] & 32) != 0) {
            this.resetUnitFlags(false);
            return true;
        }

        if (this.state[1919 + this.baseIndex] != 0) {
            this.updateUnit(0);
        } else if (this.state[0 + this.baseIndex] == this.state[1717 + this.baseIndex] && this.state[101 + this.baseIndex] == this.state[1818 + this.baseIndex]) {
            this.state[1515 + this.baseIndex] = 0;
            if (this.state[3535 + this.baseIndex] >= 0) {
                this.updateTargetPosition();
            }
        }

        // slot 0 is the unit itself, slots 1..3 its weapons
        if (this.unitStats[3][this.state[2323 + this.baseIndex]] > 0) {
            this.directionIndex = 0;

            while (true) {
                if (this.directionIndex >= 4) {
                    break;
                }

                if ((this.directionIndex != 0 || this.state[1515 + this.baseIndex] <= 0 && (this.state[1919 + this.baseIndex] <= 0 || this.state[1919 + this.baseIndex] > 100 || this.cost > this.rangeLimit))
                        && (this.directionIndex <= 0 || this.dataBytes[this.dataOffsets[44] + this.state[2323 + this.baseIndex] * 3 + this.directionIndex - 1] != -1
                        && (this.state[1919 + this.baseIndex] == 0 || this.state[1919 + this.baseIndex] != this.state[1919 + this.directionIndex * 101 + this.baseIndex])
                        && (this.state[1919 + this.baseIndex] != 0 || this.state[1919 + this.directionIndex * 101 + this.baseIndex] <= 0))) {
                    // A unit target (1..100) overrides a slot target above 100. The slot's bit
                    // directionIndex-1 in 2828 is cleared with it.
                    if (this.directionIndex > 0 && this.state[1919 + this.baseIndex] != 0 && this.state[1919 + this.baseIndex] <= 100 && this.state[1919 + this.directionIndex * 101 + this.baseIndex] > 100) {
                        this.state[2828 + this.baseIndex] = (byte) (this.state[2828 + this.baseIndex] & ~(1 << this.directionIndex - 1));
                        this.state[1919 + this.directionIndex * 101 + this.baseIndex] = 0;
                    }

                    if (this.directionIndex <= 0 || this.state[1919 + this.baseIndex] == 0 || this.cost > this.weaponStats[1][this.dataBytes[this.dataOffsets[44] + this.state[2323 + this.baseIndex] * 3 + this.directionIndex - 1]] || this.state[1414 + this.baseIndex] != 0 && !this.isWithinRange(this.computeDistance(0), this.directionIndex)) {
                        // With passes 2, only team side^1 is searched. With 4, team side^1+2 is
                        // searched as well: side 0 tries 1 then 3, side 1 tries 0 then 2. The
                        // cursor steps by 2, and the first hit stops the search.
                        int passes = this.state[1919 + this.directionIndex * 101 + this.baseIndex] != 0 && this.state[1919 + this.directionIndex * 101 + this.baseIndex] <= 100 ? 2 : 4;
                        int moveCost = this.directionIndex == 0 && (114688 & 1 << this.state[2323 + this.baseIndex]) == 0 && (this.state[2828 + this.baseIndex] & 64) == 0 ? Math.max(this.unitStats[1][this.state[2323 + this.baseIndex]], this.unitStats[3][this.state[2323 + this.baseIndex]]) : this.directionIndex > 0 ? (int) this.weaponStats[1][this.dataBytes[this.dataOffsets[44] + this.state[2323 + this.baseIndex] * 3 + this.directionIndex - 1]] : (int) this.unitStats[3][this.state[2323 + this.baseIndex]];
                        this.refineMove(this.state[0 + this.baseIndex], this.state[101 + this.baseIndex], moveCost);
                        this.teamCursor = this.side ^ 1;

                        while (true) {
                            if (this.teamCursor >= passes) {
                                break;
                            }

                            this.targetTeam = this.teamCursor;
                            if (this.findTarget(this.state[0 + this.baseIndex], this.state[101 + this.baseIndex], 0, moveCost, this.unitStats[3][this.state[2323 + this.baseIndex]])) {
                                this.engageTarget(this.baseIndex, this.directionIndex, true);
                                break;
                            }

                            this.teamCursor += 2;
                        }
                    } else {
                        // Otherwise the slot shares the unit's target. The slot's bit is cleared
                        // only when the target changes.
                        if (this.state[1919 + this.directionIndex * 101 + this.baseIndex] != this.state[1919 + this.baseIndex]) {
                            this.state[2828 + this.baseIndex] = (byte) (this.state[2828 + this.baseIndex] & ~(1 << this.directionIndex - 1));
                        }

                        this.state[1919 + this.directionIndex * 101 + this.baseIndex] = this.state[1919 + this.baseIndex];
                        this.state[3131 + this.directionIndex * 101 + this.baseIndex] = this.state[3131 + this.baseIndex];
                    }
                }

                ++this.directionIndex;
            }
        }

        if (this.state[1515 + this.baseIndex] == 0) {
            hit = false;
            threshold = (114688 & 1 << this.state[2323 + this.baseIndex]) != 0 ? this.unitStats[3][this.state[2323 + this.baseIndex]] : this.unitStats[1][this.state[2323 + this.baseIndex]];
            // A negative target id counts as a hit without searching. Otherwise the search uses a
            // radius of extraValues[4] around the destination.
            if (this.cost <= threshold && this.state[1919 + this.baseIndex] != 0 && this.state[1919 + this.baseIndex] <= 100) {
                if (this.dataBytes[this.dataOffsets[63] + this.state[2323 + this.baseIndex]] >= 0 && this.extraValues[this.extraOffsets[4] + this.state[2323 + this.baseIndex]] > 1) {
                    this.targetTeam = this.side ^ 1;
                    if (this.state[1919 + this.baseIndex] < 0) {
                        hit = true;
                    } else if (this.findTarget(this.state[1717 + this.baseIndex], this.state[1818 + this.baseIndex], this.extraValues[this.extraOffsets[4] + this.state[2323 + this.baseIndex]], 5, 0)) {
                        hit = true;
                    }

                    if (hit) {
                        this.state[2929 + this.baseIndex] = (byte) (this.state[2929 + this.baseIndex] | 32);
                    }
                }
            } else if ((114688 & 1 << this.state[2323 + this.baseIndex]) != 0 && (this.state[2828 + this.baseIndex] & 128) == 0) {
                this.state[2929 + this.baseIndex] = (byte) (this.state[2929 + this.baseIndex] | 32);
            }
        }

        if ((this.state[2929 + this.baseIndex] & 32) != 0) {
            this.resetUnitFlags(false);
            return true;
        }

        // Replans only when the path is used up, the destination is not reached, and the cost is
        // above rangeLimit. findPath takes row before column.
        if (this.state[1010 + this.baseIndex] >= this.state[1111 + this.baseIndex] && (this.state[0 + this.baseIndex] != this.state[1717 + this.baseIndex] || this.state[101 + this.baseIndex] != this.state[1818 + this.baseIndex]) && this.cost > this.rangeLimit) {
            this.findPath(this.state[101 + this.baseIndex], this.state[0 + this.baseIndex], this.state[1818 + this.baseIndex], this.state[1717 + this.baseIndex]);
        }

        return false;
    }

    private boolean tryPlaceCell() {
        short occupant;
        // 121..123 count as empty cells. 16256 has bits 7..13 set.
        if ((occupant = this.cellGrid[this.cellPositions[1][this.baseIndex][this.state[1010 + this.baseIndex]]][this.cellPositions[0][this.baseIndex][this.state[1010 + this.baseIndex]]]) != 0 && (occupant < 121 || occupant > 123)) {
            // A cell held by an enemy class-1 unit whose 2828 bit 8 is clear can be entered by
            // types 7..13. Anything else blocks.
            if (occupant <= (this.side ^ 1) * 50 || occupant > ((this.side ^ 1) + 1) * 50 || (16447 & 1 << this.state[occupant + 2323]) == 0 || (16256 & 1 << this.state[2323 + this.baseIndex]) == 0 || (this.state[occupant + 2828] & 8) != 0) {
                short blocker = occupant;
                PlayerUnit unit = this;
                int replan;
                if ((replan = unit.state[1919 + unit.baseIndex] != 0 ? 1 : 0) == 0) {
                    int step = unit.state[1010 + unit.baseIndex];

                    while (true) {
                        if (step >= unit.state[1111 + unit.baseIndex]) {
                            break;
                        }

                        // Replans if any remaining path cell is empty or has zero weight.
                        if (unit.cellGrid[unit.cellPositions[1][unit.baseIndex][step]][unit.cellPositions[0][unit.baseIndex][step]] == 0 || unit.cellWeight(unit.cellPositions[0][unit.baseIndex][step], unit.cellPositions[1][unit.baseIndex][step]) == 0) {
                            replan = 1;
                            break;
                        }

                        ++step;
                    }
                }

                if (replan == 0) {
                    replan = unit.computeCost(0) > 5 ? 1 : 0;
                }

                waitBlock: {
                    if (replan != 0 && blocker > unit.side * 50 && blocker <= (unit.side + 1) * 50 && unit.isThreatened(blocker)) {
                        // While a threatened friendly unit blocks, this counter moves one step
                        // away from zero per tick (0 becomes -1) up to ±5, and the unit waits. At
                        // ±5, 2828 bit 32 is set and a new path is taken.
                        if (unit.state[1515 + unit.baseIndex] < 5 && unit.state[1515 + unit.baseIndex] > -5) {
                            unit.state[1515 + unit.baseIndex] = (byte) (unit.state[1515 + unit.baseIndex] + (unit.state[1515 + unit.baseIndex] > 0 ? 1 : -1));
                            unit.state[1313 + unit.baseIndex] = 0;
                            break waitBlock;
                        }

                        unit.state[2828 + unit.baseIndex] = (byte) (unit.state[2828 + unit.baseIndex] | 32);
                        unit.state[1515 + unit.baseIndex] = (byte) (unit.state[1515 + unit.baseIndex] > 0 ? 1 : 0);
                    }

                    if (replan != 0) {
                        unit.state[707 + unit.baseIndex] = unit.state[404 + unit.baseIndex];
                        unit.findPath(unit.state[101 + unit.baseIndex], unit.state[0 + unit.baseIndex], unit.state[1818 + unit.baseIndex], unit.state[1717 + unit.baseIndex]);
                    } else {
                        // Without a replan the unit stops where it is and drops its target.
                        unit.state[1515 + unit.baseIndex] = 0;
                        unit.state[1717 + unit.baseIndex] = unit.state[0 + unit.baseIndex];
                        unit.state[1818 + unit.baseIndex] = unit.state[101 + unit.baseIndex];
                        unit.state[1919 + unit.baseIndex] = 0;
                    }
                }

                // Blocked ticks always advance the wait counter, modulo the per-type value in
                // unitStats[0].
                this.state[2424 + this.baseIndex] = (byte) ((this.state[2424 + this.baseIndex] + 1) % this.unitStats[0][this.state[2323 + this.baseIndex]]);
                return true;
            }

            // Entering an enemy cell marks the occupant (bit 8) and copies its 4949 value into
            // 5050.
            this.state[occupant + 2828] = (byte) (this.state[occupant + 2828] | 8);
            this.state[5050 + this.baseIndex] = this.state[occupant + 4949];
        }

        if (this.state[404 + this.baseIndex] == this.state[707 + this.baseIndex]) {
            // Direction index is (dx+1)*3 + (dy+1), with dx and dy in -1..1. This requires the
            // next path cell to be adjacent, so the index stays within 0..8.
            this.state[707 + this.baseIndex] = this.dataBytes[this.dataOffsets[3] + (this.cellPositions[0][this.baseIndex][this.state[1010 + this.baseIndex]] - this.state[0 + this.baseIndex] + 1) * 3 + this.cellPositions[1][this.baseIndex][this.state[1010 + this.baseIndex]] - this.state[101 + this.baseIndex] + 1];
        }

        if (this.state[404 + this.baseIndex] != this.state[707 + this.baseIndex]) {
            this.updateUnitDirection(0);
        }

        if (this.state[404 + this.baseIndex] == this.state[707 + this.baseIndex]) {
            // Re-derived after turning, so a turn toward an older desired facing is followed by
            // the step direction.
            this.state[707 + this.baseIndex] = this.dataBytes[this.dataOffsets[3] + (this.cellPositions[0][this.baseIndex][this.state[1010 + this.baseIndex]] - this.state[0 + this.baseIndex] + 1) * 3 + this.cellPositions[1][this.baseIndex][this.state[1010 + this.baseIndex]] - this.state[101 + this.baseIndex] + 1];
        }

        if (this.state[404 + this.baseIndex] == this.state[707 + this.baseIndex]) {
            // The empty or marker value is kept in 5050 before the cell is claimed with 127.
            if (occupant == 0 || occupant >= 121 && occupant <= 123) {
                this.state[5050 + this.baseIndex] = (byte) occupant;
                this.cellGrid[this.cellPositions[1][this.baseIndex][this.state[1010 + this.baseIndex]]][this.cellPositions[0][this.baseIndex][this.state[1010 + this.baseIndex]]] = 127;
            }

            this.state[1010 + this.baseIndex]++;
            this.state[2828 + this.baseIndex] = (byte) (this.state[2828 + this.baseIndex] | 16);
            this.stepUnitMovement();
        }

        return false;
    }
}
