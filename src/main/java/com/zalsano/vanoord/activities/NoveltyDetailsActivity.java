/*
 * Loads one novelty and everything shown with it in a single helper session in onCreate and keeps
 * the values in fields. setData then builds the views from those fields after the helper is
 * released. Rows for locations, website and tags appear only when their text is not empty, and
 * only the locations and website rows send clicks to the shared listener. Favourite changes are
 * written straight to the database and the two buttons swapped. The favourite state at opening is
 * kept so that the back press can report whether it changed.
 */
package com.zalsano.vanoord.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.NoveltiesModel;
import com.zalsano.vanoord.sharing.ObjectToShare;
import com.zalsano.vanoord.utils.ActivityUnits;
import com.zalsano.vanoord.utils.AsyncImageLoader;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.LFUtils;
import com.zalsano.vanoord.utils.ViewUtils;

import java.util.ArrayList;

/**
 * Details of one novelty (module 13, extra "id"): title, image, description, locations on the
 * floor map, tags, the related exhibitors, the jury report link, favorite and share. Opening it
 * marks the novelty as visited. Returns 10001 with "favorite_is_changed" like the other details
 * screens.
 */
public class NoveltyDetailsActivity extends BaseActivity {

    /**
     * Null until the novelty is loaded, and stays null when the id is not found; onBackPressed
     * checks for that.
     */
    private NoveltiesModel model;
    private int id;
    /**
     * isFavoriteFromStart is the favourite state read at load time; onBackPressed compares it with
     * the current state.
     */
    private boolean isFavoriteFromStart, shareEnabled;
    private int interactiveTextColor;
    private String title, fullInfo, link, tags, locations;
    /**
     * Ids of the novelty's locations, in the same order as the lines of the locations text;
     * readLocations fills both.
     */
    private ArrayList<Integer> locationIds = new ArrayList<>();
    private LayoutInflater inflater;
    private ViewGroup itemsContainer, stickyContainer;
    private Button favoriteAdd, favoriteRemove;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String titleExtra = getIntent().getStringExtra("title");
        // 0 when the extra is missing; queryForId then decides whether the screen stays open.
        id = getIntent().getIntExtra("id", 0);
        inflater = LayoutInflater.from(this);
        itemsContainer = (ViewGroup) findViewById(R.id.items_container);
        stickyContainer = (ViewGroup) findViewById(R.id.sticky_container);

        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            // A missing or empty title extra falls back to the module's own title.
            setTitle(TextUtils.isEmpty(titleExtra) ? LFUtils.getTitle(13, helper) : titleExtra);
            shareEnabled = ConfigUnits.getBoolean(helper, "sharingEnabled");
            interactiveTextColor = LFUtils.getInteractiveTextColor(helper);
            model = helper.getNoveltiesDAO().queryForId(id);
            // With no matching novelty the activity finishes at once; the return skips setData,
            // but the finally block still releases the helper.
            if (model == null) {
                finish();
                return;
            }
            isFavoriteFromStart = model.isFavorite();
            // The visited flag is written only once, the first time the novelty is opened.
            if (!model.isVisited()) {
                model.setVisited(true);
                helper.getNoveltiesDAO().update(model);
            }
            title = model.getTitle();
            fullInfo = model.getFullDescription();
            link = model.getLink();
            tags = helper.getPreparedQueries().getTagsListForDetails(Global.currentLanguage, id, 13, false);
            // Must run before the finally block, because it queries through the helper.
            locations = readLocations(helper);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        // Runs after the helper is released, so it works from the fields and the model loaded
        // above.
        setData();
    }

    /**
     * Fills locationIds and returns the location titles, one a line.
     */
    private String readLocations(SQLiteDataHelper helper) {
        StringBuilder titles = new StringBuilder();
        // The two requested columns are read by index below: 0 is the location id, 1 is its
        // localized title.
        Cursor cursor = helper.getPreparedQueries().getItemLocations(true, 13, Global.currentLanguage, id, -1, true, false,
                "L._id", "LLOC.localizedLocationTitle");
        try {
            while (cursor.moveToNext()) {
                locationIds.add(cursor.getInt(0));
                // Example: locations titled A and B give "A\nB", with a separator only between
                // titles and none at the end.
                if (titles.length() > 0) {
                    titles.append("\n");
                }
                titles.append(cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return titles.toString();
    }

    private void setData() {
        ((TextView) findViewById(R.id.title)).setText(title);
        AsyncImageLoader.displayImage((ImageView) findViewById(R.id.image), model.getImageId());
        TextView description = (TextView) findViewById(R.id.full_description_text_view);
        // Web addresses in the description become links in the interactive colour. An empty
        // description hides the view instead.
        if (!TextUtils.isEmpty(fullInfo)) {
            description.setText(fullInfo);
            ViewUtils.setWebUrlPattern(description);
            description.setLinkTextColor(interactiveTextColor);
        } else {
            description.setVisibility(View.GONE);
        }

        // Only the locations and website rows get a view id, so only they are clickable; the tags
        // row passes -1 and stays plain text.
        addDetailsRow(locations, R.id.locations, R.drawable.ic_map);
        addDetailsRow(link, R.id.website, R.drawable.ic_web);
        addDetailsRow(tags, -1, R.drawable.ic_tags);

        // the exhibitors that show this novelty
        ViewUtils.createItemRelations(this, 0, true, id, 13, 2, inflater, itemsContainer);

        LinearLayout line = new LinearLayout(this);
        // Weight 1 on every button makes them share the row width equally: two buttons, or three
        // when sharing is enabled.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // Both favourite buttons are always added, and updateFavoritesButtons shows exactly one of
        // them. The clicks are told apart by the ids these buttons carry.
        favoriteAdd = ViewUtils.createFavoriteButton(this, true, R.string.button_favorite_add, onClickListener);
        favoriteRemove = ViewUtils.createFavoriteButton(this, false, R.string.button_favorite, onClickListener);
        line.addView(favoriteAdd, params);
        line.addView(favoriteRemove, params);
        if (shareEnabled) {
            line.addView(ViewUtils.createShareButton(this, onClickListener), params);
        }
        updateFavoritesButtons();
        stickyContainer.addView(line);
    }

    /**
     * Adds a details row when the text is not empty; an id other than -1 makes it clickable.
     */
    private void addDetailsRow(String text, int viewId, int icon) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // Each row is preceded by a divider, and rows appear in the order of the addDetailsRow
        // calls.
        itemsContainer.addView(inflater.inflate(R.layout.details_divider_full_with_shadow, itemsContainer, false));
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.details_item, itemsContainer, false);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(icon);
        TextView textView = (TextView) row.findViewById(R.id.text);
        textView.setText(text);
        if (viewId != -1) {
            // Giving the text view this id is what lets the shared onClickListener recognise the
            // row by v.getId().
            textView.setId(viewId);
            textView.setTextColor(interactiveTextColor);
            textView.setOnClickListener(onClickListener);
        }
        itemsContainer.addView(row);
    }

    private void updateFavoritesButtons() {
        favoriteAdd.setVisibility(model.isFavorite() ? View.GONE : View.VISIBLE);
        favoriteRemove.setVisibility(model.isFavorite() ? View.VISIBLE : View.GONE);
    }

    private void setFavorite(boolean favorite) {
        // The model changes in memory before it is saved, so a later back press compares the new
        // value with isFavoriteFromStart.
        model.setFavorite(favorite);
        SQLiteDataHelper helper = getHelperInternal(this);
        try {
            helper.getNoveltiesDAO().update(model);
        } finally {
            if (helper != null) {
                releaseHelperInternal();
            }
        }
        updateFavoritesButtons();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.favorite_add:
                    setFavorite(true);
                    break;
                case R.id.favorite_remove:
                    setFavorite(false);
                    break;
                case R.id.locations:
                    // A single location opens the floor map directly. Two or more open the picker
                    // first, and its answer arrives in onActivityResult.
                    if (locationIds.size() == 1) {
                        ActivityUnits.openFloorMapActivity(NoveltyDetailsActivity.this, locationIds.get(0));
                    } else {
                        startActivityForResult(new Intent(NoveltyDetailsActivity.this, SelectLocationActivity.class)
                                .putIntegerArrayListExtra("location_ids", locationIds), SelectLocationActivity.REQUEST_SELECT_LOCATION);
                    }
                    break;
                case R.id.website:
                    ActivityUnits.goToWebSite(NoveltyDetailsActivity.this, link);
                    break;
                case R.id.share:
                    // The share screen gets the title, description, link and image in the novelty
                    // mode; the request code 0 is not handled in onActivityResult.
                    startActivityForResult(new Intent(NoveltyDetailsActivity.this, ShareActivity.class)
                            .putExtra("message_object", new ObjectToShare(title, fullInfo, link, title, model.getImage()))
                            .putExtra(ShareActivity.MODE, ShareActivity.SHARE_NOVELTY), 0);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed pick from the location picker opens the floor map, with the chosen
        // location id.
        if (requestCode == SelectLocationActivity.REQUEST_SELECT_LOCATION && resultCode == RESULT_OK) {
            ActivityUnits.openFloorMapActivity(this, data.getIntExtra("selected_location_id", -1));
        }
    }

    @Override
    public void onBackPressed() {
        // Skipped when the novelty was not found, so no result is set in that case.
        if (model != null) {
            // An intent already returned by getResultIntent is reused and only gains the flag;
            // otherwise a new one is made.
            Intent intent = getResultIntent();
            if (intent == null) {
                intent = new Intent();
            }
            // Only the start and end states are compared. Example: a favourite removed and then
            // added again reports false.
            intent.putExtra("favorite_is_changed", isFavoriteFromStart != model.isFavorite());
            setResult(10001, intent);
        }
        super.onBackPressed();
    }

    @Override
    public int getContentViewId() {
        return R.layout.novelty_details;
    }

    @Override
    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isHidingActionBar() {
        return false;
    }

    @Override
    public boolean isSomeDetailsActivity() {
        return true;
    }
}
