/*
 * Downloads the image at the URL passed in the `ARG_URL` extra into the public Downloads folder
 * through the system `DownloadManager`, then closes the screen. `onCreate` first asks for storage
 * write permission if it is missing, and `onRequestPermissionsResult` either starts the download
 * or finishes. `download()` enqueues the request and registers a receiver for download-complete
 * broadcasts. When the broadcast carries this download's id, the receiver closes the activity two
 * seconds later, and `onDestroy` unregisters it.
 */
package com.zalsano.vanoord.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.zalsano.vanoord.R;

import java.io.File;
import java.io.IOException;

public class DownloadImageActivity extends BaseActivity {

    /**
     * Intent extra key holding the image URL, which is also the base of the saved file name.
     */
    public static final String ARG_URL = "url";
    /**
     * Set only once `download()` has run, so it stays null when permission was refused.
     */
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PermissionChecker.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
                != PackageManager.PERMISSION_GRANTED) {
            // The request code passed here is the one `onRequestPermissionsResult` matches; any
            // other code just finishes the screen.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2018
            );
        } else {
            download();
        }
    }

    private void download() {
        Request request;
        request = new Request(Uri.parse(getIntent().getStringExtra(ARG_URL)));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        request.setTitle(getString(R.string.app_name));
        String fileName = String.format("%s.png", getIntent().getStringExtra(ARG_URL));
        if (!isInsideDownloads(fileName)) {
            finish();
            return;
        }
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // `enqueue` returns the id that the completion broadcast later carries in
        // `EXTRA_DOWNLOAD_ID`.
        final long imageReference = manager.enqueue(request);
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 is the fallback when the broadcast has no id extra. The check below ignores
                // broadcasts for other downloads.
                long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (imageReference == reference) {
                    // close the screen shortly after our download has completed
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 2000);
                }
            }
        };
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        // Guards the case where `download()` never ran, for example after a permission denial or a
        // rejected file name.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

    /**
     * Resolves both paths canonically, which removes ".." segments and symlinks, then requires the
     * target to lie strictly below the Downloads root. The appended separator rejects a sibling
     * folder that shares the prefix, such as "Downloads2". A resolution failure counts as outside.
     */
    private boolean isInsideDownloads(String name) {
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, name).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 2018: {
                // An empty result array, which can happen when the request is interrupted, is
                // treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    download();
                } else {
                    finish();
                }
            }
            break;
            default:
                finish();
                break;
        }
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    protected boolean shouldAddActionBar() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
