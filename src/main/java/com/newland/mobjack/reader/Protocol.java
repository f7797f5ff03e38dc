/*
 * Pulls a card header out of received bytes and builds an RSA-encrypted message for sending. The
 * payload gets a two-byte big-endian length in front, then 8 random bytes and 8 bytes of the
 * current time after it, and the plaintext block is zeroed afterwards. The public key is loaded
 * once in the static initializer; if loading fails it stays null and the error is only printed.
 */
package com.newland.mobjack.reader;

import java.security.PublicKey;
import java.security.SecureRandom;

import com.newland.crypto.RsaUtil;

final class Protocol {
	private static PublicKey publicKey = null;
	private static final SecureRandom random = new SecureRandom();

	static {
		try {
			publicKey = RsaUtil
					.loadPublicKey("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDGvaRroOJgSRTkARokSIzpxEDm0j7ALk32qI+7nxq3SMK+YpqhFdJgxtSHtIuiWMxPnqKyz4U7w02S+0las4XoWTTmlLtFFtAgnf7Z2MTJOL+IbUnplF7LuLGEbPSsPz/nFmWrTjNA9h9l2gZQbk6ckGDp8eUMREo6UVft+0RkTQIDAQAB");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * start is the index after the last ';' and end the last '='; the span between must be 13 to
	 * 19 bytes. Fields are read from data and the populated card info is returned.
	 */
	public static CardInfo parseHeader(byte[] data, int size) {
		if (data == null) {
			return null;
		}
		CardInfo dr = new CardInfo();
		int start = 0;
		int end = -1;
		for (int i = 0; i < size; ++i) {
			if (data[i] == ';') {
				start = i + 1;
			}
			if (data[i] == '=') {
				end = i;
			}
		}
		// Example: with ';' at index 0 and '=' at index 17 the span is 16 and is accepted;
		// panStart takes bytes 1 to 4 and panEnd bytes 13 to 16. Without '=', end stays -1 and the
		// span is negative, so the header is rejected.
		if (start < 0 || end - start <= 12 || end - start > 19) {
			return null;
		}
		dr.setPanStart(new String(data, start, 4));
		dr.setPanEnd(new String(data, end - 4, 4));
		// The expiry needs at least five bytes after '=' in the whole array, not just within size;
		// in the example above data must be 23 or more bytes long.
		if (end + 5 < data.length) {
			dr.setExpiry(new String(data, end + 1, 4));
		} else {
			return null;
		}
		return dr;
	}

	public static byte[] encrypt(byte[] outData, int outSize) {
		if (outData == null || outData.length == 0) {
			return null;
		}

		byte[] raw = null;
		byte[] resp = null;

		try {
			// Example: 10 bytes of data give a 28-byte block, with the length at 0 and 1, the data
			// at 2 to 11, random bytes at 12 to 19, and the time at 20 to 27 with its lowest byte
			// last.
			int messageSize = outSize + 2 + 16;
			raw = new byte[messageSize];
			raw[0] = (byte) ((outSize >> 8) & 0xFF);
			raw[1] = (byte) (outSize & 0xFF);
			System.arraycopy(outData, 0, raw, 2, outSize);
			for (int i = 0; i < 8; ++i) {
				int r = random.nextInt(256);
				raw[outSize + 2 + i] = (byte) (r & 0xFF);
			}

			long time = System.currentTimeMillis();
			for (int i = 0; i < 8; ++i) {
				raw[outSize + 2 + 16 - i - 1] = (byte) (time % 256);
				time = Long.rotateRight(time, 8);
			}
			// Any exception, including outSize larger than outData, leaves resp null.
			resp = RsaUtil.encrypt(raw, publicKey);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// The plaintext block is overwritten with zeros whether or not encryption succeeded.
			if (raw != null) {
				for (int i = 0; i < raw.length; ++i) {
					raw[i] = 0;
				}
			}
		}
		return resp;
	}
}
