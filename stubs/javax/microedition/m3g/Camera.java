/* Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer: keeps what is set and draws nothing. */
package javax.microedition.m3g;

public class Camera {
    private final float[] perspective = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        perspective[0] = fovy;
        perspective[1] = aspectRatio;
        perspective[2] = near;
        perspective[3] = far;
    }

    /** fovy, aspect ratio, near and far, as last set. */
    public float[] getPerspective() { return perspective; }
}
