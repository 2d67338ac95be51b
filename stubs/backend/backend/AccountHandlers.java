/*
 * Part of the backend stand-in (BackendServer): stands in for the backend's networking account API
 * (meetandmatch.svc/users/login, code login, social login, users/create, profile, QR code,
 * passwords, social account links, the events a user follows and mobile.svc/v3/account/users).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Accounts ({@link UserData#ACCOUNTS}) with their password checks, and the profiles they own
 * ({@link UserData#PROFILES}). A successful login or registration answers the user's profile with
 * its "id" and personal "code"; a refused one answers {error_id, text} with a 4xx status.
 *
 * The server sends no mail: one-time login codes are records of {@link #LOGIN_CODES} ({id, email,
 * code}) and password-recovery mails records of {@link #RECOVERY_MAILS}, where a test can read them.
 * Social identities are records of {@link #SOCIAL_LINKS}: {id, userId, type (1 LinkedIn, 2 Twitter,
 * 3 Facebook, 4 Google), token}; the stand-in takes the token as the identity itself.
 */
public class AccountHandlers {
    public static final String LOGIN_CODES = "loginCodes";
    public static final String RECOVERY_MAILS = "recoveryMails";
    public static final String SOCIAL_LINKS = "socialLinks";

    private static final String[] PROVIDERS = {null, "LinkedIn", "Twitter", "Facebook", "Google"};
    /** Profile keys users/create and the profile PUT take over from the body. */
    private static final String[] PROFILE_KEYS = {"name", "email", "company", "position", "first-name", "last-name",
            "insertion", "title", "address", "phone", "web-site", "sector", "expertise", "about"};

    private final Store store;
    private final Random random = new Random();

    public AccountHandlers(Store store) {
        this.store = store;
        store.definePrivateSection(UserData.ACCOUNTS);
        store.definePrivateSection(UserData.MEDIA);
        store.definePrivateSection(LOGIN_CODES);
        store.definePrivateSection(RECOVERY_MAILS);
        store.definePrivateSection(SOCIAL_LINKS);
    }

    public void register(Router router) {
        router.post("meetandmatch.svc/users/login", UserData.locked(store, this::login));
        router.post("meetandmatch.svc/users/code/generation", UserData.locked(store, this::generateCode));
        router.post("meetandmatch.svc/v2/users/social", UserData.locked(store, this::socialLogin));
        router.post("meetandmatch.svc/users/create", UserData.locked(store, this::create));
        router.post("meetandmatch.svc/users/password/recover", UserData.locked(store, this::recoverPassword));
        router.post("meetandmatch.svc/users/accounts", UserData.locked(store, this::followEvents));
        router.get("meetandmatch.svc/users/{id}", UserData.locked(store, this::user));
        router.put("meetandmatch.svc/users/{id}", UserData.locked(store, this::updateProfile));
        router.put("meetandmatch.svc/users/{id}/password/update", UserData.locked(store, this::updatePassword));
        router.post("meetandmatch.svc/users/{id}/linkedin", UserData.locked(store, r -> link(r, 1, "token")));
        router.delete("meetandmatch.svc/users/{id}/linkedin", UserData.locked(store, r -> unlink(r, 1)));
        router.post("meetandmatch.svc/users/{id}/twitter", UserData.locked(store, r -> link(r, 2, "screenName")));
        router.delete("meetandmatch.svc/users/{id}/twitter", UserData.locked(store, r -> unlink(r, 2)));
        router.post("meetandmatch.svc/users/{id}/facebook", UserData.locked(store, r -> link(r, 3, "token")));
        router.delete("meetandmatch.svc/users/{id}/facebook", UserData.locked(store, r -> unlink(r, 3)));
        router.post("meetandmatch.svc/v2/users/{id}/googleplus", UserData.locked(store, r -> link(r, 4, "token")));
        router.delete("meetandmatch.svc/v2/users/{id}/googleplus", UserData.locked(store, r -> unlink(r, 4)));
        router.get("mobile.svc/v3/account/users", UserData.locked(store, this::usersInEvent));
    }

    /** The profile with "id" and the personal "code", as login and registration answer it. */
    private JSONObject userReply(JSONObject account) throws JSONException {
        JSONObject reply = UserData.profile(store, account.getInt("id"));
        reply.put("code", account.optString("code"));
        return reply;
    }

    /**
     * Signs in with e-mail and password, or with a one-time code from users/code/generation in
     * place of the password (the code is used up). Wrong e-mail or password: 401.
     */
    Response login(Request request) throws JSONException {
        JSONObject body = request.json();
        String email = body.optString("email", "").trim();
        String password = body.optString("password", "");
        JSONObject account = UserData.accountByEmail(store, email);
        if (account == null || password.isEmpty()) {
            return Response.error(401, "Wrong e-mail address or password.");
        }
        if (!password.equals(account.optString("password"))) {
            JSONObject code = null;
            for (JSONObject candidate : store.find(LOGIN_CODES, "code", password)) {
                if (candidate.optString("email").equalsIgnoreCase(email)) {
                    code = candidate;
                }
            }
            if (code == null) {
                return Response.error(401, "Wrong e-mail address or password.");
            }
            store.remove(LOGIN_CODES, code.getInt("id"));
        }
        return Response.ok(userReply(account));
    }

    /** Makes a one-time login code for a known e-mail address ("sends" it); 404 for an unknown one. */
    Response generateCode(Request request) throws JSONException {
        String email = UserData.requiredText(request.json(), "email");
        if (UserData.accountByEmail(store, email) == null) {
            return Response.error(404, "There is no account with this e-mail address.");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        store.put(LOGIN_CODES, new JSONObject().put("id", store.nextId(LOGIN_CODES)).put("email", email).put("code", code));
        return Response.ok(new JSONObject());
    }

    /**
     * Signs in with a social network token: the user linked to that identity, or a new account for
     * it (named after the network) when none is.
     */
    Response socialLogin(Request request) throws JSONException {
        JSONObject body = request.json();
        int type = body.optInt("type", 0);
        if (type < 1 || type > 4) {
            return Response.error(400, "type must be 1 (LinkedIn), 2 (Twitter), 3 (Facebook) or 4 (Google)");
        }
        String token = UserData.requiredText(body, "token");
        JSONObject link = socialLink(type, token);
        JSONObject account;
        if (link != null) {
            account = UserData.account(store, link.getInt("userId"));
        } else {
            account = newAccount(new JSONObject().put("name", PROVIDERS[type] + " user"), "");
            store.put(SOCIAL_LINKS, new JSONObject().put("id", store.nextId(SOCIAL_LINKS))
                    .put("userId", account.getInt("id")).put("type", type).put("token", token));
        }
        return Response.ok(userReply(account));
    }

    private JSONObject socialLink(int type, String token) {
        for (JSONObject link : store.find(SOCIAL_LINKS, "token", token)) {
            if (link.optInt("type") == type) {
                return link;
            }
        }
        return null;
    }

    /**
     * Registers a new user (name required, e-mail unique), or with {code} returns the existing
     * user that personal code belongs to.
     */
    Response create(Request request) throws JSONException {
        JSONObject body = request.json();
        if (body.has("code")) {
            String code = body.optString("code").trim();
            for (JSONObject account : store.list(UserData.ACCOUNTS)) {
                if (!code.isEmpty() && account.optString("code").equalsIgnoreCase(code)) {
                    return Response.ok(userReply(account));
                }
            }
            return Response.error(404, "This code is unknown.");
        }
        UserData.requiredText(body, "name");
        String email = body.optString("email", "").trim();
        if (UserData.accountByEmail(store, email) != null) {
            return Response.error(409, "There is already an account with this e-mail address.");
        }
        JSONObject account = newAccount(body, body.optString("password", ""));
        return Response.json(201, userReply(account));
    }

    /** Creates the account and its profile from a registration body. */
    private JSONObject newAccount(JSONObject body, String password) throws JSONException {
        int id = Math.max(store.nextId(UserData.ACCOUNTS), store.nextId(UserData.PROFILES));
        JSONObject account = new JSONObject()
                .put("id", id)
                .put("email", body.optString("email", "").trim())
                .put("password", password)
                .put("code", "U" + id + "-" + String.format("%04d", random.nextInt(10000)))
                .put("accountCodes", new JSONArray());
        store.put(UserData.ACCOUNTS, account);
        JSONObject profile = new JSONObject().put("id", id).put("hidden", false);
        for (String key : PROFILE_KEYS) {
            profile.put(key, "");
        }
        applyProfile(profile, body);
        store.put(UserData.PROFILES, profile);
        return account;
    }

    /**
     * Takes the body's profile values, tags, hidden flag and photo (imageBase64: a new photo, ""
     * none, i.e. a drawn avatar; photoId: keep that photo) into the profile.
     */
    private void applyProfile(JSONObject profile, JSONObject body) throws JSONException {
        for (String key : PROFILE_KEYS) {
            if (body.has(key)) {
                profile.put(key, body.optString(key));
            }
        }
        if (body.has("hidden")) {
            profile.put("hidden", body.optBoolean("hidden"));
        }
        if (body.has("tags")) {
            profile.put("tags", UserData.tagRelations(UserData.intList(body, "tags")));
        }
        JSONObject photo = null;
        if (!body.optString("imageBase64", "").isEmpty()) {
            photo = UserData.storeBase64Image(store, body.getString("imageBase64"));
        } else if (body.has("imageBase64") || !profile.has("photo-id")) {
            photo = UserData.storePlaceholder(store, 96, 96);
        }
        if (photo != null) {
            String url = UserData.mediaUrl(store, photo);
            profile.put("photo-id", photo.getInt("id")).put("photo-url", url).put("logo-id", photo.getInt("id"));
            // the content diff delivers user photos as logos
            store.put("logos", new JSONObject().put("id", photo.getInt("id")).put("link", url));
        }
    }

    /** The user's profile with its personal code and QR code (URL and image id; the image is drawn once). */
    Response user(Request request) throws JSONException {
        JSONObject account = UserData.copy(UserData.requireAccount(store, request.param("id"), 404));
        if (account.optInt("qrCodeId", 0) <= 0) {
            account.put("qrCodeId", UserData.storePlaceholder(store, 128, 128).getInt("id"));
            store.put(UserData.ACCOUNTS, account);
        }
        JSONObject qr = store.get(UserData.MEDIA, account.getInt("qrCodeId"));
        JSONObject reply = userReply(account);
        reply.put("qrCodeId", qr.getInt("id")).put("qrCodeUrl", UserData.mediaUrl(store, qr));
        return Response.ok(reply);
    }

    /** Updates the profile (same body as users/create; a password in it is set too); 204. */
    Response updateProfile(Request request) throws JSONException {
        JSONObject account = UserData.copy(UserData.requireAccount(store, request.param("id"), 404));
        JSONObject body = request.json();
        if (body.has("name")) {
            UserData.requiredText(body, "name");
        }
        String email = body.optString("email", "").trim();
        JSONObject owner = UserData.accountByEmail(store, email);
        if (owner != null && owner.getInt("id") != account.getInt("id")) {
            return Response.error(409, "There is already an account with this e-mail address.");
        }
        if (!email.isEmpty()) {
            account.put("email", email);
        }
        if (!body.optString("password", "").isEmpty()) {
            account.put("password", body.getString("password"));
        }
        store.put(UserData.ACCOUNTS, account);
        JSONObject profile = UserData.profile(store, account.getInt("id"));
        applyProfile(profile, body);
        store.put(UserData.PROFILES, profile);
        return Response.empty(204);
    }

    /** Sets a new password when the old one matches (403 otherwise); 204. */
    Response updatePassword(Request request) throws JSONException {
        JSONObject account = UserData.copy(UserData.requireAccount(store, request.param("id"), 404));
        JSONObject body = request.json();
        if (!body.optString("oldPassword", "").equals(account.optString("password"))) {
            return Response.error(403, "The current password is wrong.");
        }
        account.put("password", UserData.requiredText(body, "newPassword"));
        store.put(UserData.ACCOUNTS, account);
        return Response.empty(204);
    }

    /** "Mails" a password-recovery link to a known address (a record of RECOVERY_MAILS); 404 for an unknown one. */
    Response recoverPassword(Request request) throws JSONException {
        String email = UserData.requiredText(request.json(), "email");
        JSONObject account = UserData.accountByEmail(store, email);
        if (account == null) {
            return Response.error(404, "There is no account with this e-mail address.");
        }
        store.put(RECOVERY_MAILS, new JSONObject().put("id", store.nextId(RECOVERY_MAILS))
                .put("email", account.getString("email")).put("userId", account.getInt("id")));
        return Response.ok(new JSONObject());
    }

    /**
     * Links a social identity (body "token", for Twitter "screenName") to the user; 409 when another
     * user has it and "rewrite" is not set (with it, the identity moves over). A Twitter link sets the
     * profile's screen name. 204.
     */
    Response link(Request request, int type, String key) throws JSONException {
        JSONObject account = UserData.requireAccount(store, request.param("id"), 404);
        int userId = account.getInt("id");
        JSONObject body = request.json();
        String token = UserData.requiredText(body, key);
        JSONObject existing = socialLink(type, token);
        if (existing != null && existing.getInt("userId") != userId) {
            if (!body.optBoolean("rewrite")) {
                return Response.error(409, "This " + PROVIDERS[type] + " account is linked to another user.");
            }
            store.remove(SOCIAL_LINKS, existing.getInt("id"));
        }
        removeLinks(userId, type);
        store.put(SOCIAL_LINKS, new JSONObject().put("id", store.nextId(SOCIAL_LINKS))
                .put("userId", userId).put("type", type).put("token", token));
        if (type == 2) {
            setTwitter(userId, token);
        }
        return Response.empty(204);
    }

    /** Removes the user's link to that network (404 when there is none); 204. */
    Response unlink(Request request, int type) throws JSONException {
        int userId = UserData.requireAccount(store, request.param("id"), 404).getInt("id");
        if (!removeLinks(userId, type)) {
            return Response.error(404, "No " + PROVIDERS[type] + " account is linked.");
        }
        if (type == 2) {
            setTwitter(userId, "");
        }
        return Response.empty(204);
    }

    private boolean removeLinks(int userId, int type) {
        boolean removed = false;
        for (JSONObject link : store.find(SOCIAL_LINKS, "userId", userId)) {
            if (link.optInt("type") == type) {
                removed |= store.remove(SOCIAL_LINKS, link.optInt("id"));
            }
        }
        return removed;
    }

    private void setTwitter(int userId, String screenName) throws JSONException {
        JSONObject profile = UserData.profile(store, userId);
        profile.put("twitter-screen-name", screenName);
        profile.put("twitter-url", screenName.isEmpty() ? "" : "https://twitter.com/" + screenName);
        store.put(UserData.PROFILES, profile);
    }

    /** Sets the events (codes) the User-Id user takes part in; "" = none; 404 for an unknown code. */
    Response followEvents(Request request) throws JSONException {
        JSONObject account = UserData.copy(UserData.requireAccount(store, request.header("User-Id"), 401));
        Object value = request.json().opt("accountCodes");
        JSONArray codes = new JSONArray();
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                String code = ((JSONArray) value).getString(i).trim();
                if (eventByCode(code) == null) {
                    return Response.error(404, "no event with code " + code);
                }
                codes.put(eventByCode(code).getString("code"));
            }
        } else if (value == null || !"".equals(value)) {
            return Response.error(400, "accountCodes must be an array of event codes or \"\"");
        }
        account.put("accountCodes", codes);
        store.put(UserData.ACCOUNTS, account);
        return Response.ok(new JSONObject());
    }

    private JSONObject eventByCode(String code) {
        for (JSONObject event : store.list(SyncHandlers.ACCOUNTS)) {
            if (event.optString("code").equalsIgnoreCase(code)) {
                return event;
            }
        }
        return null;
    }

    /** The ids of the users who take part in the event named by Account-Code; 404 for an unknown code. */
    Response usersInEvent(Request request) throws JSONException {
        String code = request.header("Account-Code");
        if (code == null || code.trim().isEmpty()) {
            return Response.error(400, "Account-Code is required");
        }
        JSONObject event = eventByCode(code.trim());
        if (event == null) {
            return Response.error(404, "no event with code " + code);
        }
        List<Integer> users = new ArrayList<>();
        for (JSONObject account : store.list(UserData.ACCOUNTS)) {
            JSONArray codes = account.optJSONArray("accountCodes");
            for (int i = 0; codes != null && i < codes.length(); i++) {
                if (codes.getString(i).equalsIgnoreCase(event.getString("code"))) {
                    users.add(account.getInt("id"));
                }
            }
        }
        return Response.ok(new JSONObject().put("users", new JSONArray(users)));
    }
}
