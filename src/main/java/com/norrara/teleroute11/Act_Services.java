/*
 * A hub of side tasks. Each button passes a launch code to launchNext, which opens the matching
 * screen and finishes this one, opens a stop picker, or just finishes. The stop picker lists the
 * current route's stops with the current link pre-checked. A tap stores the chosen link in TRApp
 * and brings the route screen back to the top. The options menu hides routing or work orders by
 * mode, and choosing another screen starts it and finishes this one.
 */
package com.norrara.teleroute11;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class Act_Services extends AppCompatActivity {
	
	/**
	 * These codes are only passed from the button listeners into launchNext, so the values just
	 * have to be distinct.
	 */
	private static final int LANDFILL_LAUNCH = 1;
	private static final int FUELSTOP_LAUNCH = 2;
	private static final int BREAK_LAUNCH = 3;
	private static final int BREAKDOWN_LAUNCH = 4;
	private static final int JUMPTOSTOP_LAUNCH = 5;
	private static final int ENDROUTE_LAUNCH = 6;
	private static final int CANCEL_LAUNCH = 7;
	
	private Intent serviceIntent;
	private Context appContext;
	private Util_LocationTracking mLocationTracking;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_services);		
		this.appContext = this.getApplicationContext();
		this.mLocationTracking = new Util_LocationTracking(this.appContext);		
		this.serviceIntent = new Intent(getBaseContext(), Service_Main.class);
		startService(this.serviceIntent); 
		this.bindOnClicks();
	}
	
    /**
     * Each of the four screen cases starts its activity and then finishes this one, so closing
     * that screen does not return here.
     */
    private void launchNext(int launch){

		switch(launch) {
			case LANDFILL_LAUNCH:
				Intent act_landfill = new Intent(this, com.norrara.teleroute11.Act_Landfill.class);
				startActivity(act_landfill);
				this.finish();
				break;
			case FUELSTOP_LAUNCH:
				Intent act_fuelstop = new Intent(this, com.norrara.teleroute11.Act_FuelStop.class);
				startActivity(act_fuelstop);
				this.finish();
				break;
			case BREAK_LAUNCH:			
				Intent act_break = new Intent(this, com.norrara.teleroute11.Act_Break.class);
				startActivity(act_break);
				this.finish();
				break;
			case BREAKDOWN_LAUNCH:
				Intent act_breakdown = new Intent(this, com.norrara.teleroute11.Act_Breakdown.class);
				startActivity(act_breakdown);
				this.finish();
				break;
			// In route mode the chosen stop becomes the current link, which the new route
			// screen selects. Other modes have no stops, so nothing changes.
			case JUMPTOSTOP_LAUNCH:
				// Outside route mode the button has no effect and this screen stays open.
				if(TRApp.getMode().equals("route")) {
					this.openStopList();
				}
				break;
			case CANCEL_LAUNCH:
				this.finish();
				break;
				default:break;
		}
	}
	
	/**
	 * The current route's stops, as the route screen shows them. A tap makes that stop the current
	 * link and reopens the route screen in place of the one beneath.
	 */
	private void openStopList(){
		Obj_RouteLink rl = new Obj_RouteLink(this.appContext);
		// The link object is opened and given the current route before getAllRouteLinks is called.
		rl.openDB();
		rl.route_id = TRApp.getCurrentRoute();
		final Obj_RouteLink[] stops = rl.getAllRouteLinks();
		// Slot 0 of the returned array is not used, so dialog row r stands for stops[r + 1]. For
		// example, an array of length 4 gives 3 rows, and row 0 is stops[1].
		CharSequence[] descrip = new CharSequence[stops.length - 1];
		// -1 leaves no row checked when no stop matches the current link. If several stops match,
		// the last one wins.
		int selected = -1;
		for (int i = 1; i < stops.length; i++) {
			// A stop with stop_num 3 and name "Depot" is shown as "3) Depot".
			descrip[i - 1] = stops[i].stop_num + ") " + stops[i].name;
			if (stops[i].route_link_id.equals(TRApp.getCurrentLink())) {
				selected = i - 1;
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.svc_jump_to_stop)
				.setSingleChoiceItems(descrip, selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// which + 1 undoes the row offset so that the stored id belongs to the
						// tapped stop.
						TRApp.setCurrentLink(stops[which + 1].route_link_id);
						Intent act_route = new Intent(Act_Services.this, com.norrara.teleroute11.Act_Route.class);
						// With CLEAR_TOP and the standard launch mode, an Act_Route already in the
						// task has the activities above it cleared. That instance is then finished
						// and created again.
						act_route.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(act_route);
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void bindOnClicks(){
		Button landfill = findViewById(R.id.svc_landfill_btn);
		landfill.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchNext(LANDFILL_LAUNCH);
			}
		});
		Button fuelstop = findViewById(R.id.svc_fuelstop_btn);
		fuelstop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchNext(FUELSTOP_LAUNCH);
			}
		});
		Button breaks = findViewById(R.id.svc_break_btn);
		breaks.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchNext(BREAK_LAUNCH);
			}
		});
		Button breakdown = findViewById(R.id.svc_breakdown_btn);
		breakdown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchNext(BREAKDOWN_LAUNCH);
			}
		});		
		Button jmpstop = findViewById(R.id.svc_jumptostop_btn);
		jmpstop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchNext(JUMPTOSTOP_LAUNCH);
			}
		});
		Button cancel = findViewById(R.id.svc_cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchNext(CANCEL_LAUNCH);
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
		this.getMenuInflater().inflate(R.menu.menu_act_services, menu);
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
		// Services is this screen, so it does nothing. Routing and work orders finish back to the
		// screen beneath, while messaging and settings start their screen and then finish.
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
