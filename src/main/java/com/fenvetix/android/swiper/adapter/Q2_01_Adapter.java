/*
 * Adapts an AudioCardReader to the ISwiperAdapter interface, so callers can drive this reader the
 * same way as the other adapters. Commands flow down: each ISwiperAdapter call goes to the reader
 * after a null check, and reader states are turned into SwiperControllerState by name. Events flow
 * up: the reader calls back into this object as its Listener, and each callback goes on to the
 * ISwiperAdapterListener if one is set. Call setListener before startSwiper, because events that
 * arrive while no listener is set are dropped.
 */
package com.fenvetix.android.swiper.adapter;

import android.content.Context;

import com.fenvetix.android.swiper.SwiperControllerState;
import com.fenvetix.android.swiper.SwiperDecodeResult;
import com.fenvetix.android.swiper.SwiperType;
import com.fenvetix.audio.AudioCardReader;

/**
 * outer 刷卡器适配器，将com.fenvetix.audio.AudioCardReader类的接口适配到标准接口上
 * 
 */
public class Q2_01_Adapter implements AudioCardReader.Listener,ISwiperAdapter {
    /**
     * Created once in the constructor and never replaced in this class; the null checks below make
     * an unset reader give no-ops, false or null instead of an exception.
     */
    private AudioCardReader controller=null;	//刷卡器业务类
    /**
     * Target for relayed events; it stays null until setListener is called, and each callback
     * checks it first.
     */
    private ISwiperAdapterListener listener=null;
	
	/**
	 * 构造函数
	 */
	public Q2_01_Adapter(Context context) {
		// Passes this adapter as the reader's listener, so reader events reach the callbacks below
		// even before setListener has been called.
		controller = new AudioCardReader(context,this);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#startSwiper()
	 */
	@Override
	public void startSwiper() {
		if(controller!=null) {
			// A start is requested only from STATE_IDLE. A call in any other state is ignored
			// without any signal, so calling it again during a running session does not restart
			// that session.
			if (controller.getState() == AudioCardReader.State.STATE_IDLE) {
				controller.start();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#stopSwiper()
	 */
	@Override
	public void stopSwiper() {
		// The adapter keeps no state of its own, so stopping is just a delegation to the reader.
		if(controller!=null) controller.stop();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#deleteSwiper()
	 */
	@Override
	public void deleteSwiper() {
		// Closing is left to the reader; the controller reference is kept, so later calls still
		// reach the same reader object.
		if(controller!=null) controller.close();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#isDevicePresent()
	 */
	@Override
	public boolean isDevicePresent() {
		// Without a reader this reports false rather than throwing.
		return controller==null ? false : controller.isDevicePresent();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#getSwiperState()
	 */
	@Override
	public SwiperControllerState getSwiperState() {
		// The state is converted by name, so the reader's state text must match a
		// SwiperControllerState constant. For example, STATE_IDLE is looked up as
		// SwiperControllerState.STATE_IDLE. Null comes back only when there is no reader.
		return controller==null ? null : SwiperControllerState.valueOf(controller.getState().toString());
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#setDetectDeviceChange()
	 */
	@Override
	public void setDetectDeviceChange(boolean detectDevice) {
		// The adapter stores nothing here; the flag goes straight to the reader's
		// setDetectDeviceChange.
		if(controller!=null) controller.setDetectDeviceChange(detectDevice);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#detectDeviceChange()
	 */
	@Override
	public boolean detectDeviceChange() {
		return controller==null ? false : controller.detectDeviceChange();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#getSwiperKsn()
	 */
	@Override
	public String getSwiperKsn() {
		// The KSN is returned as the reader gives it, with no change of case and no empty-string
		// fallback. Q2_02_Adapter does add both.
		return controller==null ? null : controller.getKsn();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#getSwiperType()
	 */
	@Override
	public SwiperType getSwiperType() {
		// A fixed tag that does not depend on the reader or its state.
		return SwiperType.Q2_01;
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#setListener()
	 */
	@Override
	public void setListener(ISwiperAdapterListener l) {
		// Replaces any earlier listener; passing null stops all relaying from then on.
		this.listener = l;
	}

	
	/* (non-Javadoc)
	 * @see com.fenvetix.audio.AudioCardReader.Listener#onCardSwipeDetected()
	 */
	@Override
	public void onCardSwipeDetected() {
		// this reader does not forward swipe detection to the listener
		if(listener==null) return;
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.audio.AudioCardReader.Listener#onDecodeCompleted(java.lang.String, java.lang.String, java.lang.String, int, int, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void onDecodeCompleted(String formatID, String ksn, String encTracks,
			int track1Length, int track2Length, int track3Length,
			String randomNumber, String maskedPAN, String expiryDate,
			String cardHolderName) {
		// All ten decode values are passed on unchanged and in the same order as received.
		if (listener != null) {
			listener.onDecodeCompleted(
					formatID,
					ksn,
					encTracks,
					track1Length,
					track2Length,
					track3Length,
					randomNumber,
					maskedPAN,
					expiryDate,
					cardHolderName
					);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.audio.AudioCardReader.Listener#onDecodingStart()
	 */
	@Override
	public void onDecodingStart() {
		// This callback and the ones after it each forward the same event to the listener with no
		// translation.
		if(listener!=null) listener.onDecodingStart();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.audio.AudioCardReader.Listener#onDevicePlugged()
	 */
	@Override
	public void onDevicePlugged() {
		if(listener!=null) listener.onDevicePlugged();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.audio.AudioCardReader.Listener#onDeviceUnplugged()
	 */
	@Override
	public void onDeviceUnplugged() {
		if(listener!=null) listener.onDeviceUnplugged();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.audio.AudioCardReader.Listener#onError(int, java.lang.String)
	 */
	@Override
	public void onError(int code, String text) {
		// The error code and text reach the listener as the reader gave them.
		if(listener!=null) listener.onError(code,text);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.audio.AudioCardReader.Listener#onInterrupted()
	 */
	@Override
	public void onInterrupted() {
		if(listener!=null) listener.onInterrupted();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.audio.AudioCardReader.Listener#onNoDeviceDetected()
	 */
	@Override
	public void onNoDeviceDetected() {
		if(listener!=null) listener.onNoDeviceDetected();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.audio.AudioCardReader.Listener#onTimeout()
	 */
	@Override
	public void onTimeout() {
		if(listener!=null) listener.onTimeout();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.audio.AudioCardReader.Listener#onWaitingForCardSwipe()
	 */
	@Override
	public void onWaitingForCardSwipe() {
		if(listener!=null) listener.onWaitingForCardSwipe();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.audio.AudioCardReader.Listener#onWaitingForDevice()
	 */
	@Override
	public void onWaitingForDevice() {
		// Same null-guarded pass-through as the other device-state events.
		if(listener!=null) listener.onWaitingForDevice();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.audio.AudioCardReader.Listener#onDecodeError(com.fenvetix.audio.AudioCardReader.DecodeResult)
	 */
	@Override
	public void onDecodeError(AudioCardReader.DecodeResult errorState) {
        if (listener != null) {
            // Decode errors are mapped by name into SwiperDecodeResult, so each reader
            // DecodeResult value needs a constant of the same name there. The listener never sees
            // the reader's own type.
            listener.onDecodeError(SwiperDecodeResult.valueOf(errorState.toString()));
        }
	}
}
