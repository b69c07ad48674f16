/*
 * Drives the game as a player would, through GameDriver's start, press and waitState helpers, and
 * checks the state the game reaches after each step. Each test begins with start(). The
 * key-mapping test queries the canvas that start() returns, while the other tests read static
 * fields on GameMain, MathUtils and TextReader.
 */
package game.screen;

import static app.map.core.GameDriver.*;
import static org.junit.Assert.*;

import app.map.core.MathUtils;
import app.map.core.TextReader;
import app.sprites.BinReader;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The game, started as a user starts it, goes from the tips page through the title to the main menu; its canvas maps keys, decodes and wraps. */
public class StartTest {

   @Test
   public void reachesTheMainMenu() {
      assertNotNull(start());
      // Right after start the game must sit in state 17, and FIRE must move it to state 0 before
      // toMenu() continues.
      assertEquals(17, GameMain.currentState);
      press(FIRE);
      waitState(0);
      toMenu();
   }

   @Test
   public void keysMapToTheCodesTheGameSwitchesOn() {
      MathUtils canvas = start();
      assertEquals(1, canvas.toGameKey(UP));
      assertEquals(6, canvas.toGameKey(DOWN));
      assertEquals(2, canvas.toGameKey(LEFT));
      assertEquals(5, canvas.toGameKey(RIGHT));
      assertEquals(20, canvas.toGameKey(FIRE));
      assertEquals(21, canvas.toGameKey(SOFT_LEFT));
      assertEquals(22, canvas.toGameKey(SOFT_RIGHT));
      assertEquals(48, canvas.toGameKey('0'));
      assertEquals(109, canvas.toGameKey('m'));
      // A key outside the mapped set, such as '#', must give NO_KEY rather than a code.
      assertEquals(MathUtils.NO_KEY, canvas.toGameKey('#'));
   }

   @Test
   public void decodeModesRecolourTheFrame() {
      start();
      Image tinted = GameMain.fpSprites.getImage(9, (byte) 0);
      int[] p = new int[tinted.getWidth() * tinted.getHeight()];
      tinted.getRGB(p, 0, tinted.getWidth(), 0, 0, tinted.getWidth(), tinted.getHeight());
      for (int i = 0; i < p.length; i++) {
         // Only pixels with a non-zero alpha byte are checked, so fully transparent pixels may
         // keep any colour.
         if (p[i] >>> 24 != 0) {
            // The mask drops alpha, so only the colour is compared: 0x80FFFFFE passes and
            // 0xFFFFFFFF fails.
            assertEquals(0xFFFFFE, p[i] & 0xFFFFFF);
         }
      }
   }

   @Test
   public void binFilesTakeTheirKeyOffTheBytesAndAFrameThatCantDecodeGivesNoImage() throws Exception {
      start();
      assertArrayEquals(new byte[] {1, 2, 3}, new BinReader("keyed").getData());
      assertNull(new BinReader("fp", 2, 0).getImageDefault(2)); // frame 2's bytes are not loaded
   }

   @Test
   public void wrappedLinesFitTheWidth() {
      start();
      String s = "一路击退拦路的妖怪，找到通往下一片林地的路。";
      byte[] lines = TextReader.wrap(s, 60, 1);
      int at = 0;
      // lines[0] holds the line count and lines[1..n] hold each line's length in chars, so at
      // walks the string one line at a time.
      for (int i = 1; i <= lines[0]; i++) {
         assertTrue(MathUtils.font.substringWidth(s, at, lines[i]) <= 60);
         at += lines[i];
      }
      // The lengths must add up to the whole string, so wrapping neither loses nor repeats a
      // character.
      assertEquals(s.length(), at);
   }
}
