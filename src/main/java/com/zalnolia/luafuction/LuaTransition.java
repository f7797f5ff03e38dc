/*
 * Exposes Android view animations to Lua scripts on the shared Component.LUASTATE: the constructor
 * registers this object as the global luatransition and defines a transition table whose methods
 * forward to it. setCurve and setRepeatCount store an interpolator and repeat count on the
 * Animation held by a Component, creating an EmpAnimation when none exists. rotate and alpha read
 * those settings back when they build their own animation, so the settings must come first. The
 * translate and scale methods start an animation and later rewrite the AbsoluteLayout parameters
 * on the UI thread, so the real position or size follows the motion.
 */
package com.zalnolia.luafuction;

import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ViewFlipper;

import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.animation.EmpAnimation;
import com.zalnolia.tools.animation.Rotate3dAnimation;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

public class LuaTransition {
	
	/**
	 * These are instance fields so Lua can read them through luatransition; the curve table built
	 * in the constructor maps its names to these values, and setCurve switches on them.
	 */
	public final int LINEAR=0;
	public final int EASE_IN=1;
	public final int EASE_OUT=2;
	public final int EASE_INOUT=3;
	
	public LuaTransition(){
		try {
			// Pushing this object and naming it luatransition must come before the Lua code below,
			// which refers to that global.
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luatransition");	
			// Lets scripts write curve.ease_in instead of the raw number that setCurve expects.
			Component.LUASTATE.LdoString("curve = {linear = luatransition.LINEAR, ease_in = luatransition.EASE_IN, ease_out = luatransition.EASE_OUT, ease_inout = luatransition.EASE_INOUT,};");
			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
			
			// Each transition method uses colon syntax, so its own self is the transition table,
			// and it calls the Java method with luatransition as self; translate, scaleX, scaleY,
			// matrix and pageTransition get no wrapper and are reachable only through
			// luatransition.
			String luatab = "";
			luatab += "transition = {}; ";
			luatab += "function transition:rotate(object,angle,axis,duration)  luatransition:rotate(object,angle,axis,duration); end;";
			luatab += "function transition:to(object,property,duration,cur) luatransition:to(object,property,duration,cur); end;";
			luatab += "function transition:setCurve(object,cu) luatransition:setCurve(object,cu); end;";
			luatab += "function transition:translateX(object,x,duration) luatransition:translateX(object,x,duration); end;";
			luatab += "function transition:translateY(object,y,duration) luatransition:translateY(object,y,duration); end;";
			luatab += "function transition:scale(object,x,y,duration) luatransition:scale(object,x,y,duration); end;";
			luatab += "function transition:alpha(object,alpha,duration) luatransition:alpha(object,alpha,duration); end;";
			luatab += "function transition:from(object,property) luatransition:from(object,property);  end;";
			luatab += "function transition:setStartListener(object,func)  luatransition:setStartListener(object,func); end;";
			luatab += "function transition:setStopListener(object,func) luatransition:setStopListener(object,func); end;";
			luatab += "function transition:setRepeatCount(object,time) luatransition:setRepeatCount(object,time); end;";
			Component.LUASTATE.LdoString(luatab);
		} catch (Exception e) {
			// A failure here is only printed, leaving the Lua side with whatever was defined
			// before the error.
			Utils.printException(e);
		}
	}
	/**
	 * Stores the count on the component's Animation so a later rotate copies it; any negative
	 * count becomes -1, which Animation treats as repeating forever, and 0 plays once. Arguments
	 * that are not a Component are ignored.
	 */
	public void setRepeatCount(Object component,int count){
		if(component instanceof Component){
			Animation animation= ((Component) component).getAnimation();
			if(animation==null){
				animation=new EmpAnimation();
			}
			if(count<0){
				animation.setRepeatCount(-1);
			}else{
				animation.setRepeatCount(count);
			}
			((Component) component).setAnimation(animation);
		}
	}
	/**
	 * 页面翻转
	 * @param oldpage 待翻转的页面
	 * @param newpage 翻转
	 * @param animation_style 翻转动画
	 */
	public void pageTransition(Component oldpage,Component newpage,Object animation_style){
		// Both views are detached from their current parents first, since Android refuses to add a
		// view that still has a parent.
		View oldV=oldpage.realView_;
		ViewGroup old_group=(ViewGroup) oldV.getParent();		
		if(old_group!=null){
			old_group.removeView(oldV);
		}
		View newV=newpage.realView_;
		old_group=(ViewGroup) newV.getParent();
		if(old_group!=null){
			old_group.removeView(newV);
		}
		// The flipper orders children by insertion, so oldV is index 0 and showNext brings in
		// newV; one Animation object serves as both the entering and the leaving animation.
		ViewFlipper vFlipper = new ViewFlipper(ConfigManager.currentView_);
		vFlipper.addView(oldV);
		vFlipper.addView(newV);
		vFlipper.setInAnimation((Animation)animation_style);
		vFlipper.setOutAnimation((Animation)animation_style);
		ConfigManager.currentView_.setContentView(vFlipper);		
		vFlipper.showNext();
	}
	
	/**
	 * The function is called when the animation running on the component's view ends, with the
	 * component as its only argument.
	 */
	public void setStopListener(Object component,final LuaObject func){
		// The listener goes on whichever Animation the component holds at this moment, so it must
		// be set after that animation is in place.
		final Object[] inputObjects = {component	};
		((Component) component).getAnimation().setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				try {
					func.call(inputObjects);
				} catch (LuaException e) {
					Utils.printException(e);
				}
			}
		});
	}
	/**
	 * Calls func straight away with the component as its one argument rather than waiting for an
	 * animation event; a Lua error is printed, not thrown.
	 */
	public void setStartListener(Object  component,LuaObject  func){
		Object[] inputObjects = {component};
		try {
			func.call(inputObjects);
		} catch (LuaException e) {
			Utils.printException(e);
		}
	}
	/**
	 * Reads a Lua table into parallel key and value string lists, then parses the values into a
	 * nine-element float array, the size of a 3x3 Matrix, and maps it through a new identity
	 * Matrix.
	 */
	public void matrix(Component component,LuaObject matrix){
		ArrayList alKey=new ArrayList(2);
		ArrayList alValue=new ArrayList(2);
		int extParam=0;
		// Stack walk: the table is pushed, nil seeds the iteration, and each next(-2) pops the
		// previous key and pushes the following key and value.
		matrix.push(); // 是table
		Component.LUASTATE.pushNil();
		while ( Component.LUASTATE.next( -2 ) != 0 ) {
			String key = "";
			// Numeric keys become strings such as "1.0" through Double.toString, string keys are
			// kept, and keys of any other type stay the empty string.
			if ( Component.LUASTATE.type( -2 ) == LuaState.LUA_TNUMBER.intValue() ) {
				Double d = Component.LUASTATE.toNumber(-2);
				key = Double.toString(d);
			}
			else if ( Component.LUASTATE.type( -2 ) == LuaState.LUA_TSTRING.intValue() ) {
				key =  Component.LUASTATE.toString(-2);
			}
			String value = "";
			if ( Component.LUASTATE.type( -1 ) == LuaState.LUA_TNUMBER.intValue() ) {
				Double d = Component.LUASTATE.toNumber(-1);
				value = Double.toString(d);
			}
			else if ( Component.LUASTATE.type( -1 ) == LuaState.LUA_TSTRING.intValue() ) {
				value =  Component.LUASTATE.toString(-1);
			}
			else if ( Component.LUASTATE.type( -1 ) == LuaState.LUA_TTABLE.intValue() ) {
				value = "";
				
			}
			alValue.add(value);
			alKey.add(key);
			// Only the value is popped, so the key stays on top for the next call to next.
			Component.LUASTATE.pop(1);
		}
		// When next returns 0 it has already popped the last key, so this pop removes the table
		// itself.
		Component.LUASTATE.pop(1);
		Matrix m = new Matrix();
			// extParam is the value count, raised to 9 when it is smaller; three values give 9.
			if(alValue.size()<9){
				extParam=9;
			}else{
				extParam=alValue.size();
			}
			float[] f = new float[9];
			for(int i=0;i<extParam;i++){
				String value=(String)alValue.get(i);
				float v = 0;
				if(value!=null){
					v = Float.valueOf((String)alValue.get(i));
				}
				f[i] = v;
			}
			m.mapPoints(f);
	}
	/**
	 * Builds a rotation from 0 to angle lasting period seconds (period 2 gives 2000 ms), copying
	 * the interpolator and repeat count left on the component's current Animation.
	 */
	public void rotate(Component component, float angle, String ax, int period){
		Animation animation= component.getAnimation();
		int repeat=0;
		if(animation!=null){
			repeat=animation.getRepeatCount();
		}
		// "z" in any case spins in the view plane around the centre (0.5 of its own width and
		// height); "y" uses Rotate3dAnimation with axis "y", and every other string takes the "x"
		// branch.
		if(ax.equalsIgnoreCase("z")){
		RotateAnimation rotate=new RotateAnimation(0,angle,Animation.RELATIVE_TO_SELF, 0.5f ,Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(period*1000);
		if(animation!=null){
			rotate.setInterpolator(animation.getInterpolator());
		}
		// A negative stored count is normalised to -1 so the rotation still repeats without end.
		if(repeat<0){
			rotate.setRepeatCount(-1);
		}else{
			rotate.setRepeatCount(repeat);
		}
		component.startAnimation(rotate);
		}else if(ax.equalsIgnoreCase("y")){
			Rotate3dAnimation rotate=new Rotate3dAnimation(0,angle,0,0,0,true,"y");
			rotate.setDuration(period*1000);
			if(animation!=null){
				rotate.setInterpolator(animation.getInterpolator());
			}
			if(repeat<0){
				rotate.setRepeatCount(-1);
			}else{
				rotate.setRepeatCount(repeat);
			}
			component.startAnimation(rotate);
		}else{
			Rotate3dAnimation rotate=new Rotate3dAnimation(0,angle,0,0,0,true,"x");
			rotate.setDuration(period*1000);
			if(animation!=null){
				rotate.setInterpolator(animation.getInterpolator());
			}
			if(repeat<0){
				rotate.setRepeatCount(-1);
			}else{
				rotate.setRepeatCount(repeat);
			}
			component.startAnimation(rotate);
		}
		
	}
	
	/**
	 * Fades from fully opaque (1.0) to alpha over period seconds, reusing the component's
	 * interpolator only when both its Animation and that interpolator exist; no repeat count is
	 * copied.
	 */
	public void alpha(Component component,float alpha,int period){
			AlphaAnimation aa=new AlphaAnimation(1.0f,alpha);
			aa.setDuration(period*1000);
			if(component.getAnimation()!=null&&component.getAnimation().getInterpolator()!=null){
				aa.setInterpolator(component.getAnimation().getInterpolator());
			}
			component.startAnimation(aa);
	}
	
	/**
	 * Scales only the vertical axis from 1 to y; no duration is set here.
	 */
	public void scaleY(Component component,float y){
		ScaleAnimation anim=new ScaleAnimation(1.0f,1.0f,1.0f,y);
		component.startAnimation(anim);
	}
	
	/**
	 * Horizontal counterpart of scaleY, also without a duration.
	 */
	public void scaleX(Component component,float x){
		
		ScaleAnimation anim=new ScaleAnimation( 1.0f, x, 1.0f, 1.0f);
		component.startAnimation(anim);		
	}
	
	/**
	 * Animates the scale to x and y around the absolute pixel pivot (1, 1), then resizes the real
	 * layout so the new size persists.
	 */
	public void scale(final Component component,final float x,final float y,int period){
		
		int time=period*1000;
		ScaleAnimation anim=new ScaleAnimation( 1.0f, x, 1.0f, y,1.0f,1.0f);
		anim.setDuration(time);
		component.startAnimation(anim);
		// The resize is scheduled at four fifths of the duration: period 1 gives time 1000 and
		// (1000<<2)/5 = 800 ms.
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				// A TimerTask runs on the timer's own thread, so the layout change is posted to
				// the UI thread, where view changes must happen.
				ConfigManager.currentView_.runOnUiThread(new Runnable(){
					public void run(){
						//动画结束后，改变窗口里面的真实大小
						AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams)component.getLayoutParams();	
						// Sizes are truncated to int: width 101 with x 0.5 gives 50.
						int wt=(int)(x*al.width);
						int ht=(int)(y*al.height);
						int dw=wt-al.width;
						int dh=ht-al.height;
						al.width= wt;
						al.height=ht;
						// The origin moves back by half the change in size; width
						// 100 with x 1.5 gives wt 150 and moves al.x left by 25.
						al.x=al.x-(dw>>1);
						// The shift rounds toward negative infinity when shrinking: height 100
						// with y 0.49 gives 49, dh -51 and -51>>1 = -26, so al.y moves down 26.
						al.y=al.y-(dh>>1);
						component.realView_.setLayoutParams(al);
					}
					});
				}
			},
			(time<<2)/5
		);
	}
	
	/**
	 * Moves the view by y, passed through Utils.getScaledValueY, over period seconds; at four
	 * fifths of the duration the layout y and the component's top_ advance by the same amount so
	 * the new position is kept.
	 */
	public void translateY(final Component component,int y,int period){
		int time=period*1000;
		final int ytemp=Utils.getScaledValueY(y);
		TranslateAnimation anim=new TranslateAnimation(0, 0, 0, ytemp);
		anim.setDuration(time);
		component.startAnimation(anim);
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				ConfigManager.currentView_.runOnUiThread(new Runnable(){
					public void run(){
						AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams)component.getLayoutParams();	
						al.y=al.y+ytemp;
						((Component)component).top_=al.y;
						component.realView_.setLayoutParams(al);
					}
					});
				}
			},
			(time<<2)/5
		);
	}
	
	/**
	 * Two-axis form of translateX and translateY: each offset is scaled separately, and left_ and
	 * top_ are both updated along with the layout x and y.
	 */
	public void translate(final Component component,int x,int y,int period){
		int time=period*1000;
		final int xtemp=Utils.getScaledValueX(x);
		final int ytemp=Utils.getScaledValueY(y);
		TranslateAnimation anim=new TranslateAnimation(0, xtemp, 0, ytemp);
		anim.setDuration(time);
		component.startAnimation(anim);
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				ConfigManager.currentView_.runOnUiThread(new Runnable(){
					public void run(){
						AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams)component.getLayoutParams();	
						al.x=al.x+xtemp;
						al.y=al.y+ytemp;
						((Component)component).left_=al.x;
						((Component)component).top_=al.y;
						component.realView_.setLayoutParams(al);
					}
					});
				}
			},
			(time<<2)/5
		);
	}
	/**
	 * Horizontal case: only the layout x and left_ change after the delay.
	 */
	public void translateX(final Component component,int x,int period){
		int time=period*1000;
		final int xtemp=Utils.getScaledValueX(x);
		TranslateAnimation anim=new TranslateAnimation(0, xtemp, 0, 0);
		anim.setDuration(time);
		component.startAnimation(anim);
		Timer timer = new Timer();
		timer.schedule(new TimerTask(){
			@Override
			public void run(){
				ConfigManager.currentView_.runOnUiThread(new Runnable(){
					public void run(){
						AbsoluteLayout.LayoutParams al = (AbsoluteLayout.LayoutParams)component.getLayoutParams();	
						al.x=al.x+(int)xtemp;
						((Component)component).left_=al.x;
						component.realView_.setLayoutParams(al);
					}
					});
				}
			},
			(time<<2)/5
		);
	}
	
	/**
	 * Parses curve's string form as an integer: 0 linear, 1 accelerate, 2 decelerate, 3 accelerate
	 * then decelerate. Any other number keeps the interpolator, but the animation is still stored,
	 * creating an EmpAnimation if the component had none.
	 */
	public void setCurve(Object component,Object curve){
		if(component instanceof Component){
			Animation animation= ((Component) component).getAnimation();
			if(animation==null){
				animation=new EmpAnimation();
			}
			int cu= Integer.parseInt(curve.toString());
			switch(cu){
			case LINEAR:{
				animation.setInterpolator(new LinearInterpolator());
				break;
			}
			case EASE_IN:{
				animation.setInterpolator(new AccelerateInterpolator());
				break;
			}
			case EASE_OUT:{
				animation.setInterpolator(new DecelerateInterpolator());
				break;
			}
			case EASE_INOUT:{
				animation.setInterpolator(new AccelerateDecelerateInterpolator());
				break;
			}
			}
			((Component) component).setAnimation(animation);
		}
	}
	
	/**
	 * Acts only when component is an EmpAnimation; time goes to setDuration as given, without the
	 * seconds-to-milliseconds conversion the other methods apply.
	 */
	public void to(Object component, LuaObject oldproperties, int time, String curve) {

		if (oldproperties.isTable()) {

			// When oldproperties is a table it is pushed here and again below, so two copies sit
			// on the stack during the walk.
			oldproperties.push();

		}
		if (component instanceof EmpAnimation) {
			
			ArrayList alKey = new ArrayList(2);
			ArrayList alValue = new ArrayList(2);
			oldproperties.push(); // 是table
			Component.LUASTATE.pushNil();
			while (Component.LUASTATE.next(-2) != 0) {
				String key = "";
				if (Component.LUASTATE.type(-2) == LuaState.LUA_TNUMBER.intValue()) {
					Double d = Component.LUASTATE.toNumber(-2);
					key = Double.toString(d);
				} else if (Component.LUASTATE.type(-2) == LuaState.LUA_TSTRING.intValue()) {
					key = Component.LUASTATE.toString(-2);
				}
				String value = "";
				if (Component.LUASTATE.type(-1) == LuaState.LUA_TNUMBER.intValue()) {
					Double d = Component.LUASTATE.toNumber(-1);
					value = Double.toString(d);
				} else if (Component.LUASTATE.type(-1) == LuaState.LUA_TSTRING.intValue()) {
					value = Component.LUASTATE.toString(-1);
				} else if (Component.LUASTATE.type(-1) == LuaState.LUA_TTABLE.intValue()) {
					value = "";
				}
				alValue.add(value);
				alKey.add(key);
				Component.LUASTATE.pop(1);
			}
			// Removes both pushed copies of the table once iteration has consumed the last key.
			Component.LUASTATE.pop(2);
			EmpAnimation tempAtemp= ((EmpAnimation) component);
			tempAtemp.setDuration(time);
			int le=alKey.size();
			// A fresh map replaces any earlier toHash_, so each call sets the full property list;
			// a numeric key 1 and a string key "1.0" map to the same entry, and the later one
			// wins.
			tempAtemp.toHash_=new HashMap<Object,String>();
			for (int j = 0; j < le; j++) {
				tempAtemp.toHash_.put(alKey.get(j),(String) alValue.get(j));
			}
			// Substrings are tested in order: "ease-inout" contains "ease-in", so the second test
			// excludes it and it reaches the last branch; a string matching none keeps the current
			// interpolator.
			if(curve.indexOf("linear")!=-1){
				tempAtemp.setInterpolator(new LinearInterpolator());
			}else if(curve.indexOf("ease-in")!=-1&&curve.indexOf("ease-inout")==-1){
				tempAtemp.setInterpolator(new AccelerateInterpolator());
			}else if(curve.indexOf("ease-out")!=-1){
				tempAtemp.setInterpolator(new DecelerateInterpolator());
			}else if(curve.indexOf("ease-inout")!=-1){
				tempAtemp.setInterpolator(new AccelerateDecelerateInterpolator());
			}
		}

	}

	/**
	 * Walks oldproperties with the same push, nil, next and pop pattern as matrix, leaving the Lua
	 * stack as it found it.
	 */
	public void from(Object component, LuaObject oldproperties) {
		
		ArrayList alKey = new ArrayList(2);
		ArrayList alValue = new ArrayList(2);

		oldproperties.push(); // 是table
		Component.LUASTATE.pushNil();
		while (Component.LUASTATE.next(-2) != 0) {
			String key = "";
			if (Component.LUASTATE.type(-2) == LuaState.LUA_TNUMBER.intValue()) {
				Double d = Component.LUASTATE.toNumber(-2);
				key = Double.toString(d);
			} else if (Component.LUASTATE.type(-2) == LuaState.LUA_TSTRING.intValue()) {
				key = Component.LUASTATE.toString(-2);
			}
			String value = "";
			if (Component.LUASTATE.type(-1) == LuaState.LUA_TNUMBER.intValue()) {
				Double d = Component.LUASTATE.toNumber(-1);
				value = Double.toString(d);
			} else if (Component.LUASTATE.type(-1) == LuaState.LUA_TSTRING.intValue()) {
				value = Component.LUASTATE.toString(-1);
			} else if (Component.LUASTATE.type(-1) == LuaState.LUA_TTABLE.intValue()) {
				value = "";
			}
			alValue.add(value);
			alKey.add(key);
			Component.LUASTATE.pop(1);
		}
		Component.LUASTATE.pop(1);

	}

}
