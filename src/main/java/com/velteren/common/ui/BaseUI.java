/*
 * Points context at this activity and keeps AppData.activityList in step: the activity is added
 * after super.onCreate and removed before super.onDestroy.
 */
package com.velteren.common.ui;

import android.app.Activity;
import android.os.Bundle;

import com.velteren.common.domain.AppData;

/**
 * 原生界面的基类，打开时登记到AppData.activityList
 */
public class BaseUI extends Activity
{
	protected Activity context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		AppData.activityList.add(this);
	}

	@Override
	protected void onDestroy()
	{
		AppData.activityList.remove(this);
		super.onDestroy();
	}
}
