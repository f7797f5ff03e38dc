/*
 * Shows PoiItem markers on a MapView and, when built with a MapActivity, adds a row of list,
 * previous and next image buttons plus one popup view above a tapped item. Items arrive through
 * addPoiItemList, which fills poiItems and calls populate so the base overlay reads them back
 * through size and createItem. addToMap must run before popups are shown or removeFromMap is
 * called, since those use the stored mapView. Taps and focus changes call updateButtons, which
 * enables or disables previous and next from the focused index, then closePopupWindow and
 * showPopupWindow swap the single popupView.
 */
package com.veltebex.mapapi;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PoiOverlay extends ItemizedOverlay {

	/**
	 * Activity used as the Context for every button and for opening image assets; stays null with
	 * the marker-only constructor.
	 */
	protected MapActivity mContext;
	/**
	 * Reference to this overlay that is handed to each button listener.
	 */
	PoiOverlay self;

	private LinearLayout listContainer;
	ImageButton prevButton;
	ImageButton nextButton;
	ImageButton listButton;
	private boolean listVisible;
	/**
	 * When false, showPopupWindow shows nothing and closePopupWindow removes nothing, even a popup
	 * shown earlier.
	 */
	private boolean popupEnabled = true;
	public static final int OnDetail = 1;
	public static final int OnPrev = 2;
	public static final int OnNext = 3;
	MapView mapView = null;
	private View popupView = null;

	PoiMessageListener messageListener = null;
	/**
	 * Set only by the MapActivity constructor; guards every use of listContainer and
	 * messageListener, because the marker-only constructor builds no buttons.
	 */
	private boolean initialized = false;
	Drawable prevNormalDrawable = null;
	Drawable prevSelectedDrawable = null;
	Drawable prevDisabledDrawable = null;
	Drawable nextNormalDrawable = null;
	Drawable nextSelectedDrawable = null;
	Drawable nextDisabledDrawable = null;
	Drawable listNormalDrawable = null;
	Drawable listSelectedDrawable = null;

	/**
	 * Backing list for createItem and size, while updateButtons and getFocus read the base class's
	 * mItemList instead.
	 */
	List poiItems = new ArrayList();

	public PoiOverlay(Drawable marker) {
		super(marker);
	}
	
	public PoiOverlay(MapActivity context, Drawable marker)
	{
		super(marker);
		mContext = context;
		this.self = this;
		initialized = true;
		// Runs after mContext is set, since every view and asset read below uses it.
		this.initButtons();
	}

	private void initButtons() {
		// The container fills its parent and aligns children to the left, so the three buttons
		// form one row.
		this.listContainer = new LinearLayout(mContext);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams (
        		LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        this.listContainer.setGravity(Gravity.LEFT);
        this.listContainer.setLayoutParams (containerParams);
        
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// All three buttons share this one params object, so each sits at the bottom, 49 pixels
		// above the container's lower edge.
		layoutParams.gravity = Gravity.BOTTOM;
		layoutParams.bottomMargin = 49;
		prevButton = new ImageButton(mContext);
		prevButton.setLayoutParams(layoutParams);
		nextButton = new ImageButton(mContext);
		nextButton.setLayoutParams(layoutParams);
		listButton = new ImageButton(mContext);
		listButton.setLayoutParams(layoutParams);

		// If an asset cannot be opened, the trace is printed, the rest of this block is skipped
		// and the button is still added without its image.
		try {
			listNormalDrawable = new BitmapDrawable(BitmapFactory
					.decodeStream(mContext.getAssets().open(
							"lt_poilist_normal.png")));
			listSelectedDrawable = new BitmapDrawable(BitmapFactory
					.decodeStream(mContext.getAssets().open(
							"lt_poilist_selected.png")));
			listButton.setBackgroundDrawable(listNormalDrawable);
			// Minimum size comes from a fresh decode of the normal image, so the button is never
			// smaller than its picture.
			listButton.setMinimumWidth(BitmapFactory.decodeStream(
					mContext.getAssets().open("lt_poilist_normal.png"))
					.getWidth());
			listButton.setMinimumHeight(BitmapFactory.decodeStream(
					mContext.getAssets().open("lt_poilist_normal.png"))
					.getHeight());
		} catch (IOException e) {
			e.printStackTrace();
		}
		listContainer.addView(listButton);

		// Click and touch listeners receive this overlay through self.
		listButton.setOnClickListener(new PoiDetailClickListener(self));

		listButton.setOnTouchListener(new PoiDetailTouchListener(self));


		try {
			prevNormalDrawable = new BitmapDrawable(BitmapFactory
					.decodeStream(mContext.getAssets().open(
							"lt_preview_normal.png")));
			prevSelectedDrawable = new BitmapDrawable(BitmapFactory
					.decodeStream(mContext.getAssets().open(
							"lt_preview_selected.png")));
			prevDisabledDrawable= new BitmapDrawable(BitmapFactory
					.decodeStream(mContext.getAssets().open(
							"lt_preview_enable.png")));
			// Previous starts disabled when the inherited focus index is 0, because no earlier
			// item exists.
			if(this.mFocusedItemIndex == 0)
			{
				prevButton.setBackgroundDrawable(prevDisabledDrawable);           
				prevButton.setEnabled(false);
			}
			else
			{
				prevButton.setBackgroundDrawable(prevNormalDrawable);           
				prevButton.setEnabled(true);
			}

			prevButton.setMinimumWidth(BitmapFactory.decodeStream(
					mContext.getAssets().open("lt_preview_normal.png"))
					.getWidth());
			prevButton.setMinimumHeight(BitmapFactory.decodeStream(
					mContext.getAssets().open("lt_preview_normal.png"))
					.getHeight());
		} catch (IOException e) {
			e.printStackTrace();
		}
		listContainer.addView(prevButton);
		
		
		prevButton.setOnClickListener(new PoiPrevClickListener(self));

		prevButton.setOnTouchListener(new PoiPrevTouchListener(self));

		try {
			nextNormalDrawable = new BitmapDrawable(BitmapFactory
					.decodeStream(mContext.getAssets().open(
							"lt_nextview_normal.png")));
			nextSelectedDrawable = new BitmapDrawable(BitmapFactory
					.decodeStream(mContext.getAssets().open(
							"lt_nextview_selected.png")));
			nextDisabledDrawable= new BitmapDrawable(BitmapFactory
					.decodeStream(mContext.getAssets().open(
							"lt_nextview_enable.png")));
			// poiItems is still empty while the constructor runs, so this test is false here and
			// Next starts with its normal image.
			if(this.poiItems.size()==1)
			{
				nextButton.setBackgroundDrawable(nextDisabledDrawable);
				nextButton.setEnabled(false);

			}
			else
				nextButton.setBackgroundDrawable(nextNormalDrawable);
			nextButton.setMinimumWidth(BitmapFactory.decodeStream(
					mContext.getAssets().open("lt_nextview_normal.png"))
					.getWidth());
			nextButton.setMinimumHeight(BitmapFactory.decodeStream(
					mContext.getAssets().open("lt_nextview_normal.png"))
					.getHeight());
		} catch (IOException e) {
			e.printStackTrace();
		}
		listContainer.addView(nextButton);
		
		nextButton.setOnClickListener(new PoiNextClickListener(self));

		nextButton.setOnTouchListener(new PoiNextTouchListener(self));

		// The row starts hidden; enablePoiList(true) shows it once addToMap has attached it.
		listVisible = false;
		listContainer.setVisibility(View.INVISIBLE);
	}


	private void updateButtons()
	{
		// Count comes from the base class's mItemList, so it matches the items populate last
		// loaded, not poiItems directly.
		int count = mItemList.size();
		if(prevButton != null)
		{
			// With 5 items: index 2 enables both buttons, index 0 disables only Previous, index 4
			// disables only Next; Integer.MIN_VALUE (no focus) matches no case and leaves both as
			// they were.
			if(this.mFocusedItemIndex>0 && this.mFocusedItemIndex < count -1)
			{
				prevButton.setBackgroundDrawable(prevNormalDrawable);
				prevButton.setEnabled(true);
				nextButton.setBackgroundDrawable(nextNormalDrawable);
				nextButton.setEnabled(true);
			}
			else if(this.mFocusedItemIndex==0)
			{
				prevButton.setBackgroundDrawable(prevDisabledDrawable);
				prevButton.setEnabled(false);
				nextButton.setBackgroundDrawable(nextNormalDrawable);
				nextButton.setEnabled(true);
			}
			else if(this.mFocusedItemIndex==count-1)
			{
				prevButton.setBackgroundDrawable(prevNormalDrawable);
				prevButton.setEnabled(true);
				nextButton.setBackgroundDrawable(nextDisabledDrawable);
				nextButton.setEnabled(false);
			}
		}
	}


	public boolean addPoiItemList(List list)
	{
		// populate runs after the append so the base overlay can reload all items through size and
		// createItem.
		this.poiItems.addAll(list);
		this.populate();
		return true;
	}

	public void addToMap(MapView mapview)
	{
		// Stored first because closePopupWindow, showPopupWindow and removeFromMap all call into
		// mapView.
		this.mapView = mapview;
		mapview.getOverlays().add(this);

		// The button container is always added to the map; enabling the list later changes
		// visibility only.
		if(initialized)
			this.mapView.addView(this.listContainer);
	}
	public void closePopupWindow()
	{
		if(this.popupEnabled){
			// Removes the view stored by the last showPopupWindow call; popupView keeps pointing
			// to it afterwards.
			mapView.removeView(this.popupView);
		}
	}

	@Override
	protected PoiItem createItem(int index) {
		// Reads poiItems by index; a non-PoiItem element throws ClassCastException here.
		return (PoiItem)poiItems.get(index);
	}


	public void enablePoiList(boolean enable)
	{
		if(this.initialized)
		{
			this.listVisible = enable;
			if(this.listVisible)
            {
            	this.listContainer.setVisibility(LinearLayout.VISIBLE);
            }
            else
            {
            	this.listContainer.setVisibility(LinearLayout.INVISIBLE);
            }
		}
	}

	public void enablePopup(boolean enable)
	{
		this.popupEnabled = enable;
	}
	/** 
	 * 返回当前获得焦点的item，若没有返回null 
	 */ 	
	@Override
	public PoiItem getFocus() { 		
		// Integer.MIN_VALUE is the no-focus value that setFocus(null) stores.
		return (mFocusedItemIndex == Integer.MIN_VALUE) ?
	                null : (PoiItem) mItemList.get(mFocusedItemIndex); 
	} 


	protected MapView.LayoutParams getLayoutParam()
	{
		return null;
	}

	protected MapView.LayoutParams getLayoutParam(int index)
	{
		// Anchors the popup at the item's point and shifts it up by the marker height, so a
		// 40-pixel marker gives a y offset of -40 and the popup sits above the pin.
		return new MapView.LayoutParams(MapView.LayoutParams.FILL_PARENT,MapView.LayoutParams.FILL_PARENT, ((PoiItem) this.poiItems.get(index)).getPoint(), 0, 0-getPopupMarker((PoiItem) this.poiItems.get(index)).getIntrinsicHeight(),  5008);
	}


	protected Drawable getPopupBackground() {
		// Returns null here.
		return null;
	}


	/**
	 * 返回气泡所对应item的标记图片
	 */
	protected Drawable getPopupMarker(PoiItem item) {
		return item.mMarker;
	}

	protected View getPopupView(PoiItem item) {
		// Returns null here, so showPopupWindow returns false unless a subclass supplies a view.
		return null;
	}

	@Override
	protected boolean onTap(int i) {
		// Base tap handling runs before updateButtons reads the focus index.
		super.onTap(i);
		this.updateButtons();

		// Closing before showing keeps at most one popup view on the map.
		closePopupWindow();
		showPopupWindow(i);

		return true;
	}
	/** 
	 * 在地图上点击时，若未点中item则更新按钮并关闭当前气泡 
	 */ 	
	@Override
	public boolean onTap(GeoPoint p, MapView mapview) { 		
		if (super.onTap(p, mapview)) { 			
			return true; 		
		} else {
			// Reached only when the base handler did not consume the tap.
			this.updateButtons();

			closePopupWindow();
			return false; 		
		} 	
	} 
	
	/**
	 * Takes this overlay off the map, drops all items, closes the popup and removes the button
	 * container.
	 */
	public boolean removeFromMap()
	{
		// Requires addToMap to have set mapView.
		List overlays = mapView.getOverlays();
		for (Object object : overlays) {
			if(object == this)
			{
				// The loop stops right after removing, so the for-each never advances over a
				// modified list, which would throw ConcurrentModificationException.
				overlays.remove(this);
				break;
			}
		}

		this.poiItems.clear();
		poiItems = new ArrayList();

		closePopupWindow();
		if(this.initialized)
			this.mapView.removeView(this.listContainer);
		return true;
	}
	@Override
	public void setFocus(OverlayItem item) { 		
		// Routes base-class calls to the PoiItem version; a non-PoiItem argument throws
		// ClassCastException.
		this.setFocus((PoiItem)item); 
	} 	
	/** 
	 * 设置一个 item 获得焦点 
	 */ 	
	public void setFocus(PoiItem item) { 		
		if (item != null) { 			
			// An item not in mItemList throws IllegalArgumentException; null clears the focus
			// without touching the buttons.
			int index = mItemList.indexOf(item); 			
			if (index < 0) { 				
				throw new IllegalArgumentException(); 			
			} 			
			mFocusedItemIndex = index;
			this.updateButtons();
		} else { 			
			mFocusedItemIndex = Integer.MIN_VALUE; 		
		} 	
	} 
	
	@Override
	public void setLastFocusedIndex(int lastFocusedIndex) {
		super.setLastFocusedIndex(lastFocusedIndex);
		// Keeps the button states in step whenever the base class records a new focused index.
		this.updateButtons();
	}

	public void setPoiMessageListener(PoiMessageListener listener)
	{
		// Ignored for overlays built without a MapActivity.
		if(this.initialized)
			this.messageListener = listener;
	}

	public boolean showPopupWindow(int index) 
	{
		if(this.popupEnabled)
		{
			// Looks up by index in poiItems; an index outside the list throws
			// IndexOutOfBoundsException.
			this.popupView = getPopupView((PoiItem) this.poiItems.get(index));
			if(this.popupView != null)
			{	
				MapView.LayoutParams layoutParams =getLayoutParam(index);

				// popupView is kept so closePopupWindow can remove this exact view later.
				mapView.addView(this.popupView, layoutParams);
				this.popupView.setVisibility(View.VISIBLE);
				return true;
			}
		}
		return false;
	}
	@Override
	public int size() {
		// populate and createItem rely on this count matching poiItems.
		return this.poiItems.size();
	}

}
