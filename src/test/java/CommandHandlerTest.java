import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/** The canvas's saved state and its message list, through the class as the program joins it. */
public class CommandHandlerTest {
    private CommandHandler game;

    /** A device for the lcdui classes and an in-memory RMS: all that MicroEmulator needs outside its window. */
    @BeforeClass
    public static void emulator() {
        org.microemu.device.FontManager fonts = new org.microemu.device.j2se.J2SEFontManager();
        // Every font request gets the same J2SEFontManager.
        DeviceFactory.setDevice(new J2SEDevice() {
            @Override
            public org.microemu.device.FontManager getFontManager() {
                return fonts; // the message list's font: the system font
            }
        });
        // Static, so records saved in one test stay for the later ones in this JVM.
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        // Only getRecordStoreManager is answered. Every other MicroEmulator call gets null, which
        // throws NullPointerException where the method returns a primitive.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class},
                (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? rms : null));
    }

    /** The parts of startGame this job uses: the canvas, the data table and the random source. */
    @Before
    public void start() {
        game = new CommandHandler(null);
        game.loadTable(getClass().getResourceAsStream("/gamedata.txt"));
        GameState.random = new PlayerUnit(game);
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

        // A second instance reads back through the same in-memory store.
        CommandHandler restarted = new CommandHandler(null);
        restarted.loadTable(getClass().getResourceAsStream("/gamedata.txt"));
        restarted.loadState();
        assertEquals(1, restarted.firstOption);
        assertEquals(2, restarted.secondOption);
        assertEquals(0, restarted.optionToggle);
        assertEquals(5, restarted.storedOption);
        assertEquals("kept", restarted.extraData);
    }

    /** A block of n messages (code 61) as the link leaves it: each one "a", from nobody, with no text. */
    private static void messages(int n) throws Exception {
        java.io.ByteArrayOutputStream reply = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(reply);
        // The length counts the code byte, the 6 header bytes and 21 bytes per message: n = 100
        // gives 2107.
        out.writeInt(1 + 6 + n * 21);
        out.writeByte(61);
        // The header's last two bytes hold n big-endian: n = 300 gives 1, 44.
        out.write(new byte[] {0, 0, 0, 0, (byte) (n >> 8), (byte) n});
        for (int i = 0; i < n; i++) {
            out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 'a', 0, 0, 0, 0, 0, 0});
        }
        GameState.responseBytes = reply.toByteArray();
        GameState.responseLength = GameState.responseBytes.length;
        // With received set, processFrame takes the bytes as a reply from the link.
        GameState.request.received = true;
        GameState.game.processFrame();
    }

    @Test
    public void messagesPastTheListSizeDropTheOldest() throws Exception {
        TextPanel.loadFonts();
        CommandHandler.allocateArrays();
        GameState.unitController = new TextPanel(game);
        GameState.logWidth = 200;
        GameState.logHeight = 200;
        GameState.request = new AudioController();
        messages(100);
        int full = GameState.unitController.totalLines; // a hundred alike messages
        // 160 messages pass through a list of 100. The count stays 100, and since all messages are
        // alike, so does the line total.
        messages(60); // the 60 oldest go, more than the 40 that stay
        assertEquals(100, GameState.logCount);
        assertEquals(full, GameState.unitController.totalLines);
    }
}
