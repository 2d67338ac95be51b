/*
 * Part of the backend stand-in (BackendServer): stands in for the backend's user media gallery API
 * (meetandmatch.svc/users/gallery, /sharedgallery, /album, /album/{id}/image, /image/{id},
 * /image/share) and for the image URLs of what users upload (media/{name}).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Albums are records of {@link #ALBUMS}: {id, userId, title}; images records of {@link #IMAGES}:
 * {id, albumId, userId, link}. A user who shares (image/share) is a record of {@link #SHARING}
 * ({id: userId}); the shared gallery shows the albums and images of the other users who share.
 * The user is the User-Id header. The galleries' EO-Timestamp is the store version of the reply;
 * ?t= asks for what changed after it (304 when nothing did).
 */
public class GalleryHandlers {
    public static final String ALBUMS = "userAlbums";
    public static final String IMAGES = "userImages";
    public static final String SHARING = "sharedGalleries";

    private final Store store;

    public GalleryHandlers(Store store) {
        this.store = store;
    }

    public void register(Router router) {
        router.get("meetandmatch.svc/users/gallery", UserData.locked(store, r -> gallery(r, false)));
        router.get("meetandmatch.svc/users/sharedgallery", UserData.locked(store, r -> gallery(r, true)));
        router.put("meetandmatch.svc/users/album", UserData.locked(store, this::createAlbum));
        router.post("meetandmatch.svc/users/album/{id}", UserData.locked(store, this::renameAlbum));
        router.delete("meetandmatch.svc/users/album/{id}", UserData.locked(store, this::deleteAlbum));
        router.put("meetandmatch.svc/users/album/{id}/image", UserData.locked(store, this::uploadImage));
        router.post("meetandmatch.svc/users/image/share", UserData.locked(store, this::share));
        router.delete("meetandmatch.svc/users/image/{id}", UserData.locked(store, this::deleteImage));
        router.get("media/{name}", this::media);
    }

    private int user(Request request) {
        return UserData.requireAccount(store, request.header("User-Id"), 401).optInt("id");
    }

    /**
     * The user's own gallery, or (shared) that of the other users who share theirs: {albums:
     * {updated, deleted}, images: {updated, deleted}} changed after ?t=.
     */
    Response gallery(Request request, boolean shared) throws JSONException {
        int userId = user(request);
        String t = request.query("t");
        int since = t != null && t.matches("\\d+") ? Integer.parseInt(t) : 0;
        String timestamp = String.valueOf(store.getVersion());
        List<Store.Item> albums = visible(store.changesSince(ALBUMS, since), userId, shared);
        List<Store.Item> images = visible(store.changesSince(IMAGES, since), userId, shared);
        if (t != null && albums.isEmpty() && images.isEmpty()) {
            return Response.empty(304).header("EO-Timestamp", timestamp);
        }
        JSONObject reply = new JSONObject()
                .put("albums", UserData.changes(albums, fields -> fields))
                .put("images", UserData.changes(images, fields -> fields));
        return Response.ok(reply).header("EO-Timestamp", timestamp);
    }

    private List<Store.Item> visible(List<Store.Item> items, int userId, boolean shared) {
        List<Store.Item> result = new ArrayList<>();
        for (Store.Item item : items) {
            int owner = item.fields.optInt("userId");
            if (shared ? owner != userId && store.get(SHARING, owner) != null : owner == userId) {
                result.add(item);
            }
        }
        return result;
    }

    /** A copy of the user's album {id}; 404 when there is none, 403 when it is another's. */
    private JSONObject ownAlbum(Request request, int userId) {
        JSONObject album = store.get(ALBUMS, request.intParam("id"));
        if (album == null) {
            throw new Request.BadRequest(404, "no album " + request.param("id"));
        }
        if (album.optInt("userId") != userId) {
            throw new Request.BadRequest(403, "This album belongs to another user.");
        }
        return UserData.copy(album);
    }

    /** Creates an album {title}; 201 with it. */
    Response createAlbum(Request request) throws JSONException {
        int userId = user(request);
        JSONObject album = new JSONObject().put("id", store.nextId(ALBUMS)).put("userId", userId)
                .put("title", UserData.requiredText(request.json(), "title"));
        store.put(ALBUMS, album);
        return Response.json(201, album);
    }

    /** Renames the user's album. */
    Response renameAlbum(Request request) throws JSONException {
        JSONObject album = ownAlbum(request, user(request));
        album.put("title", UserData.requiredText(request.json(), "title"));
        store.put(ALBUMS, album);
        return Response.ok(album);
    }

    /** Deletes the user's album with its images. */
    Response deleteAlbum(Request request) throws JSONException {
        JSONObject album = ownAlbum(request, user(request));
        for (JSONObject image : store.find(IMAGES, "albumId", album.getInt("id"))) {
            store.remove(IMAGES, image.getInt("id"));
        }
        store.remove(ALBUMS, album.getInt("id"));
        return Response.ok(new JSONObject());
    }

    /** Adds the body's raw JPEG (or PNG) to the user's album; 201 with the image {id, albumId, link}. */
    Response uploadImage(Request request) throws JSONException {
        int userId = user(request);
        JSONObject album = ownAlbum(request, userId);
        if (request.bytes().length == 0) {
            return Response.error(400, "the body must be the image");
        }
        JSONObject media = UserData.storeImage(store, request.bytes());
        JSONObject image = new JSONObject().put("id", store.nextId(IMAGES)).put("albumId", album.getInt("id"))
                .put("userId", userId).put("link", UserData.mediaUrl(store, media));
        store.put(IMAGES, image);
        return Response.json(201, image);
    }

    /** Deletes the user's image. */
    Response deleteImage(Request request) throws JSONException {
        int userId = user(request);
        JSONObject image = store.get(IMAGES, request.intParam("id"));
        if (image == null) {
            return Response.error(404, "no image " + request.param("id"));
        }
        if (image.optInt("userId") != userId) {
            return Response.error(403, "This image belongs to another user.");
        }
        store.remove(IMAGES, image.getInt("id"));
        return Response.ok(new JSONObject());
    }

    /**
     * Shares the user's gallery with the other users. Its albums and images are stored again, so
     * that they count as changed for the others' next shared-gallery request.
     */
    Response share(Request request) throws JSONException {
        int userId = user(request);
        if (store.get(SHARING, userId) == null) {
            store.put(SHARING, new JSONObject().put("id", userId));
            for (String section : new String[]{ALBUMS, IMAGES}) {
                for (JSONObject item : store.find(section, "userId", userId)) {
                    store.put(section, UserData.copy(item));
                }
            }
        }
        return Response.ok(new JSONObject());
    }

    /** An image the server stores (uploads, drawn avatars and QR codes). */
    Response media(Request request) {
        Store.StoredFile file = store.getFile(request.path());
        if (file == null) {
            return Response.error(404, "no image /" + request.path());
        }
        return Response.bytes(200, file.contentType, file.bytes);
    }
}
