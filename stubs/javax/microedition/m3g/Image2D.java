/* Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer: keeps what is set and draws nothing. */
package javax.microedition.m3g;

public class Image2D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final Object image;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }

    public int getFormat() { return format; }
    public Object getImage() { return image; }
}
