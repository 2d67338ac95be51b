package com.zalsano.vanoord.tasks;
import android.text.TextUtils;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.localization.ContentListLocalization;
import com.zalsano.vanoord.models.localization.ContentPageLocalization;
import com.zalsano.vanoord.models.localization.FloorLocalization;
import com.zalsano.vanoord.models.localization.PushNotificationsLocalization;
import com.zalsano.vanoord.models.localization.VideoItemLocalization;
import com.zalsano.vanoord.models.mainmodels.ContentListModel;
import com.zalsano.vanoord.models.mainmodels.ContentPageModel;
import com.zalsano.vanoord.models.mainmodels.FloorModel;
import com.zalsano.vanoord.models.mainmodels.ImageModel;
import com.zalsano.vanoord.models.mainmodels.LocationMapShape;
import com.zalsano.vanoord.models.mainmodels.ProgramTheme;
import com.zalsano.vanoord.models.mainmodels.PushNotificationModel;
import com.zalsano.vanoord.models.mainmodels.SubmoduleModel;
import com.zalsano.vanoord.models.mainmodels.VideoItemModel;
import com.zalsano.vanoord.models.relations.TagsRelations;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.FloorMapParser;
import com.zalsano.vanoord.utils.ImageUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
  private SQLiteDataHelper dbHelper;
  private int eventId;
  private boolean hasContentPageForEvent;
  private boolean updateNavigationContentList = false;
  private boolean updateNotificationsForUser = false;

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

  private void fetchVideoItems(JSONObject root) throws JSONException {
    JSONArray videoItems = root.getJSONArray("updated");
    JSONArray deleted = root.getJSONArray("deleted");

    RuntimeExceptionDao<VideoItemModel, Integer> videoItemModelDao = dbHelper.getVideoItemDAO();
    // Deletions run before updates, so an id listed in both arrays ends up stored again.
    for (int i = 0; i < deleted.length(); i++) {
      int idToDelete = deleted.getInt(i);
      videoItemModelDao.deleteById(idToDelete);
      removeLocalization(VideoItemLocalization.class, idToDelete);
    }

    for (int i = 0; i < videoItems.length(); i++) {
      JSONObject videoItem = videoItems.getJSONObject(i);
      JSONObject fields = videoItem.getJSONObject("fields");
      VideoItemModel videoItemModel = new VideoItemModel();
      videoItemModel.setId(fields.optInt("id"));
      videoItemModel.setLink(fields.optString("youtubeUrlLink"));
      videoItemModel.setIdentifier(fields.optString("youtubeId"));
      videoItemModel.setOrder(fields.optInt("order"));
      videoItemModel.setAlbum(fields.optInt("videoAlbumId"));
      videoItemModel.setImage(fields.optInt("logo-id"));

      // Old localization rows are cleared even when the item brings none, so a missing
      // "localization" key leaves the item with no translations.
      removeLocalization(VideoItemLocalization.class, videoItemModel.getId());

      if (fields.has("localization")) {
        HashMap<String, VideoItemLocalization> tasksLocalization = new HashMap<>();

        JSONArray localization = fields.getJSONArray("localization");
        for (int k = 0; k < localization.length(); k++) {
          JSONObject theLocalization = localization.getJSONObject(k);
          String theLanguage = theLocalization.optString("locale");
          // Locales the app does not offer are dropped; entries for one locale are merged into a
          // single row keyed by language.
          if (!Global.availableLanguages.contains(theLanguage))
            continue;

          VideoItemLocalization videoItemLocalization = tasksLocalization.get(theLanguage);
          if (videoItemLocalization == null) {
            videoItemLocalization = new VideoItemLocalization();
            videoItemLocalization.setOwnerId(videoItemModel.getId());
            videoItemLocalization.setLanguage(theLanguage);

            tasksLocalization.put(theLanguage, videoItemLocalization);
          }

          String theValue = theLocalization.optString("value");
          String theField = theLocalization.optString("field");
          if (theField.equals("title"))
            videoItemLocalization.setTitle(theValue);
        }

        saveLocaLization(VideoItemLocalization.class, tasksLocalization.values(), videoItemModel.getId());
      }

      videoItemModelDao.createOrUpdate(videoItemModel);
    }
  }

  private void fetchContentList(JSONObject json) throws JSONException, ParseException {
    JSONArray updated = json.getJSONArray("updated");
    JSONArray deleted = json.getJSONArray("deleted");

    RuntimeExceptionDao<ContentListModel, Integer> contentListModelDao = dbHelper.getContentListDao();
    RuntimeExceptionDao<SubmoduleModel, Integer> submoduleDao = dbHelper.getSubModuleDAO();

    for (int i = 0; i < deleted.length(); i++) {
      int idToDelete = deleted.getInt(i);
      contentListModelDao.deleteById(idToDelete);
      removeLocalization(ContentListLocalization.class, idToDelete);
      // Any deletion flags the navigation list for a refresh, even if the deleted entry was not in
      // it.
      updateNavigationContentList = true;
    }

    for (int i = 0; i < updated.length(); i++) {
      JSONObject contentListItem = updated.getJSONObject(i);
      JSONObject fields = contentListItem.getJSONObject("fields");

      ContentListModel contentListModel = new ContentListModel();
      contentListModel.setId(fields.optInt("id"));
      contentListModel.setImage(fields.optInt("logo-id"));
      contentListModel.setOrder(fields.optInt("order"));
      contentListModel.setContent(fields.optString("content"));
      // Missing "accountId" gives 0 and missing "parentId" gives -1, which marks a top-level
      // entry.
      contentListModel.setEventId(fields.optInt("accountId", 0));
      contentListModel.setParentId(fields.optInt("parentId", -1));

      // Unknown type values, including the default 0, fall through the switch and leave the
      // content type unset.
      int type = fields.optInt("type", 0);
      if (fields.has("submodule")) {
        JSONObject submodule = fields.getJSONObject("submodule");
        SubmoduleModel submoduleModel = new SubmoduleModel();
        submoduleModel.setId(submodule.getInt("id"));
        int actionType = submodule.optInt("actionType", 0);
        submoduleModel.setActionType(actionType);
        contentListModel.setSubmodule(submoduleModel.getId());

        // An existing submodule with this id is left unchanged, so a changed action type for it is
        // not stored.
        submoduleDao.createIfNotExists(submoduleModel);

        // This submodule action type affects the navigation content list
        if (actionType == 51)
          updateNavigationContentList = true;
      }

      switch (type) {
        case 1:
          contentListModel.setContentType(ContentListModel.ContentType.WEB_CONTAINER);
          break;
        case 2:
          contentListModel.setContentType(ContentListModel.ContentType.CONTENT_PAGE);
          break;
        case 3:
          contentListModel.setContentType(ContentListModel.ContentType.MODULE);
          break;
        case 4:
          contentListModel.setContentType(ContentListModel.ContentType.CONTENT_PAGE);
          break;
        case 5:
          contentListModel.setContentType(ContentListModel.ContentType.SPECIAL);
          break;
        case 6:
          contentListModel.setContentType(ContentListModel.ContentType.CATEGORY);
          break;
        case 7:
          contentListModel.setContentType(ContentListModel.ContentType.DIVIDER);
          break;
      }


      removeLocalization(ContentListLocalization.class, contentListModel.getId());

      if (fields.has("localization")) {
        HashMap<String, ContentListLocalization> contentListLocalizationHashMap = new HashMap<>();

        JSONArray localization = fields.getJSONArray("localization");
        for (int k = 0; k < localization.length(); k++) {
          JSONObject theLocalization = localization.getJSONObject(k);
          String theLanguage = theLocalization.optString("locale");
          if (!Global.availableLanguages.contains(theLanguage))
            continue;

          ContentListLocalization contentListLocalization = contentListLocalizationHashMap.get(theLanguage);
          if (contentListLocalization == null) {
            contentListLocalization = new ContentListLocalization();
            contentListLocalization.setOwnerId(contentListModel.getId());
            contentListLocalization.setLanguage(theLanguage);

            contentListLocalizationHashMap.put(theLanguage, contentListLocalization);
          }

          String theValue = theLocalization.optString("value");
          String theField = theLocalization.optString("field");
          if ("title".equals(theField))
            contentListLocalization.setTitle(theValue);
          else if ("brief-description".equals(theField)) {
          } else if ("full-description".equals(theField)) {
          }
        }

        saveLocaLization(ContentListLocalization.class, contentListLocalizationHashMap.values(), contentListModel.getId());
      }

      contentListModelDao.createOrUpdate(contentListModel);
    }
  }

  private void fetchNotifications(JSONObject json) throws JSONException, ParseException {
    JSONArray notifications = json.getJSONArray("updated");
    JSONArray deleted = json.getJSONArray("deleted");

    RuntimeExceptionDao<PushNotificationModel, Integer> pushNotificationsDao = dbHelper.getPushNotificationDao();
    for (int i = 0; i < deleted.length(); i++) {
      int idToDelete = deleted.getInt(i);
      pushNotificationsDao.deleteById(idToDelete);
      removeLocalization(PushNotificationsLocalization.class, idToDelete);
    }

    for (int i = 0; i < notifications.length(); i++) {
      JSONObject notification = notifications.getJSONObject(i);
      JSONObject fields = notification.getJSONObject("fields");

      int itemId = fields.optInt("id");
      PushNotificationModel pushNotificationModel = new PushNotificationModel();
      pushNotificationModel.setId(itemId);
      pushNotificationModel.setEventId(fields.optInt("accountId", 0));
      // Throws ParseException when "sentAtUtc" is missing or malformed, which aborts the whole
      // notification batch rather than just this item.
      pushNotificationModel.setTimeStamp(DateUtils.JSON.parse(fields.optString("sentAtUtc")).getTime());
      pushNotificationModel.setContentData(fields.optString("value"));
      // Top-level title and message are taken only when no localization array is sent; otherwise
      // text comes from the per-language rows saved below.
      if (!fields.has("localization")) {
        pushNotificationModel.setTitle(fields.optString("title"));
        pushNotificationModel.setMessage(fields.optString("message"));
      }

      pushNotificationModel.setContentActionType(fields.optInt("actionType", -1));
      // Every notification in this batch gets the same flag, taken from the task field at the time
      // of the call.
      pushNotificationModel.setForUser(updateNotificationsForUser);

      // Keeps the read state of an already stored notification, so re-sending one the user has
      // seen does not mark it unread again; only ids absent from the table start as new.
      try {
        QueryBuilder<PushNotificationModel, Integer> qb = pushNotificationsDao.queryBuilder();
        List<PushNotificationModel> notificationModels = qb.where().eq("_id", itemId).query();
        if (notificationModels.isEmpty())
          pushNotificationModel.setIsNew(true);
        else
          pushNotificationModel.setIsNew(notificationModels.get(0).isNew());
      } catch (Exception e) {
        e.printStackTrace();
      }

      removeLocalization(PushNotificationsLocalization.class, itemId);

      if (fields.has("localization")) {
        HashMap<String, PushNotificationsLocalization> pushNotificationsLocalizations = new HashMap<>();

        JSONArray localization = fields.getJSONArray("localization");
        for (int k = 0; k < localization.length(); k++) {
          JSONObject theLocalization = localization.getJSONObject(k);
          String theLanguage = theLocalization.optString("locale");
          if (!Global.availableLanguages.contains(theLanguage))
            continue;

          PushNotificationsLocalization pushNotificationsLocalization = pushNotificationsLocalizations.get(theLanguage);
          if (pushNotificationsLocalization == null) {
            pushNotificationsLocalization = new PushNotificationsLocalization();
            pushNotificationsLocalization.setOwnerId(itemId);
            pushNotificationsLocalization.setLanguage(theLanguage);

            pushNotificationsLocalizations.put(theLanguage, pushNotificationsLocalization);
          }

          String theValue = theLocalization.optString("value");
          String theField = theLocalization.optString("field");
          if (theField.equals("title"))
            pushNotificationsLocalization.setTitle(theValue);
          else if (theField.equals("message"))
            pushNotificationsLocalization.setMessage(theValue);
        }

        saveLocaLization(PushNotificationsLocalization.class, pushNotificationsLocalizations.values(), itemId);
      }

      pushNotificationsDao.createOrUpdate(pushNotificationModel);
    }
  }

  private void fetchProgramThemes(JSONObject json) throws JSONException {
    JSONArray programThemes = json.getJSONArray("updated");
    JSONArray deleted = json.getJSONArray("deleted");

    RuntimeExceptionDao<ProgramTheme, Integer> programThemeModelDao = dbHelper.getProgramThemeDAO();
    for (int i = 0; i < deleted.length(); i++) {
      int idToDelete = deleted.getInt(i);
      programThemeModelDao.deleteById(idToDelete);
    }

    for (int i = 0; i < programThemes.length(); i++) {
      JSONObject programTheme = programThemes.getJSONObject(i);
      JSONObject fields = programTheme.getJSONObject("fields");

      ProgramTheme programThemeModel = new ProgramTheme();
      programThemeModel.setColor(fields.optString("color-hex"));
      programThemeModel.setId(fields.optInt("id"));
      programThemeModelDao.createOrUpdate(programThemeModel);
    }
  }

  /**
   * Static so it can run outside this task with a given helper. Deleted ids only remove the image
   * file; the image row stays.
   */
  public static void fetchLogos(JSONObject root, SQLiteDataHelper dbHelper) throws JSONException {
    JSONArray logosToUpdate = root.getJSONArray("updated");
    JSONArray logosToDelete = root.getJSONArray("deleted");

    RuntimeExceptionDao<ImageModel, Integer> imageDao = dbHelper.getImageDAO();
    for (int i = 0; i < logosToDelete.length(); i++) {
      int imageIdToDelete = logosToDelete.getInt(i);
      ImageUtils.deleteImage(imageIdToDelete);
    }

    for (int i = 0; i < logosToUpdate.length(); i++) {
      JSONObject fields = logosToUpdate.getJSONObject(i).getJSONObject("fields");
      String logoUrl = fields.optString("link");
      // getInt throws when "id" is absent, aborting the remaining logos; the link may be empty.
      int logoId = fields.getInt("id");

      ImageModel imageModel = new ImageModel();
      imageModel.setId(logoId);
      imageModel.setUrl(logoUrl);

      // A failed download skips saving the row, so the database only lists images whose file was
      // written; the rest of the batch carries on.
      try {
        NetworkRequest request = new NetworkRequest(logoUrl);
        Network.downloadImage(ImageUtils.getImageFile(logoId), request);
        imageDao.createOrUpdate(imageModel);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void fetchContentPages(JSONObject json) throws JSONException, ParseException {
    JSONArray updated = json.getJSONArray("updated");
    JSONArray deleted = json.getJSONArray("deleted");

    RuntimeExceptionDao<ContentPageModel, Integer> contentPagesDao = dbHelper.getContentPagesDAO();

    RuntimeExceptionDao<TagsRelations, Integer> tagsRelationDAO = dbHelper.getTagsRelationsDAO();

    // Set from the size of "updated" alone, so a payload with only deletions reports no content
    // page even if older pages remain stored.
    hasContentPageForEvent = updated.length() != 0;

    for (int i = 0; i < deleted.length(); i++) {
      int idToDelete = deleted.getInt(i);
      contentPagesDao.deleteById(idToDelete);
      removeLocalization(ContentPageLocalization.class, idToDelete);
      // 1003 is the tag owner type used for content pages throughout this method.
      deleteTagsRelations(1003, idToDelete, tagsRelationDAO);
    }

    for (int i = 0; i < updated.length(); i++) {
      JSONObject updatedItem = updated.getJSONObject(i);
      JSONObject fields = updatedItem.getJSONObject("fields");

      ContentPageModel contentPageModel = new ContentPageModel();

      int accountId = fields.optInt("accountId", 0);
      int itemId = fields.getInt("id");
      contentPageModel.setId(itemId);
      contentPageModel.setCode(fields.optString("code"));
      contentPageModel.setLinkedIn(fields.optString("linkedinUrl"));
      contentPageModel.setTwitter(fields.optString("twitterUrl"));
      contentPageModel.setFacebook(fields.optString("facebookUrl"));
      contentPageModel.setPhone(fields.optString("phone"));
      contentPageModel.setEmail(fields.optString("email"));
      contentPageModel.setWebSite(fields.optString("websiteUrl"));
      contentPageModel.setPdfUrl(fields.optString("pdfUrl"));
      contentPageModel.setYoutube(fields.optString("youtube"));
      // A missing logo is stored as -1 and a missing order as Integer.MAX_VALUE so such pages sort
      // last.
      contentPageModel.setImage(fields.optInt("logo-id", -1));
      contentPageModel.setLocation(fields.optInt("locationId"));

      // getJSONObject requires an "address" object on every page; a page without one aborts the
      // batch.
      JSONObject address = fields.getJSONObject("address");
      // Missing coordinates become 0, not null.
      contentPageModel.setLongitude((float) address.optDouble("longitude", 0f));
      contentPageModel.setLatitude((float) address.optDouble("latitude", 0f));

      contentPageModel.setOrder(fields.optInt("order", Integer.MAX_VALUE));
      contentPageModel.setActionType(fields.optInt("actionType", 0));
      contentPageModel.setEventId(accountId);
      contentPageModel.setPrice(fields.optString("price"));
      contentPageModel.setContactPerson(fields.optString("contactPerson"));
      contentPageModel.setActionBarColor(fields.optString("actionBarColor"));
      contentPageModel.setButtonsColor(fields.optString("buttonColor"));

      // Times are parsed only when present; an empty string leaves the previous unset value rather
      // than failing.
      if (!fields.optString("startTimeUtc").isEmpty())
        contentPageModel.setStartTime(DateUtils.getContentPagesUTC().parse(fields.optString("startTimeUtc")));
      if (!fields.optString("endTimeUtc").isEmpty())
        contentPageModel.setEndTime(DateUtils.getContentPagesUTC().parse(fields.optString("endTimeUtc")));

      // Overwritten by every updated page, so after the loop this holds the account id of the last
      // page in the array, or stays unchanged when "updated" is empty.
      eventId = accountId;

      String street = address.optString("street");
      String postalCode = address.optString("postalCode");
      String city = address.optString("city");
      String country = address.optString("country");

      String fullAddress = "";
      if (!street.isEmpty())
        fullAddress += street;
      if (!postalCode.isEmpty())
        fullAddress += String.format(street.isEmpty() ? "%s " : " - %s ", postalCode);
      if (!city.isEmpty())
        fullAddress += String.format(street.isEmpty() && postalCode.isEmpty() ? "%s" : "- %s", city);
      if (!country.isEmpty())
        fullAddress += String.format(street.isEmpty() && postalCode.isEmpty() && city.isEmpty() ? "%s" : ", %s", country);

      // A postal code followed only by a country leaves "1234 , NL"; replacing " ," with "," turns
      // it into "1234, NL".
      contentPageModel.setAddress(fullAddress.replaceAll(" ,", ","));

      removeLocalization(ContentPageLocalization.class, contentPageModel.getId());

      // Replace the tag relations of this page
      deleteTagsRelations(1003, itemId, tagsRelationDAO);
      // Existing relations are removed first so tags dropped on the server do not linger on
      // re-sync.
      fetchTagsRelations(1003, itemId, fields, tagsRelationDAO);

      if (fields.has("localization")) {
        HashMap<String, ContentPageLocalization> tasksLocalization = new HashMap<>();

        JSONArray localization = fields.getJSONArray("localization");
        for (int k = 0; k < localization.length(); k++) {
          JSONObject theLocalization = localization.getJSONObject(k);
          String theLanguage = theLocalization.optString("locale");
          if (!Global.availableLanguages.contains(theLanguage))
            continue;

          ContentPageLocalization contentPageLocalization = tasksLocalization.get(theLanguage);
          if (contentPageLocalization == null) {
            contentPageLocalization = new ContentPageLocalization();
            contentPageLocalization.setOwnerId(contentPageModel.getId());
            contentPageLocalization.setLanguage(theLanguage);

            tasksLocalization.put(theLanguage, contentPageLocalization);
          }

          String theValue = theLocalization.optString("value");
          String theField = theLocalization.optString("field");
          if (theField.equals("title"))
            contentPageLocalization.setTitle(theValue);
          else if (theField.equals("description"))
            contentPageLocalization.setContent(theValue);
        }

        saveLocaLization(ContentPageLocalization.class, tasksLocalization.values(), contentPageModel.getId());
      }

      contentPagesDao.createOrUpdate(contentPageModel);
    }
  }

  private void fetchFloors(JSONObject root) throws JSONException {
    JSONArray updated = root.getJSONArray("updated");
    JSONArray deleted = root.getJSONArray("deleted");

    RuntimeExceptionDao<FloorModel, Integer> floorsDao = dbHelper.getFloorsDAO();
    RuntimeExceptionDao<LocationMapShape, Integer> mapDao = dbHelper.getLocationMapShapeDAO();

    for (int i = 0; i < deleted.length(); i++) {
      int idToDelete = deleted.getInt(i);
      floorsDao.deleteById(idToDelete);
      removeLocalization(FloorLocalization.class, idToDelete);
      // Map shapes reference the floor by id and are removed with it, since the floor delete does
      // not cascade to them.
      List<LocationMapShape> shapes = mapDao.queryForEq("floor", idToDelete);
      mapDao.delete(shapes);
    }

    for (int i = 0; i < updated.length(); i++) {
      FloorModel floor = new FloorModel();
      JSONObject item = updated.getJSONObject(i);
      JSONObject fields = item.getJSONObject("fields");

      floor.setId(fields.optInt("id"));
      floor.setBuilding(fields.optInt("building"));
      floor.setOrder(fields.optInt("order", Integer.MAX_VALUE));
      floor.setCode(fields.optString("code"));
      floor.setMap(fields.optString("map"));
      floor.setOverview(fields.optBoolean("isOverview", false));
      // Missing scale defaults to 1 so drawing code keeps shape sizes as given.
      floor.setMapScale((float) fields.optDouble("mapScale", 1));

      // Old shapes are always cleared before the map is fetched, so a failed download leaves the
      // floor with no shapes until the next update.
      List<LocationMapShape> shapes = mapDao.queryForEq("floor", floor.getId());
      mapDao.delete(shapes);
      removeLocalization(FloorLocalization.class, floor.getId());

      // Map download and parsing errors are caught here so one bad floor map does not stop the
      // other floors or the save below.
      if (!TextUtils.isEmpty(floor.getMap())) {
        try {
          NetworkRequest request = new NetworkRequest(floor.getMap());
          String floorMapJSON = Network.doRequest(request).readResponse();

          FloorMapParser parser = new FloorMapParser(floorMapJSON);
          String backgroundImage = parser.getImageLink();
          if (!TextUtils.isEmpty(backgroundImage))
            Network.downloadImage(true, ImageUtils.getImageFileForFloor(floor.getId()), new NetworkRequest(backgroundImage));

          for (LocationMapShape newShape : parser.getShapes(floor.getId()))
            mapDao.createOrUpdate(newShape);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      if (fields.has("localization")) {
        HashMap<String, FloorLocalization> tasksLocalization = new HashMap<>();

        JSONArray localization = fields.getJSONArray("localization");
        for (int k = 0; k < localization.length(); k++) {
          JSONObject theLocalization = localization.getJSONObject(k);
          String theLanguage = theLocalization.optString("locale");
          if (!Global.availableLanguages.contains(theLanguage))
            continue;

          FloorLocalization floorLocalization = tasksLocalization.get(theLanguage);
          if (floorLocalization == null) {
            floorLocalization = new FloorLocalization();
            floorLocalization.setOwnerId(floor.getId());
            floorLocalization.setLanguage(theLanguage);

            tasksLocalization.put(theLanguage, floorLocalization);
          }

          String theValue = theLocalization.optString("value");
          String theField = theLocalization.optString("field");
          if (theField.equals("title"))
            floorLocalization.setTitle(theValue);
        }

        saveLocaLization(FloorLocalization.class, tasksLocalization.values(), floor.getId());
      }

      // Saved last so the floor row is written even when its map could not be loaded.
      floorsDao.createOrUpdate(floor);
    }
  }
}
