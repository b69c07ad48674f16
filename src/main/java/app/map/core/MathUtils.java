package app.map.core;

import game.screen.GameMain;
import game.screen.Overlay;
import game.screen.STA;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's canvas. It runs the load phases and the frame loop of GameMain, turns key presses
 * into the codes the game switches on, and holds the shared drawing, random and music helpers.
 * Every frame is drawn into a 176 x 204 buffer through the static graphics.
 */
public class MathUtils extends Canvas implements Runnable {

   /** The "no key" value of key and heldKey. */
   public static final int NO_KEY = 268435455;
   public static final int WIDTH = 176;
   public static final int HEIGHT = 204;
   static final int FRAME_MS = 80;

   public static Graphics graphics;
   public static Font font = Font.getFont(0, 0, 8);
   public static int lineHeight = font.getHeight();
   /** The key pressed this frame, delivered once. */
   public static volatile int key = NO_KEY;
   /** The key held down. */
   public static int heldKey = NO_KEY;
   /** Music volume, 0 to 99; 0 is silent. */
   public static int soundGain = 99;
   public static MusicTrack currentTrack;

   static MathUtils instance;
   static boolean soundAllowed = true;
   private static long hiddenAt;
   private static final java.util.Random RANDOM = new java.util.Random();

   private final Image buffer = Image.createImage(WIDTH, HEIGHT);
   final GameMain game;
   volatile int pending = NO_KEY;
   private volatile boolean running = true;

   public MathUtils() {
      if (instance != null) {
         // a MIDlet started again after notifyDestroyed: only one loop may drive the game
         instance.running = false;
      }
      instance = this;
      setFullScreenMode(true);
      graphics = buffer.getGraphics();
      game = new GameMain(this);
   }

   public final void start() {
      new Thread(this).start();
   }

   public final void stop() {
      running = false;
      stopMusic();
   }

   public void run() {
      try {
         for (int step = 0; step < 120; step += 10) {
            game.loadStep(step);
            drawLoading(step);
         }
      } catch (Throwable t) {
         t.printStackTrace();
         graphics.setColor(0xFFFFFF);
         graphics.drawString(String.valueOf(t), 2, 2, 20);
         repaintNow();
         return;
      }
      GameMain.queueState(17);
      while (running) {
         long start = System.currentTimeMillis();
         frame();
         repaintNow();
         long wait = FRAME_MS - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(wait > 5 ? wait : 5);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   /** Runs one frame: applies the queued state, hands over the key pressed since the last frame and paints. */
   public final void frame() {
      game.processPendingState();
      synchronized (this) {
         key = pending;
         pending = NO_KEY;
      }
      graphics = buffer.getGraphics();
      graphics.setFont(font);
      game.paint(graphics);
      key = NO_KEY;
   }

   private void drawLoading(int step) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, WIDTH, HEIGHT);
      graphics.setColor(0xFFFFFF);
      graphics.drawRect(28, 120, 120, 6);
      graphics.fillRect(28, 120, 120 * step / 110, 6);
      repaintNow();
   }

   private void repaintNow() {
      repaint();
      serviceRepaints();
   }

   protected void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   /** Maps a raw key code to the code the game switches on, or NO_KEY for a key it ignores. */
   public final int toGameKey(int raw) {
      if (raw >= 48 && raw <= 57 || raw == 116 || raw == 98 || raw == 102 || raw == 104 || raw == 103 || raw == 109) {
         return raw;
      }
      switch (raw) {
      case -6:
      case -21:
         return 21;
      case -7:
      case -22:
         return 22;
      case -5:
      case -20:
         return 20;
      }
      int action;
      try {
         action = getGameAction(raw);
      } catch (IllegalArgumentException e) {
         return NO_KEY;
      }
      switch (action) {
      case UP:
         return 1;
      case DOWN:
         return 6;
      case LEFT:
         return 2;
      case RIGHT:
         return 5;
      case FIRE:
         return 20;
      }
      return NO_KEY;
   }

   protected synchronized void keyPressed(int raw) {
      int code = toGameKey(raw);
      if (code != NO_KEY) {
         pending = heldKey = code;
      }
   }

   /** Ends the hold only when the released key is the one held: a key let go after the next is pressed leaves that one held. */
   protected synchronized void keyReleased(int raw) {
      if (toGameKey(raw) == heldKey) {
         heldKey = NO_KEY;
      }
   }

   protected synchronized void pointerPressed(int x, int y) {
      int code = Overlay.codeAt(x, y);
      if (code != NO_KEY) {
         pending = code;
      }
   }

   protected void hideNotify() {
      hiddenAt = System.currentTimeMillis();
      stopMusic();
   }

   protected void showNotify() {
      if (hiddenAt != 0) {
         game.restoreSound();
      }
   }

   /** Milliseconds the game spent hidden, counted once, from hideNotify to now. */
   public static long takeHiddenTime() {
      long gap = hiddenAt == 0 ? 0 : System.currentTimeMillis() - hiddenAt;
      hiddenAt = 0;
      return gap;
   }

   /** A random number from lo to hi, both included. */
   public static int randomRange(int lo, int hi) {
      return lo + (RANDOM.nextInt() >>> 1) % (hi - lo + 1);
   }

   /** One step back (up, left): value - 1, from 0 to count - 1 when wrap is set. */
   public static int cycleBackward(int value, int count, boolean wrap) {
      if (value > 0) {
         return value - 1;
      }
      return wrap ? count - 1 : 0;
   }

   /** One step on (down, right): value + 1, from count - 1 to 0 when wrap is set. */
   public static int cycleForward(int value, int count, boolean wrap) {
      if (value < count - 1) {
         return value + 1;
      }
      return wrap ? 0 : count - 1;
   }

   /** Leaves the game: the 退出 key of the activation and closing pages. */
   public static void quit() {
      if (instance != null) {
         instance.stop();
      }
      STA.instance.notifyDestroyed();
   }

   /** Forgets every key pressed or held so far. */
   public static void reset() {
      key = heldKey = NO_KEY;
      if (instance != null) {
         instance.pending = NO_KEY;
      }
   }

   /** Sound on or off for the whole game; off stops the music. */
   public static void setOption(boolean on) {
      soundAllowed = on;
      if (!on) {
         stopMusic();
      }
   }

   /** Plays the track from its start, looping, at the current volume. */
   public static void playMusic(MusicTrack track) {
      if (soundGain == 0 || !soundAllowed || track == null || track.source == null) {
         return;
      }
      stopMusic();
      currentTrack = track;
      try {
         track.source.setMediaTime(0);
         track.source.setLoopCount(-1);
         track.source.start();
         applyVolume();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void stopMusic() {
      if (currentTrack == null || currentTrack.source == null) {
         return;
      }
      try {
         if (currentTrack.source.getState() == Player.STARTED) {
            currentTrack.source.stop();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void applyVolume() {
      if (currentTrack == null || currentTrack.source == null) {
         return;
      }
      VolumeControl volume = (VolumeControl) currentTrack.source.getControl("VolumeControl");
      if (volume != null) {
         volume.setLevel(soundGain);
      }
   }

   public static void fillScreen(int rgb) {
      graphics.setColor(rgb);
      graphics.fillRect(0, 0, WIDTH, HEIGHT);
   }

   public static void flushScreen() {
      if (instance != null) {
         instance.repaintNow();
      }
   }

   /** Copies the w x h block at (sx, sy) of the image to (dx, dy); the block may reach past the image. */
   public static void drawRegion(Image img, int dx, int dy, int sx, int sy, int w, int h) {
      int cx = graphics.getClipX(), cy = graphics.getClipY(), cw = graphics.getClipWidth(), ch = graphics.getClipHeight();
      graphics.clipRect(dx, dy, w, h);
      graphics.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(cx, cy, cw, ch);
   }

   public static void drawMirrored(Image img, int x, int y, int anchor) {
      drawFrame(img, x, y, anchor, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
   }

   public static void drawFrame(Image img, int x, int y, int anchor, int transform) {
      graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
   }
}
