/*
 * Runs the driver's work-order screen. It lists today's work orders as tappable rows, keeps the
 * selected one in activeWOIndex (0 means none), and records start, pause, cancel, complete and
 * container steps on each row's event record and as activity records. A Timer thread ticks every
 * two seconds and posts message codes to TRHandler, which runs list refreshes, message dialogs and
 * truck-marker moves on the main thread. Button, map-marker, dialog and voice callbacks lead into
 * the same methods. The landscape layout adds a map with one marker per located work order plus
 * the truck, and navigation is handed to the Google Maps app. When enabled, a SpeechRecognizer
 * listens for the keyword followed by a command in English, Spanish or French, runs it (for
 * several commands only when the matching button is enabled and shown) and answers with a recorded
 * clip.
 */
package com.norrara.teleroute11;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity itself is the map-ready, map-loaded and speech listener, so `this` is what gets
 * passed to getMapAsync, setOnMapLoadedCallback and setRecognitionListener.
 */
public class Act_Workorder extends AppCompatActivity implements GoogleMap.OnMapLoadedCallback, OnMapReadyCallback,
                                                                RecognitionListener{

    /**
     * One flag per entry in the extras dialog. selectedItems[i] is 1 while extra et_arr[i + 1] is
     * checked. loadWOExtras sizes it to et_arr.length, one slot more than the dialog has items, so
     * the last slot is never set from the dialog. It stays empty until loadWOExtras runs in
     * onCreate.
     */
    private int[] selectedItems = new int[0];
    /**
     * Today's work orders as returned by loadTodaysWorkorders. Only indexes 1 and up are drawn as
     * rows, placed on the map or selectable. The array is replaced on every list refresh, so an
     * index only stays meaningful within one load.
     */
    private Obj_Workorder[] woActive;
    /**
     * Kept from onCreateOptionsMenu so SetVoiceCommandMenuOptions can switch the voice items later
     * without a new menu.
     */
    private Menu woMenu;
    /**
     * View ids generated for each row on every load. Row 0 holds the row layout id, row 1 the
     * address TextView id and row 2 the equipment TextView id, each indexed like woActive. Because
     * loadWorkorders creates new ids each time, ids taken from an earlier load find nothing.
     */
    private int[][] WO_IDS_ARR;
    private Context appContext;
    /**
     * Index of the selected row in woActive and woEvents. 0 means nothing is selected, and pause,
     * cancel and complete all set it back to 0. Most step methods index woEvents with it directly,
     * so callers check it is above 0 first.
     */
    private int activeWOIndex = 0;
    private GoogleMap mMap;
    /**
     * Truck position last placed on the map. woTimerFire compares each new reading with these two
     * values and posts TRUCK_UPDATE_LOCATION only when one of them changed.
     */
    private double mLatitude;
    private double mLongitude;
    /**
     * Event record per row, built from the database in loadWorkorders and sized one longer than
     * woActive. Its action ("", "started", "paused", "complete") decides row colours and which
     * buttons show. Its note is the running text shown in w_data and extended by every recorded
     * step.
     */
    private Obj_Event[] woEvents;
    /**
     * False from onPause until the next onStart or onResume. displayNormalMessages checks it so no
     * dialog is opened while the screen is not in front.
     */
    private Boolean isActivityActive = true;
    private Marker trk_marker;
    /**
     * Markers indexed like woActive. A slot stays null when that work order has a zero addr_gx and
     * so got no marker.
     */
    private Marker[] markers;
    /**
     * Area covering every point added in onMapReady. It is built only when at least one point
     * exists and is applied in onMapLoaded.
     */
    private LatLngBounds bounds;
    private Timer mTimer;
    private Obj_ExtrasWO[] et_arr;
    /**
     * Set only in onMapLoaded. Until it is true, the timer never moves the truck marker and
     * refreshWOScreen never rebuilds the work-order markers.
     */
    private Boolean mapStarted = false;
    /**
     * True after a navigation intent has been handed to Google Maps. navTo_lat and navTo_long hold
     * that destination, so a second request for the same point is skipped and the navigate button
     * can stay hidden for it.
     */
    private Boolean navOn = false;
    private double navTo_lat = 0.0;
    private double navTo_long = 0.0;
    /**
     * Timer ticks since the last normal-message check. Even counts allow a list refresh. At 30 the
     * messages are shown and the count restarts at 0. It is not reset when the timer is recreated.
     */
    private int timerCount = 0;
    /**
     * Time of the most recent list scroll, in the units returned by Util_Lib.dateTimeSQLEpoch.
     * woTimerFire skips refreshes until more than 4000 of those units have passed, so the list is
     * not rebuilt under the driver's finger.
     */
    private long WOScrollViewLastMoved = 0;
    private Util_LocationTracking mLocationTracking;
    private Util_BackgroundDaemon backgroundUpdater;
    /**
     * True from startListening until onReadyForSpeech. onError uses it to ignore the no-match
     * error raised during setup.
     */
    private boolean performingSpeechSetup = false;
    /**
     * File the camera app writes the full-size picture to. onActivityResult reads it back. It is
     * kept in the saved state because the activity can be rebuilt while the camera is open.
     */
    private Uri picUri;
    private SpeechRecognizer  speech;

    /**
     * Compared against upper-cased recognition results, so it must itself be upper case. The
     * command is whatever follows it after one separator character.
     */
    private String activationKeyword = "GIZMO";

    /**
     * Request codes for startActivityForResult, matched again in onActivityResult. They share
     * numbers with no handler message because the two are never compared with each other.
     */
    private static final int ACT_LANDFILL = 1;
    private static final int TAKE_PICTURE = 2;
    /**
     * Message codes for TRHandler. Timer, dialog, map and voice callbacks send these so that the
     * work they name runs later on the main thread, in queue order.
     */
    private static final int TRUCK_UPDATE_LOCATION = 3;
    private static final int REFRESH_WOS = 4;
    private static final int DISPLAY_MSGS = 5;
    private static final int SET_WO_ACTIVE = 6;
    private static final int MESSAGE_SEND_NEW = 7;
    private static final int SAVE_WO_EXTRAS = 8;
    private static final int SAVE_PULL_YARD = 9;
    private static final int SAVE_PUT_YARD = 10;
    private static final int COMPLETE_WO = 11;

    /**
     * Created while the activity is being constructed on the main thread, so the handler uses that
     * thread's looper and every message it receives runs there.
     */
    private final TRHandler handler = new TRHandler(this);

    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep a destroyed
     * activity in memory. Once the activity has been collected, messages are dropped.
     */
    private static class TRHandler extends Handler {
        private final WeakReference<Act_Workorder> mActivity;

        public TRHandler(Act_Workorder activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Act_Workorder activity = mActivity.get();
            if (activity == null) return;
            // Each code maps to one activity method. A code with no case here is ignored.
            switch (msg.what){
                case TRUCK_UPDATE_LOCATION:
                    activity.updateTruckLocation();
                    break;
                case REFRESH_WOS:
                    activity.refreshWOScreen();
                    break;
                case DISPLAY_MSGS:
                    activity.displayNormalMessages();
                    break;
                case SET_WO_ACTIVE:
                    activity.setActiveWO();
                    break;
                case MESSAGE_SEND_NEW:
                    activity.messageScreenOpen();
                    break;
                case SAVE_WO_EXTRAS:
                    activity.extrasSave();
                    break;
                case SAVE_PULL_YARD:
                    activity.pullFromYardSave();
                    break;
                case SAVE_PUT_YARD:
                    activity.putInYardSave();
                    break;
                case COMPLETE_WO:
                    activity.workorderCompleteBtnClick();
                    break;
            }
        }
    }

    GoogleMap.OnMarkerClickListener markerOnClick = new GoogleMap.OnMarkerClickListener() {
        // Finds the work order whose stored marker_id matches the tapped marker. The truck marker
        // matches none and nothing changes. Selection is posted through the handler instead of
        // calling setActiveWO directly. Returning false lets the map run its default marker
        // handling, centring the camera on the marker and opening any info window.
        @Override
        public boolean onMarkerClick(Marker marker) {
            for(int k = 1; k < woActive.length; k++) {
                if(woActive[k].marker_id.equals(marker.getId())){
                    activeWOIndex = k;
                    handler.sendEmptyMessage(SET_WO_ACTIVE);
                    break;
                }
            }
            return false;
        }
    };

    View.OnClickListener woOnClick = new View.OnClickListener() {
        // Shared by both TextViews of every row. The clicked view's id is looked up in rows 1 and
        // 2 of WO_IDS_ARR to find the work-order index. The previously selected row is first put
        // back to its status colours. A click on a view from an older load matches nothing.
        @Override
        public void onClick(View v) {
            if (activeWOIndex > 0) {
                setWOBackground(activeWOIndex);
            }

            for(int k = 1; k < woActive.length; k++) {
                if(WO_IDS_ARR[1][k] == v.getId() || WO_IDS_ARR[2][k] == v.getId()){
                    activeWOIndex = k;
                    setActiveWO();
                    break;
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
//Back navigation is disabled on this screen
    }

    /**
     * Handles returns from the landfill screen and from the camera. Both add text to the event
     * note of the row at activeWOIndex, so they rely on that index still pointing at the row that
     * was active when the other screen opened.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            case ACT_LANDFILL:
                // The LandfillForWO flag set by landfillBtnClick is cleared whatever the result,
                // so a cancelled landfill screen does not leave it set.
                Util_GlobalSettings GS = new Util_GlobalSettings(this);
                GS.setGlobalSetting("LandfillForWO", "false");

                if (resultCode == RESULT_OK) {
                    // The landfill screen returns string extras tme_in, weight, ticket and cost.
                    // Weight is followed by the unit from TRApp.getUOM(), and each detail line is
                    // indented by four spaces under the "Landfill:" line.
                    String note = "Landfill: " + data.getStringExtra("tme_in") + "\n";
                    note += "    Weight: " + data.getStringExtra("weight") + TRApp.getUOM() + "\n";
                    note += "    Ticket: " + data.getStringExtra("ticket") + "\n";
                    note += "    Cost: $" + data.getStringExtra("cost") + "\n";

                    woEvents[activeWOIndex].note += note;
                    woEvents[activeWOIndex].saveEvent();
                    showWOProgress();

                    // With event_landfill at 1, showActionButtons keeps the landfill button
                    // disabled for this work order, so landfill is recorded once per work order.
                    woActive[activeWOIndex].event_landfill = 1;
                    woActive[activeWOIndex].saveWorkorderEvents();

                    // w_data shows only the new landfill lines here, not the whole note. The next
                    // showWOProgress call puts the full note back.
                    TextView wo_data = findViewById(R.id.w_data);
                    wo_data.setText(note);
                }
                break;

            case TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    Obj_Images_Async image = new Obj_Images_Async(this);
                    //Create a scaled down copy of the image and save that to the phone
                    image.resizeImage(picUri);
                    image.uri = image.getSaveableURI(picUri);
                    image.imgUniqueIdGenerate();

                    // The image's unique id is generated before the activity so the activity can
                    // carry it in img_unique_id. The image then takes the activity's tme_in, so
                    // both records share one time.
                    Obj_Activity_Async a = new Obj_Activity_Async(this);
                    a.actGenerate("wo_picture");
                    a.img_unique_id = image.img_unique_id;
                    image.tme_in = a.tme_in;
                    a.actSaveAsync();
                    image.imgSaveAsync();

                    // The note only says a picture was taken. The image itself is saved through
                    // imgSaveAsync above.
                    woEvents[activeWOIndex].note += "Picture Taken\n";
                    woEvents[activeWOIndex].saveEvent();
                    showWOProgress();
                    TextView wo_data = findViewById(R.id.w_data);
                    wo_data.setText(woEvents[activeWOIndex].note);
                }
                break;
        }
    }

    /**
     * Setup order matters. Click handlers are bound before anything can be clicked. Extras are
     * loaded so selectedItems fits the dialog. refreshWOScreen fills woActive before startMap,
     * because onMapReady reads woActive when the map arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act_workorder);

        appContext = getApplicationContext();

        mLocationTracking = new Util_LocationTracking(appContext);
        // The background daemon's worker is started once here. onResume and onPause later only
        // start and stop its timer.
        backgroundUpdater = new Util_BackgroundDaemon(appContext);
        backgroundUpdater.StartBackgroundWorker();

        bindOnClicks();

        RelativeLayout note_cont = findViewById(R.id.w_note_cont);
        // The note panel starts hidden and is opened only by addNoteBtnClick.
        note_cont.setVisibility(RelativeLayout.GONE);
        loadWOExtras();
        refreshWOScreen();
        View wo_master_cont = findViewById(R.id.w_master_cont);
        // The two layout variants are told apart by the tag on w_master_cont. Only the landscape
        // variant starts the map fragment.
        if(wo_master_cont.getTag().equals("landscape") ){
            startMap();
        }
    }

    /**
     * Voice listening follows the visible lifecycle. It starts here when the stored voice setting
     * is "true" and is stopped again in onStop.
     */
    @Override
    protected void onStart() {
        this.isActivityActive = true;
        super.onStart();
        if(TRApp.getVoiceCommand().equals("true")) {
            startListeningForVoiceCommands();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * A fresh work-order timer is created on every resume because a cancelled java.util.Timer
     * cannot be scheduled again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.isActivityActive = true;
        this.startWOTimer();
        this.backgroundUpdater.startTimer();

        try{
            startService(new Intent(getBaseContext(), Service_Main.class));
        }
        catch (RuntimeException e) {
            Log.e("Service Start Error","startService failed on Service_Main - exception caught and ignored");
        }
    }

    @Override
    protected void onPause() {
        this.isActivityActive = false;

        super.onPause();
        // Timer.cancel has no effect after its first call, so cancelling again in onStop and
        // onDestroy does no harm. purge drops the cancelled task from the timer's queue.
        this.mTimer.cancel();
        this.mTimer.purge();
        this.backgroundUpdater.stopTimer();
    }

    @Override
    protected void onStop() {
        this.isActivityActive = false;

        super.onStop();
        this.mTimer.cancel();
        this.mTimer.purge();
        this.backgroundUpdater.stopTimer();
        // Destroys the recognizer started in onStart. Listening resumes on the next onStart if the
        // setting is still on.
        if(TRApp.getVoiceCommand().equals("true")) {
            stopListeningForVoiceCommands();
        }
    }

    @Override
    protected void onDestroy() {
        this.isActivityActive = false;

        super.onDestroy();
        this.mTimer.cancel();
        this.mTimer.purge();
        this.backgroundUpdater.stopTimer();
    }

    /**
     * Leaving split-screen ends the navigation state that openGoogleMapsNavigate set when it
     * launched Maps in the adjacent window.
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if(isInMultiWindowMode == false){
            //When the multi window mode is exited the Google Maps navigation gets turned off
            this.navOn = false;
            this.navTo_lat = 0.0;
            this.navTo_long = 0.0;

            Button nav = findViewById(R.id.w_navigate_off_btn);
            nav.setVisibility(Button.INVISIBLE);
            nav = findViewById(R.id.w_navigate_btn);
            nav.setVisibility(Button.VISIBLE);
        }
    }

    /**
     * Rebuilds the list from the database and then restores a selection. The selected order's id
     * is read before loadWorkorders because the reload replaces woActive and the same index may
     * name a different order afterwards. TRApp.getCurrentWO() is read after the reload, since
     * loadWorkorders sets it for any order whose event is started.
     */
    private void refreshWOScreen() {
        String last_wo = "0";

        ScrollView sv = findViewById(R.id.w_scrollview);
        // Scroll position is taken before the rows are removed, so it can be put back when no row
        // ends up selected.
        int scroll_position = sv.getScrollY();

        // The upper-bound check covers an index left over from a longer list, such as one restored
        // after recreation.
        if (activeWOIndex > 0 && activeWOIndex < woActive.length) {
            last_wo = woActive[activeWOIndex].workorder_id;
        }

        loadWorkorders();

        //Refresh the markers on the map
        if(this.mapStarted && this.mMap != null) {
            this.reloadMapMarkers();
        }

        //After the WOs get reloaded when they are selected determine which WO is currently active
        //and which WO should become active
        String cur_wo = TRApp.getCurrentWO();
        boolean notFound = true;
        int k = 1;

        if(cur_wo.equals("0")){
            //If we don't have a current active WO and we had one that we were just looking at
            //keep trying to use that one as Active
            if (!last_wo.equals("0")) {
                while(k < this.woActive.length && notFound){
                    if (this.woActive[k].workorder_id.equals(last_wo)) {
                        notFound = false;
                        activeWOIndex = k;
                        setActiveWO();
                    }
                    k++;
                }
            }
        }else {
            // A started work order takes priority over the row that was only being viewed. With
            // cur_wo "57" and last_wo "60", the row with id 57 becomes active.
            while(k < this.woActive.length && notFound){
                if (this.woActive[k].workorder_id.equals(cur_wo)) {
                    notFound = false;
                    activeWOIndex = k;
                    setActiveWO();
                }
                k++;
            }
        }

        // setActiveWO scrolls the selected row into view. With no selection, or one no longer in
        // the list, the index is cleared and the old scroll position is put back instead.
        if(notFound){
            activeWOIndex = 0;
            showActionButtons("No Active WO");
            sv = findViewById(R.id.w_scrollview);
            sv.scrollTo(0, scroll_position);
        }
    }

    /**
     * Builds a new recognizer on every call. One recognizer serves one listening session, and
     * ResetListeningForVoiceCommands calls this again after every result and most errors to keep
     * listening. Up to three candidates are requested so onResults can search each for the
     * keyword. When recognition is unavailable, nothing starts listening and no callbacks arrive.
     */
    private void startListeningForVoiceCommands(){
        speech = SpeechRecognizer.createSpeechRecognizer(this.appContext);
        if (SpeechRecognizer.isRecognitionAvailable(this.appContext)){
            speech.setRecognitionListener(this);
            Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.appContext.getPackageName());
            recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                recognizerIntent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            }
            // Set before startListening so an error raised during setup is already inside the
            // window that onError treats leniently.
            performingSpeechSetup = true;
            speech.startListening(recognizerIntent);
        }
    }

    /**
     * Stops and releases the recognizer. The speech field keeps the released object until the next
     * start replaces it, so the null check only covers the case where listening never started.
     */
    private void stopListeningForVoiceCommands(){
        if(speech != null){
            speech.stopListening();
            speech.destroy();
        }
    }

    /**
     * Keeps listening going. Each recognizer ends after one result or error, so a new one is
     * created in its place.
     */
    private void ResetListeningForVoiceCommands(){
        stopListeningForVoiceCommands();
        startListeningForVoiceCommands();
    }

    @Override
    public void onReadyForSpeech(Bundle params){
        // Setup is over. From here on every error, including no-match, restarts the recognizer.
        performingSpeechSetup = false;
        Log.e("SpeechRecognizer", "onReadyForSpeech");
    }

    @Override
    public void onBeginningOfSpeech(){
        Log.e("SpeechRecognizer","onBeginningOfSpeech");
    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }

    @Override
    public void onRmsChanged(float rmsdB){

    }

    @Override
    public void onBufferReceived(byte[] buffer){

    }

    @Override
    public void onEndOfSpeech(){
        Log.e("SpeechRecognizer","EndOfSpeech");
    }

    @Override
    public void onError(int error){

        // performingSpeechSetup is true from startListening until onReadyForSpeech. In that window
        // SpeechRecognizer.ERROR_NO_MATCH returns without a restart. Every other error,
        // and every error after setup, recreates the recognizer.
        if(performingSpeechSetup == true) {
            if(error != SpeechRecognizer.ERROR_NO_MATCH){ //Expected while the recognizer is still being set up
                Log.e("SpeechRecognizer", "Error - " + error) ;
                ResetListeningForVoiceCommands();
            }
            return;
        }
        Log.e("SpeechRecognizer","Error - " + error);
        ResetListeningForVoiceCommands();
    }

    /**
     * Outcome codes passed to PlayMediaResponse. They stand for success, no work order selected
     * (also used for end of list and for no note to save), and the step's button being disabled or
     * hidden.
     */
    static final int VERIFY_OK = 0;
    static final int VERIFY_NO_WO_SELECTED = 1;
    static final int VERIFY_WRONG_WO_STATUS = 2;

    /**
     * Plays the spoken reply to a voice command, only while audible responses are on.
     * VERIFY_OK is passed when the command succeeded. Commands with two outcomes treat
     * any other value as the failure clip. A command or outcome with no clip leaves mediaResource
     * at 0 and nothing plays.
     */
    private void PlayMediaResponse(String command, int verifyType){
        // Only the exact value "false" mutes replies, so any other stored value lets clips play.
        if(TRApp.getAudibleResponse().equals("false")){
            return;
        }

        // 0 is never a valid resource id, so it marks that no clip was chosen.
        int mediaResource = 0;

        switch (command){
            case "NEXT":
                // Two-outcome commands pick the success clip for VERIFY_OK and the failure clip
                // for any other code. For NEXT, failure means the selection was already on the
                // last row.
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.en_next_work_order_selected;
                }
                else{
                    mediaResource = R.raw.en_already_at_bottom_of_list;
                }
                break;

            case "PRÓXIMA":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.sp_next_work_order_selected;
                }
                else{
                    mediaResource = R.raw.sp_already_at_bottom_of_list;
                }
                break;

            case "PROCHAIN ARRÊT":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_next_work_order_selected;
                }
                else{
                    mediaResource = R.raw.fr_end_of_list;
                }
                break;

            case "PREVIOUS":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.en_previous_work_order_selected;
                }
                else{
                    mediaResource = R.raw.en_already_at_top_of_list;
                }
                break;

            case "PREVIA":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.sp_previous_work_order_selected;
                }
                else{
                    mediaResource = R.raw.sp_already_at_top_of_list;
                }
                break;

            case "ARRÊT PRÉCÉDENT":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_previous_work_order_selected;
                }
                else{
                    mediaResource = R.raw.fr_already_at_top_of_list;
                }
                break;

            case "START":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.en_work_order_started;
                }
                else{
                    mediaResource = R.raw.en_no_work_order_selected;
                }
                break;

            case "COMENZAR":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.sp_work_order_started;
                }
                else{
                    mediaResource = R.raw.sp_no_work_order_selected;
                }
                break;

            case "DÉMARRER":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_work_order_started;
                }
                else{
                    mediaResource = R.raw.fr_no_work_order_selected;
                }
                break;

            // The same word serves English and French, so the device language picks the clip and
            // any language other than English gets the French one.
            case "PAUSE":
                if(Locale.getDefault().getLanguage().contentEquals("en")) {
                    if ((verifyType == VERIFY_OK)) {
                        mediaResource = R.raw.en_work_order_paused;
                    } else {
                        mediaResource = R.raw.en_no_started_work_order;
                    }
                }
                else {
                    if(verifyType == VERIFY_OK) {
                        mediaResource = R.raw.fr_work_order_paused;
                    } else {
                        mediaResource = R.raw.fr_no_started_work_order;
                    }
                }

                break;

            case "PAUSA":
                // There is no Spanish "paused" clip, so the French one stands in.
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_work_order_paused;
                }
                else{
                    mediaResource = R.raw.sp_no_started_work_order;
                }
                break;

            case "COMPLETE":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.en_work_order_completed;
                }
                else{
                    mediaResource = R.raw.en_no_started_work_order;
                }
                break;

            case "COMPLETO":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.sp_work_order_completed;
                }
                else{
                    mediaResource = R.raw.sp_no_started_work_order;
                }
                break;

            case "TERMINER":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_work_order_completed;
                }
                else{
                    mediaResource = R.raw.fr_no_started_work_order;
                }
                break;

            case "EXTRAS":
                if(verifyType == VERIFY_OK) {
                    mediaResource = R.raw.en_extras_opened;
                }
                else{
                    mediaResource = R.raw.en_no_started_work_order;
                }
                break;

            case "SUPPLÉMENTS":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_extras_opened;
                }
                else{
                    mediaResource = R.raw.fr_no_started_work_order;
                }
                break;

            case "NAVIGATE TO":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.en_navigating;
                }
                else{
                    mediaResource = R.raw.en_no_work_order_selected;
                }
                break;

            case "NAVEGAR A":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.sp_navigating;
                }
                else{
                    mediaResource = R.raw.sp_no_work_order_selected;
                }
                break;

            case "ALLER VERS":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_navigating;
                }
                else{
                    mediaResource = R.raw.fr_no_work_order_selected;
                }
                break;

            case "SAVE":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.en_note_added;
                }
                else{
                    mediaResource = R.raw.en_no_note_to_save;
                }
                break;

            case "GUARDAR":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.sp_note_added;
                }
                else{
                    mediaResource = R.raw.sp_no_note_to_save;
                }
                break;

            case "ENREGISTRER":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_note_added;
                }
                else{
                    mediaResource = R.raw.fr_no_note_to_save;
                }
                break;

            case "ADD NOTE":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.en_note;
                }
                else{
                    mediaResource = R.raw.en_no_work_order_selected;
                }
                break;

            case "AÑADIR NOTA":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.sp_note;
                }
                else{
                    mediaResource = R.raw.sp_no_work_order_selected;
                }
                break;

            case "AJOUTER UNE NOTE":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_note;
                }
                else{
                    mediaResource = R.raw.fr_no_work_order_selected;
                }
                break;

            // Commands that only open another screen have a single clip and ignore verifyType.
            case "MESSAGES":
                mediaResource = R.raw.en_messages_opened;
                break;

            case "MENSAJES":
                mediaResource = R.raw.sp_messages_opened;
                break;

            case "MESSAGERIE":
                mediaResource = R.raw.fr_messages_opened;
                break;

            case "TAKE PICTURE":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.en_take_picture;
                }
                else{
                    mediaResource = R.raw.en_no_started_work_order;
                }
                break;

            case "TOMAR FOTO":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.sp_take_picture;
                }
                else{
                    mediaResource = R.raw.sp_no_started_work_order;
                }
                break;

            case "PRENDRE UNE PHOTO":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_take_picture;
                }
                else{
                    mediaResource = R.raw.fr_no_started_work_order;
                }
                break;

            case "LANDFILL":
                // Three-outcome commands: a verifyType other than the three known codes leaves
                // mediaResource at 0, and nothing plays.
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.en_landfill;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.en_no_work_order_selected;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.en_landfill_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "RELLENO SANITARIO":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.sp_landfill;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.sp_no_work_order_selected;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.sp_landfill_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "DÉCHARGE":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_landfill;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.fr_no_work_order_selected;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.fr_landfill_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "FUEL STOP":
                mediaResource = R.raw.en_fuel_stop;
                break;

            case "PARADA POR COMBUSTIBLE":
                mediaResource = R.raw.sp_fuel_stop;
                break;

            case "ARRÊT CARBURANT":
                mediaResource = R.raw.fr_fuel_stop;
                break;

            case "DROPPED":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.en_container_dropped;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.en_no_started_work_order;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.en_dropped_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "CAÍDO":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.sp_container_dropped;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.sp_no_started_work_order;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.sp_dropped_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "CHUTÉ":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_container_dropped;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.fr_no_started_work_order;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.fr_dropped_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "SERVICED":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.en_container_serviced;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.en_no_started_work_order;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.en_serviced_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "SERVICIO":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.sp_container_serviced;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.sp_no_started_work_order;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.sp_serviced_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "ENTRETIEN":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_container_serviced;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.fr_no_started_work_order;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.fr_serviced_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "SERVICES":
                // As with PAUSE, the word is shared by English and French, so the device language
                // decides, and any non-English language gets the French clip.
                if(Locale.getDefault().getLanguage().contentEquals("en")) {
                    mediaResource = R.raw.en_services_opened;
                }
                else{
                    mediaResource = R.raw.fr_services_opened;
                }
                break;

            case "SERVICIOS":
                mediaResource = R.raw.sp_services_opened;
                break;

            case "PLACE IN YARD":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.en_place_container_in_yard_opened;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.en_no_started_work_order;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.en_place_in_yard_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "LUGAR EN EL PATIO":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.sp_place_in_yard_opened;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.sp_no_started_work_order;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.sp_place_in_yard_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "LIEU YARD":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_place_in_yard_opened;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.fr_no_started_work_order;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.fr_place_in_yard_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "PULL FROM YARD":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.en_pull_from_yard_opened;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.en_no_started_work_order;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.en_pull_from_yard_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "TIRE DE LA YARDA":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.sp_pull_from_yard_opened;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.sp_no_started_work_order;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.sp_pull_from_yard_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "TIREZ DE TRIAGE":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_pull_from_yard_opened;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.fr_no_started_work_order;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.fr_pull_from_yard_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "CHANGE CONTAINER":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.en_container_change_opened;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.en_no_started_work_order;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.en_changed_container_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "CAMBIAR CONTENEDOR":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.sp_container_change_opened;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.sp_no_started_work_order;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.sp_changed_container_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "CHANGER CONTENEUR":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_container_change_opened;
                }
                else if( (verifyType == VERIFY_NO_WO_SELECTED) ){
                    mediaResource = R.raw.fr_no_started_work_order;
                }
                else if( (verifyType == VERIFY_WRONG_WO_STATUS) ){
                    mediaResource = R.raw.fr_changed_container_is_an_invalid_action_for_this_work_order ;
                }
                break;

            case "CANCEL":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.en_work_order_canceled;
                }
                else{
                    mediaResource = R.raw.en_no_started_work_order;
                }
                break;

            case "CANCELAR":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.sp_work_order_canceled;
                }
                else{
                    mediaResource = R.raw.sp_no_started_work_order;
                }
                break;

            case "ANNULER":
                if( (verifyType == VERIFY_OK) ) {
                    mediaResource = R.raw.fr_work_order_canceled;
                }
                else{
                    mediaResource = R.raw.fr_no_started_work_order;
                }
                break;

            case "INVALID COMMAND":
                // As for PAUSE: any language other than English gets the French clip.
                mediaResource = R.raw.en_invalid_command;
                if(!Locale.getDefault().getLanguage().contentEquals("en")) {
                    mediaResource = R.raw.fr_invalid_command;
                }
                break;

            default:
                break;
        }
        if(!(mediaResource == 0)){
            // Each clip gets its own player, released in its completion listener once playback
            // ends. A second command can therefore overlap a clip that is still playing.
            MediaPlayer mp = MediaPlayer.create(this, mediaResource);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }
    }

    /**
     * Checks each candidate in order. The first candidate that contains the keyword and a known
     * command is run; the listener is then restarted and the method returns. A candidate with the
     * keyword but an unknown command sets commandNotFound, and the loop moves on so a later
     * candidate can still succeed. Candidates without the keyword are skipped silently. The
     * failure is logged only when no candidate ran a command.
     */
    @Override
    public void onResults(Bundle results){
        String ListenedForText = "";
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        int index;
        String cmd;

        boolean commandNotFound = false;

        if (matches != null) {
            for (int i = 0; i < matches.size(); i++) {
                // All candidates are joined with "|" for the failure log, e.g. "gizmo next|gizmo
                // necks".
                if( ListenedForText.length() > 0){
                    ListenedForText += "|";
                }
                ListenedForText += matches.get(i);

                if (matches.get(i).toUpperCase().contains(this.activationKeyword)){
                    // Worked example: "gizmo next" upper-cases to "GIZMO NEXT". indexOf gives 0;
                    // adding 5 for the keyword and 1 for the separator gives 6, and substring(6)
                    // is "NEXT". The rest must equal a command exactly, except for the note
                    // commands handled in default.
                    index = 1 + matches.get(i).toUpperCase().indexOf(this.activationKeyword) + this.activationKeyword.length();
                    cmd = matches.get(i).toUpperCase().substring(index);

                    //Each command is accepted in English, French and Spanish
                    switch (cmd){
                        case "TERMINER":
                        case "COMPLETE":
                        case "COMPLETO":
                            if(activeWOIndex > 0 ) {
                                // Completion is posted to the handler, so the reply clip starts
                                // before workorderCompleteBtnClick runs. The Complete button takes
                                // the same route.
                                handler.sendEmptyMessage(COMPLETE_WO);
                                PlayMediaResponse(cmd, VERIFY_OK);
                            }
                            else {
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            break;

                        case "ANNULER":
                        case "CANCELAR":
                        case "CANCEL":
                            if(activeWOIndex > 0 ) {
                                // Cancel and pause need only a selected row; they do not check
                                // whether the work order was started or whether their buttons are
                                // shown.
                                workorderCancelBtnClick();
                                PlayMediaResponse(cmd, VERIFY_OK);
                            }
                            else {
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            break;

                        case "CAÍDO":
                        case "DROPPED":
                        case "CHUTÉ":
                            Button dropped = findViewById(R.id.w_cnt_dropped);
                            if(activeWOIndex == 0){
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            else{
                                // A voice action runs only when its button is enabled and shown.
                                // It therefore follows the same once-per-step rule that
                                // showActionButtons applies to the buttons.
                                if( ( !dropped.isEnabled() ) || ( !dropped.isShown() ) ) {
                                    PlayMediaResponse(cmd, VERIFY_WRONG_WO_STATUS);
                                }
                                else{
                                    cntDropped(dropped);
                                    PlayMediaResponse(cmd, VERIFY_OK);
                                }
                            }
                            break;

                        case "SERVICED":
                        case "SERVICIO":
                        case "ENTRETIEN":
                            Button serviced = findViewById(R.id.w_cnt_serviced);
                            if(activeWOIndex == 0){
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            else{
                                if( ( !serviced.isEnabled()  )  || ( !serviced.isShown() )){
                                    PlayMediaResponse(cmd, VERIFY_WRONG_WO_STATUS);
                                }
                                else{
                                    cntServiced(serviced);
                                    PlayMediaResponse(cmd, VERIFY_OK);
                                }
                            }
                            break;

                        case "PAUSA":
                        case "PAUSE":
                            if(activeWOIndex > 0 ) {
                                workorderPauseBtnClick();
                                PlayMediaResponse(cmd, VERIFY_OK);
                            }
                            else {
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            break;

                        case "NEXT":
                            // selectNextOrPrevWO returns false at the end of the list. The failure
                            // code then picks the end-of-list clip in PlayMediaResponse.
                            if(selectNextOrPrevWO("next") == false ){
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            else{
                                PlayMediaResponse(cmd, VERIFY_OK);
                            }
                            break;

                        case "PROCHAIN ARRÊT":
                        case "PRÓXIMA":
                            if(selectNextOrPrevWO("next") == false ){
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            else{
                                PlayMediaResponse(cmd, VERIFY_OK);
                            }
                            break;

                        case "PREVIOUS":
                            if(selectNextOrPrevWO("previous") == false ){
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            else{
                                PlayMediaResponse(cmd, VERIFY_OK);
                            }
                            break;

                        case "ARRÊT PRÉCÉDENT":
                        case "PREVIA":
                            if(selectNextOrPrevWO("previous") == false ){
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            else{
                                PlayMediaResponse(cmd, VERIFY_OK);
                            }
                            break;

                        case "START":
                            // Start is allowed for any selected row. It does not check the Start
                            // button, which setActiveWO disables while another work order is
                            // current.
                            if(activeWOIndex > 0 ) {
                                workorderStartBtnClick();
                                PlayMediaResponse(cmd, VERIFY_OK);
                            }
                            else {
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            break;

                        case "DÉMARRER":
                        case "COMENZAR":
                            if(activeWOIndex > 0 ) {
                                workorderStartBtnClick();
                                PlayMediaResponse(cmd, VERIFY_OK);
                            }
                            else {
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            break;

                        case "TOMAR FOTO":
                        case "TAKE PICTURE":
                        case "PRENDRE UNE PHOTO":
                            if(activeWOIndex > 0 ) {
                                takePictureBtnClick();
                                PlayMediaResponse(cmd, VERIFY_OK);
                            }
                            else {
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            break;

                        case "CAMBIAR CONTENEDOR":
                        case "CHANGE CONTAINER":
                        case "CHANGER CONTENEUR":
                            Button change_cnt_btn = findViewById(R.id.w_change_container);
                            if(activeWOIndex == 0){
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            else{
                                if( ( !change_cnt_btn.isEnabled() ) || ( !change_cnt_btn.isShown() ) ) {
                                    PlayMediaResponse(cmd, VERIFY_WRONG_WO_STATUS);
                                }
                                else{
                                    changeContainerBtnClick();
                                    PlayMediaResponse(cmd, VERIFY_OK);
                                }
                            }
                            break;

                        case "SERVICIOS":
                        case "SERVICES":
                            // Screen-opening commands need no selected work order and always
                            // report success.
                            Intent intent = new Intent(this, Act_Services.class);
                            startActivity(intent);
                            PlayMediaResponse(cmd, VERIFY_OK);
                            break;

                        case "LIEU YARD":
                        case "LUGAR EN EL PATIO":
                        case "PLACE IN YARD":
                            Button place_yard_btn = findViewById(R.id.w_place_yard);
                            if(activeWOIndex == 0){
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            else{
                                if( ( !place_yard_btn.isEnabled() ) || ( !place_yard_btn.isShown() ) ) {
                                    PlayMediaResponse(cmd, VERIFY_WRONG_WO_STATUS);
                                }
                                else{
                                    selectYard("put");
                                    PlayMediaResponse(cmd, VERIFY_OK);
                                }
                            }
                            break;

                        case "TIRE DE LA YARDA":
                        case "TIREZ DE TRIAGE":
                        case "PULL FROM YARD":
                            Button pull_yard_btn = findViewById(R.id.w_pull_yard);
                            if(activeWOIndex == 0){
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            else{
                                if( ( !pull_yard_btn.isEnabled() ) || ( !pull_yard_btn.isShown() ) ) {
                                    PlayMediaResponse(cmd, VERIFY_WRONG_WO_STATUS);
                                }
                                else{
                                    selectYard("pull");
                                    PlayMediaResponse(cmd, VERIFY_OK);
                                }
                            }
                            break;

                        case "ALLER VERS":
                        case "NAVEGAR A":
                        case "NAVIGATE TO":
                            if(activeWOIndex > 0 ) {
                                openGoogleMapsNavigate();
                                PlayMediaResponse(cmd, VERIFY_OK);
                            }
                            else {
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            break;

                        case "MESSAGERIE":
                        case "MENSAJES":
                        case "MESSAGES":
                            Intent messagingIntent = new Intent(this, Act_Messaging.class);
                            startActivity(messagingIntent);
                            PlayMediaResponse(cmd, VERIFY_OK);
                            break;

                        case "SUPPLÉMENTS":
                        case "EXTRAS":
                            if(activeWOIndex > 0 ) {
                                openWOExtrasDialog();
                                PlayMediaResponse(cmd, VERIFY_OK);
                            }
                            else {
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            break;

                        case "FUEL STOP":
                        case "PARADA POR COMBUSTIBLE":
                        case "ARRÊT CARBURANT":
                            Intent fuelStopIntent = new Intent(this, Act_FuelStop.class);
                            startActivity(fuelStopIntent);
                            PlayMediaResponse(cmd, VERIFY_OK);
                            break;

                        case "GUARDAR":
                        case "SAVE":
                        case "ENREGISTRER":
                            Button save_note_btn = findViewById(R.id.w_note_save);
                            // Saving by voice works only while the note panel's save button is
                            // enabled and shown (the note panel is open).
                            if( ( !save_note_btn.isEnabled() ) || ( !save_note_btn.isShown() ) ) {
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            else{
                                addNoteSave();
                                PlayMediaResponse(cmd, VERIFY_OK);
                            }
                            break;

                        case "LANDFILL":
                        case "DÉCHARGE":
                        case "RELLENO SANITARIO":
                            Button landfill = findViewById(R.id.w_landfill);
                            // Landfill is refused only when its button is disabled; whether the
                            // button is shown is not checked here.
                            if(activeWOIndex == 0 ) {
                                PlayMediaResponse(cmd, VERIFY_NO_WO_SELECTED);
                            }
                            else if(landfill.isEnabled() == false) {
                                PlayMediaResponse(cmd, VERIFY_WRONG_WO_STATUS);
                            }
                            else {
                                landfillBtnClick();
                                PlayMediaResponse(cmd, VERIFY_OK);
                            }
                            break;

                        default:
                            //Add note commands are followed by the text of the note
                            String noteCmd = "";
                            //Length of the note command plus the spaces around it
                            int noteCmdLength = 0;
                            if(cmd.startsWith("ADD NOTE")) {
                                noteCmd = "ADD NOTE";
                                noteCmdLength = 10;
                            }
                            if(cmd.startsWith("AJOUTER UNE NOTE")) {
                                noteCmd = "AJOUTER UNE NOTE";
                                noteCmdLength = 18;
                            }
                            if(cmd.startsWith("AÑADIR NOTA")) {
                                noteCmd = "AÑADIR NOTA";
                                noteCmdLength = 13;
                            }

                            if(noteCmdLength > 0) {
                                if(activeWOIndex == 0) {
                                    PlayMediaResponse(noteCmd, VERIFY_NO_WO_SELECTED);
                                }
                                else {
                                    // Worked example: for "Gizmo add note gate code 42", 5 + 10 =
                                    // 15, and substring(15) of the original-case text is "gate
                                    // code 42". The offset is counted from the start of the text,
                                    // so the note lines up only when the keyword opens the phrase.
                                    // Text no longer than the offset opens the panel with whatever
                                    // it already held.
                                    int noteStart = activationKeyword.length() + noteCmdLength;
                                    // The note is only placed in the panel. It is saved later by
                                    // the save command or the Save button.
                                    addNoteBtnClick(matches.get(i).length() > noteStart ? matches.get(i).substring(noteStart) : "");
                                    PlayMediaResponse(noteCmd, VERIFY_OK);
                                }
                                // This break leaves the switch, so the recognizer is reset and the
                                // method returns like any other handled command.
                                break;
                            }

                            //The keyword was recognized but not the command, try the next result
                            commandNotFound = true;
                            continue;
                    }

                    //A command was handled, ignore the remaining results
                    ResetListeningForVoiceCommands();
                    return;
                }
            }
        }

        if( commandNotFound == true ){
            // The failure is stored as a failed_command activity whose note holds every candidate.
            // The invalid-command clip follows.
            Obj_Activity_Async a = new Obj_Activity_Async(Act_Workorder.this);
            a.actGenerate("failed_command");
            a.note = ListenedForText;
            a.actSaveAsync();
            PlayMediaResponse("INVALID COMMAND", VERIFY_OK);
        }

        ResetListeningForVoiceCommands();
    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    /**
     * Requests the map asynchronously; onMapReady receives it. Only the landscape layout, which
     * holds the w_map fragment, calls this.
     */
    private void startMap() {

        SupportMapFragment supportMapFragment = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.w_map);
        supportMapFragment.getMapAsync(this);
    }

    /**
     * Adds one marker per work order with a non-zero addr_gx, reading addr_gx as latitude and
     * addr_gy as longitude, and labels each with its work-order id. Then it adds the truck marker
     * at the stored position. Every placed point except a zero-latitude truck goes into a bounds
     * builder. Bounds are built only when at least one point was included, since
     * LatLngBounds.Builder.build throws when empty. Without points onMapLoaded is never registered
     * and mapStarted stays false.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng coordinates;
        Integer marker_count = 0;

        if(googleMap == null){ return; }

        this.mMap = googleMap;
        if(TRApp.getMapType().equals("road")) {
            this.mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
        else{
            this.mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
        this.mMap.setOnMarkerClickListener(this.markerOnClick);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // One slot per woActive entry, so marker indexes line up with row indexes. Slot 0 is never
        // filled.
        this.markers = new Marker[this.woActive.length];
/* Add long / lat values from the workorders just loaded */
        for(int k = 1; k < this.woActive.length; k++){
            if (Double.parseDouble(this.woActive[k].addr_gx) != 0.0) {
                coordinates = new LatLng(Double.parseDouble(this.woActive[k].addr_gx), Double.parseDouble(this.woActive[k].addr_gy));
                builder.include(coordinates);
                markers[k] = this.mMap.addMarker(new MarkerOptions()
                        .position(coordinates)
                        .icon(BitmapDescriptorFactory.fromBitmap(makeMarkerIcon(k))));
                // The marker id is stored on the work order so markerOnClick can map a tap back to
                // its row.
                this.woActive[k].marker_id = markers[k].getId();
                marker_count++;
            }
        }

/* Add long / lat values from the truck */
        this.mLatitude = Double.parseDouble(TRApp.getLatitude());
        this.mLongitude = Double.parseDouble(TRApp.getLongitude());
        coordinates = new LatLng(this.mLatitude, this.mLongitude);

        // A zero latitude means no position yet. The truck marker is still added at that point,
        // but it is neither counted nor used to move the camera.
        if (this.mLatitude != 0.0) {
            builder.include(coordinates);
            marker_count++;
            this.mMap.moveCamera(CameraUpdateFactory.newLatLng(coordinates));
        }

        this.trk_marker = this.mMap.addMarker(new MarkerOptions()
                .position(coordinates)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.roll_off)));

        // Zoom 16 is only the starting view. onMapLoaded replaces it with the bounds of all points
        // when any exist.
        this.mMap.moveCamera(CameraUpdateFactory.zoomTo(16));

        if(marker_count > 0) {
            this.bounds = builder.build();
            this.mMap.setOnMapLoadedCallback(this);
        }
    }

    /**
     * Renders the work-order id as a blue label bitmap used as that work order's marker icon.
     */
    private Bitmap makeMarkerIcon(Integer i) {
        IconGenerator iconGen = new IconGenerator(this);
        iconGen.setStyle(IconGenerator.STYLE_BLUE);
        return iconGen.makeIcon(this.woActive[i].workorder_id);
    }

    /**
     * newLatLngBounds needs the map's size, which is known once the map has loaded; 10 is the
     * padding in pixels around the bounds. Setting mapStarted here turns on marker rebuilds and
     * truck moves.
     */
    @Override
    public void onMapLoaded() {
        this.mapStarted = true;
        this.mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(this.bounds, 10));
    }

    /**
     * Removes the previous work-order markers and adds fresh ones for the reloaded list, storing
     * the new marker ids on the new woActive entries. The truck marker and the camera are left
     * alone, and the bounds are not recalculated.
     */
    private void reloadMapMarkers(){
        // The loop walks the old markers array, which may differ in length from the newly loaded
        // woActive.
        for(int k = 1; k < this.markers.length; k++){
            if(this.markers[k] != null && this.markers[k].isVisible()){
                this.markers[k].remove();
            }
        }
        LatLng coordinates;
        this.markers = new Marker[this.woActive.length];

/* Add long / lat values from the workorders just loaded */
        for(int k = 1; k < this.woActive.length; k++) {
            if (Double.parseDouble(this.woActive[k].addr_gx) != 0.0) {
                coordinates = new LatLng(Double.parseDouble(this.woActive[k].addr_gx), Double.parseDouble(this.woActive[k].addr_gy));
                markers[k] = this.mMap.addMarker(new MarkerOptions()
                                                .position(coordinates)
                                                .icon(BitmapDescriptorFactory.fromBitmap(makeMarkerIcon(k))));
                this.woActive[k].marker_id =  markers[k].getId();
            }
        }
    }

    /**
     * The first tick comes after 15000 ms, then one every 2000 ms. Any earlier timer is cancelled
     * first, so repeated resumes do not stack timers.
     */
    private void startWOTimer(){
        if (this.mTimer != null){
            this.mTimer.cancel();
            this.mTimer.purge();
        }
        this.mTimer = new Timer();
        this.mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                woTimerFire();
            }

        }, 15000, 2000);
    }

    /**
     * Runs on the Timer's own thread, so UI work is only requested through handler messages. A
     * refresh is posted on every even tick (about every 4 s) unless the list was scrolled
     * recently. Normal messages are shown when the count reaches 30: counting from 0 with a 15 s
     * start and 2 s period, that is 15 + 29 × 2 = 73 s after the timer starts, then every 60 s.
     */
    private void woTimerFire(){

        this.timerCount++;

        Obj_Message msg = new Obj_Message(this);
        msg.displayNewUrgentMessages();

        Util_Lib lib = new Util_Lib(this.appContext);
        long cur_epoch = lib.dateTimeSQLEpoch(lib.sqlNow());

        // Example: if the list was scrolled 3000 units ago, no refresh is posted even on an even
        // tick. The check resumes once more than 4000 units have passed.
        if( ((cur_epoch - this.WOScrollViewLastMoved) > 4000) && ( (this.timerCount % 2) == 0) ){
            handler.sendEmptyMessage(REFRESH_WOS);
        }

        if( this.timerCount >= 30){
            // Tick 30 is even, so a refresh may be posted on the same tick as the messages.
            handler.sendEmptyMessage(DISPLAY_MSGS);
            this.timerCount = 0;
        }

        if(this.mapStarted) {
            double latitude=0, longitude = 0;
            String lat_string = null, long_string = null;

/* Put these in a try, catch to avoid failing on a missing or malformed position */
            try {
                lat_string = TRApp.getLatitude();
                long_string = TRApp.getLongitude();
                latitude = Double.parseDouble(lat_string);
                longitude = Double.parseDouble(long_string);
            }
            catch (RuntimeException ex){
                //Do nothing - a value that could not be parsed stays at 0
            }

            // If latitude parses but longitude fails, latitude keeps its value and longitude stays
            // 0, which still passes this check. The stored position is written here on the timer
            // thread, and updateTruckLocation reads it later on the main thread.
            if((latitude != 0.0) || (longitude != 0.0)) {
                if (this.mLatitude != latitude || this.mLongitude != longitude) {
                    this.mLatitude = latitude;
                    this.mLongitude = longitude;
                    handler.sendEmptyMessage(TRUCK_UPDATE_LOCATION);
                }
            }
        }
    }

    /**
     * Called by the scroll listener, so every scroll movement pushes the next refresh back. The
     * listener is attached only on API 23 and later, so older devices refresh even while
     * scrolling.
     */
    private void DelayWORefresh(){
        Util_Lib lib = new Util_Lib(this.appContext);
        this.WOScrollViewLastMoved = lib.dateTimeSQLEpoch(lib.sqlNow());
    }

    /**
     * Asks Obj_Message_Async for a new normal message and, when its data_id is positive, shows it
     * with Yes, No and Write Response choices. Yes and No reply through quickRespondToMessageAync.
     * Write Response posts MESSAGE_SEND_NEW, which opens the messaging screen. Nothing is shown
     * while the screen is not active.
     */
    private void displayNormalMessages(){
        if(isActivityActive == false){
            return;
        }
        final Obj_Message_Async msg = new Obj_Message_Async(this);
        msg.displayNewNormalMessages();
        if(msg.data_id > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.message_new);
            builder.setMessage(msg.message);
            builder.setPositiveButton(R.string.respond_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    msg.quickRespondToMessageAync("Yes");
                }
            });
            builder.setNegativeButton(R.string.respond_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    msg.quickRespondToMessageAync("No");
                }
            });
            builder.setNeutralButton(R.string.write_response, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.sendEmptyMessage(MESSAGE_SEND_NEW);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Reached from the Write Response button through the handler.
     */
    private void messageScreenOpen(){
        Intent intent = new Intent(this, Act_Messaging.class);
        startActivity(intent);
    }

    /**
     * Moves the existing truck marker to the stored position. It is reached only after mapStarted
     * is true, which means onMapReady has already created trk_marker.
     */
    private void updateTruckLocation() {
        LatLng coordinates = new LatLng(this.mLatitude, this.mLongitude);
        this.trk_marker.setPosition(coordinates);
    }

    /**
     * Reads the extras list once per activity. selectedItems is sized to match, so
     * openWOExtrasDialog can index it by dialog position.
     */
    private void loadWOExtras(){
        Obj_ExtrasWO et = new Obj_ExtrasWO(this.appContext);
        et.openDB();
        this.et_arr = et.getAllExtrasWO();
        this.selectedItems = new int[this.et_arr.length];
    }

    /**
     * Records a drop in three places: an activity record, the event_dropped flag that keeps this
     * button disabled for the work order in showActionButtons, and a line in the event note. The
     * given button is disabled at once so a second tap cannot record it again. The voice command
     * passes the same button.
     */
    private void cntDropped(View view){
        Obj_Activity_Async a = new Obj_Activity_Async(this);
        a.actGenerate("wo_cnt_dropped");
        a.actSaveAsync();

        woActive[activeWOIndex].event_dropped = 1;
        woActive[activeWOIndex].saveWorkorderEvents();

        woEvents[activeWOIndex].note += "Container Dropped\n";
        woEvents[activeWOIndex].saveEvent();
        showWOProgress();
        view.setEnabled(false);
    }

    /**
     * Same sequence as cntDropped for the serviced step. It uses event_serviced and the "Container
     * Serviced" note line.
     */
    private void cntServiced(View view){
        Obj_Activity_Async a = new Obj_Activity_Async(this);
        a.actGenerate("wo_cnt_serviced");
        a.actSaveAsync();

        woActive[activeWOIndex].event_serviced = 1;
        woActive[activeWOIndex].saveWorkorderEvents();

        woEvents[activeWOIndex].note += "Container Serviced\n";
        woEvents[activeWOIndex].saveEvent();
        showWOProgress();
        view.setEnabled(false);
    }

    /**
     * Shows a single-choice list of all yard names, preselecting the work order's planned yard
     * (source for "pull", destination for "put"), and saves through the handler on OK. The choice
     * travels in TRApp's selected-yard setting, reset to "0" first. That setting changes only when
     * an item is tapped, so OK without a tap saves "0" even though a yard appears selected.
     */
    private void selectYard(final String pull_or_put) {
        final Obj_Yard yrd = new Obj_Yard(appContext);
        int selectedYard;
        int title;

        TRApp.setSelectedYard("0");
        final ArrayList<String> yrdNames = yrd.getAllYardNames();

        CharSequence descrip[] = new CharSequence[yrdNames.size()];
        descrip = yrdNames.toArray(descrip);

        if (pull_or_put.equals("pull")) {
            yrd.yard_id = this.woActive[activeWOIndex].action_src_yard;
            title = R.string.pull_from_yard;
        } else {
            yrd.yard_id = this.woActive[activeWOIndex].action_dst_yard;
            title = R.string.place_in_yard;
        }
        yrd.getYard();
        selectedYard = 0;
        // If a name appears more than once, the last match is preselected. With no match, the
        // first yard is shown as selected.
        for (int i = 0; i < yrdNames.size(); i++) {
            if (yrd.name.equals(yrdNames.get(i))) {
                selectedYard = i;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setSingleChoiceItems(descrip, selectedYard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The tapped name is looked up again to get its id, which is what the save
                        // methods store.
                        Obj_Yard y = new Obj_Yard(appContext);
                        y.name = yrdNames.get(which);
                        y.getYardByName();
                        TRApp.setSelectedYard(y.yard_id.toString());
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (pull_or_put.equals("pull")) {
                            handler.sendEmptyMessage(SAVE_PULL_YARD);
                        } else {
                            handler.sendEmptyMessage(SAVE_PUT_YARD);
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stores the yard chosen in selectYard as sub_type_1 of a wo_pull_yard activity. It also sets
     * event_src_yrd, which keeps the pull button disabled for this work order, adds a note line
     * and disables the button at once.
     */
    private void pullFromYardSave(){
        Obj_Activity_Async a = new Obj_Activity_Async(this);
        a.actGenerate("wo_pull_yard");
        a.sub_type_1 = TRApp.getSelectedYard();
        a.actSaveAsync();

        woActive[activeWOIndex].event_src_yrd = 1;
        woActive[activeWOIndex].saveWorkorderEvents();

        woEvents[activeWOIndex].note += "Pulled from Yard\n";
        woEvents[activeWOIndex].saveEvent();
        showWOProgress();

        Button view = findViewById(R.id.w_pull_yard);
        view.setEnabled(false);
    }

    /**
     * Mirror of pullFromYardSave for placing a container. It uses the wo_put_yard activity,
     * event_dst_yrd and the place-in-yard button.
     */
    private void putInYardSave(){
        Obj_Activity_Async a = new Obj_Activity_Async(this);
        a.actGenerate("wo_put_yard");
        a.sub_type_1 = TRApp.getSelectedYard();
        a.actSaveAsync();

        woActive[activeWOIndex].event_dst_yrd = 1;
        woActive[activeWOIndex].saveWorkorderEvents();

        woEvents[activeWOIndex].note += "Put in Yard\n";
        woEvents[activeWOIndex].saveEvent();
        showWOProgress();

        Button view = findViewById(R.id.w_place_yard);
        view.setEnabled(false);
    }

    /**
     * Lists the extras from et_arr index 1 onward, so dialog position `which` stands for
     * et_arr[which + 1]. All flags are cleared and the dialog opens with nothing checked
     * (checkedItems null), so each opening starts fresh. Cancel keeps no flags because the next
     * opening clears them again.
     */
    private void openWOExtrasDialog(){
        ArrayList<String> extraNames = new ArrayList<>();
        for (int i = 1; i < this.et_arr.length; i++){
            extraNames.add(this.et_arr[i].name);
            this.selectedItems[i - 1] = 0;
        }
        CharSequence descrip[] = new CharSequence[extraNames.size()];
        descrip = extraNames.toArray(descrip);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.extras)
                .setMultiChoiceItems(descrip, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            selectedItems[which] = 1;
                        } else {
                            selectedItems[which] = 0;
                        }
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.sendEmptyMessage(SAVE_WO_EXTRAS);
                    }
                })
                .setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * For each checked flag i, this logs an extra_trash activity with the extra's id and adds the
     * name to the event's extras list and note. It then saves the event and clears the flag.
     * Example: checking the second item sets selectedItems[1], which records et_arr[2]. The event
     * is saved once for each checked extra.
     */
    private void extrasSave(){
        for (int i = 0; i < this.selectedItems.length; i++){

            if(this.selectedItems[i] > 0) {
                Obj_Activity_Async a = new Obj_Activity_Async(this);
                a.actGenerate("extra_trash");
                a.sub_type_1 = String.valueOf(this.et_arr[i + 1].extras_wo_id);
                a.actSaveAsync();

                this.woEvents[activeWOIndex].et.add(this.et_arr[i + 1].name);
                this.woEvents[activeWOIndex].note += this.et_arr[i + 1].name + "\n";
                this.woEvents[activeWOIndex].saveEvent();
                showWOProgress();
                this.selectedItems[i]=0;
            }
        }
    }

    /**
     * Shows the buttons for the selected work order, displays its note, highlights its row,
     * scrolls the row into view and repaints every other row in its status colours. A work order
     * counts as not started when its event action is empty, paused or complete.
     */
    private void setActiveWO(){

        if(this.woEvents[activeWOIndex].action.equals("") ||
                this.woEvents[activeWOIndex].action.equals("paused") ||
                this.woEvents[activeWOIndex].action.equals("complete") ){
            showActionButtons("Active WO Not Started");
            Button start = findViewById(R.id.w_start);

            // This overrides the enabling done in showActionButtons just above. Start is enabled
            // only while no work order is current, so only one can be started at a time.
            if(TRApp.getCurrentWO().equals("0")) {
                start.setEnabled(true);
            }
            else{
                start.setEnabled(false);
            }
        }
        else{
            showActionButtons("Active WO Started");
        }

        int i;
        LinearLayout wo_list = findViewById(R.id.w_list);

        showWOProgress();

        LinearLayout wot = wo_list.findViewById(this.WO_IDS_ARR[0][activeWOIndex]);
        TextView addr = wo_list.findViewById(this.WO_IDS_ARR[1][activeWOIndex]);
        TextView equip = wo_list.findViewById(this.WO_IDS_ARR[2][activeWOIndex]);
        addr.setBackground(getResources().getDrawable(R.drawable.route_stop_list_active));
        equip.setBackground(getResources().getDrawable(R.drawable.route_stop_list_active));

        // The focus request travels up to the ScrollView, which scrolls the row into view.
        // refreshWOScreen relies on this when it skips restoring the old scroll position.
        wot.getParent().requestChildFocus(wot, wot);

        for(i = 1; i < woActive.length; i++){
            if(i != this.activeWOIndex){
                setWOBackground(i);
            }
        }
    }

    /**
     * Shows the active work order's full event note. activeWOIndex must be a loaded row, because
     * index 0 has no event.
     */
    private void showWOProgress(){
        TextView wo_data = findViewById(R.id.w_data);
        wo_data.setText(woEvents[activeWOIndex].note);
    }

    /**
     * Sets button visibility for one of three modes; any other string changes nothing. In started
     * mode, each optional step button (pull yard, dropped, serviced, landfill, place yard) is
     * shown only when its action_* field is non-zero. It is disabled once its event_* field is
     * positive, so a recorded step cannot be started again from its button. The voice commands
     * read this same state.
     */
    private void showActionButtons(String mode){
        Button start = findViewById(R.id.w_start);
        Button pause = findViewById(R.id.w_pause);
        Button cancel = findViewById(R.id.w_cancel);
        Button complete = findViewById(R.id.w_complete);
        Button navigate = findViewById(R.id.w_navigate_btn);
        LinearLayout actionContainer = findViewById(R.id.w_action_container);

        View wo_mastercont = findViewById(R.id.w_master_cont);

        switch (mode){
            case "Active WO Started":
                start.setVisibility(Button.GONE);
                navigate.setVisibility(Button.GONE);
                // Only the landscape layout has the separate start container, so it is shown or
                // hidden only there.
                if(wo_mastercont.getTag().equals("landscape") ){
                    LinearLayout starter_container = findViewById(R.id.w_start_cont);
                    starter_container.setVisibility(LinearLayout.GONE);
                }
                pause.setVisibility(Button.VISIBLE);
                cancel.setVisibility(Button.VISIBLE);
                complete.setVisibility(Button.VISIBLE);
                actionContainer.setVisibility(LinearLayout.VISIBLE);

                Button pull_yard = findViewById(R.id.w_pull_yard);
                if(woActive[activeWOIndex].action_src_yard != 0) {
                    pull_yard.setVisibility(Button.VISIBLE);
                    if(woActive[activeWOIndex].event_src_yrd > 0) {
                        pull_yard.setEnabled(false);
                    }
                    else{
                        pull_yard.setEnabled(true);
                    }
                }else {
                    pull_yard.setVisibility(Button.GONE);
                }

                Button dropped = findViewById(R.id.w_cnt_dropped);
                if(woActive[activeWOIndex].action_drop != 0) {
                    dropped.setVisibility(Button.VISIBLE);
                    if(woActive[activeWOIndex].event_dropped > 0) {
                        dropped.setEnabled(false);
                    }
                    else{
                        dropped.setEnabled(true);
                    }
                }else {
                    dropped.setVisibility(Button.GONE);
                }

                Button serviced = findViewById(R.id.w_cnt_serviced);
                if(woActive[activeWOIndex].action_service != 0) {
                    serviced.setVisibility(Button.VISIBLE);
                    if(woActive[activeWOIndex].event_serviced > 0) {
                        serviced.setEnabled(false);
                    }
                    else{
                        serviced.setEnabled(true);
                    }
                }else {
                    serviced.setVisibility(Button.GONE);
                }

                Button landfill = findViewById(R.id.w_landfill);
                if(woActive[activeWOIndex].action_landfill != 0) {
                    landfill.setVisibility(Button.VISIBLE);
                    if(woActive[activeWOIndex].event_landfill > 0) {
                        landfill.setEnabled(false);
                    }
                    else{
                        landfill.setEnabled(true);
                    }
                }else {
                    landfill.setVisibility(Button.GONE);
                }

                Button place_yard = findViewById(R.id.w_place_yard);
                if(woActive[activeWOIndex].action_dst_yard != 0) {
                    place_yard.setVisibility(Button.VISIBLE);
                    if(woActive[activeWOIndex].event_dst_yrd > 0) {
                        place_yard.setEnabled(false);
                    }
                    else{
                        place_yard.setEnabled(true);
                    }
                }else {
                    place_yard.setVisibility(Button.GONE);
                }
                break;

            case "No Active WO":
                start.setVisibility(Button.VISIBLE);
                navigate.setVisibility(Button.VISIBLE);
                if(wo_mastercont.getTag().equals("landscape") ){
                    LinearLayout starter_container = findViewById(R.id.w_start_cont);
                    starter_container.setVisibility(LinearLayout.VISIBLE);
                }
                pause.setVisibility(Button.GONE);
                cancel.setVisibility(Button.GONE);
                complete.setVisibility(Button.GONE);
                actionContainer.setVisibility(LinearLayout.GONE);
                // With nothing selected, Start and Navigate stay visible but disabled.
                start.setEnabled(false);
                navigate.setEnabled(false);
                break;

            case "Active WO Not Started":
                start.setVisibility(Button.VISIBLE);
    //Hide the navigate button when already navigating to this WO
                double nav_x = Double.parseDouble(woActive[activeWOIndex].addr_gx);
                double nav_y = Double.parseDouble(woActive[activeWOIndex].addr_gy);

                // Exact double comparison works here because navTo_lat and navTo_long were parsed
                // from the same strings in openGoogleMapsNavigate.
                if( (this.navOn) && (nav_x == this.navTo_lat) && (nav_y == this.navTo_long) ){
                    navigate.setVisibility(Button.GONE);
                }else{
                    navigate.setVisibility(Button.VISIBLE);
                }

                if(wo_mastercont.getTag().equals("landscape") ){
                    LinearLayout starter_container = findViewById(R.id.w_start_cont);
                    starter_container.setVisibility(LinearLayout.VISIBLE);
                }
                pause.setVisibility(Button.GONE);
                cancel.setVisibility(Button.GONE);
                complete.setVisibility(Button.GONE);
                actionContainer.setVisibility(LinearLayout.GONE);
                start.setEnabled(true);
                navigate.setEnabled(true);
                break;

            default:
                break;
        }
    }

    /**
     * Reloads today's work orders, loads each one's event, and rebuilds the list as one horizontal
     * row per order. Each row holds an address TextView (4 of 6 weight) and an equipment TextView
     * (2 of 6). The per-row arrays are sized length + 1 and filled from index 1, matching
     * woActive's use from 1. Row colours follow the event action: normal, started or paused, or
     * picked-up for complete (or for no action with completed == 1).
     */
    private void loadWorkorders(){
        DecimalFormat df = new DecimalFormat("####.##");
        Double dflt_size;
        dflt_size=0.0;

        Obj_Workorder wo = new Obj_Workorder(this);
        Obj_WOT woText = new Obj_WOT(this);
        woText.openDB();

        this.woActive = wo.loadTodaysWorkorders();

        LinearLayout wo_list = findViewById(R.id.w_list);
        wo_list.removeAllViews();

        // Three rows of ids (row layout, address view, equipment view), indexed like woActive.
        this.WO_IDS_ARR = new int[3][this.woActive.length+1];
        this.woEvents = new Obj_Event[this.woActive.length+1];

        LinearLayout[] wot = new LinearLayout[this.woActive.length+1];
        TextView[] addr = new TextView[this.woActive.length+1];
        TextView[] equip = new TextView[this.woActive.length+1];

        LinearLayout.LayoutParams row_parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams addr_parms = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT, 4);
        LinearLayout.LayoutParams details_parms = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT, 2);
        StringBuilder wo_data = new StringBuilder();
        String size;
        for(int i = 1; i < this.woActive.length; i++) {
            woEvents[i] = new Obj_Event(this.appContext);
            woEvents[i].workorder_id = Integer.parseInt(this.woActive[i].workorder_id);
            woEvents[i].getEventByWorkorderId();

            wot[i] = new LinearLayout(this);
            wot[i].setOrientation(LinearLayout.HORIZONTAL);
            wot[i].setLayoutParams(row_parms);
            //WOT rows have 6 weights, 4 for the address and 2 for the equipment
            wot[i].setWeightSum(6);

            addr[i] = new TextView(this);
            addr[i].setLayoutParams(addr_parms);

            addr[i].setPadding(4,4,4,0);
            addr[i].setOnClickListener(woOnClick);

            equip[i] = new TextView(this);
            equip[i].setLayoutParams(details_parms);

            equip[i].setPadding(4,4,4,0);
            equip[i].setGravity(Gravity.RIGHT);
            equip[i].setOnClickListener(woOnClick);

            // An action outside these four cases leaves the TextViews with their default look.
            switch(woEvents[i].action){
                case "":
                    if(this.woActive[i].completed == 1){
                        addr[i].setTextAppearance(this.appContext,R.style.route_stop_list_pickedup);
                        addr[i].setBackground(getResources().getDrawable(R.drawable.route_stop_list_pickedup));
                        equip[i].setTextAppearance(this.appContext,R.style.route_stop_list_pickedup);
                        equip[i].setBackground(getResources().getDrawable(R.drawable.route_stop_list_pickedup));
                    }else {
                        addr[i].setTextAppearance(this.appContext, R.style.route_stop_list_normal);
                        addr[i].setBackground(getResources().getDrawable(R.drawable.route_stop_list_item));
                        equip[i].setTextAppearance(this.appContext,R.style.route_stop_list_normal);
                        equip[i].setBackground(getResources().getDrawable(R.drawable.route_stop_list_item));
                    }
                    break;

                case "started":
                    // A started event makes that work order the current one. refreshWOScreen reads
                    // this right after the reload to pick the active row.
                    TRApp.setCurrentWO(this.woActive[i].workorder_id);
                    //Fall through - started WOs are shown like paused ones
                case "paused":
                    addr[i].setTextAppearance(this.appContext,R.style.route_stop_list_not_pu);
                    addr[i].setBackground(getResources().getDrawable(R.drawable.route_stop_list_not_pu));
                    equip[i].setTextAppearance(this.appContext,R.style.route_stop_list_not_pu);
                    equip[i].setBackground(getResources().getDrawable(R.drawable.route_stop_list_not_pu));
                    break;

                case "complete":
                    addr[i].setTextAppearance(this.appContext,R.style.route_stop_list_pickedup);
                    addr[i].setBackground(getResources().getDrawable(R.drawable.route_stop_list_pickedup));
                    equip[i].setTextAppearance(this.appContext,R.style.route_stop_list_pickedup);
                    equip[i].setBackground(getResources().getDrawable(R.drawable.route_stop_list_pickedup));
                    break;
            }

            wo_data.setLength(0);
            // Example address text: "120) - North Depot", then the attention line if present, then
            // "5 Elm St, Springfield", then the work-order note with each <br> turned into a
            // newline.
            wo_data.append(this.woActive[i].customer_id).append(") - ").append(this.woActive[i].name).append("\n");
            if(!this.woActive[i].addr_attn.equals("")){
                wo_data.append(this.woActive[i].addr_attn).append("\n");
            }
            wo_data.append(this.woActive[i].addr_street).append(", ").append(this.woActive[i].addr_city).append("\n");
            wo_data.append(this.woActive[i].note.replaceAll("<br>","\n"));
            addr[i].setText(wo_data.toString());

            wo_data.setLength(0);
            wo_data.append("WO# ").append(this.woActive[i].workorder_id).append("\n");
            wo_data.append(this.woActive[i].action_name).append("\n");

            if(this.woActive[i].action_drop == 1) {
                if(this.woActive[i].cnt_size.equals("")){
                    // cnt_yards is stored in hundredths: "3000" becomes 30 and shows as "30YRD",
                    // and "1250" shows as "12.5YRD". The pattern prints at most two decimals and
                    // no trailing zeros. A non-empty cnt_size is shown as it is instead.
                    dflt_size = Double.parseDouble(this.woActive[i].cnt_yards)/100;
                    size = df.format(dflt_size) + "YRD\n";
                }else{
                    size = this.woActive[i].cnt_size + "\n";
                }
                wo_data.append("Drop ").append(this.woActive[i].cnt_serial).append("\n");
                wo_data.append(wo.containerTypeGet(Integer.parseInt(this.woActive[i].cnt_type))).append(" ");
                wo_data.append(size).append("\n");
            }

            if(this.woActive[i].action_service == 1) {
                // The serviced container uses the cnt2_* fields with the same size rule as the
                // drop container.
                if(this.woActive[i].cnt2_size.equals("")){
                    dflt_size = Double.parseDouble(this.woActive[i].cnt2_yards)/100;
                    size = df.format(dflt_size) + "YRD\n";
                }else{
                    size = this.woActive[i].cnt2_size + "\n";
                }
                wo_data.append("Service ").append(this.woActive[i].cnt2_serial).append("\n");
                wo_data.append(wo.containerTypeGet(Integer.parseInt(this.woActive[i].cnt2_type))).append(" ");
                wo_data.append(size);
            }
            equip[i].setText(wo_data.toString());

            // New ids on every load. Lookups through WO_IDS_ARR only work against the rows built
            // by this call.
            this.WO_IDS_ARR[0][i] = TRApp.generateViewId();
            wot[i].setId(this.WO_IDS_ARR[0][i]);
            this.WO_IDS_ARR[1][i] = TRApp.generateViewId();
            addr[i].setId(this.WO_IDS_ARR[1][i]);
            this.WO_IDS_ARR[2][i] = TRApp.generateViewId();
            equip[i].setId(this.WO_IDS_ARR[2][i]);

            wot[i].addView(addr[i]);
            wot[i].addView(equip[i]);
            wo_list.addView(wot[i]);
        }
        woText.closeDB();
    }

    /**
     * Moves the selection by one row and returns true, or returns false at either end. With 5 rows
     * (woActive.length 6), "next" from no selection picks row 1 and fails at row 5. "previous"
     * works only from row 2 up, so it fails from row 1 or from no selection. Any other string
     * returns false.
     */
    private boolean selectNextOrPrevWO(String next_or_prev){
        switch(next_or_prev){
            case "next":
                if(activeWOIndex < woActive.length - 1) {
                    if (activeWOIndex > 0) {
                        setWOBackground(activeWOIndex);
                    }
                    activeWOIndex ++;
                    setActiveWO();
                    return true;
                }
                break;

            case "previous":
                if(activeWOIndex > 1) {
                    setWOBackground(activeWOIndex);
                    activeWOIndex --;
                    setActiveWO();
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Puts row wo_idx back to its status colours using the same rules as loadWorkorders. Indexes
     * at or beyond woEvents.length are left unpainted.
     */
    private void setWOBackground(int wo_idx){
        LinearLayout wo_list = findViewById(R.id.w_list);
        TextView addr = wo_list.findViewById(this.WO_IDS_ARR[1][wo_idx]);
        TextView equip = wo_list.findViewById(this.WO_IDS_ARR[2][wo_idx]);
        if(wo_idx < woEvents.length) {
            switch (woEvents[wo_idx].action) {
                case "":
                    if(woActive[wo_idx].completed == 1) {
                        addr.setTextAppearance(this.appContext,R.style.route_stop_list_pickedup);
                        addr.setBackground(getResources().getDrawable(R.drawable.route_stop_list_pickedup));
                        equip.setTextAppearance(this.appContext,R.style.route_stop_list_pickedup);
                        equip.setBackground(getResources().getDrawable(R.drawable.route_stop_list_pickedup));
                    }else {
                        addr.setTextAppearance(this.appContext,R.style.route_stop_list_normal);
                        addr.setBackground(getResources().getDrawable(R.drawable.route_stop_list_item));
                        equip.setTextAppearance(this.appContext,R.style.route_stop_list_normal);
                        equip.setBackground(getResources().getDrawable(R.drawable.route_stop_list_item));
                    }
                    break;

                case "started":
                case "paused":
                    addr.setTextAppearance(this.appContext,R.style.route_stop_list_not_pu);
                    addr.setBackground(getResources().getDrawable(R.drawable.route_stop_list_not_pu));
                    equip.setTextAppearance(this.appContext,R.style.route_stop_list_not_pu);
                    equip.setBackground(getResources().getDrawable(R.drawable.route_stop_list_not_pu));
                    break;

                case "complete":
                    addr.setTextAppearance(this.appContext,R.style.route_stop_list_pickedup);
                    addr.setBackground(getResources().getDrawable(R.drawable.route_stop_list_pickedup));
                    equip.setTextAppearance(this.appContext,R.style.route_stop_list_pickedup);
                    equip.setBackground(getResources().getDrawable(R.drawable.route_stop_list_pickedup));
                    break;
            }
        }
    }

    /**
     * Opens a dialog to record a container change. The radio group is shown for action "2" or "3",
     * or when the work order both drops and services; otherwise it is hidden. Its second option is
     * relabelled "Empty NewSite" for action 2, "Empty Yard" for action 3 and "Empty" otherwise.
     */
    private void changeContainerBtnClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView= getLayoutInflater().inflate(R.layout.wo_chg_container_dialog,null);
        if ( (this.woActive[activeWOIndex].action.equals("2") || this.woActive[activeWOIndex].action.equals("3")) ||
                ( (this.woActive[activeWOIndex].action_drop != 0) && (this.woActive[activeWOIndex].action_service != 0) )){

            RadioButton remove_btn = dialogView.findViewById(R.id.chg_cnt_lbl_2);
            if(this.woActive[activeWOIndex].action.equals("2")) {
                remove_btn.setText("Empty NewSite");
            } else if (this.woActive[activeWOIndex].action.equals("3")) {
                remove_btn.setText("Empty Yard");
            } else {
                remove_btn.setText("Empty");
            }
        }else{
            RadioGroup cnt_multiOpts = dialogView.findViewById(R.id.chg_cnt_multi_opts);
            cnt_multiOpts.setVisibility(RadioGroup.GONE);
        }
        builder.setTitle(this.appContext.getResources().getString(R.string.change_container));
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String note = "";
                // The radio choice is read only for action "2" or "3". The checked second option
                // adds its label, otherwise "Drop " is added, and the new container text follows.
                // Example: action "3", second option checked, text "C-12" gives "Empty Yard C-12".
                // For other actions the note is just the typed text.
                if(woActive[activeWOIndex].action.equals("2") || woActive[activeWOIndex].action.equals("3")) {
                    RadioButton cnt_off_btn = dialogView.findViewById(R.id.chg_cnt_lbl_2);
                    if (cnt_off_btn.isChecked()) {
                        note += cnt_off_btn.getText() + " ";
                    }else{
                        note += "Drop ";
                    }
                }

                EditText new_cnt = dialogView.findViewById(R.id.chg_cnt_new_cnt);
                note += new_cnt.getText();

                changeContainerSave(note);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Logs a wo_cnt_change activity and adds "Cnt Chg: " plus the note to the event, e.g. "Cnt
     * Chg: Drop C-12". Reached from the dialog's Save button with activeWOIndex still pointing at
     * the selected row.
     */
    private void changeContainerSave(String note){
        Obj_Activity_Async a = new Obj_Activity_Async(Act_Workorder.this);
        a.actGenerate("wo_cnt_change");
        a.note = note;
        a.actSaveAsync();

        woEvents[activeWOIndex].note += "Cnt Chg: " + a.note + "\n";
        woEvents[activeWOIndex].saveEvent();
        showWOProgress();

        TextView wo_data = findViewById(R.id.w_data);
        wo_data.setText(woEvents[activeWOIndex].note);
    }

    /**
     * Opens the note panel. Disabling the Add Note button keeps the panel from being opened twice.
     * A non-empty note, as passed by the voice command, fills the text box; an empty one leaves
     * any earlier text in place.
     */
    private void addNoteBtnClick(String note) {
        RelativeLayout note_cont = findViewById(R.id.w_note_cont);
        note_cont.setVisibility(RelativeLayout.VISIBLE);

        Button add = findViewById(R.id.w_add_note);
        add.setEnabled(false);

        if(!note.equals("")) {
            EditText notetxt = findViewById(R.id.w_note_text);
            notetxt.setText(note);
        }
    }

    /**
     * Throws away the typed text, closes the panel and enables Add Note again without saving
     * anything.
     */
    private void addNoteCancel() {
        EditText notetxt = findViewById(R.id.w_note_text);
        notetxt.setText("");

        Button add = findViewById(R.id.w_add_note);
        add.setEnabled(true);

        RelativeLayout note_cont = findViewById(R.id.w_note_cont);
        note_cont.setVisibility(RelativeLayout.GONE);
    }

    /**
     * An empty note returns early and leaves the panel open. Otherwise the text has non-ASCII
     * characters stripped, is logged as a wo_note activity and is added to the event note as
     * "Note: ...". The panel is then cleared and closed.
     */
    private void addNoteSave() {
        Util_Lib u = new Util_Lib(this.appContext);
        EditText notetxt = findViewById(R.id.w_note_text);
        if(notetxt.getText().toString().equals("")){
            return;
        }

        Obj_Activity_Async a = new Obj_Activity_Async(Act_Workorder.this);
        a.actGenerate("wo_note");
        a.note = u.stripNonAscii(notetxt.getText().toString());
        a.actSaveAsync();

        woEvents[activeWOIndex].note += "Note: " + a.note + "\n";
        woEvents[activeWOIndex].saveEvent();
        showWOProgress();

        TextView wo_data = findViewById(R.id.w_data);
        wo_data.setText(woEvents[activeWOIndex].note);

        notetxt.setText("");

        Button add = findViewById(R.id.w_add_note);
        add.setEnabled(true);

        RelativeLayout note_cont = findViewById(R.id.w_note_cont);
        note_cont.setVisibility(RelativeLayout.GONE);
    }

    /**
     * Requests each missing permission separately, all with request code 0, and the answers are
     * not handled here. Requesting is asynchronous, so the camera check right after still sees the
     * old state; on first use the picture starts only on a later tap after access is granted. The
     * camera app writes the full image to picUri, and onActivityResult(TAKE_PICTURE) processes it.
     */
    private void takePictureBtnClick() {

        Util_Lib lib = new Util_Lib(this);
        Util_GlobalSettings GS = new Util_GlobalSettings(this);

        if ( !lib.checkPermissionCamera(this.appContext)){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},0);
        }
        if ( !lib.checkPermissionWriteStorage(this.appContext)){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
        }
        if ( !lib.checkPermissionReadStorage(this.appContext)){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},0);
        }

        if ( lib.checkPermissionCamera(this.appContext)){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if( intent.resolveActivity(getPackageManager()) != null) {
                //Create a file to store the picture
                try {
                    picUri = lib.createImageFile();
                } catch (IOException ex) {
                    Log.e("Take Picture Failed", ex.getMessage());
                }

                // Without a file to write to, the camera is not started at all.
                if (picUri != null) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, picUri);
                    startActivityForResult(intent, TAKE_PICTURE);
                }
            }
        }
    }

    /**
     * Sets the LandfillForWO setting for the landfill screen and waits for its result under
     * ACT_LANDFILL, where the setting is cleared again.
     */
    private void landfillBtnClick() {
        Util_GlobalSettings GS = new Util_GlobalSettings(this);
        GS.setGlobalSetting("LandfillForWO", "true");
        Intent intent = new Intent(this, Act_Landfill.class);
        startActivityForResult(intent, ACT_LANDFILL);
    }

    /**
     * Calls markWOUnCompleted, sets the event action to started, makes this work order the current
     * one and shows the started buttons. If navigation was already on, navigation is sent to this
     * work order's address.
     */
    private void workorderStartBtnClick() {
        woActive[activeWOIndex].markWOUnCompleted();
        woEvents[activeWOIndex].action = "started";
        woEvents[activeWOIndex].saveEvent();
        TRApp.setCurrentWO(woActive[activeWOIndex].workorder_id);
        showActionButtons("Active WO Started");
        Obj_Activity_Async a = new Obj_Activity_Async(this);
        a.actGenerate("wo_start");
        a.actSaveAsync();

    /* When navigation is on, navigate to the work order just started */
        if (this.navOn){
            this.openGoogleMapsNavigate();
        }
    }

    /**
     * Pause, cancel and complete each finish with the current work order set to "0" and
     * activeWOIndex set to 0. The row is repainted before the index is cleared, while it still
     * points at that row. Afterwards no row is selected and Start can be enabled for any row.
     */
    private void workorderPauseBtnClick() {
        woEvents[activeWOIndex].action = "paused";
        woEvents[activeWOIndex].saveEvent();

        Obj_Activity_Async a = new Obj_Activity_Async(Act_Workorder.this);
        a.actGenerate("wo_pause");
        a.actSaveAsync();

        setWOBackground(activeWOIndex);
        showActionButtons("No Active WO");
        TRApp.setCurrentWO("0");
        activeWOIndex=0;
    }

    /**
     * Cancel clears the event action to empty, so the row goes back to its normal look, or to
     * picked up when completed is 1.
     */
    private void workorderCancelBtnClick() {
        woEvents[activeWOIndex].action = "";
        woEvents[activeWOIndex].saveEvent();

        Obj_Activity_Async a = new Obj_Activity_Async(Act_Workorder.this);
        a.actGenerate("wo_cancel");
        a.actSaveAsync();

        setWOBackground(activeWOIndex);
        showActionButtons("No Active WO");
        TRApp.setCurrentWO("0");
        activeWOIndex=0;
    }

    /**
     * Sets completed in memory and calls markWOCompleted, so the row is drawn as picked up now and
     * after later reloads that use completed.
     */
    private void workorderCompleteBtnClick() {
        woEvents[activeWOIndex].action = "complete";
        woEvents[activeWOIndex].saveEvent();
        Obj_Activity_Async a = new Obj_Activity_Async(Act_Workorder.this);
        a.actGenerate("wo_complete");
        a.actSaveAsync();

        woActive[activeWOIndex].completed = 1;
        woActive[activeWOIndex].markWOCompleted();
        setWOBackground(activeWOIndex);
        showActionButtons("No Active WO");
        TRApp.setCurrentWO("0");
        activeWOIndex=0;
    }

    /**
     * Moves on to role selection. finish removes this screen, which cannot be left with the back
     * key.
     */
    private void doneWorkordersBtnClick() {
        Intent intent = new Intent(this, Act_RoleSelection.class);
        startActivity(intent);
        finish();
    }
    
    /**
     * Sends the work order's coordinates to the Google Maps app as a google.navigation:q=lat,lng
     * intent. Nothing happens when addr_gx is 0, or when navigation to the same point is already
     * on. FLAG_ACTIVITY_LAUNCH_ADJACENT asks for the adjacent window in split-screen.
     */
    private void openGoogleMapsNavigate(){
        double nav_x = Double.parseDouble(woActive[activeWOIndex].addr_gx);
        double nav_y = Double.parseDouble(woActive[activeWOIndex].addr_gy);

        if(nav_x != 0) {

            if ( !this.navOn || (nav_x != this.navTo_lat) || (nav_y != this.navTo_long) ){

                this.navTo_lat = nav_x;
                this.navTo_long = nav_y;
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + woActive[activeWOIndex].addr_gx + "," + woActive[activeWOIndex].addr_gy);/* where latitude and longitude are the destination point coordinates*/
                Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, gmmIntentUri);

                mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
                // setPackage restricts the intent to the Maps app, so resolveActivity returns null
                // when that app is not installed and navigation is not started.
                mapIntent.setPackage("com.google.android.apps.maps");

        /* Only start navigation when Google Maps can handle the intent */
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    this.navOn = true;

                    Button nav = findViewById(R.id.w_navigate_off_btn);
                    nav.setVisibility(Button.VISIBLE);
                    nav = findViewById(R.id.w_navigate_btn);
                    nav.setVisibility(Button.GONE);

                    this.startActivity(mapIntent);
                }
            }
        }
    }

    /**
     * Clears the navigation state, so the next navigate request is sent even for the same point,
     * and hides the stop-navigation button.
     */
    private void disableGoogleMapsNavigate(){
        /* We're done navigating */
        this.navOn = false;
        this.navTo_lat = 0.0;
        this.navTo_long = 0.0;

        Button nav = findViewById(R.id.w_navigate_off_btn);
        nav.setVisibility(Button.INVISIBLE);
        nav = findViewById(R.id.w_navigate_btn);
        nav.setVisibility(Button.GONE);
    }

    /**
     * Wires each fixed button once, at creation. Complete goes through the handler like the voice
     * command; the other buttons call their methods directly. Row click handlers are set in
     * loadWorkorders instead, because rows are rebuilt on every refresh.
     */
    private void bindOnClicks(){
        Button chg_cnt = findViewById(R.id.w_change_container);
        chg_cnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeContainerBtnClick();
            }
        });

        Button add_note = findViewById(R.id.w_add_note);
        add_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNoteBtnClick("");
            }
        });

        Button pic = findViewById(R.id.w_take_picture);
        pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePictureBtnClick();
            }
        });

        Button landfill = findViewById(R.id.w_landfill);
        landfill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                landfillBtnClick();
            }
        });

        Button start = findViewById(R.id.w_start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workorderStartBtnClick();
            }
        });

        Button pause = findViewById(R.id.w_pause);
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workorderPauseBtnClick();
            }
        });

        Button cancel = findViewById(R.id.w_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workorderCancelBtnClick();
            }
        });

        Button complete = findViewById(R.id.w_complete);
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(COMPLETE_WO);
            }
        });

        Button done = findViewById(R.id.w_complete_btn);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneWorkordersBtnClick();
            }
        });

        Button save_btn = findViewById(R.id.w_note_save);
        save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNoteSave();
            }
        });

        Button cancel_btn = findViewById(R.id.w_note_cancel);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNoteCancel();
            }
        });
        Button extra_btn = findViewById(R.id.w_extras_button);
        extra_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWOExtrasDialog();
            }
        });
        Button pull_yard = findViewById(R.id.w_pull_yard);
        pull_yard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectYard("pull");
            }
        });

        Button dropped = findViewById(R.id.w_cnt_dropped);
        dropped.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cntDropped(v);
            }
        });

        Button serviced = findViewById(R.id.w_cnt_serviced);
        serviced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cntServiced(v);
            }
        });

        Button place_yard = findViewById(R.id.w_place_yard);
        place_yard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectYard("put");
            }
        });

        Button gmaps = findViewById(R.id.w_navigate_btn);
        gmaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGoogleMapsNavigate();
            }
        });

        Button nonav_btn = findViewById(R.id.w_navigate_off_btn);
        nonav_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableGoogleMapsNavigate();
            }
        });

        // w_data starts blank until a work order is selected.
        TextView wo_data = findViewById(R.id.w_data);
        wo_data.setText("");
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            ScrollView sv = findViewById(R.id.w_scrollview);
            sv.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldscrollX, int oldscrollY) {
                    DelayWORefresh();
                }
            });
        }
    }

//Save and restore state across screen rotation
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // activeWOIndex is saved as a plain index. onRestoreInstanceState calls refreshWOScreen,
        // which turns it back into a work-order id using the list loaded in onCreate before
        // reloading.
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putParcelable("picUri", this.picUri);

        //navOn tells whether navigation is active, navTo_lat and navTo_long hold its destination
        savedInstanceState.putBoolean("navOn", this.navOn);
        savedInstanceState.putDouble("navTo_lat", this.navTo_lat);
        savedInstanceState.putDouble("navTo_long", this.navTo_long);

        savedInstanceState.putInt("activeWOIndex", activeWOIndex);
    }

    /**
     * Runs after onStart, so the list built in onCreate is already in place when refreshWOScreen
     * maps the restored index. The navigation buttons are set from the restored navOn.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.picUri = savedInstanceState.getParcelable("picUri");
        this.navOn = savedInstanceState.getBoolean("navOn");
        this.navTo_lat = savedInstanceState.getDouble("navTo_lat");
        this.navTo_long = savedInstanceState.getDouble("navTo_long");
        this.activeWOIndex = savedInstanceState.getInt("activeWOIndex");

        Button nav_off = findViewById(R.id.w_navigate_off_btn);
        Button nav_on = findViewById(R.id.w_navigate_btn);
        if(this.navOn){
            nav_off.setVisibility(Button.VISIBLE);
            nav_on.setVisibility(Button.GONE);
        }else{
            nav_off.setVisibility(Button.INVISIBLE);
            nav_on.setVisibility(Button.VISIBLE);
        }

        this.refreshWOScreen();
    }

    /**
     * Inflates the menu and keeps it so the voice items can be updated later. The map-type item is
     * hidden outside the landscape layout, which has no map.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_act_workorder, menu);
        this.woMenu = menu;

        View wo_mastercont = findViewById(R.id.w_master_cont);
        if(!wo_mastercont.getTag().equals("landscape") ){
            //Remove map type menu item since we won't see a map in the working portion
            menu.findItem(R.id.w_map_type).setVisible(false);
        }
        SetVoiceCommandMenuOptions();
        return true;
    }

    /**
     * Shows exactly one item of each enable/disable pair. The audible-response pair is hidden
     * entirely while voice commands are off.
     */
    private void SetVoiceCommandMenuOptions(){
        MenuItem enableVoice, disableVoice, enableAudibleResponses, disableAudibleResponses;
        enableVoice = this.woMenu.findItem(R.id.menu_wo_enable_voice_commands);
        disableVoice = this.woMenu.findItem(R.id.menu_wo_disable_voice_commands);
        enableAudibleResponses = this.woMenu.findItem(R.id.menu_wo_enable_audible_responses);
        disableAudibleResponses = this.woMenu.findItem(R.id.menu_wo_disable_audible_responses);

        if(TRApp.getVoiceCommand().equals("true")){
            enableVoice.setVisible(false);
            disableVoice.setVisible(true);

            if(TRApp.getAudibleResponse().equals("true")){
                enableAudibleResponses.setVisible(false);
                disableAudibleResponses.setVisible(true);
            }
            else{
                enableAudibleResponses.setVisible(true);
                disableAudibleResponses.setVisible(false);
            }
        }else{
            enableVoice.setVisible(true);
            disableVoice.setVisible(false);
            enableAudibleResponses.setVisible(false);
            disableAudibleResponses.setVisible(false);
        }
    }

    /**
     * The stored setting alternates between "road" and "satellite". Satellite uses the hybrid map
     * type, and onMapReady treats any value other than "road" the same way. The setting is stored
     * even when no map exists yet.
     */
    private void toggleMapType(){
        if(TRApp.getMapType().equals("road")){
            TRApp.setMapType("satellite");
            if(mMap != null){
                mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }
        }else{
            TRApp.setMapType("road");
            if(mMap != null) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
    }
    /**
     * Settings is tested in its own if, outside the else-if chain that follows. Enabling voice
     * calls checkForVoicePermissions and starts listening at once. Disabling stops the recognizer
     * only if voice was on. Every branch ends by refreshing the voice menu items, and all items
     * fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, Act_Settings.class);
            startActivity(intent);
        }
        if (id == R.id.menu_services) {
            Intent intent = new Intent(this, Act_Services.class);
            startActivity(intent);
        } else if(id == R.id.menu_messaging) {
            Intent intent = new Intent(this, Act_Messaging.class);
            startActivity(intent);
        }
        else if(id == R.id.menu_wo_enable_voice_commands) {
            Util_Lib lib = new Util_Lib(this.appContext);
            lib.checkForVoicePermissions(this.appContext, this);

            TRApp.setVoiceCommand("true");
            startListeningForVoiceCommands();
            SetVoiceCommandMenuOptions();
        }
        else if(id == R.id.menu_wo_disable_voice_commands) {
            if(TRApp.getVoiceCommand().equals("true")) {
                stopListeningForVoiceCommands();
            }
            TRApp.setVoiceCommand("false");
            SetVoiceCommandMenuOptions();
        }
        else if(id == R.id.menu_wo_enable_audible_responses) {
            TRApp.setAudibleResponse("true");
            SetVoiceCommandMenuOptions();
        }
        else if(id == R.id.menu_wo_disable_audible_responses) {
            TRApp.setAudibleResponse("false");
            SetVoiceCommandMenuOptions();
        }
        else if(id == R.id.w_map_type){
            toggleMapType();
        }
        return super.onOptionsItemSelected(item);
    }
}
