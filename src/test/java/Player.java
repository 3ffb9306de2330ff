import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Canvas;

/**
 * A user of the MIDlet that runs in this JVM, in MicroEmulator's Headless host with the settings
 * and texts of the built property P: keys, the native prompt, the screen waited for. Run as a
 * program it is a second player, taking "press N", "type TEXT", "wait SCREEN" and "end" (wait
 * for the end of a battle) from its input and answering each with "player SCREEN", and "building
 * X Y", answered with "player CELL".
 */
public class Player {
    static CommandHandler game;

    static void start() throws Exception {
        Manifest jad = new Manifest(new FileInputStream("target/P.mf")); // P, as the jar gets it
        // MIDlet-1 is the name, then an empty icon, then the class; the emulator starts the MIDlet
        // it names.
        jad.getMainAttributes().putValue("MIDlet-1", "aow2ol,,aow2ol");
        jad.getMainAttributes().putValue("MIDlet-Version", "1.0.0");
        try (FileOutputStream file = new FileOutputStream("target/test.jad")) {
            jad.write(file);
        }
        // With "--rms memory" the record stores live only in this JVM, so each run starts with no
        // saved account.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "target/test.jad", "aow2ol"});
        // Waits up to 200 × 50 ms = 10 s; if the game has not appeared, game stays null.
        for (int i = 0; i < 200 && GameState.game == null; i++) {
            Thread.sleep(50);
        }
        game = GameState.game;
    }

    /** Starts a stand-in from stubs/ and waits for its first line; its further lines go to log. */
    static Process stub(java.util.List<String> log, String... command) throws Exception {
        Process stub = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        org.junit.Assert.assertTrue(out.readLine().contains("stand-in"));
        // Output is drained on its own thread so the process never blocks on a full pipe; stderr
        // is merged into it.
        new Thread(() -> out.lines().forEach(log::add)).start();
        return stub;
    }

    static void waitFor(int screen) throws InterruptedException {
        // Waits up to 300 × 50 ms = 15 s, then asserts.
        for (int i = 0; i < 300 && game.base != screen; i++) {
            Thread.sleep(50);
        }
        assertEquals(screen, game.base);
    }

    /** Waits up to two minutes for the end of a battle (screen 42 or 92), and returns the screen. */
    static int waitForEnd() throws InterruptedException {
        // 2400 × 50 ms = 120 s; if no end is reached, the current screen is returned anyway.
        for (int i = 0; i < 2400 && game.base != 42 && game.base != 92; i++) {
            Thread.sleep(50);
        }
        return game.base;
    }

    /** A game action (Canvas.UP, FIRE, ...), or a key code as it is (-6, -7 the soft keys, KEY_POUND, ...). */
    static void press(int action) throws InterruptedException {
        // Values from 0 up to KEY_POUND (35) are game actions and are mapped to the device's key
        // code. Negative codes and codes from 35 up, such as the digits 48 to 57, pass through
        // unchanged.
        game.keyPressed(action < 0 || action >= Canvas.KEY_POUND ? action : game.getKeyCode(action));
        // This gives the game loop time to handle the key before the next step.
        Thread.sleep(200);
    }

    /** Waits up to 20 s for a building (a negative cell) at "X Y" of the battle map, and returns the cell. */
    static int building(String at) throws InterruptedException {
        int x = Integer.parseInt(at.split(" ")[0]);
        int y = Integer.parseInt(at.split(" ")[1]);
        // Cells are indexed row first. A non-negative cell means no building yet; waits up to 400
        // × 50 ms = 20 s.
        for (int i = 0; i < 400 && game.cells[y][x] >= 0; i++) {
            Thread.sleep(50);
        }
        return game.cells[y][x];
    }

    /** Types at the native prompt once the loop has opened it, and confirms. */
    static void type(String text) throws InterruptedException {
        // Both must hold: the field exists and the form is on screen. Waits up to 5 s.
        for (int i = 0; i < 100 && (GameState.inputField == null || game.midlet.display.getCurrent() != GameState.inputForm); i++) {
            Thread.sleep(50);
        }
        // The form is kept so that the wait below ends once the loop replaces or clears it.
        Object form = GameState.inputForm;
        GameState.inputField.setString(text);
        game.commandAction(GameState.okCommand, GameState.inputForm);
        for (int i = 0; i < 100 && GameState.inputForm == form; i++) {
            Thread.sleep(50);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Every input line gets one answer, even an unknown command or a failed wait. "building"
        // answers with the cell, everything else with the screen.
        for (String line; (line = in.readLine()) != null; System.out.println("player " + (line.startsWith("building ") ? building(line.substring(9)) : game.base))) {
            // For "end" there is no space, so indexOf gives -1 and the argument is the whole line;
            // it is unused.
            String argument = line.substring(line.indexOf(' ') + 1);
            try {
                if (line.startsWith("press ")) {
                    press(Integer.parseInt(argument));
                } else if (line.startsWith("type ")) {
                    type(argument);
                } else if (line.startsWith("wait ")) {
                    waitFor(Integer.parseInt(argument));
                } else if (line.equals("end")) {
                    waitForEnd();
                }
            } catch (AssertionError e) {
                // the screen answered tells the test
            }
        }
        // Exiting when input ends also stops the emulator's threads.
        System.exit(0);
    }
}
