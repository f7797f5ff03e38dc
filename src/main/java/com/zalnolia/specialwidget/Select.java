/*
 * Implements a drop-down select that draws its chosen option's text and, when tapped, opens either
 * a bottom list dialog of its SelectOption children or a two-wheel province and city picker.
 * initRealView must run first, because its MySelect constructor records the activity that all
 * dialogs are built on. mouldW then reads the markup properties and runs initData to choose the
 * shown text and value. For target 1 or 2 it parses the pickerinfo JSON into parallel name and
 * code arrays and has creatPickSelect build the wheels, and it sizes the view from CSS or measured
 * text. The picker's confirm button writes the chosen label into text_, the value property and,
 * for target 1, the vin/ein fields; the activity and list background bitmap are static and shared
 * by all selects.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvanor.sme.CGBUtils;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.R;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.OnWheelChangedListener;
import com.zalnolia.tools.ui.WheelView;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Select extends Component {

	public SelectOption currentOption_;

	TextPaint font_;
	public int currentMenu_;

	static final int maxHeight_ = 30;
	static final int maxWidth_ = 250;

	/**
	 * Pixel size computed by mouldW, reported unchanged by MySelect.onMeasure and used by
	 * drawInTable to place text.
	 */
	int width_;
	int height_;
	/**
	 * Set by every MySelect constructor, so all selects use the activity of the most recently
	 * created one; creatSelect and creatPickSelect build their views and dialogs on it.
	 */
	private static EMPView empView;
	/**
	 * Loaded once by creatSelect and stretched to the screen width, then shared by every select;
	 * SelectLinearLayout sizes itself to it.
	 */
	private static Bitmap backgroundImg_;

	/**
	 * Replaced in mouldW by the default or CSS colour, in the opaque ARGB form returned by
	 * colorValue.
	 */
	int textColor_ = Color.BLACK;
	final String defaulColor = "#42557F";
	String textAlign_;
	int textSize_;
	public int SELECT_FONT_SIZE_DEFAULT = 15;

	/**
	 * Set in onDraw from the CSS right property; 0 or more right-aligns text that fits, -1 keeps
	 * it at the left edge.
	 */
	int right_ = -1;
	/**
	 * Label drawn by MySelect; filled by initData and replaced by the picker's confirm button.
	 */
	public String text_ = null;
	List<SelectOption.MySelectOption> options = new ArrayList<SelectOption.MySelectOption>();
	ScrollView sc_;
	LinearLayout ll_;
	SelectLinearLayout sll_;
	LinearLayout llCenterVertical_;
	SelectOption.MySelectOption option;
	SelectOption sOption;

	String attrAccessory_;
	/**
	 * Widest the drawn text may be before drawInTable cuts or scrolls it: the CSS width when
	 * given, else 90% of the screen width.
	 */
	private int selectMaxWidth_ = 0;

	/**
	 * Province names by wheel row; cityNames[i] holds the cities of province i, and for target 2
	 * provinceCodes[i][j] and cityCodes[i][j] hold the codes of city j.
	 */
	private String[] provinceNames;

	private String[][] cityNames;

	private String[][] provinceCodes;
	private String[][] cityCodes;
	/**
	 * City names shortened by creatPickSelect to a fifth of the screen width; these fill the
	 * right-hand wheel.
	 */
	private String[][] abbrCityNames;

	/**
	 * Values of provinces whose wheel JSON entry is not a city list, keyed by province row.
	 */
	private HashMap<Integer, String> provinceData = new HashMap<Integer, String>();

	// 装 ein的数据
	public HashMap<Integer, HashMap<Integer, String>> einData = new HashMap<Integer, HashMap<Integer, String>>();

	// 装vin的数据
	public HashMap<Integer, HashMap<Integer, String>> vinData = new HashMap<Integer, HashMap<Integer, String>>();

	private int visiableItems = 0;
	private LinearLayout pickerContainer;

	// for picker
	public WView wideTypePicker;
	public WView thinTypePicker;
	/**
	 * The picker this select built; MySelect copies it into the shared EMPView.mid_.pickerDialog
	 * slot before showing it, since another select may have replaced that slot.
	 */
	AlertDialog pickerDialog_;
	/**
	 * Province row the picker opens on; set from DefaultValue in initData and from the last
	 * confirmed choice.
	 */
	int wideCurrentItem = 0;
	int cit = 0;

	boolean isInMapView_ = false;

	/**
	 * Set to the literal "vin" by initClick and the confirm button when the chosen city has a vin
	 * entry, or to the raw entry by parseWheelJOSN; vinNum_ holds the number. ein_ and einNum_
	 * follow the same rule.
	 */
	public String vin_;
	public String ein_;
	public int vinNum_;
	public int einNum_;
	/**
	 * When both are set and DefaultName equals this select's name property, ignoring case,
	 * initData picks the option whose value matches DefaultValue.
	 */
	public String DefaultName = null;
	public String DefaultValue = null;
	/**
	 * Text of the option matched by DefaultValue; initData lets it win over any selected option.
	 */
	public String defaulString = null;
	/**
	 * Optional spv text of the current option; when it holds _@_ and color_ holds two colours,
	 * drawInTable draws its two halves in those colours.
	 */
	public String spvString_ = null;
	String color_ = null;
	int size_ = -1;
	/**
	 * Set when the moveStr property is non-empty; drawInTable then hands long text to drawMoveStr
	 * instead of cutting it.
	 */
	boolean isMoveStr_;
	// target
	int target;
	/**
	 * Set by mall="yes"; the target 2 picker then labels a choice as province, space, city.
	 */
	boolean isMall_ = false;

	public Select() {
		super();
	}

	/**
	 * Re-runs initData, for use after DefaultName and DefaultValue are set; its double branch
	 * needs the picker arrays already parsed by mouldW.
	 */
	public void setDefaultV() {
		initData();
	}

	@Override
	public void initRealView(Activity acti, String param) {
		super.initRealView(acti, param);
		// The MySelect constructor also stores the activity in the shared empView, which the
		// dialogs need.
		realView_ = new MySelect(acti);

	}

	/**
	 * Copies the vin/ein entries for the rows shown on both wheels into vin_/vinNum_ and
	 * ein_/einNum_, then runs the click action; creatPickSelect must have built both wheels first.
	 * Integer.valueOf throws NumberFormatException if a stored entry is not a decimal integer.
	 */
	@SuppressWarnings("unchecked")
	void initClick() {
		int wideItem = wideTypePicker.getCurrentItem();
		int thinItem = thinTypePicker.getCurrentItem();
		String vin;
		String ein;

		// The three branches cover vin only, ein only, or both present for the picked row. When
		// both are null, or the inner map for wideItem is missing, the previous vin_/ein_ values
		// are kept unchanged.
		if (vinData.get(wideItem) != null && einData.get(wideItem) != null) {
		if (vinData.get(wideItem).get(thinItem) != null
				&& einData.get(wideItem).get(thinItem) == null) {
			vin = vinData.get(wideItem).get(thinItem).toString();
			vin_ = "vin";
			vinNum_ = Integer.valueOf(vin);
			ein_ = null;
			einNum_ = 0;
		} else if (einData.get(wideItem).get(thinItem) != null
				&& vinData.get(wideItem).get(thinItem) == null) {
			ein = einData.get(wideItem).get(thinItem).toString();
			ein_ = "ein";
			einNum_ = Integer.valueOf(ein);
			vin_ = null;
			vinNum_ = 0;
		} else if (einData.get(wideItem).get(thinItem) != null
				&& vinData.get(wideItem).get(thinItem) != null) {
			vin = vinData.get(wideItem).get(thinItem).toString();
			vin_ = "vin";
			vinNum_ = Integer.valueOf(vin);

			ein = einData.get(wideItem).get(thinItem).toString();
			ein_ = "ein";
			einNum_ = Integer.valueOf(ein);
		}
		}

		// Runs after the fields are set, so the click action sees the new vin/ein values.
		this.onClick((String) property_.get("click"));

	}

	/**
	 * Walks the SelectOption children once: applies DefaultValue, records group and selected
	 * flags, takes the value of a selected or sole option, and initialises each option view. Later
	 * children overwrite earlier ones, so with two selected options the last one wins. Nothing
	 * happens when there are no children.
	 */
	void initData() {
		int childrenListSize;
		Object vaString;
		if (childrenList_.size() > 0) {
			childrenListSize = childrenList_.size();
			for (int i = 0; i < childrenListSize; i++) {
				sOption = (SelectOption) childrenList_.get(i);
				option = (SelectOption.MySelectOption) sOption.realView_;
				if (DefaultName != null && DefaultValue != null) {
					if (property_.get("name") != null
							&& DefaultName.equalsIgnoreCase(property_
									.get("name").toString())) {
						if (getPropertyByName("type")
								.equals("double")) {
							// Example: DefaultValue "P_C" gives names {"P","C"}; defaulString
							// becomes "C" and the loop below finds the row of "P". Requires
							// provinceNames from parseWheelJOSN.
							String[] names = DefaultValue.split("_");
							String name = names[names.length - 1];
							defaulString = name.trim();
							property_.put("value", DefaultValue);
							int provinceNamesLength = provinceNames.length;
							for (int j = 0; j < provinceNamesLength; j++) {
								if (provinceNames[j].equals(names[0])) {
									wideCurrentItem = j;
									break;
								}
							}
							// Rebuilds the wheels on the matched province row, then copies that
							// row's vin/ein values.
							creatPickSelect();
							initClick();
						} else {
							// Other selects compare the trimmed option value with DefaultValue,
							// ignoring case.
							vaString = sOption.property_.get("value");
							String optext = sOption.property_.get("text")
									.toString();
							if (vaString != null
									&& vaString.toString().trim()
											.equalsIgnoreCase(DefaultValue)) {
								defaulString = optext.trim();
								property_.put("value", DefaultValue);
							}
						}

					}

				}

				if (sOption.property_.get("group") != null) {
					sOption.group_ = (String) sOption.property_.get("group");
				}

				// A non-empty selected attribute makes this option current: its text, value and
				// spv replace any set earlier.
				if (sOption.property_.get("selected") != null
						&& !sOption.property_.get("selected").equals("")) {
					sOption.selected_ = sOption.property_.get("selected")
							.toString();
					text_ = sOption.property_.get("text").toString();
					property_.put("value",
							(String) sOption.property_.get("value"));
					spvString_ = (String) sOption.property_.get("spv");
				}

				// A sole option becomes current unless a default value is pending.
				if (childrenList_.size() == 1 && DefaultValue == null) {
					text_ = sOption.property_.get("text").toString();
					property_.put("value",
							(String) sOption.property_.get("value"));
					spvString_ = (String) sOption.property_.get("spv");
				}
				// Each option view gets the shared activity, its text and this select as owner.
				option.initOption(empView,
						(String) sOption.property_.get("text"), this);

				options.add(option);
			}

			// Precedence for the shown text: the DefaultValue match, then the last selected or
			// sole option, then the first child together with its spv.
			if (defaulString != null) {
				text_ = defaulString;
			}
			if (text_ == null) {
				text_ = (String) ((SelectOption) childrenList_.get(0))
						.property_.get("text");
				spvString_ = (String) ((SelectOption) childrenList_.get(0))
						.property_.get("spv");
			}
		}

	}

	/**
	 * Parses a colour string to an opaque ARGB int: if the helper yields "42557F", parseInt gives
	 * 0x42557F and the OR makes 0xFF42557F. Any parse failure returns 0.
	 */
	private int colorValue(String colorstr) {
		int color = 0;
		try {
			color = Integer.parseInt(Utils.getValidColorString(colorstr), 16);
			color |= 0xFF000000;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return color;
	}

	/**
	 * Reads the select's properties, fills the options and picker data, then sets the layout size;
	 * runs after initRealView, since the dialogs built here use the shared activity.
	 */
	@Override
	public void mouldW() throws Exception {
		super.mouldW();
		AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) getLayoutParams();
		// Unparseable color, size or moveStr values are dropped silently and the fields keep their
		// defaults.
		try {
			if (property_.get("color") != null
					&& !"".equals(property_.get("color"))) {
				color_ = (String) property_.get("color");
			}
			if (property_.get("size") != null
					&& !"".equals(property_.get("size"))) {
				size_ = Integer.parseInt((String) property_.get("size"));
			}
			if (!TextUtils.isEmpty((CharSequence) property_.get("moveStr"))) {
				isMoveStr_ = true;
			}
		} catch (Exception e) {
		}
		attrAccessory_ = (String) property_.get("accessory");
		// Target 1 is the wheel with vin/ein data, target 2 the wheel with province and city
		// codes; any other value uses the plain list.
		if (property_.get("target") != null
				&& !((String) property_.get("target")).equals("")) {
			target = Integer.valueOf((String) property_.get("target"));
		}

		if (property_.get("isInMap") != null
				&& ((String) property_.get("isInMap")).equals("true")) {
			isInMapView_ = true;
		}

		if (property_.get("mall") != null
				&& "yes".equals((String) property_.get("mall"))) {
			isMall_ = true;
		}

		// initData runs before the pickerinfo JSON is parsed, so the value it chooses is what the
		// code below reads.
		initData();

		// accessory divide into target 1 2
		String value = (String) property_.get("value");
		if (target == 1 || target == 2) {
			SelectOption sOption = (SelectOption) childrenList_.get(0);
			String optionValue = (String) (sOption.property_.get("value"));

			// A missing or empty value falls back to the first option's value.
			if (value == null || (value != null && value.equals(""))) {
				property_.put("value",
						(String) (sOption.property_.get("value")));
			}

			String jsonStr = (String) property_.get("pickerinfo");

			if (target == 1) {
				// 默认情况， 默认是第一个; a selected or default option keeps its value
				optionValue = (String) property_.get("value");
				// Example: value "P_C" splits at the first underscore into province "P" and city
				// "C", which parseWheelJOSN uses to preload vin_ and ein_. The value is expected
				// to hold an underscore.
				String province = optionValue.substring(0,
						optionValue.indexOf("_"));
				String city = optionValue.substring(
						optionValue.indexOf("_") + 1, optionValue.length());
				parseWheelJOSN(jsonStr, province, city);
			} else {
				parsePostData(jsonStr);
			}

			// Both targets build the picker dialog now, so a tap only has to show it.
			creatPickSelect();
		} else {
			// Plain lists without a value take the first option's value.
			if (value == null) {
				if (childrenList_.size() > 0) {
					SelectOption sOption = (SelectOption) childrenList_.get(0);
					property_.put("value",
							(String) (sOption.property_.get("value")));
				}
			}
		}

		TextPaint paint = new TextPaint();

		// Default text colour, replaced by any CSS color below.
		textColor_ = this.colorValue(defaulColor);

		if (cssStyle_ != null) {
			String textAlign = fixedPX(cssStyle_.getProperty("text-align"));
			if (textAlign != null && !textAlign.equals("")) {
				textAlign_ = textAlign;
			}
			// A CSS width or height of 0 or less leaves the size to the fallbacks below; the
			// height fallback is twice the text size, scaled.
			int w = Integer.valueOf(fixedPX(cssStyle_.getProperty("width")));
			int h = Integer.valueOf(fixedPX(cssStyle_.getProperty("height")));
			String fontSizeStr = "";
			if (cssStyle_.getProperty("font-size") != null)
				fontSizeStr = cssStyle_.getProperty("font-size");
			if (cssStyle_.getProperty("color") != null) {
				textColor_ = this.colorValue(cssStyle_.getProperty("color"));
			}
			if (!TextUtils.isEmpty(fontSizeStr)) {
				int fontSize = Integer.parseInt(fixedPX(fontSizeStr));
				textSize_ = Utils.getFontSize(fontSize);
			} else {
				textSize_ = Utils.getFontSize(12);
			}
			if (w > 0) {
				width_ = Utils.getScaledValueX(w);
			}
			if (h > 0) {
				height_ = Utils.getScaledValueY(h);
			} else {
				height_ = Utils.getScaledValueY(textSize_ * 2);
			}

		} else {
			textSize_ = Utils.getFontSize(12);
			height_ = Utils.getScaledValueY(textSize_ * 2);
		}

		paint.setTextSize(textSize_);

		// Without a CSS width the select is as wide as its text, scaled and capped at 90% of the
		// screen; on a 720-pixel screen the cap is 648.
		if (this.width_ > 0) {
			selectMaxWidth_ = width_;
		} else {
			selectMaxWidth_ = SCREENWIDTH * 9 / 10;
			int length = 0;

			// For wheel selects the width is a character count taken from the names (city names
			// for target 1, province plus city for target 2) times the measured width of one
			// full-width glyph.
			if (attrAccessory_ != null
					&& attrAccessory_.equals("wheel_select://json")) {
				if (provinceNames != null && cityNames != null) {
					int sum = 0;
					int clen = 0;
					try {
						int psize = provinceNames.length;
						for (int i = 0; i < psize; i++) {
							int plen = provinceNames[i].toString().length();
							int csize = cityNames[i].length;
							for (int j = 0; j < csize; j++) {
								clen = cityNames[i][0].length();
								clen = clen > cityNames[i][j].length() ? clen
										: cityNames[i][j].length();
							}
							if (target == 1) {
								sum = sum > clen ? sum : clen;
							} else {
								sum = sum > plen + clen ? sum : plen + clen;
							}
						}
					} catch (Exception e) {
						Utils.printException(e);
					}
					length = (int) paint.measureText("国") * sum;

				}
			}

			else {

				// Plain lists use the widest trimmed option label.
				if (childrenList_.size() > 0) {
					int size = childrenList_.size();
					for (int i = 0; i < size; i++) {
						length = (int) Math.max(length, paint
								.measureText(((SelectOption) childrenList_
										.get(i)).label_.trim()));
					}

				}
			}
			int length1 = Utils.getScaledValueX(length);
			if (length1 > selectMaxWidth_) {
				length1 = selectMaxWidth_;
			}
			width_ = length1;
		}

		layoutParams.width = width_;
		layoutParams.height = height_;
		setLayoutParams(layoutParams);
	}

	/**
	 * Text view that stands for this select on screen: it reports the size mouldW computed, draws
	 * text_ itself and opens the chooser when a touch ends.
	 */
	public class MySelect extends TextView implements CompositedComponent {

		public MySelect(Context context) {
			super(context);
			empView = (EMPView) context;

		}

		public Component composited() {
			return Select.this;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the parent's measure specs, so the view is always the size mouldW computed.
			setMeasuredDimension(Select.this.width_, Select.this.height_);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			int action = event.getAction();

			// Returns true for every event so the view receives the whole gesture; the chooser
			// opens on ACTION_UP, after ACTION_DOWN has set the pressed state.
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				invalidate();
				super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_UP:
				requestFocus();
				if (attrAccessory_ != null
						&& attrAccessory_.equals("wheel_select://json")) {
					// Wheel selects reuse the dialog creatPickSelect built for this select; if it
					// was never built, tapping does nothing.
					EMPView.mid_.pickerDialog = pickerDialog_;
					if (EMPView.mid_.pickerDialog != null)
						EMPView.mid_.pickerDialog.show();

				} else {
					// Plain lists rebuild and show their dialog on each tap.
					creatSelect();
				}
				super.onTouchEvent(event);
				break;
			default:
				super.onTouchEvent(event);
				break;
			}
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The CSS right property is re-read on every draw.
			if (Select.this.cssStyle_ != null) {
				if (Select.this.cssStyle_.getProperty("right") != null) {
					Select.this.right_ = Integer.valueOf(fixedPX(Select.this.cssStyle_
							.getProperty("right")));
				} else {
					Select.this.right_ = -1;
				}
			}
			drawInTable(canvas);
		}

		/**
		 * Opens the same chooser as a tap, for callers outside touch handling.
		 */
		public void showSelect() {
			requestFocus();
			if (attrAccessory_ != null
					&& attrAccessory_.equals("wheel_select://json")) {
				EMPView.mid_.pickerDialog = pickerDialog_;
				if (EMPView.mid_.pickerDialog != null)
					EMPView.mid_.pickerDialog.show();

			} else {
				creatSelect();
			}
		}

		/**
		 * Draws text_ in one of four ways: spv text split in two colours, text cut with "...",
		 * scrolling text via drawMoveStr, or whole text aligned left or right. The baseline is the
		 * midpoint of height_ plus font height: height 40 with font height 16 gives 28.
		 */
		@SuppressWarnings("deprecation")
		private void drawInTable(Canvas canvas) {
			Paint paint = getPaint();
			String fontSizeStr = cssStyle_.getProperty("font-size");
			if (!TextUtils.isEmpty(fontSizeStr)) {
				paint.setTextSize(CGBUtils.getScaledValue(Integer
						.parseInt(fixedPX(fontSizeStr))));
			} else {
				paint.setTextSize(Utils.getScaledValueX(12.0F));
			}
			paint.setColor(textColor_);
			// Factor applied to height plus font height for the baseline of cut or right-aligned
			// text; 0.5 equals the >>1 used in the other branches, e.g. (40+16)*0.5 = 28.
			float zoomNumber = 0.5f;
			// wider screens place the baseline slightly lower
			if (Select.SCREENWIDTH > 480) {
				zoomNumber = 0.535f;
			}
			if (!TextUtils.isEmpty(text_)) {
				// Example: spv "A_@_B" with color "#000000_#FF0000" draws A at the left edge in
				// black and B flush right in red; both strings need at least two parts.
				if (spvString_ != null && spvString_.split("_@_").length > 1
						&& color_ != null && color_.split("_").length > 1) {
					String preString = spvString_.split("_@_")[0];
					String nextString = spvString_.split("_@_")[1];
					String preColor = color_.split("_")[0];
					String nextColor = color_.split("_")[1];
					paint.setColor(Color.parseColor(preColor));
					canvas.drawText(
							preString,
							0,
							(height_ + CGBUtils.getFontHeight(textSize_)) >> 1,
							paint);
					paint.setColor(Color.parseColor(nextColor));
					canvas.drawText(
							nextString,
							width_ - paint.measureText(nextString),
							(height_ + CGBUtils.getFontHeight(textSize_)) >> 1,
							paint);

				} else if (paint.measureText(text_) > selectMaxWidth_) {
					// Drops characters until the prefix fits, then one more to make room for the
					// ellipsis: if 7 of 10 characters fit, 6 are drawn followed by "...".
					if (!isMoveStr_) {
						int count = text_.length();
						String text = text_;
						while (paint.measureText(text) > selectMaxWidth_) {
							count--;
							text = text_.substring(0, count);
						}
						canvas.drawText(new StringBuilder(text_.substring(0,
								count - 1)).append("...").toString(), 0, (height_ + CGBUtils
								.getFontHeight(textSize_)) * zoomNumber, paint);
					} else {
			
						drawMoveStr(this, canvas, width_, paint, text_,
								0,(height_ + CGBUtils
										.getFontHeight(textSize_)) >> 1);
					}

				} else {
					// Right-aligned when the CSS right property is 0 or more.
					if (right_ >= 0) {
						canvas.drawText(text_, width_
								- (int) paint.measureText(text_),
								(height_ + CGBUtils.getFontHeight(textSize_)) * zoomNumber, paint);
					} else {
						canvas.drawText(text_, 0, (height_ + CGBUtils
								.getFontHeight(textSize_)) >> 1, paint);
					}
				}
			}
		}

	}

	/**
	 * Transparent centred container that, on each draw, sizes itself to the shared background
	 * bitmap and paints it behind the list; creatSelect loads the bitmap before this view is
	 * shown.
	 */
	class SelectLinearLayout extends LinearLayout {

		public SelectLinearLayout(Context context) {
			super(context);
			this.setGravity(Gravity.CENTER);
			this.setBackgroundColor(Color.TRANSPARENT);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			setLayout();
			if (backgroundImg_ != null) {
				canvas.drawBitmap(backgroundImg_, 0, 0, new Paint());
			}
		}

		private void setLayout() {
			ViewGroup.LayoutParams lp = getLayoutParams();
			if (lp == null) {
				lp = new LinearLayout.LayoutParams(0, 0);
			}
			lp.width = backgroundImg_.getWidth();
			lp.height = backgroundImg_.getHeight();
			setLayoutParams(lp);
		}

	}

	/**
	 * Builds the list dialog by nesting the background container, a centring layout, a scroll view
	 * and the option views in child order. The containers are kept between calls and emptied
	 * first, because Android throws when a view that still has a parent is added again.
	 */
	void creatSelect() {
		int size = childrenList_.size();

		if (backgroundImg_ == null) {
			backgroundImg_ = CGBUtils.getBitmap(empView.getResources(),
					R.drawable.selectb);
			backgroundImg_ = Bitmap.createScaledBitmap(backgroundImg_,
					SCREENWIDTH, backgroundImg_.getHeight(), true);
		}
		if (sc_ == null) {
			sc_ = new ScrollView(empView, null, R.style.scrollstyle);
		}

		if (ll_ == null) {
			ll_ = new LinearLayout(empView);
		}
		ll_.setOrientation(LinearLayout.VERTICAL);
		ll_.setGravity(Gravity.LEFT);

		if (llCenterVertical_ == null) {
			llCenterVertical_ = new LinearLayout(empView);
			llCenterVertical_.setGravity(Gravity.CENTER_VERTICAL);
			// The centring layout is 250 scaled pixels wide and as tall as the background less two
			// scaled 30-pixel margins; a 300-pixel background at scale 1 leaves 240.
			llCenterVertical_.setLayoutParams(new LinearLayout.LayoutParams(Utils
					.getScaledValueX(250.0F), backgroundImg_.getHeight()
					- (Utils.getScaledValueY(30.0F) << 1)));
		}

		if (sll_ == null) {
			sll_ = new SelectLinearLayout(empView);
		}
		sc_.removeAllViews();
		ll_.removeAllViews();
		llCenterVertical_.removeAllViews();
		sll_.removeAllViews();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				View view;
				Component com = (Component) childrenList_.get(i);
				view = com.realView_;
				ll_.addView(view);

			}

		}

		// Detaches the outer container from the previous dialog's content before it goes into a
		// new one.
		ViewGroup vg = (ViewGroup) sll_.getParent();
		if (vg != null) {
			vg.removeAllViews();
		}

		llCenterVertical_.addView(sc_);
		sc_.addView(ll_);
		sll_.addView(llCenterVertical_);
		onCreateSelectDialog(sll_);

	}

	/**
	 * Replaces the shared dialog in EMPView.mid_ with a new one docked full width at the bottom;
	 * it is not shown while the activity is finishing.
	 */
	protected void onCreateSelectDialog(View ll) {
		EMPView.mid_.dialog = new Dialog(empView, R.style.dialog);
		EMPView.mid_.dialog.setContentView(ll);
		Window mWindow = EMPView.mid_.dialog.getWindow();
		mWindow.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
		mWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		if (!empView.isFinishing()) {
			EMPView.mid_.dialog.show();
		}

	}

	/**
	 * Parses pickerinfo for target 1, shaped like [{"P":[{"C":{"vin":"1","ein":"2"}}]}], taking
	 * the single key of each entry as the province or city name. Fills provinceNames, cityNames
	 * and, per province row, maps from city row to the vin or ein string. The city matching
	 * province and city has its raw values copied into vin_, ein_ and the numbers. A JSONException
	 * stops parsing and leaves the arrays partly filled.
	 */
	@SuppressWarnings("unchecked")
	void parseWheelJOSN(String jsonStr, String province, String city) {
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(jsonStr);
			if (jsonArray != null && jsonArray.length() > 0) {
				provinceNames = new String[jsonArray.length()];
				cityNames = new String[jsonArray.length()][];

				int jsonArraySize = jsonArray.length();
				for (int i = 0; i < jsonArraySize; i++) {

					JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
					String provinceKey = jsonObject.keys().next().toString();
					provinceNames[i] = provinceKey;
					Object provinceValue = jsonObject.get(provinceKey);
					if (provinceValue instanceof JSONArray) {
						JSONArray valueJson = new JSONArray(
								provinceValue.toString());
						if (valueJson.length() > 0) {
							String[] cityValueArray = new String[valueJson
									.length()];

							HashMap<Integer, String> vinMap = new HashMap<Integer, String>();
							HashMap<Integer, String> einMap = new HashMap<Integer, String>();

							int valueJsonSize = valueJson.length();
							for (int j = 0; j < valueJsonSize; j++) {

								
								String attribute;
									JSONObject valJsonObject = new JSONObject(
											valueJson.getString(j));
									String cityKey = valJsonObject.keys().next()
											.toString();
									cityValueArray[j] = cityKey;
									
									 attribute = valJsonObject
											.getString(cityKey);
									
									JSONObject attriJsonObject = new JSONObject(
											attribute);
									
									String vin = null;
									String ein = null;
									
									// Presence is tested on the raw attribute text; a missing
									// entry stores null, which initClick and the confirm button
									// treat as no value.
									if (attribute.indexOf("vin") != -1) {
										vin = attriJsonObject.getString("vin");
									}
									vinMap.put(j, vin);

									if (attribute.indexOf("ein") != -1) {
										ein = attriJsonObject.getString("ein");
									}
									einMap.put(j, ein);

									// Compared with the trimmed province and city from this
									// select's value.
									if (provinceKey.equals(province.trim())
											&& cityKey.equals(city.trim())) {
										vin_ = vin;
										ein_ = ein;
										
										if (vin!= null)
											vinNum_ = Integer.valueOf(vin);
										if (ein != null)
											einNum_ = Integer.valueOf(ein);
									}
									

								
							}

							vinData.put(i, vinMap);
							einData.put(i, einMap);

							cityNames[i] = cityValueArray;
						}
					} else {
						// A province with no city list gets an empty city array and no vin/ein
						// map. Choosing it later keeps the previous vin/ein values.
						provinceData.put(i, provinceValue.toString());
						cityNames[i] = new String[] {};
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses pickerinfo for target 2, shaped like [{"P":[{"C":{"p1":"c1"}}]}]: each city object's
	 * single key is the province code and its value the city code. That example gives
	 * cityNames[0][0]="C", provinceCodes[0][0]="p1" and cityCodes[0][0]="c1", so names and codes
	 * share one [province][city] index.
	 */
	@SuppressWarnings("unchecked")
	void parsePostData(String jsonStr) {
		JSONArray jsonArray;
		try {
			jsonArray = new JSONArray(jsonStr);
			if (jsonArray != null && jsonArray.length() > 0) {
				provinceNames = new String[jsonArray.length()];
				cityNames = new String[jsonArray.length()][];
				provinceCodes = new String[jsonArray.length()][];
				cityCodes = new String[jsonArray.length()][];

				int jsonArraySize = jsonArray.length();
				for (int i = 0; i < jsonArraySize; i++) {

					JSONObject jsonObject = new JSONObject(jsonArray.getString(i));
					String pName = jsonObject.keys().next().toString();
					provinceNames[i] = pName;
					// Every province gets a city array, empty unless a non-empty list follows; its
					// code rows then stay null.
					cityNames[i] = new String[] {};
					Object pvalue = jsonObject.get(pName);
					if (pvalue instanceof JSONArray) {
						JSONArray valueJson = new JSONArray(pvalue.toString());
						if (valueJson.length() > 0) {
							String[] cityValueArray = new String[valueJson
									.length()];
							String[] pCodesArray = new String[valueJson.length()];
							String[] cCodesArray = new String[valueJson.length()];

							int valueJsonSize = valueJson.length();
							for (int j = 0; j < valueJsonSize; j++) {

								JSONObject valJsonObject = new JSONObject(
										valueJson.getString(j));
								String cityName = valJsonObject.keys().next()
										.toString();
								cityValueArray[j] = cityName;
								String postCodes = valJsonObject
										.getString(cityName);
								JSONObject postCodesJsonObject = new JSONObject(
										postCodes);

								// the first one is provincecode ,the second one
								// is citycode
								String pCode = postCodesJsonObject.keys().next()
										.toString();
								String cCode = postCodesJsonObject
										.getString(pCode);
								pCodesArray[j] = pCode;
								cCodesArray[j] = cCode;
							}
							cityNames[i] = cityValueArray;
							provinceCodes[i] = pCodesArray;
							cityCodes[i] = cCodesArray;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the two-wheel picker: provinces on the left and the shortened cities of the chosen
	 * province on the right, each half the screen wide, with five rows visible. Changing the
	 * province swaps the city list and resets it to the first row. The starting rows come from
	 * DefaultValue when set, else from the first option's value. Needs provinceNames and cityNames
	 * of equal length from one of the parsers.
	 */
	void creatPickSelect() {
		visiableItems = 5;

		wideTypePicker = new WView(empView);
		wideTypePicker.setLayoutParams(new LinearLayout.LayoutParams(
				SCREENWIDTH / 2, LinearLayout.LayoutParams.WRAP_CONTENT));
		wideTypePicker.setVisibleItems(visiableItems);
		wideTypePicker.setAdapter(new ArrayWheelAdapter<String>(provinceNames));
		abbrCityNames = new String[provinceNames.length][];

		TextPaint font = new TextPaint();

		int provinceNamesLen = provinceNames.length;

		for (int i = 0; i < provinceNamesLen; i++) {
			String[] temp = new String[cityNames[i].length];
			int perCityNameLen = cityNames[i].length;
			for (int j = 0; j < perCityNameLen; j++) {
				// Shortened to fit a fifth of the screen width, measured with a default TextPaint.
				temp[j] = Utils.abbrevString(cityNames[i][j], font,
						SCREENWIDTH / 5);
			}
			abbrCityNames[i] = temp;
		}

		thinTypePicker = new WView(empView);
		thinTypePicker.setLayoutParams(new LinearLayout.LayoutParams(
				SCREENWIDTH / 2, LinearLayout.LayoutParams.WRAP_CONTENT));
		thinTypePicker.setVisibleItems(visiableItems);

		wideTypePicker.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				thinTypePicker.setAdapter(new ArrayWheelAdapter<String>(
						abbrCityNames[newValue]));
				thinTypePicker.setCurrentItem(0);

			}
		});

		wideTypePicker.setCurrentItem(wideCurrentItem);
		// Without a default, the first option's value, e.g. "P_C", picks province "P" and the last
		// city row whose shortened name equals "C"; the city wheel shows the province row where
		// that city was found, or row 0 when none matches.
		if (DefaultValue == null) {
			SelectOption sOption = (SelectOption) childrenList_.get(0);
			String optionValue = (String) (sOption.property_.get("value"));
			String province = optionValue
					.substring(0, optionValue.indexOf("_"));
			String city = optionValue.substring(optionValue.indexOf("_") + 1,
					optionValue.length());

			for (int i = 0; i < provinceNames.length; i++) {
				if (provinceNames[i].equals(province)) {
					wideCurrentItem = i;
				}
			}
			int indexI = 0;
			int indexJ = 0;

			for (int i = 0; i < abbrCityNames.length; i++) {
				for (int j = 0; j < abbrCityNames[i].length; j++) {
					if (abbrCityNames[i][j].equals(city)) {
						indexI = i;
						indexJ = j;
					}
				}
			}
			wideTypePicker.setCurrentItem(wideCurrentItem);
			thinTypePicker.setAdapter(new ArrayWheelAdapter<String>(
					abbrCityNames[indexI]));
			thinTypePicker.setCurrentItem(indexJ);
		} else {
			// With a default, only the cities of wideCurrentItem are searched by full name; row 0
			// when none matches.
			String[] defParts = DefaultValue.split("_");
			String defCity = defParts[defParts.length - 1].trim();
			int defIndex = 0;
			for (int j = 0; j < cityNames[wideCurrentItem].length; j++) {
				if (defCity.equals(cityNames[wideCurrentItem][j])) {
					defIndex = j;
				}
			}
			thinTypePicker.setAdapter(new ArrayWheelAdapter<String>(
					abbrCityNames[wideCurrentItem]));
			thinTypePicker.setCurrentItem(defIndex);
		}

		pickerContainer = new LinearLayout(empView);
		pickerContainer.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		pickerContainer.setGravity(Gravity.CENTER_HORIZONTAL);
		pickerContainer.setOrientation(LinearLayout.HORIZONTAL);
		pickerContainer.addView(wideTypePicker);
		pickerContainer.addView(thinTypePicker);
		// Closes the wait dialog before the picker is created, unless the activity is finishing.
		if (!empView.isFinishing()) {
			WaitDialog.cancelProgressBar(empView);
		}
		// Also kept in pickerDialog_, because other selects overwrite the shared slot.
		pickerDialog_ = EMPView.mid_.pickerDialog = new AlertDialog.Builder(empView).create();
		EMPView.mid_.pickerDialog.setView(pickerContainer);
		EMPView.mid_.pickerDialog.setButton(empView.getString(R.string.sure),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Reads both wheels and builds label and value per target, records the
						// rows, stores the label as text_ and the value as the value property,
						// then redraws on the UI thread and closes.
						int wideItem = wideTypePicker.getCurrentItem();
						int thinItem = thinTypePicker.getCurrentItem();
						String label = "";
						String value = "";

						if (target == 1) {
							String provinceName = provinceNames[wideItem];
							// A city row past the list, as for a province without cities, uses the
							// province name: label "P", value "P_P".
							String cityName = thinItem < cityNames[wideItem].length ? cityNames[wideItem][thinItem] : null;

							if (cityName == null || cityName.length() == 0) {
								cityName = provinceName;
							}
							label = cityName;
							value = provinceName.concat("_").concat(cityName);

							String vin;
							String ein;

							if (vinData.get(wideItem) != null && einData.get(wideItem) != null) {
							if (vinData.get(wideItem).get(thinItem) != null
									&& einData.get(wideItem).get(thinItem) == null) {
								vin = vinData.get(wideItem).get(thinItem)
										.toString();
								vin_ = "vin";
								vinNum_ = Integer.valueOf(vin);
								ein_ = null;
								einNum_ = 0;
							} else if (einData.get(wideItem).get(thinItem) != null
									&& vinData.get(wideItem).get(thinItem) == null) {
								ein = einData.get(wideItem).get(thinItem)
										.toString();
								ein_ = "ein";
								einNum_ = Integer.valueOf(ein);
								vin_ = null;
								vinNum_ = 0;
							} else if (einData.get(wideItem).get(thinItem) != null
									&& vinData.get(wideItem).get(thinItem) != null) {
								vin = vinData.get(wideItem).get(thinItem)
										.toString();
								vin_ = "vin";
								vinNum_ = Integer.valueOf(vin);

								ein = einData.get(wideItem).get(thinItem)
										.toString();
								ein_ = "ein";
								einNum_ = Integer.valueOf(ein);
							}
							}
							// The click action runs here, before text_ and the value property are
							// set further down.
							Select.this.onClick((String) property_.get("click"));
						} else if (target == 2) {
							// A province with no cities gives no value; the handler returns
							// without changing any field.
							if (thinItem >= cityNames[wideItem].length) {
								return;
							}
							String provinceName = provinceNames[wideItem];
							String cityName = cityNames[wideItem][thinItem];
							if (isMall_) {
								label = new StringBuilder(provinceName)
										.append(" ").append(cityName)
										.toString();
							} else {
								// Example: province "AB" and city "ABx" share their first two
								// characters, so the label is "ABx"; otherwise it is province
								// followed by city.
								if (cityName.substring(0, 2).equals(
										provinceName.substring(0, 2))) {
									label = cityName;
								} else {
									label = provinceName.concat(cityName);
								}
							}
							// Example: city "C" of province "P" with codes p1 and c1 gives
							// "P_p1:C_c1".
							value = provinceName
									.concat("_")
									.concat(provinceCodes[wideItem][thinItem])
									.concat(":")
									.concat(cityName)
									.concat("_")
									.concat(cityCodes[wideItem][thinItem]);
						}

						wideCurrentItem = wideItem;
						cit = thinItem;
						text_ = label;
						property_.put("value", value);
						empView.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								realView_.invalidate();

							}
						});
						EMPView.mid_.pickerDialog.dismiss();
					}

				});

		// The second button only closes the dialog, leaving the text, value and rows as they were.
		EMPView.mid_.pickerDialog.setButton2("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				EMPView.mid_.pickerDialog.dismiss();

			}
		});

	}

}
