public final class PlayerUnit {
    byte width;
    byte height;
    byte level;
    byte ctxD;
    
    // ---- Entity pool ----
    short chainNext[]       = new short[400];
    private byte candidates[][][] = new byte[2][3][10];
    
    private byte cellX[]    = new byte[400];
    private byte cellY[]    = new byte[400];
    
    byte offsetX[]   = new byte[400];
    byte offsetY[]   = new byte[400];
    private byte entryFlags[] = new byte[400];
    
    private int headIndex;
    private int entryCount;
    
    private byte baseCost[] = new byte[2];
    private byte altCost[]  = new byte[2];
    boolean flagArr[]     = new boolean[2];
    
    byte weightTable[] = new byte[14];
    long bitsC;
    private int difficulty;
    byte endState;
    private int pendingFlag;
    byte sizeParamA;
    
    // ---- Scheduled events ----
    byte cellData[][] = new byte[6][100];
    int eventCount;
    
    private byte curSym;
    private byte eventTarget;
    byte eventArg;
    private int bitOff;
    private int lastTick;
    
    // ---- Lookup / effect tables ----

    private byte capacityTable[] = { 16, 10, 10, 3, 2 };
    private byte quantTab[] = {
        11, 15, 18, 21, 25, 27, 32, 35, 37, 39, 42, 45, 48, 51, 55, 59
    };
    private byte levelIndexTable[] = { 
        6, 6, 7, 6, 7, 
        8, 8, 8, 6, 6,
        6, 6, 7, 8, 8 };
    private byte modeTab[] = { 1, 4, 0 };
    private short hdrKeyA[] = { 231, 249, 249, 259, 247 };
    private byte cellHead[][][] = new byte[5][8][8];
    private int branchIndex;
    private int currentSlot;
    private int branch;
    
    private int deltaY;
    private int bestValue;
    private byte ctxS;
    private int foundX;
    private int foundY;
    private int bestX;
    private int bestY;
    private int bestIndex;

    private short chunkTab[] = { 1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811 };
    private ArtOfWarCanvas board;
    BattleView cacheRef;
    short[][] gridHead;
    private byte lookupTable[];
    private short offsets[];
    private short rangeBounds[];
    private short curveOffsets[];
    private short cellGrid[][];
    private byte cellHead2[][];
    private byte cellNext[];
    private byte effectSlots[][];
    private byte state[];
    
    private short playerStats[][];
    private byte moveAdjust[][];
    private byte moveGrid[][];

    private byte costTable[][];

    static byte headerKeyA[];
    
    /**
     * Returns the reduction value for the occupant of a tile.
     *   tileValues > 100 → 0
     *   tileValues 1–100 → value from costTable[2], plus a team bonus while the team's base value allows it
     *   tileValues ≤ 0   → value from baseCost[]
     */
    private int getTileDelay(int tileValues) {
        if (tileValues > 100) return 0;
        if (tileValues > 0) {
            int delay = costTable[2][state[tileValues + 2323]];
            // Values 1 to 50 belong to team 0 and 51 to 100 to team 1.
            int player = (tileValues - 1) / 50;
            if (GameState.teamBases[player] >= board.turnTicks) {
                // The bit test picks roster slot 4 for types in mask 0x403f (16447) and slot 5 for
                // all others. For example, type 0 reads slot 4 and type 6 reads slot 5.
                delay += GameState.teamRoster[player][4 + ((16447 >> state[tileValues + 2323]) & 1 ^ 1)];
            }
            return delay;
        }
        // Values -1 to -50 read baseCost[0] and -51 to -100 read baseCost[1]. A value of 0 also
        // maps to index 0, because the division truncates toward zero.
        return baseCost[(-tileValues - 1) / 50];
    }

    /**
     * Applies a hit of {@code rawDamage} coming from tile value {@code attackerTile_} to the
     * tile value {@code tile3} at ({@code battleH}, {@code battleV}).
     * The amount is raised by the attacking side's bonuses and lowered by the hit side's ones.
     */
    private void applyModifiers(int tile3, int attackerTile_, int terrainTileValues, int rawDamage,
                                      int battleH, int battleV) {
        int attackerPlayer = -1, defenderPlayer = -1;
        if ((tile3 > 0 && tile3 <= 50) || (-tile3 > 0 && -tile3 <= 50)) {
            attackerPlayer = 0;
        } else if ((tile3 >= 51 && tile3 <= 100) || (-tile3 >= 51 && -tile3 <= 100)) {
            attackerPlayer = 1;
        }
        if ((attackerTile_ > 0 && attackerTile_ <= 50) || (-attackerTile_ > 0 && -attackerTile_ <= 50)) {
            defenderPlayer = 0;
        } else if ((attackerTile_ >= 51 && attackerTile_ <= 100) || (-attackerTile_ >= 51 && -attackerTile_ <= 100)) {
            defenderPlayer = 1;
        }

        int damage = rawDamage;
        if (defenderPlayer >= 0) {
            // Each multiplication comes before its division, so truncation happens once per step.
            // A stat of 50 with a buffer of 20 scales the amount by 110/100.
            damage = damage * (100 + GameState.playerStats[0] * GameState.dateBuffers[defenderPlayer][1] / 100) / 100;
            // Role bits of the type raise the amount by the team's roster values
            if (GameState.teamBases[defenderPlayer] >= board.turnTicks) {
                for (int s = 0; s <= 3; s++) {
                    if (((lookupTable[offsets[45] + terrainTileValues] >> s) & 1) != 0) {
                        // Each set role bit multiplies the amount by (20 + roster value) / 20,
                        // truncating each time. A roster value of 5 gives x25/20.
                        damage = damage * (20 + GameState.teamRoster[defenderPlayer][s]) / 20;
                    }
                }
            }
        }
        if (attackerPlayer >= 0) {
            // The Math.max floors keep a hit at 1 or more, however large the bonuses of the hit
            // side grow.
            damage = Math.max(damage * 100 / (100 + GameState.playerStats[1] * GameState.dateBuffers[attackerPlayer][2] / 100), 1);
            if (-tile3 > 0) damage = Math.max(damage * 100 / (100 + GameState.playerStats[3] * GameState.dateBuffers[attackerPlayer][3] / 100), 1);
        }
        if (tile3 > 100) {
            // Only values 1001 to 1200 take capture damage; other values above 100 are ignored.
            // board.saveSlot[i] is used as a divisor and must be non-zero.
            if (cellGrid[battleV][battleH] < 1001 || cellGrid[battleV][battleH] > 1200) return;
            for (int i = 0; i < 2; i++) {
                // rangeBounds holds a lower and an upper bound per team, so i << 1 selects the
                // pair.
                if (cellGrid[battleV][battleH] >= rangeBounds[curveOffsets[2] + (i << 1)]
                        && cellGrid[battleV][battleH] <= rangeBounds[curveOffsets[2] + (i << 1) + 1]) {
                    // Capture progress lives in (value - 1001) % 100. If adding the step makes
                    // that remainder drop, it wrapped past 99 and the tile flips. Example: 1090
                    // plus 15 gives remainder 4, which is below 89, so the tile is cleared.
                    if ((cellGrid[battleV][battleH] + damage / board.saveSlot[i] - 1001) % 100
                            < (cellGrid[battleV][battleH] - 1001) % 100) {
                        cellGrid[battleV][battleH] = 0;
                        spawnEntry((byte) battleH, (byte) battleV, (byte) 0, (byte) 0, (byte) 6);
                        // The visible window is 11 columns by sizeParamA rows, starting at (level,
                        // ctxD).
                        if (battleH >= level && battleV >= ctxD && battleH < level + 11 && battleV < ctxD + sizeParamA)
                            ((CommandHandler) cacheRef).hint = 4;
                        // A capture moves 50 points from team i to the other team.
                        GameState.teamScores[i ^ 1] += 50;
                        GameState.teamScores[i] -= 50;
                    } else {
                        cellGrid[battleV][battleH] += damage / board.saveSlot[i];
                        // In mode 1, the sprite is redrawn only when the step is 20 or more, or
                        // when the value crossed a multiple of 20 above 1001. The subtraction
                        // rebuilds the value as it was before the increment.
                        if (board.gameMode == 1
                                && (damage / board.saveSlot[i] >= 20
                                || (cellGrid[battleV][battleH] - damage / board.saveSlot[i] - 1001) % 20
                                        > (cellGrid[battleV][battleH] - 1001) % 20)) {
                            ((CommandHandler) cacheRef).redraw = 0;
                            // value / 1101 picks flag 0 for 1001 to 1100 and flag 1 for 1101 to
                            // 1200, and the remainder / 20 adds a stage of 0 to 4. Tiles are 30 by
                            // 20 pixels.
                            cacheRef.placeSprite(GameState.flagsBuffer[cellGrid[battleV][battleH] / 1101]
                                    + (cellGrid[battleV][battleH] - 1001) % 100 / 20,
                                    (battleH - level) * 30, (battleV - ctxD) * 20, 0, 0);
                        }
                    }
                }
            }
        } else if (tile3 > 0) {
            tickTimer((byte) tile3, damage, lookupTable[offsets[59] + terrainTileValues]);
            // The hit stops here without recording the attacker when it comes from terrain 22,
            // comes from the same team, lands on a destroyed unit, or lands on a unit with either
            // state flag set.
            if (terrainTileValues == 22 || (tile3 - 1) / 50 == (attackerTile_ - 1) / 50
                    || state[tile3 + 1616] <= 0 || state[tile3 + 1515] != 0 || state[tile3 + 1919] != 0)
                return;
            bestIndex = attackerTile_;
            // Positive values read their position from the first two state blocks. Negative values
            // read from the blocks at 5252 and 5353, offset by the magnitude.
            bestX = bestIndex > 0 ? state[0 + bestIndex] : state[5252 - bestIndex];
            bestY = bestIndex > 0 ? state[101 + bestIndex] : state[5353 - bestIndex];
            refreshCell(tile3, 0, true);
        } else {
            tickCounter((byte) -tile3, damage);
            if (terrainTileValues == 22 || (-tile3 - 1) / 50 == (attackerTile_ - 1) / 50
                    || state[5555 - tile3] != 0) return;
            // Only the first hitting tile value is kept; later hits leave it unchanged while the
            // slot is non-zero.
            state[5555 - tile3] = (byte) attackerTile_;
        }
    }

    /**
     * Lowers the counter of unit {@code player} by {@code amount}. When it runs out,
     * the unit is reset, effects are placed at its position and it is removed from its cell.
     */
    private void tickTimer(byte player, int amount, int kind) {
        if (state[player + 1616] <= 0) return;
        state[player + 1616] -= amount;
        if (state[player + 1616] <= 0) {
            // -1 marks the unit as destroyed, so the guard above skips later hits. The random part
            // below is masked to 0xffff to keep the modulus non-negative. Kind 0 yields 10 to 25
            // and kind 1 yields 28 to 37.
            state[player + 1616] = -1;
            // Types in mask 0x403f get a randomized value for their kind; all others get 2
            state[player + 1414] = (byte) ((0x403f & 1 << state[player + 2323]) != 0
                    ? hdrKeyA[kind] +
                            (nextRandom(31) & 0xffff) % capacityTable[kind] +
                            10 - 231
                    : 2);
            state[player + 1313] = 0;
            if ((0x403f & 1 << state[player + 2323]) == 0) {
                // Two animations are queued at the unit's position, of types 11 to 14 and 27 to
                // 31.
                queueAction(state[player + 0 ], state[player +  101], 
                        state[player +  202], state[player +  303], 11 + (nextRandom(32) & 0xffff)
                        % 4);
                queueAction(state[player + 0 ], state[player +  101], 
                        state[player +  202], state[player +  303], 27 + (nextRandom(33) & 0xffff)
                        % 5);
                // Map effect of type 6 at the unit's position
                spawnEntry(state[player + 0 ], state[player +  101], state[player +  202], state[player +  303], (byte)6);
            }
            removeCell(player);
        }
        // For the active player's unit, a negative pending flag arms a 2 second deadline, and then
        // the flag is cleared.
        if ((player - 1) / 50 == board.activePlayer) {
            if (pendingFlag < 0) {
                GameState.keyBuffer[9] = 0;
                ((CommandHandler) cacheRef).deadline = board.frameStartTime + 2000L;
                ((CommandHandler) cacheRef).pendingState = 3;
            }
            pendingFlag = 0;
        }
    }

    /**
     * Lowers the second counter of {@code unitId} by {@code step}. When it runs out,
     * the entry is removed and an effect is queued at its stored position.
     */
    final void tickCounter(byte unitId, int step) {
        // The counter is read as unsigned. Stored values 0 and -1 (0xff) both give at most 1 here,
        // so an empty or already destroyed entry is skipped, and live counters span 1 to 254.
        if (((state[unitId + 5454]) + 1 & 0xff) <= 1) return;
        if (((state[unitId + 5454]) & 0xff) <= step) {
            state[unitId + 5454] = -1;
            state[unitId + 6565] = 0;
            removeCell(-unitId);
            // The animation type comes from the quantTab span at the index given by
            // levelIndexTable. For index 6 that is 32 plus ticks % 3, so 32 to 34.
            queueAction(state[unitId + 6363], state[unitId + 6464],
                    (byte) 0, (byte) 0, quantTab[levelIndexTable[state[unitId + 5656]]]
                    + board.turnTicks % (quantTab[levelIndexTable[state[unitId + 5656]] + 1]
                    - quantTab[levelIndexTable[state[unitId + 5656]]]));
            // Clearing pendingFlag here means the deadline block below never fires on the tick
            // that destroys the entry.
            if ((unitId - 1) / 50 == board.activePlayer) {
                GameState.keyBuffer[9] = 0;
                pendingFlag = 0;
            }
        } else state[unitId + 5454] -= step;
        if ((unitId - 1) / 50 == board.activePlayer) {
            if (pendingFlag < 0) {
                GameState.keyBuffer[9] = 0;
                ((CommandHandler) cacheRef).deadline = board.frameStartTime + 2000L;
                ((CommandHandler) cacheRef).pendingState = 3;
            }
            pendingFlag = 0;
        }
    }

    /**
     * Rebuilds the grid-based spatial index from the entity ring buffer.
     * Two-pass rebuild: first clear all cells, then insert entries within
     * the visible rectangle (with 1-cell margin).
     */
    final void rebuildGrid() {
        for (branchIndex = 0; branchIndex < 13; branchIndex++) {
            for (currentSlot = 0; currentSlot < ArtOfWarCanvas.rowCount + 2; currentSlot++) {
                gridHead[currentSlot][branchIndex] = -1;
            }
        }
        for (branchIndex = 0; branchIndex < entryCount; branchIndex++) {
            // Entries live in a 400-slot ring that starts at headIndex, so the index wraps modulo
            // 400.
            currentSlot = (headIndex + branchIndex) % 400;
            if (entryFlags[currentSlot] != 0 &&
                    cellX[currentSlot] >= level - 1 && cellX[currentSlot] <= level + 11 &&
                    cellY[currentSlot] >= ctxD - 1 && cellY[currentSlot] <= ctxD + sizeParamA) {
                // Column and row are shifted by one so the margin cell at level - 1 or ctxD - 1
                // lands at index 0. The 13 columns cover 11 visible ones plus one on each side.
                // This needs sizeParamA to be at most rowCount.
                chainNext[currentSlot] = gridHead[cellY[currentSlot] - ctxD + 1][cellX[currentSlot] - level + 1];
                // Entries are pushed on the front of their cell's chain, and -1 ends a chain.
                gridHead[cellY[currentSlot] - ctxD + 1][cellX[currentSlot] - level + 1] = (short) currentSlot;
            }
        }
    }

    /**
     * Adds a map effect at tile ({@code col}, {@code row}) of type {@code slot}.
     * The effect takes the first free slot and is linked into the tile's effect list.
     * When no slot is free, the off-screen effect with the highest type above 6 is
     * freed and the search resumes from it.
     */
    private void spawnEntry(byte col, byte row, byte dx,
            byte dy, byte slot) {
        byte highestImportance = 6, effectIndex = 0;

        // Slot 0 is never used, because 0 ends a cellNext chain.
        for (byte e = 1; e < 90; e++) {
            // A negative frame marks a free slot.
            if (effectSlots[4][e] < 0) {
                effectSlots[0][e] = col;
                effectSlots[1][e] = row;
                effectSlots[2][e] = dx;
                effectSlots[3][e] = dy;
                // Start frame derived from the current tick
                effectSlots[4][e] = (byte) (board.turnTicks % 30);
                effectSlots[5][e] = slot;
                // Types 6 and above start on a tick-derived frame within their chunkTab span,
                // while lower types start at frame 0. chunkTab has 11 entries, so the type must
                // stay at 9 or less.
                effectSlots[6][e] = (byte) (slot < 6 ? 0 : board.turnTicks % (chunkTab[slot + 1] - chunkTab[slot]));
                cellNext[e] = cellHead2[row][col];
                cellHead2[row][col] = e;
                if (board.gameMode == 1 &&
                        col >= level - 1 && row >= ctxD - 1 &&
                        col <= level + 11 && row <= ctxD + sizeParamA) {
                    ((CommandHandler) cacheRef).redraw = 0;
                    // The screen position is taken relative to (lastUnitX, lastUnitY), shifted
                    // back by three tiles each way (90 and 60 pixels).
                    cacheRef
                            .placeEffect(chunkTab[slot] +
                                            effectSlots[6][e],
                                    (col - board.lastUnitX) * 30 +
                                            dx - 90,
                                    (row - board.lastUnitY) * 20 +
                                            dy - 60);
                }
                break;
            }
            // Only off-screen effects with a type above 6 may be evicted, and the highest such
            // type wins.
            if (effectSlots[5][e] > highestImportance &&
                    (effectSlots[0][e] < level ||
                            effectSlots[0][e] > level + 11 ||
                            effectSlots[1][e] < ctxD ||
                            effectSlots[1][e] > ctxD + sizeParamA)) {
                effectIndex = e;
                highestImportance = effectSlots[5][e];
            }
            // After the last slot is checked with none free, the chosen off-screen effect is
            // unlinked. e is then set one below it, so the loop's increment lands on the freed
            // slot. With no candidate, the new effect is dropped.
            if (e == 89 && effectIndex != 0) {
                effectSlots[4][effectIndex] = -1;
                if (cellHead2[effectSlots[1][effectIndex]]
                        [effectSlots[0][effectIndex]] != effectIndex) {
                    // This walks the tile's chain to unlink the slot from its predecessor.
                    for (byte prev = cellHead2
                            [effectSlots[1][effectIndex]]
                            [effectSlots[0][effectIndex]];
                            cellNext[prev] != 0;
                            prev = cellNext[prev]) {
                        if (cellNext[prev] == effectIndex) {
                            cellNext[prev] = cellNext[effectIndex];
                            break;
                        }
                    }
                } else
                    cellHead2[effectSlots[1][effectIndex]]
                            [effectSlots[0][effectIndex]] =
                            cellNext[effectIndex];
                cellNext[effectIndex] = 0;
                e = (byte) (effectIndex - 1);
            }
        }
    }

    /**
     * Steps back the first effect of a tile, or spawns an effect of type 8 there
     * when the tile has none.
     */
    private void updateEntry(byte col, byte row, byte dir, byte num) {
        if (cellHead2[row][col] < 0) {
            spawnEntry(col, row, dir, num, (byte) 8);
            return;
        }
        // Only types 7 and above step back, by half of the 30-frame cycle.
        if (effectSlots[5][cellHead2[row][col]] >= 7) {
            effectSlots[4][cellHead2[row][col]] -= 15;
            if (effectSlots[4][cellHead2[row][col]] < 0) {
                // Above type 7, an underflow drops one type and adds a full cycle; type 7 instead
                // stops at frame 0.
                if (effectSlots[5][cellHead2[row][col]] > 7) {
                    effectSlots[5][cellHead2[row][col]]--;
                    effectSlots[4][cellHead2[row][col]] += 30;
                    if (board.gameMode == 1 && col >= level - 1 &&
                            row >= ctxD - 1 && col <= level + 11 &&
                            row <= ctxD + sizeParamA) {
                        ((CommandHandler) cacheRef).redraw = 0;
                        cacheRef
                                .placeEffect(chunkTab[effectSlots[5][cellHead2[row][col]]] +
                                                effectSlots[6][cellHead2[row][col]],
                                        (col - board.lastUnitX) * 30 +
                                                offsetX[currentSlot] - 90,
                                        (row - board.lastUnitY) * 20 +
                                                offsetY[currentSlot] - 60);
                    }
                } else effectSlots[4][cellHead2[row][col]] = 0;
            }
        }
    }

    /**
     * Queues an animation of the given type for the tile at world ({@code col}, {@code row}).
     * Uses the first free of the 50 slots in {@code moveAdjust}; drops it if all are busy.
     * Only tiles near the visible rectangle are tracked, stored relative to it.
     */
    private void queueAction(byte col, byte row,
            byte dx, byte dy, int type) {
        // Tiles are kept from three columns left of and two rows above the window up to its far
        // edge. They are stored shifted by 3 and 2, so indices start at 0.
        if (col < level - 3 || row < ctxD - 2 || col >= level + 11 || row >= ctxD + sizeParamA) return;
        for (byte slot = 0; slot < 50; slot++) {
            if (moveAdjust[1][slot] == -1) {
                moveAdjust[1][slot] = 0;
                moveAdjust[0][slot] = (byte) type;
                moveAdjust[2][slot] = (byte) (col - level + 3);
                moveAdjust[3][slot] = (byte) (row - ctxD + 2);
                // The offsets jitter from -1 to +1, driven by the tick.
                moveAdjust[4][slot] = (byte) (dx - 1 + (board.turnTicks & 0xffff) % 3);
                moveAdjust[5][slot] = (byte) (dy - 1 + ((board.turnTicks - 7) & 0xffff) % 3);
                // The slot is pushed on the front of its cell's chain, and -1 ends a chain.
                moveAdjust[6][slot] = moveGrid[moveAdjust[3][slot]][moveAdjust[2][slot]];
                moveGrid[moveAdjust[3][slot]][moveAdjust[2][slot]] = slot;
                break;
            }
        }
    }

    /**
     * Advances the map effects whose slot matches the current tick.
     * Finished effects free their slot, others start their next cycle.
     */
    private void advanceEntries() {
        for (byte entry = 1; entry < 90; entry++) {
            // Each effect steps only on ticks whose low four bits match its slot number, so every
            // effect advances once per 16 ticks, staggered across slots. A visible effect about to
            // finish its cycle is held at frame 29 until it leaves the window.
            if (effectSlots[4][entry] < 0
                    || (entry & 0xf) != (board.turnTicks & 0xf) ||
                    ((effectSlots[4][entry] + 1) % 30 == 0 &&
                            effectSlots[0][entry] >= level &&
                            effectSlots[0][entry] < level + 11 &&
                            effectSlots[1][entry] >= ctxD &&
                            effectSlots[1][entry] < ctxD + sizeParamA))
                continue;
            // Types below 6 finish once every frame of their chunk has been shown, and type 9
            // finishes after one cycle. Types 6 to 8 move on to the next type instead, so they end
            // as type 9.
            if (++effectSlots[4][entry] < 30)
                continue;
            // Full cycle done: finished effects free their slot
            if ((effectSlots[5][entry] < 6 &&
                    effectSlots[6][entry] >= chunkTab[effectSlots[5][entry] + 1] -
                            chunkTab[effectSlots[5][entry]]) ||
                    effectSlots[5][entry] == 9) {
                effectSlots[4][entry] = -1;
                if (cellHead2[effectSlots[1][entry]]
                        [effectSlots[0][entry]] != entry) {
                    for (byte prev = cellHead2[effectSlots[1][entry]]
                            [effectSlots[0][entry]];
                            cellNext[prev] != 0;
                            prev = cellNext[prev]) {
                        if (cellNext[prev] == entry) {
                            cellNext[prev] = cellNext[entry];
                            break;
                        }
                    }
                } else
                    cellHead2[effectSlots[1][entry]]
                            [effectSlots[0][entry]] =
                            cellNext[entry];
                cellNext[entry] = 0;
            } else {
                // Restart the cycle: types below 6 step their frame, others move to the next type
                effectSlots[4][entry] = 0;
                if (effectSlots[5][entry] < 6)
                    effectSlots[6][entry]++;
                else {
                    effectSlots[5][entry]++;
                    effectSlots[6][entry] = (byte) ((board.turnTicks & 0xffff) % (chunkTab[effectSlots[5][entry] + 1] - chunkTab[effectSlots[5][entry]]));
                }
            }
        }
    }

    /**
     * Advances all queued animations. When an animation has run through the frames of
     * its type, it is unlinked from its grid cell and the slot is freed.
     */
    private void advanceQueue() {
        // An animation ends once its frame counter passes the frame span of its type in
        // spriteTables.
        for (byte slot = 0; slot < 50; slot++)
            if (moveAdjust[1][slot] != -1 &&
                    ++moveAdjust[1][slot] > board.spriteTables[6]
                    [moveAdjust[0][slot]] -
                    board.spriteTables[5]
                    [moveAdjust[0][slot]]) {
                moveAdjust[1][slot] = -1;
                if (moveGrid[moveAdjust[3][slot]]
                        [moveAdjust[2][slot]] != slot) {
                    for (byte prev = moveGrid
                            [moveAdjust[3][slot]]
                            [moveAdjust[2][slot]];
                            moveAdjust[6][prev] >= 0;
                            prev = moveAdjust[6][prev]) {
                        if (moveAdjust[6][prev] == slot) {
                            moveAdjust[6][prev] =
                                    moveAdjust[6][slot];
                            break;
                        }
                    }
                } else
                    moveGrid[moveAdjust[3][slot]]
                            [moveAdjust[2][slot]] =
                            moveAdjust[6][slot];
                moveAdjust[6][slot] = -1;
            }
    }

    /**
     * Applies area damage centred on tile ({@code col}, {@code row}) with a distance
     * falloff taken from the lookup table, then queues an animation and updates the
     * tile's effect.
     */
    private void applyAreaEffect(byte col, byte row) {
        // The radius comes from the table row for the difficulty, giving a (2r + 1) square.
        for (int dx =
             -lookupTable[offsets[80] + difficulty]; dx <=
                        lookupTable[offsets[80] + difficulty]; dx++)
            for (int dy =
                 -lookupTable[offsets[80] + difficulty]; dy <=
                            lookupTable[offsets[80] + difficulty]; dy++) {
                int x = col + dx;
                int y = row + dy;
                // Skip out-of-bounds tiles and tiles without a unit, base or capturable value
                if (x < 0 || y < 0 ||
                        x >= width || y >= height ||
                        !(cellGrid
                                [y][x] > 0 &&
                                cellGrid
                                        [y][x] <= 100 ||
                                -cellGrid
                                        [y][x] >
                                        0 &&
                                        -cellGrid
                                                [y][x] <=
                                                100 ||
                                cellGrid
                                        [y][x] >= 1001 &&
                                        cellGrid
                                                [y][x] <=
                                                1200))
                    continue;
                // The falloff table is row-major with width radius + 1, indexed by |dy| * (r + 1)
                // + |dx|. With r = 2, dx = 1 and dy = -2, the entry is 7.
                int delay = getTileDelay(cellGrid[y][x]);
                // Distance falloff from the table row for the current difficulty
                int dmg = lookupTable[offsets[79] + difficulty] * lookupTable[offsets[81 + difficulty] + Math.abs(dy) * (lookupTable[offsets[80] + difficulty] + 1) + Math.abs(dx)] / 12;
                // The reduction is the smaller of a cut in tenths and a flat cut, and never drops
                // below 1. For dmg 40 and delay 3 this gives min(28, 37) = 28; a delay of 10 or
                // more always yields 1. Attacker value 0 belongs to no team, so no attacker-side
                // bonus applies. Terrain 22 makes applyModifiers stop before it records who hit
                // the tile.
                applyModifiers(cellGrid[y][x], 0, 22,
                    Math.max(Math
                            .min(dmg *
                                            (10 -
                                                    delay) /
                                            10,
                                    dmg -
                                            delay),
                            1), x, y);
            }
        // modeTab has three entries, so difficulty must be 0 to 2.
        queueAction(col, row, (byte) 0, (byte) 0, quantTab[modeTab[difficulty]] + (nextRandom(10) & 0xffff) % (quantTab[modeTab[difficulty] + 1] - quantTab[modeTab[difficulty]]));
        updateEntry(col, row, (byte) 0, (byte) 0);
    }


    /**
     * Processes the scheduled events whose time has come, one after the other,
     * each measured from the tick at which the previous one ran.
     */
    final void processEvents() {
        // The delay in cellData[4] is unsigned, in units of 10 ticks, and counted from the tick
        // the previous event ran. Several events with delay 0 therefore run in one call.
        while (bitOff < eventCount &&
                board.turnTicks >= lastTick +
                        (cellData[4][bitOff] & 0xff) *
                                10) {
            switch (cellData[0][bitOff]) {
                case 29:
                    eventArg = cellData[3][bitOff];
                    if (((CommandHandler) cacheRef).hpValue < 0)
                        ((CommandHandler) cacheRef).hpValue = 50;
                    else ((CommandHandler) cacheRef).waitTicks = 50;
                    break;
                case 24:
                    curSym = cellData[3][bitOff];
                    if (curSym == 2) endState = 1;
                    break;
                case 27:
                    int type = cellData[5][bitOff] < 3 ? 0 : 1;
                    int countIndex = cellData[3][bitOff] % 3;
                    int rangeIndex = (cellData[3][bitOff] %
                            30) / 3;
                    // The parameter packs sideCode * 30 + rangeIndex * 3 + countIndex, so 47 gives
                    // side 1, range 5 and count 2. Side 0 runs branches 0 and 1, side 1 only
                    // branch 0, side 2 only branch 1, and side 3 none.
                    int sideCode = cellData[3][bitOff] / 30;
                    // branchIndex and currentSlot are shared fields that rebuildGrid also uses as
                    // loop variables, so nothing inside this loop may rebuild the grid.
                    for (branchIndex =
                         sideCode / 2; branchIndex <
                                    2 - (sideCode & 1);
                            branchIndex++) {
                        int tableKey = 128 + (type << 2) +
                                (branchIndex << 1);
                        for (currentSlot = 0;
                                currentSlot <
                                        lookupTable[offsets[126 + branchIndex] +
                                                countIndex];
                                currentSlot++) {
                            findFreeCell(
                                    127, cellData[1][bitOff],
                                    cellData[2][bitOff]);
                            // The roll picks a random entry from the half-open span that the range
                            // index selects.
                            byte rolled = lookupTable[offsets[tableKey] +
                                            lookupTable[offsets[tableKey + 1] + rangeIndex] +
                                            (nextRandom(-1) & 0xffff) %
                                                    (lookupTable[offsets[tableKey + 1] + rangeIndex + 1] -
                                                            lookupTable[offsets[tableKey + 1] + rangeIndex])];
                            // Highest allowed weight index not above the rolled value
                            int best = type * 7;
                            // best starts at type * 7, which acts as its floor.
                            for (int tier = type * 3 + 1;
                                    tier <=
                                            type * 3 +
                                                    2; tier++)
                                for (int idx2 =
                                     lookupTable[offsets[108 + (tier << 1)] +
                                             GameState.codeBuffer[tier]];
                                            idx2 <
                                                    lookupTable[offsets[108 + (tier << 1)] +
                                                            GameState.codeBuffer[tier] +
                                                            1];
                                        idx2++) {
                                    byte candidate;
                                    if ((candidate =
                                            lookupTable[offsets[107 + (tier << 1)] +
                                                    idx2]) <=
                                            rolled &&
                                            best <
                                                    candidate)
                                        best = candidate;
                                }
                            applyModifiers(weightTable[best],
                                    foundX, foundY, type,
                                    cellData[5][bitOff],
                                    0);
                        }
                    }
                    break;
                case 25:
                    eventTarget = cellData[3][bitOff];
                    // Both values are added in tens, and the score gains twice their sum, so 3 and
                    // 2 add 100.
                    playerStats[0][4] += (short)
                            ((cellData
                                    [1][bitOff] &
                                    0xff) *
                                    10);
                    playerStats[1][4] += (short)
                            ((cellData
                                    [2][bitOff] &
                                    0xff) *
                                    10);
                    ((CommandHandler) cacheRef).score += ((cellData
                                    [1][bitOff] &
                                    0xff) * 10 +
                            (cellData
                                    [2][bitOff] &
                                    0xff) * 10) << 1;
                    if ((((CommandHandler) cacheRef).flags3 &
                            2) != 0 && ((CommandHandler) cacheRef).index == -1
                            && ((CommandHandler) cacheRef).score != CommandHandler.computeScore())
                        ((CommandHandler) cacheRef).initSlot(5);
                    break;
                default:
                    break;
            }
            // lastTick is set after each event, so the next event's delay counts from this tick.
            bitOff++;
            lastTick = board.turnTicks;
        }
    }

    /**
     * Applies the configuration of level {@code n}: records it, sets flag bits in
     * {@code bitsC} and updates the code table.
     */
    final void applyLevelFlags(int n) {
        GameState.selectedItem = n;
// Levels outside 20 to 23 only record the selection. Flag bits are only ever set here, never
// cleared.
switch (n) {
    case 20:
        break;
    case 21:
        bitsC |= 0x2000L;
        bitsC |= 0x4000L;
        bitsC |= 0x2000000000L;
        bitsC |= 0x4000000000L;
        break;
    case 22:
        bitsC |= 0x7080L;
        bitsC |= 0x7000000000L;
        break;
    case 23:
        bitsC |= 0x117f80L;
        bitsC |= 0x157f00000000L;
        GameState.codeBuffer[0] = 0;
        GameState.codeBuffer[3] = 0;
        // The chained assignment sets both entries 5 and 2.
        GameState.codeBuffer[5] = 
        GameState.codeBuffer[2] = 0;
        return;
    default:
        return;
}
        // Levels 20 to 22 share the same code table entries
        GameState.codeBuffer[0] = 2;
        GameState.codeBuffer[3] = 3;
        GameState.codeBuffer[5] = 
        GameState.codeBuffer[2] = 1;
    }
}
