/*
 * Background job that picks a version of the hero image sized for the screen's width and
 * orientation, decodes it through the UI manager, and posts the bitmap and up to two brand links
 * to the fragment's views. The fragment's mayUpdateImageView flag is checked before any work and
 * again after decoding, so a fragment whose view is gone gets no updates. A tapped brand link
 * replaces the current filters with that brand's names and navigates to its category.
 */
package com.valrato.android.shopapp.ui.home;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.model.FilterStore;
import com.valrato.android.shopapp.model.FilterType;
import com.valrato.android.shopapp.ui.UIManager;
import com.valrato.android.shopapp.ui.UIRun;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/*
 * Loads the hero image sized for the screen and sets up its brand links.
 */
class HeroLoader implements Runnable {
    final HeroFragment fragment;
    ImageView dst;
    String resource;

    HeroLoader(HeroFragment f, ImageView d, String r) {
        this.fragment = f;
        this.dst = d;
        this.resource = r;
    }

    @SuppressLint("NewApi")
    @Override
    public void run() {
        // earliest possible cancel; the activity is read once, as the fragment may detach meanwhile
        final TwiceActivity activity = fragment.getTwiceActivity();
        if (activity == null || !fragment.mayUpdateImageView) return;

        Display display = activity.getWindowManager().getDefaultDisplay();
        int width, height;
        // getSize exists from API 13 on; older releases use getWidth and getHeight.
        if (android.os.Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width  = display.getWidth();
            height = display.getHeight();
        }

        Bitmap loadedHero = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
        if (android.os.Build.VERSION.SDK_INT >= 10) {
            options.inPreferQualityOverSpeed = true;
        }

        // Width buckets in pixels; landscape uses the larger list and adds ".land" to the file
        // name.
        int[] smallMasks = {240, 480, 600, 1080, 1500};
        int[] largeMasks = {400, 800, 1024, 1536, 1920};

        int[] masks;
        String orient;
        boolean landscape = (width > height);

        if (landscape) {
            orient = ".land";
            masks = largeMasks;
        } else {
            orient = "";
            masks  = smallMasks;
        }

        // largest size bucket not above the screen width
        int resPx = masks[0];
        // Example: portrait width 720 takes 480 and 600, stops at 1080, giving 600; landscape
        // width 1280 stops at 1536, giving 1024. A width below the second bucket keeps masks[0].
        for (int i = 1; i < masks.length; i++) {
            if (width >= masks[i]) {
                resPx = masks[i];
            } else {
                break;
            }
        }
        String newResource = resource + orient + "." + resPx + ".jpg";

        try {
            // An IO failure is logged and leaves loadedHero null, which ends the job just below.
            InputStream str = activity.getUIManager().openHeroResource(newResource);
            loadedHero = BitmapFactory.decodeStream(str, null, options);
            str.close();
        } catch (IOException iox) {
            AppLog.dumpThrowable(iox);
        }

        // Brands are looked up by the base resource name, without the size suffix.
        UIManager.HeroResourcesBrandsResponse[] brands = activity.getUIManager().getHeroResourceBrands(resource);

        if (loadedHero == null) {
            AppLog.error("Unable to load hero!");
            return;
        }
        final Bitmap frozenLoadedHero = loadedHero;
        // Checked again because the view may have been destroyed while the bitmap was decoding.
        if (fragment.mayUpdateImageView) {
            UIRun.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dst.setImageDrawable(new BitmapDrawable(frozenLoadedHero));
                }
            });
            if (brands != null) {
                // Brand i goes to view i: the first to the top view, the second to the bottom.
                final TwiceTextView[] views = new TwiceTextView[] {
                        fragment.topBrand,
                        fragment.bottomBrand,
                };
                for (int i = 0; i < brands.length; i++) {
                    final UIManager.HeroResourcesBrandsResponse response = brands[i];
                    final TwiceTextView view = views[i];

                    // Posted to the view, so the text and tap handler are set on the UI thread; a
                    // view is made visible only when a brand exists for it.
                    UIRun.postToView(views[i], new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(View.VISIBLE);
                            view.setText("Shop " + response.dispName);
                            StandardTapHandler.handle(view, new Runnable() {
                                @Override
                                public void run() {
                                    // The activity is looked up at tap time, not when the link was
                                    // set up.
                                    FilterStore fs = fragment.getTwiceActivity().getBackendManager().getSearchManager().getFilterStore();
                                    // Cleared first, so only this brand's names filter the
                                    // category navigated to next.
                                    fs.clearFilters();

                                    fs.addFilters(FilterType.BRAND, Arrays.asList(response.canNames));
                                    fragment.getTwiceActivity().getUIManager().getNavigationManager().requestNavigateTo(response.category);

                                }
                            });
                        }
                    });
                }
            }
        }
    }
}
