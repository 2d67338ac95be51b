/*
 * Maps a row of the UsersContent table through ORMLite: an image URL and the album it belongs to.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * An image in an album of a networking user's gallery.
 */
@DatabaseTable(tableName = "UsersContent")
public class UserContentModel extends BaseDBModel {

    /**
     * Album id as a plain int, not an ORMLite foreign field, so nothing loads or checks the album
     * when a row is read.
     */
    @DatabaseField(columnName = "albumId")
    private int albumId;

    @DatabaseField(columnName = "url")
    private String url;

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
