/*
 * Stand-in for JSR 184 (M3G) javax.microedition.m3g.Texture2D: keeps its Image2D and the blending,
 * wrapping and filtering it is given, draws nothing.
 */
package javax.microedition.m3g;

public class Texture2D {
    private final Image2D image;
    private int blending = 227;     // FUNC_MODULATE, the JSR 184 default
    private int wrappingS = 241;    // WRAP_REPEAT
    private int wrappingT = 241;
    private int levelFilter = 208;  // FILTER_BASE_LEVEL
    private int imageFilter = 210;  // FILTER_NEAREST

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setBlending(int func) {
        this.blending = func;
    }

    public void setWrapping(int wrapS, int wrapT) {
        this.wrappingS = wrapS;
        this.wrappingT = wrapT;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }
}
