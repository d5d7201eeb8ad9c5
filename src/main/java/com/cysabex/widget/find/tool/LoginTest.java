/*
 * Sends a login request as soon as an instance is built. The form body carries the channel id, a
 * fixed account, the password (RSA-encrypted when a public key is loaded) and two push ids from
 * shared data. It is queued through NetConnect with a LoginParser, so the parsed result reaches
 * the handler with flag 1. showDialog and dismissDialog show and hide a cancelable progress dialog
 * held in netDialog.
 */
package com.cysabex.widget.find.tool;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.util.DebugLog;
import com.velteren.common.util.SharedDataTool;
import com.velteren.common.util.StringTool;
import com.velteren.common.util.http.HttpParamTool;
import com.velteren.common.util.net.NetConnect;
import com.velteren.common.util.net.NetParam;
import com.velteren.common.util.sign.RsaUtils;
import com.velteren.member.domain.LoginParser;

public class LoginTest {
	Context context;
	ProgressDialog netDialog;
	Handler handler;

	public LoginTest(Context paramContext, Handler paramHandler) {
		context = paramContext;
		handler = paramHandler;
		startLogin();
	}

	private void startLogin() {
		String toLoginPass = "PASSWORD_PLACEHOLDER";
		// Encryption happens only when RsaUtils already holds a public key.
		if (StringTool.isNotNull(RsaUtils.RsaPublicKey)) {
			// 加密
			toLoginPass = RsaUtils.encryptByPublicKey(toLoginPass,
					RsaUtils.RsaPublicKey);
		}
		
		String URL = AcpConfig.S_serverURL + "/member/login.do";
		
		StringBuilder logParams = new StringBuilder(200);
		logParams.append("agentId=").append(AcpConfig.S_agentId);
		logParams.append("&account=").append("demo_user");
		logParams.append("&password=").append(toLoginPass);
		logParams.append("&bdUserId=")
				.append(SharedDataTool.getSharedData(context, "baiduuserid"));
		logParams.append("&channel=").append(SharedDataTool.getSharedData(context, "baiduchannelid"));
		
		// The assembled string goes through HttpParamTool.getResultUrl and is then passed to
		// NetParam as the body, separate from the endpoint URL.
		String postUrl = HttpParamTool.getResultUrl(logParams.toString(), 0);
		
		DebugLog.logInfo("test login-url: " + URL);

		// 发起登录请求
		NetParam netParam = new NetParam(context, URL, postUrl,
				new LoginParser(), handler, 1);
		NetConnect netConnect = new NetConnect();
		netConnect.addNet(netParam);
	}

	/**
	 * 请求页显示
	 */
	public void showDialog() {
		// The dialog is indeterminate and cancelable, and each call replaces the reference in
		// netDialog.
		netDialog = ProgressDialog.show(context, "", "正在加载", true, true);
	}

	/**
	 * 请求页隐藏
	 */
	public void dismissDialog() {
		// Does nothing when no dialog exists or it is already hidden; clearing the field makes
		// repeat calls no-ops.
		if (netDialog != null && netDialog.isShowing()) {
			netDialog.dismiss();
			netDialog = null;
		}
	}
}
