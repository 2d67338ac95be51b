/*
 * Shows a read-only details screen for the bucket record named by the "id" extra. onCreate looks
 * the record up through the helper and builds every view in code inside a vertical LinearLayout.
 * That layout sits in a ScrollView that is attached to top_content_container only when the record
 * loads. The helper is released in the finally block on every path. initDetailsButton, addDivider
 * and initPriority each append to itemsContainer, so the order of calls in onCreate is the order
 * on screen. After a child screen reports an update or removal, a background check of the owning
 * user can close this screen with a removed result.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.BucketModel;
import com.zalsano.vanoord.tasks.AsyncTaskCompat;
import com.zalsano.vanoord.tasks.CheckAndDownloadImageTask;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.widgets.AdjustableImageView;
import com.zalsano.vanoord.widgets.StarView;

import java.text.DateFormat;

public class BucketOtherDetailsActivity extends BaseActivity
{
    /**
     * Stays -1 until a bucket loads; onPerformDiffUpdatedResult treats -1 as a missing user and
     * closes the screen.
     */
    private int userId = -1;
    private int id;
    private ScrollView scrollView;
    private LinearLayout itemsContainer;

    /**
     * The base_margin dimension in pixels, read only after a bucket loads; used for title and
     * description padding and for the priority icon margins.
     */
    private int baseMargin;

    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);

        scrollView = new ScrollView(this);
        SQLiteDataHelper helper = getHelperInternal(this);
        try
        {
            String title = getIntent().getStringExtra("title");
            // Falls back to LFUtils.getTitle when the intent carries no title or an empty one.
            setTitle(TextUtils.isEmpty(title) ? LFUtils.getTitle(65, helper) : title);

            id = getIntent().getIntExtra("id", -1);
            // Without an "id" extra nothing is built and the scroll view is never attached, so the
            // screen stays empty.
            if(id != -1)
            {
                BucketModel bucketModel = helper.getBucketsDAO().queryForId(id);
                if(bucketModel == null)
                {
                    // A missing record leaves through onBackPressed; the finally block still
                    // releases the helper.
                    onBackPressed();
                }
                else
                {
                    userId = bucketModel.getUserId();
                    itemsContainer = new LinearLayout(this);
                    itemsContainer.setOrientation(LinearLayout.VERTICAL);
                    scrollView.setBackgroundColor(getResources().getColor(R.color.background));
                    scrollView.addView(itemsContainer);
                    baseMargin = (int)getResources().getDimension(R.dimen.base_margin);
                    String description = bucketModel.getDescription();

                    final int imageId = bucketModel.getImageId();
                    // An imageId of 0 means no image. Otherwise the image view is added first so
                    // it sits at the top, and it is filled only when the download task reports
                    // true; on false it stays empty in the layout.
                    if(imageId != 0)
                    {
                        final AdjustableImageView image = new AdjustableImageView(this);
                        image.setAdjustViewBounds(true);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        image.setLayoutParams(layoutParams);
                        itemsContainer.addView(image);

                        new CheckAndDownloadImageTask(this, imageId, bucketModel.getImageUrl())
                        {
                            @Override
                            protected void onPostExecute(Boolean aBoolean)
                            {
                                super.onPostExecute(aBoolean);
                                if (aBoolean)
                                {
                                    AsyncImageLoader.displayImage(image, imageId);
                                }
                            }
                        }.execute();
                    }

                    TextView title1 = new TextView(this);
                    title1.setText(bucketModel.getTitle());
                    title1.setTextColor(getResources().getColor(R.color.black));
                    title1.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.details_title));
                    title1.setBackgroundColor(getResources().getColor(R.color.white));
                    // The bottom padding doubles when there is no description: with baseMargin 16
                    // it is 16 above a description and 32 when the title stands alone.
                    title1.setPadding(baseMargin, 2 * baseMargin, baseMargin, baseMargin * ((isVisible(description)) ? 1 : 2));
                    itemsContainer.addView(title1);


                    if(isVisible(description))
                    {
                        TextView descriptionText = new TextView(this);
                        descriptionText.setText(description);
                        descriptionText.setTextColor(getResources().getColor(R.color.black));
                        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.default_text_size));
                        descriptionText.setBackgroundColor(getResources().getColor(R.color.white));
                        descriptionText.setPadding(baseMargin, baseMargin, baseMargin, baseMargin);
                        itemsContainer.addView(descriptionText);
                    }

                    // A full-width divider with a shadow separates the text block from the detail
                    // rows that follow.
                    addDivider(true);
                    // The due date row appears only when a date is set, formatted in the time zone
                    // stored under the "eventsTimeZone" config key.
                    if (bucketModel.getDueDate() != null)
                    {
                        DateFormat df = DateUtils.getBucketWithTimeZone(ConfigUnits.getString(helper, "eventsTimeZone"));
                        String dateDue = df.format(bucketModel.getDueDate());
                        initDetailsButton(dateDue, R.drawable.ic_date, true);
                    }
                    // The priority row is always added; a priority of 0 shows five inactive stars.
                    initPriority(bucketModel.getPriority());

                    addDivider(false);
                    // "%%" yields a literal percent sign, so a status of 40 shows as "40%".
                    initDetailsButton(String.format("%s%%", bucketModel.getStatus()), R.drawable.ic_status, true);

                    // Unlike the due date, the achieved row is always shown and reads "N/A" when
                    // no achieved date is set.
                    String achievedDate = "N/A";
                    if(bucketModel.getAchievedDate() != null)
                    {
                        DateFormat df1 = DateUtils.getBucketWithTimeZone(ConfigUnits.getString(helper, "eventsTimeZone"));
                        achievedDate = df1.format(bucketModel.getAchievedDate());
                    }
                    initDetailsButton(achievedDate, R.drawable.ic_complete, true);
                    addDivider(true);

                    ViewGroup topContainer = (ViewGroup) findViewById(R.id.top_content_container);
                    topContainer.addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        }
        finally
        {
            if(helper != null) releaseHelperInternal();
        }
    }

    /**
     * Inflates details_item against itemsContainer without attaching it, so it gets that parent's
     * layout params, then adds it explicitly. Null or empty text adds nothing, not even the
     * trailing divider.
     */
    private void initDetailsButton(String text, int imgId, boolean isNeedDivider)
    {
        if(!TextUtils.isEmpty(text))
        {
            ViewGroup root = (ViewGroup)inflater.inflate(R.layout.details_item, itemsContainer, false);
            ((ImageView)root.findViewById(R.id.icon)).setImageResource(imgId);
            TextView textView = (TextView)root.findViewById(R.id.text);
            textView.setText(text);
            textView.setTextColor(getResources().getColor(R.color.black));
            itemsContainer.addView(root);
            if(isNeedDivider)
            {
                addDivider(false);
            }
        }
    }

    /**
     * True picks the full-width divider with a shadow, false the plain one; both are appended at
     * the end of itemsContainer.
     */
    private void addDivider(boolean isFull)
    {
        itemsContainer.addView(inflater.inflate(isFull? R.layout.details_divider_full_with_shadow : R.layout.details_divider, itemsContainer, false));
    }

    private boolean isVisible(String text)
    {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Builds an icon followed by five 24dp stars, centred vertically. Star i is active when value
     * > i, so a value of 3 lights the first three. Any value of 0 or less shows all inactive, and
     * 5 or more shows all active.
     */
    private void initPriority(int value)
    {
        LinearLayout priorityLayout = new LinearLayout(this);
        priorityLayout.setBackgroundColor(getResources().getColor(R.color.white));
        priorityLayout.setOrientation(LinearLayout.HORIZONTAL);
        ImageView priorityIcon = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(baseMargin, baseMargin, baseMargin, baseMargin);
        priorityIcon.setLayoutParams(layoutParams);


        priorityIcon.setBackgroundResource(R.drawable.ic_priority);
        priorityLayout.addView(priorityIcon);
        int starSize = LFUtils.getPixelsFromDp(this, 24);
        final int active = getResources().getColor(R.color.priority_active);
        final int inactive = getResources().getColor(R.color.priority_inactive);

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(starSize, starSize);
        layoutParams1.gravity = Gravity.CENTER_VERTICAL;
        for(int i = 0; i < 5; i++)
        {
            StarView starView = new StarView(this);
            starView.setColor((value > i) ? active : inactive);
            priorityLayout.addView(starView, layoutParams1);
        }
        itemsContainer.addView(priorityLayout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The user check runs only when the result data marks an update or a removal.
        if(isResultUpdated(data) || isResultRemoved(data))
        {
            onPerformDiffUpdatedResult();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPerformDiffUpdatedResult()
    {
        super.onPerformDiffUpdatedResult();
        new AsyncTaskCompat<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                // A userId of -1 short-circuits to false without calling NetworkingUtils, so the
                // screen then closes.
                return userId != -1 && NetworkingUtils.checkUserExist(BucketOtherDetailsActivity.this, userId);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean)
            {
                super.onPostExecute(aBoolean);
                if(!aBoolean)
                {
                    // Marks the result as removed so the caller can react, then closes this
                    // screen.
                    setResultRemoved();
                    finish();
                }
            }
        }.safeExecute();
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

    @Override
    public boolean isCrossNavigationProhibited()
    {
        return true;
    }
}
