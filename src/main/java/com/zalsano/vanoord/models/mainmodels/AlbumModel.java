/*
 * Stores a gallery album's title, position and cover image as a row of Albums.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * A gallery album; its title comes from the server as is (no localization table).
 */
@DatabaseTable(tableName = "Albums")
public class AlbumModel extends BaseDBModel {

    @DatabaseField(columnName = "title")
    private String title;

    @DatabaseField(columnName = "sequence")
    private int order;

    /**
     * Only the image id is written; the ImageModel read back has just that id until refreshed
     * elsewhere.
     */
    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Receives an id rather than an ImageModel, keeping callers from having to load the image
     * first.
     */
    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }
}
