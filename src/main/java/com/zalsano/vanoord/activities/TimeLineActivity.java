/*
 * Shows the timeline in three tabbed pages, one TimeLineListFragment each for the ALL, FAVORITE
 * and MY modes. Tabs and pager follow each other through a pair of listeners.
 * updateFragments(true) runs GetTimeLineMessagesTask and then calls updateFragments(false), which
 * requeries each page and stops its refresh spinner. The pages call back through checkNewMessages,
 * which fetches from the server first, or userLoggedInListener, which requeries only. onRestart
 * requeries only.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.FragmentPageAdapter;
import com.zalsano.vanoord.adapters.TimeLineCursorAdapter;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.BaseFragment;
import com.zalsano.vanoord.fragments.ExternalLoginDialogFragment;
import com.zalsano.vanoord.fragments.TimeLineListFragment;
import com.zalsano.vanoord.interfaces.UpdateInterface;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.GetTimeLineMessagesTask;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;

import java.util.ArrayList;

/**
 * The timeline (module 66): all posts, the posts the user cheered and the user's own posts, one
 * TimeLineListFragment per tab. The posts are fetched when the screen opens and on pull to
 * refresh; "new post" opens TimeLineNewMessageActivity after the networking login.
 */
public class TimeLineActivity extends BaseActivity implements TimeLineCursorAdapter.UpdateFragmentListener {

    /**
     * The order of this list must match the tab order; updateFragments casts every element to
     * TimeLineListFragment.
     */
    private ArrayList<BaseFragment> fragments;
    private ViewPager viewPager;
    private TabLayout tabs;
    private String title;
    private int eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String titleExtra = getIntent().getStringExtra("title");
        // title and eventId must be set before the pages are built, because newPage passes both to
        // each fragment.
        eventId = getIntent().getIntExtra("event_id", 0);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // An empty or missing title extra falls back to the title that LFUtils.getTitle finds
            // for module 66.
            title = TextUtils.isEmpty(titleExtra) ? LFUtils.getTitle(66, helper) : titleExtra;
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        setTitle(title);

        fragments = new ArrayList<>();
        fragments.add(newPage(TimeLineListFragment.Mode.ALL));
        fragments.add(newPage(TimeLineListFragment.Mode.FAVORITE));
        fragments.add(newPage(TimeLineListFragment.Mode.MY));

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), fragments));

        tabs = (TabLayout) findViewById(R.id.titles);
        // Tabs are added in the same order as the pages: all, favorites, my.
        tabs.addTab(tabs.newTab().setText(R.string.tab_all));
        tabs.addTab(tabs.newTab().setText(R.string.tab_favorites));
        tabs.addTab(tabs.newTab().setText(R.string.timeline_tab_my));
        LFUtils.prepareTabsView(this, tabs, eventId);
        // The two listeners work in both directions: swiping moves the tab indicator, and tapping
        // a tab moves the pager.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // The first load fetches from the server before the pages are requeried.
        updateFragments(true);
    }

    /**
     * checkNewMessages and userLoggedInListener are field initializers, so they are already set
     * when onCreate calls this method.
     */
    private TimeLineListFragment newPage(TimeLineListFragment.Mode mode) {
        TimeLineListFragment fragment = TimeLineListFragment.newInstance(mode, title, eventId);
        fragment.setCheckNewMessages(checkNewMessages);
        fragment.setUserLoggedInListenerForActivity(userLoggedInListener);
        return fragment;
    }

    /**
     * Pull to refresh: fetches the new posts, then stops every page's spinner.
     */
    private UpdateInterface checkNewMessages = new UpdateInterface() {
        @Override
        public void update() {
            updateFragments(true);
        }
    };

    /**
     * After a login from inside a page, only the local data is requeried, with no server fetch.
     */
    private UpdateInterface userLoggedInListener = new UpdateInterface() {
        @Override
        public void update() {
            updateFragments(false);
        }
    };

    /**
     * Requeries every page; withReload fetches the posts from the server first.
     */
    @Override
    public void updateFragments(boolean withReload) {
        if (withReload) {
            new GetTimeLineMessagesTask(this, false, false, eventId) {
                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    // The pages are requeried and their spinners stopped whatever the fetch
                    // returned, so a failed fetch still ends the refresh.
                    updateFragments(false);
                }
            }.execute();
            // Returning here avoids requerying the pages twice; the callback above does it once
            // the fetch is done.
            return;
        }
        for (BaseFragment fragment : fragments) {
            ((TimeLineListFragment) fragment).update();
            ((TimeLineListFragment) fragment).hideRefresh();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.timeline_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_message) {
            newMessage();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posting needs the network and the networking login, as cheers and reactions do.
     */
    private void newMessage() {
        if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.show(getView(), this, R.string.network_unavailable, 0).show();
        } else if (!Settings.get().getBoolean("externallyLoggedIn")) {
            ExternalLoginDialogFragment dialog = ExternalLoginDialogFragment.newInstance(true);
            dialog.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                @Override
                public void onSuccess(int contactId) {
                    // The flag is stored before anything else, so the next new post skips the
                    // dialog; the posts are then reloaded and the editor opens.
                    Settings.get().putBoolean("externallyLoggedIn", true);
                    updateFragments(true);
                    startNewMessageActivity();
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show(getSupportFragmentManager(), "LOGIN_DIALOG");
        } else {
            startNewMessageActivity();
        }
    }

    private void startNewMessageActivity() {
        // The editor gets the same event id and screen title as extras, under request code 10001.
        startActivityForResult(new Intent(this, TimeLineNewMessageActivity.class)
                .putExtra("event_id", eventId)
                .putExtra("title", title), 10001);
    }

    /**
     * Back from a post, its details or the editor: what they stored (new or edited post, cheers,
     * reactions, deletes) is shown.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart does not run on first creation, so it does not repeat onCreate's server fetch;
        // it only requeries the local data.
        updateFragments(false);
    }

    @Override
    public int getContentViewId() {
        // This layout must hold the R.id.pager and R.id.titles views that onCreate looks up.
        return R.layout.view_pager_activity;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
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
}
