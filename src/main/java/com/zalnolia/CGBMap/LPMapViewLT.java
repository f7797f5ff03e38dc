/*
 * Keeps a grid of map tiles sized to cover the screen, and a display rectangle that sits inside
 * the grid's tile area. Zoom, location and POI requests set the zoom level, the current point and
 * the display area, then call calculateDisplayArea. When the position is being set or the zoom has
 * changed, calculateDisplayArea rebuilds every tile around a center snapped to the tile grid.
 * Otherwise it moves one edge row or column to the opposite side whenever the display area has
 * left the tile area. init must run before any rebuild, and showAllPOIs needs poiSet_ to have been
 * set through setShowPOITitle first.
 */
package com.zalnolia.CGBMap;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.dalvanor.sme.CGBUtils;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.R;
import com.zalnolia.tools.datastorage.PackageManagerAndroid;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

public class LPMapViewLT {
	/**
	 * setZoomLevelChoose matches against these names and uses number literals equal to the *_LEVEL
	 * constants below.
	 */
	static final String STREET = "Street";
	static final String CITY = "City";
	static final String STATE = "State";
	static final String COUNTRY = "Country";

	static final int STREET_LEVEL = 2;
	static final int CITY_LEVEL = 5;
	static final int STATE_LEVEL = 8;
	static final int COUNTRY_LEVEL = 12;

	static final int MENU_BUTTON_WIDTH = 40;
	static final int MENU_BUTTON_HEIGHT = 16;
	static final int MENU_BUTTON_MARGIN = 0;

	static final int SBAR_LEFT_WIDTH = 7;
	static final int SBAR_RIGHT_WIDTH = 7;

	static final int TBAR_IMG_WIDTH = 8;
	static final int TBAR_IMG_HEIGHT = 8;

	static final int PIN_IMAGE_WIDTH = 23;
	static final int PIN_IMAGE_HEIGHT = 33;

	static final int POI_IMAGE_WIDTH = 16;

	Bitmap menuSend_;
	Bitmap menuSave_;

	Bitmap menuSearch_;
	Bitmap menuSelect_;
	Bitmap menuFind_;

	int menuButtonMidMaxWidth_;
	int barMidMaxWidth_;

	Bitmap zbarLeft_;

	Bitmap titleLogo_;

	static final Object LP_UI_LOCK = new Object();

	int yBase_;
	boolean loading_ = false;
	EMPView bv_;

	protected int displayZoomLevel_;
	int numPOIsDisplayed_;

	private static final int TILE_PIXELS = 128; // width and height
	/**
	 * One more tile than the screen holds when it divides evenly, two more otherwise. For example,
	 * a height of 480 gives 480/128 = 3 with remainder 96, so 3 + 2 = 5 rows. This reads
	 * LPMapViewField.lpmvf_ while the object is being built, so that field must already be set
	 * before this class is constructed.
	 */
	private final int TILES_MAX_ROW = (LPMapViewField.lpmvf_.height_ / TILE_PIXELS)
			+ ((LPMapViewField.lpmvf_.height_ % TILE_PIXELS == 0) ? 1 : 2);
	private final int TILES_MAX_COLUMN = (Component.SCREENWIDTH / TILE_PIXELS)
			+ ((Component.SCREENWIDTH % TILE_PIXELS == 0) ? 1 : 2);
	/**
	 * All of these start at Integer.MIN_VALUE until a location or bounding calculation sets them.
	 */
	int curLat_ = Integer.MIN_VALUE;
	int curLon_ = Integer.MIN_VALUE;
	int curMinLat_ = Integer.MIN_VALUE;
	int curMaxLat_ = Integer.MIN_VALUE;
	int curMinLon_ = Integer.MIN_VALUE;
	int curMaxLon_ = Integer.MIN_VALUE;

	// keep track of out long span and lat span in real value
	protected String currentZL_ = CITY;
	protected int perTileZoomLevel_ = 4;
	int perTileLatSpan_;
	int perTileLonSpan_;
	private int tilesAreaLatSpan_;
	private int tilesAreaLonSpan_;
	private int totalPendingTileBytes_ = 0;
	private int outstandingTileBytes_ = 0;

	final LPMapBoundingBox tilesArea_ = new LPMapBoundingBox();
	protected final LPMapBoundingBox displayArea_ = new LPMapBoundingBox();
	/**
	 * Holds TILES_MAX_ROW * TILES_MAX_COLUMN tiles in row-major order, starting at the top-left
	 * (highest latitude, lowest longitude) tile. Tile positions are 1-based.
	 */
	LPMapTile[] mapList_ = null;

	private LPMapPointSelection poiSet_;

	LPMapDisplayPoi showTitlePOI_ = null;

	protected int currentPoiIndex_ = -1;
	public boolean isAddPoiCmd_;
	int markerLon_ = Integer.MIN_VALUE;
	int markerLat_ = Integer.MIN_VALUE;

	public LPMapViewLT(EMPView activity) throws Exception {
		bv_ = activity;

		// default zoom level
		displayZoomLevel_ = 4;
		perTileZoomLevel_ = 4;

		numPOIsDisplayed_ = 0;

		currentZL_ = CITY;
		perTileZoomLevel_ = 4;
		setTileZoomValues(perTileZoomLevel_);
	}

	public final void refreshMap() {
		calculateDisplayArea(false);
	}

	protected final int screenWidth() {
		return Component.SCREENWIDTH;
	}

	/**
	 * Each tile covers the same number of units in longitude and in latitude. The tile-area spans
	 * are that per-tile span multiplied by the grid's column and row counts.
	 */
	final void setTileZoomValues(int vl) {
		perTileLonSpan_ = (int) (10.0 * CGBUtils.getZoomUnits(vl));
		perTileLatSpan_ = perTileLonSpan_;
		tilesAreaLatSpan_ = perTileLatSpan_ * TILES_MAX_ROW;
		tilesAreaLonSpan_ = perTileLonSpan_ * TILES_MAX_COLUMN;
		perTileZoomLevel_ = vl;
	}

	void loadState(PackageManagerAndroid pm) {
		try {
			String zl = pm.readString(pm.permDB_, "defZoomL");
			if (zl != null) {
				setZoomLevelChoose(zl);
			}
		} catch (Exception ex) {
			Utils.LogD("LPC", "BaseView-loadState-ex:" + ex.toString());
		}
	}

	/**
	 * An unknown name falls back to level 5, but currentZL_ still takes the given name. If the
	 * level is unchanged, nothing is updated, not even currentZL_. A change makes
	 * displayZoomLevel_ differ from perTileZoomLevel_, which forces calculateDisplayArea into a
	 * full rebuild.
	 */
	public void setZoomLevelChoose(String selected) {
		int nZL = 5;
		if (selected.equals(COUNTRY)) {
			nZL = 12;
		} else if (selected.equals(STATE)) {
			nZL = 8;
		} else if (selected.equals(CITY)) {
			nZL = 5;
		} else if (selected.equals(STREET)) {
			nZL = 2;
		}

		if (perTileZoomLevel_ != nZL) {
			perTileZoomLevel_ = nZL;
			currentZL_ = selected;
			calculateDisplayArea(false);
		}

	}

	public final LPMapBoundingBox getDisplayArea() {
		return displayArea_;
	}

	/**
	 * The map is only recomputed when the new point falls outside the current display area.
	 * Otherwise only curLon_ and curLat_ move.
	 */
	public final void showLocation(LPMapPoint p) {
		curLon_ = p.lon();
		curLat_ = p.lat();

		if (!displayArea_.contains(curLon_, curLat_)) {
			displayArea_.assign(curLon_, curLat_, curLon_, curLat_);
			calculateDisplayArea(true);
		}
	}

	public final int centerLon() {
		return (displayArea_.centerLon());
	}

	public final int centerLat() {
		return (displayArea_.centerLat());
	}

	/**
	 * Runs once only, because it does nothing once mapList_ exists. If loading the bitmap fails,
	 * the error is logged and the tiles are still created.
	 */
	public void init() throws Exception {
		if (mapList_ == null) {
			mapList_ = new LPMapTile[TILES_MAX_ROW * TILES_MAX_COLUMN];
			for (int i = 0; i < mapList_.length; i++) {
				mapList_[i] = new LPMapTile(this);
			}
			try {
				zbarLeft_ = Utils.getBitmap(R.drawable.zbar_left, bv_);
			} catch (Exception ex) {
				Utils.LogD("LPC", "BaseView-init-ex:" + ex.toString());
			}

			menuButtonMidMaxWidth_ = 26;
		}
	}

	/**
	 * Centers a box of the display area's size on curLon_ and curLat_, without changing
	 * displayArea_ itself.
	 */
	public void calculateCurrentBounding() {
		curMaxLat_ = curLat_ + (displayArea_.latLen() / 2);
		curMinLat_ = curLat_ - (displayArea_.latLen() / 2);
		curMaxLon_ = curLon_ + (displayArea_.lonLen() / 2);
		curMinLon_ = curLon_ - (displayArea_.lonLen() / 2);
	}

	// ************* map functions ****************************

	public final boolean showOnePOI(LPMapPoint p, EMPView bv, String level) {
		// Any other non-empty level string leaves the current tile zoom level unchanged.
		if (!TextUtils.isEmpty(level)) {
			if (level.equals("2000")) {
				perTileZoomLevel_ = 3;
			} else if (level.equals("5000")) {
				perTileZoomLevel_ = 4;
			} else if (level.equals("10000")) {
				perTileZoomLevel_ = 5;
			}
		}
		// If there is a located chPoint_, it becomes the map center. p itself is never centered
		// on.
		LPMapPoint chP = EMPView.mid_.chPoint_;
		if (chP != null && chP.hasLocation()) {
			setLocation(chP);
			centerOnLocation(chP.lon_, chP.lat_);
		}
		if (p == null || !p.hasLocation()) {
			showTitlePOI_ = null;
		} else {
			setTileZoomValues(perTileZoomLevel_);
			calculateDisplayArea(true);
		}
		// The result tells whether p landed inside the recomputed area. A null p or an unlocated p
		// that lies outside the area returns false.
		if (p == null || !displayArea_.contains(p.lon(), p.lat())) {
			return false;
		}
		return true;
	}

	public final void showAllPOIs(boolean showChPOI, EMPView bv) {
		bv_ = bv;
		// poiSet_ must be non-null here. It is only assigned in setShowPOITitle.
		LPMapBoundingBox bbox = poiSet_.getArea();
		Utils.printOutToConsole("displayArea_                "
				+ displayArea_.toString());
		// Without the chPoint_ request, there is nothing to do when there are no POIs or the view
		// already covers them all.
		if (!showChPOI && (bbox == null || displayArea_.contains(bbox))) {
			// don't do anything if we're already showing what we need
			return;
		}

		if (showChPOI) {
			LPMapPoint chP = EMPView.mid_.chPoint_;
			if (chP != null && chP.hasLocation()) {
				setLocation(chP);
				centerOnLocation(chP.lon_, chP.lat_);
			} else {
				showChPOI = false;
				if (bbox == null) {
					return;
				}
			}
		}

		// When the POI set asks to keep the current view, the view is merged with the POI box if
		// the two centers are close (distanceTo below 67*67). Otherwise the view is replaced by
		// the POI box.
		if (!showChPOI) {
			if (poiSet_.includeCurDispView()) {
				LPMapPoint c = new LPMapPoint(displayArea_.centerLon(),
						displayArea_.centerLat());
				if (c.distanceTo(bbox.centerLon(), bbox.centerLat()) < (67 * 67)) {
					displayArea_.merge(bbox);
				} else {
					displayArea_.assign(bbox);
				}
			} else {
				displayArea_.assign(bbox);
			}
			curLon_ = displayArea_.centerLon();
			curLat_ = displayArea_.centerLat();
		}
		// The search starts again from level 4 and zooms out one level at a time until the POI box
		// fits. It stops at level 15 at most, so there are at most 11 extra rebuilds.
		int zoomLevel = 4;
		setTileZoomValues(zoomLevel);
		calculateDisplayArea(true);

		while (!displayArea_.contains(bbox)) {
			if ((zoomLevel + 1) > 15)
				break;
			Utils.printOutToConsole("Enlarged display area for all POIs.");
			zoomLevel++;
			setTileZoomValues(zoomLevel);
			calculateDisplayArea(true);
		}
	}

	/**
	 * Only the increment is done under the lock on this. The log line reads the fields without
	 * holding it.
	 */
	public final void updateOutstandingTileBytes(int bytes) {
		synchronized (this) {
			outstandingTileBytes_ += bytes;
		}
		Utils.printOutToConsole("outstanding " + outstandingTileBytes_
				+ " total " + totalPendingTileBytes_);
	}

	public final void setLocation(LPMapPoint p) {
		curLon_ = p.lon();
		curLat_ = p.lat();
	}

	/**
	 * This collapses the display area to the single point, so the rebuild inside
	 * calculateDisplayArea centers on it and then widens it to the screen size.
	 */
	public final void centerOnLocation(int lon, int lat) {
		if (displayArea_.centerLat() != lat || displayArea_.centerLon() != lon) {
			displayArea_.assign(lon, lat, lon, lat);
			calculateDisplayArea(true);
		}
	}

	/**
	 * Cancelled or failed tiles are reset first, on both the rebuild path and the scroll path.
	 */
	public final void calculateDisplayArea(boolean setPosition) {
		cleanFailedTiles();

		if (setPosition || displayZoomLevel_ != perTileZoomLevel_) {
			int centerLon = displayArea_.centerLon();
			int centerLat = displayArea_.centerLat();

			Utils.printOutToConsole("span " + perTileLatSpan_
					+ " compute base on center: " + centerLon + "," + centerLat);

			// To minimize tile crossing and recalculation of area, we
			// try and make the
			// center correspond exactly to a tile boundary for even number of
			// total tiles
			// along the respective dimension.
			setTileZoomValues(perTileZoomLevel_);

			// The center is snapped to the tile grid, measured from -180000000 in longitude and
			// -90000000 in latitude. See adjustCenter for how odd and even tile counts differ.
			centerLon = adjustCenter(centerLon, -180000000,
					perTileLonSpan_, TILES_MAX_COLUMN);
			centerLat = adjustCenter(centerLat, -90000000,
					perTileLatSpan_, TILES_MAX_ROW);

			Utils.printOutToConsole("level " + perTileZoomLevel_
					+ " compute base on center: " + centerLon + "," + centerLat);

			// The tile area spans half of its width and height on each side of the snapped center.
			final int halfLonZoom = tilesAreaLonSpan_ / 2;
			final int halfLatZoom = tilesAreaLatSpan_ / 2;

			int minLon, maxLon, minLat, maxLat;

			minLon = centerLon - halfLonZoom;
			minLat = centerLat - halfLatZoom;
			maxLon = centerLon + halfLonZoom;
			maxLat = centerLat + halfLatZoom;

			tilesArea_.assign(minLon, minLat, maxLon, maxLat);

			final int hstep = tilesAreaLonSpan_ / TILES_MAX_COLUMN;
			final int vstep = tilesAreaLatSpan_ / TILES_MAX_ROW;

			displayZoomLevel_ = perTileZoomLevel_;

			for (int i = 0, row = 1, col = 0; i < mapList_.length; i++) {
				final LPMapTile thisTile = mapList_[i];
				// Any pending task keyed by the tile's old bounding box text is withdrawn before
				// the box changes. Tiles whose task was removed are set back to normal before
				// being emptied.
				final boolean isRemove = EMPView.mid_.waitDialog_
						.removeTask(thisTile.bbox().toString());
				if (isRemove) {
					thisTile.setStateNormal();
				}

				thisTile.setBoundingBox(minLon, maxLat - vstep, minLon + hstep,
						maxLat);
				col++;
				thisTile.setPosition(row, col);
				thisTile.setStateEmpty();
				// Once the last column of a row is filled, the next tile starts back at the
				// western edge, one tile span lower.
				if (col < TILES_MAX_COLUMN) {
					minLon += hstep;
				} else {
					maxLat -= vstep;
					minLon = tilesArea_.minLon();
					col = 0;
					row++;
				}
			}

			// Half the screen in map units: for example, a per-tile span of 1000 with a 320-pixel
			// width gives 1000*320/128/2 = 1250. The long arithmetic keeps the span-times-pixels
			// product from overflowing int.
			long tempLon = (((long) perTileLonSpan_)
					* (long) Component.SCREENWIDTH / TILE_PIXELS / 2);
			final int lonlen = (int) tempLon;

			long tempLat = (((long) perTileLatSpan_)
					* (long) LPMapViewField.lpmvf_.height_ / TILE_PIXELS / 2);
			final int latlen = (int) tempLat;

			displayArea_.assign(centerLon - lonlen, centerLat - latlen,
					centerLon + lonlen, centerLat + latlen);

			// The display is shifted by the gap between the snapped center and the requested
			// point. The recursive call then takes the scroll path below, because the zoom levels
			// now match, so it can move a tile row or column if the shift left the tile area.
			if (setPosition && (centerLon != curLon_ || centerLat != curLat_)) {
				displayArea_.scrollRight(centerLon - curLon_);
				displayArea_.scrollUp(centerLat - curLat_);
				calculateDisplayArea(false);
			}
			return;
		}

		// Each of these branches moves only one row or one column per call. A larger jump needs
		// further calls.
		if (displayArea_.maxLat() > tilesArea_.maxLat()) {
			// looks like center has gone outside the top
			{
				// The bottom row of tiles is moved up by a full tile-area height so it sits just
				// above the current top row, and it is emptied so it gets loaded again.
				for (int i = mapList_.length - TILES_MAX_COLUMN; i < mapList_.length; i++) {
					LPMapTile thisTile = mapList_[i];
					Utils.printOutToConsole("emptying top "
							+ thisTile.toString());
					final boolean isRemove = EMPView.mid_.waitDialog_
							.removeTask(thisTile.bbox().toString());
					if (isRemove) {
						thisTile.setStateNormal();
					}

					thisTile.setBoundingBox(thisTile.bbox().minLon(), thisTile
							.bbox().minLat()
							+ tilesAreaLatSpan_, thisTile.bbox().maxLon(),
							thisTile.bbox().maxLat() + tilesAreaLatSpan_);

					thisTile.setStateEmpty();
				}
			}

			{
				// Each column is rotated down one slot. With 4 columns and 5 rows, column 0 moves
				// index 12 to 16, then 8 to 12, down to 0 to 4, and the saved bottom tile goes to
				// index 0 as row 1.
				for (int i = 0; i < TILES_MAX_COLUMN; i++) {
					int k = (TILES_MAX_ROW - 1) * TILES_MAX_COLUMN + i;
					LPMapTile tmpTile = mapList_[k];
					for (int j = 0; j < TILES_MAX_ROW - 1; j++, k -= TILES_MAX_COLUMN) {
						mapList_[k] = mapList_[k - TILES_MAX_COLUMN];
						mapList_[k].setPosition(mapList_[k].row() + 1, i + 1);
					}
					mapList_[k] = tmpTile;
					mapList_[k].setPosition(1, i + 1);
				}
			}

			// The tile area is moved by exactly one tile's latitude span, to match the row that
			// was moved.
			tilesArea_.scrollDown(perTileLatSpan_);
		} else if (displayArea_.minLat() < tilesArea_.minLat()) {
			// looks like center has gone outside the bottom

			{
				// This mirrors the top case: the top row is moved down by a full tile-area height.
				for (int i = 0; i < TILES_MAX_COLUMN; i++) {
					LPMapTile thisTile = mapList_[i];
					Utils.printOutToConsole("emptying lower "
							+ thisTile.toString());
					final boolean isRemove = EMPView.mid_.waitDialog_
							.removeTask(thisTile.bbox().toString());
					if (isRemove) {
						thisTile.setStateNormal();
					}
					thisTile.setBoundingBox(thisTile.bbox().minLon(), thisTile
							.bbox().minLat()
							- tilesAreaLatSpan_, thisTile.bbox().maxLon(),
							thisTile.bbox().maxLat() - tilesAreaLatSpan_);

					thisTile.setStateEmpty();
				}
			}

			{
				// Each column is rotated up, and the old top tile becomes the last row.
				for (int i = 0; i < TILES_MAX_COLUMN; i++) {
					int k = i;
					LPMapTile tmpTile = mapList_[k];
					for (int j = 0; j < TILES_MAX_ROW - 1; j++, k += TILES_MAX_COLUMN) {
						mapList_[k] = mapList_[k + TILES_MAX_COLUMN];
						mapList_[k].setPosition(mapList_[k].row() - 1, i + 1);
					}
					mapList_[k] = tmpTile;
					mapList_[k].setPosition(TILES_MAX_ROW, i + 1);
				}
			}

			tilesArea_.scrollUp(perTileLatSpan_);
		}

		// The left and right branches return after moving a column, so only one of the two can run
		// per call, after any row move above.
		if (displayArea_.minLon() < tilesArea_.minLon()) {
			// looks like center has gone outside the left

			{
				// The rightmost tile of each row is moved west by the tile area's full width.
				for (int i = 0, j = (TILES_MAX_COLUMN - 1); i < TILES_MAX_ROW; i++, j += TILES_MAX_COLUMN) {
					LPMapTile thisTile = mapList_[j];
					Utils.printOutToConsole("emptying left "
							+ thisTile.toString());

					thisTile.setBoundingBox(thisTile.bbox().minLon()
							- tilesAreaLonSpan_, thisTile.bbox().minLat(),
							thisTile.bbox().maxLon() - tilesAreaLonSpan_,
							thisTile.bbox().maxLat());

					thisTile.setStateEmpty();
				}
			}

			{
				// In each row, the tiles are moved one slot right with col + 1, and the saved
				// rightmost tile becomes column 1.
				for (int i = 0, j = TILES_MAX_COLUMN - 1, k = 0; i < TILES_MAX_ROW; i++, j += TILES_MAX_COLUMN) {
					LPMapTile tmpTile = mapList_[j];
					for (k = j - 1; k >= (i * TILES_MAX_COLUMN); k--) {
						mapList_[k + 1] = mapList_[k];
						mapList_[k + 1].setPosition(i + 1, mapList_[k + 1]
								.col()
								+ 1);
					}
					mapList_[k + 1] = tmpTile;
					mapList_[k + 1].setPosition(i + 1, 1);
				}
			}

			tilesArea_.scrollRight(perTileLonSpan_);
			return;
		}

		if (displayArea_.maxLon() > tilesArea_.maxLon()) {
			// looks like center has gone outside the right

			{
				// The leftmost tile of each row is moved east by the tile area's full width.
				for (int i = 0, j = 0; i < TILES_MAX_ROW; i++, j += TILES_MAX_COLUMN) {
					LPMapTile thisTile = mapList_[j];
					Utils.printOutToConsole("emptying right "
							+ thisTile.toString());

					thisTile.setBoundingBox(thisTile.bbox().minLon()
							+ tilesAreaLonSpan_, thisTile.bbox().minLat(),
							thisTile.bbox().maxLon() + tilesAreaLonSpan_,
							thisTile.bbox().maxLat());

					thisTile.setStateEmpty();
				}
			}

			{
				// In each row, the tiles are moved one slot left with col - 1, and the saved
				// leftmost tile becomes the last column.
				for (int i = 0, j = 0, k = 0; i < TILES_MAX_ROW; i++, j += TILES_MAX_COLUMN) {
					LPMapTile tmpTile = mapList_[j];
					for (k = j; k < (j + TILES_MAX_COLUMN - 1); k++) {
						mapList_[k] = mapList_[k + 1];
						mapList_[k].setPosition(i + 1, mapList_[k].col() - 1);
					}
					mapList_[k] = tmpTile;
					mapList_[k].setPosition(i + 1, TILES_MAX_COLUMN);
				}
			}

			tilesArea_.scrollLeft(perTileLonSpan_);
			return;
		}
	}

	/**
	 * Cancelled and errored tiles are put back in the same empty state as newly placed tiles. This
	 * does nothing before init.
	 */
	final protected void cleanFailedTiles() {
		if (mapList_ != null) {
			for (int i = 0; i < mapList_.length; i++) {
				if (mapList_[i].cancelled() || mapList_[i].error()) {
					mapList_[i].setStateEmpty();
				}
			}
		}
	}

	/**
	 * Rounds the value to the nearest grid line, counted from offset in steps of divisor. An even
	 * tile count keeps that line as the center, so it falls on a tile boundary. An odd count moves
	 * the result half a step so the center falls in the middle of a tile. For example, with offset
	 * 0, divisor 100 and value 260, valDivd is 3 and valDown is 2. That gives 300 for even counts,
	 * and 300 - 50 = 250 for odd counts, the middle of tile 200..300.
	 */
	private final int adjustCenter(int value, int offset, int divisor,
			int tileCount) {
		int valDivd = (value - offset + (divisor / 2)) / divisor;
		int valDown = (value - offset) / divisor;

		int absolutedown = (valDivd * divisor) + offset;

		if ((tileCount % 2) != 0) {
			if (valDown < valDivd) {
				absolutedown -= (divisor / 2);
			} else {
				absolutedown += (divisor / 2);
			}
		}
		return absolutedown;
	}

	protected final void setShowPOITitle(LPMapPointSelection poiSet,
			LPMapDisplayPoi p) {
		// Only the first POI set given is kept. Later calls change the title POI but keep the
		// original set, whose monitor guards the assignment.
		if (poiSet_ == null) {
			poiSet_ = poiSet;
		}
		synchronized (poiSet_) {
			showTitlePOI_ = p;
		}
	}
}
