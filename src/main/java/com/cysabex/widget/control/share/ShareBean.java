/*
 * Mutable carrier for one share request: the source activity, share type, page state, texts, link,
 * and either a ready bitmap or a view to render. Private fields are reached through setters and
 * mostly getters. bitmap, titlePyq, contentWeibo and onShareCallback are public and are set
 * directly.
 */
package com.cysabex.widget.control.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

/**
 * 分享内容，ShareTool.share 读取
 */
public class ShareBean {

	private Activity context;
	private int shareType;
	private int num;// 页面加载进度，100 为加载完成
	private String planNo;
	private String winStatus;
	private String originator;// 发起人
	private TextView originatorTv;
	private View view;// 要绘制成图片的View
	public Bitmap bitmap;
	/**
	 * Link and default title and text of the share; titlePyq and contentWeibo hold separate texts
	 * for two of the targets.
	 */
	private String url;
	private String title;
	private String content;
	public String titlePyq;// 朋友圈标题
	public String contentWeibo;// 微博内容
	public ShareTool.OnShareCallback onShareCallback;
	private String baiduCountKey;
	private String baiDuCountName;

	public Activity getContext() {
		return context;
	}

	public void setContext(Activity context) {
		this.context = context;
	}

	public int getShareType() {
		return shareType;
	}

	public void setShareType(int shareType) {
		this.shareType = shareType;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public String getPlanNo() {
		return planNo;
	}

	public void setPlanNo(String planNo) {
		this.planNo = planNo;
	}

	public String getWinStatus() {
		return winStatus;
	}

	public void setWinStatus(String winStatus) {
		this.winStatus = winStatus;
	}

	public String getOriginator() {
		return originator;
	}

	public void setOriginator(String originator) {
		this.originator = originator;
	}

	public TextView getOriginatorTv() {
		return originatorTv;
	}

	public void setOriginatorTv(TextView originatorTv) {
		this.originatorTv = originatorTv;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setBaiduCountKey(String baiduCountKey) {
		this.baiduCountKey = baiduCountKey;
	}

	public void setBaiDuCountName(String baiDuCountName) {
		this.baiDuCountName = baiDuCountName;
	}
}
