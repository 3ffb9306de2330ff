/**
 * Sends queued payloads through link one at a time on its own thread. The queue is a three-slot
 * ring: a slot with length 0 is free, and writeSlot and readSlot wrap modulo 3.
 */
public final class AudioController implements Runnable {
    boolean sending;
    private byte[][] payloads = new byte[3][];
    private short[] payloadLengths = new short[3];
    private int[] payloadCodes = new int[3];
    private int[] payloadSequences = new int[3];
    byte[] currentPayload;
    int currentCode;
    int currentSequence;
    private int activeSlot;
    boolean currentCompleted;
    private int writeSlot;
    private int readSlot;
    int retryCount;
    long sentCount;
    long timestamp;
    byte sendState;
    int requestCode;
    String pendingText;
    // Request fields the canvas reads and writes: the 3-byte request counter, the response flag
    // that processFrame waits for, and the two flags isCompleted and readString test.
    int sequence;
    boolean received;
    int token;
    boolean altText;
    CommandHandler engine;
    AnimationState link;
    boolean looping;
    private byte failureCount = 0;
    String[] bufferedStrings = new String[2];
    boolean ready;
    boolean paused;
    long lastActivityTime;
    boolean closing;

    /**
     * activeSlot -1 means no payload is in flight, so releaseCurrent does nothing until run picks
     * up a slot.
     */
    void reset() {
        this.activeSlot = -1;
        this.sendState = 0;
        this.requestCode = 0;
        this.retryCount = 0;
        this.clearQueue();
        this.sending = false;
        this.ready = true;
        this.paused = false;
    }

    // Called by the canvas once the battle state is loaded (record 21). Nothing is waiting on it
    // yet.
    final void notifyReady() {
    }

    public AudioController() {
        this.reset();
    }

    /**
     * Runs until looping is cleared, either after ten unhandled sends in a row or by other code.
     * Each outer pass drains the ring and then sleeps 500 ms.
     */
    public final void run() {
        this.looping = true;

        while (this.looping) {
            try {
                // Keeps going while there are slots between read and write, or while the read slot
                // still holds data. Free slots are skipped by advancing readSlot.
                while (this.writeSlot != this.readSlot || this.payloadLengths[this.readSlot] > 0) {
                    if (this.payloadLengths[this.readSlot] > 0) {
                        this.sendState = 2;
                        // The payload is copied because enqueue may put a new array into a slot
                        // and releaseCurrent nulls it. The copy stays intact while the link is
                        // driven.
                        // enqueue runs on the canvas's thread and holds the same lock, so a text is
                        // never read half written.
                        synchronized (this) {
                            this.currentPayload = new byte[this.payloadLengths[this.readSlot]];

                            int index;
                            for (index = 0; index < this.currentPayload.length; ++index) {
                                this.currentPayload[index] = this.payloads[this.readSlot][index];
                            }

                            this.currentCode = this.payloadCodes[this.readSlot];
                            this.currentSequence = this.payloadSequences[this.readSlot];
                            this.currentCompleted = this.engine.isCompleted();
                            // The slot stays occupied until releaseCurrent frees it after a handled
                            // send. A failed send leaves it in place to be retried.
                            this.activeSlot = this.readSlot;
                        }
                        boolean delivered = false;
                        this.engine.minByte = 1;
                        // Drive the link through its three modes, waiting for each one to finish
                        this.link.stepCount++;
                        this.link.mode = 0;
                        this.link.apply();
                        long startTime = System.currentTimeMillis();

                        // A timeout in mode 0 (10 s) or mode 1 (5 s) does not fail the send. The
                        // sequence just moves on.
                        while (this.link.busy && System.currentTimeMillis() - startTime <= 10000L) {
                            sleep(200L);
                        }

                        ++this.sentCount;
                        this.link.stepCount++;
                        this.link.mode = 1;
                        this.link.apply();
                        startTime = System.currentTimeMillis();

                        while (this.link.busy && System.currentTimeMillis() - startTime <= 5000L) {
                            sleep(200L);
                        }

                        delivered = true;
                        this.link.stepCount++;
                        this.link.mode = 2;
                        this.link.apply();
                        startTime = System.currentTimeMillis();

                        // Only a mode 2 timeout (30 s) marks the payload undelivered. It also
                        // clears busy so later steps don't wait on a stale flag.
                        while (this.link.busy) {
                            if (System.currentTimeMillis() - startTime > 30000L) {
                                delivered = false;
                                this.link.busy = false;
                                break;
                            }

                            sleep(200L);
                        }

                        boolean handled;
                        // The undelivered path never releases the slot. The same payload is sent
                        // again on the next pass unless clearQueue empties the ring.
                        if (!delivered) {
                            if (this.engine.getCounter() != 0 && GameState.inventoryCount != 0) {
                                this.clearQueue();
                            }

                            if (GameState.game.gameMode == 0 && this.engine.base == 14 && this.currentCode != 38) {
                                GameState.pageCount = 9;
                                this.engine.applyAction(63, true);
                            }

                            this.link.tracker.clear();
                            this.sendState = 0;
                            handled = false;
                        } else {
                            this.engine.lastMoveTime = System.currentTimeMillis();
                            // sendState -8 keeps sentCount across deliveries. Any other value resets
                            // it.
                            if (this.sendState != -8) {
                                this.sentCount = 0L;
                            }

                            if (this.sendState < 0) {
                                this.link.tracker.clear();
                            }

                            // A negative sendState with a zero counter or zero inventoryCount counts
                            // as a failure even though delivery finished.
                            if (this.sendState < 0 && (this.engine.getCounter() == 0 || GameState.inventoryCount == 0)) {
                                handled = false;
                            } else if ((this.sendState == -5 || this.sendState == -2) && !GameState.game.battleActive && this.currentCode > 4 && this.currentCode != 60 && this.currentCode != 36 && this.currentCode != 31 && this.currentCode != 39 && this.currentCode != 30) {
                                handled = false;
                            } else {
                                // Only this path frees the slot, so a payload leaves the ring only
                                // once it has been handled.
                                this.releaseCurrent();
                                if (this.sendState < 0 && !GameState.game.battleActive && this.currentCode != -1 && this.currentCode != 60 && this.currentCode != 0 && this.currentCode != 39 && this.currentCode != 31 && this.currentCode != 30) {
                                    // The page count is the magnitude of the negative sendState, e.g.
                                    // sendState -5 gives pageCount 5.
                                    GameState.pageCount = -this.sendState;
                                    this.engine.applyAction(63, true);
                                }

                                if (this.sendState < 0) {
                                    this.engine.codeLength = 0;
                                }

                                handled = true;
                            }
                        }

                        // An unhandled send waits 2.5 s, then breaks out without advancing
                        // readSlot, so the same slot is tried after the 500 ms outer sleep. Ten
                        // failures in a row stop the loop and show the error dialog.
                        if (!handled) {
                            this.failureCount = (byte) (this.failureCount + 1);
                            sleep(2500L);
                            if (this.failureCount >= 10) {
                                this.looping = false;
                                this.engine.pushDialog(null, GameUtil.replaceAll(TextPanel.labelAt(40), "[E]", "10401"), (byte) 0, true, false, (byte) 5, false, true);
                            }
                            break;
                        }

                        // Only consecutive failures count, because any handled send resets the
                        // counter.
                        this.failureCount = 0;
                    }

                    // The read slot wraps modulo 3, e.g. slot 2 is followed by slot 0.
                    this.readSlot = (this.readSlot + 1) % 3;
                }

                this.activeSlot = -1;
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            sleep(500L);
        }

    }

    /**
     * A slot is marked free only by a zero length. The old byte arrays stay referenced until they
     * are overwritten. readSlot stays where the sender is, so that after a payload in flight it
     * moves on to the next text written.
     */
    final synchronized void clearQueue() {
        for (int slot = 0; slot < 3; ++slot) {
            this.payloadLengths[slot] = 0;
        }

        this.writeSlot = this.readSlot;
    }

    /**
     * Copies pendingText into the first free slot, searching from writeSlot. If all three slots
     * are taken, the whole ring is dropped first so the newest text is always stored. The slot in
     * flight counts as taken until the sender releases it.
     */
    final synchronized void enqueue() {
        boolean full = true;

        int offset;
        for (offset = 0; offset < 3; ++offset) {
            if (this.payloadLengths[offset] == 0 && offset != this.activeSlot) {
                full = false;
                break;
            }
        }

        if (full) {
            this.clearQueue();
        }

        for (offset = 0; offset < 3; ++offset) {
            int slot = (this.writeSlot + offset) % 3;
            if (this.payloadLengths[slot] == 0 && slot != this.activeSlot) {
                this.payloadLengths[slot] = (short) this.pendingText.length();
                this.payloads[slot] = new byte[this.payloadLengths[slot]];

                for (int index = 0; index < this.payloadLengths[slot]; ++index) {
                    this.payloads[slot][index] = (byte) this.pendingText.charAt(index);
                }

                // The code is the requestCode at enqueue time, and the sequence is the engine
                // seed at that moment.
                this.payloadCodes[slot] = this.requestCode;
                this.payloadSequences[slot] = this.engine.seed;
                this.writeSlot = (slot + 1) % 3;
                return;
            }
        }

    }

    final synchronized void releaseCurrent() {
        if (this.activeSlot >= 0) {
            this.payloadLengths[this.activeSlot] = 0;
            this.payloads[this.activeSlot] = null;
            this.activeSlot = -1;
        }

    }

    /**
     * A non-positive delay is raised to 1 ms. An interrupt ends the sleep early without notice.
     */
    private static void sleep(long millis) {
        if (millis <= 0L) {
            millis = 1L;
        }

        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }

    }
}
