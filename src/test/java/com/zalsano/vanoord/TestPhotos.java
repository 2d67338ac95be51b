/*
 * Simulates picking a photo from the gallery in the screen under test. pickFromGallery taps the
 * screen's add-photo control, and pickFromGalleryInDialog then chooses the dialog's second item
 * and checks that a GET_CONTENT picker was started. It answers the picker with a small JPEG it
 * writes to the activity's cache directory, then settles the app so the photo is processed.
 */
package com.zalsano.vanoord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Picks a photo in a screen as the user does: its "add photo" control shows the camera / gallery
 * choice, "gallery" starts the picker, and the picker answers with a JPEG file on the device.
 * Needs @GraphicsMode(NATIVE), so that the app's JPEG encoding gives real JPEG bytes.
 */
public final class TestPhotos {

    private TestPhotos() {
    }

    public static void pickFromGallery(Activity activity, int addPhotoButtonId) throws Exception {
        activity.findViewById(addPhotoButtonId).performClick();
        pickFromGalleryInDialog(activity);
    }

    /** Chooses "gallery" in the shown camera / gallery dialog and answers the picker with a photo. */
    public static void pickFromGalleryInDialog(Activity activity) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("no camera / gallery choice", dialog);
        // Index 1 is the dialog's second item, so the dialog must keep gallery in that place.
        shadowOf(dialog).clickOnItem(1);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // receiveResult hands the activity's onActivityResult RESULT_OK and the file's URI,
        // matched to the request that started the picker.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(activity))));
        AppStart.settle();
    }

    private static File photo(Activity activity) throws Exception {
        // A 64x48 bitmap filled with one colour keeps the file small; each pick overwrites the
        // same file name.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        File file = new File(activity.getCacheDir(), "picked.jpg");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The bytes are encoded in memory first and then written to the file in one call.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(jpeg.toByteArray());
        }
        return file;
    }
}
