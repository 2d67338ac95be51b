/*
 * Lets localizable models sort by title, decide whether they are visible and find their row for
 * the current language. Subclasses supply getLocalizations and pass it to localizationFor in their
 * getters. isVisible and those getters all read the shared static Global.currentLanguage, so until
 * it is set they find no row and return null or false.
 */
package com.zalsano.vanoord.models;

import com.zalsano.vanoord.core.Global;

import java.util.Collection;
import java.util.Comparator;

/**
 * A database model whose texts live in a localization table, one row per language. A subclass
 * keeps its rows in an eager foreign collection over the {@code owner} column and hands it to
 * {@link #getLocalizations()}; its localized getters read the row of
 * {@link Global#currentLanguage} through {@link #localizationFor(Collection)}.
 */
public abstract class BaseLocalizableModel extends BaseDBModel {

    /**
     * Orders by {@link #getTitle()} ignoring case; items without a title come last.
     */
    public static final Comparator<BaseLocalizableModel> BY_TITLE_COMPARATOR = new Comparator<BaseLocalizableModel>() {
        @Override
        public int compare(BaseLocalizableModel lhs, BaseLocalizableModel rhs) {
            String left = lhs.getTitle();
            String right = rhs.getTitle();
            // Nulls sort after real titles: comparing a null title with "Bar" returns 1, so the
            // null-titled item goes behind it, and two null titles compare equal.
            if (left == null) {
                return right == null ? 0 : 1;
            }
            if (right == null) {
                return -1;
            }
            // Case is ignored, so "apple" and "Banana" order as apple then Banana.
            return left.compareToIgnoreCase(right);
        }
    };

    /**
     * The title in the current language, or null when the item has none in it.
     */
    public abstract String getTitle();

    /**
     * The server id of the item's image, 0 when it has none.
     */
    public abstract int getImageId();

    /**
     * The localization rows of this item, all languages (may be null for an item that was not
     * read from the database).
     */
    protected abstract Collection<? extends BaseLocalization> getLocalizations();

    /**
     * An item is shown only when it has texts in the current language.
     */
    public boolean isVisible() {
        return localizationFor(getLocalizations()) != null;
    }

    /**
     * Picks the row of {@link Global#currentLanguage} from the rows, null when there is none.
     * Walks every row, so that a lazy collection closes its cursor.
     */
    protected static <T extends BaseLocalization> T localizationFor(Collection<T> localizations) {
        T result = null;
        if (localizations != null) {
            for (T localization : localizations) {
                // Once a match is found, result is no longer replaced. With two rows for one
                // language, the first in iteration order wins. A null currentLanguage matches
                // nothing, so the method returns null.
                if (result == null && Global.currentLanguage != null
                        && Global.currentLanguage.equals(localization.getLanguage())) {
                    result = localization;
                }
            }
        }
        return result;
    }
}
