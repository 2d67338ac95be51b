package com.zalsano.vanoord.tasks;

import android.content.Intent;
import android.text.TextUtils;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.localization.VideoAlbumLocalization;
import com.zalsano.vanoord.models.mainmodels.AlbumImageModel;
import com.zalsano.vanoord.models.mainmodels.AlbumModel;
import com.zalsano.vanoord.models.mainmodels.VideoAlbumModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.notifications.FavoritesSendService;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.LocalConfigUnits;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
    private SQLiteDataHelper dbHelper;
    private boolean isDiffUpdateSectionsEmpty = false;

    /**
     * Result handed back by the task: whether the update succeeded and which event it was for. It
     * defaults to failure and event 0 unless the constructor or setters say otherwise.
     */
    public static class UpdateResult {
        private boolean isSuccess = false;
        private int eventId = 0;

        public UpdateResult(boolean isSuccess, int eventId) {
            this.isSuccess = isSuccess;
            this.eventId = eventId;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean success) {
            isSuccess = success;
        }

        public int getEventId() {
            return eventId;
        }

        public void setEventId(int eventId) {
            this.eventId = eventId;
        }
    }

    // Replaces the stored configuration with the values from the event response
    private void fetchConfig(JSONObject eventResponse) {
        // Every stored key is cleared first, so a setting the server stops sending does not
        // survive from an earlier event. The writes below then rebuild the whole set.
        dbHelper.deleteConfig();
        // optString returns "" for a missing key, so every config key below is always written.
        // Absent values are stored as empty strings, not left out.
        saveToConfig("imagesDefaultTouristicInfoId", eventResponse.optString("images.default-touristicinfos-id"));
        saveToConfig("imagesDefaultSchedulesId", eventResponse.optString("images.default-schedules-id"));
        saveToConfig("imagesDefaultContentPageId", eventResponse.optString("images.default-contentpageslocalized-id"));
        saveToConfig("imagesDefaultContentListId", eventResponse.optString("images.default-contentlists-id"));
        saveToConfig("imagesDefaultNewsId", eventResponse.optString("images.default-news-id"));
        saveToConfig("imagesDefaultFacilitiesId", eventResponse.optString("images.default-facilities-id"));
        saveToConfig("imagesDefaultHorecaId", eventResponse.optString("images.default-horecas-id"));
        saveToConfig("imagesDefaultNoveltiesId", eventResponse.optString("images.default-novelties-id"));
        saveToConfig("imagesDefaultSponsorsId", eventResponse.optString("images.default-sponsors-id"));
        saveToConfig("imagesDefaultExhibitorsId", eventResponse.optString("images.default-exhibitors-id"));
        saveToConfig("imagesDefaultAuctionsId", eventResponse.optString("images.default-actions-id"));
        saveToConfig("apiHost", eventResponse.optString("api.host"));
        saveToConfig("eventCode", eventResponse.optString("api.eventCode"));
        saveToConfig("participantsContact", eventResponse.optString("api.ParticipantsContact"));
        saveToConfig("speakersContact", eventResponse.optString("api.speakersContact"));
        saveToConfig("usersContactEnabled", eventResponse.optString("api.usersContactEnabled"));
        saveToConfig("isUseCodeLogin", eventResponse.optString("api.isUseCodeLogin"));
        saveToConfig("mediaGalleryEnabled", eventResponse.optString("module.mediaGalleryEnabled"));
        saveToConfig("participantsCode", eventResponse.optString("api.participantspassword"));
        saveToConfig("appPassword", eventResponse.optString("api.password"));
        saveToConfig("displayExternalLoginOnStartUp", eventResponse.optString("api.displayloginpageonstartup"));

        saveToConfig("externalLoginMessageEN", eventResponse.optString("api.externalloginmessage.en"));
        saveToConfig("externalLoginMessageNL", eventResponse.optString("api.externalloginmessage.nl"));
        saveToConfig("externalLoginMessageFR", eventResponse.optString("api.externalloginmessage.fr"));
        saveToConfig("externalLoginMessageDE", eventResponse.optString("api.externalloginmessage.de"));

        saveToConfig("externalLoginErrorEN", eventResponse.optString("api.wrongexternallogin.en"));
        saveToConfig("externalLoginErrorNL", eventResponse.optString("api.wrongexternallogin.nl"));
        saveToConfig("externalLoginErrorFR", eventResponse.optString("api.wrongexternallogin.fr"));
        saveToConfig("externalLoginErrorDE", eventResponse.optString("api.wrongexternallogin.de"));

        saveToConfig("loginMessageEN", eventResponse.optString("api.loginmessage.en"));
        saveToConfig("loginMessageNL", eventResponse.optString("api.loginmessage.nl"));
        saveToConfig("loginMessageFR", eventResponse.optString("api.loginmessage.fr"));
        saveToConfig("loginMessageDE", eventResponse.optString("api.loginmessage.de"));

        saveToConfig("loginErrorEN", eventResponse.optString("api.wronglogin.en"));
        saveToConfig("loginErrorNL", eventResponse.optString("api.wronglogin.nl"));
        saveToConfig("loginErrorFR", eventResponse.optString("api.wronglogin.fr"));
        saveToConfig("loginErrorDE", eventResponse.optString("api.wronglogin.de"));

        saveToConfig("isBucketListButtonEnabled", eventResponse.optString("modules.enableBucketlistButton"));
        saveToConfig("timeLineTagsEnabled", eventResponse.optString("modules.timelineTagsEnabled"));
        saveToConfig("userProfileTagsEnabled", eventResponse.optString("modules.userProfileTagsEnabled"));
        saveToConfig("isBucketDueRequired", eventResponse.optString("__system_bucket_list_deadline_not_required"));
        saveToConfig("isBucketPrivateEnabled", eventResponse.optString("__system_bucket_list_private_enabled"));
        saveToConfig("externalFavoritesEnabled", eventResponse.optString("module.scheduleExternalFavoritesEnable"));
        saveToConfig("personalNewsEnabled", eventResponse.optString("module.personalNewsEnabled"));
        saveToConfig("externalSkipButtonEnabled", eventResponse.optString("api.externallogin.showskipbutton"));
        saveToConfig("externalRegisterButtonEnabled", eventResponse.optString("api.externallogin.showregisterbutton"));
        saveToConfig("rateScheduleHoursLimit", eventResponse.optString("api.schedulesRatingDaysLimit"));
        saveToConfig("scoreEnabled", eventResponse.optString("api.scoreEnabled"));
        saveToConfig("exhibitorsNavigationButtonEnabled", eventResponse.optString("modules.exhibitorsNavigationButtonEnabled"));
        saveToConfig("sharingEnabled", eventResponse.optString("modules.sharingEnabled"));
        saveToConfig("chatsTabEnabled", eventResponse.optString("module.chatsEnabled"));
        saveToConfig("inBeaconClientId", eventResponse.optString("api.inBeaconClientId"));
        saveToConfig("inBeaconClientSecret", eventResponse.optString("api.inBeaconClientSecret"));
        saveToConfig("inBeaconAuthorizationToken", eventResponse.optString("api.inBeaconAuthorizationToken"));
        saveToConfig("isExhibitorsNearByTabEnabled", eventResponse.optString("api.inBeaconNearExhibitorsEnable"));
        saveToConfig("isFacilityNearByTabEnabled", eventResponse.optString("api.inBeaconNearFacilitiesEnable"));
        saveToConfig("isVisitedNoveltyFunctionalityEnabled", eventResponse.optString("api.visitedNoveltyEnable"));
        saveToConfig("isShowNextNovelty", eventResponse.optString("api.showNextNovelty"));
        saveToConfig("twitterUrl", eventResponse.optString("sn.tweetSourceURL"));
        saveToConfig("twitterOfficialUrl", eventResponse.optString("sn.officialTweetSourceURL"));
        saveToConfig("facebookKey", eventResponse.optString("sn.facebook-android-key"));
        saveToConfig("facebookSecret", eventResponse.optString("sn.facebook-android-secret"));
        saveToConfig("twitterKey", eventResponse.optString("sn.twitter-android-key"));
        saveToConfig("twitterSecret", eventResponse.optString("sn.twitter-android-secret"));
        saveToConfig("hashTag", eventResponse.optString("sn.twitterHashTag"));
        saveToConfig("linkedinKey", eventResponse.optString("sn.linkedin-android-key"));
        saveToConfig("linkedinSecret", eventResponse.optString("sn.linkedin-android-secret"));
        saveToConfig("shareUrl", eventResponse.optString("sn.default-URL-for-sharing"));
        saveToConfig("twitterSharingCallback", eventResponse.optString("sn.twitter-sharing-callback"));
        saveToConfig("facebookSharingCallback", eventResponse.optString("sn.facebook-sharing-callback"));
        saveToConfig("linkedinSharingCallback", eventResponse.optString("sn.linkedin-sharing-callback"));
        saveToConfig("twitterUpdateInterval", eventResponse.optString("sn.twitterUpdateInterval"));
        saveToConfig("sponsorSortOrder", eventResponse.optString("categories.sponsors.order"));
        saveToConfig("newsSortOrder", eventResponse.optString("categories.news.order"));
        saveToConfig("programSortOrder", eventResponse.optString("categories.schedules.order"));
        saveToConfig("exhibSortOrder", eventResponse.optString("categories.exhibitors.order"));
        saveToConfig("speakersSortOrder", eventResponse.optString("categories.speakers.order"));
        saveToConfig("noveltySortOrder", eventResponse.optString("categories.novelty.order"));
        saveToConfig("facilitySortOrder", eventResponse.optString("categories.facility.order"));
        saveToConfig("horecasSortOrder", eventResponse.optString("categories.horecas.order"));
        saveToConfig("touristSortOrder", eventResponse.optString("categories.touristInfo.order"));
        saveToConfig("participantsUsersSortOrder", eventResponse.optString("categories.participantsUsers.order"));
        saveToConfig("mapLatitude", eventResponse.optString("latitude"));
        saveToConfig("mapLongitude", eventResponse.optString("longitude"));
        saveToConfig("mapLatitudeDelta", eventResponse.optString("android-latitude-delta"));
        saveToConfig("mapLongitudeDelta", eventResponse.optString("android-longitude-delta"));

        saveToConfig("routeDestLatitude", eventResponse.optString("routeplanner.latitude"));
        saveToConfig("routeDestLongitude", eventResponse.optString("routeplanner.longitude"));

        saveToConfig("defaultFloorId", eventResponse.optString("fpb.defaultFloorID"));
        saveToConfig("calendarInitialTimeScale", eventResponse.optString("calendar.timeScaleLength"));
        saveToConfig("callNumber", eventResponse.optString("module.callNumber"));

        saveToConfig("webContainer1", eventResponse.optString("module.webContainer1"));
        saveToConfig("webContainer2", eventResponse.optString("module.webContainer2"));
        saveToConfig("webContainer3", eventResponse.optString("module.webContainer3"));

        saveToConfig("floorFacilityOrder", eventResponse.optString("module.facility1.order"));
        saveToConfig("floorHorecasOrder", eventResponse.optString("module.facility2.order"));
        saveToConfig("floorScheduleOrder", eventResponse.optString("module.schedules.order"));
        saveToConfig("floorExhibitorsOrder", eventResponse.optString("module.exhibitors.order"));
        saveToConfig("floorSponsorsOrder", eventResponse.optString("module.sponsor.order"));
        saveToConfig("floorNoveltiesOrder", eventResponse.optString("module.novelties.order"));
        saveToConfig("floorUsersOrder", eventResponse.optString("module.users.order"));

        saveToConfig("scheduleRatingEnabled", eventResponse.optString("module.scheduleRatingEnabled"));
        saveToConfig("networkingInvitationsEnabled", eventResponse.optString("module.networkingInvitationsEnabled"));
        saveToConfig("networkingShowAllUsersEnabled", eventResponse.optString("module.networking.showAllUsersEnabled"));
        saveToConfig("scheduleTimelineLocationEnabled", eventResponse.optString("module.scheduleTimelineEnabled"));
        saveToConfig("scheduleCalendarView", eventResponse.optString("module.scheduleCalendarView"));
        saveToConfig("myScheduleCalendarView", eventResponse.optString("module.myScheduleCalendarView"));
        saveToConfig("newsHtmlDescriptionEnabled", eventResponse.optString("module.newsHTMLEnabled"));
        saveToConfig("externalSocialLoginEnabled", eventResponse.optString("login.isShowExternalSocialLogin"));
        saveToConfig("networkingEditableFields", eventResponse.optString("modules-networking-editable-fields"));
        // Only these three keys have fallbacks. When the server omits them, the language becomes
        // "nl" and the event spans "01-01-2000" to "02-01-2000". Every other missing key stays "".
        saveToConfig("defaultLanguage", eventResponse.optString("default-language", "nl"));
        saveToConfig("eventsTimeZone", eventResponse.optString("event.eventsTimeZone"));
        saveToConfig("eventDateStart", eventResponse.optString("event.dateStart", "01-01-2000"));
        saveToConfig("eventDateEnd", eventResponse.optString("event.dateEnd", "02-01-2000"));
        // Started only after all config values are written, so the service sees the new event's
        // settings. It is started on every config fetch, whether or not anything changed.
        getContext().startService(new Intent(getContext(), FavoritesSendService.class));

        String venueIconUrl = eventResponse.optString("map.venueicon");
        // An absent or empty icon URL skips the download, and any previously downloaded venue icon
        // file is left as it is.
        if(!TextUtils.isEmpty(venueIconUrl)) {
            try {
                // A failed download is logged and swallowed, so the config written above is kept
                // and the update carries on without the icon.
                Network.downloadImage(ImageUtils.getMapVenueIcon(), new NetworkRequest(venueIconUrl));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void saveToConfig(String key, String value) {
        ConfigUnits.saveToConfig(dbHelper, key, value);
    }

    private void saveToLocalConfig(String key, String value) {
        LocalConfigUnits.saveToConfig(dbHelper, key, value);
    }

    // Dispatches every section of a diff update to its handler; returns the latest version
    private int fetchUpdate(JSONObject eventResponse) throws Exception {
        // getJSONArray throws when "sections" is absent, so a response without that key fails the
        // whole update instead of being treated as empty. An empty array is allowed and only sets
        // isDiffUpdateSectionsEmpty.
        JSONArray sections = eventResponse.getJSONArray("sections");
        // Recorded before the loop so it reflects what the server sent, not how many sections were
        // handled. A response whose sections all have unknown titles still counts as non-empty.
        isDiffUpdateSectionsEmpty = sections.length() == 0;

        // Sections are applied in the order the server lists them. Each handler writes straight to
        // the database, so if one throws, the sections before it stay applied and the rest are
        // skipped.
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            // A section without a title gets "", which matches no branch and is skipped. Unknown
            // titles are skipped the same way.
            String title = section.optString("title", "");
            if ("contentpages".equals(title)) {
                fetchContentPages(section);
            } else if ("floors".equals(title)) {
                fetchFloors(section);
            } else if ("sponsors".equals(title)) {
                fetchSponsors(section);
            } else if ("buildings".equals(title)) {
                fetchBuildings(section);
            } else if ("locations".equals(title)) {
                fetchLocations(section);
            } else if ("timelines".equals(title)) {
                fetchTimeLineLocations(section);
            } else if ("tags".equals(title)) {
                fetchTags(section);
            } else if ("tagsGroups".equals(title)) {
                fetchTagsGroups(section);
            } else if ("exhibitors".equals(title)) {
                fetchExhibitors(section);
            } else if ("news".equals(title)) {
                fetchNews(section);
            } else if ("schedules".equals(title)) {
                fetchPrograms(section, getContext(), dbHelper, false);
            } else if ("speakers".equals(title)) {
                fetchSpeakers(section);
            } else if ("participants".equals(title)) {
                fetchParticipants(section);
            } else if ("logos".equals(title)) {
                fetchLogos(section, dbHelper);
            } else if ("topics".equals(title)) {
                fetchProgramThemes(section);
            } else if ("actions".equals(title)) {
                fetchAuctions(section);
            } else if ("novelties".equals(title)) {
                fetchNovelties(section);
            } else if ("ranges".equals(title)) {
                fetchRanges(section);
            } else if ("categories".equals(title)) {
                fetchCategories(section);
            } else if ("map-icons".equals(title)) {
                fetchMapIcons(section);
            } else if ("touristic-info".equals(title)) {
                fetchTouristInfo(section);
            } else if ("geolocations".equals(title)) {
                fetchGeoLocations(section);
            } else if ("albums".equals(title)) {
                fetchAlbums(section);
            } else if ("albumsImages".equals(title)) {
                fetchAlbumsImages(section);
            } else if ("videoAlbums".equals(title)) {
                fetchVideoAlbums(section);
            } else if ("videoItems".equals(title)) {
                fetchVideoItems(section);
            } else if ("notifications".equals(title)) {
                fetchNotifications(section);
            } else if ("facilities".equals(title)) {
                fetchFacility(section);
            } else if ("horecas".equals(title)) {
                fetchHorecas(section);
            } else if ("contentlist".equals(title)) {
                fetchContentList(section);
            } else if ("fileEntitiesPdf".equals(title)) {
                fetchFileEntities(section);
            } else if ("sections".equals(title)) {
                fetchSections(section);
            } else if ("polls".equals(title)) {
                fetchPolls(section);
            } else if ("pollAnswers".equals(title)) {
                fetchPollAnswers(section);
            } else if ("networkingUsers".equals(title)) {
                fetchNetworkingUsers(getContext(), dbHelper, section, true);
            } else if ("localizedLabels".equals(title)) {
                fetchLabels(section);
            } else if ("beacon_actions".equals(title)) {
                fetchActions(section);
            } else if ("ratingCategories".equals(title)) {
                fetchRatings(section);
            } else if("myContent".equals(title)) {
                fetchMyContent(section);
            }
        }

        // optInt yields 0 when "last-version" is missing or not numeric. Callers storing this as
        // the current version would then request a full range next time.
        return eventResponse.optInt("last-version");
    }

    private int fetchEvent(JSONObject eventResponse) throws Exception {
        // Same shape as a diff response, but only the per-event sections below are applied. Global
        // sections such as floors, tags or albums in this payload are ignored.
        JSONArray sections = eventResponse.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            // Without a fallback, optString still returns "" for a missing title, so the section
            // matches none of the checks below.
            String title = section.optString("title");
            // These are separate ifs rather than an else-if chain. Since the titles are distinct,
            // at most one handler runs per section.
            if ("contentpages".equals(title)) {
                fetchContentPages(section);
            }
            if ("schedules".equals(title)) {
                fetchPrograms(section, getContext(), dbHelper, false);
            }
            if ("logos".equals(title)) {
                fetchLogos(section, dbHelper);
            }
            if ("speakers".equals(title)) {
                fetchSpeakers(section);
            }
            if ("exhibitors".equals(title)) {
                fetchExhibitors(section);
            }
            if ("participants".equals(title)) {
                fetchParticipants(section);
            }
            if ("notifications".equals(title)) {
                fetchNotifications(section);
            }
            if ("contentlist".equals(title)) {
                fetchContentList(section);
            }
            if ("polls".equals(title)) {
                fetchPolls(section);
            }
            if ("pollAnswers".equals(title)) {
                fetchPollAnswers(section);
            }

            if("myContent".equals(title)) {
                fetchMyContent(section);
            }
        }
        // Returns 0 when "last-version" is missing, as in fetchUpdate.
        return eventResponse.optInt("last-version");
    }

    //ALBUMS
    private void fetchAlbums(JSONObject section) throws JSONException {
        // Both arrays are required. A section missing either one throws JSONException and aborts
        // the rest of the update.
        JSONArray updated = section.getJSONArray("updated");
        JSONArray deleted = section.getJSONArray("deleted");

        RuntimeExceptionDao<AlbumModel, Integer> albumsDAO = dbHelper.getAlbumsDAO();
        // Deletions run before upserts, so an id listed in both "deleted" and "updated" ends up
        // present with the new fields.
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            albumsDAO.deleteById(id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject updatedSection = updated.getJSONObject(i);
            JSONObject fields = updatedSection.getJSONObject("fields");

            AlbumModel albumModel = new AlbumModel();
            // optInt gives 0 for a missing id, so entries without an id all collapse onto row 0
            // through createOrUpdate.
            albumModel.setId(fields.optInt("id"));
            albumModel.setTitle(fields.optString("title"));
            albumModel.setOrder(fields.optInt("order"));
            // The album stores only the image id from "logo-id", not a URL. A missing logo gives
            // 0.
            albumModel.setImage(fields.optInt("logo-id"));
            // createOrUpdate is keyed by id, so sending the same album again replaces the whole
            // row. Fields the server omits become 0 or "" rather than keeping their old values.
            albumsDAO.createOrUpdate(albumModel);
        }
    }

    //ALBUM IMAGES
    private void fetchAlbumsImages(JSONObject section) throws JSONException {
        JSONArray updated = section.getJSONArray("updated");
        JSONArray deleted = section.getJSONArray("deleted");

        RuntimeExceptionDao<AlbumImageModel, Integer> albumImageDAO = dbHelper.getAlbumImageDAO();
        // Deleted before upserts, as in fetchAlbums. Removing an album does not remove its images
        // here; only ids listed in this section are deleted.
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            albumImageDAO.deleteById(id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject updatedSection = updated.getJSONObject(i);
            JSONObject fields = updatedSection.getJSONObject("fields");

            AlbumImageModel albumModel = new AlbumImageModel();
            albumModel.setId(fields.optInt("id"));
            albumModel.setOrder(fields.optInt("order"));
            // Links the image to its album by id only. Nothing checks that the album exists, so
            // images may arrive before or after their album section.
            albumModel.setAlbum(fields.optInt("album-id"));
            albumModel.setImage(fields.optInt("logo-id"));
            albumImageDAO.createOrUpdate(albumModel);
        }
    }

    //VIDEO ALBUMS
    private void fetchVideoAlbums(JSONObject section) throws JSONException {
        JSONArray updated = section.getJSONArray("updated");
        JSONArray deleted = section.getJSONArray("deleted");

        RuntimeExceptionDao<VideoAlbumModel, Integer> videoAlbumDAO = dbHelper.getVideoAlbumDAO();
        // A deleted video album also loses its localizations, so no orphan translation rows remain
        // for that id.
        for (int i = 0; i < deleted.length(); i++) {
            int id = deleted.getInt(i);
            videoAlbumDAO.deleteById(id);
            removeLocalization(VideoAlbumLocalization.class, id);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject updatedSection = updated.getJSONObject(i);
            JSONObject fields = updatedSection.getJSONObject("fields");
            VideoAlbumModel videoAlbumModel = new VideoAlbumModel();
            videoAlbumModel.setId(fields.optInt("id"));
            videoAlbumModel.setOrder(fields.optInt("order"));
            videoAlbumModel.setImage(fields.optInt("logo-id"));

            // Old localizations are dropped before the new ones are built. A language the server
            // no longer sends does not linger. If "localization" is absent, the album is left with
            // no translations at all.
            removeLocalization(VideoAlbumLocalization.class, videoAlbumModel.getId());

            if (fields.has("localization")) {
                // Keyed by locale, so several entries for the same locale merge into one row. For
                // example, two "title" entries for "en" leave the later value.
                Map<String, VideoAlbumLocalization> localizationMap = new HashMap<String, VideoAlbumLocalization>();
                JSONArray localizations = fields.getJSONArray("localization");
                for (int j = 0; j < localizations.length(); j++) {
                    JSONObject localization = localizations.getJSONObject(j);
                    String locale = localization.optString("locale");

                    // Locales outside Global.availableLanguages are dropped entirely, even when
                    // they carry a value.
                    if (Global.availableLanguages.contains(locale)) {
                        VideoAlbumLocalization videoAlbumLocalization = localizationMap.get(locale);
                        if (videoAlbumLocalization == null) {
                            videoAlbumLocalization = new VideoAlbumLocalization();
                            videoAlbumLocalization.setOwnerId(videoAlbumModel.getId());
                            videoAlbumLocalization.setLanguage(locale);

                            localizationMap.put(locale, videoAlbumLocalization);
                        }

                        String value = localization.optString("value");
                        String field = localization.optString("field");

                        // Only the "title" field is kept. Other localized fields still create a
                        // row for their locale, but that row has a null title unless a title entry
                        // is also sent.
                        if (field.equals("title")) {
                            videoAlbumLocalization.setTitle(value);
                        }
                    }
                }

                // Saved against the album id before the album row itself is written below.
                // Ownership is by id, not by a stored model reference.
                saveLocaLization(VideoAlbumLocalization.class, localizationMap.values(), videoAlbumModel.getId());
            }
            // Written after its localizations, so a failure while saving translations leaves the
            // previous album row untouched.
            videoAlbumDAO.createOrUpdate(videoAlbumModel);
        }
    }
}
