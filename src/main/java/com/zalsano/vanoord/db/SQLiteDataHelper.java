/*
 * Wraps the app's single SQLite database through OrmLite. The helper opens the database when it is
 * constructed, sets an English locale for LOCALIZED sorting, creates every entity and localization
 * table on first creation, and hands out one lazily created RuntimeExceptionDao per entity class.
 * Object-level reads and writes go through those DAOs. The inner PreparedQueries instance builds
 * raw SQL over joins of each base table with its localization table, and returns Cursors that the
 * caller must close. Many queries take a language and keep only rows localized in it, so an item
 * without that localization drops out of lists. A few methods run bulk UPDATE or DELETE
 * statements, and some start background tasks whose callbacks write results back through the DAOs.
 */
package com.zalsano.vanoord.db;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.TextUtils;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.fragments.BucketsFragment;
import com.zalsano.vanoord.fragments.EventsListFragment;
import com.zalsano.vanoord.fragments.NetworkingListFragment;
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
import com.zalsano.vanoord.tasks.RegisterEventNotifications;
import com.zalsano.vanoord.tasks.SendVoteTask;
import com.zalsano.vanoord.tasks.UpdateEventsListTask;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.LFUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Extends OrmLite's open helper, so the underlying SQLiteOpenHelper manages the file and calls
 * onCreate and onUpgrade. Every DAO field below starts null and is assigned only inside its own
 * getter, which then keeps returning that same instance.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Name of the database file. Every helper built with this name opens the same file and so
     * shares one set of tables.
     */
    public static final String DB_NAME = "vanoord.db";
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file and calls
     * onUpgrade when this one is higher. onUpgrade has an empty body, so raising the number alone
     * changes no tables.
     */
    public static final int DB_VERSION = 1;
    /**
     * Cached DAOs, one per entity class. Fields without an initializer start as null just like
     * those below with an explicit = null, so every getter sees null on its first call.
     */
    private RuntimeExceptionDao<ActionNearBy, Integer> actionNearByDAO;
    private RuntimeExceptionDao<ActionModel, Integer> actionsDAO;
    private RuntimeExceptionDao<AlbumImageModel, Integer> albumImageDAO;
    private RuntimeExceptionDao<AlbumModel, Integer> albumsDAO;
    private RuntimeExceptionDao<AuctionModel, Integer> auctionDAO;
    private RuntimeExceptionDao<BucketModel, Integer> bucketsDAO;
    private RuntimeExceptionDao<BuildingModel, Integer> buildingsDAO;
    private RuntimeExceptionDao<ContentListModel, Integer> contentListDAO;
    private RuntimeExceptionDao<EventModel, Integer> eventsDAO;
    private RuntimeExceptionDao<GeoLocationModel, Integer> geoLocationsDAO;
    private RuntimeExceptionDao<ImageModel, Integer> imageDAO;
    private RuntimeExceptionDao<InvitationModel, Integer> invitationsDao;
    private RuntimeExceptionDao<LabelsModel, Integer> labelsDao;
    private RuntimeExceptionDao<LooknFeelModel, Integer> looknFeelDAO;
    private RuntimeExceptionDao<MapIconModel, Integer> mapIconsDao;
    private RuntimeExceptionDao<MeetingModel, Integer> meetingDao;
    private RuntimeExceptionDao<MeetingNotAvailable, Integer> meetingNotAvailableDao;
    private RuntimeExceptionDao<MMChatModel, Integer> messageChatDAO;
    private RuntimeExceptionDao<MMmodel, Integer> messageMbDAO;
    private RuntimeExceptionDao<MMOtherModel, Integer> messageOtherDAO;
    private RuntimeExceptionDao<MMUserModel, Integer> mmUserDAO;
    /**
     * These two DAOs are keyed by String IDs rather than Integer, so queryForId on them takes a
     * String.
     */
    private RuntimeExceptionDao<MMUserMatchesModel, String> mmUserMatchesDAO;
    private RuntimeExceptionDao<MMUserRatingsModel, String> mmUserRatingsDAO;
    private RuntimeExceptionDao<NearByModel, Integer> nearByDAO;
    private RuntimeExceptionDao<NoveltiesModel, Integer> noveltiesDAO;
    private RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO;
    private RuntimeExceptionDao<PdfModel, Integer> pdfModelDao;
    private RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao;
    private RuntimeExceptionDao<PollAnswerModel, Integer> pollAnswerDAO;
    private RuntimeExceptionDao<PollModel, Integer> pollDAO;
    private RuntimeExceptionDao<ProgramTheme, Integer> programThemeDAO;
    private RuntimeExceptionDao<RangeModel, Integer> rangesDAO;
    private RuntimeExceptionDao<SavedRatings, Integer> savedRatingsDAO;
    private RuntimeExceptionDao<SavedTags, Integer> savedTagsDAO;
    private RuntimeExceptionDao<SectionModel, Integer> sectionsDAO;
    private RuntimeExceptionDao<SponsorModel, Integer> sponsorsDAO;
    private RuntimeExceptionDao<SubmoduleModel, Integer> subModuleDAO;
    private RuntimeExceptionDao<TimeLineMessageModel, Integer> timeLineMessagesDAO;
    private RuntimeExceptionDao<TimeLineMessagesLikes, Integer> timeLineMessagesLikesDAO;
    private RuntimeExceptionDao<TimeLineMessageLocalization, Integer> timeLineMessagesLocalizationsDAO;
    private RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> timeLineMessagesReactionsDAO;
    private RuntimeExceptionDao<VideoAlbumModel, Integer> videoAlbumDAO;
    private RuntimeExceptionDao<VideoItemModel, Integer> videoItemDAO;
    private RuntimeExceptionDao<ConfigModel, Integer> configDAO = null;
    private RuntimeExceptionDao<LocalConfigModel, Integer> localConfigDAO = null;
    private RuntimeExceptionDao<FloorModel, Integer> floorsDao = null;
    private RuntimeExceptionDao<SpeakerModel, Integer> speakersDao = null;
    private RuntimeExceptionDao<NewsModel, Integer> newsDao = null;
    private RuntimeExceptionDao<ExhibitorModel, Integer> exhibitors = null;
    private RuntimeExceptionDao<ProgramModel, Integer> programs = null;
    private RuntimeExceptionDao<ProgramsTourists, Integer> programsTourists = null;
    private RuntimeExceptionDao<ProgramSession, Integer> programSessions = null;
    private RuntimeExceptionDao<LocationMapShape, Integer> locationMapShapeDao = null;
    private RuntimeExceptionDao<LocationModel, Integer> locationModelDao = null;
    private RuntimeExceptionDao<TimeLineLocationModel, Integer> timeLineLocationsDao = null;
    private RuntimeExceptionDao<UserModel, Integer> userDao = null;
    private RuntimeExceptionDao<ContentPageModel, Integer> contentPagesDAO = null;
    private RuntimeExceptionDao<CategoryModel, Integer> categoriesDao = null;
    private RuntimeExceptionDao<TouristInfoModel, Integer> touristDao = null;
    private RuntimeExceptionDao<FileEntityModel, Integer> fileEntityDao = null;
    private RuntimeExceptionDao<PushNotificationModel, Integer> pushNotificationDao = null;
    private RuntimeExceptionDao<FacilityModel, Integer> facilitiesDao = null;
    private RuntimeExceptionDao<HorecasModel, Integer> horecasDao = null;
    private RuntimeExceptionDao<TagModel, Integer> tagsDAO = null;
    private RuntimeExceptionDao<TagGroupModel, Integer> tagGroupsDAO = null;
    private RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = null;
    private RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = null;
    private RuntimeExceptionDao<Ratings, Integer> ratingsDAO = null;
    private RuntimeExceptionDao<Localizations, Integer> localizationsDAO = null;
    private RuntimeExceptionDao<UsersFilterModel, Integer> userFiltersDAO = null;
    private RuntimeExceptionDao<SavedUsersFilter, Integer> savedUserFiltersDAO = null;
    private RuntimeExceptionDao<MyContent, Integer> myContentDAO = null;
    private RuntimeExceptionDao<UserAlbumModel, Integer> userAlbumDAO = null;
    private RuntimeExceptionDao<UserContentModel, Integer> userContentDAO = null;
    /**
     * Created once together with the helper. The inner class holds only fixed join strings, so all
     * callers share one instance without sharing any per-call state.
     */
    private PreparedQueries preparedQueries = new PreparedQueries();

    /**
     * The context given to the constructor, held for the helper's lifetime;
     * getNotAvailableMeetingTimeForUser uses it to format times.
     */
    private Context context;

    /**
     * Calling getWritableDatabase here opens or creates the file during construction. As a result,
     * onCreate runs before any DAO or query is used, instead of on the first query.
     */
    public SQLiteDataHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
        this.context = context;
        SQLiteDatabase database = this.getWritableDatabase();
        // SQLite's LOCALIZED collation, used by many ORDER BY clauses in PreparedQueries, compares
        // text using this locale. Fixing it to English keeps the sort order the same whatever the
        // device language.
        database.setLocale(new Locale("en"));
    }

    /**
     * Same steps as the four-argument constructor, using DB_NAME, the default cursor factory
     * (null) and DB_VERSION.
     */
    public SQLiteDataHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        SQLiteDatabase database = this.getWritableDatabase();
        database.setLocale(new Locale("en"));
    }

    /**
     * Called by the open helper only when the database file is new. createTableIfNotExists skips a
     * table that already exists, so running this again is harmless. All calls share one try block,
     * so a failure stops every later table in the list.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

        try {
            // Table names come from the model classes. The raw SQL in this class names tables as
            // literal strings such as Config, Polls or TagsRelations, so renaming a table in a
            // model also means renaming it in those strings.
            TableUtils.createTableIfNotExists(connectionSource, ConfigModel.class);

            TableUtils.createTableIfNotExists(connectionSource, LocalConfigModel.class);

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
            TableUtils.createTableIfNotExists(connectionSource, Localizations.class);

            //Localizations
            TableUtils.createTableIfNotExists(connectionSource, AuctionLocalization.class);
            // Each localization table holds one row per item and language. Queries join it to the
            // base table's _id through its owner column and filter on its language column.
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
            // The exception is printed and not rethrown. The open helper therefore treats creation
            // as finished and stores the version even when later tables in the list were not
            // created.
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates the DAO on first use. getRuntimeExceptionDao wraps OrmLite's checked
     * SQLException in a RuntimeException, so callers of this and every getter below need no try
     * block but can still get unchecked failures.
     */
    public RuntimeExceptionDao<PdfModel, Integer> getPdfModelDao() {
        if (pdfModelDao == null) {
            pdfModelDao = getRuntimeExceptionDao(PdfModel.class);
        }
        return pdfModelDao;
    }

    public RuntimeExceptionDao<PdfRelations, Integer> getPdfRelationsDao() {
        if (pdfRelationsDao == null) {
            pdfRelationsDao = getRuntimeExceptionDao(PdfRelations.class);
        }
        return pdfRelationsDao;
    }

    /**
     * DAO for the Config table. getConfigValue and deleteConfig access the same table with raw
     * SQL, so rows written here are what those methods read.
     */
    public RuntimeExceptionDao<ConfigModel, Integer> getConfigDAO() {
        if (configDAO == null)
            configDAO = getRuntimeExceptionDao(ConfigModel.class);
        return configDAO;
    }

    /**
     * LocalConfigModel rows are read by getLocalConfigValue and removed one key at a time by
     * deleteLocalConfigValue; deleteConfig leaves them alone.
     */
    public RuntimeExceptionDao<LocalConfigModel, Integer> getLocalConfigDAO() {
        if (localConfigDAO == null)
            localConfigDAO = getRuntimeExceptionDao(LocalConfigModel.class);
        return localConfigDAO;
    }

    public RuntimeExceptionDao<UsersFilterModel, Integer> getUserFiltersDAO() {
        if (userFiltersDAO == null)
            userFiltersDAO = getRuntimeExceptionDao(UsersFilterModel.class);
        return userFiltersDAO;
    }

    public RuntimeExceptionDao<UserContentModel, Integer> getUserContentDAO() {
        if (userContentDAO == null)
            userContentDAO = getRuntimeExceptionDao(UserContentModel.class);
        return userContentDAO;
    }

    public RuntimeExceptionDao<UserAlbumModel, Integer> getUserAlbumDAO() {
        if (userAlbumDAO == null)
            userAlbumDAO = getRuntimeExceptionDao(UserAlbumModel.class);
        return userAlbumDAO;
    }


    public RuntimeExceptionDao<MyContent, Integer> getMyContentDAO() {
        if (myContentDAO == null)
            myContentDAO = getRuntimeExceptionDao(MyContent.class);
        return myContentDAO;
    }


    /**
     * saveUsersFilter creates SavedUsersFilter rows through this DAO. getSavedUserFilters and
     * getNetworkingUsers read them back with raw SQL.
     */
    public RuntimeExceptionDao<SavedUsersFilter, Integer> getSavedUserFiltersDAO() {
        if (savedUserFiltersDAO == null)
            savedUserFiltersDAO = getRuntimeExceptionDao(SavedUsersFilter.class);
        return savedUserFiltersDAO;
    }

    public RuntimeExceptionDao<SubmoduleModel, Integer> getSubModuleDAO() {
        if (subModuleDAO == null) {
            subModuleDAO = getRuntimeExceptionDao(SubmoduleModel.class);
        }
        return subModuleDAO;
    }
    public RuntimeExceptionDao<FloorModel, Integer> getFloorsDAO() {
        if (floorsDao == null) {
            floorsDao = getRuntimeExceptionDao(FloorModel.class);
        }
        return floorsDao;
    }

    public RuntimeExceptionDao<SpeakerModel, Integer> getSpeakersDAO() {
        if (speakersDao == null) {
            speakersDao = getRuntimeExceptionDao(SpeakerModel.class);
        }
        return speakersDao;
    }

    public RuntimeExceptionDao<NewsModel, Integer> getNewsDAO() {
        if (newsDao == null) {
            newsDao = getRuntimeExceptionDao(NewsModel.class);
        }
        return newsDao;
    }
    public RuntimeExceptionDao<FacilityModel, Integer> getFacilitiesDao() {
        if (facilitiesDao == null) {
            facilitiesDao = getRuntimeExceptionDao(FacilityModel.class);
        }
        return facilitiesDao;
    }
    public RuntimeExceptionDao<ExhibitorModel, Integer> getExhibitorsDAO() {
        if (exhibitors == null) {
            exhibitors = getRuntimeExceptionDao(ExhibitorModel.class);
        }
        return exhibitors;
    }

    public RuntimeExceptionDao<ProgramModel, Integer> getProgramsDAO() {
        if (programs == null) {
            programs = getRuntimeExceptionDao(ProgramModel.class);
        }
        return programs;
    }

    public RuntimeExceptionDao<ProgramsTourists, Integer> getProgramsTouristsDAO() {
        if (programsTourists == null) {
            programsTourists = getRuntimeExceptionDao(ProgramsTourists.class);
        }
        return programsTourists;
    }

    public RuntimeExceptionDao<ProgramSession, Integer> getProgramSessionsDAO() {
        if (programSessions == null) {
            programSessions = getRuntimeExceptionDao(ProgramSession.class);
        }
        return programSessions;
    }

    public RuntimeExceptionDao<HorecasModel, Integer> getHorecasDao() {
        if (horecasDao == null) {
            horecasDao = getRuntimeExceptionDao(HorecasModel.class);
        }
        return horecasDao;
    }

    public RuntimeExceptionDao<LocationMapShape, Integer> getLocationMapShapeDAO() {
        if (locationMapShapeDao == null) {
            locationMapShapeDao = getRuntimeExceptionDao(LocationMapShape.class);
        }
        return locationMapShapeDao;
    }

    public RuntimeExceptionDao<LocationModel, Integer> getLocationModelDAO() {
        if (locationModelDao == null) {
            locationModelDao = getRuntimeExceptionDao(LocationModel.class);
        }
        return locationModelDao;
    }

    public RuntimeExceptionDao<TimeLineLocationModel, Integer> getTimeLineLocationsDAO() {
        if (timeLineLocationsDao == null) {
            timeLineLocationsDao = getRuntimeExceptionDao(TimeLineLocationModel.class);
        }
        return timeLineLocationsDao;
    }

    public RuntimeExceptionDao<UserModel, Integer> getUsersDAO() {
        if (userDao == null) {
            userDao = getRuntimeExceptionDao(UserModel.class);
        }
        return userDao;
    }

    public RuntimeExceptionDao<ContentPageModel, Integer> getContentPagesDAO() {
        if (contentPagesDAO == null) {
            contentPagesDAO = getRuntimeExceptionDao(ContentPageModel.class);
        }
        return contentPagesDAO;
    }

    public RuntimeExceptionDao<AlbumImageModel, Integer> getAlbumImageDAO() {
        if (albumImageDAO == null) {
            albumImageDAO = getRuntimeExceptionDao(AlbumImageModel.class);
        }
        return albumImageDAO;
    }

    public RuntimeExceptionDao<AlbumModel, Integer> getAlbumsDAO() {
        if (albumsDAO == null) {
            albumsDAO = getRuntimeExceptionDao(AlbumModel.class);
        }
        return albumsDAO;
    }

    public RuntimeExceptionDao<VideoAlbumModel, Integer> getVideoAlbumDAO() {
        if (videoAlbumDAO == null) {
            videoAlbumDAO = getRuntimeExceptionDao(VideoAlbumModel.class);
        }
        return videoAlbumDAO;
    }

    public RuntimeExceptionDao<VideoItemModel, Integer> getVideoItemDAO() {
        if (videoItemDAO == null) {
            videoItemDAO = getRuntimeExceptionDao(VideoItemModel.class);
        }
        return videoItemDAO;
    }

    public RuntimeExceptionDao<ProgramTheme, Integer> getProgramThemeDAO() {
        if (programThemeDAO == null) {
            programThemeDAO = getRuntimeExceptionDao(ProgramTheme.class);
        }
        return programThemeDAO;
    }

    public RuntimeExceptionDao<SponsorModel, Integer> getSponsorsDAO() {
        if (sponsorsDAO == null) {
            sponsorsDAO = getRuntimeExceptionDao(SponsorModel.class);
        }
        return sponsorsDAO;
    }

    public RuntimeExceptionDao<BuildingModel, Integer> getBuildingsDAO() {
        if (buildingsDAO == null) {
            buildingsDAO = getRuntimeExceptionDao(BuildingModel.class);
        }
        return buildingsDAO;
    }

    public RuntimeExceptionDao<AuctionModel, Integer> getAuctionDAO() {
        if (auctionDAO == null) {
            auctionDAO = getRuntimeExceptionDao(AuctionModel.class);
        }
        return auctionDAO;
    }

    public RuntimeExceptionDao<ImageModel, Integer> getImageDAO() {
        if (imageDAO == null) {
            imageDAO = getRuntimeExceptionDao(ImageModel.class);
        }
        return imageDAO;
    }

    public RuntimeExceptionDao<MMmodel, Integer> getMessageMbDAO() {
        if (messageMbDAO == null) {
            messageMbDAO = getRuntimeExceptionDao(MMmodel.class);
        }
        return messageMbDAO;
    }

    public RuntimeExceptionDao<MMOtherModel, Integer> getMessageOtherDAO() {
        if (messageOtherDAO == null) {
            messageOtherDAO = getRuntimeExceptionDao(MMOtherModel.class);
        }
        return messageOtherDAO;
    }

    public RuntimeExceptionDao<MMChatModel, Integer> getMessageChatDAO() {
        if (messageChatDAO == null) {
            messageChatDAO = getRuntimeExceptionDao(MMChatModel.class);
        }
        return messageChatDAO;
    }

    public RuntimeExceptionDao<MMUserModel, Integer> getMMUserDAO() {
        if (mmUserDAO == null) {
            mmUserDAO = getRuntimeExceptionDao(MMUserModel.class);
        }
        return mmUserDAO;
    }

    /**
     * Holds ratings one user gives other users. PreparedQueries also updates and inserts rows of
     * the same MMUserRatings table with raw SQL, so both paths see the same rows.
     */
    public RuntimeExceptionDao<MMUserRatingsModel, String> getMMUserRatingsDAO() {
        if (mmUserRatingsDAO == null) {
            mmUserRatingsDAO = getRuntimeExceptionDao(MMUserRatingsModel.class);
        }
        return mmUserRatingsDAO;
    }

    /**
     * getAllNotReadMatches reads through this DAO's query builder, while readAllMatches clears
     * is_new on the same table with raw SQL.
     */
    public RuntimeExceptionDao<MMUserMatchesModel, String> getMMUserMatchesDAO() {
        if (mmUserMatchesDAO == null) {
            mmUserMatchesDAO = getRuntimeExceptionDao(MMUserMatchesModel.class);
        }
        return mmUserMatchesDAO;
    }

    public RuntimeExceptionDao<ParticipantModel, Integer> getParticipantsDAO() {
        if (participantsDAO == null) {
            participantsDAO = getRuntimeExceptionDao(ParticipantModel.class);
        }
        return participantsDAO;
    }

    public RuntimeExceptionDao<NoveltiesModel, Integer> getNoveltiesDAO() {
        if (noveltiesDAO == null) {
            noveltiesDAO = getRuntimeExceptionDao(NoveltiesModel.class);
        }
        return noveltiesDAO;
    }

    public RuntimeExceptionDao<RangeModel, Integer> getRangesDAO() {
        if (rangesDAO == null) {
            rangesDAO = getRuntimeExceptionDao(RangeModel.class);
        }
        return rangesDAO;
    }

    public RuntimeExceptionDao<MapIconModel, Integer> getMapIconsDAO() {
        if (mapIconsDao == null) {
            mapIconsDao = getRuntimeExceptionDao(MapIconModel.class);
        }
        return mapIconsDao;
    }

    public RuntimeExceptionDao<CategoryModel, Integer> getCategoriesDAO() {
        if (categoriesDao == null) {
            categoriesDao = getRuntimeExceptionDao(CategoryModel.class);
        }
        return categoriesDao;
    }

    public RuntimeExceptionDao<TouristInfoModel, Integer> getTouristDAO() {
        if (touristDao == null) {
            touristDao = getRuntimeExceptionDao(TouristInfoModel.class);
        }
        return touristDao;
    }

    /**
     * sendNotSendPollsToServer uses this DAO to count polls, and to load and save a PollModel
     * after each vote task finishes.
     */
    public RuntimeExceptionDao<PollModel, Integer> getPollDao() {
        if (pollDAO == null) {
            pollDAO = getRuntimeExceptionDao(PollModel.class);
        }
        return pollDAO;
    }

    public RuntimeExceptionDao<PollAnswerModel, Integer> getPollAnswerDao() {
        if (pollAnswerDAO == null) {
            pollAnswerDAO = getRuntimeExceptionDao(PollAnswerModel.class);
        }
        return pollAnswerDAO;
    }

    public RuntimeExceptionDao<InvitationModel, Integer> getInvitationsDao() {
        if (invitationsDao == null) {
            invitationsDao = getRuntimeExceptionDao(InvitationModel.class);
        }
        return invitationsDao;
    }

    public RuntimeExceptionDao<MeetingModel, Integer> getMeetingsDao() {
        if (meetingDao == null) {
            meetingDao = getRuntimeExceptionDao(MeetingModel.class);
        }
        return meetingDao;
    }

    public RuntimeExceptionDao<MeetingNotAvailable, Integer> getMeetingNotAvailableDao() {
        if (meetingNotAvailableDao == null) {
            meetingNotAvailableDao = getRuntimeExceptionDao(MeetingNotAvailable.class);
        }
        return meetingNotAvailableDao;
    }

    public RuntimeExceptionDao<LabelsModel, Integer> getLabelsDao() {
        if (labelsDao == null) {
            labelsDao = getRuntimeExceptionDao(LabelsModel.class);
        }
        return labelsDao;
    }

    public RuntimeExceptionDao<LooknFeelModel, Integer> getLooknFeelDAO() {
        if (looknFeelDAO == null) {
            looknFeelDAO = getRuntimeExceptionDao(LooknFeelModel.class);
        }
        return looknFeelDAO;
    }

    public RuntimeExceptionDao<PushNotificationModel, Integer> getPushNotificationDao() {
        if (pushNotificationDao == null) {
            pushNotificationDao = getRuntimeExceptionDao(PushNotificationModel.class);
        }
        return pushNotificationDao;
    }

    public RuntimeExceptionDao<ContentListModel, Integer> getContentListDao() {
        if (contentListDAO == null) {
            contentListDAO = getRuntimeExceptionDao(ContentListModel.class);
        }
        return contentListDAO;
    }

    public RuntimeExceptionDao<FileEntityModel, Integer> getFileEntityDao() {
        if (fileEntityDao == null) {
            fileEntityDao = getRuntimeExceptionDao(FileEntityModel.class);
        }
        return fileEntityDao;
    }

    /**
     * deleteAllConnectionBetweenEventsAndPush and getAllDownloadedEventsCodes use this DAO's query
     * builder to load events by flag.
     */
    public RuntimeExceptionDao<EventModel, Integer> getEventsDAO() {
        if (eventsDAO == null) {
            eventsDAO = getRuntimeExceptionDao(EventModel.class);
        }
        return eventsDAO;
    }

    public RuntimeExceptionDao<SectionModel, Integer> getSectionsDAO() {
        if (sectionsDAO == null) {
            sectionsDAO = getRuntimeExceptionDao(SectionModel.class);
        }
        return sectionsDAO;
    }

    public RuntimeExceptionDao<GeoLocationModel, Integer> getGeoLocationsDAO() {
        if (geoLocationsDAO == null) {
            geoLocationsDAO = getRuntimeExceptionDao(GeoLocationModel.class);
        }
        return geoLocationsDAO;
    }

    public RuntimeExceptionDao<BucketModel, Integer> getBucketsDAO() {
        if (bucketsDAO == null) {
            bucketsDAO = getRuntimeExceptionDao(BucketModel.class);
        }
        return bucketsDAO;
    }

    public RuntimeExceptionDao<TimeLineMessageModel, Integer> getTimeLineMessagesDAO() {
        if (timeLineMessagesDAO == null) {
            timeLineMessagesDAO = getRuntimeExceptionDao(TimeLineMessageModel.class);
        }
        return timeLineMessagesDAO;
    }

    /**
     * The only localization table with its own DAO getter; the other localization tables are
     * reached only through raw SQL joins.
     */
    public RuntimeExceptionDao<TimeLineMessageLocalization, Integer> getTimeLineMessageLocalizationDAO() {
        if (timeLineMessagesLocalizationsDAO == null) {
            timeLineMessagesLocalizationsDAO = getRuntimeExceptionDao(TimeLineMessageLocalization.class);
        }
        return timeLineMessagesLocalizationsDAO;
    }

    public RuntimeExceptionDao<TimeLineMessagesLikes, Integer> getTimeLineMessageLikesDAO() {
        if (timeLineMessagesLikesDAO == null) {
            timeLineMessagesLikesDAO = getRuntimeExceptionDao(TimeLineMessagesLikes.class);
        }
        return timeLineMessagesLikesDAO;
    }

    public RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> getTimeLineMessageReactiesDAO() {
        if (timeLineMessagesReactionsDAO == null) {
            timeLineMessagesReactionsDAO = getRuntimeExceptionDao(TimeLineMessageReactionModel.class);
        }
        return timeLineMessagesReactionsDAO;
    }

    public RuntimeExceptionDao<TagModel, Integer> getTagsDAO() {
        if (tagsDAO == null) {
            tagsDAO = getRuntimeExceptionDao(TagModel.class);
        }
        return tagsDAO;
    }

    public RuntimeExceptionDao<TagGroupModel, Integer> getTagGroupsDAO() {
        if (tagGroupsDAO == null) {
            tagGroupsDAO = getRuntimeExceptionDao(TagGroupModel.class);
        }
        return tagGroupsDAO;
    }

    public RuntimeExceptionDao<TagsRelations, Integer> getTagsRelationsDAO() {
        if (tagsRelationsDAO == null) {
            tagsRelationsDAO = getRuntimeExceptionDao(TagsRelations.class);
        }
        return tagsRelationsDAO;
    }

    public RuntimeExceptionDao<ActionModel, Integer> getActionsDAO() {
        if (actionsDAO == null) {
            actionsDAO = getRuntimeExceptionDao(ActionModel.class);
        }
        return actionsDAO;
    }

    public RuntimeExceptionDao<NearByModel, Integer> getNearByDAO() {
        if (this.nearByDAO == null) {
            this.nearByDAO = getRuntimeExceptionDao(NearByModel.class);
        }
        return this.nearByDAO;
    }

    public RuntimeExceptionDao<ActionNearBy, Integer> getActionNearByDAO() {
        if (this.actionNearByDAO == null) {
            this.actionNearByDAO = getRuntimeExceptionDao(ActionNearBy.class);
        }
        return this.actionNearByDAO;
    }

    public RuntimeExceptionDao<ItemRelations, Integer> getItemRelationsDAO() {
        if (this.itemRelationsDAO == null) {
            this.itemRelationsDAO = getRuntimeExceptionDao(ItemRelations.class);
        }
        return this.itemRelationsDAO;
    }

    /**
     * saveTag writes through this DAO when saving a tag, while removal and lookups go through raw
     * SQL on the SavedTags table.
     */
    public RuntimeExceptionDao<SavedTags, Integer> getSavedTagsDAO() {
        if (this.savedTagsDAO == null) {
            this.savedTagsDAO = getRuntimeExceptionDao(SavedTags.class);
        }
        return this.savedTagsDAO;
    }

    /**
     * saveRating stores rows through this DAO; getSavedRating and getSavedRatingMessage read them
     * back with raw SQL.
     */
    public RuntimeExceptionDao<SavedRatings, Integer> getSavedRatingsDAO() {
        if (this.savedRatingsDAO == null) {
            this.savedRatingsDAO = getRuntimeExceptionDao(SavedRatings.class);
        }
        return this.savedRatingsDAO;
    }

    public RuntimeExceptionDao<Ratings, Integer> getRatingsDAO() {
        if (this.ratingsDAO == null) {
            this.ratingsDAO = getRuntimeExceptionDao(Ratings.class);
        }
        return this.ratingsDAO;
    }

    public RuntimeExceptionDao<Localizations, Integer> getLocalizationsDAO() {
        if (this.localizationsDAO == null) {
            this.localizationsDAO = getRuntimeExceptionDao(Localizations.class);
        }
        return this.localizationsDAO;
    }
    /**
     * Returns a new array one slot longer, with item at the end; orig itself is not changed. For
     * example, {"a", "b"} and "c" give {"a", "b", "c"}. A null orig throws NullPointerException at
     * orig.length.
     */
    public static String[] addItemToArray(String[] orig, String item) {
        String[] result = new String[orig.length + 1];
        System.arraycopy(orig, 0, result, 0, orig.length);
        result[result.length - 1] = item;
        return result;
    }

    /**
     * Always returns the one instance created with this helper.
     */
    public PreparedQueries getPreparedQueries() {
        return this.preparedQueries;
    }

    /**
     * Runs three separate UPDATE statements without a transaction: every poll is reset to sent and
     * not voted, and every answer is unchecked. Locale.US keeps the formatted digit ASCII, because
     * some locales format %d with other digits.
     */
    public void releaseAllPolls() {
        getWritableDatabase().execSQL(String.format(Locale.US, "UPDATE %s SET %s='%d'", new Object[]{"Polls", "not_sent", Integer.valueOf(0)}));
        getWritableDatabase().execSQL(String.format(Locale.US, "UPDATE %s SET %s='%d'", new Object[]{"Polls", "voted", Integer.valueOf(0)}));
        getWritableDatabase().execSQL(String.format(Locale.US, "UPDATE %s SET %s='%d'", new Object[]{"PollAnswers", "checked", Integer.valueOf(0)}));
    }

    /**
     * Sets is_open to 0 on every row of the sections table; there is no WHERE clause.
     */
    public void closeAllSections() {
        getWritableDatabase().execSQL(String.format(Locale.US, "UPDATE %s SET %s='%d'", new Object[]{"sections", "is_open", Integer.valueOf(0)}));
    }

    /**
     * Clears is_new on every notification. getAllNotReadNotifications then returns 0, because it
     * counts only rows with is_new = 1.
     */
    public void readAllNotifications() {
        getWritableDatabase().execSQL(String.format(Locale.US, "UPDATE %s SET %s='%d'", new Object[]{"PushNotification", "is_new", Integer.valueOf(0)}));
    }

    public int getAllNotReadNotifications(String language, int eventId) {
        // Because this is a LEFT JOIN, one notification with several localization rows can yield
        // several rows, so the query groups by L._id and getCount() counts distinct notifications.
        String preparedQuery = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"PushNotification", "PushNotificationsLocalization", "_id", "owner"});
        StringBuilder selectSql = new StringBuilder();
        selectSql.append("(");
        // A notification qualifies either by its own title or by a localizedTitle in the requested
        // language; the single ? in this clause is bound to language. Only unread rows (is_new =
        // 1) are counted.
        selectSql.append("title").append(" IS NOT NULL OR(").append("localizedTitle").append(" IS NOT NULL AND ").append("language").append(" = ?)) AND ");
        selectSql.append("is_new").append(" = 1");
        // eventId 0 disables the event filter. Any other value keeps that event's notifications
        // plus those with eventId 0. For eventId 7 the clause becomes AND (eventId = 7 OR eventId
        // = 0).
        if (eventId != 0) {
            selectSql.append(" AND (");
            selectSql.append("eventId").append(" = ").append(eventId).append(" OR ").append("eventId").append(" = 0)");
        }
        // Reads through the writable database; the finally block closes the cursor after getCount.
        Cursor cursor = getWritableDatabase().query(preparedQuery, null, selectSql.toString(), new String[]{language}, "L._id", null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * Deletes every notification flagged is_for_user = 1, across all events and languages.
     */
    public void deleteNotificationsForUser() {
        String selection = String.format("%s = 1", new Object[]{"is_for_user"});
        getWritableDatabase().delete("PushNotification", selection, null);
    }

    /**
     * Clears is_new on every invitation. getAllNotReadInvitations then returns 0, because it asks
     * getInvitations only for rows with is_new = 1.
     */
    public void readAllInvitations() {
        getWritableDatabase().execSQL(String.format(Locale.US, "UPDATE %s SET %s='%d'", new Object[]{"Invitations", "is_new", Integer.valueOf(0)}));
    }

    public int getAllNotReadInvitations(String language, int currentUserId) {
        Cursor cursor = null;
        try {
            // -1 takes every invitation and true only the unread ones; the count reflects what
            // getInvitations returns for this language and user.
            cursor = getPreparedQueries().getInvitations(language, -1, currentUserId, true);
			// moveToFirst returns false on an empty cursor, which maps to 0. Otherwise getCount
			// counts every row, not only the first.
			if (cursor.moveToFirst()) {
                return cursor.getCount();
            }
			return 0;
        } finally {
            // The null check covers getInvitations throwing before the cursor variable is
            // assigned.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads every unread match of userId into a list through OrmLite and returns the list's size.
     * Any exception, including a failed query, is swallowed and reported as 0 unread matches.
     */
    public int getAllNotReadMatches(int userId) {
        try {
            return getMMUserMatchesDAO().queryBuilder().where().eq("this_user", userId).and().eq("is_new", Boolean.valueOf(true)).query().size();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Marks only userId's matches as read. For userId 5 the statement reads UPDATE MMUserMatches
     * SET is_new='0' WHERE this_user='5'.
     */
    public void readAllMatches(int userId) {
        getWritableDatabase().execSQL(String.format(Locale.US, "UPDATE %s SET %s='%d' WHERE %s='%d'", new Object[]{"MMUserMatches", "is_new", Integer.valueOf(0), "this_user", Integer.valueOf(userId)}));
    }

    /**
     * Removes the saved state of every tag tied to items of actionType. A non-zero id is passed as
     * the event id with isInEvent TRUE, and each removal also matches that eventId with isInEvent
     * 1. An id of 0 passes isInEvent FALSE, and removals then match isInEvent 0.
     */
    public void clearSelectedTags(int actionType, int id) {
        // onlySaved is false, so every tag that has an item of this action type localized in the
        // current language is returned, saved or not. Removing a tag that was never saved deletes
        // no rows.
        Iterator it = getPreparedQueries().tagsByActionType(actionType, null, null, id, Boolean.valueOf(id != 0), Global.currentLanguage, false, false, false, null, null).iterator();
        while (it.hasNext()) {
            int tagId = ((Integer) it.next()).intValue();
            // Each tag is removed by its own DELETE, through saveTag with saveTag set to false. No
            // transaction wraps the loop.
            getPreparedQueries().saveTag(tagId, actionType, id, id != 0, false);
        }
    }

    /**
     * Unlike clearSelectedTags, this removes every saved tag of the action type in one DELETE,
     * whatever its event or isInEvent value.
     */
    public void deleteSavedTags(int actionType) {
        getWritableDatabase().delete("SavedTags", "actionType = " + actionType, null);
    }

    /**
     * Returns the value of the first Config row whose key equals the argument, or null when no row
     * matches. The key is bound as a parameter, so quotes in it need no escaping.
     */
    public String getConfigValue(String key) {
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("key").append(" = ? ");
            cursor = getWritableDatabase().query("Config", null, sb.toString(), new String[]{key}, null, null, null);
			if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("value"));
            }
			return null;
        } finally {
			// The cursor stays null if the query throws, hence the null check; isClosed prevents
			// closing it twice.
			if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Removes every Config row, so getConfigValue returns null for any key until new rows are
     * stored.
     */
    public void deleteConfig() {
        getWritableDatabase().delete("Config", null, null);
    }
    //============================Start LocalConfig===========================
	public String getLocalConfigValue(String key) {
        // Same lookup as getConfigValue, but on the LocalConfigModel table, which deleteConfig
        // does not clear.
        Cursor cursor = null;
        try {
			StringBuilder sb = new StringBuilder();
			sb.append("key").append(" = ? ");
			cursor = getWritableDatabase().query("LocalConfigModel", null, sb.toString(), new String[]{key}, null, null, null);

			if (cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndex("value"));
			}
			return null;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
    }

	/**
	 * Deletes by a bound key. String.valueOf turns a null key into the text "null", so a null
	 * argument deletes only a row whose key is literally that text.
	 */
	public void deleteLocalConfigValue(String key) {
        String selection = String.format("%s = ?", new Object[]{"key"});
        getWritableDatabase().delete("LocalConfigModel", selection, new String[]{String.valueOf(key)});
    }

	/**
	 * Empty body: a higher DB_VERSION runs no migration, and the tables created by onCreate stay
	 * as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int i, int i2) {

	}

	/**
	 * Non-static inner class, so every query reaches the outer helper's database, context and
	 * getConfigValue. Methods that return a Cursor leave closing it to the caller; methods that
	 * return values or booleans close their own cursors in finally blocks. The fields below are
	 * fixed FROM clauses, built once per instance.
	 */
	public class PreparedQueries {
		/**
		 * Tags with their localization (TLOC), group (G) and group localization (GLOC). The LEFT
		 * JOINs keep tags that have no group, with NULL group columns, which tagsByIds tests
		 * through G._id IS NULL.
		 */
		private String ALL_TAGS_TABLE = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s LEFT JOIN %s as G on T.%s = G.%s LEFT JOIN %s as GLOC on G.%s = GLOC.%s",
			new Object[]{"Tags", "TagsLocalization", "_id", "owner", "TagGroups", "groupId", "_id", "TagGroupsLocalization", "_id", "owner"});
		/**
		 * LooknFeel rows joined to their localizations. A button yields one row per localization,
		 * so every query on this join filters by language.
		 */
		private String HOME_BUTTONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"LooknFeel", "LooknFeelLocalization", "_id", "owner"});
		/**
		 * Programs (S) with their localizations (SL). One program yields one row per language,
		 * which callers narrow by filtering on language.
		 */
		private String PROGRAMS_TABLE = String.format("%s as S LEFT JOIN %s as SL on S.%s = SL.%s", new Object[]{"Programs", "ProgramLocalization", "_id", "owner"});
		/**
		 * Each ProgramSession row is joined through its session column to a program, and then to
		 * that program's localizations, so the rows carry the session programs' localized titles.
		 */
		private String SESSIONS_TABLE = String.format("%s as S LEFT JOIN %s as P on S.%s = P.%s LEFT JOIN %s as PLOC on P.%s = PLOC.%s",
			new Object[]{"ProgramSession", "Programs", "session", "_id", "ProgramLocalization", "_id", "owner"});
		private String BUILDINGS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"Buildings", "BuildingLocalization", "_id", "owner"});
		private String FLOORS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"Floors", "FloorLocalization", "_id", "owner"});
		/**
		 * Locations (L) with their localizations (LL), their floor (F) and the floor's
		 * localizations (FL). floorsWithLocationsByIds and the meeting queries filter on these
		 * aliases.
		 */
		private String FLOOR_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as LL on L.%s = LL.%s LEFT JOIN %s as F on L.%s = F.%s LEFT JOIN %s as FL on F.%s = FL.%s",
			new Object[]{"Locations", "LocationLocalization", "_id", "owner", "Floors", "floor", "_id", "FloorLocalization", "_id", "owner"});
		/**
		 * Positional format arguments let the unaliased News name appear three times. Because News
		 * has no alias, getNews rewrites a requested _id column to News._id so it stays
		 * unambiguous next to NL and SM.
		 */
		private String SUB_MODULES_NEWS_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
			new Object[]{"News", "NewsLocalization", "_id", "owner", "Submodule", "_id", "submoduleId"});
		private String LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"Locations", "LocationLocalization", "_id", "owner"});
		private String TIME_LINE_LOCATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"TimeLineLocations", "TimeLineLocationLocalization", "_id", "owner"});
		/**
		 * Each geolocation joined to its action row through actionId. getGeoLocations drops rows
		 * where no action matched (A._id IS NULL).
		 */
		private String GEO_LOCATION_WITH_ACTIONS_TABLE = String.format("%s as GL LEFT JOIN %s as A on GL.%s = A.%s", new Object[]{"GeoLocations", "BeaconActions", "actionId", "_id"});
		/**
		 * Joins an auction to its own localization, its exhibitor and facility, and their
		 * localizations. This lets getAuctions require a localized title on either the exhibitor
		 * side or the facility side.
		 */
		private String AUCTIONS_TABLE = String.format("%s as A LEFT JOIN %s as ALOC on A.%s = ALOC.%s LEFT JOIN %s as E on A.%s = E.%s LEFT JOIN %s as ELOC on E.%s = ELOC.%s LEFT JOIN %s as F on A.%s = F.%s LEFT JOIN %s as FLOC on F.%s = FLOC.%s",
			new Object[]{"Auctions", "AuctionLocalization", "_id", "owner", "Exhibitors", "exhibitor", "_id", "ExhibitorLocalization", "_id", "owner", "Facilities", "facility", "_id", "FacilityLocalization", "_id", "owner"});
		/**
		 * The INNER JOIN keeps only categories that at least one facility references. A category
		 * used by several facilities yields several rows, which categoriesInFacilities collapses
		 * with GROUP BY C._id.
		 */
		private String CATEGORIES_EXIST_IN_FACILITIES = String.format("%s as C INNER JOIN %s as F on C.%s = F.%s LEFT JOIN %s as CL on C.%s = CL.%s LEFT JOIN %s as FL on F.%s = FL.%s",
			new Object[]{"categories", "Facilities", "_id", "category", "CategoryLocalization", "_id", "owner", "FacilityLocalization", "_id", "owner"});
		/**
		 * Same shape as the facilities join, with HorecasLocalization on the item side. SQLite
		 * matches table names case-insensitively, so facilities and Facilities name the same
		 * table.
		 */
		private String CATEGORIES_EXIST_IN_HORECAS = String.format("%s as C INNER JOIN %s as H on C.%s = H.%s LEFT JOIN %s as CL on C.%s = CL.%s LEFT JOIN %s as HL on H.%s = HL.%s",
			new Object[]{"categories", "facilities", "_id", "category", "CategoryLocalization", "_id", "owner", "HorecasLocalization", "_id", "owner"});
		/**
		 * Categories that at least one tourist item references, with both localizations.
		 * categoriesInTourists groups the per-item rows back into one row per category.
		 */
		private String CATEGORIES_EXIST_IN_TOURISTS = String.format("%s as C INNER JOIN %s as T on C.%s = T.%s LEFT JOIN %s as CL on C.%s = CL.%s LEFT JOIN %s as TL on T.%s = TL.%s",
			new Object[]{"categories", "TouristInfo", "_id", "category", "CategoryLocalization", "_id", "owner", "TouristicInfoLocalization", "_id", "owner"});
		/**
		 * Categories referenced by at least one row of sections, with SectionLocalization on the
		 * item side; used by categoriesInFaq.
		 */
		private String CATEGORIES_EXIST_IN_FAQ = String.format("%s as C INNER JOIN %s as F on C.%s = F.%s LEFT JOIN %s as CL on C.%s = CL.%s LEFT JOIN %s as FL on F.%s = FL.%s",
			new Object[]{"categories", "sections", "_id", "category", "CategoryLocalization", "_id", "owner", "SectionLocalization", "_id", "owner"});
		private String SPEAKERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"Speakers", "SpeakerLocalization", "_id", "owner"});
		private String NOTIFICATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"PushNotification", "PushNotificationsLocalization", "_id", "owner"});
		private String NOVELTY_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"Novelties", "NoveltiesLocalization", "_id", "owner"});
		/**
		 * Public events joined to content pages whose eventId equals the event _id, each with its
		 * localization. One event can produce several rows, one per page and language combination,
		 * which getEvents collapses with GROUP BY E._id.
		 */
		private String EVENTS_TABLE = String.format("%s as E LEFT JOIN %s as EL on E.%s = EL.%s LEFT JOIN %s as C on E.%s = C.%s LEFT JOIN %s as CL on C.%s = CL.%s",
			new Object[]{"PublicEvents", "EventLocalization", "_id", "owner", "ContentPages", "_id", "eventId", "ContentPageLocalization", "_id", "owner"});
		private String PARTICIPANTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"Participants", "ParticipantLocalization", "_id", "owner"});
		/**
		 * Users with their localizations and every rating row that names them as other_user.
		 * getNetworkingUsers narrows the ratings to those given by one user in its WHERE clause.
		 */
		private String NETWORKING_USERS = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as UR on L.%s = UR.%s",
			new Object[]{"MMUsers", "MMUserLocalization", "_id", "owner", "MMUserRatings", "_id", "other_user"});
		/**
		 * The positional arguments build M.this_user = R.this_user AND M.other_user =
		 * R.other_user: %7$s and %6$s both expand to this_user, and %3$s and %8$s to other_user.
		 * Each match therefore picks up the rating its own user gave the matched user.
		 */
		private String MATCHED_USERS_TABLE = String.format("%1$s as M LEFT JOIN %2$s as U on M.%3$s = U.%4$s LEFT JOIN %5$s as R on (M.%7$s = R.%6$s AND M.%3$s = R.%8$s)",
			new Object[]{"MMUserMatches", "MMUsers", "other_user", "_id", "MMUserRatings", "this_user", "this_user", "other_user"});
		/**
		 * PDF relation rows with the PDF each one points to through pdfId. getPdfs filters the
		 * relations by item and action type.
		 */
		private String PDFS_RELATIONS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"PdfRelations", "Pdfs", "pdfId", "_id"});
		/**
		 * Submodules with their Contentlist entries and those entries' localizations. The tables
		 * are left unaliased, so queries qualify columns as Submodule.actionType,
		 * Contentlist._order or ContentListLocalization.localized_title.
		 */
		private final String HAMBURGER_ITEMS_TABLE = String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                new Object[]{"Submodule", "Contentlist", "_id", "submoduleId", "ContentListLocalization", "_id", "owner"});
		/**
		 * Same join text as HAMBURGER_ITEMS_TABLE; the hamburger and tutorial queries differ only
		 * in their WHERE clauses.
		 */
		private final String TUTORIAL_ITEMS_TABLE = String.format("%1$s LEFT JOIN %2$s ON %1$s.%3$s = %2$s.%4$s LEFT JOIN %5$s ON %2$s.%6$s = %5$s.%7$s",
                new Object[]{"Submodule", "Contentlist", "_id", "submoduleId", "ContentListLocalization", "_id", "owner"});
		private String TOURIST_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s", new Object[]{"TouristInfo", "TouristicInfoLocalization", "_id", "owner"});
		private String FACILITIES_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s", new Object[]{"Facilities", "FacilityLocalization", "_id", "owner"});
		/**
		 * Rows of facilities joined with HorecasLocalization, used by horecasByCategory. The
		 * facilities queries use FacilityLocalization on the same base table.
		 */
		private String HORECAS_TABLE = String.format("%s as H LEFT JOIN %s as HL on H.%s = HL.%s", new Object[]{"facilities", "HorecasLocalization", "_id", "owner"});
		private String FAQ_TABLE = String.format("%s as F LEFT JOIN %s as FL on F.%s = FL.%s", new Object[]{"sections", "SectionLocalization", "_id", "owner"});
		/**
		 * The INNER JOIN on ProgramsTourists keeps only tourist items that some program links to,
		 * one row per link. touristsInProgram can then filter by program and sort by the link's
		 * order_column.
		 */
		private String TOURISTS_IN_PROGRAM_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s INNER JOIN %s as P on L.%s = P.%s", new Object[]{"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "ProgramsTourists", "_id", "tourist"});
		/**
		 * Matches a tourist item as the right side of an ItemRelations row; touristsInTouristIds
		 * uses it when the given id sits on the left.
		 */
		private String TOURISTS_IN_TOURIST_RIGHT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s",
			new Object[]{"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "ItemRelations", "_id", "right_item_id"});
		/**
		 * Mirror of the previous join, matching the tourist item as the left side; used when the
		 * given id sits on the right.
		 */
		private String TOURISTS_IN_TOURIST_LEFT_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as R on T.%s = R.%s",
			new Object[]{"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "ItemRelations", "_id", "left_item_id"});
		/**
		 * Both category joins are INNER, so tourist items without a category, or whose category
		 * has no localization row, drop out.
		 */
		private String TOURISTS_WITH_CATEGORIES_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s INNER JOIN %s as C on T.%s = C.%s INNER JOIN %s as CL on C.%s = CL.%s",
			new Object[]{"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "categories", "category", "_id", "CategoryLocalization", "_id", "owner"});
		/**
		 * All joins are LEFT, so tourist items without a category or map icon stay in the result
		 * with NULL in those columns.
		 */
		private String TOURIST_FOR_MAP_TABLE = String.format("%s as T LEFT JOIN %s as TL on T.%s = TL.%s LEFT JOIN %s as C on T.%s = C.%s LEFT JOIN %s as MI on T.%s = MI.%s",
			new Object[]{"TouristInfo", "TouristicInfoLocalization", "_id", "owner", "categories", "category", "_id", "MapIcons", "mapIcon", "_id"});
		/**
		 * Programs reached from tourist items through ProgramsTourists; both INNER JOINs drop
		 * programs without such a link.
		 */
		private String PROGRAM_IN_TOURISTS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s INNER JOIN %s as P on L.%s = P.%s INNER JOIN %s as T on T.%s = P.%s",
			new Object[]{"Programs", "ProgramLocalization", "_id", "owner", "ProgramsTourists", "_id", "program", "TouristInfo", "_id", "tourist"});
		private String VIDEO_ALBUMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"VideoAlbums", "VideoAlbumsLocalization", "_id", "owner"});
		private String SUB_MODULES_CONTENT_LIST_TABLE = String.format("%1$s LEFT JOIN %2$s as NL ON %1$s.%3$s = NL.%4$s LEFT JOIN %5$s as SM ON SM.%6$s = %1$s.%7$s",
			new Object[]{"Contentlist", "ContentListLocalization", "_id", "owner", "Submodule", "_id", "submoduleId"});
		private String VIDEO_ITEMS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"VideoItems", "VideoItemsLocalization", "_id", "owner"});
		/**
		 * Messages with their localization and their author, joined from MMUsers through user_id.
		 * The full_name and last_name filters in the timeline queries therefore test the author.
		 */
		private String TIME_LINE_MESSAGES_TABLE = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s LEFT JOIN %s as U on T.%s = U.%s",
			new Object[]{"TimeLineMessages", "TimeLineMessageLocalization", "_id", "owner", "MMUsers", "user_id", "_id"});
		/**
		 * Likes with the user who gave each one, for getTimeLineMessageLikes.
		 */
		private String TIME_LINE_MESSAGE_LIKES_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s", new Object[]{"TimeLineMessagesLikes", "MMUsers", "user", "_id"});
		/**
		 * Reactions with their author, for getTimeLineMessageReacties.
		 */
		private String TIME_LINE_MESSAGE_REACTIONS_TABLE = String.format("%s as T LEFT JOIN %s as U on T.%s = U.%s",
			new Object[]{"TimeLineMessageReactie", "MMUsers", "user_id", "_id"});
		private String CONTENT_PAGES_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"ContentPages", "ContentPageLocalization", "_id", "owner"});
		private String POLLS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"Polls", "PollLocalization", "_id", "owner"});
		private String POLL_ANSWERS_TABLE = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s", new Object[]{"PollAnswers", "PollAnswerLocalization", "_id", "owner"});

        /**
         * Returns the floor column of the location with that _id, or -1 when no such location
         * exists.
         */
        public int getFloorIdByLocation(int locationId) {
            int floor = -1;
            String selection = String.format("%s = ?", new Object[]{"_id"});
            Cursor cursor = SQLiteDataHelper.this.getWritableDatabase().query("Locations", new String[]{"floor"}, selection, new String[]{String.valueOf(locationId)}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    floor = cursor.getInt(cursor.getColumnIndex("floor"));
                }
                return floor;
            } finally {
                cursor.close();
            }
		}

        /**
         * Looks up the location's floor with getFloorIdByLocation, then checks whether
         * FloorLocalization has any row for that floor in defaultLanguage. Only the existence of a
         * row matters, not its title. A missing location binds floor -1.
         */
        public boolean isFloorLocalizedByLocationId(int locationId, String defaultLanguage) {
            boolean mExistFloorLocalization = false;
            String selection = String.format("%s = ? AND %s = ?", new Object[]{"owner", "language"});
            Cursor cursor = SQLiteDataHelper.this.getWritableDatabase().query("FloorLocalization", new String[]{"localizedFloorTitle"}, selection, new String[]{String.valueOf(getFloorIdByLocation(locationId)), defaultLanguage}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    mExistFloorLocalization = true;
                }
                return mExistFloorLocalization;
            } finally {
                cursor.close();
            }
		}

		/**
		 * Retrieve a cursor with all programs which occur on a specific date
		 *
		 * @param language The application's current language
		 * @param eventId The event ID to filter against (if possible)
		 * @param filterEvent Boolean for whether to filter events out by event ID
		 * @param day The selected date
		 * @param favoritesOnly Whether to only retrieve favorite and general programs
		 * @param sessionsEnabled If set, only programs with this sessions setting
		 * @param items If set, only programs with these IDs
		 * @param columns The columns to include in the query
		 * @return A possibly populated cursor of programs
		 */
		public  Cursor programsForDay(String language, int eventId, boolean filterEvent, String day,
				boolean favoritesOnly, Boolean sessionsEnabled, Set<Integer> items, String... columns) {

			SQLiteDatabase database = getWritableDatabase();

			StringBuilder selection = new StringBuilder();
			// Date window: the first ten characters of startTime and endTime, the date part of the
			// stored text, are compared as strings with day, so a program spanning several days
			// matches on each of them. A program whose endTime is exactly day followed by 00:00:00
			// is excluded, because it ends at the first moment of that day. sqlEscapeString quotes
			// that literal.
			selection.append("localizedProgramsTitle").append(" IS NOT NULL AND ")
					 .append("language").append(" = ? ")
					 .append("and SUBSTR(")
					 .append("startTime").append(", 1, 10) <= ? ")
					 .append("and SUBSTR(")
					 .append("endTime").append(", 1, 10) >= ? ")
					 .append("and SUBSTR(")
					 .append("endTime").append(", 1, 19) != ")
					 .append(DatabaseUtils.sqlEscapeString(day + " 00:00:00"));

			// Favorites enabled? Show favorites and general
			// Otherwise show items that aren't private
			if (favoritesOnly) {
				selection.append(" AND (").append("favorite").append(" = 1")
						 .append(" OR ").append("general").append(" = 1)");
			} else {
				selection.append(" AND ").append("private").append(" = 0 ");
			}

			// Filter by event id if set
			if (filterEvent) {
				// eventId is appended as a numeric literal and applied only when filterEvent is
				// true; otherwise it is ignored.
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			}

			// null leaves sessionsEnabled unfiltered; TRUE becomes = 1 and FALSE becomes = 0.
			if (sessionsEnabled != null) {
				selection.append(" AND ").append("sessionsEnabled").append(" = ").append(sessionsEnabled ? 1 : 0);
			}

			// The ID set is written inline as a comma-separated list. An empty set is treated like
			// null, so it means no ID filter rather than no rows.
			if (items != null && !items.isEmpty()) {
				selection.append(" AND ").append("_id").append(" in (")
						.append(android.text.TextUtils.join(", ", items)).append(")");
			}

			// Programs sort by start time text, then by title under the LOCALIZED collation set in
			// the constructor.
			String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
			// The three ? are bound in order: language, then day for the start comparison, then
			// day again for the end comparison.
			return database.query(
					PROGRAMS_TABLE,
					columns,
                    selection.toString(),
                    new String[]{language, day, day},
					null,
                    null,
					orderBy);
		}

		/**
		 * Retrieve a cursor for the days of all programs
		 *
		 * @param language The application's current language
		 * @param eventId The event ID to filter against (if possible)
		 * @param filterEvent Boolean for whether to filter events out by event ID
		 * @param favoritesOnly Whether to only retrieve favorite and general programs
		 * @param sessionsEnabled If set, only programs with this sessions setting
		 * @param items If set, only programs with these IDs
		 * @param excludeMidnight Whether to leave out programs ending at midnight
		 * @param columns The columns to include in the query
		 * @return A possibly populated cursor of programs
		 */
		public  Cursor programDays(String language, int eventId, boolean filterEvent, boolean favoritesOnly, Boolean sessionsEnabled, Set<Integer> items, boolean excludeMidnight, String... columns) {
			SQLiteDatabase database = getWritableDatabase();

			StringBuilder selection = new StringBuilder();
			// Unlike programsForDay there is no date window here, so the only placeholder is the
			// language, and only language is bound.
			selection.append("localizedProgramsTitle").append(" IS NOT NULL AND ").append("language").append(" = ?");
			// Favorites enabled? Show favorites and general
			// Otherwise show items that aren't private
			if (favoritesOnly) {
				selection.append(" AND (").append("favorite").append(" = 1").append(" OR ").append("general").append(" = 1)");
			} else {
				selection.append(" AND ").append("private").append(" = 0");
			}

			// Filter by event id if set
			if (filterEvent) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			}

			if (sessionsEnabled != null) {
				selection.append(" and ").append("sessionsEnabled").append(" = ").append(sessionsEnabled ? 1 : 0);
			}

			// With the same date-space-time text layout compared in programsForDay, characters 12
			// to 19 are the time part. This drops every program whose end time is exactly
			// 00:00:00.
			if (excludeMidnight) {
				selection.append(" AND SUBSTR(").append("endTime").append(", 12, 8) != '00:00:00'");
			}

			if (items != null && !items.isEmpty()) {
				selection.append(" AND ").append("_id").append(" in (").append(android.text.TextUtils.join(", ", items)).append(")");
			}

			String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

			// No GROUP BY: each matching program is one row, so the same start day can appear many
			// times in the cursor.
			return database.query(PROGRAMS_TABLE, columns, selection.toString(), new String[]{language}, null, null, orderBy);
		}

		/**
		 * Retrieve a cursor with programs that match search criteria
		 *
		 * @param language The application's current language
		 * @param eventId The event ID to filter against (if possible)
		 * @param filterEvent Boolean for whether to filter events out by event ID
		 * @param query Search query for program title and description
		 * @param columns The columns to include in the query
		 * @return A possibly populated cursor of programs
		 */
		public Cursor searchPrograms(String language, int eventId, boolean filterEvent, String query, String... columns) {
			SQLiteDatabase database = getWritableDatabase();

			StringBuilder selection = new StringBuilder();
			// The same query string is bound to both LIKE placeholders and is not wrapped in %
			// here, so callers supply any wildcards. Without them, LIKE matches the whole text,
			// ignoring ASCII case. Private programs are always excluded, favorite or not.
			selection.append("language").append(" = ? AND (")
					 .append("localizedProgramsFullDescription").append(" LIKE ? OR  ")
					 .append("localizedProgramsTitle").append(" LIKE ?) AND ")
					 .append("private").append(" = 0");

			// Filter by event id if set
			if (filterEvent) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			}

			String orderBy = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
			return database.query(
					PROGRAMS_TABLE,
					columns,
					selection.toString(),
					new String[]{language, query, query},
					null,
					null,
					orderBy);
		}

		/**
		 * Retrieve a cursor containing sessions for a program
		 *
		 * @param language The application's current language
		 * @param programId ID of the program to retrieve sessions for
		 * @param columns The columns to include in the query
		 * @return A possibly populated cursor of programs with sessions
		 */
		public Cursor getProgramSessions(String language, int programId,  String... columns) {
			SQLiteDatabase database = getWritableDatabase();

			StringBuilder selection = new StringBuilder();
			// Private sessions still appear when marked favorite, and public ones always do. The
			// program placeholder is bound to programId as text.
			selection.append("language").append(" = ? AND ")
					 .append("localizedProgramsTitle").append(" IS NOT NULL AND ")
					 .append("program").append(" = ? AND (")
					 .append("private").append(" = 0 OR ")
					 .append("favorite").append(" = 1)");

			// CAST(title AS int) sorts numeric titles by value before the collated text sort.
			// Titles 2 and 10 order as 2 then 10, where text order would give 10 then 2. Titles
			// without a leading number cast to 0 and fall back to the collated title.
			String orderBy = String.format("%1$s, CAST(%2$s AS int), %2$s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");

			return database.query(
					SESSIONS_TABLE,
					columns,
					selection.toString(),
					new String[]{language, String.valueOf(programId)},
					null,
					null,
					orderBy);
		}

		/**
		 * Retrieve the location name for a schedule item
		 *
		 * @param language Language to use for location and floor names
		 * @param itemId ID of the schedule being retrieved
		 * @return The name of the location an item occurs at
		 */
		public String getLocationNameForSchedules(String language, int itemId) {
			// Joins the program (S) to its location through locationId, then to the location's
			// floor, and to both localizations.
			String tables = String.format("%s AS S LEFT JOIN %s AS L on S.%s = L.%s LEFT JOIN %s as F on F.%s = L.%s LEFT JOIN %s as LLOC on L.%s = LLOC.%s LEFT JOIN %s as FLOC on F.%s = FLOC.%s",
					"Programs", "Locations", "locationId", "_id", "Floors", "_id", "floor", "LocationLocalization", "_id", "owner", "FloorLocalization", "_id", "owner");

			StringBuilder selection = new StringBuilder();
			// The location and its floor must both be localized in language, and the floor's
			// overview flag must be 0. A program at a location on an overview floor therefore
			// yields null.
			selection.append("LLOC.").append("language").append(" = ?").append(" AND FLOC.").append("language").append(" = ?").append(" AND S.").append("_id").append(" = ?").append(" AND F.").append("overview").append(" = 0");

			Cursor cursor = getReadableDatabase().query(
					tables, // Table
					new String[]{"localizedLocationTitle"},
					selection.toString(), // Selection
					new String[]{language, language, String.valueOf(itemId)}, // Arguments
					null, // Group by
					null, // Having
					null);  // Order by
			try {
				// Only the first row is read when several match.
				if (cursor.moveToFirst()) {
					return cursor.getString(cursor.getColumnIndex("localizedLocationTitle"));
				}
			} finally{
				cursor.close();
			}
			return null;
		}

		/**
		 * Retrieve a cursor with push notifications
		 *
		 * @param language The application's current language
		 * @param items If set, only notifications with these IDs
		 * @param eventId The event ID to filter against (if possible)
		 * @param columns The columns to include in the query
		 * @return A possibly populated cursor of push notifications
		 */
		public Cursor getPushNotifications(String language, Set<Integer> items, int eventId, String... columns) {
			SQLiteDatabase database = getWritableDatabase();

			StringBuilder selection = new StringBuilder();
			selection.append("(").append("title").append(" IS NOT NULL OR(")
					 .append("localizedTitle").append(" IS NOT NULL AND ")
					 .append("language").append(" = ?))");

			// Filter out events if there is an event id provided
			if (eventId != 0) {
				// eventId 0 disables the filter; otherwise that event's notifications and those
				// with eventId 0 both pass.
				selection.append(" AND (").append("eventId").append(" = ").append(eventId)
						 .append(" OR ").append("eventId").append(" = 0)");
			}

			if (items != null && !items.isEmpty()) {
				selection.append(" AND ").append("_id").append(" in (")
						 .append(android.text.TextUtils.join(", ", items)).append(")");
			}

			// Newest first, by push timestamp.
			String orderBy = "push_timestamp DESC";

			return database.query(NOTIFICATIONS_TABLE, columns, selection.toString(), new String[]{language}, null, null, orderBy);
		}

		/**
		 * Retrieve exhibitors available to the application
		 *
		 * @param language The application's current language
		 * @param eventId The event ID to filter against (if possible)
		 * @param exhibitorsEnabled Not used by this query
		 * @param favoritesOnly Are favorite items to be shown exclusively
		 * @param items If set, only exhibitors with these IDs
		 * @param filter Search text for title and descriptions
		 * @param locations Whether location and floor data should be joined
		 * @param columns The columns to include in the query
		 * @return Cursor with available exhibitors
		 */
		public Cursor getExhibitors(String language, int eventId, boolean exhibitorsEnabled, boolean favoritesOnly, Set<Integer> items, String filter, boolean locations, String... columns) {
			StringBuilder tables = new StringBuilder();
			StringBuilder selection = new StringBuilder();
			StringBuilder orderBy = new StringBuilder();

			String PREFIX_SELECTOR = locations == true ? "ILOC." : "";
			// Column prefix for the localization table when locations are joined
			selection.append(PREFIX_SELECTOR).append("title").append(" IS NOT NULL AND ")
					 .append(PREFIX_SELECTOR).append("language").append(" = ?");

			// A non-zero eventId limits the list to that event. With eventId 0 and no ID set, the
			// list is limited to rows with eventId 0; with eventId 0 and an ID set, the IDs alone
			// decide.
			if (eventId != 0 ) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			} else if (items == null || items.isEmpty()) {
				selection.append(" AND ").append("eventId").append(" = 0");
			}

			if (favoritesOnly) {
				selection.append(" AND ").append("favorite").append(" = 1");
			}

			if (items != null && !items.isEmpty()) {
				// With locations joined, _id would be ambiguous among I, L, F and the localization
				// tables, so it is qualified as I._id.
				selection.append(" AND ").append(locations ? "I." : "").append("_id").append(" in (")
						 .append(android.text.TextUtils.join(", ", items)).append(")");
			}

			// The filter text is bound to three LIKE placeholders, placed after language in the
			// argument array; callers supply any % wildcards.
			if ( !TextUtils.isEmpty(filter) ) {
				selection.append(" AND (").append("title").append(" like ? OR ")
						 .append("localizedExhibitorBriefDescription").append(" like ? OR ")
						 .append("localizedExhibitorFullDescription").append(" like ?)");
			}

			// Each exhibitor is LEFT JOINed through ItemRelations to its locations, their floors
			// and both localizations, so an exhibitor with several locations yields one row per
			// location.
			if (locations) {
				tables.append("Exhibitors").append(" AS I").append(" LEFT JOIN ")
						.append("ExhibitorLocalization").append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("owner").append(" LEFT JOIN ")
						.append("ItemRelations").append(" AS R ON I.").append("_id").append(" = R.").append("left_item_id").append(" LEFT JOIN ")
						.append("Locations").append(" AS L ON L.").append("_id").append(" = R.").append("right_item_id").append(" LEFT JOIN ")
						.append("Floors").append(" AS F ON F.").append("_id").append(" = L.").append("floor").append(" LEFT JOIN ")
						.append("LocationLocalization").append(" AS LLOC ON LLOC.").append("owner").append(" = L.").append("_id").append(" LEFT JOIN ")
						.append("FloorLocalization").append(" AS FLOC ON FLOC.").append("owner").append(" = F.").append("_id");

				// Only retrieve relations relating an exhibitor to a location
				selection.append(" AND (").append("left_action_type").append(" = ").append(2).append(" OR ")
						 .append("left_action_type").append(" IS NULL)")
						 .append(" AND (").append("right_action_type").append(" = ").append(3).append(" OR ")
						 .append("right_action_type").append(" IS NULL)");

				// Keep items without a location or floor, otherwise match the requested language
				selection.append(" AND ((")
						 .append("localizedLocationTitle").append(" IS NOT NULL AND ").append("LLOC.").append("language").append(" = ").append(DatabaseUtils.sqlEscapeString(language)).append(") OR ")
						 .append("LLOC.").append("language").append(" IS NULL)")
						 .append(" AND ((")
						 .append("localizedFloorTitle").append(" IS NOT NULL AND ").append("FLOC.").append("language").append(" = ").append(DatabaseUtils.sqlEscapeString(language)).append(") OR ")
						 .append("FLOC.").append("language").append(" IS NULL)");

				// Sort by sequence, then floor and location title, then title
				orderBy.append("sequence").append(" IS NULL, ").append("sequence").append(", ")
					   .append("localizedFloorTitle").append(" IS NULL, ").append("localizedLocationTitle").append(" IS NULL, CASE WHEN (")
					   .append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ").append("localizedLocationTitle").append(" ELSE CAST(")
					   .append("localizedLocationTitle").append(" AS int) END, ").append("title").append(" COLLATE LOCALIZED");
			} else {
				// Without locations, the exhibitor table is aliased L and its localization R, and
				// none of the location filters or sort keys apply.
				tables.append("Exhibitors").append(" AS L LEFT JOIN ").append("ExhibitorLocalization").append(" AS R ON L.").append("_id").append(" = R.").append("owner");
				orderBy.append("title").append(" COLLATE LOCALIZED");
			}

			SQLiteDatabase database = getWritableDatabase();
			// Only language and the optional filter are bound; the location and floor languages
			// above are inlined through sqlEscapeString. The argument count is therefore one, or
			// four with a filter.
			return  database.query(tables.toString(), columns, selection.toString(), TextUtils.isEmpty(filter) ? new String[]{language} : new String[]{language, filter, filter, filter}, null, null, orderBy.toString());
		}

		/**
		 * Retrieve sponsors available to the application
		 *
		 * @param language The application's current language
		 * @param items If set, only sponsors with these IDs
		 * @param filter Search text for title and descriptions
		 * @param locations Whether location and floor data should be joined
		 * @param columns The columns to include in the query
		 * @return Cursor with available sponsors
		 */
		public Cursor getSponsors(String language, Set<Integer> items, String filter, boolean locations, String... columns) {
            StringBuilder tables = new StringBuilder();
            StringBuilder selection = new StringBuilder();
            StringBuilder orderBy = new StringBuilder();

			String PREFIX_SELECTOR = locations == true ? "ILOC." : "";
            // Column prefix for the localization table when locations are joined
            selection.append(PREFIX_SELECTOR).append("localizedSponsorTitle").append(" IS NOT NULL AND ")
					 .append(PREFIX_SELECTOR).append("language").append(" = ? AND ")
					 .append("inList").append(" = 1");

			// As in getExhibitors, the ID column is qualified as I._id once locations are joined.
			if (items != null && !items.isEmpty()) {
				selection.append(" AND ").append(locations ? "I." : "").append("_id").append(" in (")
						.append(android.text.TextUtils.join(", ", items)).append(")");
			}

            if (!TextUtils.isEmpty(filter)) {
                selection.append(" AND (").append("localizedSponsorTitle").append(" like ? OR ")
                         .append("localizedSponsorBriefDescription").append(" like ? OR ")
                         .append("localizedSponsorFullDescription").append(" like ?)");
            }

            if (locations) {
                tables.append("Sponsors").append(" AS I").append(" LEFT JOIN ")
						.append("SponsorLocalization").append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("owner").append(" LEFT JOIN ")
						.append("ItemRelations").append(" AS R ON I.").append("_id").append(" = R.").append("left_item_id").append(" LEFT JOIN ")
						.append("Locations").append(" AS L ON L.").append("_id").append(" = R.").append("right_item_id").append(" LEFT JOIN ")
						.append("Floors").append(" AS F ON F.").append("_id").append(" = L.").append("floor").append(" LEFT JOIN ")
						.append("LocationLocalization").append(" AS LLOC ON LLOC.").append("owner").append(" = L.").append("_id").append(" LEFT JOIN ")
						.append("FloorLocalization").append(" AS FLOC ON FLOC.").append("owner").append(" = F.").append("_id");

                // Only retrieve relations relating a sponsor to a location
                selection.append(" AND (").append("left_action_type").append(" = ").append(6).append(" OR ")
                         .append("left_action_type").append(" IS NULL)")
                         .append(" AND (").append("right_action_type").append(" = ").append(3).append(" OR ")
                         .append("right_action_type").append(" IS NULL)");

                // Keep items without a location or floor, otherwise match the requested language
				selection.append(" AND ((")
						 .append("localizedLocationTitle").append(" IS NOT NULL AND ").append("LLOC.").append("language").append(" = ").append(DatabaseUtils.sqlEscapeString(language)).append(") OR ")
						 .append("LLOC.").append("language").append(" IS NULL)")
						 .append(" AND ((")
						 .append("localizedFloorTitle").append(" IS NOT NULL AND ").append("FLOC.").append("language").append(" = ").append(DatabaseUtils.sqlEscapeString(language)).append(") OR ")
						 .append("FLOC.").append("language").append(" IS NULL)");
                // Sort by sequence, then floor and location title, then title
                orderBy.append("sequence").append(" IS NULL, ").append("sequence").append(", ")
					   .append("localizedFloorTitle").append(" IS NULL, ").append("localizedLocationTitle").append(" IS NULL, CASE WHEN (")
					   .append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ").append("localizedLocationTitle").append(" ELSE CAST(")
					   .append("localizedLocationTitle").append(" AS int) END, ").append("localizedSponsorTitle").append(" COLLATE LOCALIZED");
            } else {
                tables.append("Sponsors").append(" AS L LEFT JOIN ").append("SponsorLocalization").append(" AS R ON L.").append("_id").append(" = R.").append("owner");
                orderBy.append("localizedSponsorTitle").append(" COLLATE LOCALIZED");
            }

			SQLiteDatabase database = getWritableDatabase();
            // With locations, GROUP BY I._id leaves one row per sponsor, and SQLite fills that
            // row's location columns from one of the sponsor's joined rows. Without locations
            // there is no grouping.
            return database.query(tables.toString(), columns, selection.toString(), TextUtils.isEmpty(filter) ? new String[]{language} : new String[]{language, filter, filter, filter}, locations ? "I._id" : null, null, orderBy.toString());
        }

		/**
		 * Retrieve speakers available to the application
		 *
		 * @param language The application's current language
		 * @param eventId The event ID to filter against (if possible)
		 * @param speakersEnabled Whether to list speakers of the event, filtered by event ID
		 * @param favoritesOnly Whether to only retrieve favorited speakers
		 * @param items If set, only speakers with these IDs
		 * @param filter Search text for names, descriptions and company
		 * @param orderBy The field to order results by
		 * @param columns The columns to include in the query
		 * @return Cursor with available speakers
		 */
		public  Cursor getSpeakers(String language, int eventId, boolean speakersEnabled, boolean favoritesOnly, Set<Integer> items, String filter, String orderBy, String... columns) {
			SQLiteDatabase database = getWritableDatabase();

			StringBuilder selection = new StringBuilder();
			// isInEvent must equal speakersEnabled, so the list holds either event speakers or
			// non-event speakers, never both. eventId matters only in the event case.
			selection.append("localizedSpeakerFullName").append(" IS NOT NULL AND ").append("language").append(" = ? AND ")
					 .append("isInEvent").append(" = ").append(speakersEnabled ? 1 : 0);

			// If events are enabled apply event filter to query
			if (speakersEnabled) {
				selection.append(" AND ").append("eventId").append(" = ").append(eventId);
			}

			// Is this list providing favorites only
			if (favoritesOnly) {
				selection.append(" AND ").append("favorite").append(" = 1");
			}

			if (items != null && !items.isEmpty()) {
				selection.append(" AND ").append("_id").append(" in (").append(android.text.TextUtils.join(", ", items)).append(")");
			}

			// Seven LIKE placeholders, so the argument array below repeats filter seven times
			// after language.
			if ( !TextUtils.isEmpty(filter) ) {
				selection.append(" AND (").append("localizedSpeakerFirstName").append(" LIKE ? OR ")
						 .append("localizedSpeakerBriefDescription").append(" LIKE ? OR ")
						 .append("localizedSpeakerFullDescription").append(" LIKE ? OR ")
						 .append("insertion").append(" LIKE ? OR ")
						 .append("company").append(" LIKE ? OR ")
						 .append("nameTitle").append(" LIKE ? OR ")
						 .append("localizedSpeakerFullName").append(" LIKE ?)");
			}

			// orderBy is used verbatim as the ORDER BY clause; null leaves the order to SQLite.
			return database.query(
					SPEAKERS_TABLE,
					columns,
                    selection.toString(),
                    TextUtils.isEmpty(filter) ? new String[]{language} : new String[]{language, filter, filter, filter, filter, filter, filter, filter},
					null,
                    null,
					orderBy);
		}

		/**
		 * Create a list of speaker names for a schedule item
		 *
		 * @param language The app's current language
		 * @param itemId The ID of the program to retrieve the speakers for
		 * @return Comma separated speaker names
		 */
		public String getSpeakersListForSchedule(String language, int itemId) {
			StringBuilder speakerBuilder = new StringBuilder();

			Cursor speakerCursor = null;
			// With itemOnLeft true, getItemRelations takes itemId as the left item of type 1 and
			// returns right-side items of type 4, which its switch maps to the Speakers table.
			// eventId 0 plays no part for this pair of types.
			try {
				// Get a list of all speaker relations for this schedule item
				speakerCursor = getItemRelations(true, 0, language, itemId, 1, 4, "localizedSpeakerFirstName", "localizedSpeakerFullName", "insertion");
				if (speakerCursor.moveToFirst()) {
					do {
						// Entries are separated by a comma and a space. Within one entry, an empty
						// first name or insertion is skipped along with its trailing space. Parts
						// X, van, Y followed by X, empty, Z give "X van Y, X Z".
						if (speakerBuilder.length() > 0) {
							speakerBuilder.append(", ");
						}
						String nameFirst = speakerCursor.getString(speakerCursor.getColumnIndex("localizedSpeakerFirstName"));
						if (!TextUtils.isEmpty(nameFirst)) {
							speakerBuilder.append(nameFirst).append(' ');
						}
						String nameInsert = speakerCursor.getString(speakerCursor.getColumnIndex("insertion"));
						if (!TextUtils.isEmpty(nameInsert)) {
							speakerBuilder.append(nameInsert).append(' ');
						}
						speakerBuilder.append(speakerCursor.getString(speakerCursor.getColumnIndex("localizedSpeakerFullName")));
					} while (speakerCursor.moveToNext());
				}
			} finally {
				// getItemRelations returns null only for equal action types, which this call never
				// passes; the check also covers an exception before assignment.
				if (speakerCursor != null && !speakerCursor.isClosed()) {
					speakerCursor.close();
				}
			}
			return speakerBuilder.toString();
		}

		/**
		 * Retrieve the albums available to the application
		 *
		 * @param columns The columns to include in the query
		 * @return A possibly populated cursor of albums
		 */
		public Cursor getAlbums(String... columns) {
            SQLiteDatabase database = getWritableDatabase();

			// Albums have no localization join and no language filter; they sort by sequence, then
			// by title.
			String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
			return database.query(
					"Albums",
					columns,
                    null,
                    null,
					null,
                    null,
					orderBy);
        }

        public Cursor getVideoAlbums(String lang, String... columns) {
            // Only albums localized in lang appear, one row per matching localization.
            String selection = String.format("%s = ?", "language");
            String sortOrder = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query(VIDEO_ALBUMS_TABLE, columns, selection, new String[] {lang}, null, null, sortOrder);
        }

        public Cursor getVideoItems(String lang, int albumId, String... columns) {
            // Placeholders are bound album first, then language, matching their order in the
            // selection.
            String selection = String.format("%s = ? AND %s = ?", "album", "language");
            String sortOrder = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            return getWritableDatabase().query(VIDEO_ITEMS_TABLE, columns, selection, new String[]{String.valueOf(albumId), lang}, null, null, sortOrder);
        }

        public Cursor getUserAlbums(int userId, String... columns) {
            // userId is formatted straight into the SQL as a number; with no placeholders,
            // selectionArgs is null.
            String selection = String.format("%s = %s", "user_id", userId);
            String sortOrder = String.format("%s COLLATE LOCALIZED", "title");
            return getWritableDatabase().query("UsersAlbums", columns, selection, null, null, null, sortOrder);
        }

        public Cursor getParticipants(String lang, int id, boolean inEvent, boolean isFavorite, Set<Integer> ids, String searchText, String sort, String... columns) {
            StringBuilder stringBuilder = new StringBuilder();

            // Both the first and the full localized names must exist in lang, and isInEvent must
            // equal inEvent, so event and non-event participants are never mixed. id filters only
            // the event case.
            stringBuilder.append("localizedParticipantFirstName").append(" IS NOT NULL")
                    .append(" AND ").append("localizedParticipantFullName").append(" IS NOT NULL")
                    .append(" AND ").append("language").append(" = ?")
                    .append(" AND ").append("isInEvent").append(" = ").append(inEvent ? 1 : 0);

            if (inEvent) {
                stringBuilder.append(" AND ").append("eventId").append(" = ").append(id);
            }
            if (isFavorite) {
                stringBuilder.append(" AND ").append("favorite").append(" = 1");
            }
            if (ids != null && !ids.isEmpty()) {
                stringBuilder.append(" AND ").append("_id").append(" in (")
                        .append(TextUtils.join(", ", ids)).append(")");
            }

            // Nine LIKE placeholders, so the array below binds lang followed by searchText nine
            // times.
            if (!TextUtils.isEmpty(searchText)) {
                stringBuilder
                        .append(" AND (").append("localizedParticipantFirstName").append(" LIKE ?")
                        .append(" OR ").append("localizedParticipantBriefDescription").append(" LIKE ?")
                        .append(" OR ").append("localizedParticipantFullDescription").append(" LIKE ?")
                        .append(" OR ").append("insertion").append(" LIKE ?")
                        .append(" OR ").append("company").append(" LIKE ?")
                        .append(" OR ").append("position").append(" LIKE ?")
                        .append(" OR ").append("address").append(" LIKE ?")
                        .append(" OR ").append("nameTitle").append(" LIKE ?")
                        .append(" OR ").append("localizedParticipantFullName").append(" LIKE ?)");
            }
            return getWritableDatabase()
                    .query(PARTICIPANTS_TABLE, columns, stringBuilder.toString(),
                            TextUtils.isEmpty(searchText) ? new String[]{lang} : new String[]{lang, searchText, searchText, searchText, searchText, searchText, searchText, searchText, searchText, searchText}, null, null, sort
                    );
        }


        public Cursor getNews(int actionType, boolean isFavorite, boolean includeActionType, boolean favoriteBackEndId, String lang, Set<Integer> ids, String searchText, String... columns) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("(").append("localizedNewsTitle").append(" is NOT NULL)")
                    .append(" AND ").append("language").append(" = ?");
            // favoriteBackEndId keeps only news flagged from the back end. tagsByActionType
            // applies the same flag for action type 5 when the personalNewsEnabled config is on.
            if (favoriteBackEndId) {
                stringBuilder.append(" AND ").append("favoriteSetFromBackEnd").append(" = 1");
            }
            if (isFavorite) {
                stringBuilder.append(" AND ").append("favorite").append(" = 1");
            }

            // The ID column is qualified as News._id because News is joined unaliased with NL and
            // SM.
            if (ids != null && !ids.isEmpty()) {
                stringBuilder.append(" AND ").append("News").append(".").append("_id")
                        .append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }

            if (!TextUtils.isEmpty(searchText)) {
                stringBuilder
                        .append(" AND (").append("localizedNewsTitle").append(" LIKE ?")
                        .append(" OR ").append("localizedNewsFullDescription").append(" LIKE ?")
                        .append(" OR ").append("localizedNewsBriefDescription").append(" LIKE ?)");
            }

            // includeActionType also keeps news without an actionType; otherwise the actionType
            // must match exactly.
            if (includeActionType) {
                stringBuilder.append(" AND ((").append("actionType").append(" = ").append(actionType)
                        .append(") OR (").append("actionType").append(" IS NULL))");
            } else {
                stringBuilder.append(" AND (").append("actionType").append(" = ").append(actionType).append(")");
            }

            // Qualify the id column, which is ambiguous across the joined tables
            for (int k = 0; k < columns.length; k++) {
                // columns is the caller's varargs array and is changed in place, so a caller that
                // passed an array sees News._id in it afterwards.
                if ( "_id".equals( columns[ k ] ) ) {
                    columns[ k ] = new StringBuilder( columns.length * 10 )
                            .append( "News" )
                            .append( "." )
                            .append( columns[ k ] ).toString();
                }
            }

            // Newest date first, then localized title.
            String order = String.format("%s DESC, %s COLLATE LOCALIZED", "date_column", "localizedNewsTitle");
            return getWritableDatabase()
                    .query(SUB_MODULES_NEWS_TABLE, columns, stringBuilder.toString(),
                            TextUtils.isEmpty(searchText) ? new String[]{lang} : new String[]{lang, searchText, searchText, searchText}, null, null, order);
        }

        public Cursor locationsByIds(String language, Collection<? extends Integer> ids, String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            // ids is written inline with no empty check. An empty collection gives in (), which
            // SQLite accepts and which matches no row.
            String selection = "localizedLocationTitle" + " IS NOT NULL AND _id in (" + TextUtils.join(", ", ids) + ") AND language = ?";
            String sort = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedLocationTitle");
            return db.query(LOCATIONS_TABLE, columns, selection, new String[]{language}, null, null, sort);
        }

        public Cursor timeLineLocationsByIds(String language, Collection<? extends Integer> ids, String... columns) {
            // Same pattern as locationsByIds, for timeline locations, including the behavior with
            // an empty collection.
            String selection = "localizedTimeLineLocationTitle" + " IS NOT NULL AND _id in (" + TextUtils.join(", ", ids) + ") AND language = ?";
            String sort = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedTimeLineLocationTitle");
            return getWritableDatabase().query(TIME_LINE_LOCATIONS_TABLE, columns, selection, new String[]{language}, null, null, sort);
        }

        public Cursor floorsWithLocationsByIds(String language, Collection<? extends Integer> ids, String... columns) {
            // Both localizations must exist in language and the location's fictive flag must be 0;
            // the ID list is matched against L._id.
            String selection = String.format("%s IS NOT NULL AND %s IS NOT NULL AND %s in (%s) AND LL.%s = ? AND FL.%s = ? AND L.%s = 0", "localizedLocationTitle", "localizedFloorTitle", "L._id", TextUtils.join(", ", ids), "language", "language", "fictive");
            // Positional arguments order by floor order_column, floor title, location sequence,
            // then location title. A title containing a letter (GLOB '*[A-Za-z]*') sorts as text;
            // any other title is cast to an integer, so 2 comes before 12. SQLite orders integers
            // before text, so numeric titles come ahead of titles with letters.
            String sort = String.format("%3$s, %1$s, %4$s, CASE WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s ELSE CAST(%2$s AS int) END", "localizedFloorTitle", "localizedLocationTitle", "order_column", "sequence");
            return getWritableDatabase().query(FLOOR_LOCATIONS_TABLE, columns, selection, new String[]{language, language}, null, null, sort);
        }

        public Cursor touristsInProgram(String language, Set<Integer> tourists, String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            // The tourists set is matched against the program column of the joined rows, written
            // inline as an IN list. The tourist's localized title must exist in language.
            String selection = String.format("%s IS NOT NULL AND %s in (%s) AND %s = ?", "localizedTitle", "program", TextUtils.join(", ", tourists), "language");
            ArrayList tempList = new ArrayList();
            // P.tourist is prepended, so it is always the first projection column, ahead of the
            // caller's columns.
            tempList.add("P.tourist");
            tempList.addAll(Arrays.asList(columns));
            String[] projection = (String[]) tempList.toArray(new String[tempList.size()]);
            String sort = String.format("P.%s, %s COLLATE LOCALIZED", "order_column", "localizedTitle");
            return db.query(TOURISTS_IN_PROGRAM_TABLE, projection, selection, new String[]{language}, null, null, sort);
        }

        public Cursor touristsWithCategories(String language, Set<Integer> tourists, String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            String s = TextUtils.join(", ", tourists);
            // Categories come first by sequence and localized title, then tourist items by
            // sequence and localized title, so items appear grouped under their category.
            String sort = String.format("C.%s, CL.%s COLLATE LOCALIZED, T.%s, TL.%s COLLATE LOCALIZED",
                    "sequence", "localizedCategoryTitle",
                    "sequence", "localizedTitle");
            // Language is bound twice, once for the tourist localization and once for the category
            // localization. The ID set is inlined as T._id IN (...), and an empty set yields in ()
            // and no rows.
            return db.query(TOURISTS_WITH_CATEGORIES_TABLE, columns,
                    "localizedTitle" + " IS NOT NULL AND "
                            + "localizedCategoryTitle" + " IS NOT NULL"
                            + " AND TL." + "language" + " = ?" + " AND CL." + "language"
                            + " = ?" + " AND T." + "_id" + " in (" + s + ")",
                    new String[]{language, language}, null, null, sort);
        }

        public Cursor programsInTourists(String language, int id, String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            // id becomes a one-element IN list on the tourist column; private programs are
            // excluded.
            String selection = String.format("%s IS NOT NULL AND %s = ? AND %s in (%s) and %s = 0", "localizedProgramsTitle", "language", "tourist", String.valueOf(id), "private");
            String sort = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
            return db.query(PROGRAM_IN_TOURISTS_TABLE, columns, selection, new String[]{language}, null, null, sort);
        }

        public Cursor allBuildings(String language, String... columns) {
            String selection = String.format("%s IS NOT NULL AND %s = ?", "localizedBuildingTitle", "language");
            String sort = String.format("%s, %s COLLATE LOCALIZED", "order_column", "localizedBuildingTitle");
            return getWritableDatabase().query(BUILDINGS_TABLE, columns, selection, new String[]{language}, null, null, sort);
        }

        /**
         * Returns whether at least one building is localized in language, by moving to the first
         * row of allBuildings; no count is taken.
         */
        public boolean countOfBuildings(String language) {
            Cursor cursor = allBuildings(language, "_id");
            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        public Cursor getFloors(String language, int buildingId, String... columns) {
            StringBuilder builder = new StringBuilder();

            builder.append("localizedFloorTitle").append(" IS NOT NULL AND ").append("language").append(" = ?");

            // buildingId -1 means floors of every building; any other value keeps only that
            // building's floors.
            if (buildingId != -1)
                builder.append(" AND ").append("building").append(" in (")
                        .append(String.valueOf(buildingId)).append(")");

            String order = String.format("%s, %s COLLATE LOCALIZED", "order_column", "localizedFloorTitle");
            return getWritableDatabase().query(FLOORS_TABLE, columns, builder.toString(), new String[]{language}, null, null, order);
        }

        public Cursor getNovelties(String language, boolean isFavoriteNeeded, Boolean isVisitedNeeded, Set<Integer> noveltyList, String searchText, String sortBy, String... columns) {
            StringBuilder builder = new StringBuilder();
            builder.append("title").append(" IS NOT NULL")
                    .append(" AND ").append("language").append(" = ?");

            if (isFavoriteNeeded)
                builder.append(" AND ").append("favorite").append(" = 1");

            // null leaves visited unfiltered; TRUE becomes visited = 1 and FALSE becomes visited =
            // 0.
            if (isVisitedNeeded != null)
                builder.append(" AND ").append("visited").append(" = ").append(isVisitedNeeded ? 1 : 0);

            if (!TextUtils.isEmpty(searchText)) {
                builder.append(" AND (").append("title").append(" like ? OR ")
                        .append("briefDescription").append(" like ? OR ")
                        .append("fullDescription").append(" like ?)");
            }
            // The ID set is inlined as an IN list; an empty set means no ID filter.
            if (noveltyList != null && !noveltyList.isEmpty()) {
                builder.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", noveltyList))
                        .append(")");
            }
            return getWritableDatabase().query(NOVELTY_TABLE, columns, builder.toString(),
                    TextUtils.isEmpty(searchText) ? new String[]{language} : new String[]{language, searchText, searchText, searchText}, null, null, sortBy);
        }


        public int getAvailableNoveltyOrder(String lang) {
            String column = "n_sequence";
            Cursor c = null;
            try {
                int noveltyOrder = 0;
                // Asks only for n_sequence, sorted ascending, among novelties localized in lang
                // that are not visited, so the first row carries the smallest value. Returns 0
                // when there are none.
                c = getNovelties(lang, false, false, null, null, column, column);
                if (!c.moveToFirst()) {
                    return noveltyOrder;
                }
                int index = c.getColumnIndex(column);
                noveltyOrder = c.getInt(index);
                return noveltyOrder;
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        public Cursor categoriesInTourists(String lang, String[] columns, Set<Integer> ids, boolean isFavorite, Set<Integer> tourists, String searchText, boolean filter) {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            builder.append("CL.").append("language").append(" = ? AND TL.")
                    .append("language").append(" = ?")
                    .append(" AND ").append("displayInInfoList").append(" = 1");
            // filter true appends 1 = 0, which returns no rows but keeps the cursor's columns, so
            // callers get an empty result of the normal shape.
            if (filter) {
                builder.append(" AND 1 = 0");
            }

            if (ids != null && !ids.isEmpty()) {
                builder.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", ids))
                        .append(")");
            }

            if (isFavorite) {
                builder.append(" AND ").append("favorite").append(" = 1");
            }

            if (!TextUtils.isEmpty(searchText)) {
                builder.append(" AND (").append("localizedFullDescription").append(" LIKE ? OR ")
                        .append("localizedTitle").append(" LIKE ? OR ")
                        .append("address").append(" LIKE ?)");
            }

            if (tourists != null && !tourists.isEmpty()) {
                builder.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", tourists)).append(")");
            }

            // C._id and the category image, aliased category_logo, are placed ahead of the
            // caller's columns, so those names are always in the cursor.
            ArrayList tempList = new ArrayList();
            tempList.add("C._id");
            tempList.add("C.image as category_logo");
            tempList.addAll(Arrays.asList(columns));
            String[] projection = (String[]) tempList.toArray(new String[tempList.size()]);

            String order = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");
            // GROUP BY C._id collapses the per-item rows into one row per category. The arguments
            // bind lang for both localizations, then searchText three times when present.
            return db.query(CATEGORIES_EXIST_IN_TOURISTS, projection, builder.toString(),
                    TextUtils.isEmpty(searchText) ? new String[]{lang, lang} : new String[]{lang, lang, searchText, searchText, searchText}, "C._id", null, order);
        }

        public Cursor touristsByCategory(String lang, int categoryId, Set<Integer> ids, boolean isFavorite, String searchText) {
            SQLiteDatabase sqlDB = getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            // categoryId is bound as text for the category placeholder, after lang.
            builder.append("language").append(" = ? AND ").append("category").append(" = ? AND ")
                    .append("displayInInfoList").append(" = 1");
            if (ids != null && !ids.isEmpty()) {
                builder.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }
            if (isFavorite) {
                builder.append(" AND ").append("favorite").append(" = 1");
            }

            if (!TextUtils.isEmpty(searchText)) {
                builder.append(" AND (").append("localizedFullDescription")
                        .append(" LIKE ? OR ").append("localizedTitle").append(" LIKE ? OR ")
                        .append("address").append(" LIKE ?)");
            }
            // The projection is fixed: callers read _id, favorite, status and the aliases
            // item_logo and item_title.
            ArrayList tempList = new ArrayList();
            tempList.add("_id");
            tempList.add("favorite");
            tempList.add("T.image as item_logo");
            tempList.add("localizedTitle as item_title");
            tempList.add("status");
            String[] projection = (String[]) tempList.toArray(new String[tempList.size()]);
            String order = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedTitle");
            return sqlDB.query(TOURIST_TABLE, projection, builder.toString(),
                    TextUtils.isEmpty(searchText) ? new String[]{lang, String.valueOf(categoryId)}
                            : new String[]{lang, String.valueOf(categoryId), searchText, searchText, searchText}, null, null, order);
        }

        public Cursor getTouristsForMap(String lang, Set<Integer> ids, boolean isFavorite, boolean isVisible, String searchText, String... columns) {
            SQLiteDatabase db = getWritableDatabase();
            StringBuilder builder = new StringBuilder();
            builder.append("language").append(" = ? AND ").append("displayInInfoList").append(" = 1");
            if (ids != null && !ids.isEmpty()) {
                builder.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }
            if (isFavorite) {
                builder.append(" AND ").append("favorite").append(" = 1");
            }

            if (!TextUtils.isEmpty(searchText)) {
                builder.append(" AND (").append("localizedFullDescription").append(" LIKE ? OR ")
                        .append("localizedTitle").append(" LIKE ? OR ")
                        .append("address").append(" LIKE ?)");
            }

            // Categories with the highest sequence come first, then item sequence, then title
            // ignoring ASCII case, using NOCASE rather than LOCALIZED.
            String order = String.format("C.%s DESC, T.%s, %s COLLATE NOCASE", "sequence", "sequence", "localizedTitle");

            Cursor cursor = db.query(TOURIST_FOR_MAP_TABLE, columns, builder.toString()
                    , TextUtils.isEmpty(searchText) ? new String[]{lang}
                            : new String[]{lang, searchText, searchText, searchText}
                    , null, null, order);

            return cursor;
        }

        public Cursor categoriesInFacilities(String lang, Set<Integer> ids, Set<Integer> facilities, String searchText, boolean filter, String[] columns) {
            StringBuilder builder = new StringBuilder();
            builder.append("CL.").append("language").append(" = ? AND FL.").append("language")
                    .append(" = ?");

            // filter true forces an empty result of the same shape, as in categoriesInTourists.
            if (filter) {
                builder.append(" AND 1 = 0");
            }

            if (!TextUtils.isEmpty(searchText)) {
                builder.append(" AND (").append("localizedFacilityFullDescr")
                        .append(" LIKE ? OR ").append("localizedFacilityTitle")
                        .append(" LIKE ?)");
            }

            if (ids != null && !ids.isEmpty()) {
                builder.append(" AND C.").append("_id")
                        .append(" in (").append(TextUtils.join(", ", ids)).append(")");
            }

            if (facilities != null && !facilities.isEmpty()) {
                builder.append(" AND F.").append("_id")
                        .append(" in (").append(TextUtils.join(", ", facilities)).append(")");
            }

            ArrayList tempList = new ArrayList();
            tempList.add("C._id");
            tempList.add("C.image as category_logo");
            tempList.addAll(Arrays.asList(columns));
            String[] projection = (String[]) tempList.toArray(new String[tempList.size()]);

            String order = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");
            // GROUP BY C._id gives one row per category. The arguments are lang twice, then
            // searchText twice when present.
            return getWritableDatabase().query(CATEGORIES_EXIST_IN_FACILITIES, projection, builder.toString(),
                    TextUtils.isEmpty(searchText) ? new String[]{lang, lang} : new String[]{lang, lang, searchText, searchText}, "C._id", null, order);
        }


        /**
         * Returns facilities of one category localized in language, optionally narrowed by an ID
         * set and search text. The projection is fixed and read as _id, item_logo and item_title.
         */
        public Cursor facilitiesByCategory(String language, int categoryId, Set<Integer> showOnTimeFacilities, String filterQuery) {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("language").append(" = ? AND ").append("category").append(" = ?");
            if (!TextUtils.isEmpty(filterQuery)) {
                whereClause.append(" AND ").append("(").append("localizedFacilityFullDescr").append(" LIKE ? OR ").append("localizedFacilityTitle").
                        append(" LIKE ?)");
            }
            if (showOnTimeFacilities != null && !showOnTimeFacilities.isEmpty()) {
                whereClause.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", showOnTimeFacilities)).append(")");
            }

            String[] targetColumns;
            ArrayList<String> targetColumnNames = new ArrayList<>();
            targetColumnNames.add("_id");
            targetColumnNames.add("F.image as item_logo");
            targetColumnNames.add("localizedFacilityTitle as item_title");
            targetColumns = targetColumnNames.toArray(new String[targetColumnNames.size()]);

            String[] params;
            if (TextUtils.isEmpty(filterQuery)) {
                params = new String[]{
                        language,
                        String.valueOf(categoryId)
                };
            } else {
                params = new String[]{
                        language,
                        String.valueOf(categoryId),
                        filterQuery,
                        filterQuery
                };
            }
            String sortedBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedFacilityTitle");
            return getWritableDatabase().query(FACILITIES_TABLE, targetColumns, whereClause.toString(), params, null, null, sortedBy);
        }

        /**
         * Returns the IDs of items whose tags satisfy the regular and conditional tag sets. It
         * reads every item of the chosen table that is localized in language, then runs one tag
         * query per item, so the cost grows with the table size.
         */
        public HashSet<Integer> getItemsWithConditionalTags(int actionType, String language, Set<Integer> regular, Set<Integer> conditional) {
            String table = null;
            String idColumn = null;
            String languageColumn = null;

            // Only action types 29 and 15 set the table and column names used below.
            switch (actionType) {
                case 29:
                    table = FACILITIES_TABLE;
                    languageColumn = "language";
                    idColumn = "_id";
                    break;
                case 15:
                    table = TOURIST_TABLE;
                    languageColumn = "language";
                    idColumn = "_id";
                    break;
            }

            StringBuilder whereClause = new StringBuilder();

            whereClause.append(languageColumn).append(" = ?");

            Cursor c = null;
            HashSet<Integer> conditionSuitedItems = new HashSet<>();
            try {
                String[] columns = new String[]{
                        idColumn
                };
                c = getWritableDatabase().query(table, columns, whereClause.toString(), new String[]{language}, null, null, null);
                if (c.moveToFirst()) {
                    do {
                        int id = c.getInt(c.getColumnIndex(idColumn));
                        // showConditional true also keeps and_conditional tags, and -1 means any
                        // group. A null or empty result means the item has no tags, and the item
                        // is skipped.
                        HashSet<Integer> tagIds = getPreparedQueries().getTagsIdsForItem(language, id, actionType, true, -1, false);
                        if (tagIds == null || tagIds.isEmpty()) {
                            continue;
                        }
                        boolean contains = false;
                        if (regular != null) {
                            for (Integer tagId : regular) {
                                if (tagIds.contains(tagId)) {
                                    contains = true;
                                    break;
                                }
                            }
                        }
                        boolean containsConditional = false;
                        if (conditional != null) {
                            for (Integer tagId : conditional) {
                                if (tagIds.contains(tagId)) {
                                    containsConditional = true;
                                    break;
                                }
                            }
                        }
                        // When either set is null or empty, one hit in either set is enough:
                        // regular {1}, no conditional set and tags {1, 5} qualify. When both sets
                        // have values, the item needs both a regular hit and a conditional hit:
                        // regular {1} and conditional {2} fail with tags {1, 5} but pass with tags
                        // {1, 2}.
                        if ((conditional == null || conditional.isEmpty()) || (regular == null || regular.isEmpty())) {
                            if (contains || containsConditional) {
                                conditionSuitedItems.add(id);
                            }
                        } else {
                            if (contains && (containsConditional || conditional.isEmpty())) {
                                conditionSuitedItems.add(id);
                            }
                        }
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return conditionSuitedItems;
        }

        /**
         * Categories that at least one row of facilities references, with HorecasLocalization on
         * the item side; GROUP BY C._id gives one row per category.
         */
        public Cursor categoriesInHorecas(String language, Set<Integer> showOnTimeCategories, String filterQuery, String[] requiredColumns) {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("CL.").append("language")
                    .append(" = ? AND HL.")
                    .append("language")
                    .append(" = ?");
            if (showOnTimeCategories != null && !showOnTimeCategories.isEmpty()) {
                whereClause.append(" AND C.").append("_id").append(" in (").append(TextUtils.join(", ", showOnTimeCategories)).append(")");
            }
            if (!TextUtils.isEmpty(filterQuery)) {
                whereClause.append(" AND ").append("(").append("localizedHorecasFullDescr").append(" LIKE ? OR ").append("localizedHorecasTitle").
                        append(" LIKE ?)");
            }

            ArrayList<String> columns = new ArrayList<>();
            columns.add("C._id");
            columns.add("C.image as category_logo");
            columns.addAll(Arrays.asList(requiredColumns));

            String[] targetColumns = columns.toArray(new String[columns.size()]);
            String sortedBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");
            String[] params;
            if (TextUtils.isEmpty(filterQuery)) {
                params = new String[]{
                        language,
                        language
                };
            } else {
                params = new String[]{
                        language,
                        language,
                        filterQuery,
                        filterQuery
                };
            }
            return getWritableDatabase().query(CATEGORIES_EXIST_IN_HORECAS, targetColumns,
                    whereClause.toString(), params, "C._id", null, sortedBy);
        }

        /**
         * Items of one category from the horecas join, filtered like facilitiesByCategory and
         * returned with the same fixed aliases.
         */
        public Cursor horecasByCategory(String language, int categoryId, Set<Integer> showOnTimeHorecas, String filterQuery) {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append("language").append(" = ? AND ").append("category").append(" = ?");
            if (showOnTimeHorecas != null && !showOnTimeHorecas.isEmpty()) {
                whereClause.append(" AND ").append("_id").append(" in (").append(TextUtils.join(", ", showOnTimeHorecas)).append(")");
            }
            if (!TextUtils.isEmpty(filterQuery)) {
                whereClause.append(" AND ").append("(").append("localizedHorecasFullDescr").append(" LIKE ? OR ").append("localizedHorecasTitle").
                        append(" LIKE ?)");
            }

            String[] targetColumns;
            ArrayList<String> targetColumnNames = new ArrayList<>();
            targetColumnNames.add("_id");
            targetColumnNames.add("H.image as item_logo");
            targetColumnNames.add("localizedHorecasTitle as item_title");
            targetColumns = targetColumnNames.toArray(new String[targetColumnNames.size()]);
            String[] params;
            if (TextUtils.isEmpty(filterQuery)) {
                params = new String[]{
                        language,
                        String.valueOf(categoryId)
                };
            } else {
                params = new String[]{
                        language,
                        String.valueOf(categoryId),
                        filterQuery,
                        filterQuery
                };
            }
            String sortedBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedHorecasTitle");
            return getWritableDatabase().query(HORECAS_TABLE, targetColumns, whereClause.toString(), params, null, null, sortedBy);
        }

        public Cursor faqByCategory(String language, int categoryId, String... requiredColumns) {
            // Both the section title and the description must be localized; items are matched to
            // the category through a bound categoryId.
            String whereClause = String.format("%s = ? AND %s = ? AND %s IS NOT NULL AND %s IS NOT NULL", "language", "category", "localizedSectionTitle", "localizedSectionDescription");
            ArrayList<String> columns = new ArrayList<>();
            columns.add("F.image as item_logo");
            columns.add("localizedSectionTitle as item_title");
            columns.addAll(Arrays.asList(requiredColumns));

            String[] targetColumns = columns.toArray(new String[columns.size()]);
            // F is the sections alias in FAQ_TABLE; items sort by section sequence, then by title.
            String sortedBy = String.format("F.%s, %s COLLATE LOCALIZED", "sequence", "localizedSectionTitle");
            return getWritableDatabase().query(FAQ_TABLE, targetColumns, whereClause, new String[]{language, String.valueOf(categoryId)},
                    null, null, sortedBy);
        }

        public Cursor categoriesInFaq(String language, String[] requiredColumns) {
            // Categories that some section references, with both localizations in language and a
            // localized title and description present; grouped to one row per category.
            String whereClause = String.format("CL.%s = ? AND FL.%s = ? AND %s IS NOT NULL AND %s IS NOT NULL",
                    "language",
                    "language", "localizedSectionTitle", "localizedSectionDescription");
            ArrayList<String> columns = new ArrayList<>();
            columns.add("C._id");
            columns.add("C.image as category_logo");

            columns.addAll(Arrays.asList(requiredColumns));

            String[] targetColumns = columns.toArray(new String[columns.size()]);
            String sortedBy = String.format("C.%s, %s COLLATE LOCALIZED", "sequence", "localizedCategoryTitle");
            return getWritableDatabase().query(CATEGORIES_EXIST_IN_FAQ, targetColumns, whereClause, new String[]{language, language},
                    "C._id", null, sortedBy);
        }

        public Cursor getContentList(int actionType,  boolean noData, int eventId, String language, String... requiredColumns) {
            StringBuilder whereClause = new StringBuilder();

            whereClause.append("(").append("localized_title").append(" is NOT NULL) and (").append("language").append(" = ?)");
            // noData also admits content lists with no actionType; otherwise the actionType must
            // match exactly.
            if (noData) {
                whereClause.append(" AND (");
                whereClause.append("(").append("actionType").append(" = ").append(actionType).append(")");
                whereClause.append(" OR (").append("actionType").append(" IS NULL").append("))");
            } else {
                whereClause.append(" AND (").append("actionType").append(" = ").append(actionType).append(")");
            }
            // eventId 0 adds no event filter.
            if (eventId != 0){
                whereClause.append(" AND ").append("eventId").append(" = ").append(eventId);
            }

            String sortedBy = String.format("%1$s, %2$s  COLLATE LOCALIZED", "_order", "localized_title");

            String[] targetColumns = requiredColumns;

            // "_id" is ambiguous in the joined tables
            for (int i = 0; i < targetColumns.length; i++) {
                String targetColumn = targetColumns[i];
                if ("_id".equals(targetColumn)){
                    // targetColumns is the same array as requiredColumns, so the caller's array is
                    // changed in place.
                    targetColumns[i] = "Contentlist."+targetColumn;
                }
            }

            // Reads through the readable database, unlike most queries here, which use the
            // writable one; SQLiteOpenHelper returns the same open database for both when it is
            // writable.
            return getReadableDatabase().query(SUB_MODULES_CONTENT_LIST_TABLE, targetColumns,
                    whereClause.toString(), new String[]{language},
                    null, null, sortedBy);
        }

        /**
         * True when tagsByActionType finds at least one tag for the action type with these event
         * and module settings.
         */
        public boolean tagsIsVisible(int actionType, int eventId, Boolean isInEvent, String language, boolean showOnTimeModules) {

            HashSet<Integer> tagIds = tagsByActionType(actionType, null, null, eventId, isInEvent, language, false, false, showOnTimeModules);

            return tagIds.size() != 0;

        }

        /**
         * Passes null for andConditional and membershipContext, which leaves both of those filters
         * off.
         */
        public HashSet<Integer> tagsByActionType(int actionType, Set<Integer> itemIds, Set<Integer> tagIds, int eventId, Boolean isInEvent, String language, boolean onlySaved, boolean shouldReturnItemId, boolean showOnTimeModules) {
            return tagsByActionType(actionType, itemIds, tagIds, eventId, isInEvent, language, onlySaved, shouldReturnItemId, showOnTimeModules, null, null);
        }

        /**
         * Builds one query over TagsRelations (L), joined to the tag localization (R), tags (T),
         * the item table (I) for the action type, tag groups (TG) and, when known, the item
         * localization (LC). It returns either the distinct tag IDs or the distinct item IDs of
         * the matching relations.
         */
        public HashSet<Integer> tagsByActionType(int actionType,
                                                 Set<Integer> itemIds,
                                                 Set<Integer> tagIds,
                                                 int eventId,
                                                 Boolean isInEvent,
                                                 String language,
                                                 boolean onlySaved,
                                                 boolean shouldReturnItemId,
                                                 boolean showOnTimeModules,
                                                 Boolean andConditional, Boolean membershipContext) {
            HashSet<Integer> ids = new HashSet<>();
            String returnColumn = "tagId";
            String eventIdColumn = "";
            String isInEventColumn = "";
            String itemTable = "";
            String colItemId = "";
            String tableLocalization = "";
            String localizedOwner = "";
            String categoryColumn = "";
            // Maps actionType to its item table and localization. Only types 1, 2, 4 and 66 set an
            // isInEvent column, which the isInEvent filter below needs. Types 1, 2, 4, 66 and 1003
            // set the event column.
            switch (actionType) {
                case 1:
                    eventIdColumn = "I.eventId";
                    isInEventColumn = "I.isInEvent";
                    itemTable = "Programs";
                    colItemId = "_id";
                    tableLocalization = "ProgramLocalization";
                    localizedOwner = "owner";
                    break;
                case 2:
                    eventIdColumn = "I.eventId";
                    isInEventColumn = "I.isInEvent";
                    itemTable = "Exhibitors";
                    colItemId = "_id";
                    tableLocalization = "ExhibitorLocalization";
                    localizedOwner = "owner";
                    break;
                case 4:
                    eventIdColumn = "I.eventId";
                    isInEventColumn = "I.isInEvent";
                    itemTable = "Speakers";
                    colItemId = "_id";
                    tableLocalization = "SpeakerLocalization";
                    localizedOwner = "owner";
                    break;
                case 5:
                    itemTable = "News";
                    colItemId = "_id";
                    tableLocalization = "NewsLocalization";
                    localizedOwner = "owner";
                    break;
                case 6:
                    itemTable = "Sponsors";
                    colItemId = "_id";
                    tableLocalization = "SponsorLocalization";
                    localizedOwner = "owner";
                    break;
                case 13:
                    itemTable = "Novelties";
                    colItemId = "_id";
                    tableLocalization = "NoveltiesLocalization";
                    localizedOwner = "owner";
                    break;
                case 15:
                    itemTable = "TouristInfo";
                    colItemId = "_id";
                    tableLocalization = "TouristicInfoLocalization";
                    localizedOwner = "owner";
                    categoryColumn = "category";
                    break;
                case 27:
                    itemTable = "PublicEvents";
                    colItemId = "_id";
                    tableLocalization = "EventLocalization";
                    localizedOwner = "owner";
                    break;
                case 29:
                    itemTable = "Facilities";
                    colItemId = "_id";
                    tableLocalization = "FacilityLocalization";
                    localizedOwner = "owner";
                    categoryColumn = "category";
                    break;
                case 30:
                    itemTable = "facilities";
                    colItemId = "_id";
                    tableLocalization = "HorecasLocalization";
                    localizedOwner = "owner";
                    categoryColumn = "category";
                    break;
                // Type 62 has no localization table here, so the LC join and its language test are
                // left out.
                case 62:
                    itemTable = "MMUsers";
                    colItemId = "_id";
                    break;
                case 66:
                    itemTable = "TimeLineMessages";
                    colItemId = "_id";
                    eventIdColumn = "I.eventId";
                    isInEventColumn = "I.isInEvent";
                    break;
                case 1003:
                    eventIdColumn = "I.eventId";
                    itemTable = "ContentPages";
                    colItemId = "_id";
                    tableLocalization = "ContentPageLocalization";
                    localizedOwner = "owner";
                    break;
                default:
                    break;
            }


            StringBuilder tables = new StringBuilder();
            tables.append("TagsRelations" + " as L LEFT JOIN ")
                    .append("TagsLocalization" + " as R on L.").append("tagId").append(" = R.").append("owner")
                    .append(" LEFT JOIN ")
                    .append("Tags" + " as T on T.").append("_id").append(" = L.").append("tagId")
                    .append(" LEFT JOIN ")
                    .append(itemTable).append(" as I on I.").append(colItemId).append(" = L.").append("itemId")
                    .append(" LEFT JOIN ")
                    .append("TagGroups")
                    .append(" as TG on T.")
                    .append("groupId")
                    .append(" = TG.")
                    .append("_id");

            // The item must be localized too: the LC language test added below makes this LEFT
            // JOIN act as a filter.
            if (!TextUtils.isEmpty(tableLocalization)) {
                tables.append(" LEFT JOIN ").append(tableLocalization)
                        .append(" as LC on ").append("LC.").append(localizedOwner).append(" = ").append("L.").append("itemId");
            }

            // Category joins apply only to types 15, 29 and 30. The WHERE clause later requires a
            // category with a localized title in language.
            if (actionType == 29 || actionType == 30 || actionType == 15) {
                tables.append(" LEFT JOIN ")
                        .append("categories").append(" AS C on ").append("I.").append(categoryColumn).append(" = ").append("C.").append("_id")
                        .append(" LEFT JOIN ")
                        .append("CategoryLocalization").append(" as CL on ").append("CL.").append("owner").append(" = ").append("C.").append("_id");
            }

            // The cursor's columns are named tagId and itemId, which are the names the read loop
            // looks up.
            String[] columns = new String[]{"L." + "tagId", "itemId"};

            StringBuilder whereClause = new StringBuilder();
            // values bound to the "?" placeholders, in order of appearance
            ArrayList<String> params = new ArrayList<>();

            // actionType is inlined as a number; only text values go through params. params must
            // follow the order of ? in the finished clause: language for R, language for LC when
            // present, now for types 1003 and 27, then language for CL for types 15, 29 and 30.
            whereClause.append("R.").append("language").append(" = ? AND ").append("L.").append("actionType").append(" = ").append(actionType);
            params.add(language);

            if (!TextUtils.isEmpty(tableLocalization)) {
                whereClause.append(" AND ").append("LC.").append("language").append(" = ?");
                params.add(language);
            }

            // For news, when the Config value personalNewsEnabled is true in any case or 1, only
            // tags of news flagged favoriteSetFromBackEnd count. This reads Config through the
            // outer helper.
            if (actionType == 5){
                String personalNewsConfigValue = getConfigValue("personalNewsEnabled");
                if (personalNewsConfigValue.equalsIgnoreCase("true") || personalNewsConfigValue.equals("1")){
                    whereClause.append(" AND ").append("favoriteSetFromBackEnd").append(" = 1");
                }
            }

            // null leaves and_conditional unfiltered; TRUE becomes = 1 and FALSE becomes = 0.
            if (andConditional != null) {
                whereClause.append(" AND ").append("and_conditional").append(" = ").append((andConditional ? 1 : 0));
            }

            // Needs both an isInEvent column for the type and a non-null isInEvent.
            if (!TextUtils.isEmpty(isInEventColumn) && isInEvent != null) {
                whereClause.append(" AND ").append(isInEventColumn).append(" = ").append((isInEvent ? 1 : 0));
            }

            // For content pages, any non-null isInEvent requires a non-zero event id rather than a
            // particular one.
            if (actionType == 1003 && isInEvent != null){
                whereClause.append(" AND ").append(eventIdColumn).append(" != 0");
            }

            // only items that have not ended yet
            if (actionType == 1003){
                // The first 16 characters of endTime are compared as text with DateUtils.getNow(),
                // so both must share the same leading layout. An item without an endTime counts as
                // not ended, while one without a startTime is dropped.
                whereClause.append(" AND I."+"startTime"+" IS NOT NULL AND (SUBSTR(I."+"endTime"+",1,16) >= ? OR I."+"endTime"+" IS NULL)");
                params.add(DateUtils.getNow());
            }
            if (actionType == 27){
                whereClause.append(" AND I."+"startTime"+" IS NOT NULL AND (SUBSTR(I."+"endTime"+",1,16) >= ? OR I."+"endTime"+" IS NULL)");
                params.add(DateUtils.getNow());
            }

            // onlySaved LEFT JOINs SavedTags on tag and action type and keeps only rows where such
            // an entry matched, so only saved tags count. The event stored with the saved tag is
            // not compared.
            if (onlySaved) {
                tables.append(" LEFT JOIN ").append("SavedTags").append(" as ST on ").
                        append("(").append("L.").append("tagId").append(" = ").append("ST.").
                        append("tagId").append(" AND ST.").append("actionType").append(" = ").append(actionType).append(")");
                whereClause.append(" AND ").append("ST.").append("actionType").append(" IS NOT NULL");
            }

            // Applies only when isInEvent is TRUE and the type is neither 27 nor 1003, which have
            // their own event handling above; eventId is inlined.
            if (isInEvent != null && isInEvent && actionType != 27 && actionType != 1003) {
                whereClause.append(" AND ").append(eventIdColumn).append(" = ").append(eventId);
            }

            if (itemIds != null && !itemIds.isEmpty()) {
                whereClause.append(" AND ").append("itemId").append(" in (").append(TextUtils.join(", ", itemIds)).append(")");
            }

            if (tagIds != null && !tagIds.isEmpty()) {
                whereClause.append(" AND ").append("L.").append("tagId").append(" in (").append(TextUtils.join(", ", tagIds)).append(")");
            }

            // For programs, private ones never count, and unless showOnTimeModules is set,
            // programs with sessionsEnabled are left out too.
            if (actionType == 1) {
                whereClause.append(" AND ").append("private").append(" = 0");
                if (!showOnTimeModules){
                    whereClause.append(" AND ").append("sessionsEnabled").append(" = 0 ");
                }
            }
            if (actionType == 29 || actionType == 30 || actionType == 15) {
                whereClause.append(" AND ").append("I.").append(categoryColumn).append(" IS NOT NULL");
                whereClause.append(" AND ").append("CL.").append("localizedCategoryTitle").append(" IS NOT NULL");
                whereClause.append(" AND ").append("CL.").append("language").append(" = ?");
                params.add(language);
            }

            // Hidden users never contribute tags.
            if (actionType == 62) {
                whereClause.append(" AND ").append("hidden").append(" = 0");
            }

            // TRUE keeps only tags in user groups for type 62, or in timeline groups for type 66.
            // FALSE keeps only tags with no group. null applies neither filter.
            if (membershipContext != null) {
                if (membershipContext) {
                    if (actionType == 62) {
                        whereClause.append(" AND ").append("userGroup").append(" = 1");
                    }
                    if (actionType == 66) {
                        whereClause.append(" AND ").append("timelineGroup").append(" = 1");
                    }
                } else {
                    whereClause.append(" AND ").append("TG").append(".").append("_id").append(" IS NULL");
                }
            }

            // No DISTINCT: a tag linked to several items returns several rows, which the HashSet
            // reduces to one entry.
            Cursor cursor = getWritableDatabase().query(tables.toString(), columns, whereClause.toString(), params.toArray(new String[params.size()]), null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    // shouldReturnItemId picks the itemId column, otherwise tagId; the column
                    // index is found once, before the loop.
                    int index = cursor.getColumnIndex(shouldReturnItemId ? "itemId" : returnColumn);
                    do {
                        ids.add(cursor.getInt(index));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }

            return ids;
        }

        /**
         * Returns all saved tag IDs for the action type, whatever their event or isInEvent value.
         */
        public HashSet<Integer> getSavedTags(int actionType) {
            HashSet<Integer> savedTagsIds = new HashSet<>();

            Cursor cursor = getWritableDatabase().query("SavedTags", new String[]{"tagId"}, "actionType" + " = " + actionType, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int position = cursor.getColumnIndex("tagId");
                    do {
                        savedTagsIds.add(cursor.getInt(position));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            return savedTagsIds;
        }


        //***************************************
        // Main Menu Buttons
        //***************************************
        /*
         * Get enabled home buttons
         */
        public Cursor getHomeButtonsIds(String language, String... columns) {
            // Bound in order: type 401, the text 2.0 as the upper version bound, then language.
            // Only enabled buttons pass.
            String where = String.format("%s = ? AND %s = 1 AND %s <= ? AND %s = ?", "type", "enabled", "version", "language");
            String order = String.format("%s", "sequence");

            return getWritableDatabase().query(
                    HOME_BUTTONS_TABLE,
                    columns,
                    where,
                    new String[]{String.valueOf(401), "2.0", language},
                    null,
                    null,
                    order
            );
        }

        public Cursor getLooknFeelButtons(String language, Set<Integer> ids,  String... columns) {
            StringBuilder where = new StringBuilder();
            where.append("language");
            where.append(" = ?");
            // A null or empty ID set means every button in language.
            if (ids != null && !ids.isEmpty()) {
                where.append(" AND ");
                where.append("_id");
                where.append(" in (");
                where.append(TextUtils.join(", ", ids));
                where.append(")");
            }
            String order = String.format("%s", "sequence");

            return getWritableDatabase().query(
                    HOME_BUTTONS_TABLE,
                    columns,
                    where.toString(),
                    new String[]{language},
                    null,
                    null,
                    order
            );
        }


        //***************************************
        // Get tags
        //***************************************
        public Cursor getTagsForItem(String language, int itemId, int actionType, boolean byTitle, boolean withGroups, String... columns) {
            // Tags of one item, joined with their groups and group localizations. These are the
            // same joins as ALL_TAGS_TABLE, but with the relations (L) as the base, so itemId and
            // actionType can be filtered.
            String tables = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as T on T.%s = L.%s LEFT JOIN %s as G on T.%s = G.%s LEFT JOIN %s as GLOC on G.%s = GLOC.%s",
                    "TagsRelations",
                    "TagsLocalization",
                    "tagId",
                    "owner",
                    "Tags",
                    "_id",
                    "tagId",
                    "TagGroups",
                    "groupId",
                    "_id",
                    "TagGroupsLocalization",
                    "_id",
                    "owner"
            );
            // Language and IDs are inlined rather than bound, so the query passes null arguments.
            // A grouped tag needs its group localized in language; an ungrouped tag has
            // GLOC.language NULL and passes.
            String where =
                    "R."
                    + "language"
                    + " = '"
                    + language
                    + "' AND (GLOC."
                    + "language"
                    + " = '"
                    + language
                    + "' OR GLOC."
                    + "language"
                    + " iS NULL)"
                    + " AND "
                    + "itemId"
                    + " = "
                    + itemId
                    + " AND "
                    + "actionType"
                    + " = "
                    + actionType;

            // withGroups false keeps only ungrouped tags. withGroups true keeps every tag, except
            // that types 62 and 66 keep only tags in user groups or timeline groups.
            if (withGroups) {
                if (actionType == 62) {
                    where += " AND " + "userGroup" + " = 1";
                }
                if (actionType == 66) {
                    where += " AND " + "timelineGroup" + " = 1";
                }
            } else {
                where += " AND G." + "_id" + " IS NULL";
            }

            // Sorts by group order first, then group title, then the tags: by title when byTitle
            // is set, otherwise by relation ord and then title. Ungrouped tags have a NULL group
            // order, and SQLite sorts NULL first, so they lead.
            String order = String.format("G.%s, %s COLLATE LOCALIZED, %s",
                    "order_column",
                    "localizedTagGroupTitle",
                    byTitle ? String.format("%s COLLATE LOCALIZED", "localizedTagsTitle") :  String.format("L.%s, %s COLLATE LOCALIZED", "ord", "localizedTagsTitle"));
            return getWritableDatabase().query(
                    tables,
                    columns,
                    where,
                    null,
                    null,
                    null,
                    order
            );
        }

        /**
         * Returns the comma-joined localized titles of one item's tags, or null when it has none.
         * Only the tag localization is joined, so groups play no part.
         */
        public String getTagsListForDetails(String language, int itemId, int actionType, boolean byTitle) {
            String tables = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as T on T.%s = L.%s",
                    "TagsRelations",
                    "TagsLocalization",
                    "tagId",
                    "owner",
                    "Tags",
                    "_id",
                    "tagId"
            );
            // Language is bound here, while itemId and actionType are inlined as numbers.
            String where = "R." + "language" + " = ? AND "  + "itemId" + " = " + itemId + " AND " + "actionType" + " = " + actionType;
            String order = byTitle ? String.format("%s COLLATE LOCALIZED", "localizedTagsTitle") :  String.format("%s, %s COLLATE LOCALIZED", "ord", "localizedTagsTitle");
            Cursor cursor = getWritableDatabase().query(
                    tables,
                    new String[]{"localizedTagsTitle"},
                    where,
                    new String[]{language},
                    null,
                    null,
                    order
            );
            try {
                if (cursor.moveToFirst()) {
                    int size = cursor.getCount();
                    StringBuilder builder = new StringBuilder();
                    // Walks exactly getCount rows from the first, adding a separator after each
                    // title except the last: titles A, B, C give "A, B, C".
                    for (int i = 0; i < size; i++) {
                        builder.append(cursor.getString(cursor.getColumnIndex("localizedTagsTitle")));
                        if (i < size - 1) {
                            builder.append(", ");
                        }
                        cursor.moveToNext();
                    }
                    return builder.toString();
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

            return null;
        }

        /**
         * Tag groups that contain at least one tag, both localized in language, one row per group
         * through GROUP BY G._id. A non-empty tagIds keeps only groups holding one of those tags;
         * null or empty adds no tag filter.
         */
        public Cursor getTagGroups(String language, Set<Integer> tagIds, boolean userGroups, boolean timelineGroups, String... columns) {
            String tables = String.format("%s AS G LEFT JOIN %s as GLOC on G.%s = GLOC.%s LEFT JOIN %s as T on G.%s = T.%s LEFT JOIN %s as TLOC on T.%s = TLOC.%s",
                    "TagGroups",
                    "TagGroupsLocalization",
                    "_id",
                    "owner",
                    "Tags",
                    "_id",
                    "groupId",
                    "TagsLocalization",
                    "_id",
                    "owner"
            );
            StringBuilder where = new StringBuilder();
            where.append(
                    "GLOC."
                            + "language"
                            + " = '"
                            + language
                            + "' AND TLOC."
                            + "language"
                            + " = '"
                            + language
                            + "'"
            );
            if (tagIds != null && !tagIds.isEmpty()) {
                where.append(" AND T.");
                where.append("_id");
                where.append(" in (");
                where.append(TextUtils.join(", ", tagIds));
                where.append(")");
            }

            // userGroups and timelineGroups each add a required flag; with both false, group kinds
            // are not filtered.
            if (userGroups) {
                where.append(" AND " + "userGroup" + " = 1");
            }
            if (timelineGroups) {
                where.append(" AND " + "timelineGroup" + " = 1");
            }
            String order = String.format("G.%s, %s COLLATE LOCALIZED", "order_column", "localizedTagGroupTitle");

            return getWritableDatabase().query(
                    tables,
                    columns,
                    where.toString(),
                    null,
                    "G._id",
                    null,
                    order
            );
        }

        /**
         * Same joins and language rule as the other getTagsForItem, but projects only T._id;
         * getTagsIdsForItem reads its rows.
         */
        public Cursor getTagsForItem(String language, int itemId, int actionType, boolean showConditional, int groupId, boolean groupedByTagGroup) {
            String tables = String.format("%s as L LEFT JOIN %s as R on L.%s = R.%s LEFT JOIN %s as T on T.%s = L.%s LEFT JOIN %s as G on T.%s = G.%s LEFT JOIN %s as GLOC on G.%s = GLOC.%s",
                    "TagsRelations",
                    "TagsLocalization",
                    "tagId",
                    "owner",
                    "Tags",
                    "_id",
                    "tagId",
                    "TagGroups",
                    "groupId",
                    "_id",
                    "TagGroupsLocalization",
                    "_id",
                    "owner"
            );
            String where =
                    "R."
                    + "language"
                    + " = '"
                    + language
                    + "' AND "
                    + "itemId"
                    + " = "
                    + itemId
                    + " AND "
                    + "actionType"
                    + " = "
                    + actionType
                    + " AND (GLOC."
                    + "language"
                    + " = '"
                    + language
                    + "' OR GLOC."
                    + "language"
                    + " iS NULL)";
            // false drops and_conditional tags; true keeps both kinds.
            if (!showConditional) {
                where += " AND " + "and_conditional" + " = 0";
            }
            // -1 means no group filter
            if (groupId != -1) {
                where += " AND G." + "_id" + " = " + groupId;
            }


            // With groupedByTagGroup, GROUP BY G._id leaves one row per group. All ungrouped tags
            // share the NULL group and collapse into a single row, so the IDs are one tag per
            // group.
            String order = String.format("L.%s, %s COLLATE LOCALIZED", "ord", "localizedTagsTitle");
            return getWritableDatabase().query(
                    tables,
                    new String[]{"T._id"},
                    where,
                    null,
                    groupedByTagGroup ? "G._id" : null,
                    null,
                    order
            );
        }

        /**
         * Returns null rather than an empty set when the item has no matching tags;
         * getItemsWithConditionalTags checks for both.
         */
        public HashSet<Integer> getTagsIdsForItem(String language, int itemId, int actionType, boolean showConditional, int groupId, boolean groupedByTagGroup) {
            HashSet<Integer> ids = new HashSet<>();
            Cursor cursor = getTagsForItem(language, itemId, actionType, showConditional, groupId, groupedByTagGroup);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
                    } while (cursor.moveToNext());
                } else {
                    return null;
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return ids;
        }

        public Cursor tagsByIds(int actionType, String language, Set<Integer> tagIds, int groupId, boolean andConditionalFirst, boolean grouped, boolean byTimelineGroups, boolean showWithoutUsersOnly, String... columns) {
            StringBuilder where = new StringBuilder();
            where.append(
                    "TLOC."
                    + "language"
                    + " = '"
                    + language
                    + "' AND (GLOC."
                    + "language"
                    + " = '"
                    + language
                    + "' OR GLOC."
                    + "language"
                    + " iS NULL)"
            );
            // null tagIds means no ID filter, while an empty set forces no rows through 1 = 0, so
            // callers can tell "all" from "none".
            if (tagIds != null) {
                if (!tagIds.isEmpty()) {
                    where.append(" AND T.");
                    where.append("_id");
                    where.append(" in (");
                    where.append(TextUtils.join(", ", tagIds));
                    where.append(")");
                } else {
                    where.append(" AND 1 = 0");
                }
            }
            if (groupId == -1) {
                // No group filter
            } else {
                where.append(" AND G.");
                where.append("_id");
                // 0 selects only ungrouped tags (G._id IS NULL); any positive value selects that
                // group.
                if (groupId == 0) {
                    where.append(" IS NULL");
                } else {
                    where.append(" = ");
                    where.append(groupId);
                }
            }
            // For types 62 and 66 only tags in user groups or timeline groups remain; other types
            // are not affected by this flag.
            if (byTimelineGroups) {
                if (actionType == 62) {
                    where.append(" AND ");
                    where.append("userGroup");
                    where.append(" = 1");
                }
                if (actionType == 66) {
                    where.append(" AND ");
                    where.append("timelineGroup");
                    where.append(" = 1");
                }
            }
            // Keeps only ungrouped tags, in addition to any group filter above.
            if (showWithoutUsersOnly) {
                where.append(" AND G.");
                where.append("_id");
                where.append(" IS NULL");
            }

            // andConditionalFirst sorts and_conditional 0 before 1, then by tag order and title;
            // without it, only by tag order and title.
            String order = andConditionalFirst
                    ? String.format(
                    "%s, T.%s, %s COLLATE LOCALIZED",
                    "and_conditional",
                    "order_column",
                    "localizedTagsTitle"
            )
                    : String.format("T.%s, %s COLLATE LOCALIZED", "order_column",
                    "localizedTagsTitle");
            // grouped adds the group order and the localized group title in front, so tags come
            // clustered by group.
            if (grouped) {
                order =
                        String.format(
                                "G.%s, GLOC.%s COLLATE LOCALIZED,%s",
                                "order_column",
                                "localizedTagGroupTitle",
                                order
                        );
            }
            return getWritableDatabase().query(
                    ALL_TAGS_TABLE,
                    columns,
                    where.toString(),
                    null,
                    null,
                    null,
                    order
            );
        }

        /**
         * Stops at the first action type that has a tag. Programs (type 1) are checked with
         * showOnTimeModules true, so programs with sessionsEnabled also count; the other types use
         * false.
         */
        public boolean allTagsIsVisible(String language) {
            return tagsIsVisible(2, 0, null, language, false) || tagsIsVisible(4, 0, null, language, false)
                    || tagsIsVisible(1, 0, null, language, true) || tagsIsVisible(6, 0, null, language, false)
                    || tagsIsVisible(5, 0, null, language, false) || tagsIsVisible(13, 0, null, language, false)
                    || tagsIsVisible(29, 0, null, language, false) || tagsIsVisible(30, 0, null, language, false)
                    || tagsIsVisible(15, 0, null, language, false) || tagsIsVisible(62, 0, null, language, false);
        }

        /**
         * Returns the IDs of users (62) or timeline messages (66) whose tags fall in exactly
         * groupsSize tag groups of the matching kind. It runs one tag query and one group query
         * per item.
         */
        public HashSet<Integer> getItemsWithGroupTags(int actionType, String language, int groupsSize) {
            String table = null;
            String column = null;

            StringBuilder where = new StringBuilder();
            // Only types 62 and 66 set a table and column. Both require an author or user name,
            // and type 62 also skips hidden users.
            switch (actionType) {
                case 62:
                    table = NETWORKING_USERS;
                    column = "L._id";
                    where.append("(");
                    where.append("full_name");
                    where.append(" IS NOT NULL OR ");
                    where.append("last_name");
                    where.append(" IS NOT NULL) AND ");
                    where.append("hidden");
                    where.append(" = 0");
                    break;
                case 66:
                    table = TIME_LINE_MESSAGES_TABLE;
                    column = "T._id";
                    where.append("(");
                    where.append("full_name");
                    where.append(" IS NOT NULL OR ");
                    where.append("last_name");
                    where.append(" IS NOT NULL)");
                    break;
            }
            HashSet<Integer> itemIds = new HashSet<>();
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().query(
                        table,
                        new String[]{column},
                        where.toString(),
                        null,
                        null,
                        null,
                        null
                );
                if (cursor.moveToFirst()) {
                    do {
                        int itemId = cursor.getInt(cursor.getColumnIndex(column));
                        // getTagGroups counts the user groups (62) or timeline groups (66) that
                        // contain any of the item's tags.
                        Cursor groupCursor = getPreparedQueries().getTagGroups(
                                language,
                                getTagsIdsForItem(language, itemId, actionType, false, -1, false),
                                actionType == 62,
                                actionType == 66
                        );
                        int groupCount;
                        try {
                            groupCount = groupCursor.getCount();
                        } finally {
                            if (!groupCursor.isClosed()) {
                                groupCursor.close();
                            }
                        }
                        // Exact equality: with groupsSize 2, an item tagged in groups A and B is
                        // kept, while one tagged only in A, or in A, B and C, is dropped.
                        if (groupCount == groupsSize) {
                            itemIds.add(itemId);
                        }

                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return itemIds;
        }

        /**
         * True when any tag localized in language either has no group or sits in a group whose
         * userGroup and timelineGroup flags equal the given booleans. When andConditional is not
         * null, it also fixes the and_conditional flag.
         */
        public boolean isDefaultTagsAvailable(String language, Boolean andConditional, boolean userGroups, boolean timelineGroups) {
            String tables = String.format("%s as T LEFT JOIN %s as TLOC on T.%s = TLOC.%s LEFT JOIN %s as G on T.%s = G.%s",
                    "Tags",
                    "TagsLocalization",
                    "_id",
                    "owner",
                    "TagGroups",
                    "groupId",
                    "_id"
            );
            StringBuilder where = new StringBuilder();
            where.append("language" + " = '" + language + "'");
            where.append(" AND (G.");
            where.append("userGroup");
            where.append(" = ");
            where.append(userGroups ? 1 : 0);
            where.append(" OR G.");
            where.append("userGroup");
            where.append(" IS NULL)");

            where.append(" AND (G.");
            where.append("timelineGroup");
            where.append(" = ");
            where.append(timelineGroups ? 1 : 0);
            where.append(" OR G.");
            where.append("timelineGroup");
            where.append(" IS NULL)");
            if (andConditional != null) {
                where.append(" AND ");
                where.append("and_conditional");
                where.append(" = ");
                where.append(andConditional ? 1 : 0);
            }
            // All columns are selected, but only the row count is used.
            Cursor cursor = getWritableDatabase().query(
              tables,
              null,
              where.toString(),
              null,
              null,
              null,
              null
            );
            try {
                return cursor.getCount() != 0;
            } finally {
                cursor.close();
            }
        }

        //***************************************
        // Save tags
        //***************************************
        public boolean isTagSaved(int tagId, int actionType, int eventId, boolean isInEvent) {
            // eventId is compared only when isInEvent is true, the same rule saveTag uses when
            // deleting.
            StringBuilder where = new StringBuilder();
            where.append("tagId");
            where.append(" = ");
            where.append(tagId);
            where.append(" AND ");
            where.append("actionType");
            where.append(" = ");
            where.append(actionType);
            where.append(" AND ");
            where.append("isInEvent");
            where.append(" = ");
            where.append(isInEvent ? 1 : 0);
            if (isInEvent) {
                where.append(" AND ");
                where.append("eventId");
                where.append(" = ");
                where.append(eventId);
            }
            Cursor cursor =  getWritableDatabase().query(
                    "SavedTags",
                    new String[] {
                            "tagId"
                    },
                    where.toString(),
                    null,
                    null,
                    null,
                    null
            );
            try {
                if (cursor.moveToFirst()) {
                    return true;
                }
            } finally {
                cursor.close();
            }
            return false;
        }
        /**
         * true stores a SavedTags row through the DAO with createOrUpdate. false deletes rows with
         * the same tag, action type and isInEvent value and, for in-event tags, the same eventId.
         * This is the same condition isTagSaved checks.
         */
        public void saveTag(int tagId, int actionType, int eventId, boolean isInEvent, boolean saveTag) {
            if (saveTag) {
                SavedTags st = new SavedTags();
                st.setEventId(eventId);
                st.setActionType(actionType);
                st.setIsInEvent(isInEvent);
                st.setTagId(tagId);
                getSavedTagsDAO().createOrUpdate(st);
            } else {
                StringBuilder where = new StringBuilder();
                where.append("tagId");
                where.append(" = ");
                where.append(tagId);
                where.append(" AND ");
                where.append("actionType");
                where.append(" = ");
                where.append(actionType);
                where.append(" AND ");
                where.append("isInEvent");
                where.append(" = ");
                where.append(isInEvent ? 1 : 0);
                if (isInEvent) {
                    where.append(" AND ");
                    where.append("eventId");
                    where.append(" = ");
                    where.append(eventId);
                }
                getWritableDatabase().delete(
                    "SavedTags",
                    where.toString(),
                    null
                );
            }
        }


        //***************************************
        // Save rating
        //***************************************
        public int getSavedRating(int eventId, int ratedItemId, int actionType) {
            // The _id column is matched against eventId because saveRating stores eventId as the
            // row's id. Returns 0 when nothing is stored.
            StringBuilder where = new StringBuilder();
            where.append("_id");
            where.append(" = ");
            where.append(eventId);
            where.append(" AND ");
            where.append("itemId");
            where.append(" = ");
            where.append(ratedItemId);
            where.append(" AND ");
            where.append("actionType");
            where.append(" = ");
            where.append(actionType);
            Cursor cursor = getWritableDatabase().query(
                    "SavedRatings",
                    new String[] {"rating"},
                    where.toString(),
                    null,
                    null,
                    null,
                    null
            );
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex("rating"));
                }
            } finally {
                cursor.close();
            }
            return 0;
        }

        /**
         * Same lookup as getSavedRating, returning the stored message, or null when there is none.
         */
        public String getSavedRatingMessage(int eventId, int ratedItemId, int actionType) {
            StringBuilder where = new StringBuilder();
            where.append("_id");
            where.append(" = ");
            where.append(eventId);
            where.append(" AND ");
            where.append("itemId");
            where.append(" = ");
            where.append(ratedItemId);
            where.append(" AND ");
            where.append("actionType");
            where.append(" = ");
            where.append(actionType);
            Cursor cursor = getWritableDatabase().query(
                    "SavedRatings",
                    new String[] {"message"},
                    where.toString(),
                    null,
                    null,
                    null,
                    null
            );
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex("message"));
                }
            } finally {
                cursor.close();
            }
            return null;
        }

        public void saveRating(int eventId, int ratedItemId, int actionType, int rating, boolean sent, String message) {
            SavedRatings sr = new SavedRatings();
            sr.setActionType(actionType);
            sr.setItemId(ratedItemId);
            // eventId goes into the id field, which getSavedRating and getSavedRatingMessage match
            // through the _id column.
            sr.setId(eventId);
            sr.setRating(rating);
            sr.setSent(sent);
            sr.setMessage(message);
            getSavedRatingsDAO().createOrUpdate(sr);
        }

        //***************************************
        // Save filter and custom user filters
        //***************************************
        public void saveUsersFilter(String text, UsersFilterModel.Type type, boolean addFilter, boolean isTemp) {
            // Adding upserts through the DAO. Removing deletes rows with the same value, type text
            // and temp flag, with value and type bound as parameters.
            if (addFilter) {
                SavedUsersFilter suf = new SavedUsersFilter();
                suf.setValue(text);
                suf.setType(type);
                suf.setTemp(isTemp);
                getSavedUserFiltersDAO().createOrUpdate(suf);
            } else {
                // String.valueOf gives the enum constant's string form, the same text
                // getSavedUserFilters compares against the type column.
                String txt = String.valueOf(type);
                getWritableDatabase().delete(
                        "SavedUsersFilter",
                        "value = ? AND type = ? AND temp = " + (isTemp ? 1 : 0),
                        new String[]{String.valueOf(text), txt}
                );
            }
        }

        /**
         * Clears either all temporary filters or all permanent ones, depending on isTemp.
         */
        public void deleteSavedUserFilters(boolean isTemp) {
            getWritableDatabase().delete(
                "SavedUsersFilter",
                "temp = " + (isTemp ? 1 : 0),
                null
            );
        }

        /**
         * type is inlined in quotes as its string form, and null returns every type. Sorting by
         * type keeps equal types adjacent, which getNetworkingUsers relies on to build one OR
         * group per type.
         */
        public Cursor getSavedUserFilters(UsersFilterModel.Type type, boolean isTemp) {
            StringBuilder builder = new StringBuilder();
            builder.append("temp");
            builder.append(" = ");
            builder.append(isTemp ? 1 : 0);
            if (type != null) {
                builder.append(" AND ");
                builder.append("type");
                builder.append(" = ");
                builder.append("'");
                builder.append(type);
                builder.append("'");
            }
            String order = String.format("%s", "type");
            return getWritableDatabase().query(
                    "SavedUsersFilter",
                    null,
                    builder.toString(),
                    null,
                    null,
                    null,
                    order
            );
        }

        public HashSet<String> getSavedUserFiltersList(UsersFilterModel.Type type, boolean isTemp) {
            HashSet<String> set = new HashSet<>();
            StringBuilder builder = new StringBuilder();
            builder.append("temp");
            builder.append(" = ");
            builder.append(isTemp ? 1 : 0);
            if (type != null) {
                builder.append(" AND ");
                builder.append("type");
                builder.append(" = ");
                builder.append("'");
                builder.append(type);
                builder.append("'");
            }
            // Reads through getSavedUserFilters with the same type and temp values; returns null
            // rather than an empty set when there are no filters.
            Cursor cursor = getSavedUserFilters(type, isTemp);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        set.add(cursor.getString(cursor.getColumnIndex("value")));
                    } while (cursor.moveToNext());
                } else {
                    return null;
                }
            } finally {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return set;
        }

        public int getLooknFeelColor(String whereValue, int typeId) {

            // owner and type are bound: whereValue as text and typeId as its decimal text.
            String selection = String.format("%s = ? AND %s = ?", "owner", "type");

            Cursor cursor = getWritableDatabase().query("LooknFeelColor", new String[]{"color"}, selection, new String[]{whereValue, String.valueOf(typeId)}, null, null, null);

            try {

                if (cursor.moveToFirst()) {
                    // parseColor accepts #RRGGBB, #AARRGGBB and a few color names; #FF0000 gives
                    // 0xFFFF0000, which is -65536 as an int. It throws for any other text, and the
                    // catch turns that into -1.
                    return Color.parseColor(cursor.getString(cursor.getColumnIndex("color")));
                }

            } catch (Exception e) {
                // an unreadable color falls back to -1
            } finally {
                cursor.close();
            }

            return -1;
        }

        /**
         * Returns the first stored parameter for the owner and type, or an empty string when none
         * exists.
         */
        public String getLooknFeelParameter(String whereValue, int typeId) {

            String selection = String.format("%s = ? AND %s = ?", "owner", "type");

            Cursor cursor = getWritableDatabase().query("LooknFeelParameters", new String[]{"parameter"}, selection, new String[]{whereValue, String.valueOf(typeId)}, null, null, null);

            try {

                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex("parameter"));
                }

            } finally {
                cursor.close();
            }

            return "";
        }

        public int getLooknFeelImage(String whereValue, int typeId, LFUtils.Dpi resLabel) {

            String imageColumnName = "";

            // Each of the four density labels handled here selects its own column. The stored
            // value is read as an int, and 0 is returned when no row matches.
            switch (resLabel) {

                case MDPI:
                    imageColumnName = "imageMdpi";
                    break;
                case HDPI:
                    imageColumnName = "imageHdpi";
                    break;
                case XHDPI:
                    imageColumnName = "imageXHdpi";
                    break;
                case XXHDPI:
                    imageColumnName = "imageXXHdpi";
                    break;
            }

            String selection = String.format("%s = ? AND %s = ?", "owner", "type");

            Cursor cursor = getWritableDatabase().query("LooknFeelImage", new String[]{imageColumnName}, selection, new String[]{whereValue, String.valueOf(typeId)}, null, null, null);

            try {

                if (cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndex(imageColumnName));
                }

            } finally {
                cursor.close();
            }

            return 0;
        }

        public boolean isModuleActive(String language, int type) {

            // Defaults to true when no button with that action type exists in language; otherwise
            // the first row's isPublic decides.
            boolean isActive = true;

            // Locale.US keeps the formatted type in ASCII digits.
            String selection = String.format(Locale.US, "%s = ? AND %s = %d", "language", "actionType", type);

            Cursor cursor = getWritableDatabase().query(HOME_BUTTONS_TABLE, new String[]{"isPublic"}, selection, new String[]{language}, null, null, null);

            try {

                if (cursor.moveToFirst()) {
                    isActive = cursor.getInt(cursor.getColumnIndex("isPublic")) == 1;
                }

            } finally {
                cursor.close();
            }

            return isActive;
        }

        public Cursor getEvents(String language, EventsListFragment.Mode mode, final Set<Integer> eventIds, final Set<Integer> assignedEvents, String[] columns) {

            // One timestamp from DateUtils.getNow() is used for every time bound in this query.
            String todayTime = DateUtils.getNow();

            StringBuilder builder = new StringBuilder();
            // An event passes when either its own localization or a linked content page's
            // localization exists in language, and when either side has a start time. The two ?
            // here are bound to language.
            builder.append("((")
                    .append("EL").append(".").append("localizedPublicEventTitle").append(" IS NOT NULL")
                    .append(" AND ")
                    .append("EL").append(".").append("language").append(" = ?")
                    .append(") OR (")
                    .append("CL").append(".").append("localizedContentPageTitle").append(" IS NOT NULL")
                    .append(" AND ")
                    .append("CL").append(".").append("language").append(" = ?")
                    .append(")) AND (")
                    .append("E").append(".").append("startTime").append(" IS NOT NULL")
                    .append(" OR ")
                    .append("C").append(".").append("startTime").append(" IS NOT NULL")
                    .append(")");

            // A null mode adds no time or visibility filter.
            if (mode != null) {
                switch (mode) {

                    // Keeps public events that have not ended: the event end time is now or later,
                    // or the event has no end time, or a linked page's end time is now or later.
                    // Adds two now placeholders.
                    case FULL:
                        builder.append(" AND (")
                                .append("(")
                                .append("SUBSTR(").append("E").append(".").append("endTime").append(",1,16) >= ? OR ")
                                .append("E").append(".").append("endTime").append(" IS NULL")
                                .append(")")
                                .append(" OR ")
                                .append("(")
                                .append("SUBSTR(").append("C").append(".").append("endTime").append(",1,16) >= ?")
                                .append("))")
                                .append(" AND ")
                                .append("isPublic").append(" = 1");
                        break;

                    // Same time test as FULL, without requiring isPublic.
                    case FILTERS:
                        builder.append(" AND (")
                                .append("(")
                                .append("SUBSTR(").append("E").append(".").append("endTime").append(",1,16) >= ? OR ")
                                .append("E").append(".").append("endTime").append(" IS NULL")
                                .append(")")
                                .append(" OR ")
                                .append("(")
                                .append("SUBSTR(").append("C").append(".").append("endTime").append(",1,16) >= ?")
                                .append("))");
                        break;

                    // Keeps downloaded or favorite events, with no time or visibility test and no
                    // extra placeholders.
                    case FAVORITES:
                        builder.append(" AND (")
                                .append("isDownload").append(" = 1")
                                .append(" OR ")
                                .append("favorite").append(" = 1")
                                .append(")");
                        break;

                    // Keeps public events whose event or page end time is before now; rows without
                    // any end time do not pass.
                    case PAST:
                        builder.append(" AND (")
                                .append("SUBSTR(").append("E").append(".").append("endTime").append(",1,16) < ?")
                                .append(" OR ")
                                .append("SUBSTR(").append("C").append(".").append("endTime").append(",1,16) < ?")
                                .append(") AND ")
                                .append("isPublic").append(" = 1");
                        break;
                }
            }

            // With both ID sets, an event passes if its own ID or a linked page ID is listed. With
            // only one set, that set alone must contain it.
            if (eventIds != null && !eventIds.isEmpty() && assignedEvents != null && !assignedEvents.isEmpty()) {
                builder.append(" AND (")
                        .append("E").append(".").append("_id").append(" in (").append(TextUtils.join(", ", eventIds)).append(")")
                        .append(" OR ")
                        .append("C").append(".").append("_id").append(" in (").append(TextUtils.join(", ", assignedEvents)).append(")")
                        .append(")");
            } else {
                if (eventIds != null && !eventIds.isEmpty()) {
                    builder.append(" AND ").append("E").append(".").append("_id").append(" in (").append(TextUtils.join(", ", eventIds)).append(")");
                }
                if (assignedEvents != null && !assignedEvents.isEmpty()) {
                    builder.append(" AND ").append("C").append(".").append("_id").append(" in (").append(TextUtils.join(", ", assignedEvents)).append(")");
                }
            }

            // Each sort key falls back from the event column to the content page column when the
            // event value is NULL or empty: start time, then end time, then localized title. PAST
            // sorts the times descending, so the most recent events come first.
            String orderBy = String.format("(CASE WHEN (%1$s IS NULL or %1$s = '') THEN (%4$s) ELSE (%1$s) END) %7$s, (CASE WHEN (%2$s IS NULL or %2$s = '') THEN (%5$s) ELSE (%2$s) END) %7$s, (CASE WHEN (%3$s IS NULL or %3$s = '') THEN (%6$s COLLATE LOCALIZED) ELSE (%3$s COLLATE LOCALIZED) END)", "E.startTime", "E.endTime", "EL.localizedPublicEventTitle", "C.startTime", "C.endTime", "CL.localizedContentPageTitle", mode != null && mode == EventsListFragment.Mode.PAST ? "DESC" : "");
            if (mode != null && mode == EventsListFragment.Mode.FAVORITES) {
                // Favorites list downloaded events before the rest, then use the same order.
                orderBy = String.format("%s DESC, %s", "isDownload", orderBy);
            }
            // the language is bound for both localization tables, followed by the time bounds of the mode
            String boundLanguage = String.valueOf(language);
            // FULL, FILTERS and PAST each add two time placeholders, bound to the same now value
            // after the two languages. FAVORITES and null add none.
            String[] selectionArgs = mode != null && mode != EventsListFragment.Mode.FAVORITES
                    ? new String[]{boundLanguage, boundLanguage, todayTime, todayTime}
                    : new String[]{boundLanguage, boundLanguage};
            // GROUP BY E._id leaves one row per event across its pages and localizations.
            return getWritableDatabase().query(EVENTS_TABLE, columns, builder.toString(), selectionArgs, "E._id", null, orderBy);
        }

        public boolean isEventAvailable(final String language, final int eventId) {

            boolean isEventAvailable = false;
            Cursor cursor = null;
            try {
                // First query: looks for a content page of this event localized in language.
                cursor = getWritableDatabase().query(CONTENT_PAGES_TABLE, new String[]{"_id"},
                        String.format("%s IS NOT NULL AND %s = ? AND %s = ?",
                                "localizedContentPageTitle",
                                "language",
                                "eventId"),
                        new String[]{language, String.valueOf(eventId)}, null, null, null);
                isEventAvailable = cursor.moveToFirst();
                // Closed here because the same variable is reused; the finally block then closes
                // only the second cursor.
                cursor.close();
                cursor = getWritableDatabase().query(EVENTS_TABLE, new String[]{"E._id"},
                        String.format("((EL.%s IS NOT NULL AND EL.%s = ?) OR (CL.%s IS NOT NULL AND CL.%s = ?)) AND E.%s = ?",
                                "localizedPublicEventTitle",
                                "language",
                                "localizedContentPageTitle",
                                "language",
                                "_id"),
                        new String[]{language, language, String.valueOf(eventId)}, null, null, null);
                // Available if either a localized content page or a localized event row matches.
                // The second query binds the language for both language placeholders, then the
                // event id.
                isEventAvailable |= cursor.moveToFirst();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return isEventAvailable;
        }

        public void deleteNotificationsForEvent(final int eventId) {
            // Deletes every notification of the event; eventId is inlined as a number.
            final String where = String.format("%s = %s", "eventId", eventId);
            getWritableDatabase().delete("PushNotification", where, null);
        }

        public Cursor allProgramForDeleteEvent(final int eventId, String... columns) {

            SQLiteDatabase db = getWritableDatabase();

            // Only programs of this event flagged isInEvent, with no language filter, so each
            // program appears once per localization row.
            String where = String.format(Locale.US, "%s = 1 AND %s = %d", "isInEvent", "eventId", eventId);

            return db.query(PROGRAMS_TABLE, columns, where, null, null, null, null);
        }

        public Cursor allSpeakersForDeleteEvent(final int eventId, String... columns) {

            String where = String.format(Locale.US, "%s = %d", "eventId", eventId);

            // Reads the base table only, so each speaker of the event is one row.
            return getWritableDatabase().query("Speakers", columns, where, null, null, null, null);
        }

        public Cursor allTimeLineMessagesForDeleteEvent(final int eventId, String... columns) {

            String where = String.format(Locale.US, "%s = %d", "eventId", eventId);

            return getWritableDatabase().query("TimeLineMessages", columns, where, null, null, null, null);
        }

        public Cursor allParticipantsForDeleteEvent(final int eventId, String... columns) {

            String where = String.format(Locale.US, "%s = %d", "eventId", eventId);

            return getWritableDatabase().query("Participants", columns, where, null, null, null, null);
        }

        public Cursor allMyContentForDeleteEvent(final int eventId, String... columns) {

            String where = String.format(Locale.US, "%s = %d", "eventId", eventId);

            return getWritableDatabase().query("MyContent", columns, where, null, null, null, null);
        }

        public Cursor allContentPageForDeleteEvent(final int eventId, String... columns) {

            String where = String.format(Locale.US, "%s = %d", "eventId", eventId);

            return getWritableDatabase().query("ContentPages", columns, where, null, null, null, null);
        }

        public Cursor allContentListForEvent(final int eventId, String... columns) {

            // eventId is written as a quoted literal, unlike the unquoted numbers in the previous
            // queries.
            String where = String.format("%s = '%s'", "eventId", eventId);

            return getWritableDatabase().query("Contentlist", columns, where, null, null, null, null);
        }

        public Cursor allPollsForEvent(final int eventId, String... columns) {

            String where = String.format("%s = '%s'", "eventId", eventId);

            return getWritableDatabase().query("Polls", columns, where, null, null, null, null);
        }

        /**
         * Returns true when no row of table still references the image ID. table is used as given,
         * so it must name a table with an image column.
         */
        public boolean shouldWeRemoveImage(String table, int idOfImage) {

            String where = String.format(Locale.US, "%s = %d", "image", idOfImage);

            boolean shouldWeRemove = true;

            Cursor speakersCursor = getWritableDatabase().query(table, new String[]{"image"}, where, null, null, null, null);

            try {
                if (speakersCursor.getCount() != 0) {
                    shouldWeRemove = false;
                }
            } finally {
                speakersCursor.close();
            }

            return shouldWeRemove;
        }

        /**
         * Same check as shouldWeRemoveImage, for a table chosen by the caller.
         */
        public boolean shouldWeRemoveMMImage(String table, int idOfImage) {

            String where = String.format(Locale.US, "%s = %d", "image", idOfImage);

            boolean shouldWeRemove = true;

            Cursor speakersCursor = getWritableDatabase().query(table, new String[]{"image"}, where, null, null, null, null);

            try {
                if (speakersCursor.getCount() != 0) {
                    shouldWeRemove = false;
                }
            } finally {
                speakersCursor.close();
            }

            return shouldWeRemove;
        }

        /**
         * Fixed-table variants of shouldWeRemoveImage follow, for Albums, AlbumsImages,
         * VideoAlbums and VideoItems.
         */
        public boolean shouldWeRemoveAlbumImage(int idOfImage) {

            String where = String.format(Locale.US, "%s = %d", "image", idOfImage);

            boolean shouldWeRemove = true;

            Cursor speakersCursor = getWritableDatabase().query("Albums", new String[]{"image"}, where, null, null, null, null);

            try {
                if (speakersCursor.getCount() != 0) {
                    shouldWeRemove = false;
                }
            } finally {
                speakersCursor.close();
            }

            return shouldWeRemove;
        }

        public boolean shouldWeRemoveAlbumImageImage(int idOfImage) {

            String where = String.format(Locale.US, "%s = %d", "image", idOfImage);

            boolean shouldWeRemove = true;

            Cursor speakersCursor = getWritableDatabase().query("AlbumsImages", new String[]{"image"}, where, null, null, null, null);

            try {
                if (speakersCursor.getCount() != 0) {
                    shouldWeRemove = false;
                }
            } finally {
                speakersCursor.close();
            }

            return shouldWeRemove;
        }

        public boolean shouldWeRemoveVideoAlbumImage(int idOfImage) {

            String where = String.format(Locale.US, "%s = %d", "image", idOfImage);

            boolean shouldWeRemove = true;

            Cursor speakersCursor = getWritableDatabase().query("VideoAlbums", new String[]{"image"}, where, null, null, null, null);

            try {
                if (speakersCursor.getCount() != 0) {
                    shouldWeRemove = false;
                }
            } finally {
                speakersCursor.close();
            }

            return shouldWeRemove;
        }

        public boolean shouldWeRemoveVideoItemImage(int idOfImage) {

            String where = String.format(Locale.US, "%s = %d", "image", idOfImage);

            boolean shouldWeRemove = true;

            Cursor speakersCursor = getWritableDatabase().query("VideoItems", new String[]{"image"}, where, null, null, null, null);

            try {
                if (speakersCursor.getCount() != 0) {
                    shouldWeRemove = false;
                }
            } finally {
                speakersCursor.close();
            }

            return shouldWeRemove;
        }

        /**
         * Loads events flagged isConnectionBetweenEventAndPushNotDeleted and executes one
         * UpdateEventsListTask when any exist. It then starts one RegisterEventNotifications task
         * in DELETE mode per event code. A task clears the flag and saves its event only when its
         * result is true, so events whose task fails stay flagged for a later call.
         */
        public void deleteAllConnectionBetweenEventsAndPush(Context context) {
            try {
                final RuntimeExceptionDao<EventModel, Integer> eventsDao = getEventsDAO();
                // in with a single value works as an equality test on the flag.
                final List<EventModel> events = getEventsDAO().queryBuilder().where().in("isConnectionBetweenEventAndPushNotDeleted", Boolean.valueOf(true)).query();
                if (events.size() > 0) {
                    new UpdateEventsListTask(context, false).execute();
                }

                for (int i = 0; i < events.size(); i++) {
                    // Copies i into a final local so the anonymous task can still pick its event
                    // after the loop has moved on.
                    final int index = i;
                    new RegisterEventNotifications(context, RegisterEventNotifications.Mode.DELETE, events.get(i).getCode()) {
                        @Override
                        protected void onPostExecute(final Boolean result) {
                            if (result) {
                                EventModel event = events.get(index);
                                event.setIsConnectionBetweenEventAndPushNotDeleted(false);
                                eventsDao.createOrUpdate(event);
                            }
                        }
                    }.execute();
                }
            } catch (final Exception e) {
                // Any exception is printed and swallowed; tasks started before it keep running.
                e.printStackTrace();
            }
        }

        /**
         * Returns the comma-separated codes of downloaded events. The HashSet drops repeated codes
         * and leaves their order unspecified. An empty string means no downloaded events; null
         * means an exception occurred.
         */
        public String getAllDownloadedEventsCodes(final Context context) {

            try {

                final Set<String> codes = new HashSet<>();

                final List<EventModel> events = getEventsDAO().queryBuilder().where().in("isDownload", Boolean.valueOf(true)).query();

                for (int i = 0; i < events.size(); i++) {
                    codes.add(events.get(i).getCode());
                }

                return TextUtils.join(", ", codes);

            } catch (final Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        // Doubles single quotes so a value can sit inside a quoted SQL literal
        private String escapeQuotes(String value) {
            return value == null ? null : value.replace("'", "''");
        }

        /**
         * Builds the networking user list from search text, exact-match filters, list-style sector
         * and expertise filters, favorites, an allowed ID set and, optionally, the saved temporary
         * filters; it may also force an empty result.
         */
        public Cursor getNetworkingUsers(int excludedUserId, boolean withFavoriteContacts,
                                         boolean addEmptyFilters, Set<Integer> allowedUserIds,
                                         String filterText, String orderBy,
                                         String companyName, String positionName,
                                         String expertiseName, String sectorName,
                                         boolean showHidden, boolean emptyList, boolean useSavedFilters,
                                         String... projection) {
            // noFilters starts true only when there is no search text, and turns false as each
            // other filter is added. Together with addEmptyFilters, it later decides whether the
            // list is forced empty.
            boolean noFilters = TextUtils.isEmpty(filterText);

            StringBuilder selection = new StringBuilder();
            selection.append("(");
            selection.append("full_name");
            selection.append(" IS NOT NULL OR ");
            selection.append("last_name");
            selection.append(" IS NOT NULL)");

            // Join only the ratings made by the given user
            selection.append(" AND (UR.");
            selection.append("this_user");
            selection.append(" = ");
            selection.append(excludedUserId);
            selection.append(" OR UR.");
            selection.append("this_user");
            selection.append(" IS NULL)");

            if (!showHidden) {
                selection.append(" AND ");
                selection.append("hidden");
                selection.append(" = 0");
            }

            // Nine LIKE placeholders, matched by filterText repeated nine times in the query
            // arguments.
            if (!TextUtils.isEmpty(filterText)) {
                selection.append(" AND (");

                selection.append("full_name");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("first_name");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("last_name");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("company");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("sector");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("expertise");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("name_insertion");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("address");
                selection.append(" LIKE ?");

                selection.append(" OR ");
                selection.append("position");
                selection.append(" LIKE ?");

                selection.append(")");
            }

            // Exact match, inlined as a quoted literal after escapeQuotes doubles any single
            // quote, compared with the LOCALIZED collation.
            if (!TextUtils.isEmpty(companyName)) {
                selection.append(" AND ");
                selection.append("company");
                selection.append(" = '");
                selection.append(escapeQuotes(companyName));
                selection.append("' COLLATE LOCALIZED");
                noFilters = false;
            }

            if (!TextUtils.isEmpty(positionName)) {
                selection.append(" AND ");
                selection.append("position");
                selection.append(" = '");
                selection.append(escapeQuotes(positionName));
                selection.append("' COLLATE LOCALIZED");
                noFilters = false;
            }

            // Matches the sector name as a whole element of a list separated by space-plus-space.
            // For a stored sector A + B + C, B matches the first pattern, C the second and A the
            // third; a sector of just B matches the fourth. A name that is only part of an element
            // does not match.
            if (!TextUtils.isEmpty(sectorName)) {
                selection.append(" AND (");
                selection.append("sector");
                selection.append(" LIKE '");
                selection.append("%+ ");
                selection.append(escapeQuotes(sectorName));
                selection.append(" +%' COLLATE LOCALIZED");
                selection.append(" OR ");
                selection.append("sector");
                selection.append(" LIKE '");
                selection.append("%+ ");
                selection.append(escapeQuotes(sectorName));
                selection.append("' COLLATE LOCALIZED");
                selection.append(" OR ");
                selection.append("sector");
                selection.append(" LIKE '");
                selection.append(escapeQuotes(sectorName));
                selection.append(" +%' COLLATE LOCALIZED");
                selection.append(" OR ");
                selection.append("sector");
                selection.append(" LIKE '");
                selection.append(escapeQuotes(sectorName));
                selection.append("' COLLATE LOCALIZED");
                selection.append(")");
                noFilters = false;
            }


            // Same whole-element matching as the sector filter, applied to expertiseShort.
            if (!TextUtils.isEmpty(expertiseName)) {
                selection.append(" AND (");
                selection.append("expertiseShort");
                selection.append(" LIKE '");
                selection.append("%+ ");
                selection.append(escapeQuotes(expertiseName));
                selection.append(" +%' COLLATE LOCALIZED");
                selection.append(" OR ");
                selection.append("expertiseShort");
                selection.append(" LIKE '");
                selection.append("%+ ");
                selection.append(escapeQuotes(expertiseName));
                selection.append("' COLLATE LOCALIZED");
                selection.append(" OR ");
                selection.append("expertiseShort");
                selection.append(" LIKE '");
                selection.append(escapeQuotes(expertiseName));
                selection.append(" +%' COLLATE LOCALIZED");
                selection.append(" OR ");
                selection.append("expertiseShort");
                selection.append(" LIKE '");
                selection.append(escapeQuotes(expertiseName));
                selection.append("' COLLATE LOCALIZED");
                selection.append(")");
                noFilters = false;
            }

            if (withFavoriteContacts) {
                selection.append(" AND ");
                selection.append("favorite");
                selection.append(" = 1");
                noFilters = false;
            }

            if (allowedUserIds != null && !allowedUserIds.isEmpty()) {
                selection.append(" AND ");
                selection.append("_id");
                selection.append(" in (");
                selection.append(TextUtils.join(", ", allowedUserIds));
                selection.append(")");

                noFilters = false;
            }

            // Forces no rows when emptyList is set, or when no filter of any kind was added and
            // addEmptyFilters is false. For example, with no search text, company, position,
            // sector, expertise, favorites or IDs and addEmptyFilters false, no users are
            // returned.
            if ((!addEmptyFilters && noFilters) || emptyList) {
                selection.append(" AND 1 = 0");
            }

            // Appends the saved temporary filters as one AND group: values of the same type are
            // ORed together in parentheses, and different types are ANDed. Saved COMPANY x,
            // COMPANY y and SECTOR z give AND ((company = 'x' OR company = 'y') AND (sector match
            // of z)).
            if (useSavedFilters) {
                Cursor savedFilters = null;
                try {
                    // A null type loads every type, and true loads the temporary set; the result
                    // is ordered by type.
                    savedFilters = getSavedUserFilters(null, true);
                    if (savedFilters.moveToFirst()) {
                        selection.append(" AND (");

                        boolean firstParameter = true;
                        UsersFilterModel.Type currentType = null;

                        int columnType = savedFilters.getColumnIndex("type");
                        int columnValue = savedFilters.getColumnIndex("value");

                        for (int i = 0; i < savedFilters.getCount(); i++) {
                            String value = escapeQuotes(savedFilters.getString(columnValue));

                            // valueOf throws IllegalArgumentException for stored type text that
                            // names no constant.
                            UsersFilterModel.Type type = UsersFilterModel.Type
                                    .valueOf(savedFilters.getString(columnType));
                            if (i == 0) {
                                currentType = type;
                            }
                            // changed marks the first value of a new type, which closes the
                            // previous group and opens the next one.
                            boolean changed = type != currentType;

                            if (!changed && i != 0) {
                                selection.append(" OR ");
                            } else if (firstParameter) {
                                selection.append("(");
                                firstParameter = false;
                            } else {
                                selection.append(") AND (");
                            }

                            switch (type) {
                                case EXPERTISE:
                                    selection.append("(");
                                    selection.append("expertiseShort");
                                    selection.append(" LIKE '");
                                    selection.append("%+ ");
                                    selection.append(value);
                                    selection.append(" +%' COLLATE LOCALIZED");
                                    selection.append(" OR ");
                                    selection.append("expertiseShort");
                                    selection.append(" LIKE '");
                                    selection.append("%+ ");
                                    selection.append(value);
                                    selection.append("' COLLATE LOCALIZED");
                                    selection.append(" OR ");
                                    selection.append("expertiseShort");
                                    selection .append(" LIKE '");
                                    selection.append(value);
                                    selection.append(" +%' COLLATE LOCALIZED");
                                    selection.append(" OR ");
                                    selection.append("expertiseShort");
                                    selection.append(" LIKE '");
                                    selection.append(value);
                                    selection.append("' COLLATE LOCALIZED");
                                    selection.append(")");
                                    break;
                                case POSITION:
                                    selection.append("position");
                                    selection.append(" = '");
                                    selection.append(value);
                                    selection.append("' COLLATE LOCALIZED");
                                    break;
                                case COMPANY:
                                    selection.append("company");
                                    selection.append(" = '");
                                    selection.append(value);
                                    selection.append("' COLLATE LOCALIZED");
                                    break;
                                case SECTOR:
                                    selection.append("(");
                                    selection.append("sector");
                                    selection.append(" LIKE '");
                                    selection.append("%+ ");
                                    selection.append(value);
                                    selection.append(" +%' COLLATE LOCALIZED");
                                    selection.append(" OR ");
                                    selection.append("sector");
                                    selection.append(" LIKE '");
                                    selection.append("%+ ");
                                    selection.append(value);
                                    selection.append("' COLLATE LOCALIZED");
                                    selection.append(" OR ");
                                    selection.append("sector");
                                    selection.append(" LIKE '");
                                    selection.append(value);
                                    selection.append(" +%' COLLATE LOCALIZED");
                                    selection.append(" OR ");
                                    selection.append("sector");
                                    selection.append(" LIKE '");
                                    selection.append(value);
                                    selection.append("' COLLATE LOCALIZED");
                                    selection.append(")");
                                    break;
                            }

                            // The loop runs getCount times and advances the cursor by hand at the
                            // end of each pass.
                            savedFilters.moveToNext();
                            currentType = type;
                        }
                        // Closes the last type group and the outer group opened before the loop.
                        selection.append("))");
                    }
                } finally {
                    if (savedFilters != null && !savedFilters.isClosed()) {
                        savedFilters.close();
                    }
                }
            }

            // Without search text, an empty argument array matches a selection with no ? left.
            return getWritableDatabase().query(
                    NETWORKING_USERS,
                    projection,
                    selection.toString(),
                    TextUtils.isEmpty(filterText)
                            ? new String[0]
                            : new String[] {filterText, filterText, filterText, filterText, filterText, filterText, filterText, filterText, filterText},
                    null,
                    null,
                    orderBy
            );
        }

        /**
         * Visible users with a name, read from MMUsers alone and narrowed to allowedUserIds when
         * that set is non-empty. No ratings or localizations are joined and no order is set.
         */
        public Cursor getNetworkingUsersFiltersData(int excludedUserId, Set<Integer> allowedUserIds,
                                                    String... projection) {
            StringBuilder selection = new StringBuilder();
            selection.append("(");
            selection.append("full_name");
            selection.append(" IS NOT NULL OR ");
            selection.append("last_name");
            selection.append(" IS NOT NULL)");

            selection.append(" AND ");
            selection.append("hidden");
            selection.append(" = 0");

            if (allowedUserIds != null && !allowedUserIds.isEmpty()) {
                selection.append(" AND ");
                selection.append("_id");
                selection.append(" in (");
                selection.append(TextUtils.join(", ", allowedUserIds));
                selection.append(")");
            }

            return getWritableDatabase().query(
                    "MMUsers",
                    projection,
                    selection.toString(),
                    null,
                    null,
                    null,
                    null
            );
        }

        /**
         * Lists top-level messages (parent_msg_id -1) from the given table, newest first, each
         * with a count of its replies.
         */
        public Cursor getNetworkingPublicMessages(String tableName,
                                                  NetworkingListFragment.NetworkingListType networkingListType,
                                                  int currentUserId,
                                                  Set<Integer> allowedUserIds,
                                                  String searchQuery,
                                                  boolean withFavorites,
                                                  String... projection) {
            String tableWithName = String.format("%s as M", tableName);
            StringBuilder selection = new StringBuilder();

            selection.append("parent_msg_id");
            selection.append(" = -1");

            // FAVORITE keeps favorites and MY keeps messages authored by currentUserId; other list
            // types add nothing here.
            switch (networkingListType) {
                case FAVORITE:
                    selection.append(" AND ");
                    selection.append("favorite");
                    selection.append(" = 1");
                    break;
                case MY:
                    selection.append(" AND ");
                    selection.append("author_id");
                    selection.append(" = ");
                    selection.append(currentUserId);
                    break;
            }

            // The ID set is compared with the message's own _id.
            if (allowedUserIds != null && !allowedUserIds.isEmpty()) {
                selection.append(" AND ");
                selection.append("_id");
                selection.append(" in (");
                selection.append(TextUtils.join(", ", allowedUserIds));
                selection.append(")");
            }

            List<String> values = new ArrayList<>();

            // Correlated subquery: for each top-level message M, counts the rows of the same table
            // whose parent_msg_id equals M._id, exposed as reactionsCount ahead of the caller's
            // columns.
            values.add(String.format("(SELECT COUNT(%s) FROM %s WHERE %s = M.%s) as %s",
                    "_id", tableName, "parent_msg_id",
                    "_id", "reactionsCount"));
            values.addAll(Arrays.asList(projection));
            String[] modifiedProjection =
                    values.toArray(new String[values.size()]);

            String orderBy = String.format("%s DESC", "created");

            String[] values2 = null;
            boolean isSearch = false;
            // Search applies when withFavorites is false and the type is SEARCH, or when
            // withFavorites is true and searchQuery is not empty. With type SEARCH and
            // withFavorites false, even an empty query is bound, and LIKE with an empty pattern
            // matches only empty text.
            if ((withFavorites
                    || networkingListType == NetworkingListFragment.NetworkingListType.SEARCH)
                    && (!withFavorites
                    || !TextUtils.isEmpty(searchQuery))) {
                isSearch = true;
            }
            if (isSearch) {
                selection.append(" AND ");
                selection.append("text");
                selection.append(" LIKE ?");
                values2 = new String[1];
                values2[0] = searchQuery;
            }
            // values2 stays null when there is no search, matching a selection with no ?.
            return getWritableDatabase().query(
                    tableWithName,
                    modifiedProjection,
                    selection.toString(),
                    values2,
                    null,
                    null,
                    orderBy
            );
        }

        /////////////////////////////////////////////////////////////////////////
        // AUCTIONS
        /////////////////////////////////////////////////////////////////////////

        public Cursor getAuctions(String language,
                                  Set<Integer> allowedAuctionIds,
                                  Set<Integer> allowedEventIds,
                                  Set<Integer> allowedFacilityIds,
                                  String... projection) {
            // Three language placeholders: the auction must be localized, and so must either its
            // exhibitor or its facility.
            StringBuilder selection = new StringBuilder();

            selection.append("ALOC.");
            selection.append("localizedAuctionTitle");
            selection.append(" IS NOT NULL AND ALOC.");
            selection.append("language");
            selection.append(" = ? AND (");

            selection.append("(ELOC.");
            selection.append("title");
            selection.append(" IS NOT NULL AND ELOC.");
            selection.append("language");
            selection.append(" = ?");
            selection.append(") OR ");

            selection.append("(FLOC.");
            selection.append("localizedFacilityTitle");
            selection.append(" IS NOT NULL AND FLOC.");
            selection.append("language");
            selection.append(" = ?");
            selection.append("))");

            if (allowedAuctionIds != null && !allowedAuctionIds.isEmpty()) {
                selection.append(" AND A.");
                selection.append("_id");
                selection.append(" in (");
                selection.append(TextUtils.join(", ", allowedAuctionIds));
                selection.append(")");
            }

            // allowedEventIds is compared with E._id, which is the exhibitor alias in
            // AUCTIONS_TABLE.
            if (allowedEventIds != null && !allowedEventIds.isEmpty()) {
                selection.append(" AND E.");
                selection.append("_id");
                selection.append(" in (");
                selection.append(TextUtils.join(", ", allowedEventIds));
                selection.append(")");
            }

            // Each non-empty set narrows the result further; null or empty sets add nothing.
            if (allowedFacilityIds != null && !allowedFacilityIds.isEmpty()) {
                selection.append(" AND F.");
                selection.append("_id");
                selection.append(" in (");
                selection.append(TextUtils.join(", ", allowedFacilityIds));
                selection.append(")");
            }

            String orderBy = String.format("%s COLLATE LOCALIZED",
                    "localizedAuctionTitle");

            return getWritableDatabase().query(
                    AUCTIONS_TABLE,
                    projection,
                    selection.toString(),
                    new String[] {language, language, language},
                    null,
                    null,
                    orderBy
            );
        }

        /////////////////////////////////////////////////////////////////////////
        // HAMBURGER MENU
        /////////////////////////////////////////////////////////////////////////

        public Cursor hamburgerMenuContentListItems(String language, int menuActionType,
                                                    String... projection) {
            // Content list order first, then localized title.
            String orderBy = String.format("%1$s.%2$s, %3$s.%4$s COLLATE LOCALIZED",
                    "Contentlist", "_order",
                    "ContentListLocalization", "localized_title");

            // Content lists under submodules of actionType 51 whose parentId equals
            // menuActionType, which is inlined; language is bound once.
            return getReadableDatabase().query(
                    HAMBURGER_ITEMS_TABLE,
                    projection,
                    "(Submodule.actionType = 51) " +
                    "AND language = ? AND language IS NOT NULL AND parentId = " + menuActionType,
                    new String[] {language},
                    null,
                    null,
                    orderBy
            );
        }

        /////////////////////////////////////////////////////////////////////////
        // TUTORIAL
        /////////////////////////////////////////////////////////////////////////

        public Cursor tutorialContentListItems(String language, String... projection) {

            // Content lists under submodules of actionType 67, localized in language, in the same
            // order as the hamburger items.
            StringBuilder selection = new StringBuilder();
            selection.append("(");
            selection.append("Submodule");
            selection.append(".");
            selection.append("actionType");
            selection.append(" = ");
            selection.append(67);
            selection.append(") AND ");
            selection.append("language");
            selection.append(" = ? AND ");
            selection.append("language");
            selection.append(" IS NOT NULL ");
            String orderBy = String.format("%1$s.%2$s, %3$s.%4$s COLLATE LOCALIZED",
                    "Contentlist", "_order",
                    "ContentListLocalization", "localized_title");

            return getReadableDatabase().query(
                    TUTORIAL_ITEMS_TABLE,
                    projection,
                    selection.toString(),
                    new String[] {language},
                    null,
                    null,
                    orderBy
            );
        }

// MEETINGS

        public Cursor getFloorsForMeetings(String language, String... projection) {
            // Locations flagged usedForMeetings with both localizations in language. GROUP BY
            // F._id leaves one row per floor that has such a location.
            String selection = String.format("%s IS NOT NULL AND %s IS NOT NULL " +
                            "AND LL.%s = ? AND FL.%s = ? AND L.%s = 1",
                    "localizedLocationTitle",
                    "localizedFloorTitle", "language",
                    "language", "usedForMeetings");

            String orderBy = String.format("%1$s, %2$s COLLATE LOCALIZED",
                    "order_column", "localizedFloorTitle");

            return getWritableDatabase().query(
                    FLOOR_LOCATIONS_TABLE,
                    projection,
                    selection,
                    new String[] {language, language},
                    "F._id",
                    null,
                    orderBy
            );
        }

        public Cursor getLocationsForMeetings(String language, int floorId, String... projection) {
            StringBuilder selection = new StringBuilder();
            selection.append("localizedLocationTitle");
            selection.append(" IS NOT NULL AND ");
            selection.append("localizedFloorTitle");
            selection.append(" IS NOT NULL AND LL.");
            selection.append("language");
            selection.append(" = ? AND FL.");
            selection.append("language");
            selection.append(" = ? AND L.");
            selection.append("usedForMeetings");
            selection.append(" = 1");

            // floorId -1 means every floor.
            if (floorId != -1) {
                selection.append(" AND F.");
                selection.append("_id");
                selection.append(" = ");
                selection.append(floorId);
            }

            // Location sequence first, then titles: a title containing a letter sorts as collated
            // text, and any other title is cast to an integer. In SQLite, integers sort before
            // text.
            String orderBy = String.format("%1$s, CASE " +
                            "WHEN (%2$s GLOB '*[A-Za-z]*') THEN %2$s " +
                            " COLLATE LOCALIZED " +
                            "ELSE CAST(%2$s AS int) END",
                    "sequence", "localizedLocationTitle");

            return getWritableDatabase().query(
                    FLOOR_LOCATIONS_TABLE,
                    projection,
                    selection.toString(),
                    new String[] {language, language},
                    null,
                    null,
                    orderBy
            );
        }

        /**
         * Returns whether any meeting location exists in language; the query selects every column
         * but only moves to the first row.
         */
        public boolean haveLocationsForMeetings(String language) {
            Cursor cursor = getLocationsForMeetings(language, -1);

            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        public Cursor getOneFloorWithLocationForMeetings(String language, int locationId,
                                                         String... projection) {

            // One location and its floor, with both localizations in language; locationId is
            // inlined.
            String selection = String.format(Locale.US, "L.%s = %d AND LL.%s = ? AND FL.%s = ?",
                    "_id", locationId,
                    "language", "language");

            return getWritableDatabase().query(
                    FLOOR_LOCATIONS_TABLE,
                    projection,
                    selection,
                    new String[] {language, language},
                    null,
                    null,
                    null
            );
        }

        public Cursor getInvitations(String language, int invitationId, int currentUserId, boolean hideNotNewObjects,
                                     String... projection) {
            // Joins the invitation (I) to its meeting (M), the author (U) with ratings naming the
            // author (R), and the meeting's location (L) with its localization (LL) and its
            // floor's localization (FL), reached through L.floor.
            String table = String.format("%s as I " +
                            "LEFT JOIN %s as M on I.%s = M.%s " +
                            "LEFT JOIN %s as U on I.%s = U.%s " +
                            "LEFT JOIN %s as R on U.%s = R.%s " +
                            "LEFT JOIN %s as L on M.%s = L.%s " +
                            "LEFT JOIN %s as LL on L.%s = LL.%s " +
                            "LEFT JOIN %s as FL on L.%s = FL.%s"
                    , "Invitations",
                    "Meetings", "meetingId", "_id",
                    "MMUsers", "authorId", "_id",
                    "MMUserRatings", "_id", "other_user",
                    "Locations", "locationId", "_id",
                    "LocationLocalization", "_id", "owner",
                    "FloorLocalization", "floor", "owner");

            // Requires a meeting title, a state equal to the text of
            // InvitationModel.State.UNKNOWN, and an author with a name.
            StringBuilder selection = new StringBuilder();
            selection.append("M.");
            selection.append("title");
            selection.append(" IS NOT NULL AND ");
            selection.append("state");
            selection.append(" = '");
            selection.append(InvitationModel.State.UNKNOWN);
            selection.append("'");

            selection.append(" AND (U.");
            selection.append("full_name");
            selection.append(" IS NOT NULL OR U.");
            selection.append("last_name");
            selection.append(" IS NOT NULL)");

            // Join only the ratings made by the current user
            selection.append(" AND (R.");
            selection.append("this_user");
            selection.append(" = ");
            selection.append(currentUserId);
            selection.append(" OR R.");
            selection.append("this_user");
            selection.append(" IS NULL)");


            // Invitations whose location or floor has no localization still pass through the IS
            // NULL branches; each branch binds language once.
            selection.append(" AND (FL.");
            selection.append("language");
            selection.append(" = ? OR FL.");
            selection.append("language");
            selection.append(" IS NULL)");

            selection.append(" AND (LL.");
            selection.append("language");
            selection.append(" = ? OR LL.");
            selection.append("language");
            selection.append(" IS NULL)");

            // Check for unread invitations
            if (hideNotNewObjects) {
                selection.append(" AND ");
                selection.append("is_new");
                selection.append(" = 1");
            }

            // -1 means every invitation; any other value keeps only that one.
            if (invitationId != -1) {
                selection.append(" AND I.");
                selection.append("_id");
                selection.append(" = ");
                selection.append(invitationId);
            }

            // Earliest start first, then end time, then the name order expression
            // MMUserModel.ORDER_BY_CURRENT_NAME.
            String orderBy = String.format("%s, %s, %s",
                    "startTime", "endTime",
                    MMUserModel.ORDER_BY_CURRENT_NAME
            );

            return getWritableDatabase().query(
                    table,
                    projection,
                    selection.toString(),
                    new String[] {language, language},
                    null,
                    null,
                    orderBy
            );
        }

        /**
         * Builds one line per unavailable period of the user, as date | start - end, joined with
         * newlines in start order. Returns null when the user has none.
         */
        public String getNotAvailableMeetingTimeForUser(int userId) {
            String selection = String.format(Locale.US, "%s = %d",
                    "userId", userId);

            String orderBy = String.format("%s, %s", "startTime",
                    "endTime");

            Cursor cursor = getWritableDatabase().query(
                    "MeetingNotAvailable",
                    new String[] {"startTime",
                            "endTime"},
                    selection,
                    null,
                    null,
                    null,
                    orderBy
            );

            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }

                StringBuilder stringBuilder = new StringBuilder();
                do {
                    String startDate = cursor.getString(cursor.getColumnIndex(
                            "startTime"));
                    String endDate = cursor.getString(cursor.getColumnIndex(
                            "endTime"));
                    // A row whose times cannot be parsed or formatted is skipped with its stack
                    // trace printed, and the remaining rows continue.
                    try {
                        Date start = DateUtils.parseSqlDate(startDate);
                        Date end = DateUtils.parseSqlDate(endDate);

                        stringBuilder.append(String.format("%s | %s - %s",
                                DateUtils.PROGRAMS_TO_DATE.format(start),
                                DateUtils.format(context, DateUtils.Type.SCHEDULE, start,
                                        false, null, Global.currentLanguage),
                                DateUtils.format(context, DateUtils.Type.SCHEDULE, end,
                                        false, null, Global.currentLanguage)));

                        // isLast avoids a newline after the final row.
                        if (!cursor.isLast()) {
                            stringBuilder.append("\n");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());

                return stringBuilder.toString();
            } finally {
                cursor.close();
            }
        }

        /**
         * Returns the rating currentUserId gave userId, or 0 when none exists; both IDs are
         * inlined.
         */
        public int getScoreForOneUser(int userId, int currentUserId) {
            String selection = String.format(Locale.US, "%s = %d AND %s = %d",
                    "this_user", currentUserId,
                    "other_user", userId);

            Cursor cursor = getWritableDatabase().query(
                    "MMUserRatings",
                    new String[] {"rating"},
                    selection,
                    null,
                    null,
                    null,
                    null
            );

            try {
                if (!cursor.moveToFirst()) {
                    return 0;
                }

                return cursor.getInt(cursor.getColumnIndex("rating"));
            } finally {
                cursor.close();
            }
        }

        /**
         * In one transaction, for each model: update the rating on the row with its composite_id
         * that is still NOT_CHOSEN. If no row was updated, insert a full row unless the user pair
         * already has a rating row. Returns updates plus successful inserts; three models with one
         * updated, one inserted and one pair already present give 2.
         */
        public int createOrUpdateRatingInstances(List<MMUserRatingsModel> models) {
            SQLiteDatabase db = getWritableDatabase();
            int numRows = 0;
            db.beginTransaction();
            try {
                for (MMUserRatingsModel model : models) {
                    ContentValues values = new ContentValues();
                    values.put("rating", model.getRating());
                    // Rows already LIKED or DISLIKED keep their rating, because the update matches
                    // only NOT_CHOSEN rows.
                    int result = db.update("MMUserRatings", values, String.format("%1$s = ? AND %2$s = ?", "composite_id", "like_status"), new String[]{String.valueOf(model.getId()), MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN.toString()});
                    //or insert new Entity if we have no duplicates.
                    if (result == 0) {
                        // Checks the user pair rather than composite_id, so any existing row for
                        // the pair, chosen or not, blocks a second row.
                        if (!checkUserRatingExist(db, model.getThisUserId(), model.getOtherUserId().getId())) {
                            // values already holds the rating; the remaining columns are added
                            // only for an insert.
                            values.put("composite_id", model.getId());
                            values.put("this_user", model.getThisUserId());
                            values.put("other_user", model.getOtherUserId().getId());
                            values.put("like_status", model.getLikeStatus().toString());
                            values.put("committed", model.isCommitted());
                            values.put("status_uploaded", model.wasLikeStatusUploaded() ? 1 : 0);
                            // insert returns the new row ID, or -1 when it fails, so only positive
                            // results are counted.
                            long rows = db.insert("MMUserRatings", null, values);
                            if (rows > 0)
                                numRows++;
                        }
                    } else
                        numRows++;
                }
                // Marks the transaction to commit. An exception in the loop skips this, and
                // endTransaction then rolls back every update and insert made so far.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return numRows;
        }

        /**
         * True when any rating row exists for the pair, whatever its status; the IDs are inlined
         * as numbers.
         */
        private boolean checkUserRatingExist(SQLiteDatabase db, int thisUserId, int otherUserId) {
            String selection = String.format("%1$s = %3$d AND %2$s = %4$d", "this_user", "other_user", thisUserId, otherUserId);
            boolean result = false;
            Cursor cursor = db.query("MMUserRatings", new String[]{"rating"}, selection, null, null, null, null);
            try {
                if (cursor.getCount() > 0)
                    result = true;
            } finally {
                cursor.close();
            }
            return result;

        }

        /**
         * Removes not needed records.
         * This means that we will remove not chosen user ratings that are no longer needed. We check just ratings with status 'not_chosen'.
         *
         * @param thisUserId          - my user id.
         * @param userRatingsModels - ratings to keep.
         * @return num of deleted records.
         */
        public int removeNotNeededUserRatings(int thisUserId, List<MMUserRatingsModel> userRatingsModels) {
            // Deletes this user's NOT_CHOSEN ratings for other users missing from the keep list.
            // Keeping 4 and 9 builds (this_user = N) AND (other_user NOT IN (4, 9)) AND
            // (like_status = ?). An empty list gives NOT IN (), which is true for every row, so
            // all of this user's NOT_CHOSEN ratings are deleted.
            StringBuilder deleteQuery = new StringBuilder(String.format(Locale.US, "(%s = %d) AND (%s NOT IN (",
                    "this_user", thisUserId, "other_user"));
            boolean isFirst = true;
            for (MMUserRatingsModel model : userRatingsModels) {
                if (!isFirst)
                    deleteQuery.append(", ");
                else
                    isFirst = false;
                deleteQuery.append(model.getOtherUserId().getId());
            }
            deleteQuery.append("))").append(" AND (").append("like_status").append(" = ?)");
            SQLiteDatabase database = getWritableDatabase();
            return database.delete("MMUserRatings", deleteQuery.toString(), new String[]{MMUserRatingsModel.LikeDislikeStatus.NOT_CHOSEN.toString()});
        }

        /**
         * @param thisUserId    - my userId
         * @param otherUserId   - userId of suggestion.
         * @param likeDislikeStatus - new LikeDislikeStatus (LIKED, DISLIKED, NOT_CHOSEN).
         * @return true if the record was updated.
         */
        public boolean updateLikeStatusForSuggestion(int thisUserId, int otherUserId, MMUserRatingsModel.LikeDislikeStatus likeDislikeStatus) {
            // Only uncommitted rows change; returns true only when exactly one row was updated.
            SQLiteDatabase database = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("like_status", likeDislikeStatus.toString());
            int result = database.update("MMUserRatings", values, String.format("%1$s = %4$d AND %2$s = %5$d AND %3$s = 0", "this_user", "other_user", "committed", thisUserId, otherUserId), null);
            return result == 1;
        }

        /**
         * Sets status_uploaded = 1 for the committed records of the given other users.
         */
        public int setUploadedForSuggestions(int thisUserId, int... otherUserIds) {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("status_uploaded", 1);
            // Builds ((this_user = N) AND (committed = 1) AND (other_user IN (a, b))). With no IDs
            // the list is empty and nothing is updated.
            StringBuilder sb = new StringBuilder(String.format("((%1$s = %4$d) AND (%2$s = 1) AND (%3$s IN (", "this_user", "committed", "other_user", thisUserId));
            boolean isFirst = true;
            for (int otherId : otherUserIds) {
                if (!isFirst)
                    sb.append(", ");
                else
                    isFirst = false;
                sb.append(otherId);
            }
            sb.append(")))");
            return database.update("MMUserRatings", values, sb.toString(), null);
        }

        /**
         * Marks this user's uncommitted liked and disliked ratings as committed.
         *
         * @return num of affected rows.
         */
        public int commitAllPreparedSuggestion(int thisUserId) {
            // The enum constants' string forms are inlined in quotes. They must match the
            // like_status text that createOrUpdateRatingInstances and
            // updateLikeStatusForSuggestion store through toString.
            String query = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))", "this_user", "committed", "like_status", thisUserId, MMUserRatingsModel.LikeDislikeStatus.LIKED, MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
            ContentValues values = new ContentValues();
            values.put("committed", 1);
            SQLiteDatabase database = getWritableDatabase();
            return database.update("MMUserRatings", values, query, null);
        }

        /**
         * @return number of records with state committed = 0 and status LIKED or DISLIKED
         */
        public int getNReadyForCommitSuggestions(int thisUserId) {
            // Uses the same condition as commitAllPreparedSuggestion, so this count is the number
            // of rows that call would update.
            String query = String.format("(%1$s = %4$d) AND (%2$s = 0) AND (%3$s IN ('%5$s', '%6$s'))", "this_user", "committed", "like_status", thisUserId, MMUserRatingsModel.LikeDislikeStatus.LIKED, MMUserRatingsModel.LikeDislikeStatus.DISLIKED);
            int count;
            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor = database.query("MMUserRatings", new String[]{"other_user"}, query, null, null, null, null);
            try {
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
            return count;
        }

        public Cursor selectMatchedUsers(int thisUserId, String... columns) {
            //this_user -> my current userId.
            String selection = String.format("M.%1$s = %2$d AND (%3$s IS NOT NULL OR %4$s IS NOT NULL)", "this_user", thisUserId, "full_name", "last_name");
            // Highest rating first, then by name. Matches with no rating row have a NULL rating,
            // and SQLite places NULL after the rated ones in a descending sort.
            String order = String.format("R.%1$s DESC, %2$s", "rating", MMUserModel.ORDER_BY_CURRENT_NAME);
            SQLiteDatabase database = getReadableDatabase();
            return database.query(MATCHED_USERS_TABLE, columns, selection, null, null, null, order);
        }

        /**
         * Obtain valid UserIds for Suggestions (Ready for create suggestions).
         *
         * @param thisUserId - my userId.
         * @param limit      - limit of records that we want to obtain. If it equals -1, then return all records.
         * @return ids of the matching users.
         */
        public Set<Integer> getValidSuggestionsUserIds(int thisUserId, long limit) {
            // The hidden check in the ON clause alone would still return hidden users with NULL
            // rating columns, which pass the "this_user IS NULL" and "committed IS NULL" tests, so
            // the WHERE clause also excludes hidden users.
            String table = String.format("%s as U LEFT JOIN %s as UR on U.%s = UR.%s AND U.%s = 0", "MMUsers", "MMUserRatings", "_id", "other_user", "hidden");
            String orderBy = String.format("UR.%s IS NULL, UR.%s DESC, %s", "rating", "rating", MMUserModel.ORDER_BY_CURRENT_NAME);
            // A row passes when the joined rating belongs to thisUserId or no rating joined, the
            // user is not thisUserId, the rating is uncommitted or absent, and the user has a name
            // and is not hidden.
            String query = "(this_user = " + thisUserId + " OR this_user IS NULL) AND _id != " + thisUserId + " AND (committed = 0 OR committed IS NULL) AND (U.full_name IS NOT NULL OR U.last_name IS NOT NULL) AND U.hidden = 0";
            // limit -1 means no LIMIT. The IDs go into a HashSet, so the ORDER BY decides which
            // users a LIMIT keeps, not the order of the returned set.
            Cursor cursor = getReadableDatabase().query(table, new String[]{"_id"}, query, null, null, null, orderBy, limit == -1 ? null : String.valueOf(limit));
            Set<Integer> ids;
            try {
                ids = new HashSet<>();
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("_id"));
                        ids.add(id);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            return ids;
        }

        public Cursor getGeoLocations(int geoLocationId, String... columns) {
            StringBuilder selection = new StringBuilder();
            // Keeps geolocations with a positive radius, a latitude strictly between -89 and 89, a
            // longitude strictly between -180 and 180, and an existing action.
            selection.append("radius").append(" > 0 AND ").append("latitude").append(" > ").append(-89.0F).append(" AND ").append("latitude").append(" < ").append(89.0F).append(" AND ").append("longitude").append(" > ").append(-180).append(" AND ").append("longitude").append(" < ").append(180).append(" AND A.").append("_id").append(" IS NOT NULL");

            // -1 means every geolocation; any other value becomes a one-element IN list.
            if (geoLocationId != -1)
                selection.append(" AND GL.").append("_id").append(" in (").append(String.valueOf(geoLocationId)).append(")");

            SQLiteDatabase database = getWritableDatabase();
            return database.query(GEO_LOCATION_WITH_ACTIONS_TABLE, columns, selection.toString(), null, null, null, null);
        }

        public int getGeoLocationsCount() {
            // Counts the same rows getGeoLocations returns for all IDs.
            Cursor cursor = getGeoLocations(-1, "GL._id");
            try {
                return cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        public Cursor getPolls(String locale, int pollId, int seriesId, int limit, Boolean voted, boolean showOnlyNotSent, boolean showOnlyActive, boolean upcomingOnly, int eventId, Boolean selectedByActualEvent, String... columns) {
            String now = DateUtils.getNow();
            StringBuilder selection = new StringBuilder();
            // language LIKE ? matches the locale ignoring ASCII case, with % and _ in it acting as
            // wildcards. not_sent must equal showOnlyNotSent, so false returns only sent polls,
            // not all polls.
            selection.append("title").append(" IS NOT NULL AND ").append("language").append(" LIKE ? AND ").append("not_sent").append(" = ").append(showOnlyNotSent ? 1 : 0);
            // null leaves voted unfiltered.
            if (voted != null)
                selection.append(" AND ").append("voted").append(" = ").append(voted ? 1 : 0);
            // The event filter applies only when selectedByActualEvent is TRUE.
            if (selectedByActualEvent != null && selectedByActualEvent)
                selection.append(" AND ").append("eventId").append(" = ").append(eventId);
            if (showOnlyActive)
                selection.append(" AND SUBSTR(").append("startDate").append(",1,16) <= ? AND SUBSTR(").append("endDate").append(",1,16) >= ?");
            if (upcomingOnly)
                selection.append(" AND SUBSTR(").append("startDate").append(",1,16) >= ? ");

            // -1 for pollId or seriesId means no filter on that column.
            if (pollId != -1)
                selection.append(" AND ").append("_id").append(" in (").append(String.valueOf(pollId)).append(")");
            if (seriesId != -1)
                selection.append(" AND ").append("seriesId").append(" in (").append(String.valueOf(seriesId)).append(")");

            // Sequence first; upcoming lists then sort by start date before the title.
            StringBuilder orderBy = new StringBuilder();
            orderBy.append("sequence").append(", ");
            if (upcomingOnly) {
                orderBy.append("startDate").append(", ");
            }
            orderBy.append("title").append(" COLLATE LOCALIZED");

            SQLiteDatabase database = getWritableDatabase();

            // The arguments follow the placeholders added above: locale, then now once per time
            // bound, which is two for active polls and one for upcoming ones.
            String[] selectionArgs = new String[]{locale};
            if (showOnlyActive)
                selectionArgs = new String[]{locale, now, now};
            else if (upcomingOnly)
                selectionArgs = new String[]{locale, now};

            // limit -1 means no LIMIT.
            return database.query(POLLS_TABLE, columns, selection.toString(), selectionArgs, null, null, orderBy.toString(), limit == -1 ? null : String.valueOf(limit));
        }

        /**
         * @param locale      - current locale.
         * @param pollAnswerId - answer id to filter by, or -1 for any.
         * @param pollId - poll id to filter by, or -1 for any.
         * @param onlyCheckedAnswer - if only checked answers should be selected.
         * @return table of record match requirements.
         */
        public Cursor getPollAnswers(String locale, int pollAnswerId, int pollId, boolean onlyCheckedAnswer, String... columns) {
            StringBuilder selection = new StringBuilder();
            // Same LIKE-based language match as getPolls.
            selection.append("title").append(" IS NOT NULL AND ").append("language").append(" LIKE ?");
            if (onlyCheckedAnswer)
                selection.append("AND ").append("checked").append(" = 1");
            if (pollAnswerId != -1)
                selection.append(" AND ").append("_id").append(" in (").append(String.valueOf(pollAnswerId)).append(")");
            if (pollId != -1)
                selection.append(" AND ").append("poll").append(" in (").append(String.valueOf(pollId)).append(")");
            String orderBy = String.format("%s, %s COLLATE LOCALIZED", "sequence", "title");
            SQLiteDatabase database = getWritableDatabase();
            return database.query(POLL_ANSWERS_TABLE, columns, selection.toString(), new String[]{locale}, null, null, orderBy);
        }

        /**
         * For up to 24 polls that are voted and flagged not_sent, the first checked answer is sent
         * by a SendVoteTask. A poll with no checked answer is simply marked as sent.
         */
        public void sendNotSendPollsToServer(final Context context, final int userId) {
            // Skipped entirely when the Polls table holds exactly one row.
            if (getPollDao().queryForAll().size() != 1) {
                // Arguments: the current language, any poll and series, limit 24, voted TRUE, only
                // not-sent polls, no active or upcoming window, eventId 0 with the event filter
                // off, and only the _id column.
                Cursor pollsCursor = getPolls(Global.currentLanguage, -1, -1, 24, true, true, false, false, 0, null, "_id");
                try {
                    if (pollsCursor.moveToFirst()) {
                        do {
                            final int pollId = pollsCursor.getInt(pollsCursor.getColumnIndex("_id"));
                            Cursor pollAnswersCursor = getPollAnswers(Global.currentLanguage, -1, pollId, true, "_id");
                            try {
                                if (pollAnswersCursor.moveToFirst()) {
                                    int pollAnswerId = pollAnswersCursor.getInt(pollAnswersCursor.getColumnIndex("_id"));
                                    SendVoteTask task = new SendVoteTask(context, userId, pollId, pollAnswerId) {
                                        @Override
                                        protected void onPostExecute(Boolean aBoolean) {
                                            super.onPostExecute(aBoolean);
                                            // Runs after the task finishes. It reloads the poll by
                                            // ID and stores not_sent true on failure or a null
                                            // result, and false on success.
                                            PollModel pollModel = SQLiteDataHelper.this.getPollDao().queryForId(pollId);
                                            if (aBoolean == null || !aBoolean)
                                                pollModel.setNotSent(true);
                                            else {
                                                pollModel.setNotSent(false);
                                            }
                                            SQLiteDataHelper.this.getPollDao().createOrUpdate(pollModel);
                                        }
                                    };
                                    task.execute();
                                } else {
                                    PollModel pollModel = getPollDao().queryForId(pollId);
                                    pollModel.setNotSent(false);
                                    getPollDao().createOrUpdate(pollModel);
                                }
                            } finally {
                                if (pollAnswersCursor != null && !pollAnswersCursor.isClosed())
                                    pollAnswersCursor.close();
                            }
                        } while (pollsCursor.moveToNext());
                    }
                } finally {
                    if (pollsCursor != null && !pollsCursor.isClosed())
                        pollsCursor.close();
                }
            }
        }

        public Cursor getBuckets(int bucketId, int userId, String userToken, boolean excludePrivateForNotConnected, BucketsFragment.Mode mode, String... columns) {
            StringBuilder selection = new StringBuilder();
            // The completed mode lists rows with isCompleted set; every other mode lists the rest.
            selection.append("user_id").append(" LIKE ?").append(" AND ").append("isCompleted").append(" = ").append(mode == BucketsFragment.Mode.COMPLETED ? 1 : 0);
            // userId 0 also requires the userToken, which is bound after userId.
            if (userId == 0)
                selection.append(" AND ").append("userToken").append(" LIKE ?");
            if (excludePrivateForNotConnected)
                selection.append(" AND ").append("isPrivate").append(" = 0");
            if (bucketId != -1)
                selection.append(" AND ").append("_id").append(" in (").append(String.valueOf(bucketId)).append(")");
            // Completed buckets sort by achievedDate and others by status, both descending, then
            // by title.
            String orderBy = String.format("%s DESC, %s COLLATE LOCALIZED", mode == BucketsFragment.Mode.COMPLETED ? "achievedDate" : "status", "title");
            SQLiteDatabase database = getWritableDatabase();
            String[] selectionArgs = new String[]{String.valueOf(userId)};
            if (userId == 0)
                selectionArgs = new String[]{String.valueOf(userId), userToken};
            return database.query("Buckets", columns, selection.toString(), selectionArgs, null, null, orderBy);
        }

        public Cursor getTimeLineMessages(int userId, boolean showCheers, boolean showPersonalMessages, Set<Integer> relatedMM, String textToSearch, int eventId, String... columns) {
            StringBuilder selection = new StringBuilder();
            selection.append("(").append("full_name").append(" IS NOT NULL OR ").append("last_name").append(" IS NOT NULL)");
            // A non-zero eventId limits the timeline to that event. With eventId 0 and no ID set,
            // it is limited to messages with eventId 0; otherwise the ID set alone decides.
            if (eventId != 0)
                selection.append(" AND ").append("eventId").append(" = ").append(eventId);
            else if (relatedMM == null || relatedMM.isEmpty())
                selection.append(" AND ").append("eventId").append(" = 0");
            if (!TextUtils.isEmpty(textToSearch))
                selection.append(" AND (").append("message").append(" LIKE ?)");
            if (relatedMM != null && !relatedMM.isEmpty())
                selection.append(" AND T.").append("_id").append(" in (").append(TextUtils.join(", ", relatedMM)).append(")");
            // showCheers keeps only cheers, and showPersonalMessages keeps only messages by
            // userId.
            if (showCheers)
                selection.append(" AND ").append("cheers").append(" = 1 ");
            if (showPersonalMessages)
                selection.append(" AND ").append("user_id").append(" = ").append(userId);
            // Newest post first, then by author name.
            String orderBy = String.format("%s DESC, %s", "postedAt", MMUserModel.ORDER_BY_CURRENT_NAME);//order_by current name
            SQLiteDatabase db = getWritableDatabase();
            // Only the message search adds a placeholder, so the array holds either textToSearch
            // or nothing.
            String[] selectionArgs = TextUtils.isEmpty(textToSearch) ? new String[]{} : new String[]{textToSearch};
            return db.query(TIME_LINE_MESSAGES_TABLE, columns, selection.toString(), selectionArgs, null, null, orderBy);
        }

        public Cursor getTimeLineMessageLikes(int timeLineMessageId, String... columns) {
            String orderBy = String.format("%s", MMUserModel.ORDER_BY_CURRENT_NAME);
            // Likes of one message by users with a name, ordered by name; the message ID is
            // inlined.
            String selection = "(full_name IS NOT NULL OR last_name IS NOT NULL) AND message = " + timeLineMessageId;
            return getWritableDatabase().query(TIME_LINE_MESSAGE_LIKES_TABLE, columns, selection, null, null, null, orderBy);
        }

        public Cursor getTimeLineMessageReacties(int lineMessageId, String... columns) {
            String orderBy = String.format("%s DESC, %s", "postedAt", MMUserModel.ORDER_BY_CURRENT_NAME);
            // Reactions to one message from users with a name, newest first.
            String selection = "(full_name IS NOT NULL OR last_name IS NOT NULL) AND parent_message_id = " + lineMessageId;
            return getWritableDatabase().query(TIME_LINE_MESSAGE_REACTIONS_TABLE, columns, selection, null, null, null, orderBy);
        }

        public Cursor getPdfs(int itemId, int relatedItemType, String... columns) {
            String orderBy = String.format("%s COLLATE LOCALIZED", "title");
            // PDFs related to one item of the given action type that have a title, ordered by
            // title; both numbers are inlined.
            String selection = "title IS NOT NULL AND itemId = " + itemId + " AND actionType = " + relatedItemType;
            return getWritableDatabase().query(PDFS_RELATIONS_TABLE, columns, selection, null, null, null, orderBy);
        }

        /**
         * @param actionType - action type
         * @return item ids of the visible NearBy records.
         */
        public HashSet<Integer> getNearBy(int actionType) {
            // Item IDs of visible NearBy rows for the action type; an empty set when there are
            // none.
            HashSet<Integer> nearBy = new HashSet<>();
            String selection = String.format(Locale.US, "%s = 1 AND %s = %d", "isVisible", "actionType", actionType);
            Cursor cursor = getWritableDatabase().query("NearBy", new String[]{"itemId"}, selection, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        nearBy.add(cursor.getInt(cursor.getColumnIndex("itemId")));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (!cursor.isClosed())
                    cursor.close();
            }
            return nearBy;
        }

        public Cursor getActionNearBy(int action, String... columns) {
            // Rows of ActionNearBy for one action ID.
            String selection = String.format(Locale.US, "%s = %d", "actionId", action);
            return getWritableDatabase().query("ActionNearBy", columns, selection, null, null, null, null);
        }

        /**
         * Lists the locations related to an item through ItemRelations, together with floors and
         * localizations.
         */
        public Cursor getItemLocations(boolean itemOnLeft, int itemType, String language, int id, int take, boolean sortByFloorOrder, boolean locationOfInitiator, String... projection) {
            StringBuilder fromSb = new StringBuilder();
            StringBuilder whereSb = new StringBuilder();
            StringBuilder sortingSb = new StringBuilder();

            String nameTable = null;
            String localizationNameTable = null;
            String idName = null;
            String localizationIdName = null;
            String nameColumn = null;
            String languageColumn = null;
            // Only item types 2, 13 and 6 set the item table and the title column.
            switch (itemType) {
                case 2:
                    nameTable = "Exhibitors";
                    localizationNameTable = "ExhibitorLocalization";
                    idName = "_id";
                    localizationIdName = "owner";
                    nameColumn = "title";
                    languageColumn = "language";
                    break;
                case 13:
                    nameTable = "Novelties";
                    localizationNameTable = "NoveltiesLocalization";
                    idName = "_id";
                    localizationIdName = "owner";
                    nameColumn = "title";
                    languageColumn = "language";
                    break;
                case 6:
                    nameTable = "Sponsors";
                    localizationNameTable = "SponsorLocalization";
                    idName = "_id";
                    localizationIdName = "owner";
                    nameColumn = "localizedSponsorTitle";
                    languageColumn = "language";
                    break;
            }

            fromSb.append(nameTable).append(" AS I")
                    .append(" LEFT JOIN ").append(localizationNameTable).append(" AS ILOC ON I.").append(idName).append(" = ILOC.").append(localizationIdName)
                    .append(" LEFT JOIN ").append("ItemRelations").append(" AS R ON I.").append(idName).append(" = R.").append("left_item_id")
                    .append(" LEFT JOIN ").append("Locations").append(" AS L ON L.").append("_id").append(" = R.").append("right_item_id")
                    .append(" LEFT JOIN ").append("Floors").append(" AS F ON F.").append("_id").append(" = L.").append("floor")
                    .append(" LEFT JOIN ").append("LocationLocalization").append(" AS LLOC ON LLOC.").append("owner").append(" = L.").append("_id")
                    .append(" LEFT JOIN ").append("FloorLocalization").append(" AS FLOC ON FLOC.").append("owner").append(" = F.").append("_id");

            // id -1 means every item of the type; otherwise id is matched on the left or right
            // side, as itemOnLeft says.
            if (id != -1) {
                whereSb.append(itemOnLeft ? "left_item_id" : "right_item_id");
                whereSb.append(" = ").append(id).append(" AND ");
            }

            // locationOfInitiator keeps relations with no left_action_type and skips the location,
            // floor and language checks. Otherwise the relation must go from this item type to
            // type 3, with location and floor both localized in language.
            if (locationOfInitiator) {
                whereSb.append("left_action_type").append(" IS NULL AND ");
            } else {
                whereSb.append("left_action_type").append(" = ").append(itemType).append(" AND ");
                whereSb.append("right_action_type").append(" = ").append(3).append(" AND ");
                whereSb.append("localizedLocationTitle").append(" IS NOT NULL AND LLOC.");
                whereSb.append("language").append(" = '").append(language).append("'");
                whereSb.append(" AND ");
                whereSb.append("localizedFloorTitle").append(" IS NOT NULL AND FLOC.");
                whereSb.append("language").append(" = '").append(language).append("'");
                whereSb.append(" AND ");
            }
            // Always requires the item title to be localized in language, which is inlined in
            // quotes.
            whereSb.append(nameColumn).append(" IS NOT NULL AND ILOC.").append(languageColumn).append(" = '").append(language).append("'");

            // sortByFloorOrder puts floors that have an order first, sorted by that order, ahead
            // of the usual keys.
            if (sortByFloorOrder) {
                sortingSb.append("F.").append("order_column").append(" IS NULL, ");
                sortingSb.append("F.").append("order_column").append(", ");
            }
            // Sorts by item sequence, then by whether floor and location titles exist, then by
            // location title with numeric titles compared by value, then by item title.
            sortingSb.append("sequence").append(" IS NULL, ");
            sortingSb.append("sequence").append(", ");
            sortingSb.append("localizedFloorTitle").append(" IS NULL, ");
            sortingSb.append("localizedLocationTitle").append(" IS NULL, ");
            sortingSb.append("CASE WHEN (").append("localizedLocationTitle").append(" GLOB '*[A-Za-z]*') THEN ").append("localizedLocationTitle")
                    .append(" ELSE CAST(").append("localizedLocationTitle").append(" AS int) END, ");
            sortingSb.append(nameColumn).append(" COLLATE LOCALIZED");

            return getWritableDatabase().query(
                    fromSb.toString(),
                    projection,
                    whereSb.toString(),
                    null, // selection args
                    null, // group by
                    take != -1 ? String.valueOf(take) : null, // having
                    sortingSb.toString()); // order by
        }

        /**
         * Returns the comma-joined localized location titles of one item in getItemLocations
         * order, or an empty string when there are none.
         */
        public String getItemLocationsList(boolean mainItemOnLeft, int itemType, String language, int id, boolean sortByFloorOrder) {
            Cursor cursor = null;
            StringBuilder result = new StringBuilder();
            try {
                String[] projection = {
                        String.format("LLOC.%s", "localizedLocationTitle")
                };
                cursor = getItemLocations(mainItemOnLeft, itemType, language, id, -1, sortByFloorOrder, false, projection);

                if (cursor.moveToFirst()) {
                    int locationIndex = cursor.getColumnIndex("localizedLocationTitle");
                    do {
                        if (result.length() > 0) {
                            result.append(", ");
                        }
                        result.append(cursor.getString(locationIndex));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result.toString();
        }
        /**
         * True when any item of the type has a localized location, checked across all items by
         * passing id -1.
         */
        public boolean moduleHaveLocations(int actionType, String language, String... projection) {
            Cursor cursor = getItemLocations(true, actionType, language, -1, -1, false, false);
            try {
                return cursor.moveToFirst();
            } finally {
                cursor.close();
            }
        }

        /**
         * Returns the items related to id through ItemRelations between two action types, or null
         * when both types are equal. With itemOnLeft, id is the left item and the result holds
         * right-side items of rightActionType; otherwise the reverse.
         */
        public Cursor getItemRelations(boolean itemOnLeft, int eventId, String language, int id, int leftActionType, int rightActionType, String... projection) {
            if (leftActionType == rightActionType) {
                return null;
            }

            StringBuilder fromSb = new StringBuilder();
            StringBuilder whereSb = new StringBuilder();
            String sortClause = null;

            String nameTable = null;
            String localizationNameTable = null;
            String idName = null;
            String localizationIdName = null;
            boolean useLocationLanguage = false;

            // The action type of the result side chooses the table, its localization, the name
            // filter and the sort.
            int searchingType = (itemOnLeft ? rightActionType : leftActionType);
            switch (searchingType) {
                case 2:
                    nameTable = "Exhibitors";
                        localizationNameTable = "ExhibitorLocalization";
                        idName = "_id";
                        localizationIdName = "owner";
                        whereSb.append("title").append(" IS NOT NULL AND ")
                                .append("language").append(" = '").append(language).append("'");
                        sortClause = String.format("%s COLLATE LOCALIZED", "title");
                    break;
                case 1:
                        nameTable = "Programs";
                        localizationNameTable = "ProgramLocalization";
                        idName = "_id";
                        localizationIdName = "owner";
                        whereSb.append("localizedProgramsTitle").append(" IS NOT NULL AND ")
                                .append("language").append(" = '").append(language).append("'")
                                .append(" AND ").append("private").append(" = 0");
                        sortClause = String.format("%s, %s COLLATE LOCALIZED", "startTime", "localizedProgramsTitle");
                    break;
                case 13:
                        nameTable = "Novelties";
                            localizationNameTable = "NoveltiesLocalization";
                            idName = "_id";
                            localizationIdName = "owner";
                            whereSb.append("title").append(" IS NOT NULL AND ")
                                    .append("language").append(" = '").append(language).append("'");
                            sortClause = String.format("%s COLLATE UNICODE", "title");
                    break;
                case 4:
                        nameTable = "Speakers";
                            localizationNameTable = "SpeakerLocalization";
                            idName = "_id";
                            localizationIdName = "owner";
                            whereSb.append("localizedSpeakerFullName").append(" IS NOT NULL AND ")
                                    .append("language").append(" = '").append(language).append("'");
                            sortClause = String.format("%s COLLATE LOCALIZED, %s COLLATE LOCALIZED", "localizedSpeakerFirstName", "localizedSpeakerFullName");
                    break;
                // Type 71 uses the shared Localizations table, keyed by itemId and actionType, so
                // the join below also fixes ILOC.actionType.
                case 71:
                        nameTable = "MyContent";
                            localizationNameTable = "Localizations";
                            idName = "_id";
                            localizationIdName = "itemId";
                            useLocationLanguage = true;
                            whereSb.append("ILOC.").append("title").append(" IS NOT NULL AND ")
                                    .append("ILOC.").append("language").append(" = '").append(language).append("'");
                            sortClause = String.format("I.%s, ILOC.%s COLLATE LOCALIZED", "order_column", "title");
                    break;
                // Users have no localization table here, so the name filter needs no language.
                case 62:
                    nameTable = "MMUsers";
                    idName = "_id";
                    whereSb.append("(").append("full_name").append(" IS NOT NULL OR ")
                            .append("last_name").append(" IS NOT NULL)");
                    sortClause = String.format("%s", MMUserModel.ORDER_BY_CURRENT_NAME);
                    break;
                case 29:
                    nameTable = "Facilities";
                    localizationNameTable = "FacilityLocalization";
                    idName = "_id";
                    localizationIdName = "owner";
                    whereSb.append("localizedFacilityTitle").append(" IS NOT NULL AND ")
                            .append("language").append(" = '").append(language).append("'");
                    sortClause = String.format("%s, %s COLLATE LOCALIZED", "sequence", "localizedFacilityTitle");
                    break;
            }

            fromSb.append(nameTable).append(" AS I");
            if (localizationNameTable != null) {
                if (useLocationLanguage) {
                    fromSb.append(" LEFT JOIN ").append(localizationNameTable).append(" AS ILOC ON I.").append(idName).append(" = ILOC.").append(localizationIdName);
                    whereSb.append(" AND ILOC.").append("actionType").append(" = ").append((itemOnLeft ? rightActionType : leftActionType));
                } else {
                    fromSb.append(" LEFT JOIN ").append(localizationNameTable).append(" AS ILOC ON I.").append(idName).append(" = ILOC.").append(localizationIdName);
                }
            }

            // The INNER JOIN keeps only items that appear on the result side of some relation row.
            fromSb.append(" INNER JOIN ").append("ItemRelations").append(" AS R ON I.").append(idName)
                    .append(" = R.").append((itemOnLeft ? "right_item_id" : "left_item_id"));
            // Fixes the known side to id and sets both action types on the relation row.
            whereSb.append(" AND ").append((itemOnLeft ? "left_item_id" : "right_item_id")).append(" = ").append(id)
                    .append(" AND ").append("left_action_type").append(" = ").append(leftActionType)
                    .append(" AND ").append("right_action_type").append(" = ").append(rightActionType);

            // Only for relations from type 1 to type 2, the result items must also belong to
            // eventId.
            if (leftActionType == 1 && rightActionType == 2) {
                whereSb.append(" AND I.").append("eventId").append(" = ").append(eventId);
            }

            // Relation order first, then the type's own sort.
            sortClause = String.format("R.%s, %s", "order_column", sortClause);

            return getWritableDatabase().query(
                    fromSb.toString(),
                    projection,
                    whereSb.toString(),
                    null, // selection args
                    null, // group by
                    null, // having
                    sortClause); // order by
        }

        /**
         * Collects tourist items related to id in either direction, excluding id itself, and reads
         * them back with their categories.
         */
        public Cursor touristsInTourist(String language, int id, String[] projection) {
            Set<Integer> touristIDs = new HashSet<>();
            touristIDs.addAll(touristsInTouristIds(language, id, true));
            touristIDs.addAll(touristsInTouristIds(language, id, false));
            return touristsWithCategories(language, touristIDs, projection);
        }

        public Set<Integer> touristsInTouristIds(String language, int id, boolean isLeft, String... projection) {
            Set<Integer> outputIDs = new HashSet<>();
            // left_action_type and right_action_type are both 15, so only tourist-to-tourist
            // relations count. id is matched on the left when isLeft is true, otherwise on the
            // right.
            String selection = String.format(Locale.US, "%s IS NOT NULL AND %s = %s AND TL.%s = ? AND %s = %d AND %s = %d",
                    "localizedTitle",
                    isLeft ? "left_item_id" : "right_item_id", id,
                    "language",
                    "left_action_type", 15,
                    "right_action_type", 15);

            // isLeft uses the join that matches the tourist on the right side, so the returned
            // items are the partners of id.
            Cursor c = getWritableDatabase().query(isLeft ? TOURISTS_IN_TOURIST_RIGHT_TABLE : TOURISTS_IN_TOURIST_LEFT_TABLE,
                    projection,
                    selection,
                    new String[] {language}, null, null, null);
            try {
                if (c.moveToFirst()) {
                    do {
                        int outID = c.getInt(c.getColumnIndex("_id"));
                        // A relation from an item to itself is ignored.
                        if (id != outID) {
                            outputIDs.add(outID);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
            return outputIDs;
        }

        /**
         * Rating definitions with their localization in language, stored under actionType 1004 in
         * Localizations, ordered by rating order and then title.
         */
        public Cursor getRatings(String language, int itemType, int id, String... projection) {
            StringBuilder fromSb = new StringBuilder();
            StringBuilder whereSb = new StringBuilder();

            fromSb.append("Ratings").append(" AS R").
                    append(" LEFT JOIN ").append("Localizations").append(" as L on R.").append("_id").append(" = L.").append("itemId");

            String sortClause = String.format("R.%s, L.%s COLLATE LOCALIZED", "order_column", "title");

            whereSb.append("L.language = '" + language + "' AND L.actionType = 1004");

            return getWritableDatabase().query(
                    fromSb.toString(),
                    projection,
                    whereSb.toString(),
                    null, // selection args
                    null, // group by
                    null, // having
                    sortClause); // order by
        }

        /**
         * Reads MAX(starsCount) over the same rows from column 0; returns 0 when the cursor has no
         * row.
         */
        public int getMaxRatingStarsCount(String language, int itemType, int id) {
            Cursor c = null;
            try {
                c = getRatings(language, itemType, id, String.format("MAX(%s)", "starsCount"));
                if (c.moveToFirst()) {
                    return c.getInt(0);
                }
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
            return 0;
        }

        /**
         * True when at least one localized rating exists.
         */
        public boolean ratingsEnabled(String language, int itemType, int id) {
            Cursor c = null;
            try {
                c = getRatings(language, itemType, id, String.format("R.%s", "_id"));
                return c.moveToFirst();
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }

        public Cursor getMyContent(String language, boolean onlyMy, int myContentID, int eventId, String qrCode, String... projection) {
            StringBuilder fromSb = new StringBuilder();
            StringBuilder whereSb = new StringBuilder();
            String[] selectionArgs = null;

            // My-content items joined to Localizations by itemId; the actionType 71 condition
            // below picks the localization rows of this kind.
            fromSb.append("MyContent").append(" AS I LEFT JOIN ").append("Localizations").append(" AS ILOC ON I.").append("_id").append(" = ILOC.").append("itemId");

            whereSb.append("ILOC." + "title").append(" IS NOT NULL AND ").append("ILOC." + "language").append(" = '").append(language).append("'");
            whereSb.append(" AND ").append("ILOC." + "actionType").append(" = ").append(71);

            // qrCode is the only bound value, so without it selectionArgs stays null.
            if (!TextUtils.isEmpty(qrCode)) {
                whereSb.append(" AND ").append("qrCode").append(" = ?");
                selectionArgs = new String[]{qrCode};
            }

            // show only selected
            if (onlyMy) {
                whereSb.append(" AND ").append("isMy").append(" = 1");
            }

            // get objects by specific ID
            if (myContentID != -1) {
                whereSb.append(" AND ").append("_id").append(" = ").append(myContentID);
            }

            // get only objects of EXACT event if event is not zero
            if (eventId != 0) {
                whereSb.append(" AND ").append("eventId").append(" = ").append(eventId);
            }

            // Item order first, then localized title.
            String sortClause = String.format("I.%s, ILOC.%s COLLATE LOCALIZED", "order_column", "title");

            return getWritableDatabase().query(
                    fromSb.toString(),
                    projection,
                    whereSb.toString(),
                    selectionArgs, // selection args
                    null, // group by
                    null, // having
                    sortClause); // order by
        }

        /**
         * Reads one column from Localizations for the item id, action type and language, or
         * returns null when no row exists. dbColumn chooses the column and is used as given.
         */
        public String getLocalizationValue(int id, int actionType, String dbColumn, String language) {
            Cursor cursor = null;
            try {
                cursor = getWritableDatabase().query("Localizations",
                        new String[]{dbColumn},
                        "language" + " = '" + language + "' AND " + "actionType" + " = " + actionType + " AND " + "itemId" + " = " + id,
                        null, null, null, null);
                if (cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndex(dbColumn));
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return null;
        }
    }

}
