/*
 * Describes a News table row whose text lives in an eagerly loaded NewsLocalization collection;
 * the text getters pick one entry with the inherited localizationFor and return null when it finds
 * none. getComparator chains sort parameters, for example newest first and then by title, and
 * returns at the first nonzero result. The favorite flag and its back-end origin are written
 * together through setFavorite, so the two always come from the same call.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.NewsLocalization;

import java.util.Collection;
import java.util.Comparator;

/**
 * A news item. The favorite mark can be set by the user or by the back end (personal news).
 */
@DatabaseTable(tableName = "News")
public class NewsModel extends BaseLocalizableModel {

    public enum SortParameter {
        BY_DATE_DESC, BY_TITLE
    }

    /** Publication time in milliseconds. */
    @DatabaseField(columnName = "date_column")
    private long date;

    @DatabaseField(columnName = "favorite")
    private boolean favorite;

    /**
     * Written only by setFavorite, alongside favorite.
     */
    @DatabaseField(columnName = "favoriteSetFromBackEnd")
    private boolean favoriteSetFromBackEnd;

    @DatabaseField(columnName = "submoduleId")
    private int submodule;

    @DatabaseField(columnName = "twitterLink")
    private String twitterLink;

    @DatabaseField(columnName = "youtube")
    private String youtube;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "image")
    private ImageModel image;

    /**
     * Eager, so the localizations are read with the row and the text getters need no further
     * query.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<NewsLocalization> localizations;

    public static Comparator getComparator(final SortParameter... parameters) {
        return new Comparator<NewsModel>() {
            @Override
            public int compare(NewsModel lhs, NewsModel rhs) {
                // Parameters are applied in the order given; with none, every pair compares as 0.
                for (SortParameter parameter : parameters) {
                    int result = 0;
                    switch (parameter) {
                        case BY_DATE_DESC:
                            // Descending by date: lhs 2000 and rhs 1000 give -1, so the newer item
                            // comes first. Comparing directly avoids casting a long difference to
                            // int.
                            result = lhs.date > rhs.date ? -1 : (lhs.date == rhs.date ? 0 : 1);
                            break;
                        case BY_TITLE:
                            // Delegates to the title comparator shared through the base class.
                            result = BY_TITLE_COMPARATOR.compare(lhs, rhs);
                            break;
                    }
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }

    @Override
    public String getTitle() {
        NewsLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    public String getFullDescription() {
        NewsLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getFullDescription() : null;
    }

    @Override
    public int getImageId() {
        // Returns 0 when there is no image reference.
        return image != null ? image.getId() : 0;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }

    public ImageModel getImage() {
        return image;
    }

    /**
     * Only the id is set here; foreignAutoRefresh loads the other image fields when the row is
     * read back.
     */
    public void setImage(int imageId) {
        image = ImageModel.withId(imageId);
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isFavoriteSetFromBackEnd() {
        return favoriteSetFromBackEnd;
    }

    /**
     * setFavorite(true, true) marks a back-end favorite and setFavorite(true, false) marks the
     * user's own choice; isFavoriteSetFromBackEnd tells them apart.
     */
    public void setFavorite(boolean favorite, boolean setFromBackEnd) {
        this.favorite = favorite;
        this.favoriteSetFromBackEnd = setFromBackEnd;
    }

    public void setSubmodule(int submodule) {
        this.submodule = submodule;
    }

    public String getTwitterLink() {
        return twitterLink;
    }

    public void setTwitterLink(String twitterLink) {
        this.twitterLink = twitterLink;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }
}
