/*
 * Part of the backend stand-in (BackendServer): stands in for the inBeacon customer API calls that
 * the app makes (bapi.inbeacon.nl/bapi/v2/customer, reached over https through TlsProxy). The
 * beacons are devices, so their stand-in is plain: passBeacon, a call that a run makes to say that
 * a customer passed the beacon of a tag.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Customers are records of {@link #CUSTOMERS}: {id, name, customertags (the tags of the beacons
 * passed), EventCode}; the app names its customer by its user token. Every call needs the bearer
 * token of the config's "api.inBeaconAuthorizationToken" (401 otherwise).
 */
public class InBeaconHandlers {
    public static final String CUSTOMERS = "inBeaconCustomers";

    private final Store store;

    public InBeaconHandlers(Store store) {
        this.store = store;
        store.definePrivateSection(CUSTOMERS);
    }

    public void register(Router router) {
        router.get("bapi/v2/customer", UserData.locked(store, this::customers));
        router.put("bapi/v2/customer/{id}", UserData.locked(store, this::updateCustomer));
    }

    /**
     * The beacon of the tag saw the customer (made when it is new): the tag is added to its
     * customertags.
     */
    public static void passBeacon(Store store, String customerName, int tag) throws JSONException {
        synchronized (store) {
            List<JSONObject> known = store.find(CUSTOMERS, "name", customerName);
            JSONObject customer = known.isEmpty()
                    ? new JSONObject().put("id", store.nextId(CUSTOMERS)).put("name", customerName).put("customertags", new JSONArray())
                    : UserData.copy(known.get(0));
            JSONArray tags = customer.getJSONArray("customertags");
            for (int i = 0; i < tags.length(); i++) {
                if (tags.getInt(i) == tag) {
                    return;
                }
            }
            tags.put(tag);
            store.put(CUSTOMERS, customer);
        }
    }

    /** {"data": [the customers of that name]}, with their customertags when "include" names them. */
    Response customers(Request request) throws JSONException {
        if (!authorized(request)) {
            return unauthorized();
        }
        boolean withTags = String.valueOf(request.query("include")).contains("customertags");
        JSONArray data = new JSONArray();
        for (JSONObject customer : store.find(CUSTOMERS, "name", String.valueOf(request.query("name")))) {
            data.put(view(customer, withTags));
        }
        return Response.ok(new JSONObject().put("data", data));
    }

    /** Stores the body's "EventCode" with the customer; 404 for an unknown id. */
    Response updateCustomer(Request request) throws JSONException {
        if (!authorized(request)) {
            return unauthorized();
        }
        JSONObject customer = store.get(CUSTOMERS, request.intParam("id"));
        if (customer == null) {
            return Response.json(404, new JSONObject().put("message", "No such customer"));
        }
        JSONObject body = request.json();
        customer = UserData.copy(customer);
        if (body.has("EventCode")) {
            customer.put("EventCode", body.get("EventCode"));
        }
        store.put(CUSTOMERS, customer);
        return Response.ok(new JSONObject().put("data", view(customer, false)));
    }

    private static JSONObject view(JSONObject customer, boolean withTags) throws JSONException {
        JSONObject view = new JSONObject().put("id", customer.getInt("id")).put("name", customer.getString("name"))
                .put("EventCode", customer.optString("EventCode"));
        if (withTags) {
            view.put("customertags", customer.getJSONArray("customertags"));
        }
        return view;
    }

    private boolean authorized(Request request) {
        String token = store.getConfigValue("api.inBeaconAuthorizationToken");
        return token != null && !token.isEmpty() && ("Bearer " + token).equals(request.header("Authorization"));
    }

    private static Response unauthorized() throws JSONException {
        return Response.json(401, new JSONObject().put("message", "Invalid bearer token"));
    }
}
