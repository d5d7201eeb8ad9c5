/*
 * Polls on a background thread, every three seconds, until the shared channel key
 * AcpConfig.S_agentValue is non-empty, the global stop flag is set, or no network is connected.
 * Each pass with a connection queues a request whose reply reaches the supplied handler with flag
 * 1. When no network is found, the handler gets message 2 and the loop ends.
 */
package com.cysabex.widget.find.tool;

import android.content.Context;
import android.os.Handler;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.util.DebugLog;
import com.velteren.common.util.StringTool;
import com.velteren.common.util.http.HttpParamTool;
import com.velteren.common.util.net.NetConnect;
import com.velteren.common.util.net.NetParam;

import java.util.HashMap;

/**
 * 轮询获取渠道密钥,直到取得或网络不可用
 */
public class AgentGetThread extends Thread {
	// handler
	public Handler agentHandler;
	// 上下文参数
	public Context context;

	public AgentGetThread(Context paramContext, Handler paramHandler) {
		agentHandler = paramHandler;
		context = paramContext;
	}

	@Override
	public void run() {
		try {
			DebugLog.logInfo("AgentGetThread--1");
			// This thread never writes the key itself; it only re-checks it each pass, so the loop
			// ends once something else fills it in.
			while (!FindTool.S_stopAllThread) {
				// 渠道密钥不为空时，停止线程
				if (StringTool.isNull(AcpConfig.S_agentValue)) {
					// 先判断网络连接
					if (FindTool.isNetworkAvailable(context)) {
						getAgentValue(context);
					} else {
						agentHandler.sendEmptyMessage(2);
						break;
					}
				} else {
					break;
				}
				// An interrupt during the sleep throws, is caught below, and ends the thread.
				Thread.sleep(3000);
			}
			DebugLog.logInfo("AgentGetThread--2");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取渠道密钥
	 */
	public void getAgentValue(Context paramContext) {
		// 判断渠道密钥是否存在，存在的话则退出
		if (StringTool.isNotNull(AcpConfig.S_agentValue)) {
			DebugLog.logInfo("渠道密钥不为空, 不用查询");
			return;
		}
		// 判断渠道号是否存在
		if (!StringTool.isNotNull(AcpConfig.S_agentId)) {
			DebugLog.logInfo("渠道号为空, 无法查询对应密钥");
			return;
		}
		// 添加参数
		HashMap<String, String> params = new HashMap<String, String>();
		String msgUrl = AcpConfig.S_serverURL + "/jcob/secretKey.do";
		// The parameter map is empty, so the request URL is built only from the server URL and
		// what getResultUrl adds.
		String toMsgUrl = HttpParamTool.getResultUrl(msgUrl, params);
		NetParam neParam = new NetParam(
				paramContext, toMsgUrl, null,
				agentHandler, 1);
		NetConnect neConnect = new NetConnect();
		neConnect.addNet(neParam);
	}
}
