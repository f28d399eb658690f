package com.norrara.teleroute11;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Form for recording a landfill visit. In work order mode it can hand the cost, weight, ticket and
 * arrival time back to the calling screen.
 */
public class Act_Landfill extends AppCompatActivity {

    // Service stuff
    private Context appContext;
    private Service_ActSender mActSender;
    private Intent serviceIntent;
    private Util_LocationTracking mLocationTracking;

    // Android Stuff
    private String arrivedTime = "";
    private String departedTime = "";

    // ActSender Stuff
    boolean mBound = false;
    /**
     * Binding is asynchronous: until onServiceConnected runs, mBound is false and saves go to
     * local storage.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binderSender) {
            Service_ActSender.LocalBinder binder = (Service_ActSender.LocalBinder)binderSender;
            mActSender = binder.getService();
            mBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_landfill);

        // Get Application Context
        appContext = getApplicationContext();
        // Setup Location Tracking helper
        mLocationTracking = new Util_LocationTracking(appContext);
        // Populate application service intent
        serviceIntent = new Intent(getBaseContext(), Service_Main.class);
        // Start Service
        startService(serviceIntent);

        // On Click Listeners
        bindOnClicks();
        // Get Stations
        loadSpinners();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind To Act Sender Service
        Intent intentSender = new Intent(getBaseContext(), Service_ActSender.class);
        bindService(intentSender, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from ActSender Service
        unbindService(mConnection);
        // Unbinding does not trigger onServiceDisconnected, so the flag is cleared here.
        mBound = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // save
        outState.putString("arrivedTime", arrivedTime);
        outState.putString("departedTime", departedTime);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Recover state of arrived and departed times
        arrivedTime = savedInstanceState.getString("arrivedTime");
        departedTime = savedInstanceState.getString("departedTime");
    }

    private void bindOnClicks() {
        // Punched Arrived CheckBox Click
        CheckBox checkBox = findViewById(R.id.arrived_landfill);
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPunchTimes("arrived");
            }
        });
        // Punched Departed CheckBox Click
        checkBox = findViewById(R.id.departed_landfill);
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPunchTimes("departed");
            }
        });

        Button button;
        // Button - Save
        button = findViewById(R.id.landfill_save);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveLandfill();
            }
        });

        // Button - Cancel
        button = findViewById(R.id.landfill_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadSpinners() {
        // Local Vars
        Obj_Station[] stations;
        List<String> spinnerArray;

        // Load Stations
        Obj_Station station = new Obj_Station(appContext);
        station.openDB();
        stations = station.getAllStations();
        spinnerArray = new ArrayList<String>();
        spinnerArray.add(getString(R.string.select_landfill));
        // Start Cycling at One to exclude Station Id 0
        for (int i = 1; i < stations.length; i++) {
            // Element 0 of the station array is skipped, so spinner position n shows stations[n]
            // and position 0 holds the prompt.
            spinnerArray.add(stations[i].name);
        }
        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row, spinnerArray);
        // Add Adapter to Spinner
        Spinner spinner = findViewById(R.id.select_landfill);
        spinner.setAdapter(adapter);
    }

    private void setPunchTimes(String type) {
        // Punch Tools
        Util_Lib punches = new Util_Lib(appContext);
        // Punch Checkbox
        CheckBox checkBox;
        // Set by punch type
        switch (type) {
            case "arrived":
                // Get view
                checkBox = findViewById(R.id.arrived_landfill);
                // Toggle Punch
                if (checkBox.isChecked()) {
                    // Checking stamps the current time and shows it on the label. Unchecking
                    // clears it to "", which the save treats as missing.
                    arrivedTime = punches.sqlNow();
                    checkBox.setText(getResources().getString(R.string.arrived_landfill) + " - " + arrivedTime);
                } else {
                    arrivedTime = "";
                    checkBox.setText(getResources().getString(R.string.arrived_landfill));
                }
                break;
            case "departed":
                // Get view
                checkBox = findViewById(R.id.departed_landfill);
                if (checkBox.isChecked()) {
                    departedTime = punches.sqlNow();
                    checkBox.setText(getResources().getString(R.string.departed_landfill) + " - " + departedTime);
                } else {
                    departedTime = "";
                    checkBox.setText(getResources().getString(R.string.departed_landfill));
                }
                break;
        } // end switch
    } // end private void setPunchTimes(String type)

    private void saveLandfill() {
        Util_Lib lib = new Util_Lib(appContext);
        //Local Vars
        Obj_Station stationObj;
        Obj_Activity_Async actObj;
        String errMsg = "";

        // Load Station Object
        stationObj = new Obj_Station(appContext);
        stationObj.openDB();

        // Load Async object
        actObj = new Obj_Activity_Async(appContext);

        // Populate the type
        actObj.actGenerate("landfill");

        // Get Station Selection
        Spinner spinner = findViewById(R.id.select_landfill);
        // Position 0 is the prompt, so with nothing chosen its text is looked up. A landfill is
        // accepted only when getStationByName returns true for the selected text.
        stationObj.name = spinner.getSelectedItem().toString();
        if (!stationObj.getStationByName()) {
            errMsg += getResources().getString(R.string.select_landfill) + ".\n";
        }

        // Check if punches occurred
        if ((arrivedTime.equals("")) || (departedTime.equals(""))){
            // Reuses the fuel stop time error text. Both punches are required, and an unchecked
            // box holds "".
            errMsg += getResources().getString(R.string.fs_error_times) + ".\n";
        }

        // Only save if no error messages
        if (errMsg.equals("")) {
            // Set parsed values
            actObj.station = stationObj.station_id.toString();
            actObj.tme_in = arrivedTime;
            actObj.tme_out = departedTime;

            // Landfill Cost
            EditText editText = findViewById(R.id.landfill_cost);
            try {
                // Cost and weight are stored as hundredths of the typed number: 25.5 becomes
                // "2550.0". Text that does not parse leaves the field unassigned here.
                actObj.sub_type_1 = String.valueOf(Double.parseDouble(editText.getText().toString()) * 100.00);
            } catch (RuntimeException e) {
            }
            // No Meter Reading
            actObj.sub_type_2 = "-1";
            // Weight
            editText = findViewById(R.id.tip_weight);
            try {
                actObj.weight = String.valueOf(Double.parseDouble(editText.getText().toString()) * 100.00);
            } catch (RuntimeException e) {
            }
            // Note
            editText = findViewById(R.id.landfill_note);
            // Non-ASCII characters are stripped from the note and the ticket before they are
            // stored.
            actObj.note = lib.stripNonAscii(editText.getText().toString());
            // Ticket Number
            editText = findViewById(R.id.ticket_number);
            // The ticket is stored behind the TRApp.getUOM() prefix. backToWork strips three
            // characters to get it back, so the two must stay in step.
            actObj.txt = TRApp.getUOM() + lib.stripNonAscii(editText.getText().toString());

            // Customer Id Zero if Route Mode
            if (TRApp.getMode().equals("route")) {
                // Route Mode - Set to Zero (No Customer)
                actObj.customer_id = "0";
            }

            // Save
            if (mBound) { // bound to the ActSender service
                // The same object is then passed to backToWork, so the values returned to a work
                // order match what was sent or saved.
                mActSender.delegateActSend(actObj);
            } else { // not bound to ActSender service
                actObj.actSaveLocalAsync();
            }

            // Back to work!
            backToWork(actObj);
        } else {
            // Too much going on! Alert the user!

            // Create alert
            AlertDialog.Builder alert;
            alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.not_enough_info);
            alert.setMessage("Please correct the following error(s)\n\n" + errMsg);

            // OK Button
            alert.setPositiveButton(R.string.ok, null);

            // Show alert
            alert.create().show();
        } // end if no error msg
    } // End private void saveLandfill()

    /**
     * In route mode, or when LandfillForWO is anything but exactly "true", the screen just
     * finishes. Otherwise a customer id of "0" returns RESULT_CANCELED, and any other id returns
     * RESULT_OK with the values below. setResult comes before finish so the caller receives it.
     */
    private void backToWork(Obj_Activity_Async actObj) {
        // Back to the Activity
        if (TRApp.getMode().equals("route")) {
            // Route Mode - Destroy
            finish();
        } else {
            // WorkOrder Mode - Based on LandfillForWO
            Util_GlobalSettings setting = new Util_GlobalSettings(this);
            setting.getGlobalSetting("LandfillForWO");
            String landfillToWO = setting.getGlobalSetting("LandfillForWO");
            if (landfillToWO.equals("true")) {
                // Landfill For Work Order - Sending Back To WorkOrder
                if (!actObj.customer_id.equals("0")) {
                    // Cycle if Landfill Saved
                    // Create new Intent
                    Intent intent = new Intent();
                    // Time Spent
                    intent.putExtra("tme_in", actObj.tme_in.substring(11, 16));
                    // These extras undo the hundredths scaling applied when saving: a weight
                    // stored as "2550.0" is sent back as "25.5". The tme_in extra above sends only
                    // characters 11 to 15 of the arrival punch.
                    intent.putExtra("weight", String.valueOf(Double.parseDouble(actObj.weight)/100));
                    // Drops the first three characters. This removes the TRApp.getUOM() prefix
                    // added when saving only if that prefix is three characters long.
                    intent.putExtra("ticket", actObj.txt.substring(3));
                    intent.putExtra("cost", String.valueOf(Double.parseDouble(actObj.sub_type_1)/100));
                    // Set Intent
                    setResult(Activity.RESULT_OK, intent);
                    // Destroy!
                    finish();
                } else {
                    // If Landfill Not Saved - Do Not Cycle
                    // Create new Intent
                    Intent intent = new Intent();
                    // Set Intent
                    setResult(Activity.RESULT_CANCELED, intent);
                    // Destroy!
                    finish();
                }
            } else {
                // Landfill For Work Order - False, Destroy Activity!
                finish();
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_act_services, menu);

        // Is route or workorder?
        if ((TRApp.getMode().equals("route"))) {
            // Route - Hide WorkOrders
            menu.findItem(R.id.menu_workorders).setVisible(false);
        } else {
            // Workorders - Hide Routing
            menu.findItem(R.id.menu_routing).setVisible(false);
        }

        // Route mode hides work orders and any other mode hides routing.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Menu Items
        switch (id) {
            /**
             * Settings
             * */
            case R.id.action_settings: {
                Intent intent = new Intent(this, Act_Settings.class);
                startActivity(intent);
                finish();
                break;
            }

            /**
             * Messaging
             * */
            case R.id.menu_messaging: {
                Intent intent = new Intent(this, Act_Messaging.class);
                startActivity(intent);
                finish();
                break;
            }

            /**
             * Routing
             * */
            case R.id.menu_routing: {
                // Routing and work orders only finish this screen, returning to the activity
                // beneath it in the task.
                finish();
                break;
            }

            /**
             * Workorders
             * */
            case R.id.menu_workorders: {
                finish();
                break;
            }

        } // end switch

        return super.onOptionsItemSelected(item);
    } // End public boolean onOptionsItemSelected(MenuItem item)

    /**
     * Back is consumed, so the screen is left only through Save, Cancel or the menu.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }
}
