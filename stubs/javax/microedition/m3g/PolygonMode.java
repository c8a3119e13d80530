/* Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer: keeps what is set and draws nothing. */
package javax.microedition.m3g;

public class PolygonMode {
    public static final int CULL_BACK = 160;
    public static final int CULL_FRONT = 161;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;

    private int culling = CULL_BACK;
    private int shading = SHADE_SMOOTH;
    private boolean perspectiveCorrection;
    private boolean twoSidedLighting;

    public void setCulling(int mode) { culling = mode; }
    public int getCulling() { return culling; }
    public void setShading(int mode) { shading = mode; }
    public int getShading() { return shading; }
    public void setPerspectiveCorrectionEnable(boolean enable) { perspectiveCorrection = enable; }
    public boolean isPerspectiveCorrectionEnabled() { return perspectiveCorrection; }
    public void setTwoSidedLightingEnable(boolean enable) { twoSidedLighting = enable; }
    public boolean isTwoSidedLightingEnabled() { return twoSidedLighting; }
}
