/*
 * Loads sprite sheets and frame-animation models from resources and draws one animation step per
 * call. The constructor gets an Image and a SpriteData through static caches keyed by path, so
 * sprites built from the same paths share one Image and one parsed model. Model resources pass
 * through readResource, which checks a four-byte tag and LZSS-decompresses the payload when the
 * tag matches. The model's part counts, rectangles, frames and sequences are copied into fields.
 * draw then steps frameCounter through the sequence chosen by setFrame and blits each frame part,
 * clipped to its source rectangle and flipped or rotated through DirectGraphics.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    private Image image;
    private SpriteData model;

    /**
     * Per image index, the number of valid rectangles; draw stops a frame at the first part whose
     * rectangle index reaches this count.
     */
    private int[] partCounts;
    /**
     * Indexed [image][rectangle] to {srcX, srcY, width, height} within the sprite sheet.
     */
    private int[][][] rects;
    /**
     * Per frame, element 0 is the part count, followed by five ints per part: image index,
     * rectangle index, transform code, x offset and y offset, read by draw at i*5+1 through i*5+5.
     */
    private int[][] frames;
    /**
     * Per animation, the frame indices that draw cycles through.
     */
    private int[][] sequences;

    /**
     * Static image cache shared by every sprite: loadedPaths[i] names images[i], and loadedCount
     * is the next free slot; both arrays hold 30 entries.
     */
    private static int loadedCount;
    private static int capacity = 30;
    private static Image[] images = new Image[capacity];
    private static String[] loadedPaths = new String[30];
    /**
     * Model cache on the same scheme, with 20 slots counted in a byte.
     */
    private static byte modelCount;
    private static String[] modelPaths = new String[20];
    private static SpriteData[] models = new SpriteData[20];
    /**
     * Four-byte tag marking a compressed resource; magicBytesAlt matches its first three bytes and
     * differs only in the fourth.
     */
    private static byte[] magicBytes = new byte[] { 115, 108, 104, 33 };
    private static byte[] magicBytesAlt = new byte[] { 115, 108, 104, 46 };
    private int drawX;
    private int drawY;
    private int frame;
    /**
     * draw prints debug output only while this is false, and resets it to true on every call.
     */
    private boolean quiet = true;
    /**
     * Position within the current sequence, advanced before each draw.
     */
    private int frameCounter;
    public int animationIndex;
    /**
     * Set when draw wraps the sequence back to its start; cleared by setFrame.
     */
    boolean animationEnded;

    public AnimatedSprite(String modelPath, String imagePath) {
        this.frameCounter = 0;
        this.animationIndex = 0;

        try {
            this.image = this.loadImage(imagePath);
            this.model = loadModel(modelPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.model != null) {
            this.partCounts = this.model.partCounts;
            this.rects = this.model.rects;
            this.frames = this.model.frames;
            this.sequences = this.model.sequences;
        }

        // The arrays now live in fields, so the model reference is dropped; the static cache still
        // holds the model.
        this.model = null;
    }

    private Image loadImage(String imagePath) {
        Image result;
        int index = -1;

        // Linear search by string equality; a repeated path returns the same Image without
        // reloading it.
        for(int i = 0; i < loadedCount; ++i) {
            if (imagePath.compareTo(loadedPaths[i]) == 0) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            // The path is recorded and the slot used even if createImage throws, so a failed load
            // is cached as null and later requests for that path get null.
            loadedPaths[loadedCount] = imagePath;

            try {
                images[loadedCount] = Image.createImage(imagePath);
                // A null result gets one more attempt with the same path.
                if (images[loadedCount] == null) {
                    images[loadedCount] = Image.createImage(imagePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ++loadedCount;
            result = images[loadedCount - 1];
        } else {
            result = images[index];
        }

        return result;
    }

    private static SpriteData loadModel(String modelPath) {
        for(int i = 0; i < modelCount; ++i) {
            if (modelPath.compareTo(modelPaths[i]) == 0) {
                return models[i];
            }
        }

        byte[] data;
        // Only successful reads are cached; a null read leaves no entry, so the next request tries
        // the resource again.
        if ((data = readResource(modelPath)) != null) {
            modelPaths[modelCount] = modelPath;
            models[modelCount] = new SpriteData(data);
            ++modelCount;
            return models[modelCount - 1];
        } else {
            return null;
        }
    }

    private static byte[] readResource(String resourcePath) {
        byte[] result;
        if (resourcePath != null) {
            if (resourcePath.trim().length() > 1) {
                // The lookup goes through the String class's getResourceAsStream.
                InputStream in = "o".getClass().getResourceAsStream(resourcePath);
                int len = 0;
                byte[] data = null;
                byte[] header = new byte[8];

                try {
                    in.read(header);
                    // Header bytes 4 to 7 hold the payload length, big-endian; for example 0, 0,
                    // 1, 0 gives 256.
                    len = (header[4] & 255) << 24 | (header[5] & 255) << 16 | (header[6] & 255) << 8 | header[7] & 255;
                    data = new byte[len];
                    in.read(data);
                    in.close();
                } catch (Exception ignore) {
                }

                // The buffer is the header's first four bytes followed by the payload, so the tag
                // check below reads those four bytes back.
                byte[] buffer = new byte[len + 4];
                System.arraycopy(header, 0, buffer, 0, 4);
                System.arraycopy(data, 0, buffer, 4, len);
                result = buffer;
                int headerCheck = 0;
                ByteArrayInputStream byteIn = new ByteArrayInputStream(result);
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

                try {
                    byte[] headerBytes = new byte[4];
                    byteIn.read(headerBytes, 0, headerBytes.length);

                    // A mismatch in any of the first three tag bytes marks the data as untagged
                    // (1).
                    for(int i = 2; i >= 0; --i) {
                        if (headerBytes[i] != magicBytes[i]) {
                            headerCheck = 1;
                        }
                    }

                    // When the first three bytes match, the fourth decides: the primary tag keeps
                    // 0, the alternate gives 2, and anything else gives 1.
                    if (headerCheck == 0 && headerBytes[3] != magicBytes[3]) {
                        if (headerBytes[3] == magicBytesAlt[3]) {
                            headerCheck = 2;
                        } else {
                            headerCheck = 1;
                        }
                    }

                    // Only state 0 decompresses, and the result then excludes the tag; in states 1
                    // and 2 the caller gets the buffer with its four tag bytes still in front.
                    if (headerCheck == 0) {
                        decompress(byteIn, byteOut, 0);
                        result = byteOut.toByteArray();
                    }

                    byteIn.close();
                    byteOut.close();
                } catch (Exception ignore) {
                }

                return result;
            }

            result = null;
        } else {
            result = null;
        }

        return result;
    }

    // LZSS decompression with a 4 KB ring buffer
    private static int decompress(ByteArrayInputStream srcStream, ByteArrayOutputStream dstStream, int reserved) {
        // State 2 means a back-reference copy is in progress; state 1 marks that the last step
        // wrote a literal.
        int state = 0;
        int copyOffset = 0;
        int copyLength = 0;
        int q = 0;
        // A 4096-byte ring plus 17 spare bytes, zero-filled, so back-references that point at
        // positions not yet written read zeros.
        byte[] buffer = new byte[4113];
        int nbytes = 0;
        // Writing starts 18 bytes before the ring's end; 18 is the longest copy, a nibble of 15
        // plus 2 copied inclusively.
        int index = 4078;
        int length = 0;

        while(true) {
            // Copies one byte per pass from ring position copyOffset+q, masked to 12 bits, and
            // writes it back into the ring as well. Because q runs from 0 to copyLength inclusive,
            // a length nibble n emits n+3 bytes.
            if (state == 2 && q <= copyLength) {
                byte c = buffer[copyOffset + q & 4095];
                buffer[index++] = c;
                dstStream.write(c);
                index &= 4095;
                ++q;
                ++nbytes;
                continue;
            }

            int offset;
            int offsetHi;
            // length doubles as the flag register. Each new flag byte is ORed with 0xff00, so bit
            // 8 stays set until eight flags have been shifted out, and then the next flag byte is
            // read.
            if (((length >>>= 1) & 256) == 0) {
                if ((offset = srcStream.read()) == -1) {
                    break;
                }

                length = offset | 0xff00;
            }

            // A flag bit of 1 means a literal byte, which goes both to the output and into the
            // ring.
            if ((length & 1) == 1) {
                if ((offset = srcStream.read()) != -1) {
                    buffer[index++] = (byte)offset;
                    index &= 4095;
                    dstStream.write((byte)offset);
                    ++nbytes;
                    state = 1;
                    continue;
                }
            } else {
                if ((offset = srcStream.read()) != -1 && (offsetHi = srcStream.read()) != -1) {
                    // The two bytes encode the reference. The offset is the first byte plus the
                    // second byte's high nibble as bits 8 to 11, and the copy length comes from
                    // the low nibble. For example, 0x34, 0x52 give offset 0x534 and copyLength 4,
                    // which is five bytes through the inclusive copy loop.
                    copyOffset = offset | (offsetHi & 240) << 4;
                    copyLength = (offsetHi & 15) + 2;
                    q = 0;
                    state = 2;
                    continue;
                }
            }

            // A missing literal, or only half of a reference at the end of input, stops decoding.
            break;
        }

        // Returns the number of bytes written, or -1 if none; readResource ignores this value.
        if (nbytes == 0) {
            return -1;
        }

        return nbytes;
    }

    /**
     * Switches the sequence without resetting frameCounter. If the old position lies past the new
     * sequence's end, the next draw wraps to 0 and reports the end.
     */
    public final void setFrame(int animationIndex) {
        this.animationIndex = animationIndex;
        this.animationEnded = false;
    }

    public final boolean draw(Graphics g, int x, int y) {
        boolean boolVal = false;
        this.drawX = x;
        this.drawY = y;
        // The counter advances before the frame is read, so after a wrap element 0 is drawn. With
        // a sequence of length 3, successive calls draw elements 1, 2, 0 (returning true), 1, 2,
        // 0. sequences must be loaded for this to work.
        if (this.frameCounter < this.sequences[this.animationIndex].length - 1) {
            ++this.frameCounter;
        } else {
            this.frameCounter = 0;
            this.animationEnded = true;
            boolVal = true;
        }

        this.frame = this.sequences[this.animationIndex][this.frameCounter];

        // draw the current frame
        if (this.frames != null) {
            for(int i = 0; i < this.frames[this.frame][0]; ++i) {
                int iId = this.frames[this.frame][i * 5 + 1];
                int rId;
                // A rectangle index beyond the image's part count ends the whole frame, not just
                // this part.
                if ((rId = this.frames[this.frame][i * 5 + 2]) >= this.partCounts[iId]) {
                    break;
                }

                if (!this.quiet) {
                    System.out.println("drawframe iId = " + iId + " rId = " + rId + " tileRects[0].length = " + this.rects[0].length + " e");
                }

                // Skips parts that lie wholly outside the 240x320 area, tested with the unrotated
                // width and height, and skips any part whose image index is not 0.
                if (this.drawX + this.frames[this.frame][i * 5 + 4] + this.rects[iId][rId][2] >= 0 && this.drawX + this.frames[this.frame][i * 5 + 4] < 240 && this.drawY + this.frames[this.frame][i * 5 + 5] + this.rects[iId][rId][3] >= 0 && this.drawY + this.frames[this.frame][i * 5 + 5] < 320 && iId == 0) {
                    int srcX = this.rects[iId][rId][0];
                    int srcY = this.rects[iId][rId][1];
                    int width = this.rects[iId][rId][2];
                    int height = this.rects[iId][rId][3];
                    int transform = this.frames[this.frame][i * 5 + 3];
                    int dx = x + this.frames[this.frame][i * 5 + 4];
                    int dy = y + this.frames[this.frame][i * 5 + 5];
                    DirectGraphics direct = DirectUtils.getDirectGraphics(g);
                    // Transform codes of 4 and above swap width and height for the clip, to suit
                    // the quarter-turn rotations. The whole sheet is then drawn offset so that
                    // only the source rectangle falls inside the clip.
                    if (transform < 4) {
                        g.setClip(dx, dy, width, height);
                        g.clipRect(dx, dy, width, height);
                    } else {
                        g.setClip(dx, dy, height, width);
                        g.clipRect(dx, dy, height, width);
                    }

                    switch (transform) {
                        case 0:
                        // Code 0 and every code without its own case, including 4 and 7, draw
                        // untransformed.
                        default:
                            direct.drawImage(this.image, dx - srcX, dy - srcY, Graphics.TOP | Graphics.LEFT, 0);
                            break;
                        case 1:
                            direct.drawImage(this.image, dx - srcX, dy - (this.image.getHeight() - height - srcY), 0, DirectGraphics.FLIP_VERTICAL);
                            break;
                        case 2:
                            // Flips and rotations offset the sheet by the rectangle's position in
                            // the transformed sheet. In a 100-wide sheet, a rectangle at srcX 10
                            // with width 20 sits at 70 after a horizontal flip, so the sheet goes
                            // to dx - 70.
                            direct.drawImage(this.image, dx - (this.image.getWidth() - width - srcX), dy - srcY, 0, DirectGraphics.FLIP_HORIZONTAL);
                            break;
                        case 3:
                            direct.drawImage(this.image, dx - (this.image.getWidth() - width - srcX), dy - (this.image.getHeight() - height - srcY), 0, DirectGraphics.ROTATE_180);
                            break;
                        case 5:
                            direct.drawImage(this.image, dx - (this.image.getHeight() - height - srcY), dy - srcX, 0, DirectGraphics.ROTATE_270);
                            break;
                        case 6:
                            direct.drawImage(this.image, dx - srcY, dy - (this.image.getWidth() - width - srcX), 0, DirectGraphics.ROTATE_90);
                    }

                    // Resets the clip to the full 240x320 area after each drawn part, replacing
                    // whatever clip the caller had set.
                    g.setClip(0, 0, 240, 320);
                }
            }
        }

        this.quiet = true;
        return boolVal;
    }
}
