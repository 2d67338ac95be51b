/*
 * Creates or updates a bucket-list goal on the server in the background and reports success as a
 * Boolean. The constructor captures the goal model, the image choice and the user token.
 * doInBackground then builds the headers, turns the model into a JSON body (optionally with a
 * scaled Base64 JPEG or a reset flag), and POSTs it to the user's bucket URL. A 2xx reply is
 * handed to GetBucketListTask.fetchBucketList; any other reply is parsed as an error object and
 * shown.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.BucketModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.DateUtils;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendBucketGoalTask extends BaseAsyncTask<Boolean>
{
    private BucketModel model;
    private final HashMap<String, String> httpHeaders = new HashMap<>();
    /**
     * Id of an existing goal to update, or -1 to create a new one: 42 adds the header Goal-Id: 42,
     * while -1 sends no Goal-Id.
     */
    private int goalId;
    private Uri logoUri;
    /**
     * The image is touched only when this is true: a non-null logoUri uploads the picture, and a
     * null one asks the server to reset it. When it is false, neither key is sent.
     */
    private boolean imageChanged;
    private String userToken;

    public SendBucketGoalTask(Context context, BucketModel bucketModel, int goalId, Uri logoUri,
        boolean imageChanged)
    {
        super(context, true);
        this.model = bucketModel;
        this.goalId = goalId;
        this.logoUri = logoUri;
        this.imageChanged = imageChanged;
        // The token is read once, on the constructing thread, and reused for both the header and
        // the follow-up list fetch.
        this.userToken = NetworkingUtils.getUserToken();
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        httpHeaders.put("Accept", "json");
        httpHeaders.put("Content-Type", "application/json");
        httpHeaders.put("EO-Event-Code", Global.EO_EVENT_CODE);
        httpHeaders.put("Deny-Cache", "true");
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        // Send "User-Token" header only when the goal's owner has no user id
        if (model.getUserId() == 0) httpHeaders.put("User-Token", userToken);
        if (goalId != -1)//means to update goal instead of creating new
            httpHeaders.put("Goal-Id", String.valueOf(goalId));

        // ORMLite reference-counts this helper, so the finally block must pair this getHelper with
        // exactly one releaseHelper.
        SQLiteDataHelper databaseHelper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try
        {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("title", model.getTitle());
            jsonBody.put("status", model.getStatus());
            jsonBody.put("isPrivate", model.isPrivate());
            jsonBody.put("description", model.getDescription());

            if (model.getDueDate() != null)
            {
                SimpleDateFormat sdfBucketSend = DateUtils.getBucketSendWithTimeZone("UTC");
                // The formatter is set to UTC, and the fixed offset text is appended, giving for
                // example "<formatted date> +00:00". Without a due date, the key is left out.
                String bucketSend = sdfBucketSend.format(model.getDueDate()) + " +00:00";
                jsonBody.put("dueDate", bucketSend);
            }

            jsonBody.put("priority", model.getPriority());

            if (imageChanged)
            {
                if (logoUri != null)
                {
                    File imageFile = new File(ImageUtils.getRealPathFromURI(getContext(), logoUri));
                    try
                    {
                        // The path is resolved from the content URI, and the image is scaled with
                        // a 600 by 600 target, turned to its correct orientation, then compressed
                        // as JPEG at quality 75.
                        ImageUtils.ScaledImage image = ImageUtils.getScaledImage(imageFile, 600, 600);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        ImageUtils.getBitmapInCorrectOrientation(getContext(), image.getScaledBitmap(), logoUri)
                            .compress(Bitmap.CompressFormat.JPEG, 75, stream);
                        jsonBody.put("imageBase64", Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT));
                    } catch (Exception e)
                    {
                        // An image failure is only logged. The request still goes out without
                        // imageBase64, so the other fields are saved.
                        e.printStackTrace();
                    }
                }
                else
                {
                    jsonBody.put("resetImage", true);
                }
            }

            // The goal owner's id fills {id}. Create and update share this URL, and the Goal-Id
            // header decides between them.
            String url = ApiUrls.get(databaseHelper, ApiUrls.BUCKETS_CREATE)
                .replace("{id}", String.valueOf(model.getUserId()));
            NetworkRequest networkRequest = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);

            networkRequest.setData(jsonBody.toString());
            NetworkResponse response = Network.doRequest(networkRequest);

            int responseCode = response.getResponseCode();
            if (responseCode >= 200 && responseCode < 300)
            {
                // The single reply object is wrapped in brackets to form a one-element array, so
                // {"id":5} becomes [{"id":5}], which is what fetchBucketList takes.
                JSONArray answer = new JSONArray(String.format("[%s]", response.readResponse()));
                String userToken = null;
                // The token is passed on only for a goal without a user id, matching the
                // User-Token header rule.
                if (model.getUserId() == 0) userToken = this.userToken;
                GetBucketListTask.fetchBucketList(answer, getContext(), false, userToken, model.getUserId());
                return true;
            }
            else
            {
                // If the error body is not valid JSON, this throws, and the outer catch returns
                // false without showing anything.
                JSONObject answer = new JSONObject(response.readResponse());
                Network.handleAndShowError(getContext(), answer);
                return false;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        } finally
        {
            if (databaseHelper != null) OpenHelperManager.releaseHelper();
        }
    }
}
