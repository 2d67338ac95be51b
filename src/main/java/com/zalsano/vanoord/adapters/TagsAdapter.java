/*
 * Shows a list of TagModel items as rows with a title and a checkbox, and toggles them on click.
 * getView fills each row and tags it with the tag id and its MessageBoardTagsWrapper, which looks
 * up the title and checkbox views once and keeps them. The checked state comes from the database
 * when actionType is 1005 and from the model's own flag otherwise. clickOnItem, called with a row
 * view, flips the model's flag, updates the checkbox, notifies the listener and, for actionType
 * 1005, writes the new state to the database.
 */
package com.zalsano.vanoord.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.TagModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

public class TagsAdapter extends ArrayAdapter<TagModel> {

    private LayoutInflater inflater = null;

    private MessageBoardTagsWrapper wrapper = null;

    /**
     * The list passed to the constructor; getView and clickOnItem read and change its models
     * directly.
     */
    private final List<TagModel> list;

    private ArrayList<Integer> savedTags = new ArrayList<Integer>();
    private TagsListener listener;
    private boolean newTypeOfTags;

    /**
     * Decides where checkbox state is kept and which saved-tag keys are read and written; the
     * values 1005 and 27 take special paths below.
     */
    private int actionType;

    public TagsAdapter(Context context, List<TagModel> list, boolean newTypeOfTags, int actionType) {
        super(context, newTypeOfTags ? R.layout.tags_row_new : R.layout.tags_row, list);
        this.newTypeOfTags = newTypeOfTags;
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        this.actionType = actionType;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            row = inflater.inflate(newTypeOfTags ? R.layout.tags_row_new : R.layout.tags_row, parent, false);
            // The wrapper is stored under the plain tag here, but read back with the R.id.view
            // key; that keyed tag is only set further down in this method
            // (row.setTag(R.id.view, wrapper)).
            wrapper = new MessageBoardTagsWrapper(row);
            row.setTag(wrapper);
        } else {
            wrapper = (MessageBoardTagsWrapper) row.getTag(R.id.view);
        }

        TagModel model = list.get(position);
        // For 1005 each bind queries the database, so the checkbox shows the stored state rather
        // than the model flag.
        if (actionType == 1005) {
            wrapper.getCheckbox().setChecked(isSaved(model.getId()));
        } else {
            wrapper.getCheckbox().setChecked(model.isChecked());
        }

        wrapper.getTags().setText(model.getTitle());
        // clickOnItem uses this id tag to find the model, so a row must have passed through this
        // method before it is clicked.
        row.setTag(R.id.id, model.getId());
        row.setTag(R.id.view, wrapper);

        return row;

    }

    class MessageBoardTagsWrapper {

        private TextView tag = null;
        private CheckBox checker = null;
        private View base = null;

        public MessageBoardTagsWrapper(View base) {
            super();
            this.base = base;
        }

        public TextView getTags() {
            if (tag == null) {
                tag = (TextView) base.findViewById(R.id.textViewTags);
            }
            return tag;
        }

        public CheckBox getCheckbox() {
            if (checker == null) {
                checker = (CheckBox) base.findViewById(R.id.checkBoxTags);
            }
            return checker;
        }

    }

    public void clickOnItem(View v) {
        // Throws if the row has no R.id.id tag, because a null tag cannot be unboxed to int.
        int id = (Integer) v.getTag(R.id.id);

        TagModel selectedTag = null;
        // A linear search by id where the first match wins; an unknown id leaves everything
        // unchanged.
        for (TagModel tag : list) {
            if (tag.getId() == id) {
                selectedTag = tag;
                break;
            }
        }
        if (selectedTag != null) {
            selectedTag.setChecked(!selectedTag.isChecked());
            ((CheckBox) v.findViewById(R.id.checkBoxTags)).setChecked(selectedTag.isChecked());
            if (listener != null) {
                listener.onChanged();
            }
            // The listener has already run by this point, so for 1005 it sees the changed model
            // flag before the database is written.
            if (actionType == 1005) {
                setIsSaved(id, selectedTag.isChecked());
            }
        }
    }

    public void setListener(TagsListener l) {
        listener = l;
    }

    public interface TagsListener {

        void onChanged();

    }

    public ArrayList<Integer> getSavedTags() {
        return savedTags;
    }

    private boolean isSaved(int tagId) {
        SQLiteDataHelper db = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            // For 27 a tag counts as saved if it is stored under 27 or under 1003; setIsSaved
            // writes both keys to match.
            if (actionType == 27) {
                return (db.getPreparedQueries().isTagSaved(tagId, actionType, 0, false) || db.getPreparedQueries()
                        .isTagSaved(tagId, 1003, 0, false) ? true : false);
            } else {
                return db.getPreparedQueries().isTagSaved(tagId, actionType, 0, false);
            }
        } finally {
            if (db != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Writes the state under actionType, with the other two arguments fixed at 0 and false; for 27
     * the same state is also written under 1003.
     */
    private void setIsSaved(int tagId, boolean isSaved) {
        SQLiteDataHelper db = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            db.getPreparedQueries().saveTag(tagId, actionType, 0, false, isSaved);
            if (actionType == 27) {
                db.getPreparedQueries().saveTag(tagId, 1003, 0, false, isSaved);
            }
        } finally {
            if (db != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

}
