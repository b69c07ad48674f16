/*
 * Keeps up to capacity parsed SpriteSheet headers, all read from one bin file loaded at
 * construction, and remembers the last one returned as current. getEntry returns the cached sheet
 * for an id, parses a new one into a free slot, or replaces slots in turn once all are full. The
 * size getters read current and fall back to -1 or 0 when nothing is loaded yet.
 */
package app.map.tile;

import app.sprites.BinReader;

public class SpriteCache {
	private SpriteSheet[] slots;
	public SpriteSheet current;
	private int capacity = 0;
	private int cursor = 0;
	private BinReader bin;

	public SpriteCache(String path, int cap) {
		try {
			bin = new BinReader(path);
			// The one-argument BinReader reads and closes its file at construction, so only the
			// in-memory data is used afterwards.
			bin.closeStream();
		} catch (Exception ex) {
			new StringBuffer().append("error when new SimpleGroups's binData!").append(ex.getMessage()).toString();
		}
		capacity = cap;
		slots = new SpriteSheet[capacity];
		current = null;
	}

	public final int getBoxWidth() {
		if (current != null)
			return current.originX;
		else
			return -1;
	}

	public final int getEntryWidth() {
		if (current != null)
			return current.frameWidth;
		else
			return 0;
	}

	public final int getEntryHeight() {
		if (current != null)
			return current.frameHeight;
		else
			return 0;
	}

	public final SpriteSheet getEntry(int id) {
		if (current != null && current.type == id) {
			return current;
		}
		int slot;
		for (slot = 0; slot < capacity; slot++)
			if (slots[slot] != null && slots[slot].type == id) {
				current = slots[slot];
				return current;
			}
		for (slot = 0; slot < capacity; slot++)
			if (slots[slot] == null) {
				slots[slot] = new SpriteSheet(id);
				slots[slot].parseHeader(bin.getData(), bin.getOffset(id));
				current = slots[slot];
				return current;
			}
		// all slots in use: replace them in round-robin order
		current = null;
		current = new SpriteSheet(id);
		current.parseHeader(bin.getData(), bin.getOffset(id));
		// E.g. with capacity 3 and cursor 0, slot 0 is reset and replaced and cursor becomes 1.
		slots[cursor].reset();
		slots[cursor] = null;
		slots[cursor] = current;
		cursor++;
		cursor %= capacity;
		return current;
	}
}
