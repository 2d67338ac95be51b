package com.zalsano.vanoord.db;
import com.zalsano.vanoord.models.localization.TimeLineMessageLocalization;
import com.zalsano.vanoord.models.mainmodels.ActionModel;
import com.zalsano.vanoord.models.mainmodels.AlbumImageModel;
import com.zalsano.vanoord.models.mainmodels.AlbumModel;
import com.zalsano.vanoord.models.mainmodels.AuctionModel;
import com.zalsano.vanoord.models.mainmodels.BucketModel;
import com.zalsano.vanoord.models.mainmodels.BuildingModel;
import com.zalsano.vanoord.models.mainmodels.CategoryModel;
import com.zalsano.vanoord.models.mainmodels.ContentListModel;
import com.zalsano.vanoord.models.mainmodels.ContentPageModel;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.models.mainmodels.FileEntityModel;
import com.zalsano.vanoord.models.mainmodels.GeoLocationModel;
import com.zalsano.vanoord.models.mainmodels.HorecasModel;
import com.zalsano.vanoord.models.mainmodels.ImageModel;
import com.zalsano.vanoord.models.mainmodels.InvitationModel;
import com.zalsano.vanoord.models.mainmodels.LabelsModel;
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
import com.zalsano.vanoord.models.mainmodels.NoveltiesModel;
import com.zalsano.vanoord.models.mainmodels.ParticipantModel;
import com.zalsano.vanoord.models.mainmodels.PollAnswerModel;
import com.zalsano.vanoord.models.mainmodels.PollModel;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.models.mainmodels.ProgramTheme;
import com.zalsano.vanoord.models.mainmodels.PushNotificationModel;
import com.zalsano.vanoord.models.mainmodels.RangeModel;
import com.zalsano.vanoord.models.mainmodels.SectionModel;
import com.zalsano.vanoord.models.mainmodels.SponsorModel;
import com.zalsano.vanoord.models.mainmodels.TagGroupModel;
import com.zalsano.vanoord.models.mainmodels.TagModel;
import com.zalsano.vanoord.models.mainmodels.TimeLineLocationModel;
import com.zalsano.vanoord.models.mainmodels.TimeLineMessageModel;
import com.zalsano.vanoord.models.mainmodels.TimeLineMessageReactionModel;
import com.zalsano.vanoord.models.mainmodels.TouristInfoModel;
import com.zalsano.vanoord.models.mainmodels.UserModel;
import com.zalsano.vanoord.models.mainmodels.VideoAlbumModel;
import com.zalsano.vanoord.models.mainmodels.VideoItemModel;
import com.zalsano.vanoord.models.relations.MeetingModel;
import com.zalsano.vanoord.models.relations.MeetingNotAvailable;
import com.zalsano.vanoord.models.relations.ProgramSession;
import com.zalsano.vanoord.models.relations.ProgramsTourists;
import com.zalsano.vanoord.models.relations.TagsRelations;
import com.zalsano.vanoord.models.relations.TimeLineMessagesLikes;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

/**
 * Central access point for the OrmLite data access objects, one per model class. Each DAO is
 * created on first request and then kept in a field, so every later call returns the same instance
 * for the life of this helper. All DAOs here are RuntimeExceptionDao wrappers, so database errors
 * come back as unchecked RuntimeException rather than checked SQLException, and callers do not
 * need throws clauses.
 */
public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Every DAO field starts out null and is filled by its getter on first use. A field left null
     * only means the getter has not run yet, so code in this class should go through the getter,
     * never read the field directly.
     */
    private RuntimeExceptionDao<ProgramModel, Integer> programs = null;
    private RuntimeExceptionDao<ProgramsTourists, Integer> programsTourists = null;
    private RuntimeExceptionDao<ProgramSession, Integer> programSessions = null;
    private RuntimeExceptionDao<HorecasModel, Integer> horecasDao = null;
    private RuntimeExceptionDao<LocationMapShape, Integer> locationMapShapeDao = null;
    private RuntimeExceptionDao<LocationModel, Integer> locationModelDao = null;
    private RuntimeExceptionDao<TimeLineLocationModel, Integer> timeLineLocationsDao = null;
    private RuntimeExceptionDao<UserModel, Integer> userDao = null;
    private RuntimeExceptionDao<ContentPageModel, Integer> contentPagesDAO = null;
    private RuntimeExceptionDao<AlbumImageModel, Integer> albumImageDAO;
    private RuntimeExceptionDao<ProgramTheme, Integer> programThemeDAO;
    private RuntimeExceptionDao<AlbumModel, Integer> albumsDAO;
    private RuntimeExceptionDao<VideoAlbumModel, Integer> videoAlbumDAO;
    private RuntimeExceptionDao<VideoItemModel, Integer> videoItemDAO;
    private RuntimeExceptionDao<SponsorModel, Integer> sponsorsDAO;
    private RuntimeExceptionDao<CategoryModel, Integer> categoriesDao = null;
    private RuntimeExceptionDao<BuildingModel, Integer> buildingsDAO;
    private RuntimeExceptionDao<AuctionModel, Integer> auctionDAO;
    private RuntimeExceptionDao<TouristInfoModel, Integer> touristDao = null;
    private RuntimeExceptionDao<ImageModel, Integer> imageDAO;

    /**
     * DAOs for the MM model family. Two of them are keyed by String rather than Integer.
     */
    private RuntimeExceptionDao<MMmodel, Integer> messageMbDAO;
    private RuntimeExceptionDao<MMOtherModel, Integer> messageOtherDAO;
    private RuntimeExceptionDao<MMChatModel, Integer> messageChatDAO;
    private RuntimeExceptionDao<MMUserModel, Integer> mmUserDAO;
    /**
     * Keyed by String, so id lookups such as queryForId on this DAO take a String, unlike the
     * Integer-keyed DAOs above.
     */
    private RuntimeExceptionDao<MMUserRatingsModel, String> mmUserRatingsDAO;
    /**
     * Also keyed by String, like the ratings DAO above.
     */
    private RuntimeExceptionDao<MMUserMatchesModel, String> mmUserMatchesDAO;

    private RuntimeExceptionDao<BucketModel, Integer> bucketsDAO;
    private RuntimeExceptionDao<NoveltiesModel, Integer> noveltiesDAO;
    private RuntimeExceptionDao<RangeModel, Integer> rangesDAO;
    private RuntimeExceptionDao<TimeLineMessageModel, Integer> timeLineMessagesDAO;
    private RuntimeExceptionDao<TimeLineMessageLocalization, Integer> timeLineMessagesLocalizationsDAO;
    private RuntimeExceptionDao<TimeLineMessagesLikes, Integer> timeLineMessagesLikesDAO;
    private RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> timeLineMessagesReactionsDAO;

    private RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO;
    private RuntimeExceptionDao<MapIconModel, Integer> mapIconsDao;

    private RuntimeExceptionDao<ContentListModel, Integer> contentListDAO;
    private RuntimeExceptionDao<FileEntityModel, Integer> fileEntityDao = null;
    private RuntimeExceptionDao<LooknFeelModel, Integer> looknFeelDAO;
    private RuntimeExceptionDao<PushNotificationModel, Integer> pushNotificationDao = null;
    private RuntimeExceptionDao<EventModel, Integer> eventsDAO;
    private RuntimeExceptionDao<SectionModel, Integer> sectionsDAO;
    private RuntimeExceptionDao<PollModel, Integer> pollDAO;
    private RuntimeExceptionDao<PollAnswerModel, Integer> pollAnswerDAO;
    private RuntimeExceptionDao<InvitationModel, Integer> invitationsDao;
    private RuntimeExceptionDao<MeetingModel, Integer> meetingDao;
    private RuntimeExceptionDao<MeetingNotAvailable, Integer> meetingNotAvailableDao;
    private RuntimeExceptionDao<LabelsModel, Integer> labelsDao;
    private RuntimeExceptionDao<GeoLocationModel, Integer> geoLocationsDAO;
    private RuntimeExceptionDao<TagModel, Integer> tagsDAO = null;
    private RuntimeExceptionDao<TagGroupModel, Integer> tagGroupsDAO = null;
    private RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = null;
    private RuntimeExceptionDao<ActionModel, Integer> actionsDAO;

    /**
     * Each getter below follows the same lazy pattern. If the field is null, ask the base helper
     * for the DAO of that model class and store it. Then return the stored instance. None of these
     * getters is synchronized and the fields are not volatile. This keeps the first lookup off the
     * construction path, so a model whose DAO is never requested costs nothing.
     */
    public RuntimeExceptionDao<ProgramModel, Integer> getProgramsDAO() {
        if (programs == null) {
            // Resolves the DAO through this helper's connection source. The returned object is
            // cached in the field, so the lookup runs at most once per field while it stays
            // non-null.
            programs = getRuntimeExceptionDao(ProgramModel.class);
        }
        return programs;
    }

    /**
     * Relation table between programs and tourist info. It has its own DAO, separate from both
     * sides of the relation.
     */
    public RuntimeExceptionDao<ProgramsTourists, Integer> getProgramsTouristsDAO() {
        if (programsTourists == null) {
            programsTourists = getRuntimeExceptionDao(ProgramsTourists.class);
        }
        return programsTourists;
    }

    /**
     * Relation model between programs and sessions. It lives in the relations package, unlike
     * ProgramModel.
     */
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

    /**
     * Map shapes are stored apart from LocationModel and have their own DAO.
     */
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

    /**
     * Locations tied to timeline entries. They are kept in a separate table from LocationModel, so
     * the two DAOs are not interchangeable.
     */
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

    /**
     * Getter names here do not always match the model name. This one returns the DAO for MMmodel.
     */
    public RuntimeExceptionDao<MMmodel, Integer> getMessageMbDAO() {
        if (messageMbDAO == null) {
            messageMbDAO = getRuntimeExceptionDao(MMmodel.class);
        }
        return messageMbDAO;
    }

    /**
     * Returns the DAO for MMOtherModel, despite the "Message" prefix in the method name.
     */
    public RuntimeExceptionDao<MMOtherModel, Integer> getMessageOtherDAO() {
        if (messageOtherDAO == null) {
            messageOtherDAO = getRuntimeExceptionDao(MMOtherModel.class);
        }
        return messageOtherDAO;
    }

    /**
     * Returns the DAO for MMChatModel.
     */
    public RuntimeExceptionDao<MMChatModel, Integer> getMessageChatDAO() {
        if (messageChatDAO == null) {
            messageChatDAO = getRuntimeExceptionDao(MMChatModel.class);
        }
        return messageChatDAO;
    }

    /**
     * Getters for the MM user tables. Two of these tables use String keys.
     */
    public RuntimeExceptionDao<MMUserModel, Integer> getMMUserDAO() {
        if (mmUserDAO == null) {
            mmUserDAO = getRuntimeExceptionDao(MMUserModel.class);
        }
        return mmUserDAO;
    }

    /**
     * Returns a String-keyed DAO; see the field declaration.
     */
    public RuntimeExceptionDao<MMUserRatingsModel, String> getMMUserRatingsDAO() {
        if (mmUserRatingsDAO == null) {
            mmUserRatingsDAO = getRuntimeExceptionDao(MMUserRatingsModel.class);
        }
        return mmUserRatingsDAO;
    }

    /**
     * Returns a String-keyed DAO; see the field declaration.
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

    /**
     * Relation model. The getter name is plural while the field name is singular.
     */
    public RuntimeExceptionDao<MeetingModel, Integer> getMeetingsDao() {
        if (meetingDao == null) {
            meetingDao = getRuntimeExceptionDao(MeetingModel.class);
        }
        return meetingDao;
    }

    /**
     * Relation model for unavailable meeting slots. Its DAO is separate from the meetings DAO.
     */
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
     * Localized text for timeline messages. This model comes from the localization package, not
     * mainmodels.
     */
    public RuntimeExceptionDao<TimeLineMessageLocalization, Integer> getTimeLineMessageLocalizationDAO() {
        if (timeLineMessagesLocalizationsDAO == null) {
            timeLineMessagesLocalizationsDAO = getRuntimeExceptionDao(TimeLineMessageLocalization.class);
        }
        return timeLineMessagesLocalizationsDAO;
    }

    /**
     * Relation model for timeline message likes.
     */
    public RuntimeExceptionDao<TimeLineMessagesLikes, Integer> getTimeLineMessageLikesDAO() {
        if (timeLineMessagesLikesDAO == null) {
            timeLineMessagesLikesDAO = getRuntimeExceptionDao(TimeLineMessagesLikes.class);
        }
        return timeLineMessagesLikesDAO;
    }

    /**
     * Returns the DAO for TimeLineMessageReactionModel. Use the method name exactly as spelled
     * when calling it.
     */
    public RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> getTimeLineMessageReactiesDAO() {
        if (timeLineMessagesReactionsDAO == null) {
            timeLineMessagesReactionsDAO = getRuntimeExceptionDao(TimeLineMessageReactionModel.class);
        }
        return timeLineMessagesReactionsDAO;
    }

    /**
     * The three tag DAOs cover tags, tag groups and the relation rows that link tags to other
     * records. Each one is cached independently.
     */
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

    /**
     * Relation model for tags, from the relations package.
     */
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

}
