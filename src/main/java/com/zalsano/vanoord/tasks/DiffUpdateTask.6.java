package com.zalsano.vanoord.tasks;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.localization.CategoryLocalization;
import com.zalsano.vanoord.models.localization.NoveltiesLocalization;
import com.zalsano.vanoord.models.localization.RangeLocalization;
import com.zalsano.vanoord.models.localization.TouristicInfoLocalization;
import com.zalsano.vanoord.models.mainmodels.ActionModel;
import com.zalsano.vanoord.models.mainmodels.CategoryModel;
import com.zalsano.vanoord.models.mainmodels.GeoLocationModel;
import com.zalsano.vanoord.models.mainmodels.MapIconModel;
import com.zalsano.vanoord.models.mainmodels.NoveltiesModel;
import com.zalsano.vanoord.models.mainmodels.RangeModel;
import com.zalsano.vanoord.models.mainmodels.TouristInfoModel;
import com.zalsano.vanoord.models.relations.ActionNearBy;
import com.zalsano.vanoord.models.relations.ItemRelations;
import com.zalsano.vanoord.models.relations.PdfRelations;
import com.zalsano.vanoord.models.relations.ProgramsTourists;
import com.zalsano.vanoord.models.relations.TagsRelations;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies a server diff to the local database. Every section is a JSON object with an "updated"
 * array and a "deleted" array. Rows listed in "deleted" are removed first, then each entry in
 * "updated" is written again.
 */
public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
    /**
     * Result of one update run: whether it succeeded, and the event id it ran for.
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

    private SQLiteDataHelper dbHelper;

    /**
     * Both "updated" and "deleted" must be present, because getJSONArray throws JSONException when
     * a key is missing. An empty array just skips its loop.
     */
    public void fetchNovelties(JSONObject jsonData) throws Exception {
        JSONArray updated = jsonData.getJSONArray("updated");
        JSONArray deleted = jsonData.getJSONArray("deleted");

        RuntimeExceptionDao<NoveltiesModel, Integer> noveltiesDao = dbHelper.getNoveltiesDAO();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDao = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDao = dbHelper.getItemRelationsDAO();

        NoveltiesModel model;

        // Type 13 is the novelty; related types: 1 schedules, 2 exhibitors, 3 locations, 4 speakers
        for (int i = 0; i < deleted.length(); i++) {
            int deleteid = deleted.getInt(i);
            noveltiesDao.deleteById(deleteid);
            removeLocalization(NoveltiesLocalization.class, deleteid);
            deleteTagsRelations(13, deleteid, tagsRelationsDao);
            deleteItemRelations(13, 3, deleteid, true, itemRelationsDao);
            deleteItemRelations(13, 2, deleteid, true, itemRelationsDao);
            deleteItemRelations(13, 4, deleteid, true, itemRelationsDao);
            deleteItemRelations(13, 1, deleteid, true, itemRelationsDao);
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject item = updated.getJSONObject(i);
            JSONObject fields = item.getJSONObject("fields");
            model = new NoveltiesModel();
            // getInt throws when "id" is missing, so an entry without an id aborts the whole
            // section instead of being stored as id 0.
            int noveltyId = fields.getInt("id");

            model.setId(noveltyId);
            model.setImage(fields.optInt("logo-id"));
            model.setLink(fields.optString("linkToJuryReport"));
            // A missing rating is stored as -1 rather than 0.
            model.setRange(fields.optInt("ratingId", -1));
            model.setOrder(fields.optInt("order"));
            model.setYoutube(fields.optString("youtubeUrlLink"));

            // Old localization and relations are cleared before they are re-read from the payload.
            // A link dropped on the server therefore also disappears here. The update replaces
            // these rows, it does not merge them.
            removeLocalization(NoveltiesLocalization.class, noveltyId);
            deleteTagsRelations(13, noveltyId, tagsRelationsDao);
            deleteItemRelations(13, 3, noveltyId, true, itemRelationsDao);
            deleteItemRelations(13, 2, noveltyId, true, itemRelationsDao);
            deleteItemRelations(13, 4, noveltyId, true, itemRelationsDao);
            deleteItemRelations(13, 1, noveltyId, true, itemRelationsDao);

            // Relations are rebuilt only after the deletes above. Swapping the two steps would
            // wipe the rows that were just created.
            fetchTagsRelations(13, noveltyId, fields, tagsRelationsDao);
            fetchItemRelations("exhibitors", 13, 2, noveltyId, fields, true, itemRelationsDao);
            fetchItemRelations("speakers", 13, 4, noveltyId, fields, true, itemRelationsDao);
            fetchItemRelations("schedules", 13, 1, noveltyId, fields, true, itemRelationsDao);
            // Locations come through the array variant of the helper, unlike the other relation
            // kinds.
            fetchItemRelationsFromArray("locations", 13, 3, noveltyId, fields, true, itemRelationsDao);

            if (fields.has("localization")) {
                // The payload has one entry per (locale, field) pair. The map collects them into a
                // single localization row per locale. For example, "en" entries for title,
                // briefDescription and fullDescription become one "en" row with all three texts.
                HashMap<String, NoveltiesLocalization> noveltiesLocalizationHashMap = new HashMap<>();
                JSONArray locArr = fields.getJSONArray("localization");
                for (int j = 0; j < locArr.length(); j++) {
                    JSONObject rangeLocItem = locArr.getJSONObject(j);
                    String locKey = rangeLocItem.optString("locale");
                    // Locales outside Global.availableLanguages are dropped. An entry with no
                    // "locale" gives an empty key and is kept only if that key is in the list.
                    if (Global.availableLanguages.contains(locKey)) {
                        NoveltiesLocalization rangeLocalization = noveltiesLocalizationHashMap.get(locKey);
                        if (rangeLocalization == null) {
                            rangeLocalization = new NoveltiesLocalization();
                            rangeLocalization.setOwnerId(noveltyId);
                            rangeLocalization.setLanguage(locKey);
                            noveltiesLocalizationHashMap.put(locKey, rangeLocalization);
                        }
                        String locTitle = rangeLocItem.optString("value");
                        String locField = rangeLocItem.optString("field");
                        // Unknown field names are ignored. If the same field appears twice for one
                        // locale, the later value wins.
                        if (locField.equals("title"))
                            rangeLocalization.setTitle(locTitle);
                        else if (locField.equals("briefDescription"))
                            rangeLocalization.setBriefDescription(locTitle);
                        else if (locField.equals("fullDescription"))
                            rangeLocalization.setFullDescription(locTitle);
                    }
                }
                // Runs only when "localization" is present. Without it, the item keeps no
                // localization, because it was already removed above.
                saveLocaLization(NoveltiesLocalization.class, noveltiesLocalizationHashMap.values(), noveltyId);
            }
            // Keep the locally stored favorite and visited flags
            NoveltiesModel existingNovModel = noveltiesDao.queryForId(model.getId());
            // A new item (no stored row) starts as not favorite and not visited.
            model.setFavorite(existingNovModel != null && existingNovModel.isFavorite());
            model.setVisited(existingNovModel != null && existingNovModel.isVisited());
            noveltiesDao.createOrUpdate(model);
        }
    }

    public void fetchRanges(JSONObject jsonData) throws Exception {
        JSONArray updated = jsonData.getJSONArray("updated");
        JSONArray deleted = jsonData.getJSONArray("deleted");

        RuntimeExceptionDao<RangeModel, Integer> rangesDao = dbHelper.getRangesDAO();
        RangeModel model;

        for (int i = 0; i < deleted.length(); i++) {
            int deletedId = deleted.getInt(i);
            rangesDao.deleteById(deletedId);
            removeLocalization(RangeLocalization.class, deletedId);
        }
        for (int i = 0; i < updated.length(); i++) {
            JSONObject item = updated.getJSONObject(i);
            JSONObject fields = item.getJSONObject("fields");
            model = new RangeModel();
            model.setId(fields.getInt("id"));
            model.setImage(fields.optInt("logo-id"));
            model.setValue(fields.optInt("value"));

            // Localization is removed even when the payload has no "localization" key, so the
            // range then ends up with none.
            removeLocalization(RangeLocalization.class, model.getId());
            if (fields.has("localization")) {
                HashMap<String, RangeLocalization> rangeLocalizationHashMap = new HashMap<String, RangeLocalization>();
                JSONArray locArr = fields.getJSONArray("localization");
                for (int j = 0; j < locArr.length(); j++) {
                    JSONObject rangeLocItem = locArr.getJSONObject(j);
                    String locKey = rangeLocItem.optString("locale");
                    if (Global.availableLanguages.contains(locKey)) {
                        RangeLocalization rangeLocalization = rangeLocalizationHashMap.get(locKey);
                        if (rangeLocalization == null) {
                            rangeLocalization = new RangeLocalization();
                            rangeLocalization.setOwnerId(model.getId());
                            rangeLocalization.setLanguage(locKey);
                            rangeLocalizationHashMap.put(locKey, rangeLocalization);
                        }
                        String locTitle = rangeLocItem.optString("value");
                        String locField = rangeLocItem.optString("field");
                        // Ranges use only the "alias" field. Every other field is ignored.
                        if (locField.equals("alias"))
                            rangeLocalization.setAlias(locTitle);
                    }
                }
                saveLocaLization(RangeLocalization.class, rangeLocalizationHashMap.values(), model.getId());
            }
            rangesDao.createOrUpdate(model);
        }
    }

    private void fetchTouristInfo(JSONObject jsonData) throws JSONException {
        JSONArray updated = jsonData.getJSONArray("updated");
        JSONArray deleted = jsonData.getJSONArray("deleted");

        RuntimeExceptionDao<TouristInfoModel, Integer> touristInfoDao = dbHelper.getTouristDAO();
        RuntimeExceptionDao programsTouristsDao = dbHelper.getProgramsTouristsDAO();
        RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDao = dbHelper.getTagsRelationsDAO();
        RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDao = dbHelper.getItemRelationsDAO();
        RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao = dbHelper.getPdfRelationsDao();

        TouristInfoModel model;

        // Type 15 is the tourist info item
        List<Integer> pdfIdsToRemove = new ArrayList<>();
        for (int i = 0; i < deleted.length(); i++) {
            int delId = deleted.getInt(i);
            touristInfoDao.deleteById(delId);
            removeLocalization(TouristicInfoLocalization.class, delId);
            // Deletes every program link whose "tourist" column matches this id.
            programsTouristsDao.delete(programsTouristsDao.queryForEq("tourist", delId));
            deleteTagsRelations(15, delId, tagsRelationsDao);
            // Related items here are tourist infos themselves (type 15 to 15).
            deleteItemRelations(15, 15, delId, true, itemRelationsDao);
            pdfIdsToRemove.addAll(deletePdfRelations(15, delId, pdfRelationsDao));
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject item = updated.getJSONObject(i);
            JSONObject fields = item.getJSONObject("fields");
            // optInt gives 0 when "id" is missing, so such an entry is stored under id 0 and not
            // rejected.
            int id = fields.optInt("id");
            model = new TouristInfoModel();

            model.setId(id);
            model.setOrder(fields.optInt("order"));
            // A missing logo is stored as -1.
            model.setImage(fields.optInt("logo-id", -1));
            model.setMapIcon(fields.optInt("mapIconId"));
            model.setWebSite(fields.optString("website"));
            model.setEMail(fields.optString("email"));
            model.setPhone(fields.optString("phone"));
            model.setAddress(fields.optString("address"));
            // Missing coordinates default to 0. The double is narrowed to float, which keeps about
            // 7 significant digits. For example, 52.3702157 is stored as roughly 52.37022.
            model.setLatitude((float) fields.optDouble("latitude", 0));
            model.setLongitude((float) fields.optDouble("longitude", 0));
            model.setYoutube(fields.optString("youtubeUrlLink"));
            model.setPdfUrl(fields.optString("pdfUrl"));
            model.setCategory(fields.optInt("categoryId"));
            model.setAltitude(fields.optInt("altitude", 0));
            // When the flags are absent, the item is shown in the info list and hidden from the
            // POI list.
            model.setDisplayInInfoList(fields.optBoolean("displayInInfoList", true));
            model.setDisplayInPoiList(fields.optBoolean("displayInPoiList", false));
            model.setStatus(fields.optInt("crowdStatus", 0));

            // Old tags, relations, localization, program links and PDF links are cleared before
            // the rebuild below. This keeps the stored set equal to the payload.
            deleteTagsRelations(15, id, tagsRelationsDao);
            deleteItemRelations(15, 15, id, true, itemRelationsDao);
            removeLocalization(TouristicInfoLocalization.class, model.getId());
            programsTouristsDao.delete(programsTouristsDao.queryForEq("tourist", model.getId()));
            pdfIdsToRemove.addAll(deletePdfRelations(15, id, pdfRelationsDao));

            // Runs after deletePdfRelations has added this item's old PDF ids to pdfIdsToRemove.
            fetchPdfRelations(getContext(), dbHelper, 15, id, fields, pdfRelationsDao, pdfIdsToRemove);
            fetchTagsRelations(15, model.getId(), fields, tagsRelationsDao);
            fetchItemRelations("touristicInfosA", 15, 15, id, fields, true, itemRelationsDao);

            if (fields.has("schedules")) {
                JSONArray schedules = fields.optJSONArray("schedules");
                for (int j2 = 0; j2 < schedules.length(); j2++) {
                    ProgramsTourists programsTourists = new ProgramsTourists();
                    JSONObject sched = schedules.getJSONObject(j2);
                    programsTourists.setProgram(sched.optInt("id"));
                    // The program link stores the tourist info id through setPerson.
                    programsTourists.setPerson(model.getId());
                    // "order" defaults to 0 when it is absent.
                    programsTourists.setSequenceNumber(sched.optInt("order"));
                    programsTouristsDao.createOrUpdate(programsTourists);
                }
            }

            if (fields.has("localization")) {
                HashMap<String, TouristicInfoLocalization> infoLocalizationHashMap = new HashMap<>();
                JSONArray locArr = fields.getJSONArray("localization");
                for (int j2 = 0; j2 < locArr.length(); j2++) {
                    JSONObject rangeLocItem = locArr.getJSONObject(j2);
                    String locKey = rangeLocItem.optString("locale");
                    if (Global.availableLanguages.contains(locKey)) {
                        TouristicInfoLocalization infoLocalization = infoLocalizationHashMap.get(locKey);
                        if (infoLocalization == null) {
                            infoLocalization = new TouristicInfoLocalization();
                            infoLocalization.setOwnerId(model.getId());
                            infoLocalization.setLanguage(locKey);
                            infoLocalizationHashMap.put(locKey, infoLocalization);
                        }
                        String locTitle = rangeLocItem.optString("value");
                        String locField = rangeLocItem.optString("field");
                        if (locField.equals("title"))
                            infoLocalization.setTitle(locTitle);
                        else if (locField.equals("briefDescription"))
                            infoLocalization.setBriefDescription(locTitle);
                        else if (locField.equals("fullDescription"))
                            infoLocalization.setFullDescription(locTitle);
                    }
                }
                saveLocaLization(TouristicInfoLocalization.class, infoLocalizationHashMap.values(), model.getId());
            }

            // Keep the locally stored favorite flag
            TouristInfoModel existingInfoModel = touristInfoDao.queryForId(model.getId());
            model.setFavorite(existingInfoModel != null && existingInfoModel.isFavorite());
            touristInfoDao.createOrUpdate(model);
        }
    }

    private void fetchCategories(JSONObject jsonData) throws JSONException {
        JSONArray updated = jsonData.getJSONArray("updated");
        JSONArray deleted = jsonData.getJSONArray("deleted");

        RuntimeExceptionDao<CategoryModel, Integer> categoriesDAO = dbHelper.getCategoriesDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int deleteId = deleted.getInt(i);
            categoriesDAO.deleteById(deleteId);
            removeLocalization(CategoryLocalization.class, deleteId);
        }
        for (int i = 0; i < updated.length(); i++) {
            JSONObject item = updated.getJSONObject(i);
            JSONObject fields = item.getJSONObject("fields");
            CategoryModel categoryModel = new CategoryModel();

            // A missing id becomes 0.
            categoryModel.setId(fields.optInt("id"));
            categoryModel.setOrder(fields.optInt("order"));
            categoryModel.setImage(fields.optInt("logo-id", -1));

            // Localization is cleared before the optional rebuild, so a category without
            // "localization" keeps no titles.
            removeLocalization(CategoryLocalization.class, categoryModel.getId());
            if (fields.has("localization")) {
                HashMap<String, CategoryLocalization> categoryLocalizationHashMap = new HashMap<String, CategoryLocalization>();
                JSONArray locArr = fields.getJSONArray("localization");
                for (int j = 0; j < locArr.length(); j++) {
                    JSONObject rangeLocItem = locArr.getJSONObject(j);
                    String locKey = rangeLocItem.optString("locale");
                    if (Global.availableLanguages.contains(locKey)) {
                        CategoryLocalization categoryLocalization = categoryLocalizationHashMap.get(locKey);
                        if (categoryLocalization == null) {
                            categoryLocalization = new CategoryLocalization();
                            categoryLocalization.setOwnerId(categoryModel.getId());
                            categoryLocalization.setLanguage(locKey);
                            categoryLocalizationHashMap.put(locKey, categoryLocalization);
                        }
                        String locTitle = rangeLocItem.optString("value");
                        String locField = rangeLocItem.optString("field");
                        // Categories use only the "title" field.
                        if (locField.equals("title"))
                            categoryLocalization.setTitle(locTitle);
                    }
                }
                saveLocaLization(CategoryLocalization.class, categoryLocalizationHashMap.values(), categoryModel.getId());
            }
            categoriesDAO.createOrUpdate(categoryModel);

        }
    }

    /**
     * Map icons have no localization or relations, so only the icon row itself is deleted or
     * written.
     */
    private void fetchMapIcons(JSONObject jsonData) throws JSONException {
        JSONArray updated = jsonData.getJSONArray("updated");
        JSONArray deleted = jsonData.getJSONArray("deleted");
        RuntimeExceptionDao<MapIconModel, Integer> mapIconsDAO = dbHelper.getMapIconsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            mapIconsDAO.deleteById(deleted.getInt(i));
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject item = updated.getJSONObject(i);
            JSONObject fields = item.getJSONObject("fields");
            MapIconModel mapIconModel = new MapIconModel();
            mapIconModel.setId(fields.optInt("id"));
            mapIconModel.setImage(fields.optInt("logo-id"));

            mapIconsDAO.createOrUpdate(mapIconModel);


        }
    }

    /**
     * Geo locations are stored as flat rows, and "action_id" defaults to 0.
     */
    private void fetchGeoLocations(JSONObject jsonData) throws JSONException {
        JSONArray updated = jsonData.getJSONArray("updated");
        JSONArray deleted = jsonData.getJSONArray("deleted");

        RuntimeExceptionDao<GeoLocationModel, Integer> mapIconsDAO = dbHelper.getGeoLocationsDAO();

        for (int i = 0; i < deleted.length(); i++) {
            mapIconsDAO.deleteById(deleted.getInt(i));
        }
        for (int i = 0; i < updated.length(); i++) {
            JSONObject item = updated.getJSONObject(i);
            JSONObject fields = item.getJSONObject("fields");
            GeoLocationModel geoLocationModel = new GeoLocationModel();
            geoLocationModel.setId(fields.optInt("id"));
            // Coordinates default to 0 and are narrowed to float.
            geoLocationModel.setLongitude((float) fields.optDouble("longitude", 0));
            geoLocationModel.setLatitude((float) fields.optDouble("latitude", 0));
            geoLocationModel.setRadius(fields.optInt("radius", 0));
            geoLocationModel.setActionId(fields.optInt("action_id", 0));
            mapIconsDAO.createOrUpdate(geoLocationModel);


        }
    }

    /**
     * Actions own their nearby rows. These are deleted by actionId together with the action and
     * rebuilt on every update.
     */
    private void fetchActions(JSONObject jsonData) throws JSONException, SQLException {
        JSONArray updated = jsonData.getJSONArray("updated");
        JSONArray deleted = jsonData.getJSONArray("deleted");

        RuntimeExceptionDao<ActionModel, Integer> actionsDAO = dbHelper.getActionsDAO();
        RuntimeExceptionDao<ActionNearBy, Integer> actionNearByDAO = dbHelper.getActionNearByDAO();

        for (int i = 0; i < deleted.length(); i++) {
            int deleteId = deleted.getInt(i);
            actionsDAO.deleteById(deleteId);

            DeleteBuilder<ActionNearBy, Integer> actionNearbyDeleteStmt = actionNearByDAO.deleteBuilder();
            // "in" with a single value matches rows whose actionId equals deleteId.
            actionNearbyDeleteStmt.where().in("actionId", deleteId);
            actionNearbyDeleteStmt.delete();
        }

        for (int i = 0; i < updated.length(); i++) {
            JSONObject item = updated.getJSONObject(i);
            JSONObject fields = item.getJSONObject("fields");
            ActionModel actionModel = new ActionModel();

            int actionId = fields.optInt("id");
            actionModel.setId(actionId);
            // Message and title default to an empty string, while the link defaults to null.
            actionModel.setActionMessage(fields.optString("actionMessage", ""));
            actionModel.setActionTitle(fields.optString("actionTitle", ""));
            actionModel.setLink(fields.optString("actionUrl", null));
            // A missing content page is stored as -1.
            actionModel.setContentPageId(fields.optInt("contentPageId", -1));
            actionModel.setRepeatable(fields.optBoolean("isRepeatable"));
            actionModel.setRepeatInterval(fields.optInt("repeatInterval"));
            actionModel.setNeedSaveNotificationToDb(fields.optBoolean("displayInList"));
            actionModel.setModuleActionType(fields.optInt("moduleActionType", 0));
            actionModel.setModuleItemId(fields.optString("moduleItemId"));
            // An absent "actionType" is looked up as -1.
            actionModel.setActionType(ActionModel.ActionType.getActionTypeByIntValue(fields.optInt("actionType", -1)));


            // Old nearby rows are removed before the rebuild from "modules". An update without
            // "modules" therefore leaves the action with no nearby rows.
            DeleteBuilder<ActionNearBy, Integer> actionNearbyDeleteStmt = actionNearByDAO.deleteBuilder();
            actionNearbyDeleteStmt.where().in("actionId", actionId);
            actionNearbyDeleteStmt.delete();

            if (fields.has("modules")) {
                JSONArray modules = fields.getJSONArray("modules");

                for (int ii = 0; ii < modules.length(); ii++) {
                    JSONObject moduleItem = modules.getJSONObject(ii);
                    // Each module's actionType applies to every item id listed in that module.
                    // "items" is required and getJSONArray throws when it is missing.
                    int actionType = moduleItem.optInt("actionType");
                    JSONArray items = moduleItem.getJSONArray("items");
                    for (int j = 0; j < items.length(); j++) {
                        ActionNearBy actionNearBy = new ActionNearBy();
                        actionNearBy.setActionType(actionType);
                        actionNearBy.setActionId(actionId);
                        actionNearBy.setItemId(items.getInt(j));
                        actionNearByDAO.createOrUpdate(actionNearBy);
                    }
                }
            }

            // The action row is written last, after its nearby rows have been rebuilt.
            actionsDAO.createOrUpdate(actionModel);


        }
    }

}
