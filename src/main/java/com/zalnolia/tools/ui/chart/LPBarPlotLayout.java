/*
 * Lays out one child view per child component as a vertical bar chart inside an absolute layout,
 * and draws each bar as a gradient rectangle. The setters and initRealView must run before mouldW.
 * mouldW derives the shared groupSize, and each bar's mould then reads the outer instance's
 * scales, spacings and groupSize to size and place itself. Down and move touches on the container
 * or on a bar update the outer component's xDown_ and yDown_ and call its moveY. Lifting a finger
 * on a bar fires that bar's onclick action.
 */
package com.zalnolia.tools.ui.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.CssStyle;

import java.util.ArrayList;
import java.util.List;

public class LPBarPlotLayout extends Component implements Chart {
	
	/**
	 * Only the size of this list is read here, to split the children into one group per category.
	 */
	List xScaleValues;
	/**
	 * Axis labels held as Strings: the first and last are parsed as floats to get the value range,
	 * and the size gives the number of label intervals.
	 */
	List yScaleValues;
	
	/**
	 * Pixel width of one category slot; each group is centred at (groupIndex+0.5) times this.
	 */
	float xScaleMarginTop;
	/**
	 * Pixel distance between neighbouring labels on the value axis.
	 */
	float yScaleMarginTop;
	/**
	 * Set by mouldW to the ceiling of children over categories and read by every bar's mould, so
	 * it must be set first.
	 */
	int groupSize;//组的大小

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
	
	public class MyLPBarPlotLayout extends AbsoluteLayout implements CompositedComponent{

		public MyLPBarPlotLayout(Context context, String type) {
			super(context);
		}

		public Component composited() {
			return LPBarPlotLayout.this;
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
	
	public class LPBarPlotView extends View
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
		
		public LPBarPlotView(Context context) {
			super(context);
		}
		public LPBarPlotView(Context context,Component component_,int index_) {
			super(context);
			this.component = component_;
			this.index = index_;
			this.setFocusableInTouchMode(true);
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
			if(value==null || value.length()==0){
				value = "0";
			}
			
			if(yScaleValues!=null)
			{
				int couuntScalValue = yScaleValues.size();
				barWidth = component.width_;
				
				// Height is the value over the axis range, times the axis's pixel span. With
				// labels "100","50","0", a spacing of 40 and a value of 50, (3-1)*40*50/(100-0)
				// gives 40 px. A non-numeric value or label throws NumberFormatException.
				barHeight = (int)((couuntScalValue-1)*yScaleMarginTop*Float.parseFloat(value)/(Float.parseFloat((String) yScaleValues.get(0))-Float.parseFloat((String) yScaleValues.get(couuntScalValue-1))));

				int groupIndex = index/groupSize;
				int barIndexInGroup = index%groupSize;
				
				// Both branches reduce to the group centre, minus half the group width (groupSize
				// bars with a 3 px gap between each), plus one bar width and gap per earlier bar.
				// With a slot of 100, groupSize 2, width 20, group 1 and bar 1, this is
				// 150-20-1.5+23, giving left 151.
				int left;
				if(groupSize%2==0)
				{
					left = (int)(xScaleMarginTop*(groupIndex+0.5)-(barWidth*groupSize/2)-3*(groupSize/2-1+0.5) + (barWidth+3)*barIndexInGroup);
				}
				else
				{
					left = (int)(xScaleMarginTop*(groupIndex+0.5)-barWidth*(groupSize/2+0.5)-3*(groupSize/2) + (barWidth+3)*barIndexInGroup);
				}
				// Bars hang from height_, so a taller bar gets a smaller top and all bars share
				// one baseline.
				int top = height_ - barHeight;
				AbsoluteLayout.LayoutParams lay = new AbsoluteLayout.LayoutParams(barWidth, barHeight, left, top);
				// Writes the computed position back so the child component holds where its bar was
				// placed.
				this.component.left_=left;
				this.component.top_=top;
				this.setLayoutParams(lay);
			}
		}
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// 渐变类型为1时横向渐变，否则纵向渐变
			if(gradientType == 1)
			{
				gradient = new LinearGradient(0,0,barWidth,0, new int[] {startColor,endColor},null,Shader.TileMode.MIRROR);
			}
			else
			{
				gradient = new LinearGradient(0,0,0,barHeight, new int[] {startColor,endColor},null,Shader.TileMode.MIRROR);
			}
			// The gradient is rebuilt on each draw from the colours and size set in mould; MIRROR
			// reflects the colours past the gradient's end.
			paint.setShader(gradient);
			canvas.drawRect(0, 0, barWidth, barHeight, paint);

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
			// Returning true keeps this bar receiving the move and up events of the gesture; every
			// ACTION_UP, including one that ends a drag, triggers onClick.
			return true;
		}
	}
	
	@Override
	public void initRealView(Activity activity,String type){
		super.initRealView(activity, type);
		realView_ = new MyLPBarPlotLayout(activity,type);
		// Starts with an empty list that mouldChildList fills in mouldW.
		childrenList_ = new ArrayList();
	}
	
	@Override
	public void mouldW() throws Exception {
		mouldChildList();	//填充子组件列表元素
		int count = childrenList_.size();

		if(xScaleValues!=null){
			int countStr = xScaleValues.size();
			// Ceiling of children over categories: 5 children and 2 categories give groupSize 3.
			// An empty xScaleValues list makes the modulo throw ArithmeticException.
			if(count%countStr==0){
				groupSize = count/countStr;
			}else{
				groupSize = count/countStr+1;
			}
			// Each bar is moulded before it is added, so its layout params are set when the
			// container lays it out; the loop index picks its group and slot.
			for(int index=0;index<count;index++){
				Component component_ = (Component)childrenList_.get(index);
				LPBarPlotView barView = new LPBarPlotView(getContext(),component_,index);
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
