/*
 * Lets Lua scripts pick contacts, share a screenshot to WeChat and email a screenshot. The
 * constructor binds this object to the Lua global luacontact and defines a cgb table whose methods
 * forward to it. loadContact shows an LPContact picker in a dialog and, on confirm, writes the
 * chosen entries back into the picker's edit field. sendWeChat and sendMail capture a named layout
 * into the shared wxBitmap on the calling thread, save it on a worker thread, and then post a
 * message to handler, which runs winxin or eMail on the handler's thread.
 */
package com.zalnolia.luafuction;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvanor.sme.CGBUtils;
import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.R;
import com.zalnolia.specialwidget.LPContact;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPLayout;
import com.zalnolia.tools.utils.Utils;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.keplerproject.luajava.LuaState;

public class LuaContact {
	/**
	 * Static, so each loadContact call replaces it; the button listeners read this field when
	 * clicked, not when they were created.
	 */
	public static Dialog dialog_Contact;
	/**
	 * Kept across calls; winxin builds a new one when it is absent or when its owner activity
	 * differs from ConfigManager.currentView_.
	 */
	public static Dialog dialog_weixin;
	/**
	 * 打印获取的地址
	 * 
	 * @param nn
	 */
	public void print(String nn) {
		Utils.printOutToConsole("地图输出：" + nn);

	}

	/**
	 * 弹出选择通讯录的框框
	 * 
	 * @param object
	 */
	public void loadContact(Object object) {

		// The Lua argument must be a String, otherwise this cast throws ClassCastException.
		final String name = (String) object;
		final LPContact contact_ = new LPContact(ConfigManager.currentView_,
				name);
		contact_.start();
		dialog_Contact = new Dialog(ConfigManager.currentView_,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog_Contact.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog_Contact.setContentView(contact_);
		// The LPContact content must contain a Button with this id, otherwise findViewById returns
		// null and setting the listener throws.
		Button btn_confirm = (Button) dialog_Contact.findViewById(135);

		btn_confirm.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// checkedtemp holds entries that each end in '#'; for example "x#y#" is trimmed of
				// its last character to "x#y" and split into ["x","y"].
				if (contact_.checkedtemp == null
						|| contact_.checkedtemp.equals("")) {
					// With nothing checked, edit mode only clears the text; the lf "value"
					// property is left unchanged.
					if (contact_.edit == 1) {
						contact_.et.setText("");
					}
				} else {
					// With limmit_ equal to 1, only the first entry is kept, so "x#y#" writes "x"
					// to the field and to the lf "value" property.
					if (contact_.limmit_ == 1) {
						// 限制只有一个数 只取第一个
						String[] num_ = contact_.checkedtemp.substring(0,
								contact_.checkedtemp.length() - 1).split("#");
						// 点击按钮时候 将选择的联系人的电话设置给编辑框
						if (contact_.edit == 1) {
							contact_.et.setText(num_[0]);
							contact_.lf.setPropertyByName("value", num_[0]
									.toString());
						}
					} else {
						// 点击按钮时候 将选择的联系人的电话设置给编辑框
						if (contact_.edit == 1) {
							// In multi-select mode the whole list without its trailing '#' is
							// written, e.g. "x#y#" becomes "x#y".
							contact_.et.setText(contact_.checkedtemp.substring(
									0, contact_.checkedtemp
											.length() - 1));

							contact_.lf.setPropertyByName("value", contact_.checkedtemp
									.substring(0, contact_.checkedtemp
											.length() - 1));
						}
						String checked = contact_.checkedtemp.substring(0,
								contact_.checkedtemp.length() - 1);
						String[] num_ = checked.split("#");
						String settext = "";
						// Each entry that splits on '_' into exactly two parts is replaced by any
						// otherContacts_ entry with the same second part, and the last match wins;
						// each otherContacts_ entry needs at least two '_' parts, or
						// contactnamemob[1] throws.
						for (int i = 0; i < num_.length; i++) {
							String[] contact = num_[i].split("_");
							if (contact_.otherContacts_ != null
									&& !contact_.otherContacts_.equals("")) {
								String other = contact_.otherContacts_
										.substring(
												0,
												contact_.otherContacts_.length() - 1);
								String[] others = other.split("#");
								if (contact.length == 2) {
									for (int j = 0; j < others.length; j++) {
										String[] contactnamemob = others[j]
												.split("_");
										if (contact[1]
												.equals(contactnamemob[1])) {
											num_[i] = others[j];
										}
									}
								}
							}
							settext = settext.concat(num_[i]).concat("#");
						}
					}
				}
				// The confirm, cancel and image listeners all clear numList before dismissing, so
				// the next picker starts with no selection.
				contact_.numList.clear();
				dialog_Contact.dismiss();

			}
		});

		Button btn_cancel = (Button) dialog_Contact.findViewById(246);

		btn_cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				contact_.numList.clear();
				dialog_Contact.dismiss();

			}
		});

		ImageView imgview = (ImageView) dialog_Contact.findViewById(357);
		imgview.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				contact_.numList.clear();
				dialog_Contact.dismiss();

			}
		});

		dialog_Contact.show();

	}
	
	 /**
	  * Runs a full Lua garbage collection and then a chunk that assigns a new cgb table, which
	  * replaces any earlier cgb, with four methods that call luacontact; any failure is logged and
	  * swallowed.
	  */
	 public LuaContact() {
			try {
				Component.LUASTATE.pushObjectValue(this);
				Component.LUASTATE.setGlobal("luacontact");
				Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
				// register functions
				String initial = "cgb = {};";
				String localityFunc = "function cgb:loadContact(cName) luacontact:loadContact(cName); end;";
				String sendMailFunc = "function cgb:sendMail(title,content,picture_name) luacontact:sendMail(title,content,picture_name); end;";
				String sendWeChatFunc = "function cgb:sendWeChat(view_name) luacontact:sendWeChat(view_name); end;";
				String printFunc = "function cgb:print(view_name) luacontact:print(view_name); end;";
				
				Component.LUASTATE.LdoString(initial.concat(localityFunc).concat(sendMailFunc).concat(sendWeChatFunc).concat(printFunc));
			} catch (Exception ex) {
				Utils.printException(ex);
			}

		}

		   /**
		    * Created with no Looper argument, so it is bound to the Looper of the thread that
		    * constructs this object; what 0 runs winxin, what 1 runs eMail, and other values are
		    * ignored.
		    */
		   Handler handler = new Handler() {
		        @Override
		        public void handleMessage(Message msg) {
		        	super.handleMessage(msg);
		        	switch (msg.what) {
					case 0:
						winxin();
						break;

					case 1:
						Bundle bun = msg.getData();
						String img_title = bun.getString("img_title");
						String img_content = bun.getString("img_content");
						// 不显示标题和邮件内容
						if (TextUtils.isEmpty(img_content) || TextUtils.isEmpty(img_title)) {
							return;
						}
						eMail(img_title, img_content);
						break;
						
					default:
						break;
					}
		        }
		    };
		    
			/**
			 * File name that both sendWeChat and sendMail pass to saveBitmap.
			 */
			private String wxShootImg = "wxShootIMG";
			/**
			 * Written by shotImg, read by the worker threads and winxin; winxin recycles it, so
			 * every share needs a fresh capture.
			 */
			private Bitmap wxBitmap;

			/**
			 * 截图 发送到微信
			 * 
			 * 
			 * @param viewName
			 *            需要截图的id 参数为空 截取当前屏幕
			 */

			public void sendWeChat(String viewName) {
				// The capture is taken before the worker starts, so the worker's saveBitmap sees
				// the new bitmap.
				this.shotImg(viewName);
				new Thread(new Runnable() {
					public void run() {
						// 在子线程执行任务
						EMPView.mid_.cgbUtils.saveBitmap(wxBitmap, wxShootImg);// 默认名称为wxShootimg
						Message msg = handler.obtainMessage(0);
						msg.sendToTarget();
					}
				}).start();
			}

			/**
			 * If isInstallWx reports the package missing, this shows an install prompt and a
			 * toast; otherwise it sends wxBitmap as an image through EMPView.api.
			 */
			public void winxin() {
				if (!EMPView.mid_.cgbUtils.isInstallWx("com.tencent.mm")) {
					if (dialog_weixin == null || dialog_weixin.getOwnerActivity() != ConfigManager.currentView_) {
						dialog_weixin = new Dialog(ConfigManager.currentView_,
								android.R.style.Theme_Translucent_NoTitleBar);
						dialog_weixin.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog_weixin.setContentView(R.layout.alert2);
					}
					dialog_weixin.dismiss();

					TextView name_tv = ((TextView) dialog_weixin
							.findViewById(R.id.dialog_title));
					name_tv.setText("提示");

					TextView phone_tv = ((TextView) dialog_weixin
							.findViewById(R.id.dialog_info));
					phone_tv.setText(Utils.getConstantStringFromAsset("WXInstallNotice"));

					Button call_btn = (Button) dialog_weixin
							.findViewById(R.id.btn_positive);
					call_btn.setText("安装");
					call_btn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							dialog_weixin.dismiss();
							Intent weixin_Intent;
							weixin_Intent = EMPView.mid_.cgbUtils.getIntent("com.tencent.mm");
							// 判断手机中是否有安装打开的intent；
							if (EMPView.mid_.cgbUtils.judgeIntent(ConfigManager.currentView_, weixin_Intent)) {
								ConfigManager.currentView_.startActivity(weixin_Intent);
							} 
						}
					});

					Button cancel_btn = (Button) dialog_weixin
							.findViewById(R.id.btn_negative);
					cancel_btn.setText("取消");
					cancel_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog_weixin.dismiss();
						}
					});
					dialog_weixin.show();
					Toast.makeText(ConfigManager.currentView_, "未安装微信!!!", Toast.LENGTH_SHORT)
							.show();
				} else {
					WXImageObject imgObj = new WXImageObject(wxBitmap);

					WXMediaMessage msg = new WXMediaMessage();
					msg.mediaObject = imgObj;

					// The 150x150 thumbnail is made before wxBitmap is recycled, and
					// bmpToByteArray then recycles the thumbnail after encoding it.
					Bitmap thumbBmp = Bitmap.createScaledBitmap(wxBitmap, 150,
							150, true);
					wxBitmap.recycle();
					msg.thumbData = bmpToByteArray(thumbBmp, true);

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// Produces "img" followed by the current millisecond count, e.g. "img12345".
					req.transaction = buildTransaction("img");
					req.message = msg;
					req.scene = 0;
					EMPView.api.sendReq(req);
				}
			}

			private String buildTransaction(final String type) {
				// A null type gives just the millisecond count.
				return (type == null) ? String.valueOf(System.currentTimeMillis())
						: type + System.currentTimeMillis();
			}

			/**
			 * Encodes the bitmap as JPEG at quality 100 into memory; the bytes are already in the
			 * stream when the bitmap is recycled, so the result is not affected.
			 */
			private byte[] bmpToByteArray(final Bitmap bmp,
					final boolean needRecycle) {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				bmp.compress(CompressFormat.JPEG, 100, output);
				if (needRecycle) {
					bmp.recycle();
				}
				byte[] result = output.toByteArray();
				try {
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
			
			private void shotImg(String name) {
				// Takes the first element with this name from a new LuaDocument; it must be an
				// LPLayout, and an empty result makes get(0) throw.
				LuaDocument ldoc = new LuaDocument();
				LuaDocument x = ldoc.getElementsByName(name);
				LPLayout lps = (LPLayout) x.array_.get(0);
				wxBitmap = loadBitmapFromView(lps.realView_);
			}
			
			/**
			 * 启动邮件
			 */
			private void eMail(String title, String content) {
				// Builds a multi-attachment send intent with the subject, the body text and one
				// file Uri in EXTRA_STREAM, then opens a chooser over the current view.
				Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND_MULTIPLE);
				// 标题
				if (!TextUtils.isEmpty(title)) {
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
				}
				// 邮件内容
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
				// 多图片附件
				ArrayList<Uri> imageUris = new ArrayList<Uri>();
				imageUris.add(Uri
						.parse("file:///sdcard//eBank/shotImgs/wxShootImg.png"));
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						imageUris);
				emailIntent.setType("image/*");
				// The second setType replaces the first, so the intent's type is message/rfc822.
				emailIntent.setType("message/rfc822");
				ConfigManager.currentView_.startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
			}

			/**
			 * Static, so it holds the most recent capture made by any instance.
			 */
			static Bitmap screenshot;
			
			public static Bitmap loadBitmapFromView(View v) {
				if (v == null) {
					return null;
				}
				// Draws the view at its current size; a view that has not been laid out has zero
				// width or height, and createBitmap then throws IllegalArgumentException.
				screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
						Bitmap.Config.ARGB_4444);
				Canvas c = new Canvas(screenshot);
				v.draw(c);
				return screenshot;
			}
			
			public Bitmap getBitmap(View v) {
				// Measures the view with UNSPECIFIED specs, lays it out at its measured size from
				// 0,0, then returns the view's drawing cache bitmap, which the view owns.
				v.setDrawingCacheEnabled(true);
				// Without it the view will have a dimension of 0,0 and the bitmap
				// will be null
				v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
				v.buildDrawingCache();
				Bitmap b = v.getDrawingCache();
				return b;
			}

			// 先截图 并且保存 保存sdcard下的eBank:shotImgs文件夹下
			public void sendMail(final String title, final String content,
					String picture_name) {
				// Works like sendWeChat, but the worker posts what 1 with the title and content in
				// a Bundle, so eMail runs on the handler's thread after the file is saved.
				shotImg(picture_name);
				new Thread(new Runnable() {
					public void run() {
						// 在子线程执行任务
						EMPView.mid_.cgbUtils.saveBitmap(wxBitmap, wxShootImg);// 默认名称为wxShootimg
						Bundle bundle = new Bundle();
						bundle.putString("img_title", title);
						bundle.putString("img_content", content);
						Message msg = handler.obtainMessage(1);
						msg.setData(bundle);
						msg.sendToTarget();
					}
				}).start();
			}
	
}
