/*
 * MIDlet entry point. The first startApp registers the midlet with GameUtil, creates a
 * CommandHandler and starts the game, and later calls only mark it shown. pauseApp marks it
 * hidden; destroyApp stops it with a null argument.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class aow2ol extends MIDlet {
    private CommandHandler controller;
    Display display;

    public void startApp() {
        if (this.controller != null) {
            this.controller.markShown();
        } else {
            GameUtil.setMidlet(this);
            this.display = Display.getDisplay(this);
            this.controller = new CommandHandler(this);
            this.controller.startGame();
        }
    }

    public void pauseApp() {
        if (this.controller != null) {
            this.controller.markHidden();
        }
    }

    public void destroyApp(boolean unconditional) {
        if (this.controller != null) {
            this.controller.stopWithError(null);
        }
    }
}
