/*
 * Canvas base class that sends each paint to the paintGame hook and each key press or release to
 * the onKeyDown or onKeyUp hook, after mapping letter keys to number-pad codes. Subclasses
 * override the empty hooks, and refresh forces a frame to be drawn at once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class KeyCanvas extends Canvas {
    public void paint(Graphics graphics) {
        this.paintGame(graphics);
    }

    protected void paintGame(Graphics graphics) {
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so the new frame is on screen when
     * refresh returns.
     */
    public final void refresh() {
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
        // getGameAction throws for a key code that is not valid, and the empty catch lets onKeyUp
        // still run for such keys.
        try {
            // The release of FIRE is held back 40 ms.
            if (this.getGameAction(keyCode) == FIRE) {
                GameUtil.sleep(40L);
            }
        } catch (Exception e) {
        }

        this.onKeyUp(mapKey(keyCode));
    }

    // maps letter keys of a QWERTY keypad to the matching number-pad keys
    private static int mapKey(int keyCode) {
        // Each pair of cases is the upper- and lower-case code of one letter, 32 apart, so the
        // shift state does not matter; for example 66 and 98 both become KEY_NUM8.
        switch(keyCode) {
            case 66:
            case 98:
                keyCode = KEY_NUM8;
                break;
            case 70:
            case 102:
                keyCode = KEY_NUM4;
                break;
            case 71:
            case 103:
                keyCode = KEY_NUM5;
                break;
            case 72:
            case 104:
                keyCode = KEY_NUM6;
                break;
            case 74:
            case 106:
                keyCode = KEY_POUND;
                break;
            case 77:
            case 109:
                keyCode = KEY_NUM0;
                break;
            case 78:
            case 110:
                keyCode = KEY_NUM9;
                break;
            case 82:
            case 114:
                keyCode = KEY_NUM1;
                break;
            case 84:
            case 116:
                keyCode = KEY_NUM2;
                break;
            case 85:
            case 117:
                keyCode = KEY_STAR;
                break;
            case 86:
            case 118:
                keyCode = KEY_NUM7;
                break;
            case 89:
            case 121:
                keyCode = KEY_NUM3;
        }

        // Codes with no case here, such as real number keys or negative device codes, come back
        // unchanged.
        return keyCode;
    }
}
