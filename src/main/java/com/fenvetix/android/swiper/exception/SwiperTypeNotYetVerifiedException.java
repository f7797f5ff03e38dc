package com.fenvetix.android.swiper.exception;

/**
 * 刷卡器类型尚未验证
 * 
 */
public class SwiperTypeNotYetVerifiedException extends Exception {
}
