package app.menu;

import javax.microedition.media.Player;

public final class Options {

	private static Options instance;

	public boolean soundOn;

	// The player last started, which isPlaying asks
	private Player player;

	public static Options getInstance() {
		if (instance == null) {
			instance = new Options();
		}
		return instance;
	}

	// A phone without a working sound device has no player, or one that fails: the game goes on
	// silent.
	public void play(Player music) {
		player = music;
		if (music != null) {
			try {
				music.start();
			} catch (Exception e) {
				player = null;
			}
		}
	}

	public void stop(Player music) {
		if (music != null) {
			try {
				music.stop();
			} catch (Exception e) {
			}
		}
	}

	public boolean isPlaying() {
		return player != null && player.getState() == Player.STARTED;
	}
}
