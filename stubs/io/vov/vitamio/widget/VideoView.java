// Stand-in for Vitamio's VideoView: the framework's VideoView, passing its player's events to Vitamio-style listeners; Vitamio's tuning calls do nothing.
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends android.widget.VideoView {
	private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;

	public VideoView(Context context) {
		super(context);
		listenForBuffering();
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listenForBuffering();
	}

	// The framework view has no buffering listener; its prepared player has.
	private void listenForBuffering() {
		// A later setOnPreparedListener call replaces this listener and buffering updates then
		// stop, unlike Vitamio, where the two listeners are separate.
		setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer mp) {
				mp.setOnBufferingUpdateListener(new android.media.MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(android.media.MediaPlayer mp, int percent) {
						if (bufferingUpdateListener != null) {
							// Each event gets a fresh wrapper, not the one player Vitamio passes
							// every time.
							bufferingUpdateListener.onBufferingUpdate(new MediaPlayer(mp), percent);
						}
					}
				});
			}
		});
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		bufferingUpdateListener = listener;
	}

	public void setOnCompletionListener(final MediaPlayer.OnCompletionListener listener) {
		setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer mp) {
				listener.onCompletion(new MediaPlayer(mp));
			}
		});
	}

	public void setOnErrorListener(final MediaPlayer.OnErrorListener listener) {
		setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
				return listener.onError(new MediaPlayer(mp), what, extra);
			}
		});
	}

	public void setVideoQuality(int quality) {
	}

	public void setVideoChroma(int chroma) {
	}

	public void setBufferSize(int bufferSize) {
	}

	public void setVideoLayout(int layout, float aspectRatio) {
	}
}
