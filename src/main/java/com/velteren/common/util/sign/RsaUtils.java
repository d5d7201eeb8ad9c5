/*
 * Encrypts UTF-8 text with an X.509-encoded RSA public key given as Base64 and returns the
 * ciphertext as Base64. Any error, including a bad key or a text longer than the key allows, is
 * printed and yields null.
 */
package com.velteren.common.util.sign;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA公钥加密
 */
public class RsaUtils
{
	/** 服务器下发的公钥(Base64) */
	public static String RsaPublicKey;

	/** PKCS#1填充加密，结果为Base64；失败返回null */
	public static String encryptByPublicKey(String text, String publicKey)
	{
		try
		{
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey)));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return new String(Base64.encode(cipher.doFinal(text.getBytes("UTF-8"))), "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
