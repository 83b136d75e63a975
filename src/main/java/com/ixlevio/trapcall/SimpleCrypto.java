/*
 * Encrypts and decrypts strings with AES-GCM under a key that is the SHA-256 digest of a seed. The
 * random 12-byte IV goes in front of the ciphertext, and the whole is hex-encoded.
 */
package com.ixlevio.trapcall;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored preferences: AES with a key digested from the seed, as hex text (the IV
 * first). A wrong seed, or text that isn't its output, throws.
 */
public class SimpleCrypto {
	
	private static final int IV_LENGTH = 12;
	
	public static String encrypt(String seed, String cleartext) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		// A fresh IV on every call means encrypting the same text twice gives different output.
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, seed, iv).doFinal(cleartext.getBytes("UTF-8"));
		// The layout is 12 IV bytes, then the ciphertext with its 16-byte GCM tag. For example, 10
		// UTF-8 bytes of cleartext give 12 + 10 + 16 = 38 bytes, which is 76 hex characters.
		byte[] result = new byte[IV_LENGTH + encrypted.length];
		System.arraycopy(iv, 0, result, 0, IV_LENGTH);
		System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
		return toHex(result);
	}
	
	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] data = fromHex(encrypted);
		byte[] iv = new byte[IV_LENGTH];
		System.arraycopy(data, 0, iv, 0, IV_LENGTH);
		// doFinal checks the GCM tag, so a wrong seed or changed bytes throw instead of giving
		// text back. Input holding fewer than 12 bytes throws in the arraycopy before any
		// decryption.
		return new String(cipher(Cipher.DECRYPT_MODE, seed, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
	}
	
	private static Cipher cipher(int mode, String seed, byte[] iv) throws Exception {
		// SHA-256 always yields 32 bytes, so the key is AES-256 whatever the seed's length.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
	
	private static String toHex(byte[] buf) {
		StringBuilder result = new StringBuilder(2 * buf.length);
		for (byte b : buf) {
			result.append(String.format("%02x", b & 0xff));
		}
		return result.toString();
	}
	
	private static byte[] fromHex(String hex) {
		// The integer division drops an odd trailing character, and a pair that is not hex makes
		// parseInt throw.
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
	
}
