package com.zalsano.vanoord.tasks;

import android.content.Context;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.localization.FacilityLocalization;
import com.zalsano.vanoord.models.localization.FileEntityLocalization;
import com.zalsano.vanoord.models.localization.HorecasLocalization;
import com.zalsano.vanoord.models.localization.MMUserLocalization;
import com.zalsano.vanoord.models.localization.PollAnswerLocalization;
import com.zalsano.vanoord.models.localization.PollLocalization;
import com.zalsano.vanoord.models.localization.SectionLocalization;
import com.zalsano.vanoord.models.mainmodels.FacilityModel;
import com.zalsano.vanoord.models.mainmodels.FileEntityModel;
import com.zalsano.vanoord.models.mainmodels.HorecasModel;
import com.zalsano.vanoord.models.mainmodels.ImageModel;
import com.zalsano.vanoord.models.mainmodels.MMUserModel;
import com.zalsano.vanoord.models.mainmodels.PollAnswerModel;
import com.zalsano.vanoord.models.mainmodels.PollModel;
import com.zalsano.vanoord.models.mainmodels.SectionModel;
import com.zalsano.vanoord.models.relations.ItemRelations;
import com.zalsano.vanoord.models.relations.TagsRelations;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.FilesUtils;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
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

        public void setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public int getEventId() {
            return eventId;
        }

        public void setEventId(int eventId) {
            this.eventId = eventId;
        }
    }

    private SQLiteDataHelper dbHelper;

    /**
     * Applies a facility diff. Deletions run first, so an id present in both "deleted" and
     * "updated" ends up stored. Either key being absent throws JSONException, as getJSONArray is
     * used.
     */
    private void fetchFacility(JSONObject facilityDiff) throws JSONException {
        JSONArray updatedArray = facilityDiff.getJSONArray("updated");
        JSONArray deletedArray = facilityDiff.getJSONArray("deleted");
        RuntimeExceptionDao<FacilityModel, Integer> dao = dbHelper.getFacilitiesDao();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();

        for (int i = 0; i < deletedArray.length(); i++) {
            int id = deletedArray.getInt(i);
            dao.deleteById(id);
            removeLocalization(FacilityLocalization.class, id);
            // The same type code is passed to deleteTagsRelations and fetchTagsRelations for this
            // entity, and it must match in both loops so stale tags are found again.
            deleteTagsRelations(29, id, tagsRelationsDAO);
        }

        for (int i = 0; i < updatedArray.length(); i++) {
            JSONObject sourceObject = updatedArray.getJSONObject(i);
            JSONObject jsonObject = sourceObject.getJSONObject("fields");
            FacilityModel facilityModel = new FacilityModel();
            // optInt yields 0 when "id" is missing, so a malformed entry is written under id 0
            // rather than rejected.
            int id = jsonObject.optInt("id");
            facilityModel.setId(id);
            // -1 marks a missing logo, as opposed to 0, which optInt would give otherwise.
            facilityModel.setImage(jsonObject.optInt("logo-id", -1));
            facilityModel.setCategory(jsonObject.optInt("categoryId"));
            facilityModel.setLocation(jsonObject.optInt("locationId"));
            facilityModel.setOrder(jsonObject.optInt("order"));
            facilityModel.setUrl(jsonObject.optString("url"));

            //tags
            deleteTagsRelations(29, id, tagsRelationsDAO);

            //Удаляем всё что есть и переписываем локализацию
            removeLocalization(FacilityLocalization.class, facilityModel.getId());
            //Сохраняем теги, если есть
            fetchTagsRelations(29, facilityModel.getId(), jsonObject, tagsRelationsDAO);

            // Localization rows were already removed above, so an update without "localization"
            // leaves the entity with no translations at all.
            if (jsonObject.has("localization")) {
                //Парсим локализацию
                Map<String, FacilityLocalization> localizationMap = new HashMap<>();
                JSONArray localizationArray = jsonObject.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject localization = localizationArray.getJSONObject(j);
                    String locale = localization.optString("locale");
                    //Проверяем, что нет записи для не существующей локали.
                    if (!Global.availableLanguages.contains(locale))
                        continue;

                    // The server sends one entry per field and locale, so entries are merged into
                    // a single row per locale. A repeated field for the same locale keeps the last
                    // value.
                    FacilityLocalization entity = localizationMap.get(locale);
                    if (entity == null) {
                        entity = new FacilityLocalization();
                        entity.setOwnerId(facilityModel.getId());
                        entity.setLanguage(locale);
                        localizationMap.put(locale, entity);
                    }
                    //задаём поле
                    String value = localization.optString("value");
                    String field = localization.optString("field");
                    // Unknown field names are ignored, leaving that column unset.
                    if ("title".equals(field))
                        entity.setTitle(value);
                    else if ("briefDescription".equals(field))
                        entity.setBriefDescription(value);
                    else if ("fullDescription".equals(field))
                        entity.setFullDescription(value);
                }

                saveLocaLization(FacilityLocalization.class, localizationMap.values(), facilityModel.getId());
            }

            // The model is written after its localization and tags, so a failure above leaves the
            // old row while its localization may already be replaced.
            dao.createOrUpdate(facilityModel);
        }
    }

    /**
     * Applies a horeca diff with the same steps and ordering as fetchFacility, but with its own
     * tag type code.
     */
    private void fetchHorecas(JSONObject horecaDiff) throws JSONException {
        JSONArray updatedArray = horecaDiff.getJSONArray("updated");
        JSONArray deletedArray = horecaDiff.getJSONArray("deleted");
        RuntimeExceptionDao<HorecasModel, Integer> dao = dbHelper.getHorecasDao();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();

        for (int i = 0; i < deletedArray.length(); i++) {
            int id = deletedArray.getInt(i);
            dao.deleteById(id);
            removeLocalization(HorecasLocalization.class, id);
            deleteTagsRelations(30, id, tagsRelationsDAO);
        }

        for (int i = 0; i < updatedArray.length(); i++) {
            JSONObject sourceObject = updatedArray.getJSONObject(i);
            JSONObject jsonObject = sourceObject.getJSONObject("fields");
            int id = jsonObject.optInt("id");
            HorecasModel horecasModel = new HorecasModel();
            horecasModel.setId(id);
            horecasModel.setImage(jsonObject.optInt("logo-id", -1));
            horecasModel.setCategory(jsonObject.optInt("categoryId"));
            horecasModel.setLocation(jsonObject.optInt("locationId"));
            horecasModel.setOrder(jsonObject.optInt("order"));
            horecasModel.setUrl(jsonObject.optString("url"));

            //tags
            deleteTagsRelations(30, id, tagsRelationsDAO);

            //Удаляем всё что есть и переписываем локализацию
            removeLocalization(HorecasLocalization.class, horecasModel.getId());
            //Сохраняем теги, если есть
            fetchTagsRelations(30, horecasModel.getId(), jsonObject, tagsRelationsDAO);

            if (jsonObject.has("localization")) {
                //Парсим локализацию
                Map<String, HorecasLocalization> horecasLocalizations = new HashMap<>();
                JSONArray localizationArray = jsonObject.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject localization = localizationArray.getJSONObject(j);
                    String locale = localization.optString("locale");
                    //Проверяем, что нет записи для не существующей локали.
                    if (!Global.availableLanguages.contains(locale))
                        continue;

                    HorecasLocalization horecasLocalization = horecasLocalizations.get(locale);
                    if (horecasLocalization == null) {
                        horecasLocalization = new HorecasLocalization();
                        horecasLocalization.setOwnerId(horecasModel.getId());
                        horecasLocalization.setLanguage(locale);
                        horecasLocalizations.put(locale, horecasLocalization);
                    }
                    //задаём поле
                    String value = localization.optString("value");
                    String field = localization.optString("field");
                    if ("title".equals(field))
                        horecasLocalization.setTitle(value);
                    else if ("briefDescription".equals(field))
                        horecasLocalization.setBriefDescription(value);
                    else if ("fullDescription".equals(field))
                        horecasLocalization.setFullDescription(value);
                }

                saveLocaLization(HorecasLocalization.class, horecasLocalizations.values(), horecasModel.getId());
            }

            dao.createOrUpdate(horecasModel);
        }
    }

    /**
     * Applies a file diff. A removed entry also loses its cached PDF on disk.
     */
    private void fetchFileEntities(JSONObject filesDiff) throws JSONException {
        JSONArray updatedArray = filesDiff.getJSONArray("updated");
        JSONArray deletedArray = filesDiff.getJSONArray("deleted");
        RuntimeExceptionDao<FileEntityModel, Integer> dao = dbHelper.getFileEntityDao();

        for (int i = 0; i < deletedArray.length(); i++) {
            int id = deletedArray.getInt(i);
            dao.deleteById(id);
            removeLocalization(FileEntityLocalization.class, id);
            // The cached file is keyed by the entity id, so it is removed together with the row.
            FilesUtils.deletePdfFile(getContext(), id);
        }

        for (int i = 0; i < updatedArray.length(); i++) {
            JSONObject sourceObject = updatedArray.getJSONObject(i);
            JSONObject jsonObject = sourceObject.getJSONObject("fields");
            FileEntityModel fileEntityModel = new FileEntityModel();
            fileEntityModel.setId(jsonObject.optInt("id"));
            fileEntityModel.setLink(jsonObject.optString("link"));
            fileEntityModel.setCategory(jsonObject.optInt("categoryId"));

            //Удаляем всё что есть и переписываем локализацию
            removeLocalization(FileEntityLocalization.class, fileEntityModel.getId());

            if (jsonObject.has("localization")) {
                //Парсим локализацию
                Map<String, FileEntityLocalization> resultMap = new HashMap<>();
                JSONArray localizationArray = jsonObject.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject localization = localizationArray.getJSONObject(j);
                    String locale = localization.optString("locale");
                    //Проверяем, что нет записи для не существующей локали.
                    if (!Global.availableLanguages.contains(locale))
                        continue;

                    FileEntityLocalization fileEntityLocalization = resultMap.get(locale);
                    if (fileEntityLocalization == null) {
                        fileEntityLocalization = new FileEntityLocalization();
                        fileEntityLocalization.setOwnerId(fileEntityModel.getId());
                        fileEntityLocalization.setLanguage(locale);
                        resultMap.put(locale, fileEntityLocalization);
                    }
                    //задаём поле
                    String value = localization.optString("value");
                    String field = localization.optString("field");
                    // Only the title is localized for files; any other field is skipped.
                    if (field.equals("title"))
                        fileEntityLocalization.setTitle(value);
                }

                saveLocaLization(FileEntityLocalization.class, resultMap.values(), fileEntityModel.getId());
            }

            // This lookup must run before createOrUpdate below, otherwise it would read back the
            // row just written and the link comparison would always match.
            FileEntityModel currentModel = dao.queryForId(fileEntityModel.getId());
            if (currentModel != null && FilesUtils.isPdfFileExists(getContext(), fileEntityModel.getId())) {
                // An existing row whose PDF is still on disk keeps a pending update flag, and
                // gains one when the link changed (compared case-insensitively). With no local
                // file or no stored row the flag keeps the new model's default, since there is
                // nothing cached to refresh.
                fileEntityModel.setIsNeedUpdate(currentModel.isNeedUpdate() || !currentModel.getLink().equalsIgnoreCase(fileEntityModel.getLink()));
            }

            dao.createOrUpdate(fileEntityModel);
        }
    }

    /**
     * Applies a section diff; sections carry no tags.
     */
    private void fetchSections(JSONObject sectionsDiff) throws JSONException {
        JSONArray updatedArray = sectionsDiff.getJSONArray("updated");
        JSONArray deletedArray = sectionsDiff.getJSONArray("deleted");
        RuntimeExceptionDao<SectionModel, Integer> sectionsDAO = dbHelper.getSectionsDAO();

        for (int i = 0; i < deletedArray.length(); i++) {
            int id = deletedArray.getInt(i);
            sectionsDAO.deleteById(id);
            removeLocalization(SectionLocalization.class, id);
        }

        for (int i = 0; i < updatedArray.length(); i++) {
            JSONObject sourceObject = updatedArray.getJSONObject(i);
            JSONObject jsonObject = sourceObject.getJSONObject("fields");
            SectionModel sectionModel = new SectionModel();
            sectionModel.setId(jsonObject.optInt("id"));
            sectionModel.setCategory(jsonObject.optInt("category"));
            // A missing order becomes Integer.MAX_VALUE, so such sections sort after all ordered
            // ones in ascending order.
            sectionModel.setOrder(jsonObject.optInt("order", Integer.MAX_VALUE));

            //Тупо удаляем всё что есть и переписываем локализацию
            removeLocalization(SectionLocalization.class, sectionModel.getId());

            if (jsonObject.has("localization")) {
                //Парсим локализацию
                Map<String, SectionLocalization> sectionLocalizations = new HashMap<>();
                JSONArray localizationArray = jsonObject.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject localizationObject = localizationArray.getJSONObject(j);
                    String locale = localizationObject.optString("locale");

                    //Проверяем, что нет записи для не существующей локали.
                    if (!Global.availableLanguages.contains(locale))
                        continue;

                    SectionLocalization sectionLocalization = sectionLocalizations.get(locale);
                    if (sectionLocalization == null) {
                        sectionLocalization = new SectionLocalization();
                        sectionLocalization.setOwnerId(sectionModel.getId());
                        sectionLocalization.setLanguage(locale);
                        sectionLocalizations.put(locale, sectionLocalization);
                    }
                    //задаём поле
                    String value = localizationObject.optString("value");
                    String field = localizationObject.optString("field");
                    if ("title".equals(field))
                        sectionLocalization.setTitle(value);
                    else if ("description".equals(field))
                        sectionLocalization.setDescription(value);
                }

                saveLocaLization(SectionLocalization.class, sectionLocalizations.values(), sectionModel.getId());
            }

            sectionsDAO.createOrUpdate(sectionModel);
        }
    }

    /**
     * Applies a poll diff. A missing or malformed date makes parse throw ParseException and stops
     * the remaining updates.
     */
    private void fetchPolls(JSONObject pollsDiff) throws JSONException, ParseException {
        JSONArray updatedArray = pollsDiff.getJSONArray("updated");
        JSONArray deletedArray = pollsDiff.getJSONArray("deleted");
        RuntimeExceptionDao<PollModel, Integer> pollDao = dbHelper.getPollDao();

        for (int i = 0; i < deletedArray.length(); i++) {
            int id = deletedArray.getInt(i);
            pollDao.deleteById(id);
            removeLocalization(PollLocalization.class, id);
        }

        for (int i = 0; i < updatedArray.length(); i++) {
            JSONObject sourceObject = updatedArray.getJSONObject(i);
            JSONObject jsonObject = sourceObject.getJSONObject("fields");
            PollModel pollModel = new PollModel();
            pollModel.setId(jsonObject.optInt("id"));
            // optString gives an empty string when the key is absent, which the parser rejects.
            pollModel.setStartDate(DateUtils.getUTCFormJSON().parse(jsonObject.optString("startUtc")));
            pollModel.setEndDate(DateUtils.getUTCFormJSON().parse(jsonObject.optString("endUtc")));
            pollModel.setOrder(jsonObject.optInt("order"));
            pollModel.setIsInEvent(jsonObject.optBoolean("hasAccount"));
            // 0 is used when the poll has no account or series.
            pollModel.setEventId(jsonObject.optInt("accountId", 0));
            pollModel.setSeriesId(jsonObject.optInt("seriesId", 0));

            //Тупо удаляем всё что есть и переписываем локализацию
            removeLocalization(PollLocalization.class, pollModel.getId());

            if (jsonObject.has("localization")) {
                //Парсим локализацию
                Map<String, PollLocalization> pollLocalizations = new HashMap<>();
                JSONArray localizationArray = jsonObject.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject localizationObject = localizationArray.getJSONObject(j);
                    String locale = localizationObject.optString("locale");

                    //Проверяем, что нет записи для не существующей локали.
                    if (!Global.availableLanguages.contains(locale))
                        continue;

                    PollLocalization pollLocalization = pollLocalizations.get(locale);
                    if (pollLocalization == null) {
                        pollLocalization = new PollLocalization();
                        pollLocalization.setOwnerId(pollModel.getId());
                        pollLocalization.setLanguage(locale);
                        pollLocalizations.put(locale, pollLocalization);
                    }
                    //задаём поле
                    String value = localizationObject.optString("value");
                    String field = localizationObject.optString("field");
                    if ("title".equals(field))
                        pollLocalization.setTitle(value);
                    else if ("description".equals(field))
                        pollLocalization.setDescription(value);
                    else if ("thankYouTitle".equals(field))
                        pollLocalization.setThanksTitle(value);
                    else if ("thankYouDescription".equals(field))
                        pollLocalization.setThanksDescription(value);
                }

                saveLocaLization(PollLocalization.class, pollLocalizations.values(), pollModel.getId());
            }

            pollDao.createOrUpdate(pollModel);
        }
    }

    /**
     * Applies a poll answer diff. "answer" and "detailedAnswer" are stored as title and
     * description of the localization.
     */
    private void fetchPollAnswers(JSONObject pollAnswersDiff) throws JSONException {
        JSONArray updatedArray = pollAnswersDiff.getJSONArray("updated");
        JSONArray deletedArray = pollAnswersDiff.getJSONArray("deleted");
        RuntimeExceptionDao<PollAnswerModel, Integer> pollAnswerDao = dbHelper.getPollAnswerDao();

        for (int i = 0; i < deletedArray.length(); i++) {
            int id = deletedArray.getInt(i);
            pollAnswerDao.deleteById(id);
            removeLocalization(PollAnswerLocalization.class, id);
        }

        for (int i = 0; i < updatedArray.length(); i++) {
            JSONObject sourceObject = updatedArray.getJSONObject(i);
            JSONObject jsonObject = sourceObject.getJSONObject("fields");
            PollAnswerModel pollAnswerModel = new PollAnswerModel();
            pollAnswerModel.setId(jsonObject.optInt("id"));
            pollAnswerModel.setImage(jsonObject.optInt("logo-id", -1));
            // A missing "pollId" yields 0, leaving the answer tied to no real poll.
            pollAnswerModel.setPoll(jsonObject.optInt("pollId"));
            pollAnswerModel.setOrder(jsonObject.optInt("order"));

            //Тупо удаляем всё что есть и переписываем локализацию
            removeLocalization(PollAnswerLocalization.class, pollAnswerModel.getId());

            if (jsonObject.has("localization")) {
                //Парсим локализацию
                Map<String, PollAnswerLocalization> pollAnswerLocalizations = new HashMap<>();
                JSONArray localizationArray = jsonObject.getJSONArray("localization");
                for (int j = 0; j < localizationArray.length(); j++) {
                    JSONObject localizationObject = localizationArray.getJSONObject(j);
                    String locale = localizationObject.optString("locale");

                    //Проверяем, что нет записи для не существующей локали.
                    if (!Global.availableLanguages.contains(locale))
                        continue;

                    PollAnswerLocalization pollAnswerLocalization = pollAnswerLocalizations.get(locale);
                    if (pollAnswerLocalization == null) {
                        pollAnswerLocalization = new PollAnswerLocalization();
                        pollAnswerLocalization.setOwnerId(pollAnswerModel.getId());
                        pollAnswerLocalization.setLanguage(locale);
                        pollAnswerLocalizations.put(locale, pollAnswerLocalization);
                    }
                    //задаём поле
                    String value = localizationObject.optString("value");
                    String field = localizationObject.optString("field");
                    if ("answer".equals(field))
                        pollAnswerLocalization.setTitle(value);
                    else if ("detailedAnswer".equals(field))
                        pollAnswerLocalization.setDescription(value);
                }

                saveLocaLization(PollAnswerLocalization.class, pollAnswerLocalizations.values(), pollAnswerModel.getId());
            }

            pollAnswerDao.createOrUpdate(pollAnswerModel);
        }
    }

    /**
     * Applies a users diff: removals first, then upserts with tags, exhibitor relations and,
     * outside online networking, a downloaded photo. This method is static so it can run without a
     * task instance, which is why it takes the context and helper as arguments and uses
     * staticRemoveLocalization.
     */
    public static void fetchNetworkingUsers(
            Context context,
            SQLiteDataHelper dbHelper,
            JSONObject usersDiff,
            boolean isOnlineNetworking
    ) throws JSONException {
        JSONArray updatedArray = usersDiff.getJSONArray("updated");
        JSONArray deletedArray = usersDiff.getJSONArray("deleted");
        RuntimeExceptionDao<MMUserModel, Integer> usersDAO = dbHelper.getMMUserDAO();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();

        // The current user's id is read before any rows change, so the flag at the end of the loop
        // is set only when this diff contains that user's record.
        int userId = NetworkingUtils.ensureSelfUserExist(dbHelper);

        for (int i = 0; i < deletedArray.length(); i++) {
            int id = deletedArray.getInt(i);
            usersDAO.deleteById(id);
            staticRemoveLocalization(dbHelper, MMUserLocalization.class, id);
            deleteTagsRelations(62, id, tagsRelationsDAO);
            // Delete and update clear the same tag and item relations, so an updated user's
            // relations always match exactly the payload, and a removed user leaves none behind.
            deleteItemRelations(2, 62, id, false, itemRelationsDAO);
        }

        for (int i = 0; i < updatedArray.length(); i++) {
            JSONObject sourceObject = updatedArray.getJSONObject(i);
            JSONObject jsonObject = sourceObject.getJSONObject("fields");

            // The stored user is loaded and then overwritten field by field, so columns this
            // method never sets keep their current values; the other entities are rebuilt from
            // scratch instead.
            MMUserModel userModel = usersDAO.queryForId(jsonObject.optInt("id"));
            if (userModel == null)
                userModel = new MMUserModel();
            int id = jsonObject.optInt("id");
            userModel.setId(id);
            userModel.setFullName(jsonObject.optString("name"));
            userModel.setFirstName(jsonObject.optString("first-name"));
            userModel.setLastName(jsonObject.optString("last-name"));
            userModel.setInsertion(jsonObject.optString("insertion"));
            userModel.setTitle(jsonObject.optString("title"));
            userModel.setAddress(jsonObject.optString("address"));
            userModel.setSector(jsonObject.optString("sector"));
            userModel.setExpertise(jsonObject.optString("expertise"));
            userModel.setExpertiseShort(jsonObject.optString("expertiseShort"));
            userModel.setPhone(jsonObject.optString("phone"));
            userModel.setWebSite(jsonObject.optString("web-site"));
            userModel.setPosition(jsonObject.optString("position"));
            userModel.setCompany(jsonObject.optString("company"));

            if (isOnlineNetworking) {
                userModel.setImage(jsonObject.optInt("logo-id"));
            } else {
                // getInt throws JSONException when "photo-id" is missing or not a number, which
                // aborts the whole users diff, while the online branch falls back to 0 through
                // optInt.
                int photoId = jsonObject.getInt("photo-id");
                userModel.setImage(photoId);

                String photoUrl = jsonObject.optString("photo-url");
                ImageModel imageModel = new ImageModel();
                imageModel.setId(photoId);
                imageModel.setUrl(photoUrl);
                // A failed image download is only logged: the user row is still saved, and the
                // image row is written only when the download returns without throwing.
                try {
                    NetworkRequest request = new NetworkRequest(photoUrl);
                    Network.downloadImage(ImageUtils.getImageFile(photoId), request);

                    dbHelper.getImageDAO().createOrUpdate(imageModel);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            userModel.setLocationId(jsonObject.optInt("location-id"));
            userModel.setHidden(jsonObject.optBoolean("hidden", false));

            userModel.setAbout(jsonObject.optString("about"));
            userModel.setIndustry(jsonObject.optString("industry"));
            userModel.setEmail(jsonObject.optString("email"));
            userModel.setLinkedInUrl(jsonObject.optString("linkedin-url"));
            userModel.setLinkedInFullName(jsonObject.optString("linkedinFullname"));
            userModel.setLinkedInId(jsonObject.optString("linkedinId"));
            userModel.setLocation(jsonObject.optString("location"));
            userModel.setTwitterUrl(jsonObject.optString("twitter-url"));
            userModel.setFacebookUrl(jsonObject.optString("facebook-url"));
            userModel.setGooglePlusUrl(jsonObject.optString("googleplusUrl"));
            userModel.setDescription(jsonObject.optString("description"));
            userModel.setTwitterScreenName(jsonObject.optString("twitter-screen-name"));

            //tags
            deleteTagsRelations(62, id, tagsRelationsDAO);
            deleteItemRelations(2, 62, id, false, itemRelationsDAO);

            fetchTagsRelations(62, userModel.getId(), jsonObject, tagsRelationsDAO);
            //exhibitors
            fetchItemRelationsFromArray("exhibitors", 2, 62, id, jsonObject, false, itemRelationsDAO);

            usersDAO.createOrUpdate(userModel);

            // The flag is set once the record has been saved; a delete of the same id in this diff
            // does not clear it.
            if (userId == id)
                Settings.get().putBoolean("networkingCurrentUserDownloaded", true);
        }
    }
}
