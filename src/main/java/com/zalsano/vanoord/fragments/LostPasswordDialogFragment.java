/*
 * Shows a password-recovery form that posts the typed email to the server and, on success,
 * replaces the form with a confirmation message. onCreateView builds the form and an optional
 * banner image from a local look-and-feel query. The click listener starts SendEmailTask for the
 * send button, or dismisses for skip and back. The task reports its result on the main thread
 * through the views stored in onCreateView. The overloaded show methods lay the fragment over the
 * activity's content and put it on the back stack instead of opening a separate window.
 */
package com.zalsano.vanoord.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.net.HttpURLConnection;
import java.util.HashMap;

import org.json.JSONObject;

public class LostPasswordDialogFragment extends DialogFragment {

    /**
     * Set in onCreateView; onActivityCreated, onSaveInstanceState and the task all read it, so
     * each depends on the view having been created first.
     */
    private EditText mEmail;
    /**
     * Makes the banner drawable be set on the first layout pass only, while its height is
     * recomputed on every pass.
     */
    private boolean bannerWasSet;
    private ImageView mImage;
    private Button back;
    private TextView message;

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.send:

                    // A blank field starts no request, so tapping send with an empty email does
                    // nothing.
                    if (!TextUtils.isEmpty(mEmail.getText().toString()))
                        new SendEmailTask(getActivity()).execute(mEmail.getText().toString());
                    break;
                case R.id.skip:
                // Skip and back both close the fragment; back is made visible by the task after a
                // successful send.
                case R.id.back:
                    dismiss();
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps the soft keyboard down when the screen gains focus, so it does not open over the
        // form by itself.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Restores the email under the key written in onSaveInstanceState; mEmail exists already
        // because onCreateView runs before this callback.
        if (savedInstanceState != null) {
            mEmail.setText(savedInstanceState.getString("email"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SQLiteDataHelper helper = null;
        try {
            // The helper is needed only for the banner query; the finally block releases it even
            // if inflation or lookup throws.
            helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
            View view = inflater.inflate(R.layout.dialog_lost_password, container, false);

            // Consuming every touch keeps taps from falling through to the activity views beneath,
            // since show places this view over android.R.id.content.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            Drawable bannerDrawable = LFUtils.getDrawableForImage(inflater.getContext(), helper.getPreparedQueries()
                    .getLooknFeelImage(String.valueOf(101), 22, LFUtils.getScreenDpi(inflater.getContext())));
            mImage = (ImageView) view.findViewById(R.id.image);
            // With no banner the image view is removed from layout entirely instead of leaving an
            // empty gap.
            mImage.setVisibility(bannerDrawable == null ? View.GONE : View.VISIBLE);
            if (bannerDrawable != null && bannerDrawable.getIntrinsicWidth() > 0
                    && bannerDrawable.getIntrinsicHeight() > 0) {
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { //Fix scaling image here
                    @Override
                    public void onGlobalLayout() {
                        // Scales the height to the measured width while keeping the drawable's
                        // aspect ratio, e.g. width 600 with a 300x100 drawable gives
                        // round(600*100/300) = 200.
                        mImage.getLayoutParams().height = Math.round(((float) (mImage.getMeasuredWidth()
                                * bannerDrawable.getIntrinsicHeight()) / bannerDrawable.getIntrinsicWidth()));
                        if (!bannerWasSet) {
                            bannerWasSet = true;
                            mImage.setImageDrawable(bannerDrawable);
                        }
                    }
                });
            }

            mEmail = (EditText) view.findViewById(R.id.email);

            Button button = (Button) view.findViewById(R.id.send);
            button.setOnClickListener(onClickListener);
            // Clearing the transformation method drops any text transformation from the button
            // style, such as all-caps, so the label shows as written.
            button.setTransformationMethod(null);
            button.setTypeface(Typeface.DEFAULT);

            button = (Button) view.findViewById(R.id.skip);
            button.setOnClickListener(onClickListener);
            button.setTransformationMethod(null);
            button.setTypeface(Typeface.DEFAULT);

            back = (Button) view.findViewById(R.id.back);
            back.setOnClickListener(onClickListener);
            back.setTransformationMethod(null);
            back.setTypeface(Typeface.DEFAULT);

            message = (TextView) view.findViewById(R.id.message);
            return view;
        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Pairs with the restore in onActivityCreated under the same "email" key.
        outState.putString("email", mEmail.getText().toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Takes effect only when the fragment runs as a real dialog; the show overloads below
        // embed it in the content view instead.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void show(@NonNull FragmentManager manager, String tag) {
        show(manager.beginTransaction(), tag);
    }

    public int show(@NonNull FragmentTransaction transaction, String tag) {
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Returns the back stack entry id; allowing state loss means a show after the activity
        // saved its state is not rejected, but the transaction may not survive recreation.
        return transaction.add(android.R.id.content, this, tag).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Yields TRUE for a 2xx reply, FALSE for other replies once their error is shown, and null for
     * a 503 or any exception, which onPostExecute turns into a network snackbar.
     */
    private class SendEmailTask extends AsyncTask<String, Void, Boolean> {
        private Context context;
        private ProgressDialog mProgress;

        public SendEmailTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Being non-cancelable, the progress dialog blocks further input until onPostExecute
            // dismisses it.
            mProgress = new ProgressDialog(context);
            mProgress.setIndeterminate(true);
            mProgress.setMessage(getString(R.string.splash_text));
            mProgress.setCancelable(false);
            mProgress.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            SQLiteDataHelper helper = null;
            try {
                helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                HashMap<String, String> headerMap = new HashMap<>();
                headerMap.put("Accept", "json");
                headerMap.put("Content-Type", "application/json");
                headerMap.put("EO-Event-Code", Global.EO_EVENT_CODE);
                headerMap.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
                String url = ApiUrls.get(helper, ApiUrls.MB_USER_RECOVER_PASSWORD);
                NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, headerMap);
                // JSONObject.quote wraps the email in quotes and escapes it, so an input like a"b
                // is sent as {"email": "a\"b"}.
                request.setData(String.format("{\"email\": %s}", JSONObject.quote(params[0])));
                NetworkResponse response = Network.doRequest(request);

                //Check if server is in maintenance
                int responseCode = response.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE)//503 error
                    return null;
                // Anything outside 200-299 goes to the error handler, which parses the body as
                // JSON; a body that is not JSON throws into the catch and gives null.
                if (responseCode >= 200 && responseCode < 300)
                    return true; //success
                else
                    Network.handleAndShowError(getActivity(), new JSONObject(response.readResponse()));

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (helper != null)
                    OpenHelperManager.releaseHelper();
            }
            // Reached only when a non-2xx reply was handled without throwing.
            return false; //fail
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The fragment (and with a recreated screen, the dialog's window) is gone: nothing to
            // show the result in.
            if (!isAdded()) {
                return;
            }
            mProgress.dismiss();
            // FALSE matches neither branch: the server error was already shown from
            // doInBackground, so only the progress dialog closes.
            if (success == null) {
                CancelableSnackBar.show(getView(), context, R.string.networking_login_error, 0).show();
            } else if (success) {
                // Hides the email field's parent container, not only the field, and leaves back as
                // the way out.
                back.setVisibility(View.VISIBLE);
                (((View) mEmail.getParent())).setVisibility(View.GONE);
                message.setText(getString(R.string.lost_password_success));
            }
        }
    }
}
