/*
 * Hosts the sell section as a four-page pager with a tab row (learn, calculator, brands, sell) and
 * keeps the highlighted tab, the pager page and the navigation target in step. Every page change
 * goes through selectPage, whether it comes from a tab tap, a swipe, a navigation target aimed at
 * this fragment, or the learn page's sell-button event. The starting page comes from the action
 * bar target's 1-based "category_order", and saved state can override it. The pager adapter
 * creates each page's fragment by matching the page's tab view.
 */
package com.valrato.android.shopapp.ui.sell;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.ui.EventBus;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.actionbar.ActionBarTarget;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;
import com.valrato.android.shopapp.ui.widgets.TwiceTextView;

public class SellFrameFragment extends TwiceFragment implements EventBus.EventBusClient {

    protected TwiceTextView learn;
    protected TwiceTextView calculator;
    protected TwiceTextView brands;
    protected TwiceTextView sell;
    protected ViewPager     sellViewPager;

    /**
     * Tab views in page order; the pager count and the page-to-fragment mapping both come from
     * this array.
     */
    protected TwiceTextView[] submenuViews;

    /**
     * Navigation targets for the "sell" category, indexed by page, so their sort order must match
     * the tab order.
     */
    protected ActionBarTarget[] actionBarCorrelates;

    /**
     * Zero-based index of the highlighted tab and current page.
     */
    int currentSubmenuItem = 0;

    @Override
    public int getLayoutId() {
        return R.layout.ui_sell_p;
    }

    /**
     * The old tab is recolored before the new one, so on the first call, when both indexes are
     * equal, the tab still ends up highlighted.
     */
    final void selectPage(int which) {
        AppLog.assertTrue(which >= 0 && which < submenuViews.length);
        
        submenuViews[currentSubmenuItem].setTextColor(getResources().getColor(R.color.twice_whitebg_heading_text_color));
        submenuViews[which].setTextColor(getResources().getColor(R.color.twice_whitebg_highlight_text_color));
        // Set before the pager moves, so its page-change listener sees the page as current.
        currentSubmenuItem = which;

        // Moving the pager calls onPageSelected, which then sees the index already current and
        // does not call back here.
        sellViewPager.setCurrentItem(which);
        getTwiceActivity().getUIManager().getNavigationManager().requestNavigateTo(actionBarCorrelates[which]);
    }

    /**
     * Consumes navigation targets handled by this class by switching page in place. category_order
     * is 1-based, so an order of 2 selects page 1, the calculator.
     */
    @Override
    public boolean skipNewActionBarTarget(ActionBarTarget target) {
        final String handler = target.json.get("handler").asText(null);
        if (!"com.valrato.android.shopapp.ui.sell.SellFrameFragment".equals(handler)) {
            return false;
        }

        final int scrollTo = target.json.get("category_order").asInt() - 1;
        selectPage(scrollTo);
        return true;
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState
    ) {
        final View myView = super.onCreateView(
            inflater, container, savedInstanceState
        );

        actionBarCorrelates = getTwiceActivity().getUIManager().getNavigationDrawerDelegate().getSortedCategoryTargets("sell");

        if (getActionBarTarget() != null) {
            currentSubmenuItem = getActionBarTarget().json.get("category_order").asInt() - 1;
        }

        // A saved page is applied after the action bar target, so a restored page wins.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(BUNDLE_KEY_VIEW_PAGER_PAGE)) {
                currentSubmenuItem = savedInstanceState.getInt(BUNDLE_KEY_VIEW_PAGER_PAGE);
            }
        }

        learn              = (TwiceTextView) myView.findViewById(R.id.ui_sell_submenu_learn);
        calculator         = (TwiceTextView) myView.findViewById(R.id.ui_sell_submenu_calculator);
        brands             = (TwiceTextView) myView.findViewById(R.id.ui_sell_submenu_brands);
        sell               = (TwiceTextView) myView.findViewById(R.id.ui_sell_submenu_sell);

        submenuViews       = new TwiceTextView[] { learn, calculator, brands, sell };

        for (int i=0; i<submenuViews.length; ++i) {
            final int which = i;
            StandardTapHandler.handle(submenuViews[which], new Runnable() {
                @Override public void run () {
                    selectPage(which);
                }
            });
        }

        sellViewPager = (ViewPager) myView.findViewById(R.id.ui_sell_view_pager);
        sellViewPager.setAdapter(new SellFramePagerAdapter(getChildFragmentManager()));

        // With four pages, a limit of 3 keeps every page's fragment alive whichever page is
        // current.
        sellViewPager.setOffscreenPageLimit(3);
        sellViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {}

                @Override
                public void onPageScrolled(
                    int arg0, float arg1, int arg2
                ) {}

                // Only swipes reach selectPage here; when selectPage moved the pager, the index
                // already matches.
                @Override
                public void onPageSelected (int index) {
                    //Case of no hard switching
                    if (index != currentSubmenuItem) {
                        selectPage(index);
                    }
                }
            });

        // Applies the starting page to the tab colors, pager and navigation once the views and
        // listener exist.
        selectPage(currentSubmenuItem);
        return myView;
    }

    @Override
    public void onSaveInstanceState (Bundle bundle) {
        bundle.putInt(BUNDLE_KEY_VIEW_PAGER_PAGE, currentSubmenuItem);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens for the learn page's sell button only while resumed.
        getTwiceActivity().getUIManager().getEventBus().registerEventBusClientFor(
            EventBus.EventType.SELL_MODAL_LEARN_PAGE_SELL_BUTTON, this
        );
    }

    @Override
    public void onPause() {
        super.onPause();

        getTwiceActivity().getUIManager().getEventBus().unregisterEventBusClientFor(
            EventBus.EventType.SELL_MODAL_LEARN_PAGE_SELL_BUTTON, this
        );
    }


    //
    // EventBusClient

    @Override
    public void onEvent (EventBus.EventType type, Object... arguments) {
        if (type == EventBus.EventType.SELL_MODAL_LEARN_PAGE_SELL_BUTTON) {
            // The jump to the last page relies on sell being the last tab.
            AppLog.assertTrue(sell == submenuViews[submenuViews.length-1]);
            selectPage(submenuViews.length-1);
        }
    }

    //
    // View Pager

    private class SellFramePagerAdapter extends FragmentPagerAdapter {
        public SellFramePagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public int getCount() {
            return submenuViews.length;
        }

        /**
         * Finds the page by comparing tab view identity, so reordering submenuViews reorders the
         * pages. An out-of-range index is logged and returns null.
         */
        @Override
        public Fragment getItem(int which) {
            Fragment result = null;

            if (which < 0 || which >= getCount()) {
                AppLog.error("`which` out of range in SellFrameFragment::getItem()");
            }
            else
            if (submenuViews[which] == brands) {
                result = new AcceptedBrandsSubFragment();
            }
            else
            if (submenuViews[which] == calculator) {
                result = new PriceCalculatorSubFragment();
            }
            else
            if (submenuViews[which] == sell) {
                result = new SellSubFragment();
            }
            else
            if (submenuViews[which] == learn) {
                result = new LearnSubFragment();
            }
            else {
                throw new UnsupportedOperationException("Missing Page in submenuViews[]");
            }

            return result;
        }
    }


    // 
    // Bundle Keys

    public static final String BUNDLE_KEY_VIEW_PAGER_PAGE = "bundle_sell_frame_page";

};
