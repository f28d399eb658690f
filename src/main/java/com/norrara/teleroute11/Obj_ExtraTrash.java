/*
 * Caches the extra trash choices in the Extra_trash table, following the same fill, insert, list
 * and wipe pattern as the driver cache. openDB must be called first, as only it sets the db and
 * sql handles used by every other method.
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

public class Obj_ExtraTrash {

	private SQLiteDatabase db;
	private Context appContext;
	
	private Util_DB sql;
		
	public Integer extra_trash_id;
	public String  name;
		
	public Obj_ExtraTrash(Context applicationContext){
		appContext = applicationContext;
	}
		
	public boolean parseFromJSON(JSONObject extraTrashFromObject){
			
			// The result is true even on a JSON error; a missing name leaves extra_trash_id
			// already set.
			try {
				extra_trash_id = extraTrashFromObject.getInt("extra_trash_id");
				name = extraTrashFromObject.getString("name");
			} catch (JSONException e) {
				Log.e("TR", "unexpected JSON exception parsing Extra trash", e);
			}
			return true;
		}
		
	public void openDB(){
		sql = Util_DB.getInstance(appContext);
		db = sql.openDatabase();
	}
		
	// save the Extra trash
	public boolean saveExtraTrash() {

		ContentValues values = new ContentValues();
		
		values.put("extra_trash_id",extra_trash_id);
		values.put("name",name);

		try {
		    // insert reports errors by its return value rather than throwing, so a failed row is
		    // skipped and the method still returns true.
		    db.insert("Extra_trash", null, values);
		} catch (SQLiteException e) {
			Log.e("TR", "SQL Error",e);
		}
			
		return true;
	}
		
	// load all Extra trash
	public Obj_ExtraTrash[] getAllExtraTrash(){
			
		Obj_ExtraTrash[] results = new Obj_ExtraTrash[0];
		Integer i = 0;
		String dbQuery;
		
		dbQuery =
				"SELECT *  " + 
		        "  FROM Extra_trash ";
		
		Cursor c = db.rawQuery(dbQuery, null);
		if (c != null) {
		    if (c.getCount() > 0) {
		    	// Index 0 is left null and rows fill 1 to count; two rows give length three, an
		    	// empty table length zero.
		    	results = new Obj_ExtraTrash[c.getCount() + 1];		// make room for a zero element
	            c.moveToFirst();
	            for (i = 1; i <= c.getCount(); i ++)
	            {
	            	results[i] = new Obj_ExtraTrash(appContext);
	            	results[i].extra_trash_id = c.getInt(c.getColumnIndex("extra_trash_id"));
	            	results[i].name = c.getString(c.getColumnIndex("name"));
	                c.moveToNext();
	            }
		    }
		    c.close();
		}
		return results;
	}
	
	public void deleteExtraTrash(){
		// Because drop and recreate share one transaction, a failed create rolls back the drop.
		db.beginTransaction();		
		try {
			db.execSQL("DROP TABLE IF EXISTS " + "Extra_trash");
			db.execSQL(sql.EXTRATRASH_TABLE_CREATE);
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
