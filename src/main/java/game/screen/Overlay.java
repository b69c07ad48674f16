package game.screen;

import app.map.core.MathUtils;

/**
 * The touch layer over the screens: it turns a pointer press on a drawn menu row or popup button
 * into the key code the screen switches on (1001 and up for rows, 1111 / 1112 for the popup's
 * left and right buttons). GameMain tells it of each state change and each finished frame.
 */
public final class Overlay {

   private static Overlay current;
   /** The touch areas of the frame last painted: x, y, width, height and code, five ints each. */
   private int[] areas = new int[0];

   public Overlay(GameMain screen) {
      current = this;
   }

   /** A state change starts: what was on screen can no longer be touched. */
   public void beginTransition() {
      areas = new int[0];
   }

   /** The new state is set up: take its touch areas. */
   public void endTransition() {
      collect();
   }

   /** A frame has been painted: take the touch areas of what it shows (rows scroll, popups open). */
   public void paintDone() {
      collect();
   }

   /** The rows and buttons that the screen's drawing code puts on screen now. */
   private void collect() {
      int[] a = new int[0];
      if (GameMain.popupState == 2 && GameMain.popupKind == 2) {
         // the two popup buttons, 57 x 25 at x 26 and 93, 35 px above the popup's bottom edge
         int y = GameMain.popupY + GameMain.popupHeight - 35;
         a = new int[] {26, y, 57, 25, 1111, 93, y, 57, 25, 1112};
      } else if (GameMain.currentState == 2 && GameMain.menuOpen) {
         if (GameMain.popupState == 2) {
            // difficulty rows 1 to 3, 28 px apart below the popup's title
            int top = GameMain.popupY - GameMain.popupHeight + 10;
            a = new int[15];
            for (int row = 0; row < 3; row++) {
               set(a, row, GameMain.popupX, top + 28 * (row + 1), 176 - 2 * GameMain.popupX, 28, 1001 + row);
            }
         }
      } else if (GameMain.currentState == 2 && !GameMain.popupOpen && !GameMain.scrolling) {
         // the three visible main-menu rows, 160 x 23, 25 px apart from y 107
         a = new int[15];
         for (int row = 0; row < 3; row++) {
            set(a, row, 8, 107 + 25 * row, 160, 23, 1001 + GameMain.scrollBase + row);
         }
      } else if (GameMain.currentState == 6 && GameScreen.stateId == 15 && !GameScreen.confirmExit) {
         // the system menu's three rows, 112 px wide, from y 38
         a = new int[15];
         for (int row = 0; row < 3; row++) {
            set(a, row, 32, 38 + MenuLayout.rowHeight * row, 112, MathUtils.lineHeight + 2, 1001 + row);
         }
      }
      areas = a;
   }

   private static void set(int[] a, int i, int x, int y, int w, int h, int code) {
      a[i * 5] = x;
      a[i * 5 + 1] = y;
      a[i * 5 + 2] = w;
      a[i * 5 + 3] = h;
      a[i * 5 + 4] = code;
   }

   /** The code of the area under (x, y), or the "no key" value. */
   public static int codeAt(int x, int y) {
      if (current == null) {
         return MathUtils.NO_KEY;
      }
      int[] a = current.areas;
      for (int i = 0; i + 4 < a.length; i += 5) {
         if (x >= a[i] && y >= a[i + 1] && x < a[i] + a[i + 2] && y < a[i + 1] + a[i + 3]) {
            return a[i + 4];
         }
      }
      return MathUtils.NO_KEY;
   }
}
