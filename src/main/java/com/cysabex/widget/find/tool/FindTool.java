/*
 * Static helper holding process-wide plugin state in AcpConfig and its own static fields.
 * initJcgcsSet records screen metrics in AcpConfig and shared data, then merges fields from the
 * first JSON argument into AcpConfig.S_fppBean; loginByJcgscToken replaces only the token.
 * startGetAgent starts at most one AgentGetThread, which reads S_stopAllThread and
 * isNetworkAvailable. exitByJcgscAction sets that flag and clears the thread, timer tool, bean and
 * user data. initImgStaticVaues derives image sizes from AcpConfig.S_scrWidth, so initJcgcsSet
 * must run first.
 */
package com.cysabex.widget.find.tool;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.cysabex.widget.find.timer.KeepTool;
import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.AppData;
import com.velteren.common.domain.BaseBean;
import com.velteren.common.util.DebugLog;
import com.velteren.common.util.SharedDataTool;
import com.velteren.common.util.StringTool;
import com.velteren.common.util.UiTool;
import com.velteren.common.util.http.HttpParamTool;
import com.velteren.common.util.xml.BaseNetHandler;
import com.cydatix.yingqiu.plugins.FindPluginParamBean;
import com.alibaba.fastjson.JSON;

import org.json.JSONArray;

/**
 * 知体育插件帮助类
 */
public class FindTool {
	// 登陆结果通知
	public final static String S_intent_loginSuc = "intent_loginSuc";
	public final static String S_intent_loginFail = "intent_loginFail";
	// 开始获取渠道通知
	public final static String S_intent_getAgentValue = "intent_getAgentValue";

	// 是否终止所有的线程, 当程序退出时便会转为true
	public static volatile boolean S_stopAllThread;
	// 等待线程
	public static Thread S_waitThread;
	// 获取渠道密钥的线程
	public static AgentGetThread S_agentThread;
	// 定时器处理工具类
	public static KeepTool S_keepTool;
	// 相关图片尺寸
	public static int S_img_width_big;
	public static int S_img_width_small;
	public static int S_img_width_multi;
	public static int S_img_height_big;
	public static int S_img_height_team;
	// 相关图片
	public static Drawable S_defaultImgBitmap;
	public static Drawable S_defaultIconBitmap;
	public static Drawable S_defaultTeamBitmap;
	

	/** 登录aicai */
	public static void loginCydatixByToken(Context paramContext, String token) {
	}

	/** 初始化号球传来的信息 */
	public static void initJcgcsSet(Activity paramActivity, JSONArray parmJcgcsSetArgs) {
		// Null arguments return before anything is set, so the debug flag, screen metrics and bean
		// stay as they were.
		if (parmJcgcsSetArgs == null) {
			return;
		}
		// 开启调试日志
		AcpConfig.S_debugFlag = true;
		DebugLog.logInfo("init--初始化知体育");
		// 设置窗口参数
		initWindowParams(paramActivity);
		// The bean is created before parsing, so it exists even if the JSON below is missing or
		// fails.
		if (AcpConfig.S_fppBean == null) {
			AcpConfig.S_fppBean = new FindPluginParamBean();
		}
		try {
			// 设置附带信息
			String toJcgcsSetString = parmJcgcsSetArgs.getString(0);
			DebugLog.logInfo("初始化知体育args");
			if (StringTool.isNotNull(toJcgcsSetString)) {
				// Each of the seven copied fields is overwritten even when it is null in the JSON,
				// so a missing token clears an existing one.
				FindPluginParamBean param=JSON.parseObject(toJcgcsSetString, FindPluginParamBean.class);
				if(param!=null){
					AcpConfig.S_fppBean.uuid=param.uuid;
					AcpConfig.S_fppBean.agentId=param.agentId;
					AcpConfig.S_fppBean.platform=param.platform;
					AcpConfig.S_fppBean.appVersion=param.appVersion;
					AcpConfig.S_fppBean.token=param.token;
					AcpConfig.S_fppBean.version=param.version;
					AcpConfig.S_fppBean.apiHost=param.apiHost;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 保存屏幕参数和应用信息 */
	private static void initWindowParams(Activity paramActivity) {
		DisplayMetrics metrics = new DisplayMetrics();
		paramActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		AcpConfig.S_scrWidth = metrics.widthPixels;
		AcpConfig.S_scrHeight = metrics.heightPixels;
		AcpConfig.S_scrDensity = metrics.densityDpi;
		// Stored as strings under scrWidth, scrHeight and scrDensity so they can be read back from
		// shared data.
		SharedDataTool.setSharedData(paramActivity, "scrWidth", String.valueOf(AcpConfig.S_scrWidth));
		SharedDataTool.setSharedData(paramActivity, "scrHeight", String.valueOf(AcpConfig.S_scrHeight));
		SharedDataTool.setSharedData(paramActivity, "scrDensity", String.valueOf(AcpConfig.S_scrDensity));
		AcpConfig.S_applicationContext = paramActivity.getApplicationContext();
		AcpConfig.S_applicationPackageName = paramActivity.getApplicationContext().getPackageName();
	}

	/** 用户登录转发的信息 */
	public static void loginByJcgscToken(Activity paramActivity, JSONArray parmLoginArgs) {
		DebugLog.logInfo("login知体育");
		// The bean is created before the null check, so even a call with null arguments leaves a
		// non-null bean.
		if (AcpConfig.S_fppBean == null) {
			AcpConfig.S_fppBean = new FindPluginParamBean();
		}
		if (parmLoginArgs == null) {
			return;
		}
		try {
			// 获得登陆字符串
			String loginArgs = parmLoginArgs.getString(0);
			DebugLog.logInfo("loginArgs");
			if (StringTool.isNotNull(loginArgs)) {
				FindPluginParamBean param=JSON.parseObject(loginArgs, FindPluginParamBean.class);
				if(param!=null){
					// Only the token is replaced; every other bean field keeps what initJcgcsSet
					// set.
					AcpConfig.S_fppBean.token=param.token;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 启动登陆 */
	public static void startLogin(Activity paramActivity) {
		// Both overrides are empty, so this caller takes no action on the login reply in these
		// callbacks.
		BaseNetHandler handler = new BaseNetHandler(paramActivity) {
			@Override
			public void handleFirst() {
			}
			@Override
			public void handleBean(int requestFlag, BaseBean bean) {
			}
		};
		// LoginTest sends its request from the constructor; the instance is not kept.
		new LoginTest(paramActivity, handler);
		
	}

	/** 退出应用时的动作 */
	public static void exitByJcgscAction() {
		// 终止一切线程
		S_stopAllThread = true;
		// Clearing the references does not stop a running AgentGetThread; it ends when it next
		// checks S_stopAllThread, after at most its current three-second sleep.
		S_waitThread = null;
		S_agentThread = null;
		if (S_keepTool != null) {
			S_keepTool.cancalAlarm();
			S_keepTool = null;
		}
		// 清空id效验和用户信息
		AcpConfig.S_fppBean = null;
		AppData.userData = null;
		DebugLog.logInfo("社区--退出应用");
	}

	/**
	 * 启动获取渠道密钥的线程
	 * @param paramActivity
	 * @param agentHandler
	 */
	public static void startGetAgent(Activity paramActivity, Handler agentHandler) {
		// 渠道密钥已存在时不再获取
		if (StringTool.isNotNull(AcpConfig.S_agentValue)) {
			return;
		}
		// 附加数据获取工具thread
		if (S_agentThread == null) {
			S_agentThread = new AgentGetThread(paramActivity, agentHandler);
			S_agentThread.start();
		}
	}

	/** 是否已经有附带数据可以用来使用 */
	public static boolean hasAgentValue() {
		// Both the key and HttpParamTool's time-difference flag must be set; a key alone is not
		// enough.
		return StringTool.isNotNull(AcpConfig.S_agentValue)
				&& HttpParamTool.S_TIME_DIFFERENCE_GET;
	}

	/**
	 * 网络是否可用
	 * 
	 * @param context
	 * @return true--可用 false--不可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] allNetworkInfo = cm.getAllNetworkInfo();
			if (allNetworkInfo != null) {
				// Returns true on the first CONNECTED entry; an empty array or a missing service
				// gives false.
				for (int i = 0; i < allNetworkInfo.length; i++) {
					if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						DebugLog.logInfo("网络连接---true");
						return true;
					}
				}
			}
		}
		DebugLog.logInfo("网络连接---false");
		return false;
	}

	/** 初始化图片大小 */
	public static void initImgStaticVaues(Context paramContext) {
		// A zero width marks the sizes as not yet computed. For example, with S_scrWidth 1080,
		// dpToPx(38)=114, dpToPx(16)=48 and dpToPx(12)=36: big = 966, small = (int)386.4 = 386,
		// multi = (1080 - 168) / 3 = 304.
		if (S_img_width_big == 0) {
			// 初始化图片宽度
			S_img_width_big = AcpConfig.S_scrWidth - UiTool.dpToPx(paramContext, 38);
			S_img_width_small = (int) (S_img_width_big * 0.4);
			S_img_width_multi = (AcpConfig.S_scrWidth - (2 * UiTool.dpToPx(
					paramContext, 16) + 2 * UiTool.dpToPx(paramContext, 12))) / 3;
			S_img_height_big = UiTool.dpToPx(paramContext, 150);
			S_img_height_team = UiTool.dpToPx(paramContext, 30);
			DebugLog.logInfo("S_img_width_big: " + S_img_width_big);
			DebugLog.logInfo("S_img_width_small: " + S_img_width_small);
			DebugLog.logInfo("S_img_width_multi: " + S_img_width_multi);
			DebugLog.logInfo("S_img_height_big: " + S_img_height_big);
		}
		// Each default drawable is looked up by name, loaded once through the given context's
		// resources, and then cached for the whole process.
		if (S_defaultImgBitmap == null) {
			S_defaultImgBitmap = paramContext.getResources().getDrawable(
					UiTool.getResId("drawable", "find_content_img_default"));
		}
		if (S_defaultIconBitmap == null) {
			S_defaultIconBitmap = paramContext.getResources().getDrawable(
					UiTool.getResId("drawable", "find_user_head_img_default"));
		}
		if (S_defaultTeamBitmap == null) {
			S_defaultTeamBitmap = paramContext.getResources().getDrawable(
					UiTool.getResId("drawable", "find_team_logo_default"));
		}
	}

	/** 根据限制, 对字符串进行截取 */
	public static String subStringByLimit(String text, int limit) {
		// This keeps at most limit UTF-16 chars, so a surrogate pair can be split. Null or
		// shorter strings are returned unchanged, and a negative limit throws for any non-null
		// string.
		if (text != null && text.length() > limit) {
			return text.substring(0, limit);
		} else {
			return text;
		}
	}

}
