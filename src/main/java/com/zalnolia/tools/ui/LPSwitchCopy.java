/*
 * Implements an on/off switch whose view draws one of two scaled bitmaps and flips state on a tap.
 * In mouldH the "checked" property picks the initial state, and the "value" property is stored
 * under that state's key. applyCssProperty then passes it to the previous sibling if that sibling
 * has the same "name", and this switch is removed from the layout. A tap flips checkedState and
 * copies the stored value for the new state into "value". Every other switch sharing the name is
 * set to the opposite state and has its onclick swapped with this one. stateValues only exists
 * once initRealView has built MyLPSwitch, so that must run before mouldH.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.zalnolia.tools.utils.Utils;

import java.util.HashMap;

public class LPSwitchCopy extends Component {
	/**
	 * Read by onDraw and flipped by setChecked; applyTextStyle also writes it on other switches in
	 * the same group.
	 */
	private boolean checkedState;
	private HashMap stateValues; // 以"true"/"false"为键存储对应的属性值
	/**
	 * onDraw draws nothing until both bitmaps are set; setSwitchIcons rescales them to width_ by
	 * height_.
	 */
	public Bitmap checkedBg_, unCheckedBg_;

	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		String value = (String) property_.get("checked");
		// A missing value, or anything other than "checked" in any letter case, counts as
		// unchecked, and the property is then rewritten as "false".
		if (value == null || !value.equalsIgnoreCase("checked")) {
			stateValues.put("false", getPropertyByName("value"));
			checkedState = false;
			applyCssProperty("false", getPropertyByName("value"));
			this.setPropertyByName("checked", "false");
		} else {
			stateValues.put("true", getPropertyByName("value"));
			checkedState = true;
			applyCssProperty("true", getPropertyByName("value"));
		}
		setSwitchIcons();
	}

	@Override
	public void initRealView(Activity activity, String title) {
		realView_ = new MyLPSwitch(activity);
	}

	public class MyLPSwitch extends View implements CompositedComponent {
		@Override
		public Component composited() {
			return LPSwitchCopy.this;
		}

		public MyLPSwitch(Context context) {
			super(context);
			// mouldH writes into this map, so mouldH throws NullPointerException if it runs before
			// initRealView has built this view.
			stateValues = new HashMap();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (unCheckedBg_ == null || checkedBg_ == null) {
				return;
			}
			if (!checkedState) {
				canvas.drawBitmap(unCheckedBg_, 0, 0, getPaint());
			} else {
				canvas.drawBitmap(checkedBg_, 0, 0, getPaint());
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean rn = false;
			// A disabled switch falls straight through to View handling and is never toggled.
			if (!isEnable()) {
				return super.onTouchEvent(event);
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				xDown_ = event.getX();
				yDown_ = event.getY();
				// Returning true here keeps this view receiving the later UP event for the
				// gesture.
				return true;
			case MotionEvent.ACTION_UP:
				long cuurentTime = System.currentTimeMillis();
				long abs = cuurentTime - LASTCLICKTIME;
				// 如果上次点击时间大于本次点击时间则直接赋值相当于回退为第一次点击
				if (abs < 0) {
					LASTCLICKTIME = cuurentTime;
				}
				// 点击间隔小于jetLag_，直接返回不处理接下来的点击链接或者结果
				else if (abs < jetLag_) {
					LASTCLICKTIME = cuurentTime;
					return rn;
				}
				LASTCLICKTIME = cuurentTime;
				xUp_ = (int) event.getX();
				yUp_ = (int) event.getY();
				// A finger that moves more than offset_ on either axis is a drag, not a tap; with
				// offset_ 10, a DOWN at x 5 and an UP at x 20 differ by 15, so nothing is toggled.
				if (Math.abs(xUp_ - xDown_) > offset_
						|| Math.abs(yUp_ - yDown_) > offset_) {
					return rn;
				}
				// The toggle runs before onclick so the handler already sees the new "checked" and
				// "value".
				setChecked();
				onClick((String) composited().property_.get("onclick"));
				break;
			}
			return super.onTouchEvent(event);
		}
	}

	protected void setChecked() {
		if (checkedState) {
			checkedState = false;
		} else {
			checkedState = true;
		}
		// If no value was stored for the new state, HashMap.get returns null and "value" is set to
		// null.
		if (checkedState) {
			this.setPropertyByName("checked", "true");
			this.setPropertyByName("value", stateValues.get("true"));
		} else {
			this.setPropertyByName("checked", "false");
			this.setPropertyByName("value", stateValues.get("false"));
		}
		applyTextStyle();
		realView_.postInvalidate();
	}

	private void applyTextStyle() {
		// Scans every registered widget. Each other switch with the same name (letter case
		// ignored) is forced to the opposite of this switch's new state.
		int size = VWIDGETARRAY.size();
		for (int i = 0; i < size; i++) {
			Object obj = VWIDGETARRAY.get(i);
			if (obj == null || !(obj instanceof Component)) {
				continue;
			}
			Component component = (Component) obj;
			String groupName = getPropertyByName("name");
			if (groupName.equalsIgnoreCase(((Component) component)
					.getPropertyByName("name"))
					&& component instanceof LPSwitchCopy && component != this) {
				if (checkedState) {
					component.setPropertyByName("checked", "false");
					((LPSwitchCopy) component).checkedState = false;
				} else {
					component.setPropertyByName("checked", "true");
					((LPSwitchCopy) component).checkedState = true;
				}
				// 获取点击事件并转换
				String onClickHref = getPropertyByName("onclick");
				this.setPropertyByName("onclick",
						component.getPropertyByName("onclick"));
				component.setPropertyByName("onclick", onClickHref);
			}
		}
	}

	/**
	 * 将该选项的属性值存入同组的前一个选项中，并从布局中移除当前选项
	 */
	private void applyCssProperty(String key, String value) {
		if (getParent() == null) {
			return;
		}
		// indexOfChild gives -1 when this view is absent, so i is -2 in that case and -1 when this
		// view is first; both skip the merge.
		int i = ((LPLayout) getParent()).indexOfChild(realView_) - 1;
		if (i > -1) {
			Component component = (Component) ((LPLayout) getParent())
					.getChildAt(i);
			String groupName = getPropertyByName("name");
			if (groupName.equalsIgnoreCase(((Component) component)
					.getPropertyByName("name"))
					&& component instanceof LPSwitchCopy) {
				((LPSwitchCopy) component).stateValues.put(key, value);
				((LPLayout) getParent()).removeView(this);
			}
		}
	}

	public boolean isChecked() {
		return checkedState;
	}

	public void setSwitchIcons() {
		// Bitmaps are loaded from resources only when one is missing and a context exists, but
		// both are rescaled on every call so they follow the current width_ and height_.
		if (null != realView_) {
			if ((checkedBg_ == null || unCheckedBg_ == null)
					&& getContext() != null) {
				checkedBg_ = Utils.getBitmapFromResources(getContext(),
						"switchyes.png");
				unCheckedBg_ = Utils.getBitmapFromResources(getContext(),
						"switchno.png");
			}
			if (checkedBg_ != null && unCheckedBg_ != null) {
				checkedBg_ = Bitmap.createScaledBitmap(checkedBg_, width_,
						height_, true);
				unCheckedBg_ = Bitmap.createScaledBitmap(unCheckedBg_, width_,
						height_, true);
			}
		}
		realView_.postInvalidate();
	}
}
