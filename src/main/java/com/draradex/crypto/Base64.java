package com.draradex.crypto;

/**
 * Base64 in the standard alphabet, on java.util.Base64, so that this package runs on any JVM.
 * Flag 2 is Android's NO_WRAP: no line breaks (the only flag the callers pass).
 */
class Base64
{
	static String encodeToString(byte[] input, int flags)
	{
		return java.util.Base64.getEncoder().encodeToString(input);
	}

	static byte[] decode(String input, int flags)
	{
		return java.util.Base64.getDecoder().decode(input);
	}
}
