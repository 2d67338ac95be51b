package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.text.TextUtils;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.LabelsModelLocalization;
import com.zalsano.vanoord.models.mainmodels.LabelsModel;
import com.zalsano.vanoord.models.mainmodels.MyContent;
import com.zalsano.vanoord.models.mainmodels.PdfModel;
import com.zalsano.vanoord.models.mainmodels.Ratings;
import com.zalsano.vanoord.models.relations.ItemRelations;
import com.zalsano.vanoord.models.relations.Localizations;
import com.zalsano.vanoord.models.relations.PdfRelations;
import com.zalsano.vanoord.models.relations.TagsRelations;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.ConfigUnits;
import com.zalsano.vanoord.utils.FilesUtils;
import com.zalsano.vanoord.utils.LocalConfigUnits;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
	private int eventId = 0;
	private SQLiteDataHelper dbHelper;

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

	public static enum Mode {
		DIFF_UPDATE, PRIVATE_EVENT, PUBLIC_EVENT
	}

	private void fetchRatings(JSONObject json) throws JSONException {
		// getJSONArray throws when "updated" or "deleted" is missing, so both keys are required.
		JSONArray updatedArray = json.getJSONArray("updated");
		JSONArray deletedArray = json.getJSONArray("deleted");

		RuntimeExceptionDao<Ratings, Integer> ratingsDAO = dbHelper.getRatingsDAO();
		RuntimeExceptionDao<Localizations, Integer> localizationsDAO = dbHelper.getLocalizationsDAO();

		// Deletions run before updates, so an id that appears in both lists ends up stored.
		for (int i = 0; i < deletedArray.length(); i++) {
			int id = deletedArray.getInt(i);
			ratingsDAO.deleteById(id);
			// Deleted ids that are not stored are harmless: deleteById and the localization delete
			// match no rows.
			deleteLocalizations(1004, id, localizationsDAO);
		}

		for (int i = 0; i < updatedArray.length(); i++) {
			JSONObject jsonItem = updatedArray.getJSONObject(i);
			JSONObject fields = jsonItem.getJSONObject("fields");
			int id = fields.optInt("id");
			Ratings ratings = new Ratings();
			// Items without an order sort last, because they get Integer.MAX_VALUE.
			ratings.setOrder(fields.optInt("order", Integer.MAX_VALUE));
			ratings.setId(id);
			ratings.setStarsCount(fields.optInt("starsCount", 1));

			// Localizations are replaced rather than merged, so a language dropped by the server
			// is also dropped locally.
			deleteLocalizations(1004, id, localizationsDAO);
			fetchLocalizations(1004, id, fields, "title", null, localizationsDAO);

			ratingsDAO.createOrUpdate(ratings);
		}

	}

	private void fetchLabels(JSONObject json) throws JSONException, SQLException {
		JSONArray updatedArray = json.getJSONArray("updated");
		JSONArray deletedArray = json.getJSONArray("deleted");

		RuntimeExceptionDao<LabelsModel, Integer> labelsModelDAO = dbHelper.getLabelsDao();
		RuntimeExceptionDao<LabelsModelLocalization, Integer> localizationDAO =
				dbHelper.getRuntimeExceptionDao(LabelsModelLocalization.class);

		// An empty deleted array skips this step, so no IN clause is built with an empty list.
		if (deletedArray.length() > 0) {
			Integer[] deletedIds = new Integer[deletedArray.length()];
			for (int i = 0; i < deletedIds.length; i++) {
				deletedIds[i] = deletedArray.getInt(i);
			}

			DeleteBuilder<LabelsModel, Integer> labelsModelDeletionQuery = labelsModelDAO.deleteBuilder();
			labelsModelDeletionQuery.where().in("_id", deletedIds);
			labelsModelDeletionQuery.delete();

			// Localization rows are linked through "owner", so they are removed with the same ids
			// as their labels.
			DeleteBuilder labelsModelLocalizationsDeletionQuery = localizationDAO.deleteBuilder();
			labelsModelLocalizationsDeletionQuery.where().in("owner", deletedIds);
			labelsModelLocalizationsDeletionQuery.delete();
		}

		for (int i = 0; i < updatedArray.length(); i++) {
			JSONObject jsonItem = updatedArray.getJSONObject(i);
			JSONObject fields = jsonItem.getJSONObject("fields");

			LabelsModel labelsModel = new LabelsModel();
			labelsModel.setId(fields.optInt("id"));
			labelsModel.setImage(fields.optInt("logo-id", -1));
			labelsModel.setKey(fields.optString("key", ""));

			// delete old localization
			DeleteBuilder labelsModelLocalizationsDeletionQuery = localizationDAO.deleteBuilder();
			labelsModelLocalizationsDeletionQuery.where().eq("owner", labelsModel.getId());
			labelsModelLocalizationsDeletionQuery.delete();

			// fetch localization
			if (fields.has("localization")) {
				// Without a "localization" key, the label ends up with no localization rows,
				// because they were deleted above.
				HashMap<String, LabelsModelLocalization> localizationMap =
						new HashMap<String, LabelsModelLocalization>();
				JSONArray localizationsArray = fields.getJSONArray("localization");
				for (int j = 0; j < localizationsArray.length(); j++) {
					JSONObject jsonLoc = localizationsArray.getJSONObject(j);
					String lang = jsonLoc.optString("locale");

					// if the language is not in our available list, skip it
					if(!Global.availableLanguages.contains(lang)) continue;

					// The server sends one entry per field and locale. Entries are grouped into
					// one row per language.
					LabelsModelLocalization localization = localizationMap.get(lang);
					if (localization == null) {
						localization = new LabelsModelLocalization();
						localization.setOwnerId(labelsModel.getId());
						localization.setLanguage(lang);
						localizationMap.put(lang, localization);
					}

					String value = jsonLoc.optString("value");
					String field = jsonLoc.optString("field");

					// Only the "text" field is read. Other fields still create the language row,
					// but leave its text unset.
					if ("text".equals(field)) {
						localization.setText(value);
					}
				}
				for (LabelsModelLocalization localization : localizationMap.values()) {
					localizationDAO.createOrUpdate(localization);
				}
			}

			labelsModelDAO.createOrUpdate(labelsModel);
		}
	}

	private void fetchMyContent(JSONObject json) throws JSONException {
		int[] myContentActionTypes = {4, 1, 2};
		JSONArray updatedArray = json.getJSONArray("updated");
		JSONArray deletedArray = json.getJSONArray("deleted");

		RuntimeExceptionDao<MyContent, Integer> myContentDAO = dbHelper.getMyContentDAO();
		RuntimeExceptionDao<Localizations, Integer> localizationsDAO = dbHelper.getLocalizationsDAO();
		RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();

		// Besides the row, its localizations, relations and cached PDF are removed too.
		for (int i = 0; i < deletedArray.length(); i++) {
			int id = deletedArray.getInt(i);
			myContentDAO.deleteById(id);
			deleteLocalizations(71, id, localizationsDAO);
			// Relations where both sides share the same type are removed whether this id sits on
			// the left or the right; see deleteItemRelations.
			deleteItemRelations(71, 71, id, true, itemRelationsDAO);

			// Relations to each action type are cleared as well, so none outlive the deleted item.
			for (int type : myContentActionTypes) {
				deleteItemRelations(71, type, id, true, itemRelationsDAO);
			}

			// delete PDF if it's exists (my content PDFs are stored under id + 1000000)
			if (FilesUtils.isPdfFileExists(getContext(), 1000000 + id)) {
				FilesUtils.deletePdfFile(getContext(), 1000000 + id);
			}
		}

		for (int i = 0; i < updatedArray.length(); i++) {
			JSONObject jsonItem = updatedArray.getJSONObject(i);
			JSONObject fields = jsonItem.getJSONObject("fields");
			int id = fields.optInt("id");
			String url = fields.optString("url");
			String fileUrl = fields.optString("file");

			MyContent myContent = new MyContent();
			myContent.setId(id);
			myContent.setUrl(url);
			myContent.setFileUrl(fileUrl);
			myContent.setQrCode(fields.optString("qrCode"));
			myContent.setInEvent(fields.optBoolean("hasAccount"));
			myContent.setEventId(fields.optInt("accountId", 0));
			myContent.setOrder(fields.optInt("order", Integer.MAX_VALUE));

			// check to invalidate PDF cache
			if (FilesUtils.isPdfFileExists(getContext(), 1000000 + id)) {
				// This lookup must run before createOrUpdate below, because it has to read the
				// stored row, not the one being written.
				MyContent previous = myContentDAO.queryForId(id);

				// A stored PDF is dropped when the new item has no file URL, or when its file URL
				// differs from the stored row's. With no stored row and a non-empty URL, the
				// cached file is kept.
				if (TextUtils.isEmpty(fileUrl)
						|| (previous != null && !fileUrl.equals(previous.getFileUrl()))) {
					FilesUtils.deletePdfFile(getContext(), 1000000 + id);
				}
			}

			// delete old localizations and item relations
			deleteLocalizations(71, id, localizationsDAO);
			deleteItemRelations(71, 71, id, true, itemRelationsDAO);

			for (int type : myContentActionTypes) {
				deleteItemRelations(71, type, id, true, itemRelationsDAO);
			}

			// fetch new links
			fetchLocalizations(71, id, fields, "title", null, localizationsDAO);

			// ItemRelations
			fetchItemRelations("myContent", 71, 71, id, fields,
					true, itemRelationsDAO);

			if (fields.has("actionType")) {
				// actionType arrives as a string and is parsed to an int. The relation is written
				// only when it matches one of myContentActionTypes. Otherwise it is ignored.
				int actionType = Integer.valueOf(fields.getString("actionType"));

				for (int type : myContentActionTypes) {
					if (type == actionType) {
						ItemRelations relation = new ItemRelations();
						relation.setLeftItemId(id);
						String strValue = fields.optString("value");
						// The right item id is parsed from the "value" string. It links this item
						// to the action type that matched.
						relation.setRightItemId(Integer.valueOf(strValue));
						relation.setLeftActionType(71);
						relation.setRightActionType(type);
						itemRelationsDAO.createOrUpdate(relation);
						break;
					}
				}
			}

			// keep the "my" flag of the stored item
			MyContent previous = myContentDAO.queryForId(id);
			myContent.setMy(previous != null && previous.isMy());

			myContentDAO.createOrUpdate(myContent);
		}
	}

	/**
	 * Each entry in "tags" becomes one row. A missing "order" becomes 0, and a missing "id"
	 * becomes tag 0.
	 */
	public static void fetchTagsRelations(
			int actionType, int itemId, JSONObject json,
			RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDao) throws JSONException {
		if (json.has("tags")) {
			JSONArray array = json.getJSONArray("tags");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				TagsRelations relations = new TagsRelations();
				relations.setOrder(object.optInt("order", 0));
				relations.setItemId(itemId);
				relations.setTagId(object.optInt("id"));
				relations.setActionType(actionType);
				tagsRelationsDao.createOrUpdate(relations);
			}
		}
	}

	public static void deleteTagsRelations(
			int actionType, int itemId, RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDao) {
		try {
			DeleteBuilder<TagsRelations, Integer> tagsRelationsDeleteBuilder = tagsRelationsDao.deleteBuilder();
			Where<TagsRelations, Integer> tagsRelationsDeleteBuilderWhere = tagsRelationsDeleteBuilder.where();
			// Removes every tag link of this item for the given action type.
			tagsRelationsDeleteBuilderWhere.in("itemId", itemId).and().eq("actionType", actionType);
			tagsRelationsDeleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each entry of the array under key is an object with "id" and an optional "order".
	 * itemIdIsLeft decides which side holds itemId.
	 */
	private static void fetchItemRelations(
			String key, int leftType, int rightType, int itemId, JSONObject json,
			boolean itemIdIsLeft,
			RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDao) throws JSONException {
		if (json.has(key)) {
			JSONArray array = json.getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				ItemRelations itemRelations = new ItemRelations();
				itemRelations.setOrder(object.optInt("order", 0));
				if (itemIdIsLeft) {
					itemRelations.setLeftItemId(itemId);
					itemRelations.setRightItemId(object.optInt("id"));
				} else {
					itemRelations.setLeftItemId(object.optInt("id"));
					itemRelations.setRightItemId(itemId);
				}

				itemRelations.setLeftActionType(leftType);
				itemRelations.setRightActionType(rightType);
				itemRelationsDao.createOrUpdate(itemRelations);
			}
		}
	}

	/**
	 * Same as fetchItemRelations, but the array holds plain ids. No order is set.
	 */
	private static void fetchItemRelationsFromArray(
			String key, int leftType, int rightType, int itemId, JSONObject json,
			boolean itemIdIsLeft,
			RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDao) throws JSONException {
		if (json.has(key)) {
			JSONArray array = json.getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				ItemRelations itemRelations = new ItemRelations();
				if (itemIdIsLeft) {
					itemRelations.setLeftItemId(itemId);
					itemRelations.setRightItemId(array.getInt(i));
				} else {
					itemRelations.setLeftItemId(array.getInt(i));
					itemRelations.setRightItemId(itemId);
				}

				itemRelations.setLeftActionType(leftType);
				itemRelations.setRightActionType(rightType);
				itemRelationsDao.createOrUpdate(itemRelations);
			}
		}
	}

	public static void deleteItemRelations(int leftType, int rightType,
	                                       int itemId,
	                                       boolean itemIdIsLeft,
	                                       RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDao) {
		// With equal types, the item can sit on either side of a relation, so both directions are
		// deleted and itemIdIsLeft is not used. With different types, only the side given by
		// itemIdIsLeft is matched.
		if (leftType == rightType) {
			try {
				DeleteBuilder<ItemRelations, Integer> itemRelationsDeleteBuilder = itemRelationsDao.deleteBuilder();
				Where<ItemRelations, Integer> itemRelationsDeleteBuilderWhere = itemRelationsDeleteBuilder.where();
				// in() with a single value matches like eq().
				itemRelationsDeleteBuilderWhere.
						in("left_action_type", leftType).and().
						eq("right_action_type", rightType).
						and().eq("left_item_id", itemId);
				itemRelationsDeleteBuilder.delete();

				DeleteBuilder<ItemRelations, Integer> itemRelationsDeleteBuilder2 = itemRelationsDao.deleteBuilder();
				Where<ItemRelations, Integer> itemRelationsDeleteBuilderWhere2 = itemRelationsDeleteBuilder2.where();
				itemRelationsDeleteBuilderWhere2.
						in("left_action_type", leftType).and().
						eq("right_action_type", rightType).
						and().eq("right_item_id", itemId);
				itemRelationsDeleteBuilder2.delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			try {
				DeleteBuilder<ItemRelations, Integer> itemRelationsDeleteBuilder = itemRelationsDao.deleteBuilder();
				Where<ItemRelations, Integer> itemRelationsDeleteBuilderWhere = itemRelationsDeleteBuilder.where();
				itemRelationsDeleteBuilderWhere.
						in("left_action_type", leftType).and().
						eq("right_action_type", rightType).and().
						eq(itemIdIsLeft ? "left_item_id" : "right_item_id", itemId);
				itemRelationsDeleteBuilder.delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stores each PDF and its link to the item. It then deletes the cached files of PDFs that were
	 * linked before but are not in "pdfs" anymore.
	 */
	private static void fetchPdfRelations(
			Context context, SQLiteDataHelper helper,
			int actionType, int itemId, JSONObject json,
			RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao,
			List<Integer> pdfIdsToRemove) throws JSONException {
		if (json.has("pdfs")) {
			JSONArray array = json.getJSONArray("pdfs");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);

				PdfModel pdfModel = new PdfModel();
				// getInt and getString throw JSONException when id, title or link is missing,
				// which stops the whole import.
				pdfModel.setId(object.getInt("id"));
				pdfModel.setTitle(object.getString("title"));
				pdfModel.setLink(object.getString("link"));

				PdfRelations pdfRelations = new PdfRelations();
				pdfRelations.setPdfId(pdfModel.getId());
				pdfRelations.setItemId(itemId);
				pdfRelations.setActionType(actionType);

				helper.getPdfModelDao().createOrUpdate(pdfModel);
				pdfRelationsDao.createOrUpdate(pdfRelations);

				// A PDF that is still linked is taken off the removal list, so its cached file
				// stays.
				if (pdfIdsToRemove.indexOf(Integer.valueOf(pdfModel.getId())) != -1) {
					pdfIdsToRemove.remove(pdfIdsToRemove.indexOf(Integer.valueOf(pdfModel.getId())));
				}
			}
		}

		// This loop runs even when "pdfs" is absent, so then every previously linked file is
		// deleted.
		for (Integer idToRemove : pdfIdsToRemove) {
			File pdfFile = FilesUtils.getPdfFile(context, idToRemove);
			if (pdfFile.exists()) {
				pdfFile.delete();
			}
		}
	}

	/**
	 * Returns the PDF ids that were linked before the delete. Pass them to fetchPdfRelations so it
	 * can remove stale files.
	 */
	private static List<Integer> deletePdfRelations(
			int actionType, int itemId, RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao) {
		// On SQLException, whatever ids were gathered before the failure are returned.
		List<Integer> pdfIdsToRemove = new ArrayList<>();

		try {
			List<PdfRelations> pdfRelationsToRemove = pdfRelationsDao
					.queryBuilder()
					.where().in("itemId", itemId).and()
					.eq("actionType", actionType)
					.query();

			for (PdfRelations pdfRelations : pdfRelationsToRemove) {
				pdfIdsToRemove.add(pdfRelations.getPdfId());
			}

			DeleteBuilder<PdfRelations, Integer> pdfRelationsDeleteBuilder = pdfRelationsDao.deleteBuilder();
			Where<PdfRelations, Integer> pdfRelationsDeleteBuilderWhere = pdfRelationsDeleteBuilder.where();
			pdfRelationsDeleteBuilderWhere.
					in("itemId", itemId).and().
					eq("actionType", actionType);
			pdfRelationsDeleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return pdfIdsToRemove;
	}

	/**
	 * Writes one row per available language. A field is stored only when it equals titleField or
	 * descriptionField. A null or empty field name disables that column.
	 */
	public static void fetchLocalizations(
			int type, int id, JSONObject json,
			String titleField, String descriptionField,
			RuntimeExceptionDao<Localizations, Integer> localizationsDAO) throws JSONException {
		if (json.has("localization")) {
			HashMap<String, Localizations> localizationMap = new HashMap<String, Localizations>();
			JSONArray jsonLocalizations = json.getJSONArray("localization");
			for (int i = 0; i < jsonLocalizations.length(); i++) {
				JSONObject jsonLink = jsonLocalizations.getJSONObject(i);
				String lang = jsonLink.optString("locale");

				// if the language is not in our available list, skip it
				if(!Global.availableLanguages.contains(lang)) continue;

				String value = jsonLink.optString("value");
				String field = jsonLink.optString("field");

				Localizations localizations = localizationMap.get(lang);
				if (localizations == null) {
					localizations = new Localizations();
					localizations.setItemId(id);
					localizations.setActionType(type);
					localizations.setLanguage(lang);
					localizationMap.put(lang, localizations);
				}

				// TextUtils.isEmpty guards against a null descriptionField, as passed by the
				// callers here.
				if (!TextUtils.isEmpty(titleField) && titleField.equals(field)) {
					localizations.setTitle(value);
				}

				if (!TextUtils.isEmpty(descriptionField) && descriptionField.equals(field)) {
					localizations.setDescription(value);
				}
			}

			for (Localizations linksModel : localizationMap.values()) {
				localizationsDAO.createOrUpdate(linksModel);
			}
		}
	}

	/**
	 * SQL errors are printed and swallowed, so callers continue even when the delete failed.
	 */
	public static void deleteLocalizations(int type, int id, RuntimeExceptionDao<Localizations, Integer> localizationsDAO) {
		try {
			DeleteBuilder<Localizations, Integer> linksDeleteBuilder = localizationsDAO.deleteBuilder();
			Where<Localizations, Integer> linksDeleteBuilderWhere = linksDeleteBuilder.where();
			linksDeleteBuilderWhere.in("itemId", id).and().eq("actionType", type);
			linksDeleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces every localization whose owner is itemId with the given collection.
	 */
	private <T extends BaseLocalization> void saveLocaLization(Class<T> modelLocalizationClass, Collection<T> localizations, int itemId) {
		RuntimeExceptionDao<T, Object> runtimeExceptionDao = dbHelper.getRuntimeExceptionDao(modelLocalizationClass);
		List<T> list = runtimeExceptionDao.queryForEq("owner", itemId);
		runtimeExceptionDao.delete(list);
		for(T m : localizations) {
			runtimeExceptionDao.createOrUpdate(m);
		}
	}

	private <T extends BaseLocalization> void removeLocalization(Class<T> modelLocalizationClass, int itemId) {
		RuntimeExceptionDao<T, Object> runtimeExceptionDao = dbHelper.getRuntimeExceptionDao(modelLocalizationClass);
		List<T> list = runtimeExceptionDao.queryForEq("owner", itemId);
		runtimeExceptionDao.delete(list);
	}

	/**
	 * Static form of saveLocaLization, for callers that hold a helper but no task.
	 */
	public static <T extends BaseLocalization> void staticSaveLocaLization(SQLiteDataHelper helper, Class<T> modelLocalizationClass, Collection<T> localizations, int itemId) {
		RuntimeExceptionDao<T, Object> runtimeExceptionDao = helper.getRuntimeExceptionDao(modelLocalizationClass);
		List<T> list = runtimeExceptionDao.queryForEq("owner", itemId);
		runtimeExceptionDao.delete(list);
		for(T m : localizations) {
			runtimeExceptionDao.createOrUpdate(m);
		}
	}

	public static <T extends BaseLocalization> void staticRemoveLocalization(SQLiteDataHelper helper, Class<T> modelLocalizationClass, int itemId) {
		RuntimeExceptionDao<T, Object> runtimeExceptionDao = helper.getRuntimeExceptionDao(modelLocalizationClass);
		List<T> list = runtimeExceptionDao.queryForEq("owner", itemId);
		runtimeExceptionDao.delete(list);
	}

	/**
	 * Makes a blocking network call, so it must not run on the main thread. An update is available
	 * only when the server version is strictly greater than curVersion.
	 */
	public static boolean isUpdateAvailable(SQLiteDataHelper helper) throws IOException, JSONException {
		HashMap<String, String> headerData = new HashMap<>();
		headerData.put("EO-Event-Code", ConfigUnits.getString(helper, "eventCode"));
		headerData.put("Accept", "json");

		StringBuilder updateUrl = new StringBuilder(ApiUrls.get(helper, "mobile.svc/v3/update-info/"));
		// The version is appended after a "/", so the URL ends like "update-info//12" for version
		// 12.
		updateUrl.append(String.format("/%d", LocalConfigUnits.getInt(helper, "curVersion")));

		NetworkRequest updateRequest = new NetworkRequest(updateUrl.toString(), null, NetworkRequest.Method.GET, headerData);
		String updateData = Network.doRequest(updateRequest).readResponse();

		JSONObject jsonResponse = new JSONObject(updateData);
		int serverVersion = jsonResponse.getInt("server-data-version");
		// curVersion is read again here, so a version stored during the request is what gets
		// compared.
		return serverVersion > LocalConfigUnits.getInt(helper, "curVersion");
	}

	protected void onComplete(boolean isSuccess) {
	}
}
