/*
 * Ties a TimeLineMessageModel to a row of TimeLineMessageLocalization through the OWNER_COLUMN
 * foreign column and nothing else.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.TimeLineMessageModel;

/**
 * Localized rows of a timeline message. Messages have no localized texts, so the table only takes
 * part in the joins.
 */
@DatabaseTable(tableName = "TimeLineMessageLocalization")
public class TimeLineMessageLocalization extends BaseLocalization {

    /**
     * The only mapped field besides what the base class defines; it stores the message id.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private TimeLineMessageModel owner;

    @Override
    public void setOwnerId(int ownerId) {
        // Builds an id-only message so the link can be written without loading the message.
        owner = new TimeLineMessageModel();
        owner.setId(ownerId);
    }
}
