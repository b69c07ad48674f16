package app.data;

import app.graphics.ImageUtil;
import app.map.core.MathUtils;
import app.map.tile.SpriteSheet;
import game.screen.GameScreen;

/**
 * A scripted NPC (group 3), placed by GameMain.spawnUnit. It stands where it is put, turns left
 * or right and draws one rd frame; its speech indicator shows only while active is set. The tables
 * are indexed by the NPC type.
 */
public final class Unit extends Sprite {
    /** rp bundle that spawnUnit loads before the unit is created. */
    public static final int[] sheetIds = {
        18, 18, 18, 18, 18, 18, 18, 18, 18, 18,
        18, 18, 18, 18, 18, 18, 18, 18, 18, 18,
        18, 18, 18, 18, 18, 18, 18, 18, 18,};
    /** rd entry drawn for the unit; its box height also places the indicator. */
    public static final int[] entryIds = {
        129, 129, 129, 129, 129, 129, 129, 129, 129, 129,
        129, 129, 129, 129, 129, 129, 129, 129, 129, 129,
        129, 129, 129, 129, 129, 130, 131, 132, 133,};
    /** Shadow slot for drawShadow, -1 for none. */
    public static final byte[] shadowSlots = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1,};

    /** Ticks left to walk, set by onFrame. */
    private int steps;

    public Unit(GameScreen w, byte type, byte direction, int x, int y) {
        super(w);
        groupId = 3;
        kindIndex = type;
        setPosition(x, y);
        onEnd(direction);
        recordSpawnTick();
    }

    /**
     * Only 2 (left) and 3 (right) change the drawn facing.
     */
    public void onEnd(byte direction) {
        facing = direction;
        if (direction == 2 || direction == 3) {
            moveDir = direction;
        }
    }

    /** An NPC offers no hit box: the player's attacks pass it by. */
    public int[] getBodyRect(int[] rect) {
        rect[0] = rect[1] = -9999;
        rect[2] = rect[3] = 0;
        return rect;
    }

    /** Script command 73 (setNpcBehavior): the number of ticks the unit walks in state 1. */
    public void onFrame(int ticks) {
        steps = ticks;
    }

    /**
     * In state 1 (script command 72) the unit walks 2 px a tick along its facing until the ticks
     * set by onFrame run out, then stands (state 0).
     */
    public void onPause() {
        if (state == 1 && steps > 0) {
            centerX += facing == 2 ? -2 : facing == 3 ? 2 : 0;
            centerY += facing == 0 ? -2 : facing == 1 ? 2 : 0;
            if (--steps == 0)
                setState((byte) 0);
        }
    }

    public void drawIndicator() {
        if (active) {
            super.drawIndicator();
        }
    }

    /**
     * Drawn like Actor's frames: parts last to first, mirrored when facing 2.
     */
    public void onFinish() {
        sharedTable.getEntry(entryIds[kindIndex]);
        for (int part = sharedTable.current.count - 1; part >= 0; part--) {
            SpriteSheet.sheets[sharedTable.current.frameIds[part]].getImageDefault(sharedTable.current.xs[part] & 0xfff);
            ImageUtil.drawSprite(SpriteSheet.sheets[sharedTable.current.frameIds[part]].lastImage,
                    sharedTable.current.ys[part], sharedTable.current.sizes[part],
                    ViewOffsets.toLocalX(centerX - (moveDir == 2 ? sharedTable.getBoxWidth() - sharedTable.getEntryWidth() : sharedTable.getEntryWidth())),
                    ViewOffsets.toLocalY(centerY - sharedTable.getEntryHeight()),
                    sharedTable.current.originX, sharedTable.current.originY,
                    sharedTable.current.xs[part] >> 12 & 7, moveDir == 2 ? 2 : 0);
        }
        MathUtils.graphics.setClip(0, 0, MathUtils.WIDTH, MathUtils.HEIGHT);
    }
}
