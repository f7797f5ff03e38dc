/*
 * Holds tips for a plot: after the base mouldH, it loads the CSS background-image through
 * Utils.getBitmapFromResources and makes it the view's background only when a bitmap comes back.
 */
package com.zalnolia.tools.ui.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AbsoluteLayout;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

public class LPPlotTipsLayout extends Component {

	/**
	 * The bitmap is kept as a field so that the BitmapDrawable it backs is not tied to a local.
	 */
	Bitmap backgroundBitmap;

	@Override
	public void initRealView(Activity context, String id) {
		super.initRealView(context, id);
		this.realView_ = new MyLPPlotTipsLayout(context, id);
	}

	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		// set background
		this.cssStyle_ = this.cssStyle();

		String backgroundImgUrl = cssStyle_.getProperty("background-image");
		if (backgroundImgUrl != null && !backgroundImgUrl.equals("")) {
			this.backgroundBitmap = Utils.getBitmapFromResources(
					this.getContext(), backgroundImgUrl);
			// If the image cannot be loaded, the view keeps the background it had before.
			if (backgroundBitmap != null) {
				this.realView_.setBackgroundDrawable(new BitmapDrawable(
						this.backgroundBitmap));
			}
		}
	}

	public class MyLPPlotTipsLayout extends AbsoluteLayout implements CompositedComponent {

		public MyLPPlotTipsLayout(Context context, String id) {
			super(context);
		}

		@Override
		public Component composited() {
			return LPPlotTipsLayout.this;
		}

	}
}
