package app.map.core;

import static app.map.core.GameDriver.*;
import static org.junit.Assert.*;

import game.screen.GameScreen;
import game.screen.GameMain;

import java.util.Arrays;

import org.junit.Test;

/** With the billing stand-in set to paid by the test, the activation page continues into the game. */
public class ActivationPaidTest {

   @Test
   public void aPaidGameContinuesIntoPlay() {
      start();
      toMenu();
      // 新的游戏, then the first difficulty: the story starts, and confirming leads into play
      press(FIRE);
      frames(20);
      pressUntil(FIRE, 6);
      for (int i = 0; i < 60 && GameScreen.stateId != 1; i++) {
         press(FIRE);
         frames(3);
      }
      assertEquals(1, GameScreen.stateId);
      GameMain game = MathUtils.instance.game;

      game.openMenu();
      waitState(120);
      int[] unpaid = ActivationUnpaidTest.screen();
      press(FIRE);
      waitState(122);

      PayClient.paid = true;
      game.openMenu();
      waitState(120);
      assertFalse(Arrays.equals(unpaid, ActivationUnpaidTest.screen()));
      press(FIRE);
      waitState(6);
      waitUntil(new Condition() {
         public boolean holds() {
            return GameScreen.stateId == 1;
         }
      }, 5000);
      frames(10);
      assertEquals(6, GameMain.currentState);
      assertEquals(1, GameScreen.stateId);
   }
}
