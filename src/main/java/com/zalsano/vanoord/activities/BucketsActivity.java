/*
 * Hosts two BucketsFragment pages, ongoing and completed, for the user in the USER_ID extra, with
 * a TabLayout and a ViewPager kept in sync. Refreshes are lazy: updateFragments refreshes the
 * visible page at once and flags the other in isNeedUpdateFragments. A flag is consumed when its
 * tab is selected. When the owner is viewing, an add-goal button is shown; it needs network and an
 * external login before opening BucketDetailsActivity for a result. Returning from any child
 * refreshes the pages. An update or removal result also starts a background check that closes this
 * screen if the user no longer exists.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.FragmentPageAdapter;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.BaseFragment;
import com.zalsano.vanoord.fragments.BucketsFragment;
import com.zalsano.vanoord.fragments.ExternalLoginDialogFragment;
import com.zalsano.vanoord.interfaces.UpdateFragmentsInterface;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.tasks.GetBucketListTask;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;

import java.util.ArrayList;

public class BucketsActivity extends BaseActivity implements UpdateFragmentsInterface
{
    public static final String USER_ID = "user_id";
    public static final String ARG_MY_BUCKETS = "my_buckets";
    private ArrayList<BaseFragment> fragments;

    private final int ON_GOING = 0;
    private final int COMPLETED = 1;

    /**
     * The flag array is indexed by tab position, so this count has to cover every tab and fragment
     * added in onCreate.
     */
    private int countOfFragments = 2;
    private boolean[] isNeedUpdateFragments = new boolean[countOfFragments];

    private ViewPager viewPager;
    private TabLayout tabs;

    private String title;
    private int userId;

    private boolean isMyBuckets = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String mTitle = getIntent().getStringExtra("title");
        userId = getIntent().getIntExtra(USER_ID, -1);
        setIsNeedUpdateFragments(false);
        SQLiteDataHelper helper = getHelperInternal(this);

        try
        {
            title = TextUtils.isEmpty(mTitle) ? LFUtils.getTitle(65, helper) : mTitle;
            setTitle(title);
            // Owner mode holds when the self user id from ensureSelfUserExist equals userId, or
            // when the ARG_MY_BUCKETS extra forces it.
            isMyBuckets = NetworkingUtils.ensureSelfUserExist(helper) == userId || getIntent().getBooleanExtra(ARG_MY_BUCKETS, false);

        }
        finally
        {
            if(helper != null) releaseHelperInternal();
        }

        fragments = new ArrayList<>();
        // Fragment order matches tab order, index 0 ongoing and 1 completed, which tabsListener
        // and isNeedUpdateFragments rely on.
        fragments.add(new BucketsFragment().setMode(BucketsFragment.Mode.ON_GOING, userId, isMyBuckets));
        fragments.add(new BucketsFragment().setMode(BucketsFragment.Mode.COMPLETED, userId, isMyBuckets));

        tabs = (TabLayout) findViewById(R.id.titles);
        tabs.addTab(tabs.newTab().setText(R.string.bucket_tab_ongoing));
        tabs.addTab(tabs.newTab().setText(R.string.bucket_tab_completed));
        LFUtils.prepareTabsView(this, tabs, 0);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));
        // Swiping the pager moves the tab indicator, and tabsListener moves the pager when a tab
        // is picked, so the two stay in sync both ways.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));

        tabs.addOnTabSelectedListener(tabsListener);


        if(isMyBuckets)
        {
            Button addNewGoal = (Button)findViewById(R.id.add_new_goal);
            addNewGoal.setVisibility(View.VISIBLE);
            addNewGoal.setOnClickListener(onClickListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private TabLayout.OnTabSelectedListener tabsListener = new TabLayout.OnTabSelectedListener()
    {
        @Override
        public void onTabSelected(TabLayout.Tab tab)
        {
            int position = tab.getPosition();
            viewPager.setCurrentItem(position);

            // The flag is cleared before updating, so selecting the same tab again does not
            // refresh it twice.
            if (isNeedUpdateFragments[position])
            {
                isNeedUpdateFragments[position] = false;
                updateFragment(position);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab)
        {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab)
        {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pages are refreshed on every return, whatever the result code, before the removal check.
        updateFragments();
        if(isResultUpdated(data) || isResultRemoved(data))
        {
            onPerformDiffUpdatedResult();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setIsNeedUpdateFragments(boolean isNeedUpdate)
    {
        for (int i = 0; i < countOfFragments; i++)
        {
            isNeedUpdateFragments[i] = isNeedUpdate;
        }
    }

    private void updateFragment(int position)
    {
        // Reads the page back through the adapter's getItem; the cast relies on every page being a
        // BucketsFragment.
        BucketsFragment bucketsFragment = (BucketsFragment) ((FragmentPageAdapter) viewPager.getAdapter()).getItem(position);
        bucketsFragment.update();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(v.getId() == R.id.add_new_goal)
            {
                // Three gates: with no network a snackbar is shown; without the
                // "externallyLoggedIn" setting a login dialog opens first; otherwise the new-goal
                // screen opens directly.
                if(!Network.isNetworkAvailable(BucketsActivity.this))
                {
                    CancelableSnackBar.show(getView(), BucketsActivity.this, R.string.network_unavailable, 0).show();
                }
                else if(!Settings.get().getBoolean("externallyLoggedIn"))
                {
                    ExternalLoginDialogFragment dialogFragment = ExternalLoginDialogFragment.newInstance(true);
                    dialogFragment.setListener(new ExternalLoginDialogFragment.OnLoginListener()
                    {
                        @Override
                        public void onSuccess(int loggedUserId)
                        {
                            // After login the flag is stored and the bucket list for the logged
                            // user is fetched. The pages are then refreshed and the new-goal
                            // screen opened, whatever the task's result.
                            Settings.get().putBoolean("externallyLoggedIn", true);
                            new GetBucketListTask(BucketsActivity.this, loggedUserId)
                            {
                                @Override
                                protected void onPostExecute(Boolean aBoolean)
                                {
                                    super.onPostExecute(aBoolean);
                                    updateFragments();
                                    startNewGoalActivity();
                                }
                            }.execute();
                        }

                        @Override
                        public void onCancel() {}
                    });
                    dialogFragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                }
                else
                {
                    startNewGoalActivity();
                }
            }
        }
    };

    private void startNewGoalActivity()
    {
        // Passes this screen's own "title" extra along and uses request code 10001, so
        // onActivityResult refreshes the pages when it returns.
        startActivityForResult(new Intent(BucketsActivity.this, BucketDetailsActivity.class).putExtra("title", getIntent().getStringExtra("title")), 10001);
    }

    @Override
    protected void onPerformDiffUpdatedResult()
    {
        super.onPerformDiffUpdatedResult();
        new AsyncTaskCompat<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                // A userId of -1 short-circuits to false, which marks the result removed and
                // finishes.
                return userId != -1 && NetworkingUtils.checkUserExist(BucketsActivity.this, userId);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean)
            {
                super.onPostExecute(aBoolean);
                if(!aBoolean)
                {
                    setResultRemoved();
                    finish();
                }
            }
        }.safeExecute();
    }

    @Override
    public int getContentViewId()
    {
        return R.layout.buckets_activity;
    }

    @Override
    public int getTopImageHeightForAbAnimation()
    {
        return 0;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public void updateFragments()
    {
        // Marks both pages stale, then clears and refreshes only the visible one. For example, on
        // page 0 page 1 stays flagged until its tab is selected.
        setIsNeedUpdateFragments(true);
        isNeedUpdateFragments[viewPager.getCurrentItem()] = false;
        updateFragment(viewPager.getCurrentItem());
    }
}
