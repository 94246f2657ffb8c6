package com.evleren.panel.lib.xmpp.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the XMPP passwords kept in the configuration file. The same text and key always give
 * the same Base64 string, which the REST provider relies on to tell whether a password changed.
 */
public class Utilities {

	private static final String CIPHER = "AES/ECB/PKCS5Padding";

	public static String encryptString(String text, String key) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new IOException("Failed to encrypt", e);
		}
	}

	public static String decryptString(String encrypted, String key) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
			return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new IOException("Failed to decrypt", e);
		}
	}

	/**
	 * A 128-bit AES key made from the SHA-256 digest of the key text.
	 */
	private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}
}
