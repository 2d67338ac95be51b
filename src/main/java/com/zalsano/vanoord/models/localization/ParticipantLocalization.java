/*
 * Maps a participant's first and last name and brief and full descriptions in one language to
 * ParticipantLocalization, linked by owner.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.ParticipantModel;

/**
 * Names and texts of a participant in one language. The last name is kept in the "full name"
 * column, as for speakers.
 */
@DatabaseTable(tableName = "ParticipantLocalization")
public class ParticipantLocalization extends BaseLocalization {

    /**
     * Only the participant's id is stored; a loaded row holds a ParticipantModel with just that
     * id.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private ParticipantModel owner;

    @DatabaseField(columnName = "localizedParticipantFirstName")
    private String firstName;

    /**
     * The field lastName reads and writes the localizedParticipantFullName column, so a query by
     * column name must use that name to reach the last name.
     */
    @DatabaseField(columnName = "localizedParticipantFullName")
    private String lastName;

    @DatabaseField(columnName = "localizedParticipantBriefDescription")
    private String briefDescription;

    @DatabaseField(columnName = "localizedParticipantFullDescription")
    private String fullDescription;

    @Override
    public void setOwnerId(int ownerId) {
        // An id-only ParticipantModel supplies the owner column's value.
        owner = new ParticipantModel();
        owner.setId(ownerId);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Returns the value of the full-name column, as mapped above.
     */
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
