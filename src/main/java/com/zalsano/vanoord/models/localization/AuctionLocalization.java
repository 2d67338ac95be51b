/*
 * Maps one language's auction title and description to the AuctionLocalization table, linked to
 * its auction through the owner column.
 */
package com.zalsano.vanoord.models.localization;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.mainmodels.AuctionModel;

/**
 * Texts of an auction in one language.
 */
@DatabaseTable(tableName = "AuctionLocalization")
public class AuctionLocalization extends BaseLocalization {

    /**
     * Only the auction's id is stored in this column; a row read back holds an AuctionModel with
     * just that id unless it is refreshed.
     */
    @DatabaseField(foreign = true, columnName = OWNER_COLUMN)
    private AuctionModel owner;

    @DatabaseField(columnName = "localizedAuctionTitle")
    private String title;

    @DatabaseField(columnName = "localizedAuctionDescription")
    private String description;

    @Override
    public void setOwnerId(int ownerId) {
        // A fresh AuctionModel carrying just the id is enough, since ORMLite writes only the
        // foreign object's id into owner.
        owner = new AuctionModel();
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
