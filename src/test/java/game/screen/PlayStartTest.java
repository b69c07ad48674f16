/*
 * Starts a new game the way a user does and follows it from the difficulty popup through the
 * three-chapter story, the first dialog, the elder's exit, the tutorial map and its three kills,
 * up to the route's first map. The class has no set-up method: test a opens the game through
 * toDifficulty, and the tests run in name order, each starting where the previous one stopped.
 * Checks read GameMain and GameScreen statics directly and private story and dialog fields through
 * peek.
 */
package game.screen;

import static app.map.core.GameDriver.*;
import static game.screen.PlayDriver.*;
import static org.junit.Assert.*;

import app.data.Sprite;
import app.data.Unit;
import app.data.ViewOffsets;
import app.map.tile.MapLayer;
import app.map.tile.SpriteSheet;
import app.script.ScriptInterpreter;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game as a user starts it: difficulty, story, the level and its NPCs, the first dialog, the tutorial map and its outcomes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayStartTest {

   /**
    * Returns the first group 3 sprite of the given kind, or null once that sprite has left the
    * list; test e relies on the null.
    */
   static Sprite npc(int kind) {
      for (int i = 0; i < GameScreen.spriteCount; i++) {
         if (GameScreen.sprites[i].groupId == 3 && GameScreen.sprites[i].kindIndex == kind) {
            return GameScreen.sprites[i];
         }
      }
      return null;
   }

   /**
    * Reads a private static int of GameScreen by name.
    */
   static int story(String field) {
      return peekInt(GameScreen.class, field);
   }

   @Test
   public void a_difficultyPopupBackClosesUpDownChooseConfirmStarts() {
      toDifficulty();
      // Soft-left closes the popup without starting anything, so the game is still on the main
      // menu (state 2).
      press(SOFT_LEFT);
      waitUntil(new Condition() {
         public boolean holds() {
            return !GameMain.menuOpen && GameMain.popupState == 0;
         }
      }, 5000);
      assertEquals(2, GameMain.currentState);
      toDifficulty();
      // Three downs then one up: the test expects the choice to end on difficulty 2.
      press(DOWN);
      press(DOWN);
      press(DOWN);
      press(UP);
      press(FIRE);
      toStory();
      assertEquals(2, GameScreen.difficulty);
      assertEquals(6, GameMain.currentState);
   }

   @Test
   public void b_storyScrollsThreeChaptersFasterWhileAKeyIsHeld() {
      assertTrue(GameMain.inGame);
      assertEquals(0, story("storyIndex"));
      assertTrue(((String) peek(GameScreen.class, "title")).startsWith("第一章"));
      int p = story("scrollPos");
      // Ten frames at the normal speed give the base distance; ten more with down held must cover
      // at least three times as much.
      frames(10);
      int slow = story("scrollPos") - p;
      hold(DOWN);
      p = story("scrollPos");
      frames(10);
      int fast = story("scrollPos") - p;
      assertTrue(slow + " then " + fast, slow > 0 && fast >= 3 * slow);
      // the chapter's number is set before its title is read: wait for the title itself
      waitUntil(new Condition() {
         public boolean holds() {
            Object title = peek(GameScreen.class, "title");
            return title != null && ((String) title).startsWith("第二章");
         }
      }, 20000);
      // Down stays held through chapters two and three, up to the dialog (state 29).
      waitUntil(new Condition() {
         public boolean holds() {
            return story("storyIndex") == 2;
         }
      }, 20000);
      waitUntil(new Condition() {
         public boolean holds() {
            return GameScreen.stateId == 29;
         }
      }, 20000);
      release(DOWN);
   }

   @Test
   public void c_theLevelIsBuiltWithThePlayerAndTheStoryNpcs() {
      assertNotNull(MapLayer.img);
      // The player starts at (47, 124), the elder (kind 28) at x 90 and the friend (kind 25) at x
      // 155.
      assertEquals(47, player().centerX);
      assertEquals(124, player().centerY);
      Sprite elder = npc(28), friend = npc(25);
      assertTrue(elder instanceof Unit && friend instanceof Unit);
      assertEquals(90, elder.centerX);
      assertEquals(155, friend.centerX);
      assertNotNull(SpriteSheet.sheets[Unit.sheetIds[28]]);
      // inMenu is still true here: pageDialogsUntilPlay treats it as a script or load still
      // running.
      assertTrue(GameScreen.inMenu);
   }

   @Test
   public void d_theDialogShowsTwoLinesAPageWithTheSpeakersMarkersThenTheScriptGoesOn() {
      Object world = player().world;
      String[] lines = (String[]) peek(world, "lines");
      // The first line opens with the speaker marker between @ signs.
      assertTrue(lines[0].startsWith("@村长@"));
      int pages = 0;
      // Pages forward until the dialog reaches its fourth entry, which has more than two lines.
      while (peekInt(world, "entryIndex") < 3) {
         press(FIRE);
         frames(1);
      }
      lines = (String[]) peek(world, "lines");
      assertTrue(lines.length > 2);
      assertEquals(0, peekInt(world, "lineIndex"));
      press(FIRE);
      // One confirm moves the line index by 2, one page of two lines.
      assertEquals(2, peekInt(world, "lineIndex"));
      assertEquals(29, GameScreen.stateId);
      // At most three more presses: once the dialog closes, the state is play (1) while the script
      // keeps running.
      while (GameScreen.stateId == 29 && pages++ < 3) {
         press(FIRE);
         frames(2);
      }
      assertEquals(1, GameScreen.stateId);
      assertTrue(GameScreen.inMenu);
   }

   @Test
   public void e_theElderTurnsWalksOffAndLeavesThenTheTutorialMapLoads() {
      final Sprite elder = npc(28);
      waitUntil(new Condition() {
         public boolean holds() {
            return elder.centerX < 70;
         }
      }, 5000);
      // Past x 70 the elder must face direction 2; soon after, it is removed from the sprite list.
      assertEquals(2, elder.facing);
      waitUntil(new Condition() {
         public boolean holds() {
            return npc(28) == null;
         }
      }, 5000);
      waitState(8);
      pageDialogsUntilPlay();
      assertFalse(GameMain.inGame);
      assertTrue(GameScreen.mapHidden);
      assertEquals(1, ScriptInterpreter.counters[1]);
      // No route edge is open on the tutorial map.
      assertFalse(GameMain.routeEdges[0] || GameMain.routeEdges[1] || GameMain.routeEdges[2] || GameMain.routeEdges[3]);
      MapLayer map = player().world.mapView;
      int monsters = 0;
      for (int i = 0; i < GameScreen.spriteCount; i++) {
         Sprite s = GameScreen.sprites[i];
         if (s.groupId == 2) {
            monsters++;
            // Each monster must be one of the two types held in ViewOffsets.PAIR.
            assertTrue(s.monsterType == ViewOffsets.PAIR[0] || s.monsterType == ViewOffsets.PAIR[1]);
         }
      }
      assertEquals(3, map.spawnCellCount);
      assertEquals(3, monsters);
      press(SOFT_LEFT);
      // On the tutorial map neither soft-left nor '0' opens the route map, so the state stays 1.
      press('0');
      assertEquals(1, GameScreen.stateId);
   }

   @Test
   public void f_tutorialKillsRunScripts7And8IntoTheRoutesFirstMap() {
      Object world = player().world;
      kill(monster());
      waitUntil(new Condition() {
         public boolean holds() {
            return GameScreen.stateId == 29;
         }
      }, 10000);
      assertTrue(((String[]) peek(world, "lines"))[0].contains("打倒了一只"));
      // After the first kill the dialog runs with updates on and drawing off.
      assertTrue(GameScreen.updateEnabled);
      assertFalse(GameScreen.drawEnabled);
      kill(monster());
      waitUntil(new Condition() {
         public boolean holds() {
            // The second kill moves the map step to 1, still without drawing.
            return GameScreen.mapStep == 1;
         }
      }, 10000);
      assertFalse(GameScreen.drawEnabled);
      kill(monster());
      waitUntil(new Condition() {
         public boolean holds() {
            return GameScreen.drawEnabled && GameScreen.stateId == 29;
         }
      }, 10000);
      assertTrue(((String[]) peek(world, "lines"))[0].contains("做得好"));
      assertTrue(GameScreen.mapHidden);
      // Paging the last dialog shows the map again; the script counter reaches 2 and play
      // continues on route index 0, with monsters present.
      pageDialogsUntilPlay();
      assertFalse(GameScreen.mapHidden);
      assertEquals(2, ScriptInterpreter.counters[1]);
      assertEquals(0, GameMain.routeIndex);
      assertNotNull(monster());
   }
}
