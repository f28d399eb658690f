package com.norrara.teleroute11;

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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Form for recording a fuel stop: arrival and departure punches, station, odometer, gallons and
 * cost.
 */
public class Act_FuelStop extends AppCompatActivity {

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
     * Binding is asynchronous: mBound stays false until onServiceConnected runs, so a save made
     * before then takes the local path.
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
        setContentView(R.layout.activity_act_fuel_stop);

        // Get Application Context
        appContext = getApplicationContext();
        // Setup Location Tracking helper
        mLocationTracking = new Util_LocationTracking(appContext);
        // Populate application service intent
        serviceIntent = new Intent(getBaseContext(), Service_Main.class);
        // Start Service
        startService(serviceIntent);

        // Load Spinners
        loadSpinners();
        // Bind onClicks
        bindOnClicks();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Bind To Act Sender Service
        Intent intentSender = new Intent(getBaseContext(), Service_ActSender.class);
        // Bound in onStart and released in onStop, so the connection only lives while the screen
        // is visible.
        bindService(intentSender, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from ActSender Service
        unbindService(mConnection);
        // Unbinding does not trigger onServiceDisconnected, so the flag is cleared here. Without
        // this, a save after onStop would still take the bound path.
        mBound = false;
    }

    /**
     * Fills in the one missing value of gallons pumped, unit price and total cost from the other
     * two. An empty field counts as 0, and a value is used only when above 0. Each block needs
     * exactly one field at 0, and filling it leaves none at 0, so one run sets at most one field.
     * Example: 10 gallons at 3.499 gives a total of 34.99, and a 25.00 total at 3.50 gives 7.14
     * gallons.
     */
    private void autoCalculateFuel() {
        // Setup for Two Decimal Places
        // with a decimal point whatever the locale, so that Double.parseDouble reads it back
        DecimalFormat dec = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        // Init Values
        String gpStrVal, upStrVal, tcStrVal;
        double gpVal, upVal, tcVal;
        // Get Objects
        EditText inGallonsPumped, inUnitPrice, inTotalCost;
        inGallonsPumped = findViewById(R.id.fs_gallons_pumped);
        inUnitPrice = findViewById(R.id.fs_unit_price);
        inTotalCost = findViewById(R.id.fs_total_cost);
        // Fill Values
        try {
            gpStrVal = inGallonsPumped.getText().toString();
            if (gpStrVal.equals("")) { gpStrVal = "0"; }
            gpVal = Double.parseDouble(gpStrVal);
            upStrVal = inUnitPrice.getText().toString();
            if (upStrVal.equals("")) { upStrVal = "0"; }
            upVal = Double.parseDouble(upStrVal);
            tcStrVal = inTotalCost.getText().toString();
            if (tcStrVal.equals("")) { tcStrVal = "0"; }
            tcVal = Double.parseDouble(tcStrVal);
        } catch (NumberFormatException e) {
            // A number still being typed, such as "." or "-", gives nothing to calculate from.
            return;
        }

        // Check for potential working paths, i.e. put numbers in!
        // Must Have Gallons Pumped and Unit Price
        if ((gpVal > 0) && (upVal > 0) && (tcVal == 0)) {
            // "#.##" rounds to at most two decimals and drops trailing zeros, so 34.990 shows as
            // "34.99" and 40.0 shows as "40". Only the shown text is kept, not the unrounded
            // product.
            tcVal = gpVal * upVal;
            inTotalCost.setText(dec.format(tcVal));
        }
        // Must Have Unit Price and Total Cost
        if ((upVal > 0) && (tcVal > 0) && (gpVal == 0)) {
            gpVal = tcVal / upVal;
            inGallonsPumped.setText(dec.format(gpVal));
        }
        // Must Have Gallons Pumped and Total Cost
        if ((gpVal > 0) && (tcVal > 0) && (upVal == 0)) {
            upVal = tcVal / gpVal;
            inUnitPrice.setText(dec.format(upVal));
        }
    }

    private void bindOnClicks() {
        // Punched In CheckBox Click
        CheckBox checkBox = findViewById(R.id.arrived_fuelstop);
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPunchTimes("arrived");
            }
        });
        // Punched Out CheckBox Click
        checkBox = findViewById(R.id.fs_departed_station);
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPunchTimes("departed");
            }
        });

        Button button;
        // Button - Save
        button = findViewById(R.id.fs_save);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveFuelStop();
            }
        });
        // Button - Cancel
        button = findViewById(R.id.fs_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Gallons Pumped - Loses Focus
        EditText editText = findViewById(R.id.fs_gallons_pumped);
        // Recalculation runs whenever any of the three fuel fields loses focus, so the two known
        // values can be entered in any order.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    autoCalculateFuel();
                }
            }
        });
        // Unit Price - Loses Focus
        editText = findViewById(R.id.fs_unit_price);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    autoCalculateFuel();
                }
            }
        });
        // Total Cost - Loses Focus
        editText = findViewById(R.id.fs_total_cost);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    autoCalculateFuel();
                }
            }
        });
    }

    private void loadSpinners() {
        // Local Vars
        Obj_FuelStation[] stations;
        List<String> spinnerArray;

        // Load Fuel Stations
        Obj_FuelStation fuelStation = new Obj_FuelStation(this);
        fuelStation.openDB();
        stations = fuelStation.getAllFuelStations();
        spinnerArray = new ArrayList<>();
        spinnerArray.add(getResources().getString(R.string.fuel_station_select));
        // Start Cycling at One to exclude Station Id 0
        for (int i = 1; i < stations.length; i++) {
            // Element 0 of the station array is skipped, so spinner position n shows stations[n]
            // and position 0 holds the prompt instead.
            spinnerArray.add(stations[i].name);
        }
        // Adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_row, spinnerArray);
        // Add Adapter to Spinner
        Spinner spinner = findViewById(R.id.fs_select_station);
        spinner.setAdapter(adapter);
    }

    private void setPunchTimes(String type) {
        // Punch Tools
        Util_Lib punches = new Util_Lib(this);
        // Punch Checkbox
        CheckBox checkBox;
        // Set by punch type
        switch (type) {
            case "arrived":
                // Get view
                checkBox = findViewById(R.id.arrived_fuelstop);
                // Toggle Punch
                if (checkBox.isChecked()) {
                    // Checking the box stamps the current time from sqlNow and shows it on the
                    // label. Unchecking clears the time to "" and restores the plain label, so
                    // checking again replaces the earlier punch.
                    arrivedTime = punches.sqlNow();
                    checkBox.setText(getResources().getString(R.string.arrived_station) + " - " + arrivedTime);
                } else {
                    arrivedTime = "";
                    checkBox.setText(R.string.arrived_station);
                }
                break;
            case "departed":
                // Get view
                checkBox = findViewById(R.id.fs_departed_station);
                if (checkBox.isChecked()) {
                    departedTime = punches.sqlNow();
                    checkBox.setText(getResources().getString(R.string.departed_station) + " - " + departedTime);
                } else {
                    departedTime = "";
                    checkBox.setText(R.string.departed_station);
                }
                break;
        } // end switch
    } // end private void setPunchTimes(String type)

    private void saveFuelStop() {
        // Local Vars
        Obj_Activity_Async actObj;
        Obj_FuelStation stationObj;
        String errMsg = "";

        // Load Station Object
        stationObj = new Obj_FuelStation(this);
        stationObj.openDB();

        // Load Async object
        actObj = new Obj_Activity_Async(this);

        // Populate the type
        actObj.actGenerate("fuel_stop");

        // Get Station Selection
        Spinner spinner = findViewById(R.id.fs_select_station);
        // Position 0 of the spinner is the select prompt, so with no station chosen the prompt
        // text is looked up as a name. A station is accepted only when getFuelStationByName
        // returns true for the selected text.
        stationObj.name = spinner.getSelectedItem().toString();
        if (!stationObj.getFuelStationByName()) {
            errMsg += getResources().getString(R.string.fuel_station_select) + ".\n";
        }

        // Check if punches occurred
        if ((arrivedTime.equals("")) || (departedTime.equals(""))){
            // Both punches are required, and an unchecked box holds "", which fails this check.
            errMsg += getResources().getString(R.string.fs_error_times) + ".\n";
        }

        // Only save if no error messages
        if (errMsg.equals("")) {
            // Set parsed values
            actObj.station = stationObj.fuel_station_id.toString();
            actObj.tme_in = arrivedTime;
            actObj.tme_out = departedTime;

            // Truck Miles
            EditText editText = findViewById(R.id.fs_truck_miles);
            try {
                // Stored values are hundredths of the typed number, as the text of a double: 12.5
                // becomes "1250.0". Text that does not parse leaves this field unassigned here,
                // and the save still goes ahead.
                actObj.truck_od = String.valueOf(Double.parseDouble(editText.getText().toString()) * 100.00);
            } catch (RuntimeException e) {
            }
            // Gallons Pumped
            editText = findViewById(R.id.fs_gallons_pumped);
            try {
                actObj.fuel_pumped = String.valueOf(Double.parseDouble(editText.getText().toString()) * 100.00);
            } catch (RuntimeException e) {
            }
            // Total Cost
            editText = findViewById(R.id.fs_total_cost);
            try {
                actObj.fuel_cost = String.valueOf(Double.parseDouble(editText.getText().toString()) * 100.00);
            } catch (RuntimeException e) {
            }

            // Save
            if (mBound) { // bound to the ActSender service
                // When bound, the service delegates the send; otherwise the record is saved
                // locally. Either way the screen then finishes.
                mActSender.delegateActSend(actObj);
            } else { // not bound to ActSender service
                actObj.actSaveLocalAsync();
            }

            // Back to work!
            backToWork();
        } else {
            // Too much going on! Alert the user!

            // Create alert
            AlertDialog.Builder alert;
            alert = new AlertDialog.Builder(this);
            alert.setTitle("Fuel Stop Data Incomplete");
            alert.setMessage("Please correct the following error(s)\n\n" + errMsg);

            // OK Button
            alert.setPositiveButton("OK", null);

            // Show alert
            alert.create().show();
        } // end if no error msg

    } // End private void saveFuelStop()

    private void backToWork() {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save
        outState.putString("arrivedTime", arrivedTime);
        // Punch times go into the bundle so a recreated activity still has them when saving.
        outState.putString("departedTime", departedTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Recover state of arrived and departed times
        arrivedTime = savedInstanceState.getString("arrivedTime");
        departedTime = savedInstanceState.getString("departedTime");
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

        // Route mode hides the work orders item and any other mode hides routing, so only one of
        // the two is shown.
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
                // beneath it in the task. Settings and messaging start their screen first.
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
