package com.fenvetix.android.swiper.exception;

/**
 * 未检测到刷卡器
 * 
 */
public class DeviceNotPresentException extends Exception {
}
