/*
 * Maps a tag row to the Tags table with an eagerly loaded collection of TagsLocalization rows,
 * from which getTitle takes the localized title through localizationFor. getComparator builds a
 * Comparator that applies the given sort keys in turn and moves to the next key only on a tie.
 * compareTo uses it with BY_ORDER and then BY_TITLE. The checked field has no column annotation,
 * so it lives only on the instance and is lost when the tag is read again.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.models.BaseLocalizableModel;
import com.zalsano.vanoord.models.BaseLocalization;
import com.zalsano.vanoord.models.localization.TagsLocalization;

import java.util.Collection;
import java.util.Comparator;

/**
 * A tag that items can carry, in an optional tag group. Tags sort as the tag lists do: by order,
 * then by title. The checked mark is the state of a tag list on screen and is not stored.
 */
@DatabaseTable(tableName = "Tags")
public class TagModel extends BaseLocalizableModel implements Comparable<TagModel> {

    /**
     * Keys for getComparator, where their position in the argument list sets their priority.
     */
    public enum SortParameter {
        BY_ORDER, BY_TITLE
    }

    /** The columns the tag cursors read, for PreparedQueries.tagsByIds. */
    public static final String[] TAGS_COLUMNS = {"T._id", "localizedTagsTitle", "and_conditional"};

    /**
     * A plain int group id, not a foreign reference, and 0 when it is never set.
     */
    @DatabaseField(columnName = "groupId")
    private int groupId;

    @DatabaseField(columnName = "order_column")
    private int sequenceNumber;

    /** Items must carry all the checked tags of this kind, rather than any of them. */
    @DatabaseField(columnName = "and_conditional")
    private boolean andConditional;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<TagsLocalization> localizations;

    private boolean checked;

    /**
     * With no parameters the loop body never runs, so every pair of tags compares equal and
     * sorting keeps the incoming order.
     */
    public static Comparator getComparator(final SortParameter... parameters) {
        return new Comparator<TagModel>() {
            @Override
            public int compare(TagModel lhs, TagModel rhs) {
                // With BY_ORDER and BY_TITLE, sequence numbers 2 and 2 tie at 0, so the titles
                // decide. With 1 and 2 the result is -1 and the titles are never compared.
                for (SortParameter parameter : parameters) {
                    int result = 0;
                    switch (parameter) {
                        case BY_ORDER:
                            // Compares rather than subtracts, so extreme sequence numbers cannot
                            // overflow.
                            result = lhs.sequenceNumber < rhs.sequenceNumber ? -1
                                    : (lhs.sequenceNumber == rhs.sequenceNumber ? 0 : 1);
                            break;
                        case BY_TITLE:
                            result = BY_TITLE_COMPARATOR.compare(lhs, rhs);
                            break;
                    }
                    // Zero means a tie on this key, so the loop moves on to the next key. A key
                    // repeated in the list simply compares the same values again.
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        };
    }

    @Override
    public int compareTo(TagModel another) {
        // Builds a new comparator on every call, so sorting with compareTo allocates one
        // comparator per comparison.
        return getComparator(SortParameter.BY_ORDER, SortParameter.BY_TITLE).compare(this, another);
    }

    @Override
    public String getTitle() {
        TagsLocalization localization = localizationFor(localizations);
        return localization != null ? localization.getTitle() : null;
    }

    @Override
    public int getImageId() {
        // Tags have no image, so 0 is returned for every tag.
        return 0;
    }

    @Override
    protected Collection<? extends BaseLocalization> getLocalizations() {
        return localizations;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public boolean isAndConditional() {
        return andConditional;
    }

    public void setAndConditional(boolean andConditional) {
        this.andConditional = andConditional;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
