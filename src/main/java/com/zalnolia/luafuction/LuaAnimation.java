/*
 * Exposes Android frame animations (AnimationDrawable) and view animations (Animation) to Lua
 * scripts. It registers this object as the global luaanimation and defines an animation table
 * whose functions forward to it. A script usually calls newFrames to record frame image names,
 * setDuration to turn those names into timed bitmap frames, setFrame for position and size, add to
 * attach the animation to a Component, then setRepeatCount, play and stop. Position, size, frame
 * names and the start and stop listeners live in instance fields shared by every animation, so
 * each call uses whatever the latest setFrame, newFrames or set*Listener stored.
 */
package com.zalnolia.luafuction;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;

import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.animation.EmpAnimation;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPLayout;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

public class LuaAnimation {

    /**
     * Curve codes read by setCurve: 0 linear, 1 accelerate, 2 decelerate, 3 accelerate then
     * decelerate. Because these are finals with constant initializers they can serve as switch
     * case labels.
     */
    public final int                          LINEAR                  = 0;
    public final int                          EASE_IN                 = 1;
    public final int                          EASE_OUT                = 2;
    public final int                          EASE_INOUT              = 3;
    /**
     * Maps each frame animation added under an LPLayout parent to the wrapper LPLayout made for
     * it, so removeAnimation can detach that wrapper later.
     */
    private Hashtable<Object, Component> mParasitic = new Hashtable<Object, Component>();
    /**
     * Last position and size from setFrame, in scaled pixels once setFrame finishes; add reads
     * them, so they apply to whichever animation is added next.
     */
    private float                             mLocationX              = 0f;
    private float                             mLocationY              = 0f;
    private float                             mLocationW              = 0f;
    private float                             mLocationH              = 0f;
    /**
     * Frame image names from the latest newFrames call, in Lua iteration order; setDuration turns
     * each entry into one frame.
     */
    private ArrayList alValue_;
    /**
     * A single start slot and a single stop slot are shared by all animations; each is set to null
     * after it fires, so a script must set it again before the next play or stop.
     */
    private LuaObject startListener_ = null;
    private LuaObject stopListener_  = null;
    /**
     * Maps a repeating AnimationDrawable to the Handler holding its pending restart or removal.
     */
    private Hashtable<Object, Handler> mRepeatHandlers = new Hashtable<Object, Handler>();

    /**
     * Errors while registering the global or running the Lua wrapper definitions are printed, not
     * thrown, so the object is still constructed.
     */
    public LuaAnimation() {
        try {
            Component.LUASTATE.pushObjectValue(this);
            Component.LUASTATE.setGlobal("luaanimation");
            // A full Lua garbage collection runs before the wrapper table is defined.
            Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
            Component.LUASTATE.LdoString("animation = {}; "
                            .concat("function animation:newFrames(table)   local a1 = luaanimation:newFrames(table); return a1; end;")
                            .concat("function animation:setDuration(object,duration) luaanimation:setDuration(object,duration); end;")
                            .concat("function animation:play(repeatCount) luaanimation:play(repeatCount); end;")
                            .concat("function animation:stop(object) luaanimation:stop(object); end;")
                            .concat("function animation:setStartListener(object,func) luaanimation:setStartListener(object,func); end;")
                            .concat("function animation:setStopListener(object,func) luaanimation:setStopListener(object,func); end;")
                            .concat("function animation:setRepeatCount(object,repeatCount) luaanimation:setRepeatCount(object,repeatCount); end;")
                            .concat("function animation:new(func) local a1 = luaanimation:newAnimation(func); return a1; end;")
                            .concat("function animation:setFrame(object,frame) luaanimation:setFrame(object,frame); end;")
                            .concat("function animation:add(object,superView) luaanimation:add(object,superView); end;")
                            .concat("function animation:setCurve(object,curve) luaanimation:setCurve(object,curve); end;")
            );
        } catch (Exception e) {
            Utils.printException(e);
        }
    }

    /**
     * set the animation's position and size
     *
     * @param anim    animation object
     * @param posSize table with x, y, width and height
     */
    public void setFrame(Object anim, LuaObject posSize) {
        // Only entries whose value is a String are parsed. x and y are scaled at once, while width
        // and height stay raw until after the loop because a square frame is scaled differently.
        if (anim != null && (anim instanceof AnimationDrawable || anim instanceof Animation) && posSize != null && posSize.isTable()) {
            HashMap map = Utils.getTableValue(posSize);
            Iterator it =  map.keySet().iterator();
            String key;
            String value;
            while(it.hasNext()){
                key = (String) it.next();
                key = key.trim();
                if (map.get(key) instanceof String) {
                    value = (String) map.get(key);
                    float f = Float.valueOf(value.trim());
                if (key.equalsIgnoreCase("x")) {
                    mLocationX = Utils.getScaledValueX(f);
                } else if (key.equalsIgnoreCase("y")) {
                    mLocationY = Utils.getScaledValueY(f);
                } else if (key.equalsIgnoreCase("width")) {
                    mLocationW = f;
                } else if (key.equalsIgnoreCase("height")) {
                    mLocationH = f;
                }
            }
            }
            // Equal width and height keep the frame square by scaling both by the factor for the
            // screen's shorter side. For example, 50 by 50 on a portrait screen uses
            // getScaledValueX for both; unequal sizes scale width by X and height by Y.
            if (mLocationW == mLocationH) {
                if (Component.SCREENWIDTH < Component.SCREENHEIGHT) {
                    mLocationW = Utils.getScaledValueX(mLocationW);
                } else {
                    mLocationW = Utils.getScaledValueY(mLocationW);
                }
                mLocationH = mLocationW;
            } else {
                mLocationW = Utils.getScaledValueX(mLocationW);
                mLocationH = Utils.getScaledValueY(mLocationH);
            }
            // Only a view Animation gets these bounds now; a frame animation picks them up in add.
            if (anim instanceof Animation) {
                Animation a = (Animation) anim;
                a.initialize((int) mLocationX, (int) mLocationY, (int) mLocationW, (int) mLocationH);
            }
        } else {
            // Reports to Lua that argument 1 should be userdata and argument 2 a table.
            int[] paramIdxAry = {1, 2};
            String[] paramTypeAry = {"userdata", "table"};
            LuaUtility.handleLuaError("animation:setFrame", paramIdxAry, paramTypeAry);
        }
    }

    /**
     * set the function to listen the animation stop
     *
     * @param animation animation object
     * @param func      function
     */
    public void setStopListener(Object animation, LuaObject func) {
        // The animation argument is not consulted; the function becomes the one stop listener for
        // whichever animation next stops or ends.
        if (func != null && func.isFunction()) {
            stopListener_ = func;
        } else {
            int[] paramIdxAry = {2};
            String[] paramTypeAry = {"function"};
            LuaUtility.handleLuaError("animation:setStopListener", paramIdxAry, paramTypeAry);
        }
    }

    /**
     * create animation object
     *
     * @param animation LuaObject
     * @return new animation
     */
    public Object newAnimation(LuaObject animation) {
        // The listener bridge is attached before the Lua function runs. The function is called
        // with no arguments, and the new animation is returned even if that call fails or the
        // argument is not a function.
        EmpAnimation anim = new EmpAnimation();
        setAnimListener(anim);
        if (animation != null && animation.isFunction()) {
            try {
                animation.call(null);
            } catch (LuaException e) {
                Utils.printException(e);
            }
        } else {
            int[] paramIdxAry = {1};
            String[] paramTypeAry = {"function"};
            LuaUtility.handleLuaError("animation:newAnimation", paramIdxAry, paramTypeAry);
        }
        return anim;
    }

    /**
     * set the function to listen the animation play
     *
     * @param animation animation object
     * @param func      function
     */
    public void setStartListener(Object animation, LuaObject func) {
        if (func != null && func.isFunction()) {
            startListener_ = func;
        } else {
            int[] paramIdxAry = {2};
            String[] paramTypeAry = {"function"};
            LuaUtility.handleLuaError("animation:setStartListener", paramIdxAry, paramTypeAry);
        }
    }

    public void setCurve(Object animation, Object curve) {
        if (animation != null && (animation instanceof AnimationDrawable || animation instanceof Animation)) {
            // The curve is checked by parsing its string form as an int. For example, "1" passes
            // and picks AccelerateInterpolator, while a null curve throws inside the try and is
            // reported as a number error.
            boolean isNumber = true;
            try {
                Integer.parseInt(curve.toString());
            } catch (Exception e) {
                isNumber = false;
                int[] paramIdxAry = {2};
                String[] paramTypeAry = {"number"};
                LuaUtility.handleLuaError("animation:setCurve", paramIdxAry, paramTypeAry);
            }
            if (isNumber) {
                // A frame animation passes validation, but an interpolator is set only on a view
                // Animation; numbers outside 0 to 3 leave it unchanged.
                if (animation instanceof Animation) {
                    Animation animat = (Animation) animation;
                    int mode = Integer.parseInt(curve.toString());
                    switch (mode) {
                        case LINEAR:
                            animat.setInterpolator(new LinearInterpolator());
                            break;
                        case EASE_IN:
                            animat.setInterpolator(new AccelerateInterpolator());
                            break;
                        case EASE_OUT:
                            animat.setInterpolator(new DecelerateInterpolator());
                            break;
                        case EASE_INOUT:
                            animat.setInterpolator(new AccelerateDecelerateInterpolator());
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            int[] paramIdxAry = {1};
            String[] paramTypeAry = {"userdata"};
            LuaUtility.handleLuaError("animation:setCurve", paramIdxAry, paramTypeAry);
        }
    }


    public void add(Object animation, Component superView) {
        if (animation != null && (animation instanceof AnimationDrawable || animation instanceof Animation) && superView != null) {
            // Under an LPLayout parent, the drawable becomes the background of a new LPLayout
            // child placed at the last setFrame bounds. That child is recorded both in mParasitic
            // and in the parent's animation child list so it can be removed later.
            if (animation instanceof AnimationDrawable) {
                if (superView instanceof LPLayout) {
                    AbsoluteLayout.LayoutParams l = new AbsoluteLayout.LayoutParams((int) mLocationW,
                            (int) mLocationH, (int) mLocationX, (int) mLocationY);
                    LPLayout vp = new LPLayout();
                    vp.initRealView(superView.getActivity(), "");
                    vp.setLayoutParams(l);
                    vp.setBackgroundDrawable((AnimationDrawable) animation);
                    superView.addView(vp);
                    vp.setParent(superView);
                    mParasitic.put(animation, vp);
                    //remember add this to the animationChildList
                    if(superView.animationChildrenList_ == null){
                        superView.animationChildrenList_ = new ArrayList<Component>();
                    }
                    superView.animationChildrenList_.add(vp);
                } else {
                    // Under any other parent, the drawable replaces the parent's own background
                    // and no wrapper is tracked, so removeAnimation only fires the stop listener.
                    superView.setDrawBorder_(false);
                    superView.setBackgroundDrawable((AnimationDrawable) animation);
                }
            } else if (animation instanceof Animation) {
                // Attaching does not start it; play starts it.
                superView.setAnimation((android.view.animation.Animation) animation);
            }
        } else {
            int[] paramIdxAry = {1, 2};
            String[] paramTypeAry = {"userdata", "Component"};
            LuaUtility.handleLuaError("animation:add", paramIdxAry, paramTypeAry);
        }
    }

    /**
     * This is the shared end step for stop and for the repeat timers. It detaches the wrapper view
     * if it still has a parent, forgets the mapping, then calls the stop listener with the
     * animation and clears the listener even when none was set.
     */
    private void removeAnimation(Object anim) {
        Component view = mParasitic.get(anim);
        if (view != null) {
            if (view.parentComponent_ != null) {
                Component parent = view.parentComponent_;
                parent.removeView(view);
                //erase the animationChildList
                parent.animationChildrenList_.clear();
                mParasitic.remove(anim);
            }
        }
        try {
            if (stopListener_ != null && stopListener_.isFunction()) {
                stopListener_.call(new Object[] { anim });
            }
        } catch (LuaException e) {
            Utils.printException(e);
        }
        stopListener_ = null;
    }

    /**
     * stop the animation
     *
     * @param anim animation object
     */
    public void stop(Object anim) {
        if (anim != null && (anim instanceof AnimationDrawable || anim instanceof Animation)) {
            // For a frame animation, the pending repeat or removal Handler is also cancelled, so a
            // queued callback cannot restart it after the stop.
            if (anim instanceof AnimationDrawable) {
                ((AnimationDrawable) anim).stop();
                Handler repeatHandler = mRepeatHandlers.remove(anim);
                if (repeatHandler != null) {
                    repeatHandler.removeCallbacksAndMessages(null);
                }
            } else if (anim instanceof Animation) {
                ((Animation) anim).cancel();
            }
            // Runs in both branches, so stopping always fires and then clears the stop listener.
            removeAnimation(anim);
        } else {
            int[] paramIdxAry = {1};
            String[] paramTypeAry = {"userdata"};
            LuaUtility.handleLuaError("animation:stop", paramIdxAry, paramTypeAry);
        }
    }

    /**
     * set animation repeat count
     *
     * @param anim        animation object
     * @param repeatCount repeat count
     */
    public void setRepeatCount(Object anim, int repeatCount) {
        if (anim != null && (anim instanceof AnimationDrawable || anim instanceof Animation)) {
            if (anim instanceof AnimationDrawable) {
                final AnimationDrawable ad = (AnimationDrawable) anim;
                // One cycle lasts the sum of the frame durations; for example, 4 frames of 250 ms
                // give 1000 ms, and this becomes the timer delay below.
                int duration = 0;
                for (int i = 0; i < ad.getNumberOfFrames(); i++) {
                    duration += ad.getDuration(i);
                }
                // A negative count loops forever with no timer, so only stop ends it.
                if (repeatCount < 0) {
                    ad.setOneShot(false);
                    return;
                } else if (repeatCount <= 1) {
                    // A count of 0 or 1 plays once; after one cycle removeAnimation runs. new
                    // Handler() binds to the calling thread's Looper, so this must run on a thread
                    // that has one.
                    ad.setOneShot(true);
                    Handler handler = new Handler();
                    final Object animation = ad;
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            removeAnimation(animation);
                        }
                    }, duration);
                } else {
                    // Timing starts here, not at play, so the cycles line up only if play follows
                    // right away.
                    repeatAnimation(ad, repeatCount, duration);
                }
            } else if (anim instanceof Animation) {
                // Android's repeat count counts extra runs, so a script count n becomes n-1: 3
                // gives 2 (three runs in all), 0 or 1 gives 0, and a negative count gives
                // INFINITE.
                if (repeatCount < 0) {
                    ((Animation) anim).setRepeatCount(Animation.INFINITE);
                } else {
                    if ((repeatCount - 1) < 0) {
                        repeatCount = 0;
                    } else {
                        repeatCount = repeatCount - 1;
                    }
                    ((Animation) anim).setRepeatCount(repeatCount);
                }
            }
        } else {
            int[] paramIdxAry = {1};
            String[] paramTypeAry = {"userdata"};
            LuaUtility.handleLuaError("animation:setRepeatCount", paramIdxAry, paramTypeAry);
        }
    }

    /**
     * Each step waits one cycle (delay), restarts the drawable and recurses with one fewer repeat;
     * at 1 it waits a final cycle and then removes the animation. With 3 and 1000 ms, it restarts
     * at 1000 and 2000 and removes at 3000. mRepeatHandlers always holds the Handler of the
     * pending step so stop can cancel it.
     */
    private void repeatAnimation(final AnimationDrawable animation, final int repeatNumber,
            final int delay) {
        if (repeatNumber <= 1) {
            Handler handler = new Handler();
            mRepeatHandlers.put(animation, handler);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The entry is dropped before removal so stop finds no stale Handler
                    // afterwards.
                    mRepeatHandlers.remove(animation);
                    removeAnimation(animation);
                }
            }, delay);
        } else {
            Handler handler = new Handler();
            mRepeatHandlers.put(animation, handler);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // AnimationDrawable.start does nothing while running, so stop first resets it
                    // to frame 0.
                    animation.stop();
                    animation.start();
                    repeatAnimation(animation, repeatNumber - 1, delay);
                }
            }, delay);
        }
    }

    /**
     * Set the animation's frame duration
     *
     * @param anim         animation object
     * @param userDuration total duration
     */
    public void setDuration(Object anim, int userDuration) {
        // A zero duration is rejected. For frames, userDuration is multiplied by 1000 and split
        // evenly with integer division; for example, 2 over 3 names gives 666 ms per frame. A view
        // Animation receives the value unchanged.
        if (anim != null && (anim instanceof AnimationDrawable || anim instanceof Animation) && userDuration != 0) {
            if (anim instanceof AnimationDrawable) {
                AnimationDrawable ad = (AnimationDrawable) anim;
                if (alValue_ != null && !alValue_.isEmpty()) {
                    int numbers = alValue_.size();
                    int averageDuration = ((userDuration * 1000) / numbers);
                    if (ad.getNumberOfFrames() > 0) {
                        ad = new AnimationDrawable();
                    }
                    for (int i = 0; i < numbers; i++) {
                        String name = (String) alValue_.get(i);
                        name = name.trim();
                        // Looks up the bitmap in resources first. In development mode it falls
                        // back to reading the named file from the server and caching it under
                        // temp-resources/.
                        Bitmap bitmap = Utils.getBitmapFromResources(ConfigManager.currentView_, name);
                        if (bitmap == null && Utils.isDevelopmentMode()) {
                            byte[] buffer = Utils.readServerFile(name);
                            if (buffer != null) {
                                bitmap = Utils.getBitmap(buffer);
                                Utils.saveFile("temp-resources/" + name, buffer);
                            }
                        }
                        // A missing bitmap is logged with its 1-based position, and the frame is
                        // still added, so the frame count always equals the number of names.
                        if (bitmap == null) {
                            Utils.printOutToConsole("animation get bimap fail...now:"
                                    + (i + 1));
                        }
                        ad.addFrame(new BitmapDrawable(bitmap), averageDuration);
                    }
                }
            } else if (anim instanceof Animation) {
                ((Animation) anim).setDuration(userDuration);
            }
        } else {
            int[] paramIdxAry = {1, 2};
            String[] paramTypeAry = {"userdata", "int"};
            LuaUtility.handleLuaError("animation:setDuration", paramIdxAry, paramTypeAry);
        }
    }

    /**
     * start the animation
     *
     * @param anim animation object
     */
    public void play(Object anim) {
        if (anim != null && (anim instanceof AnimationDrawable || anim instanceof Animation)) {
            if (anim instanceof AnimationDrawable) {
                // For a frame animation, the start listener is called here, before start, and then
                // cleared. A view Animation reports its start through the listener set in
                // setAnimListener, which is attached only to animations from newAnimation.
                try {
                    if (startListener_ != null && startListener_.isFunction()) {
                        startListener_.call(new Object[] { anim });
                    }
                } catch (LuaException e) {
                    Utils.printException(e);
                }
                startListener_ = null;
                ((AnimationDrawable) anim).start();
            } else if (anim instanceof Animation) {
                ((Animation) anim).start();
            }
        } else {
            int[] paramIdxAry = {1};
            String[] paramTypeAry = {"userdata"};
            LuaUtility.handleLuaError("animation:play", paramIdxAry, paramTypeAry);
        }
    }

    /**
     * create new frames
     *
     * @param fameTable frame table
     * @return empty frame animation
     */
    public Object newFrames(LuaObject fameTable) {
        AnimationDrawable ad = null;
        // Walks the Lua table with next: the table is pushed, then nil as the first key. Each next
        // pushes a key and value, the value at -1 is read, and popping it leaves the key for the
        // following step. Numbers become Double strings (3 becomes "3.0"), strings are kept, and
        // any other type adds an empty string. Each call replaces alValue_, and the returned
        // drawable has no frames until setDuration runs.
        if (fameTable != null && fameTable.isTable()) {
            String pValue = "";
            fameTable.push();
            Component.LUASTATE.pushNil();
            alValue_ = new ArrayList(2);
            while (Component.LUASTATE.next(-2) != 0) {
                /*-- key,value */
                pValue = "";
                if (Component.LUASTATE.type(-1) == LuaState.LUA_TNUMBER.intValue()) {
                    pValue = Double.toString(Component.LUASTATE.toNumber(-1));
                } else if (Component.LUASTATE.type(-1) == LuaState.LUA_TSTRING.intValue()) {
                    pValue = Component.LUASTATE.toString(-1);
                } else if (Component.LUASTATE.type(-1) == LuaState.LUA_TTABLE.intValue()) {
                }
                alValue_.add(pValue);
                Component.LUASTATE.pop(1);
            }
            // Removes the table; next() already popped the last key when it returned 0.
            Component.LUASTATE.pop(1);
            ad = new AnimationDrawable();
        } else {
            int[] paramIdxAry = {1};
            String[] paramTypeAry = {"table"};
            LuaUtility.handleLuaError("animation:newFrames", paramIdxAry, paramTypeAry);
        }
        // This is null when the argument was not a table.
        return ad;
    }

    /**
     * Bridges Android's animation callbacks to the shared Lua listeners, passing the animation and
     * clearing each listener after its first call; repeats are not reported.
     */
    private void setAnimListener(Animation anim) {
        if (anim != null) {
            final Animation tmpAnim = anim;
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    try {
                        if (startListener_ != null && startListener_.isFunction()) {
                            startListener_.call(new Object[] { tmpAnim });
                        }
                    } catch (LuaException e) {
                        Utils.printException(e);
                    }
                    startListener_ = null;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        if (stopListener_ != null && stopListener_.isFunction()) {
                            stopListener_.call(new Object[] { tmpAnim });
                        }
                    } catch (LuaException e) {
                        Utils.printException(e);
                    }
                    stopListener_ = null;
                }
            });
        }
    }
}
