/*
 * Renders numbers from a strip image of equal-width digit cells, where digit n starts at n times
 * digitWidth; drawNumber splits the value into digits and calls drawTile once per digit.
 */
package demo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DigitRenderer {
    private DigitRenderer() {
    }

    /**
     * Clips to the width-by-height box at (x, y) and shifts the whole image back by the origin, so
     * only that cell shows; the clip is left set afterwards.
     */
    public static final void drawTile(Graphics graphics, Image image, int x, int y, int originX, int originY, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - originX, y - originY, 0);
    }

    /**
     * The sign is dropped. For 305, digits[7..9] become 3, 0, 5 and count is 3; ascending draws 3,
     * 0, 5 rightward from x, otherwise x marks the units digit and 5, 0, 3 step leftward by
     * spacing.
     */
    public static final void drawNumber(Graphics graphics, Image image, int value, int x, int y, int digitWidth, int digitHeight, int spacing, int spare, boolean ascending) {
        int absValue = Math.abs(value);
        int rest = absValue;
        int drawX = x;
        int drawY = y;
        int[] digits = new int[10];
        int index = 9;
        int count = 0;
        // Split the value into decimal digits, filled from the end of the array
        do {
            int digit = rest % 10;
            rest /= 10;
            digits[index--] = digit;
            count++;
        } while (rest != 0);
        if (index >= 0) {
            digits[index] = 0;
        }
        if (ascending) {
            do {
                index++;
                drawTile(graphics, image, drawX, drawY, digits[index] * digitWidth, 0, digitWidth, digitHeight);
                drawX += spacing;
            } while (index < 9);
            return;
        }
        int pos = 9;
        do {
            drawTile(graphics, image, drawX, drawY, digits[pos--] * digitWidth, 0, digitWidth, digitHeight);
            drawX -= spacing;
        } while (--count > 0);
    }
}
