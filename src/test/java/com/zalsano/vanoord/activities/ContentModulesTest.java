/*
 * Opens several modules from the home screen against the test backend and checks that each lands
 * on the expected activity class with its content text showing. The web test reads the last URL
 * recorded by Robolectric's WebView shadow. The tutorial test restarts the home screen through the
 * instrumentation, because that is when the home screen launches the tutorial.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zalsano.vanoord.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** a content page, a content list, a web container, the FAQ and the tutorial show their content. */
@RunWith(RobolectricTestRunner.class)
public class ContentModulesTest {
    private AppStart app;
    private MainActivity home;

    @Before
    public void startTheApp() {
        app = AppStart.withBackend();
        home = app.toHome();
    }

    @After
    public void stopBackend() {
        app.stop();
    }

    @Test
    public void contentPageAndContentListShowTheirContent() {
        Activity page = AppStart.openHomeButton(home, "About");
        assertEquals(ContentPageActivity.class, page.getClass());
        assertTrue(AppStart.shows(page, "About the event"));
        // Closes the page before the next module is opened from the same home screen.
        page.finish();

        Activity list = AppStart.openHomeButton(home, "Practical info");
        assertEquals(ContentListActivity.class, list.getClass());
        assertTrue(AppStart.shows(list, "Venue"));
        assertTrue(AppStart.shows(list, "Tickets"));
    }

    @Test
    public void webContainerLoadsItsPage() {
        Activity web = AppStart.openHomeButton(home, "Website");

        assertEquals(WebViewActivity.class, web.getClass());
        WebView view = AppStart.findFirst(web.getWindow().getDecorView(), WebView.class);
        assertNotNull(view);
        // The loaded URL doubles as the failure message, so a mismatch shows what was actually
        // loaded. Only a substring is required.
        assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().contains("web/1"));
    }

    @Test
    public void faqAndTutorialShowTheirItems() {
        Activity faq = AppStart.openHomeButton(home, "FAQ");
        assertTrue(AppStart.shows(faq, "General questions"));
        faq.finish();

        // The database asset ships empty and the splash fetches only the config, so on the first
        // start the tutorial items arrive with the home screen's own update, after its onStart.
        // The home screen opens the tutorial when it starts again, here on the way back from the FAQ.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // onRestart must come before onStart, the same order the system uses when a stopped
        // activity returns to the front.
        instrumentation.callActivityOnRestart(home);
        instrumentation.callActivityOnStart(home);
        AppStart.settle();
        // nextStarted gives the next started intent, or null when nothing was started.
        Intent started = AppStart.nextStarted();
        assertNotNull("the home screen did not open the tutorial once its items were there", started);
        Activity tutorial = AppStart.open(started);
        assertEquals(TutorialActivity.class, tutorial.getClass());
        assertTrue(AppStart.shows(tutorial, "Tutorial online"));
        // The action bar title has to be "Tutorial", not just the page content.
        assertEquals("Tutorial", ((TutorialActivity) tutorial).getSupportActionBar().getTitle().toString());
    }
}
