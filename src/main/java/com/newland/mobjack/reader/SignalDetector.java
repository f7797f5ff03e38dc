package com.newland.mobjack.reader;

/**
 * Finds and demodulates the reader's replies in the microphone samples (16-bit mono, 44100 Hz).
 * <p>
 * Line format of a reply: F2F (Aiken biphase) at 20 samples per bit (2205 bit/s). The level
 * inverts at every bit boundary, and a 1 inverts it once more in the middle of the bit. A reply
 * is at least 16 zero bits of leader, the frame bytes least significant bit first, and 8 zero bits
 * of trailer, followed by silence. The frame is A5, length (2 bytes, big-endian), payload
 * ({@link DecodeResult}), checksum ({@link Checksum} of the length and payload), 5A: the same
 * framing the phone sends with.
 */
final class SignalDetector {
	/** Samples louder than this are signal. */
	static final int SIGNAL_LEVEL = 2000;
	/** Quiet samples after a reply that mark its end. */
	static final int END_QUIET = 200;
	/** Leader bits used to measure the bit length. */
	private static final int LEADER_BITS = 8;

	private SignalDetector() {
	}

	/**
	 * @return offset of the first signal sample in the buffer (>= 0), or -1 if the buffer is quiet.
	 */
	static int detectSignal(short[] samples, int off, int len) {
		for (int i = off; i < off + len; ++i) {
			if (Math.abs(samples[i]) > SIGNAL_LEVEL) {
				// The offset is relative to off, not an index into samples.
				return i - off;
			}
		}
		return -1;
	}

	/**
	 * @return the number of quiet samples that end the buffer when there are at least
	 *         {@link #END_QUIET} of them (the reply has ended), else 0.
	 */
	static int detectEnd(short[] samples, int off, int len) {
		int quiet = 0;
		// Counts back from the end to the last loud sample. A buffer that is quiet throughout
		// gives len.
		for (int i = off + len - 1; i >= off && Math.abs(samples[i]) <= SIGNAL_LEVEL; --i) {
			++quiet;
		}
		// 200 samples are about 4.5 ms, or ten bit lengths.
		return quiet >= END_QUIET ? quiet : 0;
	}

	/**
	 * Demodulates the first reply in samples[0..n).
	 *
	 * @return the reply, or null when no complete frame with a good checksum was found.
	 */
	static DecodeResult decode(short[] samples, int n) {
		int peak = 0;
		for (int i = 0; i < n; ++i) {
			peak = Math.max(peak, Math.abs(samples[i]));
		}
		if (peak <= SIGNAL_LEVEL) {
			return null;
		}
		// Level changes, with hysteresis at a quarter of the peak; the onset counts as one.
		int threshold = peak / 4;
		int[] edges = new int[n];
		int count = 0;
		int level = 0;
		for (int i = 0; i < n; ++i) {
			int l = samples[i] > threshold ? 1 : (samples[i] < -threshold ? -1 : level);
			if (l != level) {
				// edges[0] is the onset from level 0, the start of the leader.
				edges[count++] = i;
				level = l;
			}
		}
		if (count <= LEADER_BITS) {
			return null;
		}
		// Eight leader zeros span eight bit intervals, so edges at 0 and 160 give 20 samples per
		// bit.
		double bit = (edges[LEADER_BITS] - edges[0]) / (double) LEADER_BITS;
		// Bits: an interval of about one bit is a 0, two of about half a bit are a 1.
		byte[] bits = new byte[count];
		int nbits = 0;
		int k = 0;
		while (k + 1 < count) {
			int d = edges[k + 1] - edges[k];
			// A gap longer than 1.5 bits is the silence after the reply, and decoding stops there.
			if (d > bit * 1.5) {
				break;
			}
			if (d >= bit * 0.75) {
				bits[nbits++] = 0;
				k += 1;
			} else {
				// The two half-bit intervals must together stay within 1.5 bits, or the run ends.
				if (k + 2 >= count || edges[k + 2] - edges[k] > bit * 1.5) {
					break;
				}
				bits[nbits++] = 1;
				k += 2;
			}
		}
		// The frame starts at the first 1 (A5 is sent low bit first).
		int pos = 0;
		while (pos < nbits && bits[pos] == 0) {
			++pos;
		}
		// At least 16 leading zeros are required, as the leader has.
		if (pos < LEADER_BITS * 2) {
			return null;
		}
		// Trailing bits short of a byte, such as part of the trailer, are dropped.
		byte[] frame = new byte[(nbits - pos) / 8];
		for (int i = 0; i < frame.length; ++i) {
			int b = 0;
			for (int j = 0; j < 8; ++j) {
				// Least significant bit first: bit j of the byte is the j-th bit read.
				b |= bits[pos++] << j;
			}
			frame[i] = (byte) b;
		}
		// The smallest frame has five bytes: A5, two length bytes, checksum and 5A, with an empty
		// payload.
		if (frame.length < 5 || frame[0] != (byte) 0xA5) {
			return null;
		}
		int len = ((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF);
		// With len 11 the payload is bytes 3..13, the checksum is byte 14 and 5A is byte 15. The
		// checksum covers bytes 1..13.
		if (frame.length < len + 5 || frame[len + 4] != (byte) 0x5A
				|| frame[len + 3] != Checksum.compute(frame, 1, len + 3)) {
			return null;
		}
		byte[] payload = new byte[len];
		System.arraycopy(frame, 3, payload, 0, len);
		return DecodeResult.parse(payload);
	}
}
