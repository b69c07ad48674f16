package app.map.core;

import static app.map.core.GameDriver.*;
import static org.junit.Assert.*;

import game.screen.GameMain;
import game.screen.STA;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The activation pages, driven unpaid through the real game and the billing stand-in. Nothing in
 * the game opens them first (openMenu has no caller in the game), so the test calls openMenu where
 * the operator's SDK would; the stand-in itself reopens them with its answer.
 */
public class ActivationUnpaidTest {

   @Test
   public void thePagesNeverPassTheGateUnpaid() {
      start();
      toMenu();
      GameMain game = MathUtils.instance.game;

      game.openMenu();
      waitState(120);
      int[] notActivated = screen();
      // confirm, unpaid, opens the offer
      press(FIRE);
      waitState(122);
      game.openMenu();
      waitState(120);
      // the right soft key (返回) does the same
      press(SOFT_RIGHT);
      waitState(122);

      // The offer fits on one screen here, so up and down leave it in place.
      int[] offer = screen();
      press(DOWN);
      press(UP);
      frames(3);
      assertEquals(122, GameMain.currentState);
      assertArrayEquals(offer, screen());

      // 激活 shows 激活中 (121); the SDK's answer, unpaid, reopens the result page with the failed activation.
      press(SOFT_RIGHT);
      waitState(120);
      assertEquals(121, peek(GameMain.class, "previousState"));
      assertEquals("激活失败，游戏尚未激活。", PayClient.getText());
      assertFalse(Arrays.equals(notActivated, screen()));
      int[] keys = {FIRE, SOFT_RIGHT, UP, DOWN, LEFT, RIGHT, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#'};
      for (int i = 0; i < keys.length; i++) {
         if (GameMain.currentState != 120) {
            game.openMenu();
            waitState(120);
         }
         press(keys[i]);
         frames(2);
         int state = GameMain.currentState;
         assertTrue("key " + keys[i] + " led to state " + state, state == 120 || state == 122);
      }
      assertFalse(PayClient.paid);

      // 退出 leaves the game: no frame runs after the press.
      game.openMenu();
      waitState(120);
      hold(SOFT_LEFT);
      waitUntil(new Condition() {
         public boolean holds() {
            return MIDletBridge.getCurrentMIDlet() != STA.instance;
         }
      }, 5000);
   }

   /** What the phone's screen shows, once two looks in a row agree. */
   static int[] screen() {
      int[] last = null;
      for (int tries = 0; tries < 20; tries++) {
         Image img = Image.createImage(MathUtils.WIDTH, MathUtils.HEIGHT);
         MathUtils.instance.paint(img.getGraphics());
         int[] px = new int[MathUtils.WIDTH * MathUtils.HEIGHT];
         img.getRGB(px, 0, MathUtils.WIDTH, 0, 0, MathUtils.WIDTH, MathUtils.HEIGHT);
         if (Arrays.equals(px, last)) {
            return px;
         }
         last = px;
         frames(1);
      }
      throw new AssertionError("the screen does not settle");
   }
}
