/*
 * Implements a full-screen game canvas that loads packed binary resources, holds level state and
 * draws text and dialog frames. Packed archives are read whole by readAll, and readEntry or
 * findEntry then slices one named entry out of them. loadLevel turns the stage entry into tileMap
 * and fills the three eventLists with zones. The shared game state lives in static fields that
 * every method reads and writes. The sorted skill and cell vectors are kept in order by the binary
 * searches, which share the rowStride key layout.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas of the game, driven by its own thread.
 */
public class GameCanvas extends Canvas implements Runnable {
	Game game;

	Vector keyQueue = new Vector();
	int lastKey;

	Image splashImage, sceneImage, coverImage, backgroundImage, tileImage;
	Image[] skinImages;

	static byte[] stageData;
	static byte[] buffer = new byte[10240];

	static Font font = Font.getFont(0, 0, 8);

	static int stageNo = 1;

	static byte[][] tileMap;

	static int mapWidth, mapHeight;
	static int mapTilesX, mapTilesY;

	static int cameraX = 0, cameraY = 0;
	static int lastCameraX = 0, lastCameraY = 0;

	static Vector[] eventLists = new Vector[3];

	static int loadingPhase;
	static Skill player = new Skill(12, 16, 0, 0, 0, true);
	static Vector actors = new Vector();
	static Vector queued = new Vector();
	static boolean[] collected = new boolean[10];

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
			controller = new Controller();
			loadStateImages();
			initEventLists();
			new Thread(this).start();

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static boolean fixedDirection = true;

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
	public static void loadLevel(String path, String name) {
		// The path argument is the entry name inside stageData. The entry starts with rows and
		// cols bytes, then a length byte and that many bytes, which are skipped.
		byte[] stage = findEntry(path, stageData);
		byte[] src = stage;
		int pos = 2;
		int rows = src[0] & 0xFF;
		int cols = src[1] & 0xFF;
		// The position lands after the skipped block, at 3 + src[2]; for src[2] = 4 the tiles
		// begin at byte 7.
		pos += (src[2] & 0xFF) + 1;
		tileMap = new byte[rows][cols];
		for (int r = 0; r < rows; r++) {
			System.arraycopy(src, pos, tileMap[r], 0, cols);
			pos += cols;
		}
		// Tiles are 16 by 12 pixels, so a 20-column, 15-row map is 320 by 180 pixels.
		mapWidth = cols * 16;
		mapHeight = rows * 12;
		mapTilesX = cols;
		mapTilesY = rows;
		for (int i = 0; i < eventLists.length; i++)
			eventLists[i].removeAllElements();
		Vector[] vectors = eventLists;
		// One block follows the tiles for each of the three slots. Each block holds a zone count,
		// then per zone its col, row and cell count, then that many (col, row) byte pairs. The
		// counts are signed bytes, so a count above 127 reads as negative and its loop does not
		// run.
		for (int k = 0; k < skillIds.length; k++) {
			Vector v = vectors[k];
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

	static boolean showTutorial, keyHeld = false;

	/**
	 * Removes and returns the head of the vector, or null when it is empty. removeElement drops
	 * the first equal element, which is the head itself.
	 */
	static Integer pollFirst(Vector v) {
		Vector list = v;
		if (!list.isEmpty()) {
			Integer first = (Integer) list.firstElement();
			list.removeElement(first);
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
	static byte[] readEntry(String targetPath, String archivePath) {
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
			if (entryName.equals(targetPath)) {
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

	static int frame;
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
	static int menuDirection;
	static int lastScreenState = -1;
	static int actionCooldown = 20;
	static int lastSave;
	static boolean active = true;
	static int cursorRow = -1;
	static boolean inTransition = false;
	static int progressWidth = 24;
	static int shakeTimer = 0;

	static Rect footRect = new Rect(0, 21, 16, 3);
	static Rect targetRect;

	static int panelX = 85;
	static int baseline = 162;
	static int frameCounter = 0;
	static int countdown = 0;

	Controller controller;

	static boolean atLastPage = false;

	boolean running = true;
	int animTick;
	boolean soundPlaying = false;

	static int chapter = 0;
	static int bannerY = 54;
	static Vector effects3 = new Vector();
	static Vector effects2 = new Vector();
	static Vector animations = new Vector();
	static Vector pendingList = new Vector();
	static int[] itemCounts = new int[8];
	static Zone activeTrigger;
	static boolean inSpecial = false;
	static boolean gamePaused = false;

	static int prevScrollY;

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
	 * Selection sort by (slot, level), then by (col, row).
	 */
	static void sortSkills(Vector vec) {
		int size = vec.size();
		int minOff;
		int minVal, val;
		Skill entry = null, other = null;
		for (int i = 0; i < size - 1; i++) {
			entry = (Skill) vec.elementAt(i);
			// The primary key is (slot << 10) + level, so slot 1, level 3 gives 1027. Ties are
			// broken by (col << 10) + row. Keys stay distinct while level and row are below 1024.
			minVal = (entry.slot << 10) + entry.level;
			int entryK2 = (entry.col << 10) + entry.row;
			minOff = i;
			for (int j = i + 1; j < size; j++) {
				other = (Skill) vec.elementAt(j);
				val = (other.slot << 10) + other.level;
				if (minVal > val) {
					minOff = j;
					minVal = val;
					// When a new minimum is found, the tie key must follow it; otherwise later
					// ties would be compared against the old entry's position.
					entryK2 = (other.col << 10) + other.row;
				} else if (minVal == val) {
					val = (other.col << 10) + other.row;
					if (entryK2 > val) {
						minOff = j;
						entryK2 = val;
					}
				}
			}
			if (minOff != i) {
				vec.setElementAt((Skill) vec.elementAt(minOff), i);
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
		int type1 = skill.level, type2 = skill.slot;
		// The key is slot*36 + level. This matches the sortSkills order only while level stays in
		// 0..35. col and row are ignored, so any entry with the same slot and level may be
		// returned.
		int key = type2 * rowStride + type1;
		do {
			avg = (min + max) / 2;
			Skill entry = (Skill) vec.elementAt(avg);
			int current = entry.level + rowStride * entry.slot;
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

	public static int findCellIndex(Vector vec, Cell skill, boolean findPos) {
		int size = vec.size();
		if (size == 0) {
			return findPos ? 0 : -1;
		}
		int min = 0, max = size - 1, avg = 0;
		int type1 = skill.col, type2 = skill.row;
		// The key is row-major with 36 cells per row, so (col 5, row 2) gives 77; this ordering
		// holds while col is below 36.
		int key = type2 * rowStride + type1;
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
	public static Zone findZone(Vector vec, Cell skill) {
		for (int i = 0; i < vec.size(); i++) {
			Zone entry = (Zone) vec.elementAt(i);
			if (entry.col == skill.col && entry.row == skill.row) {
				return entry;
			}
		}
		return null;
	}

	static int trueActionIndex = -1;

	public static Rect rectForSkill(Skill s) {
		int type1 = s.type;
		int h = 3;
		Rect r = new Rect(0, 0x19, 0x20, h);
		int type2 = (type1 >> 4) << 4;
		// Only the width of the chosen template is kept. Types from 0x30 up keep the default width
		// 32. Type 0x05 uses spriteRects[5][5] with width 15, giving (s.row, s.col, 15, 3).
		if (type1 < 0x10) {
			r = spriteRects[5][type1];
		} else if (type1 < 0x20) {
			type2 = 0x11;
			r = spriteRects[9][type1 - type2];
		} else if (type1 < 0x30) {
			type2 = 0x21;
			r = spriteRects[3][type1 - type2];
		}
		// x comes from s.row and y from s.col, and the height is always 3.
		r = new Rect(s.row, s.col, r.width, h);
		return r;
	}

	static int monsterCount;
	static int bossPhase;
	static boolean isBoss = false;

	static int bannerTimer = 0;

	static int holyWaterTimer = 8;
	static int spawnSkillId = 0;

	static Vector messageLines = new Vector();
	static int messageOffset = 0;

	/**
	 * Splits the text into lines at '\n' and where a line gets wider than w - 10.
	 */
	public static void wrapText(String s, int w, int h) {
		// Fills the shared messageLines that drawDialogBox shows, replacing earlier content.
		Vector lines = messageLines;
		lines.removeAllElements();
		int strWidth = 0;
		String tmp = new String();
		int i;
		for (i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '\n') {
				lines.addElement(tmp);
				tmp = new String();
				continue;
			}
			tmp += s.charAt(i);
			strWidth = font.stringWidth(tmp.toString());
			// The character that crosses the limit stays on the emitted line. With w = 100, a line
			// is cut once it is wider than 90 pixels.
			if (strWidth > w - 10) {
				lines.addElement(tmp);
				tmp = new String();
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
		lines.addElement(tmp);
	}

	static int prevScrollX;
	static int dialogFrame;

	public void drawDialogBox(Graphics g, int x, int y) {

		// The box reserves room for two lines of text, and its top edge sits that height plus 10
		// pixels above y.
		int n = font.getHeight() * 2;
		int top = y - n - 10;
		g.setClip(0, 0, 176, 208);
		g.setColor(9592579);

		// s0 only sets the width of the small box; the fallback text is used when there are no
		// lines.
		String s0 = "";
		if (messageLines.size() > 0) {
			s0 = (String) ((String) messageLines.elementAt(0));
		} else {
			s0 = "得到骷髅腿骨一个。";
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
			int len2 = (208 - (top)) / 24;
			for (int m = 0; m < len2; m++) {
				drawClipped(g, skinImages[2], x - 4, (top) + m * 12 + 12, new Rect(0, 0, 12, 14));
				drawClipped(g, skinImages[2], x + 176 - 9, (top) + m * 12 + 12, new Rect(0, 0, 12, 14));
			}

		} else {
			int w = (font.stringWidth(s0));
			g.fillRect(x + 3, top + 3, w + 8, n / 2 + 10);

			drawClipped(g, skinImages[2], x, top, new Rect(12, 0, 14, 14));
			drawClipped(g, skinImages[2], x + w, top, new Rect(26, 0, 14, 14));
			drawClipped(g, skinImages[2], x + w, top + n / 2, new Rect(26, 14, 14, 14));
			drawClipped(g, skinImages[2], x, top + n / 2, new Rect(12, 14, 14, 14));

			int len = w / 12;
			for (int m = 0; m < len; m++) {
				if (m != len - 1) {
					drawClipped(g, skinImages[2], x + m * 12 + 14, top - 5, new Rect(0, 14, 12, 14));
					drawClipped(g, skinImages[2], x + m * 12 + 14, top + n / 2 + 4, new Rect(0, 14, 12, 14));
				} else {
					drawClipped(g, skinImages[2], x + w - 12, top - 5, new Rect(0, 14, 12, 14));
					drawClipped(g, skinImages[2], x + w - 12, top + n / 2 + 4, new Rect(0, 14, 12, 14));
				}
			}
			int len2 = (n) / 24;
			for (int m = 0; m < len2; m++) {
				drawClipped(g, skinImages[2], x - 4, (top) + m * 12 + 12, new Rect(0, 0, 12, 14));
				drawClipped(g, skinImages[2], x + w + 5, (top) + m * 12 + 12, new Rect(0, 0, 12, 14));
			}
		}

		int fh = font.getHeight();
		int begLine = messageOffset;
		int count = messageLines.size();
		// At most two lines are shown, starting at messageOffset. Since n/fh is 2, the first line
		// sits 2 line heights above y and the second one line height above y, each shifted up 5
		// pixels.
		int numLines = Math.min(begLine + 2, count);

		g.setColor(268435455);
		for (int p = begLine; p < numLines; p++) {

			String str = (String) messageLines.elementAt(p);
			if (p < count)
				drawOutlinedText(g, str, x + 0 + (state == 8 ? 17 : 0) + 7,
						y + (p - begLine - n / fh) * fh - 5 + (state == 8 ? 0 : 2), 0, 0xFFC338);
		}
		// more lines follow: show the scroll indicator
		if (begLine < count - 2) {
			// The indicator bobs one pixel as animTick alternates, and it appears only while lines
			// remain past the two shown.
			g.drawImage(dImage, 160, 196 + animTick % 2, Graphics.TOP | Graphics.LEFT);

		}
	}
}
