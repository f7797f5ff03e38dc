/*
 * Tracks whether a card swiper is reachable and drives it through an adapter chosen at run time.
 * Headset and Wi-Fi broadcasts arrive in onReceive, and a background thread listens for UDP
 * heartbeat packets on port 9890; together they decide per-bus presence. initialization loads the
 * adapter named by a SwiperType through reflection, and validateSwiperType reads a KSN to mark the
 * type as matched. Only after that do startSwiper and getSwiperKsn succeed. Presence changes are
 * posted through a Handler to the state listener, adapter callbacks are forwarded to it, and
 * destory releases the receiver, the thread and the adapter.
 */
package com.fenvetix.android.swiper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenvetix.android.swiper.adapter.ISwiperAdapter;
import com.fenvetix.android.swiper.adapter.ISwiperAdapterListener;
import com.fenvetix.android.swiper.exception.DeviceBusyException;
import com.fenvetix.android.swiper.exception.DeviceNotPresentException;
import com.fenvetix.android.swiper.exception.DeviceUnidentifiedException;
import com.fenvetix.android.swiper.exception.SwiperControllerDestroyedException;
import com.fenvetix.android.swiper.exception.SwiperControllerInitializeFailException;
import com.fenvetix.android.swiper.exception.SwiperControllerUninitializedException;
import com.fenvetix.android.swiper.exception.SwiperTypeNotYetVerifiedException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

/**
 * 刷卡器控制对象
 * 
 */
public class SwiperController extends BroadcastReceiver implements
		Handler.Callback, ISwiperAdapterListener {

	/**
	 * Verification state of the current type: UNKNOWN until validateSwiperType reads a KSN, YES
	 * for a non-empty KSN, NO otherwise. It falls back to UNKNOWN on re-initialization, on
	 * deleteSwiper and on presence changes.
	 */
	private enum VerifyState {
		UNKNOWN, 
		YES, 
		NO
	};

	/**
	 * Codes posted to eventHandler so listener callbacks run on the handler's thread; the two
	 * physical-device codes carry a SwiperBusType in msg.obj.
	 */
	private final static int MSG_SWIPER_DETECT_DEVICE = 200;
	private final static int MSG_SWIPER_NO_DEVICE = 201;
	private final static int MSG_PHYSICAL_DEVICE_INSERTED = 202;
	private final static int MSG_PHYSICAL_DEVICE_REMOVED = 203;

	/** 当前设备在线状态的检测模式:无 */
	public static final int DETECT_MODE_NONE = 0;
	/** 当前设备在线状态的检测模式:由刷卡器适配器检测 */
	public static final int DETECT_MODE_BY_ADAPTER = 1;
	/** 当前设备在线状态的检测模式:由耳机口检测 */
	public static final int DETECT_MODE_HEADSET = 2;
	/** 当前设备在线状态的检测模式:由WIFI网络检测 */
	public static final int DETECT_MODE_WIFI = 3;

	/**
	 * Milliseconds; used as the UDP socket receive timeout, and re-applied by the listener loop
	 * when changed through the setter.
	 */
	private int payFiHeartbeatsTimeout = 5 * 1000;// 默认心跳包超时时间
	/**
	 * Consecutive failed heartbeat rounds tolerated before isPayFiHeartheatBeat is cleared: with
	 * 2, the counter goes 0→1→2 and the third failed round clears the flag.
	 */
	private long payFiHeartbeatsTimeoutMaxTimes = 2; // 默认心跳包超时上限
	private ISwiperStateListener stateListener = null;
	private ISwiperAdapter adapter = null;
	private Map<String, SwiperType> supportedSwiperMap = null;
	private VerifyState verifyState = VerifyState.UNKNOWN;
	private Context context = null;
	/**
	 * Starts true and is cleared only once the constructor has registered the receiver; onReceive
	 * ignores broadcasts while it is true.
	 */
	private boolean destroyed = true;
	/**
	 * Gates only the plugged/unplugged messages in handleMessage; physical insert/remove messages
	 * are delivered regardless.
	 */
	private boolean deviceChangeDetection = true;
	private boolean headSetPresent = false;
	private boolean wifiPresent = false;
	/**
	 * Written by the listener thread; WIFI presence needs both this and wifiPresent.
	 */
	private boolean isPayFiHeartheatBeat = false;
	private Handler eventHandler = null;
	/**
	 * Copied from the SwiperType at initialization and picks which source isDevicePresent
	 * consults.
	 */
	private int deviceDetectMode = DETECT_MODE_NONE;
	private Thread payFiThread = null;
	/**
	 * Polled by the listener loop on each pass; destory sets it, and the thread exits after its
	 * current sleep or receive returns.
	 */
	private boolean payFiThreadShouldExit = false;
	/**
	 * Kept empty unless verifyState is YES, because setVerifyState clears it on any other state.
	 */
	private String validatedKSN = "";
	/**
	 * The type the current adapter was built for; getSwiperType returns it and deleteSwiper resets
	 * it to UNKNOWN.
	 */
	private SwiperType defaultSwiperType=SwiperType.UNKNOWN;
	
	static { System.loadLibrary("swiperctrl"); }
	/**
	 * Native method resolved from the library loaded by the static block above; if that load
	 * fails, the class cannot be initialized.
	 */
	public native  String encryptPwd(String pwd, String ksn, String cardno,boolean is20to8);

	/**
	 * 私有构造
	 */
	private SwiperController(Context context) {
		// Keyed by type id; UNKNOWN has a null id and is skipped, so the seven other constants
		// fill the map.
		supportedSwiperMap = new HashMap<String, SwiperType>();
		SwiperType[] allSwiperTypes = SwiperType.values();
		for (SwiperType swiperType : allSwiperTypes) {
			if (swiperType.getId() != null) {
				supportedSwiperMap.put(swiperType.getId(), swiperType);
			}
		}

		this.context = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// Very low priority, so for ordered broadcasts higher-priority receivers run first.
		filter.setPriority(-1000);
		// These actions are sticky broadcasts, so registering delivers the current headset and
		// Wi-Fi state soon after, which seeds headSetPresent and wifiPresent.
		this.context.registerReceiver(this, filter);
		destroyed = false;

		// Handler(this) binds to the Looper of the constructing thread, so getInstance must run on
		// a thread with a Looper; all listener callbacks sent through it run there.
		eventHandler = new Handler(this);
		payFiThreadShouldExit = false;
		// Must come after context is set, because the PayFiListener constructor reads
		// controller.context to get the WifiManager.
		payFiThread = new Thread(new PayFiListener(this));
		payFiThread.start();
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases resources as a fallback if the caller never called destory.
		destory();
		super.finalize();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!destroyed) {
			String action = intent.getAction();
			// Captured before the intent updates any field, so a change in overall presence can be
			// detected afterwards.
			boolean lastState = isDevicePresent();
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				handleHeadsetIntent(context, intent);
			} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				handleWifiStateIntent(context, intent);
			} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				handleWifiConnectionIntent(context, intent);
			}
			if (lastState != isDevicePresent()) {
				// In headset or Wi-Fi mode a presence change invalidates earlier verification; in
				// adapter mode, onDeviceUnplugged handles that instead.
				if (deviceDetectMode != DETECT_MODE_NONE
						&& deviceDetectMode != DETECT_MODE_BY_ADAPTER) {
					setVerifyState(VerifyState.UNKNOWN);
				}
				dispatchDevicePresence();
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_SWIPER_DETECT_DEVICE:
			if (stateListener != null && deviceChangeDetection) {
				stateListener.onDevicePlugged(this);
			}
			break;
		case MSG_SWIPER_NO_DEVICE:
			if (stateListener != null && deviceChangeDetection) {
				stateListener.onDeviceUnplugged(this);
			}
			break;
		case MSG_PHYSICAL_DEVICE_INSERTED:
			if (stateListener != null) {
				stateListener.onPhysicalDeviceInserted(this,
						(SwiperBusType) msg.obj);
			}
			break;
		case MSG_PHYSICAL_DEVICE_REMOVED:
			if (stateListener != null) {
				stateListener.onPhysicalDeviceRemoved(this,
						(SwiperBusType) msg.obj);
			}
			break;
		}
		// Every message counts as handled; unknown codes are ignored.
		return true;
	}

	/**
	 * 获取SwiperController实例
	 * 
	 * @param androidContext
	 *            应用程序上下文件
	 * @return 刷卡器控制器实例
	 */
	public static SwiperController getInstance(Context androidContext) {
		// Each call builds a new instance, which registers another receiver and starts another
		// listener thread.
		SwiperController instance = new SwiperController(androidContext);
		return instance;
	}

	/**
	 * 销毁本类实例,释放所有资源
	 */
	public void destory() {
		if (!destroyed) {
			// Guarded so a second destory does not unregister again; Android throws
			// IllegalArgumentException for a receiver that is not registered.
			context.unregisterReceiver(this);
		}
		// The thread is not joined; it sees the flag on its next pass, then closes its socket and
		// releases the multicast lock itself.
		payFiThreadShouldExit = true;
		// Runs before the fields are nulled so the adapter is released.
		deleteSwiper();
		supportedSwiperMap = null;
		stateListener = null;
		context = null;
		eventHandler = null;
		payFiThread = null;
		destroyed = true;
	}

	/**
	 * 判断是否实例已销毁
	 * 
	 * @return true已销毁
	 */
	public boolean isDestroyed() {
		return destroyed;
	}

	/**
	 * 判断实例是否已初始化（已选定刷卡器类型）
	 * 
	 * @return true 实例已初始化，false 实例尚未初始化
	 */
	public boolean isInitialized() {
		return adapter != null;
	}

	/**
	 * 设置刷卡器状态观察
	 * 
	 * @param listener
	 *            状态观察者
	 */
	public void setSwiperStateListener(ISwiperStateListener listener) {
		this.stateListener = listener;
	}

	/**
	 * 获取当前系统支持的所有刷卡器键值对集合
	 * 
	 * @return 支持刷卡器键值对集合
	 */
	public Map<String, SwiperType> getSupportedSwiperMap() {
		// Returns the internal map itself, and null after destory.
		return supportedSwiperMap;
	}

	/**
	 * 设置刷卡器类型,仅当刷卡器类型未指定或刷卡器未初始化时可使用
	 * 
	 * @param swiperType
	 *            待设置刷卡器类型
	 * @throws SwiperControllerInitializeFailException
	 *             刷卡器未初始化失败
	 * @throws SwiperControllerDestroyedException
	 *             刷卡器控制实例已销毁
	 */
	public void initialization(SwiperType swiperType)
			throws SwiperControllerInitializeFailException,
			SwiperControllerDestroyedException {
		if (destroyed) {
			throw new SwiperControllerDestroyedException();
		}
		try {
			createAdapter(swiperType);
		} catch (Exception e) {
			// The wrapper gets the message and cause of the caught exception; for reflection
			// failures the cause is what the adapter constructor threw.
			throw new SwiperControllerInitializeFailException(e.getMessage(),
					e.getCause());
		}
		// Presence and mode are sampled before the mode changes so a new detection source is
		// reported. Example: first init with Q2_01 while a headset is plugged: old mode NONE gives
		// false, new mode gives true, so DETECT_DEVICE is posted.
		boolean oldPresent = isDevicePresent();
		int oldDetectMode = deviceDetectMode;
		this.deviceDetectMode = swiperType.getDeviceDetectMode();
		this.deviceChangeDetection = true;
		// Verification is reset even when the same type is initialized again and its adapter is
		// reused.
		setVerifyState(VerifyState.UNKNOWN);
		adapter.setListener(this);
		if (oldPresent != isDevicePresent()
				|| oldDetectMode != deviceDetectMode) {
			dispatchDevicePresence();
		}
	}

	/**
	 * 验证当前刷卡器类型
	 * 
	 * @return 刷卡器类型是否匹配成功
	 * @throws SwiperControllerUninitializedException
	 *             刷卡器控制器未初始化
	 * @throws DeviceNotPresentException
	 *             未检测到刷卡器
	 */
	public boolean validateSwiperType()
			throws SwiperControllerUninitializedException,
			DeviceNotPresentException {
		if (adapter == null) {
			throw new SwiperControllerUninitializedException();
		}
		if (isDevicePresent() == false) {
			throw new DeviceNotPresentException();
		}
		// A YES result is cached; the adapter is only asked for the KSN while the state is UNKNOWN
		// or NO.
		if (verifyState != VerifyState.YES) {
			validatedKSN = adapter.getSwiperKsn();
			// A null or empty KSN means the connected device does not match the chosen type.
			if (validatedKSN != null && !validatedKSN.equals("")) {
				setVerifyState(VerifyState.YES);
			} else {
				setVerifyState(VerifyState.NO);
			}
		}
		return verifyState == VerifyState.YES;
	}

	/**
	 * 获取最后一次刷卡器类型验证时所读取的KSN,仅当验证通过后才可取值
	 * 
	 * @return 刷卡器KSN
	 */
	public String getKsnByValidateResult() {
		return validatedKSN;
	}

	/**
	 * 指定物理通道上否有刷卡器
	 * 
	 * @param busType
	 *            刷卡器总线类型
	 * @return true 刷卡器物理上已连接，false 刷卡器物理上未连接
	 */
	public boolean isPhysicalDevicePresent(SwiperBusType busType) {
		boolean present = false;
		// Bus NONE falls through the switch and reports false.
		switch (busType) {
		case AUDIO:
			present = headSetPresent;
			break;
		case WIFI:
			// Wi-Fi counts only while the network is connected and heartbeats are still arriving.
			present = (wifiPresent && isPayFiHeartheatBeat);
			break;
		}
		return present;
	}

	/**
	 * 当前刷卡器类型是否已匹配成功
	 * 
	 * @return true 刷卡器类型匹配成功，false 刷卡器类型未匹配成功
	 */
	public boolean isSwiperTypeMatched() {
		return verifyState == VerifyState.YES;
	}

	/**
	 * 获取PayFi心跳包超时时间
	 * 
	 * @return 心跳包超时时间(单位:毫秒)
	 */
	public int getPayFiHeartbeatsTimeout() {
		return payFiHeartbeatsTimeout;
	}

	/**
	 * 设置PayFi心跳包超时时间
	 * 
	 * @param timeOut
	 *            心跳包超时时间(单位:毫秒)
	 */
	public void setPayFiHeartbeatsTimeout(int timeOut) {
		this.payFiHeartbeatsTimeout = timeOut;
	}

	/**
	 * 获取PayFi心跳包连续超时上限设置
	 * 
	 * @return 连续超时上限
	 */
	public long getPayFiHeartbeatsTimeoutMaxTimes() {
		return payFiHeartbeatsTimeoutMaxTimes;
	}

	/**
	 * 设置PayFi心跳包连续超时上限
	 * 
	 * @param failedMaxTimes
	 *            连续超时上限
	 */
	public void setPayFiHeartbeatsTimeoutMaxTimes(long failedMaxTimes) {
		this.payFiHeartbeatsTimeoutMaxTimes = failedMaxTimes;
	}

	/**
	 * 激活刷卡器,等待刷卡
	 * 
	 * @throws SwiperControllerUninitializedException
	 *             刷卡器控制器未初始化
	 * @throws DeviceBusyException
	 *             刷卡器正忙,在刷卡状态已启动
	 * @throws SwiperTypeNotYetVerifiedException
	 *             刷卡器类型未经过验证
	 * @throws DeviceUnidentifiedException
	 *             刷卡器类型不匹配
	 */
	public void startSwiper() throws SwiperControllerUninitializedException,
			DeviceBusyException, SwiperTypeNotYetVerifiedException,
			DeviceUnidentifiedException {
		if (adapter == null) {
			throw new SwiperControllerUninitializedException();
		}
		// Checked in order: not initialized, not yet verified, verified as mismatch, then busy.
		if (verifyState == VerifyState.UNKNOWN) {
			throw new SwiperTypeNotYetVerifiedException();
		}
		if (verifyState == VerifyState.NO) {
			throw new DeviceUnidentifiedException();
		}
		if (adapter.getSwiperState() != SwiperControllerState.STATE_IDLE) {
			throw new DeviceBusyException();
		}
		adapter.startSwiper();
	}

	/**
	 * 停止刷卡器
	 * 
	 * @throws SwiperControllerUninitializedException
	 *             刷卡器控制器未初始化
	 */
	public void stopSwiper() throws SwiperControllerUninitializedException {
		if (adapter == null) {
			throw new SwiperControllerUninitializedException();
		}
		// Stopping an idle swiper is a no-op.
		if (adapter.getSwiperState() != SwiperControllerState.STATE_IDLE) {
			adapter.stopSwiper();
		}
	}

	/**
	 * 清除刷卡器类型,清除后需要重新指定
	 */
	public void deleteSwiper() {
		// Verification is reset even when no adapter exists.
		setVerifyState(VerifyState.UNKNOWN);
		if (adapter != null) {
			adapter.deleteSwiper();
			adapter = null;
			defaultSwiperType=SwiperType.UNKNOWN;
		}
	}

	/**
	 * 刷卡器是否在线
	 * 
	 * @return true 刷卡器在线，false 刷卡器脱机
	 */
	public boolean isDevicePresent() {
		boolean present = false;
		// Mode NONE and any value outside the four constants leave present false.
		switch (deviceDetectMode) {
		case DETECT_MODE_BY_ADAPTER:
			if (adapter != null) {
				present = adapter.isDevicePresent();
			}
			break;
		case DETECT_MODE_HEADSET:
			present = isPhysicalDevicePresent(SwiperBusType.AUDIO);
			break;
		case DETECT_MODE_WIFI:
			present = isPhysicalDevicePresent(SwiperBusType.WIFI);
			break;
		case DETECT_MODE_NONE:
			break;
		}

		return present;
	}

	/**
	 * 获取刷卡器控制器状态
	 * 
	 * @return 刷卡器控制器状态
	 * @throws SwiperControllerUninitializedException
	 *             刷卡器控制器未初始化
	 * @throws DeviceNotPresentException
	 *             未找到刷卡器
	 */
	public SwiperControllerState getSwiperState()
			throws SwiperControllerUninitializedException,
			DeviceNotPresentException {
		if (adapter == null) {
			throw new SwiperControllerUninitializedException();
		}
		return adapter.getSwiperState();
	}

	/**
	 * 设置是否检测刷卡器在线状态
	 * 
	 * @param enable
	 *            true:检测，false:不检测
	 * @throws SwiperControllerUninitializedException
	 *             刷卡器控制器未初始化
	 */
	public void setDetectDeviceChange(boolean enable)
			throws SwiperControllerUninitializedException {
		// In adapter mode the setting goes to the adapter, and it is dropped when no adapter
		// exists; other modes keep it in deviceChangeDetection.
		if (deviceDetectMode == DETECT_MODE_BY_ADAPTER) {
			if (adapter != null) {
				adapter.setDetectDeviceChange(enable);
			}
		} else {
			deviceChangeDetection = enable;
		}

	}

	/**
	 * 刷卡器在线状态检测是否已启用
	 * 
	 * @return true 检测，false 不检测
	 */
	public boolean detectDeviceChange() {
		if (deviceDetectMode == DETECT_MODE_BY_ADAPTER) {
			if (adapter != null) {
				return adapter.detectDeviceChange();
			}
			return false;
		}
		return deviceChangeDetection;
	}

	/**
	 * 获取刷卡器KSN
	 * 
	 * @return 刷卡器KSN
	 * @throws SwiperControllerUninitializedException
	 *             刷卡器控制器未初始化
	 * @throws DeviceBusyException
	 *             刷卡器忙，已开始刷卡
	 * @throws SwiperTypeNotYetVerifiedException
	 *             刷卡器类型未经过验证
	 * @throws DeviceUnidentifiedException
	 *             刷卡器类型不匹配
	 */
	public String getSwiperKsn() throws SwiperControllerUninitializedException,
			DeviceBusyException, SwiperTypeNotYetVerifiedException,
			DeviceUnidentifiedException {
		if (adapter == null) {
			throw new SwiperControllerUninitializedException();
		}
		// Same checks as startSwiper, but the KSN is read fresh from the adapter rather than taken
		// from validatedKSN.
		if (verifyState == VerifyState.UNKNOWN) {
			throw new SwiperTypeNotYetVerifiedException();
		}
		if (verifyState == VerifyState.NO) {
			throw new DeviceUnidentifiedException();
		}
		if (adapter.getSwiperState() != SwiperControllerState.STATE_IDLE) {
			throw new DeviceBusyException();
		}
		return adapter.getSwiperKsn();
	}

	/**
	 * 获取刷卡器类型 
	 * 
	 * @return 刷卡器类型
	 * @throws SwiperControllerUninitializedException
	 *             刷卡器控制器未初始化
	 */
	public SwiperType getSwiperType() throws SwiperControllerUninitializedException
			{
		if (adapter == null) {
			throw new SwiperControllerUninitializedException();
		}
		// Returns the type passed to createAdapter, not one queried from the adapter.
		return defaultSwiperType;
	}

	@Override
	public void onDevicePlugged() {
		// Adapter-driven plug events bypass eventHandler and deviceChangeDetection, so they run on
		// whatever thread the adapter calls from.
		if (deviceDetectMode == DETECT_MODE_BY_ADAPTER && stateListener != null) {
			stateListener.onDevicePlugged(this);
		}
	}

	@Override
	public void onDeviceUnplugged() {
		if (deviceDetectMode == DETECT_MODE_BY_ADAPTER && stateListener != null) {
			stateListener.onDeviceUnplugged(this);
			// The listener is told before verification is cleared.
			setVerifyState(VerifyState.UNKNOWN);
		}
	}

	@Override
	public void onWaitingForDevice() {
	}

	@Override
	public void onNoDeviceDetected() {
		// The remaining adapter callbacks are forwarded whatever the detection mode.
		if (stateListener != null) {
			stateListener.onNoDeviceDetected(this);
		}
	}

	@Override
	public void onWaitingForCardSwipe() {
		if (stateListener != null) {
			stateListener.onWaitingForCardSwipe(this);
		}
	}

	@Override
	public void onCardSwipeDetected() {
		if (stateListener != null) {
			stateListener.onCardSwipeDetected(this);
		}
	}

	@Override
	public void onDecodingStart() {
		if (stateListener != null) {
			stateListener.onDecodingStart(this);
		}
	}

	@Override
	public void onDecodeError(SwiperDecodeResult decodeResult) {
		if (stateListener != null) {
			stateListener.onDecodeError(this, decodeResult);
		}
	}

	@Override
	public void onError(int errorCode, String errorMsg) {
		if (stateListener != null) {
			stateListener.onError(this, errorCode, errorMsg);
		}
	}

	@Override
	public void onInterrupted() {
		if (stateListener != null) {
			stateListener.onInterrupted(this);
		}
	}

	@Override
	public void onTimeout() {
		if (stateListener != null) {
			stateListener.onTimeout(this);
		}
	}

	@Override
	public void onDecodeCompleted(String formatID, String ksn,
			String encTracks, int track1Length, int track2Length,
			int track3Length, String randomNumber, String maskedPAN,
			String expiryDate, String cardHolderName) {
		if (stateListener != null) {
			stateListener.onDecodeCompleted(this, formatID, ksn, encTracks,
					track1Length, track2Length, track3Length, randomNumber,
					maskedPAN, expiryDate, cardHolderName);
		}
	}

	/**
	 * 创建刷卡器适配器
	 * 
	 * @param type
	 *            待创建刷卡器的类型
	 * @throws IllegalAccessException
	 *             访问非法
	 * @throws InstantiationException
	 *             无构造方法
	 * @throws ClassNotFoundException
	 *             未找到该类
	 * @throws IllegalArgumentException
	 *             参数不合法
	 * @throws InvocationTargetException
	 *             方法调用目标异常
	 * @throws SecurityException
	 *             安全异常
	 * @throws NoSuchMethodException
	 *             未找到指定方法
	 */
	private void createAdapter(SwiperType type) throws IllegalAccessException,
			InstantiationException, ClassNotFoundException,
			IllegalArgumentException, InvocationTargetException,
			SecurityException, NoSuchMethodException {
		// Rejects UNKNOWN, whose id is null.
		if (type == null || type.getId() == null) {
			throw new IllegalArgumentException();
		}
		// A different type replaces the adapter; the same type keeps the existing adapter without
		// rebuilding it.
		if (adapter != null && adapter.getSwiperType() != type) {
			deleteSwiper();
		}
		if (adapter == null) {
			// The named class must have a public constructor taking a Context; any reflection
			// failure propagates to initialization.
			adapter = (ISwiperAdapter) Class.forName(type.getClassName())
					.getConstructor(Context.class).newInstance(context);
			defaultSwiperType=type;
		}
	}

	/**
	 * 处理耳机广播
	 * 
	 * @param context
	 *            上下文件
	 * @param intent
	 *            广播事件
	 */
	private void handleHeadsetIntent(Context context, Intent intent) {
		// Standard extras: state 1 means plugged, and microphone 1 means the plug has a
		// microphone. Presence needs both, so state=1 with microphone=0 counts as absent.
		int state = intent.getIntExtra("state", 0);
		int microphone = intent.getIntExtra("microphone", 0);
		if (state == 1) {
			if (microphone == 0) {
				headSetPresent = false;
			} else {
				headSetPresent = true;
				Log.d("SwiperController", "Headset is inserted");
			}
		} else {
			headSetPresent = false;
			Log.d("SwiperController", "Headset is removed");
		}
		// Reported on every headset broadcast, even when presence is unchanged, unlike the Wi-Fi
		// handlers.
		notifyPhysicalDeviceChange(SwiperBusType.AUDIO);
	}

	/**
	 * 处理WIFI状态广播
	 * 
	 * @param context
	 *            上下文件
	 * @param intent
	 *            广播事件
	 */
	private void handleWifiStateIntent(Context context, Intent intent) {
		boolean lastState = isPhysicalDevicePresent(SwiperBusType.WIFI);
		// A missing extra is treated as DISABLING, which clears wifiPresent.
		int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
				WifiManager.WIFI_STATE_DISABLING);
		// Only disabled, disabling or unknown clear wifiPresent; enabled and enabling leave it
		// alone, and only the connection broadcast sets it true.
		switch (state) {
		case WifiManager.WIFI_STATE_ENABLED:
			break;
		case WifiManager.WIFI_STATE_DISABLED:
		case WifiManager.WIFI_STATE_DISABLING:
		case WifiManager.WIFI_STATE_UNKNOWN:
			wifiPresent = false;
			Log.d("SwiperController", "WIFI disable");
		case WifiManager.WIFI_STATE_ENABLING:
			break;
		}
		if (lastState != isPhysicalDevicePresent(SwiperBusType.WIFI)) {
			notifyPhysicalDeviceChange(SwiperBusType.WIFI);
		}
	}

	/**
	 * 处理WIFI连接广播
	 * 
	 * @param context
	 *            上下文件
	 * @param intent
	 *            广播事件
	 */
	private void handleWifiConnectionIntent(Context context, Intent intent) {
		final NetworkInfo networkInfo = (NetworkInfo) intent
				.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		boolean lastState = isPhysicalDevicePresent(SwiperBusType.WIFI);
		// A missing NetworkInfo is treated as disconnected.
		if (networkInfo != null) {
			if (networkInfo.isConnected()) {
				wifiPresent = true;
				Log.d("SwiperController", "WIFI network connected");
			} else {
				wifiPresent = false;
				Log.d("SwiperController", "WIFI network disconnected");
			}
		} else {
			wifiPresent = false;
			Log.d("SwiperController", "WIFI network disconnected");
		}
		if (lastState != isPhysicalDevicePresent(SwiperBusType.WIFI)) {
			notifyPhysicalDeviceChange(SwiperBusType.WIFI);
		}
	}

	/**
	 * 通知刷卡器事件发生
	 */
	private void dispatchDevicePresence() {
		// Posts instead of calling the listener so callbacks run on the handler's thread,
		// including when the listener thread triggers this.
		if (isDevicePresent()) {
			eventHandler.sendEmptyMessage(MSG_SWIPER_DETECT_DEVICE);
		} else {
			eventHandler.sendEmptyMessage(MSG_SWIPER_NO_DEVICE);
		}
	}

	/**
	 * 通知刷卡物理设备状态变化
	 * 
	 * @param busType
	 *            刷卡器总线类型
	 */
	private void notifyPhysicalDeviceChange(SwiperBusType busType) {
		Message msg = new Message();
		// handleMessage casts obj back to SwiperBusType for the physical-device callbacks.
		msg.obj = busType;
		switch (busType) {
		case AUDIO:
			if (isPhysicalDevicePresent(SwiperBusType.AUDIO)) {
				msg.what = MSG_PHYSICAL_DEVICE_INSERTED;
			} else {
				msg.what = MSG_PHYSICAL_DEVICE_REMOVED;
			}
			eventHandler.sendMessage(msg);
			break;
		case WIFI:
			if (isPhysicalDevicePresent(SwiperBusType.WIFI)) {
				msg.what = MSG_PHYSICAL_DEVICE_INSERTED;
			} else {
				msg.what = MSG_PHYSICAL_DEVICE_REMOVED;
			}
			eventHandler.sendMessage(msg);
			break;
		}
	}

	/**
	 * Keeps the rule that validatedKSN is non-empty only while verified.
	 */
	private void setVerifyState(VerifyState state) {
		verifyState = state;
		if (verifyState != VerifyState.YES) {
			validatedKSN = "";
		}
	}

	/**
	 * PayFi心跳包监听类
	 * 
	 * 
	 */
	private class PayFiListener implements Runnable {

		private SwiperController controller = null;
		private DatagramPacket packet = null;
		private DatagramSocket socket = null;
		private boolean lastWifiPresent = false;
		private byte[] signature0 = null;
		private byte[] signature1 = null;
		private byte[] receiveData = null;
		private WifiManager.MulticastLock lock = null;

		public PayFiListener(SwiperController swiperController) {
			super();
			this.controller = swiperController;
			// A single 256-byte buffer and packet are reused for every receive.
			receiveData = new byte[256];
			packet = new DatagramPacket(receiveData, receiveData.length);
			// Baseline for the first change check in run.
			lastWifiPresent = controller.isPhysicalDevicePresent(SwiperBusType.WIFI);
			signature0 = "LKL_IDT_MOFi-0".getBytes();
			signature1 = "LKL_IDT_MOFi-1".getBytes();
			WifiManager manager = (WifiManager) controller.context
					.getSystemService(Context.WIFI_SERVICE);
			// Lets the Wi-Fi stack pass multicast packets to the app; held for the whole life of
			// the thread.
			lock = manager.createMulticastLock("FenvetixSwiperController");
		}

		public void run() {
			lock.acquire();
			boolean heartBeat = false;
			long heartBeatFailedTimes=0;
			while (!controller.payFiThreadShouldExit) {
				try {
					// Compares against the value saved on the previous pass, so a change shows up
					// one pass late. In Wi-Fi mode it also resets verification and reports
					// presence.
					if (lastWifiPresent != controller
							.isPhysicalDevicePresent(SwiperBusType.WIFI)) {
						if (!lastWifiPresent) {
							Log.d("SwiperController", "PayFi is connected");
						} else {
							Log.d("SwiperController", "PayFi is disconnected");
						}
						notifyPhysicalDeviceChange(SwiperBusType.WIFI);
						if (controller.deviceDetectMode == DETECT_MODE_WIFI) {
							setVerifyState(VerifyState.UNKNOWN);
							dispatchDevicePresence();
						}
					}
					// One-second pause per pass; during it the thread does not check the exit
					// flag.
					Thread.sleep(1000);
					lastWifiPresent = controller
							.isPhysicalDevicePresent(SwiperBusType.WIFI);
					heartBeat = false;
					if (socket == null) {
						// The port is bound lazily; if binding fails, socket stays null and
						// binding is retried on the next pass.
						socket = new DatagramSocket(9890);
						socket.setSoTimeout(payFiHeartbeatsTimeout);
						socket.setBroadcast(true);
					} else {
						// A timeout changed through the setter takes effect at the next receive.
						if (socket.getSoTimeout() != payFiHeartbeatsTimeout) {
							socket.setSoTimeout(payFiHeartbeatsTimeout);
						}
					}
					if (socket != null && controller.wifiPresent) {
						// Blocks until a datagram arrives or the timeout expires.
						socket.receive(packet);
						// A packet is a heartbeat only if its length equals a signature's length
						// and its bytes match that signature exactly.
						heartBeat = (matchaSignature(packet, signature0) || matchaSignature(packet, signature1));
						if (!heartBeat) {
							Log.d("SwiperController",
									"Not PayFi broadcast data");
						}
					}else{
						// Without Wi-Fi the heartbeat flag drops at once and the failure counter
						// is left untouched.
						controller.isPayFiHeartheatBeat = false;
						// 无WIFI连接时不计入心跳超时次数
						continue;
					}
				} catch (BindException e) {
					Log.d("SwiperController", "UDP BindException");
				} catch (SocketException e) {
					// Other socket errors discard the socket so the next pass binds a new one.
					if (socket != null) {
						socket.close();
					}
					socket = null;
					Log.d("SwiperController", "UDP SocketException");
				} catch (IOException e) {
					// Covers receive timeouts; the round counts as a failed heartbeat.
					Log.d("SwiperController", "UDP Timeout");
				} catch (InterruptedException e) {
					Log.d("SwiperController", "UDP InterruptedException");
				}
				// One good heartbeat resets the counter. With the default limit of 2, three failed
				// rounds in a row clear the flag.
				if (heartBeat) {
					controller.isPayFiHeartheatBeat = true;
					heartBeatFailedTimes=0;
				}else{
					if (heartBeatFailedTimes >= payFiHeartbeatsTimeoutMaxTimes ) {
						controller.isPayFiHeartheatBeat = false;
					}else{
						heartBeatFailedTimes++;
					}
				}
			}
			// Runs once the exit flag stops the loop; the multicast lock is released last.
			if(socket != null){
				socket.close();
			}
			socket=null;
			lock.release();
		}

		private boolean matchaSignature(DatagramPacket packet, byte[] cmp) {
			// Compares from index 0 of the backing buffer, which matches the packet's offset as
			// constructed.
			if (cmp != null && packet != null && packet.getLength() == cmp.length) {
				byte[] buffer = packet.getData();
				for (int i = 0; i < cmp.length; i++) {
					if (buffer[i] != cmp[i]) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
		
	}
}
