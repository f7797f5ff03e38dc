/*
 * Callbacks through which a swiper adapter reports device and swipe progress to its controller.
 * They mostly mirror ISwiperStateListener without the controller argument and add
 * onWaitingForDevice, which has no counterpart there.
 */
package com.fenvetix.android.swiper.adapter;

import com.fenvetix.android.swiper.SwiperDecodeResult;

/**
 * 刷卡器适配器事件观察者(由SwiperController实现)
 * 
 */
public interface ISwiperAdapterListener {
	void onDevicePlugged();

	void onDeviceUnplugged();

	void onWaitingForDevice();

	void onNoDeviceDetected();

	void onWaitingForCardSwipe();

	void onCardSwipeDetected();

	void onDecodingStart();

	void onDecodeError(SwiperDecodeResult decodeResult);

	void onError(int errorCode, String errorMsg);

	void onInterrupted();

	void onTimeout();

	void onDecodeCompleted(String formatID, String ksn, String encTracks,
			int track1Length, int track2Length, int track3Length, String randomNumber,
			String maskedPAN, String expiryDate, String cardHolderName);
}
