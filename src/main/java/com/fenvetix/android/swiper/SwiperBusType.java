package com.fenvetix.android.swiper;

/**
 * 刷卡器总线类型
 * 
 */
public enum SwiperBusType {
	/** 无法检测总线类型 */
	NONE,
	/** 刷卡器通过音频口与手机进行通讯 */
	AUDIO,
	/** 刷卡器通过WIFI网络与手机通讯,适用于所在手机WIFI网络与刷卡器相连接中 */
	WIFI,
}
