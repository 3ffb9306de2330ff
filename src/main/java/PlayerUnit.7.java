import java.util.Random;

public final class PlayerUnit {
   byte width;
   byte height;
   byte difficulty;
   byte[] cachedCells = new byte[400];
   byte[] cachedRows = new byte[400];
   byte[] cachedFlags = new byte[400];
   byte[][][] blockBuf = new byte[2][4][400];
   private byte[] dirY = new byte[2];
   private byte[] bonusB = new byte[2];
   long bitsB;
   /**
    * Battle end state:
    * 0 = battle goes on
    * 1 = the side other than the active player has no units left
    * 2 = the active player's side has no units left
    */
   byte endState;
   private int side;
   /** Slot of the unit being updated; the field offsets into state are added to it. */
   private int baseIndex;
   private int bestScore;
   private int dangerCount;
   int eventCount;
   private byte curSym;
   private byte eventTarget;
   private Random privateRandom;
   Random random;
   private int deltaY;
   private int bestValue;
   /** X position of the free cell found by findFreeCell */
   private int foundX;
   /** Y position of the free cell found by findFreeCell */
   private int foundY;
   private ArtOfWarCanvas board;
   BattleView cacheRef;
   private byte[] lookupTable;
   /** Pre-computed offsets into lookupTable */
   private short[] offsets;
   private short[] rangeBounds;
   private short[] curveOffsets;
   /** Occupant of each map cell, indexed [y][x] */
   private short[][] cellGrid;
   /** Per-unit data, one field every 101 entries, indexed by unit slot */
   private byte[] state;
   /** Per-side counters; [side][0] is the number of live units */
   private short[][] playerStats;
   /** Unit lists per group; entry 50 holds the list length */
   private byte[][] pieceLists;
   private byte[][] costTable;
   private byte[][] delayTable;

   /** Places a new unit in the first free slot of the side; returns the slot or -1. */
   private int spawnUnit(byte kind, int x, int y, int side, int level, int extra) {
      // At 50 live units every slot of the side is taken.
      if(this.playerStats[side][0] >= 50) return -1;

      // Side s owns slots s*50+1 to (s+1)*50, so side 0 uses 1-50 and side 1 uses 51-100; a zero
      // in field 1616 marks a slot as free.
      for(byte slot = (byte)(side * 50 + 1); slot <= (side + 1) * 50; ++slot) {
         if(this.state[slot + 1616] == 0) {
            this.state[slot + 1717] = (byte)x;
            this.state[slot + 0] = (byte)x;
            this.state[slot + 1818] = (byte)y;
            this.state[slot + 101] = (byte)y;
            this.state[slot + 202] = 0;
            this.state[slot + 303] = 0;
            this.state[slot + 2323] = kind;
            this.state[slot + 1616] = this.lookupTable[this.offsets[53] + kind];
            // One random facing 0-7 fills all six facing fields, so current and wanted facing
            // agree on spawn.
            byte facing = (byte)(nextRandom(0) & 7);
            this.state[slot + 909] = facing;
            this.state[slot + 808] = facing;
            this.state[slot + 707] = facing;
            this.state[slot + 606] = facing;
            this.state[slot + 505] = facing;
            this.state[slot + 404] = facing;
            this.state[slot + 1111] = 0;
            this.state[slot + 1212] = 0;
            this.state[slot + 1313] = 0;
            this.state[slot + 1414] = 0;
            this.state[slot + 3535] = -1;
            this.state[slot + 4545] = 0;
            this.state[slot + 2222] = 0;
            this.state[slot + 2121] = 0;
            this.state[slot + 2020] = 0;
            this.state[slot + 1919] = 0;
            this.state[slot + 5050] = 0;
            this.state[slot + 4949] = 0;
            // Each spawn gets a fresh stamp from phaseCounter; updateUnit compares stored stamps
            // with it to notice that a targeted slot was reused by another unit.
            this.state[slot + 3030] = this.board.phaseCounter;
            ++this.board.phaseCounter;
            this.state[slot + 2424] = 0;
            this.state[slot + 1515] = 0;
            this.state[slot + 4848] = (byte)level;
            this.state[slot + 2727] = 0;
            this.state[slot + 2626] = 0;
            this.state[slot + 2525] = 0;
            this.state[slot + 5151] = -1;
            this.state[slot + 2828] = 0;
            this.state[slot + 2929] = 0;
            // removeUnit clears this cell only if it still holds this slot.
            this.cellGrid[y][x] = (short)slot;
            ++this.playerStats[side][0];
            this.insertCell(slot);
            return slot;
         }
      }

      return -1;
   }

   /** Searches outward in a spiral for a free cell; the result goes to foundX and foundY. */
   private boolean findFreeCell(int maxRing, int startX, int startY) {
      // Walks a square spiral: ring r moves r cells along x, then r along y, then the direction
      // flips. From (5,5) the cells tried are (6,5), (6,6), (5,6), (4,6), (4,5), (4,4) and so on.
      // The start cell itself is never tested.
      byte ring = 0;
      byte step = 1;
      byte[] offset = new byte[2];

      while(ring < maxRing) {
         ++ring;

         for(byte axis = 0; axis < 2; ++axis) {
            for(byte i = 0; i < ring; ++i) {
               offset[axis] += step;
               if(startX + offset[0] >= 0 && startX + offset[0] < this.width && startY + offset[1] >= 0 && startY + offset[1] < this.height && (this.cellGrid[startY + offset[1]][startX + offset[0]] == 0 || this.cellGrid[startY + offset[1]][startX + offset[0]] >= 121 && this.cellGrid[startY + offset[1]][startX + offset[0]] <= 123)) {
                  this.foundX = startX + offset[0];
                  this.foundY = startY + offset[1];
                  return true;
               }
            }
         }

         step = (byte)(-step);
      }

      // After maxRing rings without a free cell, foundX and foundY keep their old values.
      return false;
   }

   private void removeUnit(int unit, boolean silent) {
      // Slots 1-50 give owner 0, slots 51-100 owner 1.
      int owner = (unit - 1) / 50;
      this.state[unit + 1616] = 0;
      if(this.cellGrid[this.state[unit + 101]][this.state[unit + 0]] == unit) {
         // The cell gets back what lay under the unit, kept in field 4949, or 127 when flag 8 is
         // set.
         this.cellGrid[this.state[unit + 101]][this.state[unit + 0]] = (short)((this.state[unit + 2828] & 8) == 0?this.state[unit + 4949]:127);
      }

      // With flag 16 the cell ahead in the facing direction is released too: a 127 there is
      // restored from field 5050, and an enemy unit there loses its flag 8. The x step is at
      // +facing in the lookup, the y step at +8+facing.
      if((this.state[unit + 2828] & 16) != 0) {
         short occupant;
         if((occupant = this.cellGrid[this.state[unit + 101] + this.lookupTable[this.offsets[1] + 8 + this.state[unit + 404]]][this.state[unit + 0] + this.lookupTable[this.offsets[1] + this.state[unit + 404]]]) == 127) {
            this.cellGrid[this.state[unit + 101] + this.lookupTable[this.offsets[1] + 8 + this.state[unit + 404]]][this.state[unit + 0] + this.lookupTable[this.offsets[1] + this.state[unit + 404]]] = (short)this.state[unit + 5050];
         } else if(occupant > (owner ^ 1) * 50 && occupant <= ((owner ^ 1) + 1) * 50) {
            this.state[occupant + 2828] = (byte)(this.state[occupant + 2828] & -9);
         }
      }

      --this.playerStats[owner][0];
      if(unit > this.board.activePlayer * 50 && unit <= (this.board.activePlayer + 1) * 50) {
         for(int list = 0; list <= 4; ++list) {
            if((this.state[unit + 2929] & 1 << list) != 0) {
               // Entry 50 holds the length; removal shifts the tail left, so order is kept.
               for(int pos = 0; pos < this.pieceLists[list][50]; ++pos) {
                  if(this.pieceLists[list][pos] == unit) {
                     while(pos < this.pieceLists[list][50] - 1) {
                        this.pieceLists[list][pos] = this.pieceLists[list][pos + 1];
                        ++pos;
                     }

                     --this.pieceLists[list][50];
                     if(list > 0) {
                        GameState.keyBuffer[list - 1] = 0;
                        if(((CommandHandler)this.cacheRef).animPhase == list && this.pieceLists[list][50] <= 0) {
                           ((CommandHandler)this.cacheRef).animPhase = 0;
                        }
                     }
                     break;
                  }
               }
            }
         }

         GameState.keyBuffer[4] = 0;
      }

      // The kind's value is scaled by the unit's distance to the two opposing points against twice
      // the gap between the two sides' first points. Example: value 10, distance sum 12 and gap 6
      // give 10 * 3 * 12 / 12 = 30.
      int gain = this.lookupTable[this.offsets[54] + this.state[unit + 2323]] * 3 * (Math.abs(this.state[unit + 0] - ((CommandHandler)this.cacheRef).table[owner ^ 1][0][0]) + Math.abs(this.state[unit + 101] - ((CommandHandler)this.cacheRef).table[owner ^ 1][0][1]) + Math.abs(this.state[unit + 0] - ((CommandHandler)this.cacheRef).table[owner ^ 1][1][0]) + Math.abs(this.state[unit + 101] - ((CommandHandler)this.cacheRef).table[owner ^ 1][1][1])) / (2 * (Math.abs(((CommandHandler)this.cacheRef).table[owner][0][0] - ((CommandHandler)this.cacheRef).table[owner ^ 1][0][0]) + Math.abs(((CommandHandler)this.cacheRef).table[owner][0][1] - ((CommandHandler)this.cacheRef).table[owner ^ 1][0][1])));
      GameState.teamScores[owner ^ 1] += gain;
      GameState.teamCounts[owner ^ 1] += gain / 2;
      ((CommandHandler)this.cacheRef).pendingScore += gain + gain / 2 << 1;
      int loss = this.lookupTable[this.offsets[55] + this.state[unit + 2323]] * 3 * (Math.abs(this.state[unit + 0] - ((CommandHandler)this.cacheRef).table[owner ^ 1][0][0]) + Math.abs(this.state[unit + 101] - ((CommandHandler)this.cacheRef).table[owner ^ 1][0][1]) + Math.abs(this.state[unit + 0] - ((CommandHandler)this.cacheRef).table[owner ^ 1][1][0]) + Math.abs(this.state[unit + 101] - ((CommandHandler)this.cacheRef).table[owner ^ 1][1][1])) / (2 * (Math.abs(((CommandHandler)this.cacheRef).table[owner][0][0] - ((CommandHandler)this.cacheRef).table[owner ^ 1][0][0]) + Math.abs(((CommandHandler)this.cacheRef).table[owner][0][1] - ((CommandHandler)this.cacheRef).table[owner ^ 1][0][1])));
      GameState.teamScores[owner] -= loss;
      ((CommandHandler)this.cacheRef).pendingScore -= loss << 1;
      // With flags3 bit 2 set and index at -1, a mismatch with computeScore goes to initSlot, with
      // 1 after the kill score and 2 after the bonus.
      if((((CommandHandler)this.cacheRef).flags3 & 2) != 0 && ((CommandHandler)this.cacheRef).index == -1 && ((CommandHandler)this.cacheRef).pendingScore != CommandHandler.computeScore()) {
         ((CommandHandler)this.cacheRef).initSlot(1);
      }

      if(owner == this.board.activePlayer) {
         ++this.playerStats[this.board.activePlayer][7];
         this.playerStats[this.board.activePlayer][9] -= this.lookupTable[this.offsets[55] + this.state[unit + 2323]];
         ++this.playerStats[this.board.activePlayer ^ 1][5];
         this.playerStats[this.board.activePlayer ^ 1][9] += this.lookupTable[this.offsets[54] + this.state[unit + 2323]];
      } else {
         ++this.playerStats[this.board.activePlayer][5];
         this.playerStats[this.board.activePlayer][9] += this.lookupTable[this.offsets[54] + this.state[unit + 2323]];
         ++this.playerStats[this.board.activePlayer ^ 1][7];
         this.playerStats[this.board.activePlayer ^ 1][9] -= this.lookupTable[this.offsets[55] + this.state[unit + 2323]];
      }

      short before = this.playerStats[owner ^ 1][4];
      this.playerStats[owner ^ 1][4] = (short)clamp(this.playerStats[owner ^ 1][4] + this.rangeBounds[this.curveOffsets[5] + this.state[unit + 2323]] * this.bonusB[owner ^ 1] / 100, 0, 30000);
      // Measured after the clamp to 0-30000, so pendingScore receives only the change that really
      // landed.
      int gained = this.playerStats[owner ^ 1][4] - before;
      ((CommandHandler)this.cacheRef).pendingScore += gained << 1;
      if((((CommandHandler)this.cacheRef).flags3 & 2) != 0 && ((CommandHandler)this.cacheRef).index == -1 && ((CommandHandler)this.cacheRef).pendingScore != CommandHandler.computeScore()) {
         ((CommandHandler)this.cacheRef).initSlot(2);
      }

      // The first end state set stays; since owner either is the active player or is not, at most
      // one check can fire per call.
      if(this.endState == 0) {
         if(owner != this.board.activePlayer && this.curSym == 0 && this.playerStats[owner][0] <= 0 && this.playerStats[owner][1] <= 7) {
            this.endState = 1;
         }

         if(owner == this.board.activePlayer && this.eventTarget == 0 && this.playerStats[owner][0] <= 0 && this.playerStats[owner][1] <= 7) {
            this.endState = 2;
         }
      }

   }

   private boolean updateUnit(int unit) {
      int direction = 0;
      if(unit > 0) {
         direction = this.computeDistance(unit);
      }

      // A positive target is a unit slot, a negative one indexes the second table through the 5252
      // bases, 126 is checked against cellGrid values 1001-1200, and other values above 100 aim at
      // the stored destination.
      byte target = this.state[1919 + unit * 101 + this.baseIndex];
      int xBase = target > 0?0:5252;
      int yBase = target > 0?101:5353;
      int liveBase = target > 0?1616:5454;
      int stampBase = target > 0?3030:5858;
      int targetIndex = Math.abs(target);
      int ownCost = this.rangeCode(this.state[0 + this.baseIndex], this.state[101 + this.baseIndex]) >> 3;
      boolean ownInRange = ownCost <= this.costTable[1][this.state[2323 + this.baseIndex]];
      int cost = this.computeCost(unit);
      boolean targetInRange = cost <= this.costTable[1][this.state[2323 + this.baseIndex]];
      if(unit == 0 && targetInRange) {
         if(targetIndex <= 100 && xBase == 0) {
            this.state[1717 + this.baseIndex] = this.state[xBase + targetIndex];
            this.state[1818 + this.baseIndex] = this.state[yBase + targetIndex];
         }

         this.bestScore = this.costTable[3][this.state[2323 + this.baseIndex]];
      }

      if(unit == 0 && targetInRange) {
         this.dangerCount = cost;
      }

      // When the main target field holds 127 and this sub-slot cannot reach it, the sub-slot and
      // the main target are dropped together.
      if(this.state[1919 + this.baseIndex] == 127 && unit > 0 && cost > this.delayTable[1][this.lookupTable[this.offsets[44] + this.state[2323 + this.baseIndex] * 3 + (unit - 1)]]) {
         this.state[2828 + this.baseIndex] &= ~(1 << unit - 1);
         this.state[1515 + this.baseIndex] = 0;
         this.state[1919 + this.baseIndex] = 0;
         this.state[1919 + unit * 101 + this.baseIndex] = 0;
         return false;
      }

      // The target is released when its slot holds 0 or -1, when its stamp no longer matches so
      // the slot now holds another unit, when it is out of reach, or when a sub-slot would need a
      // wider turn than isWithinRange allows. Mask 114688 has bits 14-16; 65536 >> kind & 1 is 1
      // only for kind 16, so that kind also drops a target at cost 1.
      if(targetIndex == 126 && (unit > 0 && (cost > this.delayTable[1][this.lookupTable[this.offsets[44] + this.state[2323 + this.baseIndex] * 3 + (unit - 1)]] || this.state[1414 + this.baseIndex] == 1 && !this.isWithinRange(direction,unit)) || this.cellGrid[this.state[1818 + this.baseIndex]][this.state[1717 + this.baseIndex]] < 1001 || this.cellGrid[this.state[1818 + this.baseIndex]][this.state[1717 + this.baseIndex]] > 1200) || targetIndex <= 100 && (((this.state[liveBase + targetIndex] + 1 & 255) <= 1 || this.state[3131 + unit * 101 + this.baseIndex] != this.state[stampBase + targetIndex]) && (targetInRange || this.state[1515 + this.baseIndex] <= 0) || ownInRange && !targetInRange || (unit > 0 || (114688 & 1 << this.state[2323 + this.baseIndex]) != 0 || (this.state[2828 + this.baseIndex] & 64) != 0) && (cost > (unit > 0?this.delayTable[1][this.lookupTable[this.offsets[44] + this.state[2323 + this.baseIndex] * 3 + (unit - 1)]]:this.costTable[3][this.state[2323 + this.baseIndex]]) || cost <= (65536 >> this.state[2323 + this.baseIndex] & 1)) || unit > 0 && this.state[1414 + this.baseIndex] == 1 && !this.isWithinRange(direction,unit))) {
         if(unit > 0) {
            this.state[2828 + this.baseIndex] &= ~(1 << unit - 1);
         } else {
            this.state[1515 + this.baseIndex] = 0;
            this.state[1111 + this.baseIndex] = 0;
            // Dropping the main target resets the destination to the current position.
            this.state[1717 + this.baseIndex] = this.state[0 + this.baseIndex];
            this.state[1818 + this.baseIndex] = this.state[101 + this.baseIndex];
            this.dangerCount = 0;
            this.bestScore = 0;
         }

         this.state[1919 + unit * 101 + this.baseIndex] = 0;
         return false;
      }

      if(unit != 0) {
         // While the sub-slot's flag bit is clear only the wanted facing is set, and the bit is
         // set once the current facing matches; after that both facings follow the target
         // directly.
         if((this.state[2828 + this.baseIndex] & 1 << unit - 1) == 0) {
            this.state[707 + (unit - 1) * 101 + this.baseIndex] = (byte)direction;
            if(this.state[404 + (unit - 1) * 101 + this.baseIndex] == this.state[707 + (unit - 1) * 101 + this.baseIndex]) {
               this.state[2828 + this.baseIndex] |= 1 << unit - 1;
            }
         } else {
            this.state[404 + (unit - 1) * 101 + this.baseIndex] = this.state[707 + (unit - 1) * 101 + this.baseIndex] = (byte)direction;
            // Mask 16447 has bits 0-5 and 14, so with kind below 14 only kinds 0-5 also turn the
            // unit's own facing, and only when field 1414 is 0.
            if((16447 & 1 << this.state[2323 + this.baseIndex]) != 0 && this.state[1414 + this.baseIndex] == 0 && this.state[2323 + this.baseIndex] < 14) {
               this.state[707 + this.baseIndex] = this.state[404 + this.baseIndex] = (byte)direction;
            }
         }
      }

      return true;
   }

   private int computeCost(int idx) {
      byte target = this.state[1919 + idx * 101 + this.baseIndex];
      // For a mode 3 target the own position is clamped into the target's extent, so the nearest
      // cell of that area is measured.
      int dx = (idx != 0 && target <= 100?(target > 0?this.state[target + 0]:(this.lookupTable[this.offsets[59] + this.lookupTable[this.offsets[44] + this.state[2323 + this.baseIndex] * 3 + idx - 1]] != 3?this.state[5252 - target]:this.clamp(this.state[0 + this.baseIndex],this.state[6363 - target],this.state[6363 - target] + this.board.spriteCommands[18][this.state[5656 - target]] - 1))):this.state[1717 + this.baseIndex]) - this.state[0 + this.baseIndex];
      int dy = (idx != 0 && target <= 100?(target > 0?this.state[target + 101]:(this.lookupTable[this.offsets[59] + this.lookupTable[this.offsets[44] + this.state[2323 + this.baseIndex] * 3 + idx - 1]] != 3?this.state[5353 - target]:this.clamp(this.state[101 + this.baseIndex],this.state[6464 - target],this.state[6464 - target] + this.board.spriteCommands[19][this.state[5656 - target]] - 1))):this.state[1818 + this.baseIndex]) - this.state[101 + this.baseIndex];
      // The 31x31 table is centred on dx = dy = 0; the top five bits of an entry are the cost, and
      // 127 means outside the window. Example: dx 2, dy -1 reads entry 31 * 14 + 17 = 451.
      return dx <= 15 && dy <= 15 && dx >= -15 && dy >= -15?(this.lookupTable[this.offsets[4] + 31 * (dy + 15) + dx + 15] & 255) >> 3:127;
   }

   private int computeDistance(int idx) {
      byte target;
      int dx = ((target = this.state[1919 + idx * 101 + this.baseIndex]) > 100?this.state[1717 + this.baseIndex]:(target > 0?this.state[target + 0]:(idx != 0 && this.lookupTable[this.offsets[59] + this.lookupTable[this.offsets[44] + this.state[2323 + this.baseIndex] * 3 + idx - 1]] == 3?this.clamp(this.state[0 + this.baseIndex],this.state[6363 - target],this.state[6363 - target] + this.board.spriteCommands[18][this.state[5656 - target]] - 1):this.state[5252 - target]))) - this.state[0 + this.baseIndex];
      int dy = (target > 100?this.state[1818 + this.baseIndex]:(target > 0?this.state[target + 101]:(idx != 0 && this.lookupTable[this.offsets[59] + this.lookupTable[this.offsets[44] + this.state[2323 + this.baseIndex] * 3 + idx - 1]] == 3?this.clamp(this.state[101 + this.baseIndex],this.state[6464 - target],this.state[6464 - target] + this.board.spriteCommands[19][this.state[5656 - target]] - 1):this.state[5353 - target]))) - this.state[101 + this.baseIndex];
      // The low three bits of the same entry give the direction 0-7; 0 is returned outside the
      // window.
      return Math.abs(dx) <= 15 && Math.abs(dy) <= 15?this.lookupTable[this.offsets[4] + 31 * (dy + 15) + dx + 15] & 7:0;
   }

   private int computeCurrentCost() {
      int dx = (this.state[5757 + this.baseIndex] > 0?this.state[0 + this.state[5757 + this.baseIndex]]:this.state[5252 - this.state[5757 + this.baseIndex]]) - this.state[5252 + this.baseIndex];
      int dy = (this.state[5757 + this.baseIndex] > 0?this.state[101 + this.state[5757 + this.baseIndex]]:this.state[5353 - this.state[5757 + this.baseIndex]]) - this.state[5353 + this.baseIndex];
      return Math.abs(dx) <= 15 && Math.abs(dy) <= 15?this.lookupTable[this.offsets[4] + 31 * (dy + 15) + dx + 15] & 7:0;
   }

   /** Whether the turn between the given direction and the unit's facing, wrapping over 8 directions, is within the allowed limit. */
   private boolean isWithinRange(int facingA, int slot) {
      int low = Math.min(facingA, this.state[404 + this.baseIndex]);
      int high = Math.max(facingA, this.state[404 + this.baseIndex]);
      // Example: facings 1 and 7 are 2 steps apart, not 6.
      return Math.min(high - low, low + 8 - high) <= this.lookupTable[this.offsets[51] + this.lookupTable[this.offsets[44] + this.state[2323 + this.baseIndex] * 3 + (slot - 1)]];
   }

   final void recalcRow(int row) {
      short previous = 0;
      // Only the active player's row keeps the old capacity, so keyBuffer[8] is reset when it
      // grows.
      if(this.side == this.board.activePlayer) {
         previous = this.board.playerScores[row][3];
      }

      this.board.playerScores[row][3] = 0;
      this.board.playerScores[row][2] = 0;

      for(int slot = row * 50 + 1; slot <= (row + 1) * 50; ++slot) {
         // Adding 1 and masking to 255 excludes the values 0 and -1.
         if((this.state[slot + 5454] + 1 & 255) > 1) {
            if((this.state[slot + 5656] == 1 || this.state[slot + 5656] == 9) && (this.state[slot + 6060] & 1) == 0) {
               this.board.playerScores[row][3] += this.dirY[row];
            }

            this.board.playerScores[row][2] += this.lookupTable[this.offsets[72] + this.state[slot + 5656]];
         }
      }

      if(this.side == this.board.activePlayer && previous < this.board.playerScores[row][3]) {
         GameState.keyBuffer[8] = 0;
      }

      int used = 0;

      // Capacity in column 3 is handed out in slot order; a slot that does not fit gets 0 in field
      // 7171, while later, smaller needs may still fit.
      for(int slot = row * 50 + 1; slot <= (row + 1) * 50; ++slot) {
         if((this.state[slot + 5454] + 1 & 255) > 1) {
            if(used + this.lookupTable[this.offsets[72] + this.state[slot + 5656]] <= this.board.playerScores[row][3]) {
               this.state[slot + 7171] = 1;
               used += this.lookupTable[this.offsets[72] + this.state[slot + 5656]];
            } else {
               this.state[slot + 7171] = 0;
            }
         }
      }

   }
}
