package com.newland.mobjack.reader;

/**
 * A reply frame's payload (see {@link SignalDetector}): the first byte is the reply code.
 * <ul>
 * <li>{@link #KSN} (power-on reply): the 10-byte KSN.</li>
 * <li>{@link #CARD}: the 10-byte KSN, the plaintext lengths of tracks 1, 2 and 3 (one byte each),
 * then five fields of a length byte and content: random number, masked PAN (ASCII), expiry date
 * (ASCII, YYMM), cardholder name (ASCII), encrypted tracks.</li>
 * <li>{@link #SWIPE_FAILED}: the reader could not read the card; nothing follows.</li>
 * </ul>
 * Binary fields (KSN, random number, encrypted tracks) are given as upper-case hex.
 */
final class DecodeResult {
	static final int KSN = 1;
	static final int CARD = 2;
	static final int SWIPE_FAILED = 3;

	private static final int KSN_LENGTH = 10;

	final int code;
	private String ksn = "";
	private int track1Length;
	private int track2Length;
	private int track3Length;
	private String randomNumber = "";
	private String maskedPan = "";
	private String expiryDate = "";
	private String cardholderName = "";
	private String encTracks = "";

	private DecodeResult(int code) {
		this.code = code;
	}

	/** The payload's reply, or null when it is not a complete reply. */
	static DecodeResult parse(byte[] payload) {
		if (payload.length == 0) {
			return null;
		}
		// payload[0] is signed, so a code above 127 becomes negative and is rejected below.
		DecodeResult r = new DecodeResult(payload[0]);
		// A failed swipe carries no KSN, so it is accepted before the length check and ksn stays
		// "".
		if (r.code == SWIPE_FAILED) {
			return r;
		}
		// Any other code, or a KSN cut short, is not a complete reply.
		if ((r.code != KSN && r.code != CARD) || payload.length < 1 + KSN_LENGTH) {
			return null;
		}
		r.ksn = hex(payload, 1, KSN_LENGTH);
		if (r.code == KSN) {
			return r;
		}
		int pos = 1 + KSN_LENGTH;
		String[] fields = new String[5];
		// The smallest CARD payload is 1 + 10 + 3 + 5 length bytes = 19 bytes, with all fields
		// empty.
		if (payload.length < pos + 3) {
			return null;
		}
		r.track1Length = payload[pos++] & 0xFF;
		r.track2Length = payload[pos++] & 0xFF;
		r.track3Length = payload[pos++] & 0xFF;
		for (int i = 0; i < fields.length; ++i) {
			// Each field needs its length byte, so a payload ending before the fifth field is
			// incomplete.
			if (pos >= payload.length) {
				return null;
			}
			int len = payload[pos++] & 0xFF;
			// A declared length running past the end rejects the whole reply rather than
			// truncating the field.
			if (pos + len > payload.length) {
				return null;
			}
			// random number and encrypted tracks are binary, the others text
			fields[i] = (i == 0 || i == 4) ? hex(payload, pos, len) : new String(payload, pos, len);
			// Bytes after the fifth field are ignored.
			pos += len;
		}
		r.randomNumber = fields[0];
		r.maskedPan = fields[1];
		r.expiryDate = fields[2];
		r.cardholderName = fields[3];
		r.encTracks = fields[4];
		return r;
	}

	/**
	 * Gives two digits per byte, so 0x0A 0xFF becomes "0AFF". Callers keep from + len within data.
	 */
	private static String hex(byte[] data, int from, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = from; i < from + len; ++i) {
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	String ksn() {
		return ksn;
	}

	String encTracks() {
		return encTracks;
	}

	int track1Length() {
		return track1Length;
	}

	int track2Length() {
		return track2Length;
	}

	int track3Length() {
		return track3Length;
	}

	String randomNumber() {
		return randomNumber;
	}

	String maskedPan() {
		return maskedPan;
	}

	String expiryDate() {
		return expiryDate;
	}

	String cardholderName() {
		return cardholderName;
	}
}
