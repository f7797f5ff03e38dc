/*
 * Drives a card reader through one of two recorders: type 0 uses UsbRecorder, and type 1 uses
 * Receiver plus a SignalPlayer. Construction builds a sample queue shared by the decoder and the
 * recorder, a plug monitor and the recorder, then registers a headset-plug receiver. startReading
 * checks the sticky headset-plug broadcast and, when something is plugged, startSession starts the
 * pipeline; for type 1 it also arms a 4000 ms timeout and a 2000 ms retry. The Runnable fields
 * forward events to the listener, while control holds shared results such as lastKsn.
 */
package com.newland.mobjack.reader;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.fenvetix.cardreader.api.ReaderListener;
import com.fenvetix.cardreader.api.ReaderState;
import com.newland.mobjack.CardReader;

import java.util.Timer;
import java.util.TimerTask;

public final class CardSwipeReader extends CardReader {

    /**
     * Set by setEnabled and reported by isReady; initialize turns it on.
     */
    boolean ready;
    /**
     * Internal session code: 0 idle, 2 while a type 1 session runs, 3 after startReading found
     * nothing plugged; startSession refuses to start when it is 1 or 2.
     */
    int state;
    int attempts = 0;
    /**
     * While true, startReading only repeats device notifications and stopReading returns at once;
     * DecodeErrorCallback raises it around onDecodeError.
     */
    boolean fakePowerOn = false;
    private int readerType = 1;
    private Recorder recorder;
    private Decoder decoder;
    private Context context;
    private HeadsetReceiver headsetReceiver;
    PlugStatus plugStatus;
    DeviceController control = null;
    SignalPlayer detector;
    ReaderListener listener;

    ReaderState readerState = ReaderState.STATE_IDLE;
    /**
     * True for sessions started by getKsn: the timeout task then calls stopReading instead of
     * reporting an error, and stopReading drops to idle before stopping components.
     */
    boolean stopOnFinish = false;
    /**
     * Returned by getKsn when no KSN arrived; when empty, the fake power-on path skips restarting
     * the swipe timeout.
     */
    String defaultResult = "";

    private Timer timer = null;
    private TimerTask timeoutTask = null;

    /**
     * Shared by recorder and decoder, and cleared at each session start so samples from an earlier
     * session are not decoded.
     */
    private SampleQueue demodulator;
    boolean released = false;

    /**
     * Constructor with reader type 1.
     *
     * @param context
     *            this is application context
     * @param config
     *            listener that receives the reader events
     */
    public CardSwipeReader(Context context, ReaderListener config) {
        this(context, config, 1);
    }

    /**
     * Constructor.
     *
     * @param context
     *            this is application context
     * @param config
     *            listener that receives the reader events
     * @param readerType
     *            the reader type, 0 or 1
     * @exception IllegalStateException
     *                thrown when reader type is not supported
     */
    private CardSwipeReader(Context context, ReaderListener config, int readerType) {
        // Only types 0 and 1 are accepted; any other value fails before any component or receiver
        // is created.
        if ((readerType != 0)
                && (readerType != 1)) {
            throw new IllegalStateException("Reader Type Error");
        }
        this.readerType = readerType;
        listener = config;
        this.context = context;
        // control must exist before initialize, which queries it and hands it to every component
        // it builds.
        control = new DeviceController(this, context);
        initialize();
    }

    /**
     * Field initializers run before the constructor body, so these callbacks exist before
     * initialize builds the components.
     */
    Runnable interruptedCallback = new InterruptCallback(this);
    Runnable noDeviceCallback = new NoDeviceCallback(this);
    Runnable waitingForSwipeCallback = new WaitingForSwipeCallback(this);
    Runnable waitingForDeviceCallback = new WaitingForDeviceCallback(this);
    Runnable devicePluggedCallback = new DevicePluggedCallback(this);
    Runnable deviceUnpluggedCallback = new DeviceUnpluggedCallback(this);
    Runnable errorCallback = new ErrorCallback(this);
    Runnable swipeDetectedCallback = new SwipeDetectedCallback(this);
    Runnable retryCallback = new RetryCallback(this);
    Runnable decodeErrorCallback = new DecodeErrorCallback(this);
    private Runnable clearDecodeCallback = new ClearDecodeCallback(this);
    Runnable decodeCompletedCallback = new DecodeCompletedCallback(this);
    Runnable timeoutCallback = new TimeoutCallback(this);

    /**
     * Returns true when a session started or the fake power-on path ran, false when nothing is
     * plugged or a session is already marked running; on the normal path a non-idle readerState
     * throws IllegalStateException.
     */
    private boolean startReading(boolean startAndStop) {
        boolean ret = false;
        if (fakePowerOn) {
            // a pending fake power-on only repeats the device notifications
            fakePowerOn = false;
            if (readerState != ReaderState.STATE_IDLE) {
                System.out.println("假上电~~~~~~~~~~");
                // With an empty defaultResult only the waiting notification is repeated; otherwise
                // the swipe timeout is restarted as well.
                if ("".equals(defaultResult)) {
                    control.onWaitingForDevice();

                } else {
                    control.onWaitingForDevice();
                    control.startSwipeTimeout();
                }
            }
            // True here lets getKsn enter its wait loop.
            ret = true;
        } else {
            if (readerState != ReaderState.STATE_IDLE) {
                throw new IllegalStateException();
            }
            // Clearing lastKsn makes getKsn and TimeoutTask see only a KSN from this session.
            control.lastKsn = "";
            stopOnFinish = startAndStop;
            plugStatus.start();
            if (!isRecording()) {
                // Nothing plugged: no session starts, false is returned, and state 3 keeps
                // stopReading from returning early.
                state = 3;
            } else {
                // getKsn passes true, so its sessions skip the waiting-for-device notification.
                if (!stopOnFinish) {
                    control.onWaitingForDevice();
                }
                ret = startSession();
            }
        }
        return ret;
    }

    /**
     * Replaces any pending timeout with a single TimeoutTask that fires after 4000 ms.
     */
    private void scheduleTimeout(boolean stopAfter) {
        if (timer != null)
            cancelTimeout();
        timer = new Timer();
        timeoutTask = new TimeoutTask(this, stopAfter);
        timer.schedule(timeoutTask, 4000L);
    }

    /**
     * Resets both state fields and builds the pipeline; only type 1 gets a detector.
     */
    private void initialize() {
        boolean ready = control.isAudioReady();
        if (ready) {
            System.out.println("MANUFACTURER: " + Build.MANUFACTURER);
            System.out.println("BRAND       : " + Build.BRAND);
            System.out.println("PRODUCT     : " + Build.PRODUCT);
            System.out.println("MODEL       : " + Build.MODEL);
            System.out.println("BOARD       : " + Build.BOARD);
            System.out.println("DEVICE      : " + Build.DEVICE);
            System.out.println("DISPLAY     : " + Build.DISPLAY);
        }

        readerState = ReaderState.STATE_IDLE;
        state = 0; // STATE_IDLE
        demodulator = new SampleQueue();
        decoder = new Decoder(control, demodulator);
        plugStatus = new PlugStatus(control);

        if (readerType == 0) {
            recorder = new UsbRecorder(control, demodulator);
        } else {
            recorder = new Receiver(control, demodulator);
            detector = new SignalPlayer(control);
        }
        setEnabled(true);
        registerHeadsetReceiver();
    }

    private boolean startSession() {

        // A session already marked running makes this return false without touching any component.
        if ((state == 2) || (state == 1)) {
            return false;
        }
        state = 2;
        attempts = 0;
        if (readerType == 1) {
            // The timeout is armed first, the queue is cleared before any component starts, and a
            // retry follows at 2000 ms, half the timeout.
            scheduleTimeout(stopOnFinish);
            demodulator.clear();
            decoder.start();
            recorder.start();
            detector.start();
            control.scheduleRetry(2000L);
        } else {
            demodulator.clear();
            decoder.start();
            recorder.start();
            control.startRecording();
            readerState = ReaderState.STATE_RECORDING;
            state = 0;
        }
        return true;
    }

    private void registerHeadsetReceiver() {
        try {
            // Registered at most once, with the highest priority value; any registration failure
            // is only printed.
            if (headsetReceiver == null) {
                headsetReceiver = new HeadsetReceiver(this);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
                intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
                intentFilter.setPriority(Integer.MAX_VALUE);
                context.registerReceiver(headsetReceiver, intentFilter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unregisterHeadsetReceiver() {
        try {
            // If unregistering throws, headsetReceiver stays set and the failure is only printed.
            if (headsetReceiver != null) {
                context.unregisterReceiver(headsetReceiver);
            }
            headsetReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down timer and task only while the task is still pending; once it has run, cancel
     * returns false and the fields stay until scheduleTimeout replaces them.
     */
    final void cancelTimeout() {
        if ((timeoutTask != null) && (timeoutTask.cancel())) {
            timer.purge();
            timer.cancel();
            timeoutTask = null;
            timer = null;
        }
    }

    @Override
    public void release() {
        this.stopReading();
        this.unregisterHeadsetReceiver();
        super.release();
    }

    @Override
    protected void applyConfig(ReaderListener config) {
        listener = config;
    }

    @Override
    public void setEnabled(boolean enable) {
        ready = enable;
    }

    @Override
    public boolean isReady() {
        return this.ready;
    }

    @Override
    public ReaderState getState() {
        return readerState;
    }

    @Override
    public void startReading() {
        startReading(false);
    }

    @Override
    public void stopReading() {
        // No-op when idle or during fake power-on.
        if (state == 0) {
            return;
        }

        if (fakePowerOn) {
            return;
        }

        // In stop-on-finish mode state drops to 0 before the components stop, which ends getKsn's
        // wait loop.
        if (stopOnFinish) {
            readerState = ReaderState.STATE_IDLE;
            state = 0;
        }
        recorder.stop();
        plugStatus.stop();
        recorder.stop();
        plugStatus.stop();
        // detector is null for type 0.
        if (detector != null && detector.isRunning()) {
            detector.stop();
        }
        if (decoder.isRunning()) {
            decoder.stop();
        }
        if (!stopOnFinish) {
            readerState = ReaderState.STATE_IDLE;
            state = 0;
        }
    }

    @Override
    public boolean isRecording() {
        // registerReceiver with a null receiver registers nothing and returns the last sticky
        // ACTION_HEADSET_PLUG intent, which PlugStatus.isPlugged reads.
        IntentFilter hi = new IntentFilter();
        hi.addAction(Intent.ACTION_HEADSET_PLUG);
        return PlugStatus.isPlugged(context.registerReceiver(null, hi));
    }

    @Override
    public String getKsn() {
        // A running session is stopped first so a fresh stop-on-finish session can start.
        if (state != 0) {
            stopReading();
        }
        // waits until the KSN arrives or the session ends
        if (startReading(true)) {
            // For type 1 the loop ends when a KSN arrives or when the 4000 ms TimeoutTask, armed
            // with stopAfter true, calls stopReading and state returns to 0.
            while ("".equals(control.lastKsn) && state != 0)
                ;
        }
        // Example: with nothing plugged, startReading clears lastKsn and returns false, so
        // defaultResult is returned.
        if ("".equals(control.lastKsn)) {
            control.lastKsn = defaultResult;
        }
        return control.lastKsn;
    }

    @Override
    protected ReaderListener getConfig() {
        return listener;
    }
}
