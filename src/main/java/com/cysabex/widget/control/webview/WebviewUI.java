/*
 * Shows a web page in a WebView under one of two title-bar layouts, chosen by the newNavigator
 * extra. onCreate stamps WapJumpTool.time, clears WapJumpTool.flag, reads the intent extras,
 * builds the views and only then wires the title-bar clicks, so the views exist before
 * setTitleClick runs. A local receiver registered in onCreate reloads the current page after login
 * broadcasts; onDestroy unregisters it and removes every cookie.
 */
package com.cysabex.widget.control.webview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysabex.widget.control.share.ShareTool;
import com.cysabex.widget.find.tool.FindTool;
import com.velteren.common.util.DebugLog;
import com.velteren.common.util.LocalLocalReceiverTool;
import com.velteren.common.util.StringTool;
import com.velteren.common.util.UiTool;
import com.velteren.member.util.UserTool;

public class WebviewUI extends BaseWebviewUI {

	private String titleID, title, countName, content;
	private String uiName;
	private LocalLocalReceiverTool localLocalReceiverTool;
	private PopupWindow titleRightPop;
	private String initUrl;

	/****
	 * 新导航实验
	 *****/
	public boolean isNewNavigator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		FindTool.initJcgcsSet(context, null);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Both fields are static, so this starts the two-second window in which WapJumpTool still
		// follows links on forbidLink=1 pages and clears the flag left by any earlier page.
		WapJumpTool.time = System.currentTimeMillis();
		// 初始化禁止点击
		WapJumpTool.flag = false;

		// 接收参数
		uiName = null;
		// isNewNavigator, which initViews reads to pick the layout, is set here from the intent
		// before initView runs.
		getIntentParam();

		initView(uiName, initUrl);

		localLocalReceiverTool = new LocalLocalReceiverTool(this);
		// Listens for the two actions handled by loginBroadcastReceiver; the receiver is
		// unregistered in onDestroy.
		localLocalReceiverTool.registerReceiver(loginBroadcastReceiver, "intent_loginsecced", "intent_subinfosecced");

		setTitleClick();

		viewShare.setVisibility(View.GONE);

	}

	@Override
	protected void initViews(String title) {

		// 是否是更新后的新导航界面
		if (isNewNavigator) {
			// The new layout does not assign txtClose, viewTitleRight or swipeLayout, which is why
			// setTitleClick checks txtClose for null.
			setContentView(UiTool.getResId("layout", "control_basewebview2"));
			/* button初始化 ***/
			txtBack = findViewById(UiTool.getResId("id", "tv_back"));
			txtTitle = (TextView) findViewById(UiTool.getResId("id", "tv_name_bar"));

			findViewById(UiTool.getResId("id", "tv_extra_funtion")).setVisibility(View.GONE);

			/* 分享 **/
			viewShare = findViewById(UiTool.getResId("id", "tv_share"));

			webView = (WebView) findViewById(UiTool.getResId("id", "uservipwebView"));
			txtTitle.setText(title);

		} else {
			// 调用本地自定义webview
			setContentView(UiTool.getResId("layout", "control_basewebview"));
			/* 初始化构件 **/
			viewTitle = findViewById(UiTool.getResId("id", "viewTitle"));
			txtTitleLine = findViewById(UiTool.getResId("id", "txtTitleLine"));
			txtTitle = (TextView) findViewById(UiTool.getResId("id", "txtTitle"));
			txtBack = findViewById(UiTool.getResId("id", "txtBack"));
			txtClose = (TextView) findViewById(UiTool.getResId("id", "txtClose"));
			viewTitleRight = findViewById(UiTool.getResId("id", "viewTitleRight"));
			viewTitleRight.setVisibility(View.GONE);

			webView = (WebView) findViewById(UiTool.getResId("id", "uservipwebView"));

			swipeLayout = (SwipeRefreshLayout) findViewById(UiTool.getResId("id", "swip_container"));

			txtTitle.setText(title);
			/* 分享 **/
			viewShare = findViewById(UiTool.getResId("id", "tv_share"));

		}

		// Appends a fixed client marker to the WebView's default user agent so pages can tell they
		// are running inside the app.
		String useragent = webView.getSettings().getUserAgentString();
		/** 在原有UA后追加客户端标识 ****/
		webView.getSettings().setUserAgentString(useragent+";zty-app qqbrowser");

	}

	public void setTitleClick() {
		// viewRefresh is never assigned in this class; the null check skips the listener when it
		// is unset.
		if (viewRefresh != null) {
			viewRefresh.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					closeTitleRightPop();

					// Reloads only when num equals 100; any other value shows a toast asking the
					// user to wait until the page has finished loading.
					if (num == 100) {
						webView.reload();

					} else {
						UiTool.DisplayToast(context, "请等网页加载完毕,再刷新");
					}

				}
			});
		}

		if (txtBack != null) {
			txtBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With the new navigator, back always closes the screen; in the old layout it
					// first steps back through the WebView history.
					if (webView.canGoBack() && !isNewNavigator) {
						webView.goBack();

					} else {
						finish();
					}
				}
			});
		}

		if (txtClose != null) {
			txtClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

	}

	public void closeTitleRightPop() {
		if (titleRightPop != null) {
			titleRightPop.dismiss();
			// Setting the field to null makes a second call do nothing.
			titleRightPop = null;
		}
	}

	private void getIntentParam() {

		titleID = getIntent().getStringExtra("titleID");
		title = getIntent().getStringExtra("title");
		content = getIntent().getStringExtra("content");
		initUrl = getIntent().getStringExtra("url");
		type = getIntent().getStringExtra("type");

		isNewNavigator = getIntent().getBooleanExtra("newNavigator", false);

		// uiName is a fixed title and is not taken from the intent.
		uiName = "知体育";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**
		 * 关键代码: QQ,第三方分享后的回调
		 * 
		 * */
		ShareTool.authorizeCallBack(requestCode, resultCode, data);

	}

	/**
	 * 登录相关广播，重新加载当前页面
	 */
	private BroadcastReceiver loginBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			DebugLog.logInfo("WebviewUI  ----  action: " + action);
			// A successful login reloads with type "1" and completed profile info with type "2";
			// any other action is ignored.
			if (action.equals("intent_loginsecced")) {
				refreshWebview("1");
			} else if (action.equals("intent_subinfosecced")) { // 完善资料后登录
				refreshWebview("2");
			}
		}
	};

	/**
	 * 在登录广播中执行
	 */
	public void refreshWebview(final String type) {
		// The type parameter shadows the type field. The method returns without reloading when
		// there is no WebView or no current URL.
		if (webView == null) {
			return;
		}
		String curUrl = webView.getUrl();
		DebugLog.logInfo("WebviewUI  ----  type: " + type);
		if (!StringTool.isNotNull(curUrl)) {
			return;
		}
		if (curUrl.endsWith("#")) {
			curUrl = curUrl.substring(0, curUrl.length() - 1);
		}
		DebugLog.logInfo("WebviewUI  --1--  curUrl: " + curUrl);
		// 是由完善资料后直接登录的话
		if ("2".equals(type)) {
			if (UserTool.isLogin()) {
				// 增加页面记录参数
				curUrl = curUrl + (curUrl.contains("?") ? "&" : "?") + "sourceCode=clientRedirect&sourceAction=completeInfo";
				DebugLog.logInfo("WebviewUI  完善资料后-增加参数刷新  curUrl ----  " + curUrl);
			}
		}

		// Below Ice Cream Sandwich, the URL is reloaded through WebViewTask; otherwise it is
		// passed to synCookies.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			webViewTask = new WebViewTask(curUrl);
			webViewTask.execute();
		} else {
			synCookies(curUrl);
		}
	}

	/**
	 * 新用户活动类型的页面直接关闭
	 */
	@Override
	public boolean isDirectClose() {
		// Only the newUserHd page type returns true; every other type, including null, returns
		// false.
		if("newUserHd".equals(type)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		// CookieSyncManager.createInstance runs before CookieManager is used, as older Android
		// versions require; removeAllCookie then clears the cookies of every WebView in the app,
		// not just this page.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		// The receiver is unregistered before super.onDestroy, so no login broadcast reaches a
		// destroyed screen.
		localLocalReceiverTool.unregisterReceiver();
		super.onDestroy();
	}

}
