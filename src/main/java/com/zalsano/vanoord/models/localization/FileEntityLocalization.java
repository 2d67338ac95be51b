/*
 * Maps one file title per language to FileEntityLocalization, linked to the file by owner.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.FileEntityModel;

/**
 * Texts of a PDF file in one language.
 */
@DatabaseTable(tableName = "FileEntityLocalization")
public class FileEntityLocalization extends BaseLocalization {

    /**
     * Holds only the file's id in the database.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private FileEntityModel owner;

    @DatabaseField(columnName = "localizedFileEntityTitle")
    private String title;

    @Override
    public void setOwnerId(int ownerId) {
        // A new FileEntityModel carrying the id is enough to write owner.
        owner = new FileEntityModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
