package com.fenvetix.audio.result;

/**
 * 读卡器应答解码结果. 除DECODE_SUCCESS外与SwiperDecodeResult同名, 按名称对应.
 * 
 */
public enum DecodeResult {
	/** 解码成功. */
	DECODE_SUCCESS,
	/** 刷卡失败：读卡器未能读出磁道数据. */
	DECODE_SWIPE_FAIL,
	/** 应答校验和错误或应答不完整. */
	DECODE_CRC_ERROR,
	/** 未收到可识别的应答. */
	DECODE_COMM_ERROR,
	/** 应答内容无效. */
	DECODE_UNKNOWN_ERROR
}
