/*
 * Plays on the route's first map, reached once by toRoute, and checks walking against walls, the
 * camera, attacks and combos, the damage formulas, monster behaviour and the player's death. The
 * tests run in name order on one live game and share its player and monsters, so each starts where
 * the last one stopped; f, which kills the player, has to stay last. Input goes through
 * GameDriver's key presses and frame waits. Positions, health and difficulty are sometimes set
 * directly to skip play, and private game fields are read with peek.
 */
package game.screen;

import static app.map.core.GameDriver.*;
import static game.screen.PlayDriver.*;
import static org.junit.Assert.*;

import app.data.DamageCalc;
import app.data.Fighter;
import app.data.MonsterData;
import app.data.Sprite;
import app.map.tile.MapLayer;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play on the route's first map: walking, the camera, attacks and combos, monsters, the HUD and the player's death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayFightTest {

   /**
    * Runs once for the whole class, so every test acts on the same route map.
    */
   @BeforeClass
   public static void toPlay() {
      toRoute();
   }

   /**
    * The two frames after release let the last step land before the position is read; the result
    * is {centerX, centerY}.
    */
   private static int[] walk(int key, int frameCount) {
      hold(key);
      frames(frameCount);
      release(key);
      frames(2);
      return new int[] {player().centerX, player().centerY};
   }

   /**
    * The same 24 px offset kill uses; the right press turns the player to face the monster.
    */
   private static void besides(Sprite m) {
      player().setPosition(m.centerX - 24, m.centerY);
      press(RIGHT);
   }

   @Test
   public void a_collisionCodesHoldThePlayerWhoWalksFourWaysAndTheCameraFollows() {
      Sprite p = player();
      MapLayer map = p.world.mapView;
      assertEquals(1, map.mapData[0][0]);
      assertEquals(10, map.collisionAt(1, 8));
      assertEquals(6, map.mapData[2][16]);
      assertTrue(p.isLockedTile(2, 16));
      int x = p.centerX, y = p.centerY;
      assertTrue(walk(RIGHT, 5)[0] > x);
      assertTrue(walk(DOWN, 5)[1] > y);
      // Fifty frames up reach the top wall, so six more frames must leave y unchanged.
      int[] up = walk(UP, 50);
      assertEquals(up[1], walk(UP, 6)[1]);
      assertTrue("top wall rows 0-1 end at 48: " + up[1], up[1] >= 48 && up[1] < 80);
      int[] left = walk(LEFT, 62);
      assertEquals(left[0], walk(LEFT, 6)[0]);
      assertTrue("left wall ends at 24: " + left[0], left[0] >= 24 && left[0] < 48);
      assertEquals(0, GameScreen.scrollX);
      int right = walk(RIGHT, 19)[0];
      int width = p.world.mapView.mapWidth;
      // The camera keeps the player 88 px (half the 176 px view) from the left edge, clamped to
      // the map: right 200 on a 480 px map gives min(112, 304) = 112.
      assertEquals(Math.max(0, Math.min(right - 88, width - 176)), GameScreen.scrollX);
      p.setPosition(100, 150);
      hold(LEFT);
      // Down must already be held when left is let go, or nothing moves the player down
      // afterwards.
      hold(DOWN); // pressed before left is let go, as a user turns
      release(LEFT);
      int y1 = p.centerY;
      frames(3);
      release(DOWN);
      assertTrue(p.centerY > y1);
   }

   @Test
   public void b_anAttackLowersTheMonstersHpAndShowsItInTheTargetPanel() {
      Sprite m = monster();
      int hp = m.health;
      // Up to ten tries, since a swing can miss; the loop stops at the first hit that lowers
      // health.
      for (int i = 0; i < 10 && m.health == hp; i++) {
         besides(m);
         press(FIRE);
         frames(6);
      }
      assertTrue(m.health < hp);
      // the panel is set just after the hit, in the same step: wait for it
      final Object world = player().world;
      final int kind = m.monsterType;
      waitUntil(new Condition() {
         public boolean holds() {
            return peekInt(world, "panelIndex") == kind;
         }
      }, 5000);
      assertNotNull(MonsterData.names[m.monsterType]);
      assertFalse(GameScreen.mapHidden);
   }

   /**
    * Polls the attack every few ms: the largest frameTimer seen, pressing once more at frame 2 when asked.
    * An attack that a monster's hit breaks off, or whose second press the test was too slow to make at
    * frame 2, is run again.
    */
   private static int attack(boolean chain) throws InterruptedException {
      final Sprite p = player();
      Condition idle = new Condition() {
         public boolean holds() {
            return p.state == 0;
         }
      };
      // pressIf checks this under the canvas lock, so the second press reaches a frame only while
      // the attack is still at frame 2.
      Condition atTwo = new Condition() {
         public boolean holds() {
            return p.state == 2 && p.frameTimer == 2;
         }
      };
      for (int round = 0; round < 10; round++) {
         // Presses only when the player is idle, so the press starts a new attack instead of
         // queuing a combo step.
         while (!pressIf(FIRE, idle)) {
            Thread.sleep(5);
         }
         int max = 0;
         // A single attack makes no second press, so both flags start true and only state 4 or 9
         // can force a retry.
         boolean pressed = !chain, inTime = !chain;
         long end = System.currentTimeMillis() + 4000;
         // Polls until the attack leaves state 2, or for at most 4 s, keeping the largest
         // frameTimer seen.
         while (System.currentTimeMillis() < end && p.state == 2) {
            max = Math.max(max, p.frameTimer);
            if (!pressed && p.frameTimer >= 2) {
               pressed = true;
               inTime = pressIf(FIRE, atTwo);
            }
            Thread.sleep(5);
         }
         if (inTime && p.state != 4 && p.state != 9) {
            return max;
         }
      }
      // Ten failed rounds give -1.
      return -1;
   }

   @Test
   public void c_aPressInsideTheComboWindowChainsTheNextStage() throws InterruptedException {
      attack(false); // runs out a combo step an earlier press may have queued
      assertTrue(attack(false) < Fighter.stageStops[1]);
      int chained = attack(true);
      // A chained attack must reach the second stage's stop, but not the fourth's.
      assertTrue("" + chained, chained >= Fighter.stageStops[1] && chained < Fighter.stageStops[3]);
   }

   @Test
   public void d_damageAndHitChanceFollowTheLevelsAndTheDifficulty() {
      Sprite p = player(), m = monster();
      assertEquals(40, p.level);
      // A level 40 player has 810 max health; a level 1 monster gets (30 + 0) * 15 / 10 = 45.
      assertEquals(810, DamageCalc.calcMaxHealth(p));
      assertEquals((30 + (m.level - 1) * 20) * 15 / 10, DamageCalc.calcMaxHealth(m));
      // At monster level 1: (10 + 0) / 4 is 2, 2 / 2 is 1, so the chance is 87 * 99 / 100 = 86.
      assertEquals(87 * (100 - (10 + (m.level - 1) / 4) / 2) / 100, DamageCalc.calcHitChance(p, m));
      int hp = m.health;
      m.takeHit(p, false, false);
      // Expected base damage at monster level 1: 298 - 12 * 8 / 10 = 298 - 9 = 289. The accepted
      // range runs from 80 % of that up to twice 120 %.
      int cut = 298 - (12 + (m.level - 1) * 5) * 8 / 10;
      int lost = hp - m.health;
      assertTrue(lost + " of " + cut, lost >= cut * 80 / 100 && lost <= cut * 120 / 100 * 2);
      int[] percent = {75, 80, 85};
      // Each mode scales the monster's attack by 75, 80 or 85 percent. The loop leaves the
      // difficulty at mode 2 for the later tests.
      for (byte mode = 0; mode < 3; mode++) {
         GameScreen.difficulty = mode;
         hp = p.health;
         p.takeHit(m, false, false);
         int d = (25 + (m.level - 1) * 7) * percent[mode] / 100 - 207;
         lost = hp - p.health;
         // When the scaled attack minus 207 is zero or less (for example 25 * 75 / 100 - 207 =
         // -189 at level 1), a hit still takes 1 or 2 health.
         assertTrue(mode + ": " + lost, d <= 0 ? lost == 1 || lost == 2 : lost >= d * 80 / 100 && lost <= d * 120 / 100 * 2);
      }
   }

   @Test
   public void e_monstersMoveAttackAndDie() {
      final Sprite m = monster();
      // Straight below or above it and out of its 100 px range, the player is not chased.
      final int dy = m.centerY > 160 ? -130 : 130;
      player().setPosition(m.centerX, m.centerY + dy);
      frames(3);
      waitUntil(new Condition() {
         public boolean holds() {
            player().setPosition(m.centerX, m.centerY + dy);
            // The player is put back every poll, because the monster moves.
            return m.state == 0 || m.facing != (dy > 0 ? 1 : 0);
         }
      }, 20000);
      // A new type 0 unit, built outside the sprite list, gives the vertical step that the monster
      // type's cost table sets.
      Sprite down = DamageCalc.createUnit((byte) 0, (byte) 0, 3, 3, (byte) 1, player().world, (byte) -1, false);
      down.clampToWorld(false); // the step it takes standing or walking
      assertEquals(MonsterData.costs[0], down.yMove);
      final int x = m.centerX, y = m.centerY, hp = player().health;
      waitUntil(new Condition() {
         public boolean holds() {
            return m.centerX != x || m.centerY != y;
         }
      }, 20000);
      // Each poll sleeps 5 ms, so every 200th poll, when the player is moved back into reach,
      // comes about once a second.
      waitUntil(new Condition() {
         int polls;

         public boolean holds() {
            if (polls++ % 200 == 0) {
               besides(m); // within its reach, once a second
            }
            return player().health < hp;
         }
      }, 60000);
      // kill returns as soon as state 3 or 5 shows; the wait that follows requires state 5 itself.
      kill(m);
      waitUntil(new Condition() {
         public boolean holds() {
            return m.state == 5;
         }
      }, 10000);
   }

   @Test
   public void f_thePlayerDiesWhenHpIsGone() {
      final Sprite p = player();
      assertNotNull(monster());
      // One health point, so the next monster hit kills the player.
      p.health = 1;
      waitUntil(new Condition() {
         int polls;

         public boolean holds() {
            Sprite m = monster();
            if (p.state != 3 && m != null && polls++ % 200 == 0) {
               besides(m); // within the monster's reach, once a second
            }
            return p.state == 3;
         }
      }, 60000);
      int x = p.centerX;
      // A dead player stays in state 3, and the right key moves them no further.
      walk(RIGHT, 6);
      assertEquals(x, p.centerX);
      assertEquals(3, p.state);
   }
}
