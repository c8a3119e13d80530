import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's text face: the phone's font in the text colour, whatever colour and clip the caller
 * last set. Text is placed by its left, centre or right and its top.
 */
public final class BitmapFont {
    static final int COLOR = 0xFFFFFF;
    /**
     * Made on the first call of getInstance.
     */
    static BitmapFont instance;
    int style;      // Font.STYLE_* bits

    static BitmapFont getInstance() {
        if (instance == null) {
            instance = new BitmapFont();
        }
        return instance;
    }

    /**
     * Looked up on each call, so a change of style applies from the next measure or draw.
     */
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

    // Draws over whatever clip the caller left, as glyphs clipped one by one would.
    void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
        Font font = font();
        int width = font.substringWidth(s, offset, length);
        // HCENTER wins over RIGHT; any other anchor is left-aligned, and y is always the top.
        // Width 40 centred at x 100 starts at 60.
        int left = (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        int color = g.getColor();
        g.setClip(left, y, width, font.getHeight());
        g.setFont(font);
        g.setColor(COLOR);
        g.drawSubstring(s, offset, length, left, y, Graphics.TOP | Graphics.LEFT);
        // Colour and clip are put back so the caller's Graphics state is as it was.
        g.setColor(color);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
