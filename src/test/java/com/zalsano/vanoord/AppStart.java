/*
 * Drives the app under Robolectric as a device would, and gives the tests helpers to read and tap
 * its screens. withBackend clears the app's static singletons, routes AsyncTasks through a
 * counting executor and starts BackendServer. launch, toHome and toHomeLoggedIn then open
 * activities one at a time from Robolectric's queue of started intents, running queued services
 * between them. Every step ends in settle, which alternates idling the main looper with waiting on
 * the AsyncTask, loader and counted pools until a quiet stretch of simulated time passes. stop
 * settles, stops the backend and clears the statics again, so withBackend and stop belong in
 * try/finally.
 */
package com.zalsano.vanoord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zalsano.vanoord.activities.MainActivity;
import com.zalsano.vanoord.core.Settings;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;
import backend.DeviceHandlers;

/**
 * Starts the app under Robolectric against the backend stand-in, as a device would: the manifest's
 * launcher activity, its AsyncTasks on their real threads, the activities and services it starts.
 * The launcher (AppLauncher) and the job tests use it to reach the home screen and open a module.
 * <pre>
 * AppStart app = AppStart.withBackend();          // stand-in on a free port, proxy set
 * try {
 *     MainActivity home = app.toHome();           // splash -> syncs -> home screen
 *     Activity module = app.openHomeButton(home, "FAQ");
 * } finally {
 *     app.stop();
 * }
 * </pre>
 */
public final class AppStart {
    /** Simulated time that must pass with no background work before the app counts as settled. */
    private static final Duration QUIET = Duration.ofSeconds(2);
    /**
     * The step by which simulated time moves while nothing runs: with QUIET at 2 s, settle needs
     * 20 idle steps of 100 ms in a row.
     */
    private static final long STEP_MS = 100;
    /** Real time after which a still busy app fails the run. */
    private static final long DEADLINE_MS = 120_000;

    /**
     * Started by withBackend and stopped only by stop; tests read or change its store through this
     * field.
     */
    public final BackendServer backend;
    /** The tutorial MainActivity opened on its first start, or null. */
    public Intent tutorial;
    /**
     * Kept per instance: only this object's first launch delivers the push token, so a second
     * launch in the same test acts as a restart, not a new install.
     */
    private boolean tokenDelivered;

    private AppStart(BackendServer backend) {
        this.backend = backend;
    }

    /** Starts the backend stand-in on a free port and points the JVM's http proxy at it. */
    public static AppStart withBackend() {
        // Runs before anything touches the app, so the Settings call and the tasks below see this
        // test's application rather than the last one's.
        resetAppState();
        // From here on, every AsyncTask the app starts runs on TASK_THREADS and is counted in
        // PENDING_TASKS, which settle watches.
        ShadowPausedAsyncTask.overrideExecutor(COUNTING_EXECUTOR);
        // The application was created before the test began and found the last test's settings.
        Settings.get(app());
        BackendServer backend = BackendServer.start(0);
        backend.useAsProxy();
        return new AppStart(backend);
    }

    public void stop() {
        // Settles first, so tasks still running cannot reach the backend after it stops, or the
        // statics after they are cleared.
        settle();
        backend.stop();
        resetAppState();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the manifest's launcher activity (MAIN/LAUNCHER) and lets it run until it is quiet.
     * On the first launch the push service's token comes first, as on a new install.
     */
    public Activity launch() {
        if (!tokenDelivered) {
            tokenDelivered = true;
            // Runs before the launcher activity exists, the order a new install sees, and settles
            // on its own.
            deliverPushToken();
        }
        // Resolved from the manifest's MAIN/LAUNCHER filter, so the run follows whatever activity
        // the manifest names there.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertNotNull("no launcher activity in the manifest", launcher);
        return open(launcher);
    }

    /**
     * Launches the app and follows the activities it starts until the home screen shows. A
     * tutorial that the home screen opens on its first start is kept in {@link #tutorial}, not
     * followed. Fails when the start stops short of the home screen (e.g. at a login dialog).
     */
    public MainActivity toHome() {
        Activity activity = launch();
        // Each pass opens the intent the current activity queued; an activity that queues nothing
        // fails the run instead of looping forever.
        while (!(activity instanceof MainActivity)) {
            Activity next = openNext();
            assertNotNull(activity.getClass().getSimpleName() + " started nothing", next);
            activity = next;
        }
        // Services queued during the start, for example by the home screen, run before the home
        // screen is returned.
        runStartedServices();
        // Takes that intent off the queue, so later openNext calls cannot open the tutorial by
        // mistake; it is null when nothing was started.
        tutorial = nextStarted();
        return (MainActivity) activity;
    }

    /**
     * Starts with the networking login the launcher shows when the config asks for it
     * ("displayExternalLoginOnStartUp"), logs in with the account's e-mail and password, and
     * follows the start to the home screen.
     */
    public MainActivity toHomeLoggedIn(String email, String password) {
        // Set before launch, so the value is already in the backend's store when the launcher asks
        // for its config.
        backend.getStore().setConfigValue("api.displayloginpageonstartup", "true");
        FragmentActivity splash = (FragmentActivity) launch();
        Fragment login = splash.getSupportFragmentManager().findFragmentByTag("LOGIN_DIALOG");
        assertNotNull("no networking login at the start", login);
        View view = login.getView();
        // The account option is tapped before the fields are filled; the login button is pressed
        // only once both fields hold text.
        view.findViewById(R.id.login_with_account).performClick();
        ((TextView) view.findViewById(R.id.login_username)).setText(email);
        ((TextView) view.findViewById(R.id.login_password)).setText(password);
        view.findViewById(R.id.main_login_login).performClick();
        // Lets the login request and whatever it starts finish, so the home screen's intent is
        // queued before openNext reads it.
        settle();
        MainActivity home = openNext(MainActivity.class);
        runStartedServices();
        tutorial = nextStarted();
        return home;
    }

    /**
     * Does what the push service does when an app first starts: starts the app's service for
     * "com.google.firebase.INSTANCE_ID_EVENT", which takes the new token (from the Firebase stand-in).
     */
    @SuppressWarnings("unchecked")
    private static void deliverPushToken() {
        // setPackage limits the lookup to this app's own services.
        Intent intent = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app().getPackageName());
        ResolveInfo service = app().getPackageManager().resolveService(intent, 0);
        assertNotNull("no service in the manifest takes the push token", service);
        // Naming the resolved class makes the intent explicit, as if it had been delivered to that
        // service.
        intent.setClassName(app().getPackageName(), service.serviceInfo.name);
        try {
            // startCommand runs onStartCommand on the test thread, with flags 0 and start id 1.
            Robolectric.buildService((Class<? extends Service>) Class.forName(service.serviceInfo.name), intent)
                    .create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /** Builds the activity for the intent (create, start, resume, visible) and lets it settle. */
    public static Activity open(Intent intent) {
        // setup drives create, start, post-create, resume and visible, so the layout exists before
        // settle runs the posts it queued.
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        settle();
        return activity;
    }

    /** The next activity the app asked to start (startActivity or ...ForResult), or null. */
    public static Intent nextStarted() {
        // Each call removes the intent from Robolectric's queue, so a second call gives the next
        // intent or null.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Opens the next activity the app asked to start, or returns null when there is none. */
    public static Activity openNext() {
        // Settles first, so an intent posted with a delay, such as the splash's one-second wait,
        // is already queued when the queue is read.
        settle();
        Intent intent = nextStarted();
        return intent == null ? null : open(intent);
    }

    /** Opens the next started activity, which must be of the given class. */
    public static <T extends Activity> T openNext(Class<T> expected) {
        Activity activity = openNext();
        assertNotNull("no activity started, expected " + expected.getSimpleName(), activity);
        // Compares exact classes, so a subclass of the expected activity fails too.
        assertEquals(expected, activity.getClass());
        return expected.cast(activity);
    }

    /**
     * Runs the services the app started, as the system would: onCreate and onStartCommand, or for
     * an IntentService onHandleIntent (here on the test thread, so it has finished on return).
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent intent;
        // Start ids count up from 1 across the plain services this call runs; IntentServices take
        // none.
        int startId = 1;
        // Loops until the queue is empty, so a service started by another service also runs in
        // this call.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    // handleIntent calls onHandleIntent directly on this thread, not on a worker
                    // thread.
                    Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
                } else {
                    Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, startId++);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError("started service not found: " + intent, e);
            }
            // Settles after each service, so the tasks it started finish before the next service
            // runs.
            settle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        // An implicit intent with no component fails here and is never resolved.
        assertNotNull("intent names no activity: " + intent, intent.getComponent());
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("activity not found: " + intent.getComponent().getClassName(), e);
        }
    }

    /**
     * Runs the main looper and waits for the app's background threads (AsyncTasks) until they are
     * idle and {@link #QUIET} of simulated time has passed with nothing left to do, so delayed
     * posts (the splash's one second) run as well.
     */
    public static void settle() {
        settle(QUIET);
    }

    public static void settle(Duration quiet) {
        // A wall-clock limit, checked only while background work is running, so main-looper work
        // alone never trips it.
        long deadline = System.currentTimeMillis() + DEADLINE_MS;
        long quietMs = 0;
        while (true) {
            // Runs everything due now on the main looper, which may hand new work to the
            // background pools.
            shadowOf(Looper.getMainLooper()).idle();
            if (backgroundBusy()) {
                // Any background work restarts the quiet count: a task that ends after 1.5 s of
                // quiet leaves another full 2 s to wait.
                quietMs = 0;
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("the app's background tasks did not finish in " + DEADLINE_MS + " ms");
                }
                // A real sleep, because the pools run on real threads; simulated time does not
                // move meanwhile.
                sleep(10);
            } else if (quietMs < quiet.toMillis()) {
                // Moves the looper's clock by one step, running delayed posts that fall due; with
                // a quiet of 300 ms this happens three times.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
                quietMs += STEP_MS;
            } else {
                return;
            }
        }
    }

    /**
     * The app's AsyncTasks run on real threads through this executor, which counts the tasks not
     * yet finished: a pool's active count misses a task whose new worker thread has not started.
     */
    private static final AtomicInteger PENDING_TASKS = new AtomicInteger();
    private static final ExecutorService TASK_THREADS = Executors.newCachedThreadPool();
    /**
     * The task is counted before it reaches the pool and uncounted in finally, so a task that
     * throws still ends the wait.
     */
    private static final Executor COUNTING_EXECUTOR = command -> {
        PENDING_TASKS.incrementAndGet();
        TASK_THREADS.execute(() -> {
            try {
                command.run();
            } finally {
                PENDING_TASKS.decrementAndGet();
            }
        });
    };

    private static boolean backgroundBusy() {
        if (PENDING_TASKS.get() > 0) {
            return true;
        }
        // Work sent straight to AsyncTask's own pool or to the loaders' pool also counts as busy.
        return busy((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR) || busy(LOADER_THREADS);
    }

    private static boolean busy(ThreadPoolExecutor pool) {
        // A queued task with no active worker still counts, which covers the gap before a thread
        // picks it up.
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** The support library's loaders (the lists' CursorLoaders) run on ModernAsyncTask's own pool. */
    private static final ThreadPoolExecutor LOADER_THREADS = loaderThreads();

    /**
     * Read by reflection when AppStart is first initialised; a missing class or field becomes an
     * AssertionError there.
     */
    private static ThreadPoolExecutor loaderThreads() {
        try {
            Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            pool.setAccessible(true);
            return (ThreadPoolExecutor) pool.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before failing, so the runner can still see it.
            Thread.currentThread().interrupt();
            throw new AssertionError(e);
        }
    }

    /** The stand-in's record of the push device with that registration token, or null. */
    public JSONObject device(String registrationId) {
        // A linear scan of the store's device list; the first record whose registration-id equals
        // the token is returned.
        for (JSONObject device : backend.getStore().list(DeviceHandlers.DEVICES)) {
            if (device.optString("registration-id").equals(registrationId)) {
                return device;
            }
        }
        return null;
    }

    /** This install's push token, as the app stored it. */
    public static String pushToken() {
        // Null until the app has stored a token.
        return app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).getString("fcm regId", null);
    }

    // ---------------------------------------------------------------- home screen

    /** The home screen's button pager (MainActivity's R.id.buttons_container). */
    public static ViewPager homePager(MainActivity home) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.buttons_container);
        assertNotNull(pager);
        return pager;
    }

    /** The real pages of the cyclic pager: positions 1..n (0 and n+1 are copies) or 0 for a single page. */
    private static List<Integer> realPages(ViewPager pager) {
        List<Integer> pages = new ArrayList<>();
        // A pager with no adapter counts as zero pages and gives an empty list.
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        // Example: a count of 5 gives positions 1, 2 and 3, a count of 1 gives only position 0,
        // and a count of 0 gives none.
        if (count == 1) {
            pages.add(0);
        }
        for (int i = 1; i < count - 1; i++) {
            pages.add(i);
        }
        return pages;
    }

    /** The page fragment's view at the pager position (FragmentPagerAdapter's tag). */
    private static View pageView(MainActivity home, ViewPager pager, int position) {
        Fragment page = home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
        return page == null ? null : page.getView();
    }

    /** The titles of the home buttons, page by page, as the screen shows them. */
    public static List<List<String>> homeButtonTitles(MainActivity home) {
        ViewPager pager = homePager(home);
        // Remembered so the pager can be turned back afterwards and the screen is left as it was.
        int current = pager.getCurrentItem();
        List<List<String>> pages = new ArrayList<>();
        for (int position : realPages(pager)) {
            // Turned without animation, so a short settle is enough for the page to be built.
            pager.setCurrentItem(position, false);
            settle(Duration.ofMillis(300));
            List<String> titles = new ArrayList<>();
            // A null page view gives an empty title list for that page rather than a failure.
            for (TextView title : findAll(pageView(home, pager, position), R.id.title)) {
                titles.add(title.getText().toString());
            }
            pages.add(titles);
        }
        pager.setCurrentItem(current, false);
        settle(Duration.ofMillis(300));
        return pages;
    }

    /**
     * Turns the pager to the page that holds the button with that title and taps it, as the user
     * would, then lets the module check (and any login dialog) run.
     */
    public static void tapHomeButton(MainActivity home, String title) {
        ViewPager pager = homePager(home);
        for (int position : realPages(pager)) {
            pager.setCurrentItem(position, false);
            settle(Duration.ofMillis(300));
            for (TextView text : findAll(pageView(home, pager, position), R.id.title)) {
                // contentEquals compares against the CharSequence as shown, whatever its concrete
                // type.
                if (title.contentEquals(text.getText())) {
                    View button = text;
                    // Climbs the parents from the title to the enclosing view whose id is button,
                    // which is the view that takes the click.
                    while (button.getId() != R.id.button) {
                        button = (View) button.getParent();
                    }
                    // performClick returns true only when a click listener ran, so a button with
                    // no handler fails here.
                    assertTrue(button.performClick());
                    settle();
                    return;
                }
            }
        }
        // Lists every title found to make the failure readable; building that list turns the pager
        // once more.
        throw new AssertionError("no home button titled " + title + " in " + homeButtonTitles(home));
    }

    /** Taps the home button and opens the module screen it starts. */
    public static Activity openHomeButton(MainActivity home, String title) {
        tapHomeButton(home, title);
        // openNext settles and takes the intent the tap queued.
        Activity module = openNext();
        assertNotNull("the " + title + " button opened nothing", module);
        return module;
    }

    /** Every TextView with the id under root, in layout order. */
    public static List<TextView> findAll(View root, int id) {
        List<TextView> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<TextView> found) {
        if (view == null) {
            return;
        }
        // Both the id and the TextView type must match; a non-TextView with the id is skipped, but
        // its children are still searched.
        if (view.getId() == id && view instanceof TextView) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, found);
            }
        }
    }

    /** Whether the activity's window shows a TextView with exactly that text (e.g. a snackbar's message). */
    public static boolean shows(Activity activity, String text) {
        return texts(activity).contains(text);
    }

    /** All visible texts under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A GONE or INVISIBLE view hides its whole subtree, so none of its texts are listed.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            // Also covers TextView subclasses such as buttons and edit fields.
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** All visible texts of the screen. */
    public static List<String> texts(Activity screen) {
        // Starts at the decor view, so the whole window is searched, not only the content view.
        return texts(screen.getWindow().getDecorView());
    }

    /** The first view of the type under root (depth first), or null. */
    public static <T extends View> T findFirst(View root, Class<T> type) {
        // The root itself is tested first, so a root of the type wins over matching children; a
        // null root gives null.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- pictures

    /**
     * Draws the activity's window into dir/name (dir from -Dscreenshot.dir, default
     * target/screenshots). Needs @GraphicsMode(NATIVE) on the test class.
     */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A window that was never laid out has zero size, and createBitmap rejects zero
        // dimensions.
        assertTrue("view not laid out", root.getWidth() > 0 && root.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        // Creates the directory, parents included, for the first picture.
        assertTrue(dir.isDirectory() || dir.mkdirs());
        File png = new File(dir, name);
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 is ignored.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        return png;
    }

    // ---------------------------------------------------------------- state between runs

    /**
     * Robolectric gives each test a new application, database and preferences, but the app's
     * static singletons live on in the test JVM: drop the ones that hold the last test's context,
     * database helper or flags.
     */
    static void resetAppState() {
        // destroy is called only on an initialised loader, so the app's next init starts from
        // nothing.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // Dropping the helper and zeroing the counters keeps the next getHelper from reusing the
        // last test's helper and database.
        OpenHelperManager.setHelper(null);
        setStatic("com.j256.ormlite.android.apptools.OpenHelperManager", "instanceCount", 0);
        setStatic("com.j256.ormlite.android.apptools.OpenHelperManager", "wasClosed", false);
        setStatic("com.zalsano.vanoord.core.Settings", "instance", null);
        setStatic("com.zalsano.vanoord.core.UpdateNetworkingController", "instance", null);
        setStatic("com.zalsano.vanoord.core.ConnectUserRelatedDataLoader", "instance", null);
        setStatic("com.zalsano.vanoord.core.FilesLoadController", "instance", null);
        setStatic("com.zalsano.vanoord.utils.ActivityUnits", "isInProgress", false);
        setStatic("com.zalsano.vanoord.tasks.DiffUpdateTask", "isUpdateRun", false);
        setStatic("com.zalsano.vanoord.tasks.DiffUpdateTask", "lastUpdateTime", 0L);
        setStatic("com.zalsano.vanoord.core.Global", "isDBInitialization", false);
        // Set to the JVM's default language rather than left at the last test's value.
        setStatic("com.zalsano.vanoord.core.Global", "currentLanguage", Locale.getDefault().getLanguage());
    }

    private static void setStatic(String className, String fieldName, Object value) {
        try {
            // getDeclaredField also finds private fields, and setAccessible lets set write them.
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            // The message names the class and field, so it shows which reset failed.
            throw new AssertionError("can't reset " + className + "." + fieldName, e);
        }
    }
}
