/*
 * Selects menu entry 5 and presses FIRE until the canvas is gone, then waits until the emulator's
 * current MIDlet is no longer a Game.
 */
import org.junit.Test;

/** Job 16: the menu's Exit ends the MIDlet. */
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() {
		Game game = Driver.start().game;
		Driver.toMenu();
		GameCanvas.mode = 5;
		Driver.step(Driver.FIRE, "the MIDlet to end", () -> game.menuCanvas == null);
		Driver.await("the emulator's launcher", () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Game));
	}
}
