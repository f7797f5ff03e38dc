/*
 * Starts the camera or the photo picker for Lua and hands the chosen picture back to the Lua
 * callback as Base64 JPEG text. photograph and photoAlbum set up shared static state and both go
 * through start. start puts a new main-looper Handler on the current BaseView, so onResult runs
 * when the result arrives. onResult uses photoFile_ to tell a camera shot from an album pick.
 * readPhoto then decodes the image twice, once for its size and once sampled down, scales it and
 * compresses it.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.PhotoProvider;
import com.zalnolia.tools.crypto.Base64;
import com.zalnolia.tools.ui.BaseView;
import com.zalnolia.tools.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.keplerproject.luajava.LuaObject;

/**
 * 拍照 / 从相册取照片 (Lua 的 photo:photograph(cb), photo:photoalbum(cb)).
 * <p>
 * 结果由 BaseView.onActivityResult 经 cameraHandler_ 送回 (请求 1001, what 1 成功, 2 取消); 相册选中的
 * Intent 由 EMPView.onActivityResult 存入 albumData. callback 收到照片 (长边缩到 MAX_SIDE 以内的 JPEG)
 * 的 Base64, 取消或读取失败时收到 "".
 * </p>
 */
public class LPPhoto {

	/** Lua 回调, 由 LuaPhoto 设置 */
	public static LuaObject callback;

	/** 相册返回的 Intent (getData() 为所选照片), EMPView.onActivityResult 对请求 1001 写入 */
	public static Intent albumData;

	/**
	 * Limit in pixels on the longer side of the returned picture, used both to choose the sample
	 * size and for the final scaling.
	 */
	static final int MAX_SIDE = 800;

	/** 拍照时照片写入的文件; 为 null 表示当前请求来自相册 */
	private static File photoFile_;

	/**
	 * 从相册获取照片
	 */
	public static void photoAlbum() {
		// With photoFile_ null, onResult reads the picked Intent; clearing albumData means a
		// request that returns no Intent cannot reuse an earlier pick.
		photoFile_ = null;
		albumData = null;
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		start(intent);
	}

	/**
	 * 拍照
	 */
	public static void photograph() {
		Activity activity = ConfigManager.currentView_;
		// Every shot reuses this one cache file, and deleting it first means a camera that writes
		// nothing leaves no old photo for onResult to read, so the open fails and the result is
		// "".
		photoFile_ = new File(activity.getCacheDir(), "photo.jpg");
		photoFile_.delete();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes through PhotoProvider, which maps this Uri's last path segment back to
		// the file of that name in the cache folder.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, PhotoProvider.uriFor(activity, photoFile_));
		start(intent);
	}

	/**
	 * Each call replaces the activity's handler, so only the latest request's result reaches
	 * onResult; the cast assumes the current view is a BaseView.
	 */
	private static void start(Intent intent) {
		Activity activity = ConfigManager.currentView_;
		((BaseView) activity).cameraHandler_ = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return onResult(msg);
			}
		});
		activity.startActivityForResult(intent, Utils.REQUEST_CODE_CAMERA);
	}

	private static boolean onResult(Message msg) {
		String result = "";
		if (msg.what == 1) {
			// A camera shot is read straight from its file; an album pick is read through the
			// content Uri in the picker's Intent; with neither, the result stays "".
			Uri uri = photoFile_ != null ? Uri.fromFile(photoFile_) : albumData != null ? albumData.getData() : null;
			if (uri != null)
				result = readPhoto(uri);
		}
		// Cleared after every result, whether it succeeded or not.
		albumData = null;
		// Errors thrown by the Lua callback are logged and swallowed; returning true marks the
		// message handled.
		try {
			if (callback != null)
				callback.call(new Object[] { result }, 0);
		} catch (Exception e) {
			Utils.printException(e);
		}
		return true;
	}

	/**
	 * 读取照片, 按 MAX_SIDE 缩小, 返回 JPEG 的 Base64; 读不出时返回 "".
	 */
	static String readPhoto(Uri uri) {
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			decode(uri, opt);
			opt.inJustDecodeBounds = false;
			opt.inSampleSize = 1;
			// Doubles the sample size while halving again would still leave at least MAX_SIDE: a
			// 4000x3000 photo stops at 4 (4000/8 = 500 < 800) and decodes to about 1000x750; if
			// the bounds pass failed, outWidth is -1 and the size stays 1.
			while (Math.max(opt.outWidth, opt.outHeight) / (opt.inSampleSize * 2) >= MAX_SIDE)
				opt.inSampleSize *= 2;
			Bitmap bitmap = decode(uri, opt);
			if (bitmap == null)
				return "";
			// Finishes the scaling exactly: for a 1000x750 bitmap, 800/1000 = 0.8 gives 800x600; a
			// bitmap already within bounds gives scale >= 1 and is kept as is.
			float scale = (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (scale < 1)
				bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
						(int) (bitmap.getHeight() * scale), true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			return Base64.encode(out.toByteArray());
		} catch (Exception e) {
			Utils.printException(e);
			return "";
		}
	}

	/**
	 * Each pass opens its own stream because the bounds pass consumes the first one.
	 */
	private static Bitmap decode(Uri uri, BitmapFactory.Options opt) throws Exception {
		InputStream in = ConfigManager.currentView_.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opt);
		} finally {
			in.close();
		}
	}
}
