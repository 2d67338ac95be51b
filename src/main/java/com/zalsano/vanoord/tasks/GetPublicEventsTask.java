/*
 * Downloads the list of public events and mirrors it into the local database. doInBackground adds
 * the event code and the JSON and "Deny-Cache" headers, resolves the endpoint through ApiUrls,
 * parses the body as a JSON array and passes it to fetchPublicEvents. Any exception turns the task
 * result into false. For each event, fetchPublicEvents rebuilds the model, image, tag relations
 * and per-language localizations, keeping the local flags of a stored copy. It then deletes stored
 * public events that the response left out. Each method gets its own SQLiteDataHelper from
 * OpenHelperManager and releases it in a finally block, so the calls stay paired even when nested.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.text.TextUtils;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.EventLocalization;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.models.mainmodels.ImageModel;
import com.zalsano.vanoord.models.relations.TagsRelations;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.ImageUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPublicEventsTask extends BaseAsyncTask<Boolean> {

    public GetPublicEventsTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
        headers.put("Accept", "json");
        headers.put("Deny-Cache", "true");
        headers.put("Content-Type", "application/json");

        // This helper is needed only to look up the endpoint URL, and the finally block releases
        // it on success and on failure alike.
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            String urlResource = String.format("%s", ApiUrls.get(dataHelper, ApiUrls.PUBLIC_EVENTS));
            NetworkRequest request = new NetworkRequest(urlResource, null, NetworkRequest.Method.GET, headers);
            NetworkResponse networkResponse = Network.doRequest(request);
            String responseString = networkResponse.readResponse();

            // The body must be a top-level JSON array. Any other text throws JSONException, which
            // the catch below turns into false.
            JSONArray response = new JSONArray(responseString);
            fetchPublicEvents(response);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        return true;
    }

    /**
     * Writes every event in jArray, then removes stale public events. A JSON, date or SQL failure
     * part way through propagates to doInBackground, so the events after the failing one are not
     * written and the clean-up pass does not run.
     */
    private void fetchPublicEvents(JSONArray jArray) throws JSONException, ParseException, SQLException {
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<EventModel, Integer> eventDao = dataHelper.getEventsDAO();
            RuntimeExceptionDao<ImageModel, Integer> imageDao = dataHelper.getImageDAO();
            RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDao = dataHelper.getTagsRelationsDAO();

            // Holds every id seen in this response. After the loop it decides which stored public
            // events survive.
            Set<Integer> updatedIds = new HashSet<>();

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject eventObject = jArray.getJSONObject(i);

                EventModel model = new EventModel();

                // optInt returns 0 when "id" is missing or not numeric, so such an event is stored
                // under id 0.
                int id = eventObject.optInt("id");
                model.setId(id);
                updatedIds.add(id);

                // An absent or empty timestamp becomes null. A non-empty one that does not parse
                // throws ParseException and ends the whole run.
                model.setStartTime(!TextUtils.isEmpty(eventObject.optString("startTimeUtc"))?DateUtils.getContentPagesUTC().parse(eventObject.optString("startTimeUtc")): null);
                model.setEndTime(!TextUtils.isEmpty(eventObject.optString("endTimeUtc"))?DateUtils.getContentPagesUTC().parse(eventObject.optString("endTimeUtc")): null);
                model.setActionBarColor(eventObject.optString("actionBarColor"));
                model.setButtonsColor(eventObject.optString("buttonColor"));
                model.setCode(eventObject.optString("code"));
                model.setPrice(eventObject.optString("price"));
                // Every event from this endpoint is marked public, and the clean-up pass at the
                // end selects rows by this flag.
                model.setIsPublic(true);
                model.setRegistrationUrl(eventObject.optString("registrationLink", null));

                // Unlike the opt calls around it, getJSONObject throws when "address" is missing,
                // which fails the task.
                JSONObject address = eventObject.getJSONObject("address");
                // Missing coordinates default to 0.
                model.setLongitude((float) address.optDouble("longitude", 0));
                model.setLatitude((float) address.optDouble("latitude", 0));

                String street = address.optString("street");
                String postalCode = address.optString("postalCode");
                String city = address.optString("city");
                String country = address.optString("country");
                // The parts are joined according to which ones are present. For example, street
                // "Main 1", postal "1234 AB", city "Town" and country "NL" give "Main 1 - 1234 AB
                // - Town, NL". optString returns "" for absent keys, so isEmpty never sees null.
                String addressString = "";

                if (!street.isEmpty()) {
                    addressString += street;
                }

                if (!postalCode.isEmpty()) {
                    addressString += String.format((street.isEmpty()) ? "%s " : " - %s ", postalCode);
                }

                if (!city.isEmpty()) {
                    addressString += String.format((street.isEmpty() && postalCode.isEmpty()) ? "%s" : "- %s", city);
                }

                if (!country.isEmpty()) {
                    addressString += String.format((street.isEmpty() && postalCode.isEmpty() && city.isEmpty()) ? "%s" : ", %s", country);
                }

                // With a postal code, no city and a country, the text is "Main 1 - 1234 AB , NL".
                // This replacement turns it into "Main 1 - 1234 AB, NL".
                model.setAddress(addressString.replaceAll(" ,", ","));
                model.setWithoutContent(eventObject.optBoolean("withoutContent"));
                model.setLoginRequired(eventObject.optBoolean("loginRequired"));

                // The image id is stored on the event, and the image itself is saved through
                // ImageUtils only when the key is present.
                if (eventObject.has("image")) {
                    JSONObject imageJson = eventObject.getJSONObject("image");
                    int imageId = imageJson.optInt("id");
                    model.setImage(imageId);

                    ImageUtils.saveImage(imageJson.optString("url"), imageId, imageDao);
                }

                // Old localizations are cleared first, so an event sent without "localization"
                // ends up with none, and languages that were dropped disappear.
                removeLocalization(EventLocalization.class, model.getId());

                // The event's tag relations are deleted and then rebuilt from the event JSON. The
                // same literal 27 is passed to both calls and to the deletions at the end.
                DiffUpdateTask.deleteTagsRelations(27, id, tagsRelationsDao);
                DiffUpdateTask.fetchTagsRelations(27, id, eventObject, tagsRelationsDao);

                if (eventObject.has("localization")) {
                    JSONArray localizationArray = eventObject.getJSONArray("localization");

                    // The server sends one entry per locale and field pair. The map merges entries
                    // that share a locale into one EventLocalization, so "nl"/title and
                    // "nl"/description fill the same row. Locales outside
                    // Global.availableLanguages are skipped, and fields other than title and
                    // description are ignored.
                    HashMap<String, EventLocalization> localizationMap = new HashMap<>();

                    for (int j = 0; j < localizationArray.length(); j++) {
                        JSONObject localizationObject = localizationArray.getJSONObject(j);
                        String locale = localizationObject.optString("locale");
                        if (Global.availableLanguages.contains(locale)) {
                            EventLocalization localization = localizationMap.get(locale);
                            if (localization == null) {
                                localization = new EventLocalization();
                                localization.setOwnerId(model.getId());
                                localization.setLanguage(locale);
                                localizationMap.put(locale, localization);
                            }

                            String value = localizationObject.optString("value");
                            String field = localizationObject.optString("field");
                            if ("title".equals(field)) {
                                localization.setTitle(value);
                            } else if ("description".equals(field)) {
                                localization.setDescription(value);
                            }
                        }
                    }

                    // saveLocalization again deletes by owner before writing the merged rows.
                    saveLocalization(EventLocalization.class, localizationMap.values(), model.getId());
                }

                // keep local flags of the stored event
                EventModel eventModel = eventDao.queryForId(model.getId());
                // The new model starts from defaults, so these reads copy the download,
                // push-connection and favorite flags from the stored row. A new event gets false
                // for all three.
                model.setIsDownload(eventModel != null && eventModel.isDownload());
                model.setIsConnectionBetweenEventAndPushNotDeleted(eventModel != null && eventModel.isConnectionBetweenEventAndPushNotDeleted());
                model.setFavorite(eventModel != null && eventModel.isFavorite());

                // The row is keyed by the server id, so an existing row is overwritten and not
                // duplicated.
                eventDao.createOrUpdate(model);
            }

            // remove public events that were not returned by the server
            if (!updatedIds.isEmpty()) {
                // Only rows marked public are removed, so events stored with isPublic false are
                // untouched. Each removed event also loses its tag relations.
                List<EventModel> eventModels = dataHelper.getEventsDAO().queryForAll();
                for(EventModel eventModel : eventModels){
                    if(!updatedIds.contains(eventModel.getId()) && eventModel.isPublic()){
                        dataHelper.getEventsDAO().deleteById(eventModel.getId());
                        DiffUpdateTask.deleteTagsRelations(27, eventModel.getId(), tagsRelationsDao);
                    }
                }
            } else {
                // An empty response array means no public events remain, so every stored public
                // event and its tag relations are deleted.
                List<EventModel> eventModels = dataHelper.getEventsDAO().queryForAll();
                for(EventModel eventModel : eventModels){
                    if(eventModel.isPublic()){
                        dataHelper.getEventsDAO().deleteById(eventModel.getId());
                        DiffUpdateTask.deleteTagsRelations(27, eventModel.getId(), tagsRelationsDao);
                    }
                }
            }
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Deletes all rows of clazz whose "owner" column equals ownerId, then creates or updates each
     * entity. An empty collection leaves the owner with no rows. OpenHelperManager counts uses, so
     * this nested get and release leave the caller's helper open.
     */
    private <T extends BaseLocalization> void saveLocalization(Class<T> clazz, Collection<T> entities, int ownerId) {
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<T, ?> dao = dataHelper.getRuntimeExceptionDao(clazz);
            dao.delete(dao.queryForEq("owner", ownerId));
            for (T object : entities) {
                dao.createOrUpdate(object);
            }
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Same owner-based delete as saveLocalization, without writing anything back.
     */
    private <T extends BaseLocalization> void removeLocalization(Class<T> clazz, int ownerId) {
        SQLiteDataHelper dataHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<T, ?> dao = dataHelper.getRuntimeExceptionDao(clazz);
            dao.delete(dao.queryForEq("owner", ownerId));
        } finally {
            if (dataHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

}
