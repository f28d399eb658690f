/*
 * Gathers helpers used across the app: network checks that honour the wifi-only settings,
 * permission checks and requests, reading a whole stream into a string, building a content URI for
 * a new photo file, and converting between the 'yyyy-MM-dd HH:mm:ss' text kept in SQLite and epoch
 * milliseconds. sqlNow and dateTimeSQLEpoch share that format and the device time zone, so a value
 * written by one reads back through the other to the same second. sqlNowEST uses a fixed zone, so
 * parsing its text gives a different instant whenever the device is set to another zone.
 */
package com.norrara.teleroute11;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Util_Lib {

    public Util_Lib(Context passedContext) {
        this.appContext = passedContext;
    }

    private Context appContext;
    public String mCurrentPhotoPath;

    /**
     * A network that is still connecting counts as up. When TRApp's wifi-only setting is the exact
     * text "true", a mobile-data connection reports false; any other value, including "True",
     * allows every network type.
     */
    public boolean isConnected(){
        ConnectivityManager connMgr = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean showConnected = false;
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            showConnected = true;
            // If wifi only, but not connected to wifi, return not connected.
            if(TRApp.getWifiOnly().equals("true") && (networkInfo.getType() != ConnectivityManager.TYPE_WIFI)){
                showConnected = false;
            }
        }
        return showConnected;
    }

    /**
     * Same test as isConnected but governed by the separate images setting, so images can be
     * limited to wifi while other data still goes over mobile.
     */
    public boolean isConnectedImages(){
        ConnectivityManager connMgr = (ConnectivityManager)
                appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        boolean showConnected = false;
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            showConnected = true;
            // If wifi only, but not connected to wifi, return not connected.
            if(TRApp.getWifiImgOnly().equals("true") && (networkInfo.getType() != ConnectivityManager.TYPE_WIFI)){
                showConnected = false;
            }
        }
        return showConnected;
    }

    /**
     * Asks only when the permission is not yet granted; the answer arrives later in the activity's
     * onRequestPermissionsResult with request code 0, so this method returns before the user
     * decides.
     */
    public void checkForVoicePermissions(Context passedContext, Activity activity) {
        if (ContextCompat.checkSelfPermission(passedContext, android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            // request permission from the user.
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.RECORD_AUDIO}, 0);
        }
    }

    // Permission checks
    public boolean checkPermissionRecordAudio(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionCamera(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionWriteStorage(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionReadStorage(Context context) {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reads one char at a time until end of stream, so it blocks until the sender closes the
     * stream. On an IOException any text read so far is dropped and the empty string is returned.
     */
    public String readDataFromBuffer(BufferedReader buffReader){
        StringBuilder result = new StringBuilder();
        try {
            int inputChar = 0;

            while ((inputChar = buffReader.read()) != -1) {
                result.append((char) inputChar);
            }
            return result.toString();
        } catch (IOException x) {
            return "";
        }
    }

    /**
     * Builds only a file name and a content URI; no file is written here. The name is JPEG_ plus
     * the local date and time to the second, so a shot at 14:05:09 ends in _140509.jpg and two
     * calls in the same second give the same file. getUriForFile throws IllegalArgumentException
     * unless the authority and the pictures directory match the app's FileProvider setup.
     */
    public Uri createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(new Date());
        String imageFileName = "JPEG_" + timeStamp + ".jpg";

        // Image goes in the app-specific pictures directory
        File storageDir = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, imageFileName);

        return FileProvider.getUriForFile(appContext,
            "com.norrara.teleroute11.fileprovider", image);
    }

    /**
     * Reads fixed positions: year 0-4, month 5-7, day 8-10, hour 11-13, minute 14-16, and seconds
     * from 17 to the end. For input ending "-03-07 14:05:09" this gives month index 2, hour 14 and
     * second 9, read in the device's default zone. Shorter or empty strings throw
     * StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public long dateTimeSQLEpoch(String sqlDateTime){
        // Convert 'YYYY-MM-DD HH:MM:SS' to epoch in milliseconds
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR,Integer.parseInt(sqlDateTime.substring(0, 4)));
        // Calendar months are zero-based
        c.set(Calendar.MONTH,Integer.parseInt(sqlDateTime.substring(5, 7)) - 1);
        c.set(Calendar.DAY_OF_MONTH,Integer.parseInt(sqlDateTime.substring(8,10)));
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(sqlDateTime.substring(11,13)));
        c.set(Calendar.MINUTE,Integer.parseInt(sqlDateTime.substring(14,16)));
        c.set(Calendar.SECOND,Integer.parseInt(sqlDateTime.substring(17)));

        return c.getTimeInMillis();
    }

    /**
     * Uses a 24-hour clock, so 2:05 PM gives "14:05".
     */
    public String tmeNow() {
        Date now = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        return simpleDateFormat.format(now);
    }

    /**
     * Uses the device time zone; the 19-character result is what dateTimeSQLEpoch parses and what
     * the CHAR(19) time columns hold.
     */
    public String sqlNow(){
        Date now = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(now);
    }

    public String sqlNowEST(){
        Date now = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Fixed zone, so the result is the same whatever zone the device is set to.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        return simpleDateFormat.format(now);
    }

    public String stripNonAscii(String inStr) {
        // Strip non-ascii characters from a string
        return inStr.replaceAll("[^\\x00-\\x7F]", "");
    }
}
