/*
 * Hosts a web page inside a titled screen and links it to native code. Views, settings, JavaScript
 * bridges and the two clients are wired by initView, which then sets login cookies and loads the
 * URL. Page scripts report values back through the GetShareParam bridge, and those values land in
 * the m* fields on the main thread for sharing. Progress, titles, alerts, file choosing and back
 * navigation are handled by the inner client classes and the activity callbacks. Subclasses can
 * override sharePage and isDirectClose and set isCanFresh and type.
 */
package com.cysabex.widget.control.webview;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysabex.widget.control.share.EncryptUtil;
import com.cysabex.widget.control.share.ShareBean;
import com.cysabex.widget.control.share.ShareTool;
import com.velteren.common.config.AcpConfig;
import com.velteren.common.ui.BaseUI;
import com.velteren.common.util.DebugLog;
import com.velteren.common.util.StringTool;
import com.velteren.common.util.UiTool;

import java.util.HashMap;

public class BaseWebviewUI extends BaseUI {

	protected View viewTitle;
	protected View txtTitleLine;
	protected TextView txtTitle;// 标题
	protected TextView txtClose;// 关闭
	protected View viewTitleRight;// 标题右侧
	protected View txtBack;// 返回

	protected WebView webView;// 网页显示
	public Handler mHandler;
	protected String mActId;
	protected String mNotifyUrl;
	protected String mNotifyType;
	protected String mNotifyStr;
	protected String mShareTitle;
	protected String mShareImgUrl;
	protected String mShareReturnUrl;
	protected SwipeRefreshLayout swipeLayout;
	protected View viewRefresh;// 刷新
	protected View viewShare;// 分享view
	protected int num = 0;// 页面刷新进度
	protected String type;// 页面类型 全链接使用
	protected String shareUrl;// 整页分享用
	protected WebViewTask webViewTask;
	protected int jumpPageCount = 0;// 跳转页面数量
	protected String webContent;// 页面内容
	protected boolean isCanFresh = false;// 当前页是否允许刷新
	protected HashMap<String, String> mTitleMap;// 记录所有标题的内存
	protected String webTitle;// 页面标题
	public ValueCallback<Uri> mUploadMessage;
	public ValueCallback<Uri[]> mUploadMessages;
	public final static int REQUEST_SELECT_FILE = 100;
	public int FILECHOOSER_RESULTCODE = 10; // 文件选择调用标识
	/**
	 * Main-thread handler for the refresh spinner. What 0 always stops it. What 1 compares the
	 * latest progress in num with 100: a finished page stops the spinner, any other value starts
	 * it if it is not already running.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (swipeLayout != null) {
					swipeLayout.setRefreshing(false);
				}
				break;
			case 1:
				if (swipeLayout != null) {
					if (num == 100) {// 进度已加载完毕
						swipeLayout.setRefreshing(false);
					} else {
						if (!swipeLayout.isRefreshing())// 进度未加载完
							swipeLayout.setRefreshing(true);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 登入状态初始化cookie
	 * 
	 * @param url
	 */
	public void synCookies(String url) {
		// Every cookie is cleared before the session cookies are added, so no earlier login
		// survives. Cookies are synced before loadUrl so that the first request already carries
		// them.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		cookieManager.removeAllCookie();
		setCydatixCookie(cookieManager, url);

		CookieSyncManager.getInstance().sync();

		webView.loadUrl(url);
	}

	public void setCydatixCookie(CookieManager cookieManager, String url) {
		// Cookies are written only when both token and uuid are non-empty; otherwise the page
		// loads with no session cookies. The token goes out under two cookie names.
		if (StringTool.isNotNull(AcpConfig.S_fppBean.token) && StringTool.isNotNull(AcpConfig.S_fppBean.uuid)) {
			cookieManager.setCookie(".sportsapp.example", "device_uuid=" + AcpConfig.S_fppBean.uuid);
			cookieManager.setCookie(".sportsapp.example", "zty_token=" + AcpConfig.S_fppBean.token);
			cookieManager.setCookie(".sportsapp.example", "ztyToken=" + AcpConfig.S_fppBean.token);
		}
	}

	/**
	 * 设置WebView属性
	 */
	public void setWebviewAttributes() {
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
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
	}

	/**
	 * 移除Js Accessibility 注入漏洞
	 */
	public void removeAccessibility() {
		// Runs on each page start through MyWebViewClient, so the three interfaces are removed
		// before any page script runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface("accessibility");
			webView.removeJavascriptInterface("accessibilityTraversal");
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
		}
	}

	public boolean isShowShare() {
		// Comparing against the literals first means a null type gives false rather than an
		// exception.
		return ("zixun".equals(type) || "deskTopImg".equals(type) || "xlr".equals(type) || "ylwap".equals(type) || 
				"vipTreeShare".equals(type) || "jiang".equals(type) || "huodong".equals(type)|| "lt".equals(type));
	}
	
	/**
	 * Hook with no body here. It runs once the injected scripts report shareReturnUrl, or report
	 * that it is absent.
	 */
	public void sharePage(){
		
	}
	
	/**
	 * JS注入代码
	 */
	protected void loadJsInWebview() {
		// Each script reads one hidden input by id and sends its value with a numeric code that
		// processParam maps to a field. For example, code 1 fills mActId and code 7 fills
		// mShareImgUrl. Elements that are missing are skipped without a call.
		webView.loadUrl(getJsString("actId", "1"));
		webView.loadUrl(getJsString("hidden_info", "2"));
		webView.loadUrl(getJsString("notifyUrl", "3"));
		webView.loadUrl(getJsString("notifyType", "4"));
		webView.loadUrl(getJsString("notifyStr", "5"));
		webView.loadUrl(getJsString("shareTitle", "6"));
		webView.loadUrl(getJsString("shareImgUrl", "7"));
		// This last script always leads to sharePage, through processParam with code 8 or through
		// processNoParam, so a subclass gets one callback per injection.
		webView.loadUrl("javascript: "
				+ "if(document.getElementById('shareReturnUrl')){"
				+ "window.GetShareParam.processParam(document.getElementById('shareReturnUrl').value, 8)"
				+ "}else{ "
				+ "window.GetShareParam.processNoParam(); " + "}");
	}

	public String getJsString(String elmentId, String type) {
		// Builds a javascript: URL, for example getJsString("actId", "1") calls
		// processParam(value, 1) only when an element with id actId exists.
		return "javascript: if(document.getElementById('" + elmentId
				+ "')){window.GetShareParam.processParam(document.getElementById('" + elmentId + "').value, " + type
				+ ") };";
	}

	/**
	 * 可用JS调用
	 *
	 */
	public class MyAndroidJs {

		@JavascriptInterface
		public void processParam(final String param, final int paramType) {
			// Bridge methods are called off the UI thread, so field updates go through mHandler.
			// That handler is created in initView; calling this before initView would fail. Codes
			// outside 1 to 8 are ignored.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DebugLog.logInfo(" processParam paramType:" + paramType + " param:" + param);
					if (1 == paramType) {
						mActId = param;
					} else if (2 == paramType) {
						webContent = param;
					} else if (3 == paramType) {
						mNotifyUrl = param;
					} else if (4 == paramType) {
						mNotifyType = param;
					} else if (5 == paramType) {
						mNotifyStr = param;
					} else if (6 == paramType) {
						mShareTitle = param;
					} else if (7 == paramType) {
						mShareImgUrl = param;
					} else if (8 == paramType) {
						mShareReturnUrl = param;
						sharePage();
					}
				}
			});
		}

		@JavascriptInterface
		public void processNoParam() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					DebugLog.logInfo(" process-- NoParam");
					sharePage();
				}
			});
		}

	}

	public class AndroidJsObject {
		/** 用系统程序打开文件链接 **/
		@JavascriptInterface
		public void downloadFile(String url) {
			// Any app that handles VIEW for this URI may open it. If none exists, the exception is
			// logged and the page gets no feedback.
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}

		/** 关闭微报告页面 **/
		@JavascriptInterface
		public void closeReportView() {
			// Bridge calls are not on the UI thread, so the result is set and the activity is
			// finished on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DebugLog.logInfo("webview", "closeReportView() 方法被执行");
					BaseWebviewUI.this.setResult(RESULT_OK);
					BaseWebviewUI.this.finish();
				}
			});
		}
	}

	public class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every navigation goes to WapJumpTool, and true is always returned, so the WebView
			// never follows a link by itself. A failure in WapJumpTool is logged and the
			// navigation is dropped.
			try {

				WapJumpTool.toClientUI(url, context, view);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (webView == null || txtClose == null)
				return;

			// Counts every finished page load, including reloads. The close button appears once
			// more than one load has finished and back history exists.
			jumpPageCount++;

			if (txtClose != null) {
				if (txtClose.getVisibility() != View.VISIBLE && jumpPageCount > 1 && webView.canGoBack()) {// 说明不是第一个页面,说明点击过链接,加载关闭按钮
					txtClose.setVisibility(View.VISIBLE);
				}
			}
			String title = view.getTitle();
			if (StringTool.isNotNull(title)) {
				txtTitle.setText(title);
			} else {
				txtTitle.setText("知体育");
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			removeAccessibility();

		}
	}

	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Keeps the newest progress for the handler and for setH5ShareParams. Each call starts
			// a thread that posts message 1.
			num = newProgress;
			new Thread(new Runnable() {

				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();

		}

		@Override
		public void onReceivedTitle(WebView view, String titles) {
			super.onReceivedTitle(view, titles);
			if (StringTool.isNotNull(titles))
				txtTitle.setText(titles);
			else
				txtTitle.setText("知体育");

			// Titles are cached by the current URL; a null or empty title is stored as it came,
			// even though the screen shows the fallback title.
			if (mTitleMap != null)
				mTitleMap.put(BaseWebviewUI.this.webView.getUrl(), titles);

		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

			// Returning true replaces the default alert. The dialog cannot be cancelled, so OK is
			// the only way out, and OK confirms the JsResult so that the page's alert() returns.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("");
			builder.setMessage(message);
			builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			builder.setCancelable(false);
			builder.create();
			builder.show();
			return true;
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("image/*");
			try {
				context.startActivityForResult(Intent.createChooser(i, "完成操作需要使用"),FILECHOOSER_RESULTCODE);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
			openFileChooser(uploadMsg, acceptType);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			openFileChooser(uploadMsg, "");
		}

		// android 5.0以上
		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			// A chooser that is still pending is answered with null first, so that page does not
			// wait forever before the new callback replaces it.
			if (mUploadMessages != null) {
				mUploadMessages.onReceiveValue(null);
				mUploadMessages = null;
			}

			mUploadMessages = filePathCallback;

			Intent intent = fileChooserParams.createIntent();
			try {
				context.startActivityForResult(intent, REQUEST_SELECT_FILE);
			} catch (ActivityNotFoundException e) {
				// When no chooser app exists, the callback is dropped and false is returned, so
				// the WebView does not wait for a result.
				mUploadMessages = null;
				Toast.makeText(getApplicationContext(), "不能打开文件选择器", Toast.LENGTH_LONG).show();
				return false;
			}

			return true;
		}

	}

	/**
	 * Clears cookies on the main thread, does no background work, then in onPostExecute sets the
	 * session cookies, syncs them and loads url. The Boolean result is not read.
	 */
	protected class WebViewTask extends AsyncTask<Void, Void, Boolean> {
		String url;
		CookieManager cookieManager;

		public WebViewTask(String url) {
			this.url = url;
		}

		@Override
		protected void onPreExecute() {
			CookieSyncManager.createInstance(context);
			cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.removeAllCookie();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean succeed = false;
			return succeed;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			setCydatixCookie(cookieManager, url);

			CookieSyncManager.getInstance().sync();

			webView.loadUrl(url);
		}
	}

	protected void initViews(String title) {
		// Layout and view ids are looked up by name through UiTool, so renaming a resource breaks
		// this only at run time.
		setContentView(UiTool.getResId("layout", "control_basewebview"));
		viewTitle = findViewById(UiTool.getResId("id", "viewTitle"));
		txtTitleLine = findViewById(UiTool.getResId("id", "txtTitleLine"));
		txtTitle = (TextView) findViewById(UiTool.getResId("id", "txtTitle"));
		txtBack = (TextView) findViewById(UiTool.getResId("id", "txtBack"));
		txtClose = (TextView) findViewById(UiTool.getResId("id", "txtClose"));
		viewTitleRight = findViewById(UiTool.getResId("id", "viewTitleRight"));
		webView = (WebView) findViewById(UiTool.getResId("id", "uservipwebView"));
		swipeLayout = (SwipeRefreshLayout) findViewById(UiTool.getResId("id", "swip_container"));
		viewShare = findViewById(UiTool.getResId("id", "tv_share"));
		txtTitle.setText(title);
	}

	protected void initView(String title, final String url) {
		// The order matters: views and settings come before the bridges and clients, and mHandler
		// must exist before any page script can call GetShareParam.
		mTitleMap = new HashMap<String, String>();
		initViews(title);
		setWebviewAttributes();
		mHandler = new Handler();

		// These bridge names must match the names used by the injected scripts and by the pages.
		webView.addJavascriptInterface(new MyAndroidJs(), "GetShareParam");
		webView.addJavascriptInterface(new AndroidJsObject(), "androidObject");
		webView.requestFocus();
		if (swipeLayout != null) {
			swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Only network URLs are reloaded; for any other URL, message 0 simply stops
					// the spinner.
					if (URLUtil.isNetworkUrl(url)) {
						webView.reload();
					} else {
						handler.sendEmptyMessage(0);
					}
				}
			});
			// Reads isCanFresh once, here, so a subclass must set it before calling initView.
			swipeLayout.setEnabled(isCanFresh);
		}
		webView.setWebViewClient(new MyWebViewClient());
		webView.setWebChromeClient(new MyWebChromeClient());
		// A URL that is not http or https is never loaded here, and the cookies are left
		// unchanged.
		if (URLUtil.isNetworkUrl(url)) {
			DebugLog.logInfo("Url:" + url);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				webViewTask = new WebViewTask(url);
				webViewTask.execute();
			} else {
				synCookies(url);
			}

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The share tool sees every result first; after that, only the chooser request codes are
		// handled.
		ShareTool.authorizeCallBack(requestCode, resultCode, intent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (requestCode == REQUEST_SELECT_FILE) {
				if (mUploadMessages == null)
					return;
				// parseResult yields null on cancel, and null tells the page that nothing was
				// picked. Clearing the callback lets the next chooser open without answering an
				// old one.
				Uri[] results = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
				mUploadMessages.onReceiveValue(results);
				mUploadMessages = null;
			}
		} else {// android4.4----
			if (requestCode == FILECHOOSER_RESULTCODE) {
				if (null == mUploadMessage)
					return;
				// A missing intent or a result other than OK both give a null Uri, which the page
				// reads as cancelled.
				Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
		}

	}

	public void setH5ShareParams(){
		ShareBean bean = new ShareBean();
		bean.setContext(context);
		bean.setBaiduCountKey("WXFX001");
		bean.setBaiDuCountName("h5页面按钮分享");
		bean.setView(webView);
		bean.setTitle(webTitle);
		// In this class shareUrl is assigned only by setShareUrl, so call that first or the shared
		// URL is null.
		bean.setUrl(shareUrl);
		bean.setContent("分享");
		bean.setNum(num);
		bean.setShareType(1);
		ShareTool.share(bean);
	}
	
	public void setShareUrl() {
		// A notify URL reported by the page wins over the URL that is currently shown.
		if (StringTool.isNotNull(mNotifyUrl))
			shareUrl = mNotifyUrl;
		else
			shareUrl = webView.getUrl();
		String link = shareUrl;
		if (StringTool.isNotNull(link) && link.contains("?")) {
			link = link.substring(0, link.indexOf("?"));
		}
		ShareTool.shareResourceId = "link_" + EncryptUtil.encrypt(link, null) + "_" + System.currentTimeMillis();
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When a subclass returns true from isDirectClose, Back closes the screen at once instead
		// of stepping back through the page history.
		if (keyCode == KeyEvent.KEYCODE_BACK && isDirectClose()) {
			finish();
			return true;
		}
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null) {
			// Back goes through the WebView history first and leaves the screen only when there is
			// none.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				return super.onKeyDown(keyCode, event);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// The cache is cleared and a blank page is loaded before destroy so that the old page
			// stops working and its memory is freed.
			webView.clearCache(true);
			webView.loadUrl("about:blank");

			webView.freeMemory();
			webView.destroy();
		}

	}

	public boolean isDirectClose() {
		return false;
	}
}
