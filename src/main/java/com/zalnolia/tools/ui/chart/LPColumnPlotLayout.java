/*
 * Builds a column chart: one view per child component, placed in an absolute layout and drawn as a
 * gradient rectangle with a flat ellipse in the start colour on top, so it reads as a cylinder.
 * mouldW empties the container, derives groupSize from the child and category counts, then moulds
 * and adds each column. Each column's mould reads the outer instance's scales, spacings and
 * groupSize, so the setters and initRealView must run first. Down and move touches update the
 * outer component's xDown_ and yDown_ and call its moveY. Lifting a finger on a column fires its
 * onclick action.
 */
package com.zalnolia.tools.ui.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.CssStyle;

import java.util.ArrayList;
import java.util.List;

public class LPColumnPlotLayout extends Component implements Chart{
	
	/**
	 * Only the size is read, to derive how many columns share each category.
	 */
	List xScaleValues;
	/**
	 * Axis labels as Strings: the first and last give the value range, and the size gives the
	 * number of intervals.
	 */
	List yScaleValues;
	/**
	 * Pixel width of one category slot; groups are centred at (groupIndex+0.5) times this.
	 */
	float xScaleMarginTop;
	float yScaleMarginTop;
	/**
	 * Set in mouldW before any column's mould reads it.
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
	
	public class MyLPColumnPlotLayout extends AbsoluteLayout implements CompositedComponent{

		public MyLPColumnPlotLayout(Context context, String type) {
			super(context);
		}

		public Component composited() {
			return LPColumnPlotLayout.this;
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
	
	public class LPColumnPlotView extends View
	{
		
		Component component;
		int index;
		
		int gradientType;
		LinearGradient gradient;
		String clickAction;
		CssStyle cssStyle;
		int startColor;
		int endColor;
		
		Paint paint;
		int barWidth;	//柱状图的宽（在类别轴）（像素）
		int barHeight;	//柱状图的高（在数值轴）（像素）
		
		public LPColumnPlotView(Context context) {
			super(context);
		}
		public LPColumnPlotView(Context context,Component component_,int index_) {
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
			if(value==null || value.length()==0){
				value = "0";
			}
			
			if(yScaleValues!=null)
			{
				int couuntScalValue = yScaleValues.size();
				barWidth = component.width_;
				// Same scaling as the bar chart: (n-1)*margin*value/(first-last). An empty or
				// missing value counts as zero; a non-numeric value throws here.
				barHeight = (int)((couuntScalValue-1)*yScaleMarginTop*Float.parseFloat(value)/(Float.parseFloat((String) yScaleValues.get(0))-Float.parseFloat((String) yScaleValues.get(couuntScalValue-1))));

				// Children are grouped in order: with groupSize 3, index 4 falls in group 1, slot
				// 1.
				int groupIndex = index/groupSize;
				int barIndexInGroup = index%groupSize;

				// Both branches give the group centre, minus half of groupSize widths plus 3 px
				// gaps, plus (barWidth+3) per earlier column. A slot of 100, groupSize 3, width
				// 20, group 0 and slot 2 gives 50-30-3+46, so left 63.
				int left;
				if(groupSize%2==0)
				{
					left = (int)(xScaleMarginTop*(groupIndex+0.5)-(barWidth*groupSize/2)-3*(groupSize/2-1+0.5) + (barWidth+3)*barIndexInGroup);
				}
				else
				{
					left = (int)(xScaleMarginTop*(groupIndex+0.5)-barWidth*(groupSize/2+0.5)-3*(groupSize/2) + (barWidth+3)*barIndexInGroup);
				}
				// The view is raised and lengthened by a quarter of the width to hold the upper
				// half of the cap: width 20 adds 5 px above the body, while the body's bottom
				// stays at height_.
				int top = (int)(height_ - barHeight - barWidth/4f);
				AbsoluteLayout.LayoutParams lay = new AbsoluteLayout.LayoutParams(barWidth, (int)(barHeight+barWidth/4f), left, top);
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
				// The vertical gradient starts at the body's top edge, y=barWidth/4, and ends at
				// y=barHeight; MIRROR reflects it over any rows below that.
				gradient = new LinearGradient(0,barWidth/4f,0,barHeight, new int[] {startColor,endColor},null,Shader.TileMode.MIRROR);
			}
			paint.setShader(gradient);
			// The body runs from barWidth/4 down to the view's bottom edge.
			canvas.drawRect(0, barWidth/4f, barWidth, barWidth/4f+barHeight, paint);

			// A new local Paint without the shader, so the cap is solid startColor; it hides the
			// field of the same name.
			Paint paint = new Paint();
			paint.setColor(startColor);
			paint.setAntiAlias(true);//防止边缘的锯齿
			paint.setStyle(Paint.Style.FILL);
			// The ellipse is half the width tall, so it is centred on the body's top edge at
			// barWidth/4. It is drawn after the body so it covers that edge.
			RectF rf = new RectF(0,0,barWidth,barWidth/2f);
			canvas.drawOval(rf, paint);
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
			// Returning true keeps the move and up events coming to this column; any ACTION_UP,
			// even after a drag, fires onClick.
			return true;
		}
	}
	
	@Override
	public void initRealView(Activity activity,String type){
		super.initRealView(activity, type);
		realView_ = new MyLPColumnPlotLayout(activity,type);
		childrenList_ = new ArrayList();
	}
	
	@Override
	public void mouldW() throws Exception {
		mouldChildList();	//填充子组件列表元素
		AbsoluteLayout group = (AbsoluteLayout)realView_;
		// Clearing first stops repeated mouldW calls from stacking duplicate columns.
		group.removeAllViews();
		int count = childrenList_.size();

		if(xScaleValues!=null){
			int countStr = xScaleValues.size();
			// Ceiling division: 7 children over 3 categories gives groupSize 3.
			if(count%countStr==0){
				groupSize = count/countStr;
			}else{
				groupSize = count/countStr+1;
			}
			// The index decides each column's group and slot; each column is moulded before it is
			// added so its layout params are set.
			for(int index=0;index<count;index++){
				Component component_ = (Component)childrenList_.get(index);
				LPColumnPlotView barView = new LPColumnPlotView(getContext(),component_,index);
				barView.mould();
				group.addView(barView);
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
