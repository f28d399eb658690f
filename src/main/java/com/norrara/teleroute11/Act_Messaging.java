/*
 * Shows the driver's message history as a labelled list with a count, and lets the driver open the
 * compose screen or leave. onCreate starts Service_Main, wires the buttons and then builds the
 * list. loadMessages runs only from onCreate, so messages added later appear only when this
 * activity is created again. The options menu hides the routing or work-orders item depending on
 * TRApp's mode, and moves to another screen by finishing this one.
 */
package com.norrara.teleroute11;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class Act_Messaging extends AppCompatActivity {
	
	private Intent serviceIntent;
	private Context appContext;
	private Util_LocationTracking mLocationTracking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_messaging);		
		this.appContext = this.getApplicationContext();
		this.mLocationTracking = new Util_LocationTracking(this.appContext);
		this.serviceIntent = new Intent(getBaseContext(), Service_Main.class);
		// Each screen calls startService; on Android, starting a service that is already running
		// delivers another start command to it rather than creating a second instance.
		startService(this.serviceIntent); 
		this.bindOnClicks();
		// This must come after setContentView because loadMessages looks up its views with
		// findViewById.
		this.loadMessages();
	}

	private void loadMessages(){
		Obj_Message objMsg = new Obj_Message(this);
		Obj_Message[] arrMsgs = objMsg.getAllMessages();
		TextView msgCount = findViewById(R.id.msg_count);
		// Slot 0 of the array returned by getAllMessages() is empty, so it is not counted.
		msgCount.setText(String.valueOf(Math.max(arrMsgs.length - 1, 0)));
		List<String> messages = new ArrayList<>();
		// The loop starts at 1 to match the skipped slot 0. An array of length 1 gives an empty
		// list and a count of 0.
		for(int i = 1; i < arrMsgs.length; i++) {
			String direction;
			// Only direction "R" is labelled Office; any other value, including the "H" written by
			// the compose screen, shows as Me. For example, "R" with text "Call in" becomes the
			// row "Office - Call in".
			if(arrMsgs[i].direction.equals("R")) {
				direction = "Office";
			} else {
				direction = "Me";
			}
			String msg = direction + " - " + arrMsgs[i].message;
			messages.add(msg);
		}
		ArrayAdapter<String> adapter;
		ListView msgListView = findViewById(R.id.message_listview);
		adapter = new ArrayAdapter<>(this,android.R.layout.simple_list_item_1,messages);
		msgListView.setAdapter(adapter);
	}
	
	private void bindOnClicks(){
		Button sendNew = findViewById(R.id.m_send_new);
		sendNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startNewMessage();
			}
		});
		Button cancel = findViewById(R.id.msg_cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
	}
	
	private void startNewMessage(){
		Intent act_msgsend = new Intent(this, Act_MsgSendNew.class);
		startActivity(act_msgsend);
	}

	@Override
	public void onBackPressed() {
		// block backbtn
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.menu_act_messaging, menu);
		// Exactly one item is hidden: work orders in "route" mode, and routing in any other mode.
		if(TRApp.getMode().equals("route")) {
			menu.findItem(R.id.menu_workorders).setVisible(false);
		} else {
			menu.findItem(R.id.menu_routing).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		Intent act;
		// Routing and work orders only finish, which returns to the screen beneath. Messaging does
		// nothing because it is this screen. Services and settings start their screen and then
		// finish, so this one does not stay on the back stack.
		switch(item.getItemId()) {
			case R.id.menu_routing:
				finish();
				break;
			case R.id.menu_workorders:
				finish();
				break;
			case R.id.menu_messaging:
				break;
			case R.id.menu_services:
				act = new Intent(this, Act_Services.class);
				startActivity(act);
				finish();
				break;
			case R.id.action_settings:
				act = new Intent(this, Act_Settings.class);
				startActivity(act);
				finish();
				break;
				default:break;
		}
		return super.onOptionsItemSelected(item);
	}
}
