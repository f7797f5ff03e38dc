/*
 * Fixed error codes and messages for the listener's onError; AUDIO_WRITE_FAILED and NO_DATA share
 * code -1 and differ only in their message.
 */
package com.newland.mobjack.reader;

/**
 * An error reported to the listener through onError(code, message).
 */
final class ReaderError {
	static final ReaderError AUDIO_INIT_FAILED = new ReaderError(-2, "音频设备初始化失败");
	static final ReaderError AUDIO_WRITE_FAILED = new ReaderError(-1, "音频输出失败");
	static final ReaderError NO_DATA = new ReaderError(-1, "没有要发送的数据");

	final int code;
	final String message;

	ReaderError(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
