/*
 * Draws one transit Route on a MapView with adapter-supplied markers and adds a bottom row of
 * list, previous and next buttons. addToMap registers the overlay and attaches the row, which
 * stays hidden until enableRouteList(true); removeFromMap undoes both and closes any popup. Each
 * frame, draw traces dashed walking legs and solid ride legs from the Route's segments, then
 * places the adapter's markers. A touch on a marker makes it the focused index, updates the
 * buttons and replaces the popup; focus changes need setAdapter first, since button updates read
 * the adapter's count.
 */
package com.veltebex.mapapi;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.List;

public class RouteOverlay  extends Overlay {

	protected MapActivity mContext;
    MapView mMapView = null;
    private View mPopupView;
    RouteOverlay mSelf;
    protected Route mRoute;
    RouteMessageListener mMessageListener = null;
    private Drawable mDefaultMarker = null;
    /**
     * Reused across frames and reset after drawing; mRoutePath gathers the ride legs, and
     * mStepPath holds one walking leg at a time.
     */
    private Path mRoutePath = new Path();
    private Path mStepPath = new Path();
    private Paint mRoutePaint = new Paint();
    private Paint mDashPaint = new Paint();
    /**
     * Marker size used for both drawing and hit testing. It starts as the default marker's
     * intrinsic size and is overwritten each time drawMarker uses an adapter marker.
     */
    private int mWidth;
    private int mHeight;
    RouteBaseAdapter mAdapter = null;
    /**
     * Adapter index of the focused item; decides which of the previous and next buttons are
     * enabled.
     */
    int mLastFocusedIndex = 0;
    private LinearLayout mRouteListLayout;
    private boolean mRouteListVisible;  //文字列表 是否显示
    ImageButton mRouteListButton;

    Drawable mPreviewDisabled = null;
    Drawable mPreviewNormal = null;
    Drawable mPreviewSelected = null;
    ImageButton mPreviewButton;
    
    Drawable mNextDisabled = null;
    Drawable mNextNormal = null;
    Drawable mNextSelected = null;
    ImageButton mNextButton;
    Drawable mRouteListNormal = null;
    Drawable mRouteListSelected = null;

    public static final int OnDetail = 1;
    public static final int OnPrev = 2;
    public static final int OnNext = 3;

    /**
     * 创建路线Overlay。
     * @param context 所属的MapActivity
     * @param route 要显示的路线
     */
    public RouteOverlay(MapActivity context, Route route) {
        mContext = context;
        mRoute = route;
        mSelf = this;
        try {
			// If the asset cannot be read, mDefaultMarker stays null and mWidth and mHeight stay 0
			// until an adapter marker sets them.
			mDefaultMarker = new BitmapDrawable(BitmapFactory.decodeStream(context.getAssets().open("search_balloon.png")));
		} catch (IOException e) {
			e.printStackTrace();
		}
        if( mDefaultMarker != null ) {
            mWidth = mDefaultMarker.getIntrinsicWidth();
            mHeight = mDefaultMarker.getIntrinsicHeight();
        }

        mRoutePaint.setAntiAlias(true);
        mRoutePaint.setDither(true);
        // Ride legs are blue, half transparent (alpha 128 of 255) and 8 px wide, with rounded
        // joins and ends.
        mRoutePaint.setColor(0xFF0000FF);
        mRoutePaint.setAlpha(128);
        mRoutePaint.setStyle(Paint.Style.STROKE);
        mRoutePaint.setStrokeJoin(Paint.Join.ROUND);  //线条拐角圆滑
        mRoutePaint.setStrokeCap(Paint.Cap.ROUND);
        mRoutePaint.setStrokeWidth(8);

        mDashPaint.setAntiAlias(true);
        mDashPaint.setColor(0xFF00FF00);
        mDashPaint.setAlpha(128);
        mDashPaint.setStyle(Paint.Style.STROKE);
        mDashPaint.setStrokeWidth(8);
        // Walking legs use 15 px dashes and 5 px gaps, with the pattern shifted by 2 px.
        mDashPaint.setPathEffect(new DashPathEffect(new float[] { 15, 5 }, 2));

        // Set before initButtons, which reads it to start the previous button disabled.
        mLastFocusedIndex = 0;
        initButtons();
    }

    /**
     * Shifts the bounds left by half and up by all of the intrinsic size so the anchor lands at
     * the bottom centre. For example, a 20x30 drawable with bounds (100,200,120,230) ends at
     * (90,170,110,200). The offsets use the intrinsic size, not the size of the bounds.
     */
    protected static Drawable boundCenterBottom(Drawable drawable) {
        final int width = drawable.getIntrinsicWidth();
        final int height = drawable.getIntrinsicHeight();

        Rect bound = drawable.getBounds();
        bound.offset(-width / 2, -height);

        drawable.setBounds(bound);
        return drawable;
    }

    /**
     * Uses the adapter's marker and size when one is given, otherwise the default marker with the
     * last stored size. The shadow pass fills the marker with half-transparent black, moves it 15
     * px right and down, skews it and halves its height. The method ends by negating the caller's
     * point, which draw overwrites with toPixels before its next use.
     */
    private void drawMarker(Canvas canvas, int index, Point point, boolean shadowVisible) {
        Drawable marker = mAdapter.getMarker(index);
        if (marker == null)
            marker = mDefaultMarker;
        else {
            mWidth = mAdapter.getMarkerWidth(index);
            mHeight = mAdapter.getMarkerHeight(index);
        }
        Rect rect = new Rect(point.x, point.y, point.x + mWidth, point.y
                + mHeight);
        marker.setBounds(rect);
        boundCenterBottom(marker);
        if (shadowVisible) {
            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            marker.setColorFilter(0x7F000000, PorterDuff.Mode.SRC_IN);
            // the "sun" is located bottom right (3:00h)
            canvas.translate(15.0f, 15.0f);
            // the "floor" is tilted so that the shadow is thrown to the right
            canvas.skew(-0.9f, 0);
            canvas.scale(1.0f, 0.5f);
            marker.draw(canvas);
            marker.clearColorFilter();
            canvas.restore();
        } else {
            canvas.save();
            marker.draw(canvas);
            canvas.restore();
        }
        point.negate();
    }

    /**
     * Builds the list, previous and next buttons in a left-aligned row, sharing one params object
     * with bottom gravity and a 49 px bottom margin. Each button's minimum size comes from its
     * normal image. If an asset fails to load, the rest of that try block is skipped, but the
     * button is still added and gets its listeners.
     */
    private void initButtons() {
        mRouteListLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        mRouteListLayout.setGravity(Gravity.LEFT);
        mRouteListLayout.setLayoutParams(params);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params1.gravity = Gravity.BOTTOM;
        params1.bottomMargin = 40 + 9;
        mPreviewButton = new ImageButton(mContext);
        mPreviewButton.setLayoutParams(params1);

        mNextButton = new ImageButton(mContext);
        mNextButton.setLayoutParams(params1);
        
        mRouteListButton = new ImageButton(mContext);
        mRouteListButton.setLayoutParams(params1);
        try {
			mRouteListNormal = new BitmapDrawable(BitmapFactory.decodeStream(mContext.getAssets().open("lt_poilist_normal.png")));
			mRouteListSelected = new BitmapDrawable(BitmapFactory.decodeStream(mContext.getAssets().open("lt_poilist_selected.png")));
			mRouteListButton.setBackgroundDrawable(mRouteListNormal);
			mRouteListButton.setMinimumWidth(BitmapFactory.decodeStream(mContext.getAssets().open("lt_poilist_normal.png")).getWidth());
			mRouteListButton.setMinimumHeight(BitmapFactory.decodeStream(mContext.getAssets().open("lt_poilist_normal.png")).getHeight());
		} catch (IOException e) {
			e.printStackTrace();
		}
        mRouteListLayout.addView(mRouteListButton);
        //Detail按钮监听设置
        mRouteListButton.setOnClickListener(new RouteDetailClickListener(this));
        mRouteListButton.setOnTouchListener(new RouteDetailTouchListener(this));
        
        try {
        	mPreviewNormal = new BitmapDrawable(BitmapFactory.decodeStream(mContext.getAssets().open("lt_preview_normal.png")));
        	mPreviewSelected = new BitmapDrawable(BitmapFactory.decodeStream(mContext.getAssets().open("lt_preview_selected.png")));
	        mPreviewDisabled = new BitmapDrawable(BitmapFactory.decodeStream(mContext.getAssets().open("lt_preview_enable.png")));
	        if (mLastFocusedIndex == 0) {
	        	mPreviewButton.setBackgroundDrawable(mPreviewDisabled);
	        	mPreviewButton.setEnabled(false);
	        } else {
	        	mPreviewButton.setBackgroundDrawable(mPreviewNormal);
	        	mPreviewButton.setEnabled(true);
	        }
			mPreviewButton.setMinimumWidth(BitmapFactory.decodeStream(mContext.getAssets().open("lt_preview_normal.png")).getWidth());
			mPreviewButton.setMinimumHeight(BitmapFactory.decodeStream(mContext.getAssets().open("lt_preview_normal.png")).getHeight());
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        mRouteListLayout.addView(mPreviewButton);
        //预览按钮监听设置
        mPreviewButton.setOnClickListener(new RoutePrevClickListener(this));
        mPreviewButton.setOnTouchListener(new RoutePrevTouchListener(this));
        
        try {
        	mNextNormal = new BitmapDrawable(BitmapFactory.decodeStream(mContext.getAssets().open("lt_nextview_normal.png")));
        	mNextSelected = new BitmapDrawable(BitmapFactory.decodeStream(mContext.getAssets().open("lt_nextview_selected.png")));
	        mNextDisabled = new BitmapDrawable(BitmapFactory.decodeStream(mContext.getAssets().open("lt_nextview_enable.png")));
	        // Called from the constructor before setAdapter can run, so the adapter is null here
	        // unless a subclass sets it, and the next button starts enabled.
	        if (mAdapter != null){
	        	if (mLastFocusedIndex >= mAdapter.getCount() - 1) {
		        	mNextButton.setBackgroundDrawable(mNextDisabled);
		        	mNextButton.setEnabled(false);
		        } else {
		        	mNextButton.setBackgroundDrawable(mNextNormal);
		        	mNextButton.setEnabled(true);
		        }
	        }
	        else{
	        	mNextButton.setBackgroundDrawable(mNextNormal);
	        	mNextButton.setEnabled(true);
	        }
	        
			mNextButton.setMinimumWidth(BitmapFactory.decodeStream(mContext.getAssets().open("lt_nextview_normal.png")).getWidth());
			mNextButton.setMinimumHeight(BitmapFactory.decodeStream(mContext.getAssets().open("lt_nextview_normal.png")).getHeight());
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        mRouteListLayout.addView(mNextButton);
        //下一项按钮监听设置
        mNextButton.setOnClickListener(new RouteNextClickListener(this));
        mNextButton.setOnTouchListener(new RouteNextTouchListener(this));
        
        // The layout starts hidden. addToMap always attaches it to the map; enableRouteList
        // changes visibility only.
        mRouteListVisible = false;
        mRouteListLayout.setVisibility(View.INVISIBLE);
    }

    //更新文字列表按钮状态，PrevButton和NextButton Enable设置
    private void updateButtonStates() {
        // Needs mAdapter set. At an edge only that edge's button changes, and the other keeps its
        // earlier state. With 3 items, focus 1 enables both buttons; focus 2 then disables next
        // while previous stays enabled. With one item, index 0 takes the second branch and leaves
        // next as it was.
        int nMax = mAdapter.getCount();
        if (mLastFocusedIndex > 0 && mLastFocusedIndex < nMax - 1) {
            mPreviewButton.setBackgroundDrawable(mPreviewNormal);
            mPreviewButton.setEnabled(true);
            mNextButton.setBackgroundDrawable(mNextNormal);
            mNextButton.setEnabled(true);
        } else if (mLastFocusedIndex == 0) {
            mPreviewButton.setBackgroundDrawable(mPreviewDisabled);
            mPreviewButton.setEnabled(false);
        } else if (mLastFocusedIndex == nMax - 1) {
            mNextButton.setBackgroundDrawable(mPreviewDisabled);
            mNextButton.setEnabled(false);
        }
    }

    //加入到MapView里面，需要时显示文字列表
    public void addToMap(MapView mapview) {
        // Popup handling uses this stored map, so addToMap must come before any tap or
        // showPopupWindow call.
        this.mMapView = mapview;
        mapview.getOverlays().add(this);

        mapview.addView(mRouteListLayout);
    }

    public void closePopupWindow() {
        // The reference is kept after removal, so a repeated call targets the same view.
        if (mPopupView != null) {
            mMapView.removeView(mPopupView);
        }
    }

    /* 画图函数,画Route上的标注，画Route的路径及Segment线
     * @see com.veltebex.mapapi.Overlay#draw(android.graphics.Canvas,
     * com.veltebex.mapapi.MapView, boolean)
     */
    @Override
    public void draw(Canvas canvas, MapView mapview, boolean shadow) {
        // Walking legs run from the start to the first boarding stop, from each alighting stop to
        // the next boarding stop, and from the last alighting stop to the target, and each is
        // drawn dashed at once. Ride legs are gathered as subpaths and drawn solid in one call.
        Projection proj = mapview.getProjection();
        Point mStartPoint = new Point();
        Point mEndPoint = new Point();
        Point mStepEndPoint = new Point();
        Point mStepStartPoint = new Point();
        BusSegment seg = new BusSegment();
        // The path is drawn only when the first segment has shape points; otherwise only markers
        // appear.
        if( ((BusSegment)mRoute.getStep(0)).getPoints().size() >0) {
	        proj.toPixels(mRoute.getStartPos(), mStartPoint);
	        mStepPath.moveTo(mStartPoint.x, mStartPoint.y);
	        for (int index = 0; index < mRoute.getStepCount(); index++) {
	            seg = (BusSegment)mRoute.getStep(index);
	            List listPoints = seg.getPoints();
	            proj.toPixels(((BusSegment) seg).getOnStationPoint(), mStepStartPoint);
	            mStepPath.lineTo(mStepStartPoint.x, mStepStartPoint.y);
	            canvas.drawPath(mStepPath, mDashPaint);
	            mStepPath.reset();
	            mRoutePath.moveTo(mStepStartPoint.x, mStepStartPoint.y);
	            for (int i = 0; i < listPoints.size(); i++) {
	                proj.toPixels((GeoPoint) listPoints.get(i), mStepEndPoint);
	                // A quadTo whose control point equals the current point draws a straight line,
	                // so each ride leg is a polyline through the shape points.
	                mRoutePath.quadTo(mStepStartPoint.x, mStepStartPoint.y, mStepEndPoint.x, mStepEndPoint.y);
	                mStepStartPoint.x = mStepEndPoint.x;
	                mStepStartPoint.y = mStepEndPoint.y;
	            }
	            proj.toPixels(((BusSegment) seg).getOffStationPoint(),  mStepEndPoint);
	            mRoutePath.quadTo(mStepStartPoint.x, mStepStartPoint.y, mStepEndPoint.x, mStepEndPoint.y);
	            mStepStartPoint.x = mStepEndPoint.x;
	            mStepStartPoint.y = mStepEndPoint.y;
                // Starting the next walking leg here joins this alighting stop to the following
                // segment's boarding stop.
                mStepPath.moveTo(mStepEndPoint.x, mStepEndPoint.y);
	        }
            proj.toPixels(mRoute.getTargetPos(), mEndPoint);
            mStepPath.lineTo(mEndPoint.x, mEndPoint.y);
            canvas.drawPath(mStepPath, mDashPaint);
            mStepPath.reset();
	        // The path already ends at the last alighting point, so this adds a zero-length
	        // segment.
	        mRoutePath.lineTo(mStepEndPoint.x,mStepEndPoint.y);
	        canvas.drawPath(mRoutePath, mRoutePaint);
	        mRoutePath.reset();
        }

        // Markers are painted after the path so they lie on top; without an adapter nothing more
        // is drawn.
        int nCount = (mAdapter == null ? 0 : mAdapter.getCount());
        if (nCount <= 0)
            return;
        nCount = mAdapter.getCount();
        Point point = new Point();
        for (int index = 0; index < nCount; index++) {
            proj.toPixels(mAdapter.getItemGeopoint(index), point);
            drawMarker(canvas, index, point, shadow);
        }
    }

    public Route getRoute() {
    	return null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event, MapView mapView) {
        return false;
    }
    
    /**
     * Always reports the tap as handled, so onTouchEvent stops at the first marker that is hit.
     */
    protected boolean onTap(int index) {
        mLastFocusedIndex = index;
        updateButtonStates();
        closePopupWindow();
        showPopupWindow(mMapView, index);
        return true;
    }

    /**
     * 点击Touch，判断是否点中标注，如果点中则调用RouteOverlay.onTap()
     *
     * @param event
     * @param mapView
     * @return 是否处理了该事件
     */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		int nCount = 0;
        Projection proj = mapView.getProjection();
        int x = (int) event.getX();
        int y = (int) event.getY();
        Rect rect = new Rect();
        Point point = new Point();
        Point ev = new Point();
        if (mAdapter == null)
            nCount = 0;
        else
            nCount = mAdapter.getCount();
        for (int index = 0; index < nCount; index++) {
            proj.toPixels(mAdapter.getItemGeopoint(index), point);
            // The hit box extends one marker size to each side of the anchor. A 20x30 marker at
            // (100,200) accepts x 80–120 and y 170–230, which covers the drawn marker above the
            // anchor and an equal area below it.
            int x1 = point.x - mWidth;
            int x2 = x1 + 2 * mWidth;
            int y1 = point.y - mHeight;
            int y2 = y1 + 2 * mHeight;
            rect.set(x1, y1, x2, y2);
            ev.set(x, y);
            if (rect.contains(ev.x, ev.y)) {
                if (onTap(index)) {
                    return true;
                }
            }
        }
        // Every event action is tested, not only taps; a touch that misses all markers closes the
        // popup and leaves the event unhandled.
        closePopupWindow();
        return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	public boolean removeFromMap(MapView mapView) {
		List listOverlay = mapView.getOverlays();
        for (Overlay o : (List<Overlay>) listOverlay) {
            if (o == mSelf) {
                // The loop breaks right after removing, since continuing a for-each over a list
                // that was just changed could throw ConcurrentModificationException.
                listOverlay.remove(mSelf);
                break;
            }
        }
        closePopupWindow();
        mapView.removeView(mRouteListLayout);
        return true;
	}

	public void enableDrag(boolean enable) {
    }

    public void enablePopup(boolean enable) {
    }

    /**
     * 显示/隐藏文字列表按钮
     * @param visible 是否显示文字列表按钮
     */
    public void enableRouteList(boolean visible) {
        // Changes visibility only; the layout is added to or removed from the map by addToMap and
        // removeFromMap.
        mRouteListVisible = visible;
        if (visible) {
            mRouteListLayout.setVisibility(View.VISIBLE);
        } else {
            mRouteListLayout.setVisibility(View.INVISIBLE);
        }
    }

    public final int getLastFocusedIndex() {
        return mLastFocusedIndex;
    }

    protected MapView.LayoutParams getLayoutParam(int index) {
        // The popup fills its parent and is anchored at the item's geo point with zero offsets.
        return new MapView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT, mAdapter.getItemGeopoint(index), 0, 0,
                5008);
    }

    public void setAdapter(RouteBaseAdapter adapter) {
        // Button states are not refreshed here; the next updateButtonStates call applies the new
        // count.
        mAdapter = adapter;
    }

    public void setLastFocusedIndex(int i) {
        // Requires an adapter, because updateButtonStates reads its count; this neither redraws
        // nor opens a popup.
        mLastFocusedIndex = i;
        updateButtonStates();
    }

    public void setRouteMessageListener(RouteMessageListener listener) {
        mMessageListener = listener;
    }

    public boolean showPopupWindow(MapView mapView, int index) {
        // Adds the adapter's view to the map stored by addToMap rather than to the mapView
        // argument, and returns true only if a view was added. An earlier popup is not removed
        // here; onTap calls closePopupWindow first.
        boolean flag = false;
        if (mAdapter != null) {
            mPopupView = mAdapter.getPopupView(index);
            if (mPopupView != null) {
                MapView.LayoutParams lp = getLayoutParam(index);
                mMapView.addView(mPopupView, lp);
                mPopupView.setVisibility(View.VISIBLE);
                flag = true;
            }
        }
        return flag;
    }
}
