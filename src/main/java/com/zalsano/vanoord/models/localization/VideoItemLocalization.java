/*
 * Holds a VideoItemModel's title in one language in the VideoItemsLocalization table, tied through
 * the OWNER_COLUMN foreign column.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.VideoItemModel;

/**
 * The title of a video in one language.
 */
@DatabaseTable(tableName = "VideoItemsLocalization")
public class VideoItemLocalization extends BaseLocalization {

    /**
     * Only the video's id is written here and returned on a plain read.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private VideoItemModel owner;

    @DatabaseField(columnName = "title")
    private String title;

    @Override
    public void setOwnerId(int ownerId) {
        // An id-only VideoItemModel is all ORMLite needs to write the owner column.
        owner = new VideoItemModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
