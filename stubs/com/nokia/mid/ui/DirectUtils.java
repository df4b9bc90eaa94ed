/*
 * Stand-in for the Nokia UI API com.nokia.mid.ui.DirectUtils: getDirectGraphics wraps an lcdui
 * Graphics; drawImage draws with MIDP 2.0 Graphics.drawRegion and the matching Sprite.TRANS_*.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Unlike the Nokia class, this stub has no createImage methods, only getDirectGraphics.
 */
public class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    /**
     * The MIDP transform for a Nokia manipulation: the flips are applied first, then the
     * counter-clockwise rotation (MIDP's TRANS_ROT* turn clockwise).
     */
    static int toTransform(int manipulation) {
        boolean flipH = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int ccw = manipulation & ~(DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
        // A vertical flip is a horizontal flip followed by a half turn.
        boolean mirror = flipH != flipV;
        if (flipV) {
            ccw += 180;
        }
        switch ((360 - ccw % 360) % 360) { // clockwise degrees
            case 90:
                return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            case 180:
                return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case 270:
                return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
            default:
                return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            if (anchor == 0) {
                anchor = Graphics.TOP | Graphics.LEFT;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toTransform(manipulation), x, y, anchor);
        }
    }
}
