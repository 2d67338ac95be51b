/*
 * Maps a VideoAlbums row through ORMLite: a sort position and a cover image.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * An album of the video gallery.
 */
@DatabaseTable(tableName = "VideoAlbums")
public class VideoAlbumModel extends BaseDBModel {

    /**
     * Sort position, stored in the "sequence" column.
     */
    @DatabaseField(columnName = "sequence")
    private int order;

    /**
     * A foreign field without auto refresh, so a row read back carries an ImageModel holding only
     * its id.
     */
    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    public void setOrder(int order) {
        this.order = order;
    }

    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }
}
