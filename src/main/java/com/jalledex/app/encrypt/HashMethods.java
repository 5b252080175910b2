package com.jalledex.app.encrypt;

import java.security.MessageDigest;

public class HashMethods {

	/**
	 * Lower-case hex SHA-1 of the UTF-8 bytes; a null input hashes as "null".
	 */
	public static String getSha1FromString(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.valueOf(text).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				hex.append(Character.forDigit((b >> 4) & 0xf, 16));
				hex.append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (Exception e) {
			// SHA-1 and UTF-8 are always present
			throw new IllegalStateException(e);
		}
	}
}
