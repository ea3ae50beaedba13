package com.lorrevan.authzlib;

import android.text.TextUtils;

import com.lorrevan.authzlib.core.AuthzCore;

/**
 * Checks the licence of one package on this device: the cached activation code, or else the one
 * that the licence server hands out, must decrypt with the serial number to the package name.
 */
public class AuthzManager {
    private static final String REQUEST_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private String serialNumber;
    private String imei;
    private String packageName;
    private String versionName;
    private int versionCode;
    private AuthzCore core;

    public void initialize(String serialNumber, String imei, String packageName, String versionName,
                           int versionCode, AuthzCore core) {
        this.serialNumber = serialNumber;
        this.imei = imei;
        this.packageName = packageName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.core = core;
    }

    /**
     * @return 0 when authorized, -1 when not
     */
    public int isAuthz() {
        // initialize must run before this. Without a core, every check fails.
        if (core == null) {
            return -1;
        }
        String activeCode = core.getActiveCode();
        if (TextUtils.isEmpty(activeCode)) {
            // The signature is the MD5 of serial number, package name and request time joined with
            // no separator. The same time string is sent with the request.
            String requestTime = core.getCurLocalTime(REQUEST_TIME_PATTERN);
            String signature = core.generateMd5(serialNumber + packageName + requestTime);
            activeCode = core.fetchActiveCodeFromServer(signature, requestTime, serialNumber, imei,
                    packageName, versionName, versionCode);
            if (TextUtils.isEmpty(activeCode)) {
                return -1;
            }
            // Only a non-empty code is cached. It is cached before the decryption check, so later
            // calls reuse it without asking the server again.
            core.setActiveCode(activeCode);
        }
        // Only an exact match of the decrypted text with the package name gives 0.
        return packageName.equals(core.aesDecrypt(activeCode, serialNumber)) ? 0 : -1;
    }
}
