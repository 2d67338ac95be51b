/*
 * Asks for an event code in a dialog pinned to the bottom of the screen and reports the outcome
 * through a Listener. In code-only mode the entry is compared with a code given to the
 * constructor. In the other mode the code is first looked up in the local database. If no event or
 * no content page is stored for it, the code goes to the server through a diff update followed by
 * an events-list refresh. The constructor calls show(), which runs onCreate, so the listener, code
 * and mode are set before init. Every error is shown as a snack bar over the dialog's own window.
 */
package com.zalsano.vanoord.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.ContentPageModel;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.DiffUpdateTask;
import com.zalsano.vanoord.tasks.UpdateEventsListTask;
import com.zalsano.vanoord.widgets.CustomProgressDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class PrivateEventLoginDialog extends ProgressDialog {
    /**
     * Receives login(eventId) after success and cancel() when the dialog is cancelled. It must be
     * non-null, since both calls are made without a check.
     */
    private Listener listener;
    /**
     * Expected code for code-only mode, compared with equals, so case and spaces must match
     * exactly.
     */
    private String code;
    private EditText editText;
    private Button logIn;
    /**
     * True selects the plain comparison against code instead of the database and server path.
     */
    private boolean checkCodeOnly;
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Header taps use dismiss(), which does not fire the cancel listener, so
                // listener.cancel() is not called on this path.
                case R.id.header:
                case R.id.header_icon:
                    dismiss();
                    break;
                case R.id.log_in:
                    if (checkCodeOnly) {
                        String enteredCode = editText.getText().toString();
                        // An empty entry is refused even when code is empty. On a match, login
                        // receives 0 because this mode has no event id, and the dialog is not
                        // dismissed here.
                        if (!TextUtils.isEmpty(enteredCode) && code.equals(enteredCode)) {
                            listener.login(0);
                        } else {
                            CancelableSnackBar bar = CancelableSnackBar.show(getWindow().getDecorView(), getContext(), R.string.event_public_fail, Snackbar.LENGTH_SHORT);
                            bar.show();
                        }
                    } else {
                        // The network check comes first, so even a code that is known locally is
                        // refused while offline.
                        if (Network.isNetworkAvailable(getContext())) {
                            String codeToLogin = editText.getText().toString();
                            // Codes shorter than three characters are refused before any database
                            // or server work: ab shows the more_symbols message, while abc goes on
                            // to the lookup.
                            if (codeToLogin.length() >= 3) {
                                SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(getContext(),
                                        SQLiteDataHelper.class);
                                try {
                                    // Only the first event with this code and that event's first
                                    // content page are checked, and that page serves as the
                                    // landing page.
                                    List<EventModel> events = sqLiteDataHelper.getEventsDAO().queryForEq("code", codeToLogin);
                                    if (events == null || events.size() == 0) {
                                        // No local event for the code, so the server is asked.
                                        privateLogin(codeToLogin);
                                    } else {
                                        List<ContentPageModel> contentPages = sqLiteDataHelper.getContentPagesDAO().queryForEq("eventId", events.get(0).getId());
                                        if (contentPages == null || contentPages.size() == 0) {
                                            privateLogin(codeToLogin);
                                        } else {
                                            ContentPageModel landing = contentPages.get(0);
                                            // A landing page that is stored locally but not
                                            // visible is refused with event_public_fail, and the
                                            // server is not asked.
                                            if (landing.isVisible()) {
                                                listener.login(contentPages.get(0).getEventId());
                                                dismiss();
                                            } else {
                                                CancelableSnackBar bar = CancelableSnackBar.show(getWindow().getDecorView(),
                                                        getContext(),
                                                        R.string.event_public_fail,
                                                        Snackbar.LENGTH_SHORT);
                                                bar.show();
                                            }
                                        }
                                    }
                                } finally {
                                    // Releases the borrowed helper on every way out of the lookup,
                                    // including the path where privateLogin has started a task.
                                    if (sqLiteDataHelper != null) {
                                        OpenHelperManager.releaseHelper();
                                    }
                                }
                            } else {
                                CancelableSnackBar bar = CancelableSnackBar.show(getWindow().getDecorView(),
                                        getContext(),
                                        R.string.more_symbols,
                                        Snackbar.LENGTH_SHORT);
                                bar.show();
                            }
                        } else {
                            CancelableSnackBar bar = CancelableSnackBar.show(getWindow().getDecorView(),
                                    getContext(),
                                    getContext().getString(R.string.network_unavailable),
                                    Snackbar.LENGTH_SHORT);
                            bar.show();
                        }
                    }
            }
        }
    };

    public PrivateEventLoginDialog(Context context, int themeResId, Listener listener, String code, boolean checkCodeOnly) {
        super(context, themeResId);
        this.listener = listener;
        this.code = code;
        this.checkCodeOnly = checkCodeOnly;
        init();
    }

    private void init() {
        show();
        Window window = getWindow();
        // Clearing these flags lets the window take focus and soft-keyboard input for the code
        // field. SOFT_INPUT_STATE_VISIBLE then asks for the keyboard to open along with the
        // dialog.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        WindowManager.LayoutParams lp = window.getAttributes();
        // Pinned to the bottom edge at full width, with a height that wraps the content.
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // Fires on a back press or on cancel(), not on dismiss(), so the listener hears only about
        // cancellation.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                listener.cancel();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.private_event_login_dialog);
        logIn = (Button) findViewById(R.id.log_in);
        logIn.setOnClickListener(onClickListener);
        findViewById(R.id.header).setOnClickListener(onClickListener);
        findViewById(R.id.header_icon).setOnClickListener(onClickListener);
        // editText is assigned only here, so the click handler relies on onCreate having run;
        // show() in the constructor makes sure it has.
        editText = (EditText) findViewById(R.id.code);
    }

    /**
     * Runs a private-event diff update for the code, then refreshes the events list. Only when
     * both succeed does the listener get the event id from the update result and this dialog
     * close. A failed update shows key_fail and leaves this dialog open for another try.
     */
    private void privateLogin(String codeToLogin) {
        final CustomProgressDialog customProgressDialog = new CustomProgressDialog(getContext());
        // This progress dialog shows itself when made and is made non-cancelable; it is
        // dismissed once the update finishes.
        customProgressDialog.setCancelable(false);
        new DiffUpdateTask(getContext(), DiffUpdateTask.Mode.PRIVATE_EVENT, codeToLogin, null, false, false) {
            @Override
            protected void onPostExecute(final UpdateResult updateResult) {
                super.onPostExecute(updateResult);
                if (updateResult.isSuccess()) {
                    final int eventId = updateResult.getEventId();
                    new UpdateEventsListTask(getContext(), true) {
                        @Override
                        protected void onPostExecute(Boolean b) {
                            super.onPostExecute(b);
                            // A false refresh result leaves the dialog open with no message.
                            if (b) {
                                listener.login(eventId);
                                dismiss();
                            }
                        }
                    }.execute();
                } else {
                    CancelableSnackBar bar = CancelableSnackBar.show(getWindow().getDecorView(),
                            getContext(),
                            R.string.key_fail,
                            Snackbar.LENGTH_SHORT);
                    bar.show();
                }
                // Runs once the diff update ends, so the progress dialog closes while the
                // events-list refresh may still be running.
                customProgressDialog.dismiss();
            }
        }.execute();
    }

    /**
     * Callbacks to the host: login with an event id (0 in code-only mode), and cancel when the
     * user cancels the dialog.
     */
    public interface Listener {
        void login(int eventId);

        void cancel();
    }
}
