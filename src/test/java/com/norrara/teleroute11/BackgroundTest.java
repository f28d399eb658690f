/*
 * Drives the app's background reporting against TrackingServer and checks both what the server
 * received and what is left in tr.db's tables. Work that would be timed on a phone is run by hand:
 * the periodic WorkManager job through runWorker, the daemon's private TimerFire through tick, and
 * Service_Main's timer by creating the service. The activity and message drains are guarded by the
 * actTalkingStick and msgTalkingStick global settings; a claimed stick makes a second sender do
 * nothing. signIn must run before open, because open uses the work-order screen that signIn stores
 * in the fields.
 */
package com.norrara.teleroute11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.impl.ExecutionListener;
import androidx.work.impl.WorkManagerImpl;

import org.acra.ACRA;
import org.acra.sender.HttpSender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import stubs.TrackingServer;

/** Jobs 17 (reporting in the background), 18 (location), 19 (crash reports) and TRApp's settings store. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Set by signIn; open reads its menu and next screen.
     */
    private Activity workOrders;
    /**
     * Kept so open can pause and stop the work-order screen once another screen covers it.
     */
    private ActivityController<?> woScreen;
    /**
     * Only set by tests that create Service_Main; null otherwise, which tearDown checks.
     */
    private ServiceController<Service_Main> mainService;
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // AppHost.stop only ends activities and threads, so the service is destroyed here first,
        // before its timer can run into the next test.
        if (mainService != null) {
            mainService.destroy();
        }
        AppHost.stop();
    }

    @Test
    public void activitySavedOfflineStaysAndIsDrainedWithItsServerIdOnceServerIsBack() throws Exception {
        signIn();
        // The server must have the log_in before it is stopped, or that send would fail too.
        AppHost.waitFor(() -> types().contains("log_in"), 10000);
        AppHost.server.stop();
        runWorker(); // the background location is due but cannot go
        // A row whose unique_act_id is 0 has not been given an id by the server.
        assertEquals(List.of("location|0"), stored());
        // Only sends after this count are compared, so the log_in and earlier activities are
        // ignored.
        int before = AppHost.server.received("activity").size();

        // The new server runs over the same data and out folders as the one AppHost.start made, so
        // its stored state carries on.
        AppHost.server = TrackingServer.start(AppHost.data, AppHost.data.resolveSibling("out"));
        Activity settings = open(R.id.action_settings);
        settings.findViewById(R.id.settings_logout).performClick();
        AppHost.next(settings); // Act_Loader logs out; its log_out is the next send
        // The stored location is sent by the drain that follows the log_out.
        AppHost.waitFor(() -> stored().isEmpty(), 15000);
        List<Map<String, String>> sent = AppHost.server.received("activity");
        sent = sent.subList(before, sent.size());
        assertEquals(List.of("log_out", "location"), field(sent, "act_type"));
        List<String> ids = field(sent, "unique_act_id");
        // The drained location got a fresh server id at send time, later than the log_out's,
        // rather than keeping its 0.
        assertTrue(Long.parseLong(ids.get(0)) < Long.parseLong(ids.get(1)));
        assertEquals("", new Util_GlobalSettings(app).getGlobalSetting("actTalkingStick"));
    }

    @Test
    public void talkingStickGuardsTheDrainWhichGoesOldestFirstAndReleasesIt() throws Exception {
        // Starts the app so the database and settings exist; no sign-in screen is used.
        AppHost.launch();
        TRApp.setHaulerId("12345");
        // Each activity is saved locally only, without a send, so all three wait for a drain.
        for (String type : new String[]{"break_start", "break_end", "log_out"}) {
            Obj_Activity_Async failed = new Obj_Activity_Async(app);
            failed.actGenerate(type);
            failed.actSaveLocalAsync();
        }
        Util_GlobalSettings gs = new Util_GlobalSettings(app);
        gs.setGlobalSetting("actTalkingStick", "claimed"); // another sender is draining
        // Both the async and the blocking drain are tried; neither may send while the stick is
        // held.
        new Obj_Activity_Async(app).sendSavedActivityAsync();
        new Obj_Activity(app).sendSavedActivity();
        // Gives any work they posted a chance to run before checking that nothing moved.
        idle(1500);
        assertEquals(3, stored().size());
        assertEquals(List.of(), types());

        gs.setGlobalSetting("actTalkingStick", "");
        Obj_Activity_Async drain = new Obj_Activity_Async(app);
        drain.sendSavedActivityAsync();
        AppHost.waitFor(() -> stored().isEmpty(), 15000);
        assertEquals("", drain.talkingStick);
        assertEquals(List.of("break_start", "break_end", "log_out"), types());
        // The server numbers activities as they arrive, so ids 1, 2, 3 show the rows went oldest
        // first.
        assertEquals(List.of("1", "2", "3"), field(AppHost.server.received("activity"), "unique_act_id"));
        assertEquals("", gs.getGlobalSetting("actTalkingStick"));

        // A resend that fails keeps its one row and gives the stick back.
        Obj_Activity_Async failed = new Obj_Activity_Async(app);
        failed.actGenerate("break_start");
        failed.actSaveLocalAsync();
        AppHost.server.stop();
        Obj_Activity_Async retry = new Obj_Activity_Async(app);
        retry.sendSavedActivityAsync();
        // The stick is claimed before sendSavedActivityAsync returns, before the failing send
        // happens on another thread.
        assertEquals("claimed", gs.getGlobalSetting("actTalkingStick"));
        AppHost.waitFor(() -> gs.getGlobalSetting("actTalkingStick").isEmpty(), 15000);
        assertEquals(List.of("break_start|0"), stored());
        // The sender's own copy of the stick is cleared as well as the stored setting.
        assertEquals("", retry.talkingStick);
    }

    @Test
    public void activityWhoseIdAnswerIsNotPositiveIsKeptLocally() throws Exception {
        AppHost.launch();
        TRApp.setHaulerId("12345");
        // The server's next answer becomes id 0, which the app must not treat as a server id.
        nextIdIsZero();
        Obj_Activity_Async screens = new Obj_Activity_Async(app);
        screens.actGenerate("break_start");
        // The screens' path: send, then keep the row since the answer was not positive.
        screens.actSaveAsync();
        AppHost.waitFor(() -> stored().equals(List.of("break_start|0")), 10000);
        // Set again, since the first send used up the 0.
        nextIdIsZero();
        Obj_Activity timer = new Obj_Activity(app);
        timer.actGenerate("location");
        // The blocking path the timers use keeps its row in the same way.
        timer.actSave();
        assertEquals(List.of("break_start|0", "location|0"), stored());
        assertEquals(List.of(), types());
    }

    @Test
    public void locationActivityFromServiceTimerAndFromWorkManagersWorker() throws Exception {
        signIn();
        // Signing in enqueues a single unique periodic work item with Worker_Background's tag.
        List<WorkInfo> jobs = WorkManagerImpl.getInstance(app).getWorkInfosForUniqueWork("TRBackgroundWorker").get();
        assertEquals(1, jobs.size());
        assertEquals(WorkInfo.State.ENQUEUED, jobs.get(0).getState());
        assertTrue(jobs.get(0).getTags().contains(Worker_Background.class.getName()));
        // WorkManager hands the job to JobScheduler through SystemJobService, which
        // pendingJobServices checks is declared in the manifest.
        assertTrue(pendingJobServices().contains("androidx.work.impl.background.systemjob.SystemJobService"));

        runWorker(); // nothing sent yet, so it is due
        assertEquals(1, locations().size());
        // The driver and truck picked on the role screen go into the location activity.
        assertEquals("202", locations().get(0).get("driver_id"));
        assertEquals("102", locations().get(0).get("truck_id"));
        runWorker(); // the last one is under 3 minutes old
        assertEquals(1, locations().size());
        // Four minutes is past the 3-minute gap, so the next run sends.
        TRApp.setLastLocationActivityDate(minutesAgo(4));
        runWorker();
        assertEquals(2, locations().size());

        String recent = minutesAgo(1);
        TRApp.setLastLocationActivityDate(recent);
        // The service's timer sends even though the last location is only one minute old, and
        // updates the last-location date.
        mainService = Robolectric.buildService(Service_Main.class).create(); // its timer's first tick is at once
        AppHost.waitFor(() -> locations().size() == 3 && !TRApp.getLastLocationActivityDate().equals(recent), 10000);
        assertEquals("202", locations().get(2).get("driver_id"));

        // With the current driver "0" the worker sends nothing, even with a 4-minute-old last
        // location.
        TRApp.setCurrentDriver("0"); // signed out
        TRApp.setLastLocationActivityDate(minutesAgo(4));
        runWorker();
        assertEquals(3, locations().size());
    }

    @Test
    public void backgroundTimerSendsLocationEveryOtherFireAtMostEveryTwoMinutes() throws Exception {
        AppHost.launch();
        TRApp.setHaulerId("12345");
        Util_BackgroundDaemon daemon = new Util_BackgroundDaemon(app);
        // Fire 1 sends nothing; fire 2 sends; fires 3 and 4 send nothing because the last location
        // is fresh.
        tick(daemon);
        idle(1500);
        assertEquals(0, locations().size());
        tick(daemon);
        AppHost.waitFor(() -> locations().size() == 1 && !TRApp.getLastLocationActivityDate().isEmpty(), 10000);
        tick(daemon);
        tick(daemon);
        idle(1500);
        assertEquals(1, locations().size());

        // Three minutes old passes the two-minute gap, yet fire 5 is an off fire; fire 6 sends.
        TRApp.setLastLocationActivityDate(minutesAgo(3));
        tick(daemon);
        idle(1500);
        assertEquals(1, locations().size());
        tick(daemon);
        AppHost.waitFor(() -> locations().size() == 2, 10000);
    }

    @Test
    public void savedPictureAndMessageSentOfficeMessagesFetchedUrgentOneNotified() throws Exception {
        signIn();
        // Stopped first, so the message's and the picture's first sends fail and both stay stored.
        AppHost.server.stop();
        Activity list = open(R.id.menu_messaging);
        list.findViewById(R.id.m_send_new).performClick();
        Activity compose = AppHost.next(list);
        ((EditText) compose.findViewById(R.id.message_content)).setText("Gate code please");
        compose.findViewById(R.id.message_send_new_btn).performClick();

        // A small real JPEG, so the uploaded bytes can be compared with the file.
        File picture = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "TR_JPEG_20250602_101500.jpg");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        byte[] jpeg = Files.readAllBytes(picture.toPath());
        // Stores the image row as the camera result handling does, without a camera.
        Obj_Images_Async image = new Obj_Images_Async(app); // as the camera's result is stored
        image.uri = Uri.fromFile(picture).toString();
        image.imgUniqueIdGenerate();
        image.tme_in = new Util_Lib(app).sqlNow();
        image.imgSaveAsync();
        idle(1000); // both first tries fail at once
        // 'H' is the outgoing direction; sent 0 means not yet delivered.
        assertEquals(List.of("H|0"), AppHost.query("SELECT direction, sent FROM Messages"));
        assertEquals(1, AppHost.query("SELECT * FROM Images").size());

        AppHost.server = TrackingServer.start(AppHost.data, AppHost.data.resolveSibling("out"));
        Util_GlobalSettings gs = new Util_GlobalSettings(app);
        gs.setGlobalSetting("msgTalkingStick", "claimed"); // another sender is sending
        // Returns without sending while the message stick is held by another sender.
        new Obj_Message(app).sendSavedMessages();
        assertEquals(List.of(), AppHost.server.received("message"));
        gs.setGlobalSetting("msgTalkingStick", "");
        // an office message that lacks its text is not stored
        Files.writeString(AppHost.data.resolve("message.jsonl"),
                "{\"driver_id\":202,\"direction\":\"R\",\"email_rec\":\"@TODAY@ 07:25:00\",\"urgent\":0,\"isRead\":0}\n",
                StandardOpenOption.APPEND);
        // Two ticks, since the daemon's work alternates between fires.
        Util_BackgroundDaemon daemon = new Util_BackgroundDaemon(app);
        tick(daemon);
        tick(daemon);
        // Waits for the two complete office messages to be fetched, the image row to be removed
        // after upload, and the message to arrive.
        AppHost.waitFor(() -> AppHost.query("SELECT * FROM Messages WHERE direction = 'R'").size() == 2
                && AppHost.query("SELECT * FROM Images").isEmpty() && !AppHost.server.received("message").isEmpty(), 15000);
        assertEquals("Gate code please", AppHost.server.received("message").get(0).get("message"));
        AppHost.waitFor(() -> AppHost.query("SELECT sent FROM Messages WHERE direction = 'H'").equals(List.of("1")), 5000);
        assertEquals("", gs.getGlobalSetting("msgTalkingStick"));
        Map<String, String> got = AppHost.server.received("image").get(0);
        assertEquals(image.img_unique_id, got.get("img_unique_id"));
        // The server saved the upload under out with the name it reports in img_file.
        assertArrayEquals(jpeg, Files.readAllBytes(AppHost.data.resolveSibling("out").resolve(got.get("img_file"))));
        // The local picture is deleted once it has been uploaded.
        assertFalse(picture.exists());
        // The message without text is absent; only the two seeded ones are stored.
        assertEquals(List.of("202|0|0|Hilltop Market asks for arrival before 10:30",
                "202|1|0|URGENT: road closed on River Rd, use Main St"),
                AppHost.query("SELECT driver_id, urgent, isRead, message FROM Messages WHERE direction = 'R' ORDER BY urgent"));

        new Obj_Message(app).displayNewUrgentMessages(); // the work-order screen's 2-second check
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getAllNotifications();
        // Only the urgent message is shown as a notification.
        assertEquals(1, shown.size());
        assertEquals("URGENT: road closed on River Rd, use Main St",
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notified urgent message is marked 2; the other stays unread at 0.
        assertEquals(List.of("0", "2"), AppHost.query("SELECT isRead FROM Messages WHERE direction = 'R' ORDER BY urgent"));
    }

    @Test
    public void fusedLocationFixesFeedCoordinatesAndNextActivities() throws Exception {
        // Granted so the work-order screen's location tracking can start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signIn();
        // The tracker is private, so reflection reaches it to feed a fix as the fused provider
        // would.
        Field tracking = Act_Workorder.class.getDeclaredField("mLocationTracking");
        tracking.setAccessible(true);
        ((Util_LocationTracking) tracking.get(workOrders)).onLocationChanged(fix(42.1015, -72.5898));
        // Fixes are kept in TRApp as strings.
        assertEquals("42.1015", TRApp.getLatitude());
        assertEquals("-72.5898", TRApp.getLongitude());

        // The service's first tick sends a location using the stored coordinates as gx and gy.
        mainService = Robolectric.buildService(Service_Main.class).create();
        AppHost.waitFor(() -> locations().size() == 1 && !TRApp.getLastLocationActivityDate().isEmpty(), 10000);
        assertEquals("42.1015", locations().get(0).get("gx"));
        assertEquals("-72.5898", locations().get(0).get("gy"));

        // Service_Main has its own listener; its fixes replace the ones from the screen.
        Field listener = Service_Main.class.getDeclaredField("mLocationService");
        listener.setAccessible(true);
        ((Service_Main.LocationService) listener.get(mainService.get())).onLocationChanged(fix(42.17, -72.57));
        assertEquals("42.17", TRApp.getLatitude());
        assertEquals("-72.57", TRApp.getLongitude());
        // Makes the worker's next run due, so it sends the service's coordinates.
        TRApp.setLastLocationActivityDate(minutesAgo(4));
        runWorker();
        assertEquals("42.17", locations().get(1).get("gx"));
        assertEquals("-72.57", locations().get(1).get("gy"));
    }

    @Test
    public void crashReportsGoToTheFormUriAsJson() throws Exception {
        // ACRA is set up by the application at start.
        assertTrue(ACRA.isInitialised());
        assertEquals("https://crash-reports.example/acra_monitoring/acra.php", ACRA.getConfig().formUri());
        assertEquals(HttpSender.Type.JSON, ACRA.getConfig().reportType());
        // ACRA installs itself as the handler for uncaught exceptions.
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());

        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("reported"));
        // A reported exception is queued as a JobScheduler job for SenderService, which must be
        // declared with BIND_JOB_SERVICE.
        AppHost.waitFor(() -> pendingJobServices().contains("org.acra.sender.SenderService"), 10000);
    }

    @Test
    public void settingsDefaultUntilStoredAndStoredOnesOutliveTheProcess() throws Exception {
        Util_DB.getInstance(app).close(); // nothing opened yet
        AppHost.launch();
        // Defaults come back while nothing is stored.
        assertEquals("LBS", TRApp.getUOM());
        assertEquals("road", TRApp.getMapType());
        assertEquals("false", TRApp.getWifiOnly());
        assertEquals("false", TRApp.getPicPrompt());
        assertEquals("0", TRApp.getNotesPosition());
        assertEquals("0", TRApp.getCurrentDriver());
        assertEquals("1", TRApp.getScreenLock());
        assertEquals("0.0", TRApp.getLatitude());

        TRApp.setUOM("KG");
        TRApp.setMapType("satellite");
        TRApp.setScreenLock("0");
        TRApp.setCurrentDriver("202");
        TRApp.setLatitude("42.1015");
        new Util_GlobalSettings(app).setGlobalSetting("uom", "TONS"); // behind the cache's back
        // TRApp's cache still answers with the value it set, not the one written to the table
        // directly.
        assertEquals("KG", TRApp.getUOM());
        // Closing forces the next read to open the database again and see the stored value.
        Util_DB.getInstance(app).close();
        assertEquals("TONS", new Util_GlobalSettings(app).getGlobalSetting("uom")); // opened anew

        AppHost.stop();
        // The fresh process resets TRApp's static cache, so each getter reads tr.db again.
        AppHost.start(); // a new process over the same tr.db
        // The value written directly to the table now wins over the old cached "KG".
        assertEquals("TONS", TRApp.getUOM());
        assertEquals("satellite", TRApp.getMapType());
        assertEquals("0", TRApp.getScreenLock());
        assertEquals("202", TRApp.getCurrentDriver());
        assertEquals("42.1015", TRApp.getLatitude());
    }

    /** Signs in and starts Sam Green's work orders on Roll-Off 102, as the driver does. */
    private void signIn() throws Exception {
        woScreen = AppHost.workOrders();
        workOrders = woScreen.get();
    }

    /** The work-order screen opens a screen from its menu, which then covers it. */
    private Activity open(int menuItem) throws Exception {
        // Clicks the menu item as the user would; the new screen's intent is then read by
        // AppHost.next.
        shadowOf(workOrders).clickMenuItem(menuItem);
        Activity opened = AppHost.next(workOrders);
        // Pauses and stops the work-order screen as Android does when it is covered, so its timers
        // stop.
        woScreen.pause().stop();
        return opened;
    }

    /**
     * Runs the app's periodic job as the system does when it is due (WorkManager builds and runs
     * Worker_Background). The job is renewed first, with the app's own stop and start, because
     * WorkManager skips a periodic job run again inside its 15 minutes.
     */
    private void runWorker() throws Exception {
        Util_BackgroundDaemon daemon = new Util_BackgroundDaemon(app);
        daemon.StopBackgroundWorker();
        daemon.StartBackgroundWorker();
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        String id = null;
        // After the stop and start the new item is the one ENQUEUED; the last such id is kept.
        for (WorkInfo w : wm.getWorkInfosForUniqueWork("TRBackgroundWorker").get()) {
            id = w.getState() == WorkInfo.State.ENQUEUED ? w.getId().toString() : id;
        }
        boolean[] done = {false};
        // Set by the processor when the work finishes, whatever its result.
        ExecutionListener finished = (workSpecId, reschedule) -> done[0] = true;
        wm.getProcessor().addExecutionListener(finished);
        // Runs the work at once instead of waiting for its schedule.
        wm.startWork(id);
        AppHost.waitFor(() -> done[0], 15000);
        // Removed so later runs do not set an earlier run's flag.
        wm.getProcessor().removeExecutionListener(finished);
    }

    /**
     * The services of the jobs waiting in JobScheduler; each must be declared in the manifest, as
     * a phone refuses a job whose service the app does not declare.
     */
    private List<String> pendingJobServices() throws Exception {
        List<String> services = new ArrayList<>();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            ServiceInfo declared = app.getPackageManager().getServiceInfo(job.getService(), 0);
            // A phone refuses a job whose service lacks this permission.
            assertEquals(Manifest.permission.BIND_JOB_SERVICE, declared.permission);
            services.add(declared.name);
        }
        return services;
    }

    /** The stand-in's next activity id is 0. */
    private static void nextIdIsZero() throws Exception {
        // The leading newline keeps the key on its own line; in a properties file a later key
        // replaces an earlier one.
        Files.writeString(AppHost.data.resolveSibling("out").resolve("state.properties"), "\ncounter=-1\n",
                StandardOpenOption.APPEND);
    }

    /** What the daemon's Timer runs every 30 seconds. */
    private static void tick(Util_BackgroundDaemon daemon) throws Exception {
        // TimerFire is private, so it is called through reflection.
        Method fire = Util_BackgroundDaemon.class.getDeclaredMethod("TimerFire");
        fire.setAccessible(true);
        fire.invoke(daemon);
    }

    private static Location fix(double latitude, double longitude) {
        Location l = new Location("fused");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        return l;
    }

    private static String minutesAgo(int minutes) {
        // Uses a long factor so the product cannot overflow; for 4 minutes it is 240000 ms before
        // now.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    private static void idle(long millis) throws Exception {
        // The condition turns true only once the time has passed, and the limit is one second
        // longer, so this never fails; it only keeps running the main looper.
        long end = System.currentTimeMillis() + millis;
        AppHost.waitFor(() -> System.currentTimeMillis() >= end, millis + 1000);
    }

    private static List<String> types() throws Exception {
        // The act_type of each activity the server received, in arrival order.
        return field(AppHost.server.received("activity"), "act_type");
    }

    private static List<String> field(List<Map<String, String>> items, String name) {
        return items.stream().map(a -> a.get(name)).collect(Collectors.toList());
    }

    private static List<Map<String, String>> locations() throws Exception {
        // Only location activities, in arrival order.
        return AppHost.server.received("activity").stream().filter(a -> a.get("act_type").equals("location"))
                .collect(Collectors.toList());
    }

    /** The Activity table, oldest first: act_type|unique_act_id. */
    private static List<String> stored() {
        // tr_act_id gives the rows in the order they were stored.
        return AppHost.query("SELECT act_type, unique_act_id FROM Activity ORDER BY tr_act_id");
    }
}
