/*
 * Holds one stop, or link, of a route and moves it between a JSON object, text fields and the
 * Route_links table. openDB must run first; it gets a Util_DB and stores the database handle used
 * by every other database method. getRouteLink fills this instance from the row matching both
 * route_id and route_link_id. getAllRouteLinks returns all links of the current route_id, ordered
 * by stop_num, as new instances in an array that starts at index 1. deleteRouteLinks empties the
 * table by dropping and re-creating it.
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

public class Obj_RouteLink {
	private Context appContext;
	/**
	 * Every field, ids included, is held as a String, so values travel to and from JSON and the
	 * cursor as text.
	 */
	public String route_link_id;
	public String route_id;
	public String link_type;
	public String customer_id;
	public String name;
	public String addr_street;
	public String addr_city;
	public String addr_zip;
	public String addr_gx;
	public String addr_gy;
	public String stop_num;
	public String days_of_week;
	public String dont_run_why;
	public String pickup_interval;
	public String note;
	public String note_cst;
	public String containers;
	public String balance;
	public String phones;
	/**
	 * marker_id is neither read from JSON nor written to or read from the table in this class, so
	 * it keeps "0" unless assigned directly.
	 */
	public String marker_id  = "0";
	private SQLiteDatabase db;
	private Util_DB sql;
	
	public Obj_RouteLink (Context c) {
		appContext = c;
	}
	
	public void openDB() {
		sql = Util_DB.getInstance(appContext);
		db = sql.openDatabase();
	}

	/**
	 * Reads the JSON key "type" into link_type. pickup_interval is not read here and keeps its
	 * prior value. A missing key is logged and stops the copy at that field, and the result is
	 * true either way.
	 */
	public boolean parseFromJSON(JSONObject o) {
		
		try
		{
			route_link_id = o.getString("route_link_id"); 
			route_id = o.getString("route_id");
			link_type = o.getString("type");
			customer_id = o.getString("customer_id");
			name = o.getString("name");
			addr_street = o.getString("addr_street");
			addr_city = o.getString("addr_city");
			addr_zip = o.getString("addr_zip");
			addr_gx = o.getString("addr_gx");
			addr_gy = o.getString("addr_gy");
			stop_num = o.getString("stop_num");
			days_of_week = o.getString("days_of_week");
			dont_run_why = o.getString("dont_run_why");
			note = o.getString("note");
			note_cst = o.getString("note_cst");
			containers = o.getString("containers");
			balance = o.getString("balance");
			phones = o.getString("phones");
		}
		catch (JSONException e) {
			Log.e("TR", "unexpected JSON exception parseing route headers", e);
		}
		
		
		return true;				
	}

	/**
	 * Writes every column, including pickup_interval, which is null unless assigned directly or
	 * loaded from the table. The row id returned by insert isn't checked, and true is returned in
	 * all cases.
	 */
	public boolean saveRouteLink() {
		ContentValues cv = new ContentValues();
		
		cv.put("route_link_id", route_link_id);
		cv.put("route_id", route_id);
		cv.put("link_type", link_type);
		cv.put("customer_id", customer_id);
		cv.put("name", name);
		cv.put("addr_street", addr_street);
		cv.put("addr_city", addr_city);
		cv.put("addr_zip", addr_zip);
		cv.put("addr_gx", addr_gx);
		cv.put("addr_gy", addr_gy);
		cv.put("stop_num", stop_num);
		cv.put("days_of_week", days_of_week);
		cv.put("dont_run_why", dont_run_why);
		cv.put("pickup_interval", pickup_interval);
		cv.put("note", note);
		cv.put("note_cst", note_cst);
		cv.put("containers", containers);
		cv.put("balance", balance);
		cv.put("phones", phones);

		try {
			db.insert("Route_links", null, cv);
		} catch (SQLiteException e) {
			Log.e("TR", "SQL Error", e);
		}
		
		return true;
	}
	
	/**
	 * The drop and the re-create run as two separate statements with no transaction around them.
	 * The inner catch logs a failed create, and the outer catch logs a failed drop; neither is
	 * rethrown.
	 */
	public void deleteRouteLinks() {

		try {
			db.execSQL("DROP TABLE IF EXISTS Route_links");
			try {
				db.execSQL(sql.ROUTELINKS_TABLE_CREATE);
			} catch (SQLiteException e) { 
				Log.e("TR", "SQL Error", e); 
			}
		} catch (SQLiteException e) {
			Log.e("TR", "SQL Error", e); 
		}	
		
	}
	
	/**
	 * Both ids go in as bound arguments, so the values need no quoting. On a match, the first row
	 * fills every field except the two ids. With no match, the fields are untouched.
	 */
	public void getRouteLink(){
		String sql = "SELECT * "
				+ "      FROM Route_links"
				+ "     WHERE route_id = ?"
				+ "          AND route_link_id = ?";
		
		try {
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(route_id), String.valueOf(route_link_id) });
			
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
				
					link_type = c.getString(c.getColumnIndex("link_type"));
					customer_id = c.getString(c.getColumnIndex("customer_id"));
					name = c.getString(c.getColumnIndex("name"));
					addr_street = c.getString(c.getColumnIndex("addr_street"));
					addr_city = c.getString(c.getColumnIndex("addr_city"));
					addr_zip = c.getString(c.getColumnIndex("addr_zip"));
					addr_gx = c.getString(c.getColumnIndex("addr_gx"));
					addr_gy = c.getString(c.getColumnIndex("addr_gy"));
					stop_num = c.getString(c.getColumnIndex("stop_num"));
					days_of_week = c.getString(c.getColumnIndex("days_of_week"));
					dont_run_why = c.getString(c.getColumnIndex("dont_run_why"));
					pickup_interval = c.getString(c.getColumnIndex("pickup_interval"));
					note = c.getString(c.getColumnIndex("note"));
					note_cst = c.getString(c.getColumnIndex("note_cst"));
					containers = c.getString(c.getColumnIndex("containers"));
					balance = c.getString(c.getColumnIndex("balance"));
					phones = c.getString(c.getColumnIndex("phones"));
				}
				
				c.close();
			}
		} catch (SQLiteException e) { 
			Log.e("TR", "SQL Error", e); 
		}
	}
	
	/**
	 * Returns the links for the current route_id in an array of length row count plus one, with
	 * slot 0 null. No rows, or a SQLiteException thrown by rawQuery, gives a zero-length array.
	 */
	public Obj_RouteLink[] getAllRouteLinks() {
		Obj_RouteLink[] rla = new Obj_RouteLink[0];
		String sql = "SELECT * "
				+ "      FROM Route_links"
				+ "     WHERE route_id = ?"
				+ "     ORDER BY stop_num ";
		
		try {
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(route_id) });
		
			if (c != null) {
				if (c.getCount() > 0) {
					// index 0 is left empty, entries start at 1
					rla = new Obj_RouteLink[c.getCount()+1];
					c.moveToFirst();
				
					for (int i=1; i<=c.getCount(); i++) {
						// Each entry carries the Context but has no db handle until openDB is
						// called on it.
						rla[i] = new Obj_RouteLink(appContext);
						rla[i].route_link_id = c.getString(c.getColumnIndex("route_link_id"));
						// route_id is read with getColumnIndexOrThrow, so a missing column raises
						// IllegalArgumentException, which the SQLiteException catch does not stop.
						// The other reads use getColumnIndex, which returns -1 instead.
						rla[i].route_id = c.getString(c.getColumnIndexOrThrow("route_id"));
						rla[i].link_type = c.getString(c.getColumnIndex("link_type"));
						rla[i].customer_id = c.getString(c.getColumnIndex("customer_id"));
						rla[i].name = c.getString(c.getColumnIndex("name"));
						rla[i].addr_street = c.getString(c.getColumnIndex("addr_street"));
						rla[i].addr_city = c.getString(c.getColumnIndex("addr_city"));
						rla[i].addr_zip = c.getString(c.getColumnIndex("addr_zip"));
						rla[i].addr_gx = c.getString(c.getColumnIndex("addr_gx"));
						rla[i].addr_gy = c.getString(c.getColumnIndex("addr_gy"));
						rla[i].stop_num = c.getString(c.getColumnIndex("stop_num"));
						rla[i].days_of_week = c.getString(c.getColumnIndex("days_of_week"));
						rla[i].dont_run_why = c.getString(c.getColumnIndex("dont_run_why"));
						rla[i].pickup_interval = c.getString(c.getColumnIndex("pickup_interval"));
						rla[i].note = c.getString(c.getColumnIndex("note"));
						rla[i].note_cst = c.getString(c.getColumnIndex("note_cst"));
						rla[i].containers = c.getString(c.getColumnIndex("containers"));
						rla[i].balance = c.getString(c.getColumnIndex("balance"));
						rla[i].phones = c.getString(c.getColumnIndex("phones"));	
						c.moveToNext();
					}
				}
			
				c.close();
			}
		} catch (SQLiteException e) { 
			Log.e("TR", "SQL Error", e); 
		}
		
		return rla;
	}
}
