/*
 * SAX handler that builds an AdImgListBean. A bill start tag opens a new AdImgBean, child end tags
 * fill it, and the bill end tag appends it. Tags outside a bill go to BaseHandler, which records
 * only respCode and respMesg.
 */
package com.velteren.common.domain;

import com.velteren.common.util.xml.BaseHandler;

import org.xml.sax.Attributes;

/**
 * 广告图列表XML：每个bill节点一张图
 */
public class AdImgListParser extends BaseHandler
{
	private AdImgListBean bean = new AdImgListBean();
	private AdImgListBean.AdImgBean img;

	public AdImgListParser()
	{
		dataBean = bean;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// super clears the text buffer so that each element's text starts empty.
		super.startElement(uri, localName, qName, attributes);
		if ("bill".equals(qName))
		{
			img = bean.new AdImgBean();
		}
	}

	@Override
	protected void endTag(String name, String value)
	{
		if (img == null)
		{
			super.endTag(name, value);
		}
		else if ("bill".equals(name))
		{
			bean.addBeanToList(img);
			img = null;
		}
		else if ("billId".equals(name))
			img.billId = value;
		else if ("pigUrl".equals(name))
			img.pigUrl = value;
		else if ("actionUrl".equals(name))
			img.actionUrl = value;
		else if ("title".equals(name))
			img.title = value;
		else if ("content".equals(name))
			img.content = value;
		else if ("pigSize".equals(name))
			img.pigSize = value;
		else if ("actionType".equals(name))
			img.actionType = value;
	}
}
