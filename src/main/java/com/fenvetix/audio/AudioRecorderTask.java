/*
 * Runs one audio exchange with the card reader on its own thread. start() sets the music volume,
 * opens a mono 16-bit AudioRecord and an 8-bit stereo AudioTrack, plays the encoded command on a
 * PlaybackTask thread and then runs recordLoop. The loop reads 20 ms frames, filters them and uses
 * frame energy to detect a reply. It keeps the frames around the detection and passes them to
 * decodeFrames, which runs AudioDecoder and stores the parsed fields for the getters. Each state
 * is sent to the handler through notifyState, and finishWithState releases the audio and restores
 * the volume. Frame counters and buffers are static fields, shared by all instances.
 */
package com.fenvetix.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;

import com.fenvetix.audio.AudioDecoder.CardFormat;
import com.fenvetix.audio.CommandEncoder.ReaderCommand;
import com.fenvetix.audio.result.DecodeResult;

/**
 * 读卡器录制相关音频.
 * 
 */
final class AudioRecorderTask implements Runnable {
	
	/** 读卡器录制状态. */
	enum ReaderState {
		/** 闲置状态. */
		IDLE,
		/** 录制无法启动. */
		FAIL_TO_START,
		/** 录制错误. */
		ERROR,
		/** 录制被中断. */
		INTERRUPTED,
		/** 录制超时. */
		TIMEOUT,
		/** 未检测到刷卡设备. */
		NO_DEVICES_DETECTED,
		/** 未检测到软件版本号. */
		NO_FIRMWARE_VERSION_DETECTED,
		/** 未检测到电池电压. */
		NO_BATTERY_VOLTAGE_DETECTED,
		/** 未检测到KSN. */
		NO_KSN_DETECTED,
		/** 正在录制版本信息. */
		RECORDING_INFO,
		/** 正在录制KSN. */
		RECORDING_KSN,
		/** 正在录制刷卡信息. */
		RECORDING_CARD,
		/** 正在录制PIN结果. */
		RECORDING_PIN,
		/** 正在录制EPB结果. */
		RECORDING_EPB,
		/** 检测到刷卡允许命令返回. */
		CARD_SWIPE_ENABLED,
		/** 发送工作密钥时工作密钥不正确. */
		INVALID_WORKING_KEYS,
		/** 发送工作密钥时工作密钥接收失败. */
		WORKING_KEYS_RECEIVE_FAILED,
		/** 检测到刷卡信息. */
		CARD_SWIPE_DETECTED,
		/** 检测到EPB. */
		EPB_DETECTED,
		/** 正在解码版本信息. */
		DECODING_INFO,
		/** 正在解码KSN. */
		DECODING_KSN,
		/** 正在解码刷卡信息. */
		DECODING_CARD,
		/** 正在解码PIN结果. */
		DECODING_PIN,
		/** 正在解码EPB. */
		DECODING_EPB,
		/** 固件版本信息解码成功. */
		DECODE_FIRMWARE_VERSION_SUCCESS,
		/** 电池电压信息解码成功. */
		DECODE_BATTERY_VOLTAGE_SUCCESS,
		/** KSN解码成功. */
		DECODE_KSN_SUCCESS,
		/** 刷卡信息解码成功. */
		DECODE_CARD_SUCCESS,
		/** PIN解码成功. */
		DECODE_PIN_SUCCESS,
		/** EPB解码成功. */
		DECODE_EPB_SUCCESS,
		/** 软件版本信息解码失败. */
		DECODE_FIRMWARE_VERSION_FAIL,
		/** 电池电压信息解码失败. */
		DECODE_BATTERY_VOLTAGE_FAIL,
		/** KSN解码失败. */
		DECODE_KSN_FAIL,
		/** 刷卡信息解码失败. */
		DECODE_CARD_FAIL,
		/** PIN解码失败. */
		DECODE_PIN_FAIL,
		/** EPB解码失败. */
		DECODE_EPB_FAIL
	}

	/** 缓冲区数量. */
	private static final int PREBUFFER_NUM = 2;

	/** 超时时间的附加秒数. */
	private static final int RECORDING_TIMEOUT = 2;
	
	/** 音频帧长度(44100/50). */
	private static final int FRAME_SIZE = 882;
	
	// 数据缓冲区.
	/** 前置缓冲区. */
	private static short[][] preBuffers = null;
	/**
	 * Number of filled preBuffers slots, from 0 to PREBUFFER_NUM.
	 */
	private static int preBufferCount = 0;
	/** 检测到信号后需要录制的帧数. */
	private static int preambleFrames = 0;
	/** 超时帧数. */
	private static int timeoutFrames = 0;
	
	// 录制数据.
	/** 当前帧. */
	private static int frameCount = 0;
	/** 检测到刷卡信息后的帧计数. */
	private static int framesAfterSignal = 0;
	/** 上次重发工作密钥到现在的帧数. */
	private static int framesSinceReset = 0;
	/** 录制的帧数据. */
	private static short[][] recordedFrames = null;
	/** 录制的帧数. */
	private static int recordedCount = 0;
	/** 检测到刷卡信息. */
	private static boolean signalDetected = false;
	
	// 录制, 播放相关变量.
	private static final int PLAYING_FRAMERATE = 44100;
	private static final int RECORDING_FRAMERATE = 44100;
	/**
	 * The minimum track buffer for 44.1 kHz 8-bit stereo, computed once at class load; it sizes
	 * the track and is also PlaybackTask's write chunk.
	 */
	private static int bufferSize = AudioTrack.getMinBufferSize(PLAYING_FRAMERATE, 
	        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
	
	// 跟读卡器通信的Handler.
	private Handler handler;
	// 上下文环境.
	private Context context;
	// 录制指令：
	private ReaderCommand command;
	/** 超时的帧数. */
	private int baseTimeoutFrames;
	// 是否正在录制.
	private boolean running;
	// 录制状态.
	private ReaderState state;
	// 指令类型.
	private boolean firmwareQuery;
	/**
	 * These flags pick the preamble and timeout lengths and which state a timeout reports.
	 */
	private boolean ksnQuery;
	private boolean swipeQuery;
	// 音量管理，用于调节音量.
	private AudioManager audioManager;
	// 原始音量.
	private int savedVolume;
	// 目标音量.
	private int targetVolume;
	
	/**
	 * 构造读卡器录制任务.
	 * @param handler handler.
	 * @param context 上下文环境.
	 * @param command 请求指令.
	 * @param timeout 录制超时时间（秒）.
	 * @param volume 播放音量.
	 * @param encrypted 是否加密支持.
	 * @param useAdvancedSecurity 高级安全.
	 */
	public AudioRecorderTask(Handler handler, Context context, ReaderCommand command, 
			double timeout, int volume, boolean encrypted, boolean useAdvancedSecurity) {
		this.handler = handler;
		this.context = context;
		this.command = command;
		// 超时帧数，每秒50帧.
		this.baseTimeoutFrames = (int)((RECORDING_TIMEOUT+timeout)*50);
		this.running = false;
		this.state = ReaderState.IDLE;
		this.firmwareQuery = (this.command == ReaderCommand.GET_FIRMWARE_VERSION || 
				this.command == ReaderCommand.GET_BATTERY_VOLTAGE);
		this.ksnQuery = (this.command == ReaderCommand.GET_KSN ||
				this.command == ReaderCommand.GET_KSN_BLOCKED ||
				this.command == ReaderCommand.GET_KSN_BY_COMMAND);
		// ENABLE_SWIPE_WITH_PIN counts as a swipe query, so its PIN and EPB stages share the swipe
		// paths.
		this.swipeQuery = (this.command == ReaderCommand.ENABLE_SWIPE ||
				this.command == ReaderCommand.ENABLE_SWIPE_WITH_WK ||
				this.command == ReaderCommand.ENABLE_SWIPE_WITH_PIN);
		// 初始化音频播放需要的变量.
		Object service = this.context.getSystemService(Context.AUDIO_SERVICE);
		this.audioManager = (AudioManager)service;
		// 获取音量，并作为最终录制设备需要还原的音量.
		this.savedVolume = this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		this.targetVolume = volume;
		// Both flags are passed into every CommandEncoder.encodeCommand call in start().
		this.encrypted = encrypted; 
		this.useAdvancedSecurity = useAdvancedSecurity;
	}
	
	/**
	 * 停止录制.
	 */
	final void stop() {
		// This only clears the flag and marks INTERRUPTED. recordLoop sees it after its current
		// read or decode and reports it through finishWithState.
		this.running = false;
		this.state = ReaderState.INTERRUPTED;
	}
	
	@Override
	public final void run() { this.start(); }
	
	/**
	 * 开始录制.
	 */
	public final void start() {
		boolean success = true;
		this.running = true;
		// -19 is Android's urgent-audio thread priority.
		android.os.Process.setThreadPriority(-19);
		if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != this.targetVolume)
		{
			this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
					this.targetVolume, AudioManager.FLAG_VIBRATE);
			
		}
		// 初始化录制音频.
		if(audioRecord != null)
		{
			audioRecord.stop();
			audioRecord.release();
		}
		// The buffer size is RECORDING_FRAMERATE bytes, which for 16-bit mono is 22050 samples, or
		// half a second of audio.
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 
				RECORDING_FRAMERATE, 
				AudioFormat.CHANNEL_CONFIGURATION_MONO, 
				AudioFormat.ENCODING_PCM_16BIT,
				RECORDING_FRAMERATE);
		if(success)
		{
			success = (audioRecord != null);
			// A record that did not initialize is released and reported as FAIL_TO_START.
			if(audioRecord != null && audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED)
			{
				audioRecord.release(); audioRecord = null; success = false;
			}
			// Each later stage runs only while success holds, so the first failure is reported
			// once and nothing after it starts.
			if(success == false)
			{
				this.finishWithState(ReaderState.FAIL_TO_START, "Failed to start recording.");
			}
		}
		
		// 初始化播放音频.
        if (success) {
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
            }
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
					PLAYING_FRAMERATE, 
					AudioFormat.CHANNEL_OUT_STEREO, 
					AudioFormat.ENCODING_PCM_8BIT,
					bufferSize, AudioTrack.MODE_STREAM);
            audioTrack.setStereoVolume(1.0f, 1.0f);
            // Check audio track
            success = (audioTrack != null);
            if (audioTrack != null
					&& audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
				audioTrack.release();
				audioTrack = null;
				success = false;
			}
            if (success == false) {
				this.finishWithState(ReaderState.FAIL_TO_START,
						"Failed to start recording.");
			}	
		}
		
		// 生成并播放指令音频.
		if (success) {
			// For PIN mode the plain ENABLE_SWIPE command is played now; the PIN_ENTRY audio is
			// encoded too but is played only after a card has been decoded.
			if (this.command == ReaderCommand.ENABLE_SWIPE_WITH_PIN) {
				/*
				 * 打开刷卡和PIN.
				 * 1、生成打开刷卡指令.
				 * 2、生成PIN录制指令.
				 */
				this.commandAudio = CommandEncoder.encodeCommand(ReaderCommand.ENABLE_SWIPE, this.encrypted, this.useAdvancedSecurity);
				this.pinCommandAudio = CommandEncoder.encodeCommand(ReaderCommand.PIN_ENTRY, this.encrypted, this.useAdvancedSecurity);
			} else if (this.command == ReaderCommand.ENABLE_SWIPE_WITH_WK) {
				/*
				 * 打开刷卡，并下载工作密钥.
				 */
				this.commandAudio = CommandEncoder.encodeWorkingKeyCommand(this.command, this.useAdvancedSecurity,
						this.workingKeyIndex, this.workingKeyNames, this.workingKeyValues);
			} else {
				this.commandAudio = CommandEncoder.encodeCommand(this.command, this.encrypted, this.useAdvancedSecurity);
			}
			// LG-P970上播放前等待100毫秒.
			String deviceType = android.os.Build.MODEL;
			// On one device model playback starts after a 100 ms pause.
			if (deviceType.equalsIgnoreCase("LG-P970") == true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// startPlayback fails only when the track is not initialized.
			success = this.startPlayback(commandAudio);
			if(success == false)
			{
				finishWithState(ReaderState.FAIL_TO_START, "Failed to start recording.");
			}
		}
		
		// 开始录制并进入录制循环.
        if (success == true) {
            if (audioRecord == null
            		|| audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
				success = false;
			} else {
				// Playback is already running on its own thread, so the recording also picks up
				// the command's own audio; decodeAudio skips frames that do not begin with the
				// reply sync byte.
				this.audioRecord.startRecording();
			}
            if (success == false) {
				this.finishWithState(ReaderState.FAIL_TO_START,
						"Failed to start recording.");
			} else {
				this.recordLoop();
			}
		}
	}
	
	// 清空缓冲区.
	private static void resetPrerolls() {
		// Clears the static preroll slots so that no frame from an earlier round is copied ahead
		// of a new detection.
		if (preBuffers != null) {
			for (int i = 0; i < PREBUFFER_NUM; i++) { preBuffers[i] = null; }
		}
		preBufferCount = 0;
	}
	
	// 清空录制的缓冲区.
	private void resetRecordingBuffers() {
		AudioRecorderTask.resetPrerolls();
		framesAfterSignal = 0;
		// Capacity is preambleFrames + 3: up to two prerolls, the detection frame and
		// preambleFrames more. Callers therefore change preambleFrames before calling this.
		recordedFrames = new short[(preambleFrames + 2) + 1][FRAME_SIZE];
		recordedCount = 0;
		signalDetected = false;
	}
	
	private void recordLoop() {
		short[] buffer = new short[FRAME_SIZE];
		short[] lastBuffer = new short[buffer.length];
		short[] filterHist = new short[4];
		double[] filterBuffer = new double[buffer.length];
		double[] filterHist2 = new double[4];
		
		// Init filter.
		System.arraycopy(buffer, 0, lastBuffer, 0, buffer.length);
		// The input is the all-zero buffer, so this first pass leaves both filter histories at
		// zero.
		AudioRecorderTask.applyFilter(PREBUFFER_NUM, lastBuffer, filterHist, 
				filterBuffer, filterHist2, FRAME_SIZE);
		System.arraycopy(lastBuffer, lastBuffer.length - 4, filterHist, 0, 4);
		System.arraycopy(filterBuffer, filterBuffer.length - 4, filterHist2, 0, 4);
		
		preBuffers = new short[PREBUFFER_NUM][FRAME_SIZE];
		preBufferCount = 0;
		
		// 8-bit stereo uses 2 bytes per sample frame, so this is the length of the command in
		// seconds; 44100 bytes gives 0.5 s.
		double playTimespan = commandAudio.length / (RECORDING_FRAMERATE*2.0);
		this.preambleFrames = 0;
		this.timeoutFrames = 0;
		if (this.firmwareQuery) {
			// 获取版本信息或电池电压.
			this.preambleFrames = 5;
			this.timeoutFrames = 50;
		} else if (this.ksnQuery) {
			// 获取KSN.
			this.preambleFrames = (int)((50 * playTimespan)) + 6;
			this.timeoutFrames = (int)((50 * playTimespan)) + 25;
		} else {
			// A swipe waits 42 frames after detection before decoding and uses the timeout from
			// the constructor.
			this.preambleFrames = 42;
			this.timeoutFrames = this.baseTimeoutFrames;
		}
		
		frameCount = 0;
		framesAfterSignal = 0;
		framesSinceReset = 0;
		recordedFrames = new short[(this.preambleFrames + 2) + 1][FRAME_SIZE];
		recordedCount = 0;
		// In working-key mode standby starts false, so a signal is first checked as the
		// swipe-enable reply and not yet treated as card data.
		boolean standby = true;
		if (this.command == ReaderCommand.ENABLE_SWIPE_WITH_WK)
		{
			standby = false;
		}
		signalDetected = false;
		// Notify this is running, prepare for recording.
		if (this.firmwareQuery) {
			this.notifyState(ReaderState.RECORDING_INFO, "");
		} else if (this.ksnQuery) {
			this.notifyState(ReaderState.RECORDING_KSN, "");
		} else if (this.command == ReaderCommand.ENABLE_SWIPE || this.command == ReaderCommand.ENABLE_SWIPE_WITH_PIN) {
			this.notifyState(ReaderState.RECORDING_CARD, "");
		}
		
		while (this.running) {
			// Read buffer.
			int data_len = this.audioRecord.read(buffer, 0, FRAME_SIZE);
			// A negative read is an error code from AudioRecord and ends the task.
			if (data_len < 0) {
				this.finishWithState(ReaderState.ERROR, "Record failed.");
				return;
			}
			System.arraycopy(buffer, 0, lastBuffer, 0, buffer.length);
			frameCount += 1;
			framesSinceReset += 1;
			// Check timeout.
			if (frameCount >= timeoutFrames && !signalDetected) {
				// Timeouts count only while no signal has been detected; after detection the
				// exchange ends at preambleFrames instead.
				if (command == ReaderCommand.GET_FIRMWARE_VERSION) {
					finishWithState(ReaderState.NO_FIRMWARE_VERSION_DETECTED, "");
					return;
				} else if (command == ReaderCommand.GET_BATTERY_VOLTAGE) {
					finishWithState(ReaderState.NO_BATTERY_VOLTAGE_DETECTED, "");
					return;
				} else if (ksnQuery) {
					finishWithState(ReaderState.NO_KSN_DETECTED, "");
					return;
				} else if (swipeQuery) {
					finishWithState(ReaderState.TIMEOUT, "");
					return;
				}
			}
			// 发送工作密钥且尚未确认时，定期重发指令.
			if (this.command == ReaderCommand.ENABLE_SWIPE_WITH_WK &&
					!standby && !signalDetected) {
				// The resend period is 17 frames plus the command length in frames; a 0.4 s
				// command gives 37.
				int tmp = 17 + (int)((50 * playTimespan));
				
				// 100 frames (2 s) without a confirmed swipe-enable reply ends the task as a key
				// receive failure.
				if (frameCount >= 100) {
					this.finishWithState(ReaderState.WORKING_KEYS_RECEIVE_FAILED, "");
					return;
				}
				
				// A resend happens only if a whole further period fits before frame 100. With a
				// period of 37 it resends at frame 37 (37 + 37 = 74) but not at frame 74 (74 + 37
				// = 111).
				if (framesSinceReset >= tmp &&
						(tmp + frameCount) < 100) {
					framesSinceReset = 0;
					// Prerolls and recorded frames are dropped, so the reply to the resent command
					// is captured from the start.
					this.resetRecordingBuffers();
					if (this.startPlayback(this.commandAudio) == false) {
						this.finishWithState(ReaderState.FAIL_TO_START, "Failed to start recording.");
						return; 
					}
				}
			}
			// 过滤数据.
			AudioRecorderTask.applyFilter(PREBUFFER_NUM, lastBuffer, filterHist, 
					filterBuffer, filterHist2, data_len);
			// The last 4 raw and 4 filtered samples carry over as history for the next frame's
			// filter pass.
			System.arraycopy(lastBuffer, lastBuffer.length - 4, filterHist, 0, 4);
			System.arraycopy(filterBuffer, filterBuffer.length - 4, filterHist2, 0, 4);
			// 计算能量.
			double energy = 0;
			// Energy is the sum of squares of the filtered buffer divided by the samples read; a
			// read of 0 samples leaves it at 0.
			if (data_len != 0) {
				for (double tmp: filterBuffer) {
					energy += tmp*tmp;
				} energy /= (double)data_len;
			}
			// 检测是否录制到刷卡信号.
			if (!signalDetected) {
				// A fixed threshold on filtered energy marks the start of a reply.
				if (energy > 300000.0) {
					signalDetected = true;
					// Check OK! So write all prerolls.
					framesAfterSignal += 1;
					// Prerolls are copied oldest first, ahead of the detection frame, so the
					// recording starts up to two frames (40 ms) before detection.
					for (int i = PREBUFFER_NUM; i > 0; -- i) {
						if (preBuffers[PREBUFFER_NUM - i] != null) {
							System.arraycopy(preBuffers[PREBUFFER_NUM - i], 
									0, recordedFrames[recordedCount], 0, 
									data_len);
							recordedCount += 1;
							// Only the count drops here; the slot arrays stay until resetPrerolls.
							preBufferCount -= 1;
						}
					}
					// 最后写入当前帧刷卡信号（开始帧）.
					System.arraycopy(lastBuffer, 0, recordedFrames[recordedCount], 
							0, data_len);
					recordedCount += 1;
				} else {
					// Add this to prerolls.
					if (preBufferCount == PREBUFFER_NUM) {
						// With PREBUFFER_NUM = 2 the loop runs once: slot 1 moves to slot 0 and
						// the count drops from 2 to 1, so the new frame lands in slot 1.
						int i = -1;
						while (++i <= (PREBUFFER_NUM - 2)) {
							preBuffers[i] = null;
							preBuffers[i] = preBuffers[i+1];
							preBuffers[i+1] = null;
							--preBufferCount;
						}
					}
					if (preBuffers.length > 0) {
						// Each preroll gets a fresh array, because lastBuffer is overwritten by
						// the next read.
						preBuffers[preBufferCount] = new short[data_len];
						System.arraycopy(lastBuffer, 0, preBuffers[preBufferCount], 
								0, data_len);
						preBufferCount += 1;
					}
				}
			} else {
				// 已检测到信号，继续录制.
				System.arraycopy(lastBuffer, 0, recordedFrames[recordedCount], 
						0, data_len);
				recordedCount += 1;
				
				framesAfterSignal += 1;
				// The detection frame counts as 1, so this fires after preambleFrames further
				// frames, when recordedFrames is full. With PIN's preamble of 6 it equals
				// PREBUFFER_NUM + 4, so this branch always wins over the sixth-frame check below.
				if ((framesAfterSignal - 1) == preambleFrames) {
					if (state == ReaderState.RECORDING_CARD) {
						notifyState(ReaderState.DECODING_CARD, "");
					}
					// 录制帧数足够，开始解码.
					ReaderState decodeState = 
							this.decodeFrames(recordedFrames, recordedCount);
					// A stop() that arrives during decoding takes precedence over the decode
					// result.
					if (state == ReaderState.INTERRUPTED) {
						this.finishWithState(ReaderState.INTERRUPTED, "Interrupted.");
						return;
					}
					if (decodeState == ReaderState.DECODE_FIRMWARE_VERSION_SUCCESS ||
							decodeState == ReaderState.DECODE_BATTERY_VOLTAGE_SUCCESS ||
							decodeState == ReaderState.DECODE_KSN_SUCCESS) {
						this.finishWithState(decodeState, "");
						return;
					} else if (decodeState == ReaderState.DECODE_CARD_SUCCESS) {
						// The PIN stage resets the frame count, decodes 6 frames after detection
						// and waits up to 3000 frames (60 s) for keypad input.
						if (command == ReaderCommand.ENABLE_SWIPE_WITH_PIN) {
							// 解码成功后，发送PIN命令.
							this.frameCount = 0;
							this.preambleFrames = 6;
							this.timeoutFrames = 3000;
							this.resetRecordingBuffers();
							// The text sent with RECORDING_PIN is "1" for the first PIN round and
							// "0" for each repeat.
							this.notifyState(ReaderState.RECORDING_PIN, "1");
							if (this.startPlayback(this.pinCommandAudio) == false) {
								this.finishWithState(ReaderState.FAIL_TO_START, "Failed to start recording.");
								return;
							}
						} else {
							this.finishWithState(decodeState, "DecodeResult: " + this.decodeResult.name());
							return;
						}
					} else if (decodeState == ReaderState.DECODE_PIN_SUCCESS) {
						/*
						 * PIN录制支持.
						 * 1、通知调用者已录制到PIN，并提供PIN结果.
						 * 2、结果为"D"时开始录制EPB.
						 * 3、结果为"E"时超时退出.
						 * 4、其他结果重新录制PIN.
						 */
						// 通知调用者已录制到PIN.
						this.notifyState(ReaderState.DECODE_PIN_SUCCESS, this.pinResult);
						// pinResult has already lost its digit-count character, so a reply "4D"
						// compares here as "D".
						if (this.pinResult.equalsIgnoreCase("D")) {
							// 开始录制EPB.
							this.notifyState(ReaderState.RECORDING_EPB, "");
							// The EPB stage decodes 50 frames after detection and times out after
							// 100.
							this.frameCount = 0;
							this.preambleFrames = 50;
							this.timeoutFrames = 100;
							this.resetRecordingBuffers();
						} else if (this.pinResult.equalsIgnoreCase("E")) {
							// PIN超时.
							this.finishWithState(ReaderState.TIMEOUT, "");
							return;
						} else {
							// 开始下一轮PIN录制.
							this.notifyState(ReaderState.RECORDING_PIN, "0");
							// 清空录制缓冲区.
							this.resetRecordingBuffers();
						}
					} else if (decodeState == ReaderState.DECODE_EPB_SUCCESS) {
						this.finishWithState(decodeState, "");
						return;
					} else {
						// Every remaining state is a failure, and decodeResult names its cause.
						this.finishWithState(decodeState, "DecodeResult: " + this.decodeResult.name());
						return;
					}
				} else if ((framesAfterSignal-1)==(PREBUFFER_NUM+4) &&
						this.swipeQuery) {
					// 当前录制了PREBUFFER_NUM+4帧，判断信号是否仍在持续.
					if (energy > 300000.0) {
						// Energy still above the threshold at the sixth frame means a long reply.
						// In standby it is only announced and decoding waits for preambleFrames;
						// in working-key mode the frames so far are decoded as the swipe-enable
						// reply.
						if (standby) {
							if (state == ReaderState.RECORDING_CARD) {
								this.notifyState(ReaderState.CARD_SWIPE_DETECTED, "");
							} else if (state == ReaderState.RECORDING_EPB) {
								// 检测到EPB.
								this.notifyState(ReaderState.EPB_DETECTED, "");
							}
						} else if (this.command == ReaderCommand.ENABLE_SWIPE_WITH_WK) {
							ReaderState decodeState = this.decodeFrames(recordedFrames, 
									recordedCount);
							if (decodeState == ReaderState.INVALID_WORKING_KEYS) {
								// Wrong working keys! So stop all stuff.
								this.finishWithState(ReaderState.INVALID_WORKING_KEYS, "");
								return;
							} else {
								if (decodeState == ReaderState.CARD_SWIPE_ENABLED) {
									// Keys are accepted, so the frame count restarts and the swipe
									// timeout runs from here.
									standby = true;
									this.notifyState(ReaderState.RECORDING_CARD, "");
									this.frameCount = 0;
									this.resetRecordingBuffers();
								} else {
									this.finishWithState(
											ReaderState.WORKING_KEYS_RECEIVE_FAILED, "");
									return;
								}
							}
						}
					} else {
						// 信号已结束，解码.
						ReaderState decodeState = this.decodeFrames(recordedFrames, 
								recordedCount);
						// The signal has ended by the sixth frame, so a short reply is decoded
						// now. Outcomes not matched below, such as a CRC failure outside
						// working-key mode, leave the loop recording until preambleFrames.
						if (state == ReaderState.INTERRUPTED) {
							this.finishWithState(ReaderState.INTERRUPTED, "Interrupted.");
							return;
						} else if (decodeState == ReaderState.TIMEOUT) {
							this.finishWithState(ReaderState.TIMEOUT, "Card swipe Timeout.");
							return;
						} else if (decodeResult == DecodeResult.DECODE_SWIPE_FAIL) {
							this.finishWithState(decodeState, "");
							return;
						} else if (this.command == ReaderCommand.ENABLE_SWIPE_WITH_WK) {
							if (decodeState == ReaderState.INVALID_WORKING_KEYS) {
								this.finishWithState(ReaderState.INVALID_WORKING_KEYS, "");
								return;
							}
							if (decodeState == ReaderState.CARD_SWIPE_ENABLED) {
								standby = true;
								this.notifyState(ReaderState.RECORDING_CARD, "");
							}
							if (standby) {
								// 工作密钥已接收，开始等待刷卡.
								this.notifyState(ReaderState.RECORDING_CARD, "");
								this.frameCount = 0;
								this.resetRecordingBuffers();
							} else {
								this.finishWithState(
										ReaderState.WORKING_KEYS_RECEIVE_FAILED, "");
								return;
							}
						}
					}
				}
			}
		}
		// The loop also ends when stop() clears running, and this reports that case; the other
		// exits have already called finishWithState and returned.
		if (state == ReaderState.INTERRUPTED) {
			this.finishWithState(ReaderState.INTERRUPTED, "Interrupted.");
		}
	}
	
	// 是否加密, 是否高级安全.
	private boolean useAdvancedSecurity;
	private boolean encrypted;
	
	/**
	 * 根据录制的音频帧数据，解码出各种指令.
	 */
	private ReaderState decodeFrames(short[][] frames, int framesCount) {
		ReaderState result;
		// Rows are copied in order while space remains, so only the first framesCount rows reach
		// the buffer.
		int frameSize = framesCount * FRAME_SIZE;
		short[] frameBuffer = new short[frameSize];
		int current = 0;
		for (short[] frame: frames) {
			if (current < frameSize) {
				System.arraycopy(frame, 0, frameBuffer, current, frame.length); 
				current += frame.length;
			}
		}
		// 录制音频数据变二进制数据.
		char[] binary = AudioDecoder.decodeAudio(frameBuffer);
		// An empty or one-byte result is a failure whose kind comes from parseDecodeResult; the
		// state returned depends on the command. For swipes a single 't' becomes TIMEOUT, with
		// decodeResult reset to success.
		if (binary == null || binary.length <= 1)
		{
			this.decodeResult = AudioDecoder.parseDecodeResult(binary);
			// 结果为无效数据，返回该次录制的ReaderState.
			if (this.command == ReaderCommand.GET_FIRMWARE_VERSION) {
				return ReaderState.DECODE_FIRMWARE_VERSION_FAIL;
			} else if (command == ReaderCommand.GET_BATTERY_VOLTAGE) {
				return ReaderState.DECODE_BATTERY_VOLTAGE_FAIL;
			} else if (this.ksnQuery) {
				return ReaderState.DECODE_KSN_FAIL;
			} else if (this.swipeQuery) {
				if (AudioDecoder.isTimeoutResponse(binary)) {
					this.decodeResult = DecodeResult.DECODE_SUCCESS;
					return ReaderState.TIMEOUT;
				}
				// PIN and EPB rounds keep the same command, so the current state tells them apart.
				if (this.state == ReaderState.RECORDING_PIN) {
					return ReaderState.DECODE_PIN_FAIL;
				} else {
					if (state == ReaderState.RECORDING_EPB) {
						return ReaderState.DECODE_EPB_FAIL;
					}
					return ReaderState.DECODE_CARD_FAIL;
				}
			}
		}
		// From here replies are told apart by their type byte: the command decides the first three
		// cases, then swipe enable, PIN and EPB are tried, and anything else is read as card data.
		this.decodeResult = DecodeResult.DECODE_SUCCESS;
		if (this.command == ReaderCommand.GET_FIRMWARE_VERSION) {
			String[] data = AudioDecoder.parseFirmwareVersion(binary);
			if (data.length == 0) {
				this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
				result = ReaderState.DECODE_FIRMWARE_VERSION_FAIL;
			} else {
				// The hardware version data[0] is left out, so bytes 1, 2, 3, 4 give "2.3.4".
				this.firmwareVersion = new String(data[1] + "." + data[2] + 
						"." + data[3]);
				result = ReaderState.DECODE_FIRMWARE_VERSION_SUCCESS;
			}
		} else if (this.command == ReaderCommand.GET_BATTERY_VOLTAGE) {
			double voltage = AudioDecoder.parseBatteryVoltage(binary);
			// -1 is the exact failure value returned by parseBatteryVoltage.
			if (voltage == -1) {
				this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
				result = ReaderState.DECODE_BATTERY_VOLTAGE_FAIL;
			} else {
				this.batteryVoltage = Double.toString(voltage);
				result = ReaderState.DECODE_BATTERY_VOLTAGE_SUCCESS;
			}
		} else if (this.ksnQuery) {
			this.ksn = AudioDecoder.parseKsn(binary);
			// This identity comparison with the "" literal relies on AudioDecoder returning that
			// very literal on failure.
			if (this.ksn == "") {
				this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
				result = ReaderState.DECODE_KSN_FAIL;
			} else {
				result = ReaderState.DECODE_KSN_SUCCESS;
			}
		} else if (AudioDecoder.isSwipeEnableResponse(binary) == true) {
			// 返回刷卡允许指令回应.
			int mask = AudioDecoder.parseSwipeEnableStatus(binary);
			// Status 0x01 means the swipe is enabled; every other value is treated as invalid
			// working keys.
			if (mask == 0x01) {
				result = ReaderState.CARD_SWIPE_ENABLED;
			} else {
				result = ReaderState.INVALID_WORKING_KEYS;
			}
		} else if (AudioDecoder.isPinResponse(binary) == true) {
			this.pinResult = AudioDecoder.parsePinResult(binary);
			if (this.pinResult == "") {
				this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
				result = ReaderState.DECODE_PIN_FAIL;
			} else {
				// This drops the digit-count character from the PIN reply.
				this.pinResult = this.pinResult.substring(1);// 去掉首字符.
				result = ReaderState.DECODE_PIN_SUCCESS;
			}
		} else if (AudioDecoder.isEpbResponse(binary) == true) {
			this.epbFirst = AudioDecoder.parseEpbFirst(binary);
			this.epbSecond = AudioDecoder.parseEpbSecond(binary);
			if (this.epbFirst == "" || this.epbSecond == "") {
				this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
				result = ReaderState.DECODE_EPB_FAIL;
			} else {
				result = ReaderState.DECODE_EPB_SUCCESS;
			}
		} else {
			// Every field is parsed whatever the format; the checks below then choose which of
			// them must be non-empty.
			this.cardHeader = AudioDecoder.parseCardHeader(binary);
			this.ksn = AudioDecoder.parseKsn(binary);
			this.cardNumber = AudioDecoder.parseCardNumber(binary);
			this.cardFieldA = AudioDecoder.parseCardFieldA(binary);
			this.cardFieldB = AudioDecoder.parseCardFieldB(binary);
			this.cardFieldC = AudioDecoder.parseCardFieldC(binary);
			this.expirationDate = AudioDecoder.parseExpirationDate(binary);
			this.serviceCode = AudioDecoder.parseServiceCode(binary);
			this.track1Data = AudioDecoder.parseTrack1Data(binary);
			this.track2Data = AudioDecoder.parseTrack2Data(binary);
			this.track3Data = AudioDecoder.parseTrack3Data(binary);
			// 验证数据：1 读到是不是支持的格式; 2 相关字段是否获取到.
			boolean valid;
			valid = false;
			// 1 读到是不是支持的格式.
			if (this.cardHeader != "") {
				// Every CardFormat has a branch below, and the required fields differ by format.
				char c = binary[0];
				if (c == CardFormat.FORMAT_ID_36.getId() ||
						c == CardFormat.FORMAT_ID_38.getId() ||
						c == CardFormat.FORMAT_ID_42.getId()) {
					// 2 相关字段是否获取到.
					valid = (this.ksn != "" &&
							this.cardNumber != "" &&
							this.track1Data != "" &&
							this.track2Data != "" &&
							this.track3Data != "");
				} else if (c == CardFormat.FORMAT_ID_34.getId() ||
						c == CardFormat.FORMAT_ID_40.getId()
						) {
					// 2 相关字段是否获取到.
					valid = (this.ksn != "" &&
							this.cardNumber != "" &&
							this.track1Data != "" &&
							this.track2Data != "");
				} else if ( c == CardFormat.FORMAT_ID_39.getId() ||
						c == CardFormat.FORMAT_ID_41.getId()) {
					// 2 相关字段是否获取到.
					valid = (this.ksn !="" &&
							this.expirationDate != "" &&
							this.track1Data != "" &&
							this.track2Data != "");
				} else if (c == CardFormat.FORMAT_ID_43.getId()) {
					// 2 相关字段是否获取到.
					valid = (this.ksn !="" &&
							this.track1Data != "" &&
							this.track2Data != "" &&
							this.serviceCode != "");
				}
			}
			if (valid == false) {
				this.decodeResult = DecodeResult.DECODE_UNKNOWN_ERROR;
				result = ReaderState.DECODE_CARD_FAIL;
			} else {
				result = ReaderState.DECODE_CARD_SUCCESS;
			}
		}
		return result;
	}
	
	/**
	 * 状态结束录制.
	 */
	private void finishWithState(ReaderState state, String string) {
		// running is cleared first so that recordLoop leaves its loop.
		this.running = false;
		// 停止录制.
        if (audioRecord != null) {
            // The record is stopped only if it initialized, but it is always released.
            if (audioRecord.getState() != AudioRecord.STATE_UNINITIALIZED) {
            	audioRecord.stop();
			}
            audioRecord.release();
            audioRecord = null;
        }
        // Playback is stopped and joined before the volume is restored.
        this.stopPlayback();
        // 恢复音量.
        if (this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 
        		this.savedVolume) {
            this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
            		this.savedVolume, AudioManager.FLAG_VIBRATE);
        }
		// 清空缓冲区.
        AudioRecorderTask.resetPrerolls();
        // 收尾通知.
		this.notifyState(state, string);
	}
	
	/**
	 * 通知通信handler，当前的录制状态.
	 */
	private void notifyState(ReaderState state, String string) {
        this.state = state;
        // The message carries what = MESSAGE_READER_STATE, arg1 = the state ordinal, arg2 = the
        // command ordinal and obj = the text. Reordering ReaderState or ReaderCommand changes what
        // a receiver reads. this.state is set first because recordLoop branches on it.
        Message message = this.handler.obtainMessage(MESSAGE_READER_STATE, 
        		this.state.ordinal(), this.command.ordinal(), string);
        handler.sendMessage(message);
	}
	
	
	private void stopPlayback() {
		// Wait for playback stopping.
        if (playbackTask != null) {
            // cancel takes effect after the current write chunk, and join waits for the thread to
            // finish.
            playbackTask.cancel();
        }
        if (playbackThread != null) {
            try {
            	playbackThread.join();
            } catch (InterruptedException e) { }
            playbackTask = null;
            playbackThread = null;
        }
        if (audioTrack != null) {
            if (audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED) {
            	audioTrack.stop();
			}
            audioTrack.release();
            audioTrack = null;
        }
	}
	
	/**
	 * 开始播放.
	 */
	private boolean startPlayback(byte[] audio) {
        boolean exist = true;
        // Returns false without playing when there is no initialized track.
        if((audioTrack == null)
        		|| (audioTrack.getState() != AudioTrack.STATE_INITIALIZED))
        {
        	exist = false;
        }
        if (exist) {
            // Any earlier playback is cancelled and joined before a new one starts, so only one
            // thread writes to the track at a time.
            if (playbackThread != null) {
                if (playbackTask != null) {
                    playbackTask.cancel();
                }
                try {
                    playbackThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                playbackTask = null; 
                playbackThread = null;
            }
            if (playbackThread == null) {
            	playbackTask = new PlaybackTask(audio);
            	playbackThread = new Thread(playbackTask);
            	playbackThread.start();
            }
        }		
        return exist;
	}
	
	
	/** 录制结果回调. */
	private static int MESSAGE_READER_STATE = 2;
	
	/**
	 * 音频播放线程.
	 */
	private final class PlaybackTask implements Runnable
	{
		/**
		 * The inner task writes through the outer task's audioTrack.
		 */
		private AudioRecorderTask owner = AudioRecorderTask.this;
		private boolean playing = false;
		
		/** 音频数据. */
		private byte[] audioData;
		
		public PlaybackTask(byte[] audio)
		{
			this.audioData = audio;
		}
		
		public final void cancel() {
			this.playing = false;
		}
		
		@Override
		public final void run() {
			android.os.Process.setThreadPriority(-19);
			int length = this.audioData.length;
			this.playing = true;
			owner.audioTrack.play();
			int offset = 0;
			while (offset < length)
			 {
				// Audio is written in bufferSize chunks, with a shorter last chunk: 10000 bytes
				// with a bufferSize of 4000 go out as 4000, 4000 and 2000.
				int toTime = (bufferSize + offset >= length) ? 
						(length - offset) : bufferSize;
				owner.audioTrack.write(this.audioData, offset, toTime);
				offset += bufferSize;
				// cancel is checked after each chunk, so at most one chunk is written after it.
				if (!this.playing) { break; }
			}
			owner.audioTrack.stop();
			// flush discards any written data that has not yet played.
			owner.audioTrack.flush();
		}
	}
	
	// 初始化命令.
	private byte[] commandAudio = null;
	
	// 下载PIN命令.
	private byte[] pinCommandAudio = null;
	
	// 工作密钥相关.
	private int workingKeyIndex = 0;
	private String[] workingKeyNames = null;
	private String[] workingKeyValues = null;
	
	// 播放音频.
	private AudioTrack audioTrack;
	
	private Thread playbackThread;
	private PlaybackTask playbackTask;
	
	/** audio record. */
	private AudioRecord audioRecord;
	
	
	// 解码结果.
	private DecodeResult decodeResult;
	/**
	 * Result fields default to "" or 0; ksn is written by both KSN replies and card data.
	 */
	private String firmwareVersion = "";
	private String batteryVoltage = "";
	private String cardHeader = "";
	
	private String ksn = "";
	private String cardNumber = "";
	private int cardFieldA = 0;
	private int cardFieldB = 0;
	private int cardFieldC = 0;
	private String track1Data = "";
	private String track2Data = "";
	private String track3Data = "";
	private String expirationDate = "";
	private String serviceCode = "";
	private String epbFirst = "";
	private String epbSecond = "";
	private String pinResult = "";
		
	/** 解码结果. */
	final DecodeResult getDecodeResult() { return this.decodeResult; }
	final String getFirmwareVersion() { return this.firmwareVersion; }
	final String getBatteryVoltage() { return this.batteryVoltage; }
	final String getCardHeader() { return this.cardHeader; }
	final String getKsn() { return this.ksn; }
	final String getCardNumber() { return this.cardNumber; }
	final int getCardFieldA() { return this.cardFieldA; }
	final int getCardFieldB() { return this.cardFieldB; }
	final int getCardFieldC() { return this.cardFieldC; }
	final String getExpirationDate() { return this.expirationDate; }
	final String getTrack1Data() { return this.track1Data; }
	final String getTrack2Data() { return this.track2Data; }
	final String getTrack3Data() { return this.track3Data; }

	/**
	 * 音频滤波.
	 */
	private static void applyFilter(int filterFreq, short[] inputBuffer, 
			short[] inputHistory, double[] outputBuffer, double[] oldHistory,
			int samples)
	{
		// Fixed coefficients of a recursive filter whose output is applied directly to each frame.
		double[] filterXNumerator = 
			{5.02414229943037e-05, -0.000100482845988607, 5.02414229943037e-05};
		double[] filterYDenominator = {1.00000000000000,
			-3.81946184925032, 5.62701536633424, -3.78117465030320, 0.980052508206337};
		
		int i = 0;
		// The histories hold the last 4 input and output samples of the previous frame, and
		// negative indexes map into them: at i = 0, x[i-2] reads inputHistory[2] and y[i-1] reads
		// oldHistory[3].
		int closedHL = inputHistory.length;
		int closedHL2 = oldHistory.length;
		while (i < samples)
		{
			// Numerator & denominator parts of difference equation.
			// X numerator.
			double num_sum = filterXNumerator[0] * inputBuffer[i];
			// The numerator taps use x[i], x[i-2] and x[i-4]; the denominator uses y[i-1] to
			// y[i-4].
			double current1 = (double)((i - 2) < 0 ? inputHistory[closedHL + i - 2] 
					: inputBuffer[i - 2]);
			num_sum += filterXNumerator[1] * current1;
			// Y denominator.
			double den_sum = filterYDenominator[1] * ((i - 1) < 0 ? 
					oldHistory[closedHL2 + i - 1] : outputBuffer[i - 1]);
			den_sum += filterYDenominator[2] * 
					((i - 2) < 0 ? oldHistory[closedHL2 + i - 2] : 
				outputBuffer[i - 2]);
			// X numerator.
			current1 = (double)((i - 4) < 0 ? 
					inputHistory[closedHL + i - 4] : inputBuffer[i - 4]);
			num_sum += filterXNumerator[2] * current1;
			// Y denominator.
			den_sum = den_sum + filterYDenominator[3]* (i - 3 < 0 ? 
					oldHistory[closedHL2 + i - 3] : outputBuffer[i - 3]);
			den_sum = den_sum + filterYDenominator[4] * (i - 4 < 0 ? 
					oldHistory[closedHL2 + i - 4] : outputBuffer[i - 4]);
			// The leading denominator coefficient is 1, so the output is simply the numerator sum
			// minus the denominator sum.
			outputBuffer[i] = num_sum - den_sum;	
			++i; 
		}
	}
}
