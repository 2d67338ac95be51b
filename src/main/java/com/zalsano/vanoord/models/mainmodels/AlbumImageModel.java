/*
 * Links an image to a gallery album with a position, as a row of AlbumsImages.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * An image of a gallery album.
 */
@DatabaseTable(tableName = "AlbumsImages")
public class AlbumImageModel extends BaseDBModel {

    /**
     * A plain album id rather than a foreign object, so no AlbumModel is read along with the
     * image.
     */
    @DatabaseField(columnName = "album")
    private int album;

    @DatabaseField(columnName = "sequence")
    private int order;

    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    public void setAlbum(int album) {
        this.album = album;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public ImageModel getImage() {
        return image;
    }

    /**
     * Takes the id and stores only that id in the foreign image column. After a query, getImage
     * returns an ImageModel with only its id filled.
     */
    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }
}
