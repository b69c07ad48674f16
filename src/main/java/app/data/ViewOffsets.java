/*
 * converts world coordinates to view-local ones by subtracting the GameScreen scroll offsets, read
 * at each call, and exposes a few constant arrays.
 */
package app.data;

import game.screen.GameScreen;

public final class ViewOffsets {
    
    public static final byte[] EMPTY = new byte[0];
    
    public static final byte[] PAIR = { 0, 1 };
    
    public static final int[] LOW = { 3264766, 4185598, 6678526, 8122110, 10482687 };
    
    public static final int[] HIGH = { 8302618, 10076473, 12243803, 13951608, 15527825 };
    
    /**
     * e.g. worldX 500 with scrollX 320 gives 180; points left of the view give negative results.
     */
    public static int toLocalX(final int worldX) {
        return worldX - GameScreen.scrollX;
    }
    
    public static int toLocalY(final int worldY) {
        return worldY - GameScreen.scrollY;
    }
}
