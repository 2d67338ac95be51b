/*
 * Maps the LooknFeel table, one row per section or home module, with a type, an action type,
 * enabled and public flags, a version, a sort position and eagerly loaded localizations for its
 * title. The static TABLE links each module action type to its look-and-feel id and to the simple
 * name of the activity that shows it. The badge arrays choose which action types react to which
 * counts. Colors, images and parameters are kept in their own tables and point back here only by
 * owner id.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.LooknFeelLocalization;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A look-and-feel section (ids 101-112: home, search by tag, navigation bar ...) or a home screen
 * module (type 401), whose colors, images and parameters are LooknFeelColor, LooknFeelImage and
 * LooknFeelParameter rows with this id as owner.
 */
@DatabaseTable(tableName = "LooknFeel")
public class LooknFeelModel extends BaseLocalizableModel {

    /**
     * Module action type -> { look-and-feel id of the module, simple name of the activity in
     * {@code activities} that shows it }. The module's LooknFeel row gets that id; a module's id
     * is its action type, apart from the section ids 101-112.
     */
    public static final Map<Integer, String[]> TABLE;

    static {
        // The map is built in a mutable HashMap and then wrapped, so the entries are fixed once
        // the class is loaded, and any put on TABLE throws UnsupportedOperationException.
        Map<Integer, String[]> table = new HashMap<>();
        // Program / schedule
        table.put(1, new String[]{"1", "ProgramActivity"});
        // Exhibitors
        table.put(2, new String[]{"2", "ExhibitorsListActivity"});
        // Floor map
        table.put(3, new String[]{"3", "FloorMapActivity"});
        // Speakers
        table.put(4, new String[]{"4", "SpeakersActivity"});
        // News
        table.put(5, new String[]{"5", "NewsActivity"});
        // Sponsors
        table.put(6, new String[]{"6", "SponsorsListActivity"});
        // Auctions
        table.put(9, new String[]{"9", "AuctionsListActivity"});
        // Novelties
        table.put(13, new String[]{"13", "NoveltiesListActivity"});
        // Participants (behind the participants code)
        table.put(14, new String[]{"14", "ParticipantsListActivity"});
        // Tourist info
        table.put(15, new String[]{"15", "TouristInfoActivity"});
        // Content page by type (opened by ActivityUnits.showContentPageByActionType)
        table.put(19, new String[]{"19", "ContentPageActivity"});
        // Action types 19 to 21 share ContentPageActivity and differ only in their id, which keeps
        // their look-and-feel rows apart.
        table.put(20, new String[]{"20", "ContentPageActivity"});
        table.put(21, new String[]{"21", "ContentPageActivity"});
        // Web containers 1-3 (opened by ActivityUnits.goToWebSiteByUrl)
        table.put(22, new String[]{"22", "WebViewActivity"});
        // The three web containers share WebViewActivity; each keeps its own look-and-feel id, 22,
        // 23 or 24.
        table.put(23, new String[]{"23", "WebViewActivity"});
        table.put(24, new String[]{"24", "WebViewActivity"});
        // Call (opened by ActivityUnits.makeCall)
        table.put(25, new String[]{"25", "MakeCallActivity"});
        // Events
        table.put(27, new String[]{"27", "EventsListActivity"});
        // Content lists (opened by ActivityUnits.goToContentListByActionType)
        table.put(28, new String[]{"28", "ContentListActivity"});
        // Facilities
        table.put(29, new String[]{"29", "FacilitiesActivity"});
        // Horecas
        table.put(30, new String[]{"30", "HorecasListActivity"});
        // Action types 33, 34, 37 and 38 reuse ContentListActivity like 28, each with its own
        // look-and-feel id.
        table.put(33, new String[]{"33", "ContentListActivity"});
        table.put(34, new String[]{"34", "ContentListActivity"});
        // FAQ
        table.put(36, new String[]{"36", "FaqActivity"});
        // The order of the put calls has no effect, since a HashMap keeps no insertion order.
        table.put(37, new String[]{"37", "ContentListActivity"});
        table.put(38, new String[]{"38", "ContentListActivity"});
        // Polls (opened by ActivityUnits.goToModule)
        table.put(39, new String[]{"39", "PollsActivity"});
        // Settings
        table.put(50, new String[]{"50", "SettingsActivity"});
        // Hamburger-menu submodule (no screen of its own)
        table.put(51, new String[]{"51", "MainActivity"});
        // Home
        table.put(52, new String[]{"52", "MainActivity"});
        // Notifications (messages screen with open_notifications)
        table.put(53, new String[]{"53", "MessagesActivity"});
        // Route planner (opens the maps app)
        table.put(54, new String[]{"54", "MapActivity"});
        // Suggest & swipe
        table.put(55, new String[]{"55", "SuggestAndSwipeActivity"});
        // Open the navigation drawer
        table.put(60, new String[]{"60", "MainActivity"});
        // Public messages
        table.put(61, new String[]{"61", "PublicMessagesActivity"});
        // Networking users
        table.put(62, new String[]{"62", "ParticipantsUsersActivity"});
        // Messages
        table.put(63, new String[]{"63", "MessagesActivity"});
        // Own profile
        table.put(64, new String[]{"64", "NetworkingProfileActivity"});
        // Bucket list
        table.put(65, new String[]{"65", "BucketsActivity"});
        // Timeline
        table.put(66, new String[]{"66", "TimeLineActivity"});
        // Tutorial
        table.put(67, new String[]{"67", "TutorialActivity"});
        // Poll series
        table.put(69, new String[]{"69", "PollsActivity"});
        // My content
        table.put(71, new String[]{"71", "MyContentActivity"});
        // User media gallery
        table.put(1006, new String[]{"1006", "UserGalleryListActivity"});
        // TABLE has no entries for the section ids 101-112 or for type 401, so looking them up
        // returns null.
        TABLE = Collections.unmodifiableMap(table);
    }

    /**
     * Action types whose badges change with the invitations, the public messages, the suggest and
     * swipe matches and the notifications.
     */
    public static final int[] INVITATION_MODULES = {63};
    /**
     * Each group holds one action type for now; 53 and 63 both open MessagesActivity in TABLE, yet
     * they sit in different badge groups.
     */
    public static final int[] MESSAGES_MODULES = {61};
    public static final int[] SUGGEST_AND_SWIPE_MODULES = {55};
    public static final int[] NOTIFICATION_MODULES = {53};

    @DatabaseField(columnName = "type")
    private int type;

    /**
     * For a module this is the key to look up in TABLE.
     */
    @DatabaseField(columnName = "actionType")
    private int actionType;

    /**
     * enabled and isPublic are only written here; nothing in this class reads them.
     */
    @DatabaseField(columnName = "enabled")
    private boolean enabled;

    @DatabaseField(columnName = "isPublic")
    private boolean isPublic;

    @DatabaseField(columnName = "version")
    private String version;

    /**
     * The column is named sequence, the same name LocationModel uses for its order.
     */
    @DatabaseField(columnName = "sequence")
    private int order;

    /**
     * eager = true loads all localizations with the row, and localizationFor then searches them
     * without another query.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<LooknFeelLocalization> localizations;

    public void setType(int type) {
        this.type = type;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public String getTitle() {
        // When no localization matches the current language, the title is null.
        LooknFeelLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    @Override
    public int getImageId() {
        // Sections and modules report no image id; their pictures come from LooknFeelImage rows
        // that have this row's id as owner.
        return 0;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }
}
