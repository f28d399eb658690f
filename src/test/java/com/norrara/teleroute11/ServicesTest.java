/*
 * Exercises the services menu reached from the route screen's options menu, and the landfill, fuel
 * stop, break and breakdown screens it opens. The helpers chain as follows: startRoute starts
 * route 502, services clicks menu_services, openFromServices clicks one button, and open builds
 * the next screen. open first asserts the intent targets the expected class, then idles the main
 * looper so work posted during setup has run. Results are checked through acts read from AppHost,
 * result intents and view text. Clocks are advanced by idling the main looper for fixed durations.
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
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Jobs 9-13: the services menu and its landfill, fuel stop, break and breakdown screens. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void servicesMenuOpensEachScreenAndCancelReturns() throws Exception {
        Act_Route route = startRoute();
        // The buttons and screens lists are in the same order, so index i pairs a button with the
        // screen it must open.
        int[] buttons = {R.id.svc_landfill_btn, R.id.svc_fuelstop_btn, R.id.svc_break_btn, R.id.svc_breakdown_btn};
        List<Class<? extends Activity>> screens = List.of(Act_Landfill.class, Act_FuelStop.class, Act_Break.class, Act_Breakdown.class);
        for (int i = 0; i < buttons.length; i++) {
            // A fresh services screen is opened on each pass because each button click finishes
            // it.
            Activity services = services(route);
            services.findViewById(buttons[i]).performClick();
            Activity screen = open(screens.get(i), AppHost.nextIntent(services));
            assertTrue(services.isFinishing());
            assertFalse(screen.isFinishing());
        }
        Activity services = services(route);
        services.findViewById(R.id.svc_cancel_btn).performClick();
        assertTrue(services.isFinishing());
        // Cancel finishes services without starting anything and leaves the route screen running.
        assertNull(shadowOf(services).getNextStartedActivity());
        assertFalse(route.isFinishing());
    }

    @Test
    public void jumpToStopMakesTheChosenStopCurrentOnTheRouteScreen() throws Exception {
        Act_Route route = startRoute();
        // Before the jump the first stop is current.
        assertEquals("5021", TRApp.getCurrentLink());
        Activity services = services(route);
        services.findViewById(R.id.svc_jumptostop_btn).performClick();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView stops = list.getListView();
        // The jump dialog lists all three stops with "n) name" labels, in stop order.
        assertEquals(3, stops.getCount());
        assertEquals("1) Cedar Clinic", stops.getItemAtPosition(0).toString());
        assertEquals("3) Willow Motel", stops.getItemAtPosition(2).toString());

        // Picking item 2 sets the current link to 5023 at once, then services finishes and reopens
        // the route screen.
        shadowOf(list).clickOnItem(2);
        assertEquals("5023", TRApp.getCurrentLink());
        assertTrue(services.isFinishing());
        Act_Route jumped = open(Act_Route.class, AppHost.nextIntent(services));
        View row = ((LinearLayout) jumped.findViewById(R.id.r_list)).getChildAt(2);
        assertEquals(R.drawable.route_stop_list_active, shadowOf(row.getBackground()).getCreatedFromResId());

        // The pickup goes against the jumped-to stop: stop_num 3, customer 7103.
        jumped.findViewById(R.id.r_pickedup).performClick();
        Map<String, String> pickup = AppHost.waitForActs("pickup", 1).get(0);
        assertEquals("5023", pickup.get("link_id"));
        assertEquals("3", pickup.get("stop_num"));
        assertEquals("7103", pickup.get("customer_id"));
    }

    @Test
    public void landfillNeedsStationAndPunchesThenRecordsVisitInRouteMode() throws Exception {
        Activity landfill = openFromServices(startRoute(), R.id.svc_landfill_btn, Act_Landfill.class);
        // Saving with nothing filled shows one message that names both the missing landfill and
        // the missing punches.
        landfill.findViewById(R.id.landfill_save).performClick();
        String error = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(error, error.contains("Select a landfill") && error.contains("must both be punched"));

        // The returned arrival punch is compared with time_in below.
        String arrived = fillLandfill(landfill);
        landfill.findViewById(R.id.landfill_save).performClick();

        Map<String, String> act = AppHost.waitForActs("landfill", 1).get(0);
        assertEquals("302", act.get("station"));
        assertEquals(arrived, act.get("time_in"));
        // The 25.5 weight is sent as 2550.0 and the 40.50 cost as 4050.0. The ticket typed as T-77
        // arrives in txt as "LBST-77".
        assertEquals("2550.0", act.get("weight"));
        assertEquals("4050.0", act.get("sub_type_1"));
        assertEquals("-1", act.get("sub_type_2"));
        assertEquals("LBST-77", act.get("txt"));
        assertEquals("Scale 2", act.get("note"));
        // Route mode: the landfill belongs to no customer, and no result goes back.
        assertEquals("0", act.get("customer_id"));
        assertEquals("502", act.get("route_id"));
        assertTrue(landfill.isFinishing());
        // Route mode sets no result, so the code stays RESULT_CANCELED with no intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(landfill).getResultCode());
        assertNull(shadowOf(landfill).getResultIntent());
    }

    @Test
    public void landfillForWorkOrderReturnsResultExtras() throws Exception {
        // The work-order path uses truck and driver position 2. Clicking the first child of row 1
        // selects the work order that the acts later show as 9002.
        Activity roles = AppHost.signIn();
        ((Spinner) roles.findViewById(R.id.truck_spinner)).setSelection(2);
        ((Spinner) roles.findViewById(R.id.driver_spinner)).setSelection(2);
        roles.findViewById(R.id.rs_workorder_btn).performClick();
        Activity wo = open(Act_Workorder.class, AppHost.nextIntent(roles));
        LinearLayout rows = wo.findViewById(R.id.w_list);
        ((LinearLayout) rows.getChildAt(1)).getChildAt(0).performClick();
        wo.findViewById(R.id.w_start).performClick();
        wo.findViewById(R.id.w_landfill).performClick();
        Activity landfill = open(Act_Landfill.class, AppHost.nextIntent(wo));

        String arrived = fillLandfill(landfill);
        landfill.findViewById(R.id.landfill_save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(landfill).getResultCode());
        Intent result = shadowOf(landfill).getResultIntent();
        // tme_in holds only characters 11 to 15 of the arrival punch. The other extras keep the
        // typed values: weight 25.5, ticket T-77 and cost 40.5 without its trailing zero.
        assertEquals(arrived.substring(11, 16), result.getStringExtra("tme_in"));
        assertEquals("25.5", result.getStringExtra("weight"));
        assertEquals("T-77", result.getStringExtra("ticket"));
        assertEquals("40.5", result.getStringExtra("cost"));
        Map<String, String> act = AppHost.waitForActs("landfill", 1).get(0);
        // The act is tied to work order 9002 and its customer 7202 instead of customer 0.
        assertEquals("9002", act.get("workorder_id"));
        assertEquals("7202", act.get("customer_id"));
    }

    /** On a phone whose numbers use a decimal comma, the calculated total is still sent. */
    @Test
    @Config(qualifiers = "de")
    public void fuelStopSendsChosenStationAndAmounts() throws Exception {
        // Under the "de" locale, values are still typed with a dot, and the total shown must use a
        // dot as well.
        Activity fuel = openFromServices(startRoute(), R.id.svc_fuelstop_btn, Act_FuelStop.class);
        ((Spinner) fuel.findViewById(R.id.fs_select_station)).setSelection(2);
        fuel.findViewById(R.id.arrived_fuelstop).performClick();
        fuel.findViewById(R.id.fs_departed_station).performClick();
        type(fuel, R.id.fs_truck_miles, "1234.5");
        type(fuel, R.id.fs_gallons_pumped, "10");
        type(fuel, R.id.fs_unit_price, "3.499");
        // A null value only moves focus to the miles field. The total appears after this, so the
        // calculation follows the focus change.
        type(fuel, R.id.fs_truck_miles, null);
        // 10 gallons × 3.499 = 34.99.
        assertEquals("34.99", text(fuel, R.id.fs_total_cost));
        fuel.findViewById(R.id.fs_save).performClick();

        Map<String, String> act = AppHost.waitForActs("fuel_stop", 1).get(0);
        assertEquals("402", act.get("station"));
        // The act carries 10 gallons as 1000.0, the 3.499 price as 3499.0 and 1234.5 miles as
        // 123450.0. Position 2 of the station spinner is station 402.
        assertEquals("1000.0", act.get("fuel_pumped"));
        assertEquals("3499.0", act.get("fuel_cost"));
        assertEquals("123450.0", act.get("truck_od"));
        assertTrue(fuel.isFinishing());
    }

    @Test
    public void fuelCalculationFillsTheOneEmptyFieldFromTheOtherTwo() throws Exception {
        Activity fuel = openFromServices(startRoute(), R.id.svc_fuelstop_btn, Act_FuelStop.class);
        // gallons and price give the total, rounded to two places
        type(fuel, R.id.fs_gallons_pumped, "10");
        type(fuel, R.id.fs_unit_price, "3.499");
        type(fuel, R.id.fs_truck_miles, null);
        // 10 × 3.499 = 34.99, to two places.
        assertEquals("34.99", text(fuel, R.id.fs_total_cost));
        // with all three filled nothing is recalculated
        type(fuel, R.id.fs_gallons_pumped, "12");
        type(fuel, R.id.fs_truck_miles, null);
        // With all three fields filled, changing the gallons to 12 leaves the total at 34.99.
        assertEquals("34.99", text(fuel, R.id.fs_total_cost));

        // price and total give the gallons once the gallons are cleared
        type(fuel, R.id.fs_unit_price, "3.50");
        type(fuel, R.id.fs_total_cost, "25.00");
        type(fuel, R.id.fs_gallons_pumped, "");
        type(fuel, R.id.fs_truck_miles, null);
        // 25.00 / 3.50 = 7.142…, shown as 7.14.
        assertEquals("7.14", text(fuel, R.id.fs_gallons_pumped));

        // gallons and total give the price once the price is cleared
        type(fuel, R.id.fs_gallons_pumped, "8");
        type(fuel, R.id.fs_total_cost, "30");
        type(fuel, R.id.fs_unit_price, "");
        type(fuel, R.id.fs_truck_miles, null);
        // 30 / 8 = 3.75.
        assertEquals("3.75", text(fuel, R.id.fs_unit_price));

        // a number still being typed gives nothing to calculate from
        type(fuel, R.id.fs_unit_price, ".");
        type(fuel, R.id.fs_total_cost, "");
        type(fuel, R.id.fs_truck_miles, null);
        // A lone "." is not a number, so the cleared total stays empty.
        assertEquals("", text(fuel, R.id.fs_total_cost));
    }

    @Test
    public void breakStartsClockAndEndRecordsBothActivities() throws Exception {
        Activity brk = openFromServices(startRoute(), R.id.svc_break_btn, Act_Break.class);
        View start = brk.findViewById(R.id.break_start_btn);
        View end = brk.findViewById(R.id.break_end_btn);
        // End is hidden until the break has started.
        assertEquals(View.GONE, end.getVisibility());
        start.performClick();
        assertEquals(View.GONE, start.getVisibility());
        assertEquals(View.VISIBLE, end.getVisibility());
        // The start time shows as two pairs of digits. In route mode break_start carries customer
        // 0.
        assertTrue(text(brk, R.id.break_started_timer).matches("\\d\\d:\\d\\d"));
        assertEquals("0", AppHost.waitForActs("break_start", 1).get(0).get("customer_id"));

        // One tick a second, counted from the first at the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58));
        assertEquals("00:59", text(brk, R.id.break_end_timer));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:00", text(brk, R.id.break_end_timer));

        end.performClick();
        Map<String, String> act = AppHost.waitForActs("break_end", 1).get(0);
        // In route mode break_end carries work order 0.
        assertEquals("0", act.get("workorder_id"));
        assertTrue(brk.isFinishing());
    }

    @Test
    public void breakLeftByCancelStopsItsClock() throws Exception {
        // For a break, the clock checked is break_end_timer and the act that must not appear is
        // break_end.
        leftByCancelStopsClock(Act_Break.class, R.id.svc_break_btn, R.id.break_start_btn, R.id.break_cancel_btn,
                R.id.break_end_timer, "break_end");
    }

    @Test
    public void breakdownNeedsResolutionNoteBeforeTruckFixed() throws Exception {
        Activity bd = openFromServices(startRoute(), R.id.svc_breakdown_btn, Act_Breakdown.class);
        EditText note = bd.findViewById(R.id.breakdown_note_txt);
        // Notify records this note as breakdown_start, clears the field, swaps notify for
        // truck-fixed and shows the start time.
        note.setText("Flat tire");
        bd.findViewById(R.id.breakdown_notify_btn).performClick();
        assertEquals("Flat tire", AppHost.waitForActs("breakdown_start", 1).get(0).get("note"));
        assertEquals(View.GONE, bd.findViewById(R.id.breakdown_notify_btn).getVisibility());
        assertEquals(View.VISIBLE, bd.findViewById(R.id.breakdown_truck_fixed).getVisibility());
        assertEquals("", note.getText().toString());
        assertTrue(text(bd, R.id.breakdown_started).matches("\\d\\d:\\d\\d"));

        bd.findViewById(R.id.breakdown_truck_fixed).performClick();
        // Truck-fixed with an empty note shows the resolution error and keeps the screen open.
        assertEquals(bd.getString(R.string.breakdown_resolution_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(bd.isFinishing());

        note.setText("Tire changed");
        bd.findViewById(R.id.breakdown_truck_fixed).performClick();
        assertEquals("Tire changed", AppHost.waitForActs("breakdown_end", 1).get(0).get("note"));
        assertTrue(bd.isFinishing());
        assertNull(shadowOf(bd).getNextStartedActivity());
        // A fixed truck finishes the screen without opening another one or cancelling the route.
        assertTrue(AppHost.acts("route_canceled").isEmpty());
    }

    @Test
    public void breakdownEndRouteCancelsRouteAndOpensRoleSelection() throws Exception {
        Activity bd = openFromServices(startRoute(), R.id.svc_breakdown_btn, Act_Breakdown.class);
        bd.findViewById(R.id.breakdown_notify_btn).performClick();
        ((EditText) bd.findViewById(R.id.breakdown_note_txt)).setText("Towed to yard");
        // Ending the route from a breakdown records breakdown_end with the note and route_canceled
        // for 502, then opens role selection.
        bd.findViewById(R.id.breakdown_end_route).performClick();

        assertEquals(Act_RoleSelection.class.getName(), AppHost.nextIntent(bd).getComponent().getClassName());
        assertTrue(bd.isFinishing());
        assertEquals("Towed to yard", AppHost.waitForActs("breakdown_end", 1).get(0).get("note"));
        assertEquals("502", AppHost.waitForActs("route_canceled", 1).get(0).get("route_id"));
    }

    @Test
    public void breakdownLeftByCancelStopsItsClock() throws Exception {
        // For a breakdown, the clock checked is breakdown_currenttime and the act that must not
        // appear is breakdown_end.
        leftByCancelStopsClock(Act_Breakdown.class, R.id.svc_breakdown_btn, R.id.breakdown_notify_btn,
                R.id.breakdown_cancel_btn, R.id.breakdown_currenttime, "breakdown_end");
    }

    /** Starts the screen's clock, leaves by cancel and ends the screen as Android would: the clock stops. */
    private <T extends Activity> void leftByCancelStopsClock(Class<T> cls, int open, int start, int cancel, int clock,
                                                             String endAct) throws Exception {
        Activity services = services(startRoute());
        services.findViewById(open).performClick();
        // The controller is kept so that the lifecycle can be driven after cancel.
        ActivityController<T> screen = Robolectric.buildActivity(cls, AppHost.nextIntent(services)).setup();
        T a = screen.get();
        a.findViewById(start).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Cancel only marks the activity finishing. Robolectric does not advance the lifecycle by
        // itself, so pause, stop and destroy are run below.
        a.findViewById(cancel).performClick();
        assertTrue(a.isFinishing());
        screen.pause().stop().destroy();
        String shown = text(a, clock);
        // 90 more seconds on the main looper must leave the clock text unchanged, and no end act
        // may be recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(shown, text(a, clock));
        assertTrue(AppHost.acts(endAct).isEmpty());
    }

    /** Route 502 started with Truck 101 and Alex Brown. */
    private Act_Route startRoute() throws Exception {
        Activity roles = AppHost.signIn();
        ((Spinner) roles.findViewById(R.id.truck_spinner)).setSelection(1);
        ((Spinner) roles.findViewById(R.id.driver_spinner)).setSelection(1);
        ((Spinner) roles.findViewById(R.id.route_spinner)).setSelection(2);
        roles.findViewById(R.id.route_start_btn).performClick();
        // open also asserts that the start button aimed at Act_Route.
        Act_Route route = open(Act_Route.class, AppHost.nextIntent(roles));
        AppHost.waitForActs("route_start", 1);
        return route;
    }

    private static Activity services(Act_Route route) throws Exception {
        // Simulates choosing the services item from the route screen's options menu.
        shadowOf(route).clickMenuItem(R.id.menu_services);
        return open(Act_Services.class, AppHost.nextIntent(route));
    }

    private static <T extends Activity> T openFromServices(Act_Route route, int button, Class<T> cls) throws Exception {
        Activity services = services(route);
        services.findViewById(button).performClick();
        return open(cls, AppHost.nextIntent(services));
    }

    /** North Transfer Station, both punches, cost 40.50, weight 25.5, ticket T-77; returns the arrival punch. */
    private static String fillLandfill(Activity landfill) {
        ((Spinner) landfill.findViewById(R.id.select_landfill)).setSelection(2);
        // Spinner position 2 is the station named in the method comment. The arrival checkbox
        // label gains the punch when it is clicked.
        CheckBox arrived = landfill.findViewById(R.id.arrived_landfill);
        arrived.performClick();
        landfill.findViewById(R.id.departed_landfill).performClick();
        ((EditText) landfill.findViewById(R.id.landfill_cost)).setText("40.50");
        ((EditText) landfill.findViewById(R.id.tip_weight)).setText("25.5");
        ((EditText) landfill.findViewById(R.id.ticket_number)).setText("T-77");
        ((EditText) landfill.findViewById(R.id.landfill_note)).setText("Scale 2");
        String label = arrived.getText().toString();
        // Returns everything after the first " - " in the arrival label.
        return label.substring(label.indexOf(" - ") + 3);
    }

    /** Taps the field (the one left loses focus) and types the text, if any. */
    private static void type(Activity a, int id, String value) {
        EditText field = a.findViewById(id);
        // Asserted because a field that fails to take focus leaves the previous field focused, and
        // no calculation would follow.
        assertTrue(field.requestFocus());
        if (value != null) {
            field.setText(value);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
        // Fails at once if the click opened a different screen than expected.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs main-thread work posted during setup before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }
}
