/*
 * Obtains an access token for the social account the caller chose and hands it back as the
 * activity result. onCreate places a full-size WebView in the container and then branches on the
 * intent's account code. Facebook uses the Facebook SDK login flow, whose result must be forwarded
 * from onActivityResult to the callback manager. Twitter and LinkedIn get the WebView and this
 * activity as their ShareCallbackInterface, and report back through setResponseCode.
 * setResponseCode stores a non-null token under "token", sets RESULT_OK and finishes, while the
 * database helper taken at the start of onCreate is released in a finally block when setup
 * returns.
 */
package com.zalsano.vanoord.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.fragments.NetworkingProfileFragment;
import com.zalsano.vanoord.sharing.LinkedIn2Model;
import com.zalsano.vanoord.sharing.ShareCallbackInterface;
import com.zalsano.vanoord.sharing.ShareModel;
import com.zalsano.vanoord.sharing.TwitterModel;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

@SuppressWarnings("unused")
public class WebViewOauthActivity extends BaseActivity implements ShareCallbackInterface {

    /**
     * Created only in the Facebook branch; for other accounts it stays null, so onActivityResult
     * forwards nothing.
     */
    private CallbackManager callbackManager;
    /**
     * Request code checked in onActivityResult for a result whose "authtoken" extra is returned as
     * the token.
     */
    private static final int REQUEST_GOOGLE_AUTHORIZE = 446;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is passed to the Twitter and LinkedIn models and released in the finally
        // block below once their getToken calls have returned.
        final SQLiteDataHelper helperInternal = getHelperInternal(this);
        try {
            WebView webView = new WebView(this);
            ((ViewGroup) findViewById(R.id.top_content_container)).addView(webView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // JavaScript is turned on for the login pages, while password saving, form data saving
            // and caching are turned off so the WebView is told not to store entered credentials
            // or loaded pages.
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSavePassword(false);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setAppCacheEnabled(false);
            webSettings.setSaveFormData(false);
            webView.requestFocus(View.FOCUS_DOWN);
            // On each press and release the WebView asks for focus if it lacks it, so input fields
            // in the page can take keyboard input; returning false leaves the touch to the
            // WebView's own handling.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!v.hasFocus()) {
                                v.requestFocus();
                            }
                            break;
                    }
                    return false;
                }
            });
            // 10111 = LinkedIn (also the default), 10222 = Twitter, 10333 = Facebook
            int chosenAccount = getIntent().getIntExtra(NetworkingProfileFragment.ARG_SELECTED_ACCOUNT,
                    NetworkingProfileFragment.REQUEST_NETWORKING_LINKEDIN);
            // A code matching none of the cases starts no login, leaving the empty WebView on
            // screen.
            switch (chosenAccount) {
                case NetworkingProfileFragment.REQUEST_NETWORKING_FACEBOOK:
                    callbackManager = CallbackManager.Factory.create();
                    LoginManager.getInstance().registerCallback(callbackManager,
                            new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    AccessToken accessToken = AccessToken.getCurrentAccessToken();
                                    // Login counts only when a current token exists and has not
                                    // expired; otherwise an error without a token is reported,
                                    // which finishes with no result set.
                                    boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
                                    if (isLoggedIn) {
                                        //noinspection ConstantConditions
                                        setResponseCode(ShareModel.SHARE_RESULT_OK, accessToken.getToken());
                                    } else {
                                        setResponseCode(ShareModel.SHARE_RESULT_ERROR, null);
                                    }
                                    finish();
                                }

                                @Override
                                public void onCancel() {
                                    setResponseCode(ShareModel.SHARE_RESULT_ERROR, null);
                                    finish();
                                }

                                @Override
                                public void onError(FacebookException e) {
                                    setResponseCode(ShareModel.SHARE_RESULT_ERROR, null);
                                    finish();
                                }
                            });
                    // Asks only for the public_profile read permission; the outcome arrives
                    // through onActivityResult and the callback manager.
                    LoginManager.getInstance().logInWithReadPermissions(this,
                            Arrays.asList("public_profile"));
                    break;
                case NetworkingProfileFragment.REQUEST_NETWORKING_TWITTER:
                    new TwitterModel(helperInternal, null, webView, getHandler(), this,
                            -1).getToken();
                    break;
                case NetworkingProfileFragment.REQUEST_NETWORKING_LINKEDIN:
                    new LinkedIn2Model(helperInternal, webView, getHandler(), this).getToken();
                    break;
            }
        } finally {
            // The finally block runs even if WebView setup throws, releasing the helper only when
            // one was obtained.
            if (helperInternal != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * responseCode is not consulted: any non-null data gives RESULT_OK with the token under
     * "token", while null data finishes without calling setResult, so the caller receives the
     * default RESULT_CANCELED. For example SHARE_RESULT_ERROR with null ends canceled, and a token
     * "abc" ends as RESULT_OK with "abc".
     */
    @Override
    public void setResponseCode(int responseCode, String data) {
        if (data != null) {
            // Reuses the intent from getResultIntent when it returns one, otherwise builds a new
            // one for the token.
            Intent i = getResultIntent();
            if (i == null) {
                i = new Intent();
            }
            i.putExtra("token", data);
            setResult(RESULT_OK, i);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding is needed for the Facebook callback registered in onCreate to fire.
        if (callbackManager != null) {
            //noinspection ConstantConditions
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        switch (requestCode) {
            // Only RESULT_OK passes the "authtoken" extra on and finishes; other result codes
            // leave the activity open.
            case REQUEST_GOOGLE_AUTHORIZE:
                if (resultCode == RESULT_OK) {
                    String authToken = data.getStringExtra("authtoken");
                    setResponseCode(RESULT_OK, authToken);
                }
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    /**
     * Both callbacks are empty, so the WebView stays visible as added in onCreate.
     */
    @Override
    public void showWebView() {
    }

    @Override
    public void hideWebView() {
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
