/* Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer: keeps what the game reads back and draws nothing. */
package javax.microedition.m3g;

public class Mesh {
    private final VertexBuffer vertices;
    private final IndexBuffer triangles;

    public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance) {
        this.vertices = vertices;
        this.triangles = triangles;
    }

    public VertexBuffer getVertexBuffer() { return vertices; }
    public IndexBuffer getIndexBuffer(int index) { return triangles; }
}
