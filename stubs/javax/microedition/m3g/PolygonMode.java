/* Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer: keeps what the game reads back and draws nothing. */
package javax.microedition.m3g;

public class PolygonMode {
    public static final int CULL_BACK = 160;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;

    /**
     * Ignored, unlike JSR 184.
     */
    public void setCulling(int mode) { }
    public void setShading(int mode) { }
    public void setPerspectiveCorrectionEnable(boolean enable) { }
    public void setTwoSidedLightingEnable(boolean enable) { }
}
