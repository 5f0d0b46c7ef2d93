package com.valdanex.util;

/**
 * Base64 with Android's flags (DEFAULT = 0, NO_PADDING = 1, NO_WRAP = 2, CRLF = 4, URL_SAFE = 8):
 * hands on to android.util.Base64.
 */
public class Base64 {

    public static byte[] decode(byte[] input, int flags) {
        return android.util.Base64.decode(input, flags);
    }

    public static byte[] encode(byte[] input, int flags) {
        return android.util.Base64.encode(input, flags);
    }

    private Base64() {
    }
}
