package com.fenvetix.android.swiper;

/**
 * 刷卡器状态观察者,由{@link SwiperController#setSwiperStateListener(ISwiperStateListener)}设置
 * 
 */
public interface ISwiperStateListener {
	/** 刷卡器插入 */
	void onDevicePlugged(SwiperController controller);

	/** 刷卡器拔出 */
	void onDeviceUnplugged(SwiperController controller);

	/** 未检测到刷卡器 */
	void onNoDeviceDetected(SwiperController controller);

	/** 等待刷卡 */
	void onWaitingForCardSwipe(SwiperController controller);

	/** 检测到刷卡动作 */
	void onCardSwipeDetected(SwiperController controller);

	/** 开始解码 */
	void onDecodingStart(SwiperController controller);

	/** 解码失败 */
	void onDecodeError(SwiperController controller, SwiperDecodeResult decodeResult);

	/** 刷卡器错误 */
	void onError(SwiperController controller, int errorCode, String errorMsg);

	/** 刷卡被中断 */
	void onInterrupted(SwiperController controller);

	/** 刷卡超时 */
	void onTimeout(SwiperController controller);

	/** 解码完成,返回刷卡信息 */
	void onDecodeCompleted(SwiperController controller, String formatID, String ksn, String encTracks,
			int track1Length, int track2Length, int track3Length, String randomNumber,
			String maskedPAN, String expiryDate, String cardHolderName);

	/** 物理设备接入(耳机口或WIFI) */
	void onPhysicalDeviceInserted(SwiperController controller, SwiperBusType busType);

	/** 物理设备移除(耳机口或WIFI) */
	void onPhysicalDeviceRemoved(SwiperController controller, SwiperBusType busType);
}
