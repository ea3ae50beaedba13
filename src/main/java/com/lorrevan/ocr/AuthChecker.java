/*
 * Runs a device-bound license check and reports its state. startSnAuth gathers the serial number,
 * IMEI, version name and version code through DeviceInfo. It then initializes the shared
 * AuthzManager with them and returns the manager's isAuthz state, where 0 means authorized.
 * getAuthState asks the same manager again and turns any nonzero state into -1.
 */
package com.lorrevan.ocr;

import android.content.Context;
import android.util.Log;

import com.lorrevan.authzlib.AuthzManager;
import com.lorrevan.authzlib.core.AuthzCore;

public class AuthChecker {
    private static String LOG_TAG = "Auth";
    /**
     * One manager serves both methods, so getAuthState reads the state that startSnAuth's
     * initialize call set up.
     */
    private static AuthzManager authManager = new AuthzManager();

    public static int startSnAuth(Context context, String packageName) {
        final String serialNumber = DeviceInfo.getSerialNumber(context);
        String imei = DeviceInfo.getImei(context);
        String versionName = DeviceInfo.getVersionName(context);
        int versionCode = DeviceInfo.getVersionCode(context);

        Log.d(LOG_TAG, "startSnAuth: " + "sn=" + serialNumber
                + ";imei=" + imei
                + ";packageName=" + packageName
                + ";versionName=" + versionName
                + ";versionCode:=" + versionCode);

        authManager.initialize(serialNumber, imei, packageName, versionName, versionCode, new AuthzCore(context));
        int nState = authManager.isAuthz();
        if (nState != 0) {
            Log.e(LOG_TAG, "doSNAuth SN auth failed " + nState);
        } else {
            Log.d(LOG_TAG, "doSNAuth SN already auth");
        }
        return nState;
    }

    public static int getAuthState(Context context, String packegeName) {
        Log.d(LOG_TAG, "getAuthState: " + packegeName);
        if ((authManager.isAuthz()) != 0) {
            return -1;
        }
        return 0;
    }
}
