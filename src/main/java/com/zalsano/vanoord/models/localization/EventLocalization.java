/*
 * Maps an event's title and description in one language to EventLocalization, tied to the event by
 * owner.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.EventModel;

/**
 * Texts of an event in one language.
 */
@DatabaseTable(tableName = "EventLocalization")
public class EventLocalization extends BaseLocalization {

    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private EventModel owner;

    /**
     * These columns carry the localizedPublicEvent prefix, so raw SQL must use these names, not
     * the field names.
     */
    @DatabaseField(columnName = "localizedPublicEventTitle")
    private String title;

    @DatabaseField(columnName = "localizedPublicEventDescription")
    private String description;

    @Override
    public void setOwnerId(int ownerId) {
        // An id-only EventModel is enough for ORMLite to write the foreign key.
        owner = new EventModel();
        owner.setId(ownerId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
