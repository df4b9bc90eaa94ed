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

    private int[] partCounts;
    private int[][][] rects;
    private int[][] frames;
    private int[][] sequences;

    private static int loadedCount;
    private static int capacity = 30;
    private static Image[] images = new Image[capacity];
    private static String[] loadedPaths = new String[30];
    private static byte modelCount;
    private static String[] modelPaths = new String[20];
    private static SpriteData[] models = new SpriteData[20];
    private static byte[] magicBytes = new byte[] { 115, 108, 104, 33 };
    private static byte[] magicBytesAlt = new byte[] { 115, 108, 104, 46 };
    private int drawX;
    private int drawY;
    private int frame;
    private boolean quiet = true;
    private int frameCounter;
    public int animationIndex;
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

        this.model = null;
    }

    private Image loadImage(String imagePath) {
        Image result;
        int index = -1;

        for(int i = 0; i < loadedCount; ++i) {
            if (imagePath.compareTo(loadedPaths[i]) == 0) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            loadedPaths[loadedCount] = imagePath;

            try {
                this.images[loadedCount] = Image.createImage(imagePath);
                if (this.images[loadedCount] == null) {
                    this.images[loadedCount] = Image.createImage(imagePath);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ++loadedCount;
            result = this.images[loadedCount - 1];
        } else {
            result = this.images[index];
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
                InputStream in = "o".getClass().getResourceAsStream(resourcePath);
                int len = 0;
                byte[] data = null;
                byte[] header = new byte[8];

                try {
                    in.read(header);
                    len = (header[4] & 255) << 24 | (header[5] & 255) << 16 | (header[6] & 255) << 8 | header[7] & 255;
                    data = new byte[len];
                    in.read(data);
                    in.close();
                } catch (Exception ignore) {
                }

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

                    for(int i = 2; i >= 0; --i) {
                        if (headerBytes[i] != magicBytes[i]) {
                            headerCheck = 1;
                        }
                    }

                    if (headerCheck == 0 && headerBytes[3] != magicBytes[3]) {
                        if (headerBytes[3] == magicBytesAlt[3]) {
                            headerCheck = 2;
                        } else {
                            headerCheck = 1;
                        }
                    }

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
        int state = 0;
        int copyOffset = 0;
        int copyLength = 0;
        int q = 0;
        byte[] buffer = new byte[4113];
        int nbytes = 0;
        int index = 4078;
        int length = 0;

        while(true) {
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
            if (((length >>>= 1) & 256) == 0) {
                if ((offset = srcStream.read()) == -1) {
                    break;
                }

                length = offset | 0xff00;
            }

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
                    copyOffset = offset | (offsetHi & 240) << 4;
                    copyLength = (offsetHi & 15) + 2;
                    q = 0;
                    state = 2;
                    continue;
                }
            }

            break;
        }

        if (nbytes == 0) {
            return -1;
        }

        return nbytes;
    }

    public final void setFrame(int animationIndex) {
        this.animationIndex = animationIndex;
        this.animationEnded = false;
    }

    public final boolean draw(Graphics g, int x, int y) {
        boolean boolVal = false;
        this.drawX = x + 0;
        this.drawY = y + 0;
        if (this.frameCounter < this.sequences[this.animationIndex].length - 1) {
            ++this.frameCounter;
        } else {
            this.frameCounter = 0;
            this.animationEnded = true;
            boolVal = true;
        }

        this.frame = this.sequences[this.animationIndex][this.frameCounter];

        // draw the current frame
        AnimatedSprite sprite = this;
        int goalFrame = this.frame;
        int yOffset = y;
        int xOffset = x;
        Graphics g2d = g;
        this.drawX = xOffset + 0;
        this.drawY = yOffset + 0;
        if (sprite.frames != null) {
            for(int i = 0; i < sprite.frames[goalFrame][0]; ++i) {
                int iId = sprite.frames[goalFrame][i * 5 + 1];
                int rId;
                if ((rId = sprite.frames[goalFrame][i * 5 + 2]) >= sprite.partCounts[iId]) {
                    break;
                }

                if (!sprite.quiet) {
                    System.out.println("drawframe iId = " + iId + " rId = " + rId + " tileRects[0].length = " + sprite.rects[0].length + " e");
                }

                if (sprite.drawX + sprite.frames[goalFrame][i * 5 + 4] + sprite.rects[iId][rId][2] >= 0 && sprite.drawX + sprite.frames[goalFrame][i * 5 + 4] < 240 && sprite.drawY + sprite.frames[goalFrame][i * 5 + 5] + sprite.rects[iId][rId][3] >= 0 && sprite.drawY + sprite.frames[goalFrame][i * 5 + 5] < 320 && iId == 0) {
                    Image img = sprite.image;
                    int srcX = sprite.rects[iId][rId][0];
                    int srcY = sprite.rects[iId][rId][1];
                    int width = sprite.rects[iId][rId][2];
                    int height = sprite.rects[iId][rId][3];
                    int t = sprite.frames[goalFrame][i * 5 + 3];
                    int dx = xOffset + sprite.frames[goalFrame][i * 5 + 4];
                    int dy = yOffset + sprite.frames[goalFrame][i * 5 + 5];
                    byte offset = 0;
                    int drawX1 = dy;
                    int drawX2 = dx;
                    int transform = t;
                    int height2 = height;
                    int width2 = width;
                    int srcY2 = srcY;
                    int srcX2 = srcX;
                    Image srcImage = img;
                    Graphics g3d = g2d;
                    DirectGraphics g3d2 = DirectUtils.getDirectGraphics(g2d);
                    if (transform < 4) {
                        g3d.setClip(drawX2, drawX1, width2, height2);
                        g3d.clipRect(drawX2, drawX1, width2, height2);
                    } else {
                        g3d.setClip(drawX2, drawX1, height2, width2);
                        g3d.clipRect(drawX2, drawX1, height2, width2);
                    }

                    switch (transform) {
                        case 0:
                        default:
                            g3d2.drawImage(srcImage, drawX2 - srcX2, drawX1 - srcY2, 20, 0);
                            break;
                        case 1:
                            g3d2.drawImage(srcImage, drawX2 - srcX2, drawX1 - (srcImage.getHeight() - height2 - srcY2), offset, 16384);
                            break;
                        case 2:
                            g3d2.drawImage(srcImage, drawX2 - (srcImage.getWidth() - width2 - srcX2), drawX1 - srcY2, offset, 8192);
                            break;
                        case 3:
                            g3d2.drawImage(srcImage, drawX2 - (srcImage.getWidth() - width2 - srcX2), drawX1 - (srcImage.getHeight() - height2 - srcY2), offset, 180);
                            break;
                        case 5:
                            g3d2.drawImage(srcImage, drawX2 - (srcImage.getHeight() - height2 - srcY2), drawX1 - srcX2, offset, 270);
                            break;
                        case 6:
                            g3d2.drawImage(srcImage, drawX2 - srcY2, drawX1 - (srcImage.getWidth() - width2 - srcX2), offset, 90);
                    }

                    g3d.setClip(0, 0, 240, 320);
                }
            }
        }

        this.quiet = true;
        return boolVal;
    }
}
