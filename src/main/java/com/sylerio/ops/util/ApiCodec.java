/*
 * Converts between strings and zlib streams and parses timestamps of the form HHmmssddMMyy. All
 * four names decompress, transform, inflate and decode go through decompress, which wraps
 * IOException in IllegalArgumentException. decrypt calls the same private inflateToString but lets
 * the IOException through. encrypt does only zlib deflation of UTF-8 bytes, and its output can be
 * read back with any of these five methods.
 */
package com.sylerio.ops.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Codec helpers of the API: operation names are kept as zlib streams,
 * timestamps use the format HHmmssddMMyy.
 */
public class ApiCodec {

	private static final String DATE_FORMAT = "HHmmssddMMyy";

	public static String decompress(byte[] data) {
		try {
			return inflateToString(data);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static String transform(byte[] data) {
		return decompress(data);
	}

	public static String inflate(byte[] data) {
		return decompress(data);
	}

	public static String decode(byte[] data) {
		return decompress(data);
	}

	// null when the value is missing or not a timestamp of the API
	public static Date parseDate(String value) {
		if (value == null) {
			return null;
		}
		// A new SimpleDateFormat is built per call because instances are not thread-safe;
		// non-lenient parsing rejects out-of-range fields such as hour 25 instead of rolling them
		// over.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		format.setLenient(false);
		try {
			return format.parse(value);
		} catch (ParseException e) {
			return null;
		}
	}

	public static byte[] encrypt(String value) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(out);
		deflater.write(value.getBytes("UTF-8"));
		// Closing finishes the deflater, writing the final block and checksum; reading out before
		// this would give an incomplete stream.
		deflater.close();
		return out.toByteArray();
	}

	public static String decrypt(byte[] data) throws IOException {
		return inflateToString(data);
	}

	private static String inflateToString(byte[] data) throws IOException {
		InputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];
		int read;
		// InflaterInputStream returns -1 at the end of the stream, which ends the loop; malformed
		// zlib data raises a ZipException, which is an IOException.
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		in.close();
		return new String(out.toByteArray(), "UTF-8");
	}
}
