/*
 * Maps SavedUsersFilter rows through ORMLite: a filter value, the user field it applies to, and a
 * temp mark, set through setters.
 */
package com.zalsano.vanoord.models.relations;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.mainmodels.UsersFilterModel;

/**
 * A filter of the networking users list the user chose; temporary ones live while the filter
 * dialog is open.
 * Rows have no server id; the generated id has its own column name, since the raw SQL joins the
 * table with tables whose {@code _id} it names unqualified.
 */
@DatabaseTable(tableName = "SavedUsersFilter")
public class SavedUsersFilter {

    @DatabaseField(generatedId = true, columnName = "relationId")
    private int relationId;

    /**
     * The chosen value as text, such as a company name when type is COMPANY.
     */
    @DatabaseField(columnName = "value")
    private String value;

    /**
     * Stored by enum constant name, so it stays tied to the constant names of
     * UsersFilterModel.Type.
     */
    @DatabaseField(columnName = "type")
    private UsersFilterModel.Type type;

    /**
     * Temporary and kept rows share the table; this flag is the only thing that tells them apart.
     */
    @DatabaseField(columnName = "temp")
    private boolean temp;

    public void setValue(String value) {
        this.value = value;
    }

    public void setType(UsersFilterModel.Type type) {
        this.type = type;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }
}
