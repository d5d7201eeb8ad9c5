/*
 * Stores and reads string values in one private preferences file. commit writes synchronously, so
 * the caller waits until the value is saved.
 */
package com.velteren.common.util;

import android.content.Context;

/**
 * 共享数据，存于同一个SharedPreferences文件
 */
public class SharedDataTool
{
	private static final String G_sharedName = "acp_shared_data";

	public static void setSharedData(Context context, String key, String value)
	{
		context.getSharedPreferences(G_sharedName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** 没有的key返回"" */
	public static String getSharedData(Context context, String key)
	{
		return context.getSharedPreferences(G_sharedName, Context.MODE_PRIVATE).getString(key, "");
	}
}
