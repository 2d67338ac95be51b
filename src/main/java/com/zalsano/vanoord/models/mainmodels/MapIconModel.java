/*
 * Represents a row of the MapIcons table that holds just a foreign reference to its image.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * An icon for the tourist info markers on the map.
 */
@DatabaseTable(tableName = "MapIcons")
public class MapIconModel extends BaseDBModel {

    /**
     * Without foreignAutoRefresh, a loaded icon carries only the image id.
     */
    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }
}
