import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The battle simulation on a 16x16 map, set up the way the canvas joins it. */
public class PlayerUnitTest {
    // Type 0 is armed (weapon 0, sight 5, range 3); type 1 has no weapon. Directions 0..7 run N, NE, E, ... NW.
    private static final String TABLE = "0: 0 -1 -1 -1 -1 0 -1 -1 0 1 -1 1 -1 0 -1 1 0 -1 1 -1 1 0 1 -1 0 1 1 1 1 0 1 1\n"
            + "1: 0 1 1 1 0 -1 -1 -1 -1 -1 0 1 1 1 0 -1\n2: 7 0 1 6 0 2 5 4 3\n3: 7 6 5 0 0 4 1 2 3\n"
            + "6: 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31 31\n"
            + "7: 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0\n10: 1 51 1 51\n11: 50 100 50 100\n16: 100 100 100 100\n"
            + "17: 0 -15\n18: 0 -15\n19: 0 -10\n20: 0 0\n21: 0 -10\n22: 0 0\n23: 2 2\n24: 2 2\n"
            + "37: 1 1\n38: 5 5\n39: 0 0\n40: 3 0\n41: 0 0\n42: 0 -1 -1 0 -1 -1\n"
            + "43: 1 1 1 -1 -1 -1 -1 0 1 1 1 1 -1 -1 -1\n44: 0 -1 -1 -1 -1 -1\n45: 0\n46: 10\n47: 3\n48: 5\n"
            + "49: 1\n50: 0\n51: 8\n53: 30 30\n54: 1 1\n55: 1 1\n56: 1\n57: 0\n58: 0\n59: 0\n62: 0\n"
            + "63: -1 -1 -1 -1 -1 -1 -1 -1 -1 -1 -1\n67: 30 20 30 20\n135: 0\n";

    private CommandHandler canvas;
    private PlayerUnit battle;

    @Before
    public void setUp() throws Exception {
        StringBuilder table = new StringBuilder(TABLE).append("4:");
        for (int dy = -15; dy <= 15; dy++) {
            for (int dx = -15; dx <= 15; dx++) {
                int dir = (int) Math.round(Math.atan2(dx, -dy) / (Math.PI / 4)) & 7;
                table.append(' ').append(Math.max(Math.abs(dx), Math.abs(dy)) << 3 | dir);
            }
        }
        table.append("\n5:");
        for (int i = 0; i < 441; i++) {
            table.append(' ').append(Math.max(i / 21, i % 21));
        }
        CommandHandler.rowCount = 16;
        // A Canvas asks MicroEmulator's current device for its UI peer; a bare J2SE device is enough, no window.
        org.microemu.device.DeviceFactory.setDevice(new org.microemu.device.j2se.J2SEDevice());
        canvas = new CommandHandler(null);
        canvas.loadTable(new ByteArrayInputStream(table.append('\n').toString().getBytes()));
        canvas.saveBuffer = new byte[7272];
        canvas.stats = new short[2][10];
        canvas.unitStats = new byte[5][51];
        canvas.unitSlots = new byte[7][50];
        canvas.orders = new byte[18][14];
        canvas.slots = new short[18][13];
        canvas.formations = new byte[5][19];
        canvas.tactics = new byte[3][25];
        canvas.cells = new short[16][16];
        canvas.terrain = new byte[16][16];
        canvas.mapTerrain = new byte[16][16];
        canvas.visibility = new byte[128][128];
        canvas.palette = new byte[90];
        canvas.effects = new byte[7][90];
        canvas.paletteCache = new int[2][2][4][128];
        canvas.spriteTables = new short[13][300];
        canvas.playerScores = new short[2][4];
        canvas.sideStates = new int[2];
        canvas.mapTypes = new byte[1][20];
        canvas.tileIds = new int[1][16];
        // Short tables: 0 slope bounds, 2 capture-point ids per side, 4 area-hit threshold and 5 price per type.
        canvas.frameOffsets = new short[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1001, 1100, 1101, 1200, 0, 0, 10, 10};
        canvas.frameLengths = new short[] {0, 16, 16, 20, 20, 22, 24};
        canvas.table = new byte[][][] {{{0, 0}, {0, 0}}, {{15, 15}, {15, 15}}};
        GameState.random = battle = new PlayerUnit(canvas);
        // The map stream: 16x16, tile set 0, no terrain runs, no objects, then one blocked-cell word per row
        // (bit 31 is column 0): a wall at column 8, rows 3..12.
        canvas.data = new byte[7 + 16 * 4];
        canvas.data[0] = canvas.data[1] = 16;
        for (int row = 3; row <= 12; row++) {
            canvas.data[7 + row * 4 + 1] = (byte) 0x80;
        }
        canvas.loadLevel();
        battle.initLevel();
    }

    private int spawn(int type, int x, int y, int side) throws Exception {
        Method spawn = PlayerUnit.class.getDeclaredMethod("spawnUnit", byte.class, int.class, int.class, int.class,
                int.class, int.class);
        spawn.setAccessible(true);
        return (Integer) spawn.invoke(battle, (byte) type, x, y, side, 0, 0);
    }

    @Test
    public void orderedUnitWalksAroundTheWallToItsCell() throws Exception {
        int unit = spawn(1, 4, 8, 0);
        // A move order as the turn packet carries it: op 0, one entry (unit, x, y, target 0, stamp 0, mode 0).
        GameState.packet = new byte[] {0, 1, (byte) unit, 12, 8, 0, 0, 0};
        GameState.readPos = 0;
        Method decodeOp = CommandHandler.class.getDeclaredMethod("decodeOp", int.class, int.class);
        decodeOp.setAccessible(true);
        decodeOp.invoke(canvas, 0, 0);
        int crossedAt = -1;
        for (int tick = 0; tick < 100 && (canvas.saveBuffer[unit] != 12 || canvas.saveBuffer[101 + unit] != 8); tick++) {
            battle.update();
            if (canvas.saveBuffer[unit] == 8) {
                crossedAt = canvas.saveBuffer[101 + unit];
            }
        }
        assertEquals(12, canvas.saveBuffer[unit]);
        assertEquals(8, canvas.saveBuffer[101 + unit]);
        assertTrue("crossed column 8 at row " + crossedAt, crossedAt == 2 || crossedAt == 13);
    }

    @Test
    public void unitInRangeShootsAnEnemyUntilItIsRemoved() throws Exception {
        int shooter = spawn(0, 2, 2, 0);
        int target = spawn(1, 4, 2, 1);
        boolean hurt = false;
        for (int tick = 0; tick < 100 && canvas.saveBuffer[1616 + target] != 0; tick++) {
            battle.update();
            hurt |= canvas.saveBuffer[1616 + target] < 30;
        }
        assertTrue(hurt);
        assertEquals(0, canvas.saveBuffer[1616 + target]);
        assertEquals(0, canvas.cells[2][4]);
        assertEquals(0, canvas.stats[1][0]);
        assertTrue(canvas.saveBuffer[1616 + shooter] > 0);
    }
}
