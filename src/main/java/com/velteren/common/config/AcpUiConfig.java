/*
 * String keys that ActivityTool resolves to screen classes through its properties-loaded map; the
 * main key also triggers clear-top flags, and the login key backs toLoginUi.
 */
package com.velteren.common.config;

public class AcpUiConfig
{
	/* UI配置参数 */
	public static final String G_UIKEY_MAIN = "uikey_main";// 主界面，框架用，请勿删除

	/************************** User ***********************************/
	public static final String G_UIKEY_USER_LOGIN = "uikey_user_login";// 登录界面，框架用，请勿删除
	public static final String G_UIKEY_USER_QUERY = "uikey_user_query";// 查询界面，框架用，请勿删除
	public static final String G_UIKEY_USER_REGIS = "uikey_user_regis";// 注册界面，框架用，请勿删除
	
	/************************** Trend ***********************************/
	public static final String G_UIKEY_TREND_CHART = "uikey_trend_chart";// 走势图界面，框架用，请勿删除
}
