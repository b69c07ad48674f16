package game.screen;

import static app.map.core.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 退出游戏 asks, then the closing page ends the MIDlet when confirmed. */
public class ExitTest {

   @Test
   public void confirmingTheClosingPageEndsTheMidlet() {
      start();
      toMenu();
      press(UP);
      MainMenuTest.settle();
      press(FIRE);
      MainMenuTest.popupReady();
      press(LEFT);
      press(FIRE);
      waitState(123);
      assertSame(STA.instance, MIDletBridge.getCurrentMIDlet());
      hold(FIRE); // the game ends on this key: no frame runs after it to take a release
      waitUntil(new Condition() {
         public boolean holds() {
            return MIDletBridge.getCurrentMIDlet() != STA.instance;
         }
      }, 5000);
   }
}
