/*
 * Wraps a single card-swiper controller, shared through EMPView.swiperController, as a
 * script-facing component, and forwards each controller callback to a Lua string read from the
 * component's properties. Stop, start and KSN reads run on SwiperThread workers, which are kept in
 * threadArray_. start and getKsn use one-shot Timers to drop calls that repeat too quickly.
 * Scripts can hold placeholders such as arg_code and arg_message, which are replaced before the
 * script is run through doLuaString. doLuaString runs scripts only while isStart_ is set. A
 * successful type validation is cached in isVlidate_ until the type changes, the swiper stops, the
 * device is unplugged or destory runs. mouldH must run first, because it creates the controller
 * and sets curType_, which setType compares against.
 */
package com.zalnolia.specialwidget;

import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.LPAlert;
import com.fenvetix.android.swiper.ISwiperStateListener;
import com.fenvetix.android.swiper.SwiperBusType;
import com.fenvetix.android.swiper.SwiperController;
import com.fenvetix.android.swiper.SwiperDecodeResult;
import com.fenvetix.android.swiper.SwiperType;
import com.fenvetix.android.swiper.exception.DeviceBusyException;
import com.fenvetix.android.swiper.exception.DeviceNotPresentException;
import com.fenvetix.android.swiper.exception.SwiperControllerDestroyedException;
import com.fenvetix.android.swiper.exception.SwiperControllerInitializeFailException;
import com.fenvetix.android.swiper.exception.SwiperControllerUninitializedException;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * class LPFenvetix(拉卡拉刷卡器).
 */
public class LPFenvetix extends Component implements ISwiperStateListener {
	/** 是否验证成功. */
	private boolean isVlidate_;
	/** 当前刷卡器型号. */
	private SwiperType curSwiperType;
	/** 当前刷卡器型号. */
	private String curType_;
	/** 信息处理线程. */
	private ArrayList<SwiperThread> threadArray_ = new ArrayList<SwiperThread>();
	/** 是否正在执行开启操作. */
	private boolean isStartRunning_;
	/** 是否正在执行获取KSN操作. */
	private boolean isKsnRunning_;
	/** 是否启动监听. */
	private boolean isStart_;
	/** 是否允许重新开启监听. */
	private boolean isRepy_ = true;

	/** 刷卡器初始化. */
	public void mouldH() throws Exception {
		super.mouldH();
		// Sets the default model before initSwiper so that curType_ and curSwiperType agree, which
		// makes a later setType("Q2_01") do nothing.
		curSwiperType = SwiperType.Q2_01;
		curType_ = "Q2_01";
		initSwiper();
	}
	/**
	 * 初始化刷卡器.
	 */
	public void initSwiper() {
		// The controller is created once and shared. isFirstInitSwiper_ records whether this call
		// created it, and onDeviceUnplugged reads that flag to skip the first unplug report.
		if (EMPView.swiperController == null) {
			EMPView.isFirstInitSwiper_ = true;
			EMPView.swiperController = SwiperController.getInstance(EMPView.mid_.activity_);
		} else {
			EMPView.isFirstInitSwiper_ = false;
		}
		// An initialization failure is only logged. The listener below is still registered, so
		// callbacks and later validate() calls still go to the controller.
		try {
			EMPView.swiperController.initialization(curSwiperType);
		} catch (SwiperControllerInitializeFailException e) {
			Utils.printOutToConsole("不支持的刷卡器类型");
		} catch (SwiperControllerDestroyedException e) {
			Utils.printOutToConsole("控制器已经被消毁");
		}
		// Registering this object is what makes the controller call the on* methods below.
		EMPView.swiperController.setSwiperStateListener(this);
	}

	/**
	 * 开启监听.
	 */
	public void startListener() {
		isStart_ = true;
	}

	/**
	 * 判断刷卡器是否插入.
	 * @return int 1,刷卡器插入 0,刷卡器未插入
	 */
	public int isOnDevicePlugged() {
		// Returns 1 when the controller reports a device present and 0 otherwise.
		int isPlugged = 0;
		if (EMPView.swiperController.isDevicePresent()) {
			isPlugged = 1;
		}
		return isPlugged;
	}
	/**
	 * 设置刷卡器型号.
	 * @param type 刷卡器型号（可能值:Q2_01、Q2_02、Q2_03、PAYFi，默认为Q2_01）
	 */
	public void setType(String type) {
		// A null type, or the type already set, leaves everything unchanged. Otherwise the cached
		// validation is cleared, so the next validate() asks the controller again. For example,
		// "Q3_03" maps to Q2_03, and any string not listed maps to UNKNOWN.
		if (type != null && !curType_.equals(type)) {
			curType_ = type;
			isVlidate_ = false;
			if (type.equals("Q2_01")) {
				curSwiperType = SwiperType.Q2_01;
			} else if (type.equals("Q2_02")) {
				curSwiperType = SwiperType.Q2_02;
			} else if (type.equals("Q2_03") || type.equals("Q3_03")) {
				curSwiperType = SwiperType.Q2_03;
			} else if (type.equals("PAYFi")) {
				curSwiperType = SwiperType.PAYFi;
			} else {
				curSwiperType = SwiperType.UNKNOWN;
			}
			try {
				EMPView.swiperController.initialization(curSwiperType);
			} catch (SwiperControllerInitializeFailException e) {
				Utils.printOutToConsole("不支持的刷卡器类型");
			} catch (SwiperControllerDestroyedException e) {
				Utils.printOutToConsole("控制器已经被消毁");
			}
		}
	}
	/**
	 * 验证刷卡器型号是否能验证通过.<br>
	 * @return boolean true,验证通过 false,验证不通过
	 */
	public boolean validate() {
		// The local variable shadows the field. A cached true returns at once without asking the
		// controller. If validateSwiperType throws, the error is sent to the onerror script and
		// false is returned.
		boolean isVlidate_ = false;
		if (this.isVlidate_) {
			isVlidate_ = this.isVlidate_;
		} else {
			try {
				if (EMPView.swiperController.validateSwiperType()) {
					isVlidate_ = true;
					this.isVlidate_ = true;
				}
			} catch (Exception e) {
				showExceptionInfo(e);
			}
		}
		return isVlidate_;
	}

	/**
	 * 停止刷卡器.
	 */
	public void stop() {
		// Operation 0 runs off the calling thread; the worker clears isVlidate_ and isStart_
		// before it calls stopSwiper.
		SwiperThread st = new SwiperThread(this, 0, null);
		st.start();
		threadArray_.add(st);
	}

	/**
	 * 开始刷卡器.
	 */
	public void start() {
		// A second start within 2000 ms is ignored. The worker clears isStartRunning_ early when
		// validation fails, so a retry can follow at once. The onerror script becomes the worker's
		// callback and gets code 11111 when validation fails.
		if (!isStartRunning_) {
			isStartRunning_ = true;
			new Timer().schedule(new TimerTask() {
				public void run() {
					isStartRunning_ = false;
				}
			}, 2000);
			String onError = getPropertyByName("onerror");
			SwiperThread st = new SwiperThread(this, 1, onError);
			st.start();
			threadArray_.add(st);
		}
	}
	/**
	 * 启动获取KSN的线程.<br>
	 * @param callback 回调参数
	 */
	public void timerKsnRun(String callback) {
		// Operation 2 validates the type, reads the KSN and calls the callback with it in quotes.
		SwiperThread st = new SwiperThread(this, 2, callback);
		st.start();
		threadArray_.add(st);
	}

	/**
	 * 获取ksn号.<br>
	 * @param callback 回调参数
	 */
	public void getKsn(String callback) {
		// After the first call, getKsn waits 1000 ms and then starts the worker. Calls made during
		// that wait are dropped, callbacks included.
		if (!isKsnRunning_) {
			isKsnRunning_ = true;
			new Timer().schedule(new TimerTask() {
				public void run() {
					isKsnRunning_ = false;
					timerKsnRun(callback);
				}
			}, 1000);
		}
	}

	/**
	 * 销毁刷卡器相关状态.
	 */
	public void destory() {
		// After this call the controller no longer reaches this component, and because isStart_ is
		// false, doLuaString skips every script.
		EMPView.swiperController.setSwiperStateListener(null);
		isStart_ = false;
		isVlidate_ = false;
	}

	/**
	 * 销毁相关线程.
	 */
	public void removeAllSwiperThread() {
		// Interrupting a KSN worker during its 100 ms sleep makes that worker report a KSN
		// failure. Threads stay in the list after they are interrupted.
		for (int i = 0; i < threadArray_.size(); i++) {
			SwiperThread st = threadArray_.get(i);
			st.interrupt();
		}
	}

	/**
	 * 显示异常信息.
	 * @param e 异常
	 */
	private void showExceptionInfo(Exception e) {
		// Maps the exception type to a code: 1000 uninitialized, 1001 not present, 1002 busy, 1003
		// init failure. Any other type leaves arg_code in place. For example, a
		// DeviceBusyException with message "busy" turns "f(arg_code,'arg_message')" into
		// "f(1002,'busy')".
		String onError = getPropertyByName("onerror");
		if (onError != null && !"".equals(onError)) {
			if (e instanceof SwiperControllerUninitializedException) {
				onError = onError.replace("arg_code", "1000");
			} else if (e instanceof DeviceNotPresentException) {
				onError = onError.replace("arg_code", "1001");
			} else if (e instanceof DeviceBusyException) {
				onError = onError.replace("arg_code", "1002");
			} else if (e instanceof SwiperControllerInitializeFailException) {
				onError = onError.replace("arg_code", "1003");
			}
			if (e.getMessage() == null) {
				onError = onError.replace("arg_message", "");
			} else {
				onError = onError.replace("arg_message", e.getMessage());
			}
			doLuaString(onError);
		}
	}

	/**
	 * 调用lua代码块.<br>
	 * @param luaString 回调参数
	 */
	public void doLuaString(String luaString) {
		// Nothing runs until startListener sets isStart_, or after stop or destory clear it. Null
		// and empty strings are skipped.
		if (isStart_ && luaString != null && !"".equals(luaString)) {
			Component.LUASTATE.LdoString(luaString);
		}
	}

	/**
	 * 设备插入.
	 * @param controller 刷卡器控制器
	 */
	public void onDevicePlugged(SwiperController controller) {
		// Closes the shared alert dialog, if one is open, and re-arms isRepy_ so that the next
		// onError restarts the swiper once instead of reporting.
		if (LPAlert.singleDialog_ != null) {
			LPAlert.singleDialog_.dismiss();
		}
		isRepy_ = true;
		String onDevicePlugged = getPropertyByName("ondeviceplugged");
		if (onDevicePlugged != null && !"".equals(onDevicePlugged)) {
			doLuaString(onDevicePlugged);
		}
	}
	/**
	 * 设备拔出.
	 * @param controller 刷卡器控制器
	 */
	public void onDeviceUnplugged(SwiperController controller) {
		// The first unplug report after this component created the controller is skipped. The flag
		// is then cleared, so later unplugs clear validation and run the script.
		if (!EMPView.isFirstInitSwiper_) {
			isVlidate_ = false;
			String onDeviceUnplugged = getPropertyByName("ondeviceunplugged");
			if (onDeviceUnplugged != null && !"".equals(onDeviceUnplugged)) {
				doLuaString(onDeviceUnplugged);
			}
		}
		EMPView.isFirstInitSwiper_ = false;
	}
	/**
	 * 未检测到设备.
	 * @param controller 刷卡器控制器
	 */
	public void onNoDeviceDetected(SwiperController controller) {
		String onNoDeviceDetected = getPropertyByName("onnodevicedetected");
		if (onNoDeviceDetected != null && !"".equals(onNoDeviceDetected)) {
			doLuaString(onNoDeviceDetected);
		}
	}
	/**
	 * 等待刷卡.
	 * @param controller 刷卡器控制器
	 */
	public void onWaitingForCardSwipe(SwiperController controller) {
		String onWaitingForCardSwipe = getPropertyByName("onwaitingforcardswipe");
		if (onWaitingForCardSwipe != null && !"".equals(onWaitingForCardSwipe)) {
			doLuaString(onWaitingForCardSwipe);
		}
	}
	/**
	 * 刷卡器读取到刷卡动作.
	 * @param controller 刷卡器控制器
	 */
	public void onCardSwipeDetected(SwiperController controller) {
		String onCardSwipeDetected = getPropertyByName("oncardswipedetected");
		if (onCardSwipeDetected != null && !"".equals(onCardSwipeDetected)) {
			doLuaString(onCardSwipeDetected);
		}
	}
	/**
	 * 开始解码.
	 * @param controller 刷卡器控制器
	 */
	public void onDecodingStart(SwiperController controller) {
		String onDecodingStart = getPropertyByName("ondecodingstart");
		if (onDecodingStart != null && !"".equals(onDecodingStart)) {
			doLuaString(onDecodingStart);
		}
	}
	/**
	 * 解码失败.<br>
	 * @param controller 刷卡器控制器
	 * @param decodeError 解码结果
	 */
	public void onDecodeError(SwiperController controller, SwiperDecodeResult decodeError) {
		String onDecodeError = getPropertyByName("ondecodeerror");
		if (onDecodeError != null && !"".equals(onDecodeError)) {
			doLuaString(onDecodeError);
		}
	}
	/**
	 * 返回错误结果.<br>
	 * @param controller 刷卡器控制器
	 * @param errorCode 错误码
	 * @param errorMsg 错误信息
	 */
	public void onError(SwiperController controller, int errorCode, String errorMsg) {
		// isRepy_ starts true and is re-armed only by onDevicePlugged, so after each plug-in the
		// first error triggers one automatic start(). Later errors go to the script. For example,
		// errorCode -2 sets arg_code to "-2" with the start-failure text, -1 passes errorMsg
		// through, and codes not listed get an empty message.
		if (isRepy_) {
			isRepy_ = false;
			start();
		} else {
			String onError = getPropertyByName("onerror");
			if (onError != null && !"".equals(onError)) {
				String msg = "";
				switch (errorCode) {
				case -4:
					msg = "设备被占用.";
					break;
				case -3:
					msg = "获取 KSN 失败.";
					break;
				case -2:
					msg = "启动刷卡器失败.";
					break;
				case -1:
					msg = errorMsg == null ? "" : errorMsg;
					break;

				default:
					break;
				}
				onError = onError.replace("arg_code", errorCode + "");
				onError = onError.replace("arg_message", msg);
				doLuaString(onError);
			}
		}
	}
	/**
	 * 刷卡器刷卡失败停止监听.<br>
	 * @param controller 刷卡器控制器
	 */
	public void onInterrupted(SwiperController controller) {
		String onInterrupted = getPropertyByName("oninterrupted");
		if (onInterrupted != null && !"".equals(onInterrupted)) {
			doLuaString(onInterrupted);
		}
	}
	/**
	 * 刷卡器接收不到回复.<br>
	 * @param controller 刷卡器控制器
	 */
	public void onTimeout(SwiperController controller) {
		String onTimeout = getPropertyByName("ontimeout");
		if (onTimeout != null && !"".equals(onTimeout)) {
			doLuaString(onTimeout);
		}
	}
	/**
	 * 返回刷卡信息.<br>
	 * @param controller 刷卡器控制器
	 * @param formatID 刷卡类型
	 * @param ksn ksn号
	 * @param encTracks 磁道密文
	 * @param track1Length 一磁长度
	 * @param track2Length 二磁长度
	 * @param track3Length 三磁长度
	 * @param randomNumber 随机数
	 * @param maskedPAN 脱敏卡号
	 * @param expiryDate 有效期
	 * @param cardHolderName 持卡人姓名
	 */
	public void onDecodeCompleted(SwiperController controller, String formatID, String ksn, String encTracks,
			int track1Length, int track2Length, int track3Length, String randomNumber, String maskedPAN,
			String expiryDate, String cardHolderName) {
		String onDecodeCompleted = getPropertyByName("ondecodecompleted");
		if (onDecodeCompleted != null && !"".equals(onDecodeCompleted)) {
			// Null fields become empty strings, because both escapeLua and String.replace throw on
			// a null argument.
			if (ksn == null) {
				ksn = "";
			}
			if (encTracks == null) {
				encTracks = "";
			}
			if (randomNumber == null) {
				randomNumber = "";
			}
			if (maskedPAN == null) {
				maskedPAN = "";
			}
			if (expiryDate == null) {
				expiryDate = "";
			}
			if (cardHolderName == null) {
				cardHolderName = "";
			}
			onDecodeCompleted = onDecodeCompleted.replace("arg_formatID", formatID == null ? "" : escapeLua(formatID));
			onDecodeCompleted = onDecodeCompleted.replace("arg_ksn", escapeLua(ksn));
			onDecodeCompleted = onDecodeCompleted.replace("arg_encTracks", escapeLua(encTracks));
			// Track lengths are ints, so they are inserted as decimal text without escaping.
			onDecodeCompleted = onDecodeCompleted.replace("arg_track1Length", track1Length + "");
			onDecodeCompleted = onDecodeCompleted.replace("arg_track2Length", track2Length + "");
			onDecodeCompleted = onDecodeCompleted.replace("arg_track3Length", track3Length + "");
			onDecodeCompleted = onDecodeCompleted.replace("arg_randomNumber", escapeLua(randomNumber));
			onDecodeCompleted = onDecodeCompleted.replace("arg_maskedPAN", escapeLua(maskedPAN));
			onDecodeCompleted = onDecodeCompleted.replace("arg_expiryDate", escapeLua(expiryDate));
			onDecodeCompleted = onDecodeCompleted.replace("arg_cardHolderName", escapeLua(cardHolderName));
			doLuaString(onDecodeCompleted);
		}
	}
	/**
	 * 转义lua字符串字面量中的特殊字符.
	 * @param s 原始字符串
	 * @return 转义后的字符串
	 */
	private static String escapeLua(String s) {
		// Backslashes are doubled first so the backslashes added by the later replacements are not
		// doubled again. For example, a'b becomes a\'b, and a NUL becomes the Lua decimal escape
		// \000.
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\0", "\\000");
	}
	/**
	 * 物理设备插入.<br>
	 * @param controller 刷卡器控制器
	 * @param busType 总线类型
	 */
	public void onPhysicalDeviceInserted(SwiperController controller, SwiperBusType busType) {
		// Only logs the event; any bus other than AUDIO is logged as wireless.
		if (busType == SwiperBusType.AUDIO) {
			Utils.printOutToConsole("音频设备插入");
		} else {
			Utils.printOutToConsole("无线设备插入");
		}
	}
	/**
	 * 物理设备移除.<br>
	 * @param controller 刷卡器控制器
	 * @param busType 总线类型
	 */
	public void onPhysicalDeviceRemoved(SwiperController controller, SwiperBusType busType) {
		if (busType == SwiperBusType.AUDIO) {
			Utils.printOutToConsole("音频设备移除");
		} else {
			Utils.printOutToConsole("无线设备移除");
		}
	}
	/**
	 * 信息处理线程.
	 */
	private class SwiperThread extends Thread {
		/** 所属刷卡器组件. */
		private LPFenvetix lkl_;
		/** 操作类型（0停止，1开启，2获取KSN）. */
		private int prio_;
		/** 回调参数. */
		private String callback_;
		/**
		 * 线程构造方法.
		 * @param lkl 所属刷卡器组件
		 * @param priority 操作类型
		 * @param callback 回调参数
		 */
		SwiperThread(LPFenvetix lkl, int priority, String callback) {
			// prio_ selects the operation, not a thread priority: 0 stop, 1 start, 2 read KSN.
			lkl_ = lkl;
			prio_ = priority;
			callback_ = callback;
		}
		/**
		 * 多线程运行方法.
		 */
		public void run() {
			if (prio_ == 0) { // 停止
				lkl_.isVlidate_=false;
				lkl_.isStart_ = false;
				try {
					EMPView.swiperController.stopSwiper();
				} catch (Exception e) {
					lkl_.showExceptionInfo(e);
				}
			} else if (prio_ == 1) { // 开启
				// Sets isStart_ first so that the scripts for this session can run. Validation is
				// tried up to 6 times and stops at the first success.
				lkl_.startListener();
				boolean vFlag = false;
				for (int num = 0; num < 6 && !vFlag; num++) {
					vFlag = lkl_.validate();
				}
				try {
					if (vFlag) {
						// Stopping before starting means startSwiper always begins from a stopped
						// swiper.
						EMPView.swiperController.stopSwiper();
						EMPView.swiperController.startSwiper();
					} else {
						// Clears the debounce at once instead of waiting for the 2000 ms timer.
						isStartRunning_ = false;
						if (callback_ != null && !"".equals(callback_)) {
							callback_ = callback_.replace("arg_code", "11111");
							callback_ = callback_.replace("arg_message", "验证失败");
							lkl_.doLuaString(callback_);
						}
					}

				} catch (Exception e) {
					lkl_.showExceptionInfo(e);
				}
			} else if (prio_ == 2) {
				// This path never sets isStart_. Its callback goes straight to LUASTATE, so it
				// runs even when the listener is off, but errors sent through showExceptionInfo do
				// not. On failure the original exception is replaced, so arg_code is not filled.
				// For example, callback "onKsn" and KSN "ABC" give "onKsn('ABC') ", and a failed
				// read gives "onKsn('') ".
				String ksn = "";
				boolean vFlag = false;
				for (int num = 0; num < 6 && !vFlag; num++) {
					vFlag = lkl_.validate();
				}
				if (vFlag) {
					try {
						Thread.sleep(100);
						ksn = EMPView.swiperController.getSwiperKsn();
					} catch (Exception e) {
						lkl_.showExceptionInfo(new Exception("获取KSN失败"));
						e.printStackTrace();
					}
				}
				if (ksn == null) ksn = "";
				if (callback_ != null && !"".equals(callback_)) {
					callback_ += "('" + ksn + "') ";
					LUASTATE.LdoString(callback_);
				}
			}
		}
	}
}
