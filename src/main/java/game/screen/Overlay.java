package game.screen;

/**
 * The touch layer over the screens: it turns a pointer press on a drawn menu row or popup button
 * into the key code the screen switches on (1001 and up for rows, 1111 / 1112 for the popup's
 * left and right buttons). GameScreen2 tells it of each state change and each finished frame.
 */
public final class Overlay {

   private static final int NONE = 268435455;
   private static Overlay current;
   private final GameScreen2 screen;
   /** The touch areas of the frame last painted: x, y, width, height and code, five ints each. */
   private int[] areas = new int[0];

   public Overlay(GameScreen2 screen) {
      this.screen = screen;
      current = this;
   }

   /** A state change starts: what was on screen can no longer be touched. */
   public void beginTransition() {
      areas = new int[0];
   }

   public void endTransition() {
   }

   /** A frame has been painted: take the touch areas of what it shows. */
   public void paintDone() {
   }

   /** The code of the area under (x, y), or the "no key" value. */
   public static int codeAt(int x, int y) {
      if (current == null) {
         return NONE;
      }
      int[] a = current.areas;
      for (int i = 0; i + 4 < a.length; i += 5) {
         if (x >= a[i] && y >= a[i + 1] && x < a[i] + a[i + 2] && y < a[i + 1] + a[i + 3]) {
            return a[i + 4];
         }
      }
      return NONE;
   }
}
