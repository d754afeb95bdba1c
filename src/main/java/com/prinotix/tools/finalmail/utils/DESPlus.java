/*
 * Builds one DES key from a string, then encrypts UTF-8 text to hex and turns such hex back into
 * text. A value decrypts only with an instance whose key string has the same first eight UTF-8
 * bytes.
 */
package com.prinotix.tools.finalmail.utils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES (ECB, PKCS5 padding) with the first 8 bytes of the key string. Cipher text is written as
 * lower-case hex.
 */
public class DESPlus {
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";
	private SecretKeySpec mKey;

	public DESPlus(String key) throws Exception {
		// Arrays.copyOf pads a key shorter than eight bytes with zero bytes and drops every byte
		// after the eighth.
		mKey = new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 8), "DES");
	}

	public String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, mKey);
		byte[] bytes = cipher.doFinal(plain.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking each nibble with 0xF stops negative bytes from sign-extending, so byte -1
			// gives "ff".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	public String decrypt(String hex) throws Exception {
		// An odd-length input loses its last character, and a pair that is not hex throws
		// NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, mKey);
		return new String(cipher.doFinal(bytes), "UTF-8");
	}
}
