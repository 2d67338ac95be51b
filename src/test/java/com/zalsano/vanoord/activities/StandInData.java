package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.R;
import com.zalsano.vanoord.tasks.DiffUpdateTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * For the directory modules' tests until the start path reaches the home screen: the backend
 * stand-in, the app's database synced from it by the app's own DiffUpdateTask (config first, as
 * the splash does, then the content), and the module screens opened with the extras the app
 * passes.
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
        sync(true);
        sync(false);
        return new StandInData(app);
    }

    /** Runs the app's diff update (config only or all) until it has finished. */
    private static void sync(boolean onlyConfig) {
        new DiffUpdateTask(RuntimeEnvironment.getApplication(), DiffUpdateTask.Mode.DIFF_UPDATE, "", null, onlyConfig, false).execute();
        // isUpdateRun is set when the task is queued and cleared when it has finished, so a task
        // that has not yet reached its thread is waited for too.
        do {
            AppStart.settle();
        } while (DiffUpdateTask.isUpdateRun);
    }

    void stop() {
        app.stop();
    }

    /** Builds the activity with the extras and lets its tasks finish. */
    static <T extends Activity> T open(Class<T> type, Intent extras) {
        T activity = Robolectric.buildActivity(type, extras.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        AppStart.settle();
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
        AppStart.settle();
    }

    /** Clicks the list's row whose view textId shows the text. */
    static void clickRow(ListView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.contentEquals(((TextView) row.findViewById(textId)).getText())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                AppStart.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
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

    /** The texts of the rows' R.id.title views. */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
