import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/** The battle simulation on a 16x16 map, started and driven by server records the way the canvas reads them. */
public class PlayerUnitTest {
    private CommandHandler canvas;
    private PlayerUnit battle;
    private final ByteArrayOutputStream records = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(records);

    private void record(int code, byte[] payload) throws Exception {
        // The length counts the code byte, so an 8-byte payload is written as length 9.
        out.writeInt(payload.length + 1);
        out.writeByte(code);
        out.write(payload);
    }

    /** Hands the records written so far to processFrame, as the link leaves a reply. */
    private void reply() {
        // Everything recorded so far is handed over as one reply, so several records can arrive
        // together.
        GameState.responseBytes = records.toByteArray();
        GameState.responseLength = GameState.responseBytes.length;
        GameState.request.received = true;
        canvas.processFrame();
        // The buffer is cleared so that the next reply carries only new records.
        records.reset();
    }

    @Before
    public void setUp() throws Exception {
        // A Canvas asks MicroEmulator's current device for its UI peer, and the fonts fall back to its
        // system font: a bare J2SE device with a font manager is enough, no window.
        org.microemu.device.FontManager fonts = new org.microemu.device.j2se.J2SEFontManager();
        org.microemu.device.DeviceFactory.setDevice(new org.microemu.device.j2se.J2SEDevice() {
            @Override
            public org.microemu.device.FontManager getFontManager() {
                return fonts;
            }
        });
        canvas = new CommandHandler(null);
        // The parts of startGame a battle uses: the fonts, the list and battle arrays, the table, the sender.
        TextPanel.loadFonts();
        CommandHandler.allocateArrays();
        canvas.loadTable(getClass().getResourceAsStream("/gamedata.txt"));
        canvas.allocateBattleArrays();
        GameState.random = battle = new PlayerUnit(canvas);
        GameState.request = new AudioController();
        // The joined game (code 22) as readLevel reads it: its first two numbers (at 14 and 19) are
        // accounts 7 (side 0) and 8 (side 1); this game is account 7.
        byte[] game = new byte[49];
        // The two numbers are big-endian ints: bytes 14..17 are 0,0,0,7 and bytes 19..22 are
        // 0,0,0,8.
        game[17] = 7;
        game[22] = 8;
        record(22, game);
        canvas.setCounter(7);
        // Code 21: 16x16, no terrain runs or objects, one blocked-cell word per row (bit 31 is column 0):
        // a wall at column 8, rows 3..12; then the anchor cells, gold, no units, and the two defeat rules.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(new byte[] {16, 16, 0, 0, 0, 0, 0});
        for (int row = 0; row < 16; row++) {
            // The word is 0x00800000, so bit 23 is set, which is column 31 − 23 = 8.
            stream.write(new byte[] {0, row >= 3 && row <= 12 ? (byte) 0x80 : 0, 0, 0});
        }
        stream.write(new byte[] {0, 0, 0, 0, 15, 15, 15, 15, 0, 100, 0, 100, 0, 2, 25, 0, 0, 0, 0, 0, 24, 0, 0, 0, 0, 0});
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        // The map payload carries its own int length first: 7 + 16 × 4 + 26 = 97 bytes.
        new DataOutputStream(map).writeInt(stream.size());
        stream.writeTo(map);
        record(21, map.toByteArray());
        record(33, new byte[8]);
        // The game, the map and code 33 all arrive in a single reply.
        reply();
    }

    @Test
    public void turnPacketMovesAUnitAroundTheWall() throws Exception {
        // saveBuffer holds per-unit columns 101 entries apart: x at unit, y at 101 + unit.
        int unit = battle.spawnUnit((byte) 1, 4, 8, 0, 0, 0);
        // Turn 1: side 0 orders a move (op 0: one unit, to 12,8, no target), side 1 sends nothing.
        record(30, new byte[] {0, 1, 0, 0, 9, 0, 0, 1, (byte) unit, 12, 8, 0, 0, 0, 0, 1, 1});
        reply();
        // Turn 1 has been applied, so the next turn expected from side 0 is 2.
        assertEquals(2, GameState.expectedSeq[0]);
        int crossedAt = -1;
        for (int tick = 0; tick < 100 && (canvas.saveBuffer[unit] != 12 || canvas.saveBuffer[101 + unit] != 8); tick++) {
            battle.update();
            if (canvas.saveBuffer[unit] == 8) {
                crossedAt = canvas.saveBuffer[101 + unit];
            }
        }
        assertEquals(12, canvas.saveBuffer[unit]);
        assertEquals(8, canvas.saveBuffer[101 + unit]);
        // The wall fills rows 3 to 12 of column 8, so the only ways past it are rows 2 and 13.
        assertTrue("crossed column 8 at row " + crossedAt, crossedAt == 2 || crossedAt == 13);
    }

    @Test
    public void unitHeldUpFiveTimesStillGoesWhereItWasSent() throws Exception {
        int unit = battle.spawnUnit((byte) 1, 2, 1, 0, 0, 0);
        for (int y = 0; y <= 2; y++) {
            for (int x = 1; x <= 3; x++) {
                // Every neighbour is set to 124 so the unit cannot step anywhere; its own cell
                // keeps its value.
                canvas.cells[y][x] = x == 2 && y == 1 ? canvas.cells[y][x] : 124; // walled in
            }
        }
        record(30, new byte[] {0, 1, 0, 0, 9, 0, 0, 1, (byte) unit, 12, 1, 0, 0, 0, 0, 1, 1});
        reply();
        for (int tick = 0; tick < 30; tick++) {
            battle.update();
        }
        // The cell to the east opens and lies on the straight row to 12,1.
        canvas.cells[1][3] = 0; // the way opens
        for (int tick = 0; tick < 100 && canvas.saveBuffer[unit] != 12; tick++) {
            battle.update();
        }
        assertEquals(12, canvas.saveBuffer[unit]);
        assertEquals(1, canvas.saveBuffer[101 + unit]);
    }

    @Test
    public void unitInRangeShootsTheLastEnemyAndTheBattleIsWon() throws Exception {
        int shooter = battle.spawnUnit((byte) 0, 2, 2, 0, 0, 0);
        int target = battle.spawnUnit((byte) 1, 4, 2, 1, 0, 0);
        boolean hurt = false;
        // The loop stops once the target's health at 1616 + target reaches 0, within 100 ticks.
        for (int tick = 0; tick < 100 && canvas.saveBuffer[1616 + target] != 0; tick++) {
            battle.update();
            hurt |= canvas.saveBuffer[1616 + target] < 30;
        }
        assertTrue(hurt);
        assertEquals(0, canvas.saveBuffer[1616 + target]);
        // The dead unit's cell is cleared.
        assertEquals(0, canvas.cells[2][4]);
        assertTrue(canvas.saveBuffer[1616 + shooter] > 0);
        // One more tick lets the simulation see that side 1 has no units left.
        battle.update();
        assertEquals(1, battle.outcome); // the other side has nothing left
        assertTrue(battle.pendingCount > 0 && battle.pendingTarget < 0); // so the next poll reports it
    }

    @Test
    public void placedBuildingIsBuiltThenTrainsAUnitAndALabResearches() throws Exception {
        // Turn 1: side 0 places a barracks (type 2, 2x2) at 2,2 and a lab (type 4, 1x1) at 5,5 (op 4).
        record(30, new byte[] {0, 1, 0, 0, 11, 0, 4, 2, 2, 2, 2, 4, 4, 4, 5, 5, 0, 1, 1});
        reply();
        // A building marks its cells with its negated index; the 2x2 barracks at 2,2 covers 3,3.
        int barracks = -canvas.cells[3][3];
        int lab = -canvas.cells[5][5];
        assertTrue(barracks > 0 && barracks <= 50 && lab > 0 && lab <= 50);
        // Bit 0 stays set while the barracks is under construction; up to 200 ticks.
        for (int tick = 0; tick < 200 && (canvas.saveBuffer[6060 + barracks] & 1) != 0; tick++) {
            battle.update();
        }
        assertEquals(0, canvas.saveBuffer[6060 + barracks] & 1);
        assertEquals(40, canvas.saveBuffer[5454 + barracks]); // built: full health from section 70
        // Turn 2: train one of item 0 at the barracks (op 3) and research 0 at the lab (op 5).
        record(30, new byte[] {0, 2, 0, 0, 9, 0, 3, (byte) barracks, 1, 0, 1, 5, (byte) lab, 0, 0, 1, 1});
        reply();
        // Gold is read after the order is applied but before any tick, so the 10 paid later by
        // update shows in the difference.
        short gold = canvas.stats[0][4];
        // Runs until the research bit is set or the lab's slot goes negative, at most 500 ticks.
        for (int tick = 0; tick < 500 && (battle.researchMask & 1) != 0 && canvas.saveBuffer[6868 + lab] >= 0; tick++) {
            battle.update();
        }
        assertEquals(gold - 10, canvas.stats[0][4]); // the unit's price, paid by the simulation
        assertEquals(1, canvas.stats[0][0]); // the trained unit
        assertEquals(-1, canvas.saveBuffer[6868 + lab]); // the research is done
        assertEquals(1, battle.researchMask & 1);
    }
}
