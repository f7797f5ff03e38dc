/*
 * Checks that R ids resolve to packaged resources: a string read from a bare Activity, and the
 * message and negative-button views of a dialog from LPAlert.getMultiDialog.
 */
package com.dalvanor.sme;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's R ids resolve to the resources packaged by aapt. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void stringsAndLayoutsResolve() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertEquals("确定要退出吗？", activity.getString(R.string.exit_prompt));

		// The arguments are title, message, positive and negative texts, as the two assertions on
		// dialog_info and btn_negative show.
		Dialog dialog = LPAlert.getMultiDialog(activity, "提示", "内容", "确定", "取消");
		assertEquals("内容", ((TextView) dialog.findViewById(R.id.dialog_info)).getText().toString());
		assertEquals("取消", ((Button) dialog.findViewById(R.id.btn_negative)).getText().toString());
	}
}
