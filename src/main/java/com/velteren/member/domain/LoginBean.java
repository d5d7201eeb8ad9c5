/*
 * The logged-in user's data from the login reply; memberId is a long and stays 0 when the reply
 * has no value for it.
 */
package com.velteren.member.domain;

import com.velteren.common.domain.BaseBean;

/**
 * 登录用户
 */
public class LoginBean extends BaseBean
{
	public String sessionId;
	public long memberId;
	public String name;
	public String certNo;// 身份证号
	public String mobile;

	public String getSessionId()
	{
		return sessionId;
	}

	public long getMemberId()
	{
		return memberId;
	}

	public String getName()
	{
		return name;
	}

	public String getCertNo()
	{
		return certNo;
	}

	public String getMobile()
	{
		return mobile;
	}
}
