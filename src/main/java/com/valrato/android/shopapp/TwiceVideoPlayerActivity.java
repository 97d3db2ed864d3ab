/*
 * Plays a video chosen by screen size through the Vitamio library and tells the caller how it went
 * through the result code: RESULT_CANCELED at first, RESULT_OK once the view is configured, and 2
 * on failure. onCreate runs initPlayer, which starts the InitVitamio task and a 7-second watchdog
 * thread; the task's onPostExecute calls startPlayback, which runs configureVideoView. The
 * buffering listener sets hasBuffered, which the watchdog and the error listener read to decide
 * whether to fail. The quality index is worked out once from the display size and picks the label,
 * URL and buffer size together.
 */
package com.valrato.android.shopapp;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.TwiceActivityBase;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.valrato.android.R;
import com.valrato.android.shopapp.context.GlobalContext;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

public class TwiceVideoPlayerActivity extends TwiceActivityBase {

    /**
     * Indexed by getQualityIndex (0 to 3) and kept in step with bufferSizes; the label also forms
     * the video file name.
     */
    public static final String[] qualities = {"270", "540", "720", "1080"};
    // buffer size used for each quality level
    public static final int[] bufferSizes = {286720, 747520, 1198080, 3230720};
    protected VideoView videoView;

    /**
     * Volatile because the watchdog thread started in initPlayer reads it; once set it stays true.
     */
    protected volatile boolean hasBuffered = false;
    /**
     * Start time of the buffering interval being timed, or -1 when none is.
     */
    long bufferStartTime = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any finish before configureVideoView reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        try {
            initPlayer();
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            setResult(2);
            TwiceVideoPlayerActivity.this.finish();
        }
    }

    protected void initPlayer() {
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        setContentView(R.layout.twice_video_player_activity);
        videoView = (VideoView) findViewById(R.id.activity_video_view);
        // don't let this go to sleep
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ProgressDialog pDialog = new ProgressDialog(TwiceVideoPlayerActivity.this);
        // load Vitamio, then start playback
        new InitVitamio(pDialog).execute();
        // (7 second timer)
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(7000);
                } catch (InterruptedException e) {
                    System.err.println(e);
                }
                // Runs whether the sleep ended or was interrupted; the catch keeps an error here
                // from ending the thread with an uncaught exception.
                try {
                    if (!hasBuffered) {
                        // notify the caller that the video failed to load or was loading too slowly
                        setResult(2);
                        videoView.stopPlayback();
                        TwiceVideoPlayerActivity.this.finish();
                    }
                } catch (Throwable e) {
                    e.printStackTrace(System.err);
                }
            }
        }.start();
    }

    protected void startPlayback() {
        try {
            configureVideoView();
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            setResult(2);
            TwiceVideoPlayerActivity.this.finish();
        }

    }

    protected void configureVideoView() {
        videoView.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Times buffering from below 5% to above 25%: a call at 3% starts the clock, and a
                // later call at 30% coming 2500 ms on logs an error with the quality label and
                // resets to -1; calls between 5% and 25% change nothing.
                if (bufferStartTime == -1 && percent < 5) {
                    bufferStartTime = System.currentTimeMillis();
                } else if (bufferStartTime > -1 && percent > 25) {
                    long elapsedTime = System.currentTimeMillis() - bufferStartTime;
                    if (elapsedTime > 2000) {
                        AppLog.error("[SELL VIDEO] Long sell video buffer time: " + elapsedTime + "(" + getQualityLabel() + ")");
                    }
                    bufferStartTime = -1;
                }

                hasBuffered |= (percent > 0);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                TwiceVideoPlayerActivity.this.finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // An error before any buffering ends the activity with result 2; after buffering
                // starts, the result stays as configureVideoView set it.
                if (!hasBuffered) {
                    setResult(2);
                    TwiceVideoPlayerActivity.this.finish();
                }
                return false;
            }
        });
        // Set before loading starts, so later failures from the error listener or the watchdog
        // overwrite it with 2.
        setResult(RESULT_OK);
        videoView.setVideoQuality(16);
        videoView.getHolder().setFormat(PixelFormat.RGBX_8888);
        videoView.setVideoChroma(2);
        videoView.setVideoPath(getVideoUrl());
        // Matches the chosen quality, e.g. index 1 gives 747520.
        videoView.setBufferSize(getBufferSize());
        MediaController mediaController = new MediaController(TwiceVideoPlayerActivity.this);
        videoView.setMediaController(mediaController);
        videoView.requestFocus();
        updateVideoLayout();
    }


    /**
     * -1 until getQualityIndex first computes it; later rotations do not change it.
     */
    private int qualityIndex = -1;

    /**
     * Picks a quality level from the screen size; computed once.
     */
    protected int getQualityIndex() {
        if (qualityIndex >= 0) {
            return qualityIndex;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Using min and max gives the same result in portrait and landscape.
        int largerDimention = Math.max(displayMetrics.heightPixels, displayMetrics.widthPixels);
        int smallerDimention = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels);

        // Each tier needs both dimensions above its bounds: 1080x1920 gives 3, 720x1280 gives 2
        // (720 is not above 800), 480x800 gives 1 and 320x480 gives 0.
        if (smallerDimention > 320 && largerDimention > 520) {
            if (smallerDimention > 600 && largerDimention > 1000) {
                if (smallerDimention > 800 && largerDimention > 1400) {
                    qualityIndex = 3;
                } else {
                    qualityIndex = 2;
                }
            } else {
                qualityIndex = 1;
            }
        } else {
            qualityIndex = 0;
        }
        return qualityIndex;
    }

    protected String getQualityLabel() {
        return qualities[getQualityIndex()];
    }

    protected int getBufferSize() {
        return bufferSizes[getQualityIndex()];
    }

    protected String getVideoUrl() {
        // Base URL plus label, e.g. index 2 gives the base URL followed by 720.mp4.
        return GlobalContext.getInstance().getVideoBaseUrl() + getQualityLabel() + ".mp4";
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        updateVideoLayout();
    }

    private void updateVideoLayout() {
        // videoView is null if initPlayer failed before finding the view.
        if (this.videoView != null) {
            this.videoView.setVideoLayout(0, 0);
        }
    }

    /**
     * Initializes the Vitamio library off the UI thread and starts playback when done.
     */
    private class InitVitamio extends AsyncTask<Object, Object, Boolean> {

        private final ProgressDialog progressDialog;

        InitVitamio(ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading Video Library");
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... arg0) {
            // check if Vitamio is already initialized
            try {
                // Initializes only when not already initialized; a false from initialize sends
                // onPostExecute to the failure branch.
                return Vitamio.isInitialized(TwiceVideoPlayerActivity.this) || Vitamio.initialize(TwiceVideoPlayerActivity.this);
            } catch (Throwable t) {
                t.printStackTrace(System.err);
                setResult(2);
                TwiceVideoPlayerActivity.this.finish();
            }
            // Reached only after an exception, so onPostExecute also takes the failure branch.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean initialized) {
            if (initialized) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startPlayback();
                    }
                });
            } else {
                setResult(2);
                TwiceVideoPlayerActivity.this.finish();
            }
            progressDialog.dismiss();
        }

    }


}
