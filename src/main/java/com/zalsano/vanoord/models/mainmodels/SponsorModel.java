/*
 * Maps a sponsor row to the Sponsors table with its contact and link columns, an image and an
 * eagerly loaded collection of SponsorLocalization rows. The title and long description come from
 * the localization that localizationFor picks from that collection, and they are null when none is
 * found. Two independent flags mark where a sponsor appears, and FEED_SEQUENCE_COMPARATOR orders
 * the home feed by the stored number. Neither the comparator nor any method here filters by those
 * flags.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.SponsorLocalization;

import java.util.Collection;
import java.util.Comparator;

/**
 * A sponsor, shown in the sponsors list (when on the list) and in the home screen feed (when on
 * home, in its home screen order).
 */
@DatabaseTable(tableName = "Sponsors")
public class SponsorModel extends BaseLocalizableModel {

    /**
     * Orders the home screen feed by the home screen order number.
     */
    public static final Comparator<SponsorModel> FEED_SEQUENCE_COMPARATOR = new Comparator<SponsorModel>() {
        // The anonymous class holds no state, so the one shared instance serves every sort.
        @Override
        public int compare(SponsorModel lhs, SponsorModel rhs) {
            // Sorts ascending by sqNumber. For numbers 3 and 7 the result is -1, and equal numbers
            // give 0, which leaves their relative order to the sort; Collections.sort is stable
            // and keeps that order. It compares rather than subtracts, so values of opposite sign
            // such as Integer.MIN_VALUE and 1 cannot overflow.
            return lhs.sqNumber < rhs.sqNumber ? -1 : (lhs.sqNumber == rhs.sqNumber ? 0 : 1);
        }
    };

    /** Order on the home screen. */
    @DatabaseField(columnName = "order")
    private int sqNumber;

    /**
     * Independent of inList, so a sponsor can be in the home feed, in the list, in both or in
     * neither.
     */
    @DatabaseField(columnName = "onHome")
    private boolean showOnHome;

    @DatabaseField(columnName = "inList")
    private boolean isOnList;

    /** A click in the home screen feed opens the details rather than the website. */
    @DatabaseField(columnName = "linkedToDetails")
    private boolean linkedToDetails;

    @DatabaseField(columnName = "postAddress")
    private String postAddress;

    @DatabaseField(columnName = "billingAddress")
    private String billingAddress;

    /**
     * phone and cellPhone are separate columns. Either may be null, and neither getter falls back
     * to the other.
     */
    @DatabaseField(columnName = "phone")
    private String phone;

    @DatabaseField(columnName = "cellPhone")
    private String cellPhone;

    @DatabaseField(columnName = "email")
    private String email;

    @DatabaseField(columnName = "website")
    private String website;

    /**
     * website, website2 and website3 are three separate columns with no fallback between them, and
     * each getter returns its own value, possibly null.
     */
    @DatabaseField(columnName = "website2")
    private String website2;

    @DatabaseField(columnName = "website3")
    private String website3;

    /**
     * Social links are stored as the text given, and nothing here checks that they are well-formed
     * URLs.
     */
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

    /**
     * Free text, not a reference to any other row.
     */
    @DatabaseField(columnName = "contactPerson")
    private String contactPerson;

    /**
     * Foreign image with auto refresh, so reading a sponsor also reads its image row and getImage
     * returns a filled ImageModel. After setImage, getImage returns the ImageModel from
     * ImageModel.withId until the sponsor is read again.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "image")
    private ImageModel image;

    /**
     * An eager collection: each sponsor read through ORMLite also reads all its
     * SponsorLocalization rows. On a sponsor created with new, the field stays null until ORMLite
     * sets it.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<SponsorLocalization> localizations;

    @Override
    public String getTitle() {
        // The localization is looked up on every call, so repeated calls to getTitle repeat the
        // search over the collection.
        SponsorLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    public String getFullDescription() {
        SponsorLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getFullDescription() : null;
    }

    @Override
    public int getImageId() {
        // Returns 0 when there is no image reference, so 0 is the value for a sponsor without an
        // image.
        return image != null ? image.getId() : 0;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }

    /**
     * Returns the ImageModel itself, possibly null, unlike getImageId, which maps a missing image
     * to 0.
     */
    public ImageModel getImage() {
        return image;
    }

    /**
     * Stores only a reference, so the sponsor must be saved for the new image id to reach the
     * database.
     */
    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }

    /**
     * Sets the number that FEED_SEQUENCE_COMPARATOR sorts by. Sponsors with equal numbers keep the
     * order they had before sorting.
     */
    public void setSqNumber(int sqNumber) {
        this.sqNumber = sqNumber;
    }

    public void setShowOnHome(boolean showOnHome) {
        this.showOnHome = showOnHome;
    }

    public boolean isOnList() {
        return isOnList;
    }

    public void setIsOnList(boolean isOnList) {
        this.isOnList = isOnList;
    }

    public boolean isLinkedToDetails() {
        return linkedToDetails;
    }

    public void setLinkedToDetails(boolean linkedToDetails) {
        this.linkedToDetails = linkedToDetails;
    }

    public String getPostAddress() {
        return postAddress;
    }

    public void setPostAddress(String postAddress) {
        this.postAddress = postAddress;
    }

    public void setBillingAddress(String billingAddress) {
        this.billingAddress = billingAddress;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getWebsite2() {
        return website2;
    }

    public void setWebsite2(String website2) {
        this.website2 = website2;
    }

    public String getWebsite3() {
        return website3;
    }

    public void setWebsite3(String website3) {
        this.website3 = website3;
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
}
