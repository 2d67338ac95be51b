/*
 * Reads the app's look-and-feel settings through SQLiteDataHelper's prepared queries and turns
 * them into Android colors, drawables and ints, with fallback defaults. Colors, images and
 * parameters are keyed by a module id string and an index. Density helpers convert between dp and
 * pixels and sort the screen into a Dpi bucket, which the header image lookup passes on.
 * prepareTabsView gets and releases its own helper; the other database-reading methods use one
 * supplied by the caller.
 */
package com.zalsano.vanoord.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zalsano.vanoord.R;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.LooknFeelModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class LFUtils {
    // semi-transparent black overlay for the pressed state
    public static final int COLOR_MASK = 0x3f000000;
    /**
     * Opaque white, in ARGB.
     */
    public static final int DEFAULT_FONT_COLOR = 0xffffffff;
    public static final int DEFAULT_SELECTOR_COLOR = -8383458;

    public static Drawable getDrawableForImage(final Context context, final int imageId) {
        // The bitmap may be null when the file cannot be read or decoded, which gives a drawable
        // with nothing to draw.
        return new BitmapDrawable(context.getResources(), getBitmapForImage(imageId));
    }

    public static Bitmap getBitmapForImage(final int imageId) {
        // Any exception while finding the decor file is swallowed and yields null, the same result
        // decodeFile gives for an undecodable file.
        try {
            return BitmapFactory.decodeFile(ImageUtils.getDecorFile(imageId).getAbsolutePath());
        } catch (Exception ex) {
        }
        return null;
    }

    public static void setBgDrawable(final View view, final Drawable drawable) {
        // setBackground exists only from API 16 (JELLY_BEAN), so older devices need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    public static Drawable getMaskedSelector(final int color) {
        final StateListDrawable selector = new StateListDrawable();
        final GradientDrawable colorDrawable = new GradientDrawable();
        colorDrawable.setColor(color);
        final GradientDrawable maskDrawable = new GradientDrawable();
        maskDrawable.setColor(COLOR_MASK);
        // In the pressed look, COLOR_MASK (black at alpha 0x3f, about a quarter) is drawn over the
        // base color, so every color darkens the same way.
        final LayerDrawable pressedDrawable = new LayerDrawable(new Drawable[]{colorDrawable, maskDrawable});
        // The pressed state must be added before the empty state set, because StateListDrawable
        // uses the first matching entry and an empty set matches every state.
        selector.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        selector.addState(new int[]{}, colorDrawable);
        return selector;
    }

    /**
     * @param context that's where we get screen parameters
     * @return Dpi of the screen
     */
    public static Dpi getScreenDpi(final Context context) {
        final DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        // The limits fall between the standard densities: 160 gives MDPI, 240 gives HDPI, 320
        // gives XHDPI, and 480 or more gives XXHDPI.
        if (metrics.densityDpi <= 180) {
            return Dpi.MDPI;
        } else if (metrics.densityDpi <= 260) {
            return Dpi.HDPI;
        } else if (metrics.densityDpi <= 340) {
            return Dpi.XHDPI;
        } else {
            return Dpi.XXHDPI;
        }
    }

    public static int getPixelsFromDp(final Context context, final int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 10 dp gives
        // 15.5, which truncates to 15, and 3 dp gives 5.0, which is 5.
        return (int) (dp * scale + 0.5);
    }

    public static int getDpFromPixels(final Context context, final int pixels) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The same rounding in reverse: at density 1.5, 25 px gives 16.67 + 0.5, which truncates
        // to 17.
        return (int) (pixels / scale + 0.5);
    }

    /**
     * @return index of the page where module is located
     */
    public static int whereIsModuleLocated(final int actionType, final SQLiteDataHelper dbHelper) {
        try {
            // The first row with this actionType supplies its order, and integer division by the
            // buttons per page gives the page index; with 6 per page, order 7 lands on page 1.
            // When no row matches, get(0) throws and the catch returns page 0.
            return dbHelper.getLooknFeelDAO().queryBuilder().where()
                    .in("actionType", actionType).query().get(0).getOrder()
                    / getHomeButtonsCountOnPage(dbHelper);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getTitle(final int actionType, final SQLiteDataHelper dbHelper) {
        try {
            final List<LooknFeelModel> models = dbHelper.getLooknFeelDAO().queryBuilder().where()
                    .in("actionType", actionType).query();
            // Returns an empty string when no row matches; the catch below returns null only when
            // the query itself fails.
            return models.size() > 0 ? models.get(0).getTitle() : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getHomeButtonsCountOnPage(final SQLiteDataHelper dbHelper) {
        // The helper is not consulted, because the count is a fixed constant.
        return Global.HOME_BUTTONS_COUNT_ON_PAGE;
    }

    public static int getInteractiveTextColor(final SQLiteDataHelper dbHelper) {
        return getFontColor(dbHelper, String.valueOf(109));
    }

    public static int getListHeaderColor(final SQLiteDataHelper dbHelper) {
        return getActionBarColor(dbHelper);
    }

    public static int getActionBarColor(final SQLiteDataHelper dbHelper) {
        return getBackgroundColor(dbHelper, String.valueOf(104));
    }

    public static int getStatusBarColor(final SQLiteDataHelper dbHelper) {
        final float[] colorHsv = new float[3];
        // Hue and saturation stay the same while the HSV value is scaled to 80%, giving a darker
        // shade of the action bar color; white (value 1.0) becomes value 0.8.
        Color.colorToHSV(getActionBarColor(dbHelper), colorHsv);
        colorHsv[2] = colorHsv[2] * 0.8f;
        return Color.HSVToColor(colorHsv);
    }

    public static int getStatusBarColor(final int actionBarColor) {
        final float[] colorHsv = new float[3];
        // Applies the same darkening as the overload above, for callers that already hold the
        // action bar color.
        Color.colorToHSV(actionBarColor, colorHsv);
        colorHsv[2] = colorHsv[2] * 0.8f;
        return Color.HSVToColor(colorHsv);
    }

    public static int getCategoryBarColor(final SQLiteDataHelper dbHelper) {
        // Uses the same module id as the action bar but the third color index, where
        // getBackgroundColor uses the first.
        return getAdditionalColor(dbHelper, String.valueOf(104));
    }

    private static int getBackgroundColor(final SQLiteDataHelper dbHelper, final String moduleId) {
        // Indexes 1, 2 and 3 select a module's background, font and additional color, as these
        // three wrappers name them.
        return dbHelper.getPreparedQueries().getLooknFeelColor(moduleId, 1);
    }

    public static int getFontColor(final SQLiteDataHelper dbHelper, final String moduleId) {
        return dbHelper.getPreparedQueries().getLooknFeelColor(moduleId, 2);
    }

    private static int getAdditionalColor(final SQLiteDataHelper dbHelper, final String moduleId) {
        return dbHelper.getPreparedQueries().getLooknFeelColor(moduleId, 3);
    }

    public static Drawable getDrawableForColor(final SQLiteDataHelper dbHelper,
                                               final String moduleId) {
        final GradientDrawable result = new GradientDrawable();
        // Uses the background index, so the drawable matches getBackgroundColor for the same
        // module.
        result.setColor(dbHelper.getPreparedQueries().getLooknFeelColor(moduleId, 1));
        return result;
    }

    public static int getFavoriteListColor(final boolean isFavorite,
                                           final SQLiteDataHelper dbHelper, final Context context) {
        // Only the flag picks the color, choosing between two resource colors.
        return context.getResources().getColor(isFavorite ? R.color.favorite_list_active : R.color.favorite_list_inactive);
    }

    public static int getRatingColor(final boolean visitorsRating,
                                     final SQLiteDataHelper dbHelper, final Context context) {
        // Reuses the favorite colors, so a set rating shows in the active favorite color.
        return getFavoriteListColor(visitorsRating, dbHelper, context);
    }

    public static boolean isModulePublic(final int actionType, final SQLiteDataHelper dbHelper) {
        // The check runs against Global.currentLanguage, so the answer can differ per language.
        return dbHelper.getPreparedQueries().isModuleActive(Global.currentLanguage, actionType);
    }

    public static Drawable getDetailsHeaderImage(final Context context,
                                                 final SQLiteDataHelper dbHelper) {
        // Passes the density bucket from getScreenDpi into the image lookup, together with the
        // module id and the image index.
        return getDrawableForImage(context,
                dbHelper.getPreparedQueries().getLooknFeelImage(
                        String.valueOf(108), 21, getScreenDpi(context)));
    }

    public static boolean isSponsorFeedTurnOnAnimation(final SQLiteDataHelper dbHelper) {
        final String result = getParameter(dbHelper, 112, 1);
        // A missing value defaults to on; otherwise Boolean.valueOf is true only for "true" in any
        // case, so "1" means off.
        return (!TextUtils.isEmpty(result)) ? Boolean.valueOf(result) : true;
    }

    public static int getSponsorFeedAnimationInterval(final SQLiteDataHelper dbHelper) {
        final String result = getParameter(dbHelper, 112, 2);
        // The value is in seconds. An empty or non-positive value falls back to 5, and the result
        // is multiplied into milliseconds, so 5 gives 5000. Non-numeric text makes Integer.valueOf
        // throw to the caller.
        final int res = TextUtils.isEmpty(result) || Integer.valueOf(result) <= 0
                ? 5 : Integer.valueOf(result);
        return res * 1000;
    }

    public static int getSponsorFeedDisplayedItems(final SQLiteDataHelper dbHelper) {
        final String result = getParameter(dbHelper, 112, 3);
        // An empty value gives 4, a stored zero or negative gives 5, and a positive value is used
        // as it is.
        return (TextUtils.isEmpty(result)) ? 4 :
                Integer.valueOf(result) <= 0 ? 5 : Integer.valueOf(result);
    }

    public static int getHomeButtonType(final SQLiteDataHelper dbHelper) {
        final String result = getParameter(dbHelper, 112, 4);
        // Only values up to 1 are accepted, so "1" gives 1, while "3" gives 0, as does an empty
        // value.
        return !TextUtils.isEmpty(result) && Integer.valueOf(result) <= 1
                ? Integer.valueOf(result) : 0;

    }

    public static int getHomeCountOfButtonsRow(final SQLiteDataHelper dbHelper) {
        final int numberOfColumn = 2;
        final int buttons = getHomeButtonsCountOnPage(dbHelper);
        // Ceiling division by two columns: 7 buttons give 3 + 1 = 4 rows, and 6 give 3.
        return buttons / numberOfColumn + (buttons % numberOfColumn == 0 ? 0 : 1);
    }

    private static String getParameter(final SQLiteDataHelper dbHelper, final int actionType,
                                       final int buttonType) {
        // The int action type becomes the module id string the prepared query expects; buttonType
        // is the parameter's index within that module.
        return dbHelper.getPreparedQueries().getLooknFeelParameter(
                String.valueOf(actionType), buttonType);
    }

    public static boolean isNotificationModule(final int moduleId) {
        // A linear scan that returns on the first match.
        for (final int item : LooknFeelModel.NOTIFICATION_MODULES) {
            if (item == moduleId) {
                return true;
            }
        }
        return false;
    }

    public static int getBadgeCount(final int actionType, final SQLiteDataHelper dbHelper) {
        switch (actionType) {
            // Each case adds up unread counts from notifications and local config for one action
            // type; unknown types get a badge of 0.
            case 53:
                return dbHelper.getAllNotReadNotifications(Global.currentLanguage, 0);
            case 63:
                return LocalConfigUnits.getInt(dbHelper, "connectUnreadPrivateMessages")
                        + dbHelper.getAllNotReadNotifications(Global.currentLanguage, 0)
                        + dbHelper.getAllNotReadInvitations(Global.currentLanguage,
                        NetworkingUtils.ensureSelfUserExist(dbHelper));
            case 61:
                return LocalConfigUnits.getInt(dbHelper, "connectUnreadMessages");
            case 55:
                final int userId = NetworkingUtils.ensureSelfUserExist(dbHelper);
                // A user id of -1 yields 0 without querying matches.
                return userId != -1 ? dbHelper.getAllNotReadMatches(userId) : 0;
            default:
                return 0;
        }
    }

    public static int getBadgeCountForEvent(final int parentId, final SQLiteDataHelper dbHelper) {
        // Counts unread notifications under the given parent id in the current language;
        // getBadgeCount passes 0 as the parent.
        return dbHelper.getAllNotReadNotifications(Global.currentLanguage, parentId);
    }

    public static void prepareTabsView(final Context context, final TabLayout tabLayout,
                                       final int additional) {
        // The helper comes from OpenHelperManager, so the finally block must release it on every
        // path, including when a resource lookup throws.
        final SQLiteDataHelper dbHelper =
                OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
            try{
        getActionBarColor(dbHelper);
        final int color = context.getResources().getColor(R.color.tab_color);
        tabLayout.setBackgroundColor(
                context.getResources().getColor(R.color.tab_background));
        tabLayout.setTabTextColors(context.getResources().getColor(R.color.tab_text),
                context.getResources().getColor(R.color.tab_text));
        tabLayout.setSelectedTabIndicatorColor(color);
        // The indicator is 4 dp tall, converted to pixels for this screen.
        tabLayout.setSelectedTabIndicatorHeight(getPixelsFromDp(context, 4));

        // When the TabLayout's first child is a LinearLayout, a 2 by 1 px divider in the tab color
        // is drawn between its children, with 6 dp of padding.
        final View children = tabLayout.getChildAt(0);
        if (children instanceof LinearLayout) {
            ((LinearLayout) children).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            final GradientDrawable dividerDrawable = new GradientDrawable();
            dividerDrawable.setColor(color);
            dividerDrawable.setSize(2, 1);
            ((LinearLayout) children).setDividerPadding(getPixelsFromDp(context, 6));
            ((LinearLayout) children).setDividerDrawable(dividerDrawable);
        }
    } finally {
        if (dbHelper != null) {
            OpenHelperManager.releaseHelper();
        }
    }
    }

    /**
     * Returned by getScreenDpi, ordered from lowest to highest density.
     */
    public enum Dpi {MDPI, HDPI, XHDPI, XXHDPI}
}
