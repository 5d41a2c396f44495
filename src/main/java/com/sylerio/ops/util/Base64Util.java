/*
 * Thin wrappers over android.util.Base64; the flags pass through unchanged.
 */
package com.sylerio.ops.util;

import android.util.Base64;

/**
 * Base64 helpers (flags as in android.util.Base64).
 */
public class Base64Util {

	public static byte[] decode(String value, int flags) {
		return Base64.decode(value, flags);
	}

	public static String encode(byte[] data, int flags) {
		return Base64.encodeToString(data, flags);
	}
}
