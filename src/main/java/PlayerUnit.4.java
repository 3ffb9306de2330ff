import java.util.Random;

public final class PlayerUnit {
    byte width;
    byte height;
    byte mapType;
    private byte[][][] layouts = new byte[3][2][96];
    private byte[][][] formations = new byte[2][3][10];
    private byte optionLevel;
    private byte optionSpeed;
    private byte optionMode;
    private byte optionMap;
    private byte[] scratch = new byte[400];
    byte[] terrain = new byte[400];
    byte[] visibility = new byte[400];
    byte[] slotMap = new byte[60];
    byte[] productionRates = new byte[6];
    private byte[] incomeRates = new byte[2];
    boolean[] playerReady = new boolean[2];
    byte[] unitTypes = new byte[14];
    byte[] levelData;
    long researchMask;
    long unlockMask;
    private int effectState;
    byte outcome;
    private int timer;
    private int player;
    private int entity;
    private int slot;
    static byte currentLevel;
    byte[][] history = new byte[6][100];
    private byte enemyDefeatRule;
    private byte playerDefeatRule;
    byte stage;
    private Random aiRandom;
    Random random;
    private byte[][][] patterns = new byte[5][8][8];
    private int scrollX;
    private int scrollY;
    private int cursorX;
    private int cursorY;
    private boolean[] slotActive = new boolean[3];
    private int selection;
    private int spawnX;
    private int spawnY;
    private int searchGroup;
    int searchSide;
    private int targetX;
    private int targetY;
    private int targetId;
    private short[] scaleTable = {1741, 1747, 1753, 1759, 1764, 1769, 1773, 1784, 1793, 1802, 1811};
    private ArtOfWarCanvas board;
    BattleView cacheRef;
    private byte[] tableData;
    private short[] tableOffsets;
    private short[][] occupancy;
    private byte[][] tiles;
    private byte[] state;
    private short[][] playerStats;
    private byte[][] paths;
    private byte[][] frameCounts;
    private byte[][] weaponStats;
    static byte[] sharedData;

    private void updateSlots() {
        slot = 0;
        while (slot < 3) {
            if (state[2020 + slot * 101 + entity] != 0 && state[2525 + slot * 101 + entity] == 0) {
                updateUnit(slot + 1);
            }
            if (state[2020 + slot * 101 + entity] != 0) {
                // Slot 0 turns only while 1414 is zero; other slots turn whenever their facing
                // differs from 707.
                if ((slot > 0 || state[1414 + entity] == 0) && state[404 + slot * 101 + entity] != state[707 + slot * 101 + entity]) {
                    updateUnitDirection(slot);
                }
                /* fire the slot's weapon while its burst is running */
                if ((state[2828 + entity] & 1 << slot) != 0) {
                    byte weapon = tableData[tableOffsets[44] + state[2323 + entity] * 3 + slot];
                    // With no burst length at table 57, the weapon fires once, when the slot
                    // counter equals table 56. With a length, it fires whenever counter % table56
                    // is 1 and the counter is below that length, e.g. step 3 and length 10 fire at
                    // 1, 4 and 7. Weapon 14 also fires at counter 2.
                    if (tableData[tableOffsets[57] + weapon] == 0 && state[2525 + slot * 101 + entity] == tableData[tableOffsets[56] + weapon] || tableData[tableOffsets[57] + weapon]
                            != 0 && state[2525 + slot * 101 + entity] % tableData[tableOffsets[56] + weapon] == 1
                            && state[2525 + slot * 101 + entity] < tableData[tableOffsets[57] + weapon]
                            || weapon == 14 && state[2525 + slot * 101 + entity] == 2) {
                        addUnit(state[0 + entity], state[101 + entity], state[202 + entity], state[303 + entity], state[2020 + slot * 101 + entity], entity, weapon,
                                state[3232 + slot * 101 + entity], 0, -1);
                    }
                }
            }
            // 114688 has bits 14 to 16 set, so units of type 14, 15 or 16 never realign idle
            // secondary slots. For other types, a slot with no target and no running burst turns
            // to the facing held at 404.
            if (slot > 0 && (114688 >> state[2323 + entity] & 1) == 0 && state[2020 + slot * 101 + entity] == 0
                    && (state[2828 + entity] & 1 << slot) == 0) {
                state[707 + slot * 101 + entity] = state[404 + entity];
                if (state[707 + slot * 101 + entity] != state[404 + slot * 101 + entity]) {
                    updateUnitDirection(slot);
                }
            }
            slot++;
        }
        if (state[202 + entity] == 0 && state[303 + entity] == 0) {
            // The frame cycles through frameCounts for the unit type only while both 202 and 303
            // are zero; otherwise it is held at -1.
            state[2424 + entity] = (byte) ((state[2424 + entity] + 1) % frameCounts[0][state[2323 + entity]]);
        } else {
            state[2424 + entity] = -1;
        }
        if (effectState != -1) {
            state[4949 + entity] = 0;
            applyAreaEffect(state[0 + entity], state[101 + entity]);
        }
    }

    private void tick() {
        player = 0;
        while (player < 2) {
            // Example: rate 10 with an upgrade term of 50 gives 10*150/100 = 15, and a roster
            // bonus of 4 gives 15*24/20 = 18. The roster bonus counts only while teamBases[player]
            // is not below board.counter.
            int income = incomeRates[player] * (100 + GameState.upgradeStrength[6] * GameState.dateBuffers[player][5] / 100) / 100
                    * (20 + (GameState.teamBases[player] >= board.counter ? GameState.teamRoster[player][15] : (byte) 0)) / 20;
            // Player p owns entities 50p+1 to 50p+50; these loops never visit index 0.
            this.entity = player * 50 + 1;
            while (this.entity <= (player + 1) * 50) {
                if (state[5454 + this.entity] != 0) {
                    if (state[5454 + this.entity] == -1) {
                        state[6565 + this.entity]++;
                        // A building marked -1 is removed when its counter at 6565 reaches 2. Its
                        // health is then zeroed, so the removal runs once.
                        if (state[6565 + this.entity] == 2) {
                            /* remove the destroyed building */
                            int index = this.entity;
                            PlayerUnit self = this;
                            int owner = (index - 1) / 50;
                            self.state[index + 5454] = 0;
                            if ((self.state[index + 5656] == 4 || self.state[index + 5656] == 12) && self.state[index + 6868] >= 0) {
                                // A research building lost mid-research clears that research's bit
                                // from researchMask.
                                self.researchMask &= ~(1L << self.state[6868 + self.entity]);
                            }
                            // This frees the whole footprint: typeStats[19] rows by typeStats[18]
                            // columns from the top-left cell at 6464/6363.
                            for (int row = self.state[index + 6464]; row < self.state[index + 6464] + self.board.typeStats[19][self.state[index + 5656]]; row++) {
                                for (int col = self.state[index + 6363]; col
                                        < self.state[index + 6363] + self.board.typeStats[18][self.state[index + 5656]]; col++) {
                                    self.occupancy[row][col] = 0;
                                }
                            }
                            self.playerStats[owner][1]--;
                            self.recalcRow(owner);
                            ((BattleScreen) self.cacheRef).hint = 4;
                            // Both branches end the same way: the owner's side gains stat 8 and
                            // the opposing side gains stat 6, written relative to activePlayer.
                            if (owner == self.board.activePlayer) {
                                self.playerStats[self.board.activePlayer][8]++;
                                self.playerStats[self.board.activePlayer ^ 1][6]++;
                            } else {
                                self.playerStats[self.board.activePlayer][6]++;
                                self.playerStats[self.board.activePlayer ^ 1][8]++;
                            }

                            /* update scores */
                            GameState.teamScores[owner ^ 1] += 200;
                            // The side that destroyed it gains 200 score and 100 count; the owner
                            // loses 100 score.
                            GameState.teamCounts[owner ^ 1] += 100;
                            ((BattleScreen) self.cacheRef).bonus += 600;
                            GameState.teamScores[owner] -= 100;
                            ((BattleScreen) self.cacheRef).bonus -= 200;
                            if ((((BattleScreen) self.cacheRef).flags3 & 2) != 0 && ((BattleScreen) self.cacheRef).index == -1
                                    && ((BattleScreen) self.cacheRef).bonus != BattleScreen.expectedBonus()) {
                                ((BattleScreen) self.cacheRef).initSlot(0);
                            }

                            /* check the defeat rules of the side that lost the building */
                            if (self.outcome == 0) {
                                // Rule 0: the side loses when stat 0 is at most 0 and stat 1 at
                                // most 7. Rule 1: it loses once no living building of a category
                                // that is a multiple of 3 remains. Above 50: losing any of the
                                // first rule-50 entities ends the game, e.g. 53 covers owner*50+1
                                // to owner*50+3. Outcome 1 marks the opposing side's loss and 2
                                // the active player's.
                                if (owner != self.board.activePlayer) {
                                    if (self.enemyDefeatRule == 0 && self.playerStats[owner][0] <= 0 && self.playerStats[owner][1] <= 7) {
                                        self.outcome = 1;
                                    }
                                    if (self.enemyDefeatRule == 1) {
                                        self.outcome = 1;
                                        for (int other = owner * 50 + 1; other <= (owner + 1) * 50; other++) {
                                            if ((self.state[other + 5454] + 1 & 0xff) > 1
                                                    && self.tableData[self.tableOffsets[106] + self.state[other + 5656]] % 3 == 0) {
                                                self.outcome = 0;
                                                break;
                                            }
                                        }
                                    }
                                    if (self.enemyDefeatRule > 50) {
                                        for (int other = owner * 50 + 1; other <= owner * 50 + self.enemyDefeatRule - 50; other++) {
                                            if ((self.state[other + 5454] + 1 & 0xff) <= 1) {
                                                self.outcome = 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (owner == self.board.activePlayer) {
                                    if (self.playerDefeatRule == 0 && self.playerStats[owner][0] <= 0 && self.playerStats[owner][1] <= 7) {
                                        self.outcome = 2;
                                    }
                                    if (self.playerDefeatRule == 1) {
                                        self.outcome = 2;
                                        for (int other = owner * 50 + 1; other <= (owner + 1) * 50; other++) {
                                            if ((self.state[other + 5454] + 1 & 0xff) > 1
                                                    && self.tableData[self.tableOffsets[106] + self.state[other + 5656]] % 3 == 0) {
                                                self.outcome = 0;
                                                break;
                                            }
                                        }
                                    }
                                    if (self.playerDefeatRule > 50) {
                                        for (int other = owner * 50 + 1; other <= owner * 50 + self.playerDefeatRule - 50; other++) {
                                            if ((self.state[other + 5454] + 1 & 0xff) <= 1) {
                                                self.outcome = 2;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            spawnEntry(state[5252 + this.entity], state[5353 + this.entity], (byte) 0, (byte) 0,
                                    tableData[tableOffsets[76] + state[5656 + this.entity]]);
                        }
                    } else if (!stepSlot()) {
                        byte weapon;
                        if ((weapon = tableData[tableOffsets[71] + state[5656 + this.entity]]) >= 0) {
                            applyMove(weapon);
                        }
                        if (tableData[tableOffsets[106] + state[5656 + this.entity]] % 3 > 0) {
                            attack();
                        }
                        if ((state[5656 + this.entity] == 4 || state[5656 + this.entity] == 12) && state[6868 + this.entity] >= 0) {
                            if ((board.counter & 3) == 0) {
                                state[6565 + this.entity]++;
                            }
                            // Research finishes when progress, advanced every fourth tick, reaches
                            // 6767 scaled by 20/(20+bonus). The id is then written into 6565, and
                            // 6868 goes back to -1.
                            if (state[6565 + this.entity] >= state[6767 + this.entity] * 20
                                    / (20 + (GameState.teamBases[player] >= board.counter ? GameState.teamRoster[player][12] : (byte) 0))) {
                                state[6565 + this.entity] = state[6868 + this.entity];
                                applyEvent(state[6868 + this.entity]);
                                researchMask |= 1L << state[6868 + this.entity];
                                state[6868 + this.entity] = -1;
                                // If the interface focuses this building (cursorIndex holds the
                                // negated id), focus moves on, and a negative result restores the
                                // previous focus.
                                if (-((BattleScreen) cacheRef).cursorIndex == this.entity) {
                                    ((BattleScreen) cacheRef).previousFocus = ((BattleScreen) cacheRef).focus;
                                    ((BattleScreen) cacheRef).focus = BattleView.nextFocus(((BattleScreen) cacheRef).focus, 1);
                                    if (((BattleScreen) cacheRef).focus < 0) {
                                        ((BattleScreen) cacheRef).focus = ((BattleScreen) cacheRef).previousFocus;
                                    }
                                    ((BattleScreen) cacheRef).dirty = true;
                                }
                                if (player == board.activePlayer) {
                                    ((BattleScreen) cacheRef).messageUntil = board.currentTime + 2000L;
                                    ((BattleScreen) cacheRef).messageKind = 2;
                                }
                            }
                        }
                        /* periodic income */
                        if (tableData[tableOffsets[106] + state[5656 + this.entity]] % 3 == 0 && (board.counter & 0x7f) == 127) {
                            // This is reached once every 128 ticks, when the low seven bits of the
                            // counter are all set, and only for buildings whose category is a
                            // multiple of 3.
                            short previous = playerStats[player][4];
                            playerStats[player][4] = (short) clamp(playerStats[player][4] + income, 0, 30000);
                            // The stored amount is held to 0..30000, and only the change actually
                            // applied is doubled into bonus.
                            int gained = playerStats[player][4] - previous;
                            ((BattleScreen) cacheRef).bonus += gained << 1;
                            if ((((BattleScreen) cacheRef).flags3 & 2) != 0 && ((BattleScreen) cacheRef).index == -1
                                    && ((BattleScreen) cacheRef).bonus != BattleScreen.expectedBonus()) {
                                ((BattleScreen) cacheRef).initSlot(4);
                            }
                            // Each further paying building of this side in the same tick gets 70
                            // percent of the previous amount, e.g. 18, then 12, then 8.
                            income = income * 7 / 10;
                            if (player == board.activePlayer) {
                                GameState.keyBuffer[7] = 0;
                            }
                        }
                    }
                }
                this.entity++;
            }
            // Rows are recalculated once every 10 ticks per side: player 0 on remainder 0, player
            // 1 on remainder 1.
            if (board.counter % 10 == player) {
                recalcRow(player);
            }
            player++;
        }
        advanceQueue();
        advanceEntries();
        updateUnits(true);
        rebuildGrid();
        // The counter advances only after all per-tick work, so every staggered check within one
        // tick sees the same value.
        board.counter++;
        // The timer runs from 0 to 200 ticks and then stays at -1.
        if (timer >= 0) {
            timer++;
            if (timer >= 200) {
                timer = -1;
            }
        }
    }

    private boolean stepSlot() {
        // A pending target request is handled once every 16 ticks, on the tick whose low four bits
        // match the entity's.
        if (state[5555 + entity] != 0 && (board.counter & 0xf) == (entity & 0xf)) {
            targetId = state[5555 + entity];
            // Positive ids are units read at 0/101; negative ids are buildings read at 5252/5353
            // plus the absolute id.
            targetX = targetId > 0 ? state[0 + targetId] : state[5252 - targetId];
            targetY = targetId > 0 ? state[101 + targetId] : state[5353 - targetId];
            beginSearch(state[5252 + entity], state[5353 + entity], 7, player);
            state[5555 + entity] = 0;
        }
        // A zero at 7171 stops the building. Its target and cooldown are cleared, and returning
        // true skips weapons, production and income for it.
        if (state[7171 + entity] == 0) {
            state[5757 + entity] = 0;
            state[6969 + entity] = -1;
            return true;
        }
        /* still under construction */
        if ((state[6060 + entity] & 1) != 0) {
            if (board.counter % 3 == entity % 3) {
                state[5454 + entity]++;
                // Health grows by one every third tick. Construction ends at the table maximum
                // scaled down by upgrades and roster bonus, e.g. 200 with a bonus of 5 finishes at
                // 200*20/25 = 160, after which health jumps to the full 200.
                if ((state[5454 + entity] & 0xff) >= (tableData[tableOffsets[70] + state[5656 + entity]] & 0xff) * 100
                        / (100 + GameState.upgradeStrength[2] * GameState.dateBuffers[player][3] / 100) * 20
                        / (20 + (GameState.teamBases[player] >= board.counter ? GameState.teamRoster[player][13] : (byte) 0))) {
                    state[6060 + entity] &= 0xfe;
                    state[5454 + entity] = tableData[tableOffsets[70] + state[5656 + entity]];
                    recalcRow(player);
                    if (player == board.activePlayer) {
                        ((BattleScreen) cacheRef).messageUntil = board.currentTime + 2000L;
                        ((BattleScreen) cacheRef).messageKind = 1;
                    }
                }
            }
            return true;
        }
        // Repair interval example: 300/20 = 15 ticks with no bonus, 12 with a bonus of 5. Health
        // rises by one per interval until it reaches the unsigned table maximum.
        int interval = 300 / (20 + (GameState.teamBases[player] >= board.counter ? GameState.teamRoster[player][14] : (byte) 0));
        if (board.counter % interval == entity % interval && (state[5454 + entity] & 0xff) < (tableData[tableOffsets[70] + state[5656 + entity]] & 0xff)) {
            state[5454 + entity]++;
        }
        return false;
    }

    private void applyMove(byte weapon) {
        // Targets are rechecked once per weapon period, offset by entity so buildings with the
        // same period do not all search on the same tick.
        if ((board.counter + entity) % weaponStats[2][weapon] == 0) {
            /* keep the current target only while it is alive and in range */
            if (state[5757 + entity] != 0) {
                byte weaponIndex = weapon;
                PlayerUnit self = this;
                byte target;
                int healthBase = (target = state[5757 + self.entity]) > 0 ? 1616 : 5454;
                int groupBase = target > 0 ? 3030 : 5858;
                int targetIndex = Math.abs(target);
                // Health is read unsigned. Adding 1 and masking maps -1 (destroyed) to 0 and 0 to
                // 1, so only values other than 0 and -1 count as alive. The target is also dropped
                // when its group no longer matches the one stored at 5959 when it was acquired.
                if ((self.state[healthBase + targetIndex] + 1 & 0xff) > 1 && self.state[5959 + self.entity] == self.state[groupBase + targetIndex]) {
                    PlayerUnit shooter = self;
                    int dx = (self.state[5757 + shooter.entity] > 0 ? shooter.state[0 + shooter.state[5757 + shooter.entity]]
                            : shooter.state[5252 - shooter.state[5757 + shooter.entity]]) - shooter.state[5252 + shooter.entity];
                    int dy = (shooter.state[5757 + shooter.entity] > 0 ? shooter.state[101 + shooter.state[5757 + shooter.entity]]
                            : shooter.state[5353 - shooter.state[5757 + shooter.entity]]) - shooter.state[5353 + shooter.entity];
                    // distance comes from a table covering a 31x31 neighbourhood
                    if ((dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15
                            ? (shooter.tableData[shooter.tableOffsets[4] + 31 * (dy + 15) + dx + 15] & 0xff) >> 3 : 127) <= self.weaponStats[1][weaponIndex]) {
                        self.state[7070 + self.entity] = (byte) self.computeCurrentCost();
                    } else {
                        self.state[5757 + self.entity] = 0;
                    }
                } else {
                    self.state[5757 + self.entity] = 0;
                }
            }
            /* look for a new target */
            if (state[5757 + entity] == 0) {
                byte weaponIndex = weapon;
                PlayerUnit self = this;
                byte range = weaponStats[1][weaponIndex];
                self.setSearchArea(self.state[5252 + self.entity], self.state[5353 + self.entity], range);
                self.searchGroup = self.player ^ 1;
                // Starting at player ^ 1 and stepping by 2 searches only opposing groups: 1 and 3
                // for player 0, 0 and 2 for player 1.
                while (self.searchGroup < 4) {
                    self.searchSide = self.searchGroup;
                    if (self.findTarget(self.state[5252 + self.entity], self.state[5353 + self.entity], -1, range, 0)) {
                        self.state[5757 + self.entity] = (byte) self.targetId;
                        self.state[5959 + self.entity] = self.targetId > 0 ? self.state[3030 + self.targetId] : self.state[5858 - self.targetId];
                        self.state[7070 + self.entity] = (byte) self.computeCurrentCost();
                        break;
                    }
                    self.searchGroup += 2;
                }
            }
        }
        // The cooldown at 6969 is -1 when idle. It counts up while a target is held or a cycle is
        // running, and at the weapon's period it wraps to 0 with a target or to -1 without one.
        if (state[6969 + entity] >= 0 || state[5757 + entity] != 0) {
            state[6969 + entity]++;
            if (state[6969 + entity] >= weaponStats[2][weapon]) {
                state[6969 + entity] = (byte) (state[5757 + entity] != 0 ? 0 : -1);
            }
        }
        // Buildings use the same burst rule on the cooldown counter, except that weapon 9 fires on
        // phase 0 instead of 1.
        if (state[5757 + entity] != 0 && state[6969 + entity] < tableData[tableOffsets[57] + weapon]
                && state[6969 + entity] % tableData[tableOffsets[56] + weapon] == (weapon == 9 ? 0 : 1)) {
            addUnit(state[5252 + entity], state[5353 + entity], tableData[tableOffsets[74] + (state[5656 + entity] << 1)],
                    tableData[tableOffsets[74] + (state[5656 + entity] << 1) + 1], state[5757 + entity], -entity, weapon, state[5959 + entity],
                    state[5656 + entity] != 7 && state[5656 + entity] != 14 ? 0 : 15, -1);
        }
    }

    private void attack() {
        if (state[6868 + entity] >= 0) {
            byte category = tableData[tableOffsets[106] + state[5656 + entity]];
            byte queued = tableData[tableOffsets[107 + (category << 1)] + tableData[tableOffsets[108 + (category << 1)] + GameState.techLevels[category]] + state[6868 + entity]];
            // Example: base 30 at rate 10 gives 30*10/10 = 30 progress steps, advanced every other
            // tick, and a bonus of 5 cuts this to 30*20/25 = 24. This runs only for category % 3
            // of 1 or 2, so the roster index is 10 or 11.
            int buildTime = tableData[tableOffsets[53] + unitTypes[queued]] * productionRates[tableData[tableOffsets[106] + state[5656 + entity]]] / 10 * 20
                    / (20 + (GameState.teamBases[player] >= board.counter ? GameState.teamRoster[player][10 + category % 3 - 1] : (byte) 0));
            if ((board.counter & 1) == 0) {
                state[6565 + entity]++;
                // While stat 0 is 50 or more, finished production is held one step short of done.
                if (playerStats[player][0] >= 50 && state[6565 + entity] >= buildTime) {
                    state[6565 + entity] = (byte) (buildTime - 1);
                }
            }
            boolean canPlace;
            // From version 10016, a free cell is searched before spawning, starting from the
            // middle cell of the building's bottom row, and production waits until one is found.
            // Older versions search at spawn time and skip the spawn if none is found.
            if (board.version >= 10016 && state[6565 + entity] >= buildTime && !(canPlace = findFreeCell(17,
                    state[6363 + entity] + board.typeStats[18][state[5656 + entity]] / 2,
                    state[6464 + entity] + board.typeStats[19][state[5656 + entity]] - 1))) {
                state[6565 + entity] = (byte) (buildTime - 1);
            }
            if (state[6565 + entity] >= buildTime) {
                boolean placed;
                int spawned;
                if ((placed = board.version < 10016
                        ? findFreeCell(25, state[6363 + entity] + board.typeStats[18][state[5656 + entity]] / 2,
                        state[6464 + entity] + board.typeStats[19][state[5656 + entity]] - 1) : true)
                        && (spawned = spawnUnit(unitTypes[queued], spawnX, spawnY, player, state[6666 + entity], 0)) > 0 && (state[6161 + entity] < state[6363 + entity]
                        || state[6262 + entity] < state[6464 + entity]
                        || state[6161 + entity] >= state[6363 + entity] + board.typeStats[18][state[5656 + entity]]
                        || state[6262 + entity] >= state[6464 + entity] + board.typeStats[19][state[5656 + entity]])) {
                    // A rally point at 6161/6262 outside the footprint becomes the new unit's
                    // destination, clamped to the map.
                    state[spawned + 1717] = (byte) clamp(state[6161 + entity], 0, this.width - 1);
                    state[spawned + 1818] = (byte) clamp(state[6262 + entity], 0, height - 1);
                }
                chooseRouteStep();
                if (player == board.activePlayer) {
                    GameState.keyBuffer[6] = 0;
                    ((BattleScreen) cacheRef).messageUntil = board.currentTime + 2000L;
                    ((BattleScreen) cacheRef).messageKind = 0;
                }
            }
            // A producing building does not run the 6767 branch below.
            return;
        }
        if (state[6767 + entity] >= 0) {
            chooseRouteStep();
        }
    }

    // Returns the first index of count consecutive free entries in slotMap, or -1.
    final byte findFreeRun(int count) {
        byte start = -1;
        byte length;
        // After a run of length L fails at pos, scanning resumes at pos+L+1, past the occupied
        // entry. Example: 0,0,1,0,0,0 with count 3 fails at 0 with length 2 and succeeds at 3. The
        // result is -1 when count exceeds 60, and 0 when count is 0.
        for (byte pos = 0; pos <= 60 - count; pos = (byte) ((byte) (pos + length) + 1)) {
            for (length = 0; length < count && slotMap[pos + length] == 0; length++) {}
            if (length >= count) {
                start = pos;
                break;
            }
        }
        return start;
    }
}
