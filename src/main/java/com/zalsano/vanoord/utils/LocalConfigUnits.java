/*
 * Keeps key-value settings in a database table through SQLiteDataHelper. Values are stored as
 * strings and read back as a string, boolean, int or float, giving false or 0 whenever the value
 * is empty or will not parse.
 */
package com.zalsano.vanoord.utils;

import android.text.TextUtils;

import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.LocalConfigModel;

abstract public class LocalConfigUnits {

    public static void saveToConfig(SQLiteDataHelper dataHelper, final String key,
                                    final String value) {
        // Clears the key first, then writes a new model holding the key and value through
        // createOrUpdate.
        dataHelper.deleteLocalConfigValue(key);
        final LocalConfigModel localConfigModel = new LocalConfigModel();
        localConfigModel.setKey(key);
        localConfigModel.setValue(value);
        dataHelper.getLocalConfigDAO().createOrUpdate(localConfigModel);
    }

    public static String getString(SQLiteDataHelper dataHelper, final String key) {
        return dataHelper.getLocalConfigValue(key);
    }

    public static boolean getBoolean(SQLiteDataHelper dataHelper, final String key) {
        String value = dataHelper.getLocalConfigValue(key);
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        // Only "true" in any case or "1" counts as true; "0", "false" and any other text give
        // false.
        if (value.equalsIgnoreCase("true") || value.equals("1")) {
            return true;
        } else if (value.equalsIgnoreCase("false") || value.equals("0")) {
            return false;
        } else {
            return false;
        }
    }

    public static int getInt(SQLiteDataHelper dataHelper, final String key) {
        String value = dataHelper.getLocalConfigValue(key);
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            // Non-numeric or out-of-range text such as "12a" throws, and the catch turns it into
            // 0.
            return Integer.valueOf(value);
        } catch (Exception ignore) {
        }
        return 0;
    }

    public static float getFloat(SQLiteDataHelper dataHelper, final String key) {
        String value = dataHelper.getLocalConfigValue(key);
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        try {
            return Float.valueOf(value);
        } catch (Exception ignore) {
        }
        return 0;
    }
}
