/*
 * One page of the home hero carousel: it builds a layout with an image and two brand text views,
 * and on each resume hands a HeroLoader to the backend executor to fill them. drawable_location
 * comes in through newInstance and is saved in onSaveInstanceState so it survives recreation.
 * mayUpdateImageView goes up when the view is built and down in onDestroyView, so the loader,
 * working off the UI thread, can tell whether these views still exist.
 */
package com.valrato.android.shopapp.ui.home;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

/**
 * Shows one hero image of the home screen, with up to two brand links.
 */
public class HeroFragment extends TwiceFragment {

    @Override
    public int getLayoutId() {
        return R.layout.ui_home_hero_fragment;
    }

    private String drawable_location = null;
    /**
     * Bundle key for drawable_location.
     */
    public static final String STORED_DRAWABLE_LOCATION = "1";

    /**
     * The location is put straight into the field rather than into arguments, so a fragment the
     * system recreates depends on the saved state read back in onCreateView.
     */
    public static final HeroFragment newInstance(String drawable_location) {
        HeroFragment hf = new HeroFragment();
        hf.drawable_location = drawable_location;
        return hf;
    }

    /**
     * Read by HeroLoader before and after decoding; true only between onCreateView and
     * onDestroyView.
     */
    boolean mayUpdateImageView = false;

    TwiceTextView topBrand = null;
    TwiceTextView bottomBrand = null;
    ImageView iview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // A saved location takes precedence over the one given to newInstance.
        if (savedInstanceState != null && savedInstanceState.containsKey(HeroFragment.STORED_DRAWABLE_LOCATION)) {
            drawable_location = savedInstanceState.getString(HeroFragment.STORED_DRAWABLE_LOCATION);
        }

        mayUpdateImageView = true;

        this.topBrand = (TwiceTextView) v.findViewById(R.id.ui_home_hero_brand1);
        this.bottomBrand = (TwiceTextView) v.findViewById(R.id.ui_home_hero_brand2);

        this.iview = (ImageView) v.findViewById(R.id.hero_image_view);
        if (iview != null) {
            // A transparent placeholder (color 0) keeps an earlier bitmap from showing before the
            // loader finishes.
            iview.setImageDrawable(new ColorDrawable(0));
        } else {
            AppLog.error("HeroFragment: ImageView was null?");
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the image is decoded again each time, into the ImageView
        // captured when the view was built.
        final HeroLoader heroRunnable = new HeroLoader(this, iview, drawable_location);
        getTwiceActivity().getBackendManager().execute(UIRun.wrap(heroRunnable));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Tells a loader still running that these views are gone, so it posts no more updates.
        mayUpdateImageView = false;
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved even when null, so a restore can set the field back to null.
        state.putString(HeroFragment.STORED_DRAWABLE_LOCATION, drawable_location);
    }

    private static int loadingStartHint = 0;
}
