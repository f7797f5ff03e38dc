/*
 * Shows a vertically scrolling list of components built from XML markup, and pages more items in
 * as the user scrolls toward the bottom. setInnerHTML splits incoming markup into item fragments
 * kept in buffer_ and parses it. downInnerComponents then stacks the parsed children in an
 * AbsoluteLayout inside an inner ScrollView. Scroll moves start a polling timer that calls
 * scrollDown. That call either replays the next batch of buffered fragments through reload and
 * setInnerHTML or, once the buffer is used up, shows a loading dialog and runs the Lua callback
 * taken from the markup. The refresh flags and the startIndex_ and endIndex_ counters are shared
 * by these paths and by the UI-thread runnables.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Xml;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvanor.sme.CGBUtils;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.R;
import com.zalnolia.tools.ui.AtomParser;
import com.zalnolia.tools.ui.BaseView;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.ComponentCopy;
import com.zalnolia.tools.ui.LPLayout;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class LPGZCataract extends LPLayout{
	
	/**
	 * The inner ScrollView created in initView; getScrollY and the polling timer read its offset.
	 */
	private LPGZCataractCustomLinearLayoutView  sView_;
	private Component curTouchComponent_;
	private int startY_;
	private boolean isMove_;
	private int endY_;
	final int REFRESH_SPACE = 20;
	private boolean upRefreshFlag_;
	private boolean downRefreshFlag_;
	/**
	 * startIndex_ counts items dropped from the front in select mode; endIndex_ counts items
	 * appended, so it is also the index of the next unshown fragment in buffer_.
	 */
	private int startIndex_;
	private int endIndex_;
	private int maxleng_;
	private int vspace_=10;
	/**
	 * True when the current load comes from the Lua callback rather than from buffer_, so
	 * setInnerHTML buffers its fragments.
	 */
	private boolean isNewData_;
	/**
	 * Raw item markup, one fragment per item, filled by saveComponentXml and paged out by reload.
	 */
	private ArrayList<String> buffer_=new ArrayList<String>();
	private boolean isEnable_ = true;
	/**
	 * Spinner bitmap shared by the LoadText views, decoded once and recycled in releaseResource.
	 */
	Bitmap PROGRESSP;
	String data_="yes";
	LoadingDialog loadingDialog;
	/**
	 * When the loaded markup's select attribute is "true", new items replace the shown ones
	 * instead of being appended.
	 */
	String select;
	String callback;
	/**
	 * time_first and time_two limit the no-more-data toast to one per second.
	 */
	long time_first=0;
	long time_two=0;
	EMPView empView;
	
	/**
	 * Must run before mouldAndLayout, because the view's constructor sets empView, which
	 * initView's dialog and the parser use.
	 */
	public void initRealView(Activity activity, String parentAppName) {
		realView_ = new MYLPGZCataract(activity);
	}

	public void mouldAndLayout() {
		// An absent or empty vspace gives -3, so items overlap by 3 px; maxleng of absent, empty
		// or "0" becomes 10000. Example: maxleng "20" makes reload feed 10 fragments per batch.
		super.mouldAndLayout();
		String vspace = getPropertyByName("vspace");
		if (vspace == null || "".equals(vspace)) {
			vspace_ = -3;
		} else {
			vspace_ = Integer.parseInt(vspace);
		}
		String maxleng = getPropertyByName("maxleng");
		if (maxleng == null || "".equals(maxleng)||"0".equals(maxleng)) {
			maxleng_ = 10000;
		} else {
			maxleng_ = Integer.parseInt(maxleng);
		}
		((MYLPGZCataract)realView_).initView();
	}
	
	
	
	public void setInnerHTML(String html) {
		
		// Empty markup clears the list on the UI thread: each child is released and detached, the
		// spacer returns to height_+20 and buffer_ is emptied.
		if (html == null || "".equals(html))  {
			try {
				Activity activity= getActivity();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						downRefreshFlag_= false;
						upRefreshFlag_ = false;
						for(; childrenList_.size() > 0 ;) {
							Component component = (Component) childrenList_.get(0);
							component.releaseResource(component);
							((MYLPGZCataract) realView_).removeSubView(component.realView_);
							childrenList_.remove(component);
							startIndex_= 0;
							endIndex_ = 0;
						}
						AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams)((MYLPGZCataract) realView_).textView_.getLayoutParams();
						param.height = height_+20;
						((MYLPGZCataract) realView_).textView_.setLayoutParams(param);
						buffer_.removeAll(buffer_);
					}
				});
			} catch (Exception e) {
				Utils.printException(e);
			}
		} else {
			try {
				// Fragments are buffered for fresh content or callback results, but not when
				// reload replays fragments already held in buffer_, which would add them twice.
				if (isNewData_ || (!upRefreshFlag_ && !downRefreshFlag_) ) {
					saveComponentXml(html);
				}
				parserComponent(html);
				Activity activity= getActivity();
				// Reads ComponentCopy.COMPONENTPARTLY after parserComponent's queued parse; select
				// is read before the items are placed and callback after.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (upRefreshFlag_) {
							upInnerComponents(ComponentCopy.COMPONENTPARTLY);
						} else {
							select = ComponentCopy.COMPONENTPARTLY.getPropertyByName("select");
							downInnerComponents(ComponentCopy.COMPONENTPARTLY);
							callback = ComponentCopy.COMPONENTPARTLY.getPropertyByName("callback");
							if ((loadingDialog != null) && (loadingDialog.isShowing())) {
								postInvalidate();
								loadingDialog.dismiss();
							}
						}
					}
				});
			} catch (Exception e) {
				Utils.printException(e);
			}
		}
	}

	/**
	 * Keeps the text between the first '>' and the closing tag, then splits it on "sooos".
	 * Example: "<t a='1'>A sooos B</t>" with tag t yields "A " and " B"; whitespace-only pieces
	 * are dropped, kept pieces are not trimmed.
	 */
	private void saveComponentXml(String html) {
		html = html.replace("\n", "");
		html = html.replace("\t", "");
        String nodeName = "</"+getTag()+">";
        int startIndex = html.indexOf(">") + 1;
        int endIndex = html.length() - nodeName.length();
        String content  = html.substring(startIndex, endIndex);
        if (content == null || "".equals(content)) {
        	return;
        }
        String[] temp = content.split("sooos");
        for (int i=0; i<temp.length; i++) {
        	if (!"".equals(temp[i].trim())) {
        		buffer_.add(temp[i]);
        	}
        }
	}

	/**
	 * Adds the XML head, unescapes entities and replaces special characters, then runs AtomParser
	 * on the UI thread; parse errors are only logged.
	 */
	private void parserComponent(String html) {
        html = Utils.addXmlHead(html);
        html = Utils.unescapeHTML(html);
        final String newStr = Utils.insteadOfSpecillCharacter(html, true);
        
        empView.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AtomParser apc = new AtomParser((Activity) realView_.getContext(),1);
		        try {
		        	Xml.parse(newStr, apc);
		        } catch (SAXException e) {
		        	Utils.printException(e);
		        	if (e instanceof SAXParseException) {
		        	}
		        }
			}
        });
	}

	/**
	 * Discards the parsed items instead of inserting them and clears the pending up-refresh.
	 */
	private void upInnerComponents(Component component) {
		if (this instanceof LPLayout && (component instanceof LPLayout)) {
			LPLayout fromLpout = (LPLayout)component;
			fromLpout.childrenList_.removeAll(fromLpout.childrenList_);
			upRefreshFlag_ = false;
		}
	}

	/**
	 * Stacks the parsed children below the current last child, vspace_ apart. Example: last child
	 * at y=100, height 50, vspace_ 10 puts the first new item at y=160; if it is 40 tall the next
	 * goes to y=210. In select mode the layout starts from a zero rectangle, so the first item
	 * sits at y=vspace_.
	 */
	private void downInnerComponents(Component fromLpout) {
		int beginY;
		AbsoluteLayout.LayoutParams bottomLps;
		if (childrenList_.size() > 0 && !"true".equals(select)) {
			bottomLps = (AbsoluteLayout.LayoutParams) ((Component) childrenList_.get(childrenList_.size() - 1)).getLayoutParams();
		} else {
			bottomLps = new AbsoluteLayout.LayoutParams(0, 0, 0, 0);
		}
		beginY = bottomLps.y + bottomLps.height + vspace_;
		for (int i =0; i < fromLpout.childrenList_.size(); i++) {
			 Component component = (Component) fromLpout.childrenList_.get(i);
			 // Detaches each child from the parsed layout before it joins rlView_, since a view
			 // can have only one parent.
			 fromLpout.removeView(component);
			 final AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)component.getLayoutParams();
			 params.y = beginY;
			 component.setLayoutParams(params);
			 ((MYLPGZCataract) realView_).addSubView(component.realView_);
			 beginY = beginY + params.height + vspace_;
			 // Advances once per placed item, keeping endIndex_ aligned with the next unread
			 // buffer_ entry.
			 endIndex_ ++;
			 childrenList_.add(component);
		}
		// In select mode, old items are removed from the front until only as many remain as were
		// just added; startIndex_ counts each removal.
		while("true".equals(select) && (childrenList_.size()-fromLpout.childrenList_.size() > 0) ){
			Component component = (Component) childrenList_.get(0);
			component.releaseResource(component);
			this.removeView(component);
			((MYLPGZCataract) realView_).removeSubView(component.realView_);
			childrenList_.remove(component);
			startIndex_ ++;
		}
		// Empties the parsed layout's list and allows the next down-refresh.
		fromLpout.childrenList_.removeAll(fromLpout.childrenList_);
		downRefreshFlag_  = false;
	}
	
	/**
	 * Only "yes" or "no" for enable, in any case, changes isEnable_; other values leave it
	 * unchanged.
	 */
	public void setPropertyByName(String key, String value) {
		super.setPropertyByName(key, value);
		if (key != null && key.equals("enable")) {
			String valuestr;
			if (value == null) {
				valuestr = "";
			} else {
				valuestr = value;
			}
			if (valuestr.equalsIgnoreCase("yes")) {
				isEnable_ = true;
			} else if (valuestr.equalsIgnoreCase("no")) {
				isEnable_ = false;
			}
		}
	}

	public class MYLPGZCataract extends MyLPLayout {
		private TextView textView_;
		private AbsoluteLayout rlView_;

		public MYLPGZCataract(Context context) {
			super(context);
			// The context must be an EMPView; it is shared through the outer empView field.
			empView = (EMPView)context;
		}
		

		/**
		 * Builds sView_, then rlView_, then textView_. The blank textView_ is a spacer whose
		 * height sets the scrollable extent, starting 20 px taller than the widget.
		 */
		public void initView() {
			sView_ = new LPGZCataractCustomLinearLayoutView(getContext());
			sView_.setPadding(0, 0, 0, 0);
			sView_.setSelected(true);
			this.addView(sView_);
			rlView_ = new AbsoluteLayout(getContext());
			sView_.addView(rlView_);
			
			textView_ = new TextView(getContext());
			textView_.setText(" ");
			rlView_.addView(textView_);
			AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams)textView_.getLayoutParams();
			param.height = height_+20;
			textView_.setLayoutParams(param);
		}
		
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}
		
		/**
		 * Grows the spacer to the bottom of the last listed child so the scroll range covers it;
		 * in select mode it is set to that child's height instead. downInnerComponents calls this
		 * before adding the new component to childrenList_, so the child measured is the one
		 * placed before it.
		 */
		public void addSubView(View view) {
			
			rlView_.addView(view);

			int rHeight;
			if (childrenList_.size() > 0) {
				Component lastComponent = (Component) childrenList_.get(childrenList_.size()-1);
				AbsoluteLayout.LayoutParams comParam = (AbsoluteLayout.LayoutParams)lastComponent.getLayoutParams();
				rHeight = comParam.y + comParam.height;
				if("true".equals(select)){
					rHeight = comParam.height;
				}
				AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams)textView_.getLayoutParams();
				if (rHeight > param.height) {
					param.height = rHeight;
					textView_.setLayoutParams(param);
				}
				if("true".equals(select)){
					param.height = rHeight;
					textView_.setLayoutParams(param);
				}
			}
		}
		
		public void removeSubView(View view) {
			rlView_.removeView(view);
		}

	}
	
	
	
	/**
	 * Scroll container that separates its scrolling from an outer ScrollView and polls its offset
	 * to trigger paging.
	 */
	public class LPGZCataractCustomLinearLayoutView extends ScrollView {
		int currentY;//触点y坐标
		private boolean isScrollViewTimerRun_;
		private Timer scrollViewTimer;
		
		public int scrollToY_;
		int scrollY_;//逻辑滚动位置
		private int delayTimer_;//滚动停止后已等待的毫秒数
		
		
		public LPGZCataractCustomLinearLayoutView(Context context) {
			super(context);
			// Builds the bottom loading dialog, so empView must already be set by the
			// MYLPGZCataract constructor.
			loadingDialog = new LoadingDialog(empView, R.style.dialogs);
			Window mWindow = loadingDialog.getWindow();
			mWindow.setGravity(Gravity.BOTTOM);
			mWindow.setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		}

		@Override
		public void fling(int velocityY) {
			super.fling(velocityY);
		}
		
		/**
		 * 获取父scrollView顶层视图
		 * @return
		 */
		private ScrollView getScrollView() {
			// Walks up through MyLPLayout parents to the first ScrollView; any other parent type
			// ends the search with null.
			ScrollView scrollView = null;
			View view = (View)realView_.getParent();
			while (view != null) {
				if (view instanceof ScrollView) {
					scrollView = (ScrollView)view;
					break;
				} else if (view instanceof MyLPLayout) {
					view = (View)view.getParent();
				} else {
					break;
				}
			}
			return scrollView;
		}
		
		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) {
			// On touch down it records the start offset for scrollDown and the finger y, and
			// blocks the outer ScrollView from taking the gesture; on up it unblocks it. While
			// disabled it never intercepts.
			boolean isIntercept = false;
			if (isEnable_) {
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					curTouchComponent_ = null;
					isMove_ = false;
					startY_ = getScrollY();
					currentY =  (int)ev.getY();// 手指的y坐标
					setParentScrollAble(false);
					isIntercept = super.onInterceptTouchEvent(ev);
				} else {
					if (ev.getAction() == MotionEvent.ACTION_UP) {
						setParentScrollAble(true);
					} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
						curTouchComponent_ = null;
						isMove_ = true;
					}
					isIntercept = super.onInterceptTouchEvent(ev);
				}
			}
			return isIntercept;
			
		}

		/**
		 * 设置父scroll是否可以滚动
		 * @param flag
		 */
		private void setParentScrollAble(boolean flag) {
			ScrollView parentScrollView = getScrollView();
			if (parentScrollView != null) {
				// The flag is inverted, so true lets the outer view intercept and scroll.
				parentScrollView.requestDisallowInterceptTouchEvent(!flag);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Dragging down at the top, or up at or beyond deviation, hands the gesture to the
			// outer ScrollView and returns false. Example: content 1500 tall in a 500 viewport
			// gives deviation 1000, so an upward drag at scrollY 1000 releases control.
			boolean isTouch = false;
			if (isEnable_) {
				if (ev.getAction() == MotionEvent.ACTION_MOVE) {
					upRefreshFlag_ = false;
					downRefreshFlag_ = false;
					isMove_ = true;
					curTouchComponent_ = null;
					this.isFinished();
					int deviation = getChildAt(0).getMeasuredHeight() - getMeasuredHeight();// 背景大小-屏幕大小
					int scrollY =  getScrollY();
					int currentMoveY = (int)ev.getY();// 手指拖动下的y坐标
					endY_ = getScrollY();//当前滚动y坐标
					if(currentY < currentMoveY) {
						//手指向下
						if (scrollY <= 0) {
							setParentScrollAble(true);
							return isTouch;
						} else {
							this.setParentScrollAble(false);
						}
					} else if (currentY > currentMoveY) {
						//手指向上
						if (scrollY >= deviation) {
							setParentScrollAble(true);
							return isTouch;
						} else {
							this.setParentScrollAble(false);
						}
					}
					currentY = currentMoveY;
				}
				isTouch = super.onTouchEvent(ev);
			}
			return isTouch;
		}
		
		/**
		 * Every 50 ms it compares the offset with scrollY_. A change resets delayTimer_, runs
		 * scrollDown on the UI thread and stores the new offset. About three seconds without
		 * change cancels the timer until the next move restarts it.
		 */
		private void isFinished(){
			if (!isScrollViewTimerRun_) {
				isScrollViewTimerRun_ = true;
				if (scrollViewTimer == null) {
					scrollViewTimer = new Timer();
				}
				scrollViewTimer.schedule(new TimerTask() {
					public void run() {
						isScrollViewTimerRun_ = true;
						endY_ = getScrollY();
						if (scrollY_ == sView_.getScrollY()) {
							if (delayTimer_ == 3000) {
								isScrollViewTimerRun_ = false;
								delayTimer_ = 0;
								scrollViewTimer.cancel();
								scrollViewTimer = null;
							}
							delayTimer_ +=  50;
						} else {
							delayTimer_ = 0;
							EMPView.mid_.activity_.runOnUiThread (new Runnable(){
							@Override
								public void run() {
									scrollDown();
								}
							});
							scrollY_ = sView_.getScrollY();
						}
					}
				}, 50, 50);
			}
		}
	}

	
	/**
	 * Sets upRefreshFlag_ when the view is above the first item and items were dropped; at offset
	 * 0 it runs the callback with "arg_value" replaced, e.g. "load(arg_value)" becomes
	 * "load(top)".
	 */
	public void scrollUp(){
		int upRefreshY = 0;
		if (childrenList_.size() > 0) {
			Component lastComponent = (Component) childrenList_.get(0);
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)lastComponent.getLayoutParams();
			if (lp.y > 0) {
				upRefreshY = lp.y;
			}
		}
		if (endY_ < upRefreshY && !upRefreshFlag_ && startIndex_ > 0) {
			upRefreshFlag_ = true;
		}
		if (endY_==0 && callback != null && callback.contains("arg_value")) {
			String cb = callback.replaceAll("arg_value", "top");
			LUASTATE.LdoString(cb);
		}
	}
	
	/**
	 * Acts only at or below the offset where the touch started. downRefreshY is the larger of
	 * height_ and the last item's bottom; scrollEndY is the viewport's bottom edge. Example:
	 * height_ 500, last item at y=900, height 100 gives 1000; at offset 500 scrollEndY is 1000,
	 * which meets the callback test but not the buffered one, which needs more than 1000.
	 */
	public void scrollDown() {
		if (startY_ <= endY_) {
			int downRefreshY = height_;
			if (childrenList_.size() > 0) {
				Component lastComponent = (Component) childrenList_.get(childrenList_.size()-1);
				AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)lastComponent.getLayoutParams();
				int height = lp.y+lp.height;
				if (height > height_) {
					downRefreshY = height;
				}
			}
			int scrollEndY = endY_ + height_;
			
			if(endIndex_ >= buffer_.size() && scrollEndY >= downRefreshY && !downRefreshFlag_ ){
				// A callback shows the dialog, sets downRefreshFlag_ so later polls do nothing,
				// and runs through LUASTATE; with no callback the toast is shown.
				if(callback != null && !"".equals(callback)){
					data_ = "yes";
					if(loadingDialog != null && !loadingDialog.isShowing()){
						loadingDialog.show();
						downRefreshFlag_ = true;
						isNewData_ = true;
						LUASTATE.LdoString(callback);
					}
				}else{
					time_two=System.currentTimeMillis();
					if(((time_two-time_first)>1000)||time_first==0){
						Toast.makeText(empView, "已无新数据可加载！", Toast.LENGTH_SHORT).show();
						time_first=System.currentTimeMillis();
					}
					
				}
			}else if(endIndex_ < buffer_.size() && scrollEndY > downRefreshY && !downRefreshFlag_){
				// Replays the next buffered batch with isNewData_ false, so it is not buffered
				// again.
				downRefreshFlag_ = true;
				isNewData_ = false;
				reload(true);
			}
		}
	}
	
	/**
	 * Depth-first search for the first child with onclick whose screen band contains y, measured
	 * from this view's top; that child gets the event and the search stops. Recursion continues
	 * only while nothing is found and no move has happened.
	 */
	public void getCurTouchComponent(Component component, float y, MotionEvent event){
		if (component == null) {
			component = this;
		}
		for(int index=0; index<component.childrenList_.size(); index++){
			Component childComponent = (Component) component.childrenList_.get(index);
			String onclick = childComponent.getPropertyByName("onclick");
			if (onclick != null && !"".equals(onclick)) {
				int[] falLocation = new int[2];
				realView_.getLocationOnScreen(falLocation);
				int[] location = new int[2];
				childComponent.realView_.getLocationOnScreen(location);
				if (falLocation[1]+y > location[1] && falLocation[1]+y < location[1] + childComponent.getLayoutParams().height) {
					curTouchComponent_ = childComponent;
					curTouchComponent_.realView_.onTouchEvent(event);
					break;
				}
			}
			if (curTouchComponent_ == null && !isMove_) {
				getCurTouchComponent(childComponent, y, event);
			} else {
				break;
			}
		}
	}
	
	/**
	 * Down loads buffer_ from endIndex_ up to endIndex_+maxleng_/2, clamped to its size; up loads
	 * up to maxleng_/2 fragments before startIndex_. Example: endIndex_ 10, maxleng_ 20 and 15
	 * buffered fragments load indices 10 to 14.
	 */
	private void reload(boolean isDown) {
		try {
			String tempStr = "";
			if (isDown) {
				int toIndex = endIndex_ + maxleng_/2;
				if (toIndex > buffer_.size()) {
					toIndex = buffer_.size();
				}
				for (int i=endIndex_; i<toIndex; i++) {
					tempStr = tempStr.concat(buffer_.get(i));
				}
			} else {
				int toIndex = startIndex_ - maxleng_/2;
				if (toIndex < 0) {
					toIndex = 0;
				}
				for (int i=toIndex; i<startIndex_; i++) {
					tempStr = tempStr.concat(buffer_.get(i));
				}
			}
			
			// Rebuilds the opening tag with name, class, callback, maxleng and type, so the
			// reparsed layout keeps these attributes.
			String fullStr = "".concat("<").concat(getTag());
			String _name = getPropertyByName("name");
			if (_name != null) {
				fullStr = fullStr.concat(" name=\"").concat(_name).concat("\"");
			}
			String _class = getPropertyByName("class");
			if (_class != null) {
				fullStr = fullStr.concat(" class=\"").concat(_class).concat("\"");
			}
			String _callback = getPropertyByName("callback");
			if (_callback != null) {
				fullStr = fullStr.concat(" callback=\"").concat(_callback).concat("\"");
			}
			String _maxleng = getPropertyByName("maxleng");
			if (_maxleng != null) {
				fullStr = fullStr.concat(" maxleng=\"").concat(_maxleng).concat("\"");
			}
			String _type = getPropertyByName("type");
			if (_type != null) {
				fullStr = fullStr.concat(" type=\"").concat(_type).concat("\"");
			}
			fullStr = fullStr.concat(">").concat(tempStr).concat("</").concat(getTag()).concat(">");

			setInnerHTML(fullStr);
		} catch (Exception e) {
			Utils.printException(e);
		}
		
	}

	@Override
	public int getScrollY() {
		// Reports the inner ScrollView's offset, so scrollUp and scrollDown measure positions
		// within the list.
		return sView_.getScrollY();
	}
	
	public void releaseResource(Component component) {
		if(null != PROGRESSP && !PROGRESSP.isRecycled()) {
			PROGRESSP.recycle();
			PROGRESSP = null;
		}
		super.releaseResource(component);
	}
	
	/**
	 * Bottom dialog with a spinner, shown by scrollDown and dismissed by setInnerHTML once items
	 * arrive.
	 */
	public class LoadingDialog extends Dialog{
		LoadText loadText;
		public LoadingDialog(BaseView context,int theme){
			super(context,theme);
			loadText = new LoadText(context);
			this.setContentView(loadText);
		}
		public class LoadText extends											TextView{
			
			private int degree_;
			Paint paint;
			Matrix MAT;
			Timer  timer;
			public String text_;
			final int textSize_=15;

			public LoadText(Context context){
				super(context);

				if (paint == null) {
					paint = new Paint();
					paint.setTextSize(CGBUtils.getScaledValue((float) textSize_));
					paint.setAntiAlias(true);
					paint.setColor(Color.WHITE);
				}
				// Stored in the outer PROGRESSP field, so one decode serves every LoadText of this
				// list.
				if (PROGRESSP==null){
					PROGRESSP = BitmapFactory.decodeResource(getResources(),  R.drawable.progress);
				}
				if (MAT == null) {
					MAT = new Matrix();
				}
				if(timer==null){
					timer = new Timer();
				}
				this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,CGBUtils.getSystemScaledValue(40)));
				this.setBackgroundResource(R.drawable.progressloadingb);
			}
			
			/**
			 * While data_ is "yes", draws the spinner rotated about its centre plus the loading
			 * text, then schedules a redraw in 100 ms; each frame turns 40 degrees, so a turn
			 * takes nine frames. For "no" the text is centred: a 720 screen and text width 200
			 * give x 260.
			 */
			public void onDraw(Canvas canvas){
				int x,yBmp;
				if(data_.equals("yes") && data_ == "yes"){
					x = CGBUtils.getSystemScaledValue(110);
					yBmp = CGBUtils.getSystemScaledValue(18);

					MAT.setRotate(degree_ ,PROGRESSP.getWidth() >> 1,PROGRESSP.getHeight() >> 1);
					MAT.postTranslate(x, yBmp);
					degree_ += 40;
					if (degree_ == 360) {
						degree_=0;
					}
					
					
					canvas.drawBitmap(PROGRESSP,MAT, paint);
					text_ = "数据加载中...";
					canvas.drawText(text_,CGBUtils.getSystemScaledValue(160),CGBUtils.getSystemScaledValue(38),paint);
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							postInvalidate();
						}
					}, 100);
				}else if(data_.equals("no") && data_ == "no"){
					text_ = "已无新数据可加载！";
					float textWidth = paint.measureText(text_);
					float textEnd = (CGBUtils.screenWidth_ -textWidth)/2;
					canvas.drawText(text_,textEnd,CGBUtils.getSystemScaledValue(38),paint);
				}
			}
		}
	}
}
