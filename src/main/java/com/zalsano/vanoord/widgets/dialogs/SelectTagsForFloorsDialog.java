/*
 * Shows a full-screen checklist of the tags whose ids the caller passes in, and hands back the ids
 * left checked. The constructor loads and sorts TagModel rows, marks those found in checkedIds,
 * and reads colors and a title. init then calls show(), which runs onCreate and builds the list
 * over that same tags list. Save and back both go through returnSelectedTags, which collects
 * checked ids from the models, while cancel-all reports null instead of a set.
 */
package com.zalsano.vanoord.widgets.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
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
import com.zalsano.vanoord.adapters.TagsAdapter;
import com.zalsano.vanoord.adapters.sectionadapter.Sectionizer;
import com.zalsano.vanoord.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.LabelsModel;
import com.zalsano.vanoord.models.mainmodels.TagModel;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.LocalizationUtils;
import com.zalsano.vanoord.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SelectTagsForFloorsDialog extends ProgressDialog {

    private int interactiveTextColor;
    private int actionBarColor;

    public interface SelectListener {
        void selected(HashSet<Integer> checkedIds);
        void cancel();
    }

    private List<TagModel> tags;
    private String title;
    private SimpleSectionAdapter<TagModel> sectionAdapter;
    private SelectListener listener;
    private Button save;
    private boolean showCancelAllButton;
    private Button cancelAll;

    /**
     * Keys sections on the text form of isAndConditional, so tags sharing that value are listed
     * together under one header.
     */
    private Sectionizer<TagModel> sectionizer = new Sectionizer<TagModel>() {

        @Override
        public String getSectionTitleForItem(TagModel instance) {
            return String.valueOf(instance.isAndConditional());
        }
    };

    public SelectTagsForFloorsDialog(Context context, int theme, int actionType, HashSet<Integer> allTagsIds, HashSet<Integer> checkedIds, SelectListener listener, boolean showCancelAllButton) {
        super(context, theme);
        this.listener = listener;
        this.showCancelAllButton = showCancelAllButton;

        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // Joins the ids into one comma-separated string, e.g. {4, 7} becomes "4, 7", and
            // passes it to an in clause on _id. LocalizationUtils.filter then works on the loaded
            // list before it is sorted by order and then by title.
            tags =  dbHelper.getTagsDAO().queryBuilder().where().in("_id", TextUtils.join(", ", allTagsIds)).query();
            LocalizationUtils.filter(tags);
            Collections.sort(tags, TagModel.getComparator(TagModel.SortParameter.BY_ORDER,  TagModel.SortParameter.BY_TITLE));

            // Check marks are set only when checkedIds has entries. With null or an empty set,
            // each tag keeps whatever checked state it was loaded with.
            if (checkedIds != null && !checkedIds.isEmpty()) {
                for (TagModel tag : tags) {
                    tag.setChecked(checkedIds.contains(tag.getId()));
                }
            }

            interactiveTextColor = LFUtils.getListHeaderColor(dbHelper);
            actionBarColor = LFUtils.getActionBarColor(dbHelper);

            // Only action types 3 and 29 get a title. Other values leave title null, and onCreate
            // then leaves the title view alone.
            switch (actionType) {
                case 3:
                    title = LabelsModel.getLabel(dbHelper, "FilterTitle_Floors");
                    break;
                case 29:
                    title = LabelsModel.getLabel(dbHelper, "FilterTitle_Floors_For_Facility");
                    break;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        init(context);
    }

    private void init(Context context) {
        // show() runs onCreate before it returns, so tags, colors and title must already be
        // loaded. Then the window is stretched to full width and height and pinned to the top.
        show();
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wlp);

        // Dismissing with back returns the current checks, the same result the save button
        // produces.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                returnSelectedTags();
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
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                returnSelectedTags();
                SelectTagsForFloorsDialog.this.dismiss();
            }
        });

        cancelAll = (Button) findViewById(R.id.cancel_all);
        cancelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Passing null rather than a set lets the listener tell cancel-all apart from
                    // a save with nothing checked, which yields an empty set.
                    listener.selected(null);
                }
                SelectTagsForFloorsDialog.this.dismiss();
            }
        });
        cancelAll.setVisibility(showCancelAllButton ? View.VISIBLE : View.GONE);

        // The adapter receives the same tags list instance, so returnSelectedTags reads checked
        // flags from the very objects the list displays.
        final TagsAdapter adapter = new TagsAdapter(getContext(), tags, true, 0);

        sectionAdapter = new SimpleSectionAdapter<>(getContext(), adapter, R.layout.list_header_for_select_tags, R.id.title, sectionizer, interactiveTextColor, R.id.divider, true);

        list.setAdapter(sectionAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                adapter.clickOnItem(view);
            }
        });

        if (!TextUtils.isEmpty(title)) {
            TextView titleTextView = (TextView) findViewById(R.id.title);
            titleTextView.setText(title);
            titleTextView.setBackgroundColor(actionBarColor);
            titleTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing without a listener. Otherwise it walks tags in sorted order and collects the
     * ids whose isChecked is true, giving an empty set when none are checked.
     */
    private void returnSelectedTags() {
        if (listener != null) {
            HashSet<Integer> checkedIds = new HashSet<>();
            for (TagModel tag : tags) {
                if (tag.isChecked()) {
                    checkedIds.add(tag.getId());
                }
            }
            listener.selected(checkedIds);
        }
    }
}
