/*
 * Stand-in for JSR 184 (M3G) javax.microedition.m3g.Image2D: keeps the format and the width and
 * height of the lcdui Image it is made from.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D {
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;

    public Image2D(int format, Object image) {
        Image img = (Image) image;
        this.format = format;
        this.width = img.getWidth();
        this.height = img.getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
