/*
 * A bound service that lets one activity send run at a time. Clients bind and get the instance
 * through LocalBinder. delegateActSend starts an async send for the passed activity only when the
 * held one is no longer still_being_sent.
 */
package com.norrara.teleroute11;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class Service_ActSender extends Service {
    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    /**
     * Created in onCreate so delegateActSend never sees null.
     */
    private Obj_Activity_Async act_to_send;

    @Override
    public void onCreate() {
        act_to_send = new Obj_Activity_Async(this);
    }

    public class LocalBinder extends Binder {
        Service_ActSender getService() {
            // Return this service instance so clients can call public methods
            return Service_ActSender.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void delegateActSend(Obj_Activity_Async passed_act_to_send) {
        // While a send is in flight, the new activity is saved locally instead of replacing it.
        if (act_to_send.still_being_sent) {
            passed_act_to_send.actSaveLocalAsync();
        } else {
            act_to_send = passed_act_to_send;
            act_to_send.still_being_sent = true;
            act_to_send.actSaveAsync();
        }
    }
}
