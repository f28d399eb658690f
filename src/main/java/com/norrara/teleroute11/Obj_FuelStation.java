/*
 * Holds one fuel station, an id and a name, filled from server JSON and written to, looked up in
 * or read back from the Fuel_stations table, which deleteFuelStations empties by recreating it.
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

/**
 * One row of the Fuel_stations table. openDB must be called before any database method.
 */
public class Obj_FuelStation {
	public Integer fuel_station_id;
	public String name;
	private Util_DB sql;
	/**
	 * Null until openDB.
	 */
	private SQLiteDatabase db;
	private Context appContext;
	
	public Obj_FuelStation(Context c) {
		appContext = c;
	}
	
	public boolean parseFromJSON(JSONObject o) {
		
		try
		{
			// If fuel_station_id is missing, getInt throws before name is read; the error is
			// logged and true returned all the same.
			fuel_station_id = o.getInt("fuel_station_id"); 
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
	
	public boolean saveFuelStation() {
		ContentValues cv = new ContentValues();
		
		cv.put("fuel_station_id", fuel_station_id);
		cv.put("name", name);
		
		try {
			// A failed insert is logged, and the method still returns true.
			db.insert("Fuel_stations", null, cv);
		} catch (SQLiteException e) {
			Log.e("TR", "SQL Error", e);
		}
		
		return true;
	}
	
	/**
	 * Takes fuel_station_id from the first row with a matching name. Returns false, leaving
	 * fuel_station_id as it was, when none exists.
	 */
	public boolean getFuelStationByName() { 	
		boolean isFound = false;
		String sql = "SELECT * "
				+ "      FROM Fuel_stations"
				+ "     WHERE name = ?";
		
		// name goes in as a bound argument, so it is matched as a value, not as SQL text.
		Cursor c = db.rawQuery(sql, new String[] { name });
		
		if (c != null) {
			if (c.getCount() > 0) {
				isFound = true;
				c.moveToFirst();
				
				// Only the first matching row counts; with duplicate names the cursor's first row
				// wins.
				fuel_station_id = c.getInt(c.getColumnIndex("fuel_station_id"));
			}
			
			c.close();
		}
		
		
		return isFound;
	}
	
	public Obj_FuelStation[] getAllFuelStations() {
		Obj_FuelStation[] sa = new Obj_FuelStation[0];
		Integer i = 0;
		
		String sql = "SELECT * "
				+ "      FROM Fuel_stations ";
		
		Cursor c = db.rawQuery(sql, null);
		
		if (c != null) {
			if (c.getCount() > 0) {
				// index 0 is left empty, entries start at 1
				sa = new Obj_FuelStation[c.getCount()+1];
				c.moveToFirst();
				
				// With 2 rows sa has length 3: sa[0] stays null and sa[1], sa[2] get the rows in
				// cursor order.
				for (i=1; i<=c.getCount(); i++) {
					sa[i] = new Obj_FuelStation(appContext);
					sa[i].fuel_station_id = c.getInt(c.getColumnIndex("fuel_station_id"));
					sa[i].name = c.getString(c.getColumnIndex("name"));
					c.moveToNext();
				}
			}
			
			c.close();
		}
		
		return sa;
	}
	
	public void deleteFuelStations() {

		// Drop and recreate share one transaction; if either fails, setTransactionSuccessful is
		// skipped and endTransaction rolls back, keeping the old table.
		db.beginTransaction();
		
		try {		
			db.execSQL("DROP TABLE IF EXISTS Fuel_stations");
			db.execSQL(sql.FUELSTATIONS_TABLE_CREATE);
			db.setTransactionSuccessful();
		}
		catch (SQLiteException e) {
			Log.e("TR", "SQL Error", e); 
		} finally {
			db.endTransaction();
		}
	}
}
