/*
 * Part of the backend stand-in (BackendServer): stands in for the backend's timeline API
 * (mobile.svc/v3.2/timeline: list, post and edit, details, like, reactions, flags, deletes).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts are records of {@link #POSTS}: {id, accountId (0 = the app's own timeline, else the event
 * named by Account-Code), userId, message, tags [{id, order}], imageId, imageUrl, entityId,
 * actionType, postedAtUtc, likes [userIds], flags [userIds]}; reactions records of
 * {@link #REACTIONS}: {id, messageId, userId, message, postedAtUtc, flags}. A like or reaction
 * changes its post too, so the post's counts come with the next list.
 *
 * The list's EO-Timestamp is the store version of the reply; ?t= asks for what changed after it
 * (304 when nothing did).
 */
public class TimelineHandlers {
    public static final String POSTS = "timeline";
    public static final String REACTIONS = "timelineReactions";

    private final Store store;

    public TimelineHandlers(Store store) {
        this.store = store;
    }

    public void register(Router router) {
        router.get("mobile.svc/v3.2/timeline", UserData.locked(store, this::list));
        router.post("mobile.svc/v3.2/timeline", UserData.locked(store, this::post));
        router.get("mobile.svc/v3.2/timeline/{id}", UserData.locked(store, this::details));
        router.delete("mobile.svc/v3.2/timeline/{id}", UserData.locked(store, this::deletePost));
        router.post("mobile.svc/v3.2/timeline/{id}/like", UserData.locked(store, this::like));
        router.post("mobile.svc/v3.2/timeline/{id}/reactie", UserData.locked(store, this::react));
        router.post("mobile.svc/v3.2/timeline/{id}/flag", UserData.locked(store, r -> flag(r, POSTS)));
        router.post("mobile.svc/v3.2/timeline/reactions/{id}/flag", UserData.locked(store, r -> flag(r, REACTIONS)));
        router.delete("mobile.svc/v3.2/timeline/reactions/{id}", UserData.locked(store, this::deleteReaction));
    }

    /** The event id for the request's Account-Code (0 without one); 404 for an unknown code. */
    private int eventId(Request request) {
        String code = request.header("Account-Code");
        if (code == null || code.trim().isEmpty()) {
            return 0;
        }
        for (JSONObject event : store.list(SyncHandlers.ACCOUNTS)) {
            if (event.optString("code").equalsIgnoreCase(code.trim())) {
                return event.optInt("id");
            }
        }
        throw new Request.BadRequest(404, "no event with code " + code);
    }

    private List<JSONObject> reactions(int postId) {
        return store.find(REACTIONS, "messageId", postId);
    }

    /** A post as the app reads it, with its counts and whether the viewer (User-Id) likes it. */
    private JSONObject postJson(JSONObject post, String viewer) throws JSONException {
        JSONObject json = new JSONObject()
                .put("id", post.getInt("id"))
                .put("userId", post.getInt("userId"))
                .put("message", post.optString("message"))
                .put("entityId", post.optString("entityId", ""))
                .put("actionType", post.optInt("actionType"))
                .put("postedAtUtc", post.getString("postedAtUtc"))
                .put("tags", tagIds(post.optJSONArray("tags")));
        if (post.optInt("imageId", 0) > 0) {
            json.put("imageId", post.getInt("imageId")).put("imageUrl", post.optString("imageUrl"));
        }
        List<Integer> likes = UserData.ints(post.optJSONArray("likes"));
        json.put("cheers", likes.size());
        json.put("reactions", reactions(post.getInt("id")).size());
        json.put("youLikedIt", viewer != null && viewer.matches("\\d+") && likes.contains(Integer.parseInt(viewer)));
        return json;
    }

    /** The ids of the post's tags ({id, order} records), as the app reads them. */
    private static JSONArray tagIds(JSONArray tags) throws JSONException {
        JSONArray ids = new JSONArray();
        for (int i = 0; tags != null && i < tags.length(); i++) {
            ids.put(tags.getJSONObject(i).getInt("id"));
        }
        return ids;
    }

    private static JSONObject reactionJson(JSONObject reaction) throws JSONException {
        return new JSONObject()
                .put("id", reaction.getInt("id"))
                .put("message", reaction.optString("message"))
                .put("userId", reaction.getInt("userId"))
                .put("postedAtUtc", reaction.getString("postedAtUtc"));
    }

    /** The posts of the timeline (app or event) changed after ?t=: {updated: [posts], deleted: [ids]}. */
    Response list(Request request) throws JSONException {
        int eventId = eventId(request);
        String t = request.query("t");
        int since = t != null && t.matches("\\d+") ? Integer.parseInt(t) : 0;
        String viewer = request.header("User-Id");
        List<Store.Item> changes = new ArrayList<>();
        for (Store.Item item : store.changesSince(POSTS, since)) {
            if (item.fields.optInt("accountId") == eventId) {
                changes.add(item);
            }
        }
        String timestamp = String.valueOf(store.getVersion());
        if (t != null && changes.isEmpty()) {
            return Response.empty(304).header("EO-Timestamp", timestamp);
        }
        return Response.ok(UserData.changes(changes, fields -> postJson(fields, viewer))).header("EO-Timestamp", timestamp);
    }

    /** The post (404) as a fresh copy to change. */
    private JSONObject requirePost(int id) {
        JSONObject post = store.get(POSTS, id);
        if (post == null) {
            throw new Request.BadRequest(404, "no timeline message " + id);
        }
        return UserData.copy(post);
    }

    /**
     * Posts a message, or with Timeline-Message-Id edits the user's own (403 for another's): text
     * and tags, imageBase64 sets the picture, resetImage removes it. 201 (new) or 200 with the post.
     */
    Response post(Request request) throws JSONException {
        JSONObject body = request.json();
        int userId = UserData.requireAccount(store, body.optString("userId", null), 401).getInt("id");
        String editId = request.header("Timeline-Message-Id");
        JSONObject post;
        if (editId != null) {
            try {
                post = requirePost(Integer.parseInt(editId.trim()));
            } catch (NumberFormatException e) {
                return Response.error(400, "Timeline-Message-Id must be a number");
            }
            if (post.getInt("userId") != userId) {
                return Response.error(403, "Only the author can edit this message.");
            }
        } else {
            post = new JSONObject()
                    .put("id", store.nextId(POSTS))
                    .put("accountId", eventId(request))
                    .put("userId", userId)
                    .put("entityId", "")
                    .put("actionType", 0)
                    .put("postedAtUtc", UserData.now())
                    .put("likes", new JSONArray())
                    .put("flags", new JSONArray());
        }
        post.put("message", body.optString("message", "").trim());
        post.put("tags", UserData.tagRelations(UserData.intList(body, "tags")));
        if (!body.optString("imageBase64", "").isEmpty()) {
            JSONObject image = UserData.storeBase64Image(store, body.getString("imageBase64"));
            post.put("imageId", image.getInt("id")).put("imageUrl", UserData.mediaUrl(store, image));
        } else if (body.optBoolean("resetImage")) {
            post.remove("imageId");
            post.remove("imageUrl");
        }
        if (post.getString("message").isEmpty() && post.optInt("imageId", 0) <= 0) {
            return Response.error(400, "A message needs a text or an image.");
        }
        store.put(POSTS, post);
        return Response.json(editId != null ? 200 : 201, postJson(post, String.valueOf(userId)));
    }

    /** The post with its likes (user ids) and reactions (a list here, their number as reactionsNumber). */
    Response details(Request request) throws JSONException {
        JSONObject post = requirePost(request.intParam("id"));
        JSONObject json = postJson(post, request.header("User-Id"));
        // "reactions" becomes the list here, so the count goes under the older name the app falls back to
        json.put("reactionsNumber", json.getInt("reactions"));
        json.put("likes", post.optJSONArray("likes") != null ? post.getJSONArray("likes") : new JSONArray());
        JSONArray reactions = new JSONArray();
        for (JSONObject reaction : reactions(post.getInt("id"))) {
            reactions.put(reactionJson(reaction));
        }
        json.put("reactions", reactions);
        return Response.ok(json);
    }

    /** Deletes the User-Id user's own post (403 for another's) and its reactions. */
    Response deletePost(Request request) throws JSONException {
        JSONObject post = requirePost(request.intParam("id"));
        if (!String.valueOf(post.getInt("userId")).equals(request.header("User-Id"))) {
            return Response.error(403, "Only the author can delete this message.");
        }
        for (JSONObject reaction : reactions(post.getInt("id"))) {
            store.remove(REACTIONS, reaction.getInt("id"));
        }
        store.remove(POSTS, post.getInt("id"));
        return Response.ok(new JSONObject());
    }

    /** Adds ({set: true}) or takes back the user's like of the post. */
    Response like(Request request) throws JSONException {
        JSONObject post = requirePost(request.intParam("id"));
        JSONObject body = request.json();
        int userId = UserData.requireAccount(store, body.optString("userId", null), 401).getInt("id");
        post.put("likes", toggled(post.optJSONArray("likes"), userId, body.optBoolean("set")));
        store.put(POSTS, post);
        return Response.ok(new JSONObject().put("cheers", post.getJSONArray("likes").length()));
    }

    private static JSONArray toggled(JSONArray ids, int userId, boolean set) throws JSONException {
        List<Integer> list = new ArrayList<>(UserData.ints(ids));
        list.remove(Integer.valueOf(userId));
        if (set) {
            list.add(userId);
        }
        return new JSONArray(list);
    }

    /**
     * Reacts to the post, or with Reaction-Id edits the user's own reaction to it (403 for another's,
     * 404 for one on another post). Answers the reaction.
     */
    Response react(Request request) throws JSONException {
        JSONObject post = requirePost(request.intParam("id"));
        JSONObject body = request.json();
        int userId = UserData.requireAccount(store, body.optString("userId", null), 401).getInt("id");
        String text = UserData.requiredText(body, "message");
        String editId = request.header("Reaction-Id");
        JSONObject reaction;
        if (editId != null) {
            JSONObject old = editId.trim().matches("\\d+") ? store.get(REACTIONS, Integer.parseInt(editId.trim())) : null;
            if (old == null || old.optInt("messageId") != post.getInt("id")) {
                return Response.error(404, "no reaction " + editId + " on this message");
            }
            if (old.optInt("userId") != userId) {
                return Response.error(403, "Only the author can edit this reaction.");
            }
            reaction = UserData.copy(old);
        } else {
            reaction = new JSONObject()
                    .put("id", store.nextId(REACTIONS))
                    .put("messageId", post.getInt("id"))
                    .put("userId", userId)
                    .put("postedAtUtc", UserData.now())
                    .put("flags", new JSONArray());
        }
        reaction.put("message", text);
        store.put(REACTIONS, reaction);
        store.put(POSTS, post);
        return Response.json(editId != null ? 200 : 201, reactionJson(reaction));
    }

    /** Flags ({set: true}) or unflags a post or reaction as the user's report of it. */
    Response flag(Request request, String section) throws JSONException {
        JSONObject item = store.get(section, request.intParam("id"));
        if (item == null) {
            return Response.error(404, "no such " + (section.equals(POSTS) ? "message " : "reaction ") + request.param("id"));
        }
        JSONObject body = request.json();
        int userId = UserData.requireAccount(store, body.optString("userId", null), 401).getInt("id");
        JSONObject changed = UserData.copy(item);
        changed.put("flags", toggled(item.optJSONArray("flags"), userId, body.optBoolean("set")));
        store.put(section, changed);
        return Response.ok(new JSONObject());
    }

    /** Deletes a reaction; its author or the post's author (User-Id) may, others get 403. */
    Response deleteReaction(Request request) throws JSONException {
        JSONObject reaction = store.get(REACTIONS, request.intParam("id"));
        if (reaction == null) {
            return Response.error(404, "no reaction " + request.param("id"));
        }
        JSONObject post = store.get(POSTS, reaction.optInt("messageId"));
        String userId = request.header("User-Id");
        boolean allowed = String.valueOf(reaction.optInt("userId")).equals(userId)
                || (post != null && String.valueOf(post.optInt("userId")).equals(userId));
        if (!allowed) {
            return Response.error(403, "Only the author can delete this reaction.");
        }
        store.remove(REACTIONS, reaction.getInt("id"));
        if (post != null) {
            store.put(POSTS, UserData.copy(post));
        }
        return Response.ok(new JSONObject());
    }
}
