package com.zalsano.vanoord.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.ConnectUserRelatedDataLoader;
import com.zalsano.vanoord.core.FilesLoadController;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.tasks.DiffUpdateTask;
import com.zalsano.vanoord.tasks.SelectCrossNavItemsTask;
import com.zalsano.vanoord.tasks.UnRegisterUserNotifications;
import com.zalsano.vanoord.utils.AbUtils;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.FilesUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.utils.SearchViewStyle;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens. It puts the layout from getContentViewId() into its own shell (the
 * content with a progress bar, and the navigation drawer), colours the action bar, runs the
 * background diff update and passes "updated / removed" results down the activity stack.
 */
public abstract class BaseActivity extends AppCompatActivity implements FilesLoadController.Delegate {

    /**
     * True while one of the app's screens is in the foreground (set in onResume, cleared in
     * onPause).
     */
    public static boolean isActive;

    /**
     * Minimum time between two background diff updates started by the screens.
     */
    private static final long DIFF_UPDATE_INTERVAL = 5 * 60 * 1000L;

    private static final String EXTRA_RESULT_UPDATE = "result_update";
    private static final String EXTRA_RESULT_REMOVE = "result_remove";

    /**
     * Set by subclasses while their reload after a diff update runs; onBackPressed clears it, so
     * a reload that finishes after the user left does nothing.
     */
    protected boolean diffUpdateRun;

    private final Handler handler = new Handler();
    private SQLiteDataHelper helper;
    private Intent resultIntent;
    private int actionBarBgColor;

    private View contentView;
    private View progressBar;
    private DrawerLayout drawerLayout;
    private LinearLayout drawer;
    private ActionBarDrawerToggle drawerToggle;
    private ColorDrawable actionBarBackground;
    // Drawables keep their callback weakly, so the callback is held here.
    private AbUtils.AbDrawableCallback actionBarBackgroundCallback;
    private ScrollView abAnimationScroll;
    private BroadcastReceiver navigationMenuReceiver;
    private BroadcastReceiver diffUpdateReceiver;

    public abstract int getContentViewId();

    public abstract int getTopImageHeightForAbAnimation();

    public abstract boolean isHidingActionBar();

    public abstract boolean isSomeDetailsActivity();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Held until onDestroy, so the cursors that screens query and keep after releasing their
        // own helper stay usable.
        getHelper();
        if (hideKeyboard()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            actionBarBgColor = LFUtils.getActionBarColor(dbHelper);
            // -1 until the look-and-feel gives a colour: the theme's bar colour stays
            if (actionBarBgColor == -1) {
                actionBarBgColor = getResources().getColor(R.color.action_bar_and_top_cel);
            }
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        setContentView(R.layout.base_activity);
        drawerLayout = (DrawerLayout) findViewById(R.id.base_drawer_layout);
        drawer = (LinearLayout) findViewById(R.id.base_drawer);
        progressBar = findViewById(R.id.base_progress_bar);
        ViewGroup content = (ViewGroup) findViewById(R.id.base_content);
        // The screen's layout goes below the progress bar, which stays on top of it.
        contentView = LayoutInflater.from(this).inflate(getContentViewId(), content, false);
        content.addView(contentView, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(LFUtils.getStatusBarColor(actionBarBgColor));
        }
        initActionBar();

        if (AbUtils.checkCrossNavigationApplicable(this)) {
            initNavigationDrawer();
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        diffUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPerformDiffUpdatedResult();
            }
        };
        registerReceiver(diffUpdateReceiver, new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "action_diff_update")));

        if (isActivityContainsPdf()) {
            FilesLoadController.getInstance().registerDelegate(this);
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        if (!shouldAddActionBar()) {
            actionBar.hide();
            return;
        }
        actionBarBackground = new ColorDrawable(actionBarBgColor);
        if (isHidingActionBar()) {
            // The bar starts transparent over the top image and turns opaque while the image
            // scrolls away under it.
            actionBarBackground.setAlpha(0);
            actionBarBackgroundCallback = new AbUtils.AbDrawableCallback(actionBar);
            actionBarBackground.setCallback(actionBarBackgroundCallback);
            contentView.getViewTreeObserver().addOnScrollChangedListener(abAnimationListener);
        }
        actionBar.setBackgroundDrawable(actionBarBackground);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private final ViewTreeObserver.OnScrollChangedListener abAnimationListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            if (abAnimationScroll == null) {
                abAnimationScroll = findScrollView(contentView);
                if (abAnimationScroll == null) {
                    return;
                }
            }
            int fadeHeight = getTopImageHeightForAbAnimation() - getSupportActionBar().getHeight();
            // Fully opaque once the image has scrolled under the bar; e.g. half of it gives 128.
            float ratio = fadeHeight > 0 ? Math.min(1f, (float) abAnimationScroll.getScrollY() / fadeHeight) : 1f;
            actionBarBackground.setAlpha((int) (ratio * 255));
        }
    };

    private static ScrollView findScrollView(View view) {
        if (view instanceof ScrollView) {
            return (ScrollView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ScrollView scrollView = findScrollView(group.getChildAt(i));
                if (scrollView != null) {
                    return scrollView;
                }
            }
        }
        return null;
    }

    private void initNavigationDrawer() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && shouldAddActionBar()) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.base_drawer_open, R.string.base_drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
            drawerToggle.syncState();
        }
        findViewById(R.id.base_drawer_settings).setOnClickListener(drawerFooterListener);
        findViewById(R.id.base_drawer_user_profile).setOnClickListener(drawerFooterListener);
        findViewById(R.id.base_drawer_log_out).setOnClickListener(drawerFooterListener);
        buildNavigationMenu();
        // A diff update that changed the content list asks the open screens to rebuild the menu.
        navigationMenuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                buildNavigationMenu();
            }
        };
        registerReceiver(navigationMenuReceiver, new IntentFilter(ActivityUnits.buildCustomIntentAction(this, "action_update_navigation_menu")));
    }

    private void buildNavigationMenu() {
        new SelectCrossNavItemsTask(this, (FrameLayout) findViewById(R.id.base_drawer_list), drawer,
                findViewById(R.id.base_drawer_user_profile), findViewById(R.id.base_drawer_settings),
                findViewById(R.id.base_drawer_log_out), actionBarBgColor).safeExecute();
    }

    private final View.OnClickListener drawerFooterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            drawerLayout.closeDrawers();
            switch (v.getId()) {
                case R.id.base_drawer_settings:
                    startActivityForResult(new Intent(BaseActivity.this, SettingsActivity.class), 0);
                    break;
                case R.id.base_drawer_user_profile:
                    SQLiteDataHelper dbHelper = getHelperInternal(BaseActivity.this);
                    try {
                        ActivityUnits.goToModuleByActionType(64, BaseActivity.this, LFUtils.getTitle(64, dbHelper), null);
                    } finally {
                        if (dbHelper != null) {
                            releaseHelperInternal();
                        }
                    }
                    break;
                case R.id.base_drawer_log_out:
                    logOut();
                    break;
            }
        }
    };

    /**
     * Unregisters the user's notifications; only when that succeeds is the user's local data
     * deleted and the app started again at the splash screen.
     */
    private void logOut() {
        final int userId;
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            userId = NetworkingUtils.ensureSelfUserExist(dbHelper);
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        new UnRegisterUserNotifications(this, userId, false, true) {
            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    NetworkingUtils.deleteCurrentUserData(BaseActivity.this, userId);
                    startActivityForResult(new Intent(BaseActivity.this, SplashActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
                }
            }
        }.execute();
    }

    public void openNavigationDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (drawerToggle != null) {
                return drawerToggle.onOptionsItemSelected(item);
            }
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        if (!DiffUpdateTask.isUpdateRun && System.currentTimeMillis() - DiffUpdateTask.lastUpdateTime > DIFF_UPDATE_INTERVAL) {
            startDiffUpdate();
        }
    }

    /**
     * Runs the content diff in the background; then the networking data are loaded, which ends
     * with the action_diff_update broadcast that makes the open screens reload
     * (onPerformDiffUpdatedResult).
     */
    private void startDiffUpdate() {
        updateProgressBarVisibility(true);
        new DiffUpdateTask(this, DiffUpdateTask.Mode.DIFF_UPDATE, null, null, false, false) {
            @Override
            protected void onPostExecute(UpdateResult result) {
                super.onPostExecute(result);
                updateProgressBarVisibility(false);
                if (!isFinishing()) {
                    ConnectUserRelatedDataLoader.getInstance().startLoading(BaseActivity.this, result.isSuccess());
                }
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (navigationMenuReceiver != null) {
            unregisterReceiver(navigationMenuReceiver);
        }
        if (diffUpdateReceiver != null) {
            unregisterReceiver(diffUpdateReceiver);
        }
        if (isActivityContainsPdf()) {
            FilesLoadController.getInstance().unregisterDelegate(this);
        }
        if (helper != null) {
            helper = null;
            releaseHelperInternal();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        diffUpdateRun = false;
        super.onBackPressed();
    }

    /**
     * Called when the data shown may have changed: after the background diff update and when a
     * started screen reports an updated or removed result. Subclasses reload and call super, which
     * passes the update on to the screen below.
     */
    protected void onPerformDiffUpdatedResult() {
        setResultUpdated();
    }

    protected boolean shouldAddActionBar() {
        return true;
    }

    public boolean isCrossNavigationProhibited() {
        return false;
    }

    public boolean isActivityContainsPdf() {
        return false;
    }

    /**
     * True makes the soft keyboard start hidden; screens that manage it themselves return false.
     */
    public boolean hideKeyboard() {
        return true;
    }

    public View getView() {
        return contentView;
    }

    public Handler getHandler() {
        return handler;
    }

    public int getActionBarBgColor() {
        return actionBarBgColor;
    }

    /**
     * Adds the list screens' search action (menu/news_activity.xml) in their style. Each change of
     * the typed text goes to onSearchTextChanged, and closing the search sends an empty text.
     */
    protected void addSearchAction(Menu menu) {
        getMenuInflater().inflate(R.menu.news_activity, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        int color = getResources().getColor(R.color.action_bar_and_top_cel);
        SearchViewStyle.on(searchView).setCursorColor(color).setTextColor(color).setHintTextColor(color)
                .setCloseBtnImageResource(R.drawable.ic_cancel_white)
                .setSearchHintDrawable(R.drawable.ic_search_white);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onSearchTextChanged(newText);
                return true;
            }
        });
    }

    protected void onSearchTextChanged(String text) {
    }

    public void setSubTitle(String subTitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subTitle);
        }
    }

    public void updateProgressBarVisibility(boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps the event of the shown item in the screen's intent, where the screens it starts read
     * "event_id".
     */
    public void updateEventId(int eventId) {
        getIntent().putExtra("event_id", eventId);
    }

    /**
     * Each call takes a reference on the shared helper, so it must be matched by one release.
     */
    protected SQLiteDataHelper getHelperInternal(Context context) {
        return OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
    }

    protected void releaseHelperInternal() {
        OpenHelperManager.releaseHelper();
    }

    /**
     * A helper held for the screen's lifetime; released in onDestroy.
     */
    public SQLiteDataHelper getHelper() {
        if (helper == null) {
            helper = getHelperInternal(this);
        }
        return helper;
    }

    public boolean isResultUpdated(Intent data) {
        return data != null && data.getBooleanExtra(EXTRA_RESULT_UPDATE, false);
    }

    public boolean isResultRemoved(Intent data) {
        return data != null && data.getBooleanExtra(EXTRA_RESULT_REMOVE, false);
    }

    public void setResultUpdated() {
        setResult(RESULT_OK, ensureResultIntent().putExtra(EXTRA_RESULT_UPDATE, true));
    }

    public void setResultRemoved() {
        setResult(RESULT_OK, ensureResultIntent().putExtra(EXTRA_RESULT_REMOVE, true));
    }

    /**
     * The result set by setResultUpdated / setResultRemoved, or null when none was set.
     */
    public Intent getResultIntent() {
        return resultIntent;
    }

    private Intent ensureResultIntent() {
        if (resultIntent == null) {
            resultIntent = new Intent();
        }
        return resultIntent;
    }

    /**
     * Opens the PDF when it is on the device; otherwise queues its download, and the screen's PDF
     * rows follow the download through the FilesLoadController callbacks.
     */
    public void tryToShowPdf(int fileId, String title, String link) {
        if (FilesUtils.isPdfFileExists(this, fileId)) {
            ActivityUnits.openPdfFile(this, FilesUtils.getPdfFile(this, fileId), title);
        } else {
            FilesLoadController.getInstance().scheduleFileLoadTask(
                    new FilesLoadController.FileLoadTask(fileId, link, FilesUtils.getPdfFile(this, fileId)));
        }
    }

    @Override
    public void onTaskScheduled(int taskId, String fileLink) {
        showPdfState(taskId, true, false);
    }

    @Override
    public void onTaskStarted(int taskId, String fileLink) {
        showPdfState(taskId, true, false);
    }

    @Override
    public void onTaskCompleted(int taskId, boolean success, String fileLink) {
        showPdfState(taskId, false, success);
    }

    /**
     * Switches the R.id.pdf rows of this file between the loading indicator and the fixed one,
     * whose level tells whether the file is on the device (1) or not (0).
     */
    private void showPdfState(int fileId, boolean loading, boolean loaded) {
        for (View row : findPdfRows(contentView, fileId, new ArrayList<View>())) {
            row.findViewById(R.id.loading_state_indicator).setVisibility(loading ? View.VISIBLE : View.GONE);
            View fixedStateIndicator = row.findViewById(R.id.fixed_state_indicator);
            fixedStateIndicator.setVisibility(loading ? View.GONE : View.VISIBLE);
            if (!loading) {
                fixedStateIndicator.getBackground().setLevel(loaded ? 1 : 0);
            }
        }
    }

    private static List<View> findPdfRows(View view, int fileId, List<View> rows) {
        if (view == null) {
            return rows;
        }
        if (view.getId() == R.id.pdf && Integer.valueOf(fileId).equals(view.getTag(R.id.id))) {
            rows.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findPdfRows(group.getChildAt(i), fileId, rows);
            }
        }
        return rows;
    }
}
