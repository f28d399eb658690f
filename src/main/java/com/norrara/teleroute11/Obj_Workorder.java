/*
 * Keeps a local SQLite table of workorders in step with a remote server and lets the app read and
 * flag those rows. A checkin POST returns change records. Each workorder record then leads to a
 * fetch by id, whose JSON is parsed into a fresh instance and written by saveWorkorder, while a
 * delete record only sets the deleted flag. Every database method first calls openDB, which binds
 * the shared Util_DB helper and its database to this object. The single-row methods act on
 * whatever workorder_id the instance holds, so that id must be set first. Reads land either in
 * this object or in a 1-based array of new instances.
 */
package com.norrara.teleroute11;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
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
 * One instance is both a workorder record and the handle used to run its queries. The public
 * fields mirror the Workorders columns, with the act_ and evt_ columns held in the action_ and
 * event_ fields.
 */
public class Obj_Workorder {

    // -------------------------------------------------------------------------
    // constructor
    // -------------------------------------------------------------------------
    public Obj_Workorder(Context ctx) {
        // The context is kept only for Util_DB.getInstance and for building the fresh instances
        // that fetches and list loads create.
        appContext = ctx;
    }

    // -------------------------------------------------------------------------
    // SYNC TABLE FIELDS
    // -------------------------------------------------------------------------
    // Local persistent
    private Util_DB sql;
    /**
     * Both are null until openDB runs. sql supplies sqlQuote and the table creation statement, and
     * db runs every query.
     */
    private SQLiteDatabase db;
    /**
     * Row id returned by the last insertOrThrow, narrowed to int; the update paths leave it
     * unchanged.
     */
    private int data_id;

    // -------------------------------------------------------------------------
    // RECORD FILEDS
    // -------------------------------------------------------------------------
    public String   workorder_id;
    public String   name;
    public String   customer_id;
    public String   driver_id;
    public String   truck_id;
    public String   addr_attn;
    public String   addr_street;
    public String   addr_state;
    public String   addr_city;
    public String   addr_zip;
    public String   addr_gx;
    public String   addr_gy;
    public String   date;
    public String   action;
    public String   action_name;
    public String   scheduled_date;
    public String   note;
    public String   cnt_id;
    public String   cnt_serial;
    public String   cnt_type;
    public String   cnt_size;
    public String   cnt_yards;
    public String   cnt2_id;
    public String   cnt2_serial;
    public String   cnt2_type;
    public String   cnt2_size;
    public String   cnt2_yards;
    /**
     * These are boxed, so a record that was never parsed or loaded holds null here. saveWorkorder
     * concatenates completed, sequence and deleted into its UPDATE text, where a null becomes the
     * SQL keyword NULL.
     */
    public Integer  sequence;
    public Integer  deleted;
    public Integer  completed;
    /**
     * Planned steps, filled from the server's act_ keys; parseFromJSON and the database reads
     * overwrite the default 0.
     */
    public Integer  action_src_yard     = 0;
    public Integer  action_drop         = 0;
    public Integer  action_service      = 0;
    public Integer  action_landfill     = 0;
    public Integer  action_dst_yard     = 0;
    /**
     * Progress flags recorded on the device and stored in the evt_ columns. parseFromJSON never
     * sets them, and saveWorkorder writes them only on insert, so a server update keeps the
     * device's values. saveWorkorderEvents is the path that stores later changes to them.
     */
    public Integer  event_src_yrd       = 0;
    public Integer  event_dropped       = 0;
    public Integer  event_serviced      = 0;
    public Integer  event_landfill      = 0;
    public Integer  event_dst_yrd       = 0;
    public String   marker_id           = "0";

    private Context appContext;

    // -------------------------------------------------------------------------
    // open the database
    // -------------------------------------------------------------------------
    private void openDB() {
        // getInstance returns the shared helper, so every instance works on the same database;
        // this runs at the start of each database method rather than in the constructor.
        sql     = Util_DB.getInstance(appContext);
        db      = sql.openDatabase();
    }

    // -------------------------------------------------------------------------
    // setvariables from the json record
    // -------------------------------------------------------------------------
    public  boolean parseFromJSON(JSONObject json_obj) {
        try {
            // Keys are read in order, and the first one that is missing or can't be converted
            // throws. Fields before it keep their new values and the rest keep whatever this
            // object held. Example: a record lacking only note fills name through scheduled_date,
            // leaves note through action_dst_yard unchanged, logs, and still returns true.
            name                = json_obj.getString("name");
            workorder_id        = json_obj.getString("workorder_id");
            customer_id         = json_obj.getString("customer_id");
            driver_id           = json_obj.getString("driver_id");
            truck_id            = json_obj.getString("truck_id");
            addr_attn           = json_obj.getString("addr_attn");
            addr_street         = json_obj.getString("addr_street");
            addr_state          = json_obj.getString("addr_state");
            addr_city           = json_obj.getString("addr_city");
            addr_zip            = json_obj.getString("addr_zip");
            addr_gx             = json_obj.getString("addr_gx");
            addr_gy             = json_obj.getString("addr_gy");
            date                = json_obj.getString("date");
            action              = json_obj.getString("action");
            scheduled_date      = json_obj.getString("scheduled_date");
            note                = json_obj.getString("note");
            cnt_id              = json_obj.getString("cnt_id");
            cnt_serial          = json_obj.getString("cnt_serial");
            cnt_type            = json_obj.getString("cnt_type");
            cnt_size            = json_obj.getString("cnt_size");
            cnt_yards           = json_obj.getString("cnt_yards");
            cnt2_id             = json_obj.getString("cnt2_id");
            cnt2_serial         = json_obj.getString("cnt2_serial");
            cnt2_type           = json_obj.getString("cnt2_type");
            cnt2_size           = json_obj.getString("cnt2_size");
            cnt2_yards          = json_obj.getString("cnt2_yards");
            // getInt accepts numbers and numeric strings; a non-numeric value throws and ends
            // parsing here.
            sequence            = json_obj.getInt("sequence");
            deleted             = json_obj.getInt("deleted");
            completed           = json_obj.getInt("completed");

            action_name         = json_obj.getString("action_name");
            // The server's act_ keys land in the action_ fields; event_ fields are not part of
            // this JSON and stay as they were.
            action_src_yard     = json_obj.getInt("act_src_yrd");
            action_drop         = json_obj.getInt("act_drop");
            action_service      = json_obj.getInt("act_service");
            action_landfill     = json_obj.getInt("act_landfill");
            action_dst_yard     = json_obj.getInt("act_dst_yrd");
        }
        catch (JSONException e) {
            Log.e("TR", "unexpected JSON exception parseing workorder", e);
        }
        // true comes back whether or not parsing finished, so callers cannot tell a partial record
        // from a complete one.
        return true;
    }

    // -----------------------------------------------------------------------------------
    // save workorder to the database
    // -----------------------------------------------------------------------------------
    public void saveWorkorder() {
        int     db_workorder_id;

        openDB();

        // db_workorder_id stays 0 when no row matches, and that sends the method down the insert
        // path.
        db_workorder_id = 0;
        String selectQuery =
                "SELECT workorder_id FROM Workorders WHERE workorder_id = ?";
        try {
            // workorder_id is bound as an argument; String.valueOf turns a null id into the text
            // "null" rather than failing.
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(workorder_id)});
            if (cursor != null) {
                int num_rows = cursor.getCount();
                if (num_rows > 0) {
                    cursor.moveToFirst();
                    // The stored id is read back as an int, so a matching row whose id reads as 0
                    // is treated as absent and takes the insert path.
                    db_workorder_id = cursor.getInt(cursor.getColumnIndex("workorder_id"));
                }
                cursor.close();
            }
            if (db_workorder_id == 0) {
                // insert
                ContentValues values = new ContentValues();
                // The insert writes every column, including the evt_ flags from this object. On an
                // instance filled only by parseFromJSON those flags are still 0.
                values.put("name", name);
                values.put("workorder_id", workorder_id);
                values.put("customer_id", customer_id);
                values.put("driver_id", driver_id);
                values.put("truck_id", truck_id);
                values.put("addr_attn", addr_attn);
                values.put("addr_street", addr_street);
                values.put("addr_city", addr_city);
                values.put("addr_state", addr_state);
                values.put("addr_zip", addr_zip);
                values.put("addr_gx", addr_gx);
                values.put("addr_gy", addr_gy);
                values.put("date", date);
                values.put("action", action);
                values.put("action_name", action_name);
                values.put("scheduled_date", scheduled_date);
                values.put("note", note);
                values.put("cnt_id", cnt_id);
                values.put("cnt_serial", cnt_serial);
                values.put("cnt_type", cnt_type);
                values.put("cnt_size", cnt_size);
                values.put("cnt_yards", cnt_yards);
                values.put("cnt2_id", cnt2_id);
                values.put("cnt2_serial", cnt2_serial);
                values.put("cnt2_type", cnt2_type);
                values.put("cnt2_size", cnt2_size);
                values.put("cnt2_yards", cnt2_yards);
                values.put("sequence", sequence);
                values.put("deleted", deleted);
                values.put("completed", completed);

                values.put("act_src_yrd", action_src_yard);
                values.put("act_drop", action_drop);
                values.put("act_service", action_service);
                values.put("act_landfill", action_landfill);
                values.put("act_dst_yrd", action_dst_yard);

                values.put("evt_src_yrd", event_src_yrd);
                values.put("evt_dropped", event_dropped);
                values.put("evt_serviced", event_serviced);
                values.put("evt_landfill", event_landfill);
                values.put("evt_dst_yrd", event_dst_yrd);

                try {
                    // insertOrThrow makes a constraint or schema problem surface as
                    // SQLiteException, logged here, instead of a silent -1 row id.
                    data_id = (int) db.insertOrThrow("Workorders", null, values);
                } catch (SQLiteException ex) {
                    Log.e("TR", "SQL Error", ex);
                }
            } else {
                // update; unquoted server values are passed as bind arguments
                String updateQuerry =
                        "UPDATE Workorders " +
                                "   SET name        = " + sql.sqlQuote(name) + ", " +
                                "       customer_id = ?, " +
                                "       driver_id   = ?, " +
                                "       truck_id    = ?, " +
                                "       addr_attn   = " + sql.sqlQuote(addr_attn) + ", " +
                                "       addr_street = " + sql.sqlQuote(addr_street) + ", " +
                                "       addr_city   = " + sql.sqlQuote(addr_city) + ", " +
                                "       addr_state  = " + sql.sqlQuote(addr_state) + ", " +
                                "       addr_zip    = " + sql.sqlQuote(addr_zip) + ", " +
                                "       addr_gx     = ?, " +
                                "       addr_gy     = ?, " +
                                "       date        = " + sql.sqlQuote(date) + ", " +
                                "       action      = " + sql.sqlQuote(action) + ", " +
                                "       action_name = " + sql.sqlQuote(action_name) + ", " +
                                "       scheduled_date = " + sql.sqlQuote(scheduled_date) + ", " +
                                "       note        = " + sql.sqlQuote(note) + ", " +
                                "       cnt_id      = ?, " +
                                "       cnt_serial  = " + sql.sqlQuote(cnt_serial) + ", " +
                                "       cnt_type    = ?, " +
                                "       cnt_size    = " + sql.sqlQuote(cnt_size) + ", " +
                                "       cnt_yards   = ?, " +
                                "       cnt2_id      = ?, " +
                                "       cnt2_serial  = " + sql.sqlQuote(cnt2_serial) + ", " +
                                "       cnt2_type    = ?, " +
                                "       cnt2_size    = " + sql.sqlQuote(cnt2_size) + ", " +
                                "       cnt2_yards   = ?, " +
                                "       act_src_yrd  = " + action_src_yard + ", " +
                                "       act_drop     = " + action_drop + ", " +
                                "       act_service  = " + action_service + ", " +
                                "       act_landfill = " + action_landfill + ", " +
                                "       act_dst_yrd  = " + action_dst_yard + ", " +
                                "       completed    = " + completed + ", " +
                                "       sequence     = " + sequence + ", " +
                                "       deleted      = " + deleted + " " +
                                " WHERE workorder_id = ?";
                // This array must match the placeholders from top to bottom: eleven column values,
                // then workorder_id for the WHERE clause, twelve in all. Adding or moving a ?
                // means editing this list in step. Text fields wrapped with sqlQuote and the
                // integer fields go into the statement text instead. The evt_ columns are left
                // out, so local event flags survive a server update.
                Object[] updateArgs = new Object[]{customer_id, driver_id, truck_id, addr_gx, addr_gy,
                        cnt_id, cnt_type, cnt_yards, cnt2_id, cnt2_type, cnt2_yards, workorder_id};
                try {
                    db.execSQL(updateQuerry, updateArgs);
                }
                catch (SQLiteException ex) {
                    Log.e("TR", "SQL Error", ex);
                }
            }
        }
        catch (SQLiteException ex) {
            // Only errors from the existence check reach this outer catch; the insert and update
            // have their own inner catches. In every case the error is logged and nothing is
            // thrown to the caller.
            Log.e("TR", "SQL Error", ex);
        }
    }

    // -----------------------------------------------------------------------------------
    // save workorder events to the database
    // -----------------------------------------------------------------------------------
    public void saveWorkorderEvents() {
        openDB();
        // Writes only the five evt_ columns on the row matching workorder_id. The integers are
        // placed in the statement text and the id is bound. If no row matches, the table is
        // unchanged.
        String updateQuerry =
                "UPDATE Workorders " +
                        "   SET evt_src_yrd   = " + event_src_yrd + ", " +
                        "       evt_dropped   = " + event_dropped + ", " +
                        "       evt_serviced  = " + event_serviced + ", " +
                        "       evt_landfill  = " + event_landfill + ", " +
                        "       evt_dst_yrd   = " + event_dst_yrd +
                        " WHERE workorder_id = ?";
        try {
            db.execSQL(updateQuerry, new Object[]{workorder_id});
        }
        catch (SQLiteException ex) {
            Log.e("TR", "SQL Error", ex);
        }
    }

    // -----------------------------------------------------------------------------------
    // read the individual workorder information
    // -----------------------------------------------------------------------------------
    public void getWorkorderById()  {
        // workorder_id must be set beforehand; when no row matches, every field keeps its prior
        // value.
        openDB();
        String selectQuery =
                "   SELECT *" +
                "       FROM Workorders " +
                "      WHERE workorder_id = ?";
        try {
            Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(workorder_id)});
            if (cursor != null) {
                int num_rows = cursor.getCount();
                if (num_rows > 0){
                    cursor.moveToFirst();
                    // driver_id, truck_id and workorder_id are not read back, so those fields keep
                    // what this object already held.
                    name                = cursor.getString(cursor.getColumnIndex("name"));
                    customer_id         = cursor.getString(cursor.getColumnIndex("customer_id"));
                    addr_attn           = cursor.getString(cursor.getColumnIndex("addr_attn"));
                    addr_street         = cursor.getString(cursor.getColumnIndex("addr_street"));
                    addr_city           = cursor.getString(cursor.getColumnIndex("addr_city"));
                    addr_state          = cursor.getString(cursor.getColumnIndex("addr_state"));
                    addr_zip            = cursor.getString(cursor.getColumnIndex("addr_zip"));
                    addr_gx             = cursor.getString(cursor.getColumnIndex("addr_gx"));
                    addr_gy             = cursor.getString(cursor.getColumnIndex("addr_gy"));
                    date                = cursor.getString(cursor.getColumnIndex("date"));
                    action              = cursor.getString(cursor.getColumnIndex("action"));
                    action_name         = cursor.getString(cursor.getColumnIndex("action_name"));
                    scheduled_date      = cursor.getString(cursor.getColumnIndex("scheduled_date"));
                    note                = cursor.getString(cursor.getColumnIndex("note"));
                    cnt_id              = cursor.getString(cursor.getColumnIndex("cnt_id"));
                    cnt_serial          = cursor.getString(cursor.getColumnIndex("cnt_serial"));
                    cnt_type            = cursor.getString(cursor.getColumnIndex("cnt_type"));
                    cnt_size            = cursor.getString(cursor.getColumnIndex("cnt_size"));
                    cnt_yards           = cursor.getString(cursor.getColumnIndex("cnt_yards"));
                    cnt2_id             = cursor.getString(cursor.getColumnIndex("cnt2_id"));
                    cnt2_serial         = cursor.getString(cursor.getColumnIndex("cnt2_serial"));
                    cnt2_type           = cursor.getString(cursor.getColumnIndex("cnt2_type"));
                    cnt2_size           = cursor.getString(cursor.getColumnIndex("cnt2_size"));
                    cnt2_yards          = cursor.getString(cursor.getColumnIndex("cnt2_yards"));
                    sequence            = cursor.getInt   (cursor.getColumnIndex("sequence"));
                    deleted             = cursor.getInt   (cursor.getColumnIndex("deleted"));
                    completed           = cursor.getInt   (cursor.getColumnIndex("completed"));

                    action_src_yard     = cursor.getInt(cursor.getColumnIndex("act_src_yrd"));
                    action_drop         = cursor.getInt(cursor.getColumnIndex("act_drop"));
                    action_service      = cursor.getInt(cursor.getColumnIndex("act_service"));
                    action_landfill     = cursor.getInt(cursor.getColumnIndex("act_landfill"));
                    action_dst_yard     = cursor.getInt(cursor.getColumnIndex("act_dst_yrd"));

                    event_src_yrd       = cursor.getInt(cursor.getColumnIndex("evt_src_yrd"));
                    event_dropped       = cursor.getInt(cursor.getColumnIndex("evt_dropped"));
                    event_serviced      = cursor.getInt(cursor.getColumnIndex("evt_serviced"));
                    event_landfill      = cursor.getInt(cursor.getColumnIndex("evt_landfill"));
                    event_dst_yrd       = cursor.getInt(cursor.getColumnIndex("evt_dst_yrd"));
                }
                cursor.close();
            }
        }
        catch (SQLiteException ex){
            Log.e("TR", "SQL Error", ex);
        }
    }

    // -----------------------------------------------------------------------------------
    // update workorders from server
    // -----------------------------------------------------------------------------------
    public void updateWorkordersFromServer()  {
        String line;
        URL url;
        try {
            // MalformedURLException is an IOException, which is why this catch sees it. A bad
            // server URL is rethrown unchecked and escapes to the caller instead of being
            // swallowed like the network errors below.
            url = new URL(TRApp.getTRUrl());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            // Output is enabled so the checkin parameters travel form-encoded in the POST body
            // rather than in the URL.
            conn.setDoOutput(true);
            // build post variables
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("action", "checkin")
                    .appendQueryParameter("lic", TRApp.getLicNum())
                    .appendQueryParameter("truck_id",TRApp.getCurrentTruck())
                    .appendQueryParameter("driver_id",TRApp.getCurrentDriver())
                    .appendQueryParameter("last_update", TRApp.getLastChangeUpdate());
            // getEncodedQuery yields URL-encoded key=value pairs joined by &, the same shape a
            // form post sends. last_update carries the time stored from the records processed on
            // the previous run.
            String query = builder.build().getEncodedQuery();
            // send variables
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            // read back responce
            BufferedReader responce_in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response_sb=new StringBuilder();
            // readLine drops line breaks, so a multi-line reply is joined into one string before
            // it is split.
            while ((line = responce_in.readLine()) != null){
                response_sb.append(line);
            }
            String responce = response_sb.toString();
            if (responce.length() > 0) {
                // seperate into records
                String[] records = responce.split("/\\|/");

                // The split pattern is a regex for the literal three characters slash, bar, slash,
                // with the bar escaped. A reply holding A, B and C separated that way yields three
                // records; a reply with no separator yields one.
                int count = records.length;
                for (int i=0; i < count; i++) {
                    try {
                        // A record that is not valid JSON is logged by the outer catch and
                        // skipped; later records still run.
                        JSONObject json_item = new JSONObject(records[i]);
                        try {
                            // If action, type, id or tme is missing, this throws before the time
                            // update, so that record neither runs nor moves the stored time.
                            // Records of any type, WO or not, advance the stored time to their tme
                            // once they are handled.
                            String action  = json_item.getString("action");
                            String type   = json_item.getString("type");
                            String id     = json_item.getString("id");
                            String tme    = json_item.getString("tme");
                            // only process work orders
                            if (type.equals("WO")) {
                                // Each WO record triggers its own synchronous fetch, so one
                                // checkin makes one extra request per listed workorder. A failed
                                // fetch stops here, so the next checkin lists that change again.
                                if (!updateWorkorderProcessResult(action,id)) {
                                    // break leaves the for loop, skipping both this record's time
                                    // update and every later record.
                                    break;
                                }
                            }
                            // update the last update time
                            TRApp.setLastChangeUpdate(tme);
                        } catch (JSONException e) {
                            Log.e("TR", "unexpected JSON exception parseing workorder", e);
                        }
                    }
                    catch (JSONException e) {
                        Log.e("TR", "unexpected JSON exception", e);
                    }
                }
            }
            // Reached only when the whole exchange succeeded. An IOException jumps past this into
            // the empty catch, so a network failure ends the method with no log and no exception.
            conn.disconnect();
        }
        catch (IOException e) {
        }
    }

    // -------------------------------------------------------------------------
    // process the workorder update information
    // -------------------------------------------------------------------------
    public boolean updateWorkorderProcessResult(String action, String workorder_id){
        // "change" and "new" are handled the same way: the full record is fetched and
        // saveWorkorder chooses insert or update. Any other action string is ignored. Returns
        // false only when the fetch fails on the network or with an HTTP error.
        switch (action) {
            case "change":
            case "new" : {
                try {
                    HttpURLConnection conn;
                    // Opens a second connection to the same server URL while the checkin
                    // connection is still open, because this runs from inside the checkin record
                    // loop.
                    conn = (HttpURLConnection) new URL(TRApp.getTRUrl()).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // build post variables
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("action", "fetch")
                            .appendQueryParameter("type", "work_order")
                            .appendQueryParameter("id", workorder_id);
                    // The body is action=fetch and type=work_order plus the given id, form-encoded
                    // like the checkin.
                    String query = builder.build().getEncodedQuery();
                    // send variables
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    // read back responce
                    String line;
                    BufferedReader responce_in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response_sb = new StringBuilder();
                    while ((line = responce_in.readLine()) != null) {
                        response_sb.append(line);
                    }
                    String responce = response_sb.toString();
                    // An empty reply saves nothing and still counts as success.
                    if (responce.length() > 0) {
                        try {
                            // The whole reply is parsed as one JSON object. A fresh instance
                            // receives the data, so this object's own fields are not overwritten.
                            // A JSON error is logged, but the method still returns true, so the
                            // checkin loop moves on and records the change time.
                            JSONObject json_item = new JSONObject(responce);
                            // create the workorder object
                            Obj_Workorder wo = new Obj_Workorder(appContext);
                            // parse into the new object
                            wo.parseFromJSON(json_item);
                            // save to the local database
                            wo.saveWorkorder();
                        } catch (JSONException e) {
                            Log.e("TR", "unexpected JSON exception", e);
                        }
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    // Covers connection, write and read failures, including HTTP error statuses,
                    // for which getInputStream throws.
                    return false;
                }
            }
                break;

            case "delete" : {
                // Sets this object's workorder_id to the deleted id so deleteWorkorder targets
                // that row; the calling instance keeps that id afterward.
                this.workorder_id = workorder_id;
                deleteWorkorder();
            }
            break;
        }
        // Reached for change, new, delete and unknown actions alike; only the IOException path
        // returns false.
        return true;
    }

    // -----------------------------------------------------------------------------------
    // delete a workorder in the database
    // -----------------------------------------------------------------------------------
    public void deleteWorkorder() {
        // The row is kept, but deleted = 1 keeps it out of loadTodaysWorkorders. A later
        // saveWorkorder from a server fetch writes deleted from the fetched record, which can undo
        // this. SQL errors are dropped without logging.
        openDB();
        String updateQuerry =
                "UPDATE Workorders SET deleted = 1 WHERE workorder_id = ?";
        try {
            db.execSQL(updateQuerry, new Object[]{workorder_id});
        }
        catch (SQLiteException ex) {
        }
    }

    // -----------------------------------------------------------------------------------
    // mark this workorder as completed
    // -----------------------------------------------------------------------------------
    public void  markWOCompleted(){
        // Only the local completed column changes. A completed row still appears in
        // loadTodaysWorkorders while its scheduled date is in the window. The next server fetch of
        // this workorder rewrites completed from the server's record.
        openDB();
        String updateQuerry =
                "UPDATE Workorders SET completed = 1 WHERE workorder_id = ?";
        try {
            db.execSQL(updateQuerry, new Object[]{workorder_id});
        }
        catch (SQLiteException ex) {
        }
    }

    // -----------------------------------------------------------------------------------
    // mark this workorder as uncompleted
    // -----------------------------------------------------------------------------------
    public void  markWOUnCompleted(){
        // Setting completed to 0 makes the row appear in loadTodaysWorkorders whatever its
        // scheduled date, as long as it is not deleted and matches the current driver or truck.
        openDB();
        String updateQuerry =
                "UPDATE Workorders SET completed = 0 WHERE workorder_id = ?";
        try {
            db.execSQL(updateQuerry, new Object[]{workorder_id});
        }
        catch (SQLiteException ex) {
        }
    }


    // -----------------------------------------------------------------------------------
    // load todays work orders from the database (the returned array starts at index 1)
    // -----------------------------------------------------------------------------------
    public Obj_Workorder[] loadTodaysWorkorders(){
        // A length-0 array comes back when no rows match or the query fails, so callers cannot
        // assume index 1 exists.
        Obj_Workorder[] workorders = new Obj_Workorder[0];
        openDB();
        // A row qualifies when it is not deleted, belongs to the current driver or truck, and is
        // either uncompleted or scheduled on or after yesterday. SQLite's DATE('now') is UTC. A
        // scheduled_date that DATE cannot parse gives NULL, so such a completed row is left out.
        // Rows come back in sequence order.
        String selectQuery =
                "   SELECT *" +
                "             FROM Workorders" +
                "            WHERE deleted = 0 " +
                "              AND (completed = 0 OR (DATE(scheduled_date) >= DATE('now', '-1 day'))) " +
                "              AND (driver_id = ?" +
                "              OR  truck_id  = ?)" +
                "        ORDER BY sequence ";
        try {
            Cursor cursor = db.rawQuery(selectQuery, new String[]{
                    String.valueOf(TRApp.getCurrentDriver()), String.valueOf(TRApp.getCurrentTruck())});
            if (cursor != null) {
                int num_rows = cursor.getCount();
                if (num_rows > 0) {
                    // One extra slot so rows fill indices 1 to count and index 0 stays null. For
                    // example, three rows give length 4, with [0] null and [1] to [3] filled in
                    // sequence order.
                    workorders = new Obj_Workorder[cursor.getCount()+1];
                    cursor.moveToFirst();
                    for (int index=1; index<=cursor.getCount();index++){
                        // create a new workorder
                        workorders[index]               = new Obj_Workorder(appContext);
                        workorders[index].name          = cursor.getString(cursor.getColumnIndex("name"));
                        // Unlike getWorkorderById, this copies workorder_id. driver_id and
                        // truck_id are still not read, so those fields stay null on the returned
                        // objects.
                        workorders[index].workorder_id  = cursor.getString(cursor.getColumnIndex("workorder_id"));
                        workorders[index].customer_id   = cursor.getString(cursor.getColumnIndex("customer_id"));
                        workorders[index].addr_attn     = cursor.getString(cursor.getColumnIndex("addr_attn"));
                        workorders[index].addr_street   = cursor.getString(cursor.getColumnIndex("addr_street"));
                        workorders[index].addr_city     = cursor.getString(cursor.getColumnIndex("addr_city"));
                        workorders[index].addr_state    = cursor.getString(cursor.getColumnIndex("addr_state"));
                        workorders[index].addr_zip      = cursor.getString(cursor.getColumnIndex("addr_zip"));
                        workorders[index].addr_gx       = cursor.getString(cursor.getColumnIndex("addr_gx"));
                        workorders[index].addr_gy       = cursor.getString(cursor.getColumnIndex("addr_gy"));
                        workorders[index].date          = cursor.getString(cursor.getColumnIndex("date"));
                        workorders[index].action        = cursor.getString(cursor.getColumnIndex("action"));
                        workorders[index].action_name   = cursor.getString(cursor.getColumnIndex("action_name"));
                        workorders[index].scheduled_date = cursor.getString(cursor.getColumnIndex("scheduled_date"));
                        workorders[index].note          = cursor.getString(cursor.getColumnIndex("note"));
                        workorders[index].cnt_id        = cursor.getString(cursor.getColumnIndex("cnt_id"));
                        workorders[index].cnt_serial    = cursor.getString(cursor.getColumnIndex("cnt_serial"));
                        workorders[index].cnt_type      = cursor.getString(cursor.getColumnIndex("cnt_type"));
                        workorders[index].cnt_size      = cursor.getString(cursor.getColumnIndex("cnt_size"));
                        workorders[index].cnt_yards     = cursor.getString(cursor.getColumnIndex("cnt_yards"));
                        workorders[index].cnt2_id       = cursor.getString(cursor.getColumnIndex("cnt2_id"));
                        workorders[index].cnt2_serial   = cursor.getString(cursor.getColumnIndex("cnt2_serial"));
                        workorders[index].cnt2_type     = cursor.getString(cursor.getColumnIndex("cnt2_type"));
                        workorders[index].cnt2_size     = cursor.getString(cursor.getColumnIndex("cnt2_size"));
                        workorders[index].cnt2_yards    = cursor.getString(cursor.getColumnIndex("cnt2_yards"));
                        workorders[index].sequence      = cursor.getInt   (cursor.getColumnIndex("sequence"));
                        workorders[index].deleted       = cursor.getInt   (cursor.getColumnIndex("deleted"));
                        workorders[index].completed     = cursor.getInt   (cursor.getColumnIndex("completed"));

                        workorders[index].action_src_yard     = cursor.getInt(cursor.getColumnIndex("act_src_yrd"));
                        workorders[index].action_drop         = cursor.getInt(cursor.getColumnIndex("act_drop"));
                        workorders[index].action_service      = cursor.getInt(cursor.getColumnIndex("act_service"));
                        workorders[index].action_landfill     = cursor.getInt(cursor.getColumnIndex("act_landfill"));
                        workorders[index].action_dst_yard     = cursor.getInt(cursor.getColumnIndex("act_dst_yrd"));

                        workorders[index].event_src_yrd       = cursor.getInt(cursor.getColumnIndex("evt_src_yrd"));
                        workorders[index].event_dropped       = cursor.getInt(cursor.getColumnIndex("evt_dropped"));
                        workorders[index].event_serviced      = cursor.getInt(cursor.getColumnIndex("evt_serviced"));
                        workorders[index].event_landfill      = cursor.getInt(cursor.getColumnIndex("evt_landfill"));
                        workorders[index].event_dst_yrd       = cursor.getInt(cursor.getColumnIndex("evt_dst_yrd"));

                        // Advances in step with index, so the loop's upper bound of getCount
                        // matches the rows visited.
                        cursor.moveToNext();
                     }
                }
                cursor.close();
            }
        }
        catch (SQLiteException ex) {
            Log.e("TR", "SQL Error", ex);
        }
        return workorders;
    }

    // -----------------------------------------------------------------------------------
    // drop and recreate the work orders table in the database
    // -----------------------------------------------------------------------------------
    public boolean rebuildWorkorderTable()  {
        // Drops every stored workorder, then recreates the empty table from Util_DB's create
        // statement. If the drop fails, the create is skipped. Both failures are logged, and the
        // method returns true either way.
        openDB();
        try {
            String raw_query = "DROP TABLE IF EXISTS Workorders";
            db.execSQL(raw_query);
            try {
                db.execSQL(sql.WORKORDERS_TABLE_CREATE);
            } catch (SQLiteException ex) {
                Log.e("TR", "SQL Error", ex);
            }
        }
        catch (SQLiteException ex) {
            Log.e("TR", "SQL Error", ex);
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // translate container type to a text description
    // -------------------------------------------------------------------------
    public String containerTypeGet(int type_id) {
        String result;
        // Codes 0 to 7 map to labels, with 0 meaning Other; any other code, negative or above 7,
        // gives an empty string. For example, 3 gives Roll Off and 9 gives an empty string.
        switch (type_id) {
            case 1:
                result = "Rear Load";
                break;
            case 2:
                result = "Front Load";
                break;
            case 3:
                result = "Roll Off";
                break;
            case 4:
                result = "Cart";
                break;
            case 5:
                result = "Compactor";
                break;
            case 6:
                result = "Toilet";
                break;
            case 7:
                result = "Side Load";
                break;
            case 0:
                result = "Other";
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

}
