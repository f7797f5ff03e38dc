/*
 * Adapts a WifiCardReader to the ISwiperAdapter interface and acts as its CardReaderListener. The
 * interface calls map onto differently named reader methods: startDecoding, disconnect, release,
 * isDeviceReady, setConnected, checkDevicePlugged and waitForCardNumber. Reader callbacks are
 * forwarded one for one to the ISwiperAdapterListener once setListener has been called. States and
 * decode errors are turned into the shared enums by name.
 */
package com.fenvetix.android.swiper.adapter;

import android.content.Context;

import com.fenvetix.android.swiper.SwiperControllerState;
import com.fenvetix.android.swiper.SwiperDecodeResult;
import com.fenvetix.android.swiper.SwiperType;
import com.fenvetix.d.WifiCardReader;

/**
 * 适配器
 * 
 */
public class WIFI_PayModem_Adapter implements ISwiperAdapter,WifiCardReader.CardReaderListener {
    /**
     * Created in the constructor and not reassigned here; null checks below make an unset reader
     * give no-ops, false or null.
     */
    private WifiCardReader controller= null;	//刷卡器业务类
    /**
     * Null until setListener runs; events that arrive before then are dropped.
     */
    private ISwiperAdapterListener listener=null;
	
	/**
	 *构造函数
	 */
	public WIFI_PayModem_Adapter(Context context) {
		// Registers this adapter as the reader's CardReaderListener, so callbacks can start as
		// soon as it is built.
		controller = new WifiCardReader(context,this);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#startSwiper()
	 */
	@Override
	public void startSwiper() {
		if(controller!=null) {
			// Decoding starts only from STATE_IDLE. A call in any other state is ignored without a
			// signal.
			if (controller.getState() == WifiCardReader.ReaderState.STATE_IDLE) {
				controller.startDecoding();
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#stopSwiper()
	 */
	@Override
	public void stopSwiper() {
		// Stopping is mapped to the reader's disconnect call.
		if(controller!=null) controller.disconnect();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#deleteSwiper()
	 */
	@Override
	public void deleteSwiper() {
		// Deleting is mapped to release; the reference is kept afterwards.
		if(controller!=null) controller.release();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#isDevicePresent()
	 */
	@Override
	public boolean isDevicePresent() {
	    // Presence is answered by isDeviceReady; without a reader the answer is false.
	    return controller == null ? false : controller.isDeviceReady();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#getSwiperState()
	 */
	@Override
	public SwiperControllerState getSwiperState() {
		// The state is converted by name, so each WifiCardReader.ReaderState value needs a
		// SwiperControllerState constant of the same name.
		return controller==null ? null : SwiperControllerState.valueOf(controller.getState().toString());
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#setDetectDeviceChange()
	 */
	@Override
	public void setDetectDeviceChange(boolean detectDevice) {
		// The detection flag is passed to setConnected, so its value is whatever setConnected
		// makes of it, not a separately stored setting.
		if(controller!=null) controller.setConnected(detectDevice);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#detectDeviceChange()
	 */
	@Override
	public boolean detectDeviceChange() {
		// The answer comes from checkDevicePlugged rather than from a stored flag, so it need not
		// match the last value passed to setDetectDeviceChange.
		return controller==null ? false : controller.checkDevicePlugged();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#getSwiperKsn()
	 */
	@Override
	public String getSwiperKsn() {
		// The KSN slot is filled from waitForCardNumber, with null only when there is no reader.
		return controller==null ? null : controller.waitForCardNumber();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.android.swiper.adapter.ISwiperAdapter#getSwiperType()
	 */
	@Override
	public SwiperType getSwiperType() {
		// A fixed tag that does not depend on the reader.
		return SwiperType.PAYFi;
	}
	

	/**
	 * Replaces any earlier listener; null stops forwarding.
	 */
	@Override
	public void setListener(ISwiperAdapterListener l) {
		this.listener=l;
	}

	/* (non-Javadoc)
	 * @see com.fenvetix.d.WifiCardReader.CardReaderListener#onCardSwipeDetected()
	 */
	@Override
	public void onCardSwipeDetected() {
		// Swipe detection is forwarded, as in Q2_02_Adapter and Q2_03_Adapter.
		if(listener!=null) listener.onCardSwipeDetected();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.d.WifiCardReader.CardReaderListener#onDecodeCompleted(java.lang.String, java.lang.String, java.lang.String, int, int, int, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void onDecodeCompleted(String formatID, String ksn, String encTracks,
			int track1Length, int track2Length, int track3Length,
			String randomNumber, String maskedPAN, String expiryDate,
			String cardHolderName) {
		if (listener != null) {
			// All ten decode values go to the listener unchanged and in the same order.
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
	 * @see com.fenvetix.d.WifiCardReader.CardReaderListener#onDecodingStart()
	 */
	@Override
	public void onDecodingStart() {
		// This callback and the ones after it each pass one reader event to the listener if one is
		// set.
		if(listener!=null) listener.onDecodingStart();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.d.WifiCardReader.CardReaderListener#onDevicePlugged()
	 */
	@Override
	public void onDevicePlugged() {
		if(listener!=null) listener.onDevicePlugged();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.d.WifiCardReader.CardReaderListener#onDeviceUnplugged()
	 */
	@Override
	public void onDeviceUnplugged() {
		if(listener!=null) listener.onDeviceUnplugged();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.d.WifiCardReader.CardReaderListener#onError(int, java.lang.String)
	 */
	@Override
	public void onError(int code, String text) {
		// The error code and text are passed on unchanged.
		if(listener!=null) listener.onError(code,text);
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.d.WifiCardReader.CardReaderListener#onInterrupted()
	 */
	@Override
	public void onInterrupted() {
		if(listener!=null) listener.onInterrupted();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.d.WifiCardReader.CardReaderListener#onNoDeviceDetected()
	 */
	@Override
	public void onNoDeviceDetected() {
		if(listener!=null) listener.onNoDeviceDetected();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.d.WifiCardReader.CardReaderListener#onTimeout()
	 */
	@Override
	public void onTimeout() {
		if(listener!=null) listener.onTimeout();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.d.WifiCardReader.CardReaderListener#onWaitingForCardSwipe()
	 */
	@Override
	public void onWaitingForCardSwipe() {
		if(listener!=null) listener.onWaitingForCardSwipe();
	}
	
	/* (non-Javadoc)
	 * @see com.fenvetix.d.WifiCardReader.CardReaderListener#onWaitingForDevice()
	 */
	@Override
	public void onWaitingForDevice() {
		// Same null-guarded pass-through as the other device-state events.
		if(listener!=null) listener.onWaitingForDevice();
	}

    @Override
    public void onDecodeError(WifiCardReader.DecodeError errorState) {
        if (listener != null) {
            // Each WifiCardReader.DecodeError value must match a SwiperDecodeResult constant by
            // its text for this lookup.
            listener.onDecodeError(SwiperDecodeResult.valueOf(errorState.toString()));
        }
    }
}
