// Stand-in for the game's server: a small server on this machine for runs and tests of the game,
// not the real service (see the README).
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's server, for runs and tests on this machine; not the real service.
 * It listens on ports 47584..47588, reads each request frame as the game's socket client writes
 * it (type, length + 2, length, the request text), decodes the request as buildRequest encodes it
 * (base64 over the game's alphabet, a 4-byte seed, bytes XORed with the data table's protocol key
 * and the seed, a 2-byte checksum, then tagged fields), and answers with one frame of records
 * (u32 length, code, payload) computed from the request and its own small state.
 *
 * Run: java stubs/GameServer.java [data table, default src/main/resources/gamedata.txt]
 */
public class GameServer {
    static final String ALPHABET = "Hd2_bcGrVEDRfuzPIWB8NY-qQ6mxLKZj4lOn5yJiMAtsaUXCT9powF1hgS0e3kv7";
    static final int[] LONG = {8, 14, 18, 21, 22, 23, 26, 71, 72, 81};
    static final int[] SHORT = {10, 50, 100};
    static final int[] COUNTED = {2, 3, 4, 60};
    static final int[] LONG_COUNTED = {24, 51, 61, 120};
    // the records after which the client reads no more of a reply: messages, lists, pages, a battle's start and end
    static final int[] ENDS_READING = {2, 10, 11, 12, 13, 14, 20, 23, 32, 33, 34, 41, 50, 51, 70, 72, 90, 91, 100};

    final byte[] key = new byte[15];
    final Map<String, Account> accounts = new HashMap<>();
    final java.util.List<Line> lines = new java.util.ArrayList<>();
    final java.util.List<Match> games = new java.util.ArrayList<>();
    final java.util.List<String> results = new java.util.ArrayList<>();
    static final String[] TYPES = {"Skirmish", "Duel"};

    /** An open game: its type and options as request 11 sends them, and the players of its two sides. */
    static final class Match {
        final int id;
        final int type;
        final byte[] options;
        final Account[] sides = new Account[2];
        final boolean[] told = new boolean[2];
        // after the end report (request 38): the side that lost, and which sides were told
        int loser = -1;
        final boolean[] toldResult = new boolean[2];
        // the points of each side as the end report gives them (request 38, tags 71 and 72)
        final int[] points = new int[2];
        // each turn's order blocks of the two sides: u16 length, side, op bytes
        final Map<Integer, byte[][]> turns = new HashMap<>();

        int sideOf(Account account) {
            return sides[0] == account ? 0 : sides[1] == account ? 1 : -1;
        }

        Match(int id, int type, byte[] options, Account creator) {
            this.id = id;
            this.type = type;
            this.options = options;
            this.sides[0] = creator;
        }
    }
    // the newest version of the game (major, two digits minor, two digits micro), as -Dnewest=10100
    // sets it; a hello from an older one gets a link to it
    static final int NEWEST = Integer.getInteger("newest", 0);
    int nextId = 1000;
    int nextGame = 1;
    final java.util.List<Clan> clans = new java.util.ArrayList<>();
    int nextClan = 1;

    Clan clan(int id) {
        for (Clan clan : clans) {
            if (clan.id == id) {
                return clan;
            }
        }
        return null;
    }
    // what happened, the newest last: title, text, kind
    final java.util.List<String[]> events = new java.util.ArrayList<>();
    // the kinds of events by the page id that request 83 sends (screen 48: 1, 7, 8; screen 47: 4)
    static final Map<Integer, String> EVENT_KINDS = Map.of(1, "Battle", 7, "Clan", 8, "Player", 4, "Game");
    static final short[] DEFAULT_SETTINGS = {1, 1, 1, 1, 0, 0, 0};
    // the balance that battles are played with, as code 26 carries it: the data table's sections
    // 37..73, then its short sections 5 and 6 (unit prices, building costs)
    final ByteArrayOutputStream balance = new ByteArrayOutputStream();

    /** The numbers of the events that pass the filter, the newest first, at most 20. */
    java.util.List<Integer> events(java.util.function.IntPredicate filter) {
        java.util.List<Integer> shown = new java.util.ArrayList<>();
        for (int i = events.size() - 1; i >= 0 && shown.size() < 20; i--) {
            if (filter.test(i)) {
                shown.add(i);
            }
        }
        return shown;
    }
    // the news items (title, kind, text) each account was sent last
    final Map<Integer, java.util.List<String[]>> newsItems = new HashMap<>();

    void event(String title, String text, String kind) {
        events.add(new String[] {title, text, kind});
    }
    // a new game that waits for its creator's answer (request 15) to replace the creator's open game
    final Map<Account, Match> replacing = new HashMap<>();

    /** A clan: its leader founded it, and its members (the leader first) joined it. */
    static final class Clan {
        final int id;
        final String name;
        final java.util.List<Account> members = new java.util.ArrayList<>();

        Clan(int id, Account leader) {
            this.id = id;
            this.name = "Clan of " + leader.name;
            members.add(leader);
            leader.clan = this;
        }

        int games() {
            int games = 0;
            for (Account member : members) {
                games += member.games;
            }
            return games;
        }

        int wins() {
            int wins = 0;
            for (Account member : members) {
                wins += member.wins;
            }
            return wins;
        }
    }

    static final class Account {
        final int id;
        final String name;
        final String password;
        int games;
        int wins;
        // the points of the battles it played, as their end reports gave them
        int score;
        Clan clan;
        // the account type bits of the profile record: no payment is ever taken, so they stay 0
        int level;
        boolean offered;
        // the complaints of other players about this one (requests 68 and 69)
        int complaints;
        // the settings that code 25 sends and request 70 sends back (the first five), and how many
        // of the events this player has been shown
        final short[] settings = DEFAULT_SETTINGS.clone();
        int eventsSeen;
        // what another player's request asks this one, on his next poll: kind 2 a clan's
        // invitation (the token names the clan), kind 3 a game offered (the token names the game)
        Question question;

        Account(int id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    /** A question for a player (code 12): its kind, the token that the answer (request 15) sends back, a title and a text. */
    record Question(int kind, int token, String title, String text) {
    }

    /** The player joins the clan if he is in none; his profile and the clan's page (the clans, without a clan) answer. */
    void joinClan(Account account, Clan clan, Records reply) throws Exception {
        if (account != null && account.clan == null && clan != null) {
            clan.members.add(account);
            account.clan = clan;
            event(account.name + " joined " + clan.name, clan.name + " has " + clan.members.size() + " members.", "Clan");
        }
        if (account != null) {
            reply.profile(account);
        }
        if (clan != null) {
            reply.clan(clan);
        } else {
            reply.clans();
        }
    }

    /** The player takes the second side of an open game that is not his: the battle starts. */
    boolean join(Account account, Match game) {
        if (account == null || game == null || game.sides[1] != null || game.sides[0] == account || !games.contains(game) || battleOf(account) != null) {
            return false;
        }
        game.sides[1] = account;
        event(account.name + " joined " + game.sides[0].name, "The battle of " + game.sides[0].name + " and " + account.name + " starts.", "Battle");
        return true;
    }

    Match game(int id) {
        for (Match game : games) {
            if (game.id == id) {
                return game;
            }
        }
        return null;
    }

    /** A chat line: public when the recipient is 0. */
    static final class Line {
        final int id;
        final Account from;
        final Account to;
        final String text;

        Line(int id, Account from, Account to, String text) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.text = text;
        }
    }

    Account byId(int id) {
        for (Account account : accounts.values()) {
            if (account.id == id) {
                return account;
            }
        }
        return null;
    }

    /** The game that this account opened and nobody joined yet. */
    Match openGameOf(Account account) {
        for (Match game : games) {
            if (game.sides[0] == account && game.sides[1] == null) {
                return game;
            }
        }
        return null;
    }

    /** The game with both sides taken that this account plays in, and whose end it was not told yet. */
    Match battleOf(Account account) {
        for (Match game : games) {
            if (account != null && game.sides[1] != null && game.sideOf(account) >= 0 && !game.toldResult[game.sideOf(account)]) {
                return game;
            }
        }
        return null;
    }

    /** The end of a battle for one of its players: counted in the account's figures, and the game gone once both sides know. */
    boolean settle(Match battle, Account account) {
        boolean won = battle.sideOf(account) != battle.loser;
        battle.toldResult[battle.sideOf(account)] = true;
        account.games++;
        account.wins += won ? 1 : 0;
        account.score += battle.points[battle.sideOf(account)];
        if (won) {
            results.add(account.name + " beat " + battle.sides[battle.loser].name);
            event(account.name + " beat " + battle.sides[battle.loser].name, account.name + ": " + account.games + " battles, " + account.wins + " won.", "Battle");
        }
        if (battle.toldResult[0] && battle.toldResult[1]) {
            games.remove(battle);
        }
        return won;
    }

    /**
     * A player who closed the game during a battle comes back (logs in, opens or joins a game): the
     * battle ends, lost by that player; the other side is told its victory at its next request.
     */
    void leaveBattle(Account account) {
        Match battle = battleOf(account);
        if (battle != null) {
            if (battle.loser < 0) {
                battle.loser = battle.sideOf(account);
            }
            settle(battle, account);
        }
    }

    /** The place of the account among the players by score, then by battles won (1 the first; equals share a place). */
    int rank(Account account) {
        int place = 1;
        for (Account other : accounts.values()) {
            place += other.score > account.score || other.score == account.score && other.wins > account.wins ? 1 : 0;
        }
        return Math.min(place, 127);
    }

        static int number(Request request, int tag) {
        byte[] b = request.fields.get(tag);
        return b == null ? 0 : (int) number(b, 0, b.length);
    }

    /** One decoded request: its type, the account id it carries and its tagged fields. */
    static final class Request {
        int type;
        int account;
        final Map<Integer, byte[]> fields = new HashMap<>();

        String text(int tag) {
            byte[] b = fields.get(tag);
            return b == null ? "" : new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    GameServer(String table) throws Exception {
        java.util.List<String> lines = Files.readAllLines(Paths.get(table));
        for (int section = 37; section < 74; section++) {
            for (String line : lines) {
                if (line.startsWith(section + ":") && line.substring(line.indexOf(':') + 1).trim().length() > 0) {
                    for (String value : line.substring(line.indexOf(':') + 1).trim().split(" ")) {
                        balance.write(Integer.parseInt(value));
                    }
                }
            }
        }
        for (int section = 5; section <= 6; section++) {
            for (String line : lines) {
                if (line.startsWith("s" + section + ":") && line.substring(3).trim().length() > 0) {
                    for (String value : line.substring(3).trim().split(" ")) {
                        balance.write(Integer.parseInt(value)); // low byte first
                        balance.write(Integer.parseInt(value) >> 8);
                    }
                }
            }
        }
        for (String line : lines) {
            if (line.startsWith("161:")) {
                String[] values = line.substring(4).trim().split(" ");
                for (int k = 0; k < 15; k++) {
                    key[k] = (byte) Integer.parseInt(values[k]);
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? args[0] : "src/main/resources/gamedata.txt");
        for (int port = 47584; port <= 47588; port++) {
            ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            Thread t = new Thread(() -> server.accept(listener));
            t.start();
        }
        System.out.println("game server stand-in on ports 47584..47588");
    }

    void accept(ServerSocket listener) {
        while (true) {
            try {
                Socket socket = listener.accept();
                new Thread(() -> serve(socket)).start();
            } catch (Exception e) {
                return;
            }
        }
    }

    void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            while (true) {
                in.readByte();
                in.readUnsignedShort();
                byte[] text = new byte[in.readUnsignedShort()];
                in.readFully(text);
                Request request = decode(new String(text, java.nio.charset.StandardCharsets.ISO_8859_1));
                byte[] reply = answer(request);
                System.out.println("request " + request.type + " from account " + request.account + ": " + reply.length + " reply bytes");
                out.writeByte(1);
                out.writeShort(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (java.io.EOFException | java.net.SocketException e) {
            // the client closed the connection
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Base64 without padding, then the seed, the keyed bytes and the checksum. */
    Request decode(String url) {
        int amp = url.indexOf('&');
        String code = amp < 0 ? url : url.substring(0, amp);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int i = 0; i < code.length(); i++) {
            bits = bits << 6 | ALPHABET.indexOf(code.charAt(i));
            count += 6;
            if (count >= 8) {
                count -= 8;
                bytes.write(bits >> count & 0xFF);
            }
        }
        byte[] wire = bytes.toByteArray();
        int sum = 0;
        for (int k = 0; k < wire.length - 2; k++) {
            sum ^= (wire[k] & 0xFF) << 8 * (k & 1);
        }
        if (wire.length < 9 || sum != ((wire[wire.length - 2] & 0xFF) << 8 | wire[wire.length - 1] & 0xFF)) {
            throw new IllegalArgumentException("bad checksum");
        }
        int seed = (int) number(wire, 0, 4);
        byte[] plain = new byte[wire.length - 6];
        for (int k = 0; k < plain.length; k++) {
            plain[k] = (byte) (wire[4 + k] ^ key[k % 15] ^ seed >> 24 - 8 * (k % 4));
        }
        Request request = new Request();
        request.type = plain[1] & 0xFF;
        request.account = (int) number(plain, 3, 4);
        for (int at = 7; at < plain.length; ) {
            int tag = plain[at++] & 0xFF;
            int length = in(LONG, tag) ? 4 : in(SHORT, tag) ? 2 : tag == 19 ? 3 : 1;
            if (in(COUNTED, tag)) {
                length = plain[at++] & 0xFF;
            } else if (in(LONG_COUNTED, tag)) {
                length = (int) number(plain, at, 2);
                at += 2;
            }
            request.fields.put(tag, java.util.Arrays.copyOfRange(plain, at, Math.min(at + length, plain.length)));
            at += length;
        }
        return request;
    }

    static final String[] HEADLINES = {"Players", "Open games", "Battles"};

    /** The news of one headline, from this server's own state. */
    String news(int id) {
        StringBuilder text = new StringBuilder();
        if (id == 1) {
            text.append(accounts.size()).append(" players have an account:");
            for (String name : accounts.keySet()) {
                text.append(' ').append(name);
            }
        } else if (id == 2) {
            text.append(openGames()).append(" games wait for a second player.");
        } else {
            text.append(results.size()).append(" battles ended.");
            for (String result : results) {
                text.append('&').append(result);
            }
        }
        return text.toString();
    }

    // the help and rules pages: 27..32 screen 17's (request 91; 31 also More news's), 2, 3 and 5 (request 83)
    static final Map<Integer, String[]> PAGES = new HashMap<>();
    static {
        PAGES.put(2, new String[] {"Fair play", "Play each battle to its end: a battle that is left is lost."});
        PAGES.put(3, new String[] {"About rankings", "Players are ranked by battles won, by battles fought, by the share won and by name;&clans by battles won, fought, by members and by name."});
        PAGES.put(5, new String[] {"Game rules", "Both sides give their orders for each turn, and the turn plays them together.&A side with no units left loses."});
        PAGES.put(27, new String[] {"Getting started", "Open a new game from Games and wait for a second player, or join an open game."});
        PAGES.put(28, new String[] {"Units", "Fire on an own unit and then on another cell selects the units between them;&fire elsewhere sends them there."});
        PAGES.put(29, new String[] {"Buildings", "# picks a building to place with fire.&Fire on an own building trains a unit or starts research."});
        PAGES.put(30, new String[] {"About clans", "Found a clan from your profile; other players join it from its menu.&Its leader can disband it."});
        PAGES.put(31, new String[] {"About the news", "The news tells who joined, which games are open and which battles were won."});
        PAGES.put(32, new String[] {"Ranks", "Each battle fought and won is counted on the profile, and the rankings order the players by them."});
        PAGES.put(40, new String[] {"About events", "The events tell who joined, who opened a game, which battles ended and what the clans did."});
    }

    /** The news items that request 109 lists: band 0 what happened, the newest first; any other the battles, open games and players. */
    java.util.List<String[]> newsList(int band) {
        java.util.List<String[]> items = new java.util.ArrayList<>();
        if (band == 0) {
            for (int i = events.size() - 1; i >= 0; i--) {
                items.add(new String[] {events.get(i)[0], events.get(i)[2], events.get(i)[1]});
            }
        } else {
            for (String result : results) {
                items.add(new String[] {result, "Battle", result + "."});
            }
            for (Match game : games) {
                if (game.sides[1] == null) {
                    items.add(new String[] {game.sides[0].name + ": " + TYPES[game.type], "Open game", game.sides[0].name + " waits for a second player."});
                }
            }
            for (Account account : accounts.values()) {
                items.add(new String[] {account.name, "Player", account.name + ": " + account.games + " battles, " + account.wins + " won."});
            }
        }
        return items.subList(0, Math.min(items.size(), 20));
    }

    /**
     * The players that request 41 asks for, by its band (tag 11): 5 the best first, 6 the newest first,
     * 20..23 ordered by battles won, fought, the share won or the name, 8 those with an open game, 30
     * those in a game of the type that tag 8 names; any other band lists them all, or the members of
     * the clan that tag 14 names.
     */
    java.util.List<Account> players(Request request) {
        java.util.List<Account> players = new java.util.ArrayList<>(accounts.values());
        players.sort(java.util.Comparator.comparingInt(player -> player.id));
        int band = number(request, 11);
        if (band == 30) {
            players.removeIf(player -> games.stream().noneMatch(game -> game.type == number(request, 8) && game.sideOf(player) >= 0));
        } else if (band != 5 && band != 6 && band < 20) {
            players.removeIf(player -> band == 8 && openGameOf(player) == null
                    || number(request, 14) != 0 && (player.clan == null || player.clan.id != number(request, 14)));
        }
        return ranked(players, band == 5 ? 20 : band == 6 ? 3 : band, player -> player.wins, player -> player.games, player -> player.wins * 100 / Math.max(player.games, 1), player -> player.name);
    }

    /** Orders a list (the oldest first) by its band: 3 the newest first, 20..23 by the first three numbers (the highest first) or by the name. */
    static <T> java.util.List<T> ranked(java.util.List<T> list, int band, java.util.function.ToIntFunction<T> first, java.util.function.ToIntFunction<T> second,
            java.util.function.ToIntFunction<T> third, java.util.function.Function<T, String> name) {
        if (band == 3) {
            java.util.Collections.reverse(list);
        } else if (band >= 20 && band <= 22) {
            list.sort(java.util.Comparator.comparingInt(band == 20 ? first : band == 21 ? second : third).reversed());
        } else if (band == 23) {
            list.sort(java.util.Comparator.comparing(name));
        }
        return list;
    }

    int openGames() {
        int open = 0;
        for (Match game : games) {
            open += game.sides[1] == null ? 1 : 0;
        }
        return open;
    }

    /** The records answering one request. */
    synchronized byte[] answer(Request request) throws Exception {
        Records reply = new Records();
        if (request.account != 0 && byId(request.account) == null && request.type != 1 && request.type != 2) {
            // an account this server does not know (it was started again): the game is logged out
            return reply.message(13, "Logged out", "The server does not know this account.").toByteArray();
        }
        String name = request.text(2);
        switch (request.type) {
            case 4: // hello: a new session text, which later requests send back; a link to a newer version
                reply.session(Long.toString(System.nanoTime() & 0xFFFFFFFL, 36));
                if (number(request, 100) < NEWEST) {
                    reply.link("Update", "A newer version of the game is out.", "http://localhost:8519/aow2ol.jad");
                }
                break;
            case 1: // a new account: name and key
                if (accounts.containsKey(name)) {
                    reply.message(11, "Account", "The name " + name + " is taken.");
                } else {
                    Account account = new Account(nextId++, name, request.text(3));
                    accounts.put(name, account);
                    event(name + " joined", name + " has a new account.", "Player");
                    reply.profile(account).session(request.text(24));
                }
                break;
            case 2: { // log in: the key comes after the session text
                Account account = accounts.get(name);
                if (account == null || !request.text(3).equals(request.text(24) + account.password)) {
                    reply.message(11, "Log in", "Wrong name or password.");
                } else {
                    leaveBattle(account);
                    reply.profile(account).session(request.text(24));
                    if (account.level == 0 && !account.offered) { // the next level, offered once at the first log in
                        account.offered = true;
                        reply.message(14, "Level offer", "Your account can go to level " + (account.level + 1) + ".");
                    }
                }
                break;
            }
            case 80: // the payment side: nothing is ever paid, so the account keeps its level
                reply.message(11, "Not paid", "No payment for level " + number(request, 80) + " has arrived.");
                break;
            case 10: // the game types a new game can take
            case 114: // the same, to list the players of one of them
                reply.types();
                break;
            case 11: { // a new game with its options
                Account account = byId(request.account);
                if (account != null) {
                    leaveBattle(account);
                    // tag 31 is the side bits as the game list reads them: bit 0 the creator's side, bit 1 the
                    // other's (0 left, 1 right), so 2 (Left) or 1 (Right); 0 (Random) picks one of the two
                    int sides = number(request, 31) == 0 ? 1 + (int) (Math.random() * 2) : number(request, 31);
                    byte[] options = {(byte) sides, 0, (byte) number(request, 33), (byte) number(request, 34),
                            (byte) number(request, 35), (byte) number(request, 36), (byte) number(request, 37)};
                    Match game = new Match(nextGame++, Math.min(number(request, 30), TYPES.length - 1), options, account);
                    Match open = openGameOf(account);
                    if (open != null) { // one open game a player: ask whether the new one takes its place
                        replacing.put(account, game);
                        reply.question(1, open.id, "New game", "You have an open game. Shall this one take its place?");
                        break;
                    }
                    games.add(game);
                    event(account.name + " opened a game", account.name + " waits for a second player.", "Game");
                    reply.message(15, "Game open", "Waiting for an opponent."); // shown 5 s before the open games
                    reply.games(games);
                }
                break;
            }
            case 15: { // the answer to a question: tag 8 the token, tag 46 yes (1) or no (0)
                Account account = byId(request.account);
                if (number(request, 45) == 2) { // a clan's invitation (tag 45 the kind): yes joins it, no shows the clans
                    joinClan(account, number(request, 46) == 1 ? clan(number(request, 8)) : null, reply);
                    break;
                }
                if (number(request, 45) == 3) { // a game offered: yes joins it, no shows the open games
                    if (number(request, 46) != 1 || !join(account, game(number(request, 8)))) {
                        reply.games(games);
                    }
                    break;
                }
                Match game = replacing.remove(account);
                Match open = openGameOf(account);
                if (game != null && open != null && open.id == number(request, 8) && number(request, 46) == 1) {
                    games.set(games.indexOf(open), game);
                }
                reply.games(games);
                break;
            }
            case 14: // join a game at once, from the Games menu's open games (screen 33)
            case 21: { // join a game: with both sides taken the battle starts
                Account account = byId(request.account);
                leaveBattle(account);
                for (Match game : games) {
                    if (game.id == number(request, 8) && game.sides[1] == null && game.sides[0] != account && account != null) {
                        game.sides[1] = account;
                        event(account.name + " joined " + game.sides[0].name, "The battle of " + game.sides[0].name + " and " + account.name + " starts.", "Battle");
                    }
                }
                if (battleOf(account) == null) { // not joined: an own or a taken game
                    reply.message(10, "Join", "This game can't be joined.");
                }
                break;
            }
            case 30: // a battle turn: this side's orders for the turn under tag 50
            case 31: {
                Match game = battleOf(byId(request.account));
                if (game != null) {
                    int side = game.sideOf(byId(request.account));
                    int turn = number(request, 50);
                    byte[][] blocks = game.turns.computeIfAbsent(turn, t -> new byte[2][]);
                    byte[] block = request.fields.get(51); // the side byte and the ops, after their length
                    // Orders for a turn whose block this side already gave (a poll, request 31, gives
                    // an empty one) go into the first turn from it on that is not yet sent.
                    byte[][] into = blocks;
                    for (int t = turn + 1; into[side] != null && into[1 - side] != null && block != null && block.length > 1; t++) {
                        into = game.turns.computeIfAbsent(t, k -> new byte[2][]);
                    }
                    if (into[side] == null || block != null && block.length > 1) {
                        into[side] = merge(into[side] == null ? new byte[] {0, 1, (byte) side} : into[side], block == null ? new byte[] {(byte) side} : block);
                    }
                    if (blocks[0] != null && blocks[1] != null) {
                        reply.turn(turn, blocks);
                    }
                }
                break;
            }
            case 38: { // the end report: the battle has an outcome, or a player gives it up before its end
                Match game = battleOf(byId(request.account));
                if (game != null && game.loser < 0) { // tag 70 is 0 from the side that won, 1 from the side that lost, 0xFF before the end
                    game.loser = game.sideOf(byId(request.account)) ^ (number(request, 70) == 0 ? 1 : 0);
                    game.points[game.sideOf(byId(request.account))] = number(request, 71); // its own points, then the other side's
                    game.points[game.sideOf(byId(request.account)) ^ 1] = number(request, 72);
                }
                break;
            }
            case 68: // a complaint about a player (tag 8)
            case 69: { // a complaint about the enemy of the battle (tag 8 the battle): kept with the player it names
                Account account = byId(request.account);
                Match battle = battleOf(account);
                Account named = request.type == 68 ? byId(number(request, 8)) : battle == null ? null : battle.sides[battle.sideOf(account) ^ 1];
                if (named == null || named == account) {
                    reply.message(10, "Complaint", "There is no player to complain about.");
                } else {
                    named.complaints++;
                    reply.message(10, "Complaint", "Your complaint about " + named.name + " is kept: " + named.complaints + " against " + named.name + " so far.");
                }
                break;
            }
            case 90: // the news headlines
                reply.headlines();
                break;
            case 91: // one piece of news, by its headline's id, or a help page (screens 17 and 48), by its own
                if (number(request, 8) > HEADLINES.length && PAGES.containsKey(number(request, 8))) {
                    reply.message(91, PAGES.get(number(request, 8))[0], PAGES.get(number(request, 8))[1]);
                } else {
                    reply.news(number(request, 8));
                }
                break;
            case 110: // the numbers of this server
                reply.message(91, "Statistics", accounts.size() + " players, " + clans.size() + " clans.&" + openGames() + " open games, "
                        + (games.size() - openGames()) + " battles under way, " + results.size() + " ended.");
                break;
            case 71: { // the latest events
                Account account = byId(request.account);
                if (account != null) {
                    account.eventsSeen = events.size();
                }
                reply.events(events(i -> true));
                break;
            }
            case 83: { // a page by its id (tag 8): a page of rules, the events of one kind, or the events counted by kind (6, screen 123)
                String kind = EVENT_KINDS.get(number(request, 8));
                if (PAGES.containsKey(number(request, 8))) {
                    reply.message(10, PAGES.get(number(request, 8))[0], PAGES.get(number(request, 8))[1]);
                } else if (number(request, 8) == 6) {
                    Map<String, Integer> counts = new java.util.TreeMap<>();
                    for (String[] event : events) {
                        counts.merge(event[2], 1, Integer::sum);
                    }
                    StringBuilder text = new StringBuilder("All: " + events.size());
                    for (Map.Entry<String, Integer> count : counts.entrySet()) {
                        text.append('&').append(count.getKey()).append(": ").append(count.getValue());
                    }
                    reply.message(10, "Event counts", text.toString());
                } else {
                    reply.events(events(i -> kind == null || events.get(i)[2].equals(kind)));
                }
                break;
            }
            case 84: { // the events from the one numbered by tag 8 on, the oldest first
                java.util.List<Integer> first = new java.util.ArrayList<>();
                for (int i = Math.max(number(request, 8), 1) - 1; i < events.size() && first.size() < 20; i++) {
                    first.add(i);
                }
                reply.events(first);
                break;
            }
            case 72: { // the events since this player last looked at the events, as a notice (screen 99)
                Account account = byId(request.account);
                if (account != null) {
                    StringBuilder text = new StringBuilder();
                    for (int i = account.eventsSeen; i < events.size(); i++) {
                        text.append(text.length() > 0 ? "&" : "").append(events.get(i)[0]);
                    }
                    reply.message(10, "New events", text.length() > 0 ? text.toString() : "Nothing new since you last looked.");
                    account.eventsSeen = events.size();
                }
                break;
            }
            case 55: // the settings page: the account's settings (code 25), then the page opens (code 70)
                if (byId(request.account) != null) {
                    reply.settings(byId(request.account).settings);
                }
                break;
            case 17: { // the default settings back: kept, and shown on the settings page
                Account account = byId(request.account);
                if (account != null) {
                    System.arraycopy(DEFAULT_SETTINGS, 0, account.settings, 0, DEFAULT_SETTINGS.length);
                    reply.settings(account.settings);
                }
                break;
            }
            case 70: { // the settings page sent back: tags 90..94 are the first five settings
                Account account = byId(request.account);
                if (account != null) {
                    for (int i = 0; i < 5; i++) {
                        account.settings[i] = (short) number(request, 90 + i);
                    }
                    reply.message(10, "Settings", "Your settings are kept.");
                }
                break;
            }
            case 39: // the game's poll outside a battle, also before log in: the balance that battles are played with
                reply.balance();
                break;
            case 109: // the news items, kept for the item asked next (request 108, by position)
                newsItems.put(request.account, newsList(number(request, 11)));
                reply.newsItems(newsItems.get(request.account));
                break;
            case 108: { // one news item of the list last sent (or of the news list), by its position
                java.util.List<String[]> items = newsItems.computeIfAbsent(request.account, account -> newsList(1));
                int at = number(request, 8);
                if (at < items.size()) {
                    reply.message(91, items.get(at)[0], items.get(at)[2]);
                } else {
                    reply.message(11, "News", "This news is gone.");
                }
                break;
            }
            case 41: // the players, or a clan's members (tag 14), as the band (tag 11) orders or filters them
                reply.players(players(request));
                break;
            case 43: // the clans, as the band (tag 11) orders them
                reply.clans(ranked(new java.util.ArrayList<>(clans), number(request, 11), clan -> clan.wins(), Clan::games, clan -> clan.members.size(), clan -> clan.name));
                break;
            case 44: { // a clan's page (tag 8)
                Clan clan = clan(number(request, 8));
                if (clan != null) {
                    reply.clan(clan);
                } else {
                    reply.clans();
                }
                break;
            }
            case 113: { // join a clan (tag 8); the own id asks for the events that name this player (screen 47)
                Account account = byId(request.account);
                if (account != null && number(request, 8) == account.id) {
                    reply.events(events(i -> (" " + events.get(i)[0] + " ").contains(" " + account.name + " ")));
                    break;
                }
                Account invited = byId(number(request, 8));
                if (account != null && invited != null) { // another player's id (his menu): he is invited to the own clan
                    if (account.clan == null) {
                        reply.message(11, "Invitation", "You are in no clan.");
                    } else if (invited.clan != null) {
                        reply.message(11, "Invitation", invited.name + " is in " + invited.clan.name + ".");
                    } else if (invited.settings[1] == 0) {
                        reply.message(11, "Invitation", invited.name + " takes no clan invitations.");
                    } else {
                        invited.question = new Question(2, account.clan.id, "Clan invitation", account.name + " invites you to " + account.clan.name + ". Join it?");
                        reply.message(10, "Invited", invited.name + " is asked to join " + account.clan.name + ".");
                    }
                    break;
                }
                joinClan(account, clan(number(request, 8)), reply);
                break;
            }
            case 45: { // leave the clan (tag 8); its leader leaving ends it
                Account account = byId(request.account);
                Clan clan = account == null ? null : account.clan;
                if (clan != null && clan.id == number(request, 8)) {
                    if (clan.members.get(0) == account) {
                        for (Account member : clan.members) {
                            member.clan = null;
                        }
                        clans.remove(clan);
                    } else {
                        clan.members.remove(account);
                        account.clan = null;
                    }
                }
                if (account != null) {
                    reply.profile(account);
                }
                reply.clans();
                break;
            }
            case 42: { // a player's profile, by his id (tag 8)
                Account player = byId(number(request, 8));
                if (player != null) {
                    reply.player(player);
                } else {
                    reply.message(11, "Profile", "There is no such player.");
                }
                break;
            }
            case 51: { // join the open game of the player (tag 8)
                Account account = byId(request.account);
                Account player = byId(number(request, 8));
                if (!join(account, openGameOf(player))) {
                    reply.message(11, "Join", (player == null ? "The player" : player.name) + " has no game that you can join.");
                }
                break;
            }
            case 65: { // offer the own open game to the player (tag 8): he is asked whether he joins it
                Account account = byId(request.account);
                Account player = byId(number(request, 8));
                Match open = openGameOf(account);
                if (player == null || player == account) {
                    reply.message(11, "Game offer", "Offer your game to another player.");
                } else if (open == null) {
                    reply.message(11, "Game offer", "You have no open game to offer.");
                } else if (player.settings[2] == 0 || battleOf(player) != null) {
                    reply.message(11, "Game offer", player.name + " takes no game offers now.");
                } else {
                    player.question = new Question(3, open.id, "Game offer", account.name + " offers you a game of " + TYPES[open.type] + ". Join it?");
                    reply.message(10, "Game offer", player.name + " is asked to join your game.");
                }
                break;
            }
            case 52: { // make the player (tag 8) the leader of his clan: its leader can
                Account account = byId(request.account);
                Account player = byId(number(request, 8));
                Clan clan = account == null ? null : account.clan;
                if (clan == null || clan.members.get(0) != account || player == null || player == account || player.clan != clan) {
                    reply.message(11, "Clan", "Only the leader of a player's clan makes him its leader.");
                } else {
                    clan.members.remove(player);
                    clan.members.add(0, player);
                    event(player.name + " leads " + clan.name, account.name + " made " + player.name + " the leader.", "Clan");
                    reply.message(10, "Clan", player.name + " leads " + clan.name + " now.");
                }
                break;
            }
            case 49: { // remove the member (tag 8) from the clan: its leader can; the clan's members come back (screen 46)
                Account account = byId(request.account);
                Account member = byId(number(request, 8));
                Clan clan = account == null ? null : account.clan;
                if (clan == null || clan.members.get(0) != account || member == null || member == account || member.clan != clan) {
                    reply.message(11, "Clan", "Only the clan's leader removes its other members.");
                } else {
                    clan.members.remove(member);
                    member.clan = null;
                    event(member.name + " left " + clan.name, account.name + " removed " + member.name + ".", "Clan");
                    reply.players(clan.members);
                }
                break;
            }
            case 46: { // disband the own clan: its leader can; the clans are shown without it
                Account account = byId(request.account);
                Clan clan = account == null ? null : account.clan;
                if (clan == null || clan.members.get(0) != account) {
                    reply.message(11, "Clan", "Only a clan's leader disbands it.");
                    break;
                }
                for (Account member : clan.members) {
                    member.clan = null;
                }
                clans.remove(clan);
                event(clan.name + " disbanded", account.name + " disbanded " + clan.name + ".", "Clan");
                reply.profile(account).clans();
                break;
            }
            case 47: { // the clan's page texts: a player without a clan founds one
                Account account = byId(request.account);
                if (account != null && account.clan == null) {
                    clans.add(new Clan(nextClan++, account));
                    event(account.name + " founded a clan", account.clan.name + " is new.", "Clan");
                }
                if (account != null) {
                    reply.profile(account);
                }
                reply.clans();
                break;
            }
            case 20: // the open games
            case 112:
                reply.games(games);
                break;
            case 40: // the battles under way
            case 16: { // the own games, open or under way
                Account account = byId(request.account);
                java.util.List<Match> listed = new java.util.ArrayList<>(games);
                listed.removeIf(game -> request.type == 40 ? game.sides[1] == null : game.sideOf(account) < 0);
                reply.listed(listed);
                break;
            }
            case 60: { // the chat screen's poll, with a typed line under tag 24
                Account account = byId(request.account);
                if (account == null) {
                    break;
                }
                if (request.text(24).length() > 0) {
                    lines.add(new Line(lines.size() + 1, account, byId(number(request, 22)), request.text(24)));
                }
                java.util.List<Line> seen = new java.util.ArrayList<>();
                for (Line line : lines) {
                    if (line.id > number(request, 23) && (line.to == null || line.to == account || line.from == account)) {
                        seen.add(line);
                    }
                }
                reply.lines(seen);
                break;
            }
            default: // polling and requests this stand-in does not serve
                break;
        }
        Account account = byId(request.account);
        Match battle = battleOf(account);
        if (!reply.ended && battle != null && !battle.told[battle.sideOf(account)]) {
            battle.told[battle.sideOf(account)] = true;
            reply.profile(account).battle(battle); // the profile gives the battle's pace
        }
        if (!reply.ended && battle != null && battle.loser >= 0 && !battle.toldResult[battle.sideOf(account)]) {
            boolean won = settle(battle, account);
            reply.profile(account).result(won); // the figures with this battle counted
        }
        if (!reply.ended && battle == null && account != null && account.question != null && (request.type == 0 || request.type == 39 || request.type == 60)) {
            reply.question(account.question.kind(), account.question.token(), account.question.title(), account.question.text()); // on a poll
            account.question = null;
        }
        if (reply.size() == 0) {
            reply.record(0); // one record of a code that runScript passes over: a frame is never empty
        }
        return reply.toByteArray();
    }

    /** Records as runScript reads them: u32 length of code and payload, the code, the payload. */
    final class Records extends ByteArrayOutputStream {
        final DataOutputStream out = new DataOutputStream(this);
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(body);

        /** A record that ends the client's reading of the reply (a message, a list, a battle start or end) is written. */
        boolean ended;

        Records record(int code) throws Exception {
            ended |= in(ENDS_READING, code);
            out.writeInt(body.size() + 1);
            out.writeByte(code);
            body.writeTo(out);
            body.reset();
            return this;
        }

        void text8(String s) throws Exception {
            data.writeByte(s.length());
            data.writeBytes(s);
        }

        /** Code 5: the session text. */
        Records session(String text) throws Exception {
            data.writeShort(text.length());
            data.writeBytes(text);
            return record(5);
        }

        /** A title and a text: code 11 (a refusal), 10 (a notice), 14 (a level offer), 15 (a timed notice), 91 (news), 32/34 (a battle's end). */
        Records message(int code, String title, String text) throws Exception {
            text8(title);
            data.writeShort(text.length());
            data.writeBytes(text);
            return record(code);
        }

        /** Code 2: a link with a title and a text, then a flag byte (0). */
        Records link(String title, String text, String url) throws Exception {
            text8(title);
            data.writeShort(text.length());
            data.writeBytes(text);
            text8(url);
            data.writeByte(0);
            return record(2);
        }

        /** Code 72: the events of these numbers as readEntry reads them; only the text and kind are filled. */
        Records events(java.util.List<Integer> shown) throws Exception {
            data.writeInt(1);
            data.writeShort(shown.size());
            for (int i : shown) {
                data.writeInt(i + 1);
                text8(events.get(i)[0]);
                data.writeShort(events.get(i)[1].length());
                data.writeBytes(events.get(i)[1]);
                data.write(new byte[2 + 1 + 1 + 2 + 17]);
                data.writeShort(events.get(i)[2].length());
                data.writeBytes(events.get(i)[2]);
            }
            return record(72);
        }

        /** Code 25, the settings as readShorts reads them, then code 70, which opens the settings page (status 0). */
        Records settings(short[] settings) throws Exception {
            for (short setting : settings) {
                data.writeShort(setting);
            }
            record(25);
            data.writeShort(0);
            return record(70);
        }

        /** Code 26: the balance as loadTiles reads it, its size first. */
        Records balance() throws Exception {
            data.writeShort(balance.size());
            balance.writeTo(data);
            return record(26);
        }

        /** Code 100: news items with their position as id, a title and a kind. */
        Records newsItems(java.util.List<String[]> items) throws Exception {
            data.writeInt(0);
            data.writeShort(items.size());
            for (int i = 0; i < items.size(); i++) {
                data.writeInt(i);
                text8(items.get(i)[0]);
                text8(items.get(i)[1]);
            }
            return record(100);
        }

        /** A clan's numbers as code 51 and code 50 start them: id, name, score, leader, battles, won, members. */
        void clanHead(Clan clan) throws Exception {
            data.writeInt(clan.id);
            text8(clan.name);
            data.writeInt(clan.wins());
            data.writeInt(clan.members.get(0).id);
            data.writeInt(clan.games());
            data.writeInt(clan.wins());
            data.writeShort(clan.members.size());
        }

        /** Code 51: the clans, each as loadAreas reads it. */
        Records clans() throws Exception {
            return clans(GameServer.this.clans);
        }

        Records clans(java.util.List<Clan> clans) throws Exception {
            data.writeInt(1);
            data.writeShort(clans.size());
            for (Clan clan : clans) {
                clanHead(clan);
                data.write(new byte[2 + 2 + 4 + 3 * 2]);
                text8("");
            }
            return record(51);
        }

        /** Code 50: a clan's page as loadScene reads it: its leader's name and its members' names. */
        Records clan(Clan clan) throws Exception {
            clanHead(clan);
            text8(clan.members.get(0).name);
            StringBuilder roster = new StringBuilder();
            for (Account member : clan.members) {
                roster.append(roster.length() > 0 ? ", " : "").append(member.name);
            }
            data.writeShort(roster.length());
            data.writeBytes(roster.toString());
            data.write(new byte[2 + 2 + 4 + 3 * 2]);
            return record(50);
        }

        /** Code 12: a question (its kind, a token that the answer sends back, a title, a text). */
        Records question(int kind, int token, String title, String text) throws Exception {
            data.writeByte(kind);
            data.writeInt(token);
            text8(title);
            data.writeShort(text.length());
            data.writeBytes(text);
            return record(12);
        }

        /** Code 20: the game types, as loadTables reads them (id, three labels). */
        Records types() throws Exception {
            data.writeByte(TYPES.length);
            for (int i = 0; i < TYPES.length; i++) {
                data.writeShort(i);
                text8(TYPES[i]);
                text8("");
                text8("");
                data.writeByte(0);
            }
            return record(20);
        }

        /** Code 23: the open games, each as readLevel reads it. */
        Records games(java.util.List<Match> games) throws Exception {
            java.util.List<Match> open = new java.util.ArrayList<>(games);
            open.removeIf(game -> game.sides[1] != null);
            return listed(open);
        }

        /** Code 23: these games. */
        Records listed(java.util.List<Match> games) throws Exception {
            data.writeInt(1);
            data.writeShort(games.size());
            for (Match game : games) {
                game(game);
            }
            return record(23);
        }

        /** The start of a battle: the game (22), the map and the starting forces (21), the points (33). */
        Records battle(Match game) throws Exception {
            game(game);
            record(22);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream map = new DataOutputStream(stream);
            int size = 16 + 8 * Math.min(game.options[2], 2); // the map size chosen (Small, Medium, Large): 16, 24 or 32 cells a side
            stream.write(new byte[] {(byte) size, (byte) size, 0, 0, 0, 0, 0});
            for (int row = 0; row < size; row++) { // one word of blocked cells per 32 columns a row: a wall in the middle column
                for (int word = 0; word <= (size - 1) / 32; word++) {
                    map.writeInt(row >= size * 5 / 16 && row <= size * 10 / 16 && size / 2 / 32 == word ? 1 << 31 - size / 2 % 32 : 0);
                }
            }
            // each side's two anchor cells, then its three armed units (type 0) and a scout (type 1) as type, x, y,
            // all as the left side has them: the right side has them turned half round the map's centre
            int[][] forces = {{1, 1, 2, 2}, {0, 2, size / 2 - 1}, {0, 2, size / 2}, {0, 1, size / 2}, {1, 1, 1}};
            for (int side = 0; side < 2; side++) {
                for (int k = 0; k < 4; k++) {
                    stream.write(onSide(game, side, forces[0][k], size));
                }
            }
            stream.write(new byte[] {0, 100, 0, 100}); // gold
            stream.write(2 * (forces.length - 1));
            for (int side = 0; side < 2; side++) {
                for (int k = 1; k < forces.length; k++) {
                    stream.write(new byte[] {(byte) side, (byte) forces[k][0], (byte) onSide(game, side, forces[k][1], size), (byte) onSide(game, side, forces[k][2], size)});
                }
            }
            // events 25 and 24 at once: each side loses when it has no units left (rule 0)
            stream.write(new byte[] {2, 25, 0, 0, 0, 0, 0, 24, 0, 0, 0, 0, 0});
            data.writeInt(stream.size());
            stream.writeTo(data);
            record(21);
            data.writeInt(0);
            data.writeInt(0);
            return record(33);
        }

        /** A coordinate of the left side's forces for this side: the same on the left, turned half round on the right (its side bit set). */
        int onSide(Match game, int side, int at, int size) {
            return (game.options[0] >> side & 1) == 0 ? at : size - 1 - at;
        }

        /** Code 32 (won) or 34 (lost): the end of the battle, with a title and a text. */
        Records result(boolean won) throws Exception {
            return message(won ? 32 : 34, won ? "Victory" : "Defeat", won ? "The enemy has nothing left." : "Your forces are lost.");
        }

        /** Code 30: turn N with both sides' order blocks. */
        Records turn(int turn, byte[][] blocks) throws Exception {
            data.writeShort(turn);
            data.writeByte(0);
            data.write(blocks[0]);
            data.write(blocks[1]);
            return record(30);
        }

        /** Code 40: one player as readMonster reads him, a record of code 41 without the list's head. */
        Records player(Account player) throws Exception {
            byte[] list = new Records().players(java.util.List.of(player)).toByteArray();
            data.write(list, 4 + 1 + 6, list.length - 4 - 1 - 6);
            return record(40);
        }

        /** Code 41: the players, each as readMonster reads it. */
        Records players(java.util.Collection<Account> players) throws Exception {
            data.writeInt(1);
            data.writeShort(players.size());
            for (Account player : players) {
                data.writeInt(player.id);
                data.writeByte(0);
                data.writeByte(0);
                text8(player.name);
                figures(player);
                data.write(new byte[] {0, 0}); // two unused
                data.writeShort(player.games);
                data.writeShort(player.wins);
                data.writeShort(0); // a third count, which no screen shows: no source here
                data.writeInt(player.clan == null ? 0 : player.clan.id);
                text8(player.clan == null ? "" : player.clan.name);
                text8(""); // about
                data.write(new byte[] {0, 0});
                text8("");
                data.write(new byte[2 + 1 + 1 + 4 + 3]);
                text8("");
            }
            return record(41);
        }

        /** One game as readLevel reads it; its first two numbers are its players' ids. */
        void game(Match game) throws Exception {
            data.writeInt(game.id);
            data.writeByte(game.type);
            text8(game.sides[0].name);
            text8(TYPES[game.type]);
            data.write(game.options);
            for (int side = 0; side < 4; side++) {
                Account player = side < 2 ? game.sides[side] : null;
                data.writeInt(player == null ? 0 : player.id);
                text8(player == null ? "" : player.name);
            }
            data.write(new byte[4 * 2]);
            data.writeShort(1); // a turn length that only screen 85 shows; the battle's pace is the profile's turn delay
            data.writeByte(0);
            text8("");
            data.write(new byte[3]);
        }

        /** Code 90: the headlines, as readHeader reads them (id, text). */
        Records headlines() throws Exception {
            data.writeByte(HEADLINES.length);
            for (int i = 0; i < HEADLINES.length; i++) {
                data.writeByte(i + 1);
                text8(HEADLINES[i]);
            }
            return record(90);
        }

        /** Code 91: one piece of news, with its headline as the title. */
        Records news(int id) throws Exception {
            return message(91, HEADLINES[Math.max(0, Math.min(id, HEADLINES.length) - 1)], GameServer.this.news(id));
        }

        /** Code 61: a block of chat lines as readBlock and readRecord read them. */
        Records lines(java.util.List<Line> lines) throws Exception {
            data.writeInt(0);
            data.writeShort(lines.size());
            for (Line line : lines) {
                data.writeInt(line.id);
                data.writeByte(line.to == null ? 1 : 2);
                data.writeInt(line.from.id);
                data.writeInt(line.to == null ? 0 : line.to.id);
                text8("");
                text8(line.from.name);
                text8(line.to == null ? "" : line.to.name);
                data.writeByte(0);
                data.writeByte(0);
                data.writeShort(line.text.length());
                data.writeBytes(line.text);
            }
            return record(61);
        }

        /** A player's figures, as code 4 and code 41 give them: score, rating, level, rank, five skills. */
        void figures(Account account) throws Exception {
            data.writeInt(account.score);
            data.writeInt(account.games == 0 ? 0 : account.wins * 100 / account.games); // rating: the share of battles won, in percent
            data.writeInt(0); // level: the stand-in has no levels
            data.writeByte(rank(account));
            data.write(new byte[5]); // skills: the stand-in has no source for them
        }

        /** Code 4: the own profile as parseHeader reads it. */
        Records profile(Account account) throws Exception {
            data.writeInt(account.id);
            data.writeByte(account.level); // account type bits
            data.writeByte(0);
            text8(account.name);
            figures(account);
            data.writeShort(account.games);
            data.writeShort(account.wins);
            data.writeShort(0); // a third count, which no screen shows: no source here
            data.writeInt(account.clan == null ? 0 : account.clan.id);
            text8(account.clan == null ? "" : account.clan.name);
            data.writeByte(0);
            data.writeShort(0);
            data.writeByte(0); // mode2
            data.writeByte(0); // level2
            data.writeByte(0);
            data.writeByte(0);
            data.writeInt(0); // gold: the stand-in keeps none
            // updates every 2 s, the other polls every 10 s; the battle's pace, one turn (8 ticks) every 2 s
            // (Normal) or 1 s (Fast) as the speed chosen for its game (request 11, tag 34) says
            Match battle = battleOf(account);
            data.writeByte(2);
            data.writeByte(10);
            data.writeByte(battle == null ? 1 : 2 - Math.min(battle.options[3], 1));
            data.writeByte(0);
            data.write(new byte[2 + 1 + 1 + 4 + 3]);
            text8(account.name);
            return record(4);
        }
    }

    static boolean in(int[] set, int value) {
        for (int v : set) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * A side's block (u16 length, side, ops) with the ops of an order block (side, ops) added: the
     * ops 0..2 of both first, as the first pass of decodeOp reads no further, then the others.
     */
    static byte[] merge(byte[] block, byte[] orders) {
        int a = firstOps(block, 3);
        int b = firstOps(orders, 1);
        ByteArrayOutputStream merged = new ByteArrayOutputStream();
        merged.write(block, 0, a);
        merged.write(orders, 1, b - 1);
        merged.write(block, a, block.length - a);
        merged.write(orders, b, orders.length - b);
        byte[] bytes = merged.toByteArray();
        bytes[0] = (byte) (bytes.length - 2 >> 8);
        bytes[1] = (byte) (bytes.length - 2);
        return bytes;
    }

    /** Where the ops 0..2 that lead the ops from at end: op 0 has 6 bytes a unit, ops 1 and 2 one. */
    static int firstOps(byte[] ops, int at) {
        while (at < ops.length && ops[at] < 3) {
            at += 2 + (ops[at + 1] & 0xFF) * (ops[at] == 0 ? 6 : 1);
        }
        return at;
    }

    static long number(byte[] b, int at, int length) {
        long v = 0;
        for (int k = 0; k < length; k++) {
            v = v << 8 | b[at + k] & 0xFF;
        }
        return v;
    }
}
