/*
 * Drives the running-route screen under Robolectric against route 502 and its three stops. Each
 * test starts AppHost, signs in through startRoute and builds Act_Route from the intent the role
 * screen fired. Assertions read each stop row of r_list by its tag and by the drawable resource
 * its background was created from, and read acts recorded through AppHost as maps of field names
 * to strings. The relaunch test stops and restarts AppHost partway through, then checks that the
 * resumed screen rebuilds the picked-up and current stops.
 */
package com.norrara.teleroute11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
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

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Job 6: running route 502 "Tuesday South" (stops 5021-5023) on Act_Route. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    @Before
    public void setUp() throws Exception {
        // Paired with AppHost.stop in tearDown, so each test opens and closes its own host before
        // any screen is built.
        AppHost.start();
        // Granted before any activity is built, so every screen the tests start already holds fine
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void listsStopsInOrderPicksUpSelectedStopAndEndsRoute() throws Exception {
        Act_Route route = startRoute();
        LinearLayout list = route.findViewById(R.id.r_list);
        // One row per stop of route 502, in stop order.
        assertEquals(3, list.getChildCount());
        String[] names = {"Cedar Clinic", "Birch Bakery", "Willow Motel"};
        for (int i = 0; i < 3; i++) {
            // Each row is tagged with its link id: for i = 1 the tag is "502" + 2 = "5022".
            assertEquals("502" + (i + 1), list.getChildAt(i).getTag());
            assertTrue(((TextView) list.getChildAt(i)).getText().toString().startsWith((i + 1) + ") " + names[i]));
        }
        // At start the first stop is the selected one.
        assertEquals(R.drawable.route_stop_list_active, background(list, 1));

        // Clicking row index 1 selects stop 2. Stop 1 goes back to the plain item drawable, and
        // the new selection shows on row 2.
        list.getChildAt(1).performClick();
        assertEquals(R.drawable.route_stop_list_item, background(list, 1));
        assertEquals(R.drawable.route_stop_list_active, background(list, 2));
        // The pickup is recorded against the selected stop 2 (link 5022, customer 7102).
        // Afterwards row 2 shows picked up and the selection moves on to stop 3.
        route.findViewById(R.id.r_pickedup).performClick();

        Map<String, String> pickup = AppHost.waitForActs("pickup", 1).get(0);
        assertEquals("502", pickup.get("route_id"));
        assertEquals("5022", pickup.get("link_id"));
        assertEquals("2", pickup.get("stop_num"));
        assertEquals("7102", pickup.get("customer_id"));
        assertEquals(R.drawable.route_stop_list_pickedup, background(list, 2));
        assertEquals(R.drawable.route_stop_list_active, background(list, 3));

        // Ending the route opens role selection, finishes the route screen and records a route_end
        // act for route 502.
        route.findViewById(R.id.r_end_route).performClick();
        assertEquals(Act_RoleSelection.class.getName(), AppHost.nextIntent(route).getComponent().getClassName());
        assertTrue(route.isFinishing());
        assertEquals("502", AppHost.waitForActs("route_end", 1).get(0).get("route_id"));
    }

    @Test
    public void notOutAndExtraTrashRecordAgainstTheSelectedStop() throws Exception {
        Act_Route route = startRoute();
        LinearLayout list = route.findViewById(R.id.r_list);
        list.getChildAt(2).performClick();
        route.findViewById(R.id.r_not_out).performClick();
        assertEquals("5023", AppHost.waitForActs("not_out", 1).get(0).get("link_id"));
        // The last stop keeps the selection and shows its outcome.
        assertEquals(R.drawable.route_stop_list_not_pu, background(list, 3));
        // TRApp.getCurrentLink stays on 5023 because there is no later stop to move to.
        assertEquals("5023", TRApp.getCurrentLink());

        list.getChildAt(0).performClick();
        route.findViewById(R.id.r_extra_trash).performClick();
        // Items 0 and 1 are both checked before OK, so two extra_trash acts are expected.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        List<Map<String, String>> extra = AppHost.waitForActs("extra_trash", 2);
        // The order of the acts is not asserted, so the values are sorted first. Items 0 and 1
        // come back as sub_type_1 "1" and "2".
        assertEquals("1,2", extra.stream().map(m -> m.get("sub_type_1")).sorted().collect(Collectors.joining(",")));
        for (Map<String, String> m : extra) {
            assertEquals("5021", m.get("link_id"));
        }
        // r_data lists the label of each chosen item, each followed by a newline.
        assertEquals("Extra bag\nBulky item\n", ((TextView) route.findViewById(R.id.r_data)).getText().toString());
    }

    @Test
    public void relaunchResumesRunningRouteAtStoredStop() throws Exception {
        Act_Route route = startRoute();
        // The pickup at stop 1 moves the selection to stop 2, and the row click below then
        // overrides it with stop 3.
        route.findViewById(R.id.r_pickedup).performClick();
        AppHost.waitForActs("pickup", 1);
        // The driver goes to stop 3 before stop 2.
        ((LinearLayout) route.findViewById(R.id.r_list)).getChildAt(2).performClick();

        // The process goes away with the route still running; the driver starts the app again.
        AppHost.stop();
        // The new host has to come up before launch, which returns the login screen.
        AppHost.start();
        Activity login = AppHost.launch();
        // Polls for up to 5000 ms until the resume prompt is shown.
        AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        AlertDialog resume = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.resume_route_desc), shadowOf(resume).getMessage().toString());
        // Accepting the prompt makes login fire the intent that builds the resumed Act_Route.
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Act_Route resumed = Robolectric.buildActivity(Act_Route.class, AppHost.nextIntent(login)).setup().get();
        LinearLayout list = resumed.findViewById(R.id.r_list);
        // Stop 1 keeps its pickup, skipped stop 2 stays plain, and stop 3 is current from the
        // stored link 5023.
        assertEquals(R.drawable.route_stop_list_pickedup, background(list, 1));
        assertEquals(R.drawable.route_stop_list_item, background(list, 2));
        assertEquals(R.drawable.route_stop_list_active, background(list, 3));
        assertEquals("5023", TRApp.getCurrentLink());
        // The relaunch also records one log_in act.
        AppHost.waitForActs("log_in", 1);
    }

    /** Sign in as hauler 12345 and start route 502 with Truck 101 and Alex Brown. */
    private Act_Route startRoute() throws Exception {
        // The spinner positions 1, 1 and 2 select the truck, driver and route named in the method
        // comment.
        Activity roles = AppHost.signIn();
        ((Spinner) roles.findViewById(R.id.truck_spinner)).setSelection(1);
        ((Spinner) roles.findViewById(R.id.driver_spinner)).setSelection(1);
        ((Spinner) roles.findViewById(R.id.route_spinner)).setSelection(2);
        roles.findViewById(R.id.route_start_btn).performClick();
        // Built from the intent route_start_btn fired. Waiting for route_start means later act
        // counts start from a known point.
        Act_Route route = Robolectric.buildActivity(Act_Route.class, AppHost.nextIntent(roles)).setup().get();
        AppHost.waitForActs("route_start", 1);
        return route;
    }

    /** Res id of the drawable behind stop n (1-based). */
    private static int background(LinearLayout list, int stop) {
        // Stop is 1-based, so stop 3 reads child index 2. getCreatedFromResId is the resource id
        // Robolectric recorded when the drawable was inflated.
        View row = list.getChildAt(stop - 1);
        return shadowOf(row.getBackground()).getCreatedFromResId();
    }
}
