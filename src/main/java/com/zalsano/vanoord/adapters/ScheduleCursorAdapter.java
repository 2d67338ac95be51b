/*
 * Shows schedule programs from a database cursor as list rows: a title, a time-and-location line,
 * a speakers line, an invitation state and a favourite star. Columns that come straight from the
 * cursor are bound at once in bindView. Speakers and location come from extra queries run on
 * short-lived threads, and the results are posted back to two Handlers. The Handlers write them to
 * the row only if the recycled view still carries the same program id, then store them in per-id
 * caches so later binds skip the query. Tapping the star flips the stored favourite flag and
 * notifies the hosting context through UpdateFragmentListener.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.InvitationModel;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.StarView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Date;

public class ScheduleCursorAdapter extends CursorAdapter {

    private Context context;
    private LayoutInflater inflater;

    private UpdateFragmentListener updateFragmentListener;

    private boolean isExternalFavoritesEnabled;

    /**
     * Resolved once from the constructor's cursor, so any cursor swapped in later must have the
     * same column layout; getColumnIndex gives -1 for a missing column.
     */
    private final int titleIndex, startDateIndex, endDateIndex, idIndex, favoriteIndex, userForMeetings, generalIndex, stateIndex;

    private int favoriteActive;
    private int favoriteInactive;

    private int invitationUnknownColor;
    private int invitationAcceptedColor;
    private int invitationDeclinedColor;
    private String invitationUnknownText;
    private String invitationAcceptedText;
    private String invitationDeclinedText;

    private ProgramModel model;

    /**
     * Keyed by program id and filled only by the Handlers; an empty string in speakersCache means
     * the lookup ran and found no speakers, so later binds hide the line without querying again.
     */
    private final SparseArrayCompat<String> speakersCache = new SparseArrayCompat<>();
    private final SparseArrayCompat<String> subTitleCache = new SparseArrayCompat<>();

    private final String[] SPEAKER_COLUMNS = new String[]{"localizedSpeakerFirstName", "localizedSpeakerFullName", "insertion"};

    /**
     * The star's view id is the program id and its tag the row's ViewHolder, both set in bindView.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try {
                // The current row is read from the database rather than the cursor, so the toggle
                // works from the stored flag even if the cursor has not been requeried yet.
                model = helper.getProgramsDAO().queryForId(v.getId());
                if (!model.isGeneral()) {
                    boolean isFavorite = model.isFavorite();
                    ((ViewHolder) v.getTag()).favorite.setColor(isFavorite ? favoriteInactive : favoriteActive);
                    model.setFavorite(!isFavorite);
                    helper.getProgramsDAO().update(model);
                    // The program's start time lets the listener work out which list pages to
                    // refresh.
                    updateFragmentListener.updateListFragments(model.getStartTime());
                }
            } finally {
                if (helper != null)
                    OpenHelperManager.releaseHelper();
            }
        }
    };

    /**
     * The context must implement UpdateFragmentListener or this throws IllegalArgumentException;
     * colours and strings are read here once rather than on every bind.
     */
    public ScheduleCursorAdapter(Context context, Cursor c) {
        super(context, c, true);
        inflater = LayoutInflater.from(context);
        this.context = context;
        titleIndex = c.getColumnIndex("localizedProgramsTitle");
        startDateIndex = c.getColumnIndex("startTime");
        endDateIndex = c.getColumnIndex("endTime");
        idIndex = c.getColumnIndex("_id");
        favoriteIndex = c.getColumnIndex("favorite");
        userForMeetings = c.getColumnIndex("usedForMeetings");
        generalIndex = c.getColumnIndex("general");
        stateIndex = c.getColumnIndex("meeting_state");

        if (context instanceof ScheduleCursorAdapter.UpdateFragmentListener) {
            updateFragmentListener = (ScheduleCursorAdapter.UpdateFragmentListener) context;
        } else {
            throw new IllegalArgumentException("Activity must implement UpdateFragmentListener interface");
        }

        // Every OpenHelperManager.getHelper in this class is paired with releaseHelper in a
        // finally block, so the shared helper's reference count returns to its earlier value even
        // when a query throws.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            isExternalFavoritesEnabled = ConfigUnits.getBoolean(helper, "externalFavoritesEnabled");
            favoriteActive = LFUtils.getFavoriteListColor(true, helper, context);
            favoriteInactive = LFUtils.getFavoriteListColor(false, helper, context);
        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }
        invitationUnknownColor = context.getResources().getColor(R.color.invitation_pending);
        invitationAcceptedColor = context.getResources().getColor(R.color.invitation_accepted);
        invitationDeclinedColor = context.getResources().getColor(R.color.invitation_declined);
        invitationUnknownText = context.getString(R.string.invitation_pending);
        invitationAcceptedText = context.getString(R.string.invitation_accepted);
        invitationDeclinedText = context.getString(R.string.invitation_declined);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.schedule_list_row, parent, false);

        final ViewHolder vh = new ViewHolder();
        view.setTag(vh);

        vh.title = (TextView) view.findViewById(R.id.title);
        vh.subTitle = (TextView) view.findViewById(R.id.sub_title);
        vh.subTitle2 = (TextView) view.findViewById(R.id.sub_title_2);
        vh.state = (TextView) view.findViewById(R.id.sub_title_3);
        vh.favorite = (StarView) view.findViewById(R.id.favorite);

        // One listener serves every row; it identifies the row from the id and tag that bindView
        // puts on the star.
        vh.favorite.setOnClickListener(onClickListener);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final ViewHolder vh = (ViewHolder) view.getTag();
        final String title = cursor.getString(titleIndex);
        final String startTime = cursor.getString(startDateIndex);
        final String endTime = cursor.getString(endDateIndex);
        final int id = cursor.getInt(idIndex);

        vh.title.setText(title);
        // The star's view id carries the program id that onClick passes to queryForId, and its tag
        // lets onClick reach this row's holder to recolour the star.
        vh.favorite.setId(id);
        vh.favorite.setTag(vh);
        vh.favorite.setColor(cursor.getInt(favoriteIndex) == 1 ? favoriteActive : favoriteInactive);

        // Speakers: cached value or resolved in the background
        vh.subTitle2.setTag(id);
        // The id tag set just above is what speakersHandler compares against. On a cache miss a
        // new thread starts, so fast scrolling can start several threads for the same id before
        // the first result is cached.
        String speakersList = speakersCache.get(id);
        if (speakersList != null) {
            if (TextUtils.isEmpty(speakersList)) {
                vh.subTitle2.setVisibility(View.GONE);
                vh.subTitle2.setText(null);
            } else {
                vh.subTitle2.setVisibility(View.VISIBLE);
                vh.subTitle2.setText(speakersList);
            }
        } else
            new SmoothSpeakerResolver(vh.subTitle2, id).start();

        // Time range and location
        String subTitleValue = subTitleCache.get(id);
        // Tagging before the resolver starts lets subTitleHandler tell whether the row has been
        // recycled by the time the location arrives.
        vh.subTitle.setTag(id);
        if (subTitleValue != null) {
            vh.subTitle.setText(subTitleValue);
        } else {

            StringBuilder buffer = new StringBuilder();
            Date startTimeValue;
            Date endTimeValue;
            // Both dates are parsed before anything is appended, so if either fails the exception
            // is only printed and the resolver still runs with an empty time text.
            try {
                startTimeValue = DateUtils.parseSqlDate(startTime);
                endTimeValue = DateUtils.parseSqlDate(endTime);
                buffer.append(DateUtils.format(context, DateUtils.Type.SCHEDULE, startTimeValue, false, null, Global.currentLanguage));
                buffer.append(" - ").append(DateUtils.format(context, DateUtils.Type.SCHEDULE, endTimeValue, false, null, Global.currentLanguage));
            } catch (Exception e) {
                e.printStackTrace();
            }
            new SmoothSubTitleResolver(vh.subTitle, id, buffer.toString()).start();
        }
        // A positive usedForMeetings value shows the invitation line; zero hides it.
        int state = cursor.getInt(userForMeetings);
        if (state > 0) {
            // valueOf needs the stored text to match an InvitationModel.State constant name
            // exactly; any other value throws IllegalArgumentException.
            InvitationModel.State invitationState = InvitationModel.State.valueOf(cursor.getString(stateIndex));
            switch (invitationState) {
                case UNKNOWN:
                    vh.state.setText(invitationUnknownText);
                    vh.state.setTextColor(invitationUnknownColor);
                    break;
                case ACCEPTED:
                    vh.state.setText(invitationAcceptedText);
                    vh.state.setTextColor(invitationAcceptedColor);
                    break;
                case DECLINED:
                    vh.state.setText(invitationDeclinedText);
                    vh.state.setTextColor(invitationDeclinedColor);
                    break;
            }
            vh.state.setVisibility(View.VISIBLE);

        } else {
            vh.state.setVisibility(View.GONE);
        }


    }

    /**
     * Runs on a SmoothSpeakerResolver thread, not the UI thread, and gets its own helper for the
     * query.
     */
    private String getSpeakers(int id) {
        String speakers;
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            speakers = helper.getPreparedQueries().getSpeakersListForSchedule(Global.currentLanguage, id);
        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }
        return speakers;
    }

    /**
     * Runs on a SmoothSubTitleResolver thread and returns the location name in the current
     * language for the program id.
     */
    private String getLocation(int id) {
        String location;
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            location = helper.getPreparedQueries().getLocationNameForSchedules(Global.currentLanguage, id);

        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }
        return location;
    }

    private class ViewHolder {
        TextView title;
        TextView subTitle;
        TextView subTitle2;
        TextView state;
        StarView favorite;
    }

    /**
     * Runs the location query off the UI thread, then posts a message to subTitleHandler with what
     * set to the program id and obj holding the target view, the finished text and the id.
     */
    private class SmoothSubTitleResolver extends Thread {

        private int id;
        private TextView tv;
        private String time;

        private SmoothSubTitleResolver(TextView tv, int id, String time) {
            this.tv = tv;
            this.id = id;
            this.time = time;
        }

        @Override
        public void run() {
            String location = getLocation(id);
            // For time text T and location L the message carries "T, L"; an empty or null location
            // leaves just T.
            subTitleHandler.sendMessage(subTitleHandler.obtainMessage(id, new Object[]{tv, !TextUtils.isEmpty(location) ? String.format("%s, %s", time, location) : time, id}));
        }
    }

    private class SmoothSpeakerResolver extends Thread {

        private int id;
        private TextView tv;

        private SmoothSpeakerResolver(TextView tv, int id) {
            this.tv = tv;
            this.id = id;
        }

        @Override
        public void run() {
            // A null speakers list counts as empty in the handler; it is cached as null, which get
            // reads as a miss, so that row is queried again on its next bind.
            speakersHandler.sendMessage(speakersHandler.obtainMessage(id, new Object[]{tv, getSpeakers(id), id}));
        }
    }

    // Results are applied only if the view still shows the same program (views get recycled)
    private final Handler speakersHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Object[] object = (Object[]) msg.obj;
            TextView iv = (TextView) object[0];
            // The boxed id and the Integer tag are compared by value; on a mismatch the result is
            // dropped without caching, and the program is queried again when it is next bound.
            if (object[2].equals(iv.getTag())) {
                String speakerList = (String) object[1];
                if (TextUtils.isEmpty(speakerList)) {
                    iv.setVisibility(View.GONE);
                    iv.setText(null);
                } else {
                    iv.setVisibility(View.VISIBLE);
                    iv.setText(speakerList);
                }
                speakersCache.put(msg.what, speakerList);
            }
        }
    };

    /**
     * Like speakersHandler, it is created while the adapter is built, so it is tied to that
     * thread's Looper and handleMessage touches views only on that thread.
     */
    private final Handler subTitleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Object[] object = (Object[]) msg.obj;
            TextView iv = (TextView) object[0];
            if (object[2].equals(iv.getTag())) {
                String text = (String) object[1];
                iv.setText(text);
                subTitleCache.put(msg.what, text);
            }
        }
    };


    /**
     * Implemented by the context passed to the constructor and called after each favourite toggle
     * on a non-general program.
     */
    public interface UpdateFragmentListener {
        public void updateListFragments(Date startTime);
    }

}
