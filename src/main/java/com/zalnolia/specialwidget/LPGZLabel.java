/*
 * Label component that decodes its text, URL-decoding it first when uriencode is "true" and then
 * decoding HTML entities. In mouldH it applies the CSS font size and alignment and can cut the
 * text to a set number of lines ending in "...". It also turns "~" into spaces and "^" into line
 * breaks. onDraw draws the lines with a vertical step of three quarters of the text size and
 * aligns them left, centre or right within width_.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.dalvanor.sme.CGBUtils;
import com.zalnolia.tools.ui.LPLabel;
import com.zalnolia.tools.utils.Utils;

import java.net.URLDecoder;
import java.util.Vector;

public class LPGZLabel extends LPLabel {
	private String lineNumber = null;
	private String br_ = null; // 为"true"时将"^"替换为换行
	private String textAlign = null;
	private int blankY = 2;// 换行空出的行
	private int spaceY = 6;// 两行文本之间的间隔
	private String cont;

	@Override
	public void initRealView(Activity activity, String value) {
		String uriencode = (String) property_.get("uriencode");
		if (uriencode != null && "true".equalsIgnoreCase(uriencode)) {
			// The single-argument URLDecoder.decode uses the platform default charset and turns
			// "+" into spaces.
			value = URLDecoder.decode(value);
		}
		value = CGBUtils.decodeHtml(value);
		cont = value;
		realView_ = new MyLPGZLabel(activity, value);

	}

	@Override
	public void mouldH() throws Exception {
		paint_ = getPaint();

		if (cssStyle_ != null) {
			this.textAlign = cssStyle_.getProperty("text-align");
		}
		// A label without any style keeps the default text size.
		String text_size = cssStyle_ != null ? cssStyle_.getProperty("font-size") : null;
		if (!TextUtils.isEmpty(text_size)) {
			float after_trance = CGBUtils.getScaledValue(Integer
					.parseInt(fixedPX(text_size)));
			paint_.setTextSize(after_trance); // 设置字体大小
		}

		super.mouldH();

		lineNumber = (String) property_.get("lineNumber");
		// lineNumber must be numeric or Integer.valueOf throws. When the text has more lines than
		// lineNumber allows, the last kept line is cut with "..."; otherwise the text is left as
		// it is.
		if (lineNumber != null && stringArr_ != null && stringArr_.length > 0) {
			int line = Integer.valueOf(lineNumber);
			if ("1".equals(lineNumber)) {
				String s = stringArr_[0];
				Paint paint = getPaint();
				if (stringArr_.length > 1) {
					int n = s.length();
					// Characters are dropped until the prefix fits width_ minus the width of
					// "...". For example, with width_ 100 and "..." measuring 12, the prefix must
					// measure at most 88.
					while (paint.measureText(s.substring(0, n)) > width_
							- paint.measureText("...")) {
						n--;
					}
					s = s.substring(0, n) + "...";
				}
				this.setContentText(s);
				reSetTextViewLayoutParams();
			} else if (line > 1 && stringArr_.length > line) {
				String s = stringArr_[line - 1];
				Paint paint = getPaint();
				int n = s.length();
				while (paint.measureText(s.substring(0, n)) > width_
						- paint.measureText("...")) {
					n--;
				}
				s = s.substring(0, n) + "...";
				String ss = stringArr_[0];
				for (int i = 1; i < (line - 1); i++) {
					ss += stringArr_[i];
				}
				s = ss + s;

				this.setContentText(s);
				reSetTextViewLayoutParams();
			}

		}
		String cc = getContentText();

		String iswave = (String) property_.get("wave");
		// Tilde replacement is on unless wave is exactly "no", and it reads the text after any
		// line cut.
		if ((iswave == null || !iswave.equals("no")) && cc.contains("~")) {
			// 将"~"替换为空格
			this.setContentText(cc.replace("~", " "));
		}

		br_ = (String) property_.get("br");
		if (br_ != null && "true".equals(br_)) {
			setContentText(getContentText().replace("^", "\n"));
			reSetTextViewLayoutParams();
		}

		ViewGroup.LayoutParams lp = getLayoutParams();
		// Three scaled pixels are added to the height after all the text changes.
		lp.height += Utils.getScaledValueY(3.0f);
		this.setLayoutParams(lp);
	}

	public class MyLPGZLabel extends MyLPLabel {

		public MyLPGZLabel(Context context, String text) {
			super(context, text);
		}

		protected void onDraw(Canvas canvas) {
			// 判断服务是否设置了动画属性，并动画属性是否设置为"true"
			if (TextUtils.isEmpty(getPropertyByName("loop")) == false
					&& getPropertyByName("loop").toString()
							.equalsIgnoreCase("true")) {
				// Drawing continues after the moving string, so the static text below is drawn as
				// well.
				drawMoveStr(this, canvas, getWidth(), getPaint(),
						(String) getText(), 0,
						(int) ((getHeight() + getPaint().getTextSize())) >> 1);
			}

			if (lineNumber != null && "1".equals(lineNumber)) {
				String text = (String) getText();
				String text1;
				String text2;
				Vector stringArr = new Vector();
				// The full text is wider than width_, so n stops below its length and the
				// remainder is never empty. One more character is then dropped and "..." is
				// appended.
				if (paint_.measureText(text) > width_) {
					int n = text.length();
					while (paint_.measureText(text.substring(0, n)) > width_) {
						n--;
					}
					text1 = text.substring(0, n);
					text2 = text.substring(n, text.length());
					if (text2 == null || text2.equals("") || text2.length() <= 0) {
						stringArr.add(text1);
					} else {
						text1 = text1.substring(0, text1.length() - 1);
						stringArr.add(text1.concat("..."));
					}
				} else {
					stringArr.add(text);
				}

				int sy = (int) (paint_.getTextSize() * 3) >> 2;
				int lines = stringArr.size();
				float y = sy;
				if (lines == 1) {
					// stringArr holds exactly one entry here, so this branch always runs. It also
					// leaves the blankY field at 0 for later draws.
					blankY = 0;
					sy = (getHeight() + sy) >> 1;
					y = sy;
				}
				y += Utils.getScaledValueY(blankY + 1);

				for (int i = 0; i < lines; i++) {
					if (i > 0) {
						y += sy + Utils.getScaledValueY(spaceY);
					}
					if (textAlign != null && "right".equals(textAlign)) {
						canvas.drawText(
								(String) stringArr.elementAt(i),
								width_
										- paint_.measureText((String) stringArr
												.elementAt(i)), y, paint_);
					} else if (textAlign != null && "center".equals(textAlign)) {
						float x = (width_ - paint_.measureText((String) stringArr
								.elementAt(i))) / 2.0f;
						if (x < 0) {
							x = 0;
						}
						canvas.drawText((String) stringArr.elementAt(i), x, y,
								paint_);
					} else {
						canvas.drawText((String) stringArr.elementAt(i), 0, y,
								paint_);
					}

				}
			} else {
				int sy = (int) (paint_.getTextSize() * 3) >> 2;
				if (stringArr_ != null) {
					int lines = stringArr_.length;
					if (lines == 1) {
						blankY = 0;
						sy = (getHeight() + sy) >> 1;
					}

					// Centre and right alignment need a CSS width; without one, every line is
					// drawn at x 0.
					String w = "";
					if (cssStyle_ != null) {
						w = cssStyle_.getProperty("width");
					}

					float y = sy;
					// Multi-line text starts blankY + 1 scaled pixels below sy, which is 3 while
					// blankY keeps its initial 2.
					y += Utils.getScaledValueY(blankY + 1);

					for (int i = 0; i < lines; i++) {
						if (i > 0) {
							y += sy + Utils.getScaledValueY(spaceY);
						}
						if (w != null && !w.equals("") && textAlign != null
								&& textAlign.equals("center")) {
							int a = ((int) paint_
									.measureText(stringArr_[i]) + 1);
							int space = (width_ - a) >> 1;
							if (space < 0) {
								space = 0;
							}
							canvas.drawText(stringArr_[i], space, y, paint_);
						} else if (w != null && !w.equals("") && textAlign != null
								&& textAlign.equals("right")) {
							int sp;
							// The last of several lines takes the first line's width, so it starts
							// at the same x as the first line. For example, width_ 200 and a first
							// line of 180 give 200 - 181 = 19.
							if (lines > 1 && i == (lines - 1)) {
								sp = width_
										- ((int) paint_
												.measureText(stringArr_[0]) + 1);
							} else {
								sp = width_
										- ((int) paint_
												.measureText(stringArr_[i]) + 1);
							}
							if (sp < 0) {
								sp = 0;
							}
							canvas.drawText(stringArr_[i], sp, y, paint_);
						} else {
							canvas.drawText(stringArr_[i], 0, y, paint_);
						}

					}
				}
			}

		}
	}
}
