/*
 * Main-looper Handler that calls handleFirst and then handleBean for each message, passing
 * msg.what as the request flag. msg.obj must be a BaseBean or null, or the cast throws.
 */
package com.velteren.common.util.xml;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velteren.common.domain.BaseBean;

/**
 * 在主线程接收网络结果：先handleFirst，再handleBean
 */
public abstract class BaseNetHandler extends Handler
{
	protected Activity activity;// 可以为null

	public BaseNetHandler(Activity activity)
	{
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg)
	{
		handleFirst();
		handleBean(msg.what, (BaseBean) msg.obj);
	}

	public abstract void handleFirst();

	public abstract void handleBean(int requestFlag, BaseBean bean);
}
