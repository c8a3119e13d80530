/* Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer: keeps what is set and draws nothing. */
package javax.microedition.m3g;

public class VertexBuffer {
    private VertexArray positions;
    private float positionScale;
    private VertexArray texCoords;
    private int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
    }
    public VertexArray getPositions(float[] scaleBias) {
        if (scaleBias != null) scaleBias[0] = positionScale;
        return positions;
    }
    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) { this.texCoords = texCoords; }
    public VertexArray getTexCoords(int index, float[] scaleBias) { return texCoords; }
    public void setDefaultColor(int argb) { defaultColor = argb; }
    public int getDefaultColor() { return defaultColor; }
}
