/*
 * Checks the route on one game that toRoute reaches once: the route map screen, the layout of its
 * tiles and branch, exits that open only once a tile is cleared, a tile that gets no new monsters
 * when entered again, and the last tile's boss up to the ending. The tests run in name order and
 * share routeIndex and routeState: c and d leave the player on tile 1, e walks to the last tile,
 * and f kills the boss found there. Tiles change by placing the player beside an exit and holding
 * the key toward it.
 */
package game.screen;

import static app.map.core.GameDriver.*;
import static game.screen.PlayDriver.*;
import static org.junit.Assert.*;

import app.data.Sprite;
import app.data.ViewOffsets;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The route: its map screen, its exits, travel between its tiles, the last tile and the boss's ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RouteTest {

   /**
    * Change in tile number for up, down, left and right, in KEY's order; up and down step by 4, so
    * the tiles lie in rows of four.
    */
   private static final int[] STEP = {-4, 4, -1, 1}, KEY = {UP, DOWN, LEFT, RIGHT};
   /**
    * Pixel spots just inside each exit, in the same direction order.
    */
   private static final int[][] NEAR_EXIT = {{216, 80}, {216, 230}, {50, 150}, {380, 150}};

   @BeforeClass
   public static void toPlay() {
      toRoute();
   }

   private static int tile() {
      return GameMain.route[GameMain.routeIndex];
   }

   /** The direction from the current tile to route entry i. */
   private static int dirTo(int i) {
      for (int d = 0; d < 4; d++) {
         if (tile() + STEP[d] == GameMain.route[i] && GameMain.isAdjacent(tile(), GameMain.route[i])) {
            return d;
         }
      }
      throw new AssertionError("not a neighbour: " + i);
   }

   /** Walks from beside the exit into it; returns whether the tile changed. */
   private static boolean walkOut(int d) {
      // Up to 30 frames, ending early once the tile changes; the three frames after release let
      // the new tile's set-up run.
      int from = GameMain.routeIndex;
      player().setPosition(NEAR_EXIT[d][0], NEAR_EXIT[d][1]);
      hold(KEY[d]);
      for (int i = 0; i < 30 && GameMain.routeIndex == from; i++) {
         frames(1);
      }
      release(KEY[d]);
      frames(3);
      return GameMain.routeIndex != from;
   }

   private static void clearTile() {
      for (Sprite m = monster(); m != null; m = monster()) {
         // One health point, so a single hit brings each monster down; the wait after the loop
         // needs the tile's state to reach 2, which test c opens the exits on.
         m.health = 1;
         kill(m);
      }
      waitUntil(new Condition() {
         public boolean holds() {
            return GameMain.routeState[GameMain.routeIndex] == 2;
         }
      }, 10000);
   }

   @Test
   public void a_theRouteMapOpensWithZeroOrMAndAnyOfItsKeysReturns() {
      // '0' and 'm' are passed as raw key codes; both open the route map (state 2), and 'm' closes
      // it again.
      press('0');
      assertEquals(2, GameScreen.stateId);
      press(FIRE);
      assertEquals(1, GameScreen.stateId);
      press('m');
      assertEquals(2, GameScreen.stateId);
      press('m');
      assertEquals(1, GameScreen.stateId);
   }

   @Test
   public void b_theRouteIsAPathOfNeighbouringTilesWithABranchAndItsEdgesOpenAlongIt() {
      int[] r = GameMain.route;
      int n = GameMain.routeLength;
      // The route holds routeLength entries in a path plus one extra entry at index n, the branch,
      // which must border some entry before n - 1.
      assertEquals(n + 1, r.length);
      boolean branchJoined = false;
      for (int i = 0; i < r.length; i++) {
         for (int j = 0; j < i; j++) {
            assertTrue(r[i] != r[j]);
         }
         if (i > 0 && i < n) {
            assertTrue(GameMain.isAdjacent(r[i - 1], r[i]));
         }
         branchJoined |= i < n - 1 && GameMain.isAdjacent(r[i], r[n]);
      }
      assertTrue(branchJoined);
      for (int d = 0; d < 4; d++) {
         int t = GameMain.getTileIndex(r[0] + STEP[d]);
         // From the first tile, an edge is open only where the neighbour is route entry 1 or the
         // branch.
         boolean open = GameMain.isAdjacent(r[0], r[0] + STEP[d]) && (t == 1 || t == n);
         assertEquals("edge " + d, open, GameMain.routeEdges[d]);
      }
   }

   @Test
   public void c_exitsOpenOnlyOnceTheTileIsClearedAndClosedOnesBlock() {
      assertEquals(1, GameMain.routeState[0]);
      int d = dirTo(1);
      // Tile 0 starts in state 1, and its exit toward entry 1 stays shut until the tile is
      // cleared.
      assertFalse(walkOut(d));
      clearTile();
      for (int shut = 0; shut < 4; shut++) {
         if (!GameMain.routeEdges[shut]) {
            assertFalse(walkOut(shut));
         }
      }
      assertTrue(walkOut(d));
      assertEquals(1, GameMain.routeIndex);
      assertEquals(1, GameMain.routeState[1]);
      assertNotNull(monster());
   }

   @Test
   public void d_aTileEnteredAgainGetsNoNewMonsters() {
      clearTile();
      // Going back to tile 0 and then to tile 1 again finds no monsters on either.
      assertTrue(walkOut(dirTo(0)));
      assertNull(monster());
      assertTrue(walkOut(dirTo(1)));
      assertNull(monster());
   }

   @Test
   public void e_theLastTileRunsItsScriptWhoseDialogReturnsToPlay() {
      final int last = GameMain.routeLength - 1;
      ViewOffsets.PAIR[1] = 0; // every marker's unit is of type 0: the boss's own flag still holds
      while (GameMain.routeIndex < last - 1) {
         clearTile();
         assertTrue(walkOut(dirTo(GameMain.routeIndex + 1)));
      }
      clearTile();
      int d = dirTo(last);
      player().setPosition(NEAR_EXIT[d][0], NEAR_EXIT[d][1]);
      // The key stays held until the boss appears, so its opening mode can be read at once.
      hold(KEY[d]);
      waitUntil(new Condition() {
         public boolean holds() {
            return boss() != null;
         }
      }, 10000);
      assertEquals(6, boss().state); // read as soon as it stands: mode 6 lasts 8 ticks
      release(KEY[d]);
      // Restores the second marker type to 1 once the boss stands, before its dialog starts.
      ViewOffsets.PAIR[1] = 1;
      waitUntil(new Condition() {
         public boolean holds() {
            return GameScreen.stateId == 29;
         }
      }, 10000);
      assertFalse(GameScreen.inMenu);
      pageDialogsUntilPlay();
   }

   /**
    * Returns the last group 5 sprite in the list, or null if there is none.
    */
   private static Sprite boss() {
      Sprite boss = null;
      for (int i = 0; i < GameScreen.spriteCount; i++) {
         if (GameScreen.sprites[i].groupId == 5) {
            boss = GameScreen.sprites[i];
         }
      }
      return boss;
   }

   @Test
   public void f_theBossDownRunsScript4AndTheEndingReturnsToTheMainMenu() {
      Sprite boss = boss();
      assertEquals(15, boss.monsterType);
      boss.health = 1;
      kill(boss);
      // Pages every dialog until the ending state (36) comes.
      waitUntil(new Condition() {
         public boolean holds() {
            if (GameScreen.stateId == 29) {
               press(FIRE);
            }
            return GameScreen.stateId == 36;
         }
      }, 30000);
      assertTrue(GameScreen.endingShown);
      // Sixteen frames for the ending to play; confirm is then pressed until the main menu (state
      // 2) returns.
      frames(16);
      pressUntil(FIRE, 2);
   }
}
