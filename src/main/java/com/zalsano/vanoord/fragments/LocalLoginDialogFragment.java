/*
 * Shows a non-cancelable password dialog and reports the outcome to an OnLoginListener. Before
 * building the dialog it resolves the app language from the saved setting or the device locale,
 * falling back to the configured default, and uses that language to choose the message and error
 * texts from configuration. The OK button compares the entered text with the configured
 * appPassword and calls onSuccess or onFailure. The Cancel button and the fragment's onCancel call
 * onCancel. Typed text survives recreation through saved state, but the listener is a plain field
 * that must be set again with setListener on a recreated instance.
 */
package com.zalsano.vanoord.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.ViewUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Locale;

public class LocalLoginDialogFragment extends DialogFragment {
    private LocalLoginDialogFragment.OnLoginListener mListener;
    private EditText mInput;

    /**
     * The showError flag is kept in the arguments so it survives recreation, and
     * setCancelable(false) blocks back-press and outside-touch dismissal.
     */
    public static LocalLoginDialogFragment newInstance(boolean needShowError) {
        LocalLoginDialogFragment dialog = new LocalLoginDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("showError", needShowError);

        dialog.setArguments(bundle);
        dialog.setCancelable(false);
        return dialog;
    }

    public void setListener(OnLoginListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // This helper is released when onCreateDialog returns, which is why the OK handler
        // acquires its own.
        final SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);

        try {
            mInput = new EditText(getActivity());
            mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            String message = "", error = "";

            // Example: with an empty setting and device language "fr", "fr" is used if it is in
            // availableLanguages; with device language "es" and "es" not listed, the
            // defaultLanguage config value is used.
            String currentLocale = Settings.get().getString("app_language");
            if (TextUtils.isEmpty(currentLocale))
                currentLocale = Locale.getDefault().getLanguage();
            Global.currentLanguage = (Global.availableLanguages.contains(currentLocale)
                    ? currentLocale
                    : ConfigUnits.getString(helper, "defaultLanguage"));
            ViewUtils.setDefaultResourceLanguage(getActivity(), currentLocale);

            // Only en, nl, fr and de are handled; any other language leaves message and error as
            // empty strings.
            switch (Global.currentLanguage) {
                case "en":
                    message = ConfigUnits.getString(helper, "loginMessageEN");
                    error = ConfigUnits.getString(helper, "loginErrorEN");
                    break;
                case "nl":
                    message = ConfigUnits.getString(helper, "loginMessageNL");
                    error = ConfigUnits.getString(helper, "loginErrorNL");
                    break;
                case "fr":
                    message = ConfigUnits.getString(helper, "loginMessageFR");
                    error = ConfigUnits.getString(helper, "loginErrorFR");
                    break;
                case "de":
                    message = ConfigUnits.getString(helper, "loginMessageDE");
                    error = ConfigUnits.getString(helper, "loginErrorDE");
                    break;
            }

            // When created with needShowError true, the error appears on the field as soon as the
            // dialog opens.
            if (getArguments().getBoolean("showError"))
                mInput.setError(error);

            // Restores the text saved in onSaveInstanceState after recreation.
            if (savedInstanceState != null)
                mInput.setText(savedInstanceState.getString("input"));

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.login_dialog_title)
                    .setMessage(message)
                    .setView(mInput)
                    .setPositiveButton(R.string.login_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String password = mInput.getText().toString();

                            if (mListener != null) {
                                SQLiteDataHelper clickHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
                                boolean matches;
                                try {
                                    // An exact, case-sensitive match is required; if the config
                                    // value is null, equals returns false and the attempt counts
                                    // as a failure.
                                    matches = password.equals(ConfigUnits.getString(clickHelper, "appPassword"));
                                } finally {
                                    OpenHelperManager.releaseHelper();
                                }
                                // Without a listener the button only dismisses the dialog.
                                if (matches)
                                    mListener.onSuccess();
                                else
                                    mListener.onFailure();
                            }
                        }
                    })
                    .setNegativeButton(R.string.login_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (mListener != null)
                                mListener.onCancel();
                        }
                    })
                    .setCancelable(false)
                    .create();
        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (mListener != null)
            mListener.onCancel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mInput exists only after onCreateDialog has run, and its text is what onCreateDialog
        // restores on recreation.
        outState.putString("input", mInput.getText().toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * The OK button yields either onSuccess or onFailure, and the Cancel button yields onCancel.
     */
    public interface OnLoginListener {
        void onSuccess();

        void onFailure();

        void onCancel();
    }
}
