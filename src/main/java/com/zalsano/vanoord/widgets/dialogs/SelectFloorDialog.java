/*
 * Reads every building and its floors from the database in the constructor, into one ordered list
 * of rows. The adapter, the initial check and scroll, and the click handler all use the same index
 * into that list, so a list position is always a row index. The constructor calls show() only
 * after the rows are complete, because show() runs onCreate, which reads them. The helper is
 * released before the dialog appears, so nothing stays open while it is visible.
 */
package com.zalsano.vanoord.widgets.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the floors, under the title of their building when there are several buildings, with the
 * current floor checked and the current building scrolled into view. Picking a floor closes the
 * dialog and reports the floor's id. The dialog shows itself.
 */
public class SelectFloorDialog extends Dialog {

    /**
     * Receives the id of the floor row that was tapped; it is called after the dialog is
     * dismissed.
     */
    public interface SelectFloorListener {
        void setFloor(int id);
    }

    /** A row: a building title (header) or a floor. */
    private static class Row {
        final int id;
        final String title;
        final boolean header;

        Row(int id, String title, boolean header) {
            this.id = id;
            this.title = title;
            this.header = header;
        }
    }

    /**
     * Rows in display order; each index here is also the ListView position, which getItemId,
     * setItemChecked and onItemClick depend on.
     */
    private final List<Row> rows = new ArrayList<>();
    private final int currentFloorId;
    private final int buildingId;
    private final SelectFloorListener listener;

    public SelectFloorDialog(Context context, int theme, int currentFloorId, int buildingId, SelectFloorListener listener) {
        super(context, theme);
        this.currentFloorId = currentFloorId;
        this.buildingId = buildingId;
        this.listener = listener;

        // A helper taken from OpenHelperManager has to be released, so the queries run inside try
        // and releaseHelper sits in finally, even when a query throws.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            SQLiteDataHelper.PreparedQueries queries = helper.getPreparedQueries();
            List<Row> buildings = new ArrayList<>();
            // The last two arguments request id then title, which is why the loop reads column 0
            // as an int and column 1 as a string.
            Cursor cursor = queries.allBuildings(Global.currentLanguage, "L._id", "localizedBuildingTitle");
            try {
                while (cursor.moveToNext()) {
                    buildings.add(new Row(cursor.getInt(0), cursor.getString(1), true));
                }
            } finally {
                cursor.close();
            }
            // Buildings are gathered first so their count is known before any header is added.
            if (buildings.isEmpty()) {
                // -1 lists the floors of every building.
                addFloors(queries, -1);
            } else {
                for (Row building : buildings) {
                    // A building title is shown only to tell several buildings apart.
                    if (buildings.size() > 1) {
                        rows.add(building);
                    }
                    addFloors(queries, building.id);
                }
            }
        } finally {
            OpenHelperManager.releaseHelper();
        }
        show();
    }

    private void addFloors(SQLiteDataHelper.PreparedQueries queries, int building) {
        // This uses the same column order as the building query: id in column 0, title in column
        // 1.
        Cursor cursor = queries.getFloors(Global.currentLanguage, building, "L._id", "localizedFloorTitle");
        try {
            while (cursor.moveToNext()) {
                rows.add(new Row(cursor.getInt(0), cursor.getString(1), false));
            }
        } finally {
            cursor.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_floor);

        ListView list = (ListView) findViewById(R.id.floors_list);
        list.setAdapter(new FloorsAdapter());
        // One pass marks the floor whose id matches currentFloorId and scrolls to the header whose
        // id matches buildingId; floor and header ids are compared separately because they come
        // from different tables.
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (!row.header && row.id == currentFloorId) {
                list.setItemChecked(i, true);
            }
            if (row.header && row.id == buildingId) {
                list.setSelection(i);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes before the listener runs, so the listener can open another
                // dialog without this one still on screen.
                dismiss();
                listener.setFloor(rows.get(position).id);
            }
        });
    }

    private class FloorsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return rows.get(position).id;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep headers and floors in separate recycling pools, so a convertView
            // handed to getView always comes from the right layout and keeps its typeface.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).header ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Headers are disabled, so they can't be tapped; onItemClick therefore only ever
            // reports a floor id.
            return !rows.get(position).header;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = rows.get(position);
            // The cast relies on both platform layouts having a TextView as their root view.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = (TextView) LayoutInflater.from(getContext()).inflate(row.header
                        ? android.R.layout.simple_list_item_1
                        : android.R.layout.simple_list_item_single_choice, parent, false);
                // Only a newly inflated header gets the bold typeface; a recycled header view
                // already has it because of the separate view type.
                if (row.header) {
                    view.setTypeface(Typeface.DEFAULT_BOLD);
                }
            }
            view.setText(row.title);
            return view;
        }
    }
}
