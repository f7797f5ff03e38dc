/*
 * Turns reader commands into playable audio frames. The two public-facing encoders build the
 * payload bytes, and modulate wraps them with the sync byte, length and check byte. putBit writes
 * each bit's FSK samples and modulate then adds the pilot. toPcm8Stereo converts the samples to
 * unsigned 8-bit PCM with both channels equal. Everything is static, and no state is shared
 * between calls.
 */
package com.fenvetix.audio;

import java.io.ByteArrayOutputStream;

/**
 * 读卡器指令音频编码.
 * <p>
 * 线路格式(手机与读卡器双向相同), 44100Hz采样:
 * <ul>
 * <li>数据: 二进制FSK, 每位10个采样点(4410位/秒); 0 = 4410Hz(每位1个周期), 1 = 8820Hz(每位2个周期),
 * 每位从相位0开始, 因此相位连续.</li>
 * <li>字节: 起始位0, 8个数据位(低位在前), 停止位1; 字节之间不留空闲.</li>
 * <li>帧: 32个空闲位(1)前导, 同步字节(指令0x5A, 应答0xA5), 长度高/低字节, 数据, 校验字节(长度与数据的异或),
 * 8个空闲位结尾. 帧内连续的1不超过9位, 所以16位以上的连续1只出现在前导中.</li>
 * <li>整个帧期间叠加2000Hz导频, 录制端的带通滤波器以导频能量判断应答的开始与结束.</li>
 * </ul>
 * 指令数据: 指令码, 标志(位0加密, 位1高级安全); 工作密钥指令后接密钥索引、密钥数及各密钥的名称与值(均为长度+ASCII).
 */
final class CommandEncoder {

	/** 读卡器指令(序号作为Message.arg2). */
	enum ReaderCommand {
		GET_FIRMWARE_VERSION('V'),
		GET_BATTERY_VOLTAGE('B'),
		GET_KSN('K'),
		GET_KSN_BLOCKED('L'),
		GET_KSN_BY_COMMAND('N'),
		ENABLE_SWIPE('S'),
		ENABLE_SWIPE_WITH_WK('W'),
		ENABLE_SWIPE_WITH_PIN('Q'),
		PIN_ENTRY('P');

		/** 指令码. */
		private final char code;

		ReaderCommand(char code) {
			this.code = code;
		}
	}

	/** 采样率. */
	static final int SAMPLE_RATE = 44100;
	/** 每位采样点数. */
	static final int BIT_SAMPLES = 10;
	/** 导频频率. */
	static final double PILOT_HZ = 2000.0;
	/** 前导与结尾的空闲位数. */
	static final int LEADER_BITS = 32;
	static final int TRAILER_BITS = 8;
	/** 同步字节. */
	static final int SYNC_COMMAND = 0x5A;
	static final int SYNC_REPLY = 0xA5;
	/** 数据与导频的幅度(满幅为1). */
	private static final double DATA_LEVEL = 0.75;
	private static final double PILOT_LEVEL = 0.2;

	private CommandEncoder() {
	}

	/**
	 * 生成指令音频.
	 * @return 8位无符号立体声PCM, 44100Hz.
	 */
	static byte[] encodeCommand(ReaderCommand command, boolean encrypted, boolean advancedSecurity) {
		// Bit 0 marks encryption and bit 1 marks advanced security, so passing both as true gives
		// flags 3.
		int flags = (encrypted ? 1 : 0) | (advancedSecurity ? 2 : 0);
		return toPcm8Stereo(modulate(SYNC_COMMAND, new byte[] {(byte) command.code, (byte) flags}));
	}

	/**
	 * 生成打开刷卡并下载工作密钥的指令音频.
	 * @return 8位无符号立体声PCM, 44100Hz.
	 */
	static byte[] encodeWorkingKeyCommand(ReaderCommand command, boolean advancedSecurity,
			int index, String[] names, String[] values) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(command.code);
		// Only the advanced-security bit can be set here; the encryption bit is always 0.
		data.write(advancedSecurity ? 2 : 0);
		data.write(index);
		// The key count is the shorter array's length, and a null array gives zero keys.
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits of index and count.
		int count = (names == null || values == null) ? 0 : Math.min(names.length, values.length);
		data.write(count);
		for (int i = 0; i < count; i++) {
			writeField(data, names[i]);
			writeField(data, values[i]);
		}
		return toPcm8Stereo(modulate(SYNC_COMMAND, data.toByteArray()));
	}

	private static void writeField(ByteArrayOutputStream out, String value) {
		byte[] bytes = value.getBytes();
		out.write(bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	/**
	 * 按线路格式调制一帧.
	 * @param sync 同步字节.
	 * @param payload 数据.
	 * @return 采样值(-1..1).
	 */
	static double[] modulate(int sync, byte[] payload) {
		int len = payload.length;
		// The frame holds the sync byte, the length high and low bytes, the data, and then the
		// check byte.
		int[] bytes = new int[len + 4];
		bytes[0] = sync;
		bytes[1] = (len >> 8) & 0xFF;
		bytes[2] = len & 0xFF;
		// The sync byte is not part of the check. For payload {0x56, 0x00}, check =
		// 0x00^0x02^0x56^0x00 = 0x54.
		int check = bytes[1] ^ bytes[2];
		for (int i = 0; i < len; i++) {
			bytes[3 + i] = payload[i] & 0xFF;
			check ^= bytes[3 + i];
		}
		bytes[len + 3] = check;

		// A 2-byte payload gives 6 bytes of 10 bits each plus 40 idle bits, which is 100 bits,
		// 1000 samples and 2000 PCM bytes.
		int bitCount = LEADER_BITS + bytes.length * 10 + TRAILER_BITS;
		double[] out = new double[bitCount * BIT_SAMPLES];
		int bit = 0;
		for (int i = 0; i < LEADER_BITS; i++) {
			putBit(out, bit++, 1);
		}
		for (int b : bytes) {
			putBit(out, bit++, 0);
			for (int i = 0; i < 8; i++) {
				putBit(out, bit++, (b >> i) & 1);
			}
			putBit(out, bit++, 1);
		}
		for (int i = 0; i < TRAILER_BITS; i++) {
			putBit(out, bit++, 1);
		}
		// 导频.
		for (int t = 0; t < out.length; t++) {
			// The pilot phase follows the frame-wide sample index, so it is continuous. Its peak
			// of 0.2 plus 0.75 from the data stays inside ±1.
			out[t] += PILOT_LEVEL * Math.sin(2 * Math.PI * PILOT_HZ * t / SAMPLE_RATE);
		}
		return out;
	}

	private static void putBit(double[] out, int bit, int value) {
		// A 0 bit gets one cycle over 10 samples and a 1 bit gets two. Because k starts at 0,
		// every bit starts at phase 0.
		int cycles = value + 1;
		for (int k = 0; k < BIT_SAMPLES; k++) {
			out[bit * BIT_SAMPLES + k] = DATA_LEVEL * Math.sin(2 * Math.PI * cycles * k / BIT_SAMPLES);
		}
	}

	/** 转为8位无符号立体声(两声道相同). */
	private static byte[] toPcm8Stereo(double[] samples) {
		byte[] pcm = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			// The sample range -1..1 maps to 1..255, with 0 mapping to 128. The frame's peak of
			// 0.95 gives 128+121=249.
			byte v = (byte) (128 + Math.round(127 * samples[i]));
			pcm[2 * i] = v;
			pcm[2 * i + 1] = v;
		}
		return pcm;
	}
}
