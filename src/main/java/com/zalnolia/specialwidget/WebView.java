/*
 * Web view component that loads its page after layout. mouldH reads the url property, or the
 * static html string when newURL is set. Content after a "local:" prefix is rendered as inline
 * HTML; anything else is loaded as a URL. The inner MyLPWebView keeps navigation inside the view
 * and shows a translucent animated loading dialog from page start until the page finishes or
 * fails. It also treats Back as history navigation and stops its parent from intercepting touches
 * during a gesture. res, html and newURL are static, so every instance shares them.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.R;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPWebView;

/**
 * WebView Lp component
 *
 */
public class WebView extends LPWebView{
	/**
	 * Loading dialog, built in onPageStarted and dismissed and cleared when loading finishes or
	 * fails.
	 */
	private Dialog webviewDialog;
	/**
	 * Last resolved address or content, overwritten by each mouldH call.
	 */
	public static String res;
	public static String html;
	/**
	 * When true, mouldH ignores the url property and loads html instead.
	 */
	public static boolean newURL;

	public WebView() {
		super();
	}

	@Override
	public void initRealView(Activity activity, String realViewName) {
		super.initRealView(activity, realViewName);
		realView_ = new MyLPWebView(activity);
	}

	/**
	 * 布局后加载页面内容
	 */
	@Override
	public void mouldH() throws Exception{
		// Layout runs first so the view exists before content loads.
		super.mouldH();
		// 获取url
		res = getPropertyByName("url").trim();

		if(newURL){
			res = html;
		}

		// 以local:开头的内容作为本地HTML加载
		if (res.startsWith("local:")){
			// Strips the six-character "local:" prefix and renders the rest as UTF-8 HTML with no
			// base URL; for example, "local:<b>Hi</b>" renders "<b>Hi</b>".
			res = res.substring(6);
			((MyLPWebView)realView_).loadDataWithBaseURL(null, res, "text/html", "utf-8", "");
		}else{
			loadUrl(res);
		}
	}

	public class MyLPWebView extends LPWebView.MyLPWebView implements CompositedComponent {

		public MyLPWebView(Context context) {
			super(context);

			this.setWebViewClient(new WebViewClient(){

				@Override
				public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
					// Loading the URL here and returning true keeps followed links inside this
					// view rather than handing them to another app.
					view.loadUrl(url);
					return true;
				}


				@Override
				public void onReceivedError(android.webkit.WebView view,
						int errorCode, String description, String failingUrl) {
					// Error and finish both close the dialog and null it, so the next page start
					// builds a fresh one.
					if(webviewDialog != null && webviewDialog.isShowing()){
						webviewDialog.dismiss();
						webviewDialog = null;
					}
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
				@Override
				public void onLoadResource(android.webkit.WebView view,
						String url) {
					super.onLoadResource(view, url);
				}
				@Override
				public void onPageFinished(android.webkit.WebView view,
						String url) {
					if(webviewDialog != null && webviewDialog.isShowing()){
						webviewDialog.dismiss();
						webviewDialog = null;
					}
					super.onPageFinished(view, url);
				}

				@Override
				public void onPageStarted(android.webkit.WebView view,
						String url, Bitmap favicon) {
					if(webviewDialog != null && webviewDialog.isShowing()){
						// A dialog still showing from an earlier start is closed before its
						// reference is replaced.
						webviewDialog.dismiss();
					}
					// Attached to ConfigManager.currentView_, so that activity must be set and
					// running whenever a page starts.
					webviewDialog=new Dialog(ConfigManager.currentView_, android.R.style.Theme_Translucent_NoTitleBar);		//必须去掉头部显示
					webviewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					webviewDialog.setContentView(R.layout.map_loading);
					final TextView tt = (TextView) webviewDialog.findViewById(R.id.txt_map_dialog);
					tt.setBackgroundResource(R.drawable.frame);
					webviewDialog.setCanceledOnTouchOutside(false);
					webviewDialog.setCancelable(false);
					// The frame animation starts from an idle handler on the current thread's
					// queue, once pending messages are handled; returning false removes the
					// handler after one run.
					final AnimationDrawable drawable = (AnimationDrawable) tt.getBackground();
					ConfigManager.currentView_.getMainLooper();
					Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
						
						public boolean queueIdle () {
							drawable.start();
							return false;
						}
					});

					Window window = webviewDialog.getWindow();
					WindowManager.LayoutParams lp = window.getAttributes();
					// Alpha 0.6 makes the whole dialog window partly transparent over the page.
					lp.alpha=0.6f;
					window.setAttributes(lp);

					if(webviewDialog.isShowing()) {
						webviewDialog.dismiss();			//先执行关闭操作
					}
					webviewDialog.show();
					super.onPageStarted(view, url, favicon);
				}

			});

		}

		public Component composited() {
			return WebView.this;
		}

		public boolean onKeyDown(int keyCode, KeyEvent event) {

			// Back goes to the previous page while history exists; only without history does the
			// key reach the default handling.
			if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {      
				goBack();           

				return true;        
			}

			return super.onKeyDown(keyCode, event); 
		}

		@Override        
		public boolean onInterceptTouchEvent(MotionEvent ev)   {        
			switch(ev.getAction()) {            
			// On press the parent may not intercept touches, so a scrolling container does not
			// take over the page's own scrolling; release or cancel allows interception again.
			case MotionEvent.ACTION_DOWN:                    
				setParentScrollAble(false);                    
				break;            
			case MotionEvent.ACTION_CANCEL:            
			case MotionEvent.ACTION_UP:               
				setParentScrollAble(true);                    
				break;           
			default:                   
				break;           
			}       
			return super.onInterceptTouchEvent(ev);  
		}        

		private void setParentScrollAble(boolean flag) {      
			// True re-enables parent interception and false blocks it; the view must already have
			// a parent.
			getParent().requestDisallowInterceptTouchEvent(!flag);   
		} 
	}
}
