import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Jobs 11, 19 and 20: game over, the SMS shop and the revive offer. */
public class ShopTest {
	@Before
	public void play() {
		Driver.newGame();
		Driver.place(2, 6);
	}

	/**
	 * Zero lives and 20 health make this hit the last one, so the revive offer opens at its first
	 * step.
	 */
	private static void loseLastLife() {
		GameCanvas.lives = 0;
		GameCanvas.player.health = 20;
		Driver.hitPlayer();
		Driver.await("the revive offer", () -> Game.purchaseOpen && Game.purchaseMode == 1);
		assertEquals(0, Game.purchaseStep);
	}

	@Test
	public void decliningTheReviveEndsTheGame() {
		loseLastLife();
		// Declining passes through state 44 before the game returns to the main menu, and the game
		// stays active.
		Driver.step(Driver.SOFT_RIGHT, "the failed mission", () -> !Game.purchaseOpen);
		assertEquals(44, GameCanvas.state);
		Driver.await("the main menu", () -> GameCanvas.state == 0);
		assertTrue(GameCanvas.active);
	}

	@Test
	public void deliveredSmsRevives() {
		PaidSms sms = PaidSms.register();
		try {
			loseLastLife();
			Driver.step(Driver.SOFT_LEFT, "the confirm step", () -> Game.purchaseStep == 1);
			Driver.step(Driver.SOFT_LEFT, "the success step", () -> Game.purchaseStep == 2);
			// Exactly one SMS went out, and the revive credits one life before play resumes with
			// full health.
			assertEquals(1, sms.sent);
			assertEquals("one life", 1, GameCanvas.lives);
			Driver.step(Driver.SOFT_LEFT, "play", () -> !Game.purchaseOpen);
			Driver.await("the player back on his feet", () -> GameCanvas.player.health == 100);
			assertEquals(1, GameCanvas.state);
		} finally {
			sms.unregister();
		}
	}

	@Test
	public void shopRefusedBySmsShowsTheFailureStep() {
		int[] before = GameCanvas.itemCounts.clone();
		Driver.step(Driver.STAR, "the shop", () -> Game.purchaseOpen && Game.purchaseMode == 0);
		assertEquals(7, Game.items.length);
		Driver.step(Driver.DOWN, "the second item", () -> Game.selectedItem == 1);
		Driver.step(Driver.SOFT_LEFT, "the confirm step", () -> Game.purchaseStep == 1);
		Driver.step(Driver.SOFT_LEFT, "the failure step", () -> Game.purchaseStep == 3);
		// With the send declined nothing is credited, so every count matches the copy taken
		// before.
		assertEquals(Arrays.toString(before), Arrays.toString(GameCanvas.itemCounts));
		Driver.step(Driver.SOFT_LEFT, "the list", () -> Game.purchaseStep == 0);
		Driver.step(Driver.SOFT_RIGHT, "play", () -> !Game.purchaseOpen);
		assertEquals(1, GameCanvas.state);
	}

	@Test
	public void deliveredSmsCreditsTheItem() {
		PaidSms sms = PaidSms.register();
		try {
			GameCanvas.itemCounts[2] = 0;
			Driver.step(Driver.STAR, "the shop", () -> Game.purchaseOpen && Game.purchaseMode == 0);
			// UP from the first item wraps to the last, 6, and DOWN from there wraps back to 0, so
			// the list of seven wraps both ways.
			Driver.step(Driver.UP, "the last item", () -> Game.selectedItem == 6);
			Driver.step(Driver.DOWN, "the first item", () -> Game.selectedItem == 0);
			Driver.step(Driver.DOWN, "the second item", () -> Game.selectedItem == 1);
			Driver.step(Driver.DOWN, "the blood packs", () -> Game.selectedItem == 2);
			Driver.step(Driver.SOFT_LEFT, "the confirm step", () -> Game.purchaseStep == 1);
			Driver.step(Driver.SOFT_LEFT, "the success step", () -> Game.purchaseStep == 2);
			// The count was zeroed first, so 2 is what one purchase of blood packs adds, and
			// keyHeld must be false once it is done.
			assertEquals(2, GameCanvas.itemCounts[2]);
			assertFalse(GameCanvas.keyHeld);
		} finally {
			sms.unregister();
		}
	}
}
