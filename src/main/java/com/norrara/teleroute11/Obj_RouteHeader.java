/*
 * Keeps one route header record and moves it between a JSON object, public fields and the
 * Route_headers table. A caller builds an instance with a Context and calls openDB, which gets a
 * Util_DB through getInstance and stores the opened database handle. Every query, insert and
 * delete then goes through that handle. Single lookups fill this instance's own fields from the
 * first matching row. getAllRouteHeaders instead builds new instances in an array that starts at
 * index 1. deleteRouteHeaders empties the table by dropping it and creating it again.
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

public class Obj_RouteHeader {
	
	public Integer route_id;
	public String name;
	public Integer rh_days_of_week;
	/**
	 * The default of 0 means getAllRouteHeaders returns every row until a driver id above 0 is
	 * set.
	 */
	public Integer driver_id = 0;
	public Integer truck_id = 0;
	public String tr_password;
	/**
	 * sql and db stay null until openDB runs, so openDB must come before any query, insert or
	 * delete.
	 */
	private Util_DB sql;
	private SQLiteDatabase db;
	private Context appContext;

	public Obj_RouteHeader (Context c) {
		appContext = c;		
	}
		
	public void openDB() {
		sql = Util_DB.getInstance(appContext);
		db = sql.openDatabase();
	}
	
	/**
	 * Copies the six keys into the fields in order. A missing or mistyped key throws at that point
	 * and is logged, and the fields after it keep their old values. The method still returns true
	 * in every case.
	 */
	public boolean parseFromJSON(JSONObject o) {
		
		try
		{
			route_id = o.getInt("route_id"); 
			name = o.getString("name");
			rh_days_of_week = o.getInt("rh_days_of_week");
			driver_id = o.getInt("driver_id");
			truck_id = o.getInt("truck_id");
			tr_password = o.getString("tr_password");
		}
		catch (JSONException e) {
			Log.e("TR", "unexpected JSON exception parseing route headers", e);
		}
		
		
		return true;				
	}
	
	/**
	 * route_id is concatenated into the SQL text. Only the first matching row is read, and with no
	 * match the fields are left as they were.
	 */
	public void getRouteHeaderById() {
		String sql = " SELECT *           FROM Route_headers"
				+ "  WHERE route_id = " + route_id;
		
		Cursor c = db.rawQuery(sql, null);
		
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				
				name = c.getString(c.getColumnIndex("name"));
				rh_days_of_week = c.getInt(c.getColumnIndex("rh_days_of_week"));
				driver_id = c.getInt(c.getColumnIndex("driver_id"));
				truck_id = c.getInt(c.getColumnIndex("truck_id"));		
				// If tr_password can't be read, for example because getColumnIndex returns -1 and
				// getString throws, the password falls back to an empty string.
				try {
					tr_password = c.getString(c.getColumnIndex("tr_password"));
				} catch (RuntimeException e) {
					tr_password = "";
				}
			}
			
			c.close();	
		}
		
	}
	
	public Obj_RouteHeader[] getAllRouteHeaders() {
		Obj_RouteHeader[] rha = new Obj_RouteHeader[0];

		String sql = "";
		
		// With driver_id 7 the query returns rows for driver 7 plus rows with driver_id 0. With 0
		// or less, the else branch returns every row.
		if (driver_id > 0) {
			sql =  "     SELECT * "          
					  + "      FROM Route_headers"
					  + "  WHERE (driver_id = " + driver_id
					  + "    OR  driver_id = 0) ";
		} else {
			sql =  "     SELECT * "          
				+ "      FROM Route_headers";
			
		}
		
		Cursor c = db.rawQuery(sql, null);
		
		if (c != null) {
			if (c.getCount() > 0) {
				// index 0 is left empty, entries start at 1
				rha = new Obj_RouteHeader[c.getCount()+1];
				c.moveToFirst();
				
				for (int i=1; i<=c.getCount(); i++) {
					// These instances get the Context but no db handle, so openDB must be called
					// on one before it runs its own queries.
					rha[i] = new Obj_RouteHeader(appContext);
					rha[i].route_id = c.getInt(c.getColumnIndexOrThrow("route_id"));
					rha[i].name = c.getString(c.getColumnIndex("name"));
					rha[i].rh_days_of_week = c.getInt(c.getColumnIndex("rh_days_of_week"));
					rha[i].driver_id = c.getInt(c.getColumnIndex("driver_id"));
					rha[i].truck_id = c.getInt(c.getColumnIndex("truck_id"));		
					try {
						rha[i].tr_password = c.getString(c.getColumnIndex("tr_password"));
					} catch (RuntimeException e) {
						rha[i].tr_password = "";
					}
					c.moveToNext();
				}
			}
			
			c.close();	
		}
		
		return rha;
	}	
	
	/**
	 * The local String sql hides the Util_DB field, hence this.sql for quoting the name. Only
	 * route_id and tr_password are loaded. The method returns true when at least one row matched.
	 */
	public boolean getRouteHeaderByName() { 	
		boolean isFound = false;
		String sql = "SELECT * "
				+ "      FROM Route_headers"
				+ "     WHERE name = " + this.sql.sqlQuote(name);
		
		Cursor c = db.rawQuery(sql, null);
		
		if (c != null) {
			if (c.getCount() > 0) {
				isFound = true;
				c.moveToFirst();
				
				route_id = c.getInt(c.getColumnIndex("route_id"));
				try {
					tr_password = c.getString(c.getColumnIndex("tr_password"));
				} catch (RuntimeException e) {
					tr_password = "";
				}
				
			}
			
			c.close();
		}
		
		
		return isFound;
	}
	
	/**
	 * Inserts the fields as a new row. The row id returned by insert is not checked, and the
	 * method returns true whatever happens.
	 */
	public boolean saveRouteHeader() {
		ContentValues cv = new ContentValues();
		
		cv.put("route_id", route_id);
		cv.put("name", name);
		cv.put("rh_days_of_week", rh_days_of_week);
		cv.put("driver_id", driver_id);
		cv.put("truck_id", truck_id);
		cv.put("tr_password", tr_password);
		
		try {
			db.insert("Route_headers", null, cv);
		} catch (SQLiteException e) {
			Log.e("TR", "SQL Error", e);
		}
		
		return true;
	}
	
	public void deleteRouteHeaders() {

		// The drop and the re-create share one transaction. If either throws, endTransaction runs
		// without the success flag and both are rolled back.
		db.beginTransaction();
		
		try {		
			db.execSQL("DROP TABLE IF EXISTS Route_headers");
			db.execSQL(sql.ROUTEHEADERS_TABLE_CREATE);
			db.setTransactionSuccessful();
		}
		catch (SQLiteException e) {
			Log.e("TR", "SQL Error", e); 
		} finally {
			db.endTransaction();
		}
	}
	
}
