/*
 * Maps ItemRelations rows through ORMLite. Each row pairs a left item with a right item, each
 * named by an id and an action type, and carries a sort position; all five values are plain ints
 * set through setters.
 */
package com.zalsano.vanoord.models.relations;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A link between two items of the given action types (an exhibitor and its locations, a
 * program and its speakers ...), with its order.
 * Rows have no server id; the generated id has its own column name, since the raw SQL joins the
 * table with tables whose {@code _id} it names unqualified.
 */
@DatabaseTable(tableName = "ItemRelations")
public class ItemRelations {

    @DatabaseField(generatedId = true, columnName = "relationId")
    private int relationId;

    /**
     * An id alone does not name an item: leftItemId counts only together with leftActionType, and
     * rightItemId with rightActionType.
     */
    @DatabaseField(columnName = "left_item_id")
    private int leftItemId;

    @DatabaseField(columnName = "right_item_id")
    private int rightItemId;

    @DatabaseField(columnName = "left_action_type")
    private int leftActionType;

    @DatabaseField(columnName = "right_action_type")
    private int rightActionType;

    /**
     * Kept in "order_column" rather than "order", which is an SQL keyword.
     */
    @DatabaseField(columnName = "order_column")
    private int order;

    public void setLeftItemId(int leftItemId) {
        this.leftItemId = leftItemId;
    }

    public void setRightItemId(int rightItemId) {
        this.rightItemId = rightItemId;
    }

    public void setLeftActionType(int leftActionType) {
        this.leftActionType = leftActionType;
    }

    public void setRightActionType(int rightActionType) {
        this.rightActionType = rightActionType;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
