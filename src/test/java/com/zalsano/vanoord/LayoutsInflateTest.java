/*
 * Checks that every layout file of the app inflates inside one activity given the AppCompat light
 * theme. It walks R.layout's fields, skips those with no XML under src/main/res/layout, and
 * inflates the rest into a throwaway parent. Each failure's root cause is collected, so one run
 * reports all broken layouts together.
 */
package com.zalsano.vanoord;

import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Inflates every layout of the app (the R.layout fields whose file is in src/main/res/layout)
 * inside an AppCompat-themed activity, as the screens, adapters and dialogs do.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // Set before setup, so the theme is in place when the activity is created; AppCompat views
        // need an AppCompat theme.
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);

        List<String> failures = new ArrayList<>();
        int inflated = 0;
        for (Field field : R.layout.class.getFields()) {
            String name = field.getName();
            // The path is relative to the working directory; from anywhere else every layout is
            // skipped and the inflated > 0 check fails.
            if (!new File("src/main/res/layout", name + ".xml").isFile()) {
                continue; // a library's layout
            }
            try {
                // The parent supplies layout params for the root, but the root is never attached.
                inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
                inflated++;
            } catch (Exception e) {
                failures.add(name + ": " + rootCause(e));
            }
        }
        assertTrue(inflated + " layouts inflated; failures: " + failures,
                failures.isEmpty() && inflated > 0);
    }

    private static String rootCause(Throwable e) {
        Throwable t = e;
        // Also stops at a throwable that is its own cause, so the loop always ends.
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t.toString();
    }
}
