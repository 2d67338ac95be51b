/*
 * Maps a rating range row with an integer value and a foreign image reference that is set by image
 * id.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * A rating range of the novelties, with its value, image and localized alias.
 */
@DatabaseTable(tableName = "Ranges")
public class RangeModel extends BaseDBModel {

    @DatabaseField(columnName = "value")
    private int value;

    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    /**
     * Stores the ImageModel returned by ImageModel.withId as the foreign reference. Without
     * foreignAutoRefresh, ORMLite saves only the image id column and fills only the id when the
     * range is read back.
     */
    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }

    public void setValue(int value) {
        this.value = value;
    }
}
