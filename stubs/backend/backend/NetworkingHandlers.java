/*
 * Part of the backend stand-in (BackendServer): stands in for the backend's Connect API: the
 * public message board (meetandmatch.svc/messages), private chats (meetandmatch.svc/private/messages)
 * and the swipe suggestions (mobile.svc/ey/swipe/users/{id}/userslist, /rate, /matches).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Board messages are records of {@link SyncHandlers#MM_MESSAGES} and chat messages records of
 * {@link SyncHandlers#MM_PRIVATE_MESSAGES}, in the fields the app reads (id, text, type,
 * created-at in ms, author-id, author-name, logo-id, parentMessageId; chats also recipient-id and
 * recipient-name); update-info counts them for its Connect counters. The app asks for what changed
 * since the store version it got as "last-version" last time.
 *
 * Swipe choices are records of {@link #SWIPES}: {id, userId, otherId, state 1 like | 2 dislike}.
 */
public class NetworkingHandlers {
    public static final String SWIPES = "swipes";
    /** The message type the app gives a user's own text (type 2 is shown without the author's picture). */
    static final int TYPE_USER = 1;

    private final Store store;

    public NetworkingHandlers(Store store) {
        this.store = store;
    }

    public void register(Router router) {
        router.get("meetandmatch.svc/messages/{version}", UserData.locked(store, this::boardMessages));
        router.post("meetandmatch.svc/messages", UserData.locked(store, this::postBoardMessage));
        router.get("meetandmatch.svc/private/messages/{self}/{version}", UserData.locked(store, this::chatMessages));
        router.post("meetandmatch.svc/private/messages", UserData.locked(store, this::postChatMessage));
        router.get("mobile.svc/ey/swipe/users/{id}/userslist", UserData.locked(store, this::suggestions));
        router.post("mobile.svc/ey/swipe/users/{id}/rate", UserData.locked(store, this::rate));
        router.get("mobile.svc/ey/swipe/users/{id}/matches", UserData.locked(store, this::matches));
    }

    /** {sections: [{title, updated: [{fields}], deleted}...], last-version}, only sections with changes. */
    private JSONObject envelope(String title, List<Store.Item> changes) throws JSONException {
        JSONArray sections = new JSONArray();
        JSONArray updated = new JSONArray();
        JSONArray deleted = new JSONArray();
        JSONArray logos = new JSONArray();
        Set<Integer> logoIds = new HashSet<>();
        for (Store.Item item : changes) {
            if (item.deleted) {
                deleted.put(item.id);
                continue;
            }
            updated.put(new JSONObject().put("fields", item.fields));
            JSONObject logo = UserData.photoLogo(store, item.fields.optInt("author-id"));
            if (logo != null && logoIds.add(logo.getInt("id"))) {
                logos.put(new JSONObject().put("fields", logo));
            }
        }
        if (updated.length() > 0 || deleted.length() > 0) {
            sections.put(new JSONObject().put("title", title).put("updated", updated).put("deleted", deleted));
        }
        if (logos.length() > 0) {
            sections.put(new JSONObject().put("title", "logos").put("updated", logos).put("deleted", new JSONArray()));
        }
        return new JSONObject().put("sections", sections).put("last-version", store.getVersion());
    }

    /** Board messages changed since {version}, with their authors' pictures as logos. */
    Response boardMessages(Request request) throws JSONException {
        int since = request.intParam("version");
        return Response.ok(envelope(SyncHandlers.MM_MESSAGES, store.changesSince(SyncHandlers.MM_MESSAGES, since)));
    }

    /** A message's common fields, by a known author (401 for an unknown one) with a non-empty text. */
    private JSONObject newMessage(String section, String authorId, JSONObject body) throws JSONException {
        JSONObject author = UserData.account(store, authorId);
        if (author == null) {
            throw new Request.BadRequest(401, "Please sign in to networking first.");
        }
        int userId = author.getInt("id");
        long now = System.currentTimeMillis();
        JSONObject message = new JSONObject()
                .put("id", store.nextId(section))
                .put("text", UserData.requiredText(body, "text"))
                .put("type", TYPE_USER)
                .put("created-at", now)
                .put("modifid-at", now)
                .put("author-id", userId)
                .put("foreign-author", "")
                .put("author-name", UserData.name(store, userId));
        JSONObject photo = UserData.photoLogo(store, userId);
        if (photo != null) {
            message.put("logo-id", photo.getInt("id"));
        }
        return message;
    }

    /** Posts a board message (or, with parentMessageId, a reply to one); 201 with the message. */
    Response postBoardMessage(Request request) throws JSONException {
        JSONObject body = request.json();
        JSONObject message = newMessage(SyncHandlers.MM_MESSAGES, body.optString("author-id", null), body);
        if (body.has("parentMessageId")) {
            int parent = body.optInt("parentMessageId", -1);
            if (store.get(SyncHandlers.MM_MESSAGES, parent) == null) {
                return Response.error(404, "no message " + parent + " to reply to");
            }
            message.put("parentMessageId", parent);
        }
        message.put("tags", UserData.tagRelations(UserData.intList(body, "tags")));
        store.put(SyncHandlers.MM_MESSAGES, message);
        return Response.json(201, message);
    }

    /** The user's chat messages (sent or received) changed since {version}; 401 for an unknown user. */
    Response chatMessages(Request request) throws JSONException {
        int self = UserData.requireAccount(store, request.param("self"), 401).getInt("id");
        int since = request.intParam("version");
        List<Store.Item> mine = new ArrayList<>();
        for (Store.Item item : store.changesSince(SyncHandlers.MM_PRIVATE_MESSAGES, since)) {
            if (item.fields.optInt("author-id") == self || item.fields.optInt("recipient-id") == self) {
                mine.add(item);
            }
        }
        return Response.ok(envelope(SyncHandlers.MM_PRIVATE_MESSAGES, mine));
    }

    /** Sends a chat message to another known user (404 otherwise); 201 with the message. */
    Response postChatMessage(Request request) throws JSONException {
        JSONObject body = request.json();
        JSONObject message = newMessage(SyncHandlers.MM_PRIVATE_MESSAGES, body.optString("senderId", null), body);
        JSONObject recipient = UserData.account(store, body.optString("recipientId", null));
        if (recipient == null) {
            return Response.error(404, "no networking user " + body.opt("recipientId"));
        }
        if (recipient.getInt("id") == message.getInt("author-id")) {
            return Response.error(400, "a chat message needs another user as recipient");
        }
        message.put("recipient-id", recipient.getInt("id"));
        message.put("recipient-name", UserData.name(store, recipient.getInt("id")));
        store.put(SyncHandlers.MM_PRIVATE_MESSAGES, message);
        return Response.json(201, message);
    }

    /** The user's swipe choice about the other user: 1 like, 2 dislike, 0 none. */
    private int choice(int userId, int otherId) {
        for (JSONObject swipe : store.find(SWIPES, "userId", userId)) {
            if (swipe.optInt("otherId") == otherId) {
                return swipe.optInt("state");
            }
        }
        return 0;
    }

    private static Set<Integer> tagIds(JSONObject profile) {
        Set<Integer> ids = new HashSet<>();
        JSONArray tags = profile.optJSONArray("tags");
        for (int i = 0; tags != null && i < tags.length(); i++) {
            JSONObject tag = tags.optJSONObject(i);
            ids.add(tag != null ? tag.optInt("id") : tags.optInt(i));
        }
        return ids;
    }

    /**
     * The other visible users as suggestions [{id, mark}], the mark rising with the tags they share
     * with the user and the same sector. With ?t= (the EO-Timestamp of the last reply, a store
     * version) 304 when no profile changed since.
     */
    Response suggestions(Request request) throws JSONException {
        int userId = UserData.requireAccount(store, request.param("id"), 404).getInt("id");
        String timestamp = String.valueOf(store.getVersion());
        String t = request.query("t");
        if (t != null && t.matches("\\d+") && store.changesSince(UserData.PROFILES, Integer.parseInt(t)).isEmpty()) {
            return Response.empty(304).header("EO-Timestamp", timestamp);
        }
        JSONObject self = UserData.profile(store, userId);
        Set<Integer> myTags = tagIds(self);
        JSONArray list = new JSONArray();
        for (JSONObject profile : store.list(UserData.PROFILES)) {
            int id = profile.optInt("id");
            if (id == userId || profile.optBoolean("hidden")) {
                continue;
            }
            Set<Integer> shared = tagIds(profile);
            shared.retainAll(myTags);
            int mark = 1 + 2 * shared.size()
                    + (!self.optString("sector").isEmpty() && self.optString("sector").equals(profile.optString("sector")) ? 1 : 0);
            list.put(new JSONObject().put("id", id).put("mark", mark));
        }
        return Response.ok(list).header("EO-Timestamp", timestamp);
    }

    /** Stores the user's choices [{id: otherUserId, state: 1 like | 2 dislike}]. */
    Response rate(Request request) throws JSONException {
        int userId = UserData.requireAccount(store, request.param("id"), 404).getInt("id");
        JSONArray choices = request.jsonArray();
        for (int i = 0; i < choices.length(); i++) {
            JSONObject choice = choices.optJSONObject(i);
            int state = choice == null ? 0 : choice.optInt("state");
            if (state != 1 && state != 2) {
                return Response.error(400, "state must be 1 (like) or 2 (dislike)");
            }
            int otherId = choice.optInt("id", -1);
            if (UserData.account(store, otherId) == null || otherId == userId) {
                return Response.error(404, "no other networking user " + otherId);
            }
        }
        for (int i = 0; i < choices.length(); i++) {
            JSONObject choice = choices.getJSONObject(i);
            int otherId = choice.getInt("id");
            JSONObject swipe = new JSONObject().put("id", store.nextId(SWIPES));
            for (JSONObject old : store.find(SWIPES, "userId", userId)) {
                if (old.optInt("otherId") == otherId) {
                    swipe.put("id", old.getInt("id"));
                }
            }
            store.put(SWIPES, swipe.put("userId", userId).put("otherId", otherId).put("state", choice.getInt("state")));
        }
        return Response.ok(new JSONObject());
    }

    /** The users the user liked who liked the user back. */
    Response matches(Request request) throws JSONException {
        int userId = UserData.requireAccount(store, request.param("id"), 404).getInt("id");
        JSONArray matches = new JSONArray();
        for (JSONObject swipe : store.find(SWIPES, "userId", userId)) {
            int otherId = swipe.optInt("otherId");
            if (swipe.optInt("state") == 1 && choice(otherId, userId) == 1) {
                matches.put(otherId);
            }
        }
        return Response.ok(matches);
    }
}
