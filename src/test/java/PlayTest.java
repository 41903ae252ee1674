/*
 * Starts a new game before each test and checks floor-1 play on the running canvas: the starting
 * values, the frame rate, walking and walls, the torch light on screen, shooting, enemies and lost
 * lives, pickups and their messages, a trap, hints, a falling block, the battery running out and
 * the pause when the canvas is hidden. Actors are added or removed only between frames, so the
 * game loop never sees the actor list change during its pass. Pixels are read by painting the
 * canvas into an image of the screen's size.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3 to 7, 9 and 17 on floor 1: a new game, moving, shooting, enemies and lives, pickups, map events, pause. */
public class PlayTest {
	GameCanvas canvas;

	@Before
	public void play() {
		canvas = Driver.start();
		Driver.newGame();
	}

	/**
	 * Paints a whole 176 by 208 frame into a fresh image and reads one pixel, masking off the
	 * alpha byte so colours compare as 0xRRGGBB.
	 */
	private int pixel(int x, int y) {
		Image screen = Image.createImage(176, 208);
		canvas.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void newGameStartsFloorOne() {
		assertEquals(1, GameCanvas.chapter);
		assertEquals(24, GameCanvas.mapTilesX);
		assertEquals(32, GameCanvas.mapTilesY);
		assertEquals(16, GameCanvas.player.x);
		assertEquals(12, GameCanvas.player.y);
		assertEquals(2, GameCanvas.lives);
		assertEquals(20, GameCanvas.arrowCount);
		assertFalse(GameCanvas.active);
	}

	@Test
	public void playShowsAtMostOneFramePer50Milliseconds() {
		long start = System.currentTimeMillis();
		int first = canvas.animTick;
		Driver.await("twenty frames", () -> canvas.animTick - first >= 20);
		int frames = canvas.animTick - first;
		long elapsed = System.currentTimeMillis() - start;
		// One frame per 50 ms is allowed, plus one for the frame already running at the start: 20
		// frames therefore need at least 950 ms, as 950 / 50 + 1 is 20.
		assertTrue(frames + " frames in " + elapsed + " ms", frames <= elapsed / 50 + 1);
	}

	@Test
	public void playerWalksWallsStopHimAndTheViewFollows() {
		// Read before any move: the pixel near the top left corner is 0xff4040 and the far corner
		// outside the torch light is black.
		assertEquals(0xff4040, pixel(5, 6));
		assertEquals("outside the torch light is dark", 0, pixel(170, 200));
		Driver.place(1, 2);
		// Column 22 is x 352 at 16 pixels per column.
		Driver.walk(Driver.RIGHT, () -> GameCanvas.player.x == 22 * 16);
		// Holding right for four more frames, two per await, must not take him past column 22.
		Driver.hold(Driver.RIGHT);
		Driver.await("more frames", () -> true);
		Driver.await("more frames", () -> true);
		Driver.release(Driver.RIGHT);
		assertEquals("the wall at column 23 stops him", 22 * 16, GameCanvas.player.x);
		// Once he is far enough right the camera's X rises above 0.
		Driver.await("the view to follow", () -> GameCanvas.cameraX > 0);
		// Rows are 12 pixels high, so row 10 is y 120.
		Driver.walk(Driver.DOWN, () -> GameCanvas.player.row == 10);
	}

	@Test
	public void boltHurtsAndKillsAnEnemy() {
		Driver.place(2, 6);
		// A type-3 enemy six columns to his right on row 6, at pixels (128, 72).
		Skill enemy = new Skill(8 * 16, 6 * 12, 0, 0, 3, false);
		Driver.betweenFrames(() -> GameCanvas.insertSkill(GameCanvas.actors, enemy));
		Driver.step(Driver.RIGHT, "the player to face right", () -> GameCanvas.player.direction == 0);
		// actionMode 8 is read as the crossbow being ready for the shot.
		Driver.await("the crossbow to be ready", () -> GameCanvas.actionMode == 8);
		// One bolt spent takes the count from 20 to 19.
		Driver.step(Driver.FIRE, "a bolt", () -> GameCanvas.arrowCount == 19);
		Driver.await("the enemy to die", () -> enemy.health <= 0);
		assertEquals(5, enemy.state);
		// A dead enemy either leaves the list or becomes type 35 or 41, both read as a drop.
		Driver.await("the enemy to go or drop", () -> !GameCanvas.actors.contains(enemy) || enemy.type == 35 || enemy.type == 41);
	}

	@Test
	public void enemiesMoveAndHitsCostHealthAndLives() {
		Driver.place(2, 6);
		Skill enemy = new Skill(6 * 16, 8 * 12, 0, 0, 1, false);
		Driver.betweenFrames(() -> GameCanvas.insertSkill(GameCanvas.actors, enemy));
		// The enemy is taken away once it has left its first cell, so the hits below come only
		// from the shots that hitPlayer sends.
		Driver.await("the enemy to move", () -> enemy.x != 6 * 16 || enemy.y != 8 * 12);
		Driver.betweenFrames(() -> GameCanvas.actors.removeElement(enemy));
		Driver.hitPlayer();
		// One hit takes 20 from 100 health.
		Driver.await("the hit", () -> GameCanvas.player.health == 80);
		// At 20 health the next hit of 20 ends this life: lives go from 2 to 1 and he comes back
		// with 100 health in state 0.
		GameCanvas.player.health = 20;
		Driver.hitPlayer();
		Driver.await("a life lost", () -> GameCanvas.lives == 1);
		assertEquals(100, GameCanvas.player.health);
		assertEquals(0, GameCanvas.player.state);
	}

	@Test
	public void theCoffinStandsOnItsCellFromTheFrameThatSpawnsIt() {
		// A one-element array lets the lambda hand back the actor it finds.
		Skill[] coffin = new Skill[1];
		Driver.betweenFrames(() -> {
			GameCanvas.player.x = 4 * 16; // the torch light reaches the coffin at (4, 27)
			GameCanvas.player.y = 25 * 12;
			// One paint with the player near the coffin is expected to spawn it, and its column
			// and row must already be set by then.
			canvas.paint(Image.createImage(176, 208).getGraphics());
			for (Object actor : GameCanvas.actors) {
				// The spawned coffin is the actor of type 4 that is not yet active.
				if (((Skill) actor).type == 4 && !((Skill) actor).active) {
					coffin[0] = (Skill) actor;
				}
			}
		});
		assertEquals(4, coffin[0].column);
		assertEquals(27, coffin[0].row);
	}

	@Test
	public void walkingIntoItemsCountsThem() {
		// Zeroed so that the pickup to his right counts from 0 to 1.
		GameCanvas.itemCounts[0] = 0;
		Driver.place(1, 4);
		Driver.walk(Driver.RIGHT, () -> GameCanvas.state == 88);
		assertEquals(1, GameCanvas.itemCounts[0]);
		assertEquals("得到大电池一个", GameCanvas.messageLines.elementAt(0));
		Driver.step(Driver.FIRE, "play", () -> GameCanvas.state == 1);

		// Nine is the cap, so a further pickup of item 1 leaves the count at 9.
		GameCanvas.itemCounts[1] = 9;
		// From 45 the arrow pickup ends at 50.
		GameCanvas.arrowCount = 45;
		Driver.place(4, 4);
		Driver.walk(Driver.RIGHT, () -> GameCanvas.state == 88);
		assertEquals("at most nine", 9, GameCanvas.itemCounts[1]);
		Driver.step(Driver.FIRE, "play", () -> GameCanvas.state == 1);
		Driver.place(18, 4);
		Driver.walk(Driver.RIGHT, () -> GameCanvas.state == 88);
		assertEquals("得到弓箭若干", GameCanvas.messageLines.elementAt(0));
		assertEquals(50, GameCanvas.arrowCount);
		Driver.step(Driver.FIRE, "play", () -> GameCanvas.state == 1);

		// From 10, the cell above (20, 2) fills the arrows to 50 and shows its own message.
		GameCanvas.arrowCount = 10;
		Driver.place(20, 2);
		Driver.walk(Driver.UP, () -> GameCanvas.state == 88);
		assertEquals(50, GameCanvas.arrowCount);
		assertEquals("取满了弓箭", GameCanvas.messageLines.elementAt(0));
	}

	@Test
	public void mapEventsTrapHintsBlockAndBattery() {
		Driver.place(3, 8);
		// Standing on the trap at (3, 8) takes health from 100 to 40.
		Driver.await("the trap", () -> GameCanvas.player.health == 40);

		Driver.place(4, 2);
		Driver.walk(Driver.UP, () -> GameCanvas.state == 8);
		assertTrue(GameCanvas.hintShown[0]);
		assertTrue(((String) GameCanvas.messageLines.elementAt(0)).startsWith("想不到"));
		Driver.readHint();
		// The same cell and move again reach row 1 with the state still 1, since hint 0 is already
		// shown.
		Driver.place(4, 2);
		Driver.walk(Driver.UP, () -> GameCanvas.player.row == 1);
		assertEquals("a hint shows once", 1, GameCanvas.state);

		// Using item 4 next to the hint at (11, 9) drops a block: row 12 of column 11 becomes 7,
		// row 11 becomes 5, and fallColumn is -1 again once it lands.
		GameCanvas.hintShown[5] = true; // hint 5 lies on (11, 9), next to where he stands
		Driver.place(11, 10);
		GameCanvas.itemCounts[4] = 1;
		Driver.use(0, 0);
		Driver.await("the block to fall", () -> GameCanvas.tileMap[12][11] == 7);
		assertEquals(5, GameCanvas.tileMap[11][11]);
		assertEquals(-1, GameCanvas.fallColumn);

		// With the radius at 78, as a battery sets it, and 3 ticks of battery left, the battery
		// runs out: a message shows and the radius falls back to 54.
		GameCanvas.lightRadius = 78;
		GameCanvas.batteryTime = 3;
		Driver.await("the battery to run out", () -> GameCanvas.state == 88);
		assertEquals("电池用完了！", GameCanvas.messageLines.elementAt(0));
		assertEquals(54, GameCanvas.lightRadius);
	}

	@Test
	public void hidingTheCanvasPausesPlayUntilFire() {
		Display display = Display.getDisplay(Driver.game);
		// Showing a Form hides the canvas, which is expected to set keyHeld.
		display.setCurrent(new Form(""));
		Driver.await("the pause", () -> GameCanvas.keyHeld);
		display.setCurrent(canvas);
		int x = GameCanvas.player.x;
		// A direction pressed during the pause does not move him.
		Driver.hold(Driver.RIGHT);
		Driver.release(Driver.RIGHT);
		assertTrue(GameCanvas.keyHeld);
		assertEquals(x, GameCanvas.player.x);
		// FIRE ends the pause, and it must not leave the game in state 9, the item menu's state.
		Driver.step(Driver.FIRE, "play", () -> !GameCanvas.keyHeld);
		assertNotEquals(9, GameCanvas.state);
	}
}
