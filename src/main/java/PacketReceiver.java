/*
 * Background thread that reads length-prefixed frames from input and adds each payload to packets
 * as a byte array. A frame is one ignored leading byte, a two-byte big-endian length, and then
 * that many payload bytes. The thread runs while running is true, and input must be set before
 * start. Read errors and exceptions add to one lifetime counter, and once it passes three the host
 * is disconnected and the thread ends.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class PacketReceiver extends Thread {
    /**
     * Filled by this thread and read by others; Vector methods are synchronized, so single add and
     * remove calls do not clash.
     */
    Vector packets;
    private NotificationQueue host;
    /**
     * Volatile so that another thread can clear it to stop the loops, which check it between reads
     * and pauses.
     */
    volatile boolean running;
    DataInputStream input;
    /**
     * Never reset, so errors add up over the whole life of the thread, not per frame.
     */
    private int errorCount;

    public PacketReceiver(NotificationQueue host) {
        this.host = host;
        this.packets = new Vector<>();
    }

    public final void run() {
        this.running = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        frameLoop:
        while (this.running) {
            try {
                // state 0: leading byte, 1-2: big-endian payload length, 3: payload bytes
                int state = 0;
                int length = 0;
                int count = 0;
                // Polls every 100 ms until bytes arrive, so the blocking read below starts only
                // when a frame has begun, and stopping stays possible while idle.
                while (this.input.available() == 0 && this.running) {
                    NotificationQueue.pause(100L);
                }
                while (this.running) {
                    int byteValue = input.read();
                    if (byteValue == -1) {
                        NotificationQueue.logMessage(new StringBuffer().append("Receiver: stream error, byte: ").append(byteValue).append(" available ").append(input.available()).toString());
                        ++this.errorCount;
                        if (disconnectOnErrors()) {
                            break frameLoop;
                        }
                    }
                    switch (state) {
                        case 0:
                            ++state;
                            break;
                        case 1:
                            // The high length byte; for example 0x01 then 0x2C gives 256 + 44 =
                            // 300 payload bytes.
                            length = (byteValue & 255) << 8;
                            ++state;
                            break;
                        case 2:
                            length |= byteValue & 255;
                            count = 0;
                            ++state;
                            // A zero-length frame has no payload byte to wait for, so it goes on
                            // into state 3 without reading the next frame's leading byte.
                            if (length > 0) {
                                break;
                            }
                        case 3:
                            if (length > 0) {
                                ++count;
                                dos.writeByte(byteValue & 255);
                            }
                            // For a zero-length frame count 0 >= length 0 at once, so an empty
                            // array is added.
                            if (count >= length) {
                                state = 0;
                                // The array holds only this frame's bytes, because baos is reset
                                // after each frame.
                                packets.addElement(baos.toByteArray());
                            }
                            break;
                    }
                    if (state != 0) {
                        continue;
                    }
                    // state is back to 0 only after a frame is complete, so this ends the inner
                    // loop after exactly one frame.
                    break;
                }
                if (running) {
                    NotificationQueue.pause(50L);
                }
                dos.flush();
                // Empties the buffer so the next frame's payload does not follow this one's bytes.
                baos.reset();
            } catch (Exception e) {
                ++this.errorCount;
                if (this.running) {
                    NotificationQueue.pause(300L);
                }
                NotificationQueue.logMessage(new StringBuffer().append("Receiver Exception: ").append(e).toString());
                if (disconnectOnErrors()) {
                    return;
                }
            }
        }
        // Reached when running was cleared or the error limit ended the frame loop.
        try {
            dos.close();
        } catch (Exception e) {
            NotificationQueue.logError(e);
        }
        try {
            baos.close();
        } catch (Exception e) {
            NotificationQueue.logError(e);
        }
    }

    private boolean disconnectOnErrors() {
        // The fourth error in total is the first one that passes this test.
        if (this.errorCount > 3) {
            NotificationQueue.logMessage("Receiver: too many errors, disconnecting");
            NotificationQueue.logMessage("Server disconnected");
            this.host.disconnect();
            return true;
        }
        return false;
    }
}
