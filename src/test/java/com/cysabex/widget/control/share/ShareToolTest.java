/*
 * Exercises ShareTool.share from popup to result. setUp fills a ShareBean with a URL, title,
 * content and bitmap, plus a callback that appends each outcome to results. pick opens the popup
 * and clicks one target's view by resource name. Each target test then checks the started intent,
 * the toast or ControlConfig.S_shareType. For WeChat, a package carrying the signature the SDK
 * checks is installed, and its answers come back through the SDK's MMessageActV2 channel to
 * WXEntryActivity. QQ results are fed to ShareTool.authorizeCallBack. S_isShareSuccess and results
 * show how each share ended.
 */
package com.cysabex.widget.control.share;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.PopupWindow;

import com.privotra.app.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.velteren.common.config.AcpConfig;
import com.velteren.common.config.FilePathConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share popup as a user picks its targets, and the answers of WeChat and QQ.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToolTest {

	/**
	 * The sid and token parameters are the ones SHARED_URL drops; id and b survive, followed by
	 * shareType.
	 */
	private static final String URL = "https://m.example.com/match?sid=s1&id=7&token=t9&b=2";
	/** URL with shareType added and the session and device parameters removed */
	private static final String SHARED_URL = "https://m.example.com/match?id=7&b=2&shareType=" + ShareTool.FXTYPE;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private Activity activity;
	private ShareBean bean;
	/**
	 * Each OnShareResultCallback value is appended in order, so size is the number of callbacks
	 * and get(i) is the i-th outcome.
	 */
	private final List<Boolean> results = new ArrayList<Boolean>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// ShareTool reads these statics rather than the bean's context. The SD root points at the
		// per-test temporary folder, so the image files written for QQ stay inside it.
		AcpConfig.S_applicationContext = app;
		AcpConfig.S_applicationPackageName = app.getPackageName();
		FilePathConfig.S_mSdRootPath = tmp.getRoot().getPath();
		ControlConfig.S_isShareSuccess = false;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		bean = new ShareBean();
		bean.setContext(activity);
		bean.setShareType(1);
		// With 60 (see notLoadedShowsToastNotPopup) share shows a not-loaded toast instead of a
		// popup; 100 lets the popup open.
		bean.setNum(100);
		bean.setUrl(URL);
		bean.setTitle("周末焦点战");
		bean.setContent("看看这场比赛");
		bean.bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		bean.onShareCallback = new ShareTool.OnShareCallback() {
			@Override
			public void OnShareResultCallback(boolean isSuccess) {
				results.add(isSuccess);
			}
		};
	}

	/** Shares the bean and clicks the popup's view of that name. */
	private void pick(String name) {
		ShareTool.share(bean);
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		// Ids are looked up by name at run time, so tests name the popup's views as strings rather
		// than through R.
		pop.getContentView().findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName())).performClick();
		// Every target click has to dismiss the popup.
		assertFalse(pop.isShowing());
	}

	private String string(String name) {
		return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
	}

	/** A WeChat with its signing certificate (as the SDK checks it) and the given OpenSDK level. */
	private void installWeChat(int sdkVersion) throws Exception {
		// Reads the SDK's private expected signature by reflection, so the installed package
		// passes the SDK's signature check.
		Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		cert.setAccessible(true);
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		wx.signatures = new Signature[] { new Signature((String) cert.get(null)) };
		wx.applicationInfo = new ApplicationInfo();
		wx.applicationInfo.packageName = wx.packageName;
		wx.applicationInfo.metaData = new Bundle();
		// This metadata is the OpenSDK level the SDK reads. wechatMoments installs one below
		// WX_TIMELINE_SUPPORTED_VERSION to get the refusal.
		wx.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", sdkVersion);
		shadowOf(app.getPackageManager()).installPackage(wx);
	}

	/** The request the WeChat SDK started in WeChat. */
	private SendMessageToWX.Req wechatRequest() {
		// getNextStartedActivity removes the intent it returns, so each call yields the next
		// started activity or null.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
		// Rebuilds the request from the extras the SDK put in the intent, so the assertions see
		// what WeChat would receive.
		SendMessageToWX.Req req = new SendMessageToWX.Req(intent.getExtras());
		assertEquals(SHARED_URL, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertEquals("周末焦点战", req.message.title);
		assertEquals("看看这场比赛", req.message.description);
		assertTrue(req.message.thumbData.length > 0);
		assertTrue(req.transaction.startsWith("webpage"));
		return req;
	}

	/** WeChat's answer as WeChat sends it, through the SDK's own channel, to the app's WXEntryActivity. */
	private WXEntryActivity answerFromWeChat(int errCode, String transaction) {
		SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
		resp.errCode = errCode;
		resp.transaction = transaction;
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		// The SDK's channel carries a sendresp content tied to the app id ShareTool registers
		// with.
		args.content = "weixin://sendresp?appid=" + ShareTool.getWXAppId();
		args.bundle = new Bundle();
		resp.toBundle(args.bundle);
		// The forged intent in wechatEntryFinishesOnIntentNotFromWeChat carries this same extra
		// and is still ignored, so this key alone does not make an intent count as WeChat's
		// answer.
		args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		assertTrue(MMessageActV2.send(app, args));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), intent.getComponent().getClassName());
		// Only onCreate is run, which is where WXEntryActivity handles the answer and finishes.
		return Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
	}

	@Test
	public void notLoadedShowsToastNotPopup() {
		// This count leads to the not-loaded toast, and no popup is created at all.
		bean.setNum(60);
		ShareTool.share(bean);
		assertNull(shadowOf(app).getLatestPopupWindow());
		assertEquals(string("control_wx_not_finish_loading"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void copyLink() {
		pick("layout_share_copy");
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is the original URL, with the session parameters still present.
		assertEquals(URL, clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weiboGetsTitleWithCleanedUrlAndPicture() {
		pick("layout_share_sinawb");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("com.sina.weibo", intent.getPackage());
		assertEquals("周末焦点战" + SHARED_URL, intent.getStringExtra(Intent.EXTRA_TEXT));
		assertSame(bean.bitmap, intent.getParcelableExtra("_weibo_message_image"));
		// Weibo records share type 3; QZone records 5 (see qzoneShare).
		assertEquals(3, ControlConfig.S_shareType);
	}

	@Test
	public void planAndLinklessSharesGoOut() {
		bean.setShareType(2);
		bean.setPlanNo("P1");
		pick("layout_share_sinawb");
		assertEquals("周末焦点战" + SHARED_URL, shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// With no URL the Weibo text is the title alone.
		bean.setUrl(null);
		pick("layout_share_sinawb");
		assertEquals("周末焦点战", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void wechatAbsentShowsNotInstalled() {
		pick("layout_share_wxhy");
		assertEquals(string("control_wx_not_load_wxapp"), ShadowToast.getTextOfLatestToast());
		// When WeChat is missing, only the toast appears and nothing is started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void wechatFriendsShareAndWeChatAnswer() throws Exception {
		installWeChat(ShareTool.WX_TIMELINE_SUPPORTED_VERSION);
		pick("layout_share_wxhy");
		SendMessageToWX.Req req = wechatRequest();
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		// Building the thumbnail leaves the bean's bitmap usable for another share.
		assertFalse(bean.bitmap.isRecycled());

		// ERR_OK finishes the entry activity, sets S_isShareSuccess and reports true once.
		WXEntryActivity entry = answerFromWeChat(BaseResp.ErrCode.ERR_OK, req.transaction);
		assertTrue(entry.isFinishing());
		assertTrue(ControlConfig.S_isShareSuccess);
		assertEquals(1, results.size());
		assertTrue(results.get(0));

		// A cancel with the same transaction clears the flag and reports false as the second
		// result.
		assertTrue(answerFromWeChat(BaseResp.ErrCode.ERR_USER_CANCEL, req.transaction).isFinishing());
		assertFalse(ControlConfig.S_isShareSuccess);
		assertFalse(results.get(1));
	}

	@Test
	public void wechatEntryFinishesOnIntentNotFromWeChat() {
		// A share is made first so one is pending when the forged intent arrives. The forged
		// intent does not come through the SDK channel, so it only finishes the activity.
		ShareTool.share(bean);
		Intent forged = new Intent(app, WXEntryActivity.class).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_content", "x").putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_wxapi_command_type", 2);
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, forged).create().get().isFinishing());
		assertFalse(ControlConfig.S_isShareSuccess);
		assertTrue(results.isEmpty());
	}

	@Test
	public void wechatMoments() throws Exception {
		// One level below WX_TIMELINE_SUPPORTED_VERSION gets the not-supported toast for Moments.
		installWeChat(ShareTool.WX_TIMELINE_SUPPORTED_VERSION - 1);
		pick("layout_share_pyq");
		assertEquals(string("control_wx_not_support"), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Installing again replaces the package's metadata with the supported level.
		installWeChat(ShareTool.WX_TIMELINE_SUPPORTED_VERSION);
		pick("layout_share_pyq");
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, wechatRequest().scene);
	}

	@Test
	public void qqShareAndItsResult() {
		pick("layout_share_qq");
		IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.tencent.mobileqq", sent.intent.getPackage());
		assertEquals(ShareTool.QQ_APP_ID, sent.intent.getStringExtra("appid"));
		assertEquals(SHARED_URL, sent.intent.getStringExtra("targetUrl"));
		assertEquals("周末焦点战", sent.intent.getStringExtra("title"));
		assertEquals("看看这场比赛", sent.intent.getStringExtra("summary"));
		assertEquals("Privotra", sent.intent.getStringExtra("appName"));
		// imageLocalUrl names a non-empty file written under the temporary SD root.
		assertTrue(new File(sent.intent.getStringExtra("imageLocalUrl")).length() > 0);

		// The host screen hands QQ's result to authorizeCallBack (WebviewUI.onActivityResult).
		ShareTool.authorizeCallBack(sent.requestCode, Activity.RESULT_CANCELED, null);
		assertFalse(ControlConfig.S_isShareSuccess);
		assertTrue(results.isEmpty());
		// OK with key_response {"ret":0} counts as success and reports true once.
		ShareTool.authorizeCallBack(sent.requestCode, Activity.RESULT_OK, new Intent().putExtra("key_response", "{\"ret\":0}"));
		assertTrue(ControlConfig.S_isShareSuccess);
		assertEquals(1, results.size());
		assertTrue(results.get(0));
	}

	@Test
	public void qzoneShare() {
		pick("layout_share_qzone");
		IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.tencent.mobileqq", sent.intent.getPackage());
		assertEquals(SHARED_URL, sent.intent.getStringExtra("targetUrl"));
		assertEquals("周末焦点战", sent.intent.getStringExtra("title"));
		// QZone takes its image as a list of file paths rather than imageLocalUrl.
		assertTrue(new File(sent.intent.getStringArrayListExtra("imageUrl").get(0)).length() > 0);
		assertEquals(5, ControlConfig.S_shareType);
	}
}
