import javax.microedition.m3g.Transform;

/**
 * The model transform the game builds up before drawing a mesh or reading a point back.
 */
public final class MatrixStack {
    /**
     * Each call post-multiplies, so the last rotate or translate is the first applied to a point.
     */
    Transform transform = new Transform();

    void setIdentity() {
        transform.setIdentity();
    }

    // a row-major 4x4 matrix
    void load(float[] matrix) {
        transform.set(matrix);
    }

    void rotateX(float degrees) {
        transform.postRotate(degrees, 1.0F, 0.0F, 0.0F);
    }

    void rotateY(float degrees) {
        transform.postRotate(degrees, 0.0F, 1.0F, 0.0F);
    }

    void translate(float x, float y, float z) {
        transform.postTranslate(x, y, z);
    }

    // the point x, y, z, w in place
    void transform(float[] point) {
        // The array length must be a multiple of four.
        transform.transform(point);
    }

    Transform top() {
        // This is the live Transform: later calls change what it holds.
        return transform;
    }
}
