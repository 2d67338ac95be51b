package com.zalsano.vanoord.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalsano.vanoord.fragments.BaseFragment;

import java.util.ArrayList;

/**
 * Pager over a list of fragments the screen keeps; after the screen adds or removes one,
 * notifyDataSetChanged rebuilds the pages.
 */
public class FragmentPageAdapter extends FragmentStatePagerAdapter {
    private ArrayList<BaseFragment> fragments;

    public FragmentPageAdapter(FragmentManager fragmentManager, ArrayList<BaseFragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Every page is built again on notifyDataSetChanged, so a removed fragment leaves the pager.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
