package com.norrara.teleroute11;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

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
 * One row of the Messages table plus the database and server work done on it. direction 'H' marks
 * an outgoing message and 'R' an incoming one. isRead is 0 while unread, 2 once an urgent message
 * has been shown as a notification, and 1 once it has been read.
 */
public class Obj_Message {

    //Database reference
    private Context appContext;
    public  Util_DB sql;
    public  SQLiteDatabase db;

    //Fields
    public Integer data_id = 0;
    public Integer driver_id;
    public String message;
    public String direction;
    public String email_rec;
    public Integer urgent;
    public Integer isRead;
    public Integer sent;
    public String talkingStick = "";

    public Obj_Message (Context context) {
        appContext = context;
    }

    // Open the TeleRoute Database
    public void openDB(){
        // Runs at the start of every database method, so sql and db are fetched again from
        // Util_DB.getInstance on each call.
        sql = Util_DB.getInstance(appContext);
        db = sql.openDatabase();
    }

    // Drops old Messages table and recreates
    public void rebuildMessagesTable(){
        openDB();
        try {
            // This deletes every stored message, including outgoing ones whose sent flag is still
            // 0.
            db.execSQL("DROP TABLE IF EXISTS Messages");
            db.execSQL(sql.MESSAGES_TABLE_CREATE);
        } catch (SQLiteException e) { Log.e("TR","SQL Error", e); }
    }

    // Map properties from JSON data
    public boolean parseFromJSON(JSONObject jsonObject) {
        // Keys are read in this order. On the first missing or mistyped key, the later fields keep
        // their earlier values and the method returns false, so the message is not saved.
        try {
            driver_id = jsonObject.getInt("driver_id");
            message = jsonObject.getString("message");
            direction = jsonObject.getString("direction");
            email_rec = jsonObject.getString("email_rec");
            urgent = jsonObject.getInt("urgent");
            isRead = jsonObject.getInt("isRead");
        } catch (JSONException e) {
            Log.e("TR", "unexpected JSON exception parseing route headers", e);
            return false;
        }
        return true;
    }

    // Retrieve all Messsages from the database
    public Obj_Message[] getAllMessages(){
        openDB();

        // *** get all Messages from DB (array is filled starting at index 1) ****
        Obj_Message[] TR_Messages = {};
        Cursor cur = null;

        // Descending email_rec puts the newest messages first.
        cur = db.rawQuery("SELECT *          " +
                          "FROM Messages      " +
                          "ORDER BY email_rec DESC ", null);

        if (cur != null && cur.getCount() > 0) {
            // There is one extra slot because index 0 stays null. For example, 3 rows give a
            // length of 4 with messages at 1..3. With no rows, the empty array from above is
            // returned.
            TR_Messages = new Obj_Message[cur.getCount()+1];
            cur.moveToFirst();
            int counter=1;
            while (counter <= cur.getCount()) {
                TR_Messages[counter] = new Obj_Message(appContext);
                TR_Messages[counter].driver_id = cur.getInt(cur.getColumnIndex("driver_id"));
                TR_Messages[counter].message = cur.getString(cur.getColumnIndex("message"));
                TR_Messages[counter].direction = cur.getString(cur.getColumnIndex("direction"));
                TR_Messages[counter].email_rec = cur.getString(cur.getColumnIndex("email_rec"));
                TR_Messages[counter].urgent = cur.getInt(cur.getColumnIndex("urgent"));
                TR_Messages[counter].isRead = cur.getInt(cur.getColumnIndex("isRead"));

                counter++;
                cur.moveToNext();
            }
        }
        if (cur != null) {
            cur.close();
        }

        return TR_Messages;
    }

    // Save as new message in DB
    public void saveMessage() {
        openDB();

        // Prepare the values and save to DB
        ContentValues cv = new ContentValues();
        cv.put("driver_id", this.driver_id);
        cv.put("message", this.message);
        cv.put("direction", this.direction);
        cv.put("email_rec", this.email_rec);
        cv.put("urgent", this.urgent);
        cv.put("isRead", this.isRead);
        // parseFromJSON never sets sent, so fetched rows store whatever sent holds, which is null
        // on a fresh object.
        cv.put("sent", this.sent);
        // insert returns the new row id, or -1 on failure. markAsRead and markAsSent match rows on
        // this data_id.
        try { data_id = (int) db.insert("Messages", null, cv); } catch (SQLiteException e) { Log.e("TR", "SQL Error", e); }
    }

    // Mark a message as having been read
    public void markAsRead() {
        openDB();

        // Prepare the values and save to DB
        String sql = "UPDATE Messages SET isRead = 2 WHERE tr_message_id = " + this.data_id;
        try { db.execSQL(sql); } catch (SQLiteException e) { Log.e("TR", "SQL Error", e); }
    }

    // Mark a message as having been sent
    public void markAsSent() {
        openDB();

        // Prepare the values and save to DB
        String sql = "UPDATE Messages SET sent = 1 WHERE tr_message_id = " + this.data_id;
        try { db.execSQL(sql); } catch (SQLiteException e) { Log.e("TR", "SQL Error", e); }
    }

    // Send any saved messages to the server
    public void sendSavedMessages() {
        Util_GlobalSettings GlobalSettings = new Util_GlobalSettings(appContext);

        // Claim the stick only when this object holds nothing and no other sender holds it
        if (talkingStick.equals("") &&
                GlobalSettings.getGlobalSetting("msgTalkingStick").equals("")) {
            talkingStick = "claimed";
            GlobalSettings.setGlobalSetting("msgTalkingStick", "claimed");
        }

        // If we hold the Talking Stick start sending messages
        if (talkingStick.equals("claimed")) {
            // Loads the oldest unsent outgoing message into this object. data_id becomes 0 when
            // none remain.
            getNextMessageToSend();
            if (data_id > 0 ) {
                sendMessage();
                // One message a call: the stick goes back for the next caller.
                talkingStick = "";
                GlobalSettings.setGlobalSetting("msgTalkingStick", talkingStick);
            } else {
                // Once nothing is left to send, the stick is released for the next caller.
                talkingStick = "";
                GlobalSettings.setGlobalSetting("msgTalkingStick", talkingStick);
            }
        }
    }

    // Retrieve the oldest message that is outgoing and unsent
    private void getNextMessageToSend() {
        openDB();

        // get all message that need to be sent from the database
        Cursor cur = null;
        try {
            cur = db.rawQuery("SELECT *          " +
                    "FROM Messages         " +
                    "WHERE direction = 'H'   " +
                    "  AND sent = 0      " +
                    "ORDER BY email_rec ", null);

            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                this.data_id = cur.getInt(cur.getColumnIndex("tr_message_id"));
                this.driver_id = cur.getInt(cur.getColumnIndex("driver_id"));
                this.message = cur.getString(cur.getColumnIndex("message"));
                this.direction = cur.getString(cur.getColumnIndex("direction"));
                this.email_rec = cur.getString(cur.getColumnIndex("email_rec"));
                this.urgent = cur.getInt(cur.getColumnIndex("urgent"));
                this.isRead = cur.getInt(cur.getColumnIndex("isRead"));
                cur.close();
            } else {
                this.data_id = 0;
                if (cur != null) cur.close();
            }
        } catch (SQLiteException e) { Log.e("TR", "SQL Error", e); }
    }

    // Send this message to the server
    public void sendMessage() {
        Uri.Builder builder = new Uri.Builder();
        Util_Lib lib = new Util_Lib(appContext);

        if(lib.isConnected()){
            try {
                URL url = new URL(TRApp.getTRUrl());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // These pairs are form-encoded into the POST body. isRead and sent are not sent to
                // the server.
                builder.appendQueryParameter("action","put")
                        .appendQueryParameter("type","message")
                        .appendQueryParameter("driver_id",String.valueOf(this.driver_id))
                        .appendQueryParameter("message",this.message)
                        .appendQueryParameter("direction",this.direction)
                        .appendQueryParameter("email_rec",this.email_rec)
                        .appendQueryParameter("urgent",String.valueOf(this.urgent));

                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                int responseCode=conn.getResponseCode();
                // Only HTTP 200 marks the row sent. Any other code, or an IOException, leaves sent
                // at 0, so the same message is picked again later.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    markAsSent();
                }
                conn.disconnect();

            } catch (IOException e) {
            }
        }
    }

    //  Composes a Urgent Notification Message
    public void displayMessageAsNotification(){
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(appContext).setSmallIcon(R.drawable.msg_icon_new)
                        .setColor(0xff134912)
                        .setContentTitle("New Teleroute Message")
                        .setContentText(message)
                        .setSound(alarmSound)
                        .setVibrate(new long[]{100, 100, 200, 300});
        NotificationManager mNotifyMgr = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 0 makes each new notification replace the previous one.
        mNotifyMgr.notify(0, mBuilder.build());
    }

    // Check the database for new urgent messages
    public void displayNewUrgentMessages() {
        openDB();
        // Reset so that 0 tells the caller no urgent message was found.
        data_id=0;

        // get the oldest unread urgent incoming message from the database
        Cursor cur = db.rawQuery("SELECT *          " +
                "FROM Messages         " +
                "WHERE direction = 'R'   " +
                "  AND urgent = 1   " +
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

                // Display Alert and Mark as Read
                markAsRead();
                displayMessageAsNotification();
            }
            cur.close();
        }

    }

    // Fetch any new messages
    public void MessagesFetchNew() {
        Util_Lib lib = new Util_Lib(appContext);
        if(lib.isConnected()) {
            // Connect to TeleRoute Server to sync the data
            URL url = null;
            Uri.Builder builder = new Uri.Builder();
            try {
                url = new URL(TRApp.getTRUrl());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Read timeout is 10 s and connect timeout is 15 s.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // This local shadows the field. "emp" carries the current driver from TRApp.
                String driver_id = TRApp.getCurrentDriver();

                builder.appendQueryParameter("action","fetch")
                        .appendQueryParameter("type","message")
                        .appendQueryParameter("emp",driver_id);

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
                if (!result.equals("") ) {

                    // Create a new message object to hold the data
                    Obj_Message message  = new Obj_Message(appContext);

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
            } catch (IOException e) { Log.e("TR", "No Connection"); }
        }
    }
}
