/*
 * Builds a grid of home-screen module buttons, two per row, from look-and-feel rows whose ids
 * arrive in the arguments. onCreate reads those ids and the button style, and onCreateView returns
 * an empty vertical container. onActivityCreated fills that container from a database cursor,
 * styling each button by the code looked up for its action type. Clicking a button either opens
 * the host's navigation drawer or goes to that action type's module. Three action types get count
 * badges that updateBadge can refresh later, and the host activity must implement
 * OpenNavigationDrawerInterface or onActivityCreated throws.
 */
package com.zalsano.vanoord.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.LooknFeelModel;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.BadgeView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class MainButtonsFragment extends BaseFragment {


    /**
     * Argument keys read in onCreate; the type-one layout and height are used only when ARG_TYPE
     * equals TYPE_ONE, and any other value gives type two.
     */
    public final static String MODEL_IDS = "model_ids";
    public final static String ARG_TYPE = "type";
    public final static int TYPE_ONE = 1001;
    public final static int TYPE_TWO = 1002;


    /**
     * When the column counter reaches this value, the previous row is complete and a new one is
     * started.
     */
    private final int COUNT_OF_COLUMNS = 2;
    /**
     * Projection for the button query; the loop reads actionType and localizedLFTitle by column
     * name.
     */
    private final String[] COLUMNS = {"_id", "actionType", "localizedLFTitle"};
    private BadgeView messagesBadge;
    private LayoutInflater inflater;
    private LinearLayout view;
    /**
     * The row being filled; createNewRow replaces it and the loop attaches it to view when it is
     * complete.
     */
    private LinearLayout row;
    private BadgeView matchesBadge;
    private int[] modelIds;
    private BadgeView publicMessagesBadge;
    private OpenNavigationDrawerInterface openNavigationDrawerInterface;
    private boolean isButtonTypeOne;

    private View.OnClickListener moduleButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the action type stored on the button when it was built.
            int actionType = (Integer) view.getTag();
            // Action type 60 opens the drawer instead of navigating, and only once the host has
            // been bound in onActivityCreated.
            if (actionType == 60) {
                if (openNavigationDrawerInterface != null)
                    openNavigationDrawerInterface.open();
            } else {
                // The helper is held only long enough to look up the module's title for the
                // navigation call.
                SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
                try {
                    ActivityUnits.goToModuleByActionType(actionType, getActivity(), LFUtils.getTitle(actionType, helper), null);
                } finally {
                    if (helper != null)
                        OpenHelperManager.releaseHelper();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must carry MODEL_IDS, since onActivityCreated iterates over this array.
        modelIds = getArguments().getIntArray(MODEL_IDS);
        isButtonTypeOne = getArguments().getInt(ARG_TYPE) == TYPE_ONE;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int margin = (int) inflater.getContext().getResources().getDimension(R.dimen.base_margin_half);
        view = new LinearLayout(inflater.getContext());
        view.setOrientation(LinearLayout.VERTICAL);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // No bottom padding is set; each row supplies its own height.
        view.setPadding(margin, margin, margin, 0);
        return view;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Checked here because the activity is attached by now; the cast just below relies on this
        // check.
        if (!(getActivity() instanceof OpenNavigationDrawerInterface))
            throw new IllegalArgumentException("Activity must implement OpenNavigationDrawerInterface interface");

        openNavigationDrawerInterface = (OpenNavigationDrawerInterface) getActivity();

        inflater = LayoutInflater.from(getActivity());

        SQLiteDataHelper helper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            SQLiteDataHelper.PreparedQueries preparedQueries = helper.getPreparedQueries();
            int visibleCount = LFUtils.getHomeButtonsCountOnPage(helper);
            Cursor cursor = null;
            // Row height follows the button style chosen in onCreate.
            int height = (int) getActivity().getResources().getDimension(isButtonTypeOne ?
                    R.dimen.home_button_height_type_one : R.dimen.home_button_height_type_two);
            // MATCH_PARENT width with weight 1 makes the cells of a row share its width equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);

            // A set copy of the argument ids, shadowing the field, is what the query takes.
            Set<Integer> modelIds = new HashSet<>();
            for (int id : this.modelIds)
                modelIds.add(id);

            // The first row is created up front; later rows only when the previous one is full.
            createNewRow(height);

            int currentColumn = 0;
            cursor = preparedQueries.getLooknFeelButtons(Global.currentLanguage, modelIds, COLUMNS);
            try {
                if (cursor.moveToFirst()) {
                    int actionTypeIdx = cursor.getColumnIndex("actionType");
                    int titleIdx = cursor.getColumnIndex("localizedLFTitle");
                    do {
                        // Two cells mean the previous row is full and already attached, so a fresh
                        // row starts and the counter resets.
                        if (currentColumn == COUNT_OF_COLUMNS) {
                            createNewRow(height);
                            currentColumn = 0;
                        }
                        int actionType = cursor.getInt(actionTypeIdx);

                        // The first entry for this action type is the look-and-feel code used
                        // below for the background color, icon and font color.
                        String code = LooknFeelModel.TABLE.get(actionType)[0];

                        View button = inflater.inflate(this.isButtonTypeOne ?
                                R.layout.button_type_one : R.layout.button_type_two, null);
                        button.setVisibility(View.VISIBLE);
                        LinearLayout buttonLayout = (LinearLayout) button.findViewById(R.id.button);
                        buttonLayout.setTag(actionType);
                        buttonLayout.setOnClickListener(moduleButtonListener);

                        LFUtils.setBgDrawable(buttonLayout, LFUtils
                                .getMaskedSelector(preparedQueries.getLooknFeelColor(code, 1)));
                        ImageView icon = (ImageView) buttonLayout.findViewById(R.id.image);
                        icon.setImageDrawable(LFUtils.getDrawableForImage(getActivity(), preparedQueries.getLooknFeelImage(
                                code, 22, LFUtils.getScreenDpi(getActivity()))));
                        TextView nameView = (TextView) buttonLayout.findViewById(R.id.title);
                        nameView.setText(cursor.getString(titleIdx));
                        nameView.setTextColor(LFUtils.getFontColor(helper, code));

                        row.addView(button, params);

                        // Only these three action types keep a badge reference; updateBadge then
                        // fills it from the stored count.
                        if (actionType == 63) {
                            messagesBadge = createBadge(button);
                            updateBadge(actionType);
                        }

                        if (actionType == 61) {
                            publicMessagesBadge = createBadge(button);
                            updateBadge(actionType);
                        }

                        if (actionType == 55) {
                            matchesBadge = createBadge(button);
                            updateBadge(actionType);
                        }

                        // A second cell completes a row, so it is attached; a first cell that is
                        // also the last, or when visibleCount is 1, gets an empty weighted filler
                        // to stay at half width, e.g. five buttons give rows [1,2], [3,4], [5,
                        // filler].
                        if (currentColumn == 1) {
                            view.addView(row);
                        } else if (cursor.isLast() || visibleCount == 1) {
                            View v = new View(getActivity());
                            v.setLayoutParams(params);
                            row.addView(v);
                            view.addView(row);
                        }
                        currentColumn++;
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    private void createNewRow(int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                height);
        row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutParams(params);
    }

    /**
     * Returns true only when a badge was created for this action type; any other type, or a type
     * whose button was never built, returns false and changes nothing.
     */
    public boolean updateBadge(int actionType) {
        BadgeView badge = null;
        switch (actionType) {
            case 55:
                badge = matchesBadge;
                break;
            case 63:
                badge = messagesBadge;
                break;
            case 61:
                badge = publicMessagesBadge;
                break;
        }
        if (badge != null) {
            SQLiteDataHelper helper = getHelperInternal();
            try {
                setTextInBadge(badge, LFUtils.getBadgeCount(actionType, helper));
            } finally {
                if (helper != null)
                    releaseHelperInternal();
            }

            return true;
        }
        return false;
    }

    private void setTextInBadge(BadgeView badge, int count) {
        if (badge != null) {
            if (count > 0) {
                // Single digits are padded with spaces, e.g. 5 shows as " 5 " and 12 as "12"; a
                // zero or negative count hides the badge.
                String text = count < 10 ? " %d " : "%d";
                badge.setText(String.format(text, count));
                badge.show();
            } else {
                badge.hide();
            }
        }
    }

    public BadgeView createBadge(View target) {
        BadgeView badge = new BadgeView(getActivity(), target);
        badge.setTextAppearance(getActivity(), R.style.BadgeHome);
        badge.setBadgePosition(2);
        badge.setTextColor(getResources().getColor(R.color.badge_text_home));
        badge.setBackgroundResource(R.drawable.badge_home);

        int margin = (int) getResources().getDimension(R.dimen.badge_home);
        badge.setBadgeMargin(margin);

        int paddingBesideImage = LFUtils.getPixelsFromDp(getActivity(), 2);
        // The top padding is the negative half of the side padding, e.g. 2dp at 4px gives -2px,
        // which pulls the text upward.
        int paddingAboveImage = -(int)(paddingBesideImage / 2.0);
        badge.setPadding(paddingBesideImage, paddingAboveImage, paddingBesideImage, 0);
        badge.setGravity(Gravity.CENTER);
        return badge;
    }

    public interface OpenNavigationDrawerInterface {
        void open();
    }
}
