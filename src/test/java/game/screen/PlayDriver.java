package game.screen;

import static app.map.core.GameDriver.*;

import app.data.Sprite;

/** Test helper: plays a new game with keys up to the tutorial map and through it into the route. */
final class PlayDriver {

   private PlayDriver() {
   }

   static int peekInt(Object owner, String name) {
      return ((Number) peek(owner, name)).intValue();
   }

   static Sprite player() {
      return GameScreen.player;
   }

   /** Main menu, 新的游戏, the difficulty popup fully open. */
   static void toDifficulty() {
      start();
      toMenu();
      press(FIRE);
      waitUntil(new Condition() {
         public boolean holds() {
            return GameMain.menuOpen && GameMain.popupState == 2;
         }
      }, 5000);
      frames(2);
   }

   /**
    * Waits until the story (state 30) has begun and its set-up has run: until then the closing
    * difficulty list still takes keys.
    */
   static void toStory() {
      waitUntil(new Condition() {
         public boolean holds() {
            return GameScreen.stateId == 30;
         }
      }, 5000);
      frames(1);
   }

   /** Holds a key through the story, then pages the dialogs until the tutorial map is in play. */
   static void throughStory() {
      hold(DOWN);
      waitUntil(new Condition() {
         public boolean holds() {
            return GameScreen.stateId == 29;
         }
      }, 60000);
      release(DOWN);
      pageDialogsUntilPlay();
   }

   /** Presses confirm while a dialog is open, until play (state 1) runs with no script and no load. */
   static void pageDialogsUntilPlay() {
      waitUntil(new Condition() {
         public boolean holds() {
            if (GameScreen.stateId == 29) {
               press(FIRE);
            }
            return GameMain.currentState == 6 && GameScreen.stateId == 1 && !GameScreen.inMenu;
         }
      }, 60000);
   }

   /** Stands the player beside the monster, facing it, and attacks with the key until it is down. */
   static void kill(final Sprite m) {
      waitUntil(new Condition() {
         public boolean holds() {
            if (m.state == 3 || m.state == 5) {
               return true;
            }
            if (GameScreen.stateId == 29) {
               press(FIRE);
               return false;
            }
            Sprite p = player();
            boolean left = m.centerX < 60;
            p.setPosition(m.centerX + (left ? 24 : -24), m.centerY);
            press(left ? LEFT : RIGHT);
            press(FIRE);
            frames(6);
            return false;
         }
      }, 90000);
   }

   /** Living monsters (group 2 or 5) in the sprite list. */
   static Sprite monster() {
      for (int i = 0; i < GameScreen.spriteCount; i++) {
         Sprite s = GameScreen.sprites[i];
         if ((s.groupId == 2 || s.groupId == 5) && s.state != 3 && s.state != 5) {
            return s;
         }
      }
      return null;
   }

   /** A new game on 普通 through the story and the tutorial, into the route's first map. */
   static void toRoute() {
      toDifficulty();
      press(FIRE);
      toStory();
      throughStory();
      for (Sprite m = monster(); m != null; m = monster()) {
         kill(m);
      }
      waitUntil(new Condition() {
         public boolean holds() {
            if (GameScreen.stateId == 29) {
               press(FIRE);
            }
            return !GameScreen.mapHidden;
         }
      }, 60000);
      pageDialogsUntilPlay();
   }
}
