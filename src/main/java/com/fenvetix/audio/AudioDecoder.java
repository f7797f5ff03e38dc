/*
 * Turns a recorded mono PCM buffer into reply bytes and then into fields. decodeAudio correlates
 * every sample-aligned window of one bit length against two tones, one and two cycles per bit. It
 * keeps their energy difference and sum and hands both to Demodulator. Demodulator finds a run of
 * idle 1 bits and reads bytes framed by a start bit, eight data bits (low bit first) and a stop
 * bit. A reply frame is a sync byte, a big-endian two-byte length, the data and an XOR check byte.
 * The parse methods work only on the returned char array.
 */
package com.fenvetix.audio;

import com.fenvetix.audio.result.DecodeResult;

/**
 * 读卡器应答音频解码(线路格式见{@link CommandEncoder}).
 * <p>
 * 应答数据(解码结果中每个char为一个字节):
 * <ul>
 * <li>状态应答(1字节): 't' 刷卡超时, 'f' 刷卡失败.</li>
 * <li>'v' 硬件版本, 主版本, 次版本, 修订号.</li>
 * <li>'b' 电池电压(毫伏, 2字节高位在前).</li>
 * <li>'k' KSN(10字节).</li>
 * <li>'s' 状态(0x01 刷卡已允许, 其他为工作密钥无效); 仅应答ENABLE_SWIPE_WITH_WK.</li>
 * <li>'p' 已输入位数(ASCII), 结果('D' 输入完成随后发送EPB, 'E' 超时, 其他为按键).</li>
 * <li>'e' EPB(8字节), PIN密钥KSN(10字节).</li>
 * <li>刷卡数据: 格式号({@link CardFormat}), 磁道1/2/3明文长度各1字节, 之后依次为KSN、卡号、有效期(YYMM)、服务代码、
 * 磁道1/2/3密文, 每个字段为长度字节加内容, 长度0表示没有该字段.</li>
 * </ul>
 * 所有parse*方法失败时返回字面量"", 调用者用==比较.
 * <p>
 * 录制端在导频出现后第6帧(120ms)判断刷卡: 状态、PIN、EPB等短应答在此之前结束, 刷卡数据应答(约55字节以上)仍在继续;
 * 最长刷卡数据(约280字节, 0.65秒)在录制的42帧之内结束.
 */
final class AudioDecoder {

	/** 刷卡数据格式号. */
	enum CardFormat {
		/**
		 * Each constant is a first byte that marks card data; isCardData accepts only these
		 * values.
		 */
		FORMAT_ID_34(0x34),
		FORMAT_ID_36(0x36),
		FORMAT_ID_38(0x38),
		FORMAT_ID_39(0x39),
		FORMAT_ID_40(0x40),
		FORMAT_ID_41(0x41),
		FORMAT_ID_42(0x42),
		FORMAT_ID_43(0x43);

		private final char id;

		CardFormat(int id) {
			this.id = (char) id;
		}

		char getId() {
			return this.id;
		}
	}

	// 应答类型.
	static final char STATUS_TIMEOUT = 't';
	static final char STATUS_SWIPE_FAIL = 'f';
	static final char REPLY_VERSION = 'v';
	static final char REPLY_BATTERY = 'b';
	static final char REPLY_KSN = 'k';
	static final char REPLY_SWIPE_ENABLE = 's';
	static final char REPLY_PIN = 'p';
	static final char REPLY_EPB = 'e';

	// 刷卡数据字段.
	private static final int CARD_FIELDS_START = 4;
	/**
	 * These indexes count the length-prefixed fields that follow the four header bytes (format
	 * plus three track lengths), in wire order.
	 */
	private static final int FIELD_KSN = 0;
	private static final int FIELD_PAN = 1;
	private static final int FIELD_EXPIRY = 2;
	private static final int FIELD_SERVICE_CODE = 3;
	private static final int FIELD_TRACK1 = 4;
	private static final int FIELD_TRACK2 = 5;
	private static final int FIELD_TRACK3 = 6;

	/**
	 * Fixed byte counts inside KSN and EPB replies.
	 */
	private static final int KSN_LENGTH = 10;
	private static final int EPB_LENGTH = 8;
	/** 前导至少需要的连续空闲位. */
	private static final int LEADER_MIN_BITS = 16;
	/** 信号判定门限(相对于最大能量). */
	private static final double LEVEL_FLOOR = 0.02;
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	/** 一位长度内一个周期的余弦/正弦表. */
	private static final double[] COS = new double[CommandEncoder.BIT_SAMPLES];
	private static final double[] SIN = new double[CommandEncoder.BIT_SAMPLES];

	static {
		// Entry k holds the phase of one cycle per bit length; decodeAudio indexes it with (2k) %
		// n to get two cycles per bit from the same table.
		for (int k = 0; k < COS.length; k++) {
			COS[k] = Math.cos(2 * Math.PI * k / COS.length);
			SIN[k] = Math.sin(2 * Math.PI * k / SIN.length);
		}
	}

	private AudioDecoder() {
	}

	/**
	 * 解调录制的音频.
	 * @param pcm 16位单声道PCM, 44100Hz.
	 * @return 应答数据; 没有找到应答帧返回null, 应答帧不完整或校验错返回空数组.
	 */
	static char[] decodeAudio(short[] pcm) {
		// n is one bit length in samples, and a shorter buffer cannot hold even one window.
		int n = CommandEncoder.BIT_SAMPLES;
		if (pcm == null || pcm.length < n) {
			return null;
		}
		// The mean is subtracted from every sample, so a constant DC offset adds energy to neither
		// tone.
		double mean = 0;
		for (short s : pcm) {
			mean += s;
		}
		mean /= pcm.length;
		// 以每个采样点开始的一位长度窗口, 计算两个FSK频率的能量.
		int count = pcm.length - n + 1;
		// There is one entry per window start, which gives pcm.length - n + 1 windows.
		double[] soft = new double[count];
		double[] level = new double[count];
		double max = 0;
		for (int i = 0; i < count; i++) {
			double re0 = 0, im0 = 0, re1 = 0, im1 = 0;
			for (int k = 0; k < n; k++) {
				double x = pcm[i + k] - mean;
				re0 += x * COS[k];
				im0 += x * SIN[k];
				re1 += x * COS[(2 * k) % n];
				im1 += x * SIN[(2 * k) % n];
			}
			double e0 = re0 * re0 + im0 * im0;
			double e1 = re1 * re1 + im1 * im1;
			// A positive soft value means the two-cycle tone is stronger, and isOne treats that as
			// a 1 bit.
			soft[i] = e1 - e0;
			level[i] = e1 + e0;
			max = Math.max(max, level[i]);
		}
		// A max of zero means the buffer is flat after mean removal, so there is nothing to
		// decode.
		if (max == 0) {
			return null;
		}
		// The floor is 2% of the strongest window, so weak noise between signals reads as neither
		// 0 nor 1.
		Demodulator d = new Demodulator(soft, level, max * LEVEL_FLOOR);
		while (d.findLeader()) {
			int from = d.pos;
			if (d.readByte() != CommandEncoder.SYNC_REPLY) {
				// 不是应答帧(如指令回声), 从下一个前导继续.
				d.pos = Math.max(d.pos, from + 1);
				continue;
			}
			int hi = d.readByte();
			int lo = d.readByte();
			if (hi < 0 || lo < 0) {
				// Once a sync byte has matched, a broken frame returns an empty array instead of
				// searching on; parseDecodeResult reports that as a CRC error.
				return new char[0];
			}
			// The length is big-endian, so hi 0x00 and lo 0x05 give 5 data bytes; a char holds
			// each byte value.
			char[] data = new char[(hi << 8) | lo];
			// The check covers both length bytes and every data byte. For length 1 with data 0x74,
			// the expected final byte is 0x00 ^ 0x01 ^ 0x74 = 0x75.
			int check = hi ^ lo;
			for (int i = 0; i < data.length; i++) {
				int b = d.readByte();
				if (b < 0) {
					return new char[0];
				}
				data[i] = (char) b;
				check ^= b;
			}
			if (d.readByte() != check) {
				return new char[0];
			}
			return data;
		}
		// Reached when no leader is followed by a sync byte anywhere in the buffer.
		return null;
	}

	/** 按位窗口能量差逐字节解调. */
	private static final class Demodulator {
		private final double[] soft;
		private final double[] level;
		private final double floor;
		/** 当前位置(前导末或上一字节停止位). */
		int pos = 0;

		Demodulator(double[] soft, double[] level, double floor) {
			this.soft = soft;
			this.level = level;
			this.floor = floor;
		}

		/**
		 * A window counts as 1 only when it is above the floor and the two-cycle tone dominates;
		 * quiet windows count as not-1.
		 */
		private boolean isOne(int i) {
			return this.level[i] > this.floor && this.soft[i] > 0;
		}

		/** 找到至少LEADER_MIN_BITS位的连续空闲位, pos置于其末尾. */
		boolean findLeader() {
			// The run length is counted in window starts, so the bit count is converted to
			// samples.
			int need = LEADER_MIN_BITS * CommandEncoder.BIT_SAMPLES;
			int run = 0;
			for (int i = this.pos; i < this.soft.length; i++) {
				if (isOne(i)) {
					run++;
				} else {
					// A long enough run is accepted only when a non-1 window ends it, and pos is
					// left on its last 1. A run that lasts to the end of the buffer is not
					// accepted.
					if (run >= need) {
						this.pos = i - 1;
						return true;
					}
					run = 0;
				}
			}
			return false;
		}

		/** 从pos开始找起始位并读一个字节, 返回0..255, 失败返回-1. */
		int readByte() {
			int n = CommandEncoder.BIT_SAMPLES;
			int i = this.pos;
			// The start bit must show up within three bit lengths of pos; otherwise readByte
			// returns -1 and leaves pos unchanged.
			int limit = Math.min(this.soft.length, i + 3 * n);
			// 窗口一半进入起始位时能量差变为负.
			while (i < limit && !(this.level[i] > this.floor && this.soft[i] < 0)) {
				i++;
			}
			// At i the window is half inside the start bit, so moving on n/2 centres it on the
			// start bit; each following bit is then sampled one bit length later.
			int start = i + n / 2;
			int stop = start + 9 * n;
			// The read also fails when the stop-bit window would lie beyond the arrays.
			if (i >= limit || stop >= this.soft.length) {
				return -1;
			}
			int value = 0;
			for (int bit = 0; bit < 8; bit++) {
				// Bit b is sampled at start + (b+1)·n and stored at 1 << b, so the first data bit
				// becomes the lowest bit of the value.
				int w = start + (bit + 1) * n;
				// Any data window below the floor means the signal is lost, and the byte fails.
				if (this.level[w] <= this.floor) {
					return -1;
				}
				if (this.soft[w] > 0) {
					value |= 1 << bit;
				}
			}
			// Framing check: the start window must read 0 and the stop window must read 1.
			if (this.soft[start] >= 0 || !isOne(stop)) {
				return -1;
			}
			// pos moves to the stop bit, so the next readByte searches for its start bit from
			// there.
			this.pos = stop;
			return value;
		}
	}

	/** 解码失败的类型(应答为null或不超过1字节时). */
	static DecodeResult parseDecodeResult(char[] binary) {
		// Mapping: null gives a communication error, an empty array gives a CRC error, a single
		// 'f' gives a swipe failure and any other single byte gives an unknown error. Two or more
		// bytes count as success whatever their type.
		if (binary == null) {
			return DecodeResult.DECODE_COMM_ERROR;
		}
		if (binary.length == 0) {
			return DecodeResult.DECODE_CRC_ERROR;
		}
		if (binary.length == 1) {
			return binary[0] == STATUS_SWIPE_FAIL ? DecodeResult.DECODE_SWIPE_FAIL
					: DecodeResult.DECODE_UNKNOWN_ERROR;
		}
		return DecodeResult.DECODE_SUCCESS;
	}

	static boolean isTimeoutResponse(char[] binary) {
		return binary != null && binary.length == 1 && binary[0] == STATUS_TIMEOUT;
	}

	/** @return {硬件版本, 主版本, 次版本, 修订号}, 失败返回空数组. */
	static String[] parseFirmwareVersion(char[] binary) {
		// The type byte must be followed by four bytes, and each is returned as decimal text.
		if (!isReply(binary, REPLY_VERSION, 5)) {
			return new String[0];
		}
		return new String[] {Integer.toString(binary[1]), Integer.toString(binary[2]),
				Integer.toString(binary[3]), Integer.toString(binary[4])};
	}

	/** @return 电池电压(伏), 失败返回-1. */
	static double parseBatteryVoltage(char[] binary) {
		if (!isReply(binary, REPLY_BATTERY, 3)) {
			return -1;
		}
		// Big-endian millivolts: bytes 0x0F 0xA0 give 4000 mV, which returns 4.0.
		return ((binary[1] << 8) | binary[2]) / 1000.0;
	}

	/** KSN应答或刷卡数据中的KSN. */
	static String parseKsn(char[] binary) {
		// A KSN reply yields bytes 1 to 10. For any other reply the KSN field of card data is
		// tried, so this one method serves both kinds.
		if (isReply(binary, REPLY_KSN, 1 + KSN_LENGTH)) {
			return hex(binary, 1, KSN_LENGTH);
		}
		return cardHex(binary, FIELD_KSN);
	}

	static boolean isSwipeEnableResponse(char[] binary) {
		return isReply(binary, REPLY_SWIPE_ENABLE, 2);
	}

	static int parseSwipeEnableStatus(char[] binary) {
		// Returns the status byte of a swipe-enable reply, or -1 when the reply is of another
		// kind.
		return isSwipeEnableResponse(binary) ? binary[1] : -1;
	}

	static boolean isPinResponse(char[] binary) {
		return isReply(binary, REPLY_PIN, 3);
	}

	/** @return 已输入位数与结果, 如"4D". */
	static String parsePinResult(char[] binary) {
		// Returns everything after the type byte, so 'p', '4', 'D' gives "4D".
		return isPinResponse(binary) ? new String(binary, 1, binary.length - 1) : "";
	}

	static boolean isEpbResponse(char[] binary) {
		// Only the type byte is checked here; when the 8 EPB bytes or the 10 KSN bytes are
		// missing, hex returns "".
		return isReply(binary, REPLY_EPB, 1);
	}

	static String parseEpbFirst(char[] binary) {
		return isEpbResponse(binary) ? hex(binary, 1, EPB_LENGTH) : "";
	}

	static String parseEpbSecond(char[] binary) {
		// The PIN key KSN follows the 8 EPB bytes, at bytes 9 to 18.
		return isEpbResponse(binary) ? hex(binary, 1 + EPB_LENGTH, KSN_LENGTH) : "";
	}

	/** @return 格式号的十六进制表示, 如"36". */
	static String parseCardHeader(char[] binary) {
		return isCardData(binary) ? hex(binary, 0, 1) : "";
	}

	static String parseCardNumber(char[] binary) {
		return cardText(binary, FIELD_PAN);
	}

	static String parseExpirationDate(char[] binary) {
		return cardText(binary, FIELD_EXPIRY);
	}

	static String parseServiceCode(char[] binary) {
		return cardText(binary, FIELD_SERVICE_CODE);
	}

	static String parseTrack1Data(char[] binary) {
		return cardHex(binary, FIELD_TRACK1);
	}

	static String parseTrack2Data(char[] binary) {
		return cardHex(binary, FIELD_TRACK2);
	}

	static String parseTrack3Data(char[] binary) {
		return cardHex(binary, FIELD_TRACK3);
	}

	/** 磁道1明文长度. */
	static int parseCardFieldA(char[] binary) {
		// The three track lengths are header bytes 1 to 3; each reads 0 when the reply is not card
		// data.
		return isCardData(binary) ? binary[1] : 0;
	}

	/** 磁道2明文长度. */
	static int parseCardFieldB(char[] binary) {
		return isCardData(binary) ? binary[2] : 0;
	}

	/** 磁道3明文长度. */
	static int parseCardFieldC(char[] binary) {
		return isCardData(binary) ? binary[3] : 0;
	}

	private static boolean isReply(char[] binary, char type, int minLength) {
		return binary != null && binary.length >= minLength && binary[0] == type;
	}

	/**
	 * At least the four header bytes must be present before any field can be located.
	 */
	private static boolean isCardData(char[] binary) {
		if (binary == null || binary.length < CARD_FIELDS_START) {
			return false;
		}
		for (CardFormat format : CardFormat.values()) {
			if (binary[0] == format.getId()) {
				return true;
			}
		}
		return false;
	}

	/** 刷卡数据第index个字段的长度字节位置, 没有返回-1. */
	private static int cardField(char[] binary, int index) {
		if (!isCardData(binary)) {
			return -1;
		}
		// The walk skips each earlier field as its length byte plus its content. A 10-byte KSN
		// whose length byte sits at 4 puts the PAN length byte at 15.
		int pos = CARD_FIELDS_START;
		for (int i = 0; i < index && pos < binary.length; i++) {
			pos += 1 + binary[pos];
		}
		// The result is -1 when the walk runs past the end of the data.
		return pos < binary.length ? pos : -1;
	}

	private static String cardHex(char[] binary, int index) {
		int pos = cardField(binary, index);
		// A field whose declared length runs past the end yields "" through hex.
		return pos < 0 ? "" : hex(binary, pos + 1, binary[pos]);
	}

	private static String cardText(char[] binary, int index) {
		int pos = cardField(binary, index);
		// Text fields are taken as raw chars; a zero length or a length past the end yields "".
		if (pos < 0 || binary[pos] == 0 || pos + 1 + binary[pos] > binary.length) {
			return "";
		}
		return new String(binary, pos + 1, binary[pos]);
	}

	/** 十六进制(大写); 长度为0或越界返回"". */
	private static String hex(char[] binary, int from, int length) {
		// A length of 0 or a range past the end returns the literal "".
		if (length <= 0 || from + length > binary.length) {
			return "";
		}
		StringBuilder sb = new StringBuilder(length * 2);
		for (int i = from; i < from + length; i++) {
			// Each byte is written high nibble first, so 0x3A becomes "3A".
			sb.append(HEX[(binary[i] >> 4) & 0xF]).append(HEX[binary[i] & 0xF]);
		}
		return sb.toString();
	}
}
