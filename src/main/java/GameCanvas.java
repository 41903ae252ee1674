/*
 * Implements a full-screen game canvas that loads packed binary resources, holds level state and
 * draws text and dialog frames. Packed archives are read whole by readAll, and readEntry or
 * findEntry then slices one named entry out of them. loadLevel turns the stage entry into tileMap
 * and fills the three eventLists with zones. The shared game state lives in static fields that
 * every method reads and writes. The sorted skill and cell vectors are kept in order by the binary
 * searches, which share the rowStride key layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Full-screen canvas of the game, driven by its own thread.
 */
public class GameCanvas extends Canvas implements Runnable {
	Game game;

	//- UI状态：存储按键信息
	//-存储按键字符
	/**
	 * Emptied at the end of every handleInput call, whether or not a dialog is open.
	 */
	Vector keyQueue = new Vector();
	/**
	 * Tested alongside the current key in handleInput, so a remembered key keeps moving or
	 * attacking even on a call with no new key.
	 */
	int lastKey;

	Image splashImage, sceneImage, coverImage, backgroundImage, tileImage;
	/**
	 * Index 2 is the sheet holding the banner corners and the 12-pixel border segment used by
	 * drawFloorTitle.
	 */
	Image[] skinImages;

	static byte[] stageData;
	static byte[] buffer = new byte[10240];

	/**
	 * MIDP constants: system face, plain style, small size.
	 */
	/**
	 * Uses the system face with plain style at small size, per the MIDP Font constants.
	 */
	/**
	 * Its stringWidth sets how long an item message runs in showMessage.
	 */
	/**
	 * MIDP face 0, style 0 and size 8 are the system face, plain style and small size.
	 */
	// 字体
	static Font font = Font.getFont(0, 0, 8);

	static int stageNo = 1;

	/**
	 * Indexed [row][column], with cells 16 px wide and 12 px tall; drawMap zeroes spawn codes once
	 * they have been turned into actors.
	 */
	//- 地图数据
	//-当前场景
	/**
	 * Indexed as tileMap[row][col] everywhere in this class.
	 */
	/**
	 * Indexed as [row][column]. Values are tile codes; some are negative, so checks use Math.abs.
	 */
	/**
	 * Several checks treat a tile whose absolute value is below 16 as passable: the player's
	 * sliding test and the cells chosen for weapon 24 drops.
	 */
	// map[row][column]
	/**
	 * Indexed [row][column]; a row is 12 px tall and a column 16 px wide, so a pixel (x, y) sits
	 * in tileMap[y / 12][x / 16].
	 */
	static byte[][] tileMap;

	/**
	 * mapWidth and mapHeight clamp positions in moveMarker and cap the view target in scrollMap,
	 * for example at mapWidth - 176.
	 */
	static int mapWidth, mapHeight;
	/**
	 * mapTilesX and mapTilesY bound every neighbouring-tile lookup in turnAtObstacle and the drop
	 * targets of weapon 24.
	 */
	static int mapTilesX, mapTilesY;

	/**
	 * Saved as cameraX / 16 in one byte, so after a save and load only the multiple of 16
	 * survives; for example 40 is saved as 2 and restored as 32.
	 */
	// current view x
	// current view y
	static int cameraX = 0, cameraY = 0;
	static int lastCameraX = 0, lastCameraY = 0;

	/**
	 * Indexed 0, 1 and 2 by findZone for mechanism tiles 66, 67 and 70 respectively.
	 */
	/**
	 * Per-mechanism trigger lists: type 1 reads index 2, type 2 reads index 0 and type 3 reads
	 * index 1.
	 */
	static Vector[] eventLists = new Vector[3];

	static int loadingPhase;
	/**
	 * The HUD reads health (health/20 filled icons) and state 88 reads y to place its panel.
	 */
	/**
	 * Its x field is the horizontal pixel position and y the vertical one, as the light-radius
	 * window in drawMap shows.
	 */
	//-角色
	/**
	 * The player has type 0, which is how moveMarker and advanceFrame single it out from other
	 * objects.
	 */
	static Skill player = new Skill(12, 16, 0, 0, 0, true);
	/**
	 * Looked up by cell through findSkillIndex on column and row; drawMap expects all
	 * actors of one cell to sit next to each other.
	 */
	/**
	 * Scanned by hasActiveEnemy and passed to sortSkills each play frame. handleItemKey adds
	 * new entities to it.
	 */
	//-角色/敌人
	/**
	 * Holds every live object, shots and drops included; objects leave it through removeElement
	 * when they are blocked or finish dying.
	 */
	/**
	 * Kept ordered by row; moveEntity stops its scan as soon as it passes two rows away from the
	 * moving actor.
	 */
	static Vector actors = new Vector();
	static Vector queued = new Vector();
	/**
	 * Ten flags packed into an int bitmask by saveGame, with hintShown[i] at bit i; updateActors
	 * tests hintShown[5] and hintShown[7] to wake the type 6 and 7 actors.
	 */
	/**
	 * resolveCollision reads entry 7 on stages 2, 3 and 5 and entry 5 on stage 4 to decide whether
	 * types 6 and 7 can be hit.
	 */
	static boolean[] hintShown = new boolean[10];

	public GameCanvas(Game game) {
		try {
			setFullScreenMode(true);
			System.out.println("gameCanavs construct called!");
			this.game = game;

			// The state is set and the stage data loaded before the controller, images and event
			// lists are built. The worker thread is started last, so it only starts once the event
			// lists exist. Any exception is printed and swallowed, which can leave the canvas
			// partly built.
			state = -3;
			loadStageData("/m");
			controller = new SoundManager();
			loadStateImages();
			initEventLists();
			new Thread(this).start();

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static boolean fixedDirection = false;

	/**
	 * Gives each of the three event slots a fresh empty vector; loadLevel later clears and refills
	 * these same vectors instead of replacing them.
	 */
	void initEventLists() {
		for (int i = 0; i < eventLists.length; i++) {
			eventLists[i] = new Vector();
		}
	}

	Image[] frameImages;
	Image[][] spriteSheets;
	Image background;
	Image[] hudImages;
	Image backImage2, lightBig, lightSmall, iconImage, stunImage, effectImage2, avatarImage, iconImage2, dImage,
			backImage, effectImage3, bannerImage;

	int frameTick = 0;
	boolean redrawPending = false;

	/**
	 * Per-group tables of sprite rectangles indexed by frame or type; rectForSkill reads rows 5, 9
	 * and 3 of it.
	 */
	public static Rect[][] spriteRects = {
			{ new Rect(0, 0, 16, 12), new Rect(0, 0, 32, 12), new Rect(0, 0, 32, 12), new Rect(0, 0, 32, 24),
					new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 1, 32, 12),
					new Rect(0, 0, 32, 24), new Rect(0, 0, 32, 12) },
			{ new Rect(0, 16, 16, 12), new Rect(0, 16, 16, 12), new Rect(0, 16, 16, 12), new Rect(0, 21, 16, 12),
					new Rect(0, 20, 32, 12), new Rect(0, 20, 32, 12), new Rect(0, 29, 16, 12), new Rect(0, 21, 16, 12),
					new Rect(0, 0, 32, 12), new Rect(0, 24, 32, 12), new Rect(0, 19, 16, 12), new Rect(0, 19, 16, 12),
					new Rect(0, 9, 32, 10), new Rect(0, 0, 64, 24), new Rect(0, 19, 16, 12) },
			{ new Rect(0, 32, 16, 12), new Rect(0, 32, 16, 12), new Rect(0, 32, 16, 12), new Rect(0, 36, 32, 12),
					new Rect(0, 36, 32, 12), new Rect(0, 36, 32, 12), new Rect(0, 48, 16, 12), new Rect(0, 0, 32, 24) },
			{ new Rect(0, 13, 16, 3), new Rect(0, 13, 16, 3), new Rect(0, 13, 16, 3), new Rect(0, 13, 16, 3),
					new Rect(0, 13, 16, 3), new Rect(0, 13, 16, 3), new Rect(0, 13, 16, 3), new Rect(0, 13, 16, 3),
					new Rect(0, 13, 16, 3) },
			{ new Rect(0, 16, 32, 12), new Rect(0, 21, 16, 12), new Rect(0, 6, 32, 12), new Rect(0, 26, 32, 12),
					new Rect(0, 0, 16, 12), new Rect(0, 5, 32, 12), new Rect(0, 12, 16, 12) },
			{ new Rect(0, 18, 16, 6), new Rect(0, 10, 16, 6), new Rect(0, 18, 16, 6), new Rect(0, 18, 16, 6),
					new Rect(1, 18, 19, 6), new Rect(4, 13, 15, 9), new Rect(4, 22, 20, 6), new Rect(0, 26, 32, 6) },
			{ new Rect(0, 21, 16, 3), new Rect(0, 13, 16, 3), new Rect(0, 21, 16, 3), new Rect(0, 21, 16, 3),
					new Rect(1, 21, 19, 3), new Rect(4, 13, 15, 9), new Rect(4, 25, 20, 3), new Rect(0, 26, 32, 6) },

			{ new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12),
					new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12),
					new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12), new Rect(0, 0, 16, 12) },
			{ new Rect(0, 6, 6, 13), new Rect(0, 0, 16, 16), new Rect(0, 0, 20, 24), new Rect(0, 0, 18, 20),
					new Rect(0, 15, 32, 12), new Rect(0, 0, 16, 24) },
			{ new Rect(-2, 13, 12, -3), new Rect(0, 12, 16, 1), new Rect(-6, 12, 16, -2), new Rect(18, -1, 12, 15),
					new Rect(0, 21, 24, 3), new Rect(-1, 17, 21, 3), new Rect(0, 9, 16, 3), new Rect(2, 25, 20, 3),
					new Rect(0, 15, 18, 3) } };

	static int[][] pairTable = { new int[] { 0, 0, 1, 2, 3, 4, 5, 0, 7 }, new int[] { 0, 1, 0, 1, 1, 2, 0, 0, 0 },
			new int[] { 0, 1, 0, 1, 3, 0, 2, 4, 5 }, new int[] { 0, 0, 0, 0, 1, 0, 0, 1, 0 },
			new int[] { 0, 1, 0, 1, 2, 1, 3, 1, 2 }, new int[] { 0, 0, 0, 1, 2, 2, 2, 1, 2 },
			new int[] { 1, 1, 0, 1, 2, 3, 2, 2, 3 }, new int[] { 0, 1, 0, 1, 0, 1, 2, 1, 2 } };

	public static void fillRect(Graphics g, Rect r, int color) {
		g.setColor(color);
		g.fillRect(r.x, r.y, r.width, r.height);
	}

	public static void loadStageData(String path) {
		// The stream is looked up through the class of a throwaway 1x1 image; a path that starts
		// with '/' is resolved from the resource root.
		stageData = readAll(Image.createImage(1, 1).getClass().getResourceAsStream(path));
	}

	public static byte[] readResource(String path) {
		return readAll(Image.createImage(1, 1).getClass().getResourceAsStream(path));
	}

	/**
	 * Reads a stream to its end, growing the buffer by 1024 bytes per read.
	 */
	public static byte[] readAll(InputStream in) {
		byte[] fullData = null;
		byte[] chunk = new byte[1024];
		int bytesRead = 0;
		int chunks = 0;
		try {
			int length;
			// Each read lands at offset bytesRead. After n reads the buffer holds 1024*(n+1) bytes
			// while bytesRead is at most 1024*n, so at least 1024 free bytes always follow the
			// write position.
			while ((length = in.read(chunk, bytesRead, 1024)) != -1) {
				fullData = new byte[chunk.length];
				bytesRead += length;
				System.arraycopy(chunk, 0, fullData, 0, fullData.length);
				chunks++;
				chunk = new byte[1024 * (chunks + 1)];
				System.arraycopy(fullData, 0, chunk, 0, fullData.length);
			}
			if (in != null)
				in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The grown buffer is trimmed to exactly the bytes read; for a 2500-byte stream the buffer
		// ends larger, and only 2500 bytes are returned.
		byte[] oData = new byte[bytesRead];
		System.arraycopy(fullData, 0, oData, 0, bytesRead);
		return oData;
	}

	public static int[] skillIds = { 67, 72, 68 };

	/**
	 * Loads the tile map and the event zones of the named entry of the stage data.
	 */
	public static void loadLevel(String entryName, String archivePath) {
		// entryName names the entry inside stageData. The entry starts with rows and cols bytes,
		// then a length byte and that many bytes, which are skipped.
		byte[] stage = findEntry(entryName, stageData);
		int pos = 2;
		int rows = stage[0] & 0xFF;
		int cols = stage[1] & 0xFF;
		// The position lands after the skipped block, at 3 + stage[2]; for stage[2] = 4 the tiles
		// begin at byte 7.
		pos += (stage[2] & 0xFF) + 1;
		tileMap = new byte[rows][cols];
		for (int r = 0; r < rows; r++) {
			System.arraycopy(stage, pos, tileMap[r], 0, cols);
			pos += cols;
		}
		// Tiles are 16 by 12 pixels, so a 20-column, 15-row map is 320 by 180 pixels.
		mapWidth = cols * 16;
		mapHeight = rows * 12;
		mapTilesX = cols;
		mapTilesY = rows;
		for (int i = 0; i < eventLists.length; i++)
			eventLists[i].removeAllElements();
		// One block follows the tiles for each of the three slots. Each block holds a zone count,
		// then per zone its col, row and cell count, then that many (col, row) byte pairs. The
		// counts are signed bytes, so a count above 127 reads as negative and its loop does not
		// run.
		for (int k = 0; k < skillIds.length; k++) {
			Vector v = eventLists[k];
			byte count = stage[pos++];
			for (int i = 0; i < count; i++) {
				byte col = stage[pos++];
				byte row = stage[pos++];
				Zone zone = new Zone(col, row);
				byte cellCount = stage[pos++];
				for (int r = 0; r < cellCount; r++) {
					zone.addCell(new Cell(stage[pos++], stage[pos++]));
				}
				v.addElement(zone);
			}
		}
	}

	public static void drawOutlinedText(Graphics g, String s, int x, int y, int borderColor, int fillColor) {
		g.setColor(borderColor);
		// The text is drawn in the border colour at one pixel left, right, above and below the
		// point (x, y+1), then in the fill colour at that point. The visible text therefore sits
		// one pixel below y. The anchor 20 is TOP|LEFT.
		g.drawString(s, x + 1, y + 1, 20);
		g.drawString(s, x - 1, y + 1, 20);
		g.drawString(s, x, y, 20);
		g.drawString(s, x, y + 2, 20);
		g.setColor(fillColor);
		g.drawString(s, x, y + 1, 20);
	}

	/**
	 * When true, paint blanks the screen after the state's own drawing, so nothing of the state
	 * remains visible.
	 */
	/**
	 * When true, run() skips simulation and repainting and only polls input. hideNotify sets it
	 * during play, and key code 8 clears it.
	 */
	static boolean showTutorial, keyHeld = false;

	/**
	 * Removes and returns the head of the vector, or null when it is empty. removeElement drops
	 * the first equal element, which is the head itself.
	 */
	static Integer pollFirst(Vector v) {
		if (!v.isEmpty()) {
			Integer first = (Integer) v.firstElement();
			v.removeElement(first);
			return first;
		}
		return null;
	}

	static int msgAnimDelay = 0;

	static boolean intersects(Rect a, Rect b) {
		// Edges are inclusive, so rectangles that only touch count as overlapping: (0,0,16,12) and
		// (16,0,16,12) intersect.
		return a.x <= b.x + b.width && a.y <= b.y + b.height && b.x <= a.x + a.width && b.y <= a.y + a.height;
	}

	static Image loadImage(String name, String path) {
		// The image bytes are the named entry of the packed archive at path, decoded with
		// Image.createImage.
		byte[] imageBytes = readEntry(name, path);
		if (imageBytes == null) {
			System.out.println(path + "," + name + " doesn't exsit!");
		}
		return Image.createImage(imageBytes, 0, imageBytes.length);
	}

	static int pictureCount = 8;

	/**
	 * Archive layout: entry count, header size, then per entry its name and offset.
	 */
	static byte[] readEntry(String targetName, String archivePath) {
		byte[] result = null;

		byte[] data = readResource(archivePath);
		int offset = 0;
		// The header is an entry count byte and a big-endian 2-byte header size. From offset 3
		// comes the directory, where each record is a name length byte, the name bytes and a
		// 2-byte data offset. Entry data begins after headerSize bytes.
		int count = data[0];
		offset += 3;
		int headerSize = (data[1] & 0xff) * 256 + (data[2] & 0xff);

		boolean found = false;
		for (int i = 0; i < count; i++) {
			byte nameLen = data[offset++];
			byte[] nameBytes = new byte[nameLen];
			System.arraycopy(data, offset, nameBytes, 0, nameLen);
			String entryName = new String(nameBytes);
			if (entryName.equals(targetName)) {
				offset += nameLen;
				found = true;
				break;
			}
			// On a miss the offset skips the name and its 2-byte offset to reach the next record.
			offset += nameLen + 2;
		}

		if (found) {
			// size is the distance to the next entry's offset
			int start = (data[offset] & 0xff) * 256 + (data[offset + 1] & 0xff);
			// offset+2 holds the next record's name length, so its 2-byte offset sits at
			// offset+3+thatLength. For starts 0x0010 and 0x0030 the size is 32, copied from
			// headerSize+16. A looked-up entry therefore needs a following record.
			int size = (data[offset + data[offset + 2] + 3] & 0xff) * 256
					+ (data[offset + data[offset + 2] + 4] & 0xff) - start;
			result = new byte[size];
			System.arraycopy(data, start + headerSize, result, 0, size);
		}

		data = null;
		System.gc();

		return result;
	}

	static byte[] findEntry(String subName, byte[] data) {
		byte[] subData = null;
		int offset = 0;
		// Uses the same directory layout as readEntry, but reads from an array already in memory
		// instead of loading a resource.
		int count = data[0];
		offset += 3;
		int headerSize = (data[1] & 0xff) * 256 + (data[2] & 0xff);
		int subOffset = 0, size = 0;

		boolean found = false;
		for (int i = 0; i < count; i++) {
			byte nameLen = data[offset++];
			byte[] nameBytes = new byte[nameLen];
			System.arraycopy(data, offset, nameBytes, 0, nameLen);
			String name = new String(nameBytes);
			if (name.equals(subName)) {
				offset += nameLen;
				found = true;
				break;
			}
			offset += nameLen + 2;
		}

		if (found) {
			subOffset = (data[offset] & 0xff) * 256 + (data[offset + 1] & 0xff);
			size = (data[offset + data[offset + 2] + 3] & 0xff) * 256
					+ (data[offset + data[offset + 2] + 4] & 0xff) - subOffset;
			subData = new byte[size];
			System.arraycopy(data, subOffset + headerSize, subData, 0, size);
		}
		// This only drops the local reference; the caller's array, such as stageData, stays alive.
		data = null;
		System.gc();
		return subData;
	}

	private static Random random;

	/**
	 * Returns a random value in [0, n).
	 */
	static int randomInt(int n) {
		if (random == null) {
			// The generator is created once, on the first call, and seeded from the clock.
			random = new Random(System.currentTimeMillis());
		}
		// nextInt() % n lies in (-n, n), and negating keeps the result in [0, n). For example, -7
		// % 5 = -2 gives 2. An n of zero throws ArithmeticException.
		int value = random.nextInt() % n;
		return value >= 0 ? value : -value;
	}

	/**
	 * The sound switch. handleOptionKey stores cursorRow (0 or 1) here, and every sound call
	 * checks for 0.
	 */
	// 为 0 时拾取物品和玩家受伤会通知控制器.
	static int soundSetting;
	/**
	 * Screen code read by paint. The handled values are -3, -2, -1, 0, 1, 2, 3, 4, 5, 8, 9, 11,
	 * 44, 88 and 100; any other value draws nothing but the overlay.
	 */
	/**
	 * Besides 0 and 1, the values 2–9, 11, 44, 88 and 100 select menus, text pages and dialogs,
	 * and negative values request a reload.
	 */
	//-状态：1=游戏中，0=主菜单
	/**
	 * loseLife sets this to 44 and resets stateTimer to 0 once lives drop below zero.
	 */
	/**
	 * Global game state: pickUpItem sets 88, nextStage sets 1 when a stage loads and 100 once the
	 * last stage is passed.
	 */
	static int state;
	static int loadPhase;
	static int returnPoint;
	static int hpBar;
	static int mapColor;
	static int lastMapColor = 0;
	static int gold = 0;
	static int totalHp;
	static int curHp;
	static int runeIndex = -1;
	static int targetVerticalSpeed = 4;
	static boolean messageDrawn = false;
	static boolean alwaysTurn = false;
	/**
	 * Only -1 and 1 have an effect: they animate the left or the right arrow of the main menu
	 * during its nudge phase.
	 */
	/**
	 * Set to 0 when a menu entry is confirmed.
	 */
	//-切换方向：1=下一项，-1=上一项
	static int menuDirection;
	static int lastScreenState = -1;
	/**
	 * Raised by one per simulated play frame, capped at 32.
	 */
	/**
	 * updateActors applies the type-24 hit to the player only on a frame where this equals exactly
	 * 32.
	 */
	/**
	 * Contact damage is gated on this value: most hits need exactly 32 and reset it to 0, while
	 * the type-23 self-check needs exactly 24.
	 */
	static int actionCooldown = 24;
	static int lastSave;
	static boolean active = true;
	/**
	 * 0 puts the blinking highlight on the upper avatar; any other value puts it on the lower one.
	 */
	//选项菜单光标
	static int cursorRow = 0;
	/**
	 * In state 0 this shows the loading screen in place of the main menu.
	 */
	//-场景切换中
	static boolean inTransition = false;
	/**
	 * Pixel length of the loading-bar fill, which starts at x 49. The bar's inner area ends at x
	 * 127, so values up to 78 stay inside the bar.
	 */
	static int progressWidth = 0;
	static int shakeTimer = 0;

	/**
	 * Only the height (3) is read here, by animatePlayer, to choose the tile row under the player.
	 */
	static Rect footRect = new Rect(0, 21, 16, 3);
	static Rect targetRect;

	/**
	 * Text position, set to a fixed pair for each movement direction in handleInput.
	 */
	static int panelX = 85;
	static int baseline = 162;
	static int frameCounter = 0;
	static int countdown = 0;

	//-音效
	SoundManager controller;

	static boolean atLastPage = false;

	/**
	 * The loop in run() continues while this stays true; nothing shown here clears it.
	 */
	boolean running = true;
	/**
	 * The avatar highlight switches sprite frames every 4 ticks via animTick/4%2.
	 */
	/**
	 * Animation counter read by blinking tiles, the hovering tile 71 and the inventory cursor.
	 */
	int animTick;
	boolean soundPlaying = false;

	/**
	 * Must be 1 to 5 while the banner shows, because the title is picked with chapter - 1.
	 */
	//- 状态：游戏数据
	//-关卡号
	/**
	 * Written first in a save, because loadGame needs it to set up the stage before reading the
	 * rest.
	 */
	// 关卡数.
	static int chapter = 0;
	/**
	 * The HUD compares it only with 78 and 0: each value picks an icon (sheet x 45 or 0) and shows
	 * batteryTime, and any other value hides that section.
	 */
	/**
	 * Radius in pixels around the player; 0 turns off light-radius culling in drawMap.
	 */
	static int lightRadius = 54;
	static Vector effects3 = new Vector();
	static Vector effects2 = new Vector();
	static Vector animations = new Vector();
	static Vector pendingList = new Vector();
	/**
	 * Entry j is the count of item j, whose icon is cell j of iconImage (4 icons of 15 px per
	 * row); zero entries are hidden.
	 */
	//- 角色：物品数量
	/** Item counters on HUD. */
	// 各类物品数量, 物品类型从 33 起.
	// 道具
	// 道具总数
	static int[] itemCounts = new int[8];
	static Zone activeTrigger;
	static boolean inSpecial = false;
	static boolean gamePaused = false;

	// target view y
	static int targetCameraY;

	static void drawClipped(Graphics g, Image image, int x, int y, Rect source) {
		// The clip limits drawing to a source-sized box at (x, y). The image is shifted by the
		// source origin, so only that region shows. The clip is then reset to the 176 by 208
		// screen that the drawing code assumes.
		g.setClip(x, y, source.width, source.height);
		g.drawImage(image, x - source.x, y - source.y, 20);
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * The multiplier in the search keys of findSkillIndex and findCellIndex.
	 */
	static int rowStride = 36;

	static void insertSkill(Vector v, Skill s) {
		// The insertion point comes from a binary search, so the vector must already be ordered by
		// that search's key for it to stay ordered.
		v.insertElementAt(s, findSkillIndex(v, s, true));
	}

	static void insertCell(Vector v, Cell cell) {
		v.insertElementAt(cell, findCellIndex(v, cell, true));
	}

	/**
	 * Selection sort by (row, column), then by (y, x).
	 */
	static void sortSkills(Vector vec) {
		int size = vec.size();
		int minOff;
		int minVal, val;
		Skill entry = null, other = null;
		for (int i = 0; i < size - 1; i++) {
			entry = (Skill) vec.elementAt(i);
			// The primary key is (row << 10) + column, so row 1, column 3 gives 1027. Ties are
			// broken by (y << 10) + x. Keys stay distinct while column and x are below 1024.
			minVal = (entry.row << 10) + entry.column;
			int entryK2 = (entry.y << 10) + entry.x;
			minOff = i;
			for (int j = i + 1; j < size; j++) {
				other = (Skill) vec.elementAt(j);
				val = (other.row << 10) + other.column;
				if (minVal > val) {
					minOff = j;
					minVal = val;
					// When a new minimum is found, the tie key must follow it; otherwise later
					// ties would be compared against the old entry's position.
					entryK2 = (other.y << 10) + other.x;
				} else if (minVal == val) {
					val = (other.y << 10) + other.x;
					if (entryK2 > val) {
						minOff = j;
						entryK2 = val;
					}
				}
			}
			if (minOff != i) {
				vec.setElementAt(vec.elementAt(minOff), i);
				vec.setElementAt(entry, minOff);
			}
		}
	}

	public static int findSkillIndex(Vector vec, Skill skill, boolean findPos) {
		int size = vec.size();
		if (size == 0) {
			return findPos ? 0 : -1;
		}
		int min = 0, max = size - 1, avg = 0;
		int column = skill.column, row = skill.row;
		// The key is row*36 + column. This matches the sortSkills order only while column stays in
		// 0..35. x and y are ignored, so any entry with the same row and column may be
		// returned.
		int key = row * rowStride + column;
		do {
			avg = (min + max) / 2;
			Skill entry = (Skill) vec.elementAt(avg);
			int current = entry.column + rowStride * entry.row;
			if (key < current) {
				max = avg - 1;
			} else if (key > current) {
				min = avg + 1;
			} else {
				return avg;
			}
		} while (min <= max);
		// When nothing matches, min is the insertion point. For keys [37, 40, 74], searching 38
		// ends with min = 1. Without findPos the result is -1.
		if (findPos) {
			avg = min;
		} else {
			return -1;
		}
		return avg;
	}

	public static int findCellIndex(Vector vec, Cell cell, boolean findPos) {
		int size = vec.size();
		if (size == 0) {
			return findPos ? 0 : -1;
		}
		int min = 0, max = size - 1, avg = 0;
		int col = cell.col, row = cell.row;
		// The key is row-major with 36 cells per row, so (col 5, row 2) gives 77; this ordering
		// holds while col is below 36.
		int key = row * rowStride + col;
		do {
			avg = (min + max) / 2;
			Cell entry = (Cell) vec.elementAt(avg);
			int current = entry.col + rowStride * entry.row;
			if (key < current) {
				max = avg - 1;
			} else if (key > current) {
				min = avg + 1;
			} else {
				return avg;
			}
		} while (min <= max);
		if (findPos) {
			avg = min;
		} else {
			return -1;
		}
		return avg;
	}

	/**
	 * Linear scan that returns the first zone at the cell's col and row, or null.
	 */
	public static Zone findZone(Vector vec, Cell cell) {
		for (int i = 0; i < vec.size(); i++) {
			Zone entry = (Zone) vec.elementAt(i);
			if (entry.col == cell.col && entry.row == cell.row) {
				return entry;
			}
		}
		return null;
	}

	static int trueActionIndex = -1;

	public static Rect rectForSkill(Skill s) {
		int type = s.type;
		int h = 3;
		Rect r = new Rect(0, 0x19, 0x20, h);
		int base = (type >> 4) << 4;
		// Only the width of the chosen template is kept. Types from 0x30 up keep the default width
		// 32. Type 0x05 uses spriteRects[5][5] with width 15, giving (s.x, s.y, 15, 3).
		if (type < 0x10) {
			r = spriteRects[5][type];
		} else if (type < 0x20) {
			base = 0x11;
			r = spriteRects[9][type - base];
		} else if (type < 0x30) {
			base = 0x21;
			r = spriteRects[3][type - base];
		}
		// x comes from s.x and y from s.y, and the height is always 3.
		r = new Rect(s.x, s.y, r.width, h);
		return r;
	}

	static int monsterCount;
	static int bossPhase;
	static boolean isBoss = false;

	/**
	 * Displayed as batteryTime/10 in two digits, e.g. 345 becomes 34 and draws 3 then 4.
	 */
	static int batteryTime = 0;

	//圣水剩余时间
	static int holyWaterTimer = 0;
	static int spawnSkillId = 0;

	/**
	 * Strings drawn a page of six at a time from messageOffset by drawMessageBox and
	 * drawMessageList.
	 */
	static Vector messageLines = new Vector();
	static int messageOffset = 0;

	/**
	 * Splits the text into lines at '\n' and where a line gets wider than w - 10.
	 */
	public static void wrapText(String s, int w, int h) {
		// Fills the shared messageLines that drawDialogBox shows, replacing earlier content.
		messageLines.removeAllElements();
		int strWidth = 0;
		String line = "";
		int i;
		for (i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\n') {
				messageLines.addElement(line);
				line = "";
				continue;
			}
			line += s.charAt(i);
			strWidth = font.stringWidth(line);
			// The character that crosses the limit stays on the emitted line. With w = 100, a line
			// is cut once it is wider than 90 pixels.
			if (strWidth > w - 10) {
				messageLines.addElement(line);
				line = "";
				if (i + 1 >= s.length())
					continue;
				// A newline right after a forced break is consumed, so it does not add an empty
				// line.
				if (s.charAt(i + 1) == '\n') {
					i++;
				}
			}
		}
		// The remainder is always added, so an empty string yields one empty line and a trailing
		// '\n' yields an empty last line.
		messageLines.addElement(line);
	}

	/**
	 * loadGame sets these equal to the restored scroll so no scroll change is seen right after
	 * loading.
	 */
	/**
	 * scrollMap picks a new targetCameraX/targetCameraY only when cameraX and cameraY already equal them and mechanismTimer is -1.
	 */
	// target view x
	static int targetCameraX;
	static int dialogFrame;

	public void drawDialogBox(Graphics g, int x, int y) {

		// The box reserves room for two lines of text, and its top edge sits that height plus 10
		// pixels above y.
		int textHeight = font.getHeight() * 2;
		int top = y - textHeight - 10;
		g.setClip(0, 0, 176, 208);
		g.setColor(9592579);

		// firstLine only sets the width of the small box; the fallback text is used when there are no
		// lines.
		String firstLine = "";
		if (messageLines.size() > 0) {
			firstLine = (String) messageLines.elementAt(0);
		} else {
			firstLine = "得到骷髅腿骨一个。";
		}
		// State 8 draws a full-width panel from top down to the screen bottom. Other states draw a
		// box as wide as the first line. Both use corner and edge pieces from skinImages[2], with
		// edges tiled every 12 pixels.
		if (state == 8) {

			g.fillRect(x + 1, top + 1, 176 - 2, 208 - top - 2);
			drawClipped(g, skinImages[2], x, top, new Rect(12, 0, 14, 14));
			drawClipped(g, skinImages[2], x + 176 - 14, top, new Rect(26, 0, 14, 14));
			drawClipped(g, skinImages[2], x + 176 - 14, 190, new Rect(26, 14, 14, 14));
			drawClipped(g, skinImages[2], x, 190, new Rect(12, 14, 14, 14));

			int len = 13;
			for (int m = 0; m < len; m++) {
				if (m != len - 1) {
					drawClipped(g, skinImages[2], x + m * 12 + 14, top - 5, new Rect(0, 14, 12, 14));
					drawClipped(g, skinImages[2], x + m * 12 + 14, 190 + 4, new Rect(0, 14, 12, 14));
				} else {
					drawClipped(g, skinImages[2], x + m * 12 + 6, top - 5, new Rect(0, 14, 12, 14));
					drawClipped(g, skinImages[2], x + m * 12 + 6, 190 + 4, new Rect(0, 14, 12, 14));
				}
			}
			int len2 = (208 - top) / 24;
			for (int m = 0; m < len2; m++) {
				drawClipped(g, skinImages[2], x - 4, top + m * 12 + 12, new Rect(0, 0, 12, 14));
				drawClipped(g, skinImages[2], x + 176 - 9, top + m * 12 + 12, new Rect(0, 0, 12, 14));
			}

		} else {
			int w = font.stringWidth(firstLine);
			g.fillRect(x + 3, top + 3, w + 8, textHeight / 2 + 10);

			drawClipped(g, skinImages[2], x, top, new Rect(12, 0, 14, 14));
			drawClipped(g, skinImages[2], x + w, top, new Rect(26, 0, 14, 14));
			drawClipped(g, skinImages[2], x + w, top + textHeight / 2, new Rect(26, 14, 14, 14));
			drawClipped(g, skinImages[2], x, top + textHeight / 2, new Rect(12, 14, 14, 14));

			int len = w / 12;
			for (int m = 0; m < len; m++) {
				if (m != len - 1) {
					drawClipped(g, skinImages[2], x + m * 12 + 14, top - 5, new Rect(0, 14, 12, 14));
					drawClipped(g, skinImages[2], x + m * 12 + 14, top + textHeight / 2 + 4, new Rect(0, 14, 12, 14));
				} else {
					drawClipped(g, skinImages[2], x + w - 12, top - 5, new Rect(0, 14, 12, 14));
					drawClipped(g, skinImages[2], x + w - 12, top + textHeight / 2 + 4, new Rect(0, 14, 12, 14));
				}
			}
			int len2 = textHeight / 24;
			for (int m = 0; m < len2; m++) {
				drawClipped(g, skinImages[2], x - 4, top + m * 12 + 12, new Rect(0, 0, 12, 14));
				drawClipped(g, skinImages[2], x + w + 5, top + m * 12 + 12, new Rect(0, 0, 12, 14));
			}
		}

		int fh = font.getHeight();
		int begLine = messageOffset;
		int count = messageLines.size();
		// At most two lines are shown, starting at messageOffset. Since textHeight/fh is 2, the first line
		// sits 2 line heights above y and the second one line height above y, each shifted up 5
		// pixels.
		int numLines = Math.min(begLine + 2, count);

		g.setColor(268435455);
		for (int p = begLine; p < numLines; p++) {

			String str = (String) messageLines.elementAt(p);
			if (p < count)
				drawOutlinedText(g, str, x + 0 + (state == 8 ? 17 : 0) + 7,
						y + (p - begLine - textHeight / fh) * fh - 5 + (state == 8 ? 0 : 2), 0, 0xFFC338);
		}
		// more lines follow: show the scroll indicator
		if (begLine < count - 2) {
			// The indicator bobs one pixel as animTick alternates, and it appears only while lines
			// remain past the two shown.
			g.drawImage(dImage, 160, 196 + animTick % 2, Graphics.TOP | Graphics.LEFT);

		}
	}

	/*
	 * Draws every game screen onto a 176-by-208 canvas and picks which one from a shared static state
	 * code. paint switches on state and calls one draw method per screen; when keyHeld is set it then
	 * covers that screen with a two-line overlay. Static fields hold the state, the animation timers,
	 * the menu cursor, the message list and the player values that the HUD and panels read. Instance
	 * fields hold the images, and loadStateImages assigns the ones each state's draw method reads. So
	 * it has to run after state changes and before that state is painted. Horizontal centring
	 * throughout uses x 88, half of the 176-pixel width.
	 */
    /**
     * Ticks counted within the current state; loadStateImages resets it to 0. The splash bar
     * width, intro frame, menu slide index and message-box growth are all derived from it.
     */
    /**
     * Drives the banner width: the offset (stateTimer < 10 ? stateTimer : 20 - stateTimer) * 6
     * peaks at 10 and closes again toward 20, where the banner is no longer drawn.
     */
    /**
     * Handlers reset this to 0 on each screen change, and run() compares it with fixed frame
     * counts (19, 20, 22, 24, 29) to time each screen.
     */
    //-状态计时
    /**
     * Frame counter for the current value of state; nextStage resets it to 0.
     */
    /**
     * handleReviveInput resets stateTimer to 0 and state to 44 when it clears Game.purchaseOpen from
     * the offer step (rightSoftPressed branch) or from the failure step.
     */
    static int stateTimer;
    /**
     * Set by loadStateImages for each state: 36 for -3, 5 for -2, 12 for -1, 48 for 0, 32 for 1
     * and 8 for any other state.
     */
    //-状态计时限制
    static int stateLimit;
    /**
     * Row index into the backImage2 strip, 13 pixels per row, so mode 2 shows the label at y 26 of
     * that image.
     */
    //- UI状态：主菜单
    //-主菜单选项
    static int mode;
    /**
     * Single digit 0 to 9 drawn on the HUD; it selects a 7-pixel-wide glyph at x lives*7.
     */
    /**
     * Saved with writeByte, so only its low 8 bits are kept and it is read back as a signed byte.
     */
    /**
     * loseLife ends the game only when this goes below zero, so a value of 0 still allows one more
     * death.
     */
    // 金币
    // 金币总数目
    static int lives = 0;
    /**
     * Shown as two HUD digits with the tens digit left out when zero, e.g. 20 gives glyphs 2 and 0
     * and 7 gives only 7; this assumes 0 to 99.
     */
    /**
     * Feeds the drop chance in updateActors: fewer arrows raise the chance that a dying actor
     * leaves something.
     */
    /**
     * Spent one per shot in performAction; pickups add to it and clamp it to 50.
     */
    static int arrowCount = 20;
    static int blinkTimer = 0;
    /**
     * Highlighted slot, 0 to 2, in the save and progress lists; other values highlight none.
     */
    /** Slot used for saving and loading game data. */
    static int menuSelect;
    static boolean paused = false;
    Image[][] tileImages;

    /**
     * Any exception thrown while drawing is caught and printed, so a failing screen leaves a
     * partly drawn frame rather than escaping the repaint.
     */
    public void paint(Graphics graphics) {
        graphics.setFont(font);
        try {
            graphics.setFont(font);
            if (state == -3) {
                this.drawSplash(graphics);
            } else if (state == -2) {
                this.drawLogoScreen(graphics);
            } else if (state == -1) {
                this.drawIntro(graphics);
            } else if (state == MAIN_MENU) {
                if (inTransition) {
                    this.drawLoading(graphics);
                } else {
                    this.drawMainMenu(graphics, true);
                }
            } else if (state == GAME) {
                // Play draws through paintFrame, or through renderView while the shop or the
                // revive offer shows.
                if (!Game.purchaseOpen) {
                    this.paintFrame(graphics);
                } else {
                    this.renderView(graphics);
                }
            } else if (state == 8) {
                this.paintFrame(graphics);
                this.drawDialogBox(graphics, 0, 204);
            } else if (state == 88) {
                this.paintFrame(graphics);
                // The panel position grows with the message count. For 3 messages at height 12,
                // y 100 and cameraY 40, it is 100-40+36+12 = 108, clamped to 0 to 176.
                int textHeight = messageLines.size() * font.getHeight();
                this.drawDialogBox(graphics, 22, Math.min(176, Math.max(0, player.y - cameraY + textHeight + 12)));
            } else if (state == INVENTORY) {
                this.paintFrame(graphics);
                this.drawInventory(graphics, 25, 24);
            } else if (state == SAVE_MENU) {
                this.paintFrame(graphics);
                this.drawSaveScreen(graphics, 25, 24);
            } else if (state == 2) {
                this.drawProgressStages(graphics, 25, 24);
            } else if (state == 3) {
                this.drawAvatarScreen(graphics);
            } else if (state == 4 || state == 5) {
                this.drawMessageList(graphics);
            } else if (state == MISSION_FAILED) {
                this.paintFrame(graphics);
                this.drawFloorTitle(graphics, "\u4efb\u52a1\u5931\u8d25");
            } else if (state == INIT_STORY) {
                this.paintFrame(graphics);
                this.drawMessageBox(graphics);
            }
            // pause overlay drawn over the whole screen
            if (this.keyHeld) {
                font.stringWidth("\u62a5");
                font.getHeight();
                // The clip is reset first, because earlier drawing such as drawMessageBox leaves a
                // narrow clip that would cut the overlay.
                graphics.setClip(0, 0, 176, 208);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                int fontHeight = graphics.getFont().getHeight();
                String pausedText = "\u6682\u505c";
                // Both lines are centred on the width. The first ends one pixel above y 104 and
                // the second starts at 105, so the pair sits around the middle of the screen.
                GameCanvas.drawOutlinedText(graphics, pausedText, (176 - graphics.getFont().stringWidth(pausedText)) / 2, 104 - fontHeight - 1, 0, 0xFFFFFFF);
                String resumeText = "\u8bf7\u6309\u786e\u5b9a\u952e\u7ee7\u7eed";
                GameCanvas.drawOutlinedText(graphics, resumeText, (176 - graphics.getFont().stringWidth(resumeText)) / 2, 105, 0, 0xFFFFFFF);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Draws a box framed with skin tiles that grows from the centre as stateTimer rises, with up
     * to six messages clipped inside it.
     */
    public void drawMessageBox(Graphics graphics) {
        // Size step: stateTimer+7 for timers 0 to 12 (7 to 19), then fixed at 20.
        int boxSize = stateTimer < 13 ? stateTimer + 7 : 20;
        int topOffset = 20;
        // Vertical span is 188 (208 minus the 20-pixel topOffset); every y below adds topOffset back.
        int spanY = 208 - topOffset;
        // Left edge of the box. At boxSize 20 it is 88-60 = 28, so the mirrored right corner lands at
        // 176-28-14 = 134.
        int left = 88 - boxSize * 3;
        // Top offset. At boxSize 20 it is 94-70 = 24, and at boxSize 7 it is 94-24 = 70.
        int top = spanY / 2 - boxSize * 7 / 2;
        GameCanvas.drawClipped(graphics, this.skinImages[2], left, top + topOffset, new Rect(12, 0, 14, 14));
        GameCanvas.drawClipped(graphics, this.skinImages[2], 176 - left - 14, top + topOffset, new Rect(26, 0, 14, 14));
        GameCanvas.drawClipped(graphics, this.skinImages[2], 176 - left - 14, spanY - top + topOffset - 2, new Rect(26, 14, 14, 14));
        GameCanvas.drawClipped(graphics, this.skinImages[2], left, spanY - top + topOffset - 2, new Rect(12, 14, 14, 14));
        // Count of 12-pixel edge tiles per half. At boxSize 20, (88-28-14)/12 = 3, so the loop draws 4
        // tiles on each side of the centre; 0 falls back to four fixed tiles at x 76 and 88.
        int edgeColumns = (88 - left - 14) / 12;
        // Vertical tile count. At boxSize 20, (94-24)/12 = 5; 0 falls back to one tile on each side.
        int edgeRows = (spanY / 2 - top) / 12;
        if (edgeColumns == 0) {
            GameCanvas.drawClipped(graphics, this.skinImages[2], 76, top - 5 + topOffset, new Rect(0, 14, 12, 14));
            GameCanvas.drawClipped(graphics, this.skinImages[2], 88, top - 5 + topOffset, new Rect(0, 14, 12, 14));
            GameCanvas.drawClipped(graphics, this.skinImages[2], 88, spanY - top + 2 + topOffset, new Rect(0, 14, 12, 14));
            GameCanvas.drawClipped(graphics, this.skinImages[2], 76, spanY - top + 2 + topOffset, new Rect(0, 14, 12, 14));
        } else {
            for (int i = 0; i <= edgeColumns; ++i) {
                GameCanvas.drawClipped(graphics, this.skinImages[2], left + i * 12 + 14, top - 5 + topOffset, new Rect(0, 14, 12, 14));
                GameCanvas.drawClipped(graphics, this.skinImages[2], 176 - (left + i * 12 + 14) - 12, top - 5 + topOffset, new Rect(0, 14, 12, 14));
                GameCanvas.drawClipped(graphics, this.skinImages[2], left + i * 12 + 14, spanY - top + 4 + topOffset - 2, new Rect(0, 14, 12, 14));
                GameCanvas.drawClipped(graphics, this.skinImages[2], 176 - (left + i * 12 + 14) - 12, spanY - top + 4 + topOffset - 2, new Rect(0, 14, 12, 14));
            }
        }
        if (edgeRows == 0) {
            GameCanvas.drawClipped(graphics, this.skinImages[2], left - 4, top + 14, new Rect(0, 0, 12, 14));
            GameCanvas.drawClipped(graphics, this.skinImages[2], 176 - left - 8, top + 14, new Rect(0, 0, 12, 14));
        } else {
            for (int i = 0; i <= edgeRows; ++i) {
                GameCanvas.drawClipped(graphics, this.skinImages[2], left - 4, top + i * 12 + 12 + topOffset, new Rect(0, 0, 12, 14));
                GameCanvas.drawClipped(graphics, this.skinImages[2], 176 - left - 9, top + i * 12 + 12 + topOffset, new Rect(0, 0, 12, 14));
                GameCanvas.drawClipped(graphics, this.skinImages[2], left - 4, spanY - (top + i * 12 + 14) + topOffset - 2, new Rect(0, 0, 12, 14));
                GameCanvas.drawClipped(graphics, this.skinImages[2], 176 - left - 9, spanY - (top + i * 12 + 14) + topOffset - 2, new Rect(0, 0, 12, 14));
            }
        }
        // The text is confined to the box interior, boxSize*5 by boxSize*6+6 (100 by 126 at
        // boxSize 20). The text x stays at 38, so the clip is what hides it while the box is small.
        graphics.setClip(left + 10, top + topOffset + 14, boxSize * 5, boxSize * 6 + 6);
        int height = font.getHeight();
        int startOffset = messageOffset;
        // The first line is clamped to 0 through size-6. With 10 messages and offset 8 it starts
        // at 4 and ends at 10; with fewer than 6 messages max() makes it 0.
        int firstLine = Math.max(0, Math.min(messageLines.size() - 6, startOffset));
        int endLine = Math.min(firstLine + 6, messageLines.size());
        for (int i = firstLine; i < endLine; ++i) {
            GameCanvas.drawOutlinedText(graphics, (String)messageLines.elementAt(i), 38, top + topOffset + (i - firstLine) * height + 14, 0, 0xFFC338);
        }
    }

    /**
     * Draws up to six messages inside the standard frame, starting at messageOffset without
     * clamping. The offset must therefore lie between 0 and the list size.
     */
    public void drawMessageList(Graphics graphics) {
        this.drawFrame(graphics);
        int lineHeight = font.getHeight();
        int endLine = Math.min(messageOffset + 6, messageLines.size());
        graphics.setColor(0xFFFFFFF);
        for (int i = messageOffset; i < endLine; ++i) {
            GameCanvas.drawOutlinedText(graphics, (String)messageLines.elementAt(i), 30, 50 + (i - messageOffset) * lineHeight, 0, -1);
        }
    }

    /**
     * Shows two avatar sprites, upper from sheet x 15 and lower from x 0. A 23-pixel highlight is
     * set 4 pixels up and left of the chosen sprite so it surrounds the 15-by-18 image.
     */
    public void drawAvatarScreen(Graphics graphics) {
        this.drawTiles(graphics);
        this.drawFrame(graphics);
        GameCanvas.drawClipped(graphics, this.avatarImage, 80, 76, new Rect(15, 0, 15, 18));
        GameCanvas.drawClipped(graphics, this.avatarImage, 80, 119, new Rect(0, 0, 15, 18));
        if (cursorRow == 0) {
            int highlightFrame = animTick / 4 % 2;
            GameCanvas.drawClipped(graphics, this.hudImages[6], 76, 73, new Rect(highlightFrame * 23, 0, 23, 23));
        } else {
            int highlightFrame = animTick / 4 % 2;
            GameCanvas.drawClipped(graphics, this.hudImages[6], 76, 116, new Rect(highlightFrame * 23, 0, 23, 23));
        }
    }

    /**
     * Lists three progress slots inside the frame, left-aligned at 88 minus 2.5 character widths
     * so five-character labels come out centred.
     */
    public void drawProgressStages(Graphics graphics, int x, int y) {
        this.drawFrame(graphics);
        int textWidth = font.stringWidth("\u4fdd");
        int textHeight = font.getHeight();
        int margin = 88 - textWidth * 5 / 2;
        int topMargin = 32;
        int highlightColor = 12477723;
        int bgColor = 16766097;
        int normalColor = 14060081;
        int normalBg = 0;
        // The selected slot is drawn with the first colour pair and the others with the second.
        // The rows sit 1.5, 3 and 4.5 font heights below y 32.
        if (menuSelect == 0) {
            GameCanvas.drawOutlinedText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e00", margin, topMargin + textHeight * 3 / 2, highlightColor, bgColor);
        } else {
            GameCanvas.drawOutlinedText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e00", margin, topMargin + textHeight * 3 / 2, normalColor, normalBg);
        }
        if (menuSelect == 1) {
            GameCanvas.drawOutlinedText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", margin, topMargin + textHeight * 3, highlightColor, bgColor);
        } else {
            GameCanvas.drawOutlinedText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", margin, topMargin + textHeight * 3, normalColor, normalBg);
        }
        if (menuSelect == 2) {
            GameCanvas.drawOutlinedText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e09", margin, topMargin + textHeight * 9 / 2, highlightColor, bgColor);
        } else {
            GameCanvas.drawOutlinedText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e09", margin, topMargin + textHeight * 9 / 2, normalColor, normalBg);
        }
    }

    /**
     * Builds the fixed bordered panel. Eighteen 8-pixel strips of backImage run from y 36 to 180.
     * The 14-pixel corners sit at x 15/149 and y 32/166, and ten 12-pixel edge tiles fill between
     * them. On top go the title plate and the mode label from backImage2 row mode*13.
     */
    public void drawFrame(Graphics graphics) {
        this.drawTiles(graphics);
        graphics.setColor(9592579);
        graphics.setColor(65280);
        for (int i = 0; i < 18; ++i) {
            graphics.drawImage(this.backImage, 18, 36 + i * 8, 20);
        }
        // Skin sheet regions as used here: corners at (12,0), (26,0), (12,14), (26,14); horizontal
        // edge at (0,14); vertical edge at (0,0).
        GameCanvas.drawClipped(graphics, this.skinImages[2], 15, 32, new Rect(12, 0, 14, 14));
        GameCanvas.drawClipped(graphics, this.skinImages[2], 149, 32, new Rect(26, 0, 14, 14));
        GameCanvas.drawClipped(graphics, this.skinImages[2], 15, 166, new Rect(12, 14, 14, 14));
        GameCanvas.drawClipped(graphics, this.skinImages[2], 149, 166, new Rect(26, 14, 14, 14));
        for (int i = 0; i < 10; ++i) {
            GameCanvas.drawClipped(graphics, this.skinImages[2], 29 + i * 12, 27, new Rect(0, 14, 12, 14));
            GameCanvas.drawClipped(graphics, this.skinImages[2], 29 + i * 12, 170, new Rect(0, 14, 12, 14));
        }
        for (int i = 0; i < 10; ++i) {
            GameCanvas.drawClipped(graphics, this.skinImages[2], 11, 44 + i * 12, new Rect(0, 0, 12, 14));
            GameCanvas.drawClipped(graphics, this.skinImages[2], 154, 44 + i * 12, new Rect(0, 0, 12, 14));
        }
        graphics.drawImage(this.skinImages[0], 57, 22, 20);
        GameCanvas.drawClipped(graphics, this.backImage2, 64, 27, new Rect(0, mode * 13, 49, 13));
        // The left soft-key icon is hidden while the message list (states 4 and 5) is shown; the
        // right one is always drawn.
        if (!(state == 4 || state == 5)) {
            GameCanvas.drawClipped(graphics, this.hudImages[5], 6, 185, new Rect(0, 0, 31, 18));
        }
        GameCanvas.drawClipped(graphics, this.hudImages[5], 140, 185, new Rect(31, 0, 31, 18));
    }

    /**
     * Draws a title and three save slots from y 40. Each slot has a dark backing rectangle 2
     * pixels larger on every side than a five-character label. The soft-key icons are placed from
     * x and the width of hudImages[4].
     */
    public void drawSaveScreen(Graphics graphics, int x, int y) {
        graphics.setColor(9592579);
        int textWidth = font.stringWidth("\u4fdd");
        int textHeight = font.getHeight();
        int margin = 88 - textWidth * 5 / 2;
        int topMargin = 40;
        int highlightColor = 12477723;
        int bgColor = 16766097;
        int normalColor = 14060081;
        int normalBg = 0;
        drawOutlinedText(graphics, "保存游戏", 88 - textWidth * 2, topMargin + 2, highlightColor, bgColor);
        graphics.setColor(5919232);
        graphics.fillRect(margin - 2, topMargin + textHeight * 3 / 2 - 2, textWidth * 5 + 4, textHeight + 4);
        graphics.fillRect(margin - 2, topMargin + textHeight * 3 - 2, textWidth * 5 + 4, textHeight + 4);
        graphics.fillRect(margin - 2, topMargin + textHeight * 9 / 2 - 2, textWidth * 5 + 4, textHeight + 4);
        if (menuSelect == 0) {
            drawOutlinedText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e00", margin, topMargin + textHeight * 3 / 2, highlightColor, bgColor);
        } else {
            drawOutlinedText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e00", margin, topMargin + textHeight * 3 / 2, normalColor, normalBg);
        }
        if (menuSelect == 1) {
            drawOutlinedText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", margin, topMargin + textHeight * 3, highlightColor, bgColor);
        } else {
            drawOutlinedText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e8c", margin, topMargin + textHeight * 3, normalColor, normalBg);
        }
        if (menuSelect == 2) {
            drawOutlinedText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e09", margin, topMargin + textHeight * 9 / 2, highlightColor, bgColor);
        } else {
            drawOutlinedText(graphics, "\u6e38\u620f\u8fdb\u5ea6\u4e09", margin, topMargin + textHeight * 9 / 2, normalColor, normalBg);
        }
        int hudWidth = this.hudImages[4].getWidth();
        drawClipped(graphics, this.hudImages[5], x, 172, new Rect(0, 0, 31, 18));
        // Puts the right icon's right edge at x plus the hudImages[4] width.
        drawClipped(graphics, this.hudImages[5], x + hudWidth - 31, 172, new Rect(31, 0, 31, 18));
    }

    /**
     * Draws the HUD row from origin (x+width, y+height). After the origin is computed, width and
     * height are reused as scratch digits, so their passed values are gone.
     */
    public void drawHud(Graphics graphics, int x, int y, int width, int height) {
        int drawX = width + x;
        int drawY = height + y;
        // Resets the clip to the full screen so a clip left by earlier drawing does not cut the
        // HUD.
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(this.hudImages[0], drawX, drawY, 20);
        GameCanvas.drawClipped(graphics, this.hudImages[3], drawX + 20, drawY - 2, new Rect(lives * 7, 0, 7, 9));
        drawX += 17;
        drawY += 6;
        // Five empty slots 10 pixels apart. Below them, health/20 filled icons are drawn over the
        // slots, e.g. health 65 fills 3; this assumes health stays under 120.
        for (int i = 0; i < 5; ++i) {
            GameCanvas.drawClipped(graphics, this.hudImages[1], drawX + i * 10, drawY, new Rect(0, 0, 10, 8));
        }
        width = 0;
        height = player.health / 20;
        for (int i = 0; i < height; ++i) {
            GameCanvas.drawClipped(graphics, this.hudImages[1], drawX + i * 10 + 1, drawY, new Rect(10, 0, 8, 8));
        }
        drawX += 60;
        drawY -= 6;
        graphics.drawImage(this.hudImages[7], drawX + 2, drawY, 20);
        drawX += 20;
        drawY += 10;
        // Splits arrowCount into tens and units, e.g. 37 gives glyphs 3 and 7 at 7-pixel sheet
        // steps.
        width = arrowCount / 10;
        height = arrowCount % 10;
        if (width != 0) {
            GameCanvas.drawClipped(graphics, this.hudImages[3], drawX, drawY, new Rect(width * 7, 0, 7, 9));
        }
        GameCanvas.drawClipped(graphics, this.hudImages[3], drawX + 10, drawY, new Rect(height * 7, 0, 7, 9));
        drawX += 20;
        drawY -= 6;
        // Two lightRadius values share the same digit layout and differ only in the icon taken from
        // iconImage.
        if (lightRadius == 78) {
            GameCanvas.drawClipped(graphics, this.iconImage, drawX, drawY, new Rect(45, 0, 15, 15));
            width = batteryTime / 10;
            drawX += 16;
            drawY += 6;
            height = width / 10;
            int units = width % 10;
            if (height != 0) {
                GameCanvas.drawClipped(graphics, this.hudImages[3], drawX, drawY, new Rect(height * 7, 0, 7, 9));
            }
            GameCanvas.drawClipped(graphics, this.hudImages[3], drawX + 10, drawY, new Rect(units * 7, 0, 7, 9));
        } else if (lightRadius == 0) {
            GameCanvas.drawClipped(graphics, this.iconImage, drawX, drawY, new Rect(0, 0, 15, 15));
            width = batteryTime / 10;
            drawX += 16;
            drawY += 6;
            height = width / 10;
            int units = width % 10;
            if (height != 0) {
                GameCanvas.drawClipped(graphics, this.hudImages[3], drawX, drawY, new Rect(height * 7, 0, 7, 9));
            }
            GameCanvas.drawClipped(graphics, this.hudImages[3], drawX + 10, drawY, new Rect(units * 7, 0, 7, 9));
        }
    }

    /**
     * Resets stateTimer, sets stateLimit for the state and assigns that state's images. Whatever
     * the matching draw method reads must be loaded here first.
     */
    void loadStateImages() {
        GameCanvas.stateTimer = 0;
        GameCanvas.stateLimit = state == -3 ? 36 : (state == -2 ? 5 : (state == -1 ? 12 : (state == MAIN_MENU ? 48 : (state == GAME ? 32 : 8))));
        if (state == -3) {
            this.backgroundImage = GameCanvas.loadImage("m", "/l");
        } else if (state == -2) {
            this.backgroundImage = GameCanvas.loadImage("n", "/l");
        } else if (state == -1) {
            this.backgroundImage = GameCanvas.loadImage("c_logo", "/l");
            this.splashImage = GameCanvas.loadImage("f", "/l");
            this.sceneImage = GameCanvas.loadImage("sc", "/l");
        } else if (state == MAIN_MENU) {
            this.tileImage = GameCanvas.loadImage("bk_m", "/l");
            this.refreshFrame();
            this.sceneImage = null;
            this.backgroundImage = GameCanvas.loadImage("l", "/l");
            this.splashImage = null;
            // A new skinImages array replaces any earlier one each time state 0 loads.
            this.skinImages = new Image[5];
            this.skinImages[0] = GameCanvas.loadImage("lb", "/l");
            this.refreshFrame();
            this.skinImages[1] = GameCanvas.loadImage("ls", "/l");
            this.refreshFrame();
            this.skinImages[2] = GameCanvas.loadImage("sk", "/l");
            this.refreshFrame();
            this.skinImages[3] = GameCanvas.loadImage("s+", "/l");
            this.refreshFrame();
            this.skinImages[4] = GameCanvas.loadImage("sp", "/l");
            this.refreshFrame();
            this.coverImage = GameCanvas.loadImage("cp", "/l");
            this.refreshFrame();
            this.backImage = GameCanvas.loadImage("fk", "/l");
            this.refreshFrame();
        }
    }

    /**
     * Shows a centred label above a rounded bar. The bar is an 82-by-7 outline with an 80-by-5
     * inner area. The fill is three 1-pixel lines progressWidth long, with the middle line in its
     * own colour.
     */
    void drawLoading(Graphics graphics) {
        this.drawTiles(graphics);
        String string = "\u8f7d\u5165\u4e2d...";
        GameCanvas.drawOutlinedText(graphics, string, 88 - font.stringWidth(string) / 2, 87, 0, 0xFFD991);
        Rect rect = new Rect(47, 110, 82, 7);
        graphics.setColor(8750469);
        graphics.fillRoundRect(rect.x, rect.y, rect.width, rect.height, 3, 3);
        graphics.setColor(15043840);
        graphics.fillRoundRect(rect.x + 1, rect.y + 1, rect.width - 2, rect.height - 2, 2, 2);
        graphics.setColor(9195776);
        graphics.fillRect(rect.x + 2, rect.y + 2, progressWidth, 1);
        graphics.fillRect(rect.x + 2, rect.y + 4, progressWidth, 1);
        graphics.setColor(11232256);
        graphics.fillRect(rect.x + 2, rect.y + 3, progressWidth, 1);
    }

    /**
     * A fixed 7-by-6 map of 32-pixel tiles covers 192 by 224 pixels, enough for the 176-by-208
     * screen. Each value picks tile column 0 or 1 from tileImage.
     */
    void drawTiles(Graphics graphics) {
        int[][] tileMap = new int[][]{{0, 1, 0, 0, 1, 0}, {0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 0, 0}, {1, 0, 1, 0, 1, 0}, {0, 0, 0, 1, 0, 0}, {0, 1, 0, 0, 1, 0}, {1, 0, 0, 1, 0, 0}};
        for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < 6; ++j) {
                int tile = tileMap[i][j];
                GameCanvas.drawClipped(graphics, this.tileImage, j * 32, i * 32, new Rect(tile * 32, 0, 32, 32));
            }
        }
    }

    /**
     * White background with a 96-by-51 logo, and a 14-pixel bar below it revealed 3 pixels per
     * tick. At stateTimer 10 it shows 30 pixels, and from 32 on it shows the full 96.
     */
    void drawSplash(Graphics graphics) {
        GameCanvas.fillRect(graphics, new Rect(0, 0, 176, 208), 0xFFFFFFF);
        GameCanvas.drawClipped(graphics, this.backgroundImage, 40, 67, new Rect(0, 0, 96, 51));
        if (stateTimer < 32) {
            GameCanvas.drawClipped(graphics, this.backgroundImage, 40, 135, new Rect(0, 60, stateTimer * 3, 14));
        } else {
            GameCanvas.drawClipped(graphics, this.backgroundImage, 40, 135, new Rect(0, 60, 96, 14));
        }
    }

    /**
     * Fills the screen and draws backgroundImage with its top-left at (53,67).
     */
    void drawLogoScreen(Graphics graphics) {
        GameCanvas.fillRect(graphics, new Rect(0, 0, 176, 208), -1);
        graphics.drawImage(this.backgroundImage, 53, 67, 20);
    }

    /**
     * Draws the background, then cycles a 7-frame 8-by-9 animation at (95,72) through stateTimer
     * modulo 7.
     */
    void drawIntro(Graphics graphics) {
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        int[] offsets = new int[]{1, 8, 15, 21, 24, 27, 30, 32, 33, 34, 35, 36, 37};
        GameCanvas.drawClipped(graphics, this.splashImage, 95, 72, new Rect(stateTimer % 7 * 8, 0, 8, 9));
    }

    /**
     * Animates the menu in three phases driven by stateTimer: slide-in, arrow nudge, then static.
     * Every piece is placed relative to base y 164 and the current slide value.
     */
    void drawMainMenu(Graphics graphics, boolean english) {
        graphics.setClip(0, 0, 176, 208);
        this.drawTiles(graphics);
        int baseY = 164;
        String[] labels;
        // vertical slide-in offsets of the menu, one per animation frame
        int[] slide = new int[]{-62, -50, -38, -28, -19, -10, -1, 7, 15, 21, 27, 32, 36, 39, 42, 44, 46, 48, 49, 50, 49, 50};
        // With 22 entries, ticks 0 to 21 slide. The background's y runs from -88 to 24, while the
        // other pieces rise as slide/2 is subtracted, e.g. the title plate goes from y 211 to 155.
        int slideCount = slide.length;
        int timer = stateTimer;
        if (english) {
            String[] englishLabels = new String[]{"StartGame", "LoadGame", "GameSet", "Help", "Bao", "Exit"};
            labels = englishLabels;
        } else {
            String[] chineseLabels = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u5173\u5361\u9009\u62e9", "\u6e38\u620f\u5e2e\u52a9", "\u5bfb\u5b9d\u884c\u52a8", "\u9000\u51fa\u6e38\u620f"};
            labels = chineseLabels;
        }
        if (timer < slideCount) {
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(this.backgroundImage, 28 + 1, slide[timer] - 26, 20);
            graphics.drawImage(this.skinImages[0], 28 + 30, baseY + 16 - slide[timer] / 2, 20);
            graphics.drawImage(this.skinImages[3], 28 + 43, baseY - slide[timer] / 2 + 1, 20);
            GameCanvas.drawClipped(graphics, this.skinImages[1], 28 + 16, baseY + 23 - slide[timer] / 2, new Rect(0, 0, 15, 12));
            GameCanvas.drawClipped(graphics, this.skinImages[1], 28 + 92, baseY + 23 - slide[timer] / 2, new Rect(30, 0, 15, 12));
            graphics.setClip(0, 0, 176, 208);
            GameCanvas.drawClipped(graphics, this.backImage2, 28 + 36, baseY + 21 - slide[timer] / 2, new Rect(0, mode * 13, 49, 13));
        } else if (timer < slideCount + 7) {
            int nudgeTick = timer - slideCount;
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(this.backgroundImage, 28 + 1, slide[slideCount - 1] - 26, 20);
            graphics.drawImage(this.skinImages[0], 28 + 30, baseY + 16 - slide[slideCount - 1] / 2, 20);
            graphics.drawImage(this.skinImages[3], 28 + 43, baseY - slide[slideCount - 1] / 2 + 1, 20);
            // Nudge distance over ticks 0 to 6 is 0, 1, 2, 3, 2, 1, 0 pixels: out and back.
            int nudge = nudgeTick < 4 ? nudgeTick : 6 - nudgeTick;
            // Direction -1 moves the left arrow left using sheet frame 15, and direction 1 moves
            // the right arrow right using frame 45. Otherwise each arrow keeps its resting frame,
            // 0 or 30.
            if (menuDirection == -1) {
                GameCanvas.drawClipped(graphics, this.skinImages[1], 28 + 16 - nudge, baseY + 23 - slide[slideCount - 1] / 2, new Rect(15, 0, 15, 12));
            } else {
                GameCanvas.drawClipped(graphics, this.skinImages[1], 28 + 16, baseY + 23 - slide[slideCount - 1] / 2, new Rect(0, 0, 15, 12));
            }
            if (menuDirection == 1) {
                GameCanvas.drawClipped(graphics, this.skinImages[1], 28 + 92 + nudge, baseY + 23 - slide[slideCount - 1] / 2, new Rect(45, 0, 15, 12));
            } else {
                GameCanvas.drawClipped(graphics, this.skinImages[1], 28 + 92, baseY + 23 - slide[slideCount - 1] / 2, new Rect(30, 0, 15, 12));
            }
            graphics.setClip(0, 0, 176, 208);
            GameCanvas.drawClipped(graphics, this.backImage2, 28 + 36, baseY + 21 - slide[slideCount - 1] / 2, new Rect(0, mode * 13, 49, 13));
        } else {
            graphics.drawImage(this.backgroundImage, 28 + 1, slide[slideCount - 1] - 26, 20);
            graphics.drawImage(this.skinImages[0], 28 + 30, baseY + 16 - slide[slideCount - 1] / 2, 20);
            graphics.drawImage(this.skinImages[3], 28 + 43, baseY - slide[slideCount - 1] / 2 + 1, 20);
            GameCanvas.drawClipped(graphics, this.skinImages[1], 28 + 16, baseY + 23 - slide[slideCount - 1] / 2, new Rect(0, 0, 15, 12));
            GameCanvas.drawClipped(graphics, this.skinImages[1], 28 + 92, baseY + 23 - slide[slideCount - 1] / 2, new Rect(30, 0, 15, 12));
            graphics.setClip(0, 0, 176, 208);
            GameCanvas.drawClipped(graphics, this.backImage2, 28 + 36, baseY + 21 - slide[slideCount - 1] / 2, new Rect(0, mode * 13, 49, 13));
        }
    }

	/*
	 * Renders one game frame on a MIDP canvas. paintFrame layers a background image, the scrolling
	 * tile map, a vignette and the HUD, and adds a floor-title banner while state 1 is counting.
	 * drawMap walks the visible window of the static tileMap and draws static and animated tiles. The
	 * first time an actor code's cell is visited, drawMap turns it into a Skill in the shared actors
	 * Vector and records the cell in spawnedCells so it never spawns twice. It then draws the actors
	 * standing on each visited cell. Scroll, player, actors, mode, counters and the inventory counts
	 * are static, so they are shared by every instance.
	 */
    static int tick;
    static int step;
    //- UI状态：文本消息
    //游戏背包的光标定位
    static int cursorX = 0;
    static int cursorY = 0;
    /**
     * -1 means no event is running; only then does drawMap cull by light radius and spawn most
     * actor codes. Tiles 78 and 77 also read it as a frame count.
     */
    /**
     * -1 means no camera target. Using items on tiles 66, 67 or 70 sets it to 0, and while it is
     * not -1 the holy-water countdown is frozen.
     */
    /**
     * -1 means no dialog is showing; handleInput ignores keys for any other value.
     */
    /**
     * -1 means idle. While running it counts frames, and stepMechanism sets it back to -1 when the
     * path ends.
     */
    /**
     * -1 means normal play; any other value freezes objects of type below 32 in moveMarker and
     * stops scrollMap choosing new targets.
     */
    /**
     * -1 means not frozen; any other value makes applyDamage and updateAI return at once.
     */
    static int mechanismTimer = -1;
    static int flashCounter = 0;
    static boolean flashing = false;
    static int markTime;
    /**
     * Cells whose spawn code has already produced an actor, checked before each spawn.
     */
    static Vector spawnedCells = new Vector();
    /**
     * Each unit moves the inventory description 3 px to the left.
     */
    static int animFrame;
    Image[] currentTiles;
    Image helpImage;
    Image titleImage;
    Image dialogImage;

    /**
     * The order matters: each call paints over the previous one, so the HUD and banner stay on top
     * of the map.
     */
    void paintFrame(Graphics graphics) {
        graphics.drawImage(background, 0, 0, 0x14);
        // Negated scroll values shift the map left and up as the view moves right and down.
        drawMap(graphics, -cameraX, -cameraY, 0, 0);
        drawVignette(graphics, -cameraX, -cameraY, 0, 0);
        drawHud(graphics, 0, 0, 3, 4);
        // The banner is drawn for every timer value except 20 while state is 1.
        if (stateTimer != 20 && state == GAME) {
            String[] titles = {"第一层：堕落之室", "第二层：束缚之室", "第三层：面壁之室", "第四层：蛊惑之室",
                    "第五层：轮回之室"};
            drawFloorTitle(graphics, titles[chapter - 1]);
        }
    }

    /**
     * Draws a box centred on the 176x208 screen whose width grows and shrinks with stateTimer. For
     * stateTimer 4 the offset is 24, so left 50, top 90, right 112 and bottom 104. That gives
     * trackWidth 24 and two border segments on each side of each edge.
     */
    void drawFloorTitle(Graphics graphics, String title) {
        int w = 176;
        int h = 208;
        int size = 14;
        int side = 12;
        int offset = (stateTimer < 10 ? stateTimer : 20 - stateTimer) * 6;
        int left = w / 2 - size - offset;
        int top = h / 2 - size;
        int right = w - left - size;
        int bottom = h - top - size;
        graphics.setColor(4800256);
        // The fill is clipped to the inside of the corner pieces so it does not bleed past the
        // rounded frame.
        graphics.setClip(left + 1, top + 1, right - left + size - 2, bottom - top + size - 1);
        graphics.fillRect(left + 1, top + 1, right - left + size - 2, bottom - top + size - 1);
        drawClipped(graphics, skinImages[2], left, top, new Rect(12, 0, 14, 14));
        drawClipped(graphics, skinImages[2], right, top, new Rect(26, 0, 14, 14));
        drawClipped(graphics, skinImages[2], right, bottom, new Rect(26, 14, 14, 14));
        drawClipped(graphics, skinImages[2], left, bottom, new Rect(12, 14, 14, 14));
        // Gap between the inner edge of the left corner and the screen centre, which the border
        // segments must cover.
        int trackWidth = w / 2 - left - size;
        // When the box is narrower than one segment, only the two centre pieces above and below
        // are drawn.
        if (trackWidth < side) {
            drawClipped(graphics, skinImages[2], w / 2 - side, top - 5, new Rect(0, 14, 12, 14));
            drawClipped(graphics, skinImages[2], w / 2 - side, bottom + 4, new Rect(0, 14, 12, 14));
            drawClipped(graphics, skinImages[2], w / 2, top - 5, new Rect(0, 14, 12, 14));
            drawClipped(graphics, skinImages[2], w / 2, bottom + 4, new Rect(0, 14, 12, 14));
        } else {
            // Segments grow inward from both corners, and the four centre pieces drawn after the
            // loop cover any remainder that is not a whole segment.
            int segments = trackWidth / side;
            for (int k = 0; k < segments; k++) {
                drawClipped(graphics, skinImages[2], left + size + k * side, top - 5, new Rect(0, 14, 12, 14));
                drawClipped(graphics, skinImages[2], left + size + k * side, bottom + 4, new Rect(0, 14, 12, 14));
                drawClipped(graphics, skinImages[2], right - (k + 1) * side, top - 5, new Rect(0, 14, 12, 14));
                drawClipped(graphics, skinImages[2], right - (k + 1) * side, bottom + 4, new Rect(0, 14, 12, 14));
            }
            drawClipped(graphics, skinImages[2], w / 2 - side, top - 5, new Rect(0, 14, 12, 14));
            drawClipped(graphics, skinImages[2], w / 2 - side, bottom + 4, new Rect(0, 14, 12, 14));
            drawClipped(graphics, skinImages[2], w / 2, top - 5, new Rect(0, 14, 12, 14));
            drawClipped(graphics, skinImages[2], w / 2, bottom + 4, new Rect(0, 14, 12, 14));
        }
        // A slightly narrower clip for the text keeps the letters inside the border while the box
        // is still opening.
        graphics.setClip(left + 3, top + 1, right - left + size - 6, bottom - top + size - 2);
        int charW = font.stringWidth("一");
        int lineH = font.getHeight();
        // Half the title's width, assuming full-width characters of equal size; a 9-character
        // title gives 4 * charW, and the text starts that far left of centre plus 5 px.
        int textWidth = charW * (title.length() / 2);
        drawOutlinedText(graphics, title, w / 2 - textWidth + 5, h / 2 - lineH / 2, 0, 16761656);
    }

    /**
     * dx and dy carry the negated scroll. The cameraX and cameraY parameters hide the static
     * fields of the same name inside this method and are added to every position.
     */
    public void drawMap(Graphics graphics, int dx, int dy, int cameraX, int cameraY) {
        int startX;
        int startY;
        int endX;
        int endY;
        // While no event runs, only the tiles within the light radius around the player are visited
        if (lightRadius != 0 && mechanismTimer == -1) {
            // Columns come from the player's horizontal pixel. With player.x 200 and radius 54,
            // start is (200 - 54 + 8) / 16 - 3 = 6 and the end is 6 + 108 / 16 + 5 = 17.
            int tx = (player.x - lightRadius + 8) / 16;
            tx -= 3;
            if (tx < 0) {
                tx = 0;
            }
            startX = tx;
            // Rows use 12-pixel cells. With player.y 150 the start is (150 - 54) / 12 - 1 = 7
            // and the end is 7 + 108 / 12 + 4 = 20.
            tx = (player.y - lightRadius) / 12;
            tx--;
            if (tx < 0) {
                tx = 0;
            }
            startY = tx;
            tx = startX + ((lightRadius * 2) / 16) + 5;
            if (tx > tileMap[0].length) {
                tx = tileMap[0].length;
            }
            endX = tx;
            tx = startY + ((lightRadius * 2) / 12) + 4;
            if (tx > tileMap.length) {
                tx = tileMap.length;
            }
            endY = tx;
        } else {
            // Without culling the window is a screen's worth of cells (about 176 / 16 by 208 / 12)
            // plus three cells of margin, clamped to the map.
            startX = (-dx / 16) - 3;
            if (startX < 0) {
                startX = 0;
            }
            startY = -dy / 12;
            if (startY < 0) {
                startY = 0;
            }
            endX = startX + 11 + 3;
            if (endX > tileMap[0].length) {
                endX = tileMap[0].length;
            }
            endY = startY + 17 + 3;
            if (endY > tileMap.length) {
                endY = tileMap.length;
            }
        }
        for (int j = startY; j < endY; j++) {
            for (int i = startX; i < endX; i++) {
                // Zero and negative codes draw nothing. For other codes, tile / 16 picks the image
                // sheet and rect pack, and tile % 16 is a 1-based frame; code 70 gives sheet 4,
                // frame 6.
                byte tile = tileMap[j][i];
                if (tile > 0) {
                    int tileIndex = tile / 16;
                    Rect[] tilePack = spriteRects[tileIndex];
                    if (tileIndex < 8) {
                        currentTiles = tileImages[tileIndex];
                        int idx = tile % 16;
                        // These codes override the low nibble and share frames of the sheet with
                        // other codes.
                        if (tile == 79) {
                            idx = 6;
                        } else if (tile == 78 || tile == 73) {
                            idx = 2;
                        } else if (tile == 77) {
                            idx = 4;
                        } else if (tile == 72) {
                            idx = 6;
                        } else if (tile == 76) {
                            idx = 3;
                        } else if (tile == 74) {
                            idx = 7;
                        }
                        // The source rect's x and y move the image so that its marked point lands
                        // on the cell corner. srcW and srcH are the sub-frame size used to cut
                        // animation strips.
                        Rect src = tilePack[idx - 1];
                        int dx2 = i * 16 - src.x + dx + cameraX;
                        int dy2 = j * 12 - src.y + dy + cameraY;
                        int srcW = src.x + src.width;
                        int srcH = src.y + src.height;
                        if (tile < 48) {
                            graphics.drawImage(currentTiles[idx - 1], dx2, dy2, 0x14);
                        } else if (tile < 64) {
                            // Tile codes 48-111 spawn actors the first time their cell is seen
                            if (mechanismTimer == -1) {
                                // The actor's type is the code minus 16, and column and row record
                                // its cell so the lookup below finds it.
                                Skill actor = new Skill(i * 16, j * 12, 0, 0, tile - 16, true);
                                actor.column = i;
                                actor.row = j;
                                Cell cell = new Cell(i, j);
                                if (findCellIndex(spawnedCells, cell, false) == -1) {
                                    insertSkill(actors, actor);
                                    insertCell(spawnedCells, cell);
                                }
                                // The code is cleared even when the cell was already used, so it
                                // is not reconsidered on later frames.
                                tileMap[j][i] = 0;
                            }
                        } else if (tile < 80) {
                            if (tile == 69) {
                                drawClipped(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, 0, srcW, srcH));
                            } else if (tile == 70) {
                                // Alternates between the first two frame rows on each frame.
                                int a2 = animTick % 2;
                                drawClipped(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, srcH * a2, srcW, srcH));
                            } else if (tile == 79) {
                                int a2 = animTick % 2;
                                drawClipped(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, srcH * (2 + a2), srcW, srcH));
                            } else if (tile == 66) {
                                drawClipped(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, 0, srcW, srcH));
                            } else if (tile == 78) {
                                // Advances one frame every 3 counts of mode after 9 and stays at
                                // frame 3; mode 15 gives frame 2.
                                int frameIdx = (mechanismTimer - 9) / 3;
                                if (frameIdx > 3) {
                                    frameIdx = 3;
                                }
                                drawClipped(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(srcW * frameIdx, 0, srcW, srcH));
                            } else if (tile == 73) {
                                drawClipped(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(3 * srcW, 0, srcW, srcH));
                            } else if (tile == 68) {
                                drawClipped(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, 0, srcW, srcH));
                            } else if (tile == 77) {
                                // Cycles four frames, two counts each; a difference of 13 gives 13
                                // % 8 / 2 = 2.
                                int frameIdx = (mechanismTimer - markTime) % 8 / 2;
                                drawClipped(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(frameIdx * srcW, 0, srcW, srcH));
                            } else if (tile == 72) {
                                drawClipped(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, 3 * srcH, srcW, srcH));
                            } else if (tile == 67) {
                                int a2 = animTick % 2;
                                drawClipped(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, srcH * a2, srcW, srcH));
                            } else if (tile == 76) {
                                drawClipped(graphics, currentTiles[idx - 1], dx2, dy2, new Rect(0, 0, srcW, srcH));
                            } else if (tile == 71) {
                                // Flashing starts only at the midpoint of the 16-frame cycle while
                                // flashCounter is nonzero, and stops as soon as flashCounter
                                // reaches 0.
                                if ((animTick % 16 == 8) && !flashing && flashCounter != 0) {
                                    flashing = true;
                                } else if (flashCounter == 0) {
                                    flashing = false;
                                }
                                if (!flashing) {
                                    // Triangle wave from 0 to 8 and back. At frame 12 the drop is
                                    // 4, the image rises 39 px, and the dark shadow under it is 8
                                    // by 6, since 2 * 4 * 3 / 4 evaluates left to right to 6.
                                    int drop = animTick % 16;
                                    if (drop > 8) {
                                        drop = 16 - drop;
                                    }
                                    graphics.drawImage(currentTiles[idx - 1], dx2, dy2 - drop * 3 - 27, 0x14);
                                    graphics.setColor(0);
                                    graphics.fillRect(dx2 + 8 - (16 - 2 * drop) / 2, dy2 + 21 - (12 - 2 * drop * 3 / 4) / 2,
                                            16 - 2 * drop, 12 - 2 * drop * 3 / 4);
                                } else {
                                    // While flashing, the image stays at its highest point (drop 8
                                    // gives 24 px) and the shadow shrinks to a 2x2 mark.
                                    graphics.drawImage(currentTiles[idx - 1], dx2, dy2 - 24 - 27, 0x14);
                                    graphics.setColor(0);
                                    graphics.fillRect(dx2 + 8 - 1, dy2 + 3, 2, 2);
                                }
                            } else if (tile == 74) {
                                graphics.drawImage(currentTiles[6], dx2, dy2 - 24 - 27, 0x14);
                                graphics.setColor(0);
                                graphics.fillRect(dx2 + 8 - 1, dy2 + 5, 2, 2);
                            } else if (tile == 65) {
                                graphics.drawImage(currentTiles[idx - 1], dx2, dy2, 0x14);
                            } else {
                                graphics.drawImage(currentTiles[idx - 1], dx2, dy2, 0x14);
                            }
                        } else if (tile < 96) {
                            // Codes 80 to 95 spawn actors created with false as the last argument,
                            // and only while no event runs.
                            if (mechanismTimer == -1) {
                                if (tile == 85) {
                                    Skill actor = new Skill(i * 16, j * 12, 0, 0, tile - 81, false);
                                    actor.state = 50;
                                    // Starts the timer at a random value offset by -96.
                                    actor.timer = randomInt(32) - 96;
                                    actor.column = i;
                                    actor.row = j;
                                    Cell cell = new Cell(i, j);
                                    int idxCell = findCellIndex(spawnedCells, cell, false);
                                    if (idxCell == -1) {
                                        insertSkill(actors, actor);
                                        insertCell(spawnedCells, cell);
                                        tileMap[j][i] = 0;
                                    } else {
                                        Cell c = (Cell) spawnedCells.elementAt(idxCell);
                                        tileMap[c.row][c.col] = 29;
                                        tileMap[c.row][c.col + 1] = -29;
                                    }
                                } else {
                                    Skill actor = new Skill(i * 16, j * 12, 0, 0, tile - 81, false);
                                    // Type 6 actors start active and in direction 2.
                                    if (actor.type == 6) {
                                        actor.active = true;
                                        actor.direction = 2;
                                    }
                                    actor.column = i;
                                    actor.row = j;
                                    Cell cell = new Cell(i, j);
                                    if (findCellIndex(spawnedCells, cell, false) == -1) {
                                        insertSkill(actors, actor);
                                        insertCell(spawnedCells, cell);
                                    }
                                    tileMap[j][i] = 0;
                                }
                            }
                        } else if (tile < 112) {
                            // Codes 96 to 111 spawn even during events, 3 px lower than the cell
                            // top, and the code is cleared only when a new actor is actually
                            // added.
                            Skill actor = new Skill(i * 16, j * 12 + 3, 0, 0, tile - 97, true);
                            actor.column = i;
                            actor.row = j;
                            if (actor.type == 6) {
                                actor.direction = 2;
                            }
                            Cell cell = new Cell(i, j);
                            if (findCellIndex(spawnedCells, cell, false) == -1) {
                                insertSkill(actors, actor);
                                insertCell(spawnedCells, cell);
                                tileMap[j][i] = 0;
                            }
                        } else if (tile >= 128) {
                            graphics.drawImage(currentTiles[idx - 1], dx2, dy2, 0x14);
                        }
                    }
                }
                // Draw every actor standing on this cell; they sit next to each other in the list
                Skill search = new Skill();
                search.row = j;
                search.column = i;
                int idx = findSkillIndex(actors, search, false);
                if (idx == -1) {
                    continue;
                }
                int k = idx;
                boolean done = false;
                // A match at the end of the list is already the upper bound, and the loop would
                // read past the end.
                if (k == actors.size() - 1) {
                    done = true;
                }
                // Steps forward until an actor from another cell appears, then steps back onto the
                // last match.
                while (!done) {
                    k++;
                    Skill actor = (Skill) actors.elementAt(k);
                    if (actor.column != i || actor.row != j) {
                        done = true;
                        k--;
                    }
                    if (k == actors.size() - 1) {
                        break;
                    }
                }
                int l = idx;
                done = false;
                // A match at index 0 is already the lower bound.
                if (l == 0) {
                    done = true;
                }
                while (!done) {
                    l--;
                    Skill actor = (Skill) actors.elementAt(l);
                    if (actor.column != i || actor.row != j) {
                        done = true;
                        l++;
                    }
                    if (l == 0) {
                        break;
                    }
                }
                // Type ranges choose the renderer: below 16 actors, below 32 items, below 48
                // monster icons, below 80 fixtures; types from 80 up are not drawn here.
                for (int n = l; n <= k; n++) {
                    Skill actor = (Skill) actors.elementAt(n);
                    if (actor.type < 16) {
                        drawActor(graphics, actor, dx, dy, cameraX, cameraY);
                    } else if (actor.type < 32) {
                        drawItem(graphics, actor, dx, dy, cameraX, cameraY);
                    } else if (actor.type < 48) {
                        drawMonsterIcon(graphics, actor, dx, dy, cameraX, cameraY);
                    } else if (actor.type < 80) {
                        drawFixture(graphics, actor, dx, dy, cameraX, cameraY);
                    }
                }
            }
        }
        // With state 7 the player is drawn once more after the whole map, so it appears above
        // every tile.
        if (player.state == 7) {
            drawActor(graphics, player, dx, dy, cameraX, cameraY);
        }
    }

    /**
     * Resets the clip to the full screen, because earlier drawing may have narrowed it. Only types
     * 64, 66 and 68 produce an image.
     */
    public void drawFixture(Graphics graphics, Skill actor, int dx, int dy, int clipX, int clipY) {
        int drawX = actor.x + dx + clipX;
        int drawY = actor.y + dy + clipY;
        graphics.setClip(0, 0, 176, 208);
        switch (actor.type) {
            case 64:
                graphics.drawImage(tileImages[4][0], drawX, drawY, 0x14);
                break;
            case 66:
                graphics.drawImage(tileImages[1][6], drawX, drawY - 5, 0x14);
                break;
            case 68:
                graphics.drawImage(tileImages[4][4], drawX, drawY, 0x14);
                break;
        }
    }

    /**
     * Type minus 33 picks both the placement rect and the icon. Icons are 15 px, 4 per row, so
     * type 38 gives icon 5 at 15, 15; the icon is drawn 4 px lower than the placement point.
     */
    public void drawMonsterIcon(Graphics graphics, Skill actor, int dx, int dy, int clipX, int clipY) {
        graphics.setClip(0, 0, 176, 208);
        int name = actor.type - 33;
        Rect src = spriteRects[3][name];
        int drawX = actor.x - src.x + dx + clipX;
        int drawY = actor.y - src.y + dy + clipY;
        int srcW = src.x + src.width;
        int srcH = src.y + src.height;
        int ix = name % 4 * 15;
        int iy = name / 4 * 15;
        drawClipped(graphics, iconImage, drawX, drawY + 4, new Rect(ix, iy, 15, 15));
    }

    /**
     * Only nonzero counts take a slot, packed in order 4 per row (24 by 34 px). If items 1 and 5
     * are held, item 5 sits in slot 1 at dx + 38, so slot numbers differ from item numbers.
     */
    public void drawInventory(Graphics graphics, int dx, int dy) {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(hudImages[4], dx, dy, 0x14);
        int shown = 0;
        int tileW = hudImages[4].getWidth();
        int boardX = 14;
        int boardY = 36;
        int slotW = 24;
        int slotH = 34;
        for (int j = 0; j < itemCounts.length; j++) {
            if (itemCounts[j] != 0) {
                graphics.setClip(0, 0, 176, 208);
                int srcX = j % 4 * 15;
                int srcY = j / 4 * 15;
                int drawX = shown % 4 * slotW + boardX + dx;
                int drawY = shown / 4 * slotH + boardY + dy;
                drawClipped(graphics, iconImage, drawX + 2, drawY + 2, new Rect(srcX, srcY, 15, 15));
                // The count is drawn as a 7 px wide cell of the digit strip, chosen by the count
                // value.
                drawClipped(graphics, hudImages[3], drawX + 6, drawY + 21, new Rect(itemCounts[j] * 7, 0, 7, 9));
                shown++;
            }
        }
        // Slot number under the cursor, in the same 4-wide layout as the packed icons.
        int cur = cursorX + cursorY * 4;
        int tx = cursorX;
        int ty = cursorY;
        // Switches the cursor between its two frames every 4 frames.
        int anim = animTick / 4 % 2;
        int drawX = dx + boardX + tx * slotW;
        int drawY = ty * slotH + dy + boardY;
        drawClipped(graphics, hudImages[6], drawX - 1, drawY - 1, new Rect(anim * 23, 0, 23, 23));
        String[] notes = {"强力蓄电池，光线强劲，但太过沉重。", "血蝙蝠的牙，细长尖锐，有剧毒！", "血包，急救必备！", "普通干电池，电量持久，但照明范围稍小。",
                "木乃伊的裹尸布，又臭又长……", "圣水，在饮用期间内力气加倍！", "甲虫壳，泛着绿光，质地坚硬。", "骷髅腿骨，略带惨白，有点质地坚硬。"};
        // Maps the cursor slot back to an item index; -1 means an empty slot, and then no
        // description is drawn.
        int note = findItemSlot(cur);
        if (note != -1) {
            // The description starts at x 132 and slides left as animFrame grows, shown only
            // through this 90x29 window.
            graphics.setClip(dx + 16, dy + 105, 90, 29);
            drawOutlinedText(graphics, notes[note], 132 - animFrame * 3, 105 + dy, 0, 16761656);
        }
        // Fixed height on screen, independent of dy; the two pieces sit at the left and right
        // edges of the board image.
        int y2 = 172;
        drawClipped(graphics, hudImages[5], dx, y2, new Rect(0, 0, 31, 18));
        drawClipped(graphics, hudImages[5], dx + tileW - 31, y2, new Rect(31, 0, 31, 18));
    }

    /**
     * Raised by one per simulated play frame, capped at 8.
     */
    /**
     * The attack in handleInput is only performed while this equals 8.
     */
    /**
     * performAction sets it to 0 when a shot is fired.
     */
    static int actionMode = 8;
    /**
     * Holds the cells of mechanisms already opened. spawnMapObjects checks each mechanism tile
     * against it after a load.
     */
    /**
     * Collects cells whose tiles changed, each as a Cell(column, row).
     */
    static Vector openedCells = new Vector();
    //圣水生效中
    static boolean busy = false;

    // Draws an actor sprite from the frame tables, together with its state effects.
    public void drawActor(Graphics graphics, Skill skill, int offsetX, int offsetY, int originX, int originY) {
        if (skill.timer == 8) {
            skill.timer = 7;
        }
        int frameCol = skill.state == IDLE ? skill.timer % 2 : skill.state == 1 ? skill.timer / 4 + 2 : skill.state == 2 ? skill.timer / 4 + 4 : skill.state == DYING ? skill.timer / 4 + 6 : 6;
        int extra = 0;
        int frameIndex;
        if (skill.type == 7 && skill.state == DYING) {
            frameIndex = 0;
        } else {
            frameIndex = pairTable[skill.type][frameCol];
        }
        int phase = skill.direction;
        Rect frame = spriteRects[5][skill.type];
        int x = skill.x - frame.x + offsetX + originX;
        int y = skill.y - frame.y + offsetY + originY;
        int frameW = frame.x + frame.width;
        int frameH = frame.y + frame.height;
        if (skill.state != DYING) {
            if (skill.state == 50) {
                if (skill.timer <= -16) {
                    tileMap[skill.y / 12][skill.x / 16] = 29;
                    tileMap[skill.y / 12][skill.x / 16 + 1] = -29;
                    drawClipped(graphics, tileImages[8][4], x, y, new Rect(0, 0, 32, 27));
                } else if (skill.timer >= 0) {
                    switch (skill.timer) {
                        case 0: 
                        case 1: {
                            drawClipped(graphics, tileImages[8][4], x, y, new Rect(0, 0, 32, 27));
                            drawClipped(graphics, tileImages[5][4], x, y, new Rect(0, 0, frameW, frameH));
                            break;
                        }
                        case 2: 
                        case 3: {
                            if (state == GAME) {
                                --skill.y;
                                --skill.y;
                                --skill.y;
                                --skill.y;
                                --skill.y;
                                --skill.y;
                            }
                            int dx = skill.timer == 2 ? 4 : 8;
                            int dy = skill.timer == 2 ? 3 : 6;
                            drawClipped(graphics, tileImages[5][4], x, y, new Rect(0, 2 * frameH, frameW, frameH));
                            break;
                        }
                        case 4: 
                        case 5: {
                            if (state == GAME) {
                                ++skill.y;
                                ++skill.y;
                                ++skill.y;
                                ++skill.y;
                                ++skill.y;
                                ++skill.y;
                            }
                            int dx = skill.timer == 4 ? 12 : 16;
                            int dy = skill.timer == 4 ? 3 : 0;
                            drawClipped(graphics, tileImages[5][4], x, y, new Rect(0, 2 * frameH, frameW, frameH));
                            break;
                        }
                        case 6: 
                        case 7: {
                            if (state == GAME) {
                                ++skill.y;
                                ++skill.y;
                                ++skill.y;
                                ++skill.y;
                                ++skill.y;
                                ++skill.y;
                            }
                            int dx = skill.timer == 6 ? 3 : 6;
                            int dy = 16;
                            drawClipped(graphics, tileImages[5][4], x, y, new Rect(0, 2 * frameH, frameW, frameH));
                        }
                    }
                } else {
                    drawClipped(graphics, tileImages[8][4], x, y, new Rect(32 * ((skill.timer + 16) / 4), 0, 32, 27));
                }
            } else if (skill.state == 10) {
                int stage = skill.timer / 2 + 14;
                if (stage < 13) {
                    drawClipped(graphics, tileImages[5][skill.type], x, y, new Rect(5 * frameW, phase * frameH, frameW, frameH));
                } else {
                    drawClipped(graphics, tileImages[5][skill.type], x, y, new Rect(0, phase * frameH, frameW, frameH));
                }
                if (stage < 4) {
                    drawClipped(graphics, effectImage3, x, y, new Rect(stage * 32, 0, 32, 32));
                } else if (stage > 7 && stage < 13) {
                    drawClipped(graphics, bannerImage, x, y - 6, new Rect((stage - 8) * 32, 0, 32, 32));
                }
            } else if (skill.type < 16) {
                if (skill.type == 6) {
                    if (skill.state == 2) {
                        int dx = new int[]{1, 2, 3, 3, 3, 3, 3, 1, 1}[skill.timer];
                        drawClipped(graphics, tileImages[5][skill.type], x, y, new Rect(dx * frameW, phase * frameH, frameW, frameH));
                    } else if (skill.state == 3) {
                        drawClipped(graphics, tileImages[5][skill.type], x, y, new Rect(frameIndex * frameW, phase * frameH, frameW, frameH));
                        int dx;
                        int dy;
                        if (skill.direction == 0) {
                            dx = 27;
                            dy = -10;
                        } else if (skill.direction == 1) {
                            dx = 12;
                            dy = -10;
                        } else if (skill.direction == 2) {
                            dx = 6;
                            dy = -10;
                        } else {
                            dx = 6;
                            dy = -20;
                        }
                        drawClipped(graphics, stunImage, x + dx, y + dy, new Rect(frameIndex * 9, 0, 9, 9));
                    } else {
                        drawClipped(graphics, tileImages[5][skill.type], x, y, new Rect(frameIndex * frameW, phase * frameH, frameW, frameH));
                    }
                } else if (skill.type == 7) {
                    if (skill.state == 1) {
                        int dx = skill.timer < 2 ? 0 : (skill.timer < 6 ? 3 : 0);
                        drawClipped(graphics, tileImages[5][skill.type], x, y, new Rect(dx * frameW, phase * frameH, frameW, frameH));
                        if (dx == 3) {
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 176, 208);
                            graphics.fillArc(x + 6, y + 26, 26, 6, 0, 360);
                        }
                    } else if (skill.state == 2) {
                        int dx = skill.timer < 2 ? 2 : (skill.timer < 6 ? 4 : 0);
                        drawClipped(graphics, tileImages[5][skill.type], x, y, new Rect(dx * frameW, phase * frameH, frameW, frameH));
                    } else if (skill.state == 3) {
                        int dx = 0;
                        int dy = 0;
                        switch (skill.direction) {
                            case 0: {
                                dx = 0;
                                dy = 0;
                                break;
                            }
                            case 1: {
                                dx = 12;
                                dy = 0;
                                break;
                            }
                            case 2: {
                                dx = 0;
                                dy = 10;
                                break;
                            }
                            case 3: {
                                dx = 0;
                                dy = 10;
                            }
                        }
                        int count = 3;
                        for (int k = 0; k < count; ++k) {
                            int rand1 = randomInt(count * 8);
                            randomInt(count * 8);
                            int spread = rand1 - count * 4;
                            drawClipped(graphics, stunImage, x + 16 + spread + dx, y + dy, new Rect((animTick + spread) % 3 * 10, 0, 10, 10));
                        }
                        drawClipped(graphics, tileImages[5][skill.type], x, y, new Rect(frameIndex * frameW, phase * frameH, frameW, frameH));
                    } else {
                        drawClipped(graphics, tileImages[5][skill.type], x, y, new Rect(frameIndex * frameW, phase * frameH, frameW, frameH));
                    }
                } else if (skill.type == 0 && actionCooldown % 2 == 0 || skill.type != 0) {
                    if (skill.state != 7) {
                        drawClipped(graphics, tileImages[5][skill.type], x, y, new Rect(frameIndex * frameW, phase * frameH, frameW, frameH));
                    } else {
                        Rect frame1 = skill.timer < 4 ? new Rect(96, 24, 16, 24) : new Rect(96, 48, 16, 24);
                        drawClipped(graphics, tileImages[5][skill.type], x, y, frame1);
                    }
                    if (skill.state == 2 && skill.type == 0) {
                        Rect frame1 = spriteRects[8][0];
                        int dx;
                        int dy;
                        int dz;
                        if (skill.direction == 0) {
                            dx = 16;
                            dy = frameCol - 4;
                            dz = 0;
                        } else {
                            if (skill.direction != 1) {
                                return;
                            }
                            dx = -frame1.width;
                            dy = frameCol - 4;
                            dz = 1;
                        }
                        drawClipped(graphics, tileImages[8][0], x + dx, y + frame1.y, new Rect(dy * frame1.width, dz * frame1.height, frame1.width, frame1.height));
                    }
                }
            }
        } else {
            if (skill.type == 0) {
                if (skill.timer == 0 || skill.timer == -4 || skill.timer == -8) {
                    drawClipped(graphics, tileImages[5][0], x, y, new Rect(80, 0, 16, 24));
                } else if (skill.timer == 1 || skill.timer == -3 || skill.timer == -7) {
                    drawClipped(graphics, tileImages[5][0], x, y, new Rect(80, 48, 16, 24));
                } else if (skill.timer == 2 || skill.timer == -2 || skill.timer == -6) {
                    drawClipped(graphics, tileImages[5][0], x, y, new Rect(80, 24, 16, 24));
                } else if (skill.timer == 3 || skill.timer == -1 || skill.timer == -5) {
                    drawClipped(graphics, tileImages[5][0], x, y, new Rect(80, 72, 16, 24));
                } else if (skill.timer == 4) {
                    drawClipped(graphics, iconImage2, x, y, new Rect(0, 0, 16, 24));
                } else if (skill.timer == 5) {
                    drawClipped(graphics, iconImage2, x, y, new Rect(16, 0, 16, 24));
                }
            }
            if (skill.type == 1) {
                int dx = (skill.timer - 4) / 2;
                Rect frame1 = spriteRects[8][1];
                drawClipped(graphics, tileImages[8][1], x, y, new Rect(dx * frame1.width, 0, frame1.width, frame1.height));
            } else if (skill.type == 2) {
                drawClipped(graphics, tileImages[5][skill.type], x, y, new Rect(frameIndex * frameW, phase * frameH, frameW, frameH));
            } else if (skill.type == 3) {
                int dx = skill.timer / 4;
                Rect frame1 = spriteRects[8][5];
                drawClipped(graphics, tileImages[8][5], x, y, new Rect(dx * frame1.width, 0, frame1.width, frame1.height));
            } else if (skill.type == 4) {
                int dx = skill.timer / 4;
                Rect frame1 = spriteRects[8][2];
                drawClipped(graphics, tileImages[8][2], x, y, new Rect(dx * frame1.width, 0, frame1.width, frame1.height));
            } else if (skill.type == 5) {
                int dx = skill.timer / 3;
                Rect frame1 = spriteRects[8][3];
                drawClipped(graphics, tileImages[8][3], x + 3, y, new Rect(dx * frame1.width, 0, frame1.width, frame1.height));
            } else if (skill.type == 7) {
                drawClipped(graphics, tileImages[5][skill.type], x, y, new Rect(5 * frame.width, 0, frameW, frameH));
                int dx = (16 + skill.timer) / 3;
                for (int k = 0; k < dx; ++k) {
                    int rand1 = randomInt(dx * 8);
                    int rand2 = randomInt(dx * 8);
                    int spread = rand1 - dx * 4;
                    drawClipped(graphics, effectImage2, x + 16 + spread, y + rand2, new Rect((animTick + spread) % 3 * 10, 0, 10, 10));
                }
            }
        }
    }

    // Draws an item sprite; item types start at 17.
    public void drawItem(Graphics graphics, Skill skill, int offsetX, int offsetY, int originX, int originY) {
        int kind = skill.type - 17;
        Rect frame = spriteRects[9][kind];
        int x = skill.x + offsetX + originX - frame.x;
        int y = skill.y + offsetY + originY - frame.y + 3;
        int frameW = frame.x + frame.width;
        int frameH = frame.y + frame.height;
        if (kind == 0) {
            drawClipped(graphics, tileImages[9][kind], x, y, new Rect(0, skill.direction * frameH, frameW, frameH));
        } else if (kind == 1) {
            drawClipped(graphics, tileImages[9][kind], x, y, new Rect(animTick / 4 % 2 * frameW, skill.direction * frameH, frameW, frameH));
        } else if (kind == 2) {
            drawClipped(graphics, tileImages[9][kind], x - 2, y, new Rect(animTick / 4 % 2 * frameW, 0, frameW, frameH));
        } else if (kind == 3) {
            if (skill.direction == 0) {
                drawClipped(graphics, tileImages[9][kind], x + frame.x, y - 15, new Rect(0, (skill.direction * 2 + animTick % 2) * frameH, frameW, frameH));
            } else if (skill.direction == 1) {
                drawClipped(graphics, tileImages[9][kind], x + frame.x - 12, y - 15, new Rect(0, (skill.direction * 2 + animTick % 2) * frameH, frameW, frameH));
            } else {
                drawClipped(graphics, tileImages[9][kind], x + frame.x + 2, y - 21, new Rect(animTick % 2 * frameH, frameH * 4 + (skill.direction - 2) * frameW, frameH, frameW));
            }
        } else if (kind == 4) {
            if (skill.timer >= 0) {
                drawClipped(graphics, tileImages[9][kind], x - frame.x - 4 + (skill.health == 7 ? 2 : 0), y, new Rect(skill.timer / 4 * frameW, 0, frameW, frameH));
            }
        } else if (kind == 5) {
            if (skill.timer > 0) {
                int shift = skill.timer / 4;
                drawClipped(graphics, tileImages[9][kind], x - frame.x, y - 3, new Rect(shift * frameW, skill.direction * frameH, frameW, frameH));
            }
        } else if (kind == 6) {
            int shift = skill.timer < -4 ? 3 : (skill.timer < 0 ? 2 : (skill.timer < 4 ? 1 : 0));
            drawClipped(graphics, tileImages[9][kind], x - frame.x + (skill.health == 7 ? 2 : 0), y + 3, new Rect(shift * frameW, 0, frameW, frameH));
        } else if (kind == 7) {
            if (skill.state == IDLE) {
                int shift = skill.timer / 4;
                drawClipped(graphics, tileImages[9][kind], x + frame.x, y - 6, new Rect(shift * frameW, 0, frameW, frameH));
                graphics.setColor(0);
                int gx = skill.column * 16 + originX + offsetX;
                int gy = skill.row * 12 + originY + offsetY;
                int dist = skill.row * 12 - skill.y;
                int radius;
                if (dist < 48) {
                    radius = (36 - dist) / 3;
                } else {
                    radius = 2;
                }
                graphics.fillArc(gx + 10 - radius / 2, gy + radius / 3, radius, radius * 2 / 3, 0, 360);
            } else {
                int shift = (skill.timer - 4) / 2;
                drawClipped(graphics, tileImages[9][kind], x - frame.x, y, new Rect((2 + shift) * frameW, 0, frameW, frameH));
            }
        } else if (kind == 8) {
            drawClipped(graphics, tileImages[9][kind], x, y, new Rect(animTick % 2 * frameW, 0, frameW, frameH));
        }
    }

    // Blacks out the screen around a light hole centred on the player.
    void drawVignette(Graphics graphics, int offsetX, int offsetY, int originX, int originY) {
        if (mechanismTimer == -1 && lightRadius != 0) {
            int radius = lightRadius;
            int playerW = 16;
            int playerH = 24;
            graphics.setClip(originX, originY, 176, 208);
            int holeX = player.x + offsetX - radius + playerW / 2;
            int holeY = player.y - 20 + offsetY - radius + playerH / 2;
            if (radius == 78) {
                graphics.drawImage(lightBig, originX + holeX, originY + holeY, 20);
            } else {
                graphics.drawImage(lightSmall, originX + holeX, originY + holeY, 20);
            }
            graphics.setColor(0);
            graphics.fillRect(originX, originY, 176, holeY);
            graphics.fillRect(originX, originY + holeY + 2 * radius, 176, 208 - holeY - 2 * radius);
            graphics.fillRect(originX, originY + holeY, holeX, 2 * radius);
            graphics.fillRect(originX + holeX + 2 * radius, holeY, originX + 176 - holeX - 2 * radius, 2 * radius);
        }
    }

    // Loads all images, repainting the loading progress between steps.
    void loadImages() {
        refreshFrame();
        backImage2 = loadImage("font", "/l");
        refreshFrame();
        avatarImage = loadImage("sp", "/l");
        refreshFrame();
        tileImages = new Image[spriteRects.length][];
        refreshFrame();
        background = loadImage("b", "/0");
        refreshFrame();
        for (int type = 0; type < 6; ++type) {
            if (type != 3) {
                tileImages[type] = new Image[spriteRects[type].length];
                for (int index = 0; index < tileImages[type].length; ++index) {
                    tileImages[type][index] = loadImage("pic_" + (index + 1), "/" + type);
                    if (index % 2 == 0) {
                        refreshFrame();
                    }
                }
            }
        }
        tileImages[8] = new Image[spriteRects[8].length];
        for (int index = 0; index < tileImages[8].length; ++index) {
            tileImages[8][index] = loadImage("8" + (index + 1), "/89");
            refreshFrame();
        }
        tileImages[9] = new Image[spriteRects[9].length];
        for (int index = 0; index < tileImages[9].length; ++index) {
            tileImages[9][index] = loadImage("9" + (index + 1), "/89");
            refreshFrame();
        }
        dImage = loadImage("d", "/89");
        refreshFrame();
        iconImage2 = loadImage("pcd", "/89");
        refreshFrame();
        iconImage = loadImage("3", "/0");
        refreshFrame();
        hudImages = new Image[pictureCount];
        for (int index = 0; index < hudImages.length; ++index) {
            hudImages[index] = loadImage("pic_" + (index + 1), "/i");
            refreshFrame();
        }
        for (int index = 0; index < itemCounts.length; ++index) {
            itemCounts[index] = 0;
        }
        lightSmall = loadImage("light-small", "/0");
        refreshFrame();
        lightBig = loadImage("light-big", "/0");
        refreshFrame();
        stunImage = loadImage("b1", "/89");
        refreshFrame();
        effectImage2 = loadImage("b2", "/89");
        refreshFrame();
        effectImage3 = loadImage("b21", "/89");
        refreshFrame();
        bannerImage = loadImage("b22", "/89");
        actors.removeAllElements();
        keyQueue.removeAllElements();
    }

    // Loads the current chapter's map and resets the player and stage state.
    void loadStage() {
        loadLevel("map" + chapter, "/m");
        int[][] positions = {{16, 12}, {496, 393}, {252, 825}, {264, 387}, {236, 261}};
        int[][] altPositions = {{400, 483}, {272, 471}, {212, 357}, {136, 489}, {132, 513}};
        player.x = positions[chapter - 1][0];
        player.y = positions[chapter - 1][1];
        if (chapter == 1) {
            lightRadius = 0;
            batteryTime = 0;
            lives = 2;
            player.health = 100;
            arrowCount = 20;
        }
        if (!fixedDirection) {
            player.direction = chapter == 1 ? 2 : (chapter == 2 ? 1 : (chapter == 3 ? 3 : (chapter == 4 ? 3 : 3)));
        }
        lightRadius = 54;
        holyWaterTimer = 0;
        actionMode = 0;
        actionCooldown = 32;
        player.state = IDLE;
        player.timer = 0;
        busy = false;
        int camX = (player.x - 88 + 8) / 16 * 16;
        int camY = (player.y - 104 + 12) / 16 * 16;
        cameraX = Math.max(0, Math.min(camX, mapWidth - 176));
        cameraY = Math.max(0, Math.min(camY, mapHeight - 208));
        targetCameraX = cameraX;
        targetCameraY = cameraY;
        actors.removeAllElements();
        actors.addElement(player);
        spawnedCells.removeAllElements();
        openedCells.removeAllElements();
        for (int i = 0; i < 10; ++i) {
            hintShown[i] = false;
        }
        if (chapter == 1) {
            for (int i = 0; i < 8; ++i) {
                itemCounts[i] = 0;
            }
        } else {
            itemCounts[1] = 0;
            itemCounts[4] = 0;
            itemCounts[6] = 0;
            itemCounts[7] = 0;
        }
        fixedDirection = false;
    }

    void refreshFrame() {
        ++progressWidth;
        repaint();
        serviceRepaints();
    }

    protected void keyPressed(int keyCode) {
        if (!Game.purchaseOpen) {
            int gameAction;
            if (keyCode == 21 || keyCode == 22 || keyCode == 57 || keyCode == 55 || keyCode == 48) {
                gameAction = keyCode;
            } else {
                gameAction = getGameAction(keyCode);
            }
            if (state == GAME && !keyHeld) {
                lastKey = gameAction;
            }
            if (keyHeld && gameAction == 8) {
                keyHeld = false;
                return;
            }
            keyQueue.addElement(new Integer(gameAction));
        }
        if (-21 == keyCode || keyCode == 21) {
            Game.leftSoftPressed = true;
        } else if (-22 == keyCode || keyCode == 22) {
            Game.rightSoftPressed = true;
        } else if (42 == keyCode) {
            Game.starPressed = true;
        }
        if (1 == getGameAction(keyCode)) {
            Game.upPressed = true;
        } else if (6 == getGameAction(keyCode)) {
            Game.downPressed = true;
        }
    }

    protected void keyReleased(int keyCode) {
        lastKey = 0;
    }

	/*
	 * Runs an MIDP game screen as a loop on its own thread: each pass advances a state machine held
	 * mostly in static fields, then repaints and waits for painting to finish. The integer `state`
	 * selects the screen: 0 is the main menu, 1 is play, a negative value triggers a scene reload, and
	 * other values are sub-menus, text pages, dialogs and the item grid. handleInput takes one queued
	 * key per call and routes it to a per-screen handler, which changes `state`, `stateTimer` and
	 * related fields. `stateTimer` counts frames since the last screen change and decides when input
	 * is accepted. Opened map mechanisms are recorded in openedCells so that spawnMapObjects can
	 * rebuild them in tileMap after a saved game is loaded.
	 */
	/**
	 * The canvas is its own Runnable, so a thread started on it executes run(). Almost all game state
	 * is static, so every instance and helper sees the same values.
	 */
    static int animFrameMax;

    //- UI状态：游戏
    /**
     * -1 means no block is falling. Otherwise fallColumn and fallRow give the block's current
     * cell.
     */
    static int fallColumn = -1, fallRow;
    static Rect switchPos;
    static boolean controlsEnabled = true;
    static int mechanismType = 0;

    //- 状态：游戏过程
    /**
     * Raised by checkHorizontalWalls when a type-0 actor moves left into a tile whose absolute
     * value is 40.
     */
    static boolean resetRequested = false;//-重新开始标志

    /**
     * One pass of the loop equals one frame. Unless the game is held, the pass steps the current
     * state, resets Game's flags, sleeps what is left of 50 ms since the pass began (at least 1 ms),
     * then repaints synchronously.
     */
    public void run() {
        Integer key;
        try {
            while (running) {
                long frameStart = System.currentTimeMillis();
                // Wraps to 0 before the int can overflow.
                animTick = animTick < 9999999 ? animTick + 1 : 0;

                // While keyHeld, only the else branch runs, so the game neither advances nor
                // repaints until a key releases it.
                if (!keyHeld) {
                    //游戏复位
                    if (resetRequested) {
                        // A reset sets player.health to its maximum of 100 (the cap used when item
                        // 2 is consumed) before nextStage is called. The flag is cleared so the
                        // reset happens once.
                        player.health = 100;
                        nextStage();
                        resetRequested = false;
                    }

                    //状态小于0：切换场景，重新载入
                    if (state < 0) {
                        //计时
                        if (!Game.started) {
                            // On the first pass with Game.started false, the timer is primed to the
                            // limit, so the increment below already passes it. The reload then
                            // runs in this same pass, and because state is now 0, the next pass
                            // goes to the menu branch.
                            stateTimer = stateLimit;
                            state = MAIN_MENU;
                            Game.started = true;
                        }
                        stateTimer++;

                        //计时结束调用loadStateImages
                        if (stateTimer > stateLimit) {
                            //初始化
                            keyQueue.removeAllElements();
                            if (state == MAIN_MENU) {
                                //装载图像（复位）
                                inTransition = true;
                                // inTransition stays true only while these loads run.
                                loadStateImages();
                                loadImages();
                            }
                            loadStateImages();
                            inTransition = false;
                            refreshFrame();
                        }

                    } else if (state == MAIN_MENU) //状态0：主菜单
                    {
                        // Example after returning to the menu with stateTimer 0 and stateLimit 40:
                        // keys pressed in frames 1–19 are discarded at frame 20, and input is
                        // accepted from frame 25. Once the timer passes the limit it is pinned
                        // back to 29, so it never falls to 24 or below again.
                        stateTimer++;
                        if (stateTimer > stateLimit) {
                            stateTimer = 29;
                        } else if (stateTimer == 20) {
                            //清除按键
                            keyQueue.removeAllElements();
                        } else if (stateTimer > 24) {
                            //等待按键
                            handleInput();
                        }

                    } else if (state == GAME) //状态1：游戏状态
                    {
                        //stateTimer未到激活时间？
                        stateTimer = stateTimer < 20 ? stateTimer + 1 : 20;
                        sortSkills(actors);

                        if (stateTimer == 19) System.out.println("PC.state:" + player.state);

                        //时间到？
                        if (stateTimer == 20) {
                            // Only the branch with no purchase screen open and no * press runs the simulation step.
                            // The other two branches call update() or setMode(0) instead.
                            if (Game.purchaseOpen) {
                                this.update();
                            } else {
                                if (Game.starPressed) {
                                    setMode(0);
                                } else {
                                    actionCooldown = actionCooldown < 32 ? actionCooldown + 1 : 32;
                                    actionMode = actionMode < 8 ? actionMode + 1 : 8;
                                    if (mechanismTimer == -1) {
                                        // The holy-water countdown advances only while no camera
                                        // target is active, so a mechanism sequence does not
                                        // consume its time.
                                        holyWaterTimer = holyWaterTimer > 0 ? holyWaterTimer - 1 : 0;
                                    }
                                    // When the countdown reaches 0 with the effect on, play
                                    // switches to dialog state 88 with a notice. busy is cleared
                                    // so the notice appears once.
                                    if (holyWaterTimer == 0 && busy) {
                                        state = 88;//显示一段提示框
                                        messageOffset = 0;
                                        wrapText("圣水失效了！", 132, font.getHeight() * 2);
                                        busy = false;
                                    }

                                    // Every simulated frame calls these four steps in this fixed
                                    // order, ending with the tile events under the player.
                                    initLevel();
                                    updateActors();
                                    updateEvents();
                                    checkHints(player);
                                    //状态44：返回游戏
                                    if (MISSION_FAILED == state) {
                                        state = GAME;
                                        stateTimer = 20;
                                        setMode(1);
                                    }
                                }
                            }
                        } else {
                            sortSkills(actors);
                            key = pollFirst(keyQueue);
                            //按键处理：返回主菜单或继续
                            if (key != null) {
                                if (!keyHeld) {
                                    // During warm-up, key code 21 returns to the main menu unless
                                    // player.state is 5. stateLimit 40 sets how long the menu's
                                    // timer runs before it is pinned.
                                    if (key.intValue() == 21 && player.state != DYING)
                                    {
                                        state = MAIN_MENU;     //返回主菜单
                                        stateTimer = 0;
                                        stateLimit = 40;
                                    }
                                } else if (key.intValue() == 8) //处理OK按键
                                {
                                    keyHeld = false;
                                }
                            }
                            // Every key pressed during warm-up is discarded after this check.
                            keyQueue.removeAllElements();
                        }
                    } else if (state == MISSION_FAILED) {
                        // After 20 frames in state 44, control returns to the main menu with
                        // active set, which stops key code 22 in the menu from resuming play.
                        stateTimer++;
                        if (stateTimer == 20) {
                            state = MAIN_MENU;
                            stateTimer = 0;
                            active = true;
                        }
                    } else if (state == INIT_STORY) //状态100:查看提示信息
                    {
                        stateTimer++;
                        // After 20 frames, the text auto-scrolls one line every 5 frames: at timer
                        // 25 the offset is 1, at 30 it is 2, and so on.
                        if (stateTimer > 20) {
                            if (stateTimer % 5 == 0) messageOffset++;
                            handleInput();
                        }
                    } else if (state == INVENTORY) //状态9：物品菜单
                    {
                        // The item-menu animation cycles animFrame through 0..animFrameMax.
                        animFrame++;
                        if (animFrame > animFrameMax) animFrame = 0;
                        handleInput();
                    } else {
                        //获取按键
                        handleInput();
                    }

                    Game.resetFlags();
                    sleep(Math.max(1L, 50L - (System.currentTimeMillis() - frameStart)));
                    repaint();
                    // serviceRepaints blocks until the queued paint has run, so each frame is
                    // drawn before the next step changes state.
                    serviceRepaints();
                } else {
                    Game.resetFlags();
                    handleInput();
                }
            }
        } catch (Exception ex) {
            // Any exception ends the loop and so the thread. It is only printed.
            ex.printStackTrace();
        }
    }

    //按当前状态分发按键
    void handleInput() {
        Integer key = pollFirst(keyQueue);
        if (state == GAME) {
            //游戏中
            if (keyHeld) {
                //暂停中按OK键继续
                if (key != null && key.intValue() == 8) {
                    keyHeld = false;
                }
            } else {
                handlePlayKey(key);
            }
        } else if (state == MAIN_MENU) {
            //主菜单
            handleMainMenuKey(key);

        } else if (state == 8 || state == 88 || state == INVENTORY) {
            if (state == INVENTORY) {
                //物品菜单
                handleItemKey(key);
            } else if (state == 8) {
                handleHelpKey(key);
            } else if (state == 88) {
                handleDialogKey(key);
            }
        } else if (state == SAVE_MENU) {
            handleMenuKey(key);

        } else if (state == 2) {
            handleStartKey(key);
        } else if (state == 3) {
            //音效设置
            handleOptionKey(key);

        } else if (state == 4 || state == 5) {
            //说明文本
            handleListKey(key);
        } else if (state == INIT_STORY) {
            // The back key is ignored until auto-scroll has shown the last page. Example with 16
            // lines: the limit is (16-6)*5+20 = 70. The offset reaches 10 at frame 70, and keys
            // count from frame 71.
            if (stateTimer > (messageLines.size() - 6) * 5 + 20) {
                handleBackKey(key);
            }
        }

        keyQueue.removeAllElements();
    }

    /**
     * MIDP calls this when the canvas is hidden. During play it holds the game until key code 8 is
     * pressed, except while the shop or the revive offer shows, where the hold is cancelled at once.
     */
    public void hideNotify() {
        if (state == GAME) {
            keyHeld = true;
        }
        if (Game.purchaseOpen) {
            keyHeld = false;
        }
    }

    /**
     * Key codes 8 and 20 leave the scrolling text page for the main menu.
     */
    private void handleBackKey(Integer key) {
        if (key != null) {
            int code = key.intValue();
            if (code == 8 || code == 20) {
                state = MAIN_MENU;
                stateTimer = 0;
            }
        }
    }

    /**
     * Pages through messages 6 lines at a time. Example with 20 lines: forward moves the offset 0
     * → 6 → 12 → 18 and then stays at 18 ((size - 1) / 6 * 6, the last page that holds a line), and
     * back steps down by 6 to a floor of 0.
     * lastScreenState records the direction of the last turn.
     */
    private void handleListKey(Integer key) {
        if (key != null) {
            int code = key.intValue();
            if (code == 1) {
                messageOffset = messageOffset > 5 ? messageOffset - 6 : 0;
                lastScreenState = -1;
            } else if (code == 6) {
                int size = messageLines.size();
                messageOffset = messageOffset < (size - 1) / 6 * 6 - 6 ? messageOffset + 6 : (size - 1) / 6 * 6;
                lastScreenState = 1;
            } else if (code == 22) {
                state = MAIN_MENU;
                stateTimer = 0;
            }
        }
    }

    /**
     * Cycles menuSelect through 0..2 with wraparound. Any confirm code calls saveGame whatever
     * menuSelect is, and code 22 goes back to play.
     */
    private void handleMenuKey(Integer key) {
        int code;
        if (key == null) return;
        code = key.intValue();
        if (code == 1) {
            menuSelect = menuSelect > 0 ? menuSelect - 1 : 2;
        } else if (code == 6) {
            menuSelect = menuSelect < 2 ? menuSelect + 1 : 0;
        } else if (code == 21 || code == 8 || code == 20) {
            saveGame();
        } else if (code == 22) {
            state = GAME;
        }
    }

    /**
     * On confirm, a failed loadGame starts a fresh game at chapter 1 through loadStage. A
     * successful load instead rebuilds opened mechanisms from openedCells. Both paths enter play
     * with a fresh warm-up and clear active, so key code 22 in the main menu can later return to
     * this game.
     */
    private void handleStartKey(Integer key) {
        int code;
        if (key == null) return;
        code = key.intValue();
        if (code == 1) {
            menuSelect = menuSelect > 0 ? menuSelect - 1 : 2;
        } else if (code == 6) {
            menuSelect = menuSelect < 2 ? menuSelect + 1 : 0;
        } else if (code == 21 || code == 8 || code == 20) {
            if (!loadGame()) {
                chapter = 1;
                loadStage();
                state = GAME;
                stateTimer = 0;
            } else {
                spawnMapObjects();
            }
            sortSkills(actors);
            active = false;
            state = GAME;
            stateTimer = 0;
            player.state = IDLE;
        } else if (code == 22) {
            state = MAIN_MENU;
            stateTimer = 0;
        }
    }

    /**
     * Up selects row 0 and plays the move sound if sound is on, and down selects row 1. Confirm
     * copies the row into soundSetting, so row 0 turns sound on.
     */
    private void handleOptionKey(Integer key) {
        int code;
        if (key == null) return;
        code = key.intValue();
        if (code == 1) {
            cursorRow = 0;
            if (soundSetting == 0) controller.playSelect();
        } else if (code == 6) {
            cursorRow = 1;
        } else if (code == 21 || code == 8 || code == 20) {
            soundSetting = cursorRow;
            state = MAIN_MENU;
            stateTimer = 0;
        } else if (code == 22) {
            state = MAIN_MENU;
            stateTimer = 0;
        }
    }

    //载入存档后恢复已打开的机关
    private void spawnMapObjects() {
        int width = tileMap[0].length;
        int height = tileMap.length;
        for (int col = 0; col < width; col++) {
            for (int row = 0; row < height; row++) {
                byte tile = tileMap[row][col];
                if (tile < 80 && tile > 64) {
                    if (tile == RING_TILE) {
                        if (findCellIndex(openedCells,new Cell(col, row), false) != -1) {
                            tileMap[row][col] = 5;
                            // Walks down from the mechanism, rewriting cells until a tile with
                            // absolute value 16 or less, which it then ends. This relies on such a
                            // tile existing below, and because it advances the outer loop's row,
                            // scanning resumes below the rewritten run.
                            for (row++; Math.abs(tileMap[row][col]) > 16; row++) {
                                tileMap[row][col] = 6;
                            }
                            tileMap[row][col] = 7;
                        }
                    } else if (tile == LEVER_TILE) {
                        if (findCellIndex(openedCells,new Cell(col, row), false) != -1) {
                            tileMap[row][col] = 79;
                            Vector cells = findZone(eventLists[2],new Cell(col, row)).cells;
                            for (int i = 0; i < cells.size(); i++) {
                                Cell cell = (Cell) cells.elementAt(i);
                                tileMap[cell.row][cell.col] = 8;
                                // The opened form takes two cells, so a cell must exist to the
                                // right of each listed cell.
                                tileMap[cell.row][cell.col + 1] = -8;
                            }
                        }
                    } else if (tile == STATUE_TILE) {
                        if (findCellIndex(openedCells,new Cell(col, row), false)!= -1) {
                            tileMap[row][col] = 73;
                            Vector cells = findZone(eventLists[0],new Cell(col, row)).cells;
                            for (int i = 0; i < cells.size(); i++) {
                                Cell cell = (Cell) cells.elementAt(i);
                                // Listed cells alternate: even-indexed ones clear towards the left
                                // neighbour and odd-indexed ones towards the right neighbour.
                                if (i % 2 == 0) {
                                    tileMap[cell.row][cell.col - 1] = 23;
                                    tileMap[cell.row][cell.col] = 0;
                                } else {
                                    tileMap[cell.row][cell.col] = 0;
                                    tileMap[cell.row][cell.col + 1] = 23;
                                }
                            }
                        }
                    } else if (tile == 68) {
                        if (findCellIndex(openedCells,new Cell(col, row), false)!= -1) {
                            tileMap[row][col] = 8;
                            tileMap[row][col + 1] = -8;
                        }
                    } else if (tile == BOMB_TILE) {
                        if (findCellIndex(openedCells,new Cell(col, row), false)!= -1) {
                            tileMap[row][col] = 76;
                            Vector cells = findZone(eventLists[1],new Cell(col, row)).cells;
                            for (int i = 0; i < cells.size(); i++) {
                                Cell cell = (Cell) cells.elementAt(i);
                                tileMap[cell.row][cell.col] = 74;
                            }
                        }
                    } else if (tile == DOOR_TILE) {
                        if (findCellIndex(openedCells,new Cell(col, row), false)!= -1) {
                            tileMap[row][col] = 0;
                            tileMap[row][col + 1] = 0;
                        }
                    }
                } else if (tile == 102 || tile == 103) {
                    // Tiles 102 and 103 are matched against spawnedCells rather than openedCells.
                    // Their gate is cleared only once no actor of type 6 or 7 remains.
                    if (findCellIndex(spawnedCells,new Cell(col, row), false) != -1) {
                        if (!hasActiveEnemy()) {
                            clearGate();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as any actor has type 6 or 7, and false for an empty list.
     */
    private boolean hasActiveEnemy() {
        for (int i = 0; i < actors.size(); i++) {
            Skill entity = (Skill) actors.elementAt(i);
            if (entity.type==6 || entity.type==7) {
                return true;
            }
        }
        return false;
    }


    /**
     * Advances two lines per key. With two lines visible, w = size - 2 is the last valid offset,
     * and the offset is clamped into 0..w. Example with 5 lines: 0 → 2 → 3, at which point
     * atLastPage is set, and the next code 8 returns to play. Code 20 returns to play on any page.
     */
    private void handleHelpKey(Integer key) {
        int code;
        if (key != null) {
            code = key.intValue();
            if (code == 8 || code == 6 || code == 20) {
                int pageHeight = font.getHeight() * 2;
                int lastOffset = messageLines.size() - pageHeight / font.getHeight();
                messageOffset += 2;
                messageOffset = messageOffset < lastOffset ? messageOffset : lastOffset;
                messageOffset = Math.max(messageOffset, 0);
                if (atLastPage && code == 8 || code == 20 ) {
                    state = GAME;
                    messageOffset = 0;
                    atLastPage = false;
                }
                if (messageOffset >= lastOffset) {
                    atLastPage = true;
                }
            }
            keyQueue.removeAllElements();
        }
    }

    /**
     * Key codes 8 and 20 close the dialog and resume play. The queue is cleared even when no key
     * was pressed.
     */
    private void handleDialogKey(Integer key) {
        int code;
        if (key != null) {
            code = key.intValue();
            if (code == 8 || code == 20) {
                state = GAME;
            }
        }
        keyQueue.removeAllElements();
    }


    //-----------------------------------------------------------------------------
    // 物品菜单：移动光标，使用物品
    //-----------------------------------------------------------------------------
    private void handleItemKey(Integer key) {
        int itemIndex;
        Rect target;
        int code;

        if (key != null) {
            code = key.intValue();
            if (code != -1) {
                if (code == 2) {
                    cursorX = cursorX > 0 ? cursorX - 1 : 3;
                    itemIndex = findItemSlot(cursorX + cursorY * 4);
                    if (itemIndex != -1) {
                        showMessage(itemIndex);
                    }
                } else if (code == 5) {
                    cursorX = cursorX < 3 ? cursorX + 1 : 0;
                    itemIndex = findItemSlot(cursorX + cursorY * 4);
                    if (itemIndex != -1) {
                        showMessage(itemIndex);
                    }
                } else if (code == 1) {
                    cursorY = cursorY == 0 ? 1 : 0;
                    itemIndex = findItemSlot(cursorX + cursorY * 4);
                    if (itemIndex != -1) {
                        showMessage(itemIndex);
                    }
                } else if (code == 6) {
                    cursorY = cursorY == 0 ? 1 : 0;
                    itemIndex = findItemSlot(cursorX + cursorY * 4);
                    if (itemIndex != -1) {
                        showMessage(itemIndex);
                    }
                } else if (code == 21 || code == 8 || code == 20) {
                    itemIndex = findItemSlot(cursorX + cursorY * 4);
                    // An empty slot ends the call here, before the queue is cleared.
                    if (itemIndex == -1) {
                        return;
                    }
                    // Items 0 and 3 are consumed directly and set the light radius and the
                    // battery time: 0 and 300 frames for item 0, 78 and 450 frames for item 3.
                    if (itemIndex == 0)
                    {
                        if (soundSetting == 0) {
                            controller.playSelect();
                        }
                        --itemCounts[itemIndex];
                        lightRadius = 0;
                        batteryTime = 300;
                        state = GAME;
                    } else if (itemIndex == 3)
                    {
                        if (soundSetting == 0) {
                            controller.playSelect();
                        }
                        --itemCounts[itemIndex];
                        lightRadius = 78;
                        batteryTime = 450;
                        state = GAME;
                    } else if (itemIndex == 2)
                    {
                        if (soundSetting == 0) {
                            controller.playSelect();
                        }
                        --itemCounts[itemIndex];
                        // Example: a health of 70 becomes 130, which is then capped at 100.
                        player.health += 60;
                        player.health = Math.min(player.health, 100);
                        state = GAME;
                    } else if (itemIndex == 5) //使用圣水：加倍气力
                    {
                        --itemCounts[itemIndex];
                        if (soundSetting == 0) {
                            controller.playSelect();
                        }
                        busy = true;
                        // Gives 200 countdown frames, which run() decreases only while
                        // mechanismTimer is -1.
                        holyWaterTimer = 200;
                        state = 88;//显示一段提示框
                        wrapText("使用圣水力气加倍", 132, font.getHeight() * 2);
                    } else {
                        //在指定区域无法使用时显示下面的内容
                        target = findTarget(itemIndex);
                        int row, column;
                        if (target != null) {
                            // Unlike the direct items above, this decrement never goes below 0.
                            itemCounts[itemIndex] = itemCounts[itemIndex] > 0 ? itemCounts[itemIndex] - 1 : 0;
                            row = target.width;
                            column = target.height;

                            switch (tileMap[row][column]) {
                                case DOOR_TILE:
                                    tileMap[row][column] = 0;
                                    tileMap[row][column + 1] = 0;
                                    // Converts the cell to pixels at 16 per column and 12 per row,
                                    // minus 19 vertically. The cell is stored in row and column.
                                    Skill entity = new Skill(column * 16, row * 12 - 19, -4, 0, 64, false);
                                    entity.row = row;
                                    entity.column = column;
                                    insertSkill(actors,entity);
                                    // Recording the cell lets spawnMapObjects clear the same tile
                                    // pair after a load.
                                    insertCell(openedCells,new Cell(column, row));
                                    state = GAME;
                                    entity.state = DYING;
                                    break;

                                case RING_TILE:
                                    // Tile 69 opens only when target.x is 0. The cleared cell
                                    // is remembered in fallColumn and fallRow.
                                    if (target.x == 0) {
                                        tileMap[row][column] = 5;
                                        fallColumn = column;
                                        fallRow = row;
                                        state = GAME;
                                    }
                                    break;
                                // Tiles 67, 70 and 66 start a sequence carried out over later
                                // frames. They set switchPos, point the camera target at 0,
                                // clear ready, and use mechanismType (3, 1, 2) to tell the three
                                // cases apart.
                                case BOMB_TILE:
                                    tileMap[target.width][target.height] = 76;
                                    state = GAME;
                                    switchPos = target;
                                    mechanismType = 3;
                                    mechanismTimer = 0;
                                    controlsEnabled = false;
                                    break;

                                case LEVER_TILE:
                                    tileMap[row][column] = 79;
                                    switchPos = target;
                                    mechanismTimer = 0;
                                    state = GAME;
                                    mechanismType = 1;
                                    controlsEnabled = false;
                                    break;

                                case STATUE_TILE:
                                    mechanismTimer = 0;
                                    controlsEnabled = false;
                                    switchPos = target;
                                    // Tile 66 also sets the player's dy, direction and state
                                    // before play resumes.
                                    player.dy = 3;
                                    player.direction = 3;
                                    player.state = 1;
                                    state = GAME;
                                    mechanismType = 2;
                                    break;
                            }
                        } else {
                            wrapText("不能使用该物品!", 132, font.getHeight() * 2);
                            state = 88;
                        }
                    }
                } else if (code == 22 || code == 57) {
                    state = GAME;
                }
            }
            keyQueue.removeAllElements();
        }
    }

    //主菜单按键
    void handleMainMenuKey(Integer key) {
        int i;
        if (key != null) {

            i = key.intValue();
            if (state == MAIN_MENU) {
                if (i == 1 || i == 2) {
                    mode = mode > 0 ? --mode : 5;
                    if (mode == 4) mode = 3;
                    stateTimer = 22;
                    menuDirection = -1;
                    if (soundSetting == 0) controller.playSelect();
                } else if (i == 6 || i == 5) {
                    mode = mode < 5 ? ++mode : 0;
                    if (mode == 4) mode = 5;
                    stateTimer = 22;
                    menuDirection = 1;
                    if (soundSetting == 0) controller.playSelect();
                } else if (i == 21 || i == 8 || i == 20) {
                    stateTimer = 0;
                    stateLimit = 48;
                    state = mode == 0 ? 7 : mode + 1;
                    menuDirection = 0;
                    // State 7 starts a new game from chapter 0 via nextStage and clears active.
                    if (state == 7) {
                        active = false;
                        chapter = 0;
                        nextStage();
                    } else if (state == 2) {
                        menuSelect = 0;
                    } else if (state == 3) {
                        // The options screen opens with its cursor on the current sound setting.
                        cursorRow = soundSetting;
                    } else if (state == 4) {
                        // The intro page starts at the top, and handleListKey pages through it.
                        messageOffset = 0;
                        wrapText("           为阻止神秘组织“731-E”夺取“尸毒之母”，王牌小兵身陷埃及胡夫古墓神秘底层，机关、迷雾、骷髅、鬼怪，沙杰这次的行动出乎意料的棘手！\n"
                                + "           游戏中需要搜集各式破解机关的道具，破解各式各样的机关，还要记得为手电装备足够强劲的电池，为弓弩装备足够数目的弩箭，否则，当你发现暗中向你逼近的木乃伊时，一切都太迟了……\n"
                                + "按键设定：\n"
                                + "2，4，6，8或方向键：移动\n"
                                + "5或OK键：弩箭攻击或使用道具\n"
                                + "9：打开物品菜单\n"
                                + "0: 保存游戏\n"
                                + "*: 进入购买界面\n"
                                + "友情提示：本游戏关灯进行，效果更佳！",
                                120, 96);
                    } else if (state == 5) {
                        // State 5 loads another long text page for handleListKey.
                        messageOffset = 0;
                        wrapText("           毫不迟疑，加入“星河俱乐部”，即刻获赠星河最火游戏！每月送出一部游戏手机，更可能全年玩免费游戏哦！详见：\n"
                                + "手机网址：\nplay.studio.example\n"
                                + "互联网站：\nplay.studio.example\n\n"
                                + "最劲精品推介\n"
                                + "*王牌小兵系列*：\n正义之矛\n3D坦克大战\n3D机甲特勤\n3D特种精英\n火星任务\n敌后武工队\n王牌小兵\n"
                                + "*坏企鹅系列*：\n3D光子隧道\n泰坦尼克\n极地运动家\n太空骇客\n炼狱魔龙\n冰岛惊魂\n坏企鹅\n坏企鹅II\n"
                                + "*西游三部曲*：\n悟空传\n"
                                + "*双人对战*：\n楚汉争霸\n"
                                + "*十三姨探案系列*：\n孤岛迷案\n"
                                + "*角色扮演*：\n魔龙传奇\n"
                                + "*恶搞游戏*：\n魔兔之月\n"
                                + "*益智游戏*：\n千里走单骑\n\n"
                                + "尽在梦网百宝箱：\n"
                                + "Wap地址：\nmbox.monternet.com\n"
                                + "Web地址：\nwww.monternet.com\n\n"
                                + "*敬请期待*：\n水浒战纪\n七彩瀑传说\n海洋之光\n厦门麻将\n魔鬼教官\n俏食神\n密室逃脱\n绝地求生\n",
                                120, 96);
                    } else if (state == 6) {
                        // Entry 5 (state 6) exits through the Game object.
                        game.exit();
                    }
                } else if (i == 22 && !active) {
                    state = GAME;
                    stateTimer = 0;
                }
            }
        }
    }

	/*
	 * Runs the game screen: a Canvas whose state is mostly held in static fields shared by every
	 * method here, with the player, the actor list, the tile map, the chapter and the hintShown flags as
	 * the main shared data. Keys go through handleInput, which sets the player's movement deltas and
	 * direction or switches the state value to a message, menu or reset. updateActors runs each
	 * actor's AI, movement and death handling, and findTarget checks the tiles around the player.
	 * saveGame and loadGame write and read one fixed binary layout in one of three record-store slots,
	 * so the order of fields in the two methods must match exactly.
	 */
	/**
	 * Every method reads and writes the same static fields, so all of them act on a single game
	 * session.
	 */
    // Game states
    private static final int MAIN_MENU = 0;
    /**
     * Values for state; handleInput switches to INVENTORY, SAVE_MENU or MAIN_MENU, updateActors
     * switches to MISSION_FAILED or INIT_STORY, and saveGame always returns to GAME.
     */
    private static final int GAME = 1;
    private static final int INVENTORY = 9;
    private static final int SAVE_MENU = 11;
    private static final int MISSION_FAILED = 44;
    private static final int INIT_STORY = 100;

    // Skill actions
    private static final int IDLE = 0;
    /**
     * Player action value that blocks direction changes, the item message and the menu in
     * handleInput, and makes findItemSlot-based input ignored.
     */
    private static final int DYING = 5;

    // Tile index
    private static final int DOOR_TILE = 65;
    /**
     * Tile codes that findTarget compares against tileMap entries.
     */
    private static final int STATUE_TILE = 66;
    private static final int BOMB_TILE = 67;
    private static final int RING_TILE = 69;
    private static final int LEVER_TILE = 70;
    static int keyDoor = 0;
    static Vector event = new Vector();
    /**
     * Decremented when an actor of type below 16 dies and clamped at zero there.
     */
    /**
     * Incremented when weapon kinds 21 and 23 place a shot.
     */
    /**
     * Raises the chance that types 6 and 7 spawn kind 24 and sets how many kind-21 spawns type 6
     * makes on stage 2.
     */
    static int enemyCount = 0;
    /**
     * Adds 5 to the drop chance percentage in updateActors.
     */
    static boolean hardMode = false;
    static boolean getItem = false;
    Image AICharImage;

    /**
     * Builds the save record in memory first and then stores it in the slot chosen by
     * menuSelect; every write here must mirror a read in loadGame in the same order and width.
     */
    private void saveGame() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(record);
        try {

            // writeByte keeps only the low 8 bits of each value, and writeShort the low 16 bits.
            stream.writeByte(chapter);
            stream.writeShort(player.x);
            stream.writeShort(player.y);
            stream.writeByte(lives);
            stream.writeByte(player.health);
            stream.writeByte(arrowCount);
            stream.writeByte(cameraX / 16);
            stream.writeByte(cameraY / 16);
            stream.writeByte(lightRadius);
            // Both timers are stored in tenths, so the remainder is lost; 57 is saved as 5 and
            // loaded back as 50.
            stream.writeByte(batteryTime / 10);
            stream.writeByte(holyWaterTimer / 10);

            // Item counters for score
            for (int i = 0; i < 8; i++)
                stream.writeByte(itemCounts[i]);

            // Each list is written as a one-byte count followed by an x,y byte pair per Cell;
            // loadGame masks the count with 0xff to read it back as 0 to 255.
            stream.writeByte(spawnedCells.size());
            for (int i = 0; i < spawnedCells.size(); i++) {
                Cell p = (Cell) spawnedCells.elementAt(i);
                stream.writeByte(p.col);
                stream.writeByte(p.row);
            }
            stream.writeByte(openedCells.size());
            for (int i = 0; i < openedCells.size(); i++) {
                Cell p = (Cell) openedCells.elementAt(i);
                stream.writeByte(p.col);
                stream.writeByte(p.row);
            }

            // Only actors with type below 16 or from 33 to 47 are saved, so the count is worked
            // out in a first pass before the records are written in a second.
            int dsize = 0;
            for (int i = 0; i < actors.size(); i++) {
                Skill skill = (Skill) actors.elementAt(i);
                if (skill.type < 16 || (skill.type > 32 && skill.type < 48)) {
                    dsize++;
                }
            }
            stream.writeByte(dsize);
            for (int i = 0; i < actors.size(); i++) {
                Skill skill = (Skill) actors.elementAt(i);
                // Exactly the complement of the test at the counting pass, so the count matches
                // the number of records written.
                if (skill.type >= 16 && (skill.type <= 32 || skill.type >= 48)) {
                    continue;
                }
                stream.writeShort(skill.x);
                stream.writeShort(skill.y);
                stream.writeByte(skill.type);
                stream.writeBoolean(skill.active);
                // health is stored in tenths; loadGame multiplies by 10, so 35 comes back as 30.
                stream.writeByte(skill.health / 10);
            }

            // Walks from the highest index down, setting bit 0 and then shifting, which leaves
            // hintShown[i] at bit i+1; the final >> 1 removes the extra shift. With only hintShown[0]
            // and hintShown[2] set, 5 is written.
            int records = 0;
            for (int i = hintShown.length - 1; i >= 0; i--) {
                if (hintShown[i])
                    records = records | 1;
                records <<= 1;
            }
            stream.writeInt(records >> 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Slot position counted in enumeration order, compared against menuSelect.
        int rec = 0;
        byte[] buffer = record.toByteArray();
        byte[] noSetData = new byte[0];
        try {
            // Opens the store, creating it if it does not exist.
            RecordStore rs = RecordStore.openRecordStore("rssave3", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, true);
            // A new store gets three empty records, one for each save slot.
            if (re.numRecords() == 0) {
                for (int i = 0; i < 3; ++i)
                    rs.addRecord(noSetData, 0, noSetData.length);
            }
            re.reset();
            // Steps through the records until the position equals menuSelect; a slot number
            // past the last record makes nextRecordId throw, which ends in the catch below without
            // storing anything.
            while (true) {
                int recordId = re.nextRecordId();
                if (rec == menuSelect) {
                    rs.setRecord(recordId, buffer, 0, buffer.length);
                    // The enumeration is released and the store closed only on the path that found
                    // the slot.
                    re.destroy();
                    rs.closeRecordStore();
                    break;
                }
                ++rec;
            }
        } catch (RecordStoreException recordStoreException) {
            recordStoreException.printStackTrace();
        }
        // Play resumes whether or not the save succeeded.
        state = GAME;
    }

    /**
     * Reads the slot chosen by menuSelect back into the static game state. Returns false only
     * when that slot's record holds no data, so getRecord returns null; a read or store failure is
     * printed and still gives true.
     */
    boolean loadGame() {
        try {
            RecordStore rs = RecordStore.openRecordStore("rssave3", true);
            RecordEnumeration re = rs.enumerateRecords(null, null, true);

            int rec = 0;
            // Same three-slot setup as saveGame, so loading from a new store finds empty slots and
            // reports false.
            if (re.numRecords() == 0) {
                byte[] noSetData = new byte[0];
                for (int i = 0; i < 3; ++i)
                    rs.addRecord(noSetData, 0, noSetData.length);
            }

            re.reset();
            while (true) {
                int recordId = re.nextRecordId();
                if (rec == menuSelect) {
                    if (rs.getRecord(recordId) == null) {
                        return false;
                    }
                    ByteArrayInputStream record = new ByteArrayInputStream(rs.getRecord(recordId));
                    DataInputStream stream = new DataInputStream(record);

                    try {
                        // Game updates are paused while fields are restored.
                        paused = true;

                        // chapter is read first so loadStage can set up that chapter; every saved
                        // value read after it is then applied on top of that setup.
                        chapter = stream.readByte();
                        // init the chapter
                        loadStage();

                        player.x = stream.readShort();
                        player.y = stream.readShort();
                        lives = stream.readByte();
                        player.health = stream.readByte();
                        arrowCount = stream.readByte();
                        // Scroll and timers undo the scaling done in saveGame, so values come back
                        // rounded down to multiples of 16 and 10.
                        cameraX = stream.readByte() * 16;
                        cameraY = stream.readByte() * 16;
                        lightRadius = stream.readByte();
                        batteryTime = stream.readByte() * 10;
                        holyWaterTimer = stream.readByte() * 10;
                        // The previous scroll is set equal to the restored one, leaving no scroll
                        // change for the next frame.
                        targetCameraX = cameraX;
                        targetCameraY = cameraY;
                        // The player restarts idle on frame 0, since action and frame are not
                        // saved.
                        player.state = IDLE;
                        player.timer = 0;
                        for (int i = 0; i < 8; i++) {
                            itemCounts[i] = stream.readByte();
                        }

                        // readByte is signed, so the count is masked to get 0 to 255 back; a
                        // stored 200 reads as -56 without the mask.
                        int dsize = stream.readByte() & 0xff;
                        for (int i = 0; i < dsize; i++) {
                            insertCell(spawnedCells, new Cell(stream.readByte(), stream.readByte()));
                        }
                        dsize = stream.readByte() & 0xff;
                        for (int i = 0; i < dsize; i++) {
                            insertCell(openedCells, new Cell(stream.readByte(), stream.readByte()));
                        }

                        dsize = stream.readByte();
                        for (int i = 0; i < dsize; i++) {
                            // Java evaluates arguments left to right, so this reads x, y, type and
                            // special in the same order saveGame wrote them.
                            Skill skill = new Skill(stream.readShort(), stream.readShort(), 0, 0, stream.readByte(),
                                    stream.readBoolean());
                            skill.health = stream.readByte() * 10;
                            // Type 0 is the player, so records with type 0 are read but not added
                            // back to the actor list.
                            if (skill.type != 0) {
                                insertSkill(actors, skill);
                            }
                        }
                        int records = stream.readInt();
                        // Rebuilds every flag from bit i of the saved mask, clearing those whose
                        // bit is 0.
                        for (int i = 0; i < hintShown.length; i++) {
                            if ((1 << i & records) != 0) {
                                hintShown[i] = true;
                            } else {
                                hintShown[i] = false;
                            }
                        }
                        stateTimer = 40;
                    } catch (EOFException eofe) {
                        eofe.printStackTrace();
                    }

                    re.destroy();
                    rs.closeRecordStore();
                    return true;
                }
                ++rec;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    // receive events from user
    void handlePlayKey(Integer key) {
        // Keys only act while no dialog is open; the queue is still emptied at the end either way.
        if (mechanismTimer == -1) {
            // For action values below 3 the player is snapped to the movement grid and stopped, so
            // each step starts from a cell boundary; x=21 becomes 16 and y=20 becomes 18.
            if (player.state < 3) {
                if (player.timer == 0)
                    player.state = IDLE;

                player.x = (player.x / 8) * 8;
                player.y = (player.y / 6) * 6;
                player.dx = 0;
                player.dy = 0;
            } else if (player.state == 7) {
                player.dx = 0;
                player.dy = 0;
            }

            // get the user input(keycode)
            int keyState = key != null ? key.intValue() : 0;
            if (keyState != 0 || lastKey != 0) {
                // Change direction
                if (player.state != 3 && player.state != DYING) {
                    // The tests run up, down, left, right and accept either the current key or
                    // lastKey, so an earlier match wins; with lastKey 1 and a new key 5 the player
                    // moves up. Directions set here are 3 up, 2 down, 1 left, 0 right.
                    if (keyState == 1 || lastKey == 1) {
                        player.dy = -6;
                        player.direction = 3;
                        panelX = 85;
                        baseline = 160;
                        animatePlayer();
                    } else if (keyState == 6 || lastKey == 6) {
                        player.dy = 6;
                        player.direction = 2;
                        panelX = 85;
                        baseline = 76;
                        animatePlayer();
                    } else if (keyState == 2 || lastKey == 2) {
                        // During action 7 only vertical movement is allowed.
                        if (player.state != 7) {
                            player.dx = -8;
                            player.direction = 1;
                            panelX = 133;
                            baseline = 124;
                            animatePlayer();
                        }
                    } else if ((keyState == 5 || lastKey == 5) && player.state != 7) {
                        player.dx = 8;
                        player.direction = 0;
                        panelX = 37;
                        baseline = 124;
                        animatePlayer();
                    }
                }

                // Keys 8 and 20 attack; any other key can open the item message, reset, or open
                // the menu.
                if (keyState != 8 && lastKey != 8 && keyState != 20 && lastKey != 20) {
                    // showing item message
                    if (keyState == 57) {
                        if (player.state != DYING) {
                            // The state becomes INVENTORY even when the cursor cell has no item.
                            state = INVENTORY;
                            // The cursor cell is turned into an index on a four-column grid;
                            // cursor (1, 2) gives 9. -1 from findItemSlot means nothing is shown.
                            int tmpItem = findItemSlot(cursorX + cursorY * 4);
                            if (tmpItem != -1)
                                showMessage(tmpItem);
                        }
                    } else if (keyState == 21) {
                        // Goes back to MAIN_MENU with stateTimer cleared and stateLimit at 40.
                        state = MAIN_MENU;
                        stateTimer = 0;
                        stateLimit = 40;
                    } else if (keyState == 48 && player.state != DYING) {
                        state = SAVE_MENU;
                        // menuSelect is also the save slot, so opening the menu always starts
                        // at the first slot.
                        menuSelect = 0;
                    }
                } else if (player.state != 7 && player.state != DYING && actionMode == 8) {
                    // attack
                    performAction(player);
                }
            }
        }
        // Emptied on every call, so keys queued while a dialog is open are dropped.
        keyQueue.removeAllElements();
    }

    /**
     * it selects one of eight texts, so it must be 0 to 7 or the array lookup throws.
     */
    void showMessage(final int it) {

        String[] item = { "\u5f3a\u529b\u84c4\u7535\u6c60\uff0c\u5149\u7ebf\u5f3a\u52b2\uff0c\u4f46\u592a\u8fc7\u6c89\u91cd\u3002",
                "\u8840\u8759\u8760\u7684\u7259\uff0c\u7ec6\u957f\u5c16\u9510\uff0c\u6709\u5267\u6bd2\uff01", "\u8840\u5305\uff0c\u6025\u6551\u5fc5\u5907\uff01", "\u666e\u901a\u5e72\u7535\u6c60\uff0c\u7535\u91cf\u6301\u4e45\uff0c\u4f46\u7167\u660e\u8303\u56f4\u7a0d\u5c0f\u3002",
                "\u6728\u4e43\u4f0a\u7684\u88f9\u5c38\u5e03\uff0c\u53c8\u81ed\u53c8\u957f\u2026\u2026", "\u5723\u6c34\uff0c\u996e\u7528\u4e4b\u540e\u6c14\u529b\u500d\u589e\uff01",
                "\u7532\u866b\u58f3\uff0c\u6cdb\u7740\u7eff\u5149\uff0c\u8d28\u5730\u575a\u786c\u3002", "\u9ab7\u9ac5\u817f\u9aa8\uff0c\u7565\u5e26\u60e8\u767d\uff0c\u6709\u70b9\u8d28\u5730\u575a\u786c\u3002" };
        messageOffset = 0;
        // The message length grows with the text's pixel width; a width of 210 gives (210 + 90) /
        // 3 = 100.
        animFrameMax = (font.stringWidth(item[it]) + 90) / 3;

    }

    /**
     * Input is handled before the camera update so the camera follows the position set by that
     * input.
     */
    private void initLevel() {
        handleInput();
        scrollMap();
    }

    /** Main game update. */
    private void updateActors() {
        // vectorSize is cached, so each removal below also lowers i and vectorSize; otherwise the
        // next element, which shifts into slot i, would be skipped.
        int vectorSize = actors.size();
        for (int i = 0; i < vectorSize; i++) {
            Skill skill = (Skill) actors.elementAt(i);
            // A type-24 actor fires once, when its row equals (y - 6) / 12 (y=42 gives row 3) and
            // charges is not yet 1; charges = 1 then stops it from firing again.
            if (skill.type == 24 && skill.row == (skill.y - 6) / 12 && skill.charges != 1) {
                skill.state = DYING;
                skill.timer = 4;
                skill.charges = 1;
                // The 40 damage lands only if the player is in the same row, in the matching
                // column, and actionCooldown is exactly 32 on this frame.
                if (player.row == skill.row && (player.column == skill.column || player.column == skill.charges)
                        && actionCooldown == 32) {
                    applyDamage(skill, player, 40);
                }
            }
            // types 6 and 7 only act once the chapter's flag is set
            if (skill.type != 6 && skill.type != 7) {
                updateAI(skill);
            } else if (chapter == 2 && hintShown[7]) {
                updateAI(skill);
            } else if (chapter == 3 && hintShown[7]) {
                updateAI(skill);
            } else if (chapter == 4 && hintShown[5]) {
                updateAI(skill);
            } else if (chapter == 5 && hintShown[7]) {
                updateAI(skill);
            }
            // Both flags are cleared before moveEntity so the new values describe this
            // frame alone.
            skill.flags[0] = skill.flags[1] = false;
            moveEntity(skill);
            // A true result is handled as the actor having left the list, so the index and size
            // are pulled back.
            if (turnAtObstacle(skill, i)) {
                --i;
                --vectorSize;
            }
            moveMarker(skill);
            updateTilePosition(skill);
            // Actor death handling.
            if (advanceFrame(skill, 1, 8)) {
                if (skill.type < 0x10) {
                    enemyCount--;
                    if (enemyCount < 0)
                        enemyCount = 0;
                }
                // r is drawn once and compared against both drop thresholds below.
                int r = randomInt(100);
                if (!skill.active) {
                    if (skill.type == 64) {
                        actors.removeElement(skill);
                        --i;
                        --vectorSize;
                    } else if (skill.type == 66) {
                        actors.removeElement(skill);
                        // A dying type-66 actor writes tile 23 into the cell below its row.
                        tileMap[skill.row + 1][skill.column] = 23;
                        --i;
                        --vectorSize;
                    } else {
                        // With 20 arrows the chance is (50 - 20) / 5 + 5 = 11, or 16 in hard mode;
                        // r below 11 gives state 41, r from 11 to 15 gives state 35 (11 * 3 / 2 =
                        // 16), anything else removes the actor. With 80 arrows the chance is -1
                        // and nothing drops.
                        int dropChance = (50 - arrowCount) / 5 + 5;
                        if (hardMode)
                            dropChance += 5;
                        if (r < dropChance) {
                            setState(skill, 41);
                        } else if (r < (dropChance * 3) / 2) {
                            setState(skill, 35);
                        } else {
                            actors.removeElement(skill);
                            --i;
                            --vectorSize;
                        }
                    }
                } else {
                    // Special actors are handled by type, and some of them change the game state
                    // instead of simply disappearing.
                    switch (skill.type) {
                    case 0:
                        // The stage ends at once; returning here skips the remaining actors and
                        // sortSkills for this frame.
                        state = MISSION_FAILED;
                        stateTimer = 0;
                        player.timer = 6;
                        return;
                    case 1:
                        setState(skill, 34);
                        break;
                    case 3:
                        setState(skill, 40);
                        break;
                    case 4:
                        setState(skill, 37);
                        break;
                    case 5:
                        setState(skill, 39);
                        break;
                    case 6:
                        clearGate();
                        actors.removeElement(skill);
                        --i;
                        --vectorSize;
                        break;
                    case 7:
                        state = INIT_STORY;
                        stateTimer = 0;
                        // The banner is shown with the values 100 and 90 and the state moves to
                        // INIT_STORY.
                        wrapText("         \u597d\u4e00\u53ea\u51f6\u9669\u7684\u602a\u7269\uff01"
                                + "\u8981\u771f\u8ba9\u201c731-E\u201d\u62ff\u5230\u5b83\u7684\u5c38\u6bd2\uff0c"
                                + "\u540e\u679c\u4e0d\u582a\u8bbe\u60f3\u2026\u2026" + "\u6c99\u6770\u73af\u987e\u56db\u5468\uff0c"
                                + "\u7a81\u7136\u53d1\u73b0\u5899\u89d2\u4e0b\u6709\u4e9b\u5f02\u6837\uff1a"
                                + "\u4e00\u4e2a\u964c\u751f\u811a\u5370\uff01\u96be\u9053\u8fd8\u6709\u4e00\u4e2a\u4eba\uff1f"
                                + "\u521a\u624d\u602a\u7269\u8eab\u4f53\u91cc\u7684\uff0c\u771f\u7684\u662f\u5c0f\u7530\u5417\uff1f"
                                + "\u4e00\u80a1\u5bd2\u610f\u4ece\u6c99\u6770\u5fc3\u5e95\u609a\u7136\u751f\u8d77\u2026\u2026"
                                + "\u9884\u77e5\u540e\u4e8b\u5982\u4f55\uff0c\u656c\u8bf7\u671f\u5f85\u7eed\u4f5c\uff01", 100, 90);
                        active = true;
                        actors.removeElement(skill);
                        --i;
                        --vectorSize;
                        break;
                    case 21:
                        // A special type-21 actor is not removed; it turns into an ordinary type-1
                        // actor with 20 health.
                        skill.type = 1;
                        skill.state = IDLE;
                        skill.health = 20;
                        skill.active = false;
                        break;
                    case 23:
                        // direction is used as a counter: each death lowers it, and only when it
                        // drops below zero is the actor removed, with enemyCount lowered here
                        // without the clamp used above.
                        if (--skill.direction < 0) {
                            enemyCount--;
                            actors.removeElement(skill);
                            --i;
                            --vectorSize;
                        } else
                            skill.timer = 0;
                        break;
                    case 24:
                        actors.removeElement(skill);
                        --i;
                        --vectorSize;
                        skill.active = false;
                        break;
                    default:
                        actors.removeElement(skill);
                        --i;
                        --vectorSize;
                        skill.active = false;
                    }
                }
            }
        }

        // Runs once after the whole pass over the list.
        sortSkills(actors);
    }

    /**
     * Clears two fixed tiles to 0 for chapters 2, 3 and 4 and changes nothing in any other
     * chapter; updateActors calls it when a special type-6 actor dies.
     */
    public void clearGate() {
        if (chapter == 2) {
            tileMap[38][13] = 0;
            tileMap[37][13] = 0;
        } else if (chapter == 3) {
            tileMap[25][12] = 0;
            tileMap[24][12] = 0;
        } else if (chapter == 4) {
            tileMap[36][4] = 0;
            tileMap[37][4] = 0;
        }
    }

    /**
     * Determine which tile the player is facing.
     */
    private Rect findTarget(int action) {
        // -1 and any unhandled action give null; otherwise the first matching tile in the checking
        // order is returned as a Rect of 0 or 1, 0, row and column.
        if (action != -1) {
            switch (action) {
            // Looks for DOOR_TILE above the player, then below, each at the player's column
            // and the column to its left, skipping rows off the map.
            case 1:
                if (player.row > 0) {
                    if (tileMap[player.row - 1][player.column] == DOOR_TILE) {
                        return new Rect(0, 0, player.row - 1, player.column);
                    }
                    if (player.column > 0 && tileMap[player.row - 1][player.column - 1] == DOOR_TILE) {
                        return new Rect(0, 0, player.row - 1, player.column - 1);
                    }
                }
                if (player.row < tileMap.length - 1) {
                    if (tileMap[player.row + 1][player.column] == DOOR_TILE) {
                        return new Rect(0, 0, player.row + 1, player.column);
                    }
                    if (player.column > 0 && tileMap[player.row + 1][player.column - 1] == DOOR_TILE) {
                        return new Rect(0, 0, player.row + 1, player.column - 1);
                    }
                }
                break;
            case 4:
                // The tile below is compared by absolute value, so both RING_TILE and its negative
                // match.
                if (player.row > 0 && Math.abs(tileMap[player.row + 1][player.column]) == RING_TILE) {
                    return new Rect(0, 0, player.row + 1, player.column);
                }
                // Facing uses handleInput's codes; facing left (1) searches two columns left,
                // facing right (0) one column right, each in the player's row, then above, then
                // below.
                if (player.direction == 1) {
                    if (tileMap[player.row][player.column - 2] == LEVER_TILE) {
                        return new Rect(1, 0, player.row, player.column - 2);
                    }
                    if (player.row > 0 && tileMap[player.row - 1][player.column - 2] == LEVER_TILE) {
                        return new Rect(1, 0, player.row - 1, player.column - 2);
                    }
                    if (player.row < mapTilesX && tileMap[player.row + 1][player.column - 2] == LEVER_TILE) {
                        return new Rect(1, 0, player.row + 1, player.column - 2);
                    }
                    break;
                }
                if (player.direction == 0) {
                    if (tileMap[player.row][player.column + 1] == LEVER_TILE) {
                        return new Rect(1, 0, player.row, player.column + 1);
                    }
                    if (tileMap[player.row - 1][player.column + 1] == LEVER_TILE) {
                        return new Rect(1, 0, player.row - 1, player.column + 1);
                    }
                    if (tileMap[player.row + 1][player.column + 1] == LEVER_TILE) {
                        return new Rect(1, 0, player.row + 1, player.column + 1);
                    }
                    break;
                }
                // Facing down (2) or up (3) checks the row below or above, at the player's column,
                // then left, then right.
                if (player.direction == 2) {
                    if (tileMap[player.row + 1][player.column] == LEVER_TILE) {
                        return new Rect(1, 0, player.row + 1, player.column);
                    }
                    if (tileMap[player.row + 1][player.column - 1] == LEVER_TILE) {
                        return new Rect(1, 0, player.row + 1, player.column - 1);
                    }
                    if (tileMap[player.row + 1][player.column + 1] == LEVER_TILE) {
                        return new Rect(1, 0, player.row + 1, player.column + 1);
                    }
                    break;
                }
                if (player.direction == 3) {
                    if (tileMap[player.row - 1][player.column] == LEVER_TILE) {
                        return new Rect(1, 0, player.row - 1, player.column);
                    }
                    if (tileMap[player.row - 1][player.column - 1] == LEVER_TILE) {
                        return new Rect(1, 0, player.row - 1, player.column - 1);
                    }
                    if (tileMap[player.row - 1][player.column + 1] == LEVER_TILE) {
                        return new Rect(1, 0, player.row - 1, player.column + 1);
                    }
                }
                break;
            case 6:
                // Same search pattern as action 4, looking for BOMB_TILE.
                if (player.direction == 1) {
                    if (tileMap[player.row][player.column - 2] == BOMB_TILE) {
                        return new Rect(1, 0, player.row, player.column - 2);
                    }
                    if (player.row > 0 && tileMap[player.row - 1][player.column - 2] == BOMB_TILE) {
                        return new Rect(1, 0, player.row - 1, player.column - 2);
                    }
                    if (player.row < mapTilesX && tileMap[player.row + 1][player.column - 2] == BOMB_TILE) {
                        return new Rect(1, 0, player.row + 1, player.column - 2);
                    }
                    break;
                }
                if (player.direction == 0) {
                    if (tileMap[player.row][player.column + 1] == BOMB_TILE) {
                        return new Rect(1, 0, player.row, player.column + 1);
                    }
                    if (tileMap[player.row - 1][player.column + 1] == BOMB_TILE) {
                        return new Rect(1, 0, player.row - 1, player.column + 1);
                    }
                    if (tileMap[player.row + 1][player.column + 1] == BOMB_TILE) {
                        return new Rect(1, 0, player.row + 1, player.column + 1);
                    }
                    break;
                }
                if (player.direction == 2) {
                    if (tileMap[player.row + 1][player.column] == BOMB_TILE) {
                        return new Rect(1, 0, player.row + 1, player.column);
                    }
                    if (tileMap[player.row + 1][player.column - 1] == BOMB_TILE) {
                        return new Rect(1, 0, player.row + 1, player.column - 1);
                    }
                    if (tileMap[player.row + 1][player.column + 1] == BOMB_TILE) {
                        return new Rect(1, 0, player.row + 1, player.column + 1);
                    }
                    break;
                }
                if (player.direction == 3) {
                    if (tileMap[player.row - 1][player.column] == BOMB_TILE) {
                        return new Rect(1, 0, player.row - 1, player.column);
                    }
                    if (tileMap[player.row - 1][player.column - 1] == BOMB_TILE) {
                        return new Rect(1, 0, player.row - 1, player.column - 1);
                    }
                    if (tileMap[player.row - 1][player.column + 1] == BOMB_TILE) {
                        return new Rect(1, 0, player.row - 1, player.column + 1);
                    }
                }
                break;
            case 7:
                // Only the tile directly above the player is checked for STATUE_TILE.
                if (player.row > 0 && tileMap[player.row - 1][player.column] == STATUE_TILE) {
                    return new Rect(0, 0, player.row - 1, player.column);
                }
                break;
            default:
                break;
            }
        }
        return null;
    }

	/*
	 * Runs the per-frame world logic on a grid of byte tiles (rows 12 units high, columns 16 wide),
	 * all through static state that the canvas and actors share. updateEvents is the frame entry
	 * point: it moves a falling block, drives a switch mechanism, applies trap damage and counts down
	 * the battery. A mechanism runs in order: updateEvents reaches frame 8, startMechanism builds the
	 * camera path, then stepMechanism replays it frame by frame. The remaining helpers look up
	 * inventory slots, show one-time hints and derive an actor's tile cell from its pixel position.
	 */
    static int effectTimer = 0;
    /**
     * Holds one Integer per camera segment, filled by startMechanism and cleared by stepMechanism
     * when it finishes.
     */
    static Vector segmentLengths = new Vector();
    Image[][] images;
    Image foreground;

    private void updateEvents() {
        // a falling block moves down one row every fourth frame until it lands
        if (fallColumn != -1 && fallRow != -1 && animTick % 4 == 0) {
            // The old cell is recorded before fallRow advances, so the cell being vacated is
            // marked changed as well.
            insertCell(openedCells, new Cell(fallColumn, fallRow));
            fallRow++;
            int column = fallColumn;
            // The block keeps falling only while the next row is inside the map and its tile
            // magnitude is above 16. Otherwise it stops with tile 7 and fallColumn returns to -1.
            if (fallRow < tileMap.length && Math.abs(tileMap[fallRow][fallColumn]) > 16) {
                tileMap[fallRow][fallColumn] = 6;
            } else {
                tileMap[fallRow][fallColumn] = 7;
                fallColumn = -1;
            }
        }
        if (mechanismTimer != -1) {
            mechanismTimer++;
            // Frame 8 halts the player, sets the switch tile for the mechanism type and builds the
            // path from the matching trigger list. switchPos.width is used as the row index here,
            // matching the comparison in startMechanism.
            if (mechanismTimer == 8) {
                player.dx = 0;
                player.dy = 0;
                player.state = IDLE;
                if (mechanismType == 1) {
                    tileMap[switchPos.width][switchPos.height] = 72;
                    startMechanism(eventLists[2]);
                } else if (mechanismType == 2) {
                    tileMap[switchPos.width][switchPos.height] = 78;
                    startMechanism(eventLists[0]);
                } else if (mechanismType == 3) {
                    tileMap[switchPos.width][switchPos.height] = 76;
                    startMechanism(eventLists[1]);
                }
            } else {
                // Only type 2 changes the trigger's own tile at frame 20, which falls inside the
                // first camera pan.
                if (mechanismTimer == 20) {
                    switch (mechanismType) {
                        case 2:
                            tileMap[activeTrigger.row][activeTrigger.col] = 73;
                            break;
                        default:
                            break;
                    }
                }
                if (mechanismTimer > 8) {
                    stepMechanism(mechanismTimer);
                }
            }
        }
        // All four conditions must hold. For example, animTick % 16 = 2 gives |2 - 8| = 6 > 3
        // and fires, while 8 gives 0 and does not, so the trap is live for phases 0–4 and 12–15.
        // actionCooldown is reset to 0, which blocks repeats until it reads 32 again.
        if (effectTimer == 0 && tileMap[player.row][player.column] == 71 && Math.abs(animTick % 16 - 8) > 3 && actionCooldown == 32) {
            applyDamage(null, player, 60);
            actionCooldown = 0;
        }
        if (effectTimer != 0) {
            effectTimer++;
        }
        // The battery drains only while no mechanism is running. On reaching zero it shows a
        // message and drops lightRadius back to its initial 54.
        if (batteryTime != 0 && mechanismTimer == -1) {
            batteryTime--;
            if (batteryTime == 0) {
                state = 88;
                messageOffset = 0;
                wrapText("\u7535\u6c60\u7528\u5b8c\u4e86\uff01", 100, 20);
                lightRadius = 54;
            }
        }
    }

    /**
     * Replays segmentLengths as a timeline that starts at frame 16. Each segment begins at start,
     * reaches its target after its length in frames, and lingers 16 more frames, except the last
     * segment, which lingers none. With lengths [3, 5]: segment 0 runs 16→19→35 and segment 1 runs
     * 35→40. The camera returns at 35, and the loop falls through and finishes at 41. Every event
     * frame returns early, so only one action happens per frame.
     */
    private void stepMechanism(int time) {
        int size = segmentLengths.size();
        int start = 16;
        Vector targets = activeTrigger.cells;
        for (int index = 0; index < size; index++) {
            int arrive = start + ((Integer) segmentLengths.elementAt(index)).intValue();
            // end is the start of the next segment, and the loop carries it forward through `start
            // = end`.
            int end = arrive + (index == size - 1 ? 0 : 16);
            if (time == start) {
                // the last segment pans the camera back to where it was
                if (index == size - 1) {
                    targetCameraX = lastCameraX;
                    targetCameraY = lastCameraY;
                } else {
                    // Types 2 and 3 store targets in pairs, so the camera aims at the first cell
                    // of pair `index`.
                    Cell cell = (Cell) targets.elementAt(mechanismType != 1 ? 2 * index : index);
                    int x = cell.col * 16;
                    // Converts the row to units of 12, then rounds down to a multiple of 16. For
                    // example, row 5 gives 60, and 60 / 16 * 16 = 48.
                    int y = cell.row * 12 / 16 * 16;
                    int left = x - 80;
                    int top = y - 96;
                    // The offsets 80 and 96 centre a 16-unit cell in a 176 × 208 window, clamped
                    // to the map. For example, column 20 gives left = 240, and with mapWidth 400
                    // it is clamped to 224.
                    targetCameraX = Math.min(mapWidth - 176, Math.max(0, left));
                    targetCameraY = Math.min(mapHeight - 208, Math.max(0, top));
                }
                return;
            }
            if (time == arrive) {
                switch (mechanismType) {
                    case 1:
                        if (index != size - 1) {
                            Cell cell = (Cell) targets.elementAt(index);
                            int row = cell.row;
                            int col = cell.col;
                            tileMap[row][col] = 77;
                            // Records when the type-1 target tile switched to 77. Eight frames
                            // later, the branch at arrive + 8 replaces it with the 8 / -8 pair.
                            markTime = arrive;
                        }
                        break;
                    case 2:
                        if (index != size - 1) {
                            Cell cell = (Cell) targets.elementAt(2 * index);
                            Cell cell1 = (Cell) targets.elementAt(2 * index + 1);
                            int row = cell.row;
                            int col = cell.col;
                            int row1 = cell1.row;
                            int col1 = cell1.col;
                            tileMap[row][col] = 0;
                            tileMap[row1][col1] = 0;
                            // Both cells of the pair are cleared, and each spawns an actor 24
                            // units above its cell, moving at speed -2 (left cell) or +2 (right
                            // cell).
                            Skill left = new Skill(col * 16, row * 12 - 24, -2, 0, 66, false);
                            Skill right = new Skill(col1 * 16, row1 * 12 - 24, 2, 0, 66, false);
                            left.state = DYING;
                            right.state = DYING;
                            insertSkill(actors, left);
                            insertSkill(actors, right);
                        }
                        break;
                    case 3:
                        if (index != size - 1) {
                            Cell cell = (Cell) targets.elementAt(2 * index);
                            tileMap[cell.row][cell.col] = 74;
                            Cell cell1 = (Cell) targets.elementAt(2 * index + 1);
                            tileMap[cell1.row][cell1.col] = 74;
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            if (time == arrive + 8) {
                if (mechanismType == 1 && index != size - 1) {
                    Cell cell = (Cell) targets.elementAt(index);
                    int row = cell.row;
                    int col = cell.col;
                    tileMap[row][col] = 8;
                    tileMap[row][col + 1] = -8;
                }
                return;
            }
            // Before this segment's end nothing happens, so the timer simply keeps counting.
            if (time < end) {
                return;
            }
            start = end;
        }
        // Reached one frame after the last segment's arrival. It ends the mechanism, marks the
        // trigger cell changed, restores controls and empties the path so the next run starts
        // fresh.
        mechanismTimer = -1;
        insertCell(openedCells, new Cell(activeTrigger.col, activeTrigger.row));
        controlsEnabled = true;
        segmentLengths.removeAllElements();
    }

    /**
     * Finds the trigger at switchPos, makes it activeTrigger and appends one segment length per
     * target, plus one to come back. The camera cell is cameraX / 16 by cameraY / 16. If no
     * trigger matches, nothing is added and activeTrigger keeps its previous value.
     */
    private void startMechanism(Vector triggers) {
        int row = 0;
        int column = 0;
        // The saved position is what the last segment in stepMechanism pans back to.
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        int cameraColumn = cameraX / 16;
        int cameraRow = cameraY / 16;
        Cell previous = new Cell(cameraColumn, cameraRow);
        int index = 0;
        while (index < triggers.size()) {
            Zone trigger = (Zone) triggers.elementAt(index);
            if (trigger.row != switchPos.width || trigger.col != switchPos.height) {
                index++;
                continue;
            }
            activeTrigger = trigger;
            Vector targets = trigger.cells;
            int size = targets.size();
            int step = mechanismType != 1 ? 2 : 1;
            // travel time of each camera segment is the longer axis distance between targets
            for (int t = 0; t < size; t += step) {
                Cell cell = (Cell) targets.elementAt(t);
                int rowDistance = Math.abs(cell.row - previous.row);
                int colDistance = Math.abs(cell.col - previous.col);
                segmentLengths.addElement(new Integer(Math.max(rowDistance, colDistance)));
                previous = cell;
            }
            Cell camera = new Cell(cameraColumn, cameraRow);
            int rowDistance = Math.abs(camera.row - previous.row);
            int colDistance = Math.abs(camera.col - previous.col);
            segmentLengths.addElement(new Integer(Math.max(rowDistance, colDistance)));
            break;
        }
    }

    /**
     * Returns the array position of the index-th non-empty slot, skipping empty ones, or -1 if
     * there are fewer. For example, with slots [0, 5, 0, 3], index 1 returns 3.
     */
    private int findItemSlot(int index) {
        int found = 0;
        for (int slot = 0; slot < itemCounts.length; slot++) {
            if (itemCounts[slot] != 0) {
                if (found == index) {
                    return slot;
                }
                found++;
            }
        }
        return -1;
    }

    private void checkHints(Skill actor) {
        byte tile = tileMap[actor.row][actor.column];
        byte above = 0;
        if (actor.row > 0) {
            above = tileMap[actor.row - 1][actor.column];
        }
        // The tile directly above the actor is checked; the top row has no tile above and reads as
        // 0. The refill happens only while arrows are below 50.
        if (above == 24 && arrowCount < 50) {
            arrowCount = 50;
            if (soundSetting == 0) {
                controller.playAttack();
            }
            state = 88;
            messageOffset = 0;
            if (soundSetting == 0) {
                controller.playAttack();
            }
            wrapText("\u53d6\u6ee1\u4e86\u5f13\u7bad", 132, font.getHeight() * 2);
        }
        // tiles 113..127 mark spots that show a one-time hint for the current floor
        if (tile > 112 && tile < 128) {
            // Hint tiles map in order, so tile 113 is hint 0. The hintShown flag stops a hint from
            // reappearing on the same floor.
            int hint = tile - 113;
            if (!hintShown[hint]) {
                state = 8;
                String[] texts = null;
                if (chapter == 1) {
                    texts = new String[]{"\u60f3\u4e0d\u5230\u5728\u80e1\u592b\u53e4\u5893\u4e2d\u8fd8\u6709\u8fd9\u6837\u4e00\u6761\u79d8\u5bc6\u901a\u9053\u2026\u2026\u8fd9\u9634\u68ee\u68ee\u7684\u5730\u65b9\uff0c\u771f\u4e0d\u8ba9\u4eba\u8212\u670d\u2026\u2026",
                            "\u95e8\u4e0a\u7684\u51f9\u69fd\u662f\u94a5\u5319\u5b54\u5427\uff1f\u5982\u679c\u6709\u5c16\u957f\u7684\u4e1c\u897f\uff0c\u6211\u7684\u5f00\u9501\u672f\u5c31\u80fd\u6d3e\u4e0a\u7528\u573a\u4e86\uff01\uff08\u63099\u6253\u5f00\u9053\u5177\u83dc\u5355\uff09",
                            "\u57c3\u53ca\u53e4\u6587\u660e\u786e\u5b9e\u4ee4\u4eba\u60ca\u4f69\uff0c\u51e0\u5343\u5e74\u524d\u7684\u5893\u5ba4\u91cc\u5c45\u7136\u85cf\u6709\u7535\u6c60\uff01",
                            "\u8fd9\u9ab7\u9ac5\u5934\u5e94\u8be5\u662f\u6253\u5f00\u673a\u5173\u7684\u5173\u952e\u6240\u5728\uff0c\u627e\u4e2a\u575a\u786c\u7684\u5bb6\u4f19\u8bd5\u8bd5\u3002",
                            "\u4f3c\u4e4e\u8d8a\u6765\u8d8a\u6df1\u5165\u4e86",
                            "\u6709\u4e2a\u94dc\u73af\u2026\u2026\u8981\u4e0b\u53bb\u53ea\u5f97\u7ed1\u6839\u7ef3\u5b50\u4ec0\u4e48\u7684\u2026\u2026",
                            "\u5982\u679c\u5b83\u505c\u4e0b\u6765\u6216\u8bb8\u4f1a\u597d\u4e00\u70b9\uff0c\u6216\u8bb8\u673a\u5173\u5c31\u5728\u4e0d\u8fdc\u5904\uff01",
                            "", "\u597d\u591a\u77f3\u68fa\uff01\uff01",
                            "\u8fd9\u77f3\u68fa\u91cc\u4e0d\u4f1a\u722c\u51fa\u4ec0\u4e48\u602a\u7269\u5427\uff1f"};
                } else if (chapter == 2) {
                    texts = new String[]{"\u53c8\u6df1\u5165\u5730\u5e95\u4e00\u5c42\uff0c\u5c31\u7b97\u8fd9\u662f\u6761\u901a\u5f80\u5730\u72f1\u7684\u8def\uff0c\u5c0f\u7530\uff0c\u6211\u4e5f\u8981\u628a\u4f60\u63ea\u56de\u6765\uff01",
                            "\u548c\u4e0a\u4e00\u5c42\u540c\u6837\u7684\u96d5\u50cf\uff0c\u6253\u5f00\u96d5\u50cf\u7684\u9ab7\u9ac5\u5934\u5374\u4e0d\u5728\u9644\u8fd1\uff0c\u771f\u662f\u9ebb\u70e6\u2026\u2026",
                            "\u7ec8\u4e8e\u627e\u5230\uff01",
                            "\u4e0d\u77e5\u9053\u662f\u4e0d\u662f\u5e7b\u89c9\uff0c\u8fd9\u4e00\u5c0a\u5c0a\u96d5\u50cf\u76f4\u76ef\u76ef\u5730\u770b\u7740\u6211\u2026\u2026",
                            "\u4e00\u4e2a\u8f6c\uff0c\u4e00\u4e2a\u4e0d\u8f6c\u2026\u2026\u5514\u2026\u2026",
                            "\u8981\u662f\u6709\u5305\u70df\uff0c\u771f\u60f3\u5750\u7740\u62bd\u4f1a\u3002",
                            "\u8fd9\u80a1\u8150\u70c2\u5473\u2026\u2026\u4e0d\u80fd\u547c\u5438\u4e86\uff01",
                            "\u8fd9\u53ea\u6728\u4e43\u4f0a\u2026\u2026\u8ddf\u521a\u624d\u9047\u5230\u7684\u90a3\u4e9b\u2026\u2026\u5b8c\u5168\u4e0d\u4e00\u6837\u4e86\uff01"};
                } else if (chapter == 3) {
                    texts = new String[]{"\u5582\uff0c\u8840\u8759\u8760\u4eec\uff01\u9732\u51fa\u4f60\u4eec\u7684\u7360\u7259\u5427\uff01\u8001\u5b50\u6b63\u7f3a\u94a5\u5319\u5462\uff01",
                            "\u6253\u5f00\u96d5\u50cf\u7684\u65b9\u6cd5\u66f4\u9ebb\u70e6\u4e86\u2026\u2026",
                            "\u6211\u7684\u5929\uff01\u4e24\u6247\u77f3\u95e8\uff1f\u8fd9\u91cc\u9762\u85cf\u4e86\u6cd5\u8001\u7684\u5b9d\u85cf\u4e0d\u6210\uff1f\uff01",
                            "\u6709\u4e86\u5723\u6c34\uff0c\u67d0\u4e9b\u602a\u7269\u786e\u5b9e\u597d\u5bf9\u4ed8\u4e0d\u5c11\uff01",
                            "\u8fd9\u53c8\u81ed\u53c8\u957f\u7684\u88f9\u5c38\u5e03\u2026\u2026\u771f\u5934\u75bc\u2026\u2026",
                            "\u8150\u70c2\u7684\u5473\u9053\u6bd4\u521a\u624d\u8fd8\u5f3a\u70c8\uff0c\u4f30\u8ba1\u53c8\u662f\u4e00\u53ea\u4e0d\u597d\u5bf9\u4ed8\u7684\u6728\u4e43\u4f0a\uff01",
                            "\u8fd9\u4e9b\u96d5\u50cf\u653e\u7f6e\u4f4d\u7f6e\u8ddf\u524d\u9762\u7684\u5893\u5ba4\u4e0d\u5927\u4e00\u6837\uff0c\u5168\u90fd\u9762\u671d\u5899\u58c1\uff0c\u662f\u5728\u5fcf\u6094\u751f\u524d\u7684\u7f6a\u5b7d\u5417\uff1f",
                            "\u53c8\u662f\u4f60\uff1f"};
                } else if (chapter == 4) {
                    texts = new String[]{"\u55ef\u2026\u2026\u597d\u50cf\u5df2\u7ecf\u4e60\u60ef\u8fd9\u4e2a\u9b3c\u5730\u65b9\u4e86\u2026\u2026",
                            "\u8fd9\u4e00\u533a\u5730\u5f62\u770b\u5f97\u6211\u773c\u82b1\u7f2d\u4e71\u2026\u2026",
                            "\u867d\u7136\u5730\u5f62\u590d\u6742\uff0c\u4e0d\u8fc7\u901a\u5f80\u4e0b\u4e00\u533a\u7684\u4e3b\u5e72\u9053\u5374\u8fd9\u4e48\u7b80\u5355\uff0c\u8fd9\u4e2a\u5730\u65b9\u2014\u2014\u4e00\u4e0d\u6ce8\u610f\uff0c\u5c31\u8981\u88ab\u8ff7\u60d1\u5f97\u56e2\u56e2\u8f6c\u2026\u2026",
                            "\u6709\u56db\u4e2a\u5165\u53e3\uff0c\u51ed\u611f\u89c9\u5148\u8d70\u8fd9\u4e00\u4e2a\u5427\uff01\u3002",
                            "\u9501\u5f97\u8fd9\u4e48\u7d27\uff0c\u623f\u95f4\u91cc\u5c45\u7136\u4ec0\u4e48\u4e5f\u6ca1\u6709\u2026\u2026",
                            "\u54c8\u54c8\uff01\u8001\u670b\u53cb\uff0c\u53c8\u89c1\u9762\u4e86\uff01\uff08\u4e0d\u8fc7\u597d\u50cf\u6bcf\u89c1\u4e00\u6b21\uff0c\u81ed\u5473\u548c\u6740\u6c14\u90fd\u91cd\u51e0\u5206\u4e86\uff01\uff09"};
                } else if (chapter == 5) {
                    texts = new String[]{"\u8ffd\u4e86\u56db\u5c42\u5893\u5ba4\uff0c\u7adf\u7136\u6ca1\u627e\u5230\u6709\u5173\u5c0f\u7530\u7684\u4efb\u4f55\u7ebf\u7d22\uff0c\u96be\u9053\u4ed6\u6ca1\u6709\u8fdb\u6765\uff1f",
                            "\u6b7b\u8def\u4e00\u6761\uff01",
                            "\u5582\uff01\u5de6\u53f3\uff01\u522b\u76ef\u7740\u6211\u770b\uff01",
                            "\u597d\u957f\u4e00\u6761\u8d70\u5eca\uff0c\u56db\u5468\u9759\u6084\u6084\u7684\uff0c\u8fde\u9634\u98ce\u4e5f\u4e0d\u522e\u8d77\u4e00\u9635\u534a\u9635\u2026\u2026\u4e0d\u8fc7\u2026\u2026\u5728\u8fd9\u6df1\u9677\u5730\u5e95\u7684\u5730\u65b9\uff0c\u7adf\u7136\u8fd8\u6709\u6c27\u6c14\uff0c\u6709\u70b9\u4e0d\u540c\u5bfb\u5e38\uff01\u3002",
                            "\u597d\u51e0\u6761\u8def\u90fd\u8d70\u4e0d\u901a\uff0c\u8bd5\u8bd5\u8fd9\u6761\uff01",
                            "\u6211\u6562\u6253\u8d4c\uff0c\u5982\u679c\u5c0f\u7530\u5728\u53e4\u5893\u91cc\uff0c\u6211\u4f1a\u611f\u89c9\u5f97\u5230\u4ed6\u7684\u5b58\u5728\uff0c\u7136\u800c\uff0c\u6211\u73b0\u5728\u53ea\u80fd\u611f\u89c9\u5230\u90a3\u4e9b\u975e\u4eba\u7c7b\u7684\u4e1c\u897f\u2026\u2026",
                            "\u641e\u5b9a\uff01",
                            "\u6c99\u6770\uff1a\u90a3\u53ea\u602a\u7269\uff01\uff01\u7ed9\u6211\u7684\u611f\u89c9\u5f88\u4e0d\u597d\uff01\uff01\u56e0\u4e3a\u2026\u2026\u6211\u7adf\u7136\u5b8c\u5168\u611f\u89c9\u4e0d\u5230\u4ed6\u7684\u4efb\u4f55\u6c14\u606f\u2026\u2026\u5305\u62ec\u6740\u6c14\u2026\u2026\n\u602a\u7269\uff1a\u560e\u560e\u2026\u2026\u6211\u2026\u2026\u662f\u2026\u2026\u2026\u2026\n\u6c99\u6770\uff1a\u65e5\u6587\uff01\uff01\uff1f\u4ed6\u5728\u8bf4\u65e5\u6587\uff1f\uff1f\u57c3\u53ca\u7684\u6728\u4e43\u4f0a\u4f1a\u8bf4\u65e5\u6587\uff1f\uff1f\n\u602a\u7269\uff1a\u6211\u2026\u2026\u662f\u2026\u2026\u5c0f\u2026\u2026\u7530\u2026\u2026\u2026\u6551\u2026\u2026\u6551\u2026\u2026\n\u6c99\u6770\uff1a\u5c0f\u7530\uff1f\u4f60\u662f\u5c0f\u7530\uff01\n\u602a\u7269\uff1a\u5636\u2026\u2026\u560e\u2026\u2026\u5636\u2026\u2026\u560e\u2026\u2026\n\u6c99\u6770\uff1a\u5c0f\u7530\u88ab\u8fd9\u53ea\u6728\u4e43\u4f0a\u541e\u4e86\uff01\uff01\u4ece\u4ed6\u5149\u8292\u6d41\u52a8\u7684\u773c\u5149\u6765\u770b\uff0c\u597d\u50cf\u53d8\u806a\u660e\u4e86\uff01\n\u6c99\u6770\uff1a\u4ed6\u8fc7\u6765\u4e86\uff01\uff01\n"};
                }
                int top = font.getHeight() * 2;
                messageOffset = 0;
                // messageOffset is reset before wrapText, as it is for the other messages.
                wrapText(texts[hint], 134, top);
                hintShown[hint] = true;
            }
        }
    }

    /**
     * Turns an actor into the given type with no motion, restarting its animation at timer 0 in
     * state 6 and marking it active.
     */
    private void setState(Skill actor, int type) {
        actor.type = type;
        actor.dx = 0;
        actor.dy = 0;
        actor.state = 6;
        actor.timer = 0;
        actor.active = true;
    }

    /**
     * Derives the actor's tile cell from pixels, using 16 units per column and 12 units per row,
     * with reference points that depend on type. For example, with footRect.height = 3 and y = 30,
     * a type below 16 gives row (30 + 2) / 12 = 2.
     */
    private void updateTilePosition(Skill actor) {
        if (actor.type != 7) {
            actor.column = (actor.x + footRect.x + footRect.width - 1) / 16;
        } else {
            // Type 7 measures the column from x + 31 instead of the box edge.
            actor.column = (actor.x + 31) / 16;
        }
        if (actor.type < 16) {
            actor.row = (actor.y + footRect.height - 1) / 12;
        } else if (actor.type < 32) {
            // Type 24 leaves the row unchanged. Other types in this range take the row from y +
            // 3.
            if (actor.type != 24) {
                Rect frame = spriteRects[9][actor.type - 17];
                actor.row = (actor.y + 3) / 12;
            }
        } else if (actor.type < 48) {
            actor.row = (actor.y + footRect.height - 1) / 12;
        } else {
            // Types from 48 up take the row from y + 12 and advance ticks each call. Type 64 also
            // shifts the column two to the right.
            if (actor.type == 64) {
                actor.column += 2;
            }
            actor.ticks++;
            actor.row = (actor.y + 12) / 12;
        }
    }

	/*
	 * Holds the game's shared state in static fields: view position, tile map, player, the object
	 * list, lives and score. It also holds the per-frame rules that act on objects in actors.
	 * turnAtObstacle reads the flags that the collision checks set beforehand, and either
	 * turns a blocked object or removes it from actors. attack spawns projectiles after testing a
	 * one-step probe. moveMarker applies velocities clamped to the map. scrollMap eases the view
	 * toward a target. advanceFrame runs animation counters and hands a finished death of the player
	 * to loseLife.
	 */
	/**
	 * Every field but the images is static, so all methods here share one game state.
	 */
    static int keyCode;
    static int respawnTimer = 20;
    static int score = 0;
    static Vector effectVec = new Vector();
    /**
     * When true, weapon 17 adds a second projectile 12 pixels ahead of the first, along the
     * direction of travel.
     */
    static boolean doubleShot = false;
    /**
     * Set to true each time weapon 24 is used.
     */
    static boolean stormActive = false;
    Image nextImage;
    Image pauseImage;
    Image levelImage;

    // Turns an object that ran into an obstacle; returns true when the object was removed
    private boolean turnAtObstacle(Skill skill, int mode) {
        // Only a blocked object is turned; an unblocked one falls through to the flags[1]
        // removal check.
        if (skill.flags[0]) {
            randomInt(100);
            // Non-player objects steer toward the player. deltaX compares pixel centres and picks
            // the horizontal turn; deltaRow compares grid rows and picks the vertical turn.
            int deltaX = player.x - skill.x;
            int deltaRow = player.row - skill.row;
            if (skill.dy != 0) {
                if (skill != player) {
                    // On a vertical block, objects of type 16 or more are removed instead of
                    // turned, and true tells the caller the object is gone.
                    if (skill.type >= 16) {
                        actors.removeElement(skill);
                        return true;
                    }
                    // Example: player x 100 and object x 60 give deltaX 40, so dx is 4
                    // (right); deltaX 0 or less gives -4.
                    skill.dx = deltaX > 0 ? 4 : -4;
                    skill.dy = 0;
                    // Direction 0 goes with positive dx and 1 with negative dx, matching the step
                    // signs attack uses for those directions.
                    skill.direction = skill.dx > 0 ? 0 : skill.dx < 0 ? 1 : skill.direction;
                    // Clearing the flag keeps the same turn from being taken again before the next
                    // collision check sets it.
                    skill.flags[0] = false;
                    updateTilePosition(skill);
                } else {
                    // offset is the player's x within its 16-pixel column; for example x 52 gives
                    // 52 - 48 = 4 and x 60 gives 12. The player only slides sideways at exactly
                    // these two offsets.
                    int offset = player.x - player.x / 16 * 16;
                    if (offset != 4 && offset != 12) {
                        return false;
                    }
                    // The default of 100 counts a neighbour outside the map as blocked, because
                    // its absolute value is not below 16.
                    byte side = 100;
                    int spare = 100;
                    // At offset 4 the player tests the diagonal tile up-left (moving up) or
                    // down-left (moving down) and slides left if it is passable; offset 12 mirrors
                    // this to the right.
                    if (offset == 4) {
                        if (skill.dy < 0) {
                            if (player.row > 0 && player.column > 0) {
                                side = tileMap[player.row - 1][player.column - 1];
                            }
                        } else if (player.row < mapTilesY - 1 && player.column > 0) {
                            side = tileMap[player.row + 1][player.column - 1];
                        }
                        if (Math.abs(side) < 16) {
                            skill.dx = -4;
                        }
                    } else if (offset == 12) {
                        if (skill.dy < 0) {
                            if (player.row > 0 && player.column < mapTilesX - 1) {
                                side = tileMap[player.row - 1][player.column + 1];
                            }
                        } else if (player.row < mapTilesY - 1 && player.column < mapTilesX - 1) {
                            side = tileMap[player.row + 1][player.column + 1];
                        }
                        if (Math.abs(side) < 16) {
                            skill.dx = 4;
                        }
                    }
                    // dy is cleared even when no side was open, so a blocked player stops moving
                    // vertically while dx keeps whatever value it had.
                    skill.dy = 0;
                    skill.direction = skill.dx > 0 ? 0 : skill.dx < 0 ? 1 : skill.direction;
                    skill.flags[0] = false;
                    updateTilePosition(skill);
                }
            } else if (skill.dx != 0) {
                // These default to 0 at the map edge, and 0 never satisfies isPassage.
                byte front = 0;
                byte frontBelow = 0;
                byte frontAbove = 0;
                if (skill != player) {
                    // On a horizontal block, only types 16 through 48 are removed; other
                    // non-player objects turn vertically.
                    if (skill.type >= 16 && skill.type <= 48) {
                        actors.removeElement(skill);
                        return true;
                    }
                    // Example: player row 7 and object row 4 give deltaRow 3, so dy is 3 (down);
                    // equal rows give -3 (up).
                    skill.dy = deltaRow > 0 ? 3 : -3;
                    skill.dx = 0;
                    skill.direction = skill.dy > 0 ? 2 : skill.dy < 0 ? 3 : skill.direction;
                    skill.flags[0] = false;
                    updateTilePosition(skill);
                } else {
                    // Defaulting to 100 makes a tile outside the map fail isOpenTile, since 100 is
                    // neither below 16 nor between 113 and 127.
                    byte upperTile = 100;
                    byte lowerTile = 100;
                    // Moving left, the tiles of column - 1 are examined, and upperTile is the same
                    // cell as frontAbove. Turning up needs the upper diagonal open plus
                    // isPassage(front, frontBelow). Turning down needs the lower diagonal open
                    // plus isPassage(front, frontAbove).
                    if (skill.dx < 0) {
                        if (player.row > 0 && player.column > 0) {
                            upperTile = tileMap[player.row - 1][player.column - 1];
                        }
                        if (player.column > 0) {
                            if (player.row > -1) {
                                front = tileMap[player.row][player.column - 1];
                            }
                            if (player.row < mapTilesY - 1) {
                                frontBelow = tileMap[player.row + 1][player.column - 1];
                            }
                            if (player.row > 0) {
                                frontAbove = tileMap[player.row - 1][player.column - 1];
                            }
                        }
                        if (isOpenTile(upperTile) && isPassage(front, frontBelow)) {
                            skill.dy = -3;
                        }
                        if (player.row < mapTilesY - 1 && player.column > 0) {
                            lowerTile = tileMap[player.row + 1][player.column - 1];
                        }
                        // This check runs after the upward one, so when both qualify the player
                        // turns down.
                        if (isOpenTile(lowerTile) && isPassage(front, frontAbove)) {
                            skill.dy = 3;
                        }
                    } else {
                        if (player.row > 0 && player.column < mapTilesX - 1) {
                            upperTile = tileMap[player.row - 1][player.column + 1];
                        }
                        if (player.column < mapTilesX - 1) {
                            if (player.row > -1) {
                                front = tileMap[player.row][player.column + 1];
                            }
                            if (player.row < mapTilesY - 1) {
                                frontBelow = tileMap[player.row + 1][player.column + 1];
                            }
                            if (player.row > 0) {
                                frontAbove = tileMap[player.row - 1][player.column + 1];
                            }
                        }
                        if (isOpenTile(upperTile) && isPassage(front, frontBelow)) {
                            skill.dy = -3;
                        }
                        if (player.row < mapTilesY - 1 && player.column < mapTilesX - 1) {
                            lowerTile = tileMap[player.row + 1][player.column + 1];
                        }
                        if (isOpenTile(lowerTile) && isPassage(front, frontAbove)) {
                            skill.dy = 3;
                        }
                    }
                    // The turn is only applied when one was found; otherwise dx stays and
                    // flags[0] stays set.
                    if (skill.dy != 0) {
                        skill.dx = 0;
                        skill.direction = skill.dy > 0 ? 2 : skill.dy < 0 ? 3 : skill.direction;
                        skill.flags[0] = false;
                        updateTilePosition(skill);
                    }
                }
            }
        }
        // Runs whether or not a turn was made above; only types strictly above 16 are removed on
        // flags[1].
        if (skill.type > 16 && skill.flags[1]) {
            actors.removeElement(skill);
            return true;
        }
        return false;
    }

    /**
     * True when either tile's absolute value is 30 or 25, for example isPassage(-30, 0).
     */
    private boolean isPassage(int first, int second) {
        return Math.abs(first) == 30 || Math.abs(second) == 30 || Math.abs(first) == 25 || Math.abs(second) == 25;
    }

    /**
     * The sign matters only in the upper range: 120 counts as open, -120 does not, and 100 does
     * not.
     */
    private boolean isOpenTile(int tile) {
        return Math.abs(tile) < 16 || tile > 112 && tile < 128;
    }

    // Starts the attack of the given kind for the object and spawns its projectiles
    private void attack(Skill skill, int weapon) {
        // Every branch except weapon 24 fires only when state is not 2. It then sets state 2 with
        // timer 0, so a new attack cannot start until advanceFrame resets the state once timer
        // reaches its limit.
        if (weapon == 21) {
            if (skill.state != 2) {
                skill.state = 2;
                skill.timer = 0;
                int stepX = 0;
                int stepY = 0;
                int startX = 0;
                int startY = 0;
                // Horizontal steps are 4 pixels and vertical steps 3; the start point is offset
                // from the attacker according to its direction.
                if (skill.direction == 0) {
                    stepX = 4;
                    stepY = 0;
                    startX = skill.x + 24;
                    startY = skill.y;
                } else if (skill.direction == 1) {
                    stepX = -4;
                    stepY = 0;
                    startX = skill.x - 24;
                    startY = skill.y;
                } else if (skill.direction == 2) {
                    stepX = 0;
                    stepY = 3;
                    startX = skill.x + (skill.type == 7 ? 6 : 0);
                    startY = skill.y + 12;
                } else if (skill.direction == 3) {
                    stepX = 0;
                    stepY = -3;
                    startX = skill.x + (skill.type == 7 ? 6 : 0);
                    startY = skill.y - 12;
                }
                // The shot is built with double the step speed, but its dx and dy are zeroed
                // below, so this kind stays where it was placed.
                Skill shot = new Skill(startX, startY, stepX * 2, stepY * 2, weapon, false);
                // clear becomes 0 when the tile reached by the shot, or the one after it, has an
                // absolute value between 17 and 95; only directions 0 and 1 are tested.
                int clear = 1;
                if (skill.direction == 0) {
                    // Example: x 40 gives column (40 + 20) / 16 = 3, and nextTile is column 4
                    // unless column 3 is the last one.
                    int column = (skill.x + 20) / 16;
                    byte tile = tileMap[skill.row][column];
                    byte nextTile;
                    if (column < tileMap[0].length - 1) {
                        nextTile = tileMap[skill.row][column + 1];
                    } else {
                        nextTile = tile;
                    }
                    if (Math.abs(tile) > 16 && Math.abs(tile) < 96 || Math.abs(nextTile) > 16 && Math.abs(nextTile) < 96) {
                        clear = 0;
                    }
                } else if (skill.direction == 1) {
                    int column = (skill.x - 16) / 16;
                    byte tile = tileMap[skill.row][column];
                    byte nextTile;
                    if (column > 0) {
                        nextTile = tileMap[skill.row][column - 1];
                    } else {
                        nextTile = tile;
                    }
                    if (Math.abs(tile) > 16 && Math.abs(tile) < 96 || Math.abs(nextTile) > 16 && Math.abs(nextTile) < 96) {
                        clear = 0;
                    }
                }
                // The probe moves one step from the attacker's own position and is only run
                // through both collision checks; it is never added to actors, and the shot is
                // kept only if the probe's flags[0] stays false.
                Skill probe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                checkHorizontalWalls(probe);
                checkVerticalWalls(probe);
                if (!probe.flags[0] && clear != 0) {
                    enemyCount++;
                    shot.direction = skill.direction;
                    // The shot's health field carries the attacker's type.
                    shot.health = skill.type;
                    shot.dx = 0;
                    shot.dy = 0;
                    // With state 5 and timer starting at -4, advanceFrame removes the shot once
                    // timer climbs from -4 to its limit, which gives it a fixed lifetime.
                    shot.state = DYING;
                    shot.timer = -4;
                    shot.active = true;
                    insertSkill(actors, shot);
                }
            }
        } else if (weapon == 22) {
            if (skill.state != 2) {
                skill.state = 2;
                skill.timer = 0;
                int stepX = 0;
                int stepY = 0;
                int startX = 0;
                int startY = 0;
                if (skill.direction == 0) {
                    stepX = 4;
                    stepY = 0;
                    startX = skill.x + 4;
                    startY = skill.y;
                } else if (skill.direction == 1) {
                    stepX = -4;
                    stepY = 0;
                    startX = skill.x - 12;
                    startY = skill.y;
                } else if (skill.direction == 2) {
                    stepX = 0;
                    stepY = 3;
                    startX = skill.x - 4;
                    startY = skill.y;
                } else if (skill.direction == 3) {
                    stepX = 0;
                    stepY = -3;
                    startX = skill.x - 4;
                    startY = skill.y;
                }
                Skill shot = new Skill(startX, startY, stepX * 2, stepY * 2, weapon, false);
                Skill probe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                checkHorizontalWalls(probe);
                checkVerticalWalls(probe);
                if (!probe.flags[0]) {
                    shot.direction = skill.direction;
                    // A timer of -4 holds this moving shot still in moveMarker until timer
                    // reaches 0.
                    shot.timer = -4;
                    shot.active = true;
                    insertSkill(actors, shot);
                }
            }
        } else if (weapon == 23) {
            if (skill.state != 2) {
                skill.state = 2;
                skill.timer = 0;
                int stepX = 0;
                int stepY = 0;
                int startX = 0;
                int startY = 0;
                if (skill.direction == 0) {
                    stepX = 4;
                    stepY = 0;
                    startX = skill.x + 16;
                    startY = skill.y;
                } else if (skill.direction == 1) {
                    stepX = -4;
                    stepY = 0;
                    startX = skill.x - 12;
                    startY = skill.y;
                } else if (skill.direction == 2) {
                    stepX = 0;
                    stepY = 3;
                    startX = skill.x + (skill.type == 7 ? 6 : 0);
                    startY = skill.y + 12;
                } else if (skill.direction == 3) {
                    stepX = 0;
                    stepY = -3;
                    startX = skill.x + (skill.type == 7 ? 6 : 0);
                    startY = skill.y - 12;
                }
                Skill shot = new Skill(startX, startY, stepX * 2, stepY * 2, weapon, false);
                Skill probe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                checkHorizontalWalls(probe);
                checkVerticalWalls(probe);
                if (!probe.flags[0]) {
                    // This shot's direction is random(10) + 5 rather than one of the four movement
                    // directions.
                    shot.direction = randomInt(10) + 5;
                    enemyCount++;
                    shot.health = skill.type;
                    shot.dx = 0;
                    shot.dy = 0;
                    shot.state = DYING;
                    // Starting at -8 instead of -4 makes this shot last four more timer steps
                    // than a weapon 21 shot with the same step and limit.
                    shot.timer = -8;
                    shot.active = true;
                    insertSkill(actors, shot);
                }
            }
        } else if (weapon == 19) {
            if (skill.state != 2) {
                skill.state = 2;
                skill.timer = 0;
                int stepX = 0;
                int stepY = 0;
                int startX = 0;
                int startY = 0;
                if (skill.direction == 0) {
                    stepX = 4;
                    stepY = 0;
                    startX = skill.x + 16;
                    startY = skill.y;
                } else if (skill.direction == 1) {
                    stepX = -4;
                    stepY = 0;
                    startX = skill.x - 12;
                    startY = skill.y;
                } else if (skill.direction == 2) {
                    stepX = 0;
                    stepY = 3;
                    startX = skill.x;
                    startY = skill.y;
                } else if (skill.direction == 3) {
                    stepX = 0;
                    stepY = -3;
                    startX = skill.x;
                    startY = skill.y;
                }
                // Unlike the other kinds, this shot moves at the plain step speed, not double.
                Skill shot = new Skill(startX, startY, stepX, stepY, weapon, false);
                Skill probe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                checkHorizontalWalls(probe);
                checkVerticalWalls(probe);
                if (!probe.flags[0]) {
                    shot.direction = skill.direction;
                    shot.active = true;
                    insertSkill(actors, shot);
                }
            }
        } else if (weapon == 20) {
            if (skill.state != 2) {
                skill.state = 2;
                skill.timer = 0;
                // The attacker's own direction is overwritten; random(100) % 3 is 0, 1 or 2 for a
                // non-negative roll, so this kind does not fire upward.
                skill.direction = randomInt(100) % 3;
                int stepX = 0;
                int stepY = 0;
                int startX = 0;
                int startY = 0;
                if (skill.direction == 0) {
                    stepX = 4;
                    stepY = 0;
                    startX = skill.x + 12;
                    startY = skill.y;
                } else if (skill.direction == 1) {
                    stepX = -4;
                    stepY = 0;
                    startX = skill.x - 12;
                    startY = skill.y;
                } else if (skill.direction == 2) {
                    stepX = 0;
                    stepY = 3;
                    startX = skill.x;
                    startY = skill.y + 12;
                } else if (skill.direction == 3) {
                    stepX = 0;
                    stepY = -3;
                    startX = skill.x;
                    startY = skill.y - 12;
                }
                // The start is moved back two steps so the first move lands on startX. For
                // direction 0 and x 100, startX is 112, the shot starts at 104 with dx 8, and
                // reaches 112 after one move.
                Skill shot = new Skill(startX - stepX * 2, startY - stepY * 2, stepX * 2, stepY * 2, weapon, false);
                Skill probe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                checkHorizontalWalls(probe);
                checkVerticalWalls(probe);
                if (!probe.flags[0]) {
                    shot.direction = skill.direction;
                    shot.active = true;
                    insertSkill(actors, shot);
                }
            }
        } else if (weapon == 17) {
            if (skill.state != 2) {
                skill.state = 2;
                skill.timer = 0;
                int stepX = 0;
                int stepY = 0;
                int startX = 0;
                int startY = 0;
                if (skill.direction == 0) {
                    stepX = 4;
                    stepY = 0;
                    startX = skill.x + 4;
                    startY = skill.y;
                } else if (skill.direction == 1) {
                    stepX = -4;
                    stepY = 0;
                    startX = skill.x;
                    startY = skill.y;
                } else if (skill.direction == 2) {
                    stepX = 0;
                    stepY = 3;
                    startX = skill.x;
                    startY = skill.y - 3;
                } else if (skill.direction == 3) {
                    stepX = 0;
                    stepY = -3;
                    startX = skill.x;
                    startY = skill.y - 6;
                }
                // This kind moves at four times the step. For direction 1 and x 100, the shot
                // starts at 108 with dx -16.
                Skill shot = new Skill(startX - stepX * 2, startY - stepY * 2, stepX * 4, stepY * 4, weapon, false);
                Skill probe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                checkHorizontalWalls(probe);
                checkVerticalWalls(probe);
                if (!probe.flags[0]) {
                    shot.direction = skill.direction;
                    shot.active = true;
                    insertSkill(actors, shot);
                }
                // a second projectile beside the first one
                if (doubleShot) {
                    switch (skill.direction) {
                        case 0:
                            {
                                Skill extraShot = new Skill(startX + 12 - stepX * 2, startY - stepY * 2, stepX * 2, stepY * 2, weapon, false);
                                Skill extraProbe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                                checkHorizontalWalls(extraProbe);
                                checkVerticalWalls(extraProbe);
                                if (!probe.flags[0]) {
                                    extraShot.direction = skill.direction;
                                    extraShot.active = true;
                                    insertSkill(actors, extraShot);
                                }
                                break;
                            }
                        case 1:
                            {
                                Skill extraShot = new Skill(startX - 12 - stepX * 2, startY - stepY * 2, stepX * 2, stepY * 2, weapon, false);
                                Skill extraProbe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                                checkHorizontalWalls(extraProbe);
                                checkVerticalWalls(extraProbe);
                                if (!probe.flags[0]) {
                                    extraShot.direction = skill.direction;
                                    extraShot.active = true;
                                    insertSkill(actors, extraShot);
                                }
                                break;
                            }
                        case 2:
                            {
                                Skill extraShot = new Skill(startX - stepX * 2, startY - stepY * 2 + 12, stepX * 2, stepY * 2, weapon, false);
                                Skill extraProbe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                                checkHorizontalWalls(extraProbe);
                                checkVerticalWalls(extraProbe);
                                if (!probe.flags[0]) {
                                    extraShot.direction = skill.direction;
                                    extraShot.active = true;
                                    insertSkill(actors, extraShot);
                                }
                                break;
                            }
                        case 3:
                            {
                                Skill extraShot = new Skill(startX - stepX * 2, startY - stepY * 2 - 12, stepX * 2, stepY * 2, weapon, false);
                                Skill extraProbe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                                checkHorizontalWalls(extraProbe);
                                checkVerticalWalls(extraProbe);
                                if (!probe.flags[0]) {
                                    extraShot.direction = skill.direction;
                                    extraShot.active = true;
                                    insertSkill(actors, extraShot);
                                }
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        } else if (weapon == 24) {
            // drops falling objects on and around the player
            stormActive = true;
            // The player's cell is read once, so every drop in this call is placed around the same
            // point.
            int column = player.column;
            int row = player.row;
            // Weapon 24 neither checks nor sets the attacker's state, so it can drop more objects
            // on every call.
            int count = randomInt(3) + 1;
            for (int n = 0; n < count; n++) {
                int targetColumn;
                int targetRow;
                // Only the first drop may land on the player's own cell, and only when the roll is
                // below 70; the rest land at random(10) - 5 cells on each axis from the player.
                if (n == 0 && randomInt(100) < 70) {
                    targetColumn = player.column;
                    targetRow = player.row;
                } else {
                    targetColumn = column + randomInt(10) - 5;
                    targetRow = row + randomInt(10) - 5;
                }
                // A target outside the map or on a tile whose absolute value is 16 or more is
                // skipped, so fewer than count drops may appear.
                if (targetColumn >= 0 && targetColumn < mapTilesX && targetRow >= 0 && targetRow < mapTilesY && Math.abs(tileMap[targetRow][targetColumn]) < 16) {
                    // Example: random(12) returning 4 gives a height of 24, so a drop for row 5
                    // starts at y 5 * 12 - 24 = 36, above its cell.
                    int height = randomInt(12) * 3 + 12;
                    int roll = randomInt(100);
                    // Example: a roll of 50 is not below 30 but is below 65, so the speed is 6; a
                    // roll of 80 gives 1.
                    int speed = roll < 30 ? 3 : roll < 65 ? 6 : 1;
                    // Cells are 16 pixels wide and 12 tall, as in the other position maths; row
                    // and column are set directly to the target cell.
                    Skill drop = new Skill(targetColumn * 16, targetRow * 12 - height, 0, speed, weapon, true);
                    drop.row = targetRow;
                    drop.column = targetColumn;
                    insertSkill(actors, drop);
                }
            }
        } else if (weapon == 25) {
            if (skill.state != 2) {
                skill.state = 2;
                skill.timer = 0;
                int stepX = 0;
                int stepY = 0;
                int startX = 0;
                int startY = 0;
                if (skill.direction == 0) {
                    stepX = 4;
                    stepY = 0;
                    startX = skill.x + 4;
                    startY = skill.y;
                } else if (skill.direction == 1) {
                    stepX = -4;
                    stepY = 0;
                    startX = skill.x;
                    startY = skill.y;
                } else if (skill.direction == 2) {
                    stepX = 0;
                    stepY = 3;
                    startX = skill.x + 6;
                    startY = skill.y - 3;
                } else if (skill.direction == 3) {
                    stepX = 0;
                    stepY = -3;
                    startX = skill.x + 6;
                    startY = skill.y - 12;
                }
                Skill shot = new Skill(startX, startY, stepX * 2, stepY * 2, weapon, false);
                Skill probe = new Skill(skill.x, skill.y, stepX, stepY, weapon, false);
                checkHorizontalWalls(probe);
                checkVerticalWalls(probe);
                if (!probe.flags[0]) {
                    shot.direction = skill.direction;
                    shot.active = true;
                    insertSkill(actors, shot);
                }
            }
        } else if (skill.state != 2) {
            skill.state = 2;
            skill.timer = 0;
            int stepX = 0;
            int stepY = 0;
            int startX = 0;
            int startY = 0;
            if (skill.direction == 0) {
                stepX = 4;
                stepY = 0;
                startX = skill.x + 4;
                startY = skill.y;
            } else if (skill.direction == 1) {
                stepX = -4;
                stepY = 0;
                startX = skill.x;
                startY = skill.y;
            } else if (skill.direction == 2) {
                stepX = 0;
                stepY = 3;
                startX = skill.x;
                startY = skill.y - 3;
            } else if (skill.direction == 3) {
                stepX = 0;
                stepY = -3;
                startX = skill.x;
                startY = skill.y - 12;
            }
            // As with weapon 20, the shot starts two steps behind startX and moves at double
            // speed.
            Skill shot = new Skill(startX - stepX * 2, startY - stepY * 2, stepX * 2, stepY * 2, weapon, false);
            shot.direction = skill.direction;
            shot.active = true;
            insertSkill(actors, shot);
        }
    }

    /**
     * An interruption only prints a stack trace, and the method returns early.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies one frame of dx and dy to an object, depending on its type and state, and clamps the
     * result to 0..mapWidth and 0..mapHeight.
     */
    void moveMarker(Skill skill) {
        if (skill == null) {
            return;
        }

        // Objects in state 6 bob up 3 pixels per call while timer is below 4, then down 3. This
        // runs before the freeze and collision checks, so it happens even when the object cannot
        // move.
        if (skill.state == 6) {
            if (skill.timer < 4) {
                skill.y -= 3;
            } else {
                skill.y += 3;
            }
        }
        // While mechanismTimer is set, objects of type below 32 keep only the bob above.
        if (mechanismTimer != -1 && skill.type < 32) {
            return;
        }
        // Neither velocity is applied while either collision flag is set; turnAtObstacle clears
        // flags[0] when it turns an object.
        if (!skill.flags[0] && !skill.flags[1]) {
            if (skill.type == 4) {
                // Type 4 moves only on even counters, which halves its speed, and never in state
                // 50.
                if (skill.timer % 2 == 0 && skill.state != 50) {
                    // Example: x at mapWidth - 2 with dx 4 is clamped to mapWidth; x 2 with dx -4
                    // is clamped to 0.
                    skill.x = Math.max(Math.min(skill.x + skill.dx, mapWidth), 0);
                    skill.y = Math.max(Math.min(skill.y + skill.dy, mapHeight), 0);
                }
            } else if (skill.type == 24) {
                if (skill.state != DYING) {
                    skill.x = Math.max(Math.min(skill.x + skill.dx, mapWidth), 0);
                    skill.y = Math.max(Math.min(skill.y + skill.dy, mapHeight), 0);
                }
            } else if (skill.type != 0) {
                // Other non-player objects stand still in state 2 and while timer is negative;
                // shots start at negative counters, so they wait before they move.
                if (skill.state != 2 && skill.timer >= 0) {
                    skill.x = Math.max(Math.min(skill.x + skill.dx, mapWidth), 0);
                    skill.y = Math.max(Math.min(skill.y + skill.dy, mapHeight), 0);
                }
            } else if (skill.state != DYING) {
                skill.x = Math.max(Math.min(skill.x + skill.dx, mapWidth), 0);
                skill.y = Math.max(Math.min(skill.y + skill.dy, mapHeight), 0);
            }
        }
    }

    void scrollMap() {	// Scrolling the map depending on where the player is
        if (player != null) {
            // a new target is chosen only once the view has reached the previous one
            if (mechanismTimer == -1 && cameraX == targetCameraX && cameraY == targetCameraY) {
                // The view is 176 by 208 pixels. If the player comes within 33 pixels of the right
                // edge, the target moves 128 pixels right, capped at mapWidth - 176. Example: cameraX 0
                // and player.x 150 give 183 > 176, so targetCameraX becomes min(128, mapWidth - 176).
                if (player.x + 33 > cameraX + 176) {
                    targetCameraX = Math.min(cameraX + 176 - 48, mapWidth - 176);
                } else if (player.x - 32 < cameraX) {
                    // Near the left edge, the target moves 96 pixels left, but never below 0.
                    targetCameraX = Math.max(0, cameraX - 176 + 80);
                }
                // Vertically the target shifts 96 pixels down or up, capped at mapHeight - 208 and
                // at 0.
                if (player.y + 63 > cameraY + 208) {
                    targetCameraY = Math.min(cameraY + 208 - 112, mapHeight - 208);
                } else if (player.y - 48 < cameraY) {
                    targetCameraY = Math.max(0, cameraY - 208 + 112);
                }
            }
            // The view moves 16 pixels per call on each axis until it reaches the target; no new
            // target is chosen before then.
            if (cameraX > targetCameraX) {
                cameraX -= 16;
            } else if (cameraX < targetCameraX) {
                cameraX += 16;
            }
            if (cameraY > targetCameraY) {
                cameraY -= 16;
            } else if (cameraY < targetCameraY) {
                cameraY += 16;
            }
        }
    }

    // Advances the animation timer; returns true when the game is over or a finished dying object is to be removed
    private boolean advanceFrame(Skill skill, int step, int limit) {
        // State 7 freezes the timer, so an object in that state never reaches its limit here.
        if (skill.state != 7) {
            skill.timer += step;
        }
        // State 3 ends after 5 counts whatever the limit is. Its position snaps down to multiples
        // of 8 and 6, half of a 16 by 12 cell; for example x 37 becomes 32 and y 20 becomes 18.
        if (skill.state == 3 && skill.timer >= 5) {
            skill.state = IDLE;
            skill.timer = 0;
            skill.x = skill.x / 8 * 8;
            skill.y = skill.y / 6 * 6;
        }
        if (skill.timer >= limit) {
            skill.timer = 0;
            // A state 5 object that reaches its limit is removed by the caller, except the player,
            // whose outcome is decided by loseLife.
            if (skill.state == DYING) {
                if (skill.type == 0) {
                    return loseLife(skill);
                }
                return true;
            }
            if (skill.type == 0) {
                // The player keeps states 7 and 1 when its timer wraps; every other object
                // returns to state 0.
                if (skill.state != 7 && skill.state != 1) {
                    skill.state = IDLE;
                }
            } else {
                skill.state = IDLE;
            }
        }
        return false;
    }

    /**
     * Returns true only when the game ends. Example: lives 2 drops to 1 and the player is
     * restored; lives 0 drops to -1 and the game ends. Position is not reset here.
     */
    private boolean loseLife(Skill skill) {
        lives--;
        if (lives < 0) {
            state = MISSION_FAILED;
            stateTimer = 0;
            return true;
        }
        // Restores full health, clears the state and timer so the player is no longer in state
        // 5, and restarts respawnTimer at 20.
        skill.health = 100;
        skill.state = IDLE;
        skill.timer = 0;
        respawnTimer = 20;
        return false;
    }

	/*
	 * Runs the game's per-frame rules on actors and the tile map: movement blocking, contact between
	 * actors, item pickup, damage and knockback, enemy decisions and attacks, stage progression, and
	 * which screen to draw. moveEntity first asks the two wall checks to set flags[0] against the tile
	 * grid (16 px columns, 12 px rows), then scans neighbouring actors and hands each contact to
	 * resolveCollision, which leads to pickUpItem or applyDamage. applyDamage calls moveEntity again
	 * on the damaged actor, so one contact can chain into further contacts. Almost all state is static
	 * and shared, and the neighbour scan relies on the actors Vector staying ordered by row.
	 */
    static boolean visible = true;
    static Vector sceneObjects = new Vector();
    static int counter = 0;
    static Vector projectiles = new Vector();
    /**
     * Collects a Cell at the tile of every picked-up item.
     */
    static Vector eatable = new Vector();
    
    Image[][] tileSprites;
    Image backgroundImg;
    Image totalPrice;
    Image iconImg;
    Image panelImg;
    
    // 检测角色与地图以及其他角色之间的碰撞.
    private void moveEntity(Skill actor){
        // Types 24, 64 and 66 get neither wall checks nor actor contacts.
        if(actor.type == 24) return;
        if(actor.type != 66 && actor.type != 64) {
            if(actor.type < 16) {
                // Actors below type 16 move on the grid, so walls are tested only when they sit
                // exactly on a column or row edge; other types are tested every call.
                if(actor.x % 16 == 0)
                    checkHorizontalWalls(actor);
                if(actor.y % 12 == 0)
                    checkVerticalWalls(actor);
            }else{
                checkHorizontalWalls(actor);
                checkVerticalWalls(actor);
            }
            
            // Type 17 gets a box stretched 9 px upward, so it also touches actors just above it.
            Rect box1 = rectForSkill(actor);
            if(actor.type == 17){
                box1.y -= 9;
                box1.height += 9;
            }
            // Type 23 never scans other actors: it compares a 12x12 box at (x, y - 9) with the 6x3
            // strip above its own bounds and, when the two overlap while actionCooldown is 24,
            // resolves a collision against itself.
            if(actor.type == 23){
                Rect bounds2 = new Rect(actor.x, actor.y - 9, 12, 12);
                Rect temp = rectForSkill(actor);
                Rect bounds3 = new Rect(temp.x + 5, temp.y - 3, 6, 3);
                if(intersects(bounds3, bounds2) && actionCooldown == 24){
                    resolveCollision(actor, actor);
                }
                return;
            }
            // 角色列表按行排序, 从自身位置向两侧查找相邻的角色.
            if( actor.dy > 0 ){
                // Walks outward from the actor's own index toward lower rows and stops at the list
                // start or at the first actor more than two rows away; an actor more than two
                // columns away is skipped but does not end the walk.
                int goUp = actors.indexOf(actor);
                int findDown = goUp;
                do{
                    if(goUp == 0)
                        break;
                    Skill other = (Skill)actors.elementAt(--goUp);
                    // Skips actors with a negative timer, type 24 and state 10, which is the state
                    // applyDamage gives type 7 on every whole hundred of health.
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect otherBounds = rectForSkill(other);
                    // When moving down, contact means the moving box overlaps the 6x3 strip
                    // starting 5 px in from the other's left edge and 3 px above its top.
                    Rect boxUp = new Rect(otherBounds.x + 5, otherBounds.y - 3, 6, 3);
                    if(other.row < actor.row - 2)
                        break;
                    if(other.column < actor.column - 2)
                        continue;
                    if(!intersects(boxUp, box1))
                        continue;
                    // State-5 actors are passed over, so dead actors and collected items cause no
                    // further contacts.
                    if(other.state == DYING)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
                // Same walk toward higher rows, ending at the last list entry or the first actor
                // more than two rows below.
                do{
                    if(findDown == actors.size() - 1)
                        break;
                    Skill other = (Skill)actors.elementAt(++findDown);
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect otherBounds = rectForSkill(other);
                    Rect boxDown = new Rect(otherBounds.x + 5, otherBounds.y - 3, 6, 3);
                    if(other.row > actor.row + 2)
                        break;
                    if(other.column > actor.column + 2)
                        continue;
                    if(!intersects(boxDown, box1))
                        continue;
                    if(other.state == DYING)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
            }
            else
            if(actor.dy < 0){
                int goUp = actors.indexOf(actor);
                int findDown = goUp;
                do{
                    if(goUp == 0)
                        break;
                    Skill other = (Skill)actors.elementAt(--goUp);
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect otherBounds = rectForSkill(other);
                    // When moving up, the 6x3 strip sits 3 px below the other's top instead of
                    // above it.
                    Rect boxUp = new Rect(otherBounds.x + 5, otherBounds.y + 3, 6, 3);
                    if(other.row < actor.row - 2)
                        break;
                    if(other.column < actor.column - 2)
                        continue;
                    if(!intersects(boxUp, box1))
                        continue;
                    if(other.state == DYING)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
                do{
                    if(findDown == actors.size() - 1)
                        break;
                    Skill other = (Skill)actors.elementAt(++findDown);
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect otherBounds = rectForSkill(other);
                    Rect boxDown = new Rect(otherBounds.x + 5, otherBounds.y + 3, 6, 3);
                    if(other.row > actor.row + 2)
                        break;
                    if(other.column > actor.column + 2)
                        continue;
                    if(!intersects(boxDown, box1))
                        continue;
                    if(other.state == DYING)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
            }
            else
            if(actor.dx > 0){
                int goLeft = actors.indexOf(actor);
                int goRight = goLeft;
                do{
                    if(goLeft == 0)
                        break;
                    Skill other = (Skill)actors.elementAt(--goLeft);
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect bounds2 = rectForSkill(other);
                    // Moving right tests against a 4x3 strip just left of the other's box, level
                    // with its top.
                    Rect boxLeft = new Rect(bounds2.x - 4, bounds2.y, 4, 3);
                    if(other.row < actor.row - 2)
                        break;
                    if(other.column < actor.column - 2)
                        continue;
                    if(!intersects(boxLeft, box1))
                        continue;
                    if(other.state == DYING)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
                do{
                    if(goRight == actors.size() - 1)
                        break;
                    Skill other = (Skill)actors.elementAt(++goRight);
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect bounds2 = rectForSkill(other);
                    Rect boxLeft = new Rect(bounds2.x - 4, bounds2.y, 4, 3);
                    if(other.row > actor.row + 2)
                        break;
                    if(other.column > actor.column + 2)
                        continue;
                    if(!intersects(boxLeft, box1))
                        continue;
                    if(other.state == DYING)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
            }
            else
            if(actor.dx < 0){
                int goLeft = actors.indexOf(actor);
                int goRight = goLeft;
                do{
                    if(goLeft == 0)
                        break;
                    Skill other = (Skill)actors.elementAt(--goLeft);
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect bounds2 = rectForSkill(other);
                    // Moving left tests against a 4x3 strip just right of the other's box.
                    Rect boxRight = new Rect(bounds2.x + bounds2.width, bounds2.y, 4, 3);
                    if(other.row < actor.row - 2)
                        break;
                    if(other.column < actor.column - 2)
                        continue;
                    if(!intersects(boxRight, box1))
                        continue;
                    if(other.state == DYING)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
                do{
                    if(goRight == actors.size() - 1)
                        break;
                    Skill other = (Skill)actors.elementAt(++goRight);
                    if(other.timer < 0 || other.type == 24 || other.state == 10)
                        continue;
                    Rect bounds2 = rectForSkill(other);
                    Rect boxRight = new Rect(bounds2.x + bounds2.width, bounds2.y, 4, 3);
                    if(other.row > actor.row + 2)
                        break;
                    if(other.column > actor.column + 2)
                        continue;
                    if(!intersects(boxRight, box1))
                        continue;
                    if(other.state == DYING)
                        continue;
                    resolveCollision(actor, other);
                }
                while(true);
            }
        }
    }
    
    
    /**
     * Decides what a contact does by the moving actor's type; applyDamage always receives the
     * moving actor as the source and the obstacle as its target, and flags[1] marks that the
     * contact stopped the actor.
     */
    private void resolveCollision(Skill actor, Skill obstacle){
        if(actor.type == 17){
            // Type 17 hurts only obstacles of types 1 to 15; types 6 and 7 count only on stages 2
            // to 5 while the stage's hintShown entry is set.
            if(obstacle.type < 16 && obstacle.type > 0){
                if(obstacle.type != 6 && obstacle.type != 7){
                    actor.flags[1] = true;
                    applyDamage(actor, obstacle, 20);
                }
                else
                if((chapter == 2 && hintShown[7]) || (chapter == 3 && hintShown[7])
                        || (chapter == 4 && hintShown[5]) || (chapter == 5 && hintShown[7])){
                    actor.flags[1] = true;
                    applyDamage(actor, obstacle, 20);
                }
                    
            }
        }else
        if( actor.type > 17 ){
                if ( obstacle.type == 0 &&
                    actionCooldown == 32 ) {
                    
                    actor.flags[1] = true;
                    applyDamage(actor, obstacle,
                    actor.type == 25 ? 60 : 20);
                    actionCooldown = 0;
                }
        }else
        switch(actor.type){
            // Types 1 and 2 react only while in state 2, and only if the obstacle is not in state
            // 7, the state animatePlayer uses.
            case 1:
                if( obstacle.type == 0
                &&  actor.state == 2
                && actionCooldown == 32 && obstacle.state != 7 ){
                    applyDamage(actor, obstacle, 20);
                    actionCooldown = 0;
                }
            break;
            case 2:
                if( obstacle.type == 0
                &&  actor.state == 2 &&
                actionCooldown == 32 && obstacle.state != 7 ){
                    applyDamage(actor, obstacle, 20);
                    actionCooldown = 0;
                }
            break;
            case 5:
                if( obstacle.type == 0 ){
                    actor.flags[1] = true;
                    if(actionCooldown == 32 && obstacle.state != 7){
                        applyDamage(actor, obstacle, 20);
                        actionCooldown = 0;
                    }
                }
            break;
            case 7:
                // Type 7 passes through type 23 without being flagged.
                if( obstacle.type == 23 )
                    return;
                actor.flags[1] = true;
            break;
            // Item types 33 to 41 are collected; any other contact for type 0 only flags it, and
            // only when actionCooldown is 32.
            case 0:
                if( obstacle.type == 33 ) {
                    pickUpItem(obstacle, "得到大电池一个");  
                }else
                if( obstacle.type == 34 ) {
                    pickUpItem(obstacle, "得到蝙蝠牙一个");
                }else
                if( obstacle.type == 35 ) {
                    pickUpItem(obstacle, "得到血包一个");
                }else
                if( obstacle.type == 36 ) {
                    pickUpItem(obstacle, "得到小电池一个");
                }else
                if( obstacle.type == 37 ) {
                    pickUpItem(obstacle, "得到裹尸布一个");
                }else
                if( obstacle.type == 38 ) {
                    pickUpItem(obstacle, "得到圣水一瓶");
                }else
                if( obstacle.type == 39 ) {
                    pickUpItem(obstacle, "得到甲虫壳一个");
                }else
                if( obstacle.type == 40 ) {
                    pickUpItem(obstacle, "得到骷髅腿骨一个");
                }else
                if( obstacle.type == 41 ) {
                    pickUpItem(obstacle, "得到弓箭若干");
                    
                    // Adds 15 plus randomInt(15) arrows, then caps at 50: with 40 arrows and a
                    // roll of 5 the sum is 60 and the count becomes 50.
                    arrowCount += randomInt(15) + 15;
                    arrowCount = Math.min(arrowCount, 50);
                }else
                if(actionCooldown == 32)
                    actor.flags[1] = true;
            break;
            
            default:
                actor.flags[1] = true;
        }
        
        // Runs after every branch, so type 67 always ends with flags[1] cleared even after the
        // default case set it.
        if(actor.type == 67)
            actor.flags[1] = false;
    }
    
    
    /**
     * The argument is the item being taken: it counts it, clears it from play and posts the
     * message.
     */
    private void pickUpItem(Skill actor, String message){
        // 弓箭不计入物品栏.
        if(actor.type != 41){
            // itemCounts has one slot per type 33 to 40, so type 33 uses slot 0; each count stops
            // at 9.
            itemCounts[actor.type - 33]++;
            if(itemCounts[actor.type - 33] > 9)
                itemCounts[actor.type - 33] = 9;
        }
        if(soundSetting == 0)
            controller.playAttack();
        
        // State 5 with timer 100 makes the neighbour scan ignore the item from now on.
        actor.state = DYING;
        actor.timer = 100;
        state = 88;
        
        messageOffset = 0;
        insertCell(eatable, new Cell(actor.column, actor.row));
        
        wrapText(message, 132, font.getHeight() * 2);
    }
    
    /**
     * Lowers the target's health, sets its hit or dead state, pushes it along the source's
     * direction of travel, then re-runs collision on it.
     */
    private void applyDamage(Skill source, Skill target, int amount){
        if(mechanismTimer != -1) return;
        if(target.type == 0 && soundSetting == 0)
            controller.playPunch();
        // Type 7 in state 1 takes no damage on stage 4; on stage 5 it still takes damage but sends
        // the source back by reversing both of its velocities.
        if(target.type == 7){
            if(chapter == 4 && target.state == 1)
                return;
            else
            if(chapter == 5 && target.state == 1){
                source.dx = -source.dx;
                source.dy = -source.dy;
                source.state = 1;
            }
        }
        
        target.state = 3;
        target.timer = 0;
        target.health -= amount;
        // Every multiple of 100 reached puts type 7 in state 10 with timer -30: at 220 health a
        // 20-point hit gives 200 and triggers it, 190 does not.
        if(target.type == 7 && (target.health % 100 == 0)){
            target.state = 10;
            target.timer = -30;
        }
        // A negative timer here also keeps the dead actor out of the neighbour scan.
        if(target.health <= 0){
            target.state = DYING;
            if(target.type == 7)
                target.timer = -18;
            else
            if(target.type == 1)
                target.timer = 4;
            else
            if(target.type == 0)
                target.timer = -8;
        }
        
        if(source != null){
            // 被击退方向与攻击方向一致.
            if(target.state != DYING){
                // Knockback is 2 px horizontally and 1 px vertically with the sign of the source's
                // velocity; a still source gives no push on that axis.
                target.dx = (source.dx > 0) ? 2 : (source.dx < 0) ? -2 : 0;
                target.dy = (source.dy > 0) ? 1 : (source.dy < 0) ? -1 : 0;
                // The new facing is the reverse of the push: a push to the right gives 1, the
                // value the movement helpers use for leftward travel, so the target turns back
                // toward the source.
                target.direction = (target.dx > 0) ? 1 : (target.dx < 0) ? 0 : (target.dy > 0) ? 3 : (target.dy < 0) ? 2 : target.direction;
            }else
                target.dx = (target.dy = 0);
        }
        
        // This nested moveEntity call can trigger resolveCollision and applyDamage again from
        // inside this call.
        moveEntity(target);
        // A type-0 target is moved on only when neither the wall flag nor the contact flag was set
        // by the call above.
        if(!target.flags[0] && !target.flags[1] && target.type == 0)
            moveMarker(target);
    }
    
    /**
     * Sets flags[0] when the column ahead is blocked or off the map; it never clears the flag.
     */
    private void checkHorizontalWalls(Skill actor){
        if(actor == null) return;
        byte xWall;
        byte yWall;
        int x;
        int x2;
        int y;
        int y2;
        if(actor.dx > 0){
            // Probes the next column at two rows, the one holding y and the one holding y + 6; at
            // y = 30 those are rows 2 and 3.
            x = actor.x / 16;
            x2 = (actor.x + 15) / 16;
            y = actor.y / 12;
            y2 = (actor.y + 6) / 12;
            if(x == tileMap[0].length - 1)
                actor.flags[0] = true;
            else{
                xWall = tileMap[y][x + 1];
                yWall = tileMap[y2][x + 1];
                // A tile blocks when its absolute value is 17 to 95, unless either probe holds 71
                // or 74; tiles 5 and 6 also block.
                if( (Math.abs(xWall) > 16 && Math.abs(xWall) < 96 ) || (Math.abs(yWall) > 16 && Math.abs(yWall) < 96 ) ) {
                    if((xWall != 71 && yWall != 71) && (xWall != 74 && yWall != 74))
                        actor.flags[0] = true;
                }
                else
                if( (xWall > 4 && xWall < 7) || (yWall > 4 && yWall < 7) ) {
                    actor.flags[0] = true;
                }
            }
        }
        if(actor.dx < 0){
            x = actor.x / 16;
            x2 = (actor.x + 15) / 16;
            y = actor.y / 12;
            y2 = (actor.y + 6) / 12;
            if(x == 0)
                actor.flags[0] = true;
            else{
                xWall = tileMap[y][x - 1];
                yWall = tileMap[y2][x - 1];
                if( (Math.abs(xWall) > 16 && Math.abs(xWall) < 96 ) || (Math.abs(yWall) > 16 && Math.abs(yWall) < 96 ) ) {
                    if((xWall != 71 && yWall != 71) && (xWall != 74 && yWall != 74)){
                        // Moving left, a type-0 actor is not blocked by a tile of absolute value
                        // 40 and raises resetRequested instead.
                        if(actor.type == 0){
                            if(Math.abs(xWall) != 40 && Math.abs(yWall) != 40)
                                actor.flags[0] = true;
                            else
                                resetRequested = true;
                        }else{
                            if(actor.type == 17){
                                
                            }
                            actor.flags[0] = true;
                        }
                    }
                }else
                if( (xWall > 4 && xWall < 7) || (yWall > 4 && yWall < 7) )
                    actor.flags[0] = true;
            }
        }
    }
    
    /**
     * Same rule for vertical movement, probing the row above or below at both columns the actor
     * spans, x / 16 and (x + 15) / 16; x = 20 spans columns 1 and 2.
     */
    private void checkVerticalWalls(Skill actor){
        if(actor == null) return;
        byte xWall = 0;
        byte yWall = 0;
        int vGOUp;
        int find;
        int vGODown;
        if( actor.dy > 0 ) {
            vGOUp = actor.x / 16;
            find = (actor.x + 15) / 16;
            // Uses y + 1 when moving down, so an actor exactly on a row edge looks at the row
            // after its own.
            vGODown = (actor.y + 1) / 12;
            if(vGODown == tileMap.length - 1)
                actor.flags[0] = true;
            else{
                xWall = tileMap[vGODown + 1][vGOUp];
                yWall = tileMap[vGODown + 1][find];
                if( (Math.abs(xWall) > 16 && Math.abs(xWall) < 96 ) || (Math.abs(yWall) > 16 && Math.abs(yWall) < 96 ) ) {
                    if((xWall != 71 && yWall != 71) && (xWall != 74 && yWall != 74))
                        actor.flags[0] = true;
                }
                else
                if(actor.type == 0 && ( actor.x % 16 == 0) )
                    actor.flags[0] = false;
                else
                 if( (xWall > 4 && xWall < 8) || (yWall > 4 && yWall < 8) )
                    actor.flags[0] = true;
            }
        }
        if(actor.dy < 0){
            vGOUp = actor.x / 16;
            find = (actor.x + 15) / 16;
            vGODown = actor.y / 12;
            if(vGODown == 0)
                actor.flags[0] = true;
            else{
                xWall = tileMap[vGODown - 1][vGOUp];
                yWall = tileMap[vGODown - 1][find];
                if( (Math.abs(xWall) > 16 && Math.abs(xWall) < 96 ) || (Math.abs(yWall) > 16 && Math.abs(yWall) < 96 ) ) {
                    if((xWall != 71 && yWall != 71) && (xWall != 74 && yWall != 74))
                        actor.flags[0] = true;
                }
                else
                if(actor.type == 0 && (actor.x % 16 == 0) )
                    actor.flags[0] = false;
                else
                if( (xWall > 4 && xWall < 8) || (yWall > 4 && yWall < 8) )
                    actor.flags[0] = true;
            }
        }
    }
    
    
    /**
     * Picks one action per call for enemy types below 16 that are in states 0 or 1 and not in
     * state 50.
     */
    private void updateAI(Skill enemy){
        int index = enemy.type;
        if(mechanismTimer != -1) return;
        if(index < 16 && enemy.state != 50){
        // 基本行动概率矩阵, 每行依次为移动和攻击的阈值.
        int[][] behaviors = {
            {80     , 90     , 100    },
            {80     , 90     , 100    },
            {80     , 90     , 100    },
            {60     , 90     , 100    },
            {80     , 90     , 100    },
            {80     , 90     , 100    },
            {80     , 90     , 100    },
            {80     , 90     , 100    },
        };
        if(enemy.state < 2){
        int r = randomInt(100);
        int dx = Math.abs(player.x - enemy.x);
        int dy = Math.abs(player.y - enemy.y);
        // 为真时优先做水平移动.
        boolean goFCTVT;
        // goFCTVT chooses the axis with the larger gap to the player; on a tie, facings 0 and 1
        // choose horizontal.
        if(dx > dy)
            goFCTVT = true;
        else
        if(dx < dy)
            goFCTVT = false;
        else
        // 相等时按朝向决定.
        if(enemy.direction < 2)
            goFCTVT = true;
        else
            goFCTVT = false;
        switch(index){
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            // A player with dx + dy over 200, dx over 176 or dy over 208 sets both limits to 0, so
            // no roll can move or attack and only the idle branch can run.
            if(!((dx + dy <= 200) && (dx <= 176) && (dy <= 208))){
            // 距离过远时不移动也不攻击.
                behaviors[index][0] = 0;
                behaviors[index][1] = 0;
            }else{
            // 距离越远, 行动概率越低.
                int k = Math.max(dx, dy);
                behaviors[index][0] -= k / 3;
                behaviors[index][1] -= k / 3;
            }
            if(r < behaviors[index][0]){
                if(goFCTVT){
                    // On the chosen axis, rolls not divisible by 4 call fleeHorizontally unless
                    // also divisible by 3, which calls chaseHorizontally instead; rolls divisible
                    // by 4 move on the other axis.
                    if(r % 4 != 0
                    && ( (index != 7 && enemy.timer % 2 == 0) || (index == 7 && enemy.timer == 0) )
                    && enemy.state != 2 && enemy.state != 4 && enemy.state != DYING){
                        if(r % 3 != 0){
                            fleeHorizontally(enemy, player);
                        }else{
                            chaseHorizontally(enemy, player);
                        }
                        
                    }
                    else
                    if( r % 4 == 0
                    && ( (index != 7 && enemy.timer % 2 == 0) || (index == 7 && enemy.timer == 0) )
                    && enemy.state != 2 && enemy.state != 4 && enemy.state != DYING)
                        fleeVertically(enemy, player);
                }else{
                    if(r % 4 != 0
                    && ( (index != 7 && enemy.timer % 2 == 0) || (index == 7 && enemy.timer == 0) )
                    && enemy.state != 2 && enemy.state != 4 && enemy.state != DYING){
                        if(r % 3 != 0){
                            fleeVertically(enemy, player);
                        }else{
                            chaseVertically(enemy, player);
                        }
                    }
                    else
                    if( r % 4 == 0
                    && ( (index != 7 && enemy.timer % 2 == 0) || (index == 7 && enemy.timer == 0) )
                    && enemy.state != 2 && enemy.state != 4 && enemy.state != DYING)
                        fleeHorizontally(enemy, player);
                }
            }
            else
            if(r < behaviors[index][1]){
            // 面向玩家时才攻击.
                if((enemy.direction == 0 && enemy.x < player.x)
                || (enemy.direction == 1 && enemy.x > player.x)
                || (enemy.direction == 2 && enemy.y < player.y)
                || (enemy.direction == 3 && enemy.y > player.y)){
                    performAction(enemy);
                }
            }
            else
            // 敌人待机.
            if(enemy.timer == 0){
                stopEntity(enemy);
            }
            break;
            case 3:
                // Type 3 never moves; it acts with a chance that grows with the stage, 38 percent
                // on stage 2.
                if(r < 30 + chapter * 4) {
                    performAction(enemy);
                }
            break;
            default:
            break;
        }
        }
        }
    }
    
    /**
     * Turns an action into spawns by performer type, or for types it does not list into a melee
     * state 2 with its timer reset.
     */
    private void performAction(Skill performer){
        if(performer.type == 4)
            attack(performer, 19);
        else
        if(performer.type == 2)
            attack(performer, 18);
        else
        if(performer.type == 0){
            // Type 0 fires only with arrows left; the shot spawns kind 17, the same type
            // resolveCollision lets hit types 1 to 15.
            if(arrowCount > 0){
                attack(performer, 17);
                actionMode = 0;
                arrowCount--;
            }
        }else
        if(performer.type == 3)
            attack(performer, 20);
        else
        if(performer.type == 6){
            if(chapter == 2){
                // On stage 2, type 6 spawns enough kind 21 to bring enemyCount up to 4: with 1 it
                // spawns 3.
                if(enemyCount < 4){
                    int count = 4 - enemyCount;
                    for(int i = 0; i < count; i++)
                        attack(performer, 21);
                }else
                    attack(performer, 22);
            }else
            if(chapter == 3){
                if(randomInt(100) < enemyCount * 20)
                    attack(performer, 24);
                else
                    attack(performer, 23);
            }else
            if(chapter == 4){
                int rnd = randomInt(100);
                if(rnd < enemyCount * 15)
                    attack(performer, 24);
                else if(rnd % 3 == 0)
                    attack(performer, 21);
                else
                    attack(performer, 23);
            }
            // Runs on every stage after the stage-specific spawns above, adding at most one more
            // spawn per call.
            switch(randomInt(4)){
                case 1:
                    attack(performer, 21);
                break;
                case 2:
                    attack(performer, 22);
                break;
                case 3:
                    attack(performer, 23);
                break;
                case 4:
                    attack(performer, 24);
                break;
                default:
                break;
            }
        }
        else
        if(performer.type == 7){
            // One roll drives all three choices for type 7: below enemyCount * 15 it adds kind 24
            // or 25 by parity, it always adds kind 21 or 23, and it always ends with one more kind
            // 24.
            int rnd = randomInt(100);
            if(rnd < enemyCount * 15){
                if(rnd % 2 == 0)
                    attack(performer, 24);
                else
                    attack(performer, 25);
            }
            if(rnd % 3 == 0)
                attack(performer, 21);
            else
                attack(performer, 23);
            attack(performer, 24);
        }else{
            performer.state = 2;
            performer.timer = 0;
        }
    }
    
    /**
     * Sets a vertical speed of 3 pointing away from the prey's row, with facing 3 for upward and 2
     * for downward; type 3 is left unchanged.
     */
    private void chaseVertically(Skill actor, Skill prey){
        if(actor.type != 3){
            actor.dy = (prey.y > actor.y) ? -3 : 3;
            actor.dx = 0;
            
            actor.state = 1;
            actor.direction = (actor.dy == -3) ? 3 : 2;
        }
    }
    
    /**
     * Sets a horizontal speed of 4 pointing away from the prey's column, with facing 0 for
     * rightward and 1 for leftward.
     */
    private void chaseHorizontally(Skill actor, Skill prey){
        if(actor.type != 3){
            actor.dy = 0;
            
            actor.state = 1;
            actor.dx = (prey.x > actor.x) ? -4 : 4;
            actor.direction = (actor.dx == 4) ? 0 : 1;
        }
    }
    
    /**
     * Sets a vertical speed of 3 toward the prey; type 3 does not move and only takes facing 2.
     */
    private void fleeVertically(Skill actor, Skill prey){
        if(actor.type != 3){
            actor.dy = (prey.y > actor.y) ? 3 : -3;
            actor.dx = 0;
            
            actor.state = 1;
            actor.direction = (actor.dy == -3) ? 3 : 2;
        }else
            actor.direction = 2;
    }
    
    /**
     * Sets a horizontal speed of 4 toward the prey; type 3 does not move and only turns toward the
     * prey's side.
     */
    private void fleeHorizontally(Skill actor, Skill prey){
        if(actor.type != 3){
            actor.dy = 0;
            
            actor.state = 1;
            actor.dx = (prey.x > actor.x) ? 4 : -4;
            actor.direction = (actor.dx == 4) ? 0 : 1;
        }else
            actor.direction = (prey.x > actor.x) ? 0 : 1;
    }
    
    private void stopEntity(Skill actor){
        actor.state = IDLE;
        actor.timer = 0;
        actor.dx = (actor.dy = 0);
    }
    
    /**
     * Advances the player's animation timer, choosing the state by the tile under the player's
     * feet.
     */
    private void animatePlayer(){
        // The probed row is (y + 3) / 12, the row holding the player's bottom; state 7 applies
        // only when the player is column-aligned over tile 5 or 6.
        int yProbe = (player.y + footRect.height) / 12;
        if(player.x % 16 == 0 && (tileMap[yProbe][player.column] == 5
                || tileMap[yProbe][player.column] == 6)){
            // Timer advances by 3 and restarts after passing 8: 0, 3, 6, 9 becomes 0.
            player.timer += 3;
            if(player.timer > 8)
                player.timer = 0;
            player.state = 7;
            // 停止水平移动.
            if(player.dx != 0)
                player.dx = 0;
        }else{
            player.state = 1;
            // Timer advances by 2 per call and restarts once it passes 7: from 6 it goes to 7 and
            // then 8, and the next call reaches 9 and resets to 0.
            player.timer++;
            if(player.timer > 7)
                player.timer = 0;
            else
                player.timer++;
        }
    }
    
    void nextStage(){
        // Stages run up to 5; the sixth call sets state 100 and loads nothing.
        chapter++;
        if(chapter > 5)
            state = INIT_STORY;
        else{
            // The stage is loaded before state and stateTimer are reset, so the first frame of
            // state 1 sees the new map.
            loadStage();
            state = GAME;
            stateTimer = (0);
        }
    }
    
    void renderView(Graphics g){
        // Screen mode 0 draws the shop menu and mode 1 the revive screen; any other mode draws
        // nothing here.
        if ( 0 == Game.purchaseMode) {
            drawShopMenu(g);
        } else
        if ( 1 == Game.purchaseMode) {
            drawReviveScreen(g);
        }
    }

	/*
	 * Draws a purchase screen on a Canvas and handles its input, in two modes picked by Game.purchaseMode: 0
	 * is a shop list of Game.items, 1 is a single revive offer. Both modes step through
	 * Game.purchaseStep: 0 shows the offer or list, 1 asks for confirmation with Game.smsPrice, 2
	 * reports success and 3 reports failure. setMode must run first, since it sets the mode and resets
	 * the step and selection. update then sends input to the handler for the current mode, and the
	 * draw method for that mode renders the current step. applyPurchase adds to the static counters
	 * only when Game.sendSms returns true.
	 */
	// 小游戏画布
    static int optionState = 0;
    static int globalY;
    static int pauseSelectedIndex = 0; // 当前选择的选项
    Image image;

    // 按当前模式处理输入：0 为商店，1 为复活
    void update() {
        // Game.purchaseMode holds the mode that setMode stored, so any value other than 0 or 1 leaves
        // input unhandled.
        if (0 == Game.purchaseMode) {
            handleMenuInput();
        } else if (1 == Game.purchaseMode) {
            handleReviveInput();
        }
    }

    /**
     * Renders the shop step held in Game.purchaseStep, then the two bottom labels for that step;
     * the font is measured with g.getFont(), not the static font field.
     */
    void drawShopMenu(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The first list row starts at y = 11, and each later row is font height plus 4 lower.
        int top = 11;
        Font font = g.getFont();
        int height = font.getHeight();
        // Because width equals getWidth(), the x offset (getWidth() - width) / 2 is always 0, so
        // every bar spans the full screen.
        int width = getWidth();
        if (0 == Game.purchaseStep) { // 购买物品
             for (int i = 0; i < Game.items.length; i++) {
                // Only the row whose index equals Game.selectedItem gets the 0xFFAC08 fill, which marks
                // the current choice.
                if (i != Game.selectedItem) {
                    g.setColor(4104703);
                } else {
                    g.setColor(0xFFAC08);
                }
                // With a font height of 12, row 2 starts at 11 + 2 * 16 = 43 and its bar is 14
                // pixels tall.
                g.fillRect((getWidth() - width) / 2, top + i * (height + 4), width, height + 2);
                g.setColor(0xFFFFFF);
                g.drawString(Game.items[i], getWidth() / 2, top + i
                        * (height + 4) + 1, Graphics.HCENTER | Graphics.TOP);
            }

        } else if (1 == Game.purchaseStep) { // 确认购买
            // The dialog steps drop to y = 71 and draw one bar two rows high: the item name sits
            // on the first row, the price or result on the second.
            top += 60;
            g.setColor(4104703);
            g.fillRect((getWidth() - width) / 2, top, width, 2 * (height + 4));
            g.setColor(0xFFFFFF);
  g.drawString("购买 \"" + Game.items[Game.selectedItem] + "\"", getWidth() / 2, top + 2,
             17);
            g.setColor(0xFFFFFF);
            g.drawString("资费 " + Game.smsPrice + " 元", getWidth() / 2, top + (height + 4)
                    + 2, Graphics.HCENTER | Graphics.TOP);
        } else if (2 == Game.purchaseStep) { // 操作成功的提示
            top += 60;
            g.setColor(4104703);
            g.fillRect((getWidth() - width) / 2, top, width, 2 * (height + 4));
            g.setColor(0xFFFFFF);
            g.drawString(Game.items[Game.selectedItem], getWidth() / 2, top + 2,
                    Graphics.HCENTER | Graphics.TOP);
              g.setColor(0xFFFFFF);
            g.drawString("购买成功", getWidth() / 2, top + (height + 4)
                    + 2, Graphics.HCENTER | Graphics.TOP);
        } else if (3 == Game.purchaseStep) { // 操作失败的提示
            top += 60;
            g.setColor(4104703);
            g.fillRect((getWidth() - width) / 2, top, width, 2 * (height + 4));
             g.setColor(0xFFFFFF);
            g.drawString(Game.items[Game.selectedItem], getWidth() / 2, top + 2,
                    Graphics.HCENTER | Graphics.TOP);
             g.setColor(0xFFFFFF);
            g.drawString("购买失败", getWidth() / 2, top + (height + 4)
                    + 2, Graphics.HCENTER | Graphics.TOP);
        }

        // On steps 0 and 1 the left box reads 购买 and the right box reads 取消; each box is the
        // label's width plus 4 pixels wide.
        if (0 == Game.purchaseStep || 1 == Game.purchaseStep) {
            String tmp = "购买";
             g.setColor(4104703);
            g.fillRect(0, getHeight() - height - 1, font.stringWidth(tmp) + 4,
                    height + 1);
              g.setColor(0xFFFFFF);
            g.drawString(tmp, 2, getHeight() - height,
                    Graphics.LEFT | Graphics.TOP);
            tmp = "取消";
           g.setColor(4104703);
            // The right box is measured back from the screen edge by the label's width plus 4, so
            // the text drawn 2 pixels in leaves equal margins.
            g.fillRect(getWidth() - font.stringWidth(tmp) - 4, getHeight()
                    - height - 1, font.stringWidth(tmp) + 4, height + 1);
              g.setColor(0xFFFFFF);
            g.drawString(tmp, getWidth() - font.stringWidth(tmp) - 4 + 2,
                    getHeight() - height, Graphics.LEFT | Graphics.TOP);
        } else if (2 == Game.purchaseStep || 3 == Game.purchaseStep) {
            String tmp = "继续购买";
           g.setColor(4104703);
            g.fillRect(0, getHeight() - height - 1, font.stringWidth(tmp) + 4,
                    height + 1);
              g.setColor(0xFFFFFF);
            g.drawString(tmp, 2, getHeight() - height,
                    Graphics.LEFT | Graphics.TOP);
            tmp = "取消";
            g.setColor(4104703);
            g.fillRect(getWidth() - font.stringWidth(tmp) - 4, getHeight()
                    - height - 1, font.stringWidth(tmp) + 4, height + 1);
              g.setColor(0xFFFFFF);
            g.drawString(tmp, getWidth() - font.stringWidth(tmp) - 4 + 2,
                    getHeight() - height, Graphics.LEFT | Graphics.TOP);
        }
    }

    // 商店界面菜单
    void handleMenuInput() {
        // On step 0, Game.downPressed moves the selection forward and Game.upPressed moves it back;
        // both wrap around the ends of Game.items.
        if (0 == Game.purchaseStep) { // 购买项目
            if (Game.downPressed) {
                Game.selectedItem++;
                // With 7 items, moving forward from index 6 gives 7, which wraps to 0; moving back
                // from 0 wraps to 6.
                if (Game.selectedItem >= Game.items.length) {
                    Game.selectedItem = 0;
                }
            } else if (Game.upPressed) {
                Game.selectedItem--;
                if (Game.selectedItem < 0) {
                    Game.selectedItem = Game.items.length - 1;
                }
            } else if (Game.leftSoftPressed) {
                // Game.leftSoftPressed moves to the confirm step, keeping Game.selectedItem as the chosen item.
                Game.purchaseStep = 1;
            }else if (Game.rightSoftPressed) {
                Game.purchaseOpen = false;
            }
        } else if (1 == Game.purchaseStep) { // 发送购买信息
            if (Game.leftSoftPressed) {
                // applyPurchase runs before the step changes, so the goods are credited only when
                // sendSms returns true; a false result goes to the failure step with nothing
                // added.
                if (Game.sendSms(Game.smsPort, Game.smsContent)) {
                    applyPurchase();
                    Game.purchaseStep = 2;
                } else {
                    Game.purchaseStep = 3;
                }
            } else if (Game.rightSoftPressed) {
                Game.purchaseStep = 0;
            }
        } else if (2 == Game.purchaseStep) { // 购买成功
            if (Game.leftSoftPressed) {
                // Going back to step 0 keeps Game.selectedItem, so the list opens on the item just bought
                // or tried.
                Game.purchaseStep = 0;
            } else if (Game.rightSoftPressed) {
                Game.purchaseOpen = false;
            }
        } else if (3 == Game.purchaseStep) { // 购买失败
            if (Game.leftSoftPressed) {
                Game.purchaseStep = 0;
            } else if (Game.rightSoftPressed) {
                Game.purchaseOpen = false;
            }
        }
    }

    // 复活界面
    void drawReviveScreen(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        int top = 11;
        Font font = g.getFont();
        int height = font.getHeight();
        int width = getWidth();
            // tmp is declared before the branches because the bottom-label block below reuses it.
            String tmp = "复活";
        if (0 == Game.purchaseStep) { // 确认复活
           
            top += 60;
            g.setColor(4104703);
            g.fillRect((getWidth() - width) / 2, top, width, 2 * (height + 4));
            g.setColor(0xFFFFFF);
            // On the offer step the single label is pushed down half a row, which places it near
            // the middle of the two-row bar.
            g.drawString(tmp, getWidth() / 2, top + (height + 4) / 2 + 2,
               Graphics.HCENTER  | Graphics.TOP);
        } else if (1 == Game.purchaseStep) { // 确认购买
            top += 60;
            g.setColor(4104703);
            g.fillRect((getWidth() - width) / 2, top, width, 2 * (height + 4));
            g.setColor(0xFFFFFF);
            g.drawString("购买 \"" + tmp + "\"", getWidth() / 2, top + 2,
     Graphics.HCENTER | Graphics.TOP);
              g.setColor(0xFFFFFF);
            g.drawString("资费 " + Game.smsPrice + " 元", getWidth() / 2, top + (height + 4)
                    + 2, Graphics.HCENTER | Graphics.TOP);
        } else if (2 == Game.purchaseStep) { // 操作成功的提示
            top += 60;
            g.setColor(4104703);
            g.fillRect((getWidth() - width) / 2, top, width, 2 * (height + 4));
              g.setColor(0xFFFFFF);
            g.drawString( tmp, getWidth() / 2, top + 2,
                 Graphics.HCENTER | Graphics.TOP);
         
              g.setColor(0xFFFFFF);
            g.drawString("购买成功", getWidth() / 2, top + (height + 4)
                    + 2, Graphics.HCENTER |Graphics.TOP);
        } else if (3 == Game.purchaseStep) { // 操作失败的提示
            top += 60;
            g.setColor(4104703);
            g.fillRect((getWidth() - width) / 2, top, width, 2 * (height + 4));
             g.setColor(0xFFFFFF);
             g.drawString( tmp, getWidth() / 2, top + 2,Graphics.HCENTER | Graphics.TOP);
              g.setColor(0xFFFFFF);
            g.drawString("购买失败", getWidth() / 2, top + (height + 4)
                    + 2,Graphics.HCENTER | Graphics.TOP);
        }

        if (0 == Game.purchaseStep || 1 == Game.purchaseStep) {
             tmp = "购买";
             g.setColor(4104703);
            g.fillRect(0, getHeight() - height - 1, font.stringWidth(tmp) + 4,
                    height + 1);
              g.setColor(0xFFFFFF);
            g.drawString(tmp, 2, getHeight() - height,
                    Graphics.LEFT | Graphics.TOP);
            tmp = "取消";
            g.setColor(4104703);
            g.fillRect(getWidth() - font.stringWidth(tmp) - 4, getHeight()
                    - height - 1, font.stringWidth(tmp) + 4, height + 1);
              g.setColor(0xFFFFFF);
            g.drawString(tmp, getWidth() - font.stringWidth(tmp) - 4 + 2,
                    getHeight() - height, Graphics.LEFT | Graphics.TOP);
        } else if (2 == Game.purchaseStep || 3 == Game.purchaseStep) {
            // After success or failure only a left 确定 box is drawn; there is no right box.
            tmp = "确定";
           g.setColor(4104703);
            g.fillRect(0, getHeight() - height - 1, font.stringWidth(tmp) + 4,
                    height + 1);
              g.setColor(0xFFFFFF);
            g.drawString(tmp, 2, getHeight() - height,
                    Graphics.LEFT | Graphics.TOP);
        }
    }

    // 复活界面输入
    void handleReviveInput() {
       if (0 == Game.purchaseStep) { // 购买项目
        if (Game.leftSoftPressed) {
              Game.purchaseStep= 1;
        } else if (Game.rightSoftPressed) {
            // Leaving the offer this way clears Game.purchaseOpen and resets the scroll fields to
            // state 44 and stateTimer 0.
            Game.purchaseOpen = false;
            state = MISSION_FAILED;
            stateTimer = 0;
        }
       } else if (1 == Game.purchaseStep) { // 发送购买信息
        if (Game.leftSoftPressed) {
            // 发送SMS代码
            if (Game.sendSms(Game.smsPort, Game.smsContent)) {
                applyPurchase();
                Game.purchaseStep = 2;
            } else {
                Game.purchaseStep = 3;
            }
        } else if (Game.rightSoftPressed) {
            Game.purchaseStep = 0;
        }
       } else if (2 == Game.purchaseStep) { // 购买成功
        if (Game.leftSoftPressed) {
          // Success clears Game.purchaseOpen but leaves state and stateTimer unchanged, unlike the
          // failure branch below.
          Game.purchaseOpen = false;
        }
       } else if (3 == Game.purchaseStep && Game.leftSoftPressed) { // 购买失败
        Game.purchaseOpen = false;
            state = MISSION_FAILED;
            stateTimer = 0;
       }
    }

    // 设置游戏模式
    void setMode(int _mode) {
        // Sets Game.purchaseOpen to true and resets the step and the selection to 0, so each mode
        // starts on its first screen with the first list row chosen.
        Game.purchaseMode = _mode;
        Game.purchaseOpen = true;
        Game.purchaseStep = 0;
        Game.selectedItem = 0;
    }

    // 购买
    void applyPurchase() {
        // Each case adds the second column of Game.itemCosts for the chosen index. Indexes 0 to 5
        // add to itemCounts slots 0, 1, 2, 4, 6 and 7, and index 6 adds to lives. Slots 3 and
        // 5 never change here, and an index above 6 adds nothing.
        if (0 == Game.purchaseMode) {
            switch (Game.selectedItem) {
            case 0:
                itemCounts[0] += Game.itemCosts[Game.selectedItem][1];
                break;
            case 1:
                itemCounts[1] += Game.itemCosts[Game.selectedItem][1];
                break;
            case 2:
                itemCounts[2] += Game.itemCosts[Game.selectedItem][1];
                break;
            case 3:
                // Index 3 adds to slot 4, so from here on the slot number no longer matches the
                // list index.
                itemCounts[4] += Game.itemCosts[Game.selectedItem][1];
                break;
            case 4:
                itemCounts[6] += Game.itemCosts[Game.selectedItem][1];
                break;
            case 5:
                itemCounts[7] += Game.itemCosts[Game.selectedItem][1];
                break;
            case 6:
                lives += Game.itemCosts[Game.selectedItem][1];
                break;
            }
        } else if (1 == Game.purchaseMode) {
            // In revive mode lives is set to 1 rather than increased, so any earlier total is
            // replaced.
            lives = 1;
        }
    }
}
