/*
 * Decides, from server settings and stored preferences, whether to send an activation request, and
 * counts the requests that succeed. activationToTxt fetches settings (message code 0) unless they
 * were already judged, or a stored time with activation done exists, or more than three requests
 * have succeeded. The handler caches the reply in static fields, sets the global judged flag and
 * calls judgeActivation, which may send a request with code 1. The preferences field is assigned
 * only in activationToTxt, so that call must come first.
 */
package com.velteren.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.velteren.common.config.AcpConfig;
import com.velteren.common.domain.BaseBean;
import com.velteren.common.util.http.HttpParamTool;
import com.velteren.common.util.net.NetConnect;
import com.velteren.common.util.net.NetParam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivationTool
{
	private SharedPreferences sp;

	private Context context;

	private static final String G_activationUrl = "/support/clientBrush.do?";

	// 从接口获取的字段
	private static String day, time, isClientBr;

	// 从接口中获取数据
	public Handler activationHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:// 从接口中获取结果
				{
					ActivationBean result = (ActivationBean) msg.obj;
					// Only a reply with response code "0000" is used; anything else leaves the
					// cached values unchanged.
					if ((result != null) && ("0000".equals(result.getRespCode())))
					{
						// 本地获取结果
						day = result.getClientBrTime();
						time = result.getTime();
						isClientBr = result.getIsClientBr();

						if (StringTool.isNotNull(isClientBr))
						{
							// Once set, later activationToTxt calls skip the network and reuse the
							// static values.
							AcpConfig.S_isJudgeActivation = true;
							judgeActivation(day, time, isClientBr);
						}
					}
					break;
				}
				case 1:// 激活请求成功，累计成功次数
				{
					BaseBean result = (BaseBean) msg.obj;
					if ((result != null) && ("0000".equals(result.getRespCode())))
					{
						int count = sp.getInt("activationCount", 0);
						SharedPreferences.Editor editor = sp.edit();
						count++;
						// The fourth success takes the count from 3 to 4, which marks activation
						// done and fails every count <= 3 check, so no more requests go out.
						if (count > 3)
						{
							editor.putBoolean("isActivation", true);
						}
						editor.putInt("activationCount", count);
						editor.commit();
					}
					break;
				}
			}
		}
	};

	public ActivationTool(Context context)
	{
		this.context = context;
	}

	public void activationToTxt()
	{
		String url = ActivationBean.getActivationURL(AcpConfig.S_softVersion, AcpConfig.S_android);
		sp = context.getSharedPreferences("activation", Context.MODE_PRIVATE);
		if ((AcpConfig.S_isJudgeActivation == false)
				&& ((sp.getString("time", null) == null) || (true != sp.getBoolean("isActivation", false)))
				&& sp.getInt("activationCount", 0) <= 3)
		{
			ActivationParser parser = new ActivationParser();
			NetParam param = new NetParam(context, url, parser, activationHandler, 0);

			NetConnect conn = new NetConnect();
			conn.addNet(param);
		}
		// 如果不从网络获取数据，直接走本地获取数据
		if (AcpConfig.S_isJudgeActivation)
		{
			judgeActivation(day, time, isClientBr);
		}
	}

	/**
	 * 判断是否需要发送激活请求
	 * 
	 * @param day
	 *            固定天数
	 * @param time
	 *            时间
	 * @param isClientBr
	 *            是否激活标识
	 */
	public void judgeActivation(String day, String time, String isClientBr)
	{
		// Defaults to 1, so an empty flag stops here; only a value of 0 continues.
		int isClientBrush = 1;
		if (StringTool.isNotNull(isClientBr))
			isClientBrush = Integer.valueOf(isClientBr);
		if (StringTool.isNotNull(time) && isClientBrush == 0)
		{
			// With no day limit the threshold stays at the int maximum, so the day check
			// effectively never passes.
			int daytemp = Integer.MAX_VALUE;

			if (StringTool.isNotNull(day))
			{
				daytemp = Integer.valueOf(day);
			}

			// Keeps the first ten characters, the yyyy/MM/dd part stringToDate parses; a shorter
			// string throws.
			time = time.substring(0, 10);

			// Only the first time seen is stored, so days are always counted from it.
			if (sp.getString("time", null) == null)
			{
				SharedPreferences.Editor ed = sp.edit();
				ed.putString("time", time);
				// 初始化isActivation，false表示尚未完成激活
				ed.putBoolean("isActivation", false);
				// 初始化激活操作执行成功次数
				ed.putInt("activationCount", 0);
				ed.commit();
			}
			
			if (sp.getBoolean("isActivation", false) == false)
			{
				String oldtime = sp.getString("time", null);
				Date d1 = stringToDate(oldtime);
				// A current time three days after the stored one, with day "3", gives number 3 and
				// sends a request; integer division drops partial days.
				Date d2 = stringToDate(time);
				int activationCount = sp.getInt("activationCount", 0);
				// 时间转换为天数，并拿出两个时间相差的天数
				int number = (int) ((d2.getTime() - d1.getTime()) / 60 / 60 / 24 / 1000);
				// 1、两个时间相隔天数大于等于给定天数
				// 2、激活操作执行成功的次数小于等于3次
				// 上述两个条件同时满足，发送激活请求
				if (number >= daytemp && activationCount <= 3)
				{
					// The stored first time and the day limit are sent together as contentDesc.
					String resultUrl = HttpParamTool.getResultUrl(AcpConfig.S_serverURL + G_activationUrl
							+ "contentDesc=" + oldtime + "-" + daytemp, 0);

					// Code 1 routes the reply to the counting branch of the handler.
					NetParam param = new NetParam(context, resultUrl, new ActivationParser(), activationHandler,
							1);

					NetConnect conn = new NetConnect();
					conn.addNet(param);
				}
			}
		}
	}

	/**
	 * String转date
	 * 
	 * @param datestr
	 * @return
	 */
	public static Date stringToDate(String datestr)
	{
		SimpleDateFormat sd = new SimpleDateFormat("yyyy/MM/dd");
		try
		{
			return sd.parse(datestr);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		// Returns null when the string does not match yyyy/MM/dd.
		return null;

	}
}
