/*
 * Defines one entry of an LPSelect: a TextView holds its label and its "selected" property marks
 * the first choice. setParent must give it its owning LPSelect before a touch. On release it
 * commits its position in that select, writes its text and value there, dismisses the shared
 * dialog, runs its onclick script and refreshes the select.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zalnolia.tools.utils.Utils;

public class LPSelectOption extends Component {
	
	/**
	 * True when the "selected" property equals "selected"; LPSelect.setSelectedOption reads it.
	 */
	boolean selected;
	LPSelect parentSelect;

	/**
	 * Any exception is logged and swallowed, so the caller still runs the onclick script even when
	 * this step fails.
	 */
	private void applySelection(LPSelectOption option){
		try{
			parentSelect.setContentText(option.applyTextStyle(), option.getPropertyByName("value"));
			LPSelect.dialog.dismiss();
			LPSelect.ISPOPING = false;
		}catch(Exception e){
    		Utils.printException(e);
    	}
	}
	
	/**
	 * Sets the content text again from the view's label and schedules a redraw; postInvalidate can
	 * be called from any thread.
	 */
	public void dropdownMenuClickItem() {
		
		setContentText(applyTextStyle());
		
		postInvalidate();
	}


	
	String applyTextStyle() {
		
		// realView_ must be a MyOption.
		CharSequence text = ((MyOption)realView_).getText();
		
		return text.toString();
	}
	
	@Override
	public void initRealView(final Activity activity , String pageId) {
		// The page id becomes the view's first text.
		realView_ = new MyOption(activity, pageId);
		String prop = getPropertyByName("selected");
		if (prop.equals("selected")){
			selected = true;
		}
	}

	public class MyOption extends TextView implements CompositedComponent {
		
		public MyOption(Context context, String options_text) {
			super(context);
			this.setText(options_text);
			this.setFocusable(true);
			this.setFocusableInTouchMode(true);
		}

		public Component composited() {
			return LPSelectOption.this;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				this.requestFocus();
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				// The index is looked up with the owning component, as childrenList_ holds
				// components.
				int currentIndex= LPSelectOption.this.parentSelect.childrenList_.indexOf(LPSelectOption.this);
				// If this option is not among the children, indexOf gives -1 and setCurrentMenu
				// ignores it.
				LPSelectOption.this.parentSelect.setCurrentMenu(currentIndex);
				applySelection((LPSelectOption)composited());
				LPSelectOption.this.onClick((String)composited().property_.get("onclick"));
				LPSelectOption.this.parentSelect.refresh();
				break;
		
			default:
				super.onTouchEvent(event);
			}
			// Every touch is reported as handled.
			return true;

		}
	}

	@Override
	public void setParent(Component composited) {
		// The parent must be an LPSelect for this cast.
		parentSelect = ((LPSelect)composited);
	}
	
	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		Paint paint = getPaint();
		if (paint == null) {
			paint = new Paint();
		}
		paint.setAntiAlias(true);
		
		// A background image from the CSS style, otherwise plain text settings
		if (cssStyle_ != null) {
			String bgimage = cssStyle_.getProperty("background-image");
			if (bgimage != null) {
			
				unFocusImg_ = Utils.getBitmapFromResources(getContext(), bgimage);
				if (unFocusImg_ != null) {
					unFocusImg_ = Bitmap.createScaledBitmap(unFocusImg_, width_, height_, true);
				}
				
				focusImg_ = Utils.getGrayBitmap(unFocusImg_);
			}
		} else {
			String size = getAttribute("FontSize_");
			if (size == null || size.equals(""))
				size = "15";
			paint.setTextSize(Integer.parseInt(size));
			
			String color = getAttribute("FrontColor_");
			if (color == null || color.equals(""))
				color = "#000000";
			paint.setColor(Color.parseColor(color));
		}
	}
}
