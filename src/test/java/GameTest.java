import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The MIDlet started in MicroEmulator's Headless host, with its settings and texts from the
 * built property P, against the game server stand-in from stubs/; driven by keys and the prompt.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    private static Process server;
    private static CommandHandler game;
    // a second player in its own process (Player.main), for what one player does to another
    private static Process second;
    private static java.io.PrintStream toSecond;
    private static java.io.BufferedReader fromSecond;

    @BeforeClass
    public static void start() throws Exception {
        // One stub serves every test, so accounts, games and clans made early are there for the
        // later tests.
        server = Player.stub(new java.util.ArrayList<>(), "java", "stubs/GameServer.java");
        System.setProperty("http.proxyHost", "127.0.0.1"); // no ad stand-in there: the ads fail, the game goes on
        System.setProperty("http.proxyPort", "8519");
        Player.start();
        game = Player.game;
    }

    @AfterClass
    public static void stop() throws InterruptedException {
        game.stopWithError(null);
        if (second != null) {
            second.destroy();
        }
        server.destroy();
        server.waitFor();
    }

    private static void waitFor(int screen) throws InterruptedException {
        Player.waitFor(screen);
    }

    private static void press(int action) throws InterruptedException {
        Player.press(action);
    }

    private static String title() {
        // Table 96 holds a text index per screen; the mask keeps indexes above 127 positive.
        return TextPanel.textAt(game.scriptBytes[game.scriptOffsets[96] + game.base] & 0xFF);
    }

    private static void type(String text) throws InterruptedException {
        Player.type(text);
    }

    /** From the main menu to the Games screen. */
    private static void games() throws InterruptedException {
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE); // Games
        waitFor(1);
    }

    /** From the main menu to bobby's profile: Games, Players, bobby. */
    private static void bobbysProfile() throws InterruptedException {
        games();
        for (int i = 0; i < 6; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // Players
        waitFor(19);
        press(Canvas.DOWN);
        press(Canvas.FIRE); // bobby's profile
        waitFor(30);
    }

    /** Has the second player take one step, and returns the screen it answers with. */
    private static int second(String step) throws Exception {
        toSecond.println(step);
        for (String line; (line = fromSecond.readLine()) != null;) {
            if (line.startsWith("player ")) {
                return Integer.parseInt(line.substring(7));
            }
        }
        return -1;
    }

    /**
     * Name order runs these tests in sequence, each from where the last left off, mostly screen 0
     * with the focus on the first item. A capital after the first letter orders tests within a
     * letter, so dU, dV and dW follow the dThe tests.
     */
    @Test
    public void aBeforeLogInThePollOutsideBattleBringsTheServersBalance() throws Exception {
        waitFor(125); // the server answered the hello
        int at = game.scriptOffsets[70]; // the first building's hit points, in the balance of code 26
        byte hitPoints = game.scriptBytes[at];
        // 1 is only a marker; if the building already has 1 hit point, the loop ends at once.
        game.scriptBytes[at] = 1;
        // Up to 200 × 50 ms = 10 s for a poll to write the server's value back.
        for (int i = 0; i < 200 && game.scriptBytes[at] != hitPoints; i++) {
            game.lastMoveTime = 0; // the next poll outside battle (request 39) goes at once
            Thread.sleep(50);
        }
        assertEquals(hitPoints, game.scriptBytes[at]);
    }

    @Test
    public void aStartShowsTheStartMenuAndKeysMoveBetweenScreens() throws Exception {
        waitFor(125); // the server answered; no account is saved yet
        assertEquals("No saved account", GameState.dialogMessage);
        press(Canvas.FIRE);
        waitFor(8);
        assertEquals("Start", title());
        // Screen 8's items start at table 95's entry for it, within table 94, one byte each: Log
        // in at 0, New account at 1, About at 2.
        int items = game.scriptOffsets[94] + (game.scriptBytes[game.scriptOffsets[95] + 8] & 0xFF);
        assertEquals("Log in", TextPanel.textAt(game.scriptBytes[items]));
        assertEquals("About", TextPanel.textAt(game.scriptBytes[items + 2]));

        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitFor(3);
        assertEquals("About", title());
        // Pausing and resuming must leave the screen where it was.
        game.midlet.pauseApp();
        game.midlet.startApp();
        assertEquals(3, game.base);
        press(-7);
        waitFor(8);
    }

    @Test
    public void bAccountIsRefusedCheckedAndCreated() throws Exception {
        // Back from About, the focus stays on item 2, so two steps up reach Log in.
        press(Canvas.UP); // back on the focus that About was opened from
        press(Canvas.UP);
        press(Canvas.FIRE); // Log in: name, then key
        type("erin");
        type("secret1");
        waitFor(15);
        assertEquals("Log in", GameState.titleText);
        java.lang.reflect.Field wrapped = TextPanel.class.getDeclaredField("wrapLines");
        wrapped.setAccessible(true);
        // wrapLines is private, so it is read by reflection; null entries are unused slots.
        for (String line : (String[]) wrapped.get(null)) { // inside the screen, less the panel's 15 px margins
            assertTrue(line == null || TextPanel.fonts[0].measureWidth(line) <= game.getWidth() - 30);
        }
        press(-7);
        waitFor(8);

        press(Canvas.DOWN);
        press(Canvas.FIRE); // New account
        // A name the server refuses brings up the dialog (125), which the next press closes.
        type("eri");
        waitFor(125);
        press(Canvas.FIRE);
        type("erin");
        type("secret1");
        waitFor(0);
        assertEquals("erin", TextPanel.bytesToString(GameState.inventory, 0, GameState.inventoryCount));
        // An account id above 0 shows that the account was made.
        assertTrue(game.getCounter() > 0);
    }

    @Test
    public void bFirstLogInOffersTheNextLevelWhichStaysUnpaid() throws Exception {
        press(Canvas.DOWN);
        press(Canvas.FIRE); // Log out
        waitFor(54);
        press(Canvas.FIRE);
        waitFor(8);
        press(Canvas.FIRE); // Log in
        type("erin");
        type("secret1");
        waitFor(87); // the server's offer (code 14)
        assertEquals("Level offer", GameState.titleText);
        press(Canvas.FIRE);
        waitFor(52); // the payment service's numbers are not in the code
        press(Canvas.FIRE);
        waitFor(51);
        press(Canvas.FIRE); // request 80 for level 1
        waitFor(15);
        assertEquals("Not paid", GameState.titleText);
        // kind2 stays 0 because the payment did not go through.
        assertEquals(0, game.kind2);
        press(-7);
        waitFor(51);
        press(-7);
        waitFor(52);
        press(-7);
        waitFor(0);
    }

    @Test
    public void cChatLineIsSentAndReadBack() throws Exception {
        press(Canvas.FIRE); // Chat
        waitFor(16);
        press(Canvas.FIRE);
        // The form comes up on another thread; this waits up to 5 s for it.
        for (int i = 0; i < 100 && GameState.inputForm == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("Your message", GameState.inputForm.getTitle()); // not the key's masked prompt
        type("hello all");
        for (int i = 0; i < 200 && GameState.logCount == 0; i++) {
            Thread.sleep(50);
        }
        // Line i runs from logStarts[i] to logStarts[i + 1].
        String line = TextPanel.bytesToString(GameState.logBytes, GameState.logStarts[0], GameState.logStarts[1] - GameState.logStarts[0]);
        assertEquals(" erin&hello all", line);
        press(-7);
        waitFor(0);
    }

    @Test
    public void cEventsAreListedByKindAndForTheOwnAccount() throws Exception {
        games();
        for (int i = 0; i < 9; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // Events
        waitFor(48);
        for (int i = 0; i < 5; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // Players: the players' events (request 83, code 72)
        waitFor(53);
        assertEquals(1, game.entryIndex);
        assertEquals("erin joined", TextPanel.bytesToString(GameState.titleBytes, GameState.titleStarts[0], GameState.titleStarts[1]));
        press(-7);
        waitFor(48);
        for (int i = 0; i < 4; i++) {
            press(Canvas.UP);
        }
        press(Canvas.FIRE); // Event lists
        waitFor(47);
        for (int i = 0; i < 4; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // My events (request 113 with the own id)
        waitFor(60);
        assertEquals(1, game.entryIndex);
        // Goes back with -7 through 47, 48 and the Games screen to the main menu.
        for (int screen : new int[] {47, 48, 1, 0}) {
            press(-7);
            waitFor(screen);
        }
        // games() left the focus two items down; this takes it back to the top.
        press(Canvas.UP);
        press(Canvas.UP);
    }

    @Test
    public void cNewsHeadlinesOpenTheirNews() throws Exception {
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE); // News
        waitFor(88);
        assertEquals(3, game.entryIndex);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitFor(2);
        assertEquals("Open games", GameState.titleText);
        press(-7);
        waitFor(88);
        press(-7);
        waitFor(0);
        for (int i = 0; i < 4; i++) {
            press(Canvas.UP);
        }
    }

    @Test
    public void cOwnProfileShowsTheProfileRecord() throws Exception {
        for (int i = 0; i < 4; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // Profile
        waitFor(72);
        assertEquals(1, GameState.carriedStats[0]); // the rank, as the profile record sent it
        assertEquals(0, GameState.carriedPoints[1]); // no battle won yet
        press(-7);
        waitFor(0);
        for (int i = 0; i < 4; i++) {
            press(Canvas.UP);
        }
    }

    @Test
    public void cPlayersAreListedWithTheirProfiles() throws Exception {
        games();
        for (int i = 0; i < 6; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // Players
        waitFor(19);
        assertEquals(1, game.entryIndex);
        press(Canvas.FIRE);
        waitFor(30);
        assertEquals(1, GameState.itemStats[0][0]); // erin's rank, as the player record sent it
        press(Canvas.FIRE); // Message: a private line to the player
        waitFor(16);
        type("just you");
        for (int i = 0; i < 200 && GameState.logCount < 2; i++) {
            Thread.sleep(50);
        }
        String line = TextPanel.bytesToString(GameState.logBytes, GameState.logStarts[1], GameState.logStarts[2] - GameState.logStarts[1]);
        assertEquals("{ erin}erin&just you", line);
        press(-7);
        waitFor(30);
        press(-7);
        waitFor(19);
        press(-7);
        waitFor(1);
        press(-7);
        waitFor(0);
        press(Canvas.UP);
        press(Canvas.UP);
        press(Canvas.UP);
    }

    @Test
    public void cRecentEventsAndNewsItemsAreListed() throws Exception {
        games();
        for (int i = 0; i < 9; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // Events
        waitFor(48);
        press(Canvas.FIRE); // Latest events (request 71, code 72)
        waitFor(53);
        assertEquals(1, game.entryIndex);
        assertEquals("erin joined", TextPanel.bytesToString(GameState.titleBytes, GameState.titleStarts[0], GameState.titleStarts[1]));
        press(-7);
        waitFor(48);
        press(-7);
        waitFor(1);
        for (int i = 0; i < 12; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // More news
        waitFor(102); // on its first item that is drawn: Top story
        for (int i = 0; i < 5; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // News list (request 109, code 100)
        waitFor(109);
        assertEquals(1, game.entryIndex); // erin, the only player
        press(Canvas.FIRE); // its news (request 108, code 91)
        waitFor(2);
        assertEquals("erin", GameState.titleText);
        press(-7);
        waitFor(102);
        press(-7);
        waitFor(1);
        press(-7);
        waitFor(0);
        press(Canvas.UP);
        press(Canvas.UP);
    }

    @Test
    public void cSettingsSentBackComeFromTheServerNextTime() throws Exception {
        for (int i = 0; i < 6; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // Settings
        waitFor(13);
        press(Canvas.FIRE); // the account's settings (code 25), then the page (code 70)
        waitFor(55);
        // The account's setting as the server sent it, before it is turned off.
        assertEquals(1, GameState.settings[0]);
        press(Canvas.FIRE); // off
        for (int i = 0; i < 5; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // Save (request 70)
        waitFor(15);
        press(-7);
        waitFor(13);
        GameState.settings[0] = 1; // as a new start would have it
        press(Canvas.FIRE);
        waitFor(55);
        assertEquals(0, GameState.settings[0]);
        press(-7);
        waitFor(13);
        press(-7);
        waitFor(0);
        for (int i = 0; i < 6; i++) {
            press(Canvas.UP);
        }
    }

    @Test
    public void cTheClanFoundedIsListedShownAndDisbanded() throws Exception {
        for (int i = 0; i < 4; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // Profile
        waitFor(72);
        press(Canvas.FIRE); // Found a clan
        waitFor(59);
        press(Canvas.FIRE); // OK (request 47): the clans (code 51)
        waitFor(20);
        assertEquals(1, game.entryIndex);
        assertEquals("Clan of erin", TextPanel.bytesToString(GameState.nameBytes, GameState.nameStarts[0], GameState.nameStarts[1]));
        press(Canvas.FIRE);
        waitFor(44);
        press(Canvas.FIRE); // Clan page (request 44, code 50)
        waitFor(45);
        assertEquals("erin", TextPanel.bytesToString(GameState.unitNoteText, 0, GameState.unitNoteLength)); // the members
        press(-7);
        waitFor(44);
        press(Canvas.DOWN); // Members; Join and Leave are not a leader's
        press(Canvas.DOWN); // Disband
        press(Canvas.FIRE);
        waitFor(76);
        press(Canvas.FIRE); // OK (request 46)
        waitFor(20);
        assertEquals(0, game.entryIndex);
        press(-7);
        waitFor(1);
        press(-7);
        waitFor(0);
        press(Canvas.UP);
        press(Canvas.UP);
    }

    @Test
    public void dNewGameAppearsInTheListWithItsDetails() throws Exception {
        games();
        press(Canvas.DOWN);
        press(Canvas.FIRE); // New game: the server's game types
        waitFor(22);
        assertEquals(2, game.tableCount);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitFor(23); // side
        assertEquals(1, game.optionIndex);
        press(Canvas.FIRE);
        waitFor(24); // map size, the middle one offered first
        press(Canvas.FIRE);
        waitFor(25); // speed
        press(Canvas.FIRE);
        waitFor(26); // players, the widest range offered first: 2 to 8 taken
        press(Canvas.UP);
        press(Canvas.FIRE);
        waitFor(27); // time limit, none offered first: 60 min taken
        press(Canvas.UP);
        press(Canvas.FIRE);
        waitFor(28);
        assertEquals(1, game.firstOption);
        assertEquals(3, game.colorOption);
        assertEquals(1, game.extraOption);
        for (int i = 0; i < 20 && !GameState.unitController.atBottom; i++) {
            press(Canvas.DOWN); // the summary runs off the screen: past its one item, Down moves it a line
        }
        assertTrue(GameState.unitController.scrollTop > 0 && GameState.unitController.atBottom);
        press(Canvas.FIRE); // Create
        waitFor(86); // the server's timed notice (code 15), for 5 s before the open games
        assertEquals("Game open", GameState.titleText);
        waitFor(79);
        assertEquals(1, game.entryIndex);
        assertEquals("erin", TextPanel.bytesToString(GameState.titleBytes, GameState.titleStarts[0], GameState.titleStarts[1]));
        press(Canvas.FIRE);
        waitFor(32); // its details, to join it
        assertEquals(0, game.page);
        assertEquals(8, GameState.entryFlags[5][0]); // the options, as the server keeps them with the game
        assertEquals(60, GameState.entryFlags[6][0]);
        for (int i = 0; i < 3; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // More: the game's full details
        waitFor(85);
        press(-7);
        waitFor(32);
        for (int i = 0; i < 3; i++) {
            press(Canvas.UP);
        }
        press(Canvas.FIRE); // Join: one's own game can't be joined, the server says
        waitFor(15);
        assertEquals("Join", GameState.titleText);
        press(-7); // back to where the request's reply leads, logged in
        waitFor(1);
        press(-7);
        waitFor(0);
    }

    @Test
    public void dOpenGamesOfTheGamesMenuAreJoinedAtOnce() throws Exception {
        games();
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE); // Open games (request 20)
        waitFor(29);
        assertEquals("erin", TextPanel.bytesToString(GameState.titleBytes, GameState.titleStarts[0], GameState.titleStarts[1]));
        press(Canvas.FIRE);
        waitFor(33);
        press(Canvas.FIRE); // Join (request 14, the game's id): one's own game can't be joined, the server says
        waitFor(15);
        assertEquals("Join", GameState.titleText);
        press(-7);
        waitFor(1);
        press(-7);
        waitFor(0);
    }

    @Test
    public void dSecondNewGameAsksWhetherItTakesTheOpenOnesPlace() throws Exception {
        // Taken before the second Create, which replaces erin's open game.
        int open = GameState.entryIds[0];
        games();
        press(Canvas.DOWN);
        press(Canvas.FIRE); // New game
        waitFor(22);
        press(Canvas.FIRE);
        // Fire on each of screens 23 to 27 takes the option offered first.
        for (int screen = 23; screen <= 27; screen++) {
            waitFor(screen);
            press(Canvas.FIRE);
        }
        waitFor(28);
        press(Canvas.FIRE); // Create: the server asks (code 12)
        waitFor(31);
        assertEquals("New game", GameState.titleText);
        press(Canvas.FIRE); // Yes (request 15)
        waitFor(79);
        assertEquals(1, game.entryIndex);
        assertTrue(GameState.entryIds[0] != open); // the new game took the open one's place
        press(-7);
        waitFor(1);
        press(-7);
        waitFor(0);
    }

    @Test
    public void dTheGamesMenuListsThePlayersOfAGameType() throws Exception {
        games();
        for (int i = 0; i < 10; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // Players by game (request 114): the game types
        waitFor(120);
        press(Canvas.DOWN);
        press(Canvas.FIRE); // Duel (request 41, band 30): nobody has a game of it
        waitFor(106);
        assertEquals(0, game.entryIndex);
        press(-7);
        waitFor(120);
        press(Canvas.UP);
        press(Canvas.FIRE); // Skirmish: erin's open game
        waitFor(106);
        assertEquals(1, game.entryIndex);
        press(-7);
        waitFor(120);
        press(-7);
        waitFor(1);
        press(-7);
        waitFor(0);
    }

    @Test
    public void dTheHelpPagesOpenAndGoBackToHelp() throws Exception {
        for (int i = 0; i < 5; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // Help
        waitFor(17);
        press(Canvas.DOWN);
        press(Canvas.FIRE); // Units (request 91, page 28)
        waitFor(2);
        assertEquals("Units", GameState.titleText);
        press(-7);
        waitFor(17);
        assertEquals(1, game.focus);
        press(-7);
        waitFor(0);
    }

    @Test
    public void dTheMoreNewsListsTheNewestPlayersAndTheLatestNews() throws Exception {
        games();
        for (int i = 0; i < 12; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // More news
        waitFor(102);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE); // New players (request 41, band 6)
        waitFor(106);
        assertEquals(1, game.entryIndex);
        press(-7);
        waitFor(102);
        for (int i = 0; i < 4; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // Latest news (request 109, band 0): what happened, the newest first
        waitFor(110);
        assertEquals("erin opened a game", TextPanel.bytesToString(GameState.titleBytes, GameState.titleStarts[0], GameState.titleStarts[1]));
        press(-7);
        waitFor(102);
        press(-7);
        waitFor(1);
        press(-7);
        waitFor(0);
    }

    @Test
    public void dTheOwnClanOpensFromTheGamesMenu() throws Exception {
        for (int i = 0; i < 4; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // Profile
        waitFor(72);
        press(Canvas.FIRE); // Found a clan
        waitFor(59);
        press(Canvas.FIRE); // OK (request 47)
        waitFor(20);
        press(-7);
        waitFor(1);
        for (int i = 0; i < 14; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // My clan, which only a clan's member is shown (request 44 with the own clan)
        waitFor(44); // the clan's menu
        assertEquals("Clan of erin", TextPanel.bytesToString(GameState.nameBytes, GameState.nameStarts[GameState.currentEntry], GameState.nameStarts[GameState.currentEntry + 1] - GameState.nameStarts[GameState.currentEntry]));
        press(-7);
        waitFor(20);
        press(-7);
        waitFor(1);
        press(-7);
        waitFor(0);
    }

    @Test
    public void dTheRankingsOrderThePlayersAndComeBack() throws Exception {
        games();
        for (int i = 0; i < 13; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // Rankings
        waitFor(115);
        press(Canvas.FIRE); // About rankings (request 83, page 3)
        waitFor(15);
        assertEquals("About rankings", GameState.titleText);
        press(-7);
        waitFor(115);
        for (int i = 0; i < 4; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // Players A-Z (request 41, band 23)
        waitFor(106);
        assertEquals(1, game.entryIndex);
        press(-7);
        waitFor(115); // the list's More news leads back to the rankings
        press(-7);
        waitFor(1);
        press(-7);
        waitFor(0);
    }

    @Test
    public void dUAnotherPlayersMenuInvitesHimToTheClanOnce() throws Exception {
        // Runs this JVM's class path, with stderr merged into the one stream that second() reads.
        second = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "Player").redirectErrorStream(true).start();
        toSecond = new java.io.PrintStream(second.getOutputStream(), true);
        fromSecond = new java.io.BufferedReader(new java.io.InputStreamReader(second.getInputStream()));
        // Only the last wait's answer is checked.
        for (String step : new String[] {"wait 125", "press " + Canvas.FIRE, "wait 8", "press " + Canvas.DOWN, "press " + Canvas.FIRE, "type bobby", "type secret2"}) {
            second(step); // bobby's new account
        }
        assertEquals(0, second("wait 0"));
        bobbysProfile();
        press(Canvas.DOWN);
        press(Canvas.FIRE); // Actions: bobby's menu
        waitFor(43);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE); // Invite to clan (request 113 with bobby's id)
        waitFor(15);
        assertEquals("Invited", GameState.titleText);
        assertEquals(31, second("wait 31")); // bobby is asked on his next poll (code 12)
        second("press " + Canvas.FIRE); // Yes (request 15): erin's clan, with him
        assertEquals(45, second("wait 45"));
        press(-7);
        waitFor(43);
        press(Canvas.FIRE); // again: he is in the clan now, the server refuses
        waitFor(15);
        assertEquals("Invitation", GameState.titleText);
        for (int screen : new int[] {43, 30, 19, 1, 0}) {
            press(-7);
            waitFor(screen);
        }
    }

    @Test
    public void dVTheClansLeaderRemovesAMember() throws Exception {
        games();
        for (int i = 0; i < 14; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE); // My clan
        waitFor(44);
        for (int i = 0; i < 3; i++) {
            press(Canvas.DOWN); // Members, Disband, Manage members: a leader's
        }
        press(Canvas.FIRE); // the members (request 41), each leading to the member's screen
        waitFor(46);
        // erin and bobby, who joined in the test before.
        assertEquals(2, game.entryIndex);
        press(Canvas.DOWN);
        press(Canvas.FIRE); // bobby
        waitFor(73);
        press(Canvas.FIRE); // OK (request 49): the members without him
        waitFor(46);
        assertEquals(1, game.entryIndex);
        for (int screen : new int[] {44, 20, 1, 0}) {
            press(-7);
            waitFor(screen);
        }
    }

    @Test
    public void dWAMessageFromAPlayersPageIsAddressedToHim() throws Exception {
        bobbysProfile();
        press(Canvas.FIRE); // Message: a line to him alone
        type("hi");
        String line = "";
        // Up to 200 × 50 ms = 10 s; logCount is read again each time because lines keep arriving.
        for (int i = 0; i < 200 && !line.equals("{ erin}bobby&hi"); i++) {
            Thread.sleep(50);
            int last = GameState.logCount - 1; // the newest, after the chat's line
            line = TextPanel.bytesToString(GameState.logBytes, GameState.logStarts[last], GameState.logStarts[last + 1] - GameState.logStarts[last]);
        }
        assertEquals("{ erin}bobby&hi", line);
        for (int screen : new int[] {30, 19, 1, 0}) {
            press(-7);
            waitFor(screen);
        }
    }

    @Test
    public void eServerThatDoesNotKnowTheAccountLogsTheGameOut() throws Exception {
        game.setCounter(999); // an account id the stand-in never gave, as after it was started again
        waitFor(54); // code 13 on the next poll
        press(Canvas.FIRE);
        waitFor(8);
        // A game that the server logged out holds counter 0.
        assertEquals(0, game.getCounter());
    }

    @Test
    public void eAccountIsKeptForTheNextStartUntilLogOut() throws Exception {
        assertEquals("erin", GameUtil.loadRecord(GameUtil.nameRecord));
        assertEquals("secret1", GameUtil.loadRecord(GameUtil.keyRecord));
        // Goes up to the top, then one step down to Log out.
        press(Canvas.UP);
        press(Canvas.UP);
        press(Canvas.DOWN);
        press(Canvas.FIRE); // Log out
        waitFor(54);
        press(Canvas.FIRE);
        waitFor(8);
        assertEquals(0, game.getCounter());
        assertEquals("", GameUtil.loadRecord(GameUtil.nameRecord));
        press(Canvas.FIRE); // Log in again: the name alone, not after the last message's addressee
        type("erin");
        type("secret1");
        waitFor(0);
    }
}
