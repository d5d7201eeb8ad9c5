/*
 * Response code and message as a nested object inside BaseBean.
 */
package com.velteren.common.domain;

/**
 * JSON回复中的ro节点
 */
public class Ro
{
	public String respCode;
	public String respMesg;
}
