/*
 * Supplies the participants list through the overrides of BaseItemsListActivity, with tags
 * switched off. Rows are sorted by full name in locale order. The row title is assembled by the
 * binder from the separate name columns, and the company is shown beneath it. A row opens
 * ParticipantDetailsActivity.
 */
package com.zalsano.vanoord.activities;

import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.AsyncImageLoader;

import java.util.Set;

/**
 * The participants module (action type 14, opened after the participants code): participants of
 * the main event. Participants have no tags.
 */
public class ParticipantsListActivity extends BaseItemsListActivity {

    /**
     * The order matters: the title binder reads indexes 1 to 4, that is nameTitle,
     * localizedParticipantFirstName, insertion and localizedParticipantFullName.
     */
    private static final String[] COLUMNS = {"_id", "nameTitle", "localizedParticipantFirstName", "insertion",
            "localizedParticipantFullName", "company", "image"};

    @Override
    protected int getActionType() {
        return 14;
    }

    @Override
    protected boolean isTagsEnabled() {
        return false;
    }

    @Override
    protected Cursor getItems(SQLiteDataHelper helper, boolean favoritesOnly, Set<Integer> ids) {
        // Sorted by localizedParticipantFullName in locale order; the favourites flag and id set
        // are passed through unchanged.
        return helper.getPreparedQueries().getParticipants(Global.currentLanguage, 0, false, favoritesOnly, ids, null,
                "localizedParticipantFullName COLLATE LOCALIZED", COLUMNS);
    }

    @Override
    protected CursorAdapter createAdapter(Cursor cursor) {
        // localizedParticipantFullName is mapped to the title view only so that the binder gets
        // called for it; the binder below replaces that text with the joined parts.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.items_list_row, cursor,
                new String[]{"localizedParticipantFullName", "company", "image"}, new int[]{R.id.title, R.id.sub_title, R.id.image}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view instanceof ImageView) {
                    AsyncImageLoader.displayImage((ImageView) view, cursor.getInt(columnIndex));
                    return true;
                }
                if (view.getId() == R.id.title) {
                    // "[title ][first ][insertion ]last", as on the details screen
                    StringBuilder name = new StringBuilder();
                    // Example: "Dr", empty, "van", "Berg" gives "Dr van Berg". Empty or null parts
                    // add neither text nor a space.
                    for (int i = 1; i <= 4; i++) {
                        String part = cursor.getString(i);
                        if (!TextUtils.isEmpty(part)) {
                            name.append(name.length() > 0 ? " " : "").append(part);
                        }
                    }
                    ((TextView) view).setText(name);
                    return true;
                }
                // The company column falls through to the adapter's default text binding.
                return false;
            }
        });
        return adapter;
    }

    @Override
    protected Class<?> getDetailsActivity() {
        return ParticipantDetailsActivity.class;
    }
}
