// Stand-in for Weibo's old share SDK (WbShareHandler): hands the message to the Weibo app (com.sina.weibo) as an ACTION_SEND intent with the text, the picture and the app key.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {

	public static final String WEIBO_PACKAGE = "com.sina.weibo";
	public static final String EXTRA_IMAGE = "_weibo_message_image";
	public static final String EXTRA_APP_KEY = "_weibo_appKey";

	private final Activity activity;
	private String appKey;

	public WbShareHandler(Activity activity) {
		this.activity = activity;
	}

	public boolean registerApp() {
		appKey = WbSdk.getAuthInfo() == null ? null : WbSdk.getAuthInfo().getAppKey();
		return appKey != null;
	}

	public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WEIBO_PACKAGE)
				.putExtra(EXTRA_APP_KEY, appKey);
		if (message.textObject != null) {
			intent.putExtra(Intent.EXTRA_TEXT, message.textObject.text);
		}
		if (message.imageObject != null && message.imageObject.bitmap != null) {
			intent.putExtra(EXTRA_IMAGE, message.imageObject.bitmap);
		}
		activity.startActivity(intent);
	}
}
