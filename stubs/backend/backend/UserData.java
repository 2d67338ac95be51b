/*
 * Part of the backend stand-in (BackendServer): stands in for the backend's store of networking
 * accounts and the users' own data. Loads their starting records (data/users.json) and holds the
 * lookups the account, personal, networking, timeline, bucket-list and gallery handlers share.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Networking accounts are records of {@link #ACCOUNTS}: {id, email, password, code, accountCodes,
 * qrCodeId}. Their public profile is the item with the same id in the content's "networkingUsers"
 * section (what update/{version} serves), so a profile change reaches the app through the diff.
 *
 * The data file's "records" become sections of the store; a record's "created-at" or "modifid-at"
 * written as a date ("{date:-1 09:30}") becomes milliseconds, as the app reads those keys.
 */
public final class UserData {
    /** Server-side account records: credentials, personal code, the events the user follows. */
    public static final String ACCOUNTS = "userAccounts";
    /** The public profiles, a content (diff) section of data/content.json. */
    public static final String PROFILES = "networkingUsers";
    /** Images stored by the server: {id, path, contentType}; ids are the image ids the app files them under. */
    public static final String MEDIA = "media";

    /** Dates as the app's JSON carries them ("MM/dd/yyyy HH:mm:ss", UTC). */
    static final String DATE_PATTERN = "MM/dd/yyyy HH:mm:ss";

    private UserData() {
    }

    /** Adds the records of /backend-data/users.json to the store. */
    public static void load(Store store) {
        try (InputStream in = UserData.class.getResourceAsStream("/backend-data/users.json")) {
            if (in == null) {
                throw new IOException("/backend-data/users.json is not on the class path");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8).replace("{base}", store.getBaseUrl());
            JSONObject records = new JSONObject(Store.resolveDates(text, LocalDate.now(ZoneOffset.UTC)))
                    .getJSONObject("records");
            synchronized (store) {
                for (Iterator<String> it = records.keys(); it.hasNext(); ) {
                    String name = it.next();
                    JSONArray items = records.getJSONArray(name);
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        for (String key : new String[]{"created-at", "modifid-at"}) {
                            if (item.opt(key) instanceof String) {
                                item.put(key, parseDate(item.getString(key)).getTime());
                            }
                        }
                        store.put(name, item);
                    }
                }
                for (JSONObject media : store.list(MEDIA)) {
                    if (store.getFile(media.getString("path")) == null) {
                        store.putFile(media.getString("path"), "image/png",
                                Placeholders.png(96, 96, Placeholders.colorFor(media.getInt("id"))));
                    }
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("users.json could not be loaded", e);
        }
    }

    // ---- shared helpers ----

    /** Runs the handler with the store locked, so a read-change-write of several records is one step. */
    static Router.Handler locked(Store store, Router.Handler handler) {
        return request -> {
            synchronized (store) {
                return handler.handle(request);
            }
        };
    }

    /** A fresh copy of the record, to change and put back (the store keeps the objects it is given). */
    static JSONObject copy(JSONObject record) {
        try {
            return new JSONObject(record.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account with that id, or null. */
    static JSONObject account(Store store, int id) {
        return store.get(ACCOUNTS, id);
    }

    /** The account with that e-mail address (case-insensitive), or null. */
    static JSONObject accountByEmail(Store store, String email) {
        for (JSONObject account : store.list(ACCOUNTS)) {
            if (!email.isEmpty() && account.optString("email").equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }

    /** The account for a user id given as text (path part, header, body value), or null. */
    static JSONObject account(Store store, String id) {
        try {
            return id == null ? null : account(store, Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The account for the id, or the request fails: 400 when it is not a number, else the given status. */
    static JSONObject requireAccount(Store store, String id, int status) {
        JSONObject account = account(store, id);
        if (account == null) {
            throw new Request.BadRequest(status, "no networking user " + id);
        }
        return account;
    }

    /** The user's public profile, or a minimal one built from the account when the content has none. */
    static JSONObject profile(Store store, int id) throws JSONException {
        JSONObject profile = store.get(PROFILES, id);
        if (profile != null) {
            return copy(profile);
        }
        JSONObject account = account(store, id);
        if (account == null) {
            return null;
        }
        return new JSONObject().put("id", id).put("name", account.optString("email")).put("email", account.optString("email"));
    }

    /** The name the app shows for a user ("" for an unknown one). */
    static String name(Store store, int id) throws JSONException {
        JSONObject profile = profile(store, id);
        return profile == null ? "" : profile.optString("name");
    }

    /** The user's photo as a logos-section entry {id, link}, or null when the profile has none. */
    static JSONObject photoLogo(Store store, int userId) throws JSONException {
        JSONObject profile = profile(store, userId);
        if (profile == null || !profile.has("photo-id") || profile.optString("photo-url").isEmpty()) {
            return null;
        }
        return new JSONObject().put("id", profile.getInt("photo-id")).put("link", profile.getString("photo-url"));
    }

    /**
     * Stores an image the app sent (bytes of a JPEG or PNG) as a new media record and returns it:
     * {id, path, contentType}; its URL is {@link #mediaUrl(Store, JSONObject)}.
     */
    static JSONObject storeImage(Store store, byte[] bytes) throws JSONException {
        String type = isJpeg(bytes) ? "image/jpeg" : isPng(bytes) ? "image/png" : null;
        if (type == null) {
            throw new Request.BadRequest(415, "the image must be a JPEG or PNG");
        }
        int id = Math.max(5001, store.nextId(MEDIA));
        String path = "media/" + id + (type.equals("image/jpeg") ? ".jpg" : ".png");
        store.putFile(path, type, bytes);
        JSONObject media = new JSONObject().put("id", id).put("path", path).put("contentType", type);
        store.put(MEDIA, media);
        return media;
    }

    /** Stores a placeholder picture (an image the server draws itself, e.g. a default avatar or a QR code). */
    static JSONObject storePlaceholder(Store store, int width, int height) throws JSONException {
        int id = Math.max(5001, store.nextId(MEDIA));
        return storeImage(store, Placeholders.png(width, height, Placeholders.colorFor(id)));
    }

    /** Decodes an "imageBase64" value (Android's Base64.DEFAULT breaks lines) and stores the image. */
    static JSONObject storeBase64Image(Store store, String base64) throws JSONException {
        byte[] bytes;
        try {
            bytes = java.util.Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            throw new Request.BadRequest("imageBase64 is not Base64");
        }
        return storeImage(store, bytes);
    }

    static String mediaUrl(Store store, JSONObject media) {
        return store.getBaseUrl() + media.optString("path");
    }

    private static boolean isJpeg(byte[] b) {
        return b != null && b.length > 3 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8;
    }

    private static boolean isPng(byte[] b) {
        return b != null && b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    /** Now as the app's JSON dates carry it. */
    static String now() {
        return format(new Date());
    }

    static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Parses a date in the app's JSON form; a malformed one fails the request with 400. */
    static Date parseDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new Request.BadRequest("'" + text + "' is not a date like 12/31/2025 09:00:00");
        }
    }

    /** The ints of a JSON array (null for none). */
    static List<Integer> ints(JSONArray array) throws JSONException {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.getInt(i));
        }
        return result;
    }

    /** The body's value as a list of ints; 400 when it is there but not an array of numbers. */
    static List<Integer> intList(JSONObject body, String key) {
        Object value = body.opt(key);
        if (value == null || "".equals(value)) {
            return new ArrayList<>();
        }
        if (!(value instanceof JSONArray)) {
            throw new Request.BadRequest(key + " must be an array");
        }
        try {
            return ints((JSONArray) value);
        } catch (JSONException e) {
            throw new Request.BadRequest(key + " must hold numbers");
        }
    }

    /** Tag ids as the app sends them ([1, 2]) turned into the relation form it reads ([{id, order}]). */
    static JSONArray tagRelations(List<Integer> tagIds) throws JSONException {
        JSONArray tags = new JSONArray();
        for (int i = 0; i < tagIds.size(); i++) {
            tags.put(new JSONObject().put("id", tagIds.get(i)).put("order", i));
        }
        return tags;
    }

    /** A required text value of the body; 400 when missing or blank. */
    static String requiredText(JSONObject body, String key) {
        String value = body.optString(key, "").trim();
        if (value.isEmpty()) {
            throw new Request.BadRequest(key + " is required");
        }
        return value;
    }

    /** A diff-style list {updated, deleted} of changed items, each turned into JSON by the mapper. */
    static JSONObject changes(List<Store.Item> items, ItemJson mapper) throws JSONException {
        JSONArray updated = new JSONArray();
        JSONArray deleted = new JSONArray();
        for (Store.Item item : items) {
            if (item.deleted) {
                deleted.put(item.id);
            } else {
                updated.put(mapper.json(item.fields));
            }
        }
        return new JSONObject().put("updated", updated).put("deleted", deleted);
    }

    interface ItemJson {
        Object json(JSONObject fields) throws JSONException;
    }
}
