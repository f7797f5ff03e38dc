/*
 * Gives Lua one-shot and repeating callbacks through timer:startTimer and timer:stopTimer, backed
 * by java.util.Timer. Each startTimer cancels the Timer held in timer_ and returns a new one, so
 * only the latest schedule started through this object keeps running; stopTimer cancels whatever
 * Timer Lua passes back. Callbacks run on the Timer's own thread and call the Lua function with no
 * arguments.
 */
package com.zalnolia.luafuction;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

public class LuaTimer{
	private Timer timer_;
	
	public LuaTimer(){
		try {
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luatimer");
			String luahead = "timer={}";
			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT,0);
			Component.LUASTATE.LdoString(luahead.concat("function timer:startTimer(interval, circle, run) local a1 = luatimer:startTimer(interval, circle, run); return a1; end;")
					.concat("function timer:stopTimer(timer) luatimer:stopTimer(timer); end;"));
		} catch (LuaException e) {
			Utils.printException(e);
		}
	}
	
	public final Timer startTimer(float interval, Object circle, final Object run){
		if(timer_ != null)timer_.cancel();
		timer_ = null;
		timer_ = new Timer();
		// Repeats when circle is true or an Integer of 1 or more; any other value or type runs
		// once.
		boolean temp = false;
		if(circle instanceof Boolean){
			temp = (Boolean)circle;
		} else if (circle instanceof Integer){
			temp = (Integer)circle >= 1?true:false;
		}
		
		if(temp){ // 循环
			// Seconds become milliseconds, e.g. 0.5 gives 500; a result of 0 or less, such as an
			// interval under 0.001, makes scheduleAtFixedRate throw IllegalArgumentException.
			final long intervalTemp = (long)(interval*1000);
			// The repeating task starts immediately, with a delay of 0.
			timer_.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					setParamsToLuaFuction((LuaObject)run);
				}
			}, 0L, intervalTemp);
		}else{ // 单次
			timer_.schedule(new TimerTask() {
				public void run() {
					setParamsToLuaFuction((LuaObject)run);
				}
			}, (long)(interval*1000));
		}
		return timer_;
 	}

	public final void stopTimer(Object timerObj){
		try {
			if( timerObj != null && timerObj instanceof Timer){
				Timer t = (Timer)timerObj;
				t.cancel();
			}
		} catch (Exception e) {
			Utils.printException(e);
		}
	}
	
	protected void setParamsToLuaFuction(LuaObject luaFunction){
		// Values that are not functions are ignored, and errors raised by the call are logged.
		if (luaFunction.isFunction()){
			try {
				Object[] param = new Object[0];
				luaFunction.call( param, 0);
			} catch (LuaException e) {
				Utils.printException(e);
			}
		}
	}
}
