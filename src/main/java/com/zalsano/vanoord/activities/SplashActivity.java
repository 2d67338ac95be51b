/*
 * Launch screen that prepares data and then opens MainActivity. After setting up image helpers and
 * broadcasting a start action, it takes one of two paths. With Global.isDBInitialization set, it
 * deletes the database and image folder and chains a diff update, a decor task and a public-events
 * task. Otherwise, after one second it registers the device, runs a diff update and sends
 * statistics. It then walks through an optional local password dialog, an optional external login
 * dialog and a decor task before goToMain. Both dialogs use the LOGIN_DIALOG tag, which also
 * blocks Back, and the password dialog waits for onResume if it comes due while the screen is
 * paused.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.ExternalLoginDialogFragment;
import com.zalsano.vanoord.fragments.LocalLoginDialogFragment;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.notifications.FavoritesSendService;
import com.zalsano.vanoord.service.UploadSuggestAndSwipeService;
import com.zalsano.vanoord.tasks.DiffUpdateTask;
import com.zalsano.vanoord.tasks.GetDecorTask;
import com.zalsano.vanoord.tasks.GetPublicEventsTask;
import com.zalsano.vanoord.tasks.StatisticTask;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.FilesUtils;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.List;
import java.util.Map;

public class SplashActivity extends AppCompatActivity {
    private final int REQUEST_PLAY_SERVICES = 9000;
    /**
     * True only between onResume and onPause; a dialog is shown only while this holds.
     */
    private boolean isActive = false;
    /**
     * Set when the password dialog came due while paused; onResume then builds and shows it again.
     */
    private boolean localLoginPaused = false;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists from API 21, and the bar-background flag is needed for the
        // colour to be drawn.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        setContentView(R.layout.splash_activity);

        ImageUtils.init(this);
        AsyncImageLoader.init(this);

        // setPackage restricts the broadcast to receivers in this app's own package.
        Intent introIntent = new Intent(ActivityUnits.buildCustomIntentAction(getApplicationContext(), "ACTION_APPLICATION_WAS_STARTED")).setPackage(getPackageName());
        sendBroadcast(introIntent);

        if (Global.isDBInitialization) {
            initDBAndRun();
        } else {
            // The normal path starts after a one-second delay, held in handler so onDestroy can
            // cancel it.
            handler.postDelayed(splashDelayedRunnable, 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isActive = true;
        if (localLoginPaused) {
            showLocalLoginDialog(false);
        }
    }

    @Override
    protected void onPause() {
        isActive = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Back during the delay finishes the screen; the start must not go on to the home screen.
        handler.removeCallbacks(splashDelayedRunnable);
        super.onDestroy();
    }

    private void initDBAndRun() {
        // Clearing the database and cached images first makes the chained update start from empty
        // storage.
        FilesUtils.removeDBFromFS(this);
        FilesUtils.recursivelyRemoveFile(new File(ImageUtils.getImageFolder()));
        // Each task starts in the previous one's onPostExecute, so they run strictly in order, and
        // goToMain follows whatever each one returned.
        new DiffUpdateTask(SplashActivity.this, DiffUpdateTask.Mode.DIFF_UPDATE, "", null, false, false) {
            @Override
            protected void onPostExecute(UpdateResult success) {
                super.onPostExecute(success);
                new GetDecorTask(SplashActivity.this, true) {
                    @Override
                    protected void onPostExecute(Map<String, Object> starred) {
                        super.onPostExecute(starred);
                        new GetPublicEventsTask(SplashActivity.this) {
                            @Override
                            protected void onPostExecute(Boolean success) {
                                super.onPostExecute(success);
                                goToMain();
                            }
                        }.execute();
                    }
                }.execute();
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // getFragments may return null and may contain null entries; both are skipped while
        // results are forwarded to every fragment.
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        if (frags != null) {
            for (Fragment f : frags) {
                if (f != null) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while either login dialog is shown, so the login steps cannot be
        // skipped.
        Fragment f = getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG");
        if (f != null) {
            return;
        }
        super.onBackPressed();
    }

    private void showExternalLoginDialog() {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        try {
            // Without this config flag, or after an earlier successful external login, the app
            // runs at once; cancelling the dialog also runs it, but only success is remembered.
            boolean requireExternalLogin = ConfigUnits.getBoolean(helper, "displayExternalLoginOnStartUp");
            if (requireExternalLogin) {
                if (Settings.get().getBoolean("externallyLoggedIn")) {
                    runApp();
                } else {
                    // Resize mode keeps the dialog's fields above the soft keyboard.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    ExternalLoginDialogFragment extLoginDialog = ExternalLoginDialogFragment.newInstance(true);
                    extLoginDialog.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                        @Override
                        public void onSuccess(int loginType) {
                            Settings.get().putBoolean("externallyLoggedIn", true);
                            runApp();
                        }

                        @Override
                        public void onCancel() {
                            runApp();
                        }
                    });
                    extLoginDialog.show(getSupportFragmentManager(), "LOGIN_DIALOG");
                }
            } else {
                runApp();
            }
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private void showLocalLoginDialog(boolean previousLoginFailed) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
        try {
            String password = ConfigUnits.getString(helper, "appPassword");
            // The password step applies only when an app password is configured and no earlier
            // login succeeded; otherwise the flow moves to the external login step.
            if (!TextUtils.isEmpty(password) && !Settings.get().getBoolean("loggedIn")) {
                LocalLoginDialogFragment dialog = LocalLoginDialogFragment.newInstance(previousLoginFailed);
                dialog.setListener(new LocalLoginDialogFragment.OnLoginListener() {
                    @Override
                    public void onSuccess() {
                        Settings.get().putBoolean("loggedIn", true);
                        showExternalLoginDialog();
                    }

                    @Override
                    public void onFailure() {
                        // A wrong password reopens the dialog with the failure flag set.
                        showLocalLoginDialog(true);
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the password closes the splash screen, and the app does not
                        // start.
                        finish();
                    }
                });

                // The listener is already set, but the dialog is not shown while paused; onResume
                // rebuilds it with previousLoginFailed false.
                if (!isActive) {
                    localLoginPaused = true;
                    return;
                }
                localLoginPaused = false;

                dialog.show(getSupportFragmentManager(), "LOGIN_DIALOG");
            } else {
                showExternalLoginDialog();
            }
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private void runApp() {
        // This override skips super.onPostExecute and goes straight to goToMain once the decor
        // task finishes.
        new GetDecorTask(SplashActivity.this, false) {
            @Override
            protected void onPostExecute(Map<String, Object> stringObjectMap) {
                goToMain();
            }
        }.execute();
    }

    private void goToMain() {
        // Both background services start before MainActivity, and finish removes the splash from
        // the back stack.
        startService(new Intent(SplashActivity.this, FavoritesSendService.class));
        startService(new Intent(SplashActivity.this, UploadSuggestAndSwipeService.class).putExtra("start_source", "application_start"));
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        finish();
    }

    /**
     * Returns true only on SUCCESS; a recoverable error shows the Play Services dialog, any other
     * error finishes the screen, and both return false.
     */
    private boolean checkPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                GooglePlayServicesUtil.getErrorDialog(status, this, REQUEST_PLAY_SERVICES).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    private Runnable splashDelayedRunnable = new Runnable() {
        @Override
        public void run() {
            // The device is registered before the diff update starts.
            ViewUtils.registerDevice(SplashActivity.this);
            new DiffUpdateTask(SplashActivity.this, DiffUpdateTask.Mode.DIFF_UPDATE, "", null, true, false) {
                @Override
                protected void onPostExecute(UpdateResult success) {
                    super.onPostExecute(success);
                    sendStatistics();
                    showLocalLoginDialog(false);
                }
            }.execute();
        }
    };

    private void sendStatistics() {
        if (Global.isDBInitialization) return;
        try {
            // The key includes the version name, so statistics go out once per app version; with
            // version 2.1 the key is statistic_send2.1.
            final String key = "statistic_send" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (Network.isNetworkAvailable(this) && !Settings.get().getBoolean(key)) {
                new StatisticTask(this) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // The key is stored only on success, so a failed send is retried on a
                        // later launch.
                        if (result) {
                            Settings.get().putBoolean(key, true);
                        }
                    }
                }.execute();
            }
        } catch (Exception e) {
            // Errors such as a failed package lookup are only printed, and startup continues to
            // the login step.
            e.printStackTrace();
        }
    }
}
