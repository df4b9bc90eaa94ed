package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font: loads glyph boxes, a character map and a glyph image from a
 * stream, and draws single-line or wrapped text with it.
 */
public final class BitmapText {

    /**
     * Distance from the top of a line to the baseline; drawString and drawWrapped add it to turn a
     * top edge into a baseline.
     */
    private int ascent;
    /**
     * Gap added after every character advance; read as a signed byte, so it can be negative and
     * pull glyphs together.
     */
    private int spacing;
    private int leading;
    private int spaceWidth;
    /**
     * The number of glyph boxes.
     */
    private int glyphCount;
    /**
     * The number of mapped characters.
     */
    private int charCount;

    /**
     * Glyph boxes: source x, source y, width, height, x offset and y offset.
     */
    private short[][] glyphBoxes;
    // Mapped characters, sorted for binary search.
    private char[] chars;
    // Glyph box indices for each mapped character.
    private byte[][] glyphIndices;
    private Image image;

    // If false, clipping not enabled
    private boolean clipEnabled;
    // Clip X position.
    private int clipX;
    // Clip Y position.
    private int clipY;
    // Clip width.
    private int clipW;
    // Clip height.
    private int clipH;

    protected BitmapText() {}

    /**
     * Processes a bitmap binary input stream.
     * @param in DataInputStream
     */
    public BitmapText(DataInputStream in) {
        try {
            // Skipping the header byte
            in.readByte();
            // Reading glyph positions in the texture
            glyphCount = in.readUnsignedByte();
            // Each row holds six values: indices 0 to 3 are unsigned bytes (0..255) and 4 and 5
            // are signed bytes (-128..127).
            glyphBoxes = new short[glyphCount][6];
            for (int idx = 0; idx < glyphCount; idx++) {
                // Reading glyph box in the image
                glyphBoxes[idx][0] = (short) in.readUnsignedByte();
                glyphBoxes[idx][1] = (short) in.readUnsignedByte();
                glyphBoxes[idx][2] = (short) in.readUnsignedByte();
                glyphBoxes[idx][3] = (short) in.readUnsignedByte();

                // Reading glyph offsets
                glyphBoxes[idx][4] = (short) in.readByte();
                glyphBoxes[idx][5] = (short) in.readByte();
            }
            // Reading font metrics
            ascent = in.readUnsignedByte();
            spacing = in.readByte();
            leading = in.readUnsignedByte();
            spaceWidth = in.readUnsignedByte();
            // Reading character mappings
            charCount = in.readUnsignedByte();
            // Characters are kept in stream order, and findGlyph binary-searches them, so the
            // stream must list them in ascending order.
            chars = new char[charCount];
            glyphIndices = new byte[charCount][];
            for (int idx = 0; idx < charCount; idx++) {
                // Reading character
                chars[idx] = in.readChar();
                // Reading number of glyphs
                int indicesLen = in.readUnsignedByte();
                // Reading glyph box indices
                glyphIndices[idx] = new byte[indicesLen];
                for (int j = 0; j < indicesLen; j++) {
                    // Stored as a signed byte; every reader masks with 0xff, so indices 128..255
                    // still reach their boxes.
                    glyphIndices[idx][j] = (byte) in.readUnsignedByte();
                }
            }
            // Reading texture
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[in.available()];
            int read = in.read(buf);
            bout.write(buf, 0, read);
            byte[] imageData = bout.toByteArray();
            image = Image.createImage(imageData, 0, imageData.length);
            bout.close();
            in.close();
        } catch (Exception ioe) {
            // Any failure is only printed; fields read before it keep their values and image stays
            // null.
            ioe.printStackTrace();
        }
    }

    /**
     * Enables clipping.
     * Glyphs that would go outside the clip area are not drawn at all.
     * The clip area is fixed at x 25, y 83 and width 188; only the height
     * is taken from the arguments.
     *
     * @param on If true, clipping is enabled.
     * @param x  Unused.
     * @param y  Unused.
     * @param w  Unused.
     * @param h  Height of the clip area.
     */
    public final void setClip(boolean on, int x, int y, int w, int h) {
        this.clipEnabled = on;
        clipX = 25;
        clipY = 83;
        clipW = 188;
        clipH = h;
    }

    /**
     * Wraps the specified text so that it fits the given width.
     * Lines are broken at spaces and line feeds.
     * First dimension of the result is the line number. Second dimension contains
     * the index of the first character, the index of the last character and the
     * width of the line.
     *
     * @param text  The text to wrap.
     * @param width The maximum width of a line.
     * @return Two dimensional array defining the line-breaks.
     */
    public final short[][] wrapLines(String text, int width) {
        char[] data = text.toCharArray();

        int first = 0;
        int lineEnd = 0;
        int lineWidth = 0;
        boolean empty = true;

        int xw = 0;
        int wordStart = 0;

        // Scanner state: 'C' after a glyph character, 'S' after a space, 'N' when the current line
        // must end; the initial '0' is none of these.
        char prev = '0';
        Vector lines = new Vector();
        for (int idx = 0; idx < data.length; idx++) {
            char ch = data[idx];
            switch (ch) {
                case '\n':
                    // Linefeed will always terminate the range.
                    lineEnd = idx - 1;
                    // xw adds spacing after every character, so the last one is removed to get the
                    // line width.
                    lineWidth = xw - spacing;
                    prev = 'N';
                    break;
                case ' ':
                    // Only the first space after a word marks the line end, so trailing spaces
                    // never count toward the line width.
                    if (prev == 'C') {
                        // record the end of the last word
                        lineEnd = idx - 1;
                        lineWidth = xw - spacing;
                    }
                    xw += spaceWidth + spacing;
                    prev = 'S';
                    break;
                default:
                    if (empty) {
                        first = idx;
                        empty = false;
                    }
                    if (prev == 'S') {
                        // A word starts after a space.
                        wordStart = idx;
                    } else if (prev == 'N') {
                        // A word starts after a line break.
                        wordStart = idx;
                    }

                    int w = charAdvance(ch);
                    //Adding character width.
                    xw += w + spacing;
                    prev = 'C';
                    break;
            }

            if (idx == data.length - 1) {
                // The last character ends the final line.
                lineEnd = idx;
                lineWidth = xw - spacing;
                prev = 'N';
            }

            // A line is emitted once the running width reaches the limit (an exact fit counts) or
            // an end is forced. Example with glyph width 5, spacing 1, spaceWidth 3 and width 20:
            // "ab cd" gives the lines {0, 1, 11} and {3, 4, 11}.
            if (xw >= width || prev == 'N') {
                short[] range = new short[3];
                // A line with no glyph characters, such as one between two line feeds, stays {0,
                // 0, 0}; drawWrapped skips lines whose width is 0.
                if (!empty) {
                    range[0] = (short) first;
                    range[1] = (short) lineEnd;
                    range[2] = (short) lineWidth;
                }
                lines.addElement(range);
                if (wordStart <= lineEnd) {
                    // No word was started after the line end.
                    empty = true;
                } else {
                    // The started word moves to the next line.
                    first = wordStart;
                    // Removes the spaces between the old line end and the carried word. Example:
                    // lineEnd 1 and wordStart 3 remove one space of 3 + 1.
                    xw -= (wordStart - lineEnd - 1) * (spaceWidth + spacing);
                }
                // Subtract the width of the finished line and its spacing.
                xw -= lineWidth + spacing;
            }
        }

        // Each entry is cast to short, so indices and widths must stay within 32767.
        short[][] lineArray = new short[lines.size()][];
        Enumeration en = lines.elements();
        for (int idx = 0; idx < lineArray.length; idx++) {
            lineArray[idx] = (short[]) en.nextElement();
        }

        return lineArray;
    }

    /**
     * Returns the advance width for the specified character.
     * Without the spacer gap.
     *
     * @param ch The character whose advance to return.
     * @return The advance width of the character.
     */
    private int charAdvance(char ch) {
        int idx = findGlyph(ch, 0, chars.length - 1);
        // Only the first glyph box sets the advance, while drawChar returns the widest of all
        // boxes. A mapped character needs at least one glyph index.
        short[] charGlyph = (idx == -1) ? null : glyphBoxes[glyphIndices[idx][0] & 0xff];
        if (charGlyph == null) {
            if (ch == ' ') {
                return spaceWidth;
            } else {
                // An unmapped character is logged and counts as zero width.
                System.out.println("Character " + ch + " not found");
                return 0;
            }
        }
        return charGlyph[2];
    }

    /**
     * Binary search for the index of the given character.
     *
     * @param ch    The character to find.
     * @param start Start index of the search range.
     * @param end   End index of the search range.
     * @return The character index, -1 if not found.
     */
    private int findGlyph(char ch, int start, int end) {
        if (end < start) {
            return -1;
        }

        // There are at most 255 mapped characters, so the sum cannot overflow and the recursion
        // depth stays under ten.
        int mid = (start + end) / 2;
        if (chars[mid] == ch) {
            return mid;
        } else if (ch < chars[mid]) {
            return findGlyph(ch, start, mid - 1);
        } else {
            return findGlyph(ch, mid + 1, end);
        }
    }

    /**
     * Draws the glyphs of the specified character and returns the widest glyph width.
     *
     * @param g     Graphics context on which to draw.
     * @param ch    Character to draw.
     * @param x     Cell X position at which to draw the character.
     * @param y     Cell Y position at which to draw the character.
     * @return The glyph width.
     */
    private int drawChar(Graphics g, char ch, int x, int y) {
        // A space is never looked up, so a mapped space glyph is never drawn.
        if (ch == ' ') {
            return spaceWidth;
        }

        int ii = findGlyph(ch, 0, chars.length - 1);
        if (ii == -1) {
            return 0;
        }

        byte[] indices = glyphIndices[ii];

        // All glyphs of a character are drawn at the same cell and the widest one gives the
        // advance.
        int w = drawGlyph(g, glyphBoxes[indices[0] & 0xff], x, y);
        for (int idx = 1; idx < indices.length; idx++) {
            w = Math.max(w, drawGlyph(g, glyphBoxes[indices[idx] & 0xff], x, y));
        }

        return w;
    }

    /**
     * Return the width for the specified text.
     *
     * @param c The text to return the width.
     * @return The width of the text.
     */
    private int textWidth(char[] c) {
        if (c.length < 1) {
            return 0;
        }

        int sumWidth = 0;

        // Spacing goes only between characters: three glyphs of width 5 with spacing 1 give 17.
        sumWidth += charAdvance(c[0]);
        for (int idx = 1; idx < c.length; idx++) {
            sumWidth += charAdvance(c[idx]);
            sumWidth += spacing;
        }

        return sumWidth;
    }

    /**
     * Draws a glyph on graphics context.
     * As a side-effect, changes the clipping rectangle of the Graphics.
     *
     * @param g     The Graphics context in which to draw the char.
     * @param sprites Glyph box. Must contain at least six elements.
     * @param x     Intended X position of the char.
     * @param y     Intended Y position of the char.
     * @return the width of the glyph.
     */
    private int drawGlyph(Graphics g, short[] sprites, int x, int y) {
        // Offsets are subtracted, so positive values move the glyph left and up.
        x = x - sprites[4];
        y = y - sprites[5];

        // Whole glyphs are skipped, but the width is still returned so the following characters
        // keep their positions.
        if (clipEnabled) {
            if (x < clipX) {
                return sprites[2];
            }
            if (x + sprites[2] > clipX + clipW) {
                return sprites[2];
            }
            if (y < clipY) {
                return sprites[2];
            }
            if (y + sprites[3] > clipY + clipH) {
                return sprites[2];
            }
        }

        // The whole image is drawn shifted by the glyph's source position; the clip leaves only
        // the glyph's box visible.
        g.setClip(x, y, sprites[2], sprites[3]);
        g.drawImage(image, x - sprites[0], y - sprites[1], Graphics.TOP | Graphics.LEFT);

        return sprites[2];
    }

    /**
     * Write text at a specified position and visual output.
     * The text will be put in a single line regardless of its length.
     *
     * @param g   Graphics context on which to draw.
     * @param text  The text to write.
     * @param x   X position for the text.
     * @param y   Y position for the text.
     * @param anchor Anchor used to reference the point position from the corner.
     * @return The text width.
     */
    public final int drawString(Graphics g, String text, int x, int y, int anchor) {
        char[] data = text.toCharArray();

        // y is then the baseline.
        if ((anchor & Graphics.TOP) != 0) {
            y += ascent;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= leading;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += ascent / 2;
        }

        int w = 0;
        if ((anchor & Graphics.RIGHT) != 0) {
            w = textWidth(data);
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            w = textWidth(data);
            x -= (w / 2);
        }

        // w is still 0 for left anchors and for zero-width text. It then serves as the running pen
        // offset, so the returned width includes one trailing spacing.
        if (w == 0) {
            for (int idx = 0; idx < data.length; idx++) {
                w += drawChar(g, data[idx], x + w, y);
                w += spacing;
            }
        } else {
            for (int idx = 0; idx < data.length; idx++) {
                x += drawChar(g, data[idx], x, y);
                x += spacing;
            }
        }

        return w;
    }

    /**
     * Draws the specified text wrapped inside a banner.
     * The banner is defined by the coordinates and the width and height.
     * If the banner is not large enough to fit the entire text,
     * only the lines that fit are shown.
     *
     * @param g   Graphics context on which to draw.
     * @param text  The text to write.
     * @param x   X position for the text banner.
     * @param y   Y position for the text banner.
     * @param width  Width of the banner.
     * @param height Height of the banner.
     * @param anchor Anchor used to reference the point position of the banner.
     * @return An array of line positions.
     */
    public final short[][] drawWrapped(Graphics g, String text, int x, int y,
                                   int width, int height, int anchor) {
        short[][] lines = wrapLines(text, width);

        // ascent + leading must not be 0.
        int visibleLines = height / (ascent + leading);
        if (visibleLines < 1) {
            visibleLines = 1;
        }

        if (lines.length < visibleLines) {
            visibleLines = lines.length;
        }

        int h;
        if (visibleLines == 1) {
            // A single line takes only its ascent. Several lines each take ascent + leading; for
            // example 3 lines with ascent 10 and leading 2 take 36.
            h = visibleLines * ascent;
        } else {
            h = visibleLines * (ascent + leading);
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            // y becomes the baseline of the first line.
            y = y - h + ascent;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y = y + ascent + ((height - h) >> 1);
        } else {
            y = y + ascent;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x = x + width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x = x + (width / 2);
        }

        for (int idx = 0; idx < visibleLines; idx++) {
            // Empty lines draw nothing but still advance y.
            if (lines[idx][2] != 0) {
                char[] data = text.toCharArray();

                short[] lineInfo = lines[idx];
                int lineX = x;

                if ((anchor & Graphics.RIGHT) != 0) {
                    lineX = lineX - lineInfo[2];
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    lineX = lineX - (lineInfo[2] / 2);
                }

                // The end index is inclusive.
                for (int j = lineInfo[0]; j < lineInfo[1] + 1; j++) {
                    lineX += drawChar(g, data[j], lineX, y);
                    lineX += spacing;
                }
            }

            y += leading;
            y += ascent;
        }

        return lines;
    }

    /**
     * Returns the font ascent.
     *
     * @return The ascent.
     */
    public final int getAscent() {
        return ascent;
    }

    /**
     * Returns the extra spacing added between lines.
     *
     * @return The leading.
     */
    public final int getLeading() {
        return leading;
    }

} // BitmapText
