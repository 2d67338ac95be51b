/*
 * Splits a list of model ids into pages of at most buttonsCount ids and gives the cyclic pager
 * base class one MainButtonsFragment per page. Each fragment gets its slice of ids and a layout
 * type through its arguments.
 */
package com.zalsano.vanoord.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.zalsano.vanoord.adapters.cyclicadapter.CyclicViewPagerAdapter;
import com.zalsano.vanoord.fragments.MainButtonsFragment;

import java.util.Arrays;

public class MainButtonsAdapter extends CyclicViewPagerAdapter {

    private int[] mPagesModelIds;

    private int buttonsCount;
    private int buttonType;

    public MainButtonsAdapter(FragmentManager supportFragmentManager, int[] mPagesModelIds, int buttonType, int buttonsCount) {
        // The page count is round(length / buttonsCount + 0.4). For example, 7 ids at 3 per page
        // give 2.73, which rounds to 3 pages, and 6 ids give 2.4, which rounds to 2.
        super(supportFragmentManager, (int) Math.round(mPagesModelIds.length / (double) buttonsCount + 0.4));
        this.mPagesModelIds = mPagesModelIds;
        this.buttonType = buttonType;
        this.buttonsCount = buttonsCount;
    }

    @Override
    protected Fragment getFragmentForItem(int i) {
        Fragment fragment = new MainButtonsFragment();

        Bundle b = new Bundle();

        // Page numbers start at 1 here: i = 1 takes ids 0 to buttonsCount - 1. With 7 ids at 3 per
        // page, i = 3 gives begin 6, remains 1 and end 7, so the last page holds a single id.
        int begin = (i - 1) * buttonsCount;
        int remains = mPagesModelIds.length - begin;
        int end = begin + (remains >= buttonsCount ? buttonsCount : remains);

        b.putIntArray("model_ids", Arrays.copyOfRange(mPagesModelIds, begin, end));
        // A buttonType of 0 selects TYPE_ONE and any other value selects TYPE_TWO.
        b.putInt(MainButtonsFragment.ARG_TYPE, buttonType == 0 ? MainButtonsFragment.TYPE_ONE : MainButtonsFragment.TYPE_TWO);
        fragment.setArguments(b);

        return fragment;
    }

}
