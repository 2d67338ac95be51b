/*
 * Maps one label text per language to LabelsModelLocalization, tied to its label by owner. Unlike
 * the other localizations, it holds a text and no title.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.LabelsModel;

/**
 * Texts of a label in one language.
 */
@DatabaseTable(tableName = "LabelsModelLocalization")
public class LabelsModelLocalization extends BaseLocalization {

    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private LabelsModel owner;

    @DatabaseField(columnName = "text")
    private String text;

    @Override
    public void setOwnerId(int ownerId) {
        // Only the id of this stub LabelsModel reaches the owner column.
        owner = new LabelsModel();
        owner.setId(ownerId);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
