/*
 * Runs a LinkedIn OAuth 2 authorization-code sign-in inside a WebView and reports the resulting
 * access token. getToken loads the authorization page, processWebViewUrl takes the redirect URL
 * and pulls out the code, and requestAccessToken exchanges that code for a token on a background
 * thread. The per-instance random state ties the redirect to this sign-in, and the outcome reaches
 * activityCallback as an OK or error result code.
 */
package com.zalsano.vanoord.sharing;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;

import org.json.JSONObject;

import java.util.UUID;

public class LinkedIn2Model extends ShareModel {

    private static final String TOKEN_BASE_URL = "https://www.linkedin.com/oauth/v2/accessToken?grant_type=authorization_code";
    private static final String CODE_BASE_URL = "https://www.linkedin.com/oauth/v2/authorization?response_type=code";
    /**
     * Generated once per model, so each new model instance gets a fresh value to match against the
     * redirect.
     */
    private final String state = UUID.randomUUID().toString();

    private String apiKey = "YOUR_LINKEDIN_CLIENT_ID";
    private String apiSecret = "YOUR_LINKEDIN_CLIENT_SECRET";
    private String codeUrl;

    public LinkedIn2Model(SQLiteDataHelper database, WebView webView, Handler h, ShareCallbackInterface callback) {
        super(null, webView, h, callback);
        callbackUrl = "http://linkedin_oauth/success";
        if (!TextUtils.isEmpty(callbackUrl)) {
            callbackUrl = callbackUrl.trim();
        }
        this.h = h;
        this.webView = webView;
        // The same callbackUrl is sent again in the token request, since OAuth requires the two
        // redirect_uri values to match.
        codeUrl = String.format("%s&client_id=%s&state=%s&redirect_uri=%s&scope=r_liteprofile,w_member_social"
                , CODE_BASE_URL
                , apiKey
                , state
                , callbackUrl
        );
    }

    @Override
    public void getToken() {
        // Base setup runs before the WebView starts loading the authorization page.
        super.getToken();
        loadUrl(codeUrl);
    }

    @Override
    void processWebViewUrl(String url) {
        url = url.replace('#', '?');
        Uri uri = Uri.parse(url);
        // A redirect that doesn't carry this sign-in's own state is treated as having no code.
        String code = state.equals(uri.getQueryParameter("state")) ? uri.getQueryParameter("code") : null;
        if (TextUtils.isEmpty(code) && activityCallback != null){
            activityCallback.setResponseCode(SHARE_RESULT_ERROR, null);
            return;
        }
        requestAccessToken(code);
    }

    private void requestAccessToken(String code) {
        final String url = String.format("%s&code=%s&redirect_uri=%s&client_id=%s&client_secret=%s"
                , TOKEN_BASE_URL
                , code
                , callbackUrl
                , apiKey
                , apiSecret
        );
        // The exchange runs on a new thread, so setResponseCode below is called from that thread,
        // not through the handler h.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String accessToken = null;
                NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET);
                try {
                    NetworkResponse response = Network.doRequest(request);
                    String result = response.readResponse();
                    JSONObject json = new JSONObject(result);
                    // optString yields "" when the key is absent, which the isEmpty check below
                    // reports as an error.
                    accessToken = json.optString("access_token");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (activityCallback != null) {
                    int resultCode = TextUtils.isEmpty(accessToken) ? SHARE_RESULT_ERROR : SHARE_RESULT_OK;
                    activityCallback.setResponseCode(resultCode, accessToken);
                }
            }
        }).start();
    }
}
