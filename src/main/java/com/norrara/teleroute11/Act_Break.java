package com.norrara.teleroute11;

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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Break screen. Logs a "break_start" activity when the break begins and a "break_end" activity
 * when it ends, and shows a running mm:ss clock in between.
 */
public class Act_Break extends AppCompatActivity {

    private Context appContext;
    private Service_ActSender mActSender;
    private Util_LocationTracking mLocationTracking;
    private Intent serviceIntent;
    /** Break timer is used to count time during break */
    private CountDownTimer timer;
    /**
     * Counts timer ticks since the break started. seconds stays in 0..59 and minutes carries the
     * overflow. Both are reset when the break ends.
     */
    private int seconds = 0;
    private int minutes = 0;

    /**
     * True only while connected to Service_ActSender. It decides whether "break_end" is delegated
     * to the service or saved locally.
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
            // Android calls this only when the connection is lost unexpectedly. A normal unbind
            // does not call it, which is why onStop clears mBound itself.
            mBound = false;
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_act_break );

        appContext = this.getApplicationContext();

        mLocationTracking = new Util_LocationTracking( appContext );
        // Start Main Service
        serviceIntent = new Intent(this.getBaseContext(), Service_Main.class);
        startService(serviceIntent);

        // Disable End Break button
         Button endbreak_btn = findViewById(R.id.break_end_btn);
         // The end button starts hidden and is only shown by breakStartClick. This guarantees
         // timer is already set when breakEndClick runs.
         endbreak_btn.setVisibility(View.GONE);
        // Enable Start Break button
        Button startbreak_btn = findViewById(R.id.break_start_btn);
        startbreak_btn.setVisibility(View.VISIBLE);

        bindOnClicks();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Bind to Service_ActSender
        Intent intent = new Intent(this.getBaseContext(), Service_ActSender.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Unbind from Service_ActSender
        unbindService(mConnection);
        // unbindService does not trigger onServiceDisconnected, so the flag is reset here.
        mBound = false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // However the screen is left, the self-restarting break timer ends with it.
        if (timer != null) {
            timer.cancel();
        }
    }
    /**
     * When
     * 1. Break time logged time starts and
     * 2. Start timer
     */
    private void breakStartClick() {
        // Hide Start Break Button
        Button startbreak_btn = findViewById(R.id.break_start_btn);
        startbreak_btn.setVisibility(View.GONE);
        // Show End Break Button
        Button endbreak_btn = findViewById(R.id.break_end_btn);
        endbreak_btn.setVisibility(View.VISIBLE);

        // Log "break_start" activity
        Obj_Activity_Async object = new Obj_Activity_Async( this );
        object.actGenerate( "break_start" );
        object.customer_id = "0";
        object.workorder_id = "0";
        // The start record is always saved through actSaveAsync, whether or not the service is
        // bound.
        object.actSaveAsync();
        // Change Field to Start Break Time
        Util_Lib lib = new Util_Lib(this);
        String timeNow = lib.tmeNow();
        TextView started_text = findViewById( R.id.break_started_timer );
        started_text.setText(timeNow);

        startTimer();
    }
    /**
     * When
     * 1. break time logger time ends and
     * 2. return back to working state
     * 3. break timer is stopped(timer.cancel())
     */
    private void breakEndClick() {
        // Cancel timer
        timer.cancel();
        // All values back to 00:00(Initialize)
        seconds = 0;
        minutes = 0;
        // When break_end comes, back to work automatically
        Obj_Activity_Async object = new Obj_Activity_Async(this);
        object.actGenerate("break_end");
        object.customer_id = "0";
        object.workorder_id = "0";
        // With the service bound, the record is handed to it. Otherwise it is only saved locally.
        if (mBound) {
            mActSender.delegateActSend(object);
        } else {
            object.actSaveLocalAsync();
        }
        backToWork();
    }
    private void backToWork() {
        this.finish();
    }
    /**
     * When
     * 1. In Break, On timer countdown, updateClock()
     * 2. On finish, the timer restarts itself
     */
    private void startTimer() {
        // Runs for 60 seconds with a 1-second tick, then onFinish starts a fresh one. The clock
        // therefore keeps going until cancel() is called, and the displayed time counts ticks
        // rather than reading a stored start time.
        timer = new CountDownTimer(60*1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                updateClock();
            }

            @Override
            public void onFinish() {
                // Replaces timer with the new instance, so a later cancel() stops the timer that
                // is currently running.
                startTimer();
            }
        }.start();
    }
    /**
     * When
     * 1. a second of time has completed
     */
    private void updateClock() {
        ++seconds;
        // Worked example: at 00:59 the next tick makes seconds 60, which becomes minutes 1 and
        // seconds 0 and displays "01:00".
        if (seconds > 59) {
            minutes++;
            seconds = 0;
        }
        String seconds_prefix = "";
        String minutes_prefix = "";
        if (seconds >= 0 && seconds < 10) {
            seconds_prefix = "0";
        }
        // Minutes of 10 or more get no leading zero, for example "12:05". Past 99 minutes the
        // field simply widens, for example "100:00".
        if (minutes >= 0 && minutes < 10) {
            minutes_prefix = "0";
        }
        TextView text_Clock = findViewById(R.id.break_end_timer);
        text_Clock.setText(
                minutes_prefix + String.valueOf(minutes) + ":" + seconds_prefix + String.valueOf(seconds)
        );
    }
    private void bindOnClicks() {
        // Break Start button
        final Button break_start_btn = findViewById(R.id.break_start_btn);
        break_start_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick( View v ) {
                breakStartClick();
            }
        });
        // Break End button
        final Button break_end_btn = findViewById(R.id.break_end_btn);
        break_end_btn.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                breakEndClick();
            }
        });
        // Break Cancel button
        final Button break_cancel_btn = findViewById(R.id.break_cancel_btn);
        break_cancel_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backToServices();
            }
        });
    }
    /**
     * Leaves without logging "break_end". The timer is cancelled in onDestroy.
     */
    private void backToServices() {
        this.finish();
    }
    /**
     * Back is ignored, so the screen can only be left through its buttons or the menu.
     */
    @Override
    public void onBackPressed() {
        // Disabled
    }
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.menu_act_services, menu );
        // Exactly one of the two navigation items is hidden. Workorders is hidden in "route" mode,
        // and routing is hidden in every other mode.
        if ( TRApp.getMode().equals( "route" ) ) {
            MenuItem item = menu.findItem( R.id.menu_workorders );
            item.setVisible( false );
        } else {
            MenuItem item = menu.findItem(R.id.menu_routing);
            item.setVisible( false );
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Routing and workorders just close this screen. Messaging and settings open their screen
        // and then close this one, so it is not left on the back stack.
        switch ( item.getItemId() ) {
            case R.id.menu_routing:
                finish();
                break;
            case R.id.menu_workorders:
                finish();
                break;
            case R.id.menu_messaging:
                Intent i = new Intent(Act_Break.this, Act_Messaging.class );
                startActivity( i );
                finish();
                break;
            case R.id.action_settings:
                Intent j = new Intent( Act_Break.this, Act_Settings.class );
                startActivity( j );
                finish();
                break;
        }
        return super.onOptionsItemSelected( item );
    }
}
