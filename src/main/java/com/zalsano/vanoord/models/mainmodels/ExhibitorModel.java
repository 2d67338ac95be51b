/*
 * Maps one row of the Exhibitors table, linked to its event by a plain eventId column rather than
 * a foreign object. Contact fields are stored as given, and the image is a foreign ImageModel that
 * holds only its id. Two eager collections are read with the row. The ExhibitorLocalization rows
 * become the title and both descriptions through the inherited localizationFor, and getAuction
 * takes one of the AuctionModel rows that point back at this exhibitor. The static getLocations
 * uses no instance: it opens the shared database helper and asks its prepared queries for a
 * location list by id.
 */
package com.zalsano.vanoord.models.mainmodels;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.ExhibitorLocalization;

import java.util.Collection;

/**
 * An exhibitor with its contact data; its locations are ItemRelations rows (2 to 3).
 */
@DatabaseTable(tableName = "Exhibitors")
public class ExhibitorModel extends BaseLocalizableModel {

    /**
     * A plain int, so no event object is loaded with the exhibitor, and the id has to be matched
     * against events by a query.
     */
    @DatabaseField(columnName = "eventId")
    private int eventId;

    @DatabaseField(columnName = "favorite")
    private boolean favorite;

    @DatabaseField(columnName = "isInEvent")
    private boolean isInEvent;

    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    @DatabaseField(columnName = "address")
    private String address;

    @DatabaseField(columnName = "phone")
    private String phone;

    @DatabaseField(columnName = "cellPhone")
    private String cellPhone;

    @DatabaseField(columnName = "faxNumber")
    private String faxNumber;

    @DatabaseField(columnName = "email")
    private String email;

    @DatabaseField(columnName = "webSite")
    private String webSite;

    @DatabaseField(columnName = "webSite2")
    private String webSite2;

    @DatabaseField(columnName = "webSite3")
    private String webSite3;

    @DatabaseField(columnName = "facebook")
    private String facebook;

    @DatabaseField(columnName = "twitter")
    private String twitter;

    @DatabaseField(columnName = "linkedInUrl")
    private String linkedInUrl;

    @DatabaseField(columnName = "youtube")
    private String youtube;

    @DatabaseField(columnName = "brochureLink")
    private String brochureLink;

    @DatabaseField(columnName = "contactPerson")
    private String contactPerson;

    @DatabaseField(columnName = "latitude")
    private double latitude;

    @DatabaseField(columnName = "longitude")
    private double longitude;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<ExhibitorLocalization> localizations;

    /**
     * The auctions whose {@code exhibitor} column is this exhibitor.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "exhibitor")
    private ForeignCollection<AuctionModel> auctions;

    /**
     * The titles of the exhibitor's locations in the current language, joined with ", ". Reads the
     * database, so it must not run on the main thread.
     */
    public static String getLocations(Context context, int id) {
        // OpenHelperManager counts the users of the helper. Every getHelper here is paired with
        // the releaseHelper in finally, so the count stays balanced even when the query throws.
        SQLiteDataHelper db = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // The id passed in is the exhibitor's, and Global.currentLanguage is read at call
            // time, so a language switch shows up on the next call.
            return db.getPreparedQueries().getItemLocationsList(true, 2, Global.currentLanguage, id, false);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setIsInEvent(boolean isInEvent) {
        this.isInEvent = isInEvent;
    }

    public ImageModel getImage() {
        return image;
    }

    /**
     * Takes an id only, and the image column receives whatever id the ImageModel from withId
     * carries.
     */
    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }

    @Override
    public int getImageId() {
        // 0 when no image object was set.
        return image != null ? image.getId() : 0;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public void setFaxNumber(String faxNumber) {
        this.faxNumber = faxNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebSite() {
        return webSite;
    }

    /**
     * Named setWebsite while the field and getter use WebSite; webSite2 and webSite3 have setters
     * only.
     */
    public void setWebsite(String webSite) {
        this.webSite = webSite;
    }

    public void setWebsite2(String webSite2) {
        this.webSite2 = webSite2;
    }

    public void setWebsite3(String webSite3) {
        this.webSite3 = webSite3;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getLinkedInUrl() {
        return linkedInUrl;
    }

    public void setLinkedInUrl(String linkedInUrl) {
        this.linkedInUrl = linkedInUrl;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public String getBrochureLink() {
        return brochureLink;
    }

    public void setBrochureLink(String brochureLink) {
        this.brochureLink = brochureLink;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Widened from float, so the stored coordinate holds float precision only.
     */
    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    /**
     * The exhibitor's auction, null when it has none.
     */
    public AuctionModel getAuction() {
        AuctionModel result = null;
        // The collection can be null on an instance whose collection ORMLite never assigned, and
        // the result then stays null.
        if (auctions != null) {
            // Keeps the first auction met and still walks the whole collection, so when there are
            // several auctions, the one returned depends on iteration order. The walk is in memory
            // because the collection is eager.
            for (AuctionModel auction : auctions) {
                if (result == null) {
                    result = auction;
                }
            }
        }
        return result;
    }

    @Override
    public String getTitle() {
        // localizationFor returns one ExhibitorLocalization or null, and each of the three text
        // getters repeats the lookup instead of caching it.
        ExhibitorLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    public String getBriefInfo() {
        ExhibitorLocalization localization = localizationFor(localizations);
        // The brief and full descriptions are picked by the same lookup as the title.
        return localization != null ? localization.getBriefDescription() : null;
    }

    public String getFullInfo() {
        ExhibitorLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getFullDescription() : null;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }
}
