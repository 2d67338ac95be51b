// Stand-in for JTwitter (winterwell.jtwitter, not on any registry): OAuthSignpostClient.
// Written from the app's caller (sharing/TwitterModel).
package winterwell.jtwitter;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The OAuth login of a Twitter client: a request token with its authorisation page, the
 * verifier the page sends back to the callback URL, and the access token it is exchanged for.
 * No Twitter server is reached: the authorisation page's part (a user granting access) is
 * {@link #grantAccess(URI, String)}, and the tokens are made here.
 */
public class OAuthSignpostClient implements Twitter.IHttpClient {

    /** The authorisation page the user is sent to. */
    public static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";

    /** Verifiers handed out by grantAccess, by request token: {verifier, screen name}. */
    private static final Map<String, String[]> GRANTS = new HashMap<>();

    private final String consumerKey;
    private final String consumerSecret;
    private final String callbackUrl;
    private String requestToken;
    private String[] accessToken;
    private String screenName;

    public OAuthSignpostClient(String consumerKey, String consumerSecret, String callbackUrl) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.callbackUrl = callbackUrl;
    }

    /**
     * Makes a new request token and returns the authorisation page for it; the page sends the
     * user back to the callback URL.
     *
     * @throws TwitterException without a consumer key and secret
     */
    public URI authorizeUrl() {
        if (isEmpty(consumerKey) || isEmpty(consumerSecret)) {
            throw new TwitterException("No consumer key/secret");
        }
        // The library's client fetches the request token from Twitter here; this one makes a
        // random token and reaches no server.
        requestToken = newToken();
        accessToken = null;
        try {
            return URI.create(AUTHORIZE_URL + "?oauth_token=" + requestToken
                    + "&oauth_callback=" + URLEncoder.encode(callbackUrl == null ? "oob" : callbackUrl, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new TwitterException(e.toString());
        }
    }

    /**
     * What the authorisation page does when the user {@code screenName} grants access: returns
     * the callback URL with the verifier the client then exchanges for an access token.
     */
    public static String grantAccess(URI authorizeUrl, String screenName) {
        String token = null;
        String callback = null;
        String query = authorizeUrl.getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("oauth_token=")) {
                token = pair.substring("oauth_token=".length());
            } else if (pair.startsWith("oauth_callback=")) {
                callback = decode(pair.substring("oauth_callback=".length()));
            }
        }
        if (token == null || callback == null) {
            throw new TwitterException("Not an authorisation page: " + authorizeUrl);
        }
        String verifier = newToken();
        synchronized (GRANTS) {
            GRANTS.put(token, new String[] {verifier, screenName});
        }
        return callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier;
    }

    /**
     * Exchanges the verifier from the callback URL for an access token.
     *
     * @throws TwitterException when no login was started or the verifier is not the one granted
     */
    public void setAuthorizationCode(String verifier) {
        String[] grant;
        synchronized (GRANTS) {
            grant = requestToken == null ? null : GRANTS.get(requestToken);
        }
        if (grant == null || !grant[0].equals(verifier)) {
            throw new TwitterException("Verifier not valid for this login");
        }
        synchronized (GRANTS) {
            GRANTS.remove(requestToken);
        }
        requestToken = null;
        screenName = grant[1];
        // The library gets token and secret from Twitter's access-token exchange; here both are
        // random strings made locally, so only this process knows them.
        accessToken = new String[] {newToken(), newToken()};
    }

    /**
     * {token, secret}, or null before {@link #setAuthorizationCode(String)}.
     */
    public String[] getAccessToken() {
        return accessToken == null ? null : accessToken.clone();
    }

    @Override
    public boolean canAuthenticate() {
        return accessToken != null;
    }

    /** The account that granted access, or null. */
    String getScreenName() {
        return screenName;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new TwitterException(e.toString());
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
