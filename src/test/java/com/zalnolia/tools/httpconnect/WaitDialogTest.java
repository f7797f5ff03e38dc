package com.zalnolia.tools.httpconnect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaitDialogTest {

    /** Runs the task and returns "success:<thread>" or "failure:<message>:<thread>". */
    private static String runTask(final boolean fail) throws Exception {
        final String[] result = new String[1];
        new WaitDialog().addBgTask(new WaitDialog.Task(0) {
            public void run(WaitDialog dlg) throws Exception {
                if (fail) throw new Exception("server down");
            }
            public void onSuccess(WaitDialog dlg) {
                result[0] = "success:" + (Looper.myLooper() == Looper.getMainLooper());
            }
            public void onFailure(WaitDialog dlg) {
                result[0] = "failure:" + getErrMsg() + ":" + (Looper.myLooper() == Looper.getMainLooper());
            }
        });
        // The worker posts the callback to the main looper; idle it until the callback has run.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void callbacksRunOnMainThread() throws Exception {
        assertEquals("success:true", runTask(false));
        assertEquals("failure:server down:true", runTask(true));
    }
}
