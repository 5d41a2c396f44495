package codec;

import android.util.Base64;

/**
 * Standard base64 without line breaks.
 */
public class Base64Codec {

	public static byte[] encode(byte[] data) {
		return Base64.encode(data, Base64.NO_WRAP);
	}
}
