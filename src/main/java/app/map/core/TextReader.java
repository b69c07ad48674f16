package app.map.core;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The lines of one text frame (help, about, story and dialog texts). A frame holds an unsigned
 * short line count and then each line as written by DataOutputStream.writeUTF. The constructor
 * reads the whole frame, because its callers close the stream right after.
 */
public final class TextReader {

   public int count;
   private String[] lines;

   public TextReader(DataInputStream in) throws IOException {
      count = in.readUnsignedShort();
      lines = new String[count];
      for (int i = 0; i < count; i++) {
         lines[i] = in.readUTF();
      }
   }

   /** Line i, or "" past the end. */
   public String getLine(int i) {
      return i >= 0 && i < count ? lines[i] : "";
   }

   public void close() {
      lines = null;
      count = 0;
   }

   /**
    * Breaks s into lines of at most maxW pixels. Element 0 is the line count, the next ones the
    * characters on each line. A line starts at minChars characters and grows while it fits.
    */
   public static byte[] wrap(String s, int maxW, int minChars) {
      int length = s.length();
      byte[] breaks = new byte[length / minChars + 2];
      int start = 0;
      int chars = minChars;
      byte lines = 0;
      while (length > start + chars) {
         if (MathUtils.font.substringWidth(s, start, chars + 1) <= maxW) {
            ++chars;
         } else {
            breaks[++lines] = (byte) chars;
            start += chars;
            chars = minChars;
         }
      }
      breaks[++lines] = (byte) (length - start);
      breaks[0] = lines;
      return breaks;
   }
}
