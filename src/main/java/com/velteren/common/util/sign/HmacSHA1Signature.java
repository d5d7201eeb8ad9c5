/*
 * Signs text with HmacSHA1 and returns lowercase hex, 40 characters for the 20-byte MAC. The map
 * form first joins the entries sorted by key.
 */
package com.velteren.common.util.sign;

import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 用渠道密钥做HmacSHA1签名，结果为十六进制
 */
public class HmacSHA1Signature
{
	public static String qianMing(String text, String key)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			StringBuilder sign = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes("UTF-8")))
			{
				// %02x keeps leading zeros: byte 0x0a becomes "0a".
				sign.append(String.format("%02x", b));
			}
			return sign.toString();
		}
		catch (Exception e)
		{
			// 还没有渠道密钥
			return "";
		}
	}

	/** 按key排序后的 key=value&key=value */
	public static String qianMing(Map<String, String> params, String key)
	{
		StringBuilder text = new StringBuilder();
		// TreeMap orders the keys so that the same params always sign the same: {b=2, a=1} becomes
		// a=1&b=2.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet())
		{
			if (text.length() > 0)
				text.append("&");
			text.append(entry.getKey()).append("=").append(entry.getValue());
		}
		return qianMing(text.toString(), key);
	}
}
