/*
 * Plays short MIDI sound effects from bundled resources through MMAPI players. loadSounds builds
 * five players up front, realizing and prefetching each and keeping its VolumeControl. Each play
 * method first stops every player so that only one effect sounds at a time. If its player is null,
 * it rebuilds it the same way. It then sets the volume level and starts the player. All players
 * share the static volume, which playAttack lowers for its own sound.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 游戏的音乐管理
 */
public class SoundManager {

	/**
	 * Scaled by 10 when applied. VolumeControl keeps levels within 0–100, so 15 gives 150, which
	 * plays at full level. The attack sound's 5 gives 50.
	 */
	static int volume = 15;
	Player selectPlayer;
	Player akPlayer;
	Player punchPlayer;
	Player jumpPlayer;
	Player ddPlayer;
	VolumeControl selectVolume;
	VolumeControl akVolume;
	VolumeControl punchVolume;
	VolumeControl jumpVolume;
	VolumeControl ddVolume;

	public SoundManager() {
		loadSounds();
	}

	public void loadSounds() { 
		// Preload all sound effects
		try {
			// Load select sound
			selectPlayer = Manager.createPlayer(
				getClass().getResourceAsStream("/sel.mid"), "audio/midi");
			// Realize must come before getControl, which fails on an unrealized player.
			// Prefetching afterwards cuts the delay when start is called.
			selectPlayer.realize();
			selectPlayer.prefetch();
			selectVolume = (VolumeControl) selectPlayer.getControl("VolumeControl");
			
			akPlayer = Manager.createPlayer(
				getClass().getResourceAsStream("/ak.mid"), "audio/midi");
			akPlayer.realize();
			akPlayer.prefetch();
			akVolume = (VolumeControl) akPlayer.getControl("VolumeControl");
			
			punchPlayer = Manager.createPlayer(
				getClass().getResourceAsStream("/pu.mid"), "audio/midi");
			punchPlayer.realize();
			punchPlayer.prefetch();
			punchVolume = (VolumeControl) punchPlayer.getControl("VolumeControl");
			
			jumpPlayer = Manager.createPlayer(
				getClass().getResourceAsStream("/ji.mid"), "audio/midi");
			jumpPlayer.realize();
			jumpPlayer.prefetch();
			jumpVolume = (VolumeControl) jumpPlayer.getControl("VolumeControl");
			ddPlayer = Manager.createPlayer(
				getClass().getResourceAsStream("/dd.mid"), "audio/midi");
			ddPlayer.realize();
			ddPlayer.prefetch();
			ddVolume = (VolumeControl) ddPlayer.getControl("VolumeControl");
		} 
	catch (Exception e) {
		e.printStackTrace();
		}
	}

	public void playSelect() { // Play the select sound
		stopAll();
		try {
			// Ensure the player is created before starting
			if (selectPlayer == null) {
				selectPlayer = Manager.createPlayer(
					getClass().getResourceAsStream("/sel.mid"), "audio/midi");
				selectPlayer.realize();
				selectPlayer.prefetch();
				selectVolume = (VolumeControl) selectPlayer.getControl("VolumeControl");
			}	
			// getControl returns null when a player has no volume control, and the sound then
			// plays at its default level.
			if (selectVolume != null) {
				selectVolume.setLevel(volume * 10);
			}
			selectPlayer.start();
		}
		catch (Exception e) {
			e.printStackTrace(); 
		}
	}

	public void playAttack() {
		stopAll();
		// Lowers the shared level only while the attack player is set up and started. The line
		// after the try puts it back to 15, even after an exception.
		volume = 5;
		try {
			if (akPlayer == null) {
				akPlayer = Manager.createPlayer(
					getClass().getResourceAsStream("/ak.mid"), "audio/midi");
				akPlayer.realize();
				akPlayer.prefetch();
				akVolume = (VolumeControl) akPlayer.getControl("VolumeControl");
			}		
			if (akVolume != null) {
				akVolume.setLevel(volume *10);
			}
			akPlayer.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		volume = 15;
	}

	public void playPunch() {
		stopAll();
		try {
			if (punchPlayer == null) {
				punchPlayer = Manager.createPlayer(
					getClass().getResourceAsStream("/pu.mid"), "audio/midi");
				punchPlayer.realize();
				punchPlayer.prefetch();
				punchVolume = (VolumeControl) punchPlayer.getControl("VolumeControl");
			}		
			if (punchVolume != null) {
				punchVolume.setLevel(volume * 10);
			}
			punchPlayer.start();
		}
		catch (Exception e) {
			e.printStackTrace(); 
		}
	}

	/**
	 * Stop is called only on players that exist. An exception from one skips the players after it,
	 * because they all share one try.
	 */
	public void stopAll() { // Stop all sound effects
		try {
			if (selectPlayer != null) selectPlayer.stop();
			if (akPlayer != null) akPlayer.stop();
			if (punchPlayer != null) punchPlayer.stop();
			if (jumpPlayer != null) jumpPlayer.stop();
			if (ddPlayer != null) ddPlayer.stop();
		}
		catch (Exception e) {
			e.printStackTrace(); 
		}
	}

}
