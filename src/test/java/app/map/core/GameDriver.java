package app.map.core;

import game.screen.GameMain;

import org.microemu.app.Headless;

/** Test helper: starts the game in MicroEmulator the way a user does, and presses its keys. */
public final class GameDriver {

   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   public interface Condition {
      boolean holds();
   }

   private static boolean started;

   private GameDriver() {
   }

   /** Starts the MIDlet game.screen.STA headless, once, and waits for its first page (tips, state 17). */
   public static MathUtils start() {
      if (!started) {
         started = true;
         Headless.main(new String[] {"--appclassloader", "system", "game.screen.STA"});
         waitUntil(new Condition() {
            public boolean holds() {
               return GameMain.currentState == 17;
            }
         }, 30000);
      }
      return MathUtils.instance;
   }

   /** Presses and releases a key (raw MIDP code) and waits until the game has seen it. */
   public static void press(int raw) {
      hold(raw);
      release(raw);
   }

   /**
    * Presses the key only if the condition holds while no frame can take a key: the frame that takes
    * it then sees what the condition saw, or one more step. Lets it go once that frame has ended.
    */
   public static boolean pressIf(int raw, Condition c) {
      synchronized (MathUtils.instance) {
         if (!c.holds()) {
            return false;
         }
         MathUtils.instance.keyPressed(raw);
      }
      taken();
      MathUtils.instance.keyReleased(raw);
      return true;
   }

   public static void hold(int raw) {
      MathUtils.instance.keyPressed(raw);
      taken();
   }

   public static void release(int raw) {
      MathUtils.instance.keyReleased(raw);
      frames(1);
   }

   public static void touch(int x, int y) {
      MathUtils.instance.pointerPressed(x, y);
      taken();
      frames(1);
   }

   /** Waits until a frame has taken the key or touch handed to the canvas, and has finished. */
   private static void taken() {
      waitUntil(new Condition() {
         public boolean holds() {
            return MathUtils.instance.pending == MathUtils.NO_KEY && MathUtils.key == MathUtils.NO_KEY;
         }
      }, 5000);
   }

   /**
    * Waits until n frames have ended since the call (the first may have begun before it), however
    * busy the machine: each frame takes a new Graphics (MathUtils.graphics) once it has applied the
    * queued state and before it paints, so the n + 1st new one is taken once n frames have ended.
    */
   public static void frames(int n) {
      for (int i = 0; i <= n; i++) {
         final Object canvas = MathUtils.graphics;
         waitUntil(new Condition() {
            public boolean holds() {
               return MathUtils.graphics != canvas;
            }
         }, 5000);
      }
   }

   /** Waits until the condition holds; fails after ms milliseconds. */
   public static void waitUntil(Condition c, long ms) {
      long end = System.currentTimeMillis() + ms;
      while (!c.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting, state " + GameMain.currentState);
         }
         try {
            Thread.sleep(5);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
   }

   /**
    * From the tips page or the title intro to the main menu: the title takes only the first key
    * after its prompt shows, then slides its items in; a key pressed after that would reach the menu.
    */
   public static void toMenu() {
      if (GameMain.currentState == 17) {
         press(FIRE);
         waitState(0);
      }
      for (int i = 0; i < 100 && GameMain.currentState == 0 && !promptSeen(); i++) {
         press(FIRE);
         frames(2);
      }
      waitState(2);
   }

   private static boolean promptSeen() {
      return ((Boolean) peek(GameMain.class, "promptSeen")).booleanValue();
   }

   /** Reads a private field of the game (a class for a static one): the test looks, it changes nothing. */
   public static Object peek(Object owner, String name) {
      try {
         java.lang.reflect.Field f = (owner instanceof Class ? (Class) owner : owner.getClass()).getDeclaredField(name);
         f.setAccessible(true);
         return f.get(owner instanceof Class ? null : owner);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   /** Presses the key, once a few frames, until the game is in the state (screens that animate in ignore early keys). */
   public static void pressUntil(int raw, int state) {
      for (int i = 0; i < 40 && GameMain.currentState != state; i++) {
         press(raw);
         for (int wait = 0; wait < 10 && GameMain.currentState != state; wait++) {
            frames(1);
         }
      }
      waitState(state);
   }

   /** Waits until the game is in the state and one more frame has run (a state is entered before its set-up runs). */
   public static void waitState(final int state) {
      waitUntil(new Condition() {
         public boolean holds() {
            return GameMain.currentState == state;
         }
      }, 20000);
      frames(1);
   }
}
