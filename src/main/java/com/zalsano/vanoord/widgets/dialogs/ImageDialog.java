/*
 * Shows one remote image in a centred ProgressDialog window that spans the window width minus a
 * margin on each side. Construction shows the dialog at once, which runs onCreate. onCreate starts
 * loading the image into a bounds-adjusting view while a separate progress dialog is up. The load
 * callbacks dismiss that progress dialog, and a failed load also closes this dialog, with a
 * network message when the device is offline.
 */
package com.zalsano.vanoord.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.widgets.AdjustableImageView;
import com.zalsano.vanoord.widgets.CustomProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageDialog extends ProgressDialog {
    public static final String URL="url";
    private DialogInterface.OnCancelListener cancelListener;
    private String url;

    public ImageDialog(Context context, String url, DialogInterface.OnCancelListener listener) {
        super(context);
        init(context, url, listener);
    }

    private void init(Context context, String url, DialogInterface.OnCancelListener listener) {
        this.cancelListener=listener;
        this.url=url;
        // show comes first: it triggers onCreate and creates the window whose attributes are
        // changed next.
        show();
        Window window = getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        int margin= (int) context.getResources().getDimension(R.dimen.base_margin);

        // Example: a window size of 1080 and a margin of 16 give a width of 1080 - 32 = 1048. The
        // y value shifts the dialog down one margin from its centred position.
        wlp.width=(int)ImageUtils.getXWindowSize(context)-2*margin;
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.y=margin;

        window.setAttributes(wlp);

        if(listener != null) {
            setOnCancelListener(listener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AdjustableImageView iv = new AdjustableImageView(getContext());
        iv.setAdjustViewBounds(true);

        // The progress dialog shows itself when made and is dismissed in the callbacks.
        final CustomProgressDialog dialog = new CustomProgressDialog(getContext());

        // RGB_565 uses 2 bytes per pixel, half of ARGB_8888. considerExifParams applies the file's
        // EXIF orientation, and resetViewBeforeLoading clears the view before the fetch.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();

        ImageLoader imageLoader = ImageLoader.getInstance();
        // ImageLoader is a shared singleton and must be configured before displayImage is called.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getContext()));

        imageLoader.displayImage(url, iv, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                dialog.dismiss();
                if(!Network.isNetworkAvailable(getContext())) {
                    CancelableSnackBar.show(getWindow().getDecorView(), getContext(), R.string.network_unavailable, Snackbar.LENGTH_LONG).show();
                }
                dismiss();
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                dialog.dismiss();
            }
        });

        // The content view is set after the load starts; the loader holds the view and fills it
        // whenever the bitmap arrives.
        setContentView(iv);
    }
}
