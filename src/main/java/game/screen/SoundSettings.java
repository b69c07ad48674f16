package game.screen;

/** Sound settings of the handset: the start volume (0 to 3) and whether sound is only on or off. */
public final class SoundSettings {

   public static int volume = 3;
   public static boolean toggleOnly = false;

   private SoundSettings() {
   }
}
