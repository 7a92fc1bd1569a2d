package com.teltavik.scanner.analytics.entities;

import android.content.Context;

import com.teltavik.scanner.result.ResultContainer;
import com.teltavik.scanner.utils.DeviceUtils;
import com.teltavik.scanner.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics event entity
 */
public class AnalyticsEvent {

    /**
     * Stays 0 for events built from a scan result until setId is called.
     */
    private long mId;
    private long mTimestamp;
    private String mAppVersion;
    private String mPlatform;
    private String mOsVersion;
    private String mResolution;
    private String mIP;
    private String mCarrier;
    private String mNetwork;
    private String mDevice;
    private String mModel;
    private String mRaw;
    private String mOrigin;
    private float mLuminosity;
    private String mTimezone;
    private String mLanguage;

    /**
     * Constructor used for decoded code type
     * @param aContext context to build up the object
     * @param rawResult raw result to compute the object
     * @param aLuminosity luminosity
     */
    public AnalyticsEvent(Context aContext, ResultContainer rawResult, float aLuminosity) {
        // Milliseconds since the epoch, taken when the event is built, so it records the scan time
        // rather than the send time.
        this.mTimestamp = System.currentTimeMillis();
        this.mAppVersion = DeviceUtils.getApplicationVersion(aContext);
        this.mPlatform = DeviceUtils.getPlatform();
        this.mOsVersion = DeviceUtils.getOSVersion();
        this.mResolution = DeviceUtils.getScreenResolution(aContext);
        this.mCarrier = DeviceUtils.getCarrier(aContext);
        this.mIP = NetworkUtils.getIPAddress(true);
        this.mNetwork = DeviceUtils.getNetwork(aContext);
        this.mDevice = DeviceUtils.getDevice(aContext);
        this.mModel = DeviceUtils.getModel();
        // rawResult and its result type must be non-null, or this constructor throws
        // NullPointerException.
        this.mRaw = rawResult.getText();
        this.mOrigin = rawResult.getResultType().toString();
        this.mLuminosity = aLuminosity;
        this.mTimezone = DeviceUtils.getTimezone();
        this.mLanguage = DeviceUtils.getDeviceLang();
    }

    /**
     * Constructor setting every stored value
     * @param aId ID
     * @param aTimestamp timestamp
     * @param aAppVersion application version
     * @param aPlatform platform
     * @param aOsVersion OS version
     * @param aResolution screen resolution
     * @param aIP IP address
     * @param aCarrier carrier
     * @param aNetwork current network
     * @param aDevice device
     * @param aModel model
     * @param aRaw raw string
     * @param aLuminosity luminosity
     * @param aTimezone timezone
     * @param aLanguage device language
     */
    public AnalyticsEvent(long aId, long aTimestamp, String aAppVersion, String aPlatform, String aOsVersion,
                          String aResolution, String aIP, String aCarrier, String aNetwork, String aDevice,
                          String aModel, String aRaw, float aLuminosity, String aTimezone, String aLanguage) {
        // This constructor never sets mOrigin, so it stays null and the "origin" key is left out
        // of the JSON unless setOrigin is called.
        this.mId = aId;
        this.mTimestamp = aTimestamp;
        this.mAppVersion = aAppVersion;
        this.mPlatform = aPlatform;
        this.mOsVersion = aOsVersion;
        this.mResolution = aResolution;
        this.mIP = aIP;
        this.mCarrier = aCarrier;
        this.mNetwork = aNetwork;
        this.mDevice = aDevice;
        this.mModel = aModel;
        this.mRaw = aRaw;
        this.mLuminosity = aLuminosity;
        this.mTimezone = aTimezone;
        this.mLanguage = aLanguage;
    }

    public long getId() {
        return mId;
    }

    public void setId(long aId) {
        this.mId = aId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long aTimestamp) {
        this.mTimestamp = aTimestamp;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public void setAppVersion(String aAppVersion) {
        this.mAppVersion = aAppVersion;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public void setPlatform(String aPlatform) {
        this.mPlatform = aPlatform;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public void setOsVersion(String aOsVersion) {
        this.mOsVersion = aOsVersion;
    }

    public String getResolution() {
        return mResolution;
    }

    public void setResolution(String aResolution) {
        this.mResolution = aResolution;
    }

    public String getIP() {
        return mIP;
    }

    public void setIP(String aIP) {
        this.mIP = aIP;
    }

    public String getCarrier() {
        return mCarrier;
    }

    public void setCarrier(String aCarrier) {
        this.mCarrier = aCarrier;
    }

    public String getNetwork() {
        return mNetwork;
    }

    public void setNetwork(String aNetwork) {
        this.mNetwork = aNetwork;
    }

    public String getDevice() {
        return mDevice;
    }

    public void setDevice(String aDevice) {
        this.mDevice = aDevice;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String aModel) {
        this.mModel = aModel;
    }

    public String getRaw() {
        return mRaw;
    }

    public void setRaw(String aRaw) {
        this.mRaw = aRaw;
    }

    public String getOrigin() {
        return mOrigin;
    }

    public void setOrigin(String aOrigin) {
        this.mOrigin = aOrigin;
    }

    public float getLuminosity() {
        return mLuminosity;
    }

    public void setLuminosity(float aLuminosity) {
        this.mLuminosity = aLuminosity;
    }

    public String getTimezone() {
        return mTimezone;
    }

    public void setTimezone(String aTimezone) {
        this.mTimezone = aTimezone;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String aLanguage) {
        this.mLanguage = aLanguage;
    }

    /**
     * Get JSON representation of current object
     * @return JSON representation of current object
     */
    public JSONObject getJSON() {
        // Key names and nesting here define the JSON layout of one event. A null string field is
        // not written as JSON null: JSONObject.put with a null value removes the key, so that
        // field is omitted.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("app", getApplicationJSON());
            jsonObject.put("phone", getPhoneJSON());
            jsonObject.put("qrcode", getQRCodeJSON());
            jsonObject.put("scan", getScanJSON());
        } catch (JSONException e) {
            // The error is only printed; the object is returned with whatever sections were added
            // before the failure.
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Build application part of JSON file
     * @return JSON representation of the application data
     */
    private JSONObject getApplicationJSON() {
        JSONObject result = new JSONObject();

        try {
            result.put("version", getAppVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Build phone part of JSON file
     * @return JSON representation of the phone data
     */
    private JSONObject getPhoneJSON() {
        JSONObject result = new JSONObject();

        try {
            // Always the literal "android"; mPlatform is never serialized.
            result.put("os", "android");
            result.put("model", getModel());
            result.put("connectivity", getConnectivityJSON());
            result.put("resolution", getResolution());
            result.put("os_version", getOsVersion());
            result.put("language", getLanguage());
            result.put("device", getDevice());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Build connectivity part of JSON file
     * @return JSON representation of the connectivity data
     */
    private JSONObject getConnectivityJSON() {
        JSONObject result = new JSONObject();

        try {
            result.put("ip_address", getIP());
            result.put("carrier", getCarrier());
            result.put("network", getNetwork());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Build QR Code part of JSON file
     * @return JSON representation of the QR Code data
     */
    private JSONObject getQRCodeJSON() {
        JSONObject result = new JSONObject();

        try {
            result.put("data", getRaw());
            result.put("origin", getOrigin());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Build scan part of JSON file
     * @return JSON representation of the scan data
     */
    private JSONObject getScanJSON() {
        JSONObject result = new JSONObject();

        try {
            // A NaN or infinite luminosity makes put throw JSONException. Because the keys are
            // added in order, timestamp and timezone are then missing from this section too.
            result.put("luminosity", getLuminosity());
            result.put("timestamp", getTimestamp());
            result.put("timezone", getTimezone());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
