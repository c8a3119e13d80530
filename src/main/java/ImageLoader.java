import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads images from the jar once and keeps them until clearCache.
 */
public final class ImageLoader {
    static Hashtable cache = new Hashtable();

    // A name without '/' stands for "/name.png". Throws when the image is missing.
    static Image loadImage(String name) throws java.io.IOException {
        // Normalising before the lookup makes "car" and "/car.png" share one cache entry.
        String path = name.indexOf('/') < 0 ? "/" + name + ".png" : name;
        Image image = (Image) cache.get(path);
        if (image == null) {
            // Nothing is cached when this throws, so a later call tries the jar again.
            image = Image.createImage(path);
            cache.put(path, image);
        }
        return image;
    }

    static void clearCache() {
        cache.clear();
    }
}
