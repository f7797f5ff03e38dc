/*
 * Lists the supported swiper models. Each constant carries an id, a display name, the adapter
 * class that SwiperController loads by reflection, a description, a detection mode and a bus type.
 * UNKNOWN has a null id and class name, so it is left out of the supported map and rejected by
 * initialization. QL_01, QL_02 and QT168 reuse Q2_03_Adapter.
 */
package com.fenvetix.android.swiper;

import com.fenvetix.android.swiper.adapter.Q2_01_Adapter;
import com.fenvetix.android.swiper.adapter.Q2_02_Adapter;
import com.fenvetix.android.swiper.adapter.Q2_03_Adapter;
import com.fenvetix.android.swiper.adapter.WIFI_PayModem_Adapter;

/**
 * 刷卡器类型定义
 * 
 */
public enum SwiperType {
	/** 未设置刷卡器类型 */
	UNKNOWN("UNKNOWN", "UNKNOWN", null, null, SwiperController.DETECT_MODE_NONE, SwiperBusType.NONE),
	/** 刷卡器类型Q2 (01) */
	Q2_01("0001", "Q2(01)", Q2_01_Adapter.class.getName(), "", SwiperController.DETECT_MODE_HEADSET, SwiperBusType.AUDIO),
	/** 刷卡器类型Q2 (02) */ 
	Q2_02("0002", "Q2(02)", Q2_02_Adapter.class.getName(), "", SwiperController.DETECT_MODE_HEADSET, SwiperBusType.AUDIO),
	/** 刷卡器类型Q2 (03) */
	Q2_03("0003", "Q2(03)", Q2_03_Adapter.class.getName(), "", SwiperController.DETECT_MODE_HEADSET, SwiperBusType.AUDIO),
	/** 刷卡器类型QL(01) */
	QL_01("0004", "QL(01)", Q2_03_Adapter.class.getName(), "", SwiperController.DETECT_MODE_HEADSET, SwiperBusType.AUDIO),
	/** 刷卡器类型QL(02) */
	QL_02("0005", "QL(02)", Q2_03_Adapter.class.getName(), "", SwiperController.DETECT_MODE_HEADSET, SwiperBusType.AUDIO),
	/** 刷卡器类型QT168 */
	QT168("0006", "QT168", Q2_03_Adapter.class.getName(), "", SwiperController.DETECT_MODE_HEADSET, SwiperBusType.AUDIO),
	/** 刷卡器类型PAY-Fi */
	PAYFi("0007", "PAY-Fi", WIFI_PayModem_Adapter.class.getName(), "", SwiperController.DETECT_MODE_WIFI, SwiperBusType.WIFI);
	
	/**
	 * Key used in SwiperController's supported-type map.
	 */
	private String id;
	private String name;
	/**
	 * Passed to Class.forName; the class needs a public constructor that takes a Context.
	 */
	private String className;
	private String description;
	/**
	 * Copied into the controller at initialization to select how presence is detected.
	 */
	private int deviceDetectMode;
	private SwiperBusType busType;
	
	private SwiperType(String id, String name, String className, String descript, int detectMode, SwiperBusType busType) {
		this.id = id;
		this.name = name;
		this.className = className;
		this.description = descript;
		this.deviceDetectMode = detectMode;
		this.busType = busType;
	}

	/**
	 * 获取刷卡器类型唯一编号
	 * 
	 * @return 刷卡器类型唯一编号
	 */
	public String getId() {
		return id;
	}

	/**
	 * 获取刷卡器适配器类名
	 * 
	 * @return 刷卡器适配器类名
	 */
	public String getClassName() {
		return className;
	}
	
	/**
	 * 刷卡器类型
	 * @return 刷卡器类型
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置刷卡器类型
	 * 
	 * @param name 刷卡器类型名称
	 */
	public void setName(String name) {
		// Enum constants are single shared instances, so a changed name is seen by every user of
		// the constant in the process.
		this.name = name;
	}

	public String getDescript() {
		return description;
	}

	public void setDescript(String descript) {
		this.description = descript;
	}

	public int getDeviceDetectMode() {
		return deviceDetectMode;
	}

	public SwiperBusType getBusType() {
		return busType;
	}
	
}
