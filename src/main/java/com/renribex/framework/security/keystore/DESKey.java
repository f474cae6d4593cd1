package com.renribex.framework.security.keystore;

import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES密钥的生成与加解密
 * 密钥串取其getBytes()的前8个字节作为DES密钥，密文为十六进制大写字符串
 */
public class DESKey {

	/**
	 * 保护主密钥的密钥：主密钥在库中以它加密存储，各处加解密主密钥都用它
	 */
	public static final String MK_PROTECT_KEY = "MASTER_KEY_HERE_";

	private static final HexFormat HEX = HexFormat.of().withUpperCase();

	/**
	 * 生成新的DES密钥
	 * @return 16位十六进制大写字符串
	 * @throws Exception
	 */
	public String creatDES() throws Exception {
		return HEX.formatHex(KeyGenerator.getInstance("DES").generateKey().getEncoded());
	}

	/**
	 * 加密：DES/ECB/PKCS5Padding，明文为data.getBytes()
	 * @param data 明文
	 * @param key 密钥串
	 * @return 密文的十六进制串，16位明文得到48位
	 * @throws Exception
	 */
	public static String desEncrypt(String data, String key) throws Exception {
		return HEX.formatHex(cipher(Cipher.ENCRYPT_MODE, "DES/ECB/PKCS5Padding", key).doFinal(data.getBytes()));
	}

	/**
	 * 解密：desEncrypt的逆运算
	 * @param data 密文的十六进制串
	 * @param key 密钥串
	 * @return 明文
	 * @throws Exception
	 */
	public static String desDecrypt(String data, String key) throws Exception {
		return new String(cipher(Cipher.DECRYPT_MODE, "DES/ECB/PKCS5Padding", key).doFinal(HEX.parseHex(data)));
	}

	/**
	 * 计算校验值：data按十六进制解码后以DES/ECB/NoPadding加密，调用方取末4位
	 * @param data 十六进制密钥，长度为16的倍数
	 * @param key 密钥串
	 * @return 密文的十六进制串
	 * @throws Exception
	 */
	public static String desEncryptData(String data, String key) throws Exception {
		return HEX.formatHex(cipher(Cipher.ENCRYPT_MODE, "DES/ECB/NoPadding", key).doFinal(HEX.parseHex(data)));
	}

	private static Cipher cipher(int mode, String transformation, String key) throws Exception {
		SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes()));
		Cipher cipher = Cipher.getInstance(transformation);
		cipher.init(mode, secretKey);
		return cipher;
	}
}
