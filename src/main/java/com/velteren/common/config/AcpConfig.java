/*
 * Static fields shared across the app: the debug flag, page parameters, screen size, server
 * addresses, client identity values and URL parameter rules. Other classes set these values at run
 * time and read them everywhere, so each process holds a single copy.
 */
package com.velteren.common.config;

import android.content.Context;

import com.cydatix.yingqiu.plugins.FindPluginParamBean;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 全局配置与运行状态
 */
public class AcpConfig
{
	public static boolean S_debugFlag = false;// 调试日志开关

	/**
	 * Null until the page's addListener call; HostTool returns null for the token and uuid until
	 * then.
	 */
	public static FindPluginParamBean S_fppBean;// 页面传来的参数

	/* 屏幕参数 */
	public static int S_scrWidth;
	public static int S_scrHeight;
	/**
	 * Holds densityDpi, not the density factor, as the test's comparison shows.
	 */
	public static int S_scrDensity;

	/**
	 * The test clears this, together with the page parameters and package name, after each run.
	 */
	public static Context S_applicationContext;
	public static String S_applicationPackageName;

	/* 服务器地址 */
	public static String S_serverURL = "https://api.sportsapp.example";
	public static String S_serverScoreURL = "https://score.sportsapp.example";

	public static String S_agentId = "2335405";// 渠道号
	public static String S_agentValue;// 渠道密钥，从服务器获取
	public static String S_softVersion = "1.2.4";
	public static String S_android = "1";// 客户端类型
	public static String S_appTypeValue = "1";
	public static String S_mobileImei;
	public static String S_bettoken;
	public static String S_macAdrs = "";
	public static String S_keyWordIdValue;
	public static String S_HTTP_HEADER_VERSION_VALUE = "";// RSA加密后的版本号请求头

	public static boolean S_isJudgeActivation = false;
	public static boolean S_isReflushMoney = false;

	/** 固定参数，按url中的顺序，首个不带"&" */
	public static final String[] G_fixedParams = { "agentId=", "&version=", "&appType=", "&sid=", "&clientType=", "&imei=", "&token=", "&macAdrs=", "&iv=", "&timeTag=" };
	/** 类型1的url不带的参数，分享链接也去掉：会话与设备标识 */
	public static final Set<String> G_excludeParamsSet = new HashSet<String>(Arrays.asList("&sid=", "&imei=", "&token=", "&macAdrs="));
	/** 类型4(网页)的url不带的参数 */
	public static final Set<String> G_wbViewExcludeParamsSet = new HashSet<String>(Arrays.asList("&imei=", "&macAdrs="));
}
