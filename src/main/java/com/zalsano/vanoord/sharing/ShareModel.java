/*
 * Base for OAuth-based sharing through a WebView. It stores the share data, WebView, handler and
 * activity callback, and intercepts navigation to the subclass's callback URL. Loads are posted
 * through the handler so that WebView calls run on the handler's thread. post() and getToken() set
 * the mode flag that subclasses check after getting a token.
 */
package com.zalsano.vanoord.sharing;

import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

public abstract class ShareModel {

    protected ObjectToShare data;
    protected WebView webView;
    protected Handler h;
    protected String callbackUrl;
    protected boolean getToken;
    protected ShareCallbackInterface activityCallback;

    public static final int SHARE_RESULT_OK         = 111;
    public static final int SHARE_RESULT_ERROR      = 222;
    public static final int SHARE_RESULT_DUPLICATE  = 333;

    protected ShareModel(ObjectToShare data, WebView webView, Handler h, ShareCallbackInterface callback){
	    this.data = data;
        this.webView = webView;
        this.h = h;
        this.activityCallback = callback;
        // The interceptor reads callbackUrl when each navigation happens, not at construction.
        // That lets subclass constructors assign it after super() returns.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //если url содержит callback url
                if (url.contains(ShareModel.this.callbackUrl)) {
                    processWebViewUrl(url);
                    // Returning true stops the WebView from loading the callback URL itself.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
	}

    public WebView getWebView() {
        return webView;
    }

    protected void loadUrl(final String url, String userAgent) {
        final HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-agent", userAgent);
        // The header map is built on the caller's thread and handed to the loader.
        h.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url, headers);
            }
        });
    }

    protected void loadUrl(final String url) {
        h.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    public void post() {
        // False means posting mode: after getting a token, subclasses publish the post instead of
        // reporting the token.
        getToken = false;
    }

    public void getToken() {
        getToken = true;
    }

    /**
     * обработка url вида http://localhost/?code=123456
     */
    abstract void processWebViewUrl(String url);

}
