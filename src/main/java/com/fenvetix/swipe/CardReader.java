/*
 * Drives a headset-jack card reader through the fmsh AudioDevice: it powers the reader over the
 * audio channel, then either reads its KSN or waits for a card swipe, and reports results to a
 * ReaderListener. The device work lives in DecodeWorker, which runs on the caller's thread for
 * readKsn and on a new thread for start2, and shares state with the outer class through flags such
 * as powering, decoding, cancelRequested, timedOut and cardSwiped. Each outcome is queued by
 * postEvent and delivered, one event per Handler message, by dispatchEvent on the handler's looper
 * thread, so listener callbacks run there. Losing the headset, seen through the
 * audio-becoming-noisy broadcast or a polling timer, mutes the stream and stops an active session.
 * close unregisters the receiver, aborts the device and cancels the headset timer.
 */
package com.fenvetix.swipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.com.fmsh.DeviceException;
import cn.com.fmsh.cube.device.AudioDevice;
import cn.com.fmsh.cube.device.DeviceManager;
import cn.com.fmsh.util.Utility;
import com.fenvetix.receiver.Receiver;

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class CardReader extends BroadcastReceiver {

	public static enum DecodeError {
		DECODE_SWIPE_FAIL(1),
		DECODE_CRC_ERROR(2),
		DECODE_COMM_ERROR(3),
		DECODE_UNKNOWN_ERROR(4);
		private int code;
		DecodeError(int c) { this.code = c; }
	}

	/**
	 * Callbacks are invoked from dispatchEvent, so they run on the thread that owns the handler
	 * rather than on the decode thread.
	 */
	public interface ReaderListener {
		public void onCardSwipeDetected();
		public void onDecodingStart();
		public void onDecodeError(DecodeError error);
		public void onDecodeCompleted(String format, String randomNumber, String encTrack,
									  int keySerial, int keyVersion, int keyIndex, String trackTerminatorFlag,
									  String nonce, String cardNo, String cardMonth);
		public void onDevicePlugged();
		public void onDeviceUnplugged();
		public void onError(int errorCode, String message);
		public void onInterrupted();
		public void onNoDeviceDetected();
		public void onTimeout();
		public void onWaitingForCardSwipe();
		public void onWaitingForDevice();
	}

	/**
	 * dispatchEvent acts on every constant except EVENT_GetKsn, EVENT_GetCrc and EVENT_NULL; if
	 * one of those is queued, it is polled and dropped without a callback.
	 */
	public static enum ReaderEvent {
		EVENT_WaitingForDevice(0),
		EVENT_Plugged(1),
		EVENT_Unplugged(2),
		EVENT_NoDeviceDetected(3),
		EVENT_WaitingForCardSwipe(4),
		EVENT_CardSwipeDetected(5),
		EVENT_Interrupted(6),
		EVENT_Timeout(7),
		EVENT_DecodeCompleted(8),
		EVENT_DecodeError(9),
		EVENT_Error(10),
		EVENT_GetKsn(11),
		EVENT_GetCrc(12),
		EVENT_DecodingStart(13),
		EVENT_NULL(14);
		private int code;
		ReaderEvent(int c) { this.code=c; }
	}

	/**
	 * runDecodeLoop moves the state to STATE_WAITING_FOR_DEVICE and its cleanup puts it back to
	 * STATE_IDLE; start2 refuses to begin unless the state is idle.
	 */
	public static enum ReaderState {
		STATE_IDLE(1), STATE_WAITING_FOR_DEVICE(2), STATE_RECORDING(3), STATE_DECODING(4);
		private int code;
		ReaderState(int c) { this.code=c; }
	}

	private CardReader.ReaderState state = null;
	private CardReader.ReaderListener listener = null;
	private CardReader.DecodeWorker worker = null;
	/**
	 * FIFO of events waiting for delivery, guarded by eventLock; postEvent adds exactly one entry
	 * per Handler message, so each message delivers one event.
	 */
	private LinkedList<CardReader.ReaderEvent> pendingEvent = new LinkedList<CardReader.ReaderEvent>();
	private Context context = null;
	/**
	 * Guards headsetPlugged, which is written by broadcasts and the headset timer and read from
	 * the worker and handler threads.
	 */
	private Object plugLock = null;
	private Object eventLock = null;
	private boolean headsetPlugged = false;
	private boolean plugCheckEnabled = false;
	private String errorMessage = "";
	private int errorCode = 0;
	/**
	 * Selects what DecodeWorker does: MODE_LISTEN reads the KSN only, MODE_DECODE powers the
	 * reader and waits for a swipe.
	 */
	private int mode = -1;
	private String cardType = "";
	/**
	 * Set by checkDeviceReady to the first 16 hex digits of the reader's reply and cleared when
	 * the reader is unplugged or the KSN check fails.
	 */
	public String ksn = "";
	private String encryptedTrack = "";
	private int keyFlag = 0;
	private int keyVersion = 0;
	private int keyIndex = 0;
	private String nonce = "";
	private String maskedPan = "";
	private String expiryDate = "";
	private String extraData = "";
	public static int RESULT_NO_DEVICE = -1;
	public static int RESULT_FAIL_TO_START = -2;
	public static int RESULT_BUSY = -3;
	public static int MODE_LISTEN = 0;
	public static int MODE_DECODE = 1;
	int sampleRate = 48000;
	int outputSampleRate = 48000;
	/**
	 * cmdParamA and cmdParamB are placed into the track command header built by transceive.
	 */
	private byte cmdParamB = -122;
	private byte cmdParamA = 1;
	/**
	 * Subtracted from the stream's maximum volume while the reader is powered; a value larger than
	 * the maximum gives a negative volume.
	 */
	private int volumeOffset = 0;
	/**
	 * Passed to the device as the blocking read timeout while waiting for a swipe; transceive
	 * separately reports a timeout after about 29.5 seconds measured by elapsedTicks.
	 */
	private int decodeTimeoutMs = 30000;
	private Double swipeTimeoutSec = (double)(decodeTimeoutMs / 1000);
	private boolean decoding = false;
	private boolean powering = false;
	private boolean muted = false;
	private boolean timedOut = false;
	private TimerTask headsetTask = null;
	private Timer headsetTimer = null;
	private TimerTask elapsedTask = null;
	private Timer elapsedTimer = null;
	private Handler handler = null;
	private Looper looper = null;
	private int pollDelayMs = 200;
	private int swipeWindowMs = 250;
	private int gainLevel = 0;
	private String deviceParams = "";
	/**
	 * 3 is AudioManager.STREAM_MUSIC, the stream whose volume and mute state the reader drives.
	 */
	private int audioStream = 3;
	private int elapsedTicks = 0;
	private boolean cancelRequested = false;
	private boolean devicePowered = false;
	private boolean cardSwiped = false;
	/**
	 * Static, so these time stamps are shared by every CardReader instance in the process.
	 */
	static long lastStartMillis = 0L;
	static long lastStopMillis = 0L;

	/**
	 * Must run before any session: it builds the worker, which captures the current volume for
	 * later restore, sets up the event handler, loads per-model tuning and starts headset
	 * monitoring.
	 */
	public CardReader(Context ctx, CardReader.ReaderListener lsnr) {
		this.context = ctx;
		this.state = CardReader.ReaderState.STATE_IDLE;
		this.listener = lsnr;
		this.plugLock = new Object();
		this.eventLock = new Object();
		this.worker = new CardReader.DecodeWorker();
		this.looper = Looper.myLooper();
		// With no looper on the calling thread, a private LooperThread creates the handler;
		// otherwise the handler is bound to the calling thread.
		if (this.looper == null) {
			CardReader.LooperThread looperThread = new CardReader.LooperThread();
			looperThread.start();
		} else {
			this.initHandler();
		}

		String deviceModel = Build.MODEL;
		// Device parameters are loaded first because configure is called with gain -1, leaving
		// gainLevel for loadDeviceVolume to set.
		this.loadDeviceParams(deviceModel);
		this.loadDeviceVolume(deviceModel);
		this.context.registerReceiver(this, new IntentFilter("android.intent.action.HEADSET_PLUG"));
		this.context.registerReceiver(this, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
		this.startHeadsetMonitor();
	}

	public void onReceive(Context ctx, Intent intent) {
		if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
			// Only reacts during an active session and only once; the muted flag is cleared again
			// by the headset timer after the session ends.
			if ((this.powering || this.decoding) && !this.muted) {
				this.muted = true;
				this.setHeadsetPlugged(false);
				this.worker.audioManager.setStreamMute(this.audioStream, true);
				this.stop();
			}
		}

		// A state extra of 0 reports unplugged and 1 plugged; any other value, or no extra, is
		// ignored.
		if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					this.onHeadsetPlugChanged(false);
				}

				if (intent.getIntExtra("state", 0) == 1) {
					this.onHeadsetPlugChanged(true);
				}
			}
		}

	}

	/**
	 * Starts an asynchronous swipe session; failures are reported through the listener as an error
	 * event rather than returned.
	 */
	public void start2() {
		lastStartMillis = System.currentTimeMillis();

		try {
			int i = 0;
			int idleWait = 0;

			// Wait up to about one second for the reader to become idle
			while (this.state != CardReader.ReaderState.STATE_IDLE) {
				Thread.sleep(100L);
				++idleWait;
				if (idleWait > 10) {
					break;
				}
			}

			// Each wait loop sleeps at most 11 times 100 ms, so a busy reader delays the caller
			// about 1.1 s per loop before giving up.
			while(this.powering || this.decoding) {
				Thread.sleep(100L);
				++i;
				if (i > 10) {
					break;
				}
			}

			if (this.state != CardReader.ReaderState.STATE_IDLE || this.powering || this.decoding) {
				this.errorCode = RESULT_FAIL_TO_START;
				this.setError("ERROR_FAIL_TO_START");
				return;
			}

			this.mode = MODE_DECODE;
			// decoding is set before the thread starts so a second call sees the reader busy at
			// once.
			this.decoding = true;
			this.cancelRequested = false;
			Thread t = new Thread(this.worker);
			t.start();
		} catch (Exception e) {
			this.errorCode = RESULT_FAIL_TO_START;
			this.setError("ERROR_FAIL_TO_START");
		}
	}

	/**
	 * Only flags the cancel and makes the device give up its current wait; the worker's cleanup
	 * powers off and posts EVENT_Interrupted.
	 */
	public void stop() {
		this.cancelRequested = true;
		this.worker.abortDevice();
	}

	public void close() {
		this.context.unregisterReceiver(this);
		this.worker.abortDevice();
		this.headsetTimer.cancel();
		// The reader's own looper thread, started when it was made off a looper, ends too.
		if (this.looper == null) {
			this.handler.getLooper().quit();
		}
	}

	/**
	 * Runs the KSN check on the caller's thread and blocks until the reader has been powered,
	 * queried and powered off; returns an empty string when busy, on failure or when the KSN does
	 * not check out.
	 */
	public String readKsn() {
		lastStartMillis = System.currentTimeMillis();

		try {
			if (!this.powering && !this.decoding) {
				this.ksn = "";
				this.mode = MODE_LISTEN;
				this.cancelRequested = false;
				this.worker.runCycle();
				return this.ksn;
			} else {
				this.errorCode = RESULT_FAIL_TO_START;
				this.setError("ERROR_FAIL_TO_START");
				return "";
			}
		} catch (Exception e) {
			return "";
		}
	}

	public boolean isSupported() {
		return true;
	}

	public void setHeadsetPlugged(boolean plugged) {
		if (this.plugLock != null) {
			synchronized(this.plugLock) {
				this.headsetPlugged = plugged;
			}
		}

	}

	public boolean isHeadsetPlugged() {
		synchronized(this.plugLock) {
			return this.headsetPlugged;
		}
	}

	public CardReader.ReaderState getState() {
		return this.state;
	}

	/**
	 * When disabled, plug changes still update headsetPlugged but no Plugged or Unplugged events
	 * are posted.
	 */
	public void setPlugCheckEnabled(boolean enabled) {
		this.plugCheckEnabled = enabled;
	}

	public boolean isPlugCheckEnabled() {
		return this.plugCheckEnabled;
	}

	public void initHandler() {
		// The no-argument Handler binds to the looper of the thread calling initHandler; messages
		// carry no event themselves, only trigger a poll of pendingEvent.
		this.handler = new Handler() {
			public void handleMessage(Message message) {
				if (message.obj != null && CardReader.this.worker != null) {
					CardReader.this.dispatchEvent();
				}

			}
		};
	}

	/**
	 * After a one second delay the task runs every 5 ms, muting and stopping a session whose wired
	 * headset disappears, and unmuting once neither powering nor decoding is set.
	 */
	public void startHeadsetMonitor() {
		if (this.headsetTimer == null) {
			this.headsetTask = new TimerTask() {
				public void run() {
					if (CardReader.this.worker != null) {
						if (!CardReader.this.worker.audioManager.isWiredHeadsetOn() && (CardReader.this.powering || CardReader.this.decoding) && !CardReader.this.muted) {
							CardReader.this.muted = true;
							CardReader.this.setHeadsetPlugged(false);
							CardReader.this.worker.audioManager.setStreamMute(CardReader.this.audioStream, true);
							CardReader.this.stop();
						}

						if (CardReader.this.muted && !CardReader.this.powering && !CardReader.this.decoding) {
							CardReader.this.worker.audioManager.setStreamMute(CardReader.this.audioStream, false);
							CardReader.this.muted = false;
						}
					}

				}
			};
			this.headsetTimer = new Timer();
			this.headsetTimer.schedule(this.headsetTask, 1000L, 5L);
		}

	}

	/**
	 * Looks up the phone model in Receiver.DEVICE_PARAMS; any parse error is swallowed and leaves
	 * all defaults, since configure is only reached after every field parsed.
	 */
	public void loadDeviceParams(String deviceModel) {
		try {
			if (deviceModel.equals("")) {
				return;
			}

			int i = 0;
			int count = Receiver.DEVICE_PARAMS.length;

			for(i = 0; i < count && !Receiver.DEVICE_PARAMS[i][0].equals(deviceModel); ++i) {
			}

			if (i < count) {
				// Comma-separated list: five integers followed by the extra parameter string
				String Item = Receiver.DEVICE_PARAMS[i][1];
				int sampleRate = Integer.parseInt(Item.substring(0, Item.indexOf(",")));
				Item = Item.substring(Item.indexOf(",") + 1);
				int dacRate = Integer.parseInt(Item.substring(0, Item.indexOf(",")));
				Item = Item.substring(Item.indexOf(",") + 1);
				int powerOnDelay = Integer.parseInt(Item.substring(0, Item.indexOf(",")));
				Item = Item.substring(Item.indexOf(",") + 1);
				int swipeDelay = Integer.parseInt(Item.substring(0, Item.indexOf(",")));
				Item = Item.substring(Item.indexOf(",") + 1);
				int bufSize = Integer.parseInt(Item.substring(0, Item.indexOf(",")));
				this.configure(sampleRate, dacRate, powerOnDelay, swipeDelay, bufSize, -1, Item.substring(Item.indexOf(",") + 1));
				return;
			}
		} catch (Exception e) {
		}

	}

	public void loadDeviceVolume(String Item) {
		try {
			if (Item.equals("")) {
				return;
			}

			int i = 0;
			int count = Receiver.VOLUME_PARAMS.length;

			for(i = 0; i < count && !Receiver.VOLUME_PARAMS[i][0].equals(Item); ++i) {
			}

			if (i < count) {
				this.gainLevel = Integer.parseInt(Receiver.VOLUME_PARAMS[i][1]);
				return;
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Values outside each accepted range are ignored and leave the current setting; the extra
	 * parameter string is always replaced.
	 */
	public void configure(int sampleRate, int dacRate, int powerOnDelay, int swipeDelay, int bufSize, int gainLevel, String deviceExtParams) {
		if (sampleRate >= 8000 && sampleRate <= 48000) {
			this.sampleRate = sampleRate;
		}

		if (dacRate >= 8000 && dacRate <= 48000) {
			this.outputSampleRate = dacRate;
		}

		if (powerOnDelay >= 0) {
			this.volumeOffset = powerOnDelay;
		}

		if (swipeDelay > 0 && swipeDelay < 1000) {
			this.pollDelayMs = swipeDelay;
		}

		if (bufSize > 0 && bufSize < 1000) {
			this.swipeWindowMs = bufSize;
		}

		if (gainLevel >= 0 && gainLevel < 100) {
			this.gainLevel = gainLevel;
		}

		this.deviceParams = deviceExtParams;
	}

	public void onHeadsetPlugChanged(boolean plugged) {
		if (this.plugLock != null) {
			synchronized(this.plugLock) {
				this.headsetPlugged = plugged;
			}

			// Plugged and Unplugged events are posted after headsetPlugged is updated so
			// dispatchEvent can re-read the current state.
			if (this.plugCheckEnabled && this.worker != null) {
				if (this.headsetPlugged) {
					this.postEvent(ReaderEvent.EVENT_Plugged);
				} else {
					this.postEvent(ReaderEvent.EVENT_Unplugged);
				}
			}
		}

	}

	private void postEvent(CardReader.ReaderEvent event) {
		if (this.eventLock != null) {
			synchronized(this.eventLock) {
				this.pendingEvent.add(event);
				Message message = Message.obtain();
				message.obj = "event";
				this.handler.sendMessage(message);
			}

		}
	}

	/**
	 * Delivers the oldest queued event; the queue is polled under eventLock but the listener is
	 * called outside it, so callbacks may post further events without blocking.
	 */
	protected void dispatchEvent() {
		if (this.eventLock != null) {
			CardReader.ReaderEvent Event = null;
			synchronized(this.eventLock) {
				Event = this.pendingEvent.poll();
			}

			if (Event != null) {
				switch(Event) {
					case EVENT_WaitingForDevice: {
						this.listener.onWaitingForDevice();
						break;
					}
					case EVENT_Plugged: {
						// The 500 ms pause on the handler thread lets a brief plug bounce settle;
						// onDevicePlugged fires only if the headset is still reported plugged
						// afterwards.
						try {
							Thread.sleep(500L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						if (this.isHeadsetPlugged()) {
							this.listener.onDevicePlugged();
						}
						break;
					}
					case EVENT_Unplugged: {
						this.ksn = "";
						this.listener.onDeviceUnplugged();
						// An unplug during a running session also queues EVENT_Interrupted,
						// delivered on a later message.
						if (this.decoding || this.powering) {
							this.postEvent(ReaderEvent.EVENT_Interrupted);
						}
						break;
					}
					case EVENT_NoDeviceDetected: {
						this.listener.onNoDeviceDetected();
						break;
					}
					case EVENT_WaitingForCardSwipe: {
						if (this.isHeadsetPlugged()) {
							this.listener.onWaitingForCardSwipe();
						}
						break;
					}
					case EVENT_CardSwipeDetected: {
						this.listener.onCardSwipeDetected();
						break;
					}
					case EVENT_Interrupted: {
						this.listener.onInterrupted();
						break;
					}
					case EVENT_Timeout: {
						this.listener.onTimeout();
						break;
					}
					case EVENT_DecodeCompleted: {
						// Arguments are passed in this order: cardType, ksn, encryptedTrack,
						// keyFlag, keyVersion, keyIndex, nonce, maskedPan, expiryDate, extraData.
						this.listener.onDecodeCompleted(this.cardType, this.ksn, this.encryptedTrack, this.keyFlag, this.keyVersion, this.keyIndex, this.nonce, this.maskedPan, this.expiryDate, this.extraData);
						break;
					}
					case EVENT_DecodeError: {
						// Every queued decode error is reported as DECODE_SWIPE_FAIL.
						this.listener.onDecodeError(DecodeError.DECODE_SWIPE_FAIL);
						break;
					}
					case EVENT_Error: {
						this.listener.onError(this.errorCode, this.errorMessage);
						break;
					}
					case EVENT_DecodingStart: {
						this.listener.onDecodingStart();
					}
				
				}
			}

		}
	}

	private void setError(String errorString) {
		if (errorString.contains("")) {
			this.errorMessage = "";
			this.postEvent(ReaderEvent.EVENT_Error);
		} else if (errorString.contains("")) {
			this.errorMessage = "";
			this.postEvent(ReaderEvent.EVENT_DecodeError);
		} else if (errorString.contains("")) {
			this.errorMessage = "";
			this.postEvent(ReaderEvent.EVENT_Error);
		} else if (errorString.contains("")) {
			this.errorMessage = "";
			this.postEvent(ReaderEvent.EVENT_Error);
		} else if (errorString.contains("")) {
			this.errorMessage = "读第三磁道出错，请注意刷卡手势";
			this.postEvent(ReaderEvent.EVENT_Error);
		} else {
			this.errorMessage = errorString;
			this.postEvent(ReaderEvent.EVENT_Error);
		}

	}

	/**
	 * Counts half-second ticks from zero; only one timer exists at a time because a second call
	 * finds elapsedTimer already set.
	 */
	private void startElapsedTimer() {
		if (this.elapsedTimer == null) {
			this.elapsedTask = new TimerTask() {
				public void run() {
					CardReader.this.elapsedTicks++;
				}
			};
			this.elapsedTimer = new Timer();
			this.elapsedTimer.schedule(this.elapsedTask, 0L, 500L);
		}

	}

	private void stopElapsedTimer() {
		if (this.elapsedTimer != null) {
			this.elapsedTimer.cancel();
			this.elapsedTimer = null;
			// The tick count is reset only when a timer was running, so the next session starts
			// counting from zero.
			this.elapsedTicks = 0;
		}

	}

	/**
	 * Writes two upper-case hex digits per byte; digits 0 to 9 are appended as numbers. Example:
	 * 0x3C becomes "3C".
	 */
	private String toHexString(byte[] b) {
		StringBuffer buffer = new StringBuffer(b.length * 2);
		char[] Digit = new char[]{'A', 'B', 'C', 'D', 'E', 'F'};

		for(int n = 0; n < b.length; ++n) {
			if ((b[n] & 240) >> 4 <= 9) {
				buffer.append((byte)((b[n] & 240) >> 4));
			} else {
				buffer.append(Digit[((b[n] & 240) >> 4) - 10]);
			}

			if ((b[n] & 15) <= 9) {
				buffer.append((byte)(b[n] & 15));
			} else {
				buffer.append(Digit[(b[n] & 15) - 10]);
			}
		}

		return buffer.toString();
	}

	/**
	 * Holds the audio device and AudioManager and performs the blocking power, query and swipe
	 * sequences, mutating the outer reader's flags and result fields.
	 */
	class DecodeWorker implements Runnable {
		private int savedVolume = 0;
		private int maxVolume = 0;
		protected AudioDevice device = null;
		private AudioManager audioManager = null;

		public DecodeWorker() {
			this.audioManager = (AudioManager) CardReader.this.context.getSystemService("audio");
			this.maxVolume = this.audioManager.getStreamMaxVolume(CardReader.this.audioStream);
			// The volume read here is what restoreVolume writes back after each session, even if
			// the user changed it later.
			this.savedVolume = this.audioManager.getStreamVolume(CardReader.this.audioStream);
			this.device = DeviceManager.getInstance().getDevice();
		}

		public void run() {
			if (CardReader.this.mode == CardReader.MODE_LISTEN) {
				this.runPowerSession();
			}

			if (CardReader.this.mode == CardReader.MODE_DECODE) {
				this.runDecodeLoop();
			}

		}

		/**
		 * Same dispatch as run, used by readKsn to run the session on the calling thread.
		 */
		public void runCycle() {
			if (CardReader.this.mode == CardReader.MODE_LISTEN) {
				this.runPowerSession();
			}

			if (CardReader.this.mode == CardReader.MODE_DECODE) {
				this.runDecodeLoop();
			}

		}

		/**
		 * Returns -1 without touching the device when it is missing or already powered;
		 * devicePowered becomes true only for a non-negative result.
		 */
		private int powerOnDevice() throws DeviceException {
			int ret = -1;
			if (this.device != null && !CardReader.this.devicePowered) {
				this.prepareAudio();
				ret = this.device.powerOn(CardReader.this.sampleRate, CardReader.this.outputSampleRate, CardReader.this.gainLevel, CardReader.this.pollDelayMs, CardReader.this.audioStream, CardReader.this.context, CardReader.this.swipeWindowMs, CardReader.this.deviceParams);
				// The decode volume, maximum minus volumeOffset (e.g. 15 - 2 = 13), is set both
				// before and after powerOn.
				this.applyDecodeVolume();
				if (ret >= 0) {
					CardReader.this.devicePowered = true;
				}
			}

			return ret;
		}

		private void powerOffDevice(boolean trackSwipe) throws DeviceException {
			if (this.device != null && CardReader.this.devicePowered) {
				this.restoreVolume();
				if (trackSwipe) {
					this.device.powerOff(true);
				} else {
					this.device.powerOff(false);
				}

				CardReader.this.devicePowered = false;
			}

		}

		private void sendCancelCommand() throws DeviceException {
			boolean pluggedIn = CardReader.this.isHeadsetPlugged();
			// The cancel command is only sent while the headset is reported plugged and the device
			// is powered.
			if (this.device != null && pluggedIn && CardReader.this.devicePowered) {
				byte[] sendData = new byte[]{-31, 3, 2, 0};
				this.device.sendCommand(sendData, 3000);
			}

		}

		/**
		 * Calls giveUp up to five times, 10 ms apart, stopping early once neither powering nor
		 * decoding is set; device errors are ignored.
		 */
		public void abortDevice() {
			AudioDevice device1 = this.device;

			try {
				if (device1 != null) {
					int i = 0;

					do {
						if (!CardReader.this.powering && !CardReader.this.decoding) {
							break;
						}

						this.device.giveUp();

						try {
							Thread.sleep(10L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						++i;
					} while(i <= 4);
				}
			} catch (DeviceException e) {
			}

		}

		/**
		 * The finally block always powers off, clears powering and cancelRequested, and keeps ksn
		 * only when it passed the check, so readKsn returns either a checked KSN or an empty
		 * string.
		 */
		public void runPowerSession() {
			CardReader.this.powering = true;

			boolean  ksnDetected = false;
			try {
				int ret = this.powerOnDevice();
				if (ret < 0) {
					CardReader.this.errorCode = RESULT_FAIL_TO_START;
					CardReader.this.setError("ERROR_FAIL_TO_START");
				} else {
					ksnDetected = this.checkDeviceReady();
				}
			} catch (DeviceException e) {
				e.printStackTrace();
			} finally {
				try {
					this.powerOffDevice(false);
				} catch (DeviceException e) {
					e.printStackTrace();
				}

				CardReader.this.powering = false;
				CardReader.this.cancelRequested = false;
				if (!ksnDetected) {
					CardReader.this.ksn = "";
				}

				CardReader.lastStopMillis = System.currentTimeMillis();
			}

		}

		// Reads the KSN; a valid one starts with "CBC3", otherwise the query is retried once
		private boolean checkDeviceReady() throws DeviceException {
			boolean ksnDetected = false;
			byte[] sendData = new byte[0];
			byte[] decdata = this.device.sendCommand(sendData, 3000);
			if (decdata != null && decdata.length != 2) {
				if (!Utility.isResponseOk(decdata)) {
					ksnDetected = false;
				} else {
					if (decdata.length < 8) {
						ksnDetected = false;
					} else {
						CardReader.this.ksn = Utility.toHexString(decdata).substring(0, 16);
						if (!CardReader.this.ksn.substring(0, 4).equals("CBC3") && !CardReader.this.ksn.substring(0, 4).equals("cbc3")) {
							sendData = new byte[0];
							decdata = this.device.sendCommand(sendData, 3000);
							sendData = new byte[0];
							decdata = this.device.sendCommand(sendData, 3000);
							if (decdata != null && decdata.length != 2) {
								if (!Utility.isResponseOk(decdata)) {
									ksnDetected = false;
								} else {
									if (decdata.length < 8) {
										ksnDetected = false;
									} else {
										CardReader.this.ksn = Utility.toHexString(decdata).substring(0, 16);
										if (CardReader.this.ksn.substring(0, 4).equals("CBC3") || CardReader.this.ksn.substring(0, 4).equals("cbc3")) {
											ksnDetected = true;
										}
									}
								}
							} else {
								ksnDetected = false;
							}
						} else {
							ksnDetected = true;
						}
					}
				}
			} else {
				ksnDetected = false;
			}

			return ksnDetected;
		}

		/**
		 * A cancel requested before power-on ends the session without touching the device;
		 * otherwise the finally block powers off, returns to idle and posts exactly one outcome:
		 * DecodeCompleted, DecodeError, or Interrupted when cancelled, and nothing extra after a
		 * timeout.
		 */
		public void runDecodeLoop() {
			CardReader.this.state = CardReader.ReaderState.STATE_WAITING_FOR_DEVICE;
			CardReader.this.postEvent(ReaderEvent.EVENT_WaitingForDevice);
			boolean ksnDetected = false;
			if (CardReader.this.cancelRequested) {
				CardReader.this.cancelRequested = false;
				CardReader.this.decoding = false;
				CardReader.this.state = CardReader.ReaderState.STATE_IDLE;
				CardReader.this.postEvent(ReaderEvent.EVENT_Interrupted);
			} else {
				try {
					int ret = this.powerOnDevice();
					if (ret < 0) {
						CardReader.this.errorCode = RESULT_FAIL_TO_START;
						CardReader.this.setError("ERROR_FAIL_TO_START");
					} else {
						if (CardReader.this.cancelRequested) {
							return;
						}

						// ksnDetected here holds whether decodeCard produced card data, which
						// decides between DecodeCompleted and DecodeError.
						ksnDetected = this.decodeCard(CardReader.this.cmdParamA, CardReader.this.cmdParamB, CardReader.this.decodeTimeoutMs);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return;
				} finally {
					try {
						// After a timeout, or a cancel once swiping had begun, the device is told to stop first
						if (!CardReader.this.timedOut && (!CardReader.this.cancelRequested || !CardReader.this.cardSwiped)) {
							this.powerOffDevice(false);
						} else {
							this.sendCancelCommand();
							this.powerOffDevice(false);
						}

						CardReader.this.decoding = false;
						CardReader.this.state = ReaderState.STATE_IDLE;
						if (!CardReader.this.timedOut && !CardReader.this.cancelRequested) {
							if (!ksnDetected) {
								CardReader.this.postEvent(ReaderEvent.EVENT_DecodeError);
							} else {
								CardReader.this.postEvent(ReaderEvent.EVENT_DecodeCompleted);
							}
						}

						if (CardReader.this.cancelRequested) {
							CardReader.this.postEvent(ReaderEvent.EVENT_Interrupted);
						}

						// These flags are reset last so the next session starts clean; the outcome
						// checks above must read them first.
						CardReader.this.timedOut = false;
						CardReader.this.cancelRequested = false;
						CardReader.this.cardSwiped = false;
					} catch (DeviceException e) {
						e.printStackTrace();
					}

				}
			}

		}

		/**
		 * Example reply hex "6222021234" + "2512" + ...: maskedPan becomes "622202******1234" and
		 * expiryDate "25/12"; bytes 7 and 8 give keyVersion and keyIndex as signed values, and the
		 * hex from byte 9 on is the encrypted track.
		 */
		private boolean decodeCard(byte paramA, byte paramB, int swipeWaitMs) throws Exception {
			CardReader.this.nonce = this.generateRandomString();
			byte[] accBuffer = this.transceive(paramA, paramB, Utility.hexToBytes(CardReader.this.nonce), swipeWaitMs);
			if (accBuffer != null) {
				String Item;
				Item = toHexString(accBuffer);
				// DecodingStart is posted as soon as data arrives, before the length check, so it
				// may be followed by a decode error.
				CardReader.this.postEvent(ReaderEvent.EVENT_DecodingStart);
				int length = Item.length();
				if (length < 18) {
					return false;
				}

				CardReader.this.encryptedTrack = Item.substring(18);
				CardReader.this.keyFlag = 0;
				CardReader.this.keyVersion = accBuffer[7];
				CardReader.this.keyIndex = accBuffer[8];
				CardReader.this.cardType = "99";
				StringBuffer buffer = new StringBuffer("");
				String temp = Item.substring(0, 6);
				buffer.append(temp);
				temp = Item.substring(6, 10);
				buffer.append("******");
				buffer.append(temp);
				CardReader.this.maskedPan = buffer.toString();
				buffer = new StringBuffer("");
				temp = Item.substring(10, 12);
				buffer.append(temp + "/");
				temp = Item.substring(12, 14);
				buffer.append(temp);
				CardReader.this.expiryDate = buffer.toString();
				return true;
			}

			return false;
		}

		/**
		 * Sends a six-byte header followed by the 8-byte nonce, then waits for the swipe reply and
		 * returns it without its last two bytes, or null on cancel, device error, timeout or a bad
		 * reply.
		 */
		private byte[] transceive(byte paramA, byte paramB, byte[] paramC, int readTimeoutMs) throws Exception {
			byte[] recvBuffer = null;
			byte[] recData = null;
			byte[] trackCmd = new byte[]{-31, 2, paramB, 3, 9, paramA};
			byte[] sendBuffer = Utility.concat(trackCmd, paramC);
			if (CardReader.this.cancelRequested) {
				return null;
			}

			this.device.sendThenRecv(sendBuffer, 0, 0);
			int ret = this.device.getLastError();
			if (ret < 0) {
				// A negative device error on the first exchange is treated as a cancel, so the
				// session ends with EVENT_Interrupted.
				CardReader.this.cancelRequested = true;
			} else {
				if (ret == 0) {
					// Set once the reader accepted the command, before any card is read; a later
					// cancel then sends the cancel command during cleanup.
					CardReader.this.cardSwiped = true;
					CardReader.lastStopMillis = System.currentTimeMillis();
					CardReader.this.startElapsedTimer();
					CardReader.this.postEvent(ReaderEvent.EVENT_WaitingForCardSwipe);
					recvBuffer = this.device.sendThenRecv((byte[])null, 1, readTimeoutMs);
				}

				ret = this.device.getLastError();
				if (ret < 0) {
					CardReader.this.stopElapsedTimer();
				} else if (ret == 0 && CardReader.this.elapsedTicks > 58) {
					// elapsedTicks advances every 500 ms
					CardReader.this.postEvent(ReaderEvent.EVENT_Timeout);
					CardReader.this.timedOut = true;
					CardReader.this.stopElapsedTimer();
				} else {
					CardReader.this.stopElapsedTimer();
					if (Utility.isResponseOk(recvBuffer) && recvBuffer.length != 2) {
						CardReader.this.postEvent(ReaderEvent.EVENT_CardSwipeDetected);
						recData = Utility.copyOf(recvBuffer, recvBuffer.length - 2);
					}
				}
			}

			return recData;
		}

		// Builds a 16-character string of hex digits
		private String generateRandomString() {
			Random random = new SecureRandom();

			String randomString;
			// Each pass adds one character, a digit 0-9 or a letter A-F, so the result always
			// converts to exactly 8 bytes for the swipe command.
			for(randomString = ""; randomString.length() < 16; ) {
				char i;
				if (random.nextInt() % 2 == 1) {
					i = (char)(48 + Math.abs(random.nextInt()) % 10);
				} else {
					i = (char)(65 + Math.abs(random.nextInt()) % 6);
				}
				randomString = randomString + Character.toString(i);
			}

			return randomString;
		}

		protected void prepareAudio() {
			if (this.audioManager != null) {
				this.audioManager.setStreamMute(CardReader.this.audioStream, false);
				this.audioManager.setStreamVolume(CardReader.this.audioStream, this.maxVolume - CardReader.this.volumeOffset, 0);
			}

		}

		protected void applyDecodeVolume() {
			if (this.audioManager != null) {
				this.audioManager.setStreamVolume(CardReader.this.audioStream, this.maxVolume - CardReader.this.volumeOffset, 0);
			}

		}

		protected void restoreVolume() {
			if (this.audioManager != null) {
				this.audioManager.setStreamVolume(CardReader.this.audioStream, this.savedVolume, 0);
			}

		}
	}

	/**
	 * Supplies a looper when the reader is built on a thread without one; the loop runs until
	 * close quits it.
	 */
	class LooperThread extends Thread {
		public void run() {
			Looper.prepare();
			CardReader.this.handler = new Handler() {
				public void handleMessage(Message message) {
					if (message.obj != null && CardReader.this.worker != null) {
						CardReader.this.dispatchEvent();
					}

				}
			};
			Looper.loop();
		}
	}
}
