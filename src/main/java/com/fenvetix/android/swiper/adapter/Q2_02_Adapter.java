/*
 * Adapts a CardReader to the ISwiperAdapter interface, using CardReader.ReaderListener for events.
 * Calls from the app are passed to the reader after a null check, with a few renamed on the way:
 * start2 starts a session, isSupported answers presence, and the plug-check methods handle
 * device-change detection. Reader callbacks are forwarded one for one to the
 * ISwiperAdapterListener set through setListener. Reader states and decode errors are turned into
 * the shared enums by name. Unlike the other adapters, getSwiperKsn never returns null.
 */
package com.fenvetix.android.swiper.adapter;

import android.content.Context;

import com.fenvetix.android.swiper.SwiperControllerState;
import com.fenvetix.android.swiper.SwiperDecodeResult;
import com.fenvetix.android.swiper.SwiperType;
import com.fenvetix.swipe.CardReader;

/**
 * outer 刷卡器适配器，将com.fenvetix.swipe.CardReader类的接口适配到标准接口上
 * 
 */
public class Q2_02_Adapter implements ISwiperAdapter,CardReader.ReaderListener {
    /**
     * Built in the constructor and not reassigned here; the null checks below turn an unset reader
     * into no-ops or default answers.
     */
    private CardReader controller= null;	//刷卡器业务类
	/**
	 * Stays null until setListener runs; events that arrive before then are dropped.
	 */
	private ISwiperAdapterListener listener = null;
	
	/**
	 * 构造函数
	 */
	public Q2_02_Adapter(Context context) {
		// This adapter registers itself as the reader's ReaderListener, so its callbacks start
		// receiving events from construction on.
		controller=new CardReader(context, this);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#startSwiper()
	 */
	@Override
	public void startSwiper() {
		if(controller!=null) {
			// A session starts only when the reader is idle, and it starts through start2. A call
			// made in any other state does nothing and gives no signal.
			if (controller.getState() == CardReader.ReaderState.STATE_IDLE)
				controller.start2();
		}
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#stopSwiper()
	 */
	@Override
	public void stopSwiper() {
		if(controller!=null) controller.stop();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#deleteSwiper()
	 */
	@Override
	public void deleteSwiper() {
		if(controller!=null) controller.close();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#isDevicePresent()
	 */
	@Override
	public boolean isDevicePresent() {
	    // Presence is answered by isSupported, not by a device-present check. A missing reader
	    // gives false.
	    return controller == null ? false : controller.isSupported();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#getSwiperState()
	 */
	@Override
	public SwiperControllerState getSwiperState() {
	    // The reader's ReaderState is looked up by its text, so each of its values needs a
	    // SwiperControllerState constant of the same name.
	    return controller == null ? null : SwiperControllerState.valueOf(controller.getState().toString());
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#setDetectDeviceChange()
	 */
	@Override
	public void setDetectDeviceChange(boolean detectDevice) {
	    if (controller != null) {
	        // Device-change detection corresponds to the reader's plug-check setting; this adapter
	        // keeps no copy of the flag.
	        controller.setPlugCheckEnabled(detectDevice);
	    }
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#detectDeviceChange()
	 */
	@Override
	public boolean detectDeviceChange() {
        // Reports the reader's plug-check setting, or false without a reader.
        return controller == null ? false : controller.isPlugCheckEnabled();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#getSwiperKsn()
	 */
	@Override
	public String getSwiperKsn() {
	    // The KSN starts as the empty string, so a missing reader, a null from readKsn or an
	    // exception thrown by readKsn all return "" instead of null or an error.
	    String ksn = "";
	    if (controller != null) {
	        try {
	            // An exception here skips the null check and leaves ksn as the empty string set
	            // above.
	            ksn = controller.readKsn();
                if (ksn == null)
                    ksn = "";
            } catch (Exception e) {
            }
	    }
	    // The result is upper-cased, so a read of "a1b2" is returned as "A1B2". The null cases
	    // were handled above, so this call cannot throw.
	    return ksn.toUpperCase();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#getSwiperType()
	 */
	@Override
	public SwiperType getSwiperType() {
		// A fixed tag for this adapter type.
		return SwiperType.Q2_02;
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#setListener()
	 */
	@Override
	public void setListener(ISwiperAdapterListener l) {
		// Replaces any earlier listener; null turns relaying off.
		this.listener = l;
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.swipe.CardReader.ReaderListener#onCardSwipeDetected()
	 */
	@Override
	public void onCardSwipeDetected() {
		// Unlike Q2_01_Adapter, swipe detection is forwarded to the listener here.
		if(listener!=null) listener.onCardSwipeDetected();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.swipe.CardReader.ReaderListener#onDecodeCompleted(java.lang.String, java.lang.String, java.lang.String, int, int, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void onDecodeCompleted(String formatID, String ksn, String encTracks,
			int track1Length, int track2Length, int track3Length,
			String randomNumber, String maskedPAN, String expiryDate,
			String cardHolderName) {
		if (listener != null) {
			// The decode results go to the listener unchanged and in the same parameter order.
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
	 * @see com.fenvetix.swipe.CardReader.ReaderListener#onDecodingStart()
	 */
	@Override
	public void onDecodingStart() {
		// The callbacks from here on each forward one reader event to the listener, doing nothing
		// if none is set.
		if(listener!=null) listener.onDecodingStart();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.swipe.CardReader.ReaderListener#onDevicePlugged()
	 */
	@Override
	public void onDevicePlugged() {
		if(listener!=null) listener.onDevicePlugged();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.swipe.CardReader.ReaderListener#onDeviceUnplugged()
	 */
	@Override
	public void onDeviceUnplugged() {
		if(listener!=null) listener.onDeviceUnplugged();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.swipe.CardReader.ReaderListener#onError(int, java.lang.String)
	 */
	@Override
	public void onError(int code, String text) {
		// The error code and text pass through unchanged.
		if(listener!=null) listener.onError(code, text);
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.swipe.CardReader.ReaderListener#onInterrupted()
	 */
	@Override
	public void onInterrupted() {
		if(listener!=null) listener.onInterrupted();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.swipe.CardReader.ReaderListener#onNoDeviceDetected()
	 */
	@Override
	public void onNoDeviceDetected() {
		if(listener!=null) listener.onNoDeviceDetected();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.swipe.CardReader.ReaderListener#onTimeout()
	 */
	@Override
	public void onTimeout() {
		if(listener!=null) listener.onTimeout();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.swipe.CardReader.ReaderListener#onWaitingForCardSwipe()
	 */
	@Override
	public void onWaitingForCardSwipe() {
		if(listener!=null) listener.onWaitingForCardSwipe();
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.swipe.CardReader.ReaderListener#onWaitingForDevice()
	 */
	@Override
	public void onWaitingForDevice() {
		// Same null-guarded pass-through as the other device-state events.
		if(listener!=null) listener.onWaitingForDevice();
	}

    @Override
    public void onDecodeError(CardReader.DecodeError errorState) {
        if (listener != null) {
            // Each CardReader.DecodeError value must have a SwiperDecodeResult constant with the
            // same text for this name lookup to succeed.
            listener.onDecodeError(SwiperDecodeResult.valueOf(errorState.toString()));
        }
    }
}
