/*
 * Maps TimeLineMessagesLikes rows through ORMLite: a message id and a user id, set through
 * setters.
 */
package com.zalsano.vanoord.models.relations;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A like of a timeline message by a networking user.
 * Rows have no server id; the generated id has its own column name, since the raw SQL joins the
 * table with tables whose {@code _id} it names unqualified.
 */
@DatabaseTable(tableName = "TimeLineMessagesLikes")
public class TimeLineMessagesLikes {

    @DatabaseField(generatedId = true, columnName = "relationId")
    private int relationId;

    /**
     * Both are plain int ids; no unique constraint is declared, so the same user and message pair
     * can be stored more than once.
     */
    @DatabaseField(columnName = "message")
    private int message;

    @DatabaseField(columnName = "user")
    private int user;

    public void setMessage(int message) {
        this.message = message;
    }

    public void setUser(int user) {
        this.user = user;
    }
}
