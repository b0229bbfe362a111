/*
 * Process-wide store of configuration and session values, all kept as Strings. Android creates
 * this object and calls onCreate before any activity of the process. onCreate fills every field
 * except cardImageBase64 from string resources. After that, the getters and setters only read and
 * replace fields in memory, so a value set at run time lasts until the process ends, and a new
 * process starts again from the resources.
 */
package com.ralreno.prm.hn.unicomclient.application;

import android.app.Application;

import com.velrara.unicomclient.R;

/**
 * The application object: holds the operator's session and the app's settings, loaded in
 * onCreate from res/values/settings.xml; the rest of the program stores values here too.
 */
public class GlobalApplication extends Application {

    /**
     * Every field starts from the resource with the matching setting_ name; nothing here validates
     * or parses it.
     */
    private String serverUrl;
    private String faceIdUrl;
    private String mytel;
    /**
     * This and the other is_ fields hold the resource text unchanged; nothing here turns it into a
     * boolean.
     */
    private String is_gps;
    /**
     * Coordinates and radius are stored as text too, with no numeric check.
     */
    private String origlongitude;
    private String origlatitude;
    private String radiusgps;
    private String is_alive_check;
    private String is_idcard_imageRec;
    private String is_idcard_device;
    private String is_face_pair;
    private String config;
    private String readCardConfig;
    private String appId;
    private String user_id;
    private String loginNo;
    private String channelId;
    private String videoQuality;
    /**
     * Replaced only through setStrCookie; nothing in this class clears it.
     */
    private String strCookie;
    private String userName;
    private String versioncode;
    private String longitude;
    private String latitude;
    /**
     * The only field without a resource, so it is null until setCardImageBase64 runs.
     */
    private String cardImageBase64;

    @Override
    public void onCreate() {
        super.onCreate();
        // getString resolves each value once, for the configuration current at start-up. A later
        // locale or configuration change does not reload these fields.
        serverUrl = getString(R.string.setting_server_url);
        faceIdUrl = getString(R.string.setting_faceid_url);
        mytel = getString(R.string.setting_mytel);
        is_gps = getString(R.string.setting_is_gps);
        origlongitude = getString(R.string.setting_origlongitude);
        origlatitude = getString(R.string.setting_origlatitude);
        radiusgps = getString(R.string.setting_radiusgps);
        is_alive_check = getString(R.string.setting_is_alive_check);
        is_idcard_imageRec = getString(R.string.setting_is_idcard_imageRec);
        is_idcard_device = getString(R.string.setting_is_idcard_device);
        is_face_pair = getString(R.string.setting_is_face_pair);
        config = getString(R.string.setting_config);
        readCardConfig = getString(R.string.setting_readCardConfig);
        // The order of these assignments does not matter: each one reads one resource into one
        // field, independent of the others.
        appId = getString(R.string.setting_appId);
        user_id = getString(R.string.setting_user_id);
        loginNo = getString(R.string.setting_loginNo);
        channelId = getString(R.string.setting_channelId);
        videoQuality = getString(R.string.setting_videoQuality);
        strCookie = getString(R.string.setting_strCookie);
        userName = getString(R.string.setting_userName);
        versioncode = getString(R.string.setting_versioncode);
        longitude = getString(R.string.setting_longitude);
        latitude = getString(R.string.setting_latitude);
    }

    /**
     * The getter and setter pairs below neither validate nor persist. A value passed to a setter
     * is seen by every later getter call in the process.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Fields are plain and unsynchronized. A value set on a worker thread is guaranteed visible to
     * other threads only with synchronization outside this class.
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getFaceIdUrl() {
        return faceIdUrl;
    }

    public void setFaceIdUrl(String faceIdUrl) {
        this.faceIdUrl = faceIdUrl;
    }

    public String getMytel() {
        return mytel;
    }

    public void setMytel(String mytel) {
        this.mytel = mytel;
    }

    public String getIs_gps() {
        return is_gps;
    }

    public void setIs_gps(String is_gps) {
        this.is_gps = is_gps;
    }

    public String getOriglongitude() {
        return origlongitude;
    }

    public void setOriglongitude(String origlongitude) {
        this.origlongitude = origlongitude;
    }

    public String getOriglatitude() {
        return origlatitude;
    }

    public void setOriglatitude(String origlatitude) {
        this.origlatitude = origlatitude;
    }

    public String getRadiusgps() {
        return radiusgps;
    }

    public void setRadiusgps(String radiusgps) {
        this.radiusgps = radiusgps;
    }

    public String getIs_alive_check() {
        return is_alive_check;
    }

    public void setIs_alive_check(String is_alive_check) {
        this.is_alive_check = is_alive_check;
    }

    public String getIs_idcard_imageRec() {
        return is_idcard_imageRec;
    }

    public void setIs_idcard_imageRec(String is_idcard_imageRec) {
        this.is_idcard_imageRec = is_idcard_imageRec;
    }

    public String getIs_idcard_device() {
        return is_idcard_device;
    }

    public void setIs_idcard_device(String is_idcard_device) {
        this.is_idcard_device = is_idcard_device;
    }

    public String getIs_face_pair() {
        return is_face_pair;
    }

    public void setIs_face_pair(String is_face_pair) {
        this.is_face_pair = is_face_pair;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public String getReadCardConfig() {
        return readCardConfig;
    }

    public void setReadCardConfig(String readCardConfig) {
        this.readCardConfig = readCardConfig;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getLoginNo() {
        return loginNo;
    }

    /**
     * Like every setter here, this accepts null and stores it unchanged.
     */
    public void setLoginNo(String loginNo) {
        this.loginNo = loginNo;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(String videoQuality) {
        this.videoQuality = videoQuality;
    }

    public String getStrCookie() {
        return strCookie;
    }

    public void setStrCookie(String strCookie) {
        this.strCookie = strCookie;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getVersioncode() {
        return versioncode;
    }

    public void setVersioncode(String versioncode) {
        this.versioncode = versioncode;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getCardImageBase64() {
        return cardImageBase64;
    }

    /**
     * Holds the whole encoded text in memory until the process ends or another value, or null,
     * replaces it.
     */
    public void setCardImageBase64(String cardImageBase64) {
        this.cardImageBase64 = cardImageBase64;
    }
}
