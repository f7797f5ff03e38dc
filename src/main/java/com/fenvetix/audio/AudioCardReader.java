/*
 * Drives a card reader plugged into the headset jack. A swipe runs an AudioRecorderTask on its own
 * thread, and that task posts state messages to a Handler on the main looper. onTaskMessage turns
 * each message into a state_ change and one Listener callback. Device presence comes from the
 * sticky headset-plug broadcast and counts only when a microphone is reported. getKsn runs its
 * task on the caller's thread instead. close unregisters the receiver that the constructor
 * registers.
 */
package com.fenvetix.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenvetix.audio.AudioRecorderTask.ReaderState;
import com.fenvetix.audio.CommandEncoder.ReaderCommand;

/**
 * 音频口刷卡器. 每次刷卡或读取KSN由一个{@link AudioRecorderTask}完成, 其状态消息在主线程转换为{@link Listener}回调.
 * 
 */
public final class AudioCardReader {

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

	/** 等待刷卡的秒数. */
	private static final double SWIPE_TIMEOUT = 30;
	/** AudioRecorderTask的状态消息. */
	private static final int MESSAGE_READER_STATE = 2;
	/** 刷卡任务线程结束. */
	private static final int MESSAGE_TASK_DONE = 3;

	private final Context context_;
	private final Listener listener_;
	private final Handler handler_;
	private final int volume_;
	private BroadcastReceiver headsetReceiver_;
	/**
	 * Every terminal task state sets this back to STATE_IDLE. start and getKsn do nothing unless
	 * it is idle.
	 */
	private volatile State state_ = State.STATE_IDLE;
	private volatile boolean devicePresent_;
	private boolean detectDeviceChange_ = true;
	/**
	 * The latest swipe task. It is kept after the task ends, so a done message from an older task
	 * can be told apart and ignored.
	 */
	private AudioRecorderTask task_;

	public AudioCardReader(Context context, Listener listener) {
		this.context_ = context;
		this.listener_ = listener;
		this.handler_ = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				onTaskMessage(msg);
				return true;
			}
		});
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Each task gets the maximum STREAM_MUSIC volume.
		this.volume_ = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		this.headsetReceiver_ = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onHeadsetIntent(intent);
			}
		};
		// HEADSET_PLUG为粘性广播, 注册时即返回当前状态.
		Intent sticky = context.registerReceiver(this.headsetReceiver_,
				new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		// When no headset broadcast has been sent yet, sticky is null and the device counts as
		// absent.
		this.devicePresent_ = isHeadsetWithMic(sticky);
	}

	/**
	 * 开始刷卡(仅在空闲状态).
	 */
	public void start() {
		if (this.state_ != State.STATE_IDLE) {
			return;
		}
		this.state_ = State.STATE_WAITING_FOR_DEVICE;
		this.listener_.onWaitingForDevice();
		if (!this.devicePresent_) {
			// With no device present, a NO_DEVICES_DETECTED message is posted with ENABLE_SWIPE as
			// arg2. onTaskMessage then handles it like a task message and sets the state back to
			// idle after onWaitingForDevice.
			this.handler_.obtainMessage(MESSAGE_READER_STATE, ReaderState.NO_DEVICES_DETECTED.ordinal(),
					ReaderCommand.ENABLE_SWIPE.ordinal(), "").sendToTarget();
			return;
		}
		final AudioRecorderTask task = new AudioRecorderTask(this.handler_, this.context_,
				ReaderCommand.ENABLE_SWIPE, SWIPE_TIMEOUT, this.volume_, true, false);
		this.task_ = task;
		// The thread posts MESSAGE_TASK_DONE after run returns, with the task as obj, so the main
		// thread can tell which task finished.
		new Thread(new Runnable() {
			@Override
			public void run() {
				task.run();
				AudioCardReader.this.handler_.obtainMessage(MESSAGE_TASK_DONE, task).sendToTarget();
			}
		}).start();
	}

	/**
	 * 停止刷卡.
	 */
	public void stop() {
		AudioRecorderTask task = this.task_;
		if (task != null) {
			// This only asks the task to stop. The state change and callback arrive later as
			// messages.
			task.stop();
		}
	}

	/**
	 * 停止刷卡并释放.
	 */
	public void close() {
		stop();
		if (this.headsetReceiver_ != null) {
			this.context_.unregisterReceiver(this.headsetReceiver_);
			this.headsetReceiver_ = null;
		}
	}

	/** 耳机口是否插入带麦克风的设备. */
	public boolean isDevicePresent() {
		return this.devicePresent_;
	}

	public State getState() {
		return this.state_;
	}

	public void setDetectDeviceChange(boolean detect) {
		this.detectDeviceChange_ = detect;
	}

	public boolean detectDeviceChange() {
		return this.detectDeviceChange_;
	}

	/**
	 * 读取KSN, 在调用线程上同步录制(阻塞至应答或超时).
	 * @return KSN, 失败返回"".
	 */
	public String getKsn() {
		if (this.state_ != State.STATE_IDLE) {
			return "";
		}
		AudioRecorderTask task = new AudioRecorderTask(this.handler_, this.context_,
				ReaderCommand.GET_KSN, 0, this.volume_, true, false);
		task.run();
		return task.getKsn();
	}

	private void onHeadsetIntent(Intent intent) {
		boolean present = isHeadsetWithMic(intent);
		// A repeated broadcast with the same presence is ignored, so the callbacks fire only on a
		// real change.
		if (present == this.devicePresent_) {
			return;
		}
		this.devicePresent_ = present;
		// Presence is still tracked when callbacks are turned off.
		if (this.detectDeviceChange_) {
			if (present) {
				this.listener_.onDevicePlugged();
			} else {
				this.listener_.onDeviceUnplugged();
			}
		}
	}

	private static boolean isHeadsetWithMic(Intent intent) {
		// Present means state 1 (plugged in) together with a nonzero microphone extra. A headset
		// without a microphone counts as absent.
		return intent != null && intent.getIntExtra("state", 0) == 1
				&& intent.getIntExtra("microphone", 0) != 0;
	}

	/** 刷卡任务的状态消息转为回调(KSN任务的消息不处理). */
	private void onTaskMessage(Message msg) {
		if (msg.what == MESSAGE_TASK_DONE) {
			// 任务结束而未报告结果.
			if (msg.obj == this.task_ && this.state_ != State.STATE_IDLE) {
				this.state_ = State.STATE_IDLE;
				this.listener_.onInterrupted();
			}
			return;
		}
		// arg1 holds the ReaderState ordinal and arg2 the ReaderCommand ordinal.
		if (msg.what != MESSAGE_READER_STATE || msg.arg2 != ReaderCommand.ENABLE_SWIPE.ordinal()) {
			return;
		}
		AudioRecorderTask task = this.task_;
		String text = (String) msg.obj;
		switch (ReaderState.values()[msg.arg1]) {
		case RECORDING_CARD:
			// The reader is still waiting here; actual recording starts only once a swipe is
			// detected.
			this.state_ = State.STATE_WAITING_FOR_DEVICE;
			this.listener_.onWaitingForCardSwipe();
			break;
		case CARD_SWIPE_DETECTED:
			this.state_ = State.STATE_RECORDING;
			this.listener_.onCardSwipeDetected();
			break;
		case DECODING_CARD:
			this.state_ = State.STATE_DECODING;
			this.listener_.onDecodingStart();
			break;
		case DECODE_CARD_SUCCESS:
			this.state_ = State.STATE_IDLE;
			// The three tracks are joined into encTracks, and card fields A/B/C fill the
			// track-length arguments. The random number and cardholder name are passed as "".
			this.listener_.onDecodeCompleted(task.getCardHeader(), task.getKsn(),
					task.getTrack1Data() + task.getTrack2Data() + task.getTrack3Data(),
					task.getCardFieldA(), task.getCardFieldB(), task.getCardFieldC(), "",
					task.getCardNumber(), task.getExpirationDate(), "");
			break;
		case DECODE_CARD_FAIL:
			this.state_ = State.STATE_IDLE;
			// The mapping goes by name, so valueOf throws IllegalArgumentException if the task's
			// result name is not a DecodeResult constant.
			this.listener_.onDecodeError(DecodeResult.valueOf(task.getDecodeResult().name()));
			break;
		case TIMEOUT:
			this.state_ = State.STATE_IDLE;
			this.listener_.onTimeout();
			break;
		case INTERRUPTED:
			this.state_ = State.STATE_IDLE;
			this.listener_.onInterrupted();
			break;
		case NO_DEVICES_DETECTED:
			this.state_ = State.STATE_IDLE;
			this.listener_.onNoDeviceDetected();
			break;
		case FAIL_TO_START:
			this.state_ = State.STATE_IDLE;
			// FAIL_TO_START reports code -2, and the states below report -1.
			this.listener_.onError(-2, text);
			break;
		case ERROR:
		case CARD_SWIPE_ENABLED:
		case INVALID_WORKING_KEYS:
		case WORKING_KEYS_RECEIVE_FAILED:
			// 其他结束状态(刷卡指令不应收到的应答)按错误报告.
			this.state_ = State.STATE_IDLE;
			this.listener_.onError(-1, text);
			break;
		// Any other state leaves state_ unchanged and sends no callback.
		default:
			break;
		}
	}
}
