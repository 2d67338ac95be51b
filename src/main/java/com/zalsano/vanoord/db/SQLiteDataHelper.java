package com.zalsano.vanoord.db;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import com.zalsano.vanoord.models.localization.TimeLineMessageLocalization;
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
import com.zalsano.vanoord.models.mainmodels.LooknFeelModel;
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
import java.util.Locale;

/**
 * ORMLite open helper for the app's single SQLite file. It holds one RuntimeExceptionDao field per
 * mapped model or relation table, so callers get DAOs whose SQL errors surface as unchecked
 * exceptions rather than checked SQLException. Any model added to the schema needs its own field
 * here to follow the same pattern.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    public static final String DB_NAME = "vanoord.db";
    /**
     * Schema version passed to the superclass. SQLiteOpenHelper compares it with the version
     * stored in the file and calls onUpgrade when this number is higher, so raising it is how a
     * schema change reaches installed copies. Lowering it makes opening an existing file fail with
     * a downgrade error.
     */
    public static final int DB_VERSION = 1;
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
     * Keyed by String rather than Integer, like mmUserRatingsDAO below. Lookups by id on these two
     * tables must pass a String key.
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
    /**
     * Fields from here on are written with an explicit null while the ones above rely on the
     * default. Both start as null, so a getter that creates a DAO lazily can treat null as "not
     * created yet" for every field alike.
     */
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
     * Created eagerly with the helper, unlike the DAO fields, so it is never null while the helper
     * exists.
     */
    private PreparedQueries preparedQueries = new PreparedQueries();

    private Context context;

    /**
     * Lets a caller choose the file name, cursor factory and version, which is how a second
     * database or a different version can be opened with the same mapping. The body must stay in
     * step with the short constructor below.
     */
    public SQLiteDataHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
        this.context = context;
        // Opening the writable database right in the constructor forces SQLiteOpenHelper to create
        // or upgrade the file now, on the calling thread, instead of on first query. Creation runs
        // onCreate for every table, and failure to open throws here, so constructing this class
        // off the main thread avoids stalling the UI.
        SQLiteDatabase database = this.getWritableDatabase();
        // Fixes the database locale to English whatever the device language is. SQLite's LOCALIZED
        // collation then sorts text the same way on every device, so ordered lists do not change
        // order when the user switches the system language.
        database.setLocale(new Locale("en"));
    }

    /**
     * Default entry point: opens the file named by DB_NAME at DB_VERSION with the platform cursor
     * factory, which is what the null argument selects.
     */
    public SQLiteDataHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
        // Same eager open and locale step as the other constructor. Keeping them identical means
        // both paths yield a database already created, upgraded and collating in English.
        SQLiteDatabase database = this.getWritableDatabase();
        database.setLocale(new Locale("en"));
    }

}
