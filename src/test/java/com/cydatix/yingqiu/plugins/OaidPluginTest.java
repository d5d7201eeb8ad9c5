/*
 * Drives OaidPlugin through the Bridge the way a web page would. Each test first writes a known
 * ANDROID_ID into secure settings. It then sends initOaid with a JSON array holding one PEM string
 * and drains the main looper. Finally it queries getOaid or getImei. Replies are matched by their
 * trailing status code and payload only, so each assertion checks how the call ended and what it
 * returned.
 */
package com.cydatix.yingqiu.plugins;

import android.os.Looper;
import android.provider.Settings;

import com.privotra.app.Bridge;
import com.privotra.app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// OaidPlugin.initialize loads libmsaoaidsec: keep every test that runs it on this one sandbox configuration.
@RunWith(RobolectricTestRunner.class)
public class OaidPluginTest {
    /**
     * The expected OAID in the first test is the name-based UUID of this id's UTF-8 bytes, so
     * changing it changes the expected value with no other edit.
     */
    private static final String ANDROID_ID = "5f3a9c1e7b2d4086";
    private MainActivity activity;
    private Bridge bridge;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Written through the activity's content resolver, so it has to come after the activity is
        // built and before any initOaid call reads the id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        bridge = new Bridge(activity);
    }

    /**
     * Builds the one-element JSON array initOaid takes. Its base64 body is only the UTF-8 text
     * "subject=CN=" plus pkg, so the certificate's subject names the given package. The doubled
     * backslash makes the JSON string itself hold \n escapes.
     */
    private String pem(String pkg) {
        String body = Base64.getEncoder().encodeToString(("subject=CN=" + pkg).getBytes(StandardCharsets.UTF_8));
        return "[\"-----BEGIN CERTIFICATE-----\\n" + body + "\\n-----END CERTIFICATE-----\"]";
    }

    private String initOaid(String pem) {
        String reply = bridge.exec("OaidPlugin", "initOaid", pem);
        // Runs whatever initOaid posted to the main looper, so initialisation has finished before
        // the reply is returned and before the next call.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void initOaidThenGetOaidAnswersTheDeviceIdAndGetImeiNull() {
        assertTrue(initOaid(pem(activity.getPackageName())).endsWith("S01 OaidPlugin1 siniting"));
        String oaid = UUID.nameUUIDFromBytes(ANDROID_ID.getBytes(StandardCharsets.UTF_8)).toString();
        assertTrue(bridge.exec("OaidPlugin", "getOaid", "[]").endsWith("S01 OaidPlugin2 s" + oaid));
        assertTrue(bridge.exec("OaidPlugin", "getImei", "[]").endsWith("S01 OaidPlugin3 N"));
    }

    @Test
    public void badCertificateMissingPemAndUnknownAction() {
        initOaid(pem(activity.getPackageName()));
        // A later certificate for another package replaces the matching one, so the following
        // getOaid answers N instead of the id.
        initOaid(pem("com.other.app"));
        assertTrue(bridge.exec("OaidPlugin", "getOaid", "[]").endsWith("S01 OaidPlugin3 N"));
        // With no PEM in the array, initOaid fails with F09 and an error message after "initOaid:
        // ".
        assertTrue(bridge.exec("OaidPlugin", "initOaid", "[]").contains("F09 OaidPlugin4 sinitOaid: "));
        assertTrue(bridge.exec("OaidPlugin", "getVaid", "[]").endsWith("F09 OaidPlugin5 sgetVaid action not support"));
    }
}
