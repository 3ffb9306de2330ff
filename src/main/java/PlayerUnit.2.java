import java.util.Random;

public final class PlayerUnit {
    byte width, height;
    short[] chainNext = new short[400];
    private byte[][] counts = new byte[2][2];
    private byte[] cellCtx = new byte[6];
    private byte[] branchCosts = new byte[3];
    private byte[] branchLengths = new byte[3];
    private byte[][][] branchPaths = new byte[3][2][96];
    private byte[] branchOrder = new byte[3];
    private byte[][][] candidates = new byte[2][3][10];
    private byte[] costs = new byte[10];
    private byte flagA, cursorX, cursorY, dirIndex, count;
    private byte[] flagBuf = new byte[2];
    byte[] offsetX = new byte[400];
    byte[] cachedCells = new byte[400];
    byte[][][] blockBuf = new byte[2][4][400];
    byte[] lineBuffer = new byte[60];
    private int side, baseIndex;
    private byte[][][] cellPositions;
    Random random;
    private int branchIndex, currentSlot, lastResult, branch, deltaY, direction, bestValue;
    private boolean[] branchBlocked = new boolean[3];
    private byte[][] moveBuf = new byte[2][50];
    private byte ctxR, ctxS, ctxT; // counters
    private boolean active = true;
    private byte newLength;
    private int bestX, bestY, bestIndex;
    private ArtOfWarCanvas board;
    BattleView cacheRef;
    private byte[] lookupTable;
    private short[] offsets, rangeBounds, curveOffsets;
    private short[][] cellGrid; // unit index per cell
    private byte[] state;
    private byte[][] costTable;

    private byte scoreMove(int startX, int startY, int endX, int endY) {
        ctxS = 0;
        if (((1 << state[2323+baseIndex]) & 114688) != 0 || ((state[2828+baseIndex] & 64) != 0)) {
            if (state[1919+baseIndex] == 127) return 0;
            if (state[4545+baseIndex] == 0) clearState();            
        } else {
            ctxR = decodePath(startX, startY, endX, endY);
            for (ctxT = 0; ctxT < ctxR; ctxT++) {
                // ctxS is the number of cells written so far, passed along so each run continues
                // after the previous one.
                ctxS += decodeRun(moveBuf[1][ctxT], moveBuf[0][ctxT], moveBuf[1][ctxT+1], moveBuf[0][ctxT+1], ctxS);
                if (!branchBlocked[0] && !branchBlocked[1]) break;
            }
        }
        if (ctxS == 0 && state[1919+baseIndex] == 0) {
            // The counter moves away from zero. From 0 it goes negative, while a positive value
            // keeps rising. Either way, 5 in a row triggers the reset.
            state[1515+baseIndex] += state[1515+baseIndex] > 0 ? 1 : -1;
            if (state[1515+baseIndex] >= 5 || state[1515+baseIndex] <= -5) { // no progress 5 times in a row
                clearState();
                if (state[3535+baseIndex] >= 0) updateTargetPosition();
            }
        }
        return ctxS;
    }

    private void clearState() {
        state[1515+baseIndex] = 0;
        state[3535+baseIndex] = -1;
        // The target is reset to the unit's own cell.
        state[1717+baseIndex] = state[0+baseIndex];
        state[1818+baseIndex] = state[101+baseIndex];
        state[1919+baseIndex] = 0;
    }

    private void refineMove(int startX, int startY, int endX, int endY) {
        if (costTable[3][state[2323+baseIndex]] <= 0) {
            state[1111+baseIndex] = scoreMove(startX, startY, endX, endY);
            state[2828+baseIndex] &= -33; // clear flag 0x20
            return;
        }
        // Clearing active makes enemy cells passable. The scan below then finds the first enemy
        // the path runs into.
        active = false; state[1111+baseIndex] = scoreMove(startX, startY, endX, endY); active = true;
        int min = Math.min(costTable[3][state[2323+baseIndex]], state[1111+baseIndex]);
        byte idx;
        for (idx = 0; idx < min; idx++)
            if (cellGrid[cellPositions[1][baseIndex][idx]][cellPositions[0][baseIndex][idx]] >= 
                rangeBounds[curveOffsets[2]+((side ^ 1) << 1)] && cellGrid[cellPositions[1][baseIndex][idx]][cellPositions[0][baseIndex][idx]] <= 
                    rangeBounds[curveOffsets[2]+((side ^ 1) << 1)+1]) break; // would hit an enemy
        if (idx < min) {
            byte pickX = cellPositions[0][baseIndex][idx];
            byte pickY = cellPositions[1][baseIndex][idx];
            byte bestXLocal = pickX;
            int oldLength = state[1111+baseIndex] - state[1010+baseIndex];
            byte lastX = cellPositions[0][baseIndex][state[1111+baseIndex]-1];
            byte lastY = cellPositions[1][baseIndex][state[1111+baseIndex]-1];
            newLength = 0;
            state[1111+baseIndex] = scoreMove(state[101+baseIndex], state[0+baseIndex], lastY, lastX);
            if (newLength > oldLength+10 || newLength >= 50 || oldLength >= 50 || newLength < oldLength) {
                bestIndex = 126; bestX = bestXLocal; bestY = pickY;
                refreshCell(baseIndex, 0, false); 
            }
        }
        state[2828+baseIndex] &= -33; // clear flag 0x20
    }

    // Build three candidate branches using direct ratio-based pixel stepping
    private void buildBranches(int startX, int startY, int endX, int endY) {
        try {
            int dy = endY-startY; // determine octant
            int dx = endX-startX;
            cursorY = 0;
            if (dx > 0) cursorY += 4; else dx = -dx;
            if (dy > 0) cursorY += 2; else dy = -dy;
            // cursorY becomes an octant index from 0 to 7: 4 if dx > 0, 2 if dy > 0, 1 if |dx| >
            // |dy|. flagBuf[0] holds the straight step count and flagBuf[1] the diagonal step
            // count. For example, dx=5 and dy=2 give 3 straight and 2 diagonal steps.
            if (dx > dy) { cursorY++; flagBuf[0] = (byte)(dx - dy); flagBuf[1] = (byte)dy; }
            else { flagBuf[0] = (byte)(dy - dx); flagBuf[1] = (byte)dx; }
            for (branchIndex = 0; branchIndex < 3; ++branchIndex) { // initialize accumulators
                cellCtx[branchIndex*2] = (byte) startX;
                cellCtx[branchIndex*2+1] = (byte) startY;
            }
            for (branchIndex = 0; branchIndex < 3; branchIndex++) {
                // The length is the Chebyshev distance, clamped to the path buffer.
                branchLengths[branchIndex] = (byte) clamp(flagBuf[0]+flagBuf[1], 0, branchPaths[0][0].length);
                branchCosts[branchIndex] = 0;
            }
            for (branch = 0; branch < 2; branch++) { // branches 0 and 1: straight and diagonal runs in opposite order
                lastResult = 0;
                // Branch 0 visits run 0 then run 1, stopping at 2. Branch 1 visits run 1 then run
                // 0, stopping at -1. lastResult carries the path index across both runs.
                for (branchIndex = branch; branchIndex != 2-3*branch; branchIndex += 1-2*branch) {
                    for (currentSlot = 0; currentSlot < flagBuf[branchIndex] && lastResult < branchPaths[0][0].length; currentSlot++, lastResult++) {
                        // Each octant has 4 table bytes: the straight step x,y followed by the
                        // diagonal step x,y.
                        cellCtx[branch*2] += lookupTable[offsets[0]+cursorY*4+branchIndex*2];
                        cellCtx[branch*2+1] += lookupTable[offsets[0]+cursorY*4+branchIndex*2+1];
                        branchPaths[branch][0][lastResult] = cellCtx[branch*2];
                        branchPaths[branch][1][lastResult] = cellCtx[branch*2+1];
                        branchCosts[branch] += cellGrid[cellCtx[2*branch+1]][cellCtx[2*branch]] == 0 ? 0 : cellWeight(cellCtx[2*branch], cellCtx[2*branch+1]);
                    }
                }
            }
            branch = 0; deltaY = 0;
            // The ratio is scaled by 50. Each straight step subtracts 50 and each diagonal step
            // adds the ratio, which spreads the diagonal steps evenly. For example, 6 straight and
            // 3 diagonal steps give 100. With no diagonal steps the huge value forces straight
            // steps only.
            currentSlot = direction = flagBuf[1] > 0 ? flagBuf[0]*50/flagBuf[1] : 1000000; // ratio (Bresenham thresholds)
            for (branchIndex = 0; branchIndex < flagBuf[0]+flagBuf[1] && branchIndex < branchPaths[0][0].length; branchIndex++) { // branch 2
                if ((currentSlot >= 50 && branch < flagBuf[0]) || deltaY >= flagBuf[1]) { // straight step vector
                    cellCtx[4] += lookupTable[offsets[0]+cursorY*4]; cellCtx[5] += lookupTable[offsets[0]+cursorY*4+1];
                    branch++; currentSlot -= 50;
                } else { // diagonal step vector
                    cellCtx[4] += lookupTable[offsets[0]+cursorY*4+2]; cellCtx[5] += lookupTable[offsets[0]+cursorY*4+3];
                    deltaY++; currentSlot += direction;
                }
                branchPaths[2][0][branchIndex] = cellCtx[4];
                branchPaths[2][1][branchIndex] = cellCtx[5];
                branchCosts[2] += cellGrid[cellCtx[5]][cellCtx[4]] == 0 ? 0 : cellWeight(cellCtx[4], cellCtx[5]);
            }
            currentSlot = 1000; 
            // The start value exceeds any byte cost, so some branch always wins. On a tie, the
            // lower index is kept.
            for (branchIndex = 0; branchIndex < 3; branchIndex++) { // find lowest cost branch
                if (branchCosts[branchIndex] < currentSlot) { currentSlot = branchCosts[branchIndex]; branchOrder[0] = (byte) branchIndex; }
            }
            branchOrder[1] = (byte) ((branchOrder[0]+1)%3); // next
            branchOrder[2] = (byte) ((branchOrder[0]+2)%3); // next again
            flagA = 0; count = 0; // find transitions
            if (branchCosts[branchOrder[0]] > 0) for (branchIndex = 0; branchIndex < branchLengths[branchOrder[0]]; branchIndex++) {
                cursorX = flagA;
                byte cellX = branchPaths[branchOrder[0]][0][branchIndex];
                byte cellY = branchPaths[branchOrder[0]][1][branchIndex];
                flagA = cellGrid[cellY][cellX] == 0 ? 0 : cellWeight(cellX, cellY);
                if (cursorX == 0 && flagA != 0) { // entering a blocked stretch
                    if (count < 10) {
                        candidates[0][0][count] = (byte) (branchIndex==0 ? startX : branchPaths[branchOrder[0]][0][branchIndex-1]);
                        candidates[0][1][count] = (byte) (branchIndex==0 ? startY : branchPaths[branchOrder[0]][1][branchIndex-1]); 
                        // This is the index of the last free cell on the main branch. It is -1
                        // when the blocked stretch starts at the first step.
                        candidates[0][2][count] = (byte) (branchIndex-1);
                        candidates[1][0][count] = -1;
                        count++;
                    }
                    else return;
                } else if (cursorX != 0 && flagA == 0) { // leaving a blocked stretch
                    // A blocked stretch is always entered before it is left, so count is at least
                    // 1 here.
                    candidates[1][0][count-1] = cellX;
                    candidates[1][1][count-1] = cellY;
                    candidates[1][2][count-1] = (byte) branchIndex;
                    costs[count - 1] = board.mapTerrain[cellY][cellX];
                    // As a byte, 256-count is -count, so stretch 1 marks its exit -1 and stretch
                    // 10 marks -10. extendBranches looks for these values, and costs keeps the
                    // overwritten terrain.
                    board.mapTerrain[cellY][cellX] = (byte) (256-count); // save the map value and mark the exit cell
                }
            }
        } catch (Exception e) {}
    }

    // Trace the two other branches around the obstacle from the blocked-stretch entry, turning in opposite directions
    private void extendBranches() {
        try {
            direction = 1; // turning direction, flipped for the second branch
            for (branch = 1; branch < 3; branch++) {
                bestValue = branchOrder[branch];
                branchLengths[bestValue] = 0;
                branchBlocked[branch-1] = false;
                // The first step from the entry cell, dx and dy each in -1..1, maps into a 3x3
                // table centred at 4. For example, step (1,0) reads entry 5.
                dirIndex = lookupTable[offsets[2]+branchPaths[ branchOrder[0] ][0][ candidates[0][2][branchIndex] +1 ] - candidates[0][0][branchIndex] +
                    (branchPaths[ branchOrder[0] ][1][ candidates[0][2][branchIndex] +1 ] - candidates[0][1][branchIndex])*3 + 4]; // first step vector
                cellCtx[bestValue*2] = candidates[0][0][branchIndex]; cellCtx[bestValue*2+1] = candidates[0][1][branchIndex];
extending: for (currentSlot = 0; currentSlot < 50; currentSlot++) {
                    for (deltaY = 0; deltaY < 8; deltaY++) { // try up to 8 directions
                        // Direction indices wrap modulo 8. The x deltas start at offsets[1] and
                        // the y deltas 8 bytes later.
                        byte b1 = (byte) (cellCtx[bestValue*2] + lookupTable[offsets[1]+dirIndex]); // step vector
                        byte b2 = (byte) (cellCtx[bestValue*2+1] + lookupTable[offsets[1]+8+dirIndex]);
                        lastResult = b1 < width && b2 < height && b1 >= 0 && b2 >= 0 ? cellGrid[b2][b1] == 0 ? 0 : 
                                cellWeight(b1, b2) : 2; // indicates a border hit
                        if (lastResult == 2) {
                            currentSlot = 130; // x,y limit - end loops
                            break extending;
                        }
                        if (lastResult != 0) {
                            dirIndex = (byte) ((dirIndex + direction) & 7); // clockwise | counterclock
                            continue; // try other direction
                        }
                        if ((dirIndex & 1) > 0) { // diagonal direction
                            byte b3;
                            if ((b3 = board.mapTerrain[cellCtx[bestValue * 2 + 1] + lookupTable[offsets[1] + 8 + ((dirIndex + direction) & 7)]]
                                  [cellCtx[bestValue * 2] + lookupTable[offsets[1] + ((dirIndex + direction) & 7)]]) < -branchIndex && b3 >= -10) {
                                // From here on, branchCosts of a detour holds a candidate index,
                                // not a cost. mergeBranches reads it back that way.
                                branchCosts[bestValue] = (byte) -(b3+1);
                                branchBlocked[branch-1] = true;
                                currentSlot = 130; // end loops
                                break extending;
                            }
                            // The loop ends when a diagonal step would pass right beside the entry
                            // cell, since the trace has gone round.
                            if (cellCtx[bestValue*2] + lookupTable[offsets[1]+((dirIndex + direction) & 7)] == candidates[0][0][branchIndex] &&
                                    cellCtx[bestValue*2+1] + lookupTable[offsets[1]+8+((dirIndex + direction) & 7)] == candidates[0][1][branchIndex]) {
                                currentSlot = 130; // back next to the entry cell - end loops
                                break extending;
                            }
                        }
                        cellCtx[bestValue*2] += lookupTable[offsets[1]+dirIndex];
                        cellCtx[bestValue*2+1] += lookupTable[offsets[1]+8+dirIndex];
                        break; // one step taken
                    }
                    // deltaY reaching 8 means all eight directions were blocked.
                    if (deltaY >= 8 || (cellCtx[bestValue*2] == candidates[0][0][branchIndex] && cellCtx[bestValue*2+1] == candidates[0][1][branchIndex]))
                        { if(deltaY >=8) branchBlocked[2] = false; break; }
                    else {
                        byte b1;
                        if ((b1 = board.mapTerrain[cellCtx[bestValue*2+1]][cellCtx[bestValue*2]]) < -branchIndex && b1 >= -10) { 
                            branchCosts[bestValue] = (byte) -(b1+1); // reached a marked exit cell
                            branchBlocked[branch-1] = true;
                            break;
                        }
                        branchPaths[bestValue][0][currentSlot] = cellCtx[bestValue*2]; 
                        branchPaths[bestValue][1][currentSlot] = cellCtx[bestValue*2+1];
                        branchLengths[bestValue]++;
                        // After each step, the direction turns back by two against the turning
                        // direction. With direction 1, index 3 becomes 1, so the trace keeps
                        // hugging the obstacle.
                        dirIndex = (byte) ((dirIndex - (direction << 1)) & 7);
                    }
                 }
                direction = -direction; // reverse direction
            }
        } catch (Exception e) {}
    }

    // Splice the chosen detour branch into the main branch
    private void mergeBranches(boolean keepTail) { 
        // After this swap, branchOrder[1] is the detour to splice in. The second detour is used if
        // the first reached no exit, or if both reached one and the first is longer.
        if (!branchBlocked[0] || (branchLengths[branchOrder[1]] > branchLengths[branchOrder[2]] && branchBlocked[1])) 
            { branch = branchOrder[1]; branchOrder[1] = branchOrder[2]; branchOrder[2] = (byte) branch; }
        // The unused branch buffer serves as scratch. It gets the main path up to and including
        // the entry index.
        for (branch = 0; branch <= candidates[0][2][branchIndex]; branch++) {
            branchPaths[branchOrder[2]][0][branch] = branchPaths[branchOrder[0]][0][branch]; // from start to 1st vertex index
            branchPaths[branchOrder[2]][1][branch] = branchPaths[branchOrder[0]][1][branch]; // from start to 1st vertex index
        }
        branchLengths[branchOrder[2]] = (byte) (candidates[0][2][branchIndex]+1);
        for (branch = 0; branch <= branchLengths[branchOrder[1]] && branch + branchLengths[branchOrder[2]] < 50; branch++) {
            branchPaths[branchOrder[2]][0][branch + branchLengths[branchOrder[2]]] = branchPaths[branchOrder[1]][0][branch];
            branchPaths[branchOrder[2]][1][branch + branchLengths[branchOrder[2]]] = branchPaths[branchOrder[1]][1][branch];
        }
        branchLengths[branchOrder[2]] = (byte) clamp((branchLengths[branchOrder[2]] + branchLengths[branchOrder[1]]), 0, 50);
        // The spliced path becomes branchOrder[0], and the old main path moves to branchOrder[2].
        branch = branchOrder[0]; branchOrder[0] = branchOrder[2]; branchOrder[2] = (byte) branch;
        if (!keepTail || branchLengths[branchOrder[0]] >= 50) return;
        direction = candidates[1][2][branchCosts[branchOrder[1]]];
        // Later candidates move by this many positions. For example, entry 4, detour 7 and exit 9
        // give 7-9+5 = 3, so index 12 becomes 15.
        bestValue = (branchLengths[branchOrder[1]] - direction) + (candidates[0][2][branchIndex]+1);
        for (branch = 0; branch <= branchLengths[branchOrder[2]] - direction && branch + branchLengths[branchOrder[0]] < 50; branch++) {
            branchPaths[branchOrder[0]][0][branch + branchLengths[branchOrder[0]]] = branchPaths[branchOrder[2]][0][branch + direction];
            branchPaths[branchOrder[0]][1][branch + branchLengths[branchOrder[0]]] = branchPaths[branchOrder[2]][1][branch + direction];
        }
        branchLengths[branchOrder[0]] = (byte) clamp((branchLengths[branchOrder[0]] + branchLengths[branchOrder[2]] - direction), 0, 50);
        // Candidates skipped by the detour are not visited again.
        branchIndex = branchCosts[branchOrder[1]];
        for (branch = branchIndex+1; branch < count; branch++) { // shift indices of the later candidates
            candidates[0][2][branch] += bestValue; candidates[1][2][branch] += bestValue; 
        }
    }

    /**
     * The result is 0 for a passable cell and 1 for a blocking one. branchCosts counts these
     * values.
     */
    private byte cellWeight(int x, int y) {
        if (cellGrid[y][x] == baseIndex) return 0; // 0 cost if this unit occupies
        // Each mask word covers 32 columns. For example, x=37 reads word 1, bit 5.
        if (((board.paletteCache[side][0][x >> 5][y] >> (x & 31)) & 1) == 0) return 0; // bit not set in the side's mask
        if (cellGrid[y][x] >= 121 && cellGrid[y][x] <= 123) return 0;
        if (!active && cellGrid[y][x] >= rangeBounds[curveOffsets[2]+((side ^ 1) << 1)] && cellGrid[y][x] <= 
            rangeBounds[curveOffsets[2]+((side ^ 1) << 1)+1]) return 0; // blocked by enemy
        if (cellGrid[y][x] > side*50 && cellGrid[y][x] <= (side+1)*50 && // a friendly unit
            isThreatened(cellGrid[y][x])) return 0;
        if (cellGrid[y][x] > (side ^ 1)*50 && cellGrid[y][x] <= ((side ^ 1)+1)*50) { // an enemy unit
            if (((1 << state[2323+cellGrid[y][x]]) & 16447) != 0 && ((1 << state[2323+baseIndex]) & 16256) != 0) return 0;
        }
        return 1;
    }
    
    private boolean isThreatened(int otherIndex) {
        if (((1 << state[otherIndex+2323]) & 114688) != 0 || ((state[otherIndex+2828] & 64) != 0)) return false;
        // The check passes when the two units are at most one cell apart on both axes.
        if ((state[2828+baseIndex] & 32) != 0 && state[0+baseIndex] - state[otherIndex+0] >= -1 && 
            state[0+baseIndex] - state[otherIndex+0] <= 1 && state[101+baseIndex] - state[otherIndex+101] >= -1 && 
            state[101+baseIndex] - state[otherIndex+101] <= 1) return false;
        int savedBase = baseIndex;
        // Between here and the restore, every state read and computeCost call sees the other unit
        // as the current one.
        baseIndex = otherIndex; // temp assignment
        int cost = computeCost(0);
        byte threshold = state[1919+baseIndex] != 0 ? costTable[3][state[2323+baseIndex]] : 0;
        baseIndex = savedBase; // restore
        if (cost > threshold) return true; else return false;
    }
    
    private int lookupPattern(int dx, int dy) {
        int relX = state[1717+baseIndex] - dx;
        int relY = state[1818+baseIndex] - dy;
        // The 31x31 window is centred on the target. Offset (0,0) reads entry 15*31+15 = 480. The
        // &255 reads the byte as unsigned.
        return (relX >= -15 && relY >= -15 && relX <= 15 && relY <= 15) ? lookupTable[offsets[4]+(relY+15)*31+15+relX] & 255 : 255; // 255 when out of range
    }

}
