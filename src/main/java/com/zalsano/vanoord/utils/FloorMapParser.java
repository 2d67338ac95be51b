/*
 * Parses a whole floor map JSON once in the constructor and then answers two questions from the
 * parsed object: the background link and the shapes of a floor. getShapes walks the "shapes"
 * array, drops entries without a positive location id, and turns each coordinate string into
 * points through parseCoordinates, which holds the per-type rules. Text that is not a JSON object
 * makes the constructor throw, while bad single shapes are only skipped.
 */
package com.zalsano.vanoord.utils;

import android.graphics.PointF;

import com.zalsano.vanoord.models.mainmodels.LocationMapShape;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a floor's map JSON (downloaded from the floor's "map" URL):
 * {"image": background URL, "width", "height", "shapes": [{"locationId", "type", "coordinates"}]}.
 * The coordinates are a comma-separated list of numbers in background image pixels:
 * "left,top,right,bottom" for a rectangle (type 10), "x1,y1,x2,y2,..." for a polygon (type 20)
 * and "x,y,radius" for a circle (type 5).
 */
public class FloorMapParser {

    /**
     * Only the circle has its own rule; every other type, rectangle and polygon alike, is read as
     * x,y pairs.
     */
    private static final int TYPE_CIRCLE = 5;

    private final JSONObject map;

    public FloorMapParser(String floorMapJSON) throws JSONException {
        // Throws JSONException on text that is not a JSON object, so a parser never exists without
        // a map.
        map = new JSONObject(floorMapJSON);
    }

    /**
     * The URL of the background image, or "" when the map has none.
     */
    public String getImageLink() {
        return map.optString("image");
    }

    /**
     * The shapes of the map as rows of the given floor. A rectangle keeps its two corners, a
     * polygon its points, and a circle its centre followed by (radius, radius), so that every
     * shape scales with its points. Shapes without location or with unreadable coordinates are
     * skipped.
     */
    public List<LocationMapShape> getShapes(int floorId) {
        List<LocationMapShape> shapes = new ArrayList<>();
        JSONArray items = map.optJSONArray("shapes");
        // A missing "shapes" key, or one that is not an array, gives an empty list rather than
        // null.
        if (items == null) {
            return shapes;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // A missing locationId reads as -1, and 0 is skipped as well, so only positive ids
            // become shapes.
            if (item == null || item.optInt("locationId", -1) <= 0) {
                continue;
            }
            // A missing "coordinates" gives "", which fails to parse and drops the shape; a
            // missing "type" reads as 0 and takes the pair rule.
            List<PointF> points = parseCoordinates(item.optInt("type"), item.optString("coordinates"));
            if (points == null) {
                continue;
            }
            LocationMapShape shape = new LocationMapShape();
            shape.setFloor(floorId);
            shape.setLocationId(item.optInt("locationId"));
            shape.setType(item.optInt("type"));
            shape.setParsedCoordinates(points);
            shapes.add(shape);
        }
        return shapes;
    }

    private static List<PointF> parseCoordinates(int type, String coordinates) {
        // "10, 20, 30, 40" becomes 10, 20, 30, 40; trim allows spaces after the commas, and any
        // part that is not a number drops the whole shape.
        String[] parts = coordinates.split(",");
        float[] values = new float[parts.length];
        try {
            for (int i = 0; i < parts.length; i++) {
                values[i] = Float.parseFloat(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        List<PointF> points = new ArrayList<>();
        if (type == TYPE_CIRCLE) {
            if (values.length != 3) {
                return null;
            }
            points.add(new PointF(values[0], values[1]));
            // The radius is stored as a point so that scaling x and y scales it too: "50,60,5"
            // gives (50,60) and (5,5).
            points.add(new PointF(values[2], values[2]));
            return points;
        }
        // Needs at least two points and an even count: "1,2,3" is dropped, and "1,2,3,4" gives
        // (1,2) and (3,4).
        if (values.length < 4 || values.length % 2 != 0) {
            return null;
        }
        for (int i = 0; i < values.length; i += 2) {
            points.add(new PointF(values[i], values[i + 1]));
        }
        return points;
    }
}
