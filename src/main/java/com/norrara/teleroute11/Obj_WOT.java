/*
 * Holds one Workorder_text entry, an id and its name, and copies it between JSON, fields and the
 * Workorder_text table. openDB must be called before any database method, because those methods
 * use the handle it stores.
 */
package com.norrara.teleroute11;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Obj_WOT {
	public Integer wot_id;
	public String name;
	private Util_DB sql;
	private SQLiteDatabase db;
	private Context appContext;
	
	public Obj_WOT(Context c) {
		appContext = c;
	}
	
	/**
	 * Sets wot_id and then name. On a missing key the error is logged and true is still returned.
	 */
	public boolean parseFromJSON(JSONObject o) {
		
		try
		{
			wot_id = o.getInt("wot_id"); 
			name = o.getString("name");
		}
		catch (JSONException e) {
			Log.e("TR", "unexpected JSON exception parsing Workorder_text", e);
		}
		
		return true;				
	}
	
	public void openDB() {
		sql = Util_DB.getInstance(appContext);
		db = sql.openDatabase();
	}
	
	public boolean saveWOT() {
		ContentValues cv = new ContentValues();
		
		cv.put("wot_id", wot_id);
		cv.put("name", name);
		
		try {
			db.insert("Workorder_text", null, cv);
		} catch (SQLiteException e) {
			Log.e("TR", "SQL Error", e);
		}
		
		return true;
	}
	
	/**
	 * wot_id is concatenated into the SQL. The method returns true only when a row is found and
	 * its name is loaded. It returns false when no row matches or when a SQLiteException is
	 * thrown, which is logged.
	 */
	public boolean getWOTById() {	
		boolean isFound = false;
		
		String sql = "SELECT *"
				+ "      FROM Workorder_text"
				+ "     WHERE wot_id = " + wot_id;
		
		try {
			Cursor c = db.rawQuery(sql, null);
			
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					
					name = c.getString(c.getColumnIndex("name"));
					isFound = true;
				}
				
				c.close();
			}
		} catch (SQLiteException e) { 
			Log.e("TR", "SQL Error", e); 
			return false;
		}
		
		
		return isFound;
	}

	public void deleteWOT() {

		// Running the drop and the create in one transaction means a failed create undoes the
		// drop.
		db.beginTransaction();
		
		try {		
			db.execSQL("DROP TABLE IF EXISTS Workorder_text");
			db.execSQL(sql.WOT_TABLE_CREATE);
			db.setTransactionSuccessful();
		}
		catch (SQLiteException e) {
			Log.e("TR", "SQL Error", e); 
		} finally {
			db.endTransaction();
		}
	}

	public void closeDB() {
		
	}
}
