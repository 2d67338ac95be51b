package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.EventsCursorAdapter;
import com.zalsano.vanoord.adapters.FragmentPageAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.BaseFragment;
import com.zalsano.vanoord.fragments.EventsListFragment;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.dialogs.PrivateEventLoginDialog;

import java.util.ArrayList;

/**
 * The events module (action type 27): upcoming public events, the user's events (downloaded or
 * favourite) and past events, as tabs. A private event is opened by its code from the menu.
 */
public class EventsListActivity extends BaseActivity implements EventsCursorAdapter.UpdateFragmentListener {

    private String title;
    private ArrayList<EventsListFragment> fragments;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String titleExtra = getIntent().getStringExtra("title");
        // held for the screen's lifetime: the lists' cursors are read after their loaders
        // have released their own helpers
        SQLiteDataHelper helper = getHelper();
        title = TextUtils.isEmpty(titleExtra) ? LFUtils.getTitle(27, helper) : titleExtra;
        setTitle(title);

        fragments = new ArrayList<>(3);
        fragments.add(new EventsListFragment().setMode(EventsListFragment.Mode.FULL));
        fragments.add(new EventsListFragment().setMode(EventsListFragment.Mode.FAVORITES));
        fragments.add(new EventsListFragment().setMode(EventsListFragment.Mode.PAST));

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(new FragmentPageAdapter(getSupportFragmentManager(), new ArrayList<BaseFragment>(fragments)));

        final TabLayout tabs = (TabLayout) findViewById(R.id.titles);
        tabs.addTab(tabs.newTab().setText(R.string.tab_events_upcoming));
        tabs.addTab(tabs.newTab().setText(R.string.tab_events_mine));
        tabs.addTab(tabs.newTab().setText(R.string.tab_events_past));
        LFUtils.prepareTabsView(this, tabs, 0);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.events_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_private_event) {
            // the dialog checks the code with the server and loads the event's content
            new PrivateEventLoginDialog(this, R.style.PrivateEventLoginDialog, privateEventListener, null, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private PrivateEventLoginDialog.Listener privateEventListener = new PrivateEventLoginDialog.Listener() {
        @Override
        public void login(int eventId) {
            updateFragments();
            startActivity(new Intent(EventsListActivity.this, EventDetailsActivity.class)
                    .putExtra("title", title)
                    .putExtra("event_id", eventId));
        }

        @Override
        public void cancel() {
        }
    };

    /**
     * The rows start the preview and details screens without a result, and a download or a
     * removal happens there: the lists are read again on the way back.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        updateFragments();
    }

    /**
     * An event's details can come back here with CLEAR_TOP ("clear_top_flag").
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        updateFragments();
    }

    @Override
    public void updateFragments() {
        for (EventsListFragment fragment : fragments) {
            fragment.update();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        updateFragments();
    }

    @Override
    public int getContentViewId() {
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
