/*
 * Shows the current route as a tappable list of stops and records what happened at the selected
 * stop. onCreate loads the extra trash kinds and the route, builds one row per stop with its
 * stored event, and selects a stop; each selection is written to TRApp's current link. The Picked
 * up and Not out buttons record an activity, update the stop's event and advance, while the extra
 * trash dialog saves through the handler. End route records a final activity, clears the route
 * state in TRApp and returns to role selection.
 */
package com.norrara.teleroute11;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

/**
 * Runs the current route: one row per stop, in stop order, and the activities recorded at the
 * selected stop. The selected stop is TRApp's current link, which actGenerate reads in "route"
 * mode.
 */
public class Act_Route extends AppCompatActivity {

    /**
     * The route's stops from getAllRouteLinks. Every loop starts at 1, so slot 0 is never used.
     */
    private Obj_RouteLink[] rlActive;
    /**
     * Parallel to rlActive: each stop's event, and its row in r_list (tagged with route_link_id).
     */
    private Obj_Event[] rlEvents;
    private TextView[] rlRows;
    /**
     * Index into rlActive; 0 means no stop is selected.
     */
    private int activeStopIndex = 0;
    /**
     * Extra trash kinds, loaded in onCreate. They are read from index 1 on, and a length of 0
     * keeps the extra trash dialog from opening.
     */
    private Obj_ExtraTrash[] et_arr;
    /**
     * One flag per extra trash dialog row. Row i stands for et_arr[i + 1].
     */
    private boolean[] selectedItems = new boolean[0];
    private Context appContext;
    private Util_LocationTracking mLocationTracking;
    private Util_BackgroundDaemon backgroundUpdater;

    private static final int SAVE_EXTRA_TRASH = 1;

    /**
     * Created while the activity is constructed, so with no Looper given it delivers messages on
     * the thread that built the activity, its main thread.
     */
    private final TRHandler handler = new TRHandler(this);

    // Handler classes should be static or leaks might occur.
    private static class TRHandler extends Handler {
        private final WeakReference<Act_Route> mActivity;

        public TRHandler(Act_Route activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity is held weakly; a message that arrives after it has been collected is
            // dropped, and that extra trash is not saved.
            Act_Route activity = mActivity.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case SAVE_EXTRA_TRASH:
                    activity.extraTrashSave();
                    break;
            }
        }
    }

    /**
     * Each row's tag is its stop's route_link_id string, so the tapped row is found by matching
     * tags from index 1; a tag with no match changes nothing.
     */
    View.OnClickListener stopOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (int k = 1; k < rlActive.length; k++) {
                if (rlActive[k].route_link_id.equals(v.getTag())) {
                    selectStop(k);
                    break;
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
//Back navigation is disabled on this screen
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_route);

        appContext = getApplicationContext();

        mLocationTracking = new Util_LocationTracking(appContext);
        backgroundUpdater = new Util_BackgroundDaemon(appContext);
        backgroundUpdater.StartBackgroundWorker();

        bindOnClicks();
        loadExtraTrash();
        // Loaded after the extra trash kinds; its last step selects a stop, which writes TRApp's
        // current link and the note in r_data.
        loadRoute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.backgroundUpdater.startTimer();

        // Any RuntimeException from startService is only logged, so the screen still opens when
        // the service cannot be started.
        try{
            startService(new Intent(getBaseContext(), Service_Main.class));
        }
        catch (RuntimeException e) {
            Log.e("Service Start Error","startService failed on Service_Main - exception caught and ignored");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.backgroundUpdater.stopTimer();
    }

    private void loadExtraTrash(){
        Obj_ExtraTrash et = new Obj_ExtraTrash(this.appContext);
        et.openDB();
        this.et_arr = et.getAllExtraTrash();
    }

    /**
     * Builds one row per stop and selects the stored current link, else the first stop without
     * an event action.
     */
    private void loadRoute(){
        Obj_RouteHeader rh = new Obj_RouteHeader(this.appContext);
        rh.openDB();
        // TRApp keeps the current route as a string; Integer.parseInt throws if it is not a
        // number, so a route must be set before this screen opens.
        rh.route_id = Integer.parseInt(TRApp.getCurrentRoute());
        rh.getRouteHeaderById();
        if (rh.name != null) {
            setTitle(rh.name);
        }

        Obj_RouteLink rl = new Obj_RouteLink(this.appContext);
        rl.openDB();
        rl.route_id = TRApp.getCurrentRoute();
        this.rlActive = rl.getAllRouteLinks();

        LinearLayout stop_list = findViewById(R.id.r_list);
        stop_list.removeAllViews();

        // Sized like rlActive so one index reaches a stop, its event and its row; slot 0 stays
        // null.
        this.rlEvents = new Obj_Event[this.rlActive.length];
        this.rlRows = new TextView[this.rlActive.length];

        LinearLayout.LayoutParams row_parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        StringBuilder stop_data = new StringBuilder();
        for (int i = 1; i < this.rlActive.length; i++) {
            rlEvents[i] = new Obj_Event(this.appContext);
            rlEvents[i].route_link_id = Integer.parseInt(this.rlActive[i].route_link_id);
            rlEvents[i].getEventByRouteLinkId();

            stop_data.setLength(0);
            // Row text, e.g. stop 3 named Depot gives "3) Depot" on the first line, street and
            // city after a comma on the second, then the note, if any, with each <br> turned into
            // a line break.
            stop_data.append(this.rlActive[i].stop_num).append(") ").append(this.rlActive[i].name).append("\n");
            stop_data.append(this.rlActive[i].addr_street).append(", ").append(this.rlActive[i].addr_city);
            if (this.rlActive[i].note != null && !this.rlActive[i].note.equals("")) {
                stop_data.append("\n").append(this.rlActive[i].note.replaceAll("<br>", "\n"));
            }

            rlRows[i] = new TextView(this);
            rlRows[i].setLayoutParams(row_parms);
            rlRows[i].setPadding(4, 4, 4, 4);
            rlRows[i].setText(stop_data.toString());
            rlRows[i].setTag(this.rlActive[i].route_link_id);
            rlRows[i].setOnClickListener(stopOnClick);
            setStopBackground(i);
            stop_list.addView(rlRows[i]);
        }

        // Picks the stored current link if it is a stop of this route, else the first stop whose
        // action is still empty. After End route the link is "0", so the first open stop is
        // chosen; if every stop has an action, k ends at rlActive.length, nothing is selected and
        // the stop buttons do nothing.
        String cur_link = TRApp.getCurrentLink();
        int k;
        for (k = 1; k < this.rlActive.length; k++) {
            if (this.rlActive[k].route_link_id.equals(cur_link)) {
                break;
            }
        }
        if (k == this.rlActive.length) {
            for (k = 1; k < this.rlActive.length; k++) {
                if (rlEvents[k].action.equals("")) {
                    break;
                }
            }
        }
        if (k < this.rlActive.length) {
            selectStop(k);
        }
    }

    /**
     * Paints one row from its event action.
     */
    private void setStopBackground(int stop_idx){
        // The cases match the action strings stopDone gets from the Picked up and Not out buttons;
        // any other action, including an open stop's empty one, gets the normal look. Replacing
        // the background also removes the active highlight.
        switch (rlEvents[stop_idx].action) {
            case "pickedup":
                rlRows[stop_idx].setTextAppearance(this.appContext, R.style.route_stop_list_pickedup);
                rlRows[stop_idx].setBackground(getResources().getDrawable(R.drawable.route_stop_list_pickedup));
                break;
            case "not_pu":
                rlRows[stop_idx].setTextAppearance(this.appContext, R.style.route_stop_list_not_pu);
                rlRows[stop_idx].setBackground(getResources().getDrawable(R.drawable.route_stop_list_not_pu));
                break;
            default:
                rlRows[stop_idx].setTextAppearance(this.appContext, R.style.route_stop_list_normal);
                rlRows[stop_idx].setBackground(getResources().getDrawable(R.drawable.route_stop_list_item));
                break;
        }
    }

    /**
     * Makes the stop the current link, highlights its row, scrolls it into view and shows its
     * event note.
     */
    private void selectStop(int stop_idx){
        // The old row is repainted from its action first, which removes its highlight; 0 means
        // there is no old row.
        if (activeStopIndex > 0) {
            setStopBackground(activeStopIndex);
        }
        activeStopIndex = stop_idx;
        // Set before any activity is made, since actGenerate takes the stop from the current link;
        // stopDone therefore generates before moving the selection.
        TRApp.setCurrentLink(rlActive[stop_idx].route_link_id);

        rlRows[stop_idx].setBackground(getResources().getDrawable(R.drawable.route_stop_list_active));
        // Passes a focus request from the list up to its ancestors, which is how the row is
        // brought into view.
        rlRows[stop_idx].getParent().requestChildFocus(rlRows[stop_idx], rlRows[stop_idx]);
        showStopNote();
    }

    /**
     * Reads the event at activeStopIndex, so it is called only once a stop is selected.
     */
    private void showStopNote(){
        TextView stop_data = findViewById(R.id.r_data);
        stop_data.setText(rlEvents[activeStopIndex].note);
    }

    /**
     * Records the activity for the selected stop, marks its event with action and moves the
     * selection to the next stop; on the last stop the selection stays.
     */
    private void stopDone(String act_type, String action, int label){
        // With no stop selected the buttons do nothing, and no activity or event is written.
        if (activeStopIndex == 0) {
            return;
        }
        Obj_Activity_Async a = new Obj_Activity_Async(this);
        a.actGenerate(act_type);
        a.actSaveAsync();

        rlEvents[activeStopIndex].action = action;
        // label is a string resource id, so the note gains that button's text on its own line.
        rlEvents[activeStopIndex].note += getString(label) + "\n";
        rlEvents[activeStopIndex].saveEvent();

        // Advances while a later stop exists; with five stops rlActive.length is 6 and stop 5 is
        // last. There the stop stays selected, but its row is repainted by action, which drops the
        // highlight.
        if (activeStopIndex < rlActive.length - 1) {
            selectStop(activeStopIndex + 1);
        } else {
            setStopBackground(activeStopIndex);
            showStopNote();
        }
    }

    private void openExtraTrashDialog(){
        // Needs a selected stop to attach the extra trash to, and at least one loaded kind.
        if (activeStopIndex == 0 || this.et_arr.length == 0) {
            return;
        }
        // Dialog row 0 is et_arr[1]. The flags start cleared, as the dialog opens with nothing
        // checked.
        CharSequence[] descrip = new CharSequence[this.et_arr.length - 1];
        for (int i = 1; i < this.et_arr.length; i++) {
            descrip[i - 1] = this.et_arr[i].name;
        }
        this.selectedItems = new boolean[descrip.length];

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.route_btn_extra_trash)
                .setMultiChoiceItems(descrip, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which is the dialog row, so it indexes selectedItems directly; et_arr is
                        // reached as which + 1 only when saving.
                        selectedItems[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The save is posted to the handler rather than run here, so it happens
                        // after this click has returned.
                        handler.sendEmptyMessage(SAVE_EXTRA_TRASH);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void extraTrashSave(){
        // Each checked row becomes its own extra_trash activity, e.g. rows 0 and 2 checked save
        // et_arr[1] and et_arr[3] with their ids in sub_type_1.
        for (int i = 0; i < this.selectedItems.length; i++) {
            if (this.selectedItems[i]) {
                Obj_Activity_Async a = new Obj_Activity_Async(this);
                a.actGenerate("extra_trash");
                a.sub_type_1 = String.valueOf(this.et_arr[i + 1].extra_trash_id);
                a.actSaveAsync();

                // The name is kept both in the event's et list and as a line of its note.
                rlEvents[activeStopIndex].et.add(this.et_arr[i + 1].name);
                rlEvents[activeStopIndex].note += this.et_arr[i + 1].name + "\n";
                // Cleared after saving so the same extra trash is not saved twice.
                this.selectedItems[i] = false;
            }
        }
        rlEvents[activeStopIndex].saveEvent();
        showStopNote();
    }

    private void endRouteBtnClick(){
        Obj_Activity_Async a = new Obj_Activity_Async(this);
        // Recorded before TRApp's route state is cleared, while actGenerate can still read it.
        a.actGenerate("route_end");
        a.actSaveAsync();

        // Mode "" with link and route "0" leaves no active route; a link of "0" matches no stop in
        // a later loadRoute.
        TRApp.setMode("");
        TRApp.setCurrentLink("0");
        TRApp.setCurrentRoute("0");

        Intent intent = new Intent(this, Act_RoleSelection.class);
        startActivity(intent);
        finish();
    }

    private void bindOnClicks(){
        Button pickedup = findViewById(R.id.r_pickedup);
        pickedup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // act_type names the activity, action is the string setStopBackground matches, and
                // the label is appended to the note.
                stopDone("pickup", "pickedup", R.string.route_btn_picked_up);
            }
        });

        Button not_out = findViewById(R.id.r_not_out);
        not_out.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopDone("not_out", "not_pu", R.string.route_btn_not_out);
            }
        });

        Button extra_trash = findViewById(R.id.r_extra_trash);
        extra_trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExtraTrashDialog();
            }
        });

        Button end_route = findViewById(R.id.r_end_route);
        end_route.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endRouteBtnClick();
            }
        });

        TextView stop_data = findViewById(R.id.r_data);
        // Lets the note in r_data scroll once it outgrows its box, as each finished stop and extra
        // trash adds lines.
        stop_data.setMovementMethod(new ScrollingMovementMethod());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_act_services, menu);
        // This is the routing screen, and work orders do not belong to route mode.
        menu.findItem(R.id.menu_routing).setVisible(false);
        menu.findItem(R.id.menu_workorders).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This screen stays beneath the one opened; its "Routing" item finishes it and returns here.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, Act_Settings.class);
            startActivity(intent);
        } else if (id == R.id.menu_services) {
            Intent intent = new Intent(this, Act_Services.class);
            startActivity(intent);
        } else if (id == R.id.menu_messaging) {
            Intent intent = new Intent(this, Act_Messaging.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
