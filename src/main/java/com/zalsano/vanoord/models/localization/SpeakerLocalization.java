/*
 * Stores a SpeakerModel's first name, last name, brief description and full description for one
 * language in SpeakerLocalization, tied to the speaker through the OWNER_COLUMN foreign column.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.SpeakerModel;

/**
 * Names and texts of a speaker in one language. The last name is kept in the "full name" column.
 */
@DatabaseTable(tableName = "SpeakerLocalization")
public class SpeakerLocalization extends BaseLocalization {

    /**
     * Only the speaker's id is written; reading the row yields a SpeakerModel with just that id.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private SpeakerModel owner;

    @DatabaseField(columnName = "localizedSpeakerFirstName")
    private String firstName;

    /**
     * Any query that reads this table by column name has to use localizedSpeakerFullName to get
     * the last name, because the accessors follow the field name, not the column name.
     */
    @DatabaseField(columnName = "localizedSpeakerFullName")
    private String lastName;

    @DatabaseField(columnName = "localizedSpeakerBriefDescription")
    private String briefDescription;

    @DatabaseField(columnName = "localizedSpeakerFullDescription")
    private String fullDescription;

    @Override
    public void setOwnerId(int ownerId) {
        // Links the row by id alone: a new empty SpeakerModel with only its id set is what ORMLite
        // needs to write the owner column.
        owner = new SpeakerModel();
        owner.setId(ownerId);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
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
