package game.screen;

import static app.map.core.GameDriver.*;
import static org.junit.Assert.*;

import app.map.core.MathUtils;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's items, run with keys and touches as a user runs them. The cursor starts on item 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

   private static int cursor;

   @BeforeClass
   public static void startAtTheMenu() {
      start();
      toMenu();
   }

   /** Waits until the menu's rows have stopped scrolling. */
   static void settle() {
      waitUntil(new Condition() {
         public boolean holds() {
            return !GameMain.scrolling;
         }
      }, 5000);
   }

   /** Waits until the window's top row is the given item (set just after the scroll ends). */
   private static void scrolledTo(final int base) {
      waitUntil(new Condition() {
         public boolean holds() {
            return GameMain.scrollBase == base;
         }
      }, 5000);
   }

   /** Waits until the popup is open and takes keys (from its second open frame on). */
   static void popupReady() {
      waitUntil(new Condition() {
         public boolean holds() {
            return GameMain.popupState == 2;
         }
      }, 5000);
      frames(3);
   }

   /** Moves the highlight with the down key, as the menu's window scrolls after it. */
   private static void toItem(int item) {
      while (cursor != item) {
         press(DOWN);
         settle();
         cursor = (cursor + 1) % 6;
      }
   }

   @Test
   public void a_upWrapsToTheLastItemAndScrollsTheWindowDown() {
      press(UP);
      scrolledTo(3);
      press(DOWN);
      scrolledTo(0);
      assertEquals(2, GameMain.currentState);
   }

   @Test
   public void b_settingsStepTheVolumeAndReturn() {
      toItem(1);
      press(FIRE);
      waitState(9);
      press(LEFT);
      assertEquals(66, MathUtils.soundGain);
      press(LEFT);
      press(LEFT);
      press(LEFT);
      assertEquals(0, MathUtils.soundGain);
      press(RIGHT);
      assertEquals(33, MathUtils.soundGain);
      press(SOFT_LEFT);
      waitState(2);
   }

   @Test
   public void c_helpTurnsItsThreePages() {
      toItem(2);
      press(FIRE);
      waitState(3);
      assertNotNull(GameMain.wrappedLines);
      press(RIGHT);
      assertEquals(1, GameMain.introIndex);
      press(LEFT);
      press(LEFT);
      assertEquals(2, GameMain.introIndex);
      press(SOFT_LEFT);
      waitState(2);
   }

   @Test
   public void d_aboutShowsTheAboutText() {
      toItem(3);
      press(FIRE);
      waitState(16);
      assertTrue(GameMain.wrappedLines.length > 1);
      press(SOFT_LEFT);
      waitState(2);
   }

   @Test
   public void e_moreGamesReturnsOnAnyKey() {
      toItem(4);
      press(FIRE);
      waitState(125);
      press(FIRE);
      waitState(2);
      cursor = 0;
   }

   @Test
   public void f_aTouchPicksTheRowUnderIt() {
      touch(88, 107 + 25 * 2 + 10);
      settle();
      press(FIRE);
      waitState(3);
      press(SOFT_LEFT);
      waitState(2);
      cursor = 2;
   }

   @Test
   public void g_exitAsksAndCancelKeepsTheMenu() {
      toItem(5);
      press(FIRE);
      popupReady();
      // a touch on 取消 highlights it, a touch on the highlighted button picks it
      for (int i = 0; i < 2 && GameMain.popupState == 2; i++) {
         touch(93 + 20, GameMain.popupY + GameMain.popupHeight - 35 + 10);
         frames(2);
      }
      waitUntil(new Condition() {
         public boolean holds() {
            return !GameMain.popupOpen;
         }
      }, 5000);
      frames(5);
      assertEquals(2, GameMain.currentState);
   }
}
