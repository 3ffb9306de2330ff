import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * One battle between two games, each driven by keys: this JVM's game (anna, side 0) and a second
 * one in its own process (bert, side 1), with the game server stand-in between them. No ad
 * stand-in runs: the ads fail and the games go on.
 */
public class BattleTest {
    private static Process server;
    private static Process second;
    private static PrintStream toSecond;
    private static BufferedReader fromSecond;

    /** Has the second player take one step and returns the screen it answers with. */
    private static int second(String step) throws Exception {
        toSecond.println(step);
        for (String line; (line = fromSecond.readLine()) != null;) {
            if (line.startsWith("player ")) {
                return Integer.parseInt(line.substring(7));
            }
        }
        return -1;
    }

    private static void secondPresses(int action, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            second("press " + action);
        }
    }

    private static void presses(int action, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Player.press(action);
        }
    }

    /** Waits until this JVM's game has sent its next request (each changes GameState.mode) and read the answer. */
    private static void answered() throws InterruptedException {
        for (int mode = GameState.mode; GameState.mode == mode || GameState.request.pending != 2; ) {
            Thread.sleep(5);
        }
        while (GameState.request.pending == 2 || GameState.request.received) {
            Thread.sleep(5);
        }
    }

    /** Holds ("-STOP") or lets go ("-CONT") the second player's process. */
    private static void signalSecond(String signal) throws Exception {
        Object pid = Process.class.getMethod("pid").invoke(second); // Java 9 on; the tests are built for 8
        new ProcessBuilder("kill", signal, String.valueOf(pid)).start().waitFor();
    }

    @AfterClass
    public static void stop() throws Exception {
        Player.game.stopWithError(null);
        second.destroy();
        server.destroy();
        server.waitFor();
    }

    @Test
    public void battleBetweenTwoGamesEndsWithAResultOnBoth() throws Exception {
        server = Player.stub(new java.util.ArrayList<>(), "java", "stubs/GameServer.java");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8519");
        Player.start();
        second = new ProcessBuilder("java", "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=8519", "-cp", System.getProperty("java.class.path"), "Player")
                .redirectErrorStream(true).start();
        toSecond = new PrintStream(second.getOutputStream(), true);
        fromSecond = new BufferedReader(new InputStreamReader(second.getInputStream()));

        // Both make an account: New account on the start menu, a name and a key.
        Player.waitFor(125);
        Player.press(Canvas.FIRE);
        Player.waitFor(8);
        Player.press(Canvas.DOWN);
        Player.press(Canvas.FIRE);
        Player.type("anna");
        Player.type("secret1");
        Player.waitFor(0);
        assertEquals(125, second("wait 125"));
        second("press " + Canvas.FIRE);
        second("wait 8");
        second("press " + Canvas.DOWN);
        second("press " + Canvas.FIRE);
        second("type bert");
        second("type secret2");
        assertEquals(0, second("wait 0"));

        // anna opens a game (Games, New game, the first type, the offered options, Create); bert
        // joins it from the open games.
        Player.press(Canvas.DOWN);
        Player.press(Canvas.DOWN);
        Player.press(Canvas.FIRE);
        Player.waitFor(1);
        Player.press(Canvas.DOWN);
        Player.press(Canvas.FIRE);
        Player.waitFor(22);
        presses(Canvas.FIRE, 5);
        Player.waitFor(79);
        secondPresses(Canvas.DOWN, 2);
        second("press " + Canvas.FIRE);
        second("wait 1");
        secondPresses(Canvas.DOWN, 2);
        second("press " + Canvas.FIRE);
        second("wait 79");
        second("press " + Canvas.FIRE);
        second("wait 32");
        second("press " + Canvas.FIRE); // Join
        assertEquals(41, second("wait 41"));
        Player.waitFor(41);
        assertTrue(Player.game.battleActive);

        // Each selects all its units (fire on the unit at its first anchor, then on the opposite
        // corner of their area) and sends them to 8,13, below the wall, where they meet.
        Player.press(Canvas.FIRE); // anna's scout at 1,1
        Player.press(Canvas.RIGHT);
        presses(Canvas.DOWN, 7);
        Player.press(Canvas.FIRE); // 2,8
        assertEquals(4, Player.game.unitStats[0][50]);
        presses(Canvas.RIGHT, 6);
        presses(Canvas.DOWN, 5);
        Player.press(Canvas.FIRE); // the move to 8,13

        // anna places a building ('#' or J picks the first type) at 10,10, in bert's way, right
        // after her poll (request 31) for the turn she waits for, which bert, held, leaves open;
        // the order must not be lost. It stands on both games.
        Player.press(Canvas.KEY_POUND);
        presses(Canvas.RIGHT, 2);
        presses(Canvas.UP, 3);
        signalSecond("-STOP");
        for (int turn = -1; turn != GameState.expectedSeq[0]; answered()) {
            turn = GameState.expectedSeq[0];
        }
        Player.press(Canvas.FIRE);
        answered(); // the order has gone
        signalSecond("-CONT");
        assertTrue(Player.building("10 10") < 0);
        assertTrue(second("building 10 10") < 0);

        second("press " + Canvas.FIRE); // bert's scout at 14,14
        second("press " + Canvas.LEFT);
        secondPresses(Canvas.UP, 7);
        second("press " + Canvas.FIRE); // 13,7
        secondPresses(Canvas.LEFT, 5);
        secondPresses(Canvas.DOWN, 6);
        second("press " + Canvas.FIRE); // the move to 8,13

        // The fight ends when one side has no unit left (bert's take anna's building down on their
        // way): one game shows the victory (42), the other the defeat (92).
        int first = Player.waitForEnd();
        int other = second("end");
        assertTrue(first + " and " + other, first == 42 && other == 92 || first == 92 && other == 42);
    }
}
