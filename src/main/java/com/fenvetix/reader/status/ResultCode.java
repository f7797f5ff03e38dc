package com.fenvetix.reader.status;

/**
 * Why a swipe could not be decoded; the names match SwiperDecodeResult, which the adapters map by
 * name.
 */
public enum ResultCode {
	/**
	 * Receiver converts these by name, so a constant added here needs a twin there, or valueOf
	 * throws.
	 */
	DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_UNKNOWN_ERROR
}
