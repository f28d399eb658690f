/*
 * Keeps the cached driver list in the local Drivers table: a driver is filled from a server JSON
 * object or from a row, then inserted, looked up by name, listed or wiped. openDB must run before
 * any database method, since only it sets the shared db and sql handles.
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

public class Obj_Driver {
	
	private SQLiteDatabase db;
	private Context appContext;
	
	private Util_DB sql;
	
	// Table Fields
	public Integer driver_id;			// Unique id of driver
	public String name;					// Name of driver
		
	public Obj_Driver(Context applicationContext) {
		appContext = applicationContext;
	}
	
	// The passed object is a driver object
	public boolean parseFromJSON(JSONObject driverObject){
		// Returns true even when a key is missing; getInt runs first, so a failed parse can leave
		// driver_id set and name unchanged.
		try {	
			driver_id = driverObject.getInt("driver_id");
			name = driverObject.getString("name");
		} catch (JSONException e) {
			Log.e("TR", "unexpected JSON exception parsing Drivers", e);
		}
		return true;
	}
	
	public void openDB(){		
		sql = Util_DB.getInstance(appContext);
		db = sql.openDatabase();	
	}
	
	// save the driver to the database
	public boolean saveDriver() {
		ContentValues values = new ContentValues();
		
		values.put("driver_id",driver_id);
		values.put("name",name);
		
		try {
		    db.insert("Drivers", null, values);
		} catch (SQLiteException e) {
			Log.e("TR", "SQL Error",e);
		}

		return true;
	}
	
	/**
	 * Fills driver_id from the first row whose name matches and returns whether one was found;
	 * with no match driver_id keeps its old value.
	 */
	public boolean getDriverByName(){
		Boolean gotResults = false;
		String dbQuery =
				"SELECT *  " + 
		        "  FROM Drivers " +				
				" WHERE name = " + sql.sqlQuote(name);
		
		Cursor c = db.rawQuery(dbQuery, null);
		if (c != null) {
		    if (c.getCount() > 0) {			
				gotResults = true;
				c.moveToFirst();
				
				driver_id = c.getInt(c.getColumnIndex("driver_id"));
		    }
		    c.close();
		}		

		return gotResults;
	}
	
	public Obj_Driver[] getAllDrivers(){
		Obj_Driver[] results = new Obj_Driver[0];
		int i = 0;
		String dbQuery;
		
		dbQuery =
				"SELECT *  " + 
		        "  FROM Drivers ";
		
		Cursor c = db.rawQuery(dbQuery, null);
		if (c != null) {
		    if (c.getCount() > 0) {
		    	// Entries start at index 1 and index 0 stays null; for example, three rows give an
		    	// array of length four, while an empty table gives length zero.
		    	results = new Obj_Driver[c.getCount() + 1];		// make room for a zero element
	            c.moveToFirst();
	            for (i = 1; i <= c.getCount(); i ++)
	            {
	            	results[i] = new Obj_Driver(appContext);
	            	results[i].driver_id = c.getInt(c.getColumnIndex("driver_id"));
	            	results[i].name = c.getString(c.getColumnIndex("name"));
	                c.moveToNext();
	            }
		    }
		    c.close();
		}
		
		return results;
	}
	
	public void deleteDrivers(){
		// Drop and recreate share one transaction, so if the create fails the drop is rolled back
		// and the old table remains.
		db.beginTransaction();		
		try {
			db.execSQL("DROP TABLE IF EXISTS " + "Drivers");
			db.execSQL(sql.DRIVERS_TABLE_CREATE);
			db.setTransactionSuccessful();
		}
		catch (SQLiteException e)
		{
			Log.e("TR", "SQL Error",e);
		} finally {
			db.endTransaction();
		}		
	}

}
