/*
 * Small string checks and conversions; the regex helpers treat a null text as no match.
 */
package com.velteren.common.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringTool
{
	/** 非null且非空白 */
	public static boolean isNotNull(String str)
	{
		// trim makes whitespace-only strings count as null: "  " gives false.
		return str != null && str.trim().length() > 0;
	}

	public static boolean isNull(String str)
	{
		return !isNotNull(str);
	}

	/** text中能找到regex */
	public static boolean contains(String regex, String text)
	{
		// The regex is compiled again on each call.
		return text != null && Pattern.compile(regex).matcher(text).find();
	}

	/** text整体匹配regex */
	public static boolean matchingText(String regex, String text)
	{
		// Unlike contains, the whole text must match: a\d matches "a1" but not "xa1".
		return text != null && Pattern.matches(regex, text);
	}

	/** text中任意位置匹配regex */
	public static boolean matchText(String regex, String text)
	{
		return contains(regex, text);
	}

	/** 长度，非ASCII字符算两个 */
	public static int getStringlength(String str)
	{
		int len = 0;
		for (int i = 0; i < str.length(); i++)
		{
			// Counts chars above 127 twice: "ab中" gives 4.
			len += str.charAt(i) > 127 ? 2 : 1;
		}
		return len;
	}

	/** UTF-8编码 */
	public static String UTFCode(String str)
	{
		try
		{
			return URLEncoder.encode(str, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return str;
		}
	}
}
