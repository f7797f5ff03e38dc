/*
 * Plays one sound for a page through a SoundPool, which load rebuilds each time with a single
 * stream, from either a downloaded file or a local path or asset. Results go back by posting a
 * javascript: URL that calls the page callback with comma-separated arguments. play, stop, pause
 * and resume all act on the id stored by the last load. The volume methods convert between
 * percentages and the steps of the music stream.
 */
package com.zalnolia.tools.ui.jsfunction;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.text.TextUtils;

import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.ui.LPWebView;
import com.zalnolia.tools.utils.Utils;

import unnamed.SoundLoadListener;

/**
 * 处理音频播放的JS上下文对象 (页面中的 EMPAudio, 同 LuaAudio)
 * <p>
 * <ul>
 *  <li>load(path, callback)</li>
 *  <li>play(count) / stop() / pause() / resume() / dispose()</li>
 *  <li>getMaxVolume(callback) / getMinVolume(callback) / getVolume(callback)</li>
 *  <li>setVolume(volume, callback)</li>
 * </ul>
 * 回调 callback(code[, value]): 0 成功, 1 路径为空, 2 加载失败.
 * </p>
 */
public class EmpAudio {

	/**
	 * Result codes are strings because they are pasted straight into the script arguments.
	 */
	final String codeOne = "1";
	final String codeTwo = "2";

	public SoundPool soundPool;

	public int soundId;

	private void callBack(final LPWebView.MyLPWebView webView, String callBack, String args) {
		if (!TextUtils.isEmpty(callBack)) {
			// The callback expression is assigned to a variable and then called, with args
			// inserted as raw script text, as in "0,100".
			final String js = "javascript:var audiotmp = " + callBack + "; audiotmp(" + args + ");";
			// Bridge calls come on a background thread; the web view runs scripts only on its own.
			webView.post(new Runnable() {
				public void run() {
					webView.loadUrl(js);
				}
			});
		}
	}

	/**
	 * 加载音频: "/" 开头的从服务器下载 (只取文件名), 否则取本地文件或 asset.
	 */
	public void load(LPWebView.MyLPWebView webView, String path, String callBack) {
		String result = "0";
		if (TextUtils.isEmpty(path)) {
			result = codeOne;
		} else {
			// Releases any earlier pool before making a new one.
			dispose();
			soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
			soundId = 0;
			try {
				if (path.startsWith("/")) {
					// Only the last path segment is kept: "/a/b/x.mp3" becomes "x.mp3", and that
					// is appended to the server address.
					String fileName = path.substring(path.lastIndexOf("/") + 1);
					String filePath = Utils.downloadAndSaveFile(ConfigManager.SERVER_URI.concat(fileName), fileName);
					if (!TextUtils.isEmpty(filePath))
						soundId = soundPool.load(filePath, 1);
				} else {
					Object pathObject = Utils.getLocalFilePath(path);
					if (pathObject instanceof String)
						soundId = soundPool.load((String) pathObject, 1);
					else if (pathObject instanceof AssetFileDescriptor)
						soundId = soundPool.load((AssetFileDescriptor) pathObject, 1);
				}
			} catch (Exception e) {
				Utils.printException(e);
				// Here 0 marks "not loaded", which later maps to code 2.
				soundId = 0;
			}
			if (soundId == 0)
				result = codeTwo;
		}
		callBack(webView, callBack, result);
	}

	/**
	 * 播放 count 次 (SoundPool 的 loop 为额外次数; -1 无限循环). 尚未加载完时加载完成后再播.
	 */
	public void play(int count) {
		if (soundPool != null) {
			// The loop count is extra plays, so 3 becomes 2, while 0 and -1 pass through
			// unchanged.
			int loop = count > 0 ? count - 1 : count;
			// A stream id of 0 means playback did not start, so playing is deferred to the
			// load-complete listener with the same loop.
			if (soundPool.play(soundId, 1.0f, 1.0f, 1, loop, 1.0f) == 0)
				soundPool.setOnLoadCompleteListener(new SoundLoadListener(this, loop));
		}
	}

	public void stop() {
		if (soundPool != null)
			soundPool.stop(soundId);
	}

	public void pause() {
		if (soundPool != null)
			soundPool.pause(soundId);
	}

	public void resume() {
		if (soundPool != null)
			soundPool.resume(soundId);
	}

	/** 释放资源, 之后需重新 load */
	public void dispose() {
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	private static AudioManager audioManager(LPWebView.MyLPWebView webView) {
		return (AudioManager) webView.getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	/** 最大音量: 有音量范围时为 100, 否则 0 (音量均为百分比) */
	public void getMaxVolume(LPWebView.MyLPWebView webView, String callBack) {
		// Reports 100 because volumes are given as percentages.
		int max = audioManager(webView).getStreamMaxVolume(AudioManager.STREAM_MUSIC) > 0 ? 100 : 0;
		callBack(webView, callBack, "0," + max);
	}

	public void getMinVolume(LPWebView.MyLPWebView webView, String callBack) {
		callBack(webView, callBack, "0,0");
	}

	/** 当前音量百分比, 如 15 级中的 7 级为 46 */
	public void getVolume(LPWebView.MyLPWebView webView, String callBack) {
		AudioManager am = audioManager(webView);
		int percent = (int) (am.getStreamVolume(AudioManager.STREAM_MUSIC) * 1.0f
				/ am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100);
		callBack(webView, callBack, "0," + percent);
	}

	/**
	 * 按百分比设置音量: 非 0 不静音, 不足 100 不到最大级 (同 LuaAudio.setVolume).
	 */
	public void setVolume(LPWebView.MyLPWebView webView, float percentVolume, String callBack) {
		AudioManager am = audioManager(webView);
		int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// With 15 steps, 50% gives 50 / 6.67 = 7.5, which truncates to 7; 3% gives 0, which the
		// next check raises to 1.
		int index = Math.min((int) (percentVolume / (100.0f / maxVolume)), maxVolume);
		if (index == 0 && percentVolume != 0)
			index = 1;
		else if (index == maxVolume && percentVolume != 100)
			index = index - 1;
		// Flag 0 sets the volume without showing the system volume UI.
		am.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
		callBack(webView, callBack, "0");
	}
}
