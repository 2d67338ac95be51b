/*
 * Maps a row of the FileEntities table that holds a file's link, a numeric category and a flag,
 * set and read only through the accessors below.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * A PDF file of the event; {@code needUpdate} marks a file whose link changed since it was
 * downloaded.
 */
@DatabaseTable(tableName = "FileEntities")
public class FileEntityModel extends BaseDBModel {

    @DatabaseField(columnName = "link")
    private String link;

    @DatabaseField(columnName = "category")
    private int category;

    @DatabaseField(columnName = "needUpdate")
    private boolean needUpdate;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    /**
     * The flag is stored as given; nothing here compares links or sets it automatically.
     */
    public void setIsNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }
}
