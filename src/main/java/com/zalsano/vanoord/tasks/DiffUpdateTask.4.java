package com.zalsano.vanoord.tasks;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.localization.BuildingLocalization;
import com.zalsano.vanoord.models.localization.ExhibitorLocalization;
import com.zalsano.vanoord.models.localization.LocationLocalization;
import com.zalsano.vanoord.models.localization.SponsorLocalization;
import com.zalsano.vanoord.models.localization.TagGroupsLocalization;
import com.zalsano.vanoord.models.localization.TagsLocalization;
import com.zalsano.vanoord.models.localization.TimeLineLocationLocalization;
import com.zalsano.vanoord.models.mainmodels.BuildingModel;
import com.zalsano.vanoord.models.mainmodels.ExhibitorModel;
import com.zalsano.vanoord.models.mainmodels.LocationModel;
import com.zalsano.vanoord.models.mainmodels.SponsorModel;
import com.zalsano.vanoord.models.mainmodels.TagGroupModel;
import com.zalsano.vanoord.models.mainmodels.TagModel;
import com.zalsano.vanoord.models.mainmodels.TimeLineLocationModel;
import com.zalsano.vanoord.models.relations.ItemRelations;
import com.zalsano.vanoord.models.relations.TagsRelations;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Applies server diffs to the local database. Each fetch method takes one entity's payload, which
 * holds an "updated" array of objects with a "fields" object and a "deleted" array of integer ids.
 */
public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult> {
	public static class UpdateResult{
		private boolean isSuccess = false;
		private int eventId = 0;
		public UpdateResult(boolean success, int eventId) {
			super();
			this.isSuccess = success;
			this.eventId = eventId;
		}
		public boolean isSuccess() {
			return isSuccess;
		}
		public void setSuccess(boolean success) {
			this.isSuccess = success;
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
	 * Applies one sponsor diff: the "deleted" ids go first, then each "updated" entry is upserted.
	 * Both arrays are required, and getJSONArray throws if either is missing. Because deletions
	 * run first, an id that appears in both arrays ends up present.
	 */
	private void fetchSponsors(JSONObject response) throws JSONException{
		JSONArray updated= response.getJSONArray("updated");
		JSONArray deleted = response.getJSONArray("deleted");
		RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO= dbHelper.getTagsRelationsDAO();
		RuntimeExceptionDao<SponsorModel,Integer> sponsorsDAO= dbHelper.getSponsorsDAO();
		RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();
		SponsorModel model;
		JSONObject fields = null;
		JSONObject object;
		JSONArray languages ;
		JSONObject alanguage = null;
		SponsorLocalization localization;
		HashMap<String, SponsorLocalization> localizations ;
		String value;
		int id;
		for(int i = 0;i<deleted.length();i++){
			id = deleted.getInt(i);
			sponsorsDAO.deleteById(id);
			removeLocalization(SponsorLocalization.class, id);
			// Sponsors are type 6 in both relation tables. The delete here uses the same arguments
			// (6, 3, id, true) as the write at line 104, so everything written there is removed
			// here.
			deleteTagsRelations(6, id, tagsRelationsDAO);
			deleteItemRelations(6, 3, id, true, itemRelationsDAO);
		}
		for(int i=0;i<updated.length();i++){
			model = new SponsorModel();
			object = updated.getJSONObject(i);
			fields = object.getJSONObject("fields");
			id = fields.optInt("id");
			model.setId(id);
			model.setPostAddress(fields.optString("post-address"));
			model.setShowOnHome(fields.optBoolean("is-on-homescreen"));
			model.setPhone(fields.optString("phone"));
			model.setEmail(fields.optString("email"));
			model.setSqNumber(fields.optInt("homescreen-order"));
			model.setWebsite(fields.optString("web-site"));
			model.setWebsite2(fields.optString("web-site2"));
			model.setWebsite3(fields.optString("web-site3"));
			model.setBillingAddress(fields.optString("billing-address"));
			model.setImage(fields.optInt("logo-id"));
			model.setIsOnList(fields.optBoolean("is-on-list"));
			// Missing fields fall back to the org.json defaults: optString gives "", optInt gives
			// 0 and optBoolean gives false. A sponsor without a "logo-id" therefore stores image
			// 0, while exhibitors use -1 for the same case.
			model.setLinkedToDetails(fields.optBoolean("isLinkToDetails"));
			model.setCellPhone(fields.optString("cellPhone"));
			model.setFacebook(fields.optString("facebookUrl"));
			model.setTwitter(fields.optString("twitterUrl"));
			model.setLinkedInUrl(fields.optString("linkedinUrl"));
			model.setYoutube(fields.optString("youtubeUrlLink"));
			model.setBrochureLink(fields.optString("broshureUrl"));
			model.setContactPerson(fields.optString("contactPerson"));

			// Existing tag relations, localizations and location relations are cleared before the
			// new ones are written. The update replaces them rather than merging, so a tag or
			// locale left out of the payload is gone afterwards.
			deleteTagsRelations(6, id, tagsRelationsDAO);
			removeLocalization(SponsorLocalization.class, id);
			deleteItemRelations(6, 3, id, true, itemRelationsDAO);

			fetchTagsRelations(6, id, fields, tagsRelationsDAO);
			fetchItemRelationsFromArray("locations", 6, 3, id, fields, true, itemRelationsDAO);
			
			// If the "localization" key is absent, no rows are saved. Because line 100 already
			// removed the old ones, the sponsor is left with no localized text at all.
			if(fields.has("localization")){
				localizations = new HashMap<String, SponsorLocalization>();
				languages = fields.getJSONArray("localization");
				for(int j = 0;j < languages.length();j++){
					alanguage = languages.getJSONObject(j);
					String lang = alanguage.optString("locale");
					// Locales outside Global.availableLanguages are dropped without warning. An
					// entry with no "locale" key reads as "" and only survives if that empty
					// string is in the set.
					if(Global.availableLanguages.contains(lang)){
						// The payload sends one entry per locale and field pair, so several
						// entries are folded into one localization object per language. For
						// example, three entries for "en" (title, brief-description,
						// full-description) produce a single English row.
						localization = localizations.get(lang);
						if(localization==null){
							localization = new SponsorLocalization();
							localization.setOwnerId(id);
							localization.setLanguage(lang);
							localizations.put(lang, localization);
						}
						value = alanguage.optString("value");
						String type = alanguage.optString("field");
						// Any "field" value other than the three listed is ignored. If the same
						// field is repeated for one locale, the last value wins.
						if(type.equals("title"))
							localization.setTitle(value);
						else if(type.equals("brief-description"))
							localization.setBriefDescription(value);
						else if(type.equals("full-description"))
							localization.setFullDescription(value);
					}
				}
				saveLocaLization(SponsorLocalization.class, localizations.values(), id);
			}
			// The model is written only after its relations and localizations, so a JSONException
			// in that part leaves the relations changed while this row keeps its old values.
			sponsorsDAO.createOrUpdate(model);
		}
	}
	/**
	 * Applies a building diff. Only the "title" field is kept from the localization entries, and
	 * deletions run before upserts.
	 */
	private void fetchBuildings(JSONObject response) throws JSONException{
		RuntimeExceptionDao<BuildingModel, Integer> buildingsDAO = dbHelper.getBuildingsDAO();
		JSONArray updated = response.getJSONArray("updated");
		JSONArray deleted = response.getJSONArray("deleted");
		int id = 0;
		BuildingModel model;
		JSONObject fields = null;
		JSONObject object;
		JSONArray languages ;
		BuildingLocalization localization;
		JSONObject alanguage;
		HashMap<String, BuildingLocalization> localizations;
		String value;
		for(int i = 0;i<deleted.length();i++){
			id = deleted.getInt(i);
			buildingsDAO.deleteById(id);
			removeLocalization(BuildingLocalization.class, id);
		}
		for(int i=0;i<updated.length();i++){
			model = new BuildingModel();
			object = updated.getJSONObject(i);
			fields = object.getJSONObject("fields");
			model.setId(fields.optInt("id"));
			// optInt truncates fractional values, so a longitude of 4.89 is stored as 4.
			model.setLongitude(fields.optInt("longitude"));
			model.setLatitude(fields.optInt("latitude"));
			model.setOrder(fields.optInt("order"));
			// Old localizations are removed before the "localization" key is checked, so an update
			// without that key leaves the building with no titles.
			removeLocalization(BuildingLocalization.class, model.getId());
			if(fields.has("localization")){	
				localizations = new HashMap<String, BuildingLocalization>();
				languages = fields.getJSONArray("localization");
				for(int j = 0;j<languages.length();j++){
					alanguage = languages.getJSONObject(j);
					String lang = alanguage.optString("locale");
					if(Global.availableLanguages.contains(lang)){
						localization = localizations.get(lang);
						if(localization==null){
							localization = new BuildingLocalization();
							localization.setOwnerId(model.getId());
							localization.setLanguage(lang);
							localizations.put(lang, localization);
						}
						value = alanguage.optString("value");
						String type = alanguage.optString("field");
						if(type.equals("title"))
							localization.setTitle(value);
					}
				}
				saveLocaLization(BuildingLocalization.class, localizations.values(), model.getId());
			}
			buildingsDAO.createOrUpdate(model);
		}
	}
private void fetchLocations(JSONObject response) throws JSONException{
	RuntimeExceptionDao<LocationModel, Integer> locationsDAO = dbHelper.getLocationModelDAO();
	JSONArray updated = response.getJSONArray("updated");
	JSONArray deleted = response.getJSONArray("deleted");
	int id = 0;
	LocationModel model;
	JSONObject fields = null;
	JSONObject object;
	JSONArray languages ;
	LocationLocalization localization;
	JSONObject alanguage;
	HashMap<String, LocationLocalization> localizations;
	String value;
	for(int i = 0;i<deleted.length();i++){
		id = deleted.getInt(i);
		locationsDAO.deleteById(id);
		removeLocalization(LocationLocalization.class, id);
	}
	for(int i=0;i<updated.length();i++){
		model = new LocationModel();
		object = updated.getJSONObject(i);
		fields = object.getJSONObject("fields");
		model.setFloor(fields.optInt("floor"));
		model.setId(fields.optInt("id"));
		model.setCode(fields.optString("code"));
		// Locations with no "order" get Integer.MAX_VALUE, which puts them after every explicitly
		// ordered one when sorted ascending.
		model.setOrder(fields.optInt("order", Integer.MAX_VALUE));
		model.setFictive(fields.optBoolean("fictive", false));
		model.setUsedForMeetings(fields.optBoolean("usedForMeetings", false));
		removeLocalization(LocationLocalization.class, model.getId());
		if(fields.has("localization")){	
			localizations = new HashMap<String, LocationLocalization>();
			languages = fields.getJSONArray("localization");
			for(int j = 0;j<languages.length();j++){
				alanguage = languages.getJSONObject(j);
				String lang = alanguage.optString("locale");
				if(Global.availableLanguages.contains(lang)){
					localization = localizations.get(lang);
					if(localization==null){
						localization = new LocationLocalization();
						localization.setOwnerId(model.getId());
						localization.setLanguage(lang);
						localizations.put(lang, localization);
					}
					value = alanguage.optString("value");
					// getString throws when "field" is missing, which aborts the rest of this
					// diff. The sponsor, building and exhibitor paths use optString and skip such
					// an entry instead.
					String type = alanguage.getString("field");
					if(type.equals("title"))
						localization.setTitle(value);
				}
			}
			saveLocaLization(LocationLocalization.class, localizations.values(), model.getId());
		}
		
		locationsDAO.createOrUpdate(model);
	}
}
/**
 * Same flow as fetchLocations, for timeline locations. Only id, order and localized titles are
 * stored.
 */
private void fetchTimeLineLocations(JSONObject response) throws JSONException{
	RuntimeExceptionDao<TimeLineLocationModel, Integer> locationsDAO = dbHelper.getTimeLineLocationsDAO();
	JSONArray updated = response.getJSONArray("updated");
	JSONArray deleted = response.getJSONArray("deleted");
	int id = 0;
	TimeLineLocationModel model;
	JSONObject fields = null;
	JSONObject object;
	JSONArray languages ;
	TimeLineLocationLocalization localization;
	JSONObject alanguage;
	HashMap<String, TimeLineLocationLocalization> localizations;
	String value;
	for(int i = 0;i<deleted.length();i++){
		id = deleted.getInt(i);
		locationsDAO.deleteById(id);
		removeLocalization(TimeLineLocationLocalization.class, id);
	}
	for(int i=0;i<updated.length();i++){
		model = new TimeLineLocationModel();
		object = updated.getJSONObject(i);
		fields = object.getJSONObject("fields");
		model.setId(fields.optInt("id"));
		// A missing "order" becomes Integer.MAX_VALUE, which sorts these entries last.
		model.setOrder(fields.optInt("order", Integer.MAX_VALUE));
		removeLocalization(TimeLineLocationLocalization.class, model.getId());
		if(fields.has("localization")){	
			localizations = new HashMap<String, TimeLineLocationLocalization>();
			languages = fields.getJSONArray("localization");
			for(int j = 0;j<languages.length();j++){
				alanguage = languages.getJSONObject(j);
				String lang = alanguage.optString("locale");
				if(Global.availableLanguages.contains(lang)){
					localization = localizations.get(lang);
					if(localization==null){
						localization = new TimeLineLocationLocalization();
						localization.setOwnerId(model.getId());
						localization.setLanguage(lang);
						localizations.put(lang, localization);
					}
					value = alanguage.optString("value");
					String type = alanguage.getString("field");
					if(type.equals("title"))
						localization.setTitle(value);
				}
			}
			saveLocaLization(TimeLineLocationLocalization.class, localizations.values(), model.getId());
		}
		
		locationsDAO.createOrUpdate(model);
	}
}
private void fetchTags(JSONObject response) throws JSONException{
	RuntimeExceptionDao<TagModel, Integer> daoTags = dbHelper.getTagsDAO();
	JSONArray updated = response.getJSONArray("updated");
	JSONArray deleted = response.getJSONArray("deleted");
	int id = 0;
	TagModel tagModel = null;
	JSONObject fields = null;
	JSONObject object;
	JSONArray languages ;
	TagsLocalization localization;
	JSONObject alanguage;
	HashMap<String, TagsLocalization> localizations;
	String value;
	for(int i = 0;i<deleted.length();i++){
		id = deleted.getInt(i);
		daoTags.deleteById(id);
		removeLocalization(TagsLocalization.class, id);
	}
	for(int i=0;i<updated.length();i++){
		tagModel = new TagModel();
		object = updated.getJSONObject(i);
		fields = object.getJSONObject("fields");
		tagModel.setId(fields.optInt("id"));
		// A missing "order" becomes Integer.MAX_VALUE, which sorts the tag last. A missing
		// "groupId" reads as 0.
		tagModel.setSequenceNumber(fields.optInt("order", Integer.MAX_VALUE));
		tagModel.setAndConditional(fields.optBoolean("andCondition", false));
		tagModel.setGroupId(fields.optInt("groupId"));
		removeLocalization(TagsLocalization.class, tagModel.getId());
		if(fields.has("localization")){	
			localizations = new HashMap<String, TagsLocalization>();
			languages = fields.getJSONArray("localization");
			for(int j = 0;j<languages.length();j++){
				alanguage = languages.getJSONObject(j);
				String lang = alanguage.optString("locale");
				if(Global.availableLanguages.contains(lang)){
					localization = localizations.get(lang);
					if(localization==null){
						localization = new TagsLocalization();
						localization.setOwnerId(tagModel.getId());
						localization.setLanguage(lang);
						localizations.put(lang, localization);
					}
					value = alanguage.optString("value");
					String type = alanguage.getString("field");
					if(type.equals("title"))
						localization.setTitle(value);
				}
			}
			saveLocaLization(TagsLocalization.class, localizations.values(), tagModel.getId());
		}
		daoTags.createOrUpdate(tagModel);
	}
}
/**
 * Applies a tag group diff. The flags default to false when absent, and only titles are localized.
 */
private void fetchTagsGroups(JSONObject response) throws JSONException{
	RuntimeExceptionDao<TagGroupModel, Integer> daoTagGroups = dbHelper.getTagGroupsDAO();
	JSONArray updated = response.getJSONArray("updated");
	JSONArray deleted = response.getJSONArray("deleted");
	int id = 0;
	TagGroupModel tagGroupModel = null;
	JSONObject fields = null;
	JSONObject object;
	JSONArray languages ;
	TagGroupsLocalization localization;
	JSONObject alanguage;
	HashMap<String, TagGroupsLocalization> localizations;
	String value;
	for(int i = 0;i<deleted.length();i++){
		id = deleted.getInt(i);
		daoTagGroups.deleteById(id);
		removeLocalization(TagGroupsLocalization.class, id);
	}
	for(int i=0;i<updated.length();i++){
		tagGroupModel = new TagGroupModel();
		object = updated.getJSONObject(i);
		fields = object.getJSONObject("fields");
		tagGroupModel.setId(fields.optInt("id"));
		tagGroupModel.setSequenceNumber(fields.optInt("order", Integer.MAX_VALUE));
		tagGroupModel.setForUser(fields.optBoolean("userGroup",false));
		tagGroupModel.setForTimeline(fields.optBoolean("timelineGroup",false));	
		removeLocalization(TagGroupsLocalization.class, tagGroupModel.getId());
		if(fields.has("localization")){	
			localizations = new HashMap<String, TagGroupsLocalization>();
			languages = fields.getJSONArray("localization");
			for(int j = 0;j<languages.length();j++){
				alanguage = languages.getJSONObject(j);
				String lang = alanguage.optString("locale");
				if(Global.availableLanguages.contains(lang)){
					localization = localizations.get(lang);
					if(localization==null){
						localization = new TagGroupsLocalization();
						localization.setOwnerId(tagGroupModel.getId());
						localization.setLanguage(lang);
						localizations.put(lang, localization);
					}
					value = alanguage.optString("value");
					String type = alanguage.getString("field");
					if(type.equals("title"))
						localization.setTitle(value);
				}
			}
			saveLocaLization(TagGroupsLocalization.class, localizations.values(), tagGroupModel.getId());
		}
		daoTagGroups.createOrUpdate(tagGroupModel);
	}
}
/**
 * Applies an exhibitor diff. Exhibitors are type 2, with relations to types 3 (locations), 4
 * (speakers), 62 (users) and 29 (facilities). Every type cleared on delete is also cleared before
 * the update rewrites it.
 */
private void fetchExhibitors(JSONObject response) throws JSONException{
	RuntimeExceptionDao<ExhibitorModel,Integer> exhibitorsDAO= dbHelper.getExhibitorsDAO();
	JSONArray updated = response.getJSONArray("updated");
	JSONArray deleted = response.getJSONArray("deleted");
	ExhibitorModel exhibitor= null ;
	JSONObject object =  null;
	JSONArray languages;
	JSONObject language= null;
	String lang;
	int id=0;
	HashMap<String, ExhibitorLocalization> localizations = null;
	ExhibitorLocalization lclz= null;
	String value;
	RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO = dbHelper.getTagsRelationsDAO();
	RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDAO = dbHelper.getItemRelationsDAO();
	for(int i = 0;i<deleted.length();i++){
		id = deleted.getInt(i);
		exhibitorsDAO.deleteById(id);
		removeLocalization(ExhibitorLocalization.class, id);
		
		deleteTagsRelations(2, id, tagsRelationsDAO);
		deleteItemRelations(2, 3, id, true, itemRelationsDAO);
		deleteItemRelations(2, 4, id, true, itemRelationsDAO);
		deleteItemRelations(2, 62, id, true, itemRelationsDAO);
		deleteItemRelations(2, 29, id, true, itemRelationsDAO);
	}
	for(int i=0; i<updated.length();i++)
		{
		object = updated.getJSONObject(i).getJSONObject("fields");
		exhibitor = new ExhibitorModel();
		id = object.optInt("id");
		exhibitor.setId(id);
		exhibitor.setAddress(object.optString("post-address"));
		exhibitor.setPhone(object.optString("phone"));
		// Several keys here are snake_case ("cell_phone", "facebook_url", "contact_person"), while
		// the sponsor payload uses camelCase. Each set of keys must match its own feed.
		exhibitor.setCellPhone(object.optString("cell_phone"));
		exhibitor.setEmail(object.optString("email"));
		exhibitor.setWebsite(object.optString("web-site"));
		exhibitor.setWebsite2(object.optString("web-site2"));
		exhibitor.setWebsite3(object.optString("web-site3"));
		// A missing logo is stored as -1, not 0.
		exhibitor.setImage(object.optInt("logo-id", -1));
		exhibitor.setFacebook(object.optString("facebook_url"));
		exhibitor.setTwitter(object.optString("twitter_url"));
		exhibitor.setLinkedInUrl(object.optString("linkedinUrl"));
		exhibitor.setYoutube(object.optString("youtubeUrlLink"));
		exhibitor.setBrochureLink(object.optString("broshureUrl"));
		exhibitor.setFaxNumber(object.optString("fax"));
		exhibitor.setContactPerson(object.optString("contact_person"));
		// The value is narrowed from double to float, so coordinates keep about 7 significant
		// digits.
		exhibitor.setLatitude((float) object.optDouble("latitude", 0));
		exhibitor.setLongitude((float) object.optDouble("longitude", 0));
		exhibitor.setIsInEvent(object.optBoolean("hasAccount"));
		// A missing "accountId" reads as 0.
		exhibitor.setEventId(object.optInt("accountId", 0));
		
		// The four relation types cleared here must match the four arrays read below. Leaving one
		// out would duplicate that relation on every update.
		removeLocalization(ExhibitorLocalization.class, id);
		deleteTagsRelations(2, id, tagsRelationsDAO);
		deleteItemRelations(2, 3, id, true, itemRelationsDAO);
		deleteItemRelations(2, 4, id, true, itemRelationsDAO);
		deleteItemRelations(2, 62, id, true, itemRelationsDAO);
		deleteItemRelations(2, 29, id, true, itemRelationsDAO);
		
		fetchTagsRelations(2, exhibitor.getId(), object, tagsRelationsDAO);
		fetchItemRelationsFromArray("speakers", 2, 4, id, object, true, itemRelationsDAO);
		fetchItemRelationsFromArray("users", 2, 62, id, object, true, itemRelationsDAO);
		fetchItemRelationsFromArray("facilities", 2, 29, id, object, true, itemRelationsDAO);
		fetchItemRelationsFromArray("locations", 2, 3, id, object, true, itemRelationsDAO);
		

		if(object.has("localization")){
			localizations = new HashMap<String, ExhibitorLocalization>();
			languages = object.getJSONArray("localization");
			for(int j=0;j<languages.length();j++){
				language = languages.getJSONObject(j);
				lang = language.optString("locale");
				if(Global.availableLanguages.contains(lang)){
					lclz = localizations.get(lang);
					if(lclz==null){
						lclz = new ExhibitorLocalization();
						lclz.setOwnerId(id);
						lclz.setLanguage(lang);
						localizations.put(lang, lclz);
					}
					value = language.optString("value");
					String type = language.optString("field");
					if(type.equals("title"))
						lclz.setTitle(value);
					else if(type.equals("brief-description"))
						lclz.setBriefDescription(value);
					else if(type.equals("full-description"))
						lclz.setFullDescription(value);
				}
			}
			saveLocaLization(ExhibitorLocalization.class, localizations.values(), id);
		}
		// keep the favorite flag the user set on the stored exhibitor
		ExhibitorModel oldExhibitor = exhibitorsDAO.queryForId(id);
		if(oldExhibitor!=null){
			exhibitor.setFavorite(oldExhibitor.isFavorite());
		}else{
			exhibitor.setFavorite(false);
		}
		exhibitorsDAO.createOrUpdate(exhibitor);
		
	}
}

}
