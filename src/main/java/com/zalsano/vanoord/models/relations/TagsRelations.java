/*
 * Maps TagsRelations rows through ORMLite; tagId and itemId can be read back, while the action
 * type and order can only be written.
 */
package com.zalsano.vanoord.models.relations;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A tag of an item (of the action type), with its order.
 * Rows have no server id; the generated id has its own column name, since the raw SQL joins the
 * table with tables whose {@code _id} it names unqualified.
 */
@DatabaseTable(tableName = "TagsRelations")
public class TagsRelations {

    @DatabaseField(generatedId = true, columnName = "relationId")
    private int relationId;

    /**
     * One row per tag and item, so an item with three tags has three rows that differ in tagId.
     */
    @DatabaseField(columnName = "tagId")
    private int tagId;

    @DatabaseField(columnName = "itemId")
    private int itemId;

    @DatabaseField(columnName = "actionType")
    private int actionType;

    /**
     * Sort position, in a column named "ord" (not "order_column" as elsewhere); a plain "order"
     * would clash with the SQL keyword.
     */
    @DatabaseField(columnName = "ord")
    private int order;

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
