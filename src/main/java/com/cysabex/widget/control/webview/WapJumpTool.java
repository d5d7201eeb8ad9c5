package com.cysabex.widget.control.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Toast;

import com.velteren.common.util.ActivityTool;
import com.velteren.common.util.DebugLog;
import com.velteren.common.util.StringTool;
import com.cydatix.yingqiu.plugins.CydatixClient;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class WapJumpTool {

	/**
	 * Set to the current time by WebviewUI.onCreate; while it is null, the link block below never
	 * applies.
	 */
	public static Long time;// 页面打开时间
	/**
	 * Turns true once either the current or the new URL carries forbidLink=1, and stays true for
	 * every later page until WebviewUI.onCreate resets it.
	 */
	public static Boolean flag = false;
	/**
	 * Charge page base URL, saved in the fallback branch and reloaded after the alipays app is
	 * launched; it stays empty until a charge URL with openFlag=0 passes through.
	 */
	public static String payH5Url = "";// 充值页Url

	/**
	 * web链接内的关键字转客户端界面
	 * 
	 * @param url 要跳转的链接
	 * @param activity 当前界面
	 * @param webView 当前的WebView
	 */
	public static void toClientUI(String url, Activity activity, WebView webView) {

		DebugLog.logInfo("WapJump--: " + url);

		// 禁止点击
		String lastUrl = "";
		if (webView != null) {
			lastUrl = webView.getUrl();
			if ((lastUrl != null && lastUrl.indexOf("forbidLink=1") != -1)
					|| ((url != null && url.indexOf("forbidLink=1") != -1))) {
				flag = true;
			}
			// Links are dropped only when more than 2000 ms have passed since the page opened, so
			// a redirect at 1500 ms still goes through even with forbidLink=1.
			if (flag && time != null && System.currentTimeMillis() - time > 2000) {
				return;
			}
		}


		/* 支付宝页面Url重新构建为intent链接 **/
		if (url.startsWith("https://ds.alipay.com")) {
			try {
				// The app link is percent-encoded inside the web link's query, so it must be
				// decoded before the literal substrings in reConstructionAlipayUrl can match.
				String newUrl = URLDecoder.decode(url);
				url = reConstructionAlipayUrl(newUrl);

				System.out.println("----------------------shouldOverrideUrlLoading newUrl=" + newUrl);
				System.out.println("----------------------shouldOverrideUrlLoading 自构Url=" + url);

			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		// 登陆
		if (url.contains("/m/login.do")) {

			// Login opens as a native screen with LOGIN_BET set to 2, and the WebView never loads
			// the URL.
			ActivityTool.forwardTarget(activity, "uikey_user_login", new String[][] { { "LOGIN_BET", "2" },

			});

		} else if (((url.contains("lottery-portal.example") || url.contains("football-app.example") || url.contains("ticket-site.example") || url
				.contains("static-cdn.example")) ) && ((url
				.endsWith(".apk") || url.contains(".apk?")|| url.contains("/t/down.do?")))) {// 安装包下载跳到浏览器
			// Package downloads from the listed hosts go to whatever app handles VIEW for the URL,
			// not to the WebView.
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setData(Uri.parse(url));
			activity.startActivity(intent);

		} else if (url.startsWith("weixin://")) { // 如果是weixin://
			try {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setData(Uri.parse(url));
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, "请安装最新版的微信", Toast.LENGTH_SHORT).show();
			}

		}
		else if (url.startsWith("alipays:") || url.startsWith("alipay")) { // 如果是alipays://
			try {

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);

				// After handing off to the payment app, the WebView goes back to the saved charge
				// page.
				if (payH5Url != null && payH5Url.indexOf("charge/index.html") != -1) {

					DebugLog.logInfo("WapJumpTool", "payH5Url:" + payH5Url);
					webView.loadUrl(payH5Url);

				}
			} catch (Exception e) {
				Toast.makeText(activity, "未检测到支付宝客户端，请安装后重试", Toast.LENGTH_SHORT).show();
			}

		}
		// 支付宝webview充值回退通道
		else if (url != null && url.contains("intent://platformapi/startapp")
				&& url.contains("scheme=alipays")) {
			System.out.println("----------------------shouldOverrideUrlLoading url=1"
					+ "支付宝充值进来了");
			Intent intent;
			try {
				// Parses the whole string, including the #Intent;...;end suffix added by
				// reConstructionAlipayUrl, into an Intent; if the scheme is not alipays, the
				// method returns and nothing is launched or loaded.
				intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
				if (!"alipays".equalsIgnoreCase(intent.getScheme())) {
					return;
				}
				// Adds BROWSABLE, clears the explicit component and selector, and strips the URI
				// grant flags, so the Intent built from the page string resolves only by scheme
				// and category and grants no URI access.
				intent.addCategory("android.intent.category.BROWSABLE");
				intent.setComponent(null);
				intent.setSelector(null);
				intent.setFlags(intent.getFlags()
						& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
						| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
						| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
				activity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}else if (url.startsWith("dongqiuq://")) { // 关闭当前页面，交给客户端打开

			DebugLog.logInfo("WapJump--: 进到关闭页面逻辑");
			activity.finish();
			CydatixClient.nativeOpenH5(url);
		}
		else if (url.startsWith("tel:")) { // 如果是tel:
			// ACTION_DIAL opens the dialer with the number filled in but places no call.
			Intent mIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(mIntent);
		} else if (url.startsWith("mqqapi://forward")) {
			try {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setData(Uri.parse(url));
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(activity, "请安装QQ最新版", Toast.LENGTH_SHORT).show();
			}
		} else {

			// 充值返回的地址
			if (url.indexOf("/charge/index.html") != -1 && url.indexOf("openFlag=0") > 0) {
				DebugLog.logInfo("WapJumpTool", "payH5Url");
				// Keeps the URL up to and including the 17 characters of charge/index.html; for
				// example, host/charge/index.html?openFlag=0 becomes host/charge/index.html.
				payH5Url = url.substring(0, url.indexOf("charge/index.html") + 17);
			}
			Map<String, String> extraHeaders = new HashMap<String, String>();
			// The page being left is sent as the Referer, except that pages from one recharge host
			// get a fixed Referer instead.
			if (lastUrl.startsWith("http://recharge.tongle.net") || lastUrl.startsWith("http://recharge.tongle.net")) {
				extraHeaders.put("Referer", "https://zhongxin.junka.com");

			} else {
				extraHeaders.put("Referer", lastUrl);
			}
			DebugLog.logInfo("Wap UA--: " + webView.getSettings().getUserAgentString());

			webView.loadUrl(url, extraHeaders);
		}
	}

	/**
	 * 重新构建Alipay URL
	 * 
	 * @param newUrl 解码后的支付宝页面Url
	 * @return 构建后的intent链接
	 */
	public static String reConstructionAlipayUrl(String newUrl) {
		if (StringTool.isNotNull(newUrl)) {

			if (newUrl.contains("://platformapi/startapp?")) {
				newUrl = newUrl.replace("://platformapi/startapp?", "&");
			}
			if (newUrl.contains("https://ds.alipay.com/?")) {
				newUrl = newUrl
						.replace("https://ds.alipay.com/?", "intent://platformapi/startapp?");
			}
			// The intent suffix naming the scheme and package is appended whenever the input
			// passes the check, even if neither replacement matched.
			newUrl = newUrl + "#Intent;scheme=alipays;package="
					+ "com.eg.android.AlipayGphone" + ";" + "end";
		}
		return newUrl;

	}

}
