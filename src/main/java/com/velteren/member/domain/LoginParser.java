/*
 * SAX handler that fills a LoginBean after the base response fields. An empty memberId is skipped
 * and stays 0, while a non-numeric one throws NumberFormatException.
 */
package com.velteren.member.domain;

import com.velteren.common.util.xml.BaseHandler;

/**
 * 登录、账户信息的XML回复
 */
public class LoginParser extends BaseHandler
{
	private LoginBean bean = new LoginBean();

	public LoginParser()
	{
		dataBean = bean;
	}

	@Override
	protected void endTag(String name, String value)
	{
		super.endTag(name, value);
		if ("sessionId".equals(name))
			bean.sessionId = value;
		else if ("memberId".equals(name) && value.length() > 0)
			bean.memberId = Long.parseLong(value);
		else if ("name".equals(name))
			bean.name = value;
		else if ("certNo".equals(name))
			bean.certNo = value;
		else if ("mobile".equals(name))
			bean.mobile = value;
	}
}
