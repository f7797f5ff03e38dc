/*
 * Exposes Android UI operations to Lua scripts. The constructor stores this object in the shared
 * Lua state as the global "luawindow" and defines a Lua table "window" whose functions forward to
 * the public methods here. Scripts use it to show alerts, open whole pages, show or hide tagged
 * dialogs built from parsed markup, register back and home key callbacks, and release shared
 * button bitmaps. Tagged dialogs live in Component.DIALOGHASH, with the latest also in showDlg.
 * The isProgressDialog flag is set by showContent and read and cleared by the next doShowControl.
 */
package com.zalnolia.luafuction;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;

import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.HomeKeyEventBroadCastReceiver;
import com.dalvanor.sme.LPMid;
import com.dalvanor.sme.R;
import com.zalnolia.specialwidget.LPGZButton;
import com.zalnolia.specialwidget.WebView;
import com.zalnolia.tools.ui.AtomParser;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.ComponentCopy;
import com.zalnolia.tools.ui.CssStyle;
import com.zalnolia.tools.ui.LPAlertDialog;
import com.zalnolia.tools.ui.LPWebView;
import com.zalnolia.tools.utils.Utils;
import com.zalnolia.weibo.sina.Sina;

import java.util.HashMap;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;
import org.xml.sax.SAXException;

public class LuaWindow {

	/**
	 * Key under which setPhysicalkeyListener stores the back-key callback in keyHash_; the
	 * script's key name is matched case-insensitively.
	 */
	public static final String BACKSPACESTR = "backspace";
	public static final String HOMESTR = "home";

	/**
	 * Set when showContent loads a "FullSLoading1" file; doShowControl then titles the dialog
	 * "PROGRESSDIALOG" and clears the flag, and the back-key handler reads it again at key-press
	 * time.
	 */
	private boolean isProgressDialog;

	/**
	 * Needs Component.LUASTATE to exist already. Any exception is printed and not rethrown, so a
	 * failed setup leaves the Lua "window" table undefined.
	 */
	public LuaWindow() {
		try {
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luawindow");
			String luahead = "window = {};";
			String luafc = "function window:show(content) luawindow:show(content); end;";
			// Dispatches on arg.n, the Lua 5.0 vararg count: one argument goes to alert1, exactly
			// three to alert2, and four or more to alert3 using the first four; zero or two
			// arguments do nothing.
			String luafc1 = "function window:alert(...)   if arg.n == 1 then  luawindow:alert1(arg[1]) elseif arg.n == 3 then   luawindow:alert2(arg[1], arg[2], arg[3]) elseif arg.n > 3 then luawindow:alert3(arg[1], arg[2], arg[3], arg[4]) end; end;";
			String luafc2 = "function window:close() luawindow:close(); end;";
			String luafc3 = "function window:open(content) luawindow:open(content); end;";
			String luafc4 = "function window:hide(tag,transitionType) luawindow:hide(tag,transitionType); end;";
			String luafc5 = "function window:showContent(content, tag, transitionType) luawindow:showContent(content,tag,transitionType); end;";
			String luafc6 = "function window:showControl(object, tag, transitionType) luawindow:showControl(object, tag,transitionType); end;";
			String luafc7 = "function window:setPhysicalkeyListener(content, fun) luawindow:setPhysicalkeyListener(content, fun); end;";
			String luafc8 = "function window:closeKeyboard() luawindow:closeKeyboard(); end;";
			// The Lua name is geturl, but it forwards to the Java method getURL.
			String luafc9 = "function window:geturl(newurl,html) luawindow:getURL(newurl,html); end;";
			String luafc10 = "function window:recycleBitmap() luawindow:recycleBitmap(); end;";
			String luafc11 = "function window:clearWidget(tag,name) luawindow:clearWidget(tag,name); end;";

			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
			// Every definition ends in ";" or "end;", so the pieces can be joined with no
			// separator and still parse as one chunk.
			Component.LUASTATE.LdoString(luahead.concat(luafc).concat(luafc1)
					.concat(luafc2).concat(luafc3).concat(luafc4)
					.concat(luafc5).concat(luafc6).concat(luafc7).concat(luafc8)
					.concat(luafc9).concat(luafc10).concat(luafc11));
			
		} catch (Exception e) {
			Utils.printException(e);
		}
	}
	

	public void closeKeyboard(){
		// Uses the focused view's window token, so nothing is hidden when no view has focus;
		// HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly on screen.
		InputMethodManager imm = (InputMethodManager) ConfigManager.currentView_.getSystemService(Context.INPUT_METHOD_SERVICE);		
		if(imm!=null && ConfigManager.currentView_.getCurrentFocus() !=null) {
			imm.hideSoftInputFromWindow(ConfigManager.currentView_.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * Loading dialog that alert1 dismisses and clears; alert2 and alert3 dismiss it but keep the
	 * reference, and doShowControl's back-key handler can assign it.
	 */
	public static LPAlertDialog loadingDlg;
	/**
	 * Last dialog shown by doShowControl; hide resets it to null when it dismisses any tagged
	 * dialog.
	 */
	public static LPAlertDialog showDlg;
	/**
	 * lua call back function real implements.
	 * 
	 * @param text
	 */
	public void alert1(Object text) {		
		if (loadingDlg != null) {
			loadingDlg.dismiss();
			loadingDlg = null;
		}
		// Throws NullPointerException if text is null, because toString is called on it directly.
		LPMid.getInstance().alert(ConfigManager.currentView_, text.toString(), false);
	}

	/**
	 * Builds a dialog in one of two layouts. If func is a Lua function, a single button labelled
	 * button calls it with that label. Otherwise func's text labels a second, negative button, and
	 * both buttons only close the dialog.
	 */
	public void alert2(final Object text, final Object button, final Object func) {
		if (loadingDlg != null) {
			loadingDlg.dismiss();
		}
		if (!ConfigManager.currentView_.isFinishing()){
			// The dialog is built on the UI thread because Lua may call this from another thread.
			// Nothing is shown if the current activity is finishing.
			ConfigManager.currentView_.runOnUiThread(new Runnable() {
				public void run() {
					String title = text.toString();
					final String button1 = button.toString();
					AlertDialog.Builder ad = new AlertDialog.Builder(ConfigManager.currentView_);
					// Not cancelable, so the back key cannot close the dialog; the user has to
					// press a button.
					ad.setTitle("提示").setMessage(title).setCancelable(false);
					if(func instanceof LuaObject){
						final LuaObject lo = (LuaObject) func;
						ad.setPositiveButton(button1, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int n) {						
								try {
									// The call passes the button label as its only argument and
									// expects 0 results.
									lo.call(new Object[] { button1 }, 0);
								} catch (LuaException e) {
									Utils.printException(e);
								}
							}
						});
					} else {
						ad.setPositiveButton(button1, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int i) {}

						}).setNegativeButton(func.toString(), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dlg, int i) {}

						});
					}
					ad.show();
				}
			});
		}
	}

	/**
	 * lua call back function real implements.
	 * 
	 * @param text
	 * @param button1
	 * @param button2
	 * @param func
	 */
	public void alert3(final Object text, final Object button1,
			final Object button2, final Object func) {
		if (loadingDlg != null) {
			loadingDlg.dismiss();
		}
		// Shows nothing unless the current activity is still running, and inside run only when
		// func is a Lua function.
		if (!ConfigManager.currentView_.isFinishing())
			ConfigManager.currentView_.runOnUiThread(new Runnable() {
				public void run() {
					String title = text.toString();
					if (func instanceof LuaObject) {
						final LuaObject lo = (LuaObject) func;
						AlertDialog.Builder ad = new AlertDialog.Builder(
								ConfigManager.currentView_);
						ad.setTitle("提示")
								.setMessage(title)
								.setCancelable(false)
								.setPositiveButton(button1.toString(),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int n) {
												try {
													// The positive button calls the Lua function with 0,
													// and the negative button, below, calls it with 1.
													lo.call(
															new Object[] { 0 },
															0);
												} catch (LuaException e) {
													Utils.printException(e);
												}

											}

										})
								.setNegativeButton(button2.toString(),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int n) {
												try {
													lo.call(
															new Object[] { 1 },
															0);
												} catch (LuaException e) {
													Utils.printException(e);
												}
											}

										});
						ad.show();
					}
				}
			});
	}

	// 存放物理按键监听后的回调lua函数
	public static HashMap<String, LuaObject> keyHash_;

	/**
	 * lua call back function real implements.
	 * 
	 * @param keyCode
	 * @param function
	 */
	public void setPhysicalkeyListener(String keyCode, LuaObject function) {
		// Ignores null arguments. Only "backspace" and "home" are stored, matched
		// case-insensitively; any other name does nothing, though the map is still created. A
		// second registration for the same key replaces the first function.
		if (keyCode != null && function != null) {
			if (keyHash_ == null) {
				keyHash_ = new HashMap<String, LuaObject>();
			}
			if (keyCode.equalsIgnoreCase(BACKSPACESTR)) {
				keyHash_.put(BACKSPACESTR, function);
			}
			if (keyCode.equalsIgnoreCase(HOMESTR)) {
				// Each "home" registration adds a new receiver for ACTION_CLOSE_SYSTEM_DIALOGS,
				// the broadcast the system sends when the home key closes system dialogs.
				HomeKeyEventBroadCastReceiver receiver = new HomeKeyEventBroadCastReceiver();
				ConfigManager.currentView_.registerReceiver(
						receiver,
						new IntentFilter(
								Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
				keyHash_.put(HOMESTR, function);
			}
		}
	}

	/**
	 * lua call back function real implements.
	 */
	public void close() {
		Intent intent = new Intent();
		// The action string is this class's package name, so stopService targets a service
		// filtered on that action, in this app (an implicit service intent is refused since API 21).
		intent.setAction(this.getClass().getPackage().getName());
		intent.setPackage(ConfigManager.currentView_.getPackageName());
		ConfigManager.currentView_.stopService(intent);
		// Clears the stored Sina token before the process ends.
		Sina.sina_access_token = null;
		// Ends the whole process, so no code after this runs.
		System.exit(0);
	}

	/**
	 * lua call back function real implements.
	 * 
	 * @param object
	 * @param tag
	 * @param transitionType
	 */
	public final void showControl(final Object object, final int tag,
			final Object transitionType) {
		long currentThreadId = Thread.currentThread().getId();
		// Thread id 1 is taken to be the main thread; calls from any other thread are posted to
		// the UI thread.
		if (currentThreadId == 1) {
			doShowControl(object, tag, transitionType);
		} else {
			ConfigManager.currentView_.runOnUiThread(new Runnable() {
				public void run() {
					doShowControl(object, tag, transitionType);
				}
			});
		}
	}

	private void setDialogAnimation(Window mWindow, int transitionType) {
		// Values 4 to 7 pick enter animations from the left, right, up and down styles; any other
		// value keeps the window's default animation.
		switch (transitionType) {
		case 4:
			mWindow.setWindowAnimations(R.style.dialogWindowLeft);
			break;
		case 5:
			mWindow.setWindowAnimations(R.style.dialogWindowRight);
			break;
		case 6:
			mWindow.setWindowAnimations(R.style.dialogWindowUp);
			break;
		case 7:
			mWindow.setWindowAnimations(R.style.dialogWindowDown);
			break;
		default:
			break;
		}
	}
	
    private void setDialogAnimationOut(Window mWindow, int transitionType) {
        // Exit counterparts of setDialogAnimation for the same values 4 to 7.
        switch (transitionType) {
        case 4:
            mWindow.setWindowAnimations(R.style.dialogWindowLeftOut); // 添加动画
            break;
        case 5:
            mWindow.setWindowAnimations(R.style.dialogWindowRightOut); // 添加动画
            break;
        case 6:
            mWindow.setWindowAnimations(R.style.dialogWindowUpOut);
            break;
        case 7:
            mWindow.setWindowAnimations(R.style.dialogWindowDownOut); // 添加动画
            break;
        default:
            break;
        }
    }
    
    private void doShowControl(Object object1, int tag, Object transitionType) {
		// Acts only on a Component that already has a realView_; any other object, or a component
		// with no view, is ignored.
		if(object1 instanceof Component) {
            final Component c = (Component) object1;
			if (c.realView_ != null) {
                c.disinheritance();
				c.setVisible(0, false);
				int left = 0, top = 0;
				// The original layout params are kept and restored when the dialog is dismissed,
				// so the component gets back the layout it had before it was shown as a dialog.
				final ViewGroup.LayoutParams vlp = c.getLayoutParams();
				int w = 0, h = 0;
				if (vlp instanceof AbsoluteLayout.LayoutParams) {
					AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams) vlp;
					w = al.width;
					h = al.height;
				} else {
					w = vlp.width;
					h = vlp.height;
				}
				CssStyle cs = c.cssStyle();
				if (cs != null) {
					// A CSS left, top, width or height value, when present and non-empty, goes
					// through Component.fixedPX and Integer.parseInt, then Utils.getScaledValueX
					// or getScaledValueY. It overrides the default of 0 for position or the
					// layout-param size. A value that does not parse throws NumberFormatException.
					String temp = (String) cs.getProperty("left");
					if (temp != null && !temp.equals(""))
						left = Utils.getScaledValueX(Integer.parseInt(Component.fixedPX(temp)));
					temp = (String) cs.getProperty("top");
					if (temp != null && !temp.equals(""))
						top = Utils.getScaledValueY(Integer.parseInt(Component.fixedPX(temp)));
					temp = (String) cs.getProperty("width");
					if (cs != null && temp != null && !temp.equals(""))
						w = Utils.getScaledValueX(Integer.parseInt(Component.fixedPX(temp)));
					temp = (String) cs.getProperty("height");
					if (cs != null && temp != null && !temp.equals(""))
						h = Utils.getScaledValueY(Integer.parseInt(Component.fixedPX(temp)));
				}
				final LPAlertDialog dlg = new LPAlertDialog(
						ConfigManager.currentView_, R.style.alertdialog, c.realView_);
				dlg.setCanceledOnTouchOutside(false);
				dlg.setComponent(c);
				if(isProgressDialog){
					dlg.setTitle("PROGRESSDIALOG");
					isProgressDialog = false;
				}
				dlg.setTag(tag);
				// Registers the dialog under its tag so hide(tag) can find it. A dialog already
				// stored under the same tag is replaced in the map without being dismissed.
				Component.DIALOGHASH.put(tag, dlg);
				showDlg = dlg;
				dlg.setOwnerActivity(c.getActivity());
				dlg.setContentView(c.realView_);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						c.setLayoutParams(vlp);
					}
				});
				Window mWindow = dlg.getWindow();
				if (transitionType != null) {
					// transitionType must be an integer string, such as "4", or
					// NumberFormatException is thrown.
					int type = Integer.valueOf(transitionType.toString());
					setDialogAnimation(mWindow,type);
				}
				WindowManager.LayoutParams lp = mWindow.getAttributes();
				// LEFT|TOP gravity makes x and y absolute offsets from the top-left corner. For
				// example, CSS left and top of 20 and 40 become x=scaleX(20) and y=scaleY(40).
				lp.gravity = Gravity.LEFT | Gravity.TOP;
				lp.x = left;
				lp.y = top;
				if (w != 0 || h != 0) {
					lp.width = w;
					lp.height = h;
				}
				mWindow.setLayout(w,h);
				dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// On back, if ConfigManager.closePhylistener is set, the key is consumed
						// and the dialog stays. Otherwise the pending request and timeout timer
						// are cancelled. Returning false then lets the dialog's normal back
						// handling run.
						if (keyCode == KeyEvent.KEYCODE_BACK) {							
							if(ConfigManager.closePhylistener){
								return true;
							}
							EMPView.mid_.cgbUtils.cancelRequest();
							if (LuaHTTP.outTimer != null) {
								LuaHTTP.outTimer.cancel();
								LuaHTTP.outTimer = null;
							}
							// isEmpBack suppresses the task-status update for a single back press
							// and is cleared as it is consumed.
							if (!LuaHTTP.isEmpBack) {
								if (LuaHTTP.isTaskRunning_) {
									EMPView.mid_.waitDialog_
											.setDisplayTaskStatus(true);
									if(isProgressDialog){
										loadingDlg = dlg;
									}
								}
							} else {
								LuaHTTP.isEmpBack = false;
							}
						}
						return false;
					}
				});
				long currentThreadId = Thread.currentThread().getId();
				if (currentThreadId == 1) {
					dlg.show();
				} else {
					ConfigManager.currentView_.runOnUiThread(new Runnable() {
						public void run() {
							dlg.show();
						}
					});
				}
            }
        }
    }

    /**
	 * lua call back function real implements.
	 * 
	 * @param content
	 * @param tag
	 * @param transitionType
	 */
	public final void showContent(final Object content, final int tag,
			final Object transitionType) throws SAXException {
		String html = (String) content;
		// A "local" prefix names a file: substring(6) drops "local" and one separator character,
		// so "local:page.xml" yields "page.xml". A name containing "FullSLoading1" first hides the
		// dialog under this tag, marks the next dialog as a progress dialog, and reads the file
		// from assets. Any other name is read with Utils.readResFileForStr.
		if (html != null && html.startsWith("local")) {
            String fileName = html.substring( 6 );
			if(fileName.contains("FullSLoading1")){
				hide(tag, null);
				isProgressDialog = true;
				html = Utils.getFromAssetForString( ConfigManager.currentView_, fileName );
			} else {
				html = Utils.readResFileForStr(fileName);
			}
		}

		// Skipped for empty markup or while the wait dialog reports display-task status. Otherwise
		// the markup is parsed in AtomParser mode 1, and whatever ComponentCopy.COMPONENTPARTLY
		// then holds is shown under this tag.
		if (html != null && !html.equals("") && !EMPView.mid_.waitDialog_.getDisplayTaskStatus()) {
			AtomParser apc = new AtomParser(ConfigManager.currentView_, 1);
			Xml.parse(Utils.insteadOfSpecillCharacter(Utils.unescapeHTML(html), true), apc);
			showControl(ComponentCopy.COMPONENTPARTLY, tag,
					transitionType);
		}
	}

	/**
	 * lua call back function real implements.
	 * 
	 * @param o
	 */
	public void show(Object o) {
		// A string containing "local" anywhere is not printed. A null argument is not a String, so
		// the else branch throws NullPointerException.
		if (o instanceof String) {
			if (((String) o).indexOf("local") == -1) {
				Utils.printOutToConsole(o.toString());
			}
		} else {
			Utils.printOutToConsole(o.toString());
		}
	}

	/**
	 * lua call back function real implements.
	 * 
	 * @param index
	 * @param transitionType
	 */
	public void hide(final Object index, final Object transitionType) {
		try {
			// An unknown tag does nothing. Any exception, including a failed cast, is printed and
			// swallowed.
			final LPAlertDialog dlg = (LPAlertDialog) Component.DIALOGHASH
					.get(index);
			if (dlg != null) {
				dlg.dismiss();
				
				showDlg = null;
				Component.DIALOGHASH.remove(index);
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	private Animation getAnimationWithTransitionType(Object transitionType,
			int autoFillParent, int autoFillParent2, int left, int top) {
		Animation animation = null;
		if (transitionType != null) {
			int type = Integer.valueOf(transitionType.toString());
			// Types 0 and 1 slide horizontally between 0 and left over 500 ms, out and back
			// respectively; with left=100, type 0 moves x from 0 to 100. Types 2 and 3 move from
			// autoFillParent to autoFillParent-left with no duration set. Any other type, or a
			// null transitionType, returns null.
			switch (type) {
			case 0:
				animation = new TranslateAnimation(0, left, 0, 0);
				animation.setInterpolator(new LinearInterpolator());
				animation.setDuration(500);
				break;
			case 1:
				animation = new TranslateAnimation(left, 0, 0, 0);
				animation.setInterpolator(new LinearInterpolator());
				animation.setDuration(500);
				break;
			case 2:
				animation = new TranslateAnimation(autoFillParent, autoFillParent
						- left, 0, 0);
				break;
			case 3:
				animation = new TranslateAnimation(autoFillParent, autoFillParent
						- left, 0, 0);
				break;
			}
		}
		return animation;
	}

	/**
	 * lua call back function real implements.
	 * 
	 * @param content
	 */
	public void open(String content) {
		if (content != null && !content.equals("")) {
			// Content that starts with an http:// or https:// address is loaded as a URL. Everything
			// else is parsed as page markup.
			if (content.trim().startsWith("http://") || content.trim().startsWith("https://")){
				final String url = content;
				// The web view is built and shown on the UI thread, like the markup branch.
				ConfigManager.currentView_.runOnUiThread(new Runnable() {
					public void run() {
						LPWebView wv = new LPWebView();
						wv.initRealView(ConfigManager.currentView_, "");
						wv.loadUrl(url);
						ConfigManager.currentView_.setContentView(wv.realView_);
					}
				});
			} else {
				// Mode 0 builds a whole page rather than the dialog fragment that mode 1 builds in
				// showContent. Parsing runs on the calling thread, and only setContentView is
				// posted to the UI thread.
				AtomParser apc = new AtomParser(ConfigManager.currentView_, 0);
				try {
					Xml.parse(Utils.insteadOfSpecillCharacter(Utils.unescapeHTML(
							content), true), apc);
					ConfigManager.currentView_.runOnUiThread(new Runnable() {
						public void run() {
							ConfigManager.currentView_.setContentView(ComponentCopy.COMPONENT
									.getLPView());
						}
					});
				} catch (SAXException e) {
					Utils.printException(e);
				}
			}
		}
	}
	
	/**
	 * lua call back function: getURL
	 * 
	 * @param newurl
	 * @param html
	 */
	public void getURL(boolean newurl, String html) {
		// Throws NullPointerException on a null html. Otherwise it sets the static WebView fields
		// only when newurl is true and html is non-empty, and leaves them unchanged in every other
		// case.
		if (!html.equals("") && newurl) {
			WebView.newURL = true;
			WebView.html = html;
		}
	}


	// 回收图片资源
	public static void recycleBitmap() {
		// The button bitmaps are static and shared. Each is recycled only if it has not been
		// recycled yet, then set to null, so repeated calls do nothing until the fields are set
		// again.
		if (LPGZButton.focusButton_ != null
				&& !LPGZButton.focusButton_.isRecycled()) {
			LPGZButton.focusButton_.recycle();
			LPGZButton.focusButton_ = null;
		}
		if (LPGZButton.upButton_ != null && !LPGZButton.upButton_.isRecycled()) {
			LPGZButton.upButton_.recycle();
			LPGZButton.upButton_ = null;
		}
	}

	public static void clearWidget(String tag, String names) {
		if (Component.VWIDGETARRAY == null
				|| Component.VWIDGETARRAY.isEmpty()){
			return;
		}
		// Stops at the first component whose tag matches case-insensitively and whose "name"
		// property equals names. It recycles that component's focus and unfocus images before
		// releaseResource. recycleBitmap runs on every pass, but after the first pass it finds
		// nothing left to recycle.
		int cnt = Component.VWIDGETARRAY.size();
		for (int i = 0; i < cnt; i++) {
			recycleBitmap();
			Component comp = (Component) Component.VWIDGETARRAY.get(i);
			if (comp.getTag() != null && comp.getTag().equalsIgnoreCase(tag)
					&& names.equals(comp.getPropertyByName("name"))) {
				Component comp1 = (Component) Component.VWIDGETARRAY.get(i);
				if(comp1.focusImg_ != null){
					comp1.focusImg_.recycle();
					comp1.focusImg_ = null;
				}
				if(comp1.unFocusImg_ != null){
					comp1.unFocusImg_.recycle();
					comp1.unFocusImg_ = null;
				}
				comp1.releaseResource(comp1);
				break;
			}
		}
	}
}
