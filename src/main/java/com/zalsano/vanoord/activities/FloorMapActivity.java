package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.fragments.FloorMapFragment;

/**
 * The floor map module (action type 3) and the map opened from a details screen's location row:
 * hosts a FloorMapFragment, which reads the "title" and "booths" extras itself. Started with
 * CLEAR_TOP, so a running instance gets the new booths through onNewIntent.
 */
public class FloorMapActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.top_content_container, new FloorMapFragment()).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        FloorMapFragment fragment = getFloorMapFragment();
        if (fragment != null) {
            fragment.onNewIntent(intent);
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        FloorMapFragment fragment = getFloorMapFragment();
        if (fragment != null) {
            fragment.onPerformDiffUpdatedResult();
        }
    }

    private FloorMapFragment getFloorMapFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.top_content_container);
        return fragment instanceof FloorMapFragment ? (FloorMapFragment) fragment : null;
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
