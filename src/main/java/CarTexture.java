/*
 * Builds the Appearance a car model is drawn with: the image at path as an RGB texture, plus
 * default polygon and compositing modes.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

/**
 * A car's paint: the appearance its model is drawn with.
 */
public final class CarTexture {
    Appearance appearance;

    void load(String path) {
        appearance = new Appearance();
        try {
            // If loading or texturing fails, the appearance stays untextured.
            appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGB, ImageLoader.loadImage(path))));
        } catch (Exception exception) {
        }
        appearance.setPolygonMode(new PolygonMode());
        appearance.setCompositingMode(new CompositingMode());
    }
}
