package com.newland.mobjack.reader;

/**
 * Frame checksum: the XOR of the length bytes and the payload.
 */
final class Checksum {

	private Checksum() {
	}

	/** XOR of buf[from] up to, not including, buf[toExclusive]. */
	static byte compute(byte[] buf, int from, int toExclusive) {
		// An empty range gives 0, and the byte order does not change the result.
		byte sum = 0;
		for (int i = from; i < toExclusive; ++i) {
			sum ^= buf[i];
		}
		return sum;
	}
}
