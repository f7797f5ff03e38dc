/*
 * Adapts a Receiver to the ISwiperAdapter interface and acts as its Receiver.Listener. Commands go
 * to the receiver after a null check: start, stop and close map directly, and device-change
 * detection and the KSN come from the receiver's methods of the same meaning. Receiver events are
 * forwarded one for one to the ISwiperAdapterListener given through setListener, and are dropped
 * while none is set. States and decode errors cross into the shared enums by name. Among the
 * interface methods, only onDecodeError is marked @Override; the rest match their interfaces by
 * signature alone.
 */
package com.fenvetix.android.swiper.adapter;

import android.content.Context;

import com.fenvetix.android.swiper.SwiperControllerState;
import com.fenvetix.android.swiper.SwiperDecodeResult;
import com.fenvetix.android.swiper.SwiperType;
import com.fenvetix.receiver.Receiver;

/**
 * outer 刷卡器适配器，将com.fenvetix.receiver.Receiver类的接口适配到标准接口上
 * 
 */
public class Q2_03_Adapter implements ISwiperAdapter,Receiver.Listener {
    /**
     * Assigned in the constructor and not changed afterwards; the null checks below still give
     * safe defaults if it were unset.
     */
    private Receiver controller= null;	//刷卡器业务类
	/**
	 * Null until setListener is called; each callback checks it before forwarding.
	 */
	private ISwiperAdapterListener listener = null;
	
	/**
	 * 构造函数
	 */
	public Q2_03_Adapter(Context context) {
		// Registers this adapter as the Receiver's listener, so events can arrive before a
		// listener is attached.
		controller=new Receiver(context, this);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#startSwiper()
	 */
	public void startSwiper() {
		if(controller!=null) {
			// A start happens only in STATE_IDLE. A call in any other state is silently ignored,
			// so a session in progress is not restarted.
			if (controller.getState() == Receiver.State.STATE_IDLE)
				controller.start();
		}
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#stopSwiper()
	 */
	public void stopSwiper() {
		// This is a plain delegation; the adapter holds no session state to reset.
		if(controller!=null) controller.stop();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#deleteSwiper()
	 */
	public void deleteSwiper() {
		// The controller reference is kept after close, so later calls still go to the same
		// receiver.
		if(controller!=null) controller.close();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#isDevicePresent()
	 */
	public boolean isDevicePresent() {
	    // Without a receiver this gives false instead of throwing.
	    return controller == null ? false : controller.isDevicePresent();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#getSwiperState()
	 */
	public SwiperControllerState getSwiperState() {
	    // The state is converted by name, so each Receiver.State value needs a
	    // SwiperControllerState constant of the same name. Null is returned only when no receiver
	    // exists.
	    return controller == null ? null : SwiperControllerState.valueOf(controller.getState().toString());
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#setDetectDeviceChange()
	 */
	public void setDetectDeviceChange(boolean detectDevice) {
	    if (controller != null) {
	        // The flag goes straight to the receiver; the adapter keeps no copy of it.
	        controller.setDetectDeviceChange(detectDevice);
	    }
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#detectDeviceChange()
	 */
	public boolean detectDeviceChange() {
        return controller == null ? false : controller.detectDeviceChange();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#getSwiperKsn()
	 */
	public String getSwiperKsn() {
	    // Gives back the receiver's KSN as is, or null when there is no receiver.
	    return controller == null ? null : controller.getKsn();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#getSwiperType()
	 */
	public SwiperType getSwiperType() {
		// A fixed tag that does not depend on the receiver.
		return SwiperType.Q2_03;
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#setListener()
	 */
	public void setListener(ISwiperAdapterListener l) {
		// Replaces any earlier listener; null stops forwarding.
		this.listener = l;
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.receiver.Receiver.Listener#onCardSwipeDetected()
	 */
	public void onCardSwipeDetected() {
		// Swipe detection is forwarded, unlike in Q2_01_Adapter.
		if(listener!=null) listener.onCardSwipeDetected();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.receiver.Receiver.Listener#onDecodeCompleted(java.lang.String, java.lang.String, java.lang.String, int, int, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void onDecodeCompleted(String formatID, String ksn, String encTracks,
			int track1Length, int track2Length, int track3Length,
			String randomNumber, String maskedPAN, String expiryDate,
			String cardHolderName) {
		if (listener != null) {
			// All ten decode values pass through unchanged and in the same order.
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
	 * @see com.fenvetix.receiver.Receiver.Listener#onDecodingStart()
	 */
	public void onDecodingStart() {
		// This callback and the ones after it each forward one receiver event to the listener.
		if(listener!=null) listener.onDecodingStart();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.receiver.Receiver.Listener#onDevicePlugged()
	 */
	public void onDevicePlugged() {
		if(listener!=null) listener.onDevicePlugged();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.receiver.Receiver.Listener#onDeviceUnplugged()
	 */
	public void onDeviceUnplugged() {
		if(listener!=null) listener.onDeviceUnplugged();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.receiver.Receiver.Listener#onError(int, java.lang.String)
	 */
	public void onError(int code, String text) {
		// The error code and text reach the listener as given.
		if(listener!=null) listener.onError(code, text);
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.receiver.Receiver.Listener#onInterrupted()
	 */
	public void onInterrupted() {
		if(listener!=null) listener.onInterrupted();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.receiver.Receiver.Listener#onNoDeviceDetected()
	 */
	public void onNoDeviceDetected() {
		if(listener!=null) listener.onNoDeviceDetected();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.receiver.Receiver.Listener#onTimeout()
	 */
	public void onTimeout() {
		if(listener!=null) listener.onTimeout();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.receiver.Receiver.Listener#onWaitingForCardSwipe()
	 */
	public void onWaitingForCardSwipe() {
		if(listener!=null) listener.onWaitingForCardSwipe();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.receiver.Receiver.Listener#onWaitingForDevice()
	 */
	public void onWaitingForDevice() {
		// Same null-guarded pass-through as the other device-state events.
		if(listener!=null) listener.onWaitingForDevice();
	}

    @Override
    public void onDecodeError(Receiver.DecodeResult errorState) {
        if (listener != null) {
            // Each Receiver.DecodeResult value is turned into the SwiperDecodeResult constant with
            // the same text.
            listener.onDecodeError(SwiperDecodeResult.valueOf(errorState.toString()));
        }
    }
}
