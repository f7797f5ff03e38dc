package com.dalvanor.sme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Starts the program under Robolectric, its host here: creates EMPView as Android would, lets the
 * main looper run for -Dstart.seconds (default 3) and prints the screen as text.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        runLooper(Long.getLong("start.seconds", 3) * 1000);
        System.out.println(screen(activity));
    }

    /** The host's part: a device with an SD card, on Wi-Fi, and EMPView created, started and resumed. */
    static EMPView launch() throws Exception {
        // The app needs external storage: a fresh temporary directory stands in as the SD card, so
        // no files carry over between tests.
        ShadowEnvironment.setExternalStorageDirectory(Files.createTempDirectory("sdcard"));
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // Robolectric leaves the type name out
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        // Each test starts the clock afresh; the animation clock, which never runs back, must start afresh too.
        Field animationState = AnimationUtils.class.getDeclaredField("sAnimationState");
        // sAnimationState is a private static field, so reflection must open it before it can be
        // read.
        animationState.setAccessible(true);
        ((ThreadLocal<?>) animationState.get(null)).remove();
        // A phone is used by touch: its windows are in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        EMPView activity = Robolectric.buildActivity(EMPView.class).setup().get();
        // The host leaves the app's window hidden (views see GONE); Android shows it once resumed.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Robolectric's getCurrentFocus answers only what a test set: follow the window's focus as Android does.
        activity.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalFocusChangeListener((from, to) -> shadowOf(activity).setCurrentFocus(to));
        return activity;
    }

    /** Runs the main looper for the given time, so that tasks posted by worker threads run too. */
    static void runLooper(long millis) throws InterruptedException {
        // The end is measured by the wall clock, not the app's clock, because worker threads run
        // in real time and need real time to post their tasks.
        long end = System.currentTimeMillis() + millis;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // A do-while runs at least one 20 ms slice, even when millis is zero or negative.
        do {
            // 20 ms of the app's clock. Each message takes a millisecond as on a device, so a chain
            // of messages (a scroll animation) moves on with the clock instead of spinning at one instant.
            long until = SystemClock.uptimeMillis() + 20;
            Duration next;
            // A zero duration means nothing is queued; a task due after this slice waits for the
            // next one.
            while (!(next = main.getNextScheduledTaskTime()).isZero() && next.toMillis() <= until) {
                main.runOneTask();
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
            }
            // If the tasks already pushed the clock past the slice end, the clock is left where it
            // is and never moves back.
            if (SystemClock.uptimeMillis() < until) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(until - SystemClock.uptimeMillis()));
            }
            // Real time for worker threads to post to the main looper before the next slice.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Each visible view of the activity and of the showing dialog: class, text and bounds. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        print(activity.getWindow().getDecorView(), "", out);
        // Only the most recent dialog is printed; earlier dialogs still showing are left out.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            print(dialog.getWindow().getDecorView(), "", out);
        }
        return out.toString();
    }

    private static void print(View view, String indent, StringBuilder out) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Rect r = new Rect();
        // The bounds are in window coordinates, clipped by the parents.
        view.getGlobalVisibleRect(r);
        out.append(indent).append(view.getClass().getName());
        // A TextView with empty text prints like any other view, with no quotes.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append(' ').append(r.toShortString()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
