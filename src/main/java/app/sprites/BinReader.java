/*
 * Reads a resource file made of a key byte, a frame count, an offset table and frame bytes, where
 * each stored value is shifted by the key. The one-argument constructor loads every frame and
 * closes the file. The three-argument one loads only frames below limit, keeps the stream, and can
 * set up an image cache with least-recently-used replacement. Images are made from a frame's byte
 * range, either by the platform decoder or by ImageDecoder with a table picked by mode, and scaled
 * when size is not 100.
 */
package app.sprites;

import app.graphics.ImageDecoder;
import app.graphics.ImageUtil;
import game.screen.GameMain;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BinReader {
	private String path;
	private int frameCount = 0;
	private int limit = 0;
	private byte[] data;
	private int[] offsets;
	public Image lastImage;
	private DataInputStream stream;
	private int key = 0;
	private short cacheSize = 0;
	private Image[] cachedImages;
	private short[] cachedIds;
	private short[] cacheAge;
	private byte[] cacheModes;
	private int[] cacheSizes;

	/**
	 * With limit 0 no frame bytes are loaded; the stream stays open until closeStream or openFrame
	 * replaces it.
	 */
	public BinReader(String path, int limit, int cacheSize) throws IOException {
		this.path = path;
		this.limit = limit;
		this.cacheSize = (short) cacheSize;
		stream = new DataInputStream(BinReader.class.getResourceAsStream(new StringBuffer().append("/").append(path).toString()));
		readHeader();
		new StringBuffer().append("Bin Files ").append(path).append(" OK").toString();
	}

	public BinReader(String path) throws IOException {
		this.path = path;
		limit = 0;
		cacheSize = 0;
		stream = new DataInputStream(BinReader.class.getResourceAsStream(new StringBuffer().append("/").append(path).toString()));
		readHeader();
		// The last offset marks the end of the data, so frame i spans offsets[i] to offsets[i +
		// 1].
		data = new byte[offsets[frameCount - 1]];
		stream.readFully(data);
		for (int i = 0; i < data.length; i++)
			data[i] -= key;
		stream.close();
		new StringBuffer().append("Bin Files ").append(path).append(" OK").toString();
	}

	public final int getOffset(int i) {
		if (i >= 0 && i < frameCount) {
			return offsets[i];
		} else
			return -1;
	}

	public final byte[] getData() {
		return data;
	}

	public final void close() {
		clearCache();
		data = null;
		offsets = null;
	}

	private void readHeader() throws IOException {
		// the count, offsets and data bytes are all shifted by the leading key byte
		key = stream.readUnsignedByte();
		frameCount = stream.readUnsignedShort() - key;
		offsets = new int[frameCount];
		for (int i = 0; i < frameCount; i++)
			offsets[i] = stream.readInt() - key * i;

		if (limit <= 0)
			return;
		data = new byte[offsets[limit]];
		stream.readFully(data);
		for (int i = 0; i < data.length; i++)
			data[i] -= key;

		if (cacheSize > 0) {
			cachedImages = new Image[cacheSize];
			cachedIds = new short[cacheSize];
			cacheAge = new short[cacheSize];
			cacheModes = new byte[cacheSize];
			cacheSizes = new int[cacheSize];
			clearCache();
		}
	}

	public final DataInputStream openFrame(int i) throws IOException {
		closeStream();
		stream = new DataInputStream(BinReader.class.getResourceAsStream(new StringBuffer().append("/").append(path).toString()));
		// Skips the 3 header bytes and 4 bytes per offset to reach frame i's data in the file.
		stream.skip((frameCount << 2) + 3 + offsets[i]);
		return stream;
	}

	public final void closeStream() {
		try {
			// A failed close is ignored so that stream is always cleared.
			stream.close();
		} catch (Exception ex) {
		}
		stream = null;
	}

	public final void clearCache() {
		lastImage = null;
		for (short slot = 0; slot < cacheSize; slot++) {
			cachedIds[slot] = (short) -1;
			// Ages start as a permutation 0 to cacheSize - 1, so slot 0 is the first one replaced.
			cacheAge[slot] = slot;
			cacheModes[slot] = (byte) -1;
			cacheSizes[slot] = -1;
			cachedImages[slot] = null;
		}
	}

	public final Image getImage(int i, byte mode) {
		return getCachedImage(i, mode, 100);
	}

	public final Image getImage(int i, byte mode, int size) {
		return getCachedImage(i, mode, size);
	}

	public final Image getImageDefault(int i) {
		return getCachedImage(i, (byte) -1, 100);
	}

	private Image getCachedImage(int i, byte mode, int size) {
		lastImage = null;
		if (cacheSize > 0) {
			// reuse a matching entry, otherwise replace the least recently used one (age 0)
			short hit = -1;
			for (short slot = 0; slot < cacheSize; slot++) {
				if (cachedIds[slot] == i && cacheModes[slot] == mode && cacheSizes[slot] == size) {
					hit = slot;
					break;
				}
			}
			if (hit < 0) {
				short oldest = 0;
				for (short slot = 0; slot < cacheSize; slot++) {
					if (cacheAge[slot] == 0) {
						oldest = slot;
						break;
					}
				}
				cachedImages[oldest] = createRawImage(i, mode, size);
				cachedIds[oldest] = (short) i;
				cacheModes[oldest] = mode;
				cacheSizes[oldest] = size;
				hit = oldest;
			}
			// The used slot moves to the newest age and every newer slot drops by one; e.g. ages
			// 0, 1, 2 with slot 0 used become 2, 0, 1.
			short age = cacheAge[hit];
			cacheAge[hit] = cacheSize;
			for (short slot = 0; slot < cacheSize; slot++) {
				if (cacheAge[slot] > age)
					cacheAge[slot]--;
			}
			lastImage = cachedImages[hit];
		} else {
			lastImage = createRawImage(i, mode, size);
		}
		return lastImage;
	}

	public final boolean isEmptyFrame(int i) {
		// Needs i + 1 to be a valid offset index.
		if (offsets[i + 1] - offsets[i] <= 0)
			return true;
		else
			return false;
	}

	private Image createRawImage(int i, byte mode, int size) {
		Image image = null;
		try {
			int start = offsets[i];
			int length = offsets[i + 1] - offsets[i];
			if (length == 0)
				return null;
			if (mode < 0)
				image = Image.createImage(data, start, length);
			else {
				byte[] chunk = new byte[length];
				System.arraycopy(data, start, chunk, 0, length);
				// Mode 127 decodes with no table parameters. Other non-negative modes index
				// GameMain.tileDecoders, whose kind selects the decode overload.
				if (mode == 127) {
					image = ImageDecoder.decode(chunk);
				} else {
					switch (GameMain.tileDecoders[mode].kind) {
					case 0: {
						image = ImageDecoder.decode(chunk, 0, GameMain.tileDecoders[mode].rgb);
						break;
					}
					case 1: {
						image = ImageDecoder.decode(chunk, GameMain.tileDecoders[mode].from, GameMain.tileDecoders[mode].to);
						break;
					}
					case 2: {
						image = ImageDecoder.decode(chunk, 0, GameMain.tileDecoders[mode].rgb);
					}
					}
				}
			}
			// 100 means unscaled; any other size goes to ImageUtil.scale.
			if (size != 100) {
				image = ImageUtil.scale(image, size);
			}
		} catch (Exception ex) {
			new StringBuffer().append("ERR ").append(path).toString();
			new StringBuffer().append("createRawTemp @ ").append(i).toString();
			// After a failed custom decode the frame is decoded again with the platform decoder at
			// size 100, which also changes lastImage and, when caching, a cache slot.
			return mode < 0 ? null : getImageDefault(i);
		}
		return image;
	}

	/**
	 * The height of frame i's PNG: the big-endian int at bytes 20–23, e.g. 00 00 01 2C gives 300.
	 * Frames at or past limit have no loaded bytes, so they return 0.
	 */
	public final int getImageHeight(int i) {
		if (i >= limit)
			return 0;
		int base = offsets[i];
		return (data[base + 23] & 0xff | (data[base + 22] & 0xff) << 8 | (data[base + 21] & 0xff) << 16 | (data[base + 20] & 0xff) << 24);
	}

	/**
	 * The width of frame i's PNG: as getImageHeight, but from bytes 16–19.
	 */
	public final int getImageWidth(int i) {
		if (i >= limit)
			return 0;
		int base = offsets[i];
		return (data[base + 19] & 0xff | (data[base + 18] & 0xff) << 8 | (data[base + 17] & 0xff) << 16 | (data[base + 16] & 0xff) << 24);
	}
}
