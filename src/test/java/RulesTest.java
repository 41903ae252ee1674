/*
 * Calls the canvas's static helpers, and through Driver.call its private ones, while the game
 * waits in the main menu. Before each test floor 1's map is loaded from "/m", the actor list is
 * emptied and the mechanism timer is set to -1, so the helpers see a known map with no actors and
 * no running mechanism. The tests cover archive lookup, map and zone loading, the sorted actor and
 * cell lists, text wrapping, item slots, damage, frame ends and lives, item targets and purchases.
 * These fields are shared with the running game and with other tests, so each test sets the values
 * it reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, called on the running game's canvas while it waits in the menu. */
public class RulesTest {
	@Before
	public void menu() {
		Driver.toMenu();
		GameCanvas.loadLevel("map1", "/m");
		GameCanvas.actors.removeAllElements();
		GameCanvas.mechanismTimer = -1;
	}

	/**
	 * Pixel position and cell agree, at 16 pixels per column and 12 per row, since the list
	 * helpers order actors by cell.
	 */
	private static Skill actor(int type, int column, int row) {
		Skill skill = new Skill(column * 16, row * 12, 0, 0, type, false);
		skill.column = column;
		skill.row = row;
		return skill;
	}

	/**
	 * All four fields are compared as one array, so a failure shows the whole rectangle.
	 */
	private static void assertRect(int x, int y, int width, int height, Object rect) {
		Rect r = (Rect) rect;
		assertArrayEquals(new int[] { x, y, width, height }, new int[] { r.x, r.y, r.width, r.height });
	}

	@Test
	public void archivesAreReadByEntryName() {
		byte[] archive = { 2, 0, 15, 1, 'a', 0, 0, 2, 'b', 'b', 0, 2, 0, 0, 3, 7, 8, 9 };
		// Entry a yields two bytes, entry bb runs to the closing record and yields one, and an
		// unknown name gives null.
		assertArrayEquals(new byte[] { 7, 8 }, GameCanvas.findEntry("a", archive));
		assertArrayEquals("the size runs to the closing record", new byte[] { 9 }, GameCanvas.findEntry("bb", archive));
		assertNull(GameCanvas.findEntry("c", archive));

		// The font entry of archive "/l" must read as an image 49 pixels wide; a name the archive
		// lacks gives null.
		assertEquals(49, Image.createImage(GameCanvas.readEntry("font", "/l"), 0, GameCanvas.readEntry("font", "/l").length).getWidth());
		assertNull(GameCanvas.readEntry("none", "/l"));

		// Floor 1's map is indexed [row][column]: 32 rows of 24 columns, and 24 columns of 16
		// pixels make mapWidth 384.
		assertEquals(32, GameCanvas.tileMap.length);
		assertEquals(24, GameCanvas.tileMap[0].length);
		assertEquals(384, GameCanvas.mapWidth);
		// Row 11, column 6 holds tile 65, the door that the bat fang opens in ItemMenuTest.
		assertEquals(65, GameCanvas.tileMap[11][6]);
		// The zone triggered at (4, 18) keeps its changed cells in stage-data order, here columns
		// 8 and then 9, the second on row 20.
		Zone statue = GameCanvas.findZone(GameCanvas.eventLists[0], new Cell(4, 18));
		assertEquals(2, statue.cells.size());
		assertEquals(8, ((Cell) statue.cells.elementAt(0)).col);
		assertEquals(9, ((Cell) statue.cells.elementAt(1)).col);
		assertEquals(20, ((Cell) statue.cells.elementAt(1)).row);
		assertEquals(1, GameCanvas.eventLists[1].size());
		// Each event list is separate: list 2 holds no zone at that cell.
		assertNull(GameCanvas.findZone(GameCanvas.eventLists[2], new Cell(4, 18)));
	}

	@Test
	public void actorAndCellListsStaySortedByCell() {
		Vector list = new Vector();
		// b lies at (5, 2); a and c share (3, 0), with c 8 pixels left of a.
		Skill b = actor(1, 5, 2), a = actor(1, 3, 0), c = actor(1, 3, 0);
		c.x = a.x - 8;
		list.addElement(b);
		list.addElement(a);
		list.addElement(c);
		// Sorting orders by row, then column, then x within a cell: c, a, b.
		GameCanvas.sortSkills(list);
		assertSame(c, list.elementAt(0));
		assertSame(a, list.elementAt(1));
		assertSame(b, list.elementAt(2));
		Skill d = actor(1, 1, 1);
		// d at (1, 1) goes after both row-0 actors and before b on row 2, at index 2.
		GameCanvas.insertSkill(list, d);
		assertSame(d, list.elementAt(2));
		// With false a cell that no actor holds gives -1; with true it gives the index where an
		// actor of that cell would go, here 3, just before b.
		assertEquals(3, GameCanvas.findSkillIndex(list, actor(1, 5, 2), false));
		assertEquals(-1, GameCanvas.findSkillIndex(list, actor(1, 4, 2), false));
		assertEquals(3, GameCanvas.findSkillIndex(list, actor(1, 4, 2), true));

		Vector cells = new Vector();
		// Cells also sort by row before column, so (35, 0) ends between (2, 0) and (0, 1).
		GameCanvas.insertCell(cells, new Cell(35, 0));
		GameCanvas.insertCell(cells, new Cell(0, 1));
		GameCanvas.insertCell(cells, new Cell(2, 0));
		assertEquals(2, ((Cell) cells.elementAt(0)).col);
		assertEquals(1, ((Cell) cells.elementAt(2)).row);
		assertEquals(1, GameCanvas.findCellIndex(cells, new Cell(35, 0), false));
		assertEquals(-1, GameCanvas.findCellIndex(cells, new Cell(3, 0), false));
		// (3, 0) is absent, so false gives -1 and true gives its insertion index 1, after (2, 0).
		assertEquals(1, GameCanvas.findCellIndex(cells, new Cell(3, 0), true));
	}

	@Test
	public void wrapTextBreaksAtNewlinesAndWidth() {
		// Each newline ends a line, so a trailing newline leaves an empty last line, and empty
		// text still gives one line.
		GameCanvas.wrapText("ab\ncd\n", 100, 20);
		assertEquals("[ab, cd, ]", GameCanvas.messageLines.toString());
		GameCanvas.wrapText("", 100, 20);
		assertEquals(1, GameCanvas.messageLines.size());
		String text = "一二三四五六七八九十一二三四五六七八九十";
		// With width 60 the first line is over 50 pixels wide but at most 50 without its first
		// character; joined again the lines give back the text, and the part after the newline
		// stands alone.
		GameCanvas.wrapText(text + "\nx", 60, 20);
		String first = (String) GameCanvas.messageLines.elementAt(0);
		assertTrue(GameCanvas.font.stringWidth(first) > 50);
		assertTrue(GameCanvas.font.stringWidth(first.substring(1)) <= 50);
		assertEquals(text, String.join("", GameCanvas.messageLines.subList(0, GameCanvas.messageLines.size() - 1)));
		assertEquals("x", GameCanvas.messageLines.lastElement());
	}

	@Test
	public void itemSlotsSkipEmptyCounts() {
		// Only indices 1 and 3 hold items, so slot 0 maps to index 1, slot 1 to index 3 and slot 2
		// to none, -1.
		int[] counts = { 0, 5, 0, 3, 0, 0, 0, 0 };
		System.arraycopy(counts, 0, GameCanvas.itemCounts, 0, 8);
		assertEquals(1, Driver.call("findItemSlot", 0));
		assertEquals(3, Driver.call("findItemSlot", 1));
		assertEquals(-1, Driver.call("findItemSlot", 2));
	}

	@Test
	public void damageHurtsTheTargetPushesItAndKillsIt() {
		// The bolt stands two columns left of the enemy and moves right with dx 16; the enemy has
		// 40 health.
		Skill bolt = actor(17, 4, 6), enemy = actor(1, 6, 6);
		bolt.dx = 16;
		enemy.health = 40;
		GameCanvas.insertSkill(GameCanvas.actors, bolt);
		GameCanvas.insertSkill(GameCanvas.actors, enemy);
		// 20 damage takes the enemy to 20 health in state 3, pushed by dx 2 in the bolt's
		// direction and turned to face it; the bolt's health reads 20 afterwards.
		Driver.call("applyDamage", bolt, enemy, 20);
		assertEquals(20, enemy.health);
		assertEquals(3, enemy.state);
		assertEquals(2, enemy.dx);
		assertEquals("turned back toward the bolt", 1, enemy.direction);
		assertEquals(20, bolt.health);
		// A second 20 ends the enemy: state 5, timer 4 and no push.
		Driver.call("applyDamage", bolt, enemy, 20);
		assertEquals(5, enemy.state);
		assertEquals(4, enemy.timer);
		assertEquals(0, enemy.dx);

		Skill boss = actor(7, 10, 6);
		boss.health = 220;
		GameCanvas.insertSkill(GameCanvas.actors, boss);
		// A null source is accepted; the boss's timer is -30 after a hit of 20 and -18 after the
		// next hit of 200.
		Driver.call("applyDamage", null, boss, 20);
		assertEquals(10, boss.state);
		assertEquals(-30, boss.timer);
		Driver.call("applyDamage", null, boss, 200);
		assertEquals(-18, boss.timer);

		// While a mechanism runs, with its timer other than -1, damage is ignored, so health stays
		// at 0, where 220 - 20 - 200 left it.
		GameCanvas.mechanismTimer = 0;
		Driver.call("applyDamage", null, boss, 20);
		assertEquals("frozen while a mechanism runs", 0, boss.health);
	}

	@Test
	public void framesEndStatesAndTheLastLifeEndsTheGame() {
		Skill hit = actor(1, 2, 3);
		hit.x = 37;
		hit.state = 3;
		hit.timer = 4;
		// From state 3 with timer 4 one advance returns false, ends the hit in state 0 and snaps x
		// from 37 to 32, column 2 times 16.
		assertEquals(false, Driver.call("advanceFrame", hit, 1, 8));
		assertEquals(0, hit.state);
		assertEquals(32, hit.x);
		Skill climbing = actor(0, 2, 3);
		climbing.state = 7;
		// A climbing actor, state 7, has its timer reset to 0.
		Driver.call("advanceFrame", climbing, 1, 8);
		assertEquals(0, climbing.timer);
		Skill dying = actor(1, 2, 3);
		dying.state = 5;
		dying.timer = 7;
		// A dying enemy, state 5 with timer 7, makes advanceFrame return true.
		assertEquals(true, Driver.call("advanceFrame", dying, 1, 8));

		Skill player = actor(0, 2, 3);
		player.state = 5;
		player.timer = 7;
		GameCanvas.lives = 1;
		// The player in the same state spends a life instead: lives go from 1 to 0, he returns
		// with 100 health in state 0, and the result is false.
		assertEquals(false, Driver.call("advanceFrame", player, 1, 8));
		assertEquals(0, GameCanvas.lives);
		assertEquals(100, player.health);
		assertEquals(0, player.state);
		// loseLife with no lives left takes them to -1, returns true and sets state 44.
		assertEquals(true, Driver.call("loseLife", player));
		assertEquals(-1, GameCanvas.lives);
		assertEquals(44, GameCanvas.state);
	}

	@Test
	public void targetsAreFoundWhereEachItemWorks() {
		// findTarget reads the player's row, column and direction; the four fields of each
		// returned rectangle are checked as given.
		Skill player = GameCanvas.player;
		player.row = 12;
		player.column = 7;
		assertRect(0, 0, 11, 6, Driver.call("findTarget", 1));
		player.row = 10;
		player.column = 11;
		assertRect(0, 0, 11, 11, Driver.call("findTarget", 4));
		player.row = 14;
		player.column = 20;
		player.direction = 1;
		// Item 4 gets the same rectangle from column 20 facing left and from column 17 facing
		// right, so the lever is found from both sides.
		assertRect(1, 0, 14, 18, Driver.call("findTarget", 4));
		player.column = 17;
		player.direction = 0;
		assertRect(1, 0, 14, 18, Driver.call("findTarget", 4));
		player.row = 16;
		assertRect(1, 0, 16, 18, Driver.call("findTarget", 6));
		player.row = 19;
		player.column = 4;
		assertRect(0, 0, 18, 4, Driver.call("findTarget", 7));
		// At (4, 19) item 1 finds no target, and item -1 finds none either.
		assertNull(Driver.call("findTarget", 1));
		assertNull(Driver.call("findTarget", -1));
	}

	@Test
	public void purchasesCreditTheirSlots() {
		// slots maps each purchase index to its itemCounts index; index 6 buys lives instead.
		int[] slots = { 0, 1, 2, 4, 6, 7 };
		Game.purchaseMode = 0;
		for (int item = 0; item < 7; item++) {
			java.util.Arrays.fill(GameCanvas.itemCounts, 0);
			// Cleared on every pass so each count equals the amount bought.
			GameCanvas.lives = 0;
			Game.selectedItem = item;
			Driver.call("applyPurchase");
			int bought = Game.itemCosts[item][1];
			if (item < 6) {
				assertEquals(Game.items[item], bought, GameCanvas.itemCounts[slots[item]]);
			} else {
				assertEquals(bought, GameCanvas.lives);
			}
		}
		assertEquals(3, Game.itemCosts[0][1]);
		// After the loop the selected purchase is still 6; in mode 1 it takes lives from 4 to 1.
		Game.purchaseMode = 1;
		GameCanvas.lives = 4;
		Driver.call("applyPurchase");
		assertEquals(1, GameCanvas.lives);
	}
}
