package com.fenvetix.android.swiper.exception;

/**
 * 刷卡器类型不匹配
 * 
 */
public class DeviceUnidentifiedException extends Exception {
}
