/*
 * Creates or edits a timeline message with optional tags and image, posts it, and stores the
 * server's returned message in the local database. Headers carry an optional existing message id
 * and, for a non-zero event id, the event's account code read from the database. The JSON body
 * holds the user id and text, tags when any are checked, and image fields chosen by imageChanged
 * and logoUri. On a 2xx reply the single returned message is wrapped into an update payload and
 * handed to GetTimeLineMessagesTask.fetchTimeLineMessages before true is returned.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.EventModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.ImageUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendTimeLineMessageTask extends BaseAsyncTask<Boolean> {
    private final HashMap<String, String> httpHeaders = new HashMap<String, String>();
    private int messageId;
    private String message;
    private int userId;
    private HashSet<Integer> checkedTags;
    private int eventId;
    private Uri logoUri;
    /**
     * When false, resetImage is sent as false and no image is sent. When true, a null logoUri
     * sends resetImage true, and a non-null one uploads the picture.
     */
    private boolean imageChanged;

    public SendTimeLineMessageTask(Context context, int messageId, String message, int userId, Uri logoUri, boolean imageChanged, HashSet<Integer> checkedTags, int eventId) {
        super(context, false);
        this.messageId = messageId;
        this.logoUri = logoUri;
        this.imageChanged = imageChanged;
        this.message = message;
        this.userId = userId;
        this.checkedTags = checkedTags;
        this.eventId = eventId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        // -1 marks a message without a server id, and then the Timeline-Message-Id header is left
        // out. Any other value is sent in this header.
        if (messageId != -1) {
            httpHeaders.put("Timeline-Message-Id", String.valueOf(messageId));
        }

        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);

        try {
            // Zero skips the event lookup and the Account-Code header. This block is outside the
            // inner try, so an exception here is not caught by the inner catch and leaves
            // doInBackground once the helper is released.
            if (eventId != 0) {
                EventModel eventModel = databaseHelper.getEventsDAO().queryForId(eventId);
                httpHeaders.put("Account-Code", eventModel.getCode());
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userId", userId);
                jsonObject.put("message", message);
                // Tags are sent only for a non-empty set; null or empty leaves the key out.
                // Iterating a HashSet gives no fixed order, so the array order can vary.
                if (checkedTags != null && !checkedTags.isEmpty()) {
                    JSONArray tags = new JSONArray();
                    for (Integer tagId : checkedTags) {
                        tags.put(tagId.intValue());
                    }
                    jsonObject.put("tags", tags);
                }
                if (imageChanged) {
                    String b64img = null;
                    if (logoUri != null) {
                        File photoFile = new File(ImageUtils.getRealPathFromURI(getContext(), logoUri));
                        try {
                            // getScaledImage is called with 600 and 600. The bitmap is then turned
                            // to its correct orientation for the URI and compressed as JPEG at
                            // quality 75 into memory.
                            ImageUtils.ScaledImage scaledImage = ImageUtils.getScaledImage(photoFile, 600, 600);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            ImageUtils.getBitmapInCorrectOrientation(getContext(), scaledImage.getScaledBitmap(), logoUri).compress(Bitmap.CompressFormat.JPEG, 75, baos);

                            // Base64.DEFAULT inserts line breaks into long output, and the string
                            // is put into the JSON with them.
                            b64img = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                            jsonObject.put("imageBase64", b64img);
                            jsonObject.put("resetImage", false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        jsonObject.put("resetImage", true);
                    }
                } else {
                    jsonObject.put("resetImage", false);
                }

                String url = ApiUrls.get(databaseHelper, ApiUrls.TIMELINE_MESSAGES);
                NetworkRequest request = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);
                request.setData(jsonObject.toString());
                NetworkResponse response = Network.doRequest(request);

                int code = response.getResponseCode();
                if (code >= 200 && code < 300) {
                    // The reply body is one message object. Wrapping it reuses the sync parser: a
                    // body of {"id":7} becomes {"updated": [{"id":7}], "deleted": []}. The body is
                    // a format argument, not the pattern, so any % inside it is copied literally.
                    String result = String.format("{\"updated\": [%s], \"deleted\": []}", response.readResponse());
                    GetTimeLineMessagesTask.fetchTimeLineMessages(new JSONObject(result), databaseHelper, true, eventId);
                    return true;
                }
                // Non-2xx replies are read as a JSON error and shown; a body that is not JSON
                // throws and is caught below.
                JSONObject object = new JSONObject(response.readResponse());
                Network.handleAndShowError(getContext(), object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (databaseHelper != null) OpenHelperManager.releaseHelper();
        }
        // Reached after a non-2xx reply or a caught exception.
        return false;
    }
}
