/*
 * Maps ActionNearBy rows through ORMLite; rows are built with setters and carry only ids and the
 * action type.
 */
package com.zalsano.vanoord.models.relations;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An item (of the module action type) that a beacon action shows as near by.
 * Rows have no server id; the generated id has its own column name, since the raw SQL joins the
 * table with tables whose {@code _id} it names unqualified.
 */
@DatabaseTable(tableName = "ActionNearBy")
public class ActionNearBy {

    @DatabaseField(generatedId = true, columnName = "relationId")
    private int relationId;

    /**
     * actionId, actionType and itemId are plain ints with no foreign keys, so ORMLite enforces no
     * link between them; itemId means something only together with actionType.
     */
    @DatabaseField(columnName = "actionId")
    private int actionId;

    @DatabaseField(columnName = "actionType")
    private int actionType;

    @DatabaseField(columnName = "itemId")
    private int itemId;

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
}
