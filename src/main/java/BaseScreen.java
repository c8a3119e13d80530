import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas the game paints whole, with the key mapping and the translucent fill it shares.
 */
public abstract class BaseScreen extends Canvas {

    protected BaseScreen() {
        // Full-screen mode hides the title and soft-key labels, so each paint must cover the whole
        // display.
        setFullScreenMode(true);
    }

    // Fills the rectangle with rgb at alpha (0..255) over what is already drawn.
    static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        // Masking rgb to 24 bits keeps its top byte out of alpha: alpha 128 over 0x000000 gives
        // 0x80000000.
        int argb = (alpha << 24) | (rgb & 0xFFFFFF);
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        for (int line = 0; line < h; line++) {
            // Reusing one row for every line keeps the buffer at w ints; true makes drawRGB blend
            // by alpha.
            g.drawRGB(row, 0, w, x, y + line, w, 1, true);
        }
    }

    // Digits, '*' and '#' stay as they are; the arrows and fire become -1 up, -2 down, -3 left,
    // -4 right and -5 fire; other codes (the soft keys -6 and -7) pass through.
    int mapKey(int keyCode) {
        // Digits are checked before getGameAction, which on some phones maps digit keys to
        // directions or fire.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return -1;
            case DOWN:
                return -2;
            case LEFT:
                return -3;
            case RIGHT:
                return -4;
            case FIRE:
                return -5;
            default:
                return keyCode;
        }
    }
}
