/*
 * Stores one content page as a row of ContentPages. It holds contact and social links, an address
 * with coordinates, an optional location, a time span and colors, while its title and body text
 * live in eagerly loaded ContentPageLocalization rows. getTitle and getContent pick one row
 * through the base class's localizationFor. getDate turns the start and end times into display
 * text in a given time zone, using DateUtils and the static Global.currentLanguage read at call
 * time. The location is refreshed on read, while the image stays id-only.
 */
package com.zalsano.vanoord.models.mainmodels;

import android.content.Context;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.ContentPageLocalization;
import com.zalsano.vanoord.utils.DateUtils;

import java.util.Collection;
import java.util.Date;

/**
 * A content page: a free page of the event (or the page of an event of the events list) with
 * contact data, an address, a location, a time span and a text.
 */
@DatabaseTable(tableName = "ContentPages")
public class ContentPageModel extends BaseLocalizableModel {

    @DatabaseField(columnName = "code")
    private String code;

    @DatabaseField(columnName = "eventId")
    private int eventId;

    /**
     * A raw int stored as given, unlike ActionModel, which maps its type to an enum.
     */
    @DatabaseField(columnName = "actionType")
    private int actionType;

    @DatabaseField(columnName = "sequence")
    private int order;

    /**
     * DATE_STRING stores the time as formatted text; a page without a start time has an empty span
     * in getDate.
     */
    @DatabaseField(columnName = "startTime", dataType = DataType.DATE_STRING)
    private Date startTime;

    @DatabaseField(columnName = "endTime", dataType = DataType.DATE_STRING)
    private Date endTime;

    /**
     * Only the image id is stored, so getImage after a query returns an ImageModel with only its
     * id.
     */
    @DatabaseField(foreign = true, columnName = "image")
    private ImageModel image;

    /**
     * foreignAutoRefresh makes ORMLite run an extra query for the LocationModel whenever a page is
     * read, so getLocation returns a loaded location rather than an id-only one; this costs one
     * lookup per page.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "location")
    private LocationModel location;

    @DatabaseField(columnName = "address")
    private String address;

    @DatabaseField(columnName = "latitude")
    private double latitude;

    @DatabaseField(columnName = "longitude")
    private double longitude;

    @DatabaseField(columnName = "phone")
    private String phone;

    @DatabaseField(columnName = "email")
    private String email;

    @DatabaseField(columnName = "webSite")
    private String webSite;

    @DatabaseField(columnName = "facebook")
    private String facebook;

    @DatabaseField(columnName = "twitter")
    private String twitter;

    @DatabaseField(columnName = "linkedIn")
    private String linkedIn;

    @DatabaseField(columnName = "youtube")
    private String youtube;

    @DatabaseField(columnName = "pdfUrl")
    private String pdfUrl;

    @DatabaseField(columnName = "price")
    private String price;

    @DatabaseField(columnName = "contactPerson")
    private String contactPerson;

    /**
     * Kept as the raw text the server sends; nothing in this class parses it.
     */
    @DatabaseField(columnName = "actionBarColor")
    private String actionBarColor;

    @DatabaseField(columnName = "buttonsColor")
    private String buttonsColor;

    /**
     * Eager: the localizations arrive with the page query, so getTitle and getContent need no
     * further lookup.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<ContentPageLocalization> localizations;

    public void setCode(String code) {
        this.code = code;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public ImageModel getImage() {
        return image;
    }

    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }

    @Override
    public int getImageId() {
        return image != null ? image.getId() : 0;
    }

    public LocationModel getLocation() {
        return location;
    }

    public void setLocation(int locationId) {
        // Only a positive id links a location. For example, setLocation(0) or setLocation(-1) sets
        // it to null, and the column is written empty.
        if (locationId > 0) {
            location = new LocationModel();
            location.setId(locationId);
        } else {
            location = null;
        }
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * The float argument is widened into the double field, so the stored value carries only float
     * precision.
     */
    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Widened from float in the same way as the latitude.
     */
    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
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

    public void setWebSite(String webSite) {
        this.webSite = webSite;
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

    public String getLinkedIn() {
        return linkedIn;
    }

    public void setLinkedIn(String linkedIn) {
        this.linkedIn = linkedIn;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public void setActionBarColor(String actionBarColor) {
        this.actionBarColor = actionBarColor;
    }

    public String getButtonsColor() {
        return buttonsColor;
    }

    public void setButtonsColor(String buttonsColor) {
        this.buttonsColor = buttonsColor;
    }

    @Override
    public String getTitle() {
        // Returns null when no localization matches.
        ContentPageLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    public String getContent() {
        ContentPageLocalization localization = localizationFor(localizations);
        // Uses the same localization lookup as getTitle, so the title and content always come from
        // the same language row.
        return localization != null ? localization.getContent() : null;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }

    /**
     * The time span in the given time zone, built as the event preview builds it: "day, start time
     * - end time" when start and end fall on the same day, "start day - end day" when they don't;
     * empty when there is no start time.
     */
    public String getDate(Context context, String timeZone) {
        // Starts empty so that a page with no start time yields an empty string rather than null.
        StringBuilder dateBuilder = new StringBuilder();
        // The start time gates everything: an end time without a start time is never shown.
        if (startTime != null) {
            // Lowercased with the dots removed, so a formatted day such as "Tue." becomes "tue";
            // the same steps run on the end day, so the two stay comparable.
            String startDay = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(startTime).toLowerCase().replaceAll("\\.", "");
            // The hour text comes from DateUtils with the CONTENT_PAGE type in the same time zone
            // and language as the day.
            String startHour = DateUtils.format(context, DateUtils.Type.CONTENT_PAGE, startTime, true, timeZone, Global.currentLanguage);
            dateBuilder.append(startDay).append(", ").append(startHour);

            // With no end time the result stays "startDay, startHour".
            if (endTime != null) {
                // Built the same way as startDay, in the same time zone, so the two strings can be
                // compared as text.
                String endDay = DateUtils.getEventsWithTimeZone(timeZone, Global.currentLanguage).format(endTime).toLowerCase().replaceAll("\\.", "");
                String endHour = DateUtils.format(context, DateUtils.Type.CONTENT_PAGE, endTime, true, timeZone, Global.currentLanguage);
                // Appends the end hour first, which gives for example "tue, 10:00 - 12:00" when
                // both times fall on the same day.
                dateBuilder.append(" - ").append(endHour);
                // Compares the formatted day texts, not the dates, so two dates whose formatted
                // text matches count as the same day.
                if (!startDay.equals(endDay)) {
                    // Discards the hours already built and keeps only the two days, for example
                    // "tue - wed".
                    dateBuilder = new StringBuilder();
                    dateBuilder.append(startDay).append(" - ").append(endDay);
                }
            }
        }
        // The result is "day, start - end", "startDay - endDay", "day, start" or empty.
        return dateBuilder.toString();
    }
}
