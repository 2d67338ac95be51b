/*
 * Shows a full-screen list of tags for one action type, sectioned by localized tag group title,
 * and saves or clears the selection through the database. The constructor reads colors and a title
 * and counts the tag groups for the current language. That count, groupsCount, then picks the
 * header layout, the section adapter's last flag and the last argument to the tag id query. init
 * calls show(), which runs onCreate and builds the list, so groupsCount and the other fields must
 * be set first. Save, cancel-all and back each end in listener.selected().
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
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Set;

public class SelectTagsWithGroupsDialog extends ProgressDialog {

    private int listHeaderColor;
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
    private String tagsWithoutGroupHeader;
    private int groupsCount;
    private boolean isSaveVisible = false;

    private TagsCursorAdapter.TagsListener tagsListener = new TagsCursorAdapter.TagsListener() {
        @Override
        public void onChanged() {
            if (!isSaveVisible) isSaveVisible = true;
        }
    };

    /**
     * Rows with a null or empty group title go under the tags_without_group string, so ungrouped
     * tags share one section.
     */
    private Sectionizer<Cursor> sectionizer = new Sectionizer<Cursor>() {

        @Override
        public String getSectionTitleForItem(Cursor instance) {
            String localizedGroupTitle = instance.getString(instance.getColumnIndex("localizedTagGroupTitle"));
            return TextUtils.isEmpty(localizedGroupTitle) ? tagsWithoutGroupHeader : localizedGroupTitle;
        }
    };

    public SelectTagsWithGroupsDialog(Context context, int theme, int actionType, SelectListener listener, int currentEventId, boolean showCancelAllButton) {
        super(context, theme);
        this.actionType = actionType;
        this.listener = listener;
        this.eventId = currentEventId;
        this.showCancelAllButton = showCancelAllButton;
        // Loaded here, before show() runs onCreate, so the sectionizer has its fallback header
        // ready when the list first binds rows.
        tagsWithoutGroupHeader = getContext().getString(R.string.tags_without_group);

        Cursor groups = null;
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            listHeaderColor = LFUtils.getListHeaderColor(dbHelper);
            interactiveTextColor = LFUtils.getListHeaderColor(dbHelper);
            actionBarColor = LFUtils.getActionBarColor(dbHelper);

            // Only 62 and 66 get a title. Any other action type leaves title null and the title
            // view as the layout defines it.
            switch (actionType) {
                case 62:
                    title = LabelsModel.getLabel(dbHelper, "FilterTitle_Users");
                    break;
                case 66:
                    title = LabelsModel.getLabel(dbHelper, "FilterTitle_Timeline");
                    break;
            }

            // The two booleans select groups for action type 62 or 66. Only the row count is kept,
            // and the cursor is closed in finally before the helper is released.
            groups = dbHelper.getPreparedQueries().getTagGroups(Global.currentLanguage, null, actionType == 62, actionType == 66);
            groupsCount = groups.getCount();
        } finally {
            if (groups != null && !groups.isClosed()) {
                groups.close();
            }
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        init(context);
    }

    private void init(Context context) {
        // show() runs onCreate before it returns, which is why groupsCount and the title are
        // computed first. The window is then stretched to full width and height and pinned to the
        // top.
        show();
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

        // Dismissing with back reports through selected(), just as the save button does.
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
        if (groupsCount == 0) {
            list.setShadowColor(Color.WHITE);
        }
        list.setShadowColor(listHeaderColor);

        save = (Button) findViewById(R.id.save);
        save.setTransformationMethod(null);
        save.setTypeface(Typeface.DEFAULT);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.selected();
                }
                SelectTagsWithGroupsDialog.this.dismiss();
            }
        });

        cancelAll = (Button) findViewById(R.id.cancel_all);
        cancelAll.setTransformationMethod(null);
        cancelAll.setTypeface(Typeface.DEFAULT);
        cancelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Writes each tag from getTagsIds back with the final saveTag flag false,
                // event-scoped only when eventId is non-zero. It then clicks save so the listener
                // is told and the dialog closes.
                SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
                try {
                    for (Integer tagId : getTagsIds(dbHelper)) {
                        dbHelper.getPreparedQueries().saveTag(tagId, actionType, eventId, eventId != 0, false);
                    }
                } finally {
                    if (dbHelper != null) {
                        OpenHelperManager.releaseHelper();
                    }
                }
                save.performClick();
            }
        });
        cancelAll.setVisibility(showCancelAllButton ? View.VISIBLE : View.GONE);

        mTagsAdapter = new TagsCursorAdapter(getContext(), getCursor(), actionType, eventId, true);
        mTagsAdapter.setListener(tagsListener);
        // With no groups, it uses the select-tags header layout and passes true as the last flag.
        // With one or more groups, it switches to list_header and passes false. listHeaderColor
        // colors the headers either way.
        sectionAdapter = new SimpleSectionAdapter<>(getContext(), mTagsAdapter, groupsCount == 0 ? R.layout.list_header_for_select_tags : R.layout.list_header, R.id.title, sectionizer, listHeaderColor, R.id.divider, groupsCount == 0);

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
        // localizedTagGroupTitle must stay in this projection because the sectionizer reads it
        // from every row; without it, getColumnIndex would return -1.
        String[] columns = {"T._id", "localizedTagsTitle", "localizedTagGroupTitle"};

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // Limits the query to the ids from getTagsIds. The helper is released before the
            // cursor goes to the adapter.
            return dbHelper.getPreparedQueries().tagsByIds(actionType, Global.currentLanguage, getTagsIds(dbHelper), -1, false, true, false, false, columns);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private Set<Integer> getTagsIds(SQLiteDataHelper dbHelper) {
        // The last argument is true only when at least one tag group exists, so this lookup
        // depends on the count the constructor stored before init.
        return dbHelper.getPreparedQueries().tagsByActionType(actionType, null, null, eventId,
                eventId != 0, Global.currentLanguage, false, false, false, null, groupsCount > 0);
    }
}
