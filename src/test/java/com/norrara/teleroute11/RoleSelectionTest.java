/*
 * Covers the role screen reached after sign-in: its lists and filters, starting a route with its
 * password and lock checks, starting work orders with their reload rules, and logging out with
 * unsent data. signIn fills the login screen and opens the role screen from the started intent;
 * next is the shared step that waits for a started activity, checks its class and builds it.
 * dialog polls for a showing dialog with a given title, and answer presses a button and runs the
 * main looper so the press takes effect. Sent activities are read back from
 * AppHost.server.received, and otherPhone posts to the same server as a second device of the
 * hauler would. Some tests stop AppHost.server and start a new one, which later calls then use.
 */
package com.norrara.teleroute11;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import stubs.TrackingServer;

/** Jobs 4, 5, 7 and 16: the role screen, starting a route or work orders, logging out from it. */
@RunWith(RobolectricTestRunner.class)
public class RoleSelectionTest {
    /**
     * Application context, used for table objects, string resources and the pictures folder.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // Location permission is granted before any screen launches.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // Pairs with AppHost.start, including after tests that replaced AppHost.server.
        AppHost.stop();
    }

    @Test
    public void roleScreenListsTablesFiltersMyRoutesAndAsksAboutAudibleResponses() throws Exception {
        // signIn returns the role screen already built and resumed.
        Activity role = signIn();
        assertEquals("[Select a truck, Truck 101, Roll-Off 102]", rows(role, R.id.truck_spinner).toString());
        assertEquals("[Select a driver, Alex Brown, Sam Green]", rows(role, R.id.driver_spinner).toString());
        assertEquals("[Select a route, Monday North, Tuesday South]", rows(role, R.id.route_spinner).toString());
        assertEquals("Data Date: 2025-06-02 05:30:00", ((TextView) role.findViewById(R.id.date_updated)).getText().toString());

        // With my routes on, the route list follows the chosen driver: the second driver sees only
        // route "Tuesday South", the first sees both.
        role.findViewById(R.id.my_route_only).performClick();
        assertEquals("true", TRApp.getMyRoutes());
        pick(role, R.id.driver_spinner, "Sam Green");
        assertEquals("[Select a route, Tuesday South]", rows(role, R.id.route_spinner).toString());
        pick(role, R.id.driver_spinner, "Alex Brown");
        assertEquals("[Select a route, Monday North, Tuesday South]", rows(role, R.id.route_spinner).toString());

        // Ticking voice commands stores "true" and asks about audible responses; the positive
        // answer stores "true" as well.
        role.findViewById(R.id.voice_command_chk).performClick();
        assertEquals("true", TRApp.getVoiceCommand());
        answer(dialog("Audible Responses"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("true", TRApp.getAudibleResponse());
    }

    @Test
    public void startRouteChecksPasswordFetchesStopsReportsAndOpensRouteScreen() throws Exception {
        Activity role = signIn();
        pickCrew(role, "Truck 101", "Alex Brown");
        pick(role, R.id.route_spinner, "Monday North");
        role.findViewById(R.id.route_start_btn).performClick();
        AlertDialog password = dialog("Password Required");
        ((EditText) shadowOf(password).getView()).setText("north");
        answer(password, DialogInterface.BUTTON_POSITIVE);
        next(role, Act_Route.class);

        Obj_RouteLink links = new Obj_RouteLink(app);
        links.route_id = "501";
        links.openDB();
        Obj_RouteLink[] stops = links.getAllRouteLinks();
        // Route 501 loads five stops into its route links; indexes 1 and 4 are the second and the
        // last stop.
        assertEquals(5, stops.length);
        assertEquals("Oak Diner", stops[1].name);
        assertEquals("Elm Hardware", stops[4].name);
        assertEquals("route", TRApp.getMode());
        // log_in and route_start are each posted once, in the background.
        AppHost.waitFor(() -> acts("log_in").size() == 1 && acts("route_start").size() == 1, 15000);
        Map<String, String> start = acts("route_start").get(0);
        // Joined with "|" so a single comparison checks route 501, driver 201, truck 101 and
        // licence 1.
        assertEquals("501|201|101|1", start.get("route_id") + "|" + start.get("driver_id") + "|"
                + start.get("truck_id") + "|" + start.get("lic_num"));
    }

    @Test
    public void routeStartRefusesMissingSelectionsAndWrongPassword() throws Exception {
        Activity role = signIn();
        role.findViewById(R.id.route_start_btn).performClick();
        // Nothing selected: one error line per missing choice, each ending in a newline.
        assertEquals("Select a truck.\nSelect a driver.\nSelect a route.\n", message(dialog("Error")));

        pickCrew(role, "Truck 101", "Alex Brown");
        pick(role, R.id.route_spinner, "Monday North");
        role.findViewById(R.id.route_start_btn).performClick();
        AlertDialog password = dialog("Password Required");
        ((EditText) shadowOf(password).getView()).setText("south");
        answer(password, DialogInterface.BUTTON_POSITIVE);
        dialog(role.getString(R.string.route_load_error));
        // Nothing is stored after the refusal: route, driver and truck stay "0" and the mode stays
        // empty.
        assertEquals("0|0|0|", TRApp.getCurrentRoute() + "|" + TRApp.getCurrentDriver() + "|"
                + TRApp.getCurrentTruck() + "|" + TRApp.getMode());
        assertTrue(role.findViewById(R.id.route_start_btn).isEnabled());
        assertNull(shadowOf(role).getNextStartedActivity());
    }

    @Test
    public void routeLockedOnAnotherLicenceIsOnlyTakenOverWhenConfirmed() throws Exception {
        Activity role = signIn();
        // Another phone of the hauler signs in and starts route 502, so the server holds its lock.
        assertEquals("Ok2", otherPhone("action=login&pass=" + new Util_Sha1().sha1("secret") + "&lic=0"));
        // A route_start on licence 2 makes the server hold the lock for route 502.
        otherPhone("action=put&type=activity&act_type=route_start&route_id=502&lic_num=2");

        pickCrew(role, "Truck 101", "Alex Brown");
        pick(role, R.id.route_spinner, "Tuesday South");
        role.findViewById(R.id.route_start_btn).performClick();
        // Refusing the takeover leaves the lock where it was and loads nothing.
        answer(dialog(role.getString(R.string.route_locked)), DialogInterface.BUTTON_NEGATIVE);
        dialog(role.getString(R.string.route_load_error));
        assertEquals("0", TRApp.getCurrentRoute());
        assertNull(shadowOf(role).getNextStartedActivity());

        role.findViewById(R.id.route_start_btn).performClick();
        // Confirming the takeover loads the route, and a second route_start is posted on this
        // phone's licence 1.
        answer(dialog(role.getString(R.string.route_locked)), DialogInterface.BUTTON_POSITIVE);
        next(role, Act_Route.class);
        assertEquals("502", TRApp.getCurrentRoute());
        AppHost.waitFor(() -> acts("route_start").size() == 2, 15000);
        assertEquals("1", acts("route_start").get(1).get("lic_num"));
    }

    @Test
    public void lockCheckAnsweredWithAnErrorPageCountsAsLocked() throws Exception {
        Activity role = signIn();
        pickCrew(role, "Truck 101", "Alex Brown");
        pick(role, R.id.route_spinner, "Tuesday South");
        // Crashes on any thread are collected; the old handler comes back in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // The tracking server is stopped so the error-page server can take its address.
        AppHost.server.stop();
        HttpsServer errorPage = errorPageServer();
        try {
            role.findViewById(R.id.route_start_btn).performClick();
            // An HTML page in place of the lock reply leads to the locked dialog.
            dialog(role.getString(R.string.route_locked));
        } finally {
            errorPage.stop(0);
            Thread.setDefaultUncaughtExceptionHandler(reporter);
            // A fresh tracking server is started on the same data and the sibling "out" directory
            // so tearDown and later calls still find one.
            AppHost.server = TrackingServer.start(AppHost.data, AppHost.data.resolveSibling("out"));
        }
        assertEquals(List.of(), crashes);
    }

    @Test
    public void startWorkOrdersLoadsThemReportsLogInAndOpensWorkOrderScreen() throws Exception {
        Activity role = signIn();
        pickCrew(role, "Roll-Off 102", "Sam Green");
        role.findViewById(R.id.rs_workorder_btn).performClick();
        next(role, Act_Workorder.class);

        // Two work orders are loaded for this crew.
        assertEquals("9001,9002", workOrders());
        assertEquals("wo", TRApp.getMode());
        // Starting work orders stamps the time of the load, which the reload rule reads.
        assertFalse(TRApp.getLastChangeUpdate().isEmpty());
        AppHost.waitFor(() -> acts("log_in").size() == 1, 15000);
        // The log_in activity carries this crew's driver 202 and truck 102.
        assertEquals("202|102", acts("log_in").get(0).get("driver_id") + "|" + acts("log_in").get(0).get("truck_id"));
    }

    @Test
    public void workOrdersNeedCrewAndReloadOnlyOnCrewChangeOrAfterTwelveHours() throws Exception {
        Activity role = signIn();
        role.findViewById(R.id.rs_workorder_btn).performClick();
        // Work orders need a truck and a driver but no route, so only two error lines appear.
        assertEquals("Select a truck.\nSelect a driver.\n", message(dialog("Error")));
        assertTrue(role.findViewById(R.id.rs_workorder_btn).isEnabled());

        // startWorkOrders returns a new role screen each time; the old one is no longer used.
        role = startWorkOrders(role, "Sam Green");
        assertEquals("9001,9002", workOrders());
        // The office drops 9001: only a reload from the server shows that.
        Path wo = AppHost.data.resolve("work_order.jsonl");
        // Only the server's file changes; the phone keeps 9001 until it reloads.
        Files.write(wo, Files.readAllLines(wo).stream().filter(l -> !l.contains("\"9001\"")).collect(Collectors.toList()));

        // The last load is set 11 hours back: under the limit, so the old list stays.
        TRApp.setLastChangeUpdate(officeTime(11));
        role = startWorkOrders(role, "Sam Green");
        assertEquals("same crew, loaded 11 h ago: no reload", "9001,9002", workOrders());

        // At 13 hours the limit is passed and the list is reloaded from the server.
        TRApp.setLastChangeUpdate(officeTime(13));
        role = startWorkOrders(role, "Sam Green");
        assertEquals("loaded 13 h ago: reload", "9002", workOrders());

        // A different driver forces a reload, showing that driver's orders.
        startWorkOrders(role, "Alex Brown");
        assertEquals("driver changed: reload", "9002,9003", workOrders());
    }

    @Test
    public void logOutWarnsOfUnsentDataSendsItOnTryAgainThenLogsOutOnServer() throws Exception {
        Activity role = signIn();
        // Leaves one activity and one image unsent, with the server stopped.
        storePictureWhileServerDown();
        role.findViewById(R.id.rs_logout_btn).performClick();
        String warning = message(dialog("Unsent Data"));
        // The warning lists the unsent counts in its first two lines.
        assertTrue(warning, warning.startsWith("1 unsent activities still on device.\n1 unsent images still on device.\n"));

        // The server is started again before try again, so the upload can succeed.
        AppHost.server = TrackingServer.start(AppHost.data, AppHost.data.resolveSibling("out"));
        // The positive button sends the unsent data instead of logging out.
        answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        AppHost.waitFor(() -> acts("wo_picture").size() == 1 && !AppHost.server.received("image").isEmpty(), 15000);
        AppHost.waitFor(() -> new Obj_Activity(app).getNumberOfUnsent() == 0 && new Obj_Images(app).getNumberOfUnsent() == 0, 5000);
        // Sending does not log out: no screen is started.
        assertNull(shadowOf(role).getNextStartedActivity());

        // With nothing left unsent, the second press goes straight to the loader.
        role.findViewById(R.id.rs_logout_btn).performClick();
        Activity loader = next(role, Act_Loader.class);
        next(loader, Act_Login.class);
        // waitForLogOut returns the posted log outs; this one frees licence 1.
        assertEquals("1", AppHost.waitForLogOut().get(0).get("lic_num"));
        assertEquals(1, acts("log_out").size());
        // After the log out the server gives licence 1 to the next sign-in.
        assertEquals("licence 1 is free again", "Ok1",
                otherPhone("action=login&pass=" + new Util_Sha1().sha1("secret") + "&lic=0"));
    }

    @Test
    public void logoutAnywaysGoesToLoaderLeavingUnsentData() throws Exception {
        Activity role = signIn();
        storePictureWhileServerDown();
        role.findViewById(R.id.rs_logout_btn).performClick();
        // The negative button logs out anyway and leaves the image unsent.
        answer(dialog("Unsent Data"), DialogInterface.BUTTON_NEGATIVE);
        Activity loader = next(role, Act_Loader.class);
        assertEquals(1, new Obj_Images(app).getNumberOfUnsent());
        // the server is still down: the loader says the log out failed and closes
        answer(dialog(app.getString(R.string.logout_failed)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(loader.isFinishing());
        assertNull(shadowOf(loader).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ helpers

    /** Signs in on the launcher screen and opens the role screen it starts. */
    private Activity signIn() throws Exception {
        // Remember is left as the screen sets it; only the ID and password are filled.
        Activity login = AppHost.launch();
        ((EditText) login.findViewById(R.id.hauler_id)).setText("12345");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.sign_in).performClick();
        return next(login, Act_RoleSelection.class);
    }

    /** Waits for the screen started from this one and opens it from its intent. */
    private Activity next(Activity from, Class<? extends Activity> cls) throws Exception {
        // A one-slot array lets the lambda store the intent it polled.
        Intent[] next = {null};
        // getNextStartedActivity removes the intent it returns, so each call takes a new one.
        AppHost.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, 20000);
        // Fails if a different screen was started.
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        // setup runs the built screen's lifecycle up to resumed.
        return Robolectric.buildActivity(cls, next[0]).setup().get();
    }

    /** Truck 102 with this driver, Work Orders, then "done" on the work-order screen back to a role screen. */
    private Activity startWorkOrders(Activity role, String driver) throws Exception {
        // Always truck "Roll-Off 102"; only the driver changes between calls.
        pickCrew(role, "Roll-Off 102", driver);
        role.findViewById(R.id.rs_workorder_btn).performClick();
        Activity wo = next(role, Act_Workorder.class);
        // The complete button goes back to a new role screen.
        wo.findViewById(R.id.w_complete_btn).performClick();
        return next(wo, Act_RoleSelection.class);
    }

    private static void pickCrew(Activity role, String truck, String driver) {
        pick(role, R.id.truck_spinner, truck);
        pick(role, R.id.driver_spinner, driver);
    }

    private static void pick(Activity a, int spinner, String row) {
        Spinner s = a.findViewById(spinner);
        // Fails with the list of rows when the wanted row is missing, instead of selecting index
        // -1.
        int i = rows(a, spinner).indexOf(row);
        if (i < 0) fail(row + " not in " + rows(a, spinner));
        s.setSelection(i);
        // Running the main looper lets selection listeners, such as the route filter, act before
        // the caller checks.
        shadowOf(getMainLooper()).idle();
    }

    private static List<String> rows(Activity a, int spinner) {
        Spinner s = a.findViewById(spinner);
        List<String> rows = new ArrayList<>();
        // Reads every row through the spinner itself, the prompt row included.
        for (int i = 0; i < s.getCount(); i++) rows.add(s.getItemAtPosition(i).toString());
        return rows;
    }

    /** In the stand-in's place, a server that answers every request with an error page. */
    private static HttpsServer errorPageServer() throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        // The keystore path comes from the tracker.keystore system property.
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("tracker.keystore")))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(System.getProperty("tracker.ip", "127.0.0.1"),
                Integer.parseInt(System.getProperty("tracker.port", "443"))), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Every path gets status 200 with an HTML body, so only the body differs from a real
        // reply.
        s.createContext("/", ex -> {
            byte[] page = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        s.start();
        return s;
    }

    private static AlertDialog dialog(String title) throws Exception {
        // Polls for up to 15 s until the latest dialog is showing with exactly this title;
        // String.valueOf keeps a null title from throwing.
        AppHost.waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        }, 15000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a dialog button; the dialog delivers the press through the main looper. */
    private static void answer(AlertDialog d, int button) {
        // performClick alone does not run the button's handler in this test setup; idling the
        // looper below does.
        d.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String message(AlertDialog d) {
        // A dialog with no message gives the text "null" instead of throwing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    private static List<Map<String, String>> acts(String type) throws Exception {
        // Keeps only the posted activities whose act_type matches.
        return AppHost.server.received("activity").stream()
                .filter(a -> type.equals(a.get("act_type"))).collect(Collectors.toList());
    }

    private String workOrders() {
        List<String> ids = new ArrayList<>();
        // Reads the local Workorders table directly, sorted by ID; an empty table gives "".
        try (Cursor c = Util_DB.getInstance(app).openDatabase()
                .rawQuery("SELECT workorder_id FROM Workorders ORDER BY workorder_id", null)) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return String.join(",", ids);
    }

    /** The office (New York) time this many hours ago, as the app stores its last work-order load. */
    private static String officeTime(int hoursAgo) {
        // For 13 hours: 13 × 3600000 ms = 46800000 ms before now, formatted in the
        // America/New_York zone; the L keeps the product in long arithmetic.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        return f.format(new Date(System.currentTimeMillis() - hoursAgo * 3600_000L));
    }

    /** A work-order picture taken while the server is down, stored as the work-order screen stores it. */
    private void storePictureWhileServerDown() throws Exception {
        // The server is stopped first, so both saves stay queued as unsent.
        AppHost.server.stop();
        // A small file in the app's external pictures folder is enough for the image record.
        File jpg = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "TR_JPEG_test.jpg");
        Files.write(jpg.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        Obj_Images_Async image = new Obj_Images_Async(app);
        image.uri = Uri.fromFile(jpg).toString();
        // The image's unique ID is copied to the activity, and the activity's time to the image,
        // so the two records are linked.
        image.imgUniqueIdGenerate();
        Obj_Activity_Async act = new Obj_Activity_Async(app);
        act.actGenerate("wo_picture");
        act.img_unique_id = image.img_unique_id;
        image.tme_in = act.tme_in;
        // Both saves run in the background, so the test waits until the activity is counted as
        // unsent.
        act.actSaveAsync();
        image.imgSaveAsync();
        AppHost.waitFor(() -> new Obj_Activity(app).getNumberOfUnsent() == 1, 15000);
    }

    /** What another phone of the same hauler posts to the server. */
    private static String otherPhone(String form) throws Exception {
        // Posts the form straight to the app's server URL, outside the app, and returns the reply
        // body.
        HttpURLConnection c = (HttpURLConnection) new URL(TRApp.getTRUrl()).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
