/*
 * Draws an HTML text view either as a moving string, when the "loop" property is "true", or as the
 * pre-split lines in stringArr_. Those lines are laid out from the top with scaled spacing.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;

import com.dalvanor.sme.CGBUtils;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPHtmlText;
import com.zalnolia.tools.utils.Utils;

public class LPGZHtmlText extends LPHtmlText {

	@Override
	public void initRealView(Activity activity, String arg1) {
		realView_ = new MyLPGZHtmText(activity, arg1);
	}

	public class MyLPGZHtmText extends MyLPHtmlText {

		public MyLPGZHtmText(Context arg0, String arg1) {
			super(arg0, arg1);

		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (getPropertyByName("loop").toString().equalsIgnoreCase("true")) {
				drawMoveStr(this, canvas, getWidth(), getPaint(), (String) getText(), 0,
						(int) ((getHeight() + getPaint().getTextSize())) >> 1);
			} else {
				paint_ = getPaint();
				paint_.setAntiAlias(true);
				// The step sy is three quarters of the text size and is taken before the CSS
				// font-size below is applied. A size of 20 gives sy 15.
				int sy = (int) (paint_.getTextSize() * 3) >> 2;

				if (stringArr_ == null) {
					// 如果没有能处理的字符串直接跳过
					return;
				}
				int lines = stringArr_.length;
				float y = sy;
				if (lines == 1) {
					// Addition binds before the shift, so a single line is centred. For example,
					// height 40 with sy 15 puts the baseline at (40 + 15) >> 1 = 27.
					sy = getHeight() + sy >> 1;
					y = sy;

				} else {
					y += Utils.getScaledValueY(2.0f);
				}

				// A font-size that does not parse is logged, and the paint keeps its current size.
				try {
					if (cssStyle_ != null) {
						String text_size = cssStyle_.getProperty("font-size");
						if (!TextUtils.isEmpty(text_size)) {
							int textSize = Integer.parseInt(fixedPX(text_size));
							float after_trance = CGBUtils.getScaledValue(textSize);
							paint_.setTextSize(after_trance);

						}
					} else {
						float after_trance = CGBUtils.getScaledValue(13.0f);
						paint_.setTextSize(after_trance);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();

				}

				// Each line after the first moves down by sy plus six scaled pixels.
				for (int i = 0; i < lines; i++) {
					if (i > 0) {
						y += sy + Utils.getScaledValueY(6.0f);
					}
					canvas.drawText(stringArr_[i], 0, y, paint_);
				}

			}

		}

		@Override
		public Component composited() {
			return super.composited();
		}
	}

	@Override
	public void mouldH() {
		super.mouldH();
	}

}
