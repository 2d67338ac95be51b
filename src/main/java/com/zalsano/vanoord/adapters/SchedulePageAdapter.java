/*
 * Serves one schedule page per date to a ViewPager, as either a calendar-style
 * SchedulePageFragment or a SchedulePageListFragment depending on calendarView. The constructor
 * arguments are passed unchanged into each new page. Live fragments are tracked by position
 * between instantiateItem and destroyItem, so a list page that is on screen can be told to reload.
 */
package com.zalsano.vanoord.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.zalsano.vanoord.fragments.BaseFragment;
import com.zalsano.vanoord.fragments.SchedulePageFragment;
import com.zalsano.vanoord.fragments.SchedulePageListFragment;
import com.zalsano.vanoord.utils.DateUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class SchedulePageAdapter extends FragmentStatePagerAdapter {

    private FragmentManager mManager;
    /**
     * Filled in instantiateItem and cleared in destroyItem, so it holds only the pages the pager
     * currently keeps.
     */
    private SparseArray<BaseFragment> mFragments;
    private List<Date> mDates;
    private int mode;
    private HashSet<Integer> programWithTagsIds;
    private int eventId;
    private boolean isInEvent, calendarView;
    private int nHoursOnScreenInitial;
    SchedulePageFragment.SchedulePageFocus argPageFocusType;

    public SchedulePageAdapter(FragmentManager fragmentManager, List<Date> dates, int mode, HashSet<Integer> programWithTagsIds, int eventId, boolean isInEvent, boolean calendarView, int nHoursOnScreenInitial) {
        super(fragmentManager);
        this.mManager = fragmentManager;
        this.mDates = dates;
        this.mFragments = new SparseArray<BaseFragment>();
        this.mode = mode;
        this.programWithTagsIds = programWithTagsIds;
        this.isInEvent = isInEvent;
        this.eventId = eventId;
        this.calendarView = calendarView;
        this.nHoursOnScreenInitial = nHoursOnScreenInitial;
    }

    /**
     * Only pages created after this call receive the value, and only calendar pages use it.
     */
    public void setSchedulePageFocusArgument(SchedulePageFragment.SchedulePageFocus pageFocusType) {
        argPageFocusType = pageFocusType;
    }

    public Date getDate(int possition) {
        return mDates == null ? null : mDates.get(possition);
    }

    @Override
    public Fragment getItem(int position) {
        return calendarView ? SchedulePageFragment.newInstance(eventId, isInEvent, mDates.get(position), mode, argPageFocusType, programWithTagsIds, nHoursOnScreenInitial) :
                SchedulePageListFragment.newInstance(eventId, isInEvent, mDates.get(position), mode, programWithTagsIds);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside the dates list get an empty title, not an exception.
        if (position < 0 || position > mDates.size() - 1) {
            return "";
        }
        return DateUtils.PROGRAMS_TO_DATE.format(mDates.get(position));
    }

    @Override
    public int getCount() {
        return mDates.size();
    }

    @Override
    public Parcelable saveState() {
        // Returning null means no fragment states are saved, so the pager rebuilds its pages from
        // getItem when restored.
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
        mFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The tracked fragment is removed in its own committed transaction before the base class
        // runs its own removal.
        mManager.beginTransaction().remove(mFragments.get(position)).commit();
        mFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Only list pages can be refreshed this way; in calendar mode, or for a position not currently
     * loaded, nothing happens.
     */
    public void updateFragmentByPosition(int position) {
        BaseFragment fragment = mFragments.get(position);
        if (fragment != null && !calendarView)
            ((SchedulePageListFragment) fragment).update();
    }

}
