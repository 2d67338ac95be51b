/*
 * Tests that DownloadImageActivity, started with a URL extra, hands exactly one request for that
 * URL to the platform DownloadManager with a destination inside the public Downloads directory. It
 * then checks that the activity finishes on the download-complete broadcast and, once destroyed,
 * leaves no receiver registered for that action. Each test gets its own backend from
 * AppStart.withBackend in @Before and stops it in @After, so the image URL is built from that
 * run's base URL.
 */
package com.zalsano.vanoord.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.zalsano.vanoord.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

/** Saving an image (the stand-in's logo 10) to Downloads. */
@RunWith(RobolectricTestRunner.class)
public class DownloadImageActivityTest {
    private AppStart app;

    @Before
    public void startBackend() {
        app = AppStart.withBackend();
    }

    @After
    public void stopBackend() {
        app.stop();
    }

    @Test
    public void imageIsEnqueuedWithTheDownloadManager() {
        Context context = AppStart.app();
        // The storage permission is granted before the activity is built, so the activity already
        // holds it when it starts.
        shadowOf(AppStart.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String url = app.backend.getBaseUrl() + "logos/10.png";
        // setup() runs the activity through create, start and resume, so the request count checked
        // below covers whatever those callbacks enqueued.
        ActivityController<DownloadImageActivity> controller = Robolectric.buildActivity(DownloadImageActivity.class,
                new Intent(context, DownloadImageActivity.class).putExtra(DownloadImageActivity.ARG_URL, url)).setup();
        Activity screen = controller.get();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request is expected, so a duplicate enqueue fails as surely as a missing
        // one.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(url, request.getUri().toString());
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The trailing "/" keeps a sibling directory from passing: a destination such as
        // ".../Download2/x.png" does not start with ".../Download/". The path is also the failure
        // message, so a failure shows where the file went.
        assertTrue(request.getDestination().getPath(), request.getDestination().getPath().startsWith(downloadsDir.getPath() + "/"));

        // the screen closes once this download has completed
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // settle is called after the broadcast so that the activity's receiver has handled it
        // before isFinishing is checked.
        AppStart.settle();
        assertTrue(screen.isFinishing());
        // The activity is torn down before the receiver check, so the loop sees what remains
        // registered after destroy.
        controller.pause().stop().destroy();
        // Every receiver registered on the application is checked, not only ones known to belong
        // to this activity, so any leftover listener for ACTION_DOWNLOAD_COMPLETE fails the test.
        for (ShadowApplication.Wrapper receiver : shadowOf(AppStart.app()).getRegisteredReceivers()) {
            assertFalse("the closed screen still receives downloads",
                    receiver.getIntentFilter().hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }
}
