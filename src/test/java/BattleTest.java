import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles between two games, each driven by keys: this JVM's game (anna, side 0) and a second
 * one in its own process (bert, side 1), with the game server stand-in between them. The ad
 * stand-in serves anna; bert's proxy port has none, so his ads fail and his game goes on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    private static Process server;
    private static Process second;
    private static Process ads;
    /**
     * Player.stub adds to it while the test polls it, so the list must allow reads during writes.
     */
    private static final java.util.List<String> adLog = new java.util.concurrent.CopyOnWriteArrayList<>();
    private static PrintStream toSecond;
    private static BufferedReader fromSecond;

    // While set, the second player's steps are sent without waiting for their answers.
    private static boolean ahead;
    /**
     * Steps written ahead and not yet answered. answer() must be called once for each before the
     * next waiting second(); otherwise every later answer would belong to an earlier step.
     */
    private static int unanswered;
    // where bert's cursor stands in the first battle
    private static int[] bertCursor = {8, 13};

    /** Has the second player take one step and returns the screen it answers with. */
    private static int second(String step) throws Exception {
        // The PrintStream flushes on println, so the step reaches bert at once.
        toSecond.println(step);
        if (ahead) {
            unanswered++;
            return -1;
        }
        return answer();
    }

    /** The screen that the second player answers its oldest unanswered step with. */
    private static int answer() throws Exception {
        // Skips every other line of bert's output, stderr included; returns -1 once the output has
        // ended.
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

    /** A cell (x, y) of anna's map that holds a unit of the side whose ids follow first, or null. */
    private static int[] unitOf(int first) {
        for (int y = 0; y < GameState.random.height; y++) {
            for (int x = 0; x < GameState.random.width; x++) {
                if (Player.game.cells[y][x] > first && Player.game.cells[y][x] <= first + 50) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    /** Moves bert's or anna's cursor by dx, dy cells. */
    private static void steer(boolean bert, int dx, int dy) throws Exception {
        // All horizontal presses come first: dx = -2, dy = 3 gives LEFT, LEFT, DOWN, DOWN, DOWN.
        for (int i = 0; i < Math.abs(dx) + Math.abs(dy); i++) {
            int action = i < Math.abs(dx) ? (dx < 0 ? Canvas.LEFT : Canvas.RIGHT) : (dy < 0 ? Canvas.UP : Canvas.DOWN);
            if (bert) {
                second("press " + action);
            } else {
                Player.press(action);
            }
        }
    }

    /** Starts the second player's game in its own process, with a store of its own. */
    private static void startSecond() throws Exception {
        // Port 8518 has no ad server stub, unlike anna's 8519. The child runs with this JVM's
        // class path. stderr is merged so that only one pipe has to be read and neither fills up.
        second = new ProcessBuilder("java", "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=8518", "-cp", System.getProperty("java.class.path"), "Player")
                .redirectErrorStream(true).start();
        toSecond = new PrintStream(second.getOutputStream(), true);
        fromSecond = new BufferedReader(new InputStreamReader(second.getInputStream()));
    }

    /**
     * bert, on the Games screen, joins the first open game: from its Open games at once (29, 33:
     * request 14), or from More news' through the game's details (79, 32: request 21); returns
     * the screen it comes to.
     */
    private static int secondJoins(boolean moreNews) throws Exception {
        if (moreNews) {
            // Twelve steps down the Games screen reach More news (102).
            secondPresses(Canvas.DOWN, 12);
            second("press " + Canvas.FIRE);
            second("wait 102");
        }
        secondPresses(Canvas.DOWN, moreNews ? 4 : 2);
        second("press " + Canvas.FIRE);
        second("wait " + (moreNews ? 79 : 29));
        second("press " + Canvas.FIRE);
        second("wait " + (moreNews ? 32 : 33));
        second("press " + Canvas.FIRE); // Join
        return second("wait 41");
    }

    /** anna, on an end screen, opens a game with the offered options; bert, on the Games screen, joins it. */
    private static void battleWithOfferedOptions() throws Exception {
        Player.press(Canvas.FIRE); // OK: the Games screen
        Player.waitFor(1);
        Player.press(Canvas.DOWN);
        Player.press(Canvas.FIRE);
        Player.waitFor(22);
        presses(Canvas.FIRE, 7);
        Player.waitFor(79);
        assertEquals(41, secondJoins(true));
    }

    /** Waits until this JVM's game has sent its next request (each changes GameState.mode) and read the answer. */
    private static void answered() throws InterruptedException {
        // First waits for a new mode with sendState 2, then until sendState leaves 2 and received
        // is cleared, so both the sending and the reading are over.
        for (int mode = GameState.mode; GameState.mode == mode || GameState.request.sendState != 2; ) {
            Thread.sleep(5);
        }
        while (GameState.request.sendState == 2 || GameState.request.received) {
            Thread.sleep(5);
        }
    }

    /** Holds ("-STOP") or lets go ("-CONT") the second player's process. */
    private static void signalSecond(String signal) throws Exception {
        Object pid = Process.class.getMethod("pid").invoke(second); // Java 9 on; the tests are built for 8
        // Needs a kill command on the path, so a Unix-like host.
        new ProcessBuilder("kill", signal, String.valueOf(pid)).start().waitFor();
    }

    @AfterClass
    public static void stop() throws Exception {
        Player.game.stopWithError(null);
        second.destroy();
        server.destroy();
        server.waitFor();
        ads.destroy();
    }

    @Test
    public void battleBetweenTwoGamesEndsWithAResultOnBoth() throws Exception {
        // The tests run in name order, and each goes on from the screens the one before left. This
        // one therefore starts the stubs and both games for all three.
        server = Player.stub(new java.util.ArrayList<>(), "java", "stubs/GameServer.java");
        ads = Player.stub(adLog, "java", "stubs/AdServer.java", "8519");
        // Set before Player.start so that anna's ad loads go to the ad server stub on 8519.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "8519");
        Player.start();
        startSecond();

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

        // anna opens a game (Games, New game, the first type, the right side, the small map, fast,
        // the offered players and time limit, Create); bert joins it from the open games.
        Player.press(Canvas.DOWN);
        Player.press(Canvas.DOWN);
        Player.press(Canvas.FIRE);
        Player.waitFor(1);
        Player.press(Canvas.DOWN);
        Player.press(Canvas.FIRE);
        Player.waitFor(22);
        Player.press(Canvas.FIRE);
        Player.press(Canvas.DOWN);
        Player.press(Canvas.FIRE);
        Player.press(Canvas.UP);
        Player.press(Canvas.FIRE);
        Player.waitFor(25);
        // Brings the focus to item 1, whichever item the screen opened on.
        if (Player.game.focus != 1) {
            Player.press(Canvas.DOWN);
        }
        // Four presses: speed, players, time limit, Create.
        presses(Canvas.FIRE, 4);
        Player.waitFor(79);
        secondPresses(Canvas.DOWN, 2);
        second("press " + Canvas.FIRE);
        second("wait 1");
        assertEquals(41, secondJoins(false));
        // anna's ad, loaded when her Games screen opened, shows at the start: the stand-in's text
        // and Open, Skip after 6 s. Open goes to its link, and the next load sends her client id.
        org.microemu.DisplayAccess device = org.microemu.MIDletBridge.getMIDletAccess(Player.game.midlet).getDisplayAccess();
        // Up to 300 × 50 ms = 15 s for both commands to appear, Skip coming after 6 s.
        for (int i = 0; i < 300 && device.getCurrentUI().getCommandsUI().size() < 2; i++) {
            Thread.sleep(50);
        }
        javax.microedition.lcdui.Form ad = (javax.microedition.lcdui.Form) device.getCurrent();
        assertEquals("Ad for client 1", ((javax.microedition.lcdui.StringItem) ad.get(1)).getText());
        java.util.Vector<?> commands = device.getCurrentUI().getCommandsUI();
        javax.microedition.lcdui.Command open = ((org.microemu.device.ui.CommandUI) commands.get(0)).getCommand();
        assertEquals("Open", open.getLabel());
        assertEquals("Skip", ((org.microemu.device.ui.CommandUI) commands.get(1)).getCommand().getLabel());
        device.commandAction(open, ad);
        // Up to 100 × 50 ms = 5 s for the stub to log the request.
        for (int i = 0; i < 100 && !adLog.contains("ad request, client 1 (sent)"); i++) {
            Thread.sleep(50);
        }
        assertTrue(adLog.contains("ad request, client 1 (sent)"));
        ads.destroy(); // the later battles start with no ad to close
        Player.waitFor(41);
        assertTrue(Player.game.battleActive);
        assertEquals(16, GameState.random.width); // the small map
        assertEquals(14, Player.game.cursorCol); // on anna's first anchor, on the right

        // Each selects all its units (fire on the unit at its first anchor, then on the opposite
        // corner of their area) and sends them to 8,13, below the wall, where they meet. Both press
        // at once, so that the orders are made early in the battle.
        ahead = true;
        // While ahead is set, these steps are only written; their replies are read after anna's
        // presses.
        second("press " + Canvas.FIRE); // bert's scout at 1,1
        second("press " + Canvas.RIGHT);
        secondPresses(Canvas.DOWN, 7);
        second("press " + Canvas.FIRE); // 2,8
        secondPresses(Canvas.RIGHT, 6);
        secondPresses(Canvas.DOWN, 5);
        second("press " + Canvas.FIRE); // the move to 8,13
        ahead = false;
        Player.press(Canvas.FIRE); // anna's scout at 14,14
        Player.press(Canvas.LEFT);
        presses(Canvas.UP, 7);
        Player.press(Canvas.FIRE); // 13,7
        assertEquals(4, Player.game.unitStats[0][50]);
        presses(Canvas.LEFT, 5);
        presses(Canvas.DOWN, 6);
        Player.press(Canvas.FIRE); // the move to 8,13
        // One answer() per step written ahead, oldest first, brings the stream back in step.
        for (; unanswered > 0; unanswered--) {
            answer();
        }

        // Units that stand by an enemy when their move is done do not always take it on: while
        // the battle goes on, each sends its units at a unit of the other's every 15 s.
        for (int round = 0; round < 8 && Player.game.base == 41; round++) {
            Thread.sleep(15000);
            // unitOf(0) finds ids 1..50 (anna's), unitOf(50) ids 51..100 (bert's).
            int[] anna = unitOf(0);
            int[] bert = unitOf(50);
            if (anna != null && bert != null) {
                ahead = true;
                // bert's cursor can't be read from here, so his move starts from bertCursor;
                // anna's starts from her live cursor.
                steer(true, anna[0] - bertCursor[0], anna[1] - bertCursor[1]);
                second("press " + Canvas.FIRE);
                // bert's cursor now stands on the cell he was sent to.
                bertCursor = anna;
                ahead = false;
                steer(false, bert[0] - Player.game.cursorCol, bert[1] - Player.game.cursorRow);
                Player.press(Canvas.FIRE);
                for (; unanswered > 0; unanswered--) {
                    answer();
                }
            }
        }

        // The fight ends when one side has no unit left: one game shows the victory (42), the
        // other the defeat (92).
        int first = Player.waitForEnd();
        // Reads the end screen that bert reports.
        int other = second("end");
        assertTrue(first + " and " + other, first == 42 && other == 92 || first == 92 && other == 42);
        // The end comes with anna's profile: one battle, won if she won it.
        assertEquals(1, GameState.carriedPoints[0]);
        assertEquals(first == 42 ? 1 : 0, GameState.carriedPoints[1]);
    }

    @Test
    public void playerWhoClosedTheGameInABattleLosesItOnLoggingInAgain() throws Exception {
        second("press " + Canvas.FIRE); // OK on his end screen: the Games screen
        second("wait 1");
        battleWithOfferedOptions();
        // waitFor makes sure the old process has ended before the new one starts.
        second.destroy(); // bert closes his game, starts it again and logs in
        second.waitFor();
        startSecond();
        assertEquals(125, second("wait 125"));
        second("press " + Canvas.FIRE);
        second("wait 8");
        second("press " + Canvas.FIRE); // Log in
        second("type bert");
        second("type secret2");
        assertEquals(87, second("wait 87")); // the level offered at a first log in
        second("press -7");
        assertEquals(0, second("wait 0"));
        assertEquals(42, Player.waitForEnd()); // anna is told her victory
        secondPresses(Canvas.DOWN, 2);
        second("press " + Canvas.FIRE);
        second("wait 1");
        battleWithOfferedOptions(); // and bert can join a game again
    }

    @Test
    public void theBattlesMenuAnswersAComplaintAndGivingUpLosesTheBattle() throws Exception {
        // Goes on from the battle that the test before left open.
        Player.waitFor(41); // the battle that bert joined last
        // anna places a building ('#' or J picks the first type) at 4,4, from her first anchor at
        // 1,1. The order goes right after her poll (request 31) for the turn she waits for, which
        // bert, held, leaves open; it must not be lost. The building stands on both games.
        Player.press(Canvas.KEY_POUND);
        presses(Canvas.RIGHT, 3);
        presses(Canvas.DOWN, 3);
        // SIGSTOP keeps bert from taking his turn, so the turn anna polls for stays open.
        signalSecond("-STOP");
        // Repeats until a whole request goes by with expectedSeq[0] unchanged: 5, answered, still
        // 5, and the loop ends.
        for (int turn = -1; turn != GameState.expectedSeq[0]; answered()) {
            turn = GameState.expectedSeq[0];
        }
        Player.press(Canvas.FIRE);
        answered(); // the order has gone
        // bert must run again before he is asked for his board; a stopped process never answers,
        // and second() would wait forever.
        signalSecond("-CONT");
        assertTrue(Player.building("4 4") < 0);
        assertTrue(second("building 4 4") < 0);

        Player.press(-6); // the battle's menu
        Player.waitFor(38);
        presses(Canvas.DOWN, 2);
        Player.press(Canvas.FIRE); // Complain: about bert, in this battle (request 69)
        Player.waitFor(119);
        Player.press(Canvas.FIRE);
        Player.waitFor(15);
        assertEquals("Complaint", GameState.titleText);
        Player.press(-7);
        Player.waitFor(38); // on its first item
        Player.press(Canvas.FIRE); // Give up
        Player.waitFor(39);
        Player.press(Canvas.FIRE); // the report before the end (request 38)
        assertEquals(92, Player.waitForEnd());
        assertEquals(42, second("end"));
    }
}
