package com.zalsano.vanoord.activities;

import android.os.Bundle;

/**
 * The tutorial (action type 67): the content list of the tutorial items. It is started through
 * LooknFeelModel.TABLE without extras (MainActivity opens it once on the first start), so it sets
 * the action type the ContentListActivity reads.
 */
public class TutorialActivity extends ContentListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra(ACTION_TYPE, 67);
        super.onCreate(savedInstanceState);
    }
}
