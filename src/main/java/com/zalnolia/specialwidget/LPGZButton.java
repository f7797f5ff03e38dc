/*
 * Shows a button whose background switches between a released image and a pressed image during a
 * touch, with the two images chosen from the CSS background-image name. mouldW does the
 * layout-time setup: it applies the enable property, creates the post-click countdown, and then
 * either starts a frame animation or loads both bitmaps into the static fields and shows the
 * released one. The inner view created by initRealView handles touches: it ignores drags, drops
 * taps that come too quickly, hides the soft keyboard and runs the onclick property. Its onDraw
 * rebuilds the two drawables on every draw. releaseResource and recycleBitmap free the shared
 * bitmaps.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dalvanor.sme.R;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPButton;
import com.zalnolia.tools.utils.Utils;

public class LPGZButton extends LPButton{

	private Context context_;
	/**
	 * Pressed and released backgrounds. They are assigned in mouldW and again on every onDraw, and
	 * onTouchEvent switches between them.
	 */
	private BitmapDrawable focusDrawable_, upDrawable_;
	/**
	 * These record the bitmaps this instance put into the static fields, so releaseResource
	 * recycles a shared bitmap only while it is still the one this instance loaded.
	 */
	private Bitmap ownFocusButton_, ownUpButton_;
	
	 /**
	  * Static, so these bitmaps are shared by every instance. recycleBitmap on any instance recycles
	  * them for all, while releaseResource recycles them only on the instance that loaded them.
	  */
	 public static Bitmap focusButton_ = null,upButton_ = null;
	 
	 /**
	  * backButton_ is true when background-image is exactly "back_button.png", and normalButton is
	  * set for any other non-empty name. Backgrounds switch only when one of them is set, and only
	  * the back button starts the countdown.
	  */
	 private boolean backButton_ = false;
	 private boolean normalButton = false; 
		
		int wait_ = 0;
		
		 boolean isSecondaryMenu_ = false;
		 /**
		  * Both mouldW and onDraw overwrite this from the CSS style. An exception from getProperty
		  * is swallowed and leaves the previous value.
		  */
		 String bgImageUrl = null;
			/**
			 * Only "yes" or "no" changes the enabled state; any other value, or none, leaves it
			 * unchanged.
			 */
			String enable_ ;
		
		 /**
		  * Created in mouldW only when cssStyle_ is set, and started on each accepted back-button
		  * tap.
		  */
		 CountTime countTime ;
	/**
	 * LPGZButton的内部类
	 */
	public class MYLPGZButton extends MyLPButton {
				public MYLPGZButton(Context context, String name) {
					super(context, name);
					context_ = context;			
				}
				/**
				 * The enable property is applied again on every event, so a view disabled after a
				 * secondary-menu tap is enabled again on the next touch if the property is "yes".
				 * A disabled view returns true, which consumes the event.
				 */
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					enable_ = (String) property_.get("enable");
					if(!android.text.TextUtils.isEmpty(enable_)){
						if(enable_.equals("yes")){
							realView_.setEnabled(true);
						}else if(enable_.equals("no")){
							realView_.setEnabled(false);
						}
					}
					if (!isEnabled()) {
						return true;
					}
					boolean returnValue = false;
					int action = event.getAction();
					switch (action) {
					// 当ACTION_DOWN时，记录x，y值。
					case MotionEvent.ACTION_DOWN:
						setFocus(true);
						if (backButton_||normalButton) {
							setBackgroundDrawable(focusDrawable_);
						}
						// The down point is the reference for the move and up checks. Leaving
						// offset_ on either axis turns the gesture into a drag.
						xDown_ = event.getX();
						yDown_ = event.getY();
						this.invalidate();
						returnValue = true;
						break;
					case MotionEvent.ACTION_MOVE:
						// ACTION_MOVE设置焦点状态
						setFocus(true);
						int x = (int) event.getX();
						int y = (int) event.getY();
	
						float offsetX = Math.abs(x - xDown_);
						float offsetY = Math.abs(y - yDown_);
	
						if (offsetX < 0) {
							offsetX = -offsetX;
						}
	
						if (offsetY < 0) {
							offsetY = -offsetY;
						}
						// Past offset_ the released image is shown to signal that the tap will not
						// fire; moving back inside shows the pressed image again.
						if (offsetX > offset_ || offsetY > offset_) {
							if (backButton_||normalButton) {
								setBackgroundDrawable(upDrawable_);
							}
						} else {
							if (backButton_||normalButton) {
								setBackgroundDrawable(focusDrawable_);
							}
						}
						moveY(yDown_, event.getY());
						this.invalidate();
						break;
					case MotionEvent.ACTION_UP:
						xUp_ = (int) event.getX();
						yUp_ = (int) event.getY();
						// 在触发onClick之前，判断是否触发了onTouch事件。
						if (Math.abs(xUp_ - xDown_) > offset_
								|| Math.abs(yUp_ - yDown_) > offset_) {
							if (normalButton||backButton_) {
								setBackgroundDrawable(upDrawable_);
							}
							returnValue = false;
						} else {
							// 设置按钮不是焦点状态。
							if (normalButton||backButton_) {
								setBackgroundDrawable(upDrawable_);
							}
	
							// Taps closer together than jetLag_ milliseconds are dropped, and
							// every tap, dropped or not, resets LASTCLICKTIME. Example: if jetLag_
							// were 500, last 10000 and now 10300, then tmp is 300 and the tap is
							// dropped. A negative tmp means the clock went backwards, so the tap
							// is accepted.
							long cur = System.currentTimeMillis();
							long tmp = cur - LASTCLICKTIME;
	
							if (tmp < 0) {
								LASTCLICKTIME = cur;
							} else if (tmp < jetLag_) {
								returnValue = false;
								LASTCLICKTIME = cur;
								break;
							} else {
								LASTCLICKTIME = cur;
							}
							
							// A secondary-menu back button keeps the pressed image and becomes
							// disabled. The countdown makes the button unclickable for about two
							// seconds.
							if(backButton_){
								if(isSecondaryMenu_){
										setBackgroundDrawable(focusDrawable_);
										setEnabled(false);
								}
								countTime.start();
							}
	
							// 隐藏键盘
							setFocus(false);
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							if (null != imm && null != getActivity().getCurrentFocus()) {
								imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
										.getApplicationWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
							}
							//隐藏键盘end
							String type = getPropertyByName("type");
							// A submit-type button returns true without running onclick. Otherwise
							// onClick with the onclick value from composited() decides the result,
							// and an empty onclick leaves false.
							if (type != null && type.equalsIgnoreCase("submit")) {
								returnValue = true;
							} else {
								if (!android.text.TextUtils.isEmpty((CharSequence) property_.get("onclick"))) {
									returnValue = onClick((String) composited()
											.property_.get("onclick"));
								}
								this.invalidate();
							}
						}
						break;
					default:
						if(normalButton||backButton_){
							setBackgroundDrawable(upDrawable_);
						}
						// Other actions, such as cancel, restore the released image and fall back
						// to the parent's handling.
						returnValue = super.onTouchEvent(event);
					}
					return returnValue;
				}
				@Override
				protected void onDraw(Canvas canvas) {
					// The drawables are rebuilt from resources on every draw using the same name
					// rule as mouldW, so they follow background-image changes. The background
					// itself is not set here; only the drawables used by the next touch change.
					super.onDraw(canvas);
					try {
						bgImageUrl = cssStyle_.getProperty("background-image");
					} catch (Exception e) {
					}
					 if(android.text.TextUtils.isEmpty(bgImageUrl)){
						 Utils.printOutToConsole("bgImageUrl===null");
					 }else if(!bgImageUrl.equals("")&&bgImageUrl!=null){
						 String focusButtonName_ = null;
						 String upButton_name_ = null;
							if("back_button.png".equals(bgImageUrl)){
									backButton_ = true;
							}else{
								normalButton = true;
							}
							// Example: "ok_s.png" gives pressed "ok.png" and released "ok_s.png",
							// while "ok.png" gives pressed "ok_s.png" and released "ok.png".
							if(bgImageUrl.contains("_s.png")){
								focusButtonName_ = bgImageUrl.substring(0, bgImageUrl.length()-6) +".png";
								upButton_name_ = bgImageUrl;
							}else{
								focusButtonName_ = bgImageUrl.substring(0, bgImageUrl.length()-4) +"_s.png";
								upButton_name_ = bgImageUrl;
							}
							 focusDrawable_ = new BitmapDrawable(Utils
									.getBitmapFromResources(getContext(),
											focusButtonName_));
					      upDrawable_ = new BitmapDrawable(Utils
						    .getBitmapFromResources(getContext(), upButton_name_));
					 }
				}
				}
	@Override
	public void initRealView(Activity a, String name) {
		// The real view is the inner class, so touch and draw logic lives there while this
		// component handles properties and layout.
		realView_ = new MYLPGZButton(a, name);
	}
	
	 /**
	  * If another instance has since loaded its own bitmaps into the static fields, they are left
	  * for that instance to free.
	  */
	 public  void releaseResource(Component r){
	    	if (focusButton_ != null && !focusButton_.isRecycled() && focusButton_ == ownFocusButton_) {
	    		focusButton_.recycle();
	    		focusButton_ = null;
	    	}
	    	if (upButton_ != null && !upButton_.isRecycled() && upButton_ == ownUpButton_) {
	    		upButton_.recycle();
	    		upButton_ = null;
	    	}
	    	super.releaseResource(r);
	    }	
	
	
	// 页面完全解析后，继续处理其他操作
	public void mouldH() throws Exception {
	
		super.mouldH();
	}

	public void mouldW() throws Exception {
		super.mouldW();
		// With no cssStyle_, all button setup is skipped, including creating countTime.
		if (cssStyle_ != null) {
			
			enable_ = (String) property_.get("enable");
			if(!android.text.TextUtils.isEmpty(enable_)){
				if(enable_.equals("yes")){
					realView_.setEnabled(true);
				}else if(enable_.equals("no")){
					realView_.setEnabled(false);
				}
			}
			String name_ = this.getPropertyByName("name");
			String frame =   this.getPropertyByName("framebut");
			
			String  isSecondaryMenu = getPropertyByName("isSecondaryMenu");
			if(android.text.TextUtils.isEmpty(isSecondaryMenu)){
				 if(!android.text.TextUtils.isEmpty((CharSequence) property_.get("isSecondaryMenu"))){
					 isSecondaryMenu_ = true;
				 }
			}
			// 2000 ms in total with 1000 ms ticks. Ticks make the view unclickable, and onFinish
			// restores it about two seconds later.
			countTime = new CountTime(2000, 1000);
			try {
				bgImageUrl = cssStyle_.getProperty("background-image");
				
			} catch (Exception e) {
			}
			 // The branches are checked in order: log when both name and image are empty, then a
			 // non-empty framebut takes precedence, then the images.
			 if(android.text.TextUtils.isEmpty(name_) && android.text.TextUtils.isEmpty(bgImageUrl)){
				 Utils.printOutToConsole("bgImageUrl===null");
			 }else if(frame!=null && !("").equals(frame)) {
				TextView btnOk = (TextView) (realView_.findViewById(R.id.textView));
				realView_.setBackgroundResource(R.drawable.frame_fenvetix);
				final AnimationDrawable drawable = (AnimationDrawable) realView_
						.getBackground();
				MessageQueue queue = realView_.getContext().getMainLooper()
						.myQueue();
				// The animation is started from an idle handler. Returning false removes the
				// handler, so it runs once, when the queue next goes idle.
				queue.addIdleHandler(new MessageQueue.IdleHandler() {
					@Override
					public boolean queueIdle() {
						drawable.start();
						return false;
					}
				});
			} else if(bgImageUrl!=null && !(bgImageUrl.equals(""))){
				String focusButtonName_ = null;
				String upButton_name_ = null;
				if("back_button.png".equals(bgImageUrl)){
						backButton_ = true;
				}else{
					normalButton = true;
				}
				if(bgImageUrl.contains("_s.png")){
					focusButtonName_ = bgImageUrl.substring(0, bgImageUrl.length()-6) +".png";
					upButton_name_ = bgImageUrl;
				}else{
					focusButtonName_ = bgImageUrl.substring(0, bgImageUrl.length()-4) +"_s.png";
					upButton_name_ = bgImageUrl;
				}
				  // This overwrites the static fields, replacing whatever another instance loaded.
				  // The own* copies let releaseResource know what this instance owns.
				  focusButton_ = Utils.getBitmapFromResources(getContext(), focusButtonName_);
				  upButton_ = Utils.getBitmapFromResources(getContext(), upButton_name_);
				  ownFocusButton_ = focusButton_;
				  ownUpButton_ = upButton_;
				 // 设置按钮状态变化所需的图片
					focusDrawable_ = new BitmapDrawable(focusButton_);
					upDrawable_ = new BitmapDrawable(upButton_);
					// The button starts in its released state.
					setBackgroundDrawable(upDrawable_);
			}
			
		}
	
	}
	
	 /**
	  * Recycles the shared bitmaps whether or not this instance loaded them, so every instance
	  * using them loses them.
	  */
	 public void  recycleBitmap(Bitmap b){
	    	if (focusButton_ != null && !focusButton_.isRecycled()) {
	    		focusButton_.recycle();
	    		focusButton_ = null;
	    	}
	    	if (upButton_ != null && !upButton_.isRecycled()) {
	    		upButton_.recycle();
	    		upButton_ = null;
	    	}
	    }
	 
	    /**
	     * onFinish restores only clickability. An enabled state cleared by a secondary-menu tap is
	     * left as it is.
	     */
	    class CountTime extends CountDownTimer{//时间类
			 public CountTime(long millisInFuture,long countDownInterval) {
			 super(millisInFuture,countDownInterval);//参数依次为总时长,和计时的时间间隔
			 }

			    @Override
			    public void onFinish() {//计时完毕时触发
			    	 realView_.setClickable(true);
			    }
			    @Override
			    public void onTick(long millisUntilFinished){//计时过程中禁止点击
			    	realView_.setClickable(false);
			    }
			}
}
