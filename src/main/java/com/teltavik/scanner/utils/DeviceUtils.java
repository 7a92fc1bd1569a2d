/*
 * Static helpers that report device, app and environment facts as strings, plus two boolean checks
 * for screen size and camera flash. Several of the string getters catch any exception and return
 * an empty string instead of throwing.
 */
package com.teltavik.scanner.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceUtils {

	public static String getDeviceUUID(Context aContext) {
		String deviceUDID = "";
		try {
			// You need to add READ_PHONE_STATE permission to AndroidManifest
			final TelephonyManager tm = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
			// Concatenating with "" turns a null id into the text "null", so the hashCode calls
			// below never receive null.
			final String tmDevice = "" + tm.getDeviceId();
			final String androidId = "" + Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			// The Android id hash fills the most significant 64 bits, as an int sign-extended to
			// long. The telephony id hash fills the upper half of the least significant 64 bits,
			// which leaves their lower 32 bits zero.
			final UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32));
			deviceUDID = deviceUuid.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stays empty if any step above throws.
		return deviceUDID;
	}

    public static String getApplicationVersion(Context aContext) {
        String applicationVersion = "";
        try {
            PackageInfo pInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
            applicationVersion = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return applicationVersion;
    }

	public static String getPlatform() {
		return "Android";
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getScreenResolution(Context aContext) {
		String resolution = "";
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) aContext.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(displayMetrics);
			final int screenWidth = displayMetrics.widthPixels;
			final int screenHeight = displayMetrics.heightPixels;
			// A 1080-by-1920 display yields "1080x1920"; any failure leaves the empty string.
			resolution = String.valueOf(screenWidth) + "x" + String.valueOf(screenHeight);
		} catch (Exception e) {}
		return resolution;
	}

	public static String getCarrier(Context aContext) {
		final TelephonyManager tm = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
		return "" + tm.getNetworkOperatorName();
	}

	public static String getNetwork(Context aContext) {
		// Prefixing "" turns whatever NetworkUtils.getNetworkType returns into text.
		return "" + NetworkUtils.getNetworkType(aContext);
	}

	public static String getDevice(Context aContext) {
		String device = "";
		device += isTablet(aContext) ? "Tablet" : "Phone";
		return device;
	}

	public static String getModel() {
		return Build.MANUFACTURER + " - " + Build.MODEL;
	}

	public static String getTimezone() {
		return "" + TimeZone.getDefault().getID();
	}

	public static String getDeviceLang() {
		return "" + Locale.getDefault().getLanguage();
	}

	/**
	 * Check if its a tablet
	 * 
	 * @param context
	 * @return True if its a tablet
	 */
	public static boolean isTablet(Context context) {
		// Masks out the size bits of screenLayout, so SCREENLAYOUT_SIZE_LARGE and any larger size
		// class count as a tablet, while small and normal screens do not.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Check if the device has a camera flash.
	 * 
	 * @param context
	 * @param camera
	 * @return True if device has flash
	 */
	public static boolean hasFlash(Context context, Camera camera) {
		// The package feature flag alone decides the answer when no camera is passed. With a
		// camera, a true flag also requires that the camera's parameters list flash modes, and an
		// exception while reading them counts as no flash.
		boolean hasFlash = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		if (hasFlash && camera != null) {
			try {
				Camera.Parameters parameters = camera.getParameters();
				if (parameters.getSupportedFlashModes() == null) {
					hasFlash = false;
				} else {
					hasFlash = true;
				}
			} catch (Exception e) {
				hasFlash = false;
			}
		}
		return hasFlash;
	}
}
