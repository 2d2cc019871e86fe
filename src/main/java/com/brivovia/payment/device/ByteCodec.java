/*
 * Converts bytes to and from single-line Base64; decode throws IllegalArgumentException on
 * malformed text.
 */
package com.brivovia.payment.device;

import android.util.Base64;

/**
 * 字节与可存储文本之间的转换（Base64）
 */
public class ByteCodec {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.NO_WRAP);
	}
}
