package com.sylerio.ops.util;

/**
 * Base64 decoding (same as Base64Util.decode).
 */
public class Decoder {

	public static byte[] decode(String value, int flags) {
		return Base64Util.decode(value, flags);
	}
}
