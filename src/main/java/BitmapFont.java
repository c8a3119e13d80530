import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text face: the phone's font in the text colour, whatever colour the caller last set.
 */
public final class BitmapFont {
    static final int COLOR = 0xFFFFFF;
    static BitmapFont instance;
    int style;      // Font.STYLE_* bits

    static BitmapFont getInstance() {
        if (instance == null) {
            instance = new BitmapFont();
        }
        return instance;
    }

    private Font font() {
        return Font.getFont(Font.FACE_PROPORTIONAL, style, Font.SIZE_SMALL);
    }

    int getHeight() {
        return font().getHeight();
    }

    int stringWidth(String s) {
        return font().stringWidth(s);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawSubstring(g, s, 0, s.length(), x, y, anchor);
    }

    void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
        int color = g.getColor();
        g.setFont(font());
        g.setColor(COLOR);
        g.drawSubstring(s, offset, length, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        g.setColor(color);
    }
}
