// Stand-in for the Tencent QQ open SDK (Tencent): sends a share to the QQ app (com.tencent.mobileqq) as an ACTION_SEND intent for a result, and reads that result.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {

	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	public static final String EXTRA_APP_ID = "appid";
	public static final String EXTRA_RESPONSE = "key_response";
	private static final int REQUEST_QQ_SHARE = 10103;
	private static final int REQUEST_QZONE_SHARE = 10104;

	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, REQUEST_QQ_SHARE);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share(activity, params, REQUEST_QZONE_SHARE);
	}

	private void share(Activity activity, Bundle params, int requestCode) {
		activity.startActivityForResult(new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE)
				.putExtras(params).putExtra(EXTRA_APP_ID, appId), requestCode);
	}

	/** 只处理分享的请求码：RESULT_OK 为完成（附 QQ 的应答），否则为取消 */
	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK) {
			// Here onComplete gets QQ's reply as a raw String, or null. The SDK parses the reply
			// and passes a JSONObject.
			listener.onComplete(data == null ? null : data.getStringExtra(EXTRA_RESPONSE));
		} else {
			listener.onCancel();
		}
		return true;
	}
}
