/*
 * Shows a web page in a titled screen: the title comes from the intent's "title" extra, and when
 * Network reports a connection a WebViewFragment set to the "url" extra replaces the top content
 * container. Without a connection it shows a network-unavailable snack bar and closes itself two
 * seconds later. The other overrides give the base activity a plain frame layout, a visible action
 * bar and no top image animation.
 */
package com.zalsano.vanoord.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.fragments.WebViewFragment;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;

@SuppressWarnings("NullableProblems")
public class WebViewActivity extends BaseActivity {

    public static final String TITLE = "title";
    public static final String URL = "url";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getIntent().getStringExtra(TITLE));
        if (Network.isNetworkAvailable(this)) {
            getSupportFragmentManager().beginTransaction().replace(R.id.top_content_container,
                    new WebViewFragment().setUrl(getIntent().getStringExtra(URL))).commit();
        } else {
            CancelableSnackBar.show(getView(), this, getString(R.string.network_unavailable), -1).show();
            // Finishing is delayed by 2000 ms so the snack bar message can be seen before the
            // screen closes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 2000);
        }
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
    public boolean isSomeDetailsActivity() {
        return false;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }
}
