/*
 * Draws a map of bank branches inside a form component and handles its gestures. mouldH builds the
 * LPMapViewLT once height_ is known, sorts the LPMapPoint children into the current-location point
 * and the branch list on EMPView.mid_, and centres the map. onDraw paints every tile of
 * map_.mapList_, queuing a background download for any empty one, then the pins and the zoom
 * buttons, whose rectangles it keeps for tap. Finger moves go to drag, which scrolls the display
 * area and recalculates tiles; a short press goes to tap, which zooms or opens a branch popup.
 */
package com.zalnolia.CGBMap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.LPMid;
import com.dalvanor.sme.R;
import com.zalnolia.tools.httpconnect.HttpManager;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Vector;

/**
 * 网点地图控件：子节点为 LPMapPoint（bank="0" 为当前位置点，其余为网点）。瓦片由 LPMapViewLT 管理，
 * 本类负责绘制、拖动、缩放、点击网点弹出 LPMapInfoView，以及向服务器下载空瓦片。
 */
public class LPMapViewField extends Component {
    /** 当前地图控件 */
    public static LPMapViewField lpmvf_;

    /**
     * Edge of one tile in pixels: the w and h of every tile request, and the divisor that turns
     * dragged pixels into coordinate spans in drag.
     */
    private static final int TILE_PIXELS = 128;
    /**
     * Allowed range of perTileZoomLevel_; zoom ignores any step that would leave 1..15.
     */
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 15;

    /**
     * Null until the first mouldH; onDraw and onTouchEvent do nothing while it is null.
     */
    LPMapViewLT map_;
    /**
     * Branches currently shown, rebuilt from mid_.bmPoint_ by fillSelection; the current-location
     * point is never added to it.
     */
    LPMapPointSelection poiSet_;
    /** 网点分类过滤，空为全部 */
    String group_;
    /**
     * The open info popup or null; showInfo closes the previous one before creating a new one.
     */
    Dialog dialog_;
    /**
     * Either pin image may be null if loading failed, and drawPin then draws a coloured circle and
     * stem instead.
     */
    Bitmap bankPin_;
    Bitmap chPin_;
    /**
     * Set by every onDraw; null before the first draw, so tap skips the button tests until then.
     */
    Rect zoomIn_;
    Rect zoomOut_;

    public void initRealView(Activity act, String name) {
        realView_ = new MyLPMapViewField(act);
        super.initRealView(act, name);
    }

    /** height_ 由 css 得出后建立地图（LPMapViewLT 的字段初始化读取 lpmvf_.height_） */
    public void mouldH() throws Exception {
        super.mouldH();
        // Runs only once per control: later layout passes keep the existing map and points.
        if (map_ != null) {
            return;
        }
        // Order matters: lpmvf_ must point at this control before LPMapViewLT is constructed.
        lpmvf_ = this;
        EMPView bv = (EMPView) getActivity();
        LPMid mid = EMPView.mid_;
        map_ = new LPMapViewLT(bv);
        mid.mapView_ = map_;
        map_.init();
        map_.loadState(mid.pm_);
        bankPin_ = bitmap(R.drawable.map_red_pin);
        chPin_ = bitmap(R.drawable.map_green_pin);

        // Both lists are rebuilt from this control's children; chPoint_ stays null when no child
        // has bank "0".
        mid.chPoint_ = null;
        mid.bmPoint_ = new Vector<LPMapPoint>();
        for (int i = 0; i < childrenList_.size(); i++) {
            if (!(childrenList_.get(i) instanceof LPMapPoint)) {
                continue;
            }
            LPMapPoint p = (LPMapPoint) childrenList_.get(i);
            p.setName_((String) p.property_.get("name"));
            p.setAddress_((String) p.property_.get("address"));
            p.setHref_((String) p.property_.get("href"));
            p.setImgsrc_((String) p.property_.get("imgsrc"));
            p.setGeorsspoint_((String) p.property_.get("georsspoint"));
            // A malformed georsspoint or branchType is only logged and the point is still filed
            // below, so one bad child does not stop the others; if setPoint throws, branchType is
            // not set either.
            try {
                p.setPoint(p.getGeorsspoint_());
                p.setBranchType_(Integer.parseInt((String) p.property_.get("branchType")));
            } catch (Exception e) {
                Utils.printException(e);
            }
            // When several children have bank "0", the last one becomes chPoint_.
            if ("0".equals(p.isBank_())) {
                mid.chPoint_ = p;
            } else {
                mid.bmPoint_.add(p);
            }
        }
        poiSet_ = new LPMapPointSelection(mid);
        fillSelection();

        // Centre choice: the current location if it has coordinates, otherwise the centre of the
        // box returned by getArea; with neither, the method stops before any POI view is applied.
        LPMapPoint chP = mid.chPoint_;
        boolean hasCh = chP != null && chP.hasLocation();
        LPMapBoundingBox area = poiSet_.getArea();
        if (hasCh) {
            map_.showLocation(chP);
        } else if (area != null) {
            map_.showLocation(new LPMapPoint(area.centerLon(), area.centerLat()));
        } else {
            return;
        }
        // A non-empty level attribute focuses the first shown branch at that level (null is passed
        // if elementAt(0) returns null); otherwise all branches are fitted, telling the map
        // whether a current location exists.
        String level = (String) property_.get("level");
        if (!TextUtils.isEmpty(level)) {
            LPMapDisplayPoi first = poiSet_.elementAt(0);
            map_.showOnePOI(first == null ? null : first.poi_, bv, level);
        } else if (area != null) {
            map_.showAllPOIs(hasCh, bv);
        }
    }

    /** 按网点分类（option 的 group，对应网点的 branchType）过滤显示的网点 */
    public void setBMClassIndex(String group) {
        // group is compared with String.valueOf(branchType), so "2" matches branchType 2; null or
        // "" shows every branch.
        group_ = group;
        fillSelection();
        invalidate();
    }

    /** 关闭网点信息弹层（UI 线程调用） */
    public void dismissDialog() {
        // dialog_ is cleared even when the dialog is no longer showing, so one closed by an
        // outside touch is dropped as well.
        if (dialog_ != null && dialog_.isShowing()) {
            dialog_.dismiss();
        }
        dialog_ = null;
    }

    private void fillSelection() {
        // Cleared first so that successive filters do not add up.
        poiSet_.removeAllElements();
        Vector<LPMapPoint> bm = EMPView.mid_.bmPoint_;
        for (int i = 0; i < bm.size(); i++) {
            LPMapPoint p = bm.elementAt(i);
            if (TextUtils.isEmpty(group_) || group_.equals(String.valueOf(p.getBranchType_()))) {
                poiSet_.addPOI(p);
            }
        }
        // Passes the new set with no branch selected; tap later passes the branch that was hit.
        map_.setShowPOITitle(poiSet_, null);
    }

    /**
     * Returns null instead of throwing, so the map still draws with fallback pins.
     */
    private Bitmap bitmap(int id) {
        try {
            return Utils.getBitmap(id, getActivity());
        } catch (Exception e) {
            Utils.printException(e);
            return null;
        }
    }

    /** 以瓦片范围命名的后台任务下载一张瓦片，名称与 LPMapViewLT 中 removeTask 所用一致 */
    private void loadTile(final LPMapTile tile) {
        // Marked before queuing, because onDraw queues a tile only while empty() is true.
        tile.setStateLoading();
        // Copied because the tile can be moved to another area while the request runs; the request
        // and every later isSame check use this copy.
        final LPMapBoundingBox box = tile.bbox().copy();
        final Activity act = getActivity();
        WaitDialog.Task task = new WaitDialog.Task(2) {
            public void run(WaitDialog dlg) throws Exception {
                // Example: a box from 100,200 to 300,400 gives "bbox=100,200,300,400&w=128&h=128"
                // after the configured prefix.
                String url = ConfigManager.SERVER_URI + ConfigManager.MAP_URI + "bbox=" + box.minLon() + ","
                        + box.minLat() + "," + box.maxLon() + "," + box.maxLat() + "&w=" + TILE_PIXELS + "&h=" + TILE_PIXELS;
                HttpURLConnection hc = new HttpManager(act).getHttpConnection(url, null, HttpManager.GET);
                try {
                    // Any status other than 200 ends the task with an IOException before the body
                    // is read; the finally disconnects in every case.
                    if (hc.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("map tile " + hc.getResponseCode());
                    }
                    // getContentLength is -1 when the server sends no length; gzip is detected
                    // from Content-Encoding regardless of case.
                    tile.loadImage(hc.getInputStream(), hc.getContentLength(), box,
                            "gzip".equalsIgnoreCase(hc.getHeaderField("Content-Encoding")));
                } finally {
                    hc.disconnect();
                }
                // 瓦片已移作他用时，旧请求留下的错误状态不算数
                if (tile.error() && !box.isSame(tile.bbox())) {
                    tile.setStateEmpty();
                }
            }

            public void onSuccess(WaitDialog dlg) {
                // postInvalidate may be called from any thread.
                LPMapViewField.this.postInvalidate();
            }

            public void onFailure(WaitDialog dlg) {
                // The error is recorded only if the tile still covers the requested box; a tile
                // reassigned meanwhile keeps its new state.
                if (box.isSame(tile.bbox())) {
                    tile.setStateError();
                }
                LPMapViewField.this.postInvalidate();
            }
        };
        // The task is registered under box.toString(), the same name that removeTask looks up,
        // before it is started in the background.
        EMPView.taskList.add(task);
        EMPView.taskNameList.put(task, box.toString());
        EMPView.mid_.waitDialog_.addBgTask(task);
    }

    /** 网点图钉的区域：针尖在 (x, y)，底边居中 */
    private Rect pinRect(LPMapPoint p) {
        // Returns null for a null point, one without coordinates or one outside the display area,
        // so drawing and hit-testing skip it. Example with a 20 by 30 pin and a point at (100,
        // 200): the rect is (90, 170) to (110, 200).
        LPMapBoundingBox d = map_.getDisplayArea();
        if (p == null || !p.hasLocation() || !d.contains(p.lon(), p.lat())) {
            return null;
        }
        int x = d.lonToX(p.lon(), SCREENWIDTH);
        int y = d.latToY(p.lat(), height_);
        return new Rect(x - LPMapViewLT.PIN_IMAGE_WIDTH / 2, y - LPMapViewLT.PIN_IMAGE_HEIGHT,
                x + LPMapViewLT.PIN_IMAGE_WIDTH / 2, y);
    }

    private void drawPin(Canvas canvas, Paint paint, LPMapPoint p, Bitmap img, int color) {
        Rect r = pinRect(p);
        if (r == null) {
            return;
        }
        // Fallback when the image is missing: a circle as wide as the rect at its top and a stem
        // down to the tip; for a 20 by 30 rect the circle fills the top 20 by 20 and the stem
        // covers the last 10 pixels.
        if (img != null) {
            canvas.drawBitmap(img, null, r, paint);
        } else {
            paint.setColor(color);
            canvas.drawOval(new RectF(r.left, r.top, r.right, r.top + r.width()), paint);
            canvas.drawLine(r.centerX(), r.top + r.width(), r.centerX(), r.bottom, paint);
        }
    }

    /** 缩放一级，保持当前中心 */
    private void zoom(int step) {
        // The "+" button calls zoom(-1) and "-" calls zoom(1), so the level moves opposite to the
        // labels.
        int z = map_.perTileZoomLevel_ + step;
        if (z >= MIN_ZOOM && z <= MAX_ZOOM) {
            // Saving the current centre before changing the level is what keeps the centre fixed
            // across the zoom.
            map_.curLon_ = map_.centerLon();
            map_.curLat_ = map_.centerLat();
            map_.perTileZoomLevel_ = z;
            map_.calculateDisplayArea(true);
        }
    }

    /** 拖动：显示区反向移动，再逐行逐列回收瓦片直到瓦片区覆盖显示区 */
    private void drag(int dx, int dy) {
        LPMapBoundingBox d = map_.getDisplayArea();
        LPMapBoundingBox t = map_.tilesArea_;
        // One tile's span over its 128 pixels converts pixels to coordinate units, with a long
        // product against int overflow; dx 64 and perTileLonSpan_ 10000 scroll by 5000.
        d.scrollRight((int) ((long) dx * map_.perTileLonSpan_ / TILE_PIXELS));
        d.scrollDown((int) ((long) dy * map_.perTileLatSpan_ / TILE_PIXELS));
        // Runs at least once even for a zero move, and repeats until the tile area contains all
        // four edges of the display area.
        do {
            map_.calculateDisplayArea(false);
        } while (d.minLon() < t.minLon() || d.maxLon() > t.maxLon() || d.minLat() < t.minLat()
                || d.maxLat() > t.maxLat());
    }

    private void tap(int x, int y) {
        // The zoom buttons are tested first, so a pin lying under a button cannot be tapped there.
        if (zoomIn_ != null && zoomIn_.contains(x, y)) {
            zoom(-1);
            return;
        }
        if (zoomOut_ != null && zoomOut_.contains(x, y)) {
            zoom(1);
            return;
        }
        // Searched last to first, the reverse of draw order, so where pins overlap the one drawn
        // on top wins; the current-location pin is never hit-tested.
        for (int i = poiSet_.size() - 1; i >= 0; i--) {
            LPMapDisplayPoi dp = poiSet_.elementAt(i);
            Rect r = pinRect(dp.poi_);
            if (r != null && r.contains(x, y)) {
                map_.setShowPOITitle(poiSet_, dp);
                showInfo(dp.poi_, r.centerX(), r.top, r.bottom);
                return;
            }
        }
    }

    /** 在图钉上方（或下方）弹出网点信息 */
    private void showInfo(LPMapPoint p, int x, int top, int bottom) {
        // Any earlier popup is closed first, so at most one is open.
        dismissDialog();
        int[] loc = new int[2];
        // View coordinates are converted to screen coordinates because the dialog window is
        // positioned on the screen.
        realView_.getLocationOnScreen(loc);
        int sx = loc[0] + x;
        int sy = loc[1] + top;
        Activity act = getActivity();
        LPMapInfoView info = new LPMapInfoView(act, !TextUtils.isEmpty(p.getHref_()));
        info.init(p, sx, sy);
        dialog_ = new Dialog(act);
        dialog_.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog_.setContentView(info, info.getLayoutParams());
        dialog_.setCanceledOnTouchOutside(true);
        Window w = dialog_.getWindow();
        // A transparent, undimmed window, so only LPMapInfoView's own drawing appears and the map
        // behind stays visible.
        w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.x = 0;
        // A pin below the top third of the screen gets the popup above it, ending at the pin's
        // top; a higher pin gets it below the tip. With SCREENHEIGHT 900 and sy 400, 400 > 300, so
        // y = 400 - info.height_.
        lp.y = sy > SCREENHEIGHT / 3 ? sy - info.height_ : loc[1] + bottom;
        w.setAttributes(lp);
        dialog_.show();
    }

    public class MyLPMapViewField extends View implements CompositedComponent {
        float lastX_;
        float lastY_;

        public MyLPMapViewField(Context ctx) {
            super(ctx);
        }

        public Component composited() {
            return LPMapViewField.this;
        }

        protected void onDraw(Canvas canvas) {
            // Nothing is drawn before mouldH has built the map or while the display area is empty.
            if (map_ == null || map_.getDisplayArea().isEmpty()) {
                return;
            }
            LPMapBoundingBox d = map_.getDisplayArea();
            for (int i = 0; i < map_.mapList_.length; i++) {
                LPMapTile tile = map_.mapList_[i];
                // Empty tiles are queued during drawing, and each tile is still drawn in its
                // current state.
                if (tile.empty()) {
                    loadTile(tile);
                }
                LPMapBoundingBox b = tile.bbox();
                // A tile's top-left corner is its west edge and its north edge (maxLat), mapped
                // into this view's pixels.
                tile.draw(canvas, b, null, d.lonToX(b.minLon(), SCREENWIDTH), d.latToY(b.maxLat(), height_));
            }
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            for (int i = 0; i < poiSet_.size(); i++) {
                drawPin(canvas, paint, poiSet_.elementAt(i).poi_, bankPin_, 0xFFE02020);
            }
            // The current-location pin is drawn last, above the branch pins, with a green
            // fallback.
            drawPin(canvas, paint, EMPView.mid_.chPoint_, chPin_, 0xFF20A020);

            // 缩放按钮
            int s = Utils.getScaledValueX(36);
            int m = Utils.getScaledValueX(8);
            // Recomputed every frame and kept for tap: squares of 36 scaled units, 8 from the top
            // and right edges, "-" below "+". With scale 1 and SCREENWIDTH 480, zoomIn_ is (436,
            // 8) to (472, 44) and zoomOut_ is (436, 52) to (472, 88).
            zoomIn_ = new Rect(SCREENWIDTH - m - s, m, SCREENWIDTH - m, m + s);
            zoomOut_ = new Rect(zoomIn_.left, zoomIn_.bottom + m, zoomIn_.right, zoomIn_.bottom + m + s);
            paint.setTextSize(s * 2 / 3);
            paint.setTextAlign(Paint.Align.CENTER);
            drawButton(canvas, paint, zoomIn_, "+");
            drawButton(canvas, paint, zoomOut_, "-");
        }

        private void drawButton(Canvas canvas, Paint paint, Rect r, String text) {
            paint.setColor(0xC0FFFFFF);
            canvas.drawRect(r, paint);
            paint.setColor(0xFF333333);
            // The baseline is lowered by a third of the text size so the glyph sits near the
            // vertical centre.
            canvas.drawText(text, r.exactCenterX(), r.exactCenterY() + paint.getTextSize() / 3, paint);
        }

        public boolean onTouchEvent(MotionEvent event) {
            // Returning false before the map exists lets the touch go elsewhere.
            if (map_ == null || map_.getDisplayArea().isEmpty()) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Keeps parent views from intercepting the rest of the gesture, so drags move
                    // the map instead of scrolling the page.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    xDown_ = lastX_ = event.getX();
                    yDown_ = lastY_ = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Deltas are cut to whole pixels and only the used part is added to
                    // lastX_/lastY_, so fractions carry over: with last 10.0 and event 12.7, dx is
                    // 2, lastX_ becomes 12.0 and the 0.7 counts next time.
                    int dx = (int) (event.getX() - lastX_);
                    int dy = (int) (event.getY() - lastY_);
                    drag(dx, dy);
                    lastX_ += dx;
                    lastY_ += dy;
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // It is a tap only when the finger lifts within offset_ of the down point on
                    // both axes; anything farther was a drag.
                    if (Math.abs(event.getX() - xDown_) <= offset_ && Math.abs(event.getY() - yDown_) <= offset_) {
                        tap((int) event.getX(), (int) event.getY());
                        invalidate();
                    }
                    break;
                default:
                    break;
            }
            // Once the map exists, every event is consumed.
            return true;
        }
    }
}
