package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.FragmentPageAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.tasks.DiffUpdateTask;
import com.zalsano.vanoord.tasks.GetDecorTask;
import com.zalsano.vanoord.utils.LocalConfigUnits;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import backend.BackendServer;

/**
 * For the directory modules' tests until the start path reaches the home screen: the backend
 * stand-in, the app's database synced from it by the app's own tasks (config first, as the splash
 * does, then the content and the look and feel), and the module screens opened with the extras the
 * app passes.
 */
final class StandInData {
    final AppStart app;
    final BackendServer backend;

    private StandInData(AppStart app) {
        this.app = app;
        this.backend = app.backend;
    }

    static StandInData synced() {
        // The start path's image loader; AppStart resets it between runs.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        AppStart app = AppStart.withBackend();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(RuntimeEnvironment.getApplication()));
        resync();
        SQLiteDataHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), SQLiteDataHelper.class);
        try {
            assertTrue("the sync stored no content", LocalConfigUnits.getInt(helper, "curVersion") > 0);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return new StandInData(app);
    }

    /** Syncs again, e.g. after a change of the stand-in's config. */
    static void resync() {
        run(new DiffUpdateTask(RuntimeEnvironment.getApplication(), DiffUpdateTask.Mode.DIFF_UPDATE, "", null, true, false));
        run(new DiffUpdateTask(RuntimeEnvironment.getApplication(), DiffUpdateTask.Mode.DIFF_UPDATE, "", null, false, false));
        run(new GetDecorTask(RuntimeEnvironment.getApplication(), false));
    }

    /** Runs the app's task until it has finished. */
    private static void run(AsyncTaskCompat<Void, ?, ?> task) {
        task.execute();
        do {
            settle();
        } while (task.getStatus() != AsyncTask.Status.FINISHED);
    }

    void stop() {
        app.stop();
    }

    /**
     * AppStart.settle, repeated until every task handed to the AsyncTask pool has finished (also
     * one whose thread has not started yet) and none was handed on meanwhile (the serial executor
     * hands on its next task only when the last one is done).
     */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long scheduled;
        do {
            scheduled = pool.getTaskCount();
            AppStart.settle();
        } while (pool.getCompletedTaskCount() != pool.getTaskCount() || pool.getTaskCount() != scheduled);
    }

    /** Builds the activity with the extras and lets its tasks finish. */
    static <T extends Activity> T open(Class<T> type, Intent extras) {
        T activity = Robolectric.buildActivity(type, extras.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        settle();
        return activity;
    }

    /** Opens the next activity the screen started, which must be of the given class. */
    static <T extends Activity> T openNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + type.getSimpleName(), next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        T opened = open(type, new Intent(next));
        started.put(opened, next);
        return opened;
    }

    private static final Map<Activity, Intent> started = new HashMap<>();

    /** Presses back on a screen opened by openNext and hands its result to the screen that opened it. */
    static void back(Activity opened, Activity opener) {
        opened.onBackPressed();
        shadowOf(opener).receiveResult(started.remove(opened), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
        settle();
    }

    /** Clicks the list's row whose view textId shows the text. */
    static void clickRow(ListView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.contentEquals(((TextView) row.findViewById(textId)).getText())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + titles(list));
    }

    /** All visible texts under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Selects the screen's tab (R.id.titles) and returns the page's view: the pager's fragment
     * (R.id.pager) or, on a screen without pager, the screen itself.
     */
    static View tab(Activity screen, int position) {
        ((TabLayout) screen.findViewById(R.id.titles)).getTabAt(position).select();
        settle();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        return pager == null ? screen.getWindow().getDecorView()
                : ((FragmentPageAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /** The R.id.list_view of the tab. */
    static ListView list(Activity screen, int tab) {
        return (ListView) tab(screen, tab).findViewById(R.id.list_view);
    }

    /** The texts of the rows' R.id.title views. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
