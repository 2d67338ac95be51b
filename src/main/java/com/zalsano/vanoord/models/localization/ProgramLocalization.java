/*
 * Holds one language's title, brief description and full description of a ProgramModel as a row of
 * the ProgramLocalization table. The row is tied to its program through the owner foreign column,
 * whose name comes from the base class constant OWNER_COLUMN.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;

/**
 * Texts of a program (schedule) item in one language.
 */
@DatabaseTable(tableName = "ProgramLocalization")
public class ProgramLocalization extends BaseLocalization {

    /**
     * ORMLite writes only the owner's id into this column. A plain query hands the owner back with
     * just its id filled in.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private ProgramModel owner;

    @DatabaseField(columnName = "localizedProgramsTitle")
    private String title;

    @DatabaseField(columnName = "localizedProgramsBriefDescription")
    private String briefDescription;

    @DatabaseField(columnName = "localizedProgramsFullDescription")
    private String fullDescription;

    @Override
    public void setOwnerId(int ownerId) {
        // An id-only stub is enough to set the link because only its id is written, so no program
        // has to be loaded first; each call replaces any earlier owner object.
        owner = new ProgramModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBriefDescription() {
        return briefDescription;
    }

    public void setBriefDescription(String briefDescription) {
        this.briefDescription = briefDescription;
    }

    public String getFullDescription() {
        return fullDescription;
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }
}
