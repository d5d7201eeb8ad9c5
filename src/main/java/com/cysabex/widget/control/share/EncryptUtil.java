/*
 * Hashes a string with the named MessageDigest algorithm, MD5 when none is given, and returns
 * lowercase hex; null input or an unknown algorithm gives null.
 */
package com.cysabex.widget.control.share;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 字符串摘要工具类
 */
public class EncryptUtil {

	/**
	 * 计算字符串的摘要并转为十六进制，method为空时使用MD5。
	 */
	public static String encrypt(String value, String method) {
		if (value == null) {
			return null;
		}
		byte[] oldBytes = value.getBytes();
		if (method == null) {
			method ="MD5";
		}
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance(method);
			messageDigest.update(oldBytes);
			byte[] newByes = messageDigest.digest();
			return bytes2Hex(newByes);
		} catch (NoSuchAlgorithmException e) {
		}
		return null;

	}

	private static String bytes2Hex(byte[] bts) {
		String des = "";
		String tmp = null;
		for (int i = 0; i < bts.length; i++) {
			// The 0xFF mask keeps negative bytes positive, and one-digit results get a leading
			// zero, so 0x0A gives "0a".
			tmp = (Integer.toHexString(bts[i] & 0xFF));
			if (tmp.length() == 1) {
				des += "0";
			}
			des += tmp;
		}
		return des;
	}

}
