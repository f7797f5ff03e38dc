/*
 * Renders a tappable container whose backing view paints an optional filled background and a
 * rounded stroke border, then a grey tint while a click is being handled. A click passes a
 * login-page guard, a global in-progress flag and a 1200 ms debounce before the parent handles it,
 * and a runnable posted for 200 ms later clears the tint and the flag. mouldW reads the border,
 * colour and vertical-gap properties that onDraw later uses. Separately, fragments added through
 * addBuffer are paged in windows of "maxleng" entries, and each page is wrapped in a div tag.
 * Setting "src" decodes a Base64 image, crops it to a circle with a white ring and shows it as the
 * background.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.EMPView;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPLayout;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;

public class LPDiv extends LPLayout{

	/**
	 * Stroke colour for drawWaneBorder, set by mouldW from "bordercolor", or #ABABAB when that
	 * property is absent.
	 */
	int border_color;
	/**
	 * True only when the "border" property is exactly "1".
	 */
	boolean hasBorder_;
	private Context context_;
	private BitmapDrawable focusDrawable_;
	private BitmapDrawable upDrawable_;
	@Override
	public boolean onClick(String paramString) {
		// While logged in, a div named "loginPage" rejects every click before the debounce runs,
		// so it does not update lastTime.
		if(ConfigManager.app_LoginStatus){
			String pagename = (String) property_.get("name");
			if(!TextUtils.isEmpty(pagename)){
				if(property_.get("name").equals("loginPage")){
					return false;
				}
			}
		}
		
		// This flag is shared by all divs, so only one div click is handled at a time; it is
		// cleared by the runnable below or when the parent click throws.
		if(ConfigManager.isDivClicking)
		{
			return false;
		}
		// ignore clicks that follow the previous one within 1200 ms
		long requestTime = System.currentTimeMillis();
		long timeDifferenceMsec = requestTime-lastTime;
		// A negative difference means the clock went back, so the stamp is reset and the click is
		// let through.
		if(timeDifferenceMsec<0){
			lastTime = requestTime;
		}else{
			// Rejected taps also move lastTime. For example, with lastTime at 1000, a tap at 1800
			// is rejected (800 < 1200) and the stamp becomes 1800, so steady tapping keeps being
			// rejected.
			if(timeDifferenceMsec<1200){
				lastTime = requestTime;
				return false;
			}
			lastTime = requestTime;
		}
		
		// An empty argument is accepted as handled after the debounce has stamped lastTime,
		// without tinting or setting the global flag.
		if(paramString == null || paramString.equals("")) 
			return true;
		ConfigManager.isDivClicking = true;
		// isClicked drives the grey tint in MyLPDiv.onDraw, and invalidate forces that repaint
		// now.
		isClicked = true;
		this.invalidate();
		
		// The runnable and handler are made once and reused; removing pending callbacks first
		// makes a new click restart the 200 ms countdown instead of stacking runs.
		if(runnable == null){
			runnable = new Runnable() {
				@Override
				public void run() {
					isClicked = false;
					LPDiv.this.invalidate();
					ConfigManager.isDivClicking = false;
				}
			};
		}
		if(handler==null){
			handler = new Handler();
		}
		handler.removeCallbacks(runnable);
		handler.postDelayed(runnable, 200);
		try{
			return super.onClick(paramString);
		}
		catch(Exception e)
		{
			// If the parent throws, the global flag is reset at once so other divs can take
			// clicks; the tint still clears when the runnable runs.
			Utils.printException(e);
			ConfigManager.isDivClicking = false;
		}
		return true;
	}

	/**
	 * Millisecond stamp of the last click attempt that reached the debounce. It starts at 0, so
	 * the first click always passes.
	 */
	public long lastTime;
	
	EMPView empView;
	@Override
	public void initRealView(Activity paramActivity, String paramString) {
		super.initRealView(paramActivity, paramString);
		// The parent's view is replaced with MyLPDiv, so this class's onDraw handles drawing.
		realView_ = new MyLPDiv(paramActivity);
	}

	/**
	 * Backing view; composited() maps it back to the owning LPDiv.
	 */
	public class MyLPDiv extends MyLPLayout implements CompositedComponent{

		public MyLPDiv(Context paramContext) {
			super(paramContext);
			context_ = paramContext;
		}
		@Override
		public Component composited() {
			return LPDiv.this;
		}
		@Override
		protected void onDraw(Canvas canvas) {
			// The background and border are painted first, so the tint is drawn over them.
			drawBorder(canvas);
			String name = getPropertyByName("name");
			// A "user_pic" div is never tinted.
			if(isClicked&&!"user_pic".equalsIgnoreCase(name))
				canvas.drawColor(Color.parseColor("#C5C5C5"));
			else if(isClicked)
				canvas.drawColor(Color.TRANSPARENT);
		}
	}
	
	private boolean isClicked = false;
	private Handler handler = null;
	private Runnable runnable = null;
	@Override
	public void mouldW() throws Exception {
		super.mouldW();
		String border = (String) property_.get("border");
		String bordercolor = (String) property_.get("bordercolor");
		String borderbg = (String) property_.get("borderbg");
		String vgd = (String) property_.get("vgd");
		String backvgd = (String) property_.get("backvgd");
		// A "vgd" value is parsed as a raw integer; "backvgd" = "yes" then replaces it with the
		// asset setting "verticalGapOfD", scaled on Y, and an empty or missing setting counts as
		// 0.
		if(vgd!=null)VGD = Integer.valueOf(vgd);
		if(backvgd!=null&&backvgd.equals("yes")){
			String schemeValue_ = Utils.getConfigStringFormAsset(getActivity(), "verticalGapOfD");
			
			if(schemeValue_==null||schemeValue_.equals("")){
				schemeValue_ = "0";
			}
			VGD = Utils.getScaledValueY(Integer.parseInt(schemeValue_));
		}
			
		if(border!=null&&border.equals("1")){
			hasBorder_ = true;
		}else{
			hasBorder_ = false;
		}
		if(bordercolor!=null){
			// Color.parseColor accepts only #RRGGBB, #AARRGGBB or a colour name; anything else
			// throws IllegalArgumentException out of mouldW.
			border_color = Color.parseColor(bordercolor);
		}else{
			border_color = Color.parseColor("#ABABAB");
		}
		
		// hasBorderBg_ makes drawWaneBg use square corners.
		if(borderbg!=null&&borderbg.equals("1")){
			hasBorderBg_ = true;
		}else{
			hasBorderBg_ = false;
		}
		
		if(cssStyle_ != null){
			String temp = cssStyle_.getProperty("background-color");
			if(temp!=null&&!temp.equals("")){
				// hasBg_ is set only here, when a non-empty css background-color exists.
				bgColor_ = Color.parseColor(temp);
				hasBg_ = true;
			}
		}
		if(cssStyle_ == null || cssStyle_.getProperty("background-image") == null)
		{
			// Without a background image, the backing view's background is fully transparent, so
			// only onDraw's painting shows.
			int bgColor = Color.parseColor("#00ffffff");
			this.realView_.setBackgroundColor(bgColor);
		}
	}
	
	@Override
	public void mouldH() throws Exception {
		super.mouldH();
	}
	
	@Override
	public void releaseResource(Component paramComponent) {
		
	}

	boolean hasBg_,hasBorderBg_;
	int bgColor_;
	/**
	 * The fill is drawn before the stroke so the border stays on top.
	 */
	void drawBorder(Canvas canvas){
		if(hasBg_){
			drawWaneBg(canvas);
		}
		
		
		if(hasBorder_){
			drawWaneBorder(canvas);
		}
	}
	
	/**
	 * Fills the whole view with a 9 px-radius rounded rectangle, or a square one when hasBorderBg_
	 * is set. It reuses the shared paint_, which is created lazily.
	 */
	private void drawWaneBg(Canvas canvas){
		
		RectF rectF =new RectF(0, 0, this.getWidth(), this.getHeight());
		if(paint_==null)paint_ = new Paint();
	
		int roundRadius = 9; 
			
		if(!TextUtils.isEmpty(cssStyle_.getProperty("background-color")))
		{
			int bgColor = this.bgColor_;
			paint_.setColor(bgColor);
 		}
		paint_.setAntiAlias(true);		// 设置画笔的锯齿效果
		paint_.setStyle(Paint.Style.FILL);
		if(hasBorderBg_){
			roundRadius = 0;
		}
 		canvas.drawRoundRect(rectF, roundRadius, roundRadius ,paint_);
	}
	
	private void drawWaneBorder(Canvas canvas){
		
	    // The rectangle ends 1 px short on the right and bottom and is stroked 2 px wide with a 9
	    // px radius.
	    RectF rectF =new RectF(0, 0, this.getWidth()-1, this.getHeight()-1);
		Paint paint = new Paint();
 		int roundRadius = 9; 
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);		// 设置画笔的锯齿效果
		paint.setColor(border_color);
		paint.setStrokeWidth(2);
 		canvas.drawRoundRect(rectF, roundRadius, roundRadius ,paint);
	}
	
	/**
	 * Plain rectangular fill; colour 0 (transparent) is used when css has no background-color.
	 */
	private void drawRectBg(Canvas canvas) {
		int bgColor=0;
		if(cssStyle_!=null)
		{
			String bgColorValue = cssStyle_.getProperty("background-color");
			if(bgColorValue!=null&&!bgColorValue.equals("")){
				bgColor = Color.parseColor(cssStyle_.getProperty("background-color"));
			}
		}
			
	     Rect rect =new Rect(0, 0, this.getWidth(), this.getHeight());
	
	     if(paint_==null)paint_ = new Paint();
	     paint_.setAntiAlias(true);
	     paint_.setColor(bgColor);
	     paint_.setStyle(Paint.Style.FILL);
	     canvas.drawRect(rect, paint_);
	}
	
	/**
	 * buffer_ holds the fragments, and startIndex_ and endIndex_ mark the half-open window of the
	 * current page.
	 */
	private ArrayList<String> buffer_ = new ArrayList<String>();
	private int startIndex_;
	private int endIndex_;

	/**
	 * Splits on the literal "sooos", drops empty pieces and appends the rest; for example,
	 * "asooosbsooos" adds "a" and "b". Null or empty input adds nothing.
	 */
	public void addBuffer(String buffer){
		if(buffer!=null&&!"".equals(buffer)){
			String[] temp = buffer.split("sooos");
			for(int i=0;i<temp.length;i++){
				if(!"".equals(temp[i])){
					buffer_.add(temp[i]);
				}
			}
		}else{
			return;
		}
	}
	/**
	 * Returns 0 when "maxleng" is absent; a non-numeric value throws NumberFormatException.
	 */
	private int getMaxLeng(){
		String maxleng = getPropertyByName("maxleng");
		if(maxleng!=null&&!"".equals(maxleng)){
			return Integer.parseInt(maxleng);
		}else{
			return 0;
		}
	}
	/**
	 * Moves the window forward by maxleng, clamped to the buffer size. With 7 fragments and
	 * maxleng 3, successive calls give [0,3), [3,6), [6,7), and then "".
	 */
	public String getNextPage(){
		if(endIndex_<buffer_.size()){
			int maxleng = getMaxLeng();
			startIndex_ = endIndex_;
			if((endIndex_+maxleng)>buffer_.size()){
				endIndex_ = buffer_.size();
			}else{
				endIndex_ += maxleng;
			}
			String buffer_page = "";			
			for(int i=startIndex_;i<endIndex_;i++){
				buffer_page += buffer_.get(i);
			}
			return formatHtml(buffer_page);
		}else{
			return "";
		}
		
	}
	
	/**
	 * The new end is the old start. Continuing the example from start 6, calls give [3,6), [0,3),
	 * and then "".
	 */
	public String getPrePage(){
		if(startIndex_>0){
			int maxleng = getMaxLeng();
			endIndex_ = startIndex_;
			if((startIndex_-maxleng)>=0){
				startIndex_-=maxleng;
			}else{
				startIndex_=0;
			}
			String buffer_page = "";
			for(int i=startIndex_;i<endIndex_;i++){
				buffer_page += buffer_.get(i);
			}
			return formatHtml(buffer_page);
		}else{
			return "";
		}
	}
	/**
	 * Pages are numbered from 1. With 7 fragments and maxleng 3, index 2 gives temp 6 ≤ 7, so
	 * [3,6); index 3 gives temp 9 > 7, so [6,7).
	 */
	public String getIndexPage(int index){
		int maxleng = getMaxLeng();
		int temp = index*maxleng;
		if(temp>buffer_.size()){//超出了最大临界值 
			startIndex_ = (index-1)*maxleng;
			endIndex_ = buffer_.size();
		}else{
			startIndex_ = temp-maxleng;
			endIndex_ = temp;
		}
		String buffer_page="";
		for(int i=startIndex_;i<endIndex_;i++){
			buffer_page += buffer_.get(i);
		}
		return formatHtml(buffer_page);
	}

	/**
	 * An empty page gives "" with no wrapper. reloadName is inserted as is, so reloadName "r" and
	 * page "ab" give "<div  name='r' >ab</div>".
	 */
	private String formatHtml(String buffer_page){	
		String html ="";
		if(buffer_page!=null&&!"".equals(buffer_page)){
			String html_name = "<div ";
			String reloadName = this.getPropertyByName("reloadName");
			if(reloadName!=null){
				html_name += " name='"+reloadName+"' ";
			}
			html_name += ">";
			html = html_name+buffer_page+"</div>";
		}
		return html;
	}

	@Override
	public void setPropertyByName(final Object paramObject1,
			final Object paramObject2) {
		// The image work is posted to the UI thread, but the super call below runs right away on
		// the calling thread.
		ConfigManager.currentView_.runOnUiThread(new Runnable() {
			public void run() {
				if(paramObject1.equals("src")){
					
					byte[] input = Base64.decode((String) paramObject2, Base64.DEFAULT);  
					Bitmap bitmap = BitmapFactory.decodeByteArray(input, 0,  
					                input.length);
					// Bytes that do not decode to an image leave the background unchanged.
					if(bitmap == null)
						return;
					bitmap = toRoundCorner(bitmap, 50);
					addCircleBound(bitmap);
					realView_.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
			}
		});	
		super.setPropertyByName(paramObject1,paramObject2);
	}

	/**
	 * The output is square, with a side equal to the mean of width and height, and the source is
	 * centred in it. A 100x60 image gives side 80 and dst (-10,10,90,70), so the wider edges fall
	 * outside.
	 */
	public Bitmap toRoundCorner(Bitmap bitmap, int pixels) {  
	    Bitmap output = Bitmap.createBitmap((bitmap.getWidth() + bitmap.getHeight())/2, (bitmap.getWidth() + bitmap.getHeight())/2, Bitmap.Config.ARGB_8888);  
	    Canvas canvas = new Canvas(output);  
	  
	    final int color = 0xff424242;  
	    final Paint paint = new Paint();  
	    final int side = (bitmap.getWidth() + bitmap.getHeight())/2;
	    final Rect rect = new Rect(0, 0, side, side);  
	    final Rect dst = new Rect((side-bitmap.getWidth())/2, (side-bitmap.getHeight())/2, (side-bitmap.getWidth())/2+bitmap.getWidth(), (side-bitmap.getHeight())/2+bitmap.getHeight());
	    final RectF rectF = new RectF(rect);  
	  
	    paint.setAntiAlias(true);  
	    canvas.drawARGB(0, 0, 0, 0);  
	    paint.setColor(color);  
	  
	    canvas.drawRoundRect(rectF, rectF.height()/2-1, rectF.height()/2-1, paint);  
	    paint.setColor(Color.parseColor("#FFFFFF"));
	    canvas.drawCircle(rectF.centerX(), rectF.centerY(), rectF.width()/2, paint);  
	    paint.setColor(color);
	    // SRC_IN keeps the bitmap's pixels only where the mask shapes drawn above are opaque,
	    // which crops the image to the circle.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));  
	    canvas.drawBitmap(bitmap, null, dst, paint);  
	  
	    return output;  
	} 
	
	/**
	 * Draws a 2 px white ring on the bitmap itself, so it needs a mutable bitmap, such as the one
	 * createBitmap returns. A side of 80 gives radius 80*2/4-1 = 39.
	 */
	private void addCircleBound(Bitmap bitmap) {    
	     Canvas canvas = new Canvas(bitmap);  
	     Rect rec = canvas.getClipBounds();  
	     Paint paint = new Paint();
	     paint.setAntiAlias(true);
	     paint.setColor(Color.WHITE);
	     paint.setStyle(Paint.Style.STROKE);
	     paint.setStrokeWidth(2);
	     canvas.drawCircle(rec.centerX(), rec.centerY(), (rec.width()+rec.height())/4-1, paint);
	}
}
