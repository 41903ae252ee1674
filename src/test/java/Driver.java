import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the Game MIDlet in MicroEmulator's headless mode, once per test JVM, with the descriptor,
 * the device profile and in-memory RMS, and drives it by the key codes the game reads.
 */
final class Driver {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int SOFT_LEFT = 21, SOFT_RIGHT = 22, STAR = 42, ZERO = 48, NINE = 57;

	static Game game;

	static GameCanvas start() {
		if (game == null) {
			Headless.main(new String[] { "--device", "device/device.xml", "--rms", "memory", "--appclassloader",
					"system", "Game", "--propertiesjad", "src/main/resources/game.jad" });
			game = (Game) MIDletBridge.getCurrentMIDlet();
			awaitMenu();
		}
		return game.menuCanvas;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
	}

	/** Presses and releases a key on one display, which stays even when the key has ended the MIDlet. */
	static void press(int key) {
		DisplayAccess display = display();
		display.keyPressed(key);
		display.keyReleased(key);
	}

	static void hold(int key) {
		display().keyPressed(key);
	}

	static void release(int key) {
		display().keyReleased(key);
	}

	/**
	 * Waits, at most 20 seconds, until the game reaches what a step leads to, then lets the frame
	 * that got there finish, so that a key pressed next belongs to the next frame.
	 */
	static void await(String what, BooleanSupplier reached) {
		long end = System.currentTimeMillis() + 20000;
		while (!reached.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
			}
			pause();
		}
		frames(2);
	}

	/** Lets the game loop start the given number of passes, waiting at most 20 seconds or until the MIDlet ends. */
	private static void frames(int count) {
		GameCanvas canvas = game == null ? null : game.menuCanvas;
		long end = System.currentTimeMillis() + 20000;
		int frame = canvas == null ? 0 : canvas.animTick;
		while (canvas != null && game.menuCanvas == canvas && canvas.animTick - frame < count
				&& System.currentTimeMillis() < end) {
			pause();
		}
	}

	/**
	 * Presses a key until the step it leads to shows. The game drops a key that lands between its
	 * poll and its queue clear, and the shop reads its keys as flags cleared each frame; a key reaches
	 * the canvas through the emulator's event thread within two frames, so each press gets three
	 * frames to show before the next.
	 */
	static void step(int key, String what, BooleanSupplier reached) {
		await(what, () -> {
			if (!reached.getAsBoolean()) {
				press(key);
				frames(3);
			}
			return reached.getAsBoolean();
		});
	}

	private static void pause() {
		try {
			Thread.sleep(2);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Back to the main menu, as the game's own handlers go there, with any shop closed, and waits for its input. */
	static void toMenu() {
		start();
		await("the main menu", () -> {
			if (GameCanvas.state != 0) {
				Game.purchaseOpen = false;
				GameCanvas.stateTimer = 0;
				GameCanvas.state = 0;
			}
			return GameCanvas.state == 0 && GameCanvas.stateTimer > 24;
		});
	}

	/** StartGame from the menu, then the warm-up of floor 1 until play runs. */
	static void newGame() {
		toMenu();
		GameCanvas.mode = 0;
		step(FIRE, "a new game", () -> GameCanvas.state != 0);
		awaitPlay();
	}

	/** The main menu, once it takes keys again. */
	static void awaitMenu() {
		await("the main menu", () -> GameCanvas.state == 0 && GameCanvas.stateTimer > 24);
	}

	static void awaitPlay() {
		await("play", () -> GameCanvas.state == 1 && GameCanvas.stateTimer == 20);
	}

	/** Holds a direction until the player stands on the cell, or fails. */
	static void walk(int key, BooleanSupplier there) {
		hold(key);
		try {
			await("the player to arrive", there);
		} finally {
			release(key);
		}
	}

	/** Calls one of the canvas's own methods that the test cannot reach by name. */
	static Object call(String name, Object... args) {
		for (java.lang.reflect.Method m : GameCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(start(), args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					throw new AssertionError(e.getCause());
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}

	/**
	 * Makes a change to the game's actors between frames, while the loop is held as the game holds
	 * it when hidden (keyHeld): a change racing the loop's pass over the actors would end its thread.
	 */
	static void betweenFrames(Runnable change) {
		GameCanvas.keyHeld = true;
		try {
			frames(2);
			change.run();
		} finally {
			GameCanvas.keyHeld = false;
		}
	}

	/** Sends a shot of an enemy's kind at the player from a few cells to his right. */
	static void hitPlayer() {
		await("the player to be hittable", () -> GameCanvas.actionCooldown == 32 && GameCanvas.player.state != 3);
		betweenFrames(() -> GameCanvas.insertSkill(GameCanvas.actors,
				new Skill(GameCanvas.player.x + 48, GameCanvas.player.y, -8, 0, 20, false)));
	}

	/**
	 * Puts the player on a cell of the current floor, as loadStage places him, until the game shows
	 * him there: the game thread may be moving him while the test writes his position.
	 */
	static void place(int column, int row) {
		Skill player = GameCanvas.player;
		await("the player on (" + column + ", " + row + ")", () -> {
			player.x = column * 16;
			player.y = row * 12;
			player.dx = player.dy = 0;
			frames(3);
			return player.x == column * 16 && player.y == row * 12 && player.column == column && player.row == row;
		});
	}

	/** Reads a hint to its end: FIRE pages through it, pressed again until the page or the state changes. */
	static void readHint() {
		while (GameCanvas.state == 8) {
			int offset = GameCanvas.messageOffset;
			step(FIRE, "the next page", () -> GameCanvas.messageOffset != offset || GameCanvas.state != 8);
		}
	}

	/** Opens the item menu with 9, moves the cursor to the given slot and uses the item there. */
	static void use(int cursorX, int cursorY) {
		step(NINE, "the item menu", () -> GameCanvas.state == 9);
		while (GameCanvas.cursorX != cursorX) {
			int before = GameCanvas.cursorX;
			step(RIGHT, "the cursor to move", () -> GameCanvas.cursorX != before);
		}
		step(DOWN, "the cursor to move", () -> GameCanvas.cursorY == cursorY);
		step(FIRE, "the item menu to close", () -> GameCanvas.state != 9);
	}
}
