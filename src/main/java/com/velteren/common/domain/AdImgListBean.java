/*
 * Ad image list reply: a top-level image and action link, plus one AdImgBean per entry, appended
 * in order by addBeanToList.
 */
package com.velteren.common.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告图列表
 */
public class AdImgListBean extends BaseBean
{
	public String pigUrl;
	public String actionUrl;
	public List<AdImgBean> list = new ArrayList<AdImgBean>();

	public void addBeanToList(AdImgBean bean)
	{
		list.add(bean);
	}

	/**
	 * Inner, not static, so each instance needs an outer bean: bean.new AdImgBean().
	 */
	public class AdImgBean
	{
		public String billId;
		public String pigUrl;
		public String actionUrl;
		public String title;
		public String content;
		public String pigSize;
		public String actionType;
	}
}
