package entity;

/** The play tick's four-step cycle, advanced by GameScreen. */
public final class Cycle {

   public static int phase;

   private Cycle() {
   }
}
