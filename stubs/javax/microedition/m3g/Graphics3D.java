/* Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer: keeps what the game reads back and draws nothing. */
package javax.microedition.m3g;

public class Graphics3D {
    private static Graphics3D instance;
    private Object target;

    public static Graphics3D getInstance() {
        if (instance == null) instance = new Graphics3D();
        return instance;
    }

    /**
     * A null target is accepted; JSR 184 throws NullPointerException.
     */
    public void bindTarget(Object target) {
        if (this.target != null) throw new IllegalStateException("target already bound");
        this.target = target;
    }
    public void releaseTarget() { target = null; }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    /** Draws nothing: the stand-in has no rasteriser. */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform, int scope) {
        if (target == null) throw new IllegalStateException("no target bound");
    }
}
