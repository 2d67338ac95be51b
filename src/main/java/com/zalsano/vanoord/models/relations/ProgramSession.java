/*
 * Maps ProgramSession rows through ORMLite: a pair of program item ids set through setters.
 */
package com.zalsano.vanoord.models.relations;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A session (a program item itself) of a program item.
 * Rows have no server id; the generated id has its own column name, since the raw SQL joins the
 * table with tables whose {@code _id} it names unqualified.
 */
@DatabaseTable(tableName = "ProgramSession")
public class ProgramSession {

    @DatabaseField(generatedId = true, columnName = "relationId")
    private int relationId;

    /**
     * Both columns hold program item ids as plain ints; nothing stops a row from pointing an item
     * at itself.
     */
    @DatabaseField(columnName = "program")
    private int program;

    @DatabaseField(columnName = "session")
    private int session;

    public void setProgram(int program) {
        this.program = program;
    }

    public void setSession(int session) {
        this.session = session;
    }
}
