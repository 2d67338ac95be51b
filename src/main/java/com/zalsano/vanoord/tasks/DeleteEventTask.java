/*
 * Removes the locally stored data of one event. For each content type it walks a cursor of the
 * event's rows, deleting each row with its localizations and relations and collecting image ids
 * along the way. It then clears the event's timeline timestamp, marks the event as not downloaded,
 * and deletes collected images that nothing else still references. Finally it starts a refresh of
 * the beacon user's events. imagesIds and eventImageId are filled during doInBackground and only
 * read by deleteUnusedImages, so that step has to run last.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.ContentListLocalization;
import com.zalsano.vanoord.models.localization.ContentPageLocalization;
import com.zalsano.vanoord.models.localization.ParticipantLocalization;
import com.zalsano.vanoord.models.localization.PollLocalization;
import com.zalsano.vanoord.models.localization.ProgramLocalization;
import com.zalsano.vanoord.models.localization.SpeakerLocalization;
import com.zalsano.vanoord.models.mainmodels.ContentListModel;
import com.zalsano.vanoord.models.mainmodels.ContentPageModel;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.models.mainmodels.MyContent;
import com.zalsano.vanoord.models.mainmodels.ParticipantModel;
import com.zalsano.vanoord.models.mainmodels.PollModel;
import com.zalsano.vanoord.models.mainmodels.ProgramModel;
import com.zalsano.vanoord.models.mainmodels.SpeakerModel;
import com.zalsano.vanoord.models.mainmodels.TimeLineMessageModel;
import com.zalsano.vanoord.models.relations.PdfRelations;
import com.zalsano.vanoord.utils.FilesUtils;
import com.zalsano.vanoord.utils.ImageUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteEventTask extends AsyncTask<Void, Void, Void> {

    //context
    private Context context;

    //data
    private int eventId;
    /**
     * Stays -1 when the event row is not found, in which case every collected image id is checked
     * for removal.
     */
    private int eventImageId = -1;

    /**
     * Accumulates ids across the program, speaker, participant and content list cursors. The same
     * id may appear more than once.
     */
    private List<Integer> imagesIds = new ArrayList<>();
    /**
     * Names passed one at a time to the image-usage query. An image is kept as soon as any one of
     * them reports it still in use.
     */
    private final String[] CLASSES_TO_REVIEW = {"ContentPages", "categories", "Contentlist", "PublicEvents", "Facilities", "facilities", "News", "Participants", "Programs", "Speakers", "Sponsors", "TouristInfo", "MapIcons", "Exhibitors", "Auctions", "Novelties", "Ranges", "MMUsers", "PollAnswers", "labels", "TimeLineMessages"};
    /**
     * Same role as CLASSES_TO_REVIEW, but for the MM image-usage query.
     */
    private final String[] MM_CLASSES_TO_REVIEW = {"MMChatModel", "messages_mb"};

    public DeleteEventTask(Context context, int eventId) {
        this.context = context;
        this.eventId = eventId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // One helper is used for the whole deletion and released in the outer finally.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<ProgramModel, Integer> programsDAO = helper.getProgramsDAO();
            RuntimeExceptionDao<SpeakerModel, Integer> speakersDAO = helper.getSpeakersDAO();
            RuntimeExceptionDao<ParticipantModel, Integer> participantsDAO = helper.getParticipantsDAO();
            RuntimeExceptionDao<ContentPageModel, Integer> contentPagesDAO = helper.getContentPagesDAO();
            RuntimeExceptionDao<ContentListModel, Integer> contentListDao = helper.getContentListDao();
            RuntimeExceptionDao<PollModel, Integer> pollDao = helper.getPollDao();
            RuntimeExceptionDao<TimeLineMessageModel, Integer> timelineMessagesDAO = helper.getTimeLineMessagesDAO();
            RuntimeExceptionDao<MyContent, Integer> myContentDAO = helper.getMyContentDAO();

            RuntimeExceptionDao<PdfRelations, Integer> pdfRelationsDao = helper.getPdfRelationsDao();
            List<PdfRelations> pdfRelations = new ArrayList<>();

            helper.getPreparedQueries().deleteNotificationsForEvent(eventId);

            // The cursor returns the "_id" and "image" columns. Column indexes are looked up again
            // for every row.
            Cursor programCursor = helper.getPreparedQueries().allProgramForDeleteEvent(eventId, "_id", "image");
            // Only the program block catches exceptions. A failure here is printed and deletion
            // continues with speakers, while a failure in a later block leaves doInBackground
            // after its cursor is closed and the helper released.
            try {
                if (programCursor.moveToFirst()) {
                    do {
                        int programId = programCursor.getInt(programCursor.getColumnIndex("_id"));
                        imagesIds.add(programCursor.getInt(programCursor.getColumnIndex("image")));
                        programsDAO.deleteById(programId);
                        // The program's PDF relations with actionType 1 are queried before they
                        // are deleted, so their pdf ids stay available for file removal after the
                        // loop.
                        List<PdfRelations> programPdfRelations = pdfRelationsDao.queryBuilder().where().in("itemId", programId)
                                .and().eq("actionType", 1).query();
                        pdfRelations.addAll(programPdfRelations);
                        pdfRelationsDao.delete(programPdfRelations);
                        // Item relations for the program are removed in two passes, differing only
                        // in the second argument.
                        DiffUpdateTask.deleteItemRelations(1, 4, programId, true, helper.getItemRelationsDAO());
                        DiffUpdateTask.deleteItemRelations(1, 62, programId, true, helper.getItemRelationsDAO());
                        removeLocalization(ProgramLocalization.class, programId, helper);
                    } while (programCursor.moveToNext());
                    // PDF files are removed after all program rows are processed, and only when at
                    // least one program existed. Files already missing are skipped.
                    for (PdfRelations p : pdfRelations) {
                        File pdfFile = FilesUtils.getPdfFile(context, p.getPdfId());
                        if (pdfFile.exists()) {
                            pdfFile.delete();
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                programCursor.close();
            }

            Cursor speakerCursor = helper.getPreparedQueries().allSpeakersForDeleteEvent(eventId, "_id", "image");
            try {
                if (speakerCursor.moveToFirst()) {
                    do {
                        int speakerId = speakerCursor.getInt(speakerCursor.getColumnIndex("_id"));
                        imagesIds.add(speakerCursor.getInt(speakerCursor.getColumnIndex("image")));
                        speakersDAO.deleteById(speakerId);
                        removeLocalization(SpeakerLocalization.class, speakerId, helper);
                    } while (speakerCursor.moveToNext());
                }
            }
            finally {
                speakerCursor.close();
            }

            Cursor participantCursor = helper.getPreparedQueries().allParticipantsForDeleteEvent(eventId, "_id", "image");
            try {
                if (participantCursor.moveToFirst()) {
                    do {
                        int participantId = participantCursor.getInt(participantCursor.getColumnIndex("_id"));
                        imagesIds.add(participantCursor.getInt(participantCursor.getColumnIndex("image")));
                        participantsDAO.deleteById(participantId);
                        removeLocalization(ParticipantLocalization.class, participantId, helper);
                    } while (participantCursor.moveToNext());
                }
            }
            finally {
                participantCursor.close();
            }

            // Content pages and, further down, timeline messages add no image ids. Only their
            // rows, localizations and tag relations are removed.
            Cursor contentPageCursor = helper.getPreparedQueries().allContentPageForDeleteEvent(eventId, "_id", "image");
            try {
                if (contentPageCursor.moveToFirst()) {
                    do {
                        int cpId = contentPageCursor.getInt(contentPageCursor.getColumnIndex("_id"));
                        contentPagesDAO.deleteById(cpId);
                        removeLocalization(ContentPageLocalization.class, cpId, helper);
                        DiffUpdateTask.deleteTagsRelations(1003, cpId, helper.getTagsRelationsDAO());
                    } while (contentPageCursor.moveToNext());
                }
            }
            finally {
                contentPageCursor.close();
            }

            Cursor contentListCursor = helper.getPreparedQueries().allContentListForEvent(eventId, "_id", "image");
            try {
                if (contentListCursor.moveToFirst()) {
                    do {
                        int clId = contentListCursor.getInt(contentListCursor.getColumnIndex("_id"));
                        imagesIds.add(contentListCursor.getInt(contentListCursor.getColumnIndex("image")));
                        contentListDao.deleteById(clId);
                        removeLocalization(ContentListLocalization.class, clId, helper);
                    } while (contentListCursor.moveToNext());
                }
            }
            finally {
                contentListCursor.close();
            }

            Cursor timelineCursor = helper.getPreparedQueries().allTimeLineMessagesForDeleteEvent(eventId, "_id", "image");
            try {
                if (timelineCursor.moveToFirst()) {
                    do {
                        int timelineId = timelineCursor.getInt(timelineCursor.getColumnIndex("_id"));
                        timelineMessagesDAO.deleteById(timelineId);
                        DiffUpdateTask.deleteTagsRelations(66, timelineId, helper.getTagsRelationsDAO());
                    } while (timelineCursor.moveToNext());
                }
            }
            finally {
                timelineCursor.close();
            }

            // Polls are read by id only, since only their rows and localizations are removed.
            Cursor pollCursor = helper.getPreparedQueries().allPollsForEvent(eventId, "_id");
            try {
                if (pollCursor.moveToFirst()) {
                    do {
                        int pollId = pollCursor.getInt(pollCursor.getColumnIndex("_id"));
                        pollDao.deleteById(pollId);
                        removeLocalization(PollLocalization.class, pollId, helper);
                    } while (pollCursor.moveToNext());
                }
            }
            finally {
                pollCursor.close();
            }

            Cursor myContentDeleteCursor = helper.getPreparedQueries().allMyContentForDeleteEvent(eventId, "_id");
            try {
                if (myContentDeleteCursor.moveToFirst()) {
                    do {
                        int contentId = myContentDeleteCursor.getInt(myContentDeleteCursor.getColumnIndex("_id"));
                        myContentDAO.deleteById(contentId);

                        // pdf files of my content are stored with an id offset
                        if (FilesUtils.isPdfFileExists(getContext(), 1000000 + contentId)) {
                            FilesUtils.deletePdfFile(getContext(), 1000000 + contentId);
                        }
                    } while (myContentDeleteCursor.moveToNext());
                }
            }
            finally {
                myContentDeleteCursor.close();
            }

            //remove time line timestamp
            EventModel model = helper.getEventsDAO().queryForId(eventId);
            if (model != null) {
                // The setting key is per event: an event code X gives the key
                // "time_line_messages_timestamp" followed by X.
                String tlTimeStampSettingName = "time_line_messages_timestamp" + model.getCode();
                Settings.get().putString(tlTimeStampSettingName, null);

                // Read before deleteUnusedImages so that the event's own image is never deleted
                // with its content.
                eventImageId = model.getImageId();
                // Marked here, not only by the caller afterwards, so the inBeacon update below
                // no longer counts this event.
                model.setIsDownload(false);
                helper.getEventsDAO().update(model);
            }

            // Must follow the event update, because it relies on eventImageId being set.
            deleteUnusedImages(helper);

            //get updated list for in beacon users
            new UpdateEventsForInBeaconUserTask(getContext()).execute();
        }
        finally {
            if (helper != null) OpenHelperManager.releaseHelper();
        }
        return null;
    }

    /**
     * Walks every collected id except the event image and chains six usage checks with &&. The
     * first check that reports the image as still in use stops the remaining queries. The image is
     * deleted only when all six agree; for example, an id still referenced by a News row makes
     * shouldWeRemoveImage false, so the image is kept.
     */
    private void deleteUnusedImages(SQLiteDataHelper helper) {
        int size = imagesIds.size();
        for (int i = 0; i < size; i++) {
            int id = imagesIds.get(i);
            if (eventImageId != id) {
                boolean shouldWeDeleteImage = helper.getPreparedQueries().shouldWeRemoveAlbumImage(id);
                shouldWeDeleteImage = shouldWeDeleteImage && helper.getPreparedQueries().shouldWeRemoveAlbumImageImage(id);
                shouldWeDeleteImage = shouldWeDeleteImage && helper.getPreparedQueries().shouldWeRemoveVideoAlbumImage(id);
                shouldWeDeleteImage = shouldWeDeleteImage && helper.getPreparedQueries().shouldWeRemoveVideoItemImage(id);
                shouldWeDeleteImage = shouldWeDeleteImage && shouldWeRemoveImage(id, helper);
                shouldWeDeleteImage = shouldWeDeleteImage && shouldWeRemoveMMImage(id, helper);

                if (shouldWeDeleteImage) {
                    ImageUtils.deleteImage(id);
                }
            }
        }
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns true only when every name in CLASSES_TO_REVIEW reports the image as removable, and
     * stops at the first that does not.
     */
    private boolean shouldWeRemoveImage(int id, SQLiteDataHelper helper) {
        for (String className : CLASSES_TO_REVIEW) {
            if (!helper.getPreparedQueries().shouldWeRemoveImage(className, id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same all-must-agree rule over MM_CLASSES_TO_REVIEW.
     */
    private boolean shouldWeRemoveMMImage(int id, SQLiteDataHelper helper) {
        for (String className : MM_CLASSES_TO_REVIEW) {
            if (!helper.getPreparedQueries().shouldWeRemoveMMImage(className, id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Deletes every localization row of the given type whose "owner" column equals id. When
     * nothing matches, an empty list is passed to delete.
     */
    private <T extends BaseLocalization> void removeLocalization(Class<T> cls, int id, SQLiteDataHelper helper) {
        RuntimeExceptionDao<T, Integer> runtimeExceptionDao = helper.getRuntimeExceptionDao(cls);
        runtimeExceptionDao.delete(runtimeExceptionDao.queryForEq("owner", id));
    }
}
