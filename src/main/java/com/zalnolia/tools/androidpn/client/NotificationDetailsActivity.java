/*
 * Screen for one push notification, built in code: title and message from the launching intent's
 * extras, and an OK button whose listener receives this activity and the notification URI.
 * onCreate reads the callback package and class names from the "client_preferences" store, and the
 * two static getters expose them.
 */
package com.zalnolia.tools.androidpn.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.NotificationLinkListener;

/**
 * Shows a push notification's title and message; OK opens its link, or else the activity that
 * started the push service (saved by ServiceManager).
 */
public class NotificationDetailsActivity extends Activity {

	/**
	 * Empty when the preference is missing; set only in onCreate, so both getters return null
	 * before it has run.
	 */
	private String callbackActivityPackageName;

	private String callbackActivityClassName;

	public static String getTargetPackage(NotificationDetailsActivity activity) {
		return activity.callbackActivityPackageName;
	}

	public static String getTargetClass(NotificationDetailsActivity activity) {
		return activity.callbackActivityClassName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		callbackActivityPackageName = prefs.getString("CALLBACK_ACTIVITY_PACKAGE_NAME", "");
		callbackActivityClassName = prefs.getString("CALLBACK_ACTIVITY_CLASS_NAME", "");

		Intent intent = getIntent();
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(5, 5, 5, 5);

		TextView title = new TextView(this);
		// A missing extra gives null, which TextView shows as empty text.
		title.setText(intent.getStringExtra("NOTIFICATION_TITLE"));
		title.setTextSize(18);
		layout.addView(title);

		TextView message = new TextView(this);
		message.setText(intent.getStringExtra("NOTIFICATION_MESSAGE"));
		layout.addView(message);

		Button ok = new Button(this);
		ok.setText("确定");
		// The listener gets this activity, whose target names are already loaded above, and the
		// URI extra, which may be null.
		ok.setOnClickListener(new NotificationLinkListener(this, intent.getStringExtra("NOTIFICATION_URI")));
		layout.addView(ok);

		setContentView(layout);
	}
}
