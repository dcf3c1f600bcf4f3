package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 背景音乐播放器. Tune n is the MIDI resource "/n.mid"; a tune that is missing plays nothing.
 */
public final class LoadingIndicator {

	private static Player player;	//当前的曲子, 静音时为 null

	/**
	 * Plays tune in place of the current one, loop times (-1 repeats it for ever).
	 */
	public static void play(byte tune, byte loop) {
		silence(0);
		try {
			InputStream in = LoadingIndicator.class.getResourceAsStream("/" + tune + ".mid");
			if (in == null) return;
			player = Manager.createPlayer(in, "audio/midi");
			player.setLoopCount(loop);
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			player = null;
		}
	}

	/**
	 * Silence: the current tune is closed and start() has nothing to resume. Every code does
	 * this; the callers pass 10 (sound off, title left) and 2 (a map is entered).
	 */
	public static void silence(int code) {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	/** Resumes the current tune when the screen is shown again. */
	public static void start() {
		try {
			if (player != null) player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Pauses the current tune when the screen is hidden. */
	public static void stop() {
		try {
			if (player != null) player.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The music pauses while the payment runs. */
	public static void show() {
		stop();
	}

	public static void hide() {
		start();
	}
}
