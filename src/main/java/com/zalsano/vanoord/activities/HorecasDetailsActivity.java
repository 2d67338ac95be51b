package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.HorecasModel;
import com.zalsano.vanoord.models.mainmodels.LocationModel;
import com.zalsano.vanoord.sharing.ObjectToShare;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.tasks.BaseAsyncTask;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.DetailsWebView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Details screen for one horeca item (action type 30), loaded from the database in a background
 * task and rebuilt by setData() each time that task finishes. The location row opens the floor
 * map on the item's booth.
 */
public class HorecasDetailsActivity extends BaseActivity {
    public static final String GROUP_ID = "group_id";

    private int id;
    private int groupId;

    private int interactiveTextColor;
    private int maxFullInfoHeight;

    private String title;
    private String fullInfo;
    private String location;
    private String tags;

    private boolean initDataRun = false;
    private boolean shareEnabled;
    private boolean isLocationFictive = false;
    private boolean isDefaultImage;

    private HorecasModel model;

    private ViewGroup itemsContainer;
    private ViewGroup stickyContainer;
    private TextView titleView;
    private ImageView image;
    private ImageView fullDescriptionArrow;
    private DetailsWebView fullDescriptionWebView;
    private LayoutInflater inflater;

    private InitDataTask initDataTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String titleSaved = getIntent().getStringExtra("title");

        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            setTitle(TextUtils.isEmpty(titleSaved) ? LFUtils.getTitle(30, dbHelper) : titleSaved);
            shareEnabled = ConfigUnits.getBoolean(dbHelper, "sharingEnabled");
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        itemsContainer = (ViewGroup) this.findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) this.findViewById(R.id.sticky_container);
        titleView = (TextView) this.findViewById(R.id.title);
        image = (ImageView) this.findViewById(R.id.image);
        fullDescriptionArrow = (ImageView) this.findViewById(R.id.full_description_arrow);
        fullDescriptionArrow.setOnClickListener(onClickListener);
        inflater = LayoutInflater.from(this);
        initDataTask = new InitDataTask();
        initDataTask.safeExecute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.tourist_details;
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
        return true;
    }

    @Override
    public void onBackPressed() {
        // A task that is still running then skips setData().
        if (initDataTask != null) {
            initDataRun = false;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (isResultUpdated(data)) {
            onPerformDiffUpdatedResult();
        }
    }

    /**
     * Runs on the background thread and reads every field setData() uses.
     */
    private void initData() {
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            Bundle extras = getIntent().getExtras();
            id = extras.getInt("id");
            // -1: opened without a category (floor map, search), so the diff-update check tests
            // the item's visibility instead of its category
            groupId = extras.getInt(GROUP_ID, -1);
            model = dbHelper.getHorecasDao().queryForId(id);
            tags = dbHelper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, 30, false);

            // the collapsed description is about 7 text lines high
            double oneScreenHeight = 7 - 0.1;
            maxFullInfoHeight = (int) (oneScreenHeight * getResources().getDimension(R.dimen.default_text_size));

            interactiveTextColor = LFUtils.getInteractiveTextColor(dbHelper);

            title = model.getTitle();
            fullInfo = model.getFullInfo();
            location = generateLocations();

            isDefaultImage = ConfigUnits.getInt(dbHelper, "imagesDefaultHorecaId") == model.getImageId();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Runs again after every diff update, so the containers are cleared first.
     */
    private void setData() {
        itemsContainer.removeAllViews();
        stickyContainer.removeAllViews();

        if (isVisible(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (isDefaultImage) {
            image.setVisibility(View.GONE);
        } else {
            AsyncImageLoader.displayImage(image, model.getImageId());
        }

        if (isVisible(fullInfo)) {
            initWebView();
        }

        if (isVisible(location) || isVisible(tags)) {
            addDivider(true);
        }

        // A fictive location is shown in black and opens no map.
        initDetailsButton(location, R.id.locations, !isLocationFictive, R.drawable.ic_map,
                onClickListener, isVisible(tags));
        initDetailsButton(tags, -1, false, R.drawable.ic_tags, null, false);

        if (shareEnabled) {
            addDivider(true);
            createShareView();
        }
    }

    /**
     * The location's title when it is on a visible, non-overview floor and is visible itself;
     * otherwise "" (no location row).
     */
    private String generateLocations() {
        LocationModel locationModel = model.getLocation();
        if (locationModel != null && locationModel.getFloor() != null
                && !locationModel.getFloor().isOverview() && locationModel.isVisible()
                && locationModel.getFloor().isVisible()) {
            isLocationFictive = locationModel.isFictive();
            return locationModel.getTitle();
        }
        return "";
    }

    private void createShareView() {
        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layout.addView(ViewUtils.createShareButton(this, onClickListener), params);

        SQLiteDataHelper dbHelper = getHelperInternal(this);
        try {
            layout.setBackgroundColor(dbHelper.getPreparedQueries().getLooknFeelColor(String.valueOf(106), 1));
        } finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
        stickyContainer.addView(layout);
    }

    /**
     * An empty value adds nothing. An actionId of -1 keeps the inflated view's own id.
     */
    private void initDetailsButton(String value, int actionId, boolean isActionActive, int iconId,
                                   View.OnClickListener onClickListener, boolean skipDivider) {
        if (!TextUtils.isEmpty(value)) {
            ViewGroup actionLayout = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
            ImageView icon = (ImageView) actionLayout.findViewById(R.id.icon);
            icon.setImageResource(iconId);
            TextView textView = (TextView) actionLayout.findViewById(R.id.text);
            textView.setText(value);
            if (actionId != -1) {
                textView.setId(actionId);
            }
            if (onClickListener != null) {
                textView.setOnClickListener(onClickListener);
            }
            if (isActionActive) {
                textView.setTextColor(interactiveTextColor);
                textView.setLinkTextColor(interactiveTextColor);
            } else {
                textView.setTextColor(getResources().getColor(R.color.black));
            }

            itemsContainer.addView(actionLayout);

            if (skipDivider) {
                addDivider(false);
            }
        }
    }

    private void addDivider(boolean isFullWithShadow) {
        itemsContainer.addView(inflater.inflate(isFullWithShadow ?
                R.layout.details_divider_full_with_shadow :
                R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(String value) {
        return !TextUtils.isEmpty(value);
    }

    /**
     * Clamps the description to maxFullInfoHeight, with the expand arrow, once its first layout
     * gives it a height.
     */
    private void initWebView() {
        fullDescriptionWebView = (DetailsWebView) this.findViewById(R.id.full_description_web_view);
        fullDescriptionWebView.setInteractiveTextColor(interactiveTextColor);
        ((View) fullDescriptionWebView.getParent()).setVisibility(View.VISIBLE);
        fullDescriptionWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (fullDescriptionWebView.getHeight() > 0) {
                    if (fullDescriptionWebView.getHeight() > maxFullInfoHeight) {
                        fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxFullInfoHeight));
                        fullDescriptionArrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_down_black));
                        fullDescriptionArrow.setVisibility(View.VISIBLE);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        fullDescriptionWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        fullDescriptionWebView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });
        fullDescriptionWebView.loadDataWithBaseURL("file://" + Environment.getExternalStorageDirectory(),
                fullInfo, "text/html", "utf-8", null);
    }

    /**
     * Reloads the item when it is still shown after the update; otherwise reports it removed and
     * closes.
     */
    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();
        new BaseAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                diffUpdateRun = true;
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(HorecasDetailsActivity.this,
                        SQLiteDataHelper.class);
                Cursor c = null;
                Cursor subC = null;
                try {
                    if (groupId != -1) {
                        Set<Integer> groupIds = new HashSet<Integer>();
                        groupIds.add(groupId);
                        c = dbHelper.getPreparedQueries().categoriesInHorecas(Global.currentLanguage, groupIds,
                                null, new String[]{"localizedCategoryTitle"});
                        if (c.getCount() == 0) {
                            return false;
                        }
                        Set<Integer> itemIds = new HashSet<Integer>();
                        itemIds.add(id);
                        subC = dbHelper.getPreparedQueries().horecasByCategory(Global.currentLanguage,
                                groupId, itemIds, null);
                        return subC.getCount() != 0;
                    } else {
                        HorecasModel model = dbHelper.getHorecasDao().queryForId(id);
                        return model != null && model.isVisible();
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                    if (c != null && !c.isClosed()) {
                        c.close();
                    }
                    if (subC != null && !subC.isClosed()) {
                        subC.close();
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean keepData) {
                super.onPostExecute(keepData);
                if (diffUpdateRun) {
                    if (keepData) {
                        initDataTask = new InitDataTask();
                        initDataTask.safeExecute();
                    } else {
                        setResultRemoved();
                        finish();
                    }
                }
            }
        }.execute();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share:
                    ObjectToShare objectToShare = new ObjectToShare(model.getTitle(),
                            model.getFullInfo(), null, model.getTitle(), "");
                    startActivityForResult(new Intent(HorecasDetailsActivity.this, ShareActivity.class)
                            .putExtra("quickshare", true)
                            .putExtra("message_object", objectToShare), 0);
                    break;
                case R.id.locations:
                    if (!isLocationFictive) {
                        ActivityUnits.openFloorMapActivity(HorecasDetailsActivity.this, model.getLocation().getId());
                    }
                    break;
                case R.id.full_description_arrow:
                    fullDescriptionWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            (fullDescriptionWebView.getHeight() > maxFullInfoHeight) ? maxFullInfoHeight :
                                    LinearLayout.LayoutParams.WRAP_CONTENT));
                    fullDescriptionArrow.setImageDrawable(getResources().getDrawable(
                            fullDescriptionWebView.getHeight() > maxFullInfoHeight ?
                                    R.drawable.ic_arrow_down_black : R.drawable.ic_arrow_up_black));
                    break;
                default:
                    break;
            }
        }
    };

    private class InitDataTask extends AsyncTaskCompat<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            updateProgressBarVisibility(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            initDataRun = true;
            initData();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (initDataRun) {
                setData();
                updateProgressBarVisibility(false);
            }
        }
    }
}
