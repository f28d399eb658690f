package com.norrara.teleroute11;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends activity records to the server, keeping any that cannot be sent in the local Activity
 * table. Stored rows are drained one at a time. Network work runs on background threads, and each
 * result comes back as a message so the next step runs on the handler's thread.
 */
public class Obj_Activity_Async extends Obj_Activity {

	private Context appContext;
	
	/**
	 * Worker threads never touch the database or start the next step themselves. They post one of
	 * the codes below, and TRHandler runs that step on the thread that built this object.
	 */
	private final TRHandler handler = new TRHandler(this);
	private static final int SEND_NEXT_ACTIVITY = 1;
	private static final int DELETE_ACTIVITY = 2;
	private static final int SAVE_ACTIVITY = 3;
	private static final int SEND_ACTIVITY = 4;

	// Handler classes should be static or leaks might occur.
	private static class TRHandler extends Handler {
	    /**
	     * Held strongly: a caller usually drops the object once it has started the send, and a
	     * result still queued here (such as saving a failed send locally) must not be lost.
	     */
	    private final Obj_Activity_Async mActivity;

	    public TRHandler(Obj_Activity_Async activity) {
	      mActivity = activity;
	    }

	    @Override
	    public void handleMessage(Message msg) {
	      if (mActivity != null) {
	    	    switch (msg.what) {
		        case SEND_NEXT_ACTIVITY:
		        		mActivity.sendSavedActivityAsync();
		            break;
		        case DELETE_ACTIVITY:
		        		mActivity.actDeleteLocalAsync(); 
		            break;
		        case SAVE_ACTIVITY:
		        		mActivity.actSaveLocalAsync(); 
		            break;
		        case SEND_ACTIVITY:
		        		mActivity.actSendToServerAsync();
		        }
	      }
	    }
	}	
	
	public Obj_Activity_Async(Context applicationContext) {
		super(applicationContext);
		appContext = applicationContext;
	}

	// search the db and send any saved activities up to the server
	public void sendSavedActivityAsync() {
		// The talking stick is a token shared through the actTalkingStick global setting. It is
		// only claimed when both this field and the stored setting are empty, so a second instance
		// that sees it set does not start its own drain.
		Util_GlobalSettings gs = new Util_GlobalSettings(appContext);
		
		// use the global setting as the talking stick, unless it is empty
		if(talkingStick.equals("") &&
			gs.getGlobalSetting("actTalkingStick").equals("")){
			talkingStick = "claimed";				// only claim if other token is available
			gs.setGlobalSetting("actTalkingStick", talkingStick);
		}
		// send just one activity, then come back
		if(talkingStick.equals("claimed")){
			// Loads one stored row; data_id stays 0 when the table is empty or the query fails,
			// which ends the drain.
			loadNextActivityAsync();
			if(data_id > 0)
				actSaveAsync();
			else {
				// Nothing left to send, so release the token and let a later call claim it.
				talkingStick = "";
				gs.setGlobalSetting("actTalkingStick", talkingStick);
			}
		}
	}

	private void loadNextActivityAsync(){
		String dbQuery;
		super.openDB();
		
		// Reset before the query so an empty or failed read leaves data_id at 0, which callers
		// treat as nothing loaded. There is no ORDER BY, so which row comes first is up to SQLite.
		data_id = 0;
		dbQuery =
			"SELECT *  " +
	        "  FROM Activity " +
			" LIMIT 1 ";

		try {
			Cursor c = db.rawQuery(dbQuery, null);
			if (c != null) {
			    if (c.getCount() > 0) {
					c.moveToFirst();
					
					data_id = c.getInt(c.getColumnIndex("tr_act_id"));
					act_type = c.getString(c.getColumnIndexOrThrow("act_type"));
					truck_id = c.getString(c.getColumnIndex("truck_id"));
					driver_id = c.getString(c.getColumnIndex("driver_id"));
					lic_num = c.getString(c.getColumnIndex("lic_num"));
					tme_in = c.getString(c.getColumnIndex("tme_in"));
					tme_out = c.getString(c.getColumnIndex("tme_out"));
					img_unique_id = c.getString(c.getColumnIndex("img_unique_id"));
					station = c.getString(c.getColumnIndex("station"));
					weight = c.getString(c.getColumnIndex("weight"));
					sub_type_1 = c.getString(c.getColumnIndex("sub_type_1"));
					sub_type_2 = c.getString(c.getColumnIndex("sub_type_2"));					
					gx = c.getString(c.getColumnIndex("gx"));
					gy = c.getString(c.getColumnIndex("gy"));
					workorder_id = c.getString(c.getColumnIndex("workorder_id"));
					customer_id = c.getString(c.getColumnIndex("customer_id"));
					route_id = c.getString(c.getColumnIndex("route_id"));
					stop_num = c.getString(c.getColumnIndex("stop_num"));
					link_id = c.getString(c.getColumnIndex("link_id"));
					note = c.getString(c.getColumnIndex("note"));
					txt = c.getString(c.getColumnIndex("txt"));
					fuel_pumped = c.getString(c.getColumnIndex("fuel_pumped"));
					fuel_cost = c.getString(c.getColumnIndex("fuel_cost"));
					truck_od = c.getString(c.getColumnIndex("truck_od"));
					unique_act_id = c.getString(c.getColumnIndex("unique_act_id"));
			    }
			    c.close();
			}						
		} catch (SQLiteException e) {
			// errors are ignored; nothing is loaded
		} 
	}
	
	/**
	 * Runs whenever a send fails. It only inserts when data_id is 0, meaning the activity is not
	 * already a stored row; stored rows stay where they are for the next drain.
	 */
	public void actSaveLocalAsync() {

		still_being_sent = false;
		
		if(data_id == 0){
			ContentValues values = new ContentValues();
			
			values.put("act_type", act_type);
			values.put("truck_id", truck_id);
			values.put("driver_id", driver_id);
			values.put("lic_num", lic_num);			
			values.put("tme_in", tme_in);
			values.put("tme_out", tme_out);
			values.put("img_unique_id", img_unique_id);
			values.put("station", station);
			values.put("weight", weight);
			values.put("sub_type_1", sub_type_1);
			values.put("sub_type_2", sub_type_2);
			values.put("gx", gx);
			values.put("gy", gy);
			values.put("workorder_id", workorder_id);
			values.put("customer_id", customer_id);
			values.put("route_id", route_id);
			values.put("stop_num", stop_num);
			values.put("link_id", link_id);
			values.put("note", note);
			values.put("txt", txt);
			values.put("fuel_pumped", fuel_pumped);
			values.put("fuel_cost", fuel_cost);
			values.put("truck_od", truck_od);
			values.put("unique_act_id", unique_act_id);

			try {
				super.openDB();
			    db.insert("Activity", null, values);
			} catch (SQLiteException e) {
				Log.e("TR", "SQL Error",e);
			}
		}
		
		// Releasing the token here ends a drain after any failure, so a stored row is retried on
		// the next call instead of in a tight loop.
		if(talkingStick.equals("claimed")){ // release the claim on talking stick
			talkingStick = "";
			Util_GlobalSettings gs = new Util_GlobalSettings(appContext);
			gs.setGlobalSetting("actTalkingStick", talkingStick);
		}
	}

	/**
	 * Reached only through DELETE_ACTIVITY after an HTTP 200 for a stored row. The token stays
	 * claimed while it loops back for the next row.
	 */
	private void actDeleteLocalAsync() {

		try {
			super.openDB();
			String dbQuery = "DELETE FROM Activity WHERE tr_act_id = " + data_id.toString();
			db.execSQL(dbQuery);
			
			// Delete succeeded, send another activity (if one exists)
			sendSavedActivityAsync();
			
		} catch (SQLiteException e) {
			Log.e("TR", "SQL Error",e);
			// The row stays for a later drain; this gives the token back.
			actSaveLocalAsync();
		}

	}

	public void actSaveAsync() {

		// "0" means the server has not issued an id yet. The fetch thread then posts SEND_ACTIVITY
		// on success or SAVE_ACTIVITY on failure.
		if(unique_act_id.equals("0"))				// if it is empty then fetch
			actFetchUniqueId();					// (this routine will send the activity up to the server).
		else	{									
			actSendToServerAsync();
		}
		
	}

	private void actFetchUniqueId(){
	    Runnable fetchUniqueId = new Runnable() {		// Asynchronous thread
			
			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				String postParameters;
				
				try {
					URL url = new URL(TRApp.getTRUrl());
					
					try {
						
						urlConnection = (HttpURLConnection) url.openConnection();
						// Read 10 s, connect 15 s; a timeout surfaces as an IOException and so
						// ends in SAVE_ACTIVITY.
						urlConnection.setReadTimeout(10000 /* milliseconds */);
						urlConnection.setConnectTimeout(15000 /* milliseconds */);
						urlConnection.setRequestMethod("POST");
						urlConnection.setDoInput(true);
						urlConnection.setDoOutput(true);				
        				
						// Form-encoded body: action=fetch&type=unique_act_id.
						postParameters = new Uri.Builder()
						        .appendQueryParameter("action", "fetch")
						        .appendQueryParameter("type", "unique_act_id")
						        .build().getEncodedQuery();
						
						OutputStream os;
        				
						os = urlConnection.getOutputStream();
						BufferedWriter writer = new BufferedWriter(
						        new OutputStreamWriter(os, "UTF-8"));
						writer.write(postParameters);
						writer.flush();
						writer.close();
						os.close();
					} catch (IOException e) {
						// Nothing was written, so the response is not read.
						handler.sendEmptyMessage(SAVE_ACTIVITY);
						return;
					}
    				
					try {
						urlConnection.connect();
    					
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader (urlConnection.getInputStream()));
						String response="";
						String line;
						while ((line = bufferedReader.readLine())!=null) {
							// Reply lines are joined with no separator; the reply is expected to
							// be a single number.
							response += line;
						}
						urlConnection.disconnect();
						
						if(!response.equals("")){
							// seems ok
							try {
								// is the token good?
								
								if(Float.valueOf(response) > 0){
									// Any reply that parses as a float above 0 becomes the id,
									// kept as the raw string, e.g. "1234".
									unique_act_id = response;
									// send it along to the server 
									handler.sendEmptyMessage(SEND_ACTIVITY);
								} else {
									// zero or below is no id -- just save it
									handler.sendEmptyMessage(SAVE_ACTIVITY);
								}
					        } catch(Exception e){
								// bad token -- just save it

					        	// send it along through the save listener
								handler.sendEmptyMessage(SAVE_ACTIVITY);
					        }
						}
						else{
							// send it along through the save listener
							handler.sendEmptyMessage(SAVE_ACTIVITY);
						}
						
						urlConnection.disconnect();				
					} catch (IOException e) {
						// send it along through the save listener
						handler.sendEmptyMessage(SAVE_ACTIVITY);
					}
					
				} catch (IOException e) {
					// send it along through the save listener
					handler.sendEmptyMessage(SAVE_ACTIVITY);
				}														
			}
		};
		
		// Does the device have connectivity?
		Util_Lib tr_lib = new Util_Lib(appContext);
		// Offline: no thread is started and the activity goes straight to local save through the
		// handler.
		if(!tr_lib.isConnected()){
			handler.sendEmptyMessage(SAVE_ACTIVITY);
		}
		else{
			Thread actFetchUniqueIdThread = new Thread(fetchUniqueId);
			actFetchUniqueIdThread.start();
		}
	}	
	
	// send activity up to server
	private void actSendToServerAsync() {
	    // Posts every field, then reports the outcome to the handler as DELETE_ACTIVITY,
	    // SEND_NEXT_ACTIVITY or SAVE_ACTIVITY.
	    Runnable sendActivity = new Runnable() {		// Asynchronous thread
			
			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				String postParameters;
				
				try {
					URL url = new URL(TRApp.getTRUrl());
					
					try {
						
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("POST");
						urlConnection.setDoInput(true);
						urlConnection.setDoOutput(true);				
      				
						// The server names tme_in and tme_out as time_in and time_out; the other
						// names match the local columns.
						postParameters = new Uri.Builder()
						        .appendQueryParameter("action", "put")
						        .appendQueryParameter("type", "activity")
						        .appendQueryParameter("unique_act_id", unique_act_id)
						        .appendQueryParameter("act_type", act_type)
						        .appendQueryParameter("truck_id", truck_id)
						        .appendQueryParameter("driver_id", driver_id)
						        .appendQueryParameter("lic_num", lic_num)
						        .appendQueryParameter("time_in", tme_in)
						        .appendQueryParameter("time_out", tme_out)
						        .appendQueryParameter("img_unique_id", img_unique_id)
						        .appendQueryParameter("station", station)
						        .appendQueryParameter("weight", weight)
						        .appendQueryParameter("sub_type_1", sub_type_1)
						        .appendQueryParameter("sub_type_2", sub_type_2)
						        .appendQueryParameter("gx", gx)
						        .appendQueryParameter("gy", gy)
						        .appendQueryParameter("workorder_id", workorder_id)
						        .appendQueryParameter("customer_id", customer_id)
						        .appendQueryParameter("route_id", route_id)
						        .appendQueryParameter("stop_num", stop_num)
						        .appendQueryParameter("link_id", link_id)
						        .appendQueryParameter("note", note)
						        .appendQueryParameter("fuel_pumped", fuel_pumped)
						        .appendQueryParameter("fuel_cost", fuel_cost)
						        .appendQueryParameter("truck_od", truck_od)
						        .appendQueryParameter("txt", txt)
						        .build().getEncodedQuery();
						
						OutputStream os;
      				
						os = urlConnection.getOutputStream();
						BufferedWriter writer = new BufferedWriter(
						        new OutputStreamWriter(os, "UTF-8"));
						writer.write(postParameters);
						writer.flush();
						writer.close();
						os.close();
					} catch (IOException e) {
						// send it along through the save listener
						handler.sendEmptyMessage(SAVE_ACTIVITY);
						return;
					}
					
					try {
						urlConnection.connect();
						int response_code = urlConnection.getResponseCode();
	    				// Only 200 counts as success; any other code, including other 2xx codes,
	    				// saves the activity locally.
	    				if(response_code == HttpURLConnection.HTTP_OK){
	    					still_being_sent = false;
	    					// data_id > 0 means this came from the table, and deleting it
	    					// continues the drain. A fresh activity (data_id 0) goes on to drain
	    					// any older stored rows.
	    					if(data_id > 0)					// if it was previously saved, remove it from the local table
	    						handler.sendEmptyMessage(DELETE_ACTIVITY);					
	    					else		// Successful upload - send the next activity
	    						handler.sendEmptyMessage(SEND_NEXT_ACTIVITY);
	    				}
	    				else // Something went wrong, save it locally
	    					handler.sendEmptyMessage(SAVE_ACTIVITY);
	    				urlConnection.disconnect();				
					} catch (IOException e) {
						// send it along through the save listener
						handler.sendEmptyMessage(SAVE_ACTIVITY);
					}
				} catch (IOException e) {
					// send it along through the save listener
					handler.sendEmptyMessage(SAVE_ACTIVITY);
				}														
			}
		};
		
		// Does the device have connectivity?
		Util_Lib tr_lib = new Util_Lib(appContext);
		if(!tr_lib.isConnected()){
			// Offline: saved on the calling thread directly rather than through the handler.
			actSaveLocalAsync();
		}
		else{
	        Thread actSenderThread = new Thread(sendActivity);
	        actSenderThread.start();
		}
	}
	
}
