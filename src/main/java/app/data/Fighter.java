/*
 * A combat sprite of group 1 driven by the Sprite hooks: onPause advances per-state animation
 * counters, onIdle runs attack stages and hit tests, onStart can switch map through enterMap, and
 * onFinish draws the current animation entry through resolveCollision. Movement goes move → onHit
 * → onEnd, which set facing and the horizontal moveDir; updatePosition then shifts the center and
 * publishes it through GameMain flags 9 and 10. In state 2, frameTimer walks through stageStops,
 * and on frames listed in triggerSteps each opposing, targetable sprite inside the front box and
 * within 10 pixels vertically can take a hit. comboCount2, baseSpeed and tmpPos are static and
 * shared by every instance.
 */
package app.data;

import javax.microedition.lcdui.Font;
import app.map.core.MathUtils;
import app.graphics.ImageUtil;
import app.map.tile.SpriteSheet;
import game.screen.GameScreen;
import game.screen.GameMain;

public final class Fighter
  extends Sprite
{
  /**
   * Values of frameTimer at which a state-2 stage ends. onIdle checks from index 1, so the last
   * value, 23, bounds how long the move can run.
   */
  public static final int[] stageStops = { 0, 4, 8, 12, 17, 20, 23 };
  /**
   * Values of frameTimer at which onIdle tests targets. The index of the matching entry picks the
   * takeHit flags: indices 0–1 pass one random flag and false, 2–4 two random flags, and 5 a
   * random flag and true.
   */
  private static int[] triggerSteps = { 1, 5, 9, 14, 17, 20 };
  
  /**
   * Decremented on every onStart of any instance, since it is static.
   */
  public static int tickCount2;
  private boolean leftCollide = false;
  private boolean rightCollide = false;
  private boolean leftBlocked = false;
  private boolean rightBlocked = false;
  /**
   * Scratch rectangle filled by readTileInfo during findClearOffset. releaseBuffers sets it to
   * null, so findClearOffset must not run after release.
   */
  private int[] probeBox = new int[4];
  private boolean comboActive;
  /**
   * Shared combo counter. It rises by one per onIdle call that lands at least one hit, and is
   * reset by onFire or after more than 40 onIdle calls in a row without a hit.
   */
  private static int comboCount2;
  /**
   * Receives the target's body rectangle; it is reassigned from the return value of getBodyRect on
   * each test.
   */
  private int[] hitBox = new int[4];
  private int comboTimer;
  private boolean comboJustStarted;
  /**
   * Horizontal slide step looked up from costTable at the current frameTimer in setDirection.
   */
  private static byte baseSpeed;
  /**
   * Sideways nudge from findClearOffset; it is added to the move together with offsetY2.
   */
  private byte offsetX2;
  private byte offsetY2;
  private int attackFrame;
  private static boolean anyHit;
  private int frameSlot;
  private byte renderMode;
  /**
   * Receives the map cursor position that onStart passes to enterMap.
   */
  private static int[] tmpPos;
  
  static {
    Font.getFont(0, 0, 8);
    tmpPos = new int[2];
  }
  
  public Fighter(GameScreen screen, int tileX, int tileY, byte direction)
  {
    super(screen);
    // Sets level 40 and health 810 before the size fields are assigned.
    onTick();
    shieldHeight = 24;
    baseY = 44;
    height = 10;
    width = 15;
    placeOnTile(tileX, tileY);
    moveDir = direction;
    // setDirection reads moveDir for the slide offset, so moveDir must be assigned first.
    setDirection(direction);
    // Group 1 takes the unscaled branches of calcMaxHealth and calcHitChance, and onIdle and
    // onReset skip sprites of the same group.
    groupId = 1;
    coinValue = 3;
    recordSpawnTick();
  }
  
  public final void releaseBuffers() {
    super.releaseBuffers();
    probeBox = null;
    hitBox = null;
  }
  
  public final void onTick() {
    level = 40;
    // 810 equals calcMaxHealth for a group-1 sprite at level 40: 30 + 39*20.
    health = 810;
  }
  
  // attack area in front of the fighter, for facing 2 or 3
  private void updateHitbox(byte direction) {
    // The box is 60 wide and 15 high, with its top at centerY - 29. Any other direction leaves
    // tileBox unchanged. Example with centerX 100 and shieldHeight 24: facing 2 gives x 52 to 112,
    // and facing 3 gives x 88 to 148, so the box reaches 48 past the body on the facing side.
    switch (direction) {
    case 2: 
      tileBox[3] = 15;
      tileBox[2] = 60;
      tileBox[0] = (centerX + shieldHeight / 2 - tileBox[2]);
      tileBox[1] = (centerY - baseY / 2 - tileBox[3] / 2);
      break;
    case 3: 
      tileBox[3] = 15;
      tileBox[2] = 60;
      tileBox[0] = (centerX - shieldHeight / 2);
      tileBox[1] = (centerY - baseY / 2 - tileBox[3] / 2);
    }
  }
  
  /**
   * Sets a 6-pixel idle offset toward the given direction and clears altOffset. The slide offset
   * depends on moveDir, not on the parameter: +baseSpeed for 3, -baseSpeed for 2, and unchanged
   * for other values.
   */
  private void setDirection(byte direction) {
    switch (direction) {
    case 1: 
      idleOffsetX = 0;
      idleOffsetY = 6;
      break;
    case 0: 
      idleOffsetX = 0;
      idleOffsetY = -6;
      break;
    case 3: 
      idleOffsetX = 6;
      idleOffsetY = 0;
      break;
    case 2: 
      idleOffsetX = -6;
      idleOffsetY = 0;
    }
    altOffset = 0;
    baseSpeed = costTable[frameTimer];
    switch (moveDir) {
    case 3: 
      slideOffsetX = baseSpeed;
      break;
    case 2: 
      slideOffsetX = ((byte)-baseSpeed);
    }
  }
  
  /**
   * Only horizontal facings 2 and 3 update moveDir and publish it as GameMain flag 8, so a
   * vertical facing keeps the last horizontal moveDir for attacks and drawing. Clearing queuedDir
   * marks the request as handled.
   */
  public final void onEnd(byte direction)
  {
    facing = direction;
    
    switch (facing) {
    case 3: 
      moveDir = facing;
      GameMain.setFlag(8, moveDir);
      break;
    case 2: 
      moveDir = facing;
      GameMain.setFlag(8, moveDir);
    }
    setDirection(direction);
    queuedDir = -1;
  }
  
  /**
   * In state 2 the loop matches only index 0, because stageStops[0] is 0 and no other entry equals
   * its index. onEnd therefore still runs once unless direction is -1.
   */
  public final void onHit(byte direction) {
    queuedDir = direction;
    
    if (state == 2) {
      if (queuedDir != -1) {
        for (int i = 0; i < stageStops.length; i++) {
          if (i == stageStops[i]) {
            onEnd(queuedDir);
          }
        }
      }
    } else
      onEnd(direction);
  }
  
  /**
   * Sprites in states 3, 5, 6, 7 or 8 are skipped by the hit tests in onIdle and onReset.
   */
  public static boolean isNonTarget(Sprite sprite) {
    boolean result = false;
    switch (sprite.state) {
    case 8: 
    case 7: 
    case 6: 
    case 5: 
    case 3: 
      result = true;
    }
    return result;
  }
  
  /**
   * Returns at once under the same condition that makes isRunning false. Otherwise it clamps,
   * resolves the move and snaps to tiles, then adds this tick's move to the center.
   */
  private void updatePosition(boolean force) {
    if ((GameMain.inGame) || (GameScreen.endingShown)) {
      return;
    }
    
    blocked = false;
    clampToWorld(false);
    
    resolveMove();
    snapTiles();
    
    // sliding around obstacles is switched off
    int slide = 0;
    
    // Both nudges are cleared each call, so an earlier nudge is never applied twice.
    offsetY2 = (this.offsetX2 = 0);
    
    if ((blocked) && (slide != 0)) {
      switch (facing) {
      case 1: 
      case 0: 
        offsetX2 = ((byte)findClearOffset());
        offsetY2 = 0;
        break;
      case 3: 
      case 2: 
        offsetY2 = ((byte)findClearOffset());
        offsetX2 = 0;
      }
      
    }
    
    centerX += xMove + offsetX2;
    centerY += yMove + offsetY2;
    
    // Publishes the new center so GameMain flags 9 and 10 always match this sprite's position
    // after a move.
    GameMain.setFlag(9, centerX);
    GameMain.setFlag(10, centerY);
    
    // Countdown armed by onFrame. On reaching 0 the sprite returns to state 0, and while a menu is
    // shown the world script resumes. A count of 0 never fires.
    if (extraCounter > 0) {
      extraCounter -= 1;
      if (extraCounter == 0) {
        setState((byte)0);
        if (GameScreen.inMenu)
          world.resumeScript();
      }
    }
  }
  
  public final void move(byte direction) {
    onHit(direction);
    
    // Only states 0 and 1 move; state 0 is switched to 1 first, so later onPause calls take the
    // state-1 branch.
    if ((state == 0) || (state == 1)) {
      if (state == 0)
        setState((byte)1);
      updatePosition(false);
    }
  }
  
  // searches sideways for a free lane and returns the step towards it, at most 6
  private int findClearOffset() {
    // The *Blocked flags end the search on that side for all offsets; the *Collide flags only skip
    // the current offset and are cleared again for each step.
    rightBlocked = leftBlocked = rightCollide = leftCollide = false;
    
    for (int i = 0; i < probeBox.length; i++) {
      probeBox[i] = 0;
    }
    
    if (state != 2) {
      // Offsets 2 to 48 are tried in steps of 2, the negative side first, so lanes free at the
      // same distance on both sides yield the negative step. Example: the first free lane at
      // offset 4 returns -4, at offset 10 returns -6.
      for (int i = 2; i <= 48; i += 2) {
        leftCollide = (rightCollide = false);
        switch (facing) {
        case 1: 
        case 0: 
          if (!leftBlocked) {
            // Crossing x 0 blocks this side for good.
            if (centerX - width / 2 - i <= 0) {
              leftBlocked = true;
              leftCollide = true;
            }
            if (!leftCollide)
              for (int j = 0; j < world.mapView.indices.length; j++) {
                if (checkTile(j))
                {
                  world.mapView.readTileInfo(probeBox, j);
                  // Overlapping a tile at the shifted body blocks this side for good. Overlap only
                  // one pixel further along facing (up for 0, down for 1) skips just this offset,
                  // because the way ahead is not free there.
                  if (GameScreen.rectsOverlap(centerX - width / 2 - i, centerY - height, width, height, 
                    probeBox[0], probeBox[1], probeBox[2], probeBox[3])) {
                    leftBlocked = true;
                    leftCollide = true;
                    break;
                  }
                  if (GameScreen.rectsOverlap(centerX - width / 2 - i, centerY - height + (facing == 0 ? -1 : 1), width, height, 
                    probeBox[0], probeBox[1], probeBox[2], probeBox[3])) {
                    leftCollide = true;
                    break;
                  }
                }
              }
            if (!leftCollide) {
              // Same two-level rule for locked tiles: one under the shifted body's leading row
              // blocks the side, one a pixel beyond skips the offset, and if neither is found the
              // lane is free and the capped step is returned.
              if ((isLockedTile(toTileY(facing == 0 ? centerY - height : centerY), toTileX(centerX - width / 2 - i))) || 
                (isLockedTile(toTileY(facing == 0 ? centerY - height : centerY), toTileX(centerX + width / 2 - i))))
              {
                leftBlocked = true;
              }
              else if ((isLockedTile(toTileY(facing == 0 ? centerY - height - 1 : centerY + 1), toTileX(centerX - width / 2 - i))) || 
                (isLockedTile(toTileY(facing == 0 ? centerY - height - 1 : centerY + 1), toTileX(centerX + width / 2 - i))))
              {
                leftCollide = true;
              } else
                return i > 6 ? -6 : -i;
            }
          }
          if (!rightBlocked) {
            // The right side stops at the map width.
            if (centerX + width / 2 + i >= world.mapView.mapWidth) {
              rightBlocked = true;
              rightCollide = true;
            }
            if (!rightCollide)
              for (int j = 0; j < world.mapView.indices.length; j++)
                if (checkTile(j))
                {
                  world.mapView.readTileInfo(probeBox, j);
                  if (GameScreen.rectsOverlap(centerX - width / 2 + i, centerY - height, width, height, 
                    probeBox[0], probeBox[1], probeBox[2], probeBox[3])) {
                    rightBlocked = true;
                    rightCollide = true;
                    break;
                  }
                  if (GameScreen.rectsOverlap(centerX - width / 2 + i, facing == 0 ? centerY - height - 1 : centerY - height + 1, width, height, 
                    probeBox[0], probeBox[1], probeBox[2], probeBox[3])) {
                    rightCollide = true;
                    break;
                  }
                }
            if (!rightCollide) {
              if ((isLockedTile(toTileY(facing == 0 ? centerY - height : centerY), toTileX(centerX - width / 2 + i))) || 
                (isLockedTile(toTileY(facing == 0 ? centerY - height : centerY), toTileX(centerX + width / 2 + i))))
              {
                rightBlocked = true;
              }
              else if ((isLockedTile(toTileY(facing == 0 ? centerY - height - 1 : centerY + 1), toTileX(centerX - width / 2 + i))) || 
                (isLockedTile(toTileY(facing == 0 ? centerY - height - 1 : centerY + 1), toTileX(centerX + width / 2 + i))))
              {
                rightCollide = true;
                break;
              } else
                return i > 6 ? 6 : i;
            }
          }
          break;
        case 3: 
        case 2: 
          if (!leftBlocked) {
            // For facings 2 and 3 the search runs vertically: upward offsets stop at baseY,
            // downward ones at mapHeight. The forward probe moves 1 pixel for rectangles and 2 for
            // tiles, toward negative x for facing 2 and positive x otherwise.
            if (centerY - i <= baseY) {
              leftBlocked = true;
              leftCollide = true;
            }
            if (!leftCollide)
              for (int j = 0; j < world.mapView.indices.length; j++) {
                if (checkTile(j))
                {
                  world.mapView.readTileInfo(probeBox, j);
                  if (GameScreen.rectsOverlap(centerX - width / 2, centerY - height - i, width, height, 
                    probeBox[0], probeBox[1], probeBox[2], probeBox[3])) {
                    leftBlocked = true;
                    leftCollide = true;
                    break;
                  }
                  if (GameScreen.rectsOverlap(centerX - width / 2 + (facing == 2 ? -1 : 1), centerY - height - i, width, height, 
                    probeBox[0], probeBox[1], probeBox[2], probeBox[3])) {
                    leftCollide = true;
                    break;
                  }
                }
              }
            if (!leftCollide) {
              // Six tiles are checked: the body's left column, the column after it, and the
              // right-edge column, each at the top and bottom rows of the shifted body.
              if ((isLockedTile(toTileY(centerY - height - i), toTileX(centerX - width / 2))) || 
                (isLockedTile(toTileY(centerY - i), toTileX(centerX - width / 2))) || 
                (isLockedTile(toTileY(centerY - height - i), toTileX(centerX - width / 2) + 1)) || 
                (isLockedTile(toTileY(centerY - i), toTileX(centerX - width / 2) + 1)) || 
                (isLockedTile(toTileY(centerY - height - i), toTileX(centerX + width / 2))) || 
                (isLockedTile(toTileY(centerY - i), toTileX(centerX + width / 2))))
              {
                leftBlocked = true;
              }
              else if ((isLockedTile(toTileY(centerY - height - i), toTileX(centerX - width / 2 + (facing == 2 ? -2 : 2)))) || 
                (isLockedTile(toTileY(centerY - i), toTileX(centerX - width / 2 + (facing == 2 ? -2 : 2)))) || 
                (isLockedTile(toTileY(centerY - height - i), toTileX(centerX - width / 2 + (facing == 2 ? -2 : 2)) + 1)) || 
                (isLockedTile(toTileY(centerY - i), toTileX(centerX - width / 2 + (facing == 2 ? -2 : 2)) + 1)) || 
                (isLockedTile(toTileY(centerY - height - i), toTileX(centerX + width / 2 + (facing == 2 ? -2 : 2)))) || 
                (isLockedTile(toTileY(centerY - i), toTileX(centerX + width / 2 + (facing == 2 ? -2 : 2)))))
              {
                leftCollide = true;
              } else
                return i > 6 ? -6 : -i;
            }
          }
          if (!rightBlocked) {
            if (centerY + i >= world.mapView.mapHeight) {
              rightBlocked = true;
              rightCollide = true;
            }
            if (!rightCollide)
              for (int j = 0; j < world.mapView.indices.length; j++) {
                if (checkTile(j))
                {
                  world.mapView.readTileInfo(probeBox, j);
                  if (GameScreen.rectsOverlap(centerX - width / 2, centerY - height + i, width, height, 
                    probeBox[0], probeBox[1], probeBox[2], probeBox[3])) {
                    rightBlocked = true;
                    rightCollide = true;
                    break;
                  }
                  if (GameScreen.rectsOverlap(centerX - width / 2 + (facing == 2 ? -1 : 1), centerY - height + i, width, height, 
                    probeBox[0], probeBox[1], probeBox[2], probeBox[3])) {
                    rightCollide = true;
                    break;
                  }
                }
              }
            if (!rightCollide) {
              if ((isLockedTile(toTileY(centerY - height + i), toTileX(centerX - width / 2))) || 
                (isLockedTile(toTileY(centerY + i), toTileX(centerX - width / 2))) || 
                (isLockedTile(toTileY(centerY - height + i), toTileX(centerX - width / 2) + 1)) || 
                (isLockedTile(toTileY(centerY + i), toTileX(centerX - width / 2) + 1)) || 
                (isLockedTile(toTileY(centerY - height + i), toTileX(centerX + width / 2))) || 
                (isLockedTile(toTileY(centerY + i), toTileX(centerX + width / 2))))
              {
                rightBlocked = true;
              }
              else if ((isLockedTile(toTileY(centerY - height + i), toTileX(centerX - width / 2 + (facing == 2 ? -2 : 2)))) || 
                (isLockedTile(toTileY(centerY + i), toTileX(centerX - width / 2 + (facing == 2 ? -2 : 2)))) || 
                (isLockedTile(toTileY(centerY - height + i), toTileX(centerX - width / 2 + (facing == 2 ? -2 : 2)) + 1)) || 
                (isLockedTile(toTileY(centerY + i), toTileX(centerX - width / 2 + (facing == 2 ? -2 : 2)) + 1)) || 
                (isLockedTile(toTileY(centerY - height + i), toTileX(centerX + width / 2 + (facing == 2 ? -2 : 2)))) || 
                (isLockedTile(toTileY(centerY + i), toTileX(centerX + width / 2 + (facing == 2 ? -2 : 2)))))
              {
                rightCollide = true;
                break;
              } else
                return i > 6 ? 6 : i;
            }
          }
          break;
        }
      }
    }
    // Reached in state 2, or when no free lane exists within 48 pixels on either side.
    return 0;
  }
  
  public final void onPause()
  {
    switch (state) {
    case 0: 
      // deathTimer alternates 0 and 1, so idleTimer advances only on every second call.
      deathTimer = ((byte)(deathTimer + 1));
      deathTimer = ((byte)(deathTimer % 2));
      if (deathTimer == 0) {
        idleTimer = ((byte)(idleTimer + 1));
        // The wrap matches onFinish: 8 idle frames (entries 49–56) while isRunning holds,
        // otherwise 3 (46–48).
        idleTimer = ((byte)(idleTimer % (isRunning() ? 8 : 3)));
      }
      
      break;
    case 3: 
      jumpPhase = ((byte)(jumpPhase + 1));
      jumpPhase = ((byte)(jumpPhase % 7));
      break;
    case 1: 
      comboCount = ((byte)(comboCount + 1));
      comboCount = ((byte)(comboCount % 6));
      // While GameMain flag 4 is positive, state 1 keeps moving in moveDir on each call.
      if (GameMain.getFlag(4) > 0)
        move(moveDir);
      break;
    case 4: 
      updateKnockback();
      
      updatePosition(false);
      
      // stepCount advances every second call. Starting from zero, it reaches 2 on the fourth call
      // and the sprite returns to state 0.
      waitTimer = ((byte)(waitTimer + 1));
      if (waitTimer > 1) {
        waitTimer = 0;
        stepCount = ((byte)(stepCount + 1));
      }
      
      if (stepCount > 1) {
        setState((byte)0);
      }
      break;
    case 28: 
      // attackFrame cycles 0–5 and selects entries 26–31 in onFinish.
      attackFrame = attackFrame + 1;
      attackFrame = attackFrame % 6;
      break;
    }
  }
  
  public final void onStart()
  {
    tickCount2 -= 1;
    
    super.onStart();
    
    if (state == 1) {
      // Reads the collision code of the tile under the center using 24-pixel tiles: center (50,
      // 100) reads row 4, column 2. Codes 10–13 each pair a cursor index with a map index (13: 2
      // and 3, 12: 3 and 2, 11: 0 and 1, 10: 1 and 0), and tmpPos carries the cursor position into
      // enterMap.
      switch (world.mapView.collisionAt(centerY / 24, centerX / 24)) {
      case 13: 
        world.mapView.computeCursorPos((byte)2, tmpPos);
        GameScreen.gameMain.enterMap((byte)3, tmpPos[0], tmpPos[1]);
        break;
      case 12: 
        world.mapView.computeCursorPos((byte)3, tmpPos);
        GameScreen.gameMain.enterMap((byte)2, tmpPos[0], tmpPos[1]);
        break;
      case 11: 
        world.mapView.computeCursorPos((byte)0, tmpPos);
        GameScreen.gameMain.enterMap((byte)1, tmpPos[0], tmpPos[1]);
        break;
      case 10: 
        world.mapView.computeCursorPos((byte)1, tmpPos);
        GameScreen.gameMain.enterMap((byte)0, tmpPos[0], tmpPos[1]);
      }
    }
  }
  
  public static boolean isRunning()
  {
    // The same condition gates updatePosition, so movement and the running animations stop
    // together.
    return (!GameMain.inGame) && (!GameScreen.endingShown);
  }
  
  public final void onFinish()
  {
    // Picks the animation entry by state. Example: state 1 with isRunning true and comboCount 5
    // draws entry 45. State 2 uses frameTimer directly, so entries 0–23.
    switch (state) {
    case 0: 
      resolveCollision((isRunning() ? 49 : 46) + idleTimer);
      break;
    case 1: 
      resolveCollision((isRunning() ? 40 : 34) + comboCount);
      break;
    case 2: 
      resolveCollision(frameTimer);
      break;
    case 3: 
      resolveCollision(26 + jumpPhase);
      break;
    case 4: 
      resolveCollision(24 + stepCount);
      break;
    case 28: 
      resolveCollision(26 + attackFrame);
    }
    
    drawHitEffects();
  }
  
  public final void onIdle()
  {
    if (state == 2) {
      // Each call advances the state-2 move by one frame.
      frameTimer = ((byte)(frameTimer + 1));
      
      // A stop other than index 0 ends the move and sends frameTimer back to 0, unless comboQueued is
      // set. In that case comboQueued is cleared once and the move runs on into the next stage.
      for (byte b = 1; b < stageStops.length; b = (byte)(b + 1)) {
        if (frameTimer == stageStops[b]) {
          if (comboQueued) {
            comboQueued = false;
          } else
            frameTimer = 0;
          break;
        }
      }
      
      // Going past the last stop (23) only happens when comboQueued carried the move through it. The
      // move then ends and coinValue drops to 0.
      if (frameTimer > stageStops[(stageStops.length - 1)]) {
        frameTimer = 0;
        coinValue = 0;
      }
      
      // Refreshes the slide offset, because costTable is indexed by the new frameTimer.
      setDirection(moveDir);
      
      updatePosition(false);
      
      if (frameTimer == 0) {
        setState((byte)0);
      }
      else if ((frameTimer == 17) || (frameTimer == 18) || (frameTimer == 19)) {
        // Frames 17, 18 and 19 request shifts of 4, -4 and 2.
        GameScreen.requestShift(frameTimer == 17 ? 4 : frameTimer == 18 ? -4 : 2);
      }
    }
    // Runs on every call in any state, but a target is tested only when frameTimer equals an entry
    // of triggerSteps.
    if (GameScreen.sprites != null) {
      for (int i = 0; i < GameScreen.spriteCount; i++)
        if ((GameScreen.sprites[i].groupId != groupId) && 
          (!isNonTarget(GameScreen.sprites[i]))) {
          byte step = 0;
          
          // The triggerSteps values are distinct, so at most one step matches per target per call.
          while (step < triggerSteps.length) {
            boolean hit = false;
            if (frameTimer == triggerSteps[step]) {
              Sprite target = GameScreen.sprites[i];
              
              updateHitbox(moveDir);
              hitBox = target.getBodyRect(hitBox);
              if ((GameScreen.rectsOverlap(tileBox[0], tileBox[1], tileBox[2], tileBox[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) && 
                (Math.abs(centerY - target.centerY) < 10))
              {
                // The attack lands only when checkDodge returns false.
                if (!target.checkDodge(DamageCalc.calcHitChance(this, target)))
                {
                  // The hit is counted only after rollCritical has run on the target.
                  rollCritical(target);
                  hit = true;
                }
              }
              
              if (hit) {
                switch (step) {
                case 0: 
                case 1: 
                  GameScreen.sprites[i].takeHit(this, GameScreen.chance(50), false);
                  
                  break;
                case 2: 
                case 3: 
                case 4: 
                  GameScreen.sprites[i].takeHit(this, GameScreen.chance(50), GameScreen.chance(50));
                  
                  break;
                case 5: 
                  GameScreen.sprites[i].takeHit(this, GameScreen.chance(50), true);
                }
                // comboActive makes comboCount2 rise once per call, however many targets are hit.
                if (!comboActive) {
                  comboActive = true;
                  comboCount2 += 1;
                  comboJustStarted = true;
                }
                world.showTargetInfo(target);
              }
            }
            step = (byte)(step + 1);
          }
        }
      // A call with a hit restarts the timer; otherwise it grows, and past 40 the combo count is
      // cleared.
      if (comboActive) {
        comboActive = false;
        comboTimer = 0;
      } else {
        comboTimer += 1;
      }
      if ((comboTimer > 40) && (comboCount2 > 0)) {
        comboCount2 = 0;
      }
    }
    
    // Set on every call, after the hit tests.
    world.canTalk = true;
  }
  
  private void resolveCollision(int action)
  {
    sharedTable.getEntry(action);
    
    frameNo = 0;
    // Draws the entry's parts from the last to the first, each twice: first with effectId, then
    // with frameSlot. The low 12 bits of xs[j] give the frame number and bits 12–14 a further draw
    // argument; for example 0x3005 gives frame 5 and value 3.
    for (int j = sharedTable.current.count - 1; j >= 0; j--) {
      frameNo = (sharedTable.current.xs[j] & 0xFFF);
      chooseEffect();
      
      renderMode = 0;
      
      SpriteSheet.sheets[sharedTable.current.frameIds[j]].getImage(frameNo, effectId);
      // Facing 3 anchors at centerX - entryWidth and passes 0. Other facings anchor at centerX -
      // (boxWidth - entryWidth) and pass 2.
      if (moveDir == 3) {
        ImageUtil.drawSprite(SpriteSheet.sheets[sharedTable.current.frameIds[j]].lastImage, sharedTable.current.ys[j], sharedTable.current.sizes[j], ViewOffsets.toLocalX(centerX - sharedTable.getEntryWidth()), ViewOffsets.toLocalY(centerY - sharedTable.getEntryHeight()), sharedTable.current.originX, sharedTable.current.originY, sharedTable.current.xs[j] >> 12 & 7, 0);
        SpriteSheet.sheets[sharedTable.current.frameIds[j]].getImage(frameNo, (byte)0, frameSlot);
        ImageUtil.drawSprite(SpriteSheet.sheets[sharedTable.current.frameIds[j]].lastImage, sharedTable.current.ys[j], sharedTable.current.sizes[j], ViewOffsets.toLocalX(centerX - sharedTable.getEntryWidth()), ViewOffsets.toLocalY(centerY - sharedTable.getEntryHeight()), sharedTable.current.originX, sharedTable.current.originY, sharedTable.current.xs[j] >> 12 & 7, 0);
      } else {
        ImageUtil.drawSprite(SpriteSheet.sheets[sharedTable.current.frameIds[j]].lastImage, sharedTable.current.ys[j], sharedTable.current.sizes[j], ViewOffsets.toLocalX(centerX - (sharedTable.getBoxWidth() - sharedTable.getEntryWidth())), ViewOffsets.toLocalY(centerY - sharedTable.getEntryHeight()), sharedTable.current.originX, sharedTable.current.originY, sharedTable.current.xs[j] >> 12 & 7, 2);
        SpriteSheet.sheets[sharedTable.current.frameIds[j]].getImage(frameNo, (byte)0, frameSlot);
        ImageUtil.drawSprite(SpriteSheet.sheets[sharedTable.current.frameIds[j]].lastImage, sharedTable.current.ys[j], sharedTable.current.sizes[j], ViewOffsets.toLocalX(centerX - (sharedTable.getBoxWidth() - sharedTable.getEntryWidth())), ViewOffsets.toLocalY(centerY - sharedTable.getEntryHeight()), sharedTable.current.originX, sharedTable.current.originY, sharedTable.current.xs[j] >> 12 & 7, 2);
      }
    }
  }
  
  public final void onAttack()
  {
    if (critState == -1) {
      return;
    }
    // The text rises one pixel per onLand call, from y 102 up to 94.
    GameScreen.drawText(MathUtils.graphics, "暴击！！", 88, 102 - critTimer, 17, 16742922, 0, (byte)3);
  }
  
  public final void onLand()
  {
    if (critState == -1) {
      return;
    }
    
    // Starting from 0, the ninth call pushes critTimer past 8 and clears critState, which stops
    // onAttack drawing.
    critTimer += 1;
    if (critTimer > 8) {
      critTimer = 0;
      critState = -1;
    }
  }
  
  public final void onReset() { if (GameScreen.sprites == null) {
      return;
    }
    // The first pass only looks for a target in front; any hit keeps the current facing.
    anyHit = false;
    for (int i = 0; i < GameScreen.spriteCount; i++) {
      if ((GameScreen.sprites[i].groupId != groupId) && (!isNonTarget(GameScreen.sprites[i]))) {
        updateHitbox(moveDir);
        hitBox = GameScreen.sprites[i].getBodyRect(hitBox);
        if ((GameScreen.rectsOverlap(tileBox[0], tileBox[1], tileBox[2], tileBox[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) && 
          (Math.abs(centerY - GameScreen.sprites[i].centerY) < 10))
        {
          anyHit = true;
          break;
        }
      }
    }
    
    if (anyHit) {
      return;
    }
    
    // nothing in front: turn around if a target is behind
    for (int i = 0; i < GameScreen.spriteCount; i++) {
      if ((GameScreen.sprites[i].groupId != groupId) && (!isNonTarget(GameScreen.sprites[i]))) {
        // Tests the box on the opposite side: 2 becomes 3, and any other moveDir tests 2. The
        // first target found there turns the sprite through onEnd.
        updateHitbox(moveDir == 2 ? (byte)3 : (byte)2);
        hitBox = GameScreen.sprites[i].getBodyRect(hitBox);
        if ((GameScreen.rectsOverlap(tileBox[0], tileBox[1], tileBox[2], tileBox[3], hitBox[0], hitBox[1], hitBox[2], hitBox[3])) && 
          (Math.abs(centerY - GameScreen.sprites[i].centerY) < 10)) {
          onEnd(moveDir == 2 ? (byte)3 : (byte)2);
          return;
        }
      }
    }
  }
  
  public final void onFire() {
    // Clears the shared combo state, which affects every instance.
    comboTimer = 0;
    comboCount2 = 0;
  }
  
  public final void onDie() {
    // Combos below 3 are not shown. The first draw after a new combo hit uses one colour pair and
    // clears comboJustStarted; later draws use another.
    if (comboCount2 < 3) {
      return;
    }
    if (comboJustStarted) {
      GameScreen.drawText(MathUtils.graphics, comboCount2 + "连击！", 175, 50, 24, 16777215, 16711680, (byte)3);
      
      comboJustStarted = false;
    } else {
      GameScreen.drawText(MathUtils.graphics, comboCount2 + "连击！", 175, 50, 24, 16773120, 0, (byte)3);
    }
  }
  
  public final void drawIndicator()
  {
    if (active) {
      super.drawIndicator();
    }
  }
  
  public final void onFrame(int ticks)
  {
    // Arms the countdown in updatePosition. A positive value returns the sprite to state 0 after
    // that many moves; 0 disables the countdown.
    extraCounter = ticks;
  }
}
