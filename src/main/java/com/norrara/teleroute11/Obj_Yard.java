/*
 * Holds one yard record (an id and a name) and moves it between JSON, the Yards SQLite table and
 * lookups by either field. The fields sql and db are set only by openDB. getYard, getYardByName
 * and getAllYardNames call openDB themselves. saveYard and deleteYards use db as an earlier openDB
 * left it, so openDB must run before either of them.
 */
package com.norrara.teleroute11;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Obj_Yard {
    private Context appContext;
    private Util_DB sql;
    private SQLiteDatabase db;

    public Integer yard_id = 0;
    public String name = "";

    public Obj_Yard(Context context) {
        appContext = context;
    }

    /**
     * Reads yard_id, then name, into the fields. On a JSONException the error is logged and any
     * field read before the failure keeps its new value.
     */
    public boolean parseFromJSON(JSONObject object) {
        try {
            yard_id = object.getInt("yard_id");
            name = object.getString("name");
        } catch (JSONException e) {
            Log.e("TR", "unexpected JSON exception parsing Fuel Station", e);
        }

        return true;
    }

    public void openDB() {
        sql = Util_DB.getInstance(appContext);
        db = sql.openDatabase();
    }

    /**
     * Inserts the current fields as one row. Needs db from an earlier openDB. An SQLiteException
     * is logged and the method still returns true.
     */
    public boolean saveYard() {
        ContentValues values = new ContentValues();

        values.put("yard_id",           yard_id);
        values.put("name",              name);

        try {
            db.insert("Yards", null, values);
        } catch (SQLiteException e) {
            Log.e("TR", "SQL Error", e);
            return true;
        }
        return true;
    }

    /**
     * Copies the name from the first Yards row matching yard_id. If no row matches, name is left
     * as it was.
     */
    public void getYard() {
        openDB();
        String selectQuery = "SELECT *          FROM Yards         WHERE yard_id = " + yard_id;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(cursor.getColumnIndex("name"));
            }
            cursor.close();
        }
    }

    public void getYardByName() {
        openDB();
        // The name goes through sql.sqlQuote before it is placed in the query text.
        String selectQuery = "SELECT *          FROM Yards         WHERE name = " + sql.sqlQuote(name);
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                yard_id = cursor.getInt(cursor.getColumnIndex("yard_id"));
            }
            cursor.close();
        }
    }

    /**
     * Returns all names sorted by name. The list is empty when the table has no rows or the query
     * throws. With 3 rows the loop runs for i = 1..3, reading the current row and then moving to
     * the next one.
     */
    public ArrayList<String> getAllYardNames() {
        ArrayList<String> names = new ArrayList<>();
        openDB();
        try {
            String selectQuery = "SELECT name FROM Yards ORDER BY name";
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor != null) {
                cursor.moveToFirst();
                for (int i = 1; i <= cursor.getCount(); i++) {
                    names.add(cursor.getString(cursor.getColumnIndex("name")));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            Log.e("TR", "SQL Error", e);
        }
        return names;
    }

    /**
     * Drops and recreates Yards inside one transaction. setTransactionSuccessful is reached only
     * if both statements succeed, so endTransaction either keeps both changes or rolls both back.
     */
    public void deleteYards() {
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS Yards");
            db.execSQL(sql.YARDS_TABLE_CREATE);

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Log.e("TR", "SQL Error", e);
        } finally      {
            db.endTransaction();
        }
    }
}
