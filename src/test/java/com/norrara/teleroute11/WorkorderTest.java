/*
 * Drives the work-order screen in portrait and checks each action three ways: the activity records
 * that AppHost.server receives, the Events and Workorders rows in the local database, and the
 * views on the screen. Each test calls openWorkorders first, which keeps the controller in screen
 * so tearDown can pause it before AppHost.stop. Taps go through click and answerList, which idle
 * the main looper afterwards so posted work has run before the asserts. select only clicks and
 * does not idle. Records of one type pile up over a test, so sent asks for the count-th one rather
 * than the latest.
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
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Job 8, the actions on the work-order screen (portrait), from sign-in on. */
@RunWith(RobolectricTestRunner.class)
public class WorkorderTest {
    /**
     * Null until openWorkorders runs; tearDown pauses the screen only when this has been set.
     */
    private ActivityController<Act_Workorder> screen;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        // A test that fails before opening the screen leaves this null, and tearDown must still
        // reach AppHost.stop.
        if (screen != null) {
            screen.pause(); // stops the screen's timers, as leaving it would
        }
        AppHost.stop();
    }

    @Test
    public void startPauseCancelCompleteAndDone() throws Exception {
        Act_Workorder wo = openWorkorders();
        LinearLayout list = wo.findViewById(R.id.w_list);
        // The data gives today's list two rows, 9001 and 9002.
        assertEquals(2, list.getChildCount());
        assertTrue(wo.findViewById(R.id.w_start).isShown());
        // Start is shown but stays disabled until a row is selected.
        assertFalse(wo.findViewById(R.id.w_start).isEnabled());

        select(wo, "9001");
        assertTrue(wo.findViewById(R.id.w_start).isEnabled());
        click(wo, R.id.w_start);
        // The index is 1-based over every wo_start received so far, which is why the later starts
        // in this test ask for 2 and 3.
        Map<String, String> start = sent("wo_start", 1);
        assertEquals("9001", start.get("workorder_id"));
        assertEquals("7201", start.get("customer_id"));
        assertEquals("202", start.get("driver_id"));
        assertEquals("102", start.get("truck_id"));
        assertEquals("9001", TRApp.getCurrentWO());
        assertEquals("started", event("9001", "action"));
        assertTrue(wo.findViewById(R.id.w_complete).isShown());
        assertTrue(wo.findViewById(R.id.w_action_container).isShown());

        // one work order at a time: another one cannot be started meanwhile
        select(wo, "9002");
        assertFalse(wo.findViewById(R.id.w_start).isEnabled());
        select(wo, "9001");

        click(wo, R.id.w_pause);
        assertEquals("9001", sent("wo_pause", 1).get("workorder_id"));
        assertEquals("paused", event("9001", "action"));
        // Pause clears the current order, so "0" marks that none is started.
        assertEquals("0", TRApp.getCurrentWO());
        assertFalse(wo.findViewById(R.id.w_pause).isShown());

        select(wo, "9001");
        click(wo, R.id.w_start);
        // This is the second wo_start record because the first one from 9001 stays in the received
        // list.
        sent("wo_start", 2);
        click(wo, R.id.w_cancel);
        assertEquals("9001", sent("wo_cancel", 1).get("workorder_id"));
        assertEquals("", event("9001", "action"));
        assertEquals("0", TRApp.getCurrentWO());

        select(wo, "9002");
        // After the cancel no order is current, so 9002 can now be started.
        assertTrue(wo.findViewById(R.id.w_start).isEnabled());
        click(wo, R.id.w_start);
        sent("wo_start", 3);
        click(wo, R.id.w_complete);
        assertEquals("9002", sent("wo_complete", 1).get("workorder_id"));
        assertEquals("complete", event("9002", "action"));
        assertEquals("1", query("SELECT completed FROM Workorders WHERE workorder_id = ?", "9002"));
        assertEquals("0", TRApp.getCurrentWO());

        // The done button leads back to role selection and finishes this screen.
        click(wo, R.id.w_complete_btn);
        started(wo, Act_RoleSelection.class);
        assertTrue(wo.isFinishing());
    }

    @Test
    public void containerYardsExtrasNoteAndChange() throws Exception {
        // 9002 also puts the container in yard 2 (East Yard) here
        Path f = AppHost.data.resolve("work_order.jsonl");
        // The file is rewritten before openWorkorders, because sign-in reads it. With act_dst_yrd
        // set to 2, 9002 gets a put-in-yard step.
        Files.writeString(f, Files.readString(f).replace("\"act_landfill\":1,\"act_dst_yrd\":0", "\"act_landfill\":1,\"act_dst_yrd\":2"));
        Act_Workorder wo = openWorkorders();
        select(wo, "9002");
        click(wo, R.id.w_start);
        sent("wo_start", 1);

        click(wo, R.id.w_cnt_dropped);
        assertEquals("9002", sent("wo_cnt_dropped", 1).get("workorder_id"));
        // Each container step disables its button once it is sent, so the same step cannot be sent
        // twice.
        assertFalse(wo.findViewById(R.id.w_cnt_dropped).isEnabled());
        click(wo, R.id.w_cnt_serviced);
        assertEquals("9002", sent("wo_cnt_serviced", 1).get("workorder_id"));
        assertFalse(wo.findViewById(R.id.w_cnt_serviced).isEnabled());
        assertEquals("1|1", query("SELECT evt_dropped || '|' || evt_serviced FROM Workorders WHERE workorder_id = ?", "9002"));

        click(wo, R.id.w_pull_yard);
        answerList("Main Yard");
        // sub_type_1 carries the chosen yard's number: Main Yard sends 1 here and East Yard sends
        // 2 below.
        assertEquals("1", sent("wo_pull_yard", 1).get("sub_type_1"));
        click(wo, R.id.w_place_yard);
        answerList("East Yard");
        assertEquals("2", sent("wo_put_yard", 1).get("sub_type_1"));
        assertEquals("1|1", query("SELECT evt_src_yrd || '|' || evt_dst_yrd FROM Workorders WHERE workorder_id = ?", "9002"));
        assertFalse(wo.findViewById(R.id.w_pull_yard).isEnabled());
        assertFalse(wo.findViewById(R.id.w_place_yard).isEnabled());

        // Overweight checked and the dialog cancelled: reopened, it is not saved with Relocation.
        click(wo, R.id.w_extras_button);
        AlertDialog extras = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the first item and then cancels. The Relocation answer below must then carry only
        // "2", and the note gains only the Relocation line.
        shadowOf(extras).clickOnItem(0);
        extras.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        click(wo, R.id.w_extras_button);
        answerList("Relocation");
        Map<String, String> extra = sent("extra_trash", 1);
        assertEquals("2", extra.get("sub_type_1"));
        assertEquals("9002", extra.get("workorder_id"));

        click(wo, R.id.w_add_note);
        assertTrue(wo.findViewById(R.id.w_note_cont).isShown());
        assertFalse(wo.findViewById(R.id.w_add_note).isEnabled());
        click(wo, R.id.w_note_save); // empty: nothing saved, the panel stays
        assertTrue(wo.findViewById(R.id.w_note_cont).isShown());
        ((EditText) wo.findViewById(R.id.w_note_text)).setText("Gate code 4411");
        click(wo, R.id.w_note_save);
        assertEquals("Gate code 4411", sent("wo_note", 1).get("note"));
        assertFalse(wo.findViewById(R.id.w_note_cont).isShown());
        assertTrue(wo.findViewById(R.id.w_add_note).isEnabled());

        click(wo, R.id.w_change_container);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        RadioButton empty = d.findViewById(R.id.chg_cnt_lbl_2);
        assertEquals("Empty NewSite", empty.getText().toString());
        empty.performClick();
        ((EditText) d.findViewById(R.id.chg_cnt_new_cnt)).setText("RO-2099");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The change note is the chosen label, a space, then the new container number.
        assertEquals("Empty NewSite RO-2099", sent("wo_cnt_change", 1).get("note"));

        // Each action appends one line in the order taken. The note and the container change get
        // the "Note: " and "Cnt Chg: " prefixes, and the same text lands in Events and in w_data.
        String note = "Container Dropped\nContainer Serviced\nPulled from Yard\nPut in Yard\nRelocation\n"
                + "Note: Gate code 4411\nCnt Chg: Empty NewSite RO-2099\n";
        assertEquals(note, event("9002", "note"));
        assertEquals(note, text(wo, R.id.w_data).getText().toString());
        assertEquals(1, acts("wo_note").size());
    }

    @Test
    public void pictureIsStoredQueuedAndSent() throws Exception {
        Act_Workorder wo = openWorkorders();
        // Permissions are granted before the tap so the capture intent is started for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Without an activity answering ACTION_IMAGE_CAPTURE, the camera intent would have nothing
        // to resolve to.
        installApp("com.example.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        select(wo, "9001");
        click(wo, R.id.w_start);
        sent("wo_start", 1);

        click(wo, R.id.w_take_picture);
        ShadowActivity.IntentForResult camera = forResult(wo, MediaStore.ACTION_IMAGE_CAPTURE);
        // The test writes the photo to the output Uri the screen handed out, the way a camera app
        // would.
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (OutputStream os = wo.getContentResolver().openOutputStream(out)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        // The result carries no data intent, so the screen has to read the picture from its own
        // output Uri.
        shadowOf(wo).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The picture is queued as one unsent image before any upload finishes.
        assertEquals(1, new Obj_Images(wo).getNumberOfUnsent());
        Map<String, String> act = sent("wo_picture", 1);
        assertEquals("9001", act.get("workorder_id"));
        AppHost.waitFor(() -> !AppHost.server.received("image").isEmpty(), 10000);
        Map<String, String> img = AppHost.server.received("image").get(0);
        // The image upload is tied to its activity record by the same img_unique_id. Its tme_in
        // equals the activity's time_in.
        assertEquals(act.get("img_unique_id"), img.get("img_unique_id"));
        assertEquals(act.get("time_in"), img.get("tme_in"));
        // The uploaded file is looked up by img_file in the "out" directory beside AppHost.data.
        byte[] jpeg = Files.readAllBytes(AppHost.data.resolveSibling("out").resolve(img.get("img_file")));
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the stored file is a JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // The queue drains to zero once the upload has gone through.
        AppHost.waitFor(() -> new Obj_Images(wo).getNumberOfUnsent() == 0, 5000);
        assertEquals("Picture Taken\n", event("9001", "note"));
        assertEquals("Picture Taken\n", text(wo, R.id.w_data).getText().toString());
    }

    @Test
    public void navigateAndLandfill() throws Exception {
        Act_Workorder wo = openWorkorders();
        select(wo, "9002");
        click(wo, R.id.w_navigate_btn); // no Google Maps on the phone: nothing happens
        assertNull(shadowOf(wo).getNextStartedActivity());
        assertTrue(wo.findViewById(R.id.w_navigate_btn).isShown());

        // The filter matches the ACTION_VIEW intent with the google.navigation scheme, so the maps
        // app is found this time.
        IntentFilter nav = new IntentFilter(Intent.ACTION_VIEW);
        nav.addDataScheme("google.navigation");
        installApp("com.google.android.apps.maps", nav);
        click(wo, R.id.w_navigate_btn);
        Intent maps = shadowOf(wo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("google.navigation:q=42.1700,-72.5700", maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // While navigating, the button swaps for its off counterpart.
        assertTrue(wo.findViewById(R.id.w_navigate_off_btn).isShown());
        assertFalse(wo.findViewById(R.id.w_navigate_btn).isShown());

        click(wo, R.id.w_start);
        sent("wo_start", 1);
        assertNull(shadowOf(wo).getNextStartedActivity()); // already navigating there
        click(wo, R.id.w_landfill);
        // Act_Landfill is matched by its class name, since it is started with an explicit
        // component.
        ShadowActivity.IntentForResult forResult = forResult(wo, Act_Landfill.class.getName());
        // The landfill screen is built from the very intent the work-order screen started, so it
        // sees what that screen passed.
        Act_Landfill lf = Robolectric.buildActivity(Act_Landfill.class, forResult.intent).setup().get();
        pick(lf, R.id.select_landfill, "County Landfill");
        click(lf, R.id.arrived_landfill);
        click(lf, R.id.departed_landfill);
        ((EditText) lf.findViewById(R.id.landfill_cost)).setText("25.50");
        ((EditText) lf.findViewById(R.id.tip_weight)).setText("1200");
        ((EditText) lf.findViewById(R.id.ticket_number)).setText("T-77");
        click(lf, R.id.landfill_save);
        assertEquals(Activity.RESULT_OK, shadowOf(lf).getResultCode());
        // Hands the landfill screen's result back, as returning from it would.
        shadowOf(wo).receiveResult(forResult.intent, shadowOf(lf).getResultCode(), shadowOf(lf).getResultIntent());

        Map<String, String> landfill = sent("landfill", 1);
        assertEquals("9002", landfill.get("workorder_id"));
        assertEquals("301", landfill.get("station"));
        // Characters 11 to 15 of time_in are the hour and minute, so a time_in ending " 14:05:33"
        // gives "Landfill: 14:05". The typed 1200 and 25.50 come back as 1200.0 and 25.5, printed
        // as numbers.
        String note = "Landfill: " + landfill.get("time_in").substring(11, 16) + "\n    Weight: 1200.0LBS\n"
                + "    Ticket: T-77\n    Cost: $25.5\n";
        assertEquals(note, text(wo, R.id.w_data).getText().toString());
        assertEquals(note, event("9002", "note"));
        assertEquals("1", query("SELECT evt_landfill FROM Workorders WHERE workorder_id = ?", "9002"));
        // After the landfill visit the LandfillForWO setting is left at "false".
        assertEquals("false", new Util_GlobalSettings(wo).getGlobalSetting("LandfillForWO"));
    }

    // ------------------------------------------------------------------ helpers

    /** Sign-in, truck "Roll-Off 102" and driver "Sam Green", then the work-order button. */
    private Act_Workorder openWorkorders() throws Exception {
        screen = AppHost.workOrders();
        return screen.get();
    }

    /** The intent that opens the next screen (skipping others, e.g. the permission prompt). */
    private static Intent started(Activity a, Class<?> next) throws Exception {
        // A one-element array lets the lambda hand the matching intent out.
        Intent[] found = new Intent[1];
        AppHost.waitFor(() -> {
            // Each poll removes one started intent, so the ones that don't match (such as a
            // permission prompt) are used up and dropped.
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(next.getName())) {
                found[0] = i;
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    private static void click(Activity a, int id) {
        // performClick returns true only when a click listener ran, so this also checks that the
        // view reacts to taps.
        assertTrue(a.findViewById(id).performClick());
        // Runs the work the click posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView text(Activity a, int id) {
        return a.findViewById(id);
    }

    private static void pick(Activity a, int spinnerId, String name) {
        Spinner s = a.findViewById(spinnerId);
        for (int i = 0; i < s.getCount(); i++) {
            // Matches on the item's toString, then selects it and idles so the selection listener
            // has run.
            if (name.equals(s.getItemAtPosition(i).toString())) {
                s.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " not in the list");
    }

    /** The activity started for a result with this action or class (skipping permission prompts). */
    private static ShadowActivity.IntentForResult forResult(Activity a, String actionOrClass) {
        ShadowActivity.IntentForResult r;
        // Each call removes one intent started for a result. Ones matching neither the action nor
        // the component class are discarded.
        while ((r = shadowOf(a).getNextStartedActivityForResult()) != null) {
            if (actionOrClass.equals(r.intent.getAction())
                    || (r.intent.getComponent() != null && actionOrClass.equals(r.intent.getComponent().getClassName()))) {
                return r;
            }
        }
        throw new AssertionError(actionOrClass + " not started");
    }

    /** Clicks the row of the work order in today's list (rows: address text, equipment text "WO# id"). */
    private static void select(Activity a, String woId) {
        LinearLayout list = a.findViewById(R.id.w_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The second child of a row holds the equipment text.
            TextView equip = (TextView) ((LinearLayout) list.getChildAt(i)).getChildAt(1);
            // The trailing newline keeps, for example, "WO# 900\n" from matching row "WO# 9001\n".
            if (equip.getText().toString().startsWith("WO# " + woId + "\n")) {
                equip.performClick();
                return;
            }
        }
        throw new AssertionError("work order " + woId + " not listed");
    }

    /** Taps the named row of the latest list dialog, then OK. */
    private static void answerList(String name) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView lv = d.getListView();
        Adapter ad = lv.getAdapter();
        int row = -1;
        // The loop doesn't stop at a match, so with duplicate names the last row wins.
        for (int i = 0; i < ad.getCount(); i++) {
            if (name.equals(ad.getItem(i).toString())) {
                row = i;
            }
        }
        assertTrue(name + " not offered", row >= 0);
        // Selects the row first and then presses OK, since the dialog reads the choice on OK.
        shadowOf(d).clickOnItem(row);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A phone app answering the filter, e.g. the camera or Google Maps. */
    private static void installApp(String pkg, IntentFilter filter) throws Exception {
        // The activity gets a ".Main" component under the given package.
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        // Implicit startActivity resolves only activities whose filter has CATEGORY_DEFAULT. This
        // call changes the caller's filter object.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    private static List<Map<String, String>> acts(String type) throws Exception {
        // Every "activity" record received so far with this act_type, in arrival order.
        return AppHost.server.received("activity").stream()
                .filter(m -> type.equals(m.get("act_type"))).collect(Collectors.toList());
    }

    /** Waits until the stand-in has the count-th activity of this type and returns it. */
    private static Map<String, String> sent(String type, int count) throws Exception {
        // Polls for up to 10 s until count records exist, then returns the count-th, 1-based.
        AppHost.waitFor(() -> acts(type).size() >= count, 10000);
        return acts(type).get(count - 1);
    }

    private static String event(String woId, String column) {
        // The column name is pasted into the SQL, while the work order is bound as an argument.
        return query("SELECT " + column + " FROM Events WHERE workorder_id = ?", woId);
    }

    private static String query(String sql, String... args) {
        try (Cursor c = Util_DB.getInstance(RuntimeEnvironment.getApplication()).openDatabase().rawQuery(sql, args)) {
            // Fails when the query returns no row. Otherwise returns the first column of the first
            // row as a string.
            assertTrue("no row for " + sql, c.moveToFirst());
            return c.getString(0);
        }
    }
}
