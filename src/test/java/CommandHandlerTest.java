import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/** The canvas's request writer, record reader and saved state, through the class as the program joins it. */
public class CommandHandlerTest {
    private CommandHandler game;

    /** A device for the lcdui classes and an in-memory RMS: all that MicroEmulator needs outside its window. */
    @BeforeClass
    public static void emulator() {
        DeviceFactory.setDevice(new J2SEDevice());
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? rms : null));
    }

    /** The parts of startGame these jobs use: the canvas, the data table, the random source and the sender. */
    @Before
    public void start() {
        game = new CommandHandler(null);
        game.loadTable(getClass().getResourceAsStream("/gamedata.txt"));
        GameState.random = new PlayerUnit(game);
        GameState.request = new AudioController();
        GameState.request.engine = game;
    }

    @Test
    public void loginRequestDecodesWithTheProtocolKey() {
        game.setCounter(4242);
        game.text = "nonce";
        game.extraData = "kept";
        GameState.request.state = 2;
        game.initState(); // a new seed, then buildRequest(-1)

        String url = GameState.request.pendingText;
        assertEquals("&p=" + CommandHandler.appCode + "&t=0", url.substring(url.indexOf('&')));
        byte[] wire = base64(url.substring(0, url.indexOf('&')));
        int sum = 0;
        for (int k = 0; k < wire.length - 2; k++) {
            sum ^= (wire[k] & 0xFF) << 8 * (k & 1);
        }
        assertEquals(sum, (wire[wire.length - 2] & 0xFF) << 8 | wire[wire.length - 1] & 0xFF);
        int seed = (int) number(wire, 0, 4);
        int key = game.scriptOffsets[161];
        byte[] plain = new byte[wire.length - 6];
        for (int k = 0; k < plain.length; k++) {
            plain[k] = (byte) (wire[4 + k] ^ game.scriptBytes[key + k % 15] ^ seed >> 24 - 8 * (k % 4));
        }
        assertEquals(0, plain[0]);
        assertEquals(2, plain[1]);
        assertEquals(1, plain[2]);
        assertEquals(4242, number(plain, 3, 4));
        Map<Integer, String> fields = fields(plain, 7);
        assertEquals("" + GameUtil.versionCode, fields.get(100));
        assertEquals("nonce", fields.get(24));
        assertEquals("nonce", fields.get(3));
        assertEquals("kept", fields.get(120));
        assertEquals("0", fields.get(19));
    }

    @Test
    public void profileRecordSetsTheAccount() throws Exception {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // account 12345, type, cell, own name; 3 ints, 6 flags, 3 shorts, clan id
        payload.write(new byte[] {0, 0, 0x30, 0x39, 1, 0, 3, 'b', 'o', 'b'});
        payload.write(new byte[12 + 6 + 6 + 4]);
        // no clan name or about text, u16, mode, level 1, ban kind, no ban text, amount, timeouts 15/5/10 s, flags
        payload.write(new byte[] {0, 0, 0, 7, 0, 1, 0, 0, 0, 0, 0, 0, 15, 5, 10, 0});
        // bonus, 6 skipped bytes, 3 limits, no name
        payload.write(new byte[2 + 1 + 1 + 4 + 3 + 1]);
        byte[] record = payload.toByteArray();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(new byte[] {0, 0, 0, (byte) (record.length + 1), 4});
        reply.write(record);
        GameState.responseBytes = reply.toByteArray();
        GameState.responseLength = GameState.responseBytes.length;
        GameState.request.state = 2;
        GameState.request.received = true; // as the link leaves a reply
        game.processFrame();

        assertEquals(12345, game.getCounter());
    }

    @Test
    public void savedStateLoadsBack() {
        game.firstOption = 1;
        game.secondOption = 2;
        game.optionToggle = 0;
        game.storedOption = 5;
        game.connectionType = 0;
        game.extraData = "kept";
        game.saveState();

        CommandHandler restarted = new CommandHandler(null);
        restarted.loadTable(getClass().getResourceAsStream("/gamedata.txt"));
        restarted.loadState();
        assertEquals(1, restarted.firstOption);
        assertEquals(2, restarted.secondOption);
        assertEquals(0, restarted.optionToggle);
        assertEquals(5, restarted.storedOption);
        assertEquals("kept", restarted.extraData);
    }

    /** The request's base64: the game's own alphabet, no padding, a last group of n chars holding n-1 bytes. */
    private static byte[] base64(String s) {
        String alphabet = new String(GameState.charMap, StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i += 4) {
            int n = Math.min(4, s.length() - i);
            int v = 0;
            for (int j = 0; j < 4; j++) {
                v = v << 6 | (j < n ? alphabet.indexOf(s.charAt(i + j)) : 0);
            }
            for (int j = 0; j < n - 1; j++) {
                out.write(v >> 16 - 8 * j);
            }
        }
        return out.toByteArray();
    }

    private static long number(byte[] b, int at, int width) {
        long v = 0;
        for (int i = 0; i < width; i++) {
            v = v << 8 | b[at + i] & 0xFF;
        }
        return v;
    }

    /** Tag/value pairs after the header, widths by tag as the writer uses them; counted fields as text. */
    private static Map<Integer, String> fields(byte[] b, int at) {
        Map<Integer, String> fields = new HashMap<>();
        while (at < b.length) {
            int tag = b[at++] & 0xFF;
            int counted = tag == 2 || tag == 3 || tag == 4 || tag == 60 ? 1
                    : tag == 24 || tag == 51 || tag == 61 || tag == 120 ? 2 : 0;
            int width = counted > 0 ? counted : tag == 19 ? 3 : tag == 10 || tag == 50 || tag == 100 ? 2
                    : " 8 14 18 21 22 23 26 71 72 81 ".contains(" " + tag + " ") ? 4 : 1;
            long value = number(b, at, width);
            at += width;
            fields.put(tag, counted > 0 ? new String(b, at, (int) value, StandardCharsets.ISO_8859_1) : "" + value);
            at += counted > 0 ? value : 0;
        }
        return fields;
    }
}
