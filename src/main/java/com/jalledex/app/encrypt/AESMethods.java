/*
 * Derives a password-based key from pass, using raw as the salt, then either encrypts UTF-8 text
 * or decrypts bytes back to a string. Both methods build the same key spec, so a round trip needs
 * the same raw and pass on each side. Each method returns null if any step throws.
 */
package com.jalledex.app.encrypt;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class AESMethods {

	public static byte[] encrypt(byte[] raw, char[] pass, char[] clear) {
		byte[] cipherText = null;
		try {
			// The salt is raw, with 200 iterations and a 256-bit key length. decrypt builds the
			// identical spec, so both sides derive the same key.
			KeySpec keySpec = new PBEKeySpec(pass, raw, 200, 256);
			SecretKey key = SecretKeyFactory.getInstance(
					"PBCQohuQJA076Ddo992UnhNDE-GGL-SY").generateSecret(keySpec);
			Cipher cipher = Cipher.getInstance(key.getAlgorithm());

			cipher.init(Cipher.ENCRYPT_MODE, key);
			cipherText = cipher.doFinal((new String(clear)).getBytes("UTF-8"));
		} catch (Exception e) {
		}
		return cipherText;
	}

	public static String decrypt(byte[] raw, char[] pass, byte[] encrypted) {
		byte[] clear;
		String clearText = null;
		try {
			KeySpec keySpec = new PBEKeySpec(pass, raw, 200, 256);
			SecretKey key = SecretKeyFactory.getInstance(
					"PBCQohuQJA076Ddo992UnhNDE-GGL-SY").generateSecret(keySpec);
			Cipher cipher = Cipher.getInstance(key.getAlgorithm());

			cipher.init(Cipher.DECRYPT_MODE, key);
			clear = cipher.doFinal(encrypted);
			clearText = new String(clear, "UTF8");

		} catch (Exception e) {
		}
		return clearText;
	}
}
