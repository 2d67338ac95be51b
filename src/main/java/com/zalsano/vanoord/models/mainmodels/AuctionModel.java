/*
 * Stores one auction as a row of Auctions, with optional links to an exhibitor, a facility and an
 * image. Its texts live in AuctionLocalization rows, which ORMLite loads eagerly into
 * localizations. getTitle and getDescription ask the base class's localizationFor for the matching
 * row, and getLocalizations hands the same collection to the base class.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.AuctionLocalization;

import java.util.Collection;

/**
 * An auction ("action") offered by an exhibitor or at a facility.
 */
@DatabaseTable(tableName = "Auctions")
public class AuctionModel extends BaseLocalizableModel {

    @DatabaseField(foreign = true, columnName = "exhibitor")
    private ExhibitorModel exhibitor;

    @DatabaseField(foreign = true, columnName = "facility")
    private FacilityModel facility;

    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    /**
     * Eager, so ORMLite fills the collection when the auction itself is queried, not on first
     * access.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<AuctionLocalization> localizations;

    public ExhibitorModel getExhibitor() {
        return exhibitor;
    }

    public void setExhibitor(int exhibitorId) {
        // Only a positive id creates a link. For example, setExhibitor(0) leaves exhibitor null,
        // so the column is written as null and getExhibitor returns null.
        if (exhibitorId > 0) {
            exhibitor = new ExhibitorModel();
            exhibitor.setId(exhibitorId);
        } else {
            exhibitor = null;
        }
    }

    public FacilityModel getFacility() {
        return facility;
    }

    public void setFacility(int facilityId) {
        // Same rule as the exhibitor: any id of 0 or below clears the facility link.
        if (facilityId > 0) {
            facility = new FacilityModel();
            facility.setId(facilityId);
        } else {
            facility = null;
        }
    }

    public ImageModel getImage() {
        return image;
    }

    /**
     * Unlike exhibitor and facility, there is no positive-id check here; whatever
     * ImageModel.withId returns is stored.
     */
    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }

    @Override
    public int getImageId() {
        // Returns 0 when no image object is set, so callers can treat 0 as "no image".
        return image != null ? image.getId() : 0;
    }

    @Override
    public String getTitle() {
        // Returns null when localizationFor finds no row, so callers must handle a missing title.
        AuctionLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    public String getDescription() {
        AuctionLocalization localization = localizationFor(localizations);
        // Read from the same localization row as the title, so both come from one language.
        return localization != null ? localization.getDescription() : null;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }
}
