package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An ImageCallback that keeps the image it is handed.
 */
public final class GroundSprite extends ImageCallback {

    private Image image;

    public final void onImage(Image image) {
        this.image = image;
    }
}
