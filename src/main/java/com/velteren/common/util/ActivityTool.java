package com.velteren.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.velteren.common.config.AcpUiConfig;
import com.velteren.common.domain.AppData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Starts Activities either by a uiKey resolved through acp_uiconfig.properties in assets, or by an
 * explicit Class.
 */
public class ActivityTool
{
	/**
	 * Filled on first lookup, shared by all callers and never cleared, so later edits to the
	 * properties file are not seen.
	 */
	private static HashMap<String, Class<?>> appClassMap = new HashMap<String, Class<?>>();

	/**
	 * 得到 uiKey 对应的 Class
	 * @param context
	 * @param uiKey
	 * @return 所对应的 Class
	 */
	public static Class<?> getUiClass(Context context, String uiKey)
	{
		// If loading fails or no class loads, the map stays empty and the file is read again on
		// every lookup.
		if (appClassMap.isEmpty())
		{
			initClassMap(context);
		}
		return appClassMap.get(uiKey);
	}

	/**	
	*	初始化 Class 列表
	*/
	public static void initClassMap(Context context)
	{
		InputStream is = null;
		try
		{
			Properties prop = new Properties();
			is = context.getAssets().open("acp_uiconfig.properties");
			prop.load(is);

			Set<?> keys = prop.keySet();
			// Each entry maps a uiKey to a fully qualified class name; a name that cannot be
			// loaded is logged and skipped, leaving that key unmapped.
			for (Object key : keys)
			{
				String skey = (String) key;
				String UiClassStr = prop.getProperty(skey);
				Class<?> UiClass = null;
				try
				{
					UiClass = Class.forName(UiClassStr);
					appClassMap.put(skey, UiClass);
					DebugLog.logInfo("加载UI类: " + skey + " - " + UiClassStr);
				}
				catch (ClassNotFoundException e)
				{
					DebugLog.logInfo("未找到配置的UI类: " + skey + " - " + UiClassStr);
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

	}

	/**	
	 *  转向所注册的目标UI，可转向普通界面和首界面
	 *	@param activity  	源来的 Activity
	 *	@param uiKey 	 	所要转向的目标 Activity 的关键字（用户可以自定义）
	 */
	public static void forwardTarget(Activity activity, String uiKey)
	{
		Class<?> appClass = getUiClass(activity, uiKey);
		// An unmapped uiKey does nothing, with no error.
		if (appClass == null)
			return;
		// The Intent is built from the application context, but the source Activity starts it.
		Intent intent = new Intent(activity.getApplicationContext(), appClass);
		activity.startActivity(intent);
	}

	/**	
	 *  转向所注册的目标UI，可转向普通界面和首界面
	 *	@param activity  	源来的 Activity
	 *	@param uiKey 	 	所要转向的目标 Activity 的关键字（用户可以自定义）
	 *	@param intent 	 	要传输的变量
	 */
	public static void forwardTarget(Activity activity, String uiKey, Intent intent)
	{
		Class<?> appClass = getUiClass(activity, uiKey);
		// A null intent or unmapped key does nothing.
		if (intent == null || appClass == null)
			return;
		intent.setClass(activity.getApplicationContext(), appClass);
		activity.startActivity(intent);
	}

	/**	
	 *	转向所注册的目标UI，可转向普通界面和首界面
	 *	@param activity  	源来的 Activity
	 *	@param uiKey  	 	所要转向的目标 Activity 的关键字（用户可以自定义）
	 *	@param paramsArray 	 	要传输的变量以及对应值
	 */
	public static void forwardTarget(Activity activity, String uiKey, String[]... paramsArray)
	{
		Class<?> appClass = getUiClass(activity, uiKey);
		if (appClass == null)
			return;
		Intent intent = new Intent(activity.getApplicationContext(), appClass);

		if (paramsArray != null && paramsArray.length > 0)
		{
			for (int i = 0; i < paramsArray.length; i++)
			{
				// Each entry must be a {key, value} pair; entries of another length, or whose key
				// StringTool.isNotNull rejects, are skipped.
				if (paramsArray[i].length == 2 && StringTool.isNotNull(paramsArray[i][0]))
				{
					intent.putExtra(paramsArray[i][0], paramsArray[i][1]);
					DebugLog.logInfo("  param-value: " + paramsArray[i][0] + "," + paramsArray[i][1]);
				}
			}
		}
		activity.startActivity(intent);
	}

	/**	
	 * 转向所注册的目标UI，可转向普通界面和首界面
	 * @param activity  	源来的 Activity
	 * @param uiKey  	 	所要转向的目标 Activity 的关键字（用户可以自定义）
	 * @param paramName  	要传输的变量
	 * @param dto 		 	要传输的变量对应的值，为继承了Serializable的对象
	 */
	public static void forwardTarget(Activity activity, String uiKey, String paramName,
			Serializable dto)
	{
		Class<?> appClass = getUiClass(activity, uiKey);
		if (appClass == null)
			return;
		Intent intent = new Intent(activity.getApplicationContext(), appClass);

		intent.putExtra(paramName, dto);

		activity.startActivity(intent);
	}

	/**	
	 *  转向自定义的UI
	 *	@param activity  	源来的 Activity
	 *	@param myClass 	 	要转向的目标 Activity 的 Class 对象
	 */
	public static void forwardTarget(Activity activity, Class<?> myClass)
	{
		// Passes one empty pair, which the length check skips, so the Intent carries no extras.
		forwardTarget(activity, myClass, new String[][]
		{ new String[]
			{ } });
	}

	/**	
	*	转向所注册的目标UI，可转向普通界面和首界面
	*	@param activity  	源来的 Activity
	*	@param value1  	 	参数1
	* 	@param key1   	 	参数1 对应的key
	* 	@param value2  	 	参数2
	* 	@param key2   	 	参数2 对应的key
	*	@param cls 	 	要转向的目标 Activity
	*/
	public static void forwardTarget(Activity activity, String value1, String key1, String value2,
			String key2, Class<?> cls)
	{
		Intent intent = new Intent(activity.getApplicationContext(), cls);
		intent.putExtra(key1, value1);
		intent.putExtra(key2, value2);
		activity.startActivity(intent);
	}

	/**	
	*	转向所注册的目标UI，可转向普通界面和首界面
	*	@param activity  	源来的 Activity
	*	@param myClass 	 	要转向的目标 Activity 的 Class 对象
	*	@param paramsArray 	 	要传输的变量以及对应值
	*/
	public static void forwardTarget(Activity activity, Class<?> myClass, String[]... paramsArray)
	{
		Intent intent = new Intent(activity.getApplicationContext(), myClass);

		if (paramsArray != null && paramsArray.length > 0)
		{
			for (int i = 0; i < paramsArray.length; i++)
			{
				if (paramsArray[i].length == 2 && StringTool.isNotNull(paramsArray[i][0]))
				{
					intent.putExtra(paramsArray[i][0], paramsArray[i][1]);
					DebugLog.logInfo("param-value: " + paramsArray[i][0] + "," + paramsArray[i][1]);
				}
			}
		}

		activity.startActivity(intent);
	}

	/** 转入自定义交易界面
	 * @param activity
	 * @param mclass 要转入的界面
	 * @param mparamName 参数key
	 * @param valueList 参数value
	 * @param isClearTop 是否直接转到已开启的最顶端界面
	 */
	public static void forwardTarget(Activity activity, Class<?> mclass, String mparamName,
			ArrayList<String> valueList, boolean isClearTop)
	{
		Intent intent = new Intent(activity.getApplicationContext(), mclass);

		intent.putStringArrayListExtra(mparamName, valueList);

		intentAddFlag(mclass, intent, isClearTop);

		activity.startActivity(intent);
	}

	/**	
	 * 转向所注册的目标UI，可转向普通界面和首界面
	 * 
	 * @param activity  	源来的 Activity
	 * @param myClass 	 	要转向的目标 Activity 的 Class 对象
	 * @param paramName   	要传输的变量名称
	 * @param bundle 	 	要传输的Bundle对象
	 */
	public static void forwardTarget(Activity activity, Class<?> myClass, String paramName,
			Bundle bundle)
	{

		Intent intent = new Intent(activity.getApplicationContext(), myClass);

		intent.putExtra(paramName, bundle);

		activity.startActivity(intent);
	}

	/**	
	 * 转向所注册的目标UI，可转向普通界面和首界面
	 * @param activity  	源来的 Activity
	 * @param myClass 	 	要转向的目标 Activity 的 Class 对象
	 * @param intent 	 	要传输的Intent对象
	 */
	public static void forwardTarget(Activity activity, Class<?> myClass, Intent intent)
	{
		// Replaces any component already set on the caller's Intent.
		intent.setClass(activity.getApplicationContext(), myClass);

		activity.startActivity(intent);
	}

	/**	
	 *  转向所注册的目标UI，可转向普通界面和首界面
	 *	@param activity  	源来的 Activity
	 *	@param myClass 	 	要转向的目标 Activity 的 Class 对象
	 *	@param requestCode  转入界面请求结束后返回本类的值
	 *	@param paramsArray 	 	要传输的变量名称以及对应值
	 */
	public static void forwardTarget(Activity activity, Class<?> myClass, int requestCode,
			String[]... paramsArray)
	{
		Intent intent = new Intent(activity.getApplicationContext(), myClass);

		if (paramsArray != null && paramsArray.length > 0)
		{
			for (int i = 0; i < paramsArray.length; i++)
			{
				if (paramsArray[i].length == 2 && StringTool.isNotNull(paramsArray[i][0]))
				{
					intent.putExtra(paramsArray[i][0], paramsArray[i][1]);
				}
			}
		}

		// The result arrives in the source Activity's onActivityResult under requestCode.
		activity.startActivityForResult(intent, requestCode);

	}

	/**
	 * 转向所注册的目标UI，可转向普通界面和首界面
	 * @param activity  	源来的 Activity
	 * @param uiKey 	 	所要转向的目标 Activity 的关键字（用户可以自定义）
	 * @param requestCode  转入界面请求结束后返回本类的值
	 * @param paramsArray 	 	要传输的变量名称以及对应值
	 */
	public static void forwardTarget(Activity activity, String uiKey, int requestCode,
			String[]... paramsArray)
	{
		Class<?> appClass = getUiClass(activity, uiKey);
		if (appClass == null)
			return;
		Intent intent = new Intent(activity.getApplicationContext(), appClass);

		if (paramsArray != null && paramsArray.length > 0)
		{
			for (int i = 0; i < paramsArray.length; i++)
			{
				if (paramsArray[i].length == 2 && StringTool.isNotNull(paramsArray[i][0]))
				{
					intent.putExtra(paramsArray[i][0], paramsArray[i][1]);
				}
			}
		}

		// Only the main UI key gets the clear-top flags, so returning to it reuses the existing
		// instance rather than stacking a new one.
		intentAddFlag(appClass, intent, AcpUiConfig.G_UIKEY_MAIN.equals(uiKey));

		activity.startActivityForResult(intent, requestCode);
	}

	/**	
	 *  转向所注册的目标UI，可转向普通界面和首界面
	 *	@param activity  	源来的 Activity
	 *	@param myClass 	 	要转向的目标 Activity 的 Class 对象
	 *	@param requestCode  转入界面请求结束后返回本类的值
	 *	@param intent 	 	要传输的变量以及对应值
	 */
	public static void forwardTarget(Activity activity, Class<?> myClass, int requestCode,
			Intent intent)
	{
		intent.setClass(activity.getApplicationContext(), myClass);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * SINGLE_TOP with CLEAR_TOP brings back an existing instance of the target and finishes the
	 * Activities above it; back_to_desktop=1 is added for the target to read.
	 */
	public static void intentAddFlag(Class<?> mclass, Intent intent, boolean isClearTop)
	{
		if (isClearTop)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("back_to_desktop", "1");
		}
	}

	/**	
	 *  转向其他网站
	 *	@param context  	源来的 Activity
	 *	@param url 	 	 跳转到的网站地址
	 */
	public static void toOutUrl(Context context, String url)
	{
		// A null or empty url is ignored.
		if (!StringTool.isNotNull(url))
		{
			return;
		}

		// Any failure to start, such as no app that can open the URL, is swallowed.
		try
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			context.startActivity(intent);
		}
		catch (Exception Ex)
		{
			// 没有任何程序可以打开
		}
	}

	/**
	 *	关闭所有界面
	 */
	public static void destroyAllActivity()
	{
		// finish所有Activity
		DebugLog.logInfo("destroyAllActivity --- size=" + AppData.activityList.size());
		// Finishes from newest to oldest, then clears the list; null entries are not finished.
		for (int i = AppData.activityList.size() - 1; i >= 0; i--)
		{
			if (AppData.activityList.get(i) != null)
			{
				DebugLog.logInfo(i + " className: " + AppData.activityList.get(i).getLocalClassName());
				AppData.activityList.get(i).finish();
			}
		}

		// 清空记录Activity记录数组
		AppData.activityList.clear();

		System.gc(); // requests a garbage collection
	}

	/**	
	 * 清空应用缓存数据
	 * @param context 源来的 Activity
	 */
	public static void deleteCacheFiles(Context context)
	{
		// Deletes only direct children; File.delete leaves non-empty subdirectories in place.
		File cacheDir = context.getCacheDir();
		File[] files = cacheDir.listFiles();

		for (File file : files)
			file.delete();
	}

	/** 删除WebView缓存
	  * @param context
	  */
	public static void deleteWebviewCache(Context context)
	{
		try
		{
			// On older Android versions CookieSyncManager must exist before CookieManager is used.
			CookieSyncManager.createInstance(context);
			CookieManager.getInstance().removeAllCookie();
			DebugLog.logInfo("delete Webview Cache");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	 /** 
	 * 功能：转入登陆注册界面
	 * @param activity 
	 */ 
	public static void toLoginUi(Activity activity)
	{
		// Opens the login UI with LOGIN_BET set to 2 as an extra.
		ActivityTool.forwardTarget(activity, AcpUiConfig.G_UIKEY_USER_LOGIN,
				new String[]
				{ "LOGIN_BET", "2" });
	}	

}
