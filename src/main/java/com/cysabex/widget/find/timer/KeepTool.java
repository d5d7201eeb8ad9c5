/*
 * Wraps one scheduled alarm: the constructor fetches the system AlarmManager and keeps the
 * PendingIntent so that cancalAlarm can later cancel exactly that alarm.
 */
package com.cysabex.widget.find.timer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

/**
 * 定时器处理工具类，持有一个定时
 */
public class KeepTool {

	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;

	public KeepTool(Context context, PendingIntent pendingIntent) {
		this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		this.pendingIntent = pendingIntent;
	}

	/** 取消定时 */
	public void cancalAlarm() {
		alarmManager.cancel(pendingIntent);
	}
}
