/*
 * Base for parsed replies: response code and message, the nested ro node, the requested url, and a
 * free obj slot.
 */
package com.velteren.common.domain;

/**
 * 网络回复的基础数据
 */
public class BaseBean
{
	public String respCode;
	public String respMesg;
	public Ro ro;
	public String url;// 访问的URL
	private Object obj;

	public String getRespCode()
	{
		return respCode;
	}

	public String getRespMesg()
	{
		return respMesg;
	}

	public void setRespMesg(String respMesg)
	{
		this.respMesg = respMesg;
	}

	public Object getObj()
	{
		return obj;
	}

	public void setObj(Object obj)
	{
		this.obj = obj;
	}
}
