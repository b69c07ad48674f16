/*
 * Runs the game's top-level screen state machine. queueState records a requested state,
 * processPendingState applies it and does the cleanup and setup for each state, and paint draws
 * and reads keys for the current state, handing state 6 to GameScreen for one world frame. The
 * same class owns the modal popup: showPopup sizes it, updatePopup animates and draws it and acts
 * on the result when it closes, and handlePopupKeys and consumePopup drive it from keys. It also
 * picks background music from script counter 1 and builds the route of tiles that enterMap walks.
 * Almost all of this state sits in static fields that GameScreen, ScriptInterpreter and MathUtils
 * also read or write.
 */
package game.screen;

import app.map.core.MathUtils;
import app.map.core.MusicTrack;
import app.map.core.PayClient;
import app.map.core.TextReader;
import app.graphics.ImageDecoder;
import app.graphics.ImageUtil;
import app.sprites.BinReader;
import app.map.tile.MapLayer;
import app.map.tile.SpriteSheet;
import app.data.DamageCalc;
import app.data.MonsterData;
import app.data.Unit;
import app.data.ViewOffsets;
import app.script.ScriptInterpreter;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance is built with a MathUtils and handed to Overlay and GameScreen as their owner. The
 * instance fields serve only the payment, logo and exit screens; everything else is static.
 */
public final class GameMain {

   /**
    * Created in the constructor. beginTransition and endTransition bracket each applied state
    * switch, and paintDone closes each paint call.
    */
   private static Overlay overlay;
   /**
    * The value that both switches in paint test. It is -1 from construction until the first queued
    * state is applied, so paint draws nothing before then.
    */
   public static int currentState;
   /**
    * -1 means no switch is queued. queueState overwrites it, so when several states are queued
    * before processPendingState runs, only the last one takes effect.
    */
   private static int pendingState = -1;
   /**
    * The state that was left on the last applied switch. States 3, 9 and 16 return to it on their
    * back and confirm keys.
    */
   static int previousState = -1;
   /**
    * Zeroed on each switch that runs setup. State 8 uses it as its loading progress from 0 to 21,
    * and state 0 does not read it.
    */
   public static int stateTick;
   /**
    * Row of the six-row main menu that state 2 treats as selected, from 0 to 5. It changes only
    * when a scroll animation ends or when the cursor moves inside the visible window.
    */
   private static int menuCursor;
   private MathUtils display;
   private static GameScreen gameWorld;
   private static TextReader aboutText;
   /**
    * Lines shown by states 3 and 16, seven at a time starting at listScroll. Both loadStoryText
    * and the state 16 setup refill it.
    */
   public static String[] wrappedLines = null;
   public static BinReader fpSprites;
   public static BinReader textSprites;
   public static BinReader dialogSprites;
   public static BinReader titleSprites;
   public static Image shadeImage;
   /**
    * Set when a difficulty is picked. While it is false, leaving state 2 for state 6 releases the
    * title sprites.
    */
   public static boolean inGame;
   /**
    * Last level passed to setSoundLevel, from 0 to 3. setSoundLevel compares the new level against
    * it to decide whether the music must be started.
    */
   private static int soundLevel;
   /**
    * Level edited by the settings screen, from 0 to 3. Every change is passed straight to
    * setSoundLevel.
    */
   public static int sliderValue;
   static int listScroll;
   static boolean menuOpen;
   private static String[] popupLines;
   /**
    * In the difficulty list, 0 to 2 are the rows and -1 marks a cancel. In a two-button popup, 1
    * highlights the left button and 0 the right one. Closing with 1 triggers the exit or unload
    * action.
    */
   private static int popupSelection;
   public static Image backgroundImage;
   private static MusicTrack bgmTrack;
   public static int lastMusicSlot;
   /**
    * Records which script-counter case of updateMusic last played: 3, 4 or 5. The default case
    * leaves it unchanged.
    */
   private static int musicMode;
   /**
    * Index, 0 or 1, of the last pick made by the default case of updateMusic. nextBgm is chosen to
    * differ from it.
    */
   private static int lastBgm;
   private static int nextBgm;
   /**
    * Set by every branch that plays music. updateMusicGate reads it to decide whether to bypass
    * updateMusic on the last route tile.
    */
   private static boolean musicReady;
   /**
    * updateMusic does nothing unless this is true, and each of its branches that plays clears it.
    * Setting it and then calling updateMusicGate forces a replay.
    */
   public static boolean needMusicRestart;
   private long lastTime = 0L;
   /**
    * Headings for the three pages of state 3. Page i is read from text frame i + 1 by
    * loadStoryText.
    */
   public static final String[] gameIntroTexts = new String[]{"游戏简介", "故事简介", "操作指南"};
   public static int introIndex;
   /**
    * queueState sets it to true. When processPendingState finds it false, it only swaps the state
    * numbers, skips all setup and sets the flag back to true.
    */
   private static boolean skipNext = true;
   /**
    * Shown line by line by state 17. Any key there moves on to state 0.
    */
   private static final String[] tipLines = new String[]{"为了在短时间内更好的", "评审本游戏，本游戏：", "1、主角默认为40级状态；", "2、所有战斗场景默认都", "可以随意进入；", "3、所有道具默认全部开放，", "且提前设置6个到快捷栏上"};
   /**
    * One colour per horizontal band painted by drawBands. The band count comes from the array
    * length.
    */
   private static final int[] palette;
   private static final int[][] menuAnchors;
   /**
    * Entry 0 is empty. State 0 advances offsetFrame through this array and stops at its last
    * index, which is 9 for these ten entries.
    */
   private static final int[][][] frameOffsets;
   /**
    * Half-range of the sway of the state 0 menu. It shrinks by 3 at each reversal, and when it
    * reaches 0 or below state 0 queues state 2. Starting at 9, it drops to 6, 3 and then 0.
    */
   private static int swayLimit;
   /**
    * Counters and flags for the state 0 title animation. Each phase flag is switched on when an
    * earlier counter passes a threshold.
    */
   private static int bandTick;
   private static int flashFrame;
   private static int stepA;
   private static int stepB;
   private static int slideStep;
   private static int stepC;
   private static int stepD;
   private static int wobble;
   private static int offsetFrame;
   private static int bounce;
   private static int bounceCount;
   private static int ribbonTick;
   private static int blinkTick;
   private static int fadeIn;
   private static int slideX;
   private static int sway;
   private static boolean phaseA;
   private static boolean phaseB;
   private static boolean phaseC;
   private static boolean phaseD;
   private static boolean phaseE;
   private static boolean wobbleOn;
   private static boolean wobbleDir;
   private static boolean frameAdvance;
   private static boolean phaseF;
   private static boolean bounceDir;
   private static boolean ribbonOn;
   private static boolean showPrompt;
   private static boolean promptSeen;
   private static boolean slideIn;
   private static boolean swayOn;
   private static boolean swayDir;
   /**
    * The first six entries are the rows of the state 2 menu. drawMenuItem indexes this array by
    * row.
    */
   public static final String[] mainMenuItems;
   /**
    * Row 0 is the heading of the difficulty list and rows 1 to 3 are selectable. A popupSelection
    * of s puts the marker beside row s + 1.
    */
   private static final String[] difficultyNames;
   /**
    * These fields drive the state 2 menu scroll. The scroll lasts three frames and moves 8 pixels
    * per frame, upward when scrollUp is true, and then scrollBase jumps to scrollTarget.
    */
   private static boolean scrollUp;
   static boolean scrolling;
   private static int scrollStep;
   private static int scrollTarget;
   static boolean popupOpen;
   /**
    * First visible menu row. Rows scrollBase to scrollBase + 2 sit at y 118, 143 and 168, and the
    * clip in drawMenuItem hides the others.
    */
   static int scrollBase;
   /**
    * Row drawMenuItem highlights. It also holds the row the cursor moves to when a running scroll
    * finishes.
    */
   private static int hoverIndex;
   /**
    * Each decoder is built from one value or from two parallel arrays of equal length.
    */
   public static ImageDecoder[] tileDecoders;
   public static final int tileCount;
   /**
    * 0 means the popup is growing, 2 means it is fully shown and 1 means it is shrinking.
    * updatePopup dispatches on it.
    */
   static byte popupState;
   /**
    * Counts the frames the popup has been fully shown. consumePopup and popupKey ignore input
    * until it exceeds 1.
    */
   private static int popupTick;
   /**
    * Current size step of the popup, from 0 to 3. At step 3 the popup has its full size.
    */
   private static int popupAnim;
   /**
    * popupY is the vertical centre of the popup, popupX its left edge (always 88 - popupWidth),
    * and popupKind its button row: 0 for none, 1 for one button, 2 for two.
    */
   static int popupY;
   static int popupX;
   static int popupKind;
   private static int popupW;
   private static int popupH;
   /**
    * popupWidth and popupHeight are the half-width and half-height of the popup around the point
    * (88, popupY).
    */
   private static int popupWidth;
   static int popupHeight;
   /**
    * When true, a fully shown popup closes by itself after 20 frames. showPopup clears it.
    */
   private static boolean popupConfirm;
   /**
    * Number of tiles on the main path. route holds routeLength + 1 entries, and the extra last
    * slot is the branch tile.
    */
   public static int routeLength;
   private static int routeCount;
   /**
    * Tile numbers in path order, followed by the branch tile.
    */
   public static int[] route;
   /**
    * State of each route index, kept in step with route.
    */
   public static int[] routeState;
   /**
    * Per-index bits rolled by initTiles. Bits 0 and 1 hold a value from 1 to 3, and bits 2 and 3
    * optionally hold a different value from 1 to 3.
    */
   private static int[] routeFlags;
   /**
    * The four open exits of the current tile, in the direction order that enterMap uses.
    */
   public static boolean[] routeEdges;
   /**
    * The random first direction tried by findNeighbourTile.
    */
   private static int startOffset;
   private static int candidate;
   private static int pivot;
   /**
    * Index into route of the tile the player is on.
    */
   public static int routeIndex;
   /**
    * Text of state 122. computeTextBreaks splits it into lines when that state is entered.
    */
   private String promoText = new StringBuffer()
            .append("哆啦A梦2009年度电影同名手游火热上市，获得游戏完整版，只须激活费用")
            .append(12)
            .append("元，一次激活终身使用（需要使用CMWAP联网，如果您以前成功激活了本游戏，则本次激活不会收费）！")
            .toString();
   /**
    * Loaded on entering state 2 and dropped on entering state 6. drawMenuItem draws one frame of
    * it beside row 4.
    */
   private Image logoImage;
   private Image lastLogoImage;
   /**
    * Runs from 0 to 49. drawMenuItem derives the logo frame from it.
    */
   private int scrollFrame;
   /**
    * Starts at -1. When payment in state 120 is done, the menu is reopened only if this equals 2;
    * otherwise the game resumes.
    */
   private static byte menuMode;
   /**
    * Layout from computeTextBreaks. Element 0 is the line count, and drawTextBlock needs the
    * breaks for the same text it draws.
    */
   private byte[] textBreaks;
   /**
    * Dot counter of state 121, running from 0 to 29.
    */
   private int textTick = 0;
   /**
    * Vertical scroll of the state 122 text, in steps of 19 pixels. It is 0 at the top and negative
    * when scrolled down.
    */
   private int textOffset = 0;
   /**
    * Set by the confirm key in state 123. exitGame ends the application only when this is true.
    */
   private boolean exitConfirmed;
   /**
    * Set just before notifyDestroyed. While it is true, state 125 draws nothing.
    */
   private boolean exitRequested;


   /**
    * Sets currentState to -1 so that paint draws nothing until the first queued state is applied.
    */
   public GameMain(MathUtils display) {
      this.display = display;
      currentState = -1;
      overlay = new Overlay(this);
   }

   /**
    * step / 10 picks the phase, so steps 0 to 9 run phase 0, steps 10 to 19 run phase 1 and steps
    * 110 to 119 flush the screen. Phase 0 must come before phase 1, because phase 1 uses the
    * gameWorld that phase 0 creates.
    */
   public final void loadStep(int step) throws IOException {
      switch(step / 10) {
      case 0:
         gameWorld = new GameScreen(this);
         gameWorld.changeState();
         // Globals are reset and garbage is collected before the translucent shade image is
         // allocated.
         ImageUtil.resetGlobals();
         System.gc();
         shadeImage = ImageUtil.createTranslucent(10, 10, 0, 0, 30, true);
         // Each archive's stream is closed right after construction. Later reads reopen it with
         // openFrame and close it again.
         dialogSprites = new BinReader("dlg", 0, 0);
         dialogSprites.closeStream();
         textSprites = new BinReader("txt", 0, 0);
         textSprites.closeStream();

         try {
            // Frame 0 of the text archive holds the about text that state 16 shows. A failed read
            // leaves aboutText unset.
            aboutText = new TextReader(textSprites.openFrame(0));
         } catch (Exception e) {
            ;
         }

         // The stream is closed even when reading the about text failed.
         textSprites.closeStream();
         // fpSprites is created only once. Later calls keep the existing reader.
         loadFpSprites(2);
         return;
      case 1:

              try {
                 // A failed load leaves bgmTrack null, and that value is then passed to every
                 // later playMusic call.
                 bgmTrack = new MusicTrack("1_1");
              } catch (Exception e) {
                 ;
              }

         // Script storage must exist before initScript(0) and resetGameState run.
         ScriptInterpreter.allocate();
         gameWorld.initScript(0);
         resetGameState();
         return;
      case 2:
      case 3:
      case 4:
      case 5:
         return;
      case 6:
         return;
      case 7:
      case 8:
      case 9:
      case 10:
      default:
         return;
      case 11:
         MathUtils.flushScreen();
      }
   }

   /**
    * Loads the title archive only in states 0 and 2, and only when it is not already loaded. A
    * failed load leaves it null, so the next call tries again.
    */
   private static void loadTitleSprites() {
      switch(currentState) {
      case 0:
      case 2:
         if(titleSprites != null) {
            return;
         }

         try {
            titleSprites = new BinReader("ttl", 3, 3);
            titleSprites.closeStream();
         } catch (Exception e) {
            ;
         }

         return;
      default:
      }
   }

   /**
    * Closes and forgets the title archive, so that a later loadTitleSprites reads it again.
    */
   public static void releaseTitleSprites() {
      if(titleSprites == null) {
         return;
      } else {
         titleSprites.close();
         titleSprites = null;
         System.gc();
      }
   }

   /**
    * Errors from loading the map resources are ignored.
    */
   public static void loadMapResources() {
	      try {
	    	  MapLayer.loadResources();
	      } catch (Exception e) {
	         ;
	      }
	}

   private static void loadFpSprites(int mode) {
      try {
         if(fpSprites == null) {
            fpSprites = new BinReader("fp", 26, 26);
            fpSprites.closeStream();
         }
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Does nothing to the map when MapLayer.img is null, and sets img to null afterwards, so a
    * repeated call is harmless. Garbage is collected in either case.
    */
   public static void unloadMap() {
      try {
         if(MapLayer.img != null) {
            MapLayer.unloadResources();
            MapLayer.img.close();
            MapLayer.img = null;
         }
      } catch (Exception e) {
         ;
      }
      System.gc();
   }

   /**
    * Removes sprite groups 3 and 2 and resets the level. It then flags a music restart, which the
    * next updateMusic or updateMusicGate call acts on.
    */
   private static void resetGameState() {
      GameScreen.removeSpritesOfGroup((byte)3);
      GameScreen.removeSpritesOfGroup((byte)2);
      gameWorld.resetLevel();
      needMusicRestart = true;
   }

   public static void playBgm() {
      MathUtils.playMusic(bgmTrack);
   }

	public static boolean isPlaying() {
		return false;
	}

   /**
    * Acts only when sound gain is non-zero and a restart is pending. Script counter 1, the idx
    * that selectTile stores, picks the case: 7 sets mode 3; 9 and 11 set mode 4; 13 and 14 set
    * mode 5; any other value alternates the lastBgm pick. Every case plays bgmTrack, and the modes
    * only record which case ran.
    */
   private static void updateMusic() {
      if(MathUtils.soundGain == 0) {
         return;
      } else if(!needMusicRestart) {
         return;
      } else {
         switch(ScriptInterpreter.counters[1]) {
         case 7:
            if(musicMode != 3 || !musicReady || needMusicRestart) {
               needMusicRestart = false;
               musicReady = true;
               musicMode = 3;
               MathUtils.playMusic(bgmTrack);
            }

            return;
         case 9:
         case 11:
        	if(musicMode != 4 || !musicReady || needMusicRestart) {
               needMusicRestart = false;
               musicReady = true;
               musicMode = 4;
               MathUtils.playMusic(bgmTrack);
            }

            return;
         case 13:
         case 14:
	       if(musicMode != 5 || !musicReady || needMusicRestart) {
               needMusicRestart = false;
               musicReady = true;
               musicMode = 5;
               MathUtils.playMusic(bgmTrack);
            }

            return;
         default:
        	 // randomRange(0, 1) gives 0 or 1. A repeat of lastBgm is flipped: with lastBgm 1 and
        	 // a pick of 1, (1 + 1) % 2 gives 0.
        	 nextBgm = MathUtils.randomRange(0, 1);
            if(nextBgm == lastBgm) {
               nextBgm = ++nextBgm % 2;
            }

            // Plays when no music is ready and MathUtils has a current track with a source, or
            // when a restart is pending. lastBgm records the new pick only here.
            if(!musicReady && (MathUtils.currentTrack != null && MathUtils.currentTrack.source != null) || needMusicRestart) {
               needMusicRestart = false;
               musicReady = true;
               lastBgm = nextBgm;
               MathUtils.playMusic(bgmTrack);
            }
            return;
         }
      }
   }

   /**
    * With the sound off it does nothing. On the last path tile, while its routeState is not 2, a
    * pending restart or a not-ready flag plays bgmTrack directly and skips the script-counter
    * cases; every other situation goes through updateMusic.
    */
   static void updateMusicGate() {
      if(MathUtils.soundGain == 0) {
         return;
      }

      // on the last, unfinished route tile the track is restarted directly
      if(routeIndex == routeLength - 1 && routeState[routeIndex] != 2) {
         if(musicReady && !needMusicRestart) {
            updateMusic();
            return;
         }
         needMusicRestart = false;
         musicReady = true;
         MathUtils.playMusic(bgmTrack);
         return;
      }

      updateMusic();
   }

   /**
    * Adds the time MathUtils counted as hidden to GameScreen's paused time, then restarts the
    * music that suits the current state.
    */
   public final void restoreSound() {
      GameScreen.addPausedTime(MathUtils.takeHiddenTime());
      if("Motorola".equals("Samsung")) {
         GameScreen.addPausedTime(0L);
      }

      playStateMusic();
   }

   /**
    * For introIndex 0 to 2, reads text frame introIndex + 1 and appends its lines to a prefix of
    * two separators. Any other index, or a failed read, wraps only that prefix. Lines are wrapped
    * at '|' to a width of 126.
    */
   public static void loadStoryText() {
      String text = "||";
      TextReader reader = null;

      try {
         switch(introIndex) {
         case 0:
         case 1:
         case 2:
            reader = new TextReader(textSprites.openFrame(1 + introIndex));
            textSprites.closeStream();

            for(int line = 0; line < reader.count; ++line) {
               text = new StringBuffer().append(text).append(reader.getLine(line)).toString();
            }

            break;
         default:
            break;
         }
      } catch (Exception e) {
         ;
      }

      wrappedLines = GameScreen.wrapText(text, '|', 126);
      // The reader is closed only when one was created.
      if(reader == null) {
         return;
      } else {
          reader.close();
      }
   }

   /**
    * Applies the state queued by queueState. It first runs cleanup for the state being left, then
    * asset loading and per-state resets for the state entered, all between the overlay's
    * transition calls. A queued switch therefore takes effect only when this method next runs.
    */
   public final void processPendingState() {
      if(pendingState < 0) {
         return;
      }

      // Both numbers are updated before any cleanup, so the cleanup switch can look at where it
      // came from and where it is going.
      previousState = currentState;
      currentState = pendingState;
      pendingState = -1;

      // A false flag means only the switch happens: stateTick keeps its value and no setup runs.
      if(!skipNext) {
         skipNext = true;
         return;
      }

      stateTick = 0;

      // Leaving state 2 for 3, 9 or 16 keeps the title sprites, because those screens return to
      // the menu. Going to state 6 keeps them only while inGame is true. Any other target releases
      // them.
      switch (previousState) {
          case 2:
              switch (currentState) {
                  case 3:
                  case 9:
                  case 16:
                      break;
                  default:
                      releaseTitleSprites();
                      break;
                  case 6:
                      if (!GameMain.inGame) {
                          GameMain.releaseTitleSprites();
                      }
                      break;
              }
              System.gc();
              break;
          case 8:
              // Leaving the loading screen calls setOption(true).
              MathUtils.setOption(true);
              break;
          case 9:
              // Returning from settings into the game forces a music restart only when
              // GameScreen.stateId is 1, 2, 15, 29 or 34.
              boolean resume = false;
              if (currentState == 6) {
                  switch (GameScreen.stateId) {
                      case 1:
                      case 2:
                      case 15:
                      case 29:
                      case 34:
                          resume = true;
                          break;
                      default:
                          break;
                  }
              }

              if (resume) {
                  needMusicRestart = true;
                  updateMusicGate();
              }
              break;
      }

      // The first switch below loads assets for the payment, logo and exit screens. The second
      // resets cursors and content for the menu and game screens.
      overlay.beginTransition();

      switch(currentState) {
      case 2:
         this.exitConfirmed = false;
         this.lastLogoImage = null;
         if(this.logoImage == null) {
            try {
               this.logoImage = Image.createImage("/logo/hotG.png");
            } catch (Exception e) {
               ;
            }
         }
         break;
      case 6:
         this.logoImage = null;
         break;
      case 120:
     	  // Lays out the payment text at the 166-pixel width that drawTextBlock expects.
     	  this.textBreaks = computeTextBreaks(PayClient.getText(), 166, 6);
     	  break;
      case 121:
   	  // Starts the payment request and restarts the dot animation of state 121.
   	  PayClient.init();
   	  PayClient.setParam("sender", "SENDER_ID");
   	  PayClient.setParam("cpId", "CP_ID");
   	  PayClient.setParam("cpServiceId", "CP_SERVICE_ID");
   	  PayClient.setParam("channelId", "CHANNEL_ID");
   	  PayClient.submit();
   	  this.textTick = 0;
   	  break;
      case 122:
     	  this.textBreaks = computeTextBreaks(this.promoText, 166, 6);
     	  break;
      case 123:
   	  if(this.lastLogoImage == null) {
   	        try {
   	           this.lastLogoImage = Image.createImage("/logo/last.png");
   	        } catch (Exception e) {
   	           ;
   	        }
   	     }
     	  break;
      case 125:
   	  // exitGame ends the application only when state 123 set exitConfirmed. Otherwise state 125
   	  // just waits for a key.
   	  MathUtils.setOption(false);
     	  this.exitGame();
     	  break;
      }

      switch(currentState) {
      case 0:
         // Prepares overlays 0 to 2, which the state 0 flash draws after its first full-screen
         // fill. The title archive is loaded here as well.
         menuCursor = 0;
         GameScreen.createOverlay(0, 16777215, 90);
         GameScreen.createOverlay(1, 16777215, 60);
         GameScreen.createOverlay(2, 16777215, 30);
         loadTitleSprites();
         System.out.println(new StringBuffer().append("ssss v: ").append(MathUtils.soundGain).toString());
         // With sound on, both the slider and the level take the stored SoundSettings volume.
         if(MathUtils.soundGain > 0) {
            sliderValue = SoundSettings.volume;
            setSoundLevel(SoundSettings.volume);
         }
         break;
      case 2:
         musicReady = true;
         scrolling = false;
         scrollStep = 0;
         // Coming from state 0, the title sprites are already loaded. From anywhere else they are
         // loaded again and the map sprite sheets are released.
         if(previousState != 0) {
            loadTitleSprites();
            SpriteSheet.releaseSheets();
         }

         // Returning from state 0, 3, 9 or 16 keeps the current music and menu position. Other
         // origins replay bgmTrack and put the menu back at its top row.
         switch(previousState) {
         case 0:
         case 3:
         case 9:
         case 16:
            break;
         default:
        	MathUtils.playMusic(bgmTrack);
	 	 }

         switch (previousState) {
             case 0:
             case 3:
             case 9:
             case 16:
                 break;
             default:
                 menuCursor = 0;
                 scrollBase = 0;
                 scrollTarget = 0;
                 hoverIndex = 0;
         }
         break;
      case 3:
         listScroll = 0;
         introIndex = 0;
         loadStoryText();
         break;
      case 6:
         // menuOpen still set here means the difficulty list was just used. It is cleared and the
         // world is put into its state 30.
         if(menuOpen) {
            menuOpen = false;
            gameWorld.setState(30);
         }
         break;
      case 7:
         menuCursor = 0;
         break;
      case 8:
    	  if("Motorola".equals("Samsung")) {
    		  MathUtils.setOption(false);
    	  }

    	  stateTick = 0;
    	  break;
      // Entering state 13 builds a fresh route.
      case 13:
    	  initTiles();
         break;
      case 16: {
         // Joins all lines of the about text and wraps them at '|' to a width of 126. This needs
         // aboutText, which loadStep phase 0 reads.
         listScroll = 0;
         String text = "";

         for(int line = 0; line < aboutText.count; ++line) {
            text = new StringBuffer().append(text).append(aboutText.getLine(line)).toString();
         }

         wrappedLines = GameScreen.wrapText(text, '|', 126);
         break;
      }
      }
      overlay.endTransition();
   }

   /**
    * Only records the request; processPendingState applies it later. Setting skipNext makes sure
    * the switch runs its setup.
    */
   public static void queueState(int state) {
      skipNext = true;
      pendingState = state;
   }


   /**
    * Right-aligned label with its top at y 184 (anchor RIGHT | TOP), ending at x 170. drawFooter
    * draws its counterpart left-aligned at x 6.
    */
   private static void drawTitle(String text, int color) {
      MathUtils.graphics.setColor(color);
      MathUtils.graphics.drawString(text, 170, 184, 24);
   }

   private static void drawFooter(String text, int color) {
      MathUtils.graphics.setColor(color);
      MathUtils.graphics.drawString(text, 6, 184, 20);
   }

   /**
    * Reads and writes script counters directly. The index is not checked beyond the array bounds.
    */
   public static int getFlag(int index) {
      return ScriptInterpreter.counters[index];
   }

   public static void setFlag(int index, int value) {
      ScriptInterpreter.counters[index] = value;
   }

   /**
    * Each band starts 204 / 8 = 25 pixels below the previous one and runs down to y 204. Later
    * bands therefore paint over the lower part of earlier ones, and band 7 starts at y 175.
    */
   private static void drawBands() {
      for(int band = 0; band < palette.length; ++band) {
         MathUtils.graphics.setColor(palette[band]);
         MathUtils.graphics.fillRect(0, 204 / palette.length * band, 176, 204);
      }

      ++bandTick;
   }

   /**
    * Draws the header centred on (88, y) only once slideStep has moved from 0.
    */
   private static void drawHeaderImage(int y) {
      if(slideStep != 0) {
         MathUtils.graphics.drawImage(titleSprites.getImageDefault(0), 88, y, 3);
      }
   }

   /**
    * Draws a 160 by 23 button centred on x, with the label 10 pixels below its top, clipped to y
    * 106 to 181 so that rows scrolled out of the window are cut. The hoverIndex row uses different
    * colours. The clip stays set after the call, and paint resets it after its menu loop.
    */
   private void drawMenuItem(int item, int x, int y) {
      MathUtils.graphics.setClip(0, 106, 176, 76);
      if(hoverIndex == item) {
         GameScreen.drawButton(x - 80, y - 11, 160, 23, 0, 16753929, 16773120);
         GameScreen.drawText(MathUtils.graphics, mainMenuItems[item], x, y - 10, 17, 439807, 615293, (byte)3);
      } else {
         GameScreen.drawButton(x - 80, y - 11, 160, 23, 0, 38096, 525353);
         GameScreen.drawText(MathUtils.graphics, mainMenuItems[item], x, y - 10, 17, 11710893, 615293, (byte)3);
      }

      // Only row 4 gets the logo strip, and only while the strip's top, at y - 7, is still above y
      // 182.
      if(item == 4 && 182 > y - 7) {
         if(this.logoImage != null) {
            // The source row is scrollFrame % 5 / 3 * 10. Values 0 to 2 of each group of five give
            // row 0, and values 3 and 4 give row 10. The 22 by 10 frame therefore shows the first
            // image for three frames and the second for two.
            MathUtils.drawRegion(this.logoImage, x + 33, y - 7, 0, this.scrollFrame % 5 / 3 * 10, 22, 10);
            this.scrollFrame = (this.scrollFrame + 1) % 50;
         }
      }
   }

   /**
    * The first switch handles the payment, logo and exit screens (120 to 125), and the second
    * handles the title, menu, text, game, loading, settings and tip screens. Each state draws and
    * reads MathUtils.key in the same call. Any queueState made here takes effect at the next
    * processPendingState.
    */
   public final void paint(Graphics g) {
      switch(currentState) {
      case 120:
         g.setColor(0);
         g.fillRect(0, 0, 176, 204);
         g.setColor(0xFFFFFF);
         this.drawTextBlock(g, PayClient.getText(), 88, 82, 17);
         if (PayClient.paid) {
            drawTitle("继续", 0xFFFFFF);
         } else {
            drawTitle("返回", 0xFFFFFF);
            drawFooter("退出", 0xFFFFFF);
      	 }
      	 // Keys 20, 22 and 53 continue. Once paid, MathUtils is reset and the game returns to the
      	 // menu when menuMode is 2, or otherwise resumes in state 6 with world state 1. Unpaid,
      	 // they go on to the promo screen, state 122.
      	 switch(MathUtils.key) {
 		case 20:
 		case 22:
 		case 53:
 			  if(PayClient.paid) {
 		         MathUtils.reset();
 		         MathUtils.setOption(true);
 		         if(menuMode == 2) {
 		            queueState(2);
 		         } else {
 		            queueState(6);
 		            gameWorld.setState(1);
 		         }
              } else {
                 queueState(122);
 		      }
              break;
 		case 21:
 			  // Key 21 quits only while payment is not done.
 			  if (!PayClient.paid) {
 		    	  MathUtils.quit();
 			  }
 			  break;
 	      }
 	         break;
 		case 121:
 		   g.setColor(0);
 		   g.fillRect(0, 0, 176, 204);
 		   g.setColor(0xFFFFFF);
 		   int lineHeight = MathUtils.lineHeight;
 		   int textY;
 		   // The label sits one line height above the centre line at y 102, and the dots are drawn
 		   // 5 pixels below the following line.
 		   g.drawString("激活中", 88, textY = 102 - lineHeight, 17);
 		   this.textTick = (this.textTick + 1) % 30;

 		   // textTick / 5 gives 0 to 5 dots, spaced 8 pixels apart from x 71. At textTick 29 there
 		   // are five dots, at x 71 to 103.
 		   for(int dot = 0; dot < this.textTick / 5; ++dot) {
 		      g.fillRect(71 + (dot << 3), textY + lineHeight + 5, 2, 2);
 		   }
 		   break;
 		case 122:
 		   g.setColor(0);
		   g.fillRect(0, 0, 176, 204);
		   g.setColor(0xFFFFFF);
		   // Each line takes 19 pixels. If the line count plus one does not fit in 204 pixels, the
		   // text scrolls inside a 152-pixel clip from y 19. With 10 lines, 19 * 11 = 209, so it
		   // scrolls, and the lowest offset is 152 - 190 = -38.
		   if(19 * (this.textBreaks[0] + 1) > 204) {
		      g.setClip(0, 19, 176, 152);
		      this.drawTextBlock(g, this.promoText, 88, 19 + this.textOffset, 17);
		      g.setClip(0, 0, 176, 204);
		      // The up arrow appears once the text is scrolled; the down arrow appears while more
		      // text lies below.
		      if(this.textOffset < 0) {
		         g.fillTriangle(88, 2, 82, 6, 94, 6);
		      }

		      if(this.textOffset > 152 - 19 * this.textBreaks[0]) {
		         g.fillTriangle(88, 202, 82, 198, 94, 198);
		      }
		   } else {
		      // Short text is centred by its line count. With 5 lines, 5 / 2 = 2 under integer
		      // division, so the top is 102 - 38 = 64.
		      this.drawTextBlock(g, this.promoText, 88, 102 - this.textBreaks[0] / 2 * 19, 17);
		   }

		   drawTitle("激活", 0xFFFFFF);
		   drawFooter("退出", 0xFFFFFF);
		   switch(MathUtils.key) {
		   // Up moves the text 19 pixels down, but never past offset 0. Down moves it up, but
		   // never past the last line.
		   case 1:
		   case 50:
		      this.textOffset += 19;
		      if(this.textOffset > 0) {
		         this.textOffset = 0;
		      }
		      break;
		   case 6:
		   case 56:
		      this.textOffset -= 19;
		      if(this.textOffset < 152 - 19 * this.textBreaks[0]) {
		         this.textOffset = 152 - 19 * this.textBreaks[0];
		      }
		      break;
		   case 21:
			  MathUtils.quit();
		      break;
		   case 22:
		      // Key 22 calls setOption(false) and starts the activation in state 121.
		      MathUtils.setOption(false);
		      queueState(121);
		      break;
		   }
		   break;
 		case 123:
            g.setColor(0);
            g.fillRect(0, 0, 176, 204);
            if(this.lastLogoImage != null) {
               g.drawImage(this.lastLogoImage, 0, 0, 20);
            }
            g.setColor(0xFFFFFF);
            String moreGames = "更多精彩游戏";
            String channelHint = "尽在游戏频道";
            g.drawString("wap.studio.example", 88, 103, 17);
            g.drawString(channelHint, 88, 74, 17);
            g.drawString(moreGames, 88, 55, 17);
            drawTitle("确认", 0xFFFFFF);
            drawFooter("退出", 0xFFFFFF);
            // Confirming sets exitConfirmed, so that state 125's exitGame ends the application.
            // Key 21 quits at once.
            switch(MathUtils.key) {
                case 20:
                case 22:
                case 53:
                    this.exitConfirmed = true;
                    queueState(125);
                    break;
                case 21:
                    MathUtils.quit();
                    break;
        }
        	break;
 		case 124:
 			g.setColor(0);
 		    g.fillRect(0, 0, 176, 204);
 		    g.setColor(0xFFFFFF);
 		    g.drawString("确认退出？", 88, 93, 17);
 		    drawTitle("是", 0xFFFFFF);
 		    drawFooter("否", 0xFFFFFF);
 		    // Yes goes to the logo screen, state 123; no goes back to the menu.
 		    switch(MathUtils.key) {
 		    case 20:
 		    case 22:
 		    case 53:
 		          queueState(123);
 		          break;
 		    case 21:
 		          queueState(2);
 		          break;
 		    }
         	break;
 		case 125:
         // Nothing is drawn once exit has been requested. Otherwise any key calls setOption(true)
         // and returns to the menu.
         if(!this.exitRequested) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 204);
            g.setColor(0xFFFFFF);
            g.drawString("按任意键返回", 88, 102, 17);
            // Any key other than NO_KEY counts as a press.
            if(MathUtils.key != MathUtils.NO_KEY) {
               MathUtils.setOption(true);
               queueState(2);
            }
         }
         break;
      }

      // The label lets key branches in state 2 leave the whole switch while a scroll runs, so that
      // the scroll step at the end of state 2 is skipped for that frame.
      states:
      switch(currentState) {
      // Title animation. Everything is drawn first, then a chain of counters is updated in reverse
      // order, so a flag switched on late in one frame starts counting only in the next. Chain:
      // phaseA, stepA, phaseB, stepB, phaseC (slideStep 0 to 3), phaseF (bounce), bounceCount 5,
      // ribbonOn, ribbonTick 10, prompt. A key then leads to promptSeen, fadeIn to 10, slideIn and
      // finally swayOn.
      case 0:
         drawBands();
         if(phaseF) {
            // While bounceCount is below 6, the header bobs at 36 + bounce * 4. After that it
            // rests at y 26, the same y that state 2 uses.
            drawHeaderImage(36 + (bounceCount < 6?bounce << 2:-10));
         } else if(phaseC) {
            // While sliding in, the header moves down 2 pixels per slideStep, from y 30 to y 36.
            drawHeaderImage(30 + (slideStep << 1));
         }

         // Rows 0 and 2 move by +sway and row 1 by -sway, at y 118, 143 and 168.
         if(swayOn) {
        	 for(int item = 0; item < 3; ++item) {
                if(item % 2 == 0) {
                   this.drawMenuItem(item, 88 + sway, 118 + item * 25);
                } else {
                   this.drawMenuItem(1, 88 - sway, 143);
                }
             }
         } else if(slideIn) {
            // Rows 0 and 2 enter from the left at x = slideX * 20, and row 1 from the right at 176
            // - slideX * 20.
            for(int item = 0; item < 3; ++item) {
               if(item % 2 == 0) {
                  this.drawMenuItem(item, 0 + slideX * 20, 118 + item * 25);
               } else {
                  this.drawMenuItem(1, 176 - slideX * 20, 143);
               }
            }
         }

         // flashFrame / 2 of 0 fills the screen during frames 0 and 1. Values 1 to 3 draw overlays
         // 0 to 2 during frames 2 to 7. Nothing is drawn after frame 7.
         if(flashFrame / 2 <= 3) {
            if(flashFrame / 2 == 0) {
               MathUtils.fillScreen(16777215);
            } else {
               GameScreen.drawOverlay(flashFrame / 2 - 1, 0, 0, 176, 204);
            }
         }

         // The prompt shows during 4 of every 7 frames, drawn just above the bottom title image.
         if(showPrompt && blinkTick % 7 < 4) {
            GameScreen.drawText(MathUtils.graphics, "按任意键开始", 88, 183 - titleSprites.getImageDefault(1).getHeight(), 17, 16777215, 24419, (byte)3);
         }

         g.drawImage(titleSprites.getImageDefault(1), 88, 203, 33);
         // The first key pressed while the prompt shows hides it for good and starts the menu
         // fade.
         if(showPrompt && MathUtils.key != MathUtils.NO_KEY && !promptSeen) {
            showPrompt = false;
            promptSeen = true;
         }

         // Sway goes 0, 3, 6, 9 and reverses with a limit of 6; it then goes down to -6 and
         // reverses with a limit of 3; and so on until the limit reaches 0, which queues the menu.
         if(swayLimit <= 0) {
            queueState(2);
         } else if(swayOn) {
        	if(swayDir) {
        		sway += 3;
        		if(sway >= swayLimit) {
        			swayLimit -= 3;
        			swayDir = !swayDir;
        		}
        	} else {
        		sway -= 3;
        		if(sway <= -swayLimit) {
        			swayLimit -= 3;
        			swayDir = !swayDir;
        		}
        	}
         } else if(slideIn && ++slideX * 20 > 88) {
        	 swayOn = true;
         }

         ++blinkTick;
         if(ribbonTick == 10) {
            showPrompt = true;
         }

         if(promptSeen) {
            if(fadeIn < 10) {
               ++fadeIn;
            } else if(!slideIn) {
               slideIn = true;
            }
         }

         // Stops at the last index of frameOffsets.
         if(frameAdvance && offsetFrame < frameOffsets.length - 1) {
            ++offsetFrame;
         }

         if(stepD == 1 && !frameAdvance) {
            frameAdvance = true;
         }

         // wobble flips direction at every multiple of 4, so starting from 0 it goes up to 4, back
         // down to 0, and repeats.
         if(wobbleOn) {
            if(wobbleDir) {
               --wobble;
            } else {
               ++wobble;
            }

            if(wobble % 4 == 0) {
               wobbleDir = !wobbleDir;
            }
         }

         if(stepD >= 3) {
            phaseE = false;
            if(!wobbleOn) {
               wobbleOn = true;
            }
         }

         if(phaseE) {
            ++stepD;
         }

         if(stepC >= 5 && !phaseE) {
            phaseE = true;
         }

         if(phaseD) {
            ++stepC;
         }

         if(stepA > 2) {
            phaseD = true;
         }

         if(ribbonOn) {
            ++ribbonTick;
         }

         if(bounceCount == 5) {
            ribbonOn = true;
         }

         // bounce flips direction at every multiple of 3. From 0 it goes to -1, -2, -3, back up to
         // 0, and repeats, so the header y in state 0 stays between 24 and 36.
         if(phaseF) {
            ++bounceCount;
            if(bounce % 3 == 0) {
               bounceDir = !bounceDir;
            }

            if(bounceDir) {
               --bounce;
            } else {
               ++bounce;
            }
         }

         if(phaseC) {
            if(slideStep < 3) {
               ++slideStep;
            } else if(!phaseF) {
               phaseF = true;
            }
         }

         if(stepB >= 4) {
            phaseC = true;
            phaseB = false;
         }

         if(phaseB) {
            ++stepB;
         }

         if(stepA >= 6 && !phaseB) {
            phaseB = true;
            phaseA = false;
         }

         if(phaseA) {
            ++stepA;
         }

         // phaseA is switched on after the first frame has been drawn, so stepA starts counting in
         // the second frame.
         ++flashFrame;
         if(!phaseA) {
            phaseA = true;
         }
         break;
      case 2:
         drawBands();
         drawHeaderImage(26);
         // During a scroll every row shifts 8 * scrollStep pixels, upward when scrollUp is true.
         // Over three frames that is 24 pixels, nearly one 25-pixel row, before scrollBase jumps
         // to its new value.
         int scrollShift = 0;
         if(scrolling) {
            scrollShift = 8 * scrollStep;
         }

         // All six rows are drawn, and the clip hides those outside the window. The cursor row
         // gets an extra button behind it.
         for(int item = 0; item < 6; ++item) {
            if(menuCursor == item) {
               GameScreen.drawButton(8, 118 + 25 * (item - scrollBase) - 11, 160, 23, 0, 16753929, 16773120);
            }

            this.drawMenuItem(item, 88, 118 + 25 * (item - scrollBase) + (scrollUp?-scrollShift:scrollShift));
         }

         g.setClip(0, 0, 176, 204);
         g.drawImage(titleSprites.getImageDefault(1), 88, 204, 33);
         // The difficulty list draws only while updatePopup reports the popup fully shown. Rows
         // are 28 pixels apart, and the marker sits beside row popupSelection + 1.
         if(menuOpen && updatePopup()) {
            int top = popupY - popupHeight + 10;

            for(int row = 0; row < 4; ++row) {
               GameScreen.drawText(MathUtils.graphics, difficultyNames[row], 88, top + 28 * row, 17, 16773120, 16711680, (byte)3);
            }

            MathUtils.graphics.drawImage(fpSprites.getImageDefault(24), 50, top + 28 * (popupSelection + 1) + 2, 20);
            GameScreen.drawLeftCorner(popupX + 4, popupY + popupHeight - 3, 36);
            GameScreen.drawRightCorner(176 - popupX - 4, popupY + popupHeight - 3, 40);
         }

         // The exit popup animates through its own updatePopup call.
         if(popupOpen) {
            updatePopup();
         }

         if(currentState == 2) {
            // While the exit popup is open, keys go only to handlePopupKeys.
            if(popupOpen) {
               handlePopupKeys(2, true, true);
               break;
            }

            if(menuOpen) {
               // In the difficulty list, up and down cycle the selection through 0 to 2. Confirm
               // closes the list with that selection. Key 21 closes it and sets -1 so that the
               // close is read as a cancel. Keys 1001 to 1003 pick a row directly.
               switch(MathUtils.key) {
               case 1:
               case 50:
               case 116:
                  popupSelection = MathUtils.cycleBackward(popupSelection, 3, true);
                  break;
               case 6:
               case 56:
               case 98:
                  popupSelection = MathUtils.cycleForward(popupSelection, 3, true);
                  break;
               case 20:
               case 22:
               case 53:
               case 103:
                  consumePopup();
                  break;
               case 21:
                  consumePopup();
                  popupSelection = -1;
                  break;
               default:
             	  switch(MathUtils.key) {
                   case 1001:
                   case 1002:
                   case 1003:
                      popupSelection = MathUtils.key - 1001;
                   default:
                      break;
                   }
         	  }
            } else {
         	    switch(MathUtils.key) {
                   // Moving up from row 0 wraps to row 5 by scrolling the window to base 3. Moving
                   // above scrollBase scrolls one row up. Otherwise only the cursor moves. For
                   // example, cursor 0 at base 0 gives hoverIndex 5 and scrollTarget 3.
                   case 1:
                   case 50:
                   case 116:
                      if(!scrolling) {
                         hoverIndex = MathUtils.cycleBackward(menuCursor, 6, true);
                         if(hoverIndex == 5) {
                            scrollTarget = 3;
                            scrollUp = true;
                            scrolling = true;
                         } else if(hoverIndex < scrollBase) {
                            scrollTarget = scrollBase - 1;
                            scrollUp = false;
                            scrolling = true;
                         } else {
                            menuCursor = MathUtils.cycleBackward(menuCursor, 6, true);
                         }
                      } else {
                         break states;
                      }
                   break;
                   case 6:
                   case 56:
                   case 98:
                      if(!scrolling) {
                         // Moving down from row 5 wraps to row 0 with base 0. Reaching scrollBase
                         // + 3 scrolls one row down. For example, cursor 2 at base 0 gives
                         // hoverIndex 3, which is at least 3, so scrollTarget becomes 1.
                         hoverIndex = MathUtils.cycleForward(menuCursor, 6, true);
                         if(hoverIndex == 0) {
                            scrollTarget = 0;
                            scrollUp = false;
                            scrolling = true;
                         } else if(hoverIndex >= scrollBase + 3) {
                            scrollTarget = scrollBase + 1;
                            scrollUp = true;
                            scrolling = true;
                         } else {
                            menuCursor = MathUtils.cycleForward(menuCursor, 6, true);
                         }
                      } else {
                         break states;
                      }
                   break;
                   case 20:
                   case 22:
                   case 53:
                   case 103:
                      if(!scrolling) {
                         // Row 0 opens the difficulty list (height 70, no text, no buttons). Rows
                         // 1 to 3 open settings, help and about. Row 4 goes to state 125. Row 5
                         // opens the two-button exit popup.
                         switch(menuCursor) {
                         case 0:
                            menuOpen = true;
                            showPopup(132, 87, 70, null, 0, false, 11);
                            break;
                         case 1:
                            queueState(9);
                            break;
                         case 2:
                            queueState(3);
                            break;
                         case 3:
                            queueState(16);
                            break;
                         case 4:
                            queueState(125);
                            break;
                         case 5:
                            popupOpen = true;
                            showPopup(102, 87, 0, "是否退出游戏？", 2, false, 11);
                         }
                      } else {
                         break states;
                      }
                      break;
                   default:
                 	  switch(MathUtils.key) {
                       // Keys 1001 to 1006 jump to row key - 1001 with a scroll animation.
                       // scrollTarget is not changed here, so scrollBase ends at its previous
                       // target.
                       case 1001:
                       case 1002:
                       case 1003:
                       case 1004:
                       case 1005:
                       case 1006:
                          if(!scrolling) {
                             scrollUp = menuCursor > MathUtils.key - 1001;
                             hoverIndex = MathUtils.key - 1001;
                             scrolling = true;
                          } else {
                             break states;
                          }
                     }
	         	  }
            }

            // After three frames the scroll ends, and scrollBase and menuCursor take their target
            // values.
            if(scrolling) {
               ++scrollStep;
               if(scrollStep >= 3) {
                  scrollStep = 0;
                  scrolling = false;
                  scrollBase = scrollTarget;
                  menuCursor = hoverIndex;
               }
            }
         }
         break;
      // States 3 and 16 share a scrolling text panel. State 3 adds page arrows and a heading, and
      // clips its text to start at y 85.
      case 3:
      case 16:
         GameScreen.drawPanelFrame();
         GameScreen.drawTitleBar(currentState == 16?3:2, 8);
         // The scroll bar gets lines - 6 positions when there are more than 7 lines, and 0
         // otherwise. With 10 lines that is 4 positions, for listScroll 0 to 3.
         GameScreen.drawScrollBar(listScroll, 163, 45, 129, wrappedLines.length - 7 < 0?0:wrappedLines.length - 7 + 1, false);
         if(currentState == 3) {
            GameScreen.drawArrows(88, 54, 116);
            GameScreen.drawText(g, gameIntroTexts[introIndex], 88, 45, 17, 16777215, 0, (byte)3);
         }

         if(currentState == 3) {
            g.setClip(0, 85, 176, 204);
         }

         // Seven lines at most, 20 pixels apart from y 45.
         for(int line = listScroll; line < 7 + listScroll && line < wrappedLines.length; ++line) {
            GameScreen.drawColoredText(wrappedLines[line], 25, 45 + 20 * (line - listScroll), 13358335, 20, (byte)2);
         }

         g.setClip(0, 0, 176, 204);
         // heldKey scrolls one line per frame for as long as the key is held.
         switch(MathUtils.heldKey) {
         case 1:
         case 50:
         case 116:
            if(listScroll > 0) {
               --listScroll;
            }
            break;
         case 6:
         case 56:
         case 98:
            if(listScroll + 7 < wrappedLines.length) {
               ++listScroll;
            }
         }

         switch(MathUtils.key) {
         // Left and right change the page only in state 3. Each change resets the scroll and
         // reloads the text.
         case 2:
         case 52:
         case 102:
            if(currentState == 3) {
               listScroll = 0;
               introIndex = MathUtils.cycleBackward(introIndex, GameMain.gameIntroTexts.length, true);
               if(introIndex == 3) {
                  introIndex = 2;
               }

               loadStoryText();
            }
            break;
         case 5:
         case 54:
         case 104:
            if(currentState == 3) {
               listScroll = 0;
               introIndex = MathUtils.cycleForward(introIndex, gameIntroTexts.length, true);
               if(introIndex == 3) {
                  introIndex = 4;
               }

               loadStoryText();
            }
            break;
         case 20:
         case 21:
         case 22:
         case 53:
         case 103:
            // Back and confirm keys return to the state this screen was entered from.
            queueState(previousState);
         }
         break;
      case 6:
         // Runs one world frame of GameScreen, in this fixed order.
         gameWorld.changeState();
         gameWorld.handleKeys();
         gameWorld.updateLogic();
         gameWorld.paint(g);
         gameWorld.stepScript();
         gameWorld.update();
         break;
      default:
         break;
      case 8:
         // Loading screen. The bar shows stateTick out of 21, with the percentage stateTick * 100
         // / 21, so tick 7 reads 33%. At tick 1 the map loads and units spawn, and any failure
         // there is ignored.
         MathUtils.fillScreen(0);
         drawSlider(stateTick, 21, 29, 184, 118, (byte)1);
         GameScreen.drawString((new StringBuffer()).append("").append(stateTick * 100 / 21).append("%").toString(), 88, 164, 17, 16777215);

         try {
         	if(stateTick == 1) {
         		gameWorld.mapView.load();
         		GameScreen.removeSpritesOfGroup((byte)3);
         		spawnTileUnits();
         		GameScreen.player.setState((byte)0);
         	}
         } catch (Exception e) {
         	;
         }

         ++stateTick;
         // At tick 22 the game enters state 6 with a forced music restart. The script is resumed
         // if GameScreen is in its menu.
         if(stateTick == 22) {
           stateTick = 0;
           queueState(6);
            needMusicRestart = true;
            updateMusicGate();
            if(GameScreen.inMenu) {
               gameWorld.resumeScript();
            }
         }
         break;
      case 9:
         GameScreen.drawPanelFrame();
         GameScreen.drawTitleBar(1, 8);
         // In toggle-only mode the screen shows on or off. Otherwise a slider knob sits at 48 + 80
         // * level / 3, so level 2 is at x 101.
         if(SoundSettings.toggleOnly) {
        	 GameScreen.drawText(MathUtils.graphics, "音量", 88, 100, 17, 16773120, 0, (byte)3);
             GameScreen.drawText(MathUtils.graphics, soundLevel == 0?"关":"开", 88, 130, 17, 65508, 1589861, (byte)3);
         } else {
            GameScreen.drawText(MathUtils.graphics, "音量", 88, 100, 17, 16773120, 0, (byte)3);
            MathUtils.graphics.setColor(177549);
            MathUtils.graphics.drawLine(48, 138, 128, 138);
            MathUtils.graphics.drawImage(fpSprites.getImageDefault(3), 48 + 80 * soundLevel / 3, 138, 3);
            GameScreen.drawText(MathUtils.graphics, "小", 19, 129, 17, 65508, 1589861, (byte)3);
            GameScreen.drawText(MathUtils.graphics, "大", 157, 129, 17, 65508, 1589861, (byte)3);
         }

         if(SoundSettings.toggleOnly) {
            GameScreen.drawArrows(88, Layout.panelY, 116);
         }

         switch(MathUtils.key) {
         // In toggle-only mode, left and right both switch between 0 and 3. In slider mode they
         // step within 0 to 3. Each change is applied at once.
         case 2:
         case 52:
         case 102:
            if(SoundSettings.toggleOnly) {
               if(sliderValue > 0) {
                  sliderValue = 0;
               } else {
                  sliderValue = 3;
               }
            } else if(sliderValue > 0) {
               --sliderValue;
            }
            setSoundLevel(sliderValue);
            break;
         case 5:
         case 54:
         case 104:
            if(SoundSettings.toggleOnly) {
               if(sliderValue > 0) {
                  sliderValue = 0;
               } else {
                  sliderValue = 3;
               }
            } else if(sliderValue < 3) {
               ++sliderValue;
            }
            setSoundLevel(sliderValue);
            break;
         case 20:
         case 21:
         case 22:
         case 53:
         case 103:
            queueState(previousState);
         }
         break;
      case 17:
         // Tip screen: a header bar, a footer bar and tipLines at 20-pixel spacing. Any key then
         // goes to the title, state 0.
         MathUtils.fillScreen(0);
         g.setColor(16777215);
         g.fillRect(0, 0, 176, 21);
         g.fillRect(0, 183, 176, 21);
         g.setColor(0);
         g.drawString("友情提示", 88, 1, 17);
         g.drawString("进入评测", 175, 203, 40);
         g.setColor(16777215);

         for(int line = 0; line < tipLines.length; ++line) {
            g.drawString(tipLines[line], 1, 38 + line * 20, 20);
         }

         if(MathUtils.key != MathUtils.NO_KEY) {
            queueState(0);
         }
      }

      // Called after the drawing of every state.
      overlay.paintDone();
   }

   /**
    * Gain is level * 33, so level 3 gives 99. Going from 0 to a non-zero level plays bgmTrack.
    * Going to 0 stops the music both before and after applyVolume. soundLevel is stored last, so
    * the check above sees the old level.
    */
   public static void setSoundLevel(int level) {
	     int oldLevel = soundLevel;
	     MathUtils.soundGain = level * 33;
	     System.out.println(new StringBuffer().append("soundgain : ").append(MathUtils.soundGain).toString());
	     System.out.println(new StringBuffer().append("oldLevel ").append(oldLevel).toString());
	     System.out.println(new StringBuffer().append("newLevel ").append(level).toString());
	     if(oldLevel == 0 && level != 0) {

		         try {
		             System.out.println("snd_TT ");
		             if (bgmTrack == null) {
		                 System.out.println("snd_TT ==null");
		             }
		             MathUtils.playMusic(bgmTrack);
		          } catch (Exception e) {
		            e.printStackTrace();
		          }
	         }

	     if(level == 0) {
	    	 MathUtils.stopMusic();
	        }

	     System.out.println(new StringBuffer().append("soundgain : ").append(MathUtils.soundGain).toString());
	     MathUtils.applyVolume();
	     if(level == 0) {
	    	 MathUtils.stopMusic();
	        }

	     soundLevel = level;
	  }

   /**
    * Draws a bar 5 pixels tall: an outer rectangle, a 3-pixel inner track, a fill of (width - 2) *
    * value / max pixels and a 1-pixel lower line. For the loading bar at tick 7, that is 116 * 7 /
    * 21 = 38 pixels. max must be non-zero, because it divides. value is capped at max. A style
    * outside 0 to 2 keeps whatever colour was set before.
    */
   public static void drawSlider(int value, int max, int x, int y, int width, byte style) {
      if(value > max) {
         value = max;
      }

      switch(style) {
      case 0:
         MathUtils.graphics.setColor(16748089);
         break;
      case 1:
         MathUtils.graphics.setColor(13095903);
         break;
      case 2:
         MathUtils.graphics.setColor(0);
      }

      MathUtils.graphics.fillRect(x, y, width, 5);
      switch(style) {
      case 0:
         MathUtils.graphics.setColor(0);
         break;
      case 1:
         MathUtils.graphics.setColor(16777215);
         break;
      case 2:
         MathUtils.graphics.setColor(16777215);
      }

      MathUtils.graphics.fillRect(x + 1, y + 1, width - 2, 3);
      switch(style) {
      case 0:
         MathUtils.graphics.setColor(16772441);
         break;
      case 1:
         MathUtils.graphics.setColor(16747776);
         break;
      case 2:
         MathUtils.graphics.setColor(16535051);
      }

      MathUtils.graphics.fillRect(x + 1, y + 1, (width - 2) * value / max, 3);
      switch(style) {
      case 0:
         MathUtils.graphics.setColor(16711513);
         break;
      case 1:
         MathUtils.graphics.setColor(16515083);
         break;
      case 2:
         MathUtils.graphics.setColor(16535051);
      }

      MathUtils.graphics.fillRect(x + 1, y + 3, (width - 2) * value / max, 1);
   }

   /**
    * Errors while loading the sheet are ignored.
    */
   public static void loadSpriteSheet(int sheetId) {
      try {
          SpriteSheet.loadSheet(sheetId);
      } catch (Exception e) {
         (new StringBuffer()).append("new_RBin Error ").append(sheetId).toString();
      }
   }

   /**
    * Does nothing while script counter 4 is above 0. Otherwise it clears sprite groups 2 and 5 and
    * adds one group-3 unit per spawn cell of the map view, with types taken from ViewOffsets.PAIR.
    * On the last path tile a type 15 unit is also placed at 9, 15 in group 2.
    */
   private static void spawnTileUnits() {
      if(ScriptInterpreter.counters[4] > 0) {
         return;
      } else {
         GameScreen.removeSpritesOfGroup((byte)2);
         GameScreen.removeSpritesOfGroup((byte)5);

         byte type = 0;
         int start = -1;
         if(ViewOffsets.PAIR.length > 0) {
            start = MathUtils.randomRange(0, ViewOffsets.PAIR.length - 1);
         }

         for(int marker = 0; marker < gameWorld.mapView.spawnCellCount; ++marker) {
            int pick;
            if(ViewOffsets.PAIR.length > 0 && marker < ViewOffsets.PAIR.length) {
               // The first PAIR.length markers take entries in turn from a random start. With
               // length 4 and start 2, markers 0 to 3 get entries 2, 3, 0 and 1. Later markers
               // pick at random.
               pick = (start + marker) % ViewOffsets.PAIR.length;
            } else {
               pick = MathUtils.randomRange(0, ViewOffsets.PAIR.length - 1);
            }

            type = ViewOffsets.PAIR[pick];

            // A marker packs its cell as row * mapCols + column, so "column" below gets the row and
            // "row" the column, the order placeOnTile takes. With 16 columns, marker 37 is row 2.
            int column = gameWorld.mapView.spawnCells[marker] / gameWorld.mapView.mapCols;
            int row = gameWorld.mapView.spawnCells[marker] % gameWorld.mapView.mapCols;
            // Mode 6 is used when the type's flag is set and the type is 1 or at least 14.
            // Otherwise the mode is 0.
            GameScreen.sprites[GameScreen.spriteCount] = DamageCalc.createUnit(type, MonsterData.flags[type] && (type >= 14 || type == 1)?(byte)6:(byte)0, column, row, (byte)3, gameWorld, (byte)-1, false);
            ++GameScreen.spriteCount;
         }

         if(routeIndex == routeLength - 1) {
            GameScreen.sprites[GameScreen.spriteCount] = DamageCalc.createUnit((byte)15, MonsterData.flags[15]?(byte)6:(byte)0, 9, 15, (byte)2, gameWorld, (byte)-1, true);
            ++GameScreen.spriteCount;
         }

      }
   }

   /**
    * Uses the same mode rule as spawnTileUnits, with the group given by the caller.
    */
   public static void addUnit(byte type, int column, int row, byte mode) {
      GameScreen.sprites[GameScreen.spriteCount] = DamageCalc.createUnit(type, MonsterData.flags[type] && (type >= 14 || type == 1)?(byte)6:(byte)0, column, row, mode, gameWorld, (byte)-1, false);
      ++GameScreen.spriteCount;
   }

   /**
    * Loads the unit's sprite sheet first. When both x and y are negative, the unit is placed 20
    * pixels in front of the player: to the right when moveDir is 2, to the left otherwise.
    */
   public static void spawnUnit(byte type, byte mode, int x, int y) {
      loadSpriteSheet(Unit.sheetIds[type]);
      if(x < 0 && y < 0) {
         x = GameScreen.player.centerX + (GameScreen.player.moveDir == 2?20:-20);
         y = GameScreen.player.centerY;
      }

      GameScreen.sprites[GameScreen.spriteCount] = new Unit(gameWorld, type, mode, x, y);
      ++GameScreen.spriteCount;
   }

   /**
    * Returns true only while the popup is fully shown, so callers draw its contents only then.
    * Growing and shrinking frames return false.
    */
   public static boolean updatePopup() {
	   switch(popupState) {
       case 0:
          // The popup grows over three frames and then counts as shown.
          if(animatePopup((byte)0)) {
             popupState = 2;
          }
       	break;
       case 1:
          // When the popup has shrunk to nothing, the selection is acted on according to the
          // current screen.
          if(animatePopup((byte)1)) {
        	  switch(currentState) {
              case 2:
            	  // The menu's exit popup goes to the logo screen only when selection 1 is chosen.
            	  // Any other selection just closes the popup.
            	  if(popupOpen) {
            		  popupOpen = false;
            		  switch(popupSelection) {
            		  case 1:
            			  queueState(123);
            			  break;
            		  default:
            			  break;
            		  }
            		  break;
            	  }
            	  // For the difficulty list, -1 means it was cancelled. Values 0 to 2 become
            	  // GameScreen.difficulty and start a new game in state 6.
            	  switch(popupSelection) {
            	  case -1:
            		  menuOpen = false;
            		  break;
            	  default:
            		  inGame = true;
            		  GameScreen.difficulty = (byte)popupSelection;
            		  resetGameState();
            		  queueState(6);
            		  break;
            	  }
            	  break;
              case 6:
            	  // In the game, world state 15 with confirmExit set and selection 1 unloads the
            	  // map and returns to the menu. World state 34 goes back to world state 1.
            	  switch(GameScreen.stateId) {
                  case 15:
                      if(GameScreen.confirmExit) {
                    	  GameScreen.confirmExit = false;
                          switch(popupSelection) {
                          case 1:
                              unloadMap();
                              queueState(2);
                              break;
                          default:
                              break;
                          }
                  	  }
                      break;
                  case 34:
                      gameWorld.setState(1);
                      break;
                  default:
                	  break;
            	  }
            	  break;
              default:
            	  break;
              }

            // Resets the popup so that the next one starts growing from size 0 with selection 0.
            // The script resumes if GameScreen is in its menu.
            popupState = 0;
            popupAnim = 0;
            popupTick = 0;
            popupSelection = 0;
            if(GameScreen.inMenu) {
               gameWorld.resumeScript();
            }
         }
       	break;
       case 2:
           animatePopup((byte)2);
           // Only a popup with popupConfirm set closes by itself, after 20 shown frames.
           boolean confirm = popupConfirm;
           ++popupTick;
           if(confirm && popupTick > 20) {
              popupTick = 0;
              popupState = 1;
           }

           // The button row is 25 pixels tall and ends 10 pixels above the popup's bottom edge.
           switch(popupKind) {
           case 1:
              GameScreen.drawButton(59, popupY + popupHeight - 10 - 25, 57, 25, 0, 1595482, 4899071);
              GameScreen.drawText(MathUtils.graphics, "确定", 88, popupY + popupHeight - 10 - 25 + 2, 17, 16777215, 214163, (byte)3);
              break;
           case 2:
              GameScreen.drawButton(26, popupY + popupHeight - 10 - 25, 57, 25, 0, 1595482, popupSelection == 1?4899071:0);
              GameScreen.drawButton(93, popupY + popupHeight - 10 - 25, 57, 25, 0, 1595482, popupSelection == 0?4899071:0);
              GameScreen.drawText(MathUtils.graphics, "确定", 55, popupY + popupHeight - 10 - 25 + 2, 17, popupSelection == 1?16777215:10990553, 214163, (byte)3);
              GameScreen.drawText(MathUtils.graphics, "取消", 121, popupY + popupHeight - 10 - 25 + 2, 17, popupSelection == 0?16777215:10990553, 214163, (byte)3);
              break;
           default:
           }

           if(popupLines == null) {
              return true;
           } else if(popupLines.length <= 0) {
              return true;
           } else {
              // When there are buttons, the text is moved up 17 pixels, matching the 17 pixels
              // showPopup adds to the height.
              int shift = popupKind == 0?0:-17;
              if(popupLines.length == 1) {
                 // A single line is centred across the 176-pixel screen.
                 int width = MathUtils.font.stringWidth(popupLines[0]);
                 GameScreen.drawColoredText(popupLines[0], (176 - width) / 2, popupY - 9 + shift, 13096183, 20, (byte)2);
              } else {
                 // Several lines are centred on popupY at 20-pixel spacing. Three lines start at
                 // popupY - 30.
                 int top = popupY - 20 * popupLines.length / 2;

                 for(int line = 0; line < popupLines.length; ++line) {
                    GameScreen.drawColoredText(popupLines[line], popupX + 10, top + line * 20 + shift, 13096183, 20, (byte)2);
                 }
              }

              return true;
           }
        }
	   return false;
   }

   /**
    * Starts the closing animation only once the popup is fully shown and has been shown for more
    * than one frame. Returns whether it did so.
    */
   public static boolean consumePopup() {
      if(popupState == 2 && popupTick > 1) {
         popupState = 1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Passes a key through only when consumePopup would accept it. Otherwise it gives -9999, which
    * matches no case.
    */
   public static int popupKey(int value) {
      return popupState == 2 && popupTick > 1?value:-9999;
   }

   /**
    * Ignored while script counter 4 is above 0. Keys 1111 and 1112 pick a button directly, and in
    * a two-button popup picking the already selected button closes the popup.
    */
   public static void handlePopupKeys(int state, boolean confirm, boolean cancel) {
      if(ScriptInterpreter.counters[4] > 0) {
         return;
      }

      // 1111 and 1112 select a popup button directly
      if(popupKey(MathUtils.key) >= 1111 && popupKey(MathUtils.key) < 1113) {
         switch(popupKind) {
         case 0:
            if(popupKey(MathUtils.key) - 1111 != popupSelection) {
               popupSelection = popupKey(MathUtils.key) - 1111;
            }
            break;
         case 1:
         default:
            break;
         case 2:
        	 // 1111 is the left button, selection 1, and 1112 the right button, selection 0.
        	 switch(popupKey(MathUtils.key) - 1111) {
             case 0:
                if(popupSelection == 1) {
                   consumePopup();
                } else {
                   popupSelection = 1;
                }
                return;
             case 1:
                if(popupSelection == 0) {
                   consumePopup();
                } else {
                   popupSelection = 0;
                }
                return;
             default:
                return;
             }
         }
      } else {
    	  // Up and down are swallowed. Left and right switch between the two buttons. Confirm
    	  // closes the popup. Key 21 closes it and, if the close started, sets the selection to
    	  // -1.
    	  switch(popupKey(MathUtils.key)) {
	      case 1:
	      case 50:
	      case 116:
	      case 6:
	      case 56:
	      case 98:
	         break;
	      case 2:
	      case 52:
	      case 102:
	         popupSelection = MathUtils.cycleBackward(popupSelection, 2, true);
	         break;
	      case 5:
	      case 54:
	      case 104:
	         popupSelection = MathUtils.cycleForward(popupSelection, 2, true);
	         break;
	      case 20:
	      case 22:
	      case 53:
	      case 103:
	         consumePopup();
	         break;
	      case 21:
	         if(consumePopup()) {
	            popupSelection = -1;
	         }
	      }
      }
   }

   /**
    * Repeats the image over the area. columns and rows are rounded up, and the loops use <=, so
    * one extra column and row are drawn and then cut by the clip. For a width of 50 and an image
    * 16 wide, 50 / 16 = 3 and 48 < 50 gives 4, so the loop draws 5. The clip is reset to the full
    * screen afterwards.
    */
   public static void tileImage(Image image, int x, int y, int width, int height) {
      MathUtils.graphics.setClip(x, y, width, height);
      int columns;
      if((columns = width / image.getWidth()) * image.getWidth() < width) {
         ++columns;
      }

      int rows;
      if((rows = height / image.getHeight()) * image.getHeight() < height) {
         ++rows;
      }

      for(int column = 0; column <= columns; ++column) {
         for(int row = 0; row <= rows; ++row) {
            MathUtils.graphics.drawImage(image, x + image.getWidth() * column, y + image.getHeight() * row, 20);
         }
      }

      MathUtils.graphics.setClip(0, 0, 176, 204);
   }

   /**
    * Sets the popup size and centre and starts it growing. With no text, height is the
    * half-height. With text, the half-height comes from the wrapped line count and the half-width
    * from the widest line.
    */
   public static void showPopup(int centerY, int centerX, int height, String text, int kind, boolean animated, int style) {
      // A popup that was shrinking starts growing again.
      if(popupState == 1) {
         popupState = 0;
      }

      if(popupTick != 0) {
         popupTick = 0;
      }

      if(text != null && GameScreen.textWidth(text) < 166) {
         popupWidth = GameScreen.textWidth(text) / 2 + 5;
      }

      popupConfirm = false;
      popupKind = kind;
      popupY = centerY;
      // The half-width starts at 87 and is clamped to 86, so a popup without text spans x 2 to
      // 174.
      popupWidth = 87;
      clampPopupWidth();
      popupHeight = height;
      popupLines = null;
      if(text != null) {
         // The text wraps to 176 - 2 * popupX - 20 pixels, which is 152 when popupX is 2. The
         // half-height is max(lines, 2) * 20 / 2 + 10, so three lines give 40.
         popupHeight = ((popupLines = GameScreen.wrapText(text, '|', 176 - (popupX << 1) - 20)).length < 2?2:popupLines.length) * 20 / 2 + 10;
      }

      // The button row adds 17 pixels to the half-height.
      if(kind != 0) {
         popupHeight += 17;
      }

      // Moves the centre down so that the top edge stays on screen.
      if(popupY <= popupHeight) {
         popupY = popupHeight + 1;
      }

      clampPopupHeight();
      if(text == null) {
         return;
      } else {
         int maxWidth = 0;

         for(int line = 0; line < popupLines.length; ++line) {
            if(GameScreen.textWidth(popupLines[line]) > maxWidth) {
               maxWidth = GameScreen.textWidth(popupLines[line]);
            }
         }

         // The half-width is half the widest line plus 10. Kind 1 is raised to 38 when below 33.
         // Kind 2 is raised to 129 when below 124 and is then clamped to 86, so a two-button popup
         // with text spans the full 2 to 174.
         popupWidth = maxWidth / 2 + 10;
         switch(kind) {
         case 1:
            if(popupWidth < 33) {
               popupWidth = 38;
            }
            break;
         case 2:
            if(popupWidth < 124) {
               popupWidth = 129;
            }
            break;
         default:
            break;
         }

         clampPopupWidth();
         clampPopupHeight();
      }
   }

   /**
    * Keeps the half-width at 86 or less and derives the left edge, so the popup never crosses the
    * screen edges.
    */
   private static void clampPopupWidth() {
      if(popupWidth >= 87) {
         popupWidth = 86;
      }

      popupX = 88 - popupWidth;
   }

   /**
    * Keeps the bottom edge at y 203 or above by shrinking the half-height.
    */
   private static void clampPopupHeight() {
      if(popupY + popupHeight >= 204) {
         popupHeight = 204 - popupY - 1;
      }
   }

   /**
    * Draws a filled and outlined rounded box at popupAnim thirds of the full size, then steps the
    * size: growing in phase 0, shrinking in phase 1, unchanged in phase 2. Integer thirds can
    * shrink the full box: a half-height of 40 gives 13 per step and a full height of 78. Returns
    * true when growth reaches 3 or shrinking reaches 0.
    */
   private static boolean animatePopup(byte phase) {
      clampPopupWidth();
      popupH = popupHeight / 3;
      popupW = popupWidth / 3;
      MathUtils.graphics.setColor(464439);
      MathUtils.graphics.fillRoundRect(88 - popupAnim * popupW, popupY - popupAnim * popupH, popupAnim * popupW << 1, popupAnim * popupH << 1, 10, 10);
      MathUtils.graphics.setColor(5951710);
      MathUtils.graphics.drawRoundRect(88 - popupAnim * popupW + 1, popupY - popupAnim * popupH + 1, (popupAnim * popupW << 1) - 3, (popupAnim * popupH << 1) - 3, 10, 10);
      if(phase == 0) {
         ++popupAnim;
      } else if(phase == 1) {
         --popupAnim;
      }

      return popupAnim >= 3 && phase == 0 || popupAnim <= 0 && phase == 1;
   }

   public final void enterMap(byte dir, int x, int y) {
	   // Direction 0 is up (-4), 1 down (+4), 2 left (-1) and 3 right (+1) on the grid. A tile
	   // that is not on the route gives index -1, which the routeState lookup below cannot use, so
	   // dir should be an open exit in routeEdges.
	   switch(dir) {
	   case 0:
		   routeIndex = getTileIndex(route[routeIndex] - 4);
		   break;
	   case 1:
		   routeIndex = getTileIndex(route[routeIndex] + 4);
		   break;
	   case 2:
		   routeIndex = getTileIndex(route[routeIndex] - 1);
		   break;
	   case 3:
		   routeIndex = getTileIndex(route[routeIndex] + 1);
		   break;
	   default:
		   break;
	   }

	   // Units spawn only on the first entry into a tile. After that the tile's state is 1.
	   if(routeState[routeIndex] == 0) {
		   routeState[routeIndex] = 1;
		   spawnTileUnits();
	   }

	   markRouteEdges(route[routeIndex]);
	   gameWorld.pauseScript();
	   GameScreen.player.setState((byte)0);
	   GameScreen.player.setPosition(x, y);
	   GameScreen.player.onFire();
	   gameWorld.updateCamera();
	   // Entering the last path tile runs script 2. A music restart is forced on every move.
	   if(routeIndex == routeLength - 1) {
		   gameWorld.runScript(2, false);
	   }
	   needMusicRestart = true;
	   updateMusicGate();
   }

   /**
    * Starts a new route map. idx goes into script counter 1, which updateMusic later uses to
    * choose the music mode. routeLength is reset to 9 before initTiles builds the route, and state
    * 8 (loading) is queued.
    * A route started after the tutorial's last kill (GameScreen.drawEnabled, set by Actor) ends
    * the hidden-map mode that GameScreen.enterMenuMode began.
    */
   public final void selectTile(int idx, int x, int y, byte dir, boolean applyNow) {
	      gameWorld.pauseScript();
	      ScriptInterpreter.counters[1] = idx;
	      if(GameScreen.player.state == 5) {
	         // A player in state 5 comes back with 30% of calcMaxHealth as health. For example, a
	         // base of 250 gives 250 * 3 / 10 = 75.
	         GameScreen.player.health = DamageCalc.calcMaxHealth(GameScreen.player) * 3 / 10;
	      }

	      GameScreen.player.setState((byte)0);
	      GameScreen.player.onHit(dir);
	      GameScreen.player.setPosition(x, y);
	      GameScreen.player.onFire();
	      routeLength = 9;
	      initTiles();
	      queueState(8);
	      // With applyNow, the switch to loading state 8 happens at once instead of at the next
	      // processPendingState.
	      if(applyNow) {
	         processPendingState();
	      }

	      if(GameScreen.drawEnabled) {
	         GameScreen.mapHidden = false;
	      }

	      gameWorld.stopScroll();
	   }

   /**
    * Menu, text and settings screens and state 6 play bgmTrack. Every other state, such as 8 or
    * 17, starts no music.
    */
   public static void playStateMusic() {
	      switch (currentState) {
	      case 0:
	      case 2:
	      case 3:
	      case 9:
	      case 16:
	    	  MathUtils.playMusic(bgmTrack);
	    	  return;
	      case 6:
	         switch(GameScreen.stateId) {
		     case 30:
		    	 MathUtils.playMusic(bgmTrack);
		    	 return;
		     default:
		    	 MathUtils.playMusic(bgmTrack);
		    	 return;
	         }
	      default:
	         break;
	       }
   }

   /**
    * Scans the whole route array, branch slot included. Returns -1 when the tile is not there.
    */
   public static int getTileIndex(int tile) {
	      for(int index = 0; index < route.length; ++index) {
	         if(route[index] == tile) {
	            return index;
	         }
	      }

	      return -1;
	   }

   /**
    * Rebuilds routeEdges for a tile. Index 0 is up (-4), 1 down (+4), 2 left (-1) and 3 right
    * (+1), the same codes enterMap takes. An edge opens only toward a grid neighbour that is on
    * the route and is either next to this tile in route order or is the branch tile at the last
    * array index. The branch tile itself opens toward every route tile beside it.
    */
   private static void markRouteEdges(int tile) {
      for(int edge = 0; edge < 4; ++edge) {
         routeEdges[edge] = false;
      }

      // Example: with route 5, 6, 10, tile 6 is at index 1 and tile 10 (6 + 4) at index 2. They
      // differ by 1, so the down exit opens.
      if(isAdjacent(tile, tile - 4) && getTileIndex(tile - 4) > -1 && (Math.abs(getTileIndex(tile - 4) - getTileIndex(tile)) == 1 || getTileIndex(tile - 4) == route.length - 1 || getTileIndex(tile) == route.length - 1)) {
         routeEdges[0] = true;
      }

      if(isAdjacent(tile, tile + 4) && getTileIndex(tile + 4) > -1 && (Math.abs(getTileIndex(tile + 4) - getTileIndex(tile)) == 1 || getTileIndex(tile + 4) == route.length - 1 || getTileIndex(tile) == route.length - 1)) {
         routeEdges[1] = true;
      }

      if(isAdjacent(tile, tile - 1) && getTileIndex(tile - 1) > -1 && (Math.abs(getTileIndex(tile - 1) - getTileIndex(tile)) == 1 || getTileIndex(tile - 1) == route.length - 1 || getTileIndex(tile) == route.length - 1)) {
         routeEdges[2] = true;
      }

      if(isAdjacent(tile, tile + 1) && getTileIndex(tile + 1) > -1 && (Math.abs(getTileIndex(tile + 1) - getTileIndex(tile)) == 1 || getTileIndex(tile + 1) == route.length - 1 || getTileIndex(tile) == route.length - 1)) {
         routeEdges[3] = true;
      }

   }

   // tiles form a 4x4 grid numbered row by row
   protected static boolean isAdjacent(int from, int to) {
      // Both tiles must be in 0 to 15 and different. Tiles 3 and 4 differ by 1 but lie in
      // different rows, so they are not adjacent.
      return from >= 0 && to >= 0 && from < 16 && to < 16?(from == to?false:(from % 4 == to % 4 && Math.abs(from / 4 - to / 4) == 1?true:(from / 4 == to / 4 && Math.abs(from - to) == 1?true:false))):false;
   }

   /**
    * Only the first routeCount entries, the ones placed so far, are compared.
    */
   private static boolean isTileFree(int tile) {
      for(int index = 0; index < routeCount; ++index) {
         if(tile == route[index]) {
            return false;
         }
      }

      return true;
   }

   /**
    * The switch falls through, so starting at startOffset it tries that direction and every later
    * one in a single pass, and the outer loop wraps around to the rest. The first neighbour inside
    * the grid is returned whether or not it is free. From tile 0 with start 0, up fails and down
    * gives 4. A tile outside 0 to 15 returns -1.
    */
   private static int findNeighbourTile(int tile) {
      startOffset = MathUtils.randomRange(0, 3);

      for(int step = 0; step < 4; ++step) {
         switch((startOffset + step) % 4) {
         case 0:
         default:
            if(isAdjacent(tile, tile - 4)) {
               return tile - 4;
            }
         case 1:
            if(isAdjacent(tile, tile + 4)) {
               return tile + 4;
            }
         case 2:
            if(isAdjacent(tile, tile - 1)) {
               return tile - 1;
            }
         case 3:
            if(isAdjacent(tile, tile + 1)) {
               return tile + 1;
            }
         }
      }

      return -1;
   }

   /**
    * Builds a path of routeLength tiles, each adjacent to the one before. When findNeighbourTile
    * returns a tile already used, the whole path is thrown away and rebuilt. It then adds one
    * branch tile beside a random path tile, excluding the last path tile, and retries until the
    * branch lands on a free tile, so all routeLength + 1 slots end up filled.
    */
   private static void initTiles() {
      do {
         route = new int[routeLength + 1];
         routeCount = 0;
         route[routeCount] = MathUtils.randomRange(0, 15);
         ++routeCount;
         for(int step = 0; step < routeLength - 1; ++step) {
            boolean extended;
            if((candidate = findNeighbourTile(route[routeCount - 1])) != -1 && isTileFree(candidate)) {
               route[routeCount] = candidate;
               ++routeCount;
               extended = true;
            } else {
               extended = false;
            }

            if(extended == false) {
               break;
            }
         }
      } while(routeCount < routeLength);

      // one extra tile branching off the path
      do {
         // With routeLength 9, the pivot is taken from path indices 0 to 7.
         pivot = route[MathUtils.randomRange(0, routeLength - 2)];
         if((candidate = findNeighbourTile(pivot)) != -1 && isTileFree(candidate)) {
            route[routeCount] = candidate;
            ++routeCount;
         }
      } while(routeCount == routeLength);

      // routeState values as used in this class: 0 means not yet entered, 1 means entered, and 2
      // is the value that isConnected and updateMusicGate test for. The start tile begins as
      // entered.
      routeState = new int[routeLength + 1];
      for(int i = 0; i < routeState.length; ++i) {
          routeState[i] = 0;
      }

      routeState[0] = 1;
      routeFlags = new int[routeLength + 1];
      if(!GameScreen.mapHidden) {
         for(int index = 0; index < routeFlags.length; ++index) {
            // Index routeFlags.length - 2 is the last path tile (routeLength - 1), and it never
            // gets flags. Flags are only rolled when GameScreen.mapHidden is false.
            if(index != routeFlags.length - 2 && GameScreen.chance(70)) {
               // A 70% roll sets bits 0 and 1 to a value from 1 to 3. A 60% roll then sets bits 2
               // and 3 to a different value from 1 to 3, rerolling on a match; & -13 clears bits 2
               // and 3 first. For example, low bits 2 and a roll of 3 give 2 | 12 = 14.
               routeFlags[index] |= MathUtils.randomRange(1, 3);
               if(GameScreen.chance(60)) {
                  do {
                     routeFlags[index] &= -13;
                     routeFlags[index] |= MathUtils.randomRange(1, 3) << 2;
                  } while((routeFlags[index] >> 2 & 3) == (routeFlags[index] & 3));
               }
            }
         }
      }

      // The player starts on the first path tile, and its exits are computed straight away.
      routeIndex = 0;
      markRouteEdges(route[routeIndex]);
   }

   /**
    * Returns true when the from tile's state is 2, or when the to tile's state is 2 and the from
    * tile's state is 0 or 1.
    */
   protected static boolean isConnected(int from, int to) {
      switch(routeState[from]) {
      case 0:
         if(routeState[to] == 2) {
            return true;
         }
         break;
      case 1:
         if(routeState[to] == 2) {
            return true;
         }
         break;
      case 2:
         return true;
      default:
         break;
      }
      return false;
   }

   /**
    * Line i runs from the sum of the earlier counts for textBreaks[i + 1] characters, and the last
    * line runs to the end of the text. Lines are centred on x 88 at 19-pixel spacing from y.
    */
   private void drawTextBlock(Graphics g, String text, int x, int y, int anchor) {
      g.setFont(MathUtils.font);
      g.setColor(16777215);
      int start = 0;

      for(int line = 0; line < this.textBreaks[0]; ++line) {
         if(line == 0) {
            start = 0;
         } else {
            start += this.textBreaks[line];
         }

         int end;
         if(line + 1 >= this.textBreaks[0]) {
            end = text.length();
         } else {
            end = start + this.textBreaks[line + 1];
         }

         if(end >= text.length()) {
            end = text.length();
         }

         if(start < end) {
            g.drawString(text.substring(start, end), 88, y + 19 * line, 17);
         }
      }

   }

   // element 0 holds the line count, the following ones the characters per line
   private static byte[] computeTextBreaks(String text, int maxWidth, int minChars) {
      // Each line starts with 6 characters and grows by one while the first chars + 1 characters
      // still fit in 166 pixels; when the next character would not fit, the count is recorded. The
      // remainder becomes the last line. A text of 6 characters or fewer is one line. Every line
      // but the last has at least 6 characters, so length / 6 + 2 entries are enough.
      int length = text.length();
      int chars = 6;
      int start = 0;
      byte lines = 0;
      byte[] breaks = new byte[length / 6 + 2];

	  while (length > start + chars) {
		  if (MathUtils.font.substringWidth(text, start, chars + 1) <= 166) {
			  ++chars;
		  } else {
			  ++lines;
			  breaks[lines] = (byte) chars;
			  start += chars;
			  chars = 6;
		  }
	  }

      ++lines;
      breaks[lines] = (byte)(length - start);
      breaks[0] = lines;
      return breaks;
   }

   /**
    * Opens the payment screen, state 120.
    */
   public final void openMenu() {
      queueState(120);
   }


   /**
    * Makes a platform request and ignores any failure. The application is ended only when state
    * 123 set exitConfirmed.
    */
   private void exitGame() {
      this.exitRequested = false;
      try {
         STA.instance.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
      } catch (Exception e) {
         ;
      }
      if(this.exitConfirmed) {
         this.exitRequested = true;
         STA.instance.notifyDestroyed();
      }

   }
   static {
      int[][] titleAnchors = {{40, 140}, {60, 103}, {180, 100}, {180, 70}};
      int[][] titleAnchorsLarge = {{75, 470}, {95, 433}, {200, 425}, {197, 390}};
      palette = new int[]{15005695, 13036799, 10084095, 8049919, 4900095, 2472191, 831743, 44287};
      menuAnchors = new int[][]{{30, 182}, {50, 125}, {140, 135}, {125, 95}};
      frameOffsets = new int[][][]{new int[0][], {{-25, 0}, {-18, -14}, {35, 0}, {18, -22}}, {{-25, 0}, {-18, -14}, {35, 0}, {18, -22}}, {{-35, 0}, {-30, -40}, {50, 0}, {30, -35}}, {{-35, 0}, {-30, -40}, {50, 0}, {30, -35}}, {{-40, 0}, {-35, -45}, {55, 0}, {35, -40}}, {{-30, 0}, {-20, -25}, {40, 0}, {20, -25}}, {{-25, 0}, {-18, -14}, {35, 0}, {18, -22}}, {{-30, 0}, {-20, -25}, {40, 0}, {20, -25}}, {{-25, 0}, {-18, -14}, {35, 0}, {18, -22}}};
      swayLimit = 9;
      // Seven entries, of which the state 2 menu uses the first six.
      mainMenuItems = new String[]{"新的游戏", "游戏设置", "游戏帮助", "游戏关于", "更多游戏", "退出游戏", "小地图"};
      String[] shortMenuItems = new String[]{"新的游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏", "小地图"};
      difficultyNames = new String[]{"难度选择", "简单", "普通", "困难"};
      tileDecoders = new ImageDecoder[]{new ImageDecoder(16777214), new ImageDecoder(16711936), new ImageDecoder(12845311),
              new ImageDecoder(510207), new ImageDecoder(16771584), new ImageDecoder(15335168),
              new ImageDecoder(new int[]{615995}, new int[]{2521506}),
              new ImageDecoder(new int[]{1057818, 2040106, 1539718, 1713464, 4667966, 3058843, 1547669, 4633757, 1477787,
              2446628, 1598058, 4663358, 2104080, 2444130, 1548439, 1384720, 1527902, 2371376, 1986941, 8076619,
              2046886, 2633542, 1718079, 1652807, 1918789, 1710407, 3940917, 1861774, 3120520, 5723493},
              new int[]{2170640, 2042401, 5998103, 1849370, 3816007, 9743406, 8035607, 10925126, 6396694, 2372949,
              4745752, 2634823, 1785131, 3695141, 8889879, 2166800, 2830372, 2830372, 3374366, 4406651, 2139679,
              2639402, 2834202, 2574105, 3950365, 1656617, 2239804, 4492828, 9411887, 5596508}),
              new ImageDecoder(new int[]{2049830, 3699253, 6600270, 8707177, 5874235, 9695407, 6541904, 4833096, 5760376,
              8896328, 3032610, 6451759, 2254659, 4039244, 5164439, 2853176, 10131251, 12642911, 14602590, 4934693,
              16052898, 11391836, 2039064, 3032610, 2254637, 6080085},
              new int[]{4529690, 6764090, 12076138, 14185100, 10628428, 14322007, 14042987, 12796494, 15360592,
              12796497, 4797229, 8203316, 7027228, 10631476, 13270095, 9521697, 11237038, 15780183, 15780183, 4797229,
              14322007, 14185100, 1839898, 4797229, 6699036, 13270095}),
              new ImageDecoder(new int[]{615995}, new int[]{14307606}),
              new ImageDecoder(new int[]{615995}, new int[]{5472902}),
              new ImageDecoder(new int[]{615995}, new int[]{10285422}),
              new ImageDecoder(new int[]{615995}, new int[]{9572995}),
              new ImageDecoder(new int[]{615995}, new int[]{3838672}),
              new ImageDecoder(new int[]{6738144, 4768197, 8907005, 2649478, 2656401, 4562621, 6540772, 7855857, 19816,
              2712182, 934742, 10092543, 5091250, 421239, 1200487},
              new int[]{15824997, 14833491, 16751241, 9252902, 9711911, 13716552, 15367268, 16289145, 10236969,
              7745045, 5907480, 16751772, 13392984, 7933443, 7745045}),
              new ImageDecoder(new int[]{6738144, 4768197, 8907005, 2649478, 2656401, 4562621, 6540772, 7855857, 19816,
              2712182, 934742, 10092543, 5091250, 421239, 1200487},
              new int[]{16750414, 16741430, 16758142, 11354112, 11813376, 16734481, 16751173, 16755304, 12469760,
              8865792, 7155968, 16756881, 16736795, 7941376, 7155968}),
              new ImageDecoder(new int[]{615995}, new int[]{14188032}),
              new ImageDecoder(new int[]{615995}, new int[]{11518914}),
              new ImageDecoder(new int[]{615995}, new int[]{14836807}),
              new ImageDecoder(new int[]{16758329, 16745992}, new int[]{16711680, 16597119}),
              new ImageDecoder(new int[]{16093974}, new int[]{16777215}),
              new ImageDecoder(new int[]{6328484, 9223891, 14610415, 16777215},
              new int[]{108564, 56090, 4980669, 11599801}),
              new ImageDecoder(new int[]{6328484, 9223891, 14610415, 16777215},
              new int[]{16053492, 14671839, 14610415, 16777215}),
              new ImageDecoder(new int[]{6328484, 9223891, 14610415, 16777215},
              new int[]{16250196, 15986688, 14610415, 16776661}),
              new ImageDecoder(new int[]{9350573, 13620438, 14138076, 16777215},
              new int[]{108564, 56090, 4980669, 11599801}),
              new ImageDecoder(new int[]{9350573, 13620438, 14138076, 16777215},
              new int[]{14671839, 16777215, 14869218, 16777215}),
              new ImageDecoder(new int[]{9350573, 13620438, 14138076, 16777215},
              new int[]{15986688, 16250196, 14734080, 16776661}),
              new ImageDecoder(new int[]{2831662, 7633273, 16777215}, new int[]{2831662, 699949, 11599801}),
              new ImageDecoder(new int[]{2831662, 7633273, 16777215}, new int[]{2831662, 14671839, 16777215}),
              new ImageDecoder(new int[]{2831662, 7633273, 16777215}, new int[]{8473366, 15986688, 16776661}),
              new ImageDecoder(new int[]{16758329, 16745992}, new int[]{16767545, 16757512}),
              new ImageDecoder(new int[]{2372424, 1136530, 1329809, 5605310, 426425, 9547752, 567777, 615995},
              new int[]{872256, 231063, 227990, 2666434, 43709, 9547752, 116963, 365172}),
              new ImageDecoder(new int[]{2372424, 1136530, 1329809, 5605310, 426425, 9547752, 567777, 615995},
              new int[]{1077034, 365172, 493427, 3586216, 111522, 9547752, 118485, 231063}),
              new ImageDecoder(new int[]{2372424, 1136530, 1329809, 5605310, 426425, 9547752, 567777, 615995},
              new int[]{4728611, 9572880, 9511443, 12540756, 12190749, 16547213, 14812720, 12190749}),
              new ImageDecoder(new int[]{10285422, 615995, 411176, 4972384, 372611, 2083705, 525320, 615995},
              new int[]{57343, 23677, 15701, 52735, 41424, 46826, 7216, 57343}),
              new ImageDecoder(new int[]{10285422, 615995, 411176, 4972384, 372611, 2083705, 525320, 615995},
              new int[]{16699701, 10955056, 9902337, 14452021, 12601356, 13525786, 5963776, 16699701}),
              new ImageDecoder(new int[]{10285422, 615995, 411176, 4972384, 372611, 2083705, 525320, 615995},
              new int[]{14654708, 4788334, 3541082, 10838206, 7153296, 8863398, 786452, 14654708}),
              new ImageDecoder(new int[]{14172224, 16285808, 8400896, 575536, 16312400, 12085296, 615995},
              new int[]{12852624, 16012934, 5640704, 14207024, 16312400, 10043008, 10285422}),
              new ImageDecoder(new int[]{14172224, 16285808, 8400896, 575536, 16312400, 12085296, 615995},
              new int[]{5974496, 9918202, 4653206, 14228696, 16267250, 8330438, 10285422}),
              new ImageDecoder(new int[]{14172224, 16285808, 8400896, 575536, 16312400, 12085296, 615995},
              new int[]{1022670, 35325, 1328214, 14207024, 16312400, 1335421, 10285422}),
              new ImageDecoder(new int[]{10762076, 7941452, 5845107, 12467306, 7747489, 9256122, 12074375, 15098273,
              16415394, 8138356, 13853112, 13001176, 9713786, 13321427, 10632344, 10576365, 15303125, 9388484,
              15497983, 16755711, 16764927, 615995},
              new int[]{7499397, 4350581, 2516633, 9794449, 4157118, 5731280, 9270442, 13866686, 16165567, 4547738,
              11900623, 10589927, 6254495, 11041762, 7369655, 7313139, 14200803, 5863639, 14592767, 16764415,
              16770047, 11499455}),
              new ImageDecoder(new int[]{2721457, 5221079, 144716, 1398925, 2721720, 10741501, 615995},
              new int[]{5785300, 8483306, 396171, 3808958, 5785561, 12898302, 5785300}),
              new ImageDecoder(new int[]{4730680, 14307606, 12467734, 16744507, 16748605, 16739613, 615995},
              new int[]{8064317, 15278617, 14095641, 16731200, 16735810, 16726305, 16744507}),
              new ImageDecoder(new int[]{4730680, 14307606, 12467734, 16744507, 16748605, 16739613, 615995},
              new int[]{2769484, 3056, 6100, 3947519, 4996607, 1973759, 1973759}),
              new ImageDecoder(new int[]{4730680, 14307606, 12467734, 16744507, 16748605, 16739613, 615995},
              new int[]{3419976, 12326618, 10098366, 15416319, 16399871, 15212031, 12326618}),
              new ImageDecoder(new int[]{3037790, 5472902, 8370108, 6323144, 10803164, 14202394, 16315675, 12032025,
              8364489, 11038744, 16309531, 16233243, 14190874, 615995},
              new int[]{2049650, 4222872, 7121351, 6323144, 9752546, 6446739, 7957160, 5526142, 8367817, 5001588,
              7498408, 6975144, 6186899, 15500893}),
              new ImageDecoder(new int[]{3037790, 5472902, 8370108, 6323144, 10803164, 14202394, 16315675, 12032025,
              8364489, 11038744, 16309531, 16233243, 14190874, 615995},
              new int[]{2054719, 3970931, 6868911, 11971142, 9560021, 5610623, 6337182, 4883820, 13945988, 4553305,
              6337173, 6337157, 5610606, 15500893}),
              new ImageDecoder(new int[]{3037790, 5472902, 8370108, 6323144, 10803164, 14202394, 16315675, 12032025,
              8364489, 11038744, 16309531, 16233243, 14190874, 615995},
              new int[]{6040692, 8606106, 11047369, 9524904, 12894179, 10702750, 12212388, 9127304, 11174057, 7749760,
              12212399, 11622585, 9719715, 15500893}),
              new ImageDecoder(new int[]{2374990, 4484745, 7120070, 2572626, 5143963, 9025492, 3693941, 10995933,
              13229416, 7514829, 6000558, 615995},
              new int[]{4987205, 7422593, 9862593, 5250121, 8081812, 11441616, 6566508, 12889306, 14469862, 10192329,
              8873128, 9862593}),
              new ImageDecoder(new int[]{9572995, 16767377, 16746582, 16761164, 4924742, 6754907, 16689449, 14774038,
              12796964, 15477340, 16749846, 16747632, 10968095, 6304820, 16765635, 15771007, 10819111, 16765536,
              16761765, 16741728, 10819154, 615995},
              new int[]{6686890, 16761782, 16734597, 16752764, 2233460, 3803272, 16678997, 15482938, 14163023,
              14751881, 16738362, 16735900, 10968095, 3350369, 16759257, 16153512, 10819111, 16759182, 16753604,
              16729742, 8194688, 6686890}),
              new ImageDecoder(new int[]{9572995, 16767377, 16746582, 16761164, 4924742, 6754907, 16689449, 14774038,
              12796964, 15477340, 16749846, 16747632, 10968095, 6304820, 16765635, 15771007, 10819111, 16765536,
              16761765, 16741728, 10819154, 615995},
              new int[]{499767, 8711588, 11263334, 8051040, 1268802, 489524, 6541373, 5942044, 1568713, 6016042,
              6016042, 12903551, 354629, 2060667, 15465169, 11982986, 7906319, 8577139, 14152628, 12836974, 700804,
              8051040}),
              new ImageDecoder(new int[]{4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300, 615995},
              new int[]{8294911, 7591935, 6437315, 12845055, 7565803, 10609919, 7493335, 6101145, 8294911}),
              new ImageDecoder(new int[]{13632579, 16330090, 16601204, 11731033, 9634849, 16373089, 16133462, 6754065,
              8062495, 16750251, 13501476, 16483621, 11210297, 15620460, 16414096, 15097899, 615995},
              new int[]{14006790, 16443700, 16383320, 10315264, 8418309, 7141481, 15856948, 6249747, 7233287,
              16514973, 12896518, 7666475, 11770898, 14871649, 16185725, 9429810, 16443700}),
              new ImageDecoder(new int[]{14188032, 7682048, 10308608, 21076, 534049, 16762368, 5871006, 615995},
              new int[]{15224064, 10621952, 12591360, 5505536, 2492429, 16754176, 10379865, 12591360}),
              new ImageDecoder(new int[]{14188032, 7682048, 10308608, 21076, 534049, 16762368, 5871006, 615995},
              new int[]{41692, 23168, 32165, 11899, 331063, 40447, 4223418, 23168}),
              new ImageDecoder(new int[]{1844296, 11591143, 1797776, 1542049, 2569857, 3838672, 3504776, 8701941,
              12050921, 11066367, 615995},
              new int[]{3806213, 14859701, 7877656, 6170127, 9713699, 12745031, 8406844, 15447182, 14992059, 16240048,
              9713699}),
              new ImageDecoder(new int[]{1844296, 11591143, 1797776, 1542049, 2569857, 3838672, 3504776, 8701941,
              12050921, 11066367, 615995},
              new int[]{3164451, 12708315, 3118440, 2730620, 4022104, 5485497, 5152607, 10214128, 13036509, 12249087,
              3118440}),
              new ImageDecoder(new int[]{1844296, 11591143, 1797776, 1542049, 2569857, 3838672, 3504776, 8701941,
              12050921, 11066367, 615995},
              new int[]{4197191, 13290471, 4146063, 3693984, 5183104, 6646224, 6311815, 11119861, 13619689, 12896511,
              4146063}),
              new ImageDecoder(new int[]{15724527, 5395026, 9934743, 7697781, 12237498, 608584, 35226, 15658734, 27498,
              1065472, 12171705, 9868950, 5329233, 7631988, 10263708, 615995},
              new int[]{15594477, 4150327, 9415047, 7113571, 11847599, 3673856, 6892032, 15528681, 4789248, 2949163,
              11781548, 12560773, 4084790, 7045730, 9809547, 15594477}),
              new ImageDecoder(new int[]{4224790, 7777298, 15135101, 13757806, 5660447, 13621615, 16053402, 3171349,
              7042598, 5017109, 3490851, 12103990, 9673266, 10276145, 9079376, 14608260, 15856007, 11056985, 13621608,
              11922788, 12971112, 15003044, 10592117, 12368018, 13489581, 4494417, 7714141, 4028743, 12178788,
              9556336, 14079643},
              new int[]{5483731, 7458010, 13170431, 12382719, 6533275, 13629695, 14547199, 5739957, 6473644, 6537174,
              7050892, 9299663, 8835012, 9235958, 10471871, 15334399, 13629695, 8835012, 12386296, 11661305, 11661305,
              15203327, 12377045, 14086124, 15203327, 6859711, 10475513, 6859711, 9299663, 10464490, 14483455}),
              new ImageDecoder(new int[]{11040035, 13345095, 8146962, 15648088, 5777920, 16770940, 4278016, 7437312,
              13354293, 5204480, 13692504, 7443986},
              new int[]{7099163, 10519715, 3813477, 14528688, 1905408, 16702918, 993536, 3168768, 10530963, 1525760,
              11069104, 3176293}),
              new ImageDecoder(new int[]{6903053, 9531174, 4139008, 15189869, 13537603, 3218185, 16777166},
              new int[]{3224396, 4932708, 1644602, 9471127, 8019580, 1249861, 11122121}),
              new ImageDecoder(new int[]{11040035, 13345095, 8146962, 15648088, 5777920, 16770940, 4278016, 7437312,
              13354293, 5204480, 13692504, 7443986},
              new int[]{5084042, 7781536, 2905619, 10213568, 14122, 13039331, 19542, 35460, 5108688, 27256, 8975359,
              96722}),
              new ImageDecoder(new int[]{6903053, 9531174, 4139008, 15189869, 13537603, 3218185},
              new int[]{2905709, 5083942, 14122, 13039331, 10213568, 27256}),
              new ImageDecoder(new int[]{12753477, 9201951, 16764745, 6046995, 4665354, 16758553, 3973143, 9621575,
              8176931, 14417705, 8771870},
              new int[]{7643299, 4743797, 13039331, 3356243, 2040893, 10213568, 3179943, 10345526, 10213568, 13039331,
              10213568}),
              new ImageDecoder(new int[]{5784168, 3877716, 7299971, 4535134, 2244948, 2825793, 8026777, 2577757, 6902395,
              3371360, 2315594, 930381, 9868976, 6978363, 12434894, 3701350, 1709100, 1979722, 4864094, 3226433,
              1517637, 2382946},
              new int[]{6971437, 5454865, 9074518, 6244377, 24182, 3745026, 10846323, 34174, 8615743, 42328, 30791,
              17756, 12821401, 2052232, 12821401, 42328, 13148, 13148, 6245920, 2050130, 13148, 30791}),
              new ImageDecoder(new int[]{4338011, 6244719, 7297665, 5259109, 7694729, 8812697, 3220295, 3812690,
              10127015, 2037810},
              new int[]{5981207, 7563829, 9075786, 6771753, 9600606, 10851696, 4336904, 5981216, 11972482, 4336904}),
              new ImageDecoder(new int[]{2962442, 6199573, 2118933, 4023565, 5337359, 2192425, 3768606, 7259689, 5946416,
              9229348, 8767514, 12118579, 4437053, 14677561, 7398221},
              new int[]{1575751, 4349792, 990816, 2370127, 3552596, 1063036, 2180206, 5348476, 4099460, 7451254,
              6922088, 10803335, 2720401, 13954446, 5491615}), new ImageDecoder(new int[]{16777215}, new int[]{1944752}),
              new ImageDecoder(new int[]{615293, 16771081, 16753929}, new int[]{8527, 2662880, 2675424}),
              new ImageDecoder(new int[]{4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300},
              new int[]{8294911, 7591935, 6437315, 12845055, 7565803, 10609919, 7493335, 6101145}),
              new ImageDecoder(new int[]{4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300},
              new int[]{11492095, 10992383, 10031295, 14548991, 10959082, 13094911, 10887892, 9765779}),
              new ImageDecoder(new int[]{4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300},
              new int[]{14384895, 13750015, 12986244, 15597311, 14048471, 14933503, 13517222, 12781640}),
              new ImageDecoder(new int[]{4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300},
              new int[]{1301503, 914431, 567958, 6225919, 904665, 3143679, 900790, 427613}),
              new ImageDecoder(new int[]{4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300},
              new int[]{9361662, 8712958, 7644707, 13434878, 8702347, 11532030, 8632904, 7307526}),
              new ImageDecoder(new int[]{4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300},
              new int[]{755711, 512767, 209127, 5111551, 485367, 2220287, 478447, 135892}),
              new ImageDecoder(new int[]{4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300},
              new int[]{16711680, 16730698, 10626390, 16756398, 14630462, 16735067, 12464749, 7021116}),
              new ImageDecoder(new int[]{4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300},
              new int[]{6579161, 5994199, 4144778, 11124458, 5592765, 8624353, 5132196, 3420253}),
              new ImageDecoder(new int[]{4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300},
              new int[]{6609251, 7919451, 4098622, 12577449, 5750101, 10084739, 5284942, 3169587}),
              new ImageDecoder(new int[]{4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300},
              new int[]{11852131, 13424475, 7506494, 15394985, 10403157, 14279043, 9086030, 5004592}),
              new ImageDecoder(new int[]{4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300},
              new int[]{16677683, 16690237, 10645029, 16756116, 14586932, 16685925, 12484914, 7032866}),
              new ImageDecoder(new int[]{4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300},
              new int[]{16662067, 16675645, 10635557, 16749723, 14573876, 16674149, 12474162, 7027234}),
              new ImageDecoder(new int[]{4112639, 3468031, 2521506, 9830399, 3451614, 6746623, 3380415, 2248300},
              new int[]{16659378, 16740041, 10626390, 16749796, 14562426, 16672197, 12464749, 7021116}),
              new ImageDecoder(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
              new ImageDecoder(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
              new ImageDecoder(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
              new ImageDecoder(new int[]{10812, 4892}, new int[]{10812, 4892})};
      // Counts all decoders except the last four.
      tileCount = tileDecoders.length - 4;
      routeLength = 9;
      routeCount = 0;
      // The route arrays are allocated at their default size before the first initTiles, so
      // lookups such as getTileIndex work from the start.
      route = new int[routeLength + 1];
      routeState = new int[routeLength + 1];
      routeFlags = new int[routeLength + 1];
      routeEdges = new boolean[4];
      startOffset = 0;
      menuMode = -1;
      MathUtils.font.stringWidth("正");
   }
}
