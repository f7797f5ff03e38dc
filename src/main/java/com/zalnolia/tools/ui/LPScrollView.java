/*
 * Wraps a ScrollView as a layout component: children's real views are added straight to the inner
 * ScrollView, and adjustXY and mouldW do nothing. The inner view coordinates with its parent. A
 * down event stops the parent from intercepting and an up event allows it again. During a move the
 * parent is released when the content is at its top and the finger moves down, or when scrollY has
 * reached limitY and the finger moves up. limitY is supplied through setLimitY.
 */
package com.zalnolia.tools.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class LPScrollView extends LPLayout 
{
	/**
	 * Scroll offset treated as the bottom limit; it stays 0 until setLimitY is called.
	 */
	private int limitY;
	public LPScrollView(Context context)
	{
		super();
		
		this.realView_ = new MyLPScrollView(context);
	}
	
	@Override
	public void addView(Component child)
	{
		// Children that are null or have no real view are silently skipped.
		if(this.realView_ != null && 
				child != null && child.realView_ != null)
			((MyLPScrollView)this.realView_).addView(child.realView_);
	}

	@Override
	public void adjustXY() 
	{
	}

	@Override
	public int getChildCount() 
	{
		return ((MyLPScrollView)this.realView_).getChildCount();
	}

	protected int getLimitY() 
	{
		return limitY;
	}

	@Override
	public int indexOfChild(View child) 
	{
		return ((MyLPScrollView)this.realView_).indexOfChild(child);
	}

	@Override
	public void mouldW() throws Exception 
	{
	}

	protected void setLimitY(int limitY) 
	{
		this.limitY = limitY;
	}

	public class MyLPScrollView extends ScrollView 
		implements Component.CompositedComponent
	{

		public MyLPScrollView(Context context) 
		{
			super(context);
		}

		@Override
		public Component composited() 
		{
			return LPScrollView.this;
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent ev) 
		{
			ViewGroup parent = (ViewGroup) getParent();

			if (parent == null)
				return super.onInterceptTouchEvent(ev);

			int action = ev.getAction();
			
			// Holding the parent off from down until up lets this view take the gesture; the move
			// handler below can hand it back early.
			if(action == MotionEvent.ACTION_DOWN)
			{
				parent.requestDisallowInterceptTouchEvent(true);
			}
			else if(action == MotionEvent.ACTION_UP)
			{
				parent.requestDisallowInterceptTouchEvent(false);
			}
			else
			{
				action = 0;
			}

			return super.onInterceptTouchEvent(ev);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) 
		{
			ViewGroup parent = (ViewGroup) getParent();

			if (parent == null)
				return super.onTouchEvent(ev);

			int scrollY = this.getScrollY();

			switch (ev.getAction()) 
			{
				case MotionEvent.ACTION_DOWN:
					yDown_ = ev.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					// let the parent scroll once this view hits its top or bottom limit
					final float y = ev.getY();           
					// Deltas are per event because yDown_ is updated on each move; e.g. yDown_
					// 100, y 110 and scrollY 0 release the parent.
					if ((y - yDown_) > 0)
					{            
						if (scrollY <= 0)
						{                   
							parent.requestDisallowInterceptTouchEvent(false);
						}
					}
					else if((y - yDown_) < 0)
					{
						if (scrollY >= getLimitY())
						{                       
							parent.requestDisallowInterceptTouchEvent(false);
						}
					}    
					yDown_ = y;
					break;
			}
			// The event always reaches ScrollView, so this view keeps scrolling itself.
			return super.onTouchEvent(ev);
		}
	}
}
