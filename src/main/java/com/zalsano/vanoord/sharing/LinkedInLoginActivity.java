/*
 * Runs a LinkedIn share in two steps. onCreate fills the layout's container with a WebView and
 * hands it to LinkedIn2Model, with this activity passed along as the callback, and setResponseCode
 * handles the login's outcome. On success the WebView is hidden and a background thread fetches
 * the member's id, builds the post JSON from the intent extras and sends it. Every path ends in
 * showResult, which moves to the UI thread, shows a snackbar and finishes the activity two seconds
 * later.
 */
package com.zalsano.vanoord.sharing;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.BaseActivity;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Shares on LinkedIn: the member logs in on LinkedIn's OAuth page in a WebView (through
 * {@link LinkedIn2Model}), then the "message" extra is posted to the member's feed, with the
 * "imageUrl" extra as a linked article when there is one. Shows the outcome and closes.
 */
public class LinkedInLoginActivity extends BaseActivity implements ShareCallbackInterface {

    /**
     * Its "id" becomes the post's author, so it is requested before the post is built.
     */
    private static final String PROFILE_URL = "https://api.linkedin.com/v2/me";
    private static final String POST_URL = "https://api.linkedin.com/v2/ugcPosts";

    /**
     * Created in onCreate; hideWebView changes it only on the UI thread.
     */
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in code and added to the top content container with MATCH_PARENT on both sides, so
        // it fills that area.
        webView = new WebView(this);
        ((ViewGroup) findViewById(R.id.top_content_container)).addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // No form data is saved and no pages are taken from the cache, so each login starts fresh.
        settings.setSaveFormData(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.requestFocus(View.FOCUS_DOWN);

        // The helper is released in finally as soon as getToken returns, even when getToken
        // throws.
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            new LinkedIn2Model(helper, webView, getHandler(), this).getToken();
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * The login's outcome: with an access token the share is posted, otherwise the error shows.
     */
    @Override
    public void setResponseCode(int code, final String accessToken) {
        // A failed code and a missing or empty token both count as errors; the WebView stays
        // visible and the screen closes after the snackbar.
        if (code != ShareModel.SHARE_RESULT_OK || TextUtils.isEmpty(accessToken)) {
            showResult(ShareModel.SHARE_RESULT_ERROR);
            return;
        }
        hideWebView();
        // postMessage makes blocking network calls, so it runs off the main thread; showResult
        // switches back to the UI thread itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                showResult(postMessage(accessToken));
            }
        }).start();
    }

    /**
     * Posts the share as the member the token belongs to; SHARE_RESULT_OK once LinkedIn has
     * created the post.
     */
    private int postMessage(String accessToken) {
        // The same headers go on both calls: the profile GET and the post.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("X-Restli-Protocol-Version", "2.0.0");
        headers.put("Content-Type", "application/json");
        try {
            NetworkResponse profile = Network.doRequest(new NetworkRequest(PROFILE_URL, null, NetworkRequest.Method.GET, headers));
            // A failed profile call yields error text, which fails here when it is not JSON or has
            // no "id", and that ends in the catch as an error.
            String personId = new JSONObject(profile.readResponse()).getString("id");

            String message = getIntent().getStringExtra("message");
            String imageUrl = getIntent().getStringExtra("imageUrl");
            // A missing message extra is sent as an empty commentary rather than left out.
            JSONObject content = new JSONObject()
                    .put("shareCommentary", new JSONObject().put("text", message == null ? "" : message));
            // Without an image URL the post is text only; with one it is shared as an article
            // pointing at that URL.
            if (TextUtils.isEmpty(imageUrl)) {
                content.put("shareMediaCategory", "NONE");
            } else {
                content.put("shareMediaCategory", "ARTICLE")
                        .put("media", new JSONArray().put(new JSONObject()
                                .put("status", "READY")
                                .put("originalUrl", imageUrl)));
            }
            // An id "abc" gives the author "urn:li:person:abc".
            JSONObject post = new JSONObject()
                    .put("author", "urn:li:person:" + personId)
                    .put("lifecycleState", "PUBLISHED")
                    .put("specificContent", new JSONObject().put("com.linkedin.ugc.ShareContent", content))
                    .put("visibility", new JSONObject().put("com.linkedin.ugc.MemberNetworkVisibility", "PUBLIC"));

            NetworkResponse response = Network.doRequest(new NetworkRequest(POST_URL, post.toString(), NetworkRequest.Method.POST, headers));
            // Only 201 counts as success; any other status, including 200, is reported as an
            // error.
            return response.getResponseCode() == 201 ? ShareModel.SHARE_RESULT_OK : ShareModel.SHARE_RESULT_ERROR;
        } catch (Exception e) {
            // Network, JSON and any other exceptions all end here, so the thread always reports a
            // result.
            e.printStackTrace();
            return ShareModel.SHARE_RESULT_ERROR;
        }
    }

    /**
     * Shows the outcome on the UI thread and closes the screen 2000 ms later.
     */
    private void showResult(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CancelableSnackBar.show(getView(), LinkedInLoginActivity.this, code == ShareModel.SHARE_RESULT_OK
                        ? R.string.share_message_posted : R.string.share_message_error, -1).show();
                // This Handler is made on the UI thread, so the delayed finish also runs there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000);
            }
        });
    }

    /**
     * Nothing to do here: the WebView is visible from onCreate on.
     */
    @Override
    public void showWebView() {
    }

    @Override
    public void hideWebView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE keeps the WebView's space in the layout while hiding the login page.
                webView.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
