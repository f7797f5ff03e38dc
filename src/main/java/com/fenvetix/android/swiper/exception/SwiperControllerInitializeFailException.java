/*
 * Wraps the failure to create the adapter and keeps the underlying cause.
 */
package com.fenvetix.android.swiper.exception;

/**
 * 刷卡器控制器初始化失败(刷卡器适配器无法创建)
 * 
 */
public class SwiperControllerInitializeFailException extends Exception {

	public SwiperControllerInitializeFailException(String message, Throwable cause) {
		super(message, cause);
	}
}
