/*
 * Maps one TouristInfo row through ORMLite and serves its texts in the current language. Plain
 * columns hold the category, list flags, contact data and coordinates. The image is a foreign
 * ImageModel that ORMLite refreshes on read, and the texts sit in an eager collection of
 * TouristicInfoLocalization rows. getTitle, getBriefDescription and getFullDescription each pass
 * that collection to the inherited localizationFor and return null when it yields no localization,
 * while getLocalizations hands the same collection to the base class.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.TouristicInfoLocalization;

import java.util.Collection;

/**
 * A tourist info item (point of interest) with its place on the map, in a category.
 */
@DatabaseTable(tableName = "TouristInfo")
public class TouristInfoModel extends BaseLocalizableModel {

    /**
     * Category as a raw int with no foreign key, so nothing ties it to a category row.
     */
    @DatabaseField(columnName = "category")
    private int category;

    /** Id of the map icon of the item's marker. */
    @DatabaseField(columnName = "mapIcon")
    private int mapIcon;

    /**
     * Kept in the "sequence" column, so code that sorts by raw column name must use "sequence",
     * not "order".
     */
    @DatabaseField(columnName = "sequence")
    private int order;

    /**
     * Set independently of displayInPoiList below, so one item can be in both lists or in neither.
     */
    @DatabaseField(columnName = "displayInInfoList")
    private boolean displayInInfoList;

    @DatabaseField(columnName = "displayInPoiList")
    private boolean displayInPoiList;

    @DatabaseField(columnName = "favorite")
    private boolean favorite;

    /** Crowd status shown on the details screen. */
    @DatabaseField(columnName = "status")
    private int status;

    /**
     * Address, e-mail, phone, web site, YouTube and PDF URL are free text with no format check
     * here; unset ones stay null.
     */
    @DatabaseField(columnName = "address")
    private String address;

    @DatabaseField(columnName = "email")
    private String eMail;

    @DatabaseField(columnName = "phone")
    private String phone;

    @DatabaseField(columnName = "webSite")
    private String webSite;

    @DatabaseField(columnName = "youtube")
    private String youtube;

    @DatabaseField(columnName = "pdfUrl")
    private String pdfUrl;

    /**
     * Latitude and longitude default to 0.0 when never set, which is a real position rather than a
     * missing one.
     */
    @DatabaseField(columnName = "latitude")
    private double latitude;

    @DatabaseField(columnName = "longitude")
    private double longitude;

    /**
     * Altitude is a whole int, unlike the double coordinates.
     */
    @DatabaseField(columnName = "altitude")
    private int altitude;

    /**
     * With foreignAutoRefresh, reading this row makes ORMLite query the image row as well, so
     * getImage returns a filled ImageModel rather than one holding only its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "image")
    private ImageModel image;

    /**
     * Eager, so ORMLite loads all localization rows when the item is read. An instance made with
     * new and never read from the DAO keeps this field null, since no setter assigns it.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<TouristicInfoLocalization> localizations;

    @Override
    public String getTitle() {
        // Each of the three text getters repeats the lookup, so showing title, brief and full
        // description performs three lookups.
        TouristicInfoLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    public String getBriefDescription() {
        TouristicInfoLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getBriefDescription() : null;
    }

    public String getFullDescription() {
        TouristicInfoLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getFullDescription() : null;
    }

    @Override
    public int getImageId() {
        // 0 stands for no image; an item read with an empty image column returns 0.
        return image != null ? image.getId() : 0;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }

    public ImageModel getImage() {
        return image;
    }

    /**
     * Only the id matters for the stored row, because ORMLite persists a foreign field as the id
     * of the referenced object.
     */
    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setMapIcon(int mapIcon) {
        this.mapIcon = mapIcon;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setDisplayInInfoList(boolean displayInInfoList) {
        this.displayInInfoList = displayInInfoList;
    }

    public void setDisplayInPoiList(boolean displayInPoiList) {
        this.displayInPoiList = displayInPoiList;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEMail() {
        return eMail;
    }

    public void setEMail(String eMail) {
        this.eMail = eMail;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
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

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }
}
