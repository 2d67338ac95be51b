/*
 * Keeps a pager built on the padded adapter looping. It starts on position 1, and whenever a
 * padding page at either end is selected it waits DELAY milliseconds, then jumps without animation
 * to the real page that the padding page duplicates.
 */
package com.zalsano.vanoord.adapters.cyclicadapter;

import android.support.v4.view.ViewPager;

public class CyclicViewPagerHandler implements ViewPager.OnPageChangeListener
{
    public static final int DELAY = 200;

    private ViewPager mViewPager;

    public CyclicViewPagerHandler(ViewPager viewPager)
    {
        mViewPager = viewPager;
        mViewPager.setCurrentItem(1, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(final int position)
    {
        handleSetCurrentItemWithDelay(position);
    }

    private void handleSetCurrentItemWithDelay(final int position)
    {
        mViewPager.postDelayed(new Runnable()
         {
             @Override
             public void run()
             {
                 handleSetCurrentItem(position);
             }
         },
         DELAY);
    }

    private void handleSetCurrentItem(int position)
    {
        // Example with 3 real pages, count 5: selecting 0 jumps to 3 and selecting 4 jumps to 1.
        // The pager's adapter must be set by the time this runs.
        int lastPagePos = mViewPager.getAdapter().getCount() - 1;
        if (position == 0) // First pos
            mViewPager.setCurrentItem(lastPagePos - 1, false);
        else if (position == lastPagePos) // Last pos
            mViewPager.setCurrentItem(1, false);
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }
}
