import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base canvas that routes painting to paintGame, and key events after mapKey to onKeyDown and
 * onKeyUp, for subclasses to override.
 */
public class KeyCanvas extends Canvas {
    public void paint(Graphics graphics) {
        this.paintGame(graphics);
    }

    protected void paintGame(Graphics graphics) {
    }

    public final void refresh() {
        // serviceRepaints blocks until the queued paint finishes, so refresh returns only after
        // the frame is drawn.
        this.repaint();
        this.serviceRepaints();
    }

    protected void onKeyDown(int keyCode) {
    }

    protected void onKeyUp(int keyCode) {
        
    }

    protected void keyPressed(int keyCode) {
        this.onKeyDown(mapKey(keyCode));
    }

    protected void keyReleased(int keyCode) {
        // getGameAction throws on codes it does not know; such keys still reach onKeyUp.
        try {
            // Game action 8 is Canvas.FIRE. Its release is held back 40 ms.
            if (this.getGameAction(keyCode) == 8) {
                GameUtil.sleep(40L);
            }
        } catch (Exception e) {
        }

        this.onKeyUp(mapKey(keyCode));
    }

    // maps letter keys of a QWERTY keypad to the matching number-pad keys
    private static int mapKey(int keyCode) {
        // Upper- and lower-case codes of a letter map to the same key; every other code passes
        // through unchanged.
        switch(keyCode) {
            case 66:
            case 98:
                keyCode = 56;
                break;
            case 70:
            case 102:
                keyCode = 52;
                break;
            case 71:
            case 103:
                keyCode = 53;
                break;
            case 72:
            case 104:
                keyCode = 54;
                break;
            case 74:
            case 106:
                keyCode = 35;
                break;
            case 77:
            case 109:
                keyCode = 48;
                break;
            case 78:
            case 110:
                keyCode = 57;
                break;
            case 82:
            case 114:
                keyCode = 49;
                break;
            case 84:
            case 116:
                keyCode = 50;
                break;
            case 85:
            case 117:
                keyCode = 42;
                break;
            case 86:
            case 118:
                keyCode = 55;
                break;
            case 89:
            case 121:
                keyCode = 51;
        }

        return keyCode;
    }
}
