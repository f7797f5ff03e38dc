/*
 * Exposes WeChat sharing to Lua scripts. The constructor registers this object as the Lua global
 * luaweChat and runs a chunk that defines a weChat table whose methods forward to it. Each send
 * method checks the share type, the content, whether WeChat is installed and, for timeline shares,
 * the WeChat API version. It then builds a text or webpage request and sends it through
 * EMPView.api, or shows a toast instead. getSupport and isInstalled report "true" or "false" as
 * strings, and getLabelHeight estimates a named label's height relative to a benchmark screen
 * height.
 */
package com.zalnolia.luafuction;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.dalvanor.sme.CGBUtils;
import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.R;
import com.zalnolia.specialwidget.LPGZLabel;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.InputStream;

import org.keplerproject.luajava.LuaState;

public class LuaWXShare {
	public LuaWXShare() {
		// blankY_ is final and has no initializer, so the constructor must assign it.
		blankY_ = 2;
		try {
			// Pushing the object and then setGlobal binds it to luaweChat. The Lua wrappers look
			// that name up when they are called, so it must be set before any weChat method runs.
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luaweChat");
			// 将lua中的module
			String luahead = "weChat = {};";
			// Lua functions are plain table fields, so luafc6 and luafc7 later replace the
			// sendText and sendLink defined here. Lua callers that omit the callback pass it as
			// nil.
			String luafc1 = "function weChat:sendText(type,content) return luaweChat:sendText(type,content) end;";
			String luafc2 = "function weChat:getLabelHeight(name,height) return luaweChat:getLabelHeight(name,height) end;";
			String luafc3 = "function weChat:sendLink(type, url, title, description) return luaweChat:sendLink(type, url, title, description) end;";
			String luafc4 = "function weChat:getSupport() return luaweChat:getSupport() end;";
			String luafc5 = "function weChat:isInstalled() return luaweChat:isInstalled() end;";
			String luafc6 = "function weChat:sendText(type,content,callback) return luaweChat:sendText(type,content,callback) end;";
			String luafc7 = "function weChat:sendLink(type, url, title, description,callback) return luaweChat:sendLink(type, url, title, description,callback) end;";
			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
			// All definitions run as one chunk. Any exception is caught and printed below, so
			// construction does not fail from this block.
			Component.LUASTATE.LdoString(luahead.concat(luafc1).concat
					(luafc2).concat(luafc3).concat(luafc4).concat(luafc5)
					.concat(luafc6).concat(luafc7));
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	// 支持朋友圈分享所需的最低微信 api 版本
	private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

	/**
	 * Does nothing when type is all digits or content is empty. Any type other than "timeline",
	 * such as "session", is sent to a chat (WXSceneSession) without a version check.
	 */
	public void sendText(String type, String content) {

		if (!TextUtils.isDigitsOnly(type) && !TextUtils.isEmpty(content)) {

			boolean WXAppInstalled = EMPView.mid_.cgbUtils.isInstallWx("com.tencent.mm");
			if (WXAppInstalled) {
				if (type.equals("timeline")) {
					int wxSdkVersion = EMPView.api.getWXAppSupportAPI();
					// Timeline sharing needs at least TIMELINE_SUPPORTED_VERSION. A lower version
					// shows a toast with the version in hex and returns without sending.
					if (wxSdkVersion < TIMELINE_SUPPORTED_VERSION) {
						Toast.makeText(ConfigManager.currentView_,
								"wxSdkVersion = " + Integer.toHexString(wxSdkVersion)
								+ "\n请升级您的微信至最新版本", Toast.LENGTH_LONG).show();
						return;
					} else {
						Utils.printOutToConsole("此版本的微信支持正常功能");
					}
				}
				WXTextObject textObj = new WXTextObject();

				textObj.text = content;
				WXMediaMessage msg = new WXMediaMessage();

				msg.mediaObject = textObj;
				// The text is also used as the description, so both fields carry the same content.
				msg.description = content;

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The transaction is "text" followed by the current milliseconds, which gives each
				// request its own id.
				req.transaction = buildTransaction("text");
				req.message = msg;
				req.scene = "timeline".equals(type) ? SendMessageToWX.Req.WXSceneTimeline
						: SendMessageToWX.Req.WXSceneSession;

				EMPView.api.sendReq(req);
			} else {
				Toast.makeText(ConfigManager.currentView_, "请先安装微信.",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	public void sendLink(String type, String url, String title,
			String description) {

		// Unlike sendText, this method shows a toast for each rejected case: a numeric type, a
		// missing url, title or description, or WeChat not being installed.
		if (!TextUtils.isDigitsOnly(type)) {
			if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title)
					&& !TextUtils.isEmpty(description)) {
				boolean WXAppInstalled = EMPView.mid_.cgbUtils.isInstallWx("com.tencent.mm");
				if (WXAppInstalled) {
					if (type.equals("timeline")) {
						int wxSdkVersion = EMPView.api.getWXAppSupportAPI();
						if (wxSdkVersion < TIMELINE_SUPPORTED_VERSION) {
							Toast.makeText(ConfigManager.currentView_,
									"wxSdkVersion = " + Integer.toHexString(wxSdkVersion)
									+ "\n请升级您的微信至最新版本", Toast.LENGTH_LONG)
									.show();
							return;
						} else {
							Utils.printOutToConsole("此版本的微信支持正常功能");
						}
					}
					WXWebpageObject webpage = new WXWebpageObject();

					webpage.webpageUrl = url;
					WXMediaMessage msg = new WXMediaMessage(webpage);

					msg.title = title;
					msg.description = description;

					// The thumbnail comes from the weixinicon drawable and is sent as a byte array
					// in thumbData.
					Bitmap thumb = CGBUtils.getBitmap(
							ConfigManager.currentView_, R.drawable.weixinicon);
					msg.thumbData = Util.bmpToByteArray(thumb, true);

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					req.scene = "timeline".equals(type) ? SendMessageToWX.Req.WXSceneTimeline
							: SendMessageToWX.Req.WXSceneSession;

					EMPView.api.sendReq(req);
				} else {
					Toast.makeText(ConfigManager.currentView_, "请先安装微信.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ConfigManager.currentView_, "无法获取分享内容.",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(ConfigManager.currentView_, "不支持的分享类型.",
					Toast.LENGTH_SHORT).show();
		}
	}

	// 微信分享的回调方法
	public static String WXCallback_;

	/**
	 * Works like the two-argument sendText, but stores callback in the static WXCallback_. Each
	 * call overwrites the previous value. It is set after the install check but before the version
	 * check, so a timeline share rejected by version still leaves it set.
	 */
	public void sendText(String type, String content, String callback) {

		if (!TextUtils.isDigitsOnly(type) && !TextUtils.isEmpty(content)) {
			boolean WXAppInstalled = EMPView.mid_.cgbUtils.isInstallWx("com.tencent.mm");
			if (WXAppInstalled) {
				WXCallback_ = callback;
				if (type.equals("timeline")) {
					int wxSdkVersion = EMPView.api.getWXAppSupportAPI();
					if (wxSdkVersion < TIMELINE_SUPPORTED_VERSION) {
						Toast.makeText(ConfigManager.currentView_,
								"wxSdkVersion = " + Integer.toHexString(wxSdkVersion)
								+ "\n请升级您的微信至最新版本", Toast.LENGTH_LONG).show();
						return;
					} else {
						Utils.printOutToConsole("此版本的微信支持正常功能");
					}
				}
				WXTextObject textObj = new WXTextObject();

				textObj.text = content;
				WXMediaMessage msg = new WXMediaMessage();

				msg.mediaObject = textObj;
				msg.description = content;

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("text");
				req.message = msg;
				req.scene = "timeline".equals(type) ? SendMessageToWX.Req.WXSceneTimeline
						: SendMessageToWX.Req.WXSceneSession;

				EMPView.api.sendReq(req);
			} else {
				Toast.makeText(ConfigManager.currentView_, "请先安装微信.",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	public void sendLink(String type, String url, String title,
			String description, String callback) {

		if (!TextUtils.isDigitsOnly(type)) {
			if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(title)
					&& !TextUtils.isEmpty(description)) {
				boolean WXAppInstalled = EMPView.mid_.cgbUtils.isInstallWx("com.tencent.mm");
				if (WXAppInstalled) {
					// Stored before the version check, as in the callback version of sendText.
					WXCallback_ = callback;
					if (type.equals("timeline")) {
						int wxSdkVersion = EMPView.api.getWXAppSupportAPI();
						if (wxSdkVersion < TIMELINE_SUPPORTED_VERSION) {
							Toast.makeText(ConfigManager.currentView_,
									"wxSdkVersion = " + Integer.toHexString(wxSdkVersion)
									+ "\n请升级您的微信至最新版本", Toast.LENGTH_LONG)
									.show();
							return;
						} else {
							Utils.printOutToConsole("此版本的微信支持正常功能");
						}
					}
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = url;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = title;
					msg.description = description;

					// This overload uses the icon1 resource instead of weixinicon. It decodes it
					// at full size (sample size 1) as RGB_565 without dithering.
					InputStream is = ConfigManager.currentView_.getResources()
							.openRawResource(R.drawable.icon1);
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inDither = false;
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inSampleSize = 1;
					Bitmap thumb = BitmapFactory.decodeStream(is, null, opt);
					msg.thumbData = Util.bmpToByteArray(thumb, true);

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					req.scene = "timeline".equals(type) ? SendMessageToWX.Req.WXSceneTimeline
							: SendMessageToWX.Req.WXSceneSession;

					EMPView.api.sendReq(req);
				} else {
					Toast.makeText(ConfigManager.currentView_, "请先安装微信.",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(ConfigManager.currentView_, "无法获取分享内容.",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(ConfigManager.currentView_, "不支持的分享类型.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Returns a string for the Lua side. An exception from the API call is logged and yields
	 * "false".
	 */
	public String getSupport() {
		String str = "false";
		try {
			int wxSdkVersion = EMPView.api.getWXAppSupportAPI();
			if (wxSdkVersion >= TIMELINE_SUPPORTED_VERSION) {
				str = "true";
			}
		} catch (Exception e) {
			Utils.printOutToConsole(e.getMessage());
		}
		return str;
	}

	/**
	 * Returns "true" only when the install check succeeds. Any exception is logged and gives
	 * "false".
	 */
	public String isInstalled() {
		String str = "false";
		try {
			boolean WXAppInstalled = EMPView.mid_.cgbUtils.isInstallWx("com.tencent.mm");
			if (WXAppInstalled) {
				str = "true";
			}
		} catch (Exception e) {
			Utils.printOutToConsole("未安装微信:" + e);
		}
		return str;
	}

	/**
	 * A null type yields only the millisecond timestamp. Otherwise the type is the prefix, as in
	 * "webpage" followed by the milliseconds.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	// ///////////////////////////////////////////////////
	// 以下是为了计算titlelabel高度而进行的解析
	int SPACE_Y_ = 6;
	final int blankY_;

	/**
	 * Looks the name up in a new LuaDocument and casts the first entry of its array_ to LPGZLabel.
	 * A name with no match, or a match that is not a label, throws. If stringArr_ is null, ph
	 * stays 0 and the result is 0.0.
	 */
	public Object getLabelHeight(String name, String height) {
		LuaDocument doc_ = new LuaDocument();
		LuaDocument tmpele = doc_.getElementsByName(name);
		LPGZLabel tmplabel = (LPGZLabel) tmpele.array_.get((0));
		Paint paint = tmplabel.getPaint();
		final int BLANK_Y = 2;
		// The cast applies to the product before the shift, so each line is three quarters of the
		// text size. For example, a text size of 32 gives 96 >> 2 = 24.
		int tmph = (int) (paint.getTextSize() * 3) >> BLANK_Y;
		int ph = 0;
		if (tmplabel.stringArr_ != null) {
			ph += tmplabel.stringArr_.length * tmph;
			// BLANK_Y / BLANK_Y is 1, so spacing is added between lines only. For example, 3 lines
			// with a text size of 32 give 72 + 2 * scaled(6) + scaled(4).
			ph += Utils.getScaledValueY(SPACE_Y_)
					* (tmplabel.stringArr_.length - (BLANK_Y / BLANK_Y));
			ph += Utils.getScaledValueY(4F);
		}
		// Throws NumberFormatException if the BenchmarkresolutionH config value is not an integer.
		int Benchmarkresolution = Integer.parseInt(Utils
				.getConfigStringFormAsset(ConfigManager.currentView_,
						"BenchmarkresolutionH"));
		// Besides reading the height, this also records the display width in Component.SCREENWIDTH
		// as a side effect.
		DisplayMetrics dm = new DisplayMetrics();
		ConfigManager.currentView_.getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// 判断当前屏幕和Benchmarkresolution的比率
		Component.SCREENWIDTH = dm.widthPixels;
		// For example, a 1920-pixel-high screen against a benchmark of 960 gives a rate of 2.0, so
		// ph is halved. The float result is returned boxed as an Object.
		float c2cRate_H = ((float) (dm.heightPixels))
				/ ((float) Benchmarkresolution);
		return ph / c2cRate_H;
	}

}
