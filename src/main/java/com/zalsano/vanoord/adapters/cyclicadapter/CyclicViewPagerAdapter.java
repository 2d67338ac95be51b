/*
 * Pads a fragment pager with one extra page at each end so a pager can wrap around. With more than
 * one real page, position 0 shows the last real page and the final position shows the first.
 * Subclasses supply fragments by 1-based page number.
 */
package com.zalsano.vanoord.adapters.cyclicadapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class CyclicViewPagerAdapter extends FragmentPagerAdapter
{
    private int mActualPagesCount;

    public CyclicViewPagerAdapter(FragmentManager fm, int actualPagesCount)
    {
        super(fm);
        mActualPagesCount = actualPagesCount;
    }

    @Override
    public Fragment getItem(int position)
    {
        // Example with 3 real pages: positions 0 to 4 map to pages 3, 1, 2, 3, 1; with one page,
        // position 0 maps to page 1.
        if (mActualPagesCount > 1)
        {
            if (position == 0) // First pos
                return getFragmentForItem(mActualPagesCount);//return last page
            else if (position == mActualPagesCount + 1) // Last pos
                return getFragmentForItem(1);//return first page
            else
                return getFragmentForItem(position);
        }
        else
            return getFragmentForItem(position + 1);
    }

    @Override
    public int getCount()
    {
        if (mActualPagesCount > 1)
            return mActualPagesCount + 2;
        else
            return mActualPagesCount;
    }

    protected abstract Fragment getFragmentForItem(int position);
}
