/*
 * Parses a binary sprite description from a stream into a rect table, tile byte arrays and a set
 * of indexed entries. Each entry has byte pairs, a flag byte and up to four shorts. getByte reads
 * the first byte of one pair with bounds checks. image, frameWidth and frameHeight are not set
 * here.
 */
package demo;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	private int frameCount;
	byte[][] frames;
	byte[] frameCounts;
	short[] offsets;
	byte[] flags;
	public byte[][] tiles;
	short[] rects;
	public Image image;
	public int frameWidth;
	public int frameHeight;

	public final void load(DataInputStream dataInputStream) throws IOException {
		// The leading unsigned short is read and discarded.
		dataInputStream.readUnsignedShort();
		this.frameCount = dataInputStream.readUnsignedShort();
		int rectLen = dataInputStream.readUnsignedShort();
		// Each rect takes four slots, and each byte is masked to the range 0 to 255.
		this.rects = new short[rectLen << 2];
		for (int i = 0; i < rectLen; i++) {
			this.rects[i * 4] = (short) (dataInputStream.readByte() & 0xFF);
			this.rects[i * 4 + 1] = (short) (dataInputStream.readByte() & 0xFF);
			this.rects[i * 4 + 2] = (short) (dataInputStream.readByte() & 0xFF);
			this.rects[i * 4 + 3] = (short) (dataInputStream.readByte() & 0xFF);
		}
		int tileCount = dataInputStream.readUnsignedShort();
		this.tiles = new byte[tileCount][];
		for (int i = 0; i < tileCount; i++) {
			// One byte per tile is skipped. The length byte counts 4-byte groups, so a tile holds
			// tileLen*4 bytes.
			dataInputStream.readUnsignedByte();
			int tileLen = dataInputStream.readUnsignedByte();
			tiles[i] = GameScreen.readBytes(dataInputStream, tileLen << 2);
			// two trailing 4-byte blocks are read and discarded
			GameScreen.readBytes(dataInputStream, 4);
			GameScreen.readBytes(dataInputStream, 4);
		}

		int count = dataInputStream.readUnsignedShort();

		frameCounts = new byte[count];
		frames = new byte[count][];
		flags = new byte[count];
		// Four offset slots are reserved per entry, addressed as (i<<2)+j.
		offsets = new short[count << 2];
    for(int i = 0; i < count; i++){
      int totalSize = dataInputStream.readUnsignedByte();
      int size = dataInputStream.readUnsignedByte();
      frameCounts[i] = (byte) size;
      frames[i] = GameScreen.readBytes(dataInputStream, size << 1);
      flags[i] = (byte) dataInputStream.readUnsignedByte();
      // totalSize, less the size byte, the 2*size data bytes and the flag byte, is halved to give
      // the number of shorts. For example, totalSize 10 and size 2 give (10-1-4-1)/2 = 2.
      int offsetCount = (totalSize - 1 - (size << 1) - 1) / 2;
      for(int j = 0; j < offsetCount; j++){
        offsets[(i << 2) + j] = dataInputStream.readShort();
      }
    }
	}

	/**
	 * Returns -1 when the frame or pair index is out of range. Otherwise it returns the unsigned
	 * first byte of the pair, so index 3 reads frames[frame][6].
	 */
	public final int getByte(int frame, int index) {
		if (frame < 0 || frame >= frameCounts.length) {
			return -1;
		}
		if (index < 0 || index >= frameCounts[frame]) {
			return -1;
		}
		return frames[frame][(index << 1)] & 0xFF;
	}
}
