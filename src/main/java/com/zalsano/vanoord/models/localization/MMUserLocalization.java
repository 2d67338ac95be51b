/*
 * Maps rows to MMUserLocalization that hold only a generated id, a language and the owning user.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;

/**
 * Localized rows of a networking user. The server sends no localized user texts, so the table only
 * takes part in the joins.
 */
@DatabaseTable(tableName = "MMUserLocalization")
public class MMUserLocalization extends BaseLocalization {

    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private MMUserModel owner;

    @Override
    public void setOwnerId(int ownerId) {
        // Builds an id-only MMUserModel so ORMLite can write the owner column.
        owner = new MMUserModel();
        owner.setId(ownerId);
    }
}
