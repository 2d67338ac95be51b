/*
 * Lists every auction for the current language in a ListView fed by a cursor, and opens
 * AuctionDetails for a tapped row. When a details screen returns a result flagged updated or
 * removed, the query runs again and the adapter gets the new cursor. Each query borrows the
 * database helper and releases it in a finally block.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.AuctionsAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.LFUtils;

public class AuctionsListActivity extends BaseActivity {
    private AuctionsAdapter mAuctionsAdapter;
    /**
     * AuctionDetails also uses this column as its only projection, for the query that checks
     * whether an auction exists.
     */
    public static final String AUCTION_ID_COLUMN = "A._id";
    private final String COLUMNS[] = {
            AUCTION_ID_COLUMN,
            "localizedAuctionTitle",
            "localizedAuctionDescription",
            "E.image AS exhibitorImage",
            "F.image AS facilityImage"
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String title = getIntent().getStringExtra("title");
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(9, helper) : title);
        }
        finally {
            if(helper != null) {
                releaseHelperInternal();
            }
        }

        final ListView listView = findViewById(R.id.list_view);

        listView.setEmptyView(findViewById(R.id.empty_view));

        mAuctionsAdapter = new AuctionsAdapter(this, getCursor());
        listView.setAdapter(mAuctionsAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivityForResult(new Intent(AuctionsListActivity.this, AuctionDetails.class)
                        .putExtra("id", (int)id)
                        .putExtra("title", getIntent().getStringExtra("title")), 10001);
            }
        });
    }

    private Cursor getCursor() {
        Cursor cu = null;
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // The null arguments leave the auctions query unfiltered, so it covers every auction
            // in Global.currentLanguage.
            cu = helper.getPreparedQueries().getAuctions(Global.currentLanguage, null, null, null, COLUMNS);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        return cu;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both flags lead to the same full requery, which drops a removed auction from the list
        // and refreshes an updated one.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        // Does nothing if the adapter has not been created yet, since there is no list to refresh.
        if (this.mAuctionsAdapter == null) return;
        this.mAuctionsAdapter.changeCursor(this.getCursor());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.regular_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.list_activity;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return false;
    }

}
