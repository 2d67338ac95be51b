/*
 * Maps the LooknFeelImage table, where a row holds up to four foreign image references, one per
 * density, for an owner and image type. setImage fills one density slot with an id-only ImageModel
 * and getImage reads that slot back. Both switch on LFUtils.Dpi with the same cases.
 */
package com.zalsano.vanoord.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.zalsano.vanoord.utils.LFUtils;

/**
 * An image of a look-and-feel section ({@code owner} is the LooknFeel id), one image per screen
 * density; the type tells which image it is (21 background, 22 banner or icon).
 */
@DatabaseTable(tableName = "LooknFeelImage")
public class LooknFeelImage {

    @DatabaseField(generatedId = true, columnName = "_id")
    private int id;

    @DatabaseField(columnName = "owner")
    private int owner;

    @DatabaseField(columnName = "type")
    private int type;

    @DatabaseField(foreign = true, columnName = "imageMdpi")
    private ImageModel imageMdpi;

    @DatabaseField(foreign = true, columnName = "imageHdpi")
    private ImageModel imageHdpi;

    @DatabaseField(foreign = true, columnName = "imageXHdpi")
    private ImageModel imageXHdpi;

    @DatabaseField(foreign = true, columnName = "imageXXHdpi")
    private ImageModel imageXXHdpi;

    public void setOwner(int owner) {
        this.owner = owner;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The image for the density, null when none was set for it.
     */
    public ImageModel getImage(LFUtils.Dpi dpi) {
        // A null dpi throws NullPointerException at the switch.
        switch (dpi) {
            case MDPI:
                return imageMdpi;
            case HDPI:
                return imageHdpi;
            case XHDPI:
                return imageXHdpi;
            // Every density other than MDPI, HDPI and XHDPI falls to the XXHDPI slot, so any
            // further Dpi constant shares that slot.
            default:
                return imageXXHdpi;
        }
    }

    public void setImage(int imageId, LFUtils.Dpi dpi) {
        // Calling again for the same density replaces the previous image; the other slots keep
        // theirs.
        ImageModel image = ImageModel.withId(imageId);
        switch (dpi) {
            case MDPI:
                imageMdpi = image;
                break;
            case HDPI:
                imageHdpi = image;
                break;
            case XHDPI:
                imageXHdpi = image;
                break;
            default:
                imageXXHdpi = image;
                break;
        }
    }
}
