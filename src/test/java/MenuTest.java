/*
 * Drives the main menu with key presses: the loading bar and images at start-up, the cycle of menu
 * entries with a select sound for each move, the sound setting, the help pages, and leaving play
 * with the left soft key and coming back with the right. A CountingSound replaces the canvas's
 * controller so the test can count select sounds. soundSetting 0 is sound on and 1 is off; the
 * silencing test puts 0 back at its end, because the setting is static and shared with every later
 * test on the same game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1, 2, 14, 15 and 18: start, the main menu, the sound setting, help, and leaving and resuming play. */
public class MenuTest {
	/** Presses a menu key until the entry it leads to shows, then waits for the menu to take keys again. */
	private static void move(int key, int entry) {
		// step presses the key until mode shows the entry; awaitMenu then waits until the menu
		// takes keys again, so the next press is not lost.
		Driver.step(key, "menu entry " + entry, () -> GameCanvas.mode == entry);
		Driver.awaitMenu();
	}

	/** Back in the menu with sound on, counting the sounds the game asks for. */
	private static CountingSound countSounds() {
		GameCanvas canvas = Driver.start();
		Driver.toMenu();
		CountingSound sound = new CountingSound();
		// From here on every sound this canvas asks for reaches the counter.
		canvas.controller = sound;
		// Sound on, so that each menu move asks for a select sound.
		GameCanvas.soundSetting = 0;
		return sound;
	}

	@Test
	public void startShowsTheLoadingBarThenTheMenu() {
		GameCanvas canvas = Driver.start();
		assertEquals(0, GameCanvas.state);
		assertFalse(GameCanvas.inTransition);
		// The loading bar's width is above 0 once start-up is done, and the skin and tile images
		// are loaded.
		assertTrue("the loading bar grew", GameCanvas.progressWidth > 0);
		assertNotNull(canvas.skinImages[2]);
		assertNotNull(canvas.tileImages[5][0]);
	}

	@Test
	public void menuCyclesSixEntriesSkippingTheFifthWithASoundEach() {
		CountingSound sound = countSounds();
		GameCanvas.mode = 0;
		// From entry 0, DOWN goes to 1 and records direction 1; RIGHT goes to 2 and 3, skips 4 to
		// land on 5, and wraps from 5 to 0.
		move(Driver.DOWN, 1);
		assertEquals(1, GameCanvas.menuDirection);
		move(Driver.RIGHT, 2);
		move(Driver.RIGHT, 3);
		move(Driver.RIGHT, 5);
		move(Driver.RIGHT, 0);
		// UP goes back from 0 to 5 with direction -1, and LEFT from 5 to 3, skipping 4 again.
		move(Driver.UP, 5);
		assertEquals(-1, GameCanvas.menuDirection);
		move(Driver.LEFT, 3);
		// Seven moves in all, each with one select sound.
		assertEquals(7, sound.selects);
	}

	@Test
	public void soundSettingSilencesTheMenu() {
		CountingSound sound = countSounds();
		GameCanvas.mode = 2;
		Driver.step(Driver.FIRE, "the sound setting", () -> GameCanvas.state == 3);
		// The cursor starts on row 0; DOWN moves it to the off row, and FIRE stores setting 1 and
		// returns to the menu.
		assertEquals(0, GameCanvas.cursorRow);
		Driver.step(Driver.DOWN, "the off row", () -> GameCanvas.cursorRow == 1);
		Driver.step(Driver.FIRE, "the main menu", () -> GameCanvas.state == 0);
		Driver.awaitMenu();
		assertEquals(1, GameCanvas.soundSetting);
		move(Driver.DOWN, 3);
		// With sound off, a menu move asks for no select sound at all.
		assertEquals(0, sound.selects);
		GameCanvas.soundSetting = 0;
	}

	@Test
	public void helpPagesSixLinesAndGoesBackWithTheRightSoftKey() {
		Driver.toMenu();
		GameCanvas.mode = 3;
		Driver.step(Driver.FIRE, "help", () -> GameCanvas.state == 4);
		// More than twelve lines make at least three pages of six.
		assertTrue(GameCanvas.messageLines.size() > 12);
		assertEquals(0, GameCanvas.messageOffset);
		// DOWN moves the offset on by one page of six lines and UP moves it back.
		Driver.step(Driver.DOWN, "the next page", () -> GameCanvas.messageOffset == 6);
		Driver.step(Driver.UP, "the first page", () -> GameCanvas.messageOffset == 0);
		Driver.step(Driver.SOFT_RIGHT, "the main menu", () -> GameCanvas.state == 0);
	}

	@Test
	public void leftSoftKeyLeavesPlayAndRightSoftKeyResumesIt() {
		Driver.newGame();
		Driver.place(3, 2);
		GameCanvas.stateTimer = 0;
		Driver.step(Driver.SOFT_LEFT, "the main menu", () -> GameCanvas.state == 0);
		Driver.awaitMenu();
		Driver.step(Driver.SOFT_RIGHT, "play", () -> GameCanvas.state == 1);
		Driver.awaitPlay();
		assertEquals(1, GameCanvas.chapter);
		// Resuming keeps the place set before leaving: column 3 times 16 is 48, row 2 times 12 is
		// 24.
		assertEquals(48, GameCanvas.player.x);
		assertEquals(24, GameCanvas.player.y);
	}
}
