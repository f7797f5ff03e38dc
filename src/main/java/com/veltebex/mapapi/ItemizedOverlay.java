package com.veltebex.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.veltebex.lingtumap.util.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A Overlay layer for a set of {@link OverlayItem}s. Subclasses must implement
 * the createItem(int) method to produce the items and the size() method to
 * specify the number of items in the set. Other method implementations are
 * optional.
 * <p>
 * 导航点－POI点的管理（有几种POI覆盖层的管理图层的基类）
 * 
 */
public abstract class ItemizedOverlay extends Overlay implements Overlay.Snappable {

	/**
	 * Interface definition for a callback to be invoked when an item in this
	 * overlay has been tapped. Extend ItemizedOverlay and implement
	 * {@link ItemizedOverlay#onTap} for callback methods.
	 * 
	 */
	public interface OnFocusChangeListener {
		/**
		 * Callback method to be invoked when the focused item of the overlay
		 * changes. The new focused item can be retrieved with
		 * {@link ItemizedOverlay#getFocus} on the source parameter.
		 * 
		 * @param source
		 *            overlay object being tapped
		 * @param newFocus
		 *            new focused item
		 */
		public abstract void onFocusChanged(ItemizedOverlay source, OverlayItem newFocus);
	}

	/**
	 * Stays null when the constructor gets null, and the two sizes below then stay 0. drawItem
	 * and onTap size each marker by its own intrinsic size; these two values serve only items
	 * without a marker.
	 */
	private Drawable defaultMarker = null;
	private int defaultMarkerWidth;// 默认的导航点mark的width
	private int defaultMarkerHeight;// 默认的导航点的mark的height

	/**
	 * Filled by populate(). getIndexToDraw sorts this list in place, so stored indices,
	 * mFocusedItemIndex included, then refer to the new order.
	 */
	protected List<OverlayItem> mItemList;

	/** Current selected item. */
	protected int mFocusedItemIndex;

	/** Listener notified when an item is tapped. */
	protected OnFocusChangeListener mOnFocusChangeListener;

	/**
	 * Control whether to draw a focus rect.
	 * 
	 */
	protected boolean mFocusItemsOnTap;

	/**
	 * Create a new ItemizedOverlay
	 * 
	 * @param dbmarker
	 *            default Drawable for drawing POI points, may be null
	 */
	public ItemizedOverlay(Drawable dbmarker) {
		super();

		// 创建空的缓存项
		mItemList = new ArrayList<OverlayItem>();

		if (dbmarker != null) {
			defaultMarker = dbmarker;
			defaultMarkerWidth = defaultMarker.getIntrinsicWidth();
			defaultMarkerHeight = defaultMarker.getIntrinsicHeight();
		}

	}

	/**
	 * Draws item i anchored at curScreenCoords. The point is negated at the end, so the caller
	 * must refill it before the next call, as draw does through toPixels.
	 */
	private void drawItem(Canvas canvas, int i, Point curScreenCoords, boolean shadow) {
		OverlayItem item = getItem(i);
		Drawable marker = item.getMarker(0);

		if (marker == null) {
			marker = defaultMarker;
		}

		// The rect starts with its top-left at the point. boundCenterBottom then shifts it so the
		// point is the bottom center: a 20x30 marker at (100,200) ends at (90,170)-(110,200).
		Rect markerRect = new Rect(curScreenCoords.x, curScreenCoords.y, curScreenCoords.x + marker.getIntrinsicWidth(),
				curScreenCoords.y + marker.getIntrinsicHeight());
		marker.setBounds(markerRect);
		boundCenterBottom(marker);

		if (shadow) {
			// The shadow pass darkens the marker with half-alpha black, shifts it 15 px, skews it
			// and halves its height. The filter is cleared afterwards because the same Drawable is
			// drawn again unfiltered.
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			marker.setColorFilter(0x7f000000, PorterDuff.Mode.SRC_IN);
			canvas.translate(15, 15);
			canvas.skew(-0.9f, 0.0f);
			canvas.scale(1, 0.5f);
			marker.draw(canvas);
			marker.clearColorFilter();
			canvas.restore();
		} else {
			canvas.save();
			marker.draw(canvas);
			canvas.restore();
		}

		curScreenCoords.negate();
	}

	/**
	 * Shifts the current bounds by half the intrinsic size so their origin becomes the center.
	 * Integer halving means a width of 21 shifts by 10.
	 */
	protected static Drawable boundCenter(Drawable drawable) {
		int dWidth = drawable.getIntrinsicWidth();
		int dHeight = drawable.getIntrinsicHeight();
		Rect bounds = drawable.getBounds();
		bounds.offset(-dWidth / 2, -dHeight / 2);
		drawable.setBounds(bounds);
		return drawable;
	}

	protected static Drawable boundCenterBottom(Drawable drawable) {
		int dWidth = drawable.getIntrinsicWidth();
		int dHeight = drawable.getIntrinsicHeight();
		Rect bounds = drawable.getBounds();
		bounds.offset(-dWidth / 2, -dHeight);
		drawable.setBounds(bounds);
		return drawable;
	}

	/**
	 * Required inherited method that returns an OverlayItem that represents the
	 * item to be placed at i in the set of overlay items, equivalent to the
	 * index in a general java List object.
	 * 
	 * @param i
	 *            Index of a single OverlayItem
	 * @return OverlayItem represented by int i in a list.,i.e., ArrayList.get(i)
	 */
	protected abstract OverlayItem createItem(int i);

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		final int size = size();
		final Point curScreenCoords = new Point();

		final Projection pj = mapView.getProjection();

		// Drawn from last to first so item 0 ends up on top.
		for (int i = size - 1; i >= 0; i--) {
			final OverlayItem item = getItem(i);
			final GeoPoint point = item.getPoint();
			pj.toPixels(point, curScreenCoords);
			drawItem(canvas, i, curScreenCoords, shadow);
		}

	}

	/**
	 * <p>
	 * 返回第一个Item的位置，没有Item时返回null。
	 * 
	 * @return The point of the first item, null otherwise
	 */
	public GeoPoint getCenter() {
		// Returns the first item's point, not the middle of all items.
		if (!(mItemList.size() > 0))
			return null;

		return mItemList.get(0).mGeoPoint;
	}

	/**
	 * @return The currently focused item, or null if no item is focused.
	 */
	public OverlayItem getFocus() {
		// Integer.MIN_VALUE means no focus; any other value is used directly as a list index.
		return (mFocusedItemIndex != Integer.MIN_VALUE) ? (OverlayItem) mItemList.get(mFocusedItemIndex) : null;
	}

	/**
	 * Sorts mItemList itself and returns where the item formerly at index now sits, or -1 when the
	 * list is empty.
	 */
	protected int getIndexToDraw(int index) {
		int IndexToDraw = -1;

		if (mItemList.size() > 0) {
			OverlayItem item = mItemList.get(index);

			Collections.sort(mItemList, new Sort(-1, 1));

			IndexToDraw = mItemList.indexOf(item);
		}

		return IndexToDraw;
	}

	/**
	 * Out-of-range indices give null rather than an exception.
	 */
	public final OverlayItem getItem(int i) {
		if ((i >= 0) && (i < mItemList.size())) {
			OverlayItem p = (OverlayItem) mItemList.get(i);
			return p;
		} else
			return null;
	}

	/**
	 * @return the last focused index, or -1 if there is none
	 */
	public final int getLastFocusedIndex() {
		return mFocusedItemIndex != Integer.MIN_VALUE ? mFocusedItemIndex : -1;
	}

	/**
	 * 返回所有位置中的最大纬度差
	 * 
	 * @return 纬度差，没有位置时返回-1
	 */
	public int getLatSpanE5() {

		// Sorts a copy, so the order of mItemList is kept.
		List<OverlayItem> tmp = new ArrayList<OverlayItem>();
		int latSpanE5 = -1;

		tmp.addAll(mItemList);

		if (mItemList.size() > 0) {
			Collections.sort(tmp, new Sort(-1, 1));
			// The span is the first latitude minus the last one after sorting. A single item gives
			// 0.
			latSpanE5 = tmp.get(0).mGeoPoint.getLatitudeE5() - tmp.get(tmp.size() - 1).mGeoPoint.getLatitudeE5();
		}

		return latSpanE5;
	}

	/**
	 * 返回所有位置中的最大经度差
	 * 
	 * @return 经度差，没有位置时返回-1
	 */
	public int getLonSpanE5() {

		List<OverlayItem> tmp = new ArrayList<OverlayItem>();
		int lonSpanE5 = -1;

		tmp.addAll(mItemList);

		if (mItemList.size() > 0) {
			Collections.sort(tmp, new Sort(-1, -1));
			lonSpanE5 = tmp.get(0).mGeoPoint.getLongitudeE5() - tmp.get(tmp.size() - 1).mGeoPoint.getLongitudeE5();
		}

		return lonSpanE5;
	}

	/**
	 * See if the event tap in the given overlay item. The default
	 * implementation never reports a hit.
	 * 
	 * @param oItem
	 *            the overlay item to check if tapped
	 * @param dItem
	 *            the Drawable of the overlay item
	 * @param tapPosX
	 *            the event tap x-coordinate
	 * @param tapPosY
	 *            the event tap y-coordinate
	 * @return always false
	 */
	protected boolean hitTest(OverlayItem oItem, Drawable dItem, int tapPosX, int tapPosY) {
		return false;
	}

	/**
	 * Only looks up the neighbour and leaves the focus unchanged. With no focus it returns item 0
	 * in either direction. Past either end it returns null.
	 */
	public OverlayItem nextFocus(boolean forward) {
		final int size = this.mItemList.size();
		if (size == 0)
			return null;
		int i = mFocusedItemIndex;

		if (i == Integer.MIN_VALUE) {
			i = 0;
		}// 尚无焦点时返回第一个Item

		else {
			if (forward) {
				if (size <= i + 1) {
					return null;
				}
				i++;
			} else {
				if (i <= 0) {
					return null;
				}
				i--;
			}
		}

		OverlayItem item = this.mItemList.get(i);

		return item;

	}

	/**
	 * Key up events are not handled by this overlay.
	 * 
	 * @param keyCode
	 *            (ignored)
	 * @param event
	 *            (ignored)
	 * @param mapView
	 *            (ignored)
	 * @return false
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event, MapView mapView) {
		return false;
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
		boolean snap = false;
		if (null != snapPoint) {
			double xDist = x - snapPoint.x;
			double yDist = y - snapPoint.y;
			// Snaps when strictly closer than 8 px, since 8 squared is 64.
			if ((xDist * xDist + yDist * yDist) < 64)
				snap = true;
		}

		return snap;
	}

	/**
	 * The focus is set even with no listener. The result is true only when a listener was told, so
	 * without one onTap(GeoPoint) keeps scanning and the last hit item keeps the focus.
	 */
	protected boolean onTap(int pIndex) {
		boolean touched = false;

		this.mFocusedItemIndex = pIndex;

		if (mOnFocusChangeListener != null) {
			mOnFocusChangeListener.onFocusChanged(this, mItemList.get(pIndex));
			touched = true;
		}

		return touched;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean found = false;
		Projection pj = mapView.getProjection();
		int x = 0;
		int y = 0;
		Point piHit = new Point(x, y);
		pj.toPixels(p, piHit); // Converts georeferenced point p to screen
							   // coordinates.
		Rect rect = new Rect();
		Point piMarker = new Point();
		Point offsetPixels = new Point();

		for (int i = 0; i < mItemList.size(); i++) {
			final OverlayItem item = mItemList.get(i);
			// The hit box uses the item's marker size (the default's when it has none) and the
			// same bottom-center anchor as drawing. Rect.contains excludes the right and bottom edges.
			Drawable marker = item.getMarker(0);
			float iconHeight = marker != null ? marker.getIntrinsicHeight() : defaultMarkerHeight;
			float iconWidth = marker != null ? marker.getIntrinsicWidth() : defaultMarkerWidth;

			// Converts from node position to screen-rect.
			GeoPoint gpMarker = item.mGeoPoint;
			pj.toPixels(gpMarker, piMarker);
			rect.left = piMarker.x - (int) (iconWidth / 2);
			rect.right = piMarker.x + (int) (iconWidth / 2);
			rect.bottom = piMarker.y;
			rect.top = piMarker.y - (int) iconHeight;

			Point hit = new Point();
			hit.set(piHit.x, piHit.y);
			if (rect.contains(hit.x, hit.y) && onTap(i)) {
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mv) {
		final Projection pj = mv.getProjection();

		int touch_x = (int) e.getX();
		int touch_y = (int) e.getY();
		Rect rect = new Rect();
		Point piMarker = new Point();
		Point offsetPixels = new Point();

		for (int i = 0; i < mItemList.size(); i++) {
			final OverlayItem item = mItemList.get(i);
			float iconHeight = defaultMarkerHeight;
			float iconWidth = defaultMarkerWidth;

			// Converts from node position to screen-rect.
			GeoPoint gpMarker = item.mGeoPoint;
			pj.toPixels(gpMarker, piMarker);
			rect.left = piMarker.x - (int) (iconWidth / 2);
			rect.right = piMarker.x + (int) (iconWidth / 2);
			rect.bottom = piMarker.y;
			rect.top = piMarker.y - (int) iconHeight;

			Point hit = new Point();
			hit.set(touch_x, touch_y);

			rect.contains(hit.x, hit.y);
		}

		// Always returns false, so the event goes on to other handlers.
		return false;

	}

	@Override
	public boolean onTrackballEvent(MotionEvent event, MapView mapView) {
		return false;
	}

	/**
	 * Appends to mItemList without clearing it. Items without a marker get defaultMarker, which
	 * may be null.
	 */
	final protected void populate() {

		final int size = size();
		for (int i = 0; i < size; i++) {
			OverlayItem item = createItem(i);

			if (item.getMarker(0) == null) {
				item.setMarker(defaultMarker);
			}
			mItemList.add(item);
		} // 将数据缓存在一个list中

		mFocusedItemIndex = 0;
	}

	public void setDrawFocusedItem(boolean drawFocusedItem) {
		mFocusItemsOnTap = drawFocusedItem;
	}

	/**
	 * Set the focus to the OverlayItem specified. (must be an existing item)
	 * 
	 * @param item
	 *            the touched item to set the focus on
	 */
	public void setFocus(OverlayItem item) {
		// null clears the focus. An item not in the list throws. indexOf matches the first equal
		// item.
		if (item != null) {
			int itemIndex = mItemList.indexOf(item);
			if (itemIndex < 0) // item not found
				throw new IllegalArgumentException();
			mFocusedItemIndex = itemIndex;
		} else
			mFocusedItemIndex = Integer.MIN_VALUE;
	}

	/**
	 * Sets the counter to the index specified.
	 * 
	 * @param itemIndex
	 *            the index of the item to set
	 */
	public void setLastFocusedIndex(int itemIndex) {
		if (itemIndex < 0 || itemIndex > mItemList.size())
			throw new IllegalArgumentException();
		mFocusedItemIndex = itemIndex;
	}

	/**
	 * Set the callback called when an item is tapped.
	 * 
	 * @param l
	 *            the focus change listener for the focused item object
	 */
	public void setOnFocusChangeListener(OnFocusChangeListener l) {
		mOnFocusChangeListener = l;
	}

	/**
	 * How many items are in this ItemizedOverlay.
	 * 
	 * @return the number of items in this ItemizedOverlay list.
	 */
	public abstract int size();

}
