/*
 * Stand-in for JSR 184 (M3G) javax.microedition.m3g.Appearance: keeps the textures, compositing
 * mode and polygon mode it is given, draws nothing.
 */
package javax.microedition.m3g;

public class Appearance {
    private final Texture2D[] textures = new Texture2D[4];
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;

    public Appearance() {
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }
}
