/*
 * Part of the backend stand-in (BackendServer): stands in for the backend's bootstrap and
 * content-sync API (configurations, look-and-feel, update-info, update, public accounts, statistic).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Config, branding and content sync. Content items that belong to an event carry its id as
 * "accountId"; accounts (events) are records of the "accounts" section with their "code" and
 * "isPublic". A full diff holds the app's own items (no accountId) and those of the events whose
 * codes the request names in its Account-Code header.
 */
public class SyncHandlers {
    /** Records of the events (accounts): the public-event JSON plus "isPublic". */
    public static final String ACCOUNTS = "accounts";
    /** Records of notifications sent to one networking user ("userId"), served by update/{v}/notifications. */
    public static final String USER_NOTIFICATIONS = "userNotifications";
    /** Records of the statistics the app reports. */
    public static final String STATISTICS = "statistics";
    /** Records of the public Connect messages (id, author-id, ...); part of update-info's counters. */
    public static final String MM_MESSAGES = "mm_messages";
    /** Records of the private Connect messages (id, author-id, recipient-id, ...); part of update-info's counters. */
    public static final String MM_PRIVATE_MESSAGES = "mm_private_messages";

    private final Store store;

    public SyncHandlers(Store store) {
        this.store = store;
        store.definePrivateSection(STATISTICS);
    }

    public void register(Router router) {
        router.get("mobile.svc/v3/configurations", this::configurations);
        router.get("mobile.svc/lookandfeel/data/{eventCode}", this::lookAndFeel);
        router.get("mobile.svc/v3/update-info/{version}", this::updateInfo);
        router.get("mobile.svc/v3/update/{version}", this::update);
        router.get("mobile.svc/v3/update/{version}/notifications", this::userNotifications);
        router.get("mobile.svc/v3/update/{version}/account", this::account);
        router.get("mobile.svc/v3/accounts/public", this::publicAccounts);
        router.put("mobile.svc/v3/statistic", this::statistic);
    }

    /**
     * True when the request's ?t= (an EO-Timestamp the app stored, cut at '.' or ',') is not older
     * than the given timestamp, i.e. the client's copy is current.
     */
    static boolean unchangedSince(Request request, long timestamp) {
        String t = request.query("t");
        if (t == null || t.isEmpty()) {
            return false;
        }
        int cut = t.indexOf('.') >= 0 ? t.indexOf('.') : t.indexOf(',');
        try {
            return Long.parseLong(cut >= 0 ? t.substring(0, cut) : t) >= timestamp;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The event's flat config; 304 when ?t= is current; 404 for another event code. */
    Response configurations(Request request) {
        String code = request.header("EO-Event-Code");
        if (code != null && !code.equals(store.getEventCode())) {
            return Response.error(404, "unknown event code " + code);
        }
        long timestamp = store.getConfigTimestamp();
        if (unchangedSince(request, timestamp)) {
            return Response.empty(304).header("EO-Timestamp", String.valueOf(timestamp));
        }
        return Response.ok(store.getConfig()).header("EO-Timestamp", String.valueOf(timestamp));
    }

    /** Home screen, application and twitter branding of the event; 304 when ?t= is current. */
    Response lookAndFeel(Request request) {
        String code = request.param("eventCode");
        if (!code.equals(store.getEventCode())) {
            return Response.error(404, "unknown event code " + code);
        }
        long timestamp = store.getLookAndFeelTimestamp();
        if (unchangedSince(request, timestamp)) {
            return Response.empty(304).header("EO-Timestamp", String.valueOf(timestamp));
        }
        return Response.ok(store.getLookAndFeel()).header("EO-Timestamp", String.valueOf(timestamp));
    }

    /**
     * The current content version, and the Connect counters for the user in Connect-User-Id: public
     * messages by others after Connect-Last-Message-Id, private messages to the user after
     * Connect-Last-Private-Message-Id, with the newest ids.
     */
    Response updateInfo(Request request) throws JSONException {
        request.intParam("version");
        int userId = request.intHeader("Connect-User-Id", -1);
        int lastMessageId = request.intHeader("Connect-Last-Message-Id", 0);
        int lastPrivateId = request.intHeader("Connect-Last-Private-Message-Id", 0);

        int messages = 0;
        int newestMessage = lastMessageId;
        for (JSONObject message : store.list(MM_MESSAGES)) {
            int id = message.optInt("id");
            if (id > lastMessageId && message.optInt("author-id", -2) != userId) {
                messages++;
            }
            newestMessage = Math.max(newestMessage, id);
        }
        int privateMessages = 0;
        int newestPrivate = lastPrivateId;
        if (userId != -1) {
            for (JSONObject message : store.list(MM_PRIVATE_MESSAGES)) {
                if (message.optInt("recipient-id", -2) != userId) {
                    continue;
                }
                int id = message.optInt("id");
                if (id > lastPrivateId) {
                    privateMessages++;
                }
                newestPrivate = Math.max(newestPrivate, id);
            }
        }
        JSONObject info = new JSONObject();
        info.put("server-data-version", store.getVersion());
        info.put("connect-messages-amount", userId == -1 ? 0 : messages);
        info.put("connect-last-message-id", newestMessage);
        info.put("connect-private-messages-amount", privateMessages);
        info.put("connect-last-private-message-id", newestPrivate);
        return Response.ok(info);
    }

    /** Ids of the events whose codes the comma-joined Account-Code header names. */
    private Set<Integer> namedAccounts(Request request) {
        Set<Integer> ids = new HashSet<>();
        String header = request.header("Account-Code");
        if (header == null) {
            return ids;
        }
        for (String code : header.split(",")) {
            JSONObject account = accountByCode(store, code.trim());
            if (account != null) {
                ids.add(account.optInt("id"));
            }
        }
        return ids;
    }

    /** The event (account record) with that code, compared ignoring case, or null. */
    public static JSONObject accountByCode(Store store, String code) {
        for (JSONObject account : store.list(ACCOUNTS)) {
            if (account.optString("code").equalsIgnoreCase(code)) {
                return account;
            }
        }
        return null;
    }

    /** A diff section {title, updated:[{fields}], deleted:[ids]} of the changes the filter lets through. */
    private static JSONObject diffSection(String title, List<Store.Item> changes, ItemFilter filter) throws JSONException {
        JSONArray updated = new JSONArray();
        JSONArray deleted = new JSONArray();
        for (Store.Item item : changes) {
            if (!filter.accepts(item.fields)) {
                continue;
            }
            if (item.deleted) {
                deleted.put(item.id);
            } else {
                updated.put(new JSONObject().put("fields", item.fields));
            }
        }
        return new JSONObject().put("title", title).put("updated", updated).put("deleted", deleted);
    }

    private interface ItemFilter {
        boolean accepts(JSONObject fields);
    }

    private static boolean isEmpty(JSONObject section) {
        return section.optJSONArray("updated").length() == 0 && section.optJSONArray("deleted").length() == 0;
    }

    private JSONObject envelope(JSONArray sections) throws JSONException {
        return new JSONObject().put("sections", sections).put("last-version", store.getVersion());
    }

    /**
     * Everything that changed after {version}: the sections with changes, or with ?section= just
     * that one (sent even when empty). Items of events count only when Account-Code names them.
     */
    Response update(Request request) throws JSONException {
        int since = request.intParam("version");
        Set<Integer> accounts = namedAccounts(request);
        ItemFilter visible = fields -> {
            int accountId = fields.optInt("accountId", 0);
            return accountId == 0 || accounts.contains(accountId);
        };
        String only = request.query("section");
        List<String> names = store.diffSectionNames();
        if (only != null) {
            if (!names.contains(only)) {
                return Response.error(404, "no such section: " + only);
            }
            names = Collections.singletonList(only);
        }
        JSONArray sections = new JSONArray();
        for (String name : names) {
            JSONObject section = diffSection(name, store.changesSince(name, since), visible);
            if (only != null || !isEmpty(section)) {
                sections.put(section);
            }
        }
        return Response.ok(envelope(sections));
    }

    /** The notifications sent to one networking user (?userId=) after {version}. */
    Response userNotifications(Request request) throws JSONException {
        int since = request.intParam("version");
        String userId = request.query("userId");
        if (userId == null || userId.isEmpty()) {
            return Response.error(400, "userId is required");
        }
        JSONArray sections = new JSONArray();
        sections.put(diffSection("notifications", store.changesSince(USER_NOTIFICATIONS, since),
                fields -> userId.equals(fields.opt("userId") == null ? null : fields.opt("userId").toString())));
        return Response.ok(envelope(sections));
    }

    /**
     * One event's content for its code (Account-Code): its items in every section after {version},
     * with the logos they show. With ?onlyPrivate=true a public event's code is not found.
     */
    Response account(Request request) throws JSONException {
        int since = request.intParam("version");
        String code = request.header("Account-Code");
        if (code == null || code.trim().isEmpty()) {
            return Response.error(400, "Account-Code is required");
        }
        JSONObject account = accountByCode(store, code.trim());
        boolean onlyPrivate = "true".equalsIgnoreCase(request.query("onlyPrivate"));
        if (account == null || (onlyPrivate && account.optBoolean("isPublic"))) {
            return Response.error(404, "no event with code " + code);
        }
        int accountId = account.optInt("id");
        Set<Integer> logoIds = new HashSet<>();
        JSONArray sections = new JSONArray();
        for (String name : store.diffSectionNames()) {
            if ("logos".equals(name)) {
                continue;
            }
            JSONObject section = diffSection(name, store.changesSince(name, since),
                    fields -> fields.optInt("accountId", 0) == accountId);
            JSONArray updated = section.getJSONArray("updated");
            for (int i = 0; i < updated.length(); i++) {
                JSONObject fields = updated.getJSONObject(i).getJSONObject("fields");
                if (fields.has("logo-id")) {
                    logoIds.add(fields.optInt("logo-id"));
                }
            }
            if (!isEmpty(section)) {
                sections.put(section);
            }
        }
        List<Store.Item> logos = new ArrayList<>();
        for (int id : logoIds) {
            JSONObject logo = store.get("logos", id);
            if (logo != null) {
                logos.add(new Store.Item(id, logo, store.getVersion(), false));
            }
        }
        if (!logos.isEmpty()) {
            sections.put(diffSection("logos", logos, fields -> true));
        }
        return Response.ok(envelope(sections));
    }

    /** The public events, as the app's event list reads them. */
    Response publicAccounts(Request request) throws JSONException {
        JSONArray events = new JSONArray();
        for (JSONObject account : store.list(ACCOUNTS)) {
            if (account.optBoolean("isPublic")) {
                JSONObject event = new JSONObject(account.toString());
                event.remove("isPublic");
                events.put(event);
            }
        }
        return Response.ok(events);
    }

    /** Records the app and device figures the app reports once per version. */
    Response statistic(Request request) throws JSONException {
        JSONObject body = request.json();
        for (String key : new String[]{"app-version", "os-version", "platform"}) {
            if (!body.has(key)) {
                return Response.error(400, key + " is required");
            }
        }
        body.put("id", store.nextId(STATISTICS));
        store.put(STATISTICS, body);
        return Response.ok(new JSONObject());
    }
}
