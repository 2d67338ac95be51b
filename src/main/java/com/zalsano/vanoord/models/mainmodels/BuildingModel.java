/*
 * Stores a venue building's position and order as a row of Buildings, with titles in eagerly
 * loaded BuildingLocalization rows. getTitle asks the base class's localizationFor for the row
 * that applies.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.BuildingLocalization;

import java.util.Collection;

/**
 * A building of the venue; its floors point to it.
 */
@DatabaseTable(tableName = "Buildings")
public class BuildingModel extends BaseLocalizableModel {

    /**
     * Latitude and longitude are kept as ints, and their setters accept only ints.
     */
    @DatabaseField(columnName = "latitude")
    private int latitude;

    @DatabaseField(columnName = "longitude")
    private int longitude;

    /**
     * Maps to order_column, so raw queries that sort buildings must use that name.
     */
    @DatabaseField(columnName = "order_column")
    private int order;

    /**
     * Eager: the building's localizations come back with the building itself in the same query.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<BuildingLocalization> localizations;

    public void setLatitude(int latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(int longitude) {
        this.longitude = longitude;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String getTitle() {
        // Null when localizationFor finds no matching row.
        BuildingLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    @Override
    public int getImageId() {
        // Always 0, since buildings have no image field.
        return 0;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }
}
