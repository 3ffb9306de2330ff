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
        Clan clan;

        Account(int id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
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

    /** The game with both sides taken that this account plays in. */
    Match battleOf(Account account) {
        for (Match game : games) {
            if (account != null && game.sides[1] != null && game.sideOf(account) >= 0) {
                return game;
            }
        }
        return null;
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
        for (String line : Files.readAllLines(Paths.get(table))) {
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
                    reply.profile(account).session(request.text(24));
                }
                break;
            }
            case 10: // the game types a new game can take
                reply.types();
                break;
            case 11: { // a new game with its options
                Account account = byId(request.account);
                if (account != null) {
                    byte[] options = {(byte) (2 - number(request, 31)), 0, (byte) number(request, 33), (byte) number(request, 34),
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
                    reply.games(games);
                }
                break;
            }
            case 15: { // the answer to a question: tag 8 the token, tag 46 yes (1) or no (0)
                Account account = byId(request.account);
                Match game = replacing.remove(account);
                Match open = openGameOf(account);
                if (game != null && open != null && open.id == number(request, 8) && number(request, 46) == 1) {
                    games.set(games.indexOf(open), game);
                }
                reply.games(games);
                break;
            }
            case 21: { // join a game: with both sides taken the battle starts
                Account account = byId(request.account);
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
            case 38: { // the end report: the battle has an outcome
                Match game = battleOf(byId(request.account));
                if (game != null && game.loser < 0) { // tag 70 is 1 from the side that lost
                    game.loser = game.sideOf(byId(request.account)) ^ (number(request, 70) == 1 ? 0 : 1);
                }
                break;
            }
                        case 90: // the news headlines
                reply.headlines();
                break;
            case 91: // one piece of news, by its headline's id
                reply.news(number(request, 8));
                break;
            case 71: // the events
                reply.events(events);
                break;
            case 109: { // the news items, kept for the item asked next (request 108, by position)
                java.util.List<String[]> items = new java.util.ArrayList<>();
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
                newsItems.put(request.account, items.subList(0, Math.min(items.size(), 20)));
                reply.newsItems(newsItems.get(request.account));
                break;
            }
            case 108: { // one news item of the list last sent, by its position
                java.util.List<String[]> items = newsItems.getOrDefault(request.account, new java.util.ArrayList<>());
                int at = number(request, 8);
                if (at < items.size()) {
                    reply.message(91, items.get(at)[0], items.get(at)[2]);
                } else {
                    reply.message(11, "News", "This news is gone.");
                }
                break;
            }
            case 41: { // the players, or a clan's members (tag 14)
                java.util.List<Account> players = new java.util.ArrayList<>(accounts.values());
                players.removeIf(player -> number(request, 14) != 0 && (player.clan == null || player.clan.id != number(request, 14)));
                reply.players(players);
                break;
            }
            case 43: // the clans
                reply.clans();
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
            case 113: { // join a clan (tag 8)
                Account account = byId(request.account);
                Clan clan = clan(number(request, 8));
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
            case 40:
            case 112:
                reply.games(games);
                break;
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
            reply.battle(battle);
        }
        if (!reply.ended && battle != null && battle.loser >= 0 && !battle.toldResult[battle.sideOf(account)]) {
            boolean won = battle.sideOf(account) != battle.loser;
            battle.toldResult[battle.sideOf(account)] = true;
            account.games++;
            account.wins += won ? 1 : 0;
            if (won) {
                results.add(account.name + " beat " + battle.sides[battle.loser].name);
                event(account.name + " beat " + battle.sides[battle.loser].name, account.name + ": " + account.games + " battles, " + account.wins + " won.", "Battle");
            }
            reply.result(won);
            if (battle.toldResult[0] && battle.toldResult[1]) {
                games.remove(battle);
            }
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

        /** A title and a text: code 11 (a refusal), 10 (a notice), 91 (news), 32/34 (a battle's end). */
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

        /** Code 72: the newest events (at most 20) as readEntry reads them; only the text and kind are filled. */
        Records events(java.util.List<String[]> events) throws Exception {
            data.writeInt(1);
            int count = Math.min(events.size(), 20);
            data.writeShort(count);
            for (int i = events.size() - 1; i >= events.size() - count; i--) {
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
            data.writeInt(1);
            int open = 0;
            for (Match game : games) {
                open += game.sides[1] == null ? 1 : 0;
            }
            data.writeShort(open);
            for (Match game : games) {
                if (game.sides[1] == null) {
                    game(game);
                }
            }
            return record(23);
        }

        /** The start of a battle: the game (22), the map and the starting forces (21), the points (33). */
        Records battle(Match game) throws Exception {
            game(game);
            record(22);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int size = 16;
            stream.write(new byte[] {(byte) size, (byte) size, 0, 0, 0, 0, 0});
            for (int row = 0; row < size; row++) { // one word of blocked cells a row: a wall in column 8
                stream.write(new byte[] {0, row >= 5 && row <= 10 ? (byte) 0x80 : 0, 0, 0});
            }
            stream.write(new byte[] {1, 1, 2, 2, 14, 14, 13, 13}); // each side's two anchor cells
            stream.write(new byte[] {0, 100, 0, 100}); // gold
            // side, type, x, y: three armed units (type 0) and a scout (type 1) each
            byte[][] units = {{0, 0, 2, 7}, {0, 0, 2, 8}, {0, 0, 1, 8}, {0, 1, 1, 1}, {1, 0, 13, 7}, {1, 0, 13, 8}, {1, 0, 14, 8}, {1, 1, 14, 14}};
            stream.write(units.length);
            for (byte[] unit : units) {
                stream.write(unit);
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

        /** Code 41: the players, each as readMonster reads it. */
        Records players(java.util.Collection<Account> players) throws Exception {
            data.writeInt(1);
            data.writeShort(players.size());
            for (Account player : players) {
                data.writeInt(player.id);
                data.writeByte(0);
                data.writeByte(0);
                text8(player.name);
                data.writeInt(0); // score, rating, level
                data.writeInt(0);
                data.writeInt(1);
                data.write(new byte[] {1, 0, 0, 0, 0, 0, 0, 0}); // rank, five skills, two unused
                data.writeShort(player.games);
                data.writeShort(player.wins);
                data.writeShort(0);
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
            data.writeShort(1); // a turn of one minute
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

        /** Code 4: the own profile as parseHeader reads it. */
        Records profile(Account account) throws Exception {
            data.writeInt(account.id);
            data.writeByte(0); // account type bits
            data.writeByte(0);
            text8(account.name);
            data.writeInt(0);
            data.writeInt(0);
            data.writeInt(1);
            data.write(new byte[] {1, 0, 0, 0, 0, 0}); // rank, then five skills
            data.writeShort(account.games);
            data.writeShort(account.wins);
            data.writeShort(0);
            data.writeInt(account.clan == null ? 0 : account.clan.id);
            text8(account.clan == null ? "" : account.clan.name);
            data.writeByte(0);
            data.writeShort(0);
            data.writeByte(0); // mode2
            data.writeByte(0); // level2
            data.writeByte(0);
            data.writeByte(0);
            data.writeInt(0);
            data.writeByte(2); // updates every 2 s, the other polls every 10 s, a battle turn every 1 s (8 ticks)
            data.writeByte(10);
            data.writeByte(1);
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
