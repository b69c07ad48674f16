/*
 * The MIDlet's lifecycle hooks: startApp builds the canvas once, shows it and starts its loop,
 * pauseApp stops the music, and destroyApp stops the loop if a canvas exists.
 */
package game.screen;

import app.map.core.MathUtils;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the game's canvas, shows it and starts its loop. */
public class STA extends MIDlet {

   public static STA instance;
   private MathUtils canvas;

   public STA() {
      instance = this;
   }

   protected void startApp() {
      // startApp runs again on each resume after pauseApp, so a canvas already made is kept.
      if (canvas == null) {
         canvas = new MathUtils();
         Display.getDisplay(this).setCurrent(canvas);
         canvas.start();
      }
   }

   protected void pauseApp() {
      MathUtils.stopMusic();
   }

   protected void destroyApp(boolean unconditional) {
      if (canvas != null) {
         canvas.stop();
      }
   }
}
