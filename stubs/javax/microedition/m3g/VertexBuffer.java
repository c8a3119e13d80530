/* Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer: keeps what the game reads back and draws nothing. */
package javax.microedition.m3g;

public class VertexBuffer {
    private VertexArray positions;

    public void setPositions(VertexArray positions, float scale, float[] bias) { this.positions = positions; }
    /**
     * Never fills scaleBias; JSR 184 does.
     */
    public VertexArray getPositions(float[] scaleBias) { return positions; }
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) { }
    public void setDefaultColor(int argb) { }
}
