/*
 * Pulls the signed-in user's favorite news IDs from the server and mirrors them onto every news
 * row stored locally. The background step gets a database helper and resolves the user ID to fill
 * the URL's {id} placeholder. It reads the JSON object's "news" array of integer IDs into a set,
 * then saves every stored news row with a flag saying whether its ID is in that set. The helper is
 * released in the finally block on every path, including failure.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.NewsModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchFavoriteNewsTask extends BaseAsyncTask<Boolean> {
    /**
     * Shared by all instances and filled once when the class loads, so every request sends the
     * same two headers.
     */
    private static final HashMap<String, String> httpHeaders = new HashMap<>();
    static {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
    }

    public FetchFavoriteNewsTask(Context context, boolean showProgress) {
        super(context, showProgress);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Stays false only when no news rows are stored, since every row passes through one of the
        // two branches below and both set it.
        boolean anyFavoriteChanged = false;

        SQLiteDataHelper helper = (SQLiteDataHelper) OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            int userId = NetworkingUtils.ensureSelfUserExist(helper);
            String url = ApiUrls.get(helper, ApiUrls.MB_USER_FAVORITE_NEWS).replace("{id}", String.valueOf(userId));
            NetworkResponse response = Network.doRequest(new NetworkRequest(url, null, NetworkRequest.Method.GET, httpHeaders));
            String responseText = response.readResponse();
            JSONObject data = new JSONObject(responseText);
            JSONArray JSONfavorites = data.getJSONArray("news");
            RuntimeExceptionDao<NewsModel, Integer> newsDAO = helper.getNewsDAO();
            Set<Integer> favoriteNewsIDs = new HashSet<>();
            for (int i = 0; i < JSONfavorites.length(); i++) {
                favoriteNewsIDs.add(JSONfavorites.getInt(i));
            }
            for (NewsModel newsModel: newsDAO.queryForAll()) {
                if (favoriteNewsIDs.contains(newsModel.getId())) {
                    // The first argument passes the row's current flag unchanged, and the second
                    // carries whether the server lists this ID; e.g. server array [4, 9] gives
                    // true here for row 9 and false below for row 5.
                    newsModel.setFavorite(newsModel.isFavorite(), true);
                    newsDAO.createOrUpdate(newsModel);
                    anyFavoriteChanged = true;
                } else if (!favoriteNewsIDs.contains(newsModel.getId())) {
                    newsModel.setFavorite(newsModel.isFavorite(), false);
                    newsDAO.createOrUpdate(newsModel);
                    anyFavoriteChanged = true;
                }
            }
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
