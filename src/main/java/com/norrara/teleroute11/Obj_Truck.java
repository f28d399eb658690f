/*
 * Holds one truck's id and name and copies it between JSON, fields and the Trucks table. openDB
 * stores the database handle that saveTruck, getTruckByName, getAllTrucks and deleteTrucks all
 * need, so it must be called first.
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

public class Obj_Truck {
	public Integer truck_id;
	public String name;
	private Util_DB sql;
	private SQLiteDatabase db;
	private Context appContext;
	
	public Obj_Truck(Context c) {
		appContext = c;
	}
	
	/**
	 * Assigns truck_id and then name. A missing key is logged, the remaining field is skipped, and
	 * the method returns true regardless.
	 */
	public boolean parseFromJSON(JSONObject o) {
		
		try
		{
			truck_id = o.getInt("truck_id"); 
			name = o.getString("name");
		}
		catch (JSONException e) {
			Log.e("TR", "unexpected JSON exception parseing trucks", e);
		}
	
		return true;				
	}
	
	public void openDB() {
		sql = Util_DB.getInstance(appContext);
		db = sql.openDatabase();
	}

	/**
	 * The insert's row id is not checked, and the method reports true even when the insert fails.
	 */
	public boolean saveTruck() {
		ContentValues cv = new ContentValues();
		
		cv.put("truck_id", truck_id);
		cv.put("name", name);
		
		try {
			db.insert("Trucks", null, cv);
		} catch (SQLiteException e) {
			Log.e("TR", "SQL Error", e);
		}
		
		return true;
	}
	
	/**
	 * Matches on the name quoted by Util_DB.sqlQuote and copies truck_id from the first hit. It
	 * returns false and leaves truck_id as it was when nothing matches.
	 */
	public boolean getTruckByName() { 	
		boolean isFound = false;
		String sql = "SELECT * "
				+ "      FROM Trucks"
				+ "     WHERE name = " + this.sql.sqlQuote(name);
		
		Cursor c = db.rawQuery(sql, null);
		
		if (c != null) {
			if (c.getCount() > 0) {
				isFound = true;
				c.moveToFirst();
				
				truck_id = c.getInt(c.getColumnIndex("truck_id"));
			}
			
			c.close();
		}
		
		
		return isFound;
	}
	
	/**
	 * Each row becomes a new Obj_Truck that has no db handle yet. With 2 rows, ta has length 3 and
	 * uses ta[1] and ta[2].
	 */
	public Obj_Truck[] getAllTrucks() {
		Obj_Truck[] ta = new Obj_Truck[0];
		Integer i = 0;
		
		String sql = "SELECT * "
				+ "      FROM Trucks ";
		
		Cursor c = db.rawQuery(sql, null);
		
		if (c != null) {
			if (c.getCount() > 0) {
				// index 0 is left empty, entries start at 1
				ta = new Obj_Truck[c.getCount()+1];
				c.moveToFirst();
				
				for (i=1; i<=c.getCount(); i++) {
					ta[i] = new Obj_Truck(appContext);
					ta[i].truck_id = c.getInt(c.getColumnIndex("truck_id"));
					ta[i].name = c.getString(c.getColumnIndex("name"));
					c.moveToNext();
				}
			}
			
			c.close();
		}
		
		return ta;
	}
	
	public void deleteTrucks() {

		// Wrapping the drop and the re-create in one transaction means an exception rolls back
		// both, leaving the old table in place.
		db.beginTransaction();
		
		try {		
			db.execSQL("DROP TABLE IF EXISTS Trucks");
			db.execSQL(sql.TRUCKS_TABLE_CREATE);
			db.setTransactionSuccessful();
		}
		catch (SQLiteException e) {
			Log.e("TR", "SQL Error", e); 
		} finally {
			db.endTransaction();
		}
	}
}
