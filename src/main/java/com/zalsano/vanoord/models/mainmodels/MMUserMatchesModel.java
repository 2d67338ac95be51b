/*
 * Maps the MMUserMatches table, whose primary key is built from the two user ids, so the same pair
 * cannot get a second row.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A match between the current user and another user, keyed by the pair of user ids.
 */
@DatabaseTable(tableName = "MMUserMatches")
public class MMUserMatchesModel {

    /** "thisUser_otherUser", one row per pair. */
    @DatabaseField(id = true, columnName = "composite_id")
    private String id;

    @DatabaseField(columnName = "this_user")
    private int thisUserId;

    @DatabaseField(columnName = "other_user")
    private int otherUserId;

    /** The match has not been seen yet. */
    @DatabaseField(columnName = "is_new")
    private boolean isNew;

    MMUserMatchesModel() {
        // for ORMLite
    }

    public MMUserMatchesModel(int thisUserId, int otherUserId, boolean isNew) {
        // For users 12 and 34 the id is "12_34"; the pair is ordered, so (34, 12) gives "34_12",
        // which is a separate row.
        this.id = thisUserId + "_" + otherUserId;
        this.thisUserId = thisUserId;
        this.otherUserId = otherUserId;
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }
}
