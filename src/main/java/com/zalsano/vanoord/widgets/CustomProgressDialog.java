package com.zalsano.vanoord.widgets;

import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.zalsano.vanoord.R;

/**
 * Bare spinner on a transparent, undimmed dialog. It shows itself as soon as it is made; callers
 * only set cancelability and a cancel listener and dismiss it when their work ends.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context) {
        super(context, R.style.ProgressDialog);
        setIndeterminate(true);
        show();
        // The content is replaced after show(), as for the load_dialog progress of the ratings
        // task, so only the spinner is drawn.
        setContentView(new ProgressBar(context));
    }
}
