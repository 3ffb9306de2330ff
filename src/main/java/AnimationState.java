import java.util.Hashtable;

/**
 * The link of AudioController: carries one request over the socket client. AudioController sets
 * mode and calls apply; mode 0 connects, mode 1 sends the current payload and mode 2 waits for the
 * reply. busy stays set until the step is over. The reply goes into GameState.responseBytes and
 * responseLength, where the canvas picks it up.
 */
final class AnimationState implements Runnable {
    AudioController controller;
    NotificationQueue queue;
    int stepCount;
    int mode;
    boolean busy;
    Hashtable tracker = new Hashtable();

    AnimationState(AudioController controller, NotificationQueue queue) {
        this.controller = controller;
        this.queue = queue;
    }

    /**
     * busy is set before the thread starts, so the caller sees it at once.
     */
    final void apply() {
        this.busy = true;
        new Thread(this).start();
    }

    public final void run() {
        // The step is taken at the start; if stepCount moves on meanwhile, this run leaves busy to
        // the newer step.
        int step = this.stepCount;
        switch (this.mode) {
            case 0:
                if (!this.queue.connectToServer()) {
                    // -1 tells AudioController that the connect failed.
                    this.controller.sendState = -1;
                }
                break;
            case 1:
                String text = "";
                for (int i = 0; i < this.controller.currentPayload.length; i++) {
                    // One char per byte, 0..255; the mask keeps negative bytes out of the upper
                    // range.
                    text += (char) (this.controller.currentPayload[i] & 0xff);
                }
                this.queue.queueMessage(text, (byte) 1);
                break;
            case 2:
                // AudioController clears busy after 30 s; a later step also ends this wait.
                byte[] reply = null;
                while (this.busy && step == this.stepCount && (reply = this.queue.pollReceived()) == null) {
                    NotificationQueue.pause(100L);
                }
                if (reply != null) {
                    GameState.responseBytes = reply;
                    GameState.responseLength = reply.length;
                    this.controller.sendState = 0;
                    this.controller.received = true;
                }
                break;
        }
        if (step == this.stepCount) {
            this.busy = false;
        }
    }
}
