/*
 * Lists the local user's invitations in a ListView with an empty-state view, and tapping a row
 * opens a review dialog for that invitation. The adapter is built once in onActivityCreated, using
 * two flags read from the database: whether scoring is enabled and whether more than one floor
 * exists. update swaps in a fresh cursor from getCursor without rebuilding the adapter. Each
 * database access takes the base class helper and releases it in finally.
 */
package com.zalsano.vanoord.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.adapters.InvitationsCursorAdapter;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.zalsano.vanoord.widgets.dialogs.ReviewInviteDialog;

public class InvitationsListFragment extends BaseFragment {
    /**
     * Projection handed to getInvitations; the prefixed names rely on the table aliases used
     * inside that prepared query.
     */
    private final String[] COLUMNS = new String[]{
            "I._id",
            "M.title",
            "startTime",
            "endTime",
            "rating",
            "full_name",
            "first_name",
            "last_name",
            "name_insertion",
            "U.image",
            "localizedLocationTitle",
            "localizedFloorTitle"
    };

    private ListView listView;
    private InvitationsCursorAdapter mInvitationsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.list_activity, container, false);
        listView = (ListView) view.findViewById(R.id.list_view);
        listView.setEmptyView(view.findViewById(R.id.empty_view));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SQLiteDataHelper helper = getHelperInternal();

        try {
            mInvitationsAdapter = new InvitationsCursorAdapter(getActivity(), getCursor(),
                    ConfigUnits.getBoolean(helper, "scoreEnabled"), helper.getFloorsDAO().countOf() > 1);

            listView.setAdapter(mInvitationsAdapter);
            listView.setOnItemClickListener(onItemClickListener);
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row id, taken from the I._id column, is passed as the invitation id; the dialog
            // is only constructed here.
            new ReviewInviteDialog(getActivity(), (int) id);
        }
    };

    private Cursor getCursor() {
        SQLiteDataHelper helper = getHelperInternal();
        try {
            return helper.getPreparedQueries()
                    .getInvitations(Global.currentLanguage, -1, NetworkingUtils.ensureSelfUserExist(helper), false, COLUMNS);
        } finally {
            if (helper != null)
                releaseHelperInternal();
        }
    }

    /**
     * Does nothing before onActivityCreated has built the adapter; changeCursor closes the
     * previous cursor.
     */
    public void update() {
        if (mInvitationsAdapter != null)
            mInvitationsAdapter.changeCursor(getCursor());
    }
}
