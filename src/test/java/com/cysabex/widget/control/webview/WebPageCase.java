/*
 * Base for the webview tests. Before each test it starts MainActivity, wraps it in a Bridge and
 * calls CydatixClient addListener with device id u1 and token t1; the WebviewUI cookies later show
 * these values. openBrowser calls the page's openBrowser action and returns the WebviewUI intent
 * MainActivity started, and show builds that activity. After each test the statics in AcpConfig,
 * CydatixClient and WapJumpTool are reset, so routing state and callbacks don't leak into the next
 * test.
 */
package com.cysabex.widget.control.webview;

import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.cydatix.yingqiu.plugins.CydatixClient;
import com.privotra.app.Bridge;
import com.privotra.app.MainActivity;
import com.velteren.common.config.AcpConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as its page drives it: MainActivity started, CydatixClient addListener with a device id
 * and token, then openBrowser, whose started WebviewUI the tests build.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WebPageCase {

	protected static final String PAGE = "https://m.sportsapp.example/news?id=7";

	protected MainActivity main;
	protected Bridge bridge;

	@Before
	public void startApp() throws Exception {
		// Cleared before MainActivity starts and addListener runs, so the only callback set is
		// this test's own.
		CydatixClient.mCordovaCallBack = null;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		bridge = new Bridge(main);
		listen("t1");
	}

	@After
	public void resetStatics() {
		AcpConfig.S_fppBean = null;
		CydatixClient.mCordovaCallBack = null;
		WapJumpTool.time = null;
		WapJumpTool.flag = false;
		WapJumpTool.payH5Url = "";
	}

	/**
	 * The uuid stays u1 and only the token varies. The token is pasted into the JSON unescaped.
	 */
	protected void listen(String token) {
		bridge.exec("CydatixClient", "addListener", "[{\"uuid\":\"u1\",\"token\":\"" + token + "\"}]");
	}

	/** openBrowser as the page calls it; returns the intent MainActivity started */
	protected Intent openBrowser(String url) {
		// the page gets no error back
		assertFalse(String.valueOf(bridge.exec("CydatixClient", "openBrowser", "[{\"url\":\"" + url + "\"}]")).contains("Invalid action"));
		// Taking the intent here leaves later getNextStartedActivity calls to see only what the
		// page starts.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WebviewUI.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	protected WebviewUI show(Intent intent) {
		// setup runs create, start and resume, so the WebView has loaded its URL when this
		// returns.
		return Robolectric.buildActivity(WebviewUI.class, intent).setup().get();
	}

	protected static WebViewClient client(WebviewUI ui) {
		return shadowOf(ui.webView).getWebViewClient();
	}

	protected static WebChromeClient chrome(WebviewUI ui) {
		return shadowOf(ui.webView).getWebChromeClient();
	}
}
