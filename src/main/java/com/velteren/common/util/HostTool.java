/*
 * Reads the token and uuid from AcpConfig.S_fppBean and returns null while no page parameters are
 * set.
 */
package com.velteren.common.util;

import com.velteren.common.config.AcpConfig;

/**
 * 页面参数中的登录信息
 */
public class HostTool
{
	public static String getJcgcsToken()
	{
		return AcpConfig.S_fppBean != null ? AcpConfig.S_fppBean.token : null;
	}

	public static String getJcgcsUuid()
	{
		return AcpConfig.S_fppBean != null ? AcpConfig.S_fppBean.uuid : null;
	}
}
