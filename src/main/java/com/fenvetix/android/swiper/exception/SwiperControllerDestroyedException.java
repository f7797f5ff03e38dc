package com.fenvetix.android.swiper.exception;

/**
 * 刷卡器控制器已销毁
 * 
 */
public class SwiperControllerDestroyedException extends Exception {
}
