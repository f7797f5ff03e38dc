package com.fenvetix.receiver;

import android.content.Context;

import com.fenvetix.audio.AudioCardReader;

/**
 * 音频口刷卡器(Q2_03/QL_01/QL_02/QT168适配器使用). 读卡与回调由{@link AudioCardReader}完成, 本类只做转接.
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

	private final AudioCardReader reader_;

	public Receiver(Context context, final Listener listener) {
		this.reader_ = new AudioCardReader(context, new AudioCardReader.Listener() {
			public void onDevicePlugged() {
				listener.onDevicePlugged();
			}

			public void onDeviceUnplugged() {
				listener.onDeviceUnplugged();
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

			public void onDecodeError(AudioCardReader.DecodeResult decodeResult) {
				listener.onDecodeError(DecodeResult.valueOf(decodeResult.name()));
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
		this.reader_.start();
	}

	public void stop() {
		this.reader_.stop();
	}

	public void close() {
		this.reader_.close();
	}

	public boolean isDevicePresent() {
		return this.reader_.isDevicePresent();
	}

	public State getState() {
		return State.valueOf(this.reader_.getState().name());
	}

	public void setDetectDeviceChange(boolean detect) {
		this.reader_.setDetectDeviceChange(detect);
	}

	public boolean detectDeviceChange() {
		return this.reader_.detectDeviceChange();
	}

	public String getKsn() {
		return this.reader_.getKsn();
	}
}
