/*
 * Checks the database schema the ORMLite models create against the raw SQL in
 * SQLiteDataHelper.PreparedQueries. One test calls every public prepared query by reflection on
 * the empty schema. It retries each query with up to twelve argument sets built by neutral and
 * collects only SQL errors. The other tests insert rows, by raw SQL or through the DAOs, and read
 * them back through a prepared query. Each test gets its own helper from OpenHelperManager and
 * releases it afterwards.
 */
package com.zalsano.vanoord.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.zalsano.vanoord.core.Global;
import com.zalsano.vanoord.models.localization.SpeakerLocalization;
import com.zalsano.vanoord.models.mainmodels.SpeakerModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** The schema the models make, under the raw SQL of PreparedQueries. */
@RunWith(RobolectricTestRunner.class)
public class SQLiteDataHelperTest {
    private SQLiteDataHelper helper;

    @Before
    public void open() {
        // OpenHelperManager keeps its helper statically. Clearing it makes getHelper build a new
        // one on this test's application instead of reusing one from an earlier test.
        OpenHelperManager.setHelper(null);
        helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), SQLiteDataHelper.class);
    }

    @After
    public void close() {
        OpenHelperManager.releaseHelper();
    }

    /**
     * Every prepared query runs on the empty database without an SQL error, for at least one of a
     * few neutral argument sets (ints are an action type or an id; strings a language, a filter, or
     * first a table or column name as the callers pass them).
     */
    @Test
    public void everyPreparedQueryRunsOnTheEmptySchema() throws Exception {
        SQLiteDataHelper.PreparedQueries queries = helper.getPreparedQueries();
        List<String> sqlErrors = new ArrayList<>();
        int run = 0;
        for (Method method : SQLiteDataHelper.PreparedQueries.class.getDeclaredMethods()) {
            // getDeclaredMethods also returns non-public methods, and those are skipped.
            if (!Modifier.isPublic(method.getModifiers())) {
                continue;
            }
            String lastError = null;
            // Variant v uses number v % 3 and string set v / 3, so the 12 variants pair each
            // number from 0 to 2 with each of the four string sets. The first variant that ends
            // without an SQL error counts, and no further variants are tried.
            for (int variant = 0; variant < 12; variant++) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                boolean firstString = true;
                for (int i = 0; i < args.length; i++) {
                    args[i] = neutral(types[i], variant, firstString);
                    // firstString stays true up to and including the first String parameter, so
                    // only that one gets a first-string value. For (int, String, String) it is the
                    // middle parameter.
                    firstString &= types[i] != String.class;
                }
                lastError = sqlError(queries, method, args);
                // Any call that does not end in an SQL error counts, including one that fails on
                // its arguments.
                if (lastError == null) {
                    run++;
                    break;
                }
            }
            if (lastError != null) {
                sqlErrors.add(method.getName() + ": " + lastError);
            }
        }
        // More than 100 queries must have run, so reaching only a few methods fails the test. The
        // collected errors become the message of the next assertion.
        assertTrue("only " + run + " queries ran", run > 100);
        assertEquals(String.join("\n", sqlErrors), 0, sqlErrors.size());
    }

    /** An event with a title in the language but no content page is available. */
    @Test
    public void anEventWithOnlyItsOwnTitleIsAvailable() {
        // Event 7 has a title only in en and no content page, so it must be available in en but
        // not in nl.
        helper.getWritableDatabase().execSQL("INSERT INTO PublicEvents (_id) VALUES (?)", new Object[]{7});
        helper.getWritableDatabase().execSQL("INSERT INTO EventLocalization (owner, language, localizedPublicEventTitle) VALUES (?, ?, ?)",
                new Object[]{7, "en", "Dredging days"});

        assertTrue(helper.getPreparedQueries().isEventAvailable("en", 7));
        assertFalse(helper.getPreparedQueries().isEventAvailable("nl", 7));
    }

    /** The message of the SQL error the call ends in, or null (other failures are the arguments'). */
    private static String sqlError(Object target, Method method, Object[] args) throws IllegalAccessException {
        try {
            Object result = method.invoke(target, args);
            // Returned cursors are closed so that the many calls leave none open.
            if (result instanceof Cursor) {
                ((Cursor) result).close();
            }
        } catch (InvocationTargetException e) {
            // The whole cause chain is walked, since the SQL exception may be wrapped in others;
            // both the Android and the JDBC exception types count.
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                if (cause instanceof SQLiteException || cause instanceof java.sql.SQLException) {
                    return cause.getMessage();
                }
            }
        }
        return null;
    }

    /**
     * These are the first-String values for string sets 0 to 3; null means that set uses the
     * language instead.
     */
    private static final String[] FIRST_STRINGS = {null, null, "messages_mb", "title"};

    /** Ints are 0, 1 or 2; strings the language, or the language first, or a name first. */
    private static Object neutral(Class<?> type, int variant, boolean firstString) {
        // For variant 7, number is 1 and strings is 2, so ints become 1, the first String is
        // messages_mb and every later String is the current language. String set 1 gives the
        // language first and null for every later String.
        int number = variant % 3;
        int strings = variant / 3;
        if (type == int.class || type == Integer.class) return number;
        if (type == long.class || type == Long.class) return (long) number;
        if (type == float.class || type == Float.class) return (float) number;
        if (type == double.class || type == Double.class) return (double) number;
        if (type == boolean.class || type == Boolean.class) return false;
        if (type == String.class) {
            if (firstString && FIRST_STRINGS[strings] != null) return FIRST_STRINGS[strings];
            return strings != 1 || firstString ? Global.currentLanguage : null;
        }
        if (type == Context.class) return RuntimeEnvironment.getApplication();
        // Arrays and collections come back empty, and unknown object types come back as null.
        if (type.isArray()) return Array.newInstance(type.getComponentType(), 0);
        if (type.isAssignableFrom(HashSet.class)) return new HashSet<>();
        if (type.isAssignableFrom(ArrayList.class)) return new ArrayList<>();
        if (type.isAssignableFrom(HashMap.class)) return new HashMap<>();
        if (type.isEnum()) return type.getEnumConstants()[0];
        return null;
    }

    /** A speaker saved through the DAOs reads back, localized, through the speakers cursor. */
    @Test
    public void speakerSavedThroughTheDaosReadsBackThroughTheSpeakersQuery() {
        SpeakerModel speaker = new SpeakerModel();
        speaker.setId(7);
        speaker.setCompanyName("Van Oord");
        speaker.setImage(-1);
        helper.getSpeakersDAO().createOrUpdate(speaker);
        SpeakerLocalization local = new SpeakerLocalization();
        local.setOwnerId(7);
        local.setLanguage(Global.currentLanguage);
        local.setFirstName("Anna");
        local.setLastName("Dijk");
        helper.getRuntimeExceptionDao(SpeakerLocalization.class).create(local);

        assertEquals("Anna", helper.getSpeakersDAO().queryForId(7).getFirstName());
        Cursor cursor = null;
        try {
            // Filtering by the last name saved in the localization must return just this speaker,
            // with the company from the model row.
            cursor = helper.getPreparedQueries().getSpeakers(Global.currentLanguage, 0, false, false, null, "Dijk",
                    "localizedSpeakerFullName", "_id", "company");
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(7, cursor.getInt(cursor.getColumnIndex("_id")));
            assertEquals("Van Oord", cursor.getString(cursor.getColumnIndex("company")));
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
