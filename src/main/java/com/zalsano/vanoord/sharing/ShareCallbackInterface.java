/*
 * Receives a share result code with optional data and shows or hides the WebView.
 */
package com.zalsano.vanoord.sharing;

public interface ShareCallbackInterface {

    void setResponseCode(int code, String data);
    void showWebView();
    void hideWebView();

}
