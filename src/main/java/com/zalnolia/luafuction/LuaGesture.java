/*
 * Bridges Android touch gestures on UI components to Lua callbacks. The constructor publishes the
 * instance as the Lua global luagesture and defines a Lua table gesture whose methods forward to
 * the Java setters. Each setter stores one Lua function per gesture kind. It then installs a touch
 * listener on the component's view and its descendants. That listener feeds a shared
 * GestureDetector, a shared ScaleGestureDetector or a hand-written two-finger rotation tracker,
 * whose callbacks build a Lua table of coordinates, direction, scale or angle and call the stored
 * function with it.
 */
package com.zalnolia.luafuction;

import android.content.pm.PackageManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

public class LuaGesture {

	/**
	 * One Lua function per gesture kind, shared by every view this instance has wired, so a later
	 * setter call replaces the callback for views wired earlier; null means that gesture is not
	 * reported.
	 */
	private LuaObject tapListener_;
	private LuaObject longTapListener_;
	private LuaObject dragListener_;
	private LuaObject swipeListener_;
	private LuaObject scaleListener_;
	private LuaObject rotationListen_;
	private boolean isSupportMultiTouch_;
	/**
	 * Angle in radians between the two pointers when the second finger went down; rotation reports
	 * are measured from it.
	 */
	private float oldrotation;
	/**
	 * Counts multi-pointer move events so that only every tenth one reaches the rotation callback.
	 */
	int istrac = 0;

	
	/**
	 * ConfigManager.currentView_ is the context for both detectors, and isSupportMultiTouch
	 * dereferences it, so it must be set before this class is constructed.
	 */
	private GestureDetector mGD_ = new GestureDetector(ConfigManager.currentView_, new SimpleOnGestureListener());
	private ScaleGestureDetector mSGD_ = new ScaleGestureDetector(ConfigManager.currentView_, new ScaleGestureListener());
	public LuaGesture() {
		isSupportMultiTouch_ = isSupportMultiTouch();
		try {
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luagesture");
			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
			// Colon syntax makes gesture the unused self of each Lua method, while luagesture:...
			// calls the Java method on this object; LdoString returns non-zero on failure and
			// leaves the error message on top of the Lua stack, which LcheckString(-1) reads
			// below.
			int ok = Component.LUASTATE.LdoString("gesture = {};"
					.concat("function gesture:setScaleListener(control, listener) luagesture:setScaleListener(control, listener); end;")
					.concat("function gesture:setDragListener(control, listener) luagesture:setDragListener(control,listener); end;")
					.concat("function gesture:setSwipeListener(control, listener) luagesture:setSwipeListener(control, listener); end;")
					.concat("function gesture:setRotationListener(control, listener) luagesture:setRotationListener(control, listener); end;")
					.concat("function gesture:setTapListener(control, listener) luagesture:setTapListener(control, listener); end;")
					.concat("function gesture:setLongTapListener(control, listener) luagesture:setLongTapListener(control, listener); end;"));
			if (ok > 0) {
				Utils.printOutToConsole("Lua Text has some errors:");
				Utils.printOutToConsole(Component.LUASTATE.LcheckString(-1));
			}
		} catch (LuaException e) {
			Utils.printException(e);
		}
	}
	public void setScaleListener(Component control, Object listener) {
			// A listener that is not a LuaObject leaves the previous callback in place, but the
			// views are still rewired.
			if(listener instanceof LuaObject){
				scaleListener_ = (LuaObject) listener;
			}
			// A view holds a single OnTouchListener, so wiring a view for scale stops it feeding
			// the GestureDetector, and the reverse; setRotationListener replaces it the same way.
			setViewListener(control,mSGD_);
	}
	public void setDragListener(Component control, Object listener) {
			if(listener instanceof LuaObject){
				dragListener_ = (LuaObject) listener;
			}
			setViewListener(control,mGD_);
	}

	public void setSwipeListener(Component control, Object listener) {
		if(listener instanceof LuaObject){
			swipeListener_ = (LuaObject) listener;
		}
		setViewListener(control,mGD_);
	}

	public void setRotationListener(Component control, Object listener) {
		if(listener instanceof LuaObject){
			rotationListen_ = (LuaObject) listener;
		}
		// Resetting the base angle means a move that arrives before any second-pointer down is
		// measured from zero.
		oldrotation=0;
		setRotation(control);
	}

	/**
	 * 
	 * @param control： The Object Gesture Listen Object Component
	 * @param listener：The Listen Object To Do Action
	 */
	public void setTapListener(Component control, Object listener) {
		if(listener instanceof LuaObject){
			tapListener_ = (LuaObject) listener;
		}
		setViewListener(control,mGD_);
	}
	
	/**
	 * Long Tap Listener
	 */
	public void setLongTapListener(Component control, Object listener) {
				if(listener instanceof LuaObject){
					longTapListener_ = (LuaObject) listener;
				}
				setViewListener(control,mGD_);
	}
	
	
	/**
	 * Walks the view tree depth-first; if getComponent returns null for a child, the null check
	 * ends the walk for that child's subtree.
	 */
	private void setViewListener(final Component c, final Object gestureDetector){
		if(c == null || gestureDetector == null)
			return;
		if(gestureDetector instanceof GestureDetector){
			c.realView_.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// onDown claims every touch, so the view still gets its own DOWN here.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						v.onTouchEvent(event);
					return ((GestureDetector)gestureDetector).onTouchEvent(event);
				}
			});
		}
		else if(gestureDetector instanceof ScaleGestureDetector){
			c.realView_.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return ((ScaleGestureDetector)gestureDetector).onTouchEvent(event);
				}
			});
		}
		if (c.realView_ instanceof ViewGroup) {
			int count = ((ViewGroup) c.realView_).getChildCount();
			for (int index = 0; index < count; index++) {
				setViewListener(c.getComponent(((ViewGroup) c.realView_).getChildAt(index)),
						gestureDetector);
			}
		}
	}

	/**
	 * Reports taps, long presses, drags and flings from the shared GestureDetector; each handler
	 * does nothing when its Lua callback is null.
	 */
	public class SimpleOnGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public void onLongPress(MotionEvent e) {
			if(longTapListener_ != null){
				try {
					// The table is created, held as a LuaObject and pushed again; each
					// setTable(-3) stores the key and value into it and pops both, and the final
					// pop(1) leaves the Lua stack as it was before the handler ran.
					Component.LUASTATE.newTable();
					LuaObject params = Component.LUASTATE.getLuaObject(-1);
					Component.LUASTATE.pop(1);
					params.push();
					Component.LUASTATE.pushObjectValue("x");
					// Raw coordinates are relative to the screen, unlike the view-local ones sent
					// for taps.
					Component.LUASTATE.pushNumber(e.getRawX());
					Component.LUASTATE.setTable(-3);
					Component.LUASTATE.pushObjectValue("y");
					Component.LUASTATE.pushNumber(e.getRawY());
					Component.LUASTATE.setTable(-3);
					Component.LUASTATE.pop(1);
					longTapListener_.call(new Object[]{ params });					
				} catch (LuaException e1) {
					Utils.printException(e1);
				}
				super.onLongPress(e);
			}

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			boolean value = false;
			if(dragListener_ != null){
				try {
					Component.LUASTATE.newTable();
					LuaObject params = Component.LUASTATE.getLuaObject(-1);
					Component.LUASTATE.pop(1);
					params.push();
					Component.LUASTATE.pushObjectValue("x");
					// Android gives distance as previous minus current position, so negating makes
					// the values follow the finger: moving 5 px right gives distanceX -5 and x =
					// 5.
					Component.LUASTATE.pushNumber(-distanceX);
					Component.LUASTATE.setTable(-3);
					Component.LUASTATE.pushObjectValue("y");
					Component.LUASTATE.pushNumber(-distanceY);
					Component.LUASTATE.setTable(-3);
					Component.LUASTATE.pop(1);
					dragListener_.call(new Object[]{params});
				} catch (LuaException e) {
					Utils.printException(e);
				}
				value = super.onScroll(e1, e2, distanceX, distanceY);
			}
			return value;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (swipeListener_ != null) {
				// Only the start and end positions decide the direction; velocity is not used.
				setViewGestureOrientation(e1, e2);
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			boolean value = false;
			if(tapListener_ != null){
				try {
					Component.LUASTATE.newTable();
					LuaObject params = Component.LUASTATE.getLuaObject(-1);
					Component.LUASTATE.pop(1);
					params.push();
					Component.LUASTATE.pushObjectValue("x");
					Component.LUASTATE.pushNumber(e.getX());
					Component.LUASTATE.setTable(-3);
					Component.LUASTATE.pushObjectValue("y");
					Component.LUASTATE.pushNumber(e.getY());
					Component.LUASTATE.setTable(-3);
					Component.LUASTATE.pushObjectValue("tag");
					// Tag 2 marks a double tap and tag 1 a single tap; the first tap of a double
					// tap is also reported through onSingleTapUp with tag 1.
					Component.LUASTATE.pushObjectValue(2);
					Component.LUASTATE.setTable(-3);
					Component.LUASTATE.pop(1);
					tapListener_.call(new Object[]{params});
				} catch (LuaException e1) {
					Utils.printException(e1);
				}
				value  = super.onDoubleTap(e);
			}
			return value;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			boolean value = false;
			if(tapListener_ != null){
				try {
					Component.LUASTATE.newTable();
					LuaObject params = Component.LUASTATE.getLuaObject(-1);
					Component.LUASTATE.pop(1);
					params.push();
					Component.LUASTATE.pushObjectValue("x");
					Component.LUASTATE.pushNumber(e.getX());
					Component.LUASTATE.setTable(-3);
					Component.LUASTATE.pushObjectValue("y");
					Component.LUASTATE.pushNumber(e.getY());
					Component.LUASTATE.setTable(-3);
					Component.LUASTATE.pushObjectValue("tag");
					Component.LUASTATE.pushObjectValue(1);
					Component.LUASTATE.setTable(-3);
					Component.LUASTATE.pop(1);
					tapListener_.call(new Object[]{params});
				} catch (LuaException e1) {
					Utils.printException(e1);
				}
				value = super.onSingleTapUp(e);
			}
			return value;
		}
		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		/**
		 * Returning true makes the touch listener consume ACTION_DOWN, so the view keeps receiving
		 * the move and up events that the other callbacks need.
		 */
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}
	}
	public class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener{

		/**
		 * Returning false keeps the detector from resetting its reference span, so the factor read
		 * in onScaleEnd covers the whole pinch: fingers going from 100 px to 200 px apart give
		 * 2.0.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return false;
		}

		/**
		 * Returning true lets the detector go on to onScale and onScaleEnd for this pinch.
		 */
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
				float fscale =  detector.getScaleFactor();
				if(scaleListener_ != null && fscale != 0){
					try {
						Component.LUASTATE.newTable();
						LuaObject params = Component.LUASTATE.getLuaObject(-1);
						Component.LUASTATE.pop(1);
						params.push();
						Component.LUASTATE.pushObjectValue("scale");
						Component.LUASTATE.pushObjectValue(fscale);
						Component.LUASTATE.setTable(-3);
						Component.LUASTATE.pop(1);
						scaleListener_.call(new Object[]{params});				
					} catch (LuaException e) {
						Utils.printException(e);
					}
				}
			
		}
		
	}
	
	/**
	 * Installs the two-finger rotation touch listener on the component and all its children.
	 */
	private void setRotation(final Component c){
		if(c == null )
			return;
		// This listener always consumes the event, so the view gets no ordinary touch handling,
		// and on devices without multi-touch it does nothing else.
		c.realView_.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(isSupportMultiTouch_){
					switch (event.getAction() & MotionEvent.ACTION_MASK) {	
					// The base angle is taken from the first two pointers whenever another finger
					// lands.
					case MotionEvent.ACTION_POINTER_DOWN:							
							if(rotationListen_ != null){
								oldrotation = getViewRotation(event.getX(0), event.getY(0),
											 event.getX(1), event.getY(1));
							}
						break;
					case MotionEvent.ACTION_MOVE:
						if(rotationListen_ != null && event.getPointerCount() > 1){
							setViewRotation(event);
						}
						break;
					}
				}
				return true;
			}
		});
		if (c.realView_ instanceof ViewGroup) {
			int count = ((ViewGroup) c.realView_).getChildCount();
			for (int index = 0; index < count; index++) {
				setRotation(c.getComponent(((ViewGroup) c.realView_).getChildAt(index)));
			}
		}
	}
	
	private void setViewGestureOrientation(MotionEvent e1, MotionEvent e2) {
		if(swipeListener_ == null)
			return;
		String orientation = null;
			float distatancex = e2.getX() - e1.getX();
			float distatancey = e2.getY() - e1.getY();
			// Minimum travel in pixels along the dominant axis; shorter flings report nothing.
			final float MAC_ERROR = 10;
			float absdistacex = Math.abs(distatancex);
			float absdistacey = Math.abs(distatancey);
			// Ties go to the horizontal axis. Example: dx = 30, dy = -12 gives right; dx = 5, dy =
			// 3 gives nothing because 5 does not exceed the threshold.
			if(absdistacex >= absdistacey){	
				if(distatancex > MAC_ERROR || distatancex < -MAC_ERROR){
						if(distatancex > 0)
							orientation = "right";
						else if(distatancex <=0)
							orientation = "left";				
					}
			}
			else{
				if(distatancey > MAC_ERROR || distatancey < -MAC_ERROR){
						if(distatancey > 0)
							orientation = "down";
						else if(distatancey <= 0)
							orientation = "up";
					}			
			}
			if(orientation != null){
				try {
					Component.LUASTATE.newTable();
					LuaObject params = Component.LUASTATE.getLuaObject(-1);
					Component.LUASTATE.pop(1);
					params.push();
					Component.LUASTATE.pushObjectValue("direction");
					Component.LUASTATE.pushObjectValue(orientation);
					Component.LUASTATE.setTable(-3);
					Component.LUASTATE.pop(1);
					swipeListener_.call(new Object[]{params});					
				} catch (LuaException e) {
					Utils.printException(e);
				}
			}		
	}
	
	private void setViewRotation(MotionEvent event){
		istrac = istrac + 1;
		// Nothing in this class resets the counter between gestures, so the first report of a new
		// gesture can come after fewer than ten moves.
		if(rotationListen_ != null && istrac >= 10 ){
			istrac = 0;
			try {
				float nowRotation = getViewRotation(event.getX(0), event.getY(0),event.getX(1), event.getY(1));
				// The value is the total turn since the second finger went down, not since the
				// last report, because oldrotation is not updated here.
				float newrotation = nowRotation - oldrotation;
				Component.LUASTATE.newTable();
				LuaObject params = Component.LUASTATE.getLuaObject(-1);
				Component.LUASTATE.pop(1);
				params.push();
				Component.LUASTATE.pushObjectValue("rotation");
				Component.LUASTATE.pushObjectValue(newrotation);
				Component.LUASTATE.setTable(-3);
				Component.LUASTATE.pop(1);
				rotationListen_.call(new Object[]{params});
			} catch (Exception e) {
				Utils.printException(e);
			}
		}
	}
	
	/**
	 * Returns the angle in radians of the vector from pointer 1 to pointer 2, in the range -π to π
	 * with y pointing down. Example: (0,0) to (10,0) gives acos(1) = 0; (0,0) to (0,10) gives π/2;
	 * (0,0) to (0,-10) gives -π/2.
	 */
	private float getViewRotation(float px1, float py1, float px2, float py2) {
		float x = px2 - px1;
		float y = py2 - py1;
		float juli = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
		float norm_x = x / juli;
		float cos_ = (float) Math.acos(norm_x);
		// acos alone yields only 0 to π, so the sign tells whether pointer 2 lies above pointer 1
		// on screen.
		if (py2 < py1) {
			cos_ = -cos_;
		}
		return cos_;
	}
	
	/**
	 * Either the distinct-pointer feature or the basic multi-touch feature is enough to enable
	 * rotation tracking.
	 */
	private boolean isSupportMultiTouch(){
		PackageManager pm = ConfigManager.currentView_.getPackageManager();
		boolean distinct = pm
				.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
		boolean multiTouch = distinct || pm
				.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
		if (distinct || multiTouch)
			return true;
		return false;
	}
}
