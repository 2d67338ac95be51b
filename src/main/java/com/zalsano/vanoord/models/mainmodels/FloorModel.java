/*
 * Maps a row of the Floors table, linked to its building through a foreign BuildingModel that
 * stores only the id. Localized titles come from eager FloorLocalization rows through
 * localizationFor, and compareTo uses those titles to break ties in order. Floors have no image,
 * so getImageId always answers 0.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.FloorLocalization;

import java.util.Collection;

/**
 * A floor of a building, with the URL of its map. Floors sort as the floor lists do: by order,
 * then by title.
 */
@DatabaseTable(tableName = "Floors")
public class FloorModel extends BaseLocalizableModel implements Comparable<FloorModel> {

    @DatabaseField(foreign = true, columnName = "building")
    private BuildingModel building;

    /**
     * Held in order_column and read in this class only by compareTo.
     */
    @DatabaseField(columnName = "order_column")
    private int order;

    @DatabaseField(columnName = "code")
    private String code;

    @DatabaseField(columnName = "map")
    private String map;

    @DatabaseField(columnName = "overview")
    private boolean overview;

    @DatabaseField(columnName = "mapScale")
    private float mapScale;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<FloorLocalization> localizations;

    public BuildingModel getBuilding() {
        return building;
    }

    /**
     * Unlike the facility setters, any id, 0 included, builds a stub, so building is never null
     * after this call.
     */
    public void setBuilding(int buildingId) {
        building = new BuildingModel();
        building.setId(buildingId);
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMap() {
        return map;
    }

    public void setMap(String map) {
        this.map = map;
    }

    public boolean isOverview() {
        return overview;
    }

    public void setOverview(boolean overview) {
        this.overview = overview;
    }

    public void setMapScale(float mapScale) {
        this.mapScale = mapScale;
    }

    @Override
    public String getTitle() {
        FloorLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    @Override
    public int getImageId() {
        return 0;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }

    @Override
    public int compareTo(FloorModel another) {
        if (order != another.order) {
            // The explicit comparison keeps extreme orders from overflowing. Orders 3 and 5 give
            // -1 without looking at the titles.
            return order < another.order ? -1 : 1;
        }
        // Only equal orders reach the inherited BY_TITLE_COMPARATOR, and its result then decides.
        return BY_TITLE_COMPARATOR.compare(this, another);
    }
}
