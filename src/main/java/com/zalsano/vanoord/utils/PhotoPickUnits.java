/*
 * Starts the camera or the gallery for a result and turns that result back into a Uri, with one
 * fixed cache file linking the two steps. choose shows the menu. startCamera has the camera write
 * through a FileProvider Uri into cacheDir/photos/camera.jpg, and startGallery asks for any image.
 * The screen passes its onActivityResult arguments to getPickedUri, which rebuilds the same file
 * path for camera results instead of reading the returned intent, and preview decodes whatever
 * file the Uri resolves to. Because the path never changes, each camera shot overwrites the last
 * one.
 */
package com.zalsano.vanoord.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.ImageView;

import com.zalsano.vanoord.R;

import java.io.File;

/**
 * Lets a screen take a photo with the camera or pick one from the gallery. The photo comes back to
 * the screen's onActivityResult, where getPickedUri gives it as a Uri that
 * ImageUtils.getRealPathFromURI resolves to a file (the camera's as a file Uri).
 */
public class PhotoPickUnits {

    /**
     * The caller's onActivityResult must pass these codes unchanged to getPickedUri, which uses
     * them to tell camera results from gallery ones.
     */
    public static final int REQUEST_CAMERA = 2001;
    public static final int REQUEST_GALLERY = 2002;

    /**
     * Must equal the authority of a FileProvider declared for the app, or
     * FileProvider.getUriForFile throws IllegalArgumentException.
     */
    private static final String AUTHORITY = "com.zalsano.vanoord.fileprovider";

    /**
     * Offers the camera and the gallery, and a "remove photo" entry when onRemove is given (a
     * photo is set).
     */
    public static void choose(final Activity activity, final Runnable onRemove) {
        // Dialog positions match the branches below: 0 is the camera, 1 the gallery and 2 remove,
        // and the remove entry exists only when onRemove is set.
        String[] items = onRemove != null
                ? new String[]{activity.getString(R.string.photo_from_camera), activity.getString(R.string.photo_from_gallery),
                activity.getString(R.string.photo_remove)}
                : new String[]{activity.getString(R.string.photo_from_camera), activity.getString(R.string.photo_from_gallery)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.photo_add)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            startCamera(activity);
                        } else if (which == 1) {
                            startGallery(activity);
                        } else {
                            onRemove.run();
                        }
                    }
                })
                .show();
    }

    public static void startCamera(Activity activity) {
        File file = cameraFile(activity);
        // The camera app writes into this folder, so the folder has to exist before the intent
        // starts.
        file.getParentFile().mkdirs();
        // A content Uri with a write grant is handed out instead of a file Uri, so another app can
        // write into this app's private cache.
        Uri output = FileProvider.getUriForFile(activity, AUTHORITY, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public static void startGallery(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * The photo of a camera or gallery result, or null when the result is another request's or
     * was cancelled.
     */
    public static Uri getPickedUri(Context context, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        if (requestCode == REQUEST_CAMERA) {
            // The photo is the file that was passed as EXTRA_OUTPUT, rebuilt here from the same
            // fixed path rather than taken from data.
            return Uri.fromFile(cameraFile(context));
        }
        if (requestCode == REQUEST_GALLERY && data != null) {
            return data.getData();
        }
        return null;
    }

    /**
     * Shows the picked photo, decoded small as the send tasks decode it.
     */
    public static void preview(Context context, ImageView view, Uri uri) {
        // Whether the photo came from the camera or the gallery, the resolved file is decoded to
        // fit 600 by 600 pixels.
        ImageUtils.ScaledImage image = ImageUtils.getScaledImage(new File(ImageUtils.getRealPathFromURI(context, uri)), 600, 600);
        view.setImageBitmap(image.getScaledBitmap());
    }

    private static File cameraFile(Context context) {
        return new File(new File(context.getCacheDir(), "photos"), "camera.jpg");
    }
}
