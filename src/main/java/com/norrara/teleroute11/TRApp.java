/*
 * Keeps app-wide state: a static application context, a view-id counter, crash-report setup, and a
 * set of string settings each mirrored between a static field and Util_GlobalSettings. onCreate
 * stores the context, and every accessor that touches Util_GlobalSettings or Util_Lib uses it, so
 * they rely on onCreate having run. Getters load lazily. While a field still holds its starting
 * sentinel, the getter reads the stored setting and falls back to a default when that comes back
 * empty. Setters update the field and write the setting straight away.
 */
package com.norrara.teleroute11;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * ACRA sends crash reports over HTTP as JSON to the form URI given here.
 */
@ReportsCrashes(
        formUri = "https://crash-reports.example/acra_monitoring/acra.php",
        reportType = HttpSender.Type.JSON
)
public class TRApp extends MultiDexApplication{
    /**
     * Set only in onCreate and null before that. The static accessors pass it directly to
     * Util_GlobalSettings and Util_Lib.
     */
    private static Context appContext;

    /**
     * When true, isLogging returns true without reading the stored start time.
     */
    public static Boolean DEBUG_VERSION = false;

    /**
     * These fields, down to lastLocationActivityDate apart from trUrl, cache stored settings. Each
     * one starts at the value its getter treats as not loaded: "0" or "" for most, "1" for
     * screenLock, and "0.0" for latitude and longitude.
     */
    private static String haulerId = "0";
    /**
     * Base link plus hauler id. getTRUrl rebuilds it when its tail stops matching haulerId.
     */
    private static String trUrl = "https://tracking.example/watch.php?hid=";
    private static String licNum = "0";
    private static String wifiOnly = "";
    private static String wifiImgOnly = "";
    private static String latitude = "0.0";
    private static String longitude = "0.0";
    private static String uom = "";
    private static String picPrompt = "";
    private static String puSusEnd = "";
    private static String notesPosition = "";
    private static String mode = "";
    private static String currentLink = "0";
    private static String currentRoute = "0";
    private static String currentTruck = "0";
    private static String currentDriver = "0";
    private static String currentWO = "0";
    private static String myRoutes = "";
    private static String screenLock = "1";
    private static String hideMoveStop = "";
    private static String autoLogoutAfterComplete = "";
    private static String voiceCommand = "";
    private static String audibleResponse = "";
    private static String mapType = "";
    private static String dataDate = "";
    private static String lastChangeUpdate = "";
    private static String resumedSession = "";
    private static String lastLocationActivityDate = "";

    public static String appVersion = "1.1.080";

    /**
     * Next id for generateViewId. It starts at 1 and changes only through compareAndSet.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    @Override
    public void onCreate() {
        // ACRA is set up before super.onCreate, ahead of the rest of start-up.
        ACRA.init(this);
        super.onCreate();
        // Stored statically so the static accessors can reach a context without an instance.
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Hands out ids from 1 up to 0x00FFFFFF, then wraps. The loop reads the counter and computes
     * the next value, but returns only if compareAndSet succeeds. Of two threads that read the
     * same value, only one gets it; the other reads again and takes the next one. Example: with
     * the counter at 0x00FFFFFF, the call returns 0x00FFFFFF and stores 1.
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Lazy load: while the cache is "0", this reads the "haulerId" setting, and an empty result
     * becomes "0" again. Because the sentinel and the default are the same value, each call goes
     * back to Util_GlobalSettings until a non-zero id is stored.
     */
    public static String getHaulerId() {
        if (haulerId.equals("0")) {
            haulerId = new Util_GlobalSettings(appContext).getGlobalSetting("haulerId");
            if (haulerId.equals("")) {
                haulerId = "0";
            }
        }
        return haulerId;
    }

    /**
     * Every setter writes the cache and then persists it. For any value other than the getter's
     * sentinel, the next get returns the cache with no read.
     */
    public static void setHaulerId(String aHaulerId) {
        haulerId = aHaulerId;
        new Util_GlobalSettings(appContext).setGlobalSetting("haulerId", haulerId);
    }

    /**
     * Here both the sentinel and the default are "1", so with nothing stored, every call reads the
     * setting again and returns "1".
     */
    public static String getScreenLock() {
        if (screenLock.equals("1")) {
            screenLock = new Util_GlobalSettings(appContext).getGlobalSetting("screenLock");
            if (screenLock.equals("")) {
                screenLock = "1";
            }
        }
        return screenLock;
    }

    public static void setScreenLock(String aScreenLock) {
        screenLock = aScreenLock;
        new Util_GlobalSettings(appContext).setGlobalSetting("screenLock", screenLock);
    }

    /**
     * The sentinel is "" but the default is "false". After one read, a missing setting is cached
     * as "false" and not read again. Most of the flag getters below follow the same pattern.
     */
    public static String getResumedSession() {
        if (resumedSession.equals("")) {
            resumedSession = new Util_GlobalSettings(appContext).getGlobalSetting("resumedSession");
            if (resumedSession.equals("")) {
                resumedSession = "false";
            }
        }
        return resumedSession;
    }

    public static void setResumedSession(String aResumedSession) {
        resumedSession = aResumedSession;
        new Util_GlobalSettings(appContext).setGlobalSetting("resumedSession", resumedSession);
    }

    public static String getMyRoutes() {
        if (myRoutes.equals("")) {
            myRoutes = new Util_GlobalSettings(appContext).getGlobalSetting("myRoutes");
            if (myRoutes.equals("")) {
                myRoutes = "false";
            }
        }
        return myRoutes;
    }

    public static void setMyRoutes(String aMyRoutes) {
        myRoutes = aMyRoutes;
        new Util_GlobalSettings(appContext).setGlobalSetting("myRoutes", myRoutes);
    }

    /**
     * Defaults to "road" when nothing is stored.
     */
    public static String getMapType() {
        if (mapType.equals("")) {
            mapType = new Util_GlobalSettings(appContext).getGlobalSetting("mapType");
            if (mapType.equals("")) {
                mapType = "road";
            }
        }
        return mapType;
    }

    public static void setMapType(String aMapType) {
        mapType = aMapType;
        new Util_GlobalSettings(appContext).setGlobalSetting("mapType", mapType);
    }

    public static String getPUSusEnd() {
        if (puSusEnd.equals("")) {
            puSusEnd = new Util_GlobalSettings(appContext).getGlobalSetting("puSusEnd");
            if (puSusEnd.equals("")) {
                puSusEnd = "false";
            }
        }
        return puSusEnd;
    }

    public static void setPUSusEnd(String aPUSusEnd) {
        puSusEnd = aPUSusEnd;
        new Util_GlobalSettings(appContext).setGlobalSetting("puSusEnd", puSusEnd);
    }

    /**
     * No default here. An empty stored value leaves the cache as "", so every call reads the
     * setting again until a value is saved. getDataDate, getLastLocationActivityDate and getMode
     * behave the same way.
     */
    public static String getLastChangeUpdate() {
        if (lastChangeUpdate.equals("")) {
            lastChangeUpdate = new Util_GlobalSettings(appContext).getGlobalSetting("lastChangeUpdate");
        }
        return lastChangeUpdate;
    }

    public static void setLastChangeUpdate(String aLastChangeUpdate) {
        lastChangeUpdate = aLastChangeUpdate;
        new Util_GlobalSettings(appContext).setGlobalSetting("lastChangeUpdate", lastChangeUpdate);
    }

    public static String getDataDate() {
        if (dataDate.equals("")) {
            dataDate = new Util_GlobalSettings(appContext).getGlobalSetting("dataDate");
        }
        return dataDate;
    }

    public static void setDataDate(String aDataDate) {
        dataDate = aDataDate;
        new Util_GlobalSettings(appContext).setGlobalSetting("dataDate", dataDate);
    }

    public static String getPicPrompt() {
        if (picPrompt.equals("")) {
            picPrompt = new Util_GlobalSettings(appContext).getGlobalSetting("picPrompt");
            if (picPrompt.equals("")) {
                picPrompt = "false";
            }
        }
        return picPrompt;
    }

    public static void setPicPrompt(String aPicPrompt) {
        picPrompt = aPicPrompt;
        new Util_GlobalSettings(appContext).setGlobalSetting("picPrompt", picPrompt);
    }

    public static String getVoiceCommand() {
        if (voiceCommand.equals("")) {
            voiceCommand = new Util_GlobalSettings(appContext).getGlobalSetting("voiceCommand");
            if (voiceCommand.equals("")) {
                voiceCommand = "false";
            }
        }
        return voiceCommand;
    }

    public static void setVoiceCommand(String aVoiceCommand) {
        voiceCommand = aVoiceCommand;
        new Util_GlobalSettings(appContext).setGlobalSetting("voiceCommand", voiceCommand);
    }

    public static String getAudibleResponse() {
        if (audibleResponse.equals("")) {
            audibleResponse = new Util_GlobalSettings(appContext).getGlobalSetting("audibleResponse");
            if (audibleResponse.equals("")) {
                audibleResponse = "false";
            }
        }
        return audibleResponse;
    }

    public static void setAudibleResponse(String aAudibleResponse) {
        audibleResponse = aAudibleResponse;
        new Util_GlobalSettings(appContext).setGlobalSetting("audibleResponse", audibleResponse);
    }

    /**
     * This flag's default is "0", not "false".
     */
    public static String getAutoLogoutAfterComplete() {
        if (autoLogoutAfterComplete.equals("")) {
            autoLogoutAfterComplete = new Util_GlobalSettings(appContext).getGlobalSetting("autoLogoutAfterComplete");
            if (autoLogoutAfterComplete.equals("")) {
                autoLogoutAfterComplete = "0";
            }
        }
        return autoLogoutAfterComplete;
    }

    public static void setAutoLogoutAfterComplete(String aAutoLogoutAfterComplete) {
        autoLogoutAfterComplete = aAutoLogoutAfterComplete;
        new Util_GlobalSettings(appContext).setGlobalSetting("autoLogoutAfterComplete", autoLogoutAfterComplete);
    }

    public static String getHideMoveStop() {
        if (hideMoveStop.equals("")) {
            hideMoveStop = new Util_GlobalSettings(appContext).getGlobalSetting("hideMoveStop");
            if (hideMoveStop.equals("")) {
                hideMoveStop = "false";
            }
        }
        return hideMoveStop;
    }

    public static void setHideMoveStop(String aHideMoveStop) {
        hideMoveStop = aHideMoveStop;
        new Util_GlobalSettings(appContext).setGlobalSetting("hideMoveStop", hideMoveStop);
    }

    /**
     * currentRoute, currentDriver, currentTruck, currentLink and currentWO all use "0" as both
     * sentinel and default. While unset, each call reads storage.
     */
    public static String getCurrentRoute() {
        if (currentRoute.equals("0")) {
            currentRoute = new Util_GlobalSettings(appContext).getGlobalSetting("currentRoute");
            if (currentRoute.equals("")) {
                currentRoute = "0";
            }
        }
        return currentRoute;
    }

    public static void setCurrentRoute(String aCurrentRoute) {
        currentRoute = aCurrentRoute;
        new Util_GlobalSettings(appContext).setGlobalSetting("currentRoute", currentRoute);
    }

    public static String getCurrentDriver() {
        if (currentDriver.equals("0")) {
            currentDriver = new Util_GlobalSettings(appContext).getGlobalSetting("currentDriver");
            if (currentDriver.equals("")) {
                currentDriver = "0";
            }
        }
        return currentDriver;
    }

    public static void setCurrentDriver(String aCurrentDriver) {
        currentDriver = aCurrentDriver;
        new Util_GlobalSettings(appContext).setGlobalSetting("currentDriver", currentDriver);
    }

    public static String getCurrentTruck() {
        if (currentTruck.equals("0")) {
            currentTruck = new Util_GlobalSettings(appContext).getGlobalSetting("currentTruck");
            if (currentTruck.equals("")) {
                currentTruck = "0";
            }
        }
        return currentTruck;
    }

    public static void setCurrentTruck(String aCurrentTruck) {
        currentTruck = aCurrentTruck;
        new Util_GlobalSettings(appContext).setGlobalSetting("currentTruck", currentTruck);
    }

    public static String getCurrentLink() {
        if (currentLink.equals("0")) {
            currentLink = new Util_GlobalSettings(appContext).getGlobalSetting("currentLink");
            if (currentLink.equals("")) {
                currentLink = "0";
            }
        }
        return currentLink;
    }

    public static void setCurrentLink(String aCurrentLink) {
        currentLink = aCurrentLink;
        new Util_GlobalSettings(appContext).setGlobalSetting("currentLink", currentLink);
    }

    public static String getCurrentWO() {
        if (currentWO.equals("0")) {
            currentWO = new Util_GlobalSettings(appContext).getGlobalSetting("currentWO");
            if (currentWO.equals("")) {
                currentWO = "0";
            }
        }
        return currentWO;
    }

    public static void setCurrentWO(String aCurrentWO) {
        currentWO = aCurrentWO;
        new Util_GlobalSettings(appContext).setGlobalSetting("currentWO", currentWO);
    }

    public static String getWifiOnly() {
        if (wifiOnly.equals("")) {
            wifiOnly = new Util_GlobalSettings(appContext).getGlobalSetting("wifiOnly");
            if (wifiOnly.equals("")) {
                wifiOnly = "false";
            }
        }
        return wifiOnly;
    }

    public static void setWifiOnly(String aWifiOnly) {
        wifiOnly = aWifiOnly;
        new Util_GlobalSettings(appContext).setGlobalSetting("wifiOnly", wifiOnly);
    }

    public static String getWifiImgOnly() {
        if (wifiImgOnly.equals("")) {
            wifiImgOnly = new Util_GlobalSettings(appContext).getGlobalSetting("wifiImgOnly");
            if (wifiImgOnly.equals("")) {
                wifiImgOnly = "false";
            }
        }
        return wifiImgOnly;
    }

    public static void setWifiImgOnly(String aWifiImgOnly) {
        wifiImgOnly = aWifiImgOnly;
        new Util_GlobalSettings(appContext).setGlobalSetting("wifiImgOnly", wifiImgOnly);
    }

    /**
     * Defaults to "LBS" when nothing is stored.
     */
    public static String getUOM() {
        if (uom.equals("")) {
            uom = new Util_GlobalSettings(appContext).getGlobalSetting("uom");
            if (uom.equals("")) {
                uom = "LBS";
            }
        }
        return uom;
    }

    public static void setUOM(String aUOM) {
        uom = aUOM;
        new Util_GlobalSettings(appContext).setGlobalSetting("uom", uom);
    }

    /**
     * Uses "0" as sentinel and default, like getHaulerId.
     */
    public static String getLicNum() {
        if (licNum.equals("0")) {
            licNum = new Util_GlobalSettings(appContext).getGlobalSetting("licNum");
            if (licNum.equals("")) {
                licNum = "0";
            }
        }
        return licNum;
    }

    public static void setLicNum(String aLicNum) {
        licNum = aLicNum;
        new Util_GlobalSettings(appContext).setGlobalSetting("licNum", licNum);
    }

    /**
     * Service_Main's timer updates this on each run through setLastLocationActivityDate with
     * Util_Lib.sqlNow().
     */
    public static String getLastLocationActivityDate() {
        if (lastLocationActivityDate.equals("")) {
            lastLocationActivityDate = new Util_GlobalSettings(appContext).getGlobalSetting("lastLocationActivityDate");
        }
        return lastLocationActivityDate;
    }

    public static void setLastLocationActivityDate(String aLastLocationActivityDate) {
        lastLocationActivityDate = aLastLocationActivityDate;
        new Util_GlobalSettings(appContext).setGlobalSetting("lastLocationActivityDate", lastLocationActivityDate);
    }

    /**
     * Compares the last five characters of the link with the cached haulerId field. When they
     * differ, the link is rebuilt using getHaulerId(), which may load the id from storage.
     * Example: with haulerId "12345" and a link ending in "12345", the existing link is returned
     * as it is.
     */
    public static String getTRUrl() {
        if (!trUrl.substring(trUrl.length() - 5).equals(haulerId)) {
            trUrl = "https://tracking.example/watch.php?hid=" + getHaulerId();
        }
        return trUrl;
    }

    /**
     * Both "0.0" and "" count as not loaded, and an empty stored value becomes "0.0".
     * Service_Main's location callbacks keep this up to date through setLatitude.
     */
    public static String getLatitude() {
        if (latitude.equals("0.0") || latitude.equals("")) {
            latitude = new Util_GlobalSettings(appContext).getGlobalSetting("latitude");
            if (latitude.equals("")) {
                latitude = "0.0";
            }
        }
        return latitude;
    }

    /**
     * Persists on every call, and Service_Main calls it on each location update it receives.
     */
    public static void setLatitude(String aLatitude) {
        latitude = aLatitude;
        new Util_GlobalSettings(appContext).setGlobalSetting("latitude", latitude);
    }

    /**
     * Same reload rule as getLatitude: "0.0" or "" triggers a read.
     */
    public static String getLongitude() {
        if (longitude.equals("0.0") || longitude.equals("")) {
            longitude = new Util_GlobalSettings(appContext).getGlobalSetting("longitude");
            if (longitude.equals("")) {
                longitude = "0.0";
            }
        }
        return longitude;
    }

    public static void setLongitude(String aLongitude) {
        longitude = aLongitude;
        new Util_GlobalSettings(appContext).setGlobalSetting("longitude", longitude);
    }

    public static String getMode() {
        if (mode.equals("")) {
            mode = new Util_GlobalSettings(appContext).getGlobalSetting("mode");
        }
        return mode;
    }

    public static void setMode(String aMode) {
        mode = aMode;
        new Util_GlobalSettings(appContext).setGlobalSetting("mode", mode);
    }

    /**
     * Defaults to "0" when nothing is stored.
     */
    public static String getNotesPosition() {
        if (notesPosition.equals("")) {
            notesPosition = new Util_GlobalSettings(appContext).getGlobalSetting("notesPosition");
            if (notesPosition.equals("")) {
                notesPosition = "0";
            }
        }
        return notesPosition;
    }

    public static void setNotesPosition(String aNotesPosition) {
        notesPosition = aNotesPosition;
        new Util_GlobalSettings(appContext).setGlobalSetting("notesPosition", notesPosition);
    }

    /**
     * Not cached: each call reads the "selectedYard" setting, and it returns whatever is stored,
     * including "".
     */
    public static String getSelectedYard() {
        return new Util_GlobalSettings(appContext).getGlobalSetting("selectedYard");
    }

    public static void setSelectedYard(String aSelectedYard) {
        new Util_GlobalSettings(appContext).setGlobalSetting("selectedYard", aSelectedYard);
    }

    /**
     * Outside debug builds, logging needs a stored loggingStartTime. Its epoch value plus
     * 172800000 is compared with System.currentTimeMillis(). Example: for a start at T ms, a call
     * at T + 172799999 still logs, and one at T + 172800000 does not.
     */
    public static Boolean isLogging(){
        if (DEBUG_VERSION) return true;

        // Logging stays on for 48 hours after loggingStartTime
        String loggingStartTime = new Util_GlobalSettings(appContext).getGlobalSetting("loggingStartTime");
        Boolean shouldLog = true;
        // With no start time stored, logging is off.
        if (loggingStartTime.equals("")) {
            shouldLog = false;
        } else if (
                new Util_Lib(appContext).dateTimeSQLEpoch(loggingStartTime) +
                        172800000 <= System.currentTimeMillis()) {
            shouldLog = false;
        }

        return shouldLog;
    }
}
