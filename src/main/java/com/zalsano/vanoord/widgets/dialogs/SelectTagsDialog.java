/*
 * Shows a full-screen list of tags for one action type, grouped into sections by their
 * and_conditional value, and lets the user toggle them. The constructor reads colors and a
 * localized title from the database. Then init calls show(), which runs onCreate and builds the
 * list from getCursor, so every field onCreate reads must be set before init. Tag ids come from
 * getTagsIds, which both the list query and the cancel-all button use. Closing the dialog by save,
 * cancel-all or back always ends in listener.selected().
 */
package com.zalsano.vanoord.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.TagsCursorAdapter;
import com.zalsano.vanoord.adapters.sectionadapter.Sectionizer;
import com.zalsano.vanoord.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.LabelsModel;
import com.zalsano.vanoord.models.mainmodels.TagModel;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.HashSet;
import java.util.Set;

public class SelectTagsDialog extends ProgressDialog {

    private int interactiveTextColor;
    private int actionBarColor;

    public interface SelectListener {
        void selected();
        void cancel();
    }

    private String title;
    private SimpleSectionAdapter<Cursor> sectionAdapter;
    private TagsCursorAdapter mTagsAdapter;
    private SelectListener listener;
    private int actionType;
    private Button save;
    private boolean showCancelAllButton;
    private Button cancelAll;
    private int eventId;
    private boolean isSaveVisible = false;

    /**
     * Sets isSaveVisible on the first change the adapter reports; later changes leave it true.
     */
    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            if (!isSaveVisible) isSaveVisible = true;
        }
    };

    /**
     * Keys each row's section on the integer and_conditional column as text, so rows holding 0 and
     * 1 fall under sections titled "0" and "1". The cursor must carry that column, since
     * getColumnIndex returns -1 when it is absent.
     */
    private Sectionizer<Cursor> sectionizer = new Sectionizer<Cursor>() {

        @Override
        public String getSectionTitleForItem(Cursor instance) {

            return String.valueOf(instance.getInt(instance.getColumnIndex("and_conditional")));
        }
    };

    public SelectTagsDialog(Context context, int theme, int actionType, SelectListener listener, int currentEventId, boolean showCancelAllButton) {
        super(context, theme);
        this.actionType = actionType;
        this.listener = listener;
        this.eventId = currentEventId;
        this.showCancelAllButton = showCancelAllButton;

        // Each getHelper is paired with releaseHelper in the finally block, so the helper's
        // reference count drops back even if a lookup throws.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            interactiveTextColor = LFUtils.getListHeaderColor(dbHelper);
            actionBarColor = LFUtils.getActionBarColor(dbHelper);

            // Only the four action types below get a title. Any other value leaves title null, and
            // onCreate then leaves the title view as the layout defines it.
            switch (actionType) {
                case 15:
                    title = LabelsModel.getLabel(dbHelper, "FilterTitle_TouristInfoA");
                    break;
                case 30:
                    title = LabelsModel.getLabel(dbHelper, "FilterTitle_Horecas");
                    break;
                case 29:
                    title = LabelsModel.getLabel(dbHelper, "FilterTitle_Facilities");
                    break;
                case 27:
                    title = LabelsModel.getLabel(dbHelper, "FilterTitle_Events");
                    break;
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        init(context);
    }

    private void init(Context context) {
        // show() creates the dialog and runs onCreate before it returns, which is why the
        // constructor fills title, colors and actionType first. Afterwards the window is stretched
        // to full width and height and pinned to the top.
        show();
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

        // Dismissing with back reports through selected(), the same callback the save button uses,
        // so both paths reach the caller the same way.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.selected();
                }
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_tags_dialog);

        PinnedSectionListView list = (PinnedSectionListView) findViewById(R.id.list);
        list.setShadowColor(Color.WHITE);

        save = (Button) findViewById(R.id.save);
        // Clearing the transformation method shows the label in its own case instead of any
        // all-caps button style.
        save.setTransformationMethod(null);
        save.setTypeface(Typeface.DEFAULT);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.selected();
                }
                SelectTagsDialog.this.dismiss();
            }
        });

        cancelAll = (Button) findViewById(R.id.cancel_all);
        cancelAll.setTransformationMethod(null);
        cancelAll.setTypeface(Typeface.DEFAULT);
        cancelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes each tag from getTagsIds back with the final saveTag flag false. The
                // event-scoped flag is true only when eventId is non-zero.
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                try {
                    for (Integer tagId : getTagsIds(dbHelper)) {
                        dbHelper.getPreparedQueries().saveTag(tagId, actionType, eventId, eventId != 0, false);
                        // event tags are also kept under action type 1003
                        if (actionType == 27) {
                            dbHelper.getPreparedQueries().saveTag(tagId, 1003, eventId, eventId != 0, false);
                        }
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
                // Clicking save after the writes notifies the listener and dismisses the dialog,
                // so cancel-all finishes exactly like save.
                save.performClick();
            }
        });
        cancelAll.setVisibility(showCancelAllButton ? View.VISIBLE : View.GONE);

        // The cursor adapter gets actionType and eventId along with the cursor from getCursor. The
        // section adapter wraps it, splitting rows with sectionizer and coloring headers with
        // interactiveTextColor.
        mTagsAdapter = new TagsCursorAdapter(getContext(), getCursor(), actionType, eventId, true);
        mTagsAdapter.setListener(tagsListener);
        sectionAdapter = new SimpleSectionAdapter<>(getContext(), mTagsAdapter, R.layout.list_header_for_select_tags, R.id.title, sectionizer, interactiveTextColor, R.id.divider, true);

        list.setAdapter(sectionAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter's row id is narrowed to int before it is handed to clickOnItem.
                mTagsAdapter.clickOnItem(view, (int) id);
            }
        });

        if (!TextUtils.isEmpty(title)) {
            TextView titleTextView = (TextView) findViewById(R.id.title);
            titleTextView.setText(title);
            titleTextView.setBackgroundColor(actionBarColor);
            titleTextView.setVisibility(View.VISIBLE);
        }
    }

    private Cursor getCursor() {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // Limits the query to the ids from getTagsIds and projects TagModel.TAGS_COLUMNS,
            // which the sectionizer needs to include and_conditional. The helper is released
            // before the cursor is returned.
            return dbHelper.getPreparedQueries().tagsByIds(actionType, Global.currentLanguage, getTagsIds(dbHelper), -1, true, false, false, false, TagModel.TAGS_COLUMNS);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private Set<Integer> getTagsIds(SQLiteDataHelper dbHelper) {
        // Outside action type 27, the lookup is scoped to eventId. For 27 it unions ids stored
        // under 27 and under 1003, both queried with event 0 and the flag true. The HashSet drops
        // ids found in both; for example, {3, 5} and {5, 8} give {3, 5, 8}.
        if (actionType != 27) {
            return dbHelper.getPreparedQueries().tagsByActionType(actionType, null, null, eventId,
                    eventId != 0, Global.currentLanguage, false, false, false, null, null);
        } else {
            Set<Integer> tagIds = new HashSet<>();
            tagIds.addAll(dbHelper.getPreparedQueries().tagsByActionType(actionType, null, null, 0, true, Global.currentLanguage, false, false, false, null, null));
            tagIds.addAll(dbHelper.getPreparedQueries().tagsByActionType(1003, null, null, 0, true, Global.currentLanguage, false, false, false, null, null));
            return tagIds;
        }
    }
}
