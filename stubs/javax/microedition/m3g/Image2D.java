/* Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer: keeps what the game reads back and draws nothing. */
package javax.microedition.m3g;

public class Image2D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    /**
     * The image is ignored; JSR 184 copies it.
     */
    public Image2D(int format, Object image) {
    }
}
