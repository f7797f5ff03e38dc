/*
 * Wraps an inner ImageView, MyImg, that draws a bitmap inside a border and margins, with an
 * optional description below it or, in giant-stride mode, over it. setImage derives the view size
 * from the bitmap. mouldW may then overwrite that size from CSS, and onMeasure reports whatever
 * size was last set. The bitmap and layout params are applied on the UI thread, so the context
 * must be an Activity that is also an EMPView and a BaseView. The link, focus image and
 * description setters change what onDraw paints, and releaseResource recycles the held bitmaps.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.EMPView;
import com.zalnolia.tools.ui.BaseView;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.CssStyle;
import com.zalnolia.tools.utils.Utils;

public class Img extends Component {

	/**
	 * Border width in pixels on each side; setImage adds it twice to each dimension.
	 */
	private static final int BORDER_WIDTH = 5;
	protected CssStyle cssStyle_;
	private Bitmap focusImg_;
	private BaseView bv_;
	private TextPaint font_;
	private boolean isInTable_;
	int width_;
	int height_;
	Bitmap img_;
	CssStyle cssStyle;
	String descriptionText_;
	private int marginTop_;
	private int marginLeft_;
	private int marginBottom_;
	private int marginRight_;
	private ViewGroup.LayoutParams viewLPFinal_ = null;
	String deletelinkAddr_;
	String linkAddr_;
	boolean isHyperLink_;// true when the image links to an address
	int borderWidth_ = BORDER_WIDTH;
	Bitmap img_1 = null;
	boolean focusable_;// current img is focused
	boolean currentSelected = false;
	boolean isGiantstride_ = false;
	boolean isCoverFlow_;
	boolean isImageScroller_ = false;
	String action_;
	int left_;
	int top_;
	String attrValue_;
	String link_;
	String isEncrypt_;
	String funId_;
	
	boolean isStore_;
	
	boolean isMove_;
	
	private EMPView empView;

	/**
	 * The context is cast to EMPView, to Activity and, inside MyImg, to BaseView, so any other
	 * context type throws ClassCastException.
	 */
	public Img(Context context) {
		empView = (EMPView) context;
		initRealView((Activity) context, null);
		
	}
	

	public Img(Context context, Bitmap image) {
		empView = (EMPView) context;
		initRealView((Activity) context, null);
		((MyImg) realView_).setImage(image);
	}

	@Override
	public void initRealView(Activity context, String text) {
		super.initRealView(context, text);
		realView_ = new MyImg(context);
	}

	@Override
	public void mouldW() throws Exception {
		super.mouldW();

		// In giant-stride mode, size and layout params are left unchanged once the base class has
		// run.
		if (isGiantstride_)
			return;

		if (cssStyle_ != null) {
			cssStyle = cssStyle_;
			// A background colour of 0 counts as unset and leaves the current background; CSS
			// width and height replace the image-derived size only when positive.
			int color = Integer.valueOf(fixedPX(cssStyle
					.getProperty("background-color")));
			if (color != 0) {
				realView_.setBackgroundColor(color);
			}
			if (Integer.valueOf(fixedPX(cssStyle_.getProperty("width"))) > 0)
				width_ = Integer.valueOf(fixedPX(cssStyle_.getProperty("width")));
			if (Integer.valueOf(fixedPX(cssStyle_.getProperty("height"))) > 0)
				height_ = Integer.valueOf(fixedPX(cssStyle_.getProperty("height")));
		}

		android.widget.LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				width_, height_);
		// Wrapping the linear params in absolute-layout params carries the same width and height,
		// so the view can sit in an AbsoluteLayout.
		AbsoluteLayout.LayoutParams abs = new AbsoluteLayout.LayoutParams(lp);
		setLayoutParams(abs);
	}

	/**
	 * A link makes the image focusable, and onDraw then paints the focus image instead, when one
	 * is set.
	 */
	void setToLink(String link) {

		if (link != null) {
			isHyperLink_ = true;
			linkAddr_ = link;
			focusable_ = true;
		} else {
			isHyperLink_ = false;
			linkAddr_ = null;
			focusable_ = false;
		}
	}

	void setToDeleteLink(String dellink) {
		if (dellink != null) {
			deletelinkAddr_ = dellink;
		} else {
			deletelinkAddr_ = null;
		}
	}

	void setToFunId(String funId) {
		if (funId != null) {
			funId_ = funId;
		} else {
			funId_ = null;
		}
	}

	/**
	 * Set when setImage posts its work and cleared once that work has run on the UI thread;
	 * static, so shared by all images.
	 */
	static boolean uiThreadIsruning_ = false;

	public String getDescriptionText() {
		return descriptionText_;
	}

	public Paint getFont() {
		return font_;
	}

	private int touchDownX_ = 0;
	private int touchDownY_ = 0;
	private int touchUpX_ = 0;
	private int touchUpY_ = 0;

	void setDescriptionText(String desptText) {
		if (font_ == null) {
			font_ = new TextPaint();
			font_.setTextSize(Utils.getScaledValueX(ConfigManager.SIZE_SMALL));
		}
		descriptionText_ = desptText;
	}

	void setIsGiantstride(boolean isGaintstride) {
		isGiantstride_ = isGaintstride;
	}

	void setFocusImage(Bitmap bmp) {
		focusImg_ = bmp;
	}

	public class MyImg extends ImageView implements
			Component.CompositedComponent {

		public MyImg(Context context) {
			super(context);
			bv_ = (BaseView) context;
		}

		public MyImg(Context context, Bitmap image) {
			super(context);
			bv_ = (BaseView) context;
			if (image == null) {
				throw new NullPointerException("The image is NULL!");
			}
			img_ = image;
			setImage(img_);
		}

		public String getDescriptionText() {
			return descriptionText_;
		}	

		public void setDescriptionText(String text) {
			if (font_ == null) {
				font_ = new TextPaint();
				font_.setTextSize(Utils.getFontSize(20));
			}
			descriptionText_ = text;
		}

		public void setImage(Bitmap image) {
			// Example: a 100x80 bitmap with no margins and the default 5-pixel border gives width_
			// 110 and height_ 90.
			int height = 250;
			if (image != null) {
				img_ = image;
				if(!isGiantstride_){
					height_ = img_.getHeight() + marginTop_ + marginBottom_ + borderWidth_ * 2;
					width_ = img_.getWidth() + marginLeft_ + marginRight_ + borderWidth_ * 2;
				}
				// Cover flow caps the height at 250 and the width at three fifths of the screen
				// (288 on a 480-pixel screen), then scales the bitmap to exactly that size.
				if (isCoverFlow_) {
					height_ = height_ <= 250 ? height_ : height;// set fixed height
					width_ = width_ > (3 * SCREENWIDTH / 5) ? (3 * SCREENWIDTH / 5) : width_;// set fixed width
					img_ = Bitmap.createScaledBitmap(image, width_, height_, true);
				}
				if (width_ > SCREENWIDTH)
					width_ = SCREENWIDTH;

				if (!isGiantstride_) {
					// Existing layout params are kept without resizing; new ones with the computed
					// size are made only when the view has none.
					ViewGroup.LayoutParams lp = getLayoutParams();
					if (lp == null)
						lp = new LinearLayout.LayoutParams(width_, height_);
					viewLPFinal_ = lp;
				}
				uiThreadIsruning_ = true;
				// setImage may run off the UI thread, so the bitmap and params are applied inside
				// a runnable posted to it.
				bv_.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (isGiantstride_) {
							setScaleType(MyImg.ScaleType.FIT_XY);
						}

						setImageBitmap(img_);

						if (!isGiantstride_)
							setLayoutParams(viewLPFinal_);
							uiThreadIsruning_ = false;
							}
						});
			}
		}

		/**
		 * Unlike the outer setToLink, this one leaves isHyperLink_ unchanged.
		 */
		public void setToLink(String link) {

			if (link != null) {

				linkAddr_ = link;
				focusable_ = true;
			} else {
				linkAddr_ = null;
				focusable_ = false;
			}

		}

		@Override
		public Component composited() {
			return Img.this;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (img_ != null) {
				int imgWidth = img_.getWidth();
				int startTop = marginTop_ + borderWidth_;
				
				// draw image 
				if(isGiantstride_ || isCoverFlow_){
					super.onDraw(canvas);
				}else{
					if (focusable_ && focusImg_ != null) {
						// x is half the spare width, so the 110-wide, 100-pixel bitmap from
						// setImage is drawn at x 5; y is the top margin plus the border.
						canvas.drawBitmap(focusImg_, ((width_ - imgWidth) >> 1), startTop, font_);
					}else {
						if(isStore_){
							
							canvas.drawBitmap(img_, ((width_ - imgWidth) >> 1), startTop, font_);
						}else{
							canvas.drawBitmap(img_, ((width_ - imgWidth) >> 1), startTop, font_);
						}
					}
				}
				
				// draw description
				if (descriptionText_ != null) {
					font_.setColor(0xFF1D5175);
					font_.setTextSize(Utils.getScaledValueX(15));
					font_.setAntiAlias(true);
					if(isGiantstride_){
						Paint textpaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
						textpaint.setTextSize(Utils.getScaledValueX(10));
						// Keeps the longest prefix of at most eight characters narrower than 50
						// pixels at the small size. If the whole text is wider than the scaled
						// 60-pixel cell, that prefix plus "..." is drawn at x 4; otherwise the
						// full text is centred in the cell.
						int index = 0;
						for(int i=0;i<descriptionText_.length();i++){
							if(i<=8 && (int)textpaint.measureText(descriptionText_.substring(0, i)) < 50 ){
								index = i;
							}
						}
						if(Utils.getScaledValueX(60) - (int)textpaint.measureText(descriptionText_) < 0){
							canvas.drawText(descriptionText_.substring(0, index).concat("..."), 4, startTop + Utils.getScaledValueX(60-8), textpaint);
						}else{
							canvas.drawText(descriptionText_, (Utils.getScaledValueX(60)-(int)textpaint.measureText(descriptionText_))>>1, startTop + Utils.getScaledValueX(60-8), textpaint);
						}
					}else{
						if(isStore_){
							Paint textpaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
							textpaint.setTextSize(10);
							canvas.drawText(descriptionText_, (width_-(int)textpaint.measureText(descriptionText_))>>1,
									startTop +img_.getHeight(), textpaint);
						}else{
							// The drawn text is shortened to fit between the margins and placed 10
							// scaled pixels below the bitmap.
							canvas.drawText(Utils.abbrevString(descriptionText_, font_, width_ - marginLeft_ - marginRight_),
									 (width_-(int)font_.measureText(descriptionText_))>>1, startTop + img_.getHeight() + Utils.getScaledValueX(10), font_);
						}
					}
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int end = event.getAction();

			switch (end) {
			case MotionEvent.ACTION_DOWN:
				touchDownX_ = (int) event.getX();
				touchDownY_ = (int) event.getY();
			case MotionEvent.ACTION_UP:

				touchUpX_ = (int) event.getX();
				touchUpY_ = (int) event.getY();

				// A touch cancels the shared advertisement timer and clears the reference, so
				// later touches skip this step.
				if (LPAdvertisement.AdvertisementTimer_ != null) {
					LPAdvertisement.AdvertisementTimer_.cancel();
					LPAdvertisement.AdvertisementTimer_ = null;
				}

				break;
			default:
				break;

			}

			// Returning false leaves the event unconsumed by this view.
			return false;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Ignores the parent's constraints and reports the size last set by setImage or
			// mouldW.
			setMeasuredDimension(width_, height_);
		}
	}

	/**
	 *  the following interface is designed to release bitmap resources
	 */
	public void setInTable(boolean isInTable){
		isInTable_ = isInTable;
	}
	
	public boolean isInTable(){
		return isInTable_;
	}
	
	public void releaseResource(View v){

		// Each bitmap is recycled only if present and not yet recycled, and its field is cleared
		// either way, so a second call does nothing more.
		if (focusImg_ != null && !focusImg_.isRecycled())
			focusImg_.recycle();
		focusImg_ = null;
		if (img_ != null && !img_.isRecycled())
			img_.recycle();
		img_ = null;
		if (img_1 != null && !img_1.isRecycled())
			img_1.recycle();
		img_1 = null;
	}
	
	/**
	 * set whether to encrypt
	 */
	@Override
	public void setEncrypt(String isEncrypt) {
		isEncrypt_ = isEncrypt;
	}
}
