/*
 * Runs one full app start as a JUnit method under Robolectric, on a 360x640 dp xhdpi screen with
 * native graphics so the window can be drawn to a PNG. It uses AppStart to follow the launch to
 * MainActivity and prints the home screen's button titles page by page. It then checks that at
 * least one button shows and that the sponsor feed ends inside the main layout, and saves a
 * screenshot.
 */
package com.zalsano.vanoord;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalsano.vanoord.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * Starts the app: the backend stand-in on a free port, then the manifest's launcher activity
 * under Robolectric, followed to the home screen. Prints the home screen's buttons and writes its
 * picture to target/screenshots/home.png. Not a test (no *Test name): run it with
 * {@code mvn -B -ntp test -Dtest=AppLauncher}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void startTheApp() throws Exception {
        AppStart app = AppStart.withBackend();
        try {
            System.out.println("[app] backend stand-in at " + app.backend.getBaseUrl());
            MainActivity home = app.toHome();
            // toHome fills tutorial from the next started intent, and the intent is only reported
            // here, never opened.
            if (app.tutorial != null) {
                System.out.println("[app] the home screen opened the tutorial: " + app.tutorial.getComponent().getShortClassName());
            }
            List<List<String>> pages = AppStart.homeButtonTitles(home);
            System.out.println("[app] home screen: " + home.getTitle());
            for (int i = 0; i < pages.size(); i++) {
                System.out.println("[app]   page " + (i + 1) + ": " + String.join(" | ", pages.get(i)));
            }
            assertFalse("the home screen shows no buttons", pages.isEmpty() || pages.get(0).isEmpty());
            assertTrue("the sponsor feed runs off the screen", home.findViewById(R.id.animated_sponsor_feed).getBottom() <= home.findViewById(R.id.main_layout).getHeight());
            File png = AppStart.screenshot(home, "home.png");
            System.out.println("[app] picture of the home screen: " + png.getAbsolutePath());
        } finally {
            // Runs even after a failed assertion, so the next test inherits neither the backend
            // nor the app's static singletons.
            app.stop();
        }
    }
}
