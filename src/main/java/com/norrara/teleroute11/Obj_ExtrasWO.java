/*
 * Holds one work-order extra, an id and a name, filled from a server JSON object and written to or
 * read from the Extras_workorders table, which deleteExtrasWO empties by recreating it.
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
 * Work-order extras received from the server, held in the Extras_workorders table. openDB must be
 * called before the database methods.
 */
public class Obj_ExtrasWO {

	/**
	 * Null until openDB; every table method uses it.
	 */
	private SQLiteDatabase db;
	private Context appContext;
	
	private Util_DB sql;
		
	public Integer extras_wo_id;
	public String  name;
		
	public Obj_ExtrasWO(Context applicationContext){
		appContext = applicationContext;
	}
		
	public boolean parseFromJSON(JSONObject extrasWOFromObject){
			
			try {
				// getInt throws first when extras_wo_id is missing, and name then keeps its old
				// value; the method returns true either way.
				extras_wo_id = extrasWOFromObject.getInt("extras_wo_id");
				name = extrasWOFromObject.getString("name");
			} catch (JSONException e) {
				Log.e("TR", "unexpected JSON exception parsing Extras workorders", e);
			}
			return true;
		}
		
	public void openDB(){
		// The database comes from Util_DB's shared instance.
		sql = Util_DB.getInstance(appContext);
		db = sql.openDatabase();
	}
		
	// save the work-order extra
	public boolean saveExtrasWO() {

		ContentValues values = new ContentValues();
		
		values.put("extras_wo_id",extras_wo_id);
		values.put("name",name);

		try {
		    // Any SQLiteException is logged and true is still returned.
		    db.insert("Extras_workorders", null, values);
		} catch (SQLiteException e) {
			Log.e("TR", "SQL Error",e);
		}
			
		return true;
	}
		
	// load all work-order extras
	public Obj_ExtrasWO[] getAllExtrasWO(){
			
		// An empty table gives a zero-length array, not null.
		Obj_ExtrasWO[] results = new Obj_ExtrasWO[0];
		Integer i = 0;
		String dbQuery;
		
		dbQuery =
				"SELECT *  " + 
		        "  FROM Extras_workorders ";
		
		Cursor c = db.rawQuery(dbQuery, null);
		if (c != null) {
		    if (c.getCount() > 0) {
		    	results = new Obj_ExtrasWO[c.getCount() + 1];		// make room for a zero element
	            c.moveToFirst();
	            // Entries start at 1: with 3 rows the array has length 4 and slots 1 to 3 are
	            // filled in cursor order.
	            for (i = 1; i <= c.getCount(); i ++)
	            {
	            	results[i] = new Obj_ExtrasWO(appContext);
	            	results[i].extras_wo_id = c.getInt(c.getColumnIndex("extras_wo_id"));
	            	results[i].name = c.getString(c.getColumnIndex("name"));
	                c.moveToNext();
	            }
		    }
		    c.close();
		}
		return results;
	}
	
	public void deleteExtrasWO(){
		// Drop and recreate run in one transaction, so a failed create rolls the drop back and the
		// old rows stay.
		db.beginTransaction();		
		try {
			db.execSQL("DROP TABLE IF EXISTS " + "Extras_workorders");
			db.execSQL(sql.EXTRAWO_TABLE_CREATE);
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
