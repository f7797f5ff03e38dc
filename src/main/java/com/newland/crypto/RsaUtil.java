package com.newland.crypto;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA helpers for the reader protocol.
 */
public final class RsaUtil {

	private RsaUtil() {
	}

	/** Public key from its Base64 X.509 (SubjectPublicKeyInfo) form. */
	public static PublicKey loadPublicKey(String base64X509) throws Exception {
		// Throws IllegalArgumentException when the text is not valid Base64.
		byte[] encoded = Base64.getDecoder().decode(base64X509);
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
	}

	/** RSA/ECB/PKCS1Padding encryption of one block. */
	public static byte[] encrypt(byte[] data, PublicKey key) throws Exception {
		// PKCS#1 v1.5 padding takes 11 bytes, so one block holds at most modulus length minus 11
		// bytes.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}
}
