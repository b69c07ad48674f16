/*
 * Holds the position, movement, combat and drawing logic shared by every actor on a GameScreen.
 * Movement runs in stages: clampToWorld turns the state's offsets into xMove and yMove and keeps
 * the box inside the map. resolveMove then trims that move against solid tile rectangles, and
 * snapTiles trims it against the 12-pixel mapData grid, which reads the edge flags clampToWorld
 * just set. Combat flows from rollCritical and takeHit through damage into hurtEvent and the
 * hit-effect step, which showHurtEvent, drawHitEffects and advanceHitEffect show over later
 * frames. Static fields such as sharedTable, frameNo, drawX and drawY are shared by all instances,
 * so one sprite's drawing can overwrite another's values.
 */
package app.data;

import app.map.tile.SpriteCache;
import app.map.tile.SpriteSheet;
import app.map.core.MathUtils;
import app.graphics.ImageUtil;
import game.screen.GameScreen;
import game.screen.GameMain;

/**
 * Many public hooks here have empty bodies and do nothing unless a subclass overrides them; the
 * final methods hold the shared movement, combat and drawing rules.
 */
public class Sprite {

    /**
     * Created by the first constructor call and then reused by every sprite. getEntry changes its
     * current selection, so any read of sharedTable.current must come right after the getEntry it
     * depends on.
     */
    static public SpriteCache sharedTable; //公共动画资源类
    public byte effectId;
    public byte weaponEffect;
    /**
     * Static frame index read by chooseEffect and overwritten by drawHitEffects as it walks frame
     * parts.
     */
    static int frameNo;
    /**
     * damage lowers this only for positive values; a dodge passes -1 and leaves it unchanged.
     */
    public int health = 30; //生命值
    public byte facing;
    protected static final byte[] costTable = {
        0, 2, 2, 2,
        0, 3, 3, 3,
        0, 5, 5, 5,
        5, 5, 5, 5,
        5, 5, 5, 5,
        5, 5, 2, 0,};
    /**
     * Scales attack as 25 + (level-1)*7, defense as 12 + (level-1)*5 and the crit chance in
     * rollCritical.
     */
    public byte level = (byte) 1;  //等级
    public byte monsterType;
    private boolean critical;
    public byte groupId;
    /**
     * Position is the bottom centre of the box, which spans centerX - width/2 to centerX + width/2
     * across and centerY - height to centerY down, as every overlap test in this class builds it.
     */
    public int centerX; //座标
    public int centerY;
    public byte moveDir;      //方向
    /**
     * Chooses which offsets clampToWorld copies and which direction resolveMove and snapTiles
     * sweep. State 5 hides the shadow, and states 3 and 5 count as down in setState's group scan.
     */
    public byte state;//状态
    /**
     * Per-state movement inputs copied by clampToWorld: the idle pair for states 0 and 1,
     * slideOffsetX for state 2.
     */
    byte idleOffsetX;
    byte idleOffsetY;
    byte slideOffsetX;
    byte altOffset;
    /**
     * Written by updateKnockback and copied into xMove by clampToWorld in states 3, 4 and 9.
     */
    private byte knockbackX;
    private byte jumpForce;
    /**
     * Signed move in pixels for the current step, negative meaning left or up. clampToWorld writes
     * them, then the tile passes trim them to the first blocked pixel.
     */
    public int xMove, yMove;//真正产生的移动值
    /**
     * When moveDir is 2, drawIndicator shifts left by half this value.
     */
    public int shieldHeight;
    /**
     * clampToWorld keeps centerY at least baseY plus the margin. Text and hit effects are also
     * drawn relative to it.
     */
    public int baseY;
    public int width, height;
    public int[] tileBox = new int[4];
    /**
     * Set true by collideWorld and gridDown when they trim a move. clampToWorld does not reset it,
     * so it keeps its value until one of these methods writes it.
     */
    public boolean blocked;//标记是否有碰撞
    /**
     * Set by clampToWorld when the move reaches the map's left, right or bottom edge. gridDown
     * skips that direction's grid check when the matching flag is set, because the edge clamp has
     * already placed the box.
     */
    private boolean blockedLeft, blockedRight, blockedDown;
    public GameScreen world;
    /**
     * Margin of 12 or 0 pixels kept from the last clampToWorld call.
     */
    private int chua;
    /**
     * Scratch buffer that readTileInfo fills and collideWorld reads as x, y, width and height of
     * one tile. It is reused on every check and nulled by releaseBuffers.
     */
    private int[] cellRect = new int[4];
    /**
     * Frames since the last damage call. showHurtEvent draws only while it is 4 or less and uses
     * it to offset the text.
     */
    private int flashCounter;
    /**
     * Last value given to damage: negative draws the fixed text, zero draws nothing, positive is
     * the amount shown after a minus sign.
     */
    private int hurtEvent;
    int extraCounter;
    public byte waitTimer;
    public byte idleTimer;
    public byte stepCount;
    public byte burstCount;
    public byte recoilTimer;
    public byte jumpPhase;
    public byte comboCount;
    public byte ammoCount;
    public byte cooldown;
    public byte chargeTime;
    public byte swingPhase;
    public byte frameTimer;
    public byte deathTimer;
    int wanderTimer;
    public int coinValue;
    /**
     * Hit-effect step from 0 to 2, advanced by advanceHitEffect and reset by takeHit.
     */
    private int step;
    private int aldefense;
    /**
     * Indexed by shadow slot 0 to 2, together with shadowHeights; slot -1 means no shadow.
     */
    private static int[] shadowWidths = {26, 36, 65};
    private static int[] shadowHeights = {12, 12, 20};
    /**
     * Static counter shared by all sprites, so spawnTick values rise across instances in the order
     * recordSpawnTick is called.
     */
    private static int tickCount;
    public int spawnTick;
    /**
     * Hit-effect flags set by takeHit. Either one keeps drawHitEffects and advanceHitEffect
     * working until the step passes 2.
     */
    private boolean tipshit;
    private boolean plainHit;
    public byte kindIndex;
    public byte critState = -1;
    public int critTimer;
    public boolean comboQueued = false;
    public byte queuedDir = -1;
    /**
     * Static scratch flag for setState's all-down scan.
     */
    private static boolean all;
    /**
     * Static scratch draw position written and read only inside drawIndicator.
     */
    private static int drawX, drawY;
    /**
     * Static counter read by drawIndicator; animFrame / 2 % 4 gives 0 to 3 dots, each value held
     * for two frames.
     */
    public static int animFrame;
    public boolean active;

    /**
     * Only the first call creates the shared cache; later sprites reuse it, so the arguments of
     * that first call stay in effect.
     */
    public Sprite(GameScreen gw1) {
        world = gw1;
        if (sharedTable == null) {
            sharedTable = new SpriteCache("rd", 50);
        }
    }

    public void onTick() {
    }

    /**
     * After this call, collideWorld and anything else reading cellRect or tileBox would throw
     * NullPointerException, so it should come only once the sprite is no longer moved.
     */
    public void releaseBuffers() {
        //释放内存
        tileBox = null;
        cellRect = null;
    }

    /**
     * Integer division truncates toward zero, so pixels -11 to 11 all map to tile 0. toTileY works
     * the same way.
     */
    public static int toTileX(int px) {
        return px / 12;
    }

    public static int toTileY(int py) {
        return py / 12;
    }

    /**
     * Uses a 24-pixel step, so row 2, col 3 gives centerX 72 and centerY 71, the last pixel row of
     * that tile, putting the box's bottom on the tile's bottom.
     */
    public final void placeOnTile(int row, int col) {
        centerX = col * 24;
        centerY = row * 24 + 23;
    }

    public void setPosition(int x2, int y2) {
        centerX = (x2);
        centerY = (y2);
    }

    /**
     * Computes the move for the current step from state and limits it so the box stays inside the
     * map, with margin chua on every side. States other than 0 to 4 and 9 keep the previous xMove
     * and yMove. Example with width 20, centerX 15, xMove -10 and no margin: 15 - 10 - 10 = -5 <=
     * 0, so xMove becomes 0 - 15 + 10 = -5 and the left edge lands exactly on 0. The test uses <=,
     * so blockedLeft is also set when the edge only touches 0.
     */
    public final void clampToWorld(boolean _chua) {
        switch (state) {
            case 0:
            case 1:
                xMove = idleOffsetX;
                yMove = idleOffsetY;
                break;
            case 2:
                xMove = slideOffsetX;
                yMove = 0;
                break;
            case 3:
            case 4:
            case 9:
                xMove = knockbackX;
                yMove = 0;
                break;
            default:
                break;
        }
        // Reset first so the flags describe only this call, for the gridDown that follows.
        blockedLeft = blockedRight = blockedDown = false;
        // With _chua true every bound tightens by 12: edges stay 12 inside left and right, centerY
        // stays between baseY + 12 and mapHeight - 13.
        chua = _chua ? 12 : 0;

        if ((centerX - width / 2 + xMove - chua) <= 0) {
            xMove = 0 - centerX + width / 2 + chua;
            blockedLeft = true;
        }

        // Example: mapWidth 240, centerX 225, width 20, xMove 10: 225 + 10 + 10 = 245 >= 240, so
        // xMove = 240 - 10 - 225 = 5 and the right edge lands on 240.
        if ((centerX + width / 2 + xMove + chua) >= world.mapView.mapWidth) {
            xMove = world.mapView.mapWidth - width / 2 - centerX - chua;
            blockedRight = true;
        }

        // This top limit sets no blocked flag, so gridDown's upward pass never skips because of
        // it.
        if ((centerY + yMove - chua) < baseY) {
            this.yMove = baseY - centerY + chua;
        }

        // Keeps the new centerY at mapHeight - 1 - chua at most; e.g. mapHeight 200, no margin,
        // centerY 195, yMove 8 gives yMove 4 and centerY 199.
        if ((centerY + yMove + chua) >= world.mapView.mapHeight - 1) {
            yMove = world.mapView.mapHeight - centerY - 1 - chua;
            blockedDown = true;
        }
    }

    /**
     * This sweeps the box one pixel at a time along facing (0 up, 1 down, 2 left, 3 right)
     * against a box given by its bottom centre (offx, offy) and size. On a hit from the approach
     * side it trims the move back one pixel, clears blocked and returns true. Otherwise the move
     * is left unchanged. A move of the opposite sign skips the loop.
     */
    public final boolean checkCollision(int offx, int offy, int offw, int offh) {
        switch (facing) {
            case 0: {
                // yMove is negative or zero here; offsetY walks 0, -1, ... down to yMove and tests
                // the shifted box at each pixel.
                for (int offsetY = 0; offsetY >= yMove; offsetY--) {//y<0
                    if (!GameScreen.rectsOverlap(centerX - width / 2, centerY - height + offsetY,
                            width, height,
                            offx - offw / 2, offy - offh, offw, offh)) {
                    } else {
                        // The touch counts only while the moved top is still at or below the other
                        // box's bottom edge offy; any other overlap is ignored and the sweep goes
                        // on. Example: yMove -5 with the first counted touch at -3 gives yMove -2.
                        if (centerY - height + offsetY >= offy) {
                            blocked = false;
                            yMove = offsetY + 1;
                            return true;
                        }
                    }
                }
                break;
            }
            case 1: {
                for (int offsetY = 0; offsetY <= yMove; offsetY++) { //y >0
                    if (!GameScreen.rectsOverlap(centerX - width / 2,
                            centerY - height + offsetY,
                            width, height,
                            offx - offw / 2, offy - offh, offw, offh)) {
                    } else {
                        // Counts only while the moved bottom is at or above the other box's top
                        // offy - offh. Example: yMove 6 with the first counted touch at 4 gives
                        // yMove 3.
                        if (centerY + offsetY <= offy - offh) {
                            blocked = false;
                            yMove = offsetY - 1;
                            return true;
                        }
                    }
                }
                break;
            }
            case 2: {
                for (int offsetX = 0; offsetX >= xMove; offsetX--) {
                    if (!GameScreen.rectsOverlap(centerX - width / 2 + offsetX,
                            centerY - height, width, height,
                            offx - offw / 2, offy - offh, offw, offh)) {
                    } else {
                        // Counts only while the moved left edge is at or right of the other box's
                        // right edge; the move is backed off one pixel toward zero.
                        if (centerX - width / 2 + offsetX >= offx + offw / 2) {
                            blocked = false;
                            xMove = offsetX + 1;
                            return true;
                        }
                    }
                }
                break;
            }
            case 3: {
                for (int offsetX = 0; offsetX <= xMove; offsetX++) {
                    if (!GameScreen.rectsOverlap(centerX - width / 2 + offsetX,
                            centerY - height, width, height,
                            offx - offw / 2, offy - offh, offw, offh)) {
                    } else {
                        // Counts only while the moved right edge is at or left of the other box's
                        // left edge.
                        if (centerX + width / 2 + offsetX <= offx - offw / 2) {
                            blocked = false;
                            xMove = offsetX - 1;
                            return true;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        // A facing outside 0 to 3 also ends here with the move unchanged.
        return false;
    }

    /**
     * Tile 1 is always solid. Tiles 91 to 94 are solid only while the matching GameMain.routeEdges
     * entry is set. Every other value can be passed.
     */
    public final boolean checkTile(int iIndex) {
        // iIndex is a position in world.mapView.indices, the same list collideWorld walks entry by
        // entry.
        switch (world.mapView.indices[iIndex]) {
            case 1:
                return true;
            case 91:
                if (GameMain.routeEdges[0]) {
                    return true;
                } else {
                    return false;
                }
            case 92:
                if (GameMain.routeEdges[1]) {
                    return true;
                } else {
                    return false;
                }
            case 93:
                if (GameMain.routeEdges[2]) {
                    return true;
                } else {
                    return false;
                }
            case 94:
                if (GameMain.routeEdges[3]) {
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * Sweeps like checkCollision, but at each pixel it tests every entry of mapView.indices that
     * checkTile calls solid, so work grows with move length times entry count. On the first
     * approach-side touch it backs the move off one pixel and sets blocked; direction is 0 up, 1
     * down, 2 left, 3 right.
     */
    private void collideWorld(int direction) {
        switch (direction) {
            case 0: {
                for (int yy = 0; yy >= yMove; yy--) {//y<0
                    for (int i = 0; i < world.mapView.indices.length; i = i + 1) {
                        if (checkTile(i)) {
                            // cellRect is then read as x, y, width and height of that tile.
                            world.mapView.readTileInfo(cellRect, i);
                            if (GameScreen.rectsOverlap(
                                    centerX - width / 2,
                                    centerY - height + yy,
                                    width, height,
                                    cellRect[0], cellRect[1], cellRect[2], cellRect[3])) {
                                // Only a tile whose bottom edge cellRect[1] + cellRect[3] is at or
                                // above the moved top stops an upward move; tiles the box already
                                // overlaps are passed over.
                                if (centerY - height + yy >= cellRect[1] + cellRect[3]) {
                                    yMove = yy + 1;
                                    blocked = true;
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 1: {
                for (int yy = 0; yy <= yMove; yy++) { //y >0
                    for (int i = 0; i < world.mapView.indices.length; i = i + 1) {
                        if (checkTile(i)) {
                            world.mapView.readTileInfo(cellRect, i);
                            if (GameScreen.rectsOverlap(
                                    centerX - width / 2, centerY - height + yy,
                                    width, height,
                                    cellRect[0], cellRect[1], cellRect[2], cellRect[3])) {
                                // A downward move stops only on a tile whose top cellRect[1] is at
                                // or below the moved bottom.
                                if (centerY + yy <= cellRect[1]) {
                                    yMove = yy - 1;
                                    blocked = true;
                                    return;
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                for (int xx = 0; xx >= xMove; xx--) {
                    for (int i = 0; i < world.mapView.indices.length; i = i + 1) {
                        if (checkTile(i)) {
                            world.mapView.readTileInfo(cellRect, i);
                            if (GameScreen.rectsOverlap(centerX - width / 2 + xx,
                                    centerY - height, width, height,
                                    cellRect[0], cellRect[1], cellRect[2], cellRect[3])) {
                                // A leftward move stops only on a tile whose right edge is at or
                                // left of the moved left edge.
                                if (centerX - width / 2 + xx >= cellRect[0] + cellRect[2]) {
                                    xMove = xx + 1;
                                    blocked = true;
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 3: {
                for (int xx = 0; xx <= xMove; xx++) {
                    for (int i = 0; i < world.mapView.indices.length; i = i + 1) {
                        if (checkTile(i)) {
                            world.mapView.readTileInfo(cellRect, i);
                            if (GameScreen.rectsOverlap(centerX - width / 2 + xx,
                                    centerY - height, width, height,
                                    cellRect[0], cellRect[1], cellRect[2], cellRect[3])) {
                                // A rightward move stops only on a tile whose left edge
                                // cellRect[0] is at or right of the moved right edge.
                                if (centerX + width / 2 + xx <= cellRect[0]) {
                                    xMove = xx - 1;
                                    blocked = true;
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * State 2 follows moveDir. States 3, 4 and 9 follow the sign of xMove, and xMove 0
     * counts as left. Every other state uses facing.
     */
    public final void resolveMove() {
        switch (state) {
            case 2:
                collideWorld(moveDir);
                return;
            case 3:
            case 4:
            case 9:
                // Knockback states ignore facing, so the sweep follows the sign of the push that
                // updateKnockback set.
                collideWorld(xMove > 0 ? 3 : 2);
                return;
            default:
                collideWorld(facing);
                return;
        }
    }

    /**
     * Cell 1 is always solid. Cells 6 to 9 can be passed only in state 1, with the current tile
     * flag at 2 and the matching routeEdges entry set.
     */
    public final boolean isLockedTile(int row, int col) {
        // mapData is indexed [row][col] in 12-pixel cells, matching the row and column gridDown
        // computes from pixel edges.
        switch (world.mapView.mapData[row][col]) {
            case 1:
                return true;
            case 6:
                // routeState at routeIndex becomes 2 in setState once every group 2 and 5 sprite
                // is in state 3 or 5.
                if (GameMain.routeState[GameMain.routeIndex] == 2
                        && GameMain.routeEdges[0]
                        && (state == 1)) {
                    return false;
                } else return true;
            case 7:
                if (GameMain.routeState[GameMain.routeIndex] == 2
                        && GameMain.routeEdges[1]
                        && (state == 1)) {
                    return false;
                } else return true;
            case 8:
                if (GameMain.routeState[GameMain.routeIndex] == 2
                        && GameMain.routeEdges[2]
                        && (state == 1)) {
                    return false;
                } else return true;
            case 9:
                if (GameMain.routeState[GameMain.routeIndex] == 2
                        && GameMain.routeEdges[3]
                        && (state == 1)) {
                    return false;
                } else return true;
            default:
                return false;
        }
    }

    /**
     * Checks the mapData cells along the leading edge of the box at its destination, across the
     * box's full width or height. On the first locked cell it pulls the move back so that edge
     * stops just outside that cell and sets blocked. A destination past the grid's end returns
     * with the move unchanged.
     */
    private void gridDown(int direction) {
        // 按12像素的格子对齐移动量
        switch (direction) {
            case 0:
                if (yMove == 0) return;
                // step covers every column from the box's left cell to its right cell; e.g.
                // centerX 30, width 20 gives columns 20/12 = 1 to 40/12 = 3, so step runs 0 to 2.
                for (int step = 0; step <= ((centerX + width / 2) / 12 - (centerX - width / 2) / 12); step++) {//y<0
                    if (((centerY - height + yMove) / 12 >= world.mapView.mapData.length)
                            || ((centerX - width / 2) / 12 + step >= world.mapView.mapData[0].length)) {
                        return;
                    }
                    if (isLockedTile((centerY - height + yMove) / 12, (centerX - width / 2) / 12 + step)) {
                        // Puts the top on the row boundary below the locked row: top 50 and yMove
                        // -10 give row 40/12 = 3, so yMove = 4*12 - 50 = -2 and the new top is 48.
                        yMove = ((centerY - height + yMove) / 12 + 1) * 12 - (centerY - height);
                        blocked = true;
                        return;
                    }
                }
                return;
            case 1: //y >0
                if (yMove == 0) return;
                // The map-edge clamp already fixed this move, so the grid check is skipped.
                if (blockedDown) return;
                for (int step = 0; step <= ((centerX + width / 2) / 12 - (centerX - width / 2) / 12); step++) {
                    if (((centerY + yMove) / 12 >= world.mapView.mapData.length)
                            || ((centerX - width / 2) / 12 + step >= world.mapView.mapData[0].length)) {
                        return;
                    }
                    if (isLockedTile((centerY + yMove) / 12, (centerX - width / 2) / 12 + step)) {
                        // Puts the bottom one pixel above the locked row: centerY 40 and yMove 10
                        // give row 50/12 = 4, so yMove = 48 - 40 - 1 = 7 and the bottom ends at
                        // 47.
                        yMove = ((centerY + yMove) / 12) * 12 - centerY - 1;
                        blocked = true;
                        return;
                    }
                }
                return;
            case 2: {
                if (xMove == 0) return;
                if (blockedLeft) return;
                // step covers every row from the box's top cell to its bottom cell.
                for (int step = 0; step <= (centerY / 12 - (centerY - height) / 12); step++) {
                    if (((centerY - height) / 12 + step >= world.mapView.mapData.length)
                            || ((centerX - width / 2 + xMove) / 12 >= world.mapView.mapData[0].length)) {
                        return;
                    }
                    if (isLockedTile(((centerY - height) / 12 + step), ((centerX - width / 2 + xMove) / 12))) {
                        // Example: left edge 30 and xMove -10 give column 20/12 = 1, so xMove = 24
                        // - 30 + 1 = -5 and the left edge ends at 25.
                        xMove = ((centerX - width / 2 + xMove) / 12 + 1) * 12 - (centerX - width / 2) + 1;
                        blocked = true;
                        return;
                    }
                }
                return;
            }
            case 3: {
                if (xMove == 0) return;
                if (blockedRight) return;
                for (int step = 0; step <= (centerY / 12 - (centerY - height) / 12); step++) {
                    if (((centerY - height) / 12 + step >= world.mapView.mapData.length)
                            || ((centerX + width / 2 + xMove) / 12 >= world.mapView.mapData[0].length)) {
                        return;
                    }
                    if (isLockedTile(((centerY - height) / 12 + step), ((centerX + width / 2 + xMove) / 12))) {
                        // Example: right edge 50 and xMove 10 give column 60/12 = 5, so xMove = 60
                        // - 50 - 1 = 9 and the right edge ends at 59.
                        xMove = ((centerX + width / 2 + xMove) / 12) * 12 - (centerX + width / 2) - 1;
                        blocked = true;
                        return;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Must run after clampToWorld, whose edge flags gridDown reads; the direction is chosen the
     * same way as in resolveMove.
     */
    public final void snapTiles() {//走向精灵图片所横过的所有整数地图块
        switch (state) {
            case 2:
                gridDown(moveDir);
                return;
            case 3:
            case 4:
            case 9:
                gridDown(xMove > 0 ? 3 : 2);
                return;
            default:
                gridDown(facing);
                return;
        }
    }

    /**
     * Records t for showHurtEvent and restarts its frame counter. Group 1 takes nothing while
     * GameScreen.inMenu is set, and then hurtEvent and flashCounter also keep their old values. A
     * negative t, as from checkDodge, is shown without touching health.
     */
    private void damage(int t) {
        if (groupId == 1) {
            if (GameScreen.inMenu) return;
        }
        flashCounter = 0;
        hurtEvent = t;
        if (t > 0)
            health -= t;
    }

    /**
     * Group 1 never shows this text. For five frames after damage (flashCounter 0 to 4, raised by
     * incFlashTimer) it draws either a fixed string for a negative hurtEvent, offset one more
     * pixel per frame, or "-" plus the amount, alternating between 20 and 25 pixels above the base
     * on even and odd frames.
     */
    public final void showHurtEvent() {
        if (groupId == 1) {
            return;
        }
        if (flashCounter > 4) return;
        if (hurtEvent == 0) return;
        if (hurtEvent < 0) {
            GameScreen.
                    drawText(
                            MathUtils.graphics,
                            "\u8eb2\u95ea\uff01",
                            ViewOffsets.toLocalX(centerX - 20),
                            ViewOffsets.toLocalY(centerY - baseY - 20 - flashCounter),
                            20,
                            0xff7a0a,
                            0, (byte) 3);
            return;
        }
        GameScreen.
                drawText(
                        MathUtils.graphics,
                        "" + "-" + hurtEvent,
                        ViewOffsets.toLocalX(centerX),
                        ViewOffsets.toLocalY(centerY - baseY - (flashCounter % 2 == 0 ? 20 : 25)),
                        17,
                        0xff0000,
                        0xfff000, (byte) 3);
    }

    public final void incFlashTimer() {
        flashCounter++;
    }

    /**
     * Clears the per-state counters before switching, so each state starts from zero and any
     * caller needing an old value must read it first. comboCount, stepCount and chargeTime are not
     * cleared. Group 1 runs onFire on entering state 4. Groups 2 and 5 clear wanderTimer.
     */
    public void setState(byte _state) {
        recoilTimer = 0;
        frameTimer = 0;
        deathTimer = 0;
        swingPhase = 0;
        burstCount = 0;
        cooldown = 0;
        ammoCount = 0;
        jumpPhase = 0;
        waitTimer = 0;
        idleTimer = 0;
        this.state = _state;
        switch (groupId) {
            case 1:
                switch (_state) {
                    case 4:
                        onFire();
                        break;
                    case 5:
                        return;
                    default:
                        break;
                }
                return;
            case 2:
            case 5:
                wanderTimer = 0;
                switch (_state) {
                    case 3:
                        // A group 5 sprite entering state 3 flags a music restart and puts every
                        // group 2 sprite into state 3 as well.
                        if (groupId == 5) {
                            GameMain.needMusicRestart = true;
                            // The nested setState(3) runs only on group 2 sprites, which skip this
                            // group 5 branch, so the recursion stops after one level.
                            for (int count22 = 0; count22 < GameScreen.spriteCount; count22++) {
                                if (GameScreen.sprites[count22].groupId == 2) {
                                    // Sprites already in state 3 or 5 are left alone so their
                                    // counters are not reset.
                                    switch (GameScreen.sprites[count22].state) {
                                        case 3:
                                        case 5:
                                            break;
                                        default:
                                            GameScreen.sprites[count22].setState((byte) 3);
                                            break;
                                    }
                                }
                            }
                            return;
                        }
                        return;
                    case 5:
                        // 检查是否所有NPC组都已倒下
                        all = true;
                        // state is assigned before this scan, so this sprite already counts as
                        // down. The flag is set only when every group 2 and 5 sprite is in state 3
                        // or 5. isLockedTile reads that flag to open cells 6 to 9.
                        for (int count21 = 0; count21 < GameScreen.spriteCount; count21++) {
                            if (GameScreen.sprites[count21].groupId == 5 || GameScreen.sprites[count21].groupId == 2) {
                                switch (GameScreen.sprites[count21].state) {
                                    case 3:
                                    case 5:
                                        break;
                                    default:
                                        all = false;
                                        break;
                                }
                            }
                        }
                        if (all) {
                            GameMain.routeState[GameMain.routeIndex] = 2;
                        }
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * effectId -1 means no overlay. This reads the static frameNo, which every sprite shares and
     * which drawHitEffects also overwrites, so frameNo must hold this sprite's frame when this
     * runs.
     */
    public final void chooseEffect() {
        // 按当前动画帧选择要叠加的特效
        effectId = -1;
        done:
        switch (groupId) {
            // Group 1 shows overlay 0 only in state 4 while burstCount is 0.
            case 1: {
                switch (state) {
                    case 4:
                        if (burstCount == 0) {
                            effectId = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 2:
            case 5: {
                // In state 3, overlay 0 shows on the even jumpPhase values among the four starting
                // at MonsterData.steps[kindIndex]; e.g. steps 6 gives phases 6 and 8.
                if (state == 3 && jumpPhase >= MonsterData.steps[kindIndex]
                        && jumpPhase - MonsterData.steps[kindIndex] < 4 && jumpPhase % 2 == 0) {
                    effectId = 0;
                    break;
                }
                // kindIndex 1 gets no overlay in this branch.
                if (kindIndex != 1) {
                    // Monster types 1 to 13 map to overlays 70 to 82, shown only on frames 0 to
                    // 5. They also skip the weapon logic below.
                    if (monsterType > 0 && monsterType < 14 && kindIndex != 1) {
                        if (frameNo >= 0 && frameNo <= 5) {
                            effectId = (byte) (70 + monsterType - 1);
                        }
                        break;
                    }
                    // Frames 0, 6, 7 and 8 pick a base overlay: weaponEffect when it is 0 or more,
                    // otherwise a value chosen by kindIndex; kindIndex values without a case keep
                    // -1.
                    switch (frameNo) {
                        case 0:
                        case 6:
                        case 7:
                        case 8:
                            if (weaponEffect >= 0) {
                                effectId = weaponEffect;
                                break;
                            }
                            switch (kindIndex) {
                                case 0:
                                    effectId = 6;
                                    break;
                                case 2:
                                    effectId = 9;
                                    break;
                                case 3:
                                    effectId = 10;
                                    break;
                                case 4:
                                    effectId = 11;
                                    break;
                                case 5:
                                    effectId = 12;
                                    break;
                                case 6:
                                    effectId = 13;
                                    break;
                                case 7:
                                    effectId = 16;
                                    break;
                                case 8:
                                    effectId = 17;
                                    break;
                                case 9:
                                    effectId = 18;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // The weapon switch can then replace that base. Cases ending in break done
                    // keep whatever their inner switch left, returns keep the base, and plain
                    // breaks reach the final assignment to weaponEffect. Example: weaponEffect 31
                    // at frame 9 has no base and frame 9 is excluded, so effectId stays -1; at
                    // frame 8 it becomes 31.
                    switch (weaponEffect) {
                        case 31:
                        case 32:
                        case 33:
                            if (frameNo >= 0 && frameNo <= 18) {
                                switch (frameNo) {
                                    case 7:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                        break;
                                    default:
                                        effectId = weaponEffect;
                                        break;
                                }
                                break done;
                            }
                            // Outside frames 0 to 18 this returns with the base overlay, if any.
                            return;
                        case 34:
                        case 35:
                        case 36:
                            if (frameNo >= 0 && frameNo <= 12) {
                                break;
                            }
                            return;
                        case 37:
                        case 38:
                        case 39:
                            if (frameNo >= 15 && frameNo <= 17) {
                                break;
                            }
                            return;
                        case 40:
                            switch (frameNo) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 8:
                                case 9:
                                    effectId = weaponEffect;
                                    break;
                                default:
                                    break;
                            }
                            break done;
                        case 41:
                            if (frameNo >= 0 && frameNo <= 31) {
                                switch (frameNo) {
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 21:
                                        break;
                                    default:
                                        effectId = weaponEffect;
                                        break;
                                }
                                break done;
                            }
                            return;
                        case 42:
                        case 43:
                        case 44:
                            if (frameNo >= 4 && frameNo <= 10) {
                                break;
                            }
                            return;
                        case 45:
                        case 46:
                        case 47:
                            if (frameNo >= 0 && frameNo <= 18) {
                                switch (frameNo) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 9:
                                    case 11:
                                    case 12:
                                    case 18:
                                        break;
                                    default:
                                        effectId = weaponEffect;
                                        break;
                                }
                                break done;
                            }
                            return;
                        case 48:
                            switch (frameNo) {
                                case 0:
                                case 1:
                                case 2:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                    effectId = weaponEffect;
                                    break;
                                default:
                                    break;
                            }
                            break done;
                        case 49:
                        case 50:
                            if (frameNo >= 0 && frameNo <= 11) {
                                switch (frameNo) {
                                    case 5:
                                    case 6:
                                    case 7:
                                        break;
                                    default:
                                        effectId = weaponEffect;
                                        break;
                                }
                                break done;
                            }
                            return;
                        case 51:
                            if (frameNo >= 0 && frameNo <= 5) {
                                break;
                            }
                            return;
                        case 52:
                            if (frameNo >= 0 && frameNo <= 6) {
                                break;
                            }
                            return;
                        case 53:
                        case 54:
                            if (frameNo >= 0 && frameNo <= 23) {
                                switch (frameNo) {
                                    case 2:
                                    case 3:
                                    case 6:
                                    case 7:
                                    case 12:
                                    case 13:
                                    case 14:
                                    case 15:
                                    case 23:
                                        break;
                                    default:
                                        effectId = weaponEffect;
                                        break;
                                }
                                break done;
                            }
                            return;
                        case 55:
                        case 56:
                        case 57:
                            switch (frameNo) {
                                case 0:
                                case 1:
                                case 2:
                                case 10:
                                case 11:
                                    effectId = weaponEffect;
                                    break;
                                default:
                                    break;
                            }
                            break done;
                        case 58:
                            if (frameNo >= 0 && frameNo <= 30) {
                                switch (frameNo) {
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 13:
                                    case 16:
                                    case 17:
                                    case 18:
                                    case 19:
                                        // For 58 the listed frames keep the base value; other
                                        // frames 0 to 30 break out to the final assignment.
                                        break done;
                                    default:
                                        break;
                                }
                                break;
                            }
                            return;
                        // Any other weaponEffect, including -1, returns with the base overlay.
                        default:
                            return;
                    }
                    // Reached only by the weapon cases that break out of the switch plainly.
                    effectId = weaponEffect;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Returns true and records hurtEvent -1 with no health change when GameScreen.chance(chance)
     * is false; a true result changes nothing.
     */
    public final boolean checkDodge(int chance) {
        // 判定失败即为躲闪
        if (!GameScreen.chance(chance)) {
            damage(-1);
            return true;
        }
        return false;
    }

    public void move(byte status) {
    }

    public void onDie() {
    }

    /**
     * Draws image 23 of GameMain.fpSprites above the sprite, then up to three one-pixel dots at
     * drawX + 5, + 9 and + 13. animFrame 6 gives 6/2 % 4 = 3 and all three dots; animFrame 2 gives
     * one dot at drawX + 5.
     */
    public void drawIndicator() {
        drawX = ViewOffsets.toLocalX(centerX - 10 - (moveDir == 2 ? shieldHeight / 2 : 0));
        if (groupId == 3) {
            // This changes sharedTable's selection for every sprite.
            sharedTable.getEntry(Unit.entryIds[kindIndex]);
            int originY = sharedTable.current.originY;
            // Group 3 is placed above its cache entry's originY, other groups above baseY; both
            // then rise a further 17 pixels.
            drawY = ViewOffsets.toLocalY(centerY - originY - 12 - 5);
        } else {
            drawY = ViewOffsets.toLocalY(centerY - baseY - 12 - 5);
        }

        MathUtils.graphics.drawImage(GameMain.fpSprites.getImageDefault(23), drawX, drawY, 20);
        MathUtils.graphics.setColor(0x0);
        if (animFrame / 2 % 4 > 2)
            MathUtils.graphics.fillRect(drawX + 9 + 4, drawY + 6, 1, 1);
        if (animFrame / 2 % 4 > 1)
            MathUtils.graphics.fillRect(drawX + 9, drawY + 6, 1, 1);
        if (animFrame / 2 % 4 > 0)
            MathUtils.graphics.fillRect(drawX + 9 - 4, drawY + 6, 1, 1);
    }

    public void onAttack() {
    }

    public void onReset() {
    }

    public void onHit(byte iAttackLevel) {
    }

    public void onIdle() {
    }

    public void onLand() {
    }

    public void onFire() {
    }

    /**
     * Gives each call a larger number than the one before across all sprites, starting at 1, so
     * spawnTick orders sprites by when this ran.
     */
    final void recordSpawnTick() {
        tickCount++;
        spawnTick = tickCount;
    }

    public void onFrame(int i) {
    }

    public void onEnd(byte iNew) {
    }

    public void onStart() {
    }

    public void onPause() {
    }

    public void onFinish() {
    }

    /**
     * State 5 draws no shadow. Group 1 always uses slot 1; groups 2 and 5 look up
     * MonsterData.shadowSlots and group 3 Unit.shadowSlots by kindIndex. Other groups draw none.
     */
    public final void drawShadow() {
        if (state == 5) return;
        switch (groupId) {
            case 1://怪物
                paintShadow(1);
                return;
            case 2:
            case 5:
                paintShadow(MonsterData.shadowSlots[kindIndex]);
                return;
            case 3:
                paintShadow(Unit.shadowSlots[kindIndex]);
                break;
            default:
                break;
        }
    }

    /**
     * Fills an ellipse of the slot's size centred on centerX and half its height above centerY,
     * raised 5 more for slot 2 or 3 more for groups 2, 3 and 5. Example: slot 0 for group 2 at
     * (100, 80) gives a 26 by 12 ellipse at x 87, y 80 - 6 - 3 = 71 before view offsets.
     */
    private void paintShadow(int level2) {
        if (level2 == -1) {
            return;
        }
        MathUtils.graphics.setColor(0x535353);
        MathUtils.graphics.fillArc(ViewOffsets.toLocalX(centerX - shadowWidths[level2] / 2),
                ViewOffsets.toLocalY((centerY - shadowHeights[level2] / 2
                        - (level2 == 2 ? 5 : groupId == 5 || groupId == 2 || groupId == 3 ? 3 : 0))),
                shadowWidths[level2],
                shadowHeights[level2], 0, 360);
        // Group 5 also gets an outline of the same ellipse shifted one pixel up and left.
        if (groupId == 5) {
            MathUtils.graphics.setColor(0xff0000);
            MathUtils.graphics.drawArc(ViewOffsets.toLocalX((centerX - 1) - shadowWidths[level2] / 2),
                    ViewOffsets.toLocalY(((centerY - 1) - shadowHeights[level2] / 2
                            - (level2 == 2 ? 5 : groupId == 5 || groupId == 2 || groupId == 3 ? 3 : 0))),
                    shadowWidths[level2],
                    shadowHeights[level2], 0, 360);
        }
    }

    /**
     * The base version reports no point as touching.
     */
    public boolean isTouching(int x, int y) {
        return false;
    }

    /**
     * The base version returns the given array unchanged.
     */
    public int[] getBodyRect(int[] rect) {
        return rect;
    }

    public final void rollCritical(Sprite target) {
        // DamageCalc.lastDamage is reused as scratch here, so its earlier value is lost.
        DamageCalc.lastDamage = 15 + (level - 1) / 4;
        // The crit chance is 15 + (level-1)/4. Non group 1 sprites get 80 percent of it through
        // <<3 and /10. Example: level 9 gives 17, or 136/10 = 13. The flag is consumed by the
        // target's next takeHit, which doubles that hit and then clears it.
        if (GameScreen.chance(groupId == 1 ? DamageCalc.lastDamage * 100 / 100 : (DamageCalc.lastDamage << 3) / 10)) {
            // The flag goes on the target, while critState and critTimer are set on this attacker.
            target.critical = true;
            critState = 2;
            critTimer = 0;
        }
    }

    /**
     * Turns toward the attacker, enters state 9 when back is set or 4 otherwise, computes damage
     * and queues the hit effect. Attack 25 + (m.level-1)*7 is cut to 75, 80 or 85 percent at
     * difficulty 0 to 2 when the attacker is not group 1. Defense 12 + (level-1)*5 is cut to 80
     * percent when this sprite is not group 1. The difference is scaled by randomRange(80, 120)
     * percent. Example: a level 3 attacker on difficulty 1 gives 39*80/100 = 31, a level 1
     * defender gives 96/10 = 9, and a roll of 100 gives 22.
     */
    public final void takeHit(Sprite m, boolean tipshit, boolean back) {
        // onEnd(3) is called when the attacker is to the right, onEnd(2) otherwise, and only when
        // moveDir differs from it.
        if (this.centerX < m.centerX) {
            if (moveDir != 3) {
                onEnd((byte) 3);
            }
        } else if (moveDir != 2) {
            onEnd((byte) 2);
        }
        // setState runs before the damage math, so the state counters are already cleared when the
        // hit lands.
        setState(back ? (byte) 9 : (byte) 4);
        // 对方攻击力，非怪物按难度折算
        DamageCalc.lastDamage = 25 + (m.level - 1) * 7;
        int p10;
        if (m.groupId != 1) {
            switch (GameScreen.difficulty) {
                case 0:
                    p10 = DamageCalc.lastDamage * 75 / 100;
                    break;
                case 1:
                    p10 = DamageCalc.lastDamage * 80 / 100;
                    break;
                case 2:
                    p10 = DamageCalc.lastDamage * 85 / 100;
                    break;
                default:
                    p10 = DamageCalc.lastDamage;
                    break;
            }
        } else {
            p10 = DamageCalc.lastDamage;
        }
        DamageCalc.lastDamage = p10;
        int tx2 = m.groupId == 1 ? DamageCalc.lastDamage * 100 / 100 : DamageCalc.lastDamage;

        // 自身防御力
        DamageCalc.lastDamage = 12 + (this.level - 1) * 5;
        DamageCalc.lastDamage = this.groupId == 1 ? DamageCalc.lastDamage : (DamageCalc.lastDamage << 3) / 10;
        // A result of zero or less becomes 1, so every hit deals some damage, while lastDamage
        // keeps the unclamped value.
        int hurt = (DamageCalc.lastDamage = (tx2 - (this.groupId == 1 ? DamageCalc.lastDamage * 100 / 100 : DamageCalc.lastDamage))
                * MathUtils.randomRange(80, 120) / 100) <= 0 ? 1 : DamageCalc.lastDamage;
        // Consumes a crit set by rollCritical. The doubling comes after the minimum clamp, so a
        // minimum hit becomes 2.
        if (this.critical) {
            hurt <<= 1;
            this.critical = false;
        }
        this.aldefense = hurt;
        this.damage(this.aldefense);
        if (tipshit) {
            this.tipshit = true;
        } else {
            plainHit = true;
        }
        // Restarts the hit effect from its first step even if one is already running.
        step = 0;
    }

    /**
     * The effect runs over three steps from sheet 57 + step. At step 2 a chance(50) can pick
     * the next sheet instead. Group 1 with tipshit draws nothing at step 2.
     */
    public final void drawHitEffects() {
        if (!tipshit && !plainHit) return;
        if (groupId == 1 && tipshit && step == 2) return;
        // Also changes sharedTable.current for any later reader, such as drawIndicator for group
        // 3.
        sharedTable.getEntry(57 + step + (step == 2 && GameScreen.chance(50) ? 1 : 0));
        // frameNo is the shared static, so after this call chooseEffect sees the last part
        // processed here unless frameNo is set again.
        frameNo = 0;
        // Walks parts from last to first. With tipshit before step 2, only parts up to count - 5
        // are drawn, so the last four are skipped; e.g. count 6 draws parts 1 and 0.
        for (int count2 = sharedTable.current.count - 1; count2 >= 0; count2--) {
            if (!tipshit || step >= 2 || count2 <= sharedTable.current.count - 1 - 4) {
                // The low 12 bits of xs give the frame number; bits 12 to 14 are passed as the
                // second-to-last drawSprite argument.
                frameNo = sharedTable.current.xs[count2] & 0xfff;
                // For sheet 22, frames 9 and 10 are drawn only when the sheet reports them not
                // empty; otherwise continue skips the part.
                if (sharedTable.current.frameIds[count2] == 22) {
                    switch (frameNo) {
                        case 9:
                        case 10:
                            if (!SpriteSheet.sheets[sharedTable.current.frameIds[count2]].isEmptyFrame(frameNo)) {
                                break;
                            }
                            continue;
                        default:
                            break;
                    }
                }
                // The return value is not used; drawSprite then reads that sheet's lastImage.
                SpriteSheet.sheets[sharedTable.current.frameIds[count2]].getImageDefault(frameNo);
                ImageUtil.drawSprite(
                        SpriteSheet.sheets[sharedTable.current.frameIds[count2]].lastImage,
                        sharedTable.current.ys[count2],
                        sharedTable.current.sizes[count2],
                        ViewOffsets.toLocalX(centerX - sharedTable.getEntryWidth()),
                        ViewOffsets.toLocalY(centerY - baseY / 2 - sharedTable.getEntryHeight()),
                        sharedTable.current.originX,
                        sharedTable.current.originY,
                        sharedTable.current.xs[count2] >> 12 & 0x07,
                        0);
            }
        }
    }

    /**
     * Steps 0, 1, 2; the call after step 2 clears both flags and resets step, so one effect lasts
     * three draws when each drawHitEffects is followed by this.
     */
    public final void advanceHitEffect() {
        if (!tipshit && !plainHit) return;
        step++;
        if (step > 2) {
            step = 0;
            plainHit = false;
            tipshit = false;
        }
    }

    /**
     * knockbackX feeds clampToWorld in states 3, 4 and 9 and pushes against the facing, so moveDir 3
     * gives negative values. Other states leave it unchanged.
     */
    public final void updateKnockback() {
        switch (state) {
            case 3:
                jumpForce = 0;
                // State 3 pushes 11 pixels for jumpPhase 0 to 2, then not at all.
                switch (jumpPhase) {
                    case 0:
                    case 1:
                    case 2:
                        knockbackX = (byte) (moveDir == 3 ? -11 : 11);
                        return;
                    default:
                        knockbackX = 0;
                        return;
                }
            // State 4 pushes a constant 5 pixels.
            case 4:
                jumpForce = 0;
                knockbackX = (byte) (moveDir == 3 ? -5 : 5);
                return;
            case 9:
                jumpForce = 0;
                // State 9 pushes 11 pixels for swingPhase 0 to 2, then keeps a push of 2.
                switch (swingPhase) {
                    case 0:
                    case 1:
                    case 2:
                        knockbackX = (byte) (moveDir == 3 ? -11 : 11);
                        return;
                    default:
                        knockbackX = (byte) (moveDir == 3 ? -2 : 2);
                        return;
                }
            default:
                break;
        }
    }
}
