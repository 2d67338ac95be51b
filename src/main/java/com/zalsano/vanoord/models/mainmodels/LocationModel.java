/*
 * Maps the Locations table: each location belongs to a floor and has a code, a sort position,
 * flags for fictive and meeting use, and eagerly loaded localizations. getTitle picks the title
 * for the current language from those localizations. utilityTitle lives only in memory and is lost
 * when the row is read again.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.LocationLocalization;

import java.util.Collection;

/**
 * A location (booth, room) on a floor. A fictive location is not on the floor map.
 */
@DatabaseTable(tableName = "Locations")
public class LocationModel extends BaseLocalizableModel {

    /**
     * foreignAutoRefresh makes ORMLite load the whole floor row when a location is read, so
     * getFloor returns a filled FloorModel after a query but only an id-only one after setFloor.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "floor")
    private FloorModel floor;

    @DatabaseField(columnName = "code")
    private String code;

    @DatabaseField(columnName = "sequence")
    private int order;

    @DatabaseField(columnName = "fictive")
    private boolean fictive;

    @DatabaseField(columnName = "usedForMeetings")
    private boolean usedForMeetings;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<LocationLocalization> localizations;

    /**
     * A display title set by the schedule loader for its columns; not stored.
     */
    private String utilityTitle;

    public FloorModel getFloor() {
        return floor;
    }

    /**
     * Unlike setLocationId in MMUserModel, this always builds a FloorModel, so a floor id of 0 is
     * kept as the id 0 rather than as no floor.
     */
    public void setFloor(int floorId) {
        floor = new FloorModel();
        floor.setId(floorId);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isFictive() {
        return fictive;
    }

    public void setFictive(boolean fictive) {
        this.fictive = fictive;
    }

    public void setUsedForMeetings(boolean usedForMeetings) {
        this.usedForMeetings = usedForMeetings;
    }

    public String getUtilityTitle() {
        return utilityTitle;
    }

    public void setUtilityTitle(String utilityTitle) {
        this.utilityTitle = utilityTitle;
    }

    @Override
    public String getTitle() {
        LocationLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    @Override
    public int getImageId() {
        // Locations have no image of their own, so 0 is reported.
        return 0;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }
}
