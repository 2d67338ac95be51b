/*
 * Stands in for the app's backend data store: the state behind the backend stand-in
 * (BackendServer), kept in memory.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Content kept in memory, in named sections of items keyed by their "id". One version number is
 * raised on every change; each item remembers the version it last changed at, and a removed item
 * stays behind as a tombstone with the version of its removal, so that "what changed since version
 * v" can be answered for every section.
 *
 * Sections read from the data file's "sections" object are diff sections: they are what
 * update/{version} serves. Sections of the data file's "records" and sections first named by a
 * put() are not sent in diffs unless {@link #defineSection(String, boolean)} says so; handlers keep
 * the records clients read back (users, messages ...) in such sections, and their changes raise the
 * version too. Only sections made with {@link #definePrivateSection(String)} (the server's own
 * bookkeeping) change without raising it.
 *
 * Besides the sections the store holds the event's flat config and its look-and-feel, each with an
 * EO-Timestamp that is raised whenever it changes.
 */
public class Store {

    /** One item of a section, alive or (deleted == true) a tombstone keeping its last fields. */
    public static final class Item {
        public final int id;
        public final JSONObject fields;
        public final int version;
        public final boolean deleted;

        Item(int id, JSONObject fields, int version, boolean deleted) {
            this.id = id;
            this.fields = fields;
            this.version = version;
            this.deleted = deleted;
        }
    }

    private static final class Section {
        final Map<Integer, Item> items = new LinkedHashMap<>();
        boolean inDiff;
        boolean unversioned;
    }

    private final String baseUrl;
    private final Map<String, Section> sections = new LinkedHashMap<>();
    private int version = 0;
    private JSONObject config = new JSONObject();
    private long configTimestamp;
    private JSONObject lookAndFeel = new JSONObject();
    private long lookAndFeelTimestamp;
    private long lastTimestamp;
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private JSONObject documents = new JSONObject();

    public Store(String baseUrl) {
        this.baseUrl = baseUrl;
        configTimestamp = nextTimestamp();
        lookAndFeelTimestamp = configTimestamp;
    }

    /**
     * Loads the starting content from the class path (/backend-data/content.json). Every "{base}" in
     * its strings becomes the server's base URL. Items of the data file all start at version 1.
     */
    public static Store load(String baseUrl) throws IOException, JSONException {
        Store store = new Store(baseUrl);
        InputStream in = Store.class.getResourceAsStream("/backend-data/content.json");
        if (in == null) {
            throw new IOException("/backend-data/content.json is not on the class path");
        }
        String text;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
        JSONObject data = new JSONObject(resolveDates(text.replace("{base}", baseUrl), LocalDate.now(ZoneOffset.UTC)));
        synchronized (store) {
            store.version = 1;
            store.config = data.getJSONObject("config");
            store.lookAndFeel = data.getJSONObject("lookandfeel");
            JSONObject content = data.getJSONObject("sections");
            for (Iterator<String> it = content.keys(); it.hasNext(); ) {
                String name = it.next();
                store.defineSection(name, true);
                store.addAll(name, content.getJSONArray(name));
            }
            JSONObject documents = data.optJSONObject("documents");
            if (documents != null) {
                store.documents = documents;
            }
            JSONObject records = data.optJSONObject("records");
            if (records != null) {
                for (Iterator<String> it = records.keys(); it.hasNext(); ) {
                    String name = it.next();
                    store.defineSection(name, false);
                    store.addAll(name, records.getJSONArray(name));
                }
            }
        }
        return store;
    }

    private static final Pattern DATE_TIME = Pattern.compile("\\{date:([+-]?\\d+) (\\d\\d):(\\d\\d)\\}");
    private static final Pattern DAY = Pattern.compile("\\{day:([+-]?\\d+)\\}");

    /**
     * Dates in the data file are relative to the day the server starts, so the content stays
     * current: "{date:+1 09:00}" becomes "MM/dd/yyyy 09:00:00" of tomorrow (UTC), "{day:-2}" becomes
     * "dd-MM-yyyy" of the day before yesterday.
     */
    static String resolveDates(String text, LocalDate today) {
        StringBuffer out = new StringBuffer();
        Matcher m = DATE_TIME.matcher(text);
        while (m.find()) {
            LocalDate day = today.plusDays(Integer.parseInt(m.group(1)));
            m.appendReplacement(out, day.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")) + " " + m.group(2) + ":" + m.group(3) + ":00");
        }
        m.appendTail(out);
        StringBuffer result = new StringBuffer();
        m = DAY.matcher(out);
        while (m.find()) {
            m.appendReplacement(result, today.plusDays(Integer.parseInt(m.group(1))).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        }
        m.appendTail(result);
        return result.toString();
    }

    private void addAll(String name, JSONArray array) throws JSONException {
        Section section = section(name);
        for (int i = 0; i < array.length(); i++) {
            JSONObject fields = array.getJSONObject(i);
            int id = fields.getInt("id");
            section.items.put(id, new Item(id, fields, version, false));
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    // ---- versions and sections ----

    public synchronized int getVersion() {
        return version;
    }

    /** Raises the content version and returns the new one. */
    public synchronized int bumpVersion() {
        return ++version;
    }

    /** Creates the section if needed and sets whether update/{version} serves it. */
    public synchronized void defineSection(String name, boolean inDiff) {
        section(name).inDiff = inDiff;
    }

    private Section section(String name) {
        Section section = sections.get(name);
        if (section == null) {
            section = new Section();
            sections.put(name, section);
        }
        return section;
    }

    /**
     * Creates a section for the server's own bookkeeping (devices, statistics ...): no client reads
     * it back, so its changes do not raise the content version.
     */
    public synchronized void definePrivateSection(String name) {
        Section section = section(name);
        section.inDiff = false;
        section.unversioned = true;
    }

    public synchronized List<String> sectionNames() {
        return new ArrayList<>(sections.keySet());
    }

    /** The sections update/{version} serves, in the data file's order. */
    public synchronized List<String> diffSectionNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Section> e : sections.entrySet()) {
            if (e.getValue().inDiff) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    /**
     * Adds or replaces the item with the fields' "id" at a new version and returns that version.
     * The store keeps the given object; callers hand over a fresh one.
     */
    public synchronized int put(String sectionName, JSONObject fields) {
        int id = fields.optInt("id", -1);
        if (id < 0) {
            throw new IllegalArgumentException("item without a numeric id in " + sectionName);
        }
        Section section = section(sectionName);
        int v = section.unversioned ? version : bumpVersion();
        section.items.put(id, new Item(id, fields, v, false));
        return v;
    }

    /** Removes the item, leaving a tombstone; false if there was no live item with that id. */
    public synchronized boolean remove(String sectionName, int id) {
        Section section = sections.get(sectionName);
        Item old = section == null ? null : section.items.get(id);
        if (old == null || old.deleted) {
            return false;
        }
        section.items.put(id, new Item(id, old.fields, section.unversioned ? version : bumpVersion(), true));
        return true;
    }

    /** The live item's fields, or null. */
    public synchronized JSONObject get(String sectionName, int id) {
        Section section = sections.get(sectionName);
        Item item = section == null ? null : section.items.get(id);
        return item == null || item.deleted ? null : item.fields;
    }

    /** The fields of all live items of the section, in insertion order. */
    public synchronized List<JSONObject> list(String sectionName) {
        List<JSONObject> result = new ArrayList<>();
        Section section = sections.get(sectionName);
        if (section != null) {
            for (Item item : section.items.values()) {
                if (!item.deleted) {
                    result.add(item.fields);
                }
            }
        }
        return result;
    }

    /** Live items whose field equals the value (compared as text). */
    public synchronized List<JSONObject> find(String sectionName, String field, Object value) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject fields : list(sectionName)) {
            if (fields.has(field) && String.valueOf(value).equals(fields.opt(field).toString())) {
                result.add(fields);
            }
        }
        return result;
    }

    /** Items and tombstones changed after the given version. */
    public synchronized List<Item> changesSince(String sectionName, int sinceVersion) {
        List<Item> result = new ArrayList<>();
        Section section = sections.get(sectionName);
        if (section != null) {
            for (Item item : section.items.values()) {
                if (item.version > sinceVersion) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /** One more than the highest id ever used in the section (tombstones included). */
    public synchronized int nextId(String sectionName) {
        int max = 0;
        Section section = sections.get(sectionName);
        if (section != null) {
            for (Integer id : section.items.keySet()) {
                max = Math.max(max, id);
            }
        }
        return max + 1;
    }

    // ---- config and look-and-feel ----

    private long nextTimestamp() {
        lastTimestamp = Math.max(lastTimestamp + 1, System.currentTimeMillis());
        return lastTimestamp;
    }

    /** A copy of the flat config served by configurations. */
    public synchronized JSONObject getConfig() {
        try {
            return new JSONObject(config.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized String getConfigValue(String key) {
        return config.optString(key, null);
    }

    /** Sets one config key (null removes it) and raises the config timestamp. */
    public synchronized void setConfigValue(String key, Object value) {
        try {
            config.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        configTimestamp = nextTimestamp();
    }

    /** The event password the app asks for on start ("" = none). */
    public void setAppPassword(String password) {
        setConfigValue("api.password", password);
    }

    /** The code the participants module asks for ("" = none). */
    public void setParticipantsCode(String code) {
        setConfigValue("api.participantspassword", code);
    }

    public synchronized long getConfigTimestamp() {
        return configTimestamp;
    }

    /** The event code the config names (api.eventCode). */
    public synchronized String getEventCode() {
        return config.optString("api.eventCode");
    }

    public synchronized JSONObject getLookAndFeel() {
        try {
            return new JSONObject(lookAndFeel.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setLookAndFeel(JSONObject lookAndFeel) {
        this.lookAndFeel = lookAndFeel;
        lookAndFeelTimestamp = nextTimestamp();
    }

    public synchronized long getLookAndFeelTimestamp() {
        return lookAndFeelTimestamp;
    }

    /**
     * The data file's "documents": path (e.g. "files/floorplan.pdf") to title, for the PDF files the
     * content names; the server renders each as a one-page PDF.
     */
    public synchronized String getDocumentTitle(String path) {
        return documents.optString(path, null);
    }

    // ---- stored files (uploads and data-file documents) ----

    /** A stored file: its content type and bytes. */
    public static final class StoredFile {
        public final String contentType;
        public final byte[] bytes;

        public StoredFile(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** Stores a file under a path relative to the base URL, e.g. "logos/77.png". */
    public synchronized void putFile(String path, String contentType, byte[] bytes) {
        files.put(path, new StoredFile(contentType, bytes));
    }

    public synchronized StoredFile getFile(String path) {
        return files.get(path);
    }

    public synchronized boolean removeFile(String path) {
        return files.remove(path) != null;
    }
}
