/*
 * Loads a tile map from the static reader fpMapData and draws it in two passes around a split
 * index. load() reads frame 1 into parallel per-tile arrays: packed code, type byte, extra byte
 * and position. It records the last split tile in CURRENT_ID. From frame 0 it builds a cell
 * collision map and a double-resolution quarter grid, and it can read an overlay frame chosen by
 * ScriptInterpreter.counters[1]. draw() paints either the tiles up to CURRENT_ID or the tiles
 * after it, and uses GameMain route flags to hide, shift or replace route tiles. loadResources()
 * must have run first, since load(), draw() and readTileInfo() read the static readers fpMapData
 * and img.
 */
package app.map.tile;

import app.graphics.ImageUtil;
import app.sprites.BinReader;
import app.map.core.MathUtils;
import app.data.ViewOffsets;
import app.script.ScriptInterpreter;
import game.screen.GameScreen;
import game.screen.GameMain;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapLayer {

	private static boolean	busy;
	private static int		tick;

	/**
	 * Number of tile records read from frame 1; every per-tile array is allocated with this
	 * length.
	 */
	private int	tileCount;
	public int	mapWidth;
	public int	mapHeight;
	/**
	 * Map-space position of each tile; draw and readTileInfo add it to a zero focus offset before
	 * converting through ViewOffsets.
	 */
	private int[]	canImageDx;
	private int[]	canImageDy;
	/**
	 * Packed 16-bit tile code read as an unsigned short: the low 10 bits select the image, bits
	 * 12-14 are the transform code passed to drawFrame, and bit 15 hides the tile.
	 */
	private int[]	iCodeRef;
	private int[]	iCodeList;
	private static BinReader wrapper;
	/**
	 * Signed type byte per tile, where -1 means untyped; route logic in draw and computeCursorPos
	 * switches on these values.
	 */
	public int[]	indices;
	private int visible = 0;
	/**
	 * Collision-map cell indices whose code is 30, filled in file order by load.
	 */
	public int[] spawnCells = new int[30];
	public byte spawnCellCount = 0;
	/**
	 * Indices of the tiles whose type is not -1, in ascending order.
	 */
	private int[]	typedTiles;
	private int[]	iExtra;
	/**
	 * Static split index shared by all instances; load resets it to 0, so a map with no type 90 or
	 * 31 tile puts only tile 0 in the lower pass.
	 */
	public static int	CURRENT_ID;
	private int[]	overlayFlags;
	/**
	 * Overlay value per overlay cell, -1 where the overlay frame lists nothing.
	 */
	private static int[]	colorfulTiles;
	/**
	 * Static collision code per map cell in row-major order, -1 for cells the frame does not list;
	 * null when frame 0 carries no map.
	 */
	private static int[]	iEndData;
	private static boolean[]	checked;
	public static BinReader	img;
	private boolean dynamicMap;
	private int		mapRows;
	public int		mapCols;
	private int		mapSize;
	/**
	 * Quarter grid with two rows and two columns per map cell; entries the frame does not set stay
	 * 0.
	 */
	public byte[][]	mapData;
	private int		overlayWidth;
	private int		overlayHeight;
	private int		dynamicX		= 0;
	private int		dynamicY		= 0;
	private GameScreen				pubOper;
	private byte	iSelectedTile;
	private static int	lowBandHeight;
	private static int	highBandHeight;
	/**
	 * Band colours used only by the background branch of draw, which runs in game or after the
	 * ending.
	 */
	private static final int[]	iCOLOR_TABLE1	= { 0x5af0ff, 0x84ffff, 0xc7ffff };
	private static final int[]	iCOLOR_TABLE2	= { 0x418e37, 0x53a449, 0x87c161, 0x98d173 };
	private static int	iCurrentImg;
	/**
	 * bounceDir parity selects whether bounceOffset counts up (even) or down (odd).
	 */
	private static int	bounceDir;
	private static int	bounceOffset;
	private static int	blinkTick;
	private static int	blinkOffset;
	/**
	 * Scratch buffer that computeCursorPos passes to readTileInfo; being static, it is shared by
	 * all instances.
	 */
	private static int[]	iImageData		= new int[4];
	private static BinReader fpMapData;

	static {
		// Leftover table, never read
		int[][][] unusedTable = { new int[0][], { { 12, 88 }, { 77, 97 }, { 99, 89 } },
				{ { 19, 93 }, { 86, 102 }, { 91, 93 } }, { { 31, 100 }, { 83, 98 }, { 107, 110 } },
				{ { 15, 113 }, { 77, 109 }, { 104, 110 } } };
	}

	public static void resetGlobals() {
		busy = false;
		tick = 0;
	}
	
	public MapLayer(GameScreen pubOper) {
		this.pubOper = pubOper;
	}
	
	/**
	 * Returns -1 while no map is loaded, the same value as an untyped tile, so callers treat an
	 * unloaded map as having no typed tiles.
	 */
	private int gridTypeAt(int i) {
		if (indices == null) {
			return -1;
		}
		return indices[i];
	}
	
	/****************************************************************
	 * FUNC: Returns the collision code of the map cell at the given
	 *  row and column, -1 when no collision map is loaded.
	 ****************************************************************/
	public final int collisionAt(int i, int i2) {
		// Row-major index: with mapCols 10, row 2 and column 3 give cell 23. Neither coordinate is
		// range-checked, so callers must stay inside the loaded grid.
		int fpCell = i * this.mapCols + i2;
		if (iEndData == null) {
			return -1;
		}
		return iEndData[fpCell];
	}
	
	
	/****************************************************************
	 * FUNC: Fills iReturnVal with the position and the two frame
	 *  dimensions of tile i; flip codes 4 to 7 swap the dimensions.
	 ****************************************************************/
	public final void readTileInfo(int[] iReturnVal, int i) {
		// Precondition: i is in 0..tileCount-1 and iReturnVal has at least four slots.
		iReturnVal[0] = this.canImageDx[i];
		iReturnVal[1] = this.canImageDy[i];
		
		wrapper = img;
		// For a code of 0x5012 the image index is 0x012 = 18 and the transform code (bits 12-14)
		// is 5, so the swap below applies.
		iReturnVal[2] = wrapper.getImageWidth(this.iCodeRef[i] & 0x3ff);
		iReturnVal[3] = wrapper.getImageHeight(this.iCodeRef[i] & 0x3ff);
		
		switch(this.iCodeRef[i] >> 12 & 7) {			//only checks bits 12-14
			case 4	:												//0100
			case 5	:												//0101
			case 6	:												//0110
			case 7	:												//0111
				iReturnVal[3] = wrapper.getImageWidth(this.iCodeRef[i] & 0x3ff);
				iReturnVal[2] = wrapper.getImageHeight(this.iCodeRef[i] & 0x3ff);
				break;
		}
	}
	
	
	public final void release() {}
	
	
	/****************************************************************
	 * FUNC: Draws one layer of map tiles: the tiles up to CURRENT_ID
	 *  when drawBottom is set, the tiles after it otherwise. The
	 *  background bands are drawn only for the upper layer.
	 * DESC: curX and curY are not used.
	 ****************************************************************/
	public final void draw(int curX, int curY, boolean drawBottom) {
		// The tile path runs only outside the game and before the ending; otherwise control skips
		// to the background branch at the end.
		if (!GameMain.inGame && !GameScreen.endingShown) {
		
			int		iScreenX;
			int		iScreenY;
			// iFocus and iBorder stay 0, so screen positions equal the stored map positions.
			int		iFocus       = 0;
			int		iBorder      = 0;
			int		iMarkerY;
			int		iBandTop;
			
			// Counters driving the blinking and bouncing markers
			if (++blinkTick > 2) {
				blinkTick = 0;
				blinkOffset++;
			}
			
			blinkOffset %= 5;
			
			// bounceOffset climbs until it reaches 13 and then falls until it reaches -1, flipping
			// direction at each end. drawMarker divides it by 3, which gives a shift of 0 to 4
			// pixels.
			if (bounceDir % 2 == 0) {
				if (++bounceOffset > 12) {
					bounceDir++;
				}
			} else if (--bounceOffset < 0) {
				bounceDir++;
			}
			
			// The counters above keep running while a flash colour is set. The return comes before the
			// clip is set, so the clip is left untouched.
			if (GameScreen.flashColor != -1) {
				return;
			}
			// The clip limits tile drawing to the map area at its local origin, and the
			// full-screen clip is restored at the end of this branch.
			MathUtils.graphics.setClip(ViewOffsets.toLocalX(0), ViewOffsets.toLocalY(0), this.mapWidth,
							  this.mapHeight);
			if (!drawBottom) {
				// The first 140 pixels are split evenly among the LOW colours; with 4 colours each
				// band is 35 pixels. Each rectangle is full-screen sized and starts lower than the
				// one before, so later bands cover earlier ones from their top edge down.
				lowBandHeight = 140 / ViewOffsets.LOW.length;
				iBandTop = ViewOffsets.toLocalY(0);
				
				for (int i = 0; i < ViewOffsets.LOW.length; i++) {
					MathUtils.graphics.setColor(ViewOffsets.LOW[i]);
					MathUtils.graphics.fillRect(0, iBandTop + lowBandHeight * i, 176, 204);
				}
			}
			
			if (!drawBottom) {
				
				// With a mapHeight of 220 and 4 colours, each band below y 140 is (220 - 140) / 4
				// = 20 pixels tall.
				highBandHeight = (this.mapHeight - 140) / ViewOffsets.HIGH.length;
				iBandTop = ViewOffsets.toLocalY(140);
				
				for (int n = 0; n < ViewOffsets.HIGH.length; n++) {
					MathUtils.graphics.setColor(ViewOffsets.HIGH[n]);
					MathUtils.graphics.fillRect(0, iBandTop + highBandHeight * n, 176, 204);
				}
			}
			
			// Both passes walk downward, so lower-index tiles are painted last and end up on top.
			// When CURRENT_ID is the last tile, the upper pass draws nothing.
			iCurrentImg = 0;
			
			// The lower layer is walked from CURRENT_ID down to 0, the upper one from the last tile down to CURRENT_ID + 1
			for (int iCurrent = drawBottom ? CURRENT_ID : this.tileCount - 1; iCurrent >= (drawBottom ? 0
				: CURRENT_ID + 1); iCurrent--) {
				iCurrentImg = this.iCodeRef[iCurrent] & 0x3ff;
				
				// Bit 15 set hides the tile
				if (this.iCodeRef[iCurrent] >> 15 != 1) {
					wrapper = img;
					
					// Screen-space rectangle of the tile used for the visibility test below.
					iScreenX = iFocus + this.canImageDx[iCurrent];
					iScreenY = iBorder + this.canImageDy[iCurrent];

					int tileWidth = wrapper.getImageWidth(iCurrentImg);
					int tileHeight = wrapper.getImageHeight(iCurrentImg);
					
					// Type 95 is always drawn, everything else only when it is on screen
					boolean fpBool;
					if (gridTypeAt(iCurrent) == 95) {
						fpBool = true;
					} else {
						switch (this.iCodeRef[iCurrent] >> 12 & 7) {
							case 0 :							//0000		normal
							case 1 :							//0001
							case 2 :							//0010
							case 3 :							//0011
								// The tile is drawn only when its rectangle overlaps the 176x204
								// viewport at the current scroll position; transform codes 4-7
								// test with the width and height swapped.
								fpBool = GameScreen.rectsOverlap(iScreenX, iScreenY, tileWidth, tileHeight,
												  GameScreen.scrollX, GameScreen.scrollY,
												  176, 204);
								break;
							case 4 :							//0100		reverse w/h
							case 5 :							//0101
							case 6 :							//0110
							case 7 :							//0111
								fpBool = GameScreen.rectsOverlap(iScreenX, iScreenY, tileHeight, tileWidth,
												  GameScreen.scrollX, GameScreen.scrollY,
												  176, 204);
								break;
							default :
								fpBool = false;
								break;
						}
					}
					
					if (fpBool) {
						// The drawFrame calls below draw wrapper.lastImage, so this fetch has to
						// come before them.
						this.iSelectedTile = -1;
						wrapper = img;
						wrapper.getImage(iCurrentImg, this.iSelectedTile);

						// These tile types are not drawn, depending on the state of routeEdges
						if (gridTypeAt(iCurrent) == 95 || (gridTypeAt(iCurrent) == 91 && !GameMain.routeEdges[0])
								|| (gridTypeAt(iCurrent) == 92 && !GameMain.routeEdges[1])
								|| (gridTypeAt(iCurrent) == 93 && !GameMain.routeEdges[2]) ||
								(gridTypeAt(iCurrent) == 94 && !GameMain.routeEdges[3]) ||
								((gridTypeAt(iCurrent) == 80 || gridTypeAt(iCurrent) == 29)
								&&
								GameMain.routeEdges[0]) ||
								((gridTypeAt(iCurrent) == 81 || gridTypeAt(iCurrent) == 30)
								&&
								GameMain.routeEdges[1]) ||
								((gridTypeAt(iCurrent) == 82 || gridTypeAt(iCurrent) == 27)
								&&
								GameMain.routeEdges[2]) ||
								((gridTypeAt(iCurrent) == 83 || gridTypeAt(iCurrent) == 28)
								&&
								GameMain.routeEdges[3])) {
							// For each k in 0..3, type 91+k is drawn only while routeEdges[k] is
							// set, while type 80+k and its partner (29, 30, 27, 28) are drawn only
							// while it is clear. Type 95 passes the visibility test above but is
							// skipped here.
							continue;
						}
						
						// bDrawn is set for every type from 84 to 87 even when its edge flag is
						// clear, so such a tile is then not drawn at all.
						boolean bDrawn = false;
						
						// Types 84-87 are drawn with a blinking offset or with the marker
						switch (gridTypeAt(iCurrent)) {
							case 84 :

								if (GameMain.routeEdges[0]) {
									// Only the type 84 tile is lifted, by 20 pixels when flag 1
									// equals 9.
									iMarkerY = iBorder - (9 == GameMain.getFlag(1) ? 20 : 0);
									// When routeState of the current tile is 1, the bouncing
									// marker replaces the tile. Otherwise the tile is drawn
									// shifted by the blink offset: 84 moves up, 85 down, 86 left
									// and 87 right.
									if (GameMain.routeState[GameMain.routeIndex] == 1) {
										drawMarker(iFocus, iMarkerY, iCurrent);
									} else {     
										// With blinkOffset at 3, a tile stored at local y 100 is
										// drawn at y 97.
										ImageUtil.drawFrame(wrapper.lastImage,
												ViewOffsets.toLocalX(iFocus + this.canImageDx[iCurrent]),
												ViewOffsets.toLocalY(iMarkerY + this.canImageDy[iCurrent])
														- blinkOffset, this.iCodeRef[iCurrent] >> 12 & 7);
									}
								}
								bDrawn = true;
								break;

							case 85 :
								if (GameMain.routeEdges[1]) {
									if (GameMain.routeState[GameMain.routeIndex] == 1) {
										drawMarker(iFocus, iBorder, iCurrent);
									} else {
										ImageUtil.drawFrame(wrapper.lastImage,
												ViewOffsets.toLocalX(iFocus + this.canImageDx[iCurrent]),
												ViewOffsets.toLocalY(iBorder + this.canImageDy[iCurrent])
														+ blinkOffset, this.iCodeRef[iCurrent] >> 12 & 7);
									}
								}
								bDrawn = true;
								break;

							case 86 :
								if (GameMain.routeEdges[2]) {
									if (GameMain.routeState[GameMain.routeIndex] == 1) {
										drawMarker(iFocus, iBorder, iCurrent);
									} else {
										ImageUtil.drawFrame(wrapper.lastImage,
												ViewOffsets.toLocalX(iFocus + this.canImageDx[iCurrent]) - blinkOffset,
												ViewOffsets.toLocalY(iBorder + this.canImageDy[iCurrent]),
												this.iCodeRef[iCurrent] >> 12 & 7);
									}
								}
								bDrawn = true;
								break;

							case 87 :
								if (GameMain.routeEdges[3]) {
									if (GameMain.routeState[GameMain.routeIndex] == 1) {
										drawMarker(iFocus, iBorder, iCurrent);
									} else {
										ImageUtil.drawFrame(wrapper.lastImage,
												ViewOffsets.toLocalX(iFocus + this.canImageDx[iCurrent]) + blinkOffset,
												ViewOffsets.toLocalY(iBorder + this.canImageDy[iCurrent]),
												this.iCodeRef[iCurrent] >> 12 & 7);
									}
								}
								bDrawn = true;
								break;
						}
						
						// All other tiles are drawn at their plain position
						if (!bDrawn) {
							ImageUtil.drawFrame(wrapper.lastImage,
									ViewOffsets.toLocalX(iFocus + this.canImageDx[iCurrent]),
									ViewOffsets.toLocalY(iBorder + this.canImageDy[iCurrent]),
									this.iCodeRef[iCurrent] >> 12 & 7);
						}
					}
				}
			}

			// Restores a clip covering the whole 176x204 screen.
			MathUtils.graphics.setClip(0, 0, 176, 204);
			return;
		}
		
		if (!drawBottom) {
			for (int i = 0; i < iCOLOR_TABLE1.length; i++) {
				MathUtils.graphics.setColor(iCOLOR_TABLE1[i]);
				// The three light bands start at y 0, 20 and 41 (62 * i / 3).
				MathUtils.graphics.fillRect(0, (62 * i) / iCOLOR_TABLE1.length,
					176, 204);
			}
			int fpSize;
			// fpSize is the ground height left below the background image; with an image 62 pixels
			// tall it is 80, and the four bands start at y 124, 144, 164 and 184.
			fpSize = 142 - GameMain.backgroundImage.getHeight();
			for (int i2 = 0; i2 < iCOLOR_TABLE2.length; i2++) {
				MathUtils.graphics.setColor(iCOLOR_TABLE2[i2]);
				MathUtils.graphics.fillRect(0, 204 - fpSize + (fpSize * i2) / iCOLOR_TABLE2.length,
					176, 204);
			}
			MathUtils.graphics.drawImage(GameMain.backgroundImage, 88, 62, 17);
		}
	}
	
	
	/****************************************************************
	 * FUNC: Draws sprite 7 over the given tile, moved down by the
	 * 		 bounce counter.
	 ****************************************************************/
	private void drawMarker(int fpX, int fpY, int fpIndex) {
		// bounceOffset / 3 moves the sprite down by 0 to 4 pixels as the counter runs from -1 to
		// 13.
		MathUtils.graphics.drawImage(GameMain.fpSprites.getImageDefault(7),
			ViewOffsets.toLocalX(fpX + this.canImageDx[fpIndex]),
			ViewOffsets.toLocalY(fpY + this.canImageDy[fpIndex]) + bounceOffset / 3, 20);
	}
	
	
	/****************************************************************
	 * FUNC: Loads a map: the tile list (frame 1), the collision map
	 * 		 (frame 0) and the overlay of the current map id.
	 * DESC: Errors are swallowed.
	 ****************************************************************/
	public final void load() {
		int fpIndex;
		try {
			// Both values are reset per load, so spawn cells and the overlay flag describe only
			// the map being loaded.
			spawnCellCount = 0;
			dynamicMap = false;
			
			// Frame 1 begins with three unsigned shorts (tile count, width, height) and a
			// four-byte int, followed by one record per tile.
			DataInputStream istream1 = fpMapData.openFrame(1);
			
			this.tileCount = istream1.readUnsignedShort();	// Unit: tile
			
			this.mapWidth = istream1.readUnsignedShort();
			this.mapHeight = istream1.readUnsignedShort();
			
			istream1.readInt();			// not used

			this.iCodeRef = new int[this.tileCount];
			this.iCodeList = new int[this.tileCount];
			this.indices = new int[this.tileCount];
			
			this.canImageDx = new int[this.tileCount];
			this.canImageDy = new int[this.tileCount];
			
			this.iExtra = new int[this.tileCount];
			// Stays 0 when no tile has type 90 or 31.
			CURRENT_ID = 0;
			
			// Each record holds an unsigned short code, an unsigned byte, a signed type byte, an
			// extra byte present only when the type is not -1, and two signed shorts for x and y,
			// which makes it 8 or 9 bytes.
			for (int iCurrent = 0; iCurrent < this.tileCount; iCurrent++) {
				this.iCodeRef[iCurrent] = istream1.readUnsignedShort();
				this.iCodeList[iCurrent] = istream1.readUnsignedByte();
				indices[iCurrent] = istream1.readByte();
				// The last tile of type 90 or 31 splits the lower and the upper layer
				if (indices[iCurrent] == 90 || indices[iCurrent] == 31) {
					CURRENT_ID = iCurrent;
				}
				this.iExtra[iCurrent] = -1;
				if (indices[iCurrent] != -1) {
					this.iExtra[iCurrent] = istream1.readByte();
					// visible is incremented once per typed tile, and typedTiles below is sized
					// from it.
					this.visible++;
				}
				
				this.canImageDx[iCurrent] = istream1.readShort();
				this.canImageDy[iCurrent] = istream1.readShort();
			}
			istream1.close();
			
			int i3 = 0;
			this.typedTiles = new int[this.visible];
			for (fpIndex = 0; fpIndex < this.tileCount; fpIndex++) {
				if (gridTypeAt(fpIndex) != -1) {
					this.typedTiles[i3] = fpIndex;
					i3++;
				}
			}
			
			DataInputStream istream2;
			// Frame 0 starts with a byte; when it is not positive, iEndData stays null and
			// mapRows, mapCols and mapData keep their earlier values.
			fpIndex = (istream2 = fpMapData.openFrame(0)).readByte();
			iEndData = null;
			if(fpIndex > 0) {
				this.mapRows = istream2.readUnsignedShort();
				this.mapCols = istream2.readUnsignedShort();
				
				this.mapSize = this.mapRows * this.mapCols;
				iEndData = new int[this.mapSize];
				this.mapData = new byte[this.mapRows << 1][this.mapCols << 1];
				
				for(int fpImg = 0; fpImg < iEndData.length; fpImg++) {		//Set all cells to -1
					  iEndData[fpImg] = -1;
				}
				// fpSize entries follow, each an unsigned short cell index and a signed collision
				// code; cells not listed stay -1.
				int fpSize = istream2.readUnsignedShort();
				
				for (int j = 0; j < fpSize; j++) {
					int fpCoord = istream2.readUnsignedShort();
					
					byte drawCase = istream2.readByte();
					iEndData[fpCoord] = (int)drawCase;
					int fpCenterCoord = fpCoord;
					
					/* Each map cell covers 2x2 entries of mapData; the code
					 * decides which quarters are marked and with which value
					 */
					switch (drawCase) {
						case 1 :
							this.mapData[fpCenterCoord / this.mapCols << 1][fpCenterCoord
									% this.mapCols << 1] = (byte)1;			// UpperLeft
							this.mapData[fpCenterCoord / this.mapCols << 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)1;		// UpperRight
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][fpCenterCoord
									% this.mapCols << 1] = (byte)1;			// BottomLeft
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)1;		// BottomRight
							break;

						case 2 :
							this.mapData[fpCenterCoord / this.mapCols << 1][fpCenterCoord
									% this.mapCols << 1] = (byte)1;
							this.mapData[fpCenterCoord / this.mapCols << 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)1;
							break;

						case 3 :
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][fpCenterCoord
									% this.mapCols << 1] = (byte)1;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)1;
							break;

						case 4 :
							this.mapData[fpCenterCoord / this.mapCols << 1][fpCenterCoord
									% this.mapCols << 1] = (byte)1;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][fpCenterCoord
									% this.mapCols << 1] = (byte)1;
							break;

						case 5 :
							this.mapData[fpCenterCoord / this.mapCols << 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)1;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)1;
							break;

						case 6 :	// all quarters except the lower right
							this.mapData[fpCenterCoord / this.mapCols << 1][fpCenterCoord
									% this.mapCols << 1] = (byte)1;
							this.mapData[fpCenterCoord / this.mapCols << 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)1;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][fpCenterCoord
									% this.mapCols << 1] = (byte)1;
							break;

						case 7 :	// all quarters except the lower left
							this.mapData[fpCenterCoord / this.mapCols << 1][fpCenterCoord
									% this.mapCols << 1] = (byte)1;
							this.mapData[fpCenterCoord / this.mapCols << 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)1;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)1;
							break;

						case 8 :	// all quarters except the upper right
							this.mapData[fpCenterCoord / this.mapCols << 1][fpCenterCoord
									% this.mapCols << 1] = (byte)1;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][fpCenterCoord
									% this.mapCols << 1] = (byte)1;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)1;
							break;

						case 9 :	// all quarters except the upper left
							this.mapData[fpCenterCoord / this.mapCols << 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)1;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][fpCenterCoord
									% this.mapCols << 1] = (byte)1;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)1;
							break;

						case 10 :
									this.mapData[fpCenterCoord / this.mapCols << 1][fpCenterCoord
									% this.mapCols << 1] = (byte)6;
									this.mapData[fpCenterCoord / this.mapCols << 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)6;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][fpCenterCoord
									% this.mapCols << 1] = (byte)6;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)6;
							break;

						case 11 :
							this.mapData[fpCenterCoord / this.mapCols << 1][fpCenterCoord
									% this.mapCols << 1] = (byte)7;
							this.mapData[fpCenterCoord / this.mapCols << 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)7;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][fpCenterCoord
									% this.mapCols << 1] = (byte)7;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)7;
							break;

						case 12 :    
							this.mapData[fpCenterCoord / this.mapCols << 1][fpCenterCoord
									% this.mapCols << 1] = (byte)8;
							this.mapData[fpCenterCoord / this.mapCols << 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)8;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][fpCenterCoord
									% this.mapCols << 1] = (byte)8;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)8;
							break;

						case 13 :
							this.mapData[fpCenterCoord / this.mapCols << 1][fpCenterCoord
									% this.mapCols << 1] = (byte)9;
							this.mapData[fpCenterCoord / this.mapCols << 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)9;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][fpCenterCoord
									% this.mapCols << 1] = (byte)9;
							this.mapData[(fpCenterCoord / this.mapCols << 1) + 1][(fpCenterCoord
									% this.mapCols << 1) + 1] = (byte)9;
							break;
					}
					fpCenterCoord = fpCoord;
					// spawnCells holds at most 30 cells of code 30. The count is reset at the start
					// of every load.
					if (iEndData[fpCenterCoord] == 30) {
						this.spawnCells[this.spawnCellCount] = fpCenterCoord;
						this.spawnCellCount += 1;
					}
				}
			}
			istream2.close();
			
			// Overlay of the current map id, if the map has one
			if (ViewOffsets.EMPTY != null && ViewOffsets.EMPTY.length > 0
					&& ViewOffsets.EMPTY[ScriptInterpreter.counters[1]] >= 0) {
				istream2 = fpMapData
						.openFrame(ViewOffsets.EMPTY[ScriptInterpreter.counters[1]]);
				
				byte compiled = istream2.readByte();
				this.overlayHeight = 0;
				this.overlayWidth = 0;
				// Overlay data from an earlier load is dropped before the new frame is read.
				colorfulTiles = null;
				checked = null;
				this.overlayFlags = null;
				
				if (compiled > 0) {
					this.overlayWidth = istream2.readUnsignedShort();
					this.overlayHeight = istream2.readUnsignedShort();
					colorfulTiles = new int[this.overlayWidth * this.overlayHeight];
					checked = new boolean[this.overlayWidth * this.overlayHeight];
					this.overlayFlags = new int[this.overlayWidth * this.overlayHeight];
					
					// Every overlay cell starts at -1 and checked; dynamicMap becomes true as soon
					// as the overlay has at least one cell.
					for (int iImg = 0; iImg < colorfulTiles.length; iImg++) {
						colorfulTiles[iImg] = -1;
						checked[iImg] = true;
						if (!this.dynamicMap) {
							this.dynamicMap = true;
						}
					}
					// j entries follow, each an unsigned short cell index, an unsigned short value
					// and an unsigned byte of flags.
					int j = istream2.readUnsignedShort();

					for (int i = 0; i < j; i++) {
						int iImg = istream2.readUnsignedShort();
						colorfulTiles[iImg] = istream2.readUnsignedShort();
						this.overlayFlags[iImg] = istream2.readUnsignedByte();
					}
				}
			}
			istream2.close();
			fpMapData.closeStream();
		} catch (Exception exception) {
			new StringBuffer().append(exception.getMessage()).append(" Script.pub[X.Pub_var_Map_ID]")
					.append(ScriptInterpreter.counters[1]).toString();
		}
	}
	
	
	/****************************************************************
	 * FUNC: Sets iCursorPos from the first tile of type 84-87 that
	 * 		 matches iDirection (0-3); uses 288, 240 when the
	 * 		 neighbouring tile index is the last one.
	 ****************************************************************/
	public final void computeCursorPos(byte iDirection, int[] iCursorPos) {
		// Tiles are scanned in index order, and the first one whose type matches the direction
		// decides the result. If none matches, iCursorPos is left unchanged.
		for (int i = 0; i < indices.length; i++) {
			switch (gridTypeAt(i)) {

				case 84 :
					if (iDirection == 0) {
						this.readTileInfo(iImageData, i);
						// Offsets from the tile position by direction: 0 gives (+15, +30), 1 gives
						// (+15, -10), 2 gives (+40, +15) and 3 gives (-20, +15).
						iCursorPos[0] = iImageData[0] + 15;
						iCursorPos[1] = iImageData[1] + 30;
						// The neighbouring index is the route entry of the current tile offset by +4, -4,
						// +1 or -1, according to the direction.
						if (GameMain.getTileIndex(GameMain.route[GameMain.routeIndex] + 4) == (GameMain.routeLength - 1)) {
							iCursorPos[0] = 288;
							iCursorPos[1] = 240;
						}
						return;
					}
					break;
				case 85 :
					if (iDirection == 1) {
						this.readTileInfo(iImageData, i);
						iCursorPos[0] = iImageData[0] + 15;
						iCursorPos[1] = iImageData[1] - 10;
						if (GameMain.getTileIndex(GameMain.route[GameMain.routeIndex] - 4) == (GameMain.routeLength - 1)) {
							iCursorPos[0] = 288;
							iCursorPos[1] = 240;
						}
						return;
					}
					break;
				case 86 :
					if (iDirection == 2) {
						this.readTileInfo(iImageData, i);
						iCursorPos[0] = iImageData[0] + 40;
						iCursorPos[1] = iImageData[1] + 15;
						if (GameMain.getTileIndex(GameMain.route[GameMain.routeIndex] + 1) == (GameMain.routeLength - 1)) {
							iCursorPos[0] = 288;
							iCursorPos[1] = 240;
						}
						return;
					}
					break;
				case 87 :
					if (iDirection == 3) {
						this.readTileInfo(iImageData, i);
						iCursorPos[0] = iImageData[0] - 20;
						iCursorPos[1] = iImageData[1] + 15;
						if (GameMain.getTileIndex(GameMain.route[GameMain.routeIndex] - 1) == (GameMain.routeLength - 1)) {
							iCursorPos[0] = 288;
							iCursorPos[1] = 240;
						}
						return;
					}
					break;
			}
		}
	}
	
	/**
	 * Each reader is created only once and its stream is closed straight away; load later reopens
	 * fpMapData frame by frame through openFrame.
	 */
	public static void loadResources() throws IOException {
	
		//Load main map file
		if (fpMapData == null) {
			fpMapData = new BinReader("md", 2, 2);
			fpMapData.closeStream();
		}

		//Load image resource
		if (img == null) {
			img = new BinReader("mp0", 4, 4);
			img.closeStream();
		}
	}
	
	/**
	 * Only the image cache is cleared; fpMapData and img stay assigned, so loadResources does not
	 * recreate them.
	 */
	public static void unloadResources() {
		if(img != null) {
			img.clearCache();
		}
	}
	
}
