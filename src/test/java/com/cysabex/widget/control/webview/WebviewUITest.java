/*
 * Checks WebviewUI as openBrowser opens it. The tests cover the page load with cookies, user agent
 * and title; back handling over history; the newNavigator layout and the newUserHd type; pull to
 * refresh; the file chooser; login broadcasts; and the JavaScript objects. Some tests reach into
 * framework fields by reflection: SwipeRefreshLayout's listener and WebViewFactory's provider, the
 * latter so FileChooserParams.parseResult can run under Robolectric.
 */
package com.cysabex.widget.control.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebViewFactory;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.privotra.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * WebviewUI as openBrowser opens it.
 */
public class WebviewUITest extends WebPageCase {

	private static final String COOKIE_HOST = ".sportsapp.example";

	@Test
	public void openBrowserLoadsThePageWithCookiesAndTheAppTag() {
		WebviewUI ui = show(openBrowser(PAGE));
		ShadowWebView web = shadowOf(ui.webView);

		assertEquals(R.id.uservipwebView, ui.webView.getId());
		assertNotNull(ui.findViewById(R.id.swip_container));
		assertEquals(PAGE, web.getLastLoadedUrl());
		// Built from addListener's uuid and token, with the token set under two cookie names.
		assertEquals("device_uuid=u1; zty_token=t1; ztyToken=t1", CookieManager.getInstance().getCookie(COOKIE_HOST));
		assertTrue(ui.webView.getSettings().getUserAgentString().endsWith(";zty-app qqbrowser"));
		assertEquals(View.GONE, ui.viewShare.getVisibility());
		// The default title shows until the page sends one, and an empty page title restores it.
		assertEquals("知体育", ui.txtTitle.getText().toString());

		chrome(ui).onReceivedTitle(ui.webView, "赛程");
		assertEquals("赛程", ui.txtTitle.getText().toString());
		chrome(ui).onReceivedTitle(ui.webView, "");
		assertEquals("知体育", ui.txtTitle.getText().toString());
	}

	@Test
	public void backWalksTheHistoryThenCloses() {
		WebviewUI ui = show(openBrowser(PAGE));
		ShadowWebView web = shadowOf(ui.webView);
		web.pushEntryToHistory(PAGE);
		client(ui).onPageFinished(ui.webView, PAGE);
		// With one history entry the close button stays hidden.
		assertEquals(View.GONE, ui.txtClose.getVisibility());

		web.pushEntryToHistory(PAGE + "&p=2");
		client(ui).onPageFinished(ui.webView, PAGE + "&p=2");
		// A second entry shows close and takes the title from the WebView.
		assertEquals(View.VISIBLE, ui.txtClose.getVisibility());
		assertEquals(ui.webView.getTitle(), ui.txtTitle.getText().toString());

		// The first back click goes back once. The second finds no earlier entry and finishes.
		ui.txtBack.performClick();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(ui.isFinishing());
		ui.txtBack.performClick();
		assertTrue(ui.isFinishing());

		WebviewUI other = show(openBrowser(PAGE));
		shadowOf(other.webView).pushEntryToHistory(PAGE);
		shadowOf(other.webView).pushEntryToHistory(PAGE + "&p=2");
		// The hardware back key, sent as a down/up pair, follows the same history rule.
		pressBack(other);
		assertEquals(1, shadowOf(other.webView).getGoBackInvocations());
		pressBack(other);
		assertTrue(other.isFinishing());
	}

	@Test
	public void newNavigatorLayoutAndNewUserPagesCloseAtOnce() {
		// The newNavigator layout uses other bar views and has no swipe container. Its back button
		// closes at once even with two history entries.
		WebviewUI ui = show(openBrowser(PAGE).putExtra("newNavigator", true));
		assertEquals("知体育", ((TextView) ui.findViewById(R.id.tv_name_bar)).getText().toString());
		assertEquals(View.GONE, ui.findViewById(R.id.tv_extra_funtion).getVisibility());
		assertEquals(View.GONE, ui.findViewById(R.id.tv_share).getVisibility());
		assertNull(ui.findViewById(R.id.swip_container));
		assertEquals(PAGE, shadowOf(ui.webView).getLastLoadedUrl());
		shadowOf(ui.webView).pushEntryToHistory(PAGE);
		shadowOf(ui.webView).pushEntryToHistory(PAGE + "&p=2");
		ui.txtBack.performClick();
		assertTrue(ui.isFinishing());

		WebviewUI hd = show(openBrowser(PAGE).putExtra("type", "newUserHd"));
		shadowOf(hd.webView).pushEntryToHistory(PAGE);
		shadowOf(hd.webView).pushEntryToHistory(PAGE + "&p=2");
		pressBack(hd);
		// For type newUserHd, back closes without calling goBack.
		assertEquals(0, shadowOf(hd.webView).getGoBackInvocations());
		assertTrue(hd.isFinishing());
	}

	@Test
	public void pullToRefreshReloadsNetworkPagesOnly() throws Exception {
		WebviewUI ui = show(openBrowser(PAGE));
		refreshListener(ui).onRefresh();
		assertEquals(1, shadowOf(ui.webView).getReloadInvocations());

		// Pages from the asset folder are not reloaded. The refresh spinner is turned off in a
		// posted step, hence the idle.
		WebviewUI local = show(openBrowser("file:///android_asset/www/index.html"));
		local.swipeLayout.setRefreshing(true);
		refreshListener(local).onRefresh();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(local.webView).getReloadInvocations());
		assertFalse(local.swipeLayout.isRefreshing());
	}

	@Test
	public void chosenFileReachesThePageCallback() throws Exception {
		WebviewUI ui = show(openBrowser(PAGE));
		// The one-slot array lets the lambda store the callback's value.
		Uri[][] got = new Uri[1][];
		ValueCallback<Uri[]> callback = value -> got[0] = value;
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		assertTrue(chrome(ui).onShowFileChooser(ui.webView, callback, new Params(pick)));

		Intent started = shadowOf(ui).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
		Uri file = Uri.parse("content://media/external/images/1");
		// The proxy provider is installed only around receiveResult and put back to null in
		// finally, so no other test sees it.
		Field provider = WebViewFactory.class.getDeclaredField("sProviderInstance");
		provider.setAccessible(true);
		provider.set(null, proxy(Class.forName("android.webkit.WebViewFactoryProvider"),
				proxy(Class.forName("android.webkit.WebViewFactoryProvider$Statics"), null)));
		try {
			shadowOf(ui).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
		} finally {
			provider.set(null, null);
		}
		assertArrayEquals(new Uri[] { file }, got[0]);
	}

	/**
	 * Robolectric has no WebView provider behind FileChooserParams.parseResult: this one gives
	 * getStatics() the statics, whose parseFileChooserResult reads the picked file as WebView does.
	 */
	private static Object proxy(Class<?> type, Object statics) {
		// getStatics returns the statics given. Any other call is treated as
		// parseFileChooserResult(resultCode, data), which gives the data's URI for RESULT_OK with
		// data and null otherwise. The outer provider passes the inner proxy as statics, and the
		// inner one is built with null.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			if (method.getName().equals("getStatics"))
				return statics;
			Intent data = (Intent) args[1];
			return (int) args[0] == Activity.RESULT_OK && data != null ? new Uri[] { data.getData() } : null;
		});
	}

	@Test
	public void loginBroadcastsReloadThePageWithFreshCookies() {
		ActivityController<WebviewUI> controller = Robolectric.buildActivity(WebviewUI.class, openBrowser(PAGE)).setup();
		WebviewUI ui = controller.get();
		// The trailing '#' is dropped when the page is reloaded after login, as the next assertion
		// expects.
		shadowOf(ui.webView).pushEntryToHistory(PAGE + "&p=2#");
		// The new token is what the reload's cookies must carry.
		listen("t2");
		main.sendBroadcast(new Intent("intent_loginsecced").setPackage(main.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PAGE + "&p=2", shadowOf(ui.webView).getLastLoadedUrl());
		assertEquals("device_uuid=u1; zty_token=t2; ztyToken=t2", CookieManager.getInstance().getCookie(COOKIE_HOST));

		shadowOf(ui.webView).pushEntryToHistory(PAGE + "&p=3");
		main.sendBroadcast(new Intent("intent_subinfosecced").setPackage(main.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PAGE + "&p=3", shadowOf(ui.webView).getLastLoadedUrl());

		// closed: cookies gone, broadcasts no longer heard
		controller.destroy();
		assertNull(CookieManager.getInstance().getCookie(COOKIE_HOST));
		main.sendBroadcast(new Intent("intent_loginsecced").setPackage(main.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("about:blank", shadowOf(ui.webView).getLastLoadedUrl());
	}

	@Test
	public void pageObjectsAnswerThePage() {
		WebviewUI ui = show(openBrowser(PAGE));
		// Every public method of both page objects must carry @JavascriptInterface; the failing
		// method's name is the assertion message.
		for (String name : new String[] { "GetShareParam", "androidObject" })
			for (Method method : shadowOf(ui.webView).getJavascriptInterface(name).getClass().getDeclaredMethods())
				assertTrue(method.getName(), !Modifier.isPublic(method.getModifiers()) || method.isAnnotationPresent(JavascriptInterface.class));

		BaseWebviewUI.AndroidJsObject page = (BaseWebviewUI.AndroidJsObject) shadowOf(ui.webView).getJavascriptInterface("androidObject");
		page.downloadFile("https://static-cdn.example/report.pdf");
		assertEquals("https://static-cdn.example/report.pdf", shadowOf(ui).getNextStartedActivity().getDataString());
		// closeReportView finishes with RESULT_OK through a posted step, hence the idle.
		page.closeReportView();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ui.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ui).getResultCode());
	}

	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static SwipeRefreshLayout.OnRefreshListener refreshListener(WebviewUI ui) throws Exception {
		// The private mListener field is read because SwipeRefreshLayout offers no getter for its
		// listener.
		Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
		field.setAccessible(true);
		return (SwipeRefreshLayout.OnRefreshListener) field.get(ui.swipeLayout);
	}

	/** What WebView hands onShowFileChooser: here only the intent it makes */
	private static class Params extends FileChooserParams {
		/**
		 * createIntent returns this intent. The other answers are fixed: open one image, no
		 * capture, no title or hint.
		 */
		private final Intent intent;

		Params(Intent intent) {
			this.intent = intent;
		}

		@Override public Intent createIntent() { return intent; }
		@Override public int getMode() { return MODE_OPEN; }
		@Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
		@Override public boolean isCaptureEnabled() { return false; }
		@Override public CharSequence getTitle() { return null; }
		@Override public String getFilenameHint() { return null; }
	}
}
