/*
 * Reads the device identity and app version values that AuthChecker passes to the authorization
 * manager. getImei tries sources in order and accepts the first 15-character value: the legacy
 * device ID, then getImei on Android 8.0 and later, then a per-slot getImei for each active
 * subscription. It returns an empty string when no source qualifies or any step throws. The
 * version name and code come from this app's own PackageInfo.
 */
package com.lorrevan.ocr;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class DeviceInfo {
    private static final String LOG_TAG = "c";

    public static String getSerialNumber(Context context) {
        String serial;
        // Android 8.0 read device serial number
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serial = Build.getSerial();
        } else {
            serial = Build.SERIAL;
        }
        // Surrounding whitespace in the reported serial is trimmed before it becomes part of the
        // auth request.
        return serial.trim();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressLint("MissingPermission")
    public static String getImei(Context context) {
        try {
            TelephonyManager telephonyManager
                    = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Without a telephony service there is no IMEI source, so the result is the empty
            // string.
            if (telephonyManager == null) return "";
            String imei = telephonyManager.getDeviceId();
            if (isValidImei(imei)) return imei;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = telephonyManager.getImei();
            }
            if (isValidImei(imei)) {
                return imei;
            }
            int slotCount = telephonyManager.getPhoneCount();
            SubscriptionManager sm = SubscriptionManager.from(context);
            List<SubscriptionInfo> subscriptionInfos = sm.getActiveSubscriptionInfoList();
            if (subscriptionInfos == null) {
                return "";
            }
            for (SubscriptionInfo subscriptionInfo : subscriptionInfos) {
                // The slot-indexed getImei overload is looked up by reflection and called with
                // each subscription's SIM slot index, and the first valid result wins.
                Method method = telephonyManager.getClass().getMethod("getImei", int.class);
                method.setAccessible(true);
                imei = (String) method.invoke(telephonyManager, subscriptionInfo.getSimSlotIndex());
                if (isValidImei(imei))
                    return imei;
            }
            return "";
        } catch (Exception e) {
            // Any exception here, including a reflection or permission error, is logged and turned
            // into an empty string instead of reaching the caller.
            Log.e(LOG_TAG, "GetImei: ", e);
            return "";
        }
    }

    /**
     * A value counts only when it is non-empty and exactly 15 characters long; a 14-character
     * value fails, and the next source is tried.
     */
    private static boolean isValidImei(String imei) {
        return !TextUtils.isEmpty(imei) && imei.length() == 15;
    }


    public static String getVersionName(Context context) {
        return getPackageInfo2(context).versionName;
    }

    public static int getVersionCode(Context context) {
        return getPackageInfo2(context).versionCode;
    }

    @SuppressLint("WrongConstant")
    private static PackageInfo getPackageInfo2(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Asks for this app's own package; on failure the stack trace is printed and pi stays
            // null.
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }
}
