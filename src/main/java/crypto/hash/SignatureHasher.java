/*
 * Derives a 24-byte key from level and gkey at construction, then computeHash passes a string's
 * bytes and that key to ByteCipher and returns the upper-cased Base64 of the result. A null
 * parameter leaves no key, so computeHash returns null.
 */
package crypto.hash;

import android.util.Log;

import codec.Base64Codec;

public class SignatureHasher {

	private byte[] key;

	public SignatureHasher(String level, Long gkey) {
		initKey(level, gkey);
	}

	private void initKey(String level, Long gkey) {
		if (key != null) {
			return;
		}
		if (level == null || gkey == null) {
			Log.e(getClass().getSimpleName(), "Null hash key parameters");
			return;
		}
		byte[] bLev = level.getBytes();
		int length = 24;
		key = new byte[length];
		int tot = 0;
		for (int i = 0; i < length; i++) {
			if (i < bLev.length) {
				tot += bLev[i];
			}
			else {
				tot += i;
			}
			// Example: level "AB", gkey 3 gives totals 65, 131, then 133 (index 2 added) and keys
			// 195, 137, 143 mod 256.
			key[i] = (byte)((tot * gkey) % 256);
		}
	}

	public String computeHash(String str) {
		if (key == null) {
			return null;
		}
		byte[] ba = new ByteCipher().process(str.getBytes(), key);
		return new String(Base64Codec.encode(ba)).toUpperCase();
	}
}
