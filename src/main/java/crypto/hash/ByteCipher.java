/*
 * Encrypts bytes with Triple-DES in ECB mode with PKCS5 padding, creating a new Cipher on each
 * call.
 */
package crypto.hash;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES (DESede/ECB/PKCS5Padding) encryption with the 24-byte key of SignatureHasher.
 */
public class ByteCipher {

	public byte[] process(byte[] data, byte[] key) {
		try {
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
			// Padding always adds 1 to 8 bytes, so 10 input bytes give 16 and 16 give 24.
			return cipher.doFinal(data);
		} catch (Exception e) {
			// Any failure, such as a key whose length DESede rejects, surfaces as an unchecked
			// IllegalStateException.
			throw new IllegalStateException(e);
		}
	}
}
