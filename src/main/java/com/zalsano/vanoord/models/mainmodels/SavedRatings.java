/*
 * Maps one user-given rating to the SavedRatings table. The rated item is identified by the pair
 * of item id and action type, so the same item id under two action types refers to two different
 * items.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * A rating the user gave to an item (item id and action type), with an optional message and
 * whether it was sent. The id is the event id.
 */
@DatabaseTable(tableName = "SavedRatings")
public class SavedRatings extends BaseDBModel {

    @DatabaseField(columnName = "itemId")
    private int itemId;

    @DatabaseField(columnName = "actionType")
    private int actionType;

    /**
     * The rating value is stored as given, with no check here against the star count of a Ratings
     * category.
     */
    @DatabaseField(columnName = "rating")
    private int rating;

    /**
     * The message is optional, and a null message is stored as SQL NULL in the message column.
     */
    @DatabaseField(columnName = "message")
    private String message;

    /**
     * Written only through setSent, so the row records delivery only when it is saved after the
     * flag changes.
     */
    @DatabaseField(columnName = "sent")
    private boolean sent;

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }
}
