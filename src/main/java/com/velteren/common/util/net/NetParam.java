/*
 * Describes one request for the network layer: context, URL, optional POST body, parser, result
 * handler and success code. The GET and image constructors delegate to the POST constructor and
 * then overwrite channeltype, so the last assignment decides the type. setChanneltype(4) switches
 * the request to JSON POST afterwards.
 */
package com.velteren.common.util.net;

import android.content.Context;
import android.os.Handler;

import com.velteren.common.util.xml.BaseHandler;

/**
 * 一个网络请求的参数。通道类型：1 GET，2 表单POST，3 图片GET，4 JSON POST
 */
public class NetParam
{
	private Context context;
	private String url;
	private String postCon;// POST内容
	public BaseHandler beanHandler;// 为null时回复的原文放在respMesg中
	private Handler netHandler;
	private int result;// 成功时的消息码
	private int channeltype;
	/**
	 * netType has no constructor default and stays 0 until setNetType is called.
	 */
	private int netType;

	/** GET */
	public NetParam(Context context, String url, BaseHandler beanHandler, Handler netHandler, int result)
	{
		this(context, url, null, beanHandler, netHandler, result);
		// Runs after the delegated constructor has set 2, turning this into type 1.
		channeltype = 1;
	}

	/** 表单POST */
	public NetParam(Context context, String url, String postCon, BaseHandler beanHandler, Handler netHandler, int result)
	{
		this.context = context;
		this.url = url;
		this.postCon = postCon;
		this.beanHandler = beanHandler;
		this.netHandler = netHandler;
		this.result = result;
		channeltype = 2;
	}

	/** 图片GET */
	public NetParam(Context context, String url, Handler netHandler, int result)
	{
		// Passes null for both postCon and beanHandler before marking the request as type 3.
		this(context, url, null, null, netHandler, result);
		channeltype = 3;
	}

	public Context getContext()
	{
		return context;
	}

	public String getUrl()
	{
		return url;
	}

	public String getPostCon()
	{
		return postCon;
	}

	public BaseHandler getBeanHandler()
	{
		return beanHandler;
	}

	public Handler getNetHandler()
	{
		return netHandler;
	}

	public int getResult()
	{
		return result;
	}

	public int getChanneltype()
	{
		return channeltype;
	}

	/** 4 为JSON POST */
	public void setChanneltype(int channeltype)
	{
		this.channeltype = channeltype;
	}

	public int getNetType()
	{
		return netType;
	}

	public void setNetType(int netType)
	{
		this.netType = netType;
	}
}
