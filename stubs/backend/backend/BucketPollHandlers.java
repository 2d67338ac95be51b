/*
 * Part of the backend stand-in (BackendServer): stands in for the backend's bucket-list API
 * (mobile.svc/v3.2/bucketlist), poll votes (meetandmatch.svc/users/{id}/polls), schedule ratings
 * (mobile.svc/v3/schedules/rate, mobile.svc/v3.2/schedules/rate) and mails (mobile.svc/v3/emails/enqueued).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The user in a path's {id} is a networking user, or with id 0 the anonymous app user named by
 * the User-Token header (401 without one).
 *
 * Goals are records of {@link #GOALS}: {id, userId, userToken (for id 0), title, status (percent
 * done), isCompleted, isPrivate, description, priority, imageId, imageUrl, dueDateUtc,
 * achievedDateUtc}; reaching 100 % completes a goal and dates it. Votes ({@link #VOTES}: {id,
 * pollId, answerId, voter}), ratings ({@link #RATINGS}) and queued mails ({@link #EMAILS}) are
 * the server's own records.
 */
public class BucketPollHandlers {
    public static final String GOALS = "goals";
    public static final String VOTES = "pollVotes";
    public static final String RATINGS = "scheduleRatings";
    public static final String EMAILS = "emails";

    private final Store store;

    public BucketPollHandlers(Store store) {
        this.store = store;
        store.definePrivateSection(VOTES);
        store.definePrivateSection(RATINGS);
        store.definePrivateSection(EMAILS);
    }

    public void register(Router router) {
        router.get("mobile.svc/v3.2/bucketlist/{id}/goals", UserData.locked(store, this::goals));
        router.post("mobile.svc/v3.2/bucketlist/{id}/goal", UserData.locked(store, this::saveGoal));
        router.post("mobile.svc/v3.2/bucketlist/{id}/goal/delete", UserData.locked(store, this::deleteGoal));
        router.post("meetandmatch.svc/users/{id}/polls/{pollId}/vote", UserData.locked(store, this::vote));
        router.get("meetandmatch.svc/users/{id}/polls/{pollId}/voted", UserData.locked(store, this::voted));
        router.post("mobile.svc/v3/schedules/rate", UserData.locked(store, this::rateSchedule));
        router.post("mobile.svc/v3.2/schedules/rate", UserData.locked(store, this::rateWithCategories));
        router.post("mobile.svc/v3/emails/enqueued", UserData.locked(store, this::enqueueEmail));
    }

    /** "user:&lt;id&gt;" for a networking user, "token:&lt;User-Token&gt;" for id 0; 404/401 when unknown. */
    private String owner(Request request, String id) {
        if ("0".equals(id) || id == null) {
            String token = request.header("User-Token");
            if (token == null || token.trim().isEmpty()) {
                throw new Request.BadRequest(401, "User-Token is required");
            }
            return "token:" + token.trim();
        }
        return "user:" + UserData.requireAccount(store, id, 404).optInt("id");
    }

    private static String owner(JSONObject goal) {
        return goal.optInt("userId") != 0 ? "user:" + goal.optInt("userId") : "token:" + goal.optString("userToken");
    }

    private static JSONObject goalJson(JSONObject goal) throws JSONException {
        JSONObject json = UserData.copy(goal);
        json.remove("userToken");
        return json;
    }

    /** The goals of the user. */
    Response goals(Request request) throws JSONException {
        String owner = owner(request, request.param("id"));
        JSONArray list = new JSONArray();
        for (JSONObject goal : store.list(GOALS)) {
            if (owner(goal).equals(owner)) {
                list.put(goalJson(goal));
            }
        }
        return Response.ok(list);
    }

    /**
     * Creates a goal, or with Goal-Id updates one of the user's (403 for another's): title
     * required, status 0..100, dueDate "MM/dd/yyyy HH:mm +00:00", imageBase64 / resetImage. 200
     * with the goal.
     */
    Response saveGoal(Request request) throws JSONException {
        String owner = owner(request, request.param("id"));
        JSONObject body = request.json();
        String goalId = request.header("Goal-Id");
        JSONObject goal;
        if (goalId != null) {
            goal = goal(goalId, owner);
        } else {
            goal = new JSONObject().put("id", store.nextId(GOALS)).put("imageId", 0).put("imageUrl", "")
                    .put("dueDateUtc", "").put("achievedDateUtc", "");
            if (owner.startsWith("user:")) {
                goal.put("userId", Integer.parseInt(owner.substring(5)));
            } else {
                goal.put("userId", 0).put("userToken", owner.substring(6));
            }
        }
        int status = body.optInt("status", 0);
        if (status < 0 || status > 100) {
            return Response.error(400, "status must be a percentage (0..100)");
        }
        goal.put("title", UserData.requiredText(body, "title"));
        goal.put("description", body.optString("description", ""));
        goal.put("isPrivate", body.optBoolean("isPrivate"));
        goal.put("priority", body.optInt("priority", 0));
        goal.put("status", status);
        goal.put("isCompleted", status == 100);
        if (status < 100) {
            goal.put("achievedDateUtc", "");
        } else if (goal.optString("achievedDateUtc").isEmpty()) {
            goal.put("achievedDateUtc", UserData.now());
        }
        if (body.has("dueDate")) {
            goal.put("dueDateUtc", UserData.format(parseDueDate(body.optString("dueDate"))));
        }
        if (!body.optString("imageBase64", "").isEmpty()) {
            JSONObject image = UserData.storeBase64Image(store, body.getString("imageBase64"));
            goal.put("imageId", image.getInt("id")).put("imageUrl", UserData.mediaUrl(store, image));
        } else if (body.optBoolean("resetImage")) {
            goal.put("imageId", 0).put("imageUrl", "");
        }
        store.put(GOALS, goal);
        return Response.ok(goalJson(goal));
    }

    /** The due date as the app sends it, e.g. "12/31/2025 17:00 +00:00". */
    private static java.util.Date parseDueDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm XXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new Request.BadRequest("dueDate must look like 12/31/2025 17:00 +00:00");
        }
    }

    /** A copy of the goal named by the Goal-Id header; 404 when there is none, 403 when it is another's. */
    private JSONObject goal(String goalId, String owner) {
        JSONObject goal = goalId != null && goalId.trim().matches("\\d+") ? store.get(GOALS, Integer.parseInt(goalId.trim())) : null;
        if (goal == null) {
            throw new Request.BadRequest(404, "no goal " + goalId);
        }
        if (!owner(goal).equals(owner)) {
            throw new Request.BadRequest(403, "This goal belongs to another user.");
        }
        return UserData.copy(goal);
    }

    /** Deletes the user's goal named by Goal-Id. */
    Response deleteGoal(Request request) throws JSONException {
        JSONObject goal = goal(request.header("Goal-Id"), owner(request, request.param("id")));
        store.remove(GOALS, goal.getInt("id"));
        return Response.ok(new JSONObject());
    }

    private JSONObject findVote(String voter, int pollId) {
        for (JSONObject vote : store.find(VOTES, "voter", voter)) {
            if (vote.optInt("pollId") == pollId) {
                return vote;
            }
        }
        return null;
    }

    /** Records the user's vote for one of the poll's answers; 409 for a second vote. 201. */
    Response vote(Request request) throws JSONException {
        String voter = owner(request, request.param("id"));
        int pollId = request.intParam("pollId");
        if (store.get("polls", pollId) == null) {
            return Response.error(404, "no poll " + pollId);
        }
        int answerId = request.json().optInt("answerId", -1);
        JSONObject answer = store.get("pollAnswers", answerId);
        if (answer == null || answer.optInt("pollId") != pollId) {
            return Response.error(400, "answer " + answerId + " does not belong to poll " + pollId);
        }
        if (findVote(voter, pollId) != null) {
            return Response.error(409, "You have already voted in this poll.");
        }
        JSONObject vote = new JSONObject().put("id", store.nextId(VOTES)).put("pollId", pollId)
                .put("answerId", answerId).put("voter", voter);
        store.put(VOTES, vote);
        return Response.json(201, new JSONObject().put("id", vote.getInt("id")));
    }

    /** Whether the user voted in the poll. */
    Response voted(Request request) throws JSONException {
        String voter = owner(request, request.param("id"));
        int pollId = request.intParam("pollId");
        if (store.get("polls", pollId) == null) {
            return Response.error(404, "no poll " + pollId);
        }
        return Response.ok(new JSONObject().put("voted", findVote(voter, pollId) != null));
    }

    /** The rater: the body's userId, or the User-Token of an anonymous user. */
    private String rater(Request request, JSONObject body) {
        return owner(request, body.has("userId") ? body.optString("userId") : null);
    }

    /** Stores (or replaces) one record per rater and item. */
    private void putRating(String rater, int itemId, JSONObject rating) throws JSONException {
        int id = store.nextId(RATINGS);
        for (JSONObject old : store.find(RATINGS, "rater", rater)) {
            if (old.optInt("itemId") == itemId) {
                id = old.getInt("id");
            }
        }
        store.put(RATINGS, rating.put("id", id).put("rater", rater).put("itemId", itemId));
    }

    /** Rates a program with 1..5 stars and an optional evaluation text. */
    Response rateSchedule(Request request) throws JSONException {
        JSONObject body = request.json();
        String rater = rater(request, body);
        int id = body.optInt("id", -1);
        if (store.get("schedules", id) == null) {
            return Response.error(404, "no program " + id);
        }
        int rate = body.optInt("rate", 0);
        if (rate < 1 || rate > 5) {
            return Response.error(400, "rate must be 1..5");
        }
        putRating(rater, id, new JSONObject().put("rate", rate).put("evaluation", body.optString("evaluation", "")));
        return Response.ok(new JSONObject());
    }

    /** Rates a program (or novelty) per rating category, each within the category's stars. */
    Response rateWithCategories(Request request) throws JSONException {
        JSONObject body = request.json();
        String rater = rater(request, body);
        int id = body.optInt("id", -1);
        if (store.get("schedules", id) == null && store.get("novelties", id) == null) {
            return Response.error(404, "no program or novelty " + id);
        }
        JSONArray ratings = body.optJSONArray("ratings");
        if (ratings == null) {
            return Response.error(400, "ratings must be an array");
        }
        for (int i = 0; i < ratings.length(); i++) {
            JSONObject rating = ratings.optJSONObject(i);
            JSONObject category = rating == null ? null : store.get("ratingCategories", rating.optInt("categoryId", -1));
            if (category == null) {
                return Response.error(404, "no rating category " + (rating == null ? null : rating.opt("categoryId")));
            }
            int rate = rating.optInt("rate", -1);
            if (rate < 0 || rate > category.optInt("starsCount", 1)) {
                return Response.error(400, "rate must be 0.." + category.optInt("starsCount", 1));
            }
        }
        putRating(rater, id, new JSONObject().put("ratings", ratings).put("evaluation", body.optString("evaluation", "")));
        return Response.ok(new JSONObject());
    }

    /** Queues a mail {name, email, message, recipient}; the sender's address and the text are required. */
    Response enqueueEmail(Request request) throws JSONException {
        JSONObject body = request.json();
        String email = UserData.requiredText(body, "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            return Response.error(400, "'" + email + "' is not an e-mail address");
        }
        UserData.requiredText(body, "message");
        JSONObject mail = UserData.copy(body).put("id", store.nextId(EMAILS));
        store.put(EMAILS, mail);
        return Response.ok(new JSONObject().put("id", mail.getInt("id")));
    }
}
