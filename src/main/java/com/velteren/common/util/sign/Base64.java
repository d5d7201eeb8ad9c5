/*
 * Wraps java.util.Base64's basic codec; decode rejects line breaks and any other characters
 * outside the alphabet.
 */
package com.velteren.common.util.sign;

/**
 * Base64编解码
 */
public class Base64
{
	public static byte[] encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(String str)
	{
		return java.util.Base64.getDecoder().decode(str);
	}
}
