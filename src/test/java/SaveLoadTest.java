/*
 * Drives the game through its menus to save into one of three slots and load it back, then checks
 * both the RecordStore "rssave3" and the restored game fields. The helpers only press keys through
 * Driver and wait on GameCanvas fields, so save must start from play and load from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 12 and 13: three save slots in RecordStore "rssave3", and loading them back. */
public class SaveLoadTest {
	/** Moves the slot cursor down to the slot and confirms it, which leaves the slot screen. */
	private static void choose(int slot) {
		// Presses DOWN once per pass and waits for any change of the cursor rather than a given
		// value, so the loop works however the cursor moves; the value is copied first because the
		// wait condition needs an unchanging local.
		while (GameCanvas.menuSelect != slot) {
			int before = GameCanvas.menuSelect;
			Driver.step(Driver.DOWN, "the next slot", () -> GameCanvas.menuSelect != before);
		}
		int screen = GameCanvas.state;
		Driver.step(Driver.FIRE, "the slot to be taken", () -> GameCanvas.state != screen);
	}

	private static void save(int slot) {
		Driver.step(Driver.ZERO, "the save screen", () -> GameCanvas.state == 11);
		choose(slot);
		Driver.await("play", () -> GameCanvas.state == 1);
	}

	private static void load(int slot) {
		Driver.toMenu();
		// Mode 1 is what lets FIRE on the menu reach state 2, the load screen.
		GameCanvas.mode = 1;
		Driver.step(Driver.FIRE, "the load screen", () -> GameCanvas.state == 2);
		choose(slot);
		Driver.awaitPlay();
	}

	@Test
	public void savedSlotRestoresFloorPlaceCountsAndOpenedDoor() throws Exception {
		Driver.newGame();
		GameCanvas.hintShown[1] = true; // hint 1 lies on (6, 9), next to where he stands
		Driver.place(6, 10);
		// Item 1 is given before use(0, 0) so the door can open, as the next assertion checks.
		GameCanvas.itemCounts[1] = 1;
		Driver.use(0, 0);
		assertEquals("the door opened", 0, GameCanvas.tileMap[11][6]);
		Driver.place(5, 6);
		GameCanvas.itemCounts[7] = 3;
		GameCanvas.arrowCount = 33;
		save(1);

		RecordStore store = RecordStore.openRecordStore("rssave3", false);
		RecordEnumeration records = store.enumerateRecords(null, null, true);
		// There is one record per slot, and only the second holds data, because slot 1 is the
		// middle one and the other two are still empty.
		assertEquals(3, records.numRecords());
		assertNull(store.getRecord(records.nextRecordId()));
		assertTrue(store.getRecord(records.nextRecordId()).length > 20);
		assertNull(store.getRecord(records.nextRecordId()));
		store.closeRecordStore();

		Driver.newGame();
		// Seeing 65 here proves that the 0 read after loading comes from the save and not from the
		// earlier game.
		assertEquals("a new game has the door shut", 65, GameCanvas.tileMap[11][6]);
		load(1);
		assertEquals(1, GameCanvas.chapter);
		// (80, 72) is the position place(5, 6) gave him before saving.
		assertEquals(80, GameCanvas.player.x);
		assertEquals(72, GameCanvas.player.y);
		assertEquals(3, GameCanvas.itemCounts[7]);
		assertEquals(33, GameCanvas.arrowCount);
		assertEquals(0, GameCanvas.tileMap[11][6]);
		assertEquals(0, GameCanvas.tileMap[11][7]);
	}

	@Test
	public void emptySlotStartsANewGame() {
		Driver.newGame();
		// Moving him first means the position (16, 12) asserted below shows that loading the empty
		// slot began a new game instead of keeping the current one.
		Driver.place(5, 6);
		load(2);
		assertEquals(1, GameCanvas.chapter);
		assertEquals(16, GameCanvas.player.x);
		assertEquals(12, GameCanvas.player.y);
	}
}
