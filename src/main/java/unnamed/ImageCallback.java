package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Callback that receives an image.
 */
public abstract class ImageCallback {

	/**
	 * Called with an image.
	 *
	 * @param image The image.
	 */
	public abstract void onImage(Image image);
}
