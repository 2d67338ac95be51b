/*
 * Maps one caption per language to LooknFeelLocalization, linked to its LooknFeelModel by owner.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.LooknFeelModel;

/**
 * Texts of a look-and-feel module (its button caption) in one language.
 */
@DatabaseTable(tableName = "LooknFeelLocalization")
public class LooknFeelLocalization extends BaseLocalization {

    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private LooknFeelModel owner;

    /**
     * Stored in the column localizedLFTitle, the name raw SQL must use.
     */
    @DatabaseField(columnName = "localizedLFTitle")
    private String title;

    @Override
    public void setOwnerId(int ownerId) {
        // An id-only LooknFeelModel stub supplies the foreign key value.
        owner = new LooknFeelModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
