/*
 * Builds encrypting and decrypting stream wrappers around one key. A fresh Cipher is created for
 * each stream, so no two streams share cipher state.
 */
package com.evleren.panel.lib.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

/**
 * Wraps streams in ciphers of the key's algorithm, to write and read encrypted files.
 */
public class Encrypter
{
	private final Key key;

	public Encrypter(Key key)
	{
		this.key = key;
	}

	public CipherOutputStream generateCipherOutputStream(OutputStream out) throws GeneralSecurityException
	{
		// Only the algorithm name is passed, so the provider's default mode and padding for that
		// algorithm apply. The reading side must use a key of the same algorithm.
		Cipher cipher = Cipher.getInstance(key.getAlgorithm());
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return new CipherOutputStream(out, cipher);
	}

	public CipherInputStream generateCipherInputStream(InputStream in) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(key.getAlgorithm());
		cipher.init(Cipher.DECRYPT_MODE, key);
		return new CipherInputStream(in, cipher);
	}
}
