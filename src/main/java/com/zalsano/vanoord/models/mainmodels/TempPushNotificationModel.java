/*
 * Maps a single SHA-1 text per row. The id is generated by the database, so callers set only the
 * hash.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The SHA-1 of a push already received, so that a push arriving twice is stored only once.
 */
@DatabaseTable(tableName = "TempPushNotification")
public class TempPushNotificationModel {

    /**
     * This class does not extend BaseDBModel, so it declares its own generated _id column.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = "push_sha1")
    private String sha1;

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }
}
