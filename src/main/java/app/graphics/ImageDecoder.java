package app.graphics;

import javax.microedition.lcdui.Image;

/**
 * Decodes a PNG frame and recolours it. An ImageDecoder is one entry of GameMain's decode table:
 * kind 0 paints every visible pixel in colour rgb (the blink highlights and the hit flashes),
 * kind 1 swaps the colours from[k] for to[k] (the monster palettes).
 */
public final class ImageDecoder {

   public int kind;
   public int rgb;
   public int[] from;
   public int[] to;

   public ImageDecoder(int rgb) {
      kind = 0;
      this.rgb = rgb;
   }

   public ImageDecoder(int[] from, int[] to) {
      kind = 1;
      this.from = from;
      this.to = to;
   }

   /** The frame in grey. */
   public static Image decode(byte[] png) {
      int[][] argb = pixels(png, 0);
      int[] p = argb[1];
      for (int i = 0; i < p.length; i++) {
         int grey = ((p[i] >> 16 & 0xFF) * 30 + (p[i] >> 8 & 0xFF) * 59 + (p[i] & 0xFF) * 11) / 100;
         p[i] = p[i] & 0xFF000000 | grey << 16 | grey << 8 | grey;
      }
      return image(argb);
   }

   /** The PNG that starts at byte start, every visible pixel painted rgb. */
   public static Image decode(byte[] png, int start, int rgb) {
      int[][] argb = pixels(png, start);
      int[] p = argb[1];
      for (int i = 0; i < p.length; i++) {
         p[i] = p[i] & 0xFF000000 | rgb & 0xFFFFFF;
      }
      return image(argb);
   }

   /** The frame with each colour from[k] replaced by to[k]. */
   public static Image decode(byte[] png, int[] from, int[] to) {
      int[][] argb = pixels(png, 0);
      int[] p = argb[1];
      for (int i = 0; i < p.length; i++) {
         for (int k = 0; k < from.length; k++) {
            if ((p[i] & 0xFFFFFF) == from[k]) {
               p[i] = p[i] & 0xFF000000 | to[k] & 0xFFFFFF;
               break;
            }
         }
      }
      return image(argb);
   }

   /** {{width, height}, pixels} of the PNG that starts at byte start. */
   private static int[][] pixels(byte[] png, int start) {
      Image plain = Image.createImage(png, start, png.length - start);
      int w = plain.getWidth(), h = plain.getHeight();
      int[] p = new int[w * h];
      plain.getRGB(p, 0, w, 0, 0, w, h);
      return new int[][] {{w, h}, p};
   }

   private static Image image(int[][] argb) {
      return Image.createRGBImage(argb[1], argb[0][0], argb[0][1], true);
   }
}
