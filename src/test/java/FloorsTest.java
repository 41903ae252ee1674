/*
 * Plays from floor 1 to floor 5 by placing the player beside each floor's exit in the left wall
 * and walking out. It then checks that a hint wakes the last boss, that killing the boss brings a
 * scrolling ending which FIRE leaves, and that a sleeping guard on floor 2 stays still until its
 * hint and clears its gate when it dies. Actors are looked up by type in the shared actor list.
 * The boss and the guard are killed between frames through the canvas's damage method, with damage
 * equal to their whole health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 10 and 6: exits from floor to floor, the guards and the last boss that wake on their hints, the ending. */
public class FloorsTest {
	/** The row of the exit in the left wall of floors 1 to 4. */
	private static final int[] EXIT_ROW = { 0, 9, 32, 20, 30 };

	/**
	 * Column 1 of the exit row is the cell next to the wall; walking left from there is expected
	 * to raise the chapter by one. awaitPlay then waits out the new floor's warm-up, so the next
	 * step acts during play.
	 */
	private static void leave(int floor) {
		Driver.place(1, EXIT_ROW[floor]);
		Driver.walk(Driver.LEFT, () -> GameCanvas.chapter == floor + 1);
		Driver.awaitPlay();
	}

	private static Skill actorOfType(int type) {
		// Polls until the list holds such an actor, failing after Driver's 20-second limit, then
		// looks it up once more to return it.
		Driver.await("an actor of type " + type, () -> find(type) != null);
		return find(type);
	}

	private static Skill find(int type) {
		// Vector.toArray copies the list under its lock, so the game thread can change the list
		// while this loop scans the copy.
		for (Object actor : GameCanvas.actors.toArray()) {
			if (((Skill) actor).type == type) {
				return (Skill) actor;
			}
		}
		return null;
	}

	@Test
	public void exitsLeadThroughTheFloorsAndTheLastBossEndsTheGame() {
		Driver.newGame();
		for (int floor = 1; floor <= 4; floor++) {
			leave(floor);
			assertEquals(floor + 1, GameCanvas.chapter);
		}
		Driver.place(14, 16);
		Driver.walk(Driver.UP, () -> GameCanvas.state == 8);
		assertTrue("the hint wakes the boss", GameCanvas.hintShown[7]);
		Driver.readHint();
		Skill boss = actorOfType(7);
		assertTrue(boss.active);
		assertEquals(600, boss.health);
		// The source is a type-17 actor, as the bolt in RulesTest, and the damage equals all 600
		// of the boss's health.
		Driver.betweenFrames(() -> Driver.call("applyDamage", new Skill(0, 0, 0, 0, 17, false), boss, boss.health));
		Driver.await("the ending", () -> GameCanvas.state == 100);
		assertTrue(GameCanvas.messageLines.size() > 6);
		Driver.await("the text to scroll", () -> GameCanvas.messageOffset > 0);
		Driver.step(Driver.FIRE, "the main menu", () -> GameCanvas.state == 0);
	}

	@Test
	public void guardSleepsUntilItsHintAndItsDeathOpensTheGate() {
		Driver.newGame();
		leave(1);
		Driver.place(28, 37);
		Skill guard = actorOfType(6);
		int x = guard.x, y = guard.y;
		assertEquals(200, guard.health);
		// A condition that holds at once still lets two frames pass, which is time enough for an
		// awake guard to move.
		Driver.await("some frames", () -> true);
		assertEquals("asleep", x, guard.x);
		assertEquals("asleep", y, guard.y);
		assertFalse(GameCanvas.hintShown[7]);
		Driver.walk(Driver.LEFT, () -> GameCanvas.state == 8);
		assertTrue(GameCanvas.hintShown[7]);
		Driver.readHint();
		Driver.await("the guard to act", () -> guard.x != x || guard.y != y || guard.state != 0);
		// Tile 17 at row 37, column 13 closes the gate; the guard's death is expected to clear it
		// and the cell below it to 0.
		assertEquals(17, GameCanvas.tileMap[37][13]);
		Driver.betweenFrames(() -> Driver.call("applyDamage", new Skill(0, 0, 0, 0, 17, false), guard, guard.health));
		Driver.await("the gate to open", () -> GameCanvas.tileMap[37][13] == 0 && GameCanvas.tileMap[38][13] == 0);
	}
}
