/*
 * Sets up the learn page of the sell dialog, which has two tap targets. Each time the page
 * resumes, the sell button gets a handler that broadcasts the learn-page sell event on the UI
 * event bus. The play button gets a handler that starts the video player activity for a result.
 */
package com.valrato.android.shopapp.ui.sell;

import android.content.Intent;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.TwiceVideoPlayerActivity;
import com.valrato.android.shopapp.ui.EventBus.EventType;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;

/**
 * Page within the Sell dialog flow with a sell button and a button that plays the sell video.
 */
public class LearnSubFragment extends TwiceFragment {
    @Override
    public int getLayoutId() {
        return R.layout.ui_sell_learn;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Handlers are set in onResume and not in onCreateView, so they are attached again after
        // every resume, and the view must exist at that point.
        StandardTapHandler.handle(getView().findViewById(R.id.ui_sell_learn_sell_button), new Runnable() {
            @Override
            public void run() {
                getTwiceActivity().getUIManager().getEventBus().broadcastEvent(EventType.SELL_MODAL_LEARN_PAGE_SELL_BUTTON);
            }
        });

        final Runnable playVideoAction = new Runnable() {
            @Override
            public void run() {
                AppLog.error("[SELL VIDEO] Launching Northwind Video Player");
                Intent intent = new Intent(getTwiceActivity(), TwiceVideoPlayerActivity.class);
                // The result comes back to the activity with this request code, so any code that
                // reads the result must match it.
                getTwiceActivity().startActivityForResult(intent, 16472);
            }
        };

        StandardTapHandler.handle(getView().findViewById(R.id.ui_sell_learn_play_video), playVideoAction);
    }
}
