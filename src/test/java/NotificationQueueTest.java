import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The socket client against a peer on this machine, listening on every port the client picks: frames
 * that arrive together, which the game server stand-in never sends (one reply a request), are split.
 */
public class NotificationQueueTest {
    private final ServerSocket[] listeners = new ServerSocket[5];
    private NotificationQueue queue;

    @Before
    public void listen() throws Exception {
        GameState.serverHost = "localhost";
        for (int i = 0; i < listeners.length; i++) {
            listeners[i] = new ServerSocket();
            listeners[i].setReuseAddress(true);
            listeners[i].bind(new java.net.InetSocketAddress("localhost", 47584 + i));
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

    @Test
    public void receivedFramesAreQueuedInOrder() throws Exception {
        assertTrue(queue.connectToServer());
        OutputStream out = accept().getOutputStream();
        out.write(new byte[] {9, 0, 3, 'a', 'b', 'c', 9, 1, 44});
        out.write(new byte[300]);
        out.write(new byte[] {9, 0, 2, 'x', 'y'});
        out.flush();
        byte[][] expected = {{'a', 'b', 'c'}, new byte[300], {'x', 'y'}};
        for (byte[] payload : expected) {
            byte[] got = null;
            for (int i = 0; got == null && i < 100; i++) {
                got = queue.pollReceived();
                if (got == null) Thread.sleep(50);
            }
            assertArrayEquals(payload, got);
        }
    }
}
