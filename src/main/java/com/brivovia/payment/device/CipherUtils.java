/*
 * Applies RC4. Crypt optionally frames the data, then runs the keystream over a new array. Decrypt
 * XORs the keystream into the caller's array in place. Because XOR with the same keystream undoes
 * itself, decrypt with the same key reverses crypt.
 */
package com.brivovia.payment.device;

import java.security.SecureRandom;

/**
 * SDK的对称加密：RC4流加密，密钥为int数组（每个元素取低8位）。
 * 加密模式MODE_FRAMED把数据包在帧中：8字节随机头 + 数据 + 2字节校验和，整体加密；
 * decrypt原地解密，明文位于第8字节到倒数第2字节之间。
 */
public class CipherUtils {

	public static final int MODE_FRAMED = 5;

	private static final SecureRandom random = new SecureRandom();

	public static byte[] crypt(int mode, byte[] data, int[] key) {
		byte[] out;
		if (mode == MODE_FRAMED) {
			out = new byte[data.length + 10];
			byte[] head = new byte[8];
			random.nextBytes(head);
			System.arraycopy(head, 0, out, 0, 8);
			System.arraycopy(data, 0, out, 8, data.length);
			int sum = 0;
			for (byte b : data) {
				sum += b & 0xff;
			}
			// The checksum is the sum of the unsigned data bytes, keeping its low 16 bits
			// big-endian; bytes 0x01 and 0xFF sum to 256 and give 0x01 0x00.
			out[out.length - 2] = (byte) (sum >> 8);
			out[out.length - 1] = (byte) sum;
		} else {
			// Other modes work on a copy, so the caller's array keeps its contents.
			out = data.clone();
		}
		decrypt(out, key);
		return out;
	}

	public static void decrypt(byte[] data, int[] key) {
		int[] state = new int[256];
		for (int i = 0; i < 256; i++) {
			state[i] = i;
		}
		// Key scheduling cycles through the key, repeating a key shorter than 256 entries; an
		// empty key throws ArithmeticException from i % key.length.
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + state[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + state[i]) & 0xff;
			int t = state[i];
			state[i] = state[j];
			state[j] = t;
			data[n] ^= state[(state[i] + state[j]) & 0xff];
		}
	}
}
