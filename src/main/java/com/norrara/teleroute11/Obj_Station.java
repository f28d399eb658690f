/*
 * Holds one station's id and name and moves it between JSON, fields and the Stations table. openDB
 * must run before saveStation, getStationByName, getAllStations or deleteStations, since they all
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

public class Obj_Station {
	public Integer station_id;
	public String name;
	private Util_DB sql;
	private SQLiteDatabase db;
	private Context appContext;
	
	public Obj_Station(Context c) {
		appContext = c;
	}
	
	/**
	 * Sets station_id and then name. A missing key is logged and stops the copy, and true is
	 * returned in every case.
	 */
	public boolean parseFromJSON(JSONObject o) {
		
		try
		{
			station_id = o.getInt("station_id"); 
			name = o.getString("name");
		}
		catch (JSONException e) {
			Log.e("TR", "unexpected JSON exception parsing Fuel Station", e);
		}
		
		return true;				
	}
	
	public void openDB() {
		sql = Util_DB.getInstance(appContext);
		db = sql.openDatabase();
	}
	
	public boolean saveStation() {
		ContentValues cv = new ContentValues();
		
		cv.put("station_id", station_id);
		cv.put("name", name);
		
		try {
			db.insert("Stations", null, cv);
		} catch (SQLiteException e) {
			Log.e("TR", "SQL Error", e);
		}
		
		return true;
	}
	
	/**
	 * The name is quoted through this.sql, because the local String sql hides that field. On a
	 * match only station_id is set, from the first row, and the method returns true.
	 */
	public boolean getStationByName() { 	
		boolean isFound = false;
		String sql = "SELECT * "
				+ "      FROM Stations"
				+ "     WHERE name = " + this.sql.sqlQuote(name);
		
		Cursor c = db.rawQuery(sql, null);
		
		if (c != null) {
			if (c.getCount() > 0) {
				isFound = true;
				c.moveToFirst();
				
				station_id = c.getInt(c.getColumnIndex("station_id"));
			}
			
			c.close();
		}
		
		
		return isFound;
	}
	
	/**
	 * The result has length row count plus one. For 3 stations, sa[1] to sa[3] are filled and
	 * sa[0] stays null. No rows gives length 0.
	 */
	public Obj_Station[] getAllStations() {
		Obj_Station[] sa = new Obj_Station[0];
		Integer i = 0;
		
		String sql = "SELECT * "
				+ "      FROM Stations ";
		
		Cursor c = db.rawQuery(sql, null);
		
		if (c != null) {
			if (c.getCount() > 0) {
				// index 0 is left empty, entries start at 1
				sa = new Obj_Station[c.getCount()+1];
				c.moveToFirst();
				
				for (i=1; i<=c.getCount(); i++) {
					sa[i] = new Obj_Station(appContext);
					sa[i].station_id = c.getInt(c.getColumnIndex("station_id"));
					sa[i].name = c.getString(c.getColumnIndex("name"));
					c.moveToNext();
				}
			}
			
			c.close();
		}
		
		return sa;
	}
	
	public void deleteStations() {

		// The drop and the create share one transaction, so a failed create rolls the drop back
		// and the old table remains.
		db.beginTransaction();
		
		try {		
			db.execSQL("DROP TABLE IF EXISTS Stations");
			db.execSQL(sql.STATION_TABLE_CREATE);
			db.setTransactionSuccessful();
		}
		catch (SQLiteException e) {
			Log.e("TR", "SQL Error", e); 
		} finally {
			db.endTransaction();
		}
	}
}
