/*
 * Signs in on the launcher screen and checks what follows: remembered credentials, local field
 * checks, server refusals, the data load with its flag bits, a list that never arrives, and the
 * offer to resume a route. AppHost.start brings up the app and a tracking server that answers from
 * files under AppHost.data, and tearDown stops both. Each test fills the fields with fill, then
 * either signInToDialog waits for a new error dialog or signInToScreen waits for the next started
 * activity. Between sign-ins, edit rewrites the server's data files to change its replies. TRApp
 * settings and the database carry over from one launch to the next within a test.
 */
package com.norrara.teleroute11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Adapter;
import android.widget.CheckBox;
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

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs 1-3: sign in, the hauler's data load, resuming a route left running. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Application context, used only to look up the expected string resources and to open the
     * table objects.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Must run before any AppHost.launch; the matching stop is in tearDown.
        AppHost.start();
        // Fine location is granted before any screen launches, so every test runs with the
        // permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // Pairs with AppHost.start so the next test starts from a fresh server.
        AppHost.stop();
    }

    @Test
    public void signInWithRememberedPasswordAndPrivacyLink() throws Exception {
        Activity login = AppHost.launch();
        // The privacy link starts an outside viewer rather than a screen of the app; only the
        // action and the https scheme are checked, not the host.
        login.findViewById(R.id.login_privacy_policy_link).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https", browser.getData().getScheme());

        // Remember is ticked on this first sign-in, so the next launch should refill both fields.
        fill(login, "12345", "secret", true);
        assertEquals(Act_RoleSelection.class.getName(), signInToScreen(login).getComponent().getClassName());
        // A successful sign-in takes licence "1"; the role and route tests later expect the same
        // number in posted activities.
        assertEquals("1", TRApp.getLicNum());

        // A new launch reads the stored credentials back into the fields.
        login = AppHost.launch();
        assertEquals("12345", text(login, R.id.hauler_id));
        assertEquals("secret", text(login, R.id.password));
        assertTrue(((CheckBox) login.findViewById(R.id.remember_password)).isChecked());

        ((CheckBox) login.findViewById(R.id.remember_password)).setChecked(false);
        // Signing in with the box cleared stores that choice; the hauler ID is still kept.
        signInToScreen(login);
        login = AppHost.launch();
        assertEquals("12345", text(login, R.id.hauler_id));
        // With remember off, only the password is dropped on the next launch.
        assertEquals("", text(login, R.id.password));
        assertFalse(((CheckBox) login.findViewById(R.id.remember_password)).isChecked());
    }

    @Test
    public void signInChecksHaulerIdAndPassword() throws Exception {
        Activity login = AppHost.launch();
        // Both fields empty: one dialog carries both field errors.
        fill(login, "", "", false);
        String msg = signInToDialog(login);
        assertTrue(msg, msg.contains(ctx.getString(R.string.error_hauler_id)));
        assertTrue(msg, msg.contains(ctx.getString(R.string.error_password)));

        // A four-character ID fails the ID check even with a password filled, so only the ID error
        // shows.
        fill(login, "1234", "secret", false);
        msg = signInToDialog(login);
        assertTrue(msg, msg.startsWith("Invalid Hauler ID"));
        assertFalse(msg, msg.contains(ctx.getString(R.string.error_password)));
        // The hauler ID is not stored and no screen is started when the local check fails.
        assertEquals("0", TRApp.getHaulerId());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void serverRefusalsGiveTheirErrors() throws Exception {
        Activity login = AppHost.launch();
        // The password differs only in case from the one the server holds, and the server refuses
        // it as wrong credentials.
        fill(login, "12345", "Secret", false);
        assertEquals(ctx.getString(R.string.error_wrong_cred), signInToDialog(login));

        // With zero free licences in the hauler's data, a correct password still ends in the
        // no-licences error.
        edit("hauler.json", "\"licenses\":2", "\"licenses\":0");
        fill(login, "12345", "secret", false);
        assertEquals(ctx.getString(R.string.error_login_no_lics), signInToDialog(login));

        // With the server stopped, sign-in ends in the connection error instead of hanging.
        AppHost.server.stop();
        assertEquals(ctx.getString(R.string.error_login_connection), signInToDialog(login));
        // The button is enabled again after a failure, so the user can retry.
        assertTrue(login.findViewById(R.id.sign_in).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInLoadsHaulerDataAndFlagBits() throws Exception {
        Activity login = AppHost.launch();
        fill(login, "12345", "secret", false);
        Intent next = signInToScreen(login);

        // The data date comes from the hauler's reply and is later shown on the role screen.
        assertEquals("2025-06-02 05:30:00", TRApp.getDataDate());
        // flags 5 = 1 + 4
        assertEquals("true", TRApp.getPicPrompt());
        // With flags 5, bits 1 and 4 are set and show as picture prompt "true" and notes position
        // "1"; bits 2, 8 and 16 are clear, giving PUSusEnd "false", hide move stop "false" and
        // auto logout "0".
        assertEquals("false", TRApp.getPUSusEnd());
        assertEquals("1", TRApp.getNotesPosition());
        assertEquals("false", TRApp.getHideMoveStop());
        assertEquals("0", TRApp.getAutoLogoutAfterComplete());

        // Each table object needs openDB before its getAll call; the counts match the rows in the
        // server's data files.
        Obj_Truck truck = new Obj_Truck(ctx);
        truck.openDB();
        // The table holds three trucks, while the truck spinner below shows only two rows after
        // its prompt row.
        assertEquals(3, truck.getAllTrucks().length);
        Obj_Driver driver = new Obj_Driver(ctx);
        driver.openDB();
        assertEquals(3, driver.getAllDrivers().length);
        Obj_RouteHeader rh = new Obj_RouteHeader(ctx);
        rh.openDB();
        assertEquals(3, rh.getAllRouteHeaders().length);
        Obj_ExtraTrash et = new Obj_ExtraTrash(ctx);
        et.openDB();
        // Index 2 is the third row as the table returns it.
        assertEquals("Bulky item", et.getAllExtraTrash()[2].name);
        Obj_Station st = new Obj_Station(ctx);
        st.openDB();
        assertEquals(3, st.getAllStations().length);
        Obj_FuelStation fs = new Obj_FuelStation(ctx);
        fs.openDB();
        assertEquals("Yard Diesel Tank", fs.getAllFuelStations()[2].name);
        Obj_ExtrasWO ew = new Obj_ExtrasWO(ctx);
        ew.openDB();
        assertEquals("Relocation", ew.getAllExtrasWO()[2].name);
        Obj_WOT wot = new Obj_WOT(ctx);
        wot.openDB();
        // getWOTById reads the row for the wot_id set first, returns whether it was found and
        // fills name.
        wot.wot_id = 2;
        assertTrue(wot.getWOTById());
        assertEquals("Container blocked", wot.name);
        assertEquals(Arrays.asList("East Yard", "Main Yard"), new Obj_Yard(ctx).getAllYardNames());

        // The role screen is built from the intent that sign-in started, so it gets that intent's
        // extras.
        Activity roles = Robolectric.buildActivity(Act_RoleSelection.class, next).setup().get();
        // Row 0 of each spinner is its prompt string, followed by the loaded names.
        assertEquals(Arrays.asList(ctx.getString(R.string.truck_select), "Truck 101", "Roll-Off 102"),
                items(roles, R.id.truck_spinner));
        assertEquals(Arrays.asList(ctx.getString(R.string.driver_select), "Alex Brown", "Sam Green"),
                items(roles, R.id.driver_spinner));
        assertEquals(Arrays.asList(ctx.getString(R.string.route_select), "Monday North", "Tuesday South"),
                items(roles, R.id.route_spinner));
        assertEquals("Data Date: 2025-06-02 05:30:00", text(roles, R.id.date_updated));

        // The office changes the flags to 26 = 2 + 8 + 16: bits 1 and 4 are cleared on the next sign-in.
        edit("hauler.json", "\"flags\":5", "\"flags\":26");
        // Sign-in reads the flags again on every sign-in, so the edited value takes effect at
        // once.
        login = AppHost.launch();
        fill(login, "12345", "secret", false);
        signInToScreen(login);
        // 26 sets bits 2, 8 and 16 and clears 1 and 4, so every one of the five values flips from
        // the flags-5 run.
        assertEquals("false", TRApp.getPicPrompt());
        assertEquals("true", TRApp.getPUSusEnd());
        assertEquals("0", TRApp.getNotesPosition());
        assertEquals("true", TRApp.getHideMoveStop());
        assertEquals("1", TRApp.getAutoLogoutAfterComplete());

        // A reply that is not a number leaves the flags as they were, and nothing crashes.
        edit("hauler.json", "\"flags\":26", "\"flags\":\"Service unavailable\"");
        // Exceptions thrown on any thread during sign-in are collected instead of ending the run;
        // the old handler comes back in finally so later tests report normally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            login = AppHost.launch();
            fill(login, "12345", "secret", false);
            signInToScreen(login);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(reporter);
        }
        // No thread crashed, and PUSusEnd keeps the "true" set from flags 26.
        assertEquals(List.of(), crashes);
        assertEquals("true", TRApp.getPUSusEnd());
    }

    @Test
    public void listThatDoesNotArriveGivesDataTimeout() throws Exception {
        // A folder in place of the yard list: the stand-in cannot read it and answers 400.
        Path yard = AppHost.data.resolve("yard.jsonl");
        // The yard list file is swapped for a directory of the same name.
        Files.delete(yard);
        Files.createDirectory(yard);
        Activity login = AppHost.launch();
        fill(login, "12345", "secret", false);
        // Sign-in gives up with the data-timeout error and starts no screen.
        assertEquals(ctx.getString(R.string.error_data_timeout), signInToDialog(login));
        assertNull(shadowOf(login).getNextStartedActivity());
        // The button is enabled again for another try.
        assertTrue(login.findViewById(R.id.sign_in).isEnabled());
    }

    @Test
    public void routeLeftRunningIsResumed() throws Exception {
        // An earlier run of the app: signed in, then route 501 was started and left at stop 2.
        Activity first = AppHost.launch();
        fill(first, "12345", "secret", false);
        signInToScreen(first);
        // A current route and link stored directly in TRApp stand for a route that was started and
        // not finished.
        TRApp.setCurrentRoute("501");
        TRApp.setCurrentLink("5012");

        Activity login = AppHost.launch();
        // The next launch finds the stored route and shows the resume dialog before any sign-in.
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(resume.isShowing());
        assertEquals(ctx.getString(R.string.resume_route), shadowOf(resume).getTitle().toString());
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yes on the dialog starts the route screen without a new sign-in; up to 5 s is allowed.
        AppHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 5000);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Act_Route.class.getName(), next.getComponent().getClassName());
        // The resumed flag tells later code that this session did not come from a fresh sign-in.
        assertEquals("true", TRApp.getResumedSession());
        // Building the route screen posts a log_in activity carrying licence "1".
        Robolectric.buildActivity(Act_Route.class, next).setup();
        // The post is sent in the background, so the test polls the server for up to 10 s.
        AppHost.waitFor(() -> !AppHost.server.received("activity").isEmpty(), 10000);
        Map<String, String> act = AppHost.server.received("activity").get(0);
        assertEquals("log_in", act.get("act_type"));
        assertEquals("1", act.get("lic_num"));
    }

    // ---------------------------------------------------------------- helpers

    private static void fill(Activity login, String id, String pass, boolean remember) {
        ((EditText) login.findViewById(R.id.hauler_id)).setText(id);
        ((EditText) login.findViewById(R.id.password)).setText(pass);
        ((CheckBox) login.findViewById(R.id.remember_password)).setChecked(remember);
    }

    /**
     * Reads a TextView's text as a plain String.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> items(Activity a, int id) {
        // Collects every adapter row through toString, the prompt row included.
        Adapter ad = ((Spinner) a.findViewById(id)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) {
            out.add(ad.getItem(i).toString());
        }
        return out;
    }

    /**
     * Rewrites one of the server's data files in place.
     */
    private static void edit(String file, String from, String to) throws Exception {
        Path p = AppHost.data.resolve(file);
        String s = Files.readString(p);
        // Asserting that the text exists makes a mistyped edit fail here instead of changing
        // nothing and letting a later check mislead.
        assertTrue(s.contains(from));
        Files.writeString(p, s.replace(from, to));
    }

    /** Taps sign in and returns the message of the error dialog it brings up. */
    private static String signInToDialog(Activity login) throws Exception {
        // The dialog shown before the tap is kept so the wait can tell a newly opened dialog from
        // a leftover one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.sign_in).performClick();
        // Up to 20 s, because some errors come only after a network call times out.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowOf(d).getMessage().toString();
        // The dialog is dismissed so the next sign-in on the same screen starts clean.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return msg;
    }

    /** Taps sign in and returns the intent of the screen that follows the data load. */
    private static Intent signInToScreen(Activity login) throws Exception {
        // Sign-in, then the data load, run before the next screen starts, hence the 20 s wait.
        login.findViewById(R.id.sign_in).performClick();
        // Peek leaves the intent queued so it can still be taken and returned below.
        AppHost.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null, 20000);
        // A successful sign-in finishes the login screen instead of leaving it on the back stack.
        assertTrue(login.isFinishing());
        return shadowOf(login).getNextStartedActivity();
    }
}
