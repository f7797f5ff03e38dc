/*
 * Lets Lua scripts load, play and control sounds with SoundPool and read or set the system music
 * volume. Scripts reach it through an audio table whose functions forward to this object
 * registered as luaaudio. load builds a one-stream SoundPool and returns it as the handle that
 * play, stop, pause, resume and dispose take. Those calls use the soundID field from the latest
 * load, not an id kept with the handle. The volume functions ignore the handle and convert between
 * percent and the STREAM_MUSIC index.
 */
package com.zalnolia.luafuction;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.text.TextUtils;

import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class LuaAudio {
    /**
     * Sample id written by each successful load and shared by all handles.
     */
    int soundID;

    /**
     * Registration and wrapper errors are printed, so construction still succeeds.
     */
    public LuaAudio() {
        try {
            Component.LUASTATE.pushObjectValue(this);
            Component.LUASTATE.setGlobal("luaaudio");
            Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
            Component.LUASTATE.LdoString("audio = {}; "
                            .concat("function audio:load(soundname) local a1 = luaaudio:load(soundname); return a1; end;")
                            .concat("function audio:dispose(soundPool) luaaudio:dispose(soundPool); end;")
                            .concat("function audio:play(soundPool, numberOfLoops) luaaudio:play(soundPool, numberOfLoops); end;")
                            .concat("function audio:stop(soundPool) local a1 = luaaudio:stop(soundPool);  return a1; end;")
                            .concat("function audio:pause(soundPool) local a1 = luaaudio:pause(soundPool);  return a1; end;")
                            .concat("function audio:resume(soundPool) local a1 = luaaudio:resume(soundPool);  return a1; end;")
                            .concat("function audio:getMaxVolume(soundPool) local a1 = luaaudio:getMaxVolume(soundPool);  return a1; end;")
                            .concat("function audio:getMinVolume(soundPool) local a1 = luaaudio:getMinVolume(soundPool);  return a1; end;")
                            .concat("function audio:getVolume(soundPool) local a1 = luaaudio:getVolume(soundPool);  return a1; end;")
                            .concat("function audio:setVolume(soundPool, volume) local a1 = luaaudio:setVolume(soundPool, volume); return a1; end;")
            );
        } catch (LuaException e) {
            Utils.printException(e);
        }
    }

    /**
     * Returns nil for a null or empty path, a failed download or an unresolved local path. If
     * loading throws, the pool is discarded and nil is returned.
     */
    public Object load(String audioSourcePath) {
        SoundPool soundPool = null;
        if (TextUtils.isEmpty(audioSourcePath)) {
            return null;
        } else {
            int srcQuality = 0;
            // One simultaneous stream. Type 3 equals AudioManager.STREAM_MUSIC, and quality 0 is
            // the default.
            int max = 1;
            int streamType = 3;
            soundPool = new SoundPool(max, streamType, srcQuality);
            try {
                String filePath;
                if (audioSourcePath.startsWith("/")) {
                    //load audiofile from server
                    String fileName = audioSourcePath.substring(audioSourcePath.lastIndexOf("/") + 1, audioSourcePath.length());
                    String downUrl = ConfigManager.SERVER_URI.concat(fileName);
                    filePath = Utils.downloadAndSaveFile(downUrl, fileName);
                    if (!TextUtils.isEmpty(filePath)) {
                        soundID = soundPool.load(filePath, 1);
                    } else {
                        return null;
                    }
                } else {
                    //load audiofile from res
                    Object pathObject = Utils.getLocalFilePath(audioSourcePath);
                    if (pathObject != null) {
                        // getLocalFilePath yields either a file path or an asset descriptor. Any
                        // other type leaves soundID unchanged but still returns the pool.
                        if (pathObject instanceof String) {
                            filePath = (String) pathObject;
                            soundID = soundPool.load(filePath, 1);
                        } else if (pathObject instanceof AssetFileDescriptor) {
                            final AssetFileDescriptor afd = (AssetFileDescriptor) pathObject;
                            soundID = soundPool.load(afd, 1);
                        }
                    } else {
                        return null;
                    }
                }
            } catch (Exception e) {
                soundPool = null;
                Utils.printException(e);
            }
        }
        return soundPool;
    }

    public void dispose(Object audioPlayerHandle) {
        if (audioPlayerHandle instanceof SoundPool) {
            SoundPool sp = (SoundPool) audioPlayerHandle;
            sp.release();
        }
    }

    public void play(Object audioPlayerHandle, Object numberOfLoops) {
        if (audioPlayerHandle instanceof SoundPool) {
            final SoundPool sp = (SoundPool) audioPlayerHandle;
            int priority = 1;//优先级
            // SoundPool's loop argument counts extra plays, so a script count n above 0 becomes
            // n-1 (3 gives three plays). 0 stays 0 for one play, and negative values pass through,
            // with -1 meaning forever.
            int loop = (Integer) numberOfLoops;
            if (loop > 0) {
                loop = loop - 1;
            }
            final int loopTmp = loop;
            // SoundPool loads asynchronously, so play returns 0 while the sample is still
            // decoding.
            int imediately = sp.play(soundID, 1.0f, 1.0f, priority, loop, 1.0f);
            if (0 == imediately) {
                // the sound may not be loaded yet, so play it once loading completes
                sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        if (0 == status) {
                            sp.play(soundID, 1.0f, 1.0f, 1, loopTmp, 1.0f);
                        }
                    }
                });
            }
        }
    }

    /**
     * @return nil
     */
    public Object stop(Object audioPlayerHandle) {
        if (audioPlayerHandle instanceof SoundPool) {
            SoundPool sp = (SoundPool) audioPlayerHandle;
            sp.stop(soundID);
        }
        return null;
    }

    /**
     * @return nil
     */
    public Object pause(Object audioPlayerHandle) {
        if (audioPlayerHandle instanceof SoundPool) {
            SoundPool sp = (SoundPool) audioPlayerHandle;
            sp.pause(soundID);
        }
        return null;
    }

    /**
     * @return nil
     */
    public Object resume(Object audioPlayerHandle) {
        if (audioPlayerHandle instanceof SoundPool) {
            SoundPool sp = (SoundPool) audioPlayerHandle;
            sp.resume(soundID);
        }
        return null;
    }

    /**
     * Returns 100 whenever the device reports a positive music maximum and 0 otherwise, matching
     * the percent scale of getVolume and setVolume.
     */
    public int getMaxVolume(Object audioPlayerHandle) {
        int audioMaxVolumnPercent = 0;
        AudioManager am = (AudioManager) ConfigManager.currentView_.getSystemService(Context.AUDIO_SERVICE);
        int audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (audioMaxVolumn > 0)
            audioMaxVolumnPercent = 100;
        return audioMaxVolumnPercent;
    }

    /**
     * The minimum on the percent scale is always 0.
     */
    public int getMinVolume(Object audioPlayerHandle) {
        int audioMinVolumnPercent = 0;
        return audioMinVolumnPercent;
    }

    public int getVolume(Object audioPlayerHandle) {
        AudioManager am = (AudioManager) ConfigManager.currentView_.getSystemService(Context.AUDIO_SERVICE);
        int audioCurrentVolumn = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The index is turned into a truncated percent; for example, 7 of 15 gives 0.466 and
        // returns 46.
        float preVolume = (audioCurrentVolumn * 1.0f) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int percentVolume = (int) (preVolume * 100);
        return percentVolume;
    }

    public Object setVolume(Object audioPlayerHandle, float percentVolume) {
        AudioManager am = (AudioManager) ConfigManager.currentView_.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Each index step covers 100/max percent. With max 15, a step is about 6.67, so 50 percent
        // gives 7.5 and truncates to index 7.
        float stepVolume = 100.0f / maxVolume;
        int desVolumeIndex = (int) (percentVolume / stepVolume);
        // Clamps to max; for example, 110 percent gives 16 and becomes 15.
        if (desVolumeIndex > maxVolume)
            desVolumeIndex = maxVolume;
        // A nonzero request below one step still sounds: 3 percent gives 0 and becomes 1. Reaching
        // max without asking for exactly 100 drops one step, so 110 percent ends at 14.
        if (desVolumeIndex == 0 && percentVolume != 0)
            desVolumeIndex = 1;
        else if (desVolumeIndex == maxVolume && percentVolume != 100)
            desVolumeIndex = desVolumeIndex - 1;
        // Flag 0 changes the volume without showing system volume UI.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, desVolumeIndex, 0);
        return null;
    }
}
