/*
 * Shows one auction's image, loading the auction by the int "id" extra, and on a tap opens the
 * linked exhibitor or facility details for a result. A result flagged updated starts a background
 * reload of this auction. A result flagged removed, or a reload that finds no row, marks this
 * activity's own result removed and finishes, so the removal passes on to its caller. The
 * diffUpdateRun flag is shared by onBackPressed, the background task and its post-execute step.
 * Clearing it on back stops the post-execute step from acting on a screen the user is leaving.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.AuctionModel;
import com.zalsano.vanoord.tasks.BaseAsyncTask;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class AuctionDetails extends BaseActivity {
    private int mAuctionId;
    private String mTitle;
    private ImageView mImagePreview;
    private boolean diffUpdateRun = false;
    /**
     * When true, a tap on the image just finishes, returning to the details screen that launched
     * this one instead of opening another.
     */
    private boolean launchFromDetails;
    public static final String FROM_DETAILS = "from_details";
    private AuctionModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            Intent intent = getIntent();
            launchFromDetails = intent.getBooleanExtra(FROM_DETAILS, false);
            // The caller must put "id" as an int, as AuctionsListActivity does. The model loaded
            // from it is dereferenced right away, so it must name an existing auction.
            mAuctionId = intent.getExtras().getInt("id");
            model = helper.getAuctionDAO().queryForId(mAuctionId);
            mTitle = intent.getStringExtra("title");
            // A missing or empty title falls back to LFUtils.getTitle with the fixed argument 9.
            setTitle(TextUtils.isEmpty(mTitle) ? LFUtils.getTitle(9, helper) : mTitle);

            mImagePreview = findViewById(R.id.image);
            AsyncImageLoader.displayImage(mImagePreview, model.getImageId());
            mImagePreview.setOnClickListener(onClickListener);
            // If the auction shows the configured default auction image, the code simulates a tap,
            // opening the exhibitor or facility screen or finishing, and then presses back, so
            // this screen closes at once.
            if (ConfigUnits.getInt(helper, "imagesDefaultAuctionsId") == model.getImageId()) {
                mImagePreview.performClick();
                onBackPressed();
            }

        } finally {
            // The helper is released in finally, so it is freed even if the lookup or the image
            // setup throws.
            if (helper != null) {
                releaseHelperInternal();
            }

        }

    }

    @Override
    public void onBackPressed() {
        diffUpdateRun = false;
        super.onBackPressed();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (launchFromDetails) {
                finish();
            } else {
                // An exhibitor takes precedence. Otherwise the auction is assumed to have a
                // facility, since getFacility() is dereferenced without a check.
                if (AuctionDetails.this.model.getExhibitor() != null) {
                    startActivityForResult(new Intent(AuctionDetails.this, ExhibitorDetailsActivity.class)
                            .putExtra("id", model.getExhibitor().getId())
                            .putExtra("title", mTitle)
                            .putExtra("from_auctions", true), 10001);
                } else {
                    startActivityForResult(new Intent(AuctionDetails.this, FacilityDetailsActivity.class)
                            .putExtra("id", model.getFacility().getId())
                            .putExtra("title", mTitle)
                            .putExtra("from_auctions", true), 10001);
                }
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data)) {
            onPerformDiffUpdatedResult();
        } else if (isResultRemoved(data)) {
            setResultRemoved();
            finish();
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        new BaseAsyncTask<Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // This is set on the background thread and tells onPostExecute that this reload is
                // still wanted, unless onBackPressed clears it first.
                diffUpdateRun = true;
                SQLiteDataHelper helper = OpenHelperManager.getHelper(AuctionDetails.this, SQLiteDataHelper.class);
                Cursor cursor = null;
                try {
                    // A one-element id set limits the query to this auction. The cursor only tests
                    // whether the row still exists, and the model itself is reloaded through the
                    // DAO.
                    Set<Integer> test = new HashSet<>();
                    test.add(mAuctionId);
                    cursor = helper.getPreparedQueries().getAuctions(Global.currentLanguage, test, null, null, AuctionsListActivity.AUCTION_ID_COLUMN);
                    model = cursor.getCount() != 0 ? helper.getAuctionDAO().queryForId(mAuctionId) : null;
                } finally {
                    // The helper is released and the cursor closed whether or not the query
                    // throws.
                    if (helper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (cursor != null) {
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                }
                return null;
            }


            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // If back was pressed while the task ran, the flag is false and the result is
                // ignored, although the model field was already replaced.
                if (diffUpdateRun) {
                    if (model != null) {
                        AsyncImageLoader.displayImage(mImagePreview, model.getImage());
                    } else {
                        // A zero-row query means the auction is gone, so the removal is passed to
                        // the caller and this screen closes.
                        setResultRemoved();
                        finish();
                    }
                    diffUpdateRun = false;
                }
            }
        }.execute();
    }


    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.auction_details;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        // Unlike the list and dialog activities, this one reports itself to BaseActivity as a
        // details screen.
        return true;
    }

}
