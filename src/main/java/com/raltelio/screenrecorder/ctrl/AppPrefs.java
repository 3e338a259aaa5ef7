/*
 * Keeps the app's settings and live connection state in one static holder. Persistent values are
 * split across several private SharedPreferences files, each reached through a small accessor that
 * opens the file by name from the stored application context, so setAppContext must run before any
 * getter or saver. Every saver writes one key and calls commit, which writes to disk on the
 * calling thread before returning. The public static fields hold runtime device and session state
 * shared across threads, and resetState clears most of them back to their declared defaults
 * between sessions.
 */
package com.raltelio.screenrecorder.ctrl;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {
    /**
     * Null until setAppContext is called; prefs() dereferences it, so any preference read or write
     * before that throws NullPointerException.
     */
    private static Context appContext;
    public static String deviceStateAction = "com.sagetech.mirror.devicestate";


    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Display toggles that resetState puts back to true rather than false.
     */
    public static boolean showDevStatusIcon = true;
    public static boolean showMapperButtons = true;

    public static boolean isAoaEnabled = false;


    private static SharedPreferences deviceListPrefs() {
        return prefs("deviceList");
    }

    private static SharedPreferences deviceInfoPrefs() {
        return prefs("deviceInfo");
    }

    private static SharedPreferences qualityPrefs() {
        return prefs("quality");
    }

    private static SharedPreferences definitionPrefs() {
        return prefs("definitioninfo");
    }

    private static SharedPreferences resolutionPrefs() {
        return prefs("resolution_dpi");
    }

    private static SharedPreferences otgPrefs() {
        return prefs("open_otg_time");
    }

    private static SharedPreferences umengPrefs() {
        return prefs("umeng-data");
    }

    private static SharedPreferences firstUsePrefs() {
        return prefs("isFirstUse");
    }

    /**
     * Every file is opened with MODE_PRIVATE, and getSharedPreferences hands back the same cached
     * instance per name within the process, so calling an accessor on each read or write does not
     * reopen the file.
     */
    private static SharedPreferences prefs(String name) {
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to true when the flag has never been saved, so a fresh install reports first use
     * until saveFirstUse(false) runs.
     */
    public static boolean isFirstUse(){
        return firstUsePrefs().getBoolean("firstUse", true);
    }

    public static void saveFirstUse(boolean firstUse){
        SharedPreferences.Editor es = firstUsePrefs().edit();
        es.putBoolean("firstUse",firstUse);
        es.commit();
    }

    public static String getOtgDevName(){
        SharedPreferences p = otgPrefs();
        // Returns an empty string when no device name has been saved.
        return p.getString("otg_dev_name", "");
    }

    public static void saveOtgDevName(String devName){
        SharedPreferences.Editor es = otgPrefs().edit();
        es.putString("otg_dev_name",devName);
        es.commit();
    }

    public static long getOtgUseTime(){
        SharedPreferences p = otgPrefs();
        // Returns 0 when no use time has been stored.
        return p.getLong("otg_use_time", 0);
    }

    public static void saveOtgUseTime(long time){
        SharedPreferences.Editor es = otgPrefs().edit();
        es.putLong("otg_use_time",time);
        es.commit();
    }

    /**
     * Kept in the same file as the OTG device name and use time; reads false until
     * saveOtgNoImportant writes it.
     */
    public static boolean isOtgNoImportant(){
        return otgPrefs().getBoolean("otg_no_important", false);
    }

    public static void saveOtgNoImportant(boolean isTips){
        SharedPreferences.Editor es = otgPrefs().edit();
        es.putBoolean("otg_no_important",isTips);
        es.commit();
    }

    /**
     * Shares the deviceInfo file with the isShow, MAC and device id values written by the savers
     * below.
     */
    public static void saveDownloadVidpidDeviceVer(String vidpidDeviceVer){
        SharedPreferences.Editor es = deviceInfoPrefs().edit();
        es.putString("key_download_vidpid_deviceVer", vidpidDeviceVer);
        es.commit();
    }

    public static String getDownloadVidpidDeviceVer(){
        SharedPreferences p = deviceInfoPrefs();
        return p.getString("key_download_vidpid_deviceVer", "");
    }

    public static void saveIsShow(int isShow){
        SharedPreferences.Editor es = deviceInfoPrefs().edit();
        es.putInt("key_isShow",isShow);
        es.commit();
    }

    public static void saveDevMac(String devMac){
        SharedPreferences.Editor es = deviceInfoPrefs().edit();
        es.putString("key_devMac",devMac);
        es.commit();
    }

    /**
     * Only persists the id; the in-memory deviceId field is not changed here, and resetState
     * clears that field without touching this stored copy.
     */
    public static void setDeviceId(String id){
        SharedPreferences.Editor es = deviceInfoPrefs().edit();
        es.putString("key_DeviceId",id);
        es.commit();
    }

    public static boolean isUmengInit(){
        return umengPrefs().getBoolean("umeng-init", false);
    }

    public static void saveUmengInit(boolean isInit){
        SharedPreferences.Editor es = umengPrefs().edit();
        es.putBoolean("umeng-init",isInit);
        es.commit();
    }

    /**
     * Read from the same file as the init flag, under its own key, and false until that key is
     * written.
     */
    public static boolean isPermissionDenied(){
        return umengPrefs().getBoolean("denied-permission", false);
    }

    /**
     * Keys are built as vidpid, an underscore, then the index, so vidpid 4660 with index 2 is
     * stored under "4660_2"; saving the same pair again overwrites the earlier entry.
     */
    public static void saveDeviceEntry(int vidpid, int i, String dsn) {
        SharedPreferences.Editor es = deviceListPrefs().edit();
        es.putString(vidpid + "_" + i, dsn);
        es.commit();
    }

    public static String getDeviceEntry(int vidpid, int i) {
        // Returns an empty string for any pair that was never saved.
        return deviceListPrefs().getString(vidpid + "_" + i, "");
    }

    public static void saveQuality(int quality) {
        SharedPreferences.Editor es = qualityPrefs().edit();
        es.putInt("quality_key", quality);
        es.commit();
    }

    public static int getQuality() {
        // Defaults to 2 when no quality has been saved.
        return qualityPrefs().getInt("quality_key", 2);
    }

    /**
     * Stored as the constant's toString text, which getVideoLevel parses back with valueOf, so the
     * two stay compatible only while toString returns the constant name.
     */
    public static void saveVideoLevel(CtrlCenter.VideoQuality _videoLevel){
        SharedPreferences.Editor es = definitionPrefs().edit();
        es.putString("VideoLevel", _videoLevel.toString());
        es.commit();
    }

    public static CtrlCenter.VideoQuality getVideoLevel(){
        // Falls back to high_definition when nothing is stored; a stored string that matches no
        // constant makes valueOf throw IllegalArgumentException.
        return CtrlCenter.VideoQuality.valueOf(definitionPrefs().getString("VideoLevel", CtrlCenter.VideoQuality.high_definition.toString()));
    }

    public static void saveResolutionDpi(int dpi) {
        SharedPreferences.Editor es = resolutionPrefs().edit();
        es.putInt("resolution_dpi_key", dpi);
        es.commit();
    }

    public static int getResolutionDpi() {
        // Defaults to 4 when no value has been saved.
        return resolutionPrefs().getInt("resolution_dpi_key", 4);
    }

    /**
     * Display ids and syncErrorCode go back to -1, strings to empty, numbers to 0 and flags to
     * false, except the two display toggles, which return to true. mirrorEnabled, isIoConnected,
     * isBleOnUpdate, remoteMac, brightness, volume, contrast, isMiracast and connectedDeviceName
     * keep their values, and no preference file is changed.
     */
    public static void resetState() {
        isBtAudioConnected = false;
        isAppUpdateAvailable = false;
        isDeviceUpdateAvailable = false;
        isAoaEnabled = false;
        isHdmiConnected = false;
        hdmiDisplayId = -1;
        wifiDisplayId = -1;
        isWifiDisplayConnected = false;
        isOtgDeviceConnected = false;
        isUsbAoaConnected = false;
        isSuspendedWhileMirroring = false;
        showDevStatusIcon = true;
        showMapperButtons = true;
        firmwareVersion = "";
        connectedDeviceVersion = "";
        deviceMac ="";
        deviceVid = 0;
        bitRate = 0;
        syncErrorCode = -1;
        devicePid = 0;
        pid = 0;
        protocolVersion = 0;
        sampleRate = 0;
        sessionId = 0;
        errorCode = 0;
        deviceName = "";
        videoWidth = 0;
        videoHeight = 0;
        rotation = 0;
        isForceLandscape = false;
        isFullScreen = false;
        supportsFullScreen = false;
        supportsBtAudio = false;
        deviceId = "";
        isMobileConnected = false;
        isKeyboardConnected = false;
        isGamepadConnected = false;
        isMouseConnected = false;

        isBleModeIos = false;
        isOnEdit = false;
        isOnTest = false;
        isPauseTouch = false;
        isReady = false;
        isMcuOnline = false;
        isMcuOnUpdate = false;
        isLcdOnline = false;
        isLcdOnUpdate = false;
        phoneBleMac = "";
        phoneBleName = "";
        vidpid = "";
        remoteName = "";
        isDeviceStateValid = false;
    }

    /**
     * Volatile gives readers on other threads the latest written value without locking, but
     * read-then-write sequences on these fields are not atomic.
     */
    public static volatile boolean isWifiDisplayConnected = false;
    public static volatile boolean isOtgDeviceConnected = false;
    public static volatile boolean isUsbAoaConnected = false;
    public static volatile boolean isSuspendedWhileMirroring = false;
    public static volatile int wifiDisplayId = -1;
    public static volatile String firmwareVersion = "";
    public static volatile String connectedDeviceVersion = "";
    public static volatile String deviceMac = "";
    public static volatile int deviceVid = 0;
    public static volatile int bitRate = 0;
    public static volatile int syncErrorCode = -1;
    public static volatile int devicePid = 0;
    public static volatile int pid = 0;
    public static volatile int protocolVersion = 0;
    public static volatile int sampleRate = 0;
    public static volatile int sessionId = 0;
    public static volatile int errorCode = 0;
    public static volatile String deviceName = "";

    public static volatile int videoWidth = 0;
    public static volatile int videoHeight = 0;
    public static volatile int rotation = 0;
    public static volatile boolean isForceLandscape = false;
    public static volatile boolean isFullScreen = false;
    public static volatile boolean supportsFullScreen = false;
    public static volatile boolean supportsBtAudio = false;
    public static volatile boolean isHdmiConnected = false;
    public static String deviceId = "";
    public static boolean isMobileConnected = false;
    public static boolean isKeyboardConnected = false;

    public static boolean isGamepadConnected = false;
    public static boolean isMouseConnected = false;


    public static boolean isBleModeIos = false;
    public static boolean isOnEdit = false;
    public static boolean isOnTest = false;
    public static boolean isPauseTouch = false;
    public static volatile boolean isReady = false;
    public static volatile boolean isMcuOnline = false;
    public static volatile boolean isMcuOnUpdate = false;
    public static volatile boolean isLcdOnline = false;
    public static volatile boolean isLcdOnUpdate = false;
    public static volatile String phoneBleMac = "";
    public static volatile String phoneBleName = "";
    public static volatile String vidpid = "";
    public static volatile String remoteName = "";
    public static volatile boolean isDeviceStateValid = false;
    /**
     * -1 is the cleared value that resetState also assigns.
     */
    public static volatile int hdmiDisplayId = -1;
    public static volatile boolean isBtAudioConnected = false;
    public static boolean isMiracast = false;
    public static boolean isAppUpdateAvailable = false;
    public static String  connectedDeviceName = "";
    public static boolean isDeviceUpdateAvailable = false;
    public static volatile boolean mirrorEnabled = false;
    public static volatile boolean isIoConnected = false;
    public static volatile boolean isBleOnUpdate = false;
    public static volatile String remoteMac = "";
    public static volatile int brightness = 0;
    public static volatile int volume = 0;
    public static volatile int contrast = 0;
}
