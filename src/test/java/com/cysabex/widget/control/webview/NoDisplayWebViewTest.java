/*
 * Starts NoDisplayWebView with an ad URL and checks what its WebViewClient does with the first
 * redirect. start finds the WebView as the content view's first child, confirms the ad URL was
 * loaded and builds the WebviewUI it started. An Alipay web link becomes an alipays intent, and
 * the screen finishes at once. Any other link is loaded with the ad URL as Referer, and the screen
 * finishes only after six seconds of main-looper time.
 */
package com.cysabex.widget.control.webview;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * NoDisplayWebView loads WEB_VIEW_URL, routes its first redirect, opens WebviewUI and finishes.
 */
public class NoDisplayWebViewTest extends WebPageCase {

	private static final String AD = "https://ad.sportsapp.example/go?id=3";

	private NoDisplayWebView screen;
	private WebView view;

	private void start() {
		Intent intent = new Intent(main, NoDisplayWebView.class).putExtra("WEB_VIEW_URL", AD);
		screen = Robolectric.buildActivity(NoDisplayWebView.class, intent).setup().get();
		// The WebView has no id, so it is taken as the first child of the content view.
		view = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(AD, shadowOf(view).getLastLoadedUrl());
		// Taking the WebviewUI intent here leaves only redirect intents for later
		// getNextStartedActivity calls.
		show(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void alipayRedirectStartsAlipay() {
		start();
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
				"https://ds.alipay.com/?scheme=alipays%3A%2F%2Fplatformapi%2Fstartapp%3FsaId%3D10000007");
		Intent pay = shadowOf(screen).getNextStartedActivity();
		assertEquals("alipays://platformapi/startapp?scheme=alipays&saId=10000007", pay.getDataString());
		assertEquals("com.eg.android.AlipayGphone", pay.getPackage());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void webRedirectLoadsWithTheReferer() {
		start();
		String next = "https://m.sportsapp.example/promo";
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next);
		assertEquals(next, shadowOf(view).getLastLoadedUrl());
		assertEquals(AD, shadowOf(view).getLastAdditionalHttpHeaders().get("Referer"));
		// A plain web redirect starts no activity.
		assertNull(shadowOf(screen).getNextStartedActivity());
		// it waits 6 s for the redirects that follow
		assertFalse(screen.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(screen.isFinishing());
	}
}
