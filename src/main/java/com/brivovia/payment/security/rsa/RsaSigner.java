/*
 * Signs and verifies strings with SHA1withRSA over their UTF-8 bytes, taking keys and signatures
 * as Base64 text.
 */
package com.brivovia.payment.security.rsa;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA签名（SHA1withRSA，UTF-8，签名值Base64）
 */
public class RsaSigner {

	private static final String ALGORITHM = "SHA1withRSA";

	/**
	 * 用私钥（Base64 PKCS#8）签名，失败时返回null
	 */
	public static String sign(String content, String privateKey) {
		// Any failure, such as a key that does not decode, is printed and turned into a null
		// result, so callers must check for null.
		try {
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT))));
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP keeps the Base64 signature on one line with no newline characters.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 用公钥（Base64 X.509）验签
	 */
	public static boolean verify(String content, String sign, String publicKey) {
		// A malformed key or signature returns false just like a mismatched one, so a caller
		// cannot tell them apart.
		try {
			Signature signature = Signature.getInstance(ALGORITHM);
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
			signature.update(content.getBytes("UTF-8"));
			return signature.verify(Base64.decode(sign, Base64.DEFAULT));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
