/*
 * Yields true at once when an image file for id exists. Otherwise it downloads url for id only
 * when a network is available, and an offline device yields false without trying.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.utils.ImageUtils;

/**
 * Task to check, is image exist and download it if not exist
 */

public class CheckAndDownloadImageTask extends BaseAsyncTask<Boolean> {
    private int id;
    private String url;

    public CheckAndDownloadImageTask(Context context, int id, String url) {
        super(context, false);
        this.id = id;
        this.url = url;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return ImageUtils.isImageFileExists(id) || (Network.isNetworkAvailable(getContext()) && ImageUtils.saveImage(url, id));
    }
}
