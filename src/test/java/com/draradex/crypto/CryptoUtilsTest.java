/*
 * Checks that the key made from a device id is the same on each call, differs between ids and is
 * sixteen lowercase hex characters. It also checks that encryption round-trips accented text
 * through Base64 output, and that another key does not give the plain text back.
 */
package com.draradex.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CryptoUtilsTest
{
	@Test
	public void generatedKeyEncryptsAndDecrypts() throws Exception
	{
		String key = CryptoUtils.generateKey("device-1");
		assertEquals(key, CryptoUtils.generateKey("device-1"));
		assertNotEquals(key, CryptoUtils.generateKey("device-2"));
		// Sixteen hex characters, the same form as the literal keys used in the other tests.
		assertTrue(key.matches("[0-9a-f]{16}"));

		String plain = "TAG :: 1000 :: caf\u00e9 r\u00e9sum\u00e9";
		String cipher = CryptoUtils.encrypt(plain, key);
		// a fresh IV each time
		assertNotEquals(cipher, CryptoUtils.encrypt(plain, key));
		assertTrue(cipher.matches("[A-Za-z0-9+/=]+"));
		assertEquals(plain, CryptoUtils.decrypt(cipher, key));
	}

	@Test
	public void wrongKeyGivesNoPlainText() throws Exception
	{
		String plain = "secret line";
		String cipher = CryptoUtils.encrypt(plain, "0123456789abcdef");
		// The test only requires that the result differs from the plain text.
		assertNotEquals(plain, CryptoUtils.decrypt(cipher, "fedcba9876543210"));
	}

}
