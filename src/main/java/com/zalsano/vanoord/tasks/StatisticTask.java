/*
 * Reports the app version name, OS release, device model and screen size in pixels to the
 * statistics endpoint with a PUT. It returns true only for a 200 reply. The database helper is
 * opened just to resolve the endpoint URL and is released in finally. Screen size comes from
 * Display.getSize on API 13 and later, and from the older width and height getters before that.
 * The platform and environment fields are sent as fixed numbers.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashMap;

import org.json.JSONObject;

public class StatisticTask extends BaseAsyncTask<Boolean> {
    private final HashMap<String, String> headers = new HashMap<String, String>();

    public StatisticTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("EO-Event-Code", Global.EO_EVENT_CODE);

        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // getPackageInfo throws NameNotFoundException if the package lookup fails. Like any
            // other failure here, it is caught below and the task returns false.
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);

            Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int width;
            int height;

            // HONEYCOMB_MR2 is API level 13, where Display.getSize was added. On older releases
            // the deprecated getWidth and getHeight are used instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Point size = new Point();
                display.getSize(size);
                width = size.x;
                height = size.y;
            } else {
                width = display.getWidth();
                height = display.getHeight();
            }

            JSONObject object = new JSONObject();
            object.put("app-version", pInfo.versionName);
            object.put("os-version", Build.VERSION.RELEASE);
            object.put("device-name", Build.MODEL);
            object.put("screen-width", width);
            object.put("screen-height", height);
            object.put("platform",  2);
            object.put("environment", 1);

            NetworkRequest request = new NetworkRequest(ApiUrls.get(databaseHelper, ApiUrls.STATISTIC), null, NetworkRequest.Method.PUT, headers);
            request.setData(object.toString());
            NetworkResponse response = Network.doRequest(request);

            // Only exactly 200 counts as success. Any other code, including other 2xx codes such
            // as 201 or 204, returns false.
            return response.getResponseCode() == 200;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (databaseHelper != null) OpenHelperManager.releaseHelper();
        }
        // Reached only after a caught exception.
        return false;
    }
}
