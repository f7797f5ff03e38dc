/*
 * Shows a tiled map that the user can drag, fling, pinch and double-tap to zoom, with overlays and
 * map-anchored child views drawn on top. Tiles live in the static mapVector cache, which
 * updateMapCache fills and trims. Each onDraw hands the shared State to the static GridMapLoad
 * loader, draws cached tiles for the current level and for the last fully covered level, then
 * draws overlays, moves anchored children and reports scale or centre changes to mclientHandler.
 * Touch events go first to MultiTouchController, whose callbacks turn pinch ratios into controller
 * zoom steps, then to overlays, then to a GestureDetector for fling, long press and double tap.
 * Almost every method reads state and controller, so the attribute constructor's setup must have
 * run.
 */
package com.veltebex.mapapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.veltebex.lingtumap.constants.Constant;
import com.veltebex.lingtumap.map.GridMap;
import com.veltebex.lingtumap.map.GridMapLoad;
import com.veltebex.lingtumap.map.GridMapNamingDirectory;
import com.veltebex.lingtumap.map.MapScaleManager;
import com.veltebex.lingtumap.map.MultiTouchController;
import com.veltebex.lingtumap.map.MultiTouchController.MultiTouchObjectCanvas;
import com.veltebex.lingtumap.map.MultiTouchController.PointInfo;
import com.veltebex.lingtumap.map.MultiTouchController.PositionAndScale;
import com.veltebex.lingtumap.map.ProjectionImpl;
import com.veltebex.lingtumap.map.State;
import com.veltebex.lingtumap.util.ReflectForVersionUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MapView extends ViewGroup implements
		MultiTouchObjectCanvas {

	/**
	 * Static, so one loader is shared by every MapView; initState creates it only while it is
	 * still null, and preLoad, updateMapCache and onTouchEvent all dereference it.
	 */
	public static GridMapLoad load = null;	//用于统领下载线程的启动。

	MapActivity activity = null;
	private String androidNamespace = "http://schemas.android.com/apk/res/android";
	/**
	 * Tile edge in screen pixels; drawGridMap and getVisiblePixelArea treat each tile as a square
	 * of this size starting at its computed top-left corner.
	 */
	public static int GRID_DIA_LENGTH_PELS = 512;	
	
	public static int[] bgCenter = new int[2];	//当前中心点
	public static int[] bgPreCenter = new int[2];	//前次中心点
	/**
	 * 10 * 1024 * 1024 = 10485760 bytes.
	 */
	public static long lMinSDFreeSize = 10 * 1024 * 1024;	//SD卡最小剩余容量（10M）
		
	/**
	 * Shared by all instances; updateMapCache appends at the end and its last-resort eviction
	 * removes index 0, so the front holds the oldest surviving tiles.
	 */
	public static Vector mapVector = new Vector(0);//缓存的瓦片队列
	
	public static boolean bIsHaveSDCard = false;
	/**
	 * When a tile with data arrives and the cache holds this many or more, eviction removes tiles
	 * until fewer than half (75) remain or until the fallback has dropped one head element.
	 */
	public static int mapVectorMax = 150;//队列容量
	public static int mapVectorMin = 20;
	
	/**
	 * When true, drawGridMap draws decoded traffic images at twice their size so that they match
	 * the tile.
	 */
	public static boolean isHDpiDecice = true;	//是否是高清的设备

	/*保存瓦片下载的服务器地址。
	 */
	public static String GRIDMAP_HOST = Constant.MAP_SERVER_URI.replaceFirst("^http://", "");

	/**
	 * Multiplying ln(scaleFactor) by this reciprocal gives the logarithm in this base, which
	 * selectObject rounds to a whole zoom difference.
	 */
	private static final double inverseLogZoomBase = 1.0 / Math.log(1.5384615384615383);

	/**
	 * Set at the start of each onDraw and read by drawGridMap, so it only holds a usable canvas
	 * while a draw is running.
	 */
	private Canvas canvas;

	long mLastTapTime;
	long mLastDrawTime;
	long mTapTime;

	private LinearLayout zoomControlLayout;
	private ImageButton zoomInButton;
	private ImageButton zoomOutButton;

	/**
	 * 处理 多点触摸的 MultiTouchObjectCanvas 接口的类
	 */
	private MultiTouchController multiTouchController;
	
	private Bitmap loadingTile = null;
	private Paint paint = new Paint();

	/**
	 * 是否显示实时路况。
	 */
	private boolean trafficEnabled = false;

	/**
	 * Comes from State.getSingleton(), so every holder of the singleton shares the same current
	 * and previous scale, centre and pixel size.
	 */
	public State state = null; // 界面缩放比例、界面像素宽度、界面像素宽度、中心点经度、中心点纬度等信息数据对象；
	private int defaultScale = Constant.SCALE_MIN;
	private int defaultLng = 11628870;
	private int defaultLat = 4005060;

	/**
	 * onDraw keeps drawing this level, scaled, beneath the current one until current-level tiles
	 * cover more than 90 percent of the view.
	 */
	int lastDrawnScale = -1;	//记录上次绘制的地图瓦片的精度等级
	
	boolean isFirstFrame = true;

	public static enum EnumDisplayType {
		ZoomIn, ZoomOut, Normal
	};	//记录地图当前绘制状态。用于Canvas的变换处理。

	/**
	 * Picks the onDraw branch: Normal draws both tile layers, while ZoomIn and ZoomOut draw only
	 * the lastDrawnScale layer under the animation matrix.
	 */
	public EnumDisplayType enumDisplay = EnumDisplayType.Normal;

	private boolean builtInZoomControls = true;	//是否显示内置缩放按钮。
	/**
	 * Latest pinch scale reported by MultiTouchController; selectObject sets it back to 1 when the
	 * gesture ends.
	 */
	private float scaleFactor = 1.0f;	//多点触控的 放缩比例。
	public Handler mclientHandler = null;
	public final Handler mHandler = new MapMessageHandler(this);

	MapController controller = null;

	private boolean isScrolling = false;
	boolean isMultiTouch = false;

	/**
	 * Overlays draw in list order and are offered touch, key and trackball events in that order;
	 * the first one returning true consumes the event.
	 */
	List overlays = new ArrayList();

	private int mReserved = 0;
	 
	private ReflectForVersionUtil reflectUtil = new ReflectForVersionUtil();

	private DoubleTapGestureDetector gestureDetector = new DoubleTapGestureDetector(new MapGestureListener());
 
	/**
	 * Last position passed to scrollTo; it is kept apart from View's own scroll offset, which the
	 * overriding scrollTo never changes.
	 */
	private int scrollX = 0;
 
	private int scrollY = 0;

	/**
	 * Pinch scale at which the last zoom step fired; the ratio of the current pinch scale to this
	 * base decides the next step.
	 */
	float pinchBaseScale = 1f;
	/**
	 * A ratio above 1.4 zooms in one level and a ratio below 1 / 1.4 (about 0.714) zooms out one
	 * level.
	 */
	float pinch_threshold = 1.4f;	//多指缩放时，比例变化超过该阈值才改变地图精度。
 
	private final Scroller scroller;

	private String apiKey;
	
	private int bitmapWidth;
	private int bitmapHeight;

	/**
	 * 显示地图瓦片并处理缩放、拖动和覆盖物的视图。
	 * 
	 * @param context    Creating Application, this is activity, not applicaiton.
	 * @param attrs      执行属性配置。Specify initial values of the property in the layout of XML.
	 */
	public MapView(Context context, AttributeSet attrs) throws IOException {

		super(context, attrs);
			
		setWillNotDraw(false);

		setBackgroundColor(Color.WHITE);

		setFocusableInTouchMode(true);
		scroller = new Scroller(context);
		// The context must be a MapActivity or this cast throws ClassCastException; asset loading,
		// the display size and preferences all go through it.
		activity = (MapActivity)context;
		
		apiKey = attrs.getAttributeValue(androidNamespace, "apiKey");
		
		try {
			loadingTile = BitmapFactory.decodeStream(activity.getAssets().open(
					"loading_tile_android.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		bitmapWidth = loadingTile.getWidth();
		bitmapHeight = loadingTile.getHeight();

		// When external storage is mounted, a lingtumap folder is created at its root if missing
		// and bIsHaveSDCard is set; otherwise the flag keeps its previous value.
		String sdcard = Environment.getExternalStorageState();
		if (sdcard.equals(Environment.MEDIA_MOUNTED)) {
			File dir = new File(Environment.getExternalStorageDirectory(), "lingtumap");

			if (!dir.exists()) {
				dir.mkdir();
			}
			bIsHaveSDCard = true;
		}
		// The zoom button row becomes the first child; initState must then fill state and load
		// before MapController is built around this view.
		initZoomControls();

		// 2.初始化state
		initState(defaultScale);

		// 3.多点触摸事件
		initMultiTouch(true);

		// 4.controller负责处理map事件
		controller = new MapController(this);
		
		setHorizontalFadingEdgeEnabled(true);
	}
	
	/**
	 * Builds only the scroller; state, controller and the zoom buttons stay null and apiKey is not
	 * stored.
	 */
	public MapView(Context context,String apiKey)
	{
		super(context);
		scroller = new Scroller(context);
	}

	/**
	 * 加载默认的地图显示项，（缩放级别、经度、纬度）
	 */
	private void loadDefaultDomain() {
		// Each read falls back to the field's current value, so a missing key keeps the built-in
		// default; an exception is logged and leaves the values already read in place.
		SharedPreferences settings = getContext().getSharedPreferences(
				"DefaultDomain", 0);
		if (settings != null) {
			try {
				defaultScale = settings.getInt("DefaultScale", defaultScale);
				defaultLng = settings.getInt("DefaultLogi", defaultLng);
				defaultLat = settings.getInt("DefaultLati", defaultLat);
			} catch (Exception e) {
				Log.e("RestoreDefaultDomain", e.getMessage(), e);
			}
		}
	}

	/**
	 * 保存默认的地图显示项，（缩放级别、经度、纬度）
	 */
	private void saveDefaultDomain() {
		// Writes the same three keys that loadDefaultDomain reads, from state, and commits
		// synchronously.
		SharedPreferences settings = activity.getSharedPreferences(
				"DefaultDomain", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("DefaultScale", state.mScale);
		editor.putInt("DefaultLati", state.mCenterLat);
		editor.putInt("DefaultLogi", state.mCenterLng);
		editor.commit();
	}

	/**
	 * 计算一个地图瓦片在可见区域的像素面积
	 * 
	 * @param tile
	 * @return
	 */
	private int getVisiblePixelArea(GridMap tile) {
		// 取得瓦片的缩放精度。
		double scale = 1.0;
		// Levels above SCALE_MAX reuse the SCALE_MAX resolution for positioning.
		if (state.mScale >= Constant.SCALE_MAX) {
			scale = GridMapNamingDirectory
					.getEachPelsNTUM(Constant.SCALE_MAX);
		} else {
			scale = GridMapNamingDirectory
					.getEachPelsNTUM(state.mScale);
		}

		double[] flatOffset = state.getOffsetM(scale);// 瓦片的中心点偏移
		// The tile's top-left in view pixels is its index plus the centre offset, shifted by half
		// the view size, exactly as in drawGridMap.
		int nDesX = new Double(tile.xIndex + flatOffset[0]).intValue();
		int nDesY = new Double(tile.yIndex + flatOffset[1]).intValue();

		nDesX = nDesX + state.mWidth / 2;
		nDesY = nDesY + state.mHeight / 2;

		int right = nDesX + GRID_DIA_LENGTH_PELS;
		int bottom = nDesY + GRID_DIA_LENGTH_PELS;

		// The square is clipped to the view: in a 480 x 800 view a tile at (-100, 700) clips left
		// to 0, right to 412 and bottom to 800, giving 412 * 100 = 41200 pixels; a tile wholly
		// outside yields 0.
		int left = nDesX < 0 ? 0 : nDesX;
		int top = nDesY < 0 ? 0 : nDesY;

		right = right > state.mWidth ? state.mWidth : right;
		bottom = bottom > state.mHeight ? state.mHeight : bottom;

		return right <= left || bottom <= top ? 0 : (right - left)
				* (bottom - top);
	}

	/**
	 * 生成一个用于Canvas缩放的Matrix对象。
	 * 
	 * @param matrix
	 *            基础Matrix对象。
	 * @param scaleRate
	 *            Matrix的缩放系数。
	 * @return
	 */
	private Matrix buildZoomMatrix(Matrix matrix, float scaleRate) {
		// Each level of difference doubles or halves the scale: current 12 against drawn 10 gives
		// 1 << 2 = 4, and 10 against 12 gives 1 / 4 = 0.25; scaleRate then multiplies this before
		// it is applied around the view centre.
		int preLevel = state.mScale - lastDrawnScale;
		// Works on a copy, so the matrix the caller read from the canvas is left unchanged.
		Matrix temp = new Matrix(matrix);
		float scale = preLevel >= 0 ? (float) (1 << preLevel)
				: 1 / (float) (1 << -preLevel);
		scale *= scaleRate;
		temp.preScale(scale, scale, state.mWidth / 2,
				state.mHeight / 2);
		return temp;
	}

	/**
	 * 判断缩放级别，中心点坐标是否发生变化，通知所有相关的组件 更新状态。
	 */
	private void notifyStateChanged() {
		// Message 4012 is sent without arguments, and only when a client handler is set and the
		// scale or either centre coordinate differs from its previous value.
		boolean flagChanged = state.mPreScale != state.mScale
				|| state.mPreCenterLng != state.mCenterLng
				|| state.mPremCenterLat != state.mCenterLat;
		if (mclientHandler == null || !flagChanged)
			return;
		mclientHandler.sendMessage(Message.obtain(mclientHandler,
				4012));
	}

	/**
	 * 根据默认的地图显示项， 加载对象State，初始化默认加载数据,和显示的高宽值。
	 * 
	 * @param defaultScale
	 */
	private void initState(int defaultScale)
	{
		if (state != null) {
			state = null;
		}
		// Preferences are read first so that setState receives any saved scale and centre instead
		// of the built-in values.
		loadDefaultDomain();
		state = State.getSingleton();
		state.setState(this.defaultScale, defaultLng, defaultLat);
		// Each previous centre coordinate is set one unit below the current one, so right after
		// init the previous and current centre differ while the previous scale matches.
		state.mPreCenterLng = defaultLng - 1; // 防止在刚启动时就响应centerChanged事件
		state.mPremCenterLat = defaultLat - 1;
		state.mPreScale = this.defaultScale;

		Display display = activity.getWindowManager().getDefaultDisplay();
		
		// Uses the whole display size, not this view's measured size, for all tile positioning.
		state.mWidth = display.getWidth();
		state.mHeight = display.getHeight();

		// Equal to the starting scale, so the first frame draws no scaled older layer.
		lastDrawnScale = this.defaultScale;

		if (load == null)
			load = new GridMapLoad(this);
		 invalidate();
	}

	/**
	 * 初始化多点触摸需要的数据对象。
	 * 
	 * @param mtStatus
	 */
	private void initMultiTouch(boolean mtStatus) { // 多点触摸，初始化
		// With mtStatus false there is no controller, and onTouchEvent goes straight to overlays
		// and gestures.
		multiTouchController = mtStatus ? new MultiTouchController(
				this, false) : null;
	}

	/**
	 * 该函数用于检测地图瓦片是否可用：瓦片在缩放状态时是否在可见区域。 绘制瓦片时是否在可见区域内。 故可以返回值。
	 * 用于记录并处理需要下载的瓦片队列、瓦片覆盖率。
	 * 
	 * @param tile
	 * @param iScale
	 * @return
	 */
	private boolean drawGridMap(GridMap tile,
			int iScale) {
		// Returns true only when the tile's level equals iScale, its square overlaps the view and
		// its bytes decode; iViewSymbol becomes 1 then and 0 otherwise. drawMaps ignores the
		// return value.
		boolean bReturnValue = true;
		// 取得瓦片的缩放精度。
		double scale = 1.0;
		if (iScale >= Constant.SCALE_MAX) {
			scale = GridMapNamingDirectory
					.getEachPelsNTUM(Constant.SCALE_MAX);
		} else {
			scale = GridMapNamingDirectory
					.getEachPelsNTUM(iScale);
		}

		double[] flatOffset = state.getOffsetM(scale);// 瓦片的中心点偏移

		// 计算图块的绘制目标位置
		if (tile.scale == iScale) {
			int nDesX = new Double(tile.xIndex + flatOffset[0]).intValue();
			int nDesY = new Double(tile.yIndex + flatOffset[1]).intValue();

			nDesX = nDesX + state.mWidth / 2;
			nDesY = nDesY + state.mHeight / 2;

				// The top-left must lie strictly between -512 and the view size on both axes; in a
				// 480-wide view x = -511 overlaps, while x = -512 or x = 480 does not.
				if (nDesX > -GRID_DIA_LENGTH_PELS
						&& nDesX < state.mWidth
						&& nDesY > -GRID_DIA_LENGTH_PELS
						&& nDesY < state.mHeight) {
					tile.iViewSymbol = 1;// 该图块处于可显示状态，即在可现实区域。
					// Bytes are decoded on every draw and the bitmap is recycled right after, so
					// no decoded tile image is kept between frames.
					Bitmap pic = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
					if(pic != null)
					{
						canvas.drawBitmap(pic, nDesX, nDesY, null);
						pic.recycle();
					} else {
						// Undecodable bytes are dropped; the next updateMapCache call that adds a
						// tile with data removes this entry from the cache.
						tile.data = null;
						tile.iViewSymbol = 0;
						bReturnValue = false;
					}
					
					if (trafficEnabled)	//判断需要绘制路况图。
					{
						// Traffic is drawn over the tile at alpha 180 of 255; empty or undecodable
						// traffic data is skipped without error.
						Paint paintTraffic = new Paint();
						paintTraffic.setAlpha(180);	//路况图采用半透显示模式。
						Bitmap trafficImg = null;
						if (tile.trafficdata != null && tile.trafficdata.length > 0)
							trafficImg = BitmapFactory.decodeByteArray(tile.trafficdata, 0,
									tile.trafficdata.length);
						if(trafficImg != null)
						{
							if(MapView.isHDpiDecice)
							{
								// Scaling before translating keeps the doubled image anchored at
								// the tile corner instead of at twice its position.
								Matrix matrix = new Matrix();
								matrix.postScale(2, 2);
								matrix.postTranslate(nDesX, nDesY);
								canvas.drawBitmap(trafficImg, matrix, paintTraffic);
							} else {
								canvas.drawBitmap(trafficImg, nDesX, nDesY, paintTraffic);
							}
							trafficImg.recycle();
						}
					}
				} else {
					tile.iViewSymbol = 0;
					return false;
				}
			} else {	//瓦片的级别不是当前级别。
				tile.iViewSymbol = 0;
				bReturnValue = false;
			}
		
		return bReturnValue;
	}

	/* 手势的监听器 */
	private class MapGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * 确保忽略拖放
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			// GestureDetector only goes on to report flings and long presses for a gesture whose
			// onDown returned true.
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Drags are not handled here; returning false leaves the scroll unconsumed.
			return false;
		}

		/**
		 * 长按时通知客户端
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			// The MotionEvent travels as the message object.
			if (mclientHandler != null)
				mclientHandler.sendMessage(Message.obtain(mclientHandler,
						Constant.MapMsg.MSG_LONGPRESS, e));
		}

		/**
		 * 快速滑动时启动惯性滚动
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			//最快能滑动的距离
			int scrollLimit = 1024;
			// Clamps each axis to plus or minus 1024: a velocity of 3000 becomes 1024 and -5000
			// becomes -1024.
			velocityX = velocityX > scrollLimit ? scrollLimit : velocityX;
			velocityY = velocityY > scrollLimit ? scrollLimit : velocityY;
			velocityX = velocityX < -scrollLimit ? -scrollLimit : velocityX;
			velocityY = velocityY < -scrollLimit ? -scrollLimit : velocityY;
			// Velocities are negated so the map follows the finger, with effectively no bounds;
			// invalidate starts the frames in which computeScroll advances the scroller and
			// scrollTo turns each step into controller.scrollBy.
			scroller.fling(scrollX, scrollY, -(int) velocityX,
					-(int) velocityY, -Integer.MAX_VALUE, Integer.MAX_VALUE,
					-Integer.MAX_VALUE, Integer.MAX_VALUE);
			invalidate();
			return true;
		}
	}
 
	private class DoubleTapGestureDetector extends GestureDetector implements
			GestureDetector.OnDoubleTapListener {

		public DoubleTapGestureDetector(GestureDetector.OnGestureListener listener) {
			super(listener);
			// Registers this detector as its own double-tap listener, so the callbacks below
			// receive its events.
			setOnDoubleTapListener(this);
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
			
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Zooms in one level per double tap while below SCALE_MAX; returning false leaves the
			// event unconsumed.
			if (state.mScale < Constant.SCALE_MAX) {
				controller.zoomIn();
				updateControls();
			}
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
	}

	private enum ReticleDrawMode {
		DRAW_RETICLE_NEVER, // no, never draw the center reticle
		DRAW_RETICLE_OVER, // draw the reticle over an overlay
		DRAW_RETICLE_UNDER // draw the reticle under all overlays
	}

	/**
	 * 设置是否使用内置缩放按钮
	 * 
	 * @param controlsEnabled
	 *            控制是否显示缩放控制
	 */
	public void setBuiltInZoomControls(boolean controlsEnabled) {
		// Stores the flag and refreshes the button enabled states.
		builtInZoomControls = controlsEnabled;
		updateControls();
	}

	public boolean canCoverCenter() {
		return false;
	}
	
	public View getZoomControls() {
		return null;
	}

	/**
	 * Gets the maximum zoom level supported by this <code>MapView</code>.
	 *
	 * @return the maximum supported zoom level
	 */
	public int getMaxZoomLevel() {
		return Constant.SCALE_MAX;
	}

	public int getZoomLevel() {
		return state.mScale;
	}

	/**
	 * Gets the current center of the map as a GeoPoint.
	 * 
	 * @return a GeoPoint object containing the geocoordinates of the current
	 *         center of the map.
	 */
	public GeoPoint getMapCenter() {
		int cx=state.mWidth / 2;
		int cy=state.mHeight / 2;
		// Converts the view's centre pixel through the projection, so the result follows the
		// projection's current mapping.
		GeoPoint point = getProjection().fromPixels(cx,cy);
		return point;
	}

	public int getLatitudeSpan() {
		// The METERPIX entry is cast to int before multiplying, so a fraction is truncated, e.g.
		// 2.7 becomes 2.
		return state.mHeight * (int)MapScaleManager.METERPIX[state.mScale];
	}

	public int getLongitudeSpan() {
		return state.mWidth * (int)MapScaleManager.METERPIX[state.mScale];
	}

	/**
	 * @return the {@link Projection} for this MapView.
	 */
	public Projection getProjection() {
		// One shared projection object is rebound to this view on every call.
		ProjectionImpl projection = ProjectionImpl.getInstance(this);
		projection.setMapView(this);
		return projection;
	}

	public MapController getController() {
		return controller;
	}
	
	private void initZoomControls() {
		
		// The row fills the view and aligns right, with both buttons at its bottom and a 49-pixel
		// bottom margin. Its LinearLayout.LayoutParams are not MapView.LayoutParams, so
		// layoutChildren skips it and onLayout gives it the full rectangle.
		zoomControlLayout = new LinearLayout(activity);
		
		LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		zoomControlLayout.setGravity(Gravity.RIGHT);
		zoomControlLayout.setLayoutParams(layoutparams);
		
		LinearLayout.LayoutParams paramsButton = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		paramsButton.gravity = Gravity.BOTTOM;
		paramsButton.bottomMargin = 49;
		zoomInButton = new ImageButton(activity);
		zoomInButton.setLayoutParams(paramsButton);
		
		zoomOutButton = new ImageButton(activity);
		zoomOutButton.setLayoutParams(paramsButton);
		
		// 加载放大缩小按钮图片
		try {
			
			BitmapDrawable zoomin0 = new BitmapDrawable(BitmapFactory
					.decodeStream(activity.getAssets().open(
							"btn_zoomin.png")));
			BitmapDrawable zoomin1 = new BitmapDrawable(BitmapFactory
					.decodeStream(activity.getAssets().open(
							"btn_zoomin1.png")));
			BitmapDrawable zoomin2 = new BitmapDrawable(BitmapFactory
					.decodeStream(activity.getAssets().open(
							"btn_zoomin2.png")));
			// A StateListDrawable uses the first entry that matches, so pressed or focused while
			// enabled show the second image, plain enabled shows the base image, and the empty set
			// catches everything else, including disabled.
			StateListDrawable sladddd = new StateListDrawable();
			sladddd.addState(new int[] { android.R.attr.state_pressed,
					android.R.attr.state_enabled }, zoomin1);
			sladddd.addState(new int[] { android.R.attr.state_enabled,
					android.R.attr.state_focused }, zoomin1);
			sladddd.addState(new int[] { android.R.attr.state_enabled }, zoomin0);
			sladddd.addState(new int[] { android.R.attr.state_focused }, zoomin1);
			sladddd.addState(new int[] {}, zoomin2);

			zoomInButton.setBackgroundDrawable(sladddd);

			// The asset is decoded again only to read its size for the button's minimum
			// dimensions.
			zoomInButton.setMinimumWidth(BitmapFactory.decodeStream(
					activity.getAssets().open("btn_zoomin.png")).getWidth());
			zoomInButton.setMinimumHeight(BitmapFactory.decodeStream(
					activity.getAssets().open("btn_zoomin.png"))
					.getHeight());
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The click listener is attached even if the images above failed to load.
		zoomInButton.setOnClickListener(new ZoomInClickListener(this));

		try {
			BitmapDrawable zoomout0 = new BitmapDrawable(BitmapFactory
					.decodeStream(activity.getAssets().open(
							"btn_zoomout.png")));
			BitmapDrawable zoomout1 = new BitmapDrawable(BitmapFactory
					.decodeStream(activity.getAssets().open(
							"btn_zoomout1.png")));
			BitmapDrawable zoomout2 = new BitmapDrawable(BitmapFactory
					.decodeStream(activity.getAssets().open(
							"btn_zoomout2.png")));
			StateListDrawable slddddddd = new StateListDrawable();
			slddddddd.addState(new int[] { android.R.attr.state_pressed,
					android.R.attr.state_enabled }, zoomout1);
			slddddddd.addState(new int[] { android.R.attr.state_enabled,
					android.R.attr.state_focused }, zoomout1);
			slddddddd.addState(new int[] { android.R.attr.state_enabled },
					zoomout0);
			slddddddd.addState(new int[] { android.R.attr.state_focused }, zoomout1);
			slddddddd.addState(new int[] {}, zoomout2);
			zoomOutButton.setBackgroundDrawable(slddddddd);
			
			zoomOutButton.setMinimumWidth(BitmapFactory.decodeStream(
					activity.getAssets().open("btn_zoomout.png")).getWidth());
			zoomOutButton.setMinimumHeight(BitmapFactory.decodeStream(
					activity.getAssets().open("btn_zoomout.png"))
					.getHeight());
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		zoomOutButton.setOnClickListener(new ZoomOutClickListener(this));

		zoomControlLayout.addView(zoomInButton);
		zoomControlLayout.addView(zoomOutButton);
		
		super.addView(zoomControlLayout);
			
	}

	/**
	 * 使放大缩小 按钮可用或者不可用。
	 */
	public void updateControls() {
		// SCALE_MAX and SCALE_MIN bound the buttons: at either limit the matching button is
		// disabled.
		if (state.mScale >= Constant.SCALE_MAX) {

			zoomInButton.setEnabled(false);
		} else {
			zoomInButton.setEnabled(true);
		}

		if (state.mScale <= Constant.SCALE_MIN) {

			zoomOutButton.setEnabled(false);
		} else {
			zoomOutButton.setEnabled(true);
		}
	}

	/**
	 * 将缩放控制设为可见或不可见
	 */
	public void displayZoomControls(boolean takeFocus) {
		// INVISIBLE rather than GONE, so hidden buttons keep their place in the row.
		if (takeFocus) {
			zoomInButton.setVisibility(View.VISIBLE);
			zoomInButton.setFocusable(true);

			zoomOutButton.setVisibility(View.VISIBLE);
			zoomOutButton.setFocusable(true);
		} else {
			zoomInButton.setVisibility(View.INVISIBLE);
			zoomInButton.setFocusable(false);

			zoomOutButton.setVisibility(View.INVISIBLE);
			zoomOutButton.setFocusable(false);

		}
	}

	/**
	 * 推进惯性滚动，并记录是否正在滚动。
	 */
	@Override
	public void computeScroll() {

		// The framework calls this while drawing; during a fling each step goes through scrollTo
		// and sets isScrolling, and once the scroller stops the controller's mGeoPoint is cleared.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());

			this.isScrolling = true;
		} else {
			controller.mGeoPoint = null;
			this.isScrolling = false;
		}
	}

	/**
	 * These take a Bundle, so they do not override View's Parcelable-based state methods and run
	 * only when called directly.
	 */
	public void onRestoreInstanceState(Bundle state) {
	}

	public void onSaveInstanceState(Bundle outState) {
		saveDefaultDomain();
	}

	public void setReticleDrawMode(ReticleDrawMode mode) {
	}

	public void setTraffic(boolean on) {
		
		trafficEnabled = on;
		// The flag is also written to the global Constant.CURR_TRAFFIC_FLAG, where code outside
		// this view can read it.
		Constant.CURR_TRAFFIC_FLAG = trafficEnabled;
		if(load != null)
			load.openCurrTraffic();	//刷新当前线程的路况绘制，不做全线程刷新
	}

	public void setSatellite(boolean on) {
	}

	public boolean isSatellite() {
		return false;
	}

	public boolean isTraffic() {
		return trafficEnabled;
	}

	public boolean isStreetView() {
		return false;
	}

	public void setStreetView(boolean on) {
		// do nothing
	}

	/**
	 * 绘制地图瓦片和覆盖物，并布局子视图。
	 * 
	 * @param canvas
	 *            canvas to draw on
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		this.canvas = canvas;
		// Runs before any tile is drawn, so the loader sees this frame's state.
		preLoad();
		
		if (enumDisplay == EnumDisplayType.Normal) {
			if (lastDrawnScale != state.mScale) {
				// Coverage counts only current-level tiles; once it exceeds 90 percent the base
				// level switches and the scaled older layer is no longer drawn.
				float coverage = getVisibleCoverage();
				if (coverage > 0.9f)
					lastDrawnScale = state.mScale;// 可见区域的地图覆盖率>0.9时，更改绘制基准。
			}
			// The older layer is drawn first under a scaled matrix and the canvas is restored;
			// current-level tiles then draw on top unscaled, so gaps show enlarged or shrunken
			// older tiles.
			if (lastDrawnScale >= 0 && lastDrawnScale - (int) state.mScale != 0) {
				this.canvas.save();	//保存canvas的状态用于回退
				Matrix matrix = this.canvas.getMatrix();
				this.canvas.setMatrix(buildZoomMatrix(matrix, 1f));	//设置地图的放缩比例
				drawMaps(lastDrawnScale);	//该函数遍历队列，找出所有可用图片，调用图片绘制函数。
				this.canvas.restore();
			}
			
			drawMaps(state.mScale);	//该函数遍历队列，找出所有可用图片，调用图片绘制函数。
			
		} else if (enumDisplay == EnumDisplayType.ZoomIn
				|| enumDisplay == EnumDisplayType.ZoomOut) {
			this.canvas.save();	//用于缩放动画
			// Without a zoom task the older layer is drawn unscaled.
			if (controller.mZoomTimeTask != null)// ZoomIn or ZoomTo
			{
				Matrix matrix = this.canvas.getMatrix();
				this.canvas.setMatrix(buildZoomMatrix(matrix,
						controller.mZoomTimeTask.scale));
			}
			drawMaps(lastDrawnScale);
			this.canvas.restore();
		}

		// Overlays draw after all tiles; then anchored children follow the new projection, and the
		// client is notified last.
		if (overlays.size() != 0)
			for (Overlay overlay : (List<Overlay>) overlays) {
				overlay.draw(canvas, this, false, System.currentTimeMillis());
			}

		layoutChildren();
		notifyStateChanged();
	}
	 
	private void drawMaps(int iScale) {
		// Tiles are drawn from the newest to the oldest, so where same-level tiles overlap the
		// older one ends on top; placeholders without data are skipped.
		for (int i = mapVector.size()-1; i>= 0; i--) {
			GridMap tile = (GridMap) mapVector.elementAt(i);
			if(tile.data != null)
			{
				drawGridMap(tile, iScale);
			}
		}
	}

	@Override
	public boolean setPositionAndScale(final Object obj, final PositionAndScale aNewObjPosAndScale,
			final PointInfo touchPoint) {
		// Example: with base 1 a pinch scale of 1.5 gives ratio 1.5 > 1.4, so zoom in and base
		// becomes 1.5; a later 2.2 gives 2.2 / 1.5 ≈ 1.47, so zoom in again. Level limits are 17
		// for zooming in and 4 for zooming out.
		scaleFactor = aNewObjPosAndScale.getScale();
		if ((scaleFactor / pinchBaseScale > pinch_threshold) && (state.mScale < 17)) {
			controller.zoomIn();
			pinchBaseScale = scaleFactor;
		} else if (scaleFactor / pinchBaseScale < 1.0f / pinch_threshold
				&& state.mScale > 4) {
			pinchBaseScale = scaleFactor;
			controller.zoomOut();
		}
		invalidate();
		return true;
	}

	@Override
	public Object getDraggableObjectAtPoint(PointInfo pt) {
		return this;
	}

	// 手势开始时记录缩放基准，随后重置
	@Override
	public void getPositionAndScale(final Object obj, final PositionAndScale objPosAndScaleOut) {
		// Reports the current base as the object's starting scale, then resets the base to 1 for
		// the coming pinch.
		objPosAndScaleOut.set(0, 0, true, pinchBaseScale, false, 0, 0, false,
				0);
		
		pinchBaseScale = 1;
	}

	// 手势结束时根据缩放比例调整地图级别
	@Override
	public void selectObject(final Object obj, final PointInfo touchPoint) {
		gestureDetector.setIsLongpressEnabled(false);
		System.out.println("selectObject:" + scaleFactor);
		if (obj == null && scaleFactor != 1f) {
			// round(ln(scaleFactor) * inverseLogZoomBase): a scale of 2.0 gives 0.693 / 0.431 ≈
			// 1.61, rounded to 2; a scale of 0.5 gives -2, stored as 2.
			int scaleDiffInt = Math
					.round((float) (Math.log(scaleFactor) * inverseLogZoomBase));
			System.out.println("scaleDiffInt" + scaleDiffInt);
			if (scaleDiffInt > 0) {
				state.spaceZoom = scaleDiffInt;// <<放大系数
				updateControls();
			} 
			if(scaleDiffInt<0)
			{
				state.spaceZoom = -scaleDiffInt;
				updateControls();
			}
			invalidate();
			// spaceZoom holds the magnitude only during this call and is back to 1 before the
			// method returns.
			state.spaceZoom = 1;
		}
		scaleFactor = 1.0f;
	}

	/**
	 * 更新地图瓦片的缓存。 1. 删除data为空的对象。2. 当缓存数量达到设定的最大值时进行释放：（1）
	 * 移除非当前缩放级别的瓦片。 （2） 移除不可见的瓦片。 （3）仍超过最大值时，移除队列的首位元素。 （4）发出刷新瓦片队列信号。
	 * 3. 新的瓦片加入队列：data为空时为占位状态，否则为2。
	 */
	void updateMapCache(GridMap map) {
		
		// The purge runs only when the incoming tile has data; i-- re-checks the index that the
		// next element moved into.
		if(map != null && map.data != null){
			//把所有data为null的tile从Vector中删除
			for (int i = 0; i<mapVector.size(); i++) 
			{
				GridMap t = (GridMap)mapVector.get(i);
				if(t.data == null)
				{
					mapVector.removeElementAt(i);
					i--;
				}
			}
		}
		
		//清理图片瓦片队列的算法：
		if(mapVector.size() >= mapVectorMax)
		{
			// Eviction runs only for tiles that carry data; placeholders are always appended even
			// when the cache is full.
			if(map != null && map.data != null)
			{
				for(int i=0; i<mapVector.size();)
				{
					// Phase one drops tiles from other levels; the index only advances when
					// nothing was removed, and it stops once fewer than half of mapVectorMax
					// remain.
					if(((GridMap)mapVector.elementAt(i)).scale != state.mScale)
					{
						mapVector.removeElementAt(i);
						if(mapVector.size()<mapVectorMax/2)
						{
							break;
						}
					} else {
						i++;
					}
				}
				// Phase two drops tiles that the last draw marked not visible (iViewSymbol 0).
				if(mapVector.size()>=mapVectorMax)
				{
					for (int i = 0; i<mapVector.size(); i++)
					{
						if(((GridMap)mapVector.get(i)).iViewSymbol == 0){
							mapVector.removeElementAt(i);
						}
						if(mapVector.size()<mapVectorMax/2)
						{
							break;
						}
					}
				}
				
				// Last resort: drop the oldest entry at the front.
				if(mapVector.size() >= mapVectorMax)
				{
					mapVector.removeElementAt(0);
				}
		
				// After eviction the loader is told to reload.
				load.forceReload();
			}
		}
		
		// 0 marks a placeholder awaiting data; 2 marks a tile with data that no draw has placed
		// yet.
		if (map != null) {
			if (map.data == null) {
				map.iViewSymbol = 0;//占位状态
			} else {
				map.iViewSymbol = 2;
			}
			mapVector.add(map);
		} else {
			// A null tile adds nothing and only triggers a reload.
			load.forceReload();
		}
	}

	/**
	 * 处理地图状态更新后预处理.
	 */
	public void preLoad() {
		// Called at the start of every onDraw, so load must already exist.
		load.setState(state);
	}

	/**
	 * With both values zero, the next scrollTo records a baseline instead of panning.
	 */
	public void resetScroll() {
		scrollX = 0;
		scrollY = 0;
	}

	@Override
	public void scrollTo(int x, int y) {
		// Example: a fling from (0, 0) first reports (30, -10), which is only recorded; the next
		// step (55, -18) pans via controller.scrollBy(25, -8).
		if (scrollX == 0 && scrollY == 0) {
			// 首次记录滚动位置
			scrollX = x;
			scrollY = y;
		} else if (scrollX != x || scrollY != y) {
			int oldX = scrollX;
			int oldY = scrollY;
			scrollX = x;
			scrollY = y;
			// super.scrollTo is not called; the map pans through the controller instead of by
			// shifting the view.
			onScrollChanged(scrollX, scrollY, oldX, oldY);
			controller.scrollBy(x - oldX, y - oldY);
			System.out.println("x-oldX:" + (x - oldX) + "    y-oldY:" + (y - oldY));
			invalidate();
		}
	}

	/**
	 * 地图的总体绘制面积比例
	 * 
	 * @return
	 */
	private float getVisibleCoverage() {
		// Float division: a zero-sized view gives 0 / 0 = NaN, which fails the 0.9 test in onDraw,
		// so the base level stays.
		int size =  mapVector.size();	//瓦片队列
		int visiblePixelArea = 0;
		int mapViewArea = state.mWidth * state.mHeight;
		for (int i = size - 1; i >= 0; i--) {
			GridMap tile = (GridMap) mapVector.elementAt(i);
			if (tile.scale == state.mScale) {
				visiblePixelArea += getVisiblePixelArea(tile);
			}
		}
		return (float) visiblePixelArea / (float) mapViewArea;
	}

	/**
	 * 按地理坐标和对齐方式布局子视图。
	 */
	private void layoutChildren() {

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Only children with MapView.LayoutParams and a GeoPoint are moved; the rest keep the
			// rectangle onLayout gave them.
			if (child.getLayoutParams() instanceof MapView.LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				if (lp.point != null) {
					Point point = new Point();

					getProjection().toPixels(lp.point, point);
					// Anchored children are made visible again on every frame.
					child.setVisibility(View.VISIBLE);

					int childHSpec = child.getMeasuredWidth();
					int childVSpec = child.getMeasuredHeight();

					// Offsets come from the measured size: default BOTTOM_CENTER with a 40 x 60
					// child at pixel (200, 300) and zero x, y gives left 180, top 240, right 220,
					// bottom 300, so the child's bottom centre sits on the point.
					switch (lp.alignment) {
					case LayoutParams.LEFT:
					case LayoutParams.TOP:
					case LayoutParams.TOP_LEFT:
						childVSpec = 0;
						childHSpec = 0;
						break;
					case LayoutParams.RIGHT:
						childVSpec = 0;
						break;
					case LayoutParams.BOTTOM:
						childHSpec = 0;
						break;
					case LayoutParams.CENTER_HORIZONTAL:
						childHSpec /= 2;
						childVSpec = 0;
						break;
					case LayoutParams.CENTER_VERTICAL:
						childVSpec /= 2;
						childHSpec = 0;
						break;
					case LayoutParams.CENTER:
						childHSpec /= 2;
						childVSpec /= 2;
						break;
					case LayoutParams.BOTTOM_CENTER:
						childHSpec /= 2;
						break;
					default:
						break;

					}
					int left = point.x - childHSpec + lp.x;
					int top = point.y - childVSpec + lp.y;
					int right = childHSpec + point.x + lp.x;
					// The bottom is always the point plus lp.y; alignment only changes left, top
					// and right.
					int bottom = point.y + lp.y;

					child.layout(left, top, right, bottom);

				}
			}
		}
	}

	/**
	 * 多点触摸优先处理，其次是覆盖物，最后交给手势检测器。
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// isMultiTouch is set from the pointer count on DOWN and MOVE only.
		if(ev.getAction() == MotionEvent.ACTION_DOWN)
		{	//进行单、多点处理
			if(ev.getPointerCount() == 1){
				isMultiTouch = false;
			} else {
				isMultiTouch = true;
			}
		} else if(ev.getAction() == MotionEvent.ACTION_MOVE)
		{
			if(ev.getPointerCount()>1){
				isMultiTouch = true;
			}
			
		} else {
			int t = ev.getAction();
		}
		
		// The multi-touch controller sees every event first; if it consumes one, loading and
		// animation flags below are left untouched.
		if (multiTouchController != null
				&& multiTouchController.onTouchEvent(ev)) {
			return true;
		}
		switch (ev.getAction()) { 
		
		case MotionEvent.ACTION_DOWN:
			// A press pauses tile loading and stops controller animation; release resumes loading
			// and redraws.
			load.mDisableLoad = true;
			controller.stopAnimation(false);
			break;
		case MotionEvent.ACTION_UP:
			load.mDisableLoad = false;
			invalidate();
			break;
		default:

			break;
		}
	 
		for (Overlay overlay : (List<Overlay>) overlays) {
			if (overlay.onTouchEvent(ev, this))
				return true;
		}
		// Events no overlay consumed go to the gesture detector, which supplies fling, long press
		// and double tap.
		return gestureDetector.onTouchEvent(ev);
	}

	@Override
	public void onFocusChanged(boolean hasFocus, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		System.out.println("this is onWindowFocusChanged--hasFocus:" + hasFocus);
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Each child is measured with the raw right and bottom values as specs and laid out
			// over the whole given rectangle.
			child.measure(right, bottom);
			child.layout(left, top, right, bottom);
		}
	}
	 
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		// Returning false makes ViewGroup pass every child's params through
		// generateLayoutParams(ViewGroup.LayoutParams), which returns them unchanged via super.
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {

		Log.i("bb", "mapView=================onTrackballEvent");
		// The first overlay that returns true consumes the trackball event.
		for (Overlay object : (List<Overlay>) overlays) {
			if (object.onTrackballEvent(event, this))
				return true;

		}
		return super.onTrackballEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		Log.i("bb", "mapView=================onKeyUp");
		// The first overlay that returns true consumes the key release.
		for (Overlay object : (List<Overlay>) overlays) {
			if (object.onKeyUp(keyCode, event, this))
				return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * 返回地图上的覆盖物列表。
	 */
	public final List getOverlays() {
		// Returns the live list, so additions and removals take effect on the next draw and event.
		return overlays;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		System.out.println("keyCode: " + keyCode + ",event:　" + event);
		switch (keyCode) {
		// D-pad panning happens before overlays see the key, so an overlay that consumes it does
		// not stop the pan; unconsumed keys then go to controller.onKey and the superclass.
		case KeyEvent.KEYCODE_DPAD_UP:
			controller.scrollBy(0, -Constant.GRID_MAP_MOVE_SPEED);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			controller.scrollBy(0, Constant.GRID_MAP_MOVE_SPEED);
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
			controller.scrollBy(-Constant.GRID_MAP_MOVE_SPEED, 0);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			controller.scrollBy(Constant.GRID_MAP_MOVE_SPEED, 0);
			break;

		}

		for (Overlay overlay : (List<Overlay>) overlays) {
			if (overlay.onKeyDown(keyCode, event, this))
				return true;
		}

		controller.onKey(this, keyCode, event);
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected MapView.LayoutParams generateDefaultLayoutParams() {
		// Defaults are WRAP_CONTENT, BOTTOM_CENTER and no GeoPoint, so such a child is not
		// map-anchored until a point is set.
		return new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public MapView.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MapView.LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return super.generateLayoutParams(p);
	}
	
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * Alignment codes that layoutChildren matches to choose the offsets from the anchor pixel.
		 */
		public static final int BOTTOM = 5003;
		public static final int BOTTOM_CENTER = 5008;
		public static final int CENTER = 5006;
		public static final int CENTER_HORIZONTAL = 5004;
		public static final int CENTER_VERTICAL = 5005;
		public static final int LEFT = 5000;
		public static final int MODE_MAP = 5100;
		public static final int MODE_VIEW = 5101;
		public static final int RIGHT = 5001;
		public static final int TOP = 5002;
		public static final int TOP_LEFT = 5007;
		public int alignment = BOTTOM_CENTER;
		public int mode = MODE_MAP;
		/**
		 * While null, layoutChildren leaves the child where onLayout placed it.
		 */
		public GeoPoint point = null;
		/**
		 * Pixel offsets added to the projected point after alignment.
		 */
		public int x = 0;
		public int y = 0;

		public LayoutParams(int w, int h) {
			super(w, h);
		}
	
		/**
		 * @param w
		 *            See ViewGroup.LayoutParams
		 * @param h
		 *            See ViewGroup.LayoutParams
		 * @param point
		 *            Position to which this view should be fixed to.
		 * @param alignment
		 *            Alignment of the view compared to the point.
		 */
		public LayoutParams(int w, int h, GeoPoint point, int alignment) {
			super(w, h);
			this.point = point;
			this.alignment = alignment;
		}

		/**
		 * @param w
		 *            See ViewGroup.LayoutParams
		 * @param h
		 *            See ViewGroup.LayoutParams
		 * @param x
		 *            Additional offset to the pixel position.
		 * @param y
		 *            Additional offset to the pixel position.
		 * @param alignment
		 *            Alignment of the view compared to the point.
		 */
		public LayoutParams(int w, int h, int x, int y, int alignment) {
			super(w, h);
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}

		/**
		 * @param w
		 *            See ViewGroup.LayoutParams
		 * @param h
		 *            See ViewGroup.LayoutParams
		 * @param point
		 *            Position to which this view should be fixed to.
		 * @param x
		 *            Additional offset to the pixel position of parameter
		 *            <code>point</code>.
		 * @param y
		 *            Additional offset to the pixel position of parameter
		 *            <code>point</code>.
		 * @param alignment
		 *            Alignment of the view compared to the point.
		 */
		public LayoutParams(int w, int h, GeoPoint point, int x, int y,
				int alignment) {
			super(w, h);
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(android.view.ViewGroup.LayoutParams source) {
			super(source);
		}

	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The state's pixel size is not changed here; it comes from the display in initState.
		Log.i("bb", "onSizeChanged --------------");
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

}
