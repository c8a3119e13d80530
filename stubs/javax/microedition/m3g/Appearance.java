/* Stand-in for the phone's JSR 184 (Mobile 3D Graphics) renderer: keeps what the game reads back and draws nothing. */
package javax.microedition.m3g;

public class Appearance {
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private final Texture2D[] textures = new Texture2D[2];

    public void setCompositingMode(CompositingMode mode) { compositingMode = mode; }
    public CompositingMode getCompositingMode() { return compositingMode; }
    public void setPolygonMode(PolygonMode mode) { polygonMode = mode; }
    public PolygonMode getPolygonMode() { return polygonMode; }
    public void setTexture(int index, Texture2D texture) { textures[index] = texture; }
    public Texture2D getTexture(int index) { return textures[index]; }
}
