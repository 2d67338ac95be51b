/*
 * Describes a Novelties table row with a position, a link, a range id and two flags that exist
 * only on the device. Its text comes from an eagerly loaded NoveltiesLocalization collection
 * through the inherited localizationFor, and null is returned when no entry matches. getComparator
 * applies position and title ordering in the sequence the caller passes and stops at the first
 * difference. setImage stores only an image id, and foreignAutoRefresh completes the image on
 * load.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.NoveltiesLocalization;

import java.util.Collection;
import java.util.Comparator;

/**
 * A novelty (new product) with its jury report link and rating range. Favorite and visited are
 * kept on the device.
 */
@DatabaseTable(tableName = "Novelties")
public class NoveltiesModel extends BaseLocalizableModel {

    public enum SortParameter {
        BY_ORDER, BY_TITLE
    }

    /**
     * Stored in the n_sequence column; BY_ORDER sorts on it.
     */
    @DatabaseField(columnName = "n_sequence")
    private int order;

    @DatabaseField(columnName = "favorite")
    private boolean favorite;

    @DatabaseField(columnName = "visited")
    private boolean visited;

    @DatabaseField(columnName = "link")
    private String link;

    /** Id of the rating range, -1 when there is none. */
    @DatabaseField(columnName = "range_id")
    private int range;

    @DatabaseField(columnName = "youtube")
    private String youtube;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "image")
    private ImageModel image;

    /**
     * Eager, so every query for novelties also reads their localizations.
     */
    @ForeignCollectionField(eager = true)
    private ForeignCollection<NoveltiesLocalization> localizations;

    public static Comparator getComparator(final SortParameter... parameters) {
        return new Comparator<NoveltiesModel>() {
            @Override
            public int compare(NoveltiesModel lhs, NoveltiesModel rhs) {
                // With no parameters, every pair compares as 0.
                for (SortParameter parameter : parameters) {
                    int result = 0;
                    switch (parameter) {
                        case BY_ORDER:
                            // Ascending: order 1 against order 3 gives -1, so 1 comes first; equal
                            // orders give 0 and pass on to the next parameter.
                            result = lhs.order < rhs.order ? -1 : (lhs.order == rhs.order ? 0 : 1);
                            break;
                        case BY_TITLE:
                            // Falls back to the shared title comparator from the base class.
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
        NoveltiesLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    /**
     * The full description in the current language (NoveltyDetailsActivity).
     */
    public String getFullDescription() {
        NoveltiesLocalization localization = localizationFor(localizations);
        // Returns null when no localization matches.
        return localization != null ? localization.getFullDescription() : null;
    }

    public ImageModel getImage() {
        return image;
    }

    @Override
    public int getImageId() {
        // Returns 0 when the novelty has no image reference.
        return image != null ? image.getId() : 0;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }

    public void setImage(int imageId) {
        // Only the id is filled in; the remaining image fields arrive when the row is reloaded
        // with foreignAutoRefresh.
        image = ImageModel.withId(imageId);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isVisited() {
        return visited;
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }
}
