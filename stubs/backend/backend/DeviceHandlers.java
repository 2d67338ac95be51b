/*
 * Part of the backend stand-in (BackendServer): stands in for the backend's push-device API
 * (mobile.svc/integration/devices and its /account, /unsubscribe and /localization paths).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push devices, kept as records of the "devices" section: {id, registration-id, platform-id,
 * device-os, user-id, language, accounts:[event codes]}.
 */
public class DeviceHandlers {
    public static final String DEVICES = "devices";

    private final Store store;

    public DeviceHandlers(Store store) {
        this.store = store;
        store.definePrivateSection(DEVICES);
    }

    public void register(Router router) {
        router.post("mobile.svc/integration/devices", this::registerDevice);
        router.post("mobile.svc/integration/devices/account", this::subscribeToEvent);
        router.delete("mobile.svc/integration/devices/account", this::unsubscribeFromEvent);
        router.post("mobile.svc/integration/devices/unsubscribe", this::unsubscribe);
        router.post("mobile.svc/integration/devices/localization", this::localization);
    }

    /** The live device record with that registration token, or null. */
    public JSONObject device(String registrationId) {
        for (JSONObject device : store.list(DEVICES)) {
            if (device.optString("registration-id").equals(registrationId)) {
                return device;
            }
        }
        return null;
    }

    private static String required(JSONObject body, String key) {
        String value = body.optString(key, "");
        if (value.isEmpty()) {
            throw new Request.BadRequest(key + " is required");
        }
        return value;
    }

    /** Registers (or updates) a device token, with the networking user it belongs to if any. */
    Response registerDevice(Request request) throws JSONException {
        JSONObject body = request.json();
        String registrationId = required(body, "registration-id");
        JSONObject old = device(registrationId);
        JSONObject device = new JSONObject();
        device.put("id", old != null ? old.getInt("id") : store.nextId(DEVICES));
        device.put("registration-id", registrationId);
        device.put("platform-id", body.optInt("platform-id"));
        device.put("device-os", body.optString("device-os"));
        device.put("user-id", body.has("user-id") ? body.optString("user-id") : null);
        device.put("language", old != null ? old.optString("language", null) : null);
        device.put("accounts", old != null ? old.optJSONArray("accounts") : new JSONArray());
        store.put(DEVICES, device);
        return Response.ok(new JSONObject().put("id", device.getInt("id")));
    }

    /** The device and event named by body "deviceId" and header Account-Code; 400/404 when missing. */
    private JSONObject[] deviceAndEvent(Request request) {
        String deviceId = required(request.json(), "deviceId");
        String code = request.header("Account-Code");
        if (code == null || code.trim().isEmpty()) {
            throw new Request.BadRequest("Account-Code is required");
        }
        JSONObject event = SyncHandlers.accountByCode(store, code.trim());
        if (event == null) {
            throw new Request.BadRequest(404, "no event with code " + code);
        }
        JSONObject device = device(deviceId);
        if (device == null) {
            throw new Request.BadRequest(404, "unknown device");
        }
        return new JSONObject[]{device, event};
    }

    private Response setSubscribed(Request request, boolean subscribed) throws JSONException {
        JSONObject[] found = deviceAndEvent(request);
        JSONObject device = new JSONObject(found[0].toString());
        String code = found[1].getString("code");
        JSONArray accounts = new JSONArray();
        JSONArray old = device.optJSONArray("accounts");
        for (int i = 0; old != null && i < old.length(); i++) {
            if (!old.getString(i).equals(code)) {
                accounts.put(old.getString(i));
            }
        }
        if (subscribed) {
            accounts.put(code);
        }
        device.put("accounts", accounts);
        store.put(DEVICES, device);
        return Response.ok(new JSONObject());
    }

    /** Subscribes the device to the event's pushes. */
    Response subscribeToEvent(Request request) throws JSONException {
        return setSubscribed(request, true);
    }

    /** Ends the device's subscription to the event's pushes. */
    Response unsubscribeFromEvent(Request request) throws JSONException {
        return setSubscribed(request, false);
    }

    /**
     * Unregisters a device: with commonUnsubscribe the whole registration goes, else only its link
     * to the user. An unknown token gives 400 (which the app also takes as done).
     */
    Response unsubscribe(Request request) throws JSONException {
        JSONObject body = request.json();
        JSONObject device = device(required(body, "registration-id"));
        if (device == null) {
            return Response.error(400, "unknown device");
        }
        if (body.optBoolean("commonUnsubscribe")) {
            store.remove(DEVICES, device.getInt("id"));
        } else {
            JSONObject changed = new JSONObject(device.toString());
            changed.put("user-id", (Object) null);
            store.put(DEVICES, changed);
        }
        return Response.ok(new JSONObject());
    }

    /** Sets the language (Accept-Language) the device's pushes are sent in. */
    Response localization(Request request) throws JSONException {
        JSONObject device = device(required(request.json(), "registrationId"));
        if (device == null) {
            return Response.error(404, "unknown device");
        }
        String language = request.header("Accept-Language");
        if (language == null || language.isEmpty()) {
            return Response.error(400, "Accept-Language is required");
        }
        JSONObject changed = new JSONObject(device.toString());
        changed.put("language", language);
        store.put(DEVICES, changed);
        return Response.ok(new JSONObject());
    }
}
