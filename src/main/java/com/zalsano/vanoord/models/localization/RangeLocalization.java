/*
 * Maps a RangeModel's alias in one language to a row of RangeLocalization, linked through the
 * OWNER_COLUMN foreign column.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.RangeModel;

/**
 * The alias of a rating range in one language.
 */
@DatabaseTable(tableName = "RangeLocalization")
public class RangeLocalization extends BaseLocalization {

    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private RangeModel owner;

    @DatabaseField(columnName = "alias")
    private String alias;

    @Override
    public void setOwnerId(int ownerId) {
        // Only this id reaches the database, so an empty RangeModel carrying it is enough to link
        // the row.
        owner = new RangeModel();
        owner.setId(ownerId);
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
