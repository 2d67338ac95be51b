/*
 * Maps a VideoItems row through ORMLite: the album it belongs to, its link and video id, a sort
 * position and a thumbnail image, all set through setters.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * A YouTube video in an album of the video gallery.
 */
@DatabaseTable(tableName = "VideoItems")
public class VideoItemModel extends BaseDBModel {

    /**
     * Album id as a plain int column, not a foreign field, so no VideoAlbums row is loaded with
     * it.
     */
    @DatabaseField(columnName = "album")
    private int album;

    @DatabaseField(columnName = "link")
    private String link;

    /** The YouTube video id. */
    @DatabaseField(columnName = "identifier")
    private String identifier;

    /**
     * Sort position, stored in the "sequence" column like the album's.
     */
    @DatabaseField(columnName = "sequence")
    private int order;

    /**
     * Foreign without auto refresh, so on read only the image id is filled in; setImage sets it
     * from an id.
     */
    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    public void setAlbum(int album) {
        this.album = album;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }
}
