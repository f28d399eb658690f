/*
 * Covers the messages screen and the settings screen, both opened from the work-order screen's
 * menu through open. The first open signs in and starts work orders with AppHost.workOrders; later
 * opens restart and resume the same controller and pick another menu item. Message tests fetch
 * office messages with Obj_Message, check read states with SQL through AppHost.query and check
 * sent ones with AppHost.server.received. Settings tests click every control and check both TRApp
 * and the values shown when the screen is opened again. AppHost.start and stop bracket each test.
 */
package com.norrara.teleroute11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs 14 (messages) and 15 (settings), reached from the work-order screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class MessagingSettingsTest {
    /**
     * The work-order screen from the first open, reused by every later open in the same test; null
     * until then.
     */
    private Activity workOrders;
    /**
     * Controller of that screen, used to drive its lifecycle by hand between opens.
     */
    private ActivityController<?> woScreen;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void messagesListedWithCountAndNewOneReachesServer() throws Exception {
        Activity list = open(R.id.menu_messaging);
        // Count is "0" before any fetch has run.
        assertEquals("0", text(list, R.id.msg_count));
        list.findViewById(R.id.msg_cancel_btn).performClick();
        assertTrue(list.isFinishing());

        new Obj_Message(RuntimeEnvironment.getApplication()).MessagesFetchNew(); // the background minute's fetch
        list = open(R.id.menu_messaging);
        // After one fetch, both office messages are listed with the "Office - " prefix.
        assertEquals("2", text(list, R.id.msg_count));
        assertEquals(List.of("Office - URGENT: road closed on River Rd, use Main St",
                "Office - Hilltop Market asks for arrival before 10:30"), rows(list));

        list.findViewById(R.id.m_send_new).performClick();
        // AppHost.next opens the screen the list started, here the compose screen.
        Activity compose = AppHost.next(list);
        ((EditText) compose.findViewById(R.id.message_content)).setText("Running 10 minutes late");
        compose.findViewById(R.id.message_send_new_btn).performClick();
        // Sending closes the compose screen at once; the post to the server runs in the
        // background, hence the 10 s wait.
        assertTrue(compose.isFinishing());
        AppHost.waitFor(() -> !AppHost.server.received("message").isEmpty(), 10000);
        Map<String, String> sent = AppHost.server.received("message").get(0);
        // Driver "202" is the driver that AppHost.workOrders signed in with; direction "H" marks a
        // message sent from the phone and "0" a normal one.
        assertEquals("202", sent.get("driver_id"));
        assertEquals("H", sent.get("direction"));
        assertEquals("Running 10 minutes late", sent.get("message"));
        assertEquals("0", sent.get("urgent"));
        // The sent message is also stored locally with direction "H".
        assertEquals(List.of("H"), AppHost.query("SELECT direction FROM Messages WHERE message = 'Running 10 minutes late'"));

        // Moving to work orders from the menu finishes the list.
        shadowOf(list).clickMenuItem(R.id.menu_workorders);
        assertTrue(list.isFinishing());
        list = open(R.id.menu_messaging);
        // Count 3 = two office messages + one sent, which is listed with the "Me - " prefix.
        assertEquals("3", text(list, R.id.msg_count));
        assertTrue(rows(list).contains("Me - Running 10 minutes late"));
    }

    @Test
    public void blankMessageRefusedAndReadStatesFollowWhatWasShown() throws Exception {
        Activity list = open(R.id.menu_messaging);
        list.findViewById(R.id.m_send_new).performClick();
        Activity compose = AppHost.next(list);
        // With no text entered, send shows a refusal dialog, keeps the screen open with the button
        // usable, and stores no row.
        compose.findViewById(R.id.message_send_new_btn).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(refused);
        assertEquals("The message is blank", shadowOf(refused).getMessage().toString());
        assertFalse(compose.isFinishing());
        assertTrue(compose.findViewById(R.id.message_send_new_btn).isEnabled());
        assertEquals(List.of(), AppHost.query("SELECT * FROM Messages"));

        // Office messages arrive unread (0); the list alone marks nothing read.
        new Obj_Message(RuntimeEnvironment.getApplication()).MessagesFetchNew();
        open(R.id.menu_messaging);
        // Each query row reads "urgent|isRead", normal before urgent because of the ORDER BY.
        String states = "SELECT urgent, isRead FROM Messages WHERE direction = 'R' ORDER BY urgent";
        assertEquals(List.of("0|0", "1|0"), AppHost.query(states));
        // The normal one shown as a dialog is read (1); the urgent one waits.
        Obj_Message_Async shown = new Obj_Message_Async(RuntimeEnvironment.getApplication());
        shown.displayNewNormalMessages();
        assertEquals("Hilltop Market asks for arrival before 10:30", shown.message);
        assertEquals(List.of("0|1", "1|0"), AppHost.query(states));
        // The urgent one shown as a notification is 2, then read (1) when next shown as a dialog.
        new Obj_Message(RuntimeEnvironment.getApplication()).displayNewUrgentMessages();
        assertEquals(List.of("0|1", "1|2"), AppHost.query(states));
        shown = new Obj_Message_Async(RuntimeEnvironment.getApplication());
        shown.displayNewNormalMessages();
        assertTrue(shown.message.startsWith("URGENT"));
        assertEquals(List.of("0|1", "1|1"), AppHost.query(states));
        shown = new Obj_Message_Async(RuntimeEnvironment.getApplication());
        shown.displayNewNormalMessages();
        // With both messages read, nothing is left to show and data_id is 0.
        assertEquals(0, (int) shown.data_id);
        // Reading and showing messages posts nothing to the server.
        assertEquals(List.of(), AppHost.server.received("message"));
    }

    @Test
    public void settingsWrittenByEachControlAndShownWhenReopened() throws Exception {
        Activity settings = open(R.id.action_settings);
        // flags 5 from the server turned the picture prompt on; the screen lock is on by default
        assertEquals("false,false,LBS,true,false,true", shown(settings));

        // Each click toggles one box, so false,false,true,false,true becomes
        // true,true,false,true,false.
        for (int box : new int[]{R.id.settings_wifi_only, R.id.settings_wifi_img_only, R.id.settings_prompt_pic,
                R.id.settings_log_mode, R.id.settings_screenlock}) {
            settings.findViewById(box).performClick();
        }
        ((EditText) settings.findViewById(R.id.settings_uom)).setText("KG");
        // The unit is saved only by its button, not by typing in the field.
        settings.findViewById(R.id.settings_uom_btn).performClick();
        assertEquals("true", TRApp.getWifiOnly());
        assertEquals("true", TRApp.getWifiImgOnly());
        assertEquals("KG", TRApp.getUOM());
        assertEquals("false", TRApp.getPicPrompt());
        assertTrue(TRApp.isLogging());
        // With the screen lock box cleared, the stored value is "0".
        assertEquals("0", TRApp.getScreenLock());
        settings.findViewById(R.id.settings_back).performClick();
        assertTrue(settings.isFinishing());

        // The reopened screen reads back every value written above.
        assertEquals("true,true,KG,false,true,false", shown(open(R.id.action_settings)));
    }

    @Test
    public void logOutFromSettingsGoesThroughLoaderToSignIn() throws Exception {
        Activity settings = open(R.id.action_settings);
        settings.findViewById(R.id.settings_logout).performClick();
        // Log out goes first to the loader, which then opens sign-in.
        Activity loader = AppHost.next(settings);
        assertTrue(loader instanceof Act_Loader);
        assertTrue(settings.isFinishing());
        assertTrue(AppHost.next(loader) instanceof Act_Login);
        // Licence and driver are reset to "0", and the server's log out names the driver that was
        // signed in.
        assertEquals("0", TRApp.getLicNum());
        assertEquals("0", TRApp.getCurrentDriver());
        assertEquals("202", AppHost.waitForLogOut().get(0).get("driver_id"));
    }

    /**
     * Signs in (first time), starts Sam Green's work orders on Roll-Off 102, then picks the menu item;
     * the work-order screen is back in front for the pick and stopped while the opened screen covers it.
     */
    private Activity open(int menuItem) throws Exception {
        // Later opens reuse the stopped screen, as when the user comes back to it, instead of
        // signing in again.
        if (workOrders != null) {
            woScreen.restart().resume();
        } else {
            woScreen = AppHost.workOrders();
            workOrders = woScreen.get();
        }
        // The menu pick happens on the screen while it is in front.
        shadowOf(workOrders).clickMenuItem(menuItem);
        Activity opened = AppHost.next(workOrders);
        // Pausing and stopping the work-order screen while the opened screen covers it lets the
        // next open restart it.
        woScreen.pause().stop();
        return opened;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> rows(Activity list) {
        // Each row is read through the adapter item's toString.
        ListView v = list.findViewById(R.id.message_listview);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < v.getAdapter().getCount(); i++) {
            out.add(v.getAdapter().getItem(i).toString());
        }
        return out;
    }

    /** wifi only, pictures on wifi only, unit, picture prompt, logging, screen lock as the screen shows them. */
    private static String shown(Activity s) {
        // Joins the six values with commas in the order given in the comment above, so one string
        // compares the whole screen.
        return ((CheckBox) s.findViewById(R.id.settings_wifi_only)).isChecked() + ","
                + ((CheckBox) s.findViewById(R.id.settings_wifi_img_only)).isChecked() + ","
                + text(s, R.id.settings_uom) + ","
                + ((CheckBox) s.findViewById(R.id.settings_prompt_pic)).isChecked() + ","
                + ((CheckBox) s.findViewById(R.id.settings_log_mode)).isChecked() + ","
                + ((CheckBox) s.findViewById(R.id.settings_screenlock)).isChecked();
    }
}
