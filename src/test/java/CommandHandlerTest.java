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

/** The canvas's saved state, through the class as the program joins it. */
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

        CommandHandler restarted = new CommandHandler(null);
        restarted.loadTable(getClass().getResourceAsStream("/gamedata.txt"));
        restarted.loadState();
        assertEquals(1, restarted.firstOption);
        assertEquals(2, restarted.secondOption);
        assertEquals(0, restarted.optionToggle);
        assertEquals(5, restarted.storedOption);
        assertEquals("kept", restarted.extraData);
    }
}
