package com.fenvetix.android.swiper.adapter;

import com.fenvetix.android.swiper.SwiperControllerState;
import com.fenvetix.android.swiper.SwiperType;

/**
 * 刷卡器适配器标准接口. 实现类须有public (Context)构造函数, 由SwiperController通过反射创建.
 * 
 */
public interface ISwiperAdapter {
	/** 激活刷卡器,等待刷卡 */
	void startSwiper();

	/** 停止刷卡器 */
	void stopSwiper();

	/** 释放刷卡器 */
	void deleteSwiper();

	/** 刷卡器是否在线 */
	boolean isDevicePresent();

	/** 刷卡器状态 */
	SwiperControllerState getSwiperState();

	/** 设置是否检测刷卡器在线状态 */
	void setDetectDeviceChange(boolean detectDevice);

	/** 是否检测刷卡器在线状态 */
	boolean detectDeviceChange();

	/** 读取刷卡器KSN */
	String getSwiperKsn();

	/** 刷卡器类型 */
	SwiperType getSwiperType();

	/** 设置适配器事件观察者 */
	void setListener(ISwiperAdapterListener listener);
}
