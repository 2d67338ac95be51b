/*
 * Part of the backend stand-in (BackendServer): stands in for the backend's per-user data API
 * (meetandmatch.svc/users/{id}/schedules, /news, /favorite, /mycontent and /mycontent/{id}).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's favourite programs and news, favourite Connect messages and attached "my content", kept
 * as one record of {@link #FAVORITES} per user: {id: userId, schedules, news, favoriteMessages,
 * myContent} (lists of ids). Ids of items that no longer exist in the content are left out of the
 * replies.
 */
public class PersonalHandlers {
    public static final String FAVORITES = "userFavorites";

    private final Store store;

    public PersonalHandlers(Store store) {
        this.store = store;
    }

    public void register(Router router) {
        router.get("meetandmatch.svc/users/{id}/schedules", UserData.locked(store, r -> list(r, "schedules", "schedules")));
        router.get("meetandmatch.svc/users/{id}/news", UserData.locked(store, r -> list(r, "news", "news")));
        router.post("meetandmatch.svc/users/{id}/favorite", UserData.locked(store, this::favoriteMessages));
        router.get("meetandmatch.svc/users/{id}/mycontent", UserData.locked(store, r -> list(r, "myContent", "myContent")));
        router.post("meetandmatch.svc/users/{userId}/mycontent/{id}", UserData.locked(store, r -> myContent(r, true)));
        router.delete("meetandmatch.svc/users/{userId}/mycontent/{id}", UserData.locked(store, r -> myContent(r, false)));
    }

    /** A copy of the user's record (an empty one when the user has none yet). */
    private JSONObject favorites(int userId) throws JSONException {
        JSONObject record = store.get(FAVORITES, userId);
        if (record != null) {
            return UserData.copy(record);
        }
        return new JSONObject().put("id", userId).put("schedules", new JSONArray()).put("news", new JSONArray())
                .put("favoriteMessages", new JSONArray()).put("myContent", new JSONArray());
    }

    /** {key: [ids]} of the user's list, with only the ids still in the content section. */
    Response list(Request request, String key, String section) throws JSONException {
        int userId = UserData.requireAccount(store, request.param("id"), 404).getInt("id");
        JSONArray ids = new JSONArray();
        for (int id : UserData.ints(favorites(userId).optJSONArray(key))) {
            if (store.get(section, id) != null) {
                ids.put(id);
            }
        }
        return Response.ok(new JSONObject().put(key, ids));
    }

    /** Replaces the user's favourite Connect messages with the body's "favoriteMessages". */
    Response favoriteMessages(Request request) throws JSONException {
        int userId = UserData.requireAccount(store, request.param("id"), 404).getInt("id");
        JSONObject body = request.json();
        if (!(body.opt("favoriteMessages") instanceof JSONArray)) {
            return Response.error(400, "favoriteMessages must be an array of message ids");
        }
        JSONObject record = favorites(userId);
        record.put("favoriteMessages", new JSONArray(UserData.intList(body, "favoriteMessages")));
        store.put(FAVORITES, record);
        return Response.ok(new JSONObject());
    }

    /** Attaches (POST) or detaches (DELETE) a my-content item; 404 for an item the content lacks. */
    Response myContent(Request request, boolean attach) throws JSONException {
        int userId = UserData.requireAccount(store, request.param("userId"), 404).getInt("id");
        int id = request.intParam("id");
        if (store.get("myContent", id) == null) {
            return Response.error(404, "no content " + id);
        }
        JSONObject record = favorites(userId);
        List<Integer> ids = new ArrayList<>(UserData.ints(record.optJSONArray("myContent")));
        ids.remove(Integer.valueOf(id));
        if (attach) {
            ids.add(id);
        }
        record.put("myContent", new JSONArray(ids));
        store.put(FAVORITES, record);
        return Response.ok(new JSONObject().put("myContent", new JSONArray(ids)));
    }
}
