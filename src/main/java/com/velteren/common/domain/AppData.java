/*
 * Static app state: the logged-in user and the list of open activities, which BaseUI adds to and
 * removes from.
 */
package com.velteren.common.domain;

import android.app.Activity;

import com.velteren.member.domain.LoginBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用运行数据
 */
public class AppData
{
	public static LoginBean userData;// 登录用户
	public static List<Activity> activityList = new ArrayList<Activity>();// 打开的界面
}
