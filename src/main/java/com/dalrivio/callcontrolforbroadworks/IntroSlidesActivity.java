/*
 * Shows the intro as a swipeable pager of NUM_PAGES slides, each built on demand by the inner
 * adapter through IntroSlidePageFragment.create(position), with a tab strip serving as page dots.
 * Leaving through the button, or by pressing back on the first slide, calls
 * setShouldShowIntroSliders(false) before the activity ends. Pressing back on any later slide only
 * moves one page left.
 */
package com.dalrivio.callcontrolforbroadworks;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class IntroSlidesActivity extends FragmentActivity {
    String TAG = "ccbw.IntroSlidesActivity";

    private static final int NUM_PAGES = 2;
    private ViewPager mViewPager;
    private IntroSlidePagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro_slides);

        // Instantiate a ViewPager and a PagerAdapter.
        mViewPager = (ViewPager) findViewById(R.id.intro_slides_view_pager);
        mAdapter = new IntroSlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        // The listener only logs the selected page, and its scrolling callbacks are left empty.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pageNumber, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pageNumber) {
                Log.d(TAG, "onPageSelected(), position: " + pageNumber);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // With NUM_PAGES at 2 the limit is 1, so the page beside the visible one stays created and
        // both slides remain in memory while swiping.
        mViewPager.setOffscreenPageLimit(NUM_PAGES - 1); // keep everything in memory

        TabLayout pagerIndicator = findViewById(R.id.intro_slides_dots);
        // Passing true keeps the dots in step with the adapter, with one tab for each page that
        // getCount() reports.
        pagerIndicator.setupWithViewPager(mViewPager, true);
    }

    public void button_click(View view) {
        Log.d(TAG, "button_click(), close");
        Preferences.getInstance().setShouldShowIntroSliders(false);
        finish();
    }

    @Override
    public void onBackPressed() {
        // For example, on page 1 back shows page 0; a second back then clears the flag and leaves
        // through the default behaviour.
        if (mViewPager.getCurrentItem() == 0) {
            Preferences.getInstance().setShouldShowIntroSliders(false);
            super.onBackPressed();
        } else {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Creates a new fragment for each position it is asked for and reports a fixed count of
     * NUM_PAGES.
     */
    private class IntroSlidePagerAdapter extends FragmentStatePagerAdapter {
        public IntroSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "Fragment getItem(), position: " + position);
            return IntroSlidePageFragment.create(position);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }

}
