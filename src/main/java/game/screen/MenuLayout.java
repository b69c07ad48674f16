package game.screen;

/** Layout of the system menu: the pitch of its rows. */
public final class MenuLayout {

   public static int rowHeight = 25;

   private MenuLayout() {
   }
}
