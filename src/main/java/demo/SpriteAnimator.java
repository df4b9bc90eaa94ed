package demo;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteAnimator {
    private int animIndex;
    private SpriteSheet spriteData;
    private int frameIndex;
    private int subFrame;
    private byte frameTicks;
    private int mirrorOffset;
    private boolean[] flipFlags = new boolean[4];
    private short[] boundsData;
    private int holdTicks = -1;

    public SpriteAnimator(String resourcePath, String imagePath) {
        try {
            spriteData = new SpriteSheet();
            DataInputStream stream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
            spriteData.load(stream);
            stream.close();
            spriteData.image = Image.createImage(imagePath);
            spriteData.frameWidth = spriteData.image.getWidth();
            spriteData.frameHeight = spriteData.image.getHeight();
            computeBounds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void computeBounds() {
        int boundsIndex = 0;
        int unused = 0;
        boundsData = new short[spriteData.frameCounts.length * 3];
        int lo = 0;
        int hi = 0;
        for (int animation = 0; animation < spriteData.frameCounts.length; animation++) {
            for (int i5 = 0; i5 < spriteData.frameCounts[animation]; i5++) {
                int frame = spriteData.getByte(animation, i5);
                SpriteSheet sheetCopy = spriteData;
                int tileIndex = frame;
                SpriteSheet sheet = sheetCopy;
                int[] bounds = new int[2];
                byte[] tiles = sheet.tiles[tileIndex];
                int index = 0;
                int min = 0;
                int max = 0;
                while (index < tiles.length) {
                    int rectIndex = (tiles[index] & 0xff) << 2;
                    short rw = sheet.rects[rectIndex + 2];
                    int offset = Math.abs(tiles[index + 2]);
                    if (index == 0) {
                        max = offset + rw;
                        min = offset;
                    } else {
                        if (min > offset) {
                            min = offset;
                        }
                        if (max < offset + rw) {
                            max = offset + rw;
                        }
                    }
                    index += 4;
                }
                bounds[0] = min;
                bounds[1] = max;
                int[] frameBounds = bounds;
                if (i5 == 0) {
                    lo = frameBounds[0];
                    hi = frameBounds[1];
                } else {
                    if (lo > frameBounds[0]) {
                        lo = frameBounds[0];
                    }
                    if (hi < frameBounds[1]) {
                        hi = frameBounds[1];
                    }
                }
            }
            boundsData[boundsIndex + 0] = (short) lo;
            boundsData[boundsIndex + 1] = (short) (hi - lo);
            boundsData[boundsIndex + 2] = (short) (boundsData[boundsIndex + 1] >> 1);
            boundsIndex += 3;
        }
    }

    public final void setAnimation(int animation) {
        if (animation == animIndex) {
            return;
        }
        holdTicks = 1;
        animIndex = animation;
        subFrame = 0;
        frameTicks = 0;
        frameIndex = spriteData.getByte(animIndex, subFrame);
        SpriteAnimator self = this;
        try {
            byte flags;
            if (((flags = self.spriteData.flags[self.animIndex]) & 1) != 0) {
                self.mirrorOffset = self.spriteData.offsets[self.animIndex << 2];
                if (self.flipFlags[0]) {
                    self.mirrorOffset = -self.mirrorOffset;
                }
            }
        } catch (Exception e1) {
            Exception e = e1;
            e.printStackTrace();
        }
    }

    public final boolean drawFrame(Graphics graphics, int x, int y) {
        if (subFrame == 0 && holdTicks != 0) {
            holdTicks--;
        }
        SpriteSheet sheet = spriteData;
        boolean flipX = flipFlags[0];
        int frame = frameIndex;
        int unusedA = 0;
        boolean flipXCopy = flipX;
        int yCopy = y;
        int xCopy = x;
        int unusedB = 0;
        Graphics graphics1 = graphics;
        boolean flipX2 = flipXCopy;
        SpriteSheet sheet2 = sheet;
        byte[] tiles = sheet2.tiles[frame];
        int tileStride = 4;
        int index = 0;
        while (index < tiles.length) {
            int rectBase = (tiles[index] & 0xff) << 2;
            int flags = tiles[index + 1] & 0xff;
            short rx = sheet2.rects[rectBase + 0];
            short ry = sheet2.rects[rectBase + 1];
            short rw = sheet2.rects[rectBase + 2];
            short rh = sheet2.rects[rectBase + 3];
            boolean flipH = flipX2 ^ (flags & 1) != 0;
            boolean flipV = false ^ (flags & 2) != 0;
            int px = xCopy;
            int py = yCopy;
            int dx = flipX2 ? px - tiles[index + 2] : px + tiles[index + 2];
            int dy = py + tiles[index + 3];
            int finalY = dy - (flipV ? rh : 0);
            int finalX = dx - (flipH ? rw : 0);
            int mode = (flipH || flipV) ? (flipH ? (flipV ? 3 : 2) : (flipV ? 1 : 3)) : 0;
            // Skip tiles that lie entirely outside the screen
            if (finalY > GameScreen.screenHeight || finalY + rh < 0 || finalX > GameScreen.screenWidth || finalX + rw < 0) {
                index += tileStride;
                continue;
            }
            int clipStartY = finalY;
            int clipStartX = finalX;
            int clipMode = mode;
            short clipH = rh;
            short clipW = rw;
            short clipY0 = ry;
            short clipX0 = rx;
            Graphics graphics2 = graphics1;
            SpriteSheet sheet3 = sheet2;
            int clipX = graphics2.getClipX();
            int clipY = graphics2.getClipY();
            int clipWidth = graphics2.getClipWidth();
            int clipHeight = graphics2.getClipHeight();
            graphics2.setClip(clipStartX, clipStartY, clipW, clipH);
            switch (clipMode) {
                case 0:
                    graphics2.drawImage(sheet3.image, clipStartX - clipX0, clipStartY - clipY0, 0);
                    break;
                default:
                    graphics2.drawRegion(sheet3.image, clipX0, clipY0, clipW, clipH, clipMode == 1 ? Sprite.TRANS_MIRROR_ROT180 : clipMode == 2 ? Sprite.TRANS_MIRROR : Sprite.TRANS_ROT180, clipStartX, clipStartY, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            graphics2.setClip(clipX, clipY, clipWidth, clipHeight);
            index += tileStride;
        }
        frameTicks++;
        if (frameTicks < spriteData.frames[animIndex][(subFrame << 1) + 1]) {
            return false;
        }
        boolean finished = false;
        subFrame++;
        if (subFrame > spriteData.frameCounts[animIndex] - 1) {
            subFrame = 0;
            finished = true;
        }
        frameIndex = spriteData.getByte(animIndex, subFrame);
        frameTicks = 0;
        return finished;
    }
}
