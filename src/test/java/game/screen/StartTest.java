package game.screen;

import static app.map.core.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The game, started as a user starts it, goes from the tips page through the title to the main menu. */
public class StartTest {

   @Test
   public void reachesTheMainMenu() {
      assertNotNull(start());
      assertEquals(17, GameScreen2.currentState);
      press(FIRE);
      waitState(0);
      pressUntil(FIRE, 2);
   }
}
