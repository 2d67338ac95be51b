/*
 * Supplies the novelties list through the overrides of BaseItemsListActivity: the module number,
 * the cursor of rows to show, the adapter that binds each row to the list row layout and the
 * screen a row opens. getItems passes the favourites flag and the id set straight through to the
 * prepared query.
 */
package com.zalsano.vanoord.activities;

import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.AsyncImageLoader;

import java.util.Set;

/**
 * The novelties module (action type 13), in their configured order.
 */
public class NoveltiesListActivity extends BaseItemsListActivity {

    /**
     * "_id" must be present because a CursorAdapter needs that column for row ids; the other three
     * columns feed the row views.
     */
    private static final String[] COLUMNS = {"_id", "title", "briefDescription", "image"};

    @Override
    protected int getActionType() {
        return 13;
    }

    @Override
    protected Cursor getItems(SQLiteDataHelper helper, boolean favoritesOnly, Set<Integer> ids) {
        // Rows sort by n_sequence first; the title only breaks ties, in locale order.
        return helper.getPreparedQueries().getNovelties(Global.currentLanguage, favoritesOnly, null, ids, null,
                "n_sequence, title COLLATE LOCALIZED", COLUMNS);
    }

    @Override
    protected CursorAdapter createAdapter(Cursor cursor) {
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.items_list_row, cursor,
                new String[]{"title", "briefDescription", "image"}, new int[]{R.id.title, R.id.sub_title, R.id.image}, 0);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only the image column is handled here: its value is an image id handed to the
                // loader. Returning false lets the adapter set the title and description as plain
                // text.
                if (view instanceof ImageView) {
                    AsyncImageLoader.displayImage((ImageView) view, cursor.getInt(columnIndex));
                    return true;
                }
                return false;
            }
        });
        return adapter;
    }

    @Override
    protected Class<?> getDetailsActivity() {
        return NoveltyDetailsActivity.class;
    }
}
