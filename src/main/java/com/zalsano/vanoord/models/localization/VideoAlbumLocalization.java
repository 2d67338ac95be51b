/*
 * Holds a VideoAlbumModel's title in one language in the VideoAlbumsLocalization table, linked
 * through the OWNER_COLUMN foreign column.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.VideoAlbumModel;

/**
 * The title of a video album in one language.
 */
@DatabaseTable(tableName = "VideoAlbumsLocalization")
public class VideoAlbumLocalization extends BaseLocalization {

    /**
     * Stores the album id only; ORMLite does not fill in the rest of the album on read.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private VideoAlbumModel owner;

    @DatabaseField(columnName = "title")
    private String title;

    @Override
    public void setOwnerId(int ownerId) {
        // Links by id alone through a new empty VideoAlbumModel, replacing any earlier owner
        // object.
        owner = new VideoAlbumModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
