/*
 * Registers a user profile, edits one, or signs in with an existing user code, on a background
 * thread, and stores the returned id and code locally. doInBackground fills the shared header map,
 * then calls registerNewUser for new registrations and edits, or returnExistingUser for a sign-in
 * by code; each posts JSON and parses the reply. A reply carrying error_id shows an alert on the
 * UI thread and returns an ERROR result. Otherwise, unless the update flag is set, the local user
 * row is updated and the reply is passed to DiffUpdateTask. setUpdate must be called before the
 * task runs, because the background code reads the flag.
 */
package com.zalsano.vanoord.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.RegistrationData;
import com.zalsano.vanoord.models.RequestResult;
import com.zalsano.vanoord.models.mainmodels.UserModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterUserTask extends BaseAsyncTask<RequestResult> {
    /**
     * Each key names a field in the server reply and is also the key under which that value is
     * stored in the RequestResult.
     */
    public static final String RESPONSE_CODE_KEY = "code";
    public static final String RESPONSE_ID_KEY = "id";
    private RegistrationData registrationData;
    private boolean newRegistration = false;
    private boolean updateRegistration = false;
    private String regId;

    /**
     * Shared by both request builders; registerNewUser adds User-Token to it only on the
     * non-update path.
     */
    private final HashMap<String, String> httpHeaders = new HashMap<>();

    public RegisterUserTask(Context context, RegistrationData data, boolean isRegistration) {
        super(context, true);
        registrationData = data;
        newRegistration = isRegistration;
        // Read once here, then sent as deviceId in both request kinds.
        regId = Settings.get().getString("fcm regId");
    }

    /**
     * When true, registerNewUser sends a PUT to the edit URL, and doInBackground returns before
     * saving anything locally. An edit therefore also needs isRegistration true, or the code path
     * is taken instead.
     */
    public void setUpdate(boolean update) {
        updateRegistration = update;
    }

    @Override
    protected RequestResult doInBackground(Void... voids) {
        String eventCode = Global.EO_EVENT_CODE;
        httpHeaders.put("Accept", "json");
        httpHeaders.put("EO-Event-Code", eventCode);
        httpHeaders.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));
        // Obtained outside the try, so the finally below releases it on every path out of the
        // method.
        SQLiteDataHelper dataBase = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        RequestResult requestResult = null;
        try {
            requestResult = new RequestResult();
            JSONObject result;
            if (newRegistration) {
                // The self user id doubles as the {id} in the edit URL when the update flag is
                // set.
                result = registerNewUser(registrationData, regId, dataBase, NetworkingUtils.ensureSelfUserExist(dataBase));
            } else {
                result = returnExistingUser(registrationData, regId, dataBase);
            }
            // isNull is true both for a missing key and for a JSON null, so only a non-null
            // error_id counts as a failure.
            if (!result.isNull("error_id")) {
                requestResult.setStatus(RequestResult.Status.ERROR);
                final JSONObject response = result;
                Context ctx = getContext();
                ((Activity) ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.error_dialog_title)
                                .setMessage(response.optString("text"))
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                });
                // Returns before any local data is touched.
                return requestResult;
            }

            if (updateRegistration) {
                // A successful edit stores nothing locally; after a 204 the result is just an
                // empty object.
                return requestResult;
            } else {
                // Wraps the reply as the only updated entry with no deletions, so it can be fed to
                // fetchNetworkingUsers like a diff response. For example, {"id":"5"} becomes
                // {"updated": [{"fields": {"id":"5"}}], "deleted": []}.
                String resultToSave = String.format("{\"updated\": [{\"fields\": %s}], \"deleted\": []}", result);
                // optString yields an empty string when the key is absent, so a reply without id
                // stores an empty id.
                String userId = result.optString(RESPONSE_ID_KEY);
                String userCode = result.optString(RESPONSE_CODE_KEY);
                requestResult.setResponse(RESPONSE_ID_KEY, userId);
                requestResult.setResponse(RESPONSE_CODE_KEY, String.valueOf(userCode));

                // The local self user is kept under row id 0. If that row is missing, queryForId
                // returns null, and the setter's exception is caught below as an ERROR result.
                UserModel user = dataBase.getUsersDAO().queryForId(0);
                user.setUserID(userId);
                user.setUserCode(userCode);
                dataBase.getUsersDAO().createOrUpdate(user);
                DiffUpdateTask.fetchNetworkingUsers(getContext(), dataBase, new JSONObject(resultToSave), false);
            }

        } catch (Exception e) {
            // Also covers a reply body that is not valid JSON.
            e.printStackTrace();
            if (requestResult != null) {
                requestResult.setStatus(RequestResult.Status.ERROR);
            }
        } finally {
            if (dataBase != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        return requestResult;
    }

    /**
     * Builds the profile body: optional text fields go in only when non-empty, while name,
     * deviceId and hidden are always sent. It then chooses between the edit and the register
     * request. Returns the parsed reply, or an empty object for a 204 on edit.
     */
    private JSONObject registerNewUser(RegistrationData registrationData, String regId, SQLiteDataHelper db, int userId) throws Exception {
        JSONObject result;
        JSONObject object = new JSONObject();
        object.put("name", registrationData.getName());
        if (!TextUtils.isEmpty(registrationData.getEmail())) {
            object.put("email", registrationData.getEmail());
        }
        if (!TextUtils.isEmpty(registrationData.getCompany())) {
            object.put("company", registrationData.getCompany());
        }
        if (!TextUtils.isEmpty(registrationData.getPosition())) {
            object.put("position", registrationData.getPosition());
        }
        object.put("deviceId", regId);

        // Three photo cases: with no logo an empty imageBase64 is sent, a changed logo is uploaded
        // as base64 JPEG, and an unchanged one is referred to by its existing photoId.
        if (registrationData.getLogoUri() != null) {
            if (registrationData.isImageChanged()) {
                File logoImageFile = new File(ImageUtils.getRealPathFromURI(getContext(), registrationData.getLogoUri()));
                try {
                    // Bounds the image to 400×400 before it is encoded.
                    ImageUtils.ScaledImage scaledImage = ImageUtils.getScaledImage(logoImageFile, 400, 400);
                    Log.w("RegisterUserTask", "Image scaled: " + scaledImage.getScaledOptions() + " times");
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Fixes the rotation using the source URI, so the uploaded image shows
                    // upright.
                    Bitmap bitmap = ImageUtils.getBitmapInCorrectOrientation(getContext(), scaledImage.getScaledBitmap(), registrationData.getLogoUri());
                    // JPEG at quality 75 (on a 0–100 scale).
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);

                    byte[] imageByteArray = byteArrayOutputStream.toByteArray();
                    Log.w("RegisterUserTask", "Size of byte array: " + String.valueOf(imageByteArray.length));
                    // Base64.DEFAULT wraps lines with newlines; the JSON serializer escapes them
                    // inside the string.
                    String encodedImage = Base64.encodeToString(imageByteArray, Base64.DEFAULT);
                    object.put("imageBase64", encodedImage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                object.put("photoId", registrationData.getImageId());
            }

        } else {
            object.put("imageBase64", "");
        }

        if (!TextUtils.isEmpty(registrationData.getFirstName())) {
            object.put("first-name", registrationData.getFirstName());
        }
        if (!TextUtils.isEmpty(registrationData.getLastName())) {
            object.put("last-name", registrationData.getLastName());
        }
        if (!TextUtils.isEmpty(registrationData.getNameInsertion())) {
            object.put("insertion", registrationData.getNameInsertion());
        }
        if (!TextUtils.isEmpty(registrationData.getTitle())) {
            object.put("title", registrationData.getTitle());
        }
        if (!TextUtils.isEmpty(registrationData.getAddress())) {
            object.put("address", registrationData.getAddress());
        }
        if (!TextUtils.isEmpty(registrationData.getPhone())) {
            object.put("phone", registrationData.getPhone());
        }
        if (!TextUtils.isEmpty(registrationData.getWebSite())) {
            object.put("web-site", registrationData.getWebSite());
        }
        if (!TextUtils.isEmpty(registrationData.getSector())) {
            object.put("sector", registrationData.getSector());
        }
        if (!TextUtils.isEmpty(registrationData.getExpertise())) {
            object.put("expertise", registrationData.getExpertise());
        }
        if (!TextUtils.isEmpty(registrationData.getAbout())) {
            object.put("about", registrationData.getAbout());
        }
        if (!TextUtils.isEmpty(registrationData.getPassword())) {
            object.put("password", registrationData.getPassword());
        }
        object.put("hidden", registrationData.isHidden());
        HashSet<Integer> tagIds = registrationData.getTagsIds();
        // Tags are sent only for a non-null, non-empty set, as plain integers.
        if (tagIds != null && !tagIds.isEmpty()) {
            JSONArray tagJSONArray = new JSONArray();
            for (Integer id : registrationData.getTagsIds()) {
                tagJSONArray.put(id.intValue());
            }
            object.put("tags", tagJSONArray);
        }
        String url;
        NetworkRequest.Method method;
        if (updateRegistration) {
            url = ApiUrls.get(db, ApiUrls.MB_USER_EDIT)
                    .replace("{id}", String.valueOf(userId));
            method = NetworkRequest.Method.PUT;
        } else {
            // Only a new registration carries User-Token; an edit does not.
            httpHeaders.put("User-Token", NetworkingUtils.getUserToken());
            url = ApiUrls.get(db, ApiUrls.MB_USER_REGISTER);
            method = NetworkRequest.Method.POST;
        }

        NetworkRequest networkRequest = new NetworkRequest(url, null, method, httpHeaders);
        String content = object.toString();
        networkRequest.setData(content);
        NetworkResponse r = Network.doRequest(networkRequest);
        // A 204 on edit has no body to parse. The empty object returned has no error_id, so
        // doInBackground treats it as success.
        if (updateRegistration && r.getResponseCode() == 204) {
            return new JSONObject();
        }
        // Any other status is parsed as JSON, so a non-JSON error body throws and ends as an ERROR
        // result.
        String s = r.readResponse();
        result = new JSONObject(s);
        return result;
    }

    /**
     * Signs in by user code: posts only code and deviceId to the same register URL, without the
     * User-Token header.
     */
    private JSONObject returnExistingUser(RegistrationData registrationData, String regId, SQLiteDataHelper db) throws Exception {
        JSONObject result;

        JSONObject object = new JSONObject();
        object.put("code", registrationData.getCode());
        object.put("deviceId", regId);


        String url = ApiUrls.get(db, ApiUrls.MB_USER_REGISTER);
        NetworkRequest networkRequest = new NetworkRequest(url, null, NetworkRequest.Method.POST, httpHeaders);

        String content = object.toString();
        networkRequest.setData(content);
        NetworkResponse r = Network.doRequest(networkRequest);
        String s = r.readResponse();
        result = new JSONObject(s);
        return result;

    }
}
