package com.fenvetix.android.swiper.exception;

/**
 * 刷卡器控制器未初始化
 * 
 */
public class SwiperControllerUninitializedException extends Exception {
}
