/*
 * Base SAX handler: text between tags is buffered, trimmed and passed to endTag with the tag's
 * qName. Subclasses put their own bean in dataBean in their constructor. They usually call
 * super.endTag so that the response fields are still recorded.
 */
package com.velteren.common.util.xml;

import com.velteren.common.domain.BaseBean;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML回复解析，收集respCode、respMesg；子类在endTag中收集自己的数据
 */
public class BaseHandler extends DefaultHandler
{
	protected BaseBean dataBean = new BaseBean();
	private StringBuilder text = new StringBuilder();

	public BaseBean getDataBean()
	{
		return dataBean;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		// Clearing at each start tag drops text that came before a nested child.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		endTag(qName, text.toString().trim());
		text.setLength(0);
	}

	protected void endTag(String name, String value)
	{
		if ("respCode".equals(name))
			dataBean.respCode = value;
		else if ("respMesg".equals(name))
			dataBean.respMesg = value;
	}
}
