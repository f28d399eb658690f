/*
 * Lets the user pick a truck, driver and route, then start a route session or a work-order
 * session, or log out. Selections are checked against local database objects and stored in TRApp
 * before any network step. Network work runs on background threads that post message codes to
 * TRHandler, which calls the next step on the main thread. Route start runs: validate and optional
 * password, lock check, route-link download, then logging and opening Act_Route. Work-order start
 * runs: validate, reload work orders when stale or when truck or driver changed, then logging and
 * opening Act_Workorder. Failures reset state and re-enable the pressed button.
 */
package com.norrara.teleroute11;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Act_RoleSelection extends AppCompatActivity {
    /**
     * Message codes posted to handler. Background threads must not touch views, so they post these
     * codes and TRHandler.handleMessage maps each code to the activity method for the next step.
     */
    private static final int ROUTELOCK_SUCCESS = 1;
    private static final int ROUTELOCK_FAILED = 2;
    private static final int ROUTELOAD_SUCCESS = 3;
    private static final int ROUTELOAD_FAILED = 4;
    private static final int ROUTE_LOCKED = 5;
    private static final int LOGOUT_STEP1 = 6;
    private static final int WOLOAD_SUCCESS = 7;
    private static final int WOLOAD_FAILED = 8;
    private static final int RELOAD_ROUTES = 9;
    private static final int LOGOUT_STEP2 = 10;
    private static final int SEND_DATA = 11;
    private Service_ActSender mActSender;
    /**
     * True between onServiceConnected and onServiceDisconnected. Callers check it before using
     * mActSender, which stays null until the first connection; when false they save activity
     * records locally instead.
     */
    boolean mBound = false;
    /**
     * Application context, set in onCreate. The background threads and the spinner loaders build
     * their database objects from it rather than from the activity.
     */
    private Context appContext;
    private Util_LocationTracking mLocationTracking;
    /**
     * Holds only the most recently shown dialog, so onDestroy can dismiss it; any earlier dialog
     * is no longer tracked once this is overwritten.
     */
    private AlertDialog currentAlert = null;
    /**
     * Built in a field initializer while the activity is constructed on the main thread, so the
     * handler uses the main Looper and every handleMessage call runs on the UI thread.
     */
    private final TRHandler handler = new TRHandler(this);
    private Intent serviceMainIntent;

    /**
     * Routes message codes to activity methods through a weak reference, so a queued message does
     * not keep a finished activity alive.
     */
    private static class TRHandler extends Handler {
        private final WeakReference<Act_RoleSelection> mActivity;

        public TRHandler(Act_RoleSelection activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Act_RoleSelection activity = mActivity.get();
            // Once the activity has been garbage collected, pending messages are dropped here.
            if (activity == null) return;

            switch (msg.what){
                case SEND_DATA:
                    activity.sendUnsentData();
                    break;
                case LOGOUT_STEP2:
                    activity.logoutProcess();
                    break;
                case RELOAD_ROUTES:
                    activity.loadSpinner_Routes();
                    break;
                case ROUTELOCK_SUCCESS:
                    activity.routeStartStep3();
                    break;
                case ROUTELOAD_SUCCESS:
                    activity.routeStartStep4();
                    break;
                case ROUTE_LOCKED:
                    activity.routeLocked();
                    break;
                case ROUTELOAD_FAILED:
                    activity.startRoute_Failed();
                    break;
                case LOGOUT_STEP1:
                    activity.logoutStep1();
                    break;
                case WOLOAD_SUCCESS:
                    activity.workorderStartStep2();
                    break;
                case WOLOAD_FAILED:
                    activity.workorderStart_Failed();
                    break;

                // Codes with no case here are ignored.
                default:
                    break;
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to Service_ActSender, cast the IBinder and get the service instance
            Service_ActSender.LocalBinder binder = (Service_ActSender.LocalBinder) service;
            // A disconnect does not clear mActSender; only mBound marks whether it may be used.
            mActSender = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * Shown when the server reports the chosen route as locked, or when the lock check could not
     * be read. The user decides whether to continue anyway.
     */
    private void routeLocked(){
        Resources res = getResources();
        String desc = res.getString(R.string.route_locked_desc);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(res.getString(R.string.route_locked));
        builder.setMessage(desc);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Yes proceeds exactly as an unlocked route would: routeStartStep3 downloads the
                // route links.
                handler.sendEmptyMessage(ROUTELOCK_SUCCESS);
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // No clears the stored ids, and ROUTELOAD_FAILED then clears them again along with
                // the mode and link and shows the load error.
                TRApp.setCurrentTruck("0");
                TRApp.setCurrentDriver("0");
                TRApp.setCurrentRoute("0");
                handler.sendEmptyMessage(ROUTELOAD_FAILED);
            }
        });
        // Kept in currentAlert so onDestroy can dismiss it.
        currentAlert = builder.create();
        currentAlert.show();
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(mConnection);
        // Dismissing an open dialog here keeps it from staying attached to the window of a
        // destroyed activity.
        if (currentAlert != null){
            currentAlert.dismiss();
            currentAlert = null;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_role_selection);

        // When logging is on, a "log" activity record marks the start and end of onCreate.
        if (TRApp.isLogging()){
            Obj_Activity_Async tmp = new Obj_Activity_Async(this);
            tmp.note = "OnCreate Fired";
            tmp.actGenerate("log");
            tmp.actSaveAsync();
        }

        try{
            serviceMainIntent = new Intent(getBaseContext(), Service_Main.class);
            // startService can throw, for example when the platform refuses to start a service
            // from the background; the exception is logged and setup continues.
            startService(serviceMainIntent);
        }
        catch (RuntimeException e){
            Log.e("Service Start Error", "startService failed on Service_Main - exception caught and ignored");
        }

        // Bind to Service_ActSender
        Intent intentSender = new Intent(getBaseContext(), Service_ActSender.class);
        // Binding completes asynchronously, so mBound stays false until onServiceConnected runs; a
        // session started before that saves its records locally.
        bindService(intentSender, mConnection, Context.BIND_AUTO_CREATE);

        // Must be set before loadSpinners and loadSpinner_Routes, which build their database
        // objects from appContext.
        appContext = getApplicationContext();
        mLocationTracking = new Util_LocationTracking(appContext);

        // Listeners are attached before the boxes are restored below. setChecked does not fire an
        // OnClickListener, so restoring state neither rewrites the preference nor opens the voice
        // prompts.
        bindOnClicks();

        // Preferences are stored as the strings "true" and "false"; any other value leaves the box
        // unchecked.
        if (TRApp.getMyRoutes().equals("true")){
            CheckBox myRouteCheckbox = findViewById(R.id.my_route_only);
            myRouteCheckbox.setChecked(true);
        }
        if (TRApp.getVoiceCommand().equals("true")){
            CheckBox voiceCheckbox = findViewById(R.id.voice_command_chk);
            voiceCheckbox.setChecked(true);
        }

        // The truck and driver spinners must have adapters first, because loadSpinner_Routes reads
        // the driver spinner's selected item when the route filter is on.
        loadSpinners();
        loadSpinner_Routes();

        TextView dataDate = findViewById(R.id.date_updated);
        dataDate.setText("Data Date: " + TRApp.getDataDate());

        // Location permission is requested with request code 0. The request runs asynchronously
        // and onCreate carries on without waiting for the answer.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }


        if (TRApp.isLogging()){
            Obj_Activity_Async tmp = new Obj_Activity_Async(this);
            tmp.note = "OnCreate Done";
            tmp.actGenerate("log");
            tmp.actSaveAsync();
        }
    }

    /**
     * Wires the start, workorder and logout buttons, the driver spinner and both checkboxes to
     * their handlers.
     */
    private void bindOnClicks(){
        Button startBtn = findViewById(R.id.route_start_btn);
        startBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                routeStartStep1();
            }
        });
        Button workorderBtn = findViewById(R.id.rs_workorder_btn);
        workorderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workorderStartStep1();
            }
        });
        Button logoutBtn = findViewById(R.id.rs_logout_btn);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is posted through the handler, so logoutStep1 runs after this click
                // callback returns.
                handler.sendEmptyMessage(LOGOUT_STEP1);
            }
        });
        Spinner driverSpinner = findViewById(R.id.driver_spinner);
        driverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The filtered route list depends on the chosen driver, so a driver change reloads
                // routes only while the "my routes" filter is on.
                if (TRApp.getMyRoutes().equals("true")){
                    handler.sendEmptyMessage(RELOAD_ROUTES);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        CheckBox myRouteCheckbox = findViewById(R.id.my_route_only);
        myRouteCheckbox.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The new state is saved before the reload because loadSpinner_Routes reads the
                // filter from TRApp. Unchecking also reloads, which brings back the unfiltered
                // list.
                if (((CheckBox)v).isChecked()){
                    TRApp.setMyRoutes("true");
                }else{
                    TRApp.setMyRoutes("false");
                }
                handler.sendEmptyMessage(RELOAD_ROUTES);
            }
        });
        CheckBox voiceCheckbox = findViewById(R.id.voice_command_chk);
        voiceCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On check, voice commands are enabled, permissions are requested, and audible
                // responses are reset to "false" before the user is asked. If the question is
                // dismissed without a choice, the setting stays "false".
                if (((CheckBox)v).isChecked()) {
                    TRApp.setVoiceCommand("true");
                    CheckForVoicePermissions();
                    TRApp.setAudibleResponse("false");
                    PromptForAudibleResponses();
                } else {
                    TRApp.setVoiceCommand("false");
                }
            }
        });
    }
    /**
     * Yes stores "true" and No stores "false"; closing the dialog any other way keeps the value
     * set beforehand.
     */
    private void PromptForAudibleResponses(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Audible Responses");
        builder.setMessage("Do you want Teleroute to audibly respond to your voice commands? You can change this later.");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                TRApp.setAudibleResponse("true");
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                TRApp.setAudibleResponse("false");
            }
        });
        currentAlert = builder.create();
        currentAlert.show();
    }
    /**
     * Only RECORD_AUDIO is tested. When it is missing, RECORD_AUDIO and BLUETOOTH_CONNECT are
     * requested together with request code 0.
     */
    private void CheckForVoicePermissions(){
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT},
                    0);
        }
    }
    /**
     * First step of a work-order start. It validates the truck and driver chosen in the spinners,
     * stores their ids in TRApp, then goes straight to workorderStartStep2 or first reloads work
     * orders from the server.
     */
    private void workorderStartStep1(){
        Obj_Truck Truck = new Obj_Truck(this);
        Obj_Driver Driver = new Obj_Driver(this);


        Button startBtn = findViewById(R.id.rs_workorder_btn);
        // Disabled to block repeated taps while the start runs; it is re-enabled on a selection
        // error or in workorderStart_Failed.
        startBtn.setEnabled(false);

        Truck.openDB();
        Driver.openDB();

        String errorMsg = "";

        // Check to make sure a Truck was selected
        Spinner dropdown = findViewById(R.id.truck_spinner);
        // The selected text is the name that loadSpinners put in the spinner. When getTruckByName
        // returns false, a line is added to errorMsg; on success, truck_id is read later.
        String truckName = dropdown.getSelectedItem().toString();
        Truck.name = truckName;
        if (!Truck.getTruckByName()){
            errorMsg += getResources().getString(R.string.truck_select) + ".\n";
        }

        // Check to make sure a Driver was selected
        dropdown = findViewById(R.id.driver_spinner);
        String driverName = dropdown.getSelectedItem().toString();
        Driver.name = driverName;
        if (!Driver.getDriverByName()){
            errorMsg += getResources().getString(R.string.driver_select) + ".\n";
        }

        // Fire off Alert if any selections errored
        if (errorMsg.length() > 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error);
            builder.setMessage(errorMsg);
            builder.setPositiveButton(R.string.ok, null);
            currentAlert = builder.create();
            currentAlert.show();
            startBtn.setEnabled(true);
        } else {
            // Check Workorders Timestamps are in past 12 hours.
            String lastChangeUpdate = TRApp.getLastChangeUpdate();
            String curDrv = TRApp.getCurrentDriver();
            String curTru = TRApp.getCurrentTruck();
            boolean needUpdate = false;

            // Stored work orders were fetched for the previous truck and driver pair, so choosing
            // a different pair forces a reload.
            if (!(curDrv.equals(Driver.driver_id.toString())) ||
                !(curTru.equals(Truck.truck_id.toString()))) {
                needUpdate = true;
            }

            // An empty timestamp means no reload has been recorded yet.
            if (lastChangeUpdate.equals("")){
                needUpdate = true;
            } else {
                Util_Lib util = new Util_Lib(this);
                long lastChangeEpoch = util.dateTimeSQLEpoch(lastChangeUpdate);
                // 1000*60*60*12 is 43,200,000 ms, well within int range. For example, a last
                // change at epoch 1,000,000,000 ms gives 1,043,200,000; any later current time
                // triggers a reload.
                long twelveHoursLater = lastChangeEpoch + (1000*60*60*12);
                if (twelveHoursLater < util.dateTimeSQLEpoch(util.sqlNowEST())){
                    needUpdate = true;
                }
            }
            // Must run before reloadWorkorders, which sends TRApp's current truck and driver as
            // the trk and drv parameters.
            TRApp.setCurrentTruck(Truck.truck_id.toString());
            TRApp.setCurrentDriver(Driver.driver_id.toString());

            if (needUpdate) {
                reloadWorkorders();
            }else{
                workorderStartStep2();
            }
        }
    }

    /**
     * First step of a route start. It validates the truck, driver and route selections, stores
     * their ids in TRApp, checks the route password when one is set, and hands off to the lock
     * check in routeStartStep2.
     */
    private void routeStartStep1(){
        Obj_Truck Truck = new Obj_Truck(this);
        Obj_Driver Driver = new Obj_Driver(this);
        Obj_RouteHeader RouteHeader = new Obj_RouteHeader(this);

        Button startBtn = findViewById(R.id.route_start_btn);
        startBtn.setEnabled(false);

        String errorMsg = "";

        // Check to make sure a Truck was selected
        Spinner dropdown = findViewById(R.id.truck_spinner);
        String truckName = dropdown.getSelectedItem().toString();
        Truck.openDB();
        Truck.name = truckName;
        if (!Truck.getTruckByName()){
            errorMsg += getResources().getString(R.string.truck_select) + ".\n";
        }

        // Check to make sure a Driver was selected
        dropdown = findViewById(R.id.driver_spinner);
        String driverName = dropdown.getSelectedItem().toString();
        Driver.openDB();
        Driver.name = driverName;
        if (!Driver.getDriverByName()){
            errorMsg += getResources().getString(R.string.driver_select) + ".\n";
        }

        // Check to make sure a RouteHeader was selected
        dropdown = findViewById(R.id.route_spinner);
        String routeName = dropdown.getSelectedItem().toString();
        RouteHeader.openDB();
        RouteHeader.name = routeName;
        if (!RouteHeader.getRouteHeaderByName()){
            errorMsg += getResources().getString(R.string.route_select) + ".\n";
        }

        // Fire off Alert if any selections errored
        if (errorMsg.length() > 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error);
            builder.setMessage(errorMsg);
            builder.setPositiveButton(R.string.ok, null);
            currentAlert = builder.create();
            currentAlert.show();
            startBtn.setEnabled(true);
        } else {
            // The ids are stored before the password and lock checks. Every failure path ends in
            // startRoute_Failed, which puts them back to "0" and the mode to "".
            TRApp.setMode("route");
            TRApp.setCurrentLink("0");
            TRApp.setCurrentTruck(Truck.truck_id.toString());
            TRApp.setCurrentDriver(Driver.driver_id.toString());
            TRApp.setCurrentRoute(RouteHeader.route_id.toString());

            // An empty stored password means the route has no password, so the dialog is skipped.
            if (RouteHeader.tr_password.equals("")){
                // No password is set for this route, proceed to next login step.
                routeStartStep2();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Password Required");
                builder.setMessage("This route is password protected, please enter the route password before proceeding");

                final EditText routePassword = new EditText(this);

                builder.setView(routePassword);

                builder.setPositiveButton(R.string.route_start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // The typed text is hashed with Util_Sha1 and compared as a string with
                        // the stored tr_password. RouteHeader is captured by this listener, so it
                        // must stay effectively final.
                        Util_Sha1 security = new Util_Sha1();
                        String passToCheck;
                        try {
                            passToCheck = security.sha1(routePassword.getText().toString());
                            if (passToCheck.equals(RouteHeader.tr_password)){
                                // If the password is correct advance to next step
                                routeStartStep2();
                            }
                            else
                                handler.sendEmptyMessage(ROUTELOAD_FAILED);
                        } catch (NoSuchAlgorithmException e) {
                            handler.sendEmptyMessage(ROUTELOAD_FAILED);
                        }
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        handler.sendEmptyMessage(ROUTELOAD_FAILED);
                    }
                });
                currentAlert = builder.create();
                currentAlert.show();
            }
        }
    }
    
    /**
     * WORKORDER START
     * Step 2 - 
     */
    private void workorderStartStep2(){
        // Switches TRApp to work-order mode and sets the current work order to "0" before
        // Act_Workorder opens.
        TRApp.setMode("wo");
        TRApp.setCurrentWO("0");

        // Log
        Obj_Activity_Async act = new Obj_Activity_Async(this);
        act.actGenerate("log_in");
        // Sends the "log_in" record through the bound service when available; otherwise it is
        // saved locally.
        if (mBound){
            mActSender.delegateActSend(act);
        }else{
            act.actSaveLocalAsync();
        }
        
        // Open For Business
        Intent i = new Intent(this, Act_Workorder.class);
        startActivity(i);
        // finish removes this screen from the back stack, so going back from Act_Workorder does
        // not return here.
        finish();
    }

    /**
     * ROUTE START
     * Step 2 - 
     */
    private void routeStartStep2(){
        // Asks the server whether the current route is locked. The request runs on its own thread
        // because network calls are not allowed on the main thread; the answer comes back as a
        // handler message.
        final Runnable r = new Runnable() {
            public void run() {
                try {
                    URL url = new URL(TRApp.getTRUrl());
                    try {
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);

                        // The parameters are sent as a form-encoded POST body: action=checkLock,
                        // type=Route_headers and id set to the current route id.
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("action", "checkLock")
                                .appendQueryParameter("type", "Route_headers")
                                .appendQueryParameter("id", TRApp.getCurrentRoute());

                        String query = builder.build().getEncodedQuery();

                        OutputStream os = conn.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os, "UTF-8"));
                        writer.write(query);
                        writer.flush();
                        writer.close();
                        os.close();

                        BufferedReader response = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String strResp = "";
                        String tmpStr = "";

                        // readLine drops line ends and the lines are joined, so a body of "1\n"
                        // becomes "1".
                        while ((tmpStr = response.readLine()) != null) {
                            strResp += tmpStr;
                        }
                        int intResp = Integer.parseInt(strResp);


                        // Only the value 1 means locked. Any other integer, such as 0 or 2, lets
                        // the start continue to routeStartStep3.
                        if (intResp == 1) {
                            handler.sendEmptyMessage(ROUTE_LOCKED);
                        } else {
                            handler.sendEmptyMessage(ROUTELOCK_SUCCESS);
                        }

                        conn.disconnect();
                    } catch (IOException | NumberFormatException e) {
                        // An unreadable response or a body that is not an integer is treated as
                        // locked, so the user gets the continue-or-cancel dialog instead of an
                        // automatic start.
                        handler.sendEmptyMessage(ROUTE_LOCKED);
                    }
                } catch (IOException e) {
                    // do nothing currently, need to do more with this error reporting though.
                }
            }
        };
        Thread t1 = new Thread(r);
        t1.start();
    }
    /**
     * WORKORDER START
     * Step 3 - 
     */
    private void reloadWorkorders(){
        // Downloads work orders for the current truck and driver on a background thread and
        // replaces the local table with them. The result is reported as WOLOAD_SUCCESS or
        // WOLOAD_FAILED.
        final Runnable task = new Runnable(){
            public void run(){
                int i;
                try {
                    URL url = new URL(TRApp.getTRUrl());
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    // Waits up to 15 seconds to connect and 10 seconds for each read; a timeout
                    // throws an IOException and leads to WOLOAD_FAILED.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
    
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("action", "fetch")
                            .appendQueryParameter("type", "work_order")
                            .appendQueryParameter("trk",TRApp.getCurrentTruck())
                            .appendQueryParameter("drv", TRApp.getCurrentDriver());
    
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
    
                    conn.connect();
    
                    BufferedReader response = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String data, tmp;
                    data = "";
    
                    while((tmp = response.readLine()) != null){
                        data+=tmp;
                    }

                    conn.disconnect();

                    //Delete Events
                    Obj_Event myEvents = new Obj_Event(appContext);
                    // Events are cleared and the work-order table rebuilt once the response has
                    // been read, even when the body is empty.
                    myEvents.deleteEvents();

                    //Rebuild Tables
                    Obj_Workorder myWorkorder = new Obj_Workorder(appContext);
                    myWorkorder.rebuildWorkorderTable();

                    Util_Lib util = new Util_Lib(appContext);
                    // The timestamp is written before parsing, so even a response whose items all
                    // fail to parse counts as fresh for the next 12 hours.
                    TRApp.setLastChangeUpdate(util.sqlNowEST());

                    if (data.equals("")){
                        // do nothing
                    } else {
                        // Parse JSON object
                        String[] unparsed_objects = data.split("/\\|/");
                        JSONObject json;

                        // One Obj_Workorder is reused: parseFromJSON overwrites its fields for
                        // each piece before it is saved. A piece that is not valid JSON is skipped
                        // and the loop goes on.
                        for (i = 0; i< unparsed_objects.length; i++){
                            //Loop through Array of JSON Strings, parsing each json string
                            try{
                                json = new JSONObject(unparsed_objects[i]);
                                myWorkorder.parseFromJSON(json);

                                // Insert workorder in rebuilt table
                                myWorkorder.saveWorkorder();
                            }
                            catch (JSONException e){
                                //do nothing Currently
                            }
                        }
                    }

                    // Reported as success even when nothing was parsed.
                    handler.sendEmptyMessage(WOLOAD_SUCCESS);
                } catch (IOException e) {
                    // Only I/O errors reach here; JSON errors are handled per item inside the
                    // loop.
                    handler.sendEmptyMessage(WOLOAD_FAILED);
                }
        }};
        Thread t1 = new Thread(task);
        t1.start();
    }

    /**
     * ROUTE START
     * Step 3 - 
     */
    private void routeStartStep3(){
        // Downloads the route links for the current route on a background thread, replaces the
        // local links, and posts ROUTELOAD_SUCCESS, or ROUTELOAD_FAILED on an empty body or an I/O
        // error.
        final Runnable task = new Runnable(){
            public void run(){
                int i;
                try {
                    URL url = new URL(TRApp.getTRUrl());
                    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
    
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("action", "fetch")
                            .appendQueryParameter("type", "routeLink")
                            .appendQueryParameter("r_id",TRApp.getCurrentRoute());
    
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
    
                    conn.connect();
    
                    BufferedReader response = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String data, tmp;
                    data = "";
    
                    while((tmp = response.readLine()) != null){
                        data+=tmp;
                    }
                    conn.disconnect();
    
                    // An empty body fails the start before any existing links are deleted, so the
                    // stored links stay as they were.
                    if (data.equals("")){
                        handler.sendEmptyMessage(ROUTELOAD_FAILED);
                    } else {
                        Obj_RouteLink link = new Obj_RouteLink(Act_RoleSelection.this.appContext);
                        link.openDB();
                        // All stored links are deleted before the new ones are inserted, so the
                        // table holds only this route's links afterward.
                        link.deleteRouteLinks();

                        String[] unparsed_objects = data.split("/\\|/");
                        JSONObject json;

                        for (i = 0; i< unparsed_objects.length; i++){
                            try{
                                json = new JSONObject(unparsed_objects[i]);
                                // Each piece is parsed into the same Obj_RouteLink and saved;
                                // invalid JSON pieces are skipped.
                                link.parseFromJSON(json);
                                // Insert link
                                link.saveRouteLink();
                            }
                            catch (JSONException e){
                                //something went wrong
                            }
                        }
                        handler.sendEmptyMessage(ROUTELOAD_SUCCESS);
                    }
                } catch (IOException e) {
                    handler.sendEmptyMessage(ROUTELOAD_FAILED);
                }
            }
        };
        Thread t1 = new Thread(task);
        t1.start();
    }

    /**
     * ROUTE START
     * Step 4 - 
     */
    private void routeStartStep4(){
        // Final route step. It records a "log_in" activity, clears old events, records
        // "route_start", then opens Act_Route and closes this screen.
        Obj_Activity_Async act = new Obj_Activity_Async(this);
        act.actGenerate("log_in");
        if (mBound){
            mActSender.delegateActSend(act);
        }else{
            act.actSaveLocalAsync();
        }

        // Clean up old events
        Obj_Event myEvents = new Obj_Event(this);
        // Events are cleared between the two records, so the route begins with no events left over
        // from an earlier session.
        myEvents.deleteEvents();

        // Log route started
        act = new Obj_Activity_Async(this);
        act.actGenerate("route_start");
        if (mBound){
            mActSender.delegateActSend(act);
        }else{
            act.actSaveLocalAsync();
        }
        
        // Open for business
        Intent i = new Intent(this, Act_Route.class);
        startActivity(i);
        finish();
    }
    /**
     * Common failure end for every route-start path. It clears the mode and stored ids, shows the
     * load error and re-enables the route start button.
     */
    private void startRoute_Failed(){
        TRApp.setMode("");
        TRApp.setCurrentLink("0");
        TRApp.setCurrentTruck("0");
        TRApp.setCurrentDriver("0");
        TRApp.setCurrentRoute("0");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.route_load_error);
        builder.setMessage(R.string.route_load_error_desc);
        builder.setPositiveButton(R.string.ok, null);
        currentAlert = builder.create();
        currentAlert.show();

        Button startBtn = findViewById(R.id.route_start_btn);
        startBtn.setEnabled(true);
    }
    /**
     * Re-enables the work-order button and shows the error. Unlike the route path, the stored
     * truck and driver ids are left in place.
     */
    private void workorderStart_Failed(){
        Button startBtn = findViewById(R.id.rs_workorder_btn);
        startBtn.setEnabled(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Resources res = getResources();
        builder.setTitle(res.getString(R.string.wo_start_failed));
        builder.setMessage(res.getString(R.string.wo_start_failed_desc));
        builder.setPositiveButton(R.string.ok, null);
        currentAlert = builder.create();
        currentAlert.show();
    }
    /**
     * Counts unsent activities and images. If there are none it logs out at once; otherwise the
     * user can retry sending or log out anyway.
     */
    private void logoutStep1(){
        Obj_Activity myActivity = new Obj_Activity(appContext);
        long unsentActs = myActivity.getNumberOfUnsent();
        String msg = "";
        if (unsentActs > 0){
            msg += String.valueOf(unsentActs) + " unsent activities still on device.\n";
        }

        Obj_Images myImages = new Obj_Images(appContext);
        long unsentImgs = myImages.getNumberOfUnsent();
        if (unsentImgs > 0){
            msg += String.valueOf(unsentImgs) + " unsent images still on device.\n";
        }

        if (msg.length() > 0){
            msg += "Logging out of Teleroute before all data has been sent may lead to ";
            msg += "loss of data. Would you like to try sending it again now?";

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Unsent Data");
            builder.setMessage(msg);

            builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Try Again starts the asynchronous sends and stays on this screen; pressing
                    // logout again recounts what is still unsent.
                    handler.sendEmptyMessage(SEND_DATA);
                }
            });
            builder.setNegativeButton("Logout Anyways", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    handler.sendEmptyMessage(LOGOUT_STEP2);
                }
            });
            currentAlert = builder.create();
            currentAlert.show();
        } else {
            logoutProcess();
        }
    }
    /**
     * Starts asynchronous resends of the stored activities and images; neither call waits for
     * completion.
     */
    private void sendUnsentData(){
        Obj_Activity_Async actAsync = new Obj_Activity_Async(appContext);
        actAsync.sendSavedActivityAsync();

        Obj_Images_Async imgAsync = new Obj_Images_Async(appContext);
        imgAsync.sendSavedImagesAsync();
    }
    /**
     * Stops the background worker, then opens Act_Loader and finishes this activity.
     */
    private void logoutProcess(){
        Util_BackgroundDaemon stopBack = new Util_BackgroundDaemon(appContext);
        stopBack.StopBackgroundWorker();

        Intent i = new Intent(this, Act_Loader.class);
        startActivity(i);
        finish();
    }
    /**
     * Fills the truck and driver spinners from the local database, each with a prompt string at
     * position 0.
     */
    private void loadSpinners(){
        //-- Load Truck Dropdown
        Obj_Truck myTruck = new Obj_Truck(appContext);
        myTruck.openDB();

        Obj_Truck[] allTrucks =  myTruck.getAllTrucks();
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.truck_select));
        // The loop starts at index 1, so element 0 of the returned array is not listed and the
        // prompt takes spinner position 0.
        for (int i = 1; i < allTrucks.length;  i++){
            items.add(allTrucks[i].name);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_row, items);
        Spinner truckSpinner = findViewById(R.id.truck_spinner);
        truckSpinner.setAdapter(adapter);

        //-- Load Driver Dropdown
        Obj_Driver myDriver = new Obj_Driver(appContext);
        myDriver.openDB();

        Obj_Driver[] allDrivers = myDriver.getAllDrivers();
        items = new ArrayList<>();
        items.add(getString(R.string.driver_select));
        for (int i = 1; i < allDrivers.length;  i++) {
            items.add(allDrivers[i].name);
        }

        adapter = new ArrayAdapter<>(this, R.layout.spinner_row, items);
        Spinner driverSpinner = findViewById(R.id.driver_spinner);
        driverSpinner.setAdapter(adapter);
    }
    /**
     * Rebuilds the route spinner. When the "my routes" filter is on, the selected driver's id is
     * copied onto the query object before the route headers are read.
     */
    private void loadSpinner_Routes(){
        Obj_RouteHeader myRouteHeaders = new Obj_RouteHeader(appContext);

        // Filter Routes by Drivers if checked
        if (TRApp.getMyRoutes().equals("true")){
            Obj_Driver myDriver = new Obj_Driver(appContext);
            myDriver.openDB();

            // Get DriverID
            Spinner driverDropdown = findViewById(R.id.driver_spinner);
            String driverName = driverDropdown.getSelectedItem().toString();
            myDriver.name = driverName;
            // driver_id is copied only when the selected name matches a driver; otherwise the
            // query object keeps its initial driver_id.
            if (myDriver.getDriverByName()) {
                myRouteHeaders.driver_id = myDriver.driver_id;
            }
        }

        myRouteHeaders.openDB();
        Obj_RouteHeader[] allRouteHeaders = myRouteHeaders.getAllRouteHeaders();
        ArrayList<String> items = new ArrayList<>();
        items.add(getString(R.string.route_select));
        // As with trucks and drivers, array element 0 is not listed and the prompt string takes
        // position 0.
        for (int i = 1; i < allRouteHeaders.length;  i++) {
            items.add(allRouteHeaders[i].name);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_row, items);
        Spinner routeSpinner = findViewById(R.id.route_spinner);
        routeSpinner.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {}

}
