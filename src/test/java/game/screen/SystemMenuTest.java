/*
 * Walks the in-play system menu by key presses, from the route that toRoute() reaches once for the
 * whole class. All tests share that one game session and run in name order, a_ to e_, so each one
 * starts where the previous one stopped. a_ and b_ end back in play, c_ and d_ leave the menu
 * open, and e_ leaves for the main menu last.
 */
package game.screen;

import static app.map.core.GameDriver.*;
import static game.screen.PlayDriver.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The system menu that the left soft key opens in play: settings, help, back to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemMenuTest {

   @BeforeClass
   public static void toPlay() {
      toRoute();
   }

   /**
    * Reads the highlighted row from GameScreen's menuRow field through peekInt.
    */
   private static int row() {
      return peekInt(GameScreen.class, "menuRow");
   }

   @Test
   public void a_backReturnsToPlay() {
      press(SOFT_LEFT);
      // SOFT_LEFT toggles: the first press opens the menu (state 15) on row 0, and the second
      // returns to play (state 1).
      assertEquals(15, GameScreen.stateId);
      assertEquals(0, row());
      press(SOFT_LEFT);
      assertEquals(1, GameScreen.stateId);
   }

   @Test
   public void b_settingsOpenAndReturnIntoTheGame() {
      press(SOFT_LEFT);
      press(FIRE);
      // Settings runs as GameMain state 9, and its SOFT_LEFT brings GameMain back to 6 while
      // GameScreen is still in the menu.
      waitState(9);
      press(SOFT_LEFT);
      waitState(6);
      assertEquals(15, GameScreen.stateId);
      press(SOFT_LEFT);
      assertEquals(1, GameScreen.stateId);
   }

   @Test
   public void c_helpTurnsItsPagesAndReturnsToTheMenu() {
      press(SOFT_LEFT);
      press(DOWN);
      assertEquals(1, row());
      press(FIRE);
      assertEquals(60, GameScreen.stateId);
      assertEquals(0, GameMain.introIndex);
      press(RIGHT);
      // RIGHT advances introIndex: 0 becomes 1, and after two more presses it is 0 again, so help
      // wraps after three pages.
      assertEquals(1, GameMain.introIndex);
      press(RIGHT);
      press(RIGHT);
      assertEquals(0, GameMain.introIndex);
      press(SOFT_LEFT);
      assertEquals(15, GameScreen.stateId);
      // Leaving help keeps the highlight on the help row.
      assertEquals(1, row());
   }

   private static void askToLeave() {
      // Steps DOWN until row 2, whatever row the earlier tests left selected.
      while (row() != 2) {
         press(DOWN);
      }
      press(FIRE);
      assertTrue(GameScreen.confirmExit);
      // confirmExit is set as soon as FIRE is pressed, but the question counts as shown only when
      // popupState reaches 2, with 5000 as the wait's limit.
      waitUntil(new Condition() {
         public boolean holds() {
            return GameMain.popupState == 2;
         }
      }, 5000);
      frames(2);
   }

   @Test
   public void d_cancelInTheQuestionStaysInTheMenu() {
      askToLeave();
      // FIRE on the popup's default choice cancels, whereas e_ presses LEFT first to pick the
      // other choice.
      press(FIRE);
      waitUntil(new Condition() {
         public boolean holds() {
            return !GameScreen.confirmExit;
         }
      }, 5000);
      frames(2);
      assertEquals(15, GameScreen.stateId);
      assertEquals(6, GameMain.currentState);
   }

   @Test
   public void e_confirmInTheQuestionReturnsToTheMainMenu() {
      askToLeave();
      press(LEFT);
      press(FIRE);
      // Confirming leaves play entirely, and the test waits for state 2.
      waitState(2);
   }
}
