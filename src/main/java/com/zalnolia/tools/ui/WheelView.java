/*
 * Draws a picker of adapter strings centred on currentItem_ and shifted by scrollingOffset_, with
 * extra rows above and below. Touch events go to a gesture detector, and both its listener and an
 * animation handler are built with this view. They drive scrolling through the static accessors:
 * doScroll turns accumulated pixels into item changes, justify snaps to a whole item with the
 * Scroller and message 1, and finishScrolling ends the scroll. Changing listeners hear about each
 * change of the current item. Scroll listeners get one started call and one finished call around
 * each scroll, guarded by isScrollingPerformed_.
 */
package com.zalnolia.tools.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import unnamed.WheelScrollHandler;
import unnamed.WheelViewGestureListener;

/**
 * 滚轮选择控件: 当前项居中高亮, 上下各显示 visibleItems_/2 项, 拖动/甩动滚动, 停止后对齐到整项.
 * scrollingOffset_ 为当前项偏离中心的像素 (正值 = 内容下移, 即向前一项).
 */
public class WheelView extends View {

	/** 对齐动画时长(ms) */
	private static final int SCROLL_DURATION = 400;
	/** 默认字号(缩放前) */
	private static final int TEXT_SIZE = 24;
	/**
	 * ARGB colours: opaque black for the centre item, opaque grey for the others.
	 */
	private static final int VALUE_COLOR = 0xFF000000;
	private static final int ITEMS_COLOR = 0xFF888888;

	private WheelAdapter adapter_;
	private int currentItem_;
	/**
	 * Sets the measured height as well, as visibleItems_ times itemHeight_.
	 */
	private int visibleItems_ = 5;
	private int textSize_;
	/**
	 * Worked example: with a text size of 24 px, each item is 48 px tall.
	 */
	private int itemHeight_;
	/** 循环滚动 */
	public boolean isCyclic;

	private boolean isScrollingPerformed_;
	private int scrollingOffset_;
	/**
	 * Reset to 0 whenever a new Scroller run starts from y 0.
	 */
	private int lastScrollY_;

	private GestureDetector gestureDetector_;
	private Scroller scroller_;
	private Handler animationHandler_;
	private Paint paint_;
	/** 中间选中框 */
	protected Drawable centerDrawable_;

	private List<OnWheelChangedListener> changingListeners_ = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners_ = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		super(context);
		gestureDetector_ = new GestureDetector(context, new WheelViewGestureListener(this));
		// With long press off, holding a finger still and then dragging still produces scroll
		// events.
		gestureDetector_.setIsLongpressEnabled(false);
		scroller_ = new Scroller(context, new DecelerateInterpolator());
		animationHandler_ = new WheelScrollHandler(this);
		paint_ = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint_.setTextAlign(Paint.Align.CENTER);
		setTextSize(Utils.getScaledValueY(TEXT_SIZE));
		// When wheel_val is not found, valId is 0, so centerDrawable_ stays null and onDraw skips
		// the highlight.
		setBackgroundResource(Utils.getResourcesId(context, "wheel_bg", "drawable"));
		int valId = Utils.getResourcesId(context, "wheel_val", "drawable");
		if (valId != 0)
			centerDrawable_ = getResources().getDrawable(valId);
	}

	/** 字号(像素); 每项高度为两倍字号 */
	protected void setTextSize(int size) {
		textSize_ = size;
		itemHeight_ = size * 2;
		paint_.setTextSize(size);
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return adapter_;
	}

	public void setAdapter(WheelAdapter adapter) {
		adapter_ = adapter;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems_ = count;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners_.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners_.add(listener);
	}

	public int getCurrentItem() {
		return currentItem_;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * 设置当前项; 超出范围时循环滚轮取模, 否则忽略. animated 时滚动过去, 结束后通知滚动监听器.
	 */
	public void setCurrentItem(int index, boolean animated) {
		if (adapter_ == null || adapter_.getItemsCount() == 0)
			return;
		int count = adapter_.getItemsCount();
		if (index < 0 || index >= count) {
			if (!isCyclic)
				return;
			// Wraps both ways: with 10 items, -1 becomes 9 and 12 becomes 2.
			index = ((index % count) + count) % count;
		}
		if (animated) {
			// The scroll runs through the handler: the total of its steps is -distance, so
			// scrolling "index - currentItem" items forward lands on index.
			scroller_.forceFinished(true);
			lastScrollY_ = 0;
			// Going from item 2 to item 5 with 48 px items starts a scroll of 144 px.
			scroller_.startScroll(0, 0, 0, (index - currentItem_) * itemHeight_, SCROLL_DURATION);
			// Message 0 starts the handler stepping through this scroll.
			setNextMessage(0);
			startScrolling();
		} else if (index != currentItem_) {
			// A jump lands exactly centred, so any leftover drag offset is cleared.
			scrollingOffset_ = 0;
			int old = currentItem_;
			currentItem_ = index;
			for (OnWheelChangedListener listener : changingListeners_)
				listener.onChanged(this, old, currentItem_);
			invalidate();
		}
	}

	/** 结束一次滚动: 通知滚动监听器(每次手势一次) */
	public void finishScrolling() {
		if (isScrollingPerformed_) {
			for (OnWheelScrollListener listener : scrollingListeners_)
				listener.onScrollingFinished(this);
			isScrollingPerformed_ = false;
		}
		invalidate();
	}

	private void startScrolling() {
		if (!isScrollingPerformed_) {
			isScrollingPerformed_ = true;
			for (OnWheelScrollListener listener : scrollingListeners_)
				listener.onScrollingStarted(this);
		}
	}

	private void setNextMessage(int what) {
		// Clears first, so that only one step of either kind is ever pending.
		clearMessages();
		animationHandler_.sendEmptyMessage(what);
	}

	private void clearMessages() {
		// Only two message kinds are used: 0 by the animated setCurrentItem and 1 by justify.
		animationHandler_.removeMessages(0);
		animationHandler_.removeMessages(1);
	}

	/**
	 * 滚动 delta 像素: 每满一项高度换成一次当前项变化 (循环时取模, 否则限制在首尾, 多出的偏移留给 justify 回弹).
	 */
	private void doScroll(int delta) {
		int items = adapter_ == null ? 0 : adapter_.getItemsCount();
		if (items == 0)
			return;
		scrollingOffset_ += delta;
		// Integer division truncates toward zero. With 48 px items, an offset of 100 gives count 2
		// and leaves 4; an offset of -50 gives count -1 (the next item) and leaves -2.
		int count = scrollingOffset_ / itemHeight_;
		int pos = currentItem_ - count;
		if (isCyclic) {
			pos = ((pos % items) + items) % items;
		} else if (pos < 0) {
			// At an end, count becomes the number of items actually moved, so the rest stays in
			// the offset for justify. From item 1, offset 150 gives count 1 and leaves 102.
			count = currentItem_;
			pos = 0;
		} else if (pos >= items) {
			count = currentItem_ - items + 1;
			pos = items - 1;
		}
		// Saved because setCurrentItem(pos, false) resets scrollingOffset_ to 0.
		int offset = scrollingOffset_;
		if (pos != currentItem_)
			setCurrentItem(pos, false);
		else
			invalidate();
		scrollingOffset_ = offset - count * itemHeight_;
	}

	/** 对齐到最近的整项, 结束后 finishScrolling */
	private void justify() {
		if (adapter_ == null)
			return;
		lastScrollY_ = 0;
		int offset = scrollingOffset_;
		// A positive offset shows the previous item moving toward the centre, and that only counts
		// when a previous item exists; a negative offset needs a next item.
		boolean canMove = offset > 0 ? currentItem_ > 0 : currentItem_ < adapter_.getItemsCount() - 1;
		// Past half an item, the snap goes on to the neighbour. With 48 px items, an offset of 30
		// becomes -18; the steps then add +18, reaching a whole item, so the wheel lands on the
		// previous item.
		if ((isCyclic || canMove) && Math.abs(offset) > itemHeight_ / 2)
			offset += offset < 0 ? itemHeight_ : -itemHeight_;
		// An offset within 1 px counts as aligned, so listeners are told at once.
		if (Math.abs(offset) > 1) {
			scroller_.startScroll(0, 0, 0, offset, SCROLL_DURATION);
			setNextMessage(1);
		} else {
			finishScrolling();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			int maxLength = adapter_ == null ? 0 : adapter_.getMaximumLength();
			// Estimates the widest item as getMaximumLength times the width of "0", plus two item
			// heights of margin; with no adapter it allows for one character.
			int wanted = (int) (Math.max(maxLength, 1) * paint_.measureText("0")) + 2 * itemHeight_;
			wanted = Math.max(wanted, getSuggestedMinimumWidth());
			// AT_MOST caps the estimate at the offered size, while UNSPECIFIED takes the estimate
			// itself.
			width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(wanted, width) : wanted;
		}
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			int wanted = visibleItems_ * itemHeight_ + getPaddingTop() + getPaddingBottom();
			height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int centerY = getHeight() / 2;
		if (adapter_ != null && adapter_.getItemsCount() > 0) {
			int items = adapter_.getItemsCount();
			Paint.FontMetrics fm = paint_.getFontMetrics();
			// The ascent is negative, so this shifts the baseline to put the middle of the glyphs
			// on y.
			float textOffset = -(fm.ascent + fm.descent) / 2;
			// One row beyond the visible half is drawn so that items sliding in at the edges
			// appear; with 5 visible items, i runs from -3 to 3.
			int half = visibleItems_ / 2 + 1;
			for (int i = -half; i <= half; i++) {
				int index = currentItem_ + i;
				if (isCyclic)
					index = ((index % items) + items) % items;
				else if (index < 0 || index >= items)
					continue;
				String text = adapter_.getItem(index);
				if (text == null)
					continue;
				int y = centerY + i * itemHeight_ + scrollingOffset_;
				paint_.setColor(i == 0 ? VALUE_COLOR : ITEMS_COLOR);
				canvas.drawText(text, getWidth() / 2f, y + textOffset, paint_);
			}
		}
		if (centerDrawable_ != null) {
			// The highlight is one item tall and centred on the middle of the view.
			centerDrawable_.setBounds(0, centerY - itemHeight_ / 2, getWidth(), centerY + itemHeight_ / 2);
			centerDrawable_.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter_ == null)
			return true;
		// An up event that the detector does not consume starts the snap to a whole item.
		if (!gestureDetector_.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP)
			justify();
		// Always returning true keeps the view receiving the rest of the gesture after
		// ACTION_DOWN.
		return true;
	}

	// 供 unnamed.WheelViewGestureListener / WheelScrollHandler 使用

	public static boolean isScrolling(WheelView w) {
		return w.isScrollingPerformed_;
	}

	public static Scroller getScroller(WheelView w) {
		return w.scroller_;
	}

	public static void clearMessages(WheelView w) {
		w.clearMessages();
	}

	public static void setLastScrollY(WheelView w, int y) {
		w.lastScrollY_ = y;
	}

	public static int getLastScrollY(WheelView w) {
		return w.lastScrollY_;
	}

	public static int getCurrentItem(WheelView w) {
		return w.currentItem_;
	}

	public static int getItemHeight(WheelView w) {
		return w.itemHeight_;
	}

	public static int getScrollingOffset(WheelView w) {
		return w.scrollingOffset_;
	}

	public static WheelAdapter getAdapter(WheelView w) {
		return w.adapter_;
	}

	public static void setNextMessage(WheelView w, int what) {
		w.setNextMessage(what);
	}

	public static void startScrolling(WheelView w) {
		w.startScrolling();
	}

	public static void doScroll(WheelView w, int delta) {
		w.doScroll(delta);
	}

	public static Handler getAnimationHandler(WheelView w) {
		return w.animationHandler_;
	}

	public static void justify(WheelView w) {
		w.justify();
	}
}
