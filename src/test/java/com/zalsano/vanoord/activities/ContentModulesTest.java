package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.zalsano.vanoord.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16 and J32: a content page, a content list, a web container, the FAQ and the tutorial show their content. */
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
        assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().contains("web/1"));
    }

    @Test
    public void faqAndTutorialShowTheirItems() {
        Activity faq = AppStart.openHomeButton(home, "FAQ");
        assertTrue(AppStart.shows(faq, "General questions"));
        faq.finish();

        assertNotNull("the tutorial did not open on the first start", app.tutorial);
        Activity tutorial = AppStart.open(app.tutorial);
        assertEquals(TutorialActivity.class, tutorial.getClass());
        assertTrue(AppStart.shows(tutorial, "Tutorial online"));
    }
}
