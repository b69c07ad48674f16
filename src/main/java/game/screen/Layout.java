package game.screen;

/** Layout of the settings page: the y of the arrows beside the on/off text. */
public final class Layout {

   public static int panelY = 139;

   private Layout() {
   }
}
