package com.zalsano.vanoord.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.BucketModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.CheckAndDownloadImageTask;
import com.zalsano.vanoord.tasks.SendBucketGoalTask;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.utils.PhotoPickUnits;
import com.zalsano.vanoord.widgets.dialogs.CancelableSnackBar;

import java.util.Calendar;
import java.util.Date;

/**
 * Creates a goal of the user's bucket list, or edits the goal "id": title, description, how far
 * it is done (100 % completes it), priority, due date, privacy and a photo from the camera or the
 * gallery. SendBucketGoalTask saves it and stores the server's copy; the screen then closes with
 * the result updated. Other users' goals open in BucketOtherDetailsActivity.
 */
public class BucketDetailsActivity extends BaseActivity {

    private EditText title, description;
    private TextView statusText;
    private SeekBar status;
    private RatingBar priority;
    private Button dueDateButton;
    private CheckBox isPrivate;
    private ImageView photo;

    /**
     * -1 for a new goal.
     */
    private int id;
    private int imageId;
    private Date dueDate;
    private String timeZone;
    private Uri logoUri;
    private boolean imageChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getIntent().getIntExtra("id", -1);

        photo = (ImageView) findViewById(R.id.bucket_goal_photo);
        title = (EditText) findViewById(R.id.bucket_goal_title);
        description = (EditText) findViewById(R.id.bucket_goal_description);
        statusText = (TextView) findViewById(R.id.bucket_goal_status_text);
        status = (SeekBar) findViewById(R.id.bucket_goal_status);
        priority = (RatingBar) findViewById(R.id.bucket_goal_priority);
        dueDateButton = (Button) findViewById(R.id.bucket_goal_due_date);
        isPrivate = (CheckBox) findViewById(R.id.bucket_goal_private);
        findViewById(R.id.bucket_goal_add_photo).setOnClickListener(onClickListener);
        findViewById(R.id.bucket_goal_save).setOnClickListener(onClickListener);
        dueDateButton.setOnClickListener(onClickListener);
        status.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                statusText.setText(getString(R.string.bucket_goal_status, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        statusText.setText(getString(R.string.bucket_goal_status, 0));

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            String titleExtra = getIntent().getStringExtra("title");
            setTitle(TextUtils.isEmpty(titleExtra) ? LFUtils.getTitle(65, helper) : titleExtra);
            timeZone = ConfigUnits.getString(helper, "eventsTimeZone");
            isPrivate.setVisibility(ConfigUnits.getBoolean(helper, "isBucketPrivateEnabled") ? View.VISIBLE : View.GONE);

            if (id != -1) {
                BucketModel goal = helper.getBucketsDAO().queryForId(id);
                if (goal == null) {
                    finish();
                    return;
                }
                title.setText(goal.getTitle());
                description.setText(goal.getDescription());
                status.setProgress(goal.getStatus());
                priority.setRating(goal.getPriority());
                isPrivate.setChecked(goal.isPrivate());
                dueDate = goal.getDueDate();
                showPhoto(goal.getImageId(), goal.getImageUrl());
            }
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        showDueDate();
    }

    private void showPhoto(final int goalImageId, String url) {
        imageId = goalImageId;
        if (goalImageId == 0) {
            return;
        }
        photo.setVisibility(View.VISIBLE);
        new CheckAndDownloadImageTask(this, goalImageId, url) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result && !imageChanged) {
                    AsyncImageLoader.displayImage(photo, goalImageId);
                }
            }
        }.execute();
    }

    private void showDueDate() {
        dueDateButton.setText(dueDate == null ? getString(R.string.bucket_goal_due_date)
                : DateUtils.getBucketWithTimeZone(timeZone).format(dueDate));
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bucket_goal_add_photo:
                    PhotoPickUnits.choose(BucketDetailsActivity.this, imageId != 0 || logoUri != null ? removePhoto : null);
                    break;
                case R.id.bucket_goal_due_date:
                    pickDueDate();
                    break;
                case R.id.bucket_goal_save:
                    save();
                    break;
            }
        }
    };

    private Runnable removePhoto = new Runnable() {
        @Override
        public void run() {
            logoUri = null;
            imageId = 0;
            imageChanged = true;
            photo.setImageDrawable(null);
            photo.setVisibility(View.GONE);
        }
    };

    private void pickDueDate() {
        final Calendar calendar = Calendar.getInstance();
        if (dueDate != null) {
            calendar.setTime(dueDate);
        }
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                dueDate = calendar.getTime();
                showDueDate();
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri picked = PhotoPickUnits.getPickedUri(this, requestCode, resultCode, data);
        if (picked != null) {
            logoUri = picked;
            imageChanged = true;
            photo.setVisibility(View.VISIBLE);
            PhotoPickUnits.preview(this, photo, picked);
        }
    }

    private void save() {
        String goalTitle = title.getText().toString().trim();
        if (goalTitle.length() == 0) {
            title.setError(getString(R.string.bucket_goal_title_empty));
            return;
        }
        if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.show(getView(), this, R.string.network_unavailable, 0).show();
            return;
        }

        BucketModel goal = new BucketModel();
        goal.setTitle(goalTitle);
        goal.setDescription(description.getText().toString().trim());
        goal.setStatus(status.getProgress());
        goal.setPriority((int) priority.getRating());
        goal.setIsPrivate(isPrivate.isChecked());
        goal.setDueDate(dueDate);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // Without a networking user the goal belongs to the device (user 0 and its token).
            int userId = NetworkingUtils.ensureSelfUserExist(helper);
            goal.setUserId(userId == -1 ? 0 : userId);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }

        new SendBucketGoalTask(this, goal, id, logoUri, imageChanged) {
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    setResultUpdated();
                    finish();
                }
            }
        }.execute();
    }

    @Override
    public int getContentViewId() {
        return R.layout.bucket_goal_details;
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
    public boolean isCrossNavigationProhibited() {
        return true;
    }
}
