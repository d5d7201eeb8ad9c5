/*
 * Robolectric tests that drive the CydatixClient plugin through a Bridge on a real MainActivity.
 * They check what each action changes: stored page parameters and screen size, the clipboard, task
 * and process state, and intent URL handling with and without the resetIntent preference. Static
 * state in AcpConfig and the plugin's callback survives between tests, so it is reset after each
 * one.
 */
package com.cydatix.yingqiu.plugins;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.privotra.app.Bridge;
import com.privotra.app.MainActivity;
import com.privotra.app.R;
import com.velteren.common.config.AcpConfig;
import com.velteren.common.util.SharedDataTool;
import com.velteren.common.util.UiTool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CydatixClientTest {

    private static final String URL = "myapp://x?y=1";

    @After
    public void reset() {
        // Static fields outlive a single test, so they are cleared to keep later tests from seeing
        // this test's parameters or callback.
        AcpConfig.S_fppBean = null;
        AcpConfig.S_applicationContext = null;
        AcpConfig.S_applicationPackageName = null;
        AcpConfig.S_debugFlag = false;
        CydatixClient.mCordovaCallBack = null;
    }

    private static String exec(Bridge bridge, String action, String arg) {
        // Wraps the single argument in a JSON array, the form that the plugin's args take.
        return bridge.exec("CydatixClient", action, "[" + arg + "]");
    }

    @Test
    public void addListenerStoresThePageParamsAndLoginChangesTheTokenAlone() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = new Bridge(activity);
        // The argument is a JSON string whose content is the parameter JSON, so the plugin
        // receives it as text to parse.
        exec(bridge, "addListener", JSONObject.quote("{\"uuid\":\"u1\",\"agentId\":\"a1\",\"platform\":\"android\","
                + "\"appVersion\":\"1.2.4\",\"token\":\"t1\",\"version\":\"7\",\"apiHost\":\"https://api.example\"}"));
        FindPluginParamBean bean = AcpConfig.S_fppBean;
        assertEquals("u1 a1 android 1.2.4 t1 7 https://api.example", String.join(" ", bean.uuid, bean.agentId,
                bean.platform, bean.appVersion, bean.token, bean.version, bean.apiHost));
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // addListener also records the screen in pixels and densityDpi, and saves the width to
        // shared data under scrWidth.
        assertEquals(metrics.widthPixels + " " + metrics.heightPixels + " " + metrics.densityDpi,
                AcpConfig.S_scrWidth + " " + AcpConfig.S_scrHeight + " " + AcpConfig.S_scrDensity);
        assertEquals(String.valueOf(metrics.widthPixels), SharedDataTool.getSharedData(activity, "scrWidth"));
        // Resource lookup by type and name resolves to the generated layout id.
        assertEquals(R.layout.control_basewebview, UiTool.getResId("layout", "control_basewebview"));

        exec(bridge, "loginListener", JSONObject.quote("{\"token\":\"t2\",\"uuid\":\"u9\"}"));
        // loginListener replaces only the token: t2 is taken, the u9 uuid is ignored and u1 stays.
        assertEquals("t2 u1", bean.token + " " + bean.uuid);
        exec(bridge, "addListener", "\"{not json\"");
        // Malformed JSON leaves the earlier bean as it was instead of clearing it.
        assertEquals("t2 u1 a1", bean.token + " " + bean.uuid + " " + bean.agentId);
    }

    @Test
    public void copyToPasteBoardPutsTheTextOnTheClipboard() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Here the argument is a JSON object, not a quoted string; the expected reply ends with
        // the OK text after this bridge's first callback id.
        assertEquals("22 S01 CydatixClient1 sOK", exec(new Bridge(activity), "copyToPasteBoard", "{\"copyInfo\":\"分享 x\"}"));
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("分享 x", clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void hideAppMovesTheTaskBackAndExitAppKillsTheProcess() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = new Bridge(activity);
        bridge.exec("CydatixClient", "hideApp", "[]");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        bridge.exec("CydatixClient", "exitApp", "[]");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // An unknown action fails with the plugin's message, reported under this bridge's third
        // callback id.
        assertEquals("72 F09 CydatixClient3 sThis plugin only responds to the checkIntent action.",
                bridge.exec("CydatixClient", "nope", "[]"));
    }

    /**
     * Kept so that tests can reach the started activity and send it new intents.
     */
    private ActivityController<MainActivity> controller;

    /** the page's bridge to MainActivity started with URL */
    private Bridge startedWithUrl(boolean resetIntent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(URL))).setup();
        Bridge bridge = new Bridge(controller.get());
        // Set on the bridge's web view preferences before any plugin call, so the plugin's later
        // actions see it.
        bridge.appView.getPreferences().set("resetIntent", resetIntent);
        return bridge;
    }

    @Test
    public void intentUrlIsCheckedRememberedAndClearedWhenResetIntentIsOn() throws Exception {
        Bridge bridge = startedWithUrl(false);
        assertEquals("33 S01 CydatixClient1 s" + URL, exec(bridge, "checkIntent", ""));
        assertEquals("33 S01 CydatixClient2 s" + URL, exec(bridge, "getLastIntent", ""));
        exec(bridge, "clearIntent", "");
        // With resetIntent off, clearIntent leaves the activity's intent data in place.
        assertEquals(URL, controller.get().getIntent().getDataString());

        bridge = startedWithUrl(true);
        exec(bridge, "clearIntent", "");
        assertNull(controller.get().getIntent().getData());
        // With resetIntent on, clearIntent removes the data, so a later checkIntent fails.
        assertTrue(exec(bridge, "checkIntent", "").startsWith("121 F09 CydatixClient2 sApp was not started"));
    }

    @Test
    public void newIntentUrlReachesThePageEscaped() throws Exception {
        Bridge bridge = startedWithUrl(true);
        exec(bridge, "checkIntent", "");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://x?q=it's é"));
        controller.newIntent(intent);
        WebView webView = (WebView) bridge.appView.getView();
        assertEquals("javascript:handleOpenURL('myapp://x?q=it\\'s \\u00E9');", shadowOf(webView).getLastLoadedUrl());
        // With resetIntent on, the forwarded intent's data is cleared as well.
        assertNull(intent.getData());
    }
}
