/*
 * Settings screen where the user picks the app language and turns push notifications on or off. A
 * language choice updates Global.currentLanguage and the "app_language" setting, then starts
 * MainActivity and finishes this screen. The notifications switch first checks for a network, then
 * runs a register or unregister task, and stores "notifications_enabled" only when that task
 * reports success; otherwise it puts the switch back. A database helper from getHelperInternal is
 * released in a finally block after each use.
 */
package com.zalsano.vanoord.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.RegisterEventNotifications;
import com.zalsano.vanoord.tasks.RegisterUserNotifications;
import com.zalsano.vanoord.tasks.UnRegisterUserNotifications;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.widgets.CustomProgressDialog;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;

import java.util.List;
import java.util.Locale;

/**
 * The BaseActivity hooks below give no top-image height for the action bar animation, use the
 * settings_activity layout, and keep the action bar visible.
 */
public class SettingsActivity extends BaseActivity {

    private TextView languageSwitcher;
    private SwitchCompat notificationsSwitcher;

    /**
     * Shared by the language text and its header so that tapping either opens the same dialog.
     * Each available language is listed under its own display name, and curCh marks the current
     * one; it stays -1 when the current language is not in the list, so no row is pre-checked.
     */
    private View.OnClickListener languageSwitcherListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            builder.setTitle(R.string.settings_select_language_title);
            String[] items = new String[Global.availableLanguages.size()];
            int curCh = -1;
            for (int i = 0; i < Global.availableLanguages.size(); i++) {
                items[i] = getLocaleTitle(Global.availableLanguages.get(i));
                if (Global.availableLanguages.get(i).equalsIgnoreCase(Global.currentLanguage)) {
                    curCh = i;
                }
            }
            // Copied into a final variable so the anonymous listener can read it; tapping the row
            // that is already checked does nothing and leaves the dialog open.
            final int checkedItem = curCh;
            builder.setSingleChoiceItems(items, curCh, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item != checkedItem) {
                        // The chained assignment updates the global language and the local copy in
                        // one step, before the label and the stored setting are refreshed.
                        String language = Global.currentLanguage = Global.availableLanguages.get(item);
                        setLanguageToView();
                        Settings.get().putString("app_language", language);
                        dialog.dismiss();
                        // With FLAG_ACTIVITY_CLEAR_TOP, any activities above an existing
                        // MainActivity are removed, and finish() closes this screen as well.
                        startActivity(new Intent(SettingsActivity.this, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        finish();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    };

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public int getContentViewId() {
        return R.layout.settings_activity;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty or missing "title" extra falls back to LFUtils.getTitle(50, helper); the helper
        // is released even if that call throws.
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(50, helper) : title);
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }

        /************************************************** Language ****************************************************/
        languageSwitcher = (TextView) findViewById(R.id.language_switcher);
        setLanguageToView();
        languageSwitcher.setOnClickListener(languageSwitcherListener);
        findViewById(R.id.language_switcher_header).setOnClickListener(languageSwitcherListener);
        // With a single language there is nothing to choose, so the header's whole parent row is
        // hidden.
        if (Global.availableLanguages.size() == 1)
            ((View) findViewById(R.id.language_switcher_header).getParent()).setVisibility(View.GONE);

        /********************************************* Notifications switcher ***********************************************/
        notificationsSwitcher = (SwitchCompat) findViewById(R.id.notifications_switcher);
        // SwitchCompat toggles itself before the click listener runs, so checked holds the newly
        // requested state, not the old one.
        notificationsSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final boolean checked = ((SwitchCompat) v).isChecked();
                if (!Network.isNetworkAvailable(SettingsActivity.this)) {
                    CancelableSnackBar.show(getView(), SettingsActivity.this, R.string
                            .network_unavailable, 0).show();
                    // Without a network the toggle is reverted to its previous state, and nothing
                    // is sent or saved.
                    notificationsSwitcher.setChecked(!checked);
                    return;
                }
                // Only the switch-off branch uses this helper, to find the user id. It is released
                // when onClick returns, which is before the async tasks below finish.
                final SQLiteDataHelper helper = getHelperInternal(SettingsActivity.this);
                try {
                    if (checked) { // switch on
                        final CustomProgressDialog dialog = new CustomProgressDialog(SettingsActivity.this);
                        dialog.setCancelable(false);
                        new RegisterUserNotifications(SettingsActivity.this) {
                            @Override
                            protected void onPostExecute(Boolean success) {
                                if (success) {
                                    SQLiteDataHelper helper = getHelperInternal(SettingsActivity.this);
                                    try {
                                        // Once user registration succeeds, each event stored with
                                        // isDownload true gets a RegisterEventNotifications SET
                                        // task for its code. The progress dialog is closed in the
                                        // callback of the task for the final list element; a null
                                        // or empty list closes it at once.
                                        List<EventModel> list = helper.getEventsDAO().queryBuilder().where().in("isDownload", true).query();
                                        if(list != null && list.size() > 0) {
                                            for (int i = 0; i < list.size(); i++) {
                                                final boolean isLast = i == list.size() - 1;
                                                new RegisterEventNotifications(SettingsActivity.this, RegisterEventNotifications.Mode.SET,
                                                        list.get(i).getCode()) {
                                                    @Override
                                                    protected void onPostExecute(Boolean aBoolean) {
                                                        super.onPostExecute(aBoolean);
                                                        if (isLast)
                                                            dialog.dismiss();
                                                    }
                                                }.execute();
                                            }
                                        } else
                                            dialog.dismiss();
                                    } catch (Exception e) {
                                        // A failed query is only printed, and the code still goes
                                        // on to save the enabled state below.
                                        e.printStackTrace();
                                    } finally {
                                        if(helper != null)
                                            releaseHelperInternal();
                                    }
                                    // Saved whenever user registration succeeded, even if
                                    // re-registering the events failed.
                                    Settings.get().putBoolean("notifications_enabled", true);
                                    notificationsSwitcher.setChecked(true);
                                } else {
                                    // Registration failed, so the switch goes back to off and the
                                    // stored value is left as it was.
                                    notificationsSwitcher.setChecked(false);
                                    dialog.dismiss();
                                }
                            }
                        }.execute();
                    } else { // switch off
                        // The user id from ensureSelfUserExist is read synchronously here, while
                        // the helper is still held, and passed to the unregister task.
                        final int userId = NetworkingUtils.ensureSelfUserExist(helper);
                        final CustomProgressDialog dialog = new CustomProgressDialog(SettingsActivity.this);
                        dialog.setCancelable(false);
                        new UnRegisterUserNotifications(SettingsActivity.this, userId, true, false) {
                            @Override
                            protected void onPostExecute(Boolean success) {
                                // On success the disabled state is saved; on failure the switch
                                // goes back to on, and the dialog closes in both cases.
                                if (success) {
                                    Settings.get().putBoolean("notifications_enabled", false);
                                    notificationsSwitcher.setChecked(false);
                                } else {
                                    notificationsSwitcher.setChecked(true);
                                }
                                dialog.dismiss();
                            }
                        }.execute();
                    }
                } finally {
                    if (helper != null)
                        releaseHelperInternal();
                }
            }
        });
        // Initial state comes from the stored preference, defaulting to true when it was never
        // set. setChecked does not fire the click listener, so no network call happens here.
        notificationsSwitcher.setChecked(Settings.get().getBoolean("notifications_enabled", true));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the regular_activity menu items before the base class handles the menu.
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void setLanguageToView() {
        languageSwitcher.setText(getLocaleTitle(Global.currentLanguage));
    }

    private String getLocaleTitle(String tag) {
        // Builds the locale's display name in that locale's own language, then upper-cases the
        // first character and lower-cases the rest; for example "de" gives "Deutsch", and "fr"
        // gives "français", which becomes "Français".
        String title = new Locale(tag).getDisplayName(new Locale(tag));
        return String.format("%s%s", title.substring(0, 1).toUpperCase(), title.substring(1).toLowerCase());
    }
}
