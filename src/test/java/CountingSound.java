/** Counts the sounds the game asks for, in place of the canvas's SoundManager. */
class CountingSound extends SoundManager {
	int selects, attacks, punches;

	public void playSelect() {
		selects++;
	}

	public void playAttack() {
		attacks++;
	}

	public void playPunch() {
		punches++;
	}
}
