import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The socket client against a peer on this machine, listening on every port the client picks: frames
 * that arrive together, which the game server stand-in never sends (one reply a request), are split,
 * an empty one among them; and the request sender over it, whose queue fills while it waits.
 */
public class NotificationQueueTest {
    /**
     * Five listeners on ports 47584 to 47588, because the client may connect to any of them.
     */
    private final ServerSocket[] listeners = new ServerSocket[5];
    private NotificationQueue queue;

    @Before
    public void listen() throws Exception {
        GameState.serverHost = "localhost";
        for (int i = 0; i < listeners.length; i++) {
            listeners[i] = new ServerSocket();
            // This must be set before bind so that a port still in TIME_WAIT from the previous
            // test can be bound again.
            listeners[i].setReuseAddress(true);
            listeners[i].bind(new java.net.InetSocketAddress("localhost", 47584 + i));
            // The short timeout lets accept() move on to the next port.
            listeners[i].setSoTimeout(200);
        }
        queue = new NotificationQueue();
    }

    @After
    public void close() throws Exception {
        queue.disconnect();
        for (ServerSocket listener : listeners) {
            listener.close();
        }
    }

    private Socket accept() throws Exception {
        // In the worst case this is 50 rounds × 5 ports × 200 ms, about 50 s, before it fails.
        for (int round = 0; round < 50; round++) {
            for (ServerSocket listener : listeners) {
                try {
                    return listener.accept();
                } catch (java.net.SocketTimeoutException e) {
                    // the client chose another port
                }
            }
        }
        throw new AssertionError("no connection");
    }

    /** Reads one request frame as the sender writes it (type, length + 2, length, the bytes). */
    private static String request(java.io.DataInputStream in) throws Exception {
        // The type byte and the outer length (inner length + 2) are skipped; only the inner length
        // sizes the read.
        in.readByte();
        in.readShort();
        byte[] text = new byte[in.readShort()];
        in.readFully(text);
        return new String(text, "ISO-8859-1");
    }

    @Test
    public void newestRequestGoesOutWhenTheQueueFillsDuringASend() throws Exception {
        org.microemu.device.DeviceFactory.setDevice(new org.microemu.device.j2se.J2SEDevice());
        AudioController sender = new AudioController();
        GameState.request = sender;
        sender.engine = new CommandHandler(null);
        sender.link = new AnimationState(sender, queue);
        new Thread(sender).start();
        sender.pendingText = "a";
        sender.enqueue();
        Socket first = accept();
        assertEquals("a", request(new java.io.DataInputStream(first.getInputStream())));
        for (String text : new String[] {"b", "c", "d"}) { // while "a" waits for its answer: the queue is full at "d"
            sender.pendingText = text;
            sender.enqueue();
        }
        // A one-byte answer to "a" in the same frame layout, which frees the sender for the next
        // request.
        first.getOutputStream().write(new byte[] {9, 0, 1, 'A'});
        Socket next = accept(); // each request connects anew
        // "b" and "c" never go out: only the newest queued request is sent.
        assertEquals("d", request(new java.io.DataInputStream(next.getInputStream())));
        // This ends the sender thread's loop.
        sender.looping = false;
    }

    @Test
    public void receivedFramesAreQueuedInOrder() throws Exception {
        assertTrue(queue.connectToServer());
        OutputStream out = accept().getOutputStream();
        // Each frame is type 9, a big-endian short length, then the payload. The frames here are
        // "abc", then an empty frame, then 9,1,44, which opens a 256 + 44 = 300 byte frame that
        // the next write fills.
        out.write(new byte[] {9, 0, 3, 'a', 'b', 'c', 9, 0, 0, 9, 1, 44});
        out.write(new byte[300]);
        out.write(new byte[] {9, 0, 2, 'x', 'y'});
        out.flush();
        byte[][] expected = {{'a', 'b', 'c'}, {}, new byte[300], {'x', 'y'}};
        for (byte[] payload : expected) {
            byte[] got = null;
            // Up to 100 polls 50 ms apart, about 5 s per frame; null means nothing has arrived
            // yet.
            for (int i = 0; got == null && i < 100; i++) {
                got = queue.pollReceived();
                if (got == null) Thread.sleep(50);
            }
            assertArrayEquals(payload, got);
        }
    }
}
