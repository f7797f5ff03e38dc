/*
 * Draws a chart of pseudo-3D boxes: one view per child component in an absolute layout. Each box
 * has a brightened top face, a gradient front face and a darkened right side face, with a depth of
 * barWidth*sqrt(3)/4. mouldW clears the container, derives groupSize from the child and category
 * counts, then moulds and adds each box. Each box's mould reads the outer instance's scales,
 * spacings and groupSize, so the setters and initRealView must run first. Down and move touches
 * update the outer component's xDown_ and yDown_ and call moveY. Lifting a finger on a box fires
 * its onclick action.
 */
package com.zalnolia.tools.ui.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.CssStyle;

import java.util.ArrayList;
import java.util.List;

public class LPCubePlotLayout extends Component implements Chart{
	
	/**
	 * Only the size is used, to split children into one group per category.
	 */
	List xScaleValues;
	/**
	 * Axis labels as Strings; the first and last set the value range.
	 */
	List yScaleValues;
	/**
	 * Pixel width of one category slot.
	 */
	float xScaleMarginTop;
	float yScaleMarginTop;
	/**
	 * Computed in mouldW before any box's mould divides by it.
	 */
	int groupSize;//组的大小
	
	/**
	 * Scales only the HSV value (brightness) by the factor and keeps hue and saturation. The
	 * one-argument HSVToColor returns an opaque colour, so any alpha in the input is dropped.
	 */
	private int scaleBrightness(int color,float alpha) {
		float[] f = new float[3];
		Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), f);
		float[] floats = new float[3];
		for (int i = 0; i < f.length; i++) {
			if (i == f.length-1) {
				floats[i] = f[i]*alpha;
			} else {
				floats[i] = f[i];
			}
		}
		return Color.HSVToColor(floats);
	}

	public List getXScaleValue(){
		return xScaleValues;
	}
	
	public float getXScalemarginTop(){
		return xScaleMarginTop;
	}
	
	public float getYScaleMarginTop(){
		return yScaleMarginTop;
	}
	
	public List getYScaleVaues(){
		return yScaleValues;
	} 
	
	public class MyLPCubePlotLayout extends AbsoluteLayout implements CompositedComponent{

		public MyLPCubePlotLayout(Context context, String type) {
			super(context);
		}

		public Component composited() {
			return LPCubePlotLayout.this;
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// 触摸屏幕时刻
				xDown_ = event.getX();
				yDown_ = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// 触摸并移动时刻
				moveY(yDown_,event.getY());
				break;
			}
			return super.onTouchEvent(event);
		}
	}
	
	public class LPCubePlotView extends View
	{
		
		Component component;
		int index;
		String clickAction;
		CssStyle cssStyle;
		
		int gradientType;
		LinearGradient gradient;
		int startColor;
		int endColor;
		
		Paint paint;
		int barWidth;	//柱状图的宽（像素）
		int barHeight;	//柱状图的高（像素）
		
		public LPCubePlotView(Context context) {
			super(context);
		}
		public LPCubePlotView(Context context,Component component_,int index_) {
			super(context);
			this.component = component_;
			this.index = index_;
		}

		public void mould() throws Exception {
			
			paint = new Paint();
			paint.setAntiAlias(true);//防止边缘的锯齿
			paint.setStyle(Paint.Style.FILL);
			
			clickAction = (String) component.property_.get("onclick");

			cssStyle = component.cssStyle();
			if(cssStyle!=null){
				gradientType = cssStyle.gradientType;
				startColor = cssStyle.startColorStr;
				endColor = cssStyle.endColorStr;
			}

			String value = component.getPropertyByName("value");
			
			if(yScaleValues!=null)
			{
				int couuntScalValue = yScaleValues.size();
				barWidth = component.width_;
				// The value is not defaulted: an empty string leaves barHeight at 0 for a new
				// view, and onDraw then draws nothing; a null value throws NullPointerException at
				// equals.
				if(!value.equals("")){
					barHeight = (int)((couuntScalValue-1)*yScaleMarginTop*Float.parseFloat(value)/(Float.parseFloat((String) yScaleValues.get(0))-Float.parseFloat((String) yScaleValues.get(couuntScalValue-1))));
				}

				// Children are grouped in order: with groupSize 2, index 5 is group 2, slot 1.
				int groupIndex = index/groupSize;
				int barIndexInGroup = index%groupSize;
				
				int left;
				// Same centring as the other charts but with an 8 px gap: slot 100, groupSize 2,
				// width 20, group 0, slot 0 gives 50-20-4, so left 26.
				if(groupSize%2==0)
				{
					left = (int)(xScaleMarginTop*(groupIndex+0.5)-(barWidth*groupSize/2)-8*(groupSize/2-1+0.5) + (barWidth+8)*barIndexInGroup);
				}
				else
				{
					left = (int)(xScaleMarginTop*(groupIndex+0.5)-barWidth*(groupSize/2+0.5)-8*(groupSize/2) + (barWidth+8)*barIndexInGroup);
				}
				// The depth d=barWidth*sqrt(3)/4 is the top face's height: width 20 gives about
				// 8.66 px, so the view starts that far above the front face.
				int top = (int)(height_ - barHeight - barWidth*Math.sqrt(3)/4);
				// The width is 5/4 of the bar width in integer arithmetic (20 gives 25), leaving
				// room for the side face that slants a quarter width to the right.
				AbsoluteLayout.LayoutParams lay = new AbsoluteLayout.LayoutParams(barWidth*5/4, (int)(barHeight+barWidth*Math.sqrt(3)/4), left, top);
				this.component.left_=left;
				this.component.top_=top;
				this.setLayoutParams(lay);
			}
		}
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The value is read again here; the same empty check as in mould skips all drawing.
			if(!component.getPropertyByName("value").equals("")){
				// Top face: a parallelogram from the front's top edge at y=d, shifted a quarter
				// width right at y=0.
				Path path = new Path();
				path.moveTo(0, (float)(barWidth*Math.sqrt(3)/4));
				path.lineTo(barWidth, (float)(barWidth*Math.sqrt(3)/4));
				path.lineTo(barWidth*5/4f, 0);
				path.lineTo(barWidth/4f, 0);
				path.close();
				// Drawn with no shader: at the start of each later draw, the paint still holds the
				// null shader set before the side face.
				paint.setColor(scaleBrightness(startColor, 1.2f));
				canvas.drawPath(path, paint);
			
				Path path2 = new Path();
				// 渐变类型为1时横向渐变，否则纵向渐变
				if(gradientType == 1)
				{
					gradient = new LinearGradient(0,(float)(barWidth*Math.sqrt(3)/4),barWidth,(float)(barWidth*Math.sqrt(3)/4),new int[] {startColor,endColor},null,Shader.TileMode.MIRROR);
				}
				else
				{
					// The vertical gradient spans the front face exactly, from y=d to
					// y=barHeight+d.
					gradient = new LinearGradient(0,(float)(barWidth*Math.sqrt(3)/4),0,(float)(barHeight+barWidth*Math.sqrt(3)/4), new int[] {startColor,endColor},null,Shader.TileMode.MIRROR);
				}
				// Front face: a rectangle barWidth wide from y=d to the view's bottom.
				path2.moveTo(0, (float)(barWidth*Math.sqrt(3)/4));
				path2.lineTo(barWidth, (float)(barWidth*Math.sqrt(3)/4));
				path2.lineTo(barWidth, (float)(barHeight+barWidth*Math.sqrt(3)/4));
				path2.lineTo(0,  (float)(barHeight+barWidth*Math.sqrt(3)/4));
				path2.close();
				paint.setShader(gradient);
				canvas.drawPath(path2, paint);
			
	
				// Side face: from the front's right edge to a parallel edge a quarter width right
				// and d higher. The path is left open, and filling closes it.
				Path path3 = new Path();
				path3.moveTo(barWidth, (float)(barWidth*Math.sqrt(3)/4));
				path3.lineTo(barWidth, (float)(barHeight+barWidth*Math.sqrt(3)/4));
				path3.lineTo(barWidth*5/4f, barHeight);
				path3.lineTo(barWidth*5/4f, 0f);
				// Clearing the shader makes the side face a flat darker endColor, and leaves the
				// paint shader-free for the top face on the next draw.
				paint.setShader(null);
				paint.setColor(scaleBrightness(endColor, 0.8f));
				canvas.drawPath(path3, paint);
			
			}
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			super.onTouchEvent(event);
			switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				xDown_ = event.getX();
				yDown_ = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				moveY(yDown_, event.getY());
				break;

			case MotionEvent.ACTION_UP:
				onClick(clickAction);
				break;
			}
			return true;
		}
	}
	
	@Override
	public void initRealView(Activity activity,String type){
		super.initRealView(activity, type);
		realView_ = new MyLPCubePlotLayout(activity,type);
		childrenList_ = new ArrayList();
	}
	
	@Override
	public void mouldW() throws Exception {
		mouldChildList();	//填充子组件列表元素
		((ViewGroup)realView_).removeAllViews();
		int count = childrenList_.size();

		if(xScaleValues!=null){
			int countStr = xScaleValues.size();
			// Ceiling division; an empty xScaleValues list makes the modulo throw
			// ArithmeticException.
			if(count%countStr==0){
				groupSize = count/countStr;
			}else{
				groupSize = count/countStr+1;
			}
			// Each box is moulded before it is added, so its layout params and height are set
			// before layout and drawing.
			for(int index=0;index<count;index++){
				Component component_ = (Component)childrenList_.get(index);
				LPCubePlotView barView = new LPCubePlotView(getContext(),component_,index);
				barView.mould();
				((ViewGroup)realView_).addView(barView);
			}
		}
	}

	public void setXScaleMarginTop(float margin) {
		xScaleMarginTop = margin;
	}

	public void setXScaleValues(List list) {
		xScaleValues = list;
	}

	public void setYScaleMarginTop(float margin) {
		yScaleMarginTop = margin;
	}

	public void setYScaleValues(List list) {
		yScaleValues = list;
	}
}
