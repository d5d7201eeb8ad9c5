/*
 * Runs a share flow for WeChat, Weibo, QQ and Qzone. share() stores the ShareBean in static
 * fields, checks that its content is ready and shows a full-screen popup of targets. A click
 * records the target in ControlConfig.S_shareType and calls shareByType, which picks a bitmap, and
 * then shareZXHD, which adjusts title and URL and calls the matching SDK. All state is static, so
 * a new share() overwrites the previous one. QQ and Qzone results arrive through authorizeCallBack
 * and set a success flag that afterGuessliveShare consumes to report the share to the server.
 */
package com.cysabex.widget.control.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.BaseBean;
import com.velteren.common.util.StringTool;
import com.velteren.common.util.UiTool;
import com.velteren.common.util.http.HttpParamTool;
import com.velteren.common.util.net.NetConnect;
import com.velteren.common.util.net.NetParam;
import com.velteren.common.util.xml.BaseHandler;
import com.velteren.common.util.xml.BaseNetHandler;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.cordova.LOG;

/**
 * 分享
 */
public class ShareTool {

	private static WbShareHandler shareHandler;

	/**
	 * Created by wxRegistAPP; the install check, the timeline check and wxShareWebPage all
	 * dereference it, so registration must come first.
	 */
	private static IWXAPI wxApi;

	/**
	 * Bean of the latest share() call; the later steps and getShareCallback read it from here.
	 */
	private static ShareBean shareBean;

	/**
	 * Image for the current share: the bean's bitmap when usable, else one rendered by makeBmp or
	 * the default icon.
	 */
	public static Bitmap bmp;
	/**
	 * Longest side, in pixels, of the WeChat thumbnail.
	 */
	private static final int WX_THUMB_SIZE = 130;

	/**
	 * Copied from the bean; selects the readiness rule in isDataFinished and the Weibo text.
	 */
	private static int contentType;
	/**
	 * Set in shareZXHD to "link_", the MD5 of the URL without its query, "_" and the current
	 * millis.
	 */
	public static String shareResourceId;

	public static Activity act;
	
	public static String WX_APP_ID = "YOUR_WX_APP_ID";

	/**
	 * 朋友圈支持aip level
	 */
	public final static int WX_TIMELINE_SUPPORTED_VERSION = 0x21020001;
	
	public static final int G_hdzx = 0x0001;
	public static final int G_pyq = 0x0002;
	public static final int G_xlwb = 0x0003;
	public static final int G_qqhy = 0x0004;
	public static final int G_qzone = 0x0005;

	private static final int SINAWB_SUPPORTED_VERSION = 0x0000286f;

	
	public static final int G_wxhy = 0x0001;
	public static final int G_zh = 0x0002;
	public static final int G_hmdg = 0x0003;
	public static final int G_hmdt = 0x0004;
	public static final int G_jsjc = 0x0005;

	public static final String FXTYPE = "2333290";
	protected static Oauth2AccessToken mAccessToken;
	protected static SsoHandler mSsoHandler;


	public static final String G_consumer_key="YOUR_WEIBO_APP_KEY";
	public static final String G_redirect_url="https://api.weibo.com/oauth2/default.html";
	public static final String G_SCOPE="email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";
	public static String QQ_APP_ID="YOUR_QQ_APP_ID";
	
	/**
	 * Reached through the bean's onShareCallback when a QQ or Qzone share completes.
	 */
	public interface OnShareCallback{
		void OnShareResultCallback(boolean isSuccess);
	}

	public interface AfterShareClick{
		void clickConfirm();
	}

	/**
	 * Stores the bean, activity and content type in static fields first, so the readiness check
	 * and the click handling below use this bean.
	 */
	public static void share(ShareBean shareBean) {
		ShareTool.shareBean = shareBean;
		act=shareBean.getContext();
		contentType = shareBean.getShareType();
		// When the content is not ready, only a toast is shown and no popup opens.
		if(isDataFinished()){
			final PopupWindow pop=new PopupWindow(act);
			LayoutInflater inflater = LayoutInflater.from(act);
			final View view =inflater.inflate(UiTool.getResId("layout", "control_customdialog_share"),null);
			pop.setContentView(view);
			pop.setWidth(LayoutParams.MATCH_PARENT);
			pop.setHeight(LayoutParams.MATCH_PARENT);
			// Color 0 is fully transparent, so only the inflated layout covers the activity.
			pop.setBackgroundDrawable(new ColorDrawable(0));
			pop.setFocusable(true);
			pop.showAtLocation(act.getWindow().getDecorView(), Gravity.TOP|Gravity.LEFT, 0, 0);
			
			view.findViewById(UiTool.getResId("id", "tv_cancel")).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pop.dismiss();
				}
			});
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismissing first closes the popup on every path, including the early returns
					// below.
					pop.dismiss();
					if (v.getId() == UiTool.getResId("id", "layout_share_wxhy")) {// 微信好友
						// Registering creates wxApi, which the install check needs, so it must run
						// before it.
						ShareTool.wxRegistAPP(act);
						if (!ShareTool.wxCheckWXAppInstalled()) {
							UiTool.DisplayToast(act,act.getString(UiTool.getResId("string","control_wx_not_load_wxapp")));
							return;
						}
						// The chosen target is kept in ControlConfig.S_shareType: 1 WeChat chat, 2
						// timeline, 3 Weibo, 4 QQ, 5 Qzone; shareByType and the later server
						// report read it.
						ControlConfig.S_shareType = 1;
					} else if (v.getId() == UiTool.getResId("id", "layout_share_pyq")) {// 微信朋友圈
						ShareTool.wxRegistAPP(act);
						if (!ShareTool.wxCheckWXAppInstalled()) {
							UiTool.DisplayToast(act,act.getString(UiTool.getResId("string","control_wx_not_load_wxapp")));
							return;
						}
						// Timeline sharing also needs a WeChat API level of at least
						// WX_TIMELINE_SUPPORTED_VERSION.
						if (!ShareTool.wxCheckSuportApi()) {
							UiTool.DisplayToast(act,act.getString(UiTool.getResId("string","control_wx_not_support")));
							return;
						}
						ControlConfig.S_shareType = 2;
					} else if (v.getId() == UiTool.getResId("id", "layout_share_sinawb")) {// 新浪微博
						ControlConfig.S_shareType = 3;
					} else if (v.getId() == UiTool.getResId("id", "layout_share_qq")) {// qq
						ControlConfig.S_shareType = 4;
					} else if (v.getId() == UiTool.getResId("id", "layout_share_qzone")) {// qq空间
						ControlConfig.S_shareType = 5;
					}else if( v.getId() == UiTool.getResId("id", "layout_share_copy")){ // 复制
						UiTool.copyToClipboard(act,ShareTool.shareBean.getUrl());
						UiTool.DisplayToast(act, "复制成功");
						return;
					}
					shareByType();
				}
			};
			view.findViewById(UiTool.getResId("id", "layout_share_wxhy")).setOnClickListener(listener);
			view.findViewById(UiTool.getResId("id", "layout_share_pyq")).setOnClickListener(listener);
			view.findViewById(UiTool.getResId("id", "layout_share_sinawb")).setOnClickListener(listener);
			view.findViewById(UiTool.getResId("id", "layout_share_qq")).setOnClickListener(listener);
			view.findViewById(UiTool.getResId("id", "layout_share_qzone")).setOnClickListener(listener);
			view.findViewById(UiTool.getResId("id", "layout_share_copy")).setOnClickListener(listener);
		}else{
			UiTool.DisplayToast(act, act.getResources().getString(UiTool.getResId("string", "control_wx_not_finish_loading")));
		}
	}
	/**
	 * 判断分享内容是否已加载完成
	 */
	private static boolean isDataFinished(){
		// Every type needs getNum() to be 100; types 2, 3 and 4 also need a plan number, and type
		// 3 a non-empty win status. Any other type, such as 0 or 6, is never ready.
		switch (contentType) {
		case 1:
			return shareBean.getNum()==100?true:false;
		case 2:
			return (shareBean.getNum()==100&&shareBean.getPlanNo()!=null)?true:false;
		case 3:
			return (shareBean.getNum()==100&&shareBean.getPlanNo()!=null&&StringTool.isNotNull(shareBean.getWinStatus())&&StringTool.isNotNull(shareBean.getWinStatus()))?true:false;
		case 4:
			return (shareBean.getNum()==100&&shareBean.getPlanNo()!=null)?true:false;
		case 5:
			return shareBean.getNum()==100?true:false;

		}
		return false;
	}
	/**
	 * 重新生成图片的方法
	 */
	public static void makeBmp(){
		// With an originator TextView, its text reads *** only while the view is drawn, hiding the
		// name in the image, and is then set to the trimmed originator or a fixed fallback label
		// rather than back to its earlier text.
		if(shareBean.getOriginatorTv()!=null){
			TextView v = shareBean.getOriginatorTv();
			v.setText("***");
			bmp = ControlTool.convertViewToBitmap(shareBean.getView());
			v.setText(shareBean.getOriginator()!=null?shareBean.getOriginator().trim():"无发起人");
		}else{
			bmp = ControlTool.convertViewToBitmap(shareBean.getView());
		}
		
		// Also covers a null view, which convertViewToBitmap turns into null.
		if(bmp==null){//如果图片为空，使用默认的icon
			bmp=BitmapFactory.decodeResource(act.getResources(), UiTool.getResId("drawable", "find_login_logo"));
		}
	}
	
	private static void shareByType() {
		// A bean bitmap that is set and not recycled wins; otherwise the view is rendered again.
		if(shareBean.bitmap!=null&&!shareBean.bitmap.isRecycled()){
			bmp = shareBean.bitmap;
		}else{
			makeBmp();
		}
		// Every type that isDataFinished lets through is shared the same way.
		switch (contentType) {
		case 1:
			shareZXHD(ControlConfig.S_shareType);
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			shareZXHD(ControlConfig.S_shareType);
			break;
		}

	}

	private static void shareZXHD(int shareType) {
		String url = shareBean.getUrl();
		String title = shareBean.getTitle();
		String content = shareBean.getContent();
		// Timeline shares use titlePyq and Weibo uses contentWeibo as the title, each only when
		// non-empty.
		if(shareType==2 && StringTool.isNotNull(shareBean.titlePyq)){
			title = shareBean.titlePyq;
		}
		if(shareType==3 && StringTool.isNotNull(shareBean.contentWeibo)){
			title = shareBean.contentWeibo;
		}
		
		String time = System.currentTimeMillis()+"";
		// The query is cut before hashing, so "page?a=1" and "page?a=2" both hash "page" and their
		// ids differ only in the time part.
		String link = url != null && url.contains("?") ? url.substring(0,url.indexOf("?")) : url;
		String linkDigest = EncryptUtil.encrypt(link, null);
		shareResourceId = "link_"+linkDigest+"_"+time;
		// setUrl runs after the digest, so its parameter changes never affect shareResourceId.
		url = setUrl(url);
		if (shareType == 1) {
			if (!ShareTool.wxShareWebPage(url, title, content, false)) {
				UiTool.DisplayToast(act, act.getResources()
						.getString(UiTool.getResId("string", "control_wx_shareFail")));
			}
			// Only the WeChat branches recycle here; the Weibo, QQ and Qzone branches keep bmp.
			ShareTool.recycleTempBmp();
		} else if (shareType == 2) {
			if (!ShareTool.wxShareWebPage(url, title, content, true)) {
				UiTool.DisplayToast(act, act.getResources()
						.getString(UiTool.getResId("string", "control_wx_shareFail")));
			}
			ShareTool.recycleTempBmp();
		} else if (shareType == 3) {
			ShareTool.sinaWbShare(url, title, content);
		}else if(shareType == 4){
			ShareTool.qqShare(url, title, content);
		}else if(shareType == 5){
			ShareTool.qzoneShare(url, title, content);
		}
	}
	/**
	 * Adds shareType=FXTYPE, then for each excluded-parameter entry drops its first character and
	 * uses the rest as a regex: each match plus the text up to the next '&' becomes '&', runs of
	 * '&' collapse, and '&' right after '?' is removed. For an entry "&token=", a part
	 * "p?token=1&x=2" becomes "p?&x=2" and then "p?x=2".
	 */
	private static String setUrl(String str){
		if(StringTool.isNotNull(str)){
			str = HttpParamTool.addParamToUrl(str, "shareType", FXTYPE);
			
			for(String par:AcpConfig.G_excludeParamsSet){
				par = par.substring(1);//去掉后的par
				if(str.contains(par)){
					str = str.replaceAll(par +"[^&]*&", "&").replaceAll("&{2,}", "&").replaceAll("\\?&{1,}", "?");
				}
			}
		}
		return str;
	}

	/**
	 * 回收临时生成的Bitmap
	 */
	public static void recycleTempBmp() {
		// Recycles bmp only when the bean's bitmap field is null, so a bitmap the caller put on
		// the bean is never recycled here.
		if (shareBean.bitmap == null && bmp != null) {
			bmp.recycle();
		}
	}

	/**
	 * Forwards an activity result to the QQ SDK, which reports QQ and Qzone outcomes to
	 * qqShareListener.
	 */
	public static void authorizeCallBack(int requestCode, int resultCode,
										 Intent data) {
		Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
	}

	/**
	 * QQ、QQ空间分享结果：完成即记为分享成功
	 */
	private static IUiListener qqShareListener = new IUiListener() {
		@Override
		public void onComplete(Object response) {
			// Only completion sets the success flag and notifies the bean callback; cancel does
			// nothing.
			ControlConfig.S_isShareSuccess = true;
			if (getShareCallback() != null) {
				getShareCallback().OnShareResultCallback(true);
			}
		}
		@Override
		public void onCancel() {
		}
	};
	/**
	 * Returns the current millis, prefixed by type when one is given, e.g. "webpage" followed by
	 * the millis.
	 */
	private static String wxBuildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}
	public static boolean wxRegistAPP(Context mCtx) {
		wxApi = WXAPIFactory.createWXAPI(mCtx, WX_APP_ID);
		return wxApi.registerApp(WX_APP_ID);
	}

	/**
	 * 判断是否支持微信朋友圈API
	 */
	public static boolean wxCheckSuportApi(){
		return wxApi.getWXAppSupportAPI() >= WX_TIMELINE_SUPPORTED_VERSION;
	}


	/**
	 * 判断是否安装微信
	 */
	public static boolean wxCheckWXAppInstalled(){
		return wxApi.isWXAppInstalled();
	}

	public static boolean wxShareWebPage(String webPage,String title,String content,boolean pyq) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = webPage;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = content;
		// 缩略图按比例缩小，长边不超过 WX_THUMB_SIZE
		float scale = Math.min(1f, (float) WX_THUMB_SIZE / Math.max(bmp.getWidth(), bmp.getHeight()));
		msg.setThumbImage(Bitmap.createScaledBitmap(bmp, Math.max(1, (int) (bmp.getWidth() * scale)),
				Math.max(1, (int) (bmp.getHeight() * scale)), true));
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = wxBuildTransaction("webpage");
		req.message = msg;
		req.scene = pyq ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		// shareZXHD shows its failure toast when this returns false.
		return wxApi.sendReq(req);
	}

	public static String getWXAppId(){
		return WX_APP_ID;
	}

	/**
	 * 新浪微博分享
	 */
	public static void sinaWbShare(String webPage, String title, String content){
		// The Weibo SDK is installed and a new handler registered on every call.
		WbSdk.install(act,new AuthInfo(act, ShareTool.G_consumer_key, ShareTool.G_redirect_url, ShareTool.G_SCOPE));
		LOG.d("ShareTool", "begin weibo Share");
        //初始化 WbShareHandler
		shareHandler = new WbShareHandler(act);
		shareHandler.registerApp();
		ImageObject imageObject = new ImageObject();
		//将分享图片添加进 ImageObject 对象
		if(bmp != null) {
			imageObject.setImageObject(bmp);
		}
		TextObject textObject = new TextObject();
		// Content type 5 uses the content, other types the title, with the URL appended with no
		// separator, e.g. "Title" and "page" give "Titlepage".
		if(StringTool.isNotNull(webPage)) {
			if(contentType == 5) {
				textObject.text = content + webPage;
			}else{
				textObject.text = title + webPage;
			}
		}else{
			if(contentType == 5) {
				textObject.text = content;
			}else{
				textObject.text = title;
			}
		}
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		weiboMessage.imageObject = imageObject;
		weiboMessage.textObject = textObject;
		shareHandler.shareMessage(weiboMessage,false);
	}
	public static void qqShare(final String webPage, final String title, final String content) {
		Bundle params = new Bundle();
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
		params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
		params.putString(QQShare.SHARE_TO_QQ_SUMMARY, content);
		params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, webPage);
		// QQ receives the image as a path to the temp PNG; if saving fails, that path is null.
		params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, ControlTool.saveBitmap2file(bmp));
		params.putString(QQShare.SHARE_TO_QQ_APP_NAME, act.getString(UiTool.getResId("string", "app_name")));
		Tencent.createInstance(QQ_APP_ID, act).shareToQQ(act, params, qqShareListener);
	}
	
	public static void qzoneShare(final String webPage, final String title, final String content) {
		Bundle params = new Bundle();
		params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
		params.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);
		params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, content);
		params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, webPage);
		ArrayList<String> images = new ArrayList<String>();
		// Qzone uses the same temp file as QQ, so each share overwrites it.
		images.add(ControlTool.saveBitmap2file(bmp));
		params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, images);
		Tencent.createInstance(QQ_APP_ID, act).shareToQzone(act, params, qqShareListener);
	}

	/**
	 * Handler for the report request in afterGuessliveShare; both callbacks ignore the result.
	 */
	static Handler mHandler = new BaseNetHandler(act) {
		@Override
		public void handleFirst() {
		}
		@Override
		public void handleBean(int requestFlag, BaseBean bean) {
		}
	};

	//分享之后调用接口记录分享
	public static void afterGuessliveShare(String url, Activity act){
		ShareTool.act = act;
		if(ControlConfig.S_isShareSuccess){
			ControlConfig.S_isShareSuccess = false;
			// Adds shareType with the value of ControlConfig.S_shareType, the target chosen in the
			// popup.
			url = ShareTool.getRebackGuesstype(url);
			new NetConnect().addNet(new NetParam(act, url, null, mHandler,1));
		}
	}
	public static String getRebackGuesstype(String url) {
		HashMap<String,Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("shareType",ControlConfig.S_shareType);
		return HttpParamTool.getResultUrl(url, paramsMap);
	}
	
	/**
	 * Null when no share has started or when the bean has no callback.
	 */
	public static OnShareCallback getShareCallback(){
		if(shareBean!=null){
			return shareBean.onShareCallback;
		}
		return null;
	} 
	
	/**发送分享记录**/
	public static void sendStatics(Context context,String actId,String notifyStr,String notifyType){
		// Builds the record URL from the server base and record path, adds three parameters and
		// runs it through getResultUrl with 3; the response goes to a fresh BaseHandler and
		// Handler, so no caller sees it.
		String url = AcpConfig.S_serverURL+ControlConfig.S_shareRecordUrl;
		url = HttpParamTool.addParamToUrl(url, "actId", actId);
		url = HttpParamTool.addParamToUrl(url, "notifyStr", notifyStr);
		url = HttpParamTool.addParamToUrl(url, "notifyType", notifyType);
		url = HttpParamTool.getResultUrl(url, 3);
		new NetConnect().addNet(new NetParam(context, url, new BaseHandler(),new Handler(), 100));
	}

	/**发送分享记录**/
	public static void sendStaticsForFind(Context context,long msgId){
		// Works like sendStatics but sends only msgId, to a fixed path on the score server.
		String url = AcpConfig.S_serverScoreURL+"/sns/core/shareSnsMsg.do";
		HashMap<String,Object> params = new HashMap<>();
		params.put("msgId",msgId);
		url = HttpParamTool.getResultUrl(url, params);
		new NetConnect().addNet(new NetParam(context, url, new BaseHandler(),new Handler(), 100));
	}
}
