/*
 * Presents one invitation for the user to accept or decline. A single database row supplies a
 * person's name, photo, company, position, sector and expertise, plus an optional score, the date
 * and times, and a message. The yes and no buttons send the answer through ReviewInviteTask. The
 * host Activity must implement UpdateInvitationsListener, which is told when an answer has been
 * sent successfully. The constructor calls show(), which runs onCreate and its query, so
 * invitationId is stored first. currentUserId is found during onCreate and later sent with the
 * answer.
 */
package com.zalsano.vanoord.widgets.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.tasks.ReviewInviteTask;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.utils.ViewUtils;
import com.zalsano.vanoord.widgets.CircularImageView;
import com.zalsano.vanoord.widgets.CustomProgressDialog;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class ReviewInviteDialog extends ProgressDialog {
    /**
     * Projection passed to getInvitations. The values are read back below through getColumnIndex,
     * so an entry here and its lookup must be changed together.
     */
    private final String[] COLUMNS = new String[]{
            "I._id",
            "M.title",
            "startTime",
            "endTime",
            "rating",
            "position",
            "company",
            "full_name",
            "first_name",
            "last_name",
            "name_insertion",
            "U._id",
            "U.image",
            "sector",
            "expertise",
            "I.description",
    };
    /**
     * Row to display and to answer. It is set in init before show(), so onCreate can query it.
     */
    private int invitationId;
    private TextView score;
    /**
     * Format string for the score line, filled with the rating as an integer.
     */
    private String scorePattern;
    private TextView titleView;
    /**
     * Pattern with three slots, filled with the date, the start time and the end time.
     */
    private String datePattern;
    private CircularImageView image;
    private LinearLayout companyView;
    private LinearLayout positionView;
    private LinearLayout expertiseView;
    private LinearLayout sectorView;
    private UpdateInvitationsListener reviewListener;
    /**
     * Id of the local user from ensureSelfUserExist, used both to filter the query and to send the
     * answer.
     */
    private int currentUserId;
    /**
     * yes accepts and no declines; both go through reviewInvite, which checks the network first.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.yes:
                    reviewInvite(true);
                    break;
                case R.id.no:
                    reviewInvite(false);
                    break;
            }
        }
    };

    public ReviewInviteDialog(Context context, final int invitationId) {
        super(context);
        init(context, invitationId);
    }

    private void init(Context context, int invitationId) {
        // Any context that cannot receive invitationsUpdated is refused with
        // IllegalArgumentException. The context is also cast to Activity further down.
        if (context instanceof UpdateInvitationsListener) {
            reviewListener = (UpdateInvitationsListener) context;
        } else {
            throw new IllegalArgumentException("Activity must implement interface");
        }
        this.invitationId = invitationId;
        show();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.CENTER;
        int margin = (int) context.getResources().getDimension(R.dimen.base_margin);
        // Window width minus one margin on each side: a 1080 px window with a 16 px margin gives
        // 1048 px. lp.y then shifts the centered window down by one margin.
        lp.width = (int) ImageUtils.getXWindowSize((Activity) context) - 2 * margin;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.y = margin;
        window.setAttributes(lp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.review_invite_dialog);
        scorePattern = getContext().getString(R.string.invite_score);
        // The three-slot text is passed as the argument of the invite_for string. If that string
        // read For %s, the result would be For %s | %s - %s, ready for the date, start and end.
        datePattern = String.format(getContext().getString(R.string.invite_for), "%s | %s - %s");
        ViewUtils.setDetailsHeaderImage(getContext(), findViewById(R.id.header));
        titleView = (TextView) findViewById(R.id.title);
        image = (CircularImageView) findViewById(R.id.image);
        companyView = (LinearLayout) findViewById(R.id.company);
        positionView = (LinearLayout) findViewById(R.id.position);
        sectorView = (LinearLayout) findViewById(R.id.sector);
        expertiseView = (LinearLayout) findViewById(R.id.expertise);
        SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(getContext(),
                SQLiteDataHelper.class);
        Cursor cursor = null;
        try {
            // Makes sure a local user row exists and gets its id before the query needs it.
            currentUserId = NetworkingUtils.ensureSelfUserExist(sqLiteDataHelper);
            cursor = sqLiteDataHelper.getPreparedQueries().getInvitations(Global.currentLanguage, invitationId, currentUserId, false, COLUMNS);
            // With no matching row the dialog is closed at once, and the buttons are never wired.
            if (cursor.moveToFirst()) {
                int startTimeIndex = cursor.getColumnIndex("startTime");
                int endTimeIndex = cursor.getColumnIndex("endTime");
                int scoreIndex = cursor.getColumnIndex("rating");
                int imageIndex = cursor.getColumnIndex("image");
                int positionIndex = cursor.getColumnIndex("position");
                int companyIndex = cursor.getColumnIndex("company");
                int sectorIndex = cursor.getColumnIndex("sector");
                int expertiseIndex = cursor.getColumnIndex("expertise");
                String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
                String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
                String insertion = cursor.getString(cursor.getColumnIndex("name_insertion"));
                // Without a last name, the stored full name is shown. Otherwise the first name, an
                // optional insertion and the last name are joined by single spaces, so A, van and
                // B give A van B.
                if (TextUtils.isEmpty(lastName)) {
                    titleView.setText(cursor.getString(cursor.getColumnIndex("full_name")));
                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append(firstName);
                    if (!TextUtils.isEmpty(insertion)) {
                        builder.append(' ');
                        builder.append(insertion);
                    }
                    if (!TextUtils.isEmpty(lastName)) {
                        builder.append(' ');
                        builder.append(lastName);
                    }
                    titleView.setText(builder.toString());
                }
                image.setBorderColor(getContext().getResources().getColor(R.color.action_bar_and_top_cel));
                image.setBorderWidth(LFUtils.getPixelsFromDp(getContext(), 2));
                // The photo gets a fixed border color 2 dp wide and is loaded by its stored id.
                AsyncImageLoader.displayImage(image, cursor.getInt(imageIndex));
                String text;
                // Company, position, sector and expertise rows follow the same rule. A row is
                // shown with its text and icon, and its arrow hidden, only when its column is
                // non-empty. Otherwise it is set to GONE so it takes no space.
                if (isVisible(text = cursor.getString(companyIndex))) {
                    ((TextView) companyView.findViewById(R.id.text)).setText(text);
                    ((ImageView) companyView.findViewById(R.id.icon)).setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_company_white));
                    companyView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    companyView.setVisibility(View.VISIBLE);
                } else {
                    companyView.setVisibility(View.GONE);
                }
                if (isVisible(text = cursor.getString(positionIndex))) {
                    ((TextView) positionView.findViewById(R.id.text)).setText(text);
                    ((ImageView) positionView.findViewById(R.id.icon)).setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_position_white));
                    positionView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    positionView.setVisibility(View.VISIBLE);
                } else {
                    positionView.setVisibility(View.GONE);
                }
                if (isVisible(text = cursor.getString(sectorIndex))) {
                    ((TextView) sectorView.findViewById(R.id.text)).setText(text);
                    ((ImageView) sectorView.findViewById(R.id.icon)).setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_sector_white));
                    sectorView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    sectorView.setVisibility(View.VISIBLE);
                } else {
                    sectorView.setVisibility(View.GONE);
                }
                if (isVisible(text = cursor.getString(expertiseIndex))) {
                    ((TextView) expertiseView.findViewById(R.id.text)).setText(text);
                    ((ImageView) expertiseView.findViewById(R.id.icon)).setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_expertise_white));
                    expertiseView.findViewById(R.id.arrow).setVisibility(View.GONE);
                    expertiseView.setVisibility(View.VISIBLE);
                } else {
                    expertiseView.setVisibility(View.GONE);
                }
                score = (TextView) findViewById(R.id.score);
                score.setText(String.format(scorePattern, cursor.getInt(scoreIndex)));
                // The score text is always filled in, but it is visible only when the config flag
                // scoreEnabled is true.
                score.setVisibility(ConfigUnits.getBoolean(sqLiteDataHelper, "scoreEnabled") ? View.VISIBLE : View.GONE);
                String startTime = cursor.getString(startTimeIndex);
                String endTime = cursor.getString(endTimeIndex);
                // Any failure while parsing or formatting the times is logged. The date view keeps
                // what the layout gave it, and the dialog stays open.
                try {
                    Date start = DateUtils.parseSqlDate(startTime);
                    Date end = DateUtils.parseSqlDate(endTime);
                    TextView date = ((TextView) findViewById(R.id.date));
                    date.setText(String.format(datePattern,
                            DateUtils.PROGRAMS_TO_DATE.format(start),
                            DateUtils.format(getContext(),
                                    DateUtils.Type.SCHEDULE,
                                    start, false, null, Global.currentLanguage),
                            DateUtils.format(getContext(),
                                    DateUtils.Type.SCHEDULE,
                                    end, false, null, Global.currentLanguage)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TextView desc = (TextView) findViewById(R.id.description);
                // The description is made visible only when non-empty; otherwise the view keeps
                // the visibility the layout gave it.
                if (!TextUtils.isEmpty(text = cursor.getString(cursor.getColumnIndex("description")))) {
                    desc.setVisibility(View.VISIBLE);
                    desc.setText(text);
                }
                View yes = findViewById(R.id.yes);
                yes.setOnClickListener(onClickListener);
                View no = findViewById(R.id.no);
                no.setOnClickListener(onClickListener);
            } else {
                dismiss();
            }
        } finally {
            // Cursor and helper are released on every path, including the dismiss for a missing
            // row and any exception thrown while filling the views.
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Needs network; without it, only a snack bar is shown. The task gets the invitation, the
     * current user and the answer. On success the host is told through invitationsUpdated, this
     * dialog closes and a success snack bar appears. On failure the dialog stays open with no
     * message. The progress dialog is closed in both cases.
     */
    private void reviewInvite(boolean acceptInvite) {
        if (Network.isNetworkAvailable(getContext())) {
            final CustomProgressDialog customProgressDialog = new CustomProgressDialog(getContext());
            // Like the one in the login dialog, this progress dialog shows itself when made and is
            // dismissed when the task ends.
            customProgressDialog.setCancelable(false);
            new ReviewInviteTask(getContext(), invitationId, currentUserId, acceptInvite) {
                @Override
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);
                    if (success) {
                        reviewListener.invitationsUpdated();
                        dismiss();
                        CancelableSnackBar bar = CancelableSnackBar.show(getWindow().getDecorView(),
                                getContext(),
                                getContext().getString(R.string.send_review_invite_success),
                                Snackbar.LENGTH_LONG);
                        bar.show();
                    }
                    customProgressDialog.dismiss();
                }
            }.execute();
        } else {
            CancelableSnackBar bar = CancelableSnackBar.show(
                    getWindow().getDecorView(),
                    getContext(),
                    getContext().getString(R.string.network_unavailable),
                    Snackbar.LENGTH_SHORT);
            bar.show();
        }
    }

    /**
     * True for any non-null, non-empty text, which decides whether a detail row is shown.
     */
    private boolean isVisible(String text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Implemented by the host Activity and called only after an answer has been sent successfully.
     */
    public interface UpdateInvitationsListener {
        void invitationsUpdated();
    }
}
