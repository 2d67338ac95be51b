/*
 * Maps a submodule row that carries a single int action type, written through setActionType.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseDBModel;

/**
 * A submodule that news and content list items belong to; its action type tells where the items
 * are shown (e.g. 51 the hamburger menu, 67 the tutorial).
 */
@DatabaseTable(tableName = "Submodule")
public class SubmoduleModel extends BaseDBModel {

    /**
     * A plain int, so any value is stored, and the meanings given in the class comment are not
     * checked here.
     */
    @DatabaseField(columnName = "actionType")
    private int actionType;

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }
}
