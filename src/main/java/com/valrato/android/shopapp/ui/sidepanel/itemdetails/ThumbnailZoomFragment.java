/*
 * Shows a shop item's photo angles in a swipeable pager, either inline in the item details panel
 * or, when the fullscreen argument is set, as a zoomable full-screen dialog. onCreateView reads
 * the item and starting angle, builds the inner adapter over the item's angles, wires the
 * left/right tap areas and the page listener, and registers for thumb-type-changed events. Each
 * page change broadcasts the new angle on the event bus, and incoming events move the pager to
 * that angle, so every registered instance follows the same angle. Tapping an inline image opens
 * the fullscreen dialog at the tapped angle; onDestroyView unregisters from the bus.
 */
package com.valrato.android.shopapp.ui.sidepanel.itemdetails;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.valrato.android.R;
import com.valrato.android.common.ui.sidepanel.InterceptingFrameLayout;
import com.valrato.android.shopapp.context.GlobalContext;
import com.valrato.android.shopapp.image.PhotoPrefs;
import com.valrato.android.shopapp.image.PhotoPrefsFactory;
import com.valrato.android.shopapp.search.ShopItem;
import com.valrato.android.shopapp.ui.EventBus.EventBusClient;
import com.valrato.android.shopapp.ui.EventBus.EventType;
import com.valrato.android.shopapp.ui.dialogs.DialogsManager.DialogType;
import com.valrato.android.shopapp.ui.dialogs.base.BackButtonFragment.BackButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.ContentsFragment;
import com.valrato.android.shopapp.ui.dialogs.base.NextButtonFragment.NextButtonState;
import com.valrato.android.shopapp.ui.dialogs.base.PageFragment;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.shop.StoreItemPhotoAngle;
import com.valrato.android.shopapp.ui.widgets.StoreItemImageView;
import com.ortiz.touch.TouchImageView;

public class ThumbnailZoomFragment extends PageFragment implements EventBusClient {

    public static String FRAGMENT_TAG = "FRAG_THUMBZOOMPAGER";
    /**
     * Argument key; when true, the magnifier icon is hidden, pages use zoomable TouchImageView and
     * the separator colour is dropped.
     */
    public static String BUNDLE_KEY_IS_FULLSCREEN = "bundle_key_fullscreen";
    /**
     * Key for the starting angle, read from saved state first and then from arguments, and written
     * back by onSaveInstanceState.
     */
    public static String BUNDLE_KEY_DESIRED_THUMBTYPE = "bundle_key_desired_thumbtype";

    ShopItem shownItem;
    ThumbnailViewPager viewPager;
    ThumbnailZoomPagerAdapter pagerAdapter;
    View leftClicker;
    View rightClicker;
    /**
     * Set in onCreateView before the adapter is built, because generateImageViewFor reads it when
     * each page is created.
     */
    boolean fullscreen = false;
    /**
     * Separator colour handed to every page view; 0 when the dimension resource is zero or in
     * fullscreen mode.
     */
    int hrColor;

    @Override
    public int getLayoutId() {
        return R.layout.ui_sidepanel_item_details_thumbnail_zoom_pager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View parent = super.onCreateView(inflater, container, savedInstanceState);

        shownItem = null;
        // The item key is a literal that must match the one thumbnailClicked writes into the
        // dialog arguments.
        if (getArguments() != null && getArguments().containsKey("bundle_key_item_to_show")) {
            shownItem = (ShopItem) getArguments().getSerializable("bundle_key_item_to_show");
        }

        if (getArguments() != null && getArguments().getBoolean(BUNDLE_KEY_IS_FULLSCREEN, false)) {
            parent.findViewById(R.id.ui_sidepanel_item_thumb_zoom_image_mag).setVisibility(View.GONE);
            fullscreen = true;
            getContentsFragment().hideTitleExceptForBack();
        } else {
            fullscreen = false;
        }

        hrColor = getTwiceActivity().getResources().getColor(R.color.twice_light_gray_border);
        if (getTwiceActivity().getResources().getDimension(R.dimen.ui_sidepanel_item_details_show_thumbnail_hr) == 0
            || fullscreen) {
            hrColor = 0;
        }

        StoreItemPhotoAngle startThumbType = null;
        // Saved state is checked before arguments, so a restored position wins over the initially
        // requested one; the loop stops at the first bundle holding the key.
        Bundle[] bundlesToCheck = new Bundle[] { savedInstanceState, getArguments() };
        for (Bundle bundle : bundlesToCheck) {
            if (bundle != null && bundle.containsKey(BUNDLE_KEY_DESIRED_THUMBTYPE)) {
                startThumbType = (StoreItemPhotoAngle) bundle.getSerializable(BUNDLE_KEY_DESIRED_THUMBTYPE);
                break;
            }
        }

        viewPager = (ThumbnailViewPager) parent.findViewById(R.id.ui_sidepanel_item_thumb_zoom_pager);
        // The adapter constructor reads shownItem, so it must run after the item is read above.
        pagerAdapter = new ThumbnailZoomPagerAdapter();
        leftClicker = parent.findViewById(R.id.ui_sidepanel_item_thumb_zoom_image_left_clicker);
        rightClicker = parent.findViewById(R.id.ui_sidepanel_item_thumb_zoom_image_right_clicker);

        // Left arrow starts hidden, and the right one is hidden when there is at most one page;
        // the page listener updates both whenever a page is selected.
        leftClicker.setVisibility(View.GONE);
        if (pagerAdapter.getCount() <= 1) {
            rightClicker.setVisibility(View.GONE);
        }
        StandardTapHandler.handle(leftClicker, new Runnable() {
            @Override
            public void run() {
                viewPager.moveLeft();
            }
        });
        StandardTapHandler.handle(rightClicker, new Runnable() {
            @Override
            public void run() {
                viewPager.moveRight();
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Starts at -1 so the first selection always broadcasts.
            private int lastPageSelected = -1;

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Broadcasts only on an actual change; this fragment also receives its own event,
                // but onEvent sees the pager is already on that angle and does nothing.
                if (position != lastPageSelected) {
                    getTwiceActivity().getUIManager().getEventBus().broadcastEvent(
                            EventType.ITEM_DETAILS_THUMB_TYPE_CHANGED,
                            pagerAdapter.getThumbTypeFor(position));
                    lastPageSelected = position;
                }

                // With three pages, position 2 shows the left arrow and hides the right one;
                // position 0 does the opposite.
                if (position <= 0) {
                    leftClicker.setVisibility(View.GONE);
                } else {
                    leftClicker.setVisibility(View.VISIBLE);
                }
                if (position >= pagerAdapter.getCount() - 1) {
                    rightClicker.setVisibility(View.GONE);
                } else {
                    rightClicker.setVisibility(View.VISIBLE);
                }
            }
        });
        // When the item's photo-set angle count fits within the global maximum, that count is used
        // as the offscreen limit; otherwise half of (max - 1), e.g. max 7 gives 3 pages kept on
        // each side.
        if (shownItem != null &&
                shownItem.getPhotoSetAngles() != null &&
                shownItem.getPhotoSetAngles().length <= GlobalContext.getInstance().getMaxPhotoAngles()) {
            viewPager.setOffscreenPageLimit(shownItem.getPhotoSetAngles().length);
        } else {
            viewPager.setOffscreenPageLimit(((GlobalContext.getInstance().getMaxPhotoAngles() - 1) / 2));
        }
        // The adapter is set before setCurrentItem so the index from findViewFor lies within the
        // page count.
        viewPager.setAdapter(pagerAdapter);
        viewPager.requestLayout();
        viewPager.setCurrentItem(pagerAdapter.findViewFor(startThumbType));

        // Paired with the unregister call in onDestroyView.
        getTwiceActivity().getUIManager().getEventBus().registerEventBusClientFor(
                EventType.ITEM_DETAILS_THUMB_TYPE_CHANGED, this);

        return parent;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current angle so a recreated fragment resumes on the same page; nothing is
        // stored if the index has no angle.
        if (pagerAdapter != null && viewPager != null && outState != null) {
            StoreItemPhotoAngle currentAngle = pagerAdapter.getThumbTypeFor(viewPager.getCurrentItem());
            if (currentAngle != null) {
                outState.putSerializable(BUNDLE_KEY_DESIRED_THUMBTYPE, currentAngle);
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Only an inline instance opens the dialog; a fullscreen instance ignores taps. The tapped
     * view's angle is passed so the dialog starts on the same page.
     */
    protected synchronized void thumbnailClicked(StoreItemImageView img) {
        if (!fullscreen) {
            Bundle args = new Bundle();
            args.putSerializable("bundle_key_item_to_show", shownItem);
            args.putBoolean(BUNDLE_KEY_IS_FULLSCREEN, true);
            args.putBoolean("bundle_fullscreen", true);
            args.putSerializable(BUNDLE_KEY_DESIRED_THUMBTYPE, img.getDisplayedThumbnailType());
            args.putBoolean("bundle_true_white_navbar", true);
            getTwiceActivity().getUIManager().getDialogsManager().requestShow(DialogType.FULLSCREEN_THUMBNAIL, args);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The non-creating lookup may return null, in which case the button and title setup is
        // skipped.
        ContentsFragment contentsFrag = getContentsFragment(false);
        if (contentsFrag != null) {
            contentsFrag.getBackButton().setButtonState(BackButtonState.XBUTTON);
            contentsFrag.getNextButton().setButtonState(NextButtonState.HIDDEN);
            contentsFrag.setTitle("");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getTwiceActivity().getUIManager().getEventBus().unregisterEventBusClientFor(
                EventType.ITEM_DETAILS_THUMB_TYPE_CHANGED, this);
    }

    @Override
    public void onEvent(EventType eventType, Object ... arguments) {
        if (eventType == EventType.ITEM_DETAILS_THUMB_TYPE_CHANGED) {
            if (arguments != null && arguments.length > 0 && arguments[0] instanceof StoreItemPhotoAngle) {
                StoreItemPhotoAngle newType = (StoreItemPhotoAngle) arguments[0];
                // Reference comparison of angles; setCurrentItem is only called when the pager is
                // on a different angle, and an unknown angle falls back to page 0.
                if (pagerAdapter.getThumbTypeFor(viewPager.getCurrentItem()) != newType) {
                    viewPager.setCurrentItem(pagerAdapter.findViewFor(newType));
                }
            }
        }
    }

    class ThumbnailZoomPagerAdapter extends PagerAdapter {

        /**
         * One angle per page, in page order; entries may be null.
         */
        StoreItemPhotoAngle[] views;

        public ThumbnailZoomPagerAdapter() {
            super();
            // With no item, a one-element array holding null yields a single page whose view gets
            // no display prefs factory.
            if (shownItem == null) {
                views = new StoreItemPhotoAngle[1];
            } else {
                views = shownItem.getPhotoAngles();
            }
        }

        /**
         * Matches by enum name; a null type, a null array or no match all return 0, so the first
         * page is shown.
         */
        final int findViewFor(StoreItemPhotoAngle type) {
            if (type == null || views == null) {
                return 0;
            }
            for (int i = 0; i < views.length; i++) {
                if (views[i] == null) {
                    continue;
                }
                if (views[i].name().equals(type.name())) {
                    return i;
                }
            }
            return 0;
        }

        final StoreItemPhotoAngle getThumbTypeFor(int i) {
            // Out-of-range indices return null instead of throwing, which onSaveInstanceState and
            // onEvent rely on.
            if (views == null || i < 0 || i >= views.length) {
                return null;
            }
            return views[i];
        }

        private StoreItemImageView generateImageViewFor(final StoreItemPhotoAngle angle) {
            StoreItemImageView view;
            // Fullscreen pages use the zoomable TouchImageView subclass; inline pages use the
            // plain StoreItemImageView.
            if (fullscreen) {
                view = new TouchImageView(getTwiceActivity());
            } else {
                view = new StoreItemImageView(getTwiceActivity());
            }
            view.setScaleToFullSize(true);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A transparent drawable is shown until the photo loader supplies the image.
            view.setImageDrawable(new ColorDrawable(0));
            view.setPhotoManager(getTwiceActivity().getBackendManager().getPhotoLoader());
            if (fullscreen) {
                // In fullscreen, the view is given the contents fragment's scroll view, so the
                // contents fragment's view must already exist.
                view.setFullscreenContainerReference(
                        getContentsFragment().getView().findViewById(R.id.ui_dialog_contents_frame_scrollview));
            }
            if (angle == null) {
                view.setDisplayPrefsFactory(null);
            } else {
                view.setDisplayPrefsFactory(new PhotoPrefsFactory() {
                    @Override
                    public PhotoPrefs generatePrefs() {
                        // Uses the item's photo detail suffix as the URL component after the angle
                        // when it has one, otherwise the default from PhotoPrefs.
                        PhotoPrefs pp = new PhotoPrefs(shownItem, angle) {
                            @Override
                            protected String optionalPostAngleUrlComponent() {
                                if (getStoreItem() != null && getStoreItem().getPhotoDetailSuffix() != null) {
                                    return getStoreItem().getPhotoDetailSuffix();
                                }
                                return super.optionalPostAngleUrlComponent();
                            }
                        };
                        pp.setOversamples(true);
                        return pp;
                    }
                });
            }
            view.setHrColor(hrColor);

            return view;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View v = container.getChildAt(i);
                if (v instanceof TouchImageView) {
                    ((TouchImageView) v).resetZoom(); // Resets zoom level.
                }
            }

            super.startUpdate(container);
        }

        @Override
        public int getCount() {
            return views.length;
        }

        @Override
        public View instantiateItem(final ViewGroup container, int position) {
            // A new view is built for each page and returned as the page key, which is why
            // isViewFromObject compares by identity.
            final StoreItemImageView view = generateImageViewFor(views[position]);
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    thumbnailClicked(view);
                }
            });
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // On ACTION_DOWN, a zoomed TouchImageView stops the pager from intercepting so
                    // panning does not switch pages.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (v instanceof TouchImageView) {
                            if (((TouchImageView) v).isZoomed()) {
                                container.requestDisallowInterceptTouchEvent(true);
                            }
                        }
                        // Find the nearest InterceptingFrameLayout ancestor and keep it
                        // from intercepting this gesture.
                        ViewParent parent = v.getParent();
                        while (parent != null && !(parent instanceof InterceptingFrameLayout)) {
                            parent = parent.getParent();
                        }
                        if (parent != null) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }
                        // Both branches still pass the event to the view's own onTouchEvent, so
                        // clicks and zoom gestures keep working.
                        return v.onTouchEvent(event);
                    } else {
                        return v.onTouchEvent(event);
                    }
                }
            });

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added and returned as the key.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

}
