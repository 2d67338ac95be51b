/*
 * Maps the LooknFeelParameters table, one parameter value per owner and type, linked to its
 * look-and-feel owner only by the plain owner id and stored with a generated _id.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A parameter value of a look-and-feel section ({@code owner} is the LooknFeel id); the type
 * tells which parameter it is.
 */
@DatabaseTable(tableName = "LooknFeelParameters")
public class LooknFeelParameter {

    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = "owner")
    private int owner;

    @DatabaseField(columnName = "type")
    private int type;

    /**
     * The value is kept as text whatever the parameter type; turning it into a number or flag
     * happens outside this class.
     */
    @DatabaseField(columnName = "parameter")
    private String parameter;

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
