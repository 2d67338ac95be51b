/*
 * Reads and writes string settings in the database config table and converts them to booleans,
 * numbers and dates. When a value is missing or does not parse, the readers fall back to false, 0
 * or null.
 */
package com.zalsano.vanoord.utils;

import android.text.TextUtils;

import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.ConfigModel;

import java.text.ParseException;
import java.util.Date;

public abstract class ConfigUnits {

    public static void saveToConfig(SQLiteDataHelper dbHelper, String key, String value) {
        ConfigModel configModel = new ConfigModel();
        configModel.setKey(key);
        configModel.setValue(value);
        dbHelper.getConfigDAO().createOrUpdate(configModel);
    }

    public static String getString(SQLiteDataHelper dbHelper, String key) {
        return dbHelper.getConfigValue(key);
    }

    public static boolean getBoolean(SQLiteDataHelper dbHelper, String key) {
        String val = dbHelper.getConfigValue(key);

        if (TextUtils.isEmpty(val)) {
            return false;
        }

        // Only true, in any letter case, and 1 count as true; 0, false and any other text, such as
        // yes, give false.
        if (val.equalsIgnoreCase("true") || val.equals("1")) {
            return true;
        } else if (val.equalsIgnoreCase("false") || val.equals("0")) {
            return false;
        }

        return false;
    }

    public static int getInt(SQLiteDataHelper dbHelper, String key) {

        String value = dbHelper.getConfigValue(key);
        if (TextUtils.isEmpty(value)) {
            return 0;
        }

        try {
            // A non-numeric value or one outside the int range, such as 3000000000, throws and
            // yields 0, as does an empty value.
            return Integer.valueOf(value);
        } catch (Exception e) {
            return 0;
        }

    }

    public static float getFloat(SQLiteDataHelper dbHelper, String key) {

        String value = dbHelper.getConfigValue(key);
        if (TextUtils.isEmpty(value)) {
            return 0f;
        }

        try {
            // Float.valueOf accepts forms such as 1.5 or 1e3; anything it cannot parse gives 0.
            return Float.valueOf(value);
        } catch (Exception e) {
            return 0f;
        }

    }


    public static Date getEventStart(SQLiteDataHelper dbHelper) {
        String cfg = dbHelper.getConfigValue("eventDateStart");
        try {
            // The stored text must match the DateUtils.NEWS format; a ParseException gives null.
            return DateUtils.NEWS.parse(cfg);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date getEventEnd(SQLiteDataHelper dbHelper) {
        String cfg = dbHelper.getConfigValue("eventDateEnd");
        try {
            return DateUtils.NEWS.parse(cfg);
        } catch (ParseException e) {
            return null;
        }
    }

}
