/*
 * Builds a schedule screen with up to three day-based tabs (full programme, tag filter,
 * favourites) and a hidden search fragment, all scoped to the event id from the launching intent.
 * onCreate reads configuration and tags from the database through the activity's helper and
 * decides which tabs to add. Tab listeners, returned results and adapter callbacks all lead into
 * updateAllListFragments, updateMeetings and the search fragment, which reload the fragments. The
 * calendar/list flags read in onCreate decide how each fragment is refreshed, and a layout
 * listener on the search edit frame switches between the tabs and the search fragment.
 */
package com.zalsano.vanoord.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.ScheduleCursorAdapter;
import com.zalsano.vanoord.adapters.ScheduleSearchCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.ExternalLoginDialogFragment;
import com.zalsano.vanoord.fragments.ScheduleDaysFragment;
import com.zalsano.vanoord.fragments.SchedulePageFragment;
import com.zalsano.vanoord.fragments.ScheduleSearchFragment;
import com.zalsano.vanoord.models.mainmodels.LabelsModel;
import com.zalsano.vanoord.tasks.BaseAsyncTask;
import com.zalsano.vanoord.tasks.FetchFavoriteSchedulesTask;
import com.zalsano.vanoord.tasks.GetMeetingsTask;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.utils.SearchViewStyle;
import com.zalsano.vanoord.widgets.CustomProgressDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;
import java.util.List;

public class ProgramActivity extends TabActivity implements SchedulePageFragment.SchedulePageProcessorActivity,
                                                                   ScheduleSearchCursorAdapter.UpdateFragmentListener,
                                                                   ScheduleCursorAdapter.UpdateFragmentListener {

    /**
     * Request code for SelectTagsActivity, which the filter tab opens when no tags are active;
     * onActivityResult matches it to check the tags again.
     */
    public static final int REQUEST_SELECT_TAGS = 103;
    /**
     * Zero, the intent default, means the screen is not tied to an event; every query and fragment
     * gets eventId != 0 as its scoping flag alongside it.
     */
    private int eventId;
    /**
     * Set when a favourite changes inside search results. The favourites reload it asks for is
     * done, and the flag cleared, when the search edit frame hides.
     */
    private boolean favoriteChangedInSearch = false;
    private ScheduleDaysFragment filterFragment;
    private TabActivity.FragmentTab filterTab;
    private FragmentManager fragmentManager;
    private ScheduleDaysFragment fullFragment;
    private ScheduleDaysFragment mFavoritesFragment;
    private View searchEditFrame;
    private ScheduleSearchFragment searchFragment;
    private MenuItem searchItem;
    /**
     * Last seen visibility of the search edit frame. It stays -1 until the first layout pass after
     * the menu is created, so search updates are ignored until then.
     */
    private int currentSearchVisibility = -1;
    /**
     * True while the search item should be hidden; kept so onCreateOptionsMenu can apply it if the
     * menu is built after a tab listener ran.
     */
    private boolean invitationsTabSelected = false;
    /**
     * Whether the last external favourites fetch changed data; updateMeetings reloads favourites
     * when this flag or its own meetings fetch reports true.
     */
    private boolean needUpdateAfterFetchFavorites = false;
    /**
     * Calendar/list flags from config. In list mode updateAllListFragments refreshes the full and
     * favourites fragments itself; in calendar mode it leaves them alone.
     */
    private boolean isCalendarView = true;
    private boolean isFavoritesCalendarView = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One helper is held for the whole of onCreate and released in the finally block, so each
        // database read below must stay inside the try.
        SQLiteDataHelper mDb = getHelperInternal(this);
        try {
            eventId = getIntent().getIntExtra("event_id", 0);
            String title = getIntent().getStringExtra("title");
            if (TextUtils.isEmpty(title)) {
                // Fallback title for module 1, the same id passed below to tagsByActionType,
                // tagsIsVisible and isModulePublic.
                title = LFUtils.getTitle(1, mDb);
            }
            setTitle(title);

            fragmentManager = getSupportFragmentManager();
            int calendarInitialTimeScale = ConfigUnits.getInt(mDb, "calendarInitialTimeScale");

            // The full tab, like the other fragments and queries, treats eventId != 0 as
            // event-scoped.
            fullFragment = ScheduleDaysFragment.newInstance(1007, eventId,
                                                            eventId != 0, calendarInitialTimeScale);

            FragmentTab fullTab = new FragmentTab();

            fullTab.setTabTitle(title);
            fullTab.setFragment(fullFragment);
            fullTab.setTabIndicator(createTabIndicator(R.drawable.tab_programms_selector, title));
            // Search stays available and the subtitle is cleared; returning false lets the tab
            // show its fragment as usual.
            fullTab.setOnSelectTabListener(new OnTabSelectedListener() {
                @Override
                public boolean onTabSelected() {
                    updateSearchMenuVisibility(true);
                    setSubTitle(null);
                    return false;
                }
            });

            filterFragment = ScheduleDaysFragment.newInstance(1009, eventId,
                                                              eventId != 0, calendarInitialTimeScale);
            filterTab = new FragmentTab();
            filterTab.setTabTitle(getString(R.string.tab_filter));
            filterTab.setFragment(filterFragment);
            filterTab.setTabIndicator(createTabIndicator(R.drawable.tab_filters_selector, R.string.tab_filter));
            filterTab.setOnSelectTabListener(new OnTabSelectedListener() {
                @Override
                public boolean onTabSelected() {
                    updateSearchMenuVisibility(true);
                    // The filter tab shows whatever subtitle the filter fragment reports.
                    setSubTitle(filterFragment.getSubTitle());
                    // The listener gets its own helper because it runs later, after onCreate's
                    // helper has been released.
                    SQLiteDataHelper mDb = getHelperInternal(ProgramActivity.this);
                    try {
                        // Queries the active tags for action type 1 in this scope and language;
                        // only whether the result is empty matters.
                        boolean noActiveTags = mDb.getPreparedQueries()
                                                  .tagsByActionType(1, null,
                                                                    null, eventId,
                                                                    eventId != 0,
                                                                    Global
                                                                            .currentLanguage, true,
                                                                    false, true)
                                                  .isEmpty();
                        if (!noActiveTags) {
                            return false;
                        } else {
                            // no tags selected yet: let the user pick them before showing the tab
                            Intent intent = new Intent(ProgramActivity.this, SelectTagsActivity.class);
                            intent.putExtra("action_type", 1);
                            intent.putExtra("event_id", eventId);
                            startActivityForResult(intent, REQUEST_SELECT_TAGS);
                            // Returns true after opening tag selection instead of the filter list.
                            // Once tags exist, onActivityResult clicks the filter indicator again,
                            // which reruns this listener and takes the false branch.
                            return true;
                        }
                    } finally {
                        if (mDb != null) {
                            releaseHelperInternal();
                        }
                    }
                }

            });

            mFavoritesFragment = ScheduleDaysFragment.newInstance(1008,
                                                                  eventId, eventId != 0, calendarInitialTimeScale);

            final FragmentTab favoriteTab = new FragmentTab();

            favoriteTab.setTabTitle(getString(R.string.tab_favorite_program));
            favoriteTab.setFragment(mFavoritesFragment);
            favoriteTab.setTabIndicator(createTabIndicator(R.drawable.tab_favorites_selector,
                                                           R.string.tab_favorite_program));
            favoriteTab.setOnSelectTabListener(new OnTabSelectedListener() {
                @Override
                public boolean onTabSelected() {
                    updateSearchMenuVisibility(true);
                    SQLiteDataHelper mDb = getHelperInternal(ProgramActivity.this);
                    try {
                        // When module 1 is public, favourites need no login, so only meetings are
                        // refreshed.
                        boolean isAgenda = LFUtils.isModulePublic(1, mDb);
                        if (isAgenda) {
                            setSubTitle(null);
                            updateMeetings();
                            return false;
                        } else if (!Settings.get().getBoolean("externallyLoggedIn")) {
                            ExternalLoginDialogFragment fragment = ExternalLoginDialogFragment.newInstance(true);
                            fragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onSuccess(int requestId) {
                                    Settings.get().putBoolean("externallyLoggedIn", true);
                                    favoriteTab.getIndicator().performClick();
                                }
                            });
                            fragment.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                            return true;
                        } else if (ConfigUnits.getBoolean(mDb, "externalFavoritesEnabled")) {
                            // Cleared before the fetch so a true left over from an earlier fetch
                            // cannot force a reload; the task's result then replaces it before
                            // updateMeetings runs.
                            needUpdateAfterFetchFavorites = false;
                            new FetchFavoriteSchedulesTask(ProgramActivity.this, true) {

                                @Override
                                protected void onPostExecute(Boolean result) {
                                    super.onPostExecute(result);
                                    // Skips the update if the activity is finishing, or, on API 17
                                    // and above, was destroyed while the task ran.
                                    if (Build.VERSION.SDK_INT > 16 && isDestroyed() || isFinishing()) {
                                        return;
                                    }
                                    if (mFavoritesFragment != null) {
                                        needUpdateAfterFetchFavorites = result;
                                        updateMeetings();
                                    }
                                }

                            }.execute();
                        } else {
                            // Without external favourites, updateMeetings runs with
                            // needUpdateAfterFetchFavorites left at whatever value it already had.
                            updateMeetings();
                        }
                        setSubTitle(null);
                        return false;
                    } finally {
                        if (mDb != null) {
                            releaseHelperInternal();
                        }
                    }
                }
            });

            // Only the full tab is added here; the filter tab depends on tag visibility below, and
            // the favorites tab follows it.
            addTab(fullTab);

            // Read before any data refresh; updateAllListFragments and onActivityResult branch on
            // these two flags.
            isCalendarView = ConfigUnits.getBoolean(mDb, "scheduleCalendarView");
            isFavoritesCalendarView = ConfigUnits.getBoolean(mDb, "myScheduleCalendarView");

            // The filter tab is added only when tags for action type 1 are visible in this scope.
            // Otherwise the favourites tab becomes the second tab.
            boolean tagsIsVisible = mDb.getPreparedQueries()
                                       .tagsIsVisible(1, eventId, eventId != 0,
                                                      Global.currentLanguage, false);
            if (tagsIsVisible) {
                addTab(filterTab);
            }
            addTab(favoriteTab);

            // ====================== show welcome message ============

            boolean firstRun = Settings.get().getBoolean("schedule_firsttime");
            // The welcome message shows while the schedule_firsttime setting is false. The setting
            // is then set true even when no label exists, so the lookup runs only once.
            if (!firstRun) {
                // Only the first label with this key is shown, and its title becomes the message
                // text.
                List<LabelsModel> labels = mDb.getLabelsDao().queryForEq("key", "Schedule_Welcome_Message");
                if (!labels.isEmpty()) {
                    new AlertDialog.Builder(this).setTitle(getIntent().getStringExtra("title"))
                                                         .setMessage(labels.get(0).getTitle())
                                                         .setPositiveButton(R.string.ok, null)
                                                         .show();
                }
                Settings.get().putBoolean("schedule_firsttime", true);
            }

            // ================= add search fragment ===============

            searchFragment = new ScheduleSearchFragment().setData(eventId,
                                                                  eventId != 0 ? true : false);
            // The search fragment is added and hidden in two commits, so it exists from the start;
            // the layout listener in onCreateOptionsMenu shows it when the search edit frame
            // appears.
            fragmentManager.beginTransaction().add(R.id.fragment_container, searchFragment).commit();
            fragmentManager.beginTransaction().hide(searchFragment).commit();

        } finally {
            if (mDb != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    public void onScheduleItemClicked(int id) {
        // Opens the details screen with request code 10001. onActivityResult expects that same
        // number back as the result code when a favourite may have changed.
        startActivityForResult(new Intent(this, ProgramDetailsActivity.class).putExtra("id", id).putExtra("title",
                                                                                                          getIntent()
                                                                                                                  .getStringExtra(
                                                                                                                          "title")),
                               10001);
    }

    @Override
    public void onLocationTitleClicked(int locationId) {
        SQLiteDataHelper mDb = getHelperInternal(this);
        try {
            // The floor map opens only when scheduleTimelineLocationEnabled is false; otherwise
            // the click does nothing here.
            boolean locationEnabled = ConfigUnits.getBoolean(mDb, "scheduleTimelineLocationEnabled");
            if (!locationEnabled) {
                ActivityUnits.openFloorMapActivity(this, locationId);
            }
        } finally {
            if (mDb != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SELECT_TAGS:
                SQLiteDataHelper mDb = getHelperInternal(this);
                try {
                    boolean noActiveTags = mDb.getPreparedQueries()
                                              .tagsByActionType(1,
                                                                null, null, eventId,
                                                                eventId != 0, Global.currentLanguage,
                                                                true, false, true)
                                              .isEmpty();
                    if (!noActiveTags) {
                        // Clicking the indicator reruns the filter tab listener, which now finds
                        // active tags and returns false, so the tab is shown.
                        filterTab.getIndicator().performClick();
                    }
                } finally {
                    if (mDb != null) {
                        releaseHelperInternal();
                    }
                }
                // Reloaded whatever the user did in SelectTagsActivity, including cancelling.
                filterFragment.loadData(-1);

                break;
            case 10001:
                if (resultCode == 10001) {
                    // Relies on the details screen returning an intent with this result code;
                    // getBooleanExtra gives false when the extra is absent.
                    final boolean favoriteChanged = data.getBooleanExtra("favorite_is_changed", false);
                    if (favoriteChanged) {
                        // In calendar mode favourites are reloaded from scratch here, because
                        // updateAllListFragments below reloads them only in list mode. For
                        // example, calendar mode gives loadData(-1) and list mode gives
                        // loadData(currentItem).
                        if (isFavoritesCalendarView) {
                            if (mFavoritesFragment != null) {
                                mFavoritesFragment.loadData(-1);
                            }
                        }
                        // The date is null when the extra is absent and is passed on unchanged to
                        // the fragments' updateFragmentByDate.
                        final Date dateFromExtras = (Date) data.getSerializableExtra("date");
                        updateAllListFragments(dateFromExtras);
                        searchFragment.update();
                    }
                }
                break;
        }
        // Checked after the switch for every request code, so a diff refresh can follow the
        // refreshes above.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    /**
     * One shared listener, set on the search view each time the menu is created.
     */
    private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            // Text is forwarded when the edit frame is visible or the text is non-empty.
            // updateSearch also requires visibility, so input typed before the first layout pass
            // is dropped.
            if (currentSearchVisibility == View.VISIBLE || !TextUtils.isEmpty(s)) {
                updateSearch(s);
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false leaves submit handling to the SearchView itself.
            return false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.program_activity, menu);
        searchItem = menu.findItem(R.id.action_search);
        // Applies the state last set by updateSearchMenuVisibility, since tab listeners may run
        // before the menu exists.
        searchItem.setVisible(!invitationsTabSelected);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        SearchViewStyle.on(searchView)
                       .setCursorColor(getResources().getColor(R.color.action_bar_and_top_cel))
                       .setTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                       .setHintTextColor(getResources().getColor(R.color.action_bar_and_top_cel))
                       .setCloseBtnImageResource(R.drawable.ic_cancel_white)
                       .setSearchHintDrawable(R.drawable.ic_search_white);
        searchView.setOnQueryTextListener(onQueryTextListener);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Collapsing sends null, which reaches the search fragment only if the edit frame
                // is still visible at that moment.
                updateSearch(null);
                return true;
            }
        });
        // This frame's visibility is the signal for whether search is open; the layout listener
        // compares it on every layout pass.
        searchEditFrame = searchView.findViewById(R.id.search_edit_frame);
        searchEditFrame.getViewTreeObserver()
                       .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                           // Each listener keeps its own copy, starting at -1, so the first layout
                           // pass always shows or hides the search fragment and the tabs.
                           int oldVisibility = -1;

                           @Override
                           public void onGlobalLayout() {
                               currentSearchVisibility = searchEditFrame.getVisibility();
                               if (currentSearchVisibility != oldVisibility) {
                                   oldVisibility = currentSearchVisibility;
                                   if (currentSearchVisibility == View.VISIBLE) {
                                       fragmentManager.beginTransaction().show(searchFragment).commit();
                                       hideTabs();
                                   } else {
                                       fragmentManager.beginTransaction().hide(searchFragment).commit();
                                       showTabs();
                                       updateProgressBarVisibility(false);
                                       // A favourite changed while searching. The favourites
                                       // fragment is reloaded only now, once search closes, and
                                       // then the flag is reset.
                                       if (favoriteChangedInSearch) {
                                           if (mFavoritesFragment != null) {
                                               mFavoritesFragment.loadData(-1);
                                           }
                                           favoriteChangedInSearch = false;
                                       }
                                   }
                               }
                           }
                       });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Search text reaches the search fragment only while the edit frame is visible.
     */
    private void updateSearch(String s) {
        if (currentSearchVisibility == View.VISIBLE) {
            searchFragment.updateSearch(s);
        }
    }

    /**
     * Adapter callback for a favourite change in search results. The search results refresh at
     * once and the other fragments by date, and the favourites reload is put off through
     * favoriteChangedInSearch.
     */
    @Override
    public void updateSearchFragment(Date dateFromExtras) {
        searchFragment.update();
        favoriteChangedInSearch = true;
        updateAllListFragments(dateFromExtras);
    }

    /**
     * Adapter callback for changes in a schedule list: the list fragments are refreshed first,
     * then the search fragment.
     */
    @Override
    public void updateListFragments(Date dateFromExtras) {
        updateAllListFragments(dateFromExtras);
        searchFragment.update();
    }

    /**
     * The full fragment is updated by date only in list mode, the favourites fragment is reloaded
     * at its current item only in list mode, and the filter fragment is always updated by date.
     * Fragments in calendar mode are left to callers such as onActivityResult or the diff refresh.
     */
    private void updateAllListFragments(Date dateFromExtras) {
        if (!isCalendarView) {
            if (fullFragment != null) {
                fullFragment.updateFragmentByDate(dateFromExtras);
            }
        }
        if (!isFavoritesCalendarView) {
            if (mFavoritesFragment != null) {
                mFavoritesFragment.loadData(mFavoritesFragment.getCurrentItem());
            }
        }
        if (filterFragment != null) {
            filterFragment.updateFragmentByDate(dateFromExtras);
        }
    }

    private void updateSearchMenuVisibility(boolean visible) {
        // All three tab listeners pass true, so choosing a tab always shows the search item and
        // clears invitationsTabSelected.
        invitationsTabSelected = !visible;
        if (searchItem != null) {
            searchItem.setVisible(visible);
        }
    }

    /**
     * Refreshes meetings when networking invitations are enabled and a self user exists, that is,
     * userId is not -1. Otherwise it only reloads favourites if the last external fetch changed
     * data.
     */
    private void updateMeetings() {
        SQLiteDataHelper mDb = getHelperInternal(this);
        try {
            final int userId = NetworkingUtils.ensureSelfUserExist(mDb);
            final boolean needFetchMeetings = ConfigUnits.getBoolean(mDb, "networkingInvitationsEnabled");
            if (needFetchMeetings && userId != -1) {
                final CustomProgressDialog progress = new CustomProgressDialog(this);
                progress.setCancelable(true);
                new GetMeetingsTask(this, userId) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        if (Build.VERSION.SDK_INT > 16 && isDestroyed() || isFinishing()) {
                            return;
                        }
                        if (mFavoritesFragment != null) {
                            // Reloads favourites if either this meetings fetch or the earlier
                            // favourites fetch reported a change; for example, false and true
                            // still give loadData(-1).
                            if (result || needUpdateAfterFetchFavorites) {
                                mFavoritesFragment.loadData(-1);
                            }
                        }
                        progress.dismiss();
                    }
                }.execute();
            } else {
                if (mFavoritesFragment != null) {
                    if (needUpdateAfterFetchFavorites) {
                        mFavoritesFragment.loadData(-1);
                    }
                }
            }
        } finally {
            if (mDb != null) {
                releaseHelperInternal();
            }
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // diffUpdateRun is set here on the background thread, and onPostExecute acts only
                // if it is true.
                diffUpdateRun = true;
                // The background task uses OpenHelperManager directly, and the finally block
                // releases it with the matching releaseHelper.
                SQLiteDataHelper mDb = OpenHelperManager.getHelper(ProgramActivity.this, SQLiteDataHelper.class);
                try {
                    // null means the event is no longer available
                    if (eventId != 0 && !mDb.getPreparedQueries()
                                            .isEventAvailable(Global.currentLanguage, eventId)) {
                        return null;
                    } else {
                        return mDb.getPreparedQueries()
                                  .tagsByActionType(1, null,
                                                    null, eventId, eventId != 0,
                                                    Global.currentLanguage, true,
                                                    false, true)
                                  .isEmpty();

                    }
                } finally {
                    if (mDb != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean tagModels) {
                super.onPostExecute(tagModels);
                if (diffUpdateRun) {
                    // A null result means the event is gone. Instead of refreshing, the task goes
                    // to the module for action type 27 with clear_top_flag set.
                    if (tagModels == null) {
                        final Bundle bundle = new Bundle();
                        bundle.putBoolean("clear_top_flag", true);
                        ActivityUnits.goToModuleByActionType(27, ProgramActivity.this,
                                                             "", bundle);
                    } else {
                        // The full and favourites fragments are reloaded from scratch and the
                        // search results refreshed, whatever the calendar or list mode.
                        fullFragment.loadData(-1);
                        // Here true means the tag query came back empty, so the filter tab is
                        // reloaded only when active tags exist.
                        if (filterFragment != null && !tagModels) {
                            filterFragment.loadData(-1);
                        }
                        if (mFavoritesFragment != null) {
                            mFavoritesFragment.loadData(-1);
                        }
                        searchFragment.update();
                    }
                }
            }
        }.execute();
    }
}
