/*
 * Builds one activity record as a set of string fields, sends it to the server as a form-encoded
 * POST, and stores it in the local Activity table when the device is offline or a send fails. A
 * caller fills the fields, usually through actGenerate, then calls actSave. actSave first fetches
 * a server-issued unique_act_id when that field is still "0", then posts the record. A successful
 * send of a fresh record (data_id 0) starts sendSavedActivity, which reuses this same object to
 * load, resend and delete stored rows one at a time until one fails or the table is empty. The
 * shared global setting actTalkingStick lets one object drain the table at a time, and the object
 * that set it to "claimed" clears it again.
 */
package com.norrara.teleroute11;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Debug;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class Obj_Activity {

    /**
     * Used for the database helper, global settings, connectivity checks and the ANDROID_ID
     * lookup.
     */
    private Context appContext;

    /**
     * Set by openDB; each database method calls openDB again before using these.
     */
    public SQLiteDatabase db;
    public Util_DB sql;

    public String act_type;
    public String truck_id;
    public String driver_id;
    public String tme_in;
    public String tme_out;
    public String img_unique_id;
    public String station;
    public String weight;
    public String sub_type_1;
    public String sub_type_2;
    public String gx;
    public String gy;
    public String workorder_id;
    public String customer_id;
    public String route_id;
    public String stop_num;
    public String link_id;
    public String note;
    public String txt;
    public String fuel_pumped;
    public String fuel_cost;
    public String truck_od;
    public String lic_num;
    /**
     * "0" means no server id has been fetched yet, which makes actSave call actFetchUniqueId
     * instead of sending directly.
     */
    public String unique_act_id;
    public Boolean still_being_sent;

    /**
     * 0 for a record built in memory; otherwise the tr_act_id of the row loaded by
     * loadNextActivity. A nonzero value stops actSaveLocal from inserting the row again and makes
     * a successful send delete that row instead of starting a new drain.
     */
    public Integer data_id;
    /**
     * Holds "claimed" while this object owns the global actTalkingStick setting and "" otherwise.
     */
    public String talkingStick;
        // so nothing goes wrong when multiple activities are being sent to
        // the server at once

    public Boolean sentSuccess;

    /**
     * These defaults ("0" ids, placeholder times, empty text) are what gets sent or stored for any
     * field the caller does not overwrite.
     */
    public Obj_Activity(Context appContext){
        this.act_type = "";
        this.truck_id = "0";
        this.driver_id = "0";
        this.tme_in = "1980-12-31 00:00:00";
        this.tme_out = "1980-12-31 00:00:00";
        this.img_unique_id = "0";
        this.station = "0";
        this.weight = "0";
        this.sub_type_1 = "0";
        this.sub_type_2 = "0";
        this.gx = "0.0";
        this.gy = "0.0";
        this.workorder_id = "0";
        this.customer_id = "0";
        this.route_id = "0";
        this.stop_num = "0";
        this.link_id = "0";
        this.note = "";
        this.txt = "";
        this.fuel_pumped = "";
        this.fuel_cost = "";
        this.truck_od= "";
        this.lic_num = "0";
        this.unique_act_id = "0";

        this.still_being_sent = false;
        this.data_id = 0;
        this.talkingStick = "";
        this.sentSuccess = false;

        this.appContext = appContext;
    }

    public void openDB(){
        sql = Util_DB.getInstance(appContext);
        db = sql.openDatabase();
    }

    /**
     * Stamps the record with the current time, position, driver, truck and licence from TRApp,
     * then adjusts fields by action type.
     */
    public void actGenerate(String activityAction){
        new Util_GlobalSettings(appContext);
        Util_Lib lib = new Util_Lib(appContext);

        this.act_type = activityAction;
        this.tme_in = lib.sqlNow();

        this.gx = TRApp.getLatitude();
        this.gy = TRApp.getLongitude();

        this.driver_id = TRApp.getCurrentDriver();
        this.truck_id = TRApp.getCurrentTruck();
        this.lic_num = TRApp.getLicNum();

        String mode = TRApp.getMode();

        // A location record keeps the position and identity but skips the route and workorder
        // lookup below.
        if (activityAction.equals("location")) {

            // nothing...

        } else if (activityAction.equals("failed_command")) {

            // A failed command clears identity and coordinates, so only the type, time and
            // sub_type_1 carry meaning.
            this.driver_id = "0";
            this.truck_id = "0";
            this.gx = "0";
            this.gy = "0";
            this.lic_num = "0";
            if (mode.equals("route")) {
                this.sub_type_1 = "1"; // failed route
            } else {
                this.sub_type_1 = "2"; // failed workorder
            }

        } else if (activityAction.equals("log_in")) {

            this.txt = "A1.1.109";

        } else {

            // Every other action, including "log", takes route or workorder context from the
            // current mode. In any mode other than "route" or "wo", those ids stay "0".
            if (mode.equals("route")) {

                Obj_RouteLink rl = new Obj_RouteLink(appContext);
                rl.route_link_id = TRApp.getCurrentLink();
                rl.route_id = TRApp.getCurrentRoute();

                rl.openDB();
                // getRouteLink fills rl from the current link and route ids, and the activity then
                // copies the route, customer, stop and link values from it.
                rl.getRouteLink();

                this.route_id = rl.route_id;
                this.customer_id = rl.customer_id;
                this.stop_num = rl.stop_num;
                this.link_id = rl.route_link_id;

            } else if (mode.equals("wo")){

                Obj_Workorder wo = new Obj_Workorder(appContext);
                wo.workorder_id = TRApp.getCurrentWO();
                this.workorder_id = wo.workorder_id;

                // A workorder id of "0" means none is selected, so the lookup is skipped and
                // customer_id stays "0".
                if (!this.workorder_id.equals("0")) {
                    wo.getWorkorderById();
                    this.customer_id = wo.customer_id;
                }

            }
        }
        // Log records also get the device's ANDROID_ID in img_unique_id and a memory snapshot in
        // the note. For example, a total heap of 64 MB with 20 MB free is reported as an allocated
        // VM of 44 MB, written in bytes.
        if (activityAction.equals("log")) {
            this.img_unique_id = Settings.Secure.
                    getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            String noteStuff = "";

            noteStuff += "Called From: " + appContext.getClass().getName() + "\n";
            noteStuff += "Heap Size: " + Runtime.getRuntime().totalMemory() + "\n";
            noteStuff += "Allocated VM: " +
                    (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())
                    + "\n";
            noteStuff += "Heap Limit: " + Runtime.getRuntime().maxMemory() + "\n";
            noteStuff += "Native Allocated Mem: " + Debug.getNativeHeapAllocatedSize() + "\n";

            // The diagnostics are prepended, so any note the caller set earlier follows them.
            this.note = noteStuff + this.note;
        }
    }

    public void sendSavedActivity(){
        // Checks for stored activities and submits them to the server

        Util_GlobalSettings gs = new Util_GlobalSettings(appContext);
        // The stick is claimed only if both this object's copy and the global setting are empty.
        // If another object already holds the global value, this call sends nothing.
        if (talkingStick.equals("") &&
                gs.getGlobalSetting("actTalkingStick").equals("")) {
            this.talkingStick = "claimed";
            gs.setGlobalSetting("actTalkingStick", "claimed");
        }
        // This is also true when this object already held the stick before the call.
        if (talkingStick.equals("claimed")) {
            loadNextActivity();

            // Set to true so the loop can start. Each actSave resets it to false, and inside
            // actSave only an HTTP 200 response sets it back to true.
            this.sentSuccess = true;

            // The loop ends when loadNextActivity finds no row (data_id 0) or a resend fails. The
            // failed row stays in the table for the next drain. For example, with three stored
            // rows where the second fails, the first is deleted and the other two remain.
            while (this.data_id > 0 && this.sentSuccess) {
                actSave();
                if (this.sentSuccess) {
                    loadNextActivity();
                }
            }

            // Releases both the local and the global copy. This is harmless if actSaveLocal has
            // already cleared them.
            talkingStick = "";
            gs.setGlobalSetting("actTalkingStick", talkingStick);
        }

    }

    /**
     * data_id is reset first, so an empty table or a SQLiteException leaves it at 0 and ends the
     * drain loop. In that case the other fields keep their previous values. With no ORDER BY,
     * SQLite decides which row LIMIT 1 returns.
     */
    private void loadNextActivity(){
        // fills object with next activity stored in the
        // SQLite DB if it exists

        openDB();
        this.data_id = 0;

        String qry = "SELECT * " +
                "         FROM Activity " +
                "       LIMIT 1 ";
        Cursor curSrc = null;
        try {
            curSrc = db.rawQuery(qry, null);
            if (curSrc != null) {
                if (curSrc.getCount() > 0) {
                    curSrc.moveToFirst();
                    // tr_act_id becomes data_id, the key that actDeleteLocal uses to remove the
                    // row after a successful resend.
                    this.data_id =  curSrc.getInt(curSrc.getColumnIndex("tr_act_id"));
                    this.act_type = curSrc.getString (curSrc.getColumnIndexOrThrow("act_type"));
                    this.truck_id = curSrc.getString( curSrc.getColumnIndex("truck_id"));
                    this.driver_id = curSrc.getString( curSrc.getColumnIndex("driver_id"));
                    this.lic_num = curSrc.getString( curSrc.getColumnIndex("lic_num"));
                    this.tme_in = curSrc.getString( curSrc.getColumnIndex("tme_in"));
                    this.tme_out = curSrc.getString( curSrc.getColumnIndex("tme_out"));
                    this.img_unique_id = curSrc.getString( curSrc.getColumnIndex("img_unique_id"));
                    this.station = curSrc.getString( curSrc.getColumnIndex("station"));
                    this.weight = curSrc.getString( curSrc.getColumnIndex("weight"));
                    this.sub_type_1 = curSrc.getString( curSrc.getColumnIndex("sub_type_1"));
                    this.sub_type_2 = curSrc.getString( curSrc.getColumnIndex("sub_type_2"));
                    this.gx = curSrc.getString( curSrc.getColumnIndex("gx"));
                    this.gy = curSrc.getString( curSrc.getColumnIndex("gy"));
                    this.workorder_id = curSrc.getString( curSrc.getColumnIndex("workorder_id"));
                    this.customer_id = curSrc.getString( curSrc.getColumnIndex("customer_id"));
                    this.route_id = curSrc.getString( curSrc.getColumnIndex("route_id"));
                    this.stop_num = curSrc.getString( curSrc.getColumnIndex("stop_num"));
                    this.link_id = curSrc.getString( curSrc.getColumnIndex("link_id"));
                    this.note = curSrc.getString( curSrc.getColumnIndex("note"));
                    this.txt = curSrc.getString( curSrc.getColumnIndex("txt"));
                    this.fuel_pumped = curSrc.getString( curSrc.getColumnIndex("fuel_pumped"));
                    this.fuel_cost = curSrc.getString( curSrc.getColumnIndex("fuel_cost"));
                    this.truck_od = curSrc.getString( curSrc.getColumnIndex("truck_od"));
                    this.unique_act_id = curSrc.getString( curSrc.getColumnIndex("unique_act_id"));
                }

                curSrc.close();
            }

            }catch(SQLiteException ex){
            }

    }

    /**
     * Rows of type location are excluded from this count, although the drain loop still sends
     * them. The method returns 0 if the query fails.
     */
    public long getNumberOfUnsent(){
        // returns the number of activities stored in the local SQLite DB

        openDB();
        long count = 0;

        String qry = "SELECT COUNT(*) AS unsent " +
                "         FROM Activity " +
                "        WHERE act_type NOT IN ('location') ";
        Cursor curSrc = null;
        try {
            curSrc = db.rawQuery(qry, null);
            if (curSrc != null) {

                if (curSrc.getCount() > 0) {
                    curSrc.moveToFirst();
                    count = curSrc.getLong( curSrc.getColumnIndex("unsent"));
                }

                curSrc.close();
            }

        }catch(SQLiteException ex){
        }



        return count;
    }

    /**
     * A new record (data_id 0) is inserted. A loaded record already has its row in the table, so
     * it is left there unchanged for a later drain.
     */
    private void actSaveLocal(){
        // if unable to save remotely, saves it locally in the
        // SQLite DB

        if(this.data_id == 0){
            ContentValues values = new ContentValues();

            values.put("act_type", act_type);
            values.put("truck_id", truck_id);
            values.put("driver_id", driver_id);
            values.put("lic_num", lic_num);
            values.put("tme_in", tme_in);
            values.put("tme_out", tme_out);
            values.put("img_unique_id", img_unique_id);
            values.put("station", station);
            values.put("weight", weight);
            values.put("sub_type_1", sub_type_1);
            values.put("sub_type_2", sub_type_2);
            values.put("gx", gx);
            values.put("gy", gy);
            values.put("workorder_id", workorder_id);
            values.put("customer_id", customer_id);
            values.put("route_id", route_id);
            values.put("stop_num", stop_num);
            values.put("link_id", link_id);
            values.put("note", note);
            values.put("txt", txt);
            values.put("fuel_pumped", fuel_pumped);
            values.put("fuel_cost", fuel_cost);
            values.put("truck_od", truck_od);
            values.put("unique_act_id", unique_act_id);

            try {
                openDB();
                db.insert("Activity", null, values);
            }catch(SQLiteException ex){
            }


        }

        // Releasing the stick here lets another object drain later. Because sentSuccess is still
        // false at this point, the drain loop in sendSavedActivity also stops.
        if (talkingStick.equals("claimed")) {
            talkingStick = "";
            Util_GlobalSettings gs = new Util_GlobalSettings(appContext);
            gs.setGlobalSetting("actTalkingStick", talkingStick);
        }

    }

    /**
     * Called only after an HTTP 200 response for a record that was loaded from the table.
     */
    private void actDeleteLocal(){
        // when we successfully send locally saved activities
        // to the server, this deletes them from the SQLite DB

        try {
            openDB();
            String qryToDo = "DELETE FROM Activity " +
                    "       WHERE tr_act_id = " + this.data_id.toString();

            db.execSQL(qryToDo);
        }catch(SQLiteException ex){
            // The row stays, so the drain stops here rather than resend it at once.
            this.sentSuccess = false;
        }
    }

    /**
     * Asks the server for a new id. On a positive numeric reply, it stores the id and continues to
     * actSendToServer. Every other outcome ends in actSaveLocal with unique_act_id still "0", so a
     * stored row fetches a fresh id at its next resend.
     */
    private void actFetchUniqueId(){
        // will only run if unique_act_id has a value of "0"

        Util_Lib lib = new Util_Lib(this.appContext);
        if( !lib.isConnected()){

            // if no internet, save locally - unique_act_id
            // should still be "0"
            this.actSaveLocal();

            return;
        }

        URL url = null;
        HttpURLConnection conn = null;

        try {
            url = new URL(TRApp.getTRUrl());
            try {
                conn = (HttpURLConnection) url.openConnection();
                // The server gets 15 seconds to accept the connection and 10 seconds between reads
                // before an IOException sends the record to local storage.
                conn.setReadTimeout(10000 /*milliseconds*/);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("action", "fetch")
                        .appendQueryParameter("type", "unique_act_id");

                // The encoded result is "action=fetch&type=unique_act_id", which is written as the
                // POST body below.
                String query = builder.build().getEncodedQuery();
                // Open connection for sending data
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);

                writer.flush();
                writer.close();
                os.close();

            } catch (IOException ex) {
                // no internet connection. Save locally - unique_act_id
                // should still be "0"
                this.actSaveLocal();
                return;
            }
        } catch (IOException ex) {
            // no internet connection. Save locally - unique_act_id
            // should still be "0"
            this.actSaveLocal();
            return;
        }

        try  {
            conn.connect();
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    conn.getInputStream()));
            String line = "";
            String output = "";
            // Lines are joined with no separator, so a reply split over several lines is parsed as
            // one string.
            while ((line = in.readLine()) != null) {
                output += line;
            }

            conn.disconnect();

            // we are assuming a successful output will be numeric
            if ( ! output.equals("")){
                try{
                    // The body is kept as the exact string received. Float parsing only checks
                    // that it is numeric and positive, e.g. "1234" gives 1234.0 and is accepted.
                    // Zero or below is no id, and the activity is saved locally.
                    Float result = Float.valueOf(output);
                    if (result > 0) {
                        this.unique_act_id = output;
                        this.actSendToServer();
                    } else {
                        this.actSaveLocal();
                    }
                }catch (Exception ex){
                    // the response wasn't numeric. Save locally - unique_act_id
                    // should still be "0"
                    this.actSaveLocal();
                }

            } else {
                // we got an empty response.
                // save locally
                this.actSaveLocal();
            }
        } catch (IOException e) {
            // no internet connection. Save locally - unique_act_id
            // should still be "0"
            this.actSaveLocal();
        }

    }

    /**
     * The entry point for sending a record. sentSuccess is cleared first so that only a confirmed
     * send reports success, which the drain loop relies on.
     */
    public void actSave(){

        this.sentSuccess = false;

        if (this.unique_act_id.equals("0")) {
            // we don't have the unique_act_id yet so we'll go get one
            // and we'll try to save on the server after receiving it
            this.actFetchUniqueId();

        } else {
            // we already have a unique_act_id (that's from teleroute)
            // so we can proceed to send it to TR
            this.actSendToServer();
        }

    }

    /**
     * Posts every field as one form-encoded body. A connectivity or I/O failure stores the record
     * locally instead.
     */
    private void actSendToServer() {

        Util_Lib lib = new Util_Lib(appContext);
        if (!lib.isConnected()) {

            this.actSaveLocal();
            return;
        }

        URL url = null;
        HttpURLConnection conn = null;

        try {
            url = new URL(TRApp.getTRUrl());
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The parameter names are the server's. For example, tme_in and tme_out are sent
                // as time_in and time_out.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("action", "put")
                        .appendQueryParameter("unique_act_id", this.unique_act_id)
                        .appendQueryParameter("type", "activity")
                        .appendQueryParameter("act_type", this.act_type)
                        .appendQueryParameter("truck_id", this.truck_id)
                        .appendQueryParameter("driver_id", this.driver_id)
                        .appendQueryParameter("lic_num", this.lic_num)
                        .appendQueryParameter("time_in", this.tme_in)
                        .appendQueryParameter("time_out", this.tme_out)
                        .appendQueryParameter("img_unique_id", this.img_unique_id)
                        .appendQueryParameter("station", this.station)
                        .appendQueryParameter("weight", this.weight)
                        .appendQueryParameter("sub_type_1", this.sub_type_1)
                        .appendQueryParameter("sub_type_2", this.sub_type_2)
                        .appendQueryParameter("gx", this.gx)
                        .appendQueryParameter("gy", this.gy)
                        .appendQueryParameter("workorder_id", this.workorder_id)
                        .appendQueryParameter("customer_id", this.customer_id)
                        .appendQueryParameter("route_id", this.route_id)
                        .appendQueryParameter("stop_num", this.stop_num)
                        .appendQueryParameter("link_id", this.link_id)
                        .appendQueryParameter("note", this.note)
                        .appendQueryParameter("fuel_pumped", this.fuel_pumped)
                        .appendQueryParameter("fuel_cost", this.fuel_cost)
                        .appendQueryParameter("truck_od", this.truck_od)
                        .appendQueryParameter("txt", this.txt);

                String query = builder.build().getEncodedQuery();
                // Open connection for sending data
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);

                writer.flush();
                writer.close();
                os.close();

            } catch (IOException ex) {
                // no internet connection. Save locally
                this.actSaveLocal();
                return;
            }
        } catch (IOException ex) {
            // no internet connection. Save locally
            this.actSaveLocal();
            return;
        }

        try  {
            conn.connect();

            // Only status 200 counts as delivered; any other status stores the record locally.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                //success
                this.sentSuccess = true;

                // After a fresh record succeeds, sendSavedActivity reuses this object, so its
                // fields are overwritten by the stored rows being resent.
                if (this.data_id > 0){
                    // It's one we loaded up and tried to re-save
                    this.actDeleteLocal();
                }else {
                    // it's just saved remotely
                    // we need to start trying to resave old items if there
                    // were any
                    this.sendSavedActivity();
                }


            } else {
                // bummer something happened. Save locally
                this.actSaveLocal();
            }
            conn.disconnect();
        } catch (IOException e) {
            // no internet connection. Save locally
            this.actSaveLocal();
        }



    }

    /**
     * Dropping the table discards all stored unsent activities before it is recreated from the
     * helper's ACTIVITY_TABLE_CREATE. The method returns true even if either statement fails.
     */
    public boolean rebuildActivityTable(){
        // rebuilds the activity table in the SQLite DB

        this.openDB();

        try {
            db.execSQL("DROP TABLE IF EXISTS Activity");
            db.execSQL(sql.ACTIVITY_TABLE_CREATE);

        }catch(SQLiteException e){
        }

        return true;

    }

}
