/*
 * Lists the four ways card decoding can fail, each carrying a numeric code from 1 to 4 set at
 * declaration.
 */
package com.fenvetix.android.swiper;

/**
 * 刷卡器解码结果
 * 
 */
public enum SwiperDecodeResult {
	/** 刷卡失败：磁道数据读取失败，请重新刷卡*/	
	DECODE_SWIPE_FAIL(1),
	/** CRC校验出错，数据可能不完整。请重新刷卡*/		
	DECODE_CRC_ERROR(2),
	/** 与刷卡器通讯错误，请重试*/	
	DECODE_COMM_ERROR(3),
	/** 未知错误*/
	DECODE_UNKNOWN_ERROR(4);
	
	private int decodeCode;
	
	private SwiperDecodeResult(int decode) {
		this.decodeCode = decode;
	}
	
}
