/*
 * Plays frame-based animations built from tiles cut out of one image, with per-tile and
 * whole-sprite flipping. The constructor loads the sheet data and image, then precomputes
 * horizontal bounds per animation. setAnimation selects an animation and resets its timing; each
 * drawFrame call draws the current frame's tiles and advances one tick, reporting when the
 * animation wraps. Each tile takes four bytes: rect index, flag bits, x offset, y offset; each
 * rect is four shorts: x, y, width, height.
 */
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
            // frameWidth and frameHeight take the whole image's size, not a single cell's.
            spriteData.frameWidth = spriteData.image.getWidth();
            spriteData.frameHeight = spriteData.image.getHeight();
            computeBounds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void computeBounds() {
        int boundsIndex = 0;
        // Three shorts per animation, holding left edge, width and half width, taken over the
        // absolute x offsets of every tile in every frame; a tile at offset -6 with width 10
        // counts as spanning 6 to 16.
        boundsData = new short[spriteData.frameCounts.length * 3];
        int lo = 0;
        int hi = 0;
        for (int animation = 0; animation < spriteData.frameCounts.length; animation++) {
            for (int step = 0; step < spriteData.frameCounts[animation]; step++) {
                int frame = spriteData.getByte(animation, step);
                byte[] tiles = spriteData.tiles[frame];
                int index = 0;
                int min = 0;
                int max = 0;
                while (index < tiles.length) {
                    int rectIndex = (tiles[index] & 0xff) << 2;
                    short rw = spriteData.rects[rectIndex + 2];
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
                if (step == 0) {
                    lo = min;
                    hi = max;
                } else {
                    if (lo > min) {
                        lo = min;
                    }
                    if (hi < max) {
                        hi = max;
                    }
                }
            }
            // An animation with no frames skips the loop and keeps the previous animation's lo and
            // hi.
            boundsData[boundsIndex + 0] = (short) lo;
            boundsData[boundsIndex + 1] = (short) (hi - lo);
            boundsData[boundsIndex + 2] = (short) (boundsData[boundsIndex + 1] >> 1);
            boundsIndex += 3;
        }
    }

    public final void setAnimation(int animation) {
        // Selecting the current animation again does not restart it.
        if (animation == animIndex) {
            return;
        }
        holdTicks = 1;
        animIndex = animation;
        subFrame = 0;
        frameTicks = 0;
        frameIndex = spriteData.getByte(animIndex, subFrame);
        try {
            // Flag bit 0 enables the mirror offset, read as the first of four offsets per
            // animation and negated when the sprite is flipped; without the bit, the old
            // mirrorOffset stays. Index errors are printed.
            if ((spriteData.flags[animIndex] & 1) != 0) {
                mirrorOffset = spriteData.offsets[animIndex << 2];
                if (flipFlags[0]) {
                    mirrorOffset = -mirrorOffset;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean drawFrame(Graphics graphics, int x, int y) {
        if (subFrame == 0 && holdTicks != 0) {
            holdTicks--;
        }
        boolean flipX = flipFlags[0];
        byte[] tiles = spriteData.tiles[frameIndex];
        int tileStride = 4;
        int index = 0;
        while (index < tiles.length) {
            int rectBase = (tiles[index] & 0xff) << 2;
            int flags = tiles[index + 1] & 0xff;
            short rx = spriteData.rects[rectBase + 0];
            short ry = spriteData.rects[rectBase + 1];
            short rw = spriteData.rects[rectBase + 2];
            short rh = spriteData.rects[rectBase + 3];
            // The sprite's horizontal flip toggles each tile's own bit 0, while bit 1 is a
            // vertical flip that the sprite never changes.
            boolean flipH = flipX ^ (flags & 1) != 0;
            boolean flipV = (flags & 2) != 0;
            int dx = flipX ? x - tiles[index + 2] : x + tiles[index + 2];
            int dy = y + tiles[index + 3];
            int finalY = dy - (flipV ? rh : 0);
            // A flipped tile extends leftward from its anchor: with x 100, offset 10, width 16 and
            // sprite flip on, dx is 90 and the tile covers 74 to 90, mirroring 110 to 126.
            int finalX = dx - (flipH ? rw : 0);
            // Mode 0 draws unflipped, 2 mirrors horizontally, 1 flips vertically through
            // TRANS_MIRROR_ROT180, and 3 flips both ways through TRANS_ROT180.
            int mode = (flipH || flipV) ? (flipH ? (flipV ? 3 : 2) : (flipV ? 1 : 3)) : 0;
            // Skip tiles that lie entirely outside the screen
            if (finalY > GameScreen.screenHeight || finalY + rh < 0 || finalX > GameScreen.screenWidth || finalX + rw < 0) {
                index += tileStride;
                continue;
            }
            // The caller's clip is saved and restored around each tile, since drawing narrows it
            // to the tile rect.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            graphics.setClip(finalX, finalY, rw, rh);
            switch (mode) {
                case 0:
                    // Unflipped tiles draw the whole image shifted so the rect lands on the
                    // target, and the clip hides the rest.
                    graphics.drawImage(spriteData.image, finalX - rx, finalY - ry, 0);
                    break;
                default:
                    graphics.drawRegion(spriteData.image, rx, ry, rw, rh, mode == 1 ? Sprite.TRANS_MIRROR_ROT180 : mode == 2 ? Sprite.TRANS_MIRROR : Sprite.TRANS_ROT180, finalX, finalY, Graphics.TOP | Graphics.LEFT);
                    break;
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            index += tileStride;
        }
        frameTicks++;
        // The second byte of each step pair is its duration in ticks; with duration 2, the first
        // call returns false and the second moves to the next step.
        if (frameTicks < spriteData.frames[animIndex][(subFrame << 1) + 1]) {
            return false;
        }
        boolean finished = false;
        subFrame++;
        // Passing the last step wraps to step 0, so true is returned once per loop.
        if (subFrame > spriteData.frameCounts[animIndex] - 1) {
            subFrame = 0;
            finished = true;
        }
        frameIndex = spriteData.getByte(animIndex, subFrame);
        frameTicks = 0;
        return finished;
    }
}
