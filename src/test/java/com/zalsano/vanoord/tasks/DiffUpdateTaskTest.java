/*
 * Runs DiffUpdateTask three times and GetDecorTask once against the backend and checks the local
 * database after each run. The first run syncs config only, the next brings the full content plus
 * the look and feel, and the last is a diff after the store was changed. The helper is taken in
 * setUp and released in tearDown before the backend stops. diff settles after each execute so the
 * checks see the rows it wrote.
 */
package com.zalsano.vanoord.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.zalsano.vanoord.AppStart;
import com.zalsano.vanoord.db.SQLiteDataHelper;
import com.zalsano.vanoord.models.mainmodels.LooknFeelModel;
import com.zalsano.vanoord.models.mainmodels.SpeakerModel;
import com.zalsano.vanoord.utils.ConfigUnits;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Content sync: the app's own DiffUpdateTask and GetDecorTask against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DiffUpdateTaskTest {
    private AppStart app;
    private SQLiteDataHelper helper;

    @Before
    public void setUp() {
        app = AppStart.withBackend();
        helper = OpenHelperManager.getHelper(AppStart.app(), SQLiteDataHelper.class);
    }

    @After
    public void tearDown() {
        OpenHelperManager.releaseHelper();
        app.stop();
    }

    private static void diff(boolean onlyConfig) {
        // onlyConfig is the only argument that varies between calls; true limits the run to the
        // config.
        new DiffUpdateTask(AppStart.app(), DiffUpdateTask.Mode.DIFF_UPDATE, "", null, onlyConfig, false).execute();
        AppStart.settle();
    }

    @Test
    public void syncsConfigContentAndLookThenOnlyTheChanges() throws Exception {
        diff(true);
        // The apiHost config value must equal the backend's base URL, which shows the config
        // reached the database.
        assertEquals(app.backend.getBaseUrl(), ConfigUnits.getString(helper, "apiHost"));

        diff(false);
        // The look and feel comes from its own task, run after the content diff and settled like
        // it.
        new GetDecorTask(AppStart.app(), true).execute();
        AppStart.settle();

        RuntimeExceptionDao<SpeakerModel, Integer> speakers = helper.getRuntimeExceptionDao(SpeakerModel.class);
        for (JSONObject served : app.backend.getStore().list("speakers")) {
            // the event's own speakers come with that event's download, not with the app's diff
            assertEquals(served.optInt("accountId") == 0, speakers.idExists(served.getInt("id")));
        }
        assertEquals("Anna", speakers.queryForId(101).getFirstName());
        assertTrue("home-screen modules", helper.getRuntimeExceptionDao(LooknFeelModel.class).countOf() > 0);

        // A local mark on speaker 102 shows whether the next diff sends it again.
        SpeakerModel ben = speakers.queryForId(102);
        // A local change that the server never sees; it survives only if the next diff leaves
        // speaker 102 untouched.
        ben.setCompanyName("kept locally");
        speakers.update(ben);

        JSONObject anna = app.backend.getStore().get("speakers", 101);
        anna.put("company", "Changed on the server");
        app.backend.getStore().put("speakers", anna);
        int removed = 103;
        // remove must return true, so the test fails at once if speaker 103 was never in the
        // store.
        assertTrue(app.backend.getStore().remove("speakers", removed));

        diff(false);
        // The next diff applies the server's change to 101 and the removal of 103, yet leaves 102
        // with its local mark, so unchanged rows are not sent again.
        assertEquals("Changed on the server", speakers.queryForId(101).getCompanyName());
        assertNull(speakers.queryForId(removed));
        SpeakerModel benAgain = speakers.queryForId(102);
        assertNotNull(benAgain);
        assertEquals("kept locally", benAgain.getCompanyName());
        // The static flag must be back to false once the run has finished.
        assertFalse(DiffUpdateTask.isUpdateRun);
    }
}
