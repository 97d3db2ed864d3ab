// Stand-in for Vitamio's MediaPlayer: wraps the framework player whose events the VideoView stand-in passes on.
package io.vov.vitamio;

public class MediaPlayer {
	final android.media.MediaPlayer player;

	/**
	 * Takes a framework player, where Vitamio's takes a Context.
	 */
	public MediaPlayer(android.media.MediaPlayer player) {
		this.player = player;
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mp, int what, int extra);
	}
}
