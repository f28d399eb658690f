/*
 * Checks the work-order screen's voice commands, toolbar menu, check-in refresh, today's list,
 * office-message dialogs and landscape layout. setUp registers a speech recognition service so the
 * screen can create a SpeechRecognizer, and records every MediaPlayer so clips can name the
 * replies played. say feeds phrases to the latest ShadowSpeechRecognizer. The screen's timers do
 * not run on their own here: tick calls the private woTimerFire on the screen and TimerFire on its
 * backgroundUpdater field through reflection. Effects are checked in the records AppHost.server
 * receives, in the local database through count, and in the views.
 */
package com.norrara.teleroute11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Job 8 (Act_Workorder): voice commands, menu, check-in, today's list, message dialogs, landscape. */
@RunWith(RobolectricTestRunner.class)
public class WorkorderVoiceTest {
    /**
     * Filled by the MediaPlayer create listener. clips keeps only the players that were started.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<Act_Workorder> screen;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        // The phone's speech recogniser, whose part the test plays (say()).
        ComponentName rec = new ComponentName("com.example.speech", "com.example.speech.Recogniser");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addServiceIfNotPresent(rec);
        pm.addIntentFilterForService(rec, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // Registered before any screen opens so no reply clip is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void voiceCommandsSelectAndStartWithSpokenReplies() throws Exception {
        Act_Workorder wo = openWorkorders(true);
        assertEquals("true", TRApp.getVoiceCommand());
        assertEquals("true", TRApp.getAudibleResponse());
        // Opening with voice on starts listening at once, asking for up to 3 alternatives.
        Intent listening = recogniser().getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listening.getAction());
        assertEquals(3, listening.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));

        say("gizmo next");
        // "next" with nothing selected selects the top row, 9001, so Start becomes enabled.
        assertTrue(wo.findViewById(R.id.w_start).isEnabled());
        say("Gizmo start");
        waitForActivity("wo_start");
        assertEquals("9001", activity("wo_start").get("workorder_id"));
        assertEquals(View.VISIBLE, wo.findViewById(R.id.w_pause).getVisibility());
        // Each command plays one reply clip, in order.
        assertEquals(Arrays.asList("en_next_work_order_selected", "en_work_order_started"), clips());
    }

    /** Keyword, command words per language, alternatives, list ends, unknown commands, recogniser errors. */
    @Test
    public void voiceCommandParsing() throws Exception {
        Act_Workorder wo = openWorkorders(true);
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        recogniser().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);   // while setting up: ignored
        // The same recogniser is kept, so an error before it is ready does not restart listening.
        assertSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recogniser().triggerOnReadyForSpeech(new Bundle());
        recogniser().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);   // afterwards: listens anew
        // After ready, an error makes the screen create a new recogniser to listen again.
        assertNotSame(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        say("next");                                  // no keyword: nothing happens
        say("gizmo previous");                        // nothing selected: top of the list
        assertFalse(wo.findViewById(R.id.w_start).isEnabled());
        say("gizmo necks", "ok gizmo próxima");       // second alternative, keyword inside the phrase
        say("GIZMO PROCHAIN ARRÊT");
        say("gizmo next");                            // 2 work orders: already at the bottom
        say("gizmo arrêt précédent");
        say("Gizmo Démarrer");
        waitForActivity("wo_start");
        assertEquals("9001", activity("wo_start").get("workorder_id"));
        assertNull(activity("failed_command"));
        say("gizmo jump", "gizmo jumps");
        waitForActivity("failed_command");
        // The failed command's note joins the heard alternatives with "|", best first.
        assertEquals("2", activity("failed_command").get("sub_type_1"));
        assertEquals("gizmo jump|gizmo jumps", activity("failed_command").get("note"));
        // The clip prefix follows the command's language: "next" gives en_, "próxima" gives sp_,
        // and the French words give fr_.
        assertEquals(Arrays.asList("en_already_at_top_of_list", "sp_next_work_order_selected", "fr_next_work_order_selected",
                "en_already_at_bottom_of_list", "fr_previous_work_order_selected", "fr_work_order_started",
                "en_invalid_command"), clips());

        TRApp.setAudibleResponse("false");            // audible responses off: commands run silently
        say("gizmo services");
        assertEquals(Act_Services.class.getName(), opened(wo));
        // The count stays at 7, so no clip was added for the services command.
        assertEquals(7, clips().size());
    }

    /** Voice actions run only where the screen offers them: a started work order's buttons, an open note. */
    @Test
    public void voiceActionsFollowTheScreen() throws Exception {
        Act_Workorder wo = openWorkorders(true);
        say("gizmo dropped");                         // nothing selected
        say("gizmo next");
        say("gizmo dropped");                         // selected, not started
        say("gizmo start");
        say("gizmo dropped");
        waitForActivity("wo_cnt_dropped");
        say("gizmo dropped");                         // once per step
        say("gizmo add note gate locked");
        assertEquals("gate locked", ((EditText) wo.findViewById(R.id.w_note_text)).getText().toString());
        say("gizmo save");
        waitForActivity("wo_note");
        assertEquals("gate locked", activity("wo_note").get("note"));
        say("gizmo save");                            // no note open any more
        // However often "dropped" was said, only one dropped record was sent.
        assertEquals(1, AppHost.server.received("activity").stream().filter(a -> a.containsValue("wo_cnt_dropped")).count());
        assertEquals(Arrays.asList("en_no_started_work_order", "en_next_work_order_selected",
                "en_dropped_is_an_invalid_action_for_this_work_order", "en_work_order_started", "en_container_dropped",
                "en_dropped_is_an_invalid_action_for_this_work_order", "en_note", "en_note_added", "en_no_note_to_save"), clips());
    }

    @Test
    public void menuOpensScreensAndTogglesVoice() throws Exception {
        Act_Workorder wo = openWorkorders(false);
        // The screen's menu lives on the app-compat toolbar found under action_bar.
        Menu menu = ((Toolbar) wo.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertFalse(menu.findItem(R.id.w_map_type).isVisible());    // portrait has no map
        // voiceItems order: enable voice, disable voice, enable audible, disable audible. With
        // voice off, only "enable voice" shows.
        assertEquals(Arrays.asList(true, false, false, false), voiceItems(menu));

        int[] items = {R.id.action_settings, R.id.menu_services, R.id.menu_messaging};
        Class<?>[] screens = {Act_Settings.class, Act_Services.class, Act_Messaging.class};
        // Each item opens its screen, and the following null shows it opened nothing else.
        for (int i = 0; i < items.length; i++) {
            shadowOf(wo).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), opened(wo));
            assertNull(opened(wo));
        }

        shadowOf(wo).clickMenuItem(R.id.menu_wo_enable_voice_commands);
        assertEquals("true", TRApp.getVoiceCommand());
        assertFalse(recogniser().isDestroyed());
        assertEquals(Arrays.asList(false, true, true, false), voiceItems(menu));
        shadowOf(wo).clickMenuItem(R.id.menu_wo_enable_audible_responses);
        assertEquals("true", TRApp.getAudibleResponse());
        // The audible items show only while voice is on, and only the one that switches the
        // current state.
        assertEquals(Arrays.asList(false, true, false, true), voiceItems(menu));
        shadowOf(wo).clickMenuItem(R.id.menu_wo_disable_audible_responses);
        assertEquals("false", TRApp.getAudibleResponse());
        assertEquals(Arrays.asList(false, true, true, false), voiceItems(menu));
        shadowOf(wo).clickMenuItem(R.id.menu_wo_disable_voice_commands);
        assertEquals("false", TRApp.getVoiceCommand());
        assertTrue(recogniser().isDestroyed());
        assertEquals(Arrays.asList(true, false, false, false), voiceItems(menu));
    }

    @Test
    public void checkinFollowsNewChangedAndDeletedWorkOrders() throws Exception {
        Act_Workorder wo = openWorkorders(false);
        assertEquals(Arrays.asList("9001", "9002"), shownWorkOrders(wo));
        cell(wo, 0, 1).performClick();                           // 9001 selected, then deleted by the office
        assertTrue(wo.findViewById(R.id.w_start).isEnabled());
        Path f = AppHost.data.resolve("work_order.jsonl");
        List<String> lines = new ArrayList<>(Files.readAllLines(f));
        // Both edited rows get a changed stamp at 23:59:59. After check-in,
        // TRApp.getLastChangeUpdate ends with that time.
        String late = "\"changed\":\"@TODAY@ 23:59:59\"";
        // Row 0 (9001) is marked deleted, row 1 (9002) is renamed, and a copy of row 1 becomes a
        // new 9004 with sequence 4.
        lines.set(0, lines.get(0).replace("\"deleted\":0", "\"deleted\":1").replace("\"changed\":\"@TODAY@ 00:00:00\"", late));
        lines.set(1, lines.get(1).replace("Hilltop Market", "Hilltop Market East").replace("\"changed\":\"@TODAY@ 00:00:00\"", late));
        lines.add(lines.get(1).replace("9002", "9004").replace("\"sequence\":2", "\"sequence\":4"));
        Files.write(f, lines);

        backgroundTicks(wo);                                     // check-in
        // Waits until check-in has stored both the new row and the deletion in the local
        // Workorders table.
        AppHost.waitFor(() -> count("SELECT * FROM Workorders WHERE workorder_id = 9004") == 1
                && count("SELECT * FROM Workorders WHERE deleted = 1") == 1, 10000);
        tick(wo, "woTimerFire", 2);                              // the screen's refresh
        AppHost.waitFor(() -> shownWorkOrders(wo).equals(Arrays.asList("9002", "9004")), 5000);
        assertTrue(cell(wo, 0, 0).getText().toString().contains("Hilltop Market East"));
        assertTrue(TRApp.getLastChangeUpdate().endsWith(" 23:59:59"));
        tick(wo, "woTimerFire", 2);                              // the next refresh selects nothing in its place
        assertFalse(wo.findViewById(R.id.w_start).isEnabled());
    }

    @Test
    public void todaysListLeavesOutOldCompletedAndKeepsTruckOrders() throws Exception {
        Path f = AppHost.data.resolve("work_order.jsonl");
        List<String> lines = new ArrayList<>(Files.readAllLines(f));
        String base = lines.get(0);
        // 9004 is completed today and stays. 9005 is completed on an older scheduled date and is
        // left out. 9006 belongs to driver 201, not the signed-in 202, and with sequence 0 it
        // shows first: 9006, 9001, 9002, 9004.
        lines.add(base.replace("9001", "9004").replace("\"completed\":0", "\"completed\":1").replace("\"sequence\":1", "\"sequence\":5"));
        lines.add(base.replace("9001", "9005").replace("\"completed\":0", "\"completed\":1")
                .replace("\"scheduled_date\":\"@TODAY@", "\"scheduled_date\":\"2020-01-06"));
        lines.add(base.replace("9001", "9006").replace("\"driver_id\":\"202\"", "\"driver_id\":\"201\"").replace("\"sequence\":1", "\"sequence\":0"));
        Files.write(f, lines);
        Act_Workorder wo = openWorkorders(false);
        assertEquals(Arrays.asList("9006", "9001", "9002", "9004"), shownWorkOrders(wo));
    }

    @Test
    public void officeMessagesShowAsDialogsOnThisScreen() throws Exception {
        Act_Workorder wo = openWorkorders(false);
        backgroundTicks(wo);                                     // fetches the office's messages
        // Check-in stores the office's two messages before the screen shows them.
        AppHost.waitFor(() -> count("SELECT * FROM Messages") == 2, 10000);

        tick(wo, "woTimerFire", 1);
        NotificationManager nm = wo.getSystemService(NotificationManager.class);
        // One timer tick posts a single notification, carrying the urgent text.
        assertEquals(1, shadowOf(nm).size());
        assertEquals("URGENT: road closed on River Rd, use Main St",
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());

        AlertDialog normal = nextMessageDialog(wo);
        assertEquals("Hilltop Market asks for arrival before 10:30", shadowOf(normal).getMessage().toString());
        // OK on the normal message sends the reply "Yes" back.
        normal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> AppHost.server.received("message").stream().anyMatch(m -> m.get("message").equals("Yes")), 10000);

        screen.pause();                                          // no dialogs while the screen is away
        // Thirty ticks while paused bring no new dialog, so the same one is returned.
        assertSame(normal, nextMessageDialog(wo));
        screen.resume();
        AlertDialog urgent = nextMessageDialog(wo);
        assertEquals("URGENT: road closed on River Rd, use Main St", shadowOf(urgent).getMessage().toString());
        // The neutral button on the urgent message opens the messaging screen.
        urgent.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Act_Messaging.class.getName(), opened(wo));
        assertSame(urgent, nextMessageDialog(wo));               // nothing unread is left
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeScreenWorksWithoutTheMap() throws Exception {
        Act_Workorder wo = openWorkorders(false);
        // The landscape layout holds a SupportMapFragment in w_map.
        assertTrue(wo.getSupportFragmentManager().findFragmentById(R.id.w_map) instanceof SupportMapFragment);
        View startCont = wo.findViewById(R.id.w_start_cont);
        assertEquals(View.VISIBLE, startCont.getVisibility());
        cell(wo, 1, 1).performClick();
        wo.findViewById(R.id.w_start).performClick();
        waitForActivity("wo_start");
        assertEquals("9002", activity("wo_start").get("workorder_id"));
        // Once the order is started, the start container is hidden.
        assertEquals(View.GONE, startCont.getVisibility());

        Menu menu = ((Toolbar) wo.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.w_map_type).isVisible());
        shadowOf(wo).clickMenuItem(R.id.w_map_type);       // from the default "road"
        assertEquals("satellite", TRApp.getMapType());
        shadowOf(wo).clickMenuItem(R.id.w_map_type);
        assertEquals("road", TRApp.getMapType());
    }

    // ------------------------------------------------------------------ helpers

    /** Sign-in, role selection (truck 102, driver 202, voice commands with audible replies if asked), work orders. */
    private Act_Workorder openWorkorders(boolean voice) throws Exception {
        // AppHost.launch returns the sign-in screen.
        Activity login = AppHost.launch();
        ((EditText) login.findViewById(R.id.hauler_id)).setText("12345");
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.sign_in).performClick();
        // Role selection is built from the intent the sign-in screen started.
        Activity roles = Robolectric.buildActivity(Act_RoleSelection.class, nextStarted(login)).setup().get();
        for (Spinner s : new Spinner[]{roles.findViewById(R.id.truck_spinner), roles.findViewById(R.id.driver_spinner)}) {
            for (int i = 0; i < s.getCount(); i++) {
                // The same two names are checked against both spinners, so each spinner picks
                // whichever name it lists.
                if (Arrays.asList("Roll-Off 102", "Sam Green").contains(s.getItemAtPosition(i))) s.setSelection(i);
            }
        }
        if (voice) {
            roles.findViewById(R.id.voice_command_chk).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        roles.findViewById(R.id.rs_workorder_btn).performClick();
        // The controller is kept so tests can pause and resume the screen.
        screen = Robolectric.buildActivity(Act_Workorder.class, nextStarted(roles)).setup();
        return screen.get();
    }

    /** The next screen the activity opens (permission prompts are the phone's, passed by). */
    private static Intent nextStarted(Activity a) throws Exception {
        Intent[] next = new Intent[1];
        AppHost.waitFor(() -> {
            // Each poll removes one started intent. Intents without a component, such as
            // permission prompts, are dropped.
            next[0] = shadowOf(a).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null;
        }, 20000);
        return next[0];
    }

    /** The next screen the activity has opened, permission prompts passed by; null when none. */
    private static String opened(Activity a) {
        // Drains started intents up to the first one with a component. Returns null once none is
        // left.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null) {
                return i.getComponent().getClassName();
            }
        }
        return null;
    }

    private static ShadowSpeechRecognizer recogniser() {
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** The recogniser hears these alternatives, best first. */
    private static void say(String... alternatives) {
        Bundle b = new Bundle();
        // RESULTS_RECOGNITION holds the list of alternatives, best first, as a recogniser reports
        // them.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(alternatives)));
        // Results always go to the latest recogniser, since the screen may have replaced the
        // earlier one.
        recogniser().triggerOnResults(b);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The res/raw clips played, by name. */
    private List<String> clips() {
        // Players that were created but never started are skipped. Names come from each player's
        // source resource id.
        return players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED)
                .map(p -> RuntimeEnvironment.getApplication().getResources().getResourceEntryName(p.getSourceResId()))
                .collect(Collectors.toList());
    }

    private static void waitForActivity(String type) throws Exception {
        AppHost.waitFor(() -> activity(type) != null, 10000);
    }

    private static Map<String, String> activity(String type) throws Exception {
        // Keeps the last matching record, or null when none has arrived.
        return AppHost.server.received("activity").stream().filter(a -> type.equals(a.get("act_type")))
                .reduce((a, b) -> b).orElse(null);
    }

    private static List<Boolean> voiceItems(Menu m) {
        return Arrays.asList(m.findItem(R.id.menu_wo_enable_voice_commands).isVisible(),
                m.findItem(R.id.menu_wo_disable_voice_commands).isVisible(),
                m.findItem(R.id.menu_wo_enable_audible_responses).isVisible(),
                m.findItem(R.id.menu_wo_disable_audible_responses).isVisible());
    }

    /** Column 0 (customer, address) or 1 (work order, containers) of list row i. */
    private static TextView cell(Activity a, int i, int column) {
        // Rows of w_list are groups whose children are the columns.
        return (TextView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.w_list)).getChildAt(i)).getChildAt(column);
    }

    /** Work-order numbers of the rows shown, top to bottom. */
    private static List<String> shownWorkOrders(Activity a) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) a.findViewById(R.id.w_list)).getChildCount(); i++) {
            // The first line of column 1 is "WO# id", and the prefix is stripped to leave the id.
            ids.add(cell(a, i, 1).getText().toString().split("\n")[0].replace("WO# ", ""));
        }
        return ids;
    }

    private static int count(String sql) {
        try (Cursor c = Util_DB.getInstance(RuntimeEnvironment.getApplication()).openDatabase().rawQuery(sql, null)) {
            // Returns the number of rows matched, not a column value.
            return c.getCount();
        }
    }

    /** The next message dialog the screen's timer shows (every 30th tick), else the last one. */
    private AlertDialog nextMessageDialog(Act_Workorder wo) throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Stops at the first tick that shows a new dialog. Callers use assertSame to prove that no
        // dialog came within 30 ticks.
        for (int i = 0; i < 30 && ShadowAlertDialog.getLatestAlertDialog() == before; i++) {
            tick(wo, "woTimerFire", 1);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The app's timers run on the wall clock (15 s then 2 s; 5 s then 30 s): the test plays their ticks. */
    private static void tick(Object owner, String method, int times) throws Exception {
        // The private no-argument method is looked up on the object's own class and made
        // accessible.
        Method m = owner.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        for (int i = 0; i < times; i++) {
            m.invoke(owner);
        }
        // The main looper is idled once after all the calls, so work they posted runs before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two ticks of the background timer, which works on every second one. */
    private static void backgroundTicks(Act_Workorder wo) throws Exception {
        // backgroundUpdater is a private field of the screen. Its TimerFire is ticked twice
        // because it does its work on every second tick.
        Field f = Act_Workorder.class.getDeclaredField("backgroundUpdater");
        f.setAccessible(true);
        tick(f.get(wo), "TimerFire", 2);
    }
}
