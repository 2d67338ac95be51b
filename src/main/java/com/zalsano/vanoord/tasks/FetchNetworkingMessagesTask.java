/*
 * Pulls incremental message updates from the server and mirrors them into the local database.
 * doInBackground borrows the shared ORMLite helper and hands it to fetchMessagesSync, which can
 * also be called directly with a helper the caller already holds. That method may request the
 * public feed using the stored client version. Then, if a self user id exists, it requests the
 * private chat feed using the stored private version. Each response's "sections" go by title to
 * helpers that upsert the "updated" entries and delete the "deleted" ids, and each feed's
 * "last-version" is then saved so the next call asks only for newer changes.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.text.Html;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.ImageModel;
import com.zalsano.vanoord.models.mainmodels.MMChatModel;
import com.zalsano.vanoord.models.mainmodels.MMOtherModel;
import com.zalsano.vanoord.models.mainmodels.MMmodel;
import com.zalsano.vanoord.models.relations.TagsRelations;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchNetworkingMessagesTask extends BaseAsyncTask<Boolean> {

    /**
     * Set at construction; when false, only the private chat feed is requested, and only if a self
     * user exists.
     */
    private boolean getPublicMessages;

    public FetchNetworkingMessagesTask(Context context, boolean showProgress, boolean getPublicMessages) {
        super(context, showProgress);
        this.getPublicMessages = getPublicMessages;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        // Every getHelper must be matched by one releaseHelper; the finally keeps that count
        // balanced on every return path.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            return fetchMessagesSync(getContext(), helper, getPublicMessages);
        } finally {
            if(helper != null){
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Returns true when either feed delivered at least one section. It returns false otherwise,
     * and also whenever any step throws, because the catch below logs the error and falls through.
     * A feed's version is saved only after its sections are processed, so a failure before that
     * leaves the old version stored and the same changes are requested again next time. If the
     * public feed succeeds and the private one then fails, the public version is already saved
     * even though false is returned.
     */
    public static boolean fetchMessagesSync(Context context, SQLiteDataHelper helper, boolean getPublicMessages){
        try {
            // With nothing stored yet, both versions are the string "0".
            String mmClientVersion = Settings.get().getString("mm_client_version", "0");
            String mmPrivateVersion = Settings.get().getString("mm_private_version", "0");
            // A result of -1 skips the whole private request below.
            int selfUserId = NetworkingUtils.ensureSelfUserExist(helper);
            boolean updated = false;
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "json");
            headers.put("EO-Event-Code", Global.EO_EVENT_CODE);

            if (getPublicMessages) {
                String url = ApiUrls.get(helper, ApiUrls.MB_MESSAGES);
                // The stored version fills the "{version}" placeholder of the configured URL.
                url = url.replace("{version}", mmClientVersion);

                NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, headers);
                String publicMessagesString = Network.doRequest(request).readResponse();
                JSONObject publicObject = new JSONObject(publicMessagesString);
                JSONArray sectionsArray = publicObject.getJSONArray("sections");
                // This only checks that sections exist, not that any of them held updated or
                // deleted entries.
                if (sectionsArray.length() != 0) updated = true;
                for (int i = 0; i < sectionsArray.length(); i++) {
                    JSONObject section = sectionsArray.getJSONObject(i);
                    String title = section.optString("title");
                    // Titles are matched case-insensitively, and sections with any other title are
                    // ignored; "logos" can arrive in either feed and is handled the same way in
                    // both.
                    if (title.equalsIgnoreCase("mm_messages")) {
                        fetchMMMessage(section, helper.getMessageMbDAO(), helper.getTagsRelationsDAO());
                    }
                    if (title.equalsIgnoreCase("twitter_messages")){
                        fetchTwitterMessage(section, helper.getMessageOtherDAO());
                    }
                    if (title.equalsIgnoreCase("logos")) {
                        fetchLogos(section, helper.getImageDAO());
                    }
                }
                // If "last-version" is missing, 0 is stored, so the next public request starts
                // again from "0".
                int clientLastVersion = publicObject.optInt("last-version", 0);
                Settings.get().putString("mm_client_version", String.valueOf(clientLastVersion));
            }

            if (selfUserId != -1) {
                // For example, a chats URL ".../chats", user 42 and version "17" give
                // ".../chats/42/17"; Locale.US keeps the number in ASCII digits.
                String url = String.format(Locale.US, "%s/%d/%s", ApiUrls.get(helper, ApiUrls.MB_CHATS), selfUserId, mmPrivateVersion);
                NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.GET, headers);
                String privateMessagesString = Network.doRequest(request).readResponse();
                JSONObject privateObject = new JSONObject(privateMessagesString);
                JSONArray sectionsArray = privateObject.getJSONArray("sections");
                // This can only switch updated on, so a true result from the public feed is kept.
                if(!updated) {
                    if (sectionsArray.length() != 0) updated = true;
                }
                for (int i = 0; i < sectionsArray.length(); i++) {
                    JSONObject section = sectionsArray.getJSONObject(i);
                    String title = section.optString("title");
                    if (title.equalsIgnoreCase("mm_private_messages")) {
                        fetchMMChatMessage(section, helper.getMessageChatDAO());
                    }
                    if (title.equalsIgnoreCase("logos")) {
                        fetchLogos(section, helper.getImageDAO());
                    }
                }
                int privateLastVersion = privateObject.optInt("last-version", 0);
                Settings.get().putString("mm_private_version", String.valueOf(privateLastVersion));

            }
            return updated;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * For each updated logo, the image file is downloaded first and the row is written only if the
     * download call did not throw. A failed download is logged and the loop moves on to the next
     * logo.
     */
    private static void fetchLogos(JSONObject section, RuntimeExceptionDao<ImageModel, Integer> dao) {
        JSONArray arrayUpdated = section.optJSONArray("updated");
        JSONArray arrayDeleted = section.optJSONArray("deleted");

        if (arrayUpdated != null && arrayUpdated.length() > 0){
            for (int index = 0, length = arrayUpdated.length(); index < length; index++){
                ImageModel image = new ImageModel();
                JSONObject fields = arrayUpdated.optJSONObject(index).optJSONObject("fields");
                image.setId(fields.optInt("id"));
                image.setUrl(fields.optString("link"));

                NetworkRequest request = new NetworkRequest(image.getUrl());
                try {
                    Network.downloadImage(ImageUtils.getImageFile(image.getId()), request);
                    dao.createOrUpdate(image);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        if (arrayDeleted != null && arrayDeleted.length() > 0){
            for (int index = 0, length = arrayDeleted.length(); index < length; index++){
                int id = arrayDeleted.optInt(index);
                // A file and its row are removed only for ids already stored locally; other ids in
                // "deleted" are skipped.
                if(dao.idExists(id)) {
                    ImageUtils.deleteImage(id);
                    dao.deleteById(id);
                }
            }
        }
    }


    /**
     * Loads the stored chat row by id, or starts a new one, then overwrites the fields below from
     * the response. Missing keys become 0 or an empty string, except parentMessageId, which
     * becomes -1.
     */
    private static void fetchMMChatMessage(JSONObject section, RuntimeExceptionDao<MMChatModel, Integer> dao) {
        JSONArray arrayUpdated = section.optJSONArray("updated");
        JSONArray arrayDeleted = section.optJSONArray("deleted");

        if (arrayUpdated != null && arrayUpdated.length() > 0){
            for (int i = 0, l = arrayUpdated.length(); i < l; i++){
                JSONObject privateObject = arrayUpdated.optJSONObject(i);
                JSONObject fields = privateObject.optJSONObject("fields");
                int id = fields.optInt("id");
                // Reusing the stored row means any column not set below keeps its current value
                // when createOrUpdate writes it back.
                MMChatModel model = dao.queryForId(id);
                if (model == null){
                    model = new MMChatModel();
                }
                model.setId(id);
                model.setText(fields.optString("text"));
                model.setMessageType(fields.optInt("type"));
                model.setCreated(fields.optLong("created-at"));
                model.setForeignauthor(fields.optString("foreign-author"));
                model.setAuthorId(fields.optInt("author-id"));
                model.setAuthorname(fields.optString("author-name"));
                model.setRecipientId(fields.optInt("recipient-id"));
                model.setRecipientName(fields.optString("recipient-name"));
                model.setImage(fields.optInt("logo-id"));
                model.setParentMessageId(fields.optInt("parentMessageId", -1));
                dao.createOrUpdate(model);
            }
        }

        if (arrayDeleted != null && arrayDeleted.length() > 0){
            for (int i = 0, l = arrayDeleted.length(); i < l; i++){
                int id = arrayDeleted.optInt(i);
                if(dao.idExists(id)) dao.deleteById(id);
            }
        }
    }

    /**
     * Applies the same upsert and delete pattern to the messages in the twitter section.
     */
    private static void fetchTwitterMessage(JSONObject section, RuntimeExceptionDao<MMOtherModel, Integer> dao) {
        JSONArray arrayUpdated = section.optJSONArray("updated");
        JSONArray arrayDeleted = section.optJSONArray("deleted");

        if (arrayUpdated != null && arrayUpdated.length() > 0){
            for (int i = 0, l = arrayUpdated.length(); i < l; i++){
                JSONObject twitterMessages = arrayUpdated.optJSONObject(i);
                JSONObject fields = twitterMessages.optJSONObject("fields");
                int id = fields.optInt("id");
                MMOtherModel model = dao.queryForId(id);
                if (model == null){
                    model = new MMOtherModel();
                }
                model.setId(id);
                model.setCreated(fields.optLong("created-at"));
                model.setForeignauthor(fields.optString("foreign-author"));
                model.setMessageType(fields.optInt("type"));
                // The text is passed through Html.fromHtml, so tags are dropped and entities
                // decoded before storing plain text.
                model.setText(Html.fromHtml(fields.optString("text")).toString());
                // These rows always get -1, whatever the response contains.
                model.setParentMessageId(-1);

                dao.createOrUpdate(model);
            }
        }

        if (arrayDeleted != null && arrayDeleted.length() > 0){
            for (int i = 0, l = arrayDeleted.length(); i < l; i++){
                int id = arrayDeleted.optInt(i);
                if(dao.idExists(id)) dao.deleteById(id);
            }
        }
    }

    /**
     * Applies the same upsert and delete pattern to public messages, and also stores a modified
     * timestamp read from the "modifid-at" key.
     */
    private static void fetchMMMessage(JSONObject section, RuntimeExceptionDao<MMmodel, Integer> dao, RuntimeExceptionDao<TagsRelations, Integer> tagsRelationsDAO) throws JSONException {
        JSONArray arrayUpdated = section.optJSONArray("updated");
        JSONArray arrayDeleted = section.optJSONArray("deleted");

        if (arrayUpdated != null && arrayUpdated.length() > 0){
            for (int i = 0, l = arrayUpdated.length(); i < l; i++){
                JSONObject mmMessages = arrayUpdated.optJSONObject(i);
                JSONObject fields = mmMessages.optJSONObject("fields");
                int id = fields.optInt("id");
                MMmodel model = dao.queryForId(id);
                if (model == null){
                    model = new MMmodel();
                }
                model.setId(id);
                model.setText(fields.optString("text"));
                model.setMessageType(fields.optInt("type"));
                model.setCreated(fields.optLong("created-at"));
                model.setModified(fields.optLong("modifid-at"));
                model.setAuthorId(fields.optInt("author-id"));
                model.setForeignauthor(fields.optString("foreign-author"));
                model.setAuthorname(fields.optString("author-name"));
                model.setImage(fields.optInt("logo-id"));
                // When the key is missing, -1 is stored rather than 0.
                model.setParentMessageId(fields.optInt("parentMessageId", -1));
                dao.createOrUpdate(model);
            }
        }

        if (arrayDeleted != null && arrayDeleted.length() > 0){
            for (int i = 0, l = arrayDeleted.length(); i < l; i++){
                int id = arrayDeleted.optInt(i);
                if(dao.idExists(id)) dao.deleteById(id);
            }
        }
    }
}
