package com.norrara.teleroute11;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Logs out of the server as soon as it opens. On success it records a log_out activity and returns
 * to the login screen. On failure it shows a dialog and finishes.
 */
public class Act_Loader extends AppCompatActivity {

    // Service stuff
    private Service_ActSender mActSender;

    // Activity constants
    private static final int LOGOUT_SUCCESS = 1;
    private static final int LOGOUT_FAILED = 2;

    // Handler
    private final TRHandler handler = new TRHandler(this);

    // ActSender Stuff
    boolean mBound = false;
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
        setContentView(R.layout.activity_act_logout);

        // Log Out Of TeleRoute Server!
        startLogout();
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
        mBound = false;
    }

    /**
     * The request runs on its own thread because Android does not allow network I/O on the main
     * thread. Results reach the UI only through handler messages.
     */
    private void startLogout() {
        Runnable runnable = new Runnable() {
            public void run() {
                // Url + Connect
                try {
                    URL url = new URL(TRApp.getTRUrl());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // Post
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // Packer
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("action", "logout")
                            .appendQueryParameter("lic", TRApp.getLicNum())
                            ;
                    // The body is form-encoded, for example "action=logout&lic=" followed by the
                    // encoded license number.
                    String query = builder.build().getEncodedQuery();
                    // Write
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    // Connect
                    conn.connect();
                    // Response Code
                    int responseCode = conn.getResponseCode();
                    // Every Condition
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // SUCCESS!!! Hooray!
                        handler.sendEmptyMessage(LOGOUT_SUCCESS);
                    } else {
                        // Any status other than 200 counts as failed, as does an IOException.
                        handler.sendEmptyMessage(LOGOUT_FAILED);
                    } // End if != ok
                    // Disconnect!
                    conn.disconnect();
                } catch (IOException ex) {
                    handler.sendEmptyMessage(LOGOUT_FAILED);
                }
            } // End run()
        }; // End runnable
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Created on the main thread with no Looper argument, so messages are handled there. The weak
     * reference keeps a queued message from holding the activity in memory.
     */
    private static class TRHandler extends Handler {
        private final WeakReference<Act_Loader> mActivity;
        public TRHandler(Act_Loader activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Act_Loader activity = mActivity.get();
            if (activity == null) return;
            switch (msg.what) {
                case LOGOUT_SUCCESS:
                    // Success
                    activity.logoutSuccess();
                    break;
                case LOGOUT_FAILED:
                    // Failed
                    activity.logoutFailed();
                    break;
            } // end switch
        } // End handleMessage(Message msg)
    } // End TRHandler

    /**
     * Runs on the main thread through the handler. The log_out activity is built and sent before
     * the license, driver and truck values are reset to "0".
     */
    private void logoutSuccess() {
        // Save Log Out Activity
        Obj_Activity_Async act = new Obj_Activity_Async(this);
        act.actGenerate("log_out");
        // Save
        if (mBound) { // bound to the ActSender service
            mActSender.delegateActSend(act);
        } else { // not bound to ActSender service
            act.actSaveLocalAsync();
        } // end if bound

        // Reset Application Constants
        TRApp.setLicNum("0");
        TRApp.setCurrentDriver("0");
        TRApp.setCurrentTruck("0");

        // Stop Service
        Intent serviceIntent = new Intent(this, Service_Main.class);
        // Stops Service_Main, which the fuel stop and landfill screens start in onCreate.
        stopService(serviceIntent);

        // Back to login screen
        Intent intent = new Intent(this, Act_Login.class);
        startActivity(intent);
        // Destroy
        finish();
    }

    private void logoutFailed() {
        // Alert Dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(getResources().getString(R.string.logout_failed));
        alert.setMessage(getResources().getString(R.string.logout_failed_desc));
        // Button
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });
        // Show
        alert.create().show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_act_logout, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Settings is consumed here with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back is consumed, so the screen waits for the logout result.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }
}
