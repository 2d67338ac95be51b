/*
 * Shares an item to Facebook through an OAuth login page shown in the model's WebView. The
 * constructor reads the callback URL, key, secret and default share link from config and builds
 * the login URL. It also derives the post's message, title, link and picture. post() or getToken()
 * loads the login page. The WebViewClient in ShareModel sends the callback URL back here, and the
 * code in it is exchanged for a token on a background thread. With the token, the model either
 * reports it back or publishes the post through postMessage.
 */
package com.zalsano.vanoord.sharing;

import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.webkit.WebView;

import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ConfigUnits;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class FacebookModel extends ShareModel{

	private final String AUTHORIZE_URL = "https://www.facebook.com/dialog/oauth";
	private final String REVOKE_URL = "https://graph.facebook.com/oauth/access_token";
	private final String POST_URL = "https://graph.facebook.com/me/feed";

    private String loginUrl = "about::blank";
	private String facebookKey;
	private String facebookSecret;
	private String accessToken = null;
	private String title = null;
	private String message = null;
	private String picture = null;
	private String website = null;
	private String defaultShareUrl;
	/**
	 * Written by the token thread, then read to decide whether to report an error or continue.
	 */
	private int resultCode = SHARE_RESULT_OK;
	
	public FacebookModel(SQLiteDataHelper database, ObjectToShare data, WebView webView, Handler h, ShareCallbackInterface callback){
		super(data, webView, h, callback);
        // The trimmed callback URL is used in three places: the WebView interception test, the
        // login URL, and the token exchange.
        callbackUrl = ConfigUnits.getString(database, "facebookSharingCallback");
        if (!TextUtils.isEmpty(callbackUrl)) {
            callbackUrl = callbackUrl.trim();
            // Once "//" is removed, a value with only a scheme and host has no "/" left and gets a
            // trailing slash. A value with a path keeps its form.
            if (!callbackUrl.replaceAll("\\/\\/", "").contains("/")) {
                callbackUrl = callbackUrl + "/";
            }
        }
		defaultShareUrl = ConfigUnits.getString(database, "shareUrl");
		facebookKey = ConfigUnits.getString(database, "facebookKey");
		facebookSecret = ConfigUnits.getString(database, "facebookSecret");
		// The redirect is URL-encoded here and again in the token request, so the same value is
		// sent both times.
		loginUrl = AUTHORIZE_URL+"?client_id="+facebookKey+"&redirect_uri="+URLEncoder.encode(callbackUrl)+"&response_type=code&scope=publish_stream&display=wap";
		if (data != null) {
			// With a link, the title becomes the link description and the full info becomes the
			// message. Without one, the message is "title: info", and postMessage falls back to
			// the default share URL.
			if (!TextUtils.isEmpty(data.getLinkUrl())) {
				title = data.getTitle().trim();
				website = data.getLinkUrl().trim();
				message = data.getFullInfo();
			} else {
				message = String.format("%s: %s", data.getTitle(), data.getFullInfo());
			}
			picture = data.getImageUrl();
		}
	}

    @Override
    void processWebViewUrl(String url) {
        // The authorization code arrives as the "code" query parameter of the intercepted callback
        // URL.
        Uri uri = Uri.parse(url);
        String code = uri.getQueryParameter("code");
        // A missing code reports an error without contacting the token endpoint.
        if (TextUtils.isEmpty(code) && activityCallback != null) {
            activityCallback.setResponseCode(SHARE_RESULT_ERROR, null);
            return;
        }
        requestAccessToken(code);
    }

    private void requestAccessToken(String code) {
        final String url = String.format("https://graph.facebook.com/oauth/access_token?client_id=%s&redirect_uri=%s&client_secret=%s&code=%s"
                , facebookKey, URLEncoder.encode(callbackUrl), facebookSecret, code);
        // The token exchange and any posting run off the calling thread, and the callback is
        // invoked from this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET);
                try {
                    NetworkResponse response = Network.doRequest(request);
                    String result = response.readResponse();
                    // A body without "access_token" is marked as an error. getString below then
                    // throws on such a body, so the catch marks it as well.
                    if (result != null && !result.contains("access_token")) resultCode = SHARE_RESULT_ERROR;
                    JSONObject json = new JSONObject(result);
                    accessToken = json.getString("access_token");
                } catch (Exception e) {
                    e.printStackTrace();
                    resultCode = SHARE_RESULT_ERROR;
                }
                // On failure, the callback receives the error code and whatever accessToken holds
                // at that moment.
                if (resultCode == SHARE_RESULT_ERROR) {
                    if (activityCallback != null) activityCallback.setResponseCode(resultCode, accessToken);
                    return;
                }
                // In getToken mode the token is reported and nothing is posted; otherwise the same
                // worker thread publishes the post.
                if (getToken) {
                    if (activityCallback != null) {
                        resultCode = TextUtils.isEmpty(accessToken) ? SHARE_RESULT_ERROR : SHARE_RESULT_OK;
                        activityCallback.setResponseCode(resultCode, accessToken);
                    }
                } else {
                    postMessage();
                }
            }
        }).start();
    }
	
	@Override
	public void post() {
		// Sets posting mode before the login flow, so the token thread knows to call postMessage.
		super.post();
        activityCallback.showWebView();
        // Both loads go through the handler in order: the blank page first, then the login page.
        loadUrl("about::blank");
		loadUrl(loginUrl);
	}

	@Override
	public void getToken() {
		super.getToken();
        activityCallback.showWebView();
		loadUrl("about::blank");
		loadUrl(loginUrl);
	}

    private boolean loginCallback(String url) {
        // Turns "#" into "?" so parameters in the fragment can be read as query parameters. A
        // present error_reason returns false before the token is read.
        url = url.replace('#', '?');
        Uri uri = Uri.parse(url);
        String error = uri.getQueryParameter("error_reason");
        if (error != null) return false;
        accessToken = uri.getQueryParameter("access_token");
        if (getToken && activityCallback != null) {
            activityCallback.setResponseCode(SHARE_RESULT_OK, accessToken);
        }
        return true;
    }

    public void postMessage() {
        // Starts as an error, so any path that does not reach the response check reports failure.
        int result = SHARE_RESULT_ERROR;
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost(POST_URL);
        try {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("access_token", URLEncoder.encode(accessToken)));
            // Html.fromHtml strips markup from the message, so only its plain text is sent.
            params.add(new BasicNameValuePair("message", Html.fromHtml(message).toString()));
            params.add(new BasicNameValuePair("picture", picture));
            if (!TextUtils.isEmpty(website)) {
                params.add(new BasicNameValuePair("link", website));
                params.add(new BasicNameValuePair("description", title));
            } else {
                params.add(new BasicNameValuePair("link", defaultShareUrl));
                params.add(new BasicNameValuePair("description", ""));
            }
            // The fields go out as a UTF-8 form body in a POST to the feed endpoint.
            post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpResponse response = httpClient.execute(post);
            BufferedReader inputStream = new BufferedReader(new BufferedReader(new InputStreamReader(response.getEntity().getContent())));
            // Only the first line of the response is read. The post counts as successful when that
            // line is missing or does not contain "error".
            String data = inputStream.readLine();
            inputStream.close();
            if (data == null || !data.contains("error")) {
                result = SHARE_RESULT_OK;
            } else {
                result = SHARE_RESULT_ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = SHARE_RESULT_ERROR;
        }
        // The result is reported without data, because posting has no token to return.
        if (activityCallback != null) activityCallback.setResponseCode(result, null);
    }
}
