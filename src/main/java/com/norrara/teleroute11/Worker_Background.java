package com.norrara.teleroute11;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Queues a location activity at most every 3 minutes while a driver is logged in.
 */
public class Worker_Background extends Worker {
    Context appContext;        // context used to build the helper and activity objects

    public Worker_Background(Context context, WorkerParameters params) {
        super(context, params);
        appContext = context;
    }

    /**
     * Returns success on every path, even when nothing is queued.
     */
    @Override
    public ListenableWorker.Result doWork() {
        // Do the work here--in this case, queue a location activity

        if(!TRApp.getCurrentDriver().equals("0")){              // "0" means no driver logged in
            long lmillisNow, lmillisLast, ldiff;
            Obj_Activity activity;
            Util_Lib lib = new Util_Lib(appContext);

            //------------------------------------------------------- Location
            // put location on activity queue every 3 mins

            lmillisNow = lib.dateTimeSQLEpoch(lib.sqlNow());    // current date time to epoch
            String lastLocationActivityDate = TRApp.getLastLocationActivityDate();
            // With no stored date, last stays 0, so the first run queues a location at once.
            lmillisLast = 0;
            if (!lastLocationActivityDate.equals("")) {          // if has last location activity date, use that
                lmillisLast = lib.dateTimeSQLEpoch(lastLocationActivityDate);       // last activity date to epoch
            }
            // 180000 ms is 3 minutes. For example, last 1,000,000 and now 1,170,000 give -10,000,
            // so nothing is queued yet.
            ldiff = lmillisNow - (lmillisLast + 180000);       // current date time less last date time plus 3 minutes
            if (ldiff <= 0) {                                   // not yet time to generate
            } else {
                activity = new Obj_Activity(appContext);
                activity.actGenerate("location");                // location data
                activity.actSave();                           // add to activity queue
                // The stamp is taken after the save, so the next window counts from here.
                TRApp.setLastLocationActivityDate(lib.sqlNow());
            }
            //------------------------------------------------------- End Location
        }
        // Indicate whether the task finished successfully with the Result
        return Result.success();
    }
}
