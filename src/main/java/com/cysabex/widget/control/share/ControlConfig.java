package com.cysabex.widget.control.share;

/**
 * 分享的状态与配置
 */
public class ControlConfig {

	public static int S_shareType;// 最近选择的分享目标：1 微信好友，2 朋友圈，3 微博，4 QQ，5 QQ空间
	public static boolean S_isShareSuccess = false;
	public static String S_shareRecordUrl = "/activity/shareRecord.do";// 分享记录，接在 S_serverURL 后
}
