/*
 * Stores named text settings in the local Global_Settings table and refreshes settings from the
 * server in the background. Each read or write gets the shared Util_DB connection through open().
 * createGlobalSettingsTable must have run on that database before setGlobalSetting or
 * getGlobalSetting, because their queries do not handle a missing table. settingsUpdateFromIvy
 * starts two independent threads that POST to the URL from TRApp.getTRUrl() and pass the replies,
 * a data date and a bit mask of flags, to TRApp setters. The threads finish in no fixed order, and
 * a failed request leaves the earlier values in place.
 */
package com.norrara.teleroute11;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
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

public class Util_GlobalSettings {

    private SQLiteDatabase db;
    private Context appContext;
    private Util_DB sql;

    public Util_GlobalSettings(Context passedContext) {
        this.appContext = passedContext;
    }

    /**
     * Both fields are reassigned on every call, but Util_DB returns the same helper and the cached
     * connection, so no new connection opens unless close ran in between.
     */
    private void open() throws SQLException {
        sql = Util_DB.getInstance(appContext);
        db = sql.openDatabase();
    }

    private void close() {
        sql.close();
    }

    public void createGlobalSettingsTable() {
        open();
        // IF NOT EXISTS in the statement makes repeated calls harmless.
        db.execSQL(sql.GLOBAL_SETTINGS_TABLE_CREATE);
    }

    /**
     * Works as an upsert: a lookup first, then INSERT when the key has no row and UPDATE
     * otherwise. Keys and values pass through String.valueOf, so a null becomes the text "null".
     * SQL errors on the write are logged and swallowed, so the caller cannot tell whether the
     * value was saved.
     */
    public void setGlobalSetting(String key, String value){
        String sql = "";

        // Get settings from local SQLite table: Global_Settings
        sql = "SELECT value_str "
                + "         FROM Global_Settings "
                + "        WHERE key_str = ?";

        open();

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(key)});
        // Zero rows means the key is new; the UPDATE branch rewrites every row with this key, so
        // any duplicates would all get the same value.
        if(cursor.getCount() == 0){
            cursor.close();
            sql = "INSERT INTO Global_Settings (key_str, value_str) "
              +     "     VALUES(?,?)";

            try {
                db.execSQL(sql, new Object[]{String.valueOf(key), String.valueOf(value)});
            } catch(SQLiteException e) {
                Log.e("TR", "SQL Error" , e);
            }
        } else {
            // DOES EXIST. JUST UPDATE SQLITE
            cursor.close();
            sql = "       UPDATE Global_Settings "
                    + "           SET value_str = ? "
                    + "       WHERE key_str = ?";

            try {
                db.execSQL(sql, new Object[]{String.valueOf(value), String.valueOf(key)});
            } catch(SQLiteException e) {
                Log.e("TR", "SQL Error" , e);
            }
        }
    }

    /**
     * Returns the empty string when the key is missing and also when it has more than one row, so
     * an unset key cannot be told apart from a stored empty value.
     */
    public String getGlobalSetting(String key){
        String sql = "";

        // Get settings from local SQLite table: Global_Settings
        sql = "SELECT value_str "
                + "         FROM Global_Settings "
                + "        WHERE key_str = ?";

        open();

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(key)});
        String value = "";
        if(cursor.getCount() == 1){
            cursor.moveToFirst();
            value = cursor.getString(0);
        }
        cursor.close();

        return value;
    }

    /**
     * Returns at once because both requests run on their own threads, so settings read right after
     * this call still hold the old values.
     */
    public void settingsUpdateFromIvy(){
        // Get Data Date
        Runnable dataDateTask = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection c = null;
                BufferedReader buff;
                String text="";
                String stringUrl = TRApp.getTRUrl();

                try {
                    URL url = new URL(stringUrl);
                    c = (HttpURLConnection) url.openConnection();
                    // Reads give up after 10 s of silence and connecting gives up after 15 s;
                    // either timeout raises an IOException and this update is skipped.
                    c.setReadTimeout(10000);
                    c.setConnectTimeout(15000);
                    c.setRequestMethod("POST");
                    c.setDoInput(true);
                    c.setDoOutput(true);

                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("action", "fetch")
                            .appendQueryParameter("type", "setting")
                            .appendQueryParameter("sub_type", "datadate");

                    // Produces the percent-encoded form body
                    // action=fetch&type=setting&sub_type=datadate, which is written below as the
                    // POST payload.
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = c.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    c.connect();

                    buff = new BufferedReader(new InputStreamReader(c.getInputStream()));

                    String line;
                    // Lines are joined without separators, so a multi-line reply arrives as one
                    // string.
                    while ((line = buff.readLine()) != null) {
                        text = text.concat(line);
                    }

                    c.disconnect();

                    // An empty reply keeps the stored data date.
                    if(!text.equals("")) {
                        TRApp.setDataDate(text);
                    }

                } catch (IOException e) {
                    // Silently fail
                }
            }
        };
        new Thread(dataDateTask).start();

        // Get Flags
        Runnable flagsTask = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection c = null;
                BufferedReader buff;
                String text="";
                String stringUrl = TRApp.getTRUrl();

                try {
                    URL url = new URL(stringUrl);
                    c = (HttpURLConnection) url.openConnection();
                    c.setReadTimeout(10000);
                    c.setConnectTimeout(15000);
                    c.setRequestMethod("POST");
                    c.setDoInput(true);
                    c.setDoOutput(true);

                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("action", "fetch")
                            .appendQueryParameter("type", "setting")
                            .appendQueryParameter("sub_type", "flags");

                    String query = builder.build().getEncodedQuery();

                    OutputStream os = c.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    c.connect();

                    buff = new BufferedReader(new InputStreamReader(c.getInputStream()));

                    String line;
                    while ((line = buff.readLine()) != null) {
                        text = text.concat(line);
                    }

                    c.disconnect();

                    if(!text.equals("")) {
                        // Any text that is not a plain decimal number, including surrounding
                        // spaces, makes parseInt throw, and the catch below skips every flag.
                        int flags = Integer.parseInt(text, 10);

                        // Each bit sets one setting on its own. For example, a reply of 13 (8 + 4
                        // + 1) sets PicPrompt "true", NotesPosition "1" and HideMoveStop "true",
                        // while bits 2 and 16 are clear, so PUSusEnd is "false" and
                        // AutoLogoutAfterComplete is "0".
                        if((flags & 1) != 0){
                            TRApp.setPicPrompt("true");
                        } else {
                            TRApp.setPicPrompt("false");
                        }

                        if((flags & 2) != 0){
                            TRApp.setPUSusEnd("true");
                        } else {
                            TRApp.setPUSusEnd("false");
                        }

                        if((flags & 4) != 0){
                            // This flag and AutoLogoutAfterComplete store "1"/"0", while the
                            // others store "true"/"false", so readers must compare against the
                            // matching form.
                            TRApp.setNotesPosition("1");
                        } else {
                            TRApp.setNotesPosition("0");
                        }

                        if((flags & 8) != 0){
                            TRApp.setHideMoveStop("true");
                        } else {
                            TRApp.setHideMoveStop("false");
                        }

                        if((flags & 16) != 0){
                            TRApp.setAutoLogoutAfterComplete("1");
                        } else {
                            TRApp.setAutoLogoutAfterComplete("0");
                        }
                    }

                } catch (IOException | NumberFormatException e) {
                    // Silently fail; a reply that is not a number leaves the flags as they were
                }
            }
        };
        new Thread(flagsTask).start();
    }
}
