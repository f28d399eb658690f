/*
 * Runs a breakdown report screen. Pressing Notify Administrator logs a "breakdown_start" activity
 * with the typed note, swaps the buttons, stamps the start time and starts a one-minute
 * CountDownTimer that restarts itself when it finishes, so the mm:ss clock keeps counting. Truck
 * Fixed or End Route then needs a resolution note of at least two characters, logs "breakdown_end"
 * and leaves the screen. That activity goes through the bound Service_ActSender when connected and
 * is saved locally otherwise. End Route also logs "route_canceled" and opens role selection.
 */
package com.norrara.teleroute11;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Act_Breakdown extends AppCompatActivity {
    private Context appContext;
    private Service_ActSender mActSender;
    private Util_LocationTracking mLocationTracking;
    private Intent serviceIntent;
    /** Breakdown timer is used to count time during the breakdown */
    private CountDownTimer timer;
    /**
     * The elapsed time is counted here by updateClock rather than read from the timer, so it
     * carries across the timer's restart each minute. It is reset to zero only when a breakdown is
     * ended.
     */
    private int seconds = 0;
    private int minutes = 0;

    /**
     * Set true in onServiceConnected and false on disconnect or in onStop. breakDownEnd checks it
     * before touching mActSender.
     */
    boolean mBound = false;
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

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_act_breakdown );

        appContext = this.getApplicationContext();

        mLocationTracking = new Util_LocationTracking( appContext );
        // Start Main Service
        serviceIntent = new Intent( this.getBaseContext(), Service_Main.class );
        // Runs on every creation of this screen. For a service that is already running,
        // startService delivers another start request rather than creating a second instance.
        startService( serviceIntent );

        bindOnClicks();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Bind to Service_ActSender
        Intent intent = new Intent(this.getBaseContext(), Service_ActSender.class);
        // BIND_AUTO_CREATE creates Service_ActSender if needed. The connection arrives
        // asynchronously, so mBound stays false until onServiceConnected runs.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from Service_ActSender
        unbindService(mConnection);
        // Cleared by hand because unbinding does not trigger onServiceDisconnected, which only
        // reports an unexpected loss of the service.
        mBound = false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // However the screen is left, the self-restarting breakdown timer ends with it.
        if (timer != null) {
            // The timer exists only after breakDownStartClick has run, so it can still be null
            // here.
            timer.cancel();
        }
    }
    /**
     * When Notified Administrator Button is pressed
     */
    private void breakDownStartClick() {
        // Log Activity
        Obj_Activity_Async object = new Obj_Activity_Async(this);
        object.actGenerate("breakdown_start");
        object.customer_id = "0";
        object.workorder_id = "0";
        EditText eTextNote = findViewById(R.id.breakdown_note_txt);
        // The note is read before the field is cleared below. The same field is then reused for
        // the resolution note that breakDownEnd reads.
        object.note = eTextNote.getText().toString();
        object.actSaveAsync();

        eTextNote.setText("");
        eTextNote.setHint(R.string.breakdown_describe_resolution);

        // Hide Notified Administrator Button
        Button notified_admin_btn = findViewById(R.id.breakdown_notify_btn);
        notified_admin_btn.setVisibility(View.GONE);

        // Show Truck Fixed and End Work Buttons
        Button truck_fixed_btn = findViewById(R.id.breakdown_truck_fixed);
        truck_fixed_btn.setVisibility(View.VISIBLE);
        Button end_route_btn = findViewById(R.id.breakdown_end_route);
        end_route_btn.setVisibility(View.VISIBLE);

        Util_Lib lib = new Util_Lib(this);
        String timeNow = lib.tmeNow();
        TextView currenttime_text = findViewById(R.id.breakdown_started);
        currenttime_text.setText(timeNow);

        startTimer();
    }
    /**
     * An endaction of 1 means Truck Fixed. Any other value, such as the 0 passed by End Route,
     * takes the end-route branch.
     */
    private void breakDownEnd( int endaction ) {
        String note;
        EditText eTextNote;
        eTextNote = findViewById( R.id.breakdown_note_txt );
        note = eTextNote.getText().toString();

        // Show dialog if not enough information included
        if ( note.length() < 2 ) {
            // A note of "A" (length 1) shows this dialog, and nothing is logged or cancelled, so
            // the breakdown clock keeps running. A note of "ok" (length 2) proceeds.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.not_enough_info);
            alert.setMessage(R.string.breakdown_resolution_error);
            alert.setPositiveButton("OK", null);
            alert.create().show();
        } else {
            // Cancel the timer
            timer.cancel();
            // Initialize Timer
            seconds = 0;
            // Cancelling stops the restart chain, since onFinish would otherwise create a new
            // timer each minute.
            minutes = 0;
            Obj_Activity_Async object = new Obj_Activity_Async(this);
            object.actGenerate("breakdown_end");
            object.customer_id = "0";
            object.workorder_id = "0";
            object.note = note;
            // When the service is bound, the activity is sent through it. Otherwise it is saved
            // locally instead.
            if (mBound) {
                mActSender.delegateActSend(object);
            } else {
                object.actSaveLocalAsync();
            }
            // Based on which button was clicked
            if (endaction == 1) {
                // Truck Fixed button click
                backToWork();
            } else {
                // End Route button click
                // Log route_canceled activity
                object = new Obj_Activity_Async(this);
                // Logged separately from breakdown_end, so an ended route produces two activity
                // records.
                object.actGenerate("route_canceled");
                object.customer_id = "0";
                object.actSaveAsync();
                // Return to homepage
                Intent iEndShift = new Intent(this, Act_RoleSelection.class);
                // Opens role selection and, as the Truck Fixed path does, leaves this screen.
                startActivity(iEndShift);
                finish();
            }
        }
    }
    /**
     * Start Timer with every second interval having update function
     */
    private void startTimer() {
        // Counts down 60 seconds with a tick every 1000 ms. onTick drives the clock, and onFinish
        // assigns a fresh timer to the same field, so a cancel always reaches the one currently
        // running.
        timer = new CountDownTimer(60*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateClock();
            }

            @Override
            public void onFinish() {
                startTimer();
            }
        }.start();
    }
    /**
     * Function being run in Timer.onTick()
     */
    private void updateClock() {
        ++seconds;
        // Example: with minutes 0 and seconds 59, the increment makes seconds 60, which is above
        // 59, so minutes becomes 1, seconds becomes 0, and the clock shows "01:00".
        if (seconds > 59) {
            minutes++;
            seconds = 0;
        }
        String seconds_prefix = "";
        String minutes_prefix = "";
        if (seconds >= 0 && seconds < 10) {
            seconds_prefix = "0";
        }
        // Only single digits get a leading zero: minutes 9 shows "09", 10 shows "10" and 100 shows
        // "100".
        if (minutes >= 0 && minutes < 10) {
            minutes_prefix = "0";
        }
        TextView text_Clock = findViewById(R.id.breakdown_currenttime);
        text_Clock.setText(
                minutes_prefix + String.valueOf(minutes) + ":" + seconds_prefix + String.valueOf(seconds)
        );
    }
    private void bindOnClicks() {
        // Notify Administrator button
        final Button breakdown_start_btn = findViewById(R.id.breakdown_notify_btn);
        breakdown_start_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                breakDownStartClick();
            }
        });
        // Truck Fixed button
        final Button truck_fixed_btn = findViewById(R.id.breakdown_truck_fixed);
        truck_fixed_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value 1 selects the Truck Fixed path in breakDownEnd.
                breakDownEnd(1);
            }
        });
        // End Route button
        final Button end_route_btn = findViewById(R.id.breakdown_end_route);
        end_route_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value 0 selects the end-route path, which logs route_canceled and opens
                // Act_RoleSelection.
                breakDownEnd(0);
            }
        });
        // Cancel button
        final Button cancel_breakdown = findViewById(R.id.breakdown_cancel_btn);
        cancel_breakdown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Leaves without logging "breakdown_end". The timer is cancelled in onDestroy.
                backToWork();
            }
        });
    }
    private void backToWork() {
        this.finish();
    }
    @Override
    public void onBackPressed() {
        // Disabled
    }
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.menu_act_services, menu );
        // In "route" mode the work orders item is hidden. In any other mode the routing item is
        // hidden instead.
        if ( TRApp.getMode().equals( "route" ) ) {
            MenuItem item = menu.findItem( R.id.menu_workorders );
            item.setVisible( false );
        } else {
            MenuItem item =  menu.findItem( R.id.menu_routing );
            item.setVisible( false );
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Each handled item finishes this screen without logging breakdown_end. Messaging and
        // settings start their screen first.
        switch ( item.getItemId() ) {
            case R.id.menu_routing:
                finish();
                break;
            case R.id.menu_workorders:
                finish();
                break;
            case R.id.menu_messaging:
                Intent i = new Intent( Act_Breakdown.this, Act_Messaging.class );
                startActivity( i );
                finish();
                break;
            case R.id.action_settings:
                Intent j = new Intent( Act_Breakdown.this, Act_Settings.class );
                startActivity( j );
                finish();
                break;
        }
        return super.onOptionsItemSelected( item );
    }
}
