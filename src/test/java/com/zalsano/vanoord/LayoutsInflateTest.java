package com.zalsano.vanoord;

import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

    /**
     * Layouts that hold a widget of the app that is not in the build yet
     * (com.zalsano.vanoord.widgets.*): they can only inflate once that class exists. An entry
     * that inflates fails the test, so the list shrinks as the widgets come in.
     */
    private static final Set<String> WAITING_FOR_WIDGETS = new HashSet<>(Arrays.<String>asList());

    private static final String APP_WIDGETS = "com.zalsano.vanoord.widgets.";

    @Test
    public void everyLayoutInflates() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);

        List<String> failures = new ArrayList<>();
        List<String> waiting = new ArrayList<>();
        int inflated = 0;
        for (Field field : R.layout.class.getFields()) {
            String name = field.getName();
            if (!new File("src/main/res/layout", name + ".xml").isFile()) {
                continue; // a library's layout
            }
            try {
                inflater.inflate(field.getInt(null), new FrameLayout(activity), false);
                inflated++;
                if (WAITING_FOR_WIDGETS.contains(name)) {
                    failures.add(name + ": inflates now, take it out of WAITING_FOR_WIDGETS");
                }
            } catch (Exception e) {
                String missing = missingAppWidget(e);
                if (missing != null && WAITING_FOR_WIDGETS.contains(name)) {
                    waiting.add(name + " (" + missing + ")");
                } else {
                    failures.add(name + ": " + rootCause(e));
                }
            }
        }
        for (String name : waiting) {
            System.out.println("LayoutsInflateTest: waiting for widget class: " + name);
        }
        assertTrue(inflated + " layouts inflated; failures: " + failures + "; waiting for widgets: " + waiting,
                failures.isEmpty() && inflated > 0);
    }

    /** The name of the app widget class that could not be loaded, or null for any other fault. */
    private static String missingAppWidget(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if ((t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError)
                    && String.valueOf(t.getMessage()).contains(APP_WIDGETS)) {
                return t.getMessage();
            }
        }
        return null;
    }

    private static String rootCause(Throwable e) {
        Throwable t = e;
        while (t.getCause() != null && t.getCause() != t) {
            t = t.getCause();
        }
        return t.toString();
    }
}
