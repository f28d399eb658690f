package com.norrara.teleroute11;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Does the same message work as the parent, but runs network calls on background threads. Results
 * come back through TRHandler, which uses the no-argument Handler constructor. It is therefore
 * bound to the Looper of the thread that builds this object, and that thread must have one.
 */
public class Obj_Message_Async extends Obj_Message {

    //Database reference
    private Context appContext;
    /**
     * MARK_AS_SENT posted from a worker thread is handled on the constructing thread.
     */
    private final TRHandler handler = new TRHandler(this);
    private static final int MARK_AS_SENT = 1;


    public Obj_Message_Async (Context context) {
        super(context);
        appContext = context;
    }

    // Mark a message after it was sent and sends next message if needed
    private void markAsSentAsync() {
        super.openDB();

        // Prepare the values and save to DB
        String sql = "UPDATE Messages SET sent = 1 WHERE tr_message_id = " + this.data_id;
        try { db.execSQL(sql); } catch (SQLiteException e) { Log.e("TR", "SQL Error", e); }
        sendSavedMessagesAsync();
    }

    // Mark a message as having been read
    public void markAsReadAsync() {
        openDB();

        // Prepare the values and save to DB
        String sql = "UPDATE Messages SET isRead = 1 WHERE tr_message_id = " + this.data_id;
        try { db.execSQL(sql); } catch (SQLiteException e) { Log.e("TR", "SQL Error", e); }
    }

    // Check the database for new Normal messages as well as any Urgent leftover
    public void displayNewNormalMessages() {
        openDB();

        // Find any new non-urgent from the database
        Cursor cur = db.rawQuery("SELECT *          " +
                "FROM Messages         " +
                "WHERE direction = 'R'   " +
                "  AND urgent = 0   " +
                "  AND isRead = 0 " +
                "ORDER BY email_rec ",null);

        if (cur != null) {
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                data_id = cur.getInt(cur.getColumnIndex("tr_message_id"));
                driver_id = cur.getInt(cur.getColumnIndex("driver_id"));
                message = cur.getString(cur.getColumnIndex("message"));
                direction = cur.getString(cur.getColumnIndex("direction"));
                email_rec = cur.getString(cur.getColumnIndex("email_rec"));
                urgent = cur.getInt(cur.getColumnIndex("urgent"));
                isRead = cur.getInt(cur.getColumnIndex("isRead"));
                markAsReadAsync();
            } else {
                // Otherwise see if we have urgent mail that was never looked at
                Cursor urgentCur = db.rawQuery("SELECT *          " +
                        "FROM Messages         " +
                        "WHERE direction = 'R'   " +
                        "  AND urgent = 1   " +
                        "  AND isRead = 2 " +
                        "ORDER BY email_rec ",null);

                if (urgentCur != null) {
                    if (urgentCur.getCount() > 0) {
                        urgentCur.moveToFirst();
                        data_id = urgentCur.getInt(urgentCur.getColumnIndex("tr_message_id"));
                        driver_id = urgentCur.getInt(urgentCur.getColumnIndex("driver_id"));
                        message = urgentCur.getString(urgentCur.getColumnIndex("message"));
                        direction = urgentCur.getString(urgentCur.getColumnIndex("direction"));
                        email_rec = urgentCur.getString(urgentCur.getColumnIndex("email_rec"));
                        urgent = urgentCur.getInt(urgentCur.getColumnIndex("urgent"));
                        isRead = urgentCur.getInt(urgentCur.getColumnIndex("isRead"));
                        markAsReadAsync();
                    }
                    urgentCur.close();
                }
            }
            // Closed on every path where the query returned a cursor, whether or not rows were
            // found.
            cur.close();
        }
    }

    //  Composes a Normal Alert Message
    private AlertDialog displayMessageAsAlert() {
        Resources res = appContext.getResources();
        res.getString(R.string.route_locked);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.appContext);
        builder.setTitle(res.getString(R.string.message_new));
        builder.setMessage(this.message);
        builder.setPositiveButton(R.string.respond_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                quickRespondToMessageAync("Yes");
            }
        });
        builder.setNegativeButton(R.string.respond_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                quickRespondToMessageAync("No");
            }
        });
        builder.setNeutralButton(R.string.write_response, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(appContext,Act_Messaging.class);
                appContext.startActivity(intent);
            }
        });
        return builder.create();
    }

    // Automatically respond to a Normal Alert Message (Yes/No)
    public void quickRespondToMessageAync(String response) {
        Util_Lib util_lib = new Util_Lib(this.appContext);
        Obj_Message_Async message = new Obj_Message_Async(appContext);
        message.data_id = 0;
        message.message = response;
        // Throws NumberFormatException if the current driver id is not numeric.
        message.driver_id = Integer.parseInt(TRApp.getCurrentDriver());
        message.direction = "H";
        message.email_rec = util_lib.sqlNow();
        message.isRead = 0;
        message.urgent = 0;
        message.sent = 0;
        // Saving first means the row exists with sent 0 and a data_id before the send. If the send
        // fails, sendSavedMessagesAsync picks it up later.
        message.saveMessage();message.sendMessageAsync();
    }

    // Send any saved messages to the server
    public void sendSavedMessagesAsync() {
        Util_GlobalSettings GlobalSettings = new Util_GlobalSettings(appContext);

        // Claim the stick only when this object holds nothing and no other sender holds it
        if (talkingStick.equals("") &&
                GlobalSettings.getGlobalSetting("msgTalkingStick").equals("")) {
            talkingStick = "claimed";
            GlobalSettings.setGlobalSetting("msgTalkingStick", talkingStick);
        }

        // If we hold the Talking Stick start sending messages
        if (talkingStick.equals("claimed")) {
            getNextMessageToSendAsync();
            if (data_id > 0 ) {
                sendMessageAsync();
            } else {
                talkingStick = "";
                GlobalSettings.setGlobalSetting("msgTalkingStick", talkingStick);
            }
        }
    }

    // Retrieve the oldest message that is outgoing and unsent (Async)
    private void getNextMessageToSendAsync() {
        super.openDB();
        // Reset first so that a null cursor, no rows or an SQLiteException all leave 0, which
        // means nothing to send.
        data_id=0;

        // get all message that need to be sent from the database
        try {
            Cursor cur = db.rawQuery("SELECT *          " +
                    "FROM Messages         " +
                    "WHERE direction = 'H'   " +
                    "  AND sent = 0      " +
                    "ORDER BY email_rec ",null);

            if (cur != null) {
                if (cur.getCount() > 0) {
                    cur.moveToFirst();
                    data_id = cur.getInt(cur.getColumnIndex("tr_message_id"));
                    driver_id = cur.getInt(cur.getColumnIndex("driver_id"));
                    message = cur.getString(cur.getColumnIndex("message"));
                    direction = cur.getString(cur.getColumnIndex("direction"));
                    email_rec = cur.getString(cur.getColumnIndex("email_rec"));
                    urgent = cur.getInt(cur.getColumnIndex("urgent"));
                    isRead = cur.getInt(cur.getColumnIndex("isRead"));
                }
                cur.close();
            }
        } catch (SQLiteException e) { Log.e("TR", "SQL Error", e); }
    }

    // Send individual message to the server via new thread (Async)
    public void sendMessageAsync() {
        Util_Lib lib = new Util_Lib(appContext);
        if (lib.isConnected()) {
            // The runnable reads this object's fields when it runs, not when it is created.
            // Changing them in between changes what is sent.
            Runnable myRunnable = new Runnable() {
                public void run() {
                    Uri.Builder builder = new Uri.Builder();
                    try {
                        URL url = new URL(TRApp.getTRUrl());
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestMethod("POST");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);

                        builder.appendQueryParameter("action", "put")
                                .appendQueryParameter("type", "message")
                                .appendQueryParameter("driver_id", String.valueOf(driver_id))
                                .appendQueryParameter("message", message)
                                .appendQueryParameter("direction", direction)
                                .appendQueryParameter("email_rec", email_rec)
                                .appendQueryParameter("urgent", String.valueOf(urgent));

                        String query = builder.build().getEncodedQuery();
                        OutputStream os = conn.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(query);
                        writer.flush();
                        writer.close();
                        os.close();
                        conn.connect();
                        int responseCode = conn.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            // Only HTTP 200 continues the chain. On any other code or an
                            // IOException the chain stops, the row keeps sent 0 and a held
                            // stick is given back.
                            handler.sendEmptyMessage(MARK_AS_SENT);
                        } else {
                            releaseTalkingStick();
                        }
                        conn.disconnect();

                    } catch (IOException e) { releaseTalkingStick(); }
                }
            };
            Thread myThread = new Thread(myRunnable);
            myThread.start();
        } else {
            releaseTalkingStick();
        }
    }

    private void releaseTalkingStick() {
        if (talkingStick.equals("claimed")) {
            talkingStick = "";
            new Util_GlobalSettings(appContext).setGlobalSetting("msgTalkingStick", talkingStick);
        }
    }

    // Fetch any new messages (Async)
    public void MessagesFetchNewAsync() {
        Util_Lib lib = new Util_Lib(appContext);
        if(lib.isConnected()) {
            Runnable myRunnable = new Runnable() {
                public void run() {
                    // Connect to TeleRoute Server to sync the data
                    URL url = null;
                    Uri.Builder builder = new Uri.Builder();
                    try {
                        url = new URL(TRApp.getTRUrl());
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setReadTimeout(10000 /* milliseconds */);
                        conn.setConnectTimeout(15000 /* milliseconds */);
                        conn.setRequestMethod("POST");
                        conn.setDoInput(true);
                        conn.setDoOutput(true);

                        // This local shadows the field. "emp" carries the current driver from
                        // TRApp.
                        String driver_id = TRApp.getCurrentDriver();

                        builder.appendQueryParameter("action", "fetch")
                                .appendQueryParameter("type", "message")
                                .appendQueryParameter("emp", driver_id);

                        String query = builder.build().getEncodedQuery();
                        OutputStream os = conn.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(query);
                        writer.flush();
                        writer.close();
                        os.close();
                        conn.connect();

                        // Read in the JSON data
                        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line = "";
                        String result = "";
                        while ((line = in.readLine()) != null) result = result.concat(line);
                        conn.disconnect();
                        in.close();

                        // If we have JSON data save it
                        if (!result.equals("")) {

                            // Create a new message object to hold the data
                            Obj_Message message = new Obj_Message(appContext);

                            // Split the data on the "/|/" separator; each part should be a single message ready to be parsed
                            String[] dataParts = result.split("/\\|/"); // each element of array will be a message

                            // Parse the JSON data, transform into fields and save to database
                            for (int i = 0; i < dataParts.length; i++) {
                                try {
                                    if (message.parseFromJSON(new JSONObject(dataParts[i]))) {
                                        message.saveMessage();
                                    }
                                } catch (JSONException e) {
                                    Log.e("TR", "unexpected JSON exception", e);
                                }
                            }
                        }
                    } catch (IOException e) {
                        Log.e("TR", "No Connection");
                    }
                }
            };
            Thread myThread = new Thread(myRunnable);
            myThread.start();
        }
    }

    /**
     * Held strongly: a caller usually drops the object once the send has started, and a queued
     * MARK_AS_SENT must still mark the row and carry on the chain that gives the stick back.
     */
    private static class TRHandler extends Handler {
        private final Obj_Message_Async mMessage;
        public TRHandler (Obj_Message_Async message) { mMessage = message; }

        @Override
        public void handleMessage (Message msg) {
            switch(msg.what) {
                case MARK_AS_SENT:
                    mMessage.markAsSentAsync();
                    break;
            }
        }
    }
}
