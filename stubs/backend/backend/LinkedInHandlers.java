/*
 * Part of the backend stand-in (BackendServer): stands in for LinkedIn's sign-in and share calls
 * that the app makes (www.linkedin.com/oauth/v2/authorization and .../accessToken,
 * api.linkedin.com/v2/me and /v2/ugcPosts), reached over https through TlsProxy. A sign-in
 * service, so a plain stand-in: a member signs in by name alone, and there is no real OAuth.
 */
package backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Members ({@link #MEMBERS}: {id, name}) are made at their first sign-in. The authorization page
 * hands out a one-time code per sign-in ({@link #CODES}: {id, code, memberId}), the token call
 * exchanges it for an access token ({@link #TOKENS}: {id, token, memberId}), and posts are kept
 * as {@link #POSTS}: {id, memberId, author, text}.
 */
public class LinkedInHandlers {
    public static final String MEMBERS = "linkedInMembers";
    public static final String CODES = "linkedInCodes";
    public static final String TOKENS = "linkedInTokens";
    public static final String POSTS = "linkedInPosts";

    private final Store store;

    public LinkedInHandlers(Store store) {
        this.store = store;
        for (String section : new String[]{MEMBERS, CODES, TOKENS, POSTS}) {
            store.definePrivateSection(section);
        }
    }

    public void register(Router router) {
        router.get("oauth/v2/authorization", UserData.locked(store, this::authorization));
        // LinkedIn's real accessToken endpoint takes a POST with a form-encoded body, but this
        // stub answers the exchange on GET with query parameters.
        router.get("oauth/v2/accessToken", UserData.locked(store, this::accessToken));
        router.get("v2/me", UserData.locked(store, this::me));
        router.post("v2/ugcPosts", UserData.locked(store, this::ugcPost));
    }

    /**
     * Without "member" the sign-in page (a form that sends the request's own parameters back with
     * the member's name, or "cancel"); with it, the member is signed in and sent to redirect_uri
     * with a new code and the given state; a cancel is sent there with an error and no code.
     */
    Response authorization(Request request) throws JSONException {
        String redirectUri = request.query("redirect_uri");
        // Only the presence of client_id and redirect_uri is checked here, whereas LinkedIn also
        // rejects an unknown client_id and a redirect_uri not registered for that app.
        if (!"code".equals(request.query("response_type")) || isEmpty(request.query("client_id")) || isEmpty(redirectUri)) {
            return Response.json(400, new JSONObject().put("error", "invalid_request"));
        }
        String state = request.query("state") == null ? "" : request.query("state");
        String member = request.query("member");
        if (request.query("cancel") != null) {
            return redirect(redirectUri, "error=user_cancelled_login&state=" + encode(state));
        }
        if (isEmpty(member)) {
            StringBuilder form = new StringBuilder("<html><body><form method=\"get\">");
            for (String name : new String[]{"response_type", "client_id", "state", "redirect_uri", "scope"}) {
                if (request.query(name) != null) {
                    form.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                            .append(escape(request.query(name))).append("\">");
                }
            }
            form.append("Member: <input name=\"member\"> <input type=\"submit\" value=\"Sign in\">")
                    .append(" <input type=\"submit\" name=\"cancel\" value=\"Cancel\"></form></body></html>");
            return Response.bytes(200, "text/html; charset=utf-8", form.toString().getBytes(StandardCharsets.UTF_8));
        }
        List<JSONObject> known = store.find(MEMBERS, "name", member.trim());
        int memberId = known.isEmpty() ? store.nextId(MEMBERS) : known.get(0).getInt("id");
        if (known.isEmpty()) {
            store.put(MEMBERS, new JSONObject().put("id", memberId).put("name", member.trim()));
        }
        String code = UUID.randomUUID().toString();
        store.put(CODES, new JSONObject().put("id", store.nextId(CODES)).put("code", code).put("memberId", memberId));
        return redirect(redirectUri, "code=" + code + "&state=" + encode(state));
    }

    /** A code this stand-in issued and that was not used yet: an access token for its member; else 400. */
    Response accessToken(Request request) throws JSONException {
        List<JSONObject> codes = store.find(CODES, "code", String.valueOf(request.query("code")));
        // Here client_id, client_secret and redirect_uri are ignored and codes never expire,
        // whereas LinkedIn requires all three, with redirect_uri matching the authorization
        // request, and lets codes expire.
        if (!"authorization_code".equals(request.query("grant_type")) || codes.isEmpty()) {
            return Response.json(400, new JSONObject().put("error", "invalid_grant"));
        }
        JSONObject code = codes.get(0);
        store.remove(CODES, code.getInt("id"));
        String token = UUID.randomUUID().toString();
        store.put(TOKENS, new JSONObject().put("id", store.nextId(TOKENS)).put("token", token)
                .put("memberId", code.getInt("memberId")));
        // In this stub the token never expires, though expires_in gives sixty days as LinkedIn
        // does.
        return Response.ok(new JSONObject().put("access_token", token).put("expires_in", 5184000));
    }

    /** The member of the bearer token: {id, localizedFirstName}; 401 without a known token. */
    Response me(Request request) throws JSONException {
        JSONObject member = member(request);
        if (member == null) {
            return unauthorized();
        }
        return Response.ok(new JSONObject().put("id", String.valueOf(member.getInt("id")))
                .put("localizedFirstName", member.getString("name")));
    }

    /** Stores a post by the token's member, who must be its author; 201 with the post's id. */
    Response ugcPost(Request request) throws JSONException {
        JSONObject member = member(request);
        if (member == null) {
            return unauthorized();
        }
        // No scope is checked here, whereas LinkedIn refuses a post whose token lacks the
        // w_member_social scope.
        JSONObject post = request.json();
        String author = "urn:li:person:" + member.getInt("id");
        if (!author.equals(post.optString("author"))) {
            return Response.json(403, new JSONObject().put("message", "author must be the member of the token").put("status", 403));
        }
        JSONObject share = post.getJSONObject("specificContent").getJSONObject("com.linkedin.ugc.ShareContent");
        int id = store.nextId(POSTS);
        store.put(POSTS, new JSONObject().put("id", id).put("memberId", member.getInt("id")).put("author", author)
                .put("text", share.getJSONObject("shareCommentary").getString("text")));
        String urn = "urn:li:share:" + id;
        return Response.json(201, new JSONObject().put("id", urn)).header("X-RestLi-Id", urn);
    }

    private JSONObject member(Request request) throws JSONException {
        String authorization = request.header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        List<JSONObject> tokens = store.find(TOKENS, "token", authorization.substring("Bearer ".length()).trim());
        return tokens.isEmpty() ? null : store.get(MEMBERS, tokens.get(0).getInt("memberId"));
    }

    private static Response unauthorized() throws JSONException {
        return Response.json(401, new JSONObject().put("message", "Invalid access token").put("status", 401));
    }

    private static Response redirect(String redirectUri, String query) {
        return Response.empty(302).header("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + query);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
