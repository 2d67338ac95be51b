/*
 * Maps a row of the GeoLocations table; the class offers setters only, with no getters.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * A circular area (center and radius in meters) that triggers a beacon action.
 */
@DatabaseTable(tableName = "GeoLocations")
public class GeoLocationModel extends BaseDBModel {

    @DatabaseField(columnName = "latitude")
    private double latitude;

    @DatabaseField(columnName = "longitude")
    private double longitude;

    @DatabaseField(columnName = "radius")
    private int radius;

    /**
     * A plain id column, not a foreign field, so no action row is loaded with the area.
     */
    @DatabaseField(columnName = "actionId")
    private int actionId;

    /**
     * The float is widened into the double field.
     */
    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }
}
