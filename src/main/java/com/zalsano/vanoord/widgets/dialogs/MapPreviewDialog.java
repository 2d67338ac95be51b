/*
 * Shows a centered preview card with an optional image, a title and a description. Tapping the
 * card launches a given Intent and closes the dialog, while the cancel view only closes it. The
 * constructor stores the content and reads a tint color from the database, then calls show(),
 * which runs onCreate. So every field that onCreate reads has to be set before init is reached.
 */
package com.zalsano.vanoord.widgets.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

public class MapPreviewDialog extends ProgressDialog {
    /**
     * Image id handed to AsyncImageLoader, or -1 for no image at all.
     */
    private int imageId;
    private String title;
    private String description;
    /**
     * Started as given when the card is tapped.
     */
    private Intent intent;
    private int actionBarColor;
    /**
     * Routes clicks by view id: the whole card (parent) starts the stored Intent and then
     * dismisses, and the cancel view only dismisses. Any other id does nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.parent:
                    getContext().startActivity(intent);
                    dismiss();
                    break;
                case R.id.cancel:
                    dismiss();
                    break;
            }
        }
    };

    public MapPreviewDialog(Context context, int theme, int imageId, String title, String description, Intent intent) {
        super(context, theme);
        this.imageId = imageId;
        this.title = title;
        this.description = description;
        this.intent = intent;
        // The helper is borrowed only to read the action-bar color and is released in finally, so
        // an exception from the lookup still returns it.
        SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(context,
                SQLiteDataHelper.class);
        try {
            actionBarColor = LFUtils.getActionBarColor(sqLiteDataHelper);
        } finally {
            if (sqLiteDataHelper != null){
                OpenHelperManager.releaseHelper();
            }
        }
        // Must stay after the assignments above: init calls show(), and show() builds the content
        // in onCreate from these fields.
        init(context);
    }

    private void init(Context context) {
        show();
        // Window attributes are changed after show(), once the window exists. The context is cast
        // to Activity for the width, so any other Context throws ClassCastException.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        context.getResources().getDimension(R.dimen.base_margin);
        lp.width = (int) (ImageUtils.getXWindowSize((Activity) context));
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_preview_dialog);
        View parent = findViewById(R.id.parent);
        parent.setOnClickListener(onClickListener);
        Drawable layerDrawable = parent.getBackground();
        // The card background must be a LayerDrawable holding a GradientDrawable layer with id
        // background. Only that layer is recolored to the action-bar color, and the other layers
        // keep their look.
        Drawable background = ((LayerDrawable) layerDrawable).findDrawableByLayerId(R.id.background);
        ((GradientDrawable) background).setColor(actionBarColor);
        findViewById(R.id.cancel).setOnClickListener(onClickListener);
        ((TextView) findViewById(R.id.title)).setText(title);
        ((TextView) findViewById(R.id.description)).setText(description);
        ImageView imageView = (ImageView) findViewById(R.id.image);
        // An imageId of -1 means no image: the ImageView is set to GONE so it takes no space, and
        // nothing is loaded.
        if (imageId != -1) {
            AsyncImageLoader.displayImage(imageView, imageId);
        } else {
            imageView.setVisibility(LinearLayout.GONE);
        }
    }
}
