/*
 * SAX handler that fills an ActivationBean. super.endTag runs first, so respCode and respMesg are
 * kept alongside the three activation tags.
 */
package com.velteren.common.util;

import com.velteren.common.util.xml.BaseHandler;

/**
 * 激活服务的XML回复
 */
public class ActivationParser extends BaseHandler
{
	private ActivationBean bean = new ActivationBean();

	public ActivationParser()
	{
		dataBean = bean;
	}

	@Override
	protected void endTag(String name, String value)
	{
		super.endTag(name, value);
		if ("clientBrTime".equals(name))
			bean.clientBrTime = value;
		else if ("time".equals(name))
			bean.time = value;
		else if ("isClientBr".equals(name))
			bean.isClientBr = value;
	}
}
