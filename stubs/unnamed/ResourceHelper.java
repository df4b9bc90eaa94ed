/*
 * Stand-in for unnamed.ResourceHelper, a hook of the phone platform the game was linked against
 * (GameScreen.helper: onHide, onShow, onPaint). Nothing reads anything back; it does nothing.
 */
package unnamed;

public class ResourceHelper {
    public ResourceHelper() {
    }

    public void onHide() {
    }

    public void onShow() {
    }

    public void onPaint() {
    }
}
