/*
 * Maps ProgramsTourists rows through ORMLite: a program id, a tourist info id and a sort position,
 * set through setters.
 */
package com.zalsano.vanoord.models.relations;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A link from a program item to a tourist info item, with its order.
 * Rows have no server id; the generated id has its own column name, since the raw SQL joins the
 * table with tables whose {@code _id} it names unqualified.
 */
@DatabaseTable(tableName = "ProgramsTourists")
public class ProgramsTourists {

    @DatabaseField(generatedId = true, columnName = "relationId")
    private int relationId;

    @DatabaseField(columnName = "program")
    private int program;

    /**
     * The field and its setter are named person, but the column is "tourist", so raw queries use
     * "tourist".
     */
    @DatabaseField(columnName = "tourist")
    private int person;

    /**
     * sequenceNumber is stored in "order_column", the same column name ItemRelations uses for its
     * order.
     */
    @DatabaseField(columnName = "order_column")
    private int sequenceNumber;

    public void setProgram(int program) {
        this.program = program;
    }

    public void setPerson(int person) {
        this.person = person;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
