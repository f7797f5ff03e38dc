/*
 * Share widget: each property set stores the form texts and credentials, and once key, secret and
 * category are all non-empty it starts the share flow one time. Starting copies the key pair into
 * static per-category fields, packs title, texts, link, image and read-only flag into an Intent,
 * and calls start on the inner layout. start builds a view only for the "sina" category, posting
 * at once when an access token exists and authorizing first otherwise.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvanor.sme.EMPView;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.weibo.sina.Sina;

public class LPWeibo extends Component {
	String title;
	String category;
	String key;
	String secret;
	String public_content;
	String private_content;

	EMPView empView_;
	String name_;
	/**
	 * Static, so they hold the last pair configured by any instance for each category.
	 */
	public static String sina_secret, sina_key, tencent_secret, tencent_key,
			renren_secret, renren_key;
	String category_;
	Intent intent_;

	@Override
	public void initRealView(Activity act, String v) {
		super.initRealView(act, v);
		realView_ = new CGBWeibo(act);
	}

	@Override
	public void setPropertyByName(Object name, Object obj) {
		super.setPropertyByName(name, obj);
		if ("title".equals(name)) {
			// Empty values leave the earlier field value in place; non-empty ones are read back
			// from property_.
			if (!"".equals(obj)) {
				title = (String) property_.get("title");
			}
		}
		if ("category".equals(name)) {
			if (!"".equals(obj)) {
				category = (String) property_.get("category");
			}
		}
		if ("key".equals(name)) {
			if (!"".equals(obj)) {
				key = (String) property_.get("key");
			}
		}
		if ("secret".equals(name)) {
			if (!"".equals(obj)) {
				secret = (String) property_.get("secret");
			}
		}
		if ("public".equals(name)) {
			if (!"".equals(obj)) {
				public_content = (String) property_.get("public");
			}
		}
		if ("private".equals(name)) {
			if (!"".equals(obj)) {
				private_content = (String) property_.get("private");
			}
		}
		if (property_ != null) {
			empView_ = (EMPView) getActivity();
			CGBWeibo weibo = (CGBWeibo) realView_;

			intent_ = new Intent();

			name_ = (String) property_.get("name");
			String link = (String) property_.get("link");
			String imageSrc = (String) property_.get("image");
			String readonlyStr = (String) property_.get("readonly");
			boolean readOnly = false;
			if (!TextUtils.isEmpty(readonlyStr)) {
				// Read-only only for exactly "true" after trimming and lower-casing.
				if (readonlyStr.trim().toLowerCase().equals("true")) {
					readOnly = true;
				}
			}

			// Starts once, when key, secret and category are all set; properties set after that
			// do not make a new form or sign in again.
			if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)
					|| TextUtils.isEmpty(category) || category_ != null) {
				return;
			}
			category_ = category.toLowerCase().trim();



			if (category_.equals("sina")) {
				sina_key = key;
				sina_secret = secret;
			} else if (category_.equals("qq")) {
				tencent_key = key;
				tencent_secret = secret;

			} else if (category_.equals("renren")) {
				renren_key = key;
				renren_secret = secret;

			}
			String br = (String) property_.get("br");
			String content = public_content;
			if ((br != null) && !("".equals(br)) && content != null) {
				// replaceAll treats br as a regex and inserts a newline before each match; e.g. br
				// "<br>" turns "a<br>b" into "a\n<br>b".
				content = content.replaceAll(br, "\n" + br);
			}

			intent_.putExtra("title", title);
			intent_.putExtra("category", category_);
			intent_.putExtra("public", content);
			intent_.putExtra("private", private_content);
			intent_.putExtra("link", link);
			intent_.putExtra("image", imageSrc);
			intent_.putExtra("readonly", readOnly);

			weibo.start();
		}
	}

	@Override
	public void mouldH() throws Exception {
		super.mouldH();
	}

	public static void toastResult(final Activity activity, final String text,
			final int duration) {
		// With a null activity nothing is shown; the finishing check runs later on the UI thread.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing()) {
						Toast.makeText(activity, text, duration).show();
					}
				}
			});
		}
	}

	public class CGBWeibo extends LinearLayout implements CompositedComponent {
		public CGBWeibo(Context context) {
			super(context);
		}

		@Override
		public Component composited() {
			return LPWeibo.this;
		}



		public void start() {
			// Clears earlier children so a repeated start does not stack share views.
			removeAllViews();

			// Categories other than "sina" leave the layout empty.
			if (category_.equals("sina")) {
				Sina sina_weibo = new Sina(empView_, sina_key, sina_secret,
						intent_);
				addView(sina_weibo);
				if (!TextUtils.isEmpty(Sina.sina_access_token)) {
					sina_weibo.postWeibo();
				} else {
					sina_weibo.authorizeAndpostWeibo();
				}
			}
		}
	}
}
