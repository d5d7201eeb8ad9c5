/*
 * Tracks running requests. addNet starts one NetHttp per NetParam and stores it in netMap. The
 * main-thread handler removes the entry when a message arrives with what set to 1 and the NetParam
 * as obj.
 */
package com.velteren.common.util.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velteren.common.util.DebugLog;
import com.velteren.common.util.StringTool;

import java.util.Hashtable;
import java.util.Map;

/**
 * NetHttp(HttpURLConnection)的网络请求列表
 */
public class NetConnect
{
	/** 连接超时，秒 */
	public static final int CONNNET_TIMEOUT = 15;

	public Map<NetParam, NetHttp> netMap = new Hashtable<NetParam, NetHttp>();

	/** 收到请求结束消息后从请求列表中移除 */
	public Handler handler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 1)
			{
				netMap.remove(msg.obj);
			}
		}
	};

	/** 新增一个网络请求 */
	public boolean addNet(NetParam netParam)
	{
		// Null params and blank URLs are refused with false, and nothing is started.
		if (netParam == null || !StringTool.isNotNull(netParam.getUrl()))
		{
			DebugLog.logInfo("网络参数netParam或请求地址为空");
			return false;
		}
		NetHttp netHttp = new NetHttp(netParam);
		netHttp.setParentHandler(handler);
		// The entry is stored before start, so a finish message always finds it to remove.
		netMap.put(netParam, netHttp);
		netHttp.start();
		return true;
	}
}
