/*
 * Copies an image, looked up by id, into a fixed PNG file in the external cache. Back on the UI
 * thread, it hands that file's Uri to the listener.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.net.Uri;

import com.zalsano.vanoord.utils.FilesUtils;
import com.zalsano.vanoord.utils.ImageUtils;

import java.io.File;

public class PrepareImageToShareTask extends BaseAsyncTask<Void> {
    public interface PrepareListener {
        void processFinish(Uri uri);
    }

    private int imageId;
    private File file;

    /**
     * Must be set before execute. It is called even when the copy failed, with the Uri of a file
     * that may be from an earlier run or absent.
     */
    public PrepareListener result = null;

    public PrepareImageToShareTask(Context context, int imageId) {
        super(context, true);
        this.imageId = imageId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        file = new File(getContext().getExternalCacheDir(), "image_to_share.png");
        try {
            FilesUtils.saveBitmap(file, Uri.parse("file:///" + ImageUtils.getImageFile(imageId).getAbsolutePath()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        result.processFinish(Uri.parse("file:///" + file.getAbsolutePath()));
    }
}
