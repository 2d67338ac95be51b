package com.zalsano.vanoord.activities;

import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;

import com.zalsano.vanoord.adapters.ExhibitorsCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;

import java.util.Set;

/**
 * The exhibitors module (action type 2): exhibitors of the main event, with their locations and
 * favourite stars.
 */
public class ExhibitorsListActivity extends BaseItemsListActivity implements ExhibitorsCursorAdapter.UpdateFragmentListener {

    /**
     * ExhibitorsCursorAdapter reads the columns by position: title, id, favorite, image.
     */
    private static final String[] COLUMNS = {"title", "L._id", "favorite", "image"};

    @Override
    protected int getActionType() {
        return 2;
    }

    @Override
    protected Cursor getItems(SQLiteDataHelper helper, boolean favoritesOnly, Set<Integer> ids) {
        return helper.getPreparedQueries().getExhibitors(Global.currentLanguage, 0, false, favoritesOnly, ids, null, false, COLUMNS);
    }

    @Override
    protected CursorAdapter createAdapter(Cursor cursor) {
        return new ExhibitorsCursorAdapter(this, cursor);
    }

    @Override
    protected Class<?> getDetailsActivity() {
        return ExhibitorDetailsActivity.class;
    }

    @Override
    public void updateFragments() {
        update();
    }
}
