/*
 * Activation reply fields, all kept as strings, plus a helper that builds the settings request
 * URL.
 */
package com.velteren.common.util;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.BaseBean;
import com.velteren.common.util.http.HttpParamTool;

/**
 * 激活设置：间隔天数、服务器时间、是否激活
 */
public class ActivationBean extends BaseBean
{
	public String clientBrTime;
	public String time;
	public String isClientBr;

	public String getClientBrTime()
	{
		return clientBrTime;
	}

	public String getTime()
	{
		return time;
	}

	public String getIsClientBr()
	{
		return isClientBr;
	}

	/** 激活设置的签名地址 */
	public static String getActivationURL(String version, String clientType)
	{
		// version and clientType are appended unencoded, then getResultUrl processes the whole URL
		// with type 0.
		return HttpParamTool.getResultUrl(AcpConfig.S_serverURL + "/support/clientBrushSet.do?&version=" + version + "&clientType=" + clientType, 0);
	}
}
