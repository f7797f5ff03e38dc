/*
 * Draws a radio-button component whose real view is the inner MyLPRadio. Every instance adds
 * itself to radioList_ in initRealView. Radios sharing a "name" property act as a group: releasing
 * a touch on one unchecks the others and checks it, and asking any of them for "value" returns the
 * checked member's value. mouldH loads the icons, scales them to height_ and lays out the text
 * beside them. onDraw draws a label-only style when a search key is set, otherwise the icon
 * followed by plain or justified multi-line text. initRealView must run before isChecked,
 * applyChecked or drawing, since these cast realView_.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.RadioButton;

import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;

public class LPRadio extends Component 
{
	/**
	 * Pixel gap between the icon and the start of the text.
	 */
	private int gap = 10;
	public Bitmap checkedImg_, unCheckedImg_;
	private String searchKey;
	private Activity activity;
	
	/**
	 * Unchecks every registered radio with the same name, this one included, then checks this one;
	 * the "checked" property is kept in step with the button state. A radio whose name is null
	 * matches no others.
	 */
	private void applyTextStyle()
	{
		int size = radioList_.size();
		String name = getPropertyByName("name");
		String s;
		for(int i = 0; i < size; i++)
		{
			LPRadio r = (LPRadio)radioList_.get(i);
			s = r.getPropertyByName("name");
			if(s != null && s.equals(name))
			{
				r.applyChecked(false);
				r.setPropertyByName("checked", "false");
				r.invalidate();
			}
		}
		applyChecked(true);
		setPropertyByName("checked", "true");
		invalidate();
	}
	
	private void applyChecked(boolean checked)
	{
		((MyLPRadio)realView_).setChecked(checked);
	}
	
	public String getPropertyByName(String key)
	{
		String value = "";
		// "value" is resolved at group level: the loop keeps the first checked radio with this
		// radio's name, and radio is reset to null after each miss, so "" is returned when no
		// member is checked. The inner "name" lookups go through the else branch, so there is no
		// recursion.
		if(radioList_ != null && key != null && key.equals("value"))
		{
			LPRadio radio = null;
			String name = getPropertyByName("name");
			int len = radioList_.size();
			for(int i = 0; i < len; i++)
			{
				radio = (LPRadio)radioList_.get(i);

				String nameObj = radio.getPropertyByName("name");					
				boolean checked = radio.isChecked() ? true : false;					
				if(nameObj != null && nameObj.equals(name) && checked) break;
				radio = null;
			}
			
			if(radio != null)
			{
				// Reads property_ directly rather than through getPropertyByName, which would
				// re-enter the group lookup.
				value = (String)radio.property_.get(key);
				if(value == null) value = "";
			}
		}
		else
		{
			value = super.getPropertyByName(key);
		}
		return value;
	}
	public void initRealView(Activity context, String text) 
	{
		super.initRealView(context, text);
		realView_ = new MyLPRadio(context, text);
		this.activity = context;
		// The list is created on first use; calling initRealView twice on one radio registers it
		// twice.
		if(radioList_ == null)radioList_ = new ArrayList<Component>();
		radioList_.add(this);
	}

	public boolean isChecked()
	{
		return ((MyLPRadio)realView_).isChecked();
	}
	
	public void mouldCssStyle()
	{
		super.mouldCssStyle();
		// The background style whose property has the larger index is applied; on a tie the colour
		// is used.
		if(cssStyle_.getPropertyIndex("background-image") > 
			cssStyle_.getPropertyIndex("background-color"))
		{
			setBackgroundDrawableByCssStyle();
		}
		else
		{
			setBackgroundColorByCssStyle();
		}
	}

	public void mouldH() throws Exception
	{
		super.mouldH();
		setRadioBoxIcons();
		// Text is shifted right by icon width plus gap only in radio mode (no search key), when
		// "loop" is null or empty, and once both icons are loaded.
		if (searchkey() == null && (getPropertyByName("loop") == null||"".equalsIgnoreCase(getPropertyByName("loop"))))
		{
			if (checkedImg_ != null && unCheckedImg_ != null)
			{
				reSetTextLayoutParams(checkedImg_.getWidth() + gap);
			}
		}
		
		if (cssStyle_ != null)
		{
			mouldCssStyle();
		}
	}
	public String searchkey()
	{
		return searchKey;
	}
	
	public final void setRadioBoxIcons() 
	{
		try
		{
			// Icons are loaded from the radio_checked and radio_unchecked drawables only while one
			// is missing; the scaling below runs on every call.
			if((checkedImg_ == null || unCheckedImg_ == null)
					&& getContext() != null)
			{
				int r = Utils.getResourcesId(getContext(), "radio_checked", "drawable");
				checkedImg_ = Utils.getBitmap(r,activity);
				r = Utils.getResourcesId(getContext(), "radio_unchecked", "drawable");
				unCheckedImg_ = Utils.getBitmap(r,activity);
			}

			if (checkedImg_ != null && unCheckedImg_ != null) 
			{
				// Icons become height_ by height_ squares, so their width equals the component
				// height.
				checkedImg_ = Bitmap.createScaledBitmap(checkedImg_, height_, height_, true);
				unCheckedImg_ = Bitmap.createScaledBitmap(unCheckedImg_, height_, height_, true);
			}
		}
		catch(Exception e)
		{
			Utils.printException(e);
		}
	}

	public void setSearchkey(String key)
	{
		searchKey = key;
	}
	
	public class MyLPRadio extends RadioButton 
	implements Component.CompositedComponent
	{

		public MyLPRadio(Context context, String btnStr)
		{
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
			setText(btnStr);
			// A "checked" property whose value is exactly "checked" starts the button checked; any
			// other value, or none, is normalised to "false".
			if(LPRadio.this.getPropertyByName("checked") != null)
			{
				if(LPRadio.this.getPropertyByName("checked").equals("checked"))
				{
					setChecked(true);
					LPRadio.this.setPropertyByName("checked", "true");
				}
				else
				{
					LPRadio.this.setPropertyByName("checked", "false");
				}
			}
			else 
			{
				LPRadio.this.setPropertyByName("checked", "false");
			}
		}

		private int textHeight()
		{
			return(int)LPRadio.this.paint_.getTextSize();
		}

		private void drawLabel(Canvas canvas, int x, int y) 
		{
			int color;
			if(LPRadio.this.cssStyle() != null)
			{
				color = LPRadio.this.fgColor();
			}
			else
			{
				try 
				{
					color = getTextColors().getDefaultColor();
				} 
				catch (Exception e) 
				{    
					color = getCurrentTextColor();      
				}  
			}
			LPRadio.this.paint_.setColor(color);
			LPRadio.this.paint_.setAntiAlias(true); 

			int textH = textHeight();
			// Label text starts one gap plus one text height from x.
			int textX = x + LPRadio.this.gap + textH;
			String text = (String)LPRadio.this.property_.get("text");
			if(text != null)
			{
				if(isFocused())
				{
					LPRadio.this.paint_.setColor(0xff2874dc);
					// The highlight width is textX plus the measured text when that fits under
					// width_ - textH - 10, otherwise that limit; a focused label gets a blue fill
					// and is drawn by drawMoveStr, while an unfocused one is abbreviated to the
					// same limit.
					int width = (int) (textX + 
							LPRadio.this.paint_.measureText(text) < LPRadio.this.width_ - textH -10? 
									LPRadio.this.paint_.measureText(text) + textX: LPRadio.this.width_ - textH - 10);
					LPRadio.this.paint_.setStyle(Paint.Style.FILL);
					canvas.drawRect(textX, y, textX + width, y + textH + 2, LPRadio.this.paint_);
					LPRadio.this.drawMoveStr(this, canvas, width, LPRadio.this.paint_, 
							text, textX, y + textH);
				}
				else
				{
					text = Utils.abbrevString(text, LPRadio.this.paint_, LPRadio.this.width_ - textH -10);
					canvas.drawText(text, textX, y + textH, LPRadio.this.paint_);
				}
			}
		}
		
		@Override
		public Component composited() 
		{
			return LPRadio.this;
		}

		protected void drawRadio(Canvas canvas, int x, int y)
		{		
			Bitmap bm = null;
			if(isChecked())
			{
				bm = LPRadio.this.checkedImg_;
			}
			else
			{
				bm = LPRadio.this.unCheckedImg_;
			}
			
			int w = 0;
			if(bm != null) 
			{
				Paint p = null;
				try
				{
					p = getPaint();
					canvas.drawBitmap(bm, x, y, p);
					
					w = bm.getWidth();
				}
				catch(Exception e)
				{
					Utils.printException(e);
				}
			}
			
			int textX = x + w + LPRadio.this.gap;

			// The baseline centres the text on the icon height, or on the view height without an
			// icon, e.g. icon 40 and text size 20 give (40+20)>>1 = 30.
			y = bm == null? (int)
			(this.getHeight() + getPaint().getTextSize())>> 1:
			(int)(bm.getHeight() + getPaint().getTextSize())>> 1;

			String text = LPRadio.this.getPropertyByName("text");
			if(text != null && !text.equals(""))
			{
				// Multi-line text is justified; glyph positions are computed once into pos_ and
				// reused on later draws.
				if(stringArr_ != null && stringArr_.length > 1)
				{
					
					// Line height is three quarters of the text size, e.g. size 20 gives 15.
					int lineHeight = (int)(getPaint().getTextSize() * 3) >> 2;
					int lineCount = LPRadio.this.stringArr_.length;
					
					float trimmedSize = 0;
					
					float textY = Utils.getScaledValueY(LPRadio.this.paddingUnit_) + lineHeight;
					if(LPRadio.this.pos_ == null) 
					{
						LPRadio.this.pos_ = new float[lineCount][];
						for(int i = 0; i < lineCount; i++)
						{
							if(LPRadio.this.stringArr_[i].endsWith("\n"))
							{
								String s = LPRadio.this.stringArr_[i].substring(0, 
										LPRadio.this.stringArr_[i].lastIndexOf("\n"));
								// The spare width is spread over the gaps between characters, e.g.
								// maxLineWidth_ 200, measured 170, 7 characters gives 30/6 = 5 px
								// per gap; a trailing newline is stripped first.
								trimmedSize = 
									(LPRadio.this.maxLineWidth_ - 
											getPaint().measureText(s))/
											(s.length() - 1);
								
								LPRadio.this.pos_[i] = new float[s.length()<<1];
							}
							else
							{
								trimmedSize = 
									(LPRadio.this.maxLineWidth_ - 
									getPaint().measureText(LPRadio.this.stringArr_[i]))/
									(LPRadio.this.stringArr_[i].length() - 1);
								
								LPRadio.this.pos_[i] = 
									new float[LPRadio.this.stringArr_[i].length()<<1];
							}
							// The last line and lines ending in a newline are not stretched.
							if(i == lineCount -1 || 
									LPRadio.this.stringArr_[i].endsWith("\n"))
								trimmedSize = 0;
							
							if(i > 0) 
								textY += (float)(Utils.getScaledValueY(LPRadio.this.lineSpacing_)
										+ lineHeight);
							
							// pos_[i] holds x,y pairs: even index j is the x of character j/2, the
							// start plus j/2 gaps plus the width of the preceding characters; odd
							// indexes hold the line's y.
							for(int j = 0; j < LPRadio.this.pos_[i].length; j++)
							{
								if(j == 0)LPRadio.this.pos_[i][j] = textX;
								else if (j % 2 == 0)LPRadio.this.pos_[i][j] = 
									textX + (j>> 1)*trimmedSize + 
									getPaint().measureText(
											LPRadio.this.stringArr_[i].substring(0, j>> 1));
								else LPRadio.this.pos_[i][j] = textY;
							}
						}
					}
					for(int i = 0; i < lineCount; i++)
					{
						if(LPRadio.this.stringArr_[i] != null && 
								LPRadio.this.pos_ != null)
						{
							// The newline is stripped again so the text length matches the pos_
							// array built from the stripped line.
							if(LPRadio.this.stringArr_[i].endsWith("\n"))
							{
								String s = LPRadio.this.stringArr_[i].substring(0, 
										LPRadio.this.stringArr_[i].lastIndexOf("\n"));
								canvas.drawPosText(s, LPRadio.this.pos_[i], getPaint());
							}							
							else
							{
								canvas.drawPosText(
										LPRadio.this.stringArr_[i], LPRadio.this.pos_[i], getPaint());
							}
						}
					}
				}
				else
				{
					canvas.drawText(text, textX, y, getPaint());				
				}
			}
		}
		@Override
		protected void onDraw(Canvas canvas) 
		{
			// With a search key the view draws the label style instead of the radio icon.
			if(searchkey() != null)
			{
				drawLabel(canvas, 0, 0);
			}
			else
			{
				drawRadio(canvas, 0, 0);	
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) 
		{
			boolean c = false;
			// A disabled radio falls back to the stock RadioButton handling. An enabled one
			// consumes down (records y and takes focus), returns false for moves, and on release
			// applies group selection before running the "onclick" handler.
			if(!isEnable())
			{
				c = super.onTouchEvent(event);
			}
			else
			{
				switch (event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					yDown_ = event.getY();
					requestFocus();
					c = true;
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					applyTextStyle();
					c = onClick((String) 
							composited().property_.get("onclick"));
					break;
				default:
					c = super.onTouchEvent(event);
					break;
				}
			}
			return c;
		}
	}
}
