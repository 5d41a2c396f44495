package com.sylerio.ops.util;

/**
 * zlib stream to UTF-8 text (same as ApiCodec.decompress).
 */
public class TextUnpacker {

	public static String unpack(byte[] data) {
		return ApiCodec.decompress(data);
	}
}
