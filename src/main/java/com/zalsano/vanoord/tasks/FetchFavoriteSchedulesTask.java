/*
 * Pulls the user's favorite schedule IDs from the server and brings the local program rows'
 * favorite flags in line with them. The background step reads the user stored under ID 0 and puts
 * its user ID into the URL. It then collects the "schedules" array into a set and writes only
 * those rows whose stored flag disagrees with the set. The result tells the caller whether
 * anything was written, and the helper is released in the finally block on every path.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.models.mainmodels.UserModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchFavoriteSchedulesTask extends BaseAsyncTask<Boolean> {
    /**
     * Held per instance and filled at the start of doInBackground, before the helper is obtained;
     * put replaces existing keys, so the map keeps exactly two entries.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    public FetchFavoriteSchedulesTask(Context context, boolean showProgress) {
        super(context, showProgress);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        SQLiteDataHelper helper = (SQLiteDataHelper) OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // If no row has ID 0, ORMLite's queryForId returns null and the next line throws,
            // which ends in the catch below with false.
            UserModel user = helper.getUsersDAO().queryForId(0);
            String url = ApiUrls.get(helper, ApiUrls.FAVORITE_SCHEDULES).replace("{id}", user.getUserID());
            NetworkResponse response = Network.doRequest(new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders));
            String responseText = response.readResponse();
            JSONObject data = new JSONObject(responseText);
            JSONArray JSONfavorites = data.getJSONArray("schedules");
            RuntimeExceptionDao<ProgramModel, Integer> programDAO = helper.getProgramsDAO();
            Set<Integer> favoriteProgrammIDs = new HashSet<>();
            for (int i = 0; i < JSONfavorites.length(); i++) {
                favoriteProgrammIDs.add(JSONfavorites.getInt(i));
            }
            // Example: local favorites {1, 2}, server array [2, 3], row 3 stored as not favorite;
            // row 1 is cleared, row 3 is set, row 2 is left unwritten, and the result is true.
            boolean anyFavoriteChanged = false;
            for (ProgramModel programModel: programDAO.queryForAll()) {
                if (!programModel.isFavorite() && favoriteProgrammIDs.contains(programModel.getId())) {
                    programModel.setFavorite(true);
                    programDAO.createOrUpdate(programModel);
                    anyFavoriteChanged = true;
                } else if (programModel.isFavorite() && !favoriteProgrammIDs.contains(programModel.getId())) {
                    programModel.setFavorite(false);
                    programDAO.createOrUpdate(programModel);
                    anyFavoriteChanged = true;
                }
            }
            // True only if at least one row changed; a server list that already matches the table
            // leaves it untouched and returns false.
            return anyFavoriteChanged;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
        finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }
    }
}
