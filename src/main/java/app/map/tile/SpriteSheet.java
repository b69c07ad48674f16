/*
 * Parses a sprite sheet header and its per-frame table from a byte array into public arrays, and
 * keeps a static registry of 23 sheet readers. parseHeader fills the fields starting at a given
 * offset, and reset clears them again. loadSheet creates the reader "rp" followed by the index
 * only for indices 3, 5, 11, 14, 17, 18 and 22, and leaves every other slot null. releaseSheets
 * closes and drops every loaded reader except those in slots 5, 8 and 22.
 */
package app.map.tile;

import app.sprites.BinReader;

import java.io.IOException;

public final class SpriteSheet {

	public int count;
	public int originX;
	public int originY;
	protected int frameWidth;
	protected int frameHeight;
	public int[] xs;
	public int[] ys;
	public int[] sizes;
	public int[] frameIds;
	private int[] kinds;
	
	protected int type = 0;
	/**
	 * Indexed by sheet number 0-22; a slot stays null until loadSheet creates a reader for it.
	 */
	public static BinReader[] sheets = new BinReader[23];

	
	protected SpriteSheet(int i) {
		this.type = i;
	}
	
	
	/****************************************************************
	 * FUNC: Clears the header values and the frame arrays
	 ****************************************************************/
	protected final void reset() {
		this.count = 0;
		this.originX = 0;
		this.originY = 0;
		this.xs      = null;
		this.ys      = null;
		this.sizes   = null;
		this.frameIds  = null;
	}
	
	
	/****************************************************************
	 * FUNC: Reads the header and the per-frame entries starting at
	 * 		 offset; errors are swallowed.
	 ****************************************************************/
	protected final void parseHeader(byte[] rpData, int offset) {
		try {
			int i = offset;
			// The header is 9 bytes (a count byte, then four big-endian shorts), followed by 8
			// bytes per frame. A count of 2 therefore uses 25 bytes from the starting offset.
			this.count = rpData[i] & 0xff;
			// i and offset advance together; offset always names the next unread byte.
			offset = ++i;
			
			this.originX = readShortValue(rpData, offset);
			offset = (i += 2);
			
			this.originY = readShortValue(rpData, offset);
			offset = (i += 2);
			
			this.frameWidth = readShort(rpData, offset);
			offset = (i += 2);
			
			this.frameHeight = readShort(rpData, offset);
			offset = (i += 2);

			this.xs = new int[this.count];
			this.ys = new int[this.count];
			this.sizes = new int[this.count];
			this.frameIds = new int[this.count];
			this.kinds = new int[this.count];

			// Each entry: short, unsigned byte, signed byte, short, short
			for (int iCurrent = 0; iCurrent < this.count; iCurrent++) {
				
				this.xs[iCurrent] = readShortValue(rpData, offset);
				offset = (i += 2);
				
				// Frame ids are read unsigned (0-255), while kinds keep their sign (-128 to 127).
				this.frameIds[iCurrent] = rpData[offset] & 0xff;
				offset = ++i;	
				
				this.kinds[iCurrent] = rpData[offset];
				offset = ++i;
				
				this.ys[iCurrent] = readShort(rpData, offset);
				offset = (i += 2);
				
				this.sizes[iCurrent] = readShort(rpData, offset);
				offset = (i += 2);
			}
		} catch (Exception e) {
			e.getMessage();
		}
	}
	
	
	/****************************************************************
	 * FUNC: Reads a big-endian signed 16 bit value
	 ****************************************************************/
	private static short readShort(byte[] data, int i) {
		// The high byte keeps its sign and the low byte is masked, so the bytes 0xFF, 0x38 give
		// -200.
		return (short)(data[i] << 8 | data[i + 1] & 0xff);
	}
	
	private static int readShortValue(byte[] data, int i) {
		int retValue;
		retValue = (int)readShort(data, i);
		return retValue;
	}


	/**
	 * Creates and opens the bundle "rp" + index for the indices that
	 * have one, if it is not loaded yet.
	 * @param index
	 * @throws IOException
	 */
	public static void loadSheet(int index) throws IOException {
		// A slot that is already filled is left as it is, so repeated calls do not create a second
		// reader.
		if(sheets[index] == null) {
			switch(index) {
			
			case 0 :
			case 1 :
			case 2 :
			case 4 :
			case 6 :
			case 7 :
			case 9 :
			case 10 :
			case 12 :
			case 13 :
			case 15 :
			case 16 :
			case 19 :
			case 20 :
			case 21 :
				break;
			case 3 :
				sheets[index] = new BinReader(new StringBuffer().append("rp").append(index).toString(), 13, 99);
				break;
			case 5 :
				sheets[index] = new BinReader(new StringBuffer().append("rp").append(index).toString(), 56, 99);
				break;
			case 8 :
			default :
				break;
			case 11 :
				sheets[index] = new BinReader(new StringBuffer().append("rp").append(index).toString(), 11, 99);
				break;
			case 14 :
				sheets[index] = new BinReader(new StringBuffer().append("rp").append(index).toString(), 8, 99);
				break;
			case 17 :
				sheets[index] = new BinReader(new StringBuffer().append("rp").append(index).toString(), 6, 99);
				break;
			case 18 :
				sheets[index] = new BinReader(new StringBuffer().append("rp").append(index).toString(), 13, 99);
				break;
			case 22 :
				sheets[index] = new BinReader(new StringBuffer().append("rp").append(index).toString(), 16, 99);
				break;
			}
			
			// The reader's stream is closed right after creation; indices that create nothing skip
			// this step.
			if (sheets[index] != null) {
				sheets[index].closeStream();
			}
		}
	}
	
	
	/****************************************************************
	 * FUNC: Closes and drops the loaded sheets, except 5, 8 and 22,
	 * 		 which stay loaded.
	 ****************************************************************/
	public static void releaseSheets() {
		// Slots 5, 8 and 22 keep their readers, so a later loadSheet call for them returns without
		// creating anything.
		for (int i2 = 0; i2 < sheets.length; i2++) {
			if (sheets[i2] != null) {
				switch (i2) {
				case 5 :
				case 8 :
				case 22 :
					break;
				default :
					sheets[i2].close();
					sheets[i2] = null;
					break;
				}
			}
		}
	}
	
}
