/*
 * Lets the driver write one message and queue it for sending. A tap on send disables the button,
 * reads and clears the text box, and then takes one of two paths. On a blank message it re-enables
 * the button and shows an alert. Otherwise it fills in an outgoing message record, saves it,
 * starts the async send and finishes. The options menu follows the same mode-based pattern as the
 * message list screen.
 */
package com.norrara.teleroute11;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class Act_MsgSendNew extends AppCompatActivity {
		
	private Intent serviceIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_message_new);
		this.serviceIntent = new Intent(getBaseContext(), Service_Main.class);
		startService(this.serviceIntent); 
		this.bindOnClicks();
	}

	private void sendMessage(){
		Util_Lib objLib = new Util_Lib(this);
		Obj_Message_Async objMsg = new Obj_Message_Async(this);
		EditText txtContent = findViewById(R.id.message_content);
		objMsg.message = txtContent.getText().toString();
		// The box is cleared before the check, so it ends up empty on both the blank path and the
		// send path.
		txtContent.setText("");

		// Only zero length counts as blank; text such as "  " has length 2 and is sent.
		if(objMsg.message.length() == 0) {
			// let the user try again after a blank message
			findViewById(R.id.message_send_new_btn).setEnabled(true);
			Resources res = this.getResources();
			String msg = res.getString(R.string.message_blank);
			// The alert uses the message_blank string for both its title and its body.
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle(res.getString(R.string.message_blank));
			alertbox.setMessage(msg);
			alertbox.setPositiveButton("Ok", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// do nothing
				}
			});
			AlertDialog alertDialog = alertbox.create();
			alertDialog.show();
		} else {
			// The message list labels every direction except "R" as "Me", so this message shows
			// there as "Me".
			objMsg.direction = "H";
			// TRApp.getCurrentDriver() must hold a decimal integer string, because
			// Integer.parseInt throws NumberFormatException for anything else.
			objMsg.driver_id = Integer.parseInt(TRApp.getCurrentDriver());
			objMsg.email_rec = objLib.sqlNow();
			// A new outgoing message starts as not sent, not urgent and not read, with email_rec
			// stamped by sqlNow.
			objMsg.sent = 0;
			objMsg.urgent = 0;
			objMsg.isRead = 0;
			// saveMessage runs before sendMessageAsync. finish then closes the screen without
			// waiting for the send.
			objMsg.saveMessage();
			objMsg.sendMessageAsync();
			finish();
		}
	}

	private void bindOnClicks(){
		Button sendNewBtn = findViewById(R.id.message_send_new_btn);
		sendNewBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button first stops a quick second tap from saving the message
				// twice. Only the blank path turns it back on, because the send path finishes the
				// screen.
				v.setEnabled(false);
				sendMessage();
			}
		});
		
		Button backBtn = findViewById(R.id.message_back_btn);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});		
	}
	
	@Override
	public void onBackPressed() {
		// block backbtn
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.menu_act_messaging, menu);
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
		// This switch has no case for the messaging item, so it reaches default and only super
		// handles it.
		switch(item.getItemId()) {
			case R.id.menu_routing:
				finish();
				break;
			case R.id.menu_workorders:
				finish();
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
