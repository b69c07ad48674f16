package app.map.core;

/**
 * Stand-in for the operator's SMS billing SDK, which cannot be had. It keeps the SDK's calls and
 * answers unpaid at once: paid stays false, and an activation it is asked for ends unpaid and hands
 * that answer to the game through openMenu, as the SDK does. It never makes a key or a payment of
 * its own.
 */
public final class PayClient {

   /** Whether the game is activated. Only test code may set it. */
   public static boolean paid;
   private static final java.util.Hashtable PARAMS = new java.util.Hashtable();
   private static String text = "游戏尚未激活。";

   private PayClient() {
   }

   public static void init() {
      PARAMS.clear();
   }

   public static void setParam(String key, String value) {
      PARAMS.put(key, value);
   }

   /** Sends the activation request; with no operator behind it, it ends unpaid and reopens the result page. */
   public static void submit() {
      text = "激活失败，游戏尚未激活。";
      MathUtils.instance.game.openMenu();
   }

   public static String getText() {
      return paid ? "游戏已激活。" : text;
   }
}
