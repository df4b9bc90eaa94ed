package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The parts, frames and animations of an AnimatedSprite, parsed from the
 * bytes of an .act file. After the 4-byte magic "slh.", big-endian:
 * <pre>
 * u8 imageCount
 *   per image:     u8 rectCount, then per rect s16 x, y, w, h
 * u8 frameCount
 *   per frame:     u8 partCount, then per part
 *                  u8 image, u8 rect, u8 transform, s16 dx, s16 dy
 * u8 animationCount
 *   per animation: u8 length, then length times u8 frame index
 * </pre>
 */
public final class SpriteData {

    /** Number of rects of each image. */
    public int[] partCounts;
    /** rects[image][rect] = {x, y, w, h} in the image. */
    public int[][][] rects;
    /** frames[f][0] = part count, then 5 ints per part: image, rect, transform, dx, dy. */
    public int[][] frames;
    /** sequences[animation] = the frame indices it shows, in order. */
    public int[][] sequences;

    public SpriteData(byte[] data) {
        // after the 4-byte magic "slh." that AnimatedSprite hands on
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 4, data.length - 4));
        try {
            int imageCount = in.readUnsignedByte();
            partCounts = new int[imageCount];
            rects = new int[imageCount][][];
            for (int i = 0; i < imageCount; i++) {
                int rectCount = in.readUnsignedByte();
                partCounts[i] = rectCount;
                rects[i] = new int[rectCount][4];
                for (int r = 0; r < rectCount; r++) {
                    for (int k = 0; k < 4; k++) {
                        rects[i][r][k] = in.readShort();
                    }
                }
            }

            int frameCount = in.readUnsignedByte();
            frames = new int[frameCount][];
            for (int f = 0; f < frameCount; f++) {
                int parts = in.readUnsignedByte();
                int[] frame = new int[1 + parts * 5];
                frame[0] = parts;
                for (int p = 0; p < parts; p++) {
                    frame[p * 5 + 1] = in.readUnsignedByte();
                    frame[p * 5 + 2] = in.readUnsignedByte();
                    frame[p * 5 + 3] = in.readUnsignedByte();
                    frame[p * 5 + 4] = in.readShort();
                    frame[p * 5 + 5] = in.readShort();
                }
                frames[f] = frame;
            }

            int animationCount = in.readUnsignedByte();
            sequences = new int[animationCount][];
            for (int a = 0; a < animationCount; a++) {
                int length = in.readUnsignedByte();
                sequences[a] = new int[length];
                for (int i = 0; i < length; i++) {
                    sequences[a][i] = in.readUnsignedByte();
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
