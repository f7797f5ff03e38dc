/*
 * Draws a map info bubble for one LPMapPoint: a translucent rounded box with a triangular pointer
 * toward the anchor, the point's name and address wrapped into lines, an optional image loaded in
 * the background and an optional arrow icon. The owner constructs the view, then calls init with
 * the point and anchor coordinates. init wraps the text, sizes the layout and computes the
 * positions that onDraw and onTouchEvent later read, so it must run before the view is drawn or
 * touched. A tap that begins and ends inside the text-to-arrow strip, with the arrow shown,
 * dismisses the map dialog and passes the point's href_ to Component.LUASTATE.LdoString.
 */
package com.zalnolia.CGBMap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvanor.sme.CGBUtils;
import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.R;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class LPMapInfoView extends TextView {
    /**
     * Static flag, shared by every instance, raised when a tap starts a link and lowered by the
     * runnable posted in dealwithLink.
     */
    public static boolean isClickWeb = false;
    Paint p_ = null;
    public long LASTCLICKTIME;
    LPMapPoint point_ = null;
    RectF rf_ = null;
    String[] str_ = null;
    /**
     * Static, so the arrow is decoded once for all views; contactsImg_ is static too, so every
     * view draws the latest placeholder or loaded image.
     */
    static Bitmap arrowImg_ = null;
    static Bitmap contactsImg_ = null; //网点图片
    int strYOff_ = 0;
    /**
     * Line height for text layout: font size plus 3 px.
     */
    float paintSize_ = 0;
    int arrowImgWH_ = 0;
    int arrowImgLeft_ = 0;
    int arrowTextLeft_ = 0;
    int arrowTextTop_ = 0;
    int arrowImgTop_ = 0;
    boolean isDown_ = false;
    boolean showArr_ = false;
    /**
     * Time of the last ACTION_UP; events within 1000 ms of it are swallowed.
     */
    long touchTime_ = 0;
    int height_ = 0;
    int x_ = 0;
    int y_ = 0;
    LPMapInfoView mapv = null;
    EMPView bv_;
    /**
     * The context is cast straight to EMPView, so it must be one; isShowArrow gates the arrow, the
     * image and the link tap.
     */
    public LPMapInfoView(Context context, boolean isShowArrow) {
        super(context);
        bv_ = (EMPView)context;
        mapv = this;
        p_ = new Paint();
        p_.setTextSize(Utils.getFontSize(16));
        paintSize_ = p_.getTextSize()+3;
        if (arrowImg_ == null) {
            arrowImg_ = Utils.getBitmap(R.drawable.elevatorarrow, bv_);
        }
        arrowImgWH_ = arrowImg_.getHeight();
        showArr_ = isShowArrow;
    }

    /**
     * Text is wrapped at 180 px when the point has an image, leaving room for it, else at 240 px.
     * Height is lines × paintSize_ plus a scaled 50 minus one line, e.g. 3 lines at 19 with scale
     * 1 give 57 + 50 − 19 = 88.
     */
    public void init(LPMapPoint point, int x, int y){
        point_ = point;
        // 网点图片
        if(point_.imgsrc_ != null && !point_.imgsrc_.equals("")){//有图片时
        	contactsImg_  = CGBUtils.createImgWaitLoad(EMPView.mid_, "读取中", 0x88888888, 55, 55);
        	str_ = getLineCount(point_.name_ + "\n" + point_.address_, p_, 180);
            height_ = (int)(paintSize_ *str_.length + Utils.getScaledValueY(50) - paintSize_);
        }else{
        	str_ = getLineCount(point_.name_ + "\n" + point_.address_, p_, 240);
            height_ = (int)(paintSize_ *str_.length + Utils.getScaledValueY(50) - paintSize_);
        }
        setLayoutParams(new LinearLayout.LayoutParams(Utils.getScaledValueX(300), height_));
        // Anchor in the right half: the arrow hugs the right edge of the scaled 300 width and text
        // starts 288 px left of that edge; otherwise text starts at 10.
        if (x > Component.SCREENWIDTH/2) {
            arrowImgLeft_ = Utils.getScaledValueX(300) - 8 - arrowImgWH_;
            arrowTextLeft_ = Utils.getScaledValueX(300) - 288;
        } else {
            arrowImgLeft_ = 290 - arrowImgWH_;
            arrowTextLeft_ = 10;
        }
        // Anchor below the top third: the body sits at the top and the bottom 22 px hold the
        // pointer; otherwise the body starts at 21 with the pointer above it.
        if (y > Component.SCREENHEIGHT/3) {
            arrowImgTop_ = (height_ - 20 - arrowImgWH_)/2;
            if (x > Component.SCREENWIDTH/2) {
                rf_ = new RectF(Utils.getScaledValueX(300) - 298, 1, Utils.getScaledValueX(300), height_ - 22);
            } else {
                rf_ = new RectF(1, 1, 298, height_ - 22);
            }
            strYOff_ = 0;
        } else {
            arrowImgTop_ = (height_ + 20 - arrowImgWH_)/2;
            if (x > Component.SCREENWIDTH/2) {
                rf_ = new RectF(Utils.getScaledValueX(300) - 298, 21, Utils.getScaledValueX(300), height_ - 1);
            } else {
                rf_ = new RectF(1, 21, 298, height_ - 1);
            }
            strYOff_ = 20;
        }
        //--------加载网点图片-----------
        if(point_.imgsrc_ != null){
        	Timer timer_ = new Timer();
        	// Runs once on the Timer thread after 500 ms, hence postInvalidate; on any exception
        	// the trace is printed and the placeholder stays.
        	timer_.schedule(new TimerTask(){
			public void run(){
						try {
							if(point_.imgsrc_.contains("ewp_local:")){
								// The resolved path is written back into the point, so later loads
								// reuse it.
								point_.imgsrc_ = point_.imgsrc_.replace("ewp_local:/", Utils.getConfigStringFormAsset(bv_, "SERVER_URI_NO_PORT"));
							}
							contactsImg_ = EMPView.mid_.cgbUtils.getImage(point_.imgsrc_); 
							if(contactsImg_ != null){
								mapv.postInvalidate();
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
        	}, 500);
        }
        x_ = x;
        y_ = y;
    }

    /**
     * Paint order is body, pointer, image, text, then arrow, so later pieces cover earlier ones.
     */
    protected void onDraw(Canvas canvas) {
        p_.setAntiAlias(true);
        p_.setColor(0xff777777);
        p_.setAlpha(200);
        p_.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(rf_, 12, 12, p_);

        // Tip at x_ − 10 on the outer edge, base on the body's edge at y: from x_ − 18 to x_ − 30
        // in the right half, else from x_ − 2 to x_ + 10.
        Path triangePath = new Path();
        int y;
        if (y_ > Component.SCREENHEIGHT/3) {
            triangePath.moveTo(x_ - 10, height_ - 1);
            y = height_ - 22;
        } else {
            triangePath.moveTo(x_ - 10, 1);
            y = 22;
        }
        int x;
        if (x_ > Component.SCREENWIDTH/2) {
            triangePath.lineTo(x_ - 18, y);
            x = x_ - 30;
        } else {
            triangePath.lineTo(x_ - 2, y);
            x = x_ + 10;
        }
        triangePath.lineTo(x, y);
        triangePath.close();
        canvas.drawPath(triangePath, p_);
        //---------------绘制图片------------------
        if (showArr_ && contactsImg_ != null && point_.imgsrc_ != null && !point_.imgsrc_.equals("")) {
        	if (contactsImg_ != null) {
        		canvas.drawBitmap(contactsImg_, arrowTextLeft_, arrowImgTop_-13, p_);
			}
		}
        p_.setColor(0xffffffff);
        p_.setStyle(Paint.Style.STROKE);
        arrowTextTop_ = Utils.getScaledValueY(15);

        for (int i=0; i<str_.length; i++) {
        	if(point_.imgsrc_ != null && !point_.imgsrc_.equals("")){
        		if(y_ > Component.SCREENHEIGHT/3){
					canvas.drawText(str_[i], arrowTextLeft_ + 70, arrowTextTop_ -paintSize_/2 +(i+1)*paintSize_, p_);
        		}else{
        			canvas.drawText(str_[i], arrowTextLeft_ + 70, Utils.getScaledValueY(10) + arrowTextTop_ -paintSize_/2 +(i+1)*paintSize_, p_);
        		}
        	}else{
	            if (y_ > Component.SCREENHEIGHT/3) {
	                canvas.drawText(str_[i], arrowTextLeft_, arrowTextTop_ -paintSize_/2 +(i+1)*paintSize_, p_);
	            } else {
	                canvas.drawText(str_[i], arrowTextLeft_, Utils.getScaledValueY(10) + arrowTextTop_ -paintSize_/2 +(i+1)*paintSize_, p_);
	            }
        	}
        }
        p_.setAntiAlias(false);
        if (showArr_ && arrowImg_ != null) {
            canvas.drawBitmap(arrowImg_, arrowImgLeft_, arrowImgTop_, p_);
        }
    }

    //处理弹层上箭头区域的点击
    public boolean onTouchEvent(MotionEvent event) {
        int c = event.getAction();
        int x = (int)event.getX();
        int y = (int)event.getY();
        boolean b = false;
        // Swallowing events for a second after an up keeps a quick second tap from firing the link
        // again.
        if ((System.currentTimeMillis() - touchTime_) < 1000) {
            return true;
        }
        switch (c) {
            case MotionEvent.ACTION_DOWN:
                b = true;
                // Hit strip runs from the text's left edge to the arrow's right edge, and from the
                // top to the body's bottom.
                if (x > arrowTextLeft_ && x < arrowImgLeft_ + arrowImgWH_ && y > 0 && y < rf_.bottom) {
                    isDown_ = true;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // Stamped before the checks, so even a rejected up starts a new lockout.
                touchTime_ = System.currentTimeMillis();
                b = true;
                long now = System.currentTimeMillis();
                long delay = now - LASTCLICKTIME;
                // A negative delay means the clock went back and only resets the stamp; under one
                // second returns false, leaving the event unconsumed.
                if (delay < 0) {
                    LASTCLICKTIME = now;
                }else if (delay < 1000) {
                    LASTCLICKTIME = now;
                    return false;
                }else {
                    LASTCLICKTIME = now;
                }
                // Fires only when the press also began inside the strip.
                if (showArr_ && isDown_) {
                    if (x > arrowTextLeft_ && x < arrowImgLeft_ + arrowImgWH_ && y > 0 && y < rf_.bottom) {
                        isDown_ = false;
                        isClickWeb = true;
                        dealwithLink(); //处理弹层点击跳转
                        invalidate();
                    }
                }
                break;
            default:
                b = true;
                break;
        }
        return b;
    }
    /**
     * Sleeps 200 ms on the calling thread, the UI thread when reached from onTouchEvent, after
     * cancelling requests; isClickWeb stays true until the posted runnable ends.
     */
    private void dealwithLink(){
    	EMPView.mid_.cgbUtils.cancelRequest();
    	EMPView.mid_.cgbUtils.cancelRequestMap();
		SystemClock.sleep(200);
		ConfigManager.currentView_.runOnUiThread(new Runnable() {
		            public void run() {
		            	LPMapViewField.lpmvf_.dismissDialog();
		                Component.LUASTATE.LdoString(point_.href_);
		            	isClickWeb = false;
		            }
		        });
    }
    /**
     * Sums per-character widths: a LF or CR ends a line, and once the sum passes width the line
     * ends before the current character, which i-- measures again as the next line's start. With
     * 20 px characters and width 180, the tenth brings 200, so nine form a line. The remainder is
     * always added, so empty input gives one empty line.
     */
    private String[] getLineCount(String in, Paint p, int width) {
        Vector<String> line = new Vector<String>();
        float dx = 0;
        int first = 0;
        int strlenght = in.length();
        char hh1 = (char)0x000a;
        char hh2 = (char)0x000d;
        for (int i=0; i<strlenght; i++) {
            char hh3 = in.charAt(i);
            dx += p.measureText(in, i, i+1);
            if (hh3 == hh1 || hh3 == hh2) {
                line.addElement(in.substring(first,i));
                first = i + 1;
                dx = 0;
            } else {
                if (dx > width) {
                    line.addElement(in.substring(first, i));
                    first = i;
                    i--;
                    dx = 0;
                }
            }
        }
        line.addElement(in.substring(first));

        String[] text = new String[line.size()];
        for (int j=0; j<line.size(); j++) {
            text[j] = line.elementAt(j);
        }
        line.removeAllElements();
        return text;
    }

}
