/* Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer: keeps what the game reads back and draws nothing. */
package javax.microedition.m3g;

public class CompositingMode {
    public static final int ALPHA = 64;
    public static final int MODULATE = 66;
    public static final int REPLACE = 68;

    private int blending = REPLACE;
    private boolean depthWrite = true;

    public void setBlending(int mode) { blending = mode; }
    public int getBlending() { return blending; }
    /**
     * Ignored; JSR 184 keeps the setting.
     */
    public void setDepthTestEnable(boolean enable) { }
    public void setDepthWriteEnable(boolean enable) { depthWrite = enable; }
    public boolean isDepthWriteEnabled() { return depthWrite; }
}
