import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;

/** A server that knows a newer version of the game answers the hello with a link to it (code 2). */
public class LinkTest {
    private static Process server;

    @AfterClass
    public static void stop() throws Exception {
        Player.game.stopWithError(null);
        server.destroy();
        server.waitFor();
    }

    @Test
    public void linkIsOfferedOpenedAndLeftForTheStart() throws Exception {
        server = Player.stub(new java.util.ArrayList<>(), "java", "-Dnewest=10100", "stubs/GameServer.java");
        Player.start();
        Player.waitFor(89);
        assertEquals("Update", GameState.titleText);
        assertEquals("http://localhost:8519/aow2ol.jad", Player.game.label); // the request is complete: no token is added
        Player.press(Canvas.FIRE); // the device is asked to open it; MicroEmulator does not ask the MIDlet to end
        // The link screen stays: opening the link does not end the start.
        assertEquals(89, Player.game.base);
        Player.press(-7); // the start goes on: no account is saved yet
        Player.waitFor(125);
    }
}
