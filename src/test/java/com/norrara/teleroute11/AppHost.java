package com.norrara.teleroute11;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubs.TrackingServer;

/**
 * Plays the host's part for the launcher and the tests, as Android and the phone would: the
 * tracking-server stand-in with a fresh copy of its seed data, the manifest's content providers,
 * the bound Service_ActSender, media info for MediaPlayer, and a fresh process (the app's static
 * caches and WorkManager back to their start values, as after a process start).
 */
public final class AppHost {
    private static final Map<Field, Object> START_VALUES = new HashMap<>();
    /** Screens not yet destroyed: 1 created, 2 started, 3 resumed. */
    private static final Map<Activity, Integer> SCREENS = new LinkedHashMap<>();
    private static int runs;
    /** Threads alive before the app started. */
    private static Set<Thread> hostThreads = Set.of();

    public static TrackingServer server;
    public static Path data;

    private AppHost() {
    }

    /** A fresh process with the stand-in serving a fresh copy of stubs/data. */
    public static void start() throws Exception {
        freshProcess();
        hostThreads = Thread.getAllStackTraces().keySet();
        Path dir = Paths.get("target", "tracking", "run" + (++runs) + "-" + System.nanoTime());
        data = dir.resolve("data");
        Files.createDirectories(data);
        try (Stream<Path> seed = Files.list(Paths.get("stubs", "data"))) {
            for (Path p : (Iterable<Path>) seed::iterator) {
                Files.copy(p, data.resolve(p.getFileName()));
            }
        }
        server = TrackingServer.start(data, dir.resolve("out"));
        startAndroidParts();
    }

    public static void stop() {
        // As Android would once the screens are left: their timers must not run on into the next test.
        Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        for (Map.Entry<Activity, Integer> e : new ArrayList<>(SCREENS.entrySet())) {
            if (e.getValue() > 2) {
                inst.callActivityOnPause(e.getKey());
            }
            if (e.getValue() > 1) {
                inst.callActivityOnStop(e.getKey());
            }
            inst.callActivityOnDestroy(e.getKey());
        }
        SCREENS.clear();
        // The app's worker threads end with its process; here they must end before the next
        // fresh process, or a late one reopens the database singleton on this run's files.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!hostThreads.contains(t) && t.getName().startsWith("Thread-")) {
                try {
                    t.join(10000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** What Android does at process start for this manifest, and the phone's media player. */
    static void startAndroidParts() {
        Application app = RuntimeEnvironment.getApplication();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { SCREENS.put(a, 1); }
            public void onActivityStarted(Activity a) { SCREENS.put(a, 2); }
            public void onActivityResumed(Activity a) { SCREENS.put(a, 3); }
            public void onActivityPaused(Activity a) { SCREENS.put(a, 2); }
            public void onActivityStopped(Activity a) { SCREENS.put(a, 1); }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { SCREENS.remove(a); }
        });
        PackageManager pm = app.getPackageManager();
        Robolectric.buildContentProvider(InitializationProvider.class).create(
                pm.resolveContentProvider("com.norrara.teleroute11.androidx-startup", PackageManager.GET_META_DATA));
        Robolectric.buildContentProvider(FileProvider.class).create(
                pm.resolveContentProvider("com.norrara.teleroute11.fileprovider", PackageManager.GET_META_DATA));
        Service_ActSender sender = Robolectric.setupService(Service_ActSender.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Service_ActSender.class), sender.onBind(new Intent()));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Static state lives as long as the JVM here; a new process on a phone starts without it. */
    private static void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{TRApp.class, Util_DB.class,
                Class.forName("androidx.work.impl.WorkManagerImpl"), AppInitializer.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getName().equals("appContext")) {
                    continue;
                }
                f.setAccessible(true);
                if (!START_VALUES.containsKey(f)) {
                    START_VALUES.put(f, c == TRApp.class ? f.get(null) : null);
                }
                f.set(null, START_VALUES.get(f));
            }
        }
        // FileProvider keeps each authority's roots, which are folders of the previous run
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The launcher activity of the manifest, started as the home screen would. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(cls, launch).setup().get();
    }

    /** The next screen this one starts (permission requests skipped), started as Android would. */
    public static Activity next(Activity from) throws Exception {
        Intent intent = nextIntent(from);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The intent of the next screen this one starts, permission requests skipped. */
    public static Intent nextIntent(Activity from) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                found[0] = i.getComponent() != null ? i : null;
            }
            return found[0] != null;
        }, 30000);
        return found[0];
    }

    /** Signs in as the seed hauler on the launcher screen; returns the role screen it opens. */
    public static Activity signIn() throws Exception {
        Activity login = launch();
        ((EditText) login.findViewById(R.id.hauler_id)).setText("12345");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.sign_in).performClick();
        return next(login);
    }

    /**
     * Waits for log_out at the stand-in. One whose server answer beat the loader's binding to the
     * sender waits in the table for the background drain, run here as the daemon's timer would.
     */
    public static List<Map<String, String>> waitForLogOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> !acts("log_out").isEmpty() || new Obj_Activity(app).getNumberOfUnsent() > 0, 15000);
        if (acts("log_out").isEmpty()) {
            new Obj_Activity_Async(app).sendSavedActivityAsync();
        }
        return waitForActs("log_out", 1);
    }

    /** Signs in and starts Sam Green's work orders on Roll-Off 102, as the driver does; returns that screen. */
    public static ActivityController<Act_Workorder> workOrders() throws Exception {
        Activity roles = signIn();
        select(roles.findViewById(R.id.truck_spinner), "Roll-Off 102");
        select(roles.findViewById(R.id.driver_spinner), "Sam Green");
        roles.findViewById(R.id.rs_workorder_btn).performClick();
        return Robolectric.buildActivity(Act_Workorder.class, nextIntent(roles)).setup();
    }

    /** Picks the spinner row that shows this text. */
    public static void select(Spinner s, String name) {
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).toString().equals(name)) {
                s.setSelection(i);
            }
        }
    }

    /** Waits until the stand-in has received at least count activities of this type; returns them. */
    public static List<Map<String, String>> waitForActs(String type, int count) throws Exception {
        waitFor(() -> acts(type).size() >= count, 15000);
        return acts(type);
    }

    /** The activities of this type the stand-in has received, oldest first. */
    public static List<Map<String, String>> acts(String type) throws Exception {
        return server.received("activity").stream()
                .filter(m -> type.equals(m.get("act_type"))).collect(Collectors.toList());
    }

    /** The rows this query gives in tr.db, each as its columns joined by "|". */
    public static List<String> query(String sql) {
        List<String> out = new ArrayList<>();
        try (Cursor c = Util_DB.getInstance(RuntimeEnvironment.getApplication()).openDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i > 0 ? "|" : "").append(c.getString(i));
                }
                out.add(row.toString());
            }
        }
        return out;
    }

    /** Runs the main looper until the condition holds (the app's own threads post back to it). */
    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }
}
