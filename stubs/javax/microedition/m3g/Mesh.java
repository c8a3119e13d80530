/* Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer: keeps what the game reads back and draws nothing. */
package javax.microedition.m3g;

public class Mesh {
    private final VertexBuffer vertices;
    private final IndexBuffer triangles;
    private final Appearance appearance;

    public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance) {
        this.vertices = vertices;
        this.triangles = triangles;
        this.appearance = appearance;
    }

    public VertexBuffer getVertexBuffer() { return vertices; }
    /**
     * The index is ignored; JSR 184 accepts only 0.
     */
    public IndexBuffer getIndexBuffer(int index) { return triangles; }
    public Appearance getAppearance(int index) { return appearance; }
}
