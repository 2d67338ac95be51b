/*
 * Dialog fragment that lists a caller-supplied set of located items, grouped into titled sections
 * by type, and opens the matching detail screen when an item is tapped. onCreateView reads the
 * section titles and header colour through the SQLite helper, builds a section adapter around a
 * PrettyModelAdapter over the list, and attaches it to a pinned-section list view. The Sectionizer
 * and the click listener both branch on the item's concrete model type, so adding a model type
 * means extending both chains. setList must be called before the view is created.
 */
package com.zalsano.vanoord.widgets.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.ExhibitorDetailsActivity;
import com.zalsano.vanoord.activities.FacilityDetailsActivity;
import com.zalsano.vanoord.activities.HorecasDetailsActivity;
import com.zalsano.vanoord.activities.NetworkingProfileActivity;
import com.zalsano.vanoord.activities.NoveltyDetailsActivity;
import com.zalsano.vanoord.activities.ProgramDetailsActivity;
import com.zalsano.vanoord.activities.SponsorDetailsActivity;
import com.zalsano.vanoord.adapters.PrettyModelAdapter;
import com.zalsano.vanoord.adapters.sectionadapter.Sectionizer;
import com.zalsano.vanoord.adapters.sectionadapter.SimpleSectionAdapter;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.mainmodels.ExhibitorModel;
import com.zalsano.vanoord.models.mainmodels.FacilityModel;
import com.zalsano.vanoord.models.mainmodels.HorecasModel;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.models.mainmodels.NoveltiesModel;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.models.mainmodels.SponsorModel;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.widgets.PinnedSectionListView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class LocationFilterDialog extends DialogFragment {

    /**
     * The same list backs the adapter and the click lookup, so the index the adapter returns must
     * point into it.
     */
    private List<BaseLocalizableModel> list;

    private SimpleSectionAdapter<BaseLocalizableModel> adapter;
    private String scheduleTitle, noveltyTitle, sponsorsTitle, exhibitorsTitle, facilityTitle, horecasTitle, connectUserTitle;

    private View mainView;

    public void setList(List<BaseLocalizableModel> list) {
        this.list = list;
    }

    public LocationFilterDialog() {
        // STYLE_NO_TITLE drops the dialog title bar, and theme 0 keeps the default theme for that
        // style.
        setStyle(STYLE_NO_TITLE, 0);
    }

    /**
     * Returns the section header for an item by its concrete type. The first matching instanceof
     * wins, and an unmatched type goes under an empty title. The titles are filled in onCreateView
     * before the adapter that calls this is built.
     */
    private Sectionizer<BaseLocalizableModel> ss = new Sectionizer<BaseLocalizableModel>() {
        @Override
        public String getSectionTitleForItem(BaseLocalizableModel baseModel) {
            if (baseModel instanceof ProgramModel) {
                return scheduleTitle;
            } else if (baseModel instanceof FacilityModel) {
                return facilityTitle;
            } else if (baseModel instanceof HorecasModel) {
                return horecasTitle;
            } else if (baseModel instanceof ExhibitorModel) {
                return exhibitorsTitle;
            } else if (baseModel instanceof NoveltiesModel) {
                return noveltyTitle;
            } else if (baseModel instanceof SponsorModel) {
                return sponsorsTitle;
            } else if (baseModel instanceof MMUserModel) {
                return connectUserTitle;
            }
            return "";
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // OrmLite's OpenHelperManager counts getHelper calls. The finally block releases this one
        // on every exit, including the normal return and any exception.
        SQLiteDataHelper sqLiteDataHelper = OpenHelperManager.getHelper(getActivity(), SQLiteDataHelper.class);
        try {
            // Section titles are looked up through the helper by numeric key. The networking users
            // title comes from a string resource instead.
            scheduleTitle = LFUtils.getTitle(1, sqLiteDataHelper);
            noveltyTitle = LFUtils.getTitle(13, sqLiteDataHelper);
            sponsorsTitle = LFUtils.getTitle(6, sqLiteDataHelper);
            exhibitorsTitle = LFUtils.getTitle(2, sqLiteDataHelper);
            connectUserTitle = getString(R.string.networking_tab_users);
            facilityTitle = LFUtils.getTitle(29, sqLiteDataHelper);
            horecasTitle = LFUtils.getTitle(30, sqLiteDataHelper);

            mainView = inflater.inflate(R.layout.picker_dialog, container, false);

            PinnedSectionListView listView = (PinnedSectionListView) mainView.findViewById(R.id.list_view);

            // One colour read from the database tints both the pinned-header shadow and the
            // section headers built by the adapter.
            int color = LFUtils.getListHeaderColor(sqLiteDataHelper);

            listView.setShadowColor(color);

            adapter = new SimpleSectionAdapter<BaseLocalizableModel>(getActivity(),
                    new PrettyModelAdapter(getActivity(), list),
                    R.layout.list_header, R.id.title, ss, color, R.id.divider, false);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(clickListener);
            return mainView;
        } finally {
            if (sqLiteDataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    private AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows include section headers, so the clicked position is mapped to the item's index
            // in list before the lookup.
            int index = adapter.getIndexForPosition(position);
            BaseLocalizableModel baseLocalizableModel = list.get(index);
            Intent intent = null;

            // Each type opens its own detail activity with the item id under "id". Networking
            // users put the id under "user_id" instead.
            if (baseLocalizableModel instanceof ProgramModel) {
                intent = new Intent(getActivity(), ProgramDetailsActivity.class).putExtra("id", baseLocalizableModel.getId());
            } else if (baseLocalizableModel instanceof ExhibitorModel) {
                intent = new Intent(getActivity(), ExhibitorDetailsActivity.class).putExtra("id", baseLocalizableModel.getId());
            } else if (baseLocalizableModel instanceof NoveltiesModel) {
                intent = new Intent(getActivity(), NoveltyDetailsActivity.class).putExtra("id", baseLocalizableModel.getId());
            } else if (baseLocalizableModel instanceof FacilityModel) {
                intent = new Intent(getActivity(), FacilityDetailsActivity.class);
                intent.putExtra("id", baseLocalizableModel.getId());
            } else if (baseLocalizableModel instanceof HorecasModel) {
                intent = new Intent(getActivity(), HorecasDetailsActivity.class);
                intent.putExtra("id", baseLocalizableModel.getId());
            } else if (baseLocalizableModel instanceof SponsorModel) {
                intent = new Intent(getActivity(), SponsorDetailsActivity.class);
                intent.putExtra("id", baseLocalizableModel.getId());
            } else if (baseLocalizableModel instanceof MMUserModel) {
                intent = new Intent(getActivity(), NetworkingProfileActivity.class);
                intent.putExtra("user_id", baseLocalizableModel.getId());
            }
            if (intent != null) {
                // Started from the host activity with request code 0, so any result goes to that
                // activity's onActivityResult rather than to this fragment.
                getActivity().startActivityForResult(intent, 0);
            }
            // The dialog closes after every tap, even when no type matched and nothing was
            // started.
            dismiss();
        }
    };
}
