/*
 * Sets up process-wide state when the application starts. It resets StrictMode's VM policy to one
 * with no checks, records whether the network is available, and registers receivers for
 * connectivity changes and for an app-specific upload alarm action. It then initialises Settings
 * and, when the database copy to storage runs and succeeds, copies images to storage. It also
 * lazily creates and caches analytics trackers and exposes the last known network state through
 * static accessors shared across the process.
 */
package com.zalsano.vanoord.core;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.LooknFeelImage;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.service.NetworkStateBroadcastReceiver;
import com.zalsano.vanoord.service.UploadSuggestAndSwipeAlarmReceiver;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.FilesUtils;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;
import java.util.List;

public class CoreApplication extends MultiDexApplication
{

    private NetworkStateBroadcastReceiver mNetworkStateBroadcastReceiver;
    /**
     * Static so the network state can be read and updated without an application instance; it
     * starts as the availability seen in onCreate.
     */
    private static boolean prevNetworkAvailableState;
    private BroadcastReceiver mUploadSuggestAndSwipeAlarmReceiver;

    public enum TrackerName
    {
        APP_TRACKER, GLOBAL_TRACKER
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // A VM policy built with no options enables no checks and replaces any policy set earlier.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        MultiDex.install(this);

        // Save Initial State Network
        prevNetworkAvailableState = Network.isNetworkAvailable((getApplicationContext()));

        // Init UploadSuggestAndSwipeAlarmReceiver
        mUploadSuggestAndSwipeAlarmReceiver = new UploadSuggestAndSwipeAlarmReceiver();
        // The action name goes through buildCustomIntentAction, so it matches intents built the
        // same way elsewhere.
        registerReceiverBuildAction(mUploadSuggestAndSwipeAlarmReceiver,
                                    new String[]{ "ACTION_UPLOAD_SUGGEST_AND_SWIPE_ALARM" });

        // Init NetworkStateChangeReceiver
        mNetworkStateBroadcastReceiver = new NetworkStateBroadcastReceiver();
        registerReceiver(mNetworkStateBroadcastReceiver,
                         new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Init app prefs
        Settings.get(getApplicationContext());

        // Init db
        if(!Global.isDBInitialization && FilesUtils.copyDBToFS(this)){
            // Init ImageUtils
            ImageUtils.init(this);
            // Copy Assets Images
            SQLiteDataHelper db = null;
            // Reached only when the database is not flagged as initialised and copyDBToFS reports
            // success. Failures while copying images are printed and swallowed, so startup
            // continues.
            try
            {
                db = OpenHelperManager.getHelper(this, SQLiteDataHelper.class);
                // Every look-and-feel image row is read so the files matching the screen density
                // can be copied.
                List<LooknFeelImage> looknFeelImages = db.getRuntimeExceptionDao(LooknFeelImage.class)
                        .queryForAll();
                FilesUtils.copyImagesToFS(this,
                        looknFeelImages,
                        LFUtils.getScreenDpi(this));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (db != null)
                    OpenHelperManager.releaseHelper();
            }
        }
    }


    // Google Analytics
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    public synchronized Tracker getTracker(TrackerName trackerId)
    {
        // Synchronized so concurrent callers create at most one tracker per name; APP_TRACKER uses
        // the app config and every other name uses the global one.
        if (!mTrackers.containsKey(trackerId))
        {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            if (trackerId == TrackerName.APP_TRACKER)
                t = analytics.newTracker(R.xml.app_tracker);
            else
                t = analytics.newTracker(R.xml.global_tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    public static boolean getPrevNetworkAvailableState()
    {
        return prevNetworkAvailableState;
    }

    public static void setPrevNetworkAvailableState(boolean prevNetworkAvailableState)
    {
        CoreApplication.prevNetworkAvailableState = prevNetworkAvailableState;
    }

    private void registerReceiverBuildAction(BroadcastReceiver broadcastReceiver, String[] actionIds)
    {
        IntentFilter intentFilter = new IntentFilter();
        for (final String actionId : actionIds)
        {
            // Each id is expanded through buildCustomIntentAction before matching, so callers pass
            // short ids.
            intentFilter.addAction(ActivityUnits.buildCustomIntentAction(getApplicationContext(), actionId));
        }
        registerReceiver(broadcastReceiver, intentFilter);
    }
}
