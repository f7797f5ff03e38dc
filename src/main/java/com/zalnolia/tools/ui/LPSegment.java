/*
 * Builds a segmented control out of radio buttons whose look comes from one resource image split
 * into checked and unchecked halves. During mouldH each segment leaves its parent and either joins
 * the parent's current segment layout, when their "name" properties match, or starts a new one.
 * The layout then sets index, count, width and the shared siblings list on every member and calls
 * setSegmentIcon. The inner view draws the stretched bitmap, a divider and centred text, and on
 * release checks itself among its siblings and runs its onclick handler. Reads and writes of value
 * and text go to whichever same-named sibling is checked.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.RadioButton;

import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;

public class LPSegment extends Component {
	/**
	 * Position of this segment in its layout, set by LPSegmentLayout.mouldH; index 0 and index
	 * count - 1 choose how the bitmap is stretched and whether a divider is drawn.
	 */
	int index;

	int count;

	final int unselectedTextColor = 0xFF5E5F5E;

	final int selectedTextColor = 0xFFFFFFFF;

	/**
	 * Replaced by the layout's segmentList_ in LPSegmentLayout.mouldH, so every segment of one
	 * layout shares the same list and sees later additions.
	 */
	ArrayList siblings = new ArrayList(2);

	/**
	 * The segment layout this segment was placed in by mouldH.
	 */
	private LPSegmentLayout groupLayout;

	public LPSegment() {
	}

	// Creates a new segment layout in the parent and moves this segment into it.
	private void applyTextStyle() throws Exception {
		// The new layout takes this segment's attributes, properties and CSS, so a later segment
		// compares its name against this one's. The layout must contain this segment in
		// segmentList_ before its mouldH runs, or this segment gets no index, count or width.
		parentComponent_.segmentLayout_ = new LPSegmentLayout();
		parentComponent_.segmentLayout_.initRealView(getActivity(), "");
		parentComponent_.segmentLayout_.setTag("segmentLayout_");
		parentComponent_.segmentLayout_.isAfterBr_ = isAfterBr_;
		parentComponent_.segmentLayout_.attributes_ = attributes_;
		parentComponent_.segmentLayout_.property_ = property_;
		parentComponent_.segmentLayout_.setCssStyle(cssStyle());
		parentComponent_.segmentLayout_.addView(this);
		groupLayout = parentComponent_.segmentLayout_;
		parentComponent_.segmentLayout_.segmentList_.add(this);
		parentComponent_.addView(parentComponent_.segmentLayout_);
		parentComponent_.segmentLayout_.mouldW();
		parentComponent_.segmentLayout_.mouldH();
		parentComponent_.segmentLayout_.adjustXY();
		VWIDGETARRAY.add(parentComponent_.segmentLayout_);
	}

	private void setCheckedState(boolean checked) {
		if (realView_ == null)
			return;
		((MyLPSegment) this.realView_).setChecked(checked);
	}

	// Stretches the bitmap to the given width by repeating edge pixels; the
	// last segment is drawn mirrored.
	Bitmap expandBitmap(Bitmap bitmap, int _width) throws Exception {
		// Each row is rebuilt on its own: oldCounter is reset to the row's first pixel while
		// newCounter only grows. With a row a,b,c,d (w 4) and _width 6, the first segment gets
		// a,b,c,d,d,d, the last gets d,d,d,c,b,a, and a middle one gets d,d,d,d,d,d.
		int rCounter = 0;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] oldPixels = new int[w * h];
		int[] newPixels = new int[_width * h];
		bitmap.getPixels(oldPixels, 0, w, 0, 0, w, h);
		int space = _width - w;
		int oldCounter = 0, newCounter = 0;
		for (int rowCounter = 0; rowCounter < h; rowCounter++) {
			if (rowCounter > 0) {
				oldCounter = rowCounter * w;
			}
			if (this.index == 0) {
				for (rCounter = 0; rCounter < w; rCounter++) {
					newPixels[newCounter] = oldPixels[oldCounter];
					newCounter++;
					oldCounter++;
				}
				// Step back onto the row's last pixel, which fills the remaining width.
				oldCounter--;
				for (rCounter = w; rCounter < _width; rCounter++) {
					newPixels[newCounter] = oldPixels[oldCounter];
					newCounter++;
				}
			} else if (this.index + 1 == this.count) {
				// Moves to the row's last pixel without copying; space copies of it come first,
				// then the row is copied backwards.
				for (rCounter = 0; rCounter < w; rCounter++) {
					oldCounter++;
				}
				oldCounter--;
				for (rCounter = 0; rCounter < space; rCounter++) {
					newPixels[newCounter] = oldPixels[oldCounter];
					newCounter++;
				}
				for (rCounter = space; rCounter < _width; rCounter++) {
					newPixels[newCounter] = oldPixels[oldCounter];
					newCounter++;
					oldCounter--;
				}
			} else {
				for (rCounter = 0; rCounter < w; rCounter++) {
					oldCounter++;
				}
				oldCounter--;
				for (rCounter = 0; rCounter < _width; rCounter++) {
					newPixels[newCounter] = oldPixels[oldCounter];
					newCounter++;
				}
			}
		}
		bitmap = Bitmap.createBitmap(newPixels, _width, h,
				Bitmap.Config.ARGB_8888);
		return bitmap;
	}

	/**
	 * Does nothing; the segment's place comes from the horizontal RadioGroup it is added to.
	 */
	@Override
	public void adjustXY() {
	}

	@Override
	public String getPropertyByName(String name) {
		if (siblings == null || name == null) {
			return super.getPropertyByName(name);
		} else if (name.equals("value") || name.equals("text")) {
			// For value and text the answer comes from the first checked sibling with the same
			// name, or "" when none is checked or the property is absent; the name lookup falls to
			// the last branch, so it does not recurse.
			LPSegment radio = null;
			String currentGroup = getPropertyByName("name");
			for (int i = 0; i < siblings.size(); i++) {
				LPSegment n = (LPSegment) siblings.get(i);
				String _g = n.getPropertyByName("name");
				if (_g != null && _g.equals(currentGroup) && n.isChecked()) {
					radio = n;
					break;
				}
			}
			if (radio != null) {
				String value = (String) radio.property_.get(name);
				return value == null ? "" : value;
			}
			return "";
		} else {
			return super.getPropertyByName(name);
		}
	}

	@Override
	public void initRealView(final Activity activity, String text) {
		this.realView_ = new MyLPSegment(activity, text);
	}

	public boolean isChecked() {
		return this.realView_ != null ? ((MyLPSegment) this.realView_)
				.isChecked() : false;
	}

	@Override
	public void mouldH() throws Exception {
		if (this.realView_ == null)
			return;
		MyLPSegment realView = (MyLPSegment) this.realView_;
		getPaint().setAntiAlias(true);
		if (cssStyle_ != null) {
			String font_size = cssStyle_.getProperty("font-size");
			if (font_size != null && !font_size.equals("")) {
				int _size = Utils.getFontSize(Integer
						.parseInt(fixedPX(font_size)));
				if (_size > 0) {
					getPaint().setTextSize(_size);
				}
			}
			String color = cssStyle_.getProperty("color");
			if (color != null && !color.equals("")) {
				int _color = Utils.getColorValue(color);
				getPaint().setColor(_color);
			}
		}
		// Runs only while the view is outside a segment layout, so a repeated mouldH neither
		// regroups nor resets the checked state.
		if (!(realView.getParent() instanceof LPSegmentLayout.MyLPSegmentLayout)) {
			if (parentComponent_ != null) {
				parentComponent_.removeView(this);
				if (this instanceof LPSegment) {
					if (parentComponent_.segmentLayout_ == null) {
						applyTextStyle();
					} else {
						String currentRG = this.getPropertyByName("name");
						String preRG = parentComponent_.segmentLayout_
								.getPropertyByName("name");
						// If either name is null, neither branch matches and the segment is
						// removed from its parent without joining a layout.
						if (preRG != null && currentRG != null
								&& preRG.equals(currentRG)) {
							parentComponent_.segmentLayout_.segmentList_
									.add(this);
							parentComponent_.segmentLayout_.addView(this);
							groupLayout = parentComponent_.segmentLayout_;
							// Re-moulding the layout recomputes index, count and width for every
							// segment, the new one included.
							parentComponent_.segmentLayout_.mouldH();
						} else if (preRG != null && currentRG != null
								&& !preRG.equals(currentRG)) {
							applyTextStyle();
						}
					}
				}
			}
			// The initial state comes from the "checked" property being exactly "checked".
			if (this.getPropertyByName("checked").equals("checked")) {
				setCheckedState(true);
			} else {
				setCheckedState(false);
			}
		}
	}

	/**
	 * Checks this segment and unchecks every other sibling, whatever its name.
	 */
	public void setCheckedManually() {
		for (int i = 0; i < siblings.size(); i++) {
			LPSegment segment = (LPSegment) siblings.get(i);
			if (segment == this) {
				segment.setCheckedState(true);
			} else {
				segment.setCheckedState(false);
			}
		}
	}

	/**
	 * Only the first checked sibling with the same name is written; nothing changes if none is
	 * checked.
	 */
	public void setPropertyByNameToCheckedItem(String name, String value) {
		if (siblings == null || name == null || name.equals("")) {
			return;
		}
		String currentRG = getPropertyByName("name");
		for (int i = 0; i < siblings.size(); i++) {
			LPSegment segment = (LPSegment) siblings.get(i);
			String _g = segment.getPropertyByName("name");
			if (_g != null && _g.equals(currentRG) && segment.isChecked()) {
				segment.property_.put(name, value);
				break;
			}
		}
	}

	public void setSegmentIcon() {
		Bitmap buttonIcon = Utils.getBitmapFromResources(getActivity(),
				"segment_radio_all");
		if (buttonIcon != null) {
			// The checked image is the left half of the resource; the unchecked crop starts one
			// column past the middle and is one column narrower. For a 40 pixel wide resource,
			// columns 0 to 19 become the checked image and 21 to 39 the unchecked one.
			focusImg_ = Bitmap.createBitmap(buttonIcon, 0, 0,
					buttonIcon.getWidth() >> 1, buttonIcon.getHeight());
			unFocusImg_ = Bitmap.createBitmap(buttonIcon,
					(buttonIcon.getWidth() >> 1) + 1, 0,
					(buttonIcon.getWidth() >> 1) - 1, buttonIcon.getHeight());
		}
		if (buttonIcon != null && !buttonIcon.isRecycled()) {
			buttonIcon.recycle();
		}
		try {
			// Unset sizes fall back to the default size, then to the checked image's own size.
			if (width_ <= 0) {
				width_ = getAcquiescentWidth();
				if (width_ <= 0) {
					width_ = focusImg_.getWidth();
				}
			}
			if (height_ <= 0) {
				height_ = getAcquiescentHeight();
				if (height_ <= 0) {
					height_ = focusImg_.getHeight();
				}
			}
			// Each image is first stretched to the segment width by expandBitmap, then scaled to
			// the final width and height.
			focusImg_ = expandBitmap(focusImg_, width_);
			focusImg_ = Bitmap.createScaledBitmap(focusImg_, width_, height_,
					true);
			unFocusImg_ = expandBitmap(unFocusImg_, width_);
			unFocusImg_ = Bitmap.createScaledBitmap(unFocusImg_, width_,
					height_, true);
		} catch (Exception err) {
			Utils.printOutToConsole(err.getMessage());
		}
	}

	public class MyLPSegment extends RadioButton implements CompositedComponent {
		public MyLPSegment(final Context context, String text) {
			super(context);
			setText(text);
		}

		public Component composited() {
			return LPSegment.this;
		}

		/**
		 * Draws everything itself, without the RadioButton's own drawing.
		 */
		protected void onDraw(android.graphics.Canvas canvas) {
			android.graphics.Paint paint = getPaint();
			if (isChecked()) {
				canvas.drawBitmap(focusImg_, 0, 0, paint);
			} else {
				canvas.drawBitmap(unFocusImg_, 0, 0, paint);
			}
			// A 2 pixel gray divider at the right edge is drawn for every segment but the last.
			paint.setColor(Color.GRAY);
			paint.setStrokeWidth(2);
			if (index == 0) {
				canvas.drawLine(width_, 0, width_, height_, paint);
			} else if (index + 1 != count) {
				canvas.drawLine(width_, 0, width_, height_, paint);
			}
			// Non-empty text takes priority over value.
			String text = null;
			if (property_.get("text") != null
					&& !((String) property_.get("text")).equals("")) {
				text = ((String) property_.get("text")).toString();
			} else {
				text = (String) property_.get("value");
			}
			if (text != null) {
				// Text is centred horizontally with its baseline near mid-height: a height of 40
				// and text size 16 give drawY = (56 >> 1) - 2 = 26.
				int drawX = (this.getWidth() - (int) paint.measureText(text)) >> 1;
				int drawY = ((this.getHeight()
						+ (int) paint.getTextSize()) >> 1) - 2;
				if (isChecked()) {
					paint.setColor(selectedTextColor);
				} else {
					paint.setColor(unselectedTextColor);
				}
				canvas.drawText(text, drawX, drawY, paint);
			}
		}

		public boolean onTouchEvent(MotionEvent ev) {
			boolean returnValue = false;
			// Falls back to the parent's current layout when this segment never recorded one.
			LPSegmentLayout layout = groupLayout != null ? groupLayout
					: parentComponent_.segmentLayout_;
			// A disabled layout gets plain RadioButton touch handling.
			if (!layout.isEnable()) {
				returnValue = super.onTouchEvent(ev);
			} else {
				switch (ev.getAction()) {
				default:
					returnValue = super.onTouchEvent(ev);
					break;
				case android.view.MotionEvent.ACTION_DOWN:
					// Consuming the press makes sure the release is delivered here.
					returnValue = true;
					break;
				case android.view.MotionEvent.ACTION_UP:
					// The selection changes before the onclick script runs, so the handler sees
					// the new checked segment.
					setCheckedManually();
					returnValue = onClick((String) composited().property_
							.get("onclick"));
					break;
				}
			}
			return returnValue;
		}
	}
}
