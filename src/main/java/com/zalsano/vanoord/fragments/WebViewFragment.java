/*
 * Hosts a WebView that loads the URL given through setUrl, with JavaScript and DOM storage on. Its
 * WebViewClient keeps links inside the view and shows the progress view from a page's start to its
 * finish. A key listener sends the back key to the page's history while there is any. The WebView
 * is destroyed together with the fragment's view.
 */
package com.zalsano.vanoord.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsano.vanoord.R;

/**
 * Shows a web page (web containers, registration pages): links open inside the view, the back key
 * goes back in the page's history first, and a progress bar shows while a page loads.
 */
public class WebViewFragment extends BaseFragment {

    private static final String URL = "url";

    private WebView webView;
    private View progress;

    /**
     * Replaces the whole arguments bundle. It must be called before onCreateView, which reads the
     * URL from it.
     */
    public WebViewFragment setUrl(String url) {
        Bundle arguments = new Bundle();
        arguments.putString(URL, url);
        setArguments(arguments);
        return this;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_view_fragment, container, false);
        progress = view.findViewById(R.id.web_progress);
        webView = (WebView) view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets this WebView load the link itself instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Both the down and the up event are consumed while history exists, but only the
                // up goes back, so one press moves back one page.
                if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        webView.goBack();
                    }
                    return true;
                }
                // Without history the key is passed on, so the screen handles back as usual.
                return false;
            }
        });

        webView.loadUrl(getArguments().getString(URL));
        return view;
    }

    @Override
    public void onDestroyView() {
        // The WebView goes with its view; onCreateView builds a new one and loads the URL again.
        webView.destroy();
        super.onDestroyView();
    }
}
