/*
 * Runs the app's periodic background work in two ways. The first is an in-process Timer whose
 * every second fire saves a "location" activity when the last one is over two minutes old,
 * refreshes workorders in "wo" mode, and sends saved images and messages before fetching new ones.
 * The second is a WorkManager job for Worker_Background every 15 minutes. Each task runs on its
 * own new thread, so one tick's tasks run side by side and do not wait for each other.
 */
package com.norrara.teleroute11;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class Util_BackgroundDaemon {

    private Context appContext;
    private Timer mTimer;
    /**
     * Counts timer fires from 1 up to 30, then wraps to 0; the work runs only when the count is
     * even, so once every two fires.
     */
    private int timerCount = 0;

    public Util_BackgroundDaemon(Context passedContext) {
        this.appContext = passedContext;
    }

    /**
     * Stops any running timer first, so calling this twice does not leave two timers firing; with
     * fires every 30 s, the shared work runs about once a minute.
     */
    public void startTimer() {
        //set a new Timer
        stopTimer();
        mTimer = new Timer();

        //schedule the timer, run every 30 seconds with 5 seconds delay
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerFire();
            }
        }, 5000, 30000);
    }

    public void stopTimer() {
        //stop the timer, if it's not already null
        if (mTimer != null) {
            // A cancelled Timer cannot be scheduled again, which is why startTimer always builds a
            // new one.
            mTimer.cancel();
            mTimer.purge();
        }
    }

    private void TimerFire() {

        // every other timer fire, check for location
        timerCount++;
        // Counts 2, 4 and so on up to 30 run the work; at 30 the count also resets, so the next
        // fire is count 1 and the every-other rhythm continues unbroken.
        if ((timerCount % 2) == 0) {
            Util_Lib UTLib = new Util_Lib(appContext);
            long sqlNowMillis = UTLib.dateTimeSQLEpoch(UTLib.sqlNow());
            String lastLocationActivityDate = TRApp.getLastLocationActivityDate();
            long previousActMillis = 0;
            // An empty stored date leaves previousActMillis at 0, so the two-minute test below
            // passes and a location activity is made at once.
            if (!lastLocationActivityDate.equals("")) {
                previousActMillis = UTLib.dateTimeSQLEpoch(lastLocationActivityDate);
            }

            // Every 2 minutes
            if ((previousActMillis + 120000L) < sqlNowMillis) {
                Runnable locationTask = new Runnable() {
                    @Override
                    public void run() {
                        Obj_Activity JObjActivity = new Obj_Activity(appContext);
                        JObjActivity.actGenerate("location");
                        JObjActivity.actSave();
                        Util_Lib UTLib = new Util_Lib(appContext);
                        // The timestamp is stored only after the save finishes, on this worker
                        // thread.
                        TRApp.setLastLocationActivityDate(UTLib.sqlNow());
                    }
                };
                new Thread(locationTask).start();
            }

            if (TRApp.getMode().equals("wo")) {
                Runnable workorderTask = new Runnable() {
                    @Override
                    public void run() {
                        Obj_Workorder JObjWorkorder = new Obj_Workorder(appContext);
                        JObjWorkorder.updateWorkordersFromServer();
                    }
                };
                new Thread(workorderTask).start();
            }

            // Send saved images and messages, then fetch new messages
            Runnable sendAndFetchTask = new Runnable() {
                @Override
                public void run() {
                    Obj_Images JObjImages = new Obj_Images(appContext);
                    JObjImages.sendSavedImages();
                    Obj_Message JObjSavedMessages = new Obj_Message(appContext);
                    JObjSavedMessages.sendSavedMessages();
                    Obj_Message JObjMessage = new Obj_Message(appContext);
                    JObjMessage.MessagesFetchNew();
                }
            };
            new Thread(sendAndFetchTask).start();
        }

        if (timerCount >= 30) {
            timerCount = 0;
        }
    }

    public void StartBackgroundWorker() {
        // 15 minutes is the shortest period WorkManager allows for periodic work.
        PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(Worker_Background.class, 15, TimeUnit.MINUTES).build();

        WorkManager workManager = WorkManager.getInstance(appContext);
        // KEEP leaves an already queued job of this name and its schedule untouched, so repeated
        // calls do not restart the period; the name must match the one cancelled in
        // StopBackgroundWorker.
        workManager.enqueueUniquePeriodicWork("TRBackgroundWorker",
                ExistingPeriodicWorkPolicy.KEEP, periodicWork);
    }

    public void StopBackgroundWorker() {
        WorkManager workManager = WorkManager.getInstance(appContext);
        workManager.cancelUniqueWork("TRBackgroundWorker");
    }
}
