/*
 * Registers one receiver for a set of actions and later unregisters it with the same context. Only
 * the last registered receiver is remembered, and unregisterReceiver does nothing when none is
 * held.
 */
package com.velteren.common.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

/**
 * 注册只在应用内接收的广播
 */
public class LocalLocalReceiverTool
{
	private Context context;
	private BroadcastReceiver receiver;

	public LocalLocalReceiverTool(Context context)
	{
		this.context = context;
	}

	public void registerReceiver(BroadcastReceiver receiver, String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		this.receiver = receiver;
		// From API 33 on, the receiver is registered as not exported, so other apps' broadcasts
		// don't reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver()
	{
		if (receiver != null)
		{
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
}
