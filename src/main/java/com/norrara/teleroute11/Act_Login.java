/*
 * Drives the sign-in screen. It checks the hauler ID and password, posts a login request on a
 * background thread, and then takes one of two paths: it resumes an existing route, or it
 * downloads nine reference data sets into local tables before opening role selection. Worker
 * threads do not touch views. They report through TRHandler, which runs the next step method on
 * the main thread according to the message code. The shared counter dataLoaded joins the nine
 * parallel downloads: each adds its own weight, and a polling thread waits for the total. The
 * login activity record goes through the bound Service_ActSender when it is connected and is saved
 * locally otherwise.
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
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Back navigation is disabled here. On the fresh-login path the screen finishes itself once data
 * has loaded, so it does not stay under role selection.
 */
public class Act_Login extends AppCompatActivity {

    /**
     * These are the message codes that worker threads and the resume dialog send to handler.
     * LoginFailed also receives the failure codes to pick its error text, so each code must have a
     * distinct value.
     */
    private static final int LOGIN_SUCCESS = 1;
    private static final int LOGIN_FAILED = 2;
    private static final int DATALOADED_SUCCESS = 3;
    private static final int DATALOADED_FAILED = 4;
    private static final int LOGIN_FAILED_CONNECTION = 5;
    private static final int LOGIN_FAILED_NO_LICS = 6;

    private Context appContext;
    /**
     * Holds the last dialog shown, so onDestroy can dismiss it and the dialog window is not leaked
     * when the activity goes away with it still open.
     */
    private AlertDialog currentAlert = null;
    /**
     * Valid only between onServiceConnected and onServiceDisconnected. routeResume checks mBound
     * before calling it.
     */
    private Service_ActSender mActSender;
    private Util_LocationTracking mLocationTracking;
    /**
     * Written by the connection callbacks, which run on the main thread. routeResume reads it to
     * choose between sending through the service and saving locally.
     */
    boolean mBound = false;
    /**
     * Running sum of weights from finished downloads. It is atomic because up to nine worker
     * threads add to it while the polling thread reads it.
     */
    private final AtomicInteger dataLoaded = new AtomicInteger(0);
    /**
     * Target total for the downloads. The nine types add weights 1 through 9, and 1+2+...+9 = 45,
     * so the sum reaches this value once every type has emptied or filled its table. A new data
     * type needs its weight added here as well.
     */
    private Integer dataLoadedDoneValue = 45;

    // handler
    private final TRHandler handler = new TRHandler(this);

    /**
     * Created while the activity is constructed on the main thread, so handleMessage can update
     * views. It holds the activity weakly: a message arriving after the activity is gone is
     * dropped instead of keeping the activity alive.
     */
    private static class TRHandler extends Handler {
        private final WeakReference<Act_Login> mActivity;

        public TRHandler(Act_Login activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Act_Login theActivity = mActivity.get();
            if (theActivity == null) return;
            switch (msg.what) {
                case LOGIN_SUCCESS:
                    // A stored current route of "0" means no route is in progress, so a full data
                    // download follows; any other value skips the download and resumes the route.
                    // The resume dialog also sends LOGIN_SUCCESS, and because it only appears when
                    // the route is not "0", that message lands in routeResume.
                    if (TRApp.getCurrentRoute().equals("0")) {
                        theActivity.LoginStep3();
                    } else {
                        theActivity.routeResume();
                    }
                    break;
                case LOGIN_FAILED:
                    theActivity.LoginFailed(LOGIN_FAILED);
                    break;
                case LOGIN_FAILED_NO_LICS:
                    theActivity.LoginFailed(LOGIN_FAILED_NO_LICS);
                    break;
                case DATALOADED_SUCCESS:
                    theActivity.LoginStep4();
                    break;
                case DATALOADED_FAILED:
                    theActivity.LoginFailed(DATALOADED_FAILED);
                    break;
                case LOGIN_FAILED_CONNECTION:
                    theActivity.LoginFailed(LOGIN_FAILED_CONNECTION);
                    break;
            }
        }
    }

    /**
     * Binding callbacks for Service_ActSender. mActSender is set only on connect, and mBound
     * tracks whether it may be used.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to Service_ActSender, cast the IBinder and get the service instance
            Service_ActSender.LocalBinder binder = (Service_ActSender.LocalBinder) service;
            mActSender = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }

    };
    //     onCreate
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs first in onCreate, before the binding and the view setup below.
        checkForDBUpdates();	// Rebuilds tables when the stored DB version differs
        // The bind happens before the possible early finish. That keeps the unbindService call in
        // onDestroy matched on every path through onCreate.
        bindService(new Intent(getBaseContext(), Service_ActSender.class), mConnection, Context.BIND_AUTO_CREATE);

        // if intent flag is set to 0x00400000, close task even when we go to the login view
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 && getIntent().getExtras() == null) {
            // This instance closes before any layout is set, so none of the view setup, permission
            // request or resume dialog below runs.
            finish();
            return;
        }

        setContentView(R.layout.activity_act_login);

        // The download threads in DataRefresh and the location tracker build their objects from
        // this application context rather than from the activity.
        appContext = getApplicationContext();
        mLocationTracking = new Util_LocationTracking(appContext);
        bindOnClicks();

        // Underlines Privacy Policy Link and provides onClick to launch webpage
        TextView link = findViewById(R.id.login_privacy_policy_link);
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy-policy.php"));
                startActivity(browserIntent);
            }
        });

        // Restores the saved hauler ID
        String username = TRApp.getHaulerId();
        // Pre-filled from TRApp. LoginStep1 stores the parsed ID back there once validation
        // passes.
        EditText telerouteUsername = findViewById(R.id.hauler_id);
        telerouteUsername.setText(username);

        Util_GlobalSettings gSetting = new Util_GlobalSettings(appContext);

        // A non-empty remembered password fills the field and ticks the box. Otherwise, if an ID
        // is already known, focus goes to the empty password field. LoginStep1 rewrites this
        // setting on every sign-in attempt.
        String telerouteRemPassword = gSetting.getGlobalSetting("rem_password");
        if (telerouteRemPassword.length() > 0) {
            EditText telerouteTempPassword = findViewById(R.id.password);
            telerouteTempPassword.setText(telerouteRemPassword);
            CheckBox telerouteRemPasswordCheckbox = findViewById(R.id.remember_password);
            telerouteRemPasswordCheckbox.setChecked(true);
        } else {
            if (username.length() > 0) {
                EditText telerouteTempPassword = findViewById(R.id.password);
                telerouteTempPassword.requestFocus();
            }
        }

        // Lifecycle log records are written only while TRApp logging is on. Each one builds a
        // "log" activity with a note and saves it asynchronously.
        if (TRApp.isLogging()) {
            Obj_Activity_Async Act = new Obj_Activity_Async(Act_Login.this);
            Act.note = "OnCreate Permissions Check";
            Act.actGenerate("log");
            Act.actSaveAsync();
        }

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);

        // Location permission is requested with request code 0. Sign-in does not wait for the
        // user's answer.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    0);
        }

        if (TRApp.isLogging()) {
            Obj_Activity_Async Act = new Obj_Activity_Async(Act_Login.this);
            Act.note = "OnCreate Done";
            Act.actGenerate("log");
            Act.actSaveAsync();
        }

        // Runs last, so the resume dialog appears over a fully set-up screen.
        checkforResumeSavedSession();
    }
    //     onCreate //

    //     Lifecycle
    @Override
    protected void onStart() {
        super.onStart();
        // Same logging pattern as onCreate, tagged with the callback that fired.
        if (TRApp.isLogging()) {
            Obj_Activity_Async Act = new Obj_Activity_Async(Act_Login.this);
            Act.note = "OnStart Fired";
            Act.actGenerate("log");
            Act.actSaveAsync();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (TRApp.isLogging()) {
            Obj_Activity_Async Act = new Obj_Activity_Async(Act_Login.this);
            Act.note = "OnRestart Fired";
            Act.actGenerate("log");
            Act.actSaveAsync();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (TRApp.isLogging()) {
            Obj_Activity_Async Act = new Obj_Activity_Async(Act_Login.this);
            Act.note = "OnResume Fired";
            Act.actGenerate("log");
            Act.actSaveAsync();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (TRApp.isLogging()) {
            Obj_Activity_Async Act = new Obj_Activity_Async(Act_Login.this);
            Act.note = "OnPause Fired";
            Act.actGenerate("log");
            Act.actSaveAsync();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (TRApp.isLogging()) {
            Obj_Activity_Async Act = new Obj_Activity_Async(Act_Login.this);
            Act.note = "OnStop Fired";
            Act.actGenerate("log");
            Act.actSaveAsync();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate, which runs even when onCreate finishes
        // early.
        unbindService(mConnection);
        // Dismissing any open dialog here keeps its window from outliving the activity.
        if (currentAlert != null) {
            currentAlert.dismiss();
            currentAlert = null;
        }

        if (TRApp.isLogging()) {
            Obj_Activity_Async Act = new Obj_Activity_Async(Act_Login.this);
            Act.note = "OnDestroy Fired";
            Act.actGenerate("log");
            Act.actSaveAsync();
        }
    }

    /**
     * The back key is swallowed, so the user cannot leave the login screen with it.
     */
    public void onBackPressed() {
        return;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    //     Lifecycle //

    //     Login Steps
    private void LoginStep1() {
        Util_Sha1 sha1 = new Util_Sha1();
        Resources resources = getResources();

        Button button_sign_in = findViewById(R.id.sign_in);
        // The button is disabled first so repeated taps cannot start parallel logins. The
        // validation failure and the handled server and data failures re-enable it through
        // LoginFailed_Reset.
        button_sign_in.setEnabled(false);

        EditText hauler_id = findViewById(R.id.hauler_id);
        String strHauler_id = hauler_id.getText().toString();
        String login_message = "";
        Integer hauler_id_number = 0;
        // Errors are collected instead of returning early, so an empty ID and an empty password
        // are reported together in one dialog.
        if (strHauler_id.equals("")) {
            login_message += resources.getString(R.string.error_hauler_id) + "\n";
        } else {
            // Only the length is checked before the ID is parsed as an int. Leading zeros are
            // therefore dropped: "01234" becomes 1234 and is stored and compared as "1234".
            if (strHauler_id.length() == 5) {
                hauler_id_number  = Integer.parseInt(strHauler_id);
            } else {
                login_message += "Invalid Hauler ID, ID Should be 5 digits.\n";
            }
        }

        EditText password = findViewById(R.id.password);
        String strPass = password.getText().toString();
        if (strPass.equals("")) {
            login_message += resources.getString(R.string.error_password) + "\n";
        }

        CheckBox remember_password = findViewById(R.id.remember_password);
        String strRemPass = "";
        // With the box unticked, strRemPass stays empty, so saving it below clears any earlier
        // remembered password.
        if (remember_password.isChecked()) {
            strRemPass = strPass;
        }

        Util_GlobalSettings gSetting = new Util_GlobalSettings(Act_Login.this);
        // Saved before the validation result is acted on, so a rejected attempt still updates the
        // remembered password.
        gSetting.setGlobalSetting("rem_password", strRemPass);

        if (login_message.length() == 0) {
            // If the hauler ID is different from the current one, reset current route, WO, and
            // Link Information.
            if (!TRApp.getHaulerId().equals(hauler_id_number.toString())) {
                // Switching to a different hauler clears the saved mode, route, link and work
                // order. The new user then starts with route "0", and LOGIN_SUCCESS leads to a
                // full data download.
                TRApp.setMode("");
                TRApp.setCurrentRoute("0");
                TRApp.setCurrentLink("0");
                TRApp.setCurrentWO("0");
            }

            TRApp.setHaulerId(hauler_id_number.toString());
            // Sha1 hash the password before sending it to the server

            try {
                // A missing SHA-1 algorithm is rethrown as an unchecked exception instead of being
                // shown in a dialog.
                LoginStep2(sha1.sha1(strPass));
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
        } else {
            AlertDialog.Builder errorMessage = new AlertDialog.Builder(this);
            errorMessage.setTitle(resources.getString(R.string.error));
            errorMessage.setMessage(login_message);
            errorMessage.setPositiveButton(resources.getString(R.string.ok), null);
            // Kept in currentAlert so onDestroy can dismiss it.
            currentAlert = errorMessage.create();
            currentAlert.show();
            LoginFailed_Reset();
        }
    }

    private void LoginStep2(final String pass) {
        // Network calls run on a new thread because Android rejects them on the main thread.
        // Results come back only as handler messages.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    // A malformed URL falls to the outer catch and is reported as a credential
                    // failure. I/O errors on the open connection are reported as connection
                    // failures.
                    URL url = new URL(TRApp.getTRUrl());
                    try {
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        String      response;

                        urlConnection.setRequestMethod("POST");
                        urlConnection.setDoInput(true);
                        urlConnection.setDoOutput(true);
                        urlConnection.setUseCaches(false);

                        // Form-encoded body carrying the action, the hashed password and the
                        // current license number.
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("action", "login")
                                .appendQueryParameter("pass", pass)
                                .appendQueryParameter("lic", TRApp.getLicNum());
                        String query = builder.build().getEncodedQuery();

                        OutputStream os = urlConnection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os, "UTF-8"));
                        writer.write(query);
                        writer.flush();
                        writer.close();
                        os.close();

                        BufferedReader brr = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        response = "";
                        String line;
                        // Lines are joined without separators, so a reply spread over several
                        // lines is tested as one string.
                        while ((line = brr.readLine()) != null) {
                            response+=line;
                        }

                        // A reply such as "Ok12" succeeds: the text after "Ok" is parsed as an int
                        // and stored as license number "12". Any other reply is a failure, and the
                        // two failure kinds differ only in whether the reply mentions licenses in
                        // use.
                        if (response.startsWith("Ok")) {
                            TRApp.setLicNum(String.valueOf(Integer.parseInt(response.substring(2, response.length()))));
                            handler.sendEmptyMessage(LOGIN_SUCCESS);
                        } else {
                            if (response.contains("licenses in use")) {
                                handler.sendEmptyMessage(LOGIN_FAILED_NO_LICS);
                            } else {
                                handler.sendEmptyMessage(LOGIN_FAILED);
                            }
                        }
                        urlConnection.disconnect();
                    } catch (IOException e) {
                        handler.sendEmptyMessage(LOGIN_FAILED_CONNECTION);
                    }
                } catch (IOException e) {
                    handler.sendEmptyMessage(LOGIN_FAILED);
                }
            }

        };
        Thread thread = new Thread(task);
        thread.start();
    }

    private void LoginStep3() {
        // Reset before the downloads start, so weights from an earlier attempt do not count toward
        // this one.
        dataLoaded.set(0);
        // Marks this as a fresh session rather than one resumed from the dialog.
        TRApp.setResumedSession("false");
        Util_GlobalSettings UGS = new Util_GlobalSettings(Act_Login.this);
        // Settings are refreshed from the server before the nine data downloads start.
        UGS.settingsUpdateFromIvy();

        // Each call starts its own thread, so the nine downloads run in parallel and can finish in
        // any order.
        DataRefresh("routeHeader");
        DataRefresh("truck");
        DataRefresh("driver");
        DataRefresh("extraTrash");
        DataRefresh("station");
        DataRefresh("fuelStation");
        DataRefresh("extraWO");
        DataRefresh("wot");
        DataRefresh("yard");

        // Polls every 2 seconds until every data type has been loaded or the wait runs out
        Thread myThread = new Thread() {
            // These counters belong to this thread only. loginLaunched stops the loop once the
            // success message has been sent a single time.
            private Integer timerCount = 0;
            private Integer loginLaunched = 0;

            @Override
            public void run() {
                // Trace: checks run at counts 1 through 7, with a 2 s sleep after each of the
                // first six, so the downloads get about 12 s. If the sum is not 45 at the seventh
                // check, DATALOADED_FAILED is sent. A download that hit an I/O error never adds
                // its weight, so that case also ends here.
                while (timerCount < 7 && loginLaunched == 0) {
                    timerCount++;
                    if (dataLoaded.get() == dataLoadedDoneValue) {
                        loginLaunched = 1;
                        handler.sendEmptyMessage(DATALOADED_SUCCESS);
                    } else {
                        if (timerCount < 7) {
                            try {
                                // An interrupt only cuts the current wait short; the loop goes on
                                // to its next check.
                                sleep(2000);
                            } catch (InterruptedException e) {
                            }
                        } else {
                            handler.sendEmptyMessage(DATALOADED_FAILED);
                        }
                    }
                }
            }
        };

        myThread.start();
    }

    public void LoginStep4() {
        // finish removes the login screen, so going back from role selection does not return here.
        Intent intent = new Intent(this, Act_RoleSelection.class);
        startActivity(intent);
        finish();
    }
    //     Login Steps //

    private void LoginFailed(int messageCode) {
        // Re-enables the sign-in button before the dialog appears, so the user can retry after
        // dismissing it.
        LoginFailed_Reset();

        AlertDialog.Builder errorMessage = new AlertDialog.Builder(this);
        errorMessage.setTitle(R.string.error);
        switch(messageCode) {
            case LOGIN_FAILED:
                errorMessage.setMessage(R.string.error_wrong_cred);
                break;
            case LOGIN_FAILED_CONNECTION:
                errorMessage.setMessage(R.string.error_login_connection);
                break;
            case LOGIN_FAILED_NO_LICS:
                errorMessage.setMessage(R.string.error_login_no_lics);
                break;
            case DATALOADED_FAILED:
                errorMessage.setMessage(R.string.error_data_timeout);
                break;
            // Any other code leaves the dialog with a title and an OK button but no message text.
            default:
        }
        errorMessage.setPositiveButton(R.string.ok, null);
        currentAlert = errorMessage.create();
        currentAlert.show();
    }

    public void LoginFailed_Reset() {
        Button button_sign_in = findViewById(R.id.sign_in);
        button_sign_in.setEnabled(true);
    }

    public void routeResume() {
        // Records a "log_in" activity. It is handed to the service when bound and saved locally
        // otherwise.
        Obj_Activity_Async Act = new Obj_Activity_Async(Act_Login.this);
        Act.actGenerate("log_in");
        if (mBound) {
            mActSender.delegateActSend(Act);
        } else {
            Act.actSaveLocalAsync();
        }

        // Unlike LoginStep4, this path does not finish the login activity, so it stays below the
        // route screen.
        Intent intent = new Intent(this, Act_Route.class);
        startActivity(intent);
    }

    private void DataRefresh(final String type) {
        // Each call downloads one data type and replaces its local table. The weight it adds to
        // dataLoaded (1 to 9, in the order LoginStep3 lists the types) is how the poller knows the
        // type has finished.
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(TRApp.getTRUrl());
                    HttpURLConnection connection;
                    try {
                        String htmlGetData;
                        connection = (HttpURLConnection) url.openConnection();
                        // Timeouts are in milliseconds: 10 s to read, 15 s to connect. A timeout
                        // raises IOException, which is swallowed below, so that type is never
                        // counted.
                        connection.setReadTimeout(10000);
                        connection.setConnectTimeout(15000);
                        connection.setRequestMethod("POST");
                        connection.setDoInput(true);
                        connection.setDoOutput(true);
                        Uri.Builder builder = new Uri.Builder()
                                .appendQueryParameter("action", "fetch")
                                .appendQueryParameter("type", type);

                        String query = builder.build().getEncodedQuery();

                        OutputStream os = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(
                                new OutputStreamWriter(os, "UTF-8"));
                        writer.write(query);
                        writer.flush();
                        writer.close();
                        os.close();

                        connection.connect();
                        BufferedReader brr = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        htmlGetData = "";
                        String line;
                        while((line = brr.readLine()) != null ) {
                            htmlGetData+=line;
                        }
                        connection.disconnect();
                        // An empty reply means there are no records. The table is still cleared
                        // and the type is counted as loaded, so the poller is not left waiting for
                        // it.
                        if (htmlGetData.equals("")) {
                            switch (type) {
                                case "routeHeader":
                                    Obj_RouteHeader RHDummy = new Obj_RouteHeader(appContext);
                                    RHDummy.openDB();
                                    RHDummy.deleteRouteHeaders();
                                    dataLoaded.addAndGet(1);
                                    break;
                                case "truck":
                                    Obj_Truck TrucksDummy = new Obj_Truck(appContext);
                                    TrucksDummy.openDB();
                                    TrucksDummy.deleteTrucks();
                                    dataLoaded.addAndGet(2);
                                    break;
                                case "driver":
                                    Obj_Driver DriverDummy = new Obj_Driver(appContext);
                                    DriverDummy.openDB();
                                    DriverDummy.deleteDrivers();
                                    dataLoaded.addAndGet(3);
                                    break;
                                case "extraTrash":
                                    Obj_ExtraTrash ETDummy = new Obj_ExtraTrash(appContext);
                                    ETDummy.openDB();
                                    ETDummy.deleteExtraTrash();
                                    dataLoaded.addAndGet(4);
                                    break;
                                case "station":
                                    Obj_Station StationDummy = new Obj_Station(appContext);
                                    StationDummy.openDB();
                                    StationDummy.deleteStations();
                                    dataLoaded.addAndGet(5);
                                    break;
                                case "fuelStation":
                                    Obj_FuelStation FuelDummy = new Obj_FuelStation(appContext);
                                    FuelDummy.openDB();
                                    FuelDummy.deleteFuelStations();
                                    dataLoaded.addAndGet(6);
                                    break;
                                case "extraWO":
                                    Obj_ExtrasWO ExtraWODummy = new Obj_ExtrasWO(appContext);
                                    ExtraWODummy.openDB();
                                    ExtraWODummy.deleteExtrasWO();
                                    dataLoaded.addAndGet(7);
                                    break;
                                case "wot":
                                    Obj_WOT WOTDummy = new Obj_WOT(appContext);
                                    WOTDummy.openDB();
                                    WOTDummy.deleteWOT();
                                    WOTDummy.closeDB();
                                    dataLoaded.addAndGet(8);
                                    break;
                                case "yard":
                                    Obj_Yard YardDummy = new Obj_Yard(appContext);
                                    YardDummy.openDB();
                                    YardDummy.deleteYards();
                                    dataLoaded.addAndGet(9);
                                    break;
                            }
                            // Returning here skips the parsing switch below.
                            return;
                        }
                        String [] splitDataLine;
                        switch (type) {
                            case "routeHeader":
                                Obj_RouteHeader RouteHeader = new Obj_RouteHeader(appContext);
                                RouteHeader.openDB();
                                RouteHeader.deleteRouteHeaders();
                                // The reply holds one JSON object per record, separated by the
                                // literal three characters /|/ (the regex escapes the pipe). For
                                // example, {"id":1}/|/{"id":2} splits into two records.
                                splitDataLine = htmlGetData.split("/\\|/");
                                for (int loop=0; loop<splitDataLine.length; loop++) {
                                    try {
                                        // One object is reused for all records: each record is
                                        // parsed into it and saved. A record that is not valid
                                        // JSON is skipped without stopping the rest.
                                        JSONObject obj = new JSONObject(splitDataLine[loop]);
                                        RouteHeader.parseFromJSON(obj);
                                        RouteHeader.saveRouteHeader();
                                    } catch (JSONException je) {
                                        // Do nothing;
                                    }
                                }
                                // The weight is added only after every record is saved, so the
                                // poller sees the type as done only once its table is filled.
                                dataLoaded.addAndGet(1);
                                break;
                            case "truck":
                                Obj_Truck Trucks = new Obj_Truck(appContext);
                                Trucks.openDB();
                                Trucks.deleteTrucks();
                                splitDataLine = htmlGetData.split("/\\|/");
                                for (int loop=0; loop<splitDataLine.length; loop++) {
                                    try {
                                        JSONObject obj = new JSONObject(splitDataLine[loop]);
                                        Trucks.parseFromJSON(obj);
                                        Trucks.saveTruck();
                                    } catch (JSONException je) {
                                        // Do nothing;
                                    }
                                }
                                dataLoaded.addAndGet(2);
                                break;
                            case "driver":
                                Obj_Driver Driver = new Obj_Driver(appContext);
                                Driver.openDB();
                                Driver.deleteDrivers();
                                splitDataLine = htmlGetData.split("/\\|/");
                                for (int loop=0; loop<splitDataLine.length; loop++) {
                                    try {
                                        JSONObject obj = new JSONObject(splitDataLine[loop]);
                                        Driver.parseFromJSON(obj);
                                        Driver.saveDriver();
                                    } catch (JSONException je) {
                                        // Do nothing;
                                    }
                                }
                                dataLoaded.addAndGet(3);
                                break;
                            case "extraTrash":
                                Obj_ExtraTrash ET = new Obj_ExtraTrash(appContext);
                                ET.openDB();
                                ET.deleteExtraTrash();
                                splitDataLine = htmlGetData.split("/\\|/");
                                for (int loop=0; loop<splitDataLine.length; loop++) {
                                    try {
                                        JSONObject obj = new JSONObject(splitDataLine[loop]);
                                        ET.parseFromJSON(obj);
                                        ET.saveExtraTrash();
                                    } catch (JSONException je) {
                                        // Do nothing;
                                    }
                                }
                                dataLoaded.addAndGet(4);
                                break;
                            case "station":
                                Obj_Station Station = new Obj_Station(appContext);
                                Station.openDB();
                                Station.deleteStations();
                                splitDataLine = htmlGetData.split("/\\|/");
                                for (int loop=0; loop<splitDataLine.length; loop++) {
                                    try {
                                        JSONObject obj = new JSONObject(splitDataLine[loop]);
                                        Station.parseFromJSON(obj);
                                        Station.saveStation();
                                    } catch (JSONException je) {
                                        // Do nothing;
                                    }
                                }
                                dataLoaded.addAndGet(5);
                                break;
                            case "fuelStation":
                                Obj_FuelStation FuelStation = new Obj_FuelStation(appContext);
                                FuelStation.openDB();
                                FuelStation.deleteFuelStations();
                                splitDataLine = htmlGetData.split("/\\|/");
                                for (int loop=0; loop<splitDataLine.length; loop++) {
                                    try {
                                        JSONObject obj = new JSONObject(splitDataLine[loop]);
                                        FuelStation.parseFromJSON(obj);
                                        FuelStation.saveFuelStation();
                                    } catch (JSONException je) {
                                        // Do nothing;
                                    }
                                }
                                dataLoaded.addAndGet(6);
                                break;
                            case "extraWO":
                                Obj_ExtrasWO ExtraWO = new Obj_ExtrasWO(appContext);
                                ExtraWO.openDB();
                                ExtraWO.deleteExtrasWO();
                                splitDataLine = htmlGetData.split("/\\|/");
                                for (int loop = 0; loop < splitDataLine.length; loop++) {
                                    try {
                                        JSONObject obj = new JSONObject(splitDataLine[loop]);
                                        ExtraWO.parseFromJSON(obj);
                                        ExtraWO.saveExtrasWO();
                                    } catch (JSONException je) {
                                        // Do nothing;
                                    }
                                }
                                dataLoaded.addAndGet(7);
                                break;
                            case "wot":
                                Obj_WOT WOT = new Obj_WOT(appContext);
                                WOT.openDB();
                                WOT.deleteWOT();
                                splitDataLine = htmlGetData.split("/\\|/");
                                for (int loop=0; loop<splitDataLine.length; loop++) {
                                    try {
                                        JSONObject obj = new JSONObject(splitDataLine[loop]);
                                        WOT.parseFromJSON(obj);
                                        WOT.saveWOT();
                                    } catch (JSONException je) {
                                        // Do nothing;
                                    }
                                }
                                dataLoaded.addAndGet(8);
                                WOT.closeDB();
                                break;
                            case "yard":
                                Obj_Yard Yard = new Obj_Yard(appContext);
                                Yard.openDB();
                                Yard.deleteYards();
                                splitDataLine = htmlGetData.split("/\\|/");
                                for (int loop=0; loop<splitDataLine.length; loop++) {
                                    try {
                                        JSONObject obj = new JSONObject(splitDataLine[loop]);
                                        Yard.parseFromJSON(obj);
                                        Yard.saveYard();
                                    } catch (JSONException je) {
                                        // Do nothing;
                                    }
                                }
                                dataLoaded.addAndGet(9);
                                break;
                        }
                        return;
                    } catch (IOException e) {
                        // Do Nothing
                    }
                } catch (IOException e) {
                    // Do Nothing
                }
            }
        };
        Thread thread = new Thread(task);
        thread.start();
    }

    private void checkforResumeSavedSession() {
        // The resume dialog is offered only when both a route and a link are stored, meaning
        // neither is "0".
        if ((!TRApp.getCurrentRoute().equals("0")) && (!TRApp.getCurrentLink().equals("0"))) {
            AlertDialog.Builder confirm = new AlertDialog.Builder(this);
            confirm.setTitle(R.string.resume_route);
            confirm.setMessage(R.string.resume_route_desc);
            confirm.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Yes marks the session as resumed and sends LOGIN_SUCCESS directly, skipping
                    // the server login. Because the route is not "0", the handler goes to
                    // routeResume. No simply closes the dialog and leaves normal sign-in
                    // available.
                    TRApp.setResumedSession("true");
                    handler.sendEmptyMessage(LOGIN_SUCCESS);
                }
            });
            confirm.setNegativeButton(R.string.no, null);
            currentAlert = confirm.create();
            currentAlert.show();
        }
    }

    private void checkForDBUpdates() {
        Util_GlobalSettings u = new Util_GlobalSettings(this);
        // The settings table is created first because every later call in this method reads or
        // writes it.
        u.createGlobalSettingsTable();
        // Both settings are cleared on every creation of this screen, before the version check.
        u.setGlobalSetting("actTalkingStick", "");
        u.setGlobalSetting("msgTalkingStick", "");
        // Tables are rebuilt once per version change. The four tables are rebuilt and the new
        // version is stored, so later launches with the same version skip this block.
        if( !u.getGlobalSetting("dbVersion").equals(TRApp.appVersion) ) {
            new Obj_Activity(this).rebuildActivityTable();
            new Obj_Images(this).rebuildImgTable();
            new Obj_Message(this).rebuildMessagesTable();

            new Obj_Workorder(this).rebuildWorkorderTable();
            u.setGlobalSetting("dbVersion", TRApp.appVersion);
        }
    }

    private void bindOnClicks() {
        Button b = findViewById(R.id.sign_in);
        //noinspection Convert2Lambda
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The whole login chain starts from this tap: validation, then the server login,
                // then either the data download or the route resume.
                LoginStep1();
            }
        });

    }


    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action. Other items go to the default
        // handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
