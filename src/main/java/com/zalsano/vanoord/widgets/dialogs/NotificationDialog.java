/*
 * Offers an incoming notification as a non-cancelable alert and, when the user chooses to see it,
 * opens the matching content. That content is an image dialog, a video screen, a web page or a
 * content page, picked by a mode constant. The constructor builds and shows the alert at once and
 * keeps no state. The static showInfo can also be called directly to open content without the
 * alert. The optional cancel listener is called after either button, so the caller learns the
 * alert was handled whichever choice was made.
 */
package com.zalsano.vanoord.widgets.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.activities.VideoActivity;
import com.zalsano.vanoord.activities.WebViewActivity;
import com.zalsano.vanoord.utils.ActivityUnits;

public class NotificationDialog {
    /**
     * Key names for the notification fields. The MODE_ values are what showInfo switches on.
     */
    public final static String TITLE = "title";
    public final static String MESSAGE = "message";
    public final static String MODE = "mode";
    public final static String URL = "url";
    public final static String CONTENT_PAGE_ID = "contentPageId";
    public final static int MODE_CONTENT_PAGE = 1004;
    public static final int MODE_IMAGE = 1001;
    public static final int MODE_VIDEO = 1002;
    public static final int MODE_WEB = 1003;

    public NotificationDialog(final Context context, int mode, final String title, String message, final String url, final int contentPageId, final DialogInterface.OnCancelListener cancelListener) {
        init(context, mode, title, message, url, contentPageId, cancelListener);
    }

    private void init(final Context context, final int mode, final String title, String message, final String url, final int contentPageId, final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // With cancelable off, a back press does not close the alert. The two buttons close it,
        // and each calls the cancel listener itself.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.notification_dialog_show, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The content is opened before the listener runs, so the listener is told only
                // after the next screen or dialog has been started.
                NotificationDialog.showInfo(context, mode, title, url, contentPageId, cancelListener);
                if (cancelListener != null) {
                    cancelListener.onCancel(dialogInterface);
                }
            }
        });
        builder.setNegativeButton(R.string.notification_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (cancelListener != null) {
                    cancelListener.onCancel(dialogInterface);
                }
            }
        });
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }
        builder.show();
    }

    public static void showInfo(final Context context, int mode, final String title, final String url, int contentPageId, final DialogInterface.OnCancelListener cancelListener) {
        // -1 means there is nothing to open. A mode that matches none of the cases also leaves the
        // switch without doing anything.
        if (mode == -1) {
            return;
        }
        switch (mode) {
            case MODE_IMAGE:
                new ImageDialog(context, url, cancelListener);
                break;
            case MODE_VIDEO:
                String id = getYouTubeId(Uri.parse(url));
                int startIndex = id.indexOf('?');
                if (startIndex >= 0) {
                    id = id.substring(0, startIndex);
                }
                ((BaseActivity)context).startActivityForResult(new Intent(context, VideoActivity.class).putExtra("identifier", id), 0);
                break;
            case MODE_WEB:
                context.startActivity(new Intent(context, WebViewActivity.class)
                        .putExtra("url", url)
                        .putExtra("title", title));
                break;
            case MODE_CONTENT_PAGE:
                ActivityUnits.showContentPageById(context, contentPageId, null);
                break;
        }
    }

    /**
     * Takes the v query parameter when present, so watch?v=abc123 gives abc123. Otherwise it takes
     * the text after the last slash. String.split drops trailing empty pieces, so a trailing slash
     * yields the segment before it.
     */
    private static String getYouTubeId(Uri url) {
        String id = url.getQueryParameter("v");
        if (id == null) {
            String[] tmp = url.toString().split("/");
            id = tmp[tmp.length - 1];
        }
        return id;
    }
}
