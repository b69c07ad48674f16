package app.graphics;

import app.map.core.MathUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image helpers shared by the screens, the map and the sprites. All drawing goes to
 * MathUtils.graphics. Transforms are the MIDP Sprite.TRANS_* values 0 to 7.
 */
public final class ImageUtil {

   /** The transform that mirrors transform t left to right. */
   private static final int[] MIRROR = {2, 3, 0, 1, 5, 4, 7, 6};

   private ImageUtil() {
   }

   /** Nothing is kept between uses, so there is nothing to reset. */
   public static void resetGlobals() {
   }

   /** A w x h image of colour rgb at alphaPct percent opacity (rgb2 is the same colour in every caller). */
   public static Image createTranslucent(int w, int h, int rgb, int rgb2, int alphaPct, boolean processAlpha) {
      int[] pixels = new int[w * h];
      int argb = (processAlpha ? alphaPct * 255 / 100 : 255) << 24 | rgb & 0xFFFFFF;
      for (int i = 0; i < pixels.length; i++) {
         pixels[i] = argb;
      }
      return Image.createRGBImage(pixels, w, h, processAlpha);
   }

   /** The image scaled to pct percent, nearest neighbour; at 0 percent nothing is left (null). */
   public static Image scale(Image image, int pct) {
      if (pct <= 0) {
         return null;
      }
      int w = image.getWidth(), h = image.getHeight();
      int sw = Math.max(1, w * pct / 100), sh = Math.max(1, h * pct / 100);
      int[] src = new int[w * h];
      int[] dst = new int[sw * sh];
      image.getRGB(src, 0, w, 0, 0, w, h);
      for (int y = 0; y < sh; y++) {
         for (int x = 0; x < sw; x++) {
            dst[y * sw + x] = src[y * h / sh * w + x * w / sw];
         }
      }
      return Image.createRGBImage(dst, sw, sh, true);
   }

   /** Draws the whole image with its top-left corner at (x, y) under transform t. */
   public static void drawFrame(Image img, int x, int y, int t) {
      if (img != null) {
         MathUtils.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Draws one part of a composed frame: the part sits at (partX, partY) inside the boxW x boxH box
    * whose top-left corner is (boxX, boxY). Mirror 2 mirrors the whole box, so the part moves to the
    * other side and its pixels turn.
    */
   public static void drawSprite(Image img, int partX, int partY, int boxX, int boxY, int boxW, int boxH, int t, int mirror) {
      drawSprite(img, partX, partY, boxX, boxY, boxW, boxH, t, mirror, false);
   }

   /** As above; keepPixels moves a mirrored part to its mirrored place but leaves its pixels unturned. */
   public static void drawSprite(Image img, int partX, int partY, int boxX, int boxY, int boxW, int boxH, int t, int mirror,
         boolean keepPixels) {
      if (img == null) {
         return;
      }
      int w = t >= 4 ? img.getHeight() : img.getWidth();
      int x = boxX + partX;
      if (mirror == 2) {
         x = boxX + boxW - partX - w;
         if (!keepPixels) {
            t = MIRROR[t & 7];
         }
      }
      drawFrame(img, x, boxY + partY, t);
   }
}
