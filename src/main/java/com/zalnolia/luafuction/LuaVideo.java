/*
 * Plays a video from the app's assets in a full-screen dialog for Lua scripts, registering itself
 * as the global luavideo with a video table of wrappers. load builds a SurfaceView inside a Dialog
 * and a MediaPlayer bound to the asset, and returns the player as a handle. play shows the dialog,
 * which creates the surface; surfaceCreated then sets the display and prepares asynchronously, and
 * onPrepared starts playback. The handle methods act on the player passed in, while the surface
 * callbacks act on the field mediaPlayer_, which load and play both set. Dismissing the dialog
 * releases whichever player that field holds.
 */
package com.zalnolia.luafuction;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.R;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.io.IOException;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

/**
 * 使用 MediaPlayer + SurfaceView实现视频播放。
 *
 */
public class LuaVideo implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {

    private AssetFileDescriptor afd_;
    private MediaPlayer mediaPlayer_;
    private SurfaceHolder holder_;
    private SurfaceView surfaceView_;
    private Dialog dialog_;
    private static final String TAG = "LuaVideo";

    /**
     * Registers this instance as the Lua global luavideo and defines the video wrappers. resume
     * has no wrapper in this table. A LuaException is only logged.
     */
    public LuaVideo() {
        try {
            Component.LUASTATE.pushObjectValue(this);
            Component.LUASTATE.setGlobal("luavideo");
            Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
            Component.LUASTATE
                      .LdoString("video = {}; "
                              + "function video:load(filename) local a1 = luavideo:load(filename); return a1; end;"
                              + "function video:play(mediaPlayer) luavideo:play(mediaPlayer); end;"
                              + "function video:stop(mediaPlayer) luavideo:stop(mediaPlayer); end;"
                              + "function video:pause(mediaPlayer) luavideo:pause(mediaPlayer); end;"
                              + "function video:dispose(mediaPlayer) luavideo:dispose(mediaPlayer); end;");
        } catch (LuaException e) {
            Utils.printException(e);
        }
    }

    /**
     * A path starting with "/" is never opened. Only a name listed directly under assets/video
     * loads. When nothing matches or opening the asset fails, the method returns null.
     */
    public Object load(Object filename) {
        // A non-String argument returns null without building any view. Each String call replaces
        // surfaceView_, holder_ and dialog_ with new objects.
        if (filename instanceof String) {
            AssetManager am = ConfigManager.currentView_.getAssets();
            String filename0 = String.valueOf(filename);
            surfaceView_ = new SurfaceView(ConfigManager.currentView_);
            holder_ = surfaceView_.getHolder();
            holder_.setFixedSize(200, 200);
            // Push buffers are needed for video surfaces only on old Android releases. Later
            // releases set the type themselves and ignore this call.
            holder_.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            holder_.addCallback(this);
            /**
             * 显示MediaPlayer
             */
            dialog_ = new Dialog(ConfigManager.currentView_,
                    R.style.Dialog_Fullscreen);
            dialog_.setContentView(surfaceView_);
            dialog_.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface arg0) {
                    // Releases whichever player mediaPlayer_ holds at dismissal, which play may
                    // have switched to a different handle.
                    if (mediaPlayer_ != null)
                        mediaPlayer_.release();
                }
            });
            try {
                if (!filename0.startsWith("/")) {
                    // The name must equal an entry exactly, including case. For example
                    // "intro.mp4" loads only video/intro.mp4.
                    String[] list = am.list("video");
                    int len = list.length;
                    for (int i = 0; i < len; i++) {
                        if (list[i].equals(filename0)) {
                            mediaPlayer_ = new MediaPlayer();
                            afd_ = am.openFd("video/" + filename0);
                            // Offset and length are required because an asset's descriptor can
                            // point into the package file. Closing it once setDataSource returns
                            // is allowed by MediaPlayer.
                            mediaPlayer_.setDataSource(afd_.getFileDescriptor(),
                                                      afd_.getStartOffset(),
                                                      afd_.getLength());
                            afd_.close();
                            afd_ = null;
                            // Preparation is deferred to surfaceCreated, since the player needs a
                            // display first.
                            mediaPlayer_.setOnPreparedListener(this);
                            return mediaPlayer_;
                        }
                    }
                }
            } catch (IOException e) {
                Utils.printException(e);
            }
        }
        return null;
    }

    /**
     * 开始播放
     *
     * @param handle 视频 handler
     */
    public void play(Object handle) {
        // Requires an earlier load, because dialog_ is created only there. Showing the dialog
        // creates the surface, and that starts preparation.
        if (handle instanceof MediaPlayer) {
            mediaPlayer_ = (MediaPlayer) handle;
            dialog_.show();
        }

    }

    /**
     * 停止播放
     * 
     * @param handle
     */
    public void stop(Object handle) {
        if (handle instanceof MediaPlayer) {
            MediaPlayer mediaPlayer = (MediaPlayer) handle;
            // Dismissing the dialog afterwards also releases mediaPlayer_ through the dismiss
            // listener.
            mediaPlayer.stop();
            if (dialog_ != null) {
                if (dialog_.isShowing())
                    dialog_.dismiss();
            }
        }
    }

    /**
     * 继续播放
     * @param handle
     */
    public void resume(Object handle) {
        if (handle instanceof MediaPlayer) {
            MediaPlayer mediaPlayer = (MediaPlayer) handle;
            // start continues from the paused position, and works only on a player that is paused
            // or prepared.
            mediaPlayer.start();
        }
    }

    /**
     * 暂停播放
     * 
     * @param handle
     */
    public void pause(Object handle) {
        if (handle instanceof MediaPlayer) {
            MediaPlayer mediaPlayer = (MediaPlayer) handle;
            mediaPlayer.pause();
        }
    }

    /**
     * 释放MediaPlayer
     * 
     * @param handle
     */
    public void dispose(Object handle) {
        if (handle instanceof MediaPlayer) {
            MediaPlayer mediaPlayer = (MediaPlayer) handle;
            // The handle is unusable after release. The dialog, if showing, stays open.
            mediaPlayer.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "onprepared ");
        // Playback begins only once the asynchronous preparation started in surfaceCreated
        // completes.
        mp.start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        // Relies on mediaPlayer_ being set by load or play before the dialog is shown. Otherwise
        // this throws NullPointerException.
        mediaPlayer_.setDisplay(holder);
        mediaPlayer_.prepareAsync();
    }

    /*
     * (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.
     * SurfaceHolder, int, int, int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Log.i(TAG, "surfaceChanged");

    }

    /*
     * (non-Javadoc)
     * @see
     * android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder
     * )
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        // Stopped here, the player is prepared again by surfaceCreated when the surface comes back.
        mediaPlayer_.stop();
    }
}
