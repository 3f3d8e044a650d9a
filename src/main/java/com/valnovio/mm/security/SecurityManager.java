package com.valnovio.mm.security;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 请求数据加密
 */
public class SecurityManager {

	/**
	 * DES加密
	 * @param key 8位密钥
	 * @param plain 明文
	 * @return 密文的Base64文本
	 */
	public static String encodeDes(String key, String plain) throws Exception {
		// "DES" = DES/ECB/PKCS5Padding over UTF-8 text; output is android.util.Base64 NO_WRAP (standard alphabet, no line breaks)
		SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(key.getBytes("UTF-8")));
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
