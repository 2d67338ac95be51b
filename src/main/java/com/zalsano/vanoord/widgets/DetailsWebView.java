package com.zalsano.vanoord.widgets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView for the HTML description on details screens: transparent so the screen shows through,
 * links drawn in the interactive text colour, and a tapped link opened outside the app.
 */
public class DetailsWebView extends WebView {

    private int interactiveTextColor = Color.BLUE;

    public DetailsWebView(Context context) {
        super(context);
        setup();
    }

    public DetailsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        setBackgroundColor(Color.TRANSPARENT);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
    }

    public void setInteractiveTextColor(int interactiveTextColor) {
        this.interactiveTextColor = interactiveTextColor;
    }

    /**
     * Puts a style rule for links in front of the HTML, so they show in the interactive colour.
     */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        String style = String.format("<style type=\"text/css\">a{color:#%06X;}</style>",
                interactiveTextColor & 0xFFFFFF);
        super.loadDataWithBaseURL(baseUrl, style + (data != null ? data : ""), mimeType, encoding, historyUrl);
    }
}
