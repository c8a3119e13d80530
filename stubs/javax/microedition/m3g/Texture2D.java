/* Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer: keeps what the game reads back and draws nothing. */
package javax.microedition.m3g;

public class Texture2D {
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_REPLACE = 228;

    /**
     * No power-of-two check, unlike JSR 184.
     */
    public Texture2D(Image2D image) { }

    public void setBlending(int func) { }
    public void setFiltering(int levelFilter, int imageFilter) { }
}
