package com.fenvetix.android.swiper;

/**
 * 刷卡器控制器状态
 * 
 */
public enum SwiperControllerState {
	/** 刷卡器控制器已初始化,并正在监听刷卡器在线状态并同时等待刷卡中*/
	STATE_IDLE(1),
	/** 刷卡器控制器监测到刷卡器，等待刷卡 (参见：{@link ISwiperStateListener}) 状态通知 */
	STATE_WAITING_FOR_DEVICE(2),
	/** 刷卡器控制器已扫描到刷卡信号,处理中 (参见：{@link ISwiperStateListener}) 状态通知 */
	STATE_RECORDING(3),
	/** 刷卡器控制器已采集到全部刷卡信息,处于解码阶段 (参见：{@link ISwiperStateListener}) 状态通知 */
	STATE_DECODING(4);
	
	/**
	 * Fixed ids from 1 to 4 in declaration order, returned by getSate.
	 */
	private int stateId;
	
	private SwiperControllerState(int state) {
		stateId=state;
	}
	
	public int getSate(){
		return stateId;
	}
}
