/*
 * Loads a URL in a WebView that fills the activity, taking the URL from the WEB_VIEW_URL extra,
 * and at once starts WebviewUI on top of it. Every navigation goes through jumpToClientUI. Payment
 * and messaging schemes are handed to external apps, after which this activity finishes. Any other
 * URL is loaded in place with a Referer header. Each jump also schedules a finish six seconds
 * later.
 */
package com.cysabex.widget.control.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.velteren.common.util.DebugLog;
import com.velteren.common.util.StringTool;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class NoDisplayWebView extends Activity{
	public NoDisplayWebView tmpNoDisplayWebView;
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
		
		// The client is set up before the load so the first redirect is already caught.
		initWebView();
		startLoadUrl();
		
		Intent intent = new Intent();
		intent.setClass(this, WebviewUI.class);
		startActivity(intent);
	}
	private void startLoadUrl() {
		String url = "";
		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("WEB_VIEW_URL");
		}

		// When the extra is missing or empty, nothing is loaded, and the activity just sits under
		// WebviewUI.
		if (StringTool.isNotNull(url)) {
			DebugLog.logInfo("NoDisplayWebView", "loaded url");
			webView.loadUrl(url);
		}
	}

	public class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			jumpToClientUI(url, view);
			// Loading is done by jumpToClientUI itself, so true is returned to keep the WebView
			// from loading the URL a second time.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

		}
	}
	private void initWebView() {
		webView.setWebViewClient(new MyWebViewClient());

		WebSettings webSettings = webView.getSettings();
		// 支持javascript
		webSettings.setJavaScriptEnabled(true);
		// 开启DOM缓存
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		// 设置不采用缓存加载
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSavePassword(false);
		// 移除Js Accessibility 注入漏洞
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface("accessibility");
			webView.removeJavascriptInterface("accessibilityTraversal");
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
		}
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	}

	@Override
	protected void onDestroy() {
		DebugLog.logInfo("NoDisplayWebView", "NoDisplayWebView finish");
		webView.destroy();
		super.onDestroy();
	}
	public void jumpToClientUI(String url, final WebView view) {
		DebugLog.logInfo("NodisPlayWapJump--: " + url);
		if (url.startsWith("https://ds.alipay.com")) {
			try {
				// The link is decoded and rebuilt before the scheme checks, so those checks see
				// the rebuilt URL; if the rebuild throws, the original URL is kept.
				url = WapJumpTool.reConstructionAlipayUrl(URLDecoder.decode(url));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (url.startsWith("weixin://")) {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri content_url = Uri.parse(url);
				intent.setData(content_url);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "请安装最新版的微信", Toast.LENGTH_SHORT).show();
			}
			finish();

		} else if (url.startsWith("alipays:") || url.startsWith("alipay")) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(this, "未检测到支付宝客户端，请安装后重试", Toast.LENGTH_SHORT).show();
			}
			finish();
		} else if (url != null && url.contains("intent://platformapi/startapp") && url.contains("scheme=alipays")) {
			try {
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				// As in WapJumpTool: only an alipays intent is started, with no component, selector
				// or URI grant, so the link can only reach a browsable alipays handler.
				if ("alipays".equalsIgnoreCase(intent.getScheme())) {
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					intent.setFlags(intent.getFlags()
							& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
							| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
							| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		} else {
			
			String referer = webView.getUrl();
			Map<String, String> extraHeaders = new HashMap<String, String>();
			// The Referer is the page that is shown now, so the next page sees where the jump came
			// from.
			extraHeaders.put("Referer", referer);
			webView.loadUrl(url, extraHeaders);
			
		}
		if (webView != null){
			tmpNoDisplayWebView = this;
			// A finish is scheduled six seconds after every jump, even one that already called
			// finish.
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(NoDisplayWebView.this != null) 
						NoDisplayWebView.this.finish();
					
					DebugLog.logInfo("NodisPlayWapJump--: finish");
					tmpNoDisplayWebView.finish();
				}
			}, 6 * 1000);
		}
	}
}
