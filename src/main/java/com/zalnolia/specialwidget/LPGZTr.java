/*
 * Makes a table row that turns grey for 200 ms when clicked. It sends the row's onclick reference
 * either to a named dropdown or date field inside its cells, or to the base click handling.
 * onClick first checks the static, shared ConfigManager.isTrClicking flag, then a one-second
 * per-row debounce. It holds that flag while a click is in progress, and a delayed Runnable clears
 * it, or the catch block does if the click fails. MYLPGZTr is the drawn view and paints the
 * highlight from isClicked, while adjustXY moves cell contents after the base layout.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.widget.AbsoluteLayout;

import com.dalvanor.sme.CGBUtils;
import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPLayout;
import com.zalnolia.tools.utils.Utils;

/**
 * LPGZTr<br>实现了onclick方法</br>
 */
public class LPGZTr extends LPLayout {
	private boolean isClicked = false; // 点击状态
	private Handler handler = null; // 改变背景色
	/**
	 * Set on every click that gets past the shared flag, accepted or dropped, so a click within
	 * 1000 ms of the previous one is ignored.
	 */
	public long lastTime; // 上次点击时间 双击时不执行
	private Runnable runnable = null; // 改变背景色
	/**
	 * Set when the view is constructed and handed to the date dialog in onClick.
	 */
	private Activity activity_ = null;

	@Override
	public void initRealView(Activity tc, String nodeValue) {
		realView_ = new MYLPGZTr(tc);
	}

	public class MYLPGZTr extends MyLPLayout {
		public MYLPGZTr(Context context) {
			super(context);
			activity_ = (Activity) context;
		}

		@Override
		public Component composited() {
			return LPGZTr.this;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// The fill is drawn after the base drawing; the transparent branch draws nothing under
			// the default blend mode.
			if (isClicked) {
				canvas.drawColor(Color.parseColor("#C5C5C5")); // 背景色
			} else if (!isClicked) {
				canvas.drawColor(Color.TRANSPARENT);
			}
		}
	}

	@Override
	public boolean onClick(final String ref) {
		// The flag is static, so while any row's click is pending every row ignores clicks; it is
		// checked before the debounce, so a blocked click does not move lastTime.
		if (ConfigManager.isTrClicking) { // 屏蔽不需要处理的点击事件
			return false;
		}

		// 屏蔽不必要的双击点击操作
		long currentTime = System.currentTimeMillis();
		long timedifference = currentTime - lastTime;
		// A negative difference means the clock went back, and the click is accepted. Example:
		// clicks at 5000 and 5600 differ by 600, so the second is dropped and lastTime becomes
		// 5600.
		if (timedifference < 0) {
			lastTime = currentTime;
		} else if (timedifference < 1000) {
			lastTime = currentTime;
			return false;
		} else {
			lastTime = currentTime;
		}
		// 如果ref包含cusv_select://表示点击的是对应控件名称的下拉框或者日期框
		if (ref.contains("cusv_select://")) {
			String selectID = ref.replace("cusv_select://", "");
			for (int i = 0; i < childrenList_.size(); i++) {
				Component component = (Component) childrenList_.get(i);
				for (int j = 0; j < component.childrenList_.size(); j++) {
					Component comp = (Component) component.childrenList_.get(j);
					String name_ = comp.getPropertyByName("name");
					if (name_ != null && name_.equals(selectID)) {
						if (comp instanceof Select) {
							Select.MySelect ms = (Select.MySelect) comp.realView_;
							ms.showSelect();
						} else if (comp instanceof LPTextFieldView
								&& ((LPTextFieldView) comp).isDate_) {
							LPTextFieldView.MyLPTextFieldView lpTextFieldView = (LPTextFieldView.MyLPTextFieldView) comp.realView_;
							lpTextFieldView.onCreateSelectDialog(activity_);
						}
					}
				}
			}
			return true;

		}
		// An empty reference returns true with no highlight and no base click.
		if (ref == null || ref.equals("")) {
			return true;
		}

		ConfigManager.isTrClicking = true; // 点击事件不重复
		isClicked = true;
		invalidate();
		// The Runnable and Handler are made once and reused, so removeCallbacks finds the same
		// instance and only one reset is ever pending; each new click restarts the 200 ms timer.
		if (runnable == null) {
			runnable = new Runnable() {

				@Override
				public void run() {
					isClicked = false;
					invalidate();
					ConfigManager.isTrClicking = false;
				}
			};
		}
		if (handler == null) {
			// Bound to the looper of the thread making the first click.
			handler = new Handler();
		}
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 200);
		try {
			return super.onClick(ref);
		} catch (Exception e) {
			Utils.printException(e);
			ConfigManager.isTrClicking = false;
		}
		return true;
	}

	/**
	 * After the base layout, vertically centres each cell child whose valign is middle: y =
	 * (cellHeight - childHeight) >> 1, e.g. (50 - 30) >> 1 = 10.
	 */
	@Override
	public void adjustXY() {
		super.adjustXY();
		for (int i = 0; i < getChildCount(); i++) {
			Component tdComponent = getCompChildAt(i);
			for (int k = 0; k < tdComponent.getChildCount(); k++) {
				Component tdChild = tdComponent.getChildAt(k);
				String valign = tdChild.getPropertyByName("valign");
				if (valign != null && "middle".equals(valign)) {
					AbsoluteLayout.LayoutParams tdChildlp = (AbsoluteLayout.LayoutParams) tdChild
							.getLayoutParams();
					tdChildlp.y = tdComponent.getLayoutParams().height
							- tdChild.height_ >> 1;
					tdChild.setLayoutParams(tdChildlp);
				}
				// td里面的input text border为0的向下平移2像素
				if (tdChild instanceof LPTextFieldView) {
					// A text field with borderStyle_ -1 moves down a further scaled 2 px, added on
					// top of any centring above.
					if (((LPTextFieldView) tdChild).borderStyle_ == -1) {
						AbsoluteLayout.LayoutParams tdChildlp = (AbsoluteLayout.LayoutParams) tdChild
								.getLayoutParams();
						tdChildlp.y += CGBUtils.getScaledValue(2.0F);
						tdChild.setLayoutParams(tdChildlp);
					}
				}
			}
		}
	}
}
