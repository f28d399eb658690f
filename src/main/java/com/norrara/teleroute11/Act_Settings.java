/*
 * Shows and edits the driver's device settings. loadSettings copies the stored values from TRApp
 * into the checkboxes and the unit-of-measure field once, at creation. Each checkbox click, and
 * the unit button, passes a key to changeSetting, which writes that widget's current state
 * straight back, with no separate save step. Logout goes through a Handler message that opens
 * Act_Loader and finishes this screen. The options menu follows the same mode-based pattern as the
 * other screens.
 */
package com.norrara.teleroute11;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

public class Act_Settings extends AppCompatActivity {
    /**
     * The field initializer runs before onCreate, and the no-argument Handler binds to the
     * creating thread's looper, which is the main thread for an activity.
     */
    private final TRHandler handler = new TRHandler(this);
	
	/**
	 * LOGOUT is the message code, used both when sending from the logout button and when matching
	 * in handleMessage.
	 */
	private static final int LOGOUT = 1;	
	
	private Intent serviceIntent;
	private Context appContext;
	private Util_LocationTracking mLocationTracking;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_settings);	
		this.appContext = this.getApplicationContext();
		this.mLocationTracking = new Util_LocationTracking(this.appContext);
		this.serviceIntent = new Intent(getBaseContext(), Service_Main.class);
		startService(this.serviceIntent);
		this.bindOnClicks();
		this.loadSettings();
	}

	/**
	 * Being static, the handler holds no hidden reference to the activity. The WeakReference lets
	 * the activity be collected while a message is still queued.
	 */
	private static class TRHandler extends Handler {
        private final WeakReference<Act_Settings> mActivity;

        public TRHandler(Act_Settings activity) {
            mActivity = new WeakReference<Act_Settings>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Act_Settings activity = mActivity.get();
            // Message codes other than LOGOUT are ignored.
            if(msg.what == LOGOUT) {
            	activity.logoutProcess();
			}
        }
    }

	/**
	 * This method only ever checks boxes. A stored value other than the expected "true" or "1"
	 * leaves the box in the state the layout gives it.
	 */
	private void loadSettings() {
		if(TRApp.getWifiOnly().equals("true")) {
			CheckBox cb = findViewById(R.id.settings_wifi_only);
			cb.setChecked(true);
		}
		if(TRApp.getWifiImgOnly().equals("true")) {
			CheckBox cb = findViewById(R.id.settings_wifi_img_only);
			cb.setChecked(true);
		}
		EditText uom = findViewById(R.id.settings_uom);
		uom.setText(TRApp.getUOM());
		if(TRApp.getPicPrompt().equals("true")) {
			CheckBox cb = findViewById(R.id.settings_prompt_pic);
			cb.setChecked(true);
		}
		// The logging box is read through TRApp.isLogging(), but changeSetting writes it as the
		// loggingStartTime global setting.
		if(TRApp.isLogging()) {
			CheckBox cb = findViewById(R.id.settings_log_mode);
			cb.setChecked(true);
		}
		// The screen-lock flag is stored as "1" or "0", unlike the other flags, which use "true"
		// or "false".
		if(TRApp.getScreenLock().equals("1")) {
			CheckBox cb = findViewById(R.id.settings_screenlock);
			cb.setChecked(true);
		}
	}

	/**
	 * A CheckBox's click listener runs after the box has toggled, so isChecked() returns the new
	 * state that is written here. An unknown key does nothing.
	 */
	private void changeSetting(String target) {
		switch(target) {
			case "wifiOnly":
				CheckBox cbWifiOnly = findViewById(R.id.settings_wifi_only);
				if(cbWifiOnly.isChecked()) {
					TRApp.setWifiOnly("true");
				} else {
					TRApp.setWifiOnly("false");
				}
				break;
			case "wifiImgOnly":
				CheckBox cbWifiImgOnly = findViewById(R.id.settings_wifi_img_only);
				if(cbWifiImgOnly.isChecked()) {
					TRApp.setWifiImgOnly("true");
				} else {
					TRApp.setWifiImgOnly("false");
				}
				break;
			case "UOM":
				EditText uom = findViewById(R.id.settings_uom);
				// The unit is saved only when its button is pressed, not while typing, and is
				// stored exactly as typed, empty included.
				TRApp.setUOM(uom.getText().toString());
				break;
			case "picPrompt":
				CheckBox cbPrompt = findViewById(R.id.settings_prompt_pic);
				if(cbPrompt.isChecked()) {
					TRApp.setPicPrompt("true");
				} else {
					TRApp.setPicPrompt("false");
				}
				break;
			case "logMode":
				CheckBox cbLoggingMode = findViewById(R.id.settings_log_mode);
				if(cbLoggingMode.isChecked()) {
					Util_Lib objLib = new Util_Lib(this);
					// Turning logging on stores the current sqlNow time as loggingStartTime, and
					// turning it off stores an empty string.
					new Util_GlobalSettings(this).setGlobalSetting("loggingStartTime", objLib.sqlNow());
				} else {
					new Util_GlobalSettings(this).setGlobalSetting("loggingStartTime", "");
				}
				break;
			case "screenLock":
				CheckBox cbSL = findViewById(R.id.settings_screenlock);
				if(cbSL.isChecked()) {
					TRApp.setScreenLock("1");
				} else {
					TRApp.setScreenLock("0");
				}
				break;
				default:break;
		}
	}
	
	private void logoutProcess(){
		// The loader screen is started and this screen finishes, so it does not remain on the back
		// stack.
		Intent act_loader = new Intent(this, Act_Loader.class);
		startActivity(act_loader);
		this.finish();
	}
	
	private void bindOnClicks(){
		Button logout = findViewById(R.id.settings_logout);
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click only queues the message; logoutProcess runs later on the handler's
				// looper, after this click handler returns.
				handler.sendEmptyMessage(LOGOUT);
			}
		});
		CheckBox wifiOnly = findViewById(R.id.settings_wifi_only);
		wifiOnly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSetting("wifiOnly");
			}
		});
		CheckBox wifiImgOnly = findViewById(R.id.settings_wifi_img_only);
		wifiImgOnly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSetting("wifiImgOnly");
			}
		});
		Button uom = findViewById(R.id.settings_uom_btn);
		uom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSetting("UOM");
			}
		});
		CheckBox pic = findViewById(R.id.settings_prompt_pic);
		pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSetting("picPrompt");
			}
		});
		Button backBtn = findViewById(R.id.settings_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		CheckBox loggingMode = findViewById(R.id.settings_log_mode);
		loggingMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSetting("logMode");
			}
		});
		CheckBox ssLock = findViewById(R.id.settings_screenlock);
		ssLock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSetting("screenLock");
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
		this.getMenuInflater().inflate(R.menu.menu_act__settings, menu);
		// Exactly one item is hidden: work orders in "route" mode, and routing otherwise.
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
		// There is no settings case because this is the settings screen; that item reaches default
		// and only super handles it.
		switch(item.getItemId()) {
			case R.id.menu_routing:
				finish();
				break;
			case R.id.menu_workorders:
				finish();
				break;
			case R.id.menu_messaging:
				act = new Intent(this, Act_Messaging.class);
				startActivity(act);
				finish();
				break;
			case R.id.menu_services:
				act = new Intent(this, Act_Services.class);
				startActivity(act);
				finish();
				break;
				default:break;
		}
		return super.onOptionsItemSelected(item);
	}
}
