/*
 * Feeds URLs to WebviewUI's WebViewClient as a click would and checks how WapJumpTool.toClientUI
 * routes them. The cases are the login page, app downloads, app schemes, dialing, Alipay, links of
 * the app's own scheme and plain web links. follow asserts the URL is intercepted and returns the
 * next started activity, or null when the link stays in the page. loaded gives the WebView's last
 * loaded URL. WapJumpTool's static time, flag and payH5Url carry state between calls and are reset
 * by WebPageCase.
 */
package com.cysabex.widget.control.webview;

import android.content.Intent;

import com.syrelia.mytel.login.OneKeyLoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Links followed in WebviewUI, routed by WapJumpTool.toClientUI.
 */
public class WapJumpToolTest extends WebPageCase {

	private static final String NEXT = "https://m.sportsapp.example/match?id=8";

	private WebviewUI ui;

	@Before
	public void openPage() {
		ui = show(openBrowser(PAGE));
	}

	/** follows the link as the page's click does; returns the activity it started, if any */
	private Intent follow(String url) {
		// Every URL in these tests is intercepted, including those then loaded into the same
		// WebView.
		assertTrue(client(ui).shouldOverrideUrlLoading(ui.webView, url));
		return shadowOf(ui).getNextStartedActivity();
	}

	private String loaded() {
		return shadowOf(ui.webView).getLastLoadedUrl();
	}

	@Test
	public void loginLinkOpensTheLoginScreen() {
		Intent login = follow("https://m.sportsapp.example/m/login.do?from=news");
		assertEquals(OneKeyLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("2", login.getStringExtra("LOGIN_BET"));
	}

	@Test
	public void appLinksGoToTheirApps() {
		// An apk on the CDN host, a down.do link, and the weixin and mqqapi schemes each open
		// ACTION_VIEW with the URL unchanged.
		for (String url : new String[] { "https://static-cdn.example/app.apk", "https://football-app.example/t/down.do?id=1",
				"weixin://dl/scan", "mqqapi://forward/url?src_type=web" }) {
			Intent view = follow(url);
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(url, view.getDataString());
		}
		Intent dial = follow("tel:4001234567");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4001234567", dial.getDataString());
		assertTrue((dial.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// None of the links above changed the loaded page.
		assertEquals(PAGE, loaded());

		// an apk elsewhere loads in the page
		assertNull(follow("https://elsewhere.example/app.apk"));
		assertEquals("https://elsewhere.example/app.apk", loaded());
	}

	@Test
	public void missingAppsShowToasts() {
		// checkActivities(true) makes startActivity throw when nothing resolves, so each app link
		// falls back to its own install toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		follow("weixin://dl/scan");
		assertEquals("请安装最新版的微信", ShadowToast.getTextOfLatestToast());
		follow("alipays://platformapi/startapp?appId=20000067");
		assertEquals("未检测到支付宝客户端，请安装后重试", ShadowToast.getTextOfLatestToast());
		follow("mqqapi://forward/url?src_type=web");
		assertEquals("请安装QQ最新版", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void alipayLinksStartAlipayAndTheRechargePageComesBack() {
		String charge = "https://m.sportsapp.example/m/charge/index.html";
		// The recharge page loads in place, and payH5Url keeps only the part before the query.
		assertNull(follow(charge + "?openFlag=0&amount=10"));
		assertEquals(charge, WapJumpTool.payH5Url);
		// Moving to another page shows that the Alipay link below reloads the saved recharge page.
		follow(PAGE);

		Intent pay = follow("alipays://platformapi/startapp?appId=20000067");
		assertEquals("alipays://platformapi/startapp?appId=20000067", pay.getDataString());
		assertEquals(charge, loaded());

		// the Alipay web page becomes an intent link to the app
		pay = follow("https://ds.alipay.com/?from=mobilecodec&scheme=alipays%3A%2F%2Fplatformapi%2Fstartapp%3FsaId%3D10000007");
		// from=mobilecodec is kept, and the decoded saId joins it as in NoDisplayWebViewTest.
		assertEquals("alipays://platformapi/startapp?from=mobilecodec&scheme=alipays&saId=10000007", pay.getDataString());
		assertEquals("com.eg.android.AlipayGphone", pay.getPackage());
		assertTrue(pay.hasCategory(Intent.CATEGORY_BROWSABLE));
		// an intent link of another scheme starts nothing
		assertNull(follow("intent://platformapi/startapp?scheme=alipays#Intent;scheme=http;end"));
	}

	@Test
	public void appLinkClosesThePageAndTellsTheMainPage() throws Exception {
		follow("dongqiuq://match/7");
		assertTrue(ui.isFinishing());
		// poll returns the message pushed to the page; its JSON starts at the first brace.
		String message = bridge.poll();
		assertTrue(message, message.contains("S11 CydatixClient1 {"));
		JSONObject change = new JSONObject(message.substring(message.indexOf('{')));
		assertEquals("viewChange", change.getString("type"));
		assertEquals("dongqiuq://match/7", change.getJSONObject("view").getString("url"));
	}

	@Test
	public void otherLinksLoadWithTheRefererAndForbidLinkStopsThemAfterTwoSeconds() {
		assertNull(follow(NEXT));
		assertEquals(NEXT, loaded());
		assertEquals(PAGE, shadowOf(ui.webView).getLastAdditionalHttpHeaders().get("Referer"));
		// With a history entry on that recharge host, the next link is sent with the fixed Referer
		// asserted below instead of the current page.
		shadowOf(ui.webView).pushEntryToHistory("http://recharge.tongle.net/pay");
		follow(PAGE);
		assertEquals("https://zhongxin.junka.com", shadowOf(ui.webView).getLastAdditionalHttpHeaders().get("Referer"));

		// A page opened with forbidLink=1 still loads its first link.
		ui = show(openBrowser(PAGE + "&forbidLink=1"));
		follow(NEXT);
		assertEquals(NEXT, loaded());
		// Moving time 2001 ms back puts it just past the two-second window, and the next link is
		// no longer loaded.
		WapJumpTool.time = System.currentTimeMillis() - 2001;
		follow(PAGE);
		assertEquals(NEXT, loaded());
	}
}
