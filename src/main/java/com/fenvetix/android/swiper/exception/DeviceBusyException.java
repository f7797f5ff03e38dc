package com.fenvetix.android.swiper.exception;

/**
 * 刷卡器正忙
 * 
 */
public class DeviceBusyException extends Exception {
}
