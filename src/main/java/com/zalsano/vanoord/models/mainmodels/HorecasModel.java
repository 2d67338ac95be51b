/*
 * Maps a horeca row with the same columns and setter rules as FacilityModel, but without an
 * auctions collection. Category and location are refreshed on read, the image keeps only its id,
 * and localized text comes from the eager HorecasLocalization rows through localizationFor.
 * Because both classes map the same SQLite table, writes through either DAO land in the same rows.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.HorecasLocalization;

import java.util.Collection;
import java.util.Comparator;

/**
 * A horeca (bar, restaurant ...) of the venue with its category and location. The raw SQL names its
 * table {@code facilities}, which SQLite takes for the same table as FacilityModel's {@code Facilities}.
 */
@DatabaseTable(tableName = "facilities")
public class HorecasModel extends BaseLocalizableModel {

    /**
     * Orders by the server's order value.
     */
    public static final Comparator<HorecasModel> BY_ORDER_COMPARATOR = new Comparator<HorecasModel>() {
        @Override
        public int compare(HorecasModel lhs, HorecasModel rhs) {
            // Equal sequence values compare as 0, so a stable sort keeps their earlier relative
            // order.
            return lhs.order < rhs.order ? -1 : (lhs.order == rhs.order ? 0 : 1);
        }
    };

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "category")
    private CategoryModel category;

    /**
     * Refreshed like the category, at the cost of one extra query per row read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "location")
    private LocationModel location;

    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    @DatabaseField(columnName = "sequence")
    private int order;

    /**
     * The url is only written, through setUrl; no getter reads it in this class.
     */
    @DatabaseField(columnName = "url")
    private String url;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<HorecasLocalization> localizations;

    public CategoryModel getCategory() {
        return category;
    }

    public void setCategory(int categoryId) {
        if (categoryId > 0) {
            category = new CategoryModel();
            category.setId(categoryId);
        } else {
            category = null;
        }
    }

    public LocationModel getLocation() {
        return location;
    }

    /**
     * 0 or a negative id clears the link, and a positive one builds a stub with just that id.
     */
    public void setLocation(int locationId) {
        if (locationId > 0) {
            location = new LocationModel();
            location.setId(locationId);
        } else {
            location = null;
        }
    }

    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }

    @Override
    public int getImageId() {
        // No image object yields 0.
        return image != null ? image.getId() : 0;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getTitle() {
        // Null whenever localizationFor returns no entry, and the brief and full info getters
        // below behave the same way.
        HorecasLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    public String getBriefInfo() {
        HorecasLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getBriefDescription() : null;
    }

    public String getFullInfo() {
        HorecasLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getFullDescription() : null;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }
}
