/*
 * Describes an event participant row of the Participants table. Contact details, company data and
 * social links are stored as plain columns, while the first name, last name and full description
 * come from an eagerly loaded ParticipantLocalization collection. Each localized getter resolves
 * the entry on its own through the inherited localizationFor and returns null when nothing
 * matches. getTitle reuses the last name, so the shared title-based code sees the participant's
 * last name. Favorite and the event link are plain flags and ids set by the callers.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.ParticipantLocalization;

import java.util.Collection;

/**
 * A participant of an event (a person listed in the participants module).
 * The names and descriptions are localized.
 */
@DatabaseTable(tableName = "Participants")
public class ParticipantModel extends BaseLocalizableModel {

    /**
     * Holds a name prefix stored next to the localized names.
     */
    @DatabaseField(columnName = "nameTitle")
    private String nameTitle;

    /**
     * Kept as its own column apart from the localized first and last names.
     */
    @DatabaseField(columnName = "insertion")
    private String insertion;

    @DatabaseField(columnName = "company")
    private String companyName;

    @DatabaseField(columnName = "position")
    private String position;

    @DatabaseField(columnName = "address")
    private String address;

    @DatabaseField(columnName = "email")
    private String email;

    @DatabaseField(columnName = "phoneNumber")
    private String phoneNumber;

    @DatabaseField(columnName = "website")
    private String website;

    @DatabaseField(columnName = "twitterUrl")
    private String twitterUrl;

    @DatabaseField(columnName = "linkedinUrl")
    private String linkedinUrl;

    @DatabaseField(columnName = "facebook")
    private String facebook;

    /**
     * Stored on the row and changed only through setFavorite in this class.
     */
    @DatabaseField(columnName = "favorite")
    private boolean favorite;

    /** The item belongs to one event (eventId) rather than to the app. */
    @DatabaseField(columnName = "isInEvent")
    private boolean isInEvent;

    @DatabaseField(columnName = "eventId")
    private int eventId;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "image")
    private ImageModel image;

    /**
     * Eager: loaded together with each participant so the name getters do not query again.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<ParticipantLocalization> localizations;

    /**
     * The last name in the current language (the title of the item).
     */
    @Override
    public String getTitle() {
        return getLastName();
    }

    public String getFirstName() {
        // Each call looks the localization up again rather than caching it.
        ParticipantLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getFirstName() : null;
    }

    public String getLastName() {
        ParticipantLocalization localization = localizationFor(localizations);
        // getTitle depends on this, so a missing localization also gives a null title.
        return localization != null ? localization.getLastName() : null;
    }

    public String getFullInfo() {
        ParticipantLocalization localization = localizationFor(localizations);
        // Returns the localization's full description under the name getFullInfo.
        return localization != null ? localization.getFullDescription() : null;
    }

    @Override
    public int getImageId() {
        // Returns 0 when there is no image reference.
        return image != null ? image.getId() : 0;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }

    public void setImage(int imageId) {
        // Stores an image holding only its id; foreignAutoRefresh completes it when the
        // participant is read back.
        image = ImageModel.withId(imageId);
    }

    public String getNameTitle() {
        return nameTitle;
    }

    public void setNameTitle(String nameTitle) {
        this.nameTitle = nameTitle;
    }

    public String getInsertion() {
        return insertion;
    }

    public void setInsertion(String insertion) {
        this.insertion = insertion;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    public String getLinkedinUrl() {
        return linkedinUrl;
    }

    public void setLinkedinUrl(String linkedinUrl) {
        this.linkedinUrl = linkedinUrl;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isInEvent() {
        return isInEvent;
    }

    /**
     * Named setIsInEvent to match the field isInEvent, while the getter is isInEvent.
     */
    public void setIsInEvent(boolean isInEvent) {
        this.isInEvent = isInEvent;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        // Only meaningful when isInEvent is true.
        this.eventId = eventId;
    }
}
