/*
 * Shows the app's alerts on an activity's UI thread: a one- or two-button prompt, a notice with
 * formatted text, and a full-screen list of account details. The dialogs live in static fields
 * shared by all instances. Each show call first dismisses and drops the earlier dialog of its
 * kind. A builder (getSingleDialog, getMultiDialog, getBankTip or getDialog) then creates or
 * relabels one, and the caller wires its buttons. Clicks either just dismiss, or pass a script
 * string to Component.LUASTATE.LdoString and adjust ConfigManager flags.
 */
package com.dalvanor.sme;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class LPAlert {
	/**
	 * The one-button path of infoAlert sets this back to true whenever it finds it false.
	 */
	public static boolean ISEXIT = true;
	public static Dialog singleDialog_ = null;
	public static Dialog multiDialog_ = null;
	public static Dialog noticeDialog = null;
	/**
	 * Label for the positive button of the two-button prompt; a click there runs utility:tls();
	 * when a timeout flag is set.
	 */
	String sendLogCmdName_ = "重新登录";

	/**
	 * Uses the two-button prompt when isEnableSend is true and the one-button prompt otherwise.
	 * All work is posted to the activity's UI thread, so callers may be on any thread; a null
	 * activity returns without showing anything.
	 */
	public void infoAlert(Activity activity, LPMid mid, String info,
			boolean isEnableSend) {
		final Activity tmpActivity = activity;
		if (tmpActivity == null) {
			return;
		}
		final boolean enableSendValue = isEnableSend;
		final String infoMsg = info;
		tmpActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Both shared dialogs are dismissed and nulled so the builders below create fresh
				// dialogs bound to tmpActivity rather than reusing ones built for an earlier
				// activity.
				if (multiDialog_ != null) {
					multiDialog_.dismiss();
					multiDialog_ = null;
				}
				if (singleDialog_ != null) {
					singleDialog_.dismiss();
					singleDialog_ = null;
				}
				// The progress indicator is cancelled only while the activity is still alive.
				if (!tmpActivity.isFinishing()) {
					WaitDialog.cancelProgressBar(tmpActivity);
				}

				if (enableSendValue) {
					multiDialog_ = getMultiDialog(tmpActivity, "提  示", infoMsg,
							sendLogCmdName_, "退出");
					multiDialog_.setCancelable(true);
					((Button) multiDialog_.findViewById(R.id.btn_positive))
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									// The listener reads the static field at click time, so it
									// dismisses whatever dialog the field holds then. Java binds
									// && tighter than ||, so the test is (isLoginTimeOut &&
									// app_LoginStatus) || isUnLoginTimeOut; for example, false,
									// false, true still passes.
									multiDialog_.dismiss();
									if (ConfigManager.isLoginTimeOut
											&& ConfigManager.app_LoginStatus
											|| ConfigManager.isUnLoginTimeOut) {
										// Queued tasks and their names are emptied before the
										// script runs.
										if (EMPView.taskList != null
												&& EMPView.taskList.size() > 0) {
											EMPView.taskList.clear();
										}
										if (EMPView.taskNameList != null
												&& EMPView.taskNameList.size() > 0) {
											EMPView.taskNameList.clear();
										}
										Component.LUASTATE.LdoString("utility:tls();");
									}
								}
							});
					((Button) multiDialog_.findViewById(R.id.btn_negative))
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									multiDialog_.dismiss();
									if (ConfigManager.isLoginTimeOut
											&& ConfigManager.app_LoginStatus
											|| ConfigManager.isUnLoginTimeOut) {
										// After the close script runs, all three flags are
										// cleared, so a later click does nothing unless a flag is
										// set again.
										Component.LUASTATE.LdoString("window:close();");
										ConfigManager.isLoginTimeOut = false;
										ConfigManager.app_LoginStatus = false;
										ConfigManager.isUnLoginTimeOut = false;
									}
								}
							});
					// Showing on a finishing activity is skipped; isShowing keeps the dialog from
					// being shown twice.
					if (!tmpActivity.isFinishing()) {
						if (!multiDialog_.isShowing())
							multiDialog_.show();
					}
				} else {
					boolean tempExit = ISEXIT;
					if (!ISEXIT) {
						ISEXIT = true;
					}

					singleDialog_ = getSingleDialog(tmpActivity, "提  示",
							infoMsg, "确定");
					singleDialog_.setCancelable(true);
					((Button) singleDialog_.findViewById(R.id.btn_ok))
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									singleDialog_.dismiss();
								}
							});
					if (!tmpActivity.isFinishing()) {
						if (!singleDialog_.isShowing())
							singleDialog_.show();
					}
				}
			}

		});
	}

	/**
	 * Reads notice_title and notice_content from data and shows them in the notice dialog on the
	 * UI thread. A null map shows nothing; that check happens inside the posted task.
	 */
	public void infoBankTip(Activity activity, HashMap<String, String> data) {
		final Activity tmpActivity = activity;
		if (tmpActivity == null) {
			return;
		}
		final HashMap<String, String> tmpData = data;

		tmpActivity.runOnUiThread(new Runnable() {
			String title, title_size, content, content_size;

			@Override
			public void run() {
				if (tmpData == null)
					return;
				if (multiDialog_ != null) {
					multiDialog_.dismiss();
					multiDialog_ = null;
				}
				if (singleDialog_ != null) {
					singleDialog_.dismiss();
					singleDialog_ = null;
				}
				if (!tmpActivity.isFinishing()) {
					WaitDialog.cancelProgressBar(tmpActivity);
				}
				// getBankTip dismisses the previous notice dialog and builds a new one for
				// tmpActivity.
				noticeDialog = getBankTip(tmpActivity);
				title = tmpData.get("notice_title");
				title_size = tmpData.get("notice_title_size");
				content = tmpData.get("notice_content");
				content_size = tmpData.get("notice_content_size");
				TextView txt_notice_title = (TextView) noticeDialog
						.findViewById(R.id.notice_dialog_title);
				// Missing or empty title or content keeps whatever text the dialog already holds
				// from the layout.
				if (!TextUtils.isEmpty(title)) {
					txt_notice_title.setText(title);
				}
				TextView txt_notice_content = (TextView) noticeDialog
						.findViewById(R.id.notice_dialog_info);

				if (!TextUtils.isEmpty(content)) {
					// In the content, ^ becomes a line break and ~ becomes two spaces, but ~ is
					// replaced only when ^ is also present. So A^B~C shows A, then B  C on the
					// next line, while A~B is shown unchanged.
					if (content.contains("^")) {
						if (content.contains("~"))
							txt_notice_content.setText(content
									.replace("^", "\n").replace("~", "  "));
						else
							txt_notice_content.setText(content.replace("^",
									"\n"));
					} else
						txt_notice_content.setText(content);
				}

				// Touches outside the notice do not close it, while the back key does.
				noticeDialog.setCanceledOnTouchOutside(false);
				noticeDialog.setCancelable(true);
				((Button) noticeDialog.findViewById(R.id.btn_notice_ok))
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								noticeDialog.dismiss();
							}
						});
				if (!tmpActivity.isFinishing()) {
					if (!noticeDialog.isShowing())
						noticeDialog.show();
				}
			}

		});
	}

	/**
	 * Uses the R.style.dialogs theme, whereas the other dialogs here use the translucent no-title
	 * theme.
	 */
	private Dialog getBankTip(Activity context) {
		if (noticeDialog != null) {
			noticeDialog.dismiss();
			noticeDialog = null;
		}
		if (noticeDialog == null) {
			noticeDialog = new Dialog(context, R.style.dialogs);
			noticeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			noticeDialog.setContentView(R.layout.ebank_notice);
		}
		// The notice dialog is rebuilt for the given activity on each call and relabelled here;
		// the caller fills in title and content.
		noticeDialog.dismiss();
		((Button) noticeDialog.findViewById(R.id.btn_notice_ok)).setText("确定");
		return noticeDialog;
	}

	/**
	 * Reuses the shared dialog when one exists, keeping the activity it was built with; infoAlert
	 * nulls the field first so it gets a new one. The dialog comes back dismissed and relabelled,
	 * and its OK button has no listener until the caller sets one.
	 */
	public static Dialog getSingleDialog(Activity context, String title,
			String info, String btn) {
		if (singleDialog_ == null) {
			singleDialog_ = new Dialog(context,
					android.R.style.Theme_Translucent_NoTitleBar);
			singleDialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
			singleDialog_.setContentView(R.layout.alert1);
		}
		singleDialog_.dismiss();
		((TextView) singleDialog_.findViewById(R.id.dialog_title))
				.setText(title);
		((TextView) singleDialog_.findViewById(R.id.dialog_info)).setText(info);
		((Button) singleDialog_.findViewById(R.id.btn_ok)).setText(btn);
		return singleDialog_;
	}

	/**
	 * Follows the same reuse rule as getSingleDialog, with layout alert2 and two labels. btn1 goes
	 * on the positive button and btn2 on the negative.
	 */
	public static Dialog getMultiDialog(Activity context, String title,
			String info, String btn1, String btn2) {
		if (multiDialog_ == null) {
			multiDialog_ = new Dialog(context,
					android.R.style.Theme_Translucent_NoTitleBar);
			multiDialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
			multiDialog_.setContentView(R.layout.alert2);
		}
		multiDialog_.dismiss();
		((TextView) multiDialog_.findViewById(R.id.dialog_title)).setText(title);
		((TextView) multiDialog_.findViewById(R.id.dialog_info)).setText(info);
		((Button) multiDialog_.findViewById(R.id.btn_positive)).setText(btn1);
		((Button) multiDialog_.findViewById(R.id.btn_negative)).setText(btn2);
		return multiDialog_;
	}

	private static ArrayList<String> arraylist;
	private static String account_info;
	private static String info_title;
	public static Dialog singleInfoDialog_;
	private String account_info_size;

	/**
	 * Rebuilds arraylist from account_info on each call by splitting on _#, and a null or empty
	 * string leaves an empty list. For a_#b_#c the list is a, b, c. String.split drops trailing
	 * empty pieces, so a_# gives just a.
	 */
	private static void getData() {
		arraylist = new ArrayList<String>();
		if (TextUtils.isEmpty(account_info))
			return;
		String info[] = account_info.split("_#");
		for (String item : info) {
			arraylist.add(item);
		}
	}

	/**
	 * Posts to ConfigManager.currentView_, which must be non-null. It wires the back image to
	 * dismiss the dialog and clear info_ShowLoading.
	 */
	public void getInfoDialog(final String temp, final String title) {

		ConfigManager.currentView_.runOnUiThread(new Runnable() {

			public void run() {

				singleInfoDialog_ = getDialog(temp, title);
				((ImageView) singleInfoDialog_
						.findViewById(R.id.img_info_back))
						.setOnClickListener(new OnClickListener() {

							public void onClick(View arg0) {
								singleInfoDialog_.dismiss();
								ConfigManager.info_ShowLoading = false;
							}
						});

				// Without dealOrDaikuan, ConfigManager.bottom_show drives the bottom bar. The
				// value bottom_show shows it with agree and refuse buttons that run scripts. The
				// value 0 hides it and resets the field, so the next dialog shows the bar again.
				// Any other value leaves the bar as the layout sets it, with its buttons unwired.
				if (!ConfigManager.dealOrDaikuan) {
					RelativeLayout rel_bottom = (RelativeLayout) singleInfoDialog_
							.findViewById(R.id.real_info_bottom);
					if (ConfigManager.bottom_show.equals("bottom_show")) {
						rel_bottom.setVisibility(View.VISIBLE);
						((Button) singleInfoDialog_
								.findViewById(R.id.btn_info_agree))
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										Component.LUASTATE
												.LdoString("agreeButForInfo();");
									}
								});
						((Button) singleInfoDialog_
								.findViewById(R.id.btn_info_refuse))
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										Component.LUASTATE
												.LdoString("refuseButForInfo();");
									}
								});
					} else if (ConfigManager.bottom_show.equals("0")) {
						rel_bottom.setVisibility(View.GONE);
						ConfigManager.bottom_show = "bottom_show";
					}
				} else {
					((Button) singleInfoDialog_
							.findViewById(R.id.btn_daikuan_ok))
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									Component.LUASTATE
											.LdoString("submit_apply();");
								}
							});
				}

				singleInfoDialog_.show();

			}
		});
	}

	/**
	 * Stores temp and title in the static fields that getData and the title view read, so those
	 * assignments must come first. It builds a new dialog on currentView_ every call, fills the
	 * list and sizes the header through Utils scaling. It does not show the dialog.
	 */
	public static Dialog getDialog(String temp, String title) {

		account_info = temp;
		info_title = title;

		if (singleInfoDialog_ != null) {
			singleInfoDialog_.dismiss();
			singleInfoDialog_ = null;
		}
		if (singleInfoDialog_ == null) {
			singleInfoDialog_ = new Dialog(ConfigManager.currentView_,
					android.R.style.Theme_Translucent_NoTitleBar);
			singleInfoDialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The layout is chosen each time the dialog is built, from what dealOrDaikuan holds
			// on this call.
			if (!ConfigManager.dealOrDaikuan)
				singleInfoDialog_.setContentView(R.layout.accountinfo);
			else
				singleInfoDialog_.setContentView(R.layout.accountinfo_);
		}
		singleInfoDialog_.dismiss();

		// Must run after account_info is set above; it replaces arraylist, which the new adapter
		// then receives.
		getData();

		ListView listView = (ListView) singleInfoDialog_
				.findViewById(R.id.listview_info);
		MyTradeInfoAdapter adapter = new MyTradeInfoAdapter(arraylist);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setVerticalScrollBarEnabled(false);
		listView.setDividerHeight(0);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setItemsCanFocus(false);
		listView.setAdapter(adapter);

		RelativeLayout linear_top = (RelativeLayout) singleInfoDialog_
				.findViewById(R.id.rel_info_top);
		RelativeLayout.LayoutParams lp_top = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				Utils.getScaledValueY(51));
		linear_top.setLayoutParams(lp_top);

		ImageView img_top = (ImageView) singleInfoDialog_
				.findViewById(R.id.img_info_back);
		RelativeLayout.LayoutParams lps_img = new RelativeLayout.LayoutParams(
				Utils.getScaledValueX(65), Utils.getScaledValueY(50));
		lps_img.leftMargin = Utils.getScaledValueX(-10);
		// Centres the back image vertically in the header and lifts it by one scaled unit. With
		// unscaled sizes 51 and 50 this is 25 - 25 - 1 = -1, since integer division drops the
		// halves.
		lps_img.topMargin = lp_top.height / 2 - lps_img.height / 2
				- Utils.getScaledValueY(1);
		img_top.setBackgroundResource(R.drawable.account_comeback);
		img_top.setLayoutParams(lps_img);

		TextView titleView = (TextView) singleInfoDialog_
				.findViewById(R.id.txt_info_title);
		titleView.setText(info_title);
		titleView.setPadding(0, Utils.getScaledValueY(13), 0, 0);
		titleView.setTextSize(21.5f);

		// Reads the flag again, matching the layout that was chosen for this same dialog a few
		// lines above, so only that layout's buttons are styled.
		if (ConfigManager.dealOrDaikuan) {
			Button btn_daikuan_ok = (Button) singleInfoDialog_
					.findViewById(R.id.btn_daikuan_ok);
			btn_daikuan_ok.setTextColor(Color.WHITE);
			btn_daikuan_ok.setTextSize(19);
			RelativeLayout.LayoutParams lp_refuse = new RelativeLayout.LayoutParams(
					Utils.getScaledValueX(300), Utils.getScaledValueY(35));
			btn_daikuan_ok.setLayoutParams(lp_refuse);
		} else {
			Button btn_agree = (Button) singleInfoDialog_
					.findViewById(R.id.btn_info_agree);
			btn_agree.setTextColor(Color.WHITE);
			btn_agree.setTextSize(19);
			Button btn_refuse = (Button) singleInfoDialog_
					.findViewById(R.id.btn_info_refuse);
			btn_refuse.setTextColor(Color.WHITE);
			btn_refuse.setTextSize(19);
		}
		return singleInfoDialog_;
	}
}
