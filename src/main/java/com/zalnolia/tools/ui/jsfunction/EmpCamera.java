/*
 * Lets a web page take a photo. takePicture stores the WebView and the JavaScript callback
 * expression, points the camera at the cache file camera.jpg through PhotoProvider, and registers
 * this object as the BaseView's camera handler. handleMessage then calls the page's callback
 * through a javascript: URL.
 */
package com.zalnolia.tools.ui.jsfunction;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.dalvanor.sme.PhotoProvider;
import com.zalnolia.tools.ui.BaseView;
import com.zalnolia.tools.ui.LPWebView;
import com.zalnolia.tools.utils.Utils;

import java.io.File;

import org.json.JSONObject;

/**
 * 拍照的JS上下文对象 (页面中的 camera)
 * <p>
 * <ul>
 *  <li>takePicture(callback): 打开相机, 拍好后 callback(0, 照片路径); 取消 callback(1, '')</li>
 * </ul>
 * BaseView.onActivityResult 把请求 1001 的结果发给 cameraHandler_ (what 1 成功, 2 取消).
 * </p>
 */
public class EmpCamera implements Handler.Callback {

	final String codeOne = "1";

	private LPWebView.MyLPWebView webView_;
	private String callBack_;
	private File photo_;

	public void takePicture(LPWebView.MyLPWebView webView, String callBack) {
		Activity activity = (Activity) webView.getContext();
		webView_ = webView;
		callBack_ = callBack;
		photo_ = new File(activity.getCacheDir(), "camera.jpg");
		// Deleting any earlier shot means exists() in handleMessage reflects only this request.
		photo_.delete();
		// No handler is installed for an activity that is not a BaseView.
		if (activity instanceof BaseView)
			((BaseView) activity).cameraHandler_ = new Handler(Looper.getMainLooper(), this);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, PhotoProvider.uriFor(activity, photo_));
		activity.startActivityForResult(intent, Utils.REQUEST_CODE_CAMERA);
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (TextUtils.isEmpty(callBack_))
			return true;
		// JSONObject.quote makes the path a JavaScript string literal, giving arguments such as
		// 0,"/…/camera.jpg".
		String args = msg.what == 1 && photo_.exists() ? "0," + JSONObject.quote(photo_.getAbsolutePath()) : codeOne + ",''";
		// callBack_ is evaluated as a JavaScript expression, bound to cameratmp and then called.
		webView_.loadUrl("javascript:var cameratmp = " + callBack_ + "; cameratmp(" + args + ");");
		return true;
	}
}
