/*
 * Drives one monster or ally sprite through numbered states, reading its stats, speeds, timings
 * and frame numbers from MonsterData rows chosen by kindIndex. onStart forces the dying state when
 * health runs out, sets attack slide offsets and moves the sprite with collision checks. onPause
 * advances the per-state counters, runs the chase, wander and attack AI, applies hits to the
 * player and starts world scripts when a death animation ends. onFinish turns the current state
 * and counter into a frame number and draws its parts through sharedTable. onFrame stores the step
 * count that onPause's state-1 branch spends moving.
 */
package app.data;

import app.graphics.ImageUtil;
import app.map.core.MathUtils;
import app.map.tile.SpriteSheet;
import game.screen.GameScreen;

public final class Actor extends Sprite {
	/**
	 * Steps left in a move set by onFrame; state 1 in onPause spends one per call and returns to
	 * state 0 when none remain.
	 */
	private int moveSteps;
	/**
	 * Scratch centre points for updateAi's distance test, static and so shared by every Actor;
	 * they hold meaning only during that call.
	 */
	private static int targetCenterX;
	private static int targetCenterY;
	private static int selfCenterX;
	private static int selfCenterY;
	private byte idleFlag;
	private final byte[] frameDeltas = new byte[] { 3, 6 };
	/**
	 * Counts updateAi calls where the player is in reach and attackable; it resets to 0 when an
	 * attack starts.
	 */
	private int attackCount;
	/**
	 * Bounds handed to MathUtils.randomRange for the attackCount threshold, drawn anew on each
	 * check.
	 */
	private static final int[] attackDelayRange = new int[] { 5, 10 };

	public Actor(byte type, byte state, int tileX, int tileY, byte moveDir, GameScreen gameScreen, byte pendingFrame, boolean isPlayerTeam) {
		super(gameScreen);
		
		this.monsterType = type;
		placeOnTile(tileX, tileY);
		onEnd(moveDir);
		this.state = state;
		// Types below 14, other than type 1, share MonsterData row 0. Every other type uses its
		// own row.
		kindIndex = type < 14 && this.monsterType != 1 ? (byte) 0 : type;
		boolean onPlayerTeam = isPlayerTeam;

		byte initialFrame = pendingFrame;
		Actor self = this;
		// Re-applied once kindIndex is set, because the onEnd call above computed the step offsets
		// from MonsterData.costs before kindIndex held this actor's row.
		self.applyDirection(self.facing);
		Actor statsOwner = self;
		self.shieldHeight = MonsterData.powers[statsOwner.kindIndex];
		statsOwner.baseY = MonsterData.modes[statsOwner.kindIndex];
		statsOwner.width = MonsterData.powers[statsOwner.kindIndex];
		statsOwner.height = MonsterData.ranges[statsOwner.kindIndex];

		// Group 5 is the player's side and group 2 is hostile; applyMovement, onPause and the
		// weapon effect below test these values.
		self.groupId = (byte) (onPlayerTeam ? 5 : 2);

		Actor levelOwner = self;
		// Allies always get level 35. Foes get a random level from 35 to 36 when the player is at
		// or below 35, otherwise from 33 to 35, and the result is capped at 80.
		if (self.groupId == 5)
			levelOwner.level = 35;
		else if (GameScreen.player.level <= 35)
			levelOwner.level = (byte) MathUtils.randomRange(35, 36);
		else if (GameScreen.player.level >= 35)
			levelOwner.level = (byte) MathUtils.randomRange(33, 35);
		else
			levelOwner.level = (byte) MathUtils.randomRange(GameScreen.player.level - 1, GameScreen.player.level + 1);
		if (levelOwner.level > 80)
			levelOwner.level = 80;

		self.health = DamageCalc.calcMaxHealth(self);

		Sprite linearSource = self;
		DamageCalc.lastDamage = (int) (10L * GameScreen.fixedSqrt(linearSource.level) >> 10);

		DamageCalc.lastDamage *= MathUtils.randomRange(60, 120);
		DamageCalc.lastDamage /= 100;
		DamageCalc.lastDamage += linearSource.level;
		if (linearSource.groupId == 2) {
			int damage = DamageCalc.lastDamage;
		} else {
			int doubled = DamageCalc.lastDamage << 1;
		}

		Sprite cubicSource = self;
		// Leaves DamageCalc.lastDamage as 4 times fixedSqrt of level cubed, shifted right 10 bits,
		// then scaled by a random 60–120 percent and cut to 70 percent.
		DamageCalc.lastDamage = (int) (4L * GameScreen.fixedSqrt(cubicSource.level * cubicSource.level * cubicSource.level) >> 10);

		DamageCalc.lastDamage *= MathUtils.randomRange(60, 120);
		DamageCalc.lastDamage /= 100;

		DamageCalc.lastDamage *= 7;
		DamageCalc.lastDamage /= 10;

		if (cubicSource.groupId == 2) {
			int damage = DamageCalc.lastDamage;
		} else {
			int doubled = DamageCalc.lastDamage << 1;
		}

		byte frameValue = initialFrame;
		Actor frameOwner = self;
		// Only hostile actors keep the pendingFrame value as weaponEffect; allies keep -1.
		self.weaponEffect = -1;
		if (frameOwner.groupId == 2)
			frameOwner.weaponEffect = frameValue;

		// The spawn tick lets applyMovement recognise this actor among GameScreen.sprites.
		recordSpawnTick();
		idleFlag = 0;
	}

	public final void setState(byte state) {
		super.setState(state);
	}

	/**
	 * Skipped while a menu is open. Collision is checked only against sprites of the same group,
	 * not against those in states 3, 5, 6, 7 or 8.
	 */
	private void applyMovement() {
		if (GameScreen.inMenu)
			return;

		clampToWorld(true);
		resolveMove();
		snapTiles();
		for (int i = 0; i < GameScreen.spriteCount; i++) {
			// A sprite sharing this actor's spawnTick is passed over, which keeps the actor from
			// colliding with itself.
			if (!(GameScreen.sprites[i].groupId != groupId || GameScreen.sprites[i].spawnTick == spawnTick))
				switch (GameScreen.sprites[i].state) {
				case 3:
				case 5:
				case 6:
				case 7:
				case 8:
					break;
				default:
					checkCollision(GameScreen.sprites[i].centerX, GameScreen.sprites[i].centerY, GameScreen.sprites[i].width, GameScreen.sprites[i].height);
					break;
				}
		}

		// The position changes only after every collision check has run against the pre-move
		// position.
		centerX += xMove;
		centerY += yMove;
	}

	/**
	 * True when a box rectWidth by rectHeight, whose left edge is half of shieldHeight left of
	 * centerX and whose bottom is centerY, meets the screen at the current scroll;
	 * resolveCollision uses it to skip drawing off-screen frames.
	 */
	public final boolean isOverlapping(int rectWidth, int rectHeight) {
		if (GameScreen.rectsOverlap(centerX - shieldHeight / 2, centerY - rectHeight, rectWidth, rectHeight, GameScreen.scrollX, GameScreen.scrollY, MathUtils.WIDTH, MathUtils.HEIGHT))
			return true;
		else
			return false;
	}

	/**
	 * Fills out as x, y, width, height with the body standing on centerY; e.g. centerX 100,
	 * centerY 200, shieldHeight 20, baseY 30 gives 90, 170, 20, 30.
	 */
	public final int[] getBodyRect(int[] out) {
		out[2] = shieldHeight;
		out[3] = baseY;
		out[1] = centerY - baseY;
		out[0] = centerX - shieldHeight / 2;
		return out;
	}

	/**
	 * Reach only counts while facing left (2) or right (3) and within 10 pixels of the player
	 * vertically. The reach box is MonsterData.limits wide, ending at centerX when facing left and
	 * starting there when facing right. Any other moveDir gives false.
	 */
	private boolean isInAttackRange() {
		if (GameScreen.inMenu)
			return false;

		switch (moveDir) {
		case 2:
			if (Math.abs(centerY - GameScreen.player.centerY) < 10)
				if (GameScreen.rectsOverlap(GameScreen.player.centerX - GameScreen.player.shieldHeight / 2, GameScreen.player.centerY - GameScreen.player.baseY, GameScreen.player.shieldHeight, GameScreen.player.baseY, centerX - MonsterData.limits[kindIndex], centerY - baseY, MonsterData.limits[kindIndex], baseY))
					return true;
			break;
		case 3:
			if (Math.abs(centerY - GameScreen.player.centerY) < 10)
				if (GameScreen.rectsOverlap(GameScreen.player.centerX - GameScreen.player.shieldHeight / 2, GameScreen.player.centerY - GameScreen.player.baseY, GameScreen.player.shieldHeight, GameScreen.player.baseY, centerX, centerY - baseY, MonsterData.limits[kindIndex], baseY))
					return true;
			break;
		}
		return false;
	}

	private void updateAi() {
		// coinValue works as a delay: the AI does nothing until it counts down to 0, and a
		// finished attack sets it to 10–20.
		coinValue--;
		if (coinValue > 0)
			return;

		if (isInAttackRange()) {
			if (isTargetAttackable()) {

				Actor self = this;
				attackCount++;
				int decision;
				// With the bounds 5 and 10 the attack starts on the fifth to tenth eligible call;
				// the threshold is re-rolled each time.
				if (self.attackCount >= MathUtils.randomRange(attackDelayRange[0], attackDelayRange[1])) {
					self.attackCount = 0;
					decision = 1;//decision taken
				} else {
					decision = 0;//decision not taken
				}
				if (decision != 0) {
					int nextState = 2;
					Actor actor = this;
					super.setState((byte) nextState);
				}
			}
			return;
		}

		// Chase radius for this kind; the player is chased when the squared centre distance is
		// under its square, e.g. gaps 30 and 40 give 2500, under 3600 for a radius of 60.
		byte range = MonsterData.hundreds[kindIndex];

		Actor self = this;
		targetCenterX = GameScreen.player.centerX + GameScreen.player.shieldHeight / 2;
		targetCenterY = GameScreen.player.centerY - GameScreen.player.baseY / 2;
		selfCenterX = self.centerX + self.shieldHeight / 2;
		selfCenterY = self.centerY - self.baseY / 2;
		boolean lock = (Math.abs(targetCenterX - selfCenterX) * Math.abs(targetCenterX - selfCenterX) + Math.abs(targetCenterY - selfCenterY) * Math.abs(targetCenterY - selfCenterY) < range * range);
		if (lock) {
			if (state != 1) {
				int nextState = 1;
				Actor actor = this;
				super.setState((byte) nextState);
			}

			int dx = GameScreen.player.centerX - centerX;
			int dy = GameScreen.player.centerY - centerY;
			// Faces along the larger gap, preferring vertical on a tie: dx 5, dy -20 picks 0 (up),
			// dx 30, dy 10 picks 3 (right).
			if (Math.abs(dx) <= Math.abs(dy)) {
				onEnd(dy > 0 ? (byte) 1 : (byte) 0);
				return;
			}
			onEnd(dx > 0 ? (byte) 3 : (byte) 2);
		} else {
			Actor wanderer = this;
			if (!GameScreen.inMenu) {
				// wanderTimer cycles 0 to 14. On each wrap the actor takes a random direction and
				// randomly stands (0) or walks (1).
				wanderer.wanderTimer++;
				wanderer.wanderTimer %= 15;
				if (wanderer.wanderTimer == 0) {
					wanderer.onEnd((byte) MathUtils.randomRange(0, 3));
					if (MathUtils.randomRange(0, 1) == 0) {
						int nextState = 1;
						Actor actor = wanderer;
						super.setState((byte) nextState);
						return;
					}
					int nextState = 0;
					Actor actor = wanderer;
					super.setState((byte) nextState);
				}
			}
		}
	}

	private boolean isTargetAttackable() {
		if (GameScreen.inMenu)
			return false;

		// A player in state 3 or 5 cannot be attacked.
		switch (GameScreen.player.state) {
		case 3:
		case 5:
			return false;
		default:
			return true;
		}
	}

	public final void onStart() {
		super.onStart();

		// Any state other than 3 or 5 turns into state 3 once health is 0 or less, so the death
		// animation starts once.
		if (state != 5 && health <= 0 && state != 3) {
			int nextState = 3;
			Actor actor = this;
			super.setState((byte) nextState);
		}

		switch (state) {

		case 1:
			// State 1 moves only on calls where chargeTime is 0.
			if (chargeTime == 0)
				break;
			return;

		case 2:
			Actor attacker = this;
			attacker.altOffset = 0;
			// During an attack the slide offset follows routeTable per attack frame, negated when
			// facing left; past the table's end the old offset stays.
			if (attacker.frameTimer < MonsterData.routeTable[attacker.kindIndex].length) {
				switch (attacker.moveDir) {
				case 2:
					attacker.slideOffsetX = (byte) -MonsterData.routeTable[attacker.kindIndex][attacker.frameTimer];
					break;
				case 3:
					attacker.slideOffsetX = MonsterData.routeTable[attacker.kindIndex][attacker.frameTimer];
					break;
				}
			}
			break;

		case 3:
		case 4:
		case 9:
			updateKnockback();
			break;
		case 5:
			// State 5 and the states without a case here return before applyMovement, so they
			// never move.
			return;
		default:
			return;
		}

		applyMovement();
	}

	public final void onPause() {
		switch (state) {
		case 0:
			// In states 0 and 1 the animation counter advances on every second call and wraps at
			// the kind's frame count.
			deathTimer++;
			if (deathTimer > 1) {
				deathTimer = 0;
				idleTimer++;
			}
			idleTimer %= MonsterData.counters[kindIndex];
			updateAi();
			return;

		case 1:
			chargeTime++;
			if (chargeTime > 1) {
				chargeTime = 0;
				comboCount++;
			}
			comboCount %= MonsterData.levelBytes[kindIndex];

			// A move started by onFrame takes priority over the AI until its steps run out.
			if (moveSteps > 0) {
				centerX += idleOffsetX;
				centerY += idleOffsetY;
				moveSteps--;
				if (moveSteps <= 0) {
					int nextState = 0;
					super.setState((byte) nextState);

					// While a menu is open, the world script resumes once no hostile sprite still
					// has extraCounter at 1 or more.
					if (GameScreen.inMenu) {

						boolean allCleared = true;
						for (int idx = 0; idx < GameScreen.spriteCount; idx++) {
							if (GameScreen.sprites[idx].groupId == 2 && GameScreen.sprites[idx].extraCounter >= 1)
								allCleared = false;
						}
						if (allCleared) {
							world.resumeScript();
						}
					}
				}
				return;
			}

			updateAi();
			break;

		case 2:
			Actor attacker = this;
			// Only kinds with ones equal to 1 deal melee hits, on the attack frames listed in
			// jumpTable, if the player is in reach, attackable and fails the dodge roll.
			if (MonsterData.ones[attacker.kindIndex] == 1) {
				int onHitFrame = 0;
				for (int k = 0; k < MonsterData.jumpTable[attacker.kindIndex].length; k++)
					if (attacker.ammoCount == 0 && attacker.frameTimer == MonsterData.jumpTable[attacker.kindIndex][k]) {
						onHitFrame = 1;
						break;
					}
				if (onHitFrame != 0) {
					if (attacker.isInAttackRange())
						if (attacker.isTargetAttackable() && !GameScreen.player.checkDodge(DamageCalc.calcHitChance(attacker, GameScreen.player))) {
							attacker.rollCritical(GameScreen.player);
							GameScreen.player.takeHit(attacker, true, false);
						}
				}
			}

			ammoCount++;
			if (ammoCount > 0) {
				ammoCount = 0;
				frameTimer++;
			}
			// When frameTimer wraps to 0 the attack is over: the AI waits 10–20 calls and the
			// state returns to 0.
			frameTimer %= MonsterData.tierSizes[kindIndex];
			if (frameTimer == 0 && ammoCount == 0) {
				coinValue = MathUtils.randomRange(10, 20);
				idleFlag = 0;
				if (state != 0) {
					int nextState = 0;
					Actor actor = this;
					super.setState((byte) nextState);
					return;
				}
			}
			break;

		case 3:
			// The death sequence runs steps plus 4 phases, one every second call; when it wraps to
			// 0 the actor enters state 5.
			cooldown++;
			if (cooldown > 1) {
				jumpPhase++;
				cooldown = 0;
			}
			jumpPhase %= MonsterData.steps[kindIndex] + 4;
			if (jumpPhase == 1 && cooldown == 0) {
				return;
			}
			if (jumpPhase == 0 && cooldown == 0) {
				int nextState = 5;
				Actor actor = this;
				super.setState((byte) nextState);

				// On a hidden map, script 7 runs if updates are off. Otherwise, while drawing is
				// off, the second such death turns drawing on and runs script 8. Elsewhere only an
				// ally's death runs script 4.
				if (GameScreen.mapHidden) {
					if (!GameScreen.updateEnabled) {
						world.runScript(7, true);
						return;
					}
					if (!GameScreen.drawEnabled) {
						GameScreen.mapStep++;
						if (GameScreen.mapStep >= 2) {
							GameScreen.drawEnabled = true;
							world.runScript(8, true);
							return;
						}
					}
				} else
					if (groupId == 5) {
						world.runScript(4, true);
						return;
					}
			}
			break;

		case 4:
			stepCount++;
			// Returns to state 0 after MonsterData.rates calls.
			if (stepCount > MonsterData.rates[kindIndex] - 1) {
				int nextState = 0;
				Actor actor = this;
				super.setState((byte) nextState);
				return;
			}
			break;

		case 6:
			burstCount++;
			if (burstCount > 1) {
				burstCount = 0;
				recoilTimer++;
			}
			// Recoil lasts four recoilTimer steps, advancing every second call, then returns to
			// state 0.
			if (recoilTimer > 3) {
				int nextState = 0;
				Actor actor = this;
				super.setState((byte) nextState);
				return;
			}
			break;

		case 9:
			swingPhase++;
			if (swingPhase > MonsterData.steps[kindIndex] - 1) {
				int nextState = 0;
				Actor actor = this;
				super.setState((byte) nextState);
				return;
			}
			break;
		default:
			break;
		}
	}

	public final void onFrame(int steps) {
		// A count of 0 or less starts no move, since onPause only moves while moveSteps is above
		// 0.
		moveSteps = steps;
	}

	public final void onFinish() {
		// States with no case here keep frameNo at -1 and draw no body, though hit effects still
		// draw.
		frameNo = -1;
		switch (state) {
		case 0:
			frameNo = MonsterData.thresholdsC[kindIndex] + idleTimer;
			resolveCollision(frameNo);
			break;

		case 1:
			frameNo = MonsterData.thresholdsB[kindIndex] + comboCount;
			resolveCollision(frameNo);
			break;

		case 2:
			frameNo = MonsterData.thresholdsA[kindIndex] + frameTimer;
			resolveCollision(frameNo);
			break;

		case 3:
			// The first steps death phases play thresholdsE frames in order. Kind 15 keeps
			// counting into the later phases, while other kinds hold the last frame; e.g. steps 5
			// and jumpPhase 6 draws thresholdsE plus 4.
			if (jumpPhase < MonsterData.steps[kindIndex]) {
				frameNo = MonsterData.thresholdsE[kindIndex] + jumpPhase;
			} else if (kindIndex == 15) {
				frameNo = MonsterData.thresholdsE[kindIndex] + jumpPhase;
			} else
				if (jumpPhase - MonsterData.steps[kindIndex] < 4) {
					frameNo = MonsterData.thresholdsE[kindIndex] + MonsterData.steps[kindIndex] - 1;
				} else {
					frameNo = 104 + (jumpPhase - MonsterData.steps[kindIndex] - 4);
				}
			resolveCollision(frameNo);
			break;

		case 4:
			frameNo = MonsterData.thresholdsD[kindIndex] + stepCount;
			resolveCollision(frameNo);
			break;

		case 6:
			frameNo = 104 + recoilTimer;
			resolveCollision(frameNo);
			break;

		case 9:
			frameNo = MonsterData.thresholdsE[kindIndex] + swingPhase;
			resolveCollision(frameNo);
			break;
		default:
			break;
		}
		drawHitEffects();
	}

	/**
	 * Draws entry i's parts from last to first, so part 0 ends up on top. Each part's image number
	 * is the low 12 bits of xs, and bits 12–14 go to drawSprite.
	 */
	private void resolveCollision(int i) {
		sharedTable.getEntry(i);
		if (!isOverlapping(sharedTable.current.originX, sharedTable.current.originY)) {
			return;
		}
		frameNo = 0;
		for (int part = sharedTable.current.count - 1; part >= 0; part--) {
			frameNo = sharedTable.current.xs[part] & 0xfff;
			chooseEffect();
			// Effect ids 70 to 82 apply only to sheet 17 parts; on other sheets they are dropped
			// to -1.
			if (effectId >= 70 && effectId <= 82 && sharedTable.current.frameIds[part] != 17)
				effectId = -1;
			SpriteSheet.sheets[sharedTable.current.frameIds[part]].getImage(frameNo, effectId);
			// Facing left passes 2 rather than 0 as the last int argument and shifts the x origin
			// by the box width minus the entry width. Frames 4 and 5 of sheet 22 also pass true.
			if (moveDir == 2) {

				boolean specialFrame = false;
				if (sharedTable.current.frameIds[part] == 22)
					switch (frameNo) {
					case 4:
					case 5:
						specialFrame = true;
						break;
					}
				if (specialFrame)
					ImageUtil.drawSprite(SpriteSheet.sheets[sharedTable.current.frameIds[part]].lastImage, 
							sharedTable.current.ys[part], sharedTable.current.sizes[part], 
							ViewOffsets.toLocalX(centerX - (sharedTable.getBoxWidth() - sharedTable.getEntryWidth())), 
							ViewOffsets.toLocalY(centerY - sharedTable.getEntryHeight()),
							sharedTable.current.originX, sharedTable.current.originY, 
							sharedTable.current.xs[part] >> 12 & 7, 2, true);
				else
					ImageUtil.drawSprite(SpriteSheet.sheets[sharedTable.current.frameIds[part]].lastImage, 
							sharedTable.current.ys[part], sharedTable.current.sizes[part], 
							ViewOffsets.toLocalX(centerX - (sharedTable.getBoxWidth() - sharedTable.getEntryWidth())), 
							ViewOffsets.toLocalY(centerY - sharedTable.getEntryHeight()),
							sharedTable.current.originX, sharedTable.current.originY, 
							sharedTable.current.xs[part] >> 12 & 7, 2);
			} else
				ImageUtil.drawSprite(SpriteSheet.sheets[sharedTable.current.frameIds[part]].lastImage, 
						sharedTable.current.ys[part], sharedTable.current.sizes[part], 
						ViewOffsets.toLocalX(centerX - sharedTable.getEntryWidth()), 
						ViewOffsets.toLocalY(centerY - sharedTable.getEntryHeight()),
						sharedTable.current.originX, sharedTable.current.originY, 
						sharedTable.current.xs[part] >> 12 & 7, 0);
		}
		// Restores the full-screen clip, which drawSprite may have narrowed.
		MathUtils.graphics.setClip(0, 0, MathUtils.WIDTH, MathUtils.HEIGHT);
	}

	/**
	 * Sets the per-step offset at the kind's speed: 0 is -y, 1 is +y, 2 is -x and 3 is +x. Other
	 * values leave the offsets unchanged.
	 */
	private void applyDirection(byte direction) {
		switch (direction) {
		case 0:
			idleOffsetX = 0;
			idleOffsetY = (byte) -MonsterData.costs[kindIndex];
			break;
		case 1:
			idleOffsetX = 0;
			idleOffsetY = MonsterData.costs[kindIndex];
			return;
		case 2:
			idleOffsetX = (byte) -MonsterData.costs[kindIndex];
			idleOffsetY = 0;
			return;
		case 3:
			idleOffsetX = MonsterData.costs[kindIndex];
			idleOffsetY = 0;
		}
	}

	public final void onEnd(byte direction) {
		// moveDir keeps the last horizontal direction, which reach and mirroring use while the
		// actor walks up or down.
		switch (direction) {

		case 2:
		case 3:
			moveDir = direction;
			break;

		default:
			break;
		}
		facing = direction;
		applyDirection(direction);
	}
}
