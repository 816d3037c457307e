/*
 * Loads a tile map from resource files and draws it through a wrapping off-screen cache. loadMap
 * reads the image-name dictionary once, then the map file (header, up to three byte layers and
 * three entry lists), then the style file, loading each sprite image the first time a style refers
 * to it. centerOn places the view and creates the cache, followTarget eases the view toward a
 * target each frame, and paint renders only newly exposed rows and columns into the cache before
 * copying it to the screen. All state is static, and paint draws nothing until centerOn has
 * created the cache.
 */
package actor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import util.GameData;
import util.GameUtil;

public final class TileMap implements GameData {

	/**
	 * View position recorded by centerOn or by the last followTarget call that moved; followTarget
	 * compares against it to report movement.
	 */
	private static int lastViewX = 0;

	private static int lastViewY = 0;

	/**
	 * Top-left pixel of the visible window in map coordinates, bounded by clampView.
	 */
	public static int viewX = 0;

	public static int viewY = 0;

	/**
	 * Cache addressed modulo its size, so scrolling reuses it as a ring. It is created once and
	 * kept until unload clears it.
	 */
	private static Image cacheImage = null;

	private static Graphics cacheGraphics = null;

	/**
	 * Multiple of tileWidth, unless the map is narrower than the view; createBuffer sizes it.
	 */
	private static int cacheWidth = 0;

	private static int cacheHeight = 0;

	public static short mapCols = 0;

	public static short mapRows = 0;

	public static short tileHeight = 16;

	public static short tileWidth = 16;

	/**
	 * mapCols * tileWidth, set by loadMap; for example 40 columns of 16 px give 640.
	 */
	public static int pixelWidth;

	public static int pixelHeight;

	/**
	 * Bits 1, 2 and 4 mark the three tile layers in the map file; bits 8, 0x10 and 0x20 mark the
	 * three entry lists.
	 */
	private static byte layerFlags = 0;

	private static int backgroundColor = 0;

	private static short styleId = 0;

	/**
	 * Indexed [col][row]. The getTile lookups read it, but renderCells draws only the overlay and
	 * top layers.
	 */
	private static byte[][] baseLayer = null;

	private static byte[][] overlayLayer = null;

	private static byte[][] topLayer = null;

	/**
	 * Parallel to imageNames; entries stay null until a style references that image.
	 */
	private static FrameImage[] sprites = null;

	/**
	 * Six shorts per style; a layer cell value n selects styles[n - 1].
	 */
	private static short[][] styles = null;

	private static String[] imageNames = null;

	/**
	 * Fixed horizontal step in pixels, used by followTarget mode -1.
	 */
	public static int scrollStepX = 8;

	/**
	 * followTarget moves by 1/scrollDivisor of the remaining gap each call.
	 */
	public static int scrollDivisor = 6;

	/**
	 * Taken from tileWidth at class initialisation (16), so later map tile sizes do not change it;
	 * pageWidth is fixed the same way at 64.
	 */
	public static int viewMargin = tileWidth;

	public static final short pageWidth = (short) (4 * tileWidth);

	/**
	 * Column and row range currently rendered in the cache, which paintTiles uses to find what
	 * scrolled into view.
	 */
	private static int cachedStartX;

	private static int cachedEndX;

	private static int cachedStartY;

	private static int cachedEndY;

	/**
	 * Forces paintTiles to clear and re-render the whole visible range; set by centerOn and
	 * unload.
	 */
	private static boolean needsRedraw = true;

	/**
	 * Fills the three lists with entry arrays and replaces the layer, style and sprite data. Each
	 * of the three resources is read in its own try block, so a failure in one is printed and the
	 * next is still attempted.
	 */
	public static final void loadMap(int mapId, Vector baseList, Vector overlayList, Vector topList) {
		// With any list missing, nothing is cleared or loaded.
		if (baseList == null || overlayList == null || topList == null) {
			return;
		}

		baseList.removeAllElements();
		overlayList.removeAllElements();
		topList.removeAllElements();

		DataInputStream stream = null;
		short count = 0;
		int i = 0;
		int j = 0;
		short entryId = 0;
		int tileRow = 0;
		short entryA = 0;
		short entryB = 0;
		byte entryFlag = 0;

		// The dictionary is read only while imageNames is null, that is on first use or after
		// unload; sprites is sized to match it.
		if (imageNames == null) {
			String dictPath = "/res/ks/mapImgsDic.bin";
			try {
				stream = GameUtil.openResource(dictPath);
				count = GameUtil.readShortValue((short) 0, stream);
				sprites = new FrameImage[count];
				imageNames = new String[count];

				for (i = 0; i < count; i++) {
					imageNames[i] = GameUtil.readStringValue(imageNames[i], stream);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException ignored) {
					}
					stream = null;
				}
			}
		}

		// Header order: background colour, style id, tile width and height, column and row counts,
		// then the layer flag byte.
		String mapPath = "/res/ks/map_" + mapId + ".bin";
		try {
			stream = GameUtil.openResource(mapPath);
			backgroundColor = GameUtil.readIntValue(backgroundColor, stream);
			styleId = GameUtil.readShortValue(styleId, stream);
			tileWidth = GameUtil.readShortValue(tileWidth, stream);
			tileHeight = GameUtil.readShortValue(tileHeight, stream);
			mapCols = GameUtil.readShortValue(mapCols, stream);
			mapRows = GameUtil.readShortValue(mapRows, stream);
			pixelWidth = mapCols * tileWidth;
			pixelHeight = mapRows * tileHeight;
			layerFlags = GameUtil.readByteValue(layerFlags, stream);

			if ((layerFlags & 1) != 0) {
				// Layers are stored column by column: all rows of column 0 come first.
				baseLayer = new byte[mapCols][mapRows];
				for (i = 0; i < mapCols; i++) {
					for (j = 0; j < mapRows; j++) {
						baseLayer[i][j] = GameUtil.readByteValue((byte) 0, stream);
					}
				}
			}

			if ((layerFlags & 2) != 0) {
				overlayLayer = new byte[mapCols][mapRows];
				for (i = 0; i < mapCols; i++) {
					for (j = 0; j < mapRows; j++) {
						overlayLayer[i][j] = GameUtil.readByteValue((byte) 0, stream);
					}
				}
			}

			if ((layerFlags & 4) != 0) {
				topLayer = new byte[mapCols][mapRows];
				for (i = 0; i < mapCols; i++) {
					for (j = 0; j < mapRows; j++) {
						topLayer[i][j] = GameUtil.readByteValue((byte) 0, stream);
					}
				}
			}

			// Each entry: tile column, tile row, id, value, two extra shorts and a flag byte;
			// the stored position is the centre of the tile in pixels.
			if ((layerFlags & 8) != 0) {
				count = GameUtil.readShortValue(count, stream);
				for (i = 0; i < count; i++) {
					// j is reused as the tile column; both bytes are masked to 0..255. For column
					// 3 with 16 px tiles, the stored x is 3 * 16 + 8 = 56.
					j = GameUtil.readByteValue(entryFlag, stream) & 0xff;
					tileRow = GameUtil.readByteValue(entryFlag, stream) & 0xff;
					entryId = GameUtil.readShortValue(entryId, stream);
					short entryValue = GameUtil.readShortValue(entryId, stream);
					entryA = GameUtil.readShortValue(entryA, stream);
					entryB = GameUtil.readShortValue(entryB, stream);
					entryFlag = GameUtil.readByteValue(entryFlag, stream);

					// Array layout: id, centre x, centre y, value, two extra shorts, flag.
					baseList.addElement(
							new short[] { entryId, (short) (j * tileWidth + tileWidth / 2),
								(short) (tileRow * tileHeight + tileHeight / 2), entryValue, entryA, entryB, entryFlag });
				}
			}

			if ((layerFlags & 0x10) != 0) {
				count = GameUtil.readShortValue(count, stream);
				for (i = 0; i < count; i++) {
					j = GameUtil.readByteValue(entryFlag, stream) & 0xff;
					tileRow = GameUtil.readByteValue(entryFlag, stream) & 0xff;
					entryId = GameUtil.readShortValue(entryId, stream);
					short entryValue = GameUtil.readShortValue(entryId, stream);
					entryA = GameUtil.readShortValue(entryA, stream);
					entryB = GameUtil.readShortValue(entryB, stream);
					entryFlag = GameUtil.readByteValue(entryFlag, stream);

					overlayList.addElement(
							new short[] { entryId, (short) (j * tileWidth + tileWidth / 2),
								(short) (tileRow * tileHeight + tileHeight / 2), entryValue, entryA, entryB, entryFlag });
				}
			}

			if ((layerFlags & 0x20) != 0) {
				count = GameUtil.readShortValue(count, stream);
				for (i = 0; i < count; i++) {
					j = GameUtil.readByteValue(entryFlag, stream) & 0xff;
					tileRow = GameUtil.readByteValue(entryFlag, stream) & 0xff;
					entryId = GameUtil.readShortValue(entryId, stream);
					short entryValue = GameUtil.readShortValue(entryId, stream);
					entryA = GameUtil.readShortValue(entryA, stream);
					entryB = GameUtil.readShortValue(entryB, stream);
					entryFlag = GameUtil.readByteValue(entryFlag, stream);

					topList.addElement(
							new short[] { entryId, (short) (j * tileWidth + tileWidth / 2),
								(short) (tileRow * tileHeight + tileHeight / 2), entryValue, entryA, entryB, entryFlag });
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
				stream = null;
			}
		}

		// The style file depends on styleId from the map header, so it must be read after the map
		// file.
		String stylePath = "/res/ks/mapStyle_" + styleId + ".bin";
		try {
			stream = GameUtil.openResource(stylePath);
			count = GameUtil.readShortValue(count, stream);
			styles = new short[count][6];

			// Style entry: sprite index, source x, source y, width, height, transform.
			for (i = 0; i < count; i++) {
				styles[i][0] = GameUtil.readShortValue(styles[i][0], stream);
				styles[i][1] = GameUtil.readShortValue(styles[i][1], stream);
				styles[i][2] = GameUtil.readShortValue(styles[i][2], stream);
				styles[i][3] = GameUtil.readShortValue(styles[i][3], stream);
				styles[i][4] = GameUtil.readShortValue(styles[i][4], stream);
				// Transform byte masked to 0..255 before it is passed to drawImageRegion.
				styles[i][5] = (short) (GameUtil.readByteValue(entryFlag, stream) & 0xff);

				// Styles that share a sprite index share one loaded image.
				if (sprites[styles[i][0]] == null) {
					sprites[styles[i][0]] = FrameImage.load("/" + imageNames[styles[i][0]], false);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ignored) {
				}
			}
		}

	}

	/**
	 * Puts (x, y) at the view centre; for example a 240 px view and x = 300 give viewX = 180
	 * before clamping. It records the result as the last position so the next followTarget call
	 * compares against it, and forces a full redraw.
	 */
	public static final void centerOn(int x, int y) {
		viewX = x - GameUtil.viewWidth / 2;
		viewY = y - GameUtil.viewHeight / 2;
		clampView();
		lastViewX = viewX;
		lastViewY = viewY;
		needsRedraw = true;
		createBuffer();
	}

	/**
	 * Clearing cacheImage lets the next centerOn build a cache sized for the new map, and
	 * needsRedraw makes the next paint refill it.
	 */
	public static final void unload() {
		baseLayer = null;
		overlayLayer = null;
		topLayer = null;
		cacheImage = null;

		if (sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				if (sprites[i] != null) {
					sprites[i].clear();
				}
				sprites[i] = null;
			}
			sprites = null;
		}

		imageNames = null;
		styles = null;
		needsRedraw = true;
	}

	/**
	 * Cache size is the whole tiles that cover the view plus one spare, or two when the view is
	 * not a tile multiple, so partial tiles at both edges fit. For example 240 / 16 gives 15 + 1 =
	 * 16 tiles (256 px), and 250 gives 15 + 2 = 17 tiles (272 px).
	 */
	private static void createBuffer() {
		if (GameUtil.viewWidth > tileWidth * mapCols) {
			cacheWidth = tileWidth * mapCols;
		} else {
			cacheWidth = (GameUtil.viewWidth / tileWidth + ((GameUtil.viewWidth % tileWidth == 0) ? 1 : 2)) * tileWidth;
		}

		if (GameUtil.viewHeight > tileHeight * mapRows) {
			cacheHeight = tileHeight * mapRows;
		} else {
			cacheHeight = (GameUtil.viewHeight / tileHeight + ((GameUtil.viewHeight % tileHeight == 0) ? 1 : 2)) * tileHeight;
		}

		// An existing image is reused as is; only after unload does a new size take effect.
		if (cacheImage == null) {
			cacheImage = Image.createImage(cacheWidth, cacheHeight);
		}

		cacheGraphics = cacheImage.getGraphics();
	}

	/**
	 * Mode -1 centres the target horizontally in fixed steps. Mode 1 keeps it pageWidth from the
	 * left edge and mode 0 keeps it pageWidth from the right edge, both easing; other modes leave
	 * viewX alone. Vertical following runs in every mode. Returns true only if the clamped view
	 * differs from the last recorded position.
	 */
	public static final boolean followTarget(int mode, int targetX, int targetY) {
		int halfWidth = GameUtil.viewWidth / 2;
		int verticalThreshold = GameUtil.viewHeight / 2 + tileHeight;

		if (mode == -1) {
			// Within viewMargin / 2 (8 px) of the target the view snaps exactly, which avoids
			// stepping back and forth around it.
			if (viewX + halfWidth > targetX + viewMargin / 2) {
				viewX -= scrollStepX;
			} else if (viewX + halfWidth < targetX - viewMargin / 2) {
				viewX += scrollStepX;
			} else {
				viewX = targetX - halfWidth;
			}
		} else {
			if (mode == 1) {
				if (viewX + pageWidth > targetX + viewMargin / 2) {
					// Example: viewX 100, target 300, so 164 < 292 and viewX grows by (292 - 164)
					// / 6 = 21. The division rounds toward zero, so a gap under scrollDivisor
					// pixels gives no movement.
					viewX -= (viewX + pageWidth - (targetX + viewMargin / 2)) / scrollDivisor;
				} else if (viewX + pageWidth < targetX - viewMargin / 2) {
					viewX += (targetX - viewMargin / 2 - (viewX + pageWidth)) / scrollDivisor;
				} else {
					viewX = targetX - pageWidth;
				}
			}

			if (mode == 0) {
				if (viewX + GameUtil.viewWidth - pageWidth > targetX + viewMargin / 2) {
					viewX -= (viewX + GameUtil.viewWidth - pageWidth - (targetX + viewMargin / 2)) / scrollDivisor;
				} else if (viewX + GameUtil.viewWidth - pageWidth < targetX - viewMargin / 2) {
					viewX += (targetX - viewMargin / 2 - (viewX + GameUtil.viewWidth - pageWidth)) / scrollDivisor;
				} else {
					viewX = targetX - (GameUtil.viewWidth - pageWidth);
				}
			}
		}

		// Keeps the target verticalThreshold below viewY. With a 320 px view and 16 px tiles the
		// threshold is 176. A gap of 24 exceeds the 16 px margin, so the view jumps to leave the
		// target 192 px down; a gap of 10 eases by 10 / 6 = 1.
		if (targetY - viewY > verticalThreshold) {
			if (targetY - viewY - verticalThreshold > viewMargin) {
				viewY = targetY - verticalThreshold - viewMargin;
			} else {
				viewY += (targetY - viewY - verticalThreshold) / scrollDivisor;
			}
		} else if (targetY - viewY < verticalThreshold) {
			if (targetY - viewY - verticalThreshold < -viewMargin) {
				viewY = targetY - verticalThreshold + viewMargin;
			} else {
				viewY += (targetY - viewY - verticalThreshold) / scrollDivisor;
			}
		}

		clampView();
		if (lastViewX == viewX && lastViewY == viewY) {
			return false;
		}

		lastViewX = viewX;
		lastViewY = viewY;
		return true;
	}

	/**
	 * The upper bounds are applied after the lower ones, so a map smaller than the view leaves a
	 * negative position.
	 */
	private static void clampView() {
		if (viewX < 0) {
			viewX = 0;
		}

		if (viewX > pixelWidth - GameUtil.viewWidth) {
			viewX = pixelWidth - GameUtil.viewWidth;
		}

		if (viewY < 0) {
			viewY = 0;
		}

		if (viewY > pixelHeight - GameUtil.viewHeight) {
			viewY = pixelHeight - GameUtil.viewHeight;
		}
	}

	/**
	 * Takes pixel coordinates and returns -1 outside the map. The cast back to byte undoes the
	 * mask, so stored values above 127 come out negative.
	 */
	public static final byte getTile(int x, int y) {
		if (x < 0 || x >= pixelWidth || y < 0 || y >= pixelHeight) {
			return -1;
		}

		return (byte) (baseLayer[x / tileWidth][y / tileHeight] & 0xff);
	}

	/**
	 * Looks up the tile one row above the one containing the point; bounds are checked on the
	 * computed cell rather than on the pixels.
	 */
	public static final byte getTileUp(int x, int y) {
		int col = x / tileWidth;
		int row = y / tileHeight - 1;
		if (col < 0 || col >= mapCols || row < 0 || row >= mapRows) {
			return -1;
		}

		return (byte) (baseLayer[col][row] & 0xff);
	}

	/**
	 * Same lookup one column to the left.
	 */
	public static final byte getTileLeft(int x, int y) {
		int col = x / tileWidth - 1;
		int row = y / tileHeight;
		if (col < 0 || col >= mapCols || row < 0 || row >= mapRows) {
			return -1;
		}

		return (byte) (baseLayer[col][row] & 0xff);
	}

	public static final void paint(Graphics graphics) {
		paintTiles(graphics, viewX, viewY);
	}

	/**
	 * Cell range spans ceil(view / tile) cells past the start cell; for x = 100, a 240 px view and
	 * 16 px tiles that is columns 6 to 21.
	 */
	private static void paintTiles(Graphics graphics, int x, int y) {
		if (cacheImage == null) {
			return;
		}

		int startCol = x / tileWidth;
		int endCol = startCol + (GameUtil.viewWidth + tileWidth - 1) / tileWidth;
		if (endCol >= mapCols) {
			endCol = mapCols - 1;
		}

		int startRow = y / tileHeight;
		int endRow = startRow + (GameUtil.viewHeight + tileHeight - 1) / tileHeight;
		if (endRow >= mapRows) {
			endRow = mapRows - 1;
		}

		if (needsRedraw) {
			GameUtil.fillRectColor(cacheGraphics, 0, 0, cacheWidth, cacheHeight, backgroundColor);
			needsRedraw = false;
			renderCells(cacheGraphics, startCol, startRow, endCol, endRow);
			cachedStartX = startCol;
			cachedStartY = startRow;
			cachedEndX = endCol;
			cachedEndY = endRow;
		}

		// Only the columns and rows that scrolled into view are rendered into the cache.
		if (cachedStartX != startCol) {
			int fromCol;
			int toCol;
			if (cachedStartX < startCol) {
				fromCol = cachedEndX + 1;
				toCol = endCol;
			} else {
				fromCol = startCol;
				toCol = cachedStartX - 1;
			}

			renderCells(cacheGraphics, fromCol, startRow, toCol, endRow);
			cachedStartX = startCol;
			cachedEndX = endCol;
		}

		// Done after the column pass, which has already used the new row range for its strip.
		if (cachedStartY != startRow) {
			int fromRow;
			int toRow;
			if (cachedStartY < startRow) {
				fromRow = cachedEndY + 1;
				toRow = endRow;
			} else {
				fromRow = startRow;
				toRow = cachedStartY - 1;
			}

			renderCells(cacheGraphics, startCol, fromRow, endCol, toRow);
			cachedStartY = startRow;
			cachedEndY = endRow;
		}

		// The cache wraps around, so the view may be split into up to four pieces.
		int cacheX = x % cacheWidth;
		int cacheY = y % cacheHeight;
		int cacheRight = (x + GameUtil.viewWidth) % cacheWidth;
		int cacheBottom = (y + GameUtil.viewHeight) % cacheHeight;

		if (cacheRight > cacheX) {
			if (cacheBottom > cacheY) {
				// Every piece is shifted down by GameUtil.scrollX on the target.
				drawRegion(graphics, cacheX, cacheY, GameUtil.viewWidth, GameUtil.viewHeight, 0, GameUtil.scrollX);
				return;
			}

			drawRegion(graphics, cacheX, cacheY, GameUtil.viewWidth, GameUtil.viewHeight - cacheBottom, 0, GameUtil.scrollX);
			drawRegion(graphics, cacheX, 0, GameUtil.viewWidth, cacheBottom, 0,
					GameUtil.scrollX + GameUtil.viewHeight - cacheBottom);
			return;
		}

		if (cacheBottom > cacheY) {
			drawRegion(graphics, cacheX, cacheY, GameUtil.viewWidth - cacheRight, GameUtil.viewHeight, 0, GameUtil.scrollX);
			drawRegion(graphics, 0, cacheY, cacheRight, GameUtil.viewHeight, GameUtil.viewWidth - cacheRight, GameUtil.scrollX);
			return;
		}

		drawRegion(graphics, cacheX, cacheY, GameUtil.viewWidth - cacheRight, GameUtil.viewHeight - cacheBottom, 0,
				GameUtil.scrollX);
		drawRegion(graphics, cacheX, 0, GameUtil.viewWidth - cacheRight, cacheBottom, 0,
				GameUtil.scrollX + GameUtil.viewHeight - cacheBottom);
		drawRegion(graphics, 0, cacheY, cacheRight, GameUtil.viewHeight - cacheBottom, GameUtil.viewWidth - cacheRight,
				GameUtil.scrollX);
		drawRegion(graphics, 0, 0, cacheRight, cacheBottom, GameUtil.viewWidth - cacheRight,
				GameUtil.scrollX + GameUtil.viewHeight - cacheBottom);
	}

	/**
	 * Bounds are clamped to [0, map size], and an index equal to the size is skipped by the checks
	 * inside. The first cell's cache position is taken modulo the cache size and then advanced
	 * with wrap-around, matching the offsets paintTiles reads.
	 */
	private static void renderCells(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
		int clampedStartCol = GameUtil.clampValue(startCol, 0, mapCols);
		int clampedEndCol = GameUtil.clampValue(endCol, 0, mapCols);
		int clampedStartRow = GameUtil.clampValue(startRow, 0, mapRows);
		int clampedEndRow = GameUtil.clampValue(endRow, 0, mapRows);

		int pixelY = clampedStartRow * tileHeight % cacheHeight;
		for (int row = clampedStartRow; row <= clampedEndRow; row++) {
			if (row < 0 || row >= mapRows) {
				continue;
			}

			int pixelX = clampedStartCol * tileWidth % cacheWidth;
			for (int col = clampedStartCol; col <= clampedEndCol; col++) {
				if (col < 0 || col >= mapCols) {
					continue;
				}

				// Clears the slot first so tiles left from wrapped-out cells do not show through.
				GameUtil.fillRectColor(graphics, pixelX, pixelY, tileWidth, tileHeight, backgroundColor);

				int baseStyle;
				if ((layerFlags & 2) != 0) {
					// Value 0 means an empty cell; n selects styles[n - 1].
					baseStyle = getLayerValue((byte) 2, col, row);
					if (baseStyle > 0) {
						baseStyle--;
						short[] styleEntry = styles[baseStyle];
						short spriteIndex = styleEntry[0];
						short srcX = styleEntry[1];
						short srcY = styleEntry[2];
						short regionW = styleEntry[3];
						short regionH = styleEntry[4];
						short flags = styleEntry[5];
						short kind = GameUtil.toCodeCategory(spriteIndex);
						if (kind == 1) {
							// Category 1 draws a solid colour built from srcX as the high 16 bits
							// and srcY as the low 16; for example 0x00FF and 0x8000 give
							// 0x00FF8000.
							GameUtil.fillRectColor(graphics, pixelX, pixelY, regionW, regionH, srcX << 16 | srcY & 0xFFFF);
						} else if (kind == 0) {
							GameUtil.drawImageRegion(graphics, sprites[spriteIndex].getImage(), pixelX, pixelY, regionW,
									regionH, srcX, srcY, flags, 0);
						}
					}
				}

				if ((layerFlags & 4) != 0) {
					baseStyle = getLayerValue((byte) 4, col, row);
					if (baseStyle > 0) {
						baseStyle--;
						short[] styleEntry = styles[baseStyle];
						short spriteIndex = styleEntry[0];
						short srcX = styleEntry[1];
						short srcY = styleEntry[2];
						short regionW = styleEntry[3];
						short regionH = styleEntry[4];
						short flags = styleEntry[5];
						short kind = GameUtil.toCodeCategory(spriteIndex);
						if (kind == 1) {
							GameUtil.fillRectColor(graphics, pixelX, pixelY, regionW, regionH, (srcX << 16) + (srcY & 0xFFFF));
						} else if (kind == 0) {
							GameUtil.drawImageRegion(graphics, sprites[spriteIndex].getImage(), pixelX, pixelY, regionW,
									regionH, srcX, srcY, flags, 0);
						}
					}
				}

				pixelX += tileWidth;
				if (pixelX >= cacheWidth) {
					pixelX -= cacheWidth;
				}
			}

			pixelY += tileHeight;
			if (pixelY >= cacheHeight) {
				pixelY -= cacheHeight;
			}
		}
	}

	/**
	 * Layer ids match the flag bits 1, 2 and 4. Returns 0..255 for a cell, or -1 when the cell is
	 * out of range or the id is unknown.
	 */
	public static final int getLayerValue(byte layer, int col, int row) {
		if (col < 0 || col >= mapCols || row < 0 || row >= mapRows) {
			return -1;
		}

		if (layer == 1) {
			return baseLayer[col][row] & 0xff;
		}

		if (layer == 2) {
			return overlayLayer[col][row] & 0xff;
		}

		if (layer == 4) {
			return topLayer[col][row] & 0xff;
		}

		return -1;
	}

	/**
	 * Clips to the destination rectangle and draws the whole cache offset so that cache point
	 * (srcX, srcY) lands on (destX, destY).
	 */
	private static void drawRegion(Graphics graphics, int srcX, int srcY, int w, int h, int destX, int destY) {
		if (graphics == null) {
			return;
		}

		graphics.setClip(destX, destY, w, h);
		graphics.drawImage(cacheImage, destX - srcX, destY - srcY, 0);
	}
}
