/*
 * Builds the shared parts of the details screens from the local database and handles a few
 * app-wide actions. Every method that reads the database borrows the SQLiteDataHelper from
 * OpenHelperManager and releases it in a finally block, so each getHelper is matched by exactly
 * one releaseHelper even when a query throws. createItemRelations and createItemTagGroups walk a
 * cursor and append dividers, a title and rows to the container the caller passes in, so the
 * caller decides where each section appears. The remaining helpers stand alone: hiding the
 * keyboard, checking numbers and coordinates, handling sponsor clicks, and changing language,
 * notification and Bluetooth settings.
 */
package com.zalsano.vanoord.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.activities.ExhibitorDetailsActivity;
import com.zalsano.vanoord.activities.FacilityDetailsActivity;
import com.zalsano.vanoord.activities.NetworkingProfileActivity;
import com.zalsano.vanoord.activities.NoveltyDetailsActivity;
import com.zalsano.vanoord.activities.ProgramDetailsActivity;
import com.zalsano.vanoord.activities.SpeakerDetailsActivity;
import com.zalsano.vanoord.activities.SponsorDetailsActivity;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.core.Settings;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.SponsorModel;
import com.zalsano.vanoord.tasks.RegisterUserNotifications;
import com.zalsano.vanoord.tasks.SendLanguageToServerTask;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers for building and handling the views the screens share: favourite and share
 * buttons, related items and tags of a details screen, the keyboard, and a few device settings.
 */
public class ViewUtils {

    /**
     * The favourite button of a details screen, with id favorite_add or favorite_remove and the
     * look'n'feel icon for adding (image 22 of module 105) or removing (image 23).
     */
    public static Button createFavoriteButton(Context context, boolean isAdd, int textRes, View.OnClickListener listener) {
        // Only the image type and the view id depend on isAdd; both buttons take their colours
        // from module 105.
        Button button = createLooknFeelButton(context, 105, isAdd ? 22 : 23, context.getString(textRes), listener);
        button.setId(isAdd ? R.id.favorite_add : R.id.favorite_remove);
        return button;
    }

    /**
     * The share button of a details screen (id share, icon of module 106).
     */
    public static View createShareButton(Context context, View.OnClickListener listener) {
        Button button = createLooknFeelButton(context, 106, 22, context.getString(R.string.button_share), listener);
        button.setId(R.id.share);
        return button;
    }

    private static Button createLooknFeelButton(Context context, int moduleId, int imageType, String text, View.OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        // A null transformation shows the text exactly as given, instead of the all-caps form a
        // theme may apply to buttons.
        button.setTransformationMethod(null);
        // OpenHelperManager counts references to the helper, so this get is balanced by the single
        // release in the finally block.
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // The module id goes to the look'n'feel queries as a string. The background uses
            // colour type 1 of the module, and the icon is chosen for the screen density and drawn
            // left of the text at its intrinsic size.
            button.setTextColor(LFUtils.getFontColor(helper, String.valueOf(moduleId)));
            button.setBackgroundColor(helper.getPreparedQueries().getLooknFeelColor(String.valueOf(moduleId), 1));
            Drawable icon = LFUtils.getDrawableForImage(context, helper.getPreparedQueries()
                    .getLooknFeelImage(String.valueOf(moduleId), imageType, LFUtils.getScreenDpi(context)));
            button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Adds one section of the items related to the item id (ItemRelations), titled with the
     * related module's title; each row opens the related item. Nothing is added when there is no
     * related item.
     */
    public static void createItemRelations(final Context context, int eventId, boolean itemOnLeft, int id, int leftActionType,
                                           int rightActionType, LayoutInflater inflater, ViewGroup container) {
        // The shown item is on one side of the relation, and the action type of the other side
        // decides the columns, the section title and what a row opens.
        final int relatedType = itemOnLeft ? rightActionType : leftActionType;
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        Cursor cursor = null;
        try {
            // The projection depends on the related type, so getRelationTitle and the type 71 url
            // and fileUrl reads below must match what getRelationProjection returns.
            cursor = helper.getPreparedQueries().getItemRelations(itemOnLeft, eventId, Global.currentLanguage, id,
                    leftActionType, rightActionType, getRelationProjection(relatedType));
            // With no related rows the method returns before adding any view, and the finally
            // block still closes the cursor and releases the helper.
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            int interactiveTextColor = LFUtils.getInteractiveTextColor(helper);
            container.addView(inflater.inflate(R.layout.details_divider_full_with_shadow, container, false));
            container.addView(createSectionTitle(context, LFUtils.getTitle(relatedType, helper)));
            do {
                // Dividers go only between rows, never before the first one.
                if (!cursor.isFirst()) {
                    container.addView(inflater.inflate(R.layout.details_divider, container, false));
                }
                // Column 0 is I._id in every projection, so the id is always read by position.
                final int relatedId = cursor.getInt(0);
                ViewGroup row = (ViewGroup) inflater.inflate(R.layout.details_item, container, false);
                ((ImageView) row.findViewById(R.id.icon)).setImageResource(R.drawable.ic_arrow_right);
                TextView text = (TextView) row.findViewById(R.id.text);
                text.setText(getRelationTitle(relatedType, cursor));
                text.setTextColor(interactiveTextColor);
                // For type 71 the row carries its title and a link, the url when set and otherwise
                // fileUrl. The clicked row is what openRelatedItem hands to
                // ActivityUnits.tryOpenMyContent.
                if (relatedType == 71) {
                    String url = cursor.getString(cursor.getColumnIndex("url"));
                    row.setTag(R.id.title, text.getText().toString());
                    row.setTag(R.id.link, !TextUtils.isEmpty(url) ? url : cursor.getString(cursor.getColumnIndex("fileUrl")));
                }
                // This is a local copy that the anonymous click listener captures.
                final int relatedEventId = eventId;
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openRelatedItem(context, v, relatedType, relatedId, relatedEventId);
                    }
                });
                container.addView(row);
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Column lists per related type. Their order matters because getRelationTitle reads the
     * columns by position.
     */
    private static String[] getRelationProjection(int relatedType) {
        switch (relatedType) {
            case 1:
                return new String[]{"I._id", "localizedProgramsTitle"};
            case 4:
                return new String[]{"I._id", "localizedSpeakerFirstName", "insertion", "localizedSpeakerFullName"};
            case 29:
                return new String[]{"I._id", "localizedFacilityTitle"};
            case 62:
                return new String[]{"I._id", "full_name", "last_name"};
            case 71:
                return new String[]{"I._id", "ILOC.title", "I.url", "I.fileUrl"};
            default:
                // exhibitors (2) and novelties (13)
                return new String[]{"I._id", "title"};
        }
    }

    /**
     * Speakers read "first insertion full name", skipping empty parts; users their full name or
     * else their last name.
     */
    private static String getRelationTitle(int relatedType, Cursor cursor) {
        // Columns 1 to 3 hold first name, insertion and full name. Empty parts are skipped without
        // a double space, so "A", "", "B" gives "A B".
        if (relatedType == 4) {
            StringBuilder name = new StringBuilder();
            for (int i = 1; i <= 3; i++) {
                String part = cursor.getString(i);
                if (!TextUtils.isEmpty(part)) {
                    if (name.length() > 0) {
                        name.append(' ');
                    }
                    name.append(part);
                }
            }
            return name.toString();
        }
        if (relatedType == 62) {
            String fullName = cursor.getString(1);
            // An empty full name falls back to column 2, the last name.
            return !TextUtils.isEmpty(fullName) ? fullName : cursor.getString(2);
        }
        // Every other type shows column 1, its title.
        return cursor.getString(1);
    }

    /**
     * Types 1, 2, 4, 13 and 29 open a details screen with the item id as "id". Type 62 opens a
     * networking profile that also needs the event id, and 71 goes through
     * ActivityUnits.tryOpenMyContent with the clicked row. Any other type does nothing.
     */
    private static void openRelatedItem(Context context, View row, int relatedType, int relatedId, int eventId) {
        Intent intent = null;
        switch (relatedType) {
            case 1:
                intent = new Intent(context, ProgramDetailsActivity.class);
                break;
            case 2:
                intent = new Intent(context, ExhibitorDetailsActivity.class);
                break;
            case 4:
                intent = new Intent(context, SpeakerDetailsActivity.class);
                break;
            case 13:
                intent = new Intent(context, NoveltyDetailsActivity.class);
                break;
            case 29:
                intent = new Intent(context, FacilityDetailsActivity.class);
                break;
            case 62:
                context.startActivity(new Intent(context, NetworkingProfileActivity.class)
                        .putExtra("event_id", eventId)
                        .putExtra("user_id", relatedId));
                return;
            case 71:
                ActivityUnits.tryOpenMyContent(row, relatedId);
                return;
        }
        if (intent != null) {
            context.startActivity(intent.putExtra("id", relatedId));
        }
    }

    private static TextView createSectionTitle(Context context, String title) {
        TextView titleView = new TextView(context);
        // The padding is the base margin at the sides, half of it on top and none below.
        int margin = (int) context.getResources().getDimension(R.dimen.base_margin);
        titleView.setPadding(margin, margin / 2, margin, 0);
        // getDimension already returns pixels, so the size is set in px; setting it in sp would
        // scale it a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.default_text_size));
        titleView.setTextColor(context.getResources().getColor(R.color.black));
        titleView.setText(title);
        return titleView;
    }

    /**
     * Adds one row per tag group of the item, "group: tag, tag", and a divider before them when
     * withDivider is set. Tags outside a group come in one row without a group title.
     */
    public static void createItemTagGroups(Context context, int actionType, int itemId, boolean byTitle, View.OnClickListener listener,
                                           LayoutInflater inflater, ViewGroup container, boolean withDivider) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        Cursor cursor = null;
        try {
            // Each row holds the group id, the group title and the tag title in columns 0 to 2.
            cursor = helper.getPreparedQueries().getTagsForItem(Global.currentLanguage, itemId, actionType, byTitle, true,
                    "G._id", "localizedTagGroupTitle", "localizedTagsTitle");
            if (!cursor.moveToFirst()) {
                return;
            }
            if (withDivider) {
                container.addView(inflater.inflate(R.layout.details_divider_full_with_shadow, container, false));
            }
            // Rows come ordered by group, so the tags of one group are collected in turn.
            Map<Integer, String> groupTitles = new LinkedHashMap<>();
            Map<Integer, StringBuilder> groupTags = new LinkedHashMap<>();
            do {
                int groupId = cursor.getInt(0);
                // LinkedHashMap keeps the groups in the order their first row arrives. For
                // example, rows (5, Size, S) and (5, Size, M) join into one entry that reads
                // "Size: S, M".
                StringBuilder tags = groupTags.get(groupId);
                if (tags == null) {
                    tags = new StringBuilder();
                    groupTags.put(groupId, tags);
                    groupTitles.put(groupId, cursor.getString(1));
                } else {
                    tags.append(", ");
                }
                tags.append(cursor.getString(2));
            } while (cursor.moveToNext());
            boolean firstRow = true;
            for (Map.Entry<Integer, StringBuilder> group : groupTags.entrySet()) {
                if (!firstRow) {
                    container.addView(inflater.inflate(R.layout.details_divider, container, false));
                }
                firstRow = false;
                String groupTitle = groupTitles.get(group.getKey());
                ViewGroup row = (ViewGroup) inflater.inflate(R.layout.details_item, container, false);
                ((ImageView) row.findViewById(R.id.icon)).setImageResource(R.drawable.ic_tags);
                TextView text = (TextView) row.findViewById(R.id.text);
                // A group with an empty title, as tags outside any group have, shows only its
                // joined tags.
                text.setText(TextUtils.isEmpty(groupTitle) ? group.getValue().toString() : groupTitle + ": " + group.getValue());
                text.setTextColor(context.getResources().getColor(R.color.black));
                // All rows share the one listener; with a null listener the rows are not
                // clickable.
                if (listener != null) {
                    row.setOnClickListener(listener);
                }
                container.addView(row);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Puts the look'n'feel details header image (module 108) behind the header view.
     */
    public static void setDetailsHeaderImage(Context context, View header) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            // The helper is released in finally even when loading or setting the image throws.
            LFUtils.setBgDrawable(header, LFUtils.getDetailsHeaderImage(context, helper));
        } finally {
            if (helper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    public static void setWebUrlPattern(TextView textView) {
        // Only the text present now gets links, so this must be called after setText, because a
        // later setText replaces the linked text.
        Linkify.addLinks(textView, Linkify.WEB_URLS);
    }

    /**
     * Shows the view only when the text is not empty.
     */
    public static void setVisible(View view, String text) {
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Keeps what a phone number can be dialled with: digits and a leading '+'; "+31 (0)10-123"
     * gives "+31010123".
     */
    public static String clearNumber(String number) {
        // Only a '+' that is the very first character is kept, so " +31 10" gives "3110" and "1+2"
        // gives "12".
        String digits = number.replaceAll("[^0-9]", "");
        return number.startsWith("+") ? "+" + digits : digits;
    }

    /**
     * Coordinates are valid inside the latitude/longitude ranges and not both 0 (no position).
     */
    public static boolean isCoordinatesValid(double latitude, double longitude) {
        // (0, 0) is rejected although it is in range. (52.1, 4.3) passes, and (91, 0) fails on
        // latitude.
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
                && !(latitude == 0 && longitude == 0);
    }

    public static void hideSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view the decor view's token is used, so the request still targets this
        // activity's window.
        manager.hideSoftInputFromWindow(focus != null ? focus.getWindowToken() : activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Touching any view of the tree other than a text field hides the soft keyboard.
     */
    public static void setUpKeyBoardHider(View view, final Activity activity) {
        // Text fields get no listener, so touching one can still bring the keyboard up.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    // Returning false leaves the touch to the view's own handling, so clicks and
                    // scrolling keep working.
                    return false;
                }
            });
        }
        // The recursion covers only the views present now; views added later get no listener, so
        // call this after the layout is built.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setUpKeyBoardHider(group.getChildAt(i), activity);
            }
        }
    }

    public static int convertDpToPixel(int dp, Context context) {
        // The cast truncates: at density 1.5, 3dp is 4.5, which becomes 4px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, and that
            // exception is the "not installed" answer.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A sponsor linked to details opens its details screen, any other its website.
     */
    public static void sponsorFeedClicked(Context context, SponsorModel sponsor) {
        // A sponsor with neither a details link nor a website does nothing when clicked.
        if (sponsor.isLinkedToDetails()) {
            context.startActivity(new Intent(context, SponsorDetailsActivity.class).putExtra("id", sponsor.getId()));
        } else if (!TextUtils.isEmpty(sponsor.getWebsite())) {
            ActivityUnits.goToWebSite(context, sponsor.getWebsite());
        }
    }

    /**
     * Registers the device for push notifications, unless the user turned them off in the settings.
     */
    public static void registerDevice(Context context) {
        // The setting defaults to true, so devices register until the user turns notifications
        // off.
        if (Settings.get().getBoolean("notifications_enabled", true)) {
            new RegisterUserNotifications(context).execute();
        }
    }

    /**
     * Sends the language to the server when it differs from the last one sent successfully.
     */
    public static void checkAndSendCurrentLanguageToServer(Context context, final String language) {
        // A null language, or one equal to the last language sent, sends nothing. The stored value
        // changes only after a successful send, so a failed send is tried again on the next call.
        if (language == null || language.equals(Settings.get().getString(Settings.KEY_LAST_LANGUAGE_SENT_TO_SERVER))) {
            return;
        }
        new SendLanguageToServerTask(context, language) {
            @Override
            protected void onPostExecute(Boolean sent) {
                super.onPostExecute(sent);
                if (sent) {
                    Settings.get().putString(Settings.KEY_LAST_LANGUAGE_SENT_TO_SERVER, language);
                }
            }
        }.execute();
    }

    /**
     * Makes the app's resources use the language (e.g. "nl").
     */
    public static void setDefaultResourceLanguage(Context context, String language) {
        Locale locale = new Locale(language);
        // Also changes the JVM default locale, so default-locale formatting elsewhere follows the
        // same language.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // The change is made on a copy, so the current configuration object is not altered before
        // updateConfiguration applies the new one.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static void setBluetoothStatus(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth, and then nothing happens.
        if (adapter != null) {
            if (enabled) {
                adapter.enable();
            } else {
                adapter.disable();
            }
        }
    }
}
