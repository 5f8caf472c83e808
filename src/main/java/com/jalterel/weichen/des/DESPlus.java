/*
 * Wraps one DES key in a pair of ciphers, one for each direction. Both are built once in the
 * constructor, so encrypt and decrypt only run doFinal.
 */
package com.jalterel.weichen.des;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The .tmp4 video format's header cipher: DES/ECB/PKCS5Padding keyed by the first 8 bytes of the
 * key string's UTF-8 bytes (zero-filled when shorter).
 */
public class DESPlus {
	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

	private final Cipher encryptCipher;
	private final Cipher decryptCipher;

	public DESPlus(String key) throws Exception {
		SecretKeySpec spec = new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 8), "DES");
		encryptCipher = Cipher.getInstance(TRANSFORMATION);
		encryptCipher.init(Cipher.ENCRYPT_MODE, spec);
		decryptCipher = Cipher.getInstance(TRANSFORMATION);
		decryptCipher.init(Cipher.DECRYPT_MODE, spec);
	}

	/**
	 * With PKCS5 padding the output is the input rounded up to the next multiple of 8 bytes,
	 * always adding at least one byte: 13 bytes give 16, and 16 give 24.
	 */
	public byte[] encrypt(byte[] data) throws Exception {
		return encryptCipher.doFinal(data);
	}

	/**
	 * The input must be a whole number of 8-byte blocks ending in valid padding, or doFinal
	 * throws.
	 */
	public byte[] decrypt(byte[] data) throws Exception {
		return decryptCipher.doFinal(data);
	}
}
