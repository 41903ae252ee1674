/*
 * Starts a new game before each test, then gives the player an item by writing its count directly.
 * Each item is used through the item menu's first slot, at a cell of floor 1 where it has an
 * effect, and the test checks the health, light, timers, messages or tiles it changes. Tests of
 * mechanisms wait for the mechanism timer to return to -1 before they read the final tiles.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Job 8: the item menu, and what each item does where it is used on floor 1. */
public class ItemMenuTest {
	@Before
	public void play() {
		Driver.newGame();
	}

	/** Stands on the cell and turns to the left, where the mechanism is. */
	private static void faceLeftFrom(int column, int row) {
		Driver.place(column, row);
		Driver.step(Driver.LEFT, "the player to face left", () -> GameCanvas.player.direction == 1);
	}

	@Test
	public void batteriesBloodPackAndHolyWaterWork() {
		// With counts at indices 2, 3 and 5, slot (0, 0) holds index 2 first and, once that is
		// spent, the next non-empty index, so three uses of the same slot take the items in that
		// order.
		GameCanvas.itemCounts[2] = 1;
		GameCanvas.itemCounts[3] = 1;
		GameCanvas.itemCounts[5] = 1;
		GameCanvas.player.health = 30;
		Driver.use(0, 0);
		// The blood pack takes health from 30 to 90, a gain of 60, and spends its only unit.
		assertEquals(90, GameCanvas.player.health);
		assertEquals(0, GameCanvas.itemCounts[2]);
		Driver.use(0, 0);
		// The battery sets the light radius to 78, and its time starts at 450 and is already
		// counting down by the time the menu closes.
		assertEquals(78, GameCanvas.lightRadius);
		assertTrue("the battery runs down from 450", GameCanvas.batteryTime > 400 && GameCanvas.batteryTime <= 450);
		Driver.use(0, 0);
		// Holy water leaves state 88 with busy set and its own timer above 150.
		assertEquals(88, GameCanvas.state);
		assertTrue(GameCanvas.busy);
		assertTrue(GameCanvas.holyWaterTimer > 150);
	}

	@Test
	public void keyItemWithNothingToOpenSaysSo() {
		GameCanvas.itemCounts[1] = 1;
		Driver.use(0, 0);
		assertEquals(88, GameCanvas.state);
		// With nothing nearby for it to open, the key item keeps its count of 1 and shows a
		// message instead.
		assertEquals("不能使用该物品!", GameCanvas.messageLines.elementAt(0));
		assertEquals(1, GameCanvas.itemCounts[1]);
	}

	@Test
	public void batFangOpensTheDoor() {
		// Marking the hint as shown keeps it from opening when he is placed beside it and taking
		// the keys meant for the item menu.
		GameCanvas.hintShown[1] = true; // hint 1 lies on (6, 9), next to where he stands
		Driver.place(6, 10);
		GameCanvas.itemCounts[1] = 1;
		Driver.use(0, 0);
		assertEquals(0, GameCanvas.tileMap[11][6]);
		assertEquals(0, GameCanvas.tileMap[11][7]);
		// The door's top cell, (6, 11), is expected as the first entry of openedCells.
		assertEquals(0, GameCanvas.findCellIndex(GameCanvas.openedCells, new Cell(6, 11), false));
	}

	@Test
	public void shroudOpensTheLeverPassageWithACameraPan() {
		faceLeftFrom(20, 14);
		GameCanvas.itemCounts[4] = 1;
		// Keeps the camera target from before the item, so a pan shows as any change of either
		// coordinate.
		int cameraX = GameCanvas.targetCameraX, cameraY = GameCanvas.targetCameraY;
		Driver.use(0, 0);
		assertEquals(79, GameCanvas.tileMap[14][18]);
		Driver.await("the camera to pan", () -> GameCanvas.targetCameraY != cameraY || GameCanvas.targetCameraX != cameraX);
		Driver.await("the mechanism to end", () -> GameCanvas.mechanismTimer == -1);
		// After the passage opens, row 20 is expected to hold 8 at column 17 and -8 at column 18.
		assertEquals(8, GameCanvas.tileMap[20][17]);
		assertEquals(-8, GameCanvas.tileMap[20][18]);
	}

	@Test
	public void beetleShellOpensTheWall() {
		// The player faces left from (20, 16), two rows below the shroud's cell, where the wall
		// is.
		faceLeftFrom(20, 16);
		GameCanvas.itemCounts[6] = 1;
		Driver.use(0, 0);
		Driver.await("the mechanism to end", () -> GameCanvas.mechanismTimer == -1);
		assertEquals(74, GameCanvas.tileMap[20][13]);
		assertEquals(74, GameCanvas.tileMap[20][14]);
	}

	@Test
	public void legBoneMovesTheStatues() {
		Driver.place(4, 19);
		GameCanvas.itemCounts[7] = 1;
		Driver.use(0, 0);
		Driver.await("the mechanism to end", () -> GameCanvas.mechanismTimer == -1);
		assertEquals(73, GameCanvas.tileMap[18][4]);
		assertEquals(0, GameCanvas.tileMap[20][8]);
		assertEquals(0, GameCanvas.tileMap[20][9]);
		// The two cleared cells are columns 8 and 9 of row 20; tile 23 may end on either side of
		// them, so both are accepted.
		assertTrue(GameCanvas.tileMap[20][7] == 23 || GameCanvas.tileMap[20][10] == 23);
	}
}
