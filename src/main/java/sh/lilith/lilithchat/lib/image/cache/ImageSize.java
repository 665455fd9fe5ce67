/*
 * Holds mutable public pixel dimensions with no checks; toString gives e.g. "640x480".
 */
package sh.lilith.lilithchat.lib.image.cache;

/** A width and height in pixels. */
public class ImageSize {
    public int width;
    public int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
