/*
 * Maps a row of the UsersAlbums table through ORMLite, filled only through setters.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * An album of a networking user's gallery.
 */
@DatabaseTable(tableName = "UsersAlbums")
public class UserAlbumModel extends BaseDBModel {

    /**
     * Owner's user id as a plain int column; ORMLite does not tie it to the Users table.
     */
    @DatabaseField(columnName = "user_id")
    private int userId;

    @DatabaseField(columnName = "title")
    private String title;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
