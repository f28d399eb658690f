/*
 * Stores event records in the local Events table, one object per record. Lookups fill the object
 * from the first row matching workorder_id or route_link_id, and saveEvent then writes it back,
 * inserting when tr_event_id is 0 and updating otherwise. Every method opens the database itself,
 * so no setup call is needed first.
 */
package com.norrara.teleroute11;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class Obj_Event {

	private Context appContext;
	
	private Util_DB sql;
	private SQLiteDatabase db;
	
	// Table Fields
	public int tr_event_id = 0;				// set when the record is fetched from the database
	public String action = "";
	public int route_link_id = 0;
	public int workorder_id = 0;
	public String note = "";
	/**
	 * Held as a JSON array in the extra_trash column; only the route link lookup reads it back.
	 */
	public ArrayList <String> et; 			// Extra Trash

	private void openDB(){
		sql = Util_DB.getInstance(appContext);
		db = sql.openDatabase();	
	}
	
	
	public Obj_Event(Context applicationContext){
		appContext = applicationContext;
		et = new ArrayList <String>();
	}

	public void getEventByWorkorderId(){ 
		openDB();	
		
		String dbQuery =
				"SELECT *  " + 
		        "  FROM Events " +				
				" WHERE workorder_id = " + workorder_id;

		try {
			Cursor c = db.rawQuery(dbQuery, null);
			if (c != null) {
			    // With no matching row the fields keep their prior values, so tr_event_id stays 0
			    // for a fresh object and a later saveEvent inserts.
			    if (c.getCount() > 0) {			
					c.moveToFirst();
					
					tr_event_id = c.getInt(c.getColumnIndex("tr_event_id"));
					action = c.getString(c.getColumnIndex("action"));
					note = c.getString(c.getColumnIndex("note"));
			    }
			    c.close();
			}						
		} catch (SQLiteException e) {
			Log.e("TR", "SQL Error",e);
		}
	}

	public void getEventByRouteLinkId(){
		openDB();
		
		String dbQuery =
				"SELECT *  " + 
		        "  FROM Events " +				
				" WHERE route_link_id = " + route_link_id;

		try {
			Cursor c = db.rawQuery(dbQuery, null);
			if (c != null) {
			    if (c.getCount() > 0) {			
					c.moveToFirst();
					
					tr_event_id = c.getInt(c.getColumnIndex("tr_event_id"));
					action = c.getString(c.getColumnIndex("action"));
					note = c.getString(c.getColumnIndex("note"));

					Type listType = new TypeToken<ArrayList<String>>(){}.getType();
					et = new Gson().fromJson(c.getString(c.getColumnIndex("extra_trash")), listType);
			    }
			    c.close();
			}						
		} catch (SQLiteException e) {
			Log.e("TR", "SQL Error",e);
		}
	}

	public void saveEvent(){
		openDB();
		
		ContentValues values = new ContentValues();
		
		values.put("action", action);
		values.put("route_link_id", route_link_id);
		values.put("workorder_id", workorder_id);
		values.put("note", note);

		// The extra_trash column is written only on insert; an update leaves the stored list as it
		// was.
		if(tr_event_id == 0){		// ADD
			
			Gson gson = new Gson();
			String json = gson.toJson(et);			
			values.put("extra_trash", json);
			
			try {
				// The new row id becomes tr_event_id, so a second saveEvent on the same object
				// updates instead of inserting again; if insertOrThrow throws, it stays 0.
				tr_event_id = (int) db.insertOrThrow("Events", null, values);
			} catch (SQLiteException e) {
				Log.e("TR", "SQL Error",e);
			}			
		}
		else{						// EDIT
			try {
				db.update("Events", values, "tr_event_id=" + String.valueOf(tr_event_id), null);
			} catch (SQLiteException e) {
				Log.e("TR", "SQL Error",e);
			}
		}
	}
	
	public void deleteEvents(){
		openDB();		
		try {
			// The two statements run separately with no transaction; if the create fails the drop
			// still stands and the error is only logged.
			db.execSQL("DROP TABLE IF EXISTS " + "Events");
			try {
				db.execSQL(sql.EVENTS_TABLE_CREATE);
			} catch (SQLiteException e) {
				Log.e("TR", "SQL Error",e);
			}
		}
		catch (SQLiteException e)
		{
			Log.e("TR", "SQL Error",e);
		}
	}
	
}
