/*
 * Forwards a click on a route popup view to the adapter's registered callback, passing the
 * adapter's activity; with no callback the click is ignored.
 */
package com.veltebex.mapapi;

import android.view.View;

/***
 * 弹出框点击事件监听
 */
class PopupViewClickListener implements View.OnClickListener {
	final RouteSimpleAdapter adapter;
	
	PopupViewClickListener(RouteSimpleAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onClick(View v) {
		if (this.adapter.popupClickListener != null) 
			this.adapter.popupClickListener.OnClickPopupView(this.adapter.activity);
	}

}
