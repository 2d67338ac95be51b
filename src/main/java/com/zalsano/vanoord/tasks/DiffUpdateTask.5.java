package com.zalsano.vanoord.tasks;

import android.content.Context;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.localization.AuctionLocalization;
import com.zalsano.vanoord.models.localization.NewsLocalization;
import com.zalsano.vanoord.models.localization.ParticipantLocalization;
import com.zalsano.vanoord.models.localization.ProgramLocalization;
import com.zalsano.vanoord.models.localization.SpeakerLocalization;
import com.zalsano.vanoord.models.mainmodels.AuctionModel;
import com.zalsano.vanoord.models.mainmodels.InvitationModel;
import com.zalsano.vanoord.models.mainmodels.NewsModel;
import com.zalsano.vanoord.models.mainmodels.ParticipantModel;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.models.mainmodels.SpeakerModel;
import com.zalsano.vanoord.models.mainmodels.SubmoduleModel;
import com.zalsano.vanoord.models.relations.ItemRelations;
import com.zalsano.vanoord.models.relations.PdfRelations;
import com.zalsano.vanoord.models.relations.ProgramSession;
import com.zalsano.vanoord.models.relations.ProgramsTourists;
import com.zalsano.vanoord.models.relations.TagsRelations;
import com.zalsano.vanoord.utils.DateUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiffUpdateTask extends BaseAsyncTask<DiffUpdateTask.UpdateResult>
{

	private SQLiteDataHelper dbHelper;


	/**
	 * Result handed back by the task, holding whether the sync succeeded and which event it
	 * applied to.
	 */
	public static class UpdateResult
	{
		private boolean isSuccess = false;
		private int eventId = 0;

		public UpdateResult(boolean isSuccess, int eventId)
		{
			this.isSuccess = isSuccess;
			this.eventId = eventId;
		}

		public boolean isSuccess()
		{
			return isSuccess;
		}

		public void setSuccess(boolean isSuccess)
		{
			this.isSuccess = isSuccess;
		}

		public int getEventId()
		{
			return eventId;
		}

		public void setEventId(int eventId)
		{
			this.eventId = eventId;
		}
	}

	private void fetchNews(JSONObject object) throws JSONException, ParseException
	{
		JSONArray updatedArray = object.getJSONArray("updated");

		JSONArray deletedArray = object.getJSONArray("deleted");

		RuntimeExceptionDao<TagsRelations, Integer> tagsDAO = dbHelper.getTagsRelationsDAO();
		RuntimeExceptionDao<NewsModel, Integer> newsDAO = dbHelper.getNewsDAO();
		RuntimeExceptionDao<SubmoduleModel, Integer> submoduleDAO = dbHelper.getSubModuleDAO();
		RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao = dbHelper.getPdfRelationsDao();

		List<Integer> pdfsIds = new ArrayList<>();

		// Deletions run before updates, so an id listed in both ends up stored from the updated
		// entry.
		for (int i = 0; i < deletedArray.length(); i++) {
			int newsId = deletedArray.getInt(i);
			newsDAO.deleteById(newsId);
			// Type 5 marks news in the shared tag and pdf relation tables; programs use 1 and
			// speakers 4.
			deleteTagsRelations(5, newsId, tagsDAO);
			removeLocalization(NewsLocalization.class, newsId);
			pdfsIds.addAll(deletePdfRelations(5, newsId, pdfRelationsDao));
		}
		for (int i = 0; i < updatedArray.length(); i++) {
			// optInt("id") yields 0 when the id is missing, and the row is then written under id
			// 0; auctions read the id with getInt and throw instead.
			JSONObject newsFields = updatedArray.getJSONObject(i).getJSONObject("fields");
			int newsId = newsFields.optInt("id");
			NewsModel item = new NewsModel();
			item.setId(newsId);
			// A missing logo id is stored as -1; auctions use optInt without a default, so theirs
			// becomes 0.
			item.setImage(newsFields.optInt("logo-id", -1));
			item.setTwitterLink(newsFields.optString("link_for_twitter"));
			item.setYoutube(newsFields.optString("youtubeUrlLink"));

			// A missing date becomes an empty string, which the parser rejects with ParseException
			// and ends the whole news sync.
			final Date date = DateUtils.NEWS_FROM.parse(newsFields.optString("date"));
			item.setDate(date.getTime());

			pdfsIds.addAll(deletePdfRelations(5, newsId, pdfRelationsDao));
			fetchPdfRelations(getContext(), dbHelper, 5, newsId, newsFields, pdfRelationsDao, pdfsIds);

			//delete all tags
			deleteTagsRelations(5, newsId, tagsDAO);

			removeLocalization(NewsLocalization.class, newsId);

			if (newsFields.has("submodule")) {
				JSONObject submoduleJson = newsFields.getJSONObject("submodule");
				SubmoduleModel sub = new SubmoduleModel();
				sub.setId(submoduleJson.getInt("id"));
				sub.setActionType(submoduleJson.optInt("actionType", 0));
				item.setSubmodule(sub.getId());
				// createIfNotExists keeps the stored submodule row, so a changed actionType for a
				// known id is not written.
				submoduleDAO.createIfNotExists(sub);
			}

			//tags relations
			fetchTagsRelations(5, newsId, newsFields, tagsDAO);
			if (newsFields.has("localization")) {
				HashMap<String, NewsLocalization> locations = new HashMap<>();

				JSONArray localizations = newsFields.getJSONArray("localization");
				// Each entry carries one field of one locale; entries are merged per locale in the
				// map so one row per language is saved. Locales not in Global.availableLanguages
				// are dropped and unknown field names ignored.
				for (int locationIndex = 0; locationIndex < localizations.length(); locationIndex++) {
					JSONObject localizationJSON = localizations.getJSONObject(locationIndex);
					String locale = localizationJSON.optString("locale");
					if (!Global.availableLanguages.contains(locale)) {
						continue;
					}
					NewsLocalization locationLocal = locations.get(locale);
					if (locationLocal == null) {
						locationLocal = new NewsLocalization();
						locationLocal.setOwnerId(newsId);
						locationLocal.setLanguage(locale);
						locations.put(locale, locationLocal);
					}
					String value = localizationJSON.optString("value");
					final String field = localizationJSON.optString("field");

					if (field.equals("title")) {
						locationLocal.setTitle(value);
					} else if (field.equals("brief-description")) {
						locationLocal.setBriefDescription(value);
					} else if (field.equals("full-description")) {
						locationLocal.setFullDescription(value);
					}
				}

				// The old rows were removed above, so a locale absent from this payload loses its
				// text.
				saveLocaLization(NewsLocalization.class, locations.values(), newsId);
			}

			// Read the stored row before createOrUpdate replaces it, so favourite flags the user
			// or server set survive a sync; a news item not yet stored starts out not favourite.
			NewsModel oldModel = newsDAO.queryForId(newsId);
			final boolean fav = oldModel != null && oldModel.isFavorite();
			final boolean favSetFromBackEnd = oldModel != null && oldModel.isFavoriteSetFromBackEnd();

			item.setFavorite(fav, favSetFromBackEnd);
			newsDAO.createOrUpdate(item);
		}

	}

	/**
	 * Static so programs can be synced from outside this task; isMeeting marks every program in
	 * the batch as a private favourite meeting.
	 */
	public static void fetchPrograms(JSONObject object, Context context, SQLiteDataHelper dataHelper, boolean isMeeting)
			throws JSONException, ParseException
	{

		JSONArray updatedArray = object.getJSONArray("updated");

		JSONArray deletedArray = object.getJSONArray("deleted");

		RuntimeExceptionDao<ProgramModel, Integer> programsDAO = dataHelper.getProgramsDAO();
		RuntimeExceptionDao<TagsRelations, Integer> tagsDAO = dataHelper.getTagsRelationsDAO();
		RuntimeExceptionDao<ProgramSession, Integer> sessionDAO = dataHelper.getProgramSessionsDAO();
		RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao = dataHelper.getPdfRelationsDao();
		RuntimeExceptionDao<ProgramsTourists, Integer> touristsDAO = dataHelper.getProgramsTouristsDAO();

		RuntimeExceptionDao<ItemRelations, Integer> itemRelationsDao = dataHelper.getItemRelationsDAO();

		List<Integer> pdfsIds = new ArrayList<>();

		for (int i = 0; i < deletedArray.length(); i++) {
			int itemId = deletedArray.getInt(i);

			programsDAO.deleteById(itemId);

			deleteTagsRelations(1, itemId, tagsDAO);
			// The second number picks the related table (4 speakers, 2 exhibitors, 62 users),
			// matching the keys read in fetchItemRelations for updates.
			deleteItemRelations(1, 4, itemId, true, itemRelationsDao);
			deleteItemRelations(1, 2, itemId, true, itemRelationsDao);
			deleteItemRelations(1, 62, itemId, true, itemRelationsDao);

			touristsDAO.delete(touristsDAO.queryForEq("program", Integer.valueOf(itemId)));

			pdfsIds.addAll(deletePdfRelations(1, itemId, pdfRelationsDao));
			staticRemoveLocalization(dataHelper, ProgramLocalization.class, itemId);
		}


		for (int i = 0; i < updatedArray.length(); i++) {
			JSONObject itemFields = updatedArray.getJSONObject(i).getJSONObject("fields");
			int itemId = itemFields.optInt("id");
			ProgramModel item = new ProgramModel();
			item.setId(itemId);
			item.setOrganization(itemFields.optString("organization"));
			item.setLocation(itemFields.optInt("location-id"));
			item.setTimeLineLocation(itemFields.optInt("timelineId"));
			item.setImage(itemFields.optInt("logo-id", -1));
			item.setParticipants(itemFields.optString("participants"));
			item.setSessionsEnabled(itemFields.optBoolean("sessionsEnabled"));
			item.setGeneral(itemFields.optBoolean("general"));
			// Meeting programs are always private, whatever isPrivate says.
			item.setPrivate(isMeeting || itemFields.optBoolean("isPrivate"));
			item.setIsUsedForMeetings(isMeeting);
			item.setRatingEnabled(itemFields.optBoolean("ratingEnabled"));
			item.setTheme(itemFields.optInt("topic-id", -1));


			item.setStartTime(DateUtils.PROGRAMS.parse(itemFields.optString("start-time")));
			item.setEndTime(DateUtils.PROGRAMS.parse(itemFields.optString("end-time")));

			item.setIsInEvent(itemFields.optBoolean("hasAccount"));
			item.setEventId(itemFields.optInt("accountId", 0));
			item.setVirtualUser(itemFields.optInt("virtualUserId", 0));
			final int state = itemFields.optInt("state", 0);
			// Only states 0, 1 and 2 are mapped; any other value leaves the state the model is
			// built with.
			switch (state) {
				case 1: item.setState(InvitationModel.State.ACCEPTED);
				break;
				case 2: item.setState(InvitationModel.State.DECLINED);
				break;
				case 0: item.setState(InvitationModel.State.UNKNOWN);
				break;
			}

			// Updated programs clear every tag, speaker, exhibitor, user, tourist, session and
			// localization link before rebuilding from the payload, so a link left out of the
			// payload is removed. Deletion clears the same links except sessions, which stay in
			// the table.
			deleteTagsRelations(1, itemId, tagsDAO);
			deleteItemRelations(1, 4, itemId, true, itemRelationsDao);
			deleteItemRelations(1, 2, itemId, true, itemRelationsDao);
			deleteItemRelations(1, 62, itemId, true, itemRelationsDao);

			touristsDAO.delete(touristsDAO.queryForEq("program", Integer.valueOf(itemId)));

			// Sessions are rebuilt as one row per id in the sessions array.
			sessionDAO.delete(sessionDAO.queryForEq("program", Integer.valueOf(itemId)));

			staticRemoveLocalization(dataHelper, ProgramLocalization.class, itemId);
			pdfsIds.addAll(deletePdfRelations(1, itemId, pdfRelationsDao));
			fetchPdfRelations(context, dataHelper, 1, itemId, itemFields, pdfRelationsDao, pdfsIds);

			//relations
			fetchTagsRelations(1, itemId, itemFields, tagsDAO);
			fetchItemRelations("speakers", 1, 4, itemId, itemFields, true, itemRelationsDao);
			fetchItemRelations("exhibitors", 1, 2, itemId, itemFields, true, itemRelationsDao);
			fetchItemRelations("users", 1, 62, itemId, itemFields, true, itemRelationsDao);

			// has() can hold a JSON null, in which case optJSONArray returns null and the loop
			// throws; the same holds for sessions.
			if (itemFields.has("touristicInfosA")) {
				JSONArray flagsArray = itemFields.optJSONArray("touristicInfosA");
				for (int j = 0; j < flagsArray.length(); j++) {
					ProgramsTourists flag = new ProgramsTourists();
					JSONObject flagObject = flagsArray.getJSONObject(j);
					flag.setProgram(itemId);
					flag.setPerson(flagObject.optInt("id"));
					flag.setSequenceNumber(flagObject.optInt("order"));
					// Tourist rows are keyed by program and person, and order comes from the
					// payload's order field.
					touristsDAO.createOrUpdate(flag);
				}
			}

			if (itemFields.has("sessions")) {
				JSONArray sessionsArray = itemFields.optJSONArray("sessions");
				for (int j = 0; j < sessionsArray.length(); j++) {
					ProgramSession session = new ProgramSession();
					session.setProgram(itemId);
					session.setSession(sessionsArray.getInt(j));
					sessionDAO.createOrUpdate(session);
				}
			}

			//localization
			if (itemFields.has("localization")) {
				HashMap<String, ProgramLocalization> locations = new HashMap<>();
				JSONArray localizations = itemFields.getJSONArray("localization");
				for (int locationIndex = 0; locationIndex < localizations.length(); locationIndex++) {
					JSONObject localizationJSON = localizations.getJSONObject(locationIndex);
					String locale = localizationJSON.optString("locale");
					if (!Global.availableLanguages.contains(locale)) {
						continue;
					}
					ProgramLocalization locationLocal = locations.get(locale);
					if (locationLocal == null) {
						locationLocal = new ProgramLocalization();
						locationLocal.setOwnerId(itemId);
						locationLocal.setLanguage(locale);
						locations.put(locale, locationLocal);
					}
					String value = localizationJSON.optString("value");
					final String field = localizationJSON.optString("field");

					if (field.equals("title")) {
						locationLocal.setTitle(value);
					} else if (field.equals("brief-description")) {
						locationLocal.setBriefDescription(value);
					} else if (field.equals("full-description")) {
						locationLocal.setFullDescription(value);
					}
				}
				staticSaveLocaLization(dataHelper, ProgramLocalization.class, locations.values(), itemId);
			}

			ProgramModel oldModel = programsDAO.queryForId(itemId);

			if (oldModel != null) {
				// A program linked to a meeting, or one marked general, is always favourite;
				// otherwise the stored choice is kept. Only a stored rating above zero is copied
				// onto the new row.
				final boolean fav = isMeeting || item.isGeneral() || oldModel.isFavorite();
				item.setFavorite(fav);
				if (oldModel.getRating() > 0) {
					item.setRating(oldModel.getRating());
				}
			}
			// Meeting programs end up favourite even when no stored row exists, so this applies to
			// a first insert as well.
			if (isMeeting) {
				item.setFavorite(true);
			}
			programsDAO.createOrUpdate(item);
		}
	}


	/**
	 * Speakers keep only the stored favourite flag; tags and localization are rebuilt from the
	 * payload.
	 */
	private void fetchSpeakers(JSONObject object) throws JSONException
	{
		JSONArray updatedArray = object.getJSONArray("updated");

		JSONArray deletedArray = object.getJSONArray("deleted");

		RuntimeExceptionDao<SpeakerModel, Integer> speakersDAO = dbHelper.getSpeakersDAO();
		RuntimeExceptionDao<TagsRelations, Integer> tagsDAO = dbHelper.getTagsRelationsDAO();

		for (int i = 0; i < deletedArray.length(); i++) {
			int itemId = deletedArray.getInt(i);

			speakersDAO.deleteById(itemId);

			deleteTagsRelations(4, itemId, tagsDAO);
			removeLocalization(SpeakerLocalization.class, itemId);

		}

		for (int i = 0; i < updatedArray.length(); i++) {

			JSONObject speakerFields = updatedArray.getJSONObject(i).getJSONObject("fields");

			SpeakerModel speaker = new SpeakerModel();
			speaker.setPosition(speakerFields.optString("position"));

			speaker.setId(speakerFields.optInt("id"));
			// A missing insertion is stored as an empty string rather than the default optString
			// gives.
			speaker.setInsertion(speakerFields.optString("insertion", ""));
			speaker.setPhoneNumber(speakerFields.optString("phone"));
			speaker.setAddress(speakerFields.optString("address"));
			speaker.setEmail(speakerFields.optString("email"));
			speaker.setCompanyName(speakerFields.optString("company"));
			speaker.setWebsite(speakerFields.optString("web-site"));
			speaker.setTwitterUrl(speakerFields.optString("twitterUrl"));
			speaker.setLinkedinUrl(speakerFields.optString("linkedinUrl"));
			speaker.setImage(speakerFields.optInt("logo-id", -1));
			speaker.setNameTitle(speakerFields.optString("title"));
			speaker.setIsInEvent(speakerFields.optBoolean("hasAccount"));
			speaker.setEventId(speakerFields.optInt("accountId", 0));

			removeLocalization(SpeakerLocalization.class, speaker.getId());

			//delete all tags
			deleteTagsRelations(4, speaker.getId(), tagsDAO);

			//tags relations
			fetchTagsRelations(4, speaker.getId(), speakerFields, tagsDAO);

			//localization
			if (speakerFields.has("localization")) {
				HashMap<String, SpeakerLocalization> locations = new HashMap<>();
				JSONArray localizations = speakerFields.getJSONArray("localization");
				for (int locationIndex = 0; locationIndex < localizations.length(); locationIndex++) {
					JSONObject localizationJSON = localizations.getJSONObject(locationIndex);
					String locale = localizationJSON.optString("locale");
					if (!Global.availableLanguages.contains(locale)) {
						continue;
					}
					SpeakerLocalization locationLocal = locations.get(locale);
					if (locationLocal == null) {
						locationLocal = new SpeakerLocalization();
						locationLocal.setOwnerId(speaker.getId());
						locationLocal.setLanguage(locale);
						locations.put(locale, locationLocal);
					}
					String value = localizationJSON.optString("value");
					final String field = localizationJSON.optString("field");

					if (field.equals("firstname")) {
						locationLocal.setFirstName(value);
					} else if (field.equals("lastname")) {
						locationLocal.setLastName(value);
					} else if (field.equals("brief-description")) {
						locationLocal.setBriefDescription(value);
					} else if (field.equals("full-description")) {
						locationLocal.setFullDescription(value);
					}
				}
				saveLocaLization(SpeakerLocalization.class, locations.values(), speaker.getId());
			}

			// A speaker new to the store starts out not favourite.
			SpeakerModel old = speakersDAO.queryForId(speaker.getId());
			final boolean favorite = old != null && old.isFavorite();
			speaker.setFavorite(favorite);
			speakersDAO.createOrUpdate(speaker);
		}
	}


	/**
	 * Participants carry no tags, so only the row and its localization are replaced.
	 */
	private void fetchParticipants(JSONObject object) throws JSONException
	{
		JSONArray updatedArray = object.getJSONArray("updated");

		JSONArray deletedArray = object.getJSONArray("deleted");

		RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO = dbHelper.getParticipantsDAO();

		for (int i = 0; i < deletedArray.length(); i++) {
			int itemId = deletedArray.getInt(i);

			participantsDAO.deleteById(itemId);

			removeLocalization(ParticipantLocalization.class, itemId);
		}

		for (int i = 0; i < updatedArray.length(); i++) {
			JSONObject participantFields = updatedArray.getJSONObject(i).getJSONObject("fields");

			ParticipantModel participant = new ParticipantModel();
			participant.setNameTitle(participantFields.optString("title"));
			participant.setPosition(participantFields.optString("position"));

			participant.setId(participantFields.optInt("id"));
			participant.setInsertion(participantFields.optString("insertion", ""));
			participant.setPhoneNumber(participantFields.optString("phone"));
			participant.setAddress(participantFields.optString("address"));
			participant.setEmail(participantFields.optString("email"));
			participant.setCompanyName(participantFields.optString("company"));
			participant.setWebsite(participantFields.optString("web-site"));
			participant.setImage(participantFields.optInt("logo-id", -1));
			participant.setTwitterUrl(participantFields.optString("twitterUrl"));
			participant.setLinkedinUrl(participantFields.optString("linkedinUrl"));
			participant.setFacebook(participantFields.optString("facebookUrl"));

			participant.setIsInEvent(participantFields.optBoolean("hasAccount"));
			participant.setEventId(participantFields.optInt("accountId", 0));

			removeLocalization(ParticipantLocalization.class, participant.getId());

			//localization
			if (participantFields.has("localization")) {
				HashMap<String, ParticipantLocalization> locations = new HashMap<>();
				JSONArray localizations = participantFields.getJSONArray("localization");
				for (int locationIndex = 0; locationIndex < localizations.length(); locationIndex++) {
					JSONObject localizationJSON = localizations.getJSONObject(locationIndex);
					String locale = localizationJSON.optString("locale");
					if (!Global.availableLanguages.contains(locale)) {
						continue;
					}
					ParticipantLocalization locationLocal = locations.get(locale);
					if (locationLocal == null) {
						locationLocal = new ParticipantLocalization();
						locationLocal.setOwnerId(participant.getId());
						locationLocal.setLanguage(locale);
						locations.put(locale, locationLocal);
					}
					String value = localizationJSON.optString("value");
					final String field = localizationJSON.optString("field");

					if (field.equals("firstname")) {
						locationLocal.setFirstName(value);
					} else if (field.equals("lastname")) {
						locationLocal.setLastName(value);
					} else if (field.equals("brief-description")) {
						locationLocal.setBriefDescription(value);
					} else if (field.equals("full-description")) {
						locationLocal.setFullDescription(value);
					}
				}
				saveLocaLization(ParticipantLocalization.class, locations.values(), participant.getId());
			}

			// The favourite flag is the only value carried over from the stored participant.
			ParticipantModel old = participantsDAO.queryForId(participant.getId());
			final boolean favorite = old != null && old.isFavorite();
			participant.setFavorite(favorite);
			participantsDAO.createOrUpdate(participant);
		}
	}

	/**
	 * Auctions keep nothing from the stored row: createOrUpdate overwrites every column with
	 * payload values.
	 */
	public void fetchAuctions(JSONObject object) throws Exception
	{
		JSONArray updatedArray = object.getJSONArray("updated");

		JSONArray deletedArray = object.getJSONArray("deleted");

		RuntimeExceptionDao<AuctionModel, Integer> auctionDAO = dbHelper.getAuctionDAO();

		for (int i = 0; i < deletedArray.length(); i++) {
			int itemId = deletedArray.getInt(i);

			auctionDAO.deleteById(itemId);

			removeLocalization(AuctionLocalization.class, itemId);
		}

		for (int i = 0; i < updatedArray.length(); i++) {
			AuctionModel auction = new AuctionModel();
			JSONObject auctionFields = updatedArray.getJSONObject(i).getJSONObject("fields");
			// getInt throws JSONException when the id is missing or not a number, ending the
			// auction sync.
			auction.setId(auctionFields.getInt("id"));
			auction.setImage(auctionFields.optInt("logo-id"));
			auction.setExhibitor(auctionFields.optInt("exhibitorId"));
			auction.setFacility(auctionFields.optInt("facilityId"));

			removeLocalization(AuctionLocalization.class, auction.getId());

			if (auctionFields.has("localization")) {
				HashMap<String, AuctionLocalization> locations = new HashMap<>();

				JSONArray localizations = auctionFields.getJSONArray("localization");
				for (int locationIndex = 0; locationIndex < localizations.length(); locationIndex++) {
					JSONObject localizationJSON = localizations.getJSONObject(locationIndex);
					String locale = localizationJSON.optString("locale");
					if (!Global.availableLanguages.contains(locale)) {
						continue;
					}
					AuctionLocalization locationLocal = locations.get(locale);
					if (locationLocal == null) {
						locationLocal = new AuctionLocalization();
						locationLocal.setOwnerId(auction.getId());
						locationLocal.setLanguage(locale);
						locations.put(locale, locationLocal);
					}
					String value = localizationJSON.optString("value");
					final String field = localizationJSON.optString("field");

					// Auctions use a single description field rather than brief and full
					// descriptions.
					if (field.equals("title")) {
						locationLocal.setTitle(value);
					} else if (field.equals("description")) {
						locationLocal.setDescription(value);
					}
				}
				saveLocaLization(AuctionLocalization.class, locations.values(), auction.getId());
			}
			auctionDAO.createOrUpdate(auction);
		}
	}

}
