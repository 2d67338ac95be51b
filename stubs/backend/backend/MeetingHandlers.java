/*
 * Part of the backend stand-in (BackendServer): stands in for the backend's meeting API
 * (mobile.svc/ey/users/{id}/meetings, /meetings-time, /invitations and
 * mobile.svc/ey/invitations/{id}/review).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Meetings are records of {@link #MEETINGS}: {id, authorId, title, description, location-id, from,
 * till} (dates "MM/dd/yyyy HH:mm:ss"); their ids are program ids in the app, so they start above
 * the content's schedules (9001). Each invited user gets a record of {@link #INVITATIONS}: {id,
 * authorId, invitedId, meetingId, state 0 open | 1 accepted | 2 declined}. A user takes part in a
 * meeting as its author or by accepting the invitation.
 */
public class MeetingHandlers {
    public static final String MEETINGS = "meetings";
    public static final String INVITATIONS = "invitations";
    static final int FIRST_MEETING_ID = 9001;

    private final Store store;

    public MeetingHandlers(Store store) {
        this.store = store;
    }

    public void register(Router router) {
        router.get("mobile.svc/ey/users/{id}/meetings", UserData.locked(store, this::meetings));
        router.get("mobile.svc/ey/users/{id}/meetings-time", UserData.locked(store, this::busyTimes));
        router.get("mobile.svc/ey/users/{id}/invitations", UserData.locked(store, this::invitations));
        router.post("mobile.svc/ey/users/{id}/invitations", UserData.locked(store, this::invite));
        router.post("mobile.svc/ey/invitations/{id}/review", UserData.locked(store, this::review));
    }

    /** The user's answer to the meeting: 1 when the user is its author, else the invitation state (-1 if not invited). */
    private int state(JSONObject meeting, int userId) {
        if (meeting.optInt("authorId") == userId) {
            return 1;
        }
        for (JSONObject invitation : store.find(INVITATIONS, "meetingId", meeting.optInt("id"))) {
            if (invitation.optInt("invitedId") == userId) {
                return invitation.optInt("state");
            }
        }
        return -1;
    }

    /** The meeting as a private program, with the author and the users who accepted as its users. */
    private JSONObject program(JSONObject meeting, int state) throws JSONException {
        JSONArray users = new JSONArray().put(new JSONObject().put("id", meeting.getInt("authorId")).put("order", 0));
        for (JSONObject invitation : store.find(INVITATIONS, "meetingId", meeting.getInt("id"))) {
            if (invitation.optInt("state") == 1) {
                users.put(new JSONObject().put("id", invitation.getInt("invitedId")).put("order", users.length()));
            }
        }
        JSONArray localization = new JSONArray()
                .put(new JSONObject().put("locale", "en").put("field", "title").put("value", meeting.optString("title")))
                .put(new JSONObject().put("locale", "en").put("field", "full-description").put("value", meeting.optString("description")));
        JSONObject program = new JSONObject()
                .put("id", meeting.getInt("id"))
                .put("location-id", meeting.optInt("location-id"))
                .put("start-time", meeting.getString("from"))
                .put("end-time", meeting.getString("till"))
                .put("isPrivate", true)
                .put("general", false)
                .put("hasAccount", false)
                .put("accountId", 0)
                .put("state", state)
                .put("users", users)
                .put("localization", localization);
        return program;
    }

    /** The meetings the user takes part in, and as deleted those the user declined. */
    Response meetings(Request request) throws JSONException {
        int userId = UserData.requireAccount(store, request.param("id"), 404).getInt("id");
        JSONArray updated = new JSONArray();
        JSONArray deleted = new JSONArray();
        for (JSONObject meeting : store.list(MEETINGS)) {
            int state = state(meeting, userId);
            if (state == 1) {
                updated.put(new JSONObject().put("fields", program(meeting, state)));
            } else if (state == 2) {
                deleted.put(meeting.getInt("id"));
            }
        }
        JSONArray sections = new JSONArray()
                .put(new JSONObject().put("title", "privateMeetings").put("updated", updated).put("deleted", deleted))
                .put(new JSONObject().put("title", "logos").put("updated", new JSONArray()).put("deleted", new JSONArray()));
        return Response.ok(sections);
    }

    /** The times the user is taken by meetings: {meetings: [{start-time, end-time}]}. */
    Response busyTimes(Request request) throws JSONException {
        int userId = UserData.requireAccount(store, request.param("id"), 404).getInt("id");
        JSONArray times = new JSONArray();
        for (JSONObject meeting : store.list(MEETINGS)) {
            if (state(meeting, userId) == 1) {
                times.put(new JSONObject().put("start-time", meeting.getString("from")).put("end-time", meeting.getString("till")));
            }
        }
        return Response.ok(new JSONObject().put("meetings", times));
    }

    private JSONObject invitationJson(JSONObject invitation) throws JSONException {
        JSONObject meeting = store.get(MEETINGS, invitation.getInt("meetingId"));
        JSONObject json = new JSONObject()
                .put("id", invitation.getInt("id"))
                .put("authorId", invitation.getInt("authorId"))
                .put("invitedId", invitation.getInt("invitedId"))
                .put("meetingId", invitation.getInt("meetingId"))
                .put("state", invitation.optInt("state"));
        if (meeting != null) {
            json.put("meeting", new JSONObject()
                    .put("meetingId", meeting.getInt("id"))
                    .put("location-id", meeting.optInt("location-id"))
                    .put("title", meeting.optString("title"))
                    .put("description", meeting.optString("description"))
                    .put("from", meeting.getString("from"))
                    .put("till", meeting.getString("till")));
        }
        return json;
    }

    /** The invitations the user sent or received. */
    Response invitations(Request request) throws JSONException {
        int userId = UserData.requireAccount(store, request.param("id"), 404).getInt("id");
        JSONArray list = new JSONArray();
        for (JSONObject invitation : store.list(INVITATIONS)) {
            if (invitation.optInt("authorId") == userId || invitation.optInt("invitedId") == userId) {
                list.put(invitationJson(invitation));
            }
        }
        return Response.ok(list);
    }

    /**
     * Creates a meeting by {id} and invites the invitedIds (other known users) to it; from before
     * till, and a location-id that names a location. 201 with the invitations.
     */
    Response invite(Request request) throws JSONException {
        int authorId = UserData.requireAccount(store, request.param("id"), 404).getInt("id");
        JSONObject body = request.json();
        Date from = UserData.parseDate(UserData.requiredText(body, "from"));
        Date till = UserData.parseDate(UserData.requiredText(body, "till"));
        if (!till.after(from)) {
            return Response.error(400, "till must be after from");
        }
        List<Integer> invited = UserData.intList(body, "invitedIds");
        if (invited.isEmpty()) {
            return Response.error(400, "invitedIds must name at least one user");
        }
        for (int id : invited) {
            if (id == authorId || UserData.account(store, id) == null) {
                return Response.error(404, "no other networking user " + id);
            }
        }
        int locationId = body.optInt("location-id", 0);
        if (body.has("location-id") && store.get("locations", locationId) == null) {
            return Response.error(404, "no location " + locationId);
        }
        int meetingId = Math.max(FIRST_MEETING_ID, store.nextId(MEETINGS));
        store.put(MEETINGS, new JSONObject()
                .put("id", meetingId)
                .put("authorId", authorId)
                .put("title", body.optString("title", ""))
                .put("description", body.optString("description", ""))
                .put("location-id", locationId)
                .put("from", UserData.format(from))
                .put("till", UserData.format(till)));
        JSONArray created = new JSONArray();
        for (int id : new LinkedHashSet<>(invited)) {
            JSONObject invitation = new JSONObject()
                    .put("id", store.nextId(INVITATIONS))
                    .put("authorId", authorId)
                    .put("invitedId", id)
                    .put("meetingId", meetingId)
                    .put("state", 0);
            store.put(INVITATIONS, invitation);
            created.put(invitationJson(invitation));
        }
        return Response.json(201, created);
    }

    /**
     * The invited user (body invitedId; 403 for anyone else) accepts (state 1) or declines (2).
     * Accepting answers the meeting as a program; declining answers {}.
     */
    Response review(Request request) throws JSONException {
        JSONObject invitation = store.get(INVITATIONS, request.intParam("id"));
        if (invitation == null) {
            return Response.error(404, "no invitation " + request.param("id"));
        }
        JSONObject body = request.json();
        if (body.optInt("invitedId", -1) != invitation.getInt("invitedId")) {
            return Response.error(403, "This invitation is for another user.");
        }
        int state = body.optInt("state");
        if (state != 1 && state != 2) {
            return Response.error(400, "state must be 1 (accept) or 2 (decline)");
        }
        JSONObject meeting = store.get(MEETINGS, invitation.getInt("meetingId"));
        if (meeting == null) {
            return Response.error(404, "the meeting was cancelled");
        }
        store.put(INVITATIONS, UserData.copy(invitation).put("state", state));
        return Response.ok(state == 1 ? program(meeting, state) : new JSONObject());
    }
}
