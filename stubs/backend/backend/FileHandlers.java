/*
 * Part of the backend stand-in (BackendServer): stands in for the backend's image and file URLs
 * (logos/{id}.png, look-and-feel images, floor-map JSON and backgrounds, PDF documents).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;

/**
 * Images and files the content names. An uploaded file stored under the path (Store.putFile) wins;
 * otherwise images known to the content are drawn as placeholders: logos/{id}.png for the ids of
 * the "logos" section, decor/{id}.png for the logoIds of the look-and-feel.
 *
 * A floor's "map" URL (floors/{id}/map.json) gives
 * {"image": background URL, "width", "height", "shapes": [{"locationId", "type", "coordinates"}]}:
 * one rectangle (type 10, coordinates "left,top,right,bottom" in background pixels) for every
 * non-fictive location on that floor, laid out in a grid by the locations' order.
 */
public class FileHandlers {
    static final int MAP_WIDTH = 480;
    static final int MAP_HEIGHT = 320;

    private final Store store;

    public FileHandlers(Store store) {
        this.store = store;
    }

    public void register(Router router) {
        router.get("logos/{id}.png", this::logo);
        router.get("decor/{id}.png", this::decorImage);
        router.get("floors/{id}/map.json", this::floorMap);
        router.get("floors/{id}/background.png", this::floorBackground);
        router.get("files/{name}", this::file);
    }

    private Response stored(String path) {
        Store.StoredFile file = store.getFile(path);
        return file == null ? null : Response.bytes(200, file.contentType, file.bytes);
    }

    Response logo(Request request) {
        Response uploaded = stored(request.path());
        if (uploaded != null) {
            return uploaded;
        }
        int id = request.intParam("id");
        if (store.get("logos", id) == null) {
            return Response.error(404, "no image " + id);
        }
        return Response.bytes(200, "image/png", Placeholders.png(64, 64, Placeholders.colorFor(id)));
    }

    Response decorImage(Request request) throws JSONException {
        int id = request.intParam("id");
        String key = keyOfLogoId(store.getLookAndFeel(), "", id);
        if (key == null) {
            return Response.error(404, "no look-and-feel image " + id);
        }
        // the home screen's top banner (appLogoImage_android_<dpi>) is wide and low
        boolean banner = key.startsWith("appLogoImage");
        return Response.bytes(200, "image/png", Placeholders.png(banner ? 720 : 96, 96, Placeholders.colorFor(id)));
    }

    /** The key of the object in the look-and-feel tree whose "logoId" == id, or null. */
    private static String keyOfLogoId(Object node, String key, int id) throws JSONException {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            if (object.has("logoId") && object.optInt("logoId") == id) {
                return key;
            }
            for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                String child = it.next();
                String found = keyOfLogoId(object.get(child), child, id);
                if (found != null) {
                    return found;
                }
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                String found = keyOfLogoId(array.get(i), key, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    Response floorMap(Request request) throws JSONException {
        int floorId = request.intParam("id");
        if (store.get("floors", floorId) == null) {
            return Response.error(404, "no floor " + floorId);
        }
        List<JSONObject> locations = store.find("locations", "floor", floorId);
        locations.removeIf(location -> location.optBoolean("fictive"));
        locations.sort((a, b) -> Integer.compare(a.optInt("order"), b.optInt("order")));
        int columns = Math.max(1, (int) Math.ceil(Math.sqrt(locations.size())));
        int rows = Math.max(1, (locations.size() + columns - 1) / columns);
        int cellWidth = MAP_WIDTH / columns;
        int cellHeight = MAP_HEIGHT / rows;
        JSONArray shapes = new JSONArray();
        for (int i = 0; i < locations.size(); i++) {
            int left = (i % columns) * cellWidth + 10;
            int top = (i / columns) * cellHeight + 10;
            shapes.put(new JSONObject()
                    .put("locationId", locations.get(i).getInt("id"))
                    .put("type", 10)
                    .put("coordinates", left + "," + top + "," + (left + cellWidth - 20) + "," + (top + cellHeight - 20)));
        }
        JSONObject map = new JSONObject()
                .put("image", store.getBaseUrl() + "floors/" + floorId + "/background.png")
                .put("width", MAP_WIDTH)
                .put("height", MAP_HEIGHT)
                .put("shapes", shapes);
        return Response.ok(map);
    }

    Response floorBackground(Request request) {
        int floorId = request.intParam("id");
        if (store.get("floors", floorId) == null) {
            return Response.error(404, "no floor " + floorId);
        }
        return Response.bytes(200, "image/png", Placeholders.png(MAP_WIDTH, MAP_HEIGHT, 0xEEEEEE));
    }

    Response file(Request request) {
        Response uploaded = stored(request.path());
        if (uploaded != null) {
            return uploaded;
        }
        String title = store.getDocumentTitle(request.path());
        if (title == null) {
            return Response.error(404, "no file /" + request.path());
        }
        return Response.bytes(200, "application/pdf", Placeholders.pdf(title));
    }
}
