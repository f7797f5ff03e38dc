/*
 * Draws a text label whose view is the inner TextView subclass MyLPLabel, created by initRealView.
 * CSS styling stores alignment, font size and boldness, and onDraw reads them later. onDraw
 * chooses one of three ways to draw, based on the "loop" and "numlines" properties: a scrolling
 * single line, one or two lines cut to fit with "...", or the component's line array drawn with
 * cached per-character positions. A tap that ends within offset_ of where it began runs the
 * component's "onclick" property.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zalnolia.tools.utils.Utils;

public class LPLabel extends Component {
	// 是否是用链接标签解析所得
	public boolean isTagParse_ = false;

	/* 限制到屏上时间 */
	private int delaytime;

	protected int clickedColor_;
	protected boolean isClicked_ = false;
	// 是否为超链接
	private boolean hyperLink;
	// 超链接
	private String linkedUri;
	/**
	 * The "numlines" value that selects the two-line branch in onDraw.
	 */
	private final int lineLimit = 2;
	// 字体大小
	private int fontSize = 0;
	private boolean bold = false;
	/**
	 * Only "center" and "right" shift text in onDraw's last branch, and only when the style also
	 * has a non-empty width.
	 */
	String textAlign;
	// 消隐组ID列表
	private String[] relaDismiss;

	// 不可焦点列表
	private String[] relaUnfocusable;

	public int delaytime() {
		return delaytime;
	}

	/**
	 * MyLPLabel's constructor reads focusable() from this component, so focus state must be set
	 * before this call.
	 */
	public void initRealView(Activity activity, String str) {
		realView_ = new MyLPLabel(activity, str);
		// 将获取焦点值带入TextView
		super.initRealView(activity, str);
	}

	public boolean isHyperLink() {
		return hyperLink;
	}

	public String linkedUri() {
		return linkedUri;
	}

	public void mouldCssStyle() {
		try {
			super.mouldCssStyle();
		} catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * Empty values change nothing here and trigger no redraw. For font-size, the result of fixedPX
	 * must parse as an integer, or parseInt throws NumberFormatException out of this method.
	 */
	public void mouldCssStyleByName(String key, String value) {
		super.mouldCssStyleByName(key, value);
		if (!TextUtils.isEmpty(value)) {
			if (key.equalsIgnoreCase("text-align")) {
				textAlign = value;
			} else if (key.equalsIgnoreCase("font-size")) {
				int size = Integer.parseInt(fixedPX(value));
				int _fontSize = Utils.getFontSize(size);
				if (_fontSize > 0) {
					fontSize = _fontSize;
				}
			} else if (key.equalsIgnoreCase("font-weight")) {
				// Only "bold" in any case gives true, so "normal" or "700" give false.
				bold = value.equalsIgnoreCase("bold") ? true : false;
			}
			invalidate();
		}
	}

	/**
	 * text-align is read straight from cssStyle_ before mouldCssStyle, so the alignment is set
	 * even if the later styling throws and is swallowed.
	 */
	public void mouldH() throws Exception {
		super.mouldH();
		reSetTextViewLayoutParams();
		if (cssStyle_ != null) {
			textAlign = cssStyle_.getProperty("text-align");
			mouldCssStyle();
		}
	}

	public String[] relaDismiss_() {
		return relaDismiss;
	}

	public String[] relaUnfocusable() {
		return relaUnfocusable;
	}

	public void setContentText(String text) {
		super.setContentText(text);
		if (realView_ != null) {
			try {
				((MyLPLabel) realView_).setText(text);
			} catch (Exception e) {
				Utils.printException(e);
			}
		}
	}

	public void setDelaytime(int i) {
		delaytime = i;
	}

	/**
	 * Does nothing until initRealView has created the view.
	 */
	public void setGravity(int i) {
		if (realView_ != null) {
			((MyLPLabel) realView_).setGravity(i);
		}
	}

	public void setHyperLink(boolean b) {
		hyperLink = b;
	}

	public void setLinkedUri(String url) {
		linkedUri = url;
	}

	public void setRelaDismiss(String[] as) {
		relaDismiss = as;
	}

	public void setRelaUnfocusable(String[] as) {
		relaUnfocusable = as;
	}

	public void setTextColor(int color) {
		if (realView_ != null) {
			((MyLPLabel) realView_).setTextColor(color);
		}
	}

	public class MyLPLabel extends TextView implements CompositedComponent {
		public MyLPLabel(Context context, String str) {
			super(context);
			boolean canFocus = focusable();
			setFocusable(canFocus);
			setFocusableInTouchMode(canFocus);
			setText(str);
		}

		/*
		 * 返回所属的LPLabel
		 */
		public Component composited() {
			return LPLabel.this;
		}

		protected void onDraw(Canvas canvas) {
			String numlines = getPropertyByName("numlines");
			// Scrolling needs loop "true" and numlines empty or "1". The baseline is (height +
			// textSize) / 2, so height 40 and size 20 give 30.
			if (getPropertyByName("loop").toString().equalsIgnoreCase("true")
					&& (TextUtils.isEmpty(numlines) || "1"
							.equalsIgnoreCase(numlines))) {// 只有单行才能滚动
				drawMoveStr(this, canvas, getWidth(), getPaint(),
						(String) getText(), 0, (int) (getHeight() + getPaint()
								.getTextSize()) >> 1);
			} else if ("1".equalsIgnoreCase(numlines)) {
				String str_ = (String) getText();
				java.util.Vector<String> lines_ = new java.util.Vector<String>();
				paint_ = getPaint();

				if (paint_.measureText(str_) > width_) {
					// 计算绘制的字符串长度
					int end = str_.length();

					// Shrinks end until the prefix fits. For example, 12 chars where only 9 fit
					// stop at end 9.
					while (paint_.measureText(str_.substring(0, end)) > width_) {
						end--;
					}

					// 超出宽度需截取Text
					String fistStr = str_.substring(0, end);
					String lastStr = str_.substring(end, str_.length());
					// If anything was cut, one more char is dropped so that "..." fits, giving 8
					// chars plus "...". Otherwise the whole text is kept.
					if (lastStr != null && !lastStr.equals("")
							&& lastStr.length() > 0) {
						lines_.add(fistStr.substring(0, fistStr.length() - 1)
								.concat("..."));
					} else {
						lines_.add(fistStr);
					}
					// 单行绘制
				} else {
					lines_.add(str_);
				}
				// 行间距
				int space_ = (int) (paint_.getTextSize() * 3) >> 2;
				int totalLine_ = lines_.size();

				// 如果只有一行 则垂直居中显示
				if (totalLine_ == 1) {
					// Writes the shared paddingUnit_ field, so later draws also see 0. The single
					// line's baseline becomes (15 + 40) >> 1 = 27 for height 40.
					paddingUnit_ = 0;
					space_ = (space_ + getHeight()) >> 1;
				}

				float lineY = space_ + Utils.getScaledValueY(paddingUnit_);
				for (int row = 0; row < totalLine_; ++row) {
					if (row > 0) {
						lineY += space_ + Utils.getScaledValueY(lineSpacing_);
					}
					canvas.drawText(lines_.elementAt(row), 0, lineY, paint_);
				}
			} else if (getPropertyByName("numlines").toString()
					.equalsIgnoreCase(lineLimit + "")) {
				String str = (String) getText();
				java.util.Vector<String> lines_ = new java.util.Vector<String>();
				paint_ = getPaint();

				if (paint_.measureText(str) > width_) {
					// 计算绘制的字符串长度
					int end = str.length();

					while (paint_.measureText(str.substring(0, end)) > width_) {
						end--;
					}
					// 将绘制的字符串分成2份
					lines_.add(str.substring(0, end));
					lines_.add(str.substring(end, str.length()));

					// 第二行绘制字符若超出宽度需截取Text
					String tmpStr = (String) lines_.elementAt(1);
					// An overlong second line is cut to fit, and then its last char gives way to
					// "...".
					if (paint_.measureText(tmpStr) > width_) {
						end = tmpStr.length();
						while (paint_.measureText(tmpStr.substring(0, end)) > width_) {
							end--;
						}
						lines_.removeElementAt(1);
						lines_.add(tmpStr.substring(0, end - 1).concat("..."));
					}
				} else {
					lines_.add(str);
				}
				// 行间距
				int space_ = (int) (paint_.getTextSize() * 3) >> 2;
				int totalLine_ = lines_.size();

				if (totalLine_ != 0) {
					float lineY = space_ + Utils.getScaledValueY(paddingUnit_);
					// 垂直居中显示
					if (getPropertyByName("valign").toString()
							.equalsIgnoreCase("middle")) {
						// Leftover height is split above the block, and a negative value is
						// clamped to 0. For height_ 60, space_ 15, scaled spacing 5 and 2 lines:
						// (60 - 5 - 30) / 2 = 12, so the first baseline is 27.
						int adds = (height_
								- Utils.getScaledValueY(lineSpacing_)
								* (totalLine_ - 1) - space_ * totalLine_) / 2;
						if (adds < 0) {
							adds = 0;
						}
						lineY = space_ + adds;
					}

					for (int row = 0; row < totalLine_; ++row) {
						if (row > 0) {
							lineY += space_
									+ Utils.getScaledValueY(lineSpacing_);
						}
						canvas
								.drawText((String) lines_.elementAt(row), 0,
										lineY, paint_);
					}
				}

			} else {
				// Size and boldness go onto the paint before any measuring, so the cached
				// positions match the drawn glyphs.
				paint_ = getPaint();
				if (fontSize > 0) {
					paint_.setTextSize(fontSize);
				}
				paint_.setFakeBoldText(bold);
				int space_ = (int) (paint_.getTextSize() * 3) >> 2;
				if (stringArr_ != null) {
					int totalLine_ = stringArr_.length;

					if (totalLine_ == 1) {
						paddingUnit_ = 0;
						space_ = (space_ + getHeight()) >> 1;
					}
					String width = "";
					if (cssStyle_ != null) {
						width = cssStyle_.getProperty("width");
					}

					float lineY = space_ + Utils.getScaledValueY(paddingUnit_);
					// Positions are computed once and reused until pos_ is set back to null.
					if (pos_ == null) {
						pos_ = new float[totalLine_][];
						for (int index = 0; index < totalLine_; ++index) {
							float space = 0f;
							if (stringArr_[index].endsWith("\n")) {
								// 最后一字如果不空格拉伸
								String text = stringArr_[index].substring(0,
										stringArr_[index].lastIndexOf("\n"));
								// This is the extra gap per character that stretches a line to
								// maxLineWidth_. For width 100, measured 90 and 6 chars: 10 / 5 =
								// 2.
								space = (maxLineWidth_ - paint_
										.measureText(text))
										/ (text.length() - 1);
								// Holds x,y pairs, one pair for each drawn char.
								pos_[index] = new float[text.length() * 2];
							} else {
								space = (maxLineWidth_ - paint_
										.measureText(stringArr_[index]))
										/ (stringArr_[index].length() - 1);
								pos_[index] = new float[stringArr_[index]
										.length() * 2];
							}
							// The last line and lines ending in "\n" are not stretched.
							if (index == totalLine_ - 1) {
								space = 0;
							} else if (stringArr_[index].endsWith("\n")) {
								space = 0;
							}
							if (index > 0) {
								lineY += space_
										+ Utils.getScaledValueY(lineSpacing_);
							}

							int strLeftOffset = 0;
							if (width != null && !width.equals("")
									&& textAlign != null
									&& textAlign.equals("center")) {
								// Centering uses (200 - 101) >> 1 = 49 for width_ 200 and
								// maxLineWidth_ 100.4. Right alignment would give 200 - 105 = 95.
								strLeftOffset = (width_ - ((int) maxLineWidth_ + 1)) >> 1;
							} else if (width != null && !width.equals("")
									&& textAlign != null
									&& textAlign.equals("right")) {
								strLeftOffset = width_ - ((int) maxLineWidth_ + 5);
							}
							strLeftOffset = Math.max(0, strLeftOffset);
							for (int cIndex = 0; cIndex < pos_[index].length; ++cIndex) {
								if (cIndex == 0) {
									pos_[index][cIndex] = strLeftOffset;
								} else if (cIndex % 2 == 0) {
									// Char k sits at offset + k*space + width of its first k
									// chars. Odd slots hold the line's baseline.
									pos_[index][cIndex] = strLeftOffset
											+ (cIndex >> 1)
											* space
											+ paint_
													.measureText(stringArr_[index]
															.substring(
																	0,
																	cIndex >> 1));
								} else {
									pos_[index][cIndex] = lineY;
								}
							}
						}
					}
					for (int row = 0; row < totalLine_; ++row) {
						if (stringArr_[row] != null && pos_ != null) {
							if (stringArr_[row].endsWith("\n")) {
								// The trailing "\n" is removed so the drawn text length matches
								// the pos_ pairs.
								canvas.drawPosText(stringArr_[row].substring(
										0, stringArr_[row].lastIndexOf("\n")),
										pos_[row], paint_);
							} else {
								canvas.drawPosText(stringArr_[row],
										pos_[row], paint_);
							}
						}
					}
				}
			}
		}

		/**
		 * DPAD_CENTER is swallowed on key down, and onKeyUp returns false for it.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean consumed;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				consumed = true;
				break;
			default:
				consumed = super.onKeyDown(keyCode, event);
			}
			return consumed;
		}

		public boolean onKeyUp(int keyCode, KeyEvent event) {
			boolean consumed = false;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				break;
			default:
				consumed = super.onKeyDown(keyCode, event);
			}
			return consumed;
		}

		public boolean onTouchEvent(MotionEvent event) {
			boolean consumed = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				xDown_ = event.getX();
				yDown_ = event.getY();
				requestFocus();
				consumed = true;
				break;
			}
			case MotionEvent.ACTION_UP:
				xUp_ = (int) event.getX();
				yUp_ = (int) event.getY();
				// A tap counts only if both the x and y movement stay within offset_. The action
				// string comes from the owning component's "onclick" property.
				if (!((Math.abs(xUp_ - xDown_) > offset_) || (Math.abs(yUp_
						- yDown_) > offset_))) {
					String onclick = (String) composited().property_.get("onclick");
					consumed = onClick(onclick);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Movement is passed on with the press-down Y as the reference.
				moveY(yDown_, event.getY());
				break;
			default:
				consumed = super.onTouchEvent(event);
			}
			return consumed;
		}
	}
}
