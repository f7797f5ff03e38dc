/*
 * Represents one row in a select list. initRealView creates the MySelectOption text view and keeps
 * the hosting activity as the view. initOption stores the label and the owning Select. On release,
 * onTouchEvent writes this option's index, text, spv and value back into that Select. onDraw
 * paints the label and highlights the row whose label matches the Select's current text. The outer
 * SelectOption holds the fields that the inner view reads and writes.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dalvanor.sme.CGBUtils;
import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.EMPView;
import com.zalnolia.CGBMap.LPMapViewField;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

/**
 * 选择列表的抽象UIComponent
 */
public class SelectOption extends Component {

	/**
	 * 实体选择组件
	 */
	Select select_;//The selected component entity
	/**
	 * 实体组件的纯粹文字部分
	 */
	String label_;//The entity component purely text
	/**
	 * 实体组件的组别
	 */
	String group_;//The group unit
	/**
	 * 实体组件的值
	 */
	String ref_;//The value of entity component
	/**
	 * 实体组件的选中值
	 */
	String selected_;//The target of entity component.
	/**
	 * 选择组件所在的视图
	 */
	EMPView empView;//The view hosting the select component.

	/**
	 * 选择列表的触摸背景色
	 */
	private static final int ROW_TOUCH_BG_COLOR =  0xff2762e1;//The select options background color when touched.

	/**
	 * 构造函数
	 */
	public SelectOption() {
		super();
	}

	@Override
	public void initRealView(Activity activity, String realViewName) {
		super.initRealView(activity, realViewName);
		// The activity is then cast to EMPView, so initRealView throws ClassCastException for any
		// other activity type.
		realView_ = new MySelectOption(activity);
		this.empView = (EMPView) activity;
	}

	/**
	 * 选择列表的抽象Real View
	 */
	public  class MySelectOption extends TextView implements CompositedComponent{

		/**
		 * 构造函数
		 * 
		 * @param context
		 */
		public MySelectOption(Context context) {
			super(context);
		}

		/**
		 * (non-Javadoc)
		 * 
		 * @see android.view.View#onMeasure(int, int)
		 */
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Fixed size of 250 by 30, scaled per axis; the parent's measure specs are ignored, so
			// the row never grows to fit a longer label.
			this.setMeasuredDimension(Utils.getScaledValueX(250), Utils.getScaledValueY(30));
		}

		/**
		 * 初始化显示选项。
		 * @param context -上下文
		 * @param label -选择列表的说明文字
		 * @param select -选择集组件
		 */
		public void initOption(Context context, String label, Select select){
			// Must run before the view is touched or drawn, since onTouchEvent and onDraw
			// dereference select_ and label_.
			label_ = label;
			setFocusable(true);
			setFocusableInTouchMode(true);
			setEllipsize(TextUtils.TruncateAt.END);
			// Single line with end ellipsis, though onDraw draws the label itself and does its own
			// shortening.
			setSingleLine();
			select_ = select;
		}

		/**
		 * 选项触屏事件
		 * @param event MotionEvent
		 */
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN://按下
				// Taking focus on press and redrawing gives the row its touched state.
				requestFocus();
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE://移动
				break;
			case MotionEvent.ACTION_UP://松开
				// Finds this option's index in the owning Select's children and reads the option
				// back from that index, so this option must be in childrenList_; otherwise indexOf
				// gives -1 and get throws.
				select_.currentMenu_ = select_.childrenList_.indexOf(this.composited());
				select_.currentOption_ = (SelectOption) select_.childrenList_.get(select_.currentMenu_);
				// Copies this option's text and spv properties to the Select so its closed view
				// shows the choice.
				select_.text_ = (String) property_.get("text");
				select_.spvString_ = (String) property_.get("spv");
				// Closes the popup list dialog held by EMPView.mid_ once a choice is made.
				if (EMPView.mid_.dialog.isShowing()) {
					EMPView.mid_.dialog.dismiss();
				}
				// The Select's value is updated before any onclick script runs, so the script sees
				// the new selection.
				select_.property_.put("value", property_.get("value"));
				// Inside a map view the option's group_ drives the map; otherwise onclick fires
				// only when it is set and non-empty.
				if(select_.isInMapView_) {
					setSelectView();
				} else {
					// 触发onclick事件。
					if(property_.get("onclick") != null && !property_.get("onclick").equals("") ) {
						onClick((String) property_.get("onclick"));
					}
				}
				// Redraws the Select so it shows the newly chosen text.
				select_.realView_.invalidate();
				break;
			default:
				super.onTouchEvent (event);
			}
			// Every touch event is consumed, including those passed to super in the default
			// branch.
			return true;
		}

		/**
		 * 设置选中成员视图
		 */
		public void setSelectView() {
			try {
				if(select_.isInMapView_) {
					// Passes the chosen option's group_ to the map field; any exception is printed
					// and ignored, so a failed map update does not undo the selection.
					LPMapViewField.lpmvf_.setBMClassIndex(select_.currentOption_.group_);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

		/* (non-Javadoc)
		 * @see android.view.View#onDraw(android.graphics.Canvas)
		 */
		protected void onDraw(Canvas canvas) {
			Paint pnt = new Paint();

			String tempFont = "";
			// A CSS font-size, if present, goes through fixedPX, is parsed as an int and then
			// scaled; otherwise the Select's default size is scaled on the x axis.
			if(null != cssStyle_ && null != cssStyle_.getProperty("font-size")) {
				tempFont = cssStyle_.getProperty("font-size");
			}
			if(!TextUtils.isEmpty(tempFont)) {
				int fontSize = Integer.parseInt(SelectOption.fixedPX(tempFont));
				int sizeBegan = CGBUtils.getScaledValue(fontSize);
				pnt.setTextSize(sizeBegan);
				
			}  else {
				pnt.setTextSize(Utils.getScaledValueX(select_.SELECT_FONT_SIZE_DEFAULT));		//选择列表字体
			}

			pnt.setAntiAlias(true);
			String selectValue = select_.text_;
			// The row whose label equals the Select's current text (ignoring case) is filled with
			// the touch color before its text is drawn.
			if(selectValue.equalsIgnoreCase(label_)){
				pnt.setColor(ROW_TOUCH_BG_COLOR);
				canvas.drawRect(0.0f, 0.0f, this.getWidth(), this.getHeight(), pnt);
			}
			pnt.setColor(Color.BLACK);
			String txt = label_;
			// The baseline is the midpoint of ConfigManager.SIZE_MEDIUM and the view height; for
			// example, a height of 40 and a SIZE_MEDIUM of 20 give y = 30.
			int y = (((ConfigManager.SIZE_MEDIUM + getHeight()) >> 1));
			// A label narrower than the row follows the Select's textAlign_: left draws at x = 0,
			// right at width minus text width, and anything else centres it; for example, width
			// 200 and text 120 give x = 40.
			if(pnt.measureText(txt) < getWidth()){
				/*set the align attribute for the option when it is shorter than the width of the widget.*/
				if(select_.textAlign_ != null && select_.textAlign_.equalsIgnoreCase("left"))
					canvas.drawText(txt, 0, y, pnt);
				else if(select_.textAlign_ != null && select_.textAlign_.equalsIgnoreCase("right"))
					canvas.drawText(txt, getWidth() - (int)pnt.measureText(txt), y, pnt);
				else//default center
					canvas.drawText(txt, ((getWidth() - (int)pnt.measureText(txt)) >> 1), y, pnt);
			}
			else{
				// A too-wide label loses one character at a time from the end until the prefix
				// fits, then "..." is appended and drawn from the left edge; for example, a
				// 10-character label whose first 7 characters fit becomes those 7 plus "...".
				int i = txt.length() - 1;
				String txt2 = txt.substring(0, i);
				while(pnt.measureText(txt2) > getWidth()){
					--i;
					txt2 = txt.substring(0, i);
				}
				txt2 = txt.substring(0, i);
				txt2 += "...";
				canvas.drawText(txt2, 0,y, pnt);
			}
		}
		
		/**
		 * Returns the outer SelectOption, which onTouchEvent uses to locate this option in the
		 * Select's children.
		 */
		public Component composited() {
			return SelectOption.this;
		}
	}
}
