/*
 * Adapts a CardSwipeReader to the Listener interface. The constructor wraps the given listener in
 * a ReaderListener that forwards each callback. Along the way it converts ResultCode to
 * DecodeResult, and the reader's state to State, by constant name. start, stop and close pass
 * straight through to startReading, stopReading and release. Plug and unplug events are dropped
 * while detectDeviceChange_ is false. getKsn reads the KSN and then stops reading, so a later
 * start() begins a new session.
 */
package com.fenvetix.receiver;

import android.content.Context;

import com.fenvetix.cardreader.api.ReaderListener;
import com.fenvetix.reader.status.ResultCode;
import com.newland.mobjack.reader.CardSwipeReader;

/**
 * 音频口刷卡器(Q2_03/QL_01/QL_02/QT168适配器使用). 读卡与回调由{@link CardSwipeReader}完成, 本类只做转接.
 * 
 */
public class Receiver {

	/** 刷卡器事件回调. */
	public interface Listener {
		void onDevicePlugged();

		void onDeviceUnplugged();

		void onWaitingForDevice();

		void onNoDeviceDetected();

		void onWaitingForCardSwipe();

		void onCardSwipeDetected();

		void onDecodingStart();

		void onDecodeError(DecodeResult decodeResult);

		void onError(int errorCode, String message);

		void onInterrupted();

		void onTimeout();

		void onDecodeCompleted(String formatID, String ksn, String encTracks,
				int track1Length, int track2Length, int track3Length, String randomNumber,
				String maskedPAN, String expiryDate, String cardHolderName);
	}

	/** 刷卡器状态(与SwiperControllerState同名). */
	public enum State {
		STATE_IDLE, STATE_WAITING_FOR_DEVICE, STATE_RECORDING, STATE_DECODING
	}

	/** 解码失败类型(与SwiperDecodeResult同名). */
	public enum DecodeResult {
		DECODE_SWIPE_FAIL, DECODE_CRC_ERROR, DECODE_COMM_ERROR, DECODE_UNKNOWN_ERROR
	}

	/** 机型音频参数: {Build.MODEL, "sampleRate,dacRate,powerOnDelay,swipeDelay,bufSize,extra"}. */
	public static String[][] DEVICE_PARAMS = {};
	/** 机型增益: {Build.MODEL, "gain"}. */
	public static String[][] VOLUME_PARAMS = {};

	private final CardSwipeReader reader_;
	/**
	 * Volatile so that a value set on one thread is seen by callbacks that run on another; it
	 * starts true, so plug changes are reported by default.
	 */
	private volatile boolean detectDeviceChange_ = true;

	public Receiver(Context context, final Listener listener) {
		this.reader_ = new CardSwipeReader(context, new ReaderListener() {
			public void onDevicePlugged() {
				// Only plug and unplug are filtered by detectDeviceChange_; every other callback
				// is always forwarded.
				if (detectDeviceChange_) {
					listener.onDevicePlugged();
				}
			}

			public void onDeviceUnplugged() {
				if (detectDeviceChange_) {
					listener.onDeviceUnplugged();
				}
			}

			public void onWaitingForDevice() {
				listener.onWaitingForDevice();
			}

			public void onNoDeviceDetected() {
				listener.onNoDeviceDetected();
			}

			public void onWaitingForCardSwipe() {
				listener.onWaitingForCardSwipe();
			}

			public void onCardSwipeDetected() {
				listener.onCardSwipeDetected();
			}

			public void onDecodingStart() {
				listener.onDecodingStart();
			}

			public void onDecodeError(ResultCode resultCode) {
				// The mapping is by constant name; both enums declare the same four names, and
				// valueOf would throw IllegalArgumentException for a name that DecodeResult lacks.
				listener.onDecodeError(DecodeResult.valueOf(resultCode.name()));
			}

			public void onError(int errorCode, String message) {
				listener.onError(errorCode, message);
			}

			public void onInterrupted() {
				listener.onInterrupted();
			}

			public void onTimeout() {
				listener.onTimeout();
			}

			public void onDecodeCompleted(String formatID, String ksn, String encTracks,
					int track1Length, int track2Length, int track3Length, String randomNumber,
					String maskedPAN, String expiryDate, String cardHolderName) {
				listener.onDecodeCompleted(formatID, ksn, encTracks, track1Length, track2Length,
						track3Length, randomNumber, maskedPAN, expiryDate, cardHolderName);
			}
		});
	}

	public void start() {
		this.reader_.startReading();
	}

	public void stop() {
		this.reader_.stopReading();
	}

	public void close() {
		this.reader_.release();
	}

	/** 耳机口是否插入设备. */
	public boolean isDevicePresent() {
		// Presence is answered by the reader's isRecording(), which CardReader documents as
		// whether a reader is plugged in.
		return this.reader_.isRecording();
	}

	public State getState() {
		// The same by-name mapping as in onDecodeError, here from ReaderState to State.
		return State.valueOf(this.reader_.getState().name());
	}

	public void setDetectDeviceChange(boolean detect) {
		this.detectDeviceChange_ = detect;
	}

	public boolean detectDeviceChange() {
		return this.detectDeviceChange_;
	}

	/**
	 * 读取KSN(阻塞至应答或超时), 读完即结束这次上电, 以便随后开始刷卡.
	 * @return KSN, 失败返回"".
	 */
	public String getKsn() {
		String ksn = this.reader_.getKsn();
		// Stopping right after the blocking read ends that power-on session, so the next start()
		// opens a fresh swipe session; ksn is "" when no reply arrived.
		this.reader_.stopReading();
		return ksn;
	}
}
