/*
 * Home screen carousel that pages through a fixed list of hero images in a loop. The adapter
 * reports NUM_CLAIMED_PAGES pages and maps each index to a hero by modulo, and the pager starts
 * near the middle, so there is room to swipe either way. The hero on screen is stored in a static
 * field when state is saved and picks the starting index the next time the view is built. The
 * arrow buttons call moveLeft and moveRight, which move one page within the claimed range.
 */
package com.valrato.android.shopapp.ui.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valrato.android.R;
import com.valrato.android.shopapp.AppLog;
import com.valrato.android.shopapp.TwiceActivity;
import com.valrato.android.shopapp.ui.TwiceFragment;
import com.valrato.android.shopapp.ui.effects.StandardTapHandler;

public class HeroViewPagerFragment extends TwiceFragment {

    // claims many pages and starts in the middle, so paging never runs out either way
    public static final int NUM_CLAIMED_PAGES = 100000;

    protected HeroViewPagerAdapter pagerAdapter;
    protected ViewPager viewPager;


    @Override
    public int getLayoutId() {
        return R.layout.ui_home_hero_view_pager_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        // The child fragment manager makes the hero pages belong to this fragment rather than to
        // the activity.
        pagerAdapter = new HeroViewPagerAdapter(getChildFragmentManager(), getTwiceActivity());
        viewPager = (ViewPager) ret.findViewById(R.id.ui_home_hero_pager);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(pagerAdapter.initialViewPagerPageGivenHero(sCurrentPage));
        // On touch down, asks the parent not to intercept, so horizontal swipes reach the pager;
        // returning false leaves the pager to handle the event itself.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (v instanceof ViewGroup) {
                        ((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
                    }
                }
                return false;
            }
        });


        StandardTapHandler.handle(ret.findViewById(R.id.looks_screen_left_arrow), new Runnable() {
            @Override
            public void run() {
                moveLeft();
            }
        });
        StandardTapHandler.handle(ret.findViewById(R.id.looks_screen_right_arrow), new Runnable() {
            @Override
            public void run() {
                moveRight();
            }
        });

        return ret;
    }

    public void moveLeft() {
        // Stops at index 0, which a user can only reach after about 50000 pages, since paging
        // starts in the middle.
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    public void moveRight() {
        // Bounded by the claimed page count, not by the number of heroes.
        if (viewPager.getCurrentItem() < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Kept in a static field, not in outState, so it lasts only as long as the process and is
        // shared by every instance.
        sCurrentPage = pagerAdapter.currentHero(viewPager.getCurrentItem());

        super.onSaveInstanceState(outState);
    }

    private static int sCurrentPage = 0;

    public static class HeroViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Base names of the five heroes; HeroLoader adds the orientation and size suffix and
         * ".jpg".
         */
        final String[] heroResources = new String[] {
                "assets://heros/001",
                "assets://heros/002",
                "assets://heros/003",
                "assets://heros/004",
                "assets://heros/005"
        };

        final TwiceActivity twiceActivity;

        public HeroViewPagerAdapter(FragmentManager fm, TwiceActivity twiceActivity) {
            super(fm);
            this.twiceActivity = twiceActivity;
        }

        @Override
        public int getCount() {
            return HeroViewPagerFragment.NUM_CLAIMED_PAGES;
        }

        @Override
        public Fragment getItem(int which) {
            // Any index outside the claimed range is logged and yields no fragment.
            if (which >= 0 && which < getCount()) {
                return HeroFragment.newInstance(
                                heroResources[currentHero(which)]
                );
            } else {
                AppLog.error("`which` out of range in HeroViewPageAdapter::getItem()");
                return null;
            }
        }

        protected int currentHero(int dragIndex) {
            return dragIndex % heroResources.length;
        }

        /**
         * Returns the pager index to start at for the given hero.
         */
        protected int initialViewPagerPageGivenHero(int baseHero) {
            // Because 50000 is a multiple of five, a baseHero from 0 to 4 lands on a page showing
            // that same hero.
            return NUM_CLAIMED_PAGES / 2 + baseHero;
        }
    }
}
