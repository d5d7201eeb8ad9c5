/*
 * NetParam with an optional form map. The three constructors mirror NetParam's GET, form POST and
 * image GET, so channeltype ends as 1, 2 or 3 respectively.
 */
package com.velteren.common.util.http;

import android.content.Context;
import android.os.Handler;

import com.velteren.common.util.net.NetParam;
import com.velteren.common.util.xml.BaseHandler;

import java.util.Map;

/**
 * NetHttpClient的请求参数，表单POST的内容放在postParams中
 */
public class NetHttpParam extends NetParam
{
	public Map<String, String> postParams;

	/** GET */
	public NetHttpParam(Context context, String url, BaseHandler beanHandler, Handler netHandler, int result)
	{
		super(context, url, beanHandler, netHandler, result);
	}

	/** 表单POST */
	public NetHttpParam(Context context, String url, Map<String, String> postParams, BaseHandler beanHandler, Handler netHandler, int result)
	{
		// postCon is passed as null here; the form content travels only in postParams.
		super(context, url, null, beanHandler, netHandler, result);
		this.postParams = postParams;
	}

	/** 图片GET */
	public NetHttpParam(Context context, String url, Handler netHandler, int result)
	{
		super(context, url, netHandler, result);
	}
}
