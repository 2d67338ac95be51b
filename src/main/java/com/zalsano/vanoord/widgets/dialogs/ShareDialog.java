/*
 * Shows the share buttons, hides some of them by mode, and turns a button press into exactly one
 * listener call. A choice dismisses the dialog and then calls the matching select method. The
 * cancel button, Back and a touch outside all go through cancel(), so the OnCancelListener reports
 * cancel() in one place and only once. The listener is the Context itself, so the cast in the
 * constructor fails for a Context that does not implement SelectListener.
 */
package com.zalsano.vanoord.widgets.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.zalsano.vanoord.R;

/**
 * Asks how to share: email, Twitter and LinkedIn always, Facebook and WhatsApp by mode. The
 * context must be the SelectListener; the dialog shows itself, and cancelling it is reported as
 * cancel().
 */
public class ShareDialog extends Dialog implements View.OnClickListener {

    public enum Mode {
        DEFAULT,
        SHOW_FACEBOOK,
        SHOW_FACEBOOK_AND_WHATS_APP
    }

    public interface SelectListener {
        void selectEmail();

        void selectTwitter();

        void selectLinkedIn();

        void selectFacebook();

        void selectWhatsApp();

        void cancel();
    }

    private final SelectListener listener;
    private final Mode mode;

    public ShareDialog(Context context, int theme, Mode mode) {
        super(context, theme);
        // This throws ClassCastException when the context does not implement SelectListener.
        this.listener = (SelectListener) context;
        this.mode = mode;
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.cancel();
            }
        });
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);

        // DEFAULT hides both optional buttons, SHOW_FACEBOOK shows only the first, and
        // SHOW_FACEBOOK_AND_WHATS_APP shows both.
        findViewById(R.id.facebook).setVisibility(mode != Mode.DEFAULT ? View.VISIBLE : View.GONE);
        findViewById(R.id.whats_app).setVisibility(mode == Mode.SHOW_FACEBOOK_AND_WHATS_APP ? View.VISIBLE : View.GONE);

        // Hidden buttons get the click listener too; a GONE view receives no touches, so this does
        // no harm.
        int[] buttons = {R.id.email, R.id.twitter, R.id.linkedin, R.id.facebook, R.id.whats_app, R.id.cancel};
        for (int id : buttons) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            // Dialog.cancel() triggers the OnCancelListener set in the constructor, which calls
            // listener.cancel(); calling it here as well would report the cancel twice.
            cancel();
            return;
        }
        // dismiss() does not fire the cancel listener, so choosing a network never also reports
        // cancel().
        dismiss();
        switch (v.getId()) {
            case R.id.email:
                listener.selectEmail();
                break;
            case R.id.twitter:
                listener.selectTwitter();
                break;
            case R.id.linkedin:
                listener.selectLinkedIn();
                break;
            case R.id.facebook:
                listener.selectFacebook();
                break;
            case R.id.whats_app:
                listener.selectWhatsApp();
                break;
            default:
                break;
        }
    }
}
