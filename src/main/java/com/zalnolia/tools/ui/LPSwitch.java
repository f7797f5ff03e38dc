/*
 * Makes one segment of a segmented switch out of a RadioButton. Children of the same parent whose
 * "name" property matches this one form a group. mouldH finds this segment's position and the
 * group size, gives each segment an equal part of the width at its position, looks up the four
 * background drawables, and sets the first checked state from whether a "checked" property is
 * present. Releasing a touch marks the segment checked and returns its onclick script's result.
 * Checked changes always run on the UI thread.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.RadioButton;

import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import unnamed.SwitchCheckRunnable;

public class LPSwitch extends Component {

	public class MyLPSwitch extends RadioButton implements CompositedComponent {

		public MyLPSwitch(Context context) {
			super(context);
		}

		public Component composited() {
			return LPSwitch.this;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			Paint paint = this.getPaint();
			if (this.isChecked()) {
				if (index == 0){
					setBackgroundResource(onBgRes);
				} else{
					setBackgroundResource(offBgRes);
				}
				paint.setStrokeWidth(5);
				if (index == 0) {
					paint.setColor(whiteColor);
					canvas.drawLine(this.getWidth() / 2, this.getHeight() / 4, this.getWidth() / 2, this.getHeight()* 3 / 4, paint);
				} else {
					paint.setColor(blackColor);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, this.getHeight() / 4, paint);
				}
			} else {
				if (index == 0){
					setBackgroundResource(leftBgRes);
				} else{
					setBackgroundResource(rightBgRes);
				}
			}
		}

		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A press is handled with no action, a release returns the onclick result, and other
			// actions go to RadioButton.
			boolean consumed = true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				LPSwitch.this.setCheckedManually(true);
				consumed = onClick((String)this.composited().property_.get("onclick"));
				break;
			default:
				consumed = super.onTouchEvent(event);
			}
			return consumed;
		}

	}

	/**
	 * Drawable ids looked up by applyTextStyle during mouldH; they stay 0 until then.
	 */
	private int leftBgRes, rightBgRes, onBgRes, offBgRes;
	private void applyTextStyle() {
		leftBgRes = Utils.getResourcesId(getActivity(), "switchleft_bg", "drawable");
		rightBgRes = Utils.getResourcesId(getActivity(), "switchright_bg", "drawable");
		onBgRes = Utils.getResourcesId(getActivity(), "switchon_bg", "drawable");
		offBgRes = Utils.getResourcesId(getActivity(), "switchoff_bg", "drawable");
	}
	@Override
	public void initRealView(final Activity activity , String pageId) {
		super.initRealView(activity, pageId);
		realView_ = new MyLPSwitch(activity);
	}
	
	final int blackColor = Color.BLACK;
	final int whiteColor = Color.WHITE;
	
	/**
	 * Position of this segment in its group; count below is the group size.
	 */
	int index;
	int count;
	public List options;
	/**
	 * 1. setSize<br>
	 * 2. set StartX<br>
	 */
	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams)getLayoutParams();
		width_ = layout.width;
		height_ = layout.height;
		
		// If name is null, no other child matches, but the component == this check still adds this
		// segment, so it forms a group of one. The group keeps the parent's child order.
		String name = (String)property_.get("name");
		Component parent = getParent();
		int len = parent.childrenList_.size();
		options = new ArrayList();
		int in = 0;
		for (int i = 0; i < len; i++) {
			Component component = (Component)parent.childrenList_.get(i);
			String plName = (String)component.property_.get("name");
			if ((plName != null && plName.equals(name)) || component == this) {
				options.add(component);
				if (component == this) {
					index = in;
				}
				in++;
			}
		}
		count = in;
		// Each segment gets an equal share of the width, placed by its position: for a width of
		// 300 and 3 segments, segment 2 sits at x=200 with width 100. This segment always counts
		// itself, so count is at least one.
		width_ /= count;
		layout.width = width_;
		layout.x = index * width_;
		setLayoutParams(layout);
		applyTextStyle();
		
		// Any value of "checked", even an empty one, makes the segment start checked.
		String attr = (String)property_.get("checked");
		if (attr != null) {
			setCheckedManually(true);
		} else {
			setCheckedManually(false);
		}
	}
	
	
	public void setCheckedManually(boolean value) {
	    // Hands this switch and the value to a SwitchCheckRunnable on the UI thread, so this can
	    // be called from a background thread; on the UI thread it runs at once.
	    this.getActivity().runOnUiThread(new SwitchCheckRunnable(this,value));
	}

}
