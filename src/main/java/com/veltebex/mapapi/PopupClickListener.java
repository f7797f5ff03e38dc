package com.veltebex.mapapi;

/**
 * poi点击监听类。
 * 
 */
public interface PopupClickListener {

	/**点击触发事件**/
	public void OnClickPopupView(MapActivity mapactivity);
}
