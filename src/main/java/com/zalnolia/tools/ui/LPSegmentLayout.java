/*
 * Holds the segments of one segmented control in a horizontal, centred RadioGroup. addView keeps
 * children ordered by zIndex, and mouldH splits the layout width evenly over segmentList_, gives
 * each segment its index and count, builds its images and hands it the shared list as its
 * siblings.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;

public class LPSegmentLayout extends Component {
	public ArrayList segmentList_ = new ArrayList(2);

	@Override
	public void addView(Component c) {
		if (realView_ == null)
			return;
		MyLPSegmentLayout realView = (MyLPSegmentLayout) realView_;
		// Inserted before the first child with a larger zIndex, so children stay in ascending
		// order and equal values keep insertion order; -1 appends. Children with zIndex 0 and 2
		// and a new one of 1 give an insert index of 1.
		int insertIndex = -1;
		if (c != null && c.realView_ != null) {
			if(TextUtils.isEmpty(c.getPropertyByName("zindex"))){
				c.setPropertyByName("zindex", "0");
			}
			// Removing an existing child first makes re-adding a move rather than a duplicate.
			if (realView.indexOfChild(c.realView_) != -1) {
				realView.removeView(c.realView_);
			}
			for (int i = 0; i < realView.getChildCount(); i++) {
				if (Utils.getIntValue(c.getPropertyByName("zIndex")) < Utils
						.getIntValue(getComponent(realView.getChildAt(i))
								.getPropertyByName("zIndex"))) {
					insertIndex = i;
					break;
				}
			}
			realView.addView(c.realView_, insertIndex);
		}
	}

	@Override
	public void initRealView(Activity activity, String text) {
		this.realView_ = new MyLPSegmentLayout(activity);
	}

	@Override
	public void mouldH() throws Exception {
		int count = segmentList_.size();
		// One LayoutParams object is reused for every segment.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width_,
				height_);
		MyLPSegmentLayout realView = null;
		if (realView_ != null) {
			realView = (MyLPSegmentLayout) this.realView_;
		}
		for (int i = 0; i < count; i++) {
			LPSegment segment = (LPSegment) segmentList_.get(i);
			segment.index = i;
			segment.count = count;
			// Integer division drops the remainder: a width of 301 over 3 segments gives 100 each.
			segment.width_ = width_ / count;
			segment.setSegmentIcon();
			lp.width = segment.width_;
			segment.setLayoutParams(lp);
			segment.siblings = segmentList_;
		}
	}

	public class MyLPSegmentLayout extends RadioGroup implements CompositedComponent {
		public MyLPSegmentLayout(Context context) {
			super(context);
			this.setOrientation(HORIZONTAL);
			this.setGravity(Gravity.CENTER);
		}

		public Component composited() {
			return LPSegmentLayout.this;
		}
	}
}
