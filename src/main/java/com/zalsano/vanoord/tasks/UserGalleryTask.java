/*
 * Performs one user-gallery operation per task instance, chosen by Type, and mirrors the server's
 * answer into the local album and content tables. doInBackground builds the shared headers and the
 * self User-Id header. It takes the URL from getUrl and picks the HTTP method from the type, then
 * attaches either a JSON title or a scaled JPEG body and sends the request. It then dispatches on
 * type: list calls and create or update responses go through fetchAlbums, and deletes remove the
 * local row by id. Last-sync timestamps for the own and shared galleries are kept in Settings and
 * sent back as ?t= so that an unchanged gallery can answer 304.
 */
package com.zalsano.vanoord.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ParseException;
import android.net.Uri;
import android.text.TextUtils;

import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.UserAlbumModel;
import com.zalsano.vanoord.models.mainmodels.UserContentModel;
import com.zalsano.vanoord.network.Network;
import com.zalsano.vanoord.network.NetworkRequest;
import com.zalsano.vanoord.network.NetworkResponse;
import com.zalsano.vanoord.utils.ApiUrls;
import com.zalsano.vanoord.utils.ImageUtils;
import com.zalsano.vanoord.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGalleryTask extends BaseAsyncTask<UserGalleryTask.Result> {
    /**
     * Each constant selects both the endpoint in getUrl and the HTTP method in doInBackground; the
     * trailing comments name that method.
     */
    public enum Type{
        GET_MY, //GET (own gallery)
        GET_SHARED, //GET (shared gallery)
        CREATE_ALBUM, //PUT (new album)
        UPDATE_ALBUM, //POST (edit album)
        DELETE_ALBUM, //DELETE
        CREATE_CONTENT, //PUT (image)
        SHARE_CONTENT, //POST (share images)
        DELETE_CONTENT //DELETE
    }
    /**
     * Value returned from doInBackground: on success the flag is true and id is the one given to
     * the constructor, and on any failure it is false with id 0.
     */
    public static class Result{
        private boolean isSuccess = false;
        private int id = 0;

        public Result (boolean isSuccess, int id){
            this.isSuccess = isSuccess;
            this.id = id;
        }

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }
    }

    private Type type;
    private String title;
    private Uri logoUri;
    /**
     * Album or image id the operation targets; it is placed in the URL for album update and delete
     * and for image create and delete, used as the local row to delete, and returned in Result.
     */
    private int id;
    /**
     * Set in doInBackground from ensureSelfUserExist and sent as the User-Id header.
     */
    private int userId;

    /**
     * The progress indicator is always shown; title is read only for album create and update, and
     * photoUri only for CREATE_CONTENT.
     */
    public UserGalleryTask(Context context, Type type, int id, String title, Uri photoUri) {
        super(context, true);
        this.title = title;
        this.id = id;
        this.logoUri = photoUri;
        this.type = type;
    }

    @Override
    protected Result doInBackground(Void... params) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Accept", "json");
        // Image upload sends raw JPEG bytes, so only CREATE_CONTENT uses octet-stream; every other
        // type is labelled JSON.
        headers.put("Content-Type", type == Type.CREATE_CONTENT ? "application/octet-stream" : "application/json");
        headers.put("EO-Event-Code", Global.EO_EVENT_CODE);
        headers.put("Deny-Cache", "true");
        headers.put("Accept-Language", Network.getAcceptLanguageHeader(Global.currentLanguage));

        SQLiteDataHelper db = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {
            userId = NetworkingUtils.ensureSelfUserExist(db);
            headers.put("User-Id", String.valueOf(userId));

            JSONObject data = new JSONObject();
            if (type == Type.CREATE_ALBUM || type == Type.UPDATE_ALBUM){
                data.put("title", this.title);
            }
            String url = getUrl(db);
            NetworkRequest.Method method = null;

            if (type == Type.GET_MY){
                method = NetworkRequest.Method.GET;
                // The stored value is the EO-Timestamp header from the last non-304 answer; for
                // example, a stored 1700 gives url + "?t=1700", while the first call, with nothing
                // stored, asks for the full gallery.
                String lastTime = Settings.get().getString("user_gallery", null);
                url = String.format("%s%s", url, lastTime == null ? "" : ("?t=" + lastTime));
            } else if (type == Type.GET_SHARED){
                method = NetworkRequest.Method.GET;
                String lastTime = Settings.get().getString("user_shared_gallery", null);
                url = String.format("%s%s", url, lastTime == null ? "" : ("?t=" + lastTime));
            } else if (type == Type.CREATE_ALBUM  || type == Type.CREATE_CONTENT){
                method = NetworkRequest.Method.PUT;
            } else if (type == Type.DELETE_ALBUM || type == Type.DELETE_CONTENT){
                method = NetworkRequest.Method.DELETE;
            } else if (type == Type.UPDATE_ALBUM || type == Type.SHARE_CONTENT){
                method = NetworkRequest.Method.POST;
            }

            // method is never null here, because each of the eight Type constants matches one of
            // the branches above.
            NetworkRequest request = new NetworkRequest(url, null, method, headers);

            if (type == Type.CREATE_ALBUM || type == Type.UPDATE_ALBUM){
                request.setData(data.toString());
            }

            // The path comes from ImageUtils.getPath, falling back to the Uri's own path when that
            // is empty. The image is scaled to fit 1200x1200, turned to its correct orientation
            // and compressed as JPEG at quality 75. If any step throws, the exception is printed
            // and the request goes out with no body set.
            if (type == Type.CREATE_CONTENT && logoUri != null) {
                byte[] imageData = null;
                String path = ImageUtils.getPath(getContext(), logoUri);
                File file = new File(
                        TextUtils.isEmpty(path) ? logoUri.getPath() : path);
                try {
                    ImageUtils.ScaledImage scaledImage = ImageUtils.getScaledImage(file, 1200, 1200);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Bitmap bitmap = ImageUtils.getBitmapInCorrectOrientation(getContext(), scaledImage.getScaledBitmap(), logoUri);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                    imageData = baos.toByteArray();
                    request.setData(imageData);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            NetworkResponse response = Network.doRequest(request);
            int status = response.getResponseCode();
            switch (type){
                case GET_MY:
                    // A 304 means nothing changed since the timestamp sent, so the local tables
                    // and the stored timestamp are left as they are.
                    if (response.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                        JSONObject responseData = new JSONObject(response.readResponse());
                        fetchAlbums(responseData, db);
                        Settings.get().putString("user_gallery", response.connection.getHeaderField("EO-Timestamp"));
                    }
                    break;
                case GET_SHARED:
                    if (response.getResponseCode() != HttpURLConnection.HTTP_NOT_MODIFIED) {
                        JSONObject responseData = new JSONObject(response.readResponse());
                        fetchAlbums(responseData, db);
                        Settings.get().putString("user_shared_gallery", response.connection.getHeaderField("EO-Timestamp"));
                    }
                    break;
                case CREATE_ALBUM:
                    if (status >= 200 && status < 300){
                        // The single album object returned is wrapped in the envelope fetchAlbums
                        // reads, so it can be stored the same way as a list answer; for example, a
                        // response {"id":5,...} becomes albums.updated = [{"id":5,...}] with the
                        // other three arrays empty.
                        String responseData = String.format("{\"albums\": {\"updated\": [%s], \"deleted\": []} , \"images\": {\"updated\": [], \"deleted\": []}}", response.readResponse());
                        JSONObject responseObject = new JSONObject(responseData);
                        fetchAlbums(responseObject, db);
                    } else {
                        // The error body is parsed as JSON and shown through
                        // Network.handleAndShowError, then a failed Result is returned; the
                        // finally block still releases the helper.
                        Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
                        return new Result(false, 0);
                    }
                    break;
                case UPDATE_ALBUM:
                    if (status >= 200 && status < 300){
                        String responseData = String.format("{\"albums\": {\"updated\": [%s], \"deleted\": []} , \"images\": {\"updated\": [], \"deleted\": []}}", response.readResponse());
                        JSONObject responseObject = new JSONObject(responseData);
                        fetchAlbums(responseObject, db);
                    } else {
                        Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
                        return new Result(false, 0);
                    }
                    break;
                case CREATE_CONTENT:
                    if (status >= 200 && status < 300){
                        // Same wrapping as for albums, except the returned object goes into
                        // images.updated so it is stored as content.
                        String responseData = String.format("{\"albums\": {\"updated\": [], \"deleted\": []} , \"images\": {\"updated\": [%s], \"deleted\": []}}", response.readResponse());
                        JSONObject responseObject = new JSONObject(responseData);
                        fetchAlbums(responseObject, db);
                    } else {
                        Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
                        return new Result(false, 0);
                    }
                    break;
                case DELETE_ALBUM:
                    if (status >= 200 && status < 300) {
                        // The local row is removed only after the server confirmed the delete, and
                        // only the row with this task's id.
                        db.getUserAlbumDAO().deleteById(id);
                    } else {
                        Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
                        return new Result(false, 0);
                    }
                    break;
                case DELETE_CONTENT:
                    if (status >= 200 && status < 300) {
                        db.getUserContentDAO().deleteById(id);
                    } else {
                        Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
                        return new Result(false, 0);
                    }
                    break;
                case SHARE_CONTENT:
                    // Sharing changes nothing locally, so only a non-2xx status needs handling.
                    if (status < 200 || status >= 300) {
                        Network.handleAndShowError(getContext(), new JSONObject(response.readResponse()));
                        return new Result(false, 0);
                    }
                    break;
            }
            // The id returned is the one passed to the constructor, not one read from the
            // response.
            return new Result(true, id);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        // Reached only when an exception was thrown above, including a response body that does not
        // parse as JSON.
        return new Result(false, 0);
    }

    /**
     * Applies an envelope of the form {albums:{updated,deleted}, images:{updated,deleted}} to the
     * local tables. The deleted lists hold ids, which are removed with one IN query on _id. The
     * updated lists hold objects, which are written with createOrUpdate so that existing rows are
     * replaced and new ones inserted. Albums are handled before images, and within each, deletes
     * come before updates. A missing top-level key or array throws JSONException, while a missing
     * field inside an object falls back to optInt's 0 or optString's empty string.
     */
    private void fetchAlbums(JSONObject responseData, SQLiteDataHelper db) throws JSONException, ParseException, SQLException {
        JSONArray updatedAlbums = responseData.getJSONObject("albums").getJSONArray("updated");
        JSONArray deletedAlbums = responseData.getJSONObject("albums").getJSONArray("deleted");
        JSONArray updatedImages = responseData.getJSONObject("images").getJSONArray("updated");
        JSONArray deletedImages = responseData.getJSONObject("images").getJSONArray("deleted");

        RuntimeExceptionDao<UserAlbumModel, Integer> albumDao = db.getUserAlbumDAO();
        RuntimeExceptionDao<UserContentModel, Integer> contentDao = db.getUserContentDAO();
        if (deletedAlbums.length() > 0) { //There are some deleted items.
            // Ids are copied into an Integer array so they can be passed together to the in()
            // clause.
            Integer[] idList = new Integer[deletedAlbums.length()];
            for (int i = 0; i < idList.length; i++) {
                idList[i] = deletedAlbums.getInt(i);
            }
            DeleteBuilder<UserAlbumModel, Integer> deleteOldAppointments = albumDao.deleteBuilder();
            deleteOldAppointments.where().in("_id", idList);
            deleteOldAppointments.delete();
        }

        for (int i = 0; i < updatedAlbums.length(); i++) {
            JSONObject album = updatedAlbums.getJSONObject(i);
            UserAlbumModel albumModel = new UserAlbumModel();
            albumModel.setId(album.optInt("id"));
            albumModel.setTitle(album.optString("title"));
            albumModel.setUserId(album.optInt("userId"));
            albumDao.createOrUpdate(albumModel);
        }

        if (deletedImages.length() > 0) { //There are some deleted items.
            Integer[] idList = new Integer[deletedImages.length()];
            for (int i = 0; i < idList.length; i++) {
                idList[i] = deletedImages.getInt(i);
            }
            DeleteBuilder<UserContentModel, Integer> deleteOldAppointments = contentDao.deleteBuilder();
            deleteOldAppointments.where().in("_id", idList);
            deleteOldAppointments.delete();
        }

        for (int i = 0; i < updatedImages.length(); i++) {
            JSONObject content = updatedImages.getJSONObject(i);
            UserContentModel contentModel = new UserContentModel();
            // The server's link field is stored as the content URL, and albumId ties the image to
            // its album row.
            contentModel.setId(content.optInt("id"));
            contentModel.setAlbumId(content.optInt("albumId"));
            contentModel.setUrl(content.optString("link"));
            contentDao.createOrUpdate(contentModel);
        }
    }

    /**
     * Maps the task type to its endpoint. Album update and delete append /id to the album URL, so
     * id 7 gives ".../7". Image create and delete substitute the id into an {id} placeholder. The
     * other types use their base URL unchanged. The final null is returned only for a type that
     * has no case in the switch.
     */
    private String getUrl(SQLiteDataHelper db) {
        switch (type){
            case GET_MY:
                return ApiUrls.get(db, ApiUrls.USER_GALLEY);
            case GET_SHARED:
                return ApiUrls.get(db, ApiUrls.USER_SHARED_GALLEY);
            case CREATE_ALBUM:
                return ApiUrls.get(db, ApiUrls.USER_ALBUM);
            case UPDATE_ALBUM:
                return String.format("%s/%s", ApiUrls.get(db, ApiUrls.USER_ALBUM), id);
            case CREATE_CONTENT:
                return ApiUrls.get(db, ApiUrls.USER_CREATE_IMAGE).replace("{id}", String.valueOf(id));
            case DELETE_ALBUM:
                return String.format("%s/%s", ApiUrls.get(db, ApiUrls.USER_ALBUM), id);
            case DELETE_CONTENT:
                return ApiUrls.get(db, ApiUrls.USER_DELETE_IMAGE).replace("{id}", String.valueOf(id));
            case SHARE_CONTENT:
                return ApiUrls.get(db, ApiUrls.USER_SHARE_IMAGE);
        }
        return null;
    }
}
