package com.zalsano.vanoord.db;

import android.database.sqlite.SQLiteDatabase;
import com.zalsano.vanoord.models.localization.AuctionLocalization;
import com.zalsano.vanoord.models.localization.BuildingLocalization;
import com.zalsano.vanoord.models.localization.CategoryLocalization;
import com.zalsano.vanoord.models.localization.ContentListLocalization;
import com.zalsano.vanoord.models.localization.ContentPageLocalization;
import com.zalsano.vanoord.models.localization.EventLocalization;
import com.zalsano.vanoord.models.localization.ExhibitorLocalization;
import com.zalsano.vanoord.models.localization.FacilityLocalization;
import com.zalsano.vanoord.models.localization.FileEntityLocalization;
import com.zalsano.vanoord.models.localization.FloorLocalization;
import com.zalsano.vanoord.models.localization.HorecasLocalization;
import com.zalsano.vanoord.models.localization.LabelsModelLocalization;
import com.zalsano.vanoord.models.localization.LocationLocalization;
import com.zalsano.vanoord.models.localization.LooknFeelLocalization;
import com.zalsano.vanoord.models.localization.MMUserLocalization;
import com.zalsano.vanoord.models.localization.NewsLocalization;
import com.zalsano.vanoord.models.localization.NoveltiesLocalization;
import com.zalsano.vanoord.models.localization.ParticipantLocalization;
import com.zalsano.vanoord.models.localization.PollAnswerLocalization;
import com.zalsano.vanoord.models.localization.PollLocalization;
import com.zalsano.vanoord.models.localization.ProgramLocalization;
import com.zalsano.vanoord.models.localization.PushNotificationsLocalization;
import com.zalsano.vanoord.models.localization.RangeLocalization;
import com.zalsano.vanoord.models.localization.SectionLocalization;
import com.zalsano.vanoord.models.localization.SpeakerLocalization;
import com.zalsano.vanoord.models.localization.SponsorLocalization;
import com.zalsano.vanoord.models.localization.TagGroupsLocalization;
import com.zalsano.vanoord.models.localization.TagsLocalization;
import com.zalsano.vanoord.models.localization.TimeLineLocationLocalization;
import com.zalsano.vanoord.models.localization.TimeLineMessageLocalization;
import com.zalsano.vanoord.models.localization.TouristicInfoLocalization;
import com.zalsano.vanoord.models.localization.VideoAlbumLocalization;
import com.zalsano.vanoord.models.localization.VideoItemLocalization;
import com.zalsano.vanoord.models.mainmodels.ActionModel;
import com.zalsano.vanoord.models.mainmodels.AlbumImageModel;
import com.zalsano.vanoord.models.mainmodels.AlbumModel;
import com.zalsano.vanoord.models.mainmodels.AuctionModel;
import com.zalsano.vanoord.models.mainmodels.BucketModel;
import com.zalsano.vanoord.models.mainmodels.BuildingModel;
import com.zalsano.vanoord.models.mainmodels.CategoryModel;
import com.zalsano.vanoord.models.mainmodels.ConfigModel;
import com.zalsano.vanoord.models.mainmodels.ContentListModel;
import com.zalsano.vanoord.models.mainmodels.ContentPageModel;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.models.mainmodels.ExhibitorModel;
import com.zalsano.vanoord.models.mainmodels.FacilityModel;
import com.zalsano.vanoord.models.mainmodels.FileEntityModel;
import com.zalsano.vanoord.models.mainmodels.FloorModel;
import com.zalsano.vanoord.models.mainmodels.GeoLocationModel;
import com.zalsano.vanoord.models.mainmodels.HorecasModel;
import com.zalsano.vanoord.models.mainmodels.ImageModel;
import com.zalsano.vanoord.models.mainmodels.InvitationModel;
import com.zalsano.vanoord.models.mainmodels.LabelsModel;
import com.zalsano.vanoord.models.mainmodels.LocalConfigModel;
import com.zalsano.vanoord.models.mainmodels.LocationMapShape;
import com.zalsano.vanoord.models.mainmodels.LocationModel;
import com.zalsano.vanoord.models.mainmodels.LooknFeelColor;
import com.zalsano.vanoord.models.mainmodels.LooknFeelImage;
import com.zalsano.vanoord.models.mainmodels.LooknFeelModel;
import com.zalsano.vanoord.models.mainmodels.LooknFeelParameter;
import com.zalsano.vanoord.models.mainmodels.MMChatModel;
import com.zalsano.vanoord.models.mainmodels.MMOtherModel;
import com.zalsano.vanoord.models.mainmodels.MMUserMatchesModel;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.models.mainmodels.MMUserRatingsModel;
import com.zalsano.vanoord.models.mainmodels.MMmodel;
import com.zalsano.vanoord.models.mainmodels.MapIconModel;
import com.zalsano.vanoord.models.mainmodels.MyContent;
import com.zalsano.vanoord.models.mainmodels.NewsModel;
import com.zalsano.vanoord.models.mainmodels.NoveltiesModel;
import com.zalsano.vanoord.models.mainmodels.ParticipantModel;
import com.zalsano.vanoord.models.mainmodels.PdfModel;
import com.zalsano.vanoord.models.mainmodels.PollAnswerModel;
import com.zalsano.vanoord.models.mainmodels.PollModel;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.models.mainmodels.ProgramTheme;
import com.zalsano.vanoord.models.mainmodels.PushNotificationModel;
import com.zalsano.vanoord.models.mainmodels.RangeModel;
import com.zalsano.vanoord.models.mainmodels.Ratings;
import com.zalsano.vanoord.models.mainmodels.SavedRatings;
import com.zalsano.vanoord.models.mainmodels.SectionModel;
import com.zalsano.vanoord.models.mainmodels.SpeakerModel;
import com.zalsano.vanoord.models.mainmodels.SponsorModel;
import com.zalsano.vanoord.models.mainmodels.SubmoduleModel;
import com.zalsano.vanoord.models.mainmodels.TagGroupModel;
import com.zalsano.vanoord.models.mainmodels.TagModel;
import com.zalsano.vanoord.models.mainmodels.TempPushNotificationModel;
import com.zalsano.vanoord.models.mainmodels.TimeLineLocationModel;
import com.zalsano.vanoord.models.mainmodels.TimeLineMessageModel;
import com.zalsano.vanoord.models.mainmodels.TimeLineMessageReactionModel;
import com.zalsano.vanoord.models.mainmodels.TouristInfoModel;
import com.zalsano.vanoord.models.mainmodels.UserAlbumModel;
import com.zalsano.vanoord.models.mainmodels.UserContentModel;
import com.zalsano.vanoord.models.mainmodels.UserModel;
import com.zalsano.vanoord.models.mainmodels.UsersFilterModel;
import com.zalsano.vanoord.models.mainmodels.VideoAlbumModel;
import com.zalsano.vanoord.models.mainmodels.VideoItemModel;
import com.zalsano.vanoord.models.relations.ActionNearBy;
import com.zalsano.vanoord.models.relations.ItemRelations;
import com.zalsano.vanoord.models.relations.Localizations;
import com.zalsano.vanoord.models.relations.MeetingModel;
import com.zalsano.vanoord.models.relations.MeetingNotAvailable;
import com.zalsano.vanoord.models.relations.NearByModel;
import com.zalsano.vanoord.models.relations.PdfRelations;
import com.zalsano.vanoord.models.relations.ProgramSession;
import com.zalsano.vanoord.models.relations.ProgramsTourists;
import com.zalsano.vanoord.models.relations.SavedTags;
import com.zalsano.vanoord.models.relations.SavedUsersFilter;
import com.zalsano.vanoord.models.relations.TagsRelations;
import com.zalsano.vanoord.models.relations.TimeLineMessagesLikes;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * This is the single SQLite open helper for the app. It builds the whole schema on first open and
 * hands out cached runtime-exception DAOs for a subset of the models. Other models are reached
 * through getRuntimeExceptionDao from the OrmLite base class.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * DAO fields start as null and are filled on first use by the matching getter. After that the
     * same instance is returned for the life of this helper.
     */
    private RuntimeExceptionDao<ConfigModel, Integer> configDAO = null;
    private RuntimeExceptionDao<LocalConfigModel, Integer> localConfigDAO = null;

    //sub-modules dao
    private RuntimeExceptionDao<FloorModel, Integer> floorsDao = null;
    private RuntimeExceptionDao<SpeakerModel, Integer> speakersDao = null;
    private RuntimeExceptionDao<NewsModel, Integer> newsDao = null;
    /**
     * This field holds the exhibitor DAO. It is only read and written through getExhibitorsDAO.
     */
    private RuntimeExceptionDao<ExhibitorModel, Integer> exhibitors = null;
    /**
     * Without an explicit initializer this field still starts as null, so the lazy check in
     * getPdfModelDao works the same as for the other fields.
     */
    private RuntimeExceptionDao<PdfModel, Integer> pdfModelDao;
    private RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao;
    private RuntimeExceptionDao<FacilityModel, Integer> facilitiesDao = null;
    private RuntimeExceptionDao<UsersFilterModel, Integer> userFiltersDAO = null;
    private RuntimeExceptionDao<SavedUsersFilter, Integer> savedUserFiltersDAO = null;
    private RuntimeExceptionDao<MyContent, Integer> myContentDAO = null;
    private RuntimeExceptionDao<UserAlbumModel, Integer> userAlbumDAO = null;
    private RuntimeExceptionDao<UserContentModel, Integer> userContentDAO = null;
    private RuntimeExceptionDao<SubmoduleModel, Integer> subModuleDAO;

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

        // All tables are created inside one try block. The first failure skips every later call,
        // so the position of a class in this list decides whether its table exists after a partial
        // failure.
        try {
            // createTableIfNotExists leaves an existing table untouched, including its columns.
            // Running this list a second time on an existing file adds only missing tables. It
            // never changes the columns of a table that is already there.
            TableUtils.createTableIfNotExists(connectionSource, ConfigModel.class);

            TableUtils.createTableIfNotExists(connectionSource, LocalConfigModel.class);

            // From here on the calls cover the main content models together with their relation
            // and join classes, such as ProgramsTourists, ProgramSession and PdfRelations. Their
            // order does not follow any dependency between them.
            TableUtils.createTableIfNotExists(connectionSource, FloorModel.class);
            TableUtils.createTableIfNotExists(connectionSource, LocationModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLineLocationModel.class);
            TableUtils.createTableIfNotExists(connectionSource, NewsModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ExhibitorModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SponsorModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ProgramModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ProgramsTourists.class);
            TableUtils.createTableIfNotExists(connectionSource, ProgramSession.class);
            TableUtils.createTableIfNotExists(connectionSource, LocationMapShape.class);
            TableUtils.createTableIfNotExists(connectionSource, BuildingModel.class);
            TableUtils.createTableIfNotExists(connectionSource, UserModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SpeakerModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ContentPageModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ProgramTheme.class);
            TableUtils.createTableIfNotExists(connectionSource, AuctionModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ImageModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMmodel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMOtherModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMChatModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMUserModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMUserRatingsModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MMUserMatchesModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ParticipantModel.class);
            TableUtils.createTableIfNotExists(connectionSource, LooknFeelModel.class);
            TableUtils.createTableIfNotExists(connectionSource, LooknFeelImage.class);
            TableUtils.createTableIfNotExists(connectionSource, LooknFeelColor.class);
            TableUtils.createTableIfNotExists(connectionSource, LooknFeelParameter.class);
            TableUtils.createTableIfNotExists(connectionSource, NoveltiesModel.class);
            TableUtils.createTableIfNotExists(connectionSource, RangeModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MapIconModel.class);
            TableUtils.createTableIfNotExists(connectionSource, CategoryModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TouristInfoModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PushNotificationModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TempPushNotificationModel.class);

            TableUtils.createTableIfNotExists(connectionSource, AlbumImageModel.class);
            TableUtils.createTableIfNotExists(connectionSource, AlbumModel.class);
            TableUtils.createTableIfNotExists(connectionSource, VideoItemModel.class);
            TableUtils.createTableIfNotExists(connectionSource, VideoAlbumModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ContentListModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SubmoduleModel.class);
            TableUtils.createTableIfNotExists(connectionSource, FacilityModel.class);
            TableUtils.createTableIfNotExists(connectionSource, HorecasModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PdfModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PdfRelations.class);
            TableUtils.createTableIfNotExists(connectionSource, FileEntityModel.class);

            TableUtils.createTableIfNotExists(connectionSource, EventModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SectionModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PollModel.class);
            TableUtils.createTableIfNotExists(connectionSource, PollAnswerModel.class);
            TableUtils.createTableIfNotExists(connectionSource, InvitationModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MeetingModel.class);
            TableUtils.createTableIfNotExists(connectionSource, MeetingNotAvailable.class);
            TableUtils.createTableIfNotExists(connectionSource, LabelsModel.class);
            TableUtils.createTableIfNotExists(connectionSource, BucketModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLineMessageModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLineMessagesLikes.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLineMessageReactionModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TagModel.class);
            TableUtils.createTableIfNotExists(connectionSource, TagGroupModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SavedTags.class);
            TableUtils.createTableIfNotExists(connectionSource, SavedRatings.class);
            TableUtils.createTableIfNotExists(connectionSource, TagsRelations.class);
            TableUtils.createTableIfNotExists(connectionSource, ActionModel.class);
            TableUtils.createTableIfNotExists(connectionSource, NearByModel.class);
            TableUtils.createTableIfNotExists(connectionSource, ActionNearBy.class);
            TableUtils.createTableIfNotExists(connectionSource, ItemRelations.class);
            TableUtils.createTableIfNotExists(connectionSource, Ratings.class);
            TableUtils.createTableIfNotExists(connectionSource, UsersFilterModel.class);
            TableUtils.createTableIfNotExists(connectionSource, SavedUsersFilter.class);
            TableUtils.createTableIfNotExists(connectionSource, MyContent.class);
            TableUtils.createTableIfNotExists(connectionSource, UserAlbumModel.class);
            TableUtils.createTableIfNotExists(connectionSource, UserContentModel.class);
            TableUtils.createTableIfNotExists(connectionSource, GeoLocationModel.class);
            // The Localizations relation table is created before the per-model localization tables
            // below. It is grouped with the other relation and model tables.
            TableUtils.createTableIfNotExists(connectionSource, Localizations.class);

            //Localizations
            TableUtils.createTableIfNotExists(connectionSource, AuctionLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, SponsorLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, TagsLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, TagGroupsLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, ExhibitorLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, ProgramLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, LocationLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLineLocationLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, SpeakerLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, BuildingLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, FloorLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, NewsLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, ParticipantLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, LooknFeelLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, NoveltiesLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, RangeLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, CategoryLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, TouristicInfoLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, ContentListLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, ContentPageLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, FacilityLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, HorecasLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, FileEntityLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, EventLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, SectionLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, PollLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, PollAnswerLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, MMUserLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, VideoAlbumLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, VideoItemLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, LabelsModelLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, TimeLineMessageLocalization.class);
            TableUtils.createTableIfNotExists(connectionSource, PushNotificationsLocalization.class);

        } catch (SQLException e) {
            // Any SQLException from one table ends the whole block here, so every table listed
            // after the failing one is left uncreated. onCreate still returns normally, and the
            // open helper then treats the schema as built.
            e.printStackTrace();
        }
    }

    /**
     * This is the lazy getter pattern used by every getter below. The first call builds the DAO
     * through OrmLite, and later calls return the cached field. A RuntimeExceptionDao rethrows
     * SQLException as a RuntimeException, so callers need no checked-exception handling.
     */
    public RuntimeExceptionDao<PdfModel, Integer> getPdfModelDao() {
        // A null field means the DAO has not been requested yet on this helper instance. A
        // non-null field is never reset here.
        if (pdfModelDao == null) {
            pdfModelDao = getRuntimeExceptionDao(PdfModel.class);
        }
        return pdfModelDao;
    }

    /**
     * The DAO for the PDF relation rows is cached the same way as the PDF model DAO.
     */
    public RuntimeExceptionDao<PdfRelations, Integer> getPdfRelationsDao() {
        if (pdfRelationsDao == null) {
            pdfRelationsDao = getRuntimeExceptionDao(PdfRelations.class);
        }
        return pdfRelationsDao;
    }

    /**
     * The DAO for ConfigModel is created on first request and then reused.
     */
    public RuntimeExceptionDao<ConfigModel, Integer> getConfigDAO() {
        if (configDAO == null)
            configDAO = getRuntimeExceptionDao(ConfigModel.class);
        return configDAO;
    }

    /**
     * The DAO for LocalConfigModel is kept separate from ConfigModel, since each class maps to its
     * own table created in onCreate.
     */
    public RuntimeExceptionDao<LocalConfigModel, Integer> getLocalConfigDAO() {
        if (localConfigDAO == null)
            localConfigDAO = getRuntimeExceptionDao(LocalConfigModel.class);
        return localConfigDAO;
    }

    /**
     * The DAO for user filter definitions is created on first request and then reused.
     */
    public RuntimeExceptionDao<UsersFilterModel, Integer> getUserFiltersDAO() {
        if (userFiltersDAO == null)
            userFiltersDAO = getRuntimeExceptionDao(UsersFilterModel.class);
        return userFiltersDAO;
    }

    /**
     * The DAO for user content entries is created on first request and then reused.
     */
    public RuntimeExceptionDao<UserContentModel, Integer> getUserContentDAO() {
        if (userContentDAO == null)
            userContentDAO = getRuntimeExceptionDao(UserContentModel.class);
        return userContentDAO;
    }

    /**
     * The DAO for user album entries is created on first request and then reused.
     */
    public RuntimeExceptionDao<UserAlbumModel, Integer> getUserAlbumDAO() {
        if (userAlbumDAO == null)
            userAlbumDAO = getRuntimeExceptionDao(UserAlbumModel.class);
        return userAlbumDAO;
    }


    /**
     * The DAO for MyContent rows is created on first request and then reused.
     */
    public RuntimeExceptionDao<MyContent, Integer> getMyContentDAO() {
        if (myContentDAO == null)
            myContentDAO = getRuntimeExceptionDao(MyContent.class);
        return myContentDAO;
    }


    /**
     * The DAO for saved user filter rows, a relation class, is created on first request and then
     * reused.
     */
    public RuntimeExceptionDao<SavedUsersFilter, Integer> getSavedUserFiltersDAO() {
        if (savedUserFiltersDAO == null)
            savedUserFiltersDAO = getRuntimeExceptionDao(SavedUsersFilter.class);
        return savedUserFiltersDAO;
    }

    /**
     * The DAO for SubmoduleModel is created on first request and then reused.
     */
    public RuntimeExceptionDao<SubmoduleModel, Integer> getSubModuleDAO() {
        if (subModuleDAO == null) {
            subModuleDAO = getRuntimeExceptionDao(SubmoduleModel.class);
        }
        return subModuleDAO;
    }
    /**
     * The DAO for floors is created on first request and then reused.
     */
    public RuntimeExceptionDao<FloorModel, Integer> getFloorsDAO() {
        if (floorsDao == null) {
            floorsDao = getRuntimeExceptionDao(FloorModel.class);
        }
        return floorsDao;
    }

    /**
     * The DAO for speakers is created on first request and then reused.
     */
    public RuntimeExceptionDao<SpeakerModel, Integer> getSpeakersDAO() {
        if (speakersDao == null) {
            speakersDao = getRuntimeExceptionDao(SpeakerModel.class);
        }
        return speakersDao;
    }

    /**
     * The DAO for news items is created on first request and then reused.
     */
    public RuntimeExceptionDao<NewsModel, Integer> getNewsDAO() {
        if (newsDao == null) {
            newsDao = getRuntimeExceptionDao(NewsModel.class);
        }
        return newsDao;
    }
    /**
     * The DAO for facilities is created on first request and then reused.
     */
    public RuntimeExceptionDao<FacilityModel, Integer> getFacilitiesDao() {
        if (facilitiesDao == null) {
            facilitiesDao = getRuntimeExceptionDao(FacilityModel.class);
        }
        return facilitiesDao;
    }
    /**
     * The exhibitor DAO is cached in the field named exhibitors, not in one ending in Dao.
     */
    public RuntimeExceptionDao<ExhibitorModel, Integer> getExhibitorsDAO() {
        if (exhibitors == null) {
            exhibitors = getRuntimeExceptionDao(ExhibitorModel.class);
        }
        return exhibitors;
    }
}
