/*
 * Hosts a single MapFragment in the plain frame layout, titled from the ActivityUnits.TITLE extra.
 */
package com.zalsano.vanoord.activities;

import android.os.Bundle;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.fragments.MapFragment;
import com.zalsano.vanoord.utils.ActivityUnits;

/**
 * Shows one place on a map (ActivityUnits.goToMap): MapFragment reads the latitude and longitude
 * extras itself; the title extra names the screen.
 */
public class MapActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(ActivityUnits.TITLE));
        // The fragment is added only on a fresh start; after a configuration change the restored
        // MapFragment is already in the container and works from the same intent.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.top_content_container, new MapFragment()).commit();
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.frame_container_layout;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }
}
