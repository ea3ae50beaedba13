/*
 * Tests the licence gate on Predictor.initModel against a local LicenceServer that refuses every
 * request. It also tests the AuthzCore helpers the gate relies on: AES keyed by a password, MD5
 * and UTC-to-local time conversion. Each test starts from a released singleton with the server up.
 */
package com.lorrevan.authzlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lorrevan.authzlib.core.AuthzCore;
import com.lorrevan.ocr.Predictor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

import stubs.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LicenceServer server = new LicenceServer();

    @Before
    public void start() throws Exception {
        // Predictor is a singleton, so a model loaded by an earlier test would otherwise carry
        // over.
        Predictor.getInstance().releaseModel();
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void serverRefusesLicence() {
        assertFalse(Predictor.getInstance().initModel(context));
        assertEquals(-1, Predictor.getInstance().getModelState());
        String request = server.requests().get(0);
        // The signature must be 32 lowercase hex digits, the length of an MD5 digest.
        assertTrue(request, request.matches("device-id=unknown; signature=[0-9a-f]{32}; query=.*"));
        assertTrue(request, request.contains("packageName=Raccoon-100-common"));
    }

    @Test
    public void cachedCodeMustDecryptToPackageName() {
        AuthzCore core = new AuthzCore(context);
        // A cached code skips the server, so each bad code must fail at the decrypt-and-compare
        // step alone. The first is not ciphertext, and the second decrypts to a different package
        // name.
        for (String code : new String[]{"not a code", core.aesEncrypt("com.other.app", "unknown")}) {
            core.setActiveCode(code);
            assertFalse(Predictor.getInstance().initModel(context));
            assertEquals(-1, Predictor.getInstance().getModelState());
        }
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void aesRoundTripNeedsSamePassword() {
        AuthzCore core = new AuthzCore(context);
        String cipherText = core.aesEncrypt("识别 text", "SN-1");
        assertEquals("识别 text", core.aesDecrypt(cipherText, "SN-1"));
        assertNull(core.aesDecrypt(cipherText, "SN-2"));
        // The standard MD5 value for "abc", in lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", core.generateMd5("abc"));
    }

    @Test
    public void convertsUtcToLocalTime() {
        TimeZone saved = TimeZone.getDefault();
        // Shanghai is eight hours ahead of UTC, so 03:04:05 UTC reads as 11:04:05. The default
        // zone is JVM-wide, hence the restore in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            AuthzCore core = new AuthzCore(context);
            String pattern = "yyyy-MM-dd HH:mm:ss";
            assertEquals("2024-01-02 11:04:05", core.utc2LocalTime("2024-01-02 03:04:05", pattern, pattern));
            // Unparseable input comes back unchanged, while getDateMillis returns 0 for it.
            assertEquals("bad", core.utc2LocalTime("bad", pattern, pattern));
            assertEquals(1704164645000L, core.getDateMillis("2024-01-02 11:04:05", pattern));
            assertEquals(0L, core.getDateMillis("bad", pattern));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
