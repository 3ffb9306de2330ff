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

    final byte[] key = new byte[15];
    final Map<String, Account> accounts = new HashMap<>();
    final java.util.List<Line> lines = new java.util.ArrayList<>();
    final java.util.List<Match> games = new java.util.ArrayList<>();
    static final String[] TYPES = {"Skirmish", "Duel"};

    /** An open game: its type and options as request 11 sends them, and the players of its two sides. */
    static final class Match {
        final int id;
        final int type;
        final byte[] options;
        final Account[] sides = new Account[2];

        Match(int id, int type, byte[] options, Account creator) {
            this.id = id;
            this.type = type;
            this.options = options;
            this.sides[0] = creator;
        }
    }
    int nextId = 1000;

    static final class Account {
        final int id;
        final String name;
        final String password;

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
        } catch (java.io.EOFException e) {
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

    /** The records answering one request. */
    synchronized byte[] answer(Request request) throws Exception {
        Records reply = new Records();
        String name = request.text(2);
        switch (request.type) {
            case 4: // hello: a new session text, which later requests send back
                reply.session(Long.toString(System.nanoTime() & 0xFFFFFFFL, 36));
                break;
            case 1: // a new account: name and key
                if (accounts.containsKey(name)) {
                    reply.message("Account", "The name " + name + " is taken.");
                } else {
                    Account account = new Account(nextId++, name, request.text(3));
                    accounts.put(name, account);
                    reply.profile(account).session(request.text(24));
                }
                break;
            case 2: { // log in: the key comes after the session text
                Account account = accounts.get(name);
                if (account == null || !request.text(3).equals(request.text(24) + account.password)) {
                    reply.message("Log in", "Wrong name or password.");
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
                    games.add(new Match(games.size() + 1, Math.min(number(request, 30), TYPES.length - 1), options, account));
                    reply.games(games);
                }
                break;
            }
            case 20: // the open games
            case 40:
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
        if (reply.size() == 0) {
            reply.record(0); // one record of a code that runScript passes over: a frame is never empty
        }
        return reply.toByteArray();
    }

    /** Records as runScript reads them: u32 length of code and payload, the code, the payload. */
    static final class Records extends ByteArrayOutputStream {
        final DataOutputStream out = new DataOutputStream(this);
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final DataOutputStream data = new DataOutputStream(body);

        Records record(int code) throws Exception {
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

        /** Code 11: a message with a title, shown on the message screen. */
        Records message(String title, String text) throws Exception {
            text8(title);
            data.writeShort(text.length());
            data.writeBytes(text);
            return record(11);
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
            data.writeShort(games.size());
            for (Match game : games) {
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
            return record(23);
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
            data.write(new byte[6]);
            data.write(new byte[6]);
            data.writeInt(0); // no clan
            data.writeByte(0);
            data.writeByte(0);
            data.writeShort(0);
            data.writeByte(0); // mode2
            data.writeByte(0); // level2
            data.writeByte(0);
            data.writeByte(0);
            data.writeInt(0);
            data.writeByte(2); // updates every 2 s, the other polls every 10 s (2 s in battle)
            data.writeByte(10);
            data.writeByte(2);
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

    static long number(byte[] b, int at, int length) {
        long v = 0;
        for (int k = 0; k < length; k++) {
            v = v << 8 | b[at + k] & 0xFF;
        }
        return v;
    }
}
