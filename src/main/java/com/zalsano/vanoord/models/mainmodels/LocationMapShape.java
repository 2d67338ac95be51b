/*
 * Stores one outline of a location on a floor map in the LocationMapShapes table, keyed by a
 * generated _id rather than a server id. The outline is a list of PointF. setParsedCoordinates
 * turns it into text and getParsedCoordinates reads it back, so the two must keep the same
 * separators.
 */
package com.zalsano.vanoord.models.mainmodels;

import android.graphics.PointF;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * A shape of a floor map that marks a location: its type (5, 10 or 20 in the floor map JSON) and
 * its outline, kept as text "x,y;x,y;...". The shapes are made by FloorMapParser from the
 * floor's map and have no server id.
 */
@DatabaseTable(tableName = "LocationMapShapes")
public class LocationMapShape {

    @DatabaseField(generatedId = true, columnName = "_id")
    private int generatedId;

    @DatabaseField(columnName = "floor")
    private int floor;

    @DatabaseField(columnName = "locationId")
    private int locationId;

    @DatabaseField(columnName = "type")
    private int type;

    @DatabaseField(columnName = "coordinates")
    private String coordinates;

    public int getGeneratedId() {
        return generatedId;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The outline's points, in the order they were set; empty when there are none.
     */
    public List<PointF> getParsedCoordinates() {
        List<PointF> points = new ArrayList<>();
        if (coordinates != null && !coordinates.isEmpty()) {
            // Each ';'-separated piece must hold two numbers split by ','; a piece without a comma
            // throws ArrayIndexOutOfBoundsException, and a piece that is not a number throws
            // NumberFormatException.
            for (String point : coordinates.split(";")) {
                String[] xy = point.split(",");
                points.add(new PointF(Float.parseFloat(xy[0]), Float.parseFloat(xy[1])));
            }
        }
        return points;
    }

    public void setParsedCoordinates(List<PointF> points) {
        StringBuilder sb = new StringBuilder();
        for (PointF point : points) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            // Floats are written with Float.toString, so (1.5, 2) becomes "1.5,2.0", which
            // Float.parseFloat reads back exactly; with no points the text has no characters and
            // reads back as an empty list.
            sb.append(point.x).append(',').append(point.y);
        }
        coordinates = sb.toString();
    }
}
