/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding. encrypt prepends a
 * fresh random IV to the ciphertext and Base64-encodes the result without line wrapping; decrypt
 * splits off the first block as the IV. The UTF-8 bytes of the key string are used directly as the
 * AES key, so their count must be a valid AES key length. generateKey's 16 hex characters give 16
 * bytes, that is, AES-128.
 */
package com.draradex.crypto;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils
{
	public static final String KEY_32_BYTE = "PLACEHOLDER_KEY!";

	/**
	 * The output length is one IV block plus the input padded up to the next multiple of 16. For
	 * example, "hello" (5 bytes) becomes 16 bytes of ciphertext, 32 bytes with the IV, and 44
	 * Base64 characters.
	 */
	public static String encrypt(String data, String key) throws UnsupportedEncodingException
	{
		byte[] keyBytes = key.getBytes("UTF-8");

		byte[] inputBytes = data.getBytes(Charset.forName("UTF-8"));

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// 16 for AES; the IV must be exactly this long for CBC.
			int blockSize = cipher.getBlockSize();
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

			// always use a different IV, ESPECIALLY if you use the same key more than once
			byte[] iv = new byte[blockSize];
			SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);

			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

			// encrypt
			byte[] encrypted = cipher.doFinal(inputBytes);

			// prepend IV to encrypted message
			byte[] d = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, d, 0, iv.length);
			System.arraycopy(encrypted, 0, d, iv.length, encrypted.length);

			// 2: no line wrapping
			return Base64.encodeToString(d, 2);
		}
		catch (InvalidKeyException e) {
			throw new IllegalArgumentException("key argument does not contain a valid AES key");
		}
		catch (GeneralSecurityException e) {
			// this should never happen
			throw new IllegalStateException("Unexpected exception during encryption", e);
		}
	}

	/**
	 * Returns null when the padding check fails, which is how a wrong key usually shows.
	 * MyLogDecrypter relies on this null to keep such lines unchanged.
	 */
	public static String decrypt(String data, String key) throws UnsupportedEncodingException
	{
		byte[] keyBytes = key.getBytes("UTF-8");

		// 2: no line wrapping
		byte[] inputBytes = Base64.decode(data, 2);

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			int blockSize = cipher.getBlockSize();
			// Input must hold at least a full IV block before anything is split off.
			if (inputBytes.length < blockSize)
			{
				throw new IllegalArgumentException("data argument is shorter than the IV");
			}
			SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

			// prefix IV and encrypted data are r/t cipher block size
			byte[] iv = new byte[blockSize];
			System.arraycopy(inputBytes, 0, iv, 0, iv.length);
			IvParameterSpec ivSpec = new IvParameterSpec(iv);

			// extract encrypted part
			int len = inputBytes.length - iv.length;
			byte[] msg = new byte[len];
			System.arraycopy(inputBytes, iv.length, msg, 0, len);

			// Decrypt
			cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
			byte[] decrypted = cipher.doFinal(msg);

			return new String(decrypted, Charset.forName("UTF-8"));
		}
		catch (InvalidKeyException e) {
			throw new IllegalArgumentException("key argument does not contain a valid AES key");
		}
		catch (BadPaddingException e) {
            // must be an invalid key
			return null;
		}
		catch (GeneralSecurityException e) {
			// this should never happen
			throw new IllegalStateException("Unexpected exception during decryption", e);
		}
	}

	/**
	 * The digest of the input plus a fixed suffix becomes a 16-character hex key whose UTF-8 form
	 * is the 16 bytes AES-128 needs. getBytes here uses the platform default charset.
	 */
	public static String generateKey(String s) throws NoSuchAlgorithmException
	{
		String v = s + "PLACEHOLDER_SALT";
		MessageDigest m = MessageDigest.getInstance("MD5");
		m.update(v.getBytes());
		BigInteger i = new BigInteger(1,m.digest());
		// BigInteger drops leading zero hex digits, so the key is the first 16 of the digits that
		// remain.
		return i.toString(16).substring(0, 16);
	}

	private CryptoUtils()
    {
    }
}
